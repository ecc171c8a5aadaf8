/*
 * Checks the AutoReply extension that TestServer's extend file sets for alice, and that zed, named
 * with the class NoSuchExtension, still gets the letter filed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AutoReplyTest {
    dixie server = TestServer.server;

    @Test
    public void filesTheLetterAndAnswersTheSender() throws Exception {
        TestServer.mail("kate@localhost","Subject: hello\r\n\r\nthere?","alice@localhost");
        assertTrue(server.letters.first("alice").getBody(true).endsWith("there?\r\n"));
        // Kate's reply comes through Forwarder's own thread and the SMTP port, so waitFor polls
        // her count.
        assertEquals(1,TestServer.waitFor("kate",1));
        assertTrue(server.letters.first("kate").getBody(true).endsWith(
            "From: alice@localhost\r\nTo: kate@localhost\r\nSubject: Away\r\n\r\nBack on Monday.\r\n"));
    }

    @Test
    public void filesAsUsualWhenTheExtensionDoesNotExist() throws Exception {
        TestServer.mail("kate@localhost","for zed","zed@localhost");
        assertTrue(server.letters.first("zed").getBody(true).endsWith("for zed\r\n"));
    }
}
