/*
 * Starts the connector against a `ServeurTest` and checks the protocol, Swing dialogs, network
 * follow-up and reconnection. Log4j messages are copied into `journal`, and requests received by
 * the client are queued in `requetes`. Tests run in a fixed `@Order` because they share one
 * client, one properties file and the `serveur` field, which test 8 replaces. The static helpers
 * `fenetre`, `bouton` and `composant` find showing windows and their components by title, text or
 * type.
 */
package fr.raltara.connecteur.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dmp.CPSCardTest;
import fr.raltara.connecteur.client.ui.DebugFrameActionListener;
import fr.raltara.connecteur.client.ui.NetworkDiagnostic;
import fr.raltara.connecteur.utils.Properties;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Le connecteur tel que main le démarre (icône de la zone de notification sous Xvfb et trayer),
 * relié à un serveur TLS de test.
 */
@TestMethodOrder( OrderAnnotation.class )
public class ReaderClientTest
{
  private static ServeurTest serveur;
  private static ReaderClient readerClient;
  private static final BlockingQueue< String > requetes = new LinkedBlockingQueue< >( );
  /**
   * Receives every log message at INFO and above (pattern `%m%n`, message only); tests search it
   * for network follow-up lines.
   */
  private static final StringWriter journal = new StringWriter( );

  @BeforeAll
  static void demarrer( ) throws Exception
  {
    ServeurTest.nouveauDossierUtilisateur( );
    WriterAppender appender = WriterAppender.newBuilder( ).setName( "journal" ).setTarget( journal )
        .setLayout( PatternLayout.newBuilder( ).withPattern( "%m%n" ).build( ) ).build( );
    appender.start( );
    LoggerContext context = ( LoggerContext ) LogManager.getContext( false );
    context.getConfiguration( ).getRootLogger( ).addAppender( appender, Level.INFO, null );
    // Needed for the root logger change to take effect on existing loggers.
    context.updateLoggers( );

    serveur = new ServeurTest( 0 );
    Properties.setClientPropertiesFile( "PORT", serveur.getPort( ) );
    // Network follow-up enabled before the client starts; test 1 expects a "joignable" line in the
    // log within about 1.5 s.
    Properties.setClientPropertiesFile( "TEST_RESEAU", "1" );
    Properties.setClientPropertiesFile( "TEST_RESEAU_NB", 1 );
    // Host and daemon id come from the properties file; only `PORT` is overridden above.
    readerClient = new ReaderClient( Properties.getClientPropertiesFile( "HOST" ),
        Properties.getClientIntegerPropertiesFile( "PORT" ), Properties.getClientPropertiesFile( "DAEMON_ID" ) );
    readerClient.start( );
    // The listener is added after `start()`; every request the client receives is queued for
    // polling in the tests.
    readerClient.getClient( ).AddListener( new ClientListener( )
    {
      @Override
      public void onReceive( String request )
      {
        requetes.add( request );
      }

      @Override
      public void onReconnect( )
      {
      }
    } );
  }

  @AfterAll
  static void arreter( ) throws Exception
  {
    readerClient.stopNetworkDiagnostic( );
    readerClient.getClient( ).Disconnect( );
    serveur.fermer( );
  }

  @Test
  @Order( 1 )
  void demarrageConnecteEtSuiviReseauRelance( ) throws Exception
  {
    // Exactly one TLS connection, i.e. the client connected once and did not retry.
    assertEquals( 1, serveur.attendreConnexions( 1, 5 ) );
    assertTrue( readerClient.getClient( ).IsConnected( ) );
    assertTrue( readerClient.getClient( ).trayIcon.getToolTip( ).startsWith( "Connecté au server Raltara : localhost" ) );
    // Leaves time for the first network follow-up probe to be logged.
    Thread.sleep( 1500 );
    assertTrue( journal.toString( ).contains( "Suivi du réseau : localhost:" + serveur.getPort( ) + " joignable en" ),
        journal.toString( ) );
  }

