/*
 * Reads requestJFSE2.json from the user data folder, parses it and shows it as a tree in a new
 * window. If that is not possible, the window shows a one-line label giving the reason. launch
 * reads and parses on the calling thread and builds only the frame through invokeLater.
 */
package fr.raltara.connecteur.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Affiche en arbre le JSON que la page jFSE a renvoyé en dernier par le navigateur interne.
 */
public class JsonSwingViewer {

	public static final String TITRE = "Lecture CPS via jFSE";

	private JsonSwingViewer() {

	}

	public static void launch() {
		File file = new File(PropertiesFile.getInstance().getUserDataPath() + "requestJFSE2.json");
		JComponent vue;
		try {
			Object json = new JSONTokener(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).nextValue();
			// nextValue also accepts a bare string or number; such a value is rejected here, so
			// only an object or an array becomes a tree.
			if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) {
				throw new JSONException("pas d'objet JSON");
			}
			vue = new JTree(noeud("réponse jFSE", json));
		} catch (IOException e) {
			vue = new JLabel("Aucune réponse jFSE : fichier " + file + " absent");
		} catch (JSONException e) {
			vue = new JLabel("La réponse jFSE n'est pas du JSON : " + e.getMessage());
		}
		// vue is assigned in several branches, so it is copied to an effectively final local that
		// the lambda can capture.
		JComponent contenu = vue;
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(TITRE);
			frame.add(new JScrollPane(contenu));
			frame.setSize(500, 400);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}

	/**
	 * Builds the tree recursively. An object gives one child per key, an array one child per index
	 * labelled [i], and any other value a leaf "name : value". For example, {"a":[1]} gives node a
	 * with the leaf "[0] : 1".
	 */
	private static DefaultMutableTreeNode noeud(String nom, Object valeur) {
		if (valeur instanceof JSONObject) {
			DefaultMutableTreeNode noeud = new DefaultMutableTreeNode(nom);
			JSONObject objet = (JSONObject) valeur;
			for (String cle : objet.keySet()) {
				noeud.add(noeud(cle, objet.get(cle)));
			}
			return noeud;
		}
		if (valeur instanceof JSONArray) {
			DefaultMutableTreeNode noeud = new DefaultMutableTreeNode(nom);
			JSONArray tableau = (JSONArray) valeur;
			for (int i = 0; i < tableau.length(); i++) {
				noeud.add(noeud("[" + i + "]", tableau.get(i)));
			}
			return noeud;
		}
		return new DefaultMutableTreeNode(nom + " : " + valeur);
	}
}
