package dmp;

import dmp.data.DataLoader;

import fr.raltara.connecteur.utils.DialogUtils;
import fr.raltara.connecteur.utils.FilesUtils;
import fr.raltara.connecteur.utils.Properties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * La classe CPSCard permet de gérer l'ensemble des opérations de lecture d'un
 * carte CPS.
 */
public class CPSCard {

    /**
     * CardStatus est la liste des états de la carte.
     *
     * @ CardStatus.OK : La carte CPS est opérationnelle
     * @ CardStatus.KEYSTORE_ERROR : Problème lors de l'accès au magasin de clés de la
     * carte CPS
     * @ CardStatus.CHANGED : La carte lue n'est pas celle de l'utilisateur courant
     * @ CardStatus.WRONG_PASSWORD : Le code porteur est invalide
     * @ CardStatus.ERROR : La lecture de la carte a échoué
     * @ CardStatus.WRONG_CONFIG : La configuration du provider PKCS11 est invalide
     * @ CardStatus.NOREADERFOUND : Aucun lecteur n'a été trouvé
     * @ CardStatus.NOEXIST_SLOTINDEX : Le slotIndex donné ne correspond à aucun lecteur
     */
    public enum CardStatus {
        OK,
        KEYSTORE_ERROR,
        CHANGED,
        WRONG_PASSWORD,
        WRONG_CONFIG,
        ERROR,
        NOREADERFOUND,
        NOEXIST_SLOTINDEX
    }

    /**
     * {@link Logger Logger} de la classe.
     */
    private static final Logger log = LogManager.getLogger(CPSCard.class);

    /**
     * CPS_MODULE : bibliothèque PKCS#11 utilisée pour accéder aux fonctions de signature
     * de la carte CPS.
     */
    private static String CPS_MODULE;

    /**
     * aliasSignature : nom de l'alias utilisé pour la signature
     */
    String aliasSignature = null;

    /**
     * signatureCertificate : certificat X.509 de signature
     */
    private X509Certificate signatureCertificate;

    /**
     * signatureCertificationChain : chaîne de certification du certificat de signature
     */
    private Certificate signatureCertificationChain[] = null;

    /**
     * signaturePrivateKey : clé privée servant pour la signature
     */
    private PrivateKey signaturePrivateKey = null;

    /**
     * aliasAuthent : nom de l'alias utilisé pour l'authentification
     */
    String aliasAuthent = null;

    /**
     * authentificationCertificateChain : chaîne de certification du certificat d'authentification
     */
    private X509Certificate authentificationCertificateChain[] = null;

    /**
     * authentificationPrivateKey : clé privée servant pour l'authentification
     */
    private PrivateKey authentificationPrivateKey = null;

    /**
     * slotindex : position du lecteur de la carte CPS dans la liste des slots
     */
    public long slotIndex;

    /**
     * keystore : magasin de clés de la carte
     */
    private KeyStore keystore;

    /**
     * Constructeur CPSCard
     */
    public CPSCard() {
        try {
            CPS_MODULE = Properties.getClientPropertiesFile("CPS_MODULE");
        } catch (IOException e) {
            log.error("Librairie PKCS11 non trouvée!", e);

        }
    }

    /**
     * GetLibraryPKCS11 : retourne la bibliothèque PKCS11 nécessaire pour accéder à l'élément de sécurité
     * de la carte CPS.
     * <p>
     * La librairie est lue dans la propriété client CPS_MODULE.
     *
     * @return La bibliothèque PKCS11 en chaine de caractères.
     */
    public static String GetLibraryPKCS11() {
        log.debug("Library utilisée pour lire la CPS : {}", CPS_MODULE);
        return CPS_MODULE;
    }

    /**
     * tryLireSpecialiteFromCertif : retourne la spécialité associée au certificat
     *
     * @param cert
     * @return la spécialité associée à un certificat
     */
    public static String tryLireSpecialiteFromCertif(X509Certificate cert) {
        if (cert == null) {
            return "";
        }
        String result = "";
        Set<String> nonCritSet = cert.getNonCriticalExtensionOIDs();
        if (nonCritSet != null) {
            for (Iterator<String> str = nonCritSet.iterator(); str.hasNext(); ) {
                String oid = str.next();
                String val = new String(cert.getExtensionValue(oid));
                if (oid.equals("1.2.250.1.71.4.2.5")) {
                    // Les caractères non alphanumériques sont remplacés par '*'
                    val = val.replaceAll("[^A-Za-z0-9]", "*");
                    result = val;
                }

            }
        }
        return result;
    }

