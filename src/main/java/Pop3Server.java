/*
 * Runs one POP3 session per accepted connection against the shared Letters store. It greets the
 * client with an APOP timestamp, then reads lowercased command lines in a loop. Users log in with
 * USER/PASS or APOP, checked against the "users" properties file. Once logged in, they can use
 * STAT, UIDL, LIST, DELE, TOP and RETR. Login state lives in runServer's locals (USER,
 * authorized), so every connection starts logged out. QUIT from a logged-in session calls delete
 * on the user's first letter and then saves the store.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * Accepts connections and processes them through the Pop3 protocol
 * using an instance of the Letters object.
 *
 * Once an incoming connection is detected on the listening interface,
 * the server spawns itself (Runnable) to a different thread and
 * processes the incoming request.
 */

public class Pop3Server extends Server {

    // Holds mail in memory
    Letters letters;

    // Transmit a mail to the client
    void transmitMail(PrintWriter toClient, String Letter) throws IOException {
        // The size in the reply is the string's char count, taken from the same text that is then
        // sent.
        sendAndDebug(toClient,"+OK "+Letter.length()+" octets");
        // The body is followed by CRLF, a lone "." and CRLF, which ends a POP3 multi-line reply.
        toClient.print(Letter+cr+"."+cr);
        toClient.flush();
    }

    // Determines and reports the result to the client
    void result(PrintWriter toClient, boolean passFail) throws IOException {
        // A true result sends "+OK". A false result sends one generic error text, whatever the
        // cause.
        if (passFail)
            sendAndDebug(toClient,"+OK");
        else
            sendAndDebug(toClient,"-ERR Try Again");
    }

    // Locates a specific letter using the number and username
    Letters locateLetter(PrintWriter toClient, String user, String msgNumber) throws IOException {
        // A null result means the caller must send nothing more. Any error reply has already been
        // sent here.
        Letters thisLetter;

        // If user or msgNumber is null, the method returns null without sending a reply.
        if (user != null && msgNumber != null) {
            try {
                // Only the first word of the argument is parsed, so for "top 3 10" this looks up
                // message 3. A non-numeric word such as "abc" throws NumberFormatException, which
                // counts as not found.
                thisLetter = letters.messageNumber(user,Integer.parseInt(StringTools.firstWord(msgNumber)));
            } catch (NumberFormatException notNumber) {
                thisLetter = null;
            }
            // A lookup that found nothing gets its "-ERR" reply here, so callers only act on
            // non-null results.
            if (thisLetter == null)
                result(toClient,false);
        }
        else
            thisLetter = null;
        return thisLetter;
    }

    // Creates a UID from the CRC32 and hash code of a string
    static String uid(String msg) {
        int I;
        // CRC32.update(int) uses only the low 8 bits of each char fed to it in the loop.
        CRC32 crc = new CRC32();
        crc.reset();
        for (I=0;I<msg.length();I++)
            crc.update(msg.charAt(I));
        // Both parts are in hex without leading zeros. A negative hashCode prints as 8
        // two's-complement digits, so the length of the result varies.
        return Long.toHexString(crc.getValue())+Integer.toHexString(msg.hashCode());
    }

    /**
     * Creates a Pop3Server; takes instances of Letters
     * and dixie as arguments.
     *
     * @param letSet The instance of Letters to process
     * @param us The instance of dixie used for logging
     */

    public Pop3Server(Letters letSet, dixie us) {
        // These fields must be set before startServer, which reads log.configuration, opens port
        // 110 and names the thread group after serverName.
        letters = letSet;
        log = us;
        port = 110;
        serverName = "Pop3";
        startServer();
    }

