/*
 * Wizard page for editing the optional header columns of one table in the shared Segy_Dictionary,
 * chosen by the table name given to the constructor. A fixed pool of fifteen Entry rows is built
 * once, and each row binds its widgets to one dictionary entry. activatePage rebinds the pool from
 * the dictionary, putting the semi-restricted columns first, and getData writes a row's edits back
 * into its bound entry. The Add and Delete buttons change the dictionary directly, so each of them
 * flushes every row with getData before rebinding, and leavingPage flushes again so the final
 * edits end up in the dictionary.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Page_SegyWiz_Optional
    extends LinearLayoutWidget
    implements ISimpleWizardPage,  GenericObjectListener.Listener, ActionListener {
    /**
     * Shared wizard state; its Dictionary is read, added to and removed from by this page.
     */
    protected SegyWizardSharedData m_data;
    /**
     * Dictionary table whose columns are edited; a case-insensitive match on Shot or Trace also
     * decides which semi-restricted columns are added.
     */
    protected String m_table;
    /**
     * Column names that are never shown in a row and can never be added; every comparison against
     * them ignores case.
     */
    protected ArrayList<String> m_restrictedList = new ArrayList<String>();
    protected JButton m_addButton;

    /**
     * One grid row of editing widgets; a null Header means the row is unbound, and getData then
     * does nothing.
     */
    protected class Entry implements ActionListener {
        public Segy_Dictionary.Entry Header;

        public JButton KillButton = new JButton("Delete");
        public JTextField NameText = new JTextField("");
        public JTextField OffsetText = new JTextField("");
        public JComboBox<String> TypeCombo = new JComboBox<String>();
        public JComboBox<String> ModCombo = new JComboBox<String>();
        public JTextField FactorText = new JTextField("");
        public JCheckBox ValidCheck = new JCheckBox("Valid");
        public JTextField DefaultText = new JTextField("0");

        public Entry() {
            try {
                NameText.setEditable(false);
                // The combo index is used as the DataType ordinal in both directions, so these
                // three items must keep the same order as the first three DataType values.
                TypeCombo.addItem(DataType.Short.Description);
                TypeCombo.addItem(DataType.Int.Description);
                TypeCombo.addItem(DataType.Float.Description);
                Segy_Dictionary.Modification[] mods = Segy_Dictionary.Modification.values();
                // Filled from values(), so each combo index equals the ordinal of its
                // Modification.
                for (Segy_Dictionary.Modification mod : mods) {
                    ModCombo.addItem(mod.Description);
                }
                ValidCheck.addActionListener(this);
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Shows or hides all eight widgets of the row together; pool rows with no column stay
         * hidden.
         */
        public void setVis(boolean vis) {
            KillButton.setVisible(vis);
            NameText.setVisible(vis);
            OffsetText.setVisible(vis);
            TypeCombo.setVisible(vis);
            ModCombo.setVisible(vis);
            FactorText.setVisible(vis);
            ValidCheck.setVisible(vis);
            DefaultText.setVisible(vis);
        }

        public void setHeader(Segy_Dictionary.Entry hdr) {
            Header = hdr;

            NameText.setText(hdr.Column);
            // Byte offsets are shown one-based: a FirstByte of 8 appears as 9, and getData
            // subtracts 1 again.
            OffsetText.setText(Integer.toString(1 + hdr.FirstByte));
            FactorText.setText(Integer.toString(hdr.Factor));
            TypeCombo.setSelectedIndex(hdr.HeaderType.ordinal());
            ModCombo.setSelectedIndex(hdr.ModMethod.ordinal());
            ValidCheck.setSelected(hdr.Valid);

            // The default value box is visible only while the column is not marked valid;
            // actionPerformed below keeps this in step when the box is toggled.
            DefaultText.setVisible(!ValidCheck.isSelected());
            DefaultText.setText(Double.toString(hdr.DefaultValue));
        }

        public void getData() {
            // activatePage clears Header on every row before rebinding, so flushing the whole pool
            // only writes into rows that are bound.
            if (Header == null) {
                return;
            }

            Header.Column = NameText.getText();
            // Parsed with 1 to 237 passed as limits and then made zero-based again, so text 9
            // gives FirstByte 8.
            Header.FirstByte = Tools_Widget.extractInteger(OffsetText, 1, 1, 237) - 1;
            Header.Factor = Tools_Widget.extractInteger(FactorText, 0, -1000000, 1000000);
            Header.HeaderType = DataType.values()[TypeCombo.getSelectedIndex()];
            Header.ModMethod = Segy_Dictionary.Modification.values()[ModCombo.getSelectedIndex()];
            Header.HeaderType = DataType.values()[TypeCombo.getSelectedIndex()];

            Header.Valid = ValidCheck.isSelected();
            // Parsed with 0 as the fallback and plus or minus 1e20 passed as limits.
            Header.DefaultValue = Tools_Widget.extractDouble(DefaultText, 0.0, -1.0e20, 1.0e20);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                if (e.getSource() != ValidCheck) {
                    return;
                }
                DefaultText.setVisible(!ValidCheck.isSelected());
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

    }  // End of class Entry

    /**
     * Pool of Entry rows in grid order; row n of the pool sits in grid row n + 1.
     */
    protected ArrayList<Entry> m_list = new ArrayList<Entry>();
    /**
     * Position n in this list is pool row n, so the semi-restricted columns always take the first
     * slots.
     */
    protected ArrayList<String> m_semiList = new ArrayList<String>();

    public Page_SegyWiz_Optional(String table, SegyWizardSharedData data) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            m_data = data;
            m_table = table;

            LinearLayoutWidget sub = this.createHorizontal(0, null, 0);
            // The page itself is passed as the button's listener, and actionPerformed recognises
            // the button by its source.
            m_addButton = sub.createButton("Add new entry", this, 0);
            sub.addStretch(10);

            this.createGapLabel(20);

            // Restricted columns, which the user is not allowed to choose
            m_restrictedList.add("Easting");
            m_restrictedList.add("Northing");
            m_restrictedList.add("Elevation");
            m_restrictedList.add("LineNumber");
            m_restrictedList.add("PointIndex");
            m_restrictedList.add("PointNumber");

            // Row 0 holds the column titles; the entry rows below it start at row 1.
            GridLayoutWidget w = this.createGridLayoutWidget(0, 0);
            int row = 0;
            w.addComponent(new JLabel(" "), row, 0, 1.0, 8.0);
            w.addComponent(new JLabel("Column name"), row, 1, 1.0, 8.0);
            w.addComponent(new JLabel("Byte offset"), row, 2, 1.0, 8.0);
            w.addComponent(new JLabel("Data type"), row, 3, 1.0, 8.0);
            w.addComponent(new JLabel("Modification method"), row, 4, 1.0, 8.0);
            w.addComponent(new JLabel("Factor (if used)"), row, 5, 1.0, 8.0);
            w.addComponent(new JLabel("Valid"), row, 6, 1.0, 8.0);
            w.addComponent(new JLabel("Default value"), row, 7, 1.0, 8.0);

            // Fifteen is the cap on rows shown; columns beyond it stay in the dictionary but get
            // no row.
            for (int n = 0; n < 15; n++) {
                Entry e = new Entry();
                m_list.add(e);

                row++;
                // Each delete button reports to the page, which finds the matching row by
                // comparing the event source.
                e.KillButton.addActionListener(this);
                w.addComponent(e.KillButton, row, 0, 1.0, 8.0);
                w.addComponent(e.NameText, row, 1, 1.0, 8.0);
                w.addComponent(e.OffsetText, row, 2, 1.0, 8.0);
                w.addComponent(e.TypeCombo, row, 3, 1.0, 8.0);
                w.addComponent(e.ModCombo, row, 4, 1.0, 8.0);
                w.addComponent(e.FactorText, row, 5, 1.0, 8.0);
                w.addComponent(e.ValidCheck, row, 6, 1.0, 8.0);
                w.addComponent(e.DefaultText, row, 7, 1.0, 8.0);
            }

            this.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            // Add "semi restricted" columns: always shown, but cannot be deleted

            if (m_table.equalsIgnoreCase("Shot")) {
                addSemi("UpholeTime");
                addSemi("PointDepth");
            }

            if (m_table.equalsIgnoreCase("Trace")) {
                addSemi("TraceCode");
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void dialogJustOpened() {
    }

    /**
     * Takes the next free slot, equal to the number of semi columns so far, and disables its
     * delete button; a sixteenth call would fail at m_list.get, and the error is logged.
     */
    protected void addSemi(String colName) {
        try {
            int semiCount = m_semiList.size();
            Entry e = m_list.get(semiCount);

            e.KillButton.setEnabled(false);
            e.NameText.setText(colName);

            m_semiList.add(colName);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        try {
            Segy_Dictionary dict = m_data.Dictionary;

            if (evt.getSource() == m_addButton) {
                // Flush first, because activatePage below drops every binding and reloads from the
                // dictionary, which would otherwise lose unsaved edits.
                for (Entry e : m_list) {
                    e.getData();
                }

                String colName = JOptionPane.showInputDialog(null, "Name of the new column", "Column name", JOptionPane.PLAIN_MESSAGE);
                // Cancel gives null; empty names, names already in the table and reserved names
                // are then rejected with no message.
                if (colName == null) {
                    return;
                }
                if (colName.length() < 1) {
                    return;
                }
                if (dict.hasEntry(m_table, colName)) {
                    return;
                }

                boolean bad = false;
                for (String s : m_restrictedList) {
                    bad = bad || s.equalsIgnoreCase(colName);
                }
                for (String s : m_semiList) {
                    bad = bad || s.equalsIgnoreCase(colName);
                }
                if (bad) {
                    return;
                }

                // The new column goes straight into the dictionary, and activatePage then gives it
                // the next free row if one of the fifteen is left.
                dict.addEntry(m_table, colName, DataType.Short, DataType.Double, 0, Segy_Dictionary.Modification.None, 1);
                activatePage();
                return;
            }

            boolean killed = false;
            // Hidden rows cannot be clicked and semi rows have delete disabled, so a matched
            // button belongs to a visible user row with a bound Header.
            for (Entry e : m_list) {
                if (e.KillButton == evt.getSource()) {
                    dict.removeEntry(m_table, e.Header.Column);
                    killed = true;
                }
            }

            if (killed) {
                // Edits are flushed after the removal and then rebound, so the remaining user
                // columns move up one row.
                for (Entry e : m_list) {
                    e.getData();
                }
                activatePage();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            // okayToGoToNextPage always returns true, so this call has no effect.
            okayToGoToNextPage();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public GenericObjectListener listener() {
        return null;
    }

    @Override
    public boolean okayToGoToNextPage() {
        return true;
    }

    @Override
    public void leavingPage() {
        try {
            for (Entry e : m_list) {
                e.getData();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void activatePage() {
        try {
            Segy_Dictionary dict = m_data.Dictionary;
            // Bindings are cleared first, so rows that stay unused ignore later getData calls.
            for (Entry e : m_list) {
                e.Header = null;
            }

            ArrayList<String> allCols = dict.columns(m_table);

            // Add known "semi restricted" columns

            for (Entry e : m_list) {
                // Every row is hidden, and then only the rows filled below are shown again.
                e.setVis(false);
            }

            int semiCount = m_semiList.size();
            for (int n = 0; n < semiCount; n++) {
                String semi = m_semiList.get(n);

                Entry e = m_list.get(n);
                e.setVis(true);
                e.KillButton.setEnabled(false);
                // Semi rows are filled even when columns() does not list their name, which keeps
                // them in slots 0 upward.
                Segy_Dictionary.Entry hdr = dict.getEntry_Create(m_table, semi);
                e.setHeader(hdr);
            }

            // Add the known user columns

            int nextIndex = m_semiList.size();

            // User columns take the free rows in the order that columns() returns them.
            for (String col : allCols) {
                // First: check if this column is reserved; if so skip it
                boolean bad = false;
                for (String s : m_restrictedList) {
                    bad = bad || s.equalsIgnoreCase(col);
                }
                for (String s : m_semiList) {
                    bad = bad || s.equalsIgnoreCase(col);
                }
                if (bad) {
                    continue;
                }
                // Second: if there are no more free entries, there is nothing more we can do
                if (nextIndex >= m_list.size()) {
                    continue;
                }
                // Otherwise: Add this header
                Segy_Dictionary.Entry hdr = dict.getEntry(m_table, col);
                Entry e = m_list.get(nextIndex);
                e.setVis(true);
                e.setHeader(hdr);
                nextIndex++;
            }

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }

    }

}  // End of class Page_SegyWiz_Optional
