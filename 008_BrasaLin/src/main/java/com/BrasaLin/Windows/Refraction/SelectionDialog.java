/*
 * Shows an application-modal dialog around a FileSelectionPanel and closes it when the panel
 * reports a cancel or a failure. The constructor builds the window and calls setVisible itself, so
 * it does not return until the dialog is disposed. The window text comes from a string table that
 * the static block unpacks once, at class load, through decode.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * Modal dialog hosting a file selection panel.
 *
 */
public class SelectionDialog extends JDialog implements ActionListener,
        GenericObjectListener.Listener, FileSelectionPanel.FileListListener
{
    // Member Constants //
    private static final String[] strings;

    static
    {

        // Unpack the string table //

        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length ();
        char chunkLength = '\u0010';
        int index = -1;

        while (true)
        {

            index++;
            // A chunk runs from index to index+chunkLength. Starting at -1 and incrementing first
            // makes the first chunk start at 0 and makes later chunks skip their length character.
            // With chunkLength 16, the chunk covers 0..15, the next length is read at 16, and the
            // next chunk starts at 17.
            decoded[count++] = decode (packed.substring (index, index + chunkLength), 89);

            // The loop stops when no length character follows the chunk just read.
            if ((index += chunkLength) >= packedLength) break;

            // The character right after each chunk holds the length of the next chunk.
            chunkLength = packed.charAt (index);

        }

        strings = decoded;

    }

    // Member Data //
    protected FileSelectionPanel     listPanel;
    protected int               resultCode =  0;

    /**
     * Builds the dialog around a file selection panel and displays it.
     */
    public SelectionDialog (boolean allowSEGYSelect, boolean segyFiles)
    {

        try
        {

            // The dialog passes itself so the panel can call back through onFailure and onCancel.
            listPanel = new FileSelectionPanel (allowSEGYSelect, this, segyFiles);
            getContentPane().setLayout (new BorderLayout ());
            getContentPane().add (listPanel, strings[1]);
            setModalityType (Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window disposes the dialog, the same as the cancel path.
            setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
            setSize (650, 750);
            setTitle (strings[0]);
            setLocationRelativeTo (null);
            // Because the dialog is application modal, this call blocks until the dialog is
            // disposed.
            setVisible (true);
            requestFocus ();

        }

        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }

    }

    @Override
    public void onFailure (FileSelectionPanel panel)
    {

        try
        {

            System.out.println (strings[2]);
            // Disposing releases the modal block, so the constructor returns.
            dispose ();

        }

        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }

    }

    @Override
    public void onCancel (FileSelectionPanel panel)
    {

        try
        {

            dispose ();

        }

        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }
    }

    /**
     * Accepts <code>GenericObjectListener</code> notifications.
     *
     * @param source widget posting the notification (unused)
     * @param target object of the notification (unused)
     */
    @Override
    public void handleGenericObjectListener (Object source, Object target)
    {

    }

    /**
     * Accepts <code>ActionListener</code> events.
     *
     * @param e event to be processed
     */
    @Override
    public void actionPerformed (ActionEvent e)
    {
    }

    // Decodes one chunk of the packed string table //
    private static String decode (String chunk, int key)
    {

        char[] chars = chunk.toCharArray ();

        for (int i = 0; i < chars.length; ++i)
        {

            int mask;

            // The mask repeats every seven characters.
            switch (i % 7)
            {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 13;
                    break;
                case 4:
                    mask = 69;
                    break;
                case 5:
                    mask = 101;
                    break;
                default:
                    mask = 59;
                    break;
            }

            // Each character is XORed with key^mask. For key 89, position 0 uses 89^113 = 40 and
            // position 8 uses 89^1 = 88.
            chars[i] = (char) (chars[i] ^ (key ^ mask));

        }

        // Interning returns the pooled instance, so equal decoded strings share one object.
        return (new String (chars).intern ());

    }

}
