/*
 * Shows a modal dialog that copies a SEG-Y file to a new path while filtering it by one
 * trace-header value between a lower and an upper limit. The constructor builds the widgets and
 * then blocks in setVisible until the dialog is disposed. Pressing OK runs applyFilter, which
 * checks the paths, reads the three numbers and asks Segy to write the filtered copy. The dialog
 * closes only when that succeeds, and any check that fails leaves its message in the status label.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyHeaderFilterDialog extends JDialog implements ActionListener, GenericObjectListener.Listener 
{
    protected FileSelectWidget inputFileWidget;
    protected FileSelectWidget outputFileWidget;
    protected JTextField headerNumberField;
    protected JTextField lowerLimitField;
    protected JTextField upperLimitField;
    protected JLabel statusLabel;
    protected JButton okButton;
    protected JButton cancelButton;

    /**
     * The text fields and status label are created before the try block, so they are non-null even
     * if building the file widgets throws.
     */
    public SegyHeaderFilterDialog()
    {
        // Initialize widgets
        headerNumberField = new JTextField(strings[3]);
        lowerLimitField = new JTextField(strings[11]);
        upperLimitField = new JTextField(strings[5]);
        statusLabel = new JLabel("");
        try
        {
            inputFileWidget = new FileSelectWidget(false,3,strings[10],this);
            outputFileWidget = new FileSelectWidget(false,3,strings[14],this);
            // Lets the user type the name of a new file, which matters because applyFilter refuses
            // an output path that already exists.
            outputFileWidget.makePathEditable();
            LinearLayoutWidget topLayoutWidget = LinearLayoutWidget.vert(0,null);
            topLayoutWidget.addComponent(inputFileWidget,0);
            topLayoutWidget.addComponent(outputFileWidget,0);
            // Three-row grid holding the header number and the two limits.
            GridLayoutWidget gridLayoutWidget = topLayoutWidget.createGridLayoutWidget(3,strings[8],0);
            gridLayoutWidget.addSimple(0,new JLabel(strings[15]),headerNumberField);
            gridLayoutWidget.addSimple(1,new JLabel(strings[0]),lowerLimitField);
            gridLayoutWidget.addSimple(2,new JLabel(strings[7]),upperLimitField);
            LinearLayoutWidget bottomLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
            okButton = bottomLayoutWidget.createButton(strings[12],this,0);
            cancelButton = bottomLayoutWidget.createButton(strings[4],this,0);
            bottomLayoutWidget.addComponent(statusLabel,10);

            // Set up the frame
            getContentPane().add(topLayoutWidget,strings[1]);
            getContentPane().add(bottomLayoutWidget,strings[6]);
            // With application modality, setVisible(true) blocks until dispose, so every field the
            // event handlers use must be assigned before that call.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Keeps the packed height but fixes the width at 850 pixels.
            setSize(850,getSize().height);
            setTitle(strings[13]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            // A failure while building is only reported, so the dialog may never appear.
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * The file widgets were given this dialog as their listener, but their change events need no
     * response; paths are read only when OK is pressed.
     */
    @Override
    public void handleGenericObjectListener(Object source, Object info)
    {
        // Input/output file changes are ignored
    }

    /**
     * Returns true only after the output is written. The checks run in order: input exists, Segy
     * accepts it, output does not exist, and the paths differ. The first failure sets its message
     * and returns false.
     */
    public boolean applyFilter()
    {
        try
        {
            // Read the input and output paths; they are checked below
            String inputPath = inputFileWidget.getPath();
            String outputPath = outputFileWidget.getPath();
            // Red is set first, so every error message below is shown in red.
            statusLabel.setForeground(Color.RED);
            
            // Error check for input file validity
            if (!Tools_FileSystem.exists_file(inputPath))
            {
                statusLabel.setText(strings[2]);
                return false;
            }
            Segy segy = new Segy();
            segy.setFileName(inputPath);
            if (!segy.isFileOK())
            {
                statusLabel.setText(strings[16]);
                return false;
            }
            
            // Make sure the output file doesn't exist
            if (Tools_FileSystem.exists_file(outputPath))
            {
                statusLabel.setText(strings[17]);
                return false;
            }
            
            // Make sure the output file is different from the input file
            if (inputPath.equalsIgnoreCase(outputPath))
            {
                statusLabel.setText(strings[9]);
                return false;
            }
            
            // Clear errors
            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            // Forces the cleared label to repaint at once, because the write below runs on the
            // event thread and would otherwise delay the repaint until it finishes.
            statusLabel.paintImmediately(0,0,1000,30);
            
            // Extract values from text fields
            //   verifying that extracted values make sense
            int headerNumber = Tools_Widget.extractInteger(headerNumberField,1,1,237);
            int lowerLimit = Tools_Widget.extractInteger(lowerLimitField,1,-9999999,999999999);
            int upperLimit = Tools_Widget.extractInteger(upperLimitField,1,-9999999,999999999);
            
            // Generate the filtered output and
            //   return success
            segy.outputHeaderFilteredVersion(outputPath,headerNumber-1,lowerLimit,upperLimit);
            return true;
        }
        catch (Exception ex)
        {
            // Any exception makes the method return false, so the dialog stays open.
            ExceptionMonitor.add(ex);
        }
        return false;
    }
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            if (ev.getSource()==okButton)
            {
                // A failed filter returns early and keeps the dialog open with its status message
                // visible.
                if (!applyFilter())
                {
                    return;
                }	
                dispose();
            }
            // Cancel closes the dialog without writing anything.
            if (ev.getSource()==cancelButton) dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Table of 18 texts for labels, default field values, status messages, layout positions and
     * the title, filled once when the class loads.
     */
    private static final String[] strings;
    static 
    {
        String[] decoded = new String[18];
        int count = 0;
        String source = "";
        int length = "".length();
        char chunkLength = '\u0012';
        int pos = -1;
        char[] mask = {'H','T','d','c','(','U','^'};
        outer:
        while (true)
        {
            int key = 25;
            pos++;
            String chunk = source.substring(pos,pos+chunkLength);
            int mode = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int k=0;k<chars.length;k++)
                {
                    // Each character is XORed with the current key combined with a mask character
                    // taken cyclically every seven positions.
                    chars[k] = (char)(chars[k]^(key^mask[k%7]));
                }
                String value = new String(chars).intern();
                if (mode==0)
                {
                    decoded[count++] = value;
                    if ((pos+=chunkLength)>=length)
                    {
                        break outer;
                    }
                    chunkLength = source.charAt(pos);
                }
                else
                {
                    decoded[count++] = value;
                    if ((pos+=chunkLength)<length)
                    {
                        chunkLength = source.charAt(pos);
                        continue outer;
                    }
                    source = "";
                    length = "".length();
                    chunkLength = '#';
                    pos = -1;
                }
                key = 116;
                pos++;
                chunk = source.substring(pos,pos+chunkLength);
                mode = 0;
            }
        }
        strings = decoded;
    }
}
