/*
 * Wizard page where the user picks SEG-Y files to import. Every file-list change and every refresh
 * triggers validatePage. validatePage calls scanFiles, which opens each listed file with Segy,
 * drops any that fail isFileOK with one error dialog per rejected file, and sums the byte counts
 * of the kept files. The status label then turns red if no file is left, or blue otherwise.
 * applySettings stores the surviving names in the settings object.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileListWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SegyImportPage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener {
    protected SegyImportSettings settings;
    protected FileListWidget fileList = new FileListWidget(strings[0]);
    protected JLabel statusLabel = new JLabel(" ");
    /**
     * Sum of fileByteCount over the files kept by the latest scan, reset at the start of each
     * scan. For example, files of 1000 and 2500 bytes give 3500.
     */
    protected double totalBytes = 0;

    public SegyImportPage(SegyImportSettings settings) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            this.settings = settings;
            addComponent(fileList, 10);
            addComponent(statusLabel, 0);
            // Registers this page so that edits to the file list run handleGenericObjectListener,
            // which revalidates the page.
            fileList.getChangeListener().addListener(this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void activatePage() {
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object args) {
        try {
            validatePage();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public GenericObjectListener getChangeListener() {
        return null;
    }


    protected void scanFiles() {
        // A fresh Segy object is created for each name, so no state carries over between files or
        // between scans.
        try {
            // reset totals
            totalBytes = 0;

            // list of valid files
            ArrayList<String> list = new ArrayList<>();

            // loop through files
            for (String fileName : fileList.getFileNames()) {
                // this file
                Segy sp = new Segy();
                sp.setFileName(fileName);
                if (sp.isFileOK()) {
                    list.add(fileName);
                    totalBytes += sp.fileByteCount();
                } else {
                    // The rejected name is shown with a message from strings appended. The dialog
                    // is modal, so the scan pauses at each bad file until the user closes it.
                    JOptionPane.showMessageDialog(null, fileName + strings[1], " ", JOptionPane.ERROR_MESSAGE);
                }
            }

            // update file list
            fileList.setFileNames(list, false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean validatePage() {
        // The scan has side effects: it can shrink the file list and open dialogs. After it, an
        // empty list fails validation and any remaining file passes.
        try {
            // scan files
            scanFiles();

            // make sure we have something valid
            if (fileList.getFileNames().size() < 1) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[2]);
                return false;
            }

            // done
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(strings[3]);
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // Reached only after a logged exception, in which case the page counts as invalid.
        return false;
    }

    @Override
    public void applySettings() {
        try {
            // update settings
            settings.selectedFiles = fileList.getFileNames();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void refreshPage() {
        try {
            validatePage();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Text for the file list widget, the rejection dialog and the two status messages, filled by
     * the static initializer below.
     */
    private static final String[] strings;
    static{
        String[] strs = new String[4];
        int si = 0;
        String v = "";
        int vl = v.length();
        int cl = 20;
        int vi = -1;
        int ks = 17;
        boolean secondPart = false;
        while (true) {
            String s1 = v.substring(++vi, vi + cl);
            char[] c = s1.toCharArray();
            // Each character of the chunk is XORed with ks ^ mask, where the mask repeats every 7
            // positions.
            for (int i = 0; i < c.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    case 4:
                        mask = 105;
                        break;
                    case 5:
                        mask = 59;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                c[i] = (char) (c[i] ^ (ks ^ mask));
            }
            strs[si++] = new String(c).intern();
            // When source text remains, the character after the chunk gives the next chunk's
            // length. Otherwise the loop moves on to the second source once, then stops.
            if ((vi += cl) < vl) {
                // the next chunk length is stored in front of the chunk
                cl = v.charAt(vi);
                continue;
            }
            if (secondPart) {
                break;
            }
            v = "";
            vl = v.length();
            cl = '%';
            vi = -1;
            ks = 95;
            secondPart = true;
        }
        strings = strs;
    }
}
