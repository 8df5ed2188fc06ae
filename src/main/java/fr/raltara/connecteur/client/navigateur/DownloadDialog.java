/*
 * A non-modal downloads window that lays out the shared static download panel of
 * WebViewJSController vertically, inside a scroll pane, centred on its owner.
 */
package fr.raltara.connecteur.client.navigateur;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * Fenêtre des téléchargements du navigateur interne.
 */
public class DownloadDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public DownloadDialog(Frame owner) {
		super(owner, "Téléchargements", false);
		WebViewJSController.downloadPanel_.setLayout(new BoxLayout(WebViewJSController.downloadPanel_, BoxLayout.Y_AXIS));
		add(new JScrollPane(WebViewJSController.downloadPanel_));
		setSize(500, 200);
		setLocationRelativeTo(owner);
	}
}
