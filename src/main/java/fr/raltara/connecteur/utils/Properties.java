/*
 * Reads and writes INI settings through ini4j. The client file ConnecteurRaltara.ini lives in the
 * user data folder and is copied once from the legacy folder when it is missing there; every other
 * file name is looked up under DEFAULT_FILE_PATH. Each read reloads the whole file, resolves
 * ${key} placeholders in memory and, if the format is rejected, prepends a [Properties] header and
 * retries once. Each write reloads the file, sets one value and stores it back, so reads and
 * writes share no cached state.
 */
package fr.raltara.connecteur.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

@SuppressWarnings("ucd")
public class Properties {

	public final static String FORCE_MODE = "FORCE_MODE";
	public final static String FORCE_TO_FRONT = "FORCE_TO_FRONT";
	public final static String FORCE_ADMIN = "FORCE_ADMIN";

	private Properties() {

	}

	private static Logger logg = LogManager.getLogger(Properties.class);

	/** fichier ini du lecteur, stocké dans le dossier utilisateur. */
	public static File getClientIniFile() {
		// The user data path is joined by plain concatenation, so it must already end with a
		// separator; every call checks again whether migration is needed.
		File userFile = new File(PropertiesFile.getInstance().getUserDataPath() + "ConnecteurRaltara.ini");
		migrateLegacyClientIniIfNeeded(userFile);
		return userFile;
	}

	/**
	 * Copies only when the user file is absent and the legacy path is an existing regular file;
	 * the copy does not overwrite, and a failure is only logged, so callers may still get a file
	 * that does not exist.
	 */
	private static void migrateLegacyClientIniIfNeeded(File userFile) {
		if (userFile.exists()) {
			return;
		}
		File legacy = new File(PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.DEFAULT_FILE_PATH)
				+ "ConnecteurRaltara.ini");
		if (!legacy.exists() || legacy.isDirectory()) {
			return;
		}
		try {
			Files.copy(legacy.toPath(), userFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			logg.info("Migration de {} vers le dossier utilisateur : {}", legacy.getAbsolutePath(),
					userFile.getAbsolutePath());
		} catch (IOException e) {
			logg.error("Echec de la migration de {} vers {}", legacy.getAbsolutePath(), userFile.getAbsolutePath(),
					e);
		}
	}

