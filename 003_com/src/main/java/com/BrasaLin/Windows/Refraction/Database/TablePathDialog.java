/*
 * A modal Swing dialog loads a table from the project folder, shows it with a computed status
 * column, and lets the user set a path column for selected rows or all rows. Whenever paths
 * change, updateStatus checks for files on disk, rewrites the status cells and replaces the view's
 * model. OK copies the path column, row by row, into a second table read from the project folder,
 * saves that table and clears the project's modified flag. Every exception goes to
 * ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableAbstractModel;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The dialog acts as its own listener for all four buttons and tells them apart by event source in
 * actionPerformed.
 */
public class TablePathDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    public TablePathDialog()
    {
        try
        {
            project=RefractionContext.getInstance();
            // Later methods read and write this in-memory table, and OK copies values out of it.
            this.dataTable=Table_Memory.readTable(project.projectPath(),strings[7]);
            setLayout(new BorderLayout());
            LinearLayoutWidget layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
                LinearLayoutWidget row=layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null,0);
                        applyAllButton=row.createButton(strings[16],this,0);
                        applySelectedButton=row.createButton(strings[14],this,0);
                        row.addStretch(10);
                layout.addComponent(new JScrollPane(tableView),10);
                        tableView.setGridColor(Color.LIGHT_GRAY);
                        tableView.setShowGrid(true);
                final LinearLayoutWidget bottomRow=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
                      bottomRow.addStretch(10);
                      okButton=bottomRow.createButton(strings[6],this,0);
                      cancelButton=bottomRow.createButton(strings[0],this,0);
                      bottomRow.addStretch(10);
                add(layout,strings[8]);
                add(bottomRow,strings[15]);
                // Application modality makes setVisible below block the caller until the dialog is
                // disposed.
                setModalityType(ModalityType.APPLICATION_MODAL);
                setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                if(dataTable==null) this.dispose();
            updateStatus();
            setSize(750,450);
            setTitle(strings[3]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch(final Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Rebuilds the status column from the file system and then swaps a fresh model into tableView
     * so the edited paths and new statuses are shown.
     */
    protected void updateStatus()
    {
        // If the shared static project array is null, the loop returns on its first row, before
        // statuses are written or the model is set.
        final RefractionContext[] applicationThread=getProjects();
        try
        {
            dataTable.column_indexOfColumn(strings[9]);
            int checkColumn=dataTable.column_indexOfColumn(strings[21]);
            int nameColumn=dataTable.column_indexOfColumn(strings[2]);
            // A text column is appended on every call, and its index becomes the target for this
            // pass's status strings.
            int statusColumn=dataTable.column_append(strings[20],DataType.Text);
            for(int row=0;row<dataTable.row_count();row++)
            {
                final String filePath=dataTable.getString(row,checkColumn);
                final String path=dataTable.getString(row,nameColumn);
                String name="";
                try
                {
                    if(applicationThread==null) {return;}
                    // If the stored name ends with a given suffix, as many characters as
                    // strings[5] holds are cut from its end. Otherwise the name is used as it is.
                    final boolean val267=filePath.endsWith(strings[11]);
                    if(val267)
                    {
                        name=filePath.substring(0,filePath.length()-strings[5].length());
                    }
                    else
                    {
                        name=filePath;
                    }
                    // The path cell and the name are joined directly with no separator, so the
                    // stored path must already end with one.
                    final String fullPath=path+""+name;
                    final String datPath=fullPath+strings[10];
                    // The checks run in order: the plain file first, then the same name with an
                    // extra suffix. The first match decides the status, and the third string is
                    // used when neither file exists.
                    if(Tools_FileSystem.exists_file(fullPath))
                    {
                        dataTable.putString(row,statusColumn,strings[18]);
                    }
                    else if(Tools_FileSystem.exists_file(datPath))
                    {
                        dataTable.putString(row,statusColumn,strings[1]);
                    }
                    else
                    {
                        dataTable.putString(row,statusColumn,strings[17]);
                    }
                }
                catch(final Exception ex)
                {
                    // wrapException returns the same exception, so this rethrows it to the outer
                    // catch and stops the loop.
                    throw wrapException(ex);
                }
                if(applicationThread==null) {break;}
            }
            tableView.setModel(new TableAbstractModel(dataTable));
        }
        catch(final Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * This is an empty implementation, so generic object notifications have no effect on the
     * dialog.
     */
    @Override
	public void handleGenericObjectListener(final Object e, final Object param)
	{
    }
    @Override
	public void actionPerformed(final ActionEvent e)
    {
        RefractionContext[] applicationThread=getProjects();
        try
        {
            if(e.getSource()==applySelectedButton)
            {
                // Nothing happens when no rows are selected or the directory chooser is cancelled.
                int[] selectedRows=tableView.getSelectedRows();
                if(selectedRows==null) {return;}
                if(selectedRows.length<1) {return;}
                final String setPath=Tools_Chooser.getDirectory(strings[19]);
                if(setPath==null) {return;}
                final int column=dataTable.column_indexOfColumn(strings[12]);
                for(int selectedRow:selectedRows)
                {
                    try
                    {
                        // Selected row indices come straight from the JTable and are used as table
                        // row indices. This holds because the model wraps dataTable directly and
                        // no sorter is installed.
                        dataTable.putString(selectedRow,column,setPath);
                    }
                    catch(final Exception ex)
                    {
                        throw wrapException(ex);
                    }
                    if(applicationThread==null) {break;}
                }
                // The statuses are recomputed so the rows show whether files exist under the newly
                // chosen directory.
                updateStatus();
            }
            if(e.getSource()==applyAllButton)
            {
                // This works like the selected-rows branch, but it writes the chosen directory
                // into every row.
                String setPath=Tools_Chooser.getDirectory(strings[13]);
                if(setPath==null) {return;}
                int column=dataTable.column_indexOfColumn(strings[12]);
                for(int row=0;row<dataTable.row_count();row++)
                {
                    try
                    {
                        dataTable.putString(row,column,setPath);
                    }
                    catch(final Exception ex)
                    {
                        throw wrapException(ex);
                    }
                    if(applicationThread==null) {break;}
                }
                updateStatus();
            }
            if(e.getSource()==okButton)
            {
                // The second table is matched by row index, so it must have at least as many rows
                // as dataTable. Otherwise putString fails and the whole save is abandoned.
                final Table_Abstract dataTable2=Table_Memory.readTable(project.projectPath(),strings[4]);
                int pathColumn2=dataTable2.column_indexOfColumn(strings[12]);
                final int column=dataTable.column_indexOfColumn(strings[12]);
                for(int row=0;row<dataTable.row_count();row++)
                {
                    String setPath=dataTable.getString(row,column);
                    try
                    {
                        // For example, row 2's path in dataTable is written into row 2 of the
                        // second table.
                        dataTable2.putString(row,pathColumn2,setPath);
                    }
                    catch(final Exception ex)
                    {
                        throw wrapException(ex);
                    }
                    if(applicationThread==null) {break;}
                }
                // Saving comes before clearing the modified flag and disposing. If saving throws,
                // the dialog stays open and the project stays marked modified.
                dataTable2.saveToPath(project.projectPath());
                project.setModified(false);
                dispose();
            }
            if(e.getSource()==cancelButton)
            {
                dispose();
            }
        }
        catch(final Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    protected RefractionContext project;
    protected JTable tableView=new JTable();
    protected Table_Abstract dataTable;
    protected JButton applyAllButton;
    protected JButton applySelectedButton;
    protected JButton okButton;
    protected JButton cancelButton;
    /**
     * This is a static array shared by every dialog instance. The static initializer sets it to an
     * array of four null entries, and code outside this class can replace it through setProjects.
     */
    private static RefractionContext[] projects;

    public static void setProjects(RefractionContext[] projects)
    {
        TablePathDialog.projects = projects;
    }

    public static RefractionContext[] getProjects()
    {
        return projects;
    }

    /**
     * Returns its argument unchanged, so callers rethrow the original exception.
     */
    private static Exception wrapException(Exception e)
    {
        return e;
    }

    /**
     * The static block fills this array once, and every label, column name, file suffix and layout
     * position in the class is read from it by index.
     */
    private static final String[] strings;
    static
    {
        int indexCounter=0;
        final String[] array=new String[22];
        RefractionContext[] initialProjects=new RefractionContext[4];
        String encoded="";
        int length=encoded.length();
        setProjects(initialProjects);
        char segmentLength=6;
        int counter=-1;
        int key=82;
        boolean secondPass=false;
        // Each entry is a length-prefixed segment; the first source is decoded with key 82, the second with key 85
        while(true)
        {
            counter++;
            // counter first points at the length prefix, and the increment above skips it. The
            // next segmentLength characters are then taken as one entry.
            final char[] data=encoded.substring(counter,counter+segmentLength).toCharArray();
            for(int index=0;index<data.length;index++)
            {
                int mask;
                // The mask cycles with period seven over the position within the entry and is
                // combined with the current pass's key.
                switch(index%7)
                {
                    case 0:
                        mask=127;
                        break;
                    case 1:
                        mask=76;
                        break;
                    case 2:
                        mask=103;
                        break;
                    case 3:
                        mask=60;
                        break;
                    case 4:
                        mask=95;
                        break;
                    case 5:
                        mask=77;
                        break;
                    default:
                        mask=82;
                        break;
                }
                // Each character is XORed with key^mask. Applying the same XOR again would restore
                // the input.
                data[index]=(char)(data[index]^(key^mask));
            }
            // Entries are stored in order, so indexCounter counts the entries from both sources
            // together and must stay below the array's 22 slots.
            final String s=new String(data).intern();
            array[indexCounter++]=s;
            counter+=segmentLength;
            // While characters remain, the character after this entry gives the next entry's
            // length.
            if(counter<length)
            {
                segmentLength=encoded.charAt(counter);
                continue;
            }
            // When the first source runs out, the state is reset for the second source and the
            // second key. The loop ends once the second source also runs out.
            if(secondPass) {break;}
            encoded="";
            length=encoded.length();
            segmentLength=6;
            counter=-1;
            key=85;
            secondPass=true;
        }
        strings = array;
    }
}
