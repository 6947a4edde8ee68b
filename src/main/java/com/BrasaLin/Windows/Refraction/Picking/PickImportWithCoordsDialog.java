/*
 * A modal dialog that either imports first-break picks from an ASCII file into a chosen
 * trace-table column or exports a column to a file. Rows are matched to traces in one of five
 * ways. Each import reads the file twice: the first pass counts rows per shot key into a map,
 * every entry is then allocated, and the second pass fills in receiver keys and pick values. A
 * TraceTable_Scanner_AsciiCoordImport then walks the table and writes the picks. Export hands a
 * file writer and flags to a TraceTable_Scanner_AsciiCoordExport instead. The dialog is itself the
 * monitor that the scanners report progress to.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_AsciiCoordExport;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_AsciiCoordImport;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;

/**
 * Listens to its own buttons and radio buttons through actionPerformed. As the scanner monitor, it
 * receives progress values in setPercentDone and messages in setMessage.
 */
public class PickImportWithCoordsDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor {

  /**
   * Chooses how file rows are keyed to traces. The value picks the import routine and the title,
   * and it sets exactly one of the five method flags passed to the export scanner.
   */
  public enum MethodIO {Coords, FFID, FFIDPointNumber,
                        CombinedLinePoint, LinePoint};

  /**
   * Opens m_pickAddDialog. When that dialog reports OK, a PickColumnAdded message is broadcast.
   */
  protected JButton m_btnAddVersion = new JButton("Add pick version");
  protected JButton m_btnOK = new JButton("Import");
  protected JButton m_btnCancel = new JButton("Close");
  protected FileWidget m_fileWidget;
  protected ComboStringListWrapper m_pickCombo = new ComboStringListWrapper();
  protected JProgressBar m_progress = new JProgressBar();
  protected JLabel m_progressLabel = new JLabel(" ");
  /**
   * Reset to false by showDialog and set to true only after an import or export returns true.
   * Callers read it after showDialog returns.
   */
  public boolean OK = false;

  /**
   * Fixed at construction. It selects export or import controls, the button text and the title,
   * and it decides which branch actionPerformed takes.
   */
  protected boolean m_export;
  /**
   * Used only in export mode. It sets the file label, and exportData writes a file only when it is
   * true.
   */
  protected boolean m_ascii;
  protected MethodIO m_method = MethodIO.Coords;

  /**
   * Exactly one radio is selected, because IncludeAll is selected at construction. exportData
   * turns the selection into the overwrite and exclude flags.
   */
  protected ButtonGroup m_exclusionGroup = new ButtonGroup();
  protected JRadioButton m_radioIncludeAll = new JRadioButton("Export all picks");
  protected JRadioButton m_radioOverwriteDead = new JRadioButton("Export (-9999) for dead shots and receivers");
  protected JRadioButton m_radioExcludeAll = new JRadioButton("Do not export dead shots and receivers, or null picks");

  /**
   * Shown only in import mode and selected by default. Its state is copied into each import
   * scanner's OverwriteValidPicks.
   */
  protected JCheckBox m_chkOverwriteValid = new JCheckBox("Overwrite valid (pick value > -9999) picks");

