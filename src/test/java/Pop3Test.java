/*
 * Logs in to the POP3 port as users from TestServer's users file and checks listing, reading,
 * marking and deleting against the shared Letters store, and the refusals before and after login.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.Test;

public class Pop3Test {
    dixie server = TestServer.server;

    @Test
    public void listsReadsTopsAndDeletes() throws Exception {
        // Letters matches users ignoring case, so Gina and gina fill one mailbox.
        TestServer.mail("sam@localhost","Subject: one\r\n\r\nbody 1\r\nmore 1","Gina@localhost");
        TestServer.mail("sam@localhost","Subject: two\r\n\r\nbody 2","gina@localhost");
        String first = server.letters.messageNumber("gina",1).getBody(true);
        String second = server.letters.messageNumber("gina",2).getBody(true);
        // The users file holds gina in lowercase; the test expects an uppercase login to work too.
        TestServer.Client pop3 = TestServer.login("GINA","pwg");
        assertEquals("+OK 2 "+(first.length()+second.length())+" messages/octets",pop3.send("STAT"));
        pop3.send("LIST");
        assertEquals("1 "+first.length()+"\n2 "+second.length()+"\n",pop3.lines());
        pop3.send("UIDL");
        // Pop3Server.uid is what Letters.add stores for each letter, so the expected ids come from
        // the same text.
        assertEquals("1 "+Pop3Server.uid(first)+"\n2 "+Pop3Server.uid(second)+"\n",pop3.lines());
        assertEquals("+OK 2 "+Pop3Server.uid(second),pop3.send("UIDL 2"));
        assertEquals("+OK 0",pop3.send("LAST"));
        assertEquals("+OK",pop3.send("NOOP"));
        pop3.send("RETR 1");
        // readLine drops each CR LF, so the stored text is compared with LF endings; the answer is
        // expected to hold one more line break than the stored letter.
        assertEquals(first.replace("\r\n","\n")+"\n",pop3.lines());
        // The expected end matches Letters.top(1): on "body 1\r\nmore 1\r\n" it stops at
        // indexOf(cr,0)+2 = 8, keeping the headers, the blank line and "body 1".
        pop3.send("TOP 1 1");
        assertTrue(pop3.lines().endsWith("Subject: one\n\nbody 1\n\n"));
        assertEquals("+OK",pop3.send("DELE 1"));
        assertEquals("+OK",pop3.quit());
        assertEquals(second,server.letters.first("gina").getBody(true));
        // Letters.load reads the letters file, so this shows the deletion was saved as well.
        assertEquals(second,Letters.load().first("gina").getBody(true));
        assertEquals(1,Letters.load().number("gina"));
    }

    @Test
    public void numbersHoldUntilQuitAndRsetClearsMarks() throws Exception {
        for (String text : new String[] {"a","b","c"})
            TestServer.mail("sam@localhost",text,"hal@localhost");
        TestServer.Client pop3 = TestServer.login("hal","pwh");
        pop3.send("DELE 3");
        pop3.send("RSET");
        pop3.send("DELE 1");
        pop3.send("DELE 2");
        // Marked letters still count until QUIT, so STAT reports all three.
        assertTrue(pop3.send("STAT").startsWith("+OK 3 "));
        assertEquals("+OK",pop3.quit());
        assertEquals(1,server.letters.number("hal"));
        assertTrue(server.letters.first("hal").getBody(true).endsWith("c\r\n"));
        // a mark from a session that ends without QUIT deletes nothing
        pop3 = TestServer.login("hal","pwh");
        pop3.send("DELE 1");
        pop3.socket.close();
        assertEquals("+OK",TestServer.login("hal","pwh").quit());
        assertEquals(1,server.letters.number("hal"));
    }

    @Test
    public void apopAndRefusals() throws Exception {
        // A fresh connection that has not logged in; the Client constructor has already read the
        // greeting.
        TestServer.Client pop3 = new TestServer.Client(110);
        assertEquals("-ERR Try Again",pop3.send("STAT"));
        // The timestamp, from '<' to the greeting's end, is hashed with the password for APOP.
        String timestamp = pop3.greeting.substring(pop3.greeting.indexOf('<'));
        assertEquals("-ERR Try Again",pop3.send("APOP gina "+digest(timestamp+"wrong")));
        assertEquals("+OK",pop3.send("APOP gina "+digest(timestamp+"pwg")));
        assertEquals("-ERR Try Again",pop3.send("DELE 99"));
        // another USER ends the login
        pop3.send("USER hal");
        assertEquals("-ERR Try Again",pop3.send("STAT"));
        assertEquals("-ERR Try Again",pop3.send("PASS wrong"));
        assertEquals("-ERR Try Again",pop3.send("APOP nosuch "+digest(timestamp+".")));
        pop3.send("USER nosuch");
        assertEquals("-ERR Try Again",pop3.send("PASS ."));
        pop3.send("QUIT");
    }

    /**
     * Lowercase hex of the MD5 digest, the same form md5.toString builds with %02x.
     */
    String digest(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
    }
}
