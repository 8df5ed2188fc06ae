/*
 * Runs a TLS test server that stands in for the server side of the connector protocol. An accept
 * thread starts one reader thread per connection. Each reader completes its handshake, becomes the
 * target of `envoyer`, counts itself in `connexions`, and turns the stream into entries in
 * `recus`: serialized byte arrays, text lines, and for a `FILE <SIZE>n</SIZE>` header, the next n
 * bytes. Tests consume these entries with `recu` or `attendre`. They must wait for a connection
 * with `attendreConnexions` before calling `envoyer`.
 */
package fr.raltara.connecteur.client;

import fr.raltara.connecteur.utils.SSLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Serveur Raltara des tests : TLS sur Certificates/keystore.jks, comme le stand-in de stubs/. Chaque
 * ligne reçue, le contenu d'un FILE et chaque objet vont dans {@link #recus}.
 */
public class ServeurTest
{
  /**
   * Shared by every reader thread; taking an entry removes it for all callers.
   */
  public final BlockingQueue< String > recus = new LinkedBlockingQueue< >( );
  public final AtomicInteger connexions = new AtomicInteger( );
  private final ServerSocket serveur;
  /**
   * Written by reader threads and read by the test thread; the most recent handshaken connection
   * replaces earlier ones.
   */
  private volatile Socket socket;

  public ServeurTest( int port ) throws Exception
  {
    SSLContext context = SSLContext.getInstance( "TLSv1.2" );
    context.init( SSLUtils.createKeyManagers( "./Certificates/keystore.jks", "<KEYSTORE_PASSWORD>", "<KEYSTORE_PASSWORD>" ),
        SSLUtils.createTrustManagers( "./Certificates/keystore.jks", "<KEYSTORE_PASSWORD>" ), null );
    // With port 0 an ephemeral port is chosen; passing a known port lets a restarted server reuse
    // it.
    serveur = context.getServerSocketFactory( ).createServerSocket( port );
    Thread accueil = new Thread( ( ) -> {
      try
      {
        while ( true )
        {
          // Loops until `fermer` closes the socket, which makes `accept` throw and ends the
          // thread.
          Socket s = serveur.accept( );
          new Thread( ( ) -> lire( s ) ).start( );
        }
      }
      catch ( IOException e )
      {
        // serveur fermé
      }
    } );
    accueil.setDaemon( true );
    accueil.start( );
  }

  public int getPort( )
  {
    return serveur.getLocalPort( );
  }

  public void envoyer( String ligne ) throws IOException
  {
    envoyer( ( ligne + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
  }

  public void envoyer( byte[] octets ) throws IOException
  {
    // Writes to the last connection only; with no connection yet `socket` is null.
    socket.getOutputStream( ).write( octets );
    socket.getOutputStream( ).flush( );
  }

  /** Prochaine réception, ou null après le délai. */
  public String recu( int secondes ) throws InterruptedException
  {
    return recus.poll( secondes, TimeUnit.SECONDS );
  }

  /** Attend une réception qui commence par debut, en passant les autres. */
  public String attendre( String debut, int secondes ) throws InterruptedException
  {
    // One deadline covers the whole wait; each poll waits for the remaining time (at least 1 ms),
    // and non-matching entries are consumed and lost.
    long fin = System.currentTimeMillis( ) + secondes * 1000L;
    String recu;
    while ( ( recu = recus.poll( Math.max( 1, fin - System.currentTimeMillis( ) ), TimeUnit.MILLISECONDS ) ) != null )
      if ( recu.startsWith( debut ) )
        return recu;
    return null;
  }

  /** Attend que n connexions TLS aient été acceptées ; renvoie leur nombre. */
  public int attendreConnexions( int n, int secondes ) throws InterruptedException
  {
    long fin = System.currentTimeMillis( ) + secondes * 1000L;
    while ( connexions.get( ) < n && System.currentTimeMillis( ) < fin )
      Thread.sleep( 100 );
    // An extra 200 ms is slept even on timeout, and the count returned may then be below n.
    Thread.sleep( 200 );
    return connexions.get( );
  }

  public void fermer( ) throws IOException
  {
    serveur.close( );
    if ( socket != null )
      socket.close( );
  }

  private void lire( Socket s )
  {
    try
    {
      // une connexion compte une fois la poignée de main TLS faite (pas les sondes du suivi réseau)
      ( ( SSLSocket ) s ).startHandshake( );
      socket = s;
      connexions.incrementAndGet( );
      BufferedInputStream in = new BufferedInputStream( s.getInputStream( ) );
      while ( true )
      {
        // Peeks one byte with mark/reset, so the chosen parser still sees it.
        in.mark( 1 );
        int premier = in.read( );
        if ( premier < 0 )
          return;
        in.reset( );
        // 0xAC is the first byte of a Java serialization stream header.
        if ( premier == 0xAC )
        {
          // A new `ObjectInputStream` per object reads its own stream header; the object is
          // expected to be a byte array.
          Object objet = new ObjectInputStream( in ).readObject( );
          recus.add( "OBJET " + new String( ( byte[] ) objet, StandardCharsets.UTF_8 ) );
          continue;
        }
        String ligne = lireLigne( in );
        // Blank lines are skipped without being queued.
        if ( ligne.isEmpty( ) )
          continue;
        recus.add( ligne );
        // For example, `FILE x<SIZE>18</SIZE>` gives size 18, and then exactly 18 bytes are read
        // as content; `debut > 0` excludes a tag at the very start.
        int debut = ligne.indexOf( "<SIZE>" );
        if ( ligne.startsWith( "FILE " ) && debut > 0 )
        {
          int taille = Integer.parseInt( ligne.substring( debut + 6, ligne.indexOf( "</SIZE>" ) ) );
          recus.add( "CONTENU " + new String( in.readNBytes( taille ), StandardCharsets.UTF_8 ) );
        }
      }
    }
    catch ( Exception e )
    {
      // connexion fermée
    }
  }

  private static String lireLigne( InputStream in ) throws IOException
  {
    ByteArrayOutputStream ligne = new ByteArrayOutputStream( );
    int octet;
    // Reads byte by byte until a newline; a carriage return, if any, stays in the line.
    while ( ( octet = in.read( ) ) >= 0 && octet != '\n' )
      ligne.write( octet );
    // End of stream before a newline throws, which ends the reader loop silently.
    if ( octet < 0 )
      throw new IOException( "fin du flux" );
    return ligne.toString( StandardCharsets.UTF_8 );
  }

  /** Dossier utilisateur neuf (root.folder) : l'ini par défaut y sera copié au premier accès. */
  public static Path nouveauDossierUtilisateur( ) throws IOException
  {
    // Each call creates a new temporary folder and points `root.folder` at it, so properties
    // written by one test class do not reach the next.
    Path dossier = Files.createTempDirectory( "raltara" );
    System.setProperty( "root.folder", dossier.toString( ) );
    return dossier;
  }
}
