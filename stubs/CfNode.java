// Stand-in for a ColdFusion node, not ColdFusion: run as `java stubs/CfNode.java <port>`.
// Listens on loopback, answers every request on /<context>/ccs or /ccs with 200 and prints what came.

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class CfNode {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            boolean ccs = exchange.getRequestURI().getPath().endsWith("/ccs");
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : "\n" + body));
            exchange.sendResponseHeaders(ccs ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        System.out.println("stand-in ColdFusion node on 127.0.0.1:" + args[0]);
    }
}
