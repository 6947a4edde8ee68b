/*
 * Builds pairs of output traces from the input ensemble's short-offset traces and fills a 3-D
 * velocity grid from the shared tomography grid's interpolated values. It then steps one chosen
 * solver through time, recording the grid value at each receiver into every second output trace.
 * runMigration is the only entry point: callers fill the input ensemble through its getter first,
 * then read the output ensemble and grid model after it returns. Header keys, sort keys, the grid
 * name and the format strings come from a static string table built when the class loads. Any
 * exception ends the run and goes to ExceptionMonitor, leaving partly built output in place.
 */
package com.BrasaLin.WaveEquation;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.VNS.TomographyGrid;

public class WaveEquationMigrator {

  protected Ensemble primaryEnsemble = new Ensemble();
  protected Ensemble outputEnsemble = new Ensemble();
  protected Ensemble inputEnsemble = new Ensemble();
  protected GridModel model = new GridModel();
  public FiniteDifferenceSolver forwardSolver = new FiniteDifferenceSolver();
  public Propagator finiteDifferenceSolver = new Propagator();
  public ForwardSolver extrapolationSolver = new ForwardSolver();
  /**
   * Offset limit for input traces, also used to set the grid half-width in nodes (with defaults,
   * 10 + 1000/50 = 30).
   */
  public double cutoffValue = 1000.0;
  /**
   * Output trace length in the input's time units; with a 4.0 sample interval, 300/4 rounds to 75
   * samples.
   */
  public double windowLength = 300.0;
  public double gridSpacing = 50.0;
  /**
   * Solver time step. runMigration overwrites it, so a second call starts from the adjusted value.
   */
  public double stepSize = 0.250;
  public int padding = 10;
  /**
   * Selects the solver: 0, 1, 2 or 3. Any other value builds the traces and grid but never
   * initializes or advances a solver.
   */
  public int mode = 0;

  public Ensemble getPrimaryEnsemble() {
    return primaryEnsemble;
  }

  public Ensemble getOutputEnsemble() {
    return outputEnsemble;
  }

  public Ensemble getInputEnsemble() {
    return inputEnsemble;
  }

  public GridModel getModel() {
    return model;
  }

