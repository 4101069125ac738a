/*
 * Builds and runs a Swing window with five tabs: an IRC chat pane, a search form, a transfers
 * table backed by BitTorrentData, a shared-torrents table backed by SharedTorrentData, and a
 * client messages area. main creates iniLoader and btData before the panes that use them, and it
 * redirects System.out into the messages area only after the window is shown, so anything printed
 * earlier still goes to the original stream. The shared-pane buttons read the selected row of
 * sharedList through std. From that row they either send the file through the IrcComponent as a
 * "/dcc send" command or start a BitTorrentThread using directories from iniLoader. Closing the
 * window closes the IRC component and then exits the JVM.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main window of the BitTorrent sharer: chat, search, transfers,
 * shared torrents and client messages.
 */
public class BTGui{
    /**
     * Parent component for the dialogs and the file chooser shown by the listeners.
     */
    private static JFrame frame;
    /**
     * Stays null when the IrcComponent constructor throws in createChatPane, which is why sendFile
     * checks it before use.
     */
    private static IrcComponent theApp; 
    /**
     * Chat pane's inner tabbed pane, assigned in createChatPane and read by setSelectedTab and
     * getTabbedPane.
     */
    private static JTabbedPane tabbedPane; //tabbed pane
    private static JTable sharedList; //shared torrents table.
    private static JTextArea messages; //message for the messages pane.
    /**
     * Model behind sharedList; column 0 holds the file name and column 1 the full path, as written
     * by addShared.
     */
    private static SharedTorrentData std; //the shared table
    protected static BitTorrentData btData = null;
    protected static IniLoader iniLoader = null;
        
    public static void main( String[] args ) throws Exception{
       iniLoader = new IniLoader();
                 
       frame = new JFrame( "BitTorrent Graphical Sharer - 0.2" );
       
     //Create the content pane
       Container contentpane = frame.getContentPane(); 
       // A 1x1 grid makes the single main tabbed pane fill the whole content pane.
       contentpane.setLayout( new GridLayout( 1, 1 ) );
       
       // Must exist before createmainpane runs, because createTransfersPane hands btData to its
       // JTable as the model.
       btData = new BitTorrentData();
       
     //Create the main tabbed pane
       contentpane.add(createmainpane());
              
       frame.setJMenuBar(createmenubar());
       
       // The window is not closed by Swing itself, so WindowCloser can shut down the IRC component
       // before calling System.exit.
       frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
       frame.addWindowListener(new WindowCloser());
       
       // setSize after pack replaces the packed size with a fixed 700x500 window.
       frame.pack();
       frame.setSize( 700, 500 );
       frame.setVisible( true );
       // Must follow createmainpane, because the redirect targets the messages area created in
       // createMessagesPane.
       redirectSystemOut();
   }
   
    private static JTabbedPane createmainpane(){
    //Create the tab pane
        JTabbedPane mainpane = new JTabbedPane();
        // Building this tab also assigns the static tabbedPane and theApp fields.
        mainpane.addTab( "Chat", null, createChatPane(), "Chat Pane" );
        mainpane.addTab( "Search", null, createSearchPane(), "Search Pane" );
        mainpane.addTab( "Transfers in Progress", null, createTransfersPane(), "Transfers in Progress Pane" );
        // Building this tab creates std and sharedList, which the shared-pane button listeners
        // read when clicked.
        mainpane.addTab( "Torrents Shared", null, createSharedPane(), "Torrents Shared Pane" );
        mainpane.addTab( "Messages", null, createMessagesPane(), "Client Messages Pane" );
        
        return mainpane;
    }
    
    
/**
 * 
 * @return the panel with the bittorrents which are currently in progress
 */
    private static JPanel createTransfersPane(){
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        
        // The table takes its rows and columns from btData, so updates to that model appear here.
        JTable transfers = new JTable(btData);
        JScrollPane tableScroll = new JScrollPane(transfers);
        
        panel.add(tableScroll, BorderLayout.CENTER);
        JPanel buttons;
        buttons = new JPanel();
        buttons.setLayout( new BorderLayout() );
        JButton pauseButton = new JButton( "Pause" );
        JButton closeButton = new JButton( "Close" );
        
        buttons.add( pauseButton, BorderLayout.WEST );
        buttons.add( closeButton, BorderLayout.EAST );
        
        JPanel capSpeed = new JPanel();
        capSpeed.setLayout( new BorderLayout() );
        capSpeed.add( new JLabel( "Cap upload speed" ), BorderLayout.NORTH );
        JSlider slider = new JSlider();
        capSpeed.add( slider, BorderLayout.CENTER);
        
        JPanel timer = new JPanel();
        timer.setLayout( new BorderLayout() );
        timer.add( new JLabel( "Terminate " ), BorderLayout.WEST );
        JSpinner spin = new JSpinner();
        timer.add( spin, BorderLayout.CENTER ); 
        timer.add( new JLabel( " minutes after completion." ), BorderLayout.EAST );
        
        JPanel options = new JPanel();
        options.setLayout( new BorderLayout() );
        options.add( capSpeed, BorderLayout.CENTER );
        options.add( timer, BorderLayout.EAST );
        options.add( buttons, BorderLayout.WEST );
        
        panel.add( options, BorderLayout.SOUTH );
        
        return panel;
    }

