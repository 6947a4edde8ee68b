/*
 * Supplies a source step that produces synthetic shot ensembles without any input. The editor
 * builds two tabs of text fields, and applyWidgetValues parses them within fixed bounds into the
 * shared parameters. On the first shot of a pass, hasMoreEnsembles asks a SyntheticCreator to
 * build geometry and a velocity model, then it fills one reused Ensemble per shot. prepareSource
 * must run before each pass, since rewinding shotIndex is what triggers that rebuild. nextEnsemble
 * hands back the same object, work stores what it receives as the single output, and percentDone
 * reports progress from shotIndex.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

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

public class SyntheticEnsembleWorker extends EnsembleWorker_Base implements ItemListener, ActionListener, DocumentListener
{
/**
 * Filled once by the static block below. Static initialization runs before any instance field
 * initializer, so the labels and keys read from this table are ready by the time an object is
 * built.
 */
private static final String[] strings;
// Decodes the string table from its encoded segments.
static
{
// Holds 64 slots, and each finished segment goes into the next slot through count.
String[] decoded=new String[64];
int count=0;
String data="";
int dataLength="".length();
// Each segment's length is stored as the char just before it. This first length seeds the walk,
// and position starts at -1 so the increment below lands on index 0.
char segmentLength='\u0015';
int position=-1;
outer:
while(true)
   {
   int key=73;
   position++;
   String segment=data.substring(position,position+segmentLength);
   int phase=-1;
   while(true)
      {
      char[] chars=segment.toCharArray();
      int charCount=chars.length;
      int index=0;
      while(true)
         {
         if(charCount<=index)
            {
            String value=new String(chars).intern();
            // phase is -1 while the first source is read and 0 for the second. Only the second
            // source, once used up, publishes the table and leaves the loop.
            switch(phase)
               {
               case 0:
                  decoded[count++]=value;
                  if((position+=segmentLength)<dataLength)
                     {
                     segmentLength=data.charAt(position);
                     break;
                     }
                  strings=decoded;
                  break outer;
               default:
                  decoded[count++]=value;
                  if((position+=segmentLength)<dataLength)
                     {
                     segmentLength=data.charAt(position);
                     continue outer;
                     }
                  // The first source is used up, so the walk restarts at -1 over the second source
                  // with its own starting length and, below, its own key.
                  data="";
                  dataLength="".length();
                  segmentLength='\u0014';
                  position=-1;
                  break;
               }
            key=12;
            position++;
            segment=data.substring(position,position+segmentLength);
            phase=0;
            break;
            }
         int mask;
         // The mask cycles with period seven over the character index, so chars 0 and 7 share a
         // mask. It is combined with the key before the XOR; for example, key 73 with mask 99
         // gives 42.
         switch(index%7)
            {
            case 0: mask=99; break;
            case 1: mask=91; break;
            case 2: mask=38; break;
            case 3: mask=46; break;
            case 4: mask=10; break;
            case 5: mask=123; break;
            default: mask=18; break;
            }
         chars[index]=(char)(chars[index]^(key^mask));
         index++;
         }
      }
   }
}
/**
 * Stays null until editorWidget runs. applyWidgetValues treats null as meaning no editor exists
 * yet and leaves the parameters untouched.
 */
protected JTabbedPane tabs=null;
protected JLabel countLabel1=new JLabel(strings[33]);
protected JLabel countLabel2=new JLabel(strings[16]);
protected JLabel countLabel3=new JLabel(strings[8]);
protected JLabel geometryLabel1=new JLabel(strings[20]);
protected JLabel geometryLabel2=new JLabel(strings[36]);
protected JLabel geometryLabel3=new JLabel(strings[13]);
protected JLabel geometryLabel4=new JLabel(strings[0]);
protected JLabel rangeLabel1=new JLabel(strings[31]);
protected JLabel rangeLabel2=new JLabel(strings[27]);
protected JLabel thicknessLabel1=new JLabel(strings[62]);
protected JLabel thicknessLabel2=new JLabel(strings[25]);
protected JLabel thicknessLabel3=new JLabel(strings[50]);
protected JLabel velocityLabel1=new JLabel(strings[39]);
protected JLabel velocityLabel2=new JLabel(strings[63]);
protected JLabel velocityLabel3=new JLabel(strings[12]);
protected JLabel velocityLabel4=new JLabel(strings[4]);
protected JLabel spacerLabel=new JLabel(" ");
/**
 * The initial texts match the fallback values passed to Tools_Widget in applyWidgetValues.
 */
