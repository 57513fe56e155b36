/*
 * Helpers shared by both server test classes: free loopback ports, a throwaway CFUSION_HOME copied
 * from stubs/cfusion, and an in-process HTTP server that plays a node and records what it
 * receives. cfusionHome rewrites server.properties and nodes.properties, so the server under test
 * listens on the chosen port, checks nodes every second and knows the given node ports.
 */
package coldfusion.centralconfig.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

class TestSupport {
    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; closing the socket on return frees it for the
        // caller to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    // a copy of stubs/cfusion in dir: the server on ccsPort (loopback), the given nodes registered on 127.0.0.1
    static Path cfusionHome(Path dir, int ccsPort, int... nodePorts) throws IOException {
        // The basedir system property must be set, or Paths.get gets null and throws.
        Path stub = Paths.get(System.getProperty("basedir"), "stubs", "cfusion");
        try (Stream<Path> files = Files.walk(stub)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk yields each directory before its contents, so folders exist before
                // files are copied into them; toString lets the relative path resolve against dir.
                Path target = dir.resolve(stub.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets a later run reuse the same directory.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.writeString(dir.resolve("lib/ccs/server.properties"), "port=" + ccsPort
                + "\nhost=127.0.0.1\nloglevel=audit\nenvironments=dev,qa,prod\nnodeshealthcheckinterval=1\n");
        List<String> nodes = new ArrayList<>();
        for (int port : nodePorts) {
            // Ports are written as JSON strings, which CentralConfigServerManager.getNodes reads
            // with optString and parseInt.
            nodes.add("{\"server\":\"127.0.0.1\",\"port\":\"" + port + "\",\"jeecontext\":\"\",\"ccssecretkey\":\"test\"}");
        }
        // With no ports this writes "[]", an empty node list.
        Files.writeString(dir.resolve("lib/ccs/nodes.properties"), "[" + String.join(",", nodes) + "]");
        return dir.toAbsolutePath();
    }

    // stands for a ColdFusion node on loopback: records "METHOD uri body" of each request
    static class Node implements AutoCloseable {
        /**
         * Copy-on-write list, because server threads add requests while the test thread reads
         * them.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        Node() throws IOException {
            // Port 0 binds any free loopback port; a backlog of 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes());
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                // A length of -1 sends the 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }

        boolean await(String request) throws InterruptedException {
            // Waits up to 100 times 100 ms, about 10 s, before reporting whether the request came.
            for (int i = 0; i < 100 && !requests.contains(request); i++) {
                Thread.sleep(100);
            }
            return requests.contains(request);
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still running.
            server.stop(0);
        }
    }
}