  /**
   * Builds the whole layout at once. Any exception is passed to ExceptionMonitor, so a failure
   * partway leaves a dialog with only the parts built so far.
   */
  public PickImportWithCoordsDialog(boolean export, MethodIO method, boolean ascii) {
    try {
      m_ascii = ascii;
      m_export = export;
      m_method = method;

      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

      // The pick column combo sits at the top in both modes. It stays empty until showDialog calls
      // loadColumns.
      LinearLayoutWidget sub = middle.createVertical(3, "Select pick column name", 0);
      sub.addComponent(m_pickCombo, 0);

      if(m_export) {
        if(m_ascii)
          m_fileWidget = new FileWidget(false,false, 3, "ASCII file name", null);
        else
          m_fileWidget = new FileWidget(false,false, 3, "Binary file name", null);
        // Set only for export, where the widget names a file to write. Import leaves the widget's
        // own default.
        m_fileWidget.OpenFile = false;

        middle.addComponent(m_radioIncludeAll, 0);
        middle.addComponent(m_radioOverwriteDead, 0);
        middle.addComponent(m_radioExcludeAll, 0);
        m_exclusionGroup.add(m_radioIncludeAll);
        m_exclusionGroup.add(m_radioOverwriteDead);
        m_exclusionGroup.add(m_radioExcludeAll);
        m_radioIncludeAll.addActionListener(this);
        m_radioOverwriteDead.addActionListener(this);
        m_radioExcludeAll.addActionListener(this);
        m_radioIncludeAll.setSelected(true);

        // All five MethodIO values are covered, so each export dialog gets a title.
        m_btnOK.setText("Export");
        if(m_method == MethodIO.Coords)
          setTitle("Export picks using coordinates");
        if(m_method == MethodIO.FFID)
          setTitle("Export picks using FFID/Channel");
        if(m_method == MethodIO.FFIDPointNumber)
          setTitle("Export picks using FFID/Receiver PointNumber");
        if(m_method == MethodIO.CombinedLinePoint)
          setTitle("Export picks using combined line/point");
        if(m_method == MethodIO.LinePoint)
          setTitle("Export picks using separate line/point");
      }
      else {
        // Import always uses the ASCII label, whatever the ascii flag holds, because every import
        // routine reads text lines.
        m_fileWidget = new FileWidget(false,false, 3, "ASCII file name", null);
        middle.addComponent(m_chkOverwriteValid, 0);
        m_chkOverwriteValid.setSelected(true);
        if(m_method == MethodIO.Coords)
          setTitle("Import picks using coordinates");
        if(m_method == MethodIO.FFID)
          setTitle("Import picks using FFID/Channel");
        if(m_method == MethodIO.FFIDPointNumber)
          setTitle("Import picks using FFID/Receiver PointNumber");
        if(m_method == MethodIO.CombinedLinePoint)
          setTitle("Import picks using combined line/point");
        if(m_method == MethodIO.LinePoint)
          setTitle("Import picks using separate line/point");
      }
      middle.addComponent(m_fileWidget, 0);

      // A maximum of 1000 lets setPercentDone show tenths of a percent, since it multiplies the
      // percent by 10.
      m_progress.setMaximum(1000);
      middle.addComponent(m_progress, 0);
      m_progress.setStringPainted(true);
      middle.addComponent(m_progressLabel,0);

      LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      bottom.addComponent(m_btnOK, 0);
      bottom.addComponent(m_btnCancel, 0);
      m_btnOK.addActionListener(this);
      m_btnCancel.addActionListener(this);

      bottom.addStretch(10);
      bottom.addComponent(m_btnAddVersion, 0);
      m_btnAddVersion.addActionListener(this);

      getContentPane().add(middle, BorderLayout.CENTER);
      getContentPane().add(bottom, BorderLayout.SOUTH);
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

      // Packs to the preferred size, then widens by 100 pixels to leave room for long file names
      // and labels.
      pack();
      setSize(getSize().width + 100, getSize().height);
      setLocationRelativeTo(null);
    }
    catch (Exception error) { ExceptionMonitor.add(error); }
  }

  /**
   * Clamps the percent to 0 through 99.99 before scaling. For example, 45.678 sets the bar to 456
   * with the text "45%", and 150 becomes 99.99, giving 999 and "99%". The bar never shows 100 from
   * here. The scans run inside actionPerformed on the event thread, so paintImmediately is needed
   * to redraw the bar while the scan is still running.
   */
  public void setPercentDone(double percent) {
    try {
      percent = Math.max(percent, 0.0);
      percent = Math.min(percent, 99.99);
      m_progress.setValue((int)(10 * percent));
      int p = (int) percent;
      m_progress.setString(Integer.toString(p) + "%");
      m_progress.paintImmediately(0,0, 500, 30);
    }
    catch(Exception error) { ExceptionMonitor.add(error); }
  }

