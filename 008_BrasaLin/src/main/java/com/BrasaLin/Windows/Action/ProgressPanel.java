/*
 * Shows the progress of one ActionWorker: its task table on top, then a grid of status, stage,
 * sub-stage, count, time and progress-bar rows, then stop and close buttons. The owning dialog
 * calls refresh on each timer tick. refresh reads the worker's CancelState, redraws the table when
 * the worker has marked it changed, and copies messages, count, time and progress into the widgets
 * while the worker is alive. After the worker finishes, refresh resets the fields once. The
 * buttons forward straight to the worker, and the captions come from a static string table.
 */
package com.BrasaLin.Windows.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionWorker;
import com.BrasaLin.Action.CancelState;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ProgressPanel extends LinearLayoutWidget implements ActionListener
{
  protected TableWidget taskTable = new TableWidget();
  protected JProgressBar progressBar = new JProgressBar();
  protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
  protected JLabel stageLabel = new JLabel("", SwingConstants.CENTER);
  protected JLabel subStageLabel = new JLabel("", SwingConstants.CENTER);
  protected JLabel countLabel = new JLabel("", SwingConstants.CENTER);
  protected JLabel timeLabel = new JLabel("", SwingConstants.CENTER);
  protected JButton stopButton = new JButton(strings[6]);
  protected JButton closeButton = new JButton(strings[8]);
  /**
   * Makes the finish branch of refresh run only once, even though refresh can be called again
   * after the worker ends.
   */
  protected boolean finishedReported = false;
  /**
   * The worker is shared with the owning dialog; this panel only reads its state and forwards
   * button presses to it.
   */
  protected ActionWorker worker;

  public ProgressPanel(ActionWorker aWorker)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    try
    {
      worker = aWorker;

      addComponent(taskTable, 10);
      // The table uses the worker's own model, so new rows appear only when refresh fires the
      // change event.
      taskTable.getTable().setModel(aWorker.getTableModel());
      // With auto-resize off, columns are not squeezed to the visible width, so the minimum widths
      // set below hold.
      taskTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

      taskTable.getTable().getColumnModel().getColumn(aWorker.nameColumn).setMinWidth(180);
      taskTable.getTable().getColumnModel().getColumn(aWorker.messageColumn).setMinWidth(180);
      taskTable.getTable().getColumnModel().getColumn(aWorker.timeColumn).setMinWidth(130);
      taskTable.getTable().getColumnModel().getColumn(aWorker.statusColumn).setMinWidth(80);

      statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
      statusLabel.setForeground(Color.blue);
      progressBar.setMinimum(0);
      // A 0–1000 range lets refresh show progress in tenths.
      progressBar.setMaximum(1000);
      progressBar.setStringPainted(true);

      int currentRow = 0;
      int labelFill = 3;
      int labelAnchor = 4;
      double horizontalFill = 1;
      double verticalFill = 10;

      // Each grid row pairs a caption from the string table in column 0 with its value widget in
      // column 1, and currentRow moves down one per pair.
      GridLayoutWidget gridPanel = createGridLayoutWidget(3, null, 0);
      gridPanel.createLabel(strings[9], currentRow, 0, labelFill, labelAnchor);
      gridPanel.addComponent(statusLabel, currentRow, 1, horizontalFill, verticalFill);

      ++currentRow;
      gridPanel.createLabel(strings[0], currentRow, 0, labelFill, labelAnchor);
      gridPanel.addComponent(stageLabel, currentRow, 1, horizontalFill, verticalFill);

      ++currentRow;
      gridPanel.createLabel(strings[1], currentRow, 0, labelFill, labelAnchor);
      gridPanel.addComponent(subStageLabel, currentRow, 1, horizontalFill, verticalFill);

      ++currentRow;
      gridPanel.createLabel(strings[3], currentRow, 0, labelFill, labelAnchor);
      gridPanel.addComponent(countLabel, currentRow, 1, horizontalFill, verticalFill);

      ++currentRow;
      gridPanel.createLabel(strings[4], currentRow, 0, labelFill, labelAnchor);
      gridPanel.addComponent(timeLabel, currentRow, 1, horizontalFill, verticalFill);

      ++currentRow;
      gridPanel.createLabel(strings[5], currentRow, 0, labelFill, labelAnchor);
      gridPanel.addComponent(progressBar, currentRow, 1, horizontalFill, verticalFill);

      ++currentRow;
      Tools_FontChanger.changeSizeOfFont(gridPanel, 2, null, true);

      stopButton.addActionListener(this);
      closeButton.addActionListener(this);

      LinearLayoutWidget lowerPanel = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,
                                                                    3, null, 0);
      lowerPanel.addComponent(stopButton, 0);
      lowerPanel.addComponent(closeButton, 0);
      lowerPanel.addStretch(10);
    }
    catch (Exception err)
    {
      ExceptionMonitor.add(err);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Each button makes exactly one call on the worker, and how stopping or closing behaves is
      // up to the worker.
      if (e.getSource() == stopButton)
      {
        worker.stopAction();
        return;
      }
      if (e.getSource() == closeButton)
      {
        worker.closeAction();
        return;
      }
    }
    catch (Exception err)
    {
      ExceptionMonitor.add(err);
        return;
    }
  }

  public void refresh()
  {
    try
    {
      CancelState cancelState = worker.getCancelState();

      // Both buttons can be used only while the worker is alive, so both are disabled once it
      // ends.
      stopButton.setEnabled(worker.isAlive());
      closeButton.setEnabled(worker.isAlive());

      if (cancelState.isTableChanged())
      {
        // The flag is set through the shared CancelState and cleared here, so the table is redrawn
        // only when it has been marked again.
        worker.getTableModel().fireTableDataChanged();
        cancelState.setTableChanged(false);
      }

      if (worker.isAlive())
      {
        // Only message slots that hold a message overwrite their label; otherwise the label keeps
        // its last text.
        if (cancelState.hasMessage(0))
          statusLabel.setText(cancelState.getMessage(0));
        if (cancelState.hasMessage(2))
          stageLabel.setText(cancelState.getMessage(2));
        if (cancelState.hasMessage(3))
          subStageLabel.setText(cancelState.getMessage(3));
        countLabel.setText(cancelState.getCountText());
        timeLabel.setText(cancelState.getTimeText());
        if (cancelState.hasProgress())
        {
          // Progress is scaled by 10 and clamped to the bar's range. For example, 42.37 becomes
          // 423 and shows "42.3", -5 becomes 0, and 150 gives 1500, which is capped at 1000 and
          // shows "100.0".
          int rawValue = (int) (10.0 * cancelState.getProgress());
          int setValue = Math.max(rawValue, 0);
          setValue = Math.min(setValue, 1000);

          progressBar.setValue(setValue);
          progressBar.setString(Double.toString(setValue / 10.0) + "");
        }
      }
      else if (worker.isFinished() && (!finishedReported))
      {
        // The flag is set first, so later calls skip this block. The block logs the worker's
        // thread state, empties the bar and the stage, sub-stage and count labels, sets the final
        // status text and redraws the table, and it leaves the time label unchanged.
        finishedReported = true;
        Thread.State state = worker.getState();
        System.out.println(strings[7] + state.name());

        progressBar.setValue(0);
        stageLabel.setText("");
        subStageLabel.setText("");
        countLabel.setText("");
        statusLabel.setText(strings[2]);
        worker.getTableModel().fireTableDataChanged();
      }

    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      return;
    }
  }

  private static final String[] strings;

  // Decodes the panel's texts from two encoded parts, each split into length-prefixed segments.
  static
  {
    // The panel's ten captions and button texts are stored by index in the order they are decoded.
    String[] decoded = new String[10];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int segmentLength = 7;
    int key = 10;
    boolean lastPart = false;

    int position = -1;
    while (true)
    {
      // Moving position on before the substring skips the length character read at the end of the
      // previous pass, because the loop starts at -1.
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();

      for (int index = 0; index < chars.length; index++)
      {
        int mask;

        switch (index % 7)
        {
          case 0:
            mask = 120;
            break;
          case 1:
            mask = 53;
            break;
          case 2:
            mask = 92;
            break;
          case 3:
            mask = 108;
            break;
          case 4:
            mask = 80;
            break;
          case 5:
            mask = 13;
            break;
          default:
            mask = 94;
            break;
        }

        // The mask cycles through seven values by character index and is XORed together with the
        // current part's key.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }

      decoded[count++] = new String(chars).intern();

      position += segmentLength;
      // A character left after a segment sets the next segment's length; otherwise the first part
      // switches to the second, and the second ends the loop.
      if (position < encodedLength)
      {
        segmentLength = encoded.charAt(position);
        continue;
      }

      if (lastPart)
        break;

      // The second part uses its own key and first segment length.
      encoded = "";
      encodedLength = encoded.length();
      segmentLength = 16;
      key = 103;
      position = -1;
      lastPart = true;
    }

    strings = decoded;
  }
}
