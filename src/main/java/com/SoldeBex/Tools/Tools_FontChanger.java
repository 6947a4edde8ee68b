package com.SoldeBex.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

/**
* This class is used to change size of font for j components
 */
public class Tools_FontChanger
{
   /**
    * Primary usage method - do not call recursive method directly
 * @param j container used for font changing
 * @param sizeChange how much bigger/smaller font should be
 * @param userCall when false, the size change is taken from the application's font size setting
 */
   public static void changeSizeOfFont(Component j, int sizeChange, boolean userCall)
   {
      try
      {
         // isRecursive is false here, so only j's own font changes, not its children's.
         changeSizeOfFont(j,sizeChange,null,false,userCall);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   /**
    * Primary usage method - do not call recursive method directly
 * @param j container used for font changing
 * @param sizeChange how much bigger/smaller font should be
 */
   public static void changeSizeOfFont(Component j, int sizeChange)
   {
      try
      {
         // The overload called here passes userCall false, so the sizeChange given is replaced by
         // the application's FontSize.
         changeSizeOfFont(j,sizeChange,null,false);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   /**
    * Sets the font of a component and, when recursive, of all its children
 * @param j container used for font changing
 * @param sizeChange how much bigger/smaller font should be
 * @param f font to apply; derived from the component's font when null
 * @param isRecursive whether child components are changed too
 * @param userCall when false, the size change is taken from the application's font size setting
 */
   public static void changeSizeOfFont(Component j, int sizeChange, Font f, boolean isRecursive, boolean userCall)
   {
      try
      {
         // Unless the caller supplies its own value, the application's FontSize setting overrides
         // sizeChange.
         if(!userCall) sizeChange = SharedApplicationData.singleton().FontSize;
         
         if(j == null) return;
      
         if(f == null)
         {
            Font fSrc = j.getFont();
            // The change is relative to the current size, so repeated calls add up: 12 + 2 gives
            // 14, then 16.
            f = new Font(fSrc.getName(),fSrc.getStyle(),fSrc.getSize() + sizeChange);
         }
         
         j.setFont(f);
      
         if(!isRecursive || !(j instanceof Container)) return;
            
         Component[] ca = ((Container)j).getComponents();
         if(ca != null)
         {
            for(Component c : ca)
               changeSizeOfFont(c,sizeChange,f,true);
         }
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   /**
    * Sets the font of a component and, when recursive, of all its children
 * @param j container used for font changing
 * @param sizeChange how much bigger/smaller font should be
 * @param f font to apply; derived from the component's font when null
 * @param isRecursive whether child components are changed too
 */
   public static void changeSizeOfFont(Component j, int sizeChange, Font f, boolean isRecursive)
   {
      try
      {
         changeSizeOfFont(j, sizeChange, f, isRecursive, false);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }


}
