/*
 * Holds a list of keyed text rows for the parameter tree and shows them as a grid of labels and
 * text fields. addRow registers each row before the editor exists. It seeds the row from the
 * tree's stored string when there is one, and otherwise writes the default into the tree. editor()
 * then builds the grid once, with one text field per row in row order, so index r in m_txtList
 * matches index r in m_rows. The getGrid* methods find a row by case-insensitive key, read either
 * the live text field or the row's saved text, and write the result back to the tree and the row.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Parameter_Grid 
extends      ParameterBase 
implements   ActionListener
{


    //=========================================================================================


    protected class Row
    {
        /**
         * Lookup key, compared ignoring case by addRow and the getGrid* methods; addRow rejects an
         * empty one.
         */
        public String Key;
        /**
         * Text of the JLabel placed beside this row's field.
         */
        public String Label;
        /**
         * Holds the row's current text, not only the initial default: the tree's stored string at
         * registration, then whatever the last getGrid* call read or normalised.
         */
        public String Default;


        public Row() {
        }


    }


    //=========================================================================================


    protected ArrayList<Row> m_rows = new ArrayList<Row>();

    /**
     * Filled by editor() in the order of m_rows, so the field for row r is at position r.
     */
    protected ArrayList<JTextField> m_txtList = new ArrayList<JTextField>();

    /**
     * Container the editor is built into; editor() places each row's label and field at grid row r
     * through addSimple.
     */
    protected class GridWidget 
    extends GridLayoutWidget
    {
        public GridWidget() {
            super(0, null);
        }
    };

    /**
     * Null until editor() first runs; once set, addRow refuses new rows and the getGrid* methods
     * read the text fields instead of the saved row text.
     */
    protected GridWidget m_editor = null;


    //=========================================================================================


    public Parameter_Grid(ParameterTree pt, String parameterName, String tabPageName, int editorVerticalStretch, int editorHorizontalStretch) 
    throws Exception 
    {
    super(pt, parameterName, tabPageName, editorVerticalStretch, editorHorizontalStretch);
    }


    //=========================================================================================


    public void addRow(String key, String label, String defaultValue) 
    throws Exception 
    {
        try
        {

            // Rows can only be added before the editor is built, because the text field list is
            // created once from m_rows and positions must stay aligned.
            if (m_editor != null) {
                throw new Exception("m_editor != null");
            }

            // A null key throws NullPointerException here, which the catch records and rethrows
            // like the other failures.
            if (key.isEmpty()) {
                throw new Exception("key.isEmpty()");
            }


            // Keys are unique ignoring case, so adding "Width" after "width" fails.
            for (Row row : m_rows)
            {
                if (key.equalsIgnoreCase(row.Key)) {
                    throw new Exception("Key already exists");
                }
            }


            Row r = new Row();
            r.Key     = key;
            r.Label   = label;
            r.Default = defaultValue;

            // A value already stored in the tree wins over defaultValue; otherwise the default is
            // written so later tree reads find the key.
            if (m_parameterTree.string_exists(key)) {
                r.Default = m_parameterTree.string_get(key);
            }
            else {
                m_parameterTree.string_put(key, r.Default);
            }

            m_rows.add(r);

        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }

    }


    //=========================================================================================


    @Override
    public void actionPerformed(ActionEvent e) 
    {
        try
        {
            // This object listens to every row's field, so the event does not say which row
            // changed and broadcast gets null.
            updateParametersFromEditor();
            broadcast(null);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    
    //=========================================================================================


    @Override
    public String getGridString(String gridKey) 
    throws Exception 
    {

        try
        {
            if (gridKey.isEmpty()) {
                throw new Exception("gridKey.isEmpty()");
            }

            // With the editor built, the field text is the current value: it is stored in the tree
            // and copied into the row. The same index r serves both lists because editor() filled
            // m_txtList in row order.
            if (m_editor != null)
            {

                for (int r=0; r<m_rows.size(); r++) 
                {
                    Row row = m_rows.get(r);
                    if (gridKey.equalsIgnoreCase(row.Key)) 
                    {
                        String v = m_txtList.get(r).getText();
                        m_parameterTree.string_put(gridKey, v);
                        row.Default = v;
                        return v;
                    }
                }

                throw new Exception("key not found: " + gridKey);
            }
            else
            {
                // Without an editor, the saved row text is returned and the tree is not written.
                for (Row row : m_rows)
                {
                    if (gridKey.equalsIgnoreCase(row.Key)) 
                    {
                        return row.Default;
                    }
                }

                throw new Exception("key not found: " + gridKey);
            }

        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }

    }


    //=========================================================================================


    @Override
    public double getGridDouble(String gridKey, double defValue, double min, double max) 
    throws Exception 
    {
            
        try 
        {
            if (gridKey.isEmpty()) {
                throw new Exception("gridKey.isEmpty()");
            }

            if (m_editor != null)
            {

                for (int r=0; r<m_rows.size(); r++) 
                {
                    Row row = m_rows.get(r);
                    if (gridKey.equalsIgnoreCase(row.Key)) 
                    {
                        JTextField txt = m_txtList.get(r);
                        // extractDouble converts the field text using defValue, min and max. The
                        // result is stored in the tree as a double, and the row text is replaced
                        // by its Double.toString form, so a result of 3 is saved as "3.0".
                        double v = Tools_Widget.extractDouble(txt, defValue, min, max);
                        m_parameterTree.double_put(gridKey, v);
                        row.Default = Double.toString(v);
                        return v;
                    }
                }

                throw new Exception("key not found: " + gridKey);
            }
            else
            {
                for (Row row : m_rows)
                {
                    if (gridKey.equalsIgnoreCase(row.Key)) 
                    {
                        // Without an editor, the saved row text is converted the same way, so the
                        // tree receives the double even before any editor exists.
                        double v = Tools_Widget.extractDouble(row.Default, defValue, min, max);
                        m_parameterTree.double_put(gridKey, v);
                        row.Default = Double.toString(v);
                        return v;
                    }
                }
                
                throw new Exception("key not found: " + gridKey);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
        
    }


    //=========================================================================================


    @Override
    public int getGridInt(String gridKey, int defvalue, int min, int max) 
    throws Exception 
    {
            
        try 
        {
            if (gridKey.isEmpty()) {
                throw new Exception("gridKey.isEmpty()");
            }

            if (m_editor != null)
            {

                for (int r=0; r<m_rows.size(); r++) 
                {
                    Row row = m_rows.get(r);
                    if (gridKey.equalsIgnoreCase(row.Key)) 
                    {
                        JTextField txt = m_txtList.get(r);
                        // Same pattern as getGridDouble with extractInteger; a result of 7 is
                        // saved in the row as "7".
                        int v = Tools_Widget.extractInteger(txt, defvalue, min, max);
                        m_parameterTree.int_put(gridKey, v);
                        row.Default = Integer.toString(v);
                        return v;
                    }
                }

                throw new Exception("key not found: " + gridKey);
            }
            else
            {
                for (Row row : m_rows)
                {
                    if (gridKey.equalsIgnoreCase(row.Key)) 
                    {
                        // The saved row text is parsed, stored as an int and normalised, so later
                        // string reads see the converted form.
                        int v = Tools_Widget.extractInteger(row.Default, defvalue, min, max);
                        m_parameterTree.int_put(gridKey, v);
                        row.Default = Integer.toString(v);
                        return v;
                    }
                }
                
                throw new Exception("key not found: " + gridKey);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
        
    }


    //=========================================================================================


    @Override
    public JComponent editor() 
    {

        try 
        {

            // Built lazily; later calls return the same widget and the same text fields.
            if (m_editor != null) 
            {
                return m_editor;
            }
            else 
            {
                m_editor = new GridWidget();

                for (int r=0; r<m_rows.size(); r++) 
                {
                    Row row = m_rows.get(r);

                    // Each field starts with the row's saved text and reports Enter to this
                    // object's actionPerformed.
                    JTextField txt = new JTextField(row.Default);
                    txt.addActionListener(this);
                    m_txtList.add(txt);

                    m_editor.addSimple(r, new JLabel(row.Label), txt);
                }

                return m_editor;
            }
        }
        catch (Exception error)
        {
            // A failure is recorded and null is returned, so callers must cope with a null editor.
            ExceptionMonitor.add(error);
        }
        return null;
    }


    //=========================================================================================


    @Override
    public void updateParametersFromEditor() 
    {
        try
        {
            // Field text reaches the tree through the getGrid* methods rather than through this
            // method.
            if (m_editor != null) {
                return;
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    
    }


    //=========================================================================================


}
