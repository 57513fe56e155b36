/*
 * Static server-wide settings with defaults that loadSettings can override from a Properties
 * object, plus a registry of node addresses. getNodes builds fresh CCSClientNode objects on each
 * call: first from the JSON array that CentralConfigServerUtil.getNodes returns, then, if asked,
 * from the strings added through addDiscoveredNode.
 */
package coldfusion.centralconfig.server;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CentralConfigServerManager {
    public static String libFolder;
    public static String logLevel = CentralConfigServerConstants.INFO;
    public static String environments = "dev,qa,prod";
    public static int nodesHealthCheckInterval = 60;
    private static Set<String> discoveredNodes = ConcurrentHashMap.newKeySet();

    public static String getLib() {
        return libFolder;
    }

    /**
     * A missing key keeps the current value; a non-numeric interval makes parseInt throw after
     * logLevel and environments have already been replaced.
     */
    public static void loadSettings(Properties props) {
        logLevel = props.getProperty("loglevel", logLevel);
        environments = props.getProperty("environments", environments);
        nodesHealthCheckInterval = Integer.parseInt(
                props.getProperty("nodeshealthcheckinterval", nodesHealthCheckInterval + ""));
    }

    public static CCSClientNode[] getNodes(boolean includeDiscovered) {
        List<CCSClientNode> nodes = new ArrayList<>();
        JsonArray registeredNodes = CentralConfigServerUtil.getNodes();
        for (int i = 0; i < registeredNodes.length(); i++) {
            JsonObject jobj = registeredNodes.getJsonObject(i);
            // A missing or empty port becomes 0; any other non-numeric text makes parseInt throw.
            String port = jobj.optString("port", "");
            nodes.add(createNode(jobj.getString("server"), port.isEmpty() ? 0 : Integer.parseInt(port),
                    jobj.optString("jeecontext", "")));
        }
        if (includeDiscovered) {
            for (String node : discoveredNodes) {
                int colon = node.lastIndexOf(':');
                nodes.add(createNode(node.substring(0, colon), Integer.parseInt(node.substring(colon + 1)), ""));
            }
        }
        // With no registered or discovered nodes this returns an empty array, not null.
        return nodes.toArray(new CCSClientNode[0]);
    }

    public static void addDiscoveredNode(String node) {
        discoveredNodes.add(node);
    }

    private static CCSClientNode createNode(String server, int port, String jeeContext) {
        CCSClientNode node = new CCSClientNode();
        node.setServer(server);
        node.setPort(port);
        node.setJeeContext(jeeContext);
        return node;
    }
}
