package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.NamedImport;
import com.BrasaLin.Windows.Refraction.NameInputWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.LabelledField;
import com.BrasaLin.Windows.Shared.ToggleChoicePanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class NamedImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected JButton okButton = new JButton(strings[6]);
    protected JButton cancelButton = new JButton(strings[7]);

    protected NameInputWidget sourceSelector = new NameInputWidget(3, NameInputWidget.Counter.Statics);

    protected FileChooserWidget filePathWidget = new FileChooserWidget(true, false, 2, strings[1], this);
    protected JTextField nameField = new JTextField("");
    protected LabelledField labelledField = new LabelledField(3, strings[4]);
    protected ToggleChoicePanel optionsWidget = new ToggleChoicePanel(3);

    public NamedImport importAction = null;

    public NamedImportDialog(){
        try{
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            mainLayout.addComponent(sourceSelector, 0);

            LinearLayoutWidget auxLayout = mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

            auxLayout.addComponent(labelledField, 10);
            auxLayout.addComponent(optionsWidget, 10);

            mainLayout.addComponent(filePathWidget, 0);

            mainLayout.addHorzPair(new JLabel(strings[5]), 0, nameField, 10);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonLayout.addStretch(10);

            getContentPane().add(mainLayout, strings[11]);

            getContentPane().add(buttonLayout, strings[12]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            this.setSize(650, 400);

            this.setTitle(strings[13]);

            this.setLocationRelativeTo(null);

            this.setVisible(true);

            this.requestFocus();

            validateInputs();
        }catch (Exception e){
            ExceptionMonitor.add(e);
        }
    }

    public void showAgain(){
        try{
            setVisible(true);

            requestFocus();

            validateInputs();
        }catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean validateInputs(){
        try{
            if(!sourceSelector.isSelectionValid()) return false;

            String path = filePathWidget.getPath();

            if(!Tools_FileSystem.exists_path(path)) return false;

            return true;
        }catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return false;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object dataObject) {

    }

    public String getSourceName(){
        return sourceSelector.getSelectedName();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try{
            if(e.getSource() == okButton){
                if(!validateInputs()) return;

                importAction = new NamedImport();

                String projectPath = SharedApplicationData.staticsProjectPath();

                importAction.parameters.string_put(strings[8], nameField.getText());
                importAction.parameters.string_put(strings[3], projectPath);
                importAction.parameters.string_put(strings[2], sourceSelector.getSelectedName());
                importAction.parameters.string_put(strings[0], labelledField.getText());
                importAction.parameters.string_put(strings[10], optionsWidget.getSelectedText());
                importAction.parameters.string_put(strings[9], filePathWidget.getPath());

                dispose();
            }

            if(e.getSource() == cancelButton){
                importAction = null;
                dispose();
            }
        }catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] strings;

    // Decodes the dialog's string table from two encoded pools.
    static {
        String[] decoded = new String[14];
        int count = 0;
        String pool = "";
        int poolLength = "".length();
        char segmentLength = '\t';
        int position = -1;
        int key = 14;
        boolean secondPool = false;

        while (true) {
            position++;
            String segment = pool.substring(position, position + segmentLength);

            char[] chars = segment.toCharArray();

            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 101;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 76;
                        break;
                    case 5:
                        mask = 34;
                        break;
                    default:
                        mask = 65;
                        break;
                }

                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            position += segmentLength;

            if (position < poolLength) {
                segmentLength = pool.charAt(position);
                continue;
            }

            if (secondPool) {
                break;
            }

            pool = "";
            poolLength = "".length();
            segmentLength = '\u0005';
            position = -1;
            key = 121;
            secondPool = true;
        }

        strings = decoded;
    }
}
