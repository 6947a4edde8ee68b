package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ProjectPathDialog extends JDialog implements ActionListener,GenericObjectListener.Listener
{
//////////////////////////////////////////////////////////////////////
// Protected Member Variables                                       //
//////////////////////////////////////////////////////////////////////

protected RefractionContext project;

protected JButton chooseAllButton;
protected JButton chooseSelectedButton;
protected JButton closeButton;
protected JButton saveButton;

//////////////////////////////////////////////////////////////////////
// Constructor                                                      //
//////////////////////////////////////////////////////////////////////

public ProjectPathDialog() {

    try {
        project = RefractionContext.getInstance();

        data = Table_Memory.readTable(project.projectPath(), strings[2]);

// make main layout
        getContentPane().setLayout(new BorderLayout());
        LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);

// add north layout
        LinearLayoutWidget topLayout = mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null,0);
        chooseAllButton = topLayout.createButton(strings[11],this,0);
        chooseSelectedButton = topLayout.createButton(strings[12],this,0);
        topLayout.addStretch(10);

// add center
        JScrollPane scrollPanel = new JScrollPane(table);
        mainLayout.addComponent(scrollPanel,10);

        table.setGridColor(Color.LIGHT_GRAY);
        table.setShowGrid(true);

// add south layout
        LinearLayoutWidget bottomLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
        bottomLayout.addStretch(10);
        saveButton = bottomLayout.createButton(strings[14],this,0);
        closeButton = bottomLayout.createButton(strings[18],this,0);
        bottomLayout.addStretch(10);

// put layouts together
        getContentPane().add(mainLayout, strings[17]);
        getContentPane().add(bottomLayout, strings[10]);

// dispose on close and check if file was read from disk
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        if (data == null) dispose();

// refresh the path column
        refreshPathColumn();

// set dialog size and display to user
        setSize(750, 450);
        setTitle(strings[7]);
        setLocationRelativeTo(null);
        setVisible(true);
        requestFocus();

    } catch (Exception e) {ExceptionMonitor.add(e);}

}

//////////////////////////////////////////////////////////////////////
// Protected Methods                                                //
//////////////////////////////////////////////////////////////////////

protected void refreshPathColumn() {

    try {

// get the columns needed for the check
        data.column_indexOfColumn(strings[4]);
        int rawIndex = data.column_indexOfColumn(strings[13]);
        int pathIndex = data.column_indexOfColumn(strings[15]);

// get the results column, adding if needed
        int foundIndex = data.column_append(strings[3],DataType.Text);

// loop through all rows
        for (int i=0; i<data.row_count(); i++) {
            String filePath1;
// get the fileline from the project file
            String sourceLine = data.getString(i,rawIndex);
            String pathLine = data.getString(i,pathIndex);
// extract the filename
            if (sourceLine.endsWith(strings[0])) filePath1 = sourceLine.substring(0,sourceLine.length()-strings[20].length());
            else filePath1 = sourceLine;
            String filePath0 = pathLine+""+filePath1;
            String filePath2 = filePath0+strings[6];
// if the filepath exists, indicate that,
            if (Tools_FileSystem.exists_file(filePath0)) data.putString(i,foundIndex,strings[9]);
// if the filepath with the added suffix exists, indicate that,
            else if (Tools_FileSystem.exists_file(filePath2)) data.putString(i,foundIndex,strings[19]);
// else indicate that neither exists
            else data.putString(i,foundIndex,strings[5]);

        }

        table.setModel(new DataTableModel(data));

    } catch (Exception e) {ExceptionMonitor.add(e);}

}

//////////////////////////////////////////////////////////////////////
// Public Methods                                                   //
//////////////////////////////////////////////////////////////////////

@Override public void handleGenericObjectListener(Object eventBroadcaster, Object message) {}

@Override public void actionPerformed(ActionEvent e) {

    try {

        if (e.getSource() == chooseSelectedButton) {
// get the selected rows
            int[] rows = table.getSelectedRows();
            if (rows == null) return;
            if (rows.length < 1) return;
// let user choose a directory
            String directory = Tools_Chooser.getDirectory(strings[16]);
            if (directory == null) return;
// get the col index of the path column
            int col = data.column_indexOfColumn(strings[21]);
// for each selected row, set the New Path
            for (int i=0; i<rows.length; i++) {
                int row = rows[i];
                data.putString(row,col,directory);
            }
// update the table
            refreshPathColumn();
        }

        if (e.getSource() == chooseAllButton) {
// let user choose a directory
            String directory = Tools_Chooser.getDirectory(strings[1]);
            if (directory == null) return;
// get the col index of the path column
            int col = data.column_indexOfColumn(strings[21]);
// for each row, set the New Path
            for (int row=0; row<data.row_count(); row++) {
                data.putString(row,col,directory);
            }
// update the table
            refreshPathColumn();
        }

        if (e.getSource() == saveButton) {
// load the true value from disk
            Table_Abstract troot = Table_Memory.readTable(project.projectPath(),strings[8]);
            int tcol = troot.column_indexOfColumn(strings[21]);
            int col = data.column_indexOfColumn(strings[21]);
// write this value
            for (int row=0; row<data.row_count(); row++) {
                String newPath = data.getString(row,col);
                troot.putString(row,tcol,newPath);
            }
// save file
            troot.saveToPath(project.projectPath());
            project.setModified(false);
// close
            dispose();
        }

        if (e.getSource() == closeButton) {
            dispose();
            return;
        }

    } catch (Exception ex) {ExceptionMonitor.add(ex);}

}

//////////////////////////////////////////////////////////////////////
// Protected Member Variables                                       //
//////////////////////////////////////////////////////////////////////

protected JTable table = new JTable();
protected Table_Abstract data;

//////////////////////////////////////////////////////////////////////
// Private Static Variables                                         //
//////////////////////////////////////////////////////////////////////

// decoded string literals
private static final String[] strings;

static {

strings = buildStrings();

}

private static String[] buildStrings() {

        String[] strings = new String[22];
        int offset = 0; // offset where the next string will be written to.
        String  buffer="";  // the text block to be decoded, entered as encoded
        int  bufferLength = buffer.length();// length of the text block.
        char    chunkSize = 6;       // number of characters to be parsed at a time.
        int     encodedPointer = -1;        // offset into the buffer the next chunk will be taken from
        int     key = 110;                  // xor key of the current text block
        boolean lastBuffer = false;         // true once the second text block is being decoded
        charLoop:
        while (true) {
            encodedPointer++;
            char[] temp = buffer.substring(encodedPointer, encodedPointer+chunkSize).toCharArray();
            for (int i = 0; temp.length > i; i++) {
                temp[i] ^= key ^ (i%7 == 0? 39 : i%7 == 1? 103 : i%7 == 2? 72 : i%7 == 3? 84 : i%7 == 4? 92 : i%7 == 5? 112 : 89);
            }
            strings[offset++] = new String(temp).intern();
            encodedPointer += chunkSize;
            if (encodedPointer < bufferLength) {
                chunkSize = buffer.charAt(encodedPointer);
                continue;
            }
            if (lastBuffer) {
                break charLoop;
            }
            // switch to the second text block
            buffer = "";
            bufferLength = buffer.length();
            chunkSize = 6;
            encodedPointer = -1;
            key = 14;
            lastBuffer = true;
        } // end   charLoop:

        return strings;
}

}
