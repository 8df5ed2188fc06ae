/*
 * Builds the connector's system tray icon and its pop-up menu, then wires menu items to actions on
 * the shared ReaderClient, on DMPHandler's card reader state, on Log4j levels or on the desktop
 * browser. creationTrayIcon does the setup in one pass: it builds the menu tree, adds the icon to
 * the system tray and only then attaches the menu actions, returning null when no tray is
 * available. getMenuForNetworkDiagnostic picks the starting label of the network-tracking item
 * from the client properties, and NetworkDiagnostic flips it on each click. setHintTrayIcon
 * composes the tooltip from the connection state held by ReaderClient.
 */
package fr.raltara.connecteur.client.ui;

import dmp.CPSCard;
import dmp.DMPHandler;

import fr.raltara.connecteur.client.InformationClientListener;
import fr.raltara.connecteur.client.ReaderClient;
import fr.raltara.connecteur.client.UIUtil;
import fr.raltara.connecteur.utils.Constants;
import fr.raltara.connecteur.utils.DialogUtils;
import fr.raltara.connecteur.utils.FilesUtils;
import fr.raltara.connecteur.utils.JsonSwingViewer;
import fr.raltara.connecteur.utils.Properties;
import fr.raltara.connecteur.utils.PropertiesFile;
import fr.raltara.connecteur.utils.StringUtils;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Every menu action and the tooltip read from or act on the ReaderClient given to the constructor.
 */
public class IconeSystemeRaltara 
{

	private static final Logger log = LogManager.getLogger(IconeSystemeRaltara.class);
	private ReaderClient readerClient;


	public IconeSystemeRaltara(ReaderClient readerClient)
	{
		this.readerClient= readerClient;
	}

