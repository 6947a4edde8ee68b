/*
 * Lets the user rotate a bin grid over a map of shot and receiver positions, then rebins the
 * traces against that grid. The constructor builds the buttons and map layers, and notifications
 * from the map selection handler rotate a private grid copy and redraw the map. Applying copies
 * that grid's bin size, origin, angle and origin line numbers into the context grid. It then
 * stores, for each trace whose shot and receiver are both indexed, the bin of their midpoint,
 * counts fold, and writes a fold-area summary file. A timer can start the same rebin
 * automatically, and a separate routine prints mean per-key position steps estimated from a gather
 * table.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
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
import com.BrasaLin.JDBC.JDBC_DatabaseConnection;
import com.BrasaLin.Math.BinIndexer;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Math.GridIndexer;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MapSelectionModel;
import com.BrasaLin.Windows.Java2D.ViewTransform.AxisDirection;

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
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** Panel for editing the bin grid over the shot and receiver locations and rebinning the traces.*/
public class RefractionPanel extends JPanel
      implements ActionListener,GenericObjectListener.Listener
{
   protected CanvasHolder mapWidget = new CanvasHolder(false);
   
   /**
    * Map mouse handler. After it notifies this panel, handleGenericObjectListener reads its
    * rotation, pivot, drag and cancel state.
    */
   protected MapSelectionModel eventHandler = new MapSelectionModel();
   
   /**
    * Point layers bound to the context's shot and receiver tables in the constructor; rebuildMap
    * re-adds them after every clear.
    */
   protected PaintableLayer shotSymbols = new PaintableLayer();
   protected PaintableLayer receiverSymbols = new PaintableLayer();
   
   protected JButton applyButton;
   protected JButton cancelButton;
   protected JButton statsButton;
   protected JButton velocityButton;
   protected JProgressBar progressBar = new JProgressBar();
   /**
    * When true, the panel gets a cancel button and broadcasts a rebinned message after an apply.
    */
   protected boolean standalone;
   /**
    * Read once at construction and used only by rebuildMap to decide whether the grid overlay is
    * drawn; other methods query the context each time.
    */
   protected boolean hasRefraction;
   /**
    * Working grid of this panel. Map edits rotate it, and rebin copies its parameters into the
    * context grid.
    */
   protected Grid3D_Conversion binGrid;
   /**
    * Handed to the context in rebin when the context needs velocity; map edits adjust it only when
    * it is a GridIndexer.
    */
   protected BinIndexer velocityModel;
   /**
    * Held weakly so the panel does not keep its listener reachable. rebin nulls it after
    * notifying, so onApply is sent at most once per panel.
    */
   protected WeakReference<PanelListener> listenerRef;
   /**
    * Created with this panel as its listener, so each 300 ms tick reaches actionPerformed. The
    * second tick stops it and rebins, about 600 ms after start.
    */
   protected Timer timer = new Timer(300,this);
   protected int tickCount = 0;

   /**
    * Any exception during setup is recorded and leaves the panel partly built. With progress true,
    * the timer later runs rebin(false) without dialogs.
    */
   public RefractionPanel(
         boolean standalone,
         PanelListener listener,
         boolean progress)
   {
      try
      {
         if (listener != null)
            listenerRef = new WeakReference<>(listener);
         
         hasRefraction = RefractionContext.getInstance().refractionEnabled();
         this.standalone = standalone;
         
         mapWidget.setToolbarVisible(false);
         // Map edits go to this clone; rebin is the step that copies its values into the context
         // grid.
         binGrid = ExecutionFlags.currentGrid().clone();
         ExecutionFlags.update(binGrid);
         velocityModel = RefractionContext.getInstance().velocityModel().clone();

         // button panel;
         { // restrict scope
            LinearLayoutWidget buttonBar = new LinearLayoutWidget(
                  LinearLayoutWidget.Direction.Horizontal,3,null);
            
            // The cancel, statistics and velocity buttons can stay null. actionPerformed compares
            // event sources against them, and a null button never matches.
            if (standalone)
               cancelButton = buttonBar.createButton(labels[36],this,0);
            
            if (RefractionContext.getInstance().refractionEnabled())
            {
               statsButton = buttonBar.createButton(labels[37],this,0);
               velocityButton = buttonBar.createButton(labels[7],this,0);
            }
            applyButton = buttonBar.createButton(labels[23],this,0);
            buttonBar.addComponent(progressBar,10);
            
            // main layout
            String labelText= labels[12];
            JLabel label = new JLabel(labelText,SwingConstants.CENTER);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            setLayout(new BorderLayout());
            add(label,labels[16]);
            add(mapWidget,labels[28]);
            add(buttonBar,labels[3]);
         }
         
         RefractionContext context = RefractionContext.getInstance();
         shotSymbols.setTable(context.shotTable());
         shotSymbols.drawLabels = false;
         shotSymbols.symbolSize = 3;
         shotSymbols.color = Color.red;
         shotSymbols.symbol = Java2D_PointSymbol.X;
         shotSymbols.setXColumn(labels[19]);
         shotSymbols.setYColumn(labels[9]);
         
         receiverSymbols.setTable(context.receiverTable());
         receiverSymbols.drawLabels = false;
         receiverSymbols.symbolSize = 3;
         receiverSymbols.color = Color.blue;
         receiverSymbols.symbol = Java2D_PointSymbol.Plus;
         receiverSymbols.setXColumn(labels[32]);
         receiverSymbols.setYColumn(labels[13]);
         
         // Existing handlers are removed so that only the selection model takes map input.
         // Registering this panel routes the model's notifications to handleGenericObjectListener.
         mapWidget.canvas().removeHandlers();
         mapWidget.canvas().addHandler(eventHandler);
         eventHandler.addListener(this);

         rebuildMap();
         if (progress)
            timer.start();
      }
      catch(Exception e){ ExceptionMonitor.add(e); }
   }

   /**
    * Clears every canvas layer and re-adds them. The grid overlay comes first and only when
    * refraction was enabled at construction, then receivers, then shots, with the axes set to
    * basemap direction. Called after every grid change so the drawing matches binGrid.
    */
   protected void rebuildMap()
   {
      try
      {
         CanvasWidget mapCanvas = mapWidget.canvas();
         mapCanvas.clearLayers();
         
         if (hasRefraction)
         {
            ContourGrid grid = new ContourGrid(binGrid);
            grid.drawCells = false;
            grid.drawGrid = true;
            mapCanvas.addLayer(grid,-9999);
         }
         
         mapCanvas.addLayer(receiverSymbols,-9999);
         mapCanvas.addLayer(shotSymbols,-9999);
         mapCanvas.view().setAxisDirection(AxisDirection.Basemap);
         mapCanvas.refresh();
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   /**
    * Reacts only to the selection model. It ignores events while a drag is still in progress and
    * applies the rotation when the drag ends without being cancelled.
    */
   public void handleGenericObjectListener(Object src, Object tag)
   {
      // Read before the source check, so the skip state in force when the event arrived decides
      // whether the velocity model is adjusted.
      boolean skipModel = RefractionFlags.state.skipRequested();
      
      try
      {
         if (src != eventHandler) return;
         
         // The handler's rotation is in radians and the adjustments take degrees; for example,
         // 0.5π becomes 90.0.
         double angle = eventHandler.rotation*180.0/Math.PI;
         int freq = (int)eventHandler.mode;
         if (eventHandler.dragging) return;
         
         // Repaint runs for every finished gesture, including cancelled ones, so any drag preview
         // is replaced by the unchanged map.
         mapWidget.canvas().repaint();
         if (!eventHandler.cancelled) 
         {
            if (RefractionContext.getInstance().refractionEnabled())
            {
               // The adjustment objects are constructed and then discarded, so any change to
               // binGrid or the model comes from their constructors.
               new GridAdjustment(
                     binGrid,
                     angle,
                     eventHandler.pivotX,
                     eventHandler.pivotY);
               ExecutionFlags.update(binGrid);
               
               // With skipping requested, only the grid is rotated and the velocity model keeps
               // its old orientation.
               if (skipModel)
               {
                  rebuildMap();
                  return;
               }
            }
            
            // Only a GridIndexer model is rotated with the grid; other BinIndexer types are left
            // as they are.
            if (velocityModel instanceof GridIndexer)
            {
               new ModelAdjustment(
                     binGrid,
                     (GridIndexer)velocityModel,
                     angle,
                     eventHandler.pivotX,
                     eventHandler.pivotY);
            }
            rebuildMap();
         }
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   /**
    * Fits binGrid and redraws the map. On failure it records the exception and shows an error
    * dialog, with the dialog's own failure recorded as well.
    */
   public void computeStatics()
   {
      try
      {
         new GridFit(binGrid,true);
         ExecutionFlags.update(binGrid);
         rebuildMap();
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
         
         try
         {
            JOptionPane.showMessageDialog(
                  null,labels[35],labels[8],JOptionPane.ERROR_MESSAGE);
         }
         catch(Exception ex2) { ExceptionMonitor.add(ex2); }
      }
   }


   /**
    * Pushes binGrid into the context grid, assigns bins and, when needed, velocity cells to
    * traces, saves offset limits and the one-fold area, and writes the fold table. With
    * userInteractive false no completion dialog appears.
    */
   public void rebin(boolean userInteractive)
   {
      // Read once at entry; the loops below check only this captured value.
      boolean monitorOK = !RefractionFlags.state.stopRequested();
      
      try
      { 
         RefractionContext context = RefractionContext.getInstance();
         context.reload();
         boolean needVelocity= context.needsVelocity();

         BinIndexer vModel = context.velocityModel();
         Grid3D_Conversion grid = context.binGrid();
         
         // When the context needs velocity, this panel's model replaces the context's model before
         // any trace is indexed against it.
         if (needVelocity)
         {
            context.setVelocityModel(velocityModel);
            vModel = context.velocityModel();
         }

         // Copying each parameter, instead of replacing the grid object, keeps the context's own
         // grid instance while giving it binGrid's geometry.
         grid.setBinSize(binGrid.inlineBinSize(),
               binGrid.crosslineBinSize());
         grid.setOrigin(binGrid.originX(), binGrid.originY());
         grid.setInlineAngle(binGrid.inlineAngle());
         grid.setCrosslineAtOrigin(binGrid.crosslineAtOrigin());
         grid.setInlineAtOrigin(binGrid.inlineAtOrigin());
         
         ExecutionFlags.update(grid);

         context.updateGrid();
         
         ContourGrid fold = context.foldGrid();

         // Fold is rebuilt from zero on every rebin, so repeated applies do not accumulate counts.
         fold.fill(0.0f);
         float[][] grd1 = fold.getValues();
         
         int p = 0;
         
         ITraceTable traces = context.dataset().traceTable();
         // Progress works in thousands of rows; for example, 2,500,000 rows give a maximum of
         // 2500.
         progressBar.setMaximum((int)(traces.rowCount()/1000));
         int wp = traces.column_indexOfColumn(labels[17]);
         int wq = traces.column_indexOfColumn(labels[6]);
         int i = traces.column_indexOfColumn(labels[5]);
         int ir = traces.column_indexOfColumn(labels[22]);
         int index = -9999;
         
         // The new column index is used only when needVelocity is true; otherwise index stays at
         // its placeholder and is never written.
         if (needVelocity)
            index = traces.column_append(labels[38], DataType.Int);

         
         Table_Abstract shots = context.shotTable();
         HashMap_Integer hi = context.shotIndex();
         int ix1 = shots.column_indexOfColumn(labels[32]);
         int iy1 = shots.column_indexOfColumn(labels[13]);
         int if1 = shots.column_indexOfColumn(labels[27]);
         
         Table_Abstract receivers = context.receiverTable();
         HashMap_Integer hj = context.receiverIndex();
         int ix2 = receivers.column_indexOfColumn(labels[32]);
         int iy2 = receivers.column_indexOfColumn(labels[13]);
         int if2 = receivers.column_indexOfColumn(labels[42]);
         
         int maxOffset = 0;
         int minOffset = Integer.MAX_VALUE;
         
         for(long n=0;n<traces.rowCount();n++)
         {
            int ii = traces.getInt(n,i);
            int jj = traces.getInt(n,ir);
            
            if (!monitorOK) break;
            // A trace whose shot or receiver key is not in the index gets no bin, fold count or
            // velocity cell, and its existing values stay untouched.
            if (hi.containsKey(ii) && hj.containsKey(jj)) 
            {
               int r1 = hi.get(ii);
               int r2 = hj.get(jj);

               double x1 = shots.getDouble(r1,ix1);
               double y1 = shots.getDouble(r1,iy1);
               
               boolean f1 = shots.getBool(r1,if1);
               
               double x2 = receivers.getDouble(r2,ix2);
               double y2 = receivers.getDouble(r2,iy2);
               
               boolean f2 = receivers.getBool(r2,if2);

               // Binning uses the source-receiver midpoint. For shot (0,0) and receiver (300,400),
               // the midpoint is (150,200).
               double x = 0.5*(x1+x2);
               double y = 0.5*(y1+y2);
               double dx = (x2-x1);
               double dy = (y2-y1);
               
               // Offset is the truncated distance, with a small term added under the root. The
               // same pair gives sqrt(250000.001), which truncates to 500.
               int offset = (int)(Math.sqrt(0.001+dx*dx+dy*dy));
               maxOffset = Math.max(maxOffset,offset);
               minOffset = Math.min(minOffset,offset);
               
               // Setting the world location updates the grid's P and Q fields, which are then
               // stored as the trace's bin indices.
               grid.setWorldLocation(x,y);
               
               traces.putInt(n,wp,grid.P);
               traces.putInt(n,wq,grid.Q);
               
               // A trace is binned even when its shot or receiver flag is set, but it adds to fold
               // only when neither flag is set.
               boolean rejectFold = f1||f2;
               if (!rejectFold)
               {
                  try
                  {
                     // A midpoint outside the fold grid throws here. Such traces are counted in p,
                     // and only the first nine stack traces are printed.
                     fold.setWorldLocation(x,y);
                     grd1[fold.R][fold.S] += 1.0f;
                  }
                  catch(Exception e)
                  {
                     p++;
                     if (p<10)
                        e.printStackTrace();
                  }
               }
               
               if (needVelocity)
               {
                  int k = vModel.indexOf(x,y);
                  traces.putInt(n,index,k);
               }
               
               // The bar is updated only every 100,000 rows, and only on kept traces, to limit
               // repaint cost. For example, at row 300,000 the value is 300.
               if (n % 100000 == 0)
               {
                  progressBar.setValue((int)(n/1000));
                  progressBar.paintImmediately(0,0,1200,25);
               }
            }
            if (!monitorOK) break;
         } // for n.
         progressBar.setValue(0);
         
         // Trace bins are saved before the parameters and fold file, so they persist even if the
         // file step fails.
         traces.saveCurrentSection();
         
         ParameterTree tree = context.parameters();
         tree.string_put(labels[15],Integer.toString(maxOffset));
         context.parameters().string_put(labels[24],Integer.toString(minOffset));
         context.saveParameters();
         
         // Converts bin area to square kilometres, or square miles when units are feet. For
         // example, 25 by 25 metre bins give 0.025*0.025 = 0.000625 per bin.
         double foldScale = grid.inlineBinSize()/1000.0*
               (grid.crosslineBinSize()/1000.0);

         if (context.units_feet())
            foldScale = grid.inlineBinSize()/5280.0*
                  (grid.crosslineBinSize()/5280.0);

         String binTimeFile = context.projectPath() + "" + labels[21]; 
         BufferedWriter writer = null;

         try
         {
            writer = new BufferedWriter(new FileWriter(binTimeFile));
            writer.write(labels[10]);
            writer.write(Integer.toString(shots.row_count()));
            writer.newLine();
            writer.write(labels[4]);
            writer.write(Integer.toString(receivers.row_count()));
            writer.newLine();
            writer.write(labels[29]);
            writer.newLine();
            
            boolean condition = true;
            int total = 1;

            // Writes one line per fold level 1, 2, 3 and so on, with the count of bins at or above
            // that level and their area. Fold values are whole counts, so value > total-0.5 means
            // fold ≥ total.
            while(condition)
            {
               int count = 0;
               float threshold = total-0.5f;
               
               for(p=0;monitorOK && p<grd1.length;p++)
                  for(int q=0;monitorOK && q<grd1[p].length;q++)
                  {
                     float value = grd1[p][q];
                     if (value > threshold) count++;
                  }

               double area = count*foldScale;
               String outs = String.format(
                     labels[39],total,count,(float)area);
               writer.write(outs);
               writer.newLine();

               // The area for fold one or more is truncated to three decimals before storing. For
               // example, 0.6257 becomes 625.7, then 625, then 0.625.
               if (total==1)
               {
                  area = (int)(1000*area);
                  area = area/1000.0;

                  ParameterTree tree2 = context.parameters();
                  tree2.string_put(
                        labels[0],Double.toString(area));
                  context.saveParameters();
               }

               total++;
               // The loop ends after the first level with no bins, and that zero line is still
               // written.
               condition = count>=1;
               
               if (!monitorOK) break;
            } // while
         } // try.
         catch(Exception e) { e.printStackTrace(); }

         try { if (writer != null) { writer.flush(); writer.close(); } }
         catch(Exception e) { ExceptionMonitor.add(e); }
         
         if (userInteractive) 
            JOptionPane.showMessageDialog(
                  null,labels[14]," ",JOptionPane.INFORMATION_MESSAGE);

         // Notifies the listener once, then drops the reference so later applies send nothing.
         if (listenerRef != null) 
            listenerRef.get().onApply(this);
         listenerRef = null;
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   } // rebin


   /**
    * Estimates the average position change per key step between gather rows with equal times, then
    * refines it by discarding outlying steps. The means and their magnitudes are only printed.
    */
   protected void estimateVelocity()
   {
      boolean monitorOK = !RefractionFlags.state.stopRequested();
      
      try
      { 
         RefractionContext context = RefractionContext.getInstance();

         JDBC_DatabaseConnection db = context.database();
         String tblName = labels[2];
         Table_Abstract gathers = db.readTable(labels[18],tblName,Pecos.B);
         
         System.out.println(labels[40] + gathers.row_count());

         int iTime = gathers.column_indexOfColumn(labels[34]);
         int iKey = gathers.column_indexOfColumn(labels[31]);
         int iX = gathers.column_indexOfColumn(labels[32]);
         int iY = gathers.column_indexOfColumn(labels[13]);

         // Each row is compared with at most the next ten rows, and a key difference from 1 to 9
         // is accepted.
         final int MAX_OFFSET = 10;

         double dxMean = 0;
         double dyMean = 0;
         double dxSum = 0;
         double dySum = 0;
         // The tiny starting weight keeps the mean at zero, not NaN, when no pair qualifies.
         double dwSum = 1e-20;

         for(int i=0;monitorOK && i<gathers.row_count();i++)
         { 
            double x1 = gathers.getDouble(i,iX);
            double y1 = gathers.getDouble(i,iY);
            double t1 = gathers.getInt(i,iTime);
            int k = gathers.getInt(i,iKey);

            int j2 = Math.min(i+MAX_OFFSET,gathers.row_count()-1);


            for(int j=i+1;monitorOK && j<=j2;j++)
            { 
               double t2 = gathers.getInt(j,iTime);

               if (t1 == t2)
               {
                  int l = gathers.getInt(j,iKey);
                  int kl = l-k;
                  
                  if (kl >= 1 && kl < MAX_OFFSET) 
                  {
                     double x2 = gathers.getDouble(j,iX);
                     double y2 = gathers.getDouble(j,iY);
   
                     // The displacement is divided by the key difference to give a per-step value.
                     // For example, a difference of 90 in x over keys 3 and 6 gives 30.
                     double dx = (x2-x1)/(l-k);
                     double dy = (y2-y1)/(l-k);
    
                     dxSum += dx;
                     dySum += dy;
                     dwSum++;
                  }
               }
            }

            if (!monitorOK) break;
         }

         dxMean = dxSum/dwSum;
         dyMean = dySum/dwSum;

         System.out.println(labels[33] + dxMean);
         System.out.println(labels[30] + dyMean);

         double vMean = Math.sqrt(dxMean*dxMean+dyMean*dyMean);
         System.out.println(labels[20] + vMean);

         final double SCALAR = 0.2;
         
         // Second-pass window is 20% of each mean component. For means of 50 and -20, the windows
         // are 10 and 4, so a step (55,-22) is kept and (62,-20) is rejected.
         double dx = SCALAR*Math.abs(dxMean);
         double dy = SCALAR*Math.abs(dyMean);

         dxSum = 0;
         dySum = 0;
         dwSum = 1e-20;

         for(int i=0;monitorOK && i<gathers.row_count();i++)
         { 
            double x1 = gathers.getDouble(i,iX);
            double y1 = gathers.getDouble(i,iY);
            double t1 = gathers.getInt(i,iTime);
            int k = gathers.getInt(i,iKey);

            int j2 = Math.min(i+MAX_OFFSET,gathers.row_count()-1);

            for(int j=i+1;monitorOK && j<=j2;j++)
            { 
               double t2 = gathers.getInt(j,iTime);

               if (t1 == t2)
               {
                  int l = gathers.getInt(j,iKey);
                  int kl = l-k;
                  
                  if (kl >= 1 && kl < MAX_OFFSET) 
                  {
                     double x2 = gathers.getDouble(j,iX);
                     double y2 = gathers.getDouble(j,iY);
   
                     double dxs = (x2-x1)/(l-k);
                     double dys = (y2-y1)/(l-k);
    
                     double ddx = Math.abs(dxs - dxMean);
                     double ddy = Math.abs(dys - dyMean);
                     
                     // Both components must fall strictly inside the window, so a zero mean
                     // component gives a zero window that rejects every pair.
                     if (ddx < dx && ddy < dy)
                     {
                        dxSum += dxs;
                        dySum += dys;
                        dwSum++;
                     }
                  }
               }
            }

            if (!monitorOK) break;

         }

         dxMean = dxSum/dwSum;
         dyMean = dySum/dwSum;

         System.out.println(labels[41] + dxMean);
         System.out.println(labels[25] + dyMean);

         vMean = Math.sqrt(dxMean*dxMean+dyMean*dyMean);
         System.out.println(labels[26] + vMean);

         // Direction of the refined mean step in radians, measured from the x axis.
         double azi = Math.atan2(dyMean,dxMean);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   /**
    * Dispatches by event source: the timer, velocity, statistics, apply and cancel buttons.
    */
   @Override
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         if (event.getSource() == timer)
         {
            System.out.println(labels[1]);
            tickCount++;
            
            // The first tick only prints. Waiting for the second gives the panel time to be shown
            // before the long rebin starts.
            if (tickCount==2)
            {
               timer.stop(); // once only.
               System.out.println(labels[11]);
               rebin(false);
            }
         }
         else if (event.getSource() == velocityButton)
         {
            estimateVelocity();
         }
         else if (event.getSource() == statsButton)
         {
            computeStatics();
         }
         else if (event.getSource() == applyButton)
         {
            rebin(true);
            // The broadcast follows rebin, so other parts are told only after traces and files are
            // written.
            if (standalone) Messenger.broadcast(Messenger.Message.Rebinned,null,null);
         }
         else if (event.getSource() == cancelButton)
         {
            // Cancel only notifies the listener; binGrid edits are not copied back anywhere.
            if (listenerRef != null) 
               listenerRef.get().onClose(this);
         }
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }
   
   /**
    * Callbacks for the panel's owner. onApply comes from rebin and onClose from the cancel button.
    */
   public interface PanelListener
   {
      void onClose(RefractionPanel source);
      void onApply(RefractionPanel source);
   }
   
   /**
    * Text entries indexed by position throughout the class for labels, column names, layout
    * constraints, messages and file names; filled once by the static initializer.
    */
   static private final String[] labels;
   // decodes the packed label table
   static {
      final String[] ss = new String[43];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char partLength = '\n';
      int pos = -1;
      outer:
      while (true) {
         int seed = 63;
         ++pos;
         String part = packed.substring(pos, pos + partLength);
         int stage = -1;
         while (true) {
            char[] chars = part.toCharArray();
            for (int k = 0; k < chars.length; k++) {
               int key;
               // Each character is XORed with the current seed combined with one of seven fixed
               // values chosen by its position modulo seven. Each result is stored in order in ss.
               switch (k % 7) {
               case 0:
                  key = 114;
                  break;
               case 1:
                  key = 35;
                  break;
               case 2:
                  key = 103;
                  break;
               case 3:
                  key = 110;
                  break;
               case 4:
                  key = 75;
                  break;
               case 5:
                  key = 123;
                  break;
               default:
                  key = 92;
                  break;
               }
               chars[k] = (char) (chars[k] ^ (seed ^ key));
            }
            String decoded = new String(chars).intern();

            ss[count++] = decoded;
            pos += partLength;
            if (stage == 0) {
               if (pos >= packedLength) {
                  break outer;
               }
               partLength = packed.charAt(pos);
            } else {
               if (pos < packedLength) {
                  partLength = packed.charAt(pos);
                  continue outer;
               }
               packed = "";
               packedLength = "".length();
               partLength = '\b';
               pos = -1;
            }
            seed = 89;
            ++pos;
            part = packed.substring(pos, pos + partLength);
            stage = 0;
         }
      }

      labels = ss;
   }

   private static final Exception wrapException(final Exception e)
   {
      return e;
   }

}
