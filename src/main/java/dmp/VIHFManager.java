package dmp;

import dmp.util.SSLKeyManagers;
import dmp.vihf.NotSignedClientHandler;
import dmp.vihf.VIHFClientHandler;

import fr.raltara.connecteur.utils.Properties;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.soap.SOAPBinding;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * La classe VIHFManager permet la gestion de la sécurité du flux SOAP sortant du connecteur :
 * ajout du gestionnaire VIHF et configuration TLS du client.
 */
public class VIHFManager {

    /**
     * {@link Logger Logger} de la classe.
     */
    private static final Logger log = LogManager.getLogger(VIHFManager.class);

    /**
     * tlsClientParameters : les données TLS utilisées pour une connexion client
     */
    private static TLSClientParameters tlsClientParameters = null;

    /**AddVIHF : ajoute le gestionnaire VIHF à la chaîne de handlers du port SOAP.
     *
     * @param portType Port SOAP du service.
     * @param pkcs11 Carte CPS utilisée par le gestionnaire VIHF.
     */
    public static void AddVIHF(Object portType, CPSCard pkcs11) {
        BindingProvider provider = (BindingProvider) portType;
        SOAPBinding sb = (SOAPBinding) provider.getBinding();

        VIHFClientHandler handler = new NotSignedClientHandler(pkcs11);

        setHandler(sb, handler);
    }

    /**
     * setHandler : positionne le gestionnaire VIHF comme unique handler du binding SOAP.
     *
     * @param sb Binding SOAP.
     * @param handler Gestionnaire VIHF.
     */
    private static void setHandler(SOAPBinding sb, VIHFClientHandler handler) {
        sb.setHandlerChain(Collections.singletonList(handler));
    }

    /**
     * ClearParameters : efface les données TLS utilisées pour une connexion client.
     */
    public static void ClearParameters() {
        tlsClientParameters = null;
    }

    /**
     * setTLS : configure le protocole TLS utilisé pour une connexion client
     *
     * @param portType Port utilisé pour la connexion.
     * @param pkcs11 Carte CPS fournissant le certificat et la clé d'authentification.
     * @throws Exception
     */
    public static void setTLS(Object portType, CPSCard pkcs11) throws Exception {
        if (tlsClientParameters == null) {
            // Proxy HTTPS éventuel
            String proxyHost = Properties.getClientPropertiesFile("PROXY_HOST");
            String proxyPort = Properties.getClientPropertiesFile("PROXY_PORT");

            if (proxyHost != null && proxyPort != null && !"".equals(proxyHost.trim())
                    && !"".equals(proxyPort.trim())) {
                System.setProperty("https.proxyHost", proxyHost);
                System.setProperty("https.proxyPort", proxyPort);
            }

            KeyManager[] keyManagers = new KeyManager[1];
            keyManagers[0] = new SSLKeyManagers(pkcs11.getAuthentificationCertificateChain(),
                    pkcs11.getAuthentificationPrivateKey());

            Client client = ClientProxy.getClient(portType);
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManager[] trustManager = getServerTrustManager();
            sslContext.init(keyManagers, trustManager, null);

            HTTPConduit conduit = (HTTPConduit) client.getConduit();
            tlsClientParameters = new TLSClientParameters();
            if (trustManager != null) {
                tlsClientParameters.setTrustManagers(trustManager);
            }
            tlsClientParameters.setKeyManagers(keyManagers);
            tlsClientParameters.setSSLSocketFactory(sslContext.getSocketFactory());
            conduit.setTlsClientParameters(tlsClientParameters);

        } else {
            Client client = ClientProxy.getClient(portType);
            HTTPConduit conduit = (HTTPConduit) client.getConduit();
            conduit.setTlsClientParameters(tlsClientParameters);
        }
    }

    /**
     * getServerTrustManager : fournit les gestionnaires de confiance construits à partir du truststore serveur
     *
     * @return Les gestionnaires de confiance, ou null si le truststore n'a pas pu être chargé.
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    private static TrustManager[] getServerTrustManager()
            throws NoSuchAlgorithmException, KeyStoreException {

        String SERVER_TRUSTSTORE_PATH;
        String SERVER_TRUSTSTORE_PASSWORD;
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X.509");

        KeyStore trustStore = KeyStore.getInstance("JKS");
        try {
            SERVER_TRUSTSTORE_PATH = Properties.getClientPropertiesFile("SERVER_TRUSTSTORE_PATH");
            SERVER_TRUSTSTORE_PASSWORD = Properties.getClientPropertiesFile("SERVER_TRUSTSTORE_PASSWORD");
            trustStore.load(new FileInputStream(SERVER_TRUSTSTORE_PATH), SERVER_TRUSTSTORE_PASSWORD.toCharArray());
        } catch (Exception e) {
            log.error(e, e);
            return null;
        }
        factory.init(trustStore);
        return factory.getTrustManagers();
    }
}
