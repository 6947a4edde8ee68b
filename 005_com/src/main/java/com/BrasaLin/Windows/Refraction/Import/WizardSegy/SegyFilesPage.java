package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SegyFilesPage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener
{
    protected SegyImportSettings settings;
    protected FileListPanel fileList = new FileListPanel(SegyFilesPage.messages[1]);
    protected JLabel statusLabel = new JLabel(" ");
    protected double totalBytes = 0.0;

    private static final String[] messages;

    // Decodes the message table from two blocks of length-prefixed, XOR-masked chunks
    static
    {
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        int chunkLength = '%';
        int position = -1;
        int key = 4;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 55;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0002';
            position = -1;
            key = 113;
            lastBlock = true;
        }
        messages = decoded;
    }

public SegyFilesPage(SegyImportSettings settings) {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);

    try {
        this.settings = settings;

        addComponent(this.fileList, 10);
        addComponent(this.statusLabel, 0);
        this.fileList.getChangeListener().addListener(this);
    } catch (Exception e) {
        ExceptionMonitor.add(e);
    }
}

@Override
public void onShow() {
}

public void handleGenericObjectListener(Object arg, Object object) {
    try {
        validatePage();
    } catch (Exception e) {
        ExceptionMonitor.add(e);
    }
}

@Override
public GenericObjectListener getListener() {
    return null;
}

protected void collectValidFiles() {
    RefractionContext[] tables = SegyImportSettings.getRefractionTables();

    try {
        this.totalBytes = 0.0;
        ArrayList<String> validFiles = new ArrayList<>();

        for (String fileName : this.fileList.getFileNames()) {
            Segy wdf = new Segy();
            wdf.setFileName(fileName);
            if (tables == null) {
                return;
            }

            if (wdf.isFileOK()) {
                validFiles.add(fileName);
                this.totalBytes += wdf.fileByteCount();
            } else {
                JOptionPane.showMessageDialog(null, fileName
                        + messages[3], " ", 0);
            }

            if (tables == null) {
                break;
            }
        }

        this.fileList.setFileNames(validFiles, false);
    } catch (Exception e) {
        ExceptionMonitor.add(e);
    }
}

@Override
public boolean validatePage() {
    try {
        collectValidFiles();

        if (this.fileList.getFileNames().size() < 1) {
            this.statusLabel.setForeground(Color.red);
            this.statusLabel.setText(messages[0]);
            return false;
        }

        this.statusLabel.setForeground(Color.blue);
        this.statusLabel.setText(messages[2]);
        return true;
    } catch (Exception e) {
        ExceptionMonitor.add(e);
    }
    return false;
}

@Override
public void applySettings() {
    try {
        this.settings.filePaths = this.fileList.getFileNames();
    } catch (Exception e) {
        ExceptionMonitor.add(e);
    }
}

@Override
public void onPageChanged() {
    try {
        validatePage();
    } catch (Exception e) {
        ExceptionMonitor.add(e);
    }
}
}
