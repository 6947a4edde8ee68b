/*
 * Removes noise from a seismic ensemble by filtering each trace group in the 2D frequency domain.
 * work() reads the settings from the parameter tree, splits the ensemble into integer-keyed groups
 * and sorts each one. prepareTraceStates() then resamples every usable trace onto a shared grid
 * with a 4.0 step and blanks noisy traces. A 2D FFT filters the grid, and applyFilterToEnsemble()
 * interpolates the result back onto each trace's own sample positions. traceStates and
 * validTraceCount are the shared state, so prepareTraceStates() must run on a group before the FFT
 * and before applyFilterToEnsemble() on that same group; the editor widgets only write settings
 * into the parameter tree, and work() reads them back.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_2D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.FrequencySpikeWorker;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class NoiseFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
   FrequencySpikeWorker qcWorker;
   protected FFT_2D_Wrapper fftWrapper;
   /**
    * Computes each trace's noise level from its resampled grid in prepareTraceStates().
    */
   protected ArrayRenormalization renormalizer;
   /**
    * Holds one state per trace position within the group being processed; the list only grows and
    * is reused across groups, so entry i belongs to trace i of the current group.
    */
   protected ArrayList<TraceState> traceStates;
   /**
    * The ensemble passed to work(), returned as the only output; outputValid() reports false until
    * work() has set it.
    */
   protected Ensemble outputEnsemble;
   /**
    * Scratch buffer for one trace's resampled output, reallocated only when a trace's length
    * differs from the previous one.
    */
   protected float[] filteredSamples;
   protected LinearLayoutWidget editorLayout;
   protected SliderWidget firstPercentSlider;
   protected SliderWidget secondPercentSlider;
   protected JTextField noiseWindowField;
   protected JTextField thresholdField;
   protected JTextField startTimeField;
   protected JTextField sampleSpanField;
   /**
    * Copy buffer for raw trace samples, kept strictly longer than the trace and grown with 100
    * spare samples when too short.
    */
   protected float[] tracePrepBuffer;
   /**
    * Number of traces in the last prepared group that had more than 10 samples and passed
    * traceOkay(); work() compares it with the group size.
    */
   protected int validTraceCount;
   /**
    * Fractions derived from slider percentages by multiplying by 0.01, so a slider value of 20
    * gives 0.2.
    */
   double lowerCutFraction;
   double upperCutFraction;
   double startTime;
   double sampleSpan;
   /**
    * Grid length in samples, rounded from sampleSpan / 4.0; the default span 500 gives (int)(0.5 +
    * 125) = 125.
    */
   int sampleCount;
   /**
    * Window length in time units; prepareTraceStates() turns it into a sample count with the same
    * 4.0 step, so 200 becomes 50 samples.
    */
   double noiseWindow;
   double noiseThreshold;
   /**
    * Display texts and parameter keys, filled once by the static block and referenced only by
    * index.
    */
   private static final String[] strings;

   // Decodes the packed string table.
   static {
      // The table has room for 33 entries, matching the highest index used (32).
      String[] decoded = new String[33];
      int decodedCount = 0;
      String packed = "";
      int packedLength = ""
              .length();
      // The first chunk length is given here; every later chunk length is read from the character
      // just before that chunk in the packed text.
      char chunkLength = '\u001a';
      int position = -1;
      nextChunk: while (true) {
         // The first packed text is decoded with key 9; the second, entered after the first text
         // runs out, uses key 12.
         int key = 9;
         position++;
         String chunk = packed.substring(position, position + chunkLength);
         int section = -1;
         while (true) {
            int currentSection = section;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int currentKey = key;
            int charIndex = 0;
            while (true) {
               if (charCount <= charIndex) {
                  String value = new String(chars).intern();
                  // Section -1 marks chunks of the first text; after its last chunk the second
                  // text is loaded and section becomes 0, and the table is stored when that text
                  // runs out.
                  switch (currentSection) {
                     case 0:
                        decoded[decodedCount++] = value;
                        if ((position += chunkLength) < packedLength) {
                           chunkLength = packed.charAt(position);
                           break;
                        }
                        strings = decoded;
                        break nextChunk;
                     default:
                        decoded[decodedCount++] = value;
                        if ((position += chunkLength) < packedLength) {
                           chunkLength = packed.charAt(position);
                           continue nextChunk;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0015';
                        position = -1;
                        break;
                  }
                  key = 12;
                  position++;
                  chunk = packed.substring(position, position + chunkLength);
                  section = 0;
                  break;
               }
               char current = chars[charIndex];
               int mask;
               // The mask repeats every 7 characters by position within the chunk, so equal
               // characters at different positions decode differently.
               switch (charIndex % 7) {
                  case 0:
                     mask = 59;
                     break;
                  case 1:
                     mask = 123;
                     break;
                  case 2:
                     mask = 68;
                     break;
                  case 3:
                     mask = 88;
                     break;
                  case 4:
                     mask = 106;
                     break;
                  case 5:
                     mask = 24;
                     break;
                  default:
                     mask = 22;
                     break;
               }
               // XOR with key ^ mask is its own inverse, so the same step both packs and unpacks a
               // character.
               chars[charIndex] = (char) (current ^ (currentKey ^ mask));
               charIndex++;
            }
         }
      }
   }

   public NoiseFilterWorker() {
      qcWorker = new FrequencySpikeWorker();
      fftWrapper = new FFT_2D_Wrapper();
      renormalizer = new ArrayRenormalization();
      traceStates = new ArrayList();
      outputEnsemble = null;
      filteredSamples = null;
      // Starts small; prepareTraceStates() enlarges it on demand.
      tracePrepBuffer = new float[20];
      validTraceCount = 0;
      lowerCutFraction = 0.2;
      upperCutFraction = 0.2;
      startTime = 0.2;
      sampleSpan = 0.2;
      sampleCount = 100;
      noiseWindow = 0.2;
      noiseThreshold = 0.2;

      // Base-class display settings are filled from the string table; a failure here is logged and
      // the worker is still constructed.
      try {
         cursorTracker = true;
         displayTitle = strings[20];
         EchoPanel = strings[6];
         pickX = strings[27];
         resetButton = true;
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   @Override
   public String uniqueID() {
      return strings[31];
   }

   /**
    * Any slider change stores all settings and broadcasts, so every change notifies listeners.
    */
   public void handleParameterWidgetChanged(Object source) {
      try {
         this.applyParameters(true);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   @Override
   public void getParametersFromWidget() {
      try {
         // Without an editor the widgets are null, so nothing is read; passing false stores the
         // values without broadcasting.
         if (this.editorLayout != null) {
            this.applyParameters(false);
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   @Override
   public boolean hasEditorWidget() {
      return true;
   }

   @Override
   public JComponent editorWidget() throws Exception {
      try {
         // The editor is built once and the same layout is returned on later calls.
         if (this.editorLayout == null) {
            this.editorLayout = LinearLayoutWidget.vert(0, null);
            RefractionProject refractionProject = RefractionProject.getInstance();
            refractionProject.refresh();
            String text = strings[5];
            JLabel infoLabel = new JLabel(text);
            infoLabel.setForeground(Color.blue);
            infoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            this.editorLayout.addComponent(infoLabel, 0);
            text = strings[14];
            // The stored percentage defaults to 20 and is truncated to int; the slider is limited
            // to 1..99, and setRangeLocked(true) is called on it.
            int defaultPerc1 = (int)this.topStatusPanel.double_get(text, 20.0);
            this.firstPercentSlider = new SliderWidget(this, null, strings[29], 0, defaultPerc1, 1.0, 99.0);
            this.firstPercentSlider.setRangeLocked(true);
            Tools_FontChanger.changeSizeOfFont(this.firstPercentSlider, 0, null, true);
            this.editorLayout.addComponent(this.firstPercentSlider, 0);
            text = strings[23];
            int defaultPerc2 = (int)this.topStatusPanel.double_get(text, 20.0);
            this.secondPercentSlider = new SliderWidget(this, null, strings[24], 0, defaultPerc2, 1.0, 99.0);
            this.secondPercentSlider.setRangeLocked(true);
            Tools_FontChanger.changeSizeOfFont(this.secondPercentSlider, 0, null, true);
            this.editorLayout.addComponent(this.secondPercentSlider, 0);
            GridLayoutWidget gridLayout = this.editorLayout.createGridLayoutWidget(3, 0);
            int rowIndex = 0;
            // Each field starts from the tree value limited to its range: start -300 in -2000..0,
            // span 500 in 200..2000, window 200 in 50..2000, threshold 0.7 in 0.01..0.99.
            double val = this.topStatusPanel.double_get_range(strings[2], -300.0, -2000.0, 0.0);
            this.startTimeField = new JTextField(Double.toString(val));
            this.startTimeField.addActionListener(this);
            gridLayout.addComponent(new JLabel(strings[3]), rowIndex, 0);
            gridLayout.addComponent(this.startTimeField, rowIndex++, 1, 0.0, 10.0, 1, 1);
            val = this.topStatusPanel.double_get_range(strings[12], 500.0, 200.0, 2000.0);
            this.sampleSpanField = new JTextField(Double.toString(val));
            this.sampleSpanField.addActionListener(this);
            gridLayout.addComponent(new JLabel(strings[25]), rowIndex, 0);
            gridLayout.addComponent(this.sampleSpanField, rowIndex++, 1, 0.0, 10.0, 1, 1);
            val = this.topStatusPanel.double_get_range(strings[22], 200.0, 50.0, 2000.0);
            this.noiseWindowField = new JTextField(Double.toString(val));
            this.noiseWindowField.addActionListener(this);
            gridLayout.addComponent(new JLabel(strings[0]), rowIndex, 0);
            gridLayout.addComponent(this.noiseWindowField, rowIndex++, 1, 0.0, 10.0, 1, 1);
            val = this.topStatusPanel.double_get_range(strings[19], 0.7, 0.01, 0.99);
            this.thresholdField = new JTextField(Double.toString(val));
            this.thresholdField.addActionListener(this);
            gridLayout.addComponent(new JLabel(strings[8]), rowIndex, 0);
            gridLayout.addComponent(this.thresholdField, rowIndex++, 1, 0.0, 10.0, 1, 1);
            this.editorLayout.addStretch(10);
         }

         return this.editorLayout;
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         // Logged, then rethrown so the caller still sees the failure.
         throw ex;
      }
   }

   /**
    * Writes every widget value into the parameter tree under the keys, defaults and ranges that
    * work() later reads; checkSettings decides whether listeners are told.
    */
   protected void applyParameters(boolean checkSettings) {
      try {
         // The second slider is stored under the key work() reads as the upper cut, and the first
         // slider under the lower-cut key.
         this.topStatusPanel.double_put(strings[28], this.secondPercentSlider.getDoubleValue());
         this.topStatusPanel.double_put(strings[16], this.firstPercentSlider.getDoubleValue());
         double val = Tools_Widget.extractDouble(this.startTimeField, -300.0, -2000.0, 0.0);
         this.topStatusPanel.double_put(strings[11], val);
         val = Tools_Widget.extractDouble(this.sampleSpanField, 500.0, 200.0, 2000.0);
         this.topStatusPanel.double_put(strings[21], val);
         val = Tools_Widget.extractDouble(this.noiseWindowField, 200.0, 50.0, 2000.0);
         this.topStatusPanel.double_put(strings[1], val);
         val = Tools_Widget.extractDouble(this.thresholdField, 0.2, 0.01, 0.99);

         try {
            this.topStatusPanel.double_put(strings[26], val);
            if (checkSettings) {
               this.broadcast(this, strings[15]);
            }

         } catch (Exception ex) {
            // wrapException returns the same exception, so it reaches the outer handler and is
            // only logged.
            throw wrapException(ex);
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   @Override
   public String getColumnName() {
      // Builds the column title from a fixed prefix and the step name stored in the parameter
      // tree, returning an empty string if either lookup fails.
      try {
         StringBuilder builder = new StringBuilder();
         String text = strings[4];
         builder.append(text);
         text = strings[7];
         String stepName = this.topStatusPanel.string_get(text, "");
         builder.append(stepName);
         return builder.toString();
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return "";
      }
   }

   @Override
   public void itemStateChanged(ItemEvent e) {
      try {
         this.applyParameters(true);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   @Override
   public void actionPerformed(ActionEvent e) {
      try {
         this.applyParameters(true);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   // Resamples the filtered grid back onto each trace's own sample positions.
   protected void applyFilterToEnsemble(Ensemble ensemble) {
      // Requires traceStates to hold the grids prepared for this same group, one entry per trace
      // index.
      String[] flags = FilterState.current();
      try {
         int traceIndex = 0;
         while (traceIndex < ensemble.traceCount()) {
            EnsembleTrace trace = ensemble.trace(traceIndex);
            TraceState state = this.traceStates.get(traceIndex);
            FloatArrayWrapper data = trace.data();
            if (flags == null) {
               return;
            }
            // Reuses the buffer across traces and reallocates only when a trace's length changes.
            if (this.filteredSamples == null) {
               this.filteredSamples = new float[data.length()];
            }
            if (this.filteredSamples.length != data.length()) {
               this.filteredSamples = new float[data.length()];
            }
            data.copyToArray(this.filteredSamples);
            // The interpolator is rebuilt from the filtered grid, whose first sample sits at
            // startTime with a 4.0 step, so any trace coordinate maps into the grid.
            state.interpolator.prepareInput(state.interpolatedSamples, (float) this.startTime, 4.0F);
            boolean finished = true;
            int sampleIndex = 0;
            while (sampleIndex < data.length()) {
               // Each output sample is read at the trace's own coordinate; with firstSampleCoord
               // -100, interval 2 and startTime -300, sample 3 sits at -94, which is grid index
               // (-94 + 300) / 4 = 51.5.
               float coord = state.firstSampleCoord + sampleIndex * state.sampleInterval;
               this.filteredSamples[sampleIndex] = state.interpolator.interpolate(coord);
               sampleIndex++;
               if (flags == null) {
                  finished = false;
                  break;
               }
            }
            // The trace is overwritten only when every sample was produced, and only then does the
            // loop move to the next trace.
            if (finished) {
               data.insertArray(this.filteredSamples, this.filteredSamples.length);
               traceIndex++;
            }
            if (flags == null) {
               return;
            }
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   // Samples each usable trace onto a regular 4.0 step grid and blanks traces whose noise level exceeds the threshold.
   protected void prepareTraceStates(Ensemble ensemble) {
      String[] flags = FilterState.current();
      try {
         // Adds states until there is one per trace; existing states and their buffers are reused.
         while (this.traceStates.size() < ensemble.traceCount()) {
            this.traceStates.add(new TraceState());
            if (flags == null) {
               return;
            }
         }
         // Rounds the window to grid samples with the 4.0 step, e.g. 200 / 4.0 + 0.5 gives 50.
         int noiseSamples = (int) (0.5 + this.noiseWindow / 4.0);
         this.validTraceCount = 0;
         int traceIndex = 0;
         do {
            if (traceIndex >= ensemble.traceCount()) {
               return;
            }
            EnsembleTrace trace = ensemble.trace(traceIndex);
            TraceState state = this.traceStates.get(traceIndex);
            FloatArrayWrapper data = trace.data();
            // Resetting per trace keeps values from an earlier group or pass from carrying over;
            // the noise level starts at 1.0.
            state.hasValidData = false;
            state.sampleInterval = data.getSampleInterval();
            state.firstSampleCoord = data.getFirstSampleCoord_WithShifts();
            state.noiseLevel = 1.0F;
            state.gainE = 1.0F;
            state.gainF = 1.0F;
            state.gainG = 1.0F;
            if (flags == null) {
               return;
            }
            // The grid buffer is reallocated only when sampleCount changed since the last pass.
            if (state.interpolatedSamples == null) {
               state.interpolatedSamples = new float[this.sampleCount];
            }
            if (state.interpolatedSamples.length != this.sampleCount) {
               state.interpolatedSamples = new float[this.sampleCount];
            }
            // Traces with 10 or fewer samples or failing traceOkay() are not resampled and keep
            // their old grid contents; work() only filters groups where no trace was skipped here.
            if (data.length() > 10 && trace.traceOkay()) {
               this.validTraceCount++;
               state.hasValidData = true;
               // The test uses <=, so the buffer ends up strictly longer than the trace data
               // copied into it.
               if (this.tracePrepBuffer.length <= data.length()) {
                  this.tracePrepBuffer = new float[100 + data.length()];
               }
               data.copyToArray(this.tracePrepBuffer);
               state.interpolator.prepareInput(this.tracePrepBuffer, state.firstSampleCoord, state.sampleInterval);
               boolean finished = true;
               int sampleIndex = 0;
               while (sampleIndex < this.sampleCount) {
                  // Grid times start at startTime and advance by 4.0; with startTime -300, sample
                  // 10 sits at -260.
                  float time = (float) (this.startTime + sampleIndex * 4.0F);
                  state.interpolatedSamples[sampleIndex] = state.interpolator.interpolate(time);
                  sampleIndex++;
                  if (flags == null) {
                     finished = false;
                     break;
                  }
               }
               // The noise level is measured only on a fully filled grid; otherwise it stays at
               // the 1.0 set above.
               if (finished) {
                  state.noiseLevel = this.renormalizer.computeNoiseLevel(state.interpolatedSamples, noiseSamples);
               }
               // A noisy trace is zeroed on the grid but still counts as valid, so it remains a
               // column of the 2D filter.
               if (state.noiseLevel > this.noiseThreshold) {
                  int zeroIndex = 0;
                  while (zeroIndex < this.sampleCount) {
                     state.interpolatedSamples[zeroIndex] = 0.0F;
                     zeroIndex++;
                     if (flags == null) {
                        return;
                     }
                  }
               }
            }
            traceIndex++;
         } while (flags != null);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected void work(Ensemble ensemble) throws Exception {
      String[] flags = FilterState.current();
      try {
         this.outputEnsemble = ensemble;
         ParameterTree tree = this.topStatusPanel;
         // Percentages become fractions here, with defaults 20 for the lower cut and 35 for the
         // upper cut.
         this.lowerCutFraction = 0.01 * tree.double_get(strings[16], 20.0);
         this.upperCutFraction = 0.01 * this.topStatusPanel.double_get(strings[28], 35.0);
         this.startTime = this.topStatusPanel.double_get_range(strings[11], -300.0, -2000.0, 0.0);
         this.sampleSpan = this.topStatusPanel.double_get_range(strings[21], 500.0, 200.0, 2000.0);
         // The grid length is derived from the span before prepareTraceStates() uses it to size
         // buffers.
         this.sampleCount = (int) (0.5 + this.sampleSpan / 4.0);
         this.noiseWindow = this.topStatusPanel.double_get_range(strings[1], 200.0, 50.0, 2000.0);
         this.noiseThreshold = this.topStatusPanel.double_get_range(strings[26], 0.2, 0.01, 0.99);
         // Splits the input ensemble into sub-ensembles by integer values whose field names come
         // from the string table.
         EnsembleGroupManager groupManager = new EnsembleGroupManager();
         groupManager.setParentEnsemble(this.outputEnsemble);
         groupManager.prepareGroupsBasedOnInteger(strings[18], strings[9]);
         int groupIndex = 0;
         do {
            if (groupIndex >= groupManager.groups.size()) {
               break;
            }
            Ensemble group = ((EnsembleGroupManager.GroupInfo) groupManager.groups.get(groupIndex)).ensemble;
            // Each group is sorted on integer keys first, so the FFT columns follow the sorted
            // trace order.
            group.sortInt(0, strings[13], strings[30], strings[13], strings[17]);
            if (flags == null) {
               break;
            }
            // Groups with fewer than 5 traces are left unfiltered.
            if (group.traceCount() >= 5) {
               this.prepareTraceStates(group);
               // A new FFT object is made per group, so dimensions from one group never carry over
               // to the next.
               FFT_2D_Wrapper fft = new FFT_2D_Wrapper();
               // The 2D filter is only applied when every trace of the group is usable.
               if (this.validTraceCount == group.traceCount()) {
                  // Rows are grid samples and columns are traces, so the filter acts along both
                  // time and trace position.
                  fft.setExternalDimensions(this.sampleCount, this.validTraceCount);
                  boolean finished = true;
                  int column = 0;
                  while (column < this.validTraceCount) {
                     fft.insertColumn_Float(column, this.traceStates.get(column).interpolatedSamples);
                     column++;
                     if (flags == null) {
                        finished = false;
                        break;
                     }
                  }
                  if (finished) {
                     fft.forward();
                     // The upper fraction is passed first and the lower second.
                     fft.filter(this.upperCutFraction, this.lowerCutFraction);
                     fft.inverse();
                  }
                  // The filtered columns are copied back into the same per-trace grids that
                  // applyFilterToEnsemble() resamples from.
                  int outColumn = 0;
                  while (outColumn < this.validTraceCount) {
                     fft.getColumn_Float(outColumn, this.traceStates.get(outColumn).interpolatedSamples);
                     outColumn++;
                     if (flags == null) {
                        break;
                     }
                  }
                  if (flags == null) {
                     break;
                  }
                  this.applyFilterToEnsemble(group);
               }
            }
            groupIndex++;
         } while (flags != null);
      } catch (Exception ex) {
         // Failures are logged and recorded in workSucceeded and workErrorMessage instead of being
         // thrown.
         ExceptionMonitor.add(ex);
         workSucceeded = false;
         workErrorMessage = ex.getMessage();
      }
      try {
         // Once all groups are handled, a fresh two-element array is passed to
         // FilterState.update() whenever the project state exists, even after a failure.
         if (RefractionProject.currentState() != null) {
            FilterState.update(new String[2]);
         }
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public int outputCount() {
      return 1;
   }

   /**
    * Only index 0 exists, and it is valid only after work() has stored an ensemble.
    */
   public boolean outputValid(int index) throws Exception {
      try {
         return index != 0 ? false : this.outputEnsemble != null;
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public String outputName(int index) throws Exception {
      try {
         if (index == 0) {
            return strings[10];
         }
      } catch (Exception ex) {
         throw wrapException(ex);
      }

      // Any index other than 0 gets a different fixed name from the table.
      return strings[32];
   }

   @Override
   public Ensemble output(int index) throws Exception {
      try {
         // Any index other than 0 yields null.
         return index == 0 ? this.outputEnsemble : null;
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public void reloadEditorWidgetFromParams() {
   }

   /**
    * Returns the same exception unchanged, so rethrown errors keep their original type and stack
    * trace.
    */
   private static Exception wrapException(Exception ex) {
      return ex;
   }

   /**
    * Per-trace scratch data: sampling geometry, measured noise, a reusable interpolator and the
    * resampled grid that the FFT reads and writes.
    */
   protected class TraceState {
      public boolean hasValidData = false;
      public float sampleInterval;
      public float firstSampleCoord;
      public float noiseLevel;
      public float gainE;
      public float gainF;
      public float gainG;
      public CubicTraceInterpolator interpolator;
      public float[] interpolatedSamples;

      /**
       * gainE is not set here and stays 0 until prepareTraceStates() sets all three gains to 1.0.
       */
      protected TraceState() {
         String[] flags = FilterState.current();
         this.gainF = 1.0F;
         this.gainG = 1.0F;
         this.interpolator = new CubicTraceInterpolator();
         if (flags == null) {
            RefractionProject.updateState(new int[5]);
         }
      }
   }
}
