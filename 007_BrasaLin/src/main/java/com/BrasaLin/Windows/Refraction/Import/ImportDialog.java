package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Import.TraceTableImport;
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
import javax.swing.WindowConstants;

public class ImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected JButton okButton = new JButton(strings[10]);
    protected JButton cancelButton = new JButton(strings[6]);

    protected FileChooserWidget filePathWidget;
    protected NameInputWidget sourceSelector = new NameInputWidget(3, NameInputWidget.Counter.Statics);

    protected LabelledField labelledField = new LabelledField(3, strings[2]);
    protected ToggleChoicePanel optionsWidget = new ToggleChoicePanel(3);

    public ImportDialog(){
        try{
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            mainLayout.addComponent(sourceSelector, 0);

            filePathWidget = new FileChooserWidget(false, 3, strings[11], this);
            mainLayout.addComponent(filePathWidget, 0);

            LinearLayoutWidget auxLayout = mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

            auxLayout.addComponent(labelledField, 10);
            auxLayout.addComponent(optionsWidget, 10);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonLayout.addStretch(10);

            getContentPane().add(mainLayout, strings[5]);

            getContentPane().add(buttonLayout, strings[9]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            this.pack();

            this.setSize(650,this.getSize().height);

            this.setTitle(strings[3]);

            this.setLocationRelativeTo(null);

            this.setVisible(true);

            this.requestFocus();
        }catch (Exception e){
            ExceptionMonitor.add(e);
        }
    }

    protected boolean isInputValid(){
        try{
            if(!sourceSelector.isSelectionValid()) return false;

            if(!Tools_FileSystem.exists_file(filePathWidget.getPath())) return false;

            return true;
        }catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return false;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object dataObject) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try{
            if(e.getSource() == okButton){
                if(!isInputValid()) return;

                ActionQueue actionQueue = new ActionQueue();

                TraceTableImport action = new TraceTableImport();

                String projectPath = SharedApplicationData.staticsProjectPath();

                action.parameters.string_put(strings[1], projectPath);
                action.parameters.string_put(strings[4], sourceSelector.getSelectedName());
                action.parameters.string_put(strings[8], labelledField.getText());
                action.parameters.string_put(strings[0], optionsWidget.getSelectedText());
                action.parameters.string_put(strings[7], filePathWidget.getPath());

                actionQueue.enqueue(action);

                dispose();
            }

            if(e.getSource() == cancelButton){
                dispose();
            }
        }catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] strings;

    // Decodes the dialog's string table from two encoded pools.
    static {
        String[] decoded = new String[12];
        int count = 0;
        String pool = "";
        int poolLength = "".length();
        char segmentLength = '\u0005';
        int position = -1;
        int key = 4;
        boolean secondPool = false;

        while (true) {
            position++;
            String segment = pool.substring(position, position + segmentLength);

            char[] chars = segment.toCharArray();

            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 107;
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
            segmentLength = '\r';
            position = -1;
            key = 61;
            secondPool = true;
        }

        strings = decoded;
    }
}
