/*
 * Shows one information dialog on an action event. It lists the operating system, the Java
 * runtime, the user name, the local host name and address, and the user data folder.
 */
package fr.raltara.connecteur.client;

import fr.raltara.connecteur.utils.DialogUtils;
import fr.raltara.connecteur.utils.PropertiesFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

/**
 * Affiche les informations du poste de travail.
 */
public class InformationClientListener implements ActionListener
{
  @Override
  public void actionPerformed( ActionEvent e )
  {
    String poste;
    try
    {
      // If the local host name cannot be resolved, the error message takes the place of the name
      // and address, and the dialog is still shown.
      InetAddress adresse = InetAddress.getLocalHost( );
      poste = adresse.getHostName( ) + " (" + adresse.getHostAddress( ) + ")";
    }
    catch ( UnknownHostException ex )
    {
      poste = "inconnu : " + ex.getMessage( );
    }
    // getUserDataPath also creates the data folder when it is missing, so opening this dialog can
    // create it.
    DialogUtils.ShowMessage( "Informations sur le poste",
        "Système : " + System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + " ("
            + System.getProperty( "os.arch" ) + ")"
            + "\nJava : " + System.getProperty( "java.version" ) + " (" + System.getProperty( "java.home" ) + ")"
            + "\nUtilisateur : " + System.getProperty( "user.name" )
            + "\nPoste : " + poste
            + "\nDossier des données : " + PropertiesFile.getInstance( ).getUserDataPath( ),
        JOptionPane.INFORMATION_MESSAGE );
  }
}
