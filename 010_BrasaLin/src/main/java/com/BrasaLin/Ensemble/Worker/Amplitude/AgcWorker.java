/*
 * Applies automatic gain control to each trace of an ensemble that has data, using a window
 * length, a gain and a Center or Bottom method kept in the inherited params store. The editor
 * panel is built once, on demand, and holds two sliders and a two-choice group. Any change in it
 * is copied into params by getParametersFromWidget and then announced through broadcast. work
 * reads params, rewrites each trace through a reused float buffer, and keeps the ensemble it was
 * given, so output(0) returns that same object.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;

import javax.swing.JComponent;

public class AgcWorker extends EnsembleWorker_Base implements IParameterWidgetListener, GenericObjectListener.Listener {

  /**
   * One renormalizer serves every call to work and does the per-trace AGC on the buffer.
   */
  protected ArrayRenormalization renormalizer = new ArrayRenormalization();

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
  protected SliderWidget windowSlider;
  protected SliderWidget gainSlider;
  protected ChoiceGroupWidget agcMethodWidget;


  public AgcWorker() {
    // Exceptions during setup are recorded by ExceptionMonitor and not thrown, so the worker is
    // still created.
    try{
      DisplayName = keys[18];
      Category = keys[4];
      ClassName = keys[5];
      Enabled = true;
      // Defaults
      params.double_put(keys[7], 400.0);
      params.double_put(keys[12], 0.0);
      params.double_get(keys[7], 200.0);
      params.double_get(keys[3], 0.0);
    } catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String uniqueID() {
    return keys[6]; }

  /**
   * 計測ウィンドウ幅を設定します。20 未満の値は 20 になります。
   * @param windowMsValue 計測ウィンドウ幅
   */
  public void setAgcWindow(double windowMsValue) {
    try{
      windowMsValue = Math.max(20.0, windowMsValue);
      params.double_put(keys[2], windowMsValue);
    } catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }

  public void handleParameterWidgetChanged(Object sender) {
    // Slider callback: it copies all three widget values into params before broadcasting, so
    // listeners see the current settings.
    try{
      getParametersFromWidget();
      super.broadcast(this, keys[10]);
    } catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean hasEditorWidget(){
    return true;
  }

  public void handleGenericObjectListener(Object sender, Object payload) {
    // Choice-group callback: it stores the widget values the same way but broadcasts with a
    // different key.
    try{
      getParametersFromWidget();
      super.broadcast(this, keys[11]);
    }
    catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public JComponent editorWidget() throws Exception {
    try{
      // The panel is built only once and later calls return the same layout. A non-null layout is
      // also the sign that the widget fields exist.
      if (this.layout == null) {
        this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        double windowMs = this.params.double_get(keys[7], 200.0);
        this.windowSlider = new SliderWidget(this, null, keys[16], 0, windowMs, 12.0, 2000.0);
        this.windowSlider.setRangeLocked(false);
        Tools_FontChanger.changeSizeOfFont(this.windowSlider, -1, null, true);

        double gainDb = this.params.double_get(keys[3], 0.0);
        this.gainSlider = new SliderWidget(this, null, keys[1], 0, gainDb, 0.0, 100.0);
        this.gainSlider.setRangeLocked(false);
        Tools_FontChanger.changeSizeOfFont(this.gainSlider, -1, null, true);

        this.agcMethodWidget = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Vertical, keys[13], keys[17], keys[19]);
        // A stored index of 0 selects the first choice; any other value, negative ones included,
        // selects the second.
        int methodIndex = this.params.int_get(keys[8], 0);
        if (methodIndex == 0) {
          this.agcMethodWidget.setSelectedIndex(0);
        } else {
          this.agcMethodWidget.setSelectedIndex(1);
        }
        this.agcMethodWidget.selectionListener().addListener(this);

        this.layout.addComponent(this.windowSlider, 0);
        this.layout.addComponent(this.gainSlider, 0);
        this.layout.addComponent(this.agcMethodWidget, 0);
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
      // This returns early until editorWidget has built the widgets, because the slider and choice
      // fields are still null before that.
      if (this.layout == null) {
        return;
      }
      this.params.double_put(keys[3], this.gainSlider.getDoubleValue());
      this.params.double_put(keys[7], this.windowSlider.getDoubleValue());
      this.params.int_put(keys[0], this.agcMethodWidget.getSelectedIndex());
    } catch (Exception e){
      ExceptionMonitor.add(e);
    }
  }

  protected void work(Ensemble in) throws Exception {
    try{
      this.input = in;

      double windowMs = this.params.double_get(keys[7], 200.0);
      float gainDb = (float) this.params.double_get(keys[3], 0.0);
      // A window of magnitude under 4 fails the run before any trace is touched. The ensemble is
      // already kept in input, so output(0) still returns it unchanged.
      if (Math.abs(windowMs) < 4.0) {
        this.success = false;
        this.errorMessage = keys[14];
        return;
      }

      int methodIndex = this.params.int_get(keys[8], 0);
      ArrayRenormalization.AgcMethod method = ArrayRenormalization.AgcMethod.Center;
      // Index 1 picks Bottom; every other value keeps Center.
      if (methodIndex == 1) {
        method = ArrayRenormalization.AgcMethod.Bottom;
      }

      for (int t = 0; t < in.traceCount(); t++) {
        EnsembleTrace tr = in.trace(t);
        // Traces without data are skipped and left as they are.
        if (!tr.hasData()) {
          continue;
        }
        FloatArrayWrapper trArr = tr.data();

        // The buffer is allocated on the first trace and replaced when the length changes. For
        // trace lengths 1000, 1000 and 1500 there are two allocations.
        if (this.buffer == null) {
          this.buffer = new float[trArr.length()];
        }
        if (this.buffer.length != trArr.length()) {
          this.buffer = new float[trArr.length()];
        }
        trArr.copyToArray(this.buffer);

        // The window is turned into a sample count by dividing by the trace's sample interval and
        // truncating. For example, 200 with interval 4 gives 50, and 200 with interval 3 gives 66.
        int windowSamples = (int) (windowMs / trArr.getSampleInterval());

        this.renormalizer.applyAGC(this.buffer, gainDb, windowSamples, method);

        // The processed samples go back into the trace's own array, so the input ensemble itself
        // carries the result.
        trArr.insertArray(this.buffer, this.buffer.length);
      }
    } catch (Exception e){
      // An exception ends the loop early; traces already processed keep their new values, and the
      // run is marked failed with the exception's message.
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
      // Output 0 is named by keys[9]; every other index falls through to keys[15].
      switch (out_ID){
        case 0:
          return keys[9];
      }
    } catch (Exception e){
      throw e;
    }
    return keys[15];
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
    String[] decoded = new String[20];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int partLength = 6;
    int pos = -1;
    int key = 116;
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
          mask = 111;
          break;
        case 1:
          mask = 8;
          break;
        case 2:
          mask = 110;
          break;
        case 3:
          mask = 4;
          break;
        case 4:
          mask = 81;
          break;
        case 5:
          mask = 67;
          break;
        default:
          mask = 125;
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
      partLength = 3;
      pos = -1;
      key = 66;
      secondPart = true;
    }
    keys = decoded;
  }
}
