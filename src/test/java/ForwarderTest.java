/*
 * Runs Forwarder against the test server's own SMTP port, then forces a failed hand-on through the
 * OutgoingServer setting nohost.invalid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ForwarderTest {
    dixie server = TestServer.server;

    @Test
    public void sendsTheLetterToAnSmtpServer() throws Exception {
        new Forwarder("localhost","ivan@localhost","sam@localhost","Subject: fwd\r\n\r\nforwarded\r\n",
                      server,"test",server.letters,true);
        assertEquals(1,TestServer.waitFor("ivan",1));
        assertTrue(server.letters.first("ivan").getBody(true).endsWith("Subject: fwd\r\n\r\nforwarded\r\n"));
        // Delivery succeeded, so nothing went back to sam even though returnToSender is true.
        assertEquals(0,server.letters.number("sam"));
    }

    @Test
    public void returnsTheLetterWhenTheRelayCantBeReached() throws Exception {
        TestServer.mail("jack@localhost","Subject: far\r\n\r\naway","kim@elsewhere.test");
        assertEquals(1,TestServer.waitFor("jack",1));
        String returned = server.letters.first("jack").getBody(true);
        // run's catch files "Undeliverable: " plus recipient, " - " and the exception before the
        // letter, under smtp.user of the sender, jack.
        assertTrue(returned.startsWith("Undeliverable: kim@elsewhere.test - java.net.UnknownHostException: nohost.invalid\r\n"));
        assertTrue(returned.endsWith("Subject: far\r\n\r\naway\r\n"));
    }
}
