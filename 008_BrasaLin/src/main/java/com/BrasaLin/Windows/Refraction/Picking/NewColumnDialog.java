/*
 * Asks for a new column name and, on Add, appends a Float column with that prefixed name to the
 * current project's trace table. Each edit of the name field goes through the DocumentListener
 * methods to validateName, which enables Add only for an acceptable name not already in the table.
 * It shows a status line in red for a rejection or in blue for an accepted name. showDialog resets
 * columnAdded, validates the empty field so Add starts disabled, and blocks while the
 * application-modal dialog is open. Afterwards the caller reads columnAdded. Before appending, the
 * Add handler may ask to expand table memory, and it gives up if the user declines.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewColumnDialog extends JDialog implements ActionListener,  DocumentListener {

	/**
	 * These initializers can use strings because the static block at the end of the class runs
	 * before any instance is built.
	 */
	protected JButton addButton = new JButton(strings[13]);
    protected JButton cancelButton = new JButton(strings[11]);
    protected JTextField nameField = new JTextField("");
    protected JLabel statusLabel = new JLabel("");
    /**
     * Set to true only after a column has been appended; showDialog clears it again.
     */
    public boolean columnAdded = false;
    
    public NewColumnDialog(){
    	
    	try{
    	
    		this.getContentPane().setLayout(new BorderLayout());
    		LinearLayoutWidget formLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
    		GridLayoutWidget grid = formLayout.createGridLayoutWidget(3, 0);
    		
    		grid.addSimple(0, new JLabel(strings[5]), this.nameField);
    		grid.addSimple(1, new JLabel(" "), this.statusLabel);
    		// Registering here means every keystroke, paste or deletion in the name field runs
    		// validateName again.
    		this.nameField.getDocument().addDocumentListener(this);
    		
    		formLayout.addStretch(10);
    		
    		LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    		buttonLayout.addComponent(this.addButton, 0);
    		buttonLayout.addComponent(this.cancelButton, 0);
    		this.addButton.addActionListener(this);
    		this.cancelButton.addActionListener(this);
    		buttonLayout.addStretch(10);
    		
    		this.getContentPane().add(formLayout, strings[4]);
    		this.getContentPane().add(buttonLayout, strings[12]);
    		
    		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(HIDE_ON_CLOSE);
            this.pack();
            this.setSize(this.getSize().width + 100, this.getSize().height);
            this.setTitle(strings[9]);
            this.setLocationRelativeTo(null);  
    	
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
    }
    
    /**
     * Disables Add first, so each early return leaves it off; only a name that passes all four
     * checks turns it back on.
     */
    protected void validateName(){
    	
    	try{
    	
    		this.addButton.setEnabled(false);
    		String name = this.nameField.getText();
    		this.statusLabel.setText("");
    		
    		// Names shorter than three characters are rejected, for example "ab" with length 2,
    		// and so is the empty field when the dialog first opens.
    		if (name.length() < 3){
    			this.statusLabel.setForeground(Color.red);
    			this.statusLabel.setText(strings[3]);
    			return;
    		}
    		
    		if (!Tools_Strings.isAlphaNumeric(name, true, false)){
    			this.statusLabel.setForeground(Color.red);
    			this.statusLabel.setText(strings[1]);
    			return;
    		}
    		
    		// A name such as "3abc" fails here even when it has passed the character check above.
    		if(Tools_Strings.startsWithNumber(name)){
    			this.statusLabel.setForeground(Color.red);
    			this.statusLabel.setText(strings[10]);
    			return;
    		}
    		
    		// The existence check uses the full prefixed name, not the bare text typed by the
    		// user.
    		String columnName = strings[2] + name;
    		ITraceTable table =  RefractionProject.getInstance().getData().traceTable();
    		if (table.column_exists(columnName)){
    			this.statusLabel.setForeground(Color.red);
    			this.statusLabel.setText(strings[6]);
    			return;
    		}
    		
    		this.addButton.setEnabled(true);
    		this.statusLabel.setForeground(Color.blue);
    		// The accepted status shows the full column name that the check above looked up.
    		this.statusLabel.setText(strings[8] + columnName);
    		
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
    }
    
    @Override
	public void insertUpdate(DocumentEvent e) {
		try{ this.validateName();
		}catch (Exception ex){
			ExceptionMonitor.add(ex);
    	}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		try{ this.validateName();
		}catch (Exception ex){
			ExceptionMonitor.add(ex);
    	}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		try{ this.validateName();
		}catch (Exception ex){
			ExceptionMonitor.add(ex);
    	}
		
	}
    
    public void showDialog(){
    	
    	try{
    		
    		// Without this reset, a column added during an earlier showing would still count as
    		// added.
    		this.columnAdded = false;
    		
    		// Running validation before the dialog becomes visible makes the Add button match the
    		// current field text.
    		this.validateName();
        	this.setVisible(true);
            this.requestFocus();
        	
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
    }
    
    protected boolean canClose(){
    	return true;
    }
    
    @Override
	public void actionPerformed(ActionEvent e) {
    	
    	try{
    	
	    	if (e.getSource() == this.addButton){
	    		
	    		String name = this.nameField.getText();
	    		String columnName = strings[7] + name;
	    		
	    		RefractionProject project = RefractionProject.getInstance();
	    		ITraceTable table = project.getData().traceTable();
	    		
	    		// The handler asks the table whether one more Float column needs more memory
	    		// before it appends anything.
	    		boolean expandTableMemory = table.needToExpandTableMemory(DataType.Float);
	    		if (expandTableMemory){
		    		
	    			int answer = JOptionPane.showConfirmDialog(null, strings[0], "", JOptionPane.YES_NO_OPTION);
					// Any answer other than Yes returns without adding anything or closing, so the
					// dialog stays open.
					if (answer != JOptionPane.YES_OPTION){
						return;
					}
					this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Any failure while expanding is ignored, and the cursor is still set back to
					// the default.
					try{ project.expandTableMemory();
					}catch (Exception ex){}
					this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					
	    		}
	    		
	    		//add the new column, filled with the null value
	    		table = project.getData().traceTable();
	    		// The table is fetched again from the project so that the append uses whatever
	    		// table the project holds after any expansion; column_append returns the new
	    		// column's index.
	    		int colIndex = table.column_append(columnName, DataType.Float);
	    		table.setColumnValue(colIndex, -9999.0F);
	    		this.columnAdded = true;
	    		// Disposing ends the modal wait in showDialog after columnAdded is already true.
	    		this.dispose();
	    		
	    	}
	    	
	    	if (e.getSource() == this.cancelButton){
	    		 this.dispose();
	    	}
    	
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
	}
	
	/**
	 * Filled once by the static block below and only read after that.
	 */
	private static final String[] strings;
	
	//decodes the dialog texts: two encoded blocks of length-prefixed chunks, each with its own key
	static {
		String[] decoded = new String[14];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 'h';
		int position = -1;
		int key = 76;
		boolean secondBlock = false;
		while (true) {
			position++;
			// Each pass cuts the next chunk of chunkLength characters from just after position.
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 105; break;
					case 1: mask = 125; break;
					case 2: mask = 64; break;
					case 3: mask = 40; break;
					case 4: mask = 49; break;
					case 5: mask = 127; break;
					default: mask = 32; break;
				}
				// Each character is XORed with the block key combined with one of seven masks,
				// picked by the character's index modulo 7.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength) {
				// The character right after a chunk gives the length of the next chunk.
				chunkLength = encoded.charAt(position);
				continue;
			}
			// The first block's end switches to the second block with its own key and starting
			// length; the second block's end stops the loop.
			if (secondBlock) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = 5;
			position = -1;
			key = 103;
			secondBlock = true;
		}
		strings = decoded;
	}

}