    private static JTabbedPane createChatPane(){
	
		JTextField titleArea;
		JTextArea textArea;
		JTextField textField; 
		
		
        JPanel infoPanel;
		titleArea = new JTextField( "Not connected yet" );
		textArea = new JTextArea();
		textArea.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		textArea.setLineWrap( true );
		textArea.setWrapStyleWord( true );
		JScrollPane infoScroll = new JScrollPane( textArea );
		// The vertical scrollbar is always shown, so the layout does not shift once the chat text
		// overflows.
		infoScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
 
        textField = new JTextField();
        infoPanel = new JPanel();
        infoPanel.setLayout( new BorderLayout() );
        infoPanel.add( titleArea, BorderLayout.NORTH );
        infoPanel.add( infoScroll, BorderLayout.CENTER );
        infoPanel.add( textField, BorderLayout.SOUTH );
        
        // The static field must be set before the first tab is added, because adding the first tab
        // selects it and fires stateChanged, and setSelectedTab reads this field.
        tabbedPane = createTabbedPane();
        tabbedPane.add(infoPanel, "Info");
        // The same text area, input field, title field and tabbed pane built above are handed to
        // IrcComponent.
        try {
            theApp = new IrcComponent( infoPanel, textArea, textField, titleArea, tabbedPane );
        } catch( Exception e ) {System.out.println( "Unable to connect to irc: " + e.getMessage() ); }
        return tabbedPane;
    }

    private static JPanel createSearchPane(){
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        
        JPanel top = new JPanel();
        top.setLayout( new BorderLayout() );
        JPanel left = new JPanel();
        // Each of the three columns is a 5-row grid with 4-pixel gaps and gets exactly five
        // components, so their rows line up side by side.
        left.setLayout( new GridLayout( 5, 1, 4, 4 ) );
        JPanel middle = new JPanel();
        middle.setLayout( new GridLayout( 5, 1, 4, 4 ) );
        JPanel right = new JPanel();
        right.setLayout( new GridLayout( 5, 1, 4, 4 ) );
        
        left.add( new JLabel( "Enter Search Term Below" ) );
        left.add( new JTextField( "" ) );
        left.add( new JLabel( "Choose which channel to search" ) );
        left.add( new JComboBox() );
        left.add( new JLabel( "------" ) );
        
        JRadioButton all = new JRadioButton( "All types" );
        JRadioButton video = new JRadioButton( "Video" );
        JRadioButton audio = new JRadioButton( "Audio" );
        JRadioButton software = new JRadioButton( "Software" );
        JRadioButton documents = new JRadioButton( "Documents" );
        
        // The group makes the five type buttons mutually exclusive, and none starts selected.
        ButtonGroup group = new ButtonGroup();
        group.add( all );
        group.add( video );
        group.add( audio );
        group.add( software );
        group.add( documents );
        
        middle.add( all );
        middle.add( video );
        middle.add( audio );
        middle.add( software );
        middle.add( documents );
        
        right.add( new JLabel( "Choose a search label to apply to search?" ) );
        right.add( new JTextField( "" ) );
        right.add( new JLabel( "Hit button below to search" ) );
        right.add( new JButton( "Search") );
        right.add( new JLabel( "------" ) );
        
        top.add( left, BorderLayout.WEST );
        top.add( middle, BorderLayout.CENTER );
        top.add( right, BorderLayout.EAST );
        
        panel.add( top, BorderLayout.NORTH );
        
        // A default model with 10 empty rows and 4 columns; since it is not inside a scroll pane,
        // no column header is shown.
        JTable table = new JTable( 10, 4 );
        
        panel.add( table, BorderLayout.CENTER );
        
        return panel;
    }
    
