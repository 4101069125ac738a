import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The settings of the client, read from the plain key=value file btgui.ini in the working
 * directory: the download folder, the BitTorrent client's command and the IRC connection.
 */
public class IniLoader extends Properties {
    /**
     * Reads btgui.ini. A missing or unreadable file stops the start.
     */
    public IniLoader() throws IOException {
        try ( Reader in = new FileReader( "btgui.ini" ) ) {
            load( in );
        }
    }

    /** @return the folder that transfers are saved into. */
    public String getDownloadDir() { return getProperty( "downloadDir" ); }

    /** @return the command of the BitTorrent client, e.g. aria2c. */
    public String getBitTorrent() { return getProperty( "bitTorrent" ); }

    /** @return the host name of the IRC server. */
    public String getIrcServer() { return getProperty( "ircServer" ); }

    /** @return the port of the IRC server. */
    public int getIrcPort() { return Integer.parseInt( getProperty( "ircPort" ).trim() ); }

    /** @return the nick to connect with. */
    public String getIrcNick() { return getProperty( "ircNick" ); }
}
