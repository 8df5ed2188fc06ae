package fr.raltara.connecteur.client.ui;

import fr.raltara.connecteur.client.ReaderClient;
import fr.raltara.connecteur.utils.FilesUtils;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action listener that opens a small window for testing the internal browser and clearing its
 * cache.
 */
public class BrowserTest implements ActionListener {

	private static final Logger log = LogManager.getLogger(BrowserTest.class);

	private ReaderClient readerClient;

	/**
	 * Constructeur permettant de tester le navigateur interne.
	 * 
	 * @param readerClient Client recevant le message d'ouverture du navigateur interne.
	 */
	public BrowserTest(ReaderClient readerClient) {
		this.readerClient = readerClient;
	}

	/**
	 * Affiche une fenêtre permettant de tester le navigateur interne.
	 */
	private void createBrowserTest() {
		// create frame
		Frame frame = new Frame("Navigateur interne");
		frame.setIconImage(
				Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("connecteur vert 16.png")));
		frame.setSize(400, 200);
		frame.setLayout(new FlowLayout());

		// create button
		Button testBrowserButton = new Button("Tester le navigateur interne");
		Button clearCacheButton = new Button("Vider le cache du navigateur interne");

		// add button
		frame.add(testBrowserButton);
		frame.add(clearCacheButton);

		// close windows
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// An AWT Frame does not close on its own, so without this the close button would
				// do nothing.
				frame.dispose();
			}
		});

		testBrowserButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				log.debug("Tester le navigateur interne");

				try {
					// Sends a fixed message to the client as if it had been received, to exercise
					// the browser-opening path.
					readerClient.onReceive("URL_JFSE=https://help.example/ READER");
				} catch (IOException | ParserConfigurationException | TransformerException e) {
					log.error(e,e);
				}
			}
		});

		clearCacheButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				clearJcefBundle();
			}
		});

		// visible frame
		frame.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each action event builds and shows a new frame, so repeated triggers open separate
		// windows.
		createBrowserTest();
	}

	// Supprime un répertoire et son contenu
	private static boolean deleteDirectory(File dir) {
		Path dirPath = dir.toPath();
		if (!Files.exists(dirPath)) {
			// A missing cache directory counts as success, so clearing twice in a row is harmless.
			return true; // Le répertoire n'existe pas, déjà supprimé
		}
		// Reverse ordering puts every child path after its parent is compared, so entries are
		// deleted deepest first; Files.delete only removes empty directories.
		try {
			// Parcourir l'arbre des fichiers et supprimer chaque fichier et répertoire
			Files.walk(dirPath).sorted((a, b) -> b.compareTo(a)) // Trier du plus profond au moins profond
					.forEach(path -> {
						try {
							Files.delete(path); // Supprimer fichier ou répertoire vide
						} catch (IOException e) {
							log.error("Failed to delete: " + path, e);
						}
					});
			// Reached once the walk completes; a failure on a single entry is only logged and does
			// not change the result.
			return true;
		} catch (IOException e) {
			log.error("Failed to delete: " + dirPath, e);
			return false;
		}
	}

	// Vider le cache jcef
	public static void clearJcefBundle() {
		log.debug("Vider le cache du navigateur interne");
		// Créer un objet File représentant le répertoire de cache
		File cacheDir = new File(FilesUtils.getJcefFolder());

		// Tenter de supprimer le répertoire
		if (deleteDirectory(cacheDir)) {
			log.warn("Cache vidé avec succès.");
		} else {
			log.warn("Échec de la vidange du cache.");
		}
	}
}
