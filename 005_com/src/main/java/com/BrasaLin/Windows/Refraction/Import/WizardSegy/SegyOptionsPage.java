package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.AppSession;
import com.BrasaLin.Windows.Shared.CountWidget;
import com.BrasaLin.Windows.Shared.LabelPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener,GenericObjectListener.Listener
{
    protected SegyImportSettings settings;

    protected AppSession staticsWidget = 
            new AppSession(3, AppSession.DebugFlags.Statics);
    protected LabelPanel dataWidget;
    protected CountWidget spacingWidget;
    protected JCheckBox checkBox;
    protected JTextField velocityField; 
    protected JComboBox<String> choiceBox; 
    protected JTextField countField; 
    private static final String[] labels;

    // Decodes the label table from two blocks of length-prefixed, XOR-masked chunks
    static
    {
        String[] decoded = new String[16];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        int chunkLength = '\u0002';
        int position = -1;
        int key = 122;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 41;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 103;
                        break;
                    default:
                        mask = 40;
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
            dataLength = ""
                    .length();
            chunkLength = '\u0011';
            position = -1;
            key = 118;
            lastBlock = true;
        }
        labels = decoded;
    }
    
    public SegyOptionsPage(SegyImportSettings settings)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        this.dataWidget = new LabelPanel(3, 
           labels[5]);
        this.spacingWidget = new CountWidget(3);
        this.checkBox = new JCheckBox(
            labels[10]);
        this.velocityField = new JTextField(labels[0]);
        this.choiceBox = new JComboBox<String>();
        this.countField = new JTextField(labels[2]);

        try {
            this.settings = settings;
            addComponent(this.staticsWidget, 0);
            addComponent(this.dataWidget, 0);
            addComponent(this.spacingWidget, 0);

            this.checkBox.setSelected(false);

            GridLayoutWidget grid = 
                createGridLayoutWidget(0,
                labels[12],
                0);
            int row = 0;
            grid.addSimple(row++, new JLabel(" "), this.checkBox, new JLabel(" "));
            grid.addSimple(row++, new JLabel(labels[14]), this.velocityField, new JLabel(" "));
            grid.addSimple(row++, new JLabel(labels[15]), this.choiceBox, new JLabel(labels[8]));
            grid.addSimple(row++, new JLabel(labels[11]), this.countField, new JLabel(labels[9], 2));

            this.choiceBox.addItem(labels[7]);
            this.choiceBox.addItem(labels[1]);
            this.choiceBox.addItem(labels[6]);
            this.choiceBox.addItem(labels[4]);
            this.choiceBox.addItem(labels[13]);
            this.choiceBox.addItem(labels[3]);

            addStretch(10);

            this.dataWidget.getChangeListener().addListener(this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object object, Object arg)
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            handleGenericObjectListener(null, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void onShow()
    {
    }

    @Override
    public GenericObjectListener getListener()
    {
        return null;
    }

    @Override
    public boolean validatePage()
    {
        try {
            return this.staticsWidget.isSelectionValid();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    @Override
    public void applySettings()
    {
        try {
            this.settings.lastFileName = this.dataWidget.getValue();
            this.settings.label = this.staticsWidget.getSelection();
            this.settings.lastDirectory = this.spacingWidget.getValue();
            this.settings.velocity = 
                (float)Tools_Widget.extractDouble(this.velocityField, 25.0D, 10.0D, 200.0D);
            this.settings.forceReload = this.checkBox.isSelected();
            this.settings.rows = (1 + this.choiceBox.getSelectedIndex());
            this.settings.columns = 
                Tools_Widget.extractInteger(this.countField, 0, 0, 100000);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onPageChanged()
    {
    }
}
