import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Properties;

/**
 * Starts the mail server: shows the splash, reads the settings
 * and the stored mail, starts the Smtp and Pop3 servers and then
 * takes commands typed at it.
 *
 */

public class dixie {

    Config configuration;
    Letters letters;
    SmtpServer smtpServer;
    Pop3Server pop3Server;

    /**
     * Makes the program's parts from the files in the working directory.
     */

    dixie() {
        configuration = new Config(this);
        letters = Letters.load();
        smtpServer = new SmtpServer(letters,this);
        pop3Server = new Pop3Server(letters,this);
    }

    public static void main(String[] args) throws IOException {
        new Splash();
        dixie us = new dixie();

        // typed commands; when the input ends, the servers go on running
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = typed.readLine()) != null)
            us.command(line);
    }

    // Logs one line: time and message
    public void write(String message) {
        System.out.println(new Date()+" "+message);
    }

    // What a missing setting reads as
    public String getNullProperty() {
        return "";
    }

    /**
     * Carries out one typed command.
     *
     * @param line The command and its arguments
     */

    void command(String line) {
        String inCommand = StringTools.firstWord(line).toLowerCase();
        String inData = StringTools.notFirstWord(line);
        Server named = null;
        if (inData.equalsIgnoreCase("smtp"))
            named = smtpServer;
        else if (inData.equalsIgnoreCase("pop3"))
            named = pop3Server;
        boolean onOff = inData.equalsIgnoreCase("on") || inData.equalsIgnoreCase("off");

        if (inCommand.equals("stop") && named != null)
            named.stopServer();
        else if (inCommand.equals("start") && named != null)
            named.startServer();
        else if (inCommand.equals("debug") && onOff) {
            smtpServer.setDebug(inData.equalsIgnoreCase("on"));
            write("Debug: "+inData);
        }
        else if (inCommand.equals("monitor") && onOff) {
            smtpServer.setMonitorConnect(inData.equalsIgnoreCase("on"));
            write("Monitor: "+inData);
        }
        else if (inCommand.equals("max") && inData.equals(""))
            write("Smtp: Maximum # mail servers: "+smtpServer.getMaxMailServers());
        else if (inCommand.equals("max") && inData.matches("[0-9]+"))
            smtpServer.setMaxMailServers(Integer.parseInt(inData));
        else if (inCommand.equals("user") && !StringTools.notFirstWord(inData).equals("")) {
            // Pop3 looks users up in lowercase
            String user = StringTools.firstWord(inData).toLowerCase();
            Properties users = pop3Server.loadUsers();
            users.setProperty(user,StringTools.notFirstWord(inData));
            pop3Server.saveUsers(users);
            write("User saved: "+user);
        }
        else
            write("Commands: stop smtp|pop3, start smtp|pop3, debug on|off, monitor on|off, max [N], user NAME PASSWORD");
    }

} // end class