    /**
     * getSlotsWithTokens : retourne la liste des slots accessible en précisant un niveau de log
     *
     * @param libraryPath Bibliothèque PKCS11 donnée
     * @param verbose     Niveau de log activé
     * @return La liste des slots accessible
     * @throws IOException
     */
    public static long[] getSlotsWithTokens(String libraryPath, String verbose) throws IOException {

        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
        String functionList = "C_GetFunctionList";
        initArgs.flags = 0;
        PKCS11 tmpPKCS11 = null;
        long[] slotList = null;

        // En cas d'erreur PKCS11 à l'initialisation, nouvelle tentative avec initArgs à null
        try {
            tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, false);
        } catch (PKCS11Exception e) {
            initArgs = null;
            try {
                tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, true);
            } catch (IOException | PKCS11Exception ex) {
                log.error(ex, ex);
                throw new IOException(ex);
            }
        } catch (IOException ex) {
            log.error(ex, ex);
            throw ex;
        }
        try {
            slotList = tmpPKCS11.C_GetSlotList(true);
            String message = "";
            message = message + ">>> DEBUT - Liste des lecteurs paramétrés :\n";
            for (long slot : slotList) {
                CK_SLOT_INFO info = tmpPKCS11.C_GetSlotInfo(slot);
                message = message + "  __________________________________________\n";
                message = message + "    SlotIndex : \t" + slot + "\n";
                message = message + "    Manufacture ID : \t"
                        + new String(info.manufacturerID) + "\n";
                message = message + "    Description : \t"
                        + new String(info.slotDescription) + "\n";
                message = message + "  __________________________________________\n";
            }
            message = message + ">>> FIN -Liste des lecteurs paramétrés\n";
            if (verbose.equals("SYSOUT")) {
                log.trace(message);
            } else if (verbose.equals("SHOWMESSAGE")) {
                JTextArea textArea = new JTextArea(30, 50);
                textArea.setText(message);
                textArea.setEditable(true);
                final JScrollPane scrollPane = new JScrollPane(textArea);

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scrollPane.getVerticalScrollBar().setValue(0);
                    }
                });
                DialogUtils.ShowMessage("Lecteurs ayant une carte CPS", scrollPane,
                        JOptionPane.PLAIN_MESSAGE);
            }
        } catch (PKCS11Exception ex) {
            log.error(ex, ex);
        } catch (Throwable t) {
            log.error(t, t);
        }
        return slotList;
    }

    /**
     * Init : retourne le status de la carte CPS
     *
     * @param library
     * @return Le status de la carte CPS.
     */
    private CardStatus Init(String library) {
        try {
            // Listing des slots disponibles (pour info)
            long[] slots = getSlotsWithTokens(library, "SYSOUT");
            // Aucun lecteur n’a été trouvé :
            if (slots.length <= 0) {
                return CardStatus.NOREADERFOUND;
            } else {
                // Passer en auto la slotindex s'il n'y a qu'un seul slot
                if (slots.length == 1) {
                    slotIndex = slots[0];
                    log.debug("On se place sur l'unique lecteur trouvé : slot n° {}", slotIndex);
                }

                // Vérification que le slotIndex existe
                boolean slotIndexExists = false;
                for (long slot : slots) {
                    slotIndexExists |= (slot == slotIndex);
                    if (slotIndexExists) {
                        break;
                    }
                }

                // Si erreur : Le slotIndex donné est inconnu
                if (!slotIndexExists) {
                    return CardStatus.NOEXIST_SLOTINDEX;
                }

            }

            Provider securityProvider = Security.getProvider("SunPKCS11-CPS");
            log.trace("ADD PROVIDER");

            log.info("DLL : " + library);

            // Loading Sun PKCS11 security provider
            log.info("Loading Sun PKCS11 security provider...");

            // Le provider SunPKCS11 est configuré à partir du fichier de configuration java.security,
            // sur le slot choisi (slotIndex) à la place de celui du fichier
            String fileName = FilesUtils.getJavaSecurityDmpConfig();
            String config = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1);
            securityProvider = Security.getProvider("SunPKCS11");
            securityProvider = securityProvider.configure("--"
                    + config.replaceAll("(?m)^\\s*slot(ListIndex)?\\s*=.*$", "") + "\nslot = " + slotIndex);
            securityProvider.put("slotListIndex", slotIndex);

            log.info("INFOS : " + securityProvider.getInfo());
            log.info("INFOS : Lecteur accessible sur slotListIndex = {}", slotIndex);
            // Remplace un éventuel provider de même nom déjà enregistré
            if (Security.getProvider(securityProvider.getName()) != null) {
                Security.removeProvider(securityProvider.getName());
            }
            Security.addProvider(securityProvider);
            char[] cardPassword = DataLoader.GetProfessionnelSante().getCodePorteurCPS();
            log.debug("Loading CPS KeyStore...");

            boolean codePorteurALaDemande = true;
            if (codePorteurALaDemande) {
                // The CPS handler to introduce the card password
                class CPSHandler implements CallbackHandler {

                    public void handle(Callback[] callbacks) throws IOException,
                            UnsupportedCallbackException {
                        for (int i = 0; i < callbacks.length; i++) {
                            if (callbacks[i] instanceof PasswordCallback) {
                                PasswordCallback pc = (PasswordCallback) callbacks[i];
                                if ((cardPassword != null) && (cardPassword.length != 0)) {
                                    pc.setPassword(cardPassword);
                                } else {
                                    pc.setPassword(DialogUtils.InputPassword("Code Porteur",
                                            "Saisissez le code porteur de la carte PS",
                                            4));
                                }
                            } else {
                                throw new UnsupportedCallbackException(callbacks[i],
                                        "Unrecognized Callback");
                            }
                        }
                    }
                }
                // Controlling pincode of the card with CallbackHandlerProtection
                KeyStore.CallbackHandlerProtection chp = new KeyStore.CallbackHandlerProtection(
                        new CPSHandler());
                KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11",
                        securityProvider, chp);

                //Create Keystore
                keystore = builder.getKeyStore();
            } else {
                keystore = KeyStore.getInstance("PKCS11");
            }
            keystore.load(null, (((cardPassword == null) || (cardPassword.length == 0)
                    ? null : cardPassword)));

            log.debug("Looking for alias");
            if (null != keystore) {
                for (final Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements(); ) {
                    final String alias = aliases.nextElement();
                    log.debug("Alias : " + alias);
                    X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
                    log.trace("{}", certificate.getSubjectDN());
                    if (certificate.getExtendedKeyUsage() == null) {
                        continue;
                    }
                    if (certificate.getExtendedKeyUsage().get(0).equals("1.3.6.1.5.5.7.3.4")) {
                        log.info("Certificat de Signature chargé");
                        aliasSignature = alias;
                        signaturePrivateKey = (PrivateKey) keystore.getKey(aliasSignature,
                                cardPassword);
                        signatureCertificate = certificate;
                        signatureCertificationChain = keystore.getCertificateChain(aliasSignature);
                        if ((signaturePrivateKey == null) || (signatureCertificate == null)
                                || (signatureCertificationChain == null)) {
                            log.info("problem certificat de signature");
                        }
                    }
                    if (certificate.getExtendedKeyUsage().get(0).equals("1.3.6.1.5.5.7.3.2")) {
                        log.info("Certificat d authentification chargé");
                        aliasAuthent = alias;
                        authentificationPrivateKey = (PrivateKey) keystore.getKey(aliasAuthent,
                                cardPassword);
                        authentificationCertificateChain = (X509Certificate[]) keystore
                                .getCertificateChain(aliasAuthent);
                        if ((authentificationPrivateKey == null)
                                || (authentificationCertificateChain == null)) {
                            log.info("problem certificat de authent");
                        }
                    }
                }

            }
        } catch (ProviderException e) {
            log.error(e, e);
            return CardStatus.WRONG_CONFIG;
        } catch (KeyStoreException e) {
            log.error(e, e);
            // KeyStore.Builder enveloppe l'échec du chargement (code porteur refusé) dans une KeyStoreException
            return (e.getCause() instanceof IOException) ? CardStatus.WRONG_PASSWORD : CardStatus.KEYSTORE_ERROR;
        } catch (NoSuchAlgorithmException e) {
            log.error(e, e);
            return CardStatus.ERROR;
        } catch (CertificateException e) {
            log.error(e, e);
            return CardStatus.ERROR;
        } catch (IOException e) {
            log.error(e, e);
            // KeyStore.load signale un code porteur refusé par une UnrecoverableKeyException ; sinon la
            // bibliothèque PKCS11 ou le fichier de configuration n'a pu être lu
            return (e.getCause() instanceof UnrecoverableKeyException) ? CardStatus.WRONG_PASSWORD : CardStatus.WRONG_CONFIG;
        } catch (UnrecoverableKeyException e) {
            log.error(e, e);
            return CardStatus.ERROR;
        } catch (Exception e) {
            log.error(e, e);
            return CardStatus.ERROR;
        }

        return CardStatus.OK;
    }

    /**
     * CardHasChanged : indique si la carte lue n'appartient pas au professionnel de santé courant.
     *
     * @return true si la carte a changé ou en cas d'erreur.
     */
    public boolean CardHasChanged() {
        try {

            X509Principal principal = PrincipalUtil.getSubjectX509Principal(this.signatureCertificate);
            String cn = (String) principal.getValues(X509Name.CN).get(0);

            if ((DataLoader.GetProfessionnelSante() == null)
                    || (DataLoader.GetProfessionnelSante().getNumeroNational() == null)) {
                log.warn(
                        "un null est apparu dans "
                                + "DataLoader.GetProfessionnelSante().getNumeroNational()");
                return false;
            }

            // Le CN du certificat de signature est comparé au numéro national
            // contenu dans les données utilisateur
            boolean result = DataLoader.GetProfessionnelSante().getNumeroNational().equals(cn);
            if (!result) {
                log.info("{} != {}", cn, DataLoader.GetProfessionnelSante().getNumeroNational());
            }
            return !result;
        } catch (Exception e) {
            log.error(e, e);
            return true;
        }

    }

    /**
     * init : lit la carte CPS, avec de nouvelles tentatives si aucun lecteur n'est trouvé.
     * @return Le status de la carte.
     */
    public synchronized CardStatus init() {
        final int maxAttempts = 3;
        final long retryDelayMs = 500;

        CardStatus status = CardStatus.ERROR;
        int attemptsUsed = 0;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            attemptsUsed = attempt;
            status = Init(GetLibraryPKCS11());
            log.debug("Lecture CPS - tentative {}/{} : {}", attempt, maxAttempts, status);

            if (status == CardStatus.WRONG_PASSWORD) {
                return status;
            }

            boolean shouldRetry = (status == CardStatus.NOREADERFOUND);
            if (!shouldRetry) {
                break;
            }

            if (attempt < maxAttempts) {
                log.warn("Carte/lecteur CPS non détecté (tentative {}/{}), nouvel essai dans {} ms", attempt, maxAttempts, retryDelayMs);
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        if (status == CardStatus.OK && this.CardHasChanged()) {
            status = CardStatus.CHANGED;
        }

        if (attemptsUsed > 1 && status == CardStatus.OK) {
            log.info("DSC-1680 retry recovery : lecture CPS OK après {} tentatives", attemptsUsed);
        } else {
            log.info("Lecture CPS terminée - statut: {} ({} tentative(s))", status, attemptsUsed);
        }

        return status;
    }

    /**
     * getSignatureCertificate : fournit le certificat X.509 de signature.
     *
     * @return Le certificat X.509 de signature.
     */
    public X509Certificate getSignatureCertificate() {
        return this.signatureCertificate;
    }

    /**
     * ClearSignatureCertificate : efface le certificat de signature.
     */
    public void ClearSignatureCertificate() {
        this.signatureCertificate = null;
        return;
    }

    /**
     * getSignatureCertificationChain : fournit la chaîne de certification du certificat de signature.
     *
     * @return La chaîne de certification du certificat de signature.
     */
    public Certificate[] getSignatureCertificationChain() {
        return this.signatureCertificationChain;
    }

    /**
     * getSignaturePrivateKey : fournit la clé privée servant pour la signature.
     *
     * @return La clé privée servant pour la signature.
     */
    public PrivateKey getSignaturePrivateKey() {
        return this.signaturePrivateKey;
    }

    /**
     * getAuthentificationCertificateChain : fournit la chaîne de certification pour l'authentification.
     *
     * @return La chaîne de certification pour l'authentification.
     */
    public X509Certificate[] getAuthentificationCertificateChain() {
        return this.authentificationCertificateChain;
    }

    /**
     * getAuthentificationPrivateKey : fournit la clé privée servant pour l'authentification.
     *
     * @return La clé privée servant pour l'authentification.
     */
    public PrivateKey getAuthentificationPrivateKey() {
        return this.authentificationPrivateKey;
    }

    /**
     * getKeyStore: fournit le magasin de clés de la carte
     *
     * @return Le magasin de clés de la carte.
     */
    public KeyStore getKeyStore() {
        return this.keystore;
    }

    /**
     * Permet de signer des données en utilisant la clé privée de signature de la carte CPS.
     *
     * @param data Données à signer
     * @return La signature des données.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public byte[] sign(byte[] data)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        log.trace(">>> SIGN DATA WITH CPS CARD -- ");

        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(getSignaturePrivateKey());
        signature.update(data);
        return signature.sign();
    }
}
