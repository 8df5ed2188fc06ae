package fr.raltara.connecteur.client;

/**
 * Lien vers une extension de navigateur, montré dans l'info-bulle de l'icône.
 */
public interface ExtensionLink
{
  boolean GetIsConnected( );
}
