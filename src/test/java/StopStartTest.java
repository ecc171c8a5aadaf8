/*
 * Stops POP3 by command, waits for its stopped flag, checks port 110 refuses, then starts it
 * again.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;
import org.junit.Test;

/**
 * Runs on its own: stopping takes about two minutes.
 */
public class StopStartTest {
    dixie server = TestServer.server;

    @Test
    public void stopsAndStartsPop3() throws Exception {
        server.command("stop pop3");
        // Polls once a second, for at most 300 seconds.
        for (int I=0;I<300 && !server.pop3Server.stopped;I++)
            Thread.sleep(1000);
        try {
            // A refused connection throws ConnectException, which the catch takes as success.
            new Socket("localhost",110);
            fail("port 110 is still open");
        } catch (ConnectException closed) {}
        server.command("start pop3");
        assertTrue(TestServer.greeting(110).startsWith("+OK"));
    }
}
