/*
 * Launches JsonSwingViewer three times against requestJFSE2.json in a fresh user folder and
 * inspects the window it opens, looked up by its title. The window shows a label when the file is
 * missing, a label when the file holds text that is not JSON, and a tree once the file holds a
 * JSON object. Each window is disposed after being read.
 */
package fr.raltara.connecteur.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.raltara.connecteur.client.ReaderClientTest;
import fr.raltara.connecteur.client.ServeurTest;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

class JsonSwingViewerTest {

	@Test
	void reponseJfseMontreeEnArbreOuSonAbsenceDite() throws Exception {
		Path utilisateur = ServeurTest.nouveauDossierUtilisateur();
		JsonSwingViewer.launch();
		assertTrue(texte().contains("absent"));

		// A URL line is not JSON, so the viewer must say so in its label instead of building a
		// tree.
		Files.writeString(utilisateur.resolve("requestJFSE2.json"), "http://127.0.0.1:8082/\n");
		JsonSwingViewer.launch();
		assertTrue(texte().contains("n'est pas du JSON"));

		Files.writeString(utilisateur.resolve("requestJFSE2.json"),
				"{\"cps\":{\"numeroNational\":\"899700000001\"},\"lecteurs\":[\"SoftHSM\",\"autre\"]}\n");
		JsonSwingViewer.launch();
		Window fenetre = ReaderClientTest.fenetre(JsonSwingViewer.TITRE);
		TreeNode racine = (TreeNode) ReaderClientTest.composant(fenetre, JTree.class).getModel().getRoot();
		// The window is disposed before the assertions run, so a failing check does not leave it
		// open.
		fenetre.dispose();
		// The root gets one child per top-level key, here cps and lecteurs.
		assertEquals(2, racine.getChildCount());
		// The order of the two children is not relied on; cps is picked by its label.
		TreeNode cps = racine.getChildAt(0).toString().equals("cps") ? racine.getChildAt(0) : racine.getChildAt(1);
		// A leaf shows its key and value joined as "key : value".
		assertEquals("numeroNational : 899700000001", cps.getChildAt(0).toString());
	}

	/**
	 * Reads the label of the viewer window, then disposes that window, so each call consumes the
	 * window opened by the launch just before it.
	 */
	private static String texte() throws Exception {
		Window fenetre = ReaderClientTest.fenetre(JsonSwingViewer.TITRE);
		String texte = ReaderClientTest.composant(fenetre, JLabel.class).getText();
		fenetre.dispose();
		return texte;
	}
}
