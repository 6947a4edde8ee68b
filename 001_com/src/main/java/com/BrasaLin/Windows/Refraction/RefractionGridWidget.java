package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Overlay;
import com.BrasaLin.Refraction.OverlayLibrary;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Java2D.AxisSettings.AxisDirection;
import com.BrasaLin.Windows.Java2D.CanvasPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/*****************************************************************************
 * Crossline/Inline Refraction Grid Widget                                    
 *****************************************************************************/
public class RefractionGridWidget extends LinearLayoutWidget 
   implements ActionListener
   {
   protected CanvasPanel            mapWidget           
                                    = new CanvasPanel(false);

   protected JTextField             inputField;
   protected JButton                computeButton;

   /****************************************
    * GridWidget constructor
    ****************************************/
   public RefractionGridWidget()
      {
      super(Direction.Vertical, 0, null);

      inputField                    = new JTextField(labels[3]);

      try
         {

         // Input row
         LinearLayoutWidget widget2 = createLinearLayoutWidget(
            Direction.Horizontal, 3, null, 0);

         widget2.addComponent(new JLabel(labels[2]), 0);
         inputField.setMinimumSize(new Dimension(200, 20));
         inputField.setPreferredSize(new Dimension(200, 20));
         widget2.addComponent(inputField, 0);

         // Compute button 
         computeButton              = widget2.createButton(labels[0], this, 0);
         widget2.addStretch(10); 

         // Map Widget
         addComponent(mapWidget, 10);    
         mapWidget.getCanvas().initialize(); 
         }
      catch(Exception e)
         {
         ExceptionMonitor.add(e);
         }

      }

   /****************************************
    * Supplies the database connection
    * of the refraction model.
    ****************************************/
   protected DatabaseConnection  getDatabaseConnection()
      {
      try
         {
         return RefractionModel2.getInstance(). 
            getDatabaseConnection();
         }
      catch(Exception e)
         {
         ExceptionMonitor.add(e);
         }

      return null;
      }

   /****************************************
    * Handle button press    
    ****************************************/
   @Override
   public void actionPerformed(ActionEvent e)
      {
      try
         {
         // Get the input ************************

         double                     value
                                    = Tools_Widget.extractDouble(
            inputField,   
            1000.0,        
            1.0,        
            30000.0);

         RefractionModel2           model 
                                    = RefractionModel2.getInstance();
         Overlay                    overlay
                                    = model.getOverlay();

         // Compute the grid *********************

         float                      times[][]
                                    = overlay.getValues();

         for(int IL=0;IL<overlay.numInline(); IL++) 
            {
            for(int XL=0;XL<overlay.numCrossline(); XL++) 
               {
               double               X
                                    = overlay.getX(IL,XL);
               double               Y
                                    = overlay.getY(IL,XL);

               times[IL][XL]        = model.getTimeModel(). 
                                       getTime(
                  X,Y, 
                  (float)value,
                  true);
               }
            }
         mapWidget.getCanvas().clearLayers();

         // Display the grid *********************

         mapWidget.getCanvas().addLayer(
            overlay, 
            -9999);

         mapWidget.getCanvas().addLayer(
            OverlayLibrary.load(labels[1]),  
            -9999);
            
         mapWidget.getCanvas().addLayer(
            OverlayLibrary.load(labels[4]),  
            -9999);

         mapWidget.getCanvas().getAxes().setDirection(
            AxisDirection.Basemap);

         mapWidget.getCanvas().refresh();
         }
      catch(Exception e2)
         {
         ExceptionMonitor.add(e2);
         }
      }

   private static final String[] labels;

   // Decodes the label strings
   static
      {
      String[] decoded      = new String[5];
      int count             = 0;
      String data           = "";
      int dataLength        = "".length();
      char chunkLength      = '\t';
      int position          = -1;
      outer:while (true)
         {
         int key            = 83;
         position++;
         String chunk       = data.substring(position, position + chunkLength);
         int stage          = -1;
         while (true)
            {
            char[] chars    = chunk.toCharArray();
            int charCount   = chars.length;
            int charIndex   = 0;
            while (true)
               {
               if (charCount <= charIndex)
                  {
                  String text = new String(chars).intern();
                  switch (stage)
                     {
                     case 0:
                        decoded[count++] = text;
                        if ((position += chunkLength) < dataLength)
                           {
                           chunkLength = data.charAt(position);
                           break;
                           }
                        labels = decoded;
                        break outer;
                     default:
                        decoded[count++] = text;
                        if ((position += chunkLength) < dataLength)
                           {
                           chunkLength = data.charAt(position);
                           continue outer;
                           }
                        data        = "";
                        dataLength  = "".length();
                        chunkLength = '\u0003';
                        position    = -1;
                        break;
                     }
                  key = 105;
                  position++;
                  chunk = data.substring(position, position + chunkLength);
                  stage = 0;
                  break;
                  }
               int mask;
               switch (charIndex % 7)
                  {
                  case 0:
                     mask = 100;
                     break;
                  case 1:
                     mask = 101;
                     break;
                  case 2:
                     mask = 24;
                     break;
                  case 3:
                     mask = 4;
                     break;
                  case 4:
                     mask = 10;
                     break;
                  case 5:
                     mask = 100;
                     break;
                  default:
                     mask = 37;
                     break;
                  }
               chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
               charIndex++;
               }
            }
         }
      }

   }  // End of RefractionGridWidget 

// EOF
