/*
 * Tests CPSCard against a software PKCS#11 token, in a fixed order. First a wrong code and an
 * unknown slot, then a successful read with a signature check, then the tray icon's card menus,
 * and last the clock-offset check. One tray icon is built in @BeforeAll with DEBUG_CNDA on and
 * removed in @AfterAll. carteLue writes the cardholder code and national number to the client
 * properties before each read. The GUI tests click menu items on another thread, poll the open
 * windows for the expected dialog, and read or fill it on the Swing thread.
 */
package dmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.raltara.connecteur.client.ReaderClient;
import fr.raltara.connecteur.client.ReaderClientTest;
import fr.raltara.connecteur.client.ServeurTest;
import fr.raltara.connecteur.client.ui.IconeSystemeRaltara;
import fr.raltara.connecteur.utils.Properties;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * La carte CPS sur le jeton SoftHSM2 de stubs/preparer.sh (code porteur 1234), lue par les menus de
 * l'icône comme dans le connecteur, et le contrôle de l'horloge sur le chrony de stubs/.
 */
@TestMethodOrder( OrderAnnotation.class )
public class CPSCardTest
{
  private static TrayIcon icone;

  @BeforeAll
  static void carte( ) throws Exception
  {
    ServeurTest.nouveauDossierUtilisateur( );
    // DEBUG_CNDA is set before the icon is built; test 3 checks that the menu then shows the debug
    // mode as active.
    Properties.setClientPropertiesFile( "DEBUG_CNDA", true );
    icone = new IconeSystemeRaltara( new ReaderClient( "localhost", 8443, "POSTE-01" ) ).creationTrayIcon( );
  }

  @AfterAll
  static void retirer( )
  {
    SystemTray.getSystemTray( ).remove( icone );
  }

  /** La carte CPS de test, lue sur son slot. */
  public static CPSCard carteLue( String code, String numeroNational ) throws Exception
  {
    Properties.setClientPropertiesFile( "CODE_PORTEUR_CPS", code );
    Properties.setClientPropertiesFile( "NUMERO_NATIONAL", numeroNational );
    CPSCard carte = new CPSCard( );
    // The first slot that holds a token is used; with no token, indexing the empty result at 0
    // throws.
    carte.slotIndex = CPSCard.getSlotsWithTokens( CPSCard.GetLibraryPKCS11( ), "SYSOUT" )[0];
    return carte;
  }

  @Test
  @Order( 1 )
  void codePorteurFauxPuisSlotInconnu( ) throws Exception
  {
    // A wrong code gives WRONG_PASSWORD. A slot index that no token uses gives NOEXIST_SLOTINDEX,
    // even with the right code.
    assertEquals( CPSCard.CardStatus.WRONG_PASSWORD, carteLue( "0000", "899700000001" ).init( ) );
    CPSCard carte = carteLue( "1234", "899700000001" );
    carte.slotIndex = 424242;
    assertEquals( CPSCard.CardStatus.NOEXIST_SLOTINDEX, carte.init( ) );
  }

  @Test
  @Order( 2 )
  void carteLueEtSignatureVerifiee( ) throws Exception
  {
    CPSCard carte = carteLue( "1234", "899700000001" );
    assertEquals( CPSCard.CardStatus.OK, carte.init( ) );
    X509Certificate certificat = carte.getSignatureCertificate( );
    // The specialty read from the signature certificate and the first extended key usage of the
    // authentication certificate are compared with the token's expected values.
    assertTrue( CPSCard.tryLireSpecialiteFromCertif( certificat ).endsWith( "SM54" ) );
    assertEquals( "1.3.6.1.5.5.7.3.2",
        carte.getAuthentificationCertificateChain( )[0].getExtendedKeyUsage( ).get( 0 ) );

    byte[] donnees = "feuille de soins".getBytes( );
    Signature verification = Signature.getInstance( "SHA1withRSA" );
    verification.initVerify( certificat.getPublicKey( ) );
    verification.update( donnees );
    // The card signs the bytes, and the signature must verify under SHA1withRSA with the signature
    // certificate's public key.
    assertTrue( verification.verify( carte.sign( donnees ) ) );

    // Reading the same card with another national number in the properties gives CHANGED.
    assertEquals( CPSCard.CardStatus.CHANGED, carteLue( "1234", "810000000099" ).init( ) );

    // Le slot choisi prime sur celui du fichier pkcs11.cfg, ici le lecteur sans carte de SoftHSM2
    Path dossier = Files.createTempDirectory( "pkcs11" );
    // PropertiesFile lets a system property override PKCS11_PATH, so the card reads this config
    // from a directory path ending in a separator. The finally block clears it so later tests use
    // the default configuration.
    Files.writeString( dossier.resolve( "pkcs11.cfg" ),
        "name = CPS\nlibrary = " + CPSCard.GetLibraryPKCS11( ) + "\nslotListIndex = 1\n" );
    System.setProperty( "PKCS11_PATH", dossier + File.separator );
    try
    {
      assertEquals( CPSCard.CardStatus.OK, carteLue( "1234", "899700000001" ).init( ) );
    }
    finally
    {
      System.clearProperty( "PKCS11_PATH" );
    }
  }

