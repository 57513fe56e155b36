/*
 * Mutable holder of a node's host, port and context path, filled through setters;
 * getServerWithPort joins host and port as "host:port", giving "null:0" if no setter has run.
 */
package coldfusion.centralconfig.server;

public class CCSClientNode {
    private String server;
    private int port;
    private String jeeContext;

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setJeeContext(String jeeContext) {
        this.jeeContext = jeeContext;
    }

    public String getServerWithPort() {
        return server + ":" + port;
    }
}
