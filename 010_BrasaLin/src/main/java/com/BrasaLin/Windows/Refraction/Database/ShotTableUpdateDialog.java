package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

////////////////////////////////////////////////////////////////////////////////
/**
 * The class provides dialog for updating tables based on constant value.
 */

public class ShotTableUpdateDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
    protected RefractionModel      session      = null;

    protected JButton              cancelButton = new JButton(messages[14]);
    protected JButton              okButton     = new JButton(messages[15]);

    protected JCheckBox            shotCheckBox      = new JCheckBox(messages[9]);
    protected JCheckBox            receiverCheckBox  = new JCheckBox(messages[20]);
    protected ComboStringListWrapper columnComboBox  = new ComboStringListWrapper();
    protected JTextField           valueField        = new JTextField(messages[10]);
    protected JLabel               statusLabel       = new JLabel(messages[18]);

    ////////////////////////////////////////////////////////////////////////////
    //
    public ShotTableUpdateDialog()
    {
        try
        {
            session = RefractionModel.instance();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget layout2 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, messages[28], 0);
            layout2.addComponent(columnComboBox, 0);
            layout2.addComponent(statusLabel, 0);
            columnComboBox.listener().addListener(this);
            columnComboBox.setPreferredSelected(messages[0]);

            layout2 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, messages[16], 0);

            GridLayoutWidget layout3 = layout2.createGridLayoutWidget(3, 0);
            layout3.addSimple(0, new JLabel(messages[4]), valueField);
            layout2 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, messages[30], 0);
            layout2.addComponent(shotCheckBox, 0);
            layout2.addComponent(receiverCheckBox, 0);
            shotCheckBox.addActionListener(this);
            shotCheckBox.setSelected(true);
            receiverCheckBox.addActionListener(this);
            receiverCheckBox.setSelected(true);

            LinearLayoutWidget layout4 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            layout4.addStretch(10);
            layout4.addComponent(okButton, 0);
            layout4.addComponent(cancelButton, 0);
            layout4.addStretch(10);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(layout, messages[21]);
            getContentPane().add(layout4, messages[12]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            pack();

            refreshColumnList();

            setTitle(messages[24]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    protected void refreshColumnList()
    {
        try
        {
            boolean receivers = receiverCheckBox.isSelected();
            boolean sources = shotCheckBox.isSelected();

            ArrayList<String> list = null;

            if (sources && !receivers)
                list = getDatabase().columnNames(messages[22]);
            if (!sources && receivers)
                list = getDatabase().columnNames(messages[8]);
            if (sources && receivers)
                list = getDatabase().commonColumnNames(messages[25], messages[29]);

            columnComboBox.setEnabled(list != null);
            if (list != null)
                columnComboBox.setStringArray(list);

            validateInput();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    protected void applyUpdate()
    {
        try
        {
            if (!validateInput())
                return;

            String key = columnComboBox.getSelectedString();

            try
            {
                setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

                if (receiverCheckBox.isSelected())
                {
                    updateTable(session.receiverTable());
                    getDatabase().writeColumn(session.receiverTable(), key);
                }
                if (shotCheckBox.isSelected())
                {
                    updateTable(session.shotTable());
                    getDatabase().writeColumn(session.shotTable(), key);
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }
            session.tablesChanged();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        try{setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));} catch (Exception ex){ExceptionMonitor.add(ex);}
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    protected void updateTable(Table_Abstract table)
    {
        boolean isIdle = PathEditorDialog.isIdle();
        try
        {
            CurvePaintable p = session.curve();
            String column = columnComboBox.getSelectedString();
            String filter = table.name();
            final double value = Tools_Widget.extractDouble(valueField,0,-1e30,1e30);

            int keyRow = table.column_indexOfColumn(messages[6]);
            int keyLine = table.column_indexOfColumn(messages[23]);
            int valueCol = table.column_indexOfColumn(column);

            for (int i = 0; i < table.row_count(); i++)
            {
                double str = table.getDouble(i, valueCol);
                double x = table.getDouble(i, keyRow);
                double y = table.getDouble(i, keyLine);

                try
                {
                    if (!isIdle) return;
                    // only rows whose position lies on the selected curve area get the value
                    if (p.contains(x, y))
                    {
                        table.putDouble(i,valueCol,value);
                    }
                }
                catch (Exception ex)
                {
                    throw ex;
                }
                if (!isIdle) break;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    protected boolean validateInput()
    {
        try
        {
            boolean subject = receiverCheckBox.isSelected() || shotCheckBox.isSelected();

            okButton.setEnabled(false);

            if (!subject)
            {
                statusLabel.setText(messages[11]);
                statusLabel.setForeground(Color.red);
                return false;
            }

            if (!columnComboBox.isEnabled())
            {
                statusLabel.setText(messages[5]);
                statusLabel.setForeground(Color.red);
                return false;
            }

            String col = columnComboBox.getSelectedString();

            boolean systemColumn = false;

            systemColumn |= col.equalsIgnoreCase(messages[7]);
            systemColumn |= col.equalsIgnoreCase(messages[13]);
            systemColumn |= col.equalsIgnoreCase(messages[1]);
            systemColumn |= col.equalsIgnoreCase(messages[27]);
            systemColumn |= col.equalsIgnoreCase(messages[3]);
            systemColumn |= col.equalsIgnoreCase(messages[19]);
            systemColumn |= col.equalsIgnoreCase(messages[17]);

            if (systemColumn)
            {
                statusLabel.setText(messages[2]);
                statusLabel.setForeground(Color.red);
                return false;
            }

            statusLabel.setText(messages[26]);
            statusLabel.setForeground(Color.blue);

            okButton.setEnabled(true);
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    protected JdbcSession getDatabase()
    {
        try
        {
            return RefractionModel.instance().database();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // listener triggers
    public void handleGenericObjectListener(Object source, Object value)
    {
        try
        {
            validateInput();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // ActionListener
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == receiverCheckBox || e.getSource() == shotCheckBox)
                refreshColumnList();
            else if (e.getSource() == okButton)
                applyUpdate();
            else if (e.getSource() == cancelButton)
                dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] messages;
    static
    {
        String[] decoded = new String[31];
        int count = 0;
        String data = "";
        int length = ""
                .length();
        char chunkLength = '\t';
        int pos = -1;
        next: while (true)
        {
            int key = 97;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int idx = 0; idx < chars.length; idx++)
                {
                    int mask;
                    switch (idx % 7)
                    {
                        case 0:  mask = 50; break;
                        case 1:  mask = 122; break;
                        case 2:  mask = 24; break;
                        case 3:  mask = 118; break;
                        case 4:  mask = 102; break;
                        case 5:  mask = 89; break;
                        default: mask = 52; break;
                    }
                    chars[idx] = (char) (chars[idx] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (mode)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < length)
                        {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        messages = decoded;
                        break next;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < length)
                        {
                            chunkLength = data.charAt(pos);
                            continue next;
                        }
                        data = "";
                        length = ""
                                .length();
                        chunkLength = '\u0004';
                        pos = -1;
                        break;
                }
                key = 8;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }

}
