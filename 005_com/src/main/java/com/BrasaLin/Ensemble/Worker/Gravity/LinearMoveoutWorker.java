package com.BrasaLin.Ensemble.Worker.Gravity;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
/*******************************************************************************
* Name: LinearMoveoutWorker
*
* Purpose: Class to apply a linear moveout with a constant velocity
*    to a seismic ensemble.
*
*******************************************************************************
* Method Accessability:
*
* PUBLIC: Methods which access this object.
*
*    LinearMoveoutWorker()
*    handleParameterWidgetChanged()
*    getParametersFromWidget()
*    hasEditorWidget()
*    editorWidget()
*    reloadEditorWidgetFromParams()
*    uniqueID()
*    outputCount()
*    outputName()
*    outputValid()
*    output()
*
* PROTECTED: Methods which access this object.
*
*    work()
*******************************************************************************
*/
//==============================================================================
// Constants.
//==============================================================================
private static final String[] strings;

// Decodes the encoded string table.
static
{
   String[] decoded = new String[20];
   int count = 0;
   setSavedArray(null);

   // First block: length-prefixed chunks decoded with key 51.
   String block = "";
   int size = 'T';
   int pos = 0;
   while(true)
   {
      decoded[count++] = decode(block.substring(pos, pos + size), 51);
      pos += size;
      if(pos >= block.length())
         break;
      size = block.charAt(pos);
      pos++;
   }

   // Second block: length-prefixed chunks decoded with key 63.
   block = "";
   size = '\u0007';
   pos = 0;
   while(true)
   {
      decoded[count++] = decode(block.substring(pos, pos + size), 63);
      pos += size;
      if(pos >= block.length())
         break;
      size = block.charAt(pos);
      pos++;
   }

   strings = decoded;
}

private static String decode(String chunk, int key)
{
   char[] chars = chunk.toCharArray();
   for(int i = 0; i < chars.length; i++)
   {
      int mask;
      switch(i % 7)
      {
         case 0: mask = 13; break;
         case 1: mask = 81; break;
         case 2: mask = 51; break;
         case 3: mask = 71; break;
         case 4: mask = 51; break;
         case 5: mask = 4; break;
         default: mask = 76; break;
      }
      chars[i] = (char)(chars[i] ^ (key ^ mask));
   }
   return new String(chars).intern();
}

//-----PUBLIC-CONSTRUCTOR-------
public LinearMoveoutWorker()
{
try{

   this.name = strings[11];
   this.category = strings[16];
   this.group = strings[18];

   this.enabled = true;

}catch(Exception e){ExceptionMonitor.add(e);}
}
//-------------------------------------


//=========
//---PUBLIC---
//=========
@Override
public String uniqueID()
{
return strings[19];
}

//----------------------
// [ THE EDITOR WIDGET ]
//----------------------
public void handleParameterWidgetChanged(Object widget)
{
try{

this.getParametersFromWidget();
this.broadcast(this, strings[10]);

}catch(Exception e){ExceptionMonitor.add(e);}
}
protected LinearLayoutWidget layout;
protected SliderWidget velocitySlider;


@Override
public void getParametersFromWidget()
{
try{

// No editor widget built yet, nothing to read.
if(this.layout == null)
   return;

//-----VELOCITY-----
this.parameters.double_put(strings[4],

   this.velocitySlider.getDoubleValue());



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
getSavedArray();
LinearLayoutWidget widget;
try{

// Build the widgets only once.
if(this.layout == null)
{


   this.layout =
      new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

   ParameterTree TV = this.parameters;
   double velocity = TV.double_get(

      strings[9], 2000.0);

   // Create the widgets.
   this.velocitySlider = new SliderWidget(
      this, null, strings[17],
      0, velocity, 200.0, 12000.0);
      this.velocitySlider.setRangeLocked(false);

   String detailString =

      strings[8]+
      strings[14]+
      strings[0]+
      strings[2]+
      strings[3]+
      strings[6]+
      strings[12]+
      strings[13];


   // Add the widgets.
   this.layout.addComponent(this.velocitySlider, 0);
   this.layout.createGapLabel(20);

   // Add the detailed info text.
   this.layout.addComponent(
      new JLabel(detailString), 10);

   Tools_FontChanger.changeSizeOfFont(this.layout, -1, null, true);

}
widget = this.layout;

}catch(Exception e){ExceptionMonitor.add(e);throw e;}

  if(RefractionContext.current() == null)
    setSavedArray(new RefractionContext[2]);

return widget;
}



public void reloadEditorWidgetFromParams()
{
}


//==========================
// [ EXECUTION WORK METHOD ]
//=========================
@SuppressWarnings("unused")
protected void work(Ensemble input) throws Exception
{
RefractionContext[] arr = getSavedArray();

try{
   this.ensemble = input;

   ParameterTree wp = this.parameters;
   double velocity = wp.double_get(

      strings[9], 0.0);


   if(Math.abs(velocity) < 0.001)
   {
      this.succeeded = false;
      this.statusMessage = strings[15];
      return;
   }

   boolean result =
      Tools_Ensemble.applyLinearMoveout(input, velocity);

   if(result == false)
   {
      this.succeeded = false;
      this.statusMessage = strings[1];
   }


}catch(Exception e){
   ExceptionMonitor.add(e);
   this.succeeded = false;
   this.statusMessage = e.getMessage();
}
if(arr != null)
  RefractionContext.log("");
}
//-----------------------------------

//========================
// [ OUTPUT RELATED METHODS ]
//========================
public int outputCount()
{
return 1;
}
public boolean outputValid(int index) throws Exception
{
try{

if(index != 0)
   return false;

if(this.ensemble == null)
   return false;
else
   return true;

}catch(Exception e){throw e;}
}

public String outputName(int index) throws Exception
{
try{
if(index == 0)
   return strings[7];
}catch(Exception e){throw e;}
return strings[5];
}


@Override
public Ensemble output(int index) throws Exception
{
try{

if(index == 0)
   return this.ensemble;
else
   return null;

}catch(Exception e){throw e;}
}
//-----------------------------------


//=========
//---PROTECTED---
//=========
protected Ensemble ensemble = null;
protected float[] samples = null;

//=========
//---STATIC---
//=========
private static RefractionContext[] savedArray;
public static void setSavedArray(RefractionContext[] arr)
{
  savedArray = arr;
}
public static RefractionContext[] getSavedArray()
{
  return savedArray;
}
}