  /**
   * Messages from scanners are accepted and ignored, because the body is empty.
   */
  public void setMessage(String message) {

  }

  /**
   * Fills the combo with the names the trace table returns for the "FBP_" argument. It runs on
   * every showDialog, so columns added since the last showing appear.
   */
  protected void loadColumns() {
    try {
      ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
      ArrayList<String> cols = table.columns("FBP_");
      m_pickCombo.setStringArray(cols);
    }
    catch(Exception error) { ExceptionMonitor.add(error); }
  }

  /**
   * The dialog is application modal, so setVisible blocks until the dialog is hidden or disposed.
   * OK is final by the time this method returns.
   */
  public void showDialog() {
    try {
      OK = false;
      loadColumns();
      this.setVisible(true);
      this.requestFocus();
    }
    catch(Exception error) { ExceptionMonitor.add(error); }
  }

  protected boolean dataOK() {
    return true;
  }

  /**
   * Maps scaled, rounded shot X/Y pairs to ShotCoordData. It is cleared at the start of each
   * coordinate import.
   */
  protected HashMap_Integers<TraceTable_Scanner_AsciiCoordImport.ShotCoordData> m_map = new HashMap_Integers<TraceTable_Scanner_AsciiCoordImport.ShotCoordData>();

  /**
   * Reads five columns per row: shot X, shot Y, receiver X, receiver Y and pick. It returns false
   * when the user cancels, the file is missing, the first row has the wrong column count, or
   * parsing throws. actionPerformed then keeps the dialog open.
   */
  protected boolean importDataCoords() {
    try {
      m_progressLabel.setText("Scanning binary file");
      m_progressLabel.paintImmediately(0, 0, 500, 20);
      m_map.clear();
      String pickCol = m_pickCombo.getSelectedString();

      int res;
           res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickCol + "?", "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
      // showConfirmDialog returns 0 only for OK. Cancel and closing the prompt both abort before
      // the file is read.
      if(res != 0)
        return false;

      String fileName = m_fileWidget.getText();
      // A missing file returns false without any message.
      if(!Tools_FileSystem.exists_file(fileName))
        return false;

      BufferedReader br = new BufferedReader(new FileReader(fileName));
      String line = br.readLine();
      boolean first = true;
      // Coordinates are divided by 3, or by 5 when the project uses feet, then rounded to integer
      // bins. Nearby shots therefore share a key. For example, sx = 1000.4 metres gives 0.5 +
      // 333.47 = 333.97, which is cast to 333. The cast truncates toward zero, so adding 0.5
      // rounds to nearest only for non-negative values. The same scalar is handed to the scanner.
      double scalar = 1.0 / 3.0;
      if(RefractionStaticsProject.singleton().units_feet())
        scalar = 1.0 / 5.0;
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        // Only the first line's column count is checked. A first line with five tokens that are
        // not numbers, such as a header, makes parseDouble throw, and the import returns false.
        if(first) {
          first = false;
          if(tokens.size() != 5) {
            JOptionPane.showMessageDialog(null, "ASCII file must have five columns","Cannot import picks",JOptionPane.ERROR_MESSAGE);
            br.close();
            return false;
          }
        }
        // After the first line, rows with any other token count are skipped silently in both
        // passes.
        if(tokens.size() == 5) {
          double sx = Double.parseDouble(tokens.get(0));
          double sy = Double.parseDouble(tokens.get(1));
          int isx = (int)(0.5 + scalar * sx);
          int isy = (int)(0.5 + scalar * sy);
          // Two shots that fall in the same bin share one entry, and their row counts add up. The
          // count is in place before allocate is called below, and allocate runs before any add.
          if(!m_map.containsKey(isx, isy))
            m_map.put(new TraceTable_Scanner_AsciiCoordImport.ShotCoordData(isx,isy), isx, isy);
          m_map.get(isx,isy).Count++;
        }
        line = br.readLine();
      }
      br.close();

      // An empty map only shows the message. The method carries on, and the scan still runs over
      // the table.
      if(m_map.size() < 1) {
        JOptionPane.showMessageDialog(null, "No valid data found in ASCII file","Cannot import picks",JOptionPane.ERROR_MESSAGE);
      }

      System.out.println("Finished first pass");

      for(TraceTable_Scanner_AsciiCoordImport.ShotCoordData sd : m_map.getValues())
        sd.allocate();

      // The second pass reopens the file and re-reads it from the start. The rows match the first
      // pass as long as the file is unchanged between passes.
      br = new BufferedReader(new FileReader(fileName));
      line = br.readLine();
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(tokens.size() == 5) {
          double sx = Double.parseDouble(tokens.get(0));
          double sy = Double.parseDouble(tokens.get(1));
          double rx = Double.parseDouble(tokens.get(2));
          double ry = Double.parseDouble(tokens.get(3));
          double pick = Double.parseDouble(tokens.get(4));
          int isx = (int)(0.5 + scalar * sx);
          int isy = (int)(0.5 + scalar * sy);
          // Receiver coordinates are binned with the same scalar and rounding as the shot.
          int irx = (int)(0.5 + scalar * rx);
          int iry = (int)(0.5 + scalar * ry);
          // Every shot bin that pass one kept is still present here. The check only guards keys
          // that pass one never stored.
          if(m_map.containsKey(isx, isy))
            m_map.get(isx, isy).add(irx, iry, (float)pick);
        }
        line = br.readLine();
      }
      br.close();