  @Test
  @Order( 3 )
  void menusDeLaCarte( ) throws Exception
  {
    assertNotNull( item( icone.getPopupMenu( ), "Le mode debug CNDA est ACTIF" ) );

    // The returned card is not used; the call only stores the code and national number in the
    // properties before the menus run.
    carteLue( "1234", "899700000001" );
    cliquer( "Lecteurs ayant une CPS/CPE" );
    String lecteurs = texte( "Lecteurs ayant une carte CPS" );
    assertTrue( lecteurs.contains( "SlotIndex" ) && lecteurs.contains( "SoftHSM project" ), lecteurs );

    cliquer( "Certificat de signature CPS/CPE" );
    // The slot is typed into the input dialog that the menu opens, as a user would.
    repondre( String.valueOf( CPSCard.getSlotsWithTokens( CPSCard.GetLibraryPKCS11( ), "SYSOUT" )[0] ) );
    String certificat = texte( "SPECIALITE : " );
    assertTrue( certificat.contains( "CN=899700000001" ) && certificat.contains( "[1.2.250.1.71.4.2.5]" ),
        certificat );

    cliquer( "Certificat de signature CPS/CPE" );
    // An unknown slot makes the menu show a null-certificate dialog that tells the user to check
    // the cardholder code.
    repondre( "424242" );
    assertTrue( texte( "Certificat null" ).contains( "Vérifier le Code Porteur" ) );
  }

  @Test
  @Order( 4 )
  void decalageDeLHorloge( ) throws Exception
  {
    // A reply from the configured NTP server gives a non-null offset, and through the menu the
    // dialog message ends in " ms".
    assertNotNull( DMPHandler.checkTimeSynchroNTP( false ) );
    cliquer( "Vérifier le décalage de l'horloge" );
    assertTrue( message( "Décalage de l'horloge" ).endsWith( " ms" ) );

    // The port is held by a socket that never replies. Pointing NTP_PORT at it makes the request
    // time out after the client's 5-second timeout, and the method returns null.
    try ( DatagramSocket muet = new DatagramSocket( ) )
    {
      Properties.setClientPropertiesFile( "NTP_PORT", muet.getLocalPort( ) );
      assertNull( DMPHandler.checkTimeSynchroNTP( false ) );
    }
  }

  /**
   * Returns the first item whose label is an exact match, searching submenus depth-first, or null
   * if none matches.
   */
  public static MenuItem item( Menu menu, String libelle )
  {
    for ( int i = 0; i < menu.getItemCount( ); i++ )
    {
      MenuItem item = menu.getItem( i );
      if ( libelle.equals( item.getLabel( ) ) )
        return item;
      if ( item instanceof Menu && item( ( Menu ) item, libelle ) != null )
        return item( ( Menu ) item, libelle );
    }
    return null;
  }

  /** Choix d'un article du menu de l'icône, comme un clic. */
  private static void cliquer( String libelle )
  {
    MenuItem item = item( icone.getPopupMenu( ), libelle );
    // The event is dispatched on a new thread because the action may open a modal dialog, which
    // would block the test thread.
    new Thread( ( ) -> item.dispatchEvent( new ActionEvent( item, ActionEvent.ACTION_PERFORMED, libelle ) ) ).start( );
  }

  private static JDialog dialogue( String debutTitre ) throws InterruptedException
  {
    // Polls all showing windows every 100 ms, up to 150 tries (about 15 seconds), for a JDialog
    // whose title starts with the prefix. A null title is compared as the text "null".
    for ( int essai = 0; essai < 150; essai++ )
    {
      for ( Window fenetre : Window.getWindows( ) )
        if ( fenetre.isShowing( ) && fenetre instanceof JDialog
            && String.valueOf( ( ( JDialog ) fenetre ).getTitle( ) ).startsWith( debutTitre ) )
          return ( JDialog ) fenetre;
      Thread.sleep( 100 );
    }
    throw new AssertionError( "dialogue absent : " + debutTitre );
  }

  private static String texte( String debutTitre ) throws Exception
  {
    JDialog dialogue = dialogue( debutTitre );
    String texte = ReaderClientTest.composant( dialogue, JTextArea.class ).getText( );
    // The dialog is disposed on the Swing thread, so it no longer shows and a later lookup cannot
    // find it again.
    SwingUtilities.invokeAndWait( dialogue::dispose );
    return texte;
  }

  private static String message( String titre ) throws Exception
  {
    JDialog dialogue = dialogue( titre );
    String message = String.valueOf( ReaderClientTest.composant( dialogue, JOptionPane.class ).getMessage( ) );
    SwingUtilities.invokeAndWait( dialogue::dispose );
    return message;
  }

  /** Saisie du slot dans la boîte de dialogue ouverte par le menu. */
  private static void repondre( String saisie ) throws Exception
  {
    // An empty prefix matches the first showing dialog, whatever its title.
    JDialog dialogue = dialogue( "" );
    SwingUtilities.invokeAndWait( ( ) -> {
      // Setting the text field, then the input value, then OK on the option pane mimics typing and
      // pressing OK, so the input dialog returns the typed slot.
      ReaderClientTest.composant( dialogue, JTextField.class ).setText( saisie );
      ReaderClientTest.composant( dialogue, JOptionPane.class ).setInputValue( saisie );
      ReaderClientTest.composant( dialogue, JOptionPane.class ).setValue( JOptionPane.OK_OPTION );
    } );
  }
}
