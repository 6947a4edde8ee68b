package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator2;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethods;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethods.DelayTimeMode;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.OffsetSelector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class DelayTimeSettingsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    // objects
    protected RefractionModel model;
    protected DelayTimeCalculator2 calculator;
    protected DelayTimeCalculator delayCalculator;

    // controls
    protected JTextField velocityField;
    protected JTextField weatheringField;
    
    protected int layerCount;
    protected ArrayList<JCheckBox> layerChecks;
    protected ArrayList<JTextField> layerVelocityFields;
    protected ArrayList<JTextField> layerDelayFields;
    protected JCheckBox advancedCheck;
    protected JTextField minDepthField;
    protected JTextField maxOffsetField;
    
    protected JTextField smoothingField;
    protected JCheckBox bothSidesCheck;
    
    protected JCheckBox useDefaultCheck;
    protected JCheckBox firstBreakCheck;

    protected JTextField solutionCountField;

    protected JCheckBox reportCheck;
    protected JTextField surfaceLayerField;
    
    protected OffsetSelector calculationMethod;
    protected OffsetSelector offsetSelector;
    
    protected JRadioButton upholeRadio;
    protected JRadioButton softwareRadio;
    protected ButtonGroup radioGroup;
    protected JTextField upholeTimeField;

    protected JCheckBox firstCheck;
    protected JCheckBox secondCheck;
    protected JCheckBox thirdCheck;
    
    protected JButton okButton;
    protected JButton cancelButton;

    public boolean accepted;

    private static final String[] STRINGS;

    // decodes the packed string table: two blobs of length-prefixed chunks
    static
    {
        String[] strings = new String[50];
        int count = 0;

        String blob = "";
        int blobLength = blob.length();
        char chunkLength = '\u0004';
        int pos = -1;
        while (true)
        {
            pos++;
            strings[count++] = decode(blob.substring(pos, pos + chunkLength), 47);
            pos += chunkLength;
            if (pos >= blobLength)
            {
                break;
            }
            chunkLength = blob.charAt(pos);
        }

        blob = "";
        blobLength = blob.length();
        chunkLength = '\u0018';
        pos = -1;
        while (true)
        {
            pos++;
            strings[count++] = decode(blob.substring(pos, pos + chunkLength), 89);
            pos += chunkLength;
            if (pos >= blobLength)
            {
                break;
            }
            chunkLength = blob.charAt(pos);
        }

        STRINGS = strings;
    }


    private static String decode(String chunk, int seed)
    {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 7)
            {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 61;
                    break;
                case 4:
                    mask = 31;
                    break;
                case 5:
                    mask = 96;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ mask));
        }
        return new String(chars).intern();
    }


    public boolean isBothSides()
    {
        return bothSidesCheck.isSelected();
    }


    public double getSmoothing()
    {
        return Tools_Widget.extractDouble(smoothingField, 2.0, 1.0, 100.0);
    }

    public boolean isLayerChecked(int layer)
    {
        int index = layer - 1;
        index = Math.max(0, index);
        index = Math.min(this.layerCount - 1, index);

        JCheckBox check = this.layerChecks.get(index);
        return check.isSelected();
    }

    public double getLayerVelocity(int layer)
    {
        int index = layer - 1;
        index = Math.max(0, index);
        index = Math.min(this.layerCount - 1, index);

        JTextField field = this.layerVelocityFields.get(index);
        return Tools_Widget.extractDouble(field, 1000.0, 10.0, 30000.0);
    }

    public double getLayerDelay(int layer)
    {
        int index = layer - 1;
        index = Math.max(0, index);
        index = Math.min(this.layerCount - 1, index);

        JTextField field = this.layerDelayFields.get(index);
        return Tools_Widget.extractDouble(field, 1000.0, 10.0, 30000.0);
    }

    public Hashtable<Integer, Boolean> getLayerChecks()
    {
        Hashtable<Integer, Boolean> list = new Hashtable<Integer, Boolean>();

        for (int i = 0; i < this.layerCount; i++)
        {
            list.put(i + 1, this.layerChecks.get(i).isSelected());
        }

        return list;
    }

    public Hashtable<Integer, Double> getLayerVelocities()
    {
        Hashtable<Integer, Double> list = new Hashtable<Integer, Double>();

        for (int i = 0; i < this.layerCount; i++)
        {
            list.put(i + 1, this.getLayerVelocity(i + 1));
        }

        return list;
    }

    public Hashtable<Integer, Double> getLayerDelays()
    {
        Hashtable<Integer, Double> list = new Hashtable<Integer, Double>();

        for (int i = 0; i < this.layerCount; i++)
        {
            list.put(i + 1, this.getLayerDelay(i + 1));
        }

        return list;
    }

    
    public boolean isDefaultChecked()
    {
        return this.useDefaultCheck.isSelected();
    }

    
    public boolean isFirstChecked()
    {
        return this.firstCheck.isSelected();
    }


    public boolean isThirdChecked()
    {
        return this.thirdCheck.isSelected();
    }

    
    public boolean isSecondChecked()
    {
        return this.secondCheck.isSelected();
    }


    public boolean isUpholeSelected()
    {
        return this.upholeRadio.isSelected();
    }
    

    public double getUpholeTime()
    {
        return Tools_Widget.extractDouble(this.upholeTimeField, 20.0, 1.0, 1000.0);
    }


    public boolean isReportChecked()
    {
        return this.reportCheck.isSelected();
    }


    public double getSurfaceLayer()
    {
        return Tools_Widget.extractDouble(this.surfaceLayerField, 30.0, 5.0, 1000.0);
    }


    public boolean isFirstBreak()
    {
        return this.firstBreakCheck.isSelected();
    }


    public double getVelocity()
    {
        return Tools_Widget.extractDouble(this.velocityField, 1000.0, 1.0, 20000.0);
    }


    public double getWeatheringVelocity()
    {
        return Tools_Widget.extractDouble(this.weatheringField, 30.0, 1.0, 100.0);
    }


    public double getMaxOffset()
    {
        return Tools_Widget.extractDouble(this.maxOffsetField, 1000.0, 100.0, 8000.0);
    }


    public double getMinDepth()
    {
        return Tools_Widget.extractDouble(this.minDepthField, 0.0, 0.0, 500.0);
    }


    public boolean isAdvanced()
    {
        return this.advancedCheck.isSelected();
    }


    public DelayTimeMode getDelayMethod()
    {
        if (this.calculationMethod.getSelectedIndex() == 1)
        {
            return DelayTimeMode.JustUseUpholeTime;
        }
        else if (this.calculationMethod.getSelectedIndex() == 2)
        {
            return DelayTimeMode.None;
        }
        else
        {
            return DelayTimeMode.SoftwareDeterminesBest;
        }
    }


    public boolean isOffsetAdvanced()
    {
        try
        {
            return (this.offsetSelector.getSelectedIndex() == 1);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
        return false;
    }


    public DelayTimeSettingsDialog(boolean initScalar, boolean initStatics, boolean initOffsets)
    {
        this.velocityField = new JTextField(STRINGS[41]);
        this.weatheringField = new JTextField(STRINGS[3]);

        this.layerCount = 6;
        this.layerChecks = new ArrayList<JCheckBox>();
        this.layerVelocityFields = new ArrayList<JTextField>();
        this.layerDelayFields = new ArrayList<JTextField>();

        this.advancedCheck = new JCheckBox(STRINGS[24]);
        this.minDepthField = new JTextField(STRINGS[45]);
        this.maxOffsetField = new JTextField(STRINGS[37]);
        
        this.smoothingField = new JTextField(STRINGS[8]);
        this.bothSidesCheck = new JCheckBox(STRINGS[35]);

        this.useDefaultCheck = new JCheckBox(STRINGS[7]);
        this.firstBreakCheck = new JCheckBox(STRINGS[20]);

        this.solutionCountField = new JTextField("");

        this.reportCheck = new JCheckBox(STRINGS[11]);
        this.surfaceLayerField = new JTextField(STRINGS[40]);

        this.upholeRadio = new JRadioButton(STRINGS[30]);
        this.softwareRadio = new JRadioButton(STRINGS[1]);
        this.radioGroup = new ButtonGroup();
        this.upholeTimeField = new JTextField(STRINGS[18]);

        this.firstCheck = new JCheckBox(STRINGS[12]);
        this.secondCheck = new JCheckBox(STRINGS[21]);
        this.thirdCheck = new JCheckBox(STRINGS[38]);

        this.okButton = new JButton(STRINGS[0]);
        this.cancelButton = new JButton(STRINGS[25]);

        this.accepted = false;

        try
        {
            JTabbedPane tabs;

            this.model = RefractionModel.getInstance();
            this.calculator = this.model.getCalculator();
            this.delayCalculator = this.calculator.getDelayCalculator();


            this.getContentPane().setLayout(new BorderLayout());


            // detail tab
            LinearLayoutWidget detailTab = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            GridLayoutWidget group1 = detailTab.createGridLayoutWidget(0, STRINGS[42], 0);

            int row = 0;
            group1.addSimple(row++, new JLabel(STRINGS[29]), this.velocityField);
            group1.addSimple(row++, new JLabel(STRINGS[9]), this.weatheringField);
            group1.addSimple(row++, new JLabel(""), this.bothSidesCheck);
            group1.addSimple(row++, new JLabel(STRINGS[2]), this.smoothingField);

            GridLayoutWidget group = detailTab.createGridLayoutWidget(0, STRINGS[26], 0);

            row = 0;
            
            group.createLabel(STRINGS[13], row, 1);
            group.createLabel(STRINGS[14], row, 2);
            row++;

            for (int i = 0; i < this.layerCount; i++)
            {
                JCheckBox useCheck = new JCheckBox(STRINGS[33] + String.valueOf(i + 1));
                JTextField velocityField = new JTextField(STRINGS[37]);
                JTextField delayField = new JTextField(STRINGS[23]);
                
                this.layerChecks.add(useCheck);
                this.layerVelocityFields.add(velocityField);
                this.layerDelayFields.add(delayField);

                group.addComponent(useCheck, row, 0);
                group.addComponent(velocityField, row, 1);
                group.addComponent(delayField, row, 2);
                row++;
            }

            group = detailTab.createGridLayoutWidget(0, STRINGS[10], 0);
            group.addComponent(this.useDefaultCheck, 0, 0);

            this.useDefaultCheck.setSelected(true);

            detailTab.addStretch(10);
            tabs = new JTabbedPane();
            tabs.addTab(STRINGS[31], detailTab);

            // settings tab
            LinearLayoutWidget settingsTab = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            LinearLayoutWidget section = settingsTab.createVertical(0, STRINGS[47], 0);
            section.addComponent(firstCheck, 0);
            section.addComponent(secondCheck, 0);
            section.addComponent(thirdCheck, 0);
            
            firstCheck.setSelected(true);
            secondCheck.setSelected(true);
            thirdCheck.setSelected(true);


            GridLayoutWidget optionsGroup = settingsTab.createGridLayoutWidget(0, STRINGS[43], 0);
            optionsGroup.addSimple(0, new JLabel(""), this.advancedCheck);
            optionsGroup.addSimple(1, new JLabel(STRINGS[22]), this.minDepthField);
            optionsGroup.addSimple(2, new JLabel(STRINGS[44]), this.maxOffsetField);    


            settingsTab.addComponent(this.firstBreakCheck, 0);

            this.firstBreakCheck.setSelected(true);


            // one choice per delay time mode
            this.calculationMethod = new OffsetSelector(LinearLayoutWidget.Direction.Vertical,  STRINGS[48],
                                        DelayTimeMode.values()[0].Description,
                                        DelayTimeMode.values()[1].Description,
                                        DelayTimeMode.values()[2].Description);
            settingsTab.addComponent(this.calculationMethod, 0);

            this.offsetSelector = new OffsetSelector(LinearLayoutWidget.Direction.Vertical,  STRINGS[16],
                                                     STRINGS[46], STRINGS[34]);
            settingsTab.addComponent(this.offsetSelector, 0);



            JLabel label = new JLabel(STRINGS[5]);

            section = settingsTab.createVertical(0, STRINGS[19], 0);
            section.addComponent(label, 0);
            section.addHorzPair(new JLabel(STRINGS[17]), 0, this.solutionCountField, 8);

            label = new JLabel(STRINGS[4]);

            section = settingsTab.createVertical(0, STRINGS[27], 0);
            section.addComponent(this.reportCheck, 0);
            section.addComponent(label, 0);
            section.addHorzPair(new JLabel(STRINGS[49]), 0, this.surfaceLayerField, 8);

            section = settingsTab.createVertical(0, STRINGS[36], 0);
            section.addComponent(this.softwareRadio, 0);
            section.addComponent(this.upholeRadio, 0);
            section.addHorzPair(new JLabel(STRINGS[39]), 0, this.upholeTimeField, 5);

            this.radioGroup.add(this.upholeRadio);
            this.radioGroup.add(this.softwareRadio);
            this.softwareRadio.setSelected(true);
            this.softwareRadio.addActionListener(this);
            this.upholeRadio.addActionListener(this);

            this.upholeTimeField.setEnabled(upholeRadio.isSelected());

            settingsTab.addStretch(10);
            tabs.addTab(STRINGS[28], settingsTab);

            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addComponent(this.okButton, 0);
            buttons.addComponent(this.cancelButton, 0);
            buttons.addStretch(10);

            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            this.getContentPane().add(tabs, STRINGS[6]);
            this.getContentPane().add(buttons, STRINGS[15]);

            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setTitle(STRINGS[32]);
            
            this.setLocationRelativeTo(null);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    public void open()
    {
        try
        {
            this.accepted = false;
            
            DelayTimeMode mode = this.model.getDelayTimeMode();

            int index = DelayTimeMethods.toIndex(mode);

            this.calculationMethod.setSelectedIndex(index);

            this.solutionCountField.setText(Integer.toString(this.model.getSolutionCount()));
                
            this.setVisible(true);
            this.requestFocus();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public void handleGenericObjectListener(Object source, Object invoker)
    {
    }


    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            this.upholeTimeField.setEnabled(upholeRadio.isSelected());
            

            if (event.getSource() == okButton)
            {
                int index = this.calculationMethod.getSelectedIndex();
                DelayTimeMode mode = DelayTimeMethods.fromIndex(index);

                this.model.setDelayTimeMode(mode);
                
                int count = Tools_Widget.extractInteger(solutionCountField, 4, 1, 11);
                this.model.setSolutionCount(count);

                this.accepted = true;
                this.dispose();
            }

            if (event.getSource() == cancelButton)
            {
                this.dispose();
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
