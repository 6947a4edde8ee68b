/*
 * Modal Swing dialog that batch-processes every file in a chosen source folder. The constructor
 * builds the form and shows it, and the call blocks until the dialog is disposed. The run button
 * calls validateFiles, which checks the two folders and then passes each bare file name to
 * processFile; processFile filters by suffix, opens the file as a Segy and writes a windowed or
 * plain compressed copy into the target folder. The check button calls convertAll, which opens
 * each source file and changes the sample interval of those that pass isFileOK. All user-visible
 * texts come from the strings table, and exceptions go to ExceptionMonitor instead of propagating.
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
import com.BrasaLin.Windows.Shared.FileChooser;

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

public class SegyCompressDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

    protected FileChooser sourceWidget, targetWidget;
    protected JTextField windowSizeField;
    protected JLabel statusLabel;
    protected JButton runButton, cancelButton, checkButton;
    protected JCheckBox windowedCheckBox;
    /**
     * Captured once in the constructor from the current RefractionContext.
     */
    protected boolean refractionReady;

    /**
     * Builds the layout and then calls setVisible(true) on an application-modal dialog, so this
     * constructor does not return until the dialog is closed.
     */
    public SegyCompressDialog() {

        windowSizeField = new JTextField(strings[6]);
        statusLabel = new JLabel("");

        windowedCheckBox = new JCheckBox(strings[17]);


        // An exception while building the form is logged, and the dialog may then be left partly
        // built and not shown.
        try {

            //HIGH-LEVEL OBJECT CREATION
            sourceWidget = new FileChooser(true, 3, strings[10], this);
            targetWidget = new FileChooser(true, 3, strings[21], this);


            //LAYOUT OBJECT CREATION
            LinearLayoutWidget vw_middle = LinearLayoutWidget.vert(0, null);
            vw_middle.addComponent(sourceWidget, 0);
            vw_middle.addComponent(targetWidget, 0);


            GridLayoutWidget gw_params = vw_middle.createGridLayoutWidget(3, strings[16], 0);
            gw_params.addSimple(0, new JLabel(strings[15]), windowSizeField);


            refractionReady = RefractionContext.getCurrent().isReady();


            //BOTTOM BUTTONS

            LinearLayoutWidget hw_bottomButtons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // This dialog is the listener for every button, so actionPerformed tells the buttons
            // apart by comparing the event source.
            runButton = hw_bottomButtons.createButton(strings[7], this, 0);

            cancelButton = hw_bottomButtons.createButton(strings[19], this, 0);

            checkButton = hw_bottomButtons.createButton(strings[1], this, 0);
            hw_bottomButtons.addComponent(statusLabel, 10);


            hw_bottomButtons.addComponent(windowedCheckBox, 0);


            this.getContentPane().add(vw_middle, strings[14]);

            this.getContentPane().add(hw_bottomButtons, strings[9]);

            // Modality must be set before setVisible, or the dialog would not block the caller.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.pack();
            // Keeps the packed height and fixes only the width at 850.
            this.setSize(850, getSize().height);
            this.setTitle(strings[13]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }


    // No handling of GenericObjectListener events is needed here
    public void handleGenericObjectListener(Object objectSegy, Object eventObject) {
    }


    /**
     * Takes a bare file name and appends it directly to both folder paths without adding a
     * separator, so the output file has the same name as the input file.
     */
    protected void processFile(String name) {
        RefractionContext[] rc1 = RefractionRegistry.getContexts();
        try {
            boolean requiredExtension = false;

            // The endsWith checks are case-sensitive, and files that match none of the four
            // suffixes are skipped without any message.
            if (name.endsWith(strings[4])  ||
                    name.endsWith(strings[12]) ||
                    name.endsWith(strings[20]) ||
                    name.endsWith(strings[8])
            ) {
                requiredExtension = true;
            }

            if (!requiredExtension) return;


            //PREPARE PARAMETERS
            int i1_windowSize = Tools_Widget.extractInteger(windowSizeField, 100, 10, 100000);
            String s_source = sourceWidget.getPath();
            String s_target = targetWidget.getPath();

            s_source += "" + name;
            s_target += "" + name;

            Segy segy = new Segy();
            segy.setFileName(s_source);
            // An unreadable or invalid Segy produces no output file.
            boolean b_ok = segy.isFileOK();
            if (!b_ok) return;

            if (windowedCheckBox.isSelected()) {

                String s_targetStripped = "";
                if (s_target.endsWith(strings[18])) {
                    int i_strip = s_target.length() - strings[2].length();
                    s_targetStripped = s_target.substring(0, i_strip);
                }
                // The windowed output gets an extra suffix on the target name, and the plain
                // compressed call below uses this modified name if it is reached.
                s_target += strings[22];
                segy.outputWindowedCompression(s_target, i1_windowSize);
                if (rc1 != null) return;
            }
            segy.outputCompressedVersion(s_target, i1_windowSize);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Validates and then processes: it checks that both folders exist and differ, reporting the
     * first failure in red, and then runs processFile on each file in the source folder. It
     * returns false only on a failed check or an exception.
     */
    public boolean validateFiles() {
        RefractionContext[] rc1 = RefractionRegistry.getContexts();
        try {
            String s_source = sourceWidget.getPath();
            String s_target = targetWidget.getPath();


            statusLabel.setForeground(Color.RED);


            if (!Tools_FileSystem.exists_path(s_source)) {
                statusLabel.setText(strings[11]);
                return false;
            }
            if (!Tools_FileSystem.exists_path(s_target)) {
                statusLabel.setText(strings[3]);
                return false;
            }

            // The comparison ignores case, so "C:/Data" and "c:/data" count as the same folder.
            if (s_target.equalsIgnoreCase(s_source)) {
                statusLabel.setText(strings[5]);
                return false;
            }

            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            // The loop runs on the event thread inside actionPerformed, so paintImmediately forces
            // the status label to redraw before the handler returns.
            statusLabel.paintImmediately(0, 0, 1000, 30);

            // The returned names are used without a folder, because processFile prefixes each one
            // with a folder path.
            ArrayList<String> fileNames = Tools_FileSystem.files(s_source, false, false);

            for (String name : fileNames) {
                statusLabel.setText(name);
                statusLabel.paintImmediately(0, 0, 1000, 30);

                processFile(name);

                if (rc1 == null) {
                    break;
                }
            }


        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return true;
    }


    /**
     * Checks only that the source folder exists, then opens each file and changes its sample
     * interval in place when isFileOK passes. The target folder is not used.
     */
    public boolean convertAll() {
        RefractionContext[] rc1 = RefractionRegistry.getContexts();
        try {
            String s_source = sourceWidget.getPath();


            statusLabel.setForeground(Color.RED);


            if (!Tools_FileSystem.exists_path(s_source)) {
                statusLabel.setText(strings[0]);
                return false;
            }

            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            statusLabel.paintImmediately(0, 0, 1000, 30);

            ArrayList<String> fileNames = Tools_FileSystem.files(s_source, false, false);

            for (String name : fileNames) {
                // The folder path and the file name are joined directly, as in processFile.
                name = s_source + "" + name;

                statusLabel.setText(name);
                statusLabel.paintImmediately(0, 0, 1000, 30);


                Segy segy = new Segy();
                segy.setFileName(name);
                boolean ok = segy.isFileOK();


                if (rc1 == null) {
                    return ok;
                }
                if (ok) {
                    segy.changeSampleInterval(4000);
                }
            }


        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return true;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            //Synchronous ActionEvents

            if (e.getSource() == checkButton) {
                convertAll();

                // Returning here keeps the check button from reaching the later source
                // comparisons.
                return;
            }

            if (e.getSource() == runButton) {

                if (!validateFiles()) {
                    return;
                }

                dispose();
            }


            if (e.getSource() == cancelButton) {

                this.dispose();
            }


        } catch (Exception ee) {
            ExceptionMonitor.add(ee);
        }
    }

    /**
     * Filled once by the static block below. The constructor and the other methods read these
     * texts by fixed index.
     */
    private static final String[] strings;

    // Decodes the dialog's texts from two encoded blocks of length-prefixed chunks
    static {
        // Decodes the encoded data in chunks. Each character is XORed with key^mask, and the mask
        // cycles through seven values by index%7; for example, index 8 uses the case-1 mask. When
        // the first block is used up, the second block is decoded with its own key and first chunk
        // length.
        String data = "";
        int dataLength = data.length();
        String[] decoded = new String[23];
        int count = 0;
        char chunkLength = '\u001e';
        int key = 59;
        int position = -1;
        boolean lastBlock = false;

        while (true) {
            ++position;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            // After a chunk, the character at position gives the length of the next chunk. The
            // ++position at the top of the loop then steps past this length character.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) break;

            data = "";
            dataLength = data.length();
            chunkLength = '\u0010';
            key = 103;
            position = -1;
            lastBlock = true;
        }

        strings = decoded;
    }

}
