/*
 * Runs the connector. It reads HOST, PORT and DAEMON_ID from the client properties, builds a
 * Client with this object as listener, attaches the tray icon and connects. Server requests reach
 * onReceive, which either launches the internal browser jar and sends back what it wrote into a
 * shared JSON file, or opens a memo window whose text goes back as a request. An optional
 * scheduled probe logs how quickly the server port accepts a connection. resetFSE replaces the
 * Client but keeps its tray icon.
 */
package fr.raltara.connecteur.client;

import fr.raltara.connecteur.client.ui.IconeSystemeRaltara;
import fr.raltara.connecteur.utils.FilesUtils;
import fr.raltara.connecteur.utils.Properties;
import fr.raltara.connecteur.utils.PropertiesFile;
import fr.raltara.connecteur.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Programme du connecteur : icône de la zone de notification, lien TLS avec le serveur Raltara et
 * traitement de ses requêtes.
 */
public class ReaderClient implements ClientListener
{
  /**
   * This file is shared with the browser process: the URL is written into it, and the reply is
   * read back from it. JsonSwingViewer reads the same file name.
   */
  private static final String REQUETE_JFSE = "requestJFSE2.json";
  private static final String NAVIGATEUR_JAR = "ConnecteurRaltara-navigateur.jar";
  /**
   * Default probe period, in seconds, written by addPropertiesForNetworkDiagnostic.
   */
  private static final int TEST_RESEAU_NB_DEFAUT = 60;

  private static Logger log4j2 = LogManager.getLogger( ReaderClient.class );

  private Client client;
  private String host;
  private int port;
  private String daemonId;
  private IconeSystemeRaltara iconeSysteme;
  /**
   * Non-null only while a probe is scheduled; it is set and cleared only inside the synchronized
   * launch and stop methods.
   */
  private ScheduledExecutorService suiviReseau;

  public ReaderClient( String host, int port, String daemonId )
  {
    this.host = host;
    this.port = port;
    this.daemonId = daemonId;
  }

  public static void main( String[] args ) throws IOException
  {
    ReaderClient readerClient = new ReaderClient( Properties.getClientPropertiesFile( "HOST" ),
        Properties.getClientIntegerPropertiesFile( "PORT" ), Properties.getClientPropertiesFile( "DAEMON_ID" ) );
    readerClient.start( );
  }

  /** Crée le client et l'icône, lance le suivi du réseau s'il est actif, puis se connecte. */
  public void start( ) throws IOException
  {
    // The listener and the icon are attached before Connect, so a request that arrives right after
    // connecting already finds this listener.
    client = new Client( host, port );
    client.AddListener( this );
    iconeSysteme = new IconeSystemeRaltara( this );
    client.trayIcon = iconeSysteme.creationTrayIcon( );

    String testReseau = Properties.getClientPropertiesFile( "TEST_RESEAU" );
    // The probe starts only when TEST_RESEAU is neither empty nor "0". For example, "1" with
    // TEST_RESEAU_NB=30 probes every 30 seconds.
    if ( !StringUtils.isEmptyOrNull( testReseau ) && !"0".equals( testReseau ) )
      launchNetworkDiagnostic( Properties.getClientIntegerPropertiesFile( "TEST_RESEAU_NB" ) );

    client.Connect( );
  }

  public Client getClient( )
  {
    return client;
  }

  public String getHost( )
  {
    return host;
  }

  /**
   * Updates the field and saves HOST. A write failure is only logged, so the stored file can keep
   * the old server.
   */
  public void setHost( String host )
  {
    this.host = host;
    try
    {
      Properties.setClientPropertiesFile( "HOST", host );
    }
    catch ( IOException e )
    {
      log4j2.error( "impossible d'enregistrer le serveur", e );
    }
  }

  public int getPort( )
  {
    return port;
  }

  public String getDaemonId( )
  {
    return daemonId;
  }

  /** Aucune extension de navigateur n'est reliée à ce connecteur. */
  public ExtensionLink getRaltaraExtensionLink( )
  {
    return null;
  }

  /** Aucune extension de navigateur n'est reliée à ce connecteur. */
  public ExtensionLink getDoctolibLink( )
  {
    return null;
  }

