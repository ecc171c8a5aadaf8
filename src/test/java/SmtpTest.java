/*
 * Checks greetings, filing and refusals of the SMTP server through raw client lines, then reads
 * the shared Letters store and its file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmtpTest {
    dixie server = TestServer.server;

    @Test
    public void startsBothServersAndGreets() throws Exception {
        assertEquals("220 Welcome!",TestServer.greeting(25));
        // The POP3 greeting has to end in a timestamp in angle brackets.
        assertTrue(TestServer.greeting(110).matches("\\+OK .* <.*>"));
        assertTrue(TestServer.log().contains("Smtp: Started"));
        assertTrue(TestServer.log().contains("Pop3: Started"));
    }

    @Test
    public void filesTheWholeLetterForEachLocalRecipient() throws Exception {
        TestServer.Client smtp = new TestServer.Client(25);
        smtp.send("HELO test");
        smtp.send("MAIL FROM: <sam@localhost>");
        smtp.send("RCPT TO: <carol@localhost>");
        // smtp.wholeUser takes what follows the colon and strips angle brackets only when present,
        // so both forms give bare addresses.
        smtp.send("RCPT TO:CARL@localhost");
        assertTrue(smtp.send("DATA").startsWith("354"));
        smtp.send("Subject: two\r\n\r\nfor both\r\n.");
        smtp.send("QUIT");
        for (String user : new String[] {"carol","carl"}) {
            String letter = server.letters.first(user).getBody(true);
            assertTrue(letter.startsWith("Received: from "));
            // "dixie test home" is versionString and homepageString from TestServer's config,
            // ending the Received: line.
            assertTrue(letter.contains("dixie test home\r\nSubject: two\r\n\r\nfor both\r\n"));
            // the store is saved
            assertEquals(letter,Letters.load().first(user).getBody(true));
        }
    }

    @Test
    public void filesServedDomainsUnderTheWholeAddress() throws Exception {
        // served.test is one of ServedDomains; the test expects such mail filed under the whole
        // address.
        TestServer.mail("sam@localhost","served","dave@served.test");
        assertNull(server.letters.first("dave"));
        TestServer.Client pop3 = TestServer.login("dave@served.test","pwd");
        assertTrue(pop3.send("STAT").startsWith("+OK 1 "));
        pop3.send("QUIT");
    }

    @Test
    public void secondLetterGoesOnlyToItsOwnRecipients() throws Exception {
        TestServer.Client smtp = new TestServer.Client(25);
        smtp.send("HELO test");
        smtp.send("MAIL FROM:<sam@localhost>");
        smtp.send("RCPT TO:<erin@localhost>");
        smtp.send("DATA");
        smtp.send("first\r\n.");
        // A new RCPT after the first DATA, with no new MAIL; erin must not get the second letter.
        smtp.send("RCPT TO:<frank@localhost>");
        smtp.send("DATA");
        smtp.send("second\r\n.");
        assertTrue(smtp.send("NOOP").startsWith("250"));
        assertEquals("502 Command not implemented",smtp.send("VRFY erin"));
        smtp.send("QUIT");
        assertEquals(1,server.letters.number("erin"));
        assertEquals(1,server.letters.number("frank"));
        assertTrue(server.letters.first("frank").getBody(true).endsWith("second\r\n"));
    }

    @Test
    public void refusesConnectionsBeyondTheMaximum() throws Exception {
        // max parses the digits and sets the limit to 1; the test expects a new connection refused
        // with 421.
        server.command("max 1");
        try {
            assertTrue(TestServer.greeting(25).startsWith("421"));
        } finally {
            // The tests share one server, so the limit is restored even when the assertion fails.
            server.command("max 10");
        }
        assertEquals("220 Welcome!",TestServer.greeting(25));
    }
}
