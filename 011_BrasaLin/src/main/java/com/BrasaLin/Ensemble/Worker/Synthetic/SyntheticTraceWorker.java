package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base {
  protected class SourcePoint {
    public int index;
    public double position;
    public double velocity, rate, spread;
  }

  protected Ensemble outputEnsemble = null;

  protected ArrayList<SourcePoint> primaryPoints = new ArrayList<SourcePoint>();
  protected ArrayList<SourcePoint> secondaryPoints = new ArrayList<SourcePoint>();

  // Progress state
  protected int ensembleIndex = 0;

  // Ensemble generation state -- reused across ensembles.
  protected Ensemble generatedEnsemble = new Ensemble();

  protected LinearLayoutWidget editorPanel = null;
  protected JTextField rangeField, stepField;
  protected JTextField lowField, midField, highField, spacingField;
  protected JTextField widthField, depthField;
  protected JTextField primaryFields[] = new JTextField[5], secondaryFields[];

  private static final String[] strings;

  // Encoded string table, decoded once when the class is loaded.
  static {
    final String[] table = new String[58];
    int count = 0;
    String encoded = "";
    int length = encoded.length();
    char chunkLength = '\u0004';
    int pos = -1;
    int key = 85;
    boolean lastPart = false;
    while (true) {
      pos += 1;
      final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      for (int ci = 0; ci < chars.length; ci += 1) {
        int mask;
        switch (ci % 7) {
          case 0:
            mask = 78;
            break;
          case 1:
            mask = 12;
            break;
          case 2:
            mask = 44;
            break;
          case 3:
            mask = 73;
            break;
          case 4:
            mask = 108;
            break;
          case 5:
            mask = 53;
            break;
          default:
            mask = 55;
            break;
        }
        chars[ci] = (char) (chars[ci] ^ (key ^ mask));
      }
      table[count++] = new String(chars).intern();

      if ((pos += chunkLength) < length) {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (lastPart)
        break;

      // Switch to the second encoded part.
      encoded = "";
      length = encoded.length();
      chunkLength = '\t';
      pos = -1;
      key = 18;
      lastPart = true;
    }
    strings = table;
  }

  public SyntheticTraceWorker() {
    super();

    try {
      uniqueName = strings[41];

      displayText = strings[15];

      description = strings[10];

      hasParameters = false;
      hasInputs = false;
      hasOutputs = true;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String uniqueID() {
    return strings[44];
  }

  public double interpolate(final double x, final double v1, final double v2, final double v3) {
    try {
      final double x1 = 5000;
      final double x2 = 6000;
      final double x3 = x2 + v3;
      final double x4 = x3 + 1000;

      if (x >= x1 && x <= x2)
        return (v1 + ((v2 - v1) * (x - x1) / (x2 - x1)));
      if (x >= x3 && x <= x4)
        return (v2 + ((v1 - v2) * (x - x3) / (x4 - x3)));
      if (x >= x2 && x <= x3)
        return (v2);

      return (v1);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return (1000.0);
    }
  }

  public double computeRate(final double velocity, final double step) {
    return (1000.0 * step / velocity);
  }

  @Override
  public boolean prepareSource() {
    try {
      getParametersFromWidget();
      // Build the list of source and receiver positions.
      primaryPoints.clear();
      secondaryPoints.clear();
      ensembleIndex = 0;
      final double range = parameters.double_get(strings[6], 20000);

      final double linear = parameters.double_get(strings[7], 50);
      double v2 = parameters.double_get(strings[21], 1300);

      final double v1 = parameters.double_get(strings[17], 1000);

      final double vz = parameters.double_get(strings[43], 8000);

      double radius = parameters.double_get(strings[9], 2000);
      radius = Math.max(radius, v2 + 200);
      parameters.double_put(strings[9], radius);

      int index = 1000;
      SourcePoint pt;
      for (double pos = 0; pos <= range; pos += 50) {
        pt = new SourcePoint();

        pt.index = index;
        pt.position = pos;

        pt.velocity = interpolate(pos, v1, v2, vz);
        pt.rate = computeRate(pt.velocity, linear);
        pt.spread = linear * Math.sqrt(radius * radius - pt.velocity * pt.velocity) / (radius * pt.velocity);

        primaryPoints.add(pt);
        index += 1;
      }

      index = 1000;
      for (double pos = 25; pos <= range; pos += 50) {
        pt = new SourcePoint();

        pt.index = index;
        pt.position = pos;

        pt.velocity = interpolate(pos, v1, v2, vz);
        pt.rate = computeRate(pt.velocity, linear);
        pt.spread = linear * Math.sqrt(radius * radius - pt.velocity * pt.velocity) / (radius * pt.velocity);

        secondaryPoints.add(pt);
        index += 1;
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }

    return (true);
  }

  @Override
  public boolean hasMoreEnsembles() {
    try {
      if (ensembleIndex >= secondaryPoints.size())
        return (false);

      if (ensembleIndex == secondaryPoints.size() / 2) {
        System.out.println(strings[18]);
      }

      final double maxOffset = parameters.double_get(strings[23], 3000);
      final double traceLength = parameters.double_get(strings[54], 3000);

      final SourcePoint src = secondaryPoints.get(ensembleIndex);

      // Clear the generated ensemble; reuse it.
      generatedEnsemble.clearTraces(false);

      int ktNumber, ktShot, ktSposition, ktSoffset, ktSdepth;
      int ktRnumber, ktRposition, ktRoffset, ktRdepth;

      ktNumber = generatedEnsemble.dictionary().addEntry(strings[26], strings[39], DataType.Int);
      ktShot = generatedEnsemble.dictionary().addEntry(strings[38], strings[19], DataType.Int);
      ktSposition = generatedEnsemble.dictionary().addEntry(strings[30], strings[42],
          DataType.Double);
      ktSoffset = generatedEnsemble.dictionary().addEntry(strings[30], strings[47], DataType.Double);
      ktSdepth = generatedEnsemble.dictionary().addEntry(strings[30], strings[56], DataType.Double);

      ktRnumber = generatedEnsemble.dictionary().addEntry(strings[25], strings[4], DataType.Int);
      ktRposition = generatedEnsemble.dictionary().addEntry(strings[34], strings[46],
          DataType.Double);
      ktRoffset = generatedEnsemble.dictionary().addEntry(strings[34], strings[36], DataType.Double);
      ktRdepth = generatedEnsemble.dictionary().addEntry(strings[34], strings[40], DataType.Double);

      EnsembleTrace trace;

      float data[];

      double offs, speed, thickness, t;
      final double[] vs = new double[primaryFields.length];
      final double[] ts = new double[primaryFields.length];
      for (int layer = 0; layer < primaryFields.length; layer += 1) {
        ts[layer] = parameters.double_get(strings[51] + Integer.toString(layer), 500 + layer * 200);
        vs[layer] = parameters.double_get(strings[22] + Integer.toString(layer), 2000 + layer * 200);
      }

      final float dt = (float) (4.0); // ms
      final int ns = (int) (traceLength / dt);
      data = new float[ns];

      final double v_cmp = parameters.double_get(strings[52], 2000);

      for (final SourcePoint rcv : primaryPoints) {
        offs = Math.abs(rcv.position - src.position);

        if (offs > maxOffset)
          continue;

        trace = generatedEnsemble.addTrace();

        trace.header().putInt(ktNumber, 1);
        trace.header().putInt(ktShot, src.index);
        trace.header().putDouble(ktSposition, src.position);
        trace.header().putDouble(ktSoffset, 0);
        trace.header().putDouble(ktSdepth, 1000);

        trace.header().putInt(ktRnumber, rcv.index);
        trace.header().putDouble(ktRposition, rcv.position);
        trace.header().putDouble(ktRoffset, 0);
        trace.header().putDouble(ktRdepth, 1000);

        for (int is = 0; is < ns; is += 1)
          data[is] = 0;

        for (int layer = 0; layer < primaryFields.length; layer += 1) {
          thickness = 0.001f * ts[layer];
          speed = vs[layer];

          t = Math.sqrt(thickness * thickness + (offs / speed) * (offs / speed));
          t += 0.001 * (src.rate + rcv.rate); // Delays

          for (int is = 0; is < ns; is += 1) {
            final float time = (float) Math.abs(t - is * 0.001 * dt); // In seconds
            final float amplitude = (float) (Math.cos(time / 0.007f) * Math.exp(0 - time / 0.012f));
            final float noise = 0.5f * (0.5f - (float) Math.random());

            data[is] += 3.0f * amplitude + noise;
          }
        }

        // Linear arrival: the earlier of the velocity-based and the delay-based times.
        final double tt = src.spread + rcv.spread + offs / v_cmp;
        final double t_avg = 0.5 * (rcv.velocity + src.velocity);
        final double t_lin = offs / t_avg;

        t = Math.min(t_lin, tt);
        for (int is = 0; is < ns; is += 1) {
          final float time = (float) Math.abs(t - is * 0.001 * dt); // In seconds
          final float amplitude = (float) (Math.cos(time / 0.007f) * Math.exp(0 - time / 0.012f));
          data[is] += 3.0f * amplitude;
        }

        trace.data().insertArray(data, ns);

        // Set first sample time, zero in this case
        trace.data().setSampleInterval(dt);
        trace.data().setFirstSampleCoord(0);
      }

      ensembleIndex += 1;
      return (true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return (false);
    }
  }

  @Override
  public double percentDone() {
    return (100.0 * ensembleIndex / (0.01 + secondaryPoints.size()));
  }

  @Override
  public Ensemble nextEnsemble() {
    return (generatedEnsemble);
  }

  @Override
  public void getParametersFromWidget() {
    try {
      if (editorPanel == null)
        return;

      for (int layer = 0; layer < primaryFields.length; layer += 1) {
        parameters.double_put(strings[51] + Integer.toString(layer),
            Tools_Widget.extractDouble(primaryFields[layer], 500, 100, 3000));
        parameters.double_put(strings[50] + Integer.toString(layer),
            Tools_Widget.extractDouble(secondaryFields[layer], 2000, 500, 100000));
      }
      parameters.double_put(strings[32], Tools_Widget.extractDouble(stepField, 50, 10, 200));
      parameters.double_put(strings[31], Tools_Widget.extractDouble(lowField, 1000, 800, 3000));
      parameters.double_put(strings[27], Tools_Widget.extractDouble(midField, 1500, 1000, 4000));
      parameters.double_put(strings[8], Tools_Widget.extractDouble(highField, 8000, 2000, 20000));
      parameters.double_put(strings[9], Tools_Widget.extractDouble(spacingField, 2000, 4000, 5000));
      parameters.double_put(strings[2], Tools_Widget.extractDouble(rangeField, 40000, 10000, 100000));

      parameters.double_put(strings[53], Tools_Widget.extractDouble(widthField, 3000, 500, 6000));
      parameters.double_put(strings[51], Tools_Widget.extractDouble(depthField, 3000, 1000, 10000));
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean hasEditorWidget() {
    return (true);
  }

  @Override
  public JComponent editorWidget() throws Exception {
    try {
      if (editorPanel == null) {
        editorPanel = LinearLayoutWidget.vert(3, null);

        // Construct GUI components
        stepField = new JTextField(strings[13]);
        lowField = new JTextField(strings[0]);
        midField = new JTextField(strings[12]);
        highField = new JTextField(strings[20]);
        spacingField = new JTextField(strings[49]);
        rangeField = new JTextField(strings[1]);
        widthField = new JTextField(strings[45]);
        depthField = new JTextField(strings[33]);

        primaryFields = new JTextField[5];
        secondaryFields = new JTextField[5];

        GridLayoutWidget gw;
        gw = editorPanel.createGridLayoutWidget(3, strings[5], 0);

        int wi = 0;
        gw.addSimple(wi++, new JLabel(strings[35]), rangeField);
        gw.addSimple(wi++, new JLabel(strings[28]), stepField);

        gw.addSimple(wi++, new JLabel(strings[29]), lowField);
        gw.addSimple(wi++, new JLabel(strings[37]), midField);
        gw.addSimple(wi++, new JLabel(strings[11]), highField);

        gw.addSimple(wi++, new JLabel(strings[16]), spacingField);

        gw.addSimple(wi++, new JLabel(strings[57]), widthField);
        gw.addSimple(wi++, new JLabel(strings[14]), depthField);

        // Add left and right columns for each layer
        gw = editorPanel.createGridLayoutWidget(3, strings[48], 0);

        for (int layer = 0; layer < primaryFields.length; layer += 1) {
          primaryFields[layer] = new JTextField(Integer.toString(500 + 500 * layer));
          secondaryFields[layer] = new JTextField(Integer.toString(2000 + 200 * layer));

          gw.addSimple(layer, new JLabel(strings[55]), primaryFields[layer], secondaryFields[layer]);
        }

        editorPanel.addStretch(10);

        // Extract current settings for GUI
        getParametersFromWidget();
      }

      return (editorPanel);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  protected void work(final Ensemble ens) throws Exception {
    try {
      outputEnsemble = ens;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      success = false;
      errorMessage = e.getMessage();
    }
  }

  public int outputCount() {
    return (1);
  }

  public boolean outputValid(final int output_num) throws Exception {
    try {
      switch (output_num) {
        case 0:
          return (outputEnsemble != null);
        default:
          return (false);
      }
    } catch (Exception e) {
      throw e;
    }
  }

  public String outputName(final int output_num) throws Exception {
    try {
      switch (output_num) {
        case 0:
          return strings[24];
        default:
          return strings[3];
      }
    } catch (Exception e) {
      throw e;
    }
  }

  @Override
  public Ensemble output(final int output_num) throws Exception {
    try {
      switch (output_num) {
        case 0:
          return (outputEnsemble);
        default:
          return (null);
      }
    } catch (Exception e) {
      throw e;
    }
  }

  public void reloadEditorWidgetFromParams() {
  }

}
