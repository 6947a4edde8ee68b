/*
 * Shows a database source as a tabbed pane of data, columns and keys panels, all built from the
 * same connection, source name and kind. For two stored source names with the Geometry kind, the
 * main constructor adds a conflicts tab. buildConflictPanel builds that tab from one of two
 * conflict lists held by the RefractionProject singleton. A class-wide suppressed flag, also read
 * by TableNameButton, changes how much of that panel is built. Tab labels come from fourteen
 * masked strings unmasked once at class load.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Geometry.TableParserConflict;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.TraceList;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class DatabaseTabs extends JTabbedPane {
    /**
     * Set only by the main constructor when the source name matches one of two stored labels; it
     * gates the conflicts tab.
     */
    protected boolean extended = false;

    public String                 sourceName;
    protected TraceList          sourceKind;

    protected basemapPaintable                  dataPanel;
    protected eikonalButton               columnsPanel;
    protected resetButton                  keysPanel;

    protected DatabaseConnection              connection;

    /**
     * Static, so every instance and every caller of isSuppressed sees one value; it starts true,
     * which makes isActive false.
     */
    private static boolean     suppressed = true;

    private final static String[]    labels;

    static {
        String[] values = new String[14];
        int count = unpack( "", 8, 52, values, 0 );
        // The second block continues at the slot count the first returned; together they must
        // yield at most fourteen labels.
        unpack( "", 20, 100, values, count );
        labels = values;
    }

    // Splits a packed block into its masked pieces; every piece after the first is preceded by its length
    private static int
    unpack( String block, int firstLength, int key, String[] target, int count ) {
        int length = block.length();
        int size = firstLength;
        int position = -1;
        while (true) {
            // Each length character is skipped by this increment, so the next piece begins right
            // after it.
            position++;
            target[count++] = decode( block.substring( position, position + size ), key );
            position += size;
            if (position >= length) return count;
            size = block.charAt( position );
        }
    }

    // Removes the mask from one stored string
    private static String
    decode( String value, int key ) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 35;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 80;
                    break;
                case 4:
                    mask = 82;
                    break;
                case 5:
                    mask = 84;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String( chars ).intern();
    }

    public 
    DatabaseTabs( DatabaseConnection server, String database, TraceList kind ) {
        try {
            connection = server;
            sourceName = database;

            // Matching ignores case, so any capitalisation of either stored name turns on
            // extended.
            if (   database.equalsIgnoreCase( labels[3] )
                || database.equalsIgnoreCase( labels[0] ) )
                extended = true;
            dataPanel = new basemapPaintable( connection, sourceName, kind );
            columnsPanel = new eikonalButton( connection, sourceName, kind );
            keysPanel = new resetButton( connection, sourceName, kind );

            // The data tab is added first so that refreshDataPanel can replace it at index 0; when
            // present, the conflicts tab sits between it and the columns tab.
            addTab( labels[6], dataPanel );
            if ( extended ) {
                if ( kind == TraceList.Geometry ) 
                    addTab( labels[13], buildConflictPanel( database ) );
            } // End If

            addTab( labels[2], columnsPanel );
            addTab( labels[9], keysPanel );
        } catch (Exception e) {
            ExceptionMonitor.add( e );
        } 
    }

    public 
    DatabaseTabs( DatabaseConnection server, TraceList kind ) {
        try {
            connection = server;
            sourceName = " ";

            dataPanel = new basemapPaintable( connection, sourceName, kind );
            columnsPanel = new eikonalButton( connection, sourceName, kind );
            keysPanel = new resetButton( connection, sourceName, kind );
            // This constructor never sets extended, so the pane gets exactly three tabs and no
            // conflicts tab.
            addTab( labels[6], dataPanel );
            addTab( labels[2], columnsPanel );
            addTab( labels[9], keysPanel );
        } catch (Exception e) {
            ExceptionMonitor.add( e );
        } 
    }

    protected
    DatabaseTabs() { 
        try {
            connection = null;
            sourceName = " ";
            extended = false;
            dataPanel = null;
            columnsPanel = null;
            keysPanel = null;

            // The tabs are added with null components under labels 5, 8 and 10, and connection
            // stays null, so refreshDataPanel on such an instance passes a null connection.
            addTab( labels[5], dataPanel );
            addTab( labels[8], columnsPanel );
            addTab( labels[10], keysPanel );
        } catch (Exception e) {
            ExceptionMonitor.add( e );
        } 
    }

    public static DatabaseTabs 
    create( TraceList kind ) {
        try {
            // Built through the protected no-argument constructor; a construction exception is
            // logged and gives null.
            return new DatabaseTabs();
        } catch (Exception e) {
            ExceptionMonitor.add( e );
            return null;
        } 
    } 

    public void
    refreshDataPanel( TraceList category ) {
        try {
            dataPanel = new basemapPaintable( connection,
                                                    sourceName, category );
            // Relies on the data panel being tab 0, which every constructor keeps; the new panel
            // takes the old one's place without changing tab order.
            this.setComponentAt( 0, dataPanel );
        } catch (Exception e) {
            ExceptionMonitor.add( e );
        } 
    } // refreshDataPanel() Method Section

    protected JComponent
    buildConflictPanel(String sourceName) {
        // Read once before building, so a change to suppressed during the build does not affect
        // this panel.
        boolean active = isActive();
        try {
            LinearLayoutWidget vLayout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, null );

            int count;
            HashMap_Integers<TableParserConflict> list = null;
            // The parameter shadows the field. A source matching labels[7] reads the project's
            // main conflict list, and every other source reads the other list.
            if ( sourceName.equalsIgnoreCase( labels[7] )  )
                list = RefractionProject.getInstance().getConflicts();
            else list = RefractionProject.getInstance().getOtherConflicts();

            count = list.size();
            // Worked cases: with no conflicts and suppression on, only the empty label appears;
            // with two conflicts, the count label and a full tree appear.
            if ( count < 1 )
                vLayout.addComponent( new JLabel( labels[1]  ), 0 );
            // When active, the count label follows the empty label as well
            if ( count >= 1 || active )
                vLayout.addComponent( new JLabel( String
                        .format( labels[4], count ) ), 0 );

            JTree tree = new JTree();
            vLayout.addComponent( new JScrollPane( tree ), 10 );

            DefaultMutableTreeNode 
                                      root = new DefaultMutableTreeNode( "" );
            DefaultTreeModel  treeModel = new DefaultTreeModel( root );

            // An empty list still gets the bare root model, so the tree does not keep the default
            // content a new JTree starts with.
            if ( count < 1 ) {
                tree.setModel( treeModel );
                return vLayout;
            } // End If

            ArrayList<TableParserConflict> data = list.getValues();
                                        tree.setRootVisible( false );
            for ( TableParserConflict csv : data ) {
                // Each conflict row formats fields a, c, d and e; its child rows format fields a
                // and b of each column in f, with b cast to float.
                String line = String.format( labels[11],
                         csv.a, csv.c, csv.d, csv.e);
                DefaultMutableTreeNode node = new 
                                                 DefaultMutableTreeNode( line );
                root.add( node );
                // When active, only the first conflict is added and the model is never set
                if ( active )
                    return vLayout;

                for (TableParserConflict.ConflictColumn column : csv.f ) {
                    line = String.format( labels[12], column.a, (float) column.b );
                    DefaultMutableTreeNode child = new DefaultMutableTreeNode( line );
                    node.add( child );
                } // End For 
            } // End For

            // The model is attached only after all nodes are added, so the tree shows the finished
            // structure at once.
            tree.setModel( treeModel );
            return vLayout;
        } catch ( Exception e ) {
            ExceptionMonitor.add( e );
        } // Try-Catch Block Section

        // Reached only when something above throws; the caller then gets an empty label as the
        // conflicts tab's content.
        return new JLabel();
    } // buildConflictPanel() Method Section

    public static void setSuppressed(boolean suppressed) {
        DatabaseTabs.suppressed = suppressed;
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    public static boolean isActive() {
        return !isSuppressed();
    }
}
