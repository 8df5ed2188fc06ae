/*
 * Exercises outgoing SOAP calls made through CXF proxies against a local HTTPS service that
 * demands a client certificate and trusts only the card's authentication certificate. `service()`
 * must run first, in this order: fresh user folder, then the card, then the server. The card's
 * certificate feeds the server's trust store. Every request on /echo gets a fixed SOAP answer, and
 * its raw body is kept in `requete`. The tests build proxies with `port()`, apply
 * `VIHFManager.AddVIHF` and/or `setTLS`, then check the handshake outcome, the captured body and
 * the proxy system properties.
 */
package dmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.raltara.connecteur.client.ServeurTest;
import fr.raltara.connecteur.utils.Properties;
import fr.raltara.connecteur.utils.SSLUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceException;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Appels SOAP sortants (CXF) munis du VIHF et du TLS de la carte CPS (SoftHSM2), vers un service de
 * test en HTTPS qui exige un certificat client : celui d'authentification de la carte.
 */
class VIHFManagerTest {

    /**
     * Minimal service contract for the proxies; its namespace matches the `ns2` prefix of the
     * canned `echoResponse`, so CXF can map the answer back to the `echo` return value.
     */
    @WebService(targetNamespace = "urn:raltara:test")
    public interface Echo {
        String echo(String texte);
    }

    /**
     * Body of the last request seen by the handler thread, read by the test thread once the proxy
     * call has returned.
     */
    private static final AtomicReference<String> requete = new AtomicReference<>();
    private static HttpsServer serveur;
    private static CPSCard carte;

    @BeforeAll
    static void service() throws Exception {
        ServeurTest.nouveauDossierUtilisateur();
        // The second value given here reappears in the captured request as the SAML `NameID`,
        // checked in `requeteMunieDuVihf`.
        carte = CPSCardTest.carteLue("1234", "899700000001");
        // `init()` must return OK before the authentication certificate chain is read on the next
        // lines.
        assertEquals(CPSCard.CardStatus.OK, carte.init());

        // Empty in-memory store (`load(null, null)`) holding only the first certificate of the
        // card's authentication chain, so the handshake succeeds only when the client presents
        // that certificate.
        KeyStore confiance = KeyStore.getInstance("JKS");
        confiance.load(null, null);
        confiance.setCertificateEntry("cps", carte.getAuthentificationCertificateChain()[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confiance);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // The server's own identity comes from the keystore file, while its trust comes solely
        // from the card certificate above.
        context.init(SSLUtils.createKeyManagers("./Certificates/keystore.jks", "<KEYSTORE_PASSWORD>", "<KEYSTORE_PASSWORD>"),
                tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port; `port()` reads it back through `getAddress()`.
        serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // Client authentication is mandatory, so a proxy on which `setTLS` was not applied
                // fails during the handshake instead of reaching the handler.
                SSLParameters parametres = context.getDefaultSSLParameters();
                parametres.setNeedClientAuth(true);
                params.setSSLParameters(parametres);
            }
        });
        serveur.createContext("/echo", echange -> {
            requete.set(new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reponse = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<ns2:echoResponse xmlns:ns2=\"urn:raltara:test\"><return>ok</return></ns2:echoResponse>"
                    + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            echange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            // The declared length equals the byte count of the UTF-8 response, so the client reads
            // exactly the envelope.
            echange.sendResponseHeaders(200, reponse.length);
            try (OutputStream out = echange.getResponseBody()) {
                out.write(reponse);
            }
        });
        serveur.start();
    }

    @AfterAll
    static void arreter() {
        serveur.stop(0);
    }

    /**
     * Builds a new proxy on each call, so TLS or header settings applied to one proxy are tested
     * separately from the next.
     */
    private static Echo port() {
        JaxWsProxyFactoryBean fabrique = new JaxWsProxyFactoryBean();
        fabrique.setServiceClass(Echo.class);
        fabrique.setAddress("https://localhost:" + serveur.getAddress().getPort() + "/echo");
        return (Echo) fabrique.create();
    }

    @Test
    void requeteMunieDuVihf() throws Exception {
        Echo port = port();
        VIHFManager.AddVIHF(port, carte);
        VIHFManager.setTLS(port, carte);
        assertEquals("ok", port.echo("bonjour"));
        String envoyee = requete.get();
        // Matches only the `:Security` and `:Assertion` suffixes, so any namespace prefix chosen
        // by the serializer passes; the body is shown on failure.
        assertTrue(envoyee.contains(":Security") && envoyee.contains(":Assertion"), envoyee);
        assertTrue(envoyee.contains("899700000001</saml2:NameID>"), envoyee);
        assertTrue(envoyee.contains("SM54</saml2:AttributeValue>"), envoyee);
    }

    @Test
    void poigneeDeMainAvecLeCertificatDeLaCarte() throws Exception {
        // Starts from cleared parameters; a proxy without `setTLS` presents no client certificate,
        // and the refused handshake surfaces as `WebServiceException`.
        VIHFManager.ClearParameters();
        assertThrows(WebServiceException.class, () -> port().echo("sans TLS"));

        Echo premier = port();
        VIHFManager.setTLS(premier, carte);
        assertEquals("ok", premier.echo("avec TLS"));

        // Proxy properties are written only after a first `setTLS`; the second proxy still works
        // and `https.proxyHost` stays unset, showing the earlier parameters are reused rather than
        // read again.
        Properties.setClientPropertiesFile("PROXY_HOST", "proxy.invalid");
        Properties.setClientPropertiesFile("PROXY_PORT", "3128");
        Echo second = port();
        VIHFManager.setTLS(second, carte);
        assertEquals("ok", second.echo("paramètres repris"));
        assertEquals(null, System.getProperty("https.proxyHost"));

        // After clearing, `setTLS` reads the client properties again and copies the proxy settings
        // into the system properties checked below.
        VIHFManager.ClearParameters();
        VIHFManager.setTLS(port(), carte);
        assertEquals("proxy.invalid", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        // Removes the proxy system properties so that later HTTPS connections in the same JVM are
        // not sent to the `.invalid` host, which never resolves.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