	/** ancien chemin du fichier ini (dossier root). */
	public static File getLegacyClientIniFile() {
		// Unlike getClientIniFile, this only builds the path and never triggers migration.
		return new File(PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.DEFAULT_FILE_PATH)
				+ "ConnecteurRaltara.ini");
	}

	/**
	 * Only the exact name "ConnecteurRaltara.ini" goes to the user folder; "ServeurJava.ini", for
	 * example, resolves to DEFAULT_FILE_PATH + "ServeurJava.ini".
	 */
	private static File resolvePropertiesFile(String file) {
		if ("ConnecteurRaltara.ini".equals(file)) {
			return getClientIniFile();
		}
		return new File(PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.DEFAULT_FILE_PATH) + file);
	}

	/**
	 * Works on paths relative to the working directory and only handles names starting with
	 * "Lecteur" (rewritten to ConnecteurRaltara.ini) or containing "Serveur" (rewritten to
	 * ServeurJava.ini); createNewFile ensures there is a source to rename.
	 */
	public static void copyPropertiesFile(String file) {

		try {

			File src = new File(file);
			if (src.createNewFile()) {
				logg.debug("File created");
			} else {
				logg.debug("File already exists");
			}
			File properties = null;
			if (file.startsWith("Lecteur")) {
				properties = new File(file);
				// The original is renamed to ".old" (replacing one left by an earlier run), then read
				// from there and rewritten under the fixed name.
				new File(file + ".old").delete();
				properties.renameTo(new File(file + ".old"));
				properties = new File(file + ".old");
			} else if (file.contains("Serveur")) {
				properties = new File(file);
				new File(file + ".old").delete();
				properties.renameTo(new File(file + ".old"));
				properties = new File(file + ".old");
			}

			FileReader fileReader = new FileReader(properties);
			BufferedReader bufferedReader = new BufferedReader(fileReader);

			FileWriter fileWriter = null;
			if (file.startsWith("Lecteur")) {
				fileWriter = new FileWriter("ConnecteurRaltara.ini");
				// par défaut c'est ConnecteurRaltara.ini
			} else if (file.contains("Serveur")) {
				fileWriter = new FileWriter("ServeurJava.ini");
			}

			fileWriter.flush();
			String line = null;

			// Each line is rewritten with "\n", so CRLF line endings in the source become LF.
			while ((line = bufferedReader.readLine()) != null) {
				fileWriter.write(line);
				fileWriter.write("\n");
				fileWriter.flush();
			}

			bufferedReader.close();
			fileWriter.close();
		} catch (InvalidFileFormatException e) {
			logg.error(e);
		} catch (IOException ioException) {
			logg.error(ioException);
		}

	}

	/**
	 * A missing key gives "" here, while the server getters pass null through.
	 */
	public static String getClientPropertiesFile(String key) throws IOException {
		return Optional.ofNullable(getClientPropertiesFile("Properties", key)).orElse("");
	}

	public static String getServeurPropertiesFile(String key) throws IOException {
		return getServeurPropertiesFile("Properties", key);
	}

	public static String getServeurPropertiesFile(String section, String key) throws IOException {
		return getPropertiesFile("ServeurJava.ini", section, key, true);
	}

	/**
	 * Only the exact text "1" counts as true; "true", "yes" or a missing key give false.
	 */
	public static boolean getClientBooleanPropertiesFile(String key) throws IOException {
		return "1".equals(getClientPropertiesFile("Properties", key));
	}

	/**
	 * A missing key or non-numeric text such as "abc" both give 0.
	 */
	public static Integer getClientIntegerPropertiesFile(String key) throws IOException {
		try {
			return Optional.ofNullable(getClientPropertiesFile("Properties", key)).map(Integer::valueOf).orElse(0);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static long getClientLongPropertiesFile(String key) throws Exception {
		try {
			return Optional.ofNullable(getClientPropertiesFile("Properties", key)).map(Long::valueOf).orElse(0L);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void setClientPropertiesFile(String key, String value) throws IOException {
		setClientPropertiesFile("ConnecteurRaltara.ini", "Properties", key, value);
	}

	/**
	 * Stored as "1"/"0" so getClientBooleanPropertiesFile reads it back.
	 */
	public static void setClientPropertiesFile(String key, boolean value) throws IOException {
		setClientPropertiesFile("ConnecteurRaltara.ini", "Properties", key, value ? "1" : "0");
	}

	public static void setClientPropertiesFile(String key, int value) throws IOException {
		setClientPropertiesFile("ConnecteurRaltara.ini", "Properties", key, Integer.toString(value));
	}

	/**
	 * Returns null when the section or key is absent. Placeholders are resolved only on the loaded
	 * copy, never written back.
	 */
	private static String getPropertiesFile(String file, String section, String key, boolean addSectionIfMissing) throws IOException {
		try {
			Ini ini = new Ini(resolvePropertiesFile(file));
			resolvePlaceholders(ini);
			return ini.get(section, key);
		} catch (InvalidFileFormatException e) {
			// dans le cas où il manque la section [Properties]
			if (addSectionIfMissing) {
				logg.warn("la section semble manquante dans le fichier {}, ajout automatique de [Properties].", file);
				try {
					File resolved = resolvePropertiesFile(file);
					BufferedReader reader = new BufferedReader(new FileReader(resolved));
					StringBuilder contentBuilder = new StringBuilder();
					String currentContent;
					while ((currentContent = reader.readLine()) != null) {
						contentBuilder.append(currentContent).append(System.lineSeparator());
					}
					reader.close();
					// Lines before any header become members of the new section, e.g. "PORT=80"
					// becomes "[Properties]" then "PORT=80". Any format error triggers this, and
					// the retry below runs with the flag false, so a second failure is rethrown
					// instead of looping.
					contentBuilder.insert(0, "[Properties]" + System.lineSeparator());
					BufferedWriter writer = new BufferedWriter(new FileWriter(resolved));
					writer.write(contentBuilder.toString());
					writer.close();
					logg.debug("Section [Properties] ajoutée avec succès.");
				} catch (IOException ioException) {
					logg.error("impossible d'ajouter la section properties automatiquement au fichier {}", file, ioException);
				}
				// tentative classique une fois le fichier corrigé
				return getPropertiesFile(file, section, key, false);
			} else {
				logg.error("malgré l'ajout de la section, le fichier de properties {} est toujours dans un format incorrect.", file, e);
				throw e;
			}
		}
	}

	 /**
     * Résout les placeholders de la forme ${nomCle} dans les valeurs du fichier .ini.
     *
     * @param ini un objet {@code Ini}
     */
    private static void resolvePlaceholders(Ini ini) {
        // The lazy group keeps "${a}-${b}" as two placeholders a and b instead of one "a}-${b".
        // Lookups stay in the same section: with A=/opt and B=${A}/bin, B becomes /opt/bin; an
        // unknown name is left as written.
        Pattern placeholderPattern = Pattern.compile("\\$\\{(.+?)\\}");

        for (String sectionName : ini.keySet()) {
            Profile.Section section = ini.get(sectionName);

            for (Map.Entry<String, String> entry : section.entrySet()) {
                String value = entry.getValue();
                Matcher matcher = placeholderPattern.matcher(value);

                while (matcher.find()) {
                    String placeholder = matcher.group(1);
                    String resolvedValue = ini.get(sectionName, placeholder);

                    if (resolvedValue != null) {
                        value = value.replace("${" + placeholder + "}", resolvedValue);
                    }
                }

                // Mise à jour de la valeur après remplacement
                section.put(entry.getKey(), value);
            }
        }
    }

	/**
	 * Handles any file name through resolvePropertiesFile. The config is changed after loading, so
	 * it only shapes the store: strict operator writes key=value without spaces, and newlines in
	 * values are escaped. Values are written without placeholder resolution.
	 */
	private static void setClientPropertiesFile(String file, String section, String key, String value) throws IOException {
		Ini ini = new Ini(resolvePropertiesFile(file));
		ini.put(section, key, value);
		Config config = ini.getConfig();
		config.setStrictOperator(true);
		config.setEscapeNewline(true);
		ini.setConfig(config);
		ini.store();
	}

	/**
	 * Returns null for a missing key; the public getters turn that into "", false or 0.
	 */
	private static String getClientPropertiesFile(String section, String key) throws IOException {
		return getPropertiesFile("ConnecteurRaltara.ini", section, key, true);
	}

}
