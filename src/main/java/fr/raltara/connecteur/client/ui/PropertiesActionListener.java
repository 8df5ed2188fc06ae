/*
 * Shows the client ini file's properties in a window when its menu item fires. Each call loads the
 * file again into a new java.util.Properties, then lays out one row per key with the key as a
 * label and its value in a text field.
 */
package fr.raltara.connecteur.client.ui;

import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertiesActionListener implements ActionListener {
	
    private static Logger log = LogManager.getLogger(PropertiesActionListener.class);
    /**
     * This field is replaced on every showFrame call, so each window reflects the file as it was
     * when it opened.
     */
    private Properties properties;

    @Override
    public void actionPerformed(ActionEvent e) {
        showFrame();
    }

    private void showFrame() {
        log.debug("Affichage de la fenetre des propriétés");
        properties = new Properties();
        loadProperties();
                
        // Créer la fenêtre principale
        JFrame editorFrame = new JFrame("Editions des propriétés: à ne modifier qu'à la demande de l'assistance RALTARA ");
        editorFrame.setSize(700, 500);
        // Closing disposes only this window; the connector keeps running.
        editorFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Zero rows means the grid grows as needed: two columns, with a label on the left and a
        // field on the right, so n keys fill n rows.
        editorFrame.setLayout(new GridLayout(0, 2));

        // Ajouter les propriétés à la fenêtre
        for (String key : properties.stringPropertyNames()) {
            JLabel label = new JLabel(key);
            JTextField textField = new JTextField(properties.getProperty(key));
            editorFrame.add(label);
            editorFrame.add(textField);
        }

        // Ajouter un vide pour que les lignes soient bien alignées
        editorFrame.add(new JLabel());
        
		java.awt.Image icon = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("connecteur vert 16.png"));
		editorFrame.setIconImage(icon);
        
        // Rendre la fenêtre visible
        editorFrame.setVisible(true);
    }

    private void loadProperties() {
        // If the file cannot be read, the error is logged and the window still opens with no
        // property rows.
        try (FileInputStream fis = new FileInputStream(fr.raltara.connecteur.utils.Properties.getClientIniFile())) {
            properties.load(fis);
        } catch (IOException e) {
            log.error(e,e);
        }
    }
}
