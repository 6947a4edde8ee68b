package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RefractionChartPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class TracePicker
   extends LinearLayoutWidget
   implements ActionListener, ListSelectionListener, ITraceTableScannerMonitor
{

   protected class TraceTableModel
      extends AbstractTableModel
   {
      public GatherScanner            scanner          = new GatherScanner();

      private static final String[] labels;

      static
      {
         /* Decode the packed label strings */
         String[] decoded = new String[11];
         int decodedCount = 0;
         String blob = "";
         int blobLength = "".length();
         char chunkLength = '\b';
         int position = -1;
         outer:
         while(true)
         {
            int seed = 6;
            position++;
            String chunk = blob.substring(position, position + chunkLength);
            int nextStage = -1;
            while(true)
            {
               int stage = nextStage;
               char[] chars = chunk.toCharArray();
               int charCount = chars.length;
               int index = 0;
               while(true)
               {
                  if(charCount <= index)
                  {
                     String value = new String(chars).intern();
                     switch(stage)
                     {
                        case 0:
                           decoded[decodedCount++] = value;
                           if((position += chunkLength) < blobLength)
                           {
                              chunkLength = blob.charAt(position);
                              break;
                           }
                           labels = decoded;
                           break outer;
                        default:
                           decoded[decodedCount++] = value;
                           if((position += chunkLength) < blobLength)
                           {
                              chunkLength = blob.charAt(position);
                              continue outer;
                           }
                           blob = "";
                           blobLength = "".length();
                           chunkLength = '\u0004';
                           position = -1;
                           break;
                     }
                     seed = 67;
                     position++;
                     chunk = blob.substring(position, position + chunkLength);
                     nextStage = 0;
                     break;
                  }
                  int key;
                  switch(index % 7)
                  {
                     case 0:
                        key = 23;
                        break;
                     case 1:
                        key = 3;
                        break;
                     case 2:
                        key = 14;
                        break;
                     case 3:
                        key = 68;
                        break;
                     case 4:
                        key = 94;
                        break;
                     case 5:
                        key = 72;
                        break;
                     default:
                        key = 98;
                        break;
                  }
                  chars[index] = (char)(chars[index] ^ (seed ^ key));
                  index++;
               }
            }
         }
      }

      public TraceTableModel()
      {

      }

      @Override
      public boolean isCellEditable(
         int row, 
         int column)
      {
         
         return false;
      }

      @Override
      public String getColumnName(int columnIndex)
      {
         try
         {
            if(columnIndex == 0) return labels[5];
            if(columnIndex == 1) return labels[2];
            if(columnIndex == 2) return labels[4];
            if(columnIndex == 3) return labels[9];
         }
         catch(Exception e)
         {
            ExceptionMonitor.add(e);
         }
         return labels[6];
      }

      @Override
      public int getRowCount()
      {
         return scanner.windows.size();
      }

      @Override
      public int getColumnCount()
      {
         return 4;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex)
      {
         try
         {
            if(rowIndex < 0 || rowIndex >= scanner.windows.size()) return labels[8];
            if(columnIndex == 0)
               return Integer.toString((int)(0.5f + scanner.windows.get(rowIndex).start));
            if(columnIndex == 1)
               return Integer.toString((int)(0.5f + scanner.windows.get(rowIndex).end));
            if(columnIndex == 2)
               return Integer.toString(scanner.windows.get(rowIndex).count);
            if(columnIndex == 3)
            {
               if(!scanner.splitSigns) return labels[10];
               if(scanner.windows.get(rowIndex).sign < 0) return labels[0];
               return labels[1];
            }
            return labels[3];
         }
         catch(Exception e)
         {
            ExceptionMonitor.add(e);
         }
         return labels[7];
      }


   }

   protected class GatherScanner
      extends TraceTableScanner
   {

      protected double       windowSize    = 100.0;

      public boolean         splitSigns    = false;
      public ArrayList<GatherWindow> windows       = new ArrayList<GatherWindow>();
      protected int          phase         = 0;

      protected double[]     shotProjections;
      protected double[]     receiverProjections;
      protected double       totalLength;

      private static final String[] columnNames;

      static
      {
         /* Decode the packed column names */
         String[] decoded = new String[2];
         int decodedCount = 0;
         String blob = "";
         int blobLength = "".length();
         char chunkLength = '\b';
         int position = -1;
         outer:
         while(true)
         {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            int charCount = chars.length;
            int seed = 125;
            int index = 0;
            while(true)
            {
               if(charCount <= index)
               {
                  decoded[decodedCount++] = new String(chars).intern();
                  if((position += chunkLength) < blobLength)
                  {
                     chunkLength = blob.charAt(position);
                     break;
                  }
                  columnNames = decoded;
                  break outer;
               }
               int key;
               switch(index % 7)
               {
                  case 0:
                     key = 45;
                     break;
                  case 1:
                     key = 91;
                     break;
                  case 2:
                     key = 24;
                     break;
                  case 3:
                     key = 32;
                     break;
                  case 4:
                     key = 104;
                     break;
                  case 5:
                     key = 92;
                     break;
                  default:
                     key = 126;
                     break;
               }
               chars[index] = (char)(chars[index] ^ (seed ^ key));
               index++;
            }
         }
      }

      protected double[] projectTable(
         double azimuth,
         Table_Abstract table)
      {
         try
         {
            int count = table.row_count();
            double[] values = new double[count];
            int xColumn = table.column_indexOfColumn(columnNames[1]);
            int yColumn = table.column_indexOfColumn(columnNames[0]);
            for(int index = 0; index < count; index++)
            {
               double x = table.getDouble(index, xColumn);
               double y = table.getDouble(index, yColumn);
               values[index] = x * Math.cos(azimuth) + y * Math.sin(azimuth);
            }
            return values;
         }
         catch(Exception e)
         {
            ExceptionMonitor.add(e);
         }
         return null;
      }

      /**
       * Scans the project's trace table in three passes: the first finds the largest trace offset,
       * the second counts the traces of each window and the third stores the trace indices of each window.
       * @param monitor ITraceTableScannerMonitor - Monitor that receives the scan progress.
       * @param forcedSize double - Requested window size, at least 10.
       */
      public void scan(
         ITraceTableScannerMonitor monitor,
         double forcedSize)
      {
         try
         {
            windows.clear();
            windowSize = Math.max(10.0, forcedSize);

            /* Get the current trace table */
            RefractionProject projectRef = RefractionProject.getInstance();
            ITraceTable traceTable = projectRef.getTraceData().traceTable();
            
            double azimuth = DataRangeLoader.getAzimuth();
            shotProjections = projectTable(
                        azimuth,
                        projectRef.shotTable());
            receiverProjections = projectTable(
                        azimuth,
                        projectRef.receiverTable());

            phase = 0;
            totalLength = 0.0;

            /* Call the scan function specifying the trace table and montior */
            scanTraces(traceTable, monitor);

            phase = 1;
            totalLength += windowSize;
            for(int windowIndex = 0, windowCount = (int)(totalLength / windowSize); windowIndex < windowCount; windowIndex++)
            {
               GatherWindow window = new GatherWindow();
               window.start = windowIndex * windowSize;
               window.end = window.start + windowSize;
               windows.add(window);

               if(splitSigns)
               {
                  window = new GatherWindow();
                  window.sign = -1;
                  window.start = windowIndex * windowSize;
                  window.end = window.start + windowSize;
                  windows.add(window);
               } 
            }

            /* Call the scan function specifying the trace table and montior */
            scanTraces(traceTable, monitor);

            for(GatherWindow window : windows)
            {
               if(window.count > 0)
               {
                  window.times = new long[window.count];
               }
               window.count = 0;
            } 

            phase = 2;
            scanTraces(traceTable, monitor);
         }
         catch(Exception e)
         {
            ExceptionMonitor.add(e);
         }
      }

      /**
       * Processes the current trace of the scan according to the active phase.<br/>
       * When signs are split, every window is followed by its negative counterpart, which receives the
       * traces whose receiver projection lies below the shot projection.
       * 
       * @throws Exception
       */
      @Override
      public void processTrace() throws Exception
      {
         try
         {
            if(phase == 0)
            {
               totalLength = Math.max(totalLength, traceOffset);
            }
            else
            {
               int windowIndex = (int)(traceOffset / windowSize);
               GatherWindow window = windows.get(windowIndex);
               if(splitSigns)
               {
                  windowIndex *= 2;
                  if(receiverProjections[receiverIndex] - shotProjections[shotIndex] < 0.0)
                     windowIndex++;
                  window = windows.get(windowIndex);
               }

               if(phase == 1)
               {
                  window.count++;
               }
               else
               {
                  if(window.count < window.times.length)
                  {
                     window.times[window.count] = traceIndex;
                     window.count++;
                  }
               }
            }
         }
         catch(Exception e)
         {
            ExceptionMonitor.add(e);
         }
      }

      @Override
      public void finishScan() throws Exception
      {
         /* doNothing */
      } 

   }

   protected class GatherWindow
   {
      public int    sign  = 1;

      public int    count = 0;

      public long[] times;

      public double start;
      public double end;
   }

   protected TraceTableModel model = new TraceTableModel();

   protected JTextField     offsetField = new JTextField(labels[6]);

   protected JCheckBox   checkBox = new JCheckBox(labels[0]);

   protected JButton     applyButton = new JButton(labels[9]);

   protected JProgressBar   progressBar = new JProgressBar();
   

   protected JButton   nextButton = new JButton(labels[8]);

   protected JButton   previousButton = new JButton(labels[12]);

   protected boolean ignoreSelection = true;
   
   protected boolean broadcastMode = false;


   protected RefractionChartPanel tableView = new RefractionChartPanel();

   protected Ensemble     ensemble = new Ensemble();

   private static final String[] labels;

   static
   {
      /* Decode the packed label strings */
      String[] decoded = new String[13];
      int decodedCount = 0;
      String blob = "";
      int blobLength = "".length();
      char chunkLength = '\u0011';
      int position = -1;
      outer:
      while(true)
      {
         int seed = 123;
         position++;
         String chunk = blob.substring(position, position + chunkLength);
         int nextStage = -1;
         while(true)
         {
            int stage = nextStage;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int index = 0;
            while(true)
            {
               if(charCount <= index)
               {
                  String value = new String(chars).intern();
                  switch(stage)
                  {
                     case 0:
                        decoded[decodedCount++] = value;
                        if((position += chunkLength) < blobLength)
                        {
                           chunkLength = blob.charAt(position);
                           break;
                        }
                        labels = decoded;
                        break outer;
                     default:
                        decoded[decodedCount++] = value;
                        if((position += chunkLength) < blobLength)
                        {
                           chunkLength = blob.charAt(position);
                           continue outer;
                        }
                        blob = "";
                        blobLength = "".length();
                        chunkLength = '\n';
                        position = -1;
                        break;
                  }
                  seed = 90;
                  position++;
                  chunk = blob.substring(position, position + chunkLength);
                  nextStage = 0;
                  break;
               }
               int key;
               switch(index % 7)
               {
                  case 0:
                     key = 75;
                     break;
                  case 1:
                     key = 100;
                     break;
                  case 2:
                     key = 75;
                     break;
                  case 3:
                     key = 121;
                     break;
                  case 4:
                     key = 83;
                     break;
                  case 5:
                     key = 77;
                     break;
                  default:
                     key = 15;
                     break;
               }
               chars[index] = (char)(chars[index] ^ (seed ^ key));
               index++;
            }
         }
      }
   }
   
   /**
    * Returns the GenericObjectListener of this {@link TracePicker} object. <br/>
    * It is notified when the selected window of traces changes.
    * @return GenericObjectListener
    */
   public GenericObjectListener getListener()
   {
      return listener;
   }

   protected GenericObjectListener listener = new GenericObjectListener();

   /**
    * Gets the ensemble that receives the traces of the selected window. <br/>
    * @return Ensemble
    */
   public Ensemble getEnsemble()
   {
      return ensemble;
   }

   public TracePicker(
      boolean useNavigation,
      boolean broadcast)
   {
      super(Direction.Vertical, 0, null);
      this.ignoreSelection = true;

      try
      {
         broadcastMode = broadcast;
         //
         // All the rudimentary properties are displayed at the top.
         //
         GridLayoutWidget optionLayout = createGridLayoutWidget(0, labels[5], 0);
         int row = 0;
         optionLayout.addSimple(row++,
            new JLabel(labels[3]),
            this.offsetField);
         optionLayout.addSimple(row++, this.checkBox, new JLabel(labels[1]));
         optionLayout.addSimple(row++, this.applyButton, this.progressBar);
         this.progressBar.setMaximum(100);
         if(useNavigation)
         {
            optionLayout = createGridLayoutWidget(0, labels[11], 0);
            row = 0;
            optionLayout.addSimple(row++, 
               this.previousButton, 
               this.nextButton);
                  this.nextButton.addActionListener(this);
            this.previousButton.addActionListener(this);
         }

         this.applyButton.addActionListener(this);
         //
         // The remainder of the dialog is the actual table view.
         // It only allows single selection.
         //
         tableView.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         tableView.getTable().getSelectionModel().addListSelectionListener(this);
         tableView.getTable().setModel(model);

         addComponent(tableView, 10);

         /* Update the font size of the widget */
         Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      }

      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   /**
    * Reacts to a change of the selected window: in broadcast mode only the listeners are notified,
    * otherwise the traces of the selected window are loaded. <br/>
    * This function overrides {@link ListSelectionListener#valueChanged(ListSelectionEvent)}.
    * @param e ListSelectionEvent - Provided event object for the selection change operation.
    */
   public void valueChanged(ListSelectionEvent e)
   {
      try
      {

         if(ignoreSelection) return;
         if(e.getSource() != tableView.getTable().getSelectionModel())
            return;
         if(ignoreSelection) return;
         
         if(broadcastMode)
         {
            this.listener.broadcast(this, null);
            return;
         }
         refreshTraces();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   /**
    * Refreshes the current trace window for this TracePicker. Unless in broadcast mode, this function calls the 
    * {@link #loadTraces(Ensemble, boolean)} function with a true setting for the broadcast. 
    */
   public void refreshTraces()
   {
      try
      {
         if(broadcastMode) return;
         loadTraces(ensemble, true);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   /**
    * Loads the traces of the selected window into the given ensemble and sorts them. Optionally broadcasts
    * the change to the listeners.
    * @param selectEnsemble Ensemble - Provided ensemble reference.
    * @param broadcast boolean - If true will enable broadcast to listeners.
    */
   public void loadTraces(
      Ensemble selectEnsemble,
      boolean broadcast)
   {
      try
      {
         int selected = tableView.getTable().getSelectedRow();
         int rowCount = model.scanner.windows.size();
         selectEnsemble.clearTraces(false);
         if(selected < 0 || selected >= rowCount)
            return;

         GatherWindow window = model.scanner.windows.get(selected);
         RefractionProject project = RefractionProject.getInstance();
         project.ensemble_Indices(selectEnsemble, window.times, window.count, true);
         selectEnsemble.sortInt(
            0,
            labels[2],
            labels[7],
            labels[10],
            labels[4]);
         if(broadcast)
            this.listener.broadcast(this, null);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public void setPercentDone(double x)
   {
      try
      {
         progressBar.setValue((int)x);
         progressBar.paintImmediately(0, 0, 600, 30);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   public void setMessage(String message)
   {
      /* doNothing */
   }

   /**
    * Rescans the trace table with the window size and sign option entered by the user. <br/>
    * Afterwards the first window is selected and its traces are loaded.
    */
   public void rescan()
   {
      try
      {
         this.ignoreSelection = true;
         int width = Tools_Widget.extractInteger(
            this.offsetField,
            50,
            1,
            5000);
         this.model.scanner.splitSigns = this.checkBox.isSelected();
         this.model.scanner.scan(this, width);
         this.progressBar.setValue(0);
         this.model.fireTableStructureChanged();
         this.progressBar.setValue(0);
         this.model.fireTableStructureChanged();
         this.tableView.getTable().setRowSelectionInterval(
            0,
            0);
         this.ignoreSelection = false;
         refreshTraces();
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   /**
    * Selects the next window of traces in the table. <br/>
    * @param doBroadcast boolean - true if the broadcast/load function should be called.
    */
   public void selectNext(boolean doBroadcast)
   {
      try 
      {
         int rowCount = model.scanner.windows.size();
         if (rowCount < 1)
            return;

         int currentRow = this.tableView.getTable().getSelectedRow();
         if(currentRow >= rowCount - 1)
            return;
         ignoreSelection = true;
         this.tableView.getTable().setRowSelectionInterval(
            currentRow + 1,
            currentRow + 1);
         ignoreSelection = false;
         if(doBroadcast)
            refreshTraces();
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   /**
    * Selects the previous window of traces in the table. <br/>
    * @param doBroadcast boolean - true if the broadcast/load function should be called.
    */
   public void selectPrevious(boolean doBroadcast)
   {
      try
      {
         int rowCount = model.scanner.windows.size();
         if (rowCount < 1)
            return;

         int currentRow = this.tableView.getTable().getSelectedRow();
         if(currentRow < 1)
            return;

         ignoreSelection = true;
         this.tableView.getTable().setRowSelectionInterval(
            currentRow - 1,
            currentRow - 1);
         ignoreSelection = false;
         if(doBroadcast
            )
            refreshTraces();
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   /**
    * Handles the apply, previous and next buttons of this window. <br/>
    * This  function overrides {@link ActionListener#actionPerformed(ActionEvent)}.
    * @param e ActionEvent - event of the pressed button.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {

      try
      {
         if(e.getSource() == this.applyButton)
         {
            rescan();
            return;
         }
         if(e.getSource() == this.previousButton)
         {
            selectPrevious(true);
            return;
         }
         if(e.getSource() == this.nextButton)
         {
            selectNext(true);
            return;
         }
      }
      catch(Exception x)
      {
         ExceptionMonitor.add(x);
      }
   }
}
