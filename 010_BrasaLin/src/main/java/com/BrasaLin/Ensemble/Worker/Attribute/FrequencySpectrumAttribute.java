package com.BrasaLin.Ensemble.Worker.Attribute;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_ShortWindowAnalysis;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.CoordinateTransform;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** Compute frequency spectrum for trace data
 */
public class FrequencySpectrumAttribute extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
  protected FFT_ShortWindowAnalysis fftAnalysis = new FFT_ShortWindowAnalysis();
  protected Ensemble currentEnsemble = null;
  protected float[] resampledData = null;
  protected LinearLayoutWidget editorLayout;
  protected JTextField windowSizeField, stepField, lowStartField, lowEndField, highStartField, highEndField;
  protected CoordinateTransform peakAccumulator = new CoordinateTransform();

  public FrequencySpectrumAttribute() {
    try {
      displayName = strings[13];
      category = strings[1];
      description = strings[16];
      enabled = true;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public String uniqueID() {
    return strings[7];
  }

  public void handleParameterWidgetChanged(Object source) {
    try {
      updateParameters();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void actionPerformed(ActionEvent event) {
    try {
      updateParameters();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected void updateParameters() {
    try {
      float lowStart = (float) Tools_Widget.extractDouble(lowStartField, 35, 0, 120);
      float lowEnd = (float) Tools_Widget.extractDouble(lowEndField, 80, lowStart + 1, 240);
      float highStart = (float) Tools_Widget.extractDouble(highStartField, 0, 0, 120);
      float highEnd = (float) Tools_Widget.extractDouble(highEndField, 25, highStart + 1, 240);
      float windowSize = (float) Tools_Widget.extractDouble(windowSizeField, 64, 10, 1020);
      float step = (float) Tools_Widget.extractDouble(stepField, 12, 4, 100);
      params.double_put(strings[17], windowSize);
      params.double_put(strings[5], step);
      params.double_put(strings[21], lowStart);
      params.double_put(strings[9], lowEnd);
      params.double_put(strings[27], highStart);
      params.double_put(strings[24], highEnd);
      broadcast(this, strings[10]);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void getParametersFromWidget() {
    try {
      if (editorLayout == null) return;
      updateParameters();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public boolean hasEditorWidget() {
    return true;
  }

  public JComponent editorWidget() throws Exception {
    LinearLayoutWidget widget;
    try {
      if (editorLayout == null) {
        editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
        float windowSize = (float) params.double_get(strings[15], 64);
        float step = (float) params.double_get(strings[28], 12);
        float lowStart = (float) params.double_get(strings[8], 35);
        float lowEnd = (float) params.double_get(strings[30], 80);
        float highStart = (float) params.double_get(strings[0], 5);
        float highEnd = (float) params.double_get(strings[14], 25);
        windowSizeField = new JTextField(Float.toString(windowSize));
        stepField = new JTextField(Float.toString(step));
        lowStartField = new JTextField(Float.toString(lowStart));
        lowEndField = new JTextField(Float.toString(lowEnd));
        highStartField = new JTextField(Float.toString(highStart));
        highEndField = new JTextField(Float.toString(highEnd));
        windowSizeField.addActionListener(this);
        stepField.addActionListener(this);
        lowStartField.addActionListener(this);
        lowEndField.addActionListener(this);
        highStartField.addActionListener(this);
        highEndField.addActionListener(this);
        GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, strings[11], 0);
        grid.addSimple(1, new JLabel(strings[12]), windowSizeField);
        grid.addSimple(2, new JLabel(strings[22]), stepField);
        grid = editorLayout.createGridLayoutWidget(3, strings[18], 0);
        grid.addSimple(1, new JLabel(strings[3]), lowStartField);
        grid.addSimple(2, new JLabel(strings[26]), lowEndField);
        grid = editorLayout.createGridLayoutWidget(3, strings[2], 0);
        grid.addSimple(3, new JLabel(strings[6]), highStartField);
        grid.addSimple(4, new JLabel(strings[20]), highEndField);
        editorLayout.addStretch(10);
      }
      widget = editorLayout;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
    if (RefractionModel.getMode() == 0) setContext("");
    return widget;
  }

  public void reloadEditorWidgetFromParams() {
  }

  protected void accumulateSpectrum(float[] fftAmp, float frequencyIncrement, float lowFreq, float highFreq, boolean logScale) {
    String context = getContext();
    try {
      int iLowFreq = (int) (0.5 + lowFreq / frequencyIncrement);
      int iHighFreq = (int) (0.5 + highFreq / frequencyIncrement);
      iLowFreq = Math.max(0, iLowFreq);
      iHighFreq = Math.min(iHighFreq, fftAmp.length / 2);
      peakAccumulator.reset();
      for (int i = iLowFreq; i <= iHighFreq; i++) {
        float amp = fftAmp[i];
        if (context != null) return;
        if (logScale) amp = (float) (Math.log10(amp));
        peakAccumulator.addPoint(i * frequencyIncrement, amp);
      }
      peakAccumulator.computePeak();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected float[] resizeArray(int length, float[] array) {
    try {
      length = Math.max(10, length);
      if (array == null) return new float[length];
      if (array.length == length) return array;
      return new float[length];
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return new float[length];
  }

  protected void work(Ensemble inEnsemble) throws Exception {
    String context = getContext();
    try {
      currentEnsemble = inEnsemble;
      params.int_get(strings[4], 21);
      float lowStart = (float) params.double_get(strings[21], 35);
      float lowEnd = (float) params.double_get(strings[9], 80);
      float highStart = (float) params.double_get(strings[27], 5);
      float highEnd = (float) params.double_get(strings[24], 25);
      float windowSize = (float) params.double_get(strings[17], 64);
      float step = (float) params.double_get(strings[5], 12);
      float[] peakAmplitudes = new float[10];
      float[] peakFrequencies = new float[10];
      for (int i = 0; i < inEnsemble.traceCount(); i++) {
        EnsembleTrace trace = inEnsemble.trace(i);
        if (context != null) return;
        if (trace.hasData()) {
          FloatArrayWrapper traceData = trace.data();
          peakAmplitudes = resizeArray(traceData.length(), peakAmplitudes);
          peakFrequencies = resizeArray(traceData.length(), peakFrequencies);
          resampledData = resizeArray(traceData.length(), resampledData);
          traceData.copyToArray(resampledData);
          fftAnalysis.insertTraceData(resampledData, traceData.getFirstSampleCoord_WithShifts(), traceData.getSampleInterval());
          fftAnalysis.computeResampledTrace();
          fftAnalysis.computeAllData(windowSize, step, true);
          float[][] fftAmp = fftAnalysis.fftAmp();
          for (int w = 0; w < traceData.length(); w++) {
            accumulateSpectrum(fftAmp[w], fftAnalysis.frequencyIncrement(), lowStart, lowEnd, false);
            peakFrequencies[w] = (float) peakAccumulator.peakX;
            peakAmplitudes[w] = (float) peakAccumulator.peakY;
            if (context != null) return;
          }
          float sampleInterval = traceData.getSampleInterval();
          float coordOfFirstSample_WithShift = traceData.getFirstSampleCoord_WithShifts();
          trace.putSupplementalData(strings[25], peakAmplitudes, sampleInterval, coordOfFirstSample_WithShift);
          trace.putSupplementalData(strings[29], peakFrequencies, sampleInterval, coordOfFirstSample_WithShift);
        }
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      workSuccess = false;
    }
  }

  public int outputCount() {
    return 1;
  }

  public boolean outputValid(int ix) throws Exception {
    try {
      if (ix != 0) return false;
      if (currentEnsemble == null) return false;
      return true;
    } catch (Exception e) {
      throw e;
    }
  }

  public String outputName(int ix) throws Exception {
    String name = strings[19];
    try {
      if (ix == 0) name = strings[23];
    } catch (Exception e) {
      throw e;
    }
    return name;
  }

  public Ensemble output(int i) throws Exception {
    try {
      if (i == 0) return currentEnsemble;
    } catch (Exception e) {
      throw e;
    }
    return null;
  }

//region String Maintenance
  private static String currentContext = null;

  public static void setContext(String context) {
    currentContext = context;
  }

  public static String getContext() {
    return currentContext;
  }

  private static final String[] strings;

  static {
    String[] s = new String[31];
    int m = 0;
    String q = "";
    int length = "".length();
    char c = '\u000b';
    int p = -1;
    setContext(null);
    outer:
    while (true) {
      int key = 24;
      p++;
      String part = q.substring(p, p + c);
      int n = -1;
      while (true) {
        char[] charArray = part.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
          int mask;
          switch (i % 7) {
            case 0:
              mask = 38;
              break;
            case 1:
              mask = 106;
              break;
            case 2:
              mask = 69;
              break;
            case 3:
              mask = 14;
              break;
            case 4:
              mask = 69;
              break;
            case 5:
              mask = 23;
              break;
            default:
              mask = 86;
              break;
          }
          charArray[i] = (char) (charArray[i] ^ (key ^ mask));
        }
        String decoded = new String(charArray).intern();
        switch (n) {
          case 0:
            s[m++] = decoded;
            p += c;
            if (p < length) {
              c = q.charAt(p);
              break;
            }
            strings = s;
            break outer;
          default:
            s[m++] = decoded;
            p += c;
            if (p < length) {
              c = q.charAt(p);
              continue outer;
            }
            q = "";
            length = "".length();
            c = '\b';
            p = -1;
            break;
        }
        key = 82;
        p++;
        part = q.substring(p, p + c);
        n = 0;
      }
    }
  }

//endregion
}
