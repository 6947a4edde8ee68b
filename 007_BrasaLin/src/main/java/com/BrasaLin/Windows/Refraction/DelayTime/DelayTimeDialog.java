package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayMode;
import com.BrasaLin.Refraction.DelayTime.DelayTimeFile;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RadioButtonWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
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

public class DelayTimeDialog extends JDialog implements ActionListener,
        GenericObjectListener.Listener
{
    private static final String[] STRINGS;

    // Decodes the dialog's text table
    static
    {
        String[] decoded = new String[48];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u0004';
        int position = -1;
        outer:
        while (true)
        {
            int seed = 108;
            position++;
            String segment = packed.substring(position, position + segmentLength);
            int stage = -1;
            while (true)
            {
                char[] chars = segment.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 38;
                            break;
                        case 1:
                            mask = 20;
                            break;
                        case 2:
                            mask = 118;
                            break;
                        case 3:
                            mask = 126;
                            break;
                        case 4:
                            mask = 54;
                            break;
                        case 5:
                            mask = 3;
                            break;
                        default:
                            mask = 121;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                position += segmentLength;
                if (stage == 0)
                {
                    if (position < packedLength)
                    {
                        segmentLength = packed.charAt(position);
                    }
                    else
                    {
                        break outer;
                    }
                }
                else
                {
                    if (position < packedLength)
                    {
                        segmentLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    segmentLength = '\u0006';
                    position = -1;
                }
                seed = 10;
                position++;
                segment = packed.substring(position, position + segmentLength);
                stage = 0;
            }
        }
        STRINGS = decoded;
    }

    protected RefractionProject refractionSession;
    protected DelayTimeSettings delayTimeSettings;
    protected DelayTimeFile delayTimeProcessor;

    protected JTextField maxOffsetField = new JTextField(STRINGS[0]);
    protected JTextField ratioField = new JTextField(STRINGS[13]);
    protected int channelCount = 6;
    protected ArrayList<JCheckBox> channelCheckBoxes = new ArrayList<JCheckBox>();
    protected ArrayList<JTextField> channelTimeFields = new ArrayList<JTextField>();
    protected ArrayList<JTextField> channelOffsetFields = new ArrayList<JTextField>();
    protected JCheckBox upholeCheckBox = new JCheckBox(STRINGS[4]);
    protected JTextField datumField = new JTextField(STRINGS[39]);
    protected JTextField replacementVelocityField = new JTextField(STRINGS[33]);
    protected JTextField weightField = new JTextField(STRINGS[35]);
    protected JCheckBox applyWeightCheckBox = new JCheckBox(STRINGS[36]);
    protected JCheckBox autoDetectCheckBox = new JCheckBox(STRINGS[20]);
    protected JTextField iterationsField = new JTextField("");
    protected JCheckBox weatheringCheckBox = new JCheckBox(STRINGS[14]);
    protected JTextField windowField = new JTextField(STRINGS[37]);
    protected RadioButtonWidget upholeChoice;
    protected RadioButtonWidget surveyChoice;
    protected JRadioButton manualRadio = new JRadioButton(STRINGS[3]);
    protected JRadioButton automaticRadio = new JRadioButton(STRINGS[34]);
    protected ButtonGroup radioGroup = new ButtonGroup();
    protected JTextField manualValueField = new JTextField(STRINGS[15]);
    protected JCheckBox refractorCheckBox = new JCheckBox(STRINGS[9]);
    protected JCheckBox surfaceCheckBox = new JCheckBox(STRINGS[27]);
    protected JCheckBox layerCheckBox = new JCheckBox(STRINGS[21]);
    protected JButton okButton = new JButton(STRINGS[22]);
    protected JButton cancelButton = new JButton(STRINGS[6]);
    public boolean accepted = false;

    public DelayTimeDialog(boolean existingRefs, boolean existingLayers, boolean keepRefLines)
    {
        super();
        boolean timesStored = DelayTimeFlags.isTimesStored();
        try
        {
            JTabbedPane dialogTabs = new JTabbedPane();
            refractionSession = RefractionProject.getCurrent();
            delayTimeSettings = refractionSession.getDelayTimeSettings();
            delayTimeProcessor = delayTimeSettings.getDelayTimeFile();

            //*****  Generate contents of dialog

            // First tab layout
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget refractionPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            GridLayoutWidget refPanelGrid = refractionPanel.createGridLayoutWidget(
                    0, STRINGS[23], 0);
            int y = 0;
            refPanelGrid.addSimple(y++, new JLabel(STRINGS[30]), maxOffsetField);
            refPanelGrid.addSimple(y++, new JLabel(STRINGS[47]), ratioField);
            refPanelGrid.addSimple(y++, new JLabel(""), applyWeightCheckBox);
            refPanelGrid.addSimple(y++, new JLabel(STRINGS[19]), weightField);

            // Channel grid layout
            GridLayoutWidget channelTimeGrid = refractionPanel.createGridLayoutWidget(
                    0, STRINGS[38], 0);
            channelTimeGrid.createLabel(STRINGS[2], 0, 1);
            channelTimeGrid.createLabel(STRINGS[10], 0, 2);
            y = 1;
            for (int channel = 0; channel < channelCount; channel++)
            {
                String channelName = STRINGS[40] + (channel + 1);
                JCheckBox activeCheckBox = new JCheckBox(channelName);
                JTextField activeTimeField = new JTextField(STRINGS[33]);
                JTextField activeOffsetField = new JTextField(STRINGS[5]);
                try
                {
                    channelCheckBoxes.add(activeCheckBox);
                    channelTimeFields.add(activeTimeField);
                    channelOffsetFields.add(activeOffsetField);
                    channelTimeGrid.addComponent(activeCheckBox, y, 0);
                    channelTimeGrid.addComponent(activeTimeField, y, 1);
                    channelTimeGrid.addComponent(activeOffsetField, y, 2);
                    y++;
                }
                catch (Exception e)
                {
                    throw e;
                }
                if (timesStored)
                    break;
            }
            // The first tab is only added when every channel row was built
            if (!timesStored)
            {
                refractionPanel.addStretch(10);
                dialogTabs.addTab(STRINGS[42], refractionPanel);
            }

            // Second tab layout
            LinearLayoutWidget timeControlPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            LinearLayoutWidget componentVert = timeControlPanel.createVertical(0, STRINGS[26], 0);
            componentVert.addComponent(refractorCheckBox, 0);
            componentVert.addComponent(surfaceCheckBox, 0);
            componentVert.addComponent(layerCheckBox, 0);
            boolean any = true;
            refractorCheckBox.setSelected(any);
            surfaceCheckBox.setSelected(any);
            layerCheckBox.setSelected(any);

            GridLayoutWidget topoQuantityGrid = timeControlPanel.createGridLayoutWidget(
                    0, STRINGS[11], 0);
            topoQuantityGrid.addSimple(0, new JLabel(""), upholeCheckBox);
            topoQuantityGrid.addSimple(1, new JLabel(STRINGS[1]), datumField);
            topoQuantityGrid.addSimple(2, new JLabel(STRINGS[12]), replacementVelocityField);

            timeControlPanel.addComponent(autoDetectCheckBox, 0);
            autoDetectCheckBox.setSelected(true);

            upholeChoice = new RadioButtonWidget(LinearLayoutWidget.Direction.Vertical,
                    STRINGS[16],
                    DelayMode.UpholeMode.values()[0].Description,
                    DelayMode.UpholeMode.values()[1].Description,
                    DelayMode.UpholeMode.values()[2].Description);
            timeControlPanel.addComponent(upholeChoice, 0);

            String label = STRINGS[43];
            String[] strings = new String[]{STRINGS[28], STRINGS[24]};
            surveyChoice = new RadioButtonWidget(LinearLayoutWidget.Direction.Vertical, label, strings[0], strings[1]);
            timeControlPanel.addComponent(surveyChoice, 0);

            JLabel smoothingLabel = new JLabel(STRINGS[41]);
            LinearLayoutWidget smoothingVertical = timeControlPanel.createVertical(0, STRINGS[44], 0);
            smoothingVertical.addComponent(smoothingLabel, 0);
            smoothingVertical.addHorzPair(
                    new JLabel(STRINGS[45]), 0, iterationsField, 8);

            JLabel phaseLabel = new JLabel(STRINGS[29]);
            LinearLayoutWidget weatheringVertical = timeControlPanel.createVertical(0, STRINGS[32], 0);
            weatheringVertical.addComponent(weatheringCheckBox, 0);
            weatheringVertical.addComponent(phaseLabel, 0);
            weatheringVertical.addHorzPair(
                    new JLabel(STRINGS[8]), 0, windowField, 8);

            LinearLayoutWidget weatheringVelocityVertical = timeControlPanel.createVertical(0, STRINGS[17], 0);
            weatheringVelocityVertical.addComponent(automaticRadio, 0);
            weatheringVelocityVertical.addComponent(manualRadio, 0);
            weatheringVelocityVertical.addHorzPair(new JLabel(STRINGS[25]), 0, manualValueField, 5);
            radioGroup.add(manualRadio);
            radioGroup.add(automaticRadio);
            automaticRadio.setSelected(any);
            automaticRadio.addActionListener(this);
            manualRadio.addActionListener(this);
            manualValueField.setEnabled(manualRadio.isSelected());

            timeControlPanel.addStretch(10);
            dialogTabs.addTab(STRINGS[7], timeControlPanel);

            // Button row layout
            LinearLayoutWidget okCancelPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            okCancelPanel.addComponent(okButton, 0);
            okCancelPanel.addComponent(cancelButton, 0);
            okCancelPanel.addStretch(10);

            // Main dialog layout
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            getContentPane().add(dialogTabs, STRINGS[46]);
            getContentPane().add(okCancelPanel, STRINGS[18]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            pack();
            setTitle(STRINGS[31]);
            setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public boolean isApplyWeight()
    { return applyWeightCheckBox.isSelected(); }

    public double getWeight()
    { return Tools_Widget.extractDouble(weightField, 2, 1, 100); }

    public boolean isChannelSelected(int channel)
    {
        int index = channel - 1;
        index = Math.max(0, index);
        index = Math.min(channelCount - 1, index);
        return channelCheckBoxes.get(index).isSelected();
    }

    public double getChannelTime(int channel)
    {
        int index = channel - 1;
        index = Math.max(0, index);
        index = Math.min(channelCount - 1, index);
        return Tools_Widget.extractDouble(channelTimeFields.get(index), 1000, 10, 30000);
    }

    public double getChannelDelay(int channel)
    {
        int index = channel - 1;
        index = Math.max(0, index);
        index = Math.min(channelCount - 1, index);
        return Tools_Widget.extractDouble(channelOffsetFields.get(index), 1000, 10, 30000);
    }

    public Hashtable<Integer, Boolean> getChannelSelections()
    {
        boolean selectionsEnabled = DelayTimeFlags.isSelectionsEnabled();
        Hashtable<Integer, Boolean> output = new Hashtable<Integer, Boolean>();
        for (int channel = 0; channel < channelCount; channel++)
        {
            if (!selectionsEnabled)
                break;
            output.put(channel + 1, channelCheckBoxes.get(channel).isSelected());
        }
        return output;
    }

    public Hashtable<Integer, Double> getChannelTimes()
    {
        boolean timesStored = DelayTimeFlags.isTimesStored();
        Hashtable<Integer, Double> output = new Hashtable<Integer, Double>();
        for (int channel = 0; channel < channelCount; channel++)
        {
            if (timesStored)
                break;
            output.put(channel + 1, getChannelTime(channel + 1));
        }
        return output;
    }

    public Hashtable<Integer, Double> getChannelDelays()
    {
        Hashtable<Integer, Double> output = new Hashtable<Integer, Double>();
        boolean timesStored = DelayTimeFlags.isTimesStored();
        for (int channel = 0; channel < channelCount; channel++)
        {
            if (timesStored)
                break;
            output.put(channel + 1, getChannelDelay(channel + 1));
        }
        return output;
    }

    public boolean isRefractorEnabled()
    { return refractorCheckBox.isSelected(); }

    public boolean isLayerEnabled()
    { return layerCheckBox.isSelected(); }

    public boolean isSurfaceEnabled()
    { return surfaceCheckBox.isSelected(); }

    public boolean isManualSelected()
    { return manualRadio.isSelected(); }

    public double getManualValue()
    { return Tools_Widget.extractDouble(manualValueField, 20, 1, 1000); }

    public boolean isWeatheringEnabled()
    { return weatheringCheckBox.isSelected(); }

    public double getWindow()
    { return Tools_Widget.extractDouble(windowField, 30, 5, 1000); }

    public boolean isAutoDetect()
    { return autoDetectCheckBox.isSelected(); }

    public double getMaxOffset()
    { return Tools_Widget.extractDouble(maxOffsetField, 1000, 1, 20000); }

    public double getRatio()
    { return Tools_Widget.extractDouble(ratioField, 30, 1, 100); }

    public double getReplacementVelocity()
    { return Tools_Widget.extractDouble(replacementVelocityField, 1000, 100, 8000); }

    public double getDatum()
    { return Tools_Widget.extractDouble(datumField, 0, 0, 500); }

    public boolean isUpholeEnabled()
    { return upholeCheckBox.isSelected(); }

    public DelayMode.UpholeMode getUpholeMode()
    {
        if (upholeChoice.getSelectedIndex() == 1)
            return DelayMode.UpholeMode.JustUseUpholeTime;
        if (upholeChoice.getSelectedIndex() == 2)
            return DelayMode.UpholeMode.None;
        return DelayMode.UpholeMode.SoftwareDeterminesBest;
    }

    public boolean isSurveyMode()
    {
        try
        {
            return surveyChoice.getSelectedIndex() == 1;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    public void showDialog()
    {
        try
        {
            accepted = false;
            DelayMode.UpholeMode upholeMode = refractionSession.getUpholeMode();
            int upholeIndex = DelayMode.upholeModeToIndex(upholeMode);
            upholeChoice.selectIndex(upholeIndex);
            iterationsField.setText(Integer.toString(refractionSession.getIterations()));
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object sender, Object source)
    {
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        try
        {
            manualValueField.setEnabled(manualRadio.isSelected());
            if (actionEvent.getSource() == okButton)
            {
                int index = upholeChoice.getSelectedIndex();
                DelayMode.UpholeMode upholeMode
                        = DelayMode.indexToUpholeMode(index);
                refractionSession.setUpholeMode(upholeMode);
                int iterations = Tools_Widget.extractInteger(iterationsField, 4, 1, 11);
                refractionSession.setIterations(iterations);
                accepted = true;
                this.dispose();
            }
            else if (actionEvent.getSource() == cancelButton)
            {
                this.dispose();
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
}
