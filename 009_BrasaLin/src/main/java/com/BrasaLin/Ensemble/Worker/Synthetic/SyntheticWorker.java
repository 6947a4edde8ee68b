package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticWorker extends EnsembleWorker_Base
 
{
    // Controller state for the synthetic generator.
  protected Ensemble inputEnsemble = null;    
  protected ArrayList<Sample> firstPass = new ArrayList<Sample>();
  protected ArrayList<Sample> secondPass = new ArrayList<Sample>();   
  protected int ensembleIndex = 0;   
  protected Ensemble outputEnsemble = new Ensemble();
    
    
protected class Sample
{
  public int       index;
  public double    offset;
  public double    weight;
  public double    speed;
  public double    spread;    
};
    
    
    // Widget
    protected LinearLayoutWidget editorLayout = null;
    
  protected JTextField sampleRateField;
  protected JTextField spacingField;
  protected JTextField velocityField;
  protected JTextField stepField;
  protected JTextField depthField;
  protected JTextField widthField;
  protected JTextField offsetField;
  protected JTextField levelField;

  protected JTextField[] gainFields = new JTextField[5];
  protected JTextField[] widthFields;

  private static final String[] STRINGS;

// Decodes the string table used for parameter keys, labels and names.
static
{
  String[] decoded = new String[58];
  int count = 0;
  String data = "";
  int dataLength = "".length();
  char chunkLength = '\u000b';
  int position = -1;
  outer:
  while (true)
     {
     int key = 92;
     position++;
     String chunk = data.substring(position, position + chunkLength);
     int stage = -1;
     while (true)
        {
        char[] chars = chunk.toCharArray();
        for (int k = 0; k < chars.length; k++)
           {
           int mask;
           switch (k % 7)
              {
              case 0: mask = 82; break;
              case 1: mask = 14; break;
              case 2: mask = 88; break;
              case 3: mask = 124; break;
              case 4: mask = 51; break;
              case 5: mask = 45; break;
              default: mask = 96; break;
              }
           chars[k] = (char) (chars[k] ^ (key ^ mask));
           }
        String value = new String(chars).intern();
        switch (stage)
           {
           case 0:
              decoded[count++] = value;
              if ((position += chunkLength) < dataLength)
                 {
                 chunkLength = data.charAt(position);
                 break;
                 }
              STRINGS = decoded;
              break outer;
           default:
              decoded[count++] = value;
              if ((position += chunkLength) < dataLength)
                 {
                 chunkLength = data.charAt(position);
                 continue outer;
                 }
              data = "";
              dataLength = "".length();
              chunkLength = '\u0002';
              position = -1;
              break;
           }
        key = 22;
        position++;
        chunk = data.substring(position, position + chunkLength);
        stage = 0;
        }
     }
}
    
/******************************************************************************/
/*                           Constructor                                      */
/******************************************************************************/
public SyntheticWorker()
{
  try 
  {
 titleText = STRINGS[33];
  descriptionText = STRINGS[41];
  helpText = STRINGS[57];
 acceptsInput = false;   
  acceptsSecondaryInput = false;    
  isGenerator = true;
       
  }
  catch ( Exception ex ) { ExceptionMonitor.add(ex);}
}
    



/******************************************************************************/
/*                           uniqueID                                         */
/******************************************************************************/
@Override
public String uniqueID()
{ 
return STRINGS[12]; 
}


/******************************************************************************/
/*                           interpolate                                      */
/******************************************************************************/
public double interpolate(double offset, double vp1, double vp2, double depth)
{
try  
{
double x0 = 5000, x1 = x0 + 1000;
double xS0 = x1 + depth, xS1 = xS0 + 1000;



if (offset >= x0 && offset <= x1)
    { 
    double fraction = (offset-x0)/(x1-x0);
    return vp1 + (vp2-vp1)*fraction; 
    } 
    
if (offset >= xS0 && offset <= xS1)
    { 
    double fraction = (offset-xS0)/(xS1-xS0);
    return vp2 + (vp1-vp2)*fraction; 
    }
    
if (offset >= x1 && offset <= xS0) return vp2;
return vp1;   
}
catch (Exception ex) { ExceptionMonitor.add(ex); }
return 1000;
}    

/******************************************************************************/
/*                           computeRatio                                     */
/******************************************************************************/
public double computeRatio(double v1, double v2)
{
return 1000.0*v2/v1;
}

/******************************************************************************/
/*                           prepareSource                                    */
/******************************************************************************/
// Build the gather list before streaming the ensembles.
@Override
public boolean prepareSource()
{
// Translate widget values into the model parameters before building samples.
try {
getParametersFromWidget();
firstPass.clear();
secondPass.clear();
ensembleIndex = 0;

// Cache the configuration scalars that control the sampling pass.
double offsetEnd = topStatusPanel.double_get(STRINGS[46], 20000);
double velOffCenter = topStatusPanel.double_get(STRINGS[47], 50);
double velVPL = topStatusPanel.double_get(STRINGS[44], 1300);;
double vel1 = topStatusPanel.double_get(STRINGS[5],1000);
double vel2 = topStatusPanel.double_get(STRINGS[19],8000);
double depth = topStatusPanel.double_get(STRINGS[37],2000);

// Keep the depth at least 200 above the shallow velocity and store it back.
depth = Math.max(depth, velVPL + 200);
topStatusPanel.double_put(STRINGS[37], depth);


// First pass builds the coarse array of offsets that drive attribute interpolation.
int index = 1000;
for (double offset=0; offset<=offsetEnd; offset+=50)
    {
    Sample sample = new Sample();
    sample.index = index;
    sample.offset = offset;
    sample.speed = interpolate(offset, vel1, velVPL, vel2);
    sample.weight = computeRatio(sample.speed, velOffCenter);
    sample.spread = velOffCenter*Math.sqrt(depth*depth-sample.speed*sample.speed)/ (depth*sample.speed);
    firstPass.add(sample); 
    index++; 
    }
    
// Second pass re-samples between the first-pass nodes to create intermediate gathers.

index = 1000;
for (double offset=25; offset<=offsetEnd; offset+=50)
    {
    Sample sample = new Sample();
    sample.index = index;
    sample.offset = offset;
    sample.speed = interpolate(offset, vel1, velVPL, vel2);
    sample.weight = computeRatio(sample.speed, velOffCenter);
    sample.spread = velOffCenter*Math.sqrt(depth*depth-sample.speed*sample.speed) / (depth*sample.speed);
    secondPass.add(sample); 
    index++; 
    }
    
}
catch (Exception ex) { ExceptionMonitor.add(ex);}
return true;
}


/******************************************************************************/
/*                           hasMoreEnsembles                                 */
/******************************************************************************/
// Stream the gathers one call at a time without loading the whole dataset.
@Override
public boolean hasMoreEnsembles() 
{   
try {
if (ensembleIndex >= secondPass.size()) return false;
if (ensembleIndex == secondPass.size()/2) System.out.println(STRINGS[32]);;
     
//
// 1. Break out the offset range of the ensemble and seed the ray tracing loop.  //
//
    
double coOffsetRange = topStatusPanel.double_get(STRINGS[8], 3000);
double traceLength = topStatusPanel.double_get(STRINGS[21], 3000)  ;

//
// 2. Pull basic model constants.                                              //
//        
Sample sp = secondPass.get(ensembleIndex);

//
// 3. Establish the ensemble header dictionary
//
// Each ensemble stores a synthetic gather with its own header metadata.
outputEnsemble.clearTraces(false);
int ensembleIndexIndex = outputEnsemble.dictionary().addEntry(STRINGS[36], STRINGS[55], DataType.Int);
int ensembleNameIndex = outputEnsemble.dictionary().addEntry(STRINGS[30], STRINGS[0], DataType.Int);
int offsetIndex = outputEnsemble.dictionary().addEntry(STRINGS[9], STRINGS[4], DataType.Double);
int offsetMinIndex = outputEnsemble.dictionary().addEntry(STRINGS[9], STRINGS[15], DataType.Double);
int offsetMaxIndex = outputEnsemble.dictionary().addEntry(STRINGS[9], STRINGS[27], DataType.Double);
int distanceIndex = outputEnsemble.dictionary().addEntry(STRINGS[42], STRINGS[20], DataType.Int);
int distanceOffsetIndex = outputEnsemble.dictionary().addEntry(STRINGS[34], STRINGS[10], DataType.Double);
int distanceMinIndex = outputEnsemble.dictionary().addEntry(STRINGS[34], STRINGS[23], DataType.Double);
int distanceMaxIndex = outputEnsemble.dictionary().addEntry(STRINGS[34], STRINGS[14], DataType.Double);



    
//
// 4. Prep the ray tracer logic.                                          //
//
double[] valueOffsets = new double[gainFields.length];
double[] valueMagnitudes    = new double[gainFields.length];
    
// Read each cushion definition (absolute offset + magnitude) from the parameters.
for (int index2=0; index2<gainFields.length; index2++)
    {
    valueMagnitudes[index2] = topStatusPanel.double_get(STRINGS[45]+Integer.toString(index2),500+index2*200);
    valueOffsets[index2]    = topStatusPanel.double_get(STRINGS[40]+Integer.toString(index2),2000+index2*200);
    }
    

float[] values = new float[(int)(traceLength/4.0)];
    
    
double noiseAmplitude = topStatusPanel.double_get(STRINGS[52],2000);
    
    
//
// 5. Now loop over all the traces in this ensemble.                                           //
//

for (Iterator<Sample> it = firstPass.iterator(); it.hasNext(); ) 
    {
    Sample sc = (Sample) it.next(); 
    double offsetDistance = Math.abs(sc.offset-sp.offset);
    
    // Skip traces that fall outside the current effective aperture.
    if (offsetDistance > coOffsetRange) continue;
        
    EnsembleTrace trace = outputEnsemble.addTrace();
    trace.header().putInt(ensembleIndexIndex, 1);
    trace.header().putInt(ensembleNameIndex, sp.index);
        
    trace.header().putDouble(offsetIndex, sp.offset );
    trace.header().putDouble(offsetMinIndex, 0 );
    trace.header().putDouble(offsetMaxIndex, 1000 );
        
    trace.header().putInt(distanceIndex, sc.index);
    trace.header().putDouble(distanceOffsetIndex, sc.offset );
    trace.header().putDouble(distanceMinIndex, 0 );
    trace.header().putDouble(distanceMaxIndex, 1000 );
        
    // Initialize the trace buffer so every cushion can contribute independently.
    for (int index2=0; index2<values.length; index2++)  
        {
        values[index2] = 0;
        }
        
    // Build the time arrivals (ray paths) for each artificial acoustic cushion to follow.

    for (int ii=0; ii<gainFields.length; ii++)
        {
        double v1 = 0.001f*valueMagnitudes[ii];
        double a=v1;
        double b=offsetDistance/valueOffsets[ii];
        double c=Math.sqrt(a*a+b*b);
        c+=0.001*(sc.weight+sp.weight);
     
        for (int index2=0; index2<values.length; index2++)
            {
            float compTime = (float)Math.abs(c-index2*0.001*4.0f);
            float wavelet = (float)(Math.cos(compTime/0.007f)*Math.exp(-compTime/0.012f));
            float randomNoise = 0.5f*(0.5f-(float)Math.random());
            wavelet = 3*wavelet+randomNoise;
            values[index2] += wavelet;
            }
        }
       
        
    // Add the true seismic arrival (the "truth" reflection) with velocity dispersion.

    double t1 = sp.spread + sc.spread + offsetDistance/noiseAmplitude;
    double spv = 0.5*(sc.speed+sp.speed);
    double t2  = offsetDistance/spv;
    double tt = Math.min(t2,t1);
        
    for (int index2=0; index2<values.length; index2++)
        {
        float compTime = (float)Math.abs(tt-index2*0.001*4.0f);
        float wavelet = (float)(Math.cos(compTime/0.007f)*Math.exp(-compTime/0.012f));
        wavelet = 3*wavelet;
        values[index2] += wavelet;
        }
      
    // Store the trace along with its header metadata.

    trace.data().insertArray(values, values.length);
    trace.data().setSampleInterval(4.0f);
    trace.data().setFirstSampleCoord(0.0f);
    }

      
//
// Promote the next ensemble index so future calls can continue streaming.
ensembleIndex++;
return true;
}
catch (Exception ex) { ExceptionMonitor.add(ex); }
return false; 
}

    
/******************************************************************************/
/*                           percentDone                                      */
/******************************************************************************/
// Report progress so the UI can display how many gathers have been emitted.
@Override
public double percentDone() 
{ 
return  100.0 * ensembleIndex / (0.01+secondPass.size());
}

/******************************************************************************/
/*                           nextEnsemble                                     */
/******************************************************************************/
// Each call to nextEnsemble() emits the pre-built synthetic ensemble instance.
@Override
public Ensemble nextEnsemble() 
{ 
return outputEnsemble;
}

/******************************************************************************/
/*                           getParametersFromWidget                          */
/******************************************************************************/
// Pull the latest parameter set out of the editor fields so the generator
// uses the user's configuration.
@Override
public void getParametersFromWidget()
{
try {
if (editorLayout == null) return; 

for (int i=0; i<gainFields.length; i++)
    {
    topStatusPanel.double_put(STRINGS[45]+Integer.toString(i), 
        Tools_Widget.extractDouble(gainFields[i], 500,100,3000));
    topStatusPanel.double_put(STRINGS[13]+Integer.toString(i), 
        Tools_Widget.extractDouble(widthFields[i], 2000,500,100000));
    }
topStatusPanel.double_put(STRINGS[49], Tools_Widget.extractDouble(spacingField, 50,10,200));
topStatusPanel.double_put(STRINGS[53], Tools_Widget.extractDouble(velocityField, 1000, 800, 3000));
topStatusPanel.double_put(STRINGS[6], Tools_Widget.extractDouble(stepField, 1500, 1000, 4000));  
topStatusPanel.double_put(STRINGS[26], Tools_Widget.extractDouble(depthField,    8000, 2000, 20000));  
topStatusPanel.double_put(STRINGS[37], Tools_Widget.extractDouble(widthField, 2000, 4000, 5000));
topStatusPanel.double_put(STRINGS[38], Tools_Widget.extractDouble(sampleRateField, 40000, 10000, 100000));
topStatusPanel.double_put(STRINGS[28], Tools_Widget.extractDouble(offsetField,  3000,  500, 6000));     
topStatusPanel.double_put(STRINGS[45], Tools_Widget.extractDouble(levelField, 3000, 1000, 10000));
}
catch (Exception ex) { ExceptionMonitor.add(ex); }
}

/******************************************************************************/
/*                           hasEditorWidget                                  */
/******************************************************************************/
// This worker exposes a Swing editor widget so the multi-field form is available.
@Override
public boolean hasEditorWidget()
{ 
return true;
}
    
/******************************************************************************/
/*                           editorWidget                                     */
/******************************************************************************/
@Override
public JComponent editorWidget() throws Exception
{ 
try {
if (editorLayout == null) 
   {
   // LinearLayoutWidget handles spacing so every parameter is grouped vertically.
   editorLayout = LinearLayoutWidget.vert(3, null);
   spacingField = new JTextField(STRINGS[56]);
   velocityField = new JTextField(STRINGS[17]);   
   stepField = new JTextField(STRINGS[16]);
   depthField = new JTextField(STRINGS[31]);
   widthField = new JTextField(STRINGS[18]);
   sampleRateField = new JTextField(STRINGS[54]);
   offsetField = new JTextField(STRINGS[22]);
   levelField = new JTextField(STRINGS[50]);
     
   gainFields = new JTextField[5];
   widthFields = new JTextField[5];

   GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, STRINGS[39], 0);
   int j = 0;
   grid.addSimple(j++, new JLabel(STRINGS[2]), sampleRateField);      
   grid.addSimple(j++, new JLabel(STRINGS[7]), spacingField);   
   grid.addSimple(j++, new JLabel(STRINGS[35]), velocityField);
   grid.addSimple(j++, new JLabel(STRINGS[24]), stepField);   
   grid.addSimple(j++, new JLabel(STRINGS[29]), depthField);
   grid.addSimple(j++, new JLabel(STRINGS[3]), widthField);
   grid.addSimple(j++, new JLabel(STRINGS[25]), offsetField);
   grid.addSimple(j++, new JLabel(STRINGS[48]), levelField);
   grid = editorLayout.createGridLayoutWidget(3, STRINGS[51], 0);

   // For each cushion term, create the amplitude and width fields.

   for (int i=0; i<gainFields.length; i++)
      {
      gainFields[i] = new JTextField(Integer.toString(500+500*i));
      widthFields[i] = new JTextField(Integer.toString(2000+200*i));
      grid.addSimple(i, new JLabel(STRINGS[1]), gainFields[i], widthFields[i]);
      }
   editorLayout.addStretch(10);
    
   // Store the initial field values into the parameters.
   getParametersFromWidget();
   }   
  return editorLayout;
}
catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
}
    



