import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the window that BTGui.main opens, against ngircd on localhost:6667 and aria2c. The
 * tests share the window; the one that closes it comes last by name.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class BTGuiTest {
    private static JFrame frame;
    private static Peer peer;
    private static File dir;

    @BeforeClass
    public static void openWindow() throws Exception {
        dir = Files.createTempDirectory( "btgui" ).toFile();
        peer = new Peer( "peer" );
        peer.send( "JOIN #btgui" );
        BTGui.main( new String[0] );
        frame = (JFrame)waitFor( () -> { for ( Frame f : Frame.getFrames() ) if ( f.isShowing() ) return f; return null; } );
        type( 0, "/join #btgui" );
        peer.expect( "JOIN :#btgui" );
    }

    @Test
    public void addTorrentAcceptsOnlyTorrentNames() throws Exception {
        File torrent = new File( dir, "a.TORRENT" );
        assertTrue( BTGui.isTorrent( torrent.getName() ) );
        assertFalse( BTGui.isTorrent( ".torrent" ) || BTGui.isTorrent( "x.torrent.bak" ) );
        int rows = shared().getRowCount();
        later( button( "Add torrent to list" ) );
        answer( new File( dir, "notes.txt" ).getPath() );
        assertEquals( "That is not a valid torrent file", answer( null ) );
        assertEquals( rows, shared().getRowCount() );
        later( button( "Add torrent to list" ) );
        answer( torrent.getPath() );
        waitFor( () -> shared().getRowCount() == rows + 1 );
        assertEquals( torrent.getPath(), shared().getValueAt( rows, 1 ) );
        assertTrue( find( frame, JTextArea.class, a -> a.getText().startsWith( "A list of client messages" ) )
                .getText().contains( "Just received a *.torrent file" ) );
    }

    @Test
    public void badCommandShowsServerError() throws Exception {
        type( 0, "/join" );
        waitFor( () -> text( 0 ).contains( "461" ) );
    }

    @Test
    public void chatInChannelAndPrivateTabs() throws Exception {
        int tab = (Integer)waitFor( () -> chat().indexOfTab( "#btgui" ) >= 0 ? chat().indexOfTab( "#btgui" ) : null );
        type( tab, "hello peer" );
        peer.expect( "PRIVMSG #btgui :hello peer" );
        peer.send( "PRIVMSG #btgui :hello btgui" );
        waitFor( () -> text( tab ).contains( "<peer> hello btgui" ) && Color.ORANGE.equals( chat().getBackgroundAt( tab ) ) );
        SwingUtilities.invokeAndWait( () -> chat().setSelectedIndex( tab ) );
        assertNotEquals( Color.ORANGE, chat().getBackgroundAt( tab ) );
        peer.send( "PRIVMSG btgui :psst" );
        waitFor( () -> chat().indexOfTab( "peer" ) >= 0 && text( chat().indexOfTab( "peer" ) ).contains( "<peer> psst" ) );
        SwingUtilities.invokeAndWait( () -> find( (JPanel)chat().getComponentAt( chat().indexOfTab( "peer" ) ), JButton.class,
                b -> b.getText().equals( "Close" ) ).doClick() );
        assertEquals( -1, chat().indexOfTab( "peer" ) );
        type( tab, "/msg peer back" );
        peer.expect( "PRIVMSG peer :back" );
    }

    @Test( expected = java.net.ConnectException.class )
    public void connectFailureThrows() throws Exception {
        BTGui.iniLoader.setProperty( "ircPort", "1" );
        try {
            new IrcComponent( new JPanel(), new JTextArea(), new JTextField(), new JTextField(), new JTabbedPane() );
        } finally {
            BTGui.iniLoader.setProperty( "ircPort", "6667" );
        }
    }

    @Test
    public void launchDownloadsFromWebSeed() throws Exception {
        File file = new File( dir, "movie.avi" );
        byte[] data = randomFile( file, 3000000 );
        HttpServer http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        http.createContext( "/", x -> { x.sendResponseHeaders( 200, data.length ); x.getResponseBody().write( data ); x.close(); } );
        http.start();
        File torrent = new File( dir, "movie.torrent" );
        new ProcessBuilder( "mktorrent", "-w", "http://127.0.0.1:" + http.getAddress().getPort() + "/movie.avi",
                "-o", torrent.getPath(), file.getPath() ).start().waitFor();
        BTGui.iniLoader.setProperty( "downloadDir", new File( dir, "downloads" ).getPath() );
        int row = launch( torrent, "aria2c" );
        http.stop( 0 );
        assertArrayEquals( data, Files.readAllBytes( new File( dir, "downloads/movie.avi" ).toPath() ) );
        assertEquals( "movie.avi", BTGui.btData.getValueAt( row, 0 ) );
        assertEquals( "100%", BTGui.btData.getValueAt( row, 1 ) );
        assertEquals( "Finished", BTGui.btData.getValueAt( row, 2 ) );
    }

    @Test
    public void launchFailuresShowOnTheRow() throws Exception {
        int row = launch( new File( dir, "x.torrent" ), new File( dir, "no-such-client" ).getPath() );
        assertTrue( ( (String)BTGui.btData.getValueAt( row, 2 ) ).startsWith( "Failed: Cannot run program" ) );
        File client = new File( dir, "client.sh" );
        Files.write( client.toPath(), ( "echo '[#39d1e5 5.0MiB/28MiB(17%) CN:1 SD:0 DL:2.5MiB UL:1KiB ETA:9s]'\n"
                + "echo 'FILE: /x/movie.avi'\nsleep 3\nexit 3\n" ).getBytes() );
        client.setExecutable( true );
        row = launch( new File( dir, "x.torrent" ), client.getPath() );
        String[] expected = { "movie.avi", "17%", "Failed, exit code 3", "/x/movie.avi", "2.5MiB", "1KiB" };
        for ( int column = 0; column < 6; column++ )
            assertEquals( expected[column], BTGui.btData.getValueAt( row, column ) );
    }

    @Test
    public void removeSelectedRemovesThatRowOnly() throws Exception {
        SwingUtilities.invokeAndWait( () -> {
            int rows = shared().getRowCount();
            for ( String name : new String[] { "r0", "r1", "r2" } )
                BTGui.addShared( new File( dir, name + ".torrent" ) );
            shared().setRowSelectionInterval( rows + 1, rows + 1 );
            button( "Remove Selected" ).doClick();
            assertEquals( "r0.torrent", shared().getValueAt( rows, 0 ) );
            assertEquals( "r2.torrent", shared().getValueAt( rows + 1, 0 ) );
            assertEquals( rows + 2, shared().getRowCount() );
        } );
        for ( String text : new String[] { "Send a file", "Launch Selected", "Remove Selected" } ) {
            later( button( text ) );
            assertEquals( "You must first select a file from the list", answer( null ) );
        }
    }

    @Test
    public void sendFileOffersItByDcc() throws Exception {
        File file = new File( dir, "share.torrent" );
        byte[] data = randomFile( file, 200000 );
        SwingUtilities.invokeAndWait( () -> {
            BTGui.addShared( file );
            shared().setRowSelectionInterval( shared().getRowCount() - 1, shared().getRowCount() - 1 );
        } );
        later( button( "Send a file" ) );
        answer( "peer" );
        Matcher offer = peer.expect( "\u0001DCC SEND share.torrent (\\d+) (\\d+) (\\d+)\u0001" );
        long ip = Long.parseLong( offer.group( 1 ) );
        try ( Socket dcc = new Socket( ( ip >> 24 ) + "." + ( ip >> 16 & 255 ) + "." + ( ip >> 8 & 255 ) + "." + ( ip & 255 ),
                Integer.parseInt( offer.group( 2 ) ) ) ) {
            InputStream in = dcc.getInputStream();
            DataOutputStream ack = new DataOutputStream( dcc.getOutputStream() );
            byte[] got = new byte[Integer.parseInt( offer.group( 3 ) )];
            for ( int n = 0, r; n < got.length && ( r = in.read( got, n, got.length - n ) ) > 0; ack.writeInt( n += r ) );
            assertArrayEquals( data, got );
        }
    }

    @Test
    public void startOpensTheWindow() {
        assertEquals( "BitTorrent Graphical Sharer - 0.2", frame.getTitle() );
        JTabbedPane main = (JTabbedPane)frame.getContentPane().getComponent( 0 );
        String[] tabs = { "Chat", "Search", "Transfers in Progress", "Torrents Shared", "Messages" };
        for ( int i = 0; i < tabs.length; i++ )
            assertEquals( tabs[i], main.getTitleAt( i ) );
        assertEquals( "Main Menu", frame.getJMenuBar().getMenu( 0 ).getText() );
        assertEquals( "Connected to localhost as btgui", find( chat(), JTextField.class, f -> true ).getText() );
    }

    @Test
    public void windowClosingQuitsIrcAndExits() throws Exception {
        int[] exit = { -1 };
        System.setSecurityManager( new SecurityManager() {
            public void checkPermission( Permission p ) { }
            public void checkExit( int status ) { exit[0] = status; throw new SecurityException( "exit" ); }
        } );
        try {
            SwingUtilities.invokeAndWait( () -> frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) ) );
            peer.expect( ":btgui!\\S+ QUIT" );
            assertEquals( 0, exit[0] );
        } finally {
            System.setSecurityManager( null );
        }
    }

    /** Adds the torrent as a row, launches it with the client and waits until it ends. */
    private static int launch( File torrent, String client ) throws Exception {
        BTGui.iniLoader.setProperty( "bitTorrent", client );
        int row = BTGui.btData.getRowCount();
        long start = System.currentTimeMillis();
        SwingUtilities.invokeAndWait( () -> {
            BTGui.addShared( torrent );
            shared().setRowSelectionInterval( shared().getRowCount() - 1, shared().getRowCount() - 1 );
            button( "Launch Selected" ).doClick();
        } );
        assertTrue( "the click waited for the client", System.currentTimeMillis() - start < 2000 );
        assertEquals( row + 1, BTGui.btData.getRowCount() );
        waitFor( () -> ( (String)BTGui.btData.getValueAt( row, 2 ) ).matches( "Finished|Failed.*" ) );
        return row;
    }

    private static byte[] randomFile( File file, int size ) throws Exception {
        byte[] data = new byte[size];
        new Random().nextBytes( data );
        Files.write( file.toPath(), data );
        return data;
    }

    private static JTabbedPane chat() { return BTGui.getTabbedPane(); }

    private static JTable shared() {
        return find( frame, JTable.class, t -> t.getModel().getClass() == SharedTorrentData.class );
    }

    private static JButton button( String text ) { return find( frame, JButton.class, b -> b.getText().equals( text ) ); }

    private static String text( int tab ) { return find( (JPanel)chat().getComponentAt( tab ), JTextArea.class, a -> true ).getText(); }

    /** Enters a line in a chat tab's input field. */
    private static void type( int tab, String line ) throws Exception {
        SwingUtilities.invokeAndWait( () -> {
            JPanel panel = (JPanel)chat().getComponentAt( tab );
            JTextField field = (JTextField)( (BorderLayout)panel.getLayout() ).getLayoutComponent( BorderLayout.SOUTH );
            field.setText( line );
            field.postActionEvent();
        } );
    }

    /** Clicks a button that opens a modal dialog. */
    private static void later( JButton button ) { SwingUtilities.invokeLater( button::doClick ); }

    /**
     * Answers the open dialog: a file chooser chooses the path, an option pane gets the input
     * (if any) and OK.
     * @return the option pane's message.
     */
    private static Object answer( String input ) throws Exception {
        Window dialog = (Window)waitFor( () -> { for ( Window w : Window.getWindows() ) if ( w instanceof JDialog && w.isShowing() ) return w; return null; } );
        Object[] message = { null };
        SwingUtilities.invokeAndWait( () -> {
            JFileChooser chooser = find( dialog, JFileChooser.class, c -> true );
            if ( chooser != null ) {
                chooser.setSelectedFile( new File( input ) );
                chooser.approveSelection();
                return;
            }
            message[0] = find( dialog, JOptionPane.class, p -> true ).getMessage();
            if ( input != null )
                find( dialog, JTextField.class, f -> true ).setText( input );
            find( dialog, JButton.class, b -> b.getText().equals( "OK" ) ).doClick();
        } );
        return message[0];
    }

    private static <T extends Component> T find( Container root, Class<T> type, Predicate<T> test ) {
        for ( Component c : root.getComponents() ) {
            if ( type.isInstance( c ) && test.test( type.cast( c ) ) )
                return type.cast( c );
            T found = c instanceof Container ? find( (Container)c, type, test ) : null;
            if ( found != null )
                return found;
        }
        return null;
    }

    /** Polls until the value is neither null nor false, for 30 seconds at most. */
    private static Object waitFor( Callable<Object> value ) throws Exception {
        for ( long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep( 100 ) ) {
            Object v = value.call();
            if ( v != null && !Boolean.FALSE.equals( v ) )
                return v;
        }
        throw new AssertionError( "timed out" );
    }

    /** A second IRC user on a plain socket. */
    private static class Peer {
        private final Writer out;
        private final BufferedReader in;

        Peer( String nick ) throws Exception {
            Socket socket = new Socket( "127.0.0.1", 6667 );
            socket.setSoTimeout( 30000 );
            out = new OutputStreamWriter( socket.getOutputStream() );
            in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
            send( "NICK " + nick );
            send( "USER " + nick + " 0 * :" + nick );
            expect( " 001 " );
        }

        void send( String line ) throws Exception {
            out.write( line + "\r\n" );
            out.flush();
        }

        /** Reads lines until one matches, answering the server's pings. */
        Matcher expect( String regex ) throws Exception {
            Pattern pattern = Pattern.compile( regex );
            for ( String line; ( line = in.readLine() ) != null; ) {
                Matcher m = pattern.matcher( line );
                if ( m.find() )
                    return m;
                if ( line.startsWith( "PING" ) )
                    send( "PONG" + line.substring( 4 ) );
            }
            throw new AssertionError( "no " + regex );
        }
    }
}
