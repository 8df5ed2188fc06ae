package fr.raltara.connecteur.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.logging.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ucd")
public class FilesUtils {

	/**
	 * Two loggers coexist: this SLF4J one and the Log4j "log" field below; every method shown here
	 * writes through "log".
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FilesUtils.class);

	private static final String JFSE_OLD_FOLDER = "JFSE";
	private static final String JFSE_FOLDER = "JFSE2";
	private static final String LECTEUR = "lecteur";
	private static final String LECTEURSV_XML = "lecteurSV.xml";

	private static org.apache.logging.log4j.Logger log = LogManager.getLogger(FilesUtils.class);

	private FilesUtils() {

	}

	/**
	 * Obtient le chemin du répertoire JFSE.
	 *
	 * @return Le chemin du répertoire JFSE.
	 */
	public static String getOldJfseFolder() {
		// The property value is concatenated as is, so ROOT_FOLDER must already end with a
		// separator or the result runs into "JFSE".
		return PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.ROOT_FOLDER).concat(JFSE_OLD_FOLDER);
	}

	/**
	 * Obtient le nom du système d'exploitation.
	 *
	 * @return Le nom du système d'exploitation.
	 */
	public static String getSystem() {
		// Matching is on the lowercased os.name, so "Mac OS X" gives "mac" and any Windows edition
		// gives "windows"; everything else, Linux included, is "other".
		String system = System.getProperty("os.name").toLowerCase();
		if (system.contains("mac")) {
			return "mac";
		} else if (system.contains("windows")) {
			return "windows";
		} else {
			return "other";
		}
	}

	/**
	 * Vérifie si le système d'exploitation est Windows.
	 *
	 * @return true si le système est Windows sinon false.
	 */
	public static boolean getSystemWindows() {
		return getSystem().equals("windows");
	}

	/**
	 * Construit le chemin du fichier lecteur SV.
	 *
	 * @return Le chemin du fichier lecteur SV.
	 */
	public static String getLecteurSvFilePath() {
		// Relative path with a leading separator, e.g. "/lecteur/lecteurSV.xml" on Unix; callers
		// prepend the base folder themselves.
		return (File.separator + LECTEUR + File.separator + LECTEURSV_XML);
	}

	/**
	 * Supprime un répertoire (ainsi que tous ses sous-dossiers et fichiers) à partir du chemin fourni.
	 *
	 * @param folderPath le chemin du répertoire à supprimer.
	 */
	public static void deleteFolder(Path folderPath) {
		// Any IOException stops the walk and is only logged, so the folder may be left partly
		// deleted and the caller is not told.
		try {
			// Files are removed as they are visited and each directory only after its contents,
			// since Files.delete fails on a non-empty directory.
			Files.walkFileTree(folderPath, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					log.debug("suppression du fichier " + file.getFileName());
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					log.debug("suppression du dossier " + dir.getFileName());
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			log.error("erreur à la suppression d'un fichier ", e);
		}
	}

	/**
	 * Writes a side-by-side manifest asking for administrator elevation, copies the reader
	 * executable under the name the manifest targets, then puts a desktop shortcut to the copy.
	 */
	public static void createManifestForLecteurSV() {
		String manifestContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
				"<assembly xmlns=\"urn:schemas-microsoft-com:asm.v1\" manifestVersion=\"1.0\">\n" +
				"  <assemblyIdentity version=\"1.1.1.1\"\n" +
				"   processorArchitecture=\"X86\"\n" +
				"   name=\"LecteurSV.exe\"\n" +
				"   type=\"win32\"/>\n" +
				"  <description>elevate execution level</description>\n" +
				"  <trustInfo xmlns=\"urn:schemas-microsoft-com:asm.v2\">\n" +
				"    <security>\n" +
				"      <requestedPrivileges>\n" +
				"        <requestedExecutionLevel level=\"requireAdministrator\" uiAccess=\"false\"/>\n" +
				"      </requestedPrivileges>\n" +
				"    </security>\n" +
				"  </trustInfo>\n" +
				"</assembly>";

		// The manifest name must be the copied executable's name plus ".exe.manifest" for Windows
		// to apply it to that executable.
		File manifestFile = new File("C:/MEDI2000/JFSE2/Lecteur/LecteurSVADMIN.exe.manifest");

		try {
			FileWriter fileWriter = new FileWriter(manifestFile);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			bufferedWriter.write(manifestContent);

			// Closing flushes the buffer; the manifest must be complete before the copy is
			// launched through the shortcut.
			bufferedWriter.close();
			log.info("Fichier manifest créé avec succès !");

			File sourceFile = new File("C:/MEDI2000/JFSE2/Lecteur/LecteurSV.exe");
			File destinationFile = new File("C:/MEDI2000/JFSE2/Lecteur/LecteurSVADMIN.exe");

			InputStream inputStream = new FileInputStream(sourceFile);
			OutputStream outputStream = new FileOutputStream(destinationFile);

			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream; a return of 0 also ends the loop, which cannot
			// happen here with a non-empty buffer.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			inputStream.close();
			outputStream.close();

			log.info("Fichier copié avec succès !");

			// Reached only when the manifest and the copy both succeeded, since any IOException
			// above jumps to the catch.
			createShortcut("C:/MEDI2000/JFSE2/Lecteur/LecteurSVADMIN.exe", "LecteurSV_ADMIN");

		} catch (IOException e) {
			log.error("Une erreur est survenue lors de la création du fichier manifest : " + e.getMessage());
		}
	}

	/**
	 * Each file is handled on its own: a missing or undeletable manifest does not prevent the
	 * attempt on the executable.
	 */
	public static void deleteManifestFileForLecteurSV() {
		File manifestFile = new File("C:/MEDI2000/JFSE2/Lecteur/LecteurSVADMIN.exe.manifest");

		if (manifestFile.exists()) {
			if (manifestFile.delete()) {
				log.info("Fichier manifest supprimé avec succès !");
			} else {
				log.error("Erreur lors de la suppression du fichier manifest.");
			}
		} else {
			log.warn("Le fichier manifest n'existe pas.");
		}

		// Spelled "medi2000" in lower case unlike the creation path; this matches only because
		// Windows paths ignore case.
		File exeFile = new File("C:/medi2000/JFSE2/Lecteur/LecteurSVADMIN.exe");
		if (exeFile.exists()) {
			if (exeFile.delete()) {
				log.info("Fichier LecteurSVADMIN.exe supprimé avec succès !");
			} else {
				log.error("Erreur lors de la suppression du fichier LecteurSVADMIN.exe.");
			}
		} else {
			log.warn("Le fichier LecteurSVADMIN.exe n'existe pas.");
		}
	}

	/**
	 * Builds a VBScript that creates the .lnk on the current user's desktop and runs it with
	 * cscript, blocking until the script exits.
	 */
	public static void createShortcut(String targetPath, String shortcutName) {
		try {
			// Shortcut lands in "<user.home>/Desktop/<shortcutName>.lnk", e.g.
			// "LecteurSV_ADMIN.lnk".
			String desktopPath = System.getProperty("user.home") + "/Desktop/";
			// Paths are placed inside VBScript double-quoted strings, so a target or name
			// containing a double quote breaks the script.
			String scriptContent = "" +
					"Set WshShell = CreateObject(\"WScript.Shell\")\n" +
					"Set shortcut = WshShell.CreateShortcut(\"" + desktopPath + shortcutName + ".lnk\")\n" +
					"shortcut.TargetPath = \"" + targetPath + "\"\n" +
					"shortcut.Save";

			// Fixed file name in the temp directory: two concurrent calls overwrite each other's
			// script.
			String scriptPath = System.getProperty("java.io.tmpdir") + File.separator + "CreateShortcut.vbs";
			PrintWriter writer = new PrintWriter(new FileWriter(scriptPath));
			writer.println(scriptContent);
			writer.close();

			ProcessBuilder processBuilder = new ProcessBuilder("cscript", scriptPath);
			// Merged output is never read; cscript output is short enough here, but a large output
			// could fill the pipe and block waitFor.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			// The exit code is not checked, so the trace message below is logged even if the
			// script failed.
			process.waitFor();

			// Suppression du fichier de script après utilisation
			File scriptFile = new File(scriptPath);
			scriptFile.delete();

			log.trace("Raccourci créé sur le bureau !");
		} catch (Exception e) {
			// Catching Exception also absorbs InterruptedException from waitFor without restoring
			// the thread's interrupt flag.
			log.error("Une erreur s'est produite lors de la création du raccourci : {}", e.getMessage());
		}
	}

	/**
	 * Same steps as createManifestForLecteurSV, for the DMP reader; the shortcut gets the
	 * connector name rather than the executable name.
	 */
	public static void createManifestForLecteurDMP() {
		String manifestContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
				"<assembly xmlns=\"urn:schemas-microsoft-com:asm.v1\" manifestVersion=\"1.0\">\n" +
				"  <assemblyIdentity version=\"1.1.1.1\"\n" +
				"   processorArchitecture=\"X86\"\n" +
				"   name=\"LecteurDMP.exe\"\n" +
				"   type=\"win32\"/>\n" +
				"  <description>elevate execution level</description>\n" +
				"  <trustInfo xmlns=\"urn:schemas-microsoft-com:asm.v2\">\n" +
				"    <security>\n" +
				"      <requestedPrivileges>\n" +
				"        <requestedExecutionLevel level=\"requireAdministrator\" uiAccess=\"false\"/>\n" +
				"      </requestedPrivileges>\n" +
				"    </security>\n" +
				"  </trustInfo>\n" +
				"</assembly>";

		File manifestFile = new File("C:/MEDI2000/DMP/Lecteur/LecteurDMPADMIN.exe.manifest");

		try {
			FileWriter fileWriter = new FileWriter(manifestFile);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			bufferedWriter.write(manifestContent);

			bufferedWriter.close();
			log.info("Fichier manifest créé avec succès !");

			File sourceFile = new File("C:/MEDI2000/DMP/Lecteur/LecteurDMP.exe");
			File destinationFile = new File("C:/MEDI2000/DMP/Lecteur/LecteurDMPADMIN.exe");

			InputStream inputStream = new FileInputStream(sourceFile);
			OutputStream outputStream = new FileOutputStream(destinationFile);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			inputStream.close();
			outputStream.close();

			log.info("Fichier copié avec succès !");

			createShortcut("C:/MEDI2000/DMP/Lecteur/LecteurDMPADMIN.exe", "ConnecteurRaltara_ADMIN");

		} catch (IOException e) {
			log.error("Une erreur est survenue lors de la création du fichier manifest : " + e.getMessage());
		}
	}

	public static void deleteManifestFileForLecteurDMP() {
		File manifestFile = new File("C:/MEDI2000/DMP/Lecteur/LecteurDMPADMIN.exe.manifest");

		if (manifestFile.exists()) {
			if (manifestFile.delete()) {
				log.info("Fichier manifest supprimé avec succès !");
			} else {
				log.error("Erreur lors de la suppression du fichier manifest.");
			}
		} else {
			log.warn("Le fichier manifest n'existe pas.");
		}

		// Lower-case "medi2000" again, relying on Windows ignoring case in paths.
		File exeFile = new File("C:/medi2000/DMP/Lecteur/LecteurDMPADMIN.exe");
		if (exeFile.exists()) {
			if (exeFile.delete()) {
				log.info("Fichier LecteurDMPADMIN.exe supprimé avec succès !");
			} else {
				log.error("Erreur lors de la suppression du fichier LecteurDMPADMIN.exe.");
			}
		} else {
			log.warn("Le fichier LecteurDMPADMIN.exe n'existe pas.");
		}
	}

	/**
	* Crée un ProcessBuilder pour exécuter un fichier JAR à partir du chemin donné.
	*
	* @param jarPath le chemin vers le fichier JAR
	* @return un ProcessBuilder configuré pour exécuter le fichier JAR
	* @throws IllegalStateException si le chemin de l'exécutable Java est introuvable
	*/
	public static ProcessBuilder createProcessBuilderJar(String jarPath) throws IOException, InterruptedException {
		// Only a null property triggers the exception; an empty string gives a ProcessBuilder
		// whose start will fail.
		String javaPath = getJavaExecutablePath();

		if (javaPath == null) {
			throw new IllegalStateException("Chemin de l'exécutable Java introuvable pour ce système.");
		}

		// The child JVM receives the user data path as the root.folder system property.
		String rootFolderArg = "-Droot.folder=" + PropertiesFile.getInstance().getUserDataPath();

		// Arguments are passed separately, so paths containing spaces need no quoting.
		return new ProcessBuilder(javaPath, rootFolderArg, "-jar", jarPath);
	}

	/**
	 * Obtient le chemin de l'exécutable Java depuis les propriétés.
	 *
	 * @return Le chemin de l'exécutable Java ou null si le chemin n'est pas trouvé.
	 */
	public static String getJavaExecutablePath() {
		return PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.JAVA_PATH);
	}

	public static String getJavaJfse2ExecutablePath() {
		return PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.JAVA_JFSE2_PATH);
	}

	/**
	 * Obtient le chemin du fichier de configuration pour la sécurité Java.
	 *
	 * @return Le chemin du fichier de configuration pour la sécurité Java.
	 */
	public static String getJavaSecurityDmpConfig() {
		// PKCS11_PATH must end with a separator, as "pkcs11.cfg" is appended directly.
		return PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.PKCS11_PATH).concat("pkcs11.cfg");
	}

	/**
	 * Obtient le chemin du fichier JAR donné dans le répertoire des JAR.
	 *
	 * @param jar le nom du fichier JAR
	 * @return Le chemin du fichier JAR.
	 */
	public static String getJarPath(String jar) {
		// JAR_PATH must end with a separator for the same reason.
		return PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.JAR_PATH).concat(jar);
	}

	/**
	 * Obtient le chemin du répertoire racine.
	 *
	 * @return Le chemin du répertoire racine.
	 */
	public static String getRootFolder() {
		return PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.ROOT_FOLDER);
	}

	/**
	 * Obtient le chemin du répertoire JCEF.
	 *
	 * @return Le chemin du répertoire JCEF.
	 */
	public static String getJcefFolder() {
		// Relies on ROOT_FOLDER ending with a separator, then adds "DMP/Lecteur/jcef-bundle" with
		// platform separators.
		return getRootFolder() + "DMP" + File.separator + "Lecteur" + File.separator + "jcef-bundle";
	}

	/**
	 * charge le contenu brut de la version CCAM
	 */
	public static byte[] getCcamVersion() {
		// The "" argument is passed through to getFileContentProperty unchanged.
		return PropertiesFile.getInstance().getFileContentProperty(PropertiesFile.PropertiesEnum.CCAM_PATH, "");
	}

}
