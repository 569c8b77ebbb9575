/*
 * Runs Calnovan.main end to end against a local HTTP server from EetServer, started once on a free
 * port for the whole class. Before each test the eet.url system property is pointed at that server
 * and a fresh temporary folder is taken. run writes the input file there, copies the eet.p12 test
 * resource beside it, calls main with the folder and the file, and reads VYSLEDEK.TXT back from
 * the folder. The last test instead points eet.url at a closed port and captures System.out.
 */
package calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import eet.EetServer;

/** The jobs, each through Calnovan.main against the EET stand-in. */
public class CalnovanTest {
    private static final String HEX = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static HttpServer service;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path dir;

    @BeforeClass
    public static void startService() throws Exception {
        service = EetServer.start(0);
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    @Before
    public void pointAtService() {
        // Set before every test because the last test points it at a closed port, and no other
        // test may inherit that.
        System.setProperty("eet.url", "http://localhost:" + service.getAddress().getPort() + EetServer.PATH);
        dir = folder.getRoot().toPath();
    }

    /** Writes UCTOEET.UUU (values given first win), runs the client and returns the result file's lines. */
    private List<String> run(String certificate, String password, String... values) throws Exception {
        // REPLACE_EXISTING because some tests call run twice in the same folder.
        Files.copy(getClass().getResourceAsStream("/eet.p12"), dir.resolve("eet.p12"), StandardCopyOption.REPLACE_EXISTING);
        // The first three lines are the result path, the certificate path and its password. The
        // result is read from the given folder, not from C:\.
        List<String> lines = new ArrayList<>(List.of("C:\\VYSLEDEK.TXT", certificate, password));
        lines.addAll(List.of(values));
        lines.addAll(List.of("dic_popl=\"CZ00000019\"", "id_provoz=\"273\"", "id_pokl=\"/5546/RO24\"",
                "porad_cis=\"0/6460/ZQ42\"", "dat_trzby=\"17.12.2026 10:15:00\"", "celk_trzba=\"34113.00\"", "rezim=\"0\""));
        Files.write(dir.resolve("UCTOEET.UUU"), lines);
        Calnovan.main(new String[] {dir.toString(), dir.resolve("UCTOEET.UUU").toString()});
        Path result = dir.resolve("VYSLEDEK.TXT");
        // With no result file the list is empty, so a later get(5) fails the test with
        // IndexOutOfBoundsException.
        return Files.exists(result) ? Files.readAllLines(result) : List.of();
    }

    @Test
    public void registersSale() throws Exception {
        List<String> result = run("C:\\eet.p12", "eet-heslo");
        assertEquals(8, result.size());
        assertTrue(result.get(0).matches(HEX + "-[0-9a-f]{2}"));
        assertTrue(result.get(1).matches("([0-9A-F]{8}-){4}[0-9A-F]{8}"));
        assertFalse(result.get(2).isEmpty());
        assertTrue(result.get(3).matches(HEX));
        assertEquals("", result.get(5));
        assertEquals(344, (result.get(6) + result.get(7)).length());
        List<String> log = Files.readAllLines(dir.resolve("UCTOEET.LOG"));
        assertEquals(1, log.size());
        // Exactly one log line, carrying this sale's FIK and BKP.
        assertTrue(log.get(0).contains("; fik=" + result.get(0) + "; bkp=" + result.get(1) + ";"));
    }

    @Test
    public void verificationModeGetsCodeZero() throws Exception {
        List<String> result = run("C:\\eet.p12", "eet-heslo", "overeni=\"true\"");
        assertEquals("", result.get(0));
        assertEquals("", result.get(3));
        assertEquals("0 Datovou zpravu evidovane trzby v overovacim modu se podarilo zpracovat", result.get(5));
    }

    @Test
    public void rejectedSaleWritesCodeAndText() throws Exception {
        // This dic_popl comes before the default one and so wins. It fails the server's check of
        // CZ plus 8 to 10 digits, which gives code 6.
        List<String> result = run("C:\\eet.p12", "eet-heslo", "dic_popl=\"CZ123\"");
        assertEquals("", result.get(0));
        assertEquals("6 DIC poplatnika ma chybnou strukturu", result.get(5));
    }

    @Test
    public void certificateErrorsAreWrittenAndNothingIsSent() throws Exception {
        assertEquals("Chyba - Certifikat nebyl nalezen!", run("C:\\chybi.p12", "eet-heslo").get(5));
        assertEquals("Chyba - heslo pro zadany certifikat je nespravne!", run("C:\\eet.p12", "spatne").get(5));
        // Neither certificate error may leave a log file behind.
        assertFalse(Files.exists(dir.resolve("UCTOEET.LOG")));
    }

    @Test
    public void unreadableFileAndUnreachableServiceAreReported() throws Exception {
        int closedPort;
        // Binds a free port and closes it straight away, so connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("eet.url", "http://localhost:" + closedPort + EetServer.PATH);
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The missing CHYBI.UUU must be reported on the console; after that, a normal run must
            // fail to connect.
            Calnovan.main(new String[] {dir.toString(), dir.resolve("CHYBI.UUU").toString()});
            assertTrue(run("C:\\eet.p12", "eet-heslo").get(5).startsWith("Chyba - Connection refused"));
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("Chyba cteni souboru: " + dir.resolve("CHYBI.UUU")));
        assertTrue(out.toString().contains("Pripojuji se...\nChyba: "));
    }
}
