/*
 * Integration tests that launch CentralConfigServer's main in a new JVM with the test's class
 * path, working directory "cli" and CFUSION_HOME pointing at a stub home, with all output sent to
 * a file. The @BeforeAll method plays one interactive session from a fixed script and saves its
 * output and the requests the fake node got; most tests only inspect those saved results. One test
 * runs commands given as arguments.
 */
package coldfusion.centralconfig.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the command line, run as the program is run: a process of its own
class CCSCliTest {
    private static final Path dir = Paths.get("cli");
    private static TestSupport.Node node;
    private static int port;
    private static Path home;
    private static String interactiveOutput;
    private static List<String> interactiveRequests;

    @BeforeAll
    static void runInteractively() throws Exception {
        node = new TestSupport.Node();
        port = TestSupport.freePort();
        home = TestSupport.cfusionHome(dir.resolve("cfusion"), port, node.port());
        Process process = start("interactive");
        // The first stopserver meets a stopped server, the second startserver meets a started one,
        // foo is unknown, and the help after exit must never run.
        process.getOutputStream().write(
                "stopserver\nstartserver\nstartserver\nlistnodes\nhelp\nfoo\nstopserver\nexit\nhelp\n".getBytes());
        // Closing standard input gives readLine a null, so the process ends even if exit were not
        // read.
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        interactiveOutput = Files.readString(dir.resolve("interactive.out"));
        // Copy, then clear, so that await in the argument test sees only requests made after the
        // session.
        interactiveRequests = new ArrayList<>(node.requests);
        node.requests.clear();
    }

    @AfterAll
    static void stopNode() {
        node.close();
    }

    private static Process start(String name, String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child sees the same compiled
        // classes.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CentralConfigServer.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into the same .out file, so stack traces show up in the
        // asserted text.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(name + ".out").toFile());
        builder.environment().put("CFUSION_HOME", home.toString());
        return builder.start();
    }

    @Test
    void promptReadsCommandsUntilExit() {
        // Split with limit -1 keeps trailing empty strings, so pieces minus one counts every
        // prompt: one at start plus one after each of the seven commands before exit gives 8.
        assertEquals(8, interactiveOutput.split("ccsserver>", -1).length - 1, interactiveOutput);
    }

    @Test
    void startserverPrintsPortOrThatItIsStarted() {
        // The trailing newline stops port 850 from matching "started on port 8500".
        assertTrue(interactiveOutput.contains("started on port " + port + "\n"), interactiveOutput);
        assertTrue(interactiveOutput.contains("already started"), interactiveOutput);
        assertTrue(interactiveRequests.contains("GET /ccs?action=ccsup "));
    }

    @Test
    void stopserverStopsOnlyAStartedServer() {
        assertTrue(interactiveOutput.indexOf("is not started") < interactiveOutput.indexOf("started on port"));
        assertTrue(interactiveOutput.contains("Central Config Server stopped"), interactiveOutput);
        assertTrue(interactiveRequests.contains("GET /ccs?action=ccsdown "));
        assertFalse(Files.exists(home.resolve("lib/ccs/status")));
    }

    @Test
    void listnodesListsRegisteredNodes() {
        assertTrue(interactiveOutput.contains("127.0.0.1:" + node.port() + "\n"), interactiveOutput);
    }

    @Test
    void helpListsCommandsAndUnknownCommandIsNamed() {
        for (String command : List.of("startserver", "stopserver", "listnodes", "help", "exit")) {
            assertTrue(interactiveOutput.contains(command + "  "), command);
        }
        assertTrue(interactiveOutput.contains("Unknown command: foo"), interactiveOutput);
    }

    @Test
    void argumentsRunOneCommandAndStartserverKeepsRunning() throws Exception {
        // A non-startserver argument must let the process end on its own, which waitFor checks.
        Process listnodes = start("listnodes", "listnodes");
        assertTrue(listnodes.waitFor(30, TimeUnit.SECONDS));
        assertTrue(Files.readString(dir.resolve("listnodes.out")).contains("127.0.0.1:" + node.port()));

        Process server = start("startserver", "startserver");
        try {
            assertTrue(node.await("GET /ccs?action=ccsup "));
            // waitFor returning false after 2 s shows that startserver left the process running.
            assertFalse(server.waitFor(2, TimeUnit.SECONDS));
        } finally {
            server.destroy();
        }
        // After destroy the test expects ccsdown to reach the node and the status file to be
        // removed.
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertTrue(node.await("GET /ccs?action=ccsdown "));
        assertFalse(Files.exists(home.resolve("lib/ccs/status")));
    }
}
