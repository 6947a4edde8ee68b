package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.QCWorker;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.ParameterComboWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public
class StackWorker
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {
  QCWorker qcWorker = new QCWorker();
  protected ArrayRenormalization renormalizer = new ArrayRenormalization();
  protected ArrayList<StackTraceInfo> traceInfos = new ArrayList<StackTraceInfo>(); //cache of per-trace noise levels and other computed data
  protected Ensemble ensemble = null;
  protected float[] stackedSamples = null;

  protected JTabbedPane editorTabs;
  protected JTextField upperLimitField;
  protected JTextField lowerLimitField;
  protected JCheckBox shiftCheckBox;

  protected JComboBox<String> windowLengthCombo;
  protected JCheckBox normalizeCheckBox;
  protected JTextField smoothingWindowField;
  protected JTextField noiseFractionField;
  protected JCheckBox gainCheckBox;

  //other internals
  protected float sampleStep = 4;
  protected float halfWindow = 200;
  protected float maxShift = 60;
  protected boolean applyShift = false;

  protected float[] scratchBuffer = new float[20];

  //========================================================================================================
  protected
  class StackTraceInfo {
    public boolean traceOk = false;
    public float sampleInterval;
    public float firstSampleCoord;
    public float noiseLevel;
    public float weight;
    public float headerWeight;
    public float totalGain; //product of the header weight and, if requested, the noise weight

    public CubicTraceInterpolator interpolator; //interpolator over the gained trace samples
    public float[] interpolatedSamples; //interpolated samples from -halfWindow to halfWindow, every sampleStep

    //.........................................
    protected StackTraceInfo() {
      headerWeight = 1;
      totalGain = 1;
      interpolator = new CubicTraceInterpolator();
    }
    //.....................................................................................

  }//end of StackTraceInfo

  //========================================================================================================
  public
  StackWorker() {
    try {
      saveOutputResults = true;
      workerName = strings[22];
      workerDescription = strings[18];
      workerGroup = strings[40];
      separable = true;
    } catch (Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  @Override
  public
  String uniqueID() {//returns a uniqueID to identify this worker.
    return  strings[17];
  }
  //========================================================================================================
  public
  void handleGenericObjectListener(Object src, Object identifier) {
    try {
      broadcast(this, strings[28]);
    } catch (Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  public
  void handleParameterWidgetChanged(Object source) {
    try {
      updateParameters(true);
    } catch (Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  @Override
  public
  void getParametersFromWidget() {
    try {
      if (editorTabs == null) {return;}
      updateParameters(false);
    } catch (Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  @Override
  public
  boolean hasEditorWidget() {//returns true if the worker has a customized editor widget
    return true;
  }
  //========================================================================================================
  @Override
  public
  JComponent editorWidget() throws Exception {//creates the editor widget of this worker
    try {
      if (editorTabs == null) {
        editorTabs = new JTabbedPane();
        //............................................

        RefractionContext ctx = RefractionContext.getInstance();
        ctx.prepare();
        LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
        LinearLayoutWidget subLayout = null;

        ParameterComboWidget paramWidget = new ParameterComboWidget(strings[29], 0, params,
          this, strings[38], strings[0], strings[47], strings[42]);
        layout.addComponent(paramWidget, 0);

        paramWidget = new ParameterComboWidget(strings[3], 0, params,
          this, strings[56], strings[5], strings[47], strings[30]);
        layout.addComponent(paramWidget, 0);

        subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[39], 0);

        String label;
        int w = params.int_get(strings[16], 3);
        int sel = (w/2) - 1;
        windowLengthCombo = new JComboBox<>();
        for (int i = 1; i < 11; i++) {
          label = String.format(strings[7], (1+(2*i)), i);
          try {
            windowLengthCombo.addItem(label);
          } catch (Exception ex) {throw wrapException(ex);}
        }
        windowLengthCombo.setSelectedIndex(sel);
        windowLengthCombo.addItemListener(this);
        subLayout.addComponent(windowLengthCombo, 0);
        //....................................................
        layout.addStretch(10);
        editorTabs.addTab(strings[43], layout);
        //............................................

        layout = LinearLayoutWidget.vert(0, null);
        subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[2], 0);
        double d = params.double_get(strings[58], 0.03);
        d = Math.max(0.01, d);
        d = Math.min(1, d);
        noiseFractionField = new JTextField(Double.toString(d));
        noiseFractionField.addActionListener(this);

        int len = params.int_get(strings[10], 20);
        len = Math.max(5, len);
        len = Math.min(500, len);
        smoothingWindowField = new JTextField(Integer.toString(len));
        smoothingWindowField.addActionListener(this);

        normalizeCheckBox = new JCheckBox(strings[37]);
        normalizeCheckBox.addActionListener(this);
        normalizeCheckBox.setSelected(params.bool_get(strings[49], false));
        subLayout.addComponent(normalizeCheckBox, 0);
        subLayout.createGapLabel(10);

        label = strings[46];
        subLayout.addComponent(new JLabel(label), 0);
        subLayout.addComponent(smoothingWindowField, 0);
        subLayout.createGapLabel(10);

        label = strings[34];
        subLayout.addComponent(new JLabel(label), 0);
        subLayout.addComponent(noiseFractionField, 0);

        //.................................................
        subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,  strings[14], 0);
        gainCheckBox = new JCheckBox(strings[25]);
        gainCheckBox.addActionListener(this);
        gainCheckBox.setSelected(params.bool_get(strings[13], false));
        subLayout.addComponent(gainCheckBox, 0);


        layout.addStretch(10);
        editorTabs.addTab(strings[49], layout);

        //............................................
        double lowerLimit = params.double_get(strings[31], 60.0);
        double upperLimit = params.double_get(strings[23], 300.0);
        lowerLimitField = new JTextField(Double.toString(lowerLimit));
        lowerLimitField.addActionListener(this);
        upperLimitField = new JTextField(Double.toString(upperLimit));
        upperLimitField.addActionListener(this);

        layout = LinearLayoutWidget.vert(0, null);

        label = strings[45];
        JLabel lbl = new JLabel(label);
        lbl.setForeground(Color.red);
        lbl.setBorder(BorderFactory.createRaisedBevelBorder());
        layout.addComponent(lbl, 0);

        shiftCheckBox = new JCheckBox(strings[52]);
        shiftCheckBox.addActionListener(this);
        shiftCheckBox.setSelected(params.bool_get(strings[4], false));
        layout.addComponent(shiftCheckBox, 0);

        GridLayoutWidget glayout = layout.createGridLayoutWidget(3, 0);

        glayout.addSimple(0, new JLabel(strings[12]), upperLimitField);
        glayout.addSimple(1, new JLabel(strings[1]), lowerLimitField);

        layout.addStretch(10);
        editorTabs.addTab(strings[32], layout);

        //............................................
        Tools_FontChanger.changeSizeOfFont(editorTabs, -2, null, true);

      }
      return editorTabs;
    } catch (java.lang.Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  //========================================================================================================
  protected
  void updateParameters(boolean notify) {
    try {
      //get all params from widgets
      int n = 2 * windowLengthCombo.getSelectedIndex();
      n += 3;
      params.int_put(strings[16], n);

      boolean b = normalizeCheckBox.isSelected();
      params.bool_put(strings[49], b);

      double d = Tools_Widget.extractDouble(noiseFractionField, 0.03, 0.01, 1);
      params.double_put(strings[58], d);

      int len = Tools_Widget.extractInteger(smoothingWindowField, 20, 10, 1000);
      params.int_put(strings[10], len);

      b = gainCheckBox.isSelected();
      params.bool_put(strings[13], b);

      double upperLimit = Tools_Widget.extractDouble(upperLimitField, 300, 50, 500);
      params.double_put(strings[23], upperLimit);

      double lowerLimit = Tools_Widget.extractDouble(lowerLimitField, 50, 20, 500);
      try {params.double_put(strings[31], lowerLimit);} catch (Exception ex) {throw wrapException(ex);}

      params.bool_put(strings[4], shiftCheckBox.isSelected());

      if (notify) {broadcast(this, strings[35]);}
    } catch (java.lang.Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  @Override
  public
  String getColumnName() {//returns the column name for the worker
    try {
      String baseName, suffixName;
      baseName = strings[6];
      suffixName = params.string_get(baseName, "");
      return strings[53] + suffixName;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    return "";
  }
  //========================================================================================================
  @Override
  public
  void itemStateChanged(ItemEvent e) {
    try {
      updateParameters(true);
    } catch (Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  @Override
  public
  void actionPerformed(ActionEvent e) {
    try {
      updateParameters(true);
    } catch (Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  protected
  float findBestShift(StackTraceInfo ti1, StackTraceInfo ti2) {
    try {
      if (!ti1.interpolator.inputValid()) return 0;
      if (!ti2.interpolator.inputValid()) return 0;

      //shift with the largest cross-correlation of the two traces
      float bestSum = 0;
      float bestShift = 0;
      for (float shift = -maxShift; shift <= maxShift; shift += 1) {
        float sum = 0;
        try {
          for (float coord = -halfWindow; coord < halfWindow; coord += 4) {
            float dat1 = ti1.interpolator.interpolate(coord);
            float dat2 = ti2.interpolator.interpolate(coord + shift);
            sum += dat1 * dat2;
          }
        } catch (Exception ex) {throw wrapException(ex);}
        if (sum > bestSum) {bestSum = sum; bestShift = shift;}
      }
      return bestShift;
    } catch (Exception ex) {ExceptionMonitor.add(ex);}
    return 0;
  }
  //========================================================================================================
  protected //visits each trace and its cached info without computing anything
  void initTraceInfos(Ensemble groupMgr) {
    try {
      for (int i = 0; i < groupMgr.traceCount(); i++) {
        groupMgr.trace(i);
        try {
          StackTraceInfo ti = traceInfos.get(i);
        } catch (Exception ex) {throw wrapException(ex);}
      }
    } catch (java.lang.Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  protected
  void computeTraceWeights(Ensemble groupMgr) {
    try {
      boolean useHeaderWeight;
      int entryIndex = -9999;

      useHeaderWeight = params.bool_get(strings[50], false);
      if (useHeaderWeight) {
        qcWorker.performWork(groupMgr);
        entryIndex = groupMgr.dictionary().getEntryIndex(strings[26], strings[8]);
      }

      boolean useNoiseWeight = params.bool_get(strings[41], false);

      double dval = params.double_get(strings[55], 0.03);
      dval = Math.max(0.01, dval);
      dval = Math.min(1, dval);

      int normalizationLen = params.int_get(strings[44], 20);
      normalizationLen = Math.max(5, normalizationLen);
      normalizationLen = Math.min(500, normalizationLen);

      int len = 1+(2*(int) (halfWindow / sampleStep));
      try {
        while (traceInfos.size() < groupMgr.traceCount()) {
          traceInfos.add(new StackTraceInfo());
        }
      } catch (Exception ex) {throw wrapException(ex);}

      //build per-trace statistics
      for (int i = 0; i < groupMgr.traceCount(); i++) {
        EnsembleTrace trace = groupMgr.trace(i);
        StackTraceInfo ti = traceInfos.get(i);

        FloatArrayWrapper w1 = trace.data();
        try {
          ti.traceOk = false;
          ti.sampleInterval = w1.getSampleInterval();
          ti.firstSampleCoord = w1.getFirstSampleCoord_WithShifts();
          ti.noiseLevel = 1;
          ti.weight = 1;
          ti.headerWeight = 1;
          ti.totalGain = 1;
          try {
            if (ti.interpolatedSamples == null) {
              ti.interpolatedSamples = new float[len];
            } else if (ti.interpolatedSamples.length != len) {
              ti.interpolatedSamples = new float[len];
            }
          } catch (Exception ex) {throw wrapException(ex);}
          if (w1.length() <= 10) {continue;}

          if (!trace.traceOkay()) {continue;}

          ti.traceOk = true;

          if (scratchBuffer.length <= w1.length()) {
            scratchBuffer = new float[100 + w1.length()];
          }
          w1.copyToArray(scratchBuffer);

          ti.noiseLevel = 100 * renormalizer.computeNoiseLevel(scratchBuffer, normalizationLen);
          ti.weight = 100 / ((float)dval + ti.noiseLevel);

          if (useHeaderWeight) {
            float headerValue = trace.header().getFloat(entryIndex);
            ti.headerWeight = 1 / (0.0001f + headerValue * headerValue);

            ti.totalGain *= ti.headerWeight;
          }
          try {
            if (useNoiseWeight) {ti.totalGain *= ti.weight;}
          } catch (Exception ex) {throw wrapException(ex);}

          for (int k = 0; k < scratchBuffer.length; k++) {
            //apply the total gain
            scratchBuffer[k] *= ti.totalGain;
          }
          ti.interpolator.prepareInput(scratchBuffer, ti.firstSampleCoord, ti.sampleInterval);
          for (int k = 0; k < len; k++) {
            float coord = -halfWindow + (k * sampleStep);
            try {ti.interpolatedSamples[k] = ti.interpolator.interpolate(coord);} catch (Exception ex) {throw wrapException(ex);}
          }
        } catch (Exception ex) {throw wrapException(ex);}
      }
    } catch (java.lang.Exception ex) {ExceptionMonitor.add(ex);}
  }
  //========================================================================================================
  protected
  void stackTraces(Ensemble groupMgr) {//replaces each trace with the average of its valid neighbouring traces
    try {
      int n = params.int_get(strings[16], 3);
      int halfN = n / 2;
      halfN = Math.max(1, halfN);
      halfN = Math.min(10, halfN);
      float[] stackedSamples = new float[10];
      for (int i = 0; i < groupMgr.traceCount(); i++) {
        StackTraceInfo ti = traceInfos.get(i);
        EnsembleTrace trace = groupMgr.trace(i);
        FloatArrayWrapper w1 = trace.data();
        try {
          if (!ti.interpolator.inputValid()) continue;
          if (w1.length() <= 10) continue;
          if (stackedSamples.length != w1.length()) {stackedSamples = new float[w1.length()];}
          for (int k = 0; k < stackedSamples.length; k++) {
            stackedSamples[k] = 0;
          }
        } catch (Exception ex) {throw wrapException(ex);}

        float coord = w1.getFirstSampleCoord_WithShifts();
        float coordStep = w1.getSampleInterval();
        int numUsed = 0;
        for (int k = i - halfN; k <= i + halfN; k++) {
          try {
            if (k < 0) continue;
            if (k >= groupMgr.traceCount()) continue;
          } catch (Exception ex) {throw wrapException(ex);}
          StackTraceInfo ti2 =  traceInfos.get(k);
          try {
            if (!ti2.traceOk) continue;
            if (!ti2.interpolator.inputValid()) continue;
          } catch (Exception ex) {throw wrapException(ex);}
          numUsed++;
          float timeShift = 0;
          if (applyShift) {timeShift = findBestShift(ti, ti2);}
          float coord2 = coord;

          for (int j = 0; j < stackedSamples.length; j++) {
            float value = ti2.interpolator.interpolate(coord2 + timeShift);
            stackedSamples[j] += value;
            coord2 += coordStep;
          }//end of for j
        }//end of for k

        if (numUsed < 2) continue;
        float scale = 1f / numUsed;
        for (int j = 0; j < stackedSamples.length; j++) {
          try {
            stackedSamples[j] *= scale;;
          } catch (Exception ex) {throw wrapException(ex);}
        }
        w1.insertArray(stackedSamples, stackedSamples.length);

      }//end of for i
    } catch (java.lang.Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  //========================================================================================================
  protected
  void work(Ensemble inputEnsemble) throws Exception {//stacks neighbouring traces within each group of the input ensemble
    try {
      int n;
      ensemble = inputEnsemble;

      n = params.int_get(strings[21], 3);
      applyShift = params.bool_get(strings[11], false);
      halfWindow = (float) params.double_get(strings[24], 300.0);
      maxShift = (float) params.double_get(strings[57], 50);

      String stackKey = params.string_get(strings[54], strings[33]);
      String stackPriority = params.string_get(strings[48], strings[15]);

      String gtype = params.string_get(strings[36], strings[47]);
      String gformat = params.string_get(strings[9], strings[19]);

      EnsembleGroupManager groupMgr = new EnsembleGroupManager();
      groupMgr.setParentEnsemble(ensemble);
      groupMgr.prepareGroupsBasedOnInteger(gtype, gformat);

      for (int i = 0; i < groupMgr.groups.size(); i++) {//for each group in ensemble
        Ensemble subEnsemble = ((EnsembleGroupManager.GroupInfo) groupMgr.groups.get(i)).ensemble;
        try {
          subEnsemble.sortInt(0, stackKey, stackPriority, strings[47], strings[20]);
          try {
            if (subEnsemble.traceCount() < 5) continue;
            computeTraceWeights(subEnsemble);
            stackTraces(subEnsemble);
          } catch (Exception ex) {throw wrapException(ex);}
        } catch (java.lang.Exception ex) {throw wrapException(ex);}
      }//end of for i loop over ensemble groups...
    } catch (java.lang.Exception ex) {
      ExceptionMonitor.add(ex);
      workSucceeded = false;
      errorMessage = ex.getMessage();
    }
  }
  //========================================================================================================
  public
  int outputCount() {//returns the number of ensembles to be output by the worker
    return 1;
  }
  //========================================================================================================
  public
  boolean outputValid(int outputIndex) throws Exception {
    try {
      if (outputIndex != 0) {
        return false;
      }
      if (ensemble != null) {
        return true;
      }
    } catch (Exception ex) {throw wrapException(ex);}
    return false;
  }
  //========================================================================================================
  public
  String outputName(int outputIndex) throws Exception {//return the user-friendly string name of the outputIndex'th output
    try {
      if (outputIndex == 0) {return strings[27];}
    } catch (Exception ex) {throw wrapException(ex);}
    return strings[51];
  }
  //========================================================================================================
  @Override
  public
  Ensemble output(int outputIndex) throws Exception {//returns the output ensemble to be accessed outside the worker
    try {
      if (outputIndex == 0) {return ensemble;}
    } catch (Exception ex) {throw wrapException(ex);}
    return null;
  }
  //========================================================================================================
  public
  void reloadEditorWidgetFromParams() {}

  private static RefractionContext[] refractionData;
  public static void setRefractionData(final RefractionContext[] data) {
    refractionData = data;
  }

  public static RefractionContext[] getRefractionData() {
    return refractionData;
  }

  private static Exception wrapException(Exception ex) {
    return ex;
  }

  private static final String[] strings;
  static {
    final String[] decoded = new String[59];
    final RefractionContext[] contexts = new RefractionContext[5];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    StackWorker.setRefractionData(contexts);
    int chunkLength = '\u000b';
    int pos = -1;
    int seed = 96;
    boolean lastTable = false;
    for (;;) {
      pos++;
      final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; ++k) {
        int key;
        switch (k % 7) {
          case 0:
            key = 77;
            break;
          case 1:
            key = 27;
            break;
          case 2:
            key = 72;
            break;
          case 3:
            key = 102;
            break;
          case 4:
            key = 40;
            break;
          case 5:
            key = 63;
            break;
          default:
            key = 8;
            break;
        }
        chars[k] = (char)(chars[k] ^ (seed ^ key));
      }
      decoded[count++] = new String(chars).intern();
      //each chunk is preceded by its length
      if ((pos += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (lastTable) {
        break;
      }
      //second table, decoded with another seed
      encoded = "";
      encodedLength = "".length();
      chunkLength = '\b';
      pos = -1;
      seed = 3;
      lastTable = true;
    }
    strings = decoded;
  }
}
