/*
 * Builds a panel with a time field and a run button above a plot. Pressing the button reads a time
 * from the field and asks the shared RefractionContext's time model for a value at each node's x
 * and y in the context grid. It writes those values into the grid's values array and then redraws
 * the plot with the grid and two named check-state layers. Everything the panel computes comes
 * from RefractionContext.getInstance(), so it works on the context's current grid and time model
 * at the moment of the click.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.DataGrid;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PlotPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

//==========================================================
// Time Map Panel
//
// Build a panel that fills the map grid with values from
// the time model for the entered time and plots the result.
//==========================================================
public class TimeMapPanel extends LinearLayoutWidget
implements ActionListener
{
	
      // Class Variables
      //---------------
   protected PlotPanel mapWidget  = new PlotPanel(false);
   /**
    * The field is created before the try block with labels[0] as its initial text, so it exists
    * even if building the layout fails.
    */
   protected JTextField timeInput;
   protected JButton runButton;
   /**
    * Filled once at class load into five slots by unpack, in the same way as the decoder in
    * ProjectListPanel.
    */
   private static final String[] labels;

   static
   {
      String[] decoded = new String[5];
      int count = unpack ( "", (char) 3, 13, decoded, 0 );
      unpack ( "", (char) 4, 120, decoded, count );
      labels = decoded;
   }

      // Decode the packed label strings.
      // Each segment after the first is preceded by its length.
      //---------------------------------------------------------
   private static int unpack ( String packed, char firstLength, int key, String[] out, int count )
   {
      // The mask entry is picked by character position modulo seven and combined with the call's
      // key.
      int[] mask = { 46, 75, 74, 115, 88, 55, 16 };
      int length = packed.length();
      char segmentLength = firstLength;
      int pos = -1;
      while ( true )
      {
         // Each segment after the first starts one past its length character, because pos is
         // incremented before the read.
         pos++;
         char[] chars = packed.substring ( pos, pos + segmentLength ).toCharArray();
         for ( int n = 0; n < chars.length; n++ )
            chars[n] = (char) ( chars[n] ^ ( key ^ mask[n % 7] ) );
         out[count++] = new String ( chars ).intern();
         pos += segmentLength;
         // The method returns the next free slot in out once pos reaches the end of packed.
         if ( pos >= length ) return count;
         segmentLength = packed.charAt ( pos );
      }
   }
	
      // Constructor
      //------------
	public TimeMapPanel ( )
	{
      super ( Direction.Vertical, 0, null );
      timeInput = new JTextField ( TimeMapPanel.labels[0] );
		try
		{
		 
            // The horizontal row is added before the plot, so it sits above the plot in the
            // vertical layout.
            LinearLayoutWidget timeLayout = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
            timeLayout.addComponent(new JLabel(TimeMapPanel.labels[4]), 0);
            // The field gets a fixed 200 by 20 minimum and preferred size.
            timeInput.setMinimumSize( new Dimension ( 200, 20 ) );
            timeInput.setPreferredSize( new Dimension ( 200,20 ) );
            timeLayout.addComponent(timeInput, 0);
            // This panel is registered as the button's listener, so clicks reach actionPerformed.
            runButton = timeLayout.createButton(TimeMapPanel.labels[2], this, 0);
            timeLayout.addStretch ( 10 );
            this.addComponent( mapWidget, 10 );
            // The plot is initialized once here, after the widget is added. Each run later clears
            // and refills it.
            mapWidget.getPlot().initialize();
            
            }
      catch ( Exception err ){ ExceptionMonitor.add(err); }
      }
      
      // Data Source
      //------------
   protected Database getDataSource()
   {
      try
		{
         // Returns the context's database, or null after logging if getting it fails.
         RefractionContext context = RefractionContext.getInstance();
         return context.getDatabase();
      }
		catch(Exception e) { ExceptionMonitor.add(e); return null; }
   }
      
      // Run Button Action
      //------------------
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         double time_ms = Tools_Widget.extractDouble ( timeInput, 1000, 1, 30000 );
         RefractionContext context = RefractionContext.getInstance();
         DataGrid map = context.getGrid();
         // The loop writes time-model results into the array returned by getValues, indexed
         // [inline][crossline], over every grid node.
         float[][] zvals = map.getValues();
         for ( int inline = 0; inline < map.numInline(); inline ++ )
         for ( int crossline = 0; crossline < map.numCrossline(); crossline ++ )
         {
            double xval = map.getX(inline, crossline);
            double yval = map.getY(inline, crossline);
            // The entered time is narrowed to float for getTime, and each result is stored as a
            // float.
            float seconds = context.getTimeModel().getTime(xval, yval, (float)time_ms, true);
            zvals[inline][crossline] = seconds;
         }
         // Clearing first means repeated runs replace the plot's layers instead of adding to them.
         mapWidget.getPlot().clear();
         mapWidget.getPlot().addLayer(map, -9999);
         mapWidget.getPlot().addLayer(CheckState.forName(TimeMapPanel.labels[3]), -9999);
         mapWidget.getPlot().addLayer(CheckState.forName(TimeMapPanel.labels[1]), -9999);
         mapWidget.getPlot().getSettings().setAxisDirection(BlendSettings.AxisDirection.Basemap);
         // The refresh comes last so the plot redraws once, with all three layers and the basemap
         // axis direction. If an earlier step throws, the plot is not refreshed.
         mapWidget.getPlot().refresh();
            
      } 
      catch ( Exception err ){ ExceptionMonitor.add(err); }
      
      
   }
      
   
}
