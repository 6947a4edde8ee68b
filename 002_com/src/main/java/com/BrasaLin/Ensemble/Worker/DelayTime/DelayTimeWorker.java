/*
 * A pipeline worker that holds five boolean options, edits them through a vertical panel of
 * checkboxes, and on each run hands its input ensemble to the refraction session's delay model,
 * then exposes that same ensemble as its single output. A checkbox click copies every checkbox
 * state into params and broadcasts a notification. All labels, names and param keys come from a
 * static string table that is built once when the class loads. A static array of refraction
 * sessions is shared by every instance; work and editorWidget read or replace it, and work uses it
 * to decide whether to advance the session counter.
 */
package com.BrasaLin.Ensemble.Worker.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class DelayTimeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

  /**
   * Stored by work before any readiness check; output(0) returns it and outputValid(0) is true
   * once it is non-null.
   */
  protected Ensemble ensemble = null;
  protected float[] levels = null;
  protected LinearLayoutWidget layout;
  /**
   * Created only by editorWidget, so they stay null until the panel has been built.
   */
  protected JCheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5;

  // Overriding:
  @Override
  public String uniqueID() {
    return lookupStrings[17];
  }

  public DelayTimeWorker() {
    try {

      name = lookupStrings[18];
      category = lookupStrings[6];
      description = lookupStrings[15];
      enabled = true;
      visible = true;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Every click re-reads all five boxes, not just the one that changed, so params always mirror
    // the whole panel.
    try {
      // Fill out our params:
      getParametersFromWidget();
      broadcast(this, lookupStrings[23]);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void getParametersFromWidget() {
    try {

      // A null layout means the checkboxes were never created, and reading them would throw.
      if (layout == null)
        return;

      // Each box writes back to the same key editorWidget used for its initial state (checkBox2 to
      // [4], checkBox3 to [0], and so on), so a save after a load changes nothing.
      params.bool_put(lookupStrings[12], checkBox1.isSelected());
      params.bool_put(lookupStrings[0], checkBox3.isSelected());
      params.bool_put(lookupStrings[4], checkBox2.isSelected());
      params.bool_put(lookupStrings[21], checkBox4.isSelected());
      params.bool_put(lookupStrings[2], checkBox5.isSelected());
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
    // Create, persist, and return a control for editing worker parameters:
    getRefractions();

    try {

      // The panel is built once; later calls return the same instance without re-reading params.
      if (layout == null) {
        layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        String text = lookupStrings[13];
        JLabel label = new JLabel(text);
        layout.addComponent(label, 0);
        layout.createGapLabel(15);

        text = lookupStrings[1];
        label = new JLabel(text);
        layout.addComponent(label, 0);
        layout.createGapLabel(15);

        // Current settings:
        boolean neighbor = params.bool_get(lookupStrings[4], true);
        boolean loopSearch = params.bool_get(lookupStrings[0], true);
        boolean grid = params.bool_get(lookupStrings[12], true);
        boolean missingLoop = params.bool_get(lookupStrings[21], true);
        boolean incorporate = params.bool_get(lookupStrings[2], true);

        checkBox1 = new JCheckBox(lookupStrings[14]);
        checkBox2 = new JCheckBox(lookupStrings[7]);
        checkBox3 = new JCheckBox(lookupStrings[11]);
        checkBox4 = new JCheckBox(lookupStrings[5]);
        checkBox5 = new JCheckBox(lookupStrings[20]);

        checkBox1.setSelected(grid);
        checkBox2.setSelected(neighbor);
        checkBox4.setSelected(missingLoop);
        checkBox3.setSelected(loopSearch);
        checkBox5.setSelected(incorporate);

        layout.addComponent(checkBox1, 0);
        layout.addComponent(checkBox2, 0);
        layout.addComponent(checkBox3, 0);
        layout.addComponent(checkBox4, 0);
        layout.addComponent(checkBox5, 0);

        checkBox1.addActionListener(this);
        checkBox2.addActionListener(this);
        checkBox4.addActionListener(this);
        checkBox3.addActionListener(this);
        checkBox5.addActionListener(this);

        layout.addStretch(10);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      // Unlike the other methods, this logs and then rethrows, so the caller sees the failure.
      throw e;
    }

    // When the session counter is zero, the shared static array is replaced by a fresh two-element
    // array of nulls.
    if (RefractionSession.counter() == 0)
      setRefractions(new RefractionSession[2]);

    return layout;
  }

  public void handleParameterWidgetChanged(Object sender) {

  }

  protected void work(Ensemble inputEnsemble) throws Exception {
    // The shared array is captured before the run; the counter step at the end tests this
    // snapshot.
    RefractionSession[] refractions = DelayTimeWorker.getRefractions();

    try {

      ensemble = inputEnsemble;

      // Returning here leaves succeeded untouched, while the ensemble is already stored and so
      // counts as a valid output.
      if (!RefractionSession.current().isReady())
        return;

      DelayModel delayModel = RefractionSession.getDelayModel();

      // An empty delay-model input fails the run with a message from the table.
      if (delayModel.getInput().count() < 1) {
        succeeded = false;
        errorMessage = lookupStrings[9];
        return;
      }

      boolean useGridLocation = params.bool_get(lookupStrings[22], true);
      boolean searchNeighborhood = params.bool_get(lookupStrings[19], true);
      boolean searchLoops = params.bool_get(lookupStrings[16], true);
      boolean useNeighborhood = params.bool_get(lookupStrings[8], true);
      boolean replaceNeighborhood = params.bool_get(lookupStrings[3], true);

      delayModel.compute(inputEnsemble, useGridLocation, searchNeighborhood, searchLoops, useNeighborhood, replaceNeighborhood);

    } catch (Exception e) {
      // Any failure during the computation is logged and turned into a failed run carrying the
      // exception's message.
      ExceptionMonitor.add(e);
      succeeded = false;
      errorMessage = e.getMessage();
    }

    // Advance the session counter when no sessions are registered:
    if (refractions == null) {
      int instances = RefractionSession.counter();
      RefractionSession.setCounter(++instances);
    }
  }

  public int outputCount() {
    return 1;
  }

  /**
   * Only index 0 exists, matching outputCount.
   */
  public boolean outputValid(int index) throws Exception {
    try {

      switch (index) {
        case 0:
          return this.ensemble != null;
        default:
          return false;
      }
    } catch (Exception e) {
      throw unwrap(e);
    }
  }

  public String outputName(int index) throws Exception {
    try {

      switch (index) {
        case 0:
          return lookupStrings[10];
        default:
          // Any index other than 0 gets a fallback name from the table rather than an exception.
          return lookupStrings[24];
      }
    } catch (Exception e) {
      throw unwrap(e);
    }
  }

  @Override
  public Ensemble output(int index) throws Exception {
    try {

      switch (index) {
        case 0:
          return ensemble;
        default:
          return null;
      }
    } catch (Exception e) {
      throw unwrap(e);
    }
  }

  public void reloadEditorWidgetFromParams() {}

  /**
   * Hands back the same exception, so callers rethrow it unchanged.
   */
  private static Exception unwrap(Exception e) {
    return e;
  }

  /**
   * Shared by all instances; the static initializer sets it to a five-element array of nulls.
   */
  private static RefractionSession[] refractions;

  public static void setRefractions(RefractionSession[] r) {
    refractions = r;
  }

  public static RefractionSession[] getRefractions() {
    return refractions;
  }

  private static final String[] lookupStrings;

  // Decodes the packed string table:
  static {
    // Fills 25 slots. Each entry is a run of chunkLength characters that starts just after pos.
    // Each character is XORed with key ^ mask, the result is interned and stored, and the
    // character just after the run gives the next run's length.
    String[] decoded = new String[25];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0018';
    setRefractions(new RefractionSession[5]);
    int pos = -1;
    outer:
    while (true) {
      // The first pass uses key 127. When its packed text is used up, the default branch switches
      // to a second text with key 123 and sets stage to 0, and the end of that pass publishes the
      // table.
      int key = 127;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true) {
          if (charCount <= index) {
            String value = new String(chars).intern();
            switch (stage) {
              case 0:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(pos);
                  break;
                }
                lookupStrings = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(pos);
                  continue outer;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\b';
                pos = -1;
                break;
            }
            key = 123;
            pos++;
            chunk = packed.substring(pos, pos + chunkLength);
            stage = 0;
            break;
          }
          int mask;
          // The mask repeats every seven characters, and positions 5 and 6 share the same value.
          switch (index % 7) {
            case 0:
              mask = 25;
              break;
            case 1:
              mask = 43;
              break;
            case 2:
              mask = 41;
              break;
            case 3:
              mask = 37;
              break;
            case 4:
              mask = 51;
              break;
            case 5:
              mask = 105;
              break;
            default:
              mask = 105;
              break;
          }
          // XOR with the same combined value is its own inverse, so each character is restored in
          // place in the copied array.
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
  }

}
