package dmp.vihf;

import dmp.CPSCard;

/**
 * La classe NotSignedClientHandler ajoute le VIHF sans signer l'assertion SAML.
 */
public class NotSignedClientHandler extends VIHFClientHandler {

    public NotSignedClientHandler(CPSCard pkcs11) {
        super(pkcs11);
    }
}
