/*
 * Edits a SEG-Y header dictionary in a table whose model is the dictionary itself, with file
 * buttons above the table and entry buttons to its left. Button clicks arrive in actionPerformed,
 * which calls the matching dictionary operation. After any file-name change, setFileNameInfo runs
 * so the name field and button states match the dictionary. The constructor must store the
 * dictionary before the table is built, and must call setFileNameInfo last, because that method
 * enables buttons made by both builder methods.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

/**
 * Every button here reports to the single actionPerformed handler, which tells the buttons apart
 * by comparing the event source by identity.
 */
public class Segy_DictionaryEditorWidget extends LinearLayoutWidget implements ActionListener
{
	protected JTextField m_fileNameTextField = new JTextField();
	protected JButton m_openButton;
	protected JButton m_saveButton;
	protected JButton m_saveAsButton;
	protected JButton m_newButton;
	protected JButton m_dialogButton;
	protected JLabel m_testTraceLabel = new JLabel("",SwingConstants.RIGHT);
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
	protected JButton m_postStackButton;
	
	/**
	 * The dictionary is shared: it serves as the table model and is also the object every button
	 * acts on, so cell edits and button actions change the same entries.
	 */
	protected Segy m_segy;
	protected Segy_Dictionary m_dict;

	public Segy_DictionaryEditorWidget(Segy segy,Segy_Dictionary dict,boolean editor)
	{
		super(Direction.Vertical,0,null);

		try
		{
			m_segy = segy;
			m_dict = dict;
			// The file bar is added before the table so that it sits above the table in this
			// vertical layout.
			makeTopWidget(editor);
			makeBottomWidget();
			setFileNameInfo();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void makeBottomWidget()
	{
		try
		{
			LinearLayoutWidget mainWidget = createLinearLayoutWidget(Direction.Horizontal,0,null,10);

			LinearLayoutWidget leftWidget = mainWidget.createLinearLayoutWidget(Direction.Vertical,0,null,0);
			m_sortNameButton = Tools_Bitmap.makeButton(leftWidget,BitmapEnum.Down,"Sort using table/column",this);
			m_sortOffsetButton = Tools_Bitmap.makeButton(leftWidget,BitmapEnum.Down,"Sort using offset",this);
			leftWidget.createGapLabel(20);
			m_addEntryButton = Tools_Bitmap.makeButton(leftWidget,BitmapEnum.Add,"Add entry",this);
			leftWidget.createGapLabel(20);
			m_postStackButton = Tools_Bitmap.makeButton(leftWidget,BitmapEnum.Stack,"Default post-stack map",this);
			leftWidget.createGapLabel(20);
			m_removeAllButton = Tools_Bitmap.makeButton(leftWidget,BitmapEnum.DeleteAll,"Remove all entries",this);
			m_removeSelectedButton = Tools_Bitmap.makeButton(leftWidget,BitmapEnum.Delete,"Remove selected",this);
			leftWidget.addStretch(10);

			JScrollPane scroller = new JScrollPane(m_table);
			m_table.setGridColor(Color.LIGHT_GRAY);
			m_table.setShowGrid(true);
			// With the dictionary as the model, the column indices below are the dictionary's own
			// columns, and each combo editor passes its chosen string back through the model's
			// setValueAt.
			m_table.setModel(m_dict);
			// Auto-resize is off so the minimum widths set below are kept, and a wide table
			// scrolls sideways instead of squeezing its columns.
			m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

			mainWidget.addComponent(scroller,10);

			// Rows get 6 pixels of padding over the look-and-feel height, after raising that
			// height to at least 12: a 16-pixel default becomes 22, and a 10-pixel one becomes 18.
			int rowHeight = m_table.getRowHeight();
			rowHeight = Math.max(rowHeight,12);
			m_table.setRowHeight(rowHeight + 6);

			m_columnEditorComboBox.addItem("Easting");
			m_columnEditorComboBox.addItem("Northing");
			m_columnEditorComboBox.addItem("Elevation");
			m_columnEditorComboBox.addItem("WaterDepth");
			m_columnEditorComboBox.addItem("PointDepth");
			m_columnEditorComboBox.addItem("UpholeTime");
			m_columnEditorComboBox.addItem("Sensor");
			m_columnEditorComboBox.addItem("LineNumber");
			m_columnEditorComboBox.addItem("PointNumber");
			m_columnEditorComboBox.addItem("FFID");
			m_columnEditorComboBox.addItem("FBP_User");
			m_columnEditorComboBox.addItem("SegyScalar_Coord");
			m_columnEditorComboBox.addItem("SegyScalar_Elevation");
			m_columnEditorComboBox.addItem("SegyScalar_Time");
			m_columnEditorComboBox.addItem("Azimuth");
			m_columnEditorComboBox.addItem("Offset");
			m_columnEditorComboBox.addItem("CdpX");
			m_columnEditorComboBox.addItem("CdpY");
			m_columnEditorComboBox.addItem("Inline");
			m_columnEditorComboBox.addItem("Crossline");
			// Editable, so a column name not in this list can still be typed in.
			m_columnEditorComboBox.setEditable(true);
			// The column-name list edits column 1, and the table-name list below edits column 0.
			TableColumn col = m_table.getColumnModel().getColumn(1);
			col.setCellEditor(new DefaultCellEditor(m_columnEditorComboBox));

			m_tableEditorComboBox.addItem("Receiver");
			m_tableEditorComboBox.addItem("Shot");
			m_tableEditorComboBox.addItem("Trace");
			m_tableEditorComboBox.addItem("CDP");
			m_tableEditorComboBox.addItem("None");
			col = m_table.getColumnModel().getColumn(0);
			col.setCellEditor(new DefaultCellEditor(m_tableEditorComboBox));

			m_modificationComboBox.addItem(Segy_Dictionary.Modification.None.Description);				// note this string list corresponds to the 'Modification' enum in Segy_Dictionary
			m_modificationComboBox.addItem(Segy_Dictionary.Modification.FactorDivide.Description);
			m_modificationComboBox.addItem(Segy_Dictionary.Modification.FactorRemainder.Description);
			m_modificationComboBox.addItem(Segy_Dictionary.Modification.ElevationScalar.Description);
			m_modificationComboBox.addItem(Segy_Dictionary.Modification.CoordScalar.Description);
			m_modificationComboBox.addItem(Segy_Dictionary.Modification.TimeScalar.Description);
			col = m_table.getColumnModel().getColumn(4);
			col.setCellEditor(new DefaultCellEditor(m_modificationComboBox));

			// Column 6 takes the database type and column 2 the header type; columns 3 and 5 get
			// no combo and keep the table's default editor.
			m_databaseTypeComboBox.addItem(DataType.Double.Description);	
			m_databaseTypeComboBox.addItem(DataType.Int.Description);	
			m_databaseTypeComboBox.addItem(DataType.Float.Description);	
			col = m_table.getColumnModel().getColumn(6);
			col.setCellEditor(new DefaultCellEditor(m_databaseTypeComboBox));

			m_headerTypeComboBox.addItem(DataType.Short.Description);
			m_headerTypeComboBox.addItem(DataType.Int.Description);
			m_headerTypeComboBox.addItem(DataType.Float.Description);
			m_headerTypeComboBox.addItem(DataType.FloatIBM.Description);
			m_headerTypeComboBox.addItem(DataType.Byte.Description);
			col = m_table.getColumnModel().getColumn(2);
			col.setCellEditor(new DefaultCellEditor(m_headerTypeComboBox));

			// Minimum widths are set by column index, so they must change along with any change to
			// the dictionary's column order.
			m_table.getColumnModel().getColumn(0).setMinWidth(80);
			m_table.getColumnModel().getColumn(1).setMinWidth(140);
			m_table.getColumnModel().getColumn(2).setMinWidth(60);
			m_table.getColumnModel().getColumn(6).setMinWidth(90);
			m_table.getColumnModel().getColumn(4).setMinWidth(220);
			m_table.getColumnModel().getColumn(3).setMinWidth(60);
			m_table.getColumnModel().getColumn(5).setMinWidth(60);
			if (m_dict.ShowTestColumnsInTable)
			{
				m_table.getColumnModel().getColumn(10).setMinWidth(140);
				m_table.getColumnModel().getColumn(9).setMinWidth(140);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Builds the file bar: the name field followed by the open, save, save-as and new buttons, all
	 * reporting to actionPerformed.
	 */
	protected void makeTopWidget(boolean editor)
	{
		try
		{
			LinearLayoutWidget w = createLinearLayoutWidget(Direction.Horizontal,0,null,0);

			w.createGapLabel(28,10);
			w.addComponent(m_fileNameTextField,10);
			Tools_FontChanger.changeSizeOfFont(m_fileNameTextField,-2);
			m_openButton = Tools_Bitmap.makeButton(w,BitmapEnum.FileOpen,"Open existing dictionary",this);
			m_saveButton = Tools_Bitmap.makeButton(w,BitmapEnum.FileSave,"Save dictionary",this);
			m_saveAsButton = Tools_Bitmap.makeButton(w,BitmapEnum.FileSaveAs,"Save to new file",this);
			m_newButton = Tools_Bitmap.makeButton(w,BitmapEnum.FileNew,"New dictionary",this);
			w.addStretch(10);
			// Without editor the dialog button stays null, which never equals an event source, so
			// its branch in actionPerformed is never taken.
			if (editor)
				m_dialogButton = w.createButton("Editor...",this,0);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Each branch checks the event source and returns once it has handled it; the open button is
	 * tested last, and any other source falls out at that check.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_dialogButton)
			{
				// The file name is read before the new frame is built and set back afterwards, so
				// m_dict keeps its current name whatever the frame's construction does. This
				// branch does not return, but no later test matches the dialog button, so control
				// ends at the open-button check.
				String file = m_dict.getFileName();
				new AppFrame_Segy(true);																// create a new top level application frame
				m_dict.setFileName(file);
			}

			if (e.getSource() == m_sortNameButton)
			{
				m_dict.sortByTableColumn();
				return;
			}

			if (e.getSource() == m_sortOffsetButton)
			{
				m_dict.sortByOffset();
				return;
			}

			if (e.getSource() == m_addEntryButton)
			{
				// A new row starts from values the combo editors also offer: table None, header
				// type Short, database type Double and modification None.
				m_dict.addEntry("None","NotSet",DataType.Short,DataType.Double,0,Segy_Dictionary.Modification.None,0);
				return;
			}

			if (e.getSource() == m_removeAllButton)
			{
				// Only an explicit OK clears the table; Cancel or closing the dialog returns
				// without changes.
				int res = JOptionPane.showConfirmDialog(this,"Okay to remove all entries?","Confirm delete",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null);
				if (res != JOptionPane.OK_OPTION)
					return;
				m_dict.removeAll();
				return;
			}

			if (e.getSource() == m_postStackButton)
			{
				// Replaces every current entry with the post-stack map, with no confirmation
				// prompt.
				m_dict.removeAll();
				m_dict.addPostStackSegyRev1();
				return;
			}

			if (e.getSource() == m_removeSelectedButton)
			{
				// getSelectedRow gives -1 when nothing is selected. No row sorter is set, so a
				// valid view row is also the model row that is passed to removeEntry.
				int row = m_table.getSelectedRow();
				if ((row >= 0) && (row <m_dict.getRowCount()))
					m_dict.removeEntry(row);
				return;
			}

			if (e.getSource() == m_saveButton)
			{
				// Without a valid file name nothing is written, and the name field shows the
				// prompt again.
				if (!m_dict.isFileNameValid())
				{
					m_fileNameTextField.setText("Open or create a new dictionary");
					return;
				}
				m_dict.save();
				return;
			}

			if (e.getSource() == m_saveAsButton)
			{
				// A cancelled chooser yields null and leaves the dictionary untouched; otherwise
				// the new name is stored and the name field and buttons are refreshed.
				String fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.FileSuffix);
				if (fileName == null)
					return;
				m_dict.setFileName(fileName);
				setFileNameInfo();
				return;
			}

			if (e.getSource() == m_newButton)
			{
				// The name is chosen first, so cancelling keeps the current entries; only after
				// that is the table cleared and refilled with the default entries.
				String fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.FileSuffix);
				if (fileName == null)
					return;
				m_dict.removeAll();
				m_dict.addDefaultEntries();
				m_dict.setFileName(fileName);
				setFileNameInfo();
				return;
			}

			if (e.getSource() != m_openButton)
				return;
			// Only files with the dictionary suffix are offered; the chosen file is handed to
			// setOpenFileName, and then the display is refreshed.
			FileNameExtensionFilter filter = new FileNameExtensionFilter(" Segy dictionary",Segy_Dictionary.FileSuffix);
			String fileName = Tools_Chooser.getFileName("Select Segy dictionary file",filter);
			if (fileName == null)
				return;
			m_dict.setOpenFileName(fileName);
			setFileNameInfo();
			return;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return;
		}
	}
	
	/**
	 * Shows the dictionary's file name in the read-only field, or a prompt when the name is
	 * invalid, and enables the eight editing and saving buttons only when the name is valid. The
	 * open, new and editor buttons are left as they are, so the user can always get to a valid
	 * name.
	 */
	public void setFileNameInfo()
	{
		try
		{
			m_fileNameTextField.setEditable(false);
			boolean enable = true;
			if (!m_dict.isFileNameValid())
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
			m_postStackButton.setEnabled(enable);
			m_sortNameButton.setEnabled(enable);
			m_sortOffsetButton.setEnabled(enable);
			m_addEntryButton.setEnabled(enable);
			m_removeAllButton.setEnabled(enable);
			m_removeSelectedButton.setEnabled(enable);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
