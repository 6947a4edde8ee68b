package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.NumberSource;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * creates synthetic trace data
 */
public class SyntheticTraceWorker3 extends EnsembleWorker_Base
                
               implements GenericObjectListener.Listener,
                          ActionListener,
                          Messenger.Listener {
  //-------------------------------------------------------------------
  //private member data

  // working ensemble
  protected Ensemble ensemble = null;

  // top-level editor panel in which to place the various user-interface widgets
  protected LinearLayoutWidget editorPanel = null;

  // mode choices
  protected RadioButtonGroupWidget modeSelector;

  // enabled in mode 1
  protected JTextField   mode1LowField;
  protected JTextField   mode1HighField;

  // enabled in mode 2
  protected JTextField   mode2LowField;
  protected JTextField   mode2HighField;

  protected JTextField   angleField;

  protected JTextField   timeField;

  protected JTextField   mode0Field;

  protected ComboStringListWrapper firstSelector;
  protected ComboStringListWrapper secondSelector;

  protected JTextField   windowField;
  protected JTextField   offsetField;

  protected Range_Double primaryRange   = null;
  protected Range_Double secondaryRange = null;

  protected NumberSource sampler = new NumberSource();

  // encoded text table
  private static final String[] TEXT;

  static {
    String[] table = new String[63];
    int count = decodeText(table, 0, "", '\u000b', 91);
    decodeText(table, count, "", '\u0005', 87);
    TEXT = table;
  }//end static

  /**
   * decodes the length-prefixed segments of one block into the table
   * @return the next free slot of the table
   */
  private static int decodeText(String[] table, int count, String block, char firstLength, int key) {
    int[] mask = {88, 42, 65, 122, 109, 111, 73};
    int pos = 0;
    int length = firstLength;
    while (true) {
      char[] chars = block.substring(pos, pos + length).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
      }//end for
      table[count++] = new String(chars).intern();
      pos += length;
      if (pos >= block.length())
        return count;
      length = block.charAt(pos);
      pos++;
    }//end while
  }//end decodeText(String[],int,String,char,int)

  //-------------------------------------------------------------------
  //construction & destruction

  /**
   * creates a new SyntheticTraceWorker3 object
   */
  public SyntheticTraceWorker3() {
    try {
      displayName           = TEXT[60];
      category              = TEXT[14];
      description           = TEXT[38];
      enabled               = true;
      selectionRequired     = false;
      outputCached          = false;
    }//end try
    catch (Exception e) { ExceptionMonitor.add(e); }
  }//end SyntheticTraceWorker3()

  /** @return string uniquely describing this class. */
  @Override
  public String uniqueID() {
    return TEXT[28];
  }//end uniqueID()

  //-------------------------------------------------------------------
  //public methods implementing interfaces

  /** Listen for these messages
   *     Messenger.Message.ProjectVersionChanged
   *     Messenger.Message.ColumnsModified
   */
  @Override
  public void handleMessenger(Messenger.Message message, Object sender, Object payload) {
    try {
      if (message == Messenger.Message.ColumnsModified
          || message == Messenger.Message.ProjectVersionChanged) {
          refreshSelectors();
      }//end if
    }//end try
    catch (Exception e) { ExceptionMonitor.add(e); } 
  }//end handleMessenger(Message,Object,Object)


  @Override
  public void handleGenericObjectListener(Object source, Object payload) {
    try {
    //store the current widget values

    storeParameters(true);

    String g = firstSelector.getSelectedString();
    String r = secondSelector.getSelectedString();
    int  v = modeSelector.getSelectedIndex();
    mode1LowField.setEnabled (v == 1);
    mode1HighField.setEnabled(v == 1);
    mode2LowField.setEnabled (v == 2);
    mode2HighField.setEnabled(v == 2);
    angleField.setEnabled(  (v == 1) || (v == 2) );

    mode0Field.setEnabled( v == 0 );

    parameters.string_put(TEXT[55],  g);
    parameters.string_put(TEXT[54],  r);

    broadcast(this, TEXT[1]);
    }//end try
    catch (Exception e) { ExceptionMonitor.add(e); } 
  }//end handleGenericObjectListener(Object, Object)

  //-------------------------------------------------------------------
  //protected methods

  /** refresh the selector widgets if possible */
  protected void refreshSelectors(){
    try {
      RefractionContext.refresh();
      if (editorPanel == null)
        return;

      ArrayList<String> list = new ArrayList<String>();
      if (AppType.isRefraction()) {
        list = CheckState.listNames(TEXT[50]);
      }//end if
       
      Collections.sort(list);
      firstSelector.setStringArray(list);

      list = CheckState.allNames();

      secondSelector.setStringArray(list);
    }//end try
    catch (Exception e) { ExceptionMonitor.add(e); } 
  }//end refreshSelectors()

  /**
   * handles actions associated with the user-interface components
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      storeParameters(true);
    }//end try
    catch (Exception exep) { ExceptionMonitor.add(exep); }
  }//end actionPerformed(ActionEvent)

  /** Update our parameters from our widget. */
  @Override
  public void getParametersFromWidget() {
    try {
      storeParameters(false);
    }//end try
    catch (Exception e) { ExceptionMonitor.add(e); } 
  }//end getParametersFromWidget()

  /** copies the widget values into the parameters; broadcasts the change when interactive */
  public void storeParameters(boolean isInteractive) {
    try {
    if (editorPanel == null)
      return;

    String g = firstSelector.getSelectedString();
    String r = secondSelector.getSelectedString();

    try {
    parameters.int_put(TEXT[56], modeSelector.getSelectedIndex());
    parameters.string_put(TEXT[52], g);
    parameters.string_put(TEXT[0],  r);
    parameters.double_put(TEXT[5],
                                  Tools_Widget.extractDouble(
                                  mode2LowField, 500.0, 200.0, 1000.0));
    parameters.double_put(TEXT[4],
                                  Tools_Widget.extractDouble(
                                  mode2HighField, 500.0, 200.0, 3000.0));
    parameters.double_put(TEXT[32],
                                  Tools_Widget.extractDouble(
                                  mode1LowField, 500.0, 200.0, 1000.0));
    parameters.double_put(TEXT[48],
                                  Tools_Widget.extractDouble(
                                  mode1HighField, 500.0, 200.0, 3000.0));

    parameters.double_put(TEXT[35],
                                  Tools_Widget.extractDouble(
                                  angleField, 50.0, 5.0, 90.0));

    parameters.double_put(TEXT[17],
                                  Tools_Widget.extractDouble(
                                  mode0Field, 500.0, 200.0, 1000.0));


    parameters.double_put(TEXT[46],
                Tools_Widget.extractDouble(
                timeField,    1000.0, 1000.0, 3000.0));

    parameters.double_put(TEXT[7],
                Tools_Widget.extractDouble(
                windowField, 5000.0, 1000.0, 30000.0));
    parameters.double_put(TEXT[15],
                Tools_Widget.extractDouble(
                offsetField,   10.0, 0.0,  100.0));
    if (isInteractive) {
      broadcast(this, TEXT[23]);
    }//end if
    }//end try
    catch (Exception e) { ExceptionMonitor.add(e); } 

    }//end try
    catch (Exception e) { ExceptionMonitor.add(e); } 
  }//end storeParameters(boolean)

  /** @return true if we have an editor widget that the program can display. */
  @Override
  public boolean hasEditorWidget() {
    return true;
  }//end hasEditorWidget()

  /**
   * @return the widget that allows users to enter/modify worker parameter
   * values.
   */
  @Override
  public JComponent editorWidget() throws Exception {
    try {
    if (editorPanel == null) {
      editorPanel = LinearLayoutWidget.vert(3, null);

      double value = parameters.double_get(TEXT[47], 1000.0);
      timeField = new JTextField(Double.toString(value));
      timeField.addActionListener(this);
      editorPanel.addHorzPair(new JLabel(TEXT[30]), 0, timeField, 10);

      int mode = parameters.int_get(TEXT[25], 0);
      modeSelector = new RadioButtonGroupWidget(
                                         LinearLayoutWidget.Direction.Horizontal,
                                         TEXT[12],
                                         TEXT[8],
                                         TEXT[10],
                                         TEXT[3]);
      modeSelector.setSelectedIndex(mode);

      editorPanel.addComponent(modeSelector, 0);                  //alignX = 0
      modeSelector.getListener().addListener(this);

      mode = modeSelector.getSelectedIndex();
      GridLayoutWidget grid = editorPanel.createGridLayoutWidget(0,0);
      int row = 0;

      value = parameters.double_get(TEXT[33], 500.0);
      mode1LowField = new JTextField(Double.toString(value));
      mode1LowField.addActionListener(this);
      mode1LowField.setEnabled(mode == 1);
      value = parameters.double_get(TEXT[27], 500.0);
      mode1HighField = new JTextField(Double.toString(value));
      mode1HighField.addActionListener(this);
      mode1HighField.setEnabled(mode == 1);
      value = parameters.double_get(TEXT[9], 500.0);
      mode2HighField = new JTextField(Double.toString(value));
      mode2HighField.addActionListener(this);
      mode2HighField.setEnabled(mode == 2);
      value = parameters.double_get(TEXT[49], 500.0);
      mode2LowField = new JTextField(Double.toString(value));
      mode2LowField.addActionListener(this);
      mode2LowField.setEnabled(mode == 2);
      value = parameters.double_get(TEXT[20], 50.0);
      angleField = new JTextField(Double.toString(value));
      angleField.addActionListener(this);
      angleField.setEnabled( (mode == 1) || (mode == 2));

      grid.addSimple(row++, new JLabel(TEXT[58]),   mode1LowField);
      grid.addSimple(row++, new JLabel(TEXT[29]),  mode1HighField);
      grid.addSimple(row++, new JLabel(TEXT[21]),   mode2HighField);
      grid.addSimple(row++, new JLabel(TEXT[13]),    mode2LowField);
      grid.addSimple(row++, new JLabel(TEXT[40]), angleField);

      value = parameters.double_get(TEXT[62], 500.0);
      mode0Field = new JTextField(Double.toString(value));
      mode0Field.addActionListener(this);
      mode0Field.setEnabled(mode == 0);
      grid.addSimple(row++, new JLabel(TEXT[43]), mode0Field);

      String g0 = parameters.string_get(TEXT[55],TEXT[11]);
      String r0 = parameters.string_get(TEXT[54],TEXT[42]);
      firstSelector   = new ComboStringListWrapper();
      firstSelector.listener().addListener(this);
      firstSelector.setPreferredSelected(g0);

      secondSelector   = new ComboStringListWrapper();
      secondSelector.listener().addListener(this);
      secondSelector.setPreferredSelected(r0);

      grid.addSimple(row++, new JLabel(TEXT[44]),firstSelector);
      grid.addSimple(row++, new JLabel(TEXT[34]),  secondSelector);

      double value1 = parameters.double_get(TEXT[37], 5000.0);
      double value2 = parameters.double_get(TEXT[16], 0.0);
      windowField = new JTextField(Double.toString(value1));
      offsetField = new JTextField(Double.toString(value2));
      windowField.addActionListener(this);
      offsetField.addActionListener(this);
      grid.addSimple(row++, new JLabel(TEXT[22]), windowField);
      grid.addSimple(row++, new JLabel(TEXT[6]),  offsetField);

      refreshSelectors();

      editorPanel.addStretch(10);
      Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);

      Messenger.singleton().addListener(this); 
      getParametersFromWidget();
    }//end if
    return editorPanel;
    }//end try
    catch (Exception e) { ExceptionMonitor.add(e); throw e; }
 }//end editorWidget()

  /**
   * fills the traces of the given ensemble with synthetic samples and keeps
   * the ensemble in the "ensemble" member data.
   */
  @Override
  protected void work(Ensemble data) throws Exception {
    int[] guard = ExecutionGuard.guardState();
    try {
      ensemble = data;

      if (data.traceCount() < 1) {
        return;  //cannot add data to a non-existent data set.
      }//end if

      try {
        storeParameters(false);
        if (primaryRange == null) {
          primaryRange = CheckState.rangeFor(
                           TEXT[45], true, true);
        }//end if
      } catch (Exception e) { throw wrapException(e); }
      try{
        if (secondaryRange == null) {
          secondaryRange = CheckState.rangeFor(
                             TEXT[31], true, true);
        }//end if
      } catch (Exception e) { throw wrapException(e); }

      int    mode    = parameters.int_get(TEXT[25], 0);
      double value2Low  = parameters.double_get(TEXT[49], 500.0);
      double value2High = parameters.double_get(TEXT[9], 500.0);
      double value1Low  = parameters.double_get(TEXT[33], 500.0);
      double value1High = parameters.double_get(TEXT[27], 500.0);

      double angleStuff = parameters.double_get(TEXT[20], 50.0);

      // fraction of the range over which the value changes linearly
      double angleRange = Math.max(0.1, angleStuff * 0.01);
      angleRange    = Math.min(angleRange, 0.9);
      double r = primaryRange.range();
      double rc = r * angleRange;
      double dr = (r-rc)/ 2.0;

      double rx0 = primaryRange.rangeMin();
      double rx1 = primaryRange.rangeMax();
      double x0 = rx0 + dr;
      double x1 = rx1 - dr;

      double m  = (value1High  - value1Low)/(x1 - x0);
      double b  = value1Low - m * x0;

      double lrx0 = 0.0;
      double lrx1 = 0.0;

      double v0 = 0.0;
      double v1 = 0.0;

      if (mode == 2) {
        r = secondaryRange.range();
        rc = r*angleRange;
        dr = (r - rc)/2.0;

        lrx0 = secondaryRange.rangeMin();
        lrx1 = secondaryRange.rangeMax();
        v0 = lrx0 + dr;
        v1 = lrx1 - dr;

        m = (value2Low - value2High)/(v1 - v0);
        b = value2High - m * v0;
      }//end if

      EnsembleHeaderDictionary dict = ensemble.dictionary();

      int occ_index_default  = dict.getEntryIndex(
                                                     TEXT[2], TEXT[18]);

      int occ_index_mode_a    = ensemble.dictionary().getEntryIndex(
                                                     TEXT[26], TEXT[24]);

      int occ_index_altkey_x_mode2  = ensemble.dictionary().getEntryIndex(
                                                     TEXT[53], TEXT[19]);
      int occ_index_altkey_x_mode1  = ensemble.dictionary().getEntryIndex(
                                                     TEXT[57], TEXT[39]);

      int occ_index_altkey_y_mode2  = ensemble.dictionary().getEntryIndex(
                                                     TEXT[59], TEXT[19]);
      int occ_index_altkey_y_mode1  = ensemble.dictionary().getEntryIndex(
                                                     TEXT[41], TEXT[39]);


      for (int idx = 0; idx < data.traceCount(); ++idx) {
        EnsembleTrace trace1 = data.trace(idx);

        double alt_x1 = trace1.header().getDouble(occ_index_altkey_x_mode1);
        double alt_y1 = trace1.header().getDouble(occ_index_altkey_y_mode1);

        double r2 = 0.5* (alt_x1 + alt_y1);
        trace1.header().putDouble(occ_index_mode_a, r2);

        double alt_x = trace1.header().getDouble(occ_index_altkey_x_mode2);
        double alt_y = trace1.header().getDouble(occ_index_altkey_y_mode2);

        double mid = 0.5* (alt_x + alt_y);

        try {
        trace1.header().putDouble(occ_index_default, mid);
        } catch (Exception e) { throw wrapException(e); }
        if (guard == null) { return; }
      }//end for


      double tValue = parameters.double_get(TEXT[47], 1000.0);
      double maxR = parameters.double_get(TEXT[62], 500.0);

      double deltaT = 4.0;   //msec

      int ntimes = (int) (0.5 + tValue/deltaT);

      double coefficient = parameters.double_get(TEXT[37], 5000.0);
      double offset = parameters.double_get(TEXT[16], 0.0);
      double h0c = offset/(coefficient * coefficient);

      String g1 = parameters.string_get (TEXT[55], "");
      String r1 = parameters.string_get (TEXT[54], TEXT[42]);


      float[] samples = new float[ntimes];

      int gx1  = ensemble.dictionary().getEntryIndex(
                      TEXT[41],g1);

      int gx2  = ensemble.dictionary().getEntryIndex(
                      TEXT[57],g1);

      int rxIndex1  = ensemble.dictionary().getEntryIndex(
                      TEXT[41],r1);

      int rxIndex2  = ensemble.dictionary().getEntryIndex(
                      TEXT[57],r1);


      int refIndex = 0;
      int hdridx    = ensemble.dictionary().getEntryIndex(
                                         TEXT[26], TEXT[36]);


      for (int idx = 0; idx < data.traceCount(); ++idx) {
        EnsembleTrace trace = data.trace(idx);

        double sx1 = trace.header().getDouble(gx1);
        double sx2 = trace.header().getDouble(gx2);
        double rv1 = trace.header().getDouble(rxIndex1);
        double rv2 = trace.header().getDouble(rxIndex2);
        double h01 = trace.header().getDouble(hdridx);
        double h0 = h01 * h01 * h0c;

        if (guard == null) { return; }

        if (mode == 2) {
          refIndex = occ_index_default;
          double hdrReference = trace.header().getDouble(refIndex);
          if (hdrReference <= v0) {
            maxR = value2High;
          }
          if (hdrReference >= v1) {
            maxR = value2Low;
          }
          // linear between the two ends
          if ((hdrReference >= v0) && (hdrReference <= v1)) {
            maxR = m * hdrReference +b;
          }
        }

        refIndex = occ_index_mode_a;

        if (mode == 1) {
          double hdrReference = trace.header().getDouble(refIndex);
          if (hdrReference <= x0) {
            maxR  = value1Low;
          }
          if (hdrReference >= x1) {
            maxR = value1High;
          }
          // linear between the two ends
          if ((hdrReference >= x0) && (hdrReference <= x1)) {
            maxR  = m * hdrReference +b;
          }
        }

        for (int idx1 = 0; idx1 < ntimes; ++idx1) {
          samples[idx1] = (float) 0.0;

          // shifted arrival for this trace
          double range = maxR + sx1 + sx2  + h0;

          // distance in seconds between this sample and the arrival
          float tSamp = (float) Math.abs(0.001 * range - idx1 * 0.001 * deltaT);

          // damped cosine wavelet
          float wave = (float) (Math.cos (tSamp/0.007f) *
                                Math.exp(0.0 - tSamp/0.012f));

          float ampNoise = (float) (rv2 + rv1);

          float randomNoise = ampNoise * 2.0f * (0.5f - (float) Math.random());

          try {
          samples[idx1] += 100.0f * (wave + randomNoise);
          } catch (Exception e) { throw wrapException(e); }
          if (guard == null) { return; }
         
        }//end for

        trace.data().insertArray (samples, ntimes);
        trace.data().setFirstSampleCoord (0.0f);
        trace.data().setSampleInterval ((float) deltaT);

      }//end for

    }//end try
    catch (Exception e) { ExceptionMonitor.add(e);
      succeeded = false;
      errorMessage = e.getMessage();
    }//end catch
  }//end work(Ensemble)

  //-------------------------------------------------------------------
  //ensemble output methods

  @Override
  public int outputCount() {
    return 1;
  }//end outputCount()

  @Override
  public boolean outputValid(int index) throws Exception {
    try {
      if (index != 0)
        return false;
      return (ensemble != null);
    }//end try
    catch (Exception e) { throw wrapException(e); }
  }//end outputValid(int)

  @Override
  public String outputName(int index) throws Exception {
    try {
      if (index == 0)
        return TEXT[51];
    }//end try
    catch (Exception e) { throw wrapException(e); }
    return (TEXT[61]);
  }//end outputName(int)

  @Override
  public Ensemble output(int index) throws Exception {
    try {
      if (index == 0)
        return ensemble;
      return null;
    }//end try 
    catch (Exception e) { throw wrapException(e); }
  }//end output(int)

  public void reloadEditorWidgetFromParams() {}

  private static Exception wrapException(Exception e) {
    return e;
  }//end wrapException(Exception)

}//end class SyntheticTraceWorker3
