import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

/**
 * Provides a variable interface to implement a multi-threaded
 * network server.
 *
 * Different behavior between servers is provided by overriding
 * the runServer method.  All other methods are identical across each
 * object.  If runServer is not overriden, the server will accept
 * connections and then immediately drop them.
 *
 * Multiple instances of this class can be run at the same time
 * because the ServerKiller and existing runServer instances are
 * bound into their own ThreadGroups.
 *
 */

public class Server implements Runnable {

    boolean stopped = true;
    boolean stopping = false;
    int port;
    String thisDomain = "127.1.1.1";
    String serverName = "";

    ThreadGroup tg;

    dixie log;
    ServerSocket server;

    int socketTimeout = 120000;
    String cr = "\r\n";

    static boolean monitorConnect;
    static boolean debug;

    /**
     * The main thread processing routine.  A new thread is
     * automatically created when a connection is made, allowing
     * incoming connections to be handled almost immediately.
     *
     */

    public void run () {
        Socket thisRequest = null;
        try {
            // blocking I/O
            thisRequest = server.accept();

            // Spawn self to another thread if not stopped or stopping
            if (!stopped && !stopping)
                new Thread(tg,this).start();

            // Run the server in the current thread
            runServer(thisRequest);
        } catch (Exception blah){}
        try {
            thisRequest.close();
        } catch (Exception junk){}
    }

    /**
     * Overridden by subclasses to define different behavior.  It
     * handles a single accepted connection.
     *
     * @param fromServer The socket connected to the remote client.
     */

    public void runServer(Socket fromServer) throws IOException,SocketException {}

    /**
     * Set whether to log debug messages.
     *
     * @param newStatus Whether to log debug messages or not
     * @return old state
     */

    public boolean setDebug(boolean newStatus) {
        boolean oldStatus = debug;
        debug = newStatus;
        return oldStatus;
    }

    /**
     * Display messages related to connections.
     *
     * @param newStatus Whether to show information or not
     * @return old state
     */

    public boolean setMonitorConnect(boolean newStatus) {
        boolean oldStatus = monitorConnect;
        monitorConnect = newStatus;
        return oldStatus;
    }

    /**
     * Send a message and print it out to debug mode.  This is a
     * convenience routine.
     *
     * @param toClient The output stream connected to a client.
     * @param message The message to transmit.
     */

    public void sendAndDebug(PrintWriter toClient, String message) {
        toClient.print(message+cr);
        toClient.flush();
        debugLog(message);
    }

    /**
     * Send to debug out if debug is set.  Otherwise, just ignores.
     * This is a convenience routine.
     *
     * @param message The message to transmit.
     */

    public void debugLog(String message) {
        if (debug)
            log.write(serverName+": "+message);
    }

    /**
     * Stops this server if it is running by marking it as
     * stopping and starting a ServerKiller for it.
     */

    public void stopServer() {
        if (!stopped) {
            stopping=true;

            // Start thread to close down server
            new ServerKiller(this,serverName,thisDomain,
                             port);
        }
    }

    /**
     * Starts this server if it is stopped instead;
     * does nothing if already started
     */

    public void startServer() {
        if (stopped) {
            thisDomain = log.configuration.thisDomain;
            try {
                server = new ServerSocket(port);
                log.write(serverName+": Started");
            } catch (Exception e1) {
                log.write(serverName+": Cannot create server socket");
            }
            tg = new ThreadGroup(serverName);
            stopped = false;
            stopping = false;
            new Thread(tg,this).start();
        }
    }

    // Convenience function to save user data
    void saveUsers(Properties getFrom) {
        StringTools.saveProps(getFrom,"users","User Information");
    }

    // Convenience function to load user data
    Properties loadUsers() {
        return StringTools.loadProps("users");
    }

    // Convenience function to load out of office properties
    Properties loadAutoReply() {
        return StringTools.loadProps("autorepl");
    }

}