  @Test
  @Order( 2 )
  void requetesDuServeur( ) throws Exception
  {
    serveur.envoyer( "bonjour connecteur" );
    assertEquals( "bonjour connecteur", requetes.poll( 5, TimeUnit.SECONDS ) );

    // en-tête, octets du fichier et requête suivante d'un seul envoi
    serveur.envoyer( "FILE /tmp/recu.txt<SIZE>18</SIZE>\ncontenu du fichierapres" );
    // The declared size is 18, the length of "contenu du fichier", so the client takes exactly
    // those bytes as file content and parses the remaining "apres" as the next request.
    assertEquals( "apres", requetes.poll( 5, TimeUnit.SECONDS ) );
    // The file sent as /tmp/recu.txt is expected under the name client-recu.txt in the working
    // directory; it is deleted afterwards.
    File recu = new File( "client-recu.txt" );
    assertEquals( "contenu du fichier", Files.readString( recu.toPath( ) ) );
    recu.delete( );
  }

  @Test
  @Order( 3 )
  void envoisAuServeur( ) throws Exception
  {
    Client client = readerClient.getClient( );
    client.SendRequest( "REQUETE" );
    assertEquals( "REQUETE", serveur.recu( 5 ) );
    readerClient.sendError( "panne" );
    assertEquals( "ERROR panne", serveur.recu( 5 ) );
    // Arrives as an `OBJET` entry because `ServeurTest` recognizes a serialized stream by its
    // first byte.
    client.SendObject( "objet".getBytes( StandardCharsets.UTF_8 ) );
    assertEquals( "OBJET objet", serveur.recu( 5 ) );

    File fichier = File.createTempFile( "envoi", ".json" );
    Files.writeString( fichier.toPath( ), "{\"a\":1}" );
    client.SendFile( fichier, true, "T7" );
    // `{"a":1}` is 7 bytes, hence `<SIZE>7</SIZE>`, with token T7 appended after the header.
    assertEquals( "FILE " + fichier.getName( ) + "<SIZE>7</SIZE> T7", serveur.recu( 5 ) );
    assertEquals( "CONTENU {\"a\":1}", serveur.recu( 5 ) );

    // A 1 ms keepalive makes a `STILL_HERE` line appear quickly.
    client.setKeepAliveMs( 1 );
    assertNotNull( serveur.attendre( "STILL_HERE", 5 ) );
    // le keepalive ne glisse pas de STILL_HERE au milieu d'un gros fichier
    String gros = "x".repeat( 4000000 );
    Files.writeString( fichier.toPath( ), gros );
    client.SendFile( fichier, true, "T8" );
    // The server reads exactly 4,000,000 bytes after the header; any `STILL_HERE` written inside
    // them would corrupt the content and break this equality.
    assertTrue( ( "CONTENU " + gros ).equals( serveur.attendre( "CONTENU", 20 ) ) );
    // Stops the 1 ms keepalive, then drops the queued entries so later `recu` calls do not see
    // stale `STILL_HERE` lines.
    client.setKeepAliveMs( -1 );
    Thread.sleep( 500 );
    serveur.recus.clear( );
  }

  @Test
  @Order( 4 )
  void memoRenvoyeSurUneLigne( ) throws Exception
  {
    // Called directly, without the network: the part after `@` becomes the window title, and the
    // part before it is sent back as the id.
    readerClient.onReceive( "FCT_MEMO=ID005@Diagnostic médical" );
    JFrame memo = ( JFrame ) fenetre( "Diagnostic médical" );
    // Component changes and the click run on the Swing event thread; `invokeAndWait` returns only
    // after the click has been handled.
    SwingUtilities.invokeAndWait( ( ) -> {
      composant( memo, JTextArea.class ).setText( "ligne 1\nligne 2" );
      bouton( memo, "Envoyer" ).doClick( );
    } );
    // The two-line text comes back on one line, the newline written as the two characters
    // backslash and n.
    assertEquals( "FCT_MEMO=ID005@ligne 1\\nligne 2", serveur.attendre( "FCT_MEMO", 5 ) );

    readerClient.onReceive( "FCT_MEMO" );
    JFrame defaut = ( JFrame ) fenetre( "Zone d’échange texte avec Raltara" );
    SwingUtilities.invokeAndWait( ( ) -> bouton( defaut, "Envoyer" ).doClick( ) );
    // With no parameter, the default window sends an empty id and empty text: `FCT_MEMO=@`.
    assertEquals( "FCT_MEMO=@", serveur.attendre( "FCT_MEMO", 5 ) );
  }

