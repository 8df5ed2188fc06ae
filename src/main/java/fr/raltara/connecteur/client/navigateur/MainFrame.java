/*
 * Opens a maximized, always-on-top Swing window that hosts a JCEF browser. Its start URL is the
 * last line of requestJFSE2.json in the user data path. main reads that URL and builds the frame.
 * The constructor builds or reuses the CEF app, then routes jsBridge queries and downloads to a
 * WebViewJSController before showing the page. Disposing the window runs StopBrowser, which shuts
 * CEF down and exits the JVM, so the frame lives exactly as long as the process.
 */
package fr.raltara.connecteur.client.navigateur;

import fr.raltara.connecteur.utils.PropertiesFile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.CefInitializationException;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;
import me.friwi.jcefmaven.UnsupportedPlatformException;

import org.apache.log4j.Logger;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;

public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private final JTextField address_;
	public static CefApp cefApp_ = null;
	private final CefClient client_;
	private final CefBrowser browser_;
	private final Component browserUI_;
	private static JFrame frame;
	
	static Logger log = Logger.getLogger(MainFrame.class);
	/**
	 * isForce and time come from the command-line arguments and decide how long the window stays
	 * above other windows.
	 */
	private boolean isForce = false;
	private int time = 0;

	public MainFrame(String startURL, boolean useOSR, boolean isTransparent, String[] args)
			throws UnsupportedPlatformException, CefInitializationException, IOException, InterruptedException {
		this(false, startURL, useOSR, isTransparent, args);
	}

	public MainFrame(boolean cefVersion, String startURL, boolean useOSR, boolean isTransparent, String[] args)
			throws UnsupportedPlatformException, CefInitializationException, IOException, InterruptedException {
		
		
		// A first argument equal to "1" turns forcing on, and the second argument is a number of
		// seconds; a non-numeric second argument makes Integer.valueOf throw NumberFormatException
		// out of the constructor.
		if (args!=null && args.length>0) {
			if (args[0]!=null) {
				isForce = args[0].equals("1");
			}
			if (args.length>1 && args[1]!=null) {
				time = Integer.valueOf(args[1]);
			}
		}
		
		log.debug(">>main");
		setAlwaysOnTop(true);
		ImageIcon icon = new ImageIcon();
		// If loading the icon from the classpath root throws, the copy under /resources is loaded
		// instead.
		try {
			icon = new ImageIcon(MainFrame.class.getResource("/connecteur vert 16.png"));
		} catch (Exception e) {
			icon = new ImageIcon(MainFrame.class.getResource("/resources/connecteur vert 16.png"));
		}
		setIconImage(icon.getImage());

		// When cefVersion is true, the already-initialized CEF singleton is reused and none of the
		// properties-based settings below are applied.
		if (!cefVersion) {
			CefAppBuilder builder = new CefAppBuilder();
			builder.getCefSettings().windowless_rendering_enabled = useOSR;
			builder.setAppHandler(new MavenCefAppHandlerAdapter() {
				@Override
				public void stateHasChanged(org.cef.CefApp.CefAppState state) {
					// Signale l'arret de la partie native CEF
					if (state == CefApp.CefAppState.TERMINATED){
						// Reports CEF termination as a property change on this frame, so listeners
						// registered on it can react.
						firePropertyChange("stateHasChanged", null, CefApp.CefAppState.TERMINATED);
					}
				}
			});
			
			// Récupération du path pour le log file
			builder.getCefSettings().log_file = PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.JCEF_LOG_FILE);
			
			builder.setInstallDir(new File(PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.JCEF_INSTALL_DIR)));
			
			// Récupération du type de loggue
			builder.getCefSettings().log_severity = convertToLogSeverity(PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.JCEF_LOG_SEVERITY));

			// Build a CEF instance
			cefApp_ = builder.build();

		} else {
			cefApp_ = CefApp.getInstance();
		}

		// Creation du client
		client_ = cefApp_.createClient();

		// Preparation du router pour injecter les fonctions de bridge Java /
		// Javascript
		CefMessageRouter msgRouterJsBridge = CefMessageRouter
				.create(new CefMessageRouter.CefMessageRouterConfig("jsBridge", "jsBridgeFail"));
		// One controller serves as the query handler for the jsBridge function and, further down,
		// as the download handler, so both share this frame reference.
		WebViewJSController wvJSC = new WebViewJSController(msgRouterJsBridge, client_, this);
		msgRouterJsBridge.addHandler(wvJSC, true);
		client_.addMessageRouter(msgRouterJsBridge);

		// Creation du navigateur et affichage de la page specifiee par le
		// client
		browser_ = client_.createBrowser(startURL, useOSR, isTransparent);

		// Creation du gestionnaire de téléchargement
		client_.addDownloadHandler(wvJSC);
		browserUI_ = browser_.getUIComponent();
		address_ = new JTextField(startURL, 100);
		address_.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.debug("Action en cours:" + e.getActionCommand());
				browser_.loadURL(address_.getText());
				toFront();
			}
		});

		getContentPane().add(browserUI_, BorderLayout.CENTER);

		pack();

		// initializing sizes
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The explicit full-screen size is set first, then the maximized bits are added to the
		// current extended state.
		setSize(screenSize.width, screenSize.height);
		setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
		// DISPOSE_ON_CLOSE disposes the frame, which fires windowClosed and so StopBrowser; this
		// also happens when WebViewJSController dispatches WINDOW_CLOSING.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// La fermeture de la fenêtre arrête le navigateur et son processus.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				StopBrowser();
			}
		});
		log.info("creation de la fenetre de navigation");

		// filling the basic GUI
		setTitle("Navigateur Raltara");

		log.debug(">>Affichage de la page web");
		this.setVisible(true);
		this.repaint();
		this.toFront();
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		// Worked cases: arguments "1" "5" keep the window on top for 5 seconds, after which the
		// scheduler thread clears the flag. "1" alone or "1" "0" leave it on top for good, and any
		// other first argument clears it at once. shutdown still lets the already-scheduled task
		// run.
		if (isForce && time!= 0) {
			scheduler.schedule(()->{
				this.setAlwaysOnTop(false);
			}, time, TimeUnit.SECONDS);
			scheduler.shutdown();
		} else if (!isForce || time != 0){
			this.setAlwaysOnTop(false);
		}
	}

	public static void main(String[] args) throws UnsupportedPlatformException, CefInitializationException, IOException, InterruptedException {
		log.info("demarrage en cours");

		if (!WindowsVersionChecker.checkVersionOs()) {
			JOptionPane.showMessageDialog(null, "Votre version de Windows n'est pas prise en charge.", "Erreur", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// permettra de decider si l'OSR est actif ou non
		boolean useOsr = false;
		new MainFrame(Lecture_URL(), useOsr, false, args);
		
	}

	/**
	 * Keeps only the last line of the file that WebViewJSController.setRequest overwrites. A
	 * missing, unreadable or empty file yields an empty string, and read errors are only logged.
	 */
	private static String Lecture_URL() {
		log.debug(">>Lecture URL");
		String url_Lecture = "";
		try {
			File file = new File(PropertiesFile.getInstance().getUserDataPath() + "requestJFSE2.json");
			// creation filereader
			FileReader fr1 = new FileReader(file);

			// creation de bufferedreader
			BufferedReader br = new BufferedReader(fr1);

			// Creation stringbuffer
			StringBuffer sb = new StringBuffer();

			// Lecture ligne par ligne, seule la derniere ligne est conservee
			String line;

			while ((line = br.readLine()) != null) {
				url_Lecture = line;

			}

			// Fermerture du fichier après lecture
			fr1.close();
			log.debug("Contenu du fichier: ");
			log.debug(sb.toString());
		} catch (IOException e) {
			log.error("erreur de lecture du fichier requestJFSE2.json", e);

		}
		
		log.debug(">>" + url_Lecture);
		return url_Lecture;
	}

	/**
	 * Disposes the CEF singleton before System.exit(0), so native CEF is shut down before the JVM
	 * ends.
	 */
	public void StopBrowser() {
		log.debug(">>StopBrowser");

		// Arret du navigateur
		CefApp.getInstance().dispose();
		System.exit(0);
	}
	
	/**
	 * Matches case-insensitively, so "warning" gives LOGSEVERITY_WARNING; null, empty or unknown
	 * names fall back to LOGSEVERITY_DEFAULT.
	 */
	private CefSettings.LogSeverity convertToLogSeverity(String severity){
		
		if (severity == null || severity.isEmpty()){
			return CefSettings.LogSeverity.LOGSEVERITY_DEFAULT;

		}
		switch (severity.toUpperCase()) {
		case "VERBOSE":
			return CefSettings.LogSeverity.LOGSEVERITY_VERBOSE;
		case "INFO":
			return CefSettings.LogSeverity.LOGSEVERITY_INFO;
		case "WARNING":
			return CefSettings.LogSeverity.LOGSEVERITY_WARNING;
		case "ERROR":
			return CefSettings.LogSeverity.LOGSEVERITY_ERROR;
		case "FATAL":
			return CefSettings.LogSeverity.LOGSEVERITY_FATAL;
		case "DISABLE":
			return CefSettings.LogSeverity.LOGSEVERITY_DISABLE;
		default:
			
			return CefSettings.LogSeverity.LOGSEVERITY_DEFAULT;
		}
		
	}
}