protected JTextField countField1=new JTextField(Integer.toString(1000));
protected JTextField countField2=new JTextField(Integer.toString(2000));
protected JTextField countField3=new JTextField(Integer.toString(500));
protected JTextField geometryField1=new JTextField(Double.toString(100.d));
protected JTextField geometryField2=new JTextField(Double.toString(800.d));
protected JTextField geometryField3=new JTextField(Double.toString(100.d));
protected JTextField geometryField4=new JTextField(Double.toString(800.d));
protected JTextField rangeField1=new JTextField(Double.toString(100000.d));
protected JTextField rangeField2=new JTextField(Double.toString(100000.d));
protected JTextField thicknessField1=new JTextField(Double.toString(300.d));
protected JTextField thicknessField2=new JTextField(Double.toString(300.d));
protected JTextField thicknessField3=new JTextField(Double.toString(300.d));
protected JTextField velocityField1=new JTextField(Double.toString(3000.d));
protected JTextField velocityField2=new JTextField(Double.toString(5000.d));
protected JTextField velocityField3=new JTextField(Double.toString(7000.d));
protected JTextField velocityField4=new JTextField(Double.toString(9000.d));
/**
 * Created in editorWidget rather than here, so it is null before the editor exists.
 * applyWidgetValues reads it only after the tabs check.
 */
protected JTextField optionValueField=null;
protected JCheckBox optionBox=new JCheckBox();
protected Ensemble outputEnsemble=null;
/**
 * One Ensemble is reused for every shot and cleared before each refill, so a consumer must finish
 * with it before the next hasMoreEnsembles call.
 */
protected Ensemble currentEnsemble=new Ensemble();
/**
 * Created lazily on the first hasMoreEnsembles call and kept across later passes.
 */
protected SyntheticCreator creator=null;
/**
 * Zero-based count of shots produced in the current pass. The value zero also signals that
 * geometry must be rebuilt.
 */
