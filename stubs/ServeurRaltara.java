// Stand-in du serveur Raltara (remplace le vrai serveur, qui n'est pas disponible ici).
// Serveur TLS ligne à ligne sur un port de cette machine, avec Certificates/keystore.jks :
//  - affiche ce que le connecteur envoie (lignes, en-tête FILE et octets enregistrés en serveur-<nom>,
//    objets sérialisés de SendObject) ;
//  - envoie au connecteur chaque ligne tapée sur son entrée ; "FILE <chemin>" envoie un fichier.
// Lancement : java stubs/ServeurRaltara.java [port]   (port 8443 par défaut)
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ServeurRaltara
{
  private static volatile Socket connecteur;

  public static void main( String[] args ) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8443;
    char[] motDePasse = "<KEYSTORE_PASSWORD>".toCharArray( );
    KeyStore keyStore = KeyStore.getInstance( "JKS" );
    try ( InputStream in = new FileInputStream( "Certificates/keystore.jks" ) )
    {
      keyStore.load( in, motDePasse );
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm( ) );
    kmf.init( keyStore, motDePasse );
    TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm( ) );
    tmf.init( keyStore );
    SSLContext context = SSLContext.getInstance( "TLSv1.2" );
    context.init( kmf.getKeyManagers( ), tmf.getTrustManagers( ), null );
    SSLServerSocket serveur = ( SSLServerSocket ) context.getServerSocketFactory( ).createServerSocket( port );
    System.out.println( "Serveur Raltara (stand-in) à l'écoute sur le port " + port );

    Thread accueil = new Thread( ( ) -> {
      while ( true )
        try
        {
          Socket socket = serveur.accept( );
          new Thread( ( ) -> lire( socket ) ).start( );
        }
        catch ( IOException e )
        {
          System.out.println( "erreur d'acceptation : " + e );
        }
    } );
    accueil.setDaemon( true );
    accueil.start( );

    BufferedReader console = new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) );
    String ligne;
    while ( ( ligne = console.readLine( ) ) != null )
    {
      Socket socket = connecteur;
      if ( socket == null )
      {
        System.out.println( "aucun connecteur connecté" );
        continue;
      }
      OutputStream out = socket.getOutputStream( );
      if ( ligne.startsWith( "FILE " ) )
      {
        File fichier = new File( ligne.substring( 5 ).trim( ) );
        byte[] contenu = Files.readAllBytes( fichier.toPath( ) );
        out.write( ( "FILE " + fichier.getName( ) + "<SIZE>" + contenu.length + "</SIZE>\n" )
            .getBytes( StandardCharsets.UTF_8 ) );
        out.write( contenu );
      }
      else
        out.write( ( ligne + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
      out.flush( );
      System.out.println( "ENVOYE " + ligne );
    }
    System.exit( 0 );
  }

  private static void lire( Socket socket )
  {
    try
    {
      // seul un connecteur qui fait la poignée de main TLS compte (pas les sondes du suivi réseau)
      ( ( SSLSocket ) socket ).startHandshake( );
      connecteur = socket;
      System.out.println( "CONNECTE " + socket.getRemoteSocketAddress( ) );
      BufferedInputStream in = new BufferedInputStream( socket.getInputStream( ) );
      while ( true )
      {
        in.mark( 1 );
        int premier = in.read( );
        if ( premier < 0 )
          break;
        in.reset( );
        if ( premier == 0xAC )
        {
          Object objet = new ObjectInputStream( in ).readObject( );
          System.out.println( "OBJET " + ( objet instanceof byte[]
              ? new String( ( byte[] ) objet, StandardCharsets.UTF_8 ) : String.valueOf( objet ) ) );
          continue;
        }
        String ligne = lireLigne( in );
        if ( ligne == null )
          break;
        System.out.println( "RECU " + ligne );
        int debut = ligne.indexOf( "<SIZE>" );
        int fin = ligne.indexOf( "</SIZE>" );
        if ( ligne.startsWith( "FILE " ) && debut > 0 && fin > debut )
        {
          String nom = new File( ligne.substring( 5, debut ) ).getName( );
          byte[] contenu = in.readNBytes( Integer.parseInt( ligne.substring( debut + 6, fin ) ) );
          Files.write( new File( "serveur-" + nom ).toPath( ), contenu );
          System.out.println( "FICHIER serveur-" + nom + " (" + contenu.length + " octets) : "
              + new String( contenu, StandardCharsets.UTF_8 ) );
        }
      }
    }
    catch ( Exception e )
    {
      System.out.println( "lecture interrompue : " + e );
    }
    System.out.println( "DECONNECTE " + socket.getRemoteSocketAddress( ) );
  }

  private static String lireLigne( InputStream in ) throws IOException
  {
    ByteArrayOutputStream ligne = new ByteArrayOutputStream( );
    int octet;
    while ( ( octet = in.read( ) ) >= 0 && octet != '\n' )
      ligne.write( octet );
    if ( octet < 0 && ligne.size( ) == 0 )
      return null;
    byte[] octets = ligne.toByteArray( );
    int longueur = octets.length > 0 && octets[octets.length - 1] == '\r' ? octets.length - 1 : octets.length;
    return new String( Arrays.copyOf( octets, longueur ), StandardCharsets.UTF_8 );
  }
}