    /**
     * Sends a file to the given user through a "/dcc send" command.
     * 
     * @param nick       The name of the user to send the file to.
     * @param file       The name of the file to send.
     */
    private static void sendFile( String nick, String file ){
        // Reached when the IRC connection failed at startup; the user gets a dialog instead of a
        // call on a null theApp.
        if ( theApp == null ) {
            JOptionPane.showMessageDialog( frame, "Not connected to irc" );
            return;
        }
        // For nick "bob" and file "/tmp/a.torrent" the string passed is "/dcc send bob
        // /tmp/a.torrent"; initPane.analyzeCommand parses it and the result goes to
        // parseSendToCommand.
        theApp.parseSendToCommand( theApp.initPane.analyzeCommand( "/dcc send " + nick + " " + file ) );
    }
    
/**
 * 
 * 
 * @return panel which is displayed in the shared pane
 */
    private static JPanel createSharedPane(){
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        
        JPanel sendPanel = new JPanel();
        // One row of four equal cells, one for each button added below.
        sendPanel.setLayout( new GridLayout( 1, 4 ) );
        JButton sendFile = new JButton( "Send a file" );
        /**
         * Shares an entry with whomever is entered in the input dialog
         */
        sendFile.addActionListener(
        		new ActionListener() {
        			public void actionPerformed( ActionEvent e ){
        	       		// getSelectedRow returns -1 when no row is selected, so this test catches
        	       		// that case.
        	       		if ( sharedList.getSelectedRow() >= 0 ) {
        	       			// Column 1 is the full path stored by addShared, so the file is sent
        	       			// by its path rather than its bare name.
        	       			String filename = (String)std.getValueAt(sharedList.getSelectedRow(), 1);
        	       			String nick = JOptionPane.showInputDialog( "Choose the nick of the user to send the file to: " );
        	       			// showInputDialog returns null when cancelled, so both cancel and an
        	       			// empty entry skip sending.
        	       			if ( nick != null && !nick.isEmpty() )
        	       				sendFile(nick,filename);
        	       		} else {
        	       			JOptionPane.showMessageDialog( frame, "You must first select a file from the list" );
        	       		}  
        			}
        		}
        );
        
        JButton addFile = new JButton( "Add torrent to list" );
        /**
		 * Lets the user pick a file and adds it to the list if it is a torrent.
         */
        addFile.addActionListener(
        		new ActionListener() {
        			public void actionPerformed( ActionEvent e ) {
		   				JFileChooser filepicker = new JFileChooser();
		   				filepicker.setFileSelectionMode( JFileChooser.FILES_ONLY );
		   				// showOpenDialog is modal and returns only after the user approves or
		   				// cancels.
		   				int returnVal = filepicker.showOpenDialog(frame);
		   				filepicker.setVisible( true );
		   				if ( returnVal == JFileChooser.APPROVE_OPTION ) {
		   					// Only the extension of the chosen name is checked, not the file
		   					// contents.
		   					if ( isTorrent(filepicker.getSelectedFile().getName()) )
				   				addShared(filepicker.getSelectedFile());
				   			else
				   				JOptionPane.showMessageDialog( frame, "That is not a valid torrent file" );
        				}
		   			}
        		}
        	);
        
        JButton launchFile = new JButton( "Launch Selected" );
        /**
		 * This function will launch new bit torrent threads.
		 */
        launchFile.addActionListener(
        		new ActionListener() {
        			public void actionPerformed( ActionEvent e ) {
		       			if ( sharedList.getSelectedRow() >= 0 ) {
		       				System.out.println("new BitTorrentThread with: "+ std.getValueAt(sharedList.getSelectedRow(), 1) );
		       				// Initial values for the new transfer's row, handed to the thread
		       				// along with the path.
		       				String[] tableEntry = {"Scanning", "Checking File", "Calculating", "-unknown-", "0", "0"};
		       				// Starts the transfer on its own thread with the selected path, plus
		       				// the download directory and BitTorrent setting read from iniLoader at
		       				// click time.
		       				new BitTorrentThread( (String)std.getValueAt( sharedList.getSelectedRow(), 1 ), iniLoader.getDownloadDir(), iniLoader.getBitTorrent(), tableEntry ).start(); 
		       			}
		       			else {
		       				JOptionPane.showMessageDialog( frame, "You must first select a file from the list" );
        				}
		   			}
        		}
        	);
        

        JButton removeFile = new JButton( "Remove Selected" );
        /**
		 * This function will remove a line from the torrent list.
		 */
        removeFile.addActionListener(
        		new ActionListener() {
        			public void actionPerformed( ActionEvent e ){
		       			if ( sharedList.getSelectedRow() >= 0 ) {
		       				// The view index is passed to the model directly; this matches the
		       				// model row because the table has no row sorter.
		       				std.remEntry( sharedList.getSelectedRow() );
		       				// Signals the table to rebuild from the model; the selection is then
		       				// cleared so the old row index is not kept.
		       				std.fireTableStructureChanged();
		       				sharedList.clearSelection();
		       				sharedList.repaint();
		       			} else {
		       				JOptionPane.showMessageDialog( frame, "You must first select a file from the list" );
        				}
		   			}
        		}
        	);
        
        

        sendPanel.add(sendFile);
        sendPanel.add(addFile);
        sendPanel.add(launchFile);
        sendPanel.add(removeFile);
        
        panel.add( sendPanel, BorderLayout.SOUTH );
        
        // The listeners above only read std and sharedList when clicked, so creating them after
        // the listeners are registered is fine.
        std = new SharedTorrentData();
        sharedList = new JTable( std );
        JScrollPane shared = new JScrollPane( sharedList );
        panel.add( shared, BorderLayout.CENTER );
        
        return panel;
    }
    
