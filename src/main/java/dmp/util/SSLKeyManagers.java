/*
 * Presents one fixed certificate chain and private key to TLS as the only client credential, under
 * the alias "cps". Every client alias query or choice returns that alias, whatever key type,
 * issuers, socket or engine is passed in, and the chain and key lookups answer only for it. The
 * server-side alias methods return null, so this manager offers no server credential.
 */
package dmp.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Gestionnaire de clés TLS client sur la seule chaîne et la seule clé privée données (carte CPS).
 */
public class SSLKeyManagers extends X509ExtendedKeyManager {

    private static final String ALIAS = "cps";

    private final X509Certificate[] chain;
    private final PrivateKey privateKey;

    public SSLKeyManagers(X509Certificate[] chain, PrivateKey privateKey) {
        this.chain = chain;
        this.privateKey = privateKey;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {ALIAS};
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return ALIAS;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return ALIAS;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // Any alias other than "cps" gets null here, so only the alias this manager hands out
        // resolves to a chain or key.
        return ALIAS.equals(alias) ? chain : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return ALIAS.equals(alias) ? privateKey : null;
    }
}
