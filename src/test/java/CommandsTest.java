/*
 * Drives dixie.command directly, then checks the result over the sockets and in the captured
 * console log.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandsTest {
    dixie server = TestServer.server;

    @Test
    public void userAddsAnAccountThatLogsIn() throws Exception {
        // command lowercases the name, so the account is stored as lena and logs in under that.
        server.command("user Lena pwl");
        TestServer.login("lena","pwl").send("QUIT");
    }

    @Test
    public void debugAndMonitorSwitchTheLog() throws Exception {
        server.command("debug on");
        TestServer.greeting(25);
        server.command("debug off");
        assertTrue(TestServer.log().contains("Smtp: 220 Welcome!"));
        server.command("monitor on");
        TestServer.greeting(110);
        server.command("monitor off");
        assertTrue(TestServer.log().contains("Pop3: /127.0.0.1 connected"));
        // Only log output written after this snapshot is searched, since earlier connections
        // already logged lines.
        String before = TestServer.log();
        TestServer.greeting(110);
        assertFalse(TestServer.log().substring(before.length()).contains("connected"));
    }

    @Test
    public void otherLinesListTheCommands() {
        // With no server name, named stays null and the usage line is written.
        server.command("stop");
        assertTrue(TestServer.log().contains("Commands: stop smtp|pop3"));
    }
}
