import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The list of the Torrents Shared tab: one row of {name, full path} per torrent. Its row
 * handling also serves the transfers table, BitTorrentData, which only names other columns.
 */
public class SharedTorrentData extends AbstractTableModel {
    private final String[] columns;
    private final List<String[]> rows = new ArrayList<String[]>();

    public SharedTorrentData() {
        this( "Name", "Full Path" );
    }

    protected SharedTorrentData( String... columns ) {
        this.columns = columns;
    }

    /**
     * Appends a row and tells the table about it.
     * @return the index of the new row.
     */
    public int addEntry( String[] entry ) {
        rows.add( entry );
        fireTableRowsInserted( rows.size() - 1, rows.size() - 1 );
        return rows.size() - 1;
    }

    /**
     * Removes one row. The caller tells the table, as BTGui does with fireTableStructureChanged.
     */
    public void remEntry( int row ) {
        rows.remove( row );
    }

    public int getRowCount() { return rows.size(); }

    public int getColumnCount() { return columns.length; }

    public String getColumnName( int column ) { return columns[column]; }

    public Object getValueAt( int row, int column ) { return rows.get( row )[column]; }

    /**
     * Changes one cell and repaints it in the table.
     */
    public void setValueAt( Object value, int row, int column ) {
        rows.get( row )[column] = (String)value;
        fireTableCellUpdated( row, column );
    }
}