  @Test
  @Order( 5 )
  void parametresTechniquesEnregistres( ) throws Exception
  {
    // The action runs on another thread, so the test can go on to find and fill the Options dialog
    // while the action runs.
    new Thread( ( ) -> new DebugFrameActionListener( ).actionPerformed( null ) ).start( );
    JDialog options = ( JDialog ) fenetre( "Options" );
    SwingUtilities.invokeAndWait( ( ) -> {
      // `composant` returns the first checkbox and combo box found depth-first; the saved values
      // are checked below.
      composant( options, JCheckBox.class ).doClick( );
      composant( options, JComboBox.class ).setSelectedIndex( 2 );
      bouton( options, "Valider" ).doClick( );
    } );
    assertTrue( Properties.getClientBooleanPropertiesFile( "FORCE_TO_FRONT" ) );
    assertEquals( 5, Properties.getClientIntegerPropertiesFile( "FORCE_MODE" ) );
  }

  @Test
  @Order( 6 )
  void suiviDuReseauLanceEtArrete( ) throws Exception
  {
    MenuItem menu = new MenuItem( );
    NetworkDiagnostic action = new NetworkDiagnostic( readerClient, menu );
    // `TEST_RESEAU` is "1" from setup, so this first call turns the follow-up off; the menu then
    // offers to start it.
    action.actionPerformed( null );
    assertEquals( "0", Properties.getClientPropertiesFile( "TEST_RESEAU" ) );
    assertEquals( "Lancer le suivi du réseau", menu.getLabel( ) );

    action.actionPerformed( null );
    assertEquals( "1", Properties.getClientPropertiesFile( "TEST_RESEAU" ) );
    assertEquals( "Arrêter le suivi du réseau", menu.getLabel( ) );
    // Third toggle turns it off again, so no follow-up keeps running after this test.
    action.actionPerformed( null );

    int port;
    // Binding then closing a socket yields a port with nothing listening, so the probe must log
    // "injoignable".
    try ( ServerSocket libre = new ServerSocket( 0 ) )
    {
      port = libre.getLocalPort( );
    }
    ReaderClient horsLigne = new ReaderClient( "localhost", port, "" );
    horsLigne.launchNetworkDiagnostic( 1 );
    Thread.sleep( 1000 );
    horsLigne.stopNetworkDiagnostic( );
    assertTrue( journal.toString( ).contains( "localhost:" + port + " injoignable" ) );

    // Expected to write the defaults `TEST_RESEAU` "0" and `TEST_RESEAU_NB` 60 into the
    // properties.
    readerClient.addPropertiesForNetworkDiagnostic( );
    assertEquals( "0", Properties.getClientPropertiesFile( "TEST_RESEAU" ) );
    assertEquals( 60, Properties.getClientIntegerPropertiesFile( "TEST_RESEAU_NB" ) );
  }

  @Test
  @Order( 7 )
  void serveurEnregistreEtRelance( ) throws Exception
  {
    // `setHost` also persists `HOST`; the reset then forces a new connection, so the same server
    // counts 2.
    readerClient.setHost( "127.0.0.1" );
    assertEquals( "127.0.0.1", Properties.getClientPropertiesFile( "HOST" ) );
    readerClient.resetFSE( );
    assertEquals( 2, serveur.attendreConnexions( 2, 10 ) );
    assertTrue( readerClient.getClient( ).IsConnected( ) );
  }

