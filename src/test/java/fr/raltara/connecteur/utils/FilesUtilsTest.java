/*
 * Checks the FilesUtils helpers against temporary folders and system properties. It covers
 * recursive deletion of a folder tree, the location and clearing of the browser cache under the
 * ROOT_FOLDER root, the command line built to start a jar with the user folder, and reading the
 * CCAM version bytes from the file named by CCAM_PATH. Tests that set a system property clear it
 * in a finally block, so later tests start without it.
 */
package fr.raltara.connecteur.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.raltara.connecteur.client.ServeurTest;
import fr.raltara.connecteur.client.ui.BrowserTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class FilesUtilsTest {

	@Test
	void dossierSupprimeAvecSonContenu() throws Exception {
		Path dossier = Files.createTempDirectory("suppression");
		// A nested file makes the folder non-empty, so deleteFolder must remove a whole tree
		// rather than a single empty directory.
		Files.createDirectories(dossier.resolve("a/b"));
		Files.writeString(dossier.resolve("a/b/c.txt"), "c");
		FilesUtils.deleteFolder(dossier);
		assertFalse(Files.exists(dossier));
	}

	@Test
	void cacheDuNavigateurVide() throws Exception {
		Path racine = Files.createTempDirectory("racine");
		// The root is given with a trailing separator, and the cache is expected at
		// DMP/Lecteur/jcef-bundle below it, e.g. /tmp/racine123/DMP/Lecteur/jcef-bundle.
		System.setProperty("ROOT_FOLDER", racine + File.separator);
		try {
			Path cache = Path.of(FilesUtils.getJcefFolder());
			assertEquals(racine.resolve("DMP/Lecteur/jcef-bundle"), cache);
			// A subfolder holding a file shows that clearJcefBundle removes the cache folder
			// together with its contents.
			Files.createDirectories(cache.resolve("locales"));
			Files.writeString(cache.resolve("locales/fr.pak"), "pak");
			BrowserTest.clearJcefBundle();
			assertFalse(Files.exists(cache));
		} finally {
			System.clearProperty("ROOT_FOLDER");
		}
	}

	@Test
	void navigateurLanceAvecLeDossierUtilisateur() throws Exception {
		// The command must pass the fresh user folder as root.folder with a trailing separator,
		// while the jar path stays the relative ./target/navigateur.jar.
		Path utilisateur = ServeurTest.nouveauDossierUtilisateur();
		ProcessBuilder builder = FilesUtils.createProcessBuilderJar(FilesUtils.getJarPath("navigateur.jar"));
		assertEquals(List.of("java", "-Droot.folder=" + utilisateur + File.separator, "-jar", "./target/navigateur.jar"),
				builder.command());
	}

	@Test
	void versionCcamLue() throws Exception {
		Path ccam = Files.createTempFile("ccam", ".version");
		// Arbitrary bytes are compared as a raw array, so getCcamVersion must return the file
		// content byte for byte rather than as text.
		Files.write(ccam, new byte[] { 7, 0, 1 });
		System.setProperty("CCAM_PATH", ccam.toString());
		try {
			assertArrayEquals(new byte[] { 7, 0, 1 }, FilesUtils.getCcamVersion());
		} finally {
			System.clearProperty("CCAM_PATH");
		}
	}
}
