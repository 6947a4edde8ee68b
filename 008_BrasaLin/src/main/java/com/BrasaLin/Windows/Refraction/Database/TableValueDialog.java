/*
 * A modal dialog that writes one numeric value into a chosen column of the receiver table, the
 * shot table or both, for every row whose x/y point lies inside the project's selection polygon.
 * The constructor builds the layout, registers the dialog as listener on the checkboxes, buttons
 * and column combo, fills the column list and shows itself. Toggling a checkbox runs refreshList,
 * which reloads column names from the database and then runs validateInput. The combo's change
 * events also run validateInput, which enables the apply button only for an allowed column.
 * applyChanges revalidates, edits each selected table, writes the column to the database and then
 * notifies the project.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Dialog box for global changes to shot and receiver tables.
 * 
 */
public class TableValueDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
    /** Refraction model. */
    protected RefractionProject model;
    /** Cancel. */
    protected JButton cancelButton = new JButton(labels[4]);
    /** Apply changes. */
    protected JButton applyButton = new JButton(labels[13]);
    /** Select shot table. */
    protected JCheckBox shotCheckBox = new JCheckBox(labels[17]);
    /** Select receiver table. */
    protected JCheckBox receiverCheckBox = new JCheckBox(labels[0]);
    /** List of columns. */
    protected ComboStringListWrapper listCombo = new ComboStringListWrapper();
    /** New value. */
    protected JTextField valueField = new JTextField(labels[9]);
    /** Validation status. */
    protected JLabel statusLabel = new JLabel(labels[18]);

 
    /**
     * Default constructor.
     */
    public TableValueDialog()
    {
		try
		{
		    // The project is cached here for applyChanges and applyToTable, while getDatabase
		    // fetches the instance again on every call.
		    this.model = RefractionProject.getInstance();
		    
			getContentPane().setLayout(new BorderLayout());
		
			// tables
			LinearLayoutWidget columnGroup = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
	    	// list column selection
		    LinearLayoutWidget listLabel = columnGroup.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[16], 0);
		    listLabel.addComponent(this.listCombo, 0);
		    listLabel.addComponent(this.statusLabel, 0);
		    // After this registration, selection changes in the combo reach validateInput through
		    // handleGenericObjectListener.
		    this.listCombo.listener().addListener(this);
		    this.listCombo.setPreferredSelected(labels[6]);
		    
	    	// table field
	    	LinearLayoutWidget valueLabel = columnGroup.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[12], 0);
	    	GridLayoutWidget valueGrid = valueLabel.createGridLayoutWidget(3, 0);
	    	valueGrid.addSimple(0, new JLabel(labels[24]), this.valueField);
	    	
	  	    LinearLayoutWidget receiverShotCheck = columnGroup.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[23], 0);
		    receiverShotCheck.addComponent(this.shotCheckBox, 0);
		    receiverShotCheck.addComponent(this.receiverCheckBox, 0);
		    this.shotCheckBox.addActionListener(this);
		    // Both boxes start ticked, so the first refreshList asks the database for the columns
		    // the two tables share.
		    this.shotCheckBox.setSelected(true);
		    this.receiverCheckBox.addActionListener(this);
		    this.receiverCheckBox.setSelected(true);

		    // buttons
			LinearLayoutWidget buttonGroup = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonGroup.addStretch(10);
			buttonGroup.addComponent(this.applyButton, 0);
			buttonGroup.addComponent(this.cancelButton, 0);
			buttonGroup.addStretch(10);
			this.applyButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			
			getContentPane().add(columnGroup, labels[27]);
			getContentPane().add(buttonGroup, labels[22]);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		    pack();
		    refreshList();
		    setTitle(labels[10]);
		    setLocationRelativeTo(null);
		    // Because the dialog is application-modal, setVisible blocks until the dialog is
		    // closed, so requestFocus runs only after that.
		    setVisible(true);
		    requestFocus();
		}
		catch (Exception e)
		{
		    // A failure here is only reported, so the dialog may be left partly built.
		    ExceptionMonitor.add(e);
		}
    }
    
    

    /**
     * Refresh the list based upon the selection of the checkBoxes.
     */
    protected void refreshList()
    {
        try
        {
        	boolean isReceiver = this.receiverCheckBox.isSelected();
	        boolean isShot = this.shotCheckBox.isSelected();
	        ArrayList<String> tableStringList = null;
	        
	        // Shot only loads one table's columns, receiver only loads the other's, and both load
	        // only the shared columns. With neither ticked, the list stays null.
	        if (isShot && !isReceiver)
	        {
	        	tableStringList = getDatabase().columnNames(labels[30]);
	        }
	        else if (!isShot && isReceiver)
	        {
	        	tableStringList = getDatabase().columnNames(labels[29]);
	        }
	        else if (isShot && isReceiver)
	        {
	        	tableStringList = getDatabase().commonColumnNames(labels[21], labels[7]);
	        }
	        
	        // With neither box ticked, the combo is disabled but keeps its previous entries;
	        // validateInput then reports the missing table before it looks at the combo.
	        this.listCombo.setEnabled(tableStringList != null);
	        
	        if (tableStringList != null)
	        {
	        	this.listCombo.setStringArray(tableStringList);
	        }
	        
	        // Revalidating after every refresh keeps the apply button in step with the new list
	        // and checkbox state.
	        validateInput(); 
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
  
    
    
    /**
     * Check all the input and apply the value to the tables.
     */
    protected void applyChanges()
    {
    	try
    	{
	        // The input is checked again at apply time; on failure the method returns before the
	        // cursor is changed.
	        if (!validateInput())
	        {
	            return;
	        }
        
	        //--------------------------------------
	        // update table
	        
			String columnName = this.listCombo.getSelectedString();
			
			// The wait cursor is reset in the separate try block below, which is reached even when
			// the update throws, because the catch above swallows the exception.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        // Each table is edited in memory first, then the chosen column is written to the
	        // database. The receiver table is handled before the shot table.
	        if (this.receiverCheckBox.isSelected())
	        {
	        	applyToTable(this.model.receiverTable());
	        	getDatabase().updateColumn(this.model.receiverTable(), columnName);
	        }	
			
	        if (this.shotCheckBox.isSelected())
	        {
	        	applyToTable(this.model.shotTable());
	        	getDatabase().updateColumn(this.model.shotTable(), columnName);
	        }	
	        // The project is notified once, after both tables are done.
	        this.model.tablesChanged();
    	}
    	catch (Exception e)
    	{
    		ExceptionMonitor.add(e);
    	}

		try
		{
     		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
    }
	
    
   
    /**
     * Put the new value into the selected column of every row inside the selection polygon.
     * @param table_   table to change
     */
    protected void applyToTable(Table_Abstract table_)
	{
    	try
    	{
			PaintablePolygon polygon = this.model.selectionPolygon();
			
			//--------------------------------------------------------
			// grab column indexes
			
			String columnName = this.listCombo.getSelectedString();
			String valueString = table_.name();
			// The value is read once and written to every matching row. It is bounded to ±1e30,
			// and the default is 0.0.
			double value = Tools_Widget.extractDouble(this.valueField, 0.0, -1e30, 1e30);
			
			// The x and y columns are found by fixed names, and each row's (x, y) point is tested
			// against the polygon.
			int xColumn = table_.column_indexOfColumn(labels[20]);
			int yColumn = table_.column_indexOfColumn(labels[14]);
			int valueColumn = table_.column_indexOfColumn(columnName);
			
			// Rows outside the polygon keep their old value. For example, a row at (5, 5) inside a
			// square from (0, 0) to (10, 10) gets the new value, but a row at (20, 5) does not.
			for (int i=0; i<table_.row_count(); i++)
			{
				double valueX = table_.getDouble(i, valueColumn);
				double tableX = table_.getDouble(i, xColumn);
				double tableY = table_.getDouble(i, yColumn);
				
				if (polygon.contains(tableX, tableY))
				{
					table_.putDouble(i, valueColumn, value);
				}
			}
    	}
    	catch (Exception e)
    	{
    		ExceptionMonitor.add(e);
    	}
	}
    
    
    
    /**
     * Check all the input validity, if wrong disable the apply button.
     * @return         true if all is valid
     */
    protected boolean validateInput()
    {
    	// The result starts true and is set to false by each failing branch or by an exception.
    	boolean details = true;
        
    	try
    	{
	        boolean anyDataTable = this.receiverCheckBox.isSelected() || this.shotCheckBox.isSelected();
			// This always equals anyDataTable, so inside the else branch it is true and
			// cantChangeMessage reduces to specialColumns.
			boolean anySetupChange = anyDataTable;
	
			// The button is disabled up front, and only the fully valid branch turns it back on,
			// so every failure leaves it off.
			this.applyButton.setEnabled(false);
			
		    if (!anyDataTable)
		    {
		        this.statusLabel.setText(labels[15]);
		        this.statusLabel.setForeground(Color.red);
		        details = false;
		    }
		    else
		    {
		        if (!this.listCombo.isEnabled())
		        {
		            this.statusLabel.setText(labels[1]);
		            this.statusLabel.setForeground(Color.red);
		            details = false;
		        }
		        else
		        {
		        	String name = this.listCombo.getSelectedString();
		        
		        	// The column is blocked if it matches any of seven fixed names, compared
		        	// case-insensitively.
		        	boolean specialColumns = 
		        			name.equalsIgnoreCase(labels[25]) 
		        			|| name.equalsIgnoreCase(labels[8])
		        			|| name.equalsIgnoreCase(labels[5]) 		        			
		        			|| name.equalsIgnoreCase(labels[26]) 
		        			|| name.equalsIgnoreCase(labels[28])  
		        			|| name.equalsIgnoreCase(labels[2])
		        			|| name.equalsIgnoreCase(labels[3]);
		        	
		        	boolean cantChangeMessage = anySetupChange && specialColumns;
		        	
		        	if (cantChangeMessage)
		        	{
		                this.statusLabel.setText(labels[11]);
		                this.statusLabel.setForeground(Color.red);
		                details = false;
		        	}
		        	
		        	// Exactly one of these two branches runs. Only this one sets the blue status
		        	// and enables apply.
		        	if (!cantChangeMessage)
		        	{
                    	this.statusLabel.setText(labels[19]);
                    	this.statusLabel.setForeground(Color.blue);       
            		    this.applyButton.setEnabled(true);
		        	}
		        }
		    }
    	}
    	catch (Exception e)
    	{
    		ExceptionMonitor.add(e);
    		// An exception during validation counts as invalid input.
    		details = false;
    	}
	    
	    return details;
    }
   
    
    
    /**
     * For convenience grab the database.
     * @return     the database connection
     */
    protected DatabaseConnection getDatabase()
    {
        // Null is returned if the lookup throws. Callers use the result directly, so a null turns
        // into an exception that their own catch blocks report.
        DatabaseConnection database = null;

    	try
    	{
	        database = RefractionProject.getInstance().database();
    	}
    	catch (Exception e)
    	{
    		ExceptionMonitor.add(e);
    	}

    	return database;
    }
  
  
    
    /**
     * Revalidate the input when the selected column changes.
     * @param source    parameter sending event
     * @param property  property that has changed.
     */
    public void handleGenericObjectListener(Object source, Object property)
	{
    	try
    	{
    		// The source and property are ignored, so any event from the combo triggers a full
    		// revalidation.
    		validateInput();
    	}
    	catch (Exception e)
    	{
    		ExceptionMonitor.add(e);
    	}
	}
    
    
    /**
     * Refresh the column list, apply the change or cancel.
     * @param event     user generated click
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
    	try
    	{
	        // Events are routed by source identity. Both checkboxes share refreshList, and cancel
	        // disposes the dialog just as the window close does.
	        if (event.getSource() == this.receiverCheckBox || event.getSource() == this.shotCheckBox)
	        {
	        	refreshList();
	        }
	        else if (event.getSource() == this.applyButton)
	        {
	        	applyChanges();
	        }
	        else if (event.getSource() == this.cancelButton)
	        {
	        	dispose();
	        }
    	}
    	catch (Exception e)
    	{
    		ExceptionMonitor.add(e);
    	}
    }
    
    

    /**
     * Holds the label and name texts used throughout, read by fixed index. The static block below
     * fills it once, when the class loads.
     */
    private static final String[] labels;

    // decode the encoded label strings
    static
    {
        // Has 31 slots, filled in order through count across both passes.
        String[] decoded = new String[31];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // This is the first chunk's length. Each later length is read from the character that
        // follows the previous chunk.
        char chunkLength = '\u0019';
        int position = -1;
        int seed = 67;
        boolean secondPart = false;
        while (true)
        {
            // The position starts at -1, so this increment gives 0 on the first chunk. Later, it
            // steps past the length character read at the end of the previous chunk.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                // The mask cycles through seven constants by index mod 7, and each character is
                // XORed with seed ^ mask.
                switch (index % 7)
                {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 118;
                        break;
                    case 2:
                        mask = 39;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 88;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 12;
                        break;
                }
                // For example, in the first pass at index 0 the key is 67 ^ 112 = 51.
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            // Interning lets equal strings share one instance.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            // Once the second pass ends, the array is published to labels. Otherwise the state
            // resets for the second pass, which starts with chunk length 8 and seed 94.
            if (secondPart)
            {
                labels = decoded;
                break;
            }
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\b';
            position = -1;
            seed = 94;
        }
    }
}
