/*
 * Builds one wizard page for choosing a data file, either an existing one through a chooser
 * filtered by Segy_Dictionary.EXTENSIONS or a new name through a save chooser, and stores the
 * choice in the shared settings' dictionary. After each choice, validate() reads the dictionary
 * back to set the message and status labels and to enable or disable the Next button. Pressing
 * Next sends a broadcast through the page's GenericObjectListener, which the wizard gets from
 * getListener(). All visible texts come from the static strings table, which is filled before any
 * instance exists.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SegyFileWizardPage extends LinearLayoutWidget implements WizardPage, ActionListener
{
    /**
     * Supplied by the caller; this page replaces its dictionary's file name and, for a new file,
     * its entries.
     */
    protected WizardSegySettings     settings;
    /**
     * Handed out by getListener(); it carries the broadcast sent when Next is pressed.
     */
    protected GenericObjectListener listener;

    protected JTextField            fileField;
    protected JButton               newFileButton;
    protected JButton               openButton;
    protected JButton               nextButton;
    protected JLabel                statusLabel;
    protected JLabel                messageLabel;

    public SegyFileWizardPage(WizardSegySettings settings)
    {
        super(Direction.Vertical, 3, null);
        try
        {
            listener            = new GenericObjectListener();
            this.settings       = settings;
            fileField           = new JTextField("");
            statusLabel         = new JLabel(" ");
            messageLabel        = new JLabel(" ");

            JLabel titleLabel = new JLabel(strings[3]);
            titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            addComponent(titleLabel, 0);

            createGapLabel(30);

            LinearLayoutWidget h = createHorizontal(0, strings[8], 0);
            h.addComponent(fileField, 10);
            // Not editable, so only the Open and New buttons change the shown name, keeping it in
            // step with the dictionary.
            fileField.setEditable(false);

            h = createHorizontal(0, null, 0);
            openButton = h.createButton(strings[9], this, 0);
            newFileButton = h.createButton(strings[5], this, 0);
            h.addStretch(10);
            // Sits below the button row; validate() shows a red error here when the dictionary
            // rejects the file name.
            addComponent(messageLabel, 0);

            createGapLabel(30);

            h = createHorizontal(0, strings[2], 0);
            nextButton = h.createButton(strings[1], this, 0);
            h.addComponent(statusLabel, 10);
            addStretch(10);
        }
        catch(Exception ex)
        {
            // A failure here is only logged, so any field assigned after the failing step stays
            // null.
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void onEnter()
    {
    }

    @Override
    public GenericObjectListener getListener()
    {
        return listener;
    }

    @Override
    public boolean validate()
    {
        boolean headless = WizardSegySettings.isHeadless();
        try
        {
            // Next is disabled and the status is cleared first, so each call rebuilds the page
            // state from the dictionary alone.
            nextButton.setEnabled(false);
            statusLabel.setText("");

            // An invalid name returns false with Next still disabled and the status left blank.
            if(!settings.dictionary.isFileNameValid())
            {
                messageLabel.setForeground(Color.red);
                messageLabel.setText(strings[10]);
                return false;
            }

            messageLabel.setText(" ");
            if(settings.dictionary.isValidPreStack())
            {
                try
                {
                    nextButton.setEnabled(true);
                    statusLabel.setForeground(Color.blue);
                    statusLabel.setText(strings[4]);
                }
                catch(Exception ex)
                {
                    // toException returns the same instance, so this hands the original exception
                    // to the outer catch, which logs it and returns false.
                    throw toException(ex);
                }

                // In headless mode the method returns here, straight after enabling Next.
                if(headless)
                {
                    return true;
                }
            }

            // Returns true whenever the file name is valid, whatever the pre-stack check gave;
            // that check shows only in whether Next is enabled.
            statusLabel.setForeground(Color.red);
            statusLabel.setText(strings[7]);
            return true;
        }
        catch(Exception ex2)
        {
            ExceptionMonitor.add(ex2);
            return false;
        }
    }

    @Override
    public void onHide()
    {
    }

    @Override
    public void onNextCheck()
    {
        try
        {
            // The result is discarded; the effect is the updated labels and Next button state.
            validate();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if(event.getSource()==nextButton)
            {
                // Sends this page as the source with a fixed message; subscribers of listener
                // decide what happens next.
                listener.broadcast(this, strings[11]);
            }
            else if(event.getSource()==newFileButton)
            {
                String openFileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.EXTENSIONS);
                if(openFileName==null)
                {
                    // A cancelled chooser leaves the dictionary and the field as they were.
                    return;
                }
                // Entries are cleared and defaults added before the name is set, so a new file
                // starts from the default entries only.
                settings.dictionary.removeAll();
                settings.dictionary.addDefaultEntries();
                settings.dictionary.setFileName(openFileName);

                fileField.setText(openFileName);
                validate();
            }
            else if(event.getSource()==openButton)
            {
                FileNameExtensionFilter filter = new FileNameExtensionFilter(strings[0], Segy_Dictionary.EXTENSIONS);
                String openFileName = Tools_Chooser.getFileName(strings[6], filter);
                if(openFileName==null)
                {
                    return;
                }
                settings.dictionary.setOpenFileName(openFileName);

                // Shows the name the dictionary reports after opening, not the raw string from the
                // chooser.
                fileField.setText(settings.dictionary.getFileName());
                validate();
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Returns its argument unchanged, letting callers write throw toException(ex) inside a catch.
     */
    private static Exception toException(Exception ex) { return ex; }



    private static final String[] strings;
    // decodes the string table
    static
    {
        // Decodes chunks from an encoded text into the array in order; each character is XORed
        // with key ^ mask, the mask cycling through seven values by index % 7. The length of each
        // following chunk is read as a char from the encoded text just after the current chunk.
        String[] decodedStrings = new String[12];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkSize = 16;
        int position = -1;

        decode:
        while(true)
        {
            int key = 99;
            position++;
            String chunk = encoded.substring(position, position + chunkSize);
            int phase = -1;
            while(true)
            {
                char[] chars = chunk.toCharArray();
                for(int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch(index % 7)
                    {
                        case 0:
                            mask = 11;
                            break;
                        case 1:
                            mask = 72;
                            break;
                        case 2:
                            mask = 49;
                            break;
                        case 3:
                            mask = 36;
                            break;
                        case 4:
                            mask = 112;
                            break;
                        case 5:
                            mask = 2;
                            break;
                        default:
                            mask = 46;
                            break;
                    }
                    chars[index] = (char)(chars[index] ^ (key ^ mask));
                }
                String decryptedString = new String(chars).intern();

                switch(phase)
                {
                    case 0:
                        decodedStrings[count++] = decryptedString;
                        if((position += chunkSize) < encodedLength)
                        {
                            chunkSize = encoded.charAt(position);
                            break;
                        }
                        break decode;

                    default:
                        decodedStrings[count++] = decryptedString;
                        if((position += chunkSize) < encodedLength)
                        {
                            chunkSize = encoded.charAt(position);
                            continue decode;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkSize = 40;
                        position = -1;
                        break;
                }
                // Later chunks are decoded with a different key than the first one.
                key = 109;
                position++;
                chunk = encoded.substring(position, position + chunkSize);
                phase = 0;
            }
        }
        strings = decodedStrings;
    }
}