  @Test
  @Order( 8 )
  void reconnexionApresArretDuServeur( ) throws Exception
  {
    // Port kept so the replacement server listens where the client will try to reconnect.
    int port = serveur.getPort( );
    // arrêt au milieu d'un fichier
    serveur.envoyer( "FILE /tmp/coupe.txt<SIZE>100</SIZE>\ndébut" );
    Thread.sleep( 500 );
    serveur.fermer( );
    new File( "client-coupe.txt" ).delete( );
    Thread.sleep( 500 );
    // The new server has its own counter, so 1 connection means the client reconnected by itself.
    serveur = new ServeurTest( port );
    assertEquals( 1, serveur.attendreConnexions( 1, 20 ) );
    readerClient.getClient( ).SendRequest( "DE RETOUR" );
    assertEquals( "DE RETOUR", serveur.attendre( "DE RETOUR", 5 ) );
  }

  @Test
  @Order( 9 )
  void pageDuServeurJfseDansLeNavigateurDuSysteme( ) throws Exception
  {
    // The test expects the page opened in the system browser to be written to this file; it is
    // removed first so a non-zero length means a fresh write.
    File pages = new File( "pages-ouvertes.txt" );
    pages.delete( );
    MenuItem item = CPSCardTest.item( readerClient.getClient( ).trayIcon.getPopupMenu( ), "Tester l'accès au serveur JFSE" );
    item.dispatchEvent( new ActionEvent( item, ActionEvent.ACTION_PERFORMED, item.getLabel( ) ) );
    // Up to 100 polls, 100 ms apart, for the file to be written.
    for ( int essai = 0; essai < 100 && pages.length( ) == 0; essai++ )
      Thread.sleep( 100 );
    assertEquals( "http://127.0.0.1:8082/application/jfse-gui/main/fse/", Files.readString( pages.toPath( ) ).trim( ) );
  }

  /**
   * Polls all windows up to 100 times, 100 ms apart; only a showing `JFrame` or `JDialog` whose
   * title matches exactly is returned, otherwise the test fails.
   */
  public static Window fenetre( String titre ) throws InterruptedException
  {
    for ( int essai = 0; essai < 100; essai++ )
    {
      for ( Window fenetre : Window.getWindows( ) )
        if ( fenetre.isShowing( ) && ( ( fenetre instanceof JFrame && titre.equals( ( ( JFrame ) fenetre ).getTitle( ) ) )
            || ( fenetre instanceof JDialog && titre.equals( ( ( JDialog ) fenetre ).getTitle( ) ) ) ) )
          return fenetre;
      Thread.sleep( 100 );
    }
    throw new AssertionError( "fenêtre absente : " + titre );
  }

  /**
   * Depth-first search by exact button text; when a subtree contains the button, the recursive
   * search runs a second time to return it, and null means no match.
   */
  public static JButton bouton( Container conteneur, String texte )
  {
    for ( Component enfant : conteneur.getComponents( ) )
    {
      if ( enfant instanceof JButton && texte.equals( ( ( JButton ) enfant ).getText( ) ) )
        return ( JButton ) enfant;
      if ( enfant instanceof Container && bouton( ( Container ) enfant, texte ) != null )
        return bouton( ( Container ) enfant, texte );
    }
    return null;
  }

  /**
   * Returns the first component of the given type in depth-first order, or null, so with several
   * of the same type only the first is used.
   */
  public static < T extends Component > T composant( Container conteneur, Class< T > type )
  {
    for ( Component enfant : conteneur.getComponents( ) )
    {
      if ( type.isInstance( enfant ) )
        return type.cast( enfant );
      if ( enfant instanceof Container )
      {
        T trouve = composant( ( Container ) enfant, type );
        if ( trouve != null )
          return trouve;
      }
    }
    return null;
  }
}
