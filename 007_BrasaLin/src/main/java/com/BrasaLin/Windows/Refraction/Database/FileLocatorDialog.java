package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class FileLocatorDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    protected RefractionProject project;

    protected JButton applyAllButton;
    protected JButton applySelectedButton;
    protected JButton cancelButton;
    protected JButton saveButton;

    protected JTable table = new JTable();
    protected Table_Abstract dataTable;

    public FileLocatorDialog()
    {
        try
        {
            project = RefractionProject.getInstance();
            String location = project.projectPath();
            dataTable = Table_Memory.readTable(location, S(11));

            getContentPane().setLayout(new BorderLayout());


            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            {
                LinearLayoutWidget horz = widget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

                applyAllButton = horz.createButton(S(20), this, 0);
                applySelectedButton = horz.createButton(S(17), this, 0);
                horz.addStretch(10);
            }
            widget.addComponent(new JScrollPane(table), 10);


            table.setGridColor(Color.LIGHT_GRAY);
            table.setShowGrid(true);

            LinearLayoutWidget horz = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            horz.addStretch(10);

            saveButton = horz.createButton(S(14), this, 0);
            cancelButton = horz.createButton(S(3), this, 0);
            horz.addStretch(10);

            getContentPane().add(widget, S(10));
            getContentPane().add(horz, S(1));

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            if (dataTable == null)
            {
                dispose();
                return;
            }

            refreshTable();

            setSize(750, 450);
            setTitle(S(21));
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void refreshTable()
    {
        RefractionProject[] ref = ColumnMappingDialog.ColumnSpec.getDatabase();
        try
        {
            String curString, curString2, curString3;

            dataTable.column_indexOfColumn(S(13));
            int index4 = dataTable.column_indexOfColumn(S(5));
            int index5 = dataTable.column_indexOfColumn(S(2));

            int index6 = dataTable.column_append(S(0), DataType.Text);

            for (int index7 = 0; index7 < dataTable.row_count(); index7++)
            {
                curString2 = dataTable.getString(index7, index4);
                curString3 = dataTable.getString(index7, index5);
                curString = "";
                try
                {
                    if (ref == null) return;
                    if (curString2.endsWith(S(6)))
                    {
                        curString = curString2.substring(0, curString2.length() - S(4).length());
                    }
                    else curString = curString2;
                }
                catch (Exception ex)
                {
                    throw wrapException(ex);
                }

                curString = curString3 + "" + curString;
                curString2 = curString + S(18);

                try
                {
                    if (Tools_FileSystem.exists_file(curString))
                    {
                        dataTable.putString(index7, index6, S(19));
                        if (ref != null) continue;
                    }
                }
                catch (Exception ex)
                {
                    throw wrapException(ex);
                }
                try
                {
                    if (Tools_FileSystem.exists_file(curString2))
                    {
                        dataTable.putString(index7, index6, S(16));
                        if (ref != null) continue;
                    }
                }
                catch (Exception ex)
                {
                    throw wrapException(ex);
                }
                try
                {
                    dataTable.putString(index7, index6, S(8));
                }
                catch (Exception ex)
                {
                    throw wrapException(ex);
                }
            }

            table.setModel(new TableModelAdapter(dataTable));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        RefractionProject[] ref = ColumnMappingDialog.ColumnSpec.getDatabase();
        try
        {
            /* Apply to Selected */
            if (e.getSource() == applySelectedButton)
            {
                int[] widths = table.getSelectedRows();
                if (widths == null) return;

                int k2 = widths.length;
                if (k2 < 1) return;

                String structPath;
                structPath = Tools_Chooser.getDirectory(S(7));

                if (structPath == null) return;

                int n = dataTable.column_indexOfColumn(S(15));

                int k = 0;
                while (true)
                {
                    if (k < k2)
                    {
                        int index = widths[k];
                        try
                        {
                            dataTable.putString(index, n, structPath);
                            k++;
                            if (ref == null) break;
                            if (ref != null) continue;
                        }
                        catch (Exception ex)
                        {
                            throw wrapException(ex);
                        }
                    }

                    refreshTable();
                    break;
                }
            }

            /* Apply to All */
            if (e.getSource() == applyAllButton)
            {
                String path = Tools_Chooser.getDirectory(S(12));
                if (path == null) return;

                int n = dataTable.column_indexOfColumn(S(15));

                int index = 0;
                while (true)
                {
                    if (index < dataTable.row_count())
                    {
                        try
                        {
                            dataTable.putString(index, n, path);
                            index++;
                            if (ref == null) break;
                            if (ref != null) continue;
                        }
                        catch (Exception ex)
                        {
                            throw wrapException(ex);
                        }
                    }

                    refreshTable();
                    break;
                }
            }

            /* Save */
            if (e.getSource() == saveButton)
            {

                String location = project.projectPath();
                Table_Abstract table = Table_Memory.readTable(location, S(9));

                int index0 = table.column_indexOfColumn(S(15));
                int n = dataTable.column_indexOfColumn(S(15));

                int index = 0;
                while (true)
                {
                    if (index < dataTable.row_count())
                    {
                        String value = dataTable.getString(index, n);
                        try
                        {
                            table.putString(index, index0, value);
                            index++;
                            if (ref == null) break;
                            if (ref != null) continue;
                        }
                        catch (Exception ex)
                        {
                            throw wrapException(ex);
                        }
                    }

                    table.saveToPath(project.projectPath());
                    project.setModified(false);
                    break;
                }
                dispose();
            }

            if (e.getSource() == cancelButton)
            {
                dispose();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    private static Exception wrapException(Exception ex) { return ex; }

    private static String S(int index) { return strings[index]; }

    private static final String[] strings;
    // decodes the packed string table
    static
    {
        String[] strings0 = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        int seed = 37;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                switch (k % 7)
                {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    case 4:
                        mask = 21;
                        break;
                    case 5:
                        mask = 28;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }

            strings0[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
                break;

            packed = "";
            packedLength = "".length();
            chunkLength = '\u0019';
            position = -1;
            seed = 54;
            secondPart = true;
        }
        strings = strings0;
    }
}
