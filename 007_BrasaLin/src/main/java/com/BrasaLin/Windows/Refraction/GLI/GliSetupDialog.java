/*
 * Runs an interactive setup dialog for a refraction GLI session and saves a named reader once its
 * name passes validation. A click on the basemap picks a CMP location. updateCmpSelection turns
 * that click into displayEnsemble, either by binning traces on the 3D grid, by snapping to the
 * nearest 2D CMP, or by taking the nearest sparse CMP gather. runSequence copies those traces into
 * workEnsemble, processes them into resultEnsemble, shifts them by offset over velocity and
 * redraws the gather panel with the session model on top. Picks made on the gather update the
 * session model, and the section panel shows the model that results.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.CmpGeometry;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.GLI.GliReader;
import com.BrasaLin.Refraction.GLI.GliSession;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.AxisOrientation;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RangeControl;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraph;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleMode;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintableOptionsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.DisplayOptions;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CustomHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DialHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseTracker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickEventHandler;
import com.BrasaLin.Windows.Shared.CardPanel;
import com.BrasaLin.Windows.Shared.RadioButtonWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * The dialog registers itself with its picker, pointer and key handlers, range widgets, velocity
 * slider, sequence worker and buttons, so that handleGenericObjectListener,
 * handleParameterWidgetChanged and actionPerformed receive every interaction and route it to the
 * refresh methods below.
 */
