/*
 * Command-line front end that takes one command from the program arguments, joined with spaces, or
 * reads commands line by line from standard input after a "ccsserver>" prompt. Both paths pass the
 * trimmed text to runCommand, which matches it against whole command words, so "listnodes x"
 * counts as unknown. startserver and stopserver first compare CentralConfigServer.getStatus() with
 * "started" and only then call initServer or stopServer; listnodes prints registered and
 * discovered nodes.
 */
package coldfusion.centralconfig.server.cli;

import coldfusion.centralconfig.server.CCSClientNode;
import coldfusion.centralconfig.server.CentralConfigServer;
import coldfusion.centralconfig.server.CentralConfigServerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CCSCli {
    private static final String PROMPT = "ccsserver>";

    public static void nonInteractiveMode(String[] args) {
        String command = String.join(" ", args).trim();
        runCommand(command);
        // Only startserver skips System.exit, even when the start failed, so the process is not
        // ended here; every other command ends it with status 0.
        if (!command.equals("startserver")) {
            System.exit(0);
        }
    }

    public static void interactiveMode() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print(PROMPT);
        String line;
        // readLine returns null at end of input, so closing standard input ends the loop just as
        // exit does.
        while ((line = in.readLine()) != null) {
            runCommand(line.trim());
            // The prompt is printed again after every command, including blank lines, so a session
            // that reads n commands before exit prints n + 1 prompts.
            System.out.print(PROMPT);
        }
        System.exit(0);
    }

    private static void runCommand(String command) {
        switch (command) {
            case "startserver":
                if (CentralConfigServer.getStatus().equals("started")) {
                    System.out.println("Central Config Server is already started");
                    return;
                }
                try {
                    CentralConfigServer.initServer();
                    System.out.println("Central Config Server started on port " + CentralConfigServer.getCCSPort());
                } catch (Exception e) {
                    System.out.println("Central Config Server could not start: " + e);
                }
                return;
            case "stopserver":
                if (!CentralConfigServer.getStatus().equals("started")) {
                    System.out.println("Central Config Server is not started");
                    return;
                }
                CentralConfigServer.stopServer();
                System.out.println("Central Config Server stopped");
                return;
            case "listnodes":
                for (CCSClientNode node : CentralConfigServerManager.getNodes(true)) {
                    System.out.println(node.getServerWithPort());
                }
                return;
            case "help":
                System.out.println("startserver  starts the Central Config Server");
                System.out.println("stopserver   stops the Central Config Server");
                System.out.println("listnodes    lists the registered and discovered ColdFusion nodes");
                System.out.println("help         lists the commands");
                System.out.println("exit         stops the server if started and leaves");
                return;
            case "exit":
                // If System.exit returned, control would fall into the empty case and return.
                System.exit(0);
            // A blank or all-space line does nothing, and the caller just prints the prompt again.
            case "":
                return;
            default:
                System.out.println("Unknown command: " + command + " (type help for the commands)");
        }
    }
}
