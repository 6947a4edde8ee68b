/*
 * Generates a synthetic ensemble: it edits its own settings in a Swing panel and, when run,
 * replaces the samples of the incoming traces with a generated signal. The panel is built lazily
 * by editorWidget. It writes a mode index, two column names and nine numbers into params,
 * broadcasting after edits, and reloads its column lists when the Messenger reports column or
 * project-version changes. work first stores two header averages in each trace. It then picks a
 * per-trace time shift, either fixed or ramped against one of those averages, and fills each trace
 * with a damped cosine at that shift plus uniform noise. The processed ensemble is kept and
 * exposed as the only output.
 */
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
import com.BrasaLin.Math.MathHelper;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Widget events from the mode selector and both combos reach handleGenericObjectListener, Enter in
 * any text field reaches actionPerformed, and application messages reach handleMessenger.
 */
public class SyntheticWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
  /**
   * Holds the last ensemble handed to work; it is set before the empty check, so outputs report
   * valid even for an ensemble with no traces.
   */
  protected Ensemble ensemble = null;
  /**
   * Stays null until editorWidget builds the panel; saveParameters and populateCombos return early
   * while it is null, so no widget field is touched before it exists.
   */
  protected LinearLayoutWidget editorPanel = null;
  protected ChoiceWidget2 modeSelector = null;
  protected JTextField mode1LowField;
  protected JTextField mode1HighField;
  protected JTextField mode2LowField;
  protected JTextField mode2HighField;
  protected JTextField angleField;
  protected JTextField offsetField;
  protected JTextField mode0Field;
  protected ComboStringListWrapper firstCombo;
  protected ComboStringListWrapper secondCombo;
  protected JTextField depthField;
  protected JTextField stepField;
  /**
   * Both ranges are fetched on the first work call and then reused by every later call.
   */
  protected Range_Double primaryRange = null;
  protected Range_Double secondaryRange = null;
  protected MathHelper mathHelper=new MathHelper();

  public SyntheticWorker()
  {
    try
    {
      // Display metadata is read from the string table by fixed index; any exception is logged
      // rather than thrown, so construction never fails.
      displayName = com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[49];
      category = com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[15];
      description = com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[33];
      enabled = true;
      hidden = false;
      locked = false;
    }

    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  // from EnsembleWorker_Base
  @Override
  public String uniqueID() { return com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[58]; }

  // from Messenger
  public void handleMessenger(Messenger.Message message, Object param1, Object param2)
  {
    try
    {
      // Only these two messages matter, because either can change which columns exist and so what
      // the combos may offer.
      if ((message==Messenger.Message.ColumnsModified)||(message==Messenger.Message.ProjectVersionChanged))
        populateCombos();
    }

    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }

  }

  // from GenericObjectListener
  public void handleGenericObjectListener(Object src, Object obj)
  {
    try
    {
      // Saves and broadcasts first, then brings the field enabling in line with the newly selected
      // mode.
      saveParameters(true);
      String firstString = firstCombo.getSelectedString();
      String secondString = secondCombo.getSelectedString();

      // Mode 0 enables only mode0Field, mode 1 enables the two mode-1 fields plus angleField, and
      // mode 2 enables the two mode-2 fields plus angleField; this mirrors the initial setup in
      // editorWidget.
      int mode = modeSelector.selectedIndex();
      mode1LowField.setEnabled(mode==1);
      mode1HighField.setEnabled(mode==1);
      mode2HighField.setEnabled(mode==2);
      mode2LowField.setEnabled(mode==2);
      angleField.setEnabled((mode==1)||(mode==2));
      mode0Field.setEnabled(mode==0);

      params.string_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[42],firstString);
      params.string_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[22],secondString);

      // A second broadcast, under a different key than the one saveParameters sends, follows the
      // field and combo updates.
      broadcast(this, com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[48]);
    }

    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }

  }

  // from ActionListener
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Pressing Enter in any text field saves all widget values at once and broadcasts, not just
      // the field that fired.
      saveParameters(true);
    }

    catch (Exception e2)
    {
      ExceptionMonitor.add(e2);
    }

  }

  protected void populateCombos()
  {
    try
    {
      ArrayList<String> names;

      // The session refresh runs even when no editor exists yet; only the combo filling depends on
      // the panel.
      RefractionSession.refresh();

      if (editorPanel==null)
        return;

      names=new ArrayList<String>();

      // Outside the refraction application the first combo receives an empty list, so it offers no
      // choices.
      if (AppType.isRefraction())
        names=LoopControl.columnNames(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[0]);

      // Only the first list is sorted; the second keeps the order LoopControl returns.
      Collections.sort(names);

      firstCombo.setStringArray(names);

      names=LoopControl.allColumnNames();

      secondCombo.setStringArray(names);
    }

    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }

  }

  // from EnsembleWorker_Base
  public void reloadEditorWidgetFromParams()
  {
  }

  // from EnsembleWorker_Base
  @Override
  public void getParametersFromWidget()
  {
    try
    {
      // Reads the widgets into params without broadcasting, so a host pull of parameters does not
      // trigger listeners.
      saveParameters(false);
    }

    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }

  }

  /**
   * Copies every editor value into params; when broadcast_ is true, listeners are notified
   * afterwards under one key.
   */
  public void saveParameters(boolean broadcast_)
  {
    try
    {
      String firstString;
      String secondString;

      // Before editorWidget has run there are no widgets to read, so params keep whatever they
      // already held.
      if (editorPanel==null)
        return;

      firstString=firstCombo.getSelectedString();
      secondString=secondCombo.getSelectedString();

      params.int_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[8],modeSelector.selectedIndex());
      params.string_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[42],firstString);
      params.string_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[22],secondString);

      // Each field is passed to Tools_Widget.extractDouble together with three numbers per
      // setting, e.g. 500, 200 and 1000 for the mode-2 low field.
      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[7],Tools_Widget.extractDouble(mode2LowField, 500.0, 200.0, 1000.0));
      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[5],Tools_Widget.extractDouble(mode2HighField, 500.0, 200.0, 3000.0));

      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[30],Tools_Widget.extractDouble(mode1LowField, 500.0, 200.0, 1000.0));
      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[43],Tools_Widget.extractDouble(mode1HighField, 500.0, 200.0, 3000.0));

      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[25],Tools_Widget.extractDouble(angleField, 50.0, 5.0, 90.0));
      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[11],Tools_Widget.extractDouble(mode0Field, 500.0, 200.0, 1000.0));

      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[3],Tools_Widget.extractDouble(offsetField, 1000.0, 1000.0, 3000.0));
      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[17],Tools_Widget.extractDouble(depthField, 5000.0, 1000.0, 30000.0));
      // Step uses 10.0 here while editorWidget seeds its field from a stored default of 0.0, so a
      // missing value reads differently on load and on save.
      params.double_put(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[36],Tools_Widget.extractDouble(stepField, 10.0, 0.0, 100.0));

      if (broadcast_)
        broadcast(this, com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[26]);
    }

    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }

  }

  @Override
  public boolean hasEditorWidget()
  {
    // Always true, so the host will request editorWidget.
    return true;
  }

  @Override
  public JComponent editorWidget() throws Exception
  {
    int mode;
    int column;
    double lowerValue;
    double higherValue;
    String firstString;
    String secondString;

    try
    {
      // The panel is built only once; later calls return the same instance with its widgets and
      // listeners intact.
      if (editorPanel==null)
      {
        editorPanel=LinearLayoutWidget.vert(3,null);

        lowerValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[3],1000.0);
        offsetField=new JTextField(Double.toString(lowerValue));
        offsetField.addActionListener(this);
        editorPanel.addHorzPair(new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[2]),0,offsetField,10);

        // The stored mode index picks the initial choice; the index read back on the next step
        // drives which fields start enabled.
        mode=params.int_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[8],0);
        modeSelector=new ChoiceWidget2(LinearLayoutWidget.Direction.Horizontal, com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[20], com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[40], com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[24], com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[9]);
        modeSelector.setSelectedIndex(mode);
        editorPanel.addComponent(modeSelector,0);
        modeSelector.listener().addListener(this);

        mode=modeSelector.selectedIndex();
        // All remaining fields share one grid, and column increments after each pair, so their
        // order here is their left-to-right order.
        GridLayoutWidget horzLayout=editorPanel.createGridLayoutWidget(0,0);
        column=0;

        lowerValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[30],500.0);
        mode1LowField=new JTextField(Double.toString(lowerValue));
        mode1LowField.addActionListener(this);
        mode1LowField.setEnabled(mode==1);

        lowerValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[43],500.0);
        mode1HighField=new JTextField(Double.toString(lowerValue));
        mode1HighField.addActionListener(this);
        mode1HighField.setEnabled(mode==1);

        lowerValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[5],500.0);
        mode2HighField=new JTextField(Double.toString(lowerValue));
        mode2HighField.addActionListener(this);
        mode2HighField.setEnabled(mode==2);

        lowerValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[7],500.0);
        mode2LowField=new JTextField(Double.toString(lowerValue));
        mode2LowField.addActionListener(this);
        mode2LowField.setEnabled(mode==2);

        lowerValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[25],50.0);
        angleField=new JTextField(Double.toString(lowerValue));
        angleField.addActionListener(this);
        angleField.setEnabled((mode==1)||(mode==2));

        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[41]),mode1LowField);
        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[14]),mode1HighField);
        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[45]),mode2HighField);
        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[59]),mode2LowField);
        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[32]),angleField);

        lowerValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[11],500.0);
        mode0Field=new JTextField(Double.toString(lowerValue));
        mode0Field.addActionListener(this);
        mode0Field.setEnabled(mode==0);
        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[62]),mode0Field);

        // Both combo defaults fall back to the same table entry when nothing is stored.
        firstString=params.string_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[42],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[61]);
        secondString=params.string_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[22],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[61]);

        firstCombo=new ComboStringListWrapper();
        firstCombo.listener().addListener(this);
        // The preferred selection is set before the combos have any items; populateCombos fills
        // them later in this method.
        firstCombo.setPreferredSelected(firstString);

        secondCombo=new ComboStringListWrapper();
        secondCombo.listener().addListener(this);
        secondCombo.setPreferredSelected(secondString);

        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[51]),firstCombo);
        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[56]),secondCombo);

        lowerValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[17],5000.0);
        higherValue=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[36],0.0);
        depthField=new JTextField(Double.toString(lowerValue));
        stepField=new JTextField(Double.toString(higherValue));
        depthField.addActionListener(this);
        stepField.addActionListener(this);
        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[37]),depthField);
        horzLayout.addSimple(column++,new JLabel(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[21]),stepField);

        // Filled only after both combos exist, because populateCombos writes into both.
        populateCombos();

        editorPanel.addStretch(10);

        Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);

        // Registered after the panel is complete, so a column change arriving earlier cannot reach
        // half-built combos.
        Messenger.singleton().addListener(this);

        // Writes the freshly built widget values into params, so params match the panel from the
        // moment it is shown.
        getParametersFromWidget();
      }

      return(editorPanel);
    }

    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      // Unlike the other handlers, this one rethrows after logging, so the caller sees a failed
      // build.
      throw(e);
    }

  }

  protected void work(Ensemble ensemble_) throws Exception
  {
    EnsembleTrace trace;
    EnsembleHeaderDictionary dict;
    int i;
    int count;
    float[] stack;
    double lowerValue;
    double higherValue;
    double percent; //percentage of total range with slope
    double tempLow;
    double tempHigh;
    double slope;
    double intercept;
    double mode1Min,mode1Max,mode2Min,mode2Max;
    double mode1Low,mode1High,mode2Low,mode2High;
    double offset;
    double header;
    double headersAverage;
    double logScaledSurfaceVelocity;
    double distSqr;
    String firstMnemonic;
    String secondMnemonic;
    int firstAIndex,firstBIndex;
    int secondAIndex,secondBIndex;
    int firstDist,secondDist,midDist;
    double depth;
    int sampleCount;
    double sampleInterval;
    double velocity;
    // Read once before processing; a nonzero value makes the first header loop return after its
    // first trace, so no samples are generated.
    int state = EditorStateProbe.state();
    int mode;
    double sample;
    float arrivalTime;
    float wavelet;
    float noiseAmplitude;
    float noise;

    try
    {
      ensemble=ensemble_;

      // An empty ensemble is stored as the output but left untouched.
      if (ensemble_.traceCount()<1)
        return;

      // Reads the widgets into params without broadcasting; this does nothing if the editor has
      // not been built.
      saveParameters(false);

      if (primaryRange==null)
        primaryRange=LoopControl.columnRange(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[31],true,true);

      if (secondaryRange==null)
        secondaryRange=LoopControl.columnRange(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[29],true,true);

      mode=params.int_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[10],0);

      mode2Max=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[39],500.0);
      mode2Min=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[54],500.0);
      mode1Min=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[18],500.0);
      mode1Max=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[60],500.0);
      percent=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[44],50.0);
      // The percentage is scaled by 0.01 and clamped to 0.1..0.9, e.g. 50 gives 0.5 and 120 gives
      // 0.9.
      percent=Math.max(0.1,percent*0.01);
      percent=Math.min(percent,0.9);

      // Linear ramp between the minimum and maximum over the middle part of the range

      lowerValue=primaryRange.range();
      // The ramp covers percent of the range and is centred in it. With range 0..1000 and percent
      // 0.5 it runs from 250 to 750. With mode1Min 500 and mode1Max 1500 the slope is 1000/500=2
      // and the intercept is 500-2*250=0.
      higherValue=percent*lowerValue;
      mode1Low=primaryRange.rangeMin()+0.5*(lowerValue-higherValue);
      mode1High=primaryRange.rangeMax()-0.5*(lowerValue-higherValue);
      slope=(mode1Max-mode1Min)/(mode1High-mode1Low);
      intercept=mode1Min-slope*mode1Low;

      mode2Low=0.0;
      mode2High=0.0;
      // In mode 2 slope and intercept are overwritten by the secondary ramp; modes 1 and 2 are
      // exclusive below, so each uses only its own ramp.
      if (mode==2)
      {
        lowerValue=secondaryRange.range();
        higherValue=percent*lowerValue;
        mode2Low=secondaryRange.rangeMin()+0.5*(lowerValue-higherValue);
        mode2High=secondaryRange.rangeMax()-0.5*(lowerValue-higherValue);
        slope=(mode2Max-mode2Min)/(mode2High-mode2Low);
        intercept=mode2Min-slope*mode2Low;
      }

      dict=ensemble.dictionary();
      // Header entry indices are looked up once per call and reused for every trace.
      midDist=dict.getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[28],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[47]);
      secondDist=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[16],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[27]);
      firstAIndex=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[1],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[23]);
      firstBIndex=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[13],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[52]);
      secondAIndex=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[6],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[23]);
      secondBIndex=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[38],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[52]);

      for (i=0; i<ensemble_.traceCount(); i++)
      {
        trace=ensemble_.trace(i);
        // The average of the two B headers is stored in secondDist, and the average of the two A
        // headers in midDist; these are the values the mode 1 and mode 2 ramps later read.
        lowerValue=trace.header().getDouble(firstBIndex);
        higherValue=trace.header().getDouble(secondBIndex);
        headersAverage=0.5*(lowerValue+higherValue);

        trace.header().putDouble(secondDist,headersAverage);

        lowerValue=trace.header().getDouble(firstAIndex);
        higherValue=trace.header().getDouble(secondAIndex);
        headersAverage=0.5*(lowerValue+higherValue);

        trace.header().putDouble(midDist,headersAverage);

        if (state!=0)
          return;
      }

      // The trace length is depth over a fixed 4.0 sample interval, rounded to nearest: 1000 gives
      // 250 samples and 1002 gives 251.
      depth=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[46],1000.0);
      sampleInterval=4.0;
      sampleCount=(int)(0.5+depth/sampleInterval);
      velocity=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[34],5000.0);
      offset=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[35],500.0);
      logScaledSurfaceVelocity=params.double_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[55],0.0);

      // The stored coefficient is divided by velocity squared; with the default coefficient of 0
      // the distance term adds nothing.
      logScaledSurfaceVelocity=logScaledSurfaceVelocity/(velocity*velocity);
      firstMnemonic=params.string_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[12],"");
      secondMnemonic=params.string_get(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[19],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[50]);

      // One buffer is allocated per call and refilled for each trace.
      stack=new float[sampleCount];

      // The same index variables are reassigned here to headers chosen by the two mnemonics, so
      // from this point they no longer mean what they did in the averaging loop.
      firstAIndex=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[38],firstMnemonic);
      firstBIndex=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[13],firstMnemonic);
      secondAIndex=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[38],secondMnemonic);
      secondBIndex=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[13],secondMnemonic);
      firstDist=ensemble.dictionary().getEntryIndex(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[16],com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[57]);

      for (i=0; i<ensemble_.traceCount(); i++)
      {
        trace=ensemble_.trace(i);
        lowerValue=trace.header().getDouble(firstAIndex);
        higherValue=trace.header().getDouble(firstBIndex);
        tempLow=trace.header().getDouble(secondBIndex);
        tempHigh=trace.header().getDouble(secondAIndex);

        distSqr=trace.header().getDouble(firstDist);
        // The distance header is squared and scaled, e.g. coefficient 0.0001 with distance 100
        // adds 1.0 to the shift.
        distSqr=logScaledSurfaceVelocity*distSqr*distSqr;

        // In mode 0 neither branch runs, so every trace keeps the offset read from params.
        if (mode==2)
        {
          header=trace.header().getDouble(midDist);

          // Below the ramp the minimum applies, above it the maximum. At exactly mode2Low or
          // mode2High the ramp test also passes and overwrites the value, but the line gives the
          // same endpoint there.
          if (header<=mode2Low)
            offset=mode2Min;

          if (header>=mode2High)
            offset=mode2Max;

          if ((header>=mode2Low)&&(header<=mode2High))
            offset=slope*header+intercept;
        }

        if (mode==1)
        {
          // Mode 1 ramps against the B-header average written in the first loop, e.g. header 400
          // on the example ramp gives 2*400+0=800.
          header=trace.header().getDouble(secondDist);

          if (header<=mode1Low)
            offset=mode1Min;

          if (header>=mode1High)
            offset=mode1Max;

          if ((header>=mode1Low)&&(header<=mode1High))
            offset=slope*header+intercept;
        }

        // Damped cosine wavelet at the trace's arrival time plus random noise
        for (count=0; count<sampleCount; count++)
        {
          // Each element is reset before being added to, so the previous trace's values do not
          // carry over.
          stack[count]=0.0F;

          // The shift is the same for every sample of a trace; it is recomputed inside the loop
          // only for convenience of reading.
          sample=offset+lowerValue+higherValue+distSqr;

          // The time is the distance, after scaling both by 0.001, between the trace's shift and
          // this sample's time, taken as absolute so the pulse is symmetric around the shift.
          arrivalTime=(float)Math.abs(0.001*sample-count*0.001*sampleInterval);
          // At distance 0 the wavelet is 1. At 0.012 the decay is exp(-1)=0.368 and the cosine of
          // 0.012/0.007=1.714 is about -0.143, giving about -0.053.
          wavelet=(float)(Math.cos(arrivalTime/0.007F)*Math.exp(0.0-arrivalTime/0.012F));

          noiseAmplitude=(float)(tempLow+tempHigh);
          // Math.random lies in [0,1), so the factor 2*(0.5-r) lies in (-1,1]; the noise is
          // uniform within plus or minus the sum of the two mnemonic headers.
          noise=noiseAmplitude*2.0F*(0.5F-(float)Math.random());

          // Signal and noise are scaled together by 100, so a noise sum of 0 yields a clean
          // wavelet peaking at 100.
          stack[count]+=100.0F*(wavelet+noise);
        }

        // The trace takes sampleCount samples starting at coordinate 0 with the 4.0 interval used
        // to build them.
        trace.data().insertArray(stack,sampleCount);
        trace.data().setFirstSampleCoord(0.0F);
        trace.data().setSampleInterval((float)sampleInterval);
      }
    }

    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      // A failure is recorded on the worker rather than thrown; traces already filled keep their
      // new data.
      workSucceeded=false;
      errorMessage=e.getMessage();
    }

  }

  /**
   * Exactly one output, numbered 0.
   */
  public int outputCount() { return(1); }

  public boolean outputValid(int output) throws Exception // Starts with zero
  {
    // Output 0 counts as valid once work has stored an ensemble, even if it had no traces.
    if (output>=0&&output<outputCount())
      return(ensemble!=null);
    return(false);
  }

  public String outputName(int output) throws Exception // Starts with zero
  {
    // Any index other than 0 gets a second, fixed name rather than an error.
    switch (output)
    {
      case 0:
        return(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[53]);
      default:
        return(com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWorker.stringTable[4]);
    }

  }

  @Override
  public Ensemble output(int output) throws Exception // Starts with zero
  {
    switch (output)
    {
      case 0:
        return(ensemble);
      default:
        // Indices other than 0 yield null.
        return(null);
    }

  }

  /**
   * Every label, parameter key and header name in this class is read from this array by fixed
   * index; it is filled once by the static initializer below.
   */
  private static final String[] stringTable;

  // Decodes the obfuscated string table
  static {
    String[] decoded = new String[63];
    int stringIndex = 0;
    String encodedString = "";
    int encodedLength = "".length();
    int substringLength = 8;
    int substringStart = -1;
    int keyByte = 28;
    boolean secondPart = false;
    while (true) {
      substringStart++;
      char[] substringArray = encodedString.substring(substringStart, substringStart + substringLength).toCharArray();
      for (int operation = 0; operation < substringArray.length; operation++) {
        int randomInt;
        switch (operation % 7) {
          case 0:
            randomInt = 77;
            break;
          case 1:
            randomInt = 95;
            break;
          case 2:
            randomInt = 19;
            break;
          case 3:
            randomInt = 3;
            break;
          case 4:
            randomInt = 21;
            break;
          case 5:
            randomInt = 109;
            break;
          default:
            randomInt = 109;
            break;
        }
        substringArray[operation] = ((char)(substringArray[operation] ^ (keyByte ^ randomInt)));
      }
      decoded[stringIndex++] = (new String(substringArray)).intern();
      substringStart += substringLength;
      if (substringStart < encodedLength) {
        substringLength = encodedString.charAt(substringStart);
        continue;
      }
      if (secondPart)
        break;
      encodedString = "";
      encodedLength = "".length();
      substringLength = 6;
      substringStart = -1;
      keyByte = 122;
      secondPart = true;
    }
    stringTable = decoded;
  }

}
