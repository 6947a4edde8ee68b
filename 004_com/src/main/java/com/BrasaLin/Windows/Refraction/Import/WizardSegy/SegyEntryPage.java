package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary.Entry;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary.Modification;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SegyEntryPage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener, ActionListener
{
    private static final String texts[];

    // the texts are stored packed and masked; unpack them once
    static
    {
        String decoded[] = new String[21];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0004';
        int position = -1;
        int key = 6;
        boolean lastBlock = false;
        while (true)
        {
            position++;
            char chars[] = packed.substring(position, position + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                switch (k % 7)
                {
                    case 0: mask = 126; break;
                    case 1: mask = 11; break;
                    case 2: mask = 31; break;
                    case 3: mask = 37; break;
                    case 4: mask = 31; break;
                    case 5: mask = 127; break;
                    default: mask = 75; break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < packedLength)
            {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {break;}
            packed = "";
            packedLength = "".length();
            partLength = '\t';
            position = -1;
            key = 103;
            lastBlock = true;
        }
        texts = decoded;
    }

    protected SegyWizardSettings wizard;
    protected String dictionaryName;

    protected ArrayList <String> reservedNames = new ArrayList<String>();
    protected JButton addButton;
    protected ArrayList <EntryRow> rows = new ArrayList <EntryRow>();
    protected ArrayList<String> entryNames = new ArrayList <String>();

    public SegyEntryPage(String name, SegyWizardSettings wizard)
    {
        super(Direction.Vertical, 3, null);
        try
        {
            this.wizard = wizard;
            this.dictionaryName = name;

            LinearLayoutWidget layout = createHorizontal(0, null, 0);
            addButton = layout.createButton(texts[7], this, 0);
            layout.addStretch(10);

            createGapLabel(20);

            reservedNames.add(texts[2]);
            reservedNames.add(texts[12]);
            reservedNames.add(texts[1]);
            reservedNames.add(texts[13]);
            reservedNames.add(texts[11]);
            reservedNames.add(texts[20]);

            GridLayoutWidget grid;
            grid = createGridLayoutWidget(0, 0);
            int y = 0;

            grid.addComponent(new JLabel(" "), y, 0, 1.0, 8.0);
            grid.addComponent(new JLabel(texts[14]), y, 1, 1.0, 8.0);
            grid.addComponent(new JLabel(texts[18]), y, 2, 1.0, 8.0);
            grid.addComponent(new JLabel(texts[19]), y, 3, 1.0, 8.0);
            grid.addComponent(new JLabel(texts[10]), y, 4, 1.0, 8.0);
            grid.addComponent(new JLabel(texts[16]), y, 5, 1.0, 8.0);
            grid.addComponent(new JLabel(texts[4]), y, 6, 1.0, 8.0);
            grid.addComponent(new JLabel(texts[6]), y, 7, 1.0, 8.0);

            for(int row = 0; row < 15; row++)
            {
                EntryRow entryRow = new EntryRow();
                rows.add(entryRow);
                y++;

                entryRow.removeButton.addActionListener(this);
                grid.addComponent(entryRow.removeButton, y, 0, 1.0, 8.0);
                grid.addComponent(entryRow.nameField, y, 1, 1.0, 8.0);
                grid.addComponent(entryRow.indexField, y, 2, 1.0, 8.0);
                grid.addComponent(entryRow.typeCombo, y, 3, 1.0, 8.0);
                grid.addComponent(entryRow.modificationCombo, y, 4, 1.0, 8.0);
                grid.addComponent(entryRow.lengthField, y, 5, 1.0, 8.0);
                grid.addComponent(entryRow.flagCheck, y, 6, 1.0, 8.0);
                grid.addComponent(entryRow.doubleField, y, 7, 1.0, 8.0);
            }

            addStretch(10);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            if (dictionaryName.equalsIgnoreCase(texts[0]))
            {
                addFixedName(texts[3]);
                addFixedName(texts[5]);
            }
            if (dictionaryName.equalsIgnoreCase(texts[8]))
            {
                addFixedName(texts[15]);
            }

        } catch (Exception err) { ExceptionMonitor.add(err); }
    }

    @Override
    public void onShow() {}

    protected void addFixedName(String name)
    {
        try
        {
            int row = entryNames.size();
            EntryRow entryRow = rows.get(row);
            entryRow.removeButton.setEnabled(false);
            entryRow.nameField.setText(name);
            entryNames.add(name);
        } catch (Exception err) { ExceptionMonitor.add(err); }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            Segy_Dictionary dictionary = wizard.dictionary;

            if (e.getSource() == addButton)
            {
                for(EntryRow row : rows)
                {row.saveEntry();}

                String message = texts[17];
                String title = texts[9];
                String name = JOptionPane.showInputDialog(null, message, title, JOptionPane.PLAIN_MESSAGE);
                if (name == null) {return;}
                if (name.length() < 1) {return;}

                if (dictionary.hasEntry(dictionaryName, name)) {return;}

                boolean used = false;
                for(String test : reservedNames)
                {
                    if (used || test.equalsIgnoreCase(name)) {used = true;}
                }

                for(String test : entryNames)
                {
                    if (used || test.equalsIgnoreCase(name)) {used = true;}
                }

                if (used) {return;}

                dictionary.addEntry(dictionaryName, name, DataType.Short, DataType.Double, 0, Segy_Dictionary.Modification.None, 1);
                refreshStatus();
                return;
            }

            boolean copy = false;
            for(EntryRow row : rows)
            {
                if (row.removeButton == e.getSource())
                {
                    dictionary.removeEntry(dictionaryName, row.entry.name);
                    copy = true;
                }
            }

            if (!copy) {return;}
            for(EntryRow row : rows)
            {row.saveEntry();}
            refreshStatus();
        }
        catch (Exception err) { ExceptionMonitor.add(err); }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object o)
    {
        try
        {isComplete();
        } catch (Exception err) { ExceptionMonitor.add(err); }
    }

    @Override
    public GenericObjectListener getListener() {return null;}

    @Override
    public boolean isComplete() {return true;}

    @Override
    public void onHide()
    {
        try
        {
            for(EntryRow row : rows)
            {row.saveEntry();}
        } catch (Exception err) { ExceptionMonitor.add(err); }
    }

    @Override
    public void refreshStatus()
    {
        try
        {
            Segy_Dictionary dictionary = wizard.dictionary;
            for(EntryRow row : rows)
            {row.entry = null;}

            ArrayList <String> columns = dictionary.columns(dictionaryName);
            for(EntryRow row : rows)
            {row.setRowVisible(false);}

            int row = 0;
            for(row = 0; row < entryNames.size(); row++)
            {
                String name = entryNames.get(row);
                EntryRow entryRow = rows.get(row);
                entryRow.setRowVisible(true);
                entryRow.removeButton.setEnabled(false);
                Entry entry = dictionary.getEntry_Create(dictionaryName, name);
                entryRow.showEntry(entry);
            }

            for(String name : columns)
            {
                boolean used = false;
                for(String test : reservedNames)
                {if (used || test.equalsIgnoreCase(name)) {used = true;}}

                for(String test : entryNames)
                {if (used || test.equalsIgnoreCase(name)) {used = true;}}

                if (used) {continue;}
                if (row >= rows.size()) {continue;}

                Entry entry = dictionary.getEntry(dictionaryName, name);
                EntryRow entryRow = rows.get(row);
                entryRow.setRowVisible(true);
                entryRow.showEntry(entry);
                row++;
            }

        } catch (Exception err) { ExceptionMonitor.add(err); }
    }

    protected class EntryRow implements ActionListener
    {
        private static final String labels[];

        // the labels are stored packed and masked; unpack them once
        static
        {
            String decoded[] = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char partLength = '\u0005';
            int position = -1;
            while (true)
            {
                position++;
                char chars[] = packed.substring(position, position + partLength).toCharArray();
                for (int k = 0; k < chars.length; k++)
                {
                    int mask;
                    switch (k % 7)
                    {
                        case 0: mask = 94; break;
                        case 1: mask = 111; break;
                        case 2: mask = 68; break;
                        case 3: mask = 98; break;
                        case 4: mask = 54; break;
                        case 5: mask = 28; break;
                        default: mask = 115; break;
                    }
                    chars[k] = (char) (chars[k] ^ (47 ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += partLength) < packedLength)
                {
                    partLength = packed.charAt(position);
                    continue;
                }
                break;
            }
            labels = decoded;
        }

        public Entry entry;
        public JButton removeButton;
        public JTextField nameField;
        public JTextField indexField;
        public JComboBox<String> typeCombo;
        public JComboBox<String> modificationCombo;
        public JTextField lengthField;
        public JCheckBox flagCheck;
        public JTextField doubleField;

        public EntryRow()
        {
            removeButton = new JButton(labels[1]);
            nameField = new JTextField("");
            indexField = new JTextField("");
            typeCombo = new JComboBox<String>();
            modificationCombo = new JComboBox<String>();
            lengthField = new JTextField("");
            flagCheck = new JCheckBox(labels[0]);
            doubleField = new JTextField("");
            try
            {
                nameField.setEditable(false);
                typeCombo.addItem(DataType.Short.Description);
                typeCombo.addItem(DataType.Int.Description);
                typeCombo.addItem(DataType.Float.Description);

                for(Modification modification : Modification.values())
                {modificationCombo.addItem(modification.Description);}

                flagCheck.addActionListener(this);
            } catch (Exception err) { ExceptionMonitor.add(err); }
        } //end of EntryRow

        public void setRowVisible(boolean visible)
        {
            removeButton.setVisible(visible);
            nameField.setVisible(visible);
            indexField.setVisible(visible);
            typeCombo.setVisible(visible);
            modificationCombo.setVisible(visible);
            lengthField.setVisible(visible);
            flagCheck.setVisible(visible);
            doubleField.setVisible(visible);
        }

        public void showEntry(Segy_Dictionary.Entry newEntry)
        {
            entry = newEntry;
            nameField.setText(entry.name);
            indexField.setText(Integer.toString(1 + entry.index));
            lengthField.setText(Integer.toString(entry.length));
            typeCombo.setSelectedIndex(entry.type.ordinal());
            modificationCombo.setSelectedIndex(entry.modification.ordinal());
            flagCheck.setSelected(entry.flag);
            doubleField.setVisible(!flagCheck.isSelected());
            doubleField.setText(Double.toString(entry.value));
        }
        public void saveEntry()
        {
            if (entry == null) {return;}
            entry.name = nameField.getText();
            entry.index = Tools_Widget.extractInteger(indexField, 1, 1, 237) - 1;
            entry.length = Tools_Widget.extractInteger(lengthField, 0, -1000000, 1000000);
            entry.type = DataType.values()[typeCombo.getSelectedIndex()];
            entry.modification = Modification.values()[modificationCombo.getSelectedIndex()];
            entry.type = DataType.values()[typeCombo.getSelectedIndex()];
            entry.flag = flagCheck.isSelected();
            entry.value = Tools_Widget.extractDouble(doubleField, 0.0, -1e20, 1e20);
        }
        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                if (e.getSource() != flagCheck) {return;}
                doubleField.setVisible(!flagCheck.isSelected());
            } catch (Exception err) { ExceptionMonitor.add(err); }
        }

    } //end of class EntryRow
}