    /**
     * Adds a stylized display pane which contains system messages 
     * @return the panel shown in the client messages pane.
     */
    private static JScrollPane createMessagesPane(){
    	// Becomes the target of System.out once redirectSystemOut runs.
    	messages = new JTextArea( "A list of client messages\n\n\n" );
        JScrollPane scrollingResult = new JScrollPane(messages);
        // A raised etched border with a purple highlight and black shadow, plus a zero-width inner
        // border.
        scrollingResult.setBorder(
        		new CompoundBorder(
        				new EtchedBorder(EtchedBorder.RAISED, new Color(192, 142, 238), Color.BLACK ),
        				new EmptyBorder(
        						new Insets( 0, 0, 0, 0 )
        				)
        		)
        );
        return scrollingResult;
    }
    
    /**
     * Adds the menu bar in the top of the Client.
     * @return the assembled menubar, uses only default Java clases.
     */
    private static JMenuBar createmenubar(){
        JMenuBar menuBar = new JMenuBar();
        
        //Build the first menu.
        JMenu menu = new JMenu( "Main Menu" );
        
        JMenuItem menuItem1 = new JMenuItem( "Connect" );
        JMenuItem menuItem2 = new JMenuItem( "Settings" );
        JMenuItem menuItem3 = new JMenuItem( "Donate" );
        
        //a check box menu item
        JCheckBoxMenuItem cbMenuItem = new JCheckBoxMenuItem( "A check box menu item" );
        
        //a submenu
        JMenu submenu = new JMenu( "A submenu" );
        JMenuItem menuItem4 = new JMenuItem( "An item in the submenu" );
        
        //Add regular menu items to menu.
        menu.add( menuItem1 );
        menu.add( menuItem2 );
        menu.addSeparator();
        menu.add( menuItem3 );
        menu.addSeparator();
        menu.add( cbMenuItem );
        menu.addSeparator();
        menu.add( submenu );
        
        submenu.add( menuItem4 );
        
        menuBar.add( menu );
        return menuBar;
    }
    
