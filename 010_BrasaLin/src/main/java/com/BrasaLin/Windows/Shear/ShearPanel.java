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
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.ApplicationFrames.DisplayModeProvider;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceViewer;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleViewer;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintSettingsWidget;
import com.BrasaLin.Windows.Java2D.MarkerWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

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

public class ShearPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, DisplayModeProvider, ItemListener,
                                                      ChangeListener {
  protected FileChooserWidget firstFileChooser;
  protected FileChooserWidget secondFileChooser;
  protected FileChooserWidget thirdFileChooser;
  protected FileChooserWidget openFileChooser;
  protected JTextField azimuthField;
  protected JTextField dipField;
  protected JLabel firstCountLabel;
  protected JLabel secondCountLabel;
  protected JLabel thirdCountLabel;
  protected JLabel extraCountLabel;
  protected JLabel statusLabel;
  protected ShearModel model;
  protected String parameterPath;
  protected ParameterTree parameters;
  protected SequenceViewer sequencePanel;
  protected JComboBox<String> countCombo;
  protected JComboBox<String> stepCombo;
  protected PaintSettingsWidget traceEnsembleWidget;
  protected EnsembleViewer shearEnsemble;
  protected int ensembleSize;
  protected int columnCount;
  protected JTextField indexField;
  protected JTextField windowField;
  protected JSlider indexSlider;
  protected boolean ignoreSliderEvents;
  protected MarkerWidget contourPlot;
  protected TracePlot firstPairPlot;
  protected TracePlot secondPairPlot;
  protected TracePlot thirdPairPlot;
  protected JTextField outputPathField;
  protected JButton browseButton;
  protected JButton exportButton;
  protected JProgressBar progressBar;
  protected int displayMode;
  private static final String[] STRINGS;

  // Decodes the packed UI strings
  static {
    String[] decoded = new String[59];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u000e';
    int position = -1;
    outer:
    while (true) {
      int seed = 3;
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      int stage = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 28;
              break;
            case 1:
              mask = 43;
              break;
            case 2:
              mask = 12;
              break;
            case 3:
              mask = 93;
              break;
            case 4:
              mask = 9;
              break;
            case 5:
              mask = 30;
              break;
            default:
              mask = 43;
              break;
          }
          chars[index] = (char) (chars[index] ^ (seed ^ mask));
        }
        decoded[count++] = new String(chars).intern();
        position += chunkLength;
        if (stage == 0) {
          if (position >= packedLength) {
            STRINGS = decoded;
            break outer;
          }
          chunkLength = packed.charAt(position);
        } else {
          if (position < packedLength) {
            chunkLength = packed.charAt(position);
            continue outer;
          }
          packed = "";
          packedLength = packed.length();
          chunkLength = '\u0004';
          position = -1;
        }
        seed = 84;
        position++;
        chunk = packed.substring(position, position + chunkLength);
        stage = 0;
      }
    }
  }
  
  public ShearPanel() {
    super(JSplitPane.HORIZONTAL_SPLIT);
    this.azimuthField = new JTextField(STRINGS[34]);
    this.dipField = new JTextField("");
    this.firstCountLabel = new JLabel("", 0);
    this.secondCountLabel = new JLabel("", 0);
    this.thirdCountLabel = new JLabel("", 0);
    this.extraCountLabel = new JLabel("", 0);
    this.statusLabel = new JLabel("", 0);
    
    this.model = new ShearModel();
    
    this.parameterPath = "";
    this.parameters = new ParameterTree();
    this.ensembleSize = 6;
    this.columnCount = 4;
    this.indexField = new JTextField("");
    this.windowField = new JTextField(STRINGS[13]);
    this.indexSlider = new JSlider();
    this.ignoreSliderEvents = false;
    this.outputPathField = new JTextField("");
    this.browseButton = new JButton(STRINGS[41]);
    this.exportButton = new JButton(STRINGS[42]);
    this.progressBar = new JProgressBar();
    this.displayMode = 1;
    try
    {
      this.parameterPath = (RefractionModel.getInstance().projectPath() + STRINGS[54]);
      this.parameters.read(this.parameterPath);
      setLeftComponent(createLeftPane());
      setRightComponent(createTabs());
      this.firstFileChooser.setFileName(this.parameters.string_get(STRINGS[6], ""));
      this.secondFileChooser.setFileName(this.parameters.string_get(STRINGS[35], ""));
      this.thirdFileChooser.setFileName(this.parameters.string_get(STRINGS[21], ""));
      this.openFileChooser.setFileName(this.parameters.string_get(STRINGS[3], ""));
      this.azimuthField.setText(this.parameters.string_get(STRINGS[29], STRINGS[36]));
      this.dipField.setText(this.parameters.string_get(STRINGS[44], ""));
      refreshStatus();
      this.model.sequencer.addListener(this);
    }
    catch (Exception p) {
      p.printStackTrace();
    }
  }
  
  protected JComponent createTabs() {
    try {
      JTabbedPane tabs = new JTabbedPane();
      
      tabs.addTab(STRINGS[30], createEnsembleTab());
      return tabs;
    }
    catch (Exception p) {
      p.printStackTrace();
    }
    return null;
  }
  
  protected JComponent createEnsembleTab() {
    try {
      LinearLayoutWidget vPane = LinearLayoutWidget.vert(0, null);
      LinearLayoutWidget hPane = vPane.createHorizontal(0, null, 0);
      hPane.addComponent(new JLabel(STRINGS[38]), 0);
      hPane.addComponent(this.windowField, 2);
      hPane.addComponent(new JLabel(STRINGS[26]), 0);
      hPane.addComponent(this.indexField, 2);
      hPane.addComponent(this.indexSlider, 7);
      
      this.indexField.addActionListener(this);
      this.windowField.addActionListener(this);
      this.indexSlider.addChangeListener(this);
      this.shearEnsemble = new EnsembleViewer(this.ensembleSize);
      this.shearEnsemble.setColumnCount(this.columnCount);
      this.shearEnsemble.setColumnOption(0, 1);
      this.shearEnsemble.setPaintSettings(this.traceEnsembleWidget);
      vPane.addComponent(this.shearEnsemble, 10);
      return vPane;
    }
    catch (Exception p) {
      p.printStackTrace();
    }
    return null;
  }
  
  protected JComponent createLeftPane() {
    try {
      JTabbedPane tabs = new JTabbedPane();
      tabs.addTab(STRINGS[37], createFilePanel());
      this.sequencePanel = new SequenceViewer(STRINGS[27], EnsembleWorker_Sequence.SequenceType.Interactive);
      this.model.sequencer = this.sequencePanel.getSequencer();
      tabs.addTab(STRINGS[20], this.sequencePanel);
      tabs.addTab(STRINGS[14], createSelectionPanel());
      tabs.addTab(STRINGS[15], createPairPlotPanel());
      return tabs;
    }
    catch (Exception p) {
      p.printStackTrace();
    }
    return null;
  }
  
  protected JComponent createPairPlotPanel() {
    try {
      LinearLayoutWidget vPane = LinearLayoutWidget.vert(0, null);
      this.firstPairPlot = new TracePlot();
      this.secondPairPlot = new TracePlot();
      this.thirdPairPlot = new TracePlot();
      vPane.addComponent(this.firstPairPlot, 5);
      vPane.addComponent(this.secondPairPlot, 5);
      vPane.addComponent(this.thirdPairPlot, 5);
      return vPane;
    }
    catch (Exception p) {
      p.printStackTrace();
    }
    return null;
  }
  
  protected JComponent createSelectionPanel() {
    try {
      LinearLayoutWidget vPane = LinearLayoutWidget.vert(0, null);
      this.traceEnsembleWidget = new PaintSettingsWidget(STRINGS[49]);
      this.traceEnsembleWidget.getListener().addListener(this);
      
      vPane.addComponent(this.traceEnsembleWidget, 0);
      this.countCombo = new JComboBox<>();
      this.countCombo.addItem(STRINGS[57]);
      for (int i = 1; i < 5; i++)
        this.countCombo.addItem(Integer.toString(i));
      this.countCombo.setSelectedIndex(1);
      this.countCombo.addItemListener(this);
      this.stepCombo = new JComboBox<>();
      this.stepCombo.addItem(STRINGS[32]);
      for (int i = 1; i <= 4; i++) {
        this.stepCombo.addItem(String.format(STRINGS[16], new Object[]{Integer.valueOf(i)}));
      }
      this.stepCombo.setSelectedIndex(1);
      this.stepCombo.addItemListener(this);
      GridLayoutWidget g = new GridLayoutWidget(0, STRINGS[9]);
      g.addSimple(1, new JLabel(STRINGS[43]), this.countCombo);
      g.addSimple(2, new JLabel(STRINGS[58]), this.stepCombo);
      vPane.addComponent(g, 0);
      this.contourPlot = new MarkerWidget(STRINGS[23], STRINGS[31]);
      this.contourPlot.getListener().addListener(this);
      this.contourPlot.setRange(-70.0D, 100.0D);
      vPane.addComponent(this.contourPlot, 0);
      
      vPane.addStretch(9);
      Tools_FontChanger.changeSizeOfFont(vPane, -2, null, true, true);
      return vPane;
    }
    catch (Exception p) {
      p.printStackTrace();
    }
    return null;
  }
  
  @Override
  public void itemStateChanged(ItemEvent e) {
    try {
      int count = this.countCombo.getSelectedIndex();
      int step = this.stepCombo.getSelectedIndex();
      for (int i = 0; i < this.columnCount; i++) {
        this.shearEnsemble.setColumnOption(i, step);
        this.shearEnsemble.countOption = count;
      }
      this.shearEnsemble.updateLayout();
    }
    catch (Exception p) {
      ExceptionMonitor.add(p);
    }
  }
  
  protected JComponent createFilePanel() {
    try {
      LinearLayoutWidget vPane = LinearLayoutWidget.vert(0, null);
      this.firstFileChooser = new FileChooserWidget(false, true, 0, STRINGS[56], this);
      this.secondFileChooser = new FileChooserWidget(false, true, 0, STRINGS[12], this);
      this.thirdFileChooser = new FileChooserWidget(false, true, 0, STRINGS[28], this);
      this.openFileChooser = new FileChooserWidget(false, false, 0, STRINGS[19], this);
      vPane.addComponent(this.firstFileChooser, 0);
      vPane.addComponent(this.secondFileChooser, 0);
      vPane.addComponent(this.thirdFileChooser, 0);
      vPane.addComponent(this.openFileChooser, 0);
      
      GridLayoutWidget countWidget = vPane.createGridLayoutWidget(0, STRINGS[39], 0);
      int countIndex = 0;
      countWidget.addSimple(countIndex++, new JLabel(STRINGS[2]), this.firstCountLabel);
      countWidget.addSimple(countIndex++, new JLabel(STRINGS[10]), this.secondCountLabel);
      countWidget.addSimple(countIndex++, new JLabel(STRINGS[4]), this.thirdCountLabel);
      countWidget.addSimple(countIndex++, new JLabel(STRINGS[53]), this.extraCountLabel);
      
      vPane.addComponent(this.statusLabel, 0);
      this.statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
      
      GridLayoutWidget g = vPane.createGridLayoutWidget(0, STRINGS[50], 0);
      int feedCount = 0;
      g.addSimple(feedCount++, new JLabel(STRINGS[47]), this.azimuthField);
      g.addSimple(feedCount++, new JLabel(STRINGS[0]), this.dipField);
      
      this.azimuthField.addActionListener(this);
      this.dipField.addActionListener(this);
      LinearLayoutWidget oPane = vPane.createVertical(0, STRINGS[5], 0);
      LinearLayoutWidget hPane = oPane.createHorizontal(0, null, 0);
      hPane.addComponent(new JLabel(STRINGS[8]), 0);
      hPane.addComponent(this.outputPathField, 10);
      this.browseButton = hPane.createButton(STRINGS[45], this, 0);
      this.outputPathField.setText(STRINGS[52]);
      hPane = oPane.createHorizontal(0, null, 0);
      hPane.addComponent(this.progressBar, 10);
      this.exportButton = hPane.createButton(STRINGS[51], this, 0);
      
      vPane.addStretch(9);
      Tools_FontChanger.changeSizeOfFont(vPane, -2, null, true, true);
      return vPane;
    }
    catch (Exception p) {
      p.printStackTrace();
    }
    return null;
  }
  
  @Override
  public int getDisplayMode() { return this.displayMode;
  }
  
  @Override
  public void setDisplayMode(int newValue) {
    this.displayMode = newValue;
  }
  
  protected void refreshStatus() {
    try {
      this.statusLabel.setText("");
      this.model.firstComponent.ensemble.clearTraces(false);
      this.model.secondComponent.ensemble.clearTraces(false);
      this.model.thirdComponent.ensemble.clearTraces(false);
      this.shearEnsemble.setEnsemble(0, this.model.firstComponent.ensemble);
      this.shearEnsemble.setEnsemble(1, this.model.firstComponent.ensemble);
      this.shearEnsemble.setEnsemble(2, this.model.firstComponent.ensemble);
      this.model.ready = false;
      this.model.firstReader.setFileName(this.firstFileChooser.getFileName(), false);
      this.model.secondReader.setFileName(this.secondFileChooser.getFileName(), false);
      this.model.thirdReader.setFileName(this.thirdFileChooser.getFileName(), false);
      this.model.extraReader.setOpenFileName(this.openFileChooser.getFileName());
      
      this.parameters.string_put(STRINGS[11], this.firstFileChooser.getFileName());
      this.parameters.string_put(STRINGS[25], this.secondFileChooser.getFileName());
      this.parameters.string_put(STRINGS[40], this.thirdFileChooser.getFileName());
      this.parameters.string_put(STRINGS[17], this.openFileChooser.getFileName());
      this.parameters.save(this.parameterPath);
      
      if (!this.model.secondReader.isFileOK()) {
        this.secondCountLabel.setText(STRINGS[7]);
        this.secondCountLabel.setForeground(Color.red);
      } else {
        this.secondCountLabel.setText(Integer.toString((int)this.model.secondReader.traceCount()) + STRINGS[1]);
        this.secondCountLabel.setForeground(Color.blue);
      }
      if (!this.model.thirdReader.isFileOK()) {
        this.thirdCountLabel.setText(STRINGS[33]);
        this.thirdCountLabel.setForeground(Color.red);
      } else {
        this.thirdCountLabel.setText(Integer.toString((int)this.model.thirdReader.traceCount()) + STRINGS[48]);
        this.thirdCountLabel.setForeground(Color.blue);
      }
      if (!this.model.firstReader.isFileOK()) {
        this.firstCountLabel.setText(STRINGS[33]);
        this.firstCountLabel.setForeground(Color.red);
      } else {
        this.firstCountLabel.setText(Integer.toString((int)this.model.firstReader.traceCount()) + STRINGS[48]);
        this.firstCountLabel.setForeground(Color.blue);
      }
      this.model.ready = ((this.model.firstReader.isFileOK()) && (this.model.secondReader.isFileOK()) && (this.model.thirdReader.isFileOK()));
      if (!this.model.ready) {
        this.statusLabel.setText(STRINGS[24]);
        this.statusLabel.setForeground(Color.red);
        updateEnabledState();
        this.shearEnsemble.updateScaling();
        this.shearEnsemble.updateAxes();
        return;
      }
      this.model.ready = ((this.model.firstReader.traceCount() == this.model.secondReader.traceCount()) && (this.model.firstReader.traceCount() == this.model.thirdReader.traceCount()));
      if (!this.model.ready) {
        this.statusLabel.setText(STRINGS[55]);
        this.statusLabel.setForeground(Color.red);
        updateEnabledState();
        this.shearEnsemble.updateScaling();
        this.shearEnsemble.updateAxes();
        return;
      }
      this.statusLabel.setText(STRINGS[22]);
      this.statusLabel.setForeground(Color.blue);
      updateEnabledState();
      this.indexSlider.setValue(1);
      this.indexSlider.setMinimum(1);
      this.indexSlider.setMaximum((int)this.model.thirdReader.traceCount());
      this.indexField.setText("");
      recalculate();
    }
    catch (Exception p) {
      p.printStackTrace();
    }
  }
  
  protected void recalculate() {
    try {
      this.shearEnsemble.clearDisplay();
      int windowSize = Tools_Widget.extractInteger(this.windowField, 100, 10, 1000);
      int index = Tools_Widget.extractInteger(this.indexField, 1, 1, 100000000);
      double azimuth = Tools_Widget.extractDouble(this.azimuthField, 90.0D, -360.0D, 360.0D);
      double dip = Tools_Widget.extractDouble(this.dipField, 90.0D, -360.0D, 360.0D);
      this.parameters.double_put(STRINGS[18], azimuth);
      this.parameters.double_put(STRINGS[46], dip);
      this.parameters.save(this.parameterPath);
      this.model.azimuthRadians = (3.141592653589793D * azimuth / 180.0D);
      this.model.dipRadians = (3.141592653589793D * dip / 180.0D);
      this.model.compute(this.shearEnsemble, index, windowSize);
      try {
        this.firstPairPlot.setTraces(this.model.firstComponent.ensemble.trace(0), this.model.secondComponent.ensemble.trace(0));
        this.secondPairPlot.setTraces(this.model.firstComponent.ensemble.trace(0), this.model.thirdComponent.ensemble.trace(0));
        this.thirdPairPlot.setTraces(this.model.secondComponent.ensemble.trace(0), this.model.thirdComponent.ensemble.trace(0));
      } catch (Exception p) {
        p.printStackTrace();
      }
      this.shearEnsemble.updateScaling();
      this.shearEnsemble.updateAxes();
      this.shearEnsemble.refreshView();
    }
    catch (Exception p) {
      p.printStackTrace();
    }
  }
  
  protected void updateEnabledState() {
    try {
      this.indexSlider.setEnabled(this.model.ready);
      this.indexField.setEnabled(this.model.ready);
      this.windowField.setEnabled(this.model.ready);
    }
    catch (Exception p) {
      p.printStackTrace();
    }
  }
  
  @Override
  public void stateChanged(ChangeEvent e) {
    try {
      if (e.getSource() != this.indexSlider) {
        return;
      }
      if (this.ignoreSliderEvents) {
        return;
      }
      int index = this.indexSlider.getValue();
      this.indexField.setText(Integer.toString(index));
      recalculate();
    } catch (Exception p) {
      ExceptionMonitor.add(p);
    }
  }
  
  protected void exportResults() {
    try {
      this.model.outputPath = this.outputPathField.getText();
      this.model.export(this.progressBar);
    }
    catch (Exception p) {
      ExceptionMonitor.add(p);
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == this.exportButton) {
        exportResults();
        return;
      }
      if (e.getSource() == this.browseButton) {
        String s = Tools_Chooser.getFileName();
        if (s != null) {
          this.outputPathField.setText(s);
        }
      }
      if (e.getSource() == this.indexField) {
        int index = Tools_Widget.extractInteger(this.indexField, 1, 1, (int)this.model.thirdReader.traceCount() - 2);
        this.indexSlider.setValue(index);
        recalculate();
        return;
      }
      if (e.getSource() == this.indexField) {
        recalculate();
        return;
      }
      if (e.getSource() != this.windowField) {
        return;
      }
      recalculate();
    }
    catch (Exception p)
    {
      p.printStackTrace();
    }
  }
  
  public void handleGenericObjectListener(Object source, Object value) {
    try {
      boolean fileChanged = (source == this.secondFileChooser) || (source == this.thirdFileChooser) || (source == this.firstFileChooser) || (source == this.openFileChooser);
      if (fileChanged) {
        refreshStatus();
        return;
      }
      if (source == this.model.sequencer) {
        if (this.model.sequencer.settings.enabled)
          recalculate();
        return;
      }
      if (source == this.traceEnsembleWidget) {
        recalculate();
        return;
      }
      if (source == this.contourPlot) {
        this.shearEnsemble.setMarkers(this.contourPlot.getMarkerMode(), this.contourPlot.getLowerValue(), this.contourPlot.getUpperValue());
        try {
          this.firstPairPlot.setMarkers(this.contourPlot.getLowerValue(), this.contourPlot.getUpperValue());
          this.secondPairPlot.setMarkers(this.contourPlot.getLowerValue(), this.contourPlot.getUpperValue());
          this.thirdPairPlot.setMarkers(this.contourPlot.getLowerValue(), this.contourPlot.getUpperValue());
        } catch (Exception p) {
          p.printStackTrace();
        }
      }
    } catch (Exception p) {
      p.printStackTrace();
    }
  }
}