  /** Relance le lien avec le serveur courant, avec la même icône. */
  public void resetFSE( )
  {
    // The icon is taken before Disconnect and moved to the new Client, so the same tray entry
    // stays in use.
    TrayIcon trayIcon = client.trayIcon;
    client.Disconnect( );
    client = new Client( host, port );
    client.AddListener( this );
    client.trayIcon = trayIcon;
    // Connect runs on a new thread so resetFSE returns without waiting for the connection.
    new Thread( client::Connect ).start( );
  }

  public void sendError( String error )
  {
    client.SendError( error );
  }

  @Override
  public void onReconnect( )
  {
    // iconeSysteme stays null until start has run; after a reconnect, the tray hint is cleared to
    // an empty string.
    if ( iconeSysteme != null )
      iconeSysteme.setHintTrayIcon( "" );
  }

  @Override
  public void onReceive( String request ) throws IOException, ParserConfigurationException, TransformerException
  {
    if ( request.startsWith( "URL_JFSE=" ) )
    {
      // The text after the prefix is trimmed and split at the first space. For example,
      // "URL_JFSE=abc T42 x" gives url "abc" and transaction "T42 x". With no space, the
      // transaction is empty.
      String[] valeurs = request.substring( "URL_JFSE=".length( ) ).trim( ).split( " ", 2 );
      ouvrirNavigateur( valeurs[0], valeurs.length > 1 ? valeurs[1].trim( ) : "" );
    }
    else if ( request.startsWith( "FCT_MEMO" ) )
    {
      String id = "";
      String libelle = "Zone d’échange texte avec Raltara";
      // The expected form is FCT_MEMO=id@label. For example, "FCT_MEMO=7@Notes" gives id "7" and
      // label "Notes". Both "FCT_MEMO=7" and "FCT_MEMO=7@" keep the default label, and with no '='
      // the id stays empty.
      int egal = request.indexOf( '=' );
      if ( egal > 0 )
      {
        String valeur = request.substring( egal + 1 );
        int arobase = valeur.indexOf( '@' );
        id = arobase < 0 ? valeur : valeur.substring( 0, arobase );
        if ( arobase >= 0 && !valeur.substring( arobase + 1 ).isEmpty( ) )
          libelle = valeur.substring( arobase + 1 );
      }
      afficherMemo( id, libelle );
    }
    else
      log4j2.info( "requête non traitée : {}", request );
  }

  /**
   * Ecrit l'url dans requestJFSE2.json, lance le navigateur interne puis, à sa fermeture, renvoie
   * au serveur la réponse de la page.
   */
  private void ouvrirNavigateur( String url, String transaction )
  {
    File requete = new File( PropertiesFile.getInstance( ).getUserDataPath( ) + REQUETE_JFSE );
    // The browser runs on its own thread because waitFor blocks until the process exits.
    new Thread( ( ) -> {
      try
      {
        // Files.write truncates the file, so a previous reply is replaced by the bare URL before
        // the browser starts.
        Files.write( requete.toPath( ), ( url + System.lineSeparator( ) ).getBytes( StandardCharsets.UTF_8 ) );
        ProcessBuilder processBuilder = FilesUtils.createProcessBuilderJar( FilesUtils.getJarPath( NAVIGATEUR_JAR ) );
        // Two arguments follow the jar: "1" or "0" for FORCE_TO_FRONT, then the FORCE_MODE
        // integer.
        processBuilder.command( ).add( Properties.getClientBooleanPropertiesFile( Properties.FORCE_TO_FRONT ) ? "1" : "0" );
        processBuilder.command( ).add( String.valueOf( Properties.getClientIntegerPropertiesFile( Properties.FORCE_MODE ) ) );
        // The child shares this process's standard streams, so its output never fills an unread
        // pipe and stalls waitFor.
        processBuilder.inheritIO( );
        log4j2.info( "ouverture du navigateur interne : {} {}", url, transaction );
        processBuilder.start( ).waitFor( );

        String reponse = new String( Files.readAllBytes( requete.toPath( ) ), StandardCharsets.UTF_8 ).trim( );
        // If the file is empty or still holds only the URL, the browser wrote no reply, and an
        // error naming the transaction is sent instead of the file.
        if ( reponse.isEmpty( ) || reponse.equals( url ) )
          client.SendError( "Aucune réponse du navigateur interne " + transaction );
        else
          client.SendFile( requete, true, transaction );
      }
      catch ( IOException | InterruptedException e )
      {
        log4j2.error( "erreur du navigateur interne", e );
        // The failure is both logged and reported to the server, with the transaction label.
        client.SendError( "Erreur du navigateur interne " + transaction );
      }
    } ).start( );
  }

