/*
 * Table and column selector whose choices are remembered separately for each pick plane.
 * setEnsembleHeaderDictionary supplies the table and column lists, and setPickPlane switches the
 * active plane and reapplies that plane's remembered table and column. getTable and getColumn
 * record the current non-empty selection as the plane's preference. Combo events are forwarded to
 * m_listener except while m_ignoreCombo is set during programmatic updates, and a table change
 * also reloads the columns for that table from the dictionary.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;

public class EnsembleHeaderSelectorWidget extends GridLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    /**
     * Chooses which entry of the two preference maps getTable, getColumn, setPickPlane and the
     * combo events use.
     */
    protected PickPlaneEnum m_pickPlane = PickPlaneEnum.Shot;
    protected EnsembleHeaderDictionary m_dictionary = new EnsembleHeaderDictionary();
    /**
     * Starts true, so combo events are dropped until setEnsembleHeaderDictionary or setPickPlane
     * finishes and clears it.
     */
    protected boolean m_ignoreCombo = true;

    //forward the event
    protected GenericObjectListener m_listener = new GenericObjectListener();
    public GenericObjectListener listener() { return m_listener; }

    //state
    protected ComboStringListWrapper m_tableCombo = new ComboStringListWrapper("Receiver");
    protected ComboStringListWrapper m_columnCombo = new ComboStringListWrapper("LineNumber");
    /**
     * Both maps are keyed by the pick plane's Description.
     */
    protected HashMap<String, String> m_tablePrefHash = new HashMap<>();
    protected HashMap<String, String> m_columnPrefHash = new HashMap<>();

    //ctor
    public EnsembleHeaderSelectorWidget(int insets, String label) {
        super(insets, label);
        try {
            addSimple(0, new JLabel("Select table:"), m_tableCombo);
            addSimple(1, new JLabel("Select column:"), m_columnCombo);
            
            //listen to widget events
            m_tableCombo.listener().addListener(this);
            m_columnCombo.listener().addListener(this);
            
            //initialize default state
            PickPlaneEnum[] ppe = PickPlaneEnum.values();
            // Every pick plane starts with table Trace and column Offset.
            for(PickPlaneEnum e : ppe) {
                m_tablePrefHash.put(e.Description, "Trace");
                m_columnPrefHash.put(e.Description, "Offset");
            }
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
   
    //set preferred combo pair
    public void setPreferredTableAndColumn(String tbl, String col) {
        try {
            m_tableCombo.setPreferredSelected(tbl);
            m_columnCombo.setPreferredSelected(col);
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public String getColumn() {
        try {
            String column = m_columnCombo.getSelectedString();
            // An empty selection is returned but not stored, so the plane keeps its previous
            // preference. On an exception, LineNumber is returned instead.
            if(!column.isEmpty()) {
                m_columnPrefHash.put(m_pickPlane.Description, column);
            }
            return column;
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
            return "LineNumber";
        }
    }
    public String getTable() {
        try {
            String table = m_tableCombo.getSelectedString();
            if(!table.isEmpty()) {
                m_tablePrefHash.put(m_pickPlane.Description, table);
            }
            return table;
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
            return "Receiver";
        }
    }
    
    //set dictionary
    public void setEnsembleHeaderDictionary(EnsembleHeaderDictionary dict) {
        try {
            if(dict==null)
                return;
            // The held dictionary is replaced only when compare reports a difference, but the
            // combos are refilled either way.
            if(!dict.compare(m_dictionary)) {
                m_dictionary = dict.createExactCopy();
            }
            
            //disable combo event updates
            m_ignoreCombo = true;
            
            //setup the combo
            m_tableCombo.setStringArray(m_dictionary.getListOfTableNames());
            // Columns are loaded for the table selected after the table list is set. An exception
            // before the flag is cleared leaves combo events ignored until a later call clears it.
            String table = m_tableCombo.getSelectedString();
            m_columnCombo.setStringArray(m_dictionary.getListOfColumnNames(table));
            
            m_ignoreCombo = false;
            
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    //set pick plane preferences
    public void setPickPlanePrefs(PickPlaneEnum ppe, String table, String col) {
        try {
            
            // Null or empty values fall back to Trace and Offset; e.g. (plane, "", null) stores
            // Trace and Offset for that plane.
            if(table==null)
                table = "Trace";
            if(table.isEmpty())
                table = "Trace";
            
            if(col==null)
                col = "Offset";
            if(col.isEmpty())
                col = "Offset";
            
            m_tablePrefHash.put(ppe.Description, table);
            m_columnPrefHash.put(ppe.Description, col);
            
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    //set pick plane
    public void setPickPlane(PickPlaneEnum pickPlane) {
        try {
            
            m_pickPlane = pickPlane;
            
            //disable combo event updates
            m_ignoreCombo = true;
            
            //blank the combos so the events die
            m_columnCombo.setStringArray(new ArrayList<String>());
            m_tableCombo.setStringArray(new ArrayList<String>());
            
            //inject the correct values
            m_columnCombo.setPreferredSelected(m_columnPrefHash.get(m_pickPlane.Description));
            m_tableCombo.setPreferredSelected(m_tablePrefHash.get(m_pickPlane.Description));
            
            m_ignoreCombo = false;
            
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
    }
    
    //listen to combo boxes
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            
            if(m_ignoreCombo)
                return;
            
            if(sender==m_tableCombo) {
                // The flag is raised while the column list is rebuilt, so the column combo's own
                // events do not re-enter. The plane's remembered column is then reapplied.
                m_ignoreCombo = true;
                String table = m_tableCombo.getSelectedString();
                m_columnCombo.setStringArray(m_dictionary.getListOfColumnNames(table));
                m_columnCombo.setPreferredSelected(m_columnPrefHash.get(m_pickPlane.Description));
                m_ignoreCombo = false;
            }
            // Reached for table and column changes alike once the guard is clear.
            m_listener.broadcast(this, null);
        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
