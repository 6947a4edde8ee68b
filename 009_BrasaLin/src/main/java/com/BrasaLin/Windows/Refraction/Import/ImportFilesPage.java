package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
//           File Selection Panel for the Import Files Wizard Page            //
////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
public class ImportFilesPage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener {

    ////////////////////////////////////////////////////////////////////////////
    //                             Static Fields                              //
    ////////////////////////////////////////////////////////////////////////////
    /// the decoded messages shown by this page
    private static final String[] messages;

    ////////////////////////////////////////////////////////////////////////////
    //                             Instance Fields                            //
    ////////////////////////////////////////////////////////////////////////////
    /// The widget for selecting the files from the current directory that may be imported
    protected FileListPanel fileListWidget = new FileListPanel(messages[0]);
    /// The label that responds to errors
    protected JLabel statusLabel = new JLabel(" ");
    protected double progressValue = 0;
    /// the holder of all parameters
    protected SegyImportSettings wizardState;
    /// the plugin
    protected IPlugin plugin = PluginManager.singleton().currentPlugin();

    ////////////////////////////////////////////////////////////////////////////
    //                              Constructors                              //
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Construct the Panel
     */
    public ImportFilesPage(SegyImportSettings settings, IPlugin currentPlugin) {
        super(Direction.Vertical, 3, null);
        try {

            wizardState = settings;
            plugin=currentPlugin;
            //add the main file panel that allows for folder selection
            addComponent(fileListWidget, 10);
            //add the status
            addComponent(statusLabel, 0);

            //respond if this component changes, that is if the file list changes
            fileListWidget.getChangeListener().addListener(this);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //                           Overridden Methods                           //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onShow() {
        //not necesary
    }

    public void handleGenericObjectListener(Object sender, Object arg) {
        //this widget changes when a file list item changed
        try {
            //call the overriden method
            validatePage();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public GenericObjectListener getListener() {
        return null;
    }

    protected void collectValidFiles() {

        try {
            //read each file selected and decide if it "looks" ok to be a segy file
            ArrayList<String> cleaned = new ArrayList<String>();

            //ensure the file path selections
            for (String fileName : fileListWidget.getFileList()) {
                //on Windows, prefix paths that start with one of the markers
                if (Environment.operatingSystem == Environment.OperatingSystem.OS_WINDOWS) {
                    if (fileName.startsWith("") || fileName.startsWith("")) {
                        fileName = "" + fileName;
                    }
                }

                //check the file for valid format
                boolean isValidFile = plugin.quickCheckFile(fileName);
                if (isValidFile) {
                    //add to list
                    cleaned.add(fileName);
                } else {
                    //show error
                    JOptionPane.showMessageDialog(null, fileName + messages[2], " ", JOptionPane.ERROR_MESSAGE);
                }
            }
            //update the widget
            fileListWidget.setFileList(cleaned, false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * When the next or back button is pressed, this page is notified via this
     * method
     *
     * @return true if the page is valid
     */
    @Override
    public boolean validatePage() {
        try {
            //update file list
            collectValidFiles();
            //check if the types of files are OK and provide feedback to the user about it
            if (fileListWidget.getFileList().size() < 1) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(messages[1]);
                return false;
            }
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(" ");
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
        return true;
    }

    @Override
    public void saveSelection() {
        try {
            wizardState.fileList = fileListWidget.getFileList();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void refreshValidity() {
        try {
            //this list is refreshed within
            validatePage();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    static {
        //decode the messages chunk by chunk, each chunk length read from the encoded text
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u000e';
        int position = -1;
        while (true) {
            position++;
            char[] decodedChars = encoded.substring(position, position + chunkLength).toCharArray();
            char key = 'A';
            for (int decryptionIndex = 0; decryptionIndex < decodedChars.length; decryptionIndex++) {
                char encChar = decodedChars[decryptionIndex];
                switch (decryptionIndex % 7) {
                    case 0:
                        decodedChars[decryptionIndex] = (char) (encChar ^ (key ^ 'K'));
                        break;
                    case 1:
                        decodedChars[decryptionIndex] = (char) (encChar ^ (key ^ 'S'));
                        break;
                    case 2:
                        decodedChars[decryptionIndex] = (char) (encChar ^ (key ^ 't'));
                        break;
                    case 3:
                        decodedChars[decryptionIndex] = (char) (encChar ^ (key ^ '\\'));
                        break;
                    case 4:
                        decodedChars[decryptionIndex] = (char) (encChar ^ (key ^ '\u0011'));
                        break;
                    case 5:
                        decodedChars[decryptionIndex] = (char) (encChar ^ (key ^ '\u001D'));
                        break;
                    default:
                        decodedChars[decryptionIndex] = (char) (encChar ^ (key ^ '7'));
                        break;
                }
            }
            decoded[count++] = new String(decodedChars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else {
                break;
            }
        }
        messages = decoded;
    }
}