  /**
   * Runs in three stages: copy short-offset traces, build the grid, then time-step and record.
   * Each stage relies on the keys and buffers set up by the earlier ones.
   */
  public void runMigration() {
    try {
      String headerFieldName = strings[1];
      String damageKey = strings[18];

      // Sorts input traces before reading, so trace positions used as migration offsets below
      // follow the sorted order.
      inputEnsemble.sortDouble(0, strings[3], strings[14]);
      // Clears output first so traces are added strictly in pairs, which the receiver loop's
      // stride of 2 depends on.
      outputEnsemble.clearTraces(false);

      // addEntry returns the integer key used later with getDouble and putDouble on that
      // ensemble's headers.
      int migrationOffsetKey = outputEnsemble.dictionary().addEntry(headerFieldName, damageKey, DataType.Double);
      int inputOffsetKey = inputEnsemble.dictionary().addEntry(strings[3], strings[4], DataType.Double);
      int outputOffsetKey = outputEnsemble.dictionary().addEntry(strings[3], strings[4], DataType.Double);
      int inputSourceXKey = inputEnsemble.dictionary().addEntry(strings[10], strings[13], DataType.Double);
      int outputSourceXKey = outputEnsemble.dictionary().addEntry(strings[7], strings[15], DataType.Double);
      int inputSourceYKey = inputEnsemble.dictionary().addEntry(strings[7], strings[5], DataType.Double);
      int outputSourceYKey = outputEnsemble.dictionary().addEntry(strings[7], strings[2], DataType.Double);
      int inputSourceZKey = inputEnsemble.dictionary().addEntry(strings[7], strings[0], DataType.Double);
      int outputSourceZKey = outputEnsemble.dictionary().addEntry(strings[7], strings[9], DataType.Double);
      int inputReceiverXKey = inputEnsemble.dictionary().addEntry(strings[16], strings[15], DataType.Double);
      int outputReceiverXKey = outputEnsemble.dictionary().addEntry(strings[12], strings[15], DataType.Double);
      int inputReceiverYKey = inputEnsemble.dictionary().addEntry(strings[12], strings[2], DataType.Double);
      int outputReceiverYKey = outputEnsemble.dictionary().addEntry(strings[12], strings[2], DataType.Double);
      int inputReceiverZKey = inputEnsemble.dictionary().addEntry(strings[12], strings[9], DataType.Double);
      int outputReceiverZKey = outputEnsemble.dictionary().addEntry(strings[12], strings[9], DataType.Double);

      double migrationOffset = 0.0;
      float[] velocityBuffer = new float[2];
      float[] velocityBufferDataArray = new float[2];
      double outXmin = Double.MAX_VALUE,
             outXmax = -Double.MAX_VALUE;
      double srcx = 0.0, srcy = 0.0, srcz = 0.0;
      float sampleInterval = 4.0f;
      int sampleCount = 20;

      int inputTracePosition = 0,
          lastCutoff;
      while (inputTracePosition < inputEnsemble.traceCount()) {
        EnsembleTrace inputTrace = inputEnsemble.trace(inputTracePosition);
        if (velocityBufferDataArray.length != inputTrace.data().length()) {
          velocityBufferDataArray = new float[inputTrace.data().length()];
        }
        inputTrace.data().copyToArray(velocityBufferDataArray);
        sampleInterval = inputTrace.data().getSampleInterval();
        // Rounds to the nearest sample count, e.g. 300 / 4.0 + 0.5 gives 75.
        sampleCount = (int) (0.5 + (windowLength / sampleInterval));

        if (velocityBuffer.length != sampleCount) {
          velocityBuffer = new float[sampleCount];
        }
        // Zeroes the buffer so traces shorter than the window are padded rather than carrying
        // samples from the previous trace.
        for (int i = 0; i < velocityBuffer.length; ++i) {
          velocityBuffer[i] = 0.0f;
        }
        for (int i = 0; i < Math.min(sampleCount, velocityBufferDataArray.length); ++i) {
          velocityBuffer[i] = velocityBufferDataArray[i];
        }

        double offset = inputTrace.header().getDouble(inputOffsetKey);
        if (offset < cutoffValue) {
          // Each accepted trace produces two outputs whose migration offsets sit 0.15 either side
          // of its sorted position, e.g. position 5 gives 4.85 and 5.15.
          for (int shot = 0; shot <= 1; ++shot) {
            migrationOffset = inputTracePosition - 0.15;
            if (shot == 1) migrationOffset = inputTracePosition + 0.15;

            EnsembleTrace outputTrace = outputEnsemble.addTrace();
            outputTrace.data().setSampleInterval(sampleInterval);
            outputTrace.data().insertArray(velocityBuffer, sampleCount);

            // The source coordinates keep the last accepted trace's values. If no trace passes the
            // cutoff they stay 0 and the min/max bounds stay at their extremes.
            srcx = inputTrace.header().getDouble(inputSourceXKey);
            srcy = inputTrace.header().getDouble(inputSourceYKey);
            srcz = inputTrace.header().getDouble(inputSourceZKey);
            outXmin = Math.min(outXmin, inputTrace.header().getDouble(inputSourceZKey));
            outXmin = Math.min(outXmin, inputTrace.header().getDouble(inputReceiverZKey));
            outXmax = Math.max(outXmax, inputTrace.header().getDouble(inputSourceZKey));
            outXmax = Math.max(outXmax, inputTrace.header().getDouble(inputReceiverZKey));

            outputTrace.header().putDouble(migrationOffsetKey, migrationOffset);
            outputTrace.header().putDouble(outputSourceXKey, inputTrace.header().getDouble(inputSourceXKey));
            outputTrace.header().putDouble(outputSourceYKey, inputTrace.header().getDouble(inputSourceYKey));
            outputTrace.header().putDouble(outputSourceZKey, inputTrace.header().getDouble(inputSourceZKey));
            outputTrace.header().putDouble(outputReceiverXKey, inputTrace.header().getDouble(inputReceiverXKey));
            outputTrace.header().putDouble(outputReceiverYKey, inputTrace.header().getDouble(inputReceiverYKey));
            outputTrace.header().putDouble(outputReceiverZKey, inputTrace.header().getDouble(inputReceiverZKey));
            outputTrace.header().putDouble(outputOffsetKey, inputTrace.header().getDouble(inputOffsetKey));
          }
        }
        ++inputTracePosition;
      }

      // Half-width of the square grid in nodes. With defaults it is 30, giving 61 nodes per side.
      lastCutoff = padding + (int) (cutoffValue / gridSpacing);

      int outputGridNx = 1 + 2 * lastCutoff;
      int outputGridNy = outputGridNx;
      TomographyGrid travelTimeGrid = 
                       RefractionContext.getInstance().getTomographyGrid();

      float[] gridModelZarray = travelTimeGrid.getZNodes();
      float s_zmax = gridModelZarray[gridModelZarray.length - 1];

      // Places the grid top below the smallest recorded depth by the tomography grid's last Z node
      // plus padding*gridSpacing (10*50 = 500 with defaults).
      double outZmin = outXmin - s_zmax;
      outZmin -= padding * gridSpacing;
      int outputGridNz = padding + (int) ((outXmax - outZmin) / gridSpacing);

      System.out.format(strings[6], 
                        outXmin, outXmax, outZmin, s_zmax, outputGridNz);
      // With defaults the origin is shifted by 30*61 = 1830 from the source coordinate.
      double originX = srcx - (lastCutoff * outputGridNx);
      double originY = srcy - (lastCutoff * outputGridNy);
      model.setDimensions(outputGridNx, outputGridNy, outputGridNz);
      model.setAngle(0.0);
      model.setSpacing(gridSpacing);
      model.setOrigin(originX, originY, outZmin);

      float[][][] velocity = model.getGrid(strings[17]);

      for (int ji = 0; ji < outputGridNx; ++ji) {
        for (int jj = 0; jj < outputGridNy; ++jj) {
          for (int jk = 0; jk < outputGridNz; ++jk) {
            double x = originX + ji * gridSpacing;
            double y = originY + jj * gridSpacing;
            double z = outZmin + jk * gridSpacing;
            // interpolate stores its result in interpolatedValue, so each read must follow its own
            // call.
            travelTimeGrid.interpolate(x, y, z, true, true);
            double dt = travelTimeGrid.interpolatedValue;
            // Each node gets 1000 divided by the interpolated value at that point.
            velocity[ji][jj][jk] = (float) (1000.0 / dt);
          }
        }
      }
      // Clamps the step to one sample, or rounds to a whole number of steps per sample: 4.0/0.25
      // gives 16 steps of 0.25; 4.0/0.3 + 0.5 gives 13 steps of about 0.3077.
      if ((stepSize >= sampleInterval)) {
        stepSize = sampleInterval;
      }
      else {
        int iterations = (int) (0.5 + sampleInterval / stepSize);
        stepSize = sampleInterval / iterations;
      }

      if (mode == 0) {
        forwardSolver.initialize(model, srcx, srcy, srcz, stepSize);
        forwardSolver.setupBoundary(model, padding, 0.50);
      }
      if (mode == 1) {
        finiteDifferenceSolver.initialize(model, srcx, srcy, srcz, stepSize);
        finiteDifferenceSolver.setupBoundary(model, padding, 0.50);
      }
      // Modes 2 and 3 set up the same solver identically; they differ only in the last argument
      // passed to advance.
      if (mode == 2) {
        extrapolationSolver.initialize(model, srcx, srcy, srcz, stepSize);
        extrapolationSolver.setupBoundary(model, padding, 0.0060);
      }
      if (mode == 3) {
        extrapolationSolver.initialize(model, srcx, srcy, srcz, stepSize);
        extrapolationSolver.setupBoundary(model, padding, 0.0060);
      }
      // velocityBuffer has the length from the last input trace read, so itime stays within it.
      for (int itime = 0; itime < sampleCount; ++itime) {
        System.out.println(String.format(strings[8], 
            itime, sampleCount, sampleInterval, stepSize));

        // Starting at 1 with a stride of 2 visits only the second trace of each pair, the one
        // offset by +0.15.
        int iTraceIndex = 1;
        while (iTraceIndex < outputEnsemble.traceCount()) {
          EnsembleTrace inputTrace = outputEnsemble.trace(iTraceIndex);
          double recx = inputTrace.header().getDouble(outputReceiverXKey);
          double recy = inputTrace.header().getDouble(outputReceiverYKey);
          double recz = inputTrace.header().getDouble(outputReceiverZKey);
          model.locate(recx, recy, recz, true);

          // Reads the whole trace, replaces one sample and writes it back, so samples from earlier
          // time steps are kept.
          inputTrace.data().copyToArray(velocityBuffer);
          velocityBuffer[itime] = model.getValue(strings[11]);
          inputTrace.data().insertArray(velocityBuffer, velocityBuffer.length);
          iTraceIndex += 2;
        }
        // The grid is sampled before advancing, so sample 0 records the initialized state.
        if (mode == 0) forwardSolver.advance(model, sampleInterval);
        if (mode == 1) finiteDifferenceSolver.advance(model, sampleInterval);
        if (mode == 2) extrapolationSolver.advance(model, sampleInterval, 0);
        if (mode == 3) extrapolationSolver.advance(model, sampleInterval, 1);
      }
    }
    catch (Exception e) {
      // Errors are reported instead of thrown, so callers must check ExceptionMonitor rather than
      // rely on the output being complete.
      ExceptionMonitor.add(e);
    }
  }

