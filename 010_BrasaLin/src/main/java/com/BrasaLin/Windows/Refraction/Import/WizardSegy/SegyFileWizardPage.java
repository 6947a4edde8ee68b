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

//==============================================================================
// The first step in importing a Segy file, allowing the user to select an
// existing Segy dictionary or to create a new one.
//==============================================================================
public class SegyFileWizardPage extends LinearLayoutWidget implements WizardPage, ActionListener
{
    //---- Variables ----

    // Communications coupler between this page and the parent wizard window.
    protected GenericObjectListener listener = new GenericObjectListener();

    // Read-only field displaying the current dictionary path
    protected JTextField pathField = new JTextField("");

    // Button used to select an existing dictionary
    protected JButton browseButton;

    // Button used to create a new Segy dictionary
    protected JButton createButton;

    // Button used to request the import
    protected JButton runButton;

    // Label which verifies the selected dictionary
    protected JLabel statusLabel = new JLabel(" ");

    // Label showing messages about the dictionary selection
    protected JLabel messageLabel = new JLabel(" ");

    // The settings being configured while stepping through the wizard
    protected SegyImportSettings settings;

    //---- Methods ----

    /**
     * Construct a wizard page used to select the Segy dictionary.
     *
     * @param properties The settings to be configured while stepping through the wizard.
     */
    public SegyFileWizardPage(SegyImportSettings properties)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try
        {
            settings = properties;

            //---- Create the instruction text ----

            String instructions = resourceTexts[4];
            JLabel instructionLabel = new JLabel(instructions);
            instructionLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            addComponent(instructionLabel, 0);

            // Provide some white space between the instructions and data fields
            createGapLabel(30);

            // Create fields which display the selected Segy dictionary path.
            LinearLayoutWidget fields;

            fields = createHorizontal(0, resourceTexts[3], 0);
            fields.addComponent(pathField, 10);
            pathField.setEditable(false);

            //---- Create buttons for selecting/creating the dictionary ----

            fields = createHorizontal(0, null, 0);
            browseButton = fields.createButton(resourceTexts[5], this, 0);
            createButton = fields.createButton(resourceTexts[6], this, 0);
            fields.addStretch(10);

            // Provide some white space between the fields and status information
            addComponent(messageLabel, 0);
            createGapLabel(30);

            //---- Create fields showing the selected file status ----

            fields = createHorizontal(0, resourceTexts[2], 0);
            runButton = fields.createButton(resourceTexts[8], this, 0);
            fields.addComponent(statusLabel, 10);

            addStretch(10);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void pageHidden()
    {
        // not used
    }

    /**
     * Get the generic object handler that reports back to the wizard or sibling widget
     * owned by the wizard.
     *
     * @return The general object based notification listener.
     */
    @Override
    public GenericObjectListener getListener()
    {
        return listener;
    }

    /**
     * Determines if this wizard page accepts the step forward user interface actions.
     *
     * @return True if it is OK to complete this step.
     */
    @Override
    public boolean canAdvance()
    {
        int[] keyTable = SegyImportSettings.getKeyTable();

        try
        {
            // Set the import status
            runButton.setEnabled(false);
            statusLabel.setText("");

            // The dictionary path is not acceptable.
            if (!settings.dictionary.isFileNameValid())
            {
                messageLabel.setForeground(Color.red);
                messageLabel.setText(resourceTexts[11]);
                return false;
            }

            // Clear the message
            messageLabel.setText(" ");

            // Enable import if it is a valid prestack.
            if (settings.dictionary.isValidPreStack())
            {
                // Show the import button
                runButton.setEnabled(true);

                // Report the verified file
                statusLabel.setForeground(Color.blue);
                statusLabel.setText(resourceTexts[0]);
                if (keyTable == null)
                {
                    return true;
                }
            }

            // Otherwise explain there is a problem.
            statusLabel.setForeground(Color.red);
            statusLabel.setText(resourceTexts[9]);
            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    //---- Unused methods required by the WizardPage interface. ----
    @Override
    public void applySettings()
    {
    }

    @Override
    public void pageShown()
    {
        try
        {
            // Set the initial status
            canAdvance();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    //----------------- Event Handling ----------------------

    /**
     * Invoked when an action occurs.
     *
     * @param event The action being initiated.
     */
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Import was requested.
            if (event.getSource() == runButton)
            {
                listener.broadcast(this, resourceTexts[1]);
                return;
            }

            // The creation of a new dictionary was requested.
            else if (event.getSource() == createButton)
            {
                //  Query the user for a new file name.
                String name = Tools_Chooser.getSaveFileName(Segy_Dictionary.extensions);

                // Don't change the settings if no file was selected
                if (name == null)
                {
                    return;
                }

                //  Initialize the new dictionary
                settings.dictionary.removeAll();
                settings.dictionary.addDefaultEntries();
                settings.dictionary.setFileName(name);
                pathField.setText(name);

                canAdvance();
                return;
            }

            // The selection of an existing dictionary was requested.
            else if (event.getSource() != browseButton)
            {
                return;
            }

            // Get a file name from the user
            String filterDescription = resourceTexts[7];
            FileNameExtensionFilter filter = new FileNameExtensionFilter(filterDescription, Segy_Dictionary.extensions);
            String title = resourceTexts[10];
            String name = Tools_Chooser.getFileName(title, filter);

            // Don't change the settings if no file was selected
            if (name == null)
            {
                return;
            }

            //  Load the existing dictionary
            settings.dictionary.setOpenFileName(name);
            pathField.setText(settings.dictionary.getFileName());
            canAdvance();
            return;
        }
        catch (Exception t)
        {
            ExceptionMonitor.add(t);
            return;
        }
    }

    // The decoded resource texts
    private static final String[] resourceTexts;

    // Decode the resource texts used for labels and messages
    static
    {
        String[] strings = new String[12];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = ' ';
        int key = 61;
        boolean lastPart = false;
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 112;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart)
            {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u001b';
            key = 64;
            position = -1;
            lastPart = true;
        }
        resourceTexts = strings;
    }
}
