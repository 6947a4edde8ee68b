/*
 * Lets the user pick an existing dictionary file or create a new one, and shows whether the result
 * can be used before the wizard moves on. The constructor builds the page and wires all three
 * buttons to actionPerformed, which tells them apart by event source. Open points the shared
 * settings' dictionary at a chosen file, New resets it to default entries under a new name, and
 * both then call validatePage. validatePage recolours the message and status labels and sets
 * whether Next is enabled. Next only broadcasts an event through listener, and the wizard
 * listening there decides what happens next.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SegyFileSelectPanel extends LinearLayoutWidget implements WizardPage, ActionListener
{

    public SegyFileSelectPanel(SegyImportSettings settings)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try
        {
            this.settings = settings;
            JLabel title = new JLabel(getString(1));
            title.setBorder(BorderFactory.createRaisedBevelBorder());
            addComponent(title, 0);
            createGapLabel(30);

            LinearLayoutWidget widget = createHorizontal(0, getString(4), 0);
            widget.addComponent(fileField, 10);
            // The field is read-only, so its text changes only through the two buttons and stays
            // matched to the dictionary's file name.
            fileField.setEditable(false);

            widget = createHorizontal(0, null, 0);
            openButton = widget.createButton(getString(5), this, 0);
            newButton = widget.createButton(getString(9), this, 0);
            widget.addStretch(10);

            addComponent(messageLabel, 0);

            createGapLabel(30);
            widget = createHorizontal(0, getString(3), 0);
            // Only validatePage sets whether Next is enabled, so it has no real state until that
            // method first runs.
            nextButton = widget.createButton(getString(10), this, 0);
            widget.addComponent(statusLabel, 10);

            addStretch(10);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Failures from dialogs or dictionary calls are reported here and stop at this point, so
        // they never reach the Swing event thread.
        try
        {
            if (event.getSource() == nextButton)
            {
                listener.broadcast(this, getString(6));
            }
            else if (event.getSource() == newButton)
            {
                String fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.EXTENSION);
                // A null name means the dialog was cancelled, and the dictionary is left exactly
                // as it was.
                if (fileName == null)
                    return;
                
                // Existing entries are removed before the defaults go in, so a new file starts
                // with the defaults alone and keeps nothing from a dictionary opened earlier.
                settings.dictionary.removeAll();
                settings.dictionary.addDefaultEntries();
                settings.dictionary.setFileName(fileName);

                fileField.setText(fileName);
                validatePage();
            }
            else if (event.getSource() == openButton)
            {
                FileNameExtensionFilter filter = new FileNameExtensionFilter(getString(11), Segy_Dictionary.EXTENSION);
                String fileName = Tools_Chooser.getFileName(getString(0), filter);
                if (fileName == null)
                    return;

                settings.dictionary.setOpenFileName(fileName);
                // The field shows the name the dictionary reports after setOpenFileName, not the
                // raw name from the chooser.
                fileField.setText(settings.dictionary.getFileName());
                validatePage();
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Showing or hiding the page does no work; its display is refreshed through refreshStatus.
     */
    @Override
    public void onShow()
    {
    }

    @Override
    public void onHide()
    {
    }

    @Override
    public GenericObjectListener getListener()
    {
        return listener;
    }

    @Override
    public void refreshStatus()
    {
        try
        {
            validatePage();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean validatePage()
    {

        // Layers come from the static cache in SegyImportSettings, which is shared with every
        // settings instance.
        RefractionProject[] projects = SegyImportSettings.getLayers();
        try
        {
            // Next is disabled and the status cleared at the start of each call, so nothing is
            // left over from an earlier check.
            nextButton.setEnabled(false);
            statusLabel.setText("");

            // An unusable file name keeps Next disabled, shows a red message and is the only case
            // that returns false without an exception.
            if (!settings.dictionary.isFileNameValid())
            {
                messageLabel.setForeground(Color.red);
                messageLabel.setText(getString(8));
                return false;
            }

            // A single space, not an empty string, keeps the label's row height when there is no
            // message.
            messageLabel.setText(" ");
            if (settings.dictionary.isValidPreStack())
            {
                nextButton.setEnabled(true);
                statusLabel.setForeground(Color.blue);
                statusLabel.setText(getString(7));
                // With no layers cached, this path ends with a blue status and Next enabled. With
                // layers cached, it falls through, so the status turns red while Next stays
                // enabled.
                if (projects == null)
                    return true;
            }
            // This red status is also reached when the pre-stack check fails, and then Next stays
            // disabled; true is still returned.
            statusLabel.setForeground(Color.red);
            statusLabel.setText(getString(2));
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }

        return true;

    }

    /**
     * The settings object is passed in from outside and shared with the other wizard pages; this
     * panel changes its dictionary in place.
     */
    protected SegyImportSettings settings;
    protected GenericObjectListener listener = new GenericObjectListener();
    protected JTextField fileField = new JTextField("");

    protected JButton newButton;
    protected JButton openButton;
    protected JButton nextButton;
    protected JLabel statusLabel = new JLabel(" ");
    protected JLabel messageLabel = new JLabel(" ");

    // decodes the string table in two parts
    static {
        String[] strings = new String[12];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 27;
        int position = -1;
        int seed = 40;
        boolean lastPart = false;

        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // The mask repeats every seven characters and is XORed with the current seed
                // before each character is XORed with it.
                int mask = index % 7 == 0 ? 20 : index % 7 == 1 ? 20 : index % 7 == 2 ? 99 : index % 7 == 3 ? 7 : index % 7 == 4 ? 67 : index % 7 == 5 ? 25 : 109;
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                // The character that follows each chunk gives the length of the next chunk.
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart)
                break;
            // Once the first part is used up, the loop restarts on a second part with its own
            // starting length and seed, and it stops after that part.
            data = "";
            dataLength = "".length();
            chunkLength = 16;
            position = -1;
            seed = 122;
            lastPart = true;
        }

        text = strings;
        
    }


    private static final String[] text;

    /**
     * The index must be between 0 and 11, or the array access throws.
     */
    private String getString(int index)
    {
        return text[index];
    }
}
