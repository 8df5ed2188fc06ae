package dmp.data;

import fr.raltara.connecteur.utils.Properties;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Charge les données de l'utilisateur depuis le fichier ini du connecteur.
 */
public class DataLoader {

    private static final Logger log = LogManager.getLogger(DataLoader.class);

    private DataLoader() {
    }

    /**
     * GetProfessionnelSante : NUMERO_NATIONAL et CODE_PORTEUR_CPS (vide : le code est demandé).
     */
    public static ProfessionnelSante GetProfessionnelSante() {
        try {
            return new ProfessionnelSante(Properties.getClientPropertiesFile("NUMERO_NATIONAL"),
                    Properties.getClientPropertiesFile("CODE_PORTEUR_CPS").toCharArray());
        } catch (IOException e) {
            log.error(e, e);
            return null;
        }
    }
}
