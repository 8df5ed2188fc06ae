// Stand-in d'Apicrypt.jar (le vrai programme d'import des clés Apicrypt n'est pas disponible ici) :
// dit qu'il a démarré, sur sa sortie et dans une fenêtre quand un écran est là.
import javax.swing.JOptionPane;

public class Apicrypt
{
  public static void main( String[] args )
  {
    System.out.println( "Apicrypt (stand-in) démarré" );
    if ( !java.awt.GraphicsEnvironment.isHeadless( ) )
      JOptionPane.showMessageDialog( null, "Apicrypt (stand-in) démarré", "Apicrypt", JOptionPane.INFORMATION_MESSAGE );
  }
}