public class GliSetupDialog extends JDialog implements ActionListener,GenericObjectListener.Listener, IParameterWidgetListener,ItemListener {
// fields
public boolean needsRefresh = false;
protected CanvasHolder displayPanel;
protected RadioButtonWidget optionsPanel;
/**
 * loadStringList fills this from the project's string list; when it is the sender,
 * handleGenericObjectListener does nothing.
 */
protected ComboStringListWrapper stringList = new ComboStringListWrapper(); 
protected JLabel headerLabel = new JLabel(STRINGS[26]);
protected JLabel statusLabel = new JLabel("");
/**
 * The alignment argument 4 is SwingConstants.RIGHT, so this readout and the four that follow are
 * right-aligned.
 */
protected JLabel xLabel = new JLabel("", 4);
protected JLabel yLabel = new JLabel("", 4);
protected JLabel zLabel = new JLabel("", 4);
protected JLabel cmpLabel = new JLabel("", 4);
protected JLabel offsetLabel = new JLabel("", 4);
protected JTextField angleField = new JTextField("");
protected JTextField velocityField = new JTextField(STRINGS[11]);
protected JTextField spacingField = new JTextField(STRINGS[9]);
protected JTextField nameField = new JTextField("");
protected JTextField frequencyField = new JTextField(STRINGS[40]);
protected JButton applyButton;
protected JButton cancelButton;
protected JButton runButton;
protected JCheckBox useGatherCheckBox;
protected JComboBox<String> offsetComboBox = new JComboBox<String>();
/**
 * When the dial fires, its angle in radians is turned into degrees and written to angleField, and
 * then the whole view is refreshed.
 */
protected DialHandler angleDial = new DialHandler();
/**
 * Attached to panel 0 of gatherPanel. Its pickActive and pickDone states drive the status label,
 * the section view and the updates to the session model.
 */
protected PickEventHandler pickerHandler = new PickEventHandler();
/**
 * Built in createParameterPanel and attached to the basemap canvas by refreshMainView. Its worldX
 * and worldY hold the last clicked basemap position that updateCmpSelection reads.
 */
protected MouseTracker pointerHandler;
/**
 * Attached to the basemap canvas. Pressing R rebuilds the basemap paintables and handlers.
 */
protected CustomHandler keyHandler;
/**
 * Sets the amplitude range of the gather display. lowerWidget and upperWidget set the lower and
 * upper axis ranges of the section canvas.
 */
protected RangeControl rangeWidget;
protected RangeControl lowerWidget;
protected RangeControl upperWidget;
/**
 * When its check box is selected, its value is the velocity used to shift traces by offset over
 * velocity. The same check state and value are also copied to the picker and to the session model.
 */
protected SliderWidget velocitySlider;
protected EnsembleGraph gatherPanel;
protected PaintableOptionsWidget ensembleSelector;
protected SequenceWidget sequenceWidget;
protected EnsembleWorker_Sequence sequenceWorker;
protected CanvasHolder basemapPanel = new CanvasHolder(false); 
protected CanvasHolder sectionPanel = new CanvasHolder(false); 
protected PaintableLayer shotPaintable = null;
protected PaintableLayer receiverPaintable = null;
/**
 * Location of the selected CMP. It starts as the clicked point and is replaced by the snapped CMP
 * or the gather coordinates in the 2D and gather modes.
 */
protected double cmpX;
protected double cmpY;
/**
 * Surface value interpolated from the shot and receiver tables at cmpX and cmpY, then passed to
 * the session as the position value.
 */
protected double interpolatedValue;
/**
 * Raw traces for the selected CMP. They are copied into workEnsemble before each sequence run, so
 * a change to the sequence settings can reprocess the same selection without binning it again.
 */
protected Ensemble displayEnsemble = new Ensemble();
protected Ensemble workEnsemble = new Ensemble();
/**
 * Output of the sequence worker after the static shift. This is what the gather panel displays,
 * and it is set to null when there is no display ensemble.
 */
protected Ensemble resultEnsemble = new Ensemble();
/**
 * Handed to the picker when updateSectionView is called with flip2Inverted.
 */
protected GliModel currentModel = new GliModel();
/**
 * The last session model that updateSectionView saw. It is compared by reference, so the section
 * reloads only when the session holds a different model object or the caller forces the reload.
 */
protected GliModel previousModel = null;
/**
 * False while a pick is in progress and true once a pick is done. It is pushed to the models
 * through setInverted before they are drawn.
 */
protected boolean showInverted;
protected boolean initialized = false;
/**
 * Table from which the dialog's labels, column names, header keys and format strings are read by
 * index.
 */
private static final String[] STRINGS;

// decodes the string table used by this dialog
static {
    // Holds 59 slots. count advances by one for each chunk that is decoded.
    String[] decoded = new String[59];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u0014';
    // Starts at -1 because the loop increments position before reading each chunk.
    int position = -1;
    int key = 72;
    boolean lastBlock = false;
    while(true) {
        position++;
        // Takes the next chunk, whose length is chunkLength. The first length is set above, and
        // each later length comes from the character that follows the previous chunk.
        char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
        for(int k = 0; k < chars.length; k++) {
            int mask;
            // Each character is XORed with key combined with one of seven masks, which cycle by
            // the character's index within the chunk.
            switch(k % 7) {
                case 0: mask = 116; break;
                case 1: mask = 109; break;
                case 2: mask = 97; break;
                case 3: mask = 117; break;
                case 4: mask = 104; break;
                case 5: mask = 122; break;
                default: mask = 69; break;
            }
            chars[k] = (char)(chars[k] ^ (key ^ mask));
        }
        // Interning lets the decoded strings be compared by reference as well as by value.
        decoded[count++] = new String(chars).intern();
        position += chunkLength;
        // If data remains, the character at position gives the length of the next chunk, and the
        // loop continues in the same block.
        if(position < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
        }
        // After the first block ends, the loop resets its state for a second block with a
        // different key and length. lastBlock stops the loop after that second block.
        if(lastBlock) break;
        encoded = "";
        encodedLength = "".length();
        chunkLength = '\u0015';
        position = -1;
        key = 59;
        lastBlock = true;
    }
    STRINGS = decoded;
}

/**
 * Builds both halves of the split pane, loads the shot and receiver layers, draws the basemap and
 * then sets the dialog to be application-modal. Exceptions are passed to ExceptionMonitor rather
 * than thrown.
 */
public GliSetupDialog() {
    try {
        getContentPane().setLayout(new BorderLayout());
        currentModel.editable = false;

        JSplitPane s = new JSplitPane(SwingConstants.VERTICAL);
        // The left panel must be built first. It creates ensembleSelector, which
        // createTraceControls gives to gatherPanel, and it creates useGatherCheckBox,
        // pointerHandler and keyHandler, which refreshMainView uses.
        s.setLeftComponent(createLeftPanel());
        s.setRightComponent(createRightPanel());

        // Loading the layers before refreshMainView lets the first basemap drawing include the
        // shot and receiver points.
        loadPointLayers();
        refreshMainView();

        getContentPane().add(s, STRINGS[42]);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window only hides it, so the fields and ensembles keep their state and
        // showDialog can reopen it. The apply and cancel paths call dispose instead.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setSize(950, 750);
        setTitle(STRINGS[23]);
        setLocationRelativeTo(null);
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }
}

/**
 * Copies the project's string list into stringList. Failures are logged and the list is left as it
 * was.
 */
protected void loadStringList() {
    try {
        ArrayList<String> strings = RefractionProject.getInstance().getStringList();
        stringList.setStringArray(strings);
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }
}

/**
 * Refreshes before calling setVisible, because setVisible on an application-modal dialog blocks
 * until the dialog is hidden.
 */
public void showDialog() {
    try {
        needsRefresh = false;

        refreshAll();

        setVisible(true);
        requestFocus();
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }
}

/**
 * Builds a card panel with three cards: the parameter and basemap controls, the processing
 * sequence editor and a compact display options panel. The dialog listens to the sequence worker
 * so that changed settings trigger runSequence.
 */
protected JComponent createLeftPanel() {
    try {
        sequenceWidget = new SequenceWidget(STRINGS[33], EnsembleWorker_Sequence.SequenceType.Interactive);
        sequenceWorker = sequenceWidget.getWorker();
        sequenceWorker.addListener(this);

        LinearLayoutWidget wiggle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
        ensembleSelector = new PaintableOptionsWidget(null);
        ensembleSelector.setOptions(false, true);
        ensembleSelector.setCompact(true);
        ensembleSelector.build();
        wiggle.addComponent(ensembleSelector, 0);
        wiggle.addStretch(10);
        // Shrinks the fonts of the options panel by two points so that it fits the narrow card.
        Tools_FontChanger.changeSizeOfFont(wiggle, -2, null, true);

        CardPanel cardPanel = new CardPanel();
        cardPanel.addCard(ButtonIcon.Basemap, createParameterPanel(), STRINGS[3]);
        cardPanel.addCard(ButtonIcon.Sequence, sequenceWidget, STRINGS[50]);
        cardPanel.addCard(ButtonIcon.Wiggle, wiggle, STRINGS[38]);

        return cardPanel;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return null;
    }   
}

/**
 * Places the gather display with its picking controls on the left and the section view on the
 * right.
 */
protected JComponent createRightPanel() {
    try {
        JSplitPane s = new JSplitPane(SwingConstants.VERTICAL);
        s.setLeftComponent(createTraceControls());
        s.setRightComponent(createOffsetControls());
        return s;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return null;
    }   
}

/**
 * Builds the gather display: a range control and a velocity slider above a status label and a
 * single-panel EnsembleGraph. The picker is attached to panel 0.
 */
protected JComponent createTraceControls() {
    try {
        LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);

        LinearLayoutWidget horiz = vert.createHorizontal(0, null, 0);
        rangeWidget = new RangeControl(STRINGS[19], STRINGS[7]);
        rangeWidget.getWidget().addListener(this);
        horiz.addComponent(rangeWidget, 2);
        // The slider reports changes to handleParameterWidgetChanged through the listener passed
        // as its first argument.
        velocitySlider = new SliderWidget(this,STRINGS[10],STRINGS[20],0,3000.0,1000.0,22000.0);
        horiz.addComponent(velocitySlider, 3);

        // Only one panel exists, so every setEnsemble, setAxisLimits and addPaintable call in this
        // class uses panel index 0.
        gatherPanel = new EnsembleGraph(1);
        gatherPanel.setSelection(0, 0);
        gatherPanel.activePanel = 0;
        gatherPanel.setMode(EnsembleMode.TraceHeader);
        // The header key here is the same one that applyStaticShift reads offsets from, so the
        // axis shows the same distance the shift is computed from.
        gatherPanel.setHeaderKey(STRINGS[22], STRINGS[28]);
        gatherPanel.setOptionsWidget(ensembleSelector);

        vert.addComponent(statusLabel, 0);
        vert.addComponent(gatherPanel, 10);
        gatherPanel.initialize();
        gatherPanel.addHandler(0, pickerHandler);
        pickerHandler.addListener(this);

        return vert;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return null;
    }   
}

