/*
 * A modal two-tab Swing dialog for setting up a delay-time refraction run, whose labels and
 * default texts come from a string table built once in a static initializer. The constructor lays
 * out the widgets and wires the OK, Cancel and mode radio buttons to actionPerformed. showDialog
 * loads the uphole option and zone count from the shared RefractionContext and then blocks until
 * the user closes the dialog. Only OK writes the uphole option and zone count back and sets
 * accepted. The other choices are not stored anywhere: callers read them afterwards through the
 * getters, which query the widgets when they are called.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMode;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMode.DelayTimeOption;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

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

public class DelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected RefractionContext refraction;
    protected DelayTimeModel delayTimeModel;
    protected DelayTimeSettings delayTimeData;
    protected JTextField maxOffsetText;
    protected JTextField taperLengthText;
    protected int layerCount;
    /**
     * One entry per layer row, in the same order as firstBreakFields and secondBreakFields, so
     * index i in all three lists belongs to layer i + 1.
     */
    protected ArrayList<JCheckBox> layerCheckBoxes;
    protected ArrayList<JTextField> firstBreakFields;
    protected ArrayList<JTextField> secondBreakFields;
    protected JCheckBox heightCorrectionBox;
    protected JTextField datumShiftText;
    protected JTextField frequencyText;
    protected JTextField delayFactorText;
    protected JCheckBox offsetCorrectionBox;
    protected JCheckBox useUpholeBox;
    protected JCheckBox previousModelBox;
    protected JTextField zoneCountText;
    protected JCheckBox staticsBox;
    protected JTextField replacementVelocityText;
    protected ChoiceWidget2 upholeModeSelector;
    protected ChoiceWidget2 perShotSelector;
    protected JRadioButton manualRadio;
    protected JRadioButton autoRadio;
    protected ButtonGroup modeGroup;
    protected JTextField windowText;
    protected JCheckBox weatheringBox;
    protected JCheckBox elevationBox;
    protected JCheckBox staticBox;
    protected JButton okButton;
    protected JButton cancelButton;
    /**
     * Set true only by the OK handler and reset to false at the start of each showDialog, so
     * callers can check it once showDialog returns.
     */
    public boolean accepted;
    /**
     * Filled once by the static initializer and indexed by position for every label and default
     * text the constructor uses.
     */
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table in two segments with different keys.
    static {
        // Sized for both segments together; the second segment keeps writing at the count the
        // first one returns.
        String[] decoded = new String[50];
        int count = 0;
        count = decodeSegment("", 22, 122, decoded, count);
        decodeSegment("", 23, 78, decoded, count);
        strings = decoded;
    }

    /**
     * Splits data into chunks and decodes each one into out, starting at slot count, and returns
     * the next free slot. The first chunk has length firstLength; every later chunk is preceded by
     * one char whose code is that chunk's length. Reading stops once pos reaches the end of data.
     */
    private static int decodeSegment(String data, int firstLength, int key, String[] out, int count) {
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            out[count++] = decodeChunk(data.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos >= data.length()) {
                return count;
            }
            // The char just after a chunk gives the next chunk's length, and pos++ skips past that
            // char.
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    /**
     * XORs each char with key ^ mask, where mask cycles through seven constants by position, so
     * index 7 uses the same mask as index 0. The result is interned.
     */
    private static String decodeChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 51;
                    break;
                case 4:
                    mask = 49;
                    break;
                case 5:
                    mask = 111;
                    break;
                default:
                    mask = 93;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public boolean isOffsetCorrected() {
        return this.offsetCorrectionBox.isSelected();
    }

    public double getDelayFactor() {
        // The field is read at call time, so the value reflects whatever the user typed, even
        // after the dialog has closed.
        return Tools_Widget.extractDouble(this.delayFactorText, 2.0, 1.0, 100.0);
    }

    /**
     * Takes a 1-based layer number and clamps it to a valid list index. With layerCount 6, layer 0
     * becomes -1 and then 0, and layer 9 becomes 8 and then 5.
     */
    public boolean isLayerEnabled(int layer) {
        --layer;
        layer = Math.max(0, layer);
        layer = Math.min(this.layerCount - 1, layer);
        return this.layerCheckBoxes.get(layer).isSelected();
    }

    /**
     * Uses the same 1-based clamping as isLayerEnabled, so out-of-range layer numbers read the
     * first or last row instead of throwing.
     */
    public double getFirstBreakTime(int layer) {
        --layer;
        layer = Math.max(0, layer);
        layer = Math.min(this.layerCount - 1, layer);
        return Tools_Widget.extractDouble(this.firstBreakFields.get(layer), 1000.0, 10.0, 30000.0);
	}

    public double getSecondBreakTime(int layer) {
        --layer;
        layer = Math.max(0, layer);
        layer = Math.min(this.layerCount - 1, layer);
        return Tools_Widget.extractDouble(this.secondBreakFields.get(layer), 1000.0, 10.0, 30000.0);
	}

    /**
     * Keys run from 1 to layerCount so they match the 1-based argument of the per-layer getters.
     * Entries are added only while guard is null; otherwise an empty table is returned.
     */
    public Hashtable<Integer, Boolean> getLayerEnabledMap() {
        Hashtable<Integer, Boolean> map = new Hashtable();
        String[] guard = StringTable.getStrings();

        for(int index = 0; index < this.layerCount && guard == null; ++index) {
            map.put(index + 1, this.layerCheckBoxes.get(index).isSelected());
        }

        return map;
    }

    /**
     * Calls getFirstBreakTime with index + 1 to convert the 0-based loop index back into the
     * 1-based layer number that method expects.
     */
    public Hashtable<Integer, Double> getFirstBreakTimeMap() {
        String[] guard = StringTable.getStrings();
        Hashtable map = new Hashtable();

        for(int index = 0; index < this.layerCount && guard == null; ++index) {
            map.put(index + 1, this.getFirstBreakTime(index + 1));
        }

        return map;
    }

    /**
     * Built the same way as getFirstBreakTimeMap, but reads the second-break column.
     */
    public Hashtable<Integer, Double> getSecondBreakTimeMap() {
        Hashtable map = new Hashtable();
        String[] guard = StringTable.getStrings();

        for(int index = 0; index < this.layerCount && guard == null; ++index) {
            map.put(index + 1, this.getSecondBreakTime(index + 1));
        }

        return map;
    }

    public boolean isUseUphole() {
        return this.useUpholeBox.isSelected();
    }

    public boolean isRemoveStatics() {
        return this.weatheringBox.isSelected();
    }

    public boolean isApplyElevation() {
        return this.staticBox.isSelected();
    }

    public boolean isApplyWeathering() {
        return this.elevationBox.isSelected();
    }

    public boolean isManualMode() {
        return this.manualRadio.isSelected();
    }

    public double getWindowLength() {
        return Tools_Widget.extractDouble(this.windowText, 20.0, 1.0, 1000.0);
    }

    public boolean isCorrectOffsets() {
        return this.staticsBox.isSelected();
    }

    public double getReplacementVelocity() {
        return Tools_Widget.extractDouble(this.replacementVelocityText, 30.0, 5.0, 1000.0);
    }

    public boolean isUsePreviousModel() {
        return this.previousModelBox.isSelected();
    }

    public double getMaxOffset() {
        return Tools_Widget.extractDouble(this.maxOffsetText, 1000.0, 1.0, 20000.0);
    }

    public double getTaperLength() {
        return Tools_Widget.extractDouble(this.taperLengthText, 30.0, 1.0, 100.0);
    }

    public double getCutoffFrequency() {
        return Tools_Widget.extractDouble(this.frequencyText, 1000.0, 100.0, 8000.0);
    }

    public double getDatumShift() {
        return Tools_Widget.extractDouble(this.datumShiftText, 0.0, 0.0, 500.0);
    }

    public boolean isUseHeightCorrection() {
        return this.heightCorrectionBox.isSelected();
    }

    /**
     * The indexes are hard-coded here, while showDialog and the OK handler convert through
     * DelayTimeMode.toIndex and fromIndex, so reordering the choices needs both places kept in
     * step. Index 1 gives JustUseUpholeTime, index 2 gives None, and any other index, including 0
     * or -1, gives SoftwareDeterminesBest.
     */
    public DelayTimeOption getUpholeMode() {
        if (this.upholeModeSelector.getSelectedIndex() == 1) {
            return DelayTimeOption.JustUseUpholeTime;
        } else {
            return this.upholeModeSelector.getSelectedIndex() == 2 ? DelayTimeOption.None : DelayTimeOption.SoftwareDeterminesBest;
        }
    }

    /**
     * Index 1 of the per-shot selector means true. A failure is passed to ExceptionMonitor and
     * reported as false.
     */
    public boolean isUsePerShot() {
        try {
            return this.perShotSelector.getSelectedIndex() == 1;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * The widgets are created with their table texts before the try block, so the getters have
     * non-null fields to read even if the layout code below throws. Any exception is passed to
     * ExceptionMonitor and construction still returns, possibly leaving the dialog partly built.
     */
    public DelayTimeDialog(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
        String[] text = strings;
        this.maxOffsetText = new JTextField(text[34]);
        String[] guard = StringTable.getStrings();
        this.taperLengthText = new JTextField(text[39]);
        // Fixes the number of layer rows, and the 1-based layer numbers, at six.
        this.layerCount = 6;
        this.layerCheckBoxes = new ArrayList();
        this.firstBreakFields = new ArrayList();
        this.secondBreakFields = new ArrayList();
        this.heightCorrectionBox = new JCheckBox(text[26]);
        this.datumShiftText = new JTextField(text[27]);
        this.frequencyText = new JTextField(text[11]);
        this.delayFactorText = new JTextField(text[32]);
        this.offsetCorrectionBox = new JCheckBox(text[42]);
        this.useUpholeBox = new JCheckBox(text[33]);
        this.previousModelBox = new JCheckBox(text[37]);
        this.zoneCountText = new JTextField("");
        this.staticsBox = new JCheckBox(text[31]);
        this.replacementVelocityText = new JTextField(text[7]);
        this.manualRadio = new JRadioButton(text[3]);
        this.autoRadio = new JRadioButton(text[9]);
        this.modeGroup = new ButtonGroup();
        this.windowText = new JTextField(text[43]);
        this.weatheringBox = new JCheckBox(text[48]);
        this.elevationBox = new JCheckBox(text[40]);
        this.staticBox = new JCheckBox(text[38]);
        this.okButton = new JButton(text[5]);
        this.cancelButton = new JButton(text[15]);
        this.accepted = false;

        try {
            JTabbedPane tabs = new JTabbedPane();
            // The dialog works on the shared RefractionContext. showDialog and actionPerformed
            // read and write the uphole option and zone count through this reference.
            this.refraction = RefractionContext.getInstance();
            this.delayTimeModel = this.refraction.getDelayTimeModel();
            this.delayTimeData = this.delayTimeModel.getSettings();
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget page = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            GridLayoutWidget grid = page.createGridLayoutWidget(0, text[44], 0);
            int row = 0;
            grid.addSimple(row++, new JLabel(text[35]), this.maxOffsetText);
            grid.addSimple(row++, new JLabel(text[16]), this.taperLengthText);
            grid.addSimple(row++, new JLabel(""), this.offsetCorrectionBox);
            grid.addSimple(row++, new JLabel(text[45]), this.delayFactorText);
            grid = page.createGridLayoutWidget(0, text[23], 0);
            // Row 0 of the layer grid holds the two column headers, which is why the layer rows
            // start at row 1.
            grid.createLabel(text[24], 0, 1);
            grid.createLabel(text[20], 0, 2);
            row = 1;

            // A non-null string table ends the layer rows and skips the rest of the first tab
            layers:
            {
                // Each pass adds one row: the layer checkbox in column 0, the first-break field in
                // column 1 and the second-break field in column 2. The widgets are also stored in
                // the three lists that the getters index.
                for(int layer = 0; layer < this.layerCount; ++layer) {
                    String number = String.valueOf(layer + 1);
                    String label = text[46] + number;
                    JCheckBox layerBox = new JCheckBox(label);
                    JTextField firstBreakField = new JTextField(text[11]);
                    JTextField secondBreakField = new JTextField(text[28]);
                    this.layerCheckBoxes.add(layerBox);
                    this.firstBreakFields.add(firstBreakField);
                    this.secondBreakFields.add(secondBreakField);
                    grid.addComponent(layerBox, row, 0);
                    grid.addComponent(firstBreakField, row, 1);
                    grid.addComponent(secondBreakField, row, 2);
                    ++row;
                    if (guard != null) {
                        break layers;
                    }
                }

                grid = page.createGridLayoutWidget(0, text[8], 0);
                row = 0;
                grid.addComponent(this.useUpholeBox, row++, 0);
                // Uphole use starts switched on. When the loop above breaks early this step is
                // skipped, and so is adding the first tab.
                this.useUpholeBox.setSelected(true);
                page.addStretch(10);
                tabs.addTab(text[36], page);
            }

            page = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            LinearLayoutWidget group = page.createVertical(0, text[13], 0);
            group.addComponent(this.weatheringBox, 0);
            group.addComponent(this.elevationBox, 0);
            group.addComponent(this.staticBox, 0);
            this.weatheringBox.setSelected(true);
            this.elevationBox.setSelected(true);
            this.staticBox.setSelected(true);
            grid = page.createGridLayoutWidget(0, text[12], 0);
            grid.addSimple(0, new JLabel(""), this.heightCorrectionBox);
            grid.addSimple(1, new JLabel(text[25]), this.datumShiftText);
            grid.addSimple(2, new JLabel(text[41]), this.frequencyText);
            page.addComponent(this.previousModelBox, 0);
            this.previousModelBox.setSelected(true);
            // The selector shows the descriptions of the first three DelayTimeOption values in
            // enum order. Its index therefore has to match the mapping in getUpholeMode and
            // DelayTimeMode.
            this.upholeModeSelector = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical, text[29], DelayTimeOption.values()[0].Description, DelayTimeOption.values()[1].Description, DelayTimeOption.values()[2].Description);
            page.addComponent(this.upholeModeSelector, 0);
            this.perShotSelector = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical, text[10], text[30], text[47]);
            page.addComponent(this.perShotSelector, 0);
            JLabel note = new JLabel(text[17]);
            group = page.createVertical(0, text[2], 0);
            group.addComponent(note, 0);
            group.addHorzPair(new JLabel(text[18]), 0, this.zoneCountText, 8);
            note = new JLabel(text[49]);
            group = page.createVertical(0, text[4], 0);
            group.addComponent(this.staticsBox, 0);
            group.addComponent(note, 0);
            group.addHorzPair(new JLabel(text[1]), 0, this.replacementVelocityText, 8);
            LinearLayoutWidget modeBox = page.createVertical(0, text[0], 0);
            modeBox.addComponent(this.autoRadio, 0);
            modeBox.addComponent(this.manualRadio, 0);
            // The window length field sits with the mode radios because it only applies to manual
            // mode.
            modeBox.addHorzPair(new JLabel(text[21]), 0, this.windowText, 5);
            this.modeGroup.add(this.manualRadio);
            this.modeGroup.add(this.autoRadio);
            // Auto mode is the default. The window field is enabled to match, and actionPerformed
            // re-syncs it on every button event.
            this.autoRadio.setSelected(true);
            this.autoRadio.addActionListener(this);
            this.manualRadio.addActionListener(this);
            this.windowText.setEnabled(this.manualRadio.isSelected());
            page.addStretch(10);
            tabs.addTab(text[22], page);
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addComponent(this.okButton, 0);
            buttons.addComponent(this.cancelButton, 0);
            buttons.addStretch(10);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            // The table strings passed here serve as BorderLayout constraints placing the tabs and
            // the button row.
            this.getContentPane().add(tabs, text[6]);
            this.getContentPane().add(buttons, text[19]);
            // Application modality makes setVisible(true) in showDialog block until the dialog is
            // hidden or disposed.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // A value of 1 is WindowConstants.HIDE_ON_CLOSE, so closing the window hides the
            // dialog without going through the OK handler, and accepted stays false.
            this.setDefaultCloseOperation(1);
            this.pack();
            this.setTitle(text[14]);
            this.setLocationRelativeTo(null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Resets accepted and refreshes the two values that are stored on RefractionContext from its
     * current state, so reopening the dialog shows what was last committed. Because the dialog is
     * modal, setVisible returns only after it closes, and requestFocus runs after that.
     */
    public void showDialog() {
        try {
            this.accepted = false;
            DelayTimeOption option = this.refraction.getUpholeOption();
            int index = DelayTimeMode.toIndex(option);
            this.upholeModeSelector.setSelectedIndex(index);
            // The zone count is copied into the text field as plain text. The OK handler parses it
            // back and limits it.
            this.zoneCountText.setText(Integer.toString(this.refraction.getZoneCount()));
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public void handleGenericObjectListener(Object source, Object value) {
    }

    /**
     * Every button event first re-syncs the window field with the manual radio. OK then commits
     * the uphole option and the parsed zone count to RefractionContext, sets accepted and disposes
     * the dialog; because OK is not the cancel button, the next check returns. Cancel only
     * disposes, leaving accepted false. Radio events end at that same check.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            this.windowText.setEnabled(this.manualRadio.isSelected());
            if (event.getSource() == this.okButton) {
                int selected = this.upholeModeSelector.getSelectedIndex();
                DelayTimeOption option = DelayTimeMode.fromIndex(selected);
                this.refraction.setUpholeOption(option);
                // The zone count goes through Tools_Widget.extractInteger with 4, 1 and 11 before
                // it is stored.
                int zoneCount = Tools_Widget.extractInteger(this.zoneCountText, 4, 1, 11);
                this.refraction.setZoneCount(zoneCount);
                this.accepted = true;
                this.dispose();
            }
            if (event.getSource() != this.cancelButton) {
                return;
            }

            this.dispose();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

}
