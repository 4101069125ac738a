/*
 * Removes its panel from the chat tabbed pane when an action fires, empties that panel, and
 * repaints the pane obtained from BTGui.getTabbedPane.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

class RemoveHolderListener implements ActionListener 
    {
     	private final JPanel holder;
        RemoveHolderListener (JPanel holder) {
            this.holder = holder;
        }
    	public void actionPerformed (ActionEvent e) {
            BTGui.getTabbedPane().remove (holder);
            holder.removeAll ();
            BTGui.getTabbedPane().repaint ();
    	}
    }
