/*
 * Exercises Properties on the ConnecteurRaltara.ini file of a fresh user folder for each test.
 * DEFAULT_FILE_PATH points at a separate temporary folder that can hold an older copy of that
 * file. The tests cover the one-time move of that older file, reading strings with ${...}
 * substitution, integers and booleans, writing values back, adding a missing [Properties] section,
 * and copying another ini over the one in the working directory.
 */
package fr.raltara.connecteur.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.raltara.connecteur.client.ServeurTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PropertiesTest {

	private Path utilisateur;
	private Path ancien;

	@BeforeEach
	void dossiers() throws Exception {
		// Runs before each test, so every test gets its own user folder and its own old-file
		// folder.
		utilisateur = ServeurTest.nouveauDossierUtilisateur();
		ancien = Files.createTempDirectory("ancien");
		System.setProperty("DEFAULT_FILE_PATH", ancien + File.separator);
	}

	@AfterEach
	void retablir() {
		// Cleared after each test, so the old-file location does not reach other test classes.
		System.clearProperty("DEFAULT_FILE_PATH");
	}

	@Test
	void ancienIniDeplaceUneSeuleFoisVersLeDossierUtilisateur() throws Exception {
		Files.writeString(ancien.resolve("ConnecteurRaltara.ini"), "[Properties]\nHOST=ancien\n");
		// With no ini in the user folder yet, the first read copies the old file there and reads
		// HOST from it.
		assertEquals("ancien", Properties.getClientPropertiesFile("HOST"));
		assertTrue(Files.exists(utilisateur.resolve("ConnecteurRaltara.ini")));

		// Changing the old file afterwards has no effect, because the user copy now exists and
		// HOST still reads "ancien".
		Files.writeString(ancien.resolve("ConnecteurRaltara.ini"), "[Properties]\nHOST=autre\n");
		assertEquals("ancien", Properties.getClientPropertiesFile("HOST"));
	}

	@Test
	void lecturesEtEcritures() throws Exception {
		Files.writeString(utilisateur.resolve("ConnecteurRaltara.ini"),
				"[Properties]\nBASE=/opt\nCHEMIN=${BASE}/jfse\nINCONNU=${NON}/x\nPORT=abc\nDRAPEAU=true\nUN=1\n");
		assertEquals("/opt/jfse", Properties.getClientPropertiesFile("CHEMIN"));
		assertEquals("${NON}/x", Properties.getClientPropertiesFile("INCONNU"));
		// A key that is not in the file reads as an empty string.
		assertEquals("", Properties.getClientPropertiesFile("ABSENTE"));
		// A value that is not a number, such as abc, reads as 0.
		assertEquals(0, Properties.getClientIntegerPropertiesFile("PORT"));
		// The boolean reader takes "1" as true but not the word "true".
		assertFalse(Properties.getClientBooleanPropertiesFile("DRAPEAU"));
		assertTrue(Properties.getClientBooleanPropertiesFile("UN"));

		Properties.setClientPropertiesFile("PORT", 8443);
		// Booleans are written back as 1, and CHEMIN must keep its raw ${BASE} rather than the
		// expanded /opt/jfse after the rewrite.
		Properties.setClientPropertiesFile("DRAPEAU", true);
		String contenu = Files.readString(utilisateur.resolve("ConnecteurRaltara.ini"));
		assertTrue(contenu.contains("PORT=8443") && contenu.contains("DRAPEAU=1"), contenu);
		assertTrue(contenu.contains("CHEMIN=${BASE}/jfse"), contenu);
	}

	@Test
	void sectionManquanteAjoutee() throws Exception {
		// A file without a section header still yields its key, and the file is rewritten to begin
		// with [Properties].
		Files.writeString(utilisateur.resolve("ConnecteurRaltara.ini"), "HOST=sans-section\n");
		assertEquals("sans-section", Properties.getClientPropertiesFile("HOST"));
		assertTrue(Files.readString(utilisateur.resolve("ConnecteurRaltara.ini")).startsWith("[Properties]"));
	}

	@Test
	void copieDuFichierLecteur() throws Exception {
		// These files sit in the working directory, so the finally block deletes all three
		// whatever the outcome.
		File source = new File("LecteurTest.ini");
		File copie = new File("ConnecteurRaltara.ini");
		try {
			Files.writeString(source.toPath(), "[Properties]\nHOST=copie\n");
			Properties.copyPropertiesFile("LecteurTest.ini");
			// The copy must match the source exactly, and the source must be kept aside as
			// LecteurTest.ini.old.
			assertEquals("[Properties]\nHOST=copie\n", Files.readString(copie.toPath()));
			assertTrue(new File("LecteurTest.ini.old").exists());
		} finally {
			copie.delete();
			new File("LecteurTest.ini.old").delete();
			source.delete();
		}
	}
}
