import java.security.MessageDigest;

/**
 * The md5 digest of a string, as APOP uses it.
 *
 */

public class md5 {
    String text;
    byte[] digest = new byte[0];

    md5(String newText) {
        text = newText;
    }

    void calc() {
        try {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        } catch (Exception nomd5) {}
    }

    // The digest in lowercase hex
    public String toString() {
        StringBuffer hex = new StringBuffer();
        for (byte b : digest)
            hex.append(String.format("%02x",b));
        return hex.toString();
    }

} // end class
