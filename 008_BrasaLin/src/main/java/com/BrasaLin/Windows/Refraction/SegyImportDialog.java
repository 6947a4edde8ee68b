package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.SegyImportAction;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class SegyImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{

    private static final String[] strings;

    static
    {

        // Unpack the string table from its two encoded segments //

        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = packed.length ();
        char chunkLength = '\u0004';
        int index = -1;
        int key = 52;
        boolean lastSegment = false;

        while (true)
        {

            index++;
            decoded[count++] = decode (packed.substring (index, index + chunkLength), key);

            if ((index += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt (index);
                continue;
            }

            if (lastSegment) break;

            packed = "";
            packedLength = packed.length ();
            chunkLength = '&';
            index = -1;
            key = 124;
            lastSegment = true;

        }

        strings = decoded;

    }

    protected RefractionProject     project;
    protected FileChooserWidget     pathChooser;
    protected FileListPanel         fileList;
    protected JButton               okButton = new JButton (strings[10]);
    protected JButton               cancelButton = new JButton (strings[5]);

    public boolean               accepted = false;

    public SegyImportDialog ()
    {

        try
        {

            // Set up the dialog fixed structure //

            project = RefractionProject.instance ();
            getContentPane ().setLayout (new BorderLayout ());

            // Create a vertical layout widget, put all components in it
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            pathChooser = new FileChooserWidget (false, false, 3, strings[2], this);
            layout.addComponent (pathChooser, 0);

            fileList = new FileListPanel (strings[7]);
            layout.addComponent (fileList, 10);

            LinearLayoutWidget buttons = new LinearLayoutWidget (LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addComponent (okButton, 0);
            buttons.addComponent (cancelButton, 0);
            buttons.addStretch (10);
            okButton.addActionListener (this);
            cancelButton.addActionListener (this);

            getContentPane ().add (layout, strings[3]);
            getContentPane ().add (buttons, strings[9]);
            setModalityType (Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation (WindowConstants.HIDE_ON_CLOSE);

            pack ();
            setTitle (strings[12]);
            setLocationRelativeTo (null);

        }

        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }

    }

    public ArrayList<String> getFileList ()
    {

        return (fileList.getFiles ());

    }

    public String getPath ()
    {

        return (pathChooser.getPath ());

    }

    public void showDialog ()
    {

        try
        {
            accepted = false;
            setVisible (true);
            requestFocus ();
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }

    }

    public void handleGenericObjectListener (Object source, Object target)
    {

    }

    protected boolean importFiles ()
    {

        String[]                flags = ExecutionFlags.ProjectKind.flags ();
        String                  path;
        ArrayList<String>       files;

        try
        {

            SegyImportAction action = new SegyImportAction ();

            path = pathChooser.getPath ();
            files = getFileList ();

            action.parameters.string_put (strings[1], path);

            // Validate all the files prior to creating the files in the project //
            // Some of the files will be good and some may fail.  We will only use the good files. //

            ArrayList<String> listOfValidFiles = new ArrayList<String> ();

            for (String file : files)
            {

                // Check whether this file exists.  If it is already in the files table, then //
                // don't try to add it.  But if it's not already in the table then go ahead //
                // and verify if it is really a SEGY file. //

                boolean fileAlreadyInUse = false;

                String portablePath = RefractionProject.instance ().projectPath () + "";

                Table_Abstract filesTable = Table_Memory.readTable (portablePath, strings[11]);

                int filesFIndex = filesTable.column_indexOfColumn (strings[0]);
                int filesTIndex = filesTable.column_indexOfColumn (strings[13]);
                String testFile;

                // Any execution flags abort the scan, leaving no valid files //

                if (flags != null) break;

                for (int row = 0; row < filesTable.row_count (); ++row)
                {

                    testFile = "";
                    testFile += filesTable.getString (row, filesTIndex);
                    testFile += filesTable.getString (row, filesFIndex);
                    if (testFile.equalsIgnoreCase (file)) fileAlreadyInUse = true;

                }

                Segy testGeometry = new Segy ();
                testGeometry.setFileName (file, true);
                if (testGeometry.isFileOK () && !fileAlreadyInUse) listOfValidFiles.add (file);

            }

            // Check if no file is good - inform the user and don't continue //

            if (listOfValidFiles.size () < 1)
            {

                JOptionPane.showMessageDialog (null, strings[6], strings[4], JOptionPane.ERROR_MESSAGE);
                return (false);

            }

            action.parameters.stringList_put (strings[8], listOfValidFiles);
            project.addAction (action);
            return (true);

        }

        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }

        return (false);

    }

    /**
     * Invoked when an action occurs.
     *
     * @param e event
     */
    @Override
    public void actionPerformed (ActionEvent e)
    {

        try
        {

            // Check whether the done button has posted //

            if (e.getSource () == okButton)
            {

                accepted = true;
                dispose ();

            }

            // Check whether the cancel button has posted //

            else if (e.getSource () == cancelButton)
            {

                dispose ();

            }

        }

        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }

    }

    // Decodes one chunk of the packed string table //
    private static String decode (String chunk, int key)
    {

        char[] chars = chunk.toCharArray ();

        for (int i = 0; i < chars.length; ++i)
        {

            int mask;

            switch (i % 7)
            {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 86;
                    break;
                case 4:
                    mask = 48;
                    break;
                case 5:
                    mask = 110;
                    break;
                default:
                    mask = 76;
                    break;
            }

            chars[i] = (char) (chars[i] ^ (key ^ mask));

        }

        return (new String (chars).intern ());

    }

}
