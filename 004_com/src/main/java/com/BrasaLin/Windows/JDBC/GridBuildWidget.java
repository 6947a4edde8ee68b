/*
 * Builds a 2-D count grid from trace-table rows and publishes it to listeners. The user sets a
 * minimum and a maximum offset and can tick a sparse filter. Pressing the run button creates a
 * fresh ContourGrid from RefractionContext and scans the context's trace table with the inner
 * GridAccumulator. For each qualifying row, the accumulator adds one to the cell under that row's
 * midpoint, and the widget broadcasts once the scan ends. Progress from the scan arrives through
 * setPercentDone. getGrid hands the grid out only while the enable box is ticked, and toggling
 * that box also broadcasts so listeners can query it again.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableProcessor;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class GridBuildWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
{
  /**
   * Listeners get this widget as sender and null as data, so they must call getGrid to learn the
   * current grid or null.
   */
  protected GenericObjectListener broadcaster = new GenericObjectListener();

  protected JCheckBox enableCheck = new JCheckBox(GridBuildWidget.strings[5]);

  protected JTextField minField = new JTextField("");
  protected JTextField maxField = new JTextField(GridBuildWidget.strings[0]);

  protected JCheckBox filterCheck = new JCheckBox(GridBuildWidget.strings[3]);

  protected JProgressBar progressBar = new JProgressBar();
  protected JButton runButton;

  /**
   * Holds the last grid built by runScan; unticking the enable box leaves it here, and getGrid
   * merely stops returning it.
   */
  protected ContourGrid grid;

  public GenericObjectListener getBroadcaster()
  {
    return broadcaster;
  }

  public GridBuildWidget()
  {
    super(LinearLayoutWidget.Direction.Vertical, 0, null);

    try
    {
      addComponent(enableCheck, 0);
      enableCheck.addActionListener(this);

      GridLayoutWidget gridWidget = createGridLayoutWidget(0, 0);
      gridWidget.addSimple(0, new JLabel(GridBuildWidget.strings[1]), minField);
      gridWidget.addSimple(1, new JLabel(GridBuildWidget.strings[2]), maxField);

      gridWidget.addSimple(2, new JLabel(" "), filterCheck);

      runButton = createButton(GridBuildWidget.strings[4], this, 0);

      addComponent(progressBar, 0);
      // The range 0..1000 matches setPercentDone, which multiplies a 0-100 percentage by 10.
      progressBar.setMaximum(1000);
      progressBar.setMinimum(0);
      addStretch(10);
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
  }

  @Override
  public void setPercentDone(double pcnDone)
  {
    try
    {
      if (progressBar != null)
      {
        // Example: 42.5 percent becomes bar value 425 of 1000, and the int cast drops any
        // remaining fraction.
        progressBar.setValue((int) (10 * pcnDone));
        // paintImmediately paints synchronously instead of queuing a repaint, so the bar updates
        // even while the event thread is busy inside runScan.
        progressBar.paintImmediately(0, 0, 777, 33);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void setMessage(String msg)
  {
  }

  // Returns the grid if the user has enabled inline-crossline-offset binning, else returns null
  public ContourGrid getGrid()
  {
    try
    {
      // When unticked, no grid is returned even after a scan; when ticked before any scan, the
      // result is null because grid is still unset.
      if (enableCheck.isSelected())
      {
        return grid;
      }
      else
      {
        return null;
      }
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
    return null;
  }

  protected void runScan()
  {
    try
    {
// Make a new Grid variable by issuing RefractionContext.getContext().getNewContourGrid() and pass it to the processor below so it can fill/populate the grid.
      grid = RefractionContext.getContext().getNewContourGrid();
      // Ticking the box before the scan lets getGrid return the new grid when listeners query it
      // after the broadcast below; setSelected fires no action event, so no extra broadcast
      // happens here.
      enableCheck.setSelected(true);
      double MIN_OFFSET = Tools_Widget.extractDouble(minField, 0.0, 0.0, 100000.0);
      // The maximum's limits are derived from the minimum: with a minimum of 500, the arguments
      // passed are 501 and 100500.
      double MAX_OFFSET = Tools_Widget.extractDouble(maxField, 30000.0, MIN_OFFSET + 1, MIN_OFFSET + 100000);

      // The grid is passed by reference, so the accumulator's increments land in the same object
      // that getGrid later returns.
      GridAccumulator processor = new GridAccumulator(MIN_OFFSET, MAX_OFFSET, filterCheck.isSelected(), grid);
      ITraceTable tt = RefractionContext.getContext().getTraceTableScanner().traceTable();
      processor.scan(tt, this);
      // The bar is reset only after scan returns.
      progressBar.setValue(0);

      broadcaster.broadcast(this, null);  // Broadcast to anyone interested in our grid being available or not
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
  }

  @Override
  public void actionPerformed(ActionEvent ae)
  {
    try
    {
      if (ae.getSource() == runButton)
      {
        runScan();
      }
      else if (ae.getSource() == enableCheck)
      {
        // Broadcast to anyone interested in our grid being available or not
        broadcaster.broadcast(this, null);  
      }
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
  }

  public void handleGenericObjectListener(Object sender, Object data)
  {
  }

  /**
   * Scan callback that turns rows into per-cell counts; the constructor only stores its four
   * settings and finish does nothing, so all work happens in processRow.
   */
  protected class GridAccumulator extends TraceTableProcessor
  {
    protected double lowerBound;
    protected double upperBound;

    protected ContourGrid histogramGrid;

    protected boolean skipSparse;

    public GridAccumulator(double lower, double upper, boolean skip, ContourGrid hist)
    {
      try
      {
        lowerBound = lower;
        upperBound = upper;
        histogramGrid = hist;
        skipSparse = skip;
      }
      catch (Exception E)
      {
        ExceptionMonitor.add(E);
      }
    }

    @Override
    public void processRow() throws Exception
    {
      try
      {
        // The window is half-open: with bounds 0 and 30000, an offset of 30000 is skipped while
        // 29999.9 is counted.
        if (offsetDistance < lowerBound || offsetDistance >= upperBound) return;
        // When the filter box was ticked, rows whose valueFloat is below 1 are ignored.
        if (skipSparse && valueFloat < 1.0f) return;
// Since setWorldLocation is called each time, we can be sure that R and S will always be correctly set for the midX and midY
        histogramGrid.setWorldLocation(midX, midY);
        float[][] values = histogramGrid.getValues();
        int R = histogramGrid.R;
        int S = histogramGrid.S;
        // R and S are the row and column that setWorldLocation found; an index outside
        // 0..numInline()-1 or 0..numCrossline()-1 means the midpoint lies off the grid, so the row
        // is dropped instead of indexing out of bounds.
        if (R < 0) return;
        if (R >= histogramGrid.numInline()) return;
        if (S < 0) return;
        if (S >= histogramGrid.numCrossline()) return;
        // Each accepted row adds exactly one, so a cell's value is the number of rows whose
        // midpoint falls in it.
        values[R][S]++;
      }
      catch (Exception E)
      {
        ExceptionMonitor.add(E);
      }
    }

    @Override
    public void finish() throws Exception
    {
    }
  }

  // Decodes the widget's text table at class load.
  private static final String[] strings;
  static {
    String[] decoded = new String[6];
    int decodedIndex = 0;
    String encodedSet = "";
    int encodedSetIndex = encodedSet.length();
    char magicNumber = 5;
    int setIndex = -1;
    // Each pass takes the segment of magicNumber chars after setIndex and XORs each char with the
    // base value in length and a key that repeats every seven positions. The result is stored in
    // decoded in order, and the char right after a segment gives the next segment's length.
    outerwhile:
    while(true){
      int length = 64;
      setIndex++;
      String string = encodedSet.substring(setIndex, setIndex + magicNumber);
      int mode = -1;
      while(true){
        char[] charArray = string.toCharArray();
        for(int index =0, l = charArray.length; index < l; index++){
          charArray[index] = (char)(charArray[index] ^ length ^ ((index % 7 == 0 ? 83 : 0) | (index % 7 == 1 ? 51 : 0) | (index % 7 == 2 ? 92 : 0) | (index % 7 == 3 ? 127 : 0) | (index % 7 == 4 ? 43 : 0) | (index % 7 == 5 ? 55 : 0) | (index % 7 == 6 ? 114 : 0)));
        }
        String decryptedString = String.valueOf(charArray).intern();
        switch (mode) {
          case 0:
            decoded[decodedIndex++] = decryptedString;
            setIndex += magicNumber;
            if (setIndex < encodedSetIndex) {
              magicNumber = encodedSet.charAt(setIndex);
            } else {
              break outerwhile;
            }
            break;
          default:
            decoded[decodedIndex++] = decryptedString;
            setIndex += magicNumber;
            if (setIndex < encodedSetIndex) {
              magicNumber = encodedSet.charAt(setIndex);
              continue outerwhile;
            } else {
              // When the current set is used up in the default branch, decoding moves to a second
              // set with its own starting segment length.
              encodedSet = "";
              encodedSetIndex = encodedSet.length();
              magicNumber = 16;
              setIndex = -1;
            }
            break;
        }
        // Segments after the first in a pass use a different base value.
        length = 104;
        setIndex++;
        string = encodedSet.substring(setIndex, setIndex + magicNumber);
        mode = 0;
      }
    }
    strings = decoded;
  }
}
