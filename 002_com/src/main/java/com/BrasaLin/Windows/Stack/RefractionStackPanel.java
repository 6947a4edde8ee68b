package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.AgcWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsWorker;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Math.Grid;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Stack.InterpolatorRegistry;
import com.BrasaLin.Stack.ProcessingParameters;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Java2D.ChartLayout.RenderMode;
import com.BrasaLin.Windows.Java2D.Ensemble.TextEffectsWidget;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.CmpGatherPaintable;
import com.BrasaLin.Windows.Java2D.SectionView;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyPressHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler;
import com.BrasaLin.Windows.Shared.ComponentBinder;
import com.BrasaLin.Windows.Shared.TabManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class RefractionStackPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, InterpolatorRegistry.RegistryListener, FrameContent
{
    protected TabManager tabPanel = new TabManager();
    protected SequenceWidget sequenceWidget;
    protected JButton loadButton;
    protected TextEffectsWidget parameterWidget;
    protected EnsembleWorker_Sequence sequenceWorker;
    
    protected JCheckBox showTracesCheck;
    protected JCheckBox showSpectrumCheck;
    
    protected ParameterTree parameterTree = new ParameterTree();
    protected String parameterFile;
    protected ComponentBinder parameterBinder = new ComponentBinder();
    protected GridLayoutWidget gridWidget;
    protected JTextField minOffsetField;
    protected JTextField maxOffsetField;
    protected JTextField traceCountField;
    protected JTextField minSpacingField;
    protected JTextField maxSpacingField;
    protected JTextField gainField;
    protected JTextField minLimitField;
    protected JTextField maxLimitField;
    protected JTextField stretchField;
    protected JCheckBox muteCheck;
    protected TraceWindow stackCanvas;
    protected MapPanel plotWidget;
    protected JButton stepBackButton;
    protected JButton applyButton;
    protected JComboBox<String> windowSizeCombo;
    protected JCheckBox showGatherCheck;
    
    protected JButton chooseFileButton;
    protected InterpolatorSelector fileSelector;
    
    protected SectionView leftOverlay;
    protected SectionView rightOverlay;
    
    protected Ensemble selectedEnsemble;
    protected Ensemble workEnsemble;
    protected Ensemble resultEnsemble;
    protected String currentFileName;
    
    protected InterpolatorRegistry stackController;
    protected PickHandler selectionHandler;
    protected KeyPressHandler keyHandler;
    protected boolean hasGatherOverlay;
    
    private static final String[] STRINGS;
    
    // Decodes the string table used by this panel.
    static
    {
        String[] decoded = new String[64];
        int count = 0;
        String data = "";
        int length = ""
                .length();
        char blockSize = '\u0005';
        int position = -1;
        decoding:
        while (true)
        {
            int key = 122;
            position++;
            String block = data.substring(position, position + blockSize);
            int pass = -1;
            while (true)
            {
                char[] chars = block.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 78;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 88;
                        break;
                    default:
                        mask = 74;
                        break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass)
                {
                case 0:
                    decoded[count++] = value;
                    if ((position += blockSize) < length)
                    {
                        blockSize = data.charAt(position);
                        break;
                    }
                    break decoding;
                default:
                    decoded[count++] = value;
                    if ((position += blockSize) < length)
                    {
                        blockSize = data.charAt(position);
                        continue decoding;
                    }
                    data = "";
                    length = ""
                            .length();
                    blockSize = '!';
                    position = -1;
                    break;
                }
                key = 32;
                position++;
                block = data.substring(position, position + blockSize);
                pass = 0;
            }
        }
        STRINGS = decoded;
    }
    
    public RefractionStackPanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        String[] strings = STRINGS;
        this.minOffsetField = new JTextField(strings[21]);
        this.maxOffsetField = new JTextField(strings[58]);
        this.traceCountField = new JTextField(strings[56]);
        this.minSpacingField = new JTextField("");
        this.maxSpacingField = new JTextField(strings[40]);
        this.gainField = new JTextField("");
        this.minLimitField = new JTextField(strings[20]);
        this.maxLimitField = new JTextField(strings[38]);
        this.stretchField = new JTextField(strings[19]);
        this.muteCheck = new JCheckBox(strings[22]);
        this.plotWidget = new MapPanel(false);
        this.windowSizeCombo = new JComboBox<String>();
        this.showGatherCheck = new JCheckBox(strings[45]);
        this.selectedEnsemble = new Ensemble();
        this.workEnsemble = new Ensemble();
        this.selectionHandler = new PickHandler(1);
        this.keyHandler = new KeyPressHandler();
        this.hasGatherOverlay = false;
        
        try
        {
            RefractionSession session = RefractionSession.getInstance();
            this.stackController = RefractionSession.getInstance().getInterpolatorRegistry();
            this.stackController.addListener(this);
            this.setLeftComponent(this.createMainPanel());
            this.setRightComponent(this.createStackPanel());
            this.parameterFile = session.getWorkPath() + "" + strings[27];
            this.parameterTree.read(this.parameterFile);
            this.parameterBinder.bind(strings[50], this.minOffsetField, strings[24]);
            this.parameterBinder.bind(strings[31], this.maxOffsetField, strings[51]);
            this.parameterBinder.bind(strings[61], this.traceCountField, strings[26]);
            this.parameterBinder.bind(strings[2], this.minSpacingField, "");
            this.parameterBinder.bind(strings[42], this.maxSpacingField, strings[63]);
            this.parameterBinder.bind(strings[41], this.gainField, "");
            this.parameterBinder.bind(strings[60], this.minLimitField, strings[17]);
            this.parameterBinder.bind(strings[10], this.maxLimitField, strings[46]);
            this.parameterBinder.bind(strings[11], this.stretchField, strings[37]);
            this.parameterBinder.attach(this.parameterTree.ParameterTree_get(strings[35]));
            this.parameterWidget.setParameters(this.parameterTree);
            Messenger.singleton().addListener(this);
            this.refreshDisplay();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public EnsembleWorker_Sequence getSequenceWorker()
    {
        return this.sequenceWorker;
    }
    
    @Override
    public String getFrameTitle()
    {
        return STRINGS[15];
    }
    
    @Override
    public String getFrameKey()
    {
        return STRINGS[8];
    }
    
    @Override
    public String getFrameCategory()
    {
        return STRINGS[16];
    }
    
    @Override
    public boolean isFrameEnabled()
    {
        return true;
    }
    
    public void saveSettings()
    {
        try
        {
            this.parameterBinder.store();
            this.parameterWidget.storeParameters();
            this.parameterTree.save(this.parameterFile);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void interpolatorChanged(String name, InterpolatorRegistry.Event event)
    {
    }
    
    protected JComponent createStackPanel()
    {
        try
        {
            this.stackCanvas = new TraceWindow(this);
            this.stackCanvas.setInterpolatorName(this.fileSelector.getSelectedName());
            System.out.println(STRINGS[14] + this.fileSelector.getSelectedName());
            this.stackCanvas.setParameterWidget(this.parameterWidget);
            return this.stackCanvas;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    protected JComponent createFieldsPanel()
    {
        try
        {
            String[] strings = STRINGS;
            GridLayoutWidget gridLayoutWidget = new GridLayoutWidget(0, strings[57]);
            int n = 0;
            gridLayoutWidget.addSimple(n++, new JLabel(strings[6]), this.minOffsetField);
            gridLayoutWidget.addSimple(n++, new JLabel(strings[43]), this.maxOffsetField);
            gridLayoutWidget.addSimple(n++, new JLabel(strings[7]), this.traceCountField);
            gridLayoutWidget.addSimple(n++, new JLabel(strings[5]), this.minSpacingField);
            gridLayoutWidget.addSimple(n++, new JLabel(strings[48]), this.maxSpacingField);
            gridLayoutWidget.addSimple(n++, new JLabel(strings[54]), this.gainField);
            gridLayoutWidget.addSimple(n++, new JLabel(strings[33]), this.stretchField);
            gridLayoutWidget.addSimple(n++, new JLabel(strings[52]), this.minLimitField);
            gridLayoutWidget.addSimple(n++, new JLabel(strings[59]), this.maxLimitField);
            this.muteCheck.addActionListener(this);
            this.minOffsetField.addActionListener(this);
            this.maxOffsetField.addActionListener(this);
            this.traceCountField.addActionListener(this);
            this.minSpacingField.addActionListener(this);
            this.maxSpacingField.addActionListener(this);
            this.gainField.addActionListener(this);
            this.minLimitField.addActionListener(this);
            this.maxLimitField.addActionListener(this);
            this.stretchField.addActionListener(this);
            return gridLayoutWidget;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    protected JComponent createControlPanel()
    {      
        int[] flags = StackWidget.getFlags();
        try
        {
            LinearLayoutWidget linearLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.fileSelector = new InterpolatorSelector(this);
            linearLayoutWidget.addComponent(this.fileSelector, 0);
            this.currentFileName = this.fileSelector.getSelectedName();
            linearLayoutWidget.addComponent(this.createFieldsPanel(), 0);
            String[] strings = STRINGS;
            this.chooseFileButton = linearLayoutWidget.createButton(strings[29], this, 0);
            linearLayoutWidget.addComponent(this.showGatherCheck, 0);
            this.showGatherCheck.addActionListener(this);
            LinearLayoutWidget linearLayoutWidget2 = linearLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[34], 0);
            this.windowSizeCombo.addItem(strings[0]);
            comboFilled:
            {
                if (RefractionSession.getInstance().is3D())
                {
                    for (int n = 1; n <= 3; ++n)
                    {
                        int n2 = 2 * n + 1;
                        String plainText = String.format(strings[49], n2, n2);
                        this.windowSizeCombo.addItem(plainText);
                        if (flags != null) break comboFilled;
                    }
                }
                else
                {
                    for (int n = 1; n <= 3; ++n)
                    {
                        int n3 = 2 * n + 1;
                        String plainText2 = String.format(strings[1], n3);
                        this.windowSizeCombo.addItem(plainText2);
                        if (flags != null) break comboFilled;
                    }
                }
                this.windowSizeCombo.setSelectedIndex(0);
                linearLayoutWidget2.addComponent(this.windowSizeCombo, 10);
            }
            linearLayoutWidget.addComponent(new JLabel(strings[28]), 0);
            this.plotWidget.setControlsVisible(false, false);
            this.plotWidget.setStatusBarVisible(false);
            linearLayoutWidget.addComponent(this.plotWidget, 10);
            this.selectionHandler.addListener(this);
            this.keyHandler.addListener(this);
            LinearLayoutWidget linearLayoutWidget3 = linearLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            this.stepBackButton = linearLayoutWidget3.createButton(strings[9], this, 0);
            this.applyButton = linearLayoutWidget3.createButton(strings[12], this, 0);
            linearLayoutWidget3.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(linearLayoutWidget, -2, null, true);
            return linearLayoutWidget;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    protected JComponent createOptionsPanel()
    {
        try
        {
            LinearLayoutWidget linearLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            String[] strings = STRINGS;
            this.showTracesCheck = new JCheckBox(strings[62]);
            this.showSpectrumCheck = new JCheckBox(strings[23]);
            this.showTracesCheck.setSelected(true);
            this.showSpectrumCheck.setSelected(false);
            this.showTracesCheck.addActionListener(this);
            this.showSpectrumCheck.addActionListener(this);
            linearLayoutWidget.addComponent(this.showTracesCheck, 0);
            linearLayoutWidget.addComponent(this.showSpectrumCheck, 0);
            linearLayoutWidget.createGapLabel(20);
            this.parameterWidget = new TextEffectsWidget(strings[32]);
            linearLayoutWidget.addComponent(this.parameterWidget, 0);
            linearLayoutWidget.addStretch(10);
            return linearLayoutWidget;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    protected JComponent createMainPanel()
    {
        try
        {
            RefractionSession session = RefractionSession.getInstance();
            String[] strings = STRINGS;
            String workflowPath = session.getWorkPath() + "" + strings[53] + strings[36];
            
            LinearLayoutWidget vert = LinearLayoutWidget.vert(3, null);
            
            this.loadButton = vert.createButton(strings[3], this, 0);
            this.sequenceWidget = new SequenceWidget(strings[13], EnsembleWorker_Sequence.SequenceType.Interactive);
            this.sequenceWidget.loadSequence(workflowPath);
            vert.addComponent(this.sequenceWidget, 10);
            this.sequenceWorker = this.sequenceWidget.getWorker();
            this.sequenceWorker.addListener(this);
            if (this.sequenceWorker.size() < 1)
            {
                this.sequenceWorker.add(new AgcWorker());
                this.sequenceWorker.add(new RmsWorker());
            }
            this.tabPanel.addTab(IconType.Basemap, this.createControlPanel(), strings[39]);
            this.tabPanel.addTab(IconType.Sequence, vert, strings[4]);
            this.tabPanel.addTab(IconType.Wiggle, this.createOptionsPanel(), strings[44]);
            this.tabPanel.setPreferredSize(new Dimension(300, 500));
            Tools_FontChanger.changeSizeOfFont(this.loadButton, 2);
            return this.tabPanel;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    protected void applyParameters()
    {
        try
        {
            ProcessingParameters processingParameters = this.stackCanvas.getParameters();
            processingParameters.mute = this.muteCheck.isSelected();
            final double extractDouble = Tools_Widget.extractDouble(this.minLimitField, 0.0, 0.0, 25000.0);
            final double extractDouble2 = Tools_Widget.extractDouble(this.maxLimitField, 0.0, extractDouble + 100.0, 30000.0);
            processingParameters.setLimitRange(extractDouble, extractDouble2);
            this.stackCanvas.setLimits(extractDouble, extractDouble2);
            final double extractDouble3 = Tools_Widget.extractDouble(this.minOffsetField, 1000.0, 10.0, 25000.0);
            final double extractDouble4 = Tools_Widget.extractDouble(this.maxOffsetField, 7000.0, extractDouble3 + 100.0, 30000.0);
            final int extractInteger = Tools_Widget.extractInteger(this.traceCountField, 50, 20, 200);
            processingParameters.setOffsetRange(extractDouble3, extractDouble4);
            processingParameters.setTraceCount(extractInteger);
            final double extractDouble5 = Tools_Widget.extractDouble(this.minSpacingField, 100.0, 0.0, 3000.0);
            final double extractDouble6 = Tools_Widget.extractDouble(this.maxSpacingField, 2000.0, extractDouble5 + 100.0, 100000.0);
            final double extractDouble7 = Tools_Widget.extractDouble(this.gainField, 8.0, 1.0, 32.0);
            processingParameters.setSpacingRange(extractDouble5, extractDouble6);
            processingParameters.setGain(extractDouble7);
            final double extractDouble8 = Tools_Widget.extractDouble(this.stretchField, 25.0, 5.0, 200.0);
            processingParameters.setStretch(extractDouble8);
            this.saveSettings();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void refreshDisplay()
    {
        try
        {
            RefractionSession.getInstance();
            Chart chartWidget = this.plotWidget.getChart();
            chartWidget.clearPaintables();
            chartWidget.recomputeBounds();
            String[] strings = STRINGS;
            chartWidget.addPaintable(LoopControl.getLayer(strings[47]), -9999);
            chartWidget.addPaintable(LoopControl.getLayer(strings[18]), -9999);
            Interpolator selectedController = this.stackController.getInterpolator(this.currentFileName);
            this.hasGatherOverlay = false;
            if (this.showGatherCheck.isSelected())
            {
                SparseCmpGatherManager gatherManager = RefractionSession.getInstance().getSparseCmpGatherManager();
                if (gatherManager.size() > 0)
                {
                    CmpGatherPaintable gatherPaintable = new CmpGatherPaintable(gatherManager);
                    chartWidget.addPaintable(gatherPaintable, -9999);
                    this.hasGatherOverlay = true;
                }
            }
            chartWidget.addPaintable(selectedController, -9999);
            chartWidget.getChartLayout().setRenderMode(RenderMode.Basemap);
            chartWidget.zoomToExtent();
            chartWidget.recomputeBounds();
            chartWidget.refreshView();
            chartWidget.addEventHandler(this.selectionHandler);
            chartWidget.addEventHandler(this.keyHandler);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    // Messages are not handled by this panel.
    public void handleMessenger(final Messenger.Message message, final Object source, final Object data)
    {
    }
    
    protected DatabaseAccess getDataStore()
    {
        try
        {
            return RefractionSession.getInstance().getDatabaseAccess();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    @Override
    public void itemStateChanged(final ItemEvent itemEvent)
    {
    }
    
    protected void loadFile()
    {
        try
        {
            final String fileName = Tools_Chooser.getFileName();
            if (fileName.length() < 3)
            {
                return;
            }
            final Interpolator interpolator = this.stackController.getInterpolator(this.currentFileName);
            interpolator.loadFile(fileName);
            this.stackController.notifyLoaded(this.currentFileName);
            this.refreshDisplay();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(final ActionEvent actionEvent)
    {
        try
        {
            if (actionEvent.getSource() == this.chooseFileButton)
            {
                this.loadFile();
            }
            else if (actionEvent.getSource() == this.showGatherCheck)
            {
                this.refreshDisplay();
            }
            else if (actionEvent.getSource() == this.loadButton)
            {
                this.loadButton.setForeground(Color.BLACK);
                this.runSequence(false);
            }
            else if (actionEvent.getSource() == this.showTracesCheck)
            {
                this.stackCanvas.setShowTraces(this.showTracesCheck.isSelected());
            }
            else if (actionEvent.getSource() == this.showSpectrumCheck)
            {
                this.stackCanvas.setShowSpectrum(this.showSpectrumCheck.isSelected());
            }
            else if (actionEvent.getSource() == this.minOffsetField || actionEvent.getSource() == this.maxOffsetField || actionEvent.getSource() == this.traceCountField || actionEvent.getSource() == this.minSpacingField || actionEvent.getSource() == this.maxSpacingField || actionEvent.getSource() == this.minLimitField || actionEvent.getSource() == this.maxLimitField || actionEvent.getSource() == this.gainField || actionEvent.getSource() == this.stretchField)
            {
                this.applyParameters();
                this.stackCanvas.computeStack();
                this.stackCanvas.updateScales();
                this.stackCanvas.redraw();
            }
            else if (actionEvent.getSource() == this.muteCheck)
            {
            }
            else if (actionEvent.getSource() == this.applyButton)
            {
                this.refreshDisplay();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void onTracePick()
    {
        int[] flags = StackWidget.getFlags();
        try
        {
            final Interpolator interpolator = this.stackController.getInterpolator(this.currentFileName);
            picked:
            {
                if (this.hasGatherOverlay)
                {
                    final RefractionSession session = RefractionSession.getInstance();
                    final SparseCmpGatherManager gatherManager = session.getSparseCmpGatherManager();
                    gatherManager.selectNearestCMP(this.selectionHandler.worldX, this.selectionHandler.worldY, this.selectedEnsemble);
                    session.getDataset().traceTable().fillEnsembleHeaders(this.selectedEnsemble);
                    session.prepareEnsemble(this.selectedEnsemble, true, true);
                    session.finalizeEnsemble(this.selectedEnsemble);
                    final int pixelX = this.plotWidget.worldToPixelX(gatherManager.l);
                    final int pixelY = this.plotWidget.worldToPixelY(gatherManager.m);
                    interpolator.selectAt(pixelX, pixelY);
                    this.runSequence(true);
                    if (flags == null)
                    {
                        break picked;
                    }
                }
                if (interpolator.selectAt(this.selectionHandler.pixelX, this.selectionHandler.pixelY))
                {
                    this.reloadEnsemble();
                }
            }
            Chart chartWidget = this.plotWidget.getChart();
            chartWidget.invalidateImage();
            chartWidget.repaint();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void runSequence(final boolean b)
    {
        int[] flags = StackWidget.getFlags();
        try
        {
            sequenceDone:
            {
                if (this.selectedEnsemble == null)
                {
                    this.resultEnsemble = null;
                    if (flags == null)
                    {
                        break sequenceDone;
                    }
                }
                this.selectedEnsemble.copyToOtherEnsemble(this.workEnsemble);
                this.resultEnsemble = this.sequenceWorker.work(this.workEnsemble);
            }
            this.applyParameters();
            this.stackCanvas.setEnsemble(this.resultEnsemble);
            final long currentTimeMillis = System.currentTimeMillis();
            this.stackCanvas.computeStack();
            final long n2 = System.currentTimeMillis() - currentTimeMillis;
            final PrintStream out = System.out;
            final StringBuilder sb = new StringBuilder();
            final String[] strings = STRINGS;
            out.println(sb.append(strings[30]).append(n2).append(strings[55]).append(this.resultEnsemble.traceCount()).toString());
            this.stackCanvas.updateScales();
            this.stackCanvas.redraw();
            this.loadButton.setForeground(Color.BLACK);
            this.loadButton.repaint();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void reloadEnsemble()
    {
        int[] flags = StackWidget.getFlags();
        try
        {
            this.resetSelection();
        
            final Interpolator interpolator = this.stackController.getInterpolator(this.currentFileName);
            binned:
            {
                if (RefractionSession.getInstance().is3D())
                {
                    final Grid3D_Conversion grid3D = RefractionSession.getInstance().getGrid3D();
                    final int selectedIndex = this.windowSizeCombo.getSelectedIndex();
                    grid3D.setWorldLocation(interpolator.selectedPoint.x, interpolator.selectedPoint.y);
                    this.selectedEnsemble.clearTraces(false);
                    RefractionSession.getInstance().ensemble_Bin3D(this.selectedEnsemble, grid3D.P, grid3D.Q, selectedIndex, true);
                    if (flags == null)
                    {
                        break binned;
                    }
                }
                final Grid grid = RefractionSession.getInstance().getGrid2D();
                final int selectedIndex2 = this.windowSizeCombo.getSelectedIndex();
                final int cellIndex = grid.getCellIndex(interpolator.selectedPoint.x, interpolator.selectedPoint.y);
                this.selectedEnsemble.clearTraces(false);
                RefractionSession.getInstance().ensemble_Bin2D(this.selectedEnsemble, cellIndex, selectedIndex2, true);
            }
            this.runSequence(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void resetSelection()
    {
    }
    
    public void handleGenericObjectListener(final Object o, final Object o2)
    {
        try
        {
            if (o == this.stackCanvas)
            {
            }
            if (o == this.fileSelector)
            {
                System.out.println(STRINGS[25]);
                this.currentFileName = this.fileSelector.getSelectedName();
                this.stackCanvas.setInterpolatorName(this.currentFileName);
                this.stackCanvas.setEnsemble((Ensemble)null);
                this.refreshDisplay();
            }
            else if (o == this.keyHandler)
            {
                // 82 is the key code of 'R'
                if (this.keyHandler.keyCode == 82)
                {
                    final Interpolator interpolator = this.stackController.getInterpolator(this.currentFileName);
                    interpolator.removeAt(this.keyHandler.mouseX, this.keyHandler.mouseY);
                    if (interpolator.selectedPoint == null)
                    {
                        this.resetSelection();
                    }
                    this.stackController.notifyChanged(this.currentFileName);
                    this.plotWidget.getChart().repaint();
                }
            }
            else if (o == this.sequenceWorker)
            {
                this.loadButton.setForeground(Color.red);
            }
            else if (o == this.selectionHandler)
            {
                this.onTracePick();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