  private static final String[] strings;
  // Decodes the class's string table in two passes over packed segments.
  static {
    String[] decoded = new String[19];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // Holds the length of the first segment; later lengths are read from the packed text itself.
    char segmentLength = '\t';
    int position = -1;
    int seed = 104;
    boolean secondPass = false;
    while (true) {
      position++;
      // Each segment begins one past the previous length character and runs for segmentLength
      // characters.
      char[] chr = packed.substring(position, position + segmentLength).toCharArray();
      for (int i = 0; i < chr.length; i++) {
        int mask;
        // The key cycles through seven constants by index mod 7, each combined with the pass's
        // seed before XOR.
        switch (i % 7) {
          case 0:
            mask = 18;
            break;
          case 1:
            mask = 51;
            break;
          case 2:
            mask = 123;
            break;
          case 3:
            mask = 77;
            break;
          case 4:
            mask = 102;
            break;
          case 5:
            mask = 71;
            break;
          default:
            mask = 23;
            break;
        }
        chr[i] = (char) (chr[i] ^ (seed ^ mask));
      }
      decoded[count++] = new String(chr).intern();
      position += segmentLength;
      // The character right after a segment gives the next segment's length; reaching the end of
      // the text ends the pass.
      if (position < packedLength) {
        segmentLength = packed.charAt(position);
        continue;
      }
      if (secondPass) {
        break;
      }
      // The second pass reads its own packed text with a different seed and first length,
      // appending to the same table.
      secondPass = true;
      packed = "";
      packedLength = "".length();
      segmentLength = '\b';
      position = -1;
      seed = 65;
    }
    strings = decoded;
  }
}
