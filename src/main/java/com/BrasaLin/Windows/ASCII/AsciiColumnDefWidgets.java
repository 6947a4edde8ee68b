/*
 * Builds a two-pane Swing editor for ASCII column definitions. The left pane holds file buttons,
 * add/delete/default-layout controls and a JTable whose model is the shared AsciiImportData. The
 * right pane holds an ASCII file chooser, a first-valid-line field, a status label and an
 * AsciiFileWidget with its own vertical scroll bar. Edits from the buttons, the popup or column
 * picks in the ASCII view go into m_data, then handleAnythingChanged writes m_data to the file
 * named in the text field, repaints, and optionally broadcasts through m_listener. Table row
 * selection drives m_data.SelectedColumnIndex, and three flags (m_bIgnoreScroll,
 * m_ignorePaintEvent, m_ignoreTableSelection) stop the scroll bar, paint callbacks and table
 * selection from feeding back into each other.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

/**
 * Acts as its own listener for buttons, the popup button, AsciiFileWidget callbacks, the scroll
 * bar, table selection and change notices from m_data and the FileWidget.
 */
public class AsciiColumnDefWidgets

    implements GenericObjectListener.Listener, ActionListener, AsciiFileWidget.Listener, AdjustmentListener, PopupMenuButton.Listener, ListSelectionListener {

    /**
     * Gets m_data as its model in createLeft, so a table row index is also a column-definition
     * index in m_data.
     */
    protected JTable m_table = new JTable();

    /**
     * Replaced by the constructor argument when that is non-null, and shared with the table and
     * the AsciiFileWidget.
     */
    protected AsciiImportData m_data = new AsciiImportData();

    public AsciiImportData asciiImportData() { return m_data; }

    /**
     * Broadcasts only through handleAnythingChanged(true), which runs when the definition file
     * name changes through Save (with no name yet), Save As or New.
     */
    protected GenericObjectListener m_listener = new GenericObjectListener();
    
    protected LinearLayoutWidget m_rightWidget;
    protected LinearLayoutWidget m_leftWidget;
    

    public GenericObjectListener listener() {return m_listener; }

    public LinearLayoutWidget rightWidget() { return m_rightWidget; }

    public LinearLayoutWidget leftWidget() { return m_leftWidget; }
    
    /**
     * Replaced in createFileWidget by a field created inside the layout and made read-only. An
     * empty text means no definition file has been chosen yet.
     */
    protected JTextField m_fileNameTextField = new JTextField();

    protected JButton m_openButton;    
    protected JButton m_saveButton;    
    protected JButton m_saveAsButton;
    protected JButton m_newButton;

    /**
     * Sits in the add/delete row and is shown only when setFileControlsVisible(false) hides the
     * normal file buttons.
     */
    protected JButton m_extraSaveButton;

    protected JButton m_addButton;    
    protected JButton m_deleteButton;   
    protected JButton m_deleteAllButton;
    protected PopupMenuButton m_popupCreateType;

    public String columnDefFileName() { return m_fileNameTextField.getText(); }

    /**
     * Sets the name before reading, so if m_data.read throws, the field still shows the new name
     * while the exception goes to ExceptionMonitor. Unlike Open, it neither saves back nor calls
     * handleAnythingChanged.
     */
    public void setColumnDefFileName(String name) {
        try
        {
            m_fileNameTextField.setText(name);
            m_data.read(name);
            m_data.fireTableDataChanged();
            m_asciiWidget.forceImagePaint();
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * These strings serve both as popup labels and as the keys that handlePopupMenuButton matches
     * case-insensitively, so changing one changes both.
     */
    protected String m_strCreateSpsPoint0 = "SPS shot/receiver (rev 0)";
    protected String m_strCreateSpsPoint21 = "SPS shot/receiver (rev 2.1)";
    protected String m_strCreateSpsRelation0 = "SPS relational (rev 0)";
    protected String m_strCreateSpsRelation21 = "SPS relational (rev 2.1)";

    /**
     * Passing false hides Open, Save As and New, disables the name field and shows the extra save
     * button. m_saveButton stays visible in both cases.
     */
    public void setFileControlsVisible(boolean vis)
    {
    	try
    	{
    		m_openButton.setVisible(vis);
    		m_saveAsButton.setVisible(vis);
    		m_newButton.setVisible(vis);
    		m_fileNameTextField.setEnabled(vis);
    		m_extraSaveButton.setVisible(!vis);
    	}
    	catch (Exception ex)
    	{ ExceptionMonitor.add(ex); }
    }
    
    /**
     * The argument is inverted: true hides the whole file-name group, and false shows it.
     */
    public void hideAllFileWidgets(boolean vis)
    {
    	try
    	{
    		m_fileLayoutWidget.setVisible(!vis);
    	}
    	catch (Exception ex)
    	{ ExceptionMonitor.add(ex); }
    }

    /**
     * Used as the cell editor for table column 1 only when m_data.UseDataType is set. It is filled
     * with the three DataType descriptions.
     */
    protected JComboBox<String> m_databaseTypeComboBox = new JComboBox<>();

    /**
     * Created in createRight with this as its listener. Its change notices arrive in
     * handleGenericObjectListener and lead to handleNewAsciiFile.
     */
    protected FileWidget m_asciiFileWidget;

    public FileWidget asciiFileSelectionWidget() { return m_asciiFileWidget; }

    public String asciiFileName() { return m_asciiFileWidget.getText(); }

    /**
     * Calls handleNewAsciiFile directly after setting the text, so the ASCII view and the status
     * label follow the new file.
     */
    public void setAsciiFileName(String fileName)
    { 
        try 
        {
            m_asciiFileWidget.setText(fileName);
            handleNewAsciiFile(); 
        }
        catch (Exception e)
        { ExceptionMonitor.add(e); }
    }

    /**
     * Holds a 1-based line number. handleRowSelected overwrites it when a row is picked in the
     * ASCII view.
     */
    protected JTextField m_txtFirstValid = new JTextField("1");

    protected boolean m_showFirstLineText = true;

    public int firstValidLine() { return Tools_Widget.extractInteger(m_txtFirstValid, 1, 1, 10000000); }

    public void setFirstValidLine(int first) { m_txtFirstValid.setText(Integer.toString(first)); }
    
    /**
     * handleNewAsciiFile rewrites this label, in red when the file has no lines and in blue with
     * the line count otherwise.
     */
    protected JLabel m_lblStatus = new JLabel("No file selected yet", SwingConstants.CENTER);
    /**
     * Runs over a 0 to 100000 range while scrolling is active. See adjustScroll.
     */
    protected JScrollBar m_scroll = new JScrollBar(JScrollBar.VERTICAL);
    /**
     * Starts true, so scroll events before the first adjustScroll are ignored. adjustScroll sets
     * it to true on entry and back to false only when it enables the bar.
     */
    protected boolean m_bIgnoreScroll = true;        
    protected AsciiFileWidget m_asciiWidget; 
    protected LinearLayoutWidget m_fileLayoutWidget;

    public AsciiFileWidget asciiFileWidget() { return m_asciiWidget; }
    
    /**
     * The widgets are built before the class registers as an m_data listener, so any change notice
     * from m_data finds m_asciiWidget already created.
     */
    public AsciiColumnDefWidgets(boolean showFirstLineText, boolean useDataType, AsciiImportData data)
    {
        try
        {
            if (data != null) m_data = data;
            m_data.UseDataType = useDataType;
            m_showFirstLineText = showFirstLineText;
            createLeft();
            createRight();
            m_data.listener().addListener(this);
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * Returns the file group, or null if building it failed. createLeft ignores the result and
     * relies on the fields set here.
     */
    protected JComponent createFileWidget(LinearLayoutWidget main)
    {
        try
        {
        	m_fileLayoutWidget = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "Column definition file name", 0);
        	m_fileNameTextField = m_fileLayoutWidget.createTextField("", null, 0);
        	m_fileNameTextField.setEditable(false);
            Tools_FontChanger.changeSizeOfFont(m_fileNameTextField, -2);
            LinearLayoutWidget w = m_fileLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
        	m_openButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileOpen, "Open existing ASCII column definition file", this);
        	m_saveButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileSave, "Save column definition file", this);
        	m_saveAsButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileSaveAs, "Save to new file", this);
        	m_newButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileNew, "New column definition file", this);
        	w.addStretch(10);
            return m_fileLayoutWidget;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    protected void createLeft()
    {
        try
        {
            // Vertical layout with spacing 3. Its children are the file group, the button row and
            // the table.
            m_leftWidget = LinearLayoutWidget.vert(3, null);                                                                                       
            createFileWidget(m_leftWidget);
            LinearLayoutWidget temp = m_leftWidget.createHorizontal(0, null, 0);
            m_addButton = Tools_Bitmap.makeButton(temp, BitmapEnum.Add, "Add entry", this);
            m_deleteButton = Tools_Bitmap.makeButton(temp, BitmapEnum.Delete, "Delete selected entry", this);
            m_deleteAllButton = Tools_Bitmap.makeButton(temp, BitmapEnum.DeleteAll, "Remove all entries", this);
            temp.addStretch(10);
            // Hidden here; setFileControlsVisible(false) shows it.
            m_extraSaveButton = Tools_Bitmap.makeButton(temp, BitmapEnum.FileSave, "Save column definition file", this);
            m_extraSaveButton.setVisible(false);
            m_popupCreateType = new PopupMenuButton(null, "Generate default layout...", this);
            temp.addComponent(m_popupCreateType, 0);
            m_popupCreateType.addOption(m_strCreateSpsPoint0);
            m_popupCreateType.addOption(m_strCreateSpsPoint21);
            m_popupCreateType.addOption(m_strCreateSpsRelation0);
            m_popupCreateType.addOption(m_strCreateSpsRelation21);
            m_table.setModel(m_data);
            m_table.setGridColor(Color.LIGHT_GRAY);
            m_table.setShowGrid(true);
            // Keeps the base height at 12 or more, then adds 6. A default height of 16 becomes 22,
            // and 10 becomes 18.
            int rowHeight = m_table.getRowHeight();
            rowHeight = Math.max(rowHeight, 12);
            m_table.setRowHeight(rowHeight + 6);
            if (m_data.UseDataType)
            {
	            m_databaseTypeComboBox.addItem(DataType.Int.Description);
	            m_databaseTypeComboBox.addItem(DataType.Double.Description);
	            m_databaseTypeComboBox.addItem(DataType.Text.Description);
	            // Assumes model column 1 is the data-type column whenever UseDataType is set.
	            TableColumn col = m_table.getColumnModel().getColumn(1);
	            col.setCellEditor(new DefaultCellEditor(m_databaseTypeComboBox));
            }
            m_leftWidget.addComponent(new JScrollPane(m_table), 10);
            // Single selection ensures getSelectedRow names the one definition that column picks
            // and deletes act on.
            m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_table.getSelectionModel().addListSelectionListener(this);
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * Each option replaces m_data's contents with a preset layout, refreshes the table and writes
     * to the current file without broadcasting. Text that matches no option, or another button,
     * does nothing.
     */
    @Override
    public void handlePopupMenuButton(PopupMenuButton button, String text)
    {
        try
        {
            if (button == m_popupCreateType && text.equalsIgnoreCase(m_strCreateSpsPoint0))
            {
                m_data.createDefSPS_Ver0();
                m_data.fireTableDataChanged();
                handleAnythingChanged(false);
                return;
            }
            if (button == m_popupCreateType && text.equalsIgnoreCase(m_strCreateSpsPoint21))
            {
                m_data.createDefSPS_Ver21();
                m_data.fireTableDataChanged();
                handleAnythingChanged(false);
                return;
            }
            if (button == m_popupCreateType && text.equalsIgnoreCase(m_strCreateSpsRelation0))
            {
                m_data.createDefXPS_Ver0();
                m_data.fireTableDataChanged();
                handleAnythingChanged(false);
                return;
            }
            if (button == m_popupCreateType && text.equalsIgnoreCase(m_strCreateSpsRelation21))
            {
                m_data.createDefXPS_Ver21();
                m_data.fireTableDataChanged();
                handleAnythingChanged(false);
                return;
            }
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    
    }

    protected void createRight()
    {
        try
        {
            m_rightWidget = LinearLayoutWidget.vert(0, null);
            // Using this as listener routes file changes through handleGenericObjectListener.
            m_asciiFileWidget = new FileWidget(false, false, 0, "Select ASCII file", this);
            m_rightWidget.addComponent(m_asciiFileWidget, 0);
            LinearLayoutWidget sub = m_rightWidget.createHorizontal(0, null, 0);
            // When hidden, m_txtFirstValid still exists, and firstValidLine and handleRowSelected
            // keep working on it.
            if (m_showFirstLineText)
            {
                sub.addComponent(new JLabel("First valid line"), 0);
                sub.addComponent(m_txtFirstValid, 1);
            }
            sub.addComponent(m_lblStatus, 10);
            sub = m_rightWidget.createHorizontal(3, null, 10);
            // Receives this as listener and the same m_data, so its highlight can follow
            // SelectedColumnIndex.
            m_asciiWidget = new AsciiFileWidget(this, m_data);
            sub.addComponent(m_asciiWidget, 10);
            sub.addComponent(m_scroll, 0); 
            m_scroll.addAdjustmentListener(this);           

        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    
    }

    /**
     * Does nothing when no definition file name is set. Otherwise it writes m_data and repaints.
     */
    protected void save()
    {
        try
        {
            String fileName = m_fileNameTextField.getText();
            if (fileName.isEmpty()) return;
            m_data.save(fileName);
            m_asciiWidget.forceImagePaint();           
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) 
    {
        try
        {
            // Reacts only to the final event of a selection gesture and only to this table's
            // selection model.
            if (e.getValueIsAdjusting()) return;
            if (e.getSource() != m_table.getSelectionModel()) return;

            // Listeners to the table would be confused - do not notify (or receive notification) of change.
            if (m_ignoreTableSelection)
                return;
    
            // With an empty table the index is cleared here. The code then falls through,
            // getSelectedRow is -1, and the index is cleared and repainted again below.
            if (m_data.getRowCount() < 1)
            {
                m_data.SelectedColumnIndex = -1;
                m_asciiWidget.forceImagePaint();           
            }
           
            // A valid row becomes the highlighted definition, and any other row value clears the
            // highlight to -1.
            int row = m_table.getSelectedRow();
            if(row >= 0 && row < m_data.getRowCount())
            { 
                m_data.SelectedColumnIndex = row;
                m_asciiWidget.forceImagePaint();
                return; 
            }
    
            m_data.SelectedColumnIndex = -1;
            m_asciiWidget.forceImagePaint();

        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    
    }

    /**
     * Dispatches on the event source. Each data-changing branch fires a table refresh and then
     * handleAnythingChanged, which also writes to disk.
     */
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        try
        {
            if (e.getSource() == m_addButton)
            {
                m_data.add();
                m_data.fireTableDataChanged();
                handleAnythingChanged(false);
                return; 
            }
            if (e.getSource() == m_deleteButton)
            {
                // Passes -1 to m_data.remove when no row is selected.
                m_data.remove(m_table.getSelectedRow());
                m_data.fireTableDataChanged();
                handleAnythingChanged(false);
                return; 
            }
            if (e.getSource() == m_deleteAllButton)
            {
                // Cancel or closing the dialog leaves the entries untouched.
                int res = JOptionPane.showConfirmDialog(null, "Okay to remove all entries?", "Confirm delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                if (res != JOptionPane.OK_OPTION) return;
                m_data.clear();                                                                                                                        
                m_data.fireTableDataChanged();
                handleAnythingChanged(false);
                return; 
            }  
            // When no name is set, the user picks one and the AsciiXML suffix is enforced.
            // handleAnythingChanged(true) then writes and broadcasts, and save() writes the same
            // data a second time.
            if (e.getSource() == m_extraSaveButton || e.getSource() == m_saveButton)
            {
            	String fileName = m_fileNameTextField.getText();
                if (fileName.isEmpty())
                {
                	fileName = Tools_Chooser.getSaveFileName("AsciiXML");
                	if (fileName == null) return;
                	fileName = Tools_Strings.confirmSuffix(fileName, "AsciiXML");
                    m_fileNameTextField.setText(fileName);
                    m_data.fireTableDataChanged();
                    handleAnythingChanged(true);  
                }
                save();
                return; 
            }                  

            // Has no separate save() call; handleAnythingChanged(true) writes the current entries
            // under the new name and broadcasts it.
            if (e.getSource() == m_saveAsButton)
            {
            	String fileName = Tools_Chooser.getSaveFileName("AsciiXML");
            	if (fileName == null) return;
            	fileName = Tools_Strings.confirmSuffix(fileName, "AsciiXML");
                m_fileNameTextField.setText(fileName);
                m_data.fireTableDataChanged();
                handleAnythingChanged(true);                          
                return; 
            }                                           

            // Clears m_data before handleAnythingChanged(true), so the chosen file is written with
            // an empty definition and the new name is broadcast.
            if (e.getSource() == m_newButton)
            {
            	String fileName = Tools_Chooser.getSaveFileName("AsciiXML");
            	if (fileName == null) return;
            	fileName = Tools_Strings.confirmSuffix(fileName, "AsciiXML");
            	m_data.clear();
                m_data.fireTableDataChanged();
                m_fileNameTextField.setText(fileName);
                handleAnythingChanged(true);                          
                return; 
            }                                           
                                            
            // Any other source that reached here is ignored, so only Open continues.
            if (e.getSource() != m_openButton) return;
            
            FileNameExtensionFilter filter = new FileNameExtensionFilter("ASCII column file", "AsciiXML");
            String fileName = Tools_Chooser.getFileName("Select ASCII column definition file", filter);
            
            if (fileName == null) return;
            m_fileNameTextField.setText(fileName);
            // After reading, handleAnythingChanged(false) writes the data just read back to the
            // same file and repaints.
            m_data.read(fileName);
            m_data.fireTableDataChanged();
            handleAnythingChanged(false);                          
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * col1 and col2 come from a drag in the ASCII view and are stored in the selected table row's
     * definition.
     */
    @Override
    public void handleColumnsSelected(AsciiFileWidget sender, int col1, int col2)
    {
        try
        {
            if (m_table.getSelectedRow() < 0 || m_table.getSelectedRow() >= m_data.getRowCount())
            {
                JOptionPane.showMessageDialog(null, "Table row not selected - select a table row by left-clicking on it", "Table row not selected", JOptionPane.ERROR_MESSAGE);                                                                                                 
                return;
            }
            // This mismatch is only printed; the table's selected row is what gets updated.
            if (m_data.SelectedColumnIndex != m_table.getSelectedRow())
                System.out.println("m_data.SelectedColumnIndex != m_table.getSelectedRow()");
            m_data.setColumns(m_table.getSelectedRow(), col1, col2);                
            // fireTableDataChanged makes the JTable drop its selection. Without this flag,
            // valueChanged would clear SelectedColumnIndex before the row is selected again.
            m_ignoreTableSelection = true;
            m_data.fireTableDataChanged();
            m_table.getSelectionModel().setSelectionInterval(m_data.SelectedColumnIndex, m_data.SelectedColumnIndex);   
            m_ignoreTableSelection = false;

            handleAnythingChanged(false);

        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }        
    }

    boolean m_ignoreTableSelection = false;

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        try
        {
            if (m_bIgnoreScroll) return;
            if (!m_scroll.isEnabled()) return;
            int firstLine = (int)(m_scroll.getValue() / m_alpha);
            // Makes the next handleJustPainted skip adjustScroll, so the bar is not reset by its
            // own scroll.
            m_ignorePaintEvent = true;             
            firstLine = Math.max(firstLine, 0);                   
            m_asciiWidget.setFirstLine(firstLine);
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    protected boolean m_ignorePaintEvent = false;

    // Scroll units per file line
    protected double m_alpha = 0.001;

    public void adjustScroll()
    {
        try
        {
            m_bIgnoreScroll = true; // Always
            int numLines = m_asciiWidget.lines().size();
            int numVis = m_asciiWidget.NumRowsVisible;                    
            // When everything fits, the bar is disabled and m_bIgnoreScroll stays true, so scroll
            // events are ignored until content overflows.
            if(numLines <= m_asciiWidget.NumRowsVisible)
            {
                m_scroll.setEnabled(false);
                m_scroll.setValues(0,10000,0,10000); 
                return; // All file content fits on screen - no vertical scrolling
            }
            double extent = 100000.0 * (double)numVis / (double)numLines;
            m_alpha = (100000.0 - extent) / (double)(numLines - numVis);                    
            double value = m_alpha * (double)m_asciiWidget.firstLine();                   
            m_scroll.setValues((int)value, (int)extent, 0, 100000);                  
            m_scroll.setEnabled(true);
            m_bIgnoreScroll = false;
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * Clamps the row to at least 1 (a pick of 0 becomes 1) to keep the first-valid-line value
     * 1-based.
     */
    @Override
    public void handleRowSelected(AsciiFileWidget sender, int row)
    {
        try
        {
            row = Math.max(row, 1);
            m_txtFirstValid.setText(Integer.toString(row));
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * After each paint the scroll bar is refitted to the current line count and first line, except
     * for the one paint that follows a user scroll.
     */
    @Override
    public void handleJustPainted(AsciiFileWidget sender)
    {
        try
        {
            if(m_ignorePaintEvent) 
            { 
                m_ignorePaintEvent = false;
                return;
            }
            adjustScroll();
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * Loads the chosen ASCII file into the view, reports the line count in the status label, then
     * repaints.
     */
    protected void handleNewAsciiFile()
    {
        try
        {
            m_asciiWidget.setFileName(m_asciiFileWidget.getText());
            if (m_asciiWidget.lines().size() < 1)
            {
                m_lblStatus.setForeground(Color.red); 
                m_lblStatus.setText("No valid lines in ASCII file");
            }
            else
            {
                m_lblStatus.setForeground(Color.blue);  
                m_lblStatus.setText(Integer.toString(m_asciiWidget.lines().size()) + " valid lines in ASCII file");
            }
            m_asciiWidget.forceImagePaint();           
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }

    }

    /**
     * Every edit is written straight to the file named in the text field. broadcast is true only
     * when that file name has changed.
     */
    protected void handleAnythingChanged(boolean broadcast)
    {
        try
        {                                              
            m_data.save(m_fileNameTextField.getText());  
            m_asciiWidget.forceImagePaint();           
            if (broadcast) m_listener.broadcast(this, m_data);
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * A FileWidget notice reloads the ASCII file; a change notice from m_data saves and repaints
     * without broadcasting. Other senders are ignored.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            if (sender == m_asciiFileWidget) { handleNewAsciiFile(); return; }
            if (sender != m_data) return;
            handleAnythingChanged(false);
        }
        catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }
}
