package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.ThreadCountHolder;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEnsembleWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleDisplay;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.LabeledValueWidget;
import com.BrasaLin.Windows.Shared.FileChooser;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AnalysisSetupPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ThreadCountHolder, ItemListener, ChangeListener
{
    private static final String[] STRINGS;

    // Decodes the encoded string table used by this panel
    static
    {
        String[] decoded = new String[59];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        outer:
        while (true)
        {
            int key = 47;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String text = new String(chars).intern();
                        switch (stage)
                        {
                            case 0:
                                decoded[count++] = text;
                                if ((position += chunkLength) < sourceLength)
                                {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((position += chunkLength) < sourceLength)
                                {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = "".length();
                                chunkLength = '\u0018';
                                position = -1;
                                break;
                        }
                        key = 93;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 75;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 65;
                            break;
                        case 3:
                            mask = 96;
                            break;
                        case 4:
                            mask = 49;
                            break;
                        case 5:
                            mask = 65;
                            break;
                        default:
                            mask = 14;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    protected FileChooser firstPathChooser;
    protected FileChooser secondPathChooser;
    protected FileChooser thirdPathChooser;
    protected FileChooser outputPathChooser;

    protected JTextField rotationXField = new JTextField(STRINGS[35]);
    protected JTextField rotationYField = new JTextField("");
    
    protected JLabel countLabelOne = new JLabel("",0);
    protected JLabel countLabelTwo = new JLabel("",0);
    protected JLabel countLabelThree = new JLabel("",0);
    
    protected JLabel countLabelFour = new JLabel("",0);
    protected JLabel summaryLabel = new JLabel("",0);
    
    protected TraceModel model = new TraceModel();
    
    protected String settingsPath = "";
    protected ParameterTree settings = new ParameterTree();
    
    protected SequenceEnsembleWidget sequenceWidget;
    protected JComboBox<String> sequenceSlotCombo;
    protected JComboBox<String> intervalCombo;    
    protected EnsembleOptionsWidget ensembleView;

    protected EnsembleDisplay ensembleWidget;
    protected int ensembleRows = 6;
    protected int ensembleColumns = 4;
    
    protected JTextField stepField = new JTextField("");
    protected JTextField pointsField = new JTextField(STRINGS[33]);
    protected JSlider stepSlider = new JSlider();
    protected boolean suppressEvents = false;
    
    protected LabeledValueWidget rangeWidget;
    
    protected PairView pairViewOne;
    protected PairView pairViewTwo;
    protected PairView pairViewThree;
    
    protected JTextField outputField = new JTextField("");
    protected JButton browseButton = new JButton(STRINGS[55]);
    protected JButton runButton = new JButton(STRINGS[46]);
    protected JProgressBar progressBar = new JProgressBar();
    
    protected int threadCount = 1;
    
    public AnalysisSetupPanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            settingsPath = RefractionContext.getInstance().projectPath() + STRINGS[38];
            settings.read(settingsPath);
            setLeftComponent(createLeftPanel());
            setRightComponent(createRightPanel());
            firstPathChooser.setPath(settings.string_get(STRINGS[49], ""));
            secondPathChooser.setPath(settings.string_get(STRINGS[24], ""));
            thirdPathChooser.setPath(settings.string_get(STRINGS[16], ""));
            outputPathChooser.setPath(settings.string_get(STRINGS[21], ""));
            rotationXField.setText(settings.string_get(STRINGS[22], STRINGS[23]));
            rotationYField.setText(settings.string_get(STRINGS[40], ""));
            updateFileStatus();
            model.sequence.addListener(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }        
    
    protected JComponent createRightPanel()
    {
        try
        {
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.addTab(STRINGS[2], createEnsemblePanel());
            return tabbedPane;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    protected JComponent createEnsemblePanel()
    {
        try
        {
            LinearLayoutWidget layout = LinearLayoutWidget.vert(0,null);
            LinearLayoutWidget hLayout = layout.createHorizontal(0,null,0);
            
            hLayout.addComponent(new JLabel(STRINGS[1]),0);
            hLayout.addComponent(pointsField,2);            
            hLayout.addComponent(new JLabel(STRINGS[15]),0);
            hLayout.addComponent(stepField,2);
            
            hLayout.addComponent(stepSlider,7);
            stepField.addActionListener(this);
            pointsField.addActionListener(this);
            stepSlider.addChangeListener(this);
            
            ensembleWidget = new EnsembleDisplay(ensembleRows);
            ensembleWidget.setColumnCount(ensembleColumns);
            ensembleWidget.setInterval(0,1);
            ensembleWidget.setOptions(ensembleView);
            layout.addComponent(ensembleWidget,10);
            
            return layout;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    protected JComponent createLeftPanel()
    {
        try
        {
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.addTab(STRINGS[8],createFilePanel());
            sequenceWidget = new SequenceEnsembleWidget(STRINGS[34],EnsembleWorker_Sequence.SequenceType.Interactive);
            model.sequence = sequenceWidget.getSequence();
            tabbedPane.addTab(STRINGS[41],sequenceWidget);
            tabbedPane.addTab(STRINGS[48],createSequenceSelectionPanel());
            tabbedPane.addTab(STRINGS[9],createPairViewsPanel());
            return tabbedPane;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    protected JComponent createPairViewsPanel()
    {
        try
        {
            LinearLayoutWidget layout = LinearLayoutWidget.vert(0,null);
            pairViewOne = new PairView();
            pairViewTwo = new PairView();
            pairViewThree = new PairView();
            
            layout.addComponent(pairViewOne,5);
            layout.addComponent(pairViewTwo,5);
            layout.addComponent(pairViewThree,5);
            return layout;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    @Override
    public void itemStateChanged(ItemEvent evt)
    {
        try
        {
            int slot = sequenceSlotCombo.getSelectedIndex();
            int interval = intervalCombo.getSelectedIndex();
            for (int icol = 0; icol < ensembleColumns; icol++)
            {
                ensembleWidget.setInterval(icol,interval);
                ensembleWidget.selectedSlot = slot;
            }
            ensembleWidget.applySelection();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected JComponent createSequenceSelectionPanel()
    {
        try
        {
            LinearLayoutWidget layout = LinearLayoutWidget.vert(0,null);
            ensembleView = new EnsembleOptionsWidget(STRINGS[47]);
            ensembleView.getChangeBroadcaster().addListener(this);
            layout.addComponent(ensembleView,0);
            
            sequenceSlotCombo = new JComboBox<String>();
            sequenceSlotCombo.addItem(STRINGS[58]);
            for (int index = 1; index < 5; index++)
            {
                sequenceSlotCombo.addItem(Integer.toString(index));
            }
            sequenceSlotCombo.setSelectedIndex(1);
            sequenceSlotCombo.addItemListener(this);
            
            intervalCombo = new JComboBox<String>();
            intervalCombo.addItem(STRINGS[25]);
            for (int index = 1; index <= 4; index++)
            {
                intervalCombo.addItem(String.format(STRINGS[3],index));
            }
            intervalCombo.setSelectedIndex(1);
            intervalCombo.addItemListener(this);
            
            GridLayoutWidget sequenceSelect = new GridLayoutWidget(0,STRINGS[19]);
            sequenceSelect.addSimple(1,new JLabel(STRINGS[12]),sequenceSlotCombo);
            sequenceSelect.addSimple(2,new JLabel(STRINGS[51]),intervalCombo);
            layout.addComponent(sequenceSelect,0);
            
            rangeWidget = new LabeledValueWidget(STRINGS[17],STRINGS[45]);
            
            rangeWidget.getChangeBroadcaster().addListener(this);
            rangeWidget.setRange(-70.0,100.0);
            layout.addComponent(rangeWidget,0);
            
            layout.addStretch(9);
            
            Tools_FontChanger.changeSizeOfFont(layout,-2,null,true,true);
            
            return layout;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    protected JComponent createFilePanel()
    {
        try
        {
            LinearLayoutWidget vLayout = LinearLayoutWidget.vert(0,null);
            
            firstPathChooser = new FileChooser(false,true,0,STRINGS[20],this);
            secondPathChooser = new FileChooser(false,true,0,STRINGS[52],this);
            thirdPathChooser = new FileChooser(false,true,0,STRINGS[42],this);
            outputPathChooser = new FileChooser(false,false,0,STRINGS[11],this);
            vLayout.addComponent(firstPathChooser,0);
            vLayout.addComponent(secondPathChooser,0);
            vLayout.addComponent(thirdPathChooser,0);
            vLayout.addComponent(outputPathChooser,0);
            
            GridLayoutWidget statusLocalWidget = vLayout.createGridLayoutWidget(0,STRINGS[53],0);
            int column = 0;
            statusLocalWidget.addSimple(column++,new JLabel(STRINGS[36]),countLabelOne);
            statusLocalWidget.addSimple(column++,new JLabel(STRINGS[7]),countLabelTwo);
            statusLocalWidget.addSimple(column++,new JLabel(STRINGS[26]),countLabelThree);
            statusLocalWidget.addSimple(column++,new JLabel(STRINGS[28]),countLabelFour);
            
            vLayout.addComponent(summaryLabel,0);
            summaryLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            String rotationTitle = STRINGS[29];
            statusLocalWidget = vLayout.createGridLayoutWidget(0,rotationTitle,0);
            column = 0;
            statusLocalWidget.addSimple(column++,new JLabel(STRINGS[56]),rotationXField);
            statusLocalWidget.addSimple(column++,new JLabel(STRINGS[39]),rotationYField);
            rotationXField.addActionListener(this);
            rotationYField.addActionListener(this);
            
            LinearLayoutWidget outputLayout = vLayout.createVertical(0,STRINGS[54],0);
            
            LinearLayoutWidget tempLayout = outputLayout.createHorizontal(0,null,0);
            tempLayout.addComponent(new JLabel(STRINGS[10]),0);
            tempLayout.addComponent(outputField,10);
            browseButton = tempLayout.createButton(STRINGS[43],this,0);
            outputField.setText(STRINGS[4]);
            
            tempLayout = outputLayout.createHorizontal(0,null,0);
            tempLayout.addComponent(progressBar,10);
            runButton = tempLayout.createButton(STRINGS[5],this,0);
            
            vLayout.addStretch(9);
            
            Tools_FontChanger.changeSizeOfFont(vLayout,-2,null,true,true);            
            return vLayout;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    @Override
    public int getThreadCount()
    {
        return threadCount;
    }
    
    @Override
    public void setThreadCount(int numberOfThreads)
    {
        threadCount = numberOfThreads;
    }
    
    protected void updateFileStatus()
    {
        try
        {
            summaryLabel.setText("");
            model.firstComponent.traces.clearTraces(false);
            model.secondComponent.traces.clearTraces(false);
            model.thirdComponent.traces.clearTraces(false);
            ensembleWidget.setTraces(0,model.firstComponent.traces);
            ensembleWidget.setTraces(1,model.firstComponent.traces);
            ensembleWidget.setTraces(2,model.firstComponent.traces);
            model.inputsValid = false;
            model.firstFile.setFileName(firstPathChooser.getPath(),false);
            model.secondFile.setFileName(secondPathChooser.getPath(),false);
            model.thirdFile.setFileName(thirdPathChooser.getPath(),false);
            model.outputFile.setOpenFileName(outputPathChooser.getPath());
            settings.string_put(STRINGS[50],firstPathChooser.getPath());
            settings.string_put(STRINGS[44],secondPathChooser.getPath());
            settings.string_put(STRINGS[13],thirdPathChooser.getPath());
            settings.string_put(STRINGS[30],outputPathChooser.getPath());
            settings.save(settingsPath);
            if (!model.secondFile.isFileOK())
            {
                countLabelTwo.setText(STRINGS[0]);
                countLabelTwo.setForeground(Color.red);
            }
            else
            {
                countLabelTwo.setText(Integer.toString((int)model.secondFile.traceCount()) + STRINGS[6]);
                countLabelTwo.setForeground(Color.blue);
            }
            
            if (!model.thirdFile.isFileOK())
            {
                countLabelThree.setText(STRINGS[14]);
                countLabelThree.setForeground(Color.red);
            }
            else
            {
                countLabelThree.setText(Integer.toString((int)model.thirdFile.traceCount()) + STRINGS[37]);
                countLabelThree.setForeground(Color.blue);
            }
            
            if (!model.firstFile.isFileOK())
            {
                countLabelOne.setText(STRINGS[14]);
                countLabelOne.setForeground(Color.red);
            }
            else
            {
                countLabelOne.setText(Integer.toString((int)model.firstFile.traceCount()) + STRINGS[37]);
                countLabelOne.setForeground(Color.blue);
            }
            
            model.inputsValid = model.firstFile.isFileOK() && model.secondFile.isFileOK() && model.thirdFile.isFileOK();
            if (!model.inputsValid)
            {
                summaryLabel.setText(STRINGS[27]);
                summaryLabel.setForeground(Color.red);
                setControlsEnabled();
                ensembleWidget.rescale();
                ensembleWidget.relayout();
                return;
            }

            model.inputsValid = model.firstFile.traceCount() == model.secondFile.traceCount() && model.firstFile.traceCount() == model.thirdFile.traceCount();
            if (!model.inputsValid)
            {
                summaryLabel.setText(STRINGS[57]);
                summaryLabel.setForeground(Color.red);
                setControlsEnabled();
                ensembleWidget.rescale();
                ensembleWidget.relayout();
                return;
            }

            summaryLabel.setText(STRINGS[31]);
            summaryLabel.setForeground(Color.blue);
            setControlsEnabled();
            
            stepSlider.setValue(1);
            stepSlider.setMinimum(1);
            stepSlider.setMaximum((int)model.thirdFile.traceCount());
            
            stepField.setText("");
            recompute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    
    protected void recompute()
    {
        try
        {
            ensembleWidget.beginUpdate();
            int pointCount = Tools_Widget.extractInteger(pointsField,100,10,1000);
            int firstPoint = Tools_Widget.extractInteger(stepField,1,1,100000000);
            double rotationX = Tools_Widget.extractDouble(rotationXField,90.0,-360.0,360.0);
            double rotationY = Tools_Widget.extractDouble(rotationYField,90.0,-360.0,360.0);
            settings.double_put(STRINGS[32],rotationX);
            settings.double_put(STRINGS[18],rotationY);
            settings.save(settingsPath);
            model.rotationX = StrictMath.PI * rotationX / 180.0;
            model.rotationY = StrictMath.PI * rotationY / 180.0;
            model.computeEnsembles(ensembleWidget,firstPoint,pointCount);
            
            try
            {
                pairViewOne.setTraces(model.firstComponent.traces.trace(0),model.secondComponent.traces.trace(0));
                pairViewTwo.setTraces(model.firstComponent.traces.trace(0),model.thirdComponent.traces.trace(0));
                pairViewThree.setTraces(model.secondComponent.traces.trace(0),model.thirdComponent.traces.trace(0));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            ensembleWidget.rescale();
            ensembleWidget.relayout();
            ensembleWidget.endUpdate();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    
    protected void setControlsEnabled()
    {
        try
        {
            stepSlider.setEnabled(model.inputsValid);
            stepField.setEnabled(model.inputsValid);
            pointsField.setEnabled(model.inputsValid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    
    @Override
    public void stateChanged(ChangeEvent evt)
    {
        try
        {
            if (evt.getSource() != stepSlider) return;
            if (suppressEvents) return;
            int position = stepSlider.getValue();
            stepField.setText(Integer.toString(position));
            recompute();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    protected void runAnalysis()
    {
        try
        {
            model.animationPath = outputField.getText();
            model.writeAnimation(progressBar);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            if (evt.getSource() == runButton)
            {
                runAnalysis();
                return;
            }
            if (evt.getSource() == browseButton)
            {
                String fileName = Tools_Chooser.getFileName();
                if (fileName != null)
                {
                    outputField.setText(fileName);
                }
            }
            
            if (evt.getSource() == stepField)
            {
                int position = Tools_Widget.extractInteger(stepField,1,1,(int)model.thirdFile.traceCount()-2);
                stepSlider.setValue(position);
                recompute();
                return;
            }
            if (evt.getSource() == stepField)
            {
                recompute();
                return;
            }
            if (evt.getSource() != pointsField) return;
            recompute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void handleGenericObjectListener(Object source, Object eventObject)
    {
        try
        {
            boolean fileSelected = source == secondPathChooser || source == thirdPathChooser || source == firstPathChooser || source == outputPathChooser;
            if (fileSelected)
            {
                updateFileStatus();
                return;
            }
            
            if (source == model.sequence)
            {
                if (model.sequence.settings.enabled)
                {
                    recompute();
                }
                return;
            } 

            if (source == ensembleView)
            {
                recompute();
                return;
            }
            
            if (source == rangeWidget)
            {
                ensembleWidget.setValueRange(rangeWidget.getScaleMode(),rangeWidget.getLowerValue(),rangeWidget.getUpperValue());
                try
                {
                    pairViewOne.setValueRange(rangeWidget.getLowerValue(),rangeWidget.getUpperValue());
                    pairViewTwo.setValueRange(rangeWidget.getLowerValue(),rangeWidget.getUpperValue());
                    pairViewThree.setValueRange(rangeWidget.getLowerValue(),rangeWidget.getUpperValue());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }    
}
