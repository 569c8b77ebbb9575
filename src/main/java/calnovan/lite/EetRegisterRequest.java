/*
 * Builds one EET sale message and the codes that go with it. The Builder gathers header flags,
 * sale fields and a PKCS#12 store. The private constructor opens the store, fills any missing
 * header values and, when all six signed fields are present, computes PKP and BKP with the store's
 * key. generateSoapRequest then writes the header map, the data map and both codes into a SOAP
 * envelope and signs its Body with the same key and certificate, and sendRequest posts a given
 * string, usually that output, and returns the reply. The data map is the builder's own map
 * object, so setters called after build still change Data, though not the PKP already computed.
 */
package calnovan.lite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Datova zprava evidovane trzby (EET, schema v3): kody PKP a BKP, podepsana SOAP zprava a jeji
 * odeslani.
 */
public class EetRegisterRequest {
    /**
     * Namespace URIs used when building the envelope: EET schema v3, the SOAP 1.1 envelope, and
     * the WS-Security extension and utility schemas. X509_TOKEN is the ValueType written both on
     * the token and on the reference to it inside KeyInfo.
     */
    private static final String EET_NS = "http://fs.mfcr.cz/eet/schema/v3";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String X509_TOKEN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

    /**
     * Header attributes for Hlavicka, filled once by the constructor in the order uuid_zpravy,
     * dat_odesl, prvni_zaslani, overeni; the LinkedHashMap keeps that order when they are set as
     * attributes.
     */
    private final Map<String, String> hlavicka = new LinkedHashMap<>();
    private final Map<String, String> data;
    private final PrivateKey key;
    private final X509Certificate certificate;
    private String pkp;
    private String bkp;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Keeps setter call order, which becomes the order of the Data attributes; calling a
         * setter twice replaces the value but keeps its first position.
         */
        private final Map<String, String> data = new LinkedHashMap<>();
        /**
         * Null unless set; the constructor then uses a random UUID and the current time.
         */
        private String uuid_zpravy;
        private String dat_odesl;
        /**
         * First sending defaults to true and verification mode to false; both become the text true
         * or false in the header.
         */
        private boolean prvni_zaslani = true;
        private boolean overeni = false;
        private byte[] pkcs12;
        private String pkcs12password;

        private Builder set(String name, String value) {
            data.put(name, value);
            return this;
        }

        /** Amounts go to the message with a dot and two decimals: 100 gives 100.00. */
        private Builder amount(String name, String value) {
            // HALF_UP rounds a tie away from zero, so 1.005 gives 1.01 and -1.005 gives -1.01.
            // Text that BigDecimal cannot parse throws NumberFormatException right in the setter,
            // and null throws NullPointerException.
            return set(name, new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString());
        }

        /**
         * These four go to the builder's own fields and end up in Hlavicka; every other setter
         * writes to the data map and so to Data.
         */
        public Builder prvni_zaslani(boolean value) { prvni_zaslani = value; return this; }
        public Builder overeni(boolean value) { overeni = value; return this; }
        public Builder uuid_zpravy(String value) { uuid_zpravy = value; return this; }
        public Builder dat_odesl(String value) { dat_odesl = value; return this; }
        public Builder dic_popl(String value) { return set("dic_popl", value); }
        public Builder dic_poverujiciho(String value) { return set("dic_poverujiciho", value); }
        public Builder id_provoz(String value) { return set("id_provoz", value); }
        public Builder id_pokl(String value) { return set("id_pokl", value); }
        public Builder porad_cis(String value) { return set("porad_cis", value); }
        /**
         * Stored as given. PKP signs this exact text, so the same sale written in another date
         * form gives another PKP.
         */
        public Builder dat_trzby(String value) { return set("dat_trzby", value); }
        public Builder celk_trzba(String value) { return amount("celk_trzba", value); }
        public Builder zakl_dan1(String value) { return amount("zakl_dan1", value); }
        public Builder zakl_dan2(String value) { return amount("zakl_dan2", value); }
        public Builder zakl_dan3(String value) { return amount("zakl_dan3", value); }
        public Builder dan1(String value) { return amount("dan1", value); }
        public Builder dan2(String value) { return amount("dan2", value); }
        public Builder dan3(String value) { return amount("dan3", value); }
        public Builder cest_sluz(String value) { return amount("cest_sluz", value); }
        public Builder pouzit_zboz1(String value) { return amount("pouzit_zboz1", value); }
        public Builder pouzit_zboz2(String value) { return amount("pouzit_zboz2", value); }
        public Builder pouzit_zboz3(String value) { return amount("pouzit_zboz3", value); }
        public Builder urceno_cerp_zuct(String value) { return amount("urceno_cerp_zuct", value); }
        public Builder cerp_zuct(String value) { return amount("cerp_zuct", value); }
        public Builder rezim(String value) { return set("rezim", value); }
        public Builder pkcs12(byte[] value) { pkcs12 = value; return this; }
        public Builder pkcs12password(String value) { pkcs12password = value; return this; }

