/*
 * One panel per download, with the suggested file name on the left and a status label on the right
 * that update refreshes.
 */
package fr.raltara.connecteur.client.navigateur;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;

/**
 * Panneau d'un téléchargement : nom du fichier et avancement.
 */
public class DownloadObject extends JPanel {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final JLabel status = new JLabel("en attente");

	public DownloadObject(CefDownloadItem downloadItem, String suggestedName) {
		super(new BorderLayout());
		this.name = suggestedName;
		add(new JLabel(suggestedName), BorderLayout.WEST);
		add(status, BorderLayout.EAST);
	}

	public void update(CefDownloadItem downloadItem, CefDownloadItemCallback callback) {
		String text;
		// Completion is checked before cancellation, so a finished item shows its full path.
		// Otherwise the percent is shown; for example, 42 gives "42 %".
		if (downloadItem.isComplete()) {
			text = "terminé : " + downloadItem.getFullPath();
		} else if (downloadItem.isCanceled()) {
			text = "annulé";
		} else {
			text = downloadItem.getPercentComplete() + " %";
		}
		WebViewJSController.log.debug("téléchargement " + name + " : " + text);
		// The label is changed through invokeLater so the Swing update happens on the event
		// dispatch thread.
		SwingUtilities.invokeLater(() -> status.setText(text));
	}
}
