import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The mail store, and each letter in it.
 *
 * The store heads a chain of letters in the order they came in;
 * each letter knows its user and the store it is filed in.  User
 * names match ignoring case.  The Smtp and Pop3 threads share one
 * store, so the chain is only walked or changed while holding it.
 *
 */

public class Letters {

    // The file in the working directory that holds the store
    static String storeFile = "letters";

    Letters store = this;
    Letters next;
    String user;
    String body;
    String uid;
    boolean marked = false;

    // Reads the store back from its file; empty where there is none
    static Letters load() {
        Letters loaded = new Letters();
        try {
            ObjectInputStream read = new ObjectInputStream(new FileInputStream(storeFile));
            // user and text of each letter, then null
            for (String user=(String) read.readObject();user!=null;user=(String) read.readObject())
                loaded.add(user,(String) read.readObject());
            read.close();
        }
        catch (Exception nomail) {}
        return loaded;
    }

    // Writes the whole store to its file
    void save() {
        synchronized (store) {
            try {
                ObjectOutputStream write = new ObjectOutputStream(new FileOutputStream(storeFile));
                for (Letters I=store.next;I!=null;I=I.next) {
                    write.writeObject(I.user);
                    write.writeObject(I.body);
                }
                write.writeObject(null);
                write.close();
            }
            catch (Exception notsaved) {}
        }
    }

    // Files a letter at the end of a user's mailbox
    void add(String toUser, String text) {
        synchronized (store) {
            Letters last = store;
            while (last.next != null)
                last = last.next;
            last.next = new Letters();
            last.next.store = store;
            last.next.user = toUser;
            last.next.body = text;
            last.next.uid = Pop3Server.uid(text);
        }
    }

    // The user's first letter, or null
    Letters first(String ofUser) {
        return store.nextLetter(ofUser);
    }

    // The user's letter after this one, or null
    Letters nextLetter(String ofUser) {
        synchronized (store) {
            Letters found = next;
            while (found != null && !found.user.equalsIgnoreCase(ofUser))
                found = found.next;
            return found;
        }
    }

    // How many letters the user has, marked ones included
    int number(String ofUser) {
        int count = 0;
        for (Letters I=first(ofUser);I!=null;I=I.nextLetter(ofUser))
            count++;
        return count;
    }

    // The user's n-th letter, from 1, or null
    Letters messageNumber(String ofUser, int n) {
        Letters found = n < 1 ? null : first(ofUser);
        for (int I=1;I<n && found!=null;I++)
            found = found.nextLetter(ofUser);
        return found;
    }

    void markDelete() {
        marked = true;
    }

    void unmarkDelete(String ofUser) {
        for (Letters I=first(ofUser);I!=null;I=I.nextLetter(ofUser))
            I.marked = false;
    }

    // Removes the user's marked letters from the store
    void delete(String ofUser) {
        synchronized (store) {
            Letters before = store;
            while (before.next != null)
                if (before.next.marked && before.next.user.equalsIgnoreCase(ofUser))
                    before.next = before.next.next;
                else
                    before = before.next;
        }
    }

    /**
     * The letter's text.
     *
     * @param withHeaders The whole letter, or only what follows the headers
     */

    String getBody(boolean withHeaders) {
        int headersEnd = body.indexOf(StringTools.cr+StringTools.cr);
        if (withHeaders || headersEnd < 0)
            return body;
        return body.substring(headersEnd+2*StringTools.cr.length());
    }

    // The headers, the blank line and the first lines of the body
    String top(int lines) {
        String text = getBody(false);
        int end = 0;
        for (int I=0;I<lines && end<text.length();I++)
            end = text.indexOf(StringTools.cr,end)+StringTools.cr.length();
        return body.substring(0,body.length()-text.length()+end);
    }

} // end class
