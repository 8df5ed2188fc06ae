package fr.raltara.connecteur.client;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.TrayIcon;

/**
 * Classe utilitaire pour gérer les problèmes d'affichage.
 */
public final class UIUtil
{
  private UIUtil()
  {
  }

  /**
   * Définit l'icône pour le TrayIcon fourni. L'image est chargée depuis l'invocation
   * {@link ClassLoader#getSystemResource(String)}.
   *
   * @param trayIcon
   * icône qui reçoit la nouvelle image
   * @param icon
   * nom du fichier (et son extension) de l'image à utiliser
   */
  public static void setImage( TrayIcon trayIcon, String icon )
  {
    // l'image de la barre des taches est definie aussi, si la plateforme le permet
    if ( Taskbar.isTaskbarSupported( ) )
    {
      Taskbar taskbar = Taskbar.getTaskbar( );
      if ( taskbar.isSupported( Taskbar.Feature.ICON_IMAGE ) )
      {
        Image dockImage = Toolkit.getDefaultToolkit( ).getImage( ClassLoader.getSystemResource( icon ) );
        taskbar.setIconImage( dockImage );
      }
    }
    // puis il faut définir l'image de l'icône de la zone notification
    trayIcon.setImage( Toolkit.getDefaultToolkit( ).getImage( ClassLoader.getSystemResource( icon ) ) );
  }
}
