/*
 * Runs the central configuration HTTP server and the command line that drives it. main resolves
 * the lib folder, then hands the arguments to CCSCli. initServer reads host and port from
 * server.properties under that folder and starts Javalin. It then registers a shutdown hook and
 * adds a filter that rejects requests from unregistered nodes, plus routes that delegate to
 * CentralConfigServerUtil. Start and stop each send a ccsup or ccsdown GET to every registered
 * node. All state is static and shared, so setLib must run before startServer, and startServer
 * before anything that reads app.
 */
package coldfusion.centralconfig.server;

import static coldfusion.centralconfig.server.CentralConfigServerConstants.CONFIG_FOLDER;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.LOADPROFILE;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.PROFILE;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.REFRESH_CONTEXT;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.SERVER;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.VERSION;

import coldfusion.centralconfig.server.cli.CCSCli;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.fusesource.jansi.AnsiConsole;

public class CentralConfigServer {
    /**
     * Null until startServer runs; getCCSPort and stopServer dereference it, so they need a
     * started server.
     */
    private static Javalin app;
    /**
     * Set by setLib; startServer builds the server.properties path from it.
     */
    private static String lib = "";
    /**
     * Captured once at class load, so the startup banner shows that moment rather than the time
     * main runs.
     */
    private static LocalDateTime currentDateTime = LocalDateTime.now();

    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * startServer sets this to "started" and stopServer sets it back.
     */
    private static String status = "stopped";
    /**
     * Keyed by resolved host name; entries are added once a host passes validateHost and are never
     * removed, so later requests from that host skip the node lookup.
     */
    private static Map<String, String> cachedValidHosts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        System.out.print("starting ccs..." + currentDateTime.format(formatter));
        System.out.println();
        AnsiConsole.systemInstall();
        setLib();
        // Any arguments select the non-interactive CLI; null or empty arguments open the
        // interactive prompt.
        if (args != null && args.length > 0) {
            CCSCli.nonInteractiveMode(args);
        } else {
            CCSCli.interactiveMode();
        }
        AnsiConsole.systemUninstall();
    }

    public static int getCCSPort() {
        return app.port();
    }

    /**
     * app must exist before the hook and routes use it, and the ccsup broadcast goes last so nodes
     * are only told once the routes are live.
     */
    public static void initServer() throws Exception {
        startServer();
        addShutDownHook();
        subscribeToEndpoints();
        broadcastUpDownMessage(true);
    }

    /**
     * The whole loop sits in one try, so an exception for one node ends the loop and later nodes
     * are not contacted; the error is logged and not rethrown.
     */
    private static void broadcastUpDownMessage(boolean up) {
        try {
            String action = "ccsup";
            if (!up) {
                action = "ccsdown";
            }
            JsonArray nodes = CentralConfigServerUtil.getNodes();
            for (int i = 0; i < nodes.length(); i++) {
                JsonObject jobj = nodes.getJsonObject(i);
                jobj.getString("ccssecretkey");
                String server = jobj.getString("server");
                String port = jobj.getString("port");
                String jee = jobj.getString("jeecontext");
                String address = CentralConfigServerUtil.getAddress(server, jee, port);
                String url = "http://" + address + "/" + REFRESH_CONTEXT + "?action=" + action;
                CentralConfigServerUtil.makeGet(url);
            }
        } catch (Exception e) {
            CentralConfigServerUtil.logError(e);
        }
    }

    /**
     * Accepts loopback or wildcard addresses, or a remote whose host name or IP equals some node's
     * "server" field, and caches the accepted host name.
     */
    private static boolean validateHost(Context ctx) {
        InetAddress requestServer = null;
        try {
            requestServer = InetAddress.getByName(ctx.req.getRemoteAddr());
        } catch (UnknownHostException e) {
            CentralConfigServerUtil.logError(e);
        }
        String hostName = requestServer.getHostName();
        if (cachedValidHosts.containsKey(hostName)) {
            return true;
        }
        if (requestServer.isLoopbackAddress() || requestServer.isAnyLocalAddress()) {
            cachedValidHosts.put(hostName, hostName);
            return true;
        } else {
            JsonArray nodes = CentralConfigServerUtil.getNodes();
            for (int i = 0; i < nodes.length(); i++) {
                JsonObject jobj = nodes.getJsonObject(i);
                String server = jobj.getString("server");
                if (server.equals(requestServer.getHostName()) || server.equals(requestServer.getHostAddress())) {
                    cachedValidHosts.put(hostName, hostName);
                    return true;
                }
            }
        }
        // Only logs the denial; the before-filter turns the false result into a 403.
        CentralConfigServerUtil.logError(new ForbiddenResponse("notregistered"));
        return false;
    }

    /**
     * Builds a node from the hostname, hostport and context query parameters and compares its
     * server-with-port string against each stored node. A missing or empty hostport gives port 0,
     * and a non-numeric one throws NumberFormatException.
     */
    private static boolean isNodeRegistered(Context ctx) throws UnknownHostException {
        String ip = ctx.queryParam("hostname");
        String portStr = ctx.queryParam("hostport");
        String context = ctx.queryParam("context");

        CCSClientNode cnode = new CCSClientNode();

        cnode.setJeeContext(context);
        cnode.setServer(ip);
        int port = 0;
        if (portStr != null && portStr.length() > 0) {
            port = Integer.parseInt(portStr);
        }
        if (!ip.contains(":")) {
            cnode.setPort(port);
        }

        CCSClientNode[] nodes = CentralConfigServerManager.getNodes(false);
        for (CCSClientNode node : nodes) {
            if (node.getServerWithPort().equals(cnode.getServerWithPort())) {
                return Arrays.asList(InetAddress.getAllByName(ip)).contains(InetAddress.getByName(ctx.req.getRemoteAddr()));
            }
        }
        return false;
    }

    /**
     * The environment variable wins over the system property; if neither is set, string
     * concatenation yields "null" followed by the separator and "lib".
     */
    private static void setLib() {
        String home = System.getenv().get("CFUSION_HOME");
        if (null == home) {
            home = System.getProperty("CFUSION_HOME");
        }
        String lib = home + File.separator + "lib";
        CentralConfigServerManager.libFolder = lib;
        CentralConfigServer.lib = lib;
    }

    private static void subscribeToEndpoints() {
        // Runs before every route, /health included; a ForbiddenResponse makes Javalin answer 403
        // without running the handler. The node check runs first, then the host check.
        app.before(ctx -> {
            if (!isNodeRegistered(ctx)) {
                throw new ForbiddenResponse("notregistered");
            }
            if (!validateHost(ctx)) {
                throw new ForbiddenResponse("notregistered");
            }
        });

        app.get("/neo/{" + SERVER + "}/{" + PROFILE + "}/{" + VERSION + "}/{filename}", ctx ->
                ctx.result(
                        CentralConfigServerUtil.fetchCFSettingFile(
                                ctx.pathParam(SERVER), ctx.pathParam(PROFILE),
                                ctx.pathParam(VERSION), ctx.pathParam("filename")
                        )
                ));

        app.get("/versions/{" + SERVER + "}/{" + PROFILE + "}", ctx ->
                ctx.result(CentralConfigServerUtil.getVersionChanges(ctx.pathParam(SERVER),
                        ctx.pathParam(PROFILE)).toString()));

        app.delete("/versions/{" + SERVER + "}/{" + PROFILE + "}/{" + VERSION + "}", ctx -> {
            CentralConfigServerUtil.deleteVersion(ctx.pathParam(SERVER), ctx.pathParam(PROFILE), ctx.pathParam(VERSION));
            ctx.result("OK");
        });

        app.post("/action/{" + SERVER + "}/{" + PROFILE + "}", ctx -> {
            // serverid must parse as an int; if it is missing or not numeric, Integer.parseInt
            // throws and the action is not run.
            ctx.result(
                    CentralConfigServerUtil.doAction(ctx.pathParam(SERVER), ctx.pathParam(PROFILE),
                            Integer.parseInt(ctx.queryParam("serverid")), ctx.queryParam("action"),
                            ctx.formParam("data")
                    )
            );
        });

        app.get("/health/", ctx -> {
            ctx.result("OK");
        });

        app.get("/health/nodes", ctx -> {
            ctx.result(CentralConfigServerUtil.getDownNodes());
        });

        app.post("/latestversion/{" + SERVER + "}/{" + PROFILE + "}", ctx -> {
            ctx.result(
                    CentralConfigServerUtil.getLatestVersion(
                            ctx.pathParam(SERVER), ctx.pathParam(PROFILE)
                    )
            );
        });

        app.get("/env/versions/{" + SERVER + "}", ctx -> {
            ctx.result(CentralConfigServerUtil.getEnvVersions(ctx.pathParam(SERVER)));
        });

        // The store call receives the posted data, value and oldvalue form fields, plus serverid,
        // username, key and carmigrationstarted from the query; the response body is the version
        // string it returns.
        app.post("/neo/{" + SERVER + "}/{" + PROFILE + "}/{" + LOADPROFILE + "}/{" + VERSION + "}/{filename}", ctx -> {
                    String version = CentralConfigServerUtil.storeCFSettingFile(
                            ctx.pathParam(SERVER), ctx.pathParam(PROFILE), ctx.pathParam(LOADPROFILE),
                            ctx.pathParam(VERSION), ctx.pathParam("filename"), ctx.formParam("data"),
                            Integer.parseInt(ctx.queryParam("serverid")),
                            ctx.queryParam("username"), ctx.queryParam("key"),
                            ctx.formParam("value"),
                            ctx.formParam("oldvalue"), ctx.queryParam("carmigrationstarted")
                    );
                    ctx.result(version);
                }
        );
    }

    private static void addShutDownHook() {
        // Calls stopServer on JVM exit so that nodes still receive the ccsdown broadcast.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopServer();
        }));
    }

    public static void stopServer() {
        // The status is marked false before Javalin stops, and the ccsdown broadcast is sent only
        // after the server is down.
        CentralConfigServerUtil.setServerStatus(false);
        app.stop();
        status = "stopped";
        broadcastUpDownMessage(false);
    }

    public static String getStatus() {
        return status;
    }

    private static void startServer() throws Exception {
        // For example, lib "/opt/cf/lib" gives "/opt/cf/lib/ccs/server.properties"; if the file is
        // missing, the FileInputStream constructor throws and startup aborts.
        String configFile = lib + File.separator + CONFIG_FOLDER + File.separator + "server.properties";
        DataInputStream ds = new DataInputStream(new FileInputStream(configFile));
        Properties _props = new Properties();
        try {
            _props.load(ds);

        } catch (IOException e) {
            // A read failure is only printed, so startup continues with whatever properties were
            // loaded.
            e.printStackTrace();
        }
        CentralConfigServerManager.loadSettings(_props);
        // A missing or non-numeric "port" property makes parseInt throw before Javalin starts.
        int port = Integer.parseInt(_props.getProperty("port"));
        app = Javalin.create().start(_props.getProperty("host"), port);
        CentralConfigServerUtil.setServerStatus(true);
        status = "started";
    }
}
