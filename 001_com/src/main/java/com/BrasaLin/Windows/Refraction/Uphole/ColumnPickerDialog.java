package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ColumnPickerDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    protected GridLayoutWidget      rowGrid;
    protected ComboStringListWrapper columnCombo     = new ComboStringListWrapper();
    protected JCheckBox             enableCheck     = new JCheckBox(s[8]);
    protected JButton               addButton       = new JButton(s[16]);
    protected JButton               extraButton     = new JButton("");
    protected JLabel                spacerLabel     = new JLabel(" ");
    protected JButton               okButton        = new JButton(s[9]);
    protected JButton               cancelButton    = new JButton(s[19]);
    protected JLabel                statusLabel     = new JLabel(" ");

    public boolean                  confirmed       = false;
    public boolean                  includeAll      = false;

    public ArrayList<ColumnRow>     rows            = new ArrayList<ColumnRow>();

    private static final String[]   s;

    // Decodes the packed dialog strings: each part is a chain of length-prefixed chunks XOR-ed with a per-part key.
    static
    {
        String[] decoded = new String[24];
        int count = 0;
        String[] packed = { "", "" };
        char[] firstLengths = { '\n', '\u0006' };
        int[] keys = { 34, 61 };
        for (int part = 0; part < packed.length; part++)
        {
            String data = packed[part];
            int length = data.length();
            char chunkLength = firstLengths[part];
            int position = -1;
            while (true)
            {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++)
                {
                    int mask;
                    switch (j % 7)
                    {
                        case 0:
                            mask = 121;
                            break;
                        case 1:
                            mask = 101;
                            break;
                        case 2:
                            mask = 59;
                            break;
                        case 3:
                            mask = 122;
                            break;
                        case 4:
                            mask = 38;
                            break;
                        case 5:
                            mask = 68;
                            break;
                        default:
                            mask = 77;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (keys[part] ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) >= length) break;
                chunkLength = data.charAt(position);
            }
        }
        s = decoded;
    }

    public ColumnPickerDialog()
    {
        try
        {
            setTitle(s[14]);
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(3, null);
            getContentPane().add(linearLayoutWidget, s[1]);
            linearLayoutWidget.createHorizontal(3, s[13], 0);
            GridLayoutWidget gridLayoutWidget = linearLayoutWidget.createGridLayoutWidget(3, 0);
            gridLayoutWidget.addSimple(0, new JLabel(s[5]), this.columnCombo);
            gridLayoutWidget = linearLayoutWidget.createGridLayoutWidget(3, 0);
            this.enableCheck.setSelected(false);
            this.enableCheck.addActionListener(this);
            this.addButton.addActionListener(this);
            gridLayoutWidget.addSimple(0, this.statusLabel, this.enableCheck, new JLabel(" "), new JLabel(" "), this.addButton);
            ArrayList<String> list = new ArrayList<String>();
            String string = RefractionModel2.getInstance().getDatabase().getTable().name() + s[12];
            Iterator<String> iterator = RefractionModel2.getInstance().getDatabase().getTable().column_listOfNames().iterator();
            while (iterator.hasNext())
            {
                String s = iterator.next();
                if (s.equalsIgnoreCase(string) || s.equalsIgnoreCase(ColumnPickerDialog.s[23])) continue;
                if (s.equalsIgnoreCase(ColumnPickerDialog.s[18])) continue;
                if (s.equalsIgnoreCase(ColumnPickerDialog.s[6])) continue;
                list.add(s);
            }
            Collections.sort(list);
            list.add(0, " ");
            this.rowGrid = linearLayoutWidget.createGridLayoutWidget(0, 10);
            JLabel jLabel = new JLabel(s[7]);
            JLabel jLabel2 = new JLabel(s[10]);
            JLabel jLabel3 = new JLabel(s[15]);
            JLabel jLabel4 = new JLabel(s[2]);
            this.rowGrid.addComponent(jLabel, 0, 0, 1.0, 10.0);
            this.rowGrid.addComponent(jLabel2, 0, 1, 1.0, 6.0);
            this.rowGrid.addComponent(jLabel3, 0, 2, 1.0, 6.0);
            this.rowGrid.addComponent(jLabel4, 0, 3, 1.0, 6.0);
            ColumnRow columnRow = new ColumnRow();
            columnRow.countLabel.setText("");
            columnRow.firstCombo.setStringArray(list);
            columnRow.secondCombo.setStringArray(list);
            columnRow.thirdCombo.setStringArray(list);
            this.rowGrid.addComponent(columnRow.countLabel, 1, 0, 0.0, 10.0);
            this.rowGrid.addComponent(columnRow.firstCombo, 1, 1, 0.0, 6.0);
            this.rowGrid.addComponent(columnRow.secondCombo, 1, 2, 0.0, 6.0);
            this.rowGrid.addComponent(columnRow.thirdCombo, 1, 3, 0.0, 6.0);
            this.rows.add(columnRow);
            columnRow.firstCombo.listener().addListener(this);
            columnRow.secondCombo.listener().addListener(this);
            columnRow.thirdCombo.listener().addListener(this);
            columnRow.thirdCombo.setEnabled(this.enableCheck.isSelected());
            this.spacerLabel = new JLabel(" ");
            this.okButton = new JButton(s[9]);
            this.cancelButton = new JButton(s[19]);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.rowGrid.addComponent(new JLabel(" "), 2, 1, 0.0, 6.0);
            this.rowGrid.addComponent(this.okButton, 3, 1, 0.0, 6.0);
            this.rowGrid.addComponent(this.cancelButton, 3, 3, 0.0, 6.0);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void display()
    {
        try
        {
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(1);
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void fillNameCombo()
    {
        try
        {
            ArrayList<String> list = new ArrayList<String>();
            list.add(" ");
            String string = RefractionModel2.getInstance().getDatabase().getTable().name() + s[12];
            Iterator<String> iterator = RefractionModel2.getInstance().getDatabase().getTable().column_listOfNames().iterator();
            while (iterator.hasNext())
            {
                String s = iterator.next();
                if (s.equalsIgnoreCase(string)) continue;
                if (s.equalsIgnoreCase(ColumnPickerDialog.s[23])) continue;
                if (s.equalsIgnoreCase(ColumnPickerDialog.s[18])) continue;
                if (s.equalsIgnoreCase(ColumnPickerDialog.s[6])) continue;
                list.add(s);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void addRow(int n)
    {
        try
        {
            ArrayList<String> list = new ArrayList<String>();
            String string = RefractionModel2.getInstance().getDatabase().getTable().name() + s[17];
            Iterator<String> iterator = RefractionModel2.getInstance().getDatabase().getTable().column_listOfNames().iterator();
            while (iterator.hasNext())
            {
                String s = iterator.next();
                if (s.equalsIgnoreCase(string)) continue;
                if (s.equalsIgnoreCase(ColumnPickerDialog.s[20])) continue;
                if (s.equalsIgnoreCase(ColumnPickerDialog.s[11])) continue;
                if (s.equalsIgnoreCase(ColumnPickerDialog.s[3])) continue;
                list.add(s);
            }
            Collections.sort(list);
            list.add(0, " ");
            ColumnRow columnRow = new ColumnRow();
            columnRow.countLabel.setText(Integer.toString(n));
            columnRow.firstCombo.setStringArray(list);
            columnRow.secondCombo.setStringArray(list);
            columnRow.thirdCombo.setStringArray(list);
            this.rowGrid.remove(this.okButton);
            this.rowGrid.remove(this.cancelButton);
            this.rowGrid.remove(this.spacerLabel);
            this.rowGrid.remove(this.extraButton);
            this.extraButton = new JButton("");
            this.extraButton.addActionListener(this);
            this.rowGrid.addComponent(columnRow.countLabel, n, 0, 0.0, 10.0);
            this.rowGrid.addComponent(columnRow.firstCombo, n, 1, 0.0, 6.0);
            this.rowGrid.addComponent(columnRow.secondCombo, n, 2, 0.0, 6.0);
            this.rowGrid.addComponent(columnRow.thirdCombo, n, 3, 0.0, 6.0);
            this.rowGrid.addComponent(this.extraButton, n, 4, 0.0, 6.0);
            this.rows.add(columnRow);
            columnRow.firstCombo.listener().addListener(this);
            columnRow.secondCombo.listener().addListener(this);
            columnRow.thirdCombo.listener().addListener(this);
            columnRow.thirdCombo.setEnabled(this.enableCheck.isSelected());
            this.spacerLabel = new JLabel(" ");
            this.okButton = new JButton(s[9]);
            this.cancelButton = new JButton(s[19]);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.rowGrid.addComponent(this.spacerLabel, n + 1, 1, 0.0, 6.0);
            this.rowGrid.addComponent(this.okButton, n + 2, 1, 0.0, 6.0);
            this.rowGrid.addComponent(this.cancelButton, n + 2, 3, 0.0, 6.0);
            this.pack();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void removeLastRow()
    {
        try
        {
            this.rowGrid.remove(this.okButton);
            this.rowGrid.remove(this.cancelButton);
            this.rowGrid.remove(this.spacerLabel);
            this.rowGrid.remove(this.extraButton);
            this.extraButton = new JButton("");
            this.extraButton.addActionListener(this);
            int n = this.rows.size();
            ColumnRow columnRow = this.rows.get(n - 1);
            try
            {
                this.rowGrid.remove(columnRow.countLabel);
                this.rowGrid.remove(columnRow.firstCombo);
                this.rowGrid.remove(columnRow.secondCombo);
                this.rowGrid.remove(columnRow.thirdCombo);
                this.rows.remove(n - 1);
                if (this.rows.size() > 1)
                {
                    this.rowGrid.addComponent(this.extraButton, n - 1, 4, 0.0, 6.0);
                }
            }
            catch (Exception e)
            {
                throw e;
            }
            this.spacerLabel = new JLabel(" ");
            this.okButton = new JButton(s[4]);
            this.cancelButton = new JButton(s[22]);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.rowGrid.addComponent(this.spacerLabel, n, 1, 0.0, 6.0);
            this.rowGrid.addComponent(this.okButton, n + 1, 1, 0.0, 6.0);
            this.rowGrid.addComponent(this.cancelButton, n + 1, 3, 0.0, 6.0);
            this.pack();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        try
        {
            if (actionEvent.getSource() == this.enableCheck)
            {
                Iterator<ColumnRow> iterator = this.rows.iterator();
                while (iterator.hasNext())
                {
                    ColumnRow columnRow = iterator.next();
                    columnRow.thirdCombo.setEnabled(this.enableCheck.isSelected());
                }
                return;
            }
            if (actionEvent.getSource() == this.addButton)
            {
                if (this.rows.size() >= 20) return;
                int n = this.rows.size() + 1;
                this.addRow(n);
                return;
            }
            if (actionEvent.getSource() == this.extraButton)
            {
                this.removeLastRow();
                return;
            }
            if (actionEvent.getSource() == this.okButton)
            {
                Iterator<ColumnRow> iterator = this.rows.iterator();
                while (iterator.hasNext())
                {
                    ColumnRow columnRow = iterator.next();
                    if (columnRow.firstCombo.getSelectedIndex() == 0)
                    {
                        this.showWarning();
                        return;
                    }
                    if (columnRow.secondCombo.getSelectedIndex() == 0)
                    {
                        this.showWarning();
                        return;
                    }
                    if (!this.enableCheck.isSelected()) continue;
                    if (columnRow.thirdCombo.getSelectedIndex() != 0) continue;
                    this.showWarning();
                    return;
                }
                this.includeAll = this.enableCheck.isSelected();
                this.confirmed = true;
                this.dispose();
            }
            if (actionEvent.getSource() != this.cancelButton) return;
            this.confirmed = false;
            this.dispose();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void showWarning()
    {
        JOptionPane.showMessageDialog(null, s[21], s[0], 0);
    }

    public void handleGenericObjectListener(Object object, Object object2)
    {
    }

    public class ColumnRow {
        public JLabel				countLabel = new JLabel();
        public ComboStringListWrapper firstCombo = new ComboStringListWrapper();
        public ComboStringListWrapper secondCombo = new ComboStringListWrapper();
        public ComboStringListWrapper thirdCombo = new ComboStringListWrapper();
        public boolean				selected = false;
    }

}
