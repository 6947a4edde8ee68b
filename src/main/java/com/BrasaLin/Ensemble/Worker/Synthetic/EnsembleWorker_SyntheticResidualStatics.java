package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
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
import com.BrasaLin.Math.SyntheticLayerGenerator;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Create a synthetic dataset with a single event for use with residual statics
 * algorithms.
 * 
 * Note that all time distributions are based on the incoming geometry - so the input
 * ensembles must have a valid 'shot' and 'receiver' portion of the trace header.
 */

public class EnsembleWorker_SyntheticResidualStatics extends EnsembleWorker_Base
  implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
  
  //=================================================================================
  //                 constructor
  //=================================================================================
  
  /**
   * Constructs a new object.
   */
  public EnsembleWorker_SyntheticResidualStatics()
  {
    try
    {
      // The abbreviation should not contain spaces
      Abbreviation = "SynResStat";
      ShortDescription = "Synthetic Residual Statics";
      WorkerType = "Synthetic";
      InteractiveFlowsOkay = true;
      RequiresRefractionStaticsProject = false;
      // This worker rewrites incoming ensembles and does not create them.
      EnsembleSource = false;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  //=================================================================================
  //                 instance fields
  //=================================================================================

  /**
   * The input ensemble.
   */
  protected Ensemble m_inputEnsemble = null;

  //=================================================================================
  //                 unique id
  //=================================================================================

  @Override
  public String uniqueID()
  {
    // the uniqueID does not need to change if the version of the worker changes.
    return "EnsembleWorker_SyntheticResidualStatics";
  }

  //=================================================================================
  //                 handle changes from refraction project
  //=================================================================================

  public void handleMessenger(Messenger.Message message, Object sender, Object data)
  {
    try
    {
      if (message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
      {
        // The column lists are rebuilt whenever the project's columns or version change, so the
        // combos never offer stale names.
        reloadCombo();
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public void handleGenericObjectListener(Object sender, Object data)
  {
    try
    {
      // The user has performed some action on the widget it is time to go query
      // it for the current state.
      getAll(true);
      
      String column = m_combo.getSelectedString();
      String columnNoise = m_comboNoise.getSelectedString();
      
      int eventType     = m_radEventType.getSelectedIndex();
      // Index 0 is the fixed time, 1 is north/south and 2 is east/west, in the order the radio
      // panel was built.
      m_txtSouthTime.setEnabled(eventType==1);
      m_txtNorthTime.setEnabled(eventType==1);
      
      m_txtWestTime.setEnabled(eventType==2);
      m_txtEastTime.setEnabled(eventType==2);
      
      // The transition percent applies only to the two ramped event types.
      m_txtTransitionPercent.setEnabled(eventType==1 || eventType==2);
      
      m_txtTime .setEnabled(eventType==0);

      /**
       * Put the values onto the parameter tree.
       */
      m_parameterTree.string_put("Column", column);
      m_parameterTree.string_put("NoiseColumn", columnNoise);

      broadcast(this, "Modified");
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Load the combo boxes with the available column choices.
   */
  protected void reloadCombo()
  {
    try
    {
      RefractionStaticsProject.singleton();
      
      // Before the editor exists there are no combos to fill.
      if (m_mainWidget == null)
        return;
      
      ArrayList<String> intersection = new ArrayList<String>();
      
      if (AppType.isRefraction())
      {
        // The statics combo offers only columns with the STATICS_ prefix, while the noise combo
        // below lists every common column.
        intersection = Tools_RefractionStaticsProject.getColumnList_Intersection("STATICS_");
      }
      
      Collections.sort(intersection);
      
      m_combo.setStringArray(intersection);
      
      intersection = Tools_RefractionStaticsProject.getColumnList_Intersection();
      
      m_comboNoise.setStringArray(intersection);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      getAll(true);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  //=================================================================================
  //                 get the parameters from the widget
  //=================================================================================

  /**
   * The widget that exposes the interface to the user.
   */
  protected LinearLayoutWidget m_mainWidget = null;
  
  protected RadioPanel        m_radEventType;
  protected JTextField        m_txtSouthTime;
  protected JTextField        m_txtNorthTime;
  protected JTextField        m_txtEastTime;
  protected JTextField        m_txtWestTime;
  protected JTextField        m_txtTransitionPercent;
  protected JTextField        m_txtTotalTime;
  protected JTextField        m_txtTime  ;
  
  protected ComboStringListWrapper m_combo;
  protected ComboStringListWrapper m_comboNoise;
  
  protected JTextField        m_txtRnmoOffset;
  protected JTextField        m_txtRnmoTime;

  @Override
  public void getParametersFromWidget()
  {
    try
    {
      getAll(false);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Get all of the parameters off of the widget.
   * This should be called when any of the items change. This method should update
   * the parameter tree, so that a 'getProperties' call will return the correct result.
   * 
   * Note that we don't really care if the widget is active before changing the
   * parameters on the tree. It is best to put all of the values all of the time so 
   * that the parameter tree is independent of the state of the editor.
   * 
   * Note that it is not necessary to take enablement into account. If a given item is
   * not enabled from the user point of view, it still should represent a valid value.
   */
  public void getAll(boolean broadcast)
  {
    try
    {
      // Without an editor there is nothing to read, so the tree keeps whatever values it was
      // loaded with.
      if (m_mainWidget == null)
        return;
      
      String column = m_combo.getSelectedString();
      String columnNoise = m_comboNoise.getSelectedString();
      
      /**
       * Put the values onto the parameter tree.
       */
      m_parameterTree.int_put   ("EventType"          , m_radEventType.getSelectedIndex());
      m_parameterTree.string_put("Column"             , column);
      m_parameterTree.string_put("NoiseColumn"        , columnNoise);
      m_parameterTree.double_put("EastTime"           , Tools_Widget.extractDouble(m_txtEastTime    , 500.0, 200.0, 1000.0));
      m_parameterTree.double_put("WestTime"           , Tools_Widget.extractDouble(m_txtWestTime    , 500.0, 200.0, 3000.0));
      m_parameterTree.double_put("SouthTime"          , Tools_Widget.extractDouble(m_txtSouthTime   , 500.0, 200.0, 1000.0));
      m_parameterTree.double_put("NorthTime"          , Tools_Widget.extractDouble(m_txtNorthTime   , 500.0, 200.0, 3000.0));
      m_parameterTree.double_put("TransitionPercent"  , Tools_Widget.extractDouble(m_txtTransitionPercent  , 50.0, 5.0, 90.0));
      m_parameterTree.double_put("Time"               , Tools_Widget.extractDouble(m_txtTime        , 500.0, 200.0, 1000.0));
      
      m_parameterTree.double_put("TotalTime"          , Tools_Widget.extractDouble(m_txtTotalTime   , 1000.0, 1000.0, 3000.0));
      
      m_parameterTree.double_put("RnmoOffset"  , Tools_Widget.extractDouble(m_txtRnmoOffset , 5000.0, 1000.0, 30000.0));
      m_parameterTree.double_put("RnmoTime"    , Tools_Widget.extractDouble(m_txtRnmoTime   , 10.0, 0.0, 100.0));
      
      if (broadcast)
        broadcast(this, "Modified");
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  //=================================================================================
  //                 create representation of interface for user
  //=================================================================================

  @Override
  public boolean hasEditorWidget()
  {
    // this worker has a parameter editor, so it will return 'true' here.
    return true;
  }

  @Override
  public JComponent editorWidget() throws Exception
  {
    // if an exception is thrown, it will get filtered up to the calling method. If the
    // user is interactively editing parameters, this is okay because the right thing
    // will be done.
    try
    {
      // construct the main widget. Note that we could add some border to the widget.
      // if (m_mainWidget == null) forces a lazy creation that only constructs the
      // widget if it doesn't exist. We do this rather than calling this method from
      // the constructor, because the user might not interactively change parameters
      // so we won't need an editing widget.
      if (m_mainWidget == null)
      {
        
        /**
         * Build the main widget. Note that the top matter is special.
         */
        
        m_mainWidget = LinearLayoutWidget.vert(3,null);
        
        double totalTime = m_parameterTree.double_get("TotalTime" , 1000.0);

        m_txtTotalTime = new JTextField(Double.toString(totalTime));
        m_txtTotalTime.addActionListener(this);
        
        m_mainWidget.addHorzPair(new JLabel("Trace length (ms)"), 0, m_txtTotalTime, 10);
        
        int eventType = m_parameterTree.int_get("EventType" , 0);
        m_radEventType = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, "Event", "Fixed time", "North/south variation", "East/west variation");
        m_radEventType.setSelectedIndex(eventType);
        m_mainWidget.addComponent(m_radEventType, 0);
        m_radEventType.listener().addListener(this);
        
        // Field enablement follows the panel's actual selection rather than the raw stored value.
        eventType     = m_radEventType.getSelectedIndex();

        /**
         * Build a grid widget for the rest of the items.
         */
        GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(0,0);
        
        //---------------------------------------------------------------------------
        // All of the items will get added to this widget. Be sure to call the
        // appropriate method, depending on how many components you are adding at
        // once. They only change the behavior of the layout and how the 'row' index
        // gets updated.
        //
        //---------------------------------------------------------------------------
        
        int row = 0;
        
        double time     = m_parameterTree.double_get("SouthTime" , 500.0);
        m_txtSouthTime = new JTextField(Double.toString(time));
        m_txtSouthTime.addActionListener(this);
        m_txtSouthTime.setEnabled(eventType==1);
        
        time     = m_parameterTree.double_get("NorthTime" , 500.0);
        m_txtNorthTime = new JTextField(Double.toString(time));
        m_txtNorthTime.addActionListener(this);
        m_txtNorthTime.setEnabled(eventType==1);
        
        time     = m_parameterTree.double_get("WestTime" , 500.0);
        m_txtWestTime = new JTextField(Double.toString(time));
        m_txtWestTime.addActionListener(this);
        m_txtWestTime.setEnabled(eventType==2);
        
        time     = m_parameterTree.double_get("EastTime" , 500.0);
        m_txtEastTime = new JTextField(Double.toString(time));
        m_txtEastTime.addActionListener(this);
        m_txtEastTime.setEnabled(eventType==2);
        
        double percent     = m_parameterTree.double_get("TransitionPercent" , 50.0);
        m_txtTransitionPercent = new JTextField(Double.toString(percent));
        m_txtTransitionPercent.addActionListener(this);
        m_txtTransitionPercent.setEnabled(eventType==1 || eventType==2);

        grid.addSimple(row++, new JLabel("Southern time"), m_txtSouthTime);
        grid.addSimple(row++, new JLabel("Northern time"), m_txtNorthTime);
        grid.addSimple(row++, new JLabel("Western time"), m_txtWestTime);
        grid.addSimple(row++, new JLabel("Eastern time"), m_txtEastTime);
        grid.addSimple(row++, new JLabel("Transition zone percent"), m_txtTransitionPercent);

        time     = m_parameterTree.double_get("Time" , 500.0);
        m_txtTime = new JTextField(Double.toString(time));
        m_txtTime.addActionListener(this);
        m_txtTime  .setEnabled(eventType==0);
        grid.addSimple(row++, new JLabel("Fixed event time"), m_txtTime);

        String column     = m_parameterTree.string_get("Column"     , "NotSet");
        
        String columnNoise     = m_parameterTree.string_get("NoiseColumn"     , "NotSet");
        
        m_combo = new ComboStringListWrapper();
        m_combo.listener().addListener(this);
        // The stored column is only a preference here. The actual lists are filled by reloadCombo
        // further down, after both combos exist.
        m_combo.setPreferredSelected(column);
        
        m_comboNoise = new ComboStringListWrapper();
        m_comboNoise.listener().addListener(this);
        m_comboNoise.setPreferredSelected(columnNoise);
        
        grid.addSimple(row++, new JLabel("Statics column"), m_combo);
        grid.addSimple(row++, new JLabel("Noise column"), m_comboNoise);
        
        
        //-------------------------------------
        
        double RnmoOffset     = m_parameterTree.double_get("RnmoOffset" , 5000.0);
        double RnmoTime     = m_parameterTree.double_get("RnmoTime" , 0.0);
        
        m_txtRnmoOffset = new JTextField(Double.toString(RnmoOffset));
        m_txtRnmoTime = new JTextField(Double.toString(RnmoTime));
        
        m_txtRnmoOffset.addActionListener(this);
        m_txtRnmoTime.addActionListener(this);
        
        grid.addSimple(row++, new JLabel("RNMO offset"), m_txtRnmoOffset);
        grid.addSimple(row++, new JLabel("RNMO time at offset"), m_txtRnmoTime);
        
        // Do some final tweaking
        
        reloadCombo();
        
        // The remaining items are packed toward the top of the editor.
        m_mainWidget.addStretch(10);
        
        // This is not required. If this is not called the widget will be presented
        // using the default font for the platform, which is probably
        // really big. I like smaller text but you are free to leave this out.
        Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);
        
        // Register to listen for notifications of changes in the refraction project.
        Messenger.singleton().addListener(this);
        
        // Put the widget into a known state that is appropriate and return the
        // widget to the caller.
        getParametersFromWidget();
      }
      
      // return the widget to the caller. this should be a valid widget
      // at this point.
      return m_mainWidget;
    }
    catch (Exception error)
    {
      // The error is both recorded and rethrown so the caller still sees the failure.
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  //=================================================================================
  //                 reload editor from parameter tree
  //=================================================================================

  /**
   * Called when parameters are imported; the editor is not reloaded by this worker.
   */
  public void reloadEditorWidgetFromParams()
  {
  }
  
  
  //=================================================================================
  //                 work method
  //=================================================================================

  /**
   * The northing range of the geometry.
   */
  protected Range_Double m_rangeY = null;
  
  /**
   * The easting range of the geometry.
   */
  protected Range_Double m_rangeX = null;
  
  protected SyntheticLayerGenerator m_gen = new SyntheticLayerGenerator();

  /**
   * Replaces the data of every trace with a synthetic event whose time is shifted by
   * the shot and receiver statics and a residual NMO term, plus random noise scaled
   * by the noise columns. The 'm_inputEnsemble' field is returned by the 'output'
   * method.
   */
  protected void work(Ensemble ensemble) throws Exception
  {
    try
    {
      // The ensemble is kept before the empty check, so an ensemble with no traces is still passed
      // through as the output.
      m_inputEnsemble = ensemble;
      
      if (ensemble.traceCount() < 1)
      {
        return;
      }
      
      // This refreshes the tree from the editor when one exists. Without an editor, the stored
      // parameter values are used unchanged.
      getAll(false);
      
      // The geometry ranges are fetched only once and then reused for every later ensemble. This
      // keeps the ramp the same across the whole dataset.
      if (m_rangeY == null)
      {
        m_rangeY = Tools_RefractionStaticsProject.getRange("Northing", true, true);
      }
      
      if (m_rangeX == null)
      {
        m_rangeX = Tools_RefractionStaticsProject.getRange("Easting", true, true);
      }
      
      /*---------------------------*/
      
      int eventType = m_parameterTree.int_get("EventType" , 0);

      /*----------------------------*/
      
      double eastTime  = m_parameterTree.double_get("EastTime"   , 500.0);
      double westTime  = m_parameterTree.double_get("WestTime"   , 500.0);
      double southTime = m_parameterTree.double_get("SouthTime"  , 500.0);
      double northTime = m_parameterTree.double_get("NorthTime"  , 500.0);
      
      double percent   = m_parameterTree.double_get("TransitionPercent" , 50.0);
      
      // make sure the percent value is between 0.1 and 0.9, this enforces that the
      // transition jump will always have a slope that is defined. this avoids a
      // division by zero when computing the slope.
      double fraction = Math.max(0.1, percent*0.01);
      // This clamps the fraction to the range 0.1 to 0.9. For example, a percent of 95 becomes 0.9
      // and a percent of 2 becomes 0.1.
      fraction = Math.min(fraction, 0.9);

      // The transition zone sits centered in the northing range with equal flat edges on both
      // sides. For example, a range of 0 to 10000 with 50 percent gives a transition of 5000,
      // edges of 2500, and a ramp from 2500 to 7500.
      double totalRange = m_rangeY.range();
      double transition = fraction * totalRange;
      double edge       = (totalRange-transition)/2.0;

      double southern = m_rangeY.rangeMin() + edge;
      double northern = m_rangeY.rangeMax() - edge;
      
      // time = alpha*y + beta
      double alpha = (northTime-southTime) / (northern-southern);
      // The line passes through (southern, southTime) and (northern, northTime). For example, with
      // times 400 and 600 over 2500 to 7500, alpha is 0.04 ms per unit and beta is 300.
      double beta  = southTime - alpha*southern;
      
      double western = 0.0;
      double eastern = 0.0;

      
      // The north/south line is always computed first. For east/west events, alpha and beta are
      // overwritten here with the easting line, so only one pair is ever live.
      if (eventType == 2)
      {
        totalRange = m_rangeX.range();
        transition = fraction * totalRange;
        edge       = (totalRange-transition)/2.0;

        western = m_rangeX.rangeMin() + edge;
        eastern = m_rangeX.rangeMax() - edge;
        
        // time = alpha*x + beta
        alpha = (eastTime-westTime) / (eastern-western);
        beta  = westTime - alpha*western;
      }

      /*-----------------*/
      
      int indexCdpX = m_inputEnsemble.dictionary().getEntryIndex("Trace", "MidX");
      int indexCdpY = m_inputEnsemble.dictionary().getEntryIndex("Trace", "MidY");
      
      int indexShotX = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Easting");
      int indexShotY = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Northing");
      
      int indexRecX = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Easting");
      int indexRecY = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Northing");
      
      // The midpoint headers are written for every trace before the second loop, because that loop
      // reads MidX and MidY back to place the event.
      for (int n=0; n<ensemble.traceCount(); n++)
      {
        EnsembleTrace trace = ensemble.trace(n);
        
        double sy = trace.header().getDouble(indexShotY);
        double ry = trace.header().getDouble(indexRecY );
        // The midpoint is the average of the shot and receiver positions. For example, a shot at
        // 1000 and a receiver at 3000 give 2000.
        double y = 0.5*(sy+ry);
        
        trace.header().putDouble(indexCdpY, y);
        
        
        double sx = trace.header().getDouble(indexShotX);
        double rx = trace.header().getDouble(indexRecX );
        double x = 0.5*(sx+rx);
        
        trace.header().putDouble(indexCdpX, x);
      }
      
      /*---------------------------*/
      
      double totalTime = m_parameterTree.double_get("TotalTime" , 1000.0);
      
      // For the fixed event type, this value stays the event time for every trace. For the other
      // types it is replaced per trace below.
      double center = m_parameterTree.double_get("Time" , 500.0);

      double digi = 4.0;
      // The trace length is rounded to whole 4 ms samples. For example, 1000 ms gives 250 samples,
      // and 1002 ms gives (int)(250.5 + 0.5) = 251.
      int numSamples = (int) (0.5+ (totalTime/digi));
      
      double RnmoOffset = m_parameterTree.double_get("RnmoOffset" , 5000.0);
      double RnmoTime = m_parameterTree.double_get("RnmoTime" , 0.0);
      
      // This is scaled so the residual moveout equals RnmoTime exactly at RnmoOffset and grows
      // with the square of offset. For example, 10 ms at 5000 gives 2.5 ms at an offset of 2500.
      double fac = RnmoTime/(RnmoOffset*RnmoOffset);
      
      String column = m_parameterTree.string_get("Column" , "");
      
      String columnNoise     = m_parameterTree.string_get("NoiseColumn"     , "NotSet");
      
      // One buffer is reused for all traces. Each sample is zeroed before its value is
      // accumulated.
      float [] data = new float[numSamples];
      
      // The same column name is looked up under both the receiver and the shot, so the total
      // static is the sum of the two.
      int indexRec = m_inputEnsemble.dictionary().getEntryIndex("Receiver", column);
      int indexSht = m_inputEnsemble.dictionary().getEntryIndex("Shot", column);
      
      int indexNoiseRec = m_inputEnsemble.dictionary().getEntryIndex("Receiver", columnNoise);
      int indexNoiseSht = m_inputEnsemble.dictionary().getEntryIndex("Shot", columnNoise);
      
      int indexOff = m_inputEnsemble.dictionary().getEntryIndex("Trace", "Offset");
      
      for (int n=0; n<ensemble.traceCount(); n++)
      {
        EnsembleTrace trace = ensemble.trace(n);
        double shiftRec = trace.header().getDouble(indexRec);
        double shiftShot = trace.header().getDouble(indexSht);
        
        double noiseShot = trace.header().getDouble(indexNoiseSht);
        double noiseRec  = trace.header().getDouble(indexNoiseRec);
        
        
        double off = trace.header().getDouble(indexOff);
        double rnmo = fac*off*off;
        
        if (eventType == 2)
        {
          double x = trace.header().getDouble(indexCdpX);
          
          if (x <= western)
          {
        	  center = westTime;
          }
          
          if (x >= eastern)
          {
        	  center = eastTime;
          }
          
          // At x equal to western or eastern, both this test and an edge test match. The line
          // gives the same time as the edge, so the result is continuous.
          if (x >= western && x <= eastern)
          {
        	  center = alpha*x + beta;
          }
        }
        
        if (eventType == 1)
        {
          double y = trace.header().getDouble(indexCdpY);
          
          if (y <= southern)
          {
        	  center = southTime;
          }
          
          if (y >= northern)
          {
        	  center = northTime;
          }
          
          if (y >= southern && y <= northern)
          {
        	  center = alpha*y + beta;
          }
        }
        
        for (int s = 0; s < numSamples; s++)
        {
          data[s] = 0.0f;
          // The event time, statics and moveout are all added as milliseconds.
          double mid = center + shiftRec + shiftShot + rnmo;
          // The distance from the event is measured in seconds. Sample s lies at s * 4 ms, so
          // sample 125 is at 0.5 s.
          float dt = (float) (Math.abs(0.001 * mid - s * 0.001 * digi));
          // This wavelet is a cosine that decays exponentially on both sides of the event time,
          // with its peak of 1 at the event itself.
          float exp = (float) (Math.cos(dt / 7e-3f) * Math.exp(0.0 - dt / 12e-3f));
          float noise = (float) (noiseShot + noiseRec);
          // This gives uniform noise between minus and plus the summed noise values from the shot
          // and receiver headers.
          float rand = noise*2*(0.5f - (float) Math.random());
          // The wavelet and the noise are scaled together by 100, so the noise amplitude stays
          // relative to the wavelet peak.
          data[s] += 100*(exp + rand);
        }
        
        trace.data().insertArray(data, numSamples);
        
        // update the time parameters
        trace.data().setFirstSampleCoord(0.0f);
        // The headers are reset so the new data starts at time 0 with the 4 ms interval used to
        // build it.
        trace.data().setSampleInterval((float)digi);
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      // On failure the worker is flagged unsuccessful and the message is recorded. Traces already
      // processed keep their synthetic data.
      Success = false;
      Reason = error.getMessage();
    }
  }

  //=================================================================================
  //                 output methods
  //=================================================================================

  public int outputCount()
  {
    // this value is almost always 1. If the worker does a split in the flow by
    // putting input traces into different output bins, then this value will be
    // greater than 1.
    return 1;
  }

  public boolean outputValid(int outputIndex) throws Exception
  {
    // This is true only after work has been called at least once.
    if (outputIndex == 0)
      return m_inputEnsemble != null;
    else
      return false;
  }

  public String outputName(int outputIndex) throws Exception
  {
    // if the 'outputIndex' is valid, return a string that describes the output,
    // otherwise return "ERROR".
    if (outputIndex == 0)
      return "Default";
    else
      return "ERROR";
  }

  @Override
  public Ensemble output(int outputIndex) throws Exception
  {
    if (outputIndex == 0)
      return m_inputEnsemble;
    else
      return null;
  }

}