/**
 * Builds the section view under two range controls. handleGenericObjectListener sends their mode,
 * minimum and maximum to the lower and upper axis ranges of the section canvas.
 */
protected JComponent createOffsetControls() {
    try {
        LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);

        LinearLayoutWidget horiz = vert.createHorizontal(0, null, 0);
        lowerWidget = new RangeControl(STRINGS[2], STRINGS[24]);
        lowerWidget.getWidget().addListener(this);
        horiz.addComponent(lowerWidget, 2);
        upperWidget = new RangeControl(STRINGS[21], STRINGS[7]);
        upperWidget.getWidget().addListener(this);
        horiz.addComponent(upperWidget, 2);

        sectionPanel.setOptions(false);
        vert.addComponent(sectionPanel, 10);

        return vert;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return null;
    }   
}

/**
 * Builds the name and frequency fields, the apply button, the offset selector, the basemap and the
 * run button, and creates the basemap mouse and key handlers.
 */
protected JComponent createParameterPanel() {
    try {
        LinearLayoutWidget parent = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        // The check box is always created, even when it is not added to the layout, so that the
        // isSelected calls in refreshMainView and updateCmpSelection have an object to read.
        useGatherCheckBox = new JCheckBox(STRINGS[36]);
        if(RefractionProject.getInstance().hasGathers()) {
            LinearLayoutWidget vert = parent.createVertical(3, STRINGS[39], 0);
            vert.addComponent(useGatherCheckBox, 0);
            vert.createLabel(STRINGS[45], 0, 0);
            SparseCmpGatherManager manager = RefractionProject.getInstance().getGatherManager();
            // Gather mode is on by default only when the gather manager reports valid, and the
            // user can toggle it only in that case.
            useGatherCheckBox.setSelected(manager.valid());
            useGatherCheckBox.setEnabled(manager.valid());
            useGatherCheckBox.addActionListener(this);
        } else {
            useGatherCheckBox.setSelected(false);
            useGatherCheckBox.setEnabled(false);
        }
        applyButton = new JButton(STRINGS[0]);
        applyButton.addActionListener(this);
        frequencyField.addActionListener(this);
        nameField.addActionListener(this);

        GridLayoutWidget layout = parent.createGridLayoutWidget(0, STRINGS[4], 0);
        layout.addSimple(0, new JLabel(STRINGS[30]), nameField);
        layout.addSimple(1, new JLabel(STRINGS[29]), frequencyField);
        layout.addSimple(2, new JLabel(" "), applyButton);

        LinearLayoutWidget horiz = parent.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[14], 0);
        // Index 0 holds a fixed entry, and indexes 1 to 10 are formatted from 2*i+1, giving 3, 5
        // and so on up to 21; for example, index 3 shows 7. The selected index, not the number
        // shown, is what ensemble_Bin3D and ensemble_Bin2D receive as offsetIndex.
        offsetComboBox.addItem(STRINGS[47]);
        if(RefractionProject.getInstance().hasGathers()) {
            for(int i = 1; i < 11; i++) {
                // With gathers, the format receives the value twice, for example 5 and 5 when i is
                // 2. Without gathers, it receives the value once.
                String s = String.format(STRINGS[54], 2 * i + 1, 2 * i + 1);
                offsetComboBox.addItem(s);
            }
        } else {
            for (int i = 1; i < 11; i++) {
                String s = String.format(STRINGS[17], 2 * i + 1);
                offsetComboBox.addItem(s);
            }
        }
        // Starts on index 1, the first numbered entry.
        offsetComboBox.setSelectedIndex(1);
        horiz.addComponent(offsetComboBox, 10);

        parent.createLabel(STRINGS[53], 2, 0); 
        parent.createLabel(STRINGS[25], 2, 0); 
        basemapPanel.setViewOptions(false, false);
        basemapPanel.setOptions(true);
        parent.addComponent(basemapPanel, 10);

        horiz = parent.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
        runButton = horiz.createButton(STRINGS[41], this, 0);
        horiz.addStretch(10);

        // create handlers and add as basemap listeners
        pointerHandler = new MouseTracker(1);
        pointerHandler.addListener(this);

        keyHandler = new CustomHandler();
        keyHandler.addListener(this);

        return parent;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return null;
    }   
}