/******************************************************************************/
/*                           work                                             */
/******************************************************************************/    
    protected void work(Ensemble e) throws Exception
    { 
    try {
    inputEnsemble = e;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); success = false; errorMessage = ex.getMessage(); }
    }       

/******************************************************************************/
/*                           outputCount                                      */
/******************************************************************************/
public int outputCount() 
{
return 1; 
}

/******************************************************************************/
/*                           outputValid                                      */
/******************************************************************************/
public boolean outputValid(int index) throws Exception
{
try {
if (index == 0) return inputEnsemble != null;
else return false;
}
catch (Exception e) { throw wrapException(e); }
}

/******************************************************************************/
/*                           outputName                                       */
/******************************************************************************/
public String outputName(int index) throws Exception
{
try {
if (index == 0) return STRINGS[11];
}
catch (Exception e) { throw wrapException(e); }
return STRINGS[43];
}

/******************************************************************************/
/*                           output                                           */
/******************************************************************************/
@Override
public Ensemble output(int index) throws Exception
{
try {
if (index == 0) return inputEnsemble;
else return null;
}
catch (Exception e) { throw wrapException(e); }
}
    
    

/******************************************************************************/
/*                           reloadEditorWidgetFromParams                     */
/******************************************************************************/
public void reloadEditorWidgetFromParams()
{
}

private static Exception wrapException(Exception e)
{
return e;
}


}
