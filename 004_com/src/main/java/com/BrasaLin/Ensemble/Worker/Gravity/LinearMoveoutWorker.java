package com.BrasaLin.Ensemble.Worker.Gravity;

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

/**
  * EnsembleWorker to apply linear moveout on ensemble
  */


public class LinearMoveoutWorker extends EnsembleWorker_Base
                                 implements IParameterWidgetListener
{


   public LinearMoveoutWorker()
   {
      try
      {
         super_name        = strings[6];
         super_group       = strings[13];
         super_description = strings[0];
         super_activeFlag  = true;
      }
      catch (Exception ee) {ExceptionMonitor.add(ee);}
   }


   @Override
   public String uniqueID() {return strings[16];}


   @Override
   public void handleParameterWidgetChanged(Object source_widget)
   {
      try
      {
         getParametersFromWidget();
         broadcast(this, strings[5]);
      }
      catch (Exception e) {ExceptionMonitor.add(e);}
   }



   // Put parameters from the widget into super_parameters.

   @Override
   public void getParametersFromWidget() {

      try {
         if(layoutWidget == null) return;
         super_parameters.double_put(strings[19], velocitySlider.getDoubleValue());

      } catch (Exception e) {ExceptionMonitor.add(e);}
   }


   @Override
   public boolean hasEditorWidget() {return true;}



   @Override
   public JComponent editorWidget() throws Exception
   {
      getMessage();
      try
      {
         if(layoutWidget == null)
         {
            layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);


            double vel = super_parameters.double_get(strings[1], 2000.0);
            velocitySlider = new SliderWidget(this, null, strings[8], 0, vel, 200.0, 12000.0);
            velocitySlider.setRangeLocked(false);

            String help =  strings[15]
              + strings[17]
              + strings[2]
              + strings[10]
              + strings[14]
              + strings[12]
              + strings[11]
              + strings[7];




            layoutWidget.addComponent(velocitySlider, 0);
            layoutWidget.createGapLabel(20);
            layoutWidget.addComponent(new JLabel(help), 10);

            Tools_FontChanger.changeSizeOfFont(layoutWidget, -1, null, true);

         }
      }
      catch (Exception e) {ExceptionMonitor.add(e); throw e;}

      if (RefractionContext.isActive()) setMessage("");
      return layoutWidget;
   }

   protected Ensemble outputEnsemble = null;
   protected float[]  samples        = null;
   protected LinearLayoutWidget layoutWidget;
   protected SliderWidget velocitySlider;




   @Override
   protected void work(Ensemble ensemble) throws Exception
   {
      String me = getMessage();
      try
      {
         outputEnsemble = ensemble;


         double veloc = super_parameters.double_get(strings[1], 0.0);

         if(Math.abs(veloc) < 0.001 )
         {
            super_validFlag = false;
            super_message = strings[4];
            return;
         }


         boolean ok = Tools_Ensemble.applyLinearMoveout(ensemble, veloc);

         if (!ok)
         {
            super_validFlag = false;
            super_message   = strings[3];
         }
      }
      catch (Exception ee)
      {
         ExceptionMonitor.add(ee);
         super_validFlag = false;
         super_message   = ee.getMessage();
      }

      if (me == null) return;
      RefractionContext.setActive(!RefractionContext.isActive());
   }



   public int outputCount() {return 1;}



   public boolean outputValid(int number) throws Exception
   {
      if (number != 0) return false;
      return (outputEnsemble != null);
   }



   public String outputName(int number) throws Exception
   {
      if (number == 0)  return strings[18];
      return strings[9];
   }



   @Override
   public Ensemble output(int number) throws Exception
   {
      if (number == 0)  return outputEnsemble;
      return null;
   }


   @Override
   public void reloadEditorWidgetFromParams() {}

   private static String message;

   public static void setMessage(String message) {
      LinearMoveoutWorker.message = message;
   }

   public static String getMessage() {
      return LinearMoveoutWorker.message;
   }

   private static final String[] strings;

   // Decodes the string table: two encoded blocks of length-prefixed chunks.
   static {
      String[] decoded = new String[20];
      int i = 0;
      String a = "";
      int len = "".length();
      char ch = '\u0007';
      setMessage(null);
      int k = -1;
      int seed = 93;
      boolean secondBlock = false;
      while (true) {
         k++;
         String s = a.substring(k, k + ch);
         char[] c = s.toCharArray();
         for (int l = 0; l < c.length; l++) {
            int key;
            switch (l % 7) {
            case 0:
               key = 0x3d;
               break;
            case 1:
               key = 0x9;
               break;
            case 2:
               key = 0x66;
               break;
            case 3:
               key = 0x7d;
               break;
            case 4:
               key = 0x38;
               break;
            case 5:
               key = 0x2f;
               break;
            default:
               key = 0x79;
               break;
            }
            c[l] = (char) (c[l] ^ (seed ^ key));
         }

         decoded[i++] = (new String(c)).intern();
         k += ch;
         if (k < len) {
            ch = a.charAt(k);
            continue;
         }
         if (secondBlock) break;

         a = "";
         len = "".length();
         ch = '\u0007';
         k = -1;
         seed = 56;
         secondBlock = true;
      }
      strings = decoded;
   }

}
