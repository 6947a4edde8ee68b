package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.ImportSettings;
import com.BrasaLin.Windows.Refraction.RuntimeFlags;
import com.BrasaLin.Windows.Shared.LabeledTextWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.SpinnerWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportSettingsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    private static final String[] STRINGS;

    // Decodes the class's obfuscated string table
    static
    {
        String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0006';
        int offset = -1;
        outer:
        while (true)
        {
            int key = 2;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 1;
                            break;
                        case 1:
                            mask = 73;
                            break;
                        case 2:
                            mask = 123;
                            break;
                        case 3:
                            mask = 60;
                            break;
                        case 4:
                            mask = 91;
                            break;
                        case 5:
                            mask = 112;
                            break;
                        default:
                            mask = 31;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < dataLength)
                        {
                            chunkLength = data.charAt(offset);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < dataLength)
                        {
                            chunkLength = data.charAt(offset);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\n';
                        offset = -1;
                        break;
                }
                key = 121;
                offset++;
                chunk = data.substring(offset, offset + chunkLength);
                pass = 0;
            }
        }
    }

    protected JButton okButton = new JButton(STRINGS[3]);
    protected JButton cancelButton = new JButton(STRINGS[2]);

    protected RuntimeFlags projectPathChooser = new RuntimeFlags(3, RuntimeFlags.FlagSet.Statics);
    protected FileChooserWidget fileChooser = new FileChooserWidget(true, false, 2, STRINGS[9], this);
    protected JTextField nameField = new JTextField("");
    protected LabeledTextWidget labeledField = new LabeledTextWidget(3, STRINGS[8]);
    protected SpinnerWidget spinner = new SpinnerWidget(3);

    public ImportSettings importSettings = null;


    public ImportSettingsDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget vert = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            {
                vert.addComponent(projectPathChooser, 0);
                LinearLayoutWidget pairs = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
                {
                    pairs.addComponent(labeledField, 10);
                    pairs.addComponent(spinner, 10);
                }
                {
                    vert.addComponent(fileChooser, 0);
                    vert.addHorzPair(new JLabel(STRINGS[5]), 0, nameField, 10);
                }
                LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
                {
                    buttons.addComponent(okButton, 0);
                    {
                        buttons.addComponent(cancelButton, 0);
                        {
                            okButton.addActionListener(this);
                            cancelButton.addActionListener(this);
                        }
                    }
                    buttons.addStretch(10);
                }
                getContentPane().add(vert, STRINGS[0]);
                getContentPane().add(buttons, STRINGS[7]);
            }
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setSize(650, 400);
            setTitle(STRINGS[1]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
            canImport();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    public void reopen()
    {
        try
        {
            setVisible(true);
            requestFocus();
            canImport();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean canImport()
    {
        try
        {
            if (projectPathChooser.isValid() == false)
            {
                return false;
            }
            {
                String path = fileChooser.getPath();
                if (Tools_FileSystem.exists_path(path) == true)
                {
                    return true;
                }
            }
            return false;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    public void handleGenericObjectListener(Object o, Object id)
    {

    }

    public String getProjectPath()
    {
        return projectPathChooser.getProjectPath();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if (event.getSource() == okButton)
            {
                if (canImport() == false)
                {
                    return;
                }
                importSettings = new ImportSettings();
                {
                    String projectPath = SharedApplicationData.staticsProjectPath();
                    importSettings.parameters.string_put(STRINGS[10], nameField.getText());
                    importSettings.parameters.string_put(STRINGS[12], projectPath);
                    importSettings.parameters.string_put(STRINGS[11], projectPathChooser.getProjectPath());
                    importSettings.parameters.string_put(STRINGS[13], labeledField.getText());
                    importSettings.parameters.string_put(STRINGS[4], spinner.getValueText());
                    importSettings.parameters.string_put(STRINGS[6], fileChooser.getPath());
                }
                dispose();
            }

            if (event.getSource() == cancelButton)
            {
                importSettings = null;
                dispose();
            }
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
