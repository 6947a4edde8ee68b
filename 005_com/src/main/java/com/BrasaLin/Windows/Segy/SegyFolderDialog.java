/*
 * Shows a modal dialog in which the user picks a folder and confirms or cancels it. The caller
 * builds the dialog, calls displayDialog, which blocks until the dialog closes, and then reads the
 * public confirmed and selectedPath fields. confirmed becomes true, and selectedPath is set, only
 * when OK is pressed while the selector holds a non-null path.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class SegyFolderDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
    {

    public SegyFolderDialog()
        {
        try
            {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget dialogWidget = LinearLayoutWidget.vert(3, null);

            folderField = new FileSelectWidget(false, 3, STRINGS[0], this);
            // Enables the selector's file chooser.
            folderField.fileChooserEnabled = true;
            dialogWidget.addComponent(folderField, 0);

            LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonWidget.addComponent(okButton, 0);
            buttonWidget.addComponent(cancelButton, 0);
            buttonWidget.addStretch(10);

            this.getContentPane().add(dialogWidget, STRINGS[5]);
            this.getContentPane().add(buttonWidget, STRINGS[4]);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window hides it without changing confirmed, so the caller sees the same
            // result as Cancel.
            setDefaultCloseOperation(HIDE_ON_CLOSE);

            pack();
            // The packed size is replaced with a fixed 300 by 200.
            setSize(new Dimension(300, 200));
            setTitle(STRINGS[1]);
            setLocationRelativeTo(null);
            }
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }


    /**
     * Resets confirmed before showing, so a result from an earlier showing of the same dialog
     * cannot carry over. setVisible(true) blocks until OK, Cancel or the window close hides the
     * dialog.
     */
    public void displayDialog()
        {
        try
            {
            confirmed = false;
            setVisible(true);
            requestFocus();
            }
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    @Override
    public void actionPerformed(ActionEvent e)
        {
        try
            {
            if (e.getSource() == okButton)
                {
                // With no path selected, OK leaves the dialog open and unconfirmed.
                if (folderField.getPath() == null)
                    {
                    confirmed = false;
                    return;
                    }

                selectedPath = folderField.getPath();
                confirmed = true;
                dispose();
                return;
                }

            // Cancel leaves confirmed false, as reset by displayDialog, and leaves selectedPath as
            // it was.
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

    public void handleGenericObjectListener(Object source, Object genericObject)
        {

        }

    /**
     * Decoded button labels, title and layout constraints, indexed by position.
     */
    private static final String[] STRINGS;

    // Decodes the dialog's text table, which is stored in two encoded parts.
    static
        {
        String[] strings = new String[6];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 23;
        int position = -1;
        int salt = 97;
        boolean lastPart = false;
        while (true)
            {
            position++;
            // Takes the next chunk after skipping the length character that precedes it.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
                {
                int key;
                switch (k % 7)
                    {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 78;
                        break;
                    case 2:
                        key = 104;
                        break;
                    case 3:
                        key = 117;
                        break;
                    case 4:
                        key = 76;
                        break;
                    case 5:
                        key = 80;
                        break;
                    default:
                        key = 115;
                        break;
                    }
                // XOR with the salt combined with a key that cycles every seven characters.
                chars[k] = (char) (chars[k] ^ (salt ^ key));
                }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength)
                {
                chunkLength = data.charAt(position);
                continue;
                }
            if (lastPart)
                break;
            // Switches to the second encoded part with its own starting length and salt; the loop
            // ends after that part.
            data = "";
            dataLength = data.length();
            chunkLength = 5;
            position = -1;
            salt = 93;
            lastPart = true;
            }
        STRINGS = strings;
        }


    protected JButton okButton = new JButton(STRINGS[2]);
    protected JButton cancelButton = new JButton(STRINGS[3]);
    protected FileSelectWidget folderField;
    /**
     * Meaningful only when confirmed is true; otherwise it may be null or hold a value from an
     * earlier showing.
     */
    public String selectedPath;
    public boolean confirmed = false;
    }