    /**
     * Processes a single incoming Pop3 request.  Requires a socket for the
     * communication medium.
     *
     * @param fromServer The socket representing the new connection.
     */
    public void runServer(Socket fromServer) throws IOException,SocketException {
        BufferedReader fromClient;
        PrintWriter toClient;

        // USER defaults to "nobody", so a PASS sent before any USER looks up the key "nobody".
        String USER = "nobody";
        // Every USER and APOP command resets authorized to false, so only a successful PASS or
        // APOP grants access.
        boolean authorized = false;
        String incoming;
        boolean stillTalking = true;
        String APOP_TIMESTAMP = "none";
        String inetClient;

        fromClient = new BufferedReader(new InputStreamReader(fromServer.getInputStream()));
        // Autoflush only works for println, so sendAndDebug uses print and flushes explicitly.
        toClient = new PrintWriter(new OutputStreamWriter(fromServer.getOutputStream()),true);

        // The user file is read once per connection, so edits apply to later connections. If the
        // file is missing, loadProps returns empty Properties and every login fails.
        Properties passwords = loadUsers();

        // Set socket connection timeout
        fromServer.setSoTimeout(socketTimeout);

        //Two steps:  First the client sends USER
        //            then the client sends PASS


        // Make the user stuff all lowercase

        inetClient = fromServer.getInetAddress().toString();

        // monitorConnect is static, so this setting is shared by every Server instance.
        if (monitorConnect)
            log.write(serverName+": "+inetClient+
                      " connected");
        else
            debugLog(serverName+": "+inetClient+
                     " connected");

        // Create the apop timestamp
        APOP_TIMESTAMP="<"+new Date().toString()+"@"+
                       InetAddress.getLocalHost().toString()+">";

        // welcome
        sendAndDebug(toClient,"+OK "+
                     InetAddress.getLocalHost().toString()+" "+APOP_TIMESTAMP);

        //processing loop
        while (stillTalking) {
            // The whole line is lowercased, so commands, user names and passwords all compare
            // without regard to case.
            incoming = fromClient.readLine().toLowerCase();
            // An empty line still runs through the dispatch below. Its first word is "" and
            // matches no command, so it is logged and gets "-ERR" before the loop ends.
            if (incoming.length() == 0)
                stillTalking = false;

            debugLog(incoming);

            if (StringTools.firstWord(incoming).toLowerCase().equals("user"))
                {
                    // USER always gets "+OK", whether or not the name exists.
                    result(toClient,true);
                    // USER takes everything after the command, including any further words.
                    USER = StringTools.notFirstWord(incoming).toLowerCase();
                    authorized = false;
                }
            else if (StringTools.firstWord(incoming).toLowerCase().equals("pass")) {
                    // compare passwords to password file
                    if (passwords.containsKey(USER) && passwords.getProperty(USER,".").toLowerCase().equals(StringTools.notFirstWord(incoming).toLowerCase())) {
                        // The properties file keys are compared case-sensitively against the
                        // already lowercased name, so only lowercase keys can match.
                        result(toClient,true);
                        authorized = true;
                        // A successful login calls unmarkDelete for the user, the same call RSET
                        // makes.
                        letters.unmarkDelete(USER);
                    }
                    else {
                        result(toClient,false);
                        log.write(serverName+": Illegal user: "+USER);
                    }
                }
            else if (StringTools.firstWord(incoming).toLowerCase().equals("apop")) {
                    //calculate apop using the select username
                    USER = StringTools.firstWord(StringTools.notFirstWord(incoming));
                    // APOP syntax is "apop user digest": the second word becomes USER and the rest
                    // is the digest.
                    authorized = false;
                    // The digest input is the same APOP_TIMESTAMP string sent in the greeting,
                    // followed by the stored password. The "." default only matters for unknown
                    // users, and the containsKey check below rejects those anyway.
                    md5 apopmd5 = new md5(APOP_TIMESTAMP+passwords.getProperty(USER,"."));
                    apopmd5.calc();
                    // The computed digest is lowercased to match the lowercased client text.
                    if (passwords.containsKey(USER) && apopmd5.toString().toLowerCase().equals(StringTools.notFirstWord(StringTools.notFirstWord(incoming)).toLowerCase())) {
                        result(toClient,true);
                        authorized = true;
                        letters.unmarkDelete(USER);
                    }
                    else {
                        result(toClient,false);
                        log.write(serverName+": Illegal user: "+USER+" "+StringTools.notFirstWord(incoming));
                    }
                }
            else if (StringTools.firstWord(incoming).toLowerCase().equals("last"))
                sendAndDebug(toClient,"+OK 0");
            else if (StringTools.firstWord(incoming).toLowerCase().equals("rset")) {
                if (authorized) {
                    letters.unmarkDelete(USER);
                    result(toClient,true);
                }
                else {
                    log.write(serverName+": "+USER+" tried: "+incoming);
                    result(toClient,false);
                }
            }
            else if (StringTools.firstWord(incoming).toLowerCase().equals("quit")) {
                // The "+OK" reply is sent before the delete and save run.
                result(toClient,true);
                if (authorized) {
                    // delete is called on the handle returned for the user's first letter, then
                    // save persists the store.
                    letters.first(USER).delete(USER);
                    letters.save();
                }
                stillTalking = false;
            }
            else if (StringTools.firstWord(incoming).toLowerCase().equals("noop"))
                result(toClient,true);
            else {
                // Every remaining command needs a login. Without one the attempt is logged and
                // gets "-ERR".
                if (authorized) {

                    if (StringTools.firstWord(incoming)
                        .toLowerCase().equals("stat")) {

                        Letters tempLets = letters.first(USER);
                        int totalBytes=0;
                        // The walk goes from first(USER) through nextLetter(USER) until null,
                        // adding up the char lengths. For two letters of 120 and 80 chars the
                        // reply is "+OK 2 200 messages/octets".
                        while (tempLets!=null) {
                            totalBytes+=tempLets.getBody(true).length();
                            tempLets = tempLets.nextLetter(USER);
                        }
                        sendAndDebug(toClient,"+OK "+letters.number(USER)+" "+totalBytes+" messages/octets");
                    }

                    else if (StringTools.firstWord(incoming).toLowerCase().equals("uidl")) {
                        // Only the exact line "uidl" lists every message. "uidl " with a trailing
                        // space takes the else branch, where the empty argument fails to parse and
                        // gets "-ERR".
                        if (incoming.equals("uidl")) {
                            result(toClient,true);
                            Letters myList = letters.first(USER);
                            // Messages are numbered from 1 in the order of the walk.
                            int lcount = 1;
                            while (myList != null) {
                                sendAndDebug(toClient,String.valueOf(lcount)+" "+myList.uid);
                                myList = myList.nextLetter(USER);
                                lcount++;
                            }
                            // A lone "." ends the multi-line listing.
                            sendAndDebug(toClient,".");
                        }
                        else {
                            Letters currentLetter = locateLetter(toClient,USER,StringTools.notFirstWord(incoming));
                            // The reply echoes the argument text as the client sent it.
                            if (currentLetter != null)
                                sendAndDebug(toClient,"+OK "+StringTools.notFirstWord(incoming)+" "+currentLetter.uid);
                        }
                    }

                    else if (StringTools.firstWord(incoming).toLowerCase().equals("list")) {
                        // This follows the same exact-match rule as UIDL: a bare "list" lists
                        // everything, and anything longer is a single lookup.
                        if (incoming.equals("list")) {
                            result(toClient,true);
                            Letters myList = letters.first(USER);
                            int lcount = 1;
                            while (myList != null) {
                                sendAndDebug(toClient,String.valueOf(lcount)+" "+myList.getBody(true).length());
                                myList = myList.nextLetter(USER);
                                lcount++;
                            }
                            sendAndDebug(toClient,".");
                        }
                        else {
                            Letters currentLetter = locateLetter(toClient,USER,StringTools.notFirstWord(incoming));
                            if (currentLetter != null)
                                sendAndDebug(toClient,"+OK "+StringTools.notFirstWord(incoming)+" "+currentLetter.getBody(true).length());
                        }
                    }

                    else if (StringTools.firstWord(incoming).toLowerCase().equals("dele")) {
                        Letters currentLetter = locateLetter(toClient,USER,StringTools.notFirstWord(incoming));
                        if (currentLetter != null) {
                            // markDelete is called on the located letter, and the reply is sent
                            // after it.
                            currentLetter.markDelete();
                            result(toClient,true);
                        }
                    }

                    else if (StringTools.firstWord(incoming).toLowerCase().equals("top")) {
                        // TOP expects "top n lines". For "top 1 5", message 1 is located and 5 is
                        // parsed from the text after the second word. "top 1" or "top 1 5 x" fails
                        // to parse and gets "-ERR".
                        Letters currentLetter = locateLetter(toClient,USER,StringTools.notFirstWord(incoming));
                        if (currentLetter != null)
                            try {
                                // The size reported by transmitMail is that of the text top
                                // returns, not of the full letter.
                                transmitMail(toClient,currentLetter.top(Integer.parseInt(StringTools.notFirstWord(StringTools.notFirstWord(incoming)))));
                            } catch (NumberFormatException notNumber) {
                                result(toClient,false);
                            }
                    }

                    else if (StringTools.firstWord(incoming).toLowerCase().equals("retr")) {
                        Letters currentLetter = locateLetter(toClient,USER,StringTools.notFirstWord(incoming));
                        if (currentLetter != null)
                            transmitMail(toClient,currentLetter.getBody(true));
                    }
                    else {
                        // Unknown commands from logged-in sessions are logged with the client
                        // address before the "-ERR" reply.
                        log.write(serverName+": "+inetClient+" "+USER+" tried: "+incoming);
                        result(toClient,false);
                    }
                }
                else {
                    log.write(serverName+": "+USER+" tried: "+incoming);
                    result(toClient,false);
                }
            }
        }
    }

} // end class
