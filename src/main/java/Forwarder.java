import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Sends one letter to an SMTP server, in a thread of its own, as
 * an SMTP client.  When the server can't be reached or refuses the
 * letter, the letter can go back to the sender's local mailbox with
 * a first line that says why.
 *
 */

class Forwarder implements Runnable {
    String host;
    String recipient;
    String sender;
    String letter;
    dixie log;
    String name;
    Letters letters;
    boolean returnToSender;

    BufferedReader fromServer;
    PrintWriter toServer;

    /**
     * Sets up the Forwarder and starts its thread.
     *
     * @param newHost The SMTP server to send to, on port 25
     * @param newRecipient The address to send to
     * @param newSender The address it comes from
     * @param newLetter The whole letter
     * @param newLog The dixie used for logging
     * @param newName The name to log under
     * @param newLetters The store to send failed letters back to
     * @param newReturn Whether to send failed letters back
     */

    public Forwarder(String newHost, String newRecipient, String newSender, String newLetter,
                     dixie newLog, String newName, Letters newLetters, boolean newReturn) {
        host = newHost;
        recipient = newRecipient;
        sender = newSender;
        letter = newLetter;
        log = newLog;
        name = newName;
        letters = newLetters;
        returnToSender = newReturn;
        new Thread(this,name).start();
    }

    public void run() {
        try {
            Socket toHost = new Socket(host,25);
            toHost.setSoTimeout(120000);
            fromServer = new BufferedReader(new InputStreamReader(toHost.getInputStream()));
            toServer = new PrintWriter(new OutputStreamWriter(toHost.getOutputStream()),true);
            reply("2");
            sendAndReply("HELO "+log.configuration.thisDomain,"2");
            sendAndReply("MAIL FROM:<"+sender+">","2");
            sendAndReply("RCPT TO:<"+recipient+">","2");
            sendAndReply("DATA","3");
            sendAndReply(letter+".","2");
            sendAndReply("QUIT","2");
            toHost.close();
            log.write(name+": Sent to "+recipient+" through "+host);
        } catch (Exception why) {
            log.write(name+": Could not send to "+recipient+" through "+host+": "+why);
            if (returnToSender) {
                letters.add(smtp.user(sender),"Undeliverable: "+recipient+" - "+why+StringTools.cr+letter);
                letters.save();
            }
        }
    }

    void sendAndReply(String message, String code) throws IOException {
        toServer.print(message+StringTools.cr);
        toServer.flush();
        reply(code);
    }

    // Reads a reply, all its lines; fails unless its code starts with code
    void reply(String code) throws IOException {
        String answer = fromServer.readLine();
        while (answer != null && answer.length() > 3 && answer.charAt(3) == '-')
            answer = fromServer.readLine();
        if (answer == null || !answer.startsWith(code))
            throw new IOException("server answered: "+answer);
    }

} // end class
