/**
 * Static tools to take SMTP addresses apart.
 *
 */

public class smtp {

    // The address out of a MAIL or RCPT argument, as in "from:<alice@localhost>"
    static String wholeUser(String s) {
        String address = s.substring(s.indexOf(':')+1).trim();
        if (address.startsWith("<") && address.indexOf('>') > 0)
            address = address.substring(1,address.indexOf('>'));
        return address.trim();
    }

    // The part of an address before the @
    static String user(String address) {
        int at = address.indexOf('@');
        return at < 0 ? address : address.substring(0,at);
    }

    // The part of an address after the @, "" where there is none
    static String domain(String address) {
        int at = address.indexOf('@');
        return at < 0 ? "" : address.substring(at+1);
    }

} // end class
