/*
 * A wizard page lets the user pick an existing file or name a new one, records that choice in the
 * shared settings' dictionary, and shows whether the import can continue. Button clicks go to
 * actionPerformed, which updates the dictionary and the path field and then calls validatePage.
 * onShow also calls validatePage, so the Next button and both labels follow the dictionary's state
 * each time the page appears. Next does not advance the wizard itself; it broadcasts through the
 * page's change listener. Exceptions are passed to ExceptionMonitor rather than thrown to the
 * caller.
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

public class SegyFilePage extends LinearLayoutWidget implements WizardPage, ActionListener
{
    public SegyFilePage(SegyImportSettings aSettings)
    {
        super(Direction.Vertical, 3, null);
        try
        {
            settings = aSettings;
            JLabel label = new JLabel(strings[3]);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            addComponent(label, 0);
            createGapLabel(30);

            LinearLayoutWidget horizontal = createHorizontal(0, strings[0], 0);
            horizontal.addComponent(pathField, 10);
            // The path can only change through the two file buttons, which keeps the field in step
            // with the dictionary.
            pathField.setEditable(false);

            horizontal = createHorizontal(0, null, 0);
            openButton = horizontal.createButton(strings[1], this, 0);
            newFileButton = horizontal.createButton(strings[6], this, 0);
            horizontal.addStretch(10);
            addComponent(messageLabel, 0);

            createGapLabel(30);
            horizontal = createHorizontal(0, strings[5], 0);
            // Next starts enabled, but the first validatePage call disables it unless the
            // dictionary holds a valid pre-stack file.
            nextButton = horizontal.createButton(strings[9], this, 0);
            horizontal.addComponent(statusLabel, 10);

            addStretch(10);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void onHide()
    {
    }

    @Override
    public GenericObjectListener getChangeListener() { return(listener); }

    @Override
    public boolean validatePage()
    {
        String[] sharedStrings = SegyImportSettings.getSharedStrings();
        try
        {
            // Resetting first means an early return leaves Next disabled and the status empty.
            nextButton.setEnabled(false);
            statusLabel.setText("");

            // A bad file name is the only case that returns false without an exception; it shows a
            // red message and skips the status line.
            if(settings.dictionary.isFileNameValid() == false)
            {
                messageLabel.setForeground(Color.red);
                messageLabel.setText(strings[7]);
                return(false);
            }
            messageLabel.setText(" ");
            // A valid pre-stack file enables Next and sets a blue status.
            if(settings.dictionary.isValidPreStack())
            {
                nextButton.setEnabled(true);
                statusLabel.setForeground(Color.blue);
                statusLabel.setText(strings[10]);
                // When shared strings exist, control falls through and the blue status is replaced
                // by the red one; Next stays enabled.
                if(sharedStrings == null) return(true);
            }
            statusLabel.setForeground(Color.red);
            statusLabel.setText(strings[4]);
            // A valid file name returns true even when Next stays disabled.
            return(true);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return(false);
        }
    }

    @Override
    public void applySettings()
    {
    }

    @Override
    public void onShow()
    {
        try
        {
            // The page state is refreshed from the dictionary each time the page is shown.
            validatePage();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if(event.getSource() == nextButton)
            {
                // The page passes itself as the source, so the listener can tell which page sent
                // the message.
                listener.broadcast(this, strings[2]);
                return;
            }

            if(event.getSource() == newFileButton)
            {
                String fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.extensions);
                // A null name means the chooser was cancelled, and the current settings stay as
                // they were.
                if(fileName == null) return;
                // Clearing before adding the defaults means a new file starts with only the
                // default entries.
                settings.dictionary.removeAll();
                settings.dictionary.addDefaultEntries();
                settings.dictionary.setFileName(fileName);
                pathField.setText(fileName);
                validatePage();
                return;
            }

            // Events from any other source are ignored.
            if(event.getSource() != openButton) return;
            FileNameExtensionFilter filter = new FileNameExtensionFilter(strings[8], Segy_Dictionary.extensions);
            String fileName = Tools_Chooser.getFileName(strings[11], filter);
            if(fileName == null) return;
            settings.dictionary.setOpenFileName(fileName);
            // The field shows the dictionary's own file name, not the raw chooser result.
            pathField.setText(settings.dictionary.getFileName());
            validatePage();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    protected SegyImportSettings settings;
    /**
     * The wizard reads this listener through getChangeListener to hear this page's broadcasts.
     */
    protected GenericObjectListener listener = new GenericObjectListener();
    protected JTextField pathField = new JTextField("");

    protected JButton newFileButton;
    protected JButton openButton;
    protected JButton nextButton;
    protected JLabel statusLabel = new JLabel(" ");
    protected JLabel messageLabel = new JLabel(" ");

    /**
     * The table is built once, when the class loads, before any page exists.
     */
    private static final String[] strings = constants();

    // Decodes the class's string table from two length-prefixed encoded blocks.
    private static String[] constants()
    {
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk's length comes from this value; each later length is read from the
        // character just after the previous chunk.
        char chunkLength = '\u001b';
        // Starting at -1 lets the increment at the top of the loop step past a length character,
        // or reach index 0 on the first pass.
        int position = -1;
        int seed = 42;
        boolean secondPart = false;

        while(true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for(int index = 0; index < chars.length; index++)
            {
                int key;
                switch(index % 7)
                {
                    case 0: key = 90; break;
                    case 1: key = 105; break;
                    case 2: key = 58; break;
                    case 3: key = 71; break;
                    case 4: key = 86; break;
                    case 5: key = 13; break;
                    default: key = 111; break;
                }
                // Each character is XORed with seed ^ key, and the key cycles every seven
                // characters; for example, index 8 gives 8 % 7 = 1, key 105, and a mask of 42 ^
                // 105 = 67.
                chars[index] = (char)(chars[index] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();

            if((position += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            // After the first block ends, the loop switches to the second block with its own seed
            // and first length, and it stops when the second block ends.
            if(secondPart) break;
            data = "";
            dataLength = data.length();
            chunkLength = ' ';
            position = -1;
            seed = 71;
            secondPart = true;
        }
        return(decoded);
    }
}
