/*
 * Checks EetRegisterRequest against the JDK's own verifiers, using the certificate from the same
 * eet.p12 resource. PKP is verified with Signature over the pipe-joined sale fields, and BKP by
 * recomputing SHA-1 and grouping it a second way. The SOAP output is parsed back and its XML
 * signature validated.
 */
package calnovan.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EetRegisterRequestTest {
    private static final String PASSWORD = "eet-heslo";

    private static byte[] pkcs12() throws Exception {
        return EetRegisterRequest.loadStream(EetRegisterRequestTest.class.getResourceAsStream("/eet.p12"));
    }

    private static Certificate certificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pkcs12()), PASSWORD.toCharArray());
        // Assumes the entry is named eet, whereas the class itself takes whichever alias comes
        // first.
        return store.getCertificate("eet");
    }

    private static EetRegisterRequest request() throws Exception {
        return EetRegisterRequest.builder().dic_popl("CZ00000019").id_provoz("273").id_pokl("/5546/RO24")
                .porad_cis("0/6460/ZQ42").dat_trzby("2026-12-17T10:15:00+01:00").celk_trzba("34113")
                .rezim("0").pkcs12(pkcs12()).pkcs12password(PASSWORD).build();
    }

    @Test
    public void pkpSignsTheSaleAndBkpIsSha1OfPkp() throws Exception {
        EetRegisterRequest request = request();
        byte[] pkp = Base64.getDecoder().decode(request.formatPkp());
        assertEquals(344, request.formatPkp().length());

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate());
        signature.update("CZ00000019|273|/5546/RO24|0/6460/ZQ42|2026-12-17T10:15:00+01:00|34113.00"
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(pkp));

        String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(pkp)));
        // The \G lookbehind splits the 40 hex digits into five 8-character chunks, which are
        // joined with dashes as an independent route to the class's format.
        assertEquals(String.join("-", sha1.split("(?<=\\G.{8})")), request.formatBkp());
    }

    @Test
    public void generatedMessageSignatureValidates() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                request().generateSoapRequest().getBytes(StandardCharsets.UTF_8)));
        // Parsing does not mark wsu:Id as an ID, so it is registered again before validation, just
        // as when signing.
        Element body = (Element) doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        DOMValidateContext context = new DOMValidateContext(certificate().getPublicKey(),
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        context.setIdAttributeNS(body, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
        // validate checks both the signature value and the digest of the referenced Body.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }
}
