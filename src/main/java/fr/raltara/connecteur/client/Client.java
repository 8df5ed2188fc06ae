/*
 * Keeps one TLS connection to a host and port alive and exchanges newline-terminated UTF-8 text
 * requests, serialized objects and raw file bytes over it. The constructor only builds the SSL
 * factory and starts two threads, a reader and a keepalive sender, which both park on their own
 * runnable's monitor until Connect, through doConnect, opens a socket, sets connected and notifies
 * them. The reader passes each line either to ReceiveFile, when it is a FILE header, or to the
 * registered listeners. On a read or write failure the reader calls Connect itself and retries
 * until the link is back. Disconnect clears running, the flag that makes both threads leave their
 * loops.
 */
package fr.raltara.connecteur.client;

import fr.raltara.connecteur.utils.SSLUtils;
import fr.raltara.connecteur.utils.StringUtils;

import java.awt.Image;
import java.awt.TrayIcon;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jdk.net.ExtendedSocketOptions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Client
{
  /**
   * Protocol name given to SSLContext.getInstance in the constructor.
   */
  private final String PROTOCOL = "TLSv1.2";

  // Constantes
  private static final int RECONNECTION_DELAY = 3000;
  /**
   * Wait in Connect once the tenth retry is reached: one minute, instead of the three seconds used
   * before that.
   */
  private static final int RECONNECTION_DELAY_LONG = 1000 * 60;

  // Keepalive applicatif (STILL_HERE).
  // -1 = desactive ; sinon intervalle en millisecondes.
  private int keepAliveMs = -1;

  private SSLContext context;
  private SSLSocketFactory sslSocketFactory;
  /**
   * Replaced by each doConnect; the keepalive thread closes it so that the reader's blocked read
   * fails and a reconnect starts.
   */
  private Socket socket;
  /**
   * Also the monitor the reader thread waits on while disconnected; doConnect and Disconnect
   * notify it.
   */
  private ClientReader reader;
  private Thread readerThread;

  /**
   * Also the monitor the keepalive thread waits on; doConnect, Disconnect and setKeepAliveMs
   * notify it.
   */
  private KeepAliveRunnable keepAliveRunnable;
  private Thread keepAliveThread;

  /**
   * Shared by readLine and ReceiveFile, so the file bytes that follow a FILE header line are read
   * from the same buffer.
   */
  private BufferedInputStream in;
  /**
   * PrintWriter does not throw on write errors, so the code calls checkError after writing to
   * detect a broken link.
   */
  private PrintWriter out;
  private boolean running;
  private boolean connected;
  private String host;
  private int port;
  public TrayIcon trayIcon;

  // Gestion des evenements
  private ArrayList< ClientListener > clientListeners = new ArrayList< >( );

  // LOG
  private static Logger log4j2 = LogManager.getLogger( Client.class );

  /**
   * Sends STILL_HERE every keepAliveMs while connected and waits on its own monitor otherwise; it
   * shares running, connected, out and socket with the rest of Client.
   */
  private class KeepAliveRunnable implements Runnable
  {
    @Override
    public void run ( )
    {
      // Observabilite : mesurer reellement l intervalle entre cycles.
      // Si cet intervalle est nettement superieur a keepAliveMs, le thread a
      // subi un retard (sommeil, App Nap, throttling).
      long lastCycleMs = System.currentTimeMillis( );
      while ( running )
        if ( connected && ( keepAliveMs > 0 ) )
        {
          try
          {
            // The sleep comes before the send, so the first STILL_HERE goes out one interval after
            // activation. lastCycleMs starts when the thread starts, so a long wait before the
            // first connection makes the first cycle log as abnormally long.
            Thread.sleep( keepAliveMs );
          }
          catch ( InterruptedException e1 )
          {
            log4j2.error( e1, e1 );
          }
          long now = System.currentTimeMillis( );
          long elapsedMs = now - lastCycleMs;
          lastCycleMs = now;
          // With keepAliveMs = 30000, a measured gap of 65000 ms exceeds 60000 and logs a warning.
          // The 2L keeps the product in long arithmetic.
          if ( elapsedMs > ( keepAliveMs * 2L ) )
            log4j2.warn(
                "DSC-1680 KeepAlive cycle anormalement long : {} ms (attendu ~{} ms) - possible App Nap / "
                    + "sommeil / throttling",
                elapsedMs, keepAliveMs );
          else
            log4j2.info( "DSC-1680 KeepAlive cycle - envoi STILL_HERE (intervalle {} ms)",
                elapsedMs );

          try
          {
            // SendRequest is synchronized on the Client, so this call waits until any SendFile or
            // SendObject in progress has finished.
            SendRequest( "STILL_HERE" );

            // Verification de l etat du lien apres l envoi STILL_HERE.
            // Si out.checkError() est true, le PrintWriter n a pas pu envoyer la donnee.
            // On force alors la fermeture de la socket pour que le
            // ClientReader detecte l erreur via IOException et reconnecte.
            if ( ( out != null ) && out.checkError( ) )
            {
              log4j2.warn(
                  "DSC-1680 KeepAlive : STILL_HERE échoué (out.checkError() == true) -> fermeture socket "
                      + "pour forcer reconnexion" );
              try
              {
                if ( socket != null )
                  socket.close( );
              }
              catch ( IOException ioe )
              {
                log4j2.debug( "Erreur en fermant la socket (ignorée)", ioe );
              }
            }
          }
          catch ( Exception e )
          {
            log4j2.error(
                "DSC-1680 KeepAlive SendRequest a échoué - le lien est peut-être cassé", e );
          }
        }
        // En attente de la connexion ou de l activation du keepalive.
        else
          synchronized ( keepAliveRunnable )
          {
            try
            {
              log4j2.info( "[Client.KeepAliveRunnable.run (thread de KeepAlive)] keepAliveRunnable.wait()" );
              // condition relue sous le verrou : un notify fait depuis le test ci-dessus n'est pas perdu
              if ( running && !( connected && ( keepAliveMs > 0 ) ) )
                keepAliveRunnable.wait( );
            }
            catch ( InterruptedException e )
            {
              log4j2.error( e, e );
            }
          }
    }
  }

  /**
   * The port is used only in the start-up log message; the connection itself uses the enclosing
   * Client's socket.
   */
  private class ClientReader implements Runnable
  {
    private int port;

    public ClientReader( int port )
    {
      this.port = port;
    }

    @Override
    public void run ( )
    {
      log4j2.info( "Listening on port " + port );
      while ( running )
        if ( connected )
          try
          {
            // readLine returns null only when the stream has ended and no byte has been read.
            String request = readLine( );
            if ( request != null )
              HandleRequest( request );
            else
            {
              // readLine() a renvoye null : on teste le lien en ecriture.
              // En cas d echec, on force la reconnexion.
              out.println( );
              // Turning a write failure into an IOException sends it through the same reconnect
              // branch as a read failure.
              if ( out.checkError( ) )
                throw new IOException( );
            }
          }
          catch ( IOException e )
          {
            log4j2.error( e, e );
            log4j2.debug( StringUtils.getFullErrorToString( e ), e );
            if ( running )
            {
              log4j2.info( "STATUS [DISCONNECTED]" );
              // Connect runs on this reader thread and blocks while it retries, so no line is read
              // until a new socket is open.
              Connect( );
            }
          }
          catch ( javax.xml.parsers.ParserConfigurationException | javax.xml.transform.TransformerException e )
          {
            log4j2.error( e, e );
          }
        else
          synchronized ( reader )
          {
            // On attend la reconnexion.
            try
            {
              log4j2.info( "[Client.ClientReader.run (thread d'ecoute)] reader.wait()" );
              // The condition is read again under the lock, so a notify from doConnect between the
              // outer test and this wait is not lost.
              if ( running && !connected )
                reader.wait( );
            }
            catch ( InterruptedException e )
            {
              log4j2.error( e, e );
            }
          }
    }

  }

  public Client( String host, int port )
  {
    this.host = host;
    this.port = port;
    try
    {
      // On récupère le SSLSocketFactory
      context = SSLContext.getInstance( PROTOCOL );
      // Key managers and trust managers are both loaded from the same keystore file.
      context.init(
          SSLUtils.createKeyManagers( "./Certificates/keystore.jks", "<KEYSTORE_PASSWORD>", "<KEYSTORE_PASSWORD>" ),
          SSLUtils.createTrustManagers( "./Certificates/keystore.jks", "<KEYSTORE_PASSWORD>" ),
          new SecureRandom( ) );
      sslSocketFactory = context.getSocketFactory( );

      // On crée le lecteur
      connected = false;
      // Set before the threads start, so their loops are entered and both go straight to waiting
      // because connected is false.
      running = true;
      reader = new ClientReader( this.port );
      readerThread = new Thread( reader );
      readerThread.start( );

      keepAliveRunnable = new KeepAliveRunnable( );
      keepAliveThread = new Thread( keepAliveRunnable );
      keepAliveThread.start( );

    }
    catch ( Exception e )
    {
      log4j2.error( e, e );
    }
  }

  private void HandleRequest( String request )
      throws IOException, javax.xml.parsers.ParserConfigurationException,
      javax.xml.transform.TransformerException
  {
    // On s'occupe de la requête selon le protocole
    if ( request.startsWith( "FILE" ) )
    {
      // Le serveur s'apprête à envoyer un ficher
      // On récupère les meta information
      int b = request.indexOf( "<SIZE>" );
      // For "FILE report.pdf<SIZE>1234</SIZE>": b = 15, the name is characters 5 to 15
      // ("report.pdf"), and the size is taken from b+6 = 21 up to e = 25, giving "1234". Any text
      // after </SIZE> is ignored.
      int e = request.indexOf( "</SIZE>" );
      int totalLength = Integer.parseInt( ( String ) request.subSequence( b + 6, e ) );
      // getName drops any directory part, so the file is written to the working directory as
      // "client-report.pdf".
      String filename = new File( ( String ) request.subSequence( 5, b ) ).getName( );

      ReceiveFile( new File( "client-" + filename ), totalLength );
    }
    else
    {
      log4j2.info( "DSC-1680 REQUEST RECEIVED [{}]", request );
      log4j2.debug( "REQUEST RECEIVED [" + request + "]" );
      // Listeners run on the reader thread in the order they were added, and no new line is read
      // until they return.
      for ( ClientListener clientListener : clientListeners )
        // On appelle la fonction de callback correspondant à la requête
        clientListener.onReceive( request );
    }
  }

  // Ligne UTF-8 lue octet par octet : les octets d'un fichier qui la suivent restent dans in pour ReceiveFile
  private String readLine( ) throws IOException
  {
    // Example: the bytes "OK\r\n" give "OK". If the stream ends after "AB" with no newline, "AB"
    // is returned.
    ByteArrayOutputStream ligne = new ByteArrayOutputStream( );
    int octet;
    while ( ( octet = in.read( ) ) >= 0 && octet != '\n' )
      ligne.write( octet );
    if ( octet < 0 && ligne.size( ) == 0 )
      return null;
    String request = ligne.toString( "UTF-8" );
    return request.endsWith( "\r" ) ? request.substring( 0, request.length( ) - 1 ) : request;
  }

  public void AddListener( ClientListener listener )
  {
    // No check for duplicates: a listener added twice is called twice.
    clientListeners.add( listener );
  }

  private void OnReconnect( )
  {
    // Runs after every successful doConnect, the first connection included, on whichever thread
    // called Connect.
    for ( ClientListener clientListener : clientListeners )
      clientListener.onReconnect( );
  }

  public boolean IsConnected( )
  {
    return connected && running;
  }

  private void doConnect ( )
  {
    // Cleared first, so Connect's retry loop keeps going if this attempt throws.
    connected = false;
    try
    {
      socket = sslSocketFactory.createSocket( host, port );
      socket.setKeepAlive( true );
      // Keepalive TCP raccourci pour detecter plus vite un lien mort ;
      // ignore si les options ne sont pas supportees.
      try
      {
        // An idle time of 60 s, then 3 probes 10 s apart, gives 60 + 3 × 10 = 90 s before a dead
        // link is reported.
        socket.setOption( ExtendedSocketOptions.TCP_KEEPIDLE, 60 );
        socket.setOption( ExtendedSocketOptions.TCP_KEEPINTERVAL, 10 );
        socket.setOption( ExtendedSocketOptions.TCP_KEEPCOUNT, 3 );
        log4j2.info(
            "DSC-1680 TCP keepalive paramétré : idle=60s, interval=10s, count=3 (détection lien mort en ~90s)" );
      }
      catch ( UnsupportedOperationException | IOException tcpkaErr )
      {
        log4j2.warn( "DSC-1680 TCP_KEEPIDLE/INTERVAL/COUNT non supporté par cet OS, fallback sur keepalive OS par défaut (~2h)",
            tcpkaErr );
      }
      // New streams are in place before connected becomes true, so the threads that are woken
      // below use the current socket.
      out = new PrintWriter( new OutputStreamWriter( socket.getOutputStream( ), "UTF-8" ) );
      in = new BufferedInputStream( socket.getInputStream( ) );
      connected = true;
      running = true;

      synchronized ( reader )
      { reader.notify( ); }
      synchronized ( keepAliveRunnable )
      { keepAliveRunnable.notify( ); }

      log4j2.debug( "CONNECTION [SUCCESS]" );
      log4j2.debug( "STATUS [CONNECTED]" );
      OnReconnect( );
    }
    catch ( Exception e )
    {
      log4j2.debug( "CONNECTION [FAILED]" );
      log4j2.error( "echec connexion", e );
    }
  }

  public static Image createImage ( String path, String description )
  { return new javax.swing.ImageIcon( path, description ).getImage( ); }

  /**
   * Blocks the caller until a connection succeeds or running becomes false, and updates the tray
   * icon colour and tooltip when an icon is set.
   */
  public void Connect ( )
  {
    if ( trayIcon != null )
    {
      // creer l'icone en attente de connexion (couleur orange)
      UIUtil.setImage( trayIcon, "connecteur orange 16.png" );
      trayIcon.setToolTip( "Tentative de connexion au serveur Raltara en cours" );
    }

    log4j2.debug( "CONNECTING... " + host + ":" + port );
    doConnect( );
    // i counts the retries after the first attempt. Retries 1 to 9 wait 3 s each (27 s in all);
    // from retry 10 on, each waits one minute and the icon turns red.
    int i = 0;
    while ( running && !connected )
    {
      i++;

      if ( trayIcon != null && i < 10 )
      {
        trayIcon.setToolTip( "Tentative (" + i + ") de connexion au serveur Raltara en cours" );
      }

      if ( trayIcon != null && i >= 10 )
      {
        // pas accès à Internet depuis assez longtemps, identifiants corrects ?
        UIUtil.setImage( trayIcon, "connecteur rouge 16.png" );
        trayIcon.setToolTip( "Tentative (" + i
            + ") de connexion au serveur Raltara en cours. Vérifiez vos identifiants ou votre connexion Internet" );
      }

      try
      {
        Thread.sleep( i < 10 ? RECONNECTION_DELAY : RECONNECTION_DELAY_LONG );
      }
      catch ( InterruptedException e )
      {
      }
      log4j2.debug( "RECONNECTING... " + host + ":" + port );

      doConnect( );
    }

    // IsConnected also needs running, so a Connect that ends after a Disconnect does not turn the
    // icon green.
    if ( trayIcon != null && IsConnected( ) )
    {
      // la connexion au serveur a bien été initialisée
      UIUtil.setImage( trayIcon, "connecteur vert 16.png" );
    }
    else
    {
      log4j2.warn( "icone raltara non initialisé ou connecteur non connecté" );
    }

  }

  /**
   * running is cleared first, so when closing the streams makes the reader's read fail, the reader
   * skips the reconnect and leaves its loop. The notifies wake threads that are parked, and join
   * waits only for the reader thread.
   */
  public void Disconnect( )
  {
    try
    {
      connected = false;
      running = false;

      out.close( );
      in.close( );

      synchronized ( reader )
      {
        reader.notify( );
      }

      synchronized ( keepAliveRunnable )
      {
        keepAliveRunnable.notify( );
      }

      readerThread.join( );
    }
    catch ( Exception e )
    {
      log4j2.error( e, e );
    }
  }

  /**
   * This is the raw socket stream, not the buffered writer used for text requests.
   */
  public OutputStream GetOutputStream( ) throws IOException
  {
    return socket.getOutputStream( );
  }

  // SendRequest, SendObject et SendFile s'excluent : le STILL_HERE du keepalive ne coupe pas un envoi
  public synchronized void SendRequest( String request )
  {
    UIUtil.setImage( trayIcon, "connecteur bleu 16.png" );

    if ( StringUtils.isEmptyOrNull( request ) )
    { log4j2.warn( "envoi d'une requete vide: si trop d'envoi de ce type se font, le serveur peut être sursolicité pour rien." ); }

    // Any write error is only recorded in out; the keepalive and the reader find it through
    // checkError.
    out.println( request );
    out.flush( );

    UIUtil.setImage( trayIcon, "connecteur vert 16.png" );
  }

  public void SendError( String error )
  {
    SendRequest( "ERROR " + error );
  }

  public void SendObject( byte[] object )
  {
    // The cast selects the Object overload; without it the call would resolve back to this method.
    SendObject( ( Object ) object );
  }

  public synchronized void SendObject( Object object )
  {
    if ( object != null )
    { log4j2.trace( "message envoyé: {}", object.toString( ) ); }

    try
    {
      // A new ObjectOutputStream is created for each call, so every object is written with its own
      // stream header, straight to the socket and not through out.
      ObjectOutputStream outputStream = new ObjectOutputStream( socket.getOutputStream( ) );
      outputStream.writeObject( object );
      outputStream.flush( );
    }
    catch ( IOException e )
    {
      log4j2.error( e, e );
    }
  }

  public InputStream receiveFile( )
  {
    try
    {
      return socket.getInputStream( );
    }
    catch ( IOException e )
    {
      log4j2.error( "ERROR", e );
    }

    return null;
  }

  public void closeInputStream( ) throws IOException
  {
    if ( Objects.nonNull( socket.getInputStream( ) ) )
      socket.getInputStream( ).close( );
  }

  /**
   * Reads exactly size bytes from the shared buffered stream into memory and then writes them to
   * file. It runs on the reader thread, so no request line is read until it returns.
   */
  public void ReceiveFile( File file, int size )
  {
    int current = 0;
    FileOutputStream fileStream = null;
    BufferedOutputStream outputStream = null;

    log4j2.debug( "RECEIVING FILE [" + size + "] : " );

    try
    {
      byte[] byteArray = new byte[size];

      fileStream = new FileOutputStream( file );
      outputStream = new BufferedOutputStream( fileStream );

      // For size 1000, part is 10 and a dot is printed each time more than 10 new bytes have
      // arrived. Below 100 bytes part is 0, so every read that returns bytes prints a dot.
      long part = size / 100;
      long lastCall = 0;

      do
      {
        log4j2.debug( "Attente réception fichier" );
        // A single read can return fewer bytes than requested; the loop repeats until size bytes
        // are in or running is cleared.
        int bytesRead = in.read( byteArray, current, ( byteArray.length - current ) );
        log4j2.debug( "Réception terminé" );

        if ( bytesRead >= 0 )
        {
          current += bytesRead;
          log4j2.debug( "CURRENT : " + current + "/" + size );
        }
        else
          throw new EOFException( "lien coupé : " + current + "/" + size );

        if ( ( current - lastCall ) > part )
        {
          System.out.print( "." );
          System.out.flush( );
          lastCall = current;
        }
      }
      while ( ( current < size ) && this.running );

      // The whole array is written, size bytes long.
      outputStream.write( byteArray );
      outputStream.flush( );

      log4j2.debug( " [OK]" );
    }
    catch ( Exception e )
    {
      log4j2.error( "ERROR", e );
    }
    finally
    {
      try
      {
        if ( fileStream != null )
        { fileStream.close( ); }

        if ( outputStream != null )
        { outputStream.close( ); }
      }
      catch ( Exception e )
      {
      }
    }
  }

  /**
   * Sends an optional FILE header through SendRequest, then the raw bytes. Monitor locks are
   * reentrant, so the nested SendRequest keeps the same lock and no STILL_HERE can fall between
   * the header and the content. When withRequest is true, transaction must not be null. Example
   * header: "FILE a.txt<SIZE>12</SIZE> T42".
   */
  public synchronized void SendFile( File file, boolean withRequest, String transaction )
  {
    if ( withRequest )
    {
      String request = "FILE " + file.getName( ) + "<SIZE>" + file.length( ) + "</SIZE>";
      if ( !transaction.isEmpty( ) )
      { request = ( request + " " + transaction ).trim( ); }
      SendRequest( request );
    }

    System.out.print( "SENDING FILE [" + file.getName( ) + "] " );
    FileInputStream fileStream = null;
    BufferedInputStream inputStream = null;

    try
    {
      // The buffer holds the whole file; its length is cast from long to int.
      byte[] byteArray = new byte[( int ) file.length( )];

      fileStream = new FileInputStream( file );
      inputStream = new BufferedInputStream( fileStream );
      inputStream.read( byteArray, 0, byteArray.length );
      // Bytes go to the raw socket stream after SendRequest has already flushed the header through
      // out, so the header arrives first.
      OutputStream out = socket.getOutputStream( );
      out.write( byteArray );
      out.flush( );
      log4j2.debug( "OK" );
    }
    catch ( Exception e )
    {
      log4j2.error( "ERROR", e );
    }
    finally
    {
      try
      {
        if ( fileStream != null )
        { fileStream.close( ); }

        if ( inputStream != null )
        { inputStream.close( ); }
      }
      catch ( Exception e )
      { }
    }
  }

  // Arme le keepalive applicatif avec l'intervalle donne (millisecondes).
  // Reveille le KeepAliveRunnable deja en pause pour qu'il demarre.
  public void setKeepAliveMs ( int keepAliveMs )
  {
    // A value of zero or less keeps the keepalive thread waiting; a positive value starts a cycle
    // once the thread wakes and sees that connected is true.
    this.keepAliveMs = keepAliveMs;
    synchronized ( keepAliveRunnable )
    {
      keepAliveRunnable.notify( );
    }
  }

}
