/*
 * The stand-in server from the command line, run in the folder the server lives in:
 * `java -jar stubs.jar [PLUGIN.jar...] [NAME...]`. A jar is a plug-in to load; any other argument
 * names a plug-in that is only present (such as TAB). Console lines are read from standard input
 * and echoed as "> line" until "stop" or the end of input.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(""), System.out);
        for (String a : args) {
            File jar = new File(a);
            try {
                if (a.endsWith(".jar") && jar.isFile()) {
                    server.load(jar);
                } else {
                    server.load(a);
                }
            } catch (RuntimeException e) {
                server.log(Level.SEVERE, "Could not load " + a, e);
            }
        }
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop"); ) {
            System.out.println("> " + line);
            server.line(line);
        }
        server.stop();
        System.exit(0);
    }
}