/**
 * Creates a PaintableLayer and loads it with data from a specified table
 * @return A created PaintableLayer
 */
protected PaintableLayer createPointLayer(String tableName, String layerName, String idName) {
    try {
        PaintableLayer layer = new PaintableLayer();
        String valueName = tableName + STRINGS[12];

        String sql = String.format(STRINGS[58], layerName, idName, valueName, tableName);
        Table_Abstract table = getDatabase().query(tableName, sql, Pecos.QUERY_MODE);
        layer.setTable(table);
        layer.labelsVisible = false;
        layer.color = Color.BLACK;
        layer.symbol = Java2D_PointSymbol.Plus;
        layer.valuesVisible = false;
        layer.pointsVisible = true;
        layer.symbolSize = 3;

        layer.setLayerName(layerName);
        layer.setIdName(idName);

        return layer;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return null;
    }
}

protected Database getDatabase() {
    try {
        return RefractionProject.getInstance().getDatabase();
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return null;
    }
}

/**
 * Checks the name in order: missing text, then the cleaned name shorter than two characters, then
 * an existing path under the GLI projects folder, then a reserved name. The first failure shows an
 * error and returns false.
 */
protected boolean validateName() {
    try {
        String name = nameField.getText();
        if(name == null) { 
            JOptionPane.showMessageDialog(null, STRINGS[52], STRINGS[27], JOptionPane.ERROR_MESSAGE);
            return false;
        }
        name = Tools_Strings.removeCrap(name, true);
        // The cleaned name is written back so that the user sees it and saveAndClose reads the
        // cleaned text rather than the raw input.
        nameField.setText(name);
        if(name.length() < 2) {
            JOptionPane.showMessageDialog(null, STRINGS[1], STRINGS[56], JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String filename = RefractionProject.getInstance().gliProjectsPath() + "" + name;
        if(Tools_FileSystem.exists_path(filename)) {
            JOptionPane.showMessageDialog(null, STRINGS[44], STRINGS[56], JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if(name.equalsIgnoreCase(STRINGS[15])) {
            JOptionPane.showMessageDialog(null, STRINGS[13], STRINGS[56], JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return false;
    }
}

/**
 * The dialog stays open when validation fails. Only a valid name creates a GliReader, passes it to
 * the project and disposes the dialog.
 */
protected void saveAndClose() {
    try {
        if(!validateName()) return;

        // create the reader and hand it to the project
        String readerName = nameField.getText();
        GliReader reader = new GliReader();
        reader.setName(readerName);
        RefractionProject.getInstance().saveReader(reader);

        dispose();
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }
}

/**
 * Returns true only if both required columns exist. A failure while checking is logged and counts
 * as missing.
 */
protected boolean hasRequiredColumns(Table_Abstract table) {
    try {
        if(!table.column_exists(STRINGS[6])) return false;
        if(!table.column_exists(STRINGS[37])) return false;
        return true;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return false;
    }
}

/**
 * Requires both the shot and the receiver tables to pass hasRequiredColumns.
 */
protected boolean hasShotAndReceiverColumns() {
    try {
        RefractionProject project = RefractionProject.getInstance();
        Table_Abstract shotTable = project.shotTable();
        Table_Abstract receiverTable = project.receiverTable();
        if(!hasRequiredColumns(shotTable)) return false;
        if(!hasRequiredColumns(receiverTable)) return false;
        return true;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return false;
    }
}

/**
 * Redraws the basemap, the gather display and the section view in that order. The section view is
 * not forced to reload its model here.
 */
protected void refreshAll() {
    try {
        refreshMainView();
        refreshGatherDisplay();
        updateSectionView(false, false);
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }  
}

/**
 * Rebuilds the basemap from scratch each time: shot and receiver points, then sparse CMP locations
 * when gather mode is on and the manager holds any, then the session. After that it resets the
 * axes and view and attaches the mouse and key handlers again.
 */
public void refreshMainView() {
    try {
        PlotCanvas canvas = basemapPanel.getCanvas();
        canvas.clearPaintables();
        canvas.clearHandlers();

        if(shotPaintable != null) canvas.addPaintable(shotPaintable, -9999); 
        if(receiverPaintable != null) canvas.addPaintable(receiverPaintable, -9999); 

        // The null check covers the case where the parameter panel failed to build the check box.
        if((useGatherCheckBox != null) && useGatherCheckBox.isSelected()) {
            SparseCmpGatherManager manager = RefractionProject.getInstance().getGatherManager();
            if(manager.size() > 0) {
                SparseCmpPaintable cmpPaintable = new SparseCmpPaintable(manager);
                canvas.addPaintable(cmpPaintable, -9999);
            }
        }

        GliSession session = RefractionProject.getInstance().getSession();
        canvas.addPaintable(session, -9999);

        canvas.getAxes().setDirection(AxisOrientation.AxisDirection.Basemap);
        canvas.updateLimits();
        canvas.clearHandlers();
        canvas.resetView();
        // Handlers are added after the final clearHandlers, so they are attached only once per
        // rebuild.
        canvas.addHandler(pointerHandler);
        canvas.addHandler(keyHandler);
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }  
}

/**
 * Rebuilds the section view from the session model
 * @param flip2Inverted True to also show the model currently being picked
 * @param forceUpdate True to reload the session model even if it has not changed
 */
public void updateSectionView(boolean flip2Inverted, boolean forceUpdate) {
    try {
        GliSession session = RefractionProject.getInstance().getSession();
        PlotCanvas canvas = sectionPanel.getCanvas();

        sectionPanel.setTitle(STRINGS[43]);
        sectionPanel.setLabel(STRINGS[46]);

        DisplayOptions options = new DisplayOptions();
        options.showPoints = true;
        options.showLines = true;

        canvas.clearPaintables();
        canvas.addPaintable(options, 2000);

        if(forceUpdate || (previousModel != session.getModel())) {
            previousModel = session.getModel();
            if(showInverted) ;
            if(previousModel != null) {
                previousModel.setInverted(showInverted);
                // Setting the color only when the model is inverted keeps inverted results
                // visually distinct from the model being picked.
                if(previousModel.isInverted()) previousModel.color = Color.RED; // make sure inverted colors are different
            }
        }
        if(previousModel != null) canvas.addPaintable(previousModel, 2001);

        // While picking, the picker works on currentModel, and currentModel is drawn only if it
        // reports itself as inverted after the flag is set.
        if(flip2Inverted) {
            pickerHandler.setModel(currentModel, true);
            currentModel.setInverted(showInverted);
            if(currentModel.isInverted()) canvas.addPaintable(currentModel, 2000);
        }

        canvas.getAxes().setDirection(AxisOrientation.AxisDirection.Inverted);
        canvas.updateLimits();
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }   
}

/**
 * Turns the last basemap click into a CMP location and a display ensemble, places the session at
 * that location with an interpolated value and a default depth, copies the static shift settings
 * to the session model and then reruns the sequence with a full gather refresh.
 */
public void updateCmpSelection() {
    try {
        cmpX = pointerHandler.worldX;
        cmpY = pointerHandler.worldY;

        // With gather mode off in a 3D project, traces are binned at the grid inline and crossline
        // indexes of the clicked point. cmpX and cmpY stay at the clicked point.
        if(!useGatherCheckBox.isSelected() && RefractionProject.getInstance().hasGathers()) {
            // update the display ensemble to use the offset selected in the combobox and at the clicked location
            Grid3D_Conversion gridConversion = RefractionProject.getInstance().getGrid3D();
            gridConversion.setWorldLocation(pointerHandler.worldX, pointerHandler.worldY);
            int offsetIndex = offsetComboBox.getSelectedIndex();
            displayEnsemble.clearTraces(false);
            RefractionProject.getInstance().ensemble_Bin3D(displayEnsemble, gridConversion.inlineIndex, gridConversion.crosslineIndex, offsetIndex, true);
        } else if(!useGatherCheckBox.isSelected()) {
            CmpGeometry cmpGeometry = RefractionProject.getInstance().getCmpGeometry();
            int m = cmpGeometry.findNearest(pointerHandler.worldX, pointerHandler.worldY);
            int offsetIndex = offsetComboBox.getSelectedIndex();
            cmpX = cmpGeometry.getX(m);
            cmpY = cmpGeometry.getY(m);
            displayEnsemble.clearTraces(false);
            RefractionProject.getInstance().ensemble_Bin2D(displayEnsemble, m, offsetIndex, true);        
        }
        // In gather mode, the nearest sparse CMP gather is loaded directly into displayEnsemble.
        // Its labels and offset headers are then rebuilt so the sequence and the offset shift can
        // read them.
        if(useGatherCheckBox.isSelected()) {
            // select the nearest CMP gather
            SparseCmpGatherManager manager = RefractionProject.getInstance().getGatherManager();
            manager.selectNearestCMP(pointerHandler.worldX, pointerHandler.worldY, displayEnsemble);

            cmpX = manager.selectedX;
            cmpY = manager.selectedY;
            RefractionProject.getInstance().relabelEnsemble(displayEnsemble, true, true);
            RefractionProject.getInstance().resetOffsetHeaders(displayEnsemble);
        }

        GliSession session = RefractionProject.getInstance().getSession();
        // The default depth is 300 for metric projects and 1000 for projects in feet.
        double defaultZ = 300; // meters
        if(RefractionProject.getInstance().units_feet()) defaultZ = 1000; // feet
        interpolatedValue = interpolateValue(cmpX, cmpY);
        session.setPosition(cmpX, cmpY, interpolatedValue, defaultZ);
        if(session.getModel() != null) {
            session.getModel().staticShiftEnabled = velocitySlider.isCheckSelected();
            session.getModel().staticShiftValue = velocitySlider.getDoubleValue();
        }
        runSequence(true);

        PlotCanvas canvas = basemapPanel.getCanvas();
        canvas.markDirty();
        canvas.repaint();
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }   
}

/**
 * Inverse-distance interpolation over every visible shot and receiver, using weight 1/(1+d^4),
 * where d is the distance to the point. For example, a point 2 units away has d² = 4 and weight
 * 1/17, while a point at distance 0 has weight 1.
 */
protected double interpolateValue(double x, double y) {
    try {
        double valueSum = 0;
        // Starting the weight sum at 1e-50 rather than 0 makes the result 0 instead of NaN when
        // every row is hidden or the tables are empty.
        double tempSum = 1e-50;
        double distanceSquared = 0;
        double weight;

        Table_Abstract shotTable = RefractionProject.getInstance().shotTable();
        Table_Abstract receiverTable = RefractionProject.getInstance().receiverTable();

        int shotXColumn = shotTable.column_indexOfColumn(STRINGS[34]);
        int shotYColumn = shotTable.column_indexOfColumn(STRINGS[48]);
        int shotValueColumn = shotTable.column_indexOfColumn(STRINGS[32]);

        int receiverXColumn = receiverTable.column_indexOfColumn(STRINGS[51]);
        int receiverYColumn = receiverTable.column_indexOfColumn(STRINGS[31]);
        // Receivers read their value from the same column name as shots.
        int receiverValueColumn = receiverTable.column_indexOfColumn(STRINGS[32]);

        int shotHide = shotTable.column_indexOfColumn(STRINGS[55]);
        int receiverHide = receiverTable.column_indexOfColumn(STRINGS[5]);

        for(int i = 0; i < shotTable.row_count(); i++) {
            if(shotTable.getBool(i, shotHide)) continue; // hidden
            double shotX = shotTable.getDouble(i, shotXColumn);
            double shotY = shotTable.getDouble(i, shotYColumn);
            double shotValue = shotTable.getDouble(i, shotValueColumn);
            double dx = x - shotX;
            double dy = y - shotY;
            distanceSquared = (dx * dx) + (dy * dy);
            weight = 1 / (1 + distanceSquared * distanceSquared);
            valueSum += weight * shotValue;
            tempSum += weight;
        }
        for(int i = 0; i < receiverTable.row_count(); i++) {
            if(receiverTable.getBool(i, receiverHide)) continue; // hidden
            double receiverX = receiverTable.getDouble(i, receiverXColumn);
            double receiverY = receiverTable.getDouble(i, receiverYColumn);
            double receiverValue = receiverTable.getDouble(i, receiverValueColumn);

            double dx = x - receiverX;
            double dy = y - receiverY;
            distanceSquared = (dx * dx) + (dy * dy);
            weight = 1 / (1 + distanceSquared * distanceSquared);
            valueSum += weight * receiverValue;
            tempSum += weight;
        }
        // Weighted mean of the values. A failure anywhere in this method returns 0.
        return valueSum / tempSum;
    } catch(Exception e) {
        ExceptionMonitor.add(e);
        return 0;
    }   
}

/**
 * Runs the sequence on a fresh copy of displayEnsemble and then applies the offset shift. When
 * updateDisplay is true, the whole gather display is refreshed, including the time window, axis
 * limits and model overlay; when it is false, the panel is only redrawn.
 */
protected void runSequence(boolean updateDisplay) {
    try {
        if(displayEnsemble == null) {
            resultEnsemble = null;
        } else {
            displayEnsemble.copyToOtherEnsemble(workEnsemble);
            resultEnsemble = sequenceWorker.work(workEnsemble);
        }
        applyStaticShift();
        if(updateDisplay) {
            refreshGatherDisplay();
        } else {
            gatherPanel.redraw();
        }
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }   
}

/**
 * Does nothing unless a result exists, its dictionary has the required entry and the velocity
 * check box is selected. Each trace's first-sample coordinate then moves earlier by 1000 times
 * offset divided by velocity; for example, offset 1500 at velocity 3000 gives 0.5, so the shift is
 * 500. The sample data are not moved.
 */
protected void applyStaticShift() {
    try {
        if(resultEnsemble == null) return;
        if(!resultEnsemble.dictionary().containsEntry(STRINGS[18], STRINGS[49])) return;
        int distIndex = resultEnsemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[28]);

        if(velocitySlider.isCheckSelected()) {
            double v = velocitySlider.getDoubleValue();
            for(int trc = 0; trc < resultEnsemble.traceCount(); trc++) {
                FloatArrayWrapper wrapper = resultEnsemble.trace(trc).data();
                double offset = resultEnsemble.trace(trc).header().getDouble(distIndex);
                double traveltime = offset / v;
                float shift = (float)(1000.0 * traveltime);
                wrapper.addShiftToFirstSampleCoord(0 - shift); // dt just added to t0
            }
        }
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }   
}

public void refreshGatherDisplay() {
    try {
        // The number read from frequencyField sets the end of the displayed time window, which
        // starts at 0.
        double frequency = Tools_Widget.extractDouble(frequencyField, 2000.0, 10.0, 22000.0);
        gatherPanel.setTimeWindow(true, 0.0, frequency);
        gatherPanel.setEnsemble(0, resultEnsemble);
        // The zeros are passed with the flags set to true for both axes. updateLimits then
        // recomputes the limits from the new ensemble.
        gatherPanel.setAxisLimits(0, true, 0.0, 0.0, true, 0.0, 0.0);
        gatherPanel.updateLimits();

        // add the session model
        GliSession session = RefractionProject.getInstance().getSession();
        // The session model is given the current showInverted state and added to panel 0 on each
        // refresh, so the overlay follows the latest pick state.
        if(session.getModel() != null) {
            session.getModel().setInverted(showInverted);
            gatherPanel.addPaintable(0, session.getModel(), 1000);     
        }
        gatherPanel.refresh();
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }
}

/**
 * Looks up the shot and receiver layers through ColumnNames. refreshMainView skips either one if
 * the lookup gives null.
 */
public void loadPointLayers() {
    try {
        shotPaintable = ColumnNames.lookupLayer(STRINGS[35], STRINGS[8]);
        receiverPaintable = ColumnNames.lookupLayer(STRINGS[16], STRINGS[32]);
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }   
}

/**
 * Routes events by sender. For the picker, an active pick reports either its error in red or its
 * pick count in blue and shows the current picks in the section. A completed pick applies the
 * picks to the session model, updates the session and forces the section and gather views to
 * reload.
 */
public void handleGenericObjectListener(Object sender, Object data) {
    try {
        GliSession session = RefractionProject.getInstance().getSession();

        if(sender == pickerHandler) {
            statusLabel.setText(" ");
            // Resetting this to false first means the pick-done branch below is the only place it
            // becomes true.
            showInverted = false;
            if(pickerHandler.pickActive) {
                if(!pickerHandler.isPickValid()) {
                    statusLabel.setForeground(Color.RED);
                    statusLabel.setText(pickerHandler.getPickError());
                } else {
                    statusLabel.setForeground(Color.BLUE);
                    String txt = String.format(STRINGS[57], (int) pickerHandler.getPickCount()); 
                    statusLabel.setText(txt);
                }
                updateSectionView(true, false); // show the current picks
            }
            if(pickerHandler.pickDone) {
                showInverted = true;
                if(session.getModel() != null) {
                    pickerHandler.setModel(session.getModel(), false);
                    pickerHandler.applyPick();
                    session.updateModel();
                }
                updateSectionView(false, true); // update displayed model to show new results
                refreshGatherDisplay();
            }
        }
        if(sender == stringList) {
            ;
        } else if(sender == angleDial) {
            // Converts radians to degrees; for example, an angle of π/2 is written as 90.0.
            double degrees = 180.0 * angleDial.angle / Math.PI;
            angleField.setText(Double.toString(degrees));
            refreshAll();
        } if(sender == lowerWidget) {
            sectionPanel.getCanvas().getAxes().setLowerRange(lowerWidget.getMode(), lowerWidget.getMinimum(), lowerWidget.getMaximum());
            sectionPanel.getCanvas().updateLimits();
        } if(sender == upperWidget) {
            sectionPanel.getCanvas().getAxes().setUpperRange(upperWidget.getMode(), upperWidget.getMinimum(), upperWidget.getMaximum());
            sectionPanel.getCanvas().updateLimits();
        } if(sender == rangeWidget) {
            gatherPanel.setRange(rangeWidget.getMode(), rangeWidget.getMinimum(), rangeWidget.getMaximum());
        } else if(sender == sequenceWorker) { // sequence settings changed
            // Reruns the sequence only when the worker flags a change, and redraws without
            // rebuilding the gather display.
            if(sequenceWorker.settings.changed) {
                runSequence(false); // do not update display
            }
        } else if(sender == keyHandler) { 
            // The R key rebuilds the basemap paintables and handlers.
            if(keyHandler.keyCode == KeyEvent.VK_R) {
                 refreshMainView();
                 basemapPanel.getCanvas().repaint(); // show basemap handler changes
            }
        } else if(sender == pointerHandler) {
            // A basemap click reported by the mouse tracker selects the CMP under it.
            updateCmpSelection();
        }
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }
}

@Override
public void itemStateChanged(ItemEvent e) {	//implement ItemListener
}

/**
 * Keeps the picker and the session model using the same static shift setting as the display, then
 * reprocesses the current traces with a redraw only, so the shift shows without resetting limits.
 */
public void handleParameterWidgetChanged(Object sender) {
    try {
        if(sender == velocitySlider) {
            pickerHandler.staticShiftEnabled = velocitySlider.isCheckSelected();
            pickerHandler.staticShiftValue = velocitySlider.getDoubleValue();
            GliSession session = RefractionProject.getInstance().getSession();
            if(session.getModel() != null) {
                session.getModel().staticShiftEnabled = velocitySlider.isCheckSelected();
                session.getModel().staticShiftValue = velocitySlider.getDoubleValue();
            }
            runSequence(false);
        }
    } catch(Exception e) {
        ExceptionMonitor.add(e);
    }
}

@Override
public void actionPerformed(ActionEvent e) {	//implement ActionListener
    try {
        if(e.getSource() == angleField) {
            refreshAll();
        } else if(e.getSource() == velocityField) {
            refreshAll();
        } else if(e.getSource() == spacingField) {
            refreshAll();
        } else if(e.getSource() == cancelButton) {
            dispose();
        } else if(e.getSource() == applyButton) {
            saveAndClose();
        } else if(e.getSource() == runButton) {
            // Run resets the session and empties the display ensemble before reprocessing, so the
            // gather panel is cleared until the next basemap click selects a CMP. The basemap is
            // then redrawn with the reset session.
            GliSession session = RefractionProject.getInstance().getSession();
            session.reset();
            displayEnsemble.clearTraces(true);
            runSequence(true);
            refreshMainView();
        }
    } catch(Exception ex) {
        ExceptionMonitor.add(ex);
    }   
}

}
