/*
 * Modal Swing dialog that collects an input SEG-Y path, an output path and three integers, then
 * asks a Segy object to write a filtered header file. The constructor builds the two file
 * choosers, a three-row parameter grid and an OK/Cancel row with a status label. It then shows the
 * dialog itself and blocks until the dialog closes. Pressing OK runs writeFilteredHeader, which
 * checks the paths in order and reports the first problem in the status label while the dialog
 * stays open; only a completed write disposes it. Exceptions in every method go to
 * ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyFilterDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    /**
     * Chooser for the SEG-Y file to read; its path is checked for existence and readability only
     * when OK is pressed.
     */
    protected FileChooserWidget inputFileWidget;
    protected FileChooserWidget outputFileWidget;
    /**
     * The three parameter fields start with preset text from the resource table and are parsed
     * only in writeFilteredHeader, so edits take effect only on OK.
     */
    protected JTextField        lineNumberField   = new JTextField(lookupStrings[17]);
    protected JTextField        offsetField       = new JTextField(lookupStrings[5]);
    protected JTextField        lengthField       = new JTextField(lookupStrings[12]);
    /**
     * Starts empty; writeFilteredHeader sets its colour and text for each failure and clears it
     * before a write.
     */
    protected JLabel            statusLabel       = new JLabel("");
    protected JButton           okButton;
    protected JButton           cancelButton;

    /**
     * Resource strings used by index for the title, labels, button captions, layout constraints
     * and status messages; the static block fills them once, before any instance exists.
     */
    private static final String[] lookupStrings;

    static
    {
        // Decodes the dialog's text resources chunk by chunk.
        String[] decoded = new String[18];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u001f';
        int position = -1;
        nextChunk:
        while (true)
        {
            int key = 97;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                final char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 21;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 81;
                            break;
                        case 3:
                            mask = 72;
                            break;
                        case 4:
                            mask = 42;
                            break;
                        case 5:
                            mask = 24;
                            break;
                        default:
                            mask = 49;
                            break;
                    }
                    chars[index] = (char)(chars[index] ^ (key ^ mask));
                }
                final String value = new String(chars).intern();
                switch (mode)
                {
                    case 0:
                    {
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength)
                        {
                            chunkLength = source.charAt(position);
                            break;
                        }
                        lookupStrings = decoded;
                        break nextChunk;
                    }
                    default:
                    {
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength)
                        {
                            chunkLength = source.charAt(position);
                            continue nextChunk;
                        }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\u0012';
                        position = -1;
                        break;
                    }
                }
                key = 49;
                position++;
                chunk = source.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

    public SegyFilterDialog()
    {
        try
        {
            inputFileWidget = new FileChooserWidget(false, 3, lookupStrings[6], this);
            outputFileWidget = new FileChooserWidget(false, 3, lookupStrings[1], this);
            outputFileWidget.refresh();
            LinearLayoutWidget filePanel = LinearLayoutWidget.vert(0, null);
            filePanel.addComponent(inputFileWidget, 0);
            filePanel.addComponent(outputFileWidget, 0);
            // The grid has three rows, filled below by row index 0 to 2.
            GridLayoutWidget parameterGrid = filePanel.createGridLayoutWidget(3, lookupStrings[9], 0);
            parameterGrid.addSimple(0, new JLabel(lookupStrings[2]), lineNumberField);
            parameterGrid.addSimple(1, new JLabel(lookupStrings[16]), offsetField);
            parameterGrid.addSimple(2, new JLabel(lookupStrings[13]), lengthField);
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            okButton = buttonPanel.createButton(lookupStrings[3], this, 0);
            cancelButton = buttonPanel.createButton(lookupStrings[4], this, 0);
            buttonPanel.addComponent(statusLabel, 10);
            getContentPane().add(filePanel, lookupStrings[11]);
            getContentPane().add(buttonPanel, lookupStrings[7]);
            // Application-modal, so setVisible(true) below blocks the caller until the dialog is
            // disposed; requestFocus runs only after that.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // 2 is WindowConstants.DISPOSE_ON_CLOSE, so the window's close button acts like Cancel
            // and writes nothing.
            setDefaultCloseOperation(2);
            pack();
            // pack computes the preferred height; the width is then fixed at 850 pixels while that
            // height is kept.
            setSize(850, getSize().height);
            setTitle(lookupStrings[0]);
            // Passing null centres the dialog on the screen.
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception exception)
        {
            // A failure while building is recorded rather than thrown, so the caller still gets an
            // instance.
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Notifications are ignored; the file paths are read from the widgets only when OK is pressed.
     */
    public void handleGenericObjectListener(Object object, Object argument)
    {
        return;
    }

    /**
     * Validates the inputs in a fixed order and writes the filtered output, returning true only
     * when the write call completes without an exception. The first failing check puts its message
     * in the status label and returns false, so the user can correct it while the dialog stays
     * open.
     */
    public boolean writeFilteredHeader()
    {
        try
        {
            final String inputFileName = inputFileWidget.getPath();
            final String outputFileName = outputFileWidget.getPath();
            // Red is set first so every failure message below appears in red; only the success
            // path switches to blue.
            statusLabel.setForeground(Color.RED);
            if (!Tools_FileSystem.exists_file(inputFileName))
            {
                statusLabel.setText(lookupStrings[10]);
                return false;

            }
            else
            {
                final Segy inputFile = new Segy();
                inputFile.setFileName(inputFileName);
                // The Segy object is only pointed at the file here; isFileOK decides whether it
                // can be read before anything is written.
                if (!inputFile.isFileOK())
                {
                    statusLabel.setText(lookupStrings[15]);
                    return false;

                }
                else if (Tools_FileSystem.exists_file(outputFileName))
                {
                    // An existing output file is never overwritten; the user must pick a new name.
                    statusLabel.setText(lookupStrings[8]);
                    return false;
                }
                else if (inputFileName.equalsIgnoreCase(outputFileName))
                {
                    // The comparison ignores case, so paths that differ only in letter case count
                    // as the same file.
                    statusLabel.setText(lookupStrings[14]);
                    return false;
                }
                else
                {
                    statusLabel.setForeground(Color.BLUE);
                    statusLabel.setText("");
                    // paintImmediately repaints the cleared label synchronously, because the write
                    // below runs on the event thread and would otherwise hold back the repaint
                    // until it finishes.
                    statusLabel.paintImmediately(0, 0, 1000, 30);

                    // The line number becomes zero-based in the call below: entering 1 passes 0,
                    // entering 5 passes 4.
                    final int lineNumber = Tools_Widget.extractInteger(lineNumberField, 1, 1, 237);
                    final int offset = Tools_Widget.extractInteger(offsetField, 1, -9999999, 999999999);
                    final int length = Tools_Widget.extractInteger(lengthField, 1, -9999999, 999999999);
                    // the line number field is one-based
                    inputFile.outputHeaderFilteredVersion(outputFileName, lineNumber - 1, offset, length);
                    // True only means the call returned; anything it throws lands in the catch and
                    // yields false.
                    return true;

                }

            }

        }
        catch (Exception exception)
        {
            // Errors from parsing or writing count as failure, which keeps the dialog open.
            ExceptionMonitor.add(exception);
            return false;

        }

    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // OK closes the dialog only after a successful write; a failed check returns early and
            // leaves the status message visible.
            if (event.getSource() == okButton)
            {
                if (!writeFilteredHeader())
                {
                    return;
                }
                dispose();
            }
            // A separate test rather than else: after OK disposes, this check still runs but
            // cannot match.
            if (event.getSource() == cancelButton)
            {
                dispose();
            }
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }
}
