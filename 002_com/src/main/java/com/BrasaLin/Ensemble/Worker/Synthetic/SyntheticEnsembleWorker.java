package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * ensemble source that creates synthetic traces.
 */

public class SyntheticEnsembleWorker extends EnsembleWorker_Base implements ItemListener, 
                                                                             ActionListener, 
                                                                             DocumentListener
{
 // private data
 protected JTabbedPane tabbedPane = null;
 protected Ensemble outputEnsemble = null;
 protected Ensemble ensembleBuffer = new Ensemble();  // this buffer will be reused each time hasMoreEnsembles is true
 
 // geometric parameters
 protected JLabel        traceCountLabel  = new JLabel(strings[1]);
 protected JLabel        sampleCountLabel = new JLabel(strings[38]);
 protected JLabel      sampleIntervalLabel = new JLabel(strings[36]);
 protected JLabel       minSpacingXLabel = new JLabel(strings[22]);
 protected JLabel       maxSpacingXLabel = new JLabel(strings[39]);
 protected JLabel       minSpacingYLabel = new JLabel(strings[15]);
 protected JLabel       maxSpacingYLabel = new JLabel(strings[20]);
 protected JLabel        minDepthLabel   = new JLabel(strings[26]);
 protected JLabel        maxDepthLabel   = new JLabel(strings[9]);

 // velocity parameters
 protected JLabel       minVelocityLabel = new JLabel(strings[10]);
 protected JLabel       maxVelocityLabel = new JLabel(strings[19]);
 protected JLabel      velocityStepLabel = new JLabel(strings[53]);
 protected JLabel    layer1DepthLabel    = new JLabel(strings[58]);
 protected JLabel    layer2DepthLabel    = new JLabel(strings[4]);
 protected JLabel    layer3DepthLabel    = new JLabel(strings[33]);
 protected JLabel    layer4DepthLabel    = new JLabel(strings[29]);
 
 protected JLabel         spacerLabel    = new JLabel(" ");
 
 // fields
 protected JTextField      traceCountField = new JTextField(Integer.toString(1000));
 protected JTextField     sampleCountField = new JTextField(Integer.toString(2000));
 protected JTextField   sampleIntervalField = new JTextField(Integer.toString(500));
 protected JTextField    minSpacingXField = new JTextField(Double.toString(100.0));
 protected JTextField    maxSpacingXField = new JTextField(Double.toString(800.0));
 protected JTextField    minSpacingYField = new JTextField(Double.toString(100.0));
 protected JTextField    maxSpacingYField = new JTextField(Double.toString(800.0));
 protected JTextField     minDepthField   = new JTextField(Double.toString(100000.0));
 protected JTextField     maxDepthField   = new JTextField(Double.toString(100000.0));
 
 protected JTextField    minVelocityField = new JTextField(Double.toString(300.0));
 protected JTextField    maxVelocityField = new JTextField(Double.toString(300.0));
 protected JTextField   velocityStepField = new JTextField(Double.toString(300.0));

 protected JTextField    layer1DepthField = new JTextField(Double.toString(3000.0)); 
 protected JTextField    layer2DepthField = new JTextField(Double.toString(5000.0)); 
 protected JTextField    layer3DepthField = new JTextField(Double.toString(7000.0)); 
 protected JTextField    layer4DepthField = new JTextField(Double.toString(9000.0)); 
 
 protected JTextField        delayField;
    
 protected long startTime;
 protected int shotIndex = 0;
 protected JCheckBox noiseCheckBox = new JCheckBox();
 protected SyntheticCreator creator;

 /**
  * constructor
  */
 public SyntheticEnsembleWorker()
 {
  super();

  try
   {
    workerTitle       = strings[54];
    workerGroup       = strings[55];
    workerDescription = strings[32];
    acceptsInput      = false;
    multiThreaded     = false;
    isSource          = true;
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);
   }
 }

 // inherited methods:

 /**
  * called by the worker's machinery to determine the "uniqueID" for this worker.
  */
 public String uniqueID()  { return strings[0]; }

 /**
  * called by the worker's machinery once to initialize before the ensemble processing loop begins.
  *
  * @return true if the init was successful, false if not
  */
 public boolean prepareSource()
 {
  try
   {
    shotIndex = 0;

    return true;
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);

    return false;
   }
 }

 /**
  * called by the worker's machinery to determine if there are more ensembles to process or not.
  *
  * @return true if there are more ensembles, false if not
  */
 public boolean hasMoreEnsembles()
 {
  try
   {
    if (creator == null)
     creator = new SyntheticCreator();
    
    try
     {
      if  (shotIndex == 0) // first call: build the geometry and the velocity model
       {
        creator.createGeometry(params);           
        creator.setVelocityModel(params);           
       }
     }  
     catch (Exception e) { throw e; }
     
    if (shotIndex < creator.shotCount() ) // more ensembles
     {
      int ensembleIndex = shotIndex+1000;

      ensembleBuffer.clearTraces(false);

      applyWidgetValues(false);      
      
      creator.createEnsemble(ensembleBuffer, ensembleIndex, noiseCheckBox.isSelected());  // add a shot worth of traces

      ++shotIndex;

      return true;
     }
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);

    return false;
   }
  
  return false;
 }

 /**
  * when hasMoreEnsembles() is true, this method can be used to gain access to the next ensemble to be processed.
  *
  * @return a reference to the next whole ensemble to process or null if something goes wrong
  */
 public Ensemble nextEnsemble()
 {
  try
   {
    return ensembleBuffer;
   }

  catch (Exception e)
   {
    ExceptionMonitor.add(e);

    return null;
   }
 }

 /**
  * an item in the widget has changed state; thus, read the parameters back from the widget.
  */
 public void itemStateChanged(ItemEvent e)
 {
  try
   {
    getParametersFromWidget();
   }
  catch (Exception ex)
   {
    ExceptionMonitor.add(ex);
   }
 }

 /**
  * @return true, this worker has an editor widget
  */
 public boolean hasEditorWidget()
 {
  return true;
 }


 /**
  * returns the components needed to create the widget used to configure the parameters of this worker.
  *
  * @return the widget's components
  */
 public JComponent editorWidget() throws Exception
 {
  int stateFlag = EditorStateProbe.currentFlag();

  try
   {
      // get parameters before creating widget
      params.int_get(traceCountField,      strings[43], 1000);
      params.int_get(sampleCountField,     strings[52],    2000);
      params.int_get(sampleIntervalField,  strings[28],    500);
      
      params.double_get(minSpacingXField,  strings[56],  100.0);
      params.double_get(maxSpacingXField,  strings[8],   800.0);
      params.double_get(minSpacingYField,  strings[63],  100.0);
      params.double_get(maxSpacingYField,  strings[12],  800.0);
      
      params.double_get(minDepthField,     strings[48],  100000.0);
      params.double_get(maxDepthField,     strings[47],  100000.0);
      
      params.double_get(minVelocityField,  strings[24],  300.0);
      params.double_get(maxVelocityField,  strings[34],  300.0);
      params.double_get(velocityStepField, strings[13],  300.0);
      
      params.double_get(layer1DepthField,  strings[44],  3000.0); 
      params.double_get(layer2DepthField,  strings[45],  5000.0); 
      params.double_get(layer3DepthField,  strings[60],  7000.0); 
      params.double_get(layer4DepthField,  strings[25],  9000.0); 

      tabbedPane = new JTabbedPane();

      GridLayoutWidget grid = new GridLayoutWidget(3,null);
  
      int pos = 0;

      // assemble the widget

      // row
      grid.addSimple(pos++,traceCountLabel,    traceCountField);
      grid.addSimple(pos++,sampleCountLabel,   sampleCountField);
      grid.addSimple(pos++,sampleIntervalLabel,sampleIntervalField);
      grid.addSimple(pos++,minSpacingXLabel,   minSpacingXField);
      grid.addSimple(pos++,maxSpacingXLabel,   maxSpacingXField);
      grid.addSimple(pos++,minSpacingYLabel,   minSpacingYField);
      grid.addSimple(pos++,maxSpacingYLabel,   maxSpacingYField);
      grid.addSimple(pos++,spacerLabel,        spacerLabel);
      grid.addSimple(pos++,minDepthLabel,      minDepthField);
      grid.addSimple(pos++,maxDepthLabel,      maxDepthField);

      tabbedPane.add(grid, strings[49]);


      // create the noise and delay sub-panel and add it to the parent widget
      LinearLayoutWidget linearWidget = LinearLayoutWidget.vert(3,null);

      noiseCheckBox.setSelected(params.bool_get(strings[23]));

      double delay = params.double_get(strings[35],  2000.0);

      delayField = new JTextField(Double.toString(delay));

      delayField.addActionListener(this);

      linearWidget.addHorzPair(noiseCheckBox, 0, new JLabel(strings[61]), 10);
      linearWidget.addHorzPair(new JLabel(strings[46]),  0, delayField,     10);

      // add velocities to current tab
      grid = linearWidget.createGridLayoutWidget(0,null, 0);

      pos = 0;

      // row
      grid.addSimple(pos++, minVelocityLabel, minVelocityField);
      grid.addSimple(pos++, maxVelocityLabel, maxVelocityField);
      grid.addSimple(pos++, velocityStepLabel,velocityStepField);
      grid.addSimple(pos++, spacerLabel,      spacerLabel);
      grid.addSimple(pos++, layer1DepthLabel, layer1DepthField);
      grid.addSimple(pos++, layer2DepthLabel, layer2DepthField);
      grid.addSimple(pos++, layer3DepthLabel, layer3DepthField);
      grid.addSimple(pos++, layer4DepthLabel, layer4DepthField);

      tabbedPane.add(linearWidget, strings[40]);
  }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);

    throw e;
   }

  if (stateFlag != 0)
   {
    int count = RefractionSession.counter();

    count++;

    RefractionSession.setCounter(count);
   }

  return tabbedPane; 
 }

 /**
  * construct a params object that matches the current parameters populating the worker's widget (if it exists).
  */
 public void getParametersFromWidget()
 {
  try
   {
    applyWidgetValues(false);
   }
  catch (Exception ex)
   {
    ExceptionMonitor.add(ex);
   }
 }

 /**
  * called by the worker's machinery to determine the percentage of the all the work associated with this worker that is done.
  *
  * @return the percentage of the shots created so far
  */
 public double percentDone()
 { 

  if (creator != null)
   return 100 * (double)(shotIndex) / (0.01 + (double)creator.shotCount());
  else
   return 0.0;     
 }

 /**
  * keeps a reference to the given ensemble as this worker's output.
  *
  * @param inputEnsemble the ensemble to pass on
  */
 protected void work(Ensemble inputEnsemble) throws Exception
 {
  try
   {
    outputEnsemble = inputEnsemble;
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);

    workSucceeded = false;
    workErrorMessage = e.getMessage();
   }
 }

 /**
  * returns the number of outputs this worker offers.
  *
  * @return the worker's number of outputs
  */
 public int outputCount() { return 1; }
 
 /**
  * returns true if the output at the given index is available.
  *
  * @return true if the output at the given index is available
  */
 public boolean outputValid(int outputIndex) throws Exception
 {
  try
   {
    if (outputIndex == 0)
     return outputEnsemble != null;
    else
     return false;
   }
  catch (Exception e) { throw e; }
 }
 
 /**
  * returns the name of the output with the given index.  any other index returns the default name.
  *
  * @param outputIndex an index for the desired output
  *
  * @return the name of the output as a string
  */
 public String outputName(int outputIndex) throws Exception 
 { 
  try
   {
    if (outputIndex == 0)
     return strings[6];
    else
     return strings[51]; 
   }
  catch (Exception e) { throw e; }
 }

 /**
  * the output at outputIndex.
  *
  * @param outputIndex an index for the desired output
  *
  * @return the output ensemble, or null for any other index
  */
 public Ensemble output(int outputIndex) throws Exception 
 { 
  try
   {
    if (outputIndex == 0)
     return outputEnsemble;
    else
     return null;   
   }
  catch (Exception e) { throw e; }
 }

 public void reloadEditorWidgetFromParams() { }

 public void actionPerformed(ActionEvent ev) 
 { 
  try
   {
   	getParametersFromWidget();

    broadcast(this, strings[57]);
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);
   }
 }
 public void insertUpdate(DocumentEvent event)  
 { 
  try
   {
   	applyWidgetValues(false);
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);
   }
 }
 public void removeUpdate(DocumentEvent event)  
 {
  try
   {
   	applyWidgetValues(false);
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);
   }
 }
 public void changedUpdate(DocumentEvent event) 
 { 
  try
   {
    applyWidgetValues(false);
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);
   }
 }
 
 public void applyWidgetValues(boolean changed) 
 {
  try
   {
    if (tabbedPane == null)
     return; 

    int      traceCount = Tools_Widget.extractInteger(  traceCountField,1000,         1, 1000000);
    int     sampleCount = Tools_Widget.extractInteger( sampleCountField,2000,         1, 3000000);
    int   sampleInterval = Tools_Widget.extractInteger(sampleIntervalField, 500,         1, 10000000);

    double minSpacingX = Tools_Widget.extractDouble(minSpacingXField, 100.0,   1.0,  1000.0);
    double maxSpacingX = Tools_Widget.extractDouble(maxSpacingXField, 800.0,   1.0, 10000.0);

    double minSpacingY = Tools_Widget.extractDouble(minSpacingYField, 100.0,   1.0,  1000.0);
    double maxSpacingY = Tools_Widget.extractDouble(maxSpacingYField, 800.0,   1.0, 10000.0);

    double minDepth    = Tools_Widget.extractDouble(minDepthField, 100000.0,   0.0, Double.MAX_VALUE);    
    double maxDepth    = Tools_Widget.extractDouble(maxDepthField, 100000.0,   0.0, Double.MAX_VALUE);    

    double minVelocity = Tools_Widget.extractDouble(minVelocityField, 300.0,  1.0, 100000000.0); 
    double maxVelocity = Tools_Widget.extractDouble(maxVelocityField, 300.0,  1.0, 100000000.0);    
   double velocityStep = Tools_Widget.extractDouble(velocityStepField, 300.0, 1.0, 100000000.0);         

    double layer1Depth = Tools_Widget.extractDouble(layer1DepthField, 3000.0,   50.0,   1000000.0); 
    double layer2Depth = Tools_Widget.extractDouble(layer2DepthField, 5000.0,  layer1Depth+1.0,    1000000.0); 
    double layer3Depth = Tools_Widget.extractDouble(layer3DepthField, 7000.0,  layer2Depth+1.0,    1000000.0); 
    double layer4Depth = Tools_Widget.extractDouble(layer4DepthField, 9000.0,  layer3Depth+1.0,    1000000.0); 

    ParameterTree tree = params;

    tree.int_put(strings[2],traceCount);
    params.int_put(strings[21],sampleCount);
    params.int_put(strings[18],sampleInterval);

    params.double_put(strings[50],minSpacingX);
    params.double_put(strings[16],maxSpacingX);

    params.double_put(strings[7],minSpacingY);
    params.double_put(strings[17],maxSpacingY);

    params.double_put(strings[3],minDepth);
    params.double_put(strings[27],maxDepth);

    boolean noiseSelected = noiseCheckBox.isSelected();

    params.bool_put(strings[5],noiseSelected);

    double delay = Tools_Widget.extractDouble(delayField, 2000.0, 0.0, 20000.0);
    
      params.double_put(strings[41],delay);

      
      params.double_put(strings[31],minVelocity);
      params.double_put(strings[42],maxVelocity);
      params.double_put(strings[59],velocityStep);

      params.double_put(strings[62],layer1Depth); 
      params.double_put(strings[11],layer2Depth); 
      params.double_put(strings[37],layer3Depth); 
      params.double_put(strings[14],layer4Depth); 

      if (changed)
       broadcast(this,strings[30]);
   }
  catch (Exception e)
   {
    ExceptionMonitor.add(e);
   }    
 }

 private static final String[] strings;

 // decodes the string table used by this class
 static
  {
   String[] decoded = new String[64];
   int count = 0;
   String data = "";
   int dataLength = "".length();
   char chunkLength = ' ';
   int pos = -1;

   outer:
   while (true)
    {
     int key = 63;
     pos++;
     String chunk = data.substring(pos, pos + chunkLength);
     int stage = -1;

     while (true)
      {
       char[] chars = chunk.toCharArray();

       for (int k = 0; k < chars.length; k++)
        {
         int mask;

         switch (k % 7)
          {
           case 0:  mask = 17;  break;
           case 1:  mask = 42;  break;
           case 2:  mask = 29;  break;
           case 3:  mask = 60;  break;
           case 4:  mask = 66;  break;
           case 5:  mask = 64;  break;
           default: mask = 123; break;
          }

         chars[k] = (char)(chars[k] ^ (key ^ mask));
        }

       String value = new String(chars).intern();

       switch (stage)
        {
         case 0:
          decoded[count++] = value;
          if ((pos += chunkLength) < dataLength)
           {
            chunkLength = data.charAt(pos);
            break;
           }
          strings = decoded;
          break outer;
         default:
          decoded[count++] = value;
          if ((pos += chunkLength) < dataLength)
           {
            chunkLength = data.charAt(pos);
            continue outer;
           }
          data = "";
          dataLength = "".length();
          chunkLength = '\u0002';
          pos = -1;
          break;
        }

       key = 36;
       pos++;
       chunk = data.substring(pos, pos + chunkLength);
       stage = 0;
      }
    }
  }
 } // </class>
