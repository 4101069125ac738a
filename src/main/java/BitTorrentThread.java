import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Runs the BitTorrent client on one torrent and keeps this transfer's row of BTGui.btData up to
 * date from the client's output: file, progress, time left, download to, download rate and
 * upload rate.
 */
public class BitTorrentThread extends Thread {
    /**
     * What the client prints, with the column each finding goes to. The client is run as
     * aria2c prints: "[#39d1e5 5.0MiB/28MiB(17%) CN:1 SD:0 DL:2.5MiB ETA:9s]",
     * "FILE: /path/movie.avi", "[#39d1e5 SEED(0.0) CN:0 SD:0 UL:0B]" and
     * "Download complete: /path/movie.avi".
     */
    private static final Pattern PROGRESS = Pattern.compile( "\\((\\d+%)\\)" );
    private static final Pattern ETA = Pattern.compile( " ETA:(\\w+)" );
    private static final Pattern DOWN_RATE = Pattern.compile( " DL:([\\w.]+)" );
    private static final Pattern UP_RATE = Pattern.compile( " UL:([\\w.]+)" );
    private static final Pattern FILE = Pattern.compile( "(?:FILE|Download complete): (.+)" );

    private final String[] command;
    private final int row;

    /**
     * Adds the transfer's row to BTGui.btData at once; the client starts with start().
     * @param torrent     the path of the .torrent file.
     * @param downloadDir the folder to save into.
     * @param bitTorrent  the client's command.
     * @param tableEntry  the row's first six cells.
     */
    public BitTorrentThread( String torrent, String downloadDir, String bitTorrent, String[] tableEntry ) {
        command = new String[] { bitTorrent, "--dir=" + downloadDir, "--seed-time=0", "--summary-interval=1", torrent };
        row = BTGui.btData.addEntry( tableEntry );
    }

    public void run() {
        try {
            ProcessBuilder builder = new ProcessBuilder( command );
            builder.redirectErrorStream( true );
            Process client = builder.start();
            BufferedReader out = new BufferedReader( new InputStreamReader( client.getInputStream() ) );
            for ( String line; ( line = out.readLine() ) != null; ) {
                update( line );
            }
            int code = client.waitFor();
            set( 2, code == 0 ? "Finished" : "Failed, exit code " + code );
        } catch( Exception e ) {
            System.out.println( "Unable to run " + command[0] + ": " + e.getMessage() );
            set( 2, "Failed: " + e.getMessage() );
        }
    }

    /**
     * Reads one line of the client's output into the row.
     */
    private void update( String line ) {
        find( PROGRESS, line, 1 );
        find( ETA, line, 2 );
        find( DOWN_RATE, line, 4 );
        find( UP_RATE, line, 5 );
        Matcher file = FILE.matcher( line );
        if ( file.find() ) {
            set( 0, new File( file.group( 1 ) ).getName() );
            set( 3, file.group( 1 ) );
        }
        if ( line.contains( "SEED(" ) || line.contains( "Download complete: " ) )
            set( 1, "100%" );
    }

    private void find( Pattern pattern, String line, int column ) {
        Matcher m = pattern.matcher( line );
        if ( m.find() )
            set( column, m.group( 1 ) );
    }

    /**
     * Changes a cell of this transfer's row on Swing's event thread.
     */
    private void set( final int column, final String value ) {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() { BTGui.btData.setValueAt( value, row, column ); }
        } );
    }
}
