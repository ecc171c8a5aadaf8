/**
 * What the extend file can hand a local recipient's letters to,
 * instead of filing them.  Implementations have a public
 * constructor that takes the dixie.
 *
 */

public interface Extension {

    /**
     * Handles one letter.
     *
     * @param log The dixie used for logging
     * @param thisDomain This server's domain
     * @param recipient The recipient, as the extend file names it
     * @param sender The letter's sender
     * @param letter The whole letter, with its Received: line
     * @param param The extend file's parameter
     */

    void execute(dixie log, String thisDomain, String recipient, String sender,
                 String letter, String param);

}