      System.out.println("Finished second pass");

      ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

      TraceTable_Scanner_AsciiCoordImport scanner = new TraceTable_Scanner_AsciiCoordImport(this, scalar, table, m_map, pickCol);
      // The checkbox is read at import time, not at construction, so the user's last choice
      // applies.
      scanner.OverwriteValidPicks = m_chkOverwriteValid.isSelected();
      scanner.scan(table, this);

      // The label is cleared only on this path. The other import routines leave "Scanning binary
      // file" showing.
      m_progressLabel.setText(" ");

      return true;
    }
    catch(Exception error) { ExceptionMonitor.add(error); return false; }
  }


  /**
   * Keyed by FFID alone. It is shared by the FFID and FFID/point-number imports, which both clear
   * it first.
   */
  protected HashMap_Integers<TraceTable_Scanner_AsciiCoordImport.ShotFFIDData> m_mapFFID = new HashMap_Integers<TraceTable_Scanner_AsciiCoordImport.ShotFFIDData>();

  /**
   * Reads three columns per row: FFID, second key and pick. The first two must parse as integers,
   * and a non-integer such as "12.0" throws and returns false. Apart from the last scanner
   * argument, it is identical to importDataFFIDPointNumber.
   */
  protected boolean importDataFFID() {
    try {
      m_progressLabel.setText("Scanning binary file");
      m_progressLabel.paintImmediately(0, 0, 500, 20);
      m_mapFFID.clear();
      String pickCol = m_pickCombo.getSelectedString();

      int res;
          res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickCol + "?", "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
      if(res != 0)
        return false;

      String fileName = m_fileWidget.getText();
      if(!Tools_FileSystem.exists_file(fileName))
        return false;

      int maximumRowsPerPass = 20000000;
      int passNumber = 0;

      BufferedReader br = new BufferedReader(new FileReader(fileName));
      String line = br.readLine();
      boolean first = true;
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(first) {
          first = false;
          // Only the first line is checked for three columns. Later lines with other counts are
          // skipped.
          if(tokens.size() != 3) {
            JOptionPane.showMessageDialog(null, "ASCII file must have three columns","Cannot import picks",JOptionPane.ERROR_MESSAGE);
            br.close();
            return false;
          }
        }
        if(tokens.size() == 3) {
          int ffid = Integer.parseInt(tokens.get(0));
          int chan = Integer.parseInt(tokens.get(1));
          if(!m_mapFFID.containsKey(ffid))
            m_mapFFID.put(new TraceTable_Scanner_AsciiCoordImport.ShotFFIDData(ffid), ffid);
          // Rows are counted per FFID, so allocate can size each shot before the receiver entries
          // are added.
          m_mapFFID.get(ffid).Count++;
        }
        line = br.readLine();
      }
      br.close();

      if(m_mapFFID.size() < 1) {
        JOptionPane.showMessageDialog(null, "No valid data found in ASCII file","Cannot import picks",JOptionPane.ERROR_MESSAGE);
      }

      System.out.println("Finished first pass");

      for(TraceTable_Scanner_AsciiCoordImport.ShotFFIDData sd : m_mapFFID.getValues())
        sd.allocate();

      br = new BufferedReader(new FileReader(fileName));
      line = br.readLine();
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(tokens.size() == 3) {
          int ffid = Integer.parseInt(tokens.get(0));
          int chan = Integer.parseInt(tokens.get(1));
          double pick = Double.parseDouble(tokens.get(2));
          // Each entry holds the second column as its receiver key, along with the pick stored as
          // a float.
          if(m_mapFFID.containsKey(ffid))
            m_mapFFID.get(ffid).add(chan, (float)pick);
        }
        line = br.readLine();
      }
      br.close();

      System.out.println("Finished second pass");

      ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

      // The final false is the only difference from the point-number import. It tells the scanner
      // how to treat the second key stored with each pick.
      TraceTable_Scanner_AsciiCoordImport scanner = new TraceTable_Scanner_AsciiCoordImport(this, table, m_mapFFID, pickCol, false);
      scanner.OverwriteValidPicks = m_chkOverwriteValid.isSelected();
      scanner.scan(table, this);

      return true;
    }
    catch(Exception error) { ExceptionMonitor.add(error); return false; }
  }

  /**
   * Shares the file layout, the map and both passes with importDataFFID. Only the true passed to
   * the scanner makes the second column stand for a receiver point number rather than a channel.
   */
  protected boolean importDataFFIDPointNumber() {
    try {
      m_progressLabel.setText("Scanning binary file");
      m_progressLabel.paintImmediately(0, 0, 500, 20);
      m_mapFFID.clear();
      String pickCol = m_pickCombo.getSelectedString();

      int res;
          res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickCol + "?", "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
      if(res != 0)
        return false;

      String fileName = m_fileWidget.getText();
      if(!Tools_FileSystem.exists_file(fileName))
        return false;

      int maximumRowsPerPass = 20000000;
      int passNumber = 0;

      BufferedReader br = new BufferedReader(new FileReader(fileName));
      String line = br.readLine();
      boolean first = true;
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(first) {
          first = false;
          if(tokens.size() != 3) {
            JOptionPane.showMessageDialog(null, "ASCII file must have three columns","Cannot import picks",JOptionPane.ERROR_MESSAGE);
            br.close();
            return false;
          }
        }
        if(tokens.size() == 3) {
          int ffid = Integer.parseInt(tokens.get(0));
          int chan = Integer.parseInt(tokens.get(1));
          if(!m_mapFFID.containsKey(ffid))
            m_mapFFID.put(new TraceTable_Scanner_AsciiCoordImport.ShotFFIDData(ffid), ffid);
          m_mapFFID.get(ffid).Count++;
        }
        line = br.readLine();
      }
      br.close();

      if(m_mapFFID.size() < 1) {
        JOptionPane.showMessageDialog(null, "No valid data found in ASCII file","Cannot import picks",JOptionPane.ERROR_MESSAGE);
      }

      System.out.println("Finished first pass");

      for(TraceTable_Scanner_AsciiCoordImport.ShotFFIDData sd : m_mapFFID.getValues())
        sd.allocate();

      br = new BufferedReader(new FileReader(fileName));
      line = br.readLine();
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(tokens.size() == 3) {
          int ffid = Integer.parseInt(tokens.get(0));
          int chan = Integer.parseInt(tokens.get(1));
          double pick = Double.parseDouble(tokens.get(2));
          if(m_mapFFID.containsKey(ffid))
            m_mapFFID.get(ffid).add(chan, (float)pick);
        }
        line = br.readLine();
      }
      br.close();

      System.out.println("Finished second pass");

      ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

      // True here, false in importDataFFID. This flag alone separates the two methods.
      TraceTable_Scanner_AsciiCoordImport scanner = new TraceTable_Scanner_AsciiCoordImport(this, table, m_mapFFID, pickCol, true);
      scanner.OverwriteValidPicks = m_chkOverwriteValid.isSelected();
      scanner.scan(table, this);

      return true;
    }
    catch(Exception error) { ExceptionMonitor.add(error); return false; }
  }

  /**
   * Keyed by shot line and point taken from an eight-character combined token.
   */
  protected HashMap_Integers<TraceTable_Scanner_AsciiCoordImport.ShotLinePointData> m_mapCombined = new HashMap_Integers<TraceTable_Scanner_AsciiCoordImport.ShotLinePointData>();

  /**
   * Reads three columns per row: combined shot token, combined receiver token and pick. Each
   * token's first four characters are the line and the next four are the point.
   */
  protected boolean importDataCombinedLinePoint() {
    try {
      m_progressLabel.setText("Scanning binary file");
      m_progressLabel.paintImmediately(0, 0, 500, 20);
      m_mapCombined.clear();
      String pickCol = m_pickCombo.getSelectedString();

      int res;
          res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickCol + "?", "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
      if(res != 0)
        return false;

      String fileName = m_fileWidget.getText();
      if(!Tools_FileSystem.exists_file(fileName))
        return false;

      int maximumRowsPerPass = 20000000;
      int passNumber = 0;

      BufferedReader br = new BufferedReader(new FileReader(fileName));
      String line = br.readLine();
      boolean first = true;
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(first) {
          first = false;
          if(tokens.size() != 3) {
            JOptionPane.showMessageDialog(null, "ASCII file must have three columns","Cannot import picks",JOptionPane.ERROR_MESSAGE);
            br.close();
            return false;
          }
        }
        if(tokens.size() == 3) {
          String shot = tokens.get(0);
          int shotLine = Integer.parseInt(shot.substring(0, 4));
          int shotPoint = Integer.parseInt(shot.substring(4, 8));
          if(!m_mapCombined.containsKey(shotLine, shotPoint))
            m_mapCombined.put(new TraceTable_Scanner_AsciiCoordImport.ShotLinePointData(shotLine, shotPoint), shotLine, shotPoint);
          m_mapCombined.get(shotLine, shotPoint).Count++;
        }
        line = br.readLine();
      }
      br.close();

      if(m_mapCombined.size() < 1) {
        JOptionPane.showMessageDialog(null, "No valid data found in ASCII file","Cannot import picks",JOptionPane.ERROR_MESSAGE);
      }

      System.out.println("Finished first pass");

      for(TraceTable_Scanner_AsciiCoordImport.ShotLinePointData sd : m_mapCombined.getValues())
        sd.allocate();

      br = new BufferedReader(new FileReader(fileName));
      line = br.readLine();
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(tokens.size() == 3) {
          String shot = tokens.get(0);
          String rec = tokens.get(1);
          double pick = Double.parseDouble(tokens.get(2));

          int shotLine = Integer.parseInt(shot.substring(0, 4));
          int shotPoint = Integer.parseInt(shot.substring(4, 8));
          // Receiver tokens are split the same way, so they need eight digits as well.
          int recLine = Integer.parseInt(rec.substring(0, 4));
          int recPoint = Integer.parseInt(rec.substring(4, 8));

          if(m_mapCombined.containsKey(shotLine, shotPoint))
            m_mapCombined.get(shotLine, shotPoint).add(recLine, recPoint, (float)pick);
        }
        line = br.readLine();
      }
      br.close();

      System.out.println("Finished second pass");

      ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

      // Uses the line/point overload, the same one the separate line/point import uses, so both
      // map types reach the scanner identically.
      TraceTable_Scanner_AsciiCoordImport scanner = new TraceTable_Scanner_AsciiCoordImport(this, table, m_mapCombined, pickCol);
      scanner.OverwriteValidPicks = m_chkOverwriteValid.isSelected();
      scanner.scan(table, this);

      return true;
    }
    catch(Exception error) { ExceptionMonitor.add(error); return false; }
  }

  /**
   * Keyed by shot line and point read from separate integer columns.
   */
  protected HashMap_Integers<TraceTable_Scanner_AsciiCoordImport.ShotLinePointData> m_mapSeparate = new HashMap_Integers<TraceTable_Scanner_AsciiCoordImport.ShotLinePointData>();

  /**
   * Reads five integer-keyed columns per row: shot line, shot point, receiver line, receiver point
   * and pick. It differs from the combined import only in how the four keys are parsed.
   */
  protected boolean importDataSeparateLinePoint() {
    try {
      m_progressLabel.setText("Scanning binary file");
      m_progressLabel.paintImmediately(0, 0, 500, 20);
      m_mapSeparate.clear();
      String pickCol = m_pickCombo.getSelectedString();

      int res;
          res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + pickCol + "?", "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
      if(res != 0)
        return false;

      String fileName = m_fileWidget.getText();
      if(!Tools_FileSystem.exists_file(fileName))
        return false;

      int maximumRowsPerPass = 20000000;
      int passNumber = 0;

      BufferedReader br = new BufferedReader(new FileReader(fileName));
      String line = br.readLine();
      boolean first = true;
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(first) {
          first = false;
          // Checks for five columns, where the combined format expects three.
          if(tokens.size() != 5) {
            JOptionPane.showMessageDialog(null, "ASCII file must have five columns","Cannot import picks",JOptionPane.ERROR_MESSAGE);
            br.close();
            return false;
          }
        }
        if(tokens.size() == 5) {
          int shotLine = Integer.parseInt(tokens.get(0));
          int shotPoint = Integer.parseInt(tokens.get(1));
          if(!m_mapSeparate.containsKey(shotLine, shotPoint))
            m_mapSeparate.put(new TraceTable_Scanner_AsciiCoordImport.ShotLinePointData(shotLine, shotPoint), shotLine, shotPoint);
          m_mapSeparate.get(shotLine, shotPoint).Count++;
        }
        line = br.readLine();
      }
      br.close();

      if(m_mapSeparate.size() < 1) {
        JOptionPane.showMessageDialog(null, "No valid data found in ASCII file","Cannot import picks",JOptionPane.ERROR_MESSAGE);
      }

      System.out.println("Finished first pass");

      for(TraceTable_Scanner_AsciiCoordImport.ShotLinePointData sd : m_mapSeparate.getValues())
        sd.allocate();

      br = new BufferedReader(new FileReader(fileName));
      line = br.readLine();
      while(line != null) {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        if(tokens.size() == 5) {
          int shotLine = Integer.parseInt(tokens.get(0));
          int shotPoint = Integer.parseInt(tokens.get(1));
          int recLine = Integer.parseInt(tokens.get(2));
          int recPoint = Integer.parseInt(tokens.get(3));
          double pick = Double.parseDouble(tokens.get(4));

          if(m_mapSeparate.containsKey(shotLine, shotPoint))
            m_mapSeparate.get(shotLine, shotPoint).add(recLine, recPoint, (float)pick);
        }
        line = br.readLine();
      }
      br.close();

      System.out.println("Finished second pass");

      ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

      TraceTable_Scanner_AsciiCoordImport scanner = new TraceTable_Scanner_AsciiCoordImport(this, table, m_mapSeparate, pickCol);
      scanner.OverwriteValidPicks = m_chkOverwriteValid.isSelected();
      scanner.scan(table, this);

      return true;
    }
    catch(Exception error) { ExceptionMonitor.add(error); return false; }
  }

  /**
   * Turns the radio selection into two flags. Include-all gives neither flag. Overwrite-dead sets
   * overwrite, which writes -9999 for dead shots and receivers. Exclude-all sets exclude. Any
   * exception returns false and keeps the dialog open.
   */
  protected boolean exportData() {
    try {
      String pickCol = m_pickCombo.getSelectedString();
      String fileName = m_fileWidget.getText();
      ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

      boolean overwrite = false;
      boolean exclude = false;
      if(m_radioIncludeAll.isSelected()) {
        overwrite = false;
        exclude = false;
      }
      if(m_radioOverwriteDead.isSelected()) {
        overwrite = true;
        exclude = false;
      }
      if(m_radioExcludeAll.isSelected()) {
        overwrite = false;
        exclude = true;
      }

      // The file is opened and written only in ASCII mode. The writer is truncated by FileWriter
      // and closed after the scan returns.
      if(m_ascii) {
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
        // Exactly one of the five method flags is true, matching m_method.
        TraceTable_Scanner_AsciiCoordExport scanner = new TraceTable_Scanner_AsciiCoordExport(this, table, writer,
            pickCol, overwrite, exclude,
            (m_method == MethodIO.Coords),
            (m_method == MethodIO.FFID),
            (m_method == MethodIO.FFIDPointNumber),
            (m_method == MethodIO.CombinedLinePoint),
            (m_method == MethodIO.LinePoint));
        scanner.scan(table, this);
        writer.close();
      }

      return true;
    }
    catch(Exception error) { ExceptionMonitor.add(error); return false; }
  }

  /**
   * Built once with the dialog and reused for every Add pick version click.
   */
  protected AddPickVersionDialog m_pickAddDialog = new AddPickVersionDialog();

  /**
   * Routes each event by its source. Add version returns at once. Import and export dispose the
   * dialog only when they return true, so a failed or cancelled run leaves it open for another
   * try. Close disposes without setting OK.
   */
  public void actionPerformed(ActionEvent e) {
    try {
      if(e.getSource() == m_btnAddVersion) {
        m_pickAddDialog.showDialog();
        if(m_pickAddDialog.OK)
          Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
        return;
      }
      // Each if matches exactly one MethodIO value, so only one import routine runs per click.
      if(!m_export && e.getSource() == m_btnOK) {
        if(m_method == MethodIO.Coords)
          if(!importDataCoords())
            return;
        if(m_method == MethodIO.FFID)
          if(!importDataFFID())
            return;
        if(m_method == MethodIO.FFIDPointNumber)
          if(!importDataFFIDPointNumber())
            return;
        if(m_method == MethodIO.CombinedLinePoint)
          if(!importDataCombinedLinePoint())
            return;
        if(m_method == MethodIO.LinePoint)
          if(!importDataSeparateLinePoint())
            return;
        // Resets the bar before dispose, so a later showing starts from zero.
        m_progress.setValue(0);
        OK = true;
        this.dispose();
        return;
      }
      if(m_export && e.getSource() == m_btnOK) {
        if(!exportData())
          return;
        m_progress.setValue(0);
        OK = true;
        this.dispose();
        return;
      }
      // Radio button clicks also arrive here and return at this check without doing anything.
      if(e.getSource() != m_btnCancel)
        return;
      this.dispose();
      return;
    }
    catch(Exception error) { this.setCursor(Cursor.getDefaultCursor()); ExceptionMonitor.add(error); }
  }
}
