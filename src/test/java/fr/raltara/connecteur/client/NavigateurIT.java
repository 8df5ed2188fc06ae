/*
 * Runs an end-to-end exchange in which the client launches its internal browser as a child
 * process. A plain HTTP server on fixed port 8082 serves files from stubs/jfse. The test TLS
 * server drives a `ReaderClient`. Each test sends a `URL_JFSE` command with a trailing token. It
 * then finds the child process by its command line and waits either for a `FILE` header plus its
 * content or for an `ERROR` line carrying the same token. `demarrer` must have completed the
 * client connection before `serveur.envoyer` is used, because that needs an accepted socket.
 */
package fr.raltara.connecteur.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.raltara.connecteur.utils.Properties;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Aller-retour jFSE avec le vrai navigateur interne (jar du navigateur, JCEF) lancé par le
 * connecteur, sur la page de remplacement de stubs/jfse servie sur le port 8082.
 */
class NavigateurIT
{
  private static final String PAGE = "http://127.0.0.1:8082/application/jfse-gui/main/fse/";
  private static ServeurTest serveur;
  private static HttpServer jfse;
  private static ReaderClient readerClient;

  @BeforeAll
  static void demarrer( ) throws Exception
  {
    jfse = HttpServer.create( new InetSocketAddress( "127.0.0.1", 8082 ), 0 );
    jfse.createContext( "/", echange -> {
      // The request path is appended to stubs/jfse; a directory such as
      // `/application/jfse-gui/main/fse/` is answered with its index.html.
      Path fichier = Path.of( "stubs/jfse" + echange.getRequestURI( ).getPath( ) );
      byte[] contenu = Files.readAllBytes( Files.isDirectory( fichier ) ? fichier.resolve( "index.html" ) : fichier );
      echange.sendResponseHeaders( 200, contenu.length );
      try ( OutputStream out = echange.getResponseBody( ) )
      {
        out.write( contenu );
      }
    } );
    jfse.start( );

    ServeurTest.nouveauDossierUtilisateur( );
    serveur = new ServeurTest( 0 );
    Properties.setClientPropertiesFile( "PORT", serveur.getPort( ) );
    // `FORCE_TO_FRONT` true and `FORCE_MODE` 5 show up as the trailing `1 5` arguments of the
    // browser command line asserted in the first test.
    Properties.setClientPropertiesFile( "FORCE_TO_FRONT", true );
    Properties.setClientPropertiesFile( "FORCE_MODE", 5 );
    readerClient = new ReaderClient( "localhost", serveur.getPort( ), "POSTE-01" );
    readerClient.start( );
    // Waits up to 5 s for the client's TLS connection, so that `envoyer` has a socket to write to.
    serveur.attendreConnexions( 1, 5 );
  }

  @AfterAll
  static void arreter( ) throws Exception
  {
    // Kills any browser child still running, for example after the first test, before
    // disconnecting.
    ProcessHandle.current( ).children( ).forEach( ProcessHandle::destroy );
    readerClient.getClient( ).Disconnect( );
    serveur.fermer( );
    jfse.stop( 0 );
  }

  @Test
  void reponseDeLaPageRenvoyeeAuServeur( ) throws Exception
  {
    // The page URL carries `?auto` and is followed by token `T42`; the header expected below ends
    // with ` T42`, so the token travels back with the reply.
    serveur.envoyer( "URL_JFSE=" + PAGE + "?auto T42" );
    String ligne = navigateur( ).info( ).commandLine( ).orElse( "" );
    assertTrue( ligne.endsWith( "ConnecteurRaltara-navigateur.jar 1 5" ), ligne );

    // Up to 90 s for the browser to start and answer; entries not starting with `FILE ` are
    // discarded meanwhile.
    String entete = serveur.attendre( "FILE ", 90 );
    assertNotNull( entete );
    assertTrue( entete.startsWith( "FILE requestJFSE2.json<SIZE>" ) && entete.endsWith( "</SIZE> T42" ), entete );
    // `ServeurTest` queues the file bytes as a separate `CONTENU` entry right after the header.
    String contenu = serveur.recu( 5 );
    assertTrue( contenu.startsWith( "CONTENU {\"cps\":{" ), contenu );
  }

  @Test
  void fenetreFermeeSansReponse( ) throws Exception
  {
    // No `?auto` here, and the process is killed after 8 s; the client must then report an error
    // carrying token T43.
    serveur.envoyer( "URL_JFSE=" + PAGE + " T43" );
    ProcessHandle navigateur = navigateur( );
    Thread.sleep( 8000 );
    navigateur.destroy( );
    assertEquals( "ERROR Aucune réponse du navigateur interne T43", serveur.attendre( "ERROR", 30 ) );
  }

  /**
   * Polls the children of this JVM up to 100 times, 100 ms apart (about 10 s), for a command line
   * naming the browser jar.
   */
  private static ProcessHandle navigateur( ) throws InterruptedException
  {
    for ( int essai = 0; essai < 100; essai++ )
    {
      Optional< ProcessHandle > fils = ProcessHandle.current( ).children( )
          .filter( p -> p.info( ).commandLine( ).orElse( "" ).contains( "ConnecteurRaltara-navigateur.jar" ) ).findFirst( );
      if ( fils.isPresent( ) )
        return fils.get( );
      Thread.sleep( 100 );
    }
    throw new AssertionError( "navigateur non lancé" );
  }
}
