import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.jibble.pircbot.DccFileTransfer;
import org.jibble.pircbot.PircBot;

/**
 * The IRC side of the chat pane: connects to the server of the settings file, and keeps one tab
 * per channel and private talk beside the Info tab.
 */
public class IrcComponent extends PircBot {
    /** The Info tab, where server messages go. */
    ChatPane initPane;
    private final JTabbedPane tabbedPane;
    /** The channel and private tabs, by lower-case name. */
    private final Map<String, ChatPane> panes = new HashMap<String, ChatPane>();

    /**
     * Connects to the server, port and nick of BTGui.iniLoader.
     * @throws Exception when the server cannot be reached or refuses the nick.
     */
    public IrcComponent( JPanel infoPanel, JTextArea textArea, JTextField textField, JTextField titleArea,
            JTabbedPane tabbedPane ) throws Exception {
        this.tabbedPane = tabbedPane;
        initPane = new ChatPane( null, infoPanel, titleArea, textArea, textField );
        IniLoader ini = BTGui.iniLoader;
        setName( ini.getIrcNick() );
        connect( ini.getIrcServer(), ini.getIrcPort() );
        titleArea.setText( "Connected to " + getServer() + " as " + getNick() );
    }

    /**
     * Carries out a command made by ChatPane.analyzeCommand: {"PRIVMSG", target, text},
     * {"DCC", nick, file} or {"RAW", line}.
     */
    public void parseSendToCommand( String[] command ) {
        if ( command[0].equals( "PRIVMSG" ) ) {
            sendMessage( command[1], command[2] );
            show( command[1], "<" + getNick() + "> " + command[2] );
        } else if ( command[0].equals( "DCC" ) ) {
            dccSendFile( new File( command[2] ), command[1], 120000 );
            show( null, "Offering " + command[2] + " to " + command[1] );
        } else {
            sendRawLine( command[1] );
        }
    }

    /**
     * Quits the server and ends the connection.
     */
    public void closeAll() {
        quitServer( "Closing" );
        disconnect();
    }

    protected void onServerResponse( int code, String response ) { show( null, code + " " + response ); }

    protected void onNotice( String nick, String login, String host, String target, String notice ) {
        show( null, "-" + nick + "- " + notice );
    }

    protected void onUnknown( String line ) { show( null, line ); }

    protected void onDisconnect() { show( null, "Disconnected" ); }

    protected void onMessage( String channel, String sender, String login, String host, String message ) {
        show( channel, "<" + sender + "> " + message );
    }

    protected void onPrivateMessage( String sender, String login, String host, String message ) {
        show( sender, "<" + sender + "> " + message );
    }

    protected void onJoin( String channel, String sender, String login, String host ) {
        show( channel, sender + " joined " + channel );
    }

    protected void onTopic( final String channel, final String topic, String setBy, long date, boolean changed ) {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() { pane( channel ).titleArea.setText( topic ); }
        } );
    }

    protected void onFileTransferFinished( DccFileTransfer transfer, Exception e ) {
        show( null, "Sending " + transfer.getFile() + " to " + transfer.getNick()
                + ( e == null ? " finished" : " failed: " + e.getMessage() ) );
    }

    /**
     * Adds a line to the tab of a channel or nick (null for Info) on Swing's event thread, and
     * colours the tab when it is not selected.
     */
    private void show( final String name, final String line ) {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                ChatPane pane = name == null ? initPane : pane( name );
                pane.textArea.append( line + "\n" );
                int index = tabbedPane.indexOfComponent( pane.panel );
                if ( index != tabbedPane.getSelectedIndex() )
                    tabbedPane.setBackgroundAt( index, Color.ORANGE );
            }
        } );
    }

    /**
     * @return the open tab of a channel or nick, opened anew when it was never open or closed.
     */
    private ChatPane pane( String name ) {
        ChatPane pane = panes.get( name.toLowerCase() );
        if ( pane == null || tabbedPane.indexOfComponent( pane.panel ) < 0 ) {
            pane = new ChatPane( name, new JPanel(), new JTextField( name ), new JTextArea(), new JTextField() );
            tabbedPane.add( pane.panel, name );
            panes.put( name.toLowerCase(), pane );
        }
        return pane;
    }

    /**
     * One chat tab: title field, text area and input field. Enter sends the input field's line.
     */
    class ChatPane {
        /** The channel or nick that plain text goes to, null for Info. */
        private final String target;
        final JPanel panel;
        final JTextField titleArea;
        final JTextArea textArea;

        ChatPane( String target, JPanel panel, JTextField titleArea, JTextArea textArea, final JTextField textField ) {
            this.target = target;
            this.panel = panel;
            this.titleArea = titleArea;
            this.textArea = textArea;
            if ( target != null ) {
                textArea.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
                textArea.setLineWrap( true );
                textArea.setWrapStyleWord( true );
                JScrollPane scroll = new JScrollPane( textArea );
                scroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
                JPanel top = new JPanel( new BorderLayout() );
                top.add( titleArea, BorderLayout.CENTER );
                JButton close = new JButton( "Close" );
                close.addActionListener( new RemoveHolderListener( panel ) );
                top.add( close, BorderLayout.EAST );
                panel.setLayout( new BorderLayout() );
                panel.add( top, BorderLayout.NORTH );
                panel.add( scroll, BorderLayout.CENTER );
                panel.add( textField, BorderLayout.SOUTH );
            }
            textField.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    parseSendToCommand( analyzeCommand( textField.getText() ) );
                    textField.setText( "" );
                }
            } );
        }

        /**
         * Turns a typed line into a command for parseSendToCommand: "/msg nick text",
         * "/dcc send nick file", any other "/command" as a raw line for the server, and plain
         * text as a message to this tab's channel or nick (a raw line in Info).
         */
        String[] analyzeCommand( String line ) {
            String[] words = line.split( " ", 4 );
            if ( words[0].equalsIgnoreCase( "/msg" ) && words.length > 2 )
                return new String[] { "PRIVMSG", words[1], line.split( " ", 3 )[2] };
            if ( words[0].equalsIgnoreCase( "/dcc" ) && words.length == 4 && words[1].equalsIgnoreCase( "send" ) )
                return new String[] { "DCC", words[2], words[3] };
            if ( line.startsWith( "/" ) || target == null )
                return new String[] { "RAW", line.replaceFirst( "^/", "" ) };
            return new String[] { "PRIVMSG", target, line };
        }
    }
}