        /** Throws IllegalArgumentException when the PKCS#12 data can't be opened with the password. */
        public EetRegisterRequest build() throws GeneralSecurityException, IOException {
            return new EetRegisterRequest(this);
        }
    }

    private EetRegisterRequest(Builder b) throws GeneralSecurityException, IOException {
        // A null password throws NullPointerException here at toCharArray, and a null byte array
        // does so in the stream constructor below.
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = b.pkcs12password.toCharArray();
        try {
            store.load(new ByteArrayInputStream(b.pkcs12), password);
        } catch (IOException e) {
            // KeyStore.load reports a wrong password as an IOException caused by
            // UnrecoverableKeyException. Only that case becomes IllegalArgumentException; any
            // other read error is rethrown unchanged.
            if (e.getCause() instanceof UnrecoverableKeyException)
                throw new IllegalArgumentException(e.getMessage(), e);
            throw e;
        }
        // Uses whichever alias the store lists first, and an empty store throws
        // NoSuchElementException. The same password opens both the store and the key.
        String alias = store.aliases().nextElement();
        key = (PrivateKey) store.getKey(alias, password);
        certificate = (X509Certificate) store.getCertificate(alias);
        hlavicka.put("uuid_zpravy", b.uuid_zpravy != null ? b.uuid_zpravy : UUID.randomUUID().toString());
        hlavicka.put("dat_odesl", b.dat_odesl != null ? b.dat_odesl : formatDate(new Date()));
        hlavicka.put("prvni_zaslani", String.valueOf(b.prvni_zaslani));
        hlavicka.put("overeni", String.valueOf(b.overeni));
        data = b.data;
        // PKP signs dic_popl|id_provoz|id_pokl|porad_cis|dat_trzby|celk_trzba; BKP is the SHA-1 of
        // the PKP bytes. Both stay null when a part of that text is missing.
        List<String> parts = Stream.of("dic_popl", "id_provoz", "id_pokl", "porad_cis", "dat_trzby", "celk_trzba")
                .map(data::get).collect(Collectors.toList());
        // Returning here still leaves key, certificate and the header set, so generateSoapRequest
        // can be called on such a request.
        if (parts.contains(null))
            return;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // For the sale CZ00000019, 273, /5546/RO24, 0/6460/ZQ42, 2026-12-17T10:15:00+01:00, 34113
        // the signed text is those values joined by pipes. It ends in 34113.00 because the builder
        // has already scaled the amount.
        signature.update(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
        byte[] pkpBytes = signature.sign();
        // A 2048-bit RSA key gives a 256-byte signature, which Base64 turns into 344 characters
        // (86 groups of four).
        pkp = Base64.getEncoder().encodeToString(pkpBytes);
        // Signum 1 keeps a digest whose first bit is set from becoming negative, and %040X pads
        // back the leading zero digits the integer drops, so the result is always 40 upper-case
        // hex digits.
        String hex = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(pkpBytes)));
        // Adds a dash after every eight characters except the last group, so the 40 digits become
        // five groups of eight joined by four dashes.
        bkp = hex.replaceAll("(.{8})(?!$)", "$1-");
    }

    /** EET date form, e.g. 2026-12-17T10:15:00+01:00, in the system's time zone. */
    public static String formatDate(Date date) {
        // The xxx offset always has a colon and writes +00:00 rather than Z for UTC. Fractions of
        // a second are dropped, and the same instant gives different text on machines in different
        // zones.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] loadStream(InputStream in) throws IOException {
        // The stream is closed even when reading fails.
        try (in) {
            return in.readAllBytes();
        }
    }

    public String formatPkp() {
        return pkp;
    }

    public String formatBkp() {
        return bkp;
    }

    /**
     * Creates the element in the parent's document, or in the parent itself when that is the
     * Document, and appends it as the last child. Sibling order therefore follows call order:
     * Header before Body, and Hlavicka, Data, KontrolniKody in that order.
     */
    private static Element element(Node parent, String namespace, String name) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(doc.createElementNS(namespace, name));
    }

    /**
     * The SOAP envelope with the Trzba body, signed by WS-Security: the certificate as
     * BinarySecurityToken and an XML signature of the Body. Null when it can't be made.
     */
    public String generateSoapRequest() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().newDocument();
            Element envelope = element(doc, SOAP_NS, "soap:Envelope");
            // The DOM adds no xmlns attributes for elements made with createElementNS, so the
            // three prefixes are declared here on the root.
            envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:soap", SOAP_NS);
            envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsse", WSSE_NS);
            envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsu", WSU_NS);
            Element security = element(element(envelope, SOAP_NS, "soap:Header"), WSSE_NS, "wsse:Security");
            Element token = element(security, WSSE_NS, "wsse:BinarySecurityToken");
            token.setAttribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
            token.setAttribute("ValueType", X509_TOKEN);
            token.setAttributeNS(WSU_NS, "wsu:Id", "X509");
            token.setTextContent(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            Element body = element(envelope, SOAP_NS, "soap:Body");
            // This is the target of the #Body reference; it only counts as an ID once
            // setIdAttributeNS registers it before signing.
            body.setAttributeNS(WSU_NS, "wsu:Id", "Body");
            Element trzba = element(body, EET_NS, "Trzba");
            // Declares EET_NS as the default namespace so the unprefixed children below serialize
            // in it.
            trzba.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", EET_NS);
            // The bound receiver is evaluated once, so exactly one Hlavicka element is created and
            // appended before forEach runs. Each map entry then becomes one of its attributes, in
            // map order.
            hlavicka.forEach(element(trzba, EET_NS, "Hlavicka")::setAttribute);
            // Same pattern for Data: an empty map still yields an empty Data element, and only
            // fields that were set appear.
            data.forEach(element(trzba, EET_NS, "Data")::setAttribute);
            Element kody = element(trzba, EET_NS, "KontrolniKody");
            Element pkpElement = element(kody, EET_NS, "pkp");
            // Fixed labels describing how the constructor builds PKP: a SHA256withRSA signature
            // written as Base64.
            pkpElement.setAttribute("digest", "SHA256");
            pkpElement.setAttribute("cipher", "RSA2048");
            pkpElement.setAttribute("encoding", "base64");
            pkpElement.setTextContent(pkp);
            Element bkpElement = element(kody, EET_NS, "bkp");
            // Labels BKP as SHA-1 in hex, the dashed form made in the constructor.
            bkpElement.setAttribute("digest", "SHA1");
            bkpElement.setAttribute("encoding", "base16");
            bkpElement.setTextContent(bkp);

            // Signing comes only after the whole Body is built, because the reference digest
            // covers Body's canonical form and any later change to Body would no longer match.
            XMLSignatureFactory xml = XMLSignatureFactory.getInstance("DOM");
            // The #Body reference is digested with SHA-256 after exclusive canonicalization;
            // SignedInfo itself is canonicalized the same way and signed with RSA-SHA256.
            Reference reference = xml.newReference("#Body", xml.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(xml.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
            SignedInfo signedInfo = xml.newSignedInfo(
                    xml.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    xml.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            // Built in doc but not appended anywhere. Wrapping it in DOMStructure lets the signer
            // place it inside the new KeyInfo, where it points at the token by #X509 instead of
            // embedding the certificate again.
            Element tokenReference = doc.createElementNS(WSSE_NS, "wsse:SecurityTokenReference");
            Element tokenLink = element(tokenReference, WSSE_NS, "wsse:Reference");
            tokenLink.setAttribute("URI", "#X509");
            tokenLink.setAttribute("ValueType", X509_TOKEN);
            // The Signature element is appended as the last child of wsse:Security, after the
            // BinarySecurityToken.
            DOMSignContext context = new DOMSignContext(key, security);
            // Without registering wsu:Id as an ID attribute the #Body URI cannot be resolved and
            // signing throws, which this method turns into null.
            context.setIdAttributeNS(body, WSU_NS, "Id");
            xml.newXMLSignature(signedInfo, xml.getKeyInfoFactory().newKeyInfo(List.of(new DOMStructure(tokenReference))))
                    .sign(context);

            StringWriter out = new StringWriter();
            // Serializes with the default transformer settings, so no indentation is added;
            // whitespace inserted inside Body would change its canonical form and break the
            // digest.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** POSTs the SOAP message and returns the body of the answer, or null when it has none. */
    public String sendRequest(String requestBody, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // Needed before getOutputStream, which otherwise throws ProtocolException; a refused
        // connection surfaces there as IOException to the caller.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "http://fs.mfcr.cz/eet/OdeslaniTrzby");
        // Closing the stream completes the body before getResponseCode waits for the reply.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(requestBody.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above reads the error stream, so a reply sent with an error status is
        // still returned. getErrorStream can be null, which is treated as an empty body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] response = in == null ? new byte[0] : loadStream(in);
        // An empty body also gives null, the same as a missing one.
        return response.length == 0 ? null : new String(response, StandardCharsets.UTF_8);
    }
}
