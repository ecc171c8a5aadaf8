/**
 * Extension that files the letter in the recipient's mailbox, then
 * answers the sender with the recipient's out-of-office message from
 * the autorepl file, where it holds one.  The extend file's parameter
 * is the answer's Subject.
 *
 */

public class AutoReply implements Extension {

    public AutoReply(dixie us) {}

    public void execute(dixie log, String thisDomain, String recipient, String sender,
                        String letter, String param) {
        log.letters.add(recipient,letter);
        log.letters.save();

        String message = log.smtpServer.loadAutoReply().getProperty(recipient);
        if (message != null) {
            String from = smtp.domain(recipient).equals("") ? recipient+"@"+thisDomain : recipient;
            // through this server, which delivers it or hands it on
            new Forwarder(thisDomain,sender,from,"From: "+from+StringTools.cr+"To: "+sender+StringTools.cr+
                          "Subject: "+param+StringTools.cr+StringTools.cr+message+StringTools.cr,
                          log,"AutoReply to "+sender,log.letters,false);
        }
    }

} // end class
