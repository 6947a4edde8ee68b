package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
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
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.DataAndHeader;
import com.BrasaLin.Refraction.FWI.FwiRefractionModel;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Refraction.Tomography.TomographyProfile;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.MultiPlotPanel;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleWidget;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyController;
import com.BrasaLin.Windows.Shared.FilterBar;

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

public class FwiInversionPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, FilterBar.FilterListener, ApplicationFrame {

    protected class BasemapOptionsPanel extends LinearLayoutWidget implements ActionListener, ItemListener
    {

        //comboBoxes
        public JComboBox<String> modeCombo = new JComboBox<>();
        public JComboBox<String> valueCombo = new JComboBox<>();

        public JTextField valueField = new JTextField("");

        public JCheckBox topoCheckBox = new JCheckBox(optionLabels[1]);
        public JCheckBox mapCheckBox = new JCheckBox(optionLabels[3]);

        public JButton redrawButton;

        public boolean updatingOptions = false;

        public Canvas2D basemapView;

        private static final String[] optionLabels;

        // the label texts are stored encoded; each segment is prefixed by its length and xor-masked
        static
        {
            String[] decoded = new String[11];
            int count = 0;
            String blob = "";
            int blobLength = blob.length();
            char segmentLength = '\u001f';
            int key = 18;
            boolean secondBlob = false;
            int position = -1;
            while(true)
            {
                position++;
                char[] chars = blob.substring(position, position + segmentLength).toCharArray();
                for(int n = 0; n < chars.length; n++)
                {
                    int mask;
                    switch(n % 7)
                    {
                        case 0:
                            mask = 114;
                            break;
                        case 1:
                            mask = 101;
                            break;
                        case 2:
                            mask = 115;
                            break;
                        case 3:
                            mask = 110;
                            break;
                        case 4:
                            mask = 39;
                            break;
                        case 5:
                            mask = 70;
                            break;
                        default:
                            mask = 49;
                            break;
                    }
                    chars[n] = (char)(chars[n] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                position += segmentLength;
                if(position < blobLength)
                {
                    segmentLength = blob.charAt(position);
                    continue;
                }
                if(secondBlob)
                {
                    break;
                }
                secondBlob = true;
                blob = "";
                blobLength = blob.length();
                segmentLength = '\u001b';
                key = 48;
                position = -1;
            }
            optionLabels = decoded;
        }

        public BasemapOptionsPanel(boolean source)
        {
            super(LinearLayoutWidget.Direction.Vertical, 0, null);
            try
            {
                //////////////////////////////////////////////
                //first row selects the displayed grid
                //////////////////////////////////////////////
                LinearLayoutWidget row1 = this.createHorizontal(0, null, 0);

                row1.addComponent(modeCombo, 0);
                row1.addComponent(new JLabel(optionLabels[8]), 0);
                row1.addComponent(valueCombo, 2);
                row1.addComponent(new JLabel(optionLabels[7]), 0);
                row1.addComponent(valueField, 2);

                modeCombo.addItem(optionLabels[10]);
                modeCombo.addItem(optionLabels[9]);
                modeCombo.addItem(optionLabels[0]);
                modeCombo.addItem(optionLabels[2]);

                modeCombo.setSelectedIndex(0);
                modeCombo.addItemListener(this);
                valueCombo.addItemListener(this);
                valueField.addActionListener(this);

                valueField.setEnabled(modeCombo.getSelectedIndex() == 3);
                valueCombo.setEnabled(modeCombo.getSelectedIndex() == 1 || modeCombo.getSelectedIndex() == 2);

                //////////////////////////////////////////////
                //checkbox row
                //////////////////////////////////////////////
                LinearLayoutWidget row2 = this.createHorizontal(0, null, 0);

                row2.addComponent(mapCheckBox, 0);
                mapCheckBox.addActionListener(this);
                row2.addComponent(topoCheckBox, 0);
                topoCheckBox.addActionListener(this);
                redrawButton = row2.createButton(optionLabels[6], this, 0);
                row2.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(row1, -2, null, true);
                Tools_FontChanger.changeSizeOfFont(row2, -2, null, true);

                basemapView = new Canvas2D(true);
                basemapView.setZoomEnabled(true, true);
                basemapView.setPanEnabled(true, true);
                addComponent(basemapView, 10);
            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        public void fillValueCombo()
        {
            int cancelled = FwiInversionPanel.isCancelled() ? 1 : 0;
            try
            {
                ContextRegistry singleton = ContextRegistry.singleton();
                FwiRefractionModel model = singleton.fwiModel();

                valueCombo.removeAllItems();
                if(model == null)
                {
                    return;
                }

                for(int n = 0; n < model.nz(); n++)
                {
                    double value = model.originZ() + n * model.dz();
                    valueCombo.addItem(Double.toString(value));
                    if(cancelled == 1) return;
                }

            valueCombo.setSelectedIndex(0);

            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        public void refreshBasemap()
        {
            try
            {
                ContextRegistry singleton = ContextRegistry.singleton();
                FwiRefractionModel model = singleton.fwiModel();
                GraphView view = basemapView.graphView();
                view.clearLayers();

                if(model == null)
                {
                    view.refresh();
                    return;
                }

                InterpolationGrid data = null;
                if(modeCombo.getSelectedIndex() == 0)
                {
                    data = model.baseGrid();
                }

                if(modeCombo.getSelectedIndex() == 1)
                {
                    int offset = valueCombo.getSelectedIndex();
                    data = model.sliceGrid(offset);
                }

                if(modeCombo.getSelectedIndex() == 2)
                {
                    int offset = valueCombo.getSelectedIndex();
                    data = model.sectionGrid(offset);
                }

                if(modeCombo.getSelectedIndex() == 3)
                {
                    float z = (float)Tools_Widget.extractDouble(valueField, 0, 0, 100000);
                    data = model.depthGrid(z);
                }

                if(data != null)
                {
                    data.visible = true;
                    view.addLayer(data, 0);
                }

                if(topoCheckBox.isSelected())
                {
                    try
                    {
                        view.addLayer(DataAndHeader.load(optionLabels[5]), 0);
                    }
                    catch(Exception error)
                    {
                        error.printStackTrace();
                    }


                }

                if(mapCheckBox.isSelected())
                {
                    try
                    {
                        view.addLayer(DataAndHeader.load(optionLabels[4]), 0);
                    }
                    catch(Exception error)
                    {
                        error.printStackTrace();
                    }


                }
                view.layerSettings().setLayerType(RenderMode.PlotLayerType.Basemap);

                view.refresh();
            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        @Override
        public void itemStateChanged(ItemEvent event)
        {
            try
            {
                if(updatingOptions)
                {
                    return;
                }

                valueField.setEnabled(modeCombo.getSelectedIndex() == 3);
                valueCombo.setEnabled(modeCombo.getSelectedIndex() == 1 || modeCombo.getSelectedIndex() == 2);

                if(event.getSource() == modeCombo)
                {
                    refreshBasemap();
                }
                if(event.getSource() == valueCombo)
                {
                    refreshBasemap();
                }

            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                refreshBasemap();

            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }
    }

    //panels
    protected BasemapOptionsPanel sourcePanel = new BasemapOptionsPanel(true);
    protected BasemapOptionsPanel receiverPanel = new BasemapOptionsPanel(false);
    protected MultiPlotPanel plotPanel;

    protected AngleWidget eventSource = new AngleWidget();

    protected JButton tomographyButton;
    protected ComboStringListWrapper projectList = new ComboStringListWrapper();
    protected boolean updating = true;

    protected JLabel dxLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel dzLabel = new JLabel("", JLabel.RIGHT);

    protected JLabel nxLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel nyLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel nzLabel = new JLabel("", JLabel.RIGHT);
    protected JLabel memoryLabel = new JLabel("", JLabel.RIGHT);

    protected JTextField nameField;
    protected JTextField pathField;
    protected JTextField fileField;
    protected JTextField formatField;
    protected JButton refreshButton;
    protected JTextField threadCountField;
    protected JButton parallelRunButton;

    protected ComboStringListWrapper traceColumnList;


    protected JTextField offsetField;
    protected JTextField delayField;
    protected JCheckBox headerCheckBox;

    protected DefaultListModel<String> listModel;
    protected JList<String> messageList;
    protected JButton clearButton;

    protected JTextField regularizationField;
    protected JButton applyButton;
    protected JCheckBox autoScaleCheckBox;

    protected JButton computeButton;

    protected ButtonGroup modeGroup;
    protected JRadioButton fixedLengthRadio;
    protected JRadioButton rangeRadio;

    protected JLabel statusLabel;
    protected JTextField outputNameField;
    protected JTextField maxOffsetField;
    protected JTextField fixedLengthField;
    protected JTextField minValueField;
    protected JTextField maxValueField;
    protected JCheckBox exportCheckBox;

    protected JCheckBox receiverWeightCheckBox;
    protected JTextField receiverWeightField;
    protected JCheckBox offsetWeightCheckBox;
    protected JTextField offsetWeightField;

    protected TomographyController tomography;
    protected String outputColumn;

    private static boolean cancelled;
    public static void setCancelled(boolean value)
    {
    cancelled = value;
    }

    public static boolean isCancelled()
    {
    return cancelled;
    }

    public static boolean isActive()
    {
        if(!isCancelled())
        {
            return true;
        }
        return false;
    }

    @Override
    public String getFrameTitle()
    {
        return labels[73];
    }

    @Override
    public String getHelpTopic()
    {
        return labels[93];
    }

    @Override
    public String getIconName()
    {
        return labels[49];
    }

    @Override
    public boolean isResizable()
    {
        return true;
    }


    public FwiInversionPanel()
     {
        super(JSplitPane.HORIZONTAL_SPLIT);
        nameField = new JTextField(labels[2]);
        pathField = new JTextField(labels[85]);
        fileField = new JTextField(labels[94]);
        formatField = new JTextField(labels[82]);
        threadCountField = new JTextField("");

        offsetField = new JTextField(labels[79]);
        delayField = new JTextField(labels[42]);
        headerCheckBox = new JCheckBox(labels[66]);

        listModel = new DefaultListModel<>();
        messageList = new JList<>();

        regularizationField = new JTextField(labels[78]);
        autoScaleCheckBox = new JCheckBox(labels[8]);

        modeGroup = new ButtonGroup();
        fixedLengthRadio = new JRadioButton(labels[26]);
        rangeRadio = new JRadioButton(labels[57]);

        statusLabel = new JLabel(" ");
        outputNameField = new JTextField(labels[16]);
        maxOffsetField = new JTextField(labels[70]);
        fixedLengthField = new JTextField(labels[13]);
        minValueField = new JTextField(labels[59]);
        maxValueField = new JTextField(labels[60]);
        exportCheckBox = new JCheckBox(labels[80]);

        receiverWeightCheckBox = new JCheckBox(labels[77]);
        receiverWeightField = new JTextField("");
        offsetWeightCheckBox = new JCheckBox(labels[18]);
        offsetWeightField = new JTextField(labels[27]);

        try
        {
            setLeftComponent(createLeftPanel());
            setRightComponent(createRightPanel());

            Messenger.singleton().addListener(this);

            loadProjects();
            loadSelectedProject();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected ComboStringListWrapper createTraceColumnList()
    {
        try
        {
            ComboStringListWrapper panel = new ComboStringListWrapper(labels[31]);
            ITraceTable traces = ContextRegistry.singleton().traceData().traceTable();
            ArrayList<String> list = traces.columns(labels[45]);

            panel.setStringArray(list);
            panel.listener().addListener(this);

            return panel;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    protected JComponent createRightPanel()
    {
        try
        {
        JTabbedPane right = new JTabbedPane();
        right.addTab(labels[7], receiverPanel);
        plotPanel = new MultiPlotPanel(2);
        right.addTab(labels[19], plotPanel);
        return right;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    protected JComponent createLeftPanel()
    {
    try
        {
            //////////////////////////////////////////////////////////////
            //left panel
            //////////////////////////////////////////////////////////////
            JTabbedPane left = new JTabbedPane();
            left.addTab(labels[40], createProjectPanel());
            left.addTab(labels[52], createDataPanel());
            left.addTab(labels[25], createParametersPanel());
            left.addTab(labels[39], createDampingPanel());
            left.addTab(labels[56], createMessagePanel());

            return left;

        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }

    }

    protected JComponent createMessagePanel()
    {
    try
        {
            LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

            clearButton = panel.createButton(labels[65], this, 0);
            JScrollPane pane = new JScrollPane(messageList);
            panel.addComponent(pane, 10);

            return panel;
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    protected void clearMessages()
    {
        try
        {
            listModel.clear();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected JComponent createParametersPanel()
    {
        try
        {
            LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

           modeGroup.add(fixedLengthRadio);
           modeGroup.add(rangeRadio);
           fixedLengthRadio.setSelected(true);
           fixedLengthRadio.addActionListener(this);
           rangeRadio.addActionListener(this);

            GridLayoutWidget group1 = panel.createGridLayoutWidget(3, labels[95], 0);
            int n = 0;
            group1.addSimple(n++, fixedLengthRadio, fixedLengthField);
            group1.addSimple(n++, rangeRadio, maxOffsetField);

            fixedLengthField.setEnabled(fixedLengthRadio.isSelected());
            maxOffsetField.setEnabled(rangeRadio.isSelected());

            GridLayoutWidget group2= panel.createGridLayoutWidget(0, labels[34], 0);
            n = 0;
            group2.addSimple(n++, new JLabel(labels[81]), minValueField);
            group2.addSimple(n++, new JLabel(labels[3]), maxValueField);

            String text = labels[4];
            LinearLayoutWidget receivers = panel.createVertical(0, labels[67], 0);
            receivers.addComponent(new JLabel(text, JLabel.CENTER), 0);
            receivers.addComponent(receiverWeightCheckBox, 0);
            receiverWeightCheckBox.setSelected(true);
            receivers.addHorzPair(new JLabel(labels[90]), 0, receiverWeightField, 10);

            text = labels[5];
            LinearLayoutWidget offsets = panel.createVertical(0, labels[28], 0);
            offsets.addComponent(new JLabel(text, JLabel.CENTER), 0);
            offsets.addComponent(offsetWeightCheckBox, 0);
            offsetWeightCheckBox.setSelected(false);
            offsets.addHorzPair(new JLabel(labels[23]), 0, offsetWeightField, 10);

            panel.addHorzPair(new JLabel(labels[64]), 0, outputNameField, 10);
            panel.addComponent(exportCheckBox, 0);

            computeButton = panel.createButton(labels[10], this, 0);

            panel.addComponent(statusLabel, 0);
            panel.addStretch(10);
            return panel;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    protected JComponent createDataPanel()
    {
        try
            {
                LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

                refreshButton = new JButton((labels)[69]);
                refreshButton.addActionListener(this);
                parallelRunButton = new JButton((labels)[91]);
                parallelRunButton.addActionListener(this);

                traceColumnList = createTraceColumnList();

                GridLayoutWidget seg1 = panel.createGridLayoutWidget(3, labels[43], 0);
                int row = 0;
                seg1.addSimple(row++, new JLabel(" "), headerCheckBox);
                seg1.addSimple(row++, new JLabel(labels[50]), offsetField);
                seg1.addSimple(row++, new JLabel(labels[58]), delayField);

                GridLayoutWidget seg2 = panel.createGridLayoutWidget(3, labels[21], 0);
                row = 0;
                seg2.addSimple(row++, new JLabel(labels[37]), nameField);
                seg2.addSimple(row++, new JLabel(labels[72]), pathField);
                seg2.addSimple(row++, new JLabel(labels[76]), fileField);
                seg2.addSimple(row++, new JLabel(labels[55]), formatField);
                seg2.addSimple(row++, new JLabel(labels[92]), traceColumnList);
                seg2.addSimple(row++, new JLabel(" "), refreshButton);

                seg2.addSimple(row++, new JLabel(labels[74]), threadCountField);
                seg2.addSimple(row++, new JLabel(" "), parallelRunButton);
                int processors = Runtime.getRuntime().availableProcessors();

                if(processors <= 2)
                {
                    parallelRunButton.setEnabled(false);
                    threadCountField.setEnabled(false);

                    JLabel warning = new JLabel(labels[17]);
                    warning.setForeground(Color.red);
                    seg2.addComponent(warning, row++, 0,
                                 1.0, 1.0,
                                 1,2);
                }

                panel.addStretch(10);
                return panel;
            }
            catch(Exception error)
            {
               ExceptionMonitor.add(error);
               return null;
            }
    }

    protected JComponent createDampingPanel()
    {
    try
        {
        LinearLayoutWidget panel = LinearLayoutWidget.vert(3, null);

        LinearLayoutWidget panel2 = panel.createVertical(0, labels[53], 0);

        JLabel label = new JLabel(labels[36], JLabel.CENTER);
        label.setForeground(Color.red);
        panel2.addComponent(label, 0);

        panel2.addHorzPair(new JLabel(labels[51]), 0, regularizationField, 10);
        panel2.addComponent(autoScaleCheckBox, 0);
        autoScaleCheckBox.setSelected(true);

                    applyButton = panel2.createButton(labels[29], this, 0);
                    Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);

        panel.addStretch(10);
    return panel;
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    protected JComponent createProjectPanel()
    {
        try
        {
            LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

            LinearLayoutWidget group1 = panel.createHorizontal(0, labels[48], 0);
            group1.addComponent(projectList, 10);
            projectList.listener().addListener(this);
            tomographyButton = group1.createButton(labels[11], this, 0);

            GridLayoutWidget group2 = panel.createGridLayoutWidget(0, labels[14], 0);
            int row = 0;
            group2.addSimple(row++, new JLabel(labels[9]), dxLabel);
            group2.addSimple(row++, new JLabel(labels[63]), dzLabel);
            group2.addSimple(row++, new JLabel(labels[54]), nxLabel);
            group2.addSimple(row++, new JLabel(labels[33]), nyLabel);
            group2.addSimple(row++, new JLabel(labels[22]), nzLabel);
            group2.addSimple(row++, new JLabel(labels[44]), memoryLabel);

            JLabel label = new JLabel(labels[75], JLabel.CENTER);
            label.setForeground(Color.blue);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            panel.addComponent(label, 0);

            panel.addComponent(sourcePanel, 11);
            sourcePanel.basemapView.graphView().clearEventHandlers();
            sourcePanel.basemapView.graphView().setEventHandler(eventSource);
            eventSource.addListener(this);

            return panel;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    protected void loadProjects()
    {
        int cancelled = isCancelled() ? 1 : 0;

    try
        {
            updating = true;
            String path = ContextRegistry.singleton().projectDirectory();
            ArrayList<String> list = Tools_FileSystem.subdirectories(path, false);

            ArrayList<String> list2 = new ArrayList<>();
            for(String name: list)
            {
                if(cancelled == 1) return;

                if(!name.equalsIgnoreCase(labels[87]))
                {
                    list2.add(name);
                }
            }

            projectList.setStringArray(list2);
            updating = false;
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected void updateModelInfo()
    {
    try
        {
            ContextRegistry singleton = ContextRegistry.singleton();
            FwiRefractionModel model = singleton.fwiModel();
            sourcePanel.fillValueCombo();
            receiverPanel.fillValueCombo();

            clearMessages();

            if(model == null)
            {
                dxLabel.setText("");
                dzLabel.setText("");
                nxLabel.setText("");
                nyLabel.setText("");
                nzLabel.setText("");
                memoryLabel.setText("");
                return;
            }

            dxLabel.setText(Double.toString(model.dx()));
            dzLabel.setText(Double.toString(model.dz()));

            nxLabel.setText(Integer.toString(model.nx()));
            nyLabel.setText(Integer.toString(model.ny()));
            nzLabel.setText(Integer.toString(model.nz()));

            double gridCells = (double)model.nx() * model.ny() * model.nz();
            double bytes = 8 * gridCells;
            bytes *= 0.000001;
            int megabytes = 1 + (int)bytes;
            memoryLabel.setText(Integer.toString(megabytes));

            sourcePanel.refreshBasemap();
            receiverPanel.refreshBasemap();
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected void loadSelectedProject()
    {
    try
        {
            String project = projectList.getSelectedString();
            if(project == null)
            {
                return;
            }

            if(project.length() < 1)
            {
                return;
            }

            FwiRefractionModel model = new FwiRefractionModel(project);
            ContextRegistry singleton = ContextRegistry.singleton();
            singleton.setFwiModel(model);

            updateModelInfo();
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected void runTomography()
    {
    try
        {
            if(tomography == null)
            {
                tomography = new TomographyController(TomographyController.Mode.FWI3D,
                        TomographyController.ModelType.Linear);
            }
            tomography.showDialog();
            if(tomography.accepted)
            {
                loadProjects();
                ContextRegistry singleton = ContextRegistry.singleton();
                FwiRefractionModel model = singleton.fwiModel();
                if(model != null)
                {
                    updating = true;
                    projectList.setPreferredSelected(model.name());
                    updating = false;
                }

                updateModelInfo();
            }
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected void applyDamping()
    {
    try
        {
            ContextRegistry singleton = ContextRegistry.singleton();
            FwiRefractionModel model = singleton.fwiModel();

            if(model == null)
            {
                JOptionPane.showMessageDialog(null, labels[0], labels[47], JOptionPane.ERROR_MESSAGE);
                return;
            }

            int count = ContextRegistry.sharedData().records().count();
            if(count < 1)
            {
                JOptionPane.showMessageDialog(null, labels[62], labels[61], JOptionPane.ERROR_MESSAGE);
                return;
            }

            double regularization = Tools_Widget.extractDouble(regularizationField, 100, 1, 1000);
            boolean autoColor = autoScaleCheckBox.isSelected();
            model.applyRegularization((float)regularization, autoColor);
            clearMessages();
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected void generateTraces()
    {
    try
        {
            ContextRegistry singleton = ContextRegistry.singleton();
            FwiRefractionModel model = singleton.fwiModel();

            if(model == null)
            {
                return;
            }

            Table_Abstract shots = singleton.shotTable();
            writeTraceColumn(model.shots, shots, labels[86], false);

            Table_Abstract receivers = singleton.receiverTable();
            writeTraceColumn(model.receivers, receivers, labels[71], true);

            boolean duplicate = exportCheckBox.isSelected();
            if(duplicate)
            {
                DataAndHeader.export(outputColumn);
            }
            clearMessages();
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected void writeTraceColumn(HashMap_Integers<FwiRefractionModel.Station> list,
                                        Table_Abstract table, String stationColumn, boolean updatePlot)
    {
    int cancelled = isCancelled() ? 1 : 0;
        try
        {
        ContextRegistry singleton = ContextRegistry.singleton();
            FwiRefractionModel model = singleton.fwiModel();

            if(model == null)
            {
                return;
            }

            outputColumn = outputNameField.getText();
            outputColumn = Tools_Strings.removeCrap(outputColumn, true);

            if(outputColumn.length() < 2)
            {
                return;
            }

            outputColumn = labels[1] + outputColumn;

            boolean useOffsetWeight = offsetWeightCheckBox.isSelected();
            double offsetWeight = Tools_Widget.extractDouble(offsetWeightField, 1.0, -10, 10);
            double receiverWeight;
            receiverWeight = Tools_Widget.extractDouble(receiverWeightField, 1, -10, 10);
            boolean useReceiverWeight = receiverWeightCheckBox.isSelected();

            boolean fixedLength = fixedLengthRadio.isSelected();
            double fixedOffsetLength = Tools_Widget.extractDouble(fixedLengthField, 0, -30000, 30000);
            double maxOffsetLength = 100;
            if(fixedLength == false)
            {
                maxOffsetLength = Tools_Widget.extractDouble(maxOffsetField, 100, 1, 30000);
            }

            double zMin = Tools_Widget.extractDouble(minValueField, 0, -30000, 30000);
            double zMax = Tools_Widget.extractDouble(maxValueField, 1000, 100, 30000);


            int newColumnOffset = table.column_append(outputColumn, DataType.Double);
            int stationColumnOffset = table.column_indexOfColumn(stationColumn);

            int offsetX = table.column_indexOfColumn(labels[15]);
            int offsetY = table.column_indexOfColumn(labels[38]);
            int offsetZ = table.column_indexOfColumn(labels[12]);
            int offsetOffset = table.column_indexOfColumn(labels[24]);
            int offsetElevation = -9999;

            if(table.column_exists(labels[83]))
            {
                offsetElevation = table.column_indexOfColumn(labels[41]);
            }

            for(int n = 0; n < table.row_count(); n++)
            {
                if(cancelled == 1) return;

                double sx = table.getDouble(n, offsetY);
                double sy = table.getDouble(n, offsetZ);
                double sz = table.getDouble(n, offsetOffset);
                double elevation = 0;

                if(offsetElevation >= 0)
                {
                    elevation = table.getDouble(n, offsetElevation);
                }

                int code = table.getInt(n, stationColumnOffset);

                double offsetLength = fixedOffsetLength;
                if(fixedLength == false)
                {
                    offsetLength = sz - maxOffsetLength;
                }

                model.evaluate(sx, sy,
                         sz - elevation,
                         offsetLength,
                         zMin, zMax);

                double value = model.result;

                if(useOffsetWeight)
                {
                    double offset = (double)table.getDouble(n, offsetX);
                    value = value + offsetWeight * offset;
                }

                if(useReceiverWeight)
                {
                    if(list.containsKey(code))
                    {
                    FwiRefractionModel.Station station = (FwiRefractionModel.Station) list.get(code);
                    value = value + receiverWeight * station.correction;
                    }
                }

                table.putDouble(n, newColumnOffset, value);
            }

            singleton.tableEvents().columnAdded(table, outputColumn);
            //the history is only written once the receivers are done
            if(updatePlot == false)
            {
                return;
            }

            try
                {
                    History log = model.history();
                    log.addWithTime(labels[89]);

                    log = model.history();
                    log.add(labels[68] + outputColumn);

                    if(useReceiverWeight)
                    {
                        log = model.history();
                        log.add(labels[30] + Double.toString(receiverWeight));
                    }

                    if(exportCheckBox.isSelected())
                    {
                        log = model.history();
                        log.add(labels[32]);
                    }

                    if(fixedLength)
                    {
                        log = model.history();
                        log.add(labels[20] + Double.toString(fixedOffsetLength));
                    }
                    else
                    {
                        log = model.history();
                        log.add(labels[35] + Double.toString(maxOffsetLength));
                    }


                    log = model.history();
                    log.add(labels[6] + Double.toString(zMin));

                    log = model.history();
                    log.add(labels[46] + Double.toString(zMax));

                    log = model.history();
                    log.save();
                }
            catch(Exception error)
                {
                    error.printStackTrace();
                }

        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
    try
        {
        ContextRegistry.singleton();
            if(event.getSource() == clearButton)
            {
                clearMessages();
                return;
            }

            if(event.getSource() == applyButton)
            {
                applyDamping();
                return;
            }

            if(event.getSource() == computeButton)
            {
                generateTraces();
                return;
            }

             if(event.getSource() == rangeRadio)
            {
                fixedLengthField.setEnabled(fixedLengthRadio.isSelected());
                maxOffsetField.setEnabled(rangeRadio.isSelected());
                return;
            }

            if(event.getSource() == fixedLengthRadio)
            {
                fixedLengthField.setEnabled(fixedLengthRadio.isSelected());
                maxOffsetField.setEnabled(rangeRadio.isSelected());
                return;
            }



            if(event.getSource() == tomographyButton)
            {
                runTomography();
                return;
            }
        }
    catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void onSelectionChanged(FilterBar source, String code)
    {

    }

   @Override
   public void itemStateChanged(ItemEvent event)
   {

   }

   public void handleMessenger(Messenger.Message message, Object caller, Object argument)
   {

   }

   protected void refreshTomographyView()
   {
       try
        {
            plotPanel.clearPlots();

            ContextRegistry singleton = ContextRegistry.singleton();
            TomographyModel model = singleton.tomographyModel();
            if(model == null)
            {
                return;
            }

            double x1 = eventSource.x1;
            double y1 = eventSource.y1;
            double x2 = eventSource.x2;
            double y2 = eventSource.y2;

            model.sample(x1, y1, true, true);
            double velocity1 = model.sampledValue;
            model.sample(x2, y2, true, true);
            double velocity2 = model.sampledValue;

            TomographyProfile slowness = model.createProfile();
            model.fillProfile(slowness, x1, y1, x2, y2);
            slowness.setStartValue((float)velocity1);
            slowness.setEndValue((float)velocity2, 1000.0F);

            plotPanel.plot(0).setProfile(slowness, 1000);
            plotPanel.plot(1).setProfile(slowness, 1002);

            plotPanel.setTitle(0, labels[84]);
            plotPanel.setTitle(1, labels[88]);

            plotPanel.setLayerType(RenderMode.PlotLayerType.Normal);
            plotPanel.refreshPlots();
            GraphView view = sourcePanel.basemapView.graphView();
            view.repaint();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

   public void handleGenericObjectListener(Object caller, Object argument)
   {
   try
{
            if(caller == eventSource)
            {
                refreshTomographyView();
                return;
            }

            if(caller != projectList)
            {
                return;
            }

            if(updating)
            {
                return;
            }

      loadSelectedProject();
    }
 catch(Exception error)
    {
        ExceptionMonitor.add(error);
    }
   }

    private static final String[] labels;

    // the label texts are stored encoded; each segment is prefixed by its length and xor-masked
    static
    {
        String[] decoded = new String[96];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char segmentLength = '\u0013';
        setCancelled(false);
        int key = 12;
        boolean secondBlob = false;
        int position = -1;
        while(true)
        {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for(int n = 0; n < chars.length; n++)
            {
                int mask;
                switch(n % 7)
                {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 18;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                chars[n] = (char)(chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if(position < blobLength)
            {
                segmentLength = blob.charAt(position);
                continue;
            }
            if(secondBlob)
            {
                break;
            }
            secondBlob = true;
            blob = "";
            blobLength = blob.length();
            segmentLength = '\u0002';
            key = 61;
            position = -1;
        }
        labels = decoded;
    }

}
