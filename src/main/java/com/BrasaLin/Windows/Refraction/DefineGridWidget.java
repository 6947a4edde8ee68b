/*
 * Shows shot and receiver positions on a basemap and lets the user drag a line to set a binning
 * grid's azimuth and origin, editing working copies of the project's 3D and 2D grids through
 * dialogs. Apply, or an auto-fire timer, runs work(). That copies the working grids into the
 * project and bins every trace by its shot–receiver midpoint into Inline/Crossline (and Bin2D in
 * 2D mode). It also counts fold per cell, stores min/max offset and survey area in the project
 * information, and writes statistics.txt. An optional owner, held weakly, is told when work
 * finishes or Cancel is pressed.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid2D_Conversion_Line;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class DefineGridWidget extends JPanel implements ActionListener, GenericObjectListener.Listener
{
  /**
   * Callbacks for the widget's owner: handleDone is called at the end of a successful work(),
   * handleCancel from the Cancel button, and neither is called when no owner was given.
   */
  public interface DefineGridWidgetOwner
  {
    public void handleDone(DefineGridWidget sender);
    public void handleCancel(DefineGridWidget sender);
  };
  /**
   * Plot shown in the centre; reloadPlot rebuilds its paintable list from the fields below.
   */
  protected Java2D_SimpleComposite      m_plotWidget      = new Java2D_SimpleComposite(false);
  /**
   * Line-drawing consumer whose Dragging, TinyLine, Azimuth and start point are read in
   * handleGenericObjectListener once the user releases the mouse.
   */
  protected Java2D_UserEventConsumer_Line m_lineUEC       = new Java2D_UserEventConsumer_Line();
  protected Java2D_Paintable_Table      m_shotPaintable   = new Java2D_Paintable_Table();
  protected Java2D_Paintable_Table      m_receiverPaintable = new Java2D_Paintable_Table();
  protected JButton                     m_btnOK, m_btnCancel, m_btnPromax, m_btnReceiver;  
  protected JProgressBar                m_progress        = new JProgressBar();
  /**
   * Decides both whether a Cancel button is created and whether Apply broadcasts the Rebinned
   * message.
   */
  protected boolean                     m_okayToCancel;
  /**
   * Captured once in the constructor and used only by reloadPlot; the button setup and the dialog
   * choice ask the project again instead.
   */
  protected boolean                     m_dim3D;
  /**
   * Working copy of the project grid that the dialogs edit; the project's own grid changes only
   * when work() copies these settings into it.
   */
  protected Grid3D_Conversion           m_tempGrid3D;
  /**
   * Working copy of the 2D conversion; work() installs it into the project only when the project
   * is 2D.
   */
  protected IGrid2D_Conversion          m_tempGrid2D;
  /**
   * Held weakly so this panel does not keep its owner reachable; null when no owner was passed,
   * and set to null again after work() notifies it.
   */
  protected WeakReference<DefineGridWidgetOwner> m_owner;
  /**
   * Fires every 300 ms into actionPerformed; started only when autoFire is set, and stopped on its
   * second tick, when work(false) runs, about 600 ms after start.
   */
  protected Timer                       m_timer   = new Timer(300, this); 
  protected int                         m_timerCount = 0;
  
  /**
   * Builds the UI around clones of the project grids, so edits stay local until Apply; any
   * exception is reported to ExceptionMonitor and leaves a partly built panel rather than
   * propagating.
   */
  public DefineGridWidget(boolean okayToCancel, DefineGridWidgetOwner owner, boolean autoFire)
  {
    try
    {
      if(owner != null)
      {
        this.m_owner = new WeakReference<>(owner);
      }
      m_dim3D = RefractionStaticsProject.singleton().dim3D();
      m_okayToCancel = okayToCancel;
      m_plotWidget.setColorScaleVisible(false);
      
      Grid3D_Conversion grid = Tools_RefractionStaticsProject.getGrid3D();
      // Cloned before gridRange3D is run on it, so that call changes only the working copy.
      m_tempGrid3D = grid.clone();
      Tools_RefractionStaticsProject.gridRange3D(m_tempGrid3D);
      m_tempGrid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion().clone();
      
      LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      // Without this flag m_btnCancel stays null and can never match an event source.
      if(m_okayToCancel)
      {
        m_btnCancel = bottom.createButton("Cancel", this, 0);
      }
      // The three-corner and receiver-info buttons exist only for 3D projects; in 2D their fields
      // stay null.
      if(RefractionStaticsProject.singleton().dim3D())
      {
        m_btnPromax = bottom.createButton("3 corner definition", this, 0);
        m_btnReceiver = bottom.createButton("Use receiver info", this, 0);
      }
      m_btnOK = bottom.createButton("Apply", this, 0);
      // Progress bar driven by work(), which sets its maximum to rows/1000.
      bottom.addComponent(m_progress, 10);

      String s = "<HTML><center>Left-click and drag to define the grid azimuth.  You will" +
              " then be prompted to enter the bin sizes.<br></center></HTML>";
      JLabel lbl = new JLabel(s, JLabel.CENTER);
      lbl.setBorder(BorderFactory.createRaisedBevelBorder());

      setLayout(new BorderLayout());
      add(lbl, BorderLayout.NORTH);
      add(m_plotWidget, BorderLayout.CENTER);
      add(bottom, BorderLayout.SOUTH);
      
      RefractionStaticsProject p = RefractionStaticsProject.singleton();
      
      // Shots are drawn as red X marks and receivers as blue plus marks, both placed by their
      // Easting/Northing columns.
      m_shotPaintable.setTable(p.shotTable());
      m_shotPaintable.UseColorScale   = false;
      m_shotPaintable.Size_Pixel      = 3;
      m_shotPaintable.FixedColor      = Color.RED;
      m_shotPaintable.Symbol          = Java2D_PointSymbol.X;
      m_shotPaintable.setAxisX("Easting");
      m_shotPaintable.setAxisY("Northing");
      
      m_receiverPaintable.setTable(p.receiverTable());
      m_receiverPaintable.UseColorScale   = false;
      m_receiverPaintable.Size_Pixel      = 3;
      m_receiverPaintable.FixedColor      = Color.BLUE;
      m_receiverPaintable.Symbol = Java2D_PointSymbol.Plus;
      m_receiverPaintable.setAxisX("Easting");
      m_receiverPaintable.setAxisY("Northing");
      
      // Registering this object as the line consumer's listener routes every drag update to
      // handleGenericObjectListener.
      m_plotWidget.mainWidget().addZoomer();
      m_plotWidget.mainWidget().addEventConsumer(m_lineUEC);
      m_lineUEC.addListener(this);
      reloadPlot();
      // With autoFire, the grid is applied without user input once the timer has ticked twice.
      if(autoFire)
      {
        m_timer.start();
      }
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  /**
   * Clears the plot and re-adds every paintable, so repeated calls after each dialog edit never
   * stack duplicates.
   */
  protected void reloadPlot()
  {
    try
    {
      Java2D_Widget w = m_plotWidget.mainWidget();
      w.clearPaintableList();
      // In 3D the current working grid is drawn as lines only, from a fresh Grid3D built over
      // m_tempGrid3D, so it shows the latest edits.
      if(m_dim3D)
      {
        // define using 3D grid
        Grid3D g = new Grid3D(m_tempGrid3D);
        g.DrawColor = false;
        g.DrawLines = true;
        w.addPaintable(g, -9999);    
      }
      w.addPaintable(m_receiverPaintable, -9999);
      w.addPaintable(m_shotPaintable, -9999);     
      // Sets the Basemap transform, then calls mooz on the widget after the paintables are in
      // place.
      w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
      w.mooz();
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  @Override
  public void handleGenericObjectListener(Object sender, Object data)
  {
    try
    {
      // Only events from the line consumer are handled; any other sender is ignored.
      if(sender != m_lineUEC)
      {
        return;
      }
      int off =               (int)m_lineUEC.Offset; 
      // The consumer's azimuth is in radians and the dialogs take degrees, for example π/2 becomes
      // 90.0.
      double az               = m_lineUEC.Azimuth * 180.0 / Math.PI;
      // Events keep arriving during the drag; returning here means dialogs open only once, on
      // release.
      if(m_lineUEC.Dragging)
      {
        // user is still drawing the line
        return;
      }
      
      // user has released the mouse and the line definition is final
      m_plotWidget.mainWidget().repaint();  // remove the line
      
      // A line below the consumer's tiny threshold, such as a plain click, changes nothing and
      // does not even reload the plot.
      if(m_lineUEC.TinyLine)
      {
        // don't bother defining a grid for tiny lines (like mouse clicks)
      }
      else
      {
        // handle dialog
        if(RefractionStaticsProject.singleton().dim3D())
        {
          // The dialog gets the working grid, the new azimuth and the line's start point as
          // origin. After it returns, gridRange3D is run again on that grid before the redraw.
          new Grid3DDialog(m_tempGrid3D, az/*new Azimuth*/, 
                  m_lineUEC.StartWorldX/*new Origin X*/, m_lineUEC.StartWorldY/*new origin Y*/);
          Tools_RefractionStaticsProject.gridRange3D(m_tempGrid3D);
        }
        else if(m_tempGrid2D instanceof Grid2D_Conversion_Line)
        {
          new Grid2DDialog( m_tempGrid3D, (Grid2D_Conversion_Line)m_tempGrid2D,
                  az/*new Azimuth*/, 
                  m_lineUEC.StartWorldX/*new Origin X*/, m_lineUEC.StartWorldY/*new origin Y*/);
        }
        reloadPlot();
      }      
    }
    catch(Exception error)
    {
      ExceptionMonitor .add(error);
    }         
  }
  
  /**
   * Lets the user define the working 3D grid from three corners. On success the range is
   * recomputed and the plot redrawn; on failure the error is logged and an "Import failed" box is
   * shown.
   */
  public void importPromax()
  {
    try
    {    
      new DefineGridThreeCornerDialog(m_tempGrid3D, true);
      Tools_RefractionStaticsProject.gridRange3D(m_tempGrid3D);

      reloadPlot();
      return;
    }
    catch(Exception error)
    {
      ExceptionMonitor .add(error);
      try{ JOptionPane.showMessageDialog(null, 
              "Import failed", "Import failed", JOptionPane.ERROR_MESSAGE);}
      catch(Exception error2){ExceptionMonitor.add(error2);}
    }
  }
  /**
   * Applies the working grids to the project and rebins all traces, then writes statistics. It
   * runs on the Swing event thread when called from a button or the timer, so the UI is blocked
   * until it returns. showDialog controls only the final information message.
   */
  public void work(boolean showDialog)
  {
    try
    {
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      // Bin sorting is stopped before the grid it depends on is changed.
      project.killBinSort();
      boolean dim2D = project.dim2D();
      IGrid2D_Conversion grid2D = project.getGrid2D_Conversion();
      Grid3D_Conversion  grid3D = project.getGrid3D_Conversion();
      if(dim2D)
      {
        // Reads the 2D conversion back after setting it, so grid2D is whatever the project now
        // holds for the Bin2D lookups below.
        project.setGrid2D_Conversion(m_tempGrid2D); 
        grid2D = project.getGrid2D_Conversion();
      }
      // The project's existing grid object is updated field by field rather than replaced, then
      // its range is recomputed and it is saved.
      grid3D.setBinSize(m_tempGrid3D.inlineBinSize(), m_tempGrid3D.crosslineBinSize());
      grid3D.setOrigin(m_tempGrid3D.originX(), m_tempGrid3D.originY());
      grid3D.setInlineAngle(m_tempGrid3D.inlineAngle());
      grid3D.setCrosslineAtOrigin(m_tempGrid3D.crosslineAtOrigin());
      grid3D.setInlineAtOrigin(m_tempGrid3D.inlineAtOrigin());
      Tools_RefractionStaticsProject.gridRange3D(grid3D);
      project.saveGrid3D_Conversion();
      
      // Fold counter with one cell per bin of the project grid, zeroed before counting live
      // traces.
      Grid3D foldGrid = project.getEmptyGrid3D();
      foldGrid.setValue(0.0f);
      float[][] foldData = foldGrid.data();
      int foldGridErrorCount = 0;

      ITraceTable traceTable                = project.traceTableWrapper().traceTable();
      
      // Scaled by 1000 to fit an int; for example 2,500,000 rows gives a maximum of 2500, matching
      // setValue(row/1000) below.
      m_progress.setMaximum((int)(traceTable.rowCount() / 1000));
      
      int indexInline                = traceTable.column_indexOfColumn("Inline");
      int indexCrossline             = traceTable.column_indexOfColumn("Crossline");
      int indexShotID                = traceTable.column_indexOfColumn("ShotID");
      int indexRecID                 = traceTable.column_indexOfColumn("ReceiverID");
      // Placeholder index, used only on the dim2D path that appends a real column.
      int indexBin2D                 = -9999;
      
      if(dim2D)
      {
        // need to append Bin2D *only* if 2D style
        indexBin2D                   = traceTable.column_append("Bin2D", DataType.Int);
      }
      
      Table_Abstract shotTable               = project.shotTable();
      HashMap_Integer shotMap                = project.shotMap();
      int indexShotX                  = shotTable.column_indexOfColumn("Easting");
      int indexShotY                  = shotTable.column_indexOfColumn("Northing");
      int indexShotKilled             = shotTable.column_indexOfColumn("Killed");
      
      Table_Abstract recTable                = project.receiverTable();
      HashMap_Integer recMap                 = project.receiverMap();
      int indexRecX                   = recTable.column_indexOfColumn("Easting");
      int indexRecY                   = recTable.column_indexOfColumn("Northing");
      int indexRecKilled              = recTable.column_indexOfColumn("Killed");
      
      double shotX, shotY, recX, recY, X, Y, dx, dy;
      boolean shotKilled, recKilled, killed;
      int off;
      int maxOffset = 0, minOffset = Integer.MAX_VALUE;
      double areaPerBin;
      for(long row = 0; row < traceTable.rowCount(); ++row)
      {
        int shotID = traceTable.getInt(row, indexShotID);
        int recID  = traceTable.getInt(row, indexRecID);
        // Traces whose shot or receiver ID is missing from the maps are skipped entirely. Their
        // Inline/Crossline are not written, they add nothing to fold or offsets, and they do not
        // advance the progress bar.
        if(shotMap.containsKey(shotID) && recMap.containsKey(recID))
        {
          int shotRow                  = shotMap.get(shotID);
          int recRow                   = recMap.get(recID);
          shotX                        = shotTable.getDouble(shotRow, indexShotX);
          shotY                        = shotTable.getDouble(shotRow, indexShotY);
          shotKilled                   = shotTable.getBool(shotRow, indexShotKilled);
          recX                         = recTable.getDouble(recRow, indexRecX);
          recY                         = recTable.getDouble(recRow, indexRecY);
          recKilled                    = recTable.getBool(recRow, indexRecKilled);
          
          // midpoint
          X                            = 0.5 * (shotX + recX);
          Y                            = 0.5 * (shotY + recY);
          dx                           = recX - shotX;
          dy                           = recY - shotY;
          off                          = (int)Math.sqrt(0.001 + dx*dx + dy*dy);
          maxOffset                    = Math.max(maxOffset,  off);
          minOffset                    = Math.min(minOffset, off);
          // setWorldLocation sets the grid's Inline and Crossline fields, so they must be read
          // right after this call for the same midpoint.
          grid3D     .setWorldLocation(X, Y);
          traceTable .putInt(row, indexInline, grid3D.Inline);
          traceTable .putInt(row, indexCrossline, grid3D.Crossline);
          // Killed traces still get Inline/Crossline written but add nothing to fold.
          killed                       = shotKilled || recKilled;
          if(!killed)
          {
            // A midpoint outside the fold grid throws here; the trace is not counted, and only the
            // first nine such errors print a stack trace.
            try
            {
              foldGrid.setWorldLocation(X, Y);
              int ix = foldGrid.InlineGridIndex;
              int iy = foldGrid.CrosslineGridIndex;
              foldData[ix][iy]++;
            }
            catch(Exception gridError)
            {
              if(++foldGridErrorCount < 10)
              {
                gridError.printStackTrace();
              }
            }
          }
          
          // In 2D mode each trace also gets its 2D bin number from the project's current 2D
          // conversion.
          if(dim2D)
          {
            int bin                    = grid2D.getBin(X, Y);
            traceTable .putInt(row, indexBin2D, bin);          
          }
          // update the progress bar
          if((row % 100000) == 0)
          {
            m_progress.setValue((int)(row/1000));
            m_progress.paintImmediately(0,0,1200,25);            
          }          
        }
      }
      
      m_progress.setValue(0);

      // always save the table
      traceTable.saveCurrentSection();

      // save information
      project.information().string_put("MaxOffset", Integer.toString(maxOffset));
      project.information().string_put("MinOffset", Integer.toString(minOffset));
      
      project.saveInformation();

      // compute survey area
      // areaPerBin is area of a bin, in square miles if units are feet
      areaPerBin = (grid3D.inlineBinSize() /1000.0) * (grid3D.crosslineBinSize() /1000.0);
      if(project.units_feet())
      {
        areaPerBin = (grid3D.inlineBinSize()/5280.0) * (grid3D.crosslineBinSize()/5280.0);
      }
      
      String fileName = project.projectPath() + "/statistics.txt";
      // The writer is closed in the separate try below, so a write failure is printed and then the
      // close still runs.
      BufferedWriter writer = null;
      try
      {
          writer = new BufferedWriter(new FileWriter(fileName));

          writer.write("Shot count = ");
          writer.write(Integer.toString(shotTable.row_count()));
          writer.newLine();
          writer.write("Receiver count = ");
          writer.write(Integer.toString(recTable.row_count()));
          writer.newLine();
          writer.write("MinimumFold, NumberOfBins, Area");
         writer.newLine();

          // count the bins for each fold
        int count = 1;
        boolean keepGoing = true;
        int numBins;
        while(keepGoing)
        {
          numBins = 0;
          float cutOff = count - 0.5f;
          for(int ix = 0; ix < foldData.length; ++ix)
          {
            for(int iy = 0; iy < foldData[ix].length; ++iy)
            {
              if(foldData[ix][iy] > cutOff)
              {
                ++numBins;
              }
            }
          }
          double area = (numBins * areaPerBin);
          String s;
          s=String.format("%d, %d, %f", count,numBins,(float)area);
          writer.write(s);
          writer.newLine();
          // The count-1 line covers every cell with any live trace, so its area is the survey
          // area. It is truncated, not rounded, to three decimals: 12.34567 becomes 12.345.
          if(count ==1)
          {
              // truncate area to 3 decimal places
              int t = (int)(1000.0*area);
              area = ((double)t)/1000.0;
              project.information().string_put("SurveyArea",Double.toString(area));
              project.saveInformation();
         
          }
          
          ++count;
          keepGoing = (numBins >= 1);
        }
      }
      catch(Exception writeError)
      {
        writeError.printStackTrace();
      }
      try
      {
        if(writer != null)
        {
          writer.flush();
          writer.close();
        }
      }
      catch(Exception writeError)
      { 
        ExceptionMonitor.add(writeError);
      }
            
      // The message box is shown only on the Apply path; the auto-fire path calls work(false).
      if(showDialog)
      {
        JOptionPane.showMessageDialog(null, 
            "Project statistics saved in statistics.txt", 
            " ",
            JOptionPane.INFORMATION_MESSAGE);
      }
      // The owner is told once and then dropped, so a later work() call notifies no one.
      if(m_owner != null)
      {
        m_owner.get().handleDone(this);
      }
      m_owner =        null;
    }
    catch(Exception error)
    {
      ExceptionMonitor .add(error);
    }
  }
  /**
   * Estimates the mean receiver step vector per point number along receiver lines from the
   * geometry database, printing the averages and step length to standard output.
   */
  protected void receiverCoords()
  {
    try
    {
      IDatabaseConnection db = RefractionStaticsProject.singleton().geometryDatabase();

      String sql;
      // The ordering by line then point is what lets the inner loop find neighbours among the next
      // rows only.
      sql = "SELECT * FROM Receiver ORDER BY LineNumber, PointNumber";
      
      Table_Abstract table =          db.extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);
      System.out.println("Num rec = " + table.row_count());

      int r, r1, line, point, point1, minr;
      double x, y, dx, dy, avgDX, avgDY;
      double sumDX, sumDY, count, dist;
      double errDX, errDY, ex, ey, dp;
      int colLine = table.column_indexOfColumn("LineNumber");
      int colPoint = table.column_indexOfColumn("PointNumber");
      int colX = table.column_indexOfColumn("Easting");
      int colY = table.column_indexOfColumn("Northing");
      
      sumDX = 0.0;
      sumDY = 0.0;
      // Starting at 1e-20 avoids division by zero, so with no usable pairs both averages come out
      // 0.
      count = 1.0e-20;
      
      for(r = 0; r < table.row_count(); ++r)
      {
        x = table.getDouble(r, colX);
        y = table.getDouble(r, colY);
        line = table.getInt(r, colLine);
        point = table.getInt(r, colPoint);
        
        // Each receiver is compared with at most the next ten rows, capped at the last row of the
        // table.
        minr = Math.min(r + 10, table.row_count() - 1);
        
        for(r1 = r+1; r1 <= minr; ++r1)
        {
          if(line == table.getInt(r1, colLine))
          {
            point1 = table.getInt(r1, colPoint);
            dp = point1 - point;
            // Only pairs on the same line with a point gap of 1 to 9 count. Each displacement is
            // divided by the gap; for example points 100 at (0,0) and 102 at (50,0) give a step of
            // (25,0).
            if(dp >= 1 && dp < 10)
            {
              dx = (table.getDouble(r1, colX) - x)/(point1 - point);
              dy = (table.getDouble(r1, colY) - y)/(point1 - point);
            
              sumDX += dx;
              sumDY += dy;
              count += 1.0;
            }
          }
        }
      }
      
      avgDX = sumDX/count;
      avgDY = sumDY/count;
      
      System.out.println("avgDX = " + avgDX);
      System.out.println("avgDY = " + avgDY);
      dist = Math.sqrt(avgDX*avgDX + avgDY*avgDY);
      System.out.println("dist = " + dist);
      
      // The second pass keeps only steps whose components are both within 20% of the first-pass
      // averages. If a first-pass component is exactly 0, its tolerance is 0 and no pair passes.
      errDX = 0.2*Math.abs(avgDX);
      errDY = 0.2*Math.abs(avgDY);
      
      sumDX = 0.0;
      sumDY = 0.0;
      count = 1.0e-20;

      for(r = 0; r < table.row_count(); ++r)
      {
        x = table.getDouble(r, colX);
        y = table.getDouble(r, colY);
        line = table.getInt(r, colLine);
        point = table.getInt(r, colPoint);
        
        minr = Math.min(r + 10, table.row_count() - 1);
        
        for(r1 = r+1; r1 <= minr; ++r1)
        {
          if(line == table.getInt(r1, colLine))
          {
            point1 = table.getInt(r1, colPoint);
            dp = point1 - point;
            if(dp >= 1 && dp < 10)
            {
              dx = (table.getDouble(r1, colX) - x)/(point1 - point);
              dy = (table.getDouble(r1, colY) - y)/(point1 - point);
              
              ex = Math.abs(dx - avgDX);
              ey = Math.abs(dy - avgDY);
            
              if(ex < errDX && ey < errDY)
              {
                sumDX += dx;
                sumDY += dy;
                count += 1.0;
              }
            }
          }
        }
      }
      
      avgDX = sumDX/count;
      avgDY = sumDY/count;
      
      System.out.println("avgDX = " + avgDX);
      System.out.println("avgDY = " + avgDY);
      dist = Math.sqrt(avgDX*avgDX + avgDY*avgDY);
      System.out.println("dist = " + dist);
      
      // atan2 gives the step direction in radians, measured counterclockwise from the Easting
      // axis.
      double azimuth = Math.atan2(avgDY, avgDX);

    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Timer ticks fall through the checks below without matching them. The second tick stops the
      // timer before calling work(false), so it cannot fire again during the long work.
      if(e.getSource() == m_timer)
      {
        System.out.println("e.getSource() == m_timer");
        ++m_timerCount;
        if(m_timerCount == 2)
        {
          m_timer.stop();
          System.out.println("m_timerCount == 2");
          work(false);
        }
      }
      if(e.getSource() == m_btnReceiver)
      {
        this.receiverCoords();
        return;
      }
      if(e.getSource() == m_btnPromax)
      {
        importPromax();
        return;
      }
      // Apply always runs work(true); the Rebinned broadcast goes out only when the panel was
      // built with okayToCancel.
      if(e.getSource() == m_btnOK)
      {
        work(true);
       
        if(m_okayToCancel)
        {
          // notify other active windows that the grid has changed
          Messenger.broadcast(Messenger.Message.Rebinned, null, null);
        }
      }
      // Cancel notifies the owner only while it is still held, that is, before any work() call has
      // cleared it.
      if(e.getSource() == m_btnCancel && m_owner != null)
      {
        m_owner.get().handleCancel(this);
      }
    }
    catch(Exception error)
    {
      ExceptionMonitor .add(error);
    }
  }
}
