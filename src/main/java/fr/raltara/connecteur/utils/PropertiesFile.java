package fr.raltara.connecteur.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Réglages du connecteur, lus dans connecteur.properties (ressource) ; une propriété système de même
 * nom remplace une valeur.
 */
public class PropertiesFile {

	public enum PropertiesEnum {
		JAVA_LECTEUR_DMP_PATH, JCEF_LOG_FILE, JCEF_INSTALL_DIR, JCEF_LOG_SEVERITY, ROOT_FOLDER, DEFAULT_FILE_PATH,
		JAVA_PATH, JAVA_JFSE2_PATH, PKCS11_PATH, JAR_PATH, CCAM_PATH
	}

	private static final Logger log = LogManager.getLogger(PropertiesFile.class);
	private static PropertiesFile instance;

	private final java.util.Properties properties = new java.util.Properties();

	private PropertiesFile() {
		try (InputStream in = PropertiesFile.class.getResourceAsStream("/connecteur.properties")) {
			properties.load(in);
		} catch (IOException | NullPointerException e) {
			log.error("lecture impossible de connecteur.properties", e);
		}
	}

	public static synchronized PropertiesFile getInstance() {
		if (instance == null) {
			instance = new PropertiesFile();
		}
		return instance;
	}

	public String getProperty(PropertiesEnum property) {
		return System.getProperty(property.name(), properties.getProperty(property.name()));
	}

	/** Dossier des données de l'utilisateur (root.folder s'il est donné), créé au besoin. */
	public String getUserDataPath() {
		String path = System.getProperty("root.folder",
				System.getProperty("user.home") + File.separator + ".ConnecteurRaltara");
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		new File(path).mkdirs();
		return path;
	}

	/** Contenu brut du fichier que nomme la propriété, suivie de suffix ; null s'il est illisible. */
	public byte[] getFileContentProperty(PropertiesEnum property, String suffix) {
		try {
			return Files.readAllBytes(Paths.get(getProperty(property) + suffix));
		} catch (IOException e) {
			log.error("lecture impossible du fichier de {}", property, e);
			return null;
		}
	}
}