	/**
	 * Returns the installed TrayIcon, or null in two cases: the platform has no system tray, or
	 * adding the icon to it throws AWTException; callers must handle both. The icon starts with
	 * the red image.
	 */
	public TrayIcon creationTrayIcon()
	{
		if (!SystemTray.isSupported())
			return null;

		final PopupMenu popup = new PopupMenu();

		log.trace("Chargement: icone rouge");
		TrayIcon trayIcon = createImage("connecteur rouge 16.png");
		final SystemTray tray = SystemTray.getSystemTray();

		// Creation des menus
		MenuItem help = new MenuItem("Aide connecteur Raltara");
		MenuItem daemonIdItem = new MenuItem("Paramétrer les identifiants");
		MenuItem resetConnection = new MenuItem("Relancer le connecteur");
		Menu others = new Menu("Autres");
		MenuItem aboutItem = new MenuItem("A propos");
		MenuItem apicryptKeyImport = new MenuItem("Apicrypt: import des clés");
		MenuItem verifJFSE = new MenuItem("Tester l'accès au serveur JFSE");
		//Debug
		Menu technical = new Menu("Technique");
		MenuItem lireCertCPSItem = new MenuItem("Certificat de signature CPS/CPE");
		MenuItem voirLecteursAyantCPx = new MenuItem("Lecteurs ayant une CPS/CPE");
		MenuItem checkServeurNTP = new MenuItem("Vérifier le décalage de l'horloge");
		MenuItem informationClient = new MenuItem("Informations sur le poste");
		MenuItem debugFrame = new MenuItem("Paramètres techniques");
		MenuItem propertiesFrame = new MenuItem("Propriétés et paramètres techniques");
		MenuItem debugNav = new MenuItem("Test navigateur interne");
		MenuItem networkDiagnostic = getMenuForNetworkDiagnostic();
		MenuItem testCpsJfse = new MenuItem("Tester la lecture CPS via jFSE");
		Menu logMenu = new Menu("Niveau de log");
		MenuItem exitItem = new MenuItem("Arrêter le connecteur");
		MenuItem debugCndaActif = new MenuItem("Le mode debug CNDA est ACTIF");

		Menu displayMenu = new Menu("Display");
		MenuItem errorItem = new MenuItem("Error");
		MenuItem warningItem = new MenuItem("Warning");
		MenuItem infoItem = new MenuItem("Info");
		MenuItem noneItem = new MenuItem("None");

		MenuItem memo = new MenuItem("Zone d’échange texte avec Raltara");
		MenuItem chpTest = new MenuItem("test du mémo");
		MenuItem chpTest2 = new MenuItem("test du mémo 2");

		//Add components to pop-up menu
		popup.add(help);
		popup.addSeparator();
		popup.add(daemonIdItem);

		popup.add(resetConnection);
		popup.addSeparator();
		
		popup.add(others);
		others.add(aboutItem);
		others.add(apicryptKeyImport);
		others.add(verifJFSE);
		others.addSeparator();
		others.add(technical);

		technical.add(lireCertCPSItem);
		technical.add(voirLecteursAyantCPx);
		technical.add(checkServeurNTP);
		technical.add(informationClient);
		technical.add(debugFrame);
		technical.add(propertiesFrame);
		technical.add(networkDiagnostic);
		technical.add(testCpsJfse);

		// The internal browser test is offered only when FilesUtils.getSystem() reports "windows";
		// its listener is attached further down in every case.
		if(FilesUtils.getSystem().equals("windows"))
			technical.add(debugNav);
		technical.add(logMenu);


		// This item has no listener; it only shows that DMPHandler reports CNDA debug mode as on.
		if(DMPHandler.isDebugCNDA()){
			technical.addSeparator();
			technical.add(debugCndaActif);
		}
		others.addSeparator();
		others.add(exitItem);


		displayMenu.add(errorItem);
		displayMenu.add(warningItem);
		displayMenu.add(infoItem);
		displayMenu.add(noneItem);


		// The tooltip is set through readerClient.getClient().trayIcon, not through the local
		// icon, so it only applies if the client already holds an icon; otherwise setHintTrayIcon
		// logs a warning and returns.
		setHintTrayIcon("Chargement initial");
		trayIcon.setPopupMenu(popup);
		trayIcon.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// A left click opens the same pop-up. PopupMenu.show needs a component as origin,
				// so a throwaway utility frame is shown at its default origin and the click's
				// screen coordinates serve as offsets inside it. The frame is hidden again right
				// after show returns.
				if(e.getButton() == MouseEvent.BUTTON1) {
					JFrame fenetreMenuContexte = new JFrame();
					Image icon = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("connecteur vert 16.png"));
					fenetreMenuContexte.setIconImage(icon);
					fenetreMenuContexte.setType(Window.Type.UTILITY);
					fenetreMenuContexte.setResizable(false);
					fenetreMenuContexte.setVisible(true);
					fenetreMenuContexte.add(popup);

					popup.show(fenetreMenuContexte, e.getXOnScreen(), e.getYOnScreen());

					fenetreMenuContexte.setVisible(false);
				}

			}
		});

		// Unlike the early unsupported check, this catches a tray that exists but refuses the
		// icon; no menu action is attached in that case.
		try
		{
			tray.add(trayIcon);
		}
		catch (AWTException e) 
		{
			log.warn("TrayIcon n'a pas pu être ajouté.");
			return null;
		}

		trayIcon.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
			}
		});

		help.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Both checks matter: Desktop.getDesktop throws when desktop support is missing,
				// and browse throws when BROWSE is unsupported. Without either, the click does
				// nothing.
				if (Desktop.isDesktopSupported()) {
					try {
						final Desktop desktop = Desktop.getDesktop();
						if (desktop.isSupported(Desktop.Action.BROWSE)) {
							desktop.browse(URI.create("https://help.connecteur.example/comment-faire-si-la-communication-avec-le-connecteur-ne-fonctionne-pas"));
						}
					} catch (IOException | InternalError exception) {
						log.error("erreur à l'affichage de l'aide en ligne", exception);

					}
				}


			}
		});
		
		aboutItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Host and port are read from readerClient when the item is clicked, so the dialog
				// shows the current values rather than those at menu creation.
				DialogUtils.ShowMessage("A propos", "Connecteur Raltara"
						+ " \nVersion " + Constants.VERSION 
						+ "\nRelease " + Constants.DATERELEASE + "\n"
						+ "\nServeur : " + readerClient.getHost() 
						+ "\nPort : " + readerClient.getPort() + "\n", JOptionPane.INFORMATION_MESSAGE);
			}
		});

		daemonIdItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// HOST is reloaded from the client properties first, so the dialog opens on the
				// stored value; if that read fails, the current host is kept. Whatever the dialog
				// returns then replaces the host.
				try {
					readerClient.setHost(Properties.getClientPropertiesFile("HOST"));
				} catch (IOException e1) {
					log.error("erreur à la lecture des propriétés", e1);
					
				}
				readerClient.setHost(DialogUtils.ShowMessageTextEdit(
						"Identifiant du Connecteur Raltara", 
						readerClient.getHost(), 
						readerClient.getDaemonId(), 
						JOptionPane.WARNING_MESSAGE));
			}
		});

		resetConnection.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				readerClient.resetFSE();
			}
		});

		apicryptKeyImport.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try {
					// The command is the Java path from JAVA_LECTEUR_DMP_PATH followed by " -jar
					// Apicrypt.jar". The jar name is relative, so it resolves against this
					// process's working directory. The child process is not waited on.
					String command =  PropertiesFile.getInstance().getProperty(PropertiesFile.PropertiesEnum.JAVA_LECTEUR_DMP_PATH) + " -jar Apicrypt.jar";
					Runtime.getRuntime().exec(command);
				} catch (IOException e1) {
					log.error("erreur à l'import des clés Apicrypt", e1);
					
				}
			}
		});

		
		
		lireCertCPSItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// An always-on-top, centred frame parents the input dialog so it is not hidden
				// behind other windows.
				JFrame frame = new JFrame("Slot index");
				frame.setLocationRelativeTo(null);
				frame.setAlwaysOnTop(true);

				Image icon = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("connecteur vert 16.png"));
				frame.setIconImage(icon);
				String slot = JOptionPane.showInputDialog( frame, "SlotIndex lecteur (défaut = 0) : ");
				// The order is: clear the held signature certificate, set the slot index, LoadCPS,
				// then read getSignatureCertificate.
				DMPHandler.pkcs11.ClearSignatureCertificate();
				try{
					// Cancelling the dialog yields null, and parseInt throws on null as on any
					// non-number. For example, "2" selects slot 2, while "abc" or Cancel selects
					// slot 0.
					DMPHandler.pkcs11.slotIndex = Integer.parseInt(slot);
				}catch(Exception e2){
					//Si c'est pas un slot valide on prend le slot 0
					DMPHandler.pkcs11.slotIndex = 0;
				}
				
				DMPHandler.LoadCPS();
				String message = "";
				String msgExtensions = "";
				String msgSpec = "";
				X509Certificate cert = DMPHandler.pkcs11.getSignatureCertificate();
				if (cert != null)
				{
					Set<String> nonCritSet = cert.getNonCriticalExtensionOIDs();
					if(nonCritSet!=null)
					{
						Iterator<String> iter = nonCritSet.iterator();
						while(iter.hasNext()){
							String oid = iter.next();
							// getExtensionValue returns the DER-encoded bytes, which are turned
							// into text with the platform charset. The value therefore carries
							// encoding bytes besides readable characters.
							String val = new String(cert.getExtensionValue(oid));
							msgExtensions += "[" + oid + "] "
									+ "\t=\t " 
									+ val+ "\n";
							// For this OID only, the value is also kept as the specialty, with
							// every character outside A-Z, a-z and 0-9 replaced by '*' to mask the
							// encoding bytes.
							if(oid.equals("1.2.250.1.71.4.2.5"))
								msgSpec += "SPECIALITE : " + val.replaceAll("[^A-Za-z0-9]", "*");
						}
					}

					// msgSpec also becomes the dialog title, so it gets a fallback text when no
					// matching extension was found.
					if(StringUtils.isEmptyOrNull(msgSpec))
						msgSpec = "Aucune spécialité trouvée dans le certificat";

					message = "****************** \n"
							+ msgSpec
							+ "\n****************** \n"
							+ "\n_________________________________________________________________________"
							+ "\n_______________________  SubjectX500Principal :  ________________________"
							+ "\n"
							+ cert.getSubjectX500Principal()
							+ "\n\n"
							+ "\n_________________________________________________________________________"
							+ "\n____  Extensions Non-Critical lues dans le Certificat de Signature :  ___"
							+ "\n"
							+ msgExtensions
							+ "\n\n"							
							+ "\n_________________________________________________________________________"
							+ "\n_____________________  Certificat de signature :  _______________________"
							+ "\n"
							+ cert.toString();
				}else
				{
					// Without a certificate, the title reads "Certificat null" and the body lists
					// the checks to make on the card and PIN.
					msgSpec = "Certificat null";
					message = "Erreur lors de la lecture de carte CPx : \n"
							+ "- Vérifier le Code Porteur\n"
							+ "- Vérifier que la carte est bien insérée\n";
				}


				JTextArea textArea = new JTextArea(30, 50);
				textArea.setText(message);
				textArea.setEditable(true);
				final JScrollPane scrollPane = new JScrollPane(textArea);
				// setText leaves the view wherever the caret lands. Queuing the reset on the event
				// thread lets it run once the dialog is up, so the report opens at its first line.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						scrollPane.getVerticalScrollBar().setValue(0);
					}
				});
				DialogUtils.ShowMessage(msgSpec, scrollPane, JOptionPane.PLAIN_MESSAGE);
			}
		});

		voirLecteursAyantCPx.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try {
					// Failures while loading the PKCS#11 library or scanning slots are only
					// logged.
					CPSCard.getSlotsWithTokens(CPSCard.GetLibraryPKCS11(), "SHOWMESSAGE");
				} catch (Exception e1) {
					log.error("erreur carte CPS", e1);
					
				}
			}
		});

		testCpsJfse.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				JsonSwingViewer.launch();
			}
		});

		checkServeurNTP.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				DMPHandler.checkTimeSynchroNTP(true);
			}
		});
		
		// One listener serves the four Display items and chooses the balloon message type by
		// comparing the clicked item's label. A label outside the four shows nothing.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MenuItem item = (MenuItem)e.getSource();
				log.debug(item.getLabel());
				if ("Error".equals(item.getLabel())) {
					trayIcon.displayMessage("Sun TrayIcon Demo",
							"This is an error message", TrayIcon.MessageType.ERROR);

				} else if ("Warning".equals(item.getLabel())) {
					trayIcon.displayMessage("Sun TrayIcon Demo",
							"This is a warning message", TrayIcon.MessageType.WARNING);

				} else if ("Info".equals(item.getLabel())) {
					trayIcon.displayMessage("Sun TrayIcon Demo",
							"This is an info message", TrayIcon.MessageType.INFO);

				} else if ("None".equals(item.getLabel())) {
					trayIcon.displayMessage("Sun TrayIcon Demo",
							"This is an ordinary message", TrayIcon.MessageType.NONE);
				}
			}
		};

		errorItem.addActionListener(listener);
		warningItem.addActionListener(listener);
		infoItem.addActionListener(listener);
		noneItem.addActionListener(listener);

		verifJFSE.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if (Desktop.isDesktopSupported()) {
					try {
						final Desktop desktop = Desktop.getDesktop();
						if (desktop.isSupported(Desktop.Action.BROWSE)) 
							desktop.browse(URI.create("http://nomduserveurduconnecteur:8082/application/jfse-gui/main/fse/".replace("nomduserveurduconnecteur", readerClient.getHost())));
					} catch (IOException | InternalError exception) {
						log.error("erreur à l'affichage de la page serveur JFSE", exception);
					}

				}
			}
		});
		
		debugFrame.addActionListener(new DebugFrameActionListener());

		propertiesFrame.addActionListener(new PropertiesActionListener());		

		debugNav.addActionListener(new BrowserTest(readerClient));

		informationClient.addActionListener(new InformationClientListener());			

		// The item is handed to NetworkDiagnostic so the listener can relabel it each time it
		// toggles tracking.
		networkDiagnostic.addActionListener(new NetworkDiagnostic(readerClient,networkDiagnostic));

		memo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try {
					// The bare "FCT_MEMO" command is passed straight to readerClient.onReceive.
					// The test variants below add "=" then an identifier and a label joined by
					// "@".
					readerClient.onReceive("FCT_MEMO");
				} catch (IOException | ParserConfigurationException | TransformerException e1) {
					log.error("erreur au lancement de la fenetre de mémo", e1);
					
				}
			}
		});
		chpTest.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try {
					readerClient.onReceive("FCT_MEMO=ID005@Diagnostic médical");
				} catch (IOException | ParserConfigurationException | TransformerException e1) {
					log.error("erreur au lancement du test la fenetre de mémo", e1);
					
				}
			}
		});
		chpTest2.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try {
					readerClient.onReceive("FCT_MEMO=ID975@Antécédents chirguricaux");
				} catch (IOException | ParserConfigurationException | TransformerException e1) {
					log.error("erreur au lancement du test la fenetre de mémo", e1);
				}
			}
		});

		// These names all match Log4j levels, so Level.toLevel converts each one exactly instead
		// of falling back to its default.
		String[] levels = {"TRACE","DEBUG","INFO","WARN","ERROR","FATAL"};
		for(String level : levels)
		{
			// Each pass builds its own item, and the listener captures that pass's level string.
			MenuItem menuItem = new MenuItem(level);
			menuItem.addActionListener(new ActionListener() 
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Level newLevel = Level.toLevel(level);
			        // Besides the root, the "dmp" and "fr.raltara" loggers are set explicitly so
			        // loggers configured with their own levels also follow the choice.
			        Configurator.setRootLevel(newLevel);
			        Configurator.setLevel("dmp", newLevel);
			        Configurator.setLevel("fr.raltara", newLevel);
					// always() logs whatever the new level is, so the change is recorded even
					// after switching to ERROR or FATAL.
					log.always().log("Niveau de log changé à {}", level);
				}					
			});
			logMenu.add(menuItem);
		}

		// Exit first notifies through readerClient.sendError and removes the icon. System.exit(0)
		// runs even if either step throws.
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					readerClient.sendError("Le Connecteur Raltara a été fermé");
					tray.remove(trayIcon);
				} catch (Exception e2) {
					log.error( "erreur à la suppression de l'icone system", e2);
				}
				System.exit(0);	
			}
		});

		return trayIcon;
	}

	/**
	 * The label reflects the TEST_RESEAU property. If it is empty or null, the diagnostic
	 * properties are added and the label offers to start. A value of "0" also offers to start. Any
	 * other value, say "5", keeps "Arrêter" because tracking counts as running. A read error
	 * offers to start. This matches NetworkDiagnostic, which treats "0" as stopped.
	 */
	private MenuItem getMenuForNetworkDiagnostic() {
		MenuItem menu = new MenuItem("Arrêter le suivi du réseau");
		try {
			String testReseau = Properties.getClientPropertiesFile("TEST_RESEAU");
			if(StringUtils.isEmptyOrNull(testReseau))
			{
				readerClient.addPropertiesForNetworkDiagnostic();
				menu.setLabel("Lancer le suivi du réseau");
			}else if("0".equals(testReseau))
			{
				menu.setLabel("Lancer le suivi du réseau");
			}
		} catch (IOException e) {
			log.error(e);
			menu.setLabel("Lancer le suivi du réseau");
		}
		return menu;
	}
	
	/**
	 * The tooltip gets one line per fact, in this order: host, Raltara extension link, Doctolib
	 * link, then iHint if it is not empty. For example, host "srv" with only the Raltara link
	 * connected and iHint "Chargement initial" gives three lines. A null client or null client
	 * icon logs a warning and changes nothing.
	 */
	public void setHintTrayIcon(String iHint)
	{
			if (readerClient.getClient() == null)
			{
				log.warn("Le client n'est pas initialisé. ");
				return;
			}

			if (readerClient.getClient().trayIcon == null)
			{
				log.warn("l'icone RALTARA n'est pas initialisée");
				return ;
			}

			String vHint = "Connecté au server Raltara : " + readerClient.getHost();
			if((readerClient.getRaltaraExtensionLink() != null) && (readerClient.getRaltaraExtensionLink().GetIsConnected()))
			{
				vHint += "\nConnecté à l'extension Raltara";
			}

			if((readerClient.getDoctolibLink() != null) && (readerClient.getDoctolibLink().GetIsConnected()))
			{
				vHint += "\nConnecté à l'extension Doctolib";
			}

			if(!StringUtils.isEmptyOrNull(iHint))
			{
				vHint += "\n" + iHint;
			}
			
			readerClient.getClient().trayIcon.setToolTip(vHint);
	}
	
	/**
	 * The image is loaded from the classpath by resource name, and the same name is passed to
	 * UIUtil.setImage along with the new icon.
	 */
	public TrayIcon createImage(String icon) {
		TrayIcon trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource(icon)));
		UIUtil.setImage(trayIcon, icon);
		return trayIcon;
	}

}
