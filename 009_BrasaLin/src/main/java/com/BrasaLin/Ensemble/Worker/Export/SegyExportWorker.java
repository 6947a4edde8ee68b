/*
 * Exports ensembles to a SEG-Y file as one stage of an ensemble chain, passing each ensemble
 * through unchanged as its single output. editorWidget builds the file, sample-rate and ratio
 * controls once and fills them from the parameter tree topStatusPanel. getParametersFromWidget
 * writes those controls back, and does nothing until the editor exists. On each
 * Processing-sequence call, work creates and prepares a Segy_Exporter the first time, then appends
 * the ensemble to it. Failures are sent to ExceptionMonitor and recorded in bottomStatusPanel and
 * sectionPlot rather than thrown.
 */
package com.BrasaLin.Ensemble.Worker.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Worker that appends each processed ensemble to a SEG-Y file.
 */
public class SegyExportWorker
  extends
  EnsembleWorker_Base
  implements GenericObjectListener.Listener
{

  /**
   * Sets the display strings from the STRINGS table and turns off velocityField and resetButton.
   */
  public SegyExportWorker ()
  {
    try {
      workerLabel = STRINGS[14];
      EchoPanel = STRINGS[3];
      pickX = STRINGS[7];
      velocityField = false;
      resetButton = false;
    } catch (Exception err) {ExceptionMonitor.add(err);}
  }

  /**
   * Both FileSelectWidget controls get this worker as their listener, but their notifications are
   * ignored; file names are read back only through getParametersFromWidget.
   */
  public void handleGenericObjectListener (Object sender, Object parameter)
  {
  }

  @Override
  public String uniqueID ()
  {
    return STRINGS[10];
  }

  @Override
  public boolean hasEditorWidget ()
  {
    return true;
  }

  /**
   * Stays null until editorWidget first runs; getParametersFromWidget treats null as meaning there
   * are no controls to read.
   */
  protected LinearLayoutWidget editorLayout = null;
  protected FileSelectWidget primaryFileWidget;
  protected FileSelectWidget secondaryFileWidget;
  protected JTextField sampleRateField;
  protected JTextField ratioField;

  @Override
  public JComponent editorWidget ()
    throws Exception
  {
    try {

      // Controls are built only once; later calls return the same layout without reloading values
      // from the parameter tree.
      if (editorLayout == null) {

        // Create the layout we will populate and return
        editorLayout = LinearLayoutWidget.vert (3, null);

        // Create and configure controls
        primaryFileWidget = new FileSelectWidget (false, 3, STRINGS[15], this);
        secondaryFileWidget = new FileSelectWidget (false, 3, STRINGS[9], this);
        // The secondary file may be left empty, unlike the primary one.
        secondaryFileWidget.required = false;
        editorLayout.addComponent (primaryFileWidget, 0);
        editorLayout.addComponent (secondaryFileWidget, 0);

        GridLayoutWidget grid = new GridLayoutWidget (3, null);
        sampleRateField = new JTextField ();
        ratioField = new JTextField ();
        grid.addSimple (0, new JLabel (STRINGS[17]), sampleRateField);
        grid.addSimple (1, new JLabel (STRINGS[13]), ratioField);
        editorLayout.addComponent (grid, 0);

        editorLayout.addStretch (10);

        // Read parameter-tree values
        String masterFile = topStatusPanel.string_get (STRINGS[4], "");
        String secondaryFile = topStatusPanel.string_get (STRINGS[5], "");
        int sampleRate = topStatusPanel.int_get (STRINGS[0], 500);
        double compressRatio = topStatusPanel.double_get (STRINGS[16], 4.0);
        // Clamps the stored ratio to 1.0..10.0 before display, so a stored 12.5 shows as 10.0 and
        // 0.5 shows as 1.0.
        compressRatio = Math.max (compressRatio, 1.0);
        compressRatio = Math.min (compressRatio, 10.0);
        ratioField.setText (Double.toString (compressRatio));

        // Apply values to controls
        primaryFileWidget.setFileName (masterFile);
        secondaryFileWidget.setFileName (secondaryFile);
        sampleRateField.setText (Integer.toString (sampleRate));

      }
      // Return the layout to the caller
      return editorLayout;

    } catch (Exception err) {
      ExceptionMonitor.add (err);
      // Returns null rather than rethrowing, so a caller gets no editor when building fails.
      return null;
    }
  }

  @Override
  public void getParametersFromWidget ()
  {
    try {
      if (editorLayout == null) {
        return; // null if never called editorWidget
      } // endif

      ParameterTree parameters = topStatusPanel;

      parameters.string_put (STRINGS[4], primaryFileWidget.getFileName ());
      parameters.string_put (STRINGS[5], secondaryFileWidget.getFileName ());
      // Passes 100, 0 and 2000 for the sample rate here, and 4.0, 0.25 and 10.0 for the ratio
      // below.
      int sampleRate = Tools_Widget.extractInteger (sampleRateField, 100, 0, 2000);
      parameters.int_put (STRINGS[0], sampleRate);
      double compressRatio = Tools_Widget.extractDouble (ratioField, 4.0, 0.25, 10.0);
      parameters.double_put (STRINGS[16], compressRatio);

    } catch (Exception err) {
      ExceptionMonitor.add (err);
    }
  }

  public void reloadEditorWidgetFromParams ()
  {
  }

  /**
   * Holds the last ensemble handed to work. It is stored before the sequence check, so it is
   * reported as output even when nothing was exported.
   */
  protected Ensemble ensemble = null;
  /**
   * Null until the first Processing call. It is kept afterwards, so every later ensemble is
   * appended through the same exporter.
   */
  protected Segy_Exporter exporter = null;

  protected void work (Ensemble ensemble)
    throws Exception
  {
    // Read before processing. It is written back inverted at the end only if the method did not
    // return early and a current RefractionProject exists.
    boolean productionOn = ExportFlags.get ();

    try {

      this.ensemble = ensemble;

      // Other sequence types return here, which also skips the flag update at the end.
      if (keyHandler.sequenceType != EnsembleWorker_Sequence.SequenceType.Processing) {
        return;
      }

      if (exporter == null) {
        // Copies any editor values into the parameter tree before the exporter settings are read
        // from it.
        getParametersFromWidget();
        exporter = new Segy_Exporter();
        String fileName = topStatusPanel.string_get(STRINGS[6], "");
        exporter.dictionary = new Segy_Dictionary();
        exporter.dictionary.setOpenFileName(fileName);
        exporter.secondaryFileName = topStatusPanel.string_get(STRINGS[2], "");
        exporter.sampleRate = topStatusPanel.int_get(STRINGS[1], 500);
        exporter.compressRatio = (float)topStatusPanel.double_get(STRINGS[8], 4.0);
        // prepareFile runs once, before the first appendEnsemble call on this exporter.
        exporter.prepareFile();
      } // endif

      // Process the ensemble ...

      exporter.appendEnsemble(ensemble);

    } // end try to process

    // Catch any problems
    catch (Exception err) {
      ExceptionMonitor.add (err);
      // Record the failure and its message
      bottomStatusPanel = false;
      sectionPlot = err.getMessage ();
    } // end catch exception

    if (RefractionProject.current() == null) {
      return;
    }

    ExportFlags.set(!productionOn);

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
      // Column 0 is valid only once work has stored an ensemble.
      return ensemble != null;

    } catch (Exception err) {
      // wrapException returns its argument unchanged, so the original exception is rethrown.
      throw wrapException (err);
    }
  }

  public String outputName (int column) throws Exception
  {
    try {

      if (column == 0) {
        return STRINGS[11];
      } // endif
      // Any column other than 0 gets the name at index 12.
      return STRINGS[12];

    } catch (Exception err) {
      throw wrapException (err);
    }
  }

  @Override
  public Ensemble output (int column) throws Exception
  {
    try {

      if (column == 0) {
        return ensemble;
      } // endif
      return null;

    } catch (Exception err) {
      throw wrapException (err);
    }
  }
  


  /**
   * Holds the labels and parameter-tree keys used above, filled once by the static block below.
   */
  private static final String[] STRINGS;

  // Decodes the table of parameter keys and labels
  static {
    String[] obfuscated = new String[18];
    int pos = 0;
    String encoded = "";
    int encLength = encoded.length ();
    char blockSize = 7;
    int offset = -1;
    decode:
    while (true) {
      int key = 31;
      offset++;
      String obfString = encoded.substring (offset, offset + blockSize);
      int decodeState = -1;
      // The first block uses key 31 and later blocks use key 100. Each character is XORed with the
      // key and with a mask that cycles through seven values by position.
      while (true) {
        char[] chars = obfString.toCharArray ();
        int x = 0;
        while (x < chars.length) {
          int mask =
              (x % 7) == 0 ?
                  68 :
                  (x % 7) == 1 ?
                      110 :
                      (x % 7) == 2 ?
                          7 :
                          (x % 7) == 3 ?
                              89 :
                              (x % 7) == 4 ?
                                  58 :
                                  (x % 7) == 5 ?
                                      20 :
                                      54;
          chars[x] = (char) (chars[x] ^ (key ^ mask));
          x++;
        }
        String value = new String (chars).intern ();
        switch (decodeState) {

          case 0:
            obfuscated[pos++] = value;
            offset = offset + blockSize;
            if (offset < encLength) {
              // The character that follows each block gives the length of the next block.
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
            blockSize = (char) 4;
            offset = -1;
            break;

        } // endswitch
        key = 100;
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
