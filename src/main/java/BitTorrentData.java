/**
 * The table of the Transfers in Progress tab: one row per transfer, kept up to date by its
 * BitTorrentThread.
 */
public class BitTorrentData extends SharedTorrentData {
    public BitTorrentData() {
        super( "File", "Progress", "Time Left", "Download To", "Download Rate", "Upload Rate" );
    }
}
