package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.FrequencyBand;
import com.BrasaLin.Math.Filter.FrequencyFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A worker ensemble that filters its own ensembles in frequency.
 */
public class FrequencyFilterWorker
  extends
  EnsembleWorker_Base
  implements
  IParameterWidgetListener,
  ActionListener
{
  // Filtering objects
  protected FrequencyFilter bandFilter = new FrequencyFilter();
  protected FrequencyBand filterState = new FrequencyBand();

  // The ensemble we are transmitting
  protected Ensemble output = null;

  // Temporary data buffer
  protected float[] scratch = null;

  // Constructor sets GUI-configuration items and connects the filter objects
  public FrequencyFilterWorker ()
  {
    try {
      workerLabel = STRINGS[5];
      EchoPanel = STRINGS[1];
      pickX = STRINGS[20];
      bandFilter.setBand(filterState);
      resetButton = true;
    } catch (Exception err) {ExceptionMonitor.add(err);}
  }

  @Override
  public String uniqueID ()
  {
    return STRINGS[9];
  }

  // IParameterWidgetListener callback
  public void handleParameterWidgetChanged (Object parameter)
  {
    try {
      applyParameters(true);
    } catch (Exception err) {ExceptionMonitor.add(err);}
  }

  // ActionListener callback, called when enter pressed in any text-field
  @Override
  public void actionPerformed (ActionEvent ev)
  {
    try {
      applyParameters(true);
    } catch (Exception err) {ExceptionMonitor.add(err);}
  }

  // Pulls values from the input text fields and writes them to Parameter-Tree values.
  protected void applyParameters (boolean notify)
  {
    try {
      // Test for uninstantiated controls
      if (editorLayout == null) {
        return;
      } // endif

      float freq1 = (float)Tools_Widget.extractDouble (freq1Field, 5.0, 0.0, 100.0);
      float freq2 = (float)Tools_Widget.extractDouble (freq2Field, 10.0, freq1, 120.0);
      float freq3 = (float)Tools_Widget.extractDouble (freq3Field, 35.0, freq2, 140.0);
      float freq4 = (float)Tools_Widget.extractDouble (freq4Field, 45.0, freq3, 200.0);

      // Write out Parameter Tree values
      topStatusPanel.double_put (STRINGS[15], freq1);
      topStatusPanel.double_put (STRINGS[19], freq2);
      topStatusPanel.double_put (STRINGS[10], freq3);
      topStatusPanel.double_put (STRINGS[8], freq4);

      // Extract the window size
      int window = Tools_Widget.extractInteger (windowField, 21, 11, 121);
      try {

        // Store the parameter-tree value
        topStatusPanel.int_put (STRINGS[13], window);

        // If requested, signal parameter-tree changed
        if (notify) {
          broadcast (this, STRINGS[3]);
        } // endif

      } catch (Exception err) {
        throw wrapException (err);
      }

    } catch (Exception err) {
      ExceptionMonitor.add (err);
    }
  }

  // Used to extract control values into the Parameter-Tree.
  @Override
  public void getParametersFromWidget ()
  {
    try {
      // Test for uninstantiated controls
      if (editorLayout == null) {
        return;
      } // endif

      // Transfer current values into local Parameter-Tree items
      applyParameters(false);
    } catch (Exception err) {ExceptionMonitor.add(err);}
  }

  public void reloadEditorWidgetFromParams ()
  {
  }

  // The controls used to adjust display parameters
  protected LinearLayoutWidget editorLayout; // top-level container
  protected JTextField freq1Field;
  protected JTextField freq2Field;
  protected JTextField freq3Field;
  protected JTextField freq4Field;
  protected JTextField windowField;

  @Override
  public boolean hasEditorWidget ()
  {
    return true;
  }

  @Override
  public JComponent editorWidget ()
    throws Exception
  {
    try {

      if (editorLayout == null) {
        // Create the top-level container which we will fill with controls
        editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        // Create the grid-layout we will use to place components
        GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, 0);

        // Extract values from the Parameter-Tree
        int window = topStatusPanel.int_get(STRINGS[16], 21);
        float freq1 = (float)topStatusPanel.double_get(STRINGS[14], 5.0);
        float freq2 = (float)topStatusPanel.double_get(STRINGS[0], 10.0);
        float freq3 = (float)topStatusPanel.double_get(STRINGS[18], 35.0);
        float freq4 = (float)topStatusPanel.double_get(STRINGS[17], 45.0);

        // Create controls using the Parameter-Tree values
        windowField = new JTextField(Integer.toString(window));
        freq1Field = new JTextField(Float.toString(freq1));
        freq2Field = new JTextField(Float.toString(freq2));
        freq3Field = new JTextField(Float.toString(freq3));
        freq4Field = new JTextField(Float.toString(freq4));

        // Add listeners
        windowField.addActionListener(this);
        freq1Field.addActionListener(this);
        freq2Field.addActionListener(this);
        freq3Field.addActionListener(this);
        freq4Field.addActionListener(this);

        // Add the controls into the layout
        grid.addSimple(0, new JLabel(STRINGS[12]), windowField);
        grid.addSimple(1, new JLabel(STRINGS[6]), freq1Field);
        grid.addSimple(2, new JLabel(STRINGS[7]), freq2Field);
        grid.addSimple(3, new JLabel(STRINGS[2]), freq3Field);
        grid.addSimple(4, new JLabel(STRINGS[4]), freq4Field);

        // Add stretch to gobble any extra room
        editorLayout.addStretch(10);
      } // endif

      // Return standard top-level layout
      return editorLayout;
    } catch (Exception err) {
      ExceptionMonitor.add(err);
      throw err;
    }
  }

  /**
   * Processing Method.
   *
   * Filters the data of every trace of the given ensemble in place.
   */
  protected void work (Ensemble ensemble)
    throws Exception
  {
    String[] flags = FilterFlags.get();

    try {

      // Remember the ensemble
      this.output = ensemble;

      int window = topStatusPanel.int_get(STRINGS[16], 21);
      float freq1 = (float)topStatusPanel.double_get(STRINGS[14], 5.0);
      float freq2 = (float)topStatusPanel.double_get(STRINGS[0], 10.0);
      float freq3 = (float)topStatusPanel.double_get(STRINGS[18], 35.0);
      float freq4 = (float)topStatusPanel.double_get(STRINGS[17], 45.0);
      filterState.setCorners(freq1, freq2, freq3, freq4);
      bandFilter.setWindowLength(window);

      // for each trace ...
      for (int traceIndex = 0; traceIndex < ensemble.traceCount(); ++traceIndex) {

        // Pull the trace from the ensemble ...
        EnsembleTrace trace = ensemble.trace(traceIndex);
        if (flags == null) {
          return;
        } // endif
        if (trace.hasData()) {

          // Process the current trace

          // Extract the data-buffer from the trace
          FloatArrayWrapper data = trace.data();

          // Make sure we have a local buffer of suitable length
          if (scratch == null) {
            scratch = new float[data.length()];
          } // endif
          if (scratch.length != data.length()) {
            scratch = new float[data.length()];
          } // endif

          // Transfer data from the trace into our local buffer
          data.copyToArray(scratch);

          // Configure the filter
          bandFilter.setSampleInterval(data.getSampleInterval());

          // Run the filter against our local buffer of data
          bandFilter.apply(scratch, scratch.length);

          // Write the filtered data back into the trace data buffer
          data.insertArray(scratch, scratch.length);
        } // endif
      } // end foreach trace

    } // end try to filter

    // Catch any problems
    catch (Exception err) {
      ExceptionMonitor.add (err);
      // Record the failure and its message
      bottomStatusPanel = false;
      sectionPlot = err.getMessage ();
    } // end catch exception

  }

  public int outputCount ()
  {
    return 1;
  }

  public boolean outputValid (int column) throws Exception
  {
    try {

      if (column != 0) {
        return false;
      } // endif
      return output != null;

    } catch (Exception err) {
      throw wrapException (err);
    }
  }

  public String outputName (int column) throws Exception
  {
    try {

      if (column == 0) {
        return STRINGS[11];
      } // endif
      return STRINGS[21];

    } catch (Exception err) {
      throw wrapException (err);
    }
  }

  @Override
  public Ensemble output (int column) throws Exception
  {
    try {

      if (column == 0) {
        return output;
      } // endif
      return null;

    } catch (Exception err) {
      throw wrapException (err);
    }
  }
  


  private static final String[] STRINGS;

  // Decodes the table of parameter keys and labels
  static {
    String[] obfuscated = new String[22];
    int pos = 0;
    String encoded = "";
    int encLength = encoded.length ();
    char blockSize = 7;
    int offset = -1;
    decode:
    while (true) {
      int key = 64;
      offset++;
      String obfString = encoded.substring (offset, offset + blockSize);
      int decodeState = -1;
      while (true) {
        char[] chars = obfString.toCharArray ();
        int x = 0;
        while (x < chars.length) {
          int mask =
              (x % 7) == 0 ?
                  50 :
                  (x % 7) == 1 ?
                      124 :
                      (x % 7) == 2 ?
                          33 :
                          (x % 7) == 3 ?
                              7 :
                              (x % 7) == 4 ?
                                  87 :
                                  (x % 7) == 5 ?
                                      49 :
                                      113;
          chars[x] = (char) (chars[x] ^ (key ^ mask));
          x++;
        }
        String value = new String (chars).intern ();
        switch (decodeState) {

          case 0:
            obfuscated[pos++] = value;
            offset = offset + blockSize;
            if (offset < encLength) {
              blockSize = encoded.charAt (offset);
              break;
            } // endif
            STRINGS = obfuscated;
            break decode;

          default:
            obfuscated[pos++] = value;
            offset = offset + blockSize;
            if (offset < encLength) {
              blockSize = encoded.charAt (offset);
              continue decode;
            } // endif
            encoded = "";
            encLength = encoded.length ();
            blockSize = (char) 6;
            offset = -1;
            break;

        } // endswitch
        key = 102;
        offset++;
        obfString = encoded.substring (offset, offset + blockSize);
        decodeState = 0;
      }
    }
  } // endstatic

  private static Exception wrapException (Exception err)
  {
    return err;
  }
}
