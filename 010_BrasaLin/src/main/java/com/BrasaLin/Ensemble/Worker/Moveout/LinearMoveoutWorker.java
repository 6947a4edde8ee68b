/*
 * Applies a linear moveout to each ensemble passed to work, using a moveout value v0 and a reverse
 * flag read from the shared params store, and exposes that ensemble as its single output. A Swing
 * editor, built lazily and only once, holds a slider and check boxes. Their callbacks copy widget
 * state into params through getParametersFromWidget and then broadcast a notification. Titles,
 * parameter keys and messages come from a string table built once at class load and read by index
 * through SID. Errors go to ExceptionMonitor; in work they also set workOk to false with a message
 * instead of being thrown.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The worker is its own listener for slider changes and check box clicks, and registers itself
 * when the editor widgets are built.
 */
public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{

  /**
   * Set by work to the last input and left null until work first runs, which is what makes
   * outputValid(0) false before then.
   */
  protected Ensemble ensemble = null;
  protected float[] values = null;

  protected LinearLayoutWidget layout;
  protected SliderWidget slider;
  protected JCheckBox zeroMeanBox;
  protected JCheckBox checkBox;
  protected JCheckBox enableBox;

  /**
   * Filled in the static initializer, so the table is ready before the constructor or any other
   * SID call reads it.
   */
  private static final String[] STRINGS = decodeStrings();

  // builds the string table from two XOR-encoded segments
  private static String[] decodeStrings()
  {
    String[] strings = new String[25];
    int count = decodeSegment("", 20, 13, strings, 0);
    decodeSegment("", 2, 120, strings, count);
    return strings;
  }

  // each chunk is followed by a char holding the length of the next chunk
  private static int decodeSegment(String data, int chunkLength, int key, String[] strings, int count)
  {
    int length = data.length();
    int pos = 0;
    // The caller gives the first chunk length, and after each chunk the next char is read as the
    // following chunk's length; the loop stops once pos reaches the data length and returns the
    // next free slot, which lets a second segment continue the same array.
    while (true) {
      strings[count++] = decodeChunk(data.substring(pos, pos + chunkLength), key);
      pos += chunkLength;
      if (pos >= length)
        return count;
      chunkLength = data.charAt(pos);
      pos++;
    }
  }

  private static String decodeChunk(String chunk, int key)
  {
    // Each char is XORed with key ^ mask[j % 7], so the mask repeats every seven chars; intern
    // makes equal results share one String instance.
    int[] mask = {118, 105, 61, 33, 55, 65, 57};
    char[] chars = chunk.toCharArray();
    for (int j = 0; j < chars.length; j++)
      chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
    return new String(chars).intern();
  }

  private static String SID(int index)
  {
    return STRINGS[index];
  }

  /**
   * Returns its argument unchanged, so each throw SW(e) rethrows the very exception that was
   * caught.
   */
  private static Exception SW(Exception e)
  {
    return e;
  }

  public LinearMoveoutWorker()
  {
    // If a lookup here fails, the error is logged and the worker is still constructed, keeping
    // whatever defaults the base class set.
    try {
      title = SID(15);
      category = SID(0);
      description = SID(6);
      configurable = true;
    } catch (Exception ex) {
      {
        ExceptionMonitor.add(ex);
      }
    }
  }

  @Override
  public String uniqueID()
  {
    return SID(1);
  }


  public void handleParameterWidgetChanged(Object sender)
  {try{
    // Params are updated before the broadcast so that listeners reacting to it read the new widget
    // values.
    this.getParametersFromWidget();
    broadcast(this,SID(3));
  }catch(Exception ex){ExceptionMonitor.add( ex);}}


  @Override
  public void actionPerformed(ActionEvent e)
  {try{
    try {
      // Only checkBox and enableBox trigger a refresh; clicks from any other source, such as
      // zeroMeanBox, pass through both tests with no effect.
      if(e.getSource() == this.checkBox) {
        this.getParametersFromWidget();
        broadcast(this,SID(24));
      }
    } catch (Exception ee) {
      throw SW(ee);
    }
    try {
      if(e.getSource() == this.enableBox) {
        this.getParametersFromWidget();
        broadcast(this,SID(24));
      }
    } catch (Exception ee) {
      throw SW(ee);
    }
  }catch(Exception ex){ExceptionMonitor.add( ex);}}


  @Override
  public void getParametersFromWidget()
  {try{
    // The widgets exist only after an editor method has run, so calls made before that leave
    // params untouched.
    if(this.layout == null)
      return;

    if(this.slider == null)
      return;

    params.double_put(SID(15), this.slider.getDoubleValue());

    params.bool_put(SID(19), this.enableBox.isSelected());
    params.bool_put(SID(11), this.checkBox.isSelected());
  }catch(Exception ex){ExceptionMonitor.add( ex);}}


  @Override
  public boolean hasEditorWidget() { return true; }


  @Override
  public JComponent editorWidget() throws Exception
  {try{
    // Built on the first call only; later calls return the same layout. The slider starts at the
    // stored value, or 2000 when none is stored, within a range of 100 to 30000.
    if(this.layout == null) {
      this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0, null);

      double sliderValue = params.double_get(SID(15),2000);
      boolean enableValue = params.bool_get(SID(19),false);
      boolean checkValue = params.bool_get(SID(11),false);
      this.slider = new SliderWidget(this, null, SID(12), 0, sliderValue, 100, 30000);
      this.slider.setRangeLocked(false);

      this.checkBox = new JCheckBox(SID(7));
      this.checkBox.setSelected(checkValue);
      this.checkBox.addActionListener(this);
      this.layout.addComponent(this.checkBox, 0);
      Tools_FontChanger.changeSizeOfFont(this.slider, -1, null, true);

      this.layout.addComponent(this.slider, 0);

      // adds larger gap
      this.layout.createGapLabel(20);

      JLabel enableLabel = new JLabel(SID(20));
      this.layout.addComponent(enableLabel,0);
      this.enableBox = new JCheckBox(SID(4));
      this.enableBox.setSelected(enableValue);
      this.enableBox.addActionListener(this);
      this.layout.addComponent(this.enableBox, 0);
      this.layout.addStretch(10);
    }
    return this.layout;
  }catch(Exception ex){ExceptionMonitor.add( ex); throw ex;}}

    /**
     * Shares the layout field with editorWidget, so whichever of the two runs first builds the
     * widgets and the other returns that same layout unchanged.
     */
    public JComponent createEditorWidget(boolean forceFreshWidget) throws Exception {
      try {
        if (this.layout == null) {
            this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            double sliderValue = params.double_get(SID(18), 2000.0D);
            boolean enableValue = params.bool_get(SID(16), false);
            boolean checkValue = params.bool_get(SID(17), false);
            this.slider = new SliderWidget(this, null, SID(5), 0, sliderValue, 100.0D, 30000.0D);
            this.slider.setRangeLocked(false);
            Tools_FontChanger.changeSizeOfFont(this.slider, -1, null, true);

            this.zeroMeanBox = new JCheckBox(SID(21));
            this.zeroMeanBox.setSelected(false);
            this.zeroMeanBox.addActionListener(this);
            this.checkBox = new JCheckBox(SID(14));
            this.checkBox.setSelected(checkValue);
            this.checkBox.addActionListener(this);
            this.layout.addComponent(this.zeroMeanBox, 0);
            this.layout.addComponent(this.checkBox, 0);
            this.layout.addComponent(this.slider, 0);
            this.layout.addComponent(new JLabel(SID(8)), 0);

            this.enableBox = new JCheckBox(SID(13));
            this.enableBox.setSelected(enableValue);
            this.enableBox.addActionListener(this);
            this.layout.addComponent(this.enableBox, 0);
            this.layout.addStretch(10);
        }
        return this.layout;
      } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        throw ex;
      }
    }


  protected void work(Ensemble input) throws Exception {
    // Called before the try, so an exception from getStacks leaves work without being logged or
    // turned into a work message here.
    RefractionModel[] rm = StackMoveoutWorker.getStacks();
    try {
      this.ensemble = input;
      boolean reverse = params.bool_get(SID(11), false);

      boolean enabled = params.bool_get(SID(23), true);
      // When disabled, ensemble already points at the input, so output 0 is valid and returns the
      // ensemble with no moveout applied.
      if (!enabled) {
        return;
      }

      double v0 = params.double_get(SID(15), 0.0);
      boolean zeroMean = params.bool_get(SID(19), false);

      // Values within 0.001 of zero are rejected; for example, with no stored value v0 defaults to
      // 0.0, so work reports a failure message and applies no moveout.
      if (Math.abs(v0) < 0.001) {
        this.workOk = false;
        this.workMessage = SID(22);
        return;
      }

      boolean ok = false;

      if (zeroMean) {
        ok = Tools_Ensemble.applyLinearMoveout_ZeroMean(input, v0, reverse);

        // With zeroMean on and no stacks, the plain moveout runs on the same input after the
        // zero-mean variant, and its result decides ok.
        if (rm == null) {
          // without stacks, fall back to the plain linear moveout
          ok = Tools_Ensemble.applyLinearMoveout(input, v0, reverse);
        }
      } else {
        ok = Tools_Ensemble.applyLinearMoveout(input, v0, reverse);
      }

      try {
        // A false result from the tools call is reported as a failure; on success workOk is not
        // set here, so it keeps its prior value.
        if (!ok) {
          this.workOk = false;
          this.workMessage = SID(9);
        }
      } catch (Exception ee) {
        throw SW(ee);
      }

    } catch (Exception ex) {
      // Any exception inside the try is logged and reported through workOk and workMessage rather
      // than passed to the caller.
      ExceptionMonitor.add(ex);
      this.workOk = false;
      this.workMessage = ex.getMessage();
    }
  }


  public int outputCount() { return 1; }


  public boolean outputValid(int index) throws Exception
  {try{
    switch(index) {
      case 0:
        return this.ensemble != null;
      default:
        return false;
    }
  }catch(Exception ex){throw SW(ex);}}


  /**
   * Every index other than 0 gets the same fallback name.
   */
  public String outputName(int index) throws Exception
  {try{
    switch(index) {
      case 0:
        return SID(10);
      default:
        return SID(2);
    }
  }catch(Exception ex){throw SW(ex);}}


  public Ensemble output(int index) throws Exception
  {try{
    switch(index) {
      case 0:
        return this.ensemble;
      default:
        return null;
    }
  }catch(Exception ex){throw SW(ex);}}


  public void reloadEditorWidgetFromParams() {}


}
