/*
 * In-process integration tests: one server is started through main with "startserver" against a
 * stub CFUSION_HOME that registers one live fake node and one port where nothing listens. Every
 * test talks to it over HTTP. A request names its sender with hostname and hostport query
 * parameters; the helpers add those, send form-encoded bodies, and compare answers with the
 * released files in the stub home. All tests share the server and the ccsstore directory in the
 * working directory, so each uses its own environment name (fall, store, same, ...) to keep its
 * versions apart.
 */
package coldfusion.centralconfig.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.restfb.json.JsonObject;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CentralConfigServerTest {
    private static final HttpClient client = HttpClient.newHttpClient();
    private static TestSupport.Node node;
    private static int deadNodePort;
    private static Path home;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        node = new TestSupport.Node();
        // A free port that is registered as a node but has no listener, so the health check should
        // report it down.
        deadNodePort = TestSupport.freePort();
        int port = TestSupport.freePort();
        home = TestSupport.cfusionHome(Paths.get("cfusion"), port, node.port(), deadNodePort);
        // Wipes ccsstore left by earlier runs so version numbers start fresh; reverse order
        // deletes files before their directories.
        if (Files.exists(Paths.get("ccsstore"))) {
            try (Stream<Path> files = Files.walk(Paths.get("ccsstore"))) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        // Set as a system property of this JVM, unlike the environment variable the CLI test
        // passes to its child process.
        System.setProperty("CFUSION_HOME", home.toString());
        CentralConfigServer.main(new String[]{"startserver"});
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopServer() {
        CentralConfigServer.stopServer();
        node.close();
    }

    private static HttpResponse<String> call(String method, String path, int hostport, String form) throws Exception {
        String query = (path.contains("?") ? "&" : "?") + "hostname=127.0.0.1&hostport=" + hostport;
        // The 10-second timeout makes a hung server fail the test instead of blocking it.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path + query)).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, HttpRequest.BodyPublishers.ofString(form)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String get(String path) throws Exception {
        return call("GET", path, node.port(), "").body();
    }

    private static String store(String env, String data, String key, String value, String oldvalue) throws Exception {
        // Only data is URL-encoded; value and oldvalue are plain words or numbers in these tests.
        // The environment name appears twice in the path.
        String form = "data=" + URLEncoder.encode(data, StandardCharsets.UTF_8) + "&value=" + value + "&oldvalue=" + oldvalue;
        return call("POST", "/neo/c1/" + env + "/" + env + "/-1/neo-mail.xml?serverid=7&username=admin&key=" + key,
                node.port(), form).body();
    }

    private static String released(String file) throws Exception {
        // Files from the stub home, which the tests expect a new environment to start from.
        return Files.readString(home.resolve(file));
    }

    @Test
    void startCreatesStatusAndSendsCcsup() {
        assertTrue(Files.exists(home.resolve("lib/ccs/status")));
        assertTrue(node.requests.contains("GET /ccs?action=ccsup "));
    }

    @Test
    void requestsMustNameARegisteredNode() throws Exception {
        assertEquals(200, call("GET", "/health/", node.port(), "").statusCode());
        // hostport 1 names no registered node, and the server must answer 403.
        assertEquals(403, call("GET", "/health/", 1, "").statusCode());
        try (Socket other = new Socket("127.0.0.1", CentralConfigServer.getCCSPort(),
                InetAddress.getByName("127.0.0.2"), 0); InputStream in = other.getInputStream()) {
            other.getOutputStream().write(("GET /health/?hostname=127.0.0.1&hostport=" + node.port()
                    + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).startsWith("HTTP/1.1 403"));
        }
    }

    @Test
    void newEnvironmentStartsFromReleasedFiles() throws Exception {
        // Released files come from different folders: neo-runtime.xml from lib, jvm.config from
        // bin, quartz.properties from lib/quartz.
        assertEquals(released("lib/neo-runtime.xml"), get("/neo/c1/fetch/-1/neo-runtime.xml"));
        assertEquals(released("bin/jvm.config"), get("/neo/c1/fetch/1/jvm.config"));
        assertEquals(released("lib/quartz/quartz.properties"), get("/neo/c1/fetch/1/quartz.properties"));
    }

    @Test
    void latestVersionAndFallBackToEarlierVersion() throws Exception {
        get("/neo/c1/fall/-1/neo-mail.xml");
        // A hand-made version 2 holding only neo-mail.xml: -1 must return it, version 1 the
        // released file, and version 2's missing neo-runtime.xml falls back to the released copy.
        Files.createDirectories(Paths.get("ccsstore/c1/fall/2"));
        Files.writeString(Paths.get("ccsstore/c1/fall/2/neo-mail.xml"), "<mail>2</mail>");
        assertEquals("<mail>2</mail>", get("/neo/c1/fall/-1/neo-mail.xml"));
        assertEquals(released("lib/neo-mail.xml"), get("/neo/c1/fall/1/neo-mail.xml"));
        assertEquals(released("lib/neo-runtime.xml"), get("/neo/c1/fall/2/neo-runtime.xml"));
    }

    @Test
    void storeKeepsVersionRecordsChangeAndBroadcasts() throws Exception {
        Thread.sleep(2100); // more than 2 s after the last store
        get("/neo/c1/store/-1/neo-mail.xml");
        // Both stores are expected to answer 2: the first makes version 2, and the second, within
        // 2 s, replaces its content there; changes.txt keeps both keys.
        assertEquals("2", store("store", "<mail>a</mail>", "server", "b", "a"));
        assertEquals("2", store("store", "<mail>b</mail>", "port", "26", "25"));
        assertEquals("<mail>b</mail>", Files.readString(Paths.get("ccsstore/c1/store/2/neo-mail.xml")));
        String changes = Files.readString(Paths.get("ccsstore/c1/store/2/changes.txt"));
        assertTrue(changes.contains("\"key\":\"server\"") && changes.contains("\"key\":\"port\""), changes);
        // The stored content is expected to reach the node as a POST to /ccs naming the module and
        // serverid.
        assertTrue(node.requests.contains("POST /ccs?module=neo-mail.xml&serverid=7 <mail>b</mail>"));
    }

    @Test
    void unchangedContentAndEqualValuesAreNotStored() throws Exception {
        get("/neo/c1/same/-1/neo-mail.xml");
        // Content equal to the released file is expected to give "-2"; a value change of 25 to
        // 25.0 gives "1". The later checks show neither store made a new version.
        assertEquals("-2", store("same", released("lib/neo-mail.xml"), "server", "b", "a"));
        assertEquals("1", store("same", "<mail>c</mail>", "port", "25", "25.0"));
        assertEquals(released("lib/neo-mail.xml"), get("/neo/c1/same/-1/neo-mail.xml"));
        assertEquals("1", call("POST", "/latestversion/c1/same", node.port(), "").body());
    }

    @Test
    void fileOfNoVersionIsStored() throws Exception {
        // "<new/>" already URL-encoded, for a file name with no released copy.
        String form = "data=%3Cnew%2F%3E&value=b&oldvalue=a";
        assertEquals(200, call("POST", "/neo/c1/new/new/-1/neo-new.xml?serverid=7&username=admin&key=k",
                node.port(), form).statusCode());
        assertEquals("<new/>", get("/neo/c1/new/-1/neo-new.xml"));
    }

    @Test
    void versionsListRecordedChanges() throws Exception {
        // No fetch first: the store alone must create the environment before its versions are
        // listed.
        store("hist", "<mail>h</mail>", "timeout", "60", "30");
        String versions = get("/versions/c1/hist");
        assertTrue(versions.contains("\"key\":\"timeout\"") && versions.contains("\"username\":\"admin\""), versions);
    }

    @Test
    void deleteRemovesVersion() throws Exception {
        get("/neo/c1/del/-1/neo-mail.xml");
        // Version 1 exists from the fetch before it; the test expects "OK" and its directory to be
        // removed.
        assertEquals("OK", call("DELETE", "/versions/c1/del/1", node.port(), "").body());
        assertFalse(Files.exists(Paths.get("ccsstore/c1/del/1")));
    }

    @Test
    void actionIsRelayedToNodes() throws Exception {
        // The data field is expected to arrive at the node as param1, after action and serverid.
        call("POST", "/action/c1/dev?serverid=3&action=restart", node.port(), "data=now");
        assertTrue(node.requests.contains("POST /ccs?action=restart&serverid=3&param1=now "));
    }

    @Test
    void healthAnswersOk() throws Exception {
        assertEquals("OK", get("/health/"));
    }

    @Test
    void healthCheckFindsDownNodes() throws Exception {
        String down = "";
        // Polls up to 150 times every 100 ms, about 15 s, because the stub sets the check interval
        // to 1; only the dead node may be listed.
        for (int i = 0; i < 150 && !down.contains(":" + deadNodePort); i++) {
            Thread.sleep(100);
            down = get("/health/nodes");
        }
        assertEquals("127.0.0.1:" + deadNodePort, down.trim());
    }

    @Test
    void latestVersionIsTheHighestVersion() throws Exception {
        get("/neo/c1/latest/-1/neo-mail.xml");
        // An empty directory named 3 is enough to become the latest version.
        Files.createDirectories(Paths.get("ccsstore/c1/latest/3"));
        assertEquals("3", call("POST", "/latestversion/c1/latest", node.port(), "").body());
    }

    @Test
    void envVersionsListEnvironmentsAndConfiguredOnes() throws Exception {
        get("/neo/c2/uat/-1/neo-mail.xml");
        // Cluster c2 has only uat, made by the fetch; the three configured environments dev, qa
        // and prod still appear with empty lists, giving 4 keys.
        JsonObject envs = new JsonObject(get("/env/versions/c2"));
        assertEquals("[1]", envs.getJsonArray("uat").toString());
        assertEquals("[]", envs.getJsonArray("qa").toString());
        assertEquals(4, envs.length());
    }

    @Test
    void pathElementsLeavingTheStoreAreRefused() throws Exception {
        // "%2E%2E" is the encoded "..", expected to give 500 over HTTP; the direct call with
        // "../pom.xml" must throw.
        assertEquals(500, call("GET", "/neo/c1/dev/-1/%2E%2E", node.port(), "").statusCode());
        assertThrows(IllegalArgumentException.class,
                () -> CentralConfigServerUtil.fetchCFSettingFile("c1", "dev", "-1", "../pom.xml"));
    }

    @Test
    void discoveredNodesAreListedButNotAdmitted() throws Exception {
        int port = TestSupport.freePort();
        // The discovered node shows up only in getNodes(true), and a request naming it is still
        // refused with 403.
        CentralConfigServerUtil.addDiscoveredNodes("127.0.0.1:" + port);
        assertTrue(Arrays.stream(CentralConfigServerManager.getNodes(true))
                .anyMatch(n -> n.getServerWithPort().equals("127.0.0.1:" + port)));
        assertFalse(Arrays.stream(CentralConfigServerManager.getNodes(false))
                .anyMatch(n -> n.getServerWithPort().equals("127.0.0.1:" + port)));
        assertEquals(403, call("GET", "/health/", port, "").statusCode());
    }
}
