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
import com.BrasaLin.Math.GridData;
import com.BrasaLin.Refraction.FWI.FWIModel;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.TomographyGrid;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasRenderer;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.ConfigPage;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleHandler;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyDialog;
import com.BrasaLin.Windows.Shared.TableSource;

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

@SuppressWarnings("FieldCanBeLocal")
public class FWIPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener,
        ItemListener, Messenger.Listener,
        TableSource.Listener, AppFrameComponent
{
    // region Members
    protected ModelPanel initialModelPanel = new ModelPanel(true),
            velocityPanel = new ModelPanel(false);
    protected ConfigPage plotPanel;

    protected AngleHandler selection = new AngleHandler();

    protected JButton loadButton;

    protected ComboStringListWrapper directoryCombo = new ComboStringListWrapper();
    protected boolean updating = true;

    protected JLabel
            frequencyLabel = new JLabel("",SwingConstants.RIGHT),
            spacingLabel = new JLabel("",SwingConstants.RIGHT),
            sourceCountLabel = new JLabel("",SwingConstants.RIGHT),
            receiverCountLabel = new JLabel("",SwingConstants.RIGHT),
            timeSampleLabel = new JLabel("", SwingConstants.RIGHT),
            traceCountLabel = new JLabel("", SwingConstants.RIGHT);

    protected JTextField
            sourceField = new JTextField(strings[61]),
            offsetField = new JTextField(strings[41]),
            depthField = new JTextField(strings[72]),
            thicknessField = new JTextField(strings[15]),
            threadsField = new JTextField(""),
            frequencyField = new JTextField(strings[64]),
            spacingField = new JTextField(strings[21]);
    protected JButton previewButton;
    protected JButton threadsButton;
    protected ComboStringListWrapper columnCombo;

    protected JCheckBox
            enableCheck = new JCheckBox(strings[81]);

    protected DefaultListModel<String> listModel = new DefaultListModel<>();
    protected JList<String> fileList = new JList<>();
    protected JButton computeButton;

    protected JTextField iterationsField = new JTextField(strings[46]);
    protected JCheckBox resetCheck = new JCheckBox(strings[94]);
    protected JButton clearButton;

    protected JButton exportButton;
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected JRadioButton constantRadio = new JRadioButton(strings[68]);
    protected JRadioButton gradientRadio = new JRadioButton(strings[23]);
    protected JLabel statusLabel = new JLabel(" ");

    protected JTextField
            nameField = new JTextField(strings[83]),
            constantField = new JTextField(strings[5]),
            gradientStartField = new JTextField(strings[70]),
            minValueField = new JTextField(strings[69]),
            maxValueField = new JTextField(strings[92]);
    protected JCheckBox
            basemapCheck = new JCheckBox(strings[47]),
            smoothCheck = new JCheckBox(strings[43]);
    protected JTextField noiseField = new JTextField("");
    protected JCheckBox scaleCheck = new JCheckBox(strings[24]);
    protected JTextField scaleField = new JTextField(strings[89]);

    protected TomographyDialog tomography;

    protected String outputName;
    // endregion

    // region Constructor/Dispose
    public FWIPanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            setLeftComponent(createLeftPanel());
            setRightComponent(createTabsPanel());

            Messenger.singleton().addListener(this);

            reloadDirectories();
            openSelected();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    // endregion

    // region Create GUI
    protected ComboStringListWrapper createColumnCombo()
    {
        try
        {
            ComboStringListWrapper temp = new ComboStringListWrapper(strings[13]);
            ITraceTable t = RefractionContext.instance().traceData().traceTable();
            ArrayList<String> list = t.columns(strings[48]);
            temp.setStringArray(list);
            temp.listener().addListener(this);
            return temp;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createTabsPanel()
    {
        try
        {
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(strings[32], velocityPanel);
            plotPanel = new ConfigPage(2);
            tabs.addTab(strings[55], plotPanel);
            return tabs;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createLeftPanel()
    {
        try
        {
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(strings[75], createDataPanel());
            tabs.addTab(strings[25], createSetupPanel());
            tabs.addTab(strings[20], createOptionsPanel());
            tabs.addTab(strings[42], createComputePanel());
            tabs.addTab(strings[4], createListPanel());

            return tabs;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createListPanel()
    {
        try
        {
            LinearLayoutWidget p = LinearLayoutWidget.vert(0,null);
            computeButton = p.createButton(strings[36], this, 0);

            p.addComponent(new JScrollPane(fileList), 10);

            return p;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected void clearList()
    {
        try
        {
            listModel.clear();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected JComponent createOptionsPanel()
    {
        try
        {
            LinearLayoutWidget p = LinearLayoutWidget.vert(0,null);

            modeGroup.add(constantRadio);
            modeGroup.add(gradientRadio);
            constantRadio.setSelected(true);
            constantRadio.addActionListener(this);
            gradientRadio.addActionListener(this);

            GridLayoutWidget g3 = p.createGridLayoutWidget(3, strings[51], 0);
            int w = 0;
            g3.addSimple(w++,constantRadio,gradientStartField);
            g3.addSimple(w++,gradientRadio,constantField);
            gradientStartField.setEnabled(constantRadio.isSelected());
            constantField.setEnabled(gradientRadio.isSelected());

            GridLayoutWidget g6 = p.createGridLayoutWidget(0, strings[3], 0);
            w = 0;
            g6.addSimple(w++,new JLabel(strings[57]),minValueField);
            g6.addSimple(w++,new JLabel(strings[34]),maxValueField);

            String s3 = strings[7];
            LinearLayoutWidget vert = p.createVertical(0, strings[18], 0);
            vert.addComponent(new JLabel(s3,SwingConstants.CENTER),0);
            vert.addComponent(smoothCheck, 0);
            smoothCheck.setSelected(true);
            vert.addHorzPair(new JLabel(strings[73]), 0, noiseField, 10);

            s3 = strings[19];
            LinearLayoutWidget vert2 = p.createVertical(0, strings[27], 0);
            vert2.addComponent(new JLabel(s3,SwingConstants.CENTER),0);
            vert2.addComponent(scaleCheck,0);
            scaleCheck.setSelected(false);
            vert2.addHorzPair(new JLabel(strings[37]), 0, scaleField, 10);

            p.addHorzPair(new JLabel(strings[12]),0,nameField,10);
            p.addComponent(basemapCheck, 0);

            exportButton = p.createButton(strings[87], this, 0);
            p.addComponent(statusLabel, 0);

            p.addStretch(10);

            return p;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createSetupPanel()
    {
        try
        {
            LinearLayoutWidget p = LinearLayoutWidget.vert(0,null);

            previewButton = new JButton(strings[88]);
            previewButton.addActionListener(this);
            threadsButton=new JButton(strings[33]);
            threadsButton.addActionListener(this);
            columnCombo=createColumnCombo();

            GridLayoutWidget g3 = p.createGridLayoutWidget(3, strings[40], 0);
            int w = 0;

            g3.addSimple(w++, new JLabel(" "), enableCheck);
            g3.addSimple(w++, new JLabel(strings[78]), frequencyField);
            g3.addSimple(w++, new JLabel(strings[53]), spacingField);

            GridLayoutWidget g2 = p.createGridLayoutWidget(3, strings[67], 0);
            w = 0;

            g2.addSimple(w++,new JLabel(strings[52]),sourceField);
            g2.addSimple(w++,new JLabel(strings[11]),offsetField);
            g2.addSimple(w++, new JLabel(strings[17]), depthField);
            g2.addSimple(w++, new JLabel(strings[6]), thicknessField);
            g2.addSimple(w++, new JLabel(strings[50]), columnCombo);
            g2.addSimple(w++,new JLabel(" "),previewButton);
            g2.addSimple(w++,new JLabel(strings[0]),threadsField);
            g2.addSimple(w++,new JLabel(" "),threadsButton);

            int cores = Runtime.getRuntime().availableProcessors();
            if (cores<=2)
            {
                threadsButton.setEnabled(false);
                threadsField.setEnabled(false);
                JLabel g2Banner = new JLabel(strings[30]);
                g2Banner.setForeground(Color.red);
                g2.addComponent(g2Banner, w++, 0, 1.0, 1.0, 1, 2);
            }

            p.addStretch(10);

            return p;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createComputePanel()
    {
        try
        {
            LinearLayoutWidget p = LinearLayoutWidget.vert(3,null);

            LinearLayoutWidget optionsPanel = p.createVertical(0, strings[28], 0);

            JLabel optionsBanner = new JLabel(strings[39],SwingConstants.CENTER);
            optionsBanner.setForeground(Color.red);
            optionsPanel.addComponent(optionsBanner, 0);
            optionsPanel.addHorzPair(new JLabel(strings[95]), 0,iterationsField,10);
            optionsPanel.addComponent(resetCheck, 0);
            resetCheck.setSelected(true);

            clearButton = optionsPanel.createButton(strings[59], this, 0);

            Tools_FontChanger.changeSizeOfFont(p,-2,null,true);
            p.addStretch(10);

            return p;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createDataPanel()
    {
        try
        {
            LinearLayoutWidget p = LinearLayoutWidget.vert(0,null);

            LinearLayoutWidget horz = p.createHorizontal(0, strings[79], 0);
            horz.addComponent(directoryCombo, 10);
            directoryCombo.listener().addListener(this);

            loadButton = horz.createButton(strings[93], this, 0);

            GridLayoutWidget iap = p.createGridLayoutWidget(0, strings[86], 0);
            int w = 0;
            iap.addSimple(w++,new JLabel(strings[45]),frequencyLabel);
            iap.addSimple(w++,new JLabel(strings[22]), spacingLabel);
            iap.addSimple(w++,new JLabel(strings[14]), sourceCountLabel);
            iap.addSimple(w++,new JLabel(strings[76]), receiverCountLabel);
            iap.addSimple(w++,new JLabel(strings[77]), timeSampleLabel);
            iap.addSimple(w++,new JLabel(strings[49]), traceCountLabel);

            JLabel pp = new JLabel(strings[63], SwingConstants.CENTER);
            pp.setForeground(Color.blue);
            pp.setBorder(BorderFactory.createRaisedBevelBorder());
            p.addComponent(pp, 0);
            p.addComponent(initialModelPanel,11);

            initialModelPanel.plot.renderer().clearHandlers();
            initialModelPanel.plot.renderer().addHandler(selection);
            selection.addListener(this);

            return p;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }
    // endregion

    // region Utility
    protected void reloadDirectories()
    {
        int stg = getStage();

        try
        {
            updating = true;

            RefractionContext c = RefractionContext.instance();
            String p = c.fwiDirectory();
            ArrayList<String> str = Tools_FileSystem.subdirectories(p,false);

            ArrayList<String> list = new ArrayList<>();

            for (String s : str)
            {
                if (stg != 0) return;

                if (!s.equalsIgnoreCase(strings[2]))
                {
                    list.add(s);
                }
            }

            directoryCombo.setStringArray(list);

            updating = false;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void refreshInfo()
    {
        try
        {
            RefractionContext rc = RefractionContext.instance();
            FWIModel m = rc.fwiModel();

            initialModelPanel.refreshIndexCombo();
            velocityPanel.refreshIndexCombo();

            clearList();
            if (m ==null)
            {
                frequencyLabel.setText("");
                spacingLabel.setText("");
                sourceCountLabel.setText("");
                receiverCountLabel.setText("");
                timeSampleLabel.setText("");
                traceCountLabel.setText("");
            }
            else
            {
                frequencyLabel.setText(Double.toString(m.frequency()));
                spacingLabel.setText(Double.toString(m.spacing()));
                sourceCountLabel.setText(Integer.toString(m.sourceCount()));
                receiverCountLabel.setText(Integer.toString(m.receiverCount()));
                timeSampleLabel.setText(Integer.toString(m.timeSampleCount()));

                {
                    double traces = m.sourceCount();
                    traces *= m.receiverCount();
                    traces *= m.timeSampleCount();
                    traces *= 8.0; // Convert to bytes.

                    traces *= 0.000001; // Convert to megabytes.
                    int tracesMB = (int) traces;
                    tracesMB += 1;
                    traceCountLabel.setText(Integer.toString(tracesMB));
                }

                initialModelPanel.applyPlot();
                velocityPanel.applyPlot();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void openSelected()
    {
        try
        {
            String selected = directoryCombo.getSelectedString();

            if (selected == null) return;

            if (selected.length()<1) return;

            FWIModel g = new FWIModel(selected);
            RefractionContext rc = RefractionContext.instance();
            rc.setFwiModel(g);
            refreshInfo();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    // endregion

    // region Control Methods
    protected void loadTomography()
    {
        try
        {
            if (tomography==null)
            {
                tomography = new TomographyDialog(
                        TomographyDialog.Type.FWI3D,
                        TomographyDialog.Kind.Linear);
            }

            tomography.showDialog();
            if (tomography.accepted)
            {
                reloadDirectories();
                FWIModel m = RefractionContext.instance().fwiModel();
                if (m != null)
                {
                    updating = true;
                    directoryCombo.setPreferredSelected(m.folderName());
                    updating = false;
                }
                refreshInfo();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void applyModelSettings()
    {
        try
        {
            RefractionContext rc = RefractionContext.instance();
            FWIModel m = rc.fwiModel();

            if (m==null)
            {
                JOptionPane.showMessageDialog(null, strings[16], strings[62], JOptionPane.ERROR_MESSAGE);
                return;
            }

            int thrds = RefractionContext.preferences().processing().threadCount();

            if (thrds<1)
            {
                JOptionPane.showMessageDialog(null, strings[56], strings[71], JOptionPane.ERROR_MESSAGE);
                return;
            }

            double it = Tools_Widget.extractDouble(iterationsField,100.0,1.0,1000.0);
            boolean redo = resetCheck.isSelected();

            m.run((float) it,redo);

            clearList();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void generateOutput()
    {
        try
        {
            RefractionContext rc = RefractionContext.instance();

            FWIModel m = rc.fwiModel();

            if (m==null)
            {
                return;
            }

            {
                addComputedColumn(m.shotRecords, rc.shotTable(),strings[91],false);
                addComputedColumn(m.receiverRecords,rc.receiverTable(),strings[8],true);
                if (basemapCheck.isSelected())
                {
                    GraphicsUtils.showOnBasemap(outputName);
                }
            }
            clearList();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void addComputedColumn(
            HashMap_Integers<FWIModel.Record> m,
            Table_Abstract t,
            String id_source,
            boolean receivers)
    {
        int stg = getStage();

        try
        {
            RefractionContext rc = RefractionContext.instance();
            FWIModel mo = rc.fwiModel();

            if (mo==null)
            {
                return;
            }

            outputName = nameField.getText();
            outputName = Tools_Strings.removeCrap(outputName,true);
            if (outputName.length()<2)
            {
                return;
            }

            outputName = strings[84] + outputName;

            boolean scaled = scaleCheck.isSelected();
            double scaleMult = Tools_Widget.extractDouble(scaleField,1.0,-10.0,10.0);

            double noiseMult = Tools_Widget.extractDouble(noiseField,1.0,-10.0,10.0);
            boolean smoothed = smoothCheck.isSelected();

            boolean constant = constantRadio.isSelected();

            double start = Tools_Widget.extractDouble(gradientStartField,0.0,-30000.0,30000.0);
            double stop = 100.0;

            if (!constant)
            {
                stop = Tools_Widget.extractDouble(constantField, 100.0, 1.0, 30000.0);
            }

            double minValue = Tools_Widget.extractDouble(minValueField,0.0,-30000.0,30000.0);
            double maxValue = Tools_Widget.extractDouble(maxValueField,1000.0,100.0,30000.0);

            int columnOutput = t.column_append(outputName, DataType.Double);
            int columnId = t.column_indexOfColumn(id_source);

            int columnScale=t.column_indexOfColumn(strings[9]);

            int inlineIndex = t.column_indexOfColumn(strings[44]);
            int crossLineIndex = t.column_indexOfColumn(strings[29]);
            int heightIndex = t.column_indexOfColumn(strings[58]);

            int azimuthIndex=-9999;
            if (t.column_exists(strings[60]))
            {
                azimuthIndex=t.column_indexOfColumn(strings[31]);
            }

            for (int r = 0; r< t.row_count(); ++r)
            {
                double x=t.getDouble(r,inlineIndex);
                double y=t.getDouble(r,crossLineIndex);
                double z=t.getDouble(r,heightIndex);

                double off=0.0;

                if (azimuthIndex>=0)
                {
                    off = t.getDouble(r, azimuthIndex);
                }

                int id = t.getInt(r,columnId);

                double s1 = start;

                if (!constant)
                {
                    s1 = z - stop;
                }

                {
                    mo.evaluate(x,y,z-off,s1,minValue,maxValue);
                }

                double v = mo.result;

                if (scaled)
                {
                    double s = t.getDouble(r,columnScale);
                    double scale = scaleMult * s;
                    v=v + scale;
                }

                if (smoothed)
                {
                    if (m.containsKey(id))
                    {
                        FWIModel.Record g = m.get(id);
                        double noise = noiseMult * g.correction;
                        v=v+noise;
                    }
                }

                t.putDouble(r,columnOutput,v);

                if (stg!=0) break;
            }

            rc.tableEvents().columnAdded(t, outputName);

            if (receivers)
            {
                try
                {
                    mo.history().addWithTime(strings[1]);
                    mo.history().add(strings[80] + outputName);

                    if (smoothed)
                    {
                        String s = Double.toString(noiseMult);
                        mo.history().add(strings[26] + s);
                    }

                    if(basemapCheck.isSelected())
                    {
                        mo.history().add(strings[38]);
                    }

                    {
                        if (constant)
                        {
                            String s2 = Double.toString(start);
                            mo.history().add(strings[54] + s2);
                        }
                        else
                        {
                            String s3 = Double.toString(stop);
                            mo.history().add(strings[74] + s3);
                        }
                    }

                    {
                        String s4 = Double.toString(minValue);
                        mo.history().add(strings[65] + s4);
                    }
                    {
                        String s5 = Double.toString(maxValue);
                        mo.history().add(strings[10] + s5);
                    }

                    mo.history().save();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    // endregion

    // region Event Handlers
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionContext rc = RefractionContext.instance();

            if (e.getSource()==computeButton)
            {
                clearList();
                return;
            }

            if (e.getSource() == clearButton)
            {
                applyModelSettings();
                return;
            }

            if (e.getSource()==exportButton)
            {
                generateOutput();
                return;
            }

            if (e.getSource()==gradientRadio)
            {
                gradientStartField.setEnabled(constantRadio.isSelected());
                constantField.setEnabled(gradientRadio.isSelected());
                return;
            }

            if (e.getSource()==constantRadio)
            {
                gradientStartField.setEnabled(constantRadio.isSelected());
                constantField.setEnabled(gradientRadio.isSelected());
                return;
            }

            if (e.getSource()==loadButton)
            {
                loadTomography();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {

    }

    public void handleMessenger(Messenger.Message mm, Object sender, Object ex)
    {
    }

    protected void updatePlot()
    {
        try
        {
            plotPanel.reset();

            RefractionContext rc = RefractionContext.instance();
            TomographyModel tModel = rc.tomographyModel();

            if (tModel == null)
            {
                return;
            }

            double xFirst = selection.startX;
            double yFirst = selection.startY;
            double xLast = selection.endX;
            double yLast = selection.endY;

            tModel.sample(xFirst, yFirst, true, true);
            double minValue = tModel.sampledValue;

            tModel.sample(xLast, yLast, true, true);
            double maxValue = tModel.sampledValue;

            {
                TomographyGrid t = tModel.newGrid();
                tModel.fillSection(t, xFirst, yFirst, xLast, yLast);

                t.setStartValue((float) minValue);
                t.setEndValue((float) maxValue, 1000.0f);

                plotPanel.panel(0).setGrid(t, 1000);
                plotPanel.panel(1).setGrid(t, 1002);

                plotPanel.setTitle(0, strings[82]);
                plotPanel.setTitle(1, strings[85]);
            }

            plotPanel.setDisplayMode(AxisSettings.MapDisplayMode.Normal);

            plotPanel.refresh();

            initialModelPanel.plot.renderer().repaint();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object sender, Object ex)
    {
        try
        {
            if (sender == selection)
            {
                updatePlot();
            }

            if (sender==directoryCombo)
            {
                if (updating)
                {
                    return;
                }

                openSelected();
            }
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void onListChanged(final TableSource ts, final String list)
    {

    }
    // endregion

    // region Inner Classes
    protected class ModelPanel extends LinearLayoutWidget implements ActionListener, ItemListener
    {
        public CanvasWidget plot;
        public JComboBox<String> modeCombo = new JComboBox<>();
        public JComboBox<String> indexCombo = new JComboBox<>();
        public JTextField valueField = new JTextField("");

        public JCheckBox
                basemapCheck = new JCheckBox(modelStrings[10]),
                overlayCheck = new JCheckBox(modelStrings[9]);

        public JButton applyButton;

        public boolean ignoreEvents = false;

        private static final String[] modelStrings;

        static
        {
            String[] decoded = new String[11];
            int count = 0;

            String source = "";
            int length = source.length();
            char chunkLength = '\b';
            int key = 29;
            boolean lastPart = false;
            int position = -1;

            // Each entry is XOR-encoded and prefixed by its length; two encoded blocks follow each other.
            while (true)
            {
                position++;
                char[] chars = source.substring(position, position + chunkLength).toCharArray();

                for (int k = 0; k < chars.length; k++)
                {
                    int mask;
                    switch (k % 7)
                    {
                        case 0:
                            mask = 23;
                            break;
                        case 1:
                            mask = 52;
                            break;
                        case 2:
                            mask = 55;
                            break;
                        case 3:
                            mask = 43;
                            break;
                        case 4:
                            mask = 97;
                            break;
                        case 5:
                            mask = 78;
                            break;
                        default:
                            mask = 124;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }

                decoded[count++] = new String(chars).intern();

                position += chunkLength;
                if (position < length)
                {
                    chunkLength = source.charAt(position);
                    continue;
                }

                if (lastPart)
                {
                    break;
                }

                source = "";
                length = source.length();
                chunkLength = '\u000e';
                key = 9;
                lastPart = true;
                position = -1;
            }

            modelStrings = decoded;
        }

        public ModelPanel(boolean allowsEdit)
        {
            super(Direction.Vertical,0,null);

            try
            {
                LinearLayoutWidget l = createHorizontal(0, null, 0);
                l.addComponent(modeCombo, 0);
                l.addComponent(new JLabel(modelStrings[2]), 0);
                l.addComponent(indexCombo, 2);
                l.addComponent(new JLabel(modelStrings[3]), 0);
                l.addComponent(valueField, 2);

                modeCombo.addItem(modelStrings[6]);
                modeCombo.addItem(modelStrings[1]);
                modeCombo.addItem(modelStrings[4]);
                modeCombo.addItem(modelStrings[8]);

                modeCombo.setSelectedIndex(0);
                modeCombo.addItemListener(this);

                indexCombo.addItemListener(this);
                valueField.addActionListener(this);
                valueField.setEnabled(modeCombo.getSelectedIndex()==3);
                indexCombo.setEnabled(modeCombo.getSelectedIndex()==1 || modeCombo.getSelectedIndex()==2);

                LinearLayoutWidget h2 = createHorizontal(0, null, 0);
                h2.addComponent(overlayCheck, 0);
                overlayCheck.addActionListener(this);
                h2.addComponent(basemapCheck, 0);
                basemapCheck.addActionListener(this);
                applyButton=h2.createButton(modelStrings[5], this, 0);
                h2.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(l, -2, null, true);
                Tools_FontChanger.changeSizeOfFont(h2,-2,null,true);

                plot=new CanvasWidget(true);
                plot.setZoomEnabled(true, true);
                plot.setPanEnabled(true, true);

                addComponent(plot,10);
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        public void refreshIndexCombo()
        {
            int stg=getStageCode();

            try
            {
                RefractionContext rc = RefractionContext.instance();
                FWIModel m = rc.fwiModel();

                indexCombo.removeAllItems();
                if (m == null) return;

                for (int i = 0; i < m.timeSampleCount(); ++i)
                {
                    double zz=m.startValue();
                    zz=zz+(m.spacing()*i);
                    indexCombo.addItem(Double.toString(zz));
                    if (stg==0) return;
                }

                indexCombo.setSelectedIndex(0);
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        public void applyPlot()
        {
            try
            {
                RefractionContext rc = RefractionContext.instance();
                FWIModel m = rc.fwiModel();

                CanvasRenderer ce = plot.renderer();

                ce.beginUpdate();

                if (m == null)
                {
                    ce.endUpdate();
                    return;
                }

                GridData g = null;

                if (modeCombo.getSelectedIndex()==0)
                {
                    g = m.modelGrid();
                }

                if (modeCombo.getSelectedIndex()==1)
                {
                    int index=indexCombo.getSelectedIndex();
                    g = m.inlineSlice(index);
                }

                if (modeCombo.getSelectedIndex()==2)
                {
                    int index=indexCombo.getSelectedIndex();
                    g = m.crosslineSlice(index);
                }

                if (modeCombo.getSelectedIndex()==3)
                {
                    float depth = (float) Tools_Widget.extractDouble(valueField,0.0,0.0,100000.0);
                    g = m.depthSlice(depth);
                }

                try
                {
                    if (g != null)
                    {
                        g.visible = true;
                        ce.addLayer(g, 0);
                    }
                }
                catch (Exception ex)
                {
                    throw ex;
                }

                if (basemapCheck.isSelected())
                {
                    try
                    {
                        ce.addLayer(GraphicsUtils.loadLayer(modelStrings[7]), 0);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                if (overlayCheck.isSelected())
                {
                    try
                    {
                        ce.addLayer(GraphicsUtils.loadLayer(modelStrings[0]), 0);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                ce.axisSettings().setDisplayMode(AxisSettings.MapDisplayMode.Basemap);

                ce.endUpdate();
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void itemStateChanged(final ItemEvent itemEvent)
        {
            try
            {
                if (ignoreEvents)
                {
                    return;
                }

                valueField.setEnabled(modeCombo.getSelectedIndex()==3);
                indexCombo.setEnabled(modeCombo.getSelectedIndex()==1 || modeCombo.getSelectedIndex()==2);

                if (itemEvent.getSource()==modeCombo)
                {
                    applyPlot();
                }

                if (itemEvent.getSource()==indexCombo)
                {
                    applyPlot();
                }
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void actionPerformed(final ActionEvent actionEvent)
        {
            try
            {
                applyPlot();
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }
    }
    // endregion

    // region Strings and Key Methods

    private static int stage=0;
    public static void setStage(int code)
    {
        stage = code;
    }

    public static int getStage()
    {
        return stage;
    }

    public static int getStageCode()
    {
        if (getStage()==0) return 109;
        return 0;
    }

    @Override
    public String getTitle()
    {
        return strings[66];
    }

    @Override
    public String getGroupName()
    {
        return strings[90];
    }

    @Override
    public String getDescription()
    {
        return strings[35];
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    private static final String[] strings;

    static
    {
        String[] decoded = new String[96];
        int count = 0;
        setStage(0);

        String source = "";
        int length = source.length();
        char chunkLength = '\u0011';
        int key = 18;
        boolean lastPart = false;
        int position = -1;

        // Each entry is XOR-encoded and prefixed by its length; two encoded blocks follow each other.
        while (true)
        {
            position++;
            char[] chars = source.substring(position, position + chunkLength).toCharArray();

            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                switch (k % 7)
                {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            position += chunkLength;
            if (position < length)
            {
                chunkLength = source.charAt(position);
                continue;
            }

            if (lastPart)
            {
                break;
            }

            source = "";
            length = source.length();
            chunkLength = 'G';
            key = 118;
            lastPart = true;
            position = -1;
        }

        strings = decoded;
    }
    // endregion
}
