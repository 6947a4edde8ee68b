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
import com.BrasaLin.Math.WorkBuffer;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Windows.Shared.OptionGroupWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticWorker2
    extends EnsembleWorker_Base
    implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
  //--------------------------------------------------------------
  //------------------ Member Variables --------------------------
  //--------------------------------------------------------------
  protected Ensemble       ensemble      = null;

  // widgets
  protected LinearLayoutWidget  editorLayout  = null;    // top-level editor-layout

  protected OptionGroupWidget modeSelector;

  protected JTextField lowerVelocityField;

  protected JTextField upperVelocityField;

  protected JTextField lowerOffsetField;

  protected JTextField upperOffsetField;

  protected JTextField angleField;

  protected JTextField spacingField;

  protected JTextField velocityField;

  protected ComboStringListWrapper  modelCombo;

  protected ComboStringListWrapper  velocityCombo;

  protected JTextField frequencyField;

  protected JTextField noiseLevelField;

  protected Range_Double primaryRange = null;

  protected Range_Double secondaryRange = null;

  protected WorkBuffer workBuffer = new WorkBuffer();

  private static final String[] STRINGS;

  // decodes the string table
  static
  {
    String[] table = new String[63];
    int count = 0;
    String source = "";
    int sourceLength = ""
        .length();
    char chunkLength = '\u0006';
    int pos = -1;
    outer: while (true)
    {
      int key = 88;
      pos++;
      String chunk = source.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true)
        {
          if (charCount <= index)
          {
            String decoded = new String(chars).intern();
            switch (stage)
            {
              case 0:
                table[count++] = decoded;
                if ((pos += chunkLength) < sourceLength)
                {
                  chunkLength = source.charAt(pos);
                  break;
                }
                STRINGS = table;
                break outer;
              default:
                table[count++] = decoded;
                if ((pos += chunkLength) < sourceLength)
                {
                  chunkLength = source.charAt(pos);
                  continue outer;
                }
                source = "";
                sourceLength = ""
                    .length();
                chunkLength = '\u0013';
                pos = -1;
                break;
            }
            key = 77;
            pos++;
            chunk = source.substring(pos, pos + chunkLength);
            stage = 0;
            break;
          }
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 58;
              break;
            case 1:
              mask = 9;
              break;
            case 2:
              mask = 98;
              break;
            case 3:
              mask = 58;
              break;
            case 4:
              mask = 56;
              break;
            case 5:
              mask = 124;
              break;
            default:
              mask = 25;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
  }

  //--------------------------------------------------------------
  //------------------ Constructor -------------------------------
  //--------------------------------------------------------------
  public SyntheticWorker2()
  {
    try
    {
      BroadcastReprocess = STRINGS[42];
      BroadcastResort = STRINGS[56];
      ProgramName = STRINGS[52];
      composeBytes = true;
      outOfMemory = false;
      stop = false;
    }
    catch(Exception ee)
    {
      ExceptionMonitor.add(ee);
    }
  }
  //--------------------------------------------------------------
  //------------------ uniqueID ----------------------------------
  //--------------------------------------------------------------
  @Override
  public String uniqueID()
  {

    return STRINGS[22];
  }
  //--------------------------------------------------------------
  //------------------ handleMessenger ---------------------------
  //--------------------------------------------------------------
  public void handleMessenger(Messenger.Message msg,Object sender,Object oIFace)
  {
    try
    {
      // check for project-parms change
      if((msg==Messenger.Message.ColumnsModified)||(msg==Messenger.Message.ProjectVersionChanged))
        reloadModelLists();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  //--------------------------------------------------------------
  //------------------ handleGenericObjectListener ---------------
  //--------------------------------------------------------------
  public void handleGenericObjectListener(Object sender, Object oIFace)
  {
    try
    {
      saveParameters(true);

      // enable/disable the textFields for lower/upper velocity and offset depending on current Mode
      String selectedModel = modelCombo.getSelectedString();
      String selectedVelocity = velocityCombo.getSelectedString();
      int mode = modeSelector.selectedIndex();
      lowerVelocityField.setEnabled(mode==1);
      upperVelocityField.setEnabled(mode==1);
      upperOffsetField.setEnabled(mode==2);
      lowerOffsetField.setEnabled(mode==2);
      angleField.setEnabled((mode==1)||(mode==2));
      velocityField.setEnabled(mode==0);

      parms.string_put(STRINGS[25], selectedModel);
      parms.string_put(STRINGS[46], selectedVelocity);
      broadcast(this, STRINGS[59]);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  //--------------------------------------------------------------
  //------------------ reloadModelLists ------------------------
  //--------------------------------------------------------------
  protected void reloadModelLists()
  {
    try
    {
      RefractionContext.refresh();

      // leave if no editor widget
      if(editorLayout==null)return;

      // load model-lists
      ArrayList<String>   stringList = new ArrayList<String>();
      if(AppType.isRefraction()) stringList = GraphicsUtils.listModelNames(STRINGS[19]);
      Collections.sort(stringList);
      modelCombo.setStringArray(stringList);

      stringList = GraphicsUtils.listVelocityNames();
      velocityCombo.setStringArray(stringList);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  //--------------------------------------------------------------
  //------------------ actionPerformed ---------------------------
  //--------------------------------------------------------------
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      saveParameters(true);
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }


  //--------------------------------------------------------------
  //------------------ getParametersFromWidget -------------------
  //--------------------------------------------------------------
  @Override
  public void getParametersFromWidget()
  {
    try
    {
      saveParameters(false);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  //--------------------------------------------------------------
  //------------------ saveParameters ----------------------------
  //--------------------------------------------------------------
  public void saveParameters(boolean reprocess)
  {
    try
    {
      // leave if there is no editor widget
      if(editorLayout==null)return;

      String selectedModel = modelCombo.getSelectedString();
      String selectedVelocity = velocityCombo.getSelectedString();
      parms.int_put(STRINGS[16], modeSelector.selectedIndex());
      parms.string_put(STRINGS[25], selectedModel);
      parms.string_put(STRINGS[46], selectedVelocity);
      parms.double_put(STRINGS[29], Tools_Widget.extractDouble(lowerOffsetField,500.0,200.0,1000.0));
      parms.double_put(STRINGS[45], Tools_Widget.extractDouble(upperOffsetField,500.0,200.0,3000.0));
      parms.double_put(STRINGS[11], Tools_Widget.extractDouble(lowerVelocityField,500.0,200.0,1000.0));
      parms.double_put(STRINGS[53], Tools_Widget.extractDouble(upperVelocityField,500.0,200.0,3000.0));
      parms.double_put(STRINGS[5], Tools_Widget.extractDouble(angleField,50.0,5.0,90.0));
      parms.double_put(STRINGS[55], Tools_Widget.extractDouble(velocityField,500.0,200.0,1000.0));
      parms.double_put(STRINGS[6], Tools_Widget.extractDouble(spacingField,1000.0,1000.0,3000.0));
      parms.double_put(STRINGS[38], Tools_Widget.extractDouble(frequencyField,5000.0,1000.0,30000.0));
      parms.double_put(STRINGS[33], Tools_Widget.extractDouble(noiseLevelField,10.0,0.0,100.0));
      if(reprocess)
      {
        broadcast(this, STRINGS[58]);
      }
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
 
  //--------------------------------------------------------------
  //------------------ hasEditorWidget ---------------------------
  //--------------------------------------------------------------
  @Override
  public boolean hasEditorWidget()
  {

    return true;
  }
  //--------------------------------------------------------------
  //------------------ editorWidget ------------------------------
  //--------------------------------------------------------------
  @Override
  public JComponent editorWidget()
    throws Exception
  {

    // build and return top-level panel
    try
    {
      if(editorLayout==null)
      {

        // store top-level panel for easy access
        editorLayout = LinearLayoutWidget.vert(3, null);

        // add the spacing field
        double value = parms.double_get(STRINGS[6], 1000.0);
        spacingField = new JTextField(Double.toString(value));
        spacingField.addActionListener(this);
        editorLayout.addHorzPair(new JLabel(STRINGS[62]), 0, spacingField,10);

        // add the mode radio group
        int mode = parms.int_get(STRINGS[16], 0);

        modeSelector = new OptionGroupWidget(LinearLayoutWidget.Direction.Horizontal,STRINGS[35],STRINGS[7],STRINGS[20],STRINGS[30]);
        modeSelector.setSelectedIndex(mode);
        editorLayout.addComponent(modeSelector,0);
        modeSelector.listener().addListener(this);
        mode = modeSelector.selectedIndex();
        // set up other widgets
        GridLayoutWidget grid = editorLayout.createGridLayoutWidget(0,0);
        int  row = 0;

        value = parms.double_get(STRINGS[11], 500.0);
        lowerVelocityField = new JTextField(Double.toString(value));
        lowerVelocityField.addActionListener(this);
        lowerVelocityField.setEnabled(mode==1);

        value = parms.double_get(STRINGS[53], 500.0);
        upperVelocityField = new JTextField(Double.toString(value));
        upperVelocityField.addActionListener(this);
        upperVelocityField.setEnabled(mode==1);

        value = parms.double_get(STRINGS[45], 500.0);
        upperOffsetField = new JTextField(Double.toString(value));
        upperOffsetField.addActionListener(this);
        upperOffsetField.setEnabled(mode==2);

        value = parms.double_get(STRINGS[29], 500.0);
        lowerOffsetField = new JTextField(Double.toString(value));
        lowerOffsetField.addActionListener(this);
        lowerOffsetField.setEnabled(mode==2);

        value = parms.double_get(STRINGS[5], 50.0);
        angleField = new JTextField(Double.toString(value));
        angleField.addActionListener(this);
        angleField.setEnabled((mode==1)||(mode==2));

        grid.addSimple(row++, new JLabel(STRINGS[13]), lowerVelocityField);

        grid.addSimple(row++, new JLabel(STRINGS[43]), upperVelocityField);

        grid.addSimple(row++, new JLabel(STRINGS[60]), upperOffsetField);

        grid.addSimple(row++, new JLabel(STRINGS[26]), lowerOffsetField);

        grid.addSimple(row++, new JLabel(STRINGS[27]), angleField);


        // Constant Velocity Manual Entry box
        value = parms.double_get(STRINGS[55], 500.0);
        velocityField = new JTextField(Double.toString(value));
        velocityField.addActionListener(this);
        velocityField.setEnabled(mode==0);
        grid.addSimple(row++, new JLabel(STRINGS[40]), velocityField);

        // build ComboString widget
        String chosenModel = parms.string_get(STRINGS[25], STRINGS[12]);
        String chosenVelocity = parms.string_get(STRINGS[46], STRINGS[12]);
        modelCombo = new ComboStringListWrapper();
        modelCombo.listener().addListener(this);
        modelCombo.setPreferredSelected(chosenModel);
        velocityCombo = new ComboStringListWrapper();
        velocityCombo.listener().addListener(this);
        velocityCombo.setPreferredSelected(chosenVelocity);

        // add the widget
        grid.addSimple(row++, new JLabel(STRINGS[48]), modelCombo);
        grid.addSimple(row++, new JLabel(STRINGS[44]), velocityCombo);


        // add the frequency textfield
        double frequency = parms.double_get(STRINGS[38], 5000.0);
        double nosieLevel = parms.double_get(STRINGS[33], 0.0);
        frequencyField = new JTextField(Double.toString(frequency));
        noiseLevelField = new JTextField(Double.toString(nosieLevel));
        frequencyField.addActionListener(this);
        noiseLevelField.addActionListener(this);
        grid.addSimple(row++, new JLabel(STRINGS[15]), frequencyField);
        grid.addSimple(row++, new JLabel(STRINGS[61]), noiseLevelField);

        // reload model lists
        reloadModelLists();  // call this so it can happen first time

        // add any stretch needed
        editorLayout.addStretch(10);

        // change fonts to be smaller
        Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);

        // register for notifications
        Messenger.singleton().addListener(this);

        // call this to ensure proper behaviour
        getParametersFromWidget();
      }
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      throw e;
    }

    // return top-level panel
    return editorLayout;
  }
  //--------------------------------------------------------------
  //------------------ reloadEditorWidgetFromParms ---------------
  //--------------------------------------------------------------
  public void reloadEditorWidgetFromParams()
  {
  }
  //--------------------------------------------------------------
  //------------------ work --------------------------------------
  //--------------------------------------------------------------
  protected void work(Ensemble ens)
    throws Exception
  {
    try
    {
      // keep the ensemble as output
      ensemble = ens;
      if(ensemble.traceCount()<1)return;

      // get parms from work-program GUI
      saveParameters(false);

      // initialize range used to control velocity variation
      if(primaryRange==null) primaryRange = GraphicsUtils.getRange(STRINGS[9], true, true);

      if(secondaryRange==null) secondaryRange = GraphicsUtils.getRange(STRINGS[2], true, true);
      // get some parms
      int    mode    = parms.int_get(STRINGS[47], 0);
      double upperOffset  = parms.double_get(STRINGS[39], 500.0);
      double lowerOffset  = parms.double_get(STRINGS[18], 500.0);
      double lowerVelocity = parms.double_get(STRINGS[10], 500.0);
      double upperVelocity = parms.double_get(STRINGS[21], 500.0);
      double yielding = parms.double_get(STRINGS[23],50.0);

      double diffs;
      diffs = Math.max(0.1,(yielding*0.01)); // limit minimum to 10%
      diffs = Math.min(diffs,0.9); // limit max to 90%
      double range;
      double marginValue;

        // calculate conversion from X axis to velocity (given lower/upper velocities)
      range = primaryRange.range();
      marginValue=(range*diffs);
      marginValue=(range-marginValue)/2;
      double primaryRangeMin = primaryRange.rangeMin()+marginValue;
      double primaryRangeMax = primaryRange.rangeMax()-marginValue;

      double velocityConversionFactor = (upperVelocity - lowerVelocity) / (primaryRangeMax - primaryRangeMin);
      double velocityConversionY0 = lowerVelocity - (velocityConversionFactor*primaryRangeMin);

      // offset range and conversion, only set in mode 2
      double secondaryRangeMin = 0;
      double secondaryRangeMax = 0;
      double offsetConversionFactor = 0;
      double offsetConversionY0 = 0;

        // calculate conversion from Y axis to offset (given upper/lower offsets)
        if(mode==2) {

          range = secondaryRange.range();
          marginValue=(range*diffs);
          marginValue=(range-marginValue)/2;
          secondaryRangeMin  = secondaryRange.rangeMin()+marginValue;
          secondaryRangeMax  = secondaryRange.rangeMax()-marginValue;

          offsetConversionFactor = (upperOffset - lowerOffset) / (secondaryRangeMax - secondaryRangeMin);
          offsetConversionY0 = lowerOffset - (offsetConversionFactor*secondaryRangeMin);
        }

      // get indices of header-words to modify
      EnsembleHeaderDictionary  dictionary = ensemble.dictionary();
      int             src_vel_nmo_index  = dictionary.getEntryIndex(STRINGS[54],STRINGS[41]);
      int             src_xline_index   = ensemble.dictionary().getEntryIndex(STRINGS[50],STRINGS[49]);
      int             src_gcp_x_index   = ensemble.dictionary().getEntryIndex(STRINGS[8],STRINGS[37]);
      int             rcv_gcp_x_index   = ensemble.dictionary().getEntryIndex(STRINGS[3],STRINGS[32]);
      int             src_gcp_y_index   = ensemble.dictionary().getEntryIndex(STRINGS[28],STRINGS[37]);
      int             rcv_gcp_y_index   = ensemble.dictionary().getEntryIndex(STRINGS[34],STRINGS[32]);

      // loop over input traces
      int nt = ensemble.traceCount();

      for(int it=0; it<nt; it++)
      {

        // get input trace
        EnsembleTrace t = ensemble.trace(it);

        double gcp_xrx = t.header().getDouble(rcv_gcp_x_index);
        double gcp_yrx = t.header().getDouble(rcv_gcp_y_index);

        double xLine = 0.5 * (gcp_xrx+gcp_yrx);


        // write xline to its header word
        t.header().putDouble(src_xline_index,xLine);

        double gcp_xsx = t.header().getDouble(src_gcp_x_index);
        double gcp_ysx = t.header().getDouble(src_gcp_y_index);

        double gcpDist = 0.5 * (gcp_xsx+gcp_ysx);

        // write the averaged source value to its header word
        t.header().putDouble(src_vel_nmo_index,gcpDist);
      }

      // create initial trace data

      // get some parms
      double flatReflectorTime = parms.double_get(STRINGS[14],1000.0);
      double velocity = parms.double_get(STRINGS[31],500.0);

      float            sampleInterval = 4.0f;
      int              sampleCount  = (int)(0.5+(flatReflectorTime/(double)sampleInterval)) ;
      double frequency = parms.double_get(STRINGS[57],5000.0);
      double nosieLevel = parms.double_get(STRINGS[4],0.0);
      nosieLevel = nosieLevel/(frequency*frequency);
      String projectKey = parms.string_get(STRINGS[24],"");
      String dirKey    = parms.string_get(STRINGS[1],STRINGS[0]);
      float[]            samples   = new float[sampleCount];

      // get header words of interest
      int src_xline_index_4      = ensemble.dictionary().getEntryIndex(STRINGS[34],projectKey);
      int src_il_index      = ensemble.dictionary().getEntryIndex(STRINGS[3],projectKey);
      int rx_xline_index    = ensemble.dictionary().getEntryIndex(STRINGS[34],dirKey);

      int rx_il_index       = ensemble.dictionary().getEntryIndex(STRINGS[3],dirKey);
      int offset_index = ensemble.dictionary().getEntryIndex(STRINGS[50], STRINGS[36]);
      // loop over input traces
      for(int it=0; it<nt; it++)
      {

        // get input trace
        EnsembleTrace t = ensemble.trace(it);

        double xrx        = t.header().getDouble(src_xline_index_4);
        double irx        = t.header().getDouble(src_il_index);
        double isx        = t.header().getDouble(rx_il_index);
        double xsx        = t.header().getDouble(rx_xline_index);

        double offset     = t.header().getDouble(offset_index);
        double tempNoise = nosieLevel*offset*offset;

          // calculate based on user supplied velocities and Y offset (upper/lower)
          if(mode == 2)
          {
            double position = t.header().getDouble(src_vel_nmo_index);
            if(position <= secondaryRangeMin) {velocity = lowerOffset;}
            if(position >= secondaryRangeMax) {velocity = upperOffset;}
            if((position >= secondaryRangeMin) && (position <= secondaryRangeMax))
            {velocity=offsetConversionFactor*position+offsetConversionY0;}
          }

          // calculate based on user supplied velocities and X offset (upper/lower)
            if(mode==1)
            {
              double position = t.header().getDouble(src_xline_index);
              if(position <= primaryRangeMin) {velocity=lowerVelocity;}
              if(position >= primaryRangeMax) {velocity=upperVelocity;}
              if((position >= primaryRangeMin) && (position <= primaryRangeMax))
              {velocity=velocityConversionFactor*position+velocityConversionY0;}
            }

        // generate a synthetic wavelet
        for(int i=0; i<sampleCount; i++)
        {

          samples[i] = 0.0f;

          double  gdt   = velocity + irx + xrx +tempNoise;
          float   gdelay = (float)Math.abs(1.0e-3*(gdt) - i*1.0e-3*sampleInterval);
          float   gamp  = (float)(Math.cos(gdelay/0.007f)*Math.exp(0.0-gdelay/0.012f));

          float noiseAmp = (float)(isx+xsx)*2.0f*(0.5f-(float)Math.random());
          samples[i] = samples[i] + 100.0f * (gamp + noiseAmp);

        } // end sample for-loop

        //spread data to output, after setting sample information
        t.data().insertArray(samples, sampleCount);
        t.data().setFirstSampleCoord(0.0f);
        t.data().setSampleInterval(sampleInterval);
      }

    } // end try
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      passed = false;
      reason = e.getMessage();
    }
  }
  //--------------------------------------------------------------
  //------------------ outputCount -------------------------------
  //--------------------------------------------------------------
  public int outputCount()
  {

    return 1;
  }
  //--------------------------------------------------------------
  //------------------ outputValid -------------------------------
  //--------------------------------------------------------------
  public boolean outputValid(int index)
    throws Exception
  {

    try
    {
      if(index != 0) return false;
      return ensemble != null;

    }
    catch(Exception e)
    {
      throw e;
    }
  }
  //--------------------------------------------------------------
  //------------------ outputName --------------------------------
  //--------------------------------------------------------------
  public String outputName(int index)
    throws Exception
  {
    try
    {
      if(index == 0)  return STRINGS[17];
      else return STRINGS[51];
    }
    catch(Exception e)
    {
      throw e;
    }
  }
  //--------------------------------------------------------------
  //------------------ output ------------------------------------
  //--------------------------------------------------------------
  @Override
  public Ensemble output(int index)
    throws Exception
  {
    try
    {
      if(index == 0) return ensemble;
      else           return null;
    }
    catch(Exception e)
    {
      throw e;
    }
  }
}
