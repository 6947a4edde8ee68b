/*
 * Builds a horizontal split pane that drives an FwiInversion model. The left side holds tabs for
 * choosing a model directory, setup, export options, running the inversion and a shot list; the
 * right side holds a receiver model view and a two-tab profile plot. Picking a directory builds an
 * FwiInversion and stores it in the RefractionProject singleton, after which refreshInfo fills the
 * summary labels and redraws both ModelDisplayPanel views. A selection made through the
 * DialHandler on the source map leads to refreshTomography, and export writes a computed column
 * into the shot and receiver tables and logs the settings to the inversion history. Shared state
 * is the project singleton, the suppressEvents flag and a static mode value that several loops
 * check to stop early.
 */
package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.GridGeometry;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.FWI.FwiInversion;
import com.BrasaLin.Refraction.FWI.FwiInversion.FwiStation;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Refraction.Tomography.TomographyProfile;
import com.BrasaLin.Windows.ApplicationFrames.TabDescriptor;
import com.BrasaLin.Windows.Java2D.AxisOrientation.AxisDirection;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotTabs;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DialHandler;
import com.BrasaLin.Windows.Refraction.Tomography.EikonalModelRunner;
import com.BrasaLin.Windows.Shared.ValueChangeNotifier;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class FwiControlPanel extends JSplitPane implements ActionListener, 
                        GenericObjectListener.Listener,
                        ItemListener,
                        Messenger.Listener, ValueChangeNotifier.ValueChangeListener,
                        TabDescriptor 
{

    //////////////////////////////////////////

    private static final String[] strings;

    // Texts are stored XOR-encoded; every entry after the first of a block is preceded by its length.
    static {
        // Sets the static mode to 0 before any other code reads it; with 0, modeCode() yields 91
        // and getMode() yields 0, so the directory loop, the offset loop and writeTable all run to
        // completion.
        setMode(0);
        // Sized to 96 because every text in this class is looked up by a fixed index up to 95.
        String[] decoded = new String[96];
        int count = 0;
        String[] blocks = { "", "" };
        int[] firstLengths = { 7, 8 };
        int[] keys = { 59, 61 };
        int[] mask = { 118, 109, 72, 1, 115, 110, 63 };
        // Each block is walked from its start: read a run of `length` characters, decode it, then
        // take the next run's length from the single character that follows.
        for(int part=0; part<blocks.length; part++) {
            String block = blocks[part];
            int length = firstLengths[part];
            int pos = 0;
            while(true) {
                // A run must fit inside the block; a length character pointing past the end makes
                // substring throw and aborts class loading.
                char[] chars = block.substring(pos, pos + length).toCharArray();
                // The key for each character combines the block's key with a seven-entry mask
                // cycled by position, so the character at position 9 uses mask[2], just as the one
                // at position 2 does.
                for(int i=0; i<chars.length; i++)
                    chars[i] = (char)(chars[i] ^ (keys[part] ^ mask[i % 7]));
                // Each decoded run fills the next slot in order, so a table index is its run's
                // position across both blocks.
                decoded[count++] = new String(chars).intern();
                pos += length;
                // Stops when the run just read ends at or beyond the block's end; otherwise the
                // character at pos is read as the next run's length and skipped.
                if(pos >= block.length()) break;
                length = block.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
    }

    //////////////////////////////////////////

    public @Override boolean isCloseable() { return true; }

    /**
     * Tab texts come from the decoded table by fixed index.
     */
    public @Override String getSubtitle() { return strings[31]; }
    public @Override String getTitle() { return strings[81]; }
    public @Override String getTooltip() { return strings[51]; }
    
    //////////////////////////////////////////

    protected ModelDisplayPanel sourcePanel = new ModelDisplayPanel(true);
    /**
     * The receiver view is placed in the right-hand tabs, while sourcePanel goes into the
     * directory tab and also carries the selection handler.
     */
    protected ModelDisplayPanel receiverPanel = new ModelDisplayPanel(false);
    protected PlotTabs resultPlot;

    /**
     * Receives the point selection made on the source map; its start and end coordinates feed
     * refreshTomography.
     */
    protected DialHandler selectionHandler = new DialHandler();

    protected JButton tomoButton;
    protected ComboStringListWrapper directoryCombo = new ComboStringListWrapper();
    /**
     * Starts true so directory-combo notifications are ignored until refreshDirectories has filled
     * the list and cleared the flag.
     */
    protected boolean suppressEvents = true;

    protected JLabel xSpacingLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel zSpacingLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel shotCountLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel receiverCountLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel sampleCountLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel memoryLabel = new JLabel("", SwingConstants.RIGHT);

    protected JTextField modelNameField = new JTextField(strings[86]);
    protected JTextField gridSpacingField = new JTextField(strings[5]);
    protected JTextField offsetField = new JTextField(strings[61]);
    protected JTextField timeField = new JTextField(strings[21]);
    protected JButton loadButton;

    protected JTextField stepField = new JTextField("");

    protected JButton refreshButton;
    protected ComboStringListWrapper columnCombo;

    protected JTextField traceCountField = new JTextField(strings[80]);
    protected JTextField thresholdField = new JTextField(strings[25]);

    protected JCheckBox enableFilterBox = new JCheckBox(strings[63]);

    /**
     * Holds the shot list's entries; clearList empties it after every refresh, inversion run and
     * export.
     */
    protected DefaultListModel<String> shotListModel = new DefaultListModel<String>(); 
    protected JList<String> shotList = new JList<String>(); 
    protected JButton clearButton, runButton;

    protected JTextField dampingField = new JTextField(strings[71]);
    protected JCheckBox autoStartBox = new JCheckBox(strings[19]);

    /**
     * Groups the two radio buttons so only one is selected; which one is selected decides how
     * writeTable picks each row's velocity limit.
     */
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected JRadioButton offsetModeRadio = new JRadioButton(strings[8]);
    protected JRadioButton velocityModeRadio = new JRadioButton(strings[14]);
    protected JButton exportButton;
    protected JLabel statusLabel = new JLabel(" ");
    protected JTextField outputNameField = new JTextField(strings[15]);
    protected JTextField maxVelocityField = new JTextField(strings[84]); 
    protected JTextField minVelocityField = new JTextField(strings[24]);
    protected JTextField minDepthField = new JTextField(strings[33]);
    protected JTextField maxDepthField = new JTextField(strings[2]);
    protected JCheckBox exportBox = new JCheckBox(strings[77]);

    protected JCheckBox smoothBox = new JCheckBox(strings[47]);
    protected JTextField smoothField = new JTextField("");
    protected JCheckBox reverseBox = new JCheckBox(strings[41]);
    protected JTextField reverseField = new JTextField(strings[42]);

    //////////////////////////////////////////

    protected class ModelDisplayPanel extends LinearLayoutWidget implements ActionListener, ItemListener
    {
        /**
         * One model view: a type combo picks what to draw, and valueCombo or valueField supplies
         * the shot, receiver or depth. Its text table is built the same way as the outer one.
         */
        private static final String[] panelStrings;

        // Same encoding as the outer table, with its own keys.
        static {
            String[] decoded = new String[11];
            int count = 0;
            String[] blocks = { "", "" };
            int[] firstLengths = { 8, 4 };
            int[] keys = { 58, 23 };
            int[] mask = { 56, 125, 120, 114, 19, 80, 71 };
            for(int part=0; part<blocks.length; part++) {
                String block = blocks[part];
                int length = firstLengths[part];
                int pos = 0;
                while(true) {
                    char[] chars = block.substring(pos, pos + length).toCharArray();
                    for(int i=0; i<chars.length; i++)
                        chars[i] = (char)(chars[i] ^ (keys[part] ^ mask[i % 7]));
                    decoded[count++] = new String(chars).intern();
                    pos += length;
                    if(pos >= block.length()) break;
                    length = block.charAt(pos);
                    pos++;
                }
            }
            panelStrings = decoded;
        }

        /**
         * Canvas holding the drawn grid and overlays; updateDisplay rebuilds its contents from
         * scratch on each call.
         */
        public CanvasHolder displayMap;
        public JComboBox<String> typeCombo = new JComboBox<String>();
        public JComboBox<String> valueCombo = new JComboBox<String>();
        public JTextField valueField = new JTextField("");
        public JCheckBox overlayBox = new JCheckBox(panelStrings[5]);
        public JCheckBox gridBox = new JCheckBox(panelStrings[1]);
        public JButton applyButton;

        /**
         * While true, item events from the combos are ignored so programmatic changes do not
         * trigger redraws.
         */
        public boolean updating = false;

        //////////////////////////////////////////

        public ModelDisplayPanel(boolean sourcePanel)
        { 
            // The whole layout is built inside one try, so a failure leaves the panel partly built
            // and is only reported to ExceptionMonitor.
            super(Direction.Vertical, 0, null); try {

            LinearLayoutWidget typeRow = createHorizontal(0, null, 0);
            typeRow.addComponent(typeCombo,0);
            typeRow.addComponent(new JLabel(panelStrings[6]),0);
            typeRow.addComponent(valueCombo,2);
            typeRow.addComponent(new JLabel(panelStrings[7]),0);
            typeRow.addComponent(valueField,2);

            // Item order matters: index 0 draws the whole velocity grid, 1 a shot, 2 a receiver
            // and 3 a depth, matching the checks in updateDisplay.
            typeCombo.addItem(panelStrings[8]);
            typeCombo.addItem(panelStrings[2]);
            typeCombo.addItem(panelStrings[10]);
            typeCombo.addItem(panelStrings[4]);
            typeCombo.setSelectedIndex(0);
            typeCombo.addItemListener(this);
            valueCombo.addItemListener(this);

            valueField.addActionListener(this);
            // The depth field is only active for type 3, and the value combo only for types 1 and
            // 2; itemStateChanged repeats this rule after each change.
            valueField.setEnabled(typeCombo.getSelectedIndex() == 3);
            valueCombo.setEnabled
                        (typeCombo.getSelectedIndex() == 1 
                        || typeCombo.getSelectedIndex() == 2);
            
            LinearLayoutWidget checkRow = createHorizontal(0, null, 0);
            checkRow.addComponent(gridBox,0);
            gridBox.addActionListener(this);
            checkRow.addComponent(overlayBox,0);
            overlayBox.addActionListener(this);
            // Like both check boxes, the apply button leads to actionPerformed, which just
            // redraws.
            applyButton = checkRow.createButton(panelStrings[3], this, 0);
            checkRow.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(typeRow,-2,null,true);
            Tools_FontChanger.changeSizeOfFont(checkRow,-2,null,true);

            displayMap = new CanvasHolder(true);
            displayMap.setAxes(true,true);
            displayMap.setGrid(true,true);
            addComponent(displayMap,10);
            
            } 
            catch(Exception e) { ExceptionMonitor.add(e); } 
        }

        //////////////////////////////////////////

        public void refreshOffsets()
        { 
            // Read before the try so a mode of nonzero (code 0) cuts the fill short below.
            int code = modeCode();
            
        try {
            
            FwiInversion inversion = RefractionProject.getInstance().getInversion();
            // The combo is emptied even when no inversion is loaded, so stale offsets never
            // remain.
            valueCombo.removeAllItems();
            if(inversion == null) return;
            
            // Offsets step by the Z spacing from the start offset, for example start 0 and spacing
            // 2.5 give 0.0, 2.5, 5.0 for three samples.
            for(int i=0; i<inversion.getSampleCount(); i++) {
                double offset = inversion.getOffsetStart() + i * inversion.getZSpacing();
                valueCombo.addItem(Double.toString(offset));
                // When code is 0, only the first offset is added and the method returns before
                // selecting it.
                if(code == 0) return;
            }
            
            // Selects the first entry; with zero samples the combo is empty and this throws, which
            // the catch reports.
            valueCombo.setSelectedIndex(0);

        } catch(Exception e) { ExceptionMonitor.add(e); } }

        //////////////////////////////////////////
        
        public void updateDisplay()
        { try {
            
            FwiInversion inversion = RefractionProject.getInstance().getInversion();
            
            PlotCanvas canvas = displayMap.getCanvas();
            // Every drawing pass is bracketed by begin and end, including the early exit when no
            // inversion is loaded, which leaves an empty canvas.
            canvas.begin();
            
            if(inversion == null) {
                canvas.end();
                return;
            }
          
            GridGeometry grid = null;

            // Only one of the four checks matches the selected type; any other index leaves grid
            // null and nothing is drawn for the model.
            if(typeCombo.getSelectedIndex() == 0) {
                grid = inversion.getVelocityGrid();
            }

            if(typeCombo.getSelectedIndex() == 1) {
                // The selected combo index is passed as the shot index, so it relies on
                // refreshOffsets having filled the combo in sample order.
                int index = valueCombo.getSelectedIndex();
                grid = inversion.getVelocityAtShot(index);
            }

            if(typeCombo.getSelectedIndex() == 2) { 
                int index = valueCombo.getSelectedIndex();
                grid = inversion.getVelocityAtReceiver(index);
            }

            if(typeCombo.getSelectedIndex() == 3) {
                // The depth field's text is converted to a float before being handed to the
                // inversion.
                float depth = (float) Tools_Widget.extractDouble(valueField, 0, 0,100000);
                grid = inversion.getVelocityAtDepth(depth);
            }
            
            // The grid is marked visible before being added so it shows on this pass.
            if(grid != null) {
                grid.visible = true;
                canvas.add(grid,0);
            }

            // Overlay loading errors are printed and skipped, so a missing overlay never stops the
            // model from drawing.
            if(overlayBox.isSelected()) try {
                canvas.add(ColumnNames.loadOverlay(panelStrings[9]),0);
            } catch(Exception e) { e.printStackTrace(); }

            if(gridBox.isSelected()) try {
                canvas.add(ColumnNames.loadOverlay(panelStrings[0]),0);
            } catch(Exception e) { e.printStackTrace(); }

            // Basemap orientation is set just before end so the axes apply to everything added
            // above.
            canvas.getAxes().setDirection(AxisDirection.Basemap);
            canvas.end();
            
        } catch(Exception e) { ExceptionMonitor.add(e); } }

        //////////////////////////////////////////
        
        @Override public void itemStateChanged(ItemEvent event) {
        try {
            // Enabling still follows the selected type, and only changes from the two combos cause
            // a redraw.
            if(updating) return;
            valueField.setEnabled(typeCombo.getSelectedIndex() == 3);
            valueCombo.setEnabled
                        (typeCombo.getSelectedIndex() == 1 
                        || typeCombo.getSelectedIndex() == 2);
            if(event.getSource() == typeCombo) updateDisplay();
            if(event.getSource() == valueCombo) updateDisplay();
        } catch(Exception e) { ExceptionMonitor.add(e); } }

        //////////////////////////////////////////
    
        @Override public void actionPerformed(ActionEvent event) {
        try {
            // Every action source in this panel, the value field, both check boxes and the apply
            // button, just redraws.
            updateDisplay();
        } catch(Exception e) { ExceptionMonitor.add(e); } }

        //////////////////////////////////////////

    }

    /**
     * Lists the trace table's columns that match a fixed filter string; the panel registers as
     * listener, but handleGenericObjectListener acts only on selectionHandler and directoryCombo,
     * so choices here have no effect. Returns null on failure.
     */
    protected ComboStringListWrapper createColumnCombo() { try {

        ComboStringListWrapper combo = new ComboStringListWrapper(strings[89]);
        ITraceTable table = 
            RefractionProject.getInstance().getTraceData().traceTable();
        ArrayList<String> columns = table.columns(strings[69]);
        combo.setStringArray(columns);
        combo.listener().addListener(this);
        return combo;
        
        } catch(Exception e) { ExceptionMonitor.add(e); return null; } }

    //////////////////////////////////////////
    
    protected JComponent createResultTabs()
    { try {

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(strings[90], receiverPanel);
        // Two plot tabs, which refreshTomography fills as tab 0 and tab 1.
        resultPlot = new PlotTabs(2);
        tabs.addTab(strings[95], resultPlot);
        return tabs;
        
    } catch(Exception e) { ExceptionMonitor.add(e); return null; } }

    //////////////////////////////////////////

    public FwiControlPanel() { super(JSplitPane.HORIZONTAL_SPLIT);
    try {

        // The left panel is built first because createDirectoryPanel wires directoryCombo and the
        // selection handler before any model is loaded.
        setLeftComponent(createLeftPanel());
        setRightComponent(createResultTabs());
        Messenger.singleton().addListener(this);

        // Fills the directory list with events muted, then loads the selected entry explicitly,
        // since the notification from filling the list was ignored.
        refreshDirectories();
        loadSelectedModel();
        
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////
    
    protected JComponent createLeftPanel()
    { try {
        
        // Tab order: directory, setup, options, inversion, shot list.
        JTabbedPane tabs = new JTabbedPane();
        
        tabs.addTab(strings[39],
            createDirectoryPanel());
        tabs.addTab(strings[35],
            createSetupPanel());
        tabs.addTab(strings[55],
            createOptionsPanel());
        tabs.addTab(strings[12],
            createInversionPanel());
        tabs.addTab(strings[34],
            createListPanel());
            
        return tabs;

    } catch(Exception e) { ExceptionMonitor.add(e); return null; } }

    //////////////////////////////////////////
    
    protected JComponent createListPanel()
    { try {

        LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
        // The clear button is handled by the outer actionPerformed, which empties the shot list.
        clearButton = layout.createButton(strings[3], this, 0);
        layout.addComponent(new JScrollPane(shotList), 10);
        return layout;

    } catch(Exception e) { ExceptionMonitor.add(e); return null; } }

    //////////////////////////////////////////

    protected void clearList()
    { try {

        shotListModel.clear();

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////

    protected JComponent createOptionsPanel()
    { try {
        
        LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
        
        GridLayoutWidget grid;
        int r;

        // The radios share one listener; selecting either flips which of the minimum and maximum
        // velocity fields is editable.
        modeGroup.add(offsetModeRadio);
        modeGroup.add(velocityModeRadio);
        offsetModeRadio.setSelected(true);
        offsetModeRadio.addActionListener(this);
        velocityModeRadio.addActionListener(this);

        grid = layout.createGridLayoutWidget(3, strings[28], 0);
        r = 0;
        grid.addSimple(r++, offsetModeRadio, minVelocityField);
        grid.addSimple(r++, velocityModeRadio, maxVelocityField);
        // The minimum field is editable only while the offset radio is selected, and the maximum
        // field only while the velocity radio is; both start that way with the offset radio on.
        minVelocityField.setEnabled(offsetModeRadio.isSelected());
        maxVelocityField.setEnabled(velocityModeRadio.isSelected());

        grid = layout.createGridLayoutWidget(0, strings[22], 0);
        r = 0;
        grid.addSimple(r++, new JLabel(strings[53]), minDepthField);
        grid.addSimple(r++, new JLabel(strings[82]), maxDepthField);

        LinearLayoutWidget subLayout;

        subLayout = layout.createVertical(0, strings[72], 0);
        subLayout.addComponent(new JLabel(strings[37],SwingConstants.CENTER),0);
        subLayout.addComponent(smoothBox,0);
        // Smoothing starts on and reversal starts off; writeTable reads both boxes when exporting.
        smoothBox.setSelected(true);
        subLayout.addHorzPair(new JLabel(strings[67]),0, smoothField,10);

        subLayout = layout.createVertical(0, strings[76], 0);
        subLayout.addComponent(new JLabel(strings[29],SwingConstants.CENTER),0);
        subLayout.addComponent(reverseBox,0);
        reverseBox.setSelected(false);
        subLayout.addHorzPair(new JLabel(strings[65]),0, reverseField,10);

        layout.addHorzPair(new JLabel(strings[52]),0, outputNameField,10);
        layout.addComponent(exportBox,0);
        // Leads to exportTables through the outer actionPerformed.
        exportButton = layout.createButton(strings[45], this, 0);
        layout.addComponent(statusLabel,0);
        layout.addStretch(10);
        return layout;

    } catch(Exception e) { ExceptionMonitor.add(e); return null; } }

    //////////////////////////////////////////
    
    protected JComponent createSetupPanel()
    { try {
        
        LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);

        loadButton = new JButton(strings[32]);
        loadButton.addActionListener(this);
        refreshButton = new JButton(strings[17]);
        refreshButton.addActionListener(this);

        // Built here so it exists before the grid rows below reference it.
        columnCombo = createColumnCombo();

        GridLayoutWidget grid;
        int r;

        grid = layout.createGridLayoutWidget(3, strings[68], 0);
        r = 0;
        grid.addSimple(r++, new JLabel(" "), enableFilterBox);
        grid.addSimple(r++, new JLabel(strings[4]), traceCountField);
        grid.addSimple(r++, new JLabel(strings[73]), thresholdField);

        grid = layout.createGridLayoutWidget(3, strings[48], 0);
        r = 0;
        grid.addSimple(r++, new JLabel(strings[56]), modelNameField);
        grid.addSimple(r++, new JLabel(strings[88]), gridSpacingField);
        grid.addSimple(r++, new JLabel(strings[83]), offsetField);
        grid.addSimple(r++, new JLabel(strings[57]), timeField);
        grid.addSimple(r++, new JLabel(strings[23]), columnCombo);
        grid.addSimple(r++, new JLabel(" "), loadButton);
        grid.addSimple(r++, new JLabel(strings[75]), stepField);
        grid.addSimple(r++, new JLabel(" "), refreshButton);

        // On machines reporting two or fewer processors, the refresh button and step field are
        // disabled and a red warning spanning two columns is added beneath them.
        int processors = Runtime.getRuntime().availableProcessors();
        
        if (processors <= 2) {
            refreshButton.setEnabled(false);
            stepField.setEnabled(false);
            JLabel warning = new JLabel(strings[91]);
            warning.setForeground(Color.RED);
            grid.addComponent(warning, r++, 0, 1.0,1.0, 1,2);
        }
        
        layout.addStretch(10);
        return layout;
        
    } catch(Exception e) { ExceptionMonitor.add(e); return null; } }

    //////////////////////////////////////////
    
    protected JComponent createInversionPanel()
    { try {
        
        LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);
        LinearLayoutWidget subLayout = layout.createVertical(0, strings[7], 0);

        JLabel warning = new JLabel(strings[13], SwingConstants.CENTER);
        warning.setForeground(Color.RED);
        subLayout.addComponent(warning, 0);

        subLayout.addHorzPair(new JLabel(strings[1]),0, dampingField,10);
        subLayout.addComponent(autoStartBox, 0);
        // Auto-start defaults to on and is passed to FwiInversion.run with the damping value.
        autoStartBox.setSelected(true);

        // Leads to startInversion.
        runButton = subLayout.createButton(strings[50], this, 0);

        Tools_FontChanger.changeSizeOfFont(layout,-2,null,true);
        layout.addStretch(10);
        return layout;

    } catch(Exception e) { ExceptionMonitor.add(e); return null; } }

    //////////////////////////////////////////
    
    protected JComponent createDirectoryPanel()
    { try {

        LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);

        LinearLayoutWidget row = 
            layout.createHorizontal(0, strings[27], 0);
                
        row.addComponent(directoryCombo, 10);
        // Directory changes reach handleGenericObjectListener, which loads the chosen model unless
        // suppressEvents is set.
        directoryCombo.listener().addListener(this);

        // Leads to runTomography.
        tomoButton = row.createButton(strings[66], this, 0);
        
        GridLayoutWidget grid = layout.createGridLayoutWidget(0, strings[36], 0);
        int r = 0;
        grid.addSimple(r++, new JLabel(strings[78]), xSpacingLabel);
        grid.addSimple(r++, new JLabel(strings[46]), zSpacingLabel);
        grid.addSimple(r++, new JLabel(strings[87]), shotCountLabel);
        grid.addSimple(r++, new JLabel(strings[10]), receiverCountLabel);
        grid.addSimple(r++, new JLabel(strings[11]), sampleCountLabel);
        grid.addSimple(r++, new JLabel(strings[16]), memoryLabel);

        JLabel hint = new JLabel(strings[26], SwingConstants.CENTER);
        hint.setForeground(Color.blue);
        hint.setBorder(BorderFactory.createRaisedBevelBorder());
        layout.addComponent(hint, 0);
        layout.addComponent(sourcePanel,11);
            
        // The source map's canvas is cleared and given the selection handler so selections on it
        // drive refreshTomography.
        sourcePanel.displayMap.getCanvas().clear();
        sourcePanel.displayMap.getCanvas().addHandler(selectionHandler);
        selectionHandler.addListener(this);

        return layout;

    } catch(Exception e) { ExceptionMonitor.add(e); return null; } }

    //////////////////////////////////////////
    
    protected void refreshDirectories(){
    
        // Read before the try; when the mode is nonzero, code is 0 and the loop exits early.
        int code = modeCode();
        
    try { 

        // Muted so filling the combo below does not trigger loadSelectedModel.
        suppressEvents = true;
        String directory = RefractionProject.getInstance().getDirectory();
        ArrayList<String> subdirs = Tools_FileSystem.subdirectories(directory, false);
        ArrayList<String> names = new ArrayList<String>();
        
        for(String dir : subdirs) { try {
            
            // An early return here skips setting the list and leaves suppressEvents true, so later
            // directory choices are ignored too.
            if(code == 0) return;
                
            // One fixed subdirectory name is skipped, compared without regard to case.
            if(dir.equalsIgnoreCase(strings[54])) continue;
                
            names.add(dir);
            
        } catch(Exception e) { throw wrapException(e); } 
        
        if(code == 0) break; }
        
        // The list is replaced in one call, then events are re-enabled; any exception before this
        // keeps events muted.
        directoryCombo.setStringArray(names);
        suppressEvents = false;

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////
    
    protected void refreshInfo()
    { try {

        FwiInversion inversion = RefractionProject.getInstance().getInversion();
        
        // Offsets and the shot list are reset first so they match the current inversion even when
        // it is null.
        sourcePanel.refreshOffsets();
        receiverPanel.refreshOffsets();
        clearList();
        
        // With no inversion, every summary label is blanked and neither view is redrawn.
        if(inversion == null) {
            xSpacingLabel.setText("");
            zSpacingLabel.setText("");
            shotCountLabel.setText("");
            receiverCountLabel.setText("");
            sampleCountLabel.setText("");
            memoryLabel.setText("");
            return;
        }
        
        xSpacingLabel.setText(Double.toString(inversion.getXSpacing()));
        zSpacingLabel.setText(Double.toString(inversion.getZSpacing()));
        shotCountLabel.setText(Integer.toString(inversion.getShotCount()));
        receiverCountLabel.setText(Integer.toString(inversion.getReceiverCount()));
        sampleCountLabel.setText(Integer.toString(inversion.getSampleCount()));

        {
            // Estimates storage in megabytes as shots × receivers × samples × 8 bytes, rounded
            // down plus 1; for example 50 × 48 × 1000 × 8 = 19,200,000 bytes gives 19.2, shown as
            // 20.
            double v = inversion.getShotCount();
            v *= inversion.getReceiverCount();
            v *= inversion.getSampleCount();
            v *= 8;
            v *= 0.000001;
            int megs = 1 + (int)v;
            memoryLabel.setText(Integer.toString(megs));
        }

        // Both views redraw last, after the offset combos they read from have been refilled.
        sourcePanel.updateDisplay();
        receiverPanel.updateDisplay();
        
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////
        
    protected void loadSelectedModel()
    { try {
        
        // Nothing is loaded when no directory is selected or the name is empty.
        String selected = directoryCombo.getSelectedString();
        if(selected == null) return;
        if(selected.length() <1 ) return;

        // The new inversion replaces the project's current one before refreshInfo reads it back
        // from the singleton.
        FwiInversion inversion = new FwiInversion(selected);
        RefractionProject.getInstance().setInversion(inversion);

        refreshInfo();
        
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////
    
    protected EikonalModelRunner tomoModel;
    
    protected void runTomography()
    { try {

        // The runner is created once and reused on later clicks.
        if(tomoModel == null)
            tomoModel = new EikonalModelRunner(EikonalModelRunner.ModelType.FWI3D,
                EikonalModelRunner.Interpolation.Linear);
                
        tomoModel.run();
        
        // Only a finished run refreshes the directory list and summary.
        if(tomoModel.finished) {
            refreshDirectories();

            FwiInversion inversion = 
                RefractionProject.getInstance().getInversion();
            if(inversion != null) {
                // The preferred entry is selected with events muted, so it does not build a new
                // inversion; refreshInfo then shows the project's existing one.
                suppressEvents = true;
                directoryCombo.setPreferredSelected(inversion.isAutoSelect());
                suppressEvents = false;
            }
                
            refreshInfo();
        }

    } catch(Exception e) { ExceptionMonitor.add(e); } }
    
    //////////////////////////////////////////
    
    protected void startInversion()
    { try {

        RefractionProject project = RefractionProject.getInstance();
        FwiInversion inversion = project.getInversion();
        
        // An error dialog is shown and nothing runs when no model is loaded.
        if(inversion == null) {
            JOptionPane.showMessageDialog(null, 
                strings[20], 
                strings[30], 
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The inversion is also refused unless the project has at least one shot.
        int shotCount = RefractionProject.getProjectData().getShots().count();
        if(shotCount < 1) {
            JOptionPane.showMessageDialog(null, 
                strings[64], 
                strings[74], 
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        double damp = Tools_Widget.extractDouble(dampingField, 100,1,1000);
        boolean autoStart = autoStartBox.isSelected();
            
        // Damping is handed over as a float together with the auto-start choice, and the shot list
        // is cleared afterwards.
        inversion.run((float)damp, autoStart);
        clearList();

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////
    
    protected void exportTables()
    { try {
       
        RefractionProject project = RefractionProject.getInstance();
        FwiInversion inversion = project.getInversion();
        
        if(inversion == null) return;
            
        // Shots are written first with last false, then receivers with last true, so by default
        // the history is written once, after the receiver table.
        writeTable(inversion.shotStations, project.shotTable(), strings[85], false);
        writeTable(inversion.receiverStations, project.receiverTable(), strings[44], true);

        // Saves using outputName as last left by writeTable, which carries the prefix only if the
        // name passed the length check.
        if(exportBox.isSelected())
            ColumnNames.saveOutput(outputName);
        
        clearList();
        
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////
    
    protected String outputName;
    
    /**
     * Appends a Double column to the table and fills it row by row with a travel time from the
     * inversion, adjusted by the reverse and smooth options, then exports the table. The settings
     * go to the inversion history when last is true.
     */
    protected void writeTable(HashMap_Integers<FwiStation> stations, Table_Abstract table, String shotKey, boolean last)
    { 
        // Read before the try; any nonzero mode stops the row loop at its first row.
        int code = getMode();
    
    try {

        RefractionProject project = RefractionProject.getInstance();
        FwiInversion inversion = project.getInversion();
        if(inversion == null) return;

        outputName = outputNameField.getText();
        // The cleaned name must have at least two characters, otherwise nothing is written or
        // logged.
        outputName = Tools_Strings.removeCrap(outputName, true);

        if(outputName.length() < 2) return;

        outputName = strings[62] + outputName;
        
        boolean reverse = reverseBox.isSelected();
        double rfactor = Tools_Widget.extractDouble(reverseField,1, -10,10);
        double sfactor = Tools_Widget.extractDouble(smoothField, 1, -10, 10);
        boolean smooth = smoothBox.isSelected();

        // With the offset radio on, every row uses the minimum velocity field; otherwise the
        // maximum field is read and each row's limit becomes its z minus that value, for example z
        // 250 and 100 give 150.
        boolean velocityMode = offsetModeRadio.isSelected();
        double minVelocity = Tools_Widget.extractDouble(minVelocityField, 0, -30000, 30000);
        double maxVelocity = 100;

        if(!velocityMode) {
            maxVelocity = Tools_Widget.extractDouble(maxVelocityField, 100, 1,30000);
        }
        
        double minDepth = Tools_Widget.extractDouble(minDepthField, 0, -30000,30000);
        double maxDepth = Tools_Widget.extractDouble(maxDepthField, 1000, 100,30000);

        // The new column is appended before the others are looked up by name, so its name must not
        // clash with the key, x, y or z column names.
        int offsetCol = table.column_append(outputName, DataType.Double);
        int keyCol = table.column_indexOfColumn(shotKey);
        int factorCol = table.column_indexOfColumn(strings[59]);
        int xCol = table.column_indexOfColumn(strings[0]);
        int yCol = table.column_indexOfColumn(strings[79]);
        int zCol = table.column_indexOfColumn(strings[9]);
        // Stays negative when the optional column is absent, so no row value is subtracted from z.
        int rCol = -9999;

        if(table.column_exists(strings[18]))
            rCol = table.column_indexOfColumn(strings[92]);
        
        boolean interrupted = false;

        for(int row=0; row<table.row_count(); row++) {

            double x = table.getDouble(row, xCol);
            double y = table.getDouble(row, yCol);
            double z = table.getDouble(row, zCol);
            double ts = 0;

            // The check comes after reading x, y and z so an early stop still leaves the rows
            // already filled in place.
            if(code != 0) { interrupted = true; break; }

            if(rCol >= 0)
                ts = table.getDouble(row, rCol);

            int shotID = table.getInt(row, keyCol);
            double minv = minVelocity;

            if(!velocityMode) 
                minv = z - maxVelocity;

            // The optional column's value is subtracted from z before the time is computed; the
            // result is read back from the inversion's travelTime field.
            inversion.computeTime(x, y, z - ts, minv, minDepth, maxDepth);
            double traveltime = inversion.travelTime;

            // The reverse term adds the row's factor column times the reverse factor.
            if(reverse)
                traveltime += rfactor * table.getDouble(row, factorCol);

            // Smoothing adds the station's weight times the smooth factor, only for shot IDs that
            // have a station entry.
            if(smooth && stations.containsKey(shotID)) {
                FwiStation shot = stations.get(shotID);
                traveltime += sfactor * shot.weight;
            }
            
            table.putDouble(row, offsetCol, traveltime);
        }

        // Without an early stop the table is exported and history follows the last flag.
        boolean writeHistory = last;
        if(interrupted) writeHistory = rCol != 0;
        else project.getExporter().export(table, outputName);

    // History errors are printed only, so a failed log never undoes the export.
    if(!writeHistory) return; try {

        inversion.getHistory().addWithTime(strings[43]);
        inversion.getHistory().add(strings[40] + outputName);
        // The smooth factor is logged only when smoothing was on.
        if(smooth) inversion.getHistory().add(strings[70] + Double.toString(sfactor));

    try { if(exportBox.isSelected())
        inversion.getHistory().add(strings[60]); } 
            catch(Exception e) { throw wrapException(e); }
    
        // Under the offset radio the minimum velocity is logged; the maximum is logged in that
        // branch only for a nonzero mode, and otherwise always.
        if(velocityMode) {
            inversion.getHistory().add(strings[93] + Double.toString(minVelocity));
            if(code != 0) inversion.getHistory().add(strings[38] + Double.toString(maxVelocity));
        }
        else inversion.getHistory().add(strings[38] + Double.toString(maxVelocity));

        inversion.getHistory().add(strings[58] + Double.toString(minDepth));
        inversion.getHistory().add(strings[6] + Double.toString(maxDepth));
        // Saved once after every line is added.
        inversion.getHistory().save();

    } catch(Exception e) { e.printStackTrace(); } 

    } catch(Exception e) { ExceptionMonitor.add(e); } }
    
    //////////////////////////////////////////
    
    @Override public void actionPerformed(ActionEvent event) { try 
    { RefractionProject.getInstance();

        // Each source is checked in turn, and the matching handler runs inside this method's
        // single try.
        if(event.getSource() == clearButton)
            clearList();

        if(event.getSource() == runButton)
            startInversion();

        if(event.getSource() == exportButton)
            exportTables();

        // Both radios re-apply the same rule so the editable velocity field always matches the
        // selection.
        if(event.getSource() == velocityModeRadio)
        { minVelocityField.setEnabled(offsetModeRadio.isSelected());
            maxVelocityField.setEnabled(velocityModeRadio.isSelected()); }

        if(event.getSource() == offsetModeRadio)
        { minVelocityField.setEnabled(offsetModeRadio.isSelected());
            maxVelocityField.setEnabled(velocityModeRadio.isSelected()); }

        if(event.getSource() == tomoButton)
            runTomography();
    
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    
    //////////////////////////////////////////
    
    @Override public void onSelection
        (ValueChangeNotifier source, String newValue) {
    }

    //////////////////////////////////////////
    
    @Override public void itemStateChanged(ItemEvent event) {
    }
    
    //////////////////////////////////////////
    
    @Override public void handleMessenger
        (Messenger.Message message, Object tag, Object object) {
    }

    //////////////////////////////////////////

    protected void refreshTomography()
    { try {
        
        // The plot is cleared first, so it stays empty when no tomography model exists.
        resultPlot.clear();

        RefractionProject project = RefractionProject.getInstance();
        TomographyModel model = project.getTomography();
        if(model == null) return;

        double x1 = selectionHandler.startX;
        double y1 = selectionHandler.startY;
        double x2 = selectionHandler.endX;
        double y2 = selectionHandler.endY;

        // Travel times at the start and end points are computed on the model and reused as the
        // profile's start velocity and velocity range.
        model.compute(x1,y1, true, true);
        double v1 = model.travelTime;
        model.compute(x2,y2, true, true);
        double v2 = model.travelTime;

        TomographyProfile runner = model.createRunner();
        model.setup(runner, x1,y1, x2,y2);
        runner.setVelocityStart((float)v1);
        runner.setVelocityRange((float)v2, 1000.0F);
        // The same runner is added to both tabs under ids 1000 and 1002.
        resultPlot.tab(0).add(runner, 1000);
        resultPlot.tab(1).add(runner, 1002);
        resultPlot.setTitle(0, strings[94]);
        resultPlot.setTitle(1, strings[49]);
        resultPlot.setDirection(AxisDirection.Normal);
        resultPlot.refresh();
        // The source map is repainted so it shows the current selection.
        sourcePanel.displayMap.getCanvas().repaint();
        
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////
    
    public @Override void handleGenericObjectListener(Object source, Object message)
    { try {
        
        // Selections from the source map redraw the profile.
        if(source == selectionHandler) try {
            refreshTomography(); } 
                catch(Exception e) { throw wrapException(e); }

        // Directory changes load a new model only while events are not suppressed.
        if(source == directoryCombo) 
        { try {
        
            if(suppressEvents) return; } 
                catch(Exception e) { throw wrapException(e); }
            loadSelectedModel(); }

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    //////////////////////////////////////////

    private static int mode;

    /**
     * The mode is shared by every instance because it is static.
     */
    public static void setMode(int i) {
        mode = i;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Returns 91 for mode 0 and 0 for any other mode; loops treat 0 as the signal to stop.
     */
    public static int modeCode() {
        return getMode()==0 ? 91 : 0;
    }

    /**
     * Returns the same exception unchanged, so the callers rethrow it to their outer catch.
     */
    private static Exception wrapException(Exception e) {
        return e;
    }
    
}
