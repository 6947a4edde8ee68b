/*
 * Raises each sample of every trace with data to a power while keeping its sign, with the exponent
 * kept in the inherited params store. One slider, built on demand, edits the exponent; each change
 * is copied into params and then announced through broadcast. work rewrites each trace through a
 * reused float buffer and keeps the ensemble it was given, so output(0) returns that same object.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class PowerLawGainWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

  /**
   * Holds the last ensemble given to work. It stays null until the first call, so outputValid
   * reports false before then.
   */
  protected Ensemble input = null;
  /**
   * Scratch buffer shared by all traces and calls. It is reallocated only when a trace's length
   * differs from its own.
   */
  protected float[] buffer = null;

  protected LinearLayoutWidget layout;
  protected SliderWidget exponentSlider;


  public PowerLawGainWorker() {
    // Setup failures are recorded by ExceptionMonitor and not thrown, so the worker is still
    // created.
    try{
      DisplayName = keys[3];
      Category = keys[6];
      ClassName = keys[4];
      Enabled = true;
    } catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String uniqueID() {
    return keys[0]; }

  /**
   * 指数パラメータを設定します。0.1 未満の値は 0.1 になります。
   * @param exp 指数
   */
  public void setExponent(double exp) {
    try{
      exp = Math.max(0.1, exp);
      this.params.double_put(keys[7], exp);
    } catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }



  public void handleParameterWidgetChanged(Object sender) {
    // Slider callback: it stores the slider value in params before broadcasting, so listeners see
    // the current exponent.
    try{
      getParametersFromWidget();
      super.broadcast(this, keys[8]);
    } catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean hasEditorWidget(){
    return true;
  }

  @Override
  public JComponent editorWidget() throws Exception {
    try{
      // The panel is built only once. A non-null layout marks that exponentSlider exists, which
      // getParametersFromWidget relies on.
      if (this.layout == null) {
        this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
        // An unset exponent shows as 1.0.
        double exp = this.params.double_get(keys[7], 1.0);
        this.exponentSlider = new SliderWidget(this, null, keys[7], 0, exp, 0.1, 10.0);
        this.exponentSlider.setRangeLocked(true);
        Tools_FontChanger.changeSizeOfFont(this.exponentSlider, -1, null, true);
        this.layout.addComponent(this.exponentSlider, 0);
        this.layout.addStretch(10);
      }
      return this.layout;
    } catch (Exception e){
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void getParametersFromWidget(){
    try{
      // This returns early until editorWidget has built the slider, since the field is null before
      // then.
      if (this.layout == null) {
        return;
      }
      double exp = this.exponentSlider.getDoubleValue();
      this.params.double_put(keys[7], exp);
    } catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }

  protected void work(Ensemble in) throws Exception {
    try{
      this.input = in;

      // When no exponent is stored the default of 1.0 is used, which leaves samples unchanged
      // apart from float rounding.
      double exp = this.params.double_get(keys[5], 1.0);

      for (int t = 0; t < in.traceCount(); t++) {
        EnsembleTrace tr = in.trace(t);
        if (!tr.hasData()) {
          continue;
        }
        FloatArrayWrapper trArr = tr.data();
        // The buffer is allocated on the first trace with data and replaced only when a trace
        // length differs.
        if (this.buffer == null) {
          this.buffer = new float[trArr.length()];
        }
        if (this.buffer.length != trArr.length()) {
          this.buffer = new float[trArr.length()];
        }
        trArr.copyToArray(this.buffer);
        for (int i = 0; i < this.buffer.length; i++) {
          float val = this.buffer[i];
          // Positive samples become val to the power exp, computed as exp(exp·log val). For
          // example, 4 with exponent 0.5 gives 2, and with exponent 2 gives 16.
          if (val > 0.0F) {
            val = (float) Math.exp(exp * Math.log(val));
          }
          // Negative samples are mirrored, so -4 with exponent 0.5 gives -2. Zero and NaN fail
          // both tests and pass through unchanged, and a positive result never turns negative, so
          // this branch cannot fire a second time.
          if (val < 0.0F) {
            val = 0.0F - (float) Math.exp(exp * Math.log(0.0F - val));
          }
          this.buffer[i] = val;
        }
        // The samples are written back into the trace's own array, so the input ensemble carries
        // the result.
        trArr.insertArray(this.buffer, this.buffer.length);
      }
    } catch (Exception e){
      // An exception ends the loop early; earlier traces keep their new values, and the run is
      // marked failed with the exception's message.
      ExceptionMonitor.add(e);
      this.success = false;
      this.errorMessage = e.getMessage();
    }
  }

  public int outputCount(){ return 1; }

  public boolean outputValid(int out_ID) throws Exception{
    // Only output 0 exists, and it becomes valid once work has run.
    try{
      if (out_ID != 0) {
        return false;
      }
      return this.input != null;
    } catch (Exception e){
      throw e;
    }
  }

  public String outputName(int out_ID) throws Exception{
    try{
      // Output 0 is named by keys[1]; every other index falls through to keys[2].
      switch (out_ID){
        case 0:
          return keys[1];
      }
    } catch (Exception e){
      throw e;
    }
    return keys[2];
  }

  @Override
  public Ensemble output(int out_ID) throws Exception{
    try{
      // Output 0 is the same ensemble object that work received; any other index gives null.
      switch (out_ID){
        case 0:
          return this.input;
      }
      return null;
    } catch (Exception e){
      throw e;
    }
  }

  public void reloadEditorWidgetFromParams() {
  }

  private static final String[] keys;

  // Decodes the packed key table: two length-prefixed parts, each XORed with its own key.
  static {
    String[] decoded = new String[9];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int partLength = 29;
    int pos = -1;
    int key = 61;
    boolean secondPart = false;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + partLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        // Each character is XORed with the part's key combined with one of seven masks, chosen by
        // the character's position modulo 7.
        switch (k % 7)
        {
        case 0:
          mask = 123;
          break;
        case 1:
          mask = 12;
          break;
        case 2:
          mask = 103;
          break;
        case 3:
          mask = 61;
          break;
        case 4:
          mask = 83;
          break;
        case 5:
          mask = 91;
          break;
        default:
          mask = 39;
        }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      pos += partLength;
      // The character after a part gives the next part's length. When the data runs out, the loop
      // moves to the second part with its own length and key, and stops after that.
      if (pos < dataLength) {
        partLength = data.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      data = "";
      dataLength = data.length();
      partLength = 5;
      pos = -1;
      key = 119;
      secondPart = true;
    }
    keys = decoded;
  }
}
