/*
 * Runs one SMTP session per accepted connection. After a connection-limit check it reads commands,
 * collecting a sender and up to 30 recipients. On DATA it reads lines until a lone "." and puts a
 * Received line in front of the text. Each recipient in this host's domain or in a configured
 * served domain is first offered to extension classes listed in the "extend" file; if none match,
 * the letter is stored in Letters and saved. Other recipients are passed to a Forwarder for the
 * configured outgoing server. Recipient state is per connection and is cleared by RSET and after
 * each DATA.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accepts connections and processes them through the SMTP protocol
 * using an instance of the Letters object.
 *
 * This object keeps just enough state information to deliver the
 * mail locally, to an extension, or to the outgoing server.
 *
 */

public class SmtpServer extends Server {
    /**
     * The limit is static, so it is shared by every SmtpServer and is compared against the thread
     * count at each new connection.
     */
    static int maxMailServers = 10;

    // Holds mail in memory
    Letters letters;

    Config config;

    int getMaxMailServers() {return maxMailServers;}
    /**
     * Changing the limit affects every instance at once and is written to the log.
     */
    void setMaxMailServers(int newMax) {
        maxMailServers = newMax;
        log.write(serverName+": New maximum # mail servers: "+newMax);
    }

    /**
     * Creates an SmtpServer; takes instances of Letters
     * and dixie as arguments.
     *
     * @param letSet The instance of Letters to process
     * @param us The instance of dixie used for logging and configuration
     */

    public SmtpServer(Letters letSet, dixie us) {
        letters = letSet;
        log = us;
        port = 25;
        serverName = "Smtp";
        // config must be set before startServer, because runServer reads it as soon as the first
        // connection arrives.
        config = us.configuration;
        startServer();
    }

