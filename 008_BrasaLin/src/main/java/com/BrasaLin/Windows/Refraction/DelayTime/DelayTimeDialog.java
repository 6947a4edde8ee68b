/*
 * Builds a modal tabbed Swing dialog for the delay-time refraction settings of the current
 * RefractionProject, and exposes the entered values through getters. The constructor creates every
 * control, lays out a per-channel tab and a statics and method tab, and takes its label text by
 * index from a static string table filled when the class loads. showDialog copies the project's
 * delay method and decimation into the controls, then blocks while the dialog is shown. OK writes
 * those two values back to the project and sets accepted; Cancel only closes the dialog. Callers
 * read accepted and the getters after showDialog returns.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAnalysis;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethod;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethod.DelayTimeMethodType;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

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

/**
 * Handles its own OK and Cancel buttons and the two radio buttons through actionPerformed; the
 * GenericObjectListener.Listener method has an empty body.
 */
public class DelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected RefractionProject project;

    /// <summary>
    /// The delay-time data of the project.
    /// </summary>
    protected DelayTimeAnalysis delayData;

    /// <summary>
    /// The settings in the data.
    /// </summary>
    protected DelayTimeSettings options;

    protected JTextField shotSpacing;
    protected JTextField stationSpacing;

    /**
     * Set to 6 in the constructor, and every per-channel getter clamps its index against it. The
     * three lists below hold one entry for each channel row that is actually built.
     */
    protected int channelCount;
    protected ArrayList<JCheckBox> channelEnabledBoxes;
    protected ArrayList<JTextField> channelDelayFields;
    protected ArrayList<JTextField> channelOffsetFields;

    protected JCheckBox upholeCheck;
    protected JTextField upholeOffset;
    protected JTextField refractorVelocity;
    protected JTextField depthFactor;
    protected JCheckBox useSoftware;

    protected JCheckBox applyStatics;
    protected JTextField decimationField;
    protected JCheckBox smoothingCheck;
    protected JTextField windowLength;

    protected RadioGroupWidget delayMethodGroup;
    protected RadioGroupWidget timeUnitGroup;

    protected JRadioButton customRadio;
    protected JRadioButton defaultRadio;
    protected ButtonGroup radioGroup;
    protected JTextField customValueField;

    protected JCheckBox sourceStaticsCheck;
    protected JCheckBox receiverStaticsCheck;
    protected JCheckBox surfaceStaticsCheck;

    protected JButton okButton;
    protected JButton cancelButton;

    /// <summary>
    /// True if the user pressed OK button (input parameters are accepted).
    /// False if the user pressed cancel (input parameters are discarded).
    /// </summary>
    public boolean accepted;

    /// <summary>
    /// Gets a value indicating whether to use software.
    /// </summary>
    public boolean isUseSoftware() {
        return this.useSoftware.isSelected();
    }

    /// <summary>
    /// Gets the depth factor.
    /// </summary>
    public double getDepthFactor() {
        return Tools_Widget.extractDouble(this.depthFactor, 2.0, 1.0, 100.0);
    }

    /**
     * Turns a 1-based channel number into a list index and clamps it, so a number out of range
     * lands on the nearest end: 0 or -3 read channel 1, and 9 reads channel 6 when channelCount is
     * 6.
     */
    public boolean isChannelSelected(int channel) {
        channel = Math.max(0, channel - 1);
        channel = Math.min(this.channelCount - 1, channel);
        return this.channelEnabledBoxes.get(channel).isSelected();
    }

    /// <summary>
    /// Gets the delay for the given channel (1-based, clamped to the channel range).
    /// </summary>
    public double getChannelDelay(int channel) {
        channel = Math.max(0, channel - 1);
        channel = Math.min(this.channelCount - 1, channel);
        return Tools_Widget.extractDouble(this.channelDelayFields.get(channel), 1000.0, 10.0, 30000.0);
    }

    /// <summary>
    /// Gets the offset for the given channel (1-based, clamped to the channel range).
    /// </summary>
    public double getChannelOffset(int channel) {
        channel = Math.max(0, channel - 1);
        channel = Math.min(this.channelCount - 1, channel);
        return Tools_Widget.extractDouble(this.channelOffsetFields.get(channel), 1000.0, 10.0, 30000.0);
    }

    /// <summary>
    /// Creates a table of channel selections.
    /// </summary>
    public Hashtable<Integer, Boolean> getChannelSelections() {
        // Keys are 1-based channel numbers from 1 to channelCount, each mapped to the isSelected
        // state of its checkbox.
        Hashtable<Integer, Boolean> table = new Hashtable<Integer, Boolean>();
        String text = DelayTimeBase.getText();

        for (int channel = 0; channel < this.channelCount; channel++) {
            // When DelayTimeBase.getText() gives null, the method returns before any put, so the
            // caller gets an empty table rather than a partial one.
            if (text == null) { return table; }
            table.put(channel + 1, this.channelEnabledBoxes.get(channel).isSelected());
        }
        return table;
    }

    /// <summary>
    /// Creates a table of channel delays.
    /// </summary>
    public Hashtable<Integer, Double> getChannelDelays() {
        String text = DelayTimeBase.getText();

        Hashtable<Integer, Double> table = new Hashtable<Integer, Double>();
        for (int channel = 0; channel < this.channelCount; channel++) {
            if (text == null) return table;
            // Going through getChannelDelay with channel + 1 reuses its clamping and parsing, so
            // each value in the table matches what a single-channel call returns.
            table.put(channel + 1, this.getChannelDelay(channel + 1));
        }
        return table;
    }

    /// <summary>
    /// Creates a table of channel offsets.
    /// </summary>
    public Hashtable<Integer, Double> getChannelOffsets() {
        String text = DelayTimeBase.getText();

        Hashtable<Integer, Double> table = new Hashtable<Integer, Double>();
        for (int channel = 0; channel < this.channelCount; channel++) {
            if (text == null) return table;
            // Reuses getChannelOffset in the same way, so table key k holds the value of
            // getChannelOffset(k).
            table.put(channel + 1, this.getChannelOffset(channel + 1));
        }
        return table;
    }

    /// <summary>
    /// Gets a value indicating whether to use static for the source.
    /// </summary>
    public boolean isSourceStatic() {
        return this.sourceStaticsCheck.isSelected();
    }

    /// <summary>
    /// Gets a value indicating whether to use static for the surface.
    /// </summary>
    public boolean isSurfaceStatic() {
        return this.surfaceStaticsCheck.isSelected();
    }

    /// <summary>
    /// Gets a value indicating whether to use static for the receiver.
    /// </summary>
    public boolean isReceiverStatic() {
        return this.receiverStaticsCheck.isSelected();
    }

    /// <summary>
    /// Gets a value indicting whether to use custom value.
    /// </summary>
    public boolean isCustomSelected() {
        return this.customRadio.isSelected();
    }

    /// <summary>
    /// Gets the custom value to use.
    /// </summary>
    public double getCustomValue() {
        return Tools_Widget.extractDouble(this.customValueField, 20.0, 1.0, 1000.0);
    }

    /// <summary>
    /// Gets a value indicating whether smoothing is enabled.
    /// </summary>
    public boolean isSmoothing() {
        return this.smoothingCheck.isSelected();
    }

    /// <summary>
    /// Gets the smoothing window length.
    /// </summary>
    public double getWindowLength() {
        return Tools_Widget.extractDouble(this.windowLength, 30.0, 5.0, 1000.0);
    }

    /// <summary>
    /// Gets a value indicating whether to apply statics.
    /// </summary>
    public boolean isStaticsApplied() {
        return this.applyStatics.isSelected();
    }

    /// <summary>
    /// Gets the shot spacing.
    /// </summary>
    public double getShotSpacing() {
        return Tools_Widget.extractDouble(this.shotSpacing, 1000.0, 1.0, 20000.0);
    }

    /// <summary>
    /// Gets the station spacing.
    /// </summary>
    public double getStationSpacing() {
        return Tools_Widget.extractDouble(this.stationSpacing, 30.0, 1.0, 100.0);
    }

    /// <summary>
    /// Gets the refractor velocity.
    /// </summary>
    public double getRefractorVelocity() {
        return Tools_Widget.extractDouble(this.refractorVelocity, 1000.0, 100.0, 8000.0);
    }

    /// <summary>
    /// Gets the uphole offset.
    /// </summary>
    public double getUpholeOffset() {
        return Tools_Widget.extractDouble(this.upholeOffset, 0.0, 0.0, 500.0);
    }

    /// <summary>
    /// Gets a value indicating whether to use uphole.
    /// </summary>
    public boolean isUpholeCheck() {
        return this.upholeCheck.isSelected();
    }

    /// <summary>
    /// Gets the delay method to use.
    /// </summary>
    public DelayTimeMethodType getDelayMethod() {
        // Maps the radio index to a method type: 1 gives JustUseUpholeTime, 2 gives None, and 0 or
        // any other index gives SoftwareDeterminesBest.
        if (this.delayMethodGroup.getSelectedIndex() == 1) return DelayTimeMethodType.JustUseUpholeTime;
        if (this.delayMethodGroup.getSelectedIndex() == 2) return DelayTimeMethodType.None;
        return DelayTimeMethodType.SoftwareDeterminesBest;
    }

    /// <summary>
    /// Gets a value indicating whether the second time unit option is selected.
    /// </summary>
    public boolean isFixedUnits() {
        try {
            // Index 1 is the second option. Any exception from the group is logged to
            // ExceptionMonitor and the method falls through to false, for example when the
            // constructor failed before the group was created.
            return this.timeUnitGroup.getSelectedIndex() == 1;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    /// <summary>
    /// Creates a new instance of the DelayTimeDialog class.
    /// </summary>
    public DelayTimeDialog(boolean enableDepthFactor, boolean enableSurface, boolean enableStatics) {
        // Every control except the two RadioGroupWidget fields is created before the try block, so
        // the simple getters have a component to read even if the layout below throws.
        this.shotSpacing = new JTextField(strings[15]);
        this.stationSpacing = new JTextField(strings[27]);

        this.channelCount = 6;
        this.channelEnabledBoxes = new ArrayList<JCheckBox>();
        this.channelDelayFields = new ArrayList<JTextField>();
        this.channelOffsetFields = new ArrayList<JTextField>();

        this.upholeCheck = new JCheckBox(strings[17]);
        this.upholeOffset = new JTextField(strings[38]);
        String text = DelayTimeBase.getText();
        this.refractorVelocity = new JTextField(strings[19]);
        this.depthFactor = new JTextField(strings[20]);
        this.useSoftware = new JCheckBox(strings[0]);

        this.applyStatics = new JCheckBox(strings[44]);
        this.decimationField = new JTextField("");
        this.smoothingCheck = new JCheckBox(strings[6]);
        this.windowLength = new JTextField(strings[35]);

        this.customRadio = new JRadioButton(strings[46]);
        this.defaultRadio = new JRadioButton(strings[8]);
        this.radioGroup = new ButtonGroup();
        this.customValueField = new JTextField(strings[45]);

        this.sourceStaticsCheck = new JCheckBox(strings[40]);
        this.receiverStaticsCheck = new JCheckBox(strings[5]);
        this.surfaceStaticsCheck = new JCheckBox(strings[7]);

        this.okButton = new JButton(strings[37]);
        this.cancelButton = new JButton(strings[12]);

        // Starts false. Only the OK branch of actionPerformed sets it true, and showDialog resets
        // it on every run.
        this.accepted = false;

        try {
            LinearLayoutWidget mainPanel;
            GridLayoutWidget imagePanel;
            JLabel label;
            int row;
            String labelString;
            int chan;
            JCheckBox channelCheck;
            JTextField delayField;
            JTextField offsetField;
            LinearLayoutWidget layout;
            JTabbedPane tabs = new JTabbedPane();
            // The dialog binds to whichever project is current at construction time, and keeps
            // reading and writing that project for as long as it lives.
            this.project = RefractionProject.getCurrent();
            this.delayData = this.project.getDelayTime();
            this.options = this.delayData.getSettings();
            // BorderLayout lets the tabs and the button row be placed by region name further down.
            this.getContentPane().setLayout(new BorderLayout());

            // Create the first tab panel.
            mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            row = 0;
            // row++ puts each addSimple label and control pair on the next grid row, 0 through 3.
            imagePanel = mainPanel.createGridLayoutWidget(0, strings[4], 0);
            imagePanel.addSimple(row++, new JLabel(strings[10]), this.shotSpacing);
            imagePanel.addSimple(row++, new JLabel(strings[47]), this.stationSpacing);
            imagePanel.addSimple(row++, new JLabel(""), this.useSoftware);
            imagePanel.addSimple(row++, new JLabel(strings[21]), this.depthFactor);

            imagePanel = mainPanel.createGridLayoutWidget(0, strings[31], 0);
            // Row 0 holds only the two column headers, at columns 1 and 2, which is why the
            // channel rows start at row 1.
            imagePanel.createLabel(strings[14], 0, 1);
            imagePanel.createLabel(strings[28], 0, 2);
            row = 1;

            // Without the text only the first channel row is built and the tab is not added.
            channels:
            {
                // Each pass adds one row, with the checkbox in column 0, the delay field in column
                // 1 and the offset field in column 2. It also appends the same components to the
                // three lists, so list index i matches grid row i + 1.
                for (chan = 0; chan < this.channelCount; chan++) {
                    labelString = strings[1] + (chan + 1);
                    channelCheck = new JCheckBox(labelString);
                    delayField = new JTextField(strings[19]);
                    offsetField = new JTextField(strings[34]);

                    this.channelEnabledBoxes.add(channelCheck);
                    this.channelDelayFields.add(delayField);
                    this.channelOffsetFields.add(offsetField);

                    imagePanel.addComponent(channelCheck, row, 0);
                    imagePanel.addComponent(delayField, row, 1);
                    imagePanel.addComponent(offsetField, row, 2);
                    row++;
                    // The labelled break leaves the whole block, not only the loop, so the lists
                    // then hold a single entry while channelCount stays 6.
                    if (text == null) break channels;
                }
                mainPanel.addStretch(10);
                tabs.addTab(strings[24], mainPanel);
            }

            // Create the second tab panel.
            mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            LinearLayoutWidget hor = mainPanel.createVertical(0, strings[32], 0);
            hor.addComponent(this.sourceStaticsCheck, 0);
            hor.addComponent(this.receiverStaticsCheck, 0);
            hor.addComponent(this.surfaceStaticsCheck, 0);

            // All three statics options start selected and are not loaded from the project, so
            // each new dialog shows them checked.
            this.sourceStaticsCheck.setSelected(true);
            this.receiverStaticsCheck.setSelected(true);
            this.surfaceStaticsCheck.setSelected(true);

            imagePanel = mainPanel.createGridLayoutWidget(0, strings[22], 0);
            imagePanel.addSimple(0, new JLabel(""), this.upholeCheck);
            imagePanel.addSimple(1, new JLabel(strings[18]), this.upholeOffset);
            imagePanel.addSimple(2, new JLabel(strings[25]), this.refractorVelocity);

            mainPanel.addComponent(this.applyStatics, 0);
            this.applyStatics.setSelected(true);

            // The three radio labels come from the first three enum constants in declaration
            // order.
            DelayTimeMethodType dtm0 = DelayTimeMethodType.values()[0];
            DelayTimeMethodType dtm1 = DelayTimeMethodType.values()[1];
            DelayTimeMethodType dtm2 = DelayTimeMethodType.values()[2];
            this.delayMethodGroup = new RadioGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[3], dtm0.Description, dtm1.Description, dtm2.Description);
            mainPanel.addComponent(this.delayMethodGroup, 0);

            // Offers two options; isFixedUnits reports true only when the second one, index 1, is
            // selected.
            this.timeUnitGroup = new RadioGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[42], strings[13], strings[30]);
            mainPanel.addComponent(this.timeUnitGroup, 0);

            label = new JLabel(strings[16]);
            layout = mainPanel.createVertical(0, strings[41], 0);
            layout.addComponent(label, 0);
            // The decimation field starts empty here. showDialog fills it from the project, and it
            // is parsed as an integer on OK.
            layout.addHorzPair(new JLabel(strings[2]), 0, this.decimationField, 8);

            label = new JLabel(strings[23]);
            layout = mainPanel.createVertical(0, strings[33], 0);
            layout.addComponent(this.smoothingCheck, 0);
            layout.addComponent(label, 0);
            layout.addHorzPair(new JLabel(strings[36]), 0, this.windowLength, 8);

            LinearLayoutWidget customPanel = mainPanel.createVertical(0, strings[26], 0);
            customPanel.addComponent(this.defaultRadio, 0);
            customPanel.addComponent(this.customRadio, 0);
            customPanel.addHorzPair(new JLabel(strings[29]), 0, this.customValueField, 5);
            // Putting both buttons in one ButtonGroup makes them mutually exclusive. Selecting
            // defaultRadio afterwards leaves the custom value field disabled until the user picks
            // customRadio.
            this.radioGroup.add(this.customRadio);
            this.radioGroup.add(this.defaultRadio);
            this.defaultRadio.setSelected(true);
            // Both radio buttons route to actionPerformed, whose first statement syncs the custom
            // field's enabled state with customRadio.
            this.defaultRadio.addActionListener(this);
            this.customRadio.addActionListener(this);
            this.customValueField.setEnabled(this.customRadio.isSelected());

            mainPanel.addStretch(10);
            tabs.addTab(strings[11], mainPanel);

            // Create OK and Cancel buttons.
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            panel.addComponent(this.okButton, 0);
            panel.addComponent(this.cancelButton, 0);
            panel.addStretch(10);

            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            // The constraint strings are passed to BorderLayout as region names, so each must
            // match one of its region constants or add throws.
            this.getContentPane().add(tabs, strings[39]);
            this.getContentPane().add(panel, strings[9]);
            // Application modality makes setVisible(true) in showDialog block until the dialog is
            // disposed or hidden, which is what lets callers read accepted right after it returns.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing with the window's close button only hides the dialog, so accepted stays
            // false and nothing is written to the project, just as with Cancel.
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            // pack runs before setLocationRelativeTo, so the dialog is centred on the screen at
            // its final size.
            this.pack();
            this.setTitle(strings[43]);

            this.setLocationRelativeTo(null);
        } catch (Exception e) {
            // Any failure during layout is logged and swallowed. The dialog object still exists,
            // possibly without its tabs and with null radio groups.
            ExceptionMonitor.add(e);
        }
    }

    /// <summary>
    /// Runs the dialog.
    /// </summary>
    public void showDialog() {
        try {
            this.accepted = false;

            // The project's method type and decimation are loaded into the controls on every run,
            // so edits to these two fields left from an earlier cancelled run are overwritten.
            DelayTimeMethodType dtm = this.project.getMethodType();
            int index = DelayTimeMethod.toIndex(dtm);
            this.delayMethodGroup.setSelectedIndex(index);

            int h = this.project.getDecimation();
            this.decimationField.setText(Integer.toString(h));

            // Because the dialog is modal, this call returns only after OK, Cancel or the window
            // close, so requestFocus runs once the dialog is already gone.
            this.setVisible(true);
            this.requestFocus();
            return;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
	
    public void handleGenericObjectListener(Object source, Object argument) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Runs for every action source, including OK and Cancel, and keeps the custom field's
            // enabled state equal to customRadio's selection.
            this.customValueField.setEnabled(this.customRadio.isSelected());

            if (e.getSource() == this.okButton) {
                // Only the delay method and the decimation go back to the project. Every other
                // value stays in the controls for the caller to read through the getters after
                // showDialog returns.
                int index = this.delayMethodGroup.getSelectedIndex();
                DelayTimeMethodType dtm = DelayTimeMethod.fromIndex(index);
                this.project.setMethodType(dtm);

                // Parsed with Tools_Widget.extractInteger from the text that showDialog filled in,
                // then stored on the project.
                int h = Tools_Widget.extractInteger(this.decimationField, 4, 1, 11);
                this.project.setDecimation(h);

                this.accepted = true;
                // accepted is set before dispose, which releases the window and ends the modal
                // wait in showDialog, so the caller sees true.
                this.dispose();
            }

            if (e.getSource() == this.cancelButton) {
                this.dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Filled once when the class loads, with 48 slots. The constructor takes labels, the title and
     * the layout region names from it by fixed index.
     */
    private static final String[] strings;
    static {
        // Decodes the text table: two encoded blocks of length-prefixed entries.
        String[] strs = new String[48];
        int index = 0;
        String xs = "";
        int xl = "".length();
        char delta = ' ';
        int xi = -1;
        // Applies to the first block, and is replaced when the loop moves on to the second block.
        int key = 48;
        boolean secondBlock = false;
        while (true) {
            xi++;
            // delta is the length of the entry; xi is moved one past the length character before
            // the slice is taken.
            char[] xca = xs.substring(xi, xi + delta).toCharArray();
            // Each character is XORed with key combined with a mask chosen by its position modulo
            // 7, so the mask pattern repeats every seven characters within an entry.
            for (int token = 0; token < xca.length; token++) {
                int mask;
                switch (token % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 48;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 61;
                        break;
                }
                xca[token] = (char) (xca[token] ^ (key ^ mask));
            }
            strs[index++] = new String(xca).intern();
            // After the slice, xi points at the next length character. If it is still inside the
            // block, that character becomes the next delta and another entry is read.
            xi += delta;
            if (xi < xl) {
                delta = xs.charAt(xi);
                continue;
            }
            // When a block runs out for the first time, the loop resets the source, position and
            // key for the second block; the second time, it stops.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            xs = "";
            xl = "".length();
            delta = ' ';
            xi = -1;
            key = 2;
        }
        // Assigned only after both blocks are read, so the final field always refers to the fully
        // built array.
        strings = strs;
    }
}
