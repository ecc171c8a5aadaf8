import java.util.Properties;

/**
 * The settings, read from the file config in the working directory.
 *
 */

public class Config {

    // Name and home page of the program, for the Received: line
    String versionString;
    String homepageString;
    // Other domains whose mail is kept here, comma separated
    String ServedDomains;
    // Host that takes the mail for all other domains
    String OutgoingServer;
    // This server's own domain
    String thisDomain;

    Config(dixie us) {
        Properties settings = StringTools.loadProps("config");
        versionString = settings.getProperty("versionString",us.getNullProperty());
        homepageString = settings.getProperty("homepageString",us.getNullProperty());
        ServedDomains = settings.getProperty("ServedDomains",us.getNullProperty());
        OutgoingServer = settings.getProperty("OutgoingServer",us.getNullProperty());
        thisDomain = settings.getProperty("Domain","localhost");
    }

} // end class
