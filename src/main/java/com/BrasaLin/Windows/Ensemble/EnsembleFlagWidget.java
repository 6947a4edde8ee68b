/*
 * Panel that lets the user limit an operation to traces whose chosen column lies between a minimum
 * and a maximum, and keeps that choice in a ParameterTree. The constructor fills the table combo
 * with Shot, Receiver and Trace, loads the column names for the chosen table from the singleton
 * RefractionStaticsProject, and copies stored values into the widgets. Every user edit goes
 * through changed(), which first writes all widget values back into the tree and then broadcasts
 * to m_listener, so listeners can read the tree directly. A table change also reloads the column
 * list.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

//Ensemble flag widget: limits an operation to traces whose column value lies within a range
public class EnsembleFlagWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    //forward the event
    protected GenericObjectListener m_listener = new GenericObjectListener();
    /**
     * Receives a broadcast, with this widget as sender, after each change is saved to the tree.
     */
    public GenericObjectListener listener() { return m_listener; }

    //state
    protected JTextField m_txtMin = new JTextField("");
    protected JTextField m_txtMax = new JTextField("");
    protected ComboStringListWrapper m_tableCombo = new ComboStringListWrapper("Receiver");
    protected ComboStringListWrapper m_columnCombo = new ComboStringListWrapper("LineNumber");
    protected JButton m_btnReload = new JButton("Reload columns");
    protected JCheckBox m_chkOn;
    /**
     * Holds the keys Table, Column, Minimum, Maximum and On. They are read once in the constructor
     * and rewritten in full by getParameters.
     */
    protected ParameterTree m_parameterTree;

    //ctor
    public EnsembleFlagWidget(int insets, String label, ParameterTree pt) {
        super(Direction.Vertical, insets, label);
        try {
            
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            
            m_parameterTree = pt;
            
            //check box at the top
            m_chkOn = new JCheckBox("Only apply the operation to traces within limits");
            addComponent(m_chkOn, 0);

            //grid layout widget going down
            GridLayoutWidget grid = createGridLayoutWidget(insets, 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Table:"), m_tableCombo);
            grid.addSimple(row++, new JLabel("Column:"), m_columnCombo);
            grid.addSimple(row++, new JLabel("Minimum:"), m_txtMin);
            grid.addSimple(row++, new JLabel("Maximum:"), m_txtMax);
            grid.addSimple(row++, new JLabel(" "), m_btnReload);
            
            //make smaller, etc.
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            //listen to widget events
            m_tableCombo.listener().addListener(this);
            m_columnCombo.listener().addListener(this);
            m_txtMin.addActionListener(this);
            m_txtMax.addActionListener(this);
            m_chkOn.addActionListener(this);
            
            //initialize from parameter tree
            {
                //put the table combo in there
                ArrayList<String> tables = new ArrayList<String>();
                tables.add("Shot");
                tables.add("Receiver");
                tables.add("Trace");
                m_tableCombo.setStringArray(tables);
                // With no stored table the preference is Shot. The column list then follows
                // whatever table ends up selected.
                m_tableCombo.setPreferredSelected(m_parameterTree.string_get("Table", "Shot"));
                
                //setup column combo
                String tableName = m_tableCombo.getSelectedString();
                
                ArrayList<String> columns;
                // Trace columns come from the trace table. Shot or Receiver columns are requested
                // from the geometry database by table name.
                if(tableName.equalsIgnoreCase("Trace")) {
                    columns = p.traceTableWrapper().traceTable().columns();
                } else {
                    columns = p.geometryDatabase().listOfColumnNames(tableName);
                }
                
                m_columnCombo.setStringArray(columns);
                m_columnCombo.setPreferredSelected(m_parameterTree.string_get("Column", "PointDepth"));
                
                //text
                m_txtMin.setText(m_parameterTree.string_get("Minimum", "0"));
                m_txtMax.setText(m_parameterTree.string_get("Maximum", "100"));
                
                //check box
                m_chkOn.setSelected(m_parameterTree.bool_get("On", false));
            }
            
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Writes On straight into the tree. setSelected does not fire an ActionEvent, so no broadcast
     * is sent.
     */
    public void setOn(boolean on) {
        try {
            
            m_chkOn.setSelected(on);
            m_parameterTree.bool_put("On", m_chkOn.isSelected());
            
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Copies widget state into the tree, despite the name. Each limit goes through
     * Tools_Widget.extractDouble with fallback 0.0 and bounds -1e20 and 1e20.
     */
    public void getParameters() {
        try {
            //get the parameters
            m_parameterTree.string_put("Table", m_tableCombo.getSelectedString());
            m_parameterTree.string_put("Column", m_columnCombo.getSelectedString());
            m_parameterTree.double_put("Minimum", Tools_Widget.extractDouble(m_txtMin, 0.0, -1e20, 1e20));
            m_parameterTree.double_put("Maximum", Tools_Widget.extractDouble(m_txtMax, 0.0, -1e20, 1e20));
            m_parameterTree.bool_put("On", m_chkOn.isSelected());
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    //trigger the event
    protected void changed() {
        try {
            //update parameters
            getParameters();
            
            //listener
            m_listener.broadcast(this, null);
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    //text field and check box listener
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            changed();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    //listen to combo boxes
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            
            //respond to combo boxes changing
            if(sender == m_tableCombo) {
                
                //setup column combo
                String tableName = m_tableCombo.getSelectedString();
                
                ArrayList<String> columns;
                if(tableName.equalsIgnoreCase("Trace")) {
                    columns = p.traceTableWrapper().traceTable().columns();
                } else {
                    columns = p.geometryDatabase().listOfColumnNames(tableName);
                }
                
                m_columnCombo.setStringArray(columns);
            }
            
            changed();
            
        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
