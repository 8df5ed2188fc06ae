package dmp;

import fr.raltara.connecteur.utils.DialogUtils;
import fr.raltara.connecteur.utils.Properties;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;

import javax.swing.JOptionPane;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * La classe DMPHandler donne accès à la carte CPS et au contrôle de l'horloge du poste.
 */
public class DMPHandler {

    private static final Logger log = LogManager.getLogger(DMPHandler.class);

    /**
     * pkcs11 : carte CPS lue par le connecteur
     */
    public static CPSCard pkcs11 = new CPSCard();

    /**
     * LoadCPS : lit la carte CPS.
     *
     * @return Le status de la carte.
     */
    public static CPSCard.CardStatus LoadCPS() {
        CPSCard.CardStatus status = pkcs11.init();
        log.info("Lecture de la carte CPS : {}", status);
        return status;
    }

    /**
     * isDebugCNDA : indique si le mode debug CNDA est actif (DEBUG_CNDA=1).
     */
    public static boolean isDebugCNDA() {
        try {
            return Properties.getClientBooleanPropertiesFile("DEBUG_CNDA");
        } catch (IOException e) {
            log.error(e, e);
            return false;
        }
    }

    /**
     * checkTimeSynchroNTP : mesure le décalage de l'horloge avec le serveur NTP_SERVER:NTP_PORT.
     *
     * @param show affiche le résultat dans une boîte de dialogue
     * @return Le décalage en millisecondes, ou null si le serveur n'a pas répondu.
     */
    public static Long checkTimeSynchroNTP(boolean show) {
        NTPUDPClient ntpClient = new NTPUDPClient();
        ntpClient.setDefaultTimeout(Duration.ofSeconds(5));
        Long offset = null;
        String message;
        String serveur = "";
        try {
            serveur = Properties.getClientPropertiesFile("NTP_SERVER");
            int port = Properties.getClientIntegerPropertiesFile("NTP_PORT");
            ntpClient.open();
            TimeInfo info = ntpClient.getTime(InetAddress.getByName(serveur), port);
            info.computeDetails();
            offset = info.getOffset();
            message = "Décalage de l'horloge avec " + serveur + " : " + offset + " ms";
        } catch (IOException e) {
            message = "Le serveur de temps " + serveur + " ne répond pas : " + e.getMessage();
        } finally {
            ntpClient.close();
        }
        log.info(message);
        if (show) {
            DialogUtils.ShowMessage("Décalage de l'horloge", message, offset == null ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
        return offset;
    }
}