  /** Fenêtre de saisie dont le texte est envoyé au serveur sur une seule ligne. */
  private void afficherMemo( String id, String libelle )
  {
    // The Swing components are built on the event dispatch thread through invokeLater.
    SwingUtilities.invokeLater( ( ) -> {
      JFrame fenetre = new JFrame( libelle );
      JTextArea texte = new JTextArea( 10, 40 );
      JButton envoyer = new JButton( "Envoyer" );
      envoyer.addActionListener( e -> {
        // Carriage returns are dropped and newlines become a literal backslash-n, so "a\r\nb" is
        // sent on one line as FCT_MEMO=id@a\nb.
        client.SendRequest( "FCT_MEMO=" + id + "@" + texte.getText( ).replace( "\r", "" ).replace( "\n", "\\n" ) );
        fenetre.dispose( );
      } );
      fenetre.add( new JScrollPane( texte ), BorderLayout.CENTER );
      fenetre.add( envoyer, BorderLayout.SOUTH );
      fenetre.pack( );
      fenetre.setLocationRelativeTo( null );
      fenetre.setAlwaysOnTop( true );
      fenetre.setVisible( true );
    } );
  }

  /** Crée les propriétés du suivi du réseau, arrêté. */
  public void addPropertiesForNetworkDiagnostic( )
  {
    try
    {
      Properties.setClientPropertiesFile( "TEST_RESEAU", "0" );
      // Probing is created switched off ("0"), with a default period of 60 seconds.
      Properties.setClientPropertiesFile( "TEST_RESEAU_NB", TEST_RESEAU_NB_DEFAUT );
    }
    catch ( IOException e )
    {
      log4j2.error( "impossible d'ajouter les propriétés du suivi du réseau", e );
    }
  }

  /** Vérifie toutes les nb secondes que le serveur est joignable, et en combien de temps. */
  public synchronized void launchNetworkDiagnostic( Integer nb )
  {
    // Any running probe is stopped first, so each instance has at most one executor.
    stopNetworkDiagnostic( );
    // The thread is a daemon, so the probe alone never keeps the JVM running.
    suiviReseau = Executors.newSingleThreadScheduledExecutor( r -> {
      Thread thread = new Thread( r, "suivi-reseau" );
      thread.setDaemon( true );
      return thread;
    } );
    // The first probe runs at once and then every nb seconds. A null nb fails on unboxing, and an
    // nb of zero or less is rejected by scheduleAtFixedRate.
    suiviReseau.scheduleAtFixedRate( ( ) -> {
      long debut = System.currentTimeMillis( );
      try ( Socket socket = new Socket( ) )
      {
        // The 10-second connect timeout bounds each probe, so an unreachable port is logged after
        // about 10000 ms at most. The host and port fields are read on every run.
        socket.connect( new InetSocketAddress( host, port ), 10000 );
        log4j2.info( "Suivi du réseau : {}:{} joignable en {} ms", host, port, System.currentTimeMillis( ) - debut );
      }
      catch ( IOException e )
      {
        log4j2.warn( "Suivi du réseau : {}:{} injoignable après {} ms ({})", host, port,
            System.currentTimeMillis( ) - debut, e.getMessage( ) );
      }
    }, 0, nb, TimeUnit.SECONDS );
    log4j2.info( "Suivi du réseau lancé, toutes les {} s", nb );
  }

  public synchronized void stopNetworkDiagnostic( )
  {
    if ( suiviReseau != null )
    {
      // shutdownNow interrupts a probe in progress; clearing the field lets a later launch start a
      // new executor.
      suiviReseau.shutdownNow( );
      suiviReseau = null;
      log4j2.info( "Suivi du réseau arrêté" );
    }
  }
}
