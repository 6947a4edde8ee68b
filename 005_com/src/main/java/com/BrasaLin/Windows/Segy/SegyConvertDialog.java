/*
 * Builds and shows a modal dialog that converts the SEG-Y files of one directory into compressed
 * copies in another directory, or checks the files of the input directory. The constructor lays
 * out two directory selectors, a numeric field, a windowed option and the buttons, then shows the
 * dialog. Because the dialog is modal, the constructor returns only once the dialog closes. Button
 * presses reach actionPerformed. That method calls convertDirectory, which validates both paths
 * and feeds each file name to convertFile, or it calls checkFiles. All user-facing text comes from
 * the STRINGS table, decoded once when the class loads.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyConvertDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
    {

    public SegyConvertDialog()
        {
        try
            {
            // Both selectors pass this dialog as their listener, but handleGenericObjectListener
            // is empty, so picking a directory triggers nothing until a button is pressed.
            inputDirWidget = new FileSelectWidget(true, 3, STRINGS[9], this);
            outputDirWidget = new FileSelectWidget(true, 3, STRINGS[3], this);

            LinearLayoutWidget dialogWidget = LinearLayoutWidget.vert(0, null);
            dialogWidget.addComponent(inputDirWidget, 0);
            dialogWidget.addComponent(outputDirWidget, 0);

            GridLayoutWidget optionsWidget = dialogWidget.createGridLayoutWidget(3, STRINGS[21], 0);

            optionsWidget.addSimple(0,new JLabel(STRINGS[0]), blockSizeField);

            // Copied from the shared context when the dialog is built, so later changes to that
            // context are not seen here.
            enabled = RefractionContext.getInstance().isEnabled();

            LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            convertButton = buttonWidget.createButton(STRINGS[19], this, 0);
            closeButton = buttonWidget.createButton(STRINGS[15], this, 0);
            checkButton = buttonWidget.createButton(STRINGS[7], this, 0);
            buttonWidget.addComponent(statusLabel, 10);
            buttonWidget.addComponent(windowedCheckBox, 0);

            getContentPane().add(dialogWidget, STRINGS[13]);
            getContentPane().add(buttonWidget, STRINGS[5]);

            // setVisible(true) on an application-modal dialog blocks until the dialog is closed,
            // so these settings must come before it.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            // Keeps the packed height but forces the width to 850 pixels.
            setSize(850, getSize().height);
            setTitle(STRINGS[6]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
            }
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    /**
     * Intentionally does nothing; the dialog only implements the listener so it can be handed to
     * the selectors.
     */
    public void handleGenericObjectListener(Object source, Object genericObject)
        {

        }

    /**
     * Converts one file name taken from the input directory. Names without one of the accepted
     * suffixes, and files that Segy reports as not OK, are skipped without any status message. Any
     * exception is sent to ExceptionMonitor rather than thrown.
     */
    protected void convertFile(String fileName)
        {
        // Only whether this array is null is ever checked; its elements are not read.
        RefractionContext[] contexts = SettingsRegistry.getContexts();
        try
            {
            // Any one of four suffixes accepts the file. String.endsWith is case-sensitive, so a
            // suffix that differs only in letter case is rejected.
            boolean goodExt = false;

            if (fileName.endsWith(STRINGS[17]))
                goodExt = true;

            if (fileName.endsWith(STRINGS[22]))
                goodExt = true;

            if (fileName.endsWith(STRINGS[20]))
                goodExt = true;

            if (fileName.endsWith(STRINGS[12]))
                goodExt = true;

            if (!goodExt)
                return;

            // The value read from the numeric field is handed, as sampleInterval, to both output
            // writers.
            int sampleInterval = Tools_Widget.extractInteger(blockSizeField, 100, 10, 100000);

            String inputDirectory = inputDirWidget.getPath();
            String outputDirectory = outputDirWidget.getPath();

            // The directory string and the file name are joined directly; no separator is added
            // here.
            String inputFileName = inputDirectory + "" + fileName;
            String outputFileName = outputDirectory + "" + fileName;

            Segy in = new Segy();
            in.setFileName(inputFileName);

            if (!in.isFileOK())
                return;

            // In windowed mode the output name gets an extra suffix before the windowed writer
            // runs. With a non-null context array the method stops there; otherwise it goes on to
            // also write the plain compressed version, under the suffixed name.
            if (windowedCheckBox.isSelected())
                {
                String baseName = "";

                if (outputFileName.endsWith(STRINGS[11]))
                    {
                    baseName = outputFileName.substring(0, outputFileName.length() - STRINGS[4].length());
                    }

                outputFileName += STRINGS[16];
                in.outputWindowedCompression(outputFileName, sampleInterval);

                if (contexts != null)
                    return;
                }

            in.outputCompressedVersion(outputFileName, sampleInterval);
            }
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    /**
     * Returns false when validation fails or an exception is caught, and true otherwise.
     * actionPerformed closes the dialog only on true.
     */
    public boolean convertDirectory()
        {
        RefractionContext[] contexts = SettingsRegistry.getContexts();
        try
            {
            String inputDirectory = inputDirWidget.getPath();
            String outputDirectory = outputDirWidget.getPath();

            // Red is set first, so whichever validation message follows shows as an error. Blue is
            // used only once all checks pass.
            statusLabel.setForeground(Color.RED);

            if (!Tools_FileSystem.exists_path(inputDirectory))
                {
                statusLabel.setText(STRINGS[2]);
                return false;
                }

            if (!Tools_FileSystem.exists_path(outputDirectory))
                {
                statusLabel.setText(STRINGS[8]);
                return false;
                }

            // The comparison ignores case, so two paths that differ only in letter case count as
            // the same directory and are refused.
            if (outputDirectory.equalsIgnoreCase(inputDirectory))
                {
                statusLabel.setText(STRINGS[1]);
                return false;
                }

            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            // This runs on the Swing event thread inside the button handler, so the label is
            // painted at once. Without that, no progress would show until the whole loop had
            // finished.
            statusLabel.paintImmediately(0, 0, 1000, 30);

            ArrayList<String> fileList = Tools_FileSystem.files(inputDirectory, false, false);

            for (String f : fileList)
                {
                statusLabel.setText(f);
                statusLabel.paintImmediately(0, 0, 1000, 30);
                convertFile(f);

                // With a null context array, only the first listed file is processed.
                if (contexts == null)
                    break;
                }
            }
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            return false;
            }

        return true;
        }

    /**
     * Walks the input directory and, for each readable SEG-Y file, calls
     * changeSampleInterval(4000). With a null context array it returns the first file's
     * readability instead of true.
     */
    public boolean checkFiles()
        {
        RefractionContext[] contexts = SettingsRegistry.getContexts();
        try
            {
            String inputDirectory = inputDirWidget.getPath();

            statusLabel.setForeground(Color.RED);

            if (!Tools_FileSystem.exists_path(inputDirectory))
                {
                statusLabel.setText(STRINGS[10]);
                return false;
                }

            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            statusLabel.paintImmediately(0, 0, 1000, 30);

            ArrayList<String> fileList = Tools_FileSystem.files(inputDirectory, false, false);

            for (String f : fileList)
                {
                // Unlike convertDirectory, the full path is built here and also shown in the
                // status label.
                f = inputDirectory + "" + f;
                statusLabel.setText(f);
                statusLabel.paintImmediately(0, 0, 1000, 30);

                Segy in = new Segy();
                in.setFileName(f);

                boolean fileOK = in.isFileOK();

                if (contexts == null)
                    return fileOK;

                if (fileOK)
                    {
                    in.changeSampleInterval(4000);
                    }

                if (contexts == null)
                    break;
                }
            }
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            return false;
            }

        return true;
        }


    /**
     * The convert branch closes the dialog only when convertDirectory succeeds. On failure the
     * dialog stays open with the red status message. It then falls through to the close check,
     * which cannot match the same source.
     */
    @Override
    public void actionPerformed(ActionEvent e)
        {
        try
            {
            if (e.getSource() == checkButton)
                {
                checkFiles();
                return;
                }

            if (e.getSource() == convertButton)
                {
                if(!convertDirectory())
                    return;

                dispose();
                }
            if (e.getSource() == closeButton)
                dispose();

            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }



    /**
     * Decoded text used for labels, titles, layout constraints and file suffixes, indexed by
     * position.
     */
    private static final String[] STRINGS;

    // Decodes the dialog's text table, which is stored in two encoded parts.
    static
        {
        String[] strings = new String[23];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 17;
        int position = -1;
        int salt = 127;
        boolean lastPart = false;
        while (true)
            {
            position++;
            // position first steps past the length character that came before, then takes
            // chunkLength characters as the next encoded string.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
                {
                int key;
                switch (k % 7)
                    {
                    case 0:
                        key = 77;
                        break;
                    case 1:
                        key = 36;
                        break;
                    case 2:
                        key = 57;
                        break;
                    case 3:
                        key = 51;
                        break;
                    case 4:
                        key = 119;
                        break;
                    case 5:
                        key = 107;
                        break;
                    default:
                        key = 7;
                        break;
                    }
                // Each character is XORed with the part's salt combined with one of seven keys,
                // cycling by the character's index within the chunk.
                chars[k] = (char) (chars[k] ^ (salt ^ key));
                }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength)
                {
                // The character right after a chunk gives the length of the next chunk.
                chunkLength = data.charAt(position);
                continue;
                }
            if (lastPart)
                break;
            // After the first part runs out, the same loop decodes the second part with its own
            // starting length and salt, then stops.
            data = "";
            dataLength = data.length();
            chunkLength = 24;
            position = -1;
            salt = 2;
            lastPart = true;
            }
        STRINGS = strings;
        }


    protected FileSelectWidget inputDirWidget;
    protected FileSelectWidget outputDirWidget;

    /**
     * The field starts with text from the table; convertFile parses it when conversion runs.
     */
    protected JTextField blockSizeField = new JTextField(STRINGS[18]);

    protected JLabel statusLabel = new JLabel("");

    protected JButton convertButton;
    protected JButton closeButton;
    protected JButton checkButton;

    protected JCheckBox windowedCheckBox = new JCheckBox(STRINGS[14]);

    protected boolean enabled;
    }
