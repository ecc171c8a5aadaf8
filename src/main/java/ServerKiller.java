import java.net.Socket;

/**
 * Stops a Server instance.
 * ServerKiller works by repeatedly connecting to the waiting
 * ServerSocket until no connection can be made, then closing it.
 * ServerKiller binds itself into its own ThreadGroup so that
 * multiple instances of a Server can be stopped in separate
 * instances of this object.
 *
 */

class ServerKiller implements Runnable {
    boolean stoppingOpenPorts = true;
    ThreadGroup tg;
    String serverName = "ServerKiller";
    String xDomain;
    int xPort;
    Server xServer;
    String xName;

    /**
     * Sets up and establishes an instance of ServerKiller.
     * This call automatically starts processing.
     *
     * @param xNewServer The instance of the Server to stop
     * @param xNewName The name of the server, for logging purposes
     * @param xNewDomain The address of the server to stop
     * @param xNewPort The port the server is listening on
     */

    public ServerKiller(Server xNewServer, String xNewName, String xNewDomain,
                        int xNewPort) {

        xDomain = xNewDomain;
        xPort = xNewPort;
        xServer = xNewServer;
        xName = xNewName;

        // Launch the ServerKiller
        tg = new ThreadGroup(serverName);
        new Thread(tg,this).start();
    }

    /**
     * Runs in the thread launched by the constructor.  Basically
     * this routine blocks new Server connections with client
     * connections and then closes the server, since a new
     * connection always kick-starts the Server in its Runnable mode.
     */

    public void run() {

        // Block incoming connections while closing port
        while (stoppingOpenPorts)
            try {
                new Socket(xDomain,xPort).close();
            } catch (Exception closedPort) {
                // Set variable to not block ports
                stoppingOpenPorts = false;
            }

        try {
            xServer.server.close();
        } catch (Exception e2) {
            xServer.log.write(xName+": Could not close server");
        }
        xServer.log.write(xName+": Stopped");
        xServer.stopped = true;
        xServer.stopping = false;
    }

}
