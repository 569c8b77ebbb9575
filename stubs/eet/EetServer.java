// Stand-in for the EET registration service (prod.eet.cz), which can't be reached from these
// machines; it is no part of calnovan. Start: java stubs/eet/EetServer.java PORT
// It checks each message as the service does and answers with an Odpoved computed from it.
package eet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EetServer {
    public static final String PATH = "/eet/services/EETServiceSOAP/v3";
    private static final String EET_NS = "http://fs.mfcr.cz/eet/schema/v3";
    private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final Map<Integer, String> CHYBY = Map.of(
            0, "Datovou zpravu evidovane trzby v overovacim modu se podarilo zpracovat",
            3, "XML zprava nevyhovela kontrole XML schematu",
            4, "Neplatny podpis SOAP zpravy",
            5, "Neplatny kontrolni bezpecnostni kod poplatnika (BKP)",
            6, "DIC poplatnika ma chybnou strukturu");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("EET stand-in: http://localhost:" + args[0] + PATH);
    }

    /** Serves on the loopback address until stopped; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            byte[] answer = answer(exchange.getRequestBody()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static Element first(Document doc, String namespace, String name) {
        return (Element) doc.getElementsByTagNameNS(namespace, name).item(0);
    }

    static String answer(InputStream message) {
        String uuid = "", bkp = "";
        int kod;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(message);
            Element hlavicka = first(doc, EET_NS, "Hlavicka"), data = first(doc, EET_NS, "Data");
            uuid = hlavicka.getAttribute("uuid_zpravy");
            bkp = first(doc, EET_NS, "bkp").getTextContent();
            byte[] pkp = Base64.getDecoder().decode(first(doc, EET_NS, "pkp").getTextContent());
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(first(doc, "*", "BinarySecurityToken").getTextContent())));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(certificate);
            signature.update(Stream.of("dic_popl", "id_provoz", "id_pokl", "porad_cis", "dat_trzby", "celk_trzba")
                    .map(data::getAttribute).collect(Collectors.joining("|")).getBytes(StandardCharsets.UTF_8));
            String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(pkp)));
            kod = !bodySigned(doc, certificate) || !signature.verify(pkp) ? 4
                    : !bkp.equals(sha1.replaceAll("(.{8})(?!$)", "$1-")) ? 5
                    : !data.getAttribute("dic_popl").matches("CZ[0-9]{8,10}") ? 6
                    : hlavicka.getAttribute("overeni").equals("true") ? 0 : -1;
        } catch (Exception e) {
            kod = 3;
        }
        String cas = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(ZonedDateTime.now());
        String fik = UUID.randomUUID() + String.format("-%02x", ThreadLocalRandom.current().nextInt(256));
        // The reply carries no signature here, whereas the real EET service signs its replies with
        // WS-Security.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><eet:Odpoved xmlns:eet=\"" + EET_NS + "\">"
                + String.format("<eet:Hlavicka uuid_zpravy=\"%s\" bkp=\"%s\" %s=\"%s\"/>", uuid, bkp, kod < 0 ? "dat_prij" : "dat_odmit", cas)
                + (kod < 0 ? "<eet:Potvrzeni fik=\"" + fik + "\"/>" : "<eet:Chyba kod=\"" + kod + "\">" + CHYBY.get(kod) + "</eet:Chyba>")
                + "</eet:Odpoved></soapenv:Body></soapenv:Envelope>";
    }

    /** The XML signature validates with the certificate and covers the SOAP Body. */
    private static boolean bodySigned(Document doc, X509Certificate certificate) {
        try {
            Element body = first(doc, "http://schemas.xmlsoap.org/soap/envelope/", "Body");
            DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), first(doc, XMLSignature.XMLNS, "Signature"));
            context.setIdAttributeNS(body, WSU_NS, "Id");
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            return signature.validate(context) && signature.getSignedInfo().getReferences().stream()
                    .anyMatch(r -> ("#" + body.getAttributeNS(WSU_NS, "Id")).equals(r.getURI()));
        } catch (Exception e) {
            return false;
        }
    }
}
