package fr.raltara.connecteur.client;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Ecoute les requêtes reçues du serveur Raltara par le {@link Client}.
 */
public interface ClientListener
{
  void onReceive( String request ) throws IOException, ParserConfigurationException, TransformerException;

  void onReconnect( );
}