    private static JTabbedPane createTabbedPane(){
		// Chat tabs sit along the bottom edge of the pane.
		JTabbedPane tabbedPane = new JTabbedPane( JTabbedPane.BOTTOM );
		tabbedPane.addChangeListener(
		new ChangeListener(){
		// Runs on every selection change of the chat tabs.
		public void stateChanged( ChangeEvent e ){
		setSelectedTab();
		}
		} );
		return tabbedPane;
	}
    private static void setSelectedTab(){
        // When a tab is selected, its background is set to null, which restores the look-and-feel
        // default so any colour set on that tab is cleared once it is viewed.
        if( tabbedPane.getModel().isSelected() ){
            tabbedPane.setBackgroundAt( tabbedPane.getSelectedIndex(), null );
        }
    }

    /**
     * Gives other classes of the client access to the chat tabbed pane.
     */
    static JTabbedPane getTabbedPane(){
        return tabbedPane;
    }
    
    /**
     * Closes the IRC component before the application exits.
     */
    private static class WindowCloser extends WindowAdapter
    {
        /**
         * If theApp is null or closeAll throws, the exception is caught and printed, and the exit
         * below still runs.
         */
        public void windowClosing(WindowEvent e){
            try{
                theApp.closeAll();
            } catch( Exception ex ) { 
            	System.out.println("Failed theApp.closeAll(): " + ex.getMessage() ); 
            }
            try{
                System.exit( 0 );
            } catch( Exception ex ) { 
            	System.out.println("Failed System.exit(0): " + ex.getMessage() ); 
            }
        }
    }
    
    /**
     * A class which redirects System.out to the messages text field.
     * It is set up in redirectSystemOut with setTextArea( JTextArea ) to set the target
     * JTextArea.
     *
     */
    private static class ResultsPrintStream extends OutputStream {
        /**
         * Set through setTextArea before the stream is used; write appends to it.
         */
        private JTextArea msgBox;
        /**
         * When true, each chunk is also echoed to System.err.
         */
        boolean DEBUG = false;
        
        public void setTextArea(JTextArea jt) { msgBox = jt; }
        /**
         * Decodes the bytes with the platform default charset, appends them, and moves the caret
         * to the end so the area scrolls to the newest text.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            msgBox.append(new String(b, off, len));
            msgBox.setCaretPosition(msgBox.getText().length());
            if (DEBUG)
                System.err.println(new String(b, off, len));
        }
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }
        /**
         * Single bytes are dropped; text printed through PrintStream's print methods arrives
         * through the array overload above instead.
         */
        public void write(int i) {
            return;
        }
    }
    /**
     * Must run after createMessagesPane, since it reads the messages field; from then on
     * System.out output, including the listener and isTorrent prints, appears in the Messages tab.
     */
    private static void redirectSystemOut(){
            ResultsPrintStream rps = new ResultsPrintStream();
            rps.setTextArea(messages);
            // The area is read-only, so the user cannot edit the log.
            messages.setEditable(false);
            PrintStream ps = new PrintStream(rps);
            System.setOut(ps);
    }
    
    /**
     * Adds a new file to the list, it only accepts an argument of type
     * File, so it must be called from the listener of a JFileChooser.
     * @param file - Assumed to be a valid torrent file
     */
   protected static void addShared(File file){
		// The row is stored as [name, path]; the send and launch listeners read the path from
		// index 1.
		std.addEntry(new String[] {file.getName(), file.getPath()});
	}
   /**
	 * Determines if a file's extension is .torrent, and is not necessarily a valid file.
	 * @param testMe the name given to a torrent file.
	 * @return true if the extension matches .torrent
	 */
	protected static boolean isTorrent( String testMe ) {
		// Needs at least one character before the dot and matches the extension in any letter
		// case: "a.TORRENT" matches, while ".torrent" and "x.torrent.bak" do not.
		if ( testMe.matches(".+\\.[tT][oO][rR][rR][eE][nN][tT]") ) {
			System.out.println("Just received a *.torrent file");
			return true;
		}
		return false;
	}
}