protected int shotIndex=0;
protected long timestamp=0L;
public SyntheticEnsembleWorker()
{
try
   {
// The flags describe a source step: parallel use is allowed, no input ensemble is needed, and the
// step originates data.
title=strings[44];
category=strings[51];
description=strings[54];
serialOnly=false;
inputRequired=false;
sourceWorker=true;
   }catch(Exception e){ExceptionMonitor.add(e);}
}
@Override
public void getParametersFromWidget()
{
try
   {
// Passing false parses and stores the values without broadcasting.
applyWidgetValues(false);
    }catch(Exception e){ExceptionMonitor.add(e);}
}
@Override
public boolean hasEditorWidget()
{
return true;
}
@Override
public JComponent editorWidget() throws Exception
{
// The store is read before the editor is built. A null result is checked only afterwards, and is
// then replaced with a three-slot array whose entries are all null.
RefractionProject[] projects=ProjectStore.projects();
String[] strings = SyntheticEnsembleWorker.strings;
try
   {
// Each call pairs a field with a parameter key and the same default that the field initializer
// uses.
parameters.int_get(countField1,strings[11],1000);
parameters.int_get(countField2,strings[10],2000);
parameters.int_get(countField3,strings[18],500);
parameters.double_get(geometryField1,strings[38],100.d);
parameters.double_get(geometryField2,strings[22], 800.d);
parameters.double_get(geometryField3, strings[37],100.d);
parameters.double_get(geometryField4, strings[2],800.d);
parameters.double_get(rangeField1,strings[46],100000.d);
parameters.double_get( rangeField2,strings[52],100000.d);
parameters.double_get(thicknessField1,strings[34],300.d);
parameters.double_get(thicknessField2,strings[6], 300.d);
parameters.double_get(thicknessField3,strings[26],300.d);
parameters.double_get(velocityField1,strings[9],3000.d);
parameters.double_get(velocityField2,strings[53],5000.d);
parameters.double_get(velocityField3,strings[7],7000.d);
parameters.double_get(velocityField4,strings[43], 9000.d);
// The geometry tab holds three count rows, four geometry rows, a blank spacer row and two range
// rows, and row++ keeps the rows contiguous.
tabs=new JTabbedPane();
GridLayoutWidget geometryGrid=new GridLayoutWidget(3,null);
int row=0;
geometryGrid.addSimple(row++,countLabel1,countField1);
geometryGrid.addSimple(row++, countLabel2,countField2);
geometryGrid.addSimple(row++,countLabel3,countField3);
geometryGrid.addSimple(row++,geometryLabel1,geometryField1);
geometryGrid.addSimple(row++, geometryLabel2,geometryField2);
geometryGrid.addSimple(row++,geometryLabel3,geometryField3);
geometryGrid.addSimple(row++, geometryLabel4,geometryField4);
geometryGrid.addSimple(row++, spacerLabel,spacerLabel);
geometryGrid.addSimple(row++, rangeLabel1,rangeField1);
geometryGrid.addSimple(row++, rangeLabel2,rangeField2);
tabs.add(geometryGrid,strings[24]);
LinearLayoutWidget modelLayout=LinearLayoutWidget.vert(3,null);
// The model tab starts with the checkbox and its numeric value, read with 2000 as the fallback,
// above a grid of thicknesses and velocities.
optionBox.setSelected(parameters.bool_get(strings[30]));
double optionValue=parameters.double_get(strings[28],2000d);
this.optionValueField=new JTextField(Double.toString(optionValue));
// Pressing Enter in this field reaches actionPerformed, which stores the values and broadcasts.
optionValueField.addActionListener(this);
modelLayout.addHorzPair(optionBox,0,new JLabel(strings[41]),10);
modelLayout.addHorzPair(new JLabel(strings[48]),0,optionValueField,10);
GridLayoutWidget modelGrid=modelLayout.createGridLayoutWidget(0,null,0);
int modelRow=0;
modelGrid.addSimple(modelRow++,thicknessLabel1,thicknessField1);
modelGrid.addSimple(modelRow++,thicknessLabel2,thicknessField2);
modelGrid.addSimple(modelRow++,thicknessLabel3,thicknessField3);
modelGrid.addSimple(modelRow++,spacerLabel,spacerLabel);
modelGrid.addSimple(modelRow++,velocityLabel1, velocityField1);
modelGrid.addSimple(modelRow++,velocityLabel2,velocityField2);
modelGrid.addSimple(modelRow++,velocityLabel3,velocityField3);
modelGrid.addSimple(modelRow++,velocityLabel4, velocityField4);
tabs.add(modelLayout, strings[3]);
}
catch(Exception e)
    {
ExceptionMonitor.add(e);
// Unlike the other handlers, this one rethrows after recording, so the caller sees the failure and
// tabs may be left partly built.
throw e;
    }
if (projects==null)
{
RefractionProject.setProjects(new RefractionProject[3]);
}
return this.tabs;
}
/**
 * Returns its argument unchanged, so the rethrow sites propagate the original exception as it is.
 */
private static Exception asException(Exception e) {
	return e;
}
public void reloadEditorWidgetFromParams()
{
}
@Override
public void itemStateChanged(ItemEvent evt)
{
try
    {
// Any item change re-parses the whole editor, not just the item that changed.
this.getParametersFromWidget();
}catch(Exception e){ExceptionMonitor.add(e);}
}