    /**
     * Processes a single incoming SMTP request.  Requires a socket
     * for the communication medium.
     *
     * @param fromServer The socket representing the new connection.
     */
    public void runServer(Socket fromServer) throws IOException,SocketException {
        boolean stillMailing=true;
        int recipientCount=0;
        // Recipients are held in a fixed array of 30. A further RCPT gets "452" and is not stored.
        int smtpRecipientsMax=30;
        String[] smtpRecipients=new String[smtpRecipientsMax];
        // If no MAIL command arrives, the sender stays "nobody".
        String sender="nobody";
        String receiveTrailer=" - "+config.versionString+
            " "+config.homepageString+cr;
        BufferedReader fromClient = new BufferedReader(new InputStreamReader(fromServer.getInputStream()));
        PrintWriter toClient = new PrintWriter(new OutputStreamWriter(fromServer.getOutputStream()),true);
        fromServer.setSoTimeout(socketTimeout);
        String inetClient = fromServer.getInetAddress().toString();
        String inetLocal = InetAddress.getLocalHost().toString();
        // The Received line names this host from getLocalHost, not the client, and ends with the
        // version and homepage from config.
        StringBuffer receiveBuffer = new StringBuffer("Received: from "+
                       inetLocal+receiveTrailer);
        if (monitorConnect)
            log.write(serverName+": "+inetClient+" connected");
        else {
            debugLog(serverName+": "+inetClient);
            debugLog(serverName+": "+inetLocal);
        }

        // Thread.activeCount counts threads in this thread's group, which includes the thread
        // waiting in accept. If the count is over the limit, the client gets "421" and the loop is
        // skipped.
        if (Thread.activeCount() <= maxMailServers)
            sendAndDebug(toClient,"220 Welcome!");
        else {
            sendAndDebug(toClient,"421 Too many connections - try later.");
            log.write(serverName+": "+inetClient+" too many connections");
            stillMailing = false;
        }

        while (stillMailing) {
            String smtpIncoming = fromClient.readLine();
            // As in POP3, an empty line ends the loop after this pass. Its first word is "", so
            // the final else sends no reply.
            if (smtpIncoming.length() == 0)
                stillMailing = false;
            String inCommand = StringTools.firstWord(smtpIncoming).toLowerCase();
            // Command and arguments are lowercased, but replyBasic echoes the raw line.
            String inData = StringTools.notFirstWord(smtpIncoming).toLowerCase();

            String replyBasic = "250 ok: "+smtpIncoming;

            if (inCommand.equals("helo") ||
                 inCommand.equals("noop"))
                sendAndDebug(toClient,replyBasic);

            else if (inCommand.equals("rset")) {
                sendAndDebug(toClient,replyBasic);
                // RSET clears only the recipient count. The sender is kept.
                recipientCount=0;
            }

            else if (inCommand.equals("quit")) {
                sendAndDebug(toClient,"221 ok, later dude: "+smtpIncoming);
                stillMailing = false;
            }

            else if (inCommand.equals("mail")) {
                sendAndDebug(toClient,replyBasic);
                sender = smtp.wholeUser(inData);
            }

            else if (inCommand.equals("rcpt")) {
                if (recipientCount < smtpRecipientsMax) {
                    sendAndDebug(toClient,replyBasic);
                    // RCPT hands wholeUser the whole raw line, not the lowercased arguments that
                    // MAIL uses.
                    smtpRecipients[recipientCount] = smtp.wholeUser(smtpIncoming);
                    recipientCount++;
                }
                else
                    sendAndDebug(toClient,"452 Too many recipients");
            }

            else if (inCommand.equals("data")) {
                sendAndDebug(toClient,"354 Enter your mail.");
                boolean smtpDataMode = true;
                StringBuffer newLetter = new StringBuffer();
                while (smtpDataMode) {
                    String smtpDataIncoming = fromClient.readLine();
                    // Only an exact "." line ends the data. Each other line is added with CRLF.
                    if (smtpDataIncoming.equals(".")) {
                        smtpDataMode = false;
                    }
                    else
                        newLetter.append(smtpDataIncoming+cr);
                }
                // "250" is sent before delivery, so delivery problems are never reported to the
                // client.
                sendAndDebug(toClient,replyBasic);
                // copy out the cached buffer to the final one
                newLetter.insert(0,receiveBuffer.toString());
                // handle each recipient individually

                for (int I=0;I<recipientCount;I++) {

                    String inRecUsr = smtp.user(smtpRecipients[I]);
                    String inRecDom = smtp.domain(smtpRecipients[I]);
                    boolean isMyDomain = false;
                    boolean virtualNeedInfo = false;

                    // This is a prefix test on thisDomain. If thisDomain is "mail.example" and the
                    // recipient domain is "mail", it counts as local.
                    if (thisDomain.toLowerCase().startsWith(inRecDom.toLowerCase()))
                        isMyDomain = true;
                    // The loop runs from 0 up to and including the comma count, so "a.org,b.org"
                    // checks fields 0 and 1. The match is skipped when ServedDomains equals
                    // log.getNullProperty().
                    for (int A=0;A<=StringTools.findCommas(config.ServedDomains);A++)
                        if (inRecDom.toLowerCase().equals(StringTools.commaParser(config.ServedDomains,A).toLowerCase()) &&
                            !config.ServedDomains.equals(log.getNullProperty())) {
                            isMyDomain = true;
                            // A served-domain match stores mail under the full address instead of
                            // just the user part.
                            virtualNeedInfo = true;
                            break;
                        }

                    if (isMyDomain) {
                        // local delivery
                        boolean alreadySpooled=false;
                        // parse extend
                        try {
                            // The extend file is re-read for each recipient. Fields are matched by
                            // user or full address, then a class name and an argument.
                            BufferedReader extendReader = new BufferedReader(new FileReader("extend"));
                            while (extendReader.ready()) {
                                String extenTmp = extendReader.readLine();
                                if (inRecUsr.equals(StringTools.commaParser(extenTmp,0)) ||
                                    smtpRecipients[I].equals(StringTools.commaParser(extenTmp,0))) {
                                    // The named class is loaded and built with a constructor
                                    // taking the log's class. Every matching line runs its own
                                    // extension.
                                    Extension extenInst = (Extension) Class.forName(StringTools.commaParser(extenTmp,1)).getConstructor(new Class[] {log.getClass()}).newInstance(new Object[] {log});
                                    extenInst.execute(log,thisDomain,StringTools.commaParser(extenTmp,0),sender,
                                                      newLetter.toString(),StringTools.commaParser(extenTmp,2));
                                    alreadySpooled=true;
                                }
                            }
                            extendReader.close();
                        }
                        catch (Exception duh) {}
                        if (!alreadySpooled) {
                            if (!virtualNeedInfo)
                                letters.add(inRecUsr,newLetter.toString());
                            else
                                letters.add(smtpRecipients[I],newLetter.toString());
                            // The store is saved after each local delivery.
                            letters.save();
                        }
                    }
                    else {
                        String SMTPHost = config.OutgoingServer;
                        debugLog(serverName+": Forwarding to "+SMTPHost);
                        // One Forwarder is built per remote recipient, with the outgoing host,
                        // recipient, sender, letter text, log, a label and letters.
                        new Forwarder(SMTPHost,smtpRecipients[I],sender,newLetter.toString(),log,"Outbound to "+inRecDom,letters,true);
                    }
                }
                // Recipients are cleared after each message so the next MAIL/RCPT round starts
                // empty. The sender carries over.
                recipientCount=0;
            }
            else {
                // Blank lines get no reply. Other unknown commands get "502" and a debug line.
                if (!StringTools.firstWord(smtpIncoming).equals("")) {
                    debugLog(serverName+": !"+inetClient+": "+smtpIncoming);
                    sendAndDebug(toClient,"502 Command not implemented");
                }

            }
        }
    }

} // end class
