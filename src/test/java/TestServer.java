import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * The one dixie that the tests of a run share, started in the working
 * directory (under target/) with the files it reads; and a line client.
 */
class TestServer {
    static ByteArrayOutputStream log = new ByteArrayOutputStream();
    static dixie server = start();

    static dixie start() {
        StringTools.saveFile("config","Domain=localhost\nServedDomains=example.org,served.test\n"+
                             "OutgoingServer=nohost.invalid\nversionString=dixie test\nhomepageString=home\n");
        StringTools.saveFile("users","gina=pwg\nhal=pwh\ndave@served.test=pwd\n");
        StringTools.saveFile("extend","alice,AutoReply,Away\nzed,NoSuchExtension,x\n");
        StringTools.saveFile("autorepl","alice=Back on Monday.\n");
        new File("letters").delete();
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                log.write(b);
            }
        },true));
        return new dixie();
    }

    static String log() {
        return log.toString();
    }

    // Sends one letter through SMTP
    static void mail(String from, String text, String... to) throws IOException {
        Client smtp = new Client(25);
        smtp.send("HELO test");
        smtp.send("MAIL FROM:<"+from+">");
        for (String recipient : to)
            smtp.send("RCPT TO:<"+recipient+">");
        smtp.send("DATA");
        smtp.send(text+"\r\n.");
        smtp.send("QUIT");
    }

    // A POP3 session, logged in
    static Client login(String user, String password) throws IOException {
        Client pop3 = new Client(110);
        pop3.send("USER "+user);
        assertEquals("+OK",pop3.send("PASS "+password));
        return pop3;
    }

    // The user's letters, waiting for the count to come in
    static int waitFor(String user, int count) throws InterruptedException {
        for (int I=0;I<100 && server.letters.number(user)<count;I++)
            Thread.sleep(100);
        return server.letters.number(user);
    }

    // The greeting on a port; the connection is closed again
    static String greeting(int port) throws IOException {
        Client client = new Client(port);
        client.socket.close();
        return client.greeting;
    }

    static class Client {
        Socket socket;
        BufferedReader in;
        PrintWriter out;
        String greeting;

        Client(int port) throws IOException {
            socket = new Socket("localhost",port);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
            greeting = in.readLine();
        }

        String send(String line) throws IOException {
            out.print(line+"\r\n");
            out.flush();
            return in.readLine();
        }

        // QUIT's answer, once the server has finished and closed
        String quit() throws IOException {
            String answer = send("QUIT");
            in.readLine();
            return answer;
        }

        // The lines of a multi-line answer, up to the "."
        String lines() throws IOException {
            StringBuffer read = new StringBuffer();
            for (String line=in.readLine();!line.equals(".");line=in.readLine())
                read.append(line+"\n");
            return read.toString();
        }
    }
}