@Override
public String uniqueID()
{
return strings[5];
}
@Override
public boolean prepareSource()
{
try
    {
// Rewinding to zero makes the next hasMoreEnsembles call rebuild the geometry and the velocity
// model.
shotIndex=0;
return true;
}catch(Exception e){ExceptionMonitor.add(e);}
return false;
}
@Override
public boolean hasMoreEnsembles()
{
try
   {
try {
    if (creator==null)
       {
       creator=new SyntheticCreator();
       }
    } catch (Exception e) {throw asException(e);}
try {
if (shotIndex==0)
   {
// Geometry and the velocity model come from the parameters as they stand at shot 0. Edits made
// later in the pass reach them only after prepareSource rewinds.
creator.createGeometry(parameters);
creator.setVelocityModel(parameters);
   }
} catch (Exception e) {throw asException(e);}
// shotCount is read after the geometry is built, so a shotCount of 0 ends the pass at once.
if (shotIndex>=creator.shotCount())
     {
     return false;
     }
// Shot numbers are offset by 1000, so shotIndex 0 becomes shot 1000 and shotIndex 4 becomes shot
// 1004.
int shot=shotIndex+1000;
currentEnsemble.clearTraces(false);
// The fields are re-parsed before each ensemble so that the checkbox state read next is current.
// When tabs is null this call does nothing.
this.applyWidgetValues(false);
creator.createEnsemble(currentEnsemble,shot,optionBox.isSelected());
// Incremented only after a successful fill. An exception returns false and leaves the counter
// unchanged.
shotIndex++;
return true;
}catch(Exception e){ExceptionMonitor.add(e);}
return false;
}
@Override
public Ensemble nextEnsemble()
{
try
    {
// Returns the shared object filled by the last hasMoreEnsembles call.
return currentEnsemble;
}catch(Exception e){ExceptionMonitor.add(e);return null;}
}
protected void work(Ensemble ensemble) throws Exception
{
try
    {
// Keeps a reference to the incoming ensemble as the sole output, and each later call replaces it.
outputEnsemble=ensemble;
}catch(Exception e){ExceptionMonitor.add(e);this.success=false; this.errorMessage=e.getMessage(); }
}
public int outputCount()
{
return 1;
}
public boolean outputValid(int which)throws Exception
{
try
   {
switch(which)
   {
case 0:
 // Output 0 is valid only after work has stored an ensemble. Every other index falls through to
 // false.
 return(outputEnsemble!=null);
}
}
   catch(Exception e){throw asException(asException(e));}
return false;
}
public String outputName(int which)throws Exception
{
try
   {
switch(which)
      {
case 0: return strings[21];
      }
   }
catch(Exception e){throw asException(e);}
// Any index other than 0 gets this fallback name.
return strings[59];
}
@Override
public Ensemble output(int which)throws Exception
{
try
   {
switch(which)
      {
case 0: return outputEnsemble;
      }
   }
catch(Exception e){throw asException(e);}
return null;
}
@Override
public double percentDone()
{
if(creator!=null)
  {
  // The 0.01 keeps the divisor above zero. With shotIndex 5 and shotCount 10, 500/10.01 gives
  // about 49.95; with shotCount 0, shotIndex never moves past 0, so the result is 0.
  return(100.d*shotIndex)/(0.01d+creator.shotCount());
  }
else
   {
   return 0.d;
   }
}
@Override
public void actionPerformed(ActionEvent e)
{
try
    {
this.getParametersFromWidget();
// The broadcast follows the parse, so listeners see the updated parameters.
this.broadcast(this,strings[49]);
}catch(Exception ex){ExceptionMonitor.add(ex);}
}
@Override
public void insertUpdate(DocumentEvent e)
{
try
    {
// Text edits store values without broadcasting, because force is false.
this.applyWidgetValues(false);
}catch(Exception ex){ExceptionMonitor.add(ex);}
}
@Override
public void removeUpdate(DocumentEvent e)
{
try
    {
this.applyWidgetValues(false);
}catch(Exception ex){ExceptionMonitor.add(ex);}
}
@Override
public void changedUpdate(DocumentEvent e)
    {
    try
       {
this.applyWidgetValues(false);
}catch(Exception ex){ExceptionMonitor.add(ex);}
    }
