/*
 * Connects the embedded page back to Java. A JavaScript query is saved to requestJFSE2.json and
 * then closes the MainFrame. Browser downloads are tracked in a static map and panel that are
 * shown in one shared DownloadDialog. CEF calls onQuery and the download callbacks, and the two
 * download methods find each download through its id in that map.
 */
package fr.raltara.connecteur.client.navigateur;

import fr.raltara.connecteur.utils.PropertiesFile;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefDownloadHandler;
import org.cef.handler.CefMessageRouterHandlerAdapter;

public class WebViewJSController extends CefMessageRouterHandlerAdapter implements CefDownloadHandler {
	private CefMessageRouter msgRouterJsBridge;
	private CefClient client;
	private MainFrame frame;

	public static Frame owner_;
	public static final Map<Integer, DownloadObject> downloadObjects_ = new HashMap<Integer, DownloadObject>();
	public static final JPanel downloadPanel_ = new JPanel();
	public static DownloadDialog dialog_;

	static Logger log = Logger.getLogger(WebViewJSController.class);

	public WebViewJSController(CefMessageRouter msgRouterJsBridge, CefClient client, MainFrame frame) {
		super();
		this.msgRouterJsBridge = msgRouterJsBridge;
		this.client = client;
		this.frame = frame;
	}

	/**
	 * Any non-null request is handled as final: it is written to disk and JavaScript gets an empty
	 * success reply. The close is then queued on the Swing thread, where WINDOW_CLOSING leads to
	 * disposal and exit. A null request returns false, leaving it to other handlers.
	 */
	@Override
	public boolean onQuery(CefBrowser browser, CefFrame cefFrame, long query_id, String request, boolean persistent,
			CefQueryCallback callback) {
		if (request != null) {
			setRequest(request);

			SwingUtilities.invokeLater(() -> {
				frame.setVisible(false);
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				client.dispose();
			});

			callback.success("");
			return true;
		}
		return false;
	}

	/**
	 * PrintWriter creates or truncates the file, so only the latest request survives; if opening
	 * fails, nothing is written but onQuery still closes the window.
	 */
	private void setRequest(String request) {
		log.debug(">>Reception et ecriture dans requestJFSE2.json de la requête: " + request);
		String path = PropertiesFile.getInstance().getUserDataPath() +"requestJFSE2.json";
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(path, "UTF8");
		} catch (FileNotFoundException | UnsupportedEncodingException e2) {
			log.error("erreur sur le fichier "+ path, e2);
		}

		// Ecriture dans le fichier .json
		if (writer != null) {
			writer.println(request);
			writer.close();
		}
		log.debug(">>Fermeture de la fenêtre");
		
	}

	@Override
	public void onBeforeDownload(CefBrowser browser, CefDownloadItem downloadItem, String suggestedName,
			CefBeforeDownloadCallback callback) {
		// Continues under the suggested name, with the second argument asking CEF to show its save
		// dialog.
		callback.Continue(suggestedName, true);

		DownloadObject dlObject = new DownloadObject(downloadItem, suggestedName);
		// The download is keyed by its id so onDownloadUpdated can find it; the dialog is created
		// lazily, once, on the Swing thread and reused afterwards.
		downloadObjects_.put(downloadItem.getId(), dlObject);
		downloadPanel_.add(dlObject);
		SwingUtilities.invokeLater(() -> {
			if (dialog_ == null)
				dialog_ = new DownloadDialog(frame);
			dialog_.setVisible(true);
			dialog_.validate();
		});
	}

	@Override
	public void onDownloadUpdated(CefBrowser browser, CefDownloadItem downloadItem,
			CefDownloadItemCallback callback) {
		DownloadObject dlObject = downloadObjects_.get(downloadItem.getId());
		// Updates for ids not registered in onBeforeDownload are ignored.
		if (dlObject == null)
			return;

		dlObject.update(downloadItem, callback);
	}
}
