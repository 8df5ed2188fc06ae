/*
 * Adds a wsse:Security header to each outbound SOAP message, holding a SAML 2.0 assertion built
 * from the CPS card certificates. handleMessage filters on the outbound flag and creates the
 * header if it is missing. It then calls addAssertion, which takes the issuer and CN from the
 * first authentication certificate, stamps a one-hour validity window and adds two attributes
 * through addAttribute. Inbound messages and faults pass through unchanged. Any SOAP or
 * name-parsing failure is logged and rethrown as a RuntimeException.
 */
package dmp.vihf;

import dmp.CPSCard;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * La classe VIHFClientHandler ajoute le VIHF à chaque message SOAP sortant : un en-tête wsse:Security
 * portant une assertion SAML 2.0 dont le sujet est le certificat d'authentification de la carte CPS.
 */
public class VIHFClientHandler implements SOAPHandler<SOAPMessageContext> {

    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";

    private static final Logger log = LogManager.getLogger(VIHFClientHandler.class);

    /**
     * pkcs11 : carte CPS fournissant le certificat d'authentification
     */
    protected final CPSCard pkcs11;

    public VIHFClientHandler(CPSCard pkcs11) {
        this.pkcs11 = pkcs11;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Boolean.TRUE.equals makes a missing outbound property (null) count as inbound, instead
        // of failing on unboxing.
        if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
            try {
                SOAPMessage message = context.getMessage();
                SOAPHeader header = message.getSOAPHeader();
                // A message may have no header element, so one is added to the envelope to give
                // the Security element a parent.
                if (header == null) {
                    header = message.getSOAPPart().getEnvelope().addHeader();
                }
                SOAPElement security = header.addChildElement("Security", "wsse", WSSE);
                addAssertion(security);
                // saveChanges is called after editing so the new header is part of the message
                // when it is serialized.
                message.saveChanges();
            } catch (SOAPException | InvalidNameException e) {
                log.error("ajout du VIHF impossible", e);
                // handleMessage cannot declare checked exceptions, so the failure is rethrown
                // unchecked to leave the handler.
                throw new RuntimeException(e);
            }
        }
        // Returning true lets the handler chain go on, in both directions.
        return true;
    }

    /**
     * addAssertion : ajoute l'assertion SAML construite à partir de la carte.
     */
    protected SOAPElement addAssertion(SOAPElement security) throws SOAPException, InvalidNameException {
        // Index 0 of the chain is used as the card's own certificate. Its issuer name fills
        // Issuer, and its CN fills both NameID and the subject-id attribute.
        X509Certificate certificate = pkcs11.getAuthentificationCertificateChain()[0];
        String cn = getCN(certificate);
        Instant now = Instant.now();

        SOAPElement assertion = security.addChildElement("Assertion", "saml2", SAML2);
        // The random UUID gets a leading underscore because an XML ID may not start with a digit,
        // and a UUID can.
        assertion.setAttribute("ID", "_" + UUID.randomUUID());
        assertion.setAttribute("IssueInstant", now.toString());
        assertion.setAttribute("Version", "2.0");
        assertion.addChildElement("Issuer", "saml2").addTextNode(certificate.getIssuerX500Principal().getName());
        assertion.addChildElement("Subject", "saml2").addChildElement("NameID", "saml2")
                .addTextNode(cn);
        SOAPElement conditions = assertion.addChildElement("Conditions", "saml2");
        conditions.setAttribute("NotBefore", now.toString());
        // Both bounds come from the same now, so the window is exactly one hour. For example, an
        // assertion issued at 10:00:00Z has NotOnOrAfter 11:00:00Z.
        conditions.setAttribute("NotOnOrAfter", now.plus(1, ChronoUnit.HOURS).toString());
        SOAPElement attributes = assertion.addChildElement("AttributeStatement", "saml2");
        addAttribute(attributes, "urn:oasis:names:tc:xspa:1.0:subject:subject-id", cn);
        // Secteur_Activite is read from the signature certificate, not from the authentication
        // certificate used above.
        addAttribute(attributes, "Secteur_Activite",
                CPSCard.tryLireSpecialiteFromCertif(pkcs11.getSignatureCertificate()));
        return assertion;
    }

    /**
     * Appends one saml2:Attribute with the given Name and a single AttributeValue text node; the
     * saml2 prefix resolves to the namespace declared on the assertion element.
     */
    private static void addAttribute(SOAPElement statement, String name, String value) throws SOAPException {
        SOAPElement attribute = statement.addChildElement("Attribute", "saml2");
        attribute.setAttribute("Name", name);
        attribute.addChildElement("AttributeValue", "saml2").addTextNode(value);
    }

    private static String getCN(X509Certificate certificate) throws InvalidNameException {
        // Parses the subject DN and returns the value of the first RDN whose type is CN, ignoring
        // case. With no CN it returns an empty string, which would leave NameID and subject-id
        // empty.
        for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return rdn.getValue().toString();
            }
        }
        return "";
    }

    @Override
    public Set<QName> getHeaders() {
        // The handler declares no header as understood.
        return Collections.emptySet();
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }
}