/**
 * Broadcasts at the end only when force is true, and every call in this class passes false.
 */
public void applyWidgetValues(boolean force)
{
try
    {
String[] strings=SyntheticEnsembleWorker.strings;
if (this.tabs==null)
   {
return;
   }
int count1;
// Each field is parsed with a fallback value and a lower and upper bound. For example, count1 is
// bounded to 1 through 1000000 with 1000 as the fallback.
count1=Tools_Widget.extractInteger(this.countField1,1000,1,1000000);
int count2;
count2=Tools_Widget.extractInteger(this.countField2,2000,1,3000000);
int count3;
count3=Tools_Widget.extractInteger(this.countField3,500,1,10000000);
double geometry1;
geometry1=Tools_Widget.extractDouble(this.geometryField1,100.d,1,1000);
double geometry2;
geometry2=Tools_Widget.extractDouble(this.geometryField2,800.d,1,10000);
double geometry3;
geometry3=Tools_Widget.extractDouble(this.geometryField3,100.d,1,1000);
double geometry4;
geometry4=Tools_Widget.extractDouble(this.geometryField4,800.d,1,10000);
double range1;
range1=Tools_Widget.extractDouble(this.rangeField1,100000.d,0,Double.MAX_VALUE);
double range2;
range2=Tools_Widget.extractDouble(this.rangeField2,100000.d,0,Double.MAX_VALUE);
double thickness1;
thickness1=Tools_Widget.extractDouble(this.thicknessField1,300.d,1,100000000);
double thickness2;
thickness2=Tools_Widget.extractDouble(this.thicknessField2,300.d,1,100000000);
double thickness3;
thickness3=Tools_Widget.extractDouble(this.thicknessField3,300.d,1,100000000);
double velocity1;
velocity1=Tools_Widget.extractDouble(this.velocityField1,3000.d,50,1000000);
double velocity2;
// Each velocity's lower bound is the previous velocity plus 1, which forces a strictly increasing
// stack. With velocity1 at 3000, velocity2 must be at least 3001.
velocity2=Tools_Widget.extractDouble(this.velocityField2,5000.d,velocity1+1,1000000);
double velocity3;
velocity3=Tools_Widget.extractDouble(this.velocityField3,7000.d,velocity2+1,1000000);
double velocity4;
velocity4=Tools_Widget.extractDouble(this.velocityField4,9000.d,velocity3+1,1000000);
this.parameters.int_put(strings[14],count1);
this.parameters.int_put(strings[45],count2);
this.parameters.int_put(strings[47],count3);
this.parameters.double_put(strings[19],geometry1);
this.parameters.double_put(strings[15],geometry2);
this.parameters.double_put(strings[23],geometry3);
this.parameters.double_put(strings[61],geometry4);
this.parameters.double_put(strings[1],range1);
this.parameters.double_put(strings[29],range2);
boolean optionSelected;
optionSelected=this.optionBox.isSelected();
parameters.bool_put(strings[17],optionSelected);
double optionValue;
// Bounded to 0 through 20000 with 2000 as the fallback, which matches the value the editor falls
// back to when it builds this field.
optionValue=Tools_Widget.extractDouble(this.optionValueField,2000.d,0,20000);
try {
this.parameters.double_put(strings[57],optionValue);
this.parameters.double_put(strings[35],thickness1);
this.parameters.double_put( strings[56],thickness2);
this.parameters.double_put(strings[32],thickness3);
this.parameters.double_put(strings[40],velocity1);
this.parameters.double_put(strings[58],velocity2);   
this.parameters.double_put( strings[42],velocity3);
this.parameters.double_put( strings[60],velocity4);    
// Only a forced apply notifies listeners.
if (force)
    {
 this.broadcast(this,strings[55]);
   }
} catch (Exception e) {throw asException(e);}
}catch(Exception ee){ExceptionMonitor.add(ee);}
}}
