/*
 * Provides a Swing panel for editing an Echos header dictionary and previewing how its entries map
 * one sample trace's header values. The panel uses the dictionary itself as the table model, so
 * the sort, add and remove buttons act on the dictionary directly and the table reflects those
 * changes. File buttons choose, open and save dictionary files, and setFileNameInfo enables the
 * editing buttons only while the dictionary holds a valid file name. Once setEchosFileIndices
 * supplies a survey and file indices, readSampleEchosHeaderValues reads one trace's headers into a
 * shared map. That map fills the valid-headers list and is passed to the dictionary as test data
 * for the chosen trace.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.EchosInterface;
import com.BrasaLin.Echos.SWIGTYPE_p_float;
import com.BrasaLin.Echos.XtParadigmFileRec;
import com.BrasaLin.Echos.XtParadigmFileRecList;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Echos.XtParadigmTraceFile;
import com.BrasaLin.Echos.XtTraceHeader;
import com.BrasaLin.Echos.XtType;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary.Modification;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

@SuppressWarnings("unused")
public class Echos_DictionaryEditorWidget extends LinearLayoutWidget implements ActionListener
{
   protected JTextField m_fileNameTextField = new JTextField();
   protected JButton m_openButton;
   protected JButton m_saveButton;
   protected JButton m_saveAsButton;
   protected JButton m_newButton;
   protected JLabel m_lblValidHeaders;
   protected JComboBox m_cmbValidHeaders;
   
   protected JLabel m_testTraceLabel = new JLabel("", JLabel.RIGHT);
   protected JTable m_table = new JTable();
   
   protected JComboBox<String> m_columnEditorComboBox = new JComboBox<String>();
   protected JComboBox<String> m_tableEditorComboBox = new JComboBox<String>();
   protected JComboBox<String> m_headerTypeComboBox = new JComboBox<String>();
   protected JComboBox<String> m_databaseTypeComboBox = new JComboBox<String>();
   protected JComboBox<String> m_modificationComboBox = new JComboBox<String>();
   protected JCheckBox m_validCheckBox = new JCheckBox();
   
   protected JButton m_sortOffsetButton;
   protected JButton m_sortNameButton;
   protected JButton m_removeAllButton;
   protected JButton m_removeSelectedButton;
   protected JButton m_addEntryButton;
   
   
   protected JButton m_btnNextTrace;
   protected JButton m_btnPreviousTrace;
   protected JButton m_btnGoToTrace;
   protected JLabel m_lblTraceNumber;
   protected JTextField m_txtTraceNumber;
   protected JLabel m_lblNumTraces;
   protected JTextField m_txtNumTraces;
   
   
   protected Echos_Dictionary m_dict;
   /**
    * Header name to boxed value (Double, Float, Integer or Long) for the one trace last read;
    * cleared at the start of every read, so a failed read leaves it empty.
    */
   HashMap<String,Object> m_headerValuesMap = new HashMap<>();
   XtParadigmSurvey m_echosSurvey;
   int[] m_echosFileIndices;
   
   
   
   /**
    * Trace count of the first Echos file, set only by a successful open in
    * readSampleEchosHeaderValues; it stays 0 until then, which pins setTraceIndex to index 0.
    */
   long _nMaxTraces = 0;
   /**
    * Used when a fallback dictionary is created and when the New button adds default entries;
    * changing it with setIs3D affects only those later calls, not the dictionary already held.
    */
   boolean _b3D = true;
   String _sApp;
   
   /**
    * Created last in the constructor, so the setFileNameInfo call made during construction fires
    * no "FileName" event.
    */
   private PropertyChangeSupport m_pcs = null;
   
   
   public Echos_DictionaryEditorWidget(Echos_Dictionary dict, boolean editor, String sApp)
   {
      super(Direction.Vertical, 0, null);
      try
      {
         _sApp = sApp;
         
         m_dict = dict;
         // A null argument is replaced by a fresh dictionary, so every later method can use m_dict
         // without a null check.
         if(m_dict == null)
            m_dict = new Echos_Dictionary(sApp, _b3D);
         
         makeTraceIndexControlWidget();
         
         // Order matters: makeBottomWidget uses m_dict as the table model, and setFileNameInfo
         // enables buttons created in makeTopWidget and makeBottomWidget, so it must run after
         // both.
         makeTopWidget(editor);
         makeBottomWidget();
         setFileNameInfo();
         
         m_pcs = new PropertyChangeSupport(this);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   public Echos_Dictionary getEchosDictionary() {return m_dict;}
   
   public boolean getIs3D() {return _b3D;}
   public void setIs3D(boolean b3d) {_b3D = b3d;}
   
   @Override
   public void addPropertyChangeListener(PropertyChangeListener listener)
   {
      // Listener calls made while m_pcs is still null, such as during construction or after the
      // constructor failed, are ignored rather than throwing.
      if(m_pcs != null)
         m_pcs.addPropertyChangeListener(listener);
   }
   
   @Override
   public void removePropertyChangeListener(PropertyChangeListener listener)
   {
      if(m_pcs != null)
         m_pcs.removePropertyChangeListener(listener);
   }
   
   protected void makeTraceIndexControlWidget()
   {
      try
      {
         LinearLayoutWidget traceControlWidget = this.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
         m_lblTraceNumber = new JLabel("Trace Number: ");
         traceControlWidget.addComponent(m_lblTraceNumber, 1);
         
         // The field shows a 1-based trace number, while the methods below work with 0-based trace
         // indices.
         m_txtTraceNumber = traceControlWidget.createTextField("1", this, 10);
         
         m_btnGoToTrace = Tools_Bitmap.makeButton(traceControlWidget, BitmapEnum.MoveToLocation, "Go to trace", this);
         m_btnPreviousTrace = Tools_Bitmap.makeButton(traceControlWidget, BitmapEnum.MoveLeft, "Previous Trace", this);
         m_btnNextTrace = Tools_Bitmap.makeButton(traceControlWidget, BitmapEnum.MoveRight, "Next Trace", this);
         
         
         m_lblNumTraces = new JLabel("Num Traces");
         traceControlWidget.addComponent(m_lblNumTraces, 1);
         m_txtNumTraces = traceControlWidget.createTextField("0", this, 10);
         // Read-only; it is filled with the file's trace count each time a trace is read.
         m_txtNumTraces.setEditable(false);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   
   protected void makeBottomWidget()
   {
      try
      {
         LinearLayoutWidget mainWidget = this.createLinearLayoutWidget(Direction.Horizontal, 0, null, 10);
         LinearLayoutWidget leftWidget = mainWidget.createLinearLayoutWidget(Direction.Vertical, 0, null, 0);
         
         
         m_sortNameButton = Tools_Bitmap.makeButton(leftWidget, BitmapEnum.Down, "Sort using table/column", this);
         m_sortOffsetButton = Tools_Bitmap.makeButton(leftWidget, BitmapEnum.Down, "Sort using Echos header", this);
         leftWidget.createGapLabel(20);
         m_addEntryButton = Tools_Bitmap.makeButton(leftWidget, BitmapEnum.Add, "Add entry", this);
         leftWidget.createGapLabel(20);
         m_removeAllButton = Tools_Bitmap.makeButton(leftWidget, BitmapEnum.DeleteAll, "Remove all entries", this);
         m_removeSelectedButton = Tools_Bitmap.makeButton(leftWidget, BitmapEnum.Delete, "Remove selected", this);
         leftWidget.addStretch(10);
         
         JScrollPane scroller = new JScrollPane(m_table);
         
         m_table.setGridColor(Color.LIGHT_GRAY);
         m_table.setShowGrid(true);
         // The dictionary is the table model, so the fixed column indices used below (0, 1, 3, 5
         // and, optionally, 8 and 9) depend on the column layout it reports.
         m_table.setModel(m_dict);
         m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         
         mainWidget.addComponent(scroller, 10);
         
         int rowHeight = m_table.getRowHeight();
         rowHeight = Math.max(rowHeight, 12);
         // Adds 6 pixels of padding to a row height of at least 12; with JTable's usual default of
         // 16 the rows become 22 pixels high.
         m_table.setRowHeight(rowHeight+6);
         
         m_columnEditorComboBox.addItem("Easting");
         m_columnEditorComboBox.addItem("Northing");
         m_columnEditorComboBox.addItem("Elevation");
         m_columnEditorComboBox.addItem("WaterDepth");
         m_columnEditorComboBox.addItem("PointDepth");
         m_columnEditorComboBox.addItem("UpholeTime");
         m_columnEditorComboBox.addItem("LineNumber");
         m_columnEditorComboBox.addItem("PointNumber");
         m_columnEditorComboBox.addItem("FFID");
         m_columnEditorComboBox.addItem("FBP_User");
         m_columnEditorComboBox.addItem("Azimuth");
         m_columnEditorComboBox.addItem("Offset");
         m_columnEditorComboBox.addItem("CdpX");
         m_columnEditorComboBox.addItem("CdpY");
         m_columnEditorComboBox.addItem("Inline");
         m_columnEditorComboBox.addItem("Crossline");
         // Editable, so a name outside these suggestions can also be typed into column 1.
         m_columnEditorComboBox.setEditable(true);
         
         TableColumn col = m_table.getColumnModel().getColumn(1);
         col.setCellEditor(new DefaultCellEditor(m_columnEditorComboBox));
         
         
         
         
         m_tableEditorComboBox.addItem("Receiver");
         m_tableEditorComboBox.addItem("Shot");
         m_tableEditorComboBox.addItem("Trace");
         m_tableEditorComboBox.addItem("CDP");
         m_tableEditorComboBox.addItem("None");
   
         col = m_table.getColumnModel().getColumn(0);
         col.setCellEditor(new DefaultCellEditor(m_tableEditorComboBox));
         
         
         // Column 3 offers the modifications by their description text, so the dictionary model
         // has to accept these strings when the cell is edited.
         m_modificationComboBox.addItem(Modification.None.Description);
         m_modificationComboBox.addItem(Modification.FactorDivide.Description);
         m_modificationComboBox.addItem(Modification.FactorRemainder.Description);
         m_modificationComboBox.addItem(Modification.ElevationScalar.Description);
         m_modificationComboBox.addItem(Modification.CoordScalar.Description);
         m_modificationComboBox.addItem(Modification.TimeScalar.Description);
         
         
         col = m_table.getColumnModel().getColumn(3);
         col.setCellEditor(new DefaultCellEditor(m_modificationComboBox));
         
         
         m_databaseTypeComboBox.addItem(DataType.Double.Description);
         m_databaseTypeComboBox.addItem(DataType.Int.Description);
         m_databaseTypeComboBox.addItem(DataType.Float.Description);
         
         col = m_table.getColumnModel().getColumn(5);
         col.setCellEditor(new DefaultCellEditor(m_databaseTypeComboBox));
         
         
         
         m_headerTypeComboBox.addItem(DataType.Short.Description);
         m_headerTypeComboBox.addItem(DataType.Int.Description);
         m_headerTypeComboBox.addItem(DataType.Float.Description);
         m_headerTypeComboBox.addItem(DataType.FloatIBM.Description);
         
         
         
         m_table.getColumnModel().getColumn(0).setMinWidth(80);
         m_table.getColumnModel().getColumn(1).setMinWidth(140);
         m_table.getColumnModel().getColumn(2).setMinWidth(100);
         m_table.getColumnModel().getColumn(5).setMinWidth(90);
         m_table.getColumnModel().getColumn(3).setMinWidth(220);
         m_table.getColumnModel().getColumn(4).setMinWidth(60);
         
         
         // Columns 8 and 9 are sized only when the dictionary reports its test columns; without
         // this check getColumn would throw for a model with fewer columns.
         if(m_dict.ShowTestColumnsInTable)
         {
            m_table.getColumnModel().getColumn(9).setMinWidth(140);

            m_table.getColumnModel().getColumn(8).setMinWidth(140);
         }
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   protected void makeTopWidget(boolean editor)
   {
      try
      {
         LinearLayoutWidget w = this.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
         w.createGapLabel(28, 10);
         w.addComponent(m_fileNameTextField, 10);
         Tools_FontChanger.changeSizeOfFont(m_fileNameTextField, -2);
         m_openButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileOpen, "Open existing dictionary", this);
         m_saveButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileSave, "Save dictionary", this);
         m_saveAsButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileSaveAs, "Save to new file", this);
         m_newButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileNew, "New dictionary", this);
         
         m_lblValidHeaders = new JLabel("Valid Headers:");
         m_cmbValidHeaders = new JComboBox<String>();
         // The header list starts empty and is filled later by setEchosFileIndices.
         m_cmbValidHeaders.setMinimumSize(new Dimension(20,300));
         w.addComponent(m_lblValidHeaders,0);
         w.addComponent(m_cmbValidHeaders,0);
         w.addStretch(10);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   public void setTraceIndex(int index)
   {
      try
      {
         if(index < 0) index = 0;
         // Clamps to the range from 0 to trace count minus 1, using the count from the previous
         // read; with 100 traces an index of 150 becomes 99 (shown as "100"), -3 becomes 0, and
         // with no traces read every index becomes 0.
         if(index >= _nMaxTraces) index = Math.max((int)_nMaxTraces - 1, 0);
         
         int iTraceNumber = index + 1;
         String sTrace = Integer.toString(iTraceNumber);
         m_txtTraceNumber.setText(sTrace);
         
         // Reads the clamped trace's headers into m_headerValuesMap before handing that map to the
         // dictionary, so the test columns show that trace's values.
         readSampleEchosHeaderValues(index);
         m_dict.setTestData(m_headerValuesMap, index);
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }
   public void onPreviousTrace()
   {
      try
      {
         // Parsing as a double lets text like "5.7" through, truncating it to trace 5; text that
         // is not a number throws and is reported, and the trace stays where it was.
         double dCurrentTrace = Double.parseDouble(m_txtTraceNumber.getText());
         int iCurrentTrace = (int)dCurrentTrace;
         iCurrentTrace--;
         
         // Converts the 1-based number to a 0-based index: text "5" becomes trace 4, index 3;
         // setTraceIndex then clamps at the first trace.
         int iTraceIndex = iCurrentTrace - 1;
         setTraceIndex(iTraceIndex);
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }
   public void onNextTrace()
   {
      try
      {
         double dCurrentTrace = Double.parseDouble(m_txtTraceNumber.getText());
         int iCurrentTrace = (int)dCurrentTrace;
         iCurrentTrace++;
         // Text "5" becomes trace 6, index 5; past the last trace setTraceIndex clamps back to the
         // last index.
         int iTraceIndex = iCurrentTrace - 1;
         setTraceIndex(iTraceIndex);
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }
   public void onGoToTrace()
   {
      try
      {
         double dCurrentTrace = Double.parseDouble(m_txtTraceNumber.getText());
         int iCurrentTrace = (int)dCurrentTrace;
         // Jumps to the typed 1-based number; out-of-range values are clamped by setTraceIndex
         // rather than rejected.
         int iTraceIndex = iCurrentTrace - 1;
         setTraceIndex(iTraceIndex);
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
         // Dispatches on the identity of the event source, and each branch returns, so at most one
         // action runs per event.
         if(e.getSource() == m_btnPreviousTrace)
            {onPreviousTrace(); return;}
         if(e.getSource() == m_btnNextTrace)
            {onNextTrace(); return;}
         if(e.getSource() == m_btnGoToTrace)
            {onGoToTrace(); return;}
         
         
         // Action for buttons below here     
         if(e.getSource() == m_sortNameButton)
            {m_dict.sortByTableColumn(); return;}
         if(e.getSource() == m_sortOffsetButton)
            {m_dict.sortByOffset(); return;}
         
         if(e.getSource() == m_addEntryButton)
            {m_dict.addEntry("None", "NotSet", "", DataType.Int, DataType.Double, Modification.None, 0); return;}
         
         if(e.getSource() == m_removeAllButton)
         {
            int res = JOptionPane.showConfirmDialog(this,"Okay to remove all entries?","Confirm delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            // Cancelling or closing the dialog leaves the entries untouched.
            if(res != JOptionPane.OK_OPTION) return;
            m_dict.removeAll();
            return;
         }
         
         if(e.getSource() == m_removeSelectedButton)
         {
            int row = m_table.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, so the check makes the button do
            // nothing without a valid selection.
            if(row < 0 || row >= m_dict.getRowCount()) return;
            m_dict.removeEntry(row);
            return;
         }
         
         if(e.getSource() == m_saveButton)
         {
            // Without a valid file name the save is skipped and the prompt text is written into
            // the file-name field instead.
            if(!m_dict.isFileNameValid())
            {
               m_fileNameTextField.setText("Open or create a new dictionary");
               return;
            }
            m_dict.save();
            return;
         }
         
         if(e.getSource() == m_saveAsButton)
         {
            String fileName = Tools_Chooser.getSaveFileName(Echos_Dictionary.FileSuffix);
            
            // A null result means the chooser was cancelled; the current file name is kept.
            if(fileName == null) return;
            
            // The new name is set before saving so the dictionary writes to the chosen file, and
            // then the label and button states are refreshed.
            m_dict.setFileName(fileName);
            m_dict.save();
            setFileNameInfo();
            return;
         }
         
         
         if(e.getSource() == m_newButton)
         {
            // The file is chosen before the entries are erased, so cancelling the chooser keeps
            // the current dictionary intact.
            String fileName = Tools_Chooser.getSaveFileName(Echos_Dictionary.FileSuffix);
            if(fileName == null) return;

            m_dict.removeAll(); // Erase all current entries

            m_dict.addDefaultEntries(_sApp,_b3D);
            m_dict.setFileName(fileName); // Set the new file name
            setFileNameInfo(); // Update screen labels
            return;
         }
         
         // Events from any other source end here, so only the open button reaches the code below.
         if(e.getSource() != m_openButton) return; // Must be open button now
         
         FileNameExtensionFilter filter = new FileNameExtensionFilter(" Echos dictionary", Echos_Dictionary.FileSuffix); 
         String fileName = Tools_Chooser.getFileName("Select Echos dictionary file", filter);
         if(fileName == null) return;
         // Loading is left to the dictionary; the panel only refreshes the file-name field and
         // button states afterwards.
         m_dict.setOpenFileName(fileName);
         setFileNameInfo();
         return;
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   public void setFileNameInfo()
   {
      try
      {
         m_fileNameTextField.setEditable(false);
         
         boolean enable = true;
         
         // The save, sort, add and remove buttons are enabled only while the dictionary has a
         // valid file name.
         if(!m_dict.isFileNameValid())
         {
            m_fileNameTextField.setText("Open or create a new dictionary");
            enable = false;
         }
         else
         {
            
            m_fileNameTextField.setText(m_dict.getFileName());
         }
         m_saveAsButton.setEnabled(enable);
         m_saveButton.setEnabled(enable);
         
         m_sortNameButton.setEnabled(enable);
         m_sortOffsetButton.setEnabled(enable);
         m_addEntryButton.setEnabled(enable);
         m_removeAllButton.setEnabled(enable);
         m_removeSelectedButton.setEnabled(enable);
         
         if(m_pcs != null)
            m_pcs.firePropertyChange("FileName", "", m_fileNameTextField.getText());
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   
   
   
   
   /**
    * Returns the 0-based index for the 1-based number in the text field; because parseInt rejects
    * text like "5.0", such text is reported and the method returns 0.
    */
   public int getTraceIndex()
   {
      int index = 0;
      try
      {
         String sIndex = m_txtTraceNumber.getText();
         index = Integer.parseInt(sIndex);
         index--;
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      return index;
   }
   
   public void setEchosFileIndices(XtParadigmSurvey echosSurvey, int[] fileIndices)
   {
      try
      {
         // The survey and indices are stored before the read, since readSampleEchosHeaderValues
         // takes its file from these fields.
         m_echosSurvey = echosSurvey;
         m_echosFileIndices = fileIndices;
         
         if(fileIndices.length > 0)
         {
            
         }
         
         long iTraceIndex = getTraceIndex();
         // Must run before the key set is taken, because the read refills m_headerValuesMap.
         readSampleEchosHeaderValues(iTraceIndex);
         
         Set<String>   headers     = m_headerValuesMap.keySet();
         List<String> headersList = new ArrayList<String>();
         for(String s : headers)
            headersList.add(s);
         // Header names are sorted alphabetically, so the list order does not depend on the hash
         // map's iteration order.
         Collections.sort(headersList);
         
         if (m_cmbValidHeaders != null)
         {
            // Copy currently selected item so we can reset to same selection after list recreated
            Object objSelected = m_cmbValidHeaders.getSelectedItem();
            
            m_cmbValidHeaders.removeAllItems();
            for(String s : headersList)
               m_cmbValidHeaders.addItem(s);
            
            // Reselects the previous choice by equality if the same header name is still present;
            // otherwise the combo box keeps the selection it fell back to after refilling.
            if(objSelected != null)
            {
               for(int i = 0; i < m_cmbValidHeaders.getItemCount(); i++)
               {
                  Object tmp = m_cmbValidHeaders.getItemAt(i);
                  if(tmp.equals(objSelected))
                  {
                     m_cmbValidHeaders.setSelectedItem(tmp);
                     break;
                  }
               }
            }
         }
         // Passes the same map to the dictionary, so its test data matches the headers just
         // listed.
         m_dict.setTestData(m_headerValuesMap, iTraceIndex);
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }
   
   

   void readSampleEchosHeaderValues(long traceIndex)
   {
      XtParadigmTraceFile traceFile = null;
      try
      {
         // Cleared first, so every early return or failure below leaves an empty map rather than
         // values from an earlier trace.
         m_headerValuesMap.clear();
         
         if(m_echosSurvey == null && m_echosFileIndices == null)
         {
            return;
         }
         if(m_echosFileIndices.length <= 0)
         {
            return;
         }
         // Only the first listed file is read; any other indices in the array are not used here.
         int iFirstFile = m_echosFileIndices[0];
         XtParadigmFileRecList fileRecList = m_echosSurvey.getFileRecList();
         XtParadigmFileRec fileRec = fileRecList.get(iFirstFile);
         traceFile = new XtParadigmTraceFile(fileRec);
         boolean bOpenOK = traceFile.Open();
         if(!bOpenOK)
         {
            throw new Exception("unable to open Echos file: " + fileRec.GetLname());
         }
         
         
         long nTraces = traceFile.GetNumTraces();
         // Recorded here so that setTraceIndex clamps against the trace count of the file just
         // opened.
         _nMaxTraces = nTraces;
         m_txtNumTraces.setText(Long.toString(nTraces));
         int nSamples = traceFile.GetTraceLen();
         int nHeaderBytes = traceFile.GetHdrSize();
         int nHeaderEntries = traceFile.getHdrFields();
         for(int iHdr = 0; iHdr < nHeaderEntries; iHdr++)
         {
            String sHdr = traceFile.getHdrName(iHdr);
         }
         XtTraceHeader traceHeader = new XtTraceHeader(traceFile);
         // The sample buffer is sized to one trace, since ReadTrace is asked for nSamples samples.
         SWIGTYPE_p_float samplesArray = EchosInterface.new_floatArray(nSamples);
         int iVal = traceFile.ReadTrace(samplesArray, nSamples, 0, traceHeader, traceIndex);
         // A non-zero return code is turned into an exception, so the catch reports it and the
         // finally still closes the file.
         if(iVal != 0)
         {
            throw new Exception("unable to read trace: " + traceIndex + " from echos file : " + fileRec.GetLname());
         }
         int nTraceHeaders = traceHeader.getNumHeaders();
         for(int iHeader = 0; iHeader < nTraceHeaders; iHeader++)
         {
            XtType type = traceHeader.getXtHeaderType(iHeader);
            int iType = traceHeader.getHeaderType(iHeader);
            if(iType == 0)
            {
               int jjj = 0;
               jjj++;
            }
            String sHeader = traceFile.getHdrName(iHeader);
            // Each header is boxed according to its reported type; an unknown type is read as an
            // int, and other types add no entry to the map.
            if(type == XtType.XtTypeDouble)
            {
               Double dValue = traceHeader.getDoubleValue(iHeader);
               m_headerValuesMap.put(sHeader, dValue);
            }
            else if(type == XtType.XtTypeFloat)
            {
               Float fValue = traceHeader.getFloatValue(iHeader);
               m_headerValuesMap.put(sHeader, fValue);
            }
            else if(type == XtType.XtTypeInt)
            {
               Integer iValue = traceHeader.getIntValue(iHeader);
               m_headerValuesMap.put(sHeader, iValue);
            }
            else if(type == XtType.XtTypeLong)
            {
               Long lValue = traceHeader.getLongValue(iHeader);
               m_headerValuesMap.put(sHeader, lValue);
            }
            else if(type == XtType.XtTypeUnknown)
            {
               Integer iValue = traceHeader.getIntValue(iHeader);
               m_headerValuesMap.put(sHeader, iValue);
            }
         }
         
      }
      catch(Exception error)
      {
         ExceptionMonitor.add(error);
      }
      finally
      {
         try
         {
            // Runs on success and on failure, so the trace file opened above is closed whenever it
            // was created.
            if(traceFile != null)
               traceFile.Close();
         }
         catch(Exception error)
         {
            ExceptionMonitor.add(error);
         }
      }
   }

}
