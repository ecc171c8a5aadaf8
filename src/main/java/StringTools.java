/*
 * Static helpers for splitting protocol lines on spaces, reading comma-separated fields, and
 * loading or saving whole files and Properties. File errors are ignored and give empty results.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * Group of static tools to deal with dixie string parsing
 * and simple file handling.
 *
 */

public class StringTools {

    // String that represents a CR-LF
    static String cr="\r\n";

    //conventional string functions
    static String firstWord(String msg) {
        int I;
        StringBuffer sb=new StringBuffer();
        // Copies chars up to the first space: "top 1 5" gives "top". A line starting with a space
        // gives "".
        for (I=0;msg.length()>I&&msg.charAt(I)!=' ';I++)
            sb.append(msg.charAt(I));
        return sb.toString();
    }

    static String notFirstWord(String msg) {
        int I=0;
        StringBuffer sb=new StringBuffer();
        // Skips the first word and every space after it, then returns the rest unchanged: "top 1
        // 5" gives "1 5". A line with no space gives "".
        for (;msg.length()>I&&msg.charAt(I)!=' ';I++);
        for (;msg.length()>I&&msg.charAt(I)==' ';I++);
        for (;msg.length()>I;I++)
            sb.append(msg.charAt(I));
        return sb.toString();
    }

    static void saveProps(Properties saveFrom, String fileName, String description) {
        try {
            File lookIt = new File(fileName);
            FileOutputStream write = new FileOutputStream(lookIt);
            // Properties.save writes the description as a header comment. Any write failure is
            // ignored.
            saveFrom.save(write,description);
            write.close();
        }
        catch (FileNotFoundException e1) {}
        catch (IOException e2) {}
    }

    static Properties loadProps(String fileName) {
        Properties loadTo = new Properties();

        try {
            File lookIt = new File(fileName);
            FileInputStream read = new FileInputStream(lookIt);
            // A missing or unreadable file yields an empty Properties object, not an exception.
            loadTo.load(read);
            read.close();
        }
        catch (FileNotFoundException shop) {}
        catch (IOException shop2) {}

        return loadTo;
    }

    /**
     * Both file methods are static synchronized, so saveFile and getFile calls never overlap
     * across threads.
     */
    static synchronized void saveFile(String fileName, String saveString) {
        try {
            BufferedWriter osFile = new BufferedWriter(new FileWriter(fileName));
            osFile.write(saveString,0,saveString.length());
            osFile.close();
        }
        catch (Exception notdoinit) {}
    }

    // load an existing file to a string
    static synchronized String getFile(String fileName) {
        String fileTxt;
        StringBuffer fileSbf = new StringBuffer();

        try {
            BufferedReader isFile = new BufferedReader(new FileReader(fileName));
            while (isFile.ready()) {
                fileTxt = isFile.readLine();
                // Every line read, including the last, gets CRLF appended. A missing file returns
                // "".
                fileSbf.append(fileTxt+StringTools.cr);
            }
            isFile.close();
        }
        catch (Exception notdoinit) {}

        return fileSbf.toString();
    }

    static int findCommas(String csvLine) {
        int I;

        int numCommas=0;

        for (I=0;I<csvLine.length();I++)
            if (csvLine.charAt(I)==',') numCommas++;

        // A line with n commas has n+1 fields, which is why callers loop up to and including this
        // count.
        return numCommas;
    }

    static String commaParser(String csvLine, int getIndex) {
        int I;

        int idStt=0,idEnd=0;

        for (I=0;I<getIndex;I++) {
            // Each pass moves just past the next comma. For "a,b,c" with index 1, idStt becomes 2,
            // idEnd becomes 3, and the result is "b".
            idStt=csvLine.indexOf(',',idStt)+1;
            // no such field
            if (idStt==0) return "";
        }
        idEnd=csvLine.indexOf(',',idStt);
        // The last field has no closing comma, so it runs to the end of the line.
        if (idEnd==-1) idEnd=csvLine.length();

        return csvLine.substring(idStt,idEnd);
    }

} // end class
