/*
 * Shows every JVM system property as a two-column table inside a ScrollTable, sorted by property
 * name. The inner model copies the properties once, when it is built, into two parallel lists: the
 * names are sorted first, then each value is looked up in that same order. Row n therefore pairs
 * m_keys[n] with m_vals[n]. While building the model, it also splits the class path on the
 * reported path separator and prints one entry per line to standard output.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.util.ArrayList;
import java.util.Properties;

public class JavaSystemPropertiesWidget extends ScrollTable
{
    
    protected class PropsModel extends javax.swing.table.AbstractTableModel
    {

        /**
         * Parallel lists: getValueAt relies on both having the same length and order, so anything
         * added to one must be added to the other at the same position.
         */
        protected ArrayList<String> m_keys = new ArrayList<String>();
        protected ArrayList<String> m_vals = new ArrayList<String>();

        public PropsModel()
        {
            try
            {
                // These are defaults for when the properties lack either key; the empty class path
                // makes the printout below skip.
                String pathSeparator = ":";
                String classPath = "";

                Properties props = System.getProperties();

                for (Object key : props.keySet())
                    m_keys.add(key.toString());

                // The names must be sorted before the value loop, because that loop walks m_keys
                // to fill m_vals in matching order.
                java.util.Collections.sort(m_keys);

                for (String k : m_keys)
                {
                    String v = props.getProperty(k);
                    m_vals.add(v);

                    try
                    {
                        if (k.equalsIgnoreCase("path.separator"))
                            pathSeparator = v;

                        if (k.equalsIgnoreCase("java.class.path"))
                            classPath = v;
                    }
                    catch (Exception err) { err.printStackTrace(); }

                }


                try {
                    // A class path of five characters or fewer is not printed; for example, "."
                    // alone is skipped.
                    if (classPath.length() > 5) {
                        ArrayList<String> path = Tools_Strings.tokenizer(classPath, pathSeparator, false);
                        System.out.println("---------------java.class.path-----------------");
                        for(String p : path)
                            System.out.println(p);
                        System.out.println(" ");
                    }
                }
                catch(Exception err2) { err2.printStackTrace(); }

            }
            catch(Exception ex) { ex.printStackTrace(); }
        }     
        
        @Override
        public int getRowCount() { return m_keys.size(); }

        @Override
        public int getColumnCount() { return 2; }

        @Override
        public Object getValueAt(int row, int column)
        {
            try
            {
                // A row outside the lists gives an empty string instead of an exception; an
                // unknown column gives a single space.
                if (row < 0 || row >= m_keys.size())
                    return "";

                if (column==0)
                    return m_keys.get(row);

                if (column==1)
                    return m_vals.get(row);

                return " ";
            }
            catch(Exception error) { ExceptionMonitor.add(error); return " "; }
        }
        
        @Override
        public String getColumnName(int column)
        {
            try
            {
                if (column==0)
                    return "Property name";

                if (column==1)
                    return "Property value";

                return "Error";
            }
            catch(Exception error) { ExceptionMonitor.add(error); return "Error"; }
        }
        
    }
    
    public JavaSystemPropertiesWidget()
    {
        try
        {
            // The model is installed first so that columns 0 and 1 exist before their minimum
            // widths are set.
            m_table.setModel(new PropsModel());
            setMininimumColumnWidth(0,400);
            setMininimumColumnWidth(1,800);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    
}
