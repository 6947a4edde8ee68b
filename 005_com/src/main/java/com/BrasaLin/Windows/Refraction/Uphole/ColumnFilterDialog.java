/*
 * A modal Swing dialog in which the user fills rows of three column choices, taken from the
 * current project table's column names, and then confirms or cancels. The constructor builds a
 * header row, one starting row and the OK and Cancel buttons. The add and remove buttons go
 * through actionPerformed to insertRow and removeLastRow. Each of those takes the footer widgets
 * off the grid, changes the rows list, puts the widgets back below the new last row and repacks.
 * On OK the rows are checked for blank picks; the caller reads confirmed, includeCheckedOnConfirm
 * and rows after showModal returns.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Handles its own buttons and check box, and each row's three combos register this dialog as their
 * generic listener.
 */
public class ColumnFilterDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * Row 0 holds the headers, rows 1 to n hold the column rows, and after them come a spacer row
	 * and the OK/Cancel row.
	 */
	protected GridLayoutWidget grid;
	protected ComboStringListWrapper firstCombo;
	/**
	 * When ticked, this enables every row's third combo and makes a third pick mandatory on OK.
	 */
	protected JCheckBox includeCheck;
	protected JButton addButton;
	/**
	 * Rebuilt on each layout change and placed only in column 4 of the last row.
	 */
	protected JButton removeButton;
	protected JLabel spacerLabel;
	protected JButton okButton;
	protected JButton cancelButton;
	protected JLabel statusLabel;
	
	/**
	 * Set true only after OK passes validation; Cancel sets it false.
	 */
	public boolean confirmed;
	/**
	 * Copy of the check box state taken at the moment OK succeeds.
	 */
	public boolean includeCheckedOnConfirm;
	
	//==============================================================================================================
	// Constructor
	
	public ColumnFilterDialog()
	{
		includeCheck=new JCheckBox(strings[10]);
		// While DatabaseSession reports halted, the column scan below adds nothing, so the combos
		// hold only the blank entry.
		boolean dbLimit = DatabaseSession.isHalted();
		addButton=new JButton(strings[3]);
		removeButton=new JButton("");
		spacerLabel=new JLabel(" ");
		okButton=new JButton(strings[19]);
		cancelButton=new JButton(strings[20]);
		statusLabel=new JLabel(" ");
		confirmed=false;
		includeCheckedOnConfirm=false;
		// Created before the try block so the list exists even if the layout code throws.
		this.rows=new ArrayList<>();
		try {
			String s;
			this.setTitle(strings[0]);
			super.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget vbox=LinearLayoutWidget.vert(3,null);
			super.getContentPane().add(vbox,strings[4]);
			vbox.createHorizontal(3,strings[18],0);
			GridLayoutWidget hbox1_grid=vbox.createGridLayoutWidget(3,0);
			hbox1_grid.addSimple(0,new JLabel(strings[1]),this.firstCombo);
			GridLayoutWidget hbox2_grid=vbox.createGridLayoutWidget(3,0);
			this.includeCheck.setSelected(false);
			this.includeCheck.addActionListener(this);
			this.addButton.addActionListener(this);
			hbox2_grid.addSimple(0,this.statusLabel,new JLabel(" "),new JLabel(" "),new JLabel(" "),this.addButton);
			//DB table rows column list
			ArrayList<String> listOfColumns = new ArrayList<>();
			// The table name plus a suffix from the table, compared case-insensitively along with
			// three fixed names; columns that match are left out of the choices.
			String strSelf = RefractionContext.getInstance().getProject().getTable().name() + strings[21];
			Iterator columnIterator=RefractionContext.getInstance().getProject().getTable().column_listOfNames().iterator();
			while (columnIterator.hasNext() && !dbLimit) {
				s=(String)columnIterator.next();
				if (!s.equalsIgnoreCase(strSelf) && !s.equalsIgnoreCase(strings[11]) && !s.equalsIgnoreCase(strings[17]) && !s.equalsIgnoreCase(strings[7])) {
					listOfColumns.add(s);
				}
			}
			// Sorting first and then putting a blank at index 0 means index 0 always stands for
			// "nothing chosen". For example, "Depth","Age" becomes " ","Age","Depth".
			Collections.sort(listOfColumns);
			listOfColumns.add(0," ");
			this.grid=vbox.createGridLayoutWidget(0,10);
			JLabel label1=new JLabel(strings[15]);
			JLabel label2=new JLabel(strings[9]);
			JLabel label3=new JLabel(strings[5]);
			JLabel label4=new JLabel(strings[16]);
			// Header labels go in grid row 0: column 0 for the index, columns 1 to 3 for the three
			// combos.
			this.grid.addComponent(label1,0,0,1.0,10.0);
			this.grid.addComponent(label2,0,1,1.0,6.0);
			this.grid.addComponent(label3,0,2,1.0,6.0);
			this.grid.addComponent(label4,0,3,1.0,6.0);
			// The starting row sits in grid row 1 with an empty index label and gets no remove
			// button.
			ColumnFilterDialog.ColumnRow row=this.new ColumnRow();
			row.indexLabel.setText("");
			row.firstChoice.setStringArray(listOfColumns);
			row.secondChoice.setStringArray(listOfColumns);
			row.thirdChoice.setStringArray(listOfColumns);
			this.grid.addComponent(row.indexLabel,1,0,0.0,10.0);
			this.grid.addComponent(row.firstChoice,1,1,0.0,6.0);
			this.grid.addComponent(row.secondChoice,1,2,0.0,6.0);
			this.grid.addComponent(row.thirdChoice,1,3,0.0,6.0);
			this.rows.add(row);
			row.firstChoice.listener().addListener(this);
			row.secondChoice.listener().addListener(this);
			row.thirdChoice.listener().addListener(this);
			// The third combo follows the check box, which starts unticked, so it begins disabled.
			row.thirdChoice.setEnabled(this.includeCheck.isSelected());
			// These replace the spacer and buttons created earlier. OK goes in grid row 3, column
			// 1, and Cancel in row 3, column 3, below a blank label in row 2.
			this.spacerLabel=new JLabel(" ");
			this.okButton=new JButton(strings[8]);
			this.cancelButton=new JButton(strings[6]);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			this.grid.addComponent(new JLabel(" "),2,1,0.0,6.0);
			this.grid.addComponent(okButton,3,1,0.0,6.0);
			this.grid.addComponent(cancelButton,3,3,0.0,6.0);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	//==============================================================================================================
	// Show modal
	
	public void showModal()
	{
		// With application modality, setVisible blocks until dispose is called. Close operation 1
		// (HIDE_ON_CLOSE) hides the window without touching confirmed, so closing it counts as not
		// confirmed.
		try {this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			super.setDefaultCloseOperation(1);
			super.pack();
			// Passing null centres the dialog on the screen after pack has sized it.
			super.setLocationRelativeTo(null);
			super.setVisible(true);
			super.requestFocus();}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	//==============================================================================================================
	// Collect column choices
	
	protected void refreshColumnChoices()
	{
		// Gathers the table's column names behind a leading blank, using the same filter as
		// insertRow but without sorting; the list stays local to this method.
		boolean dbLimit = DatabaseSession.isHalted();
		try {
			ArrayList<String> listOfColumns = new ArrayList<>();
			listOfColumns.add(" ");
			String strSelf = RefractionContext.getInstance().getProject().getTable().name() + strings[23];
			Iterator columnIterator=RefractionContext.getInstance().getProject().getTable().column_listOfNames().iterator();
			while (columnIterator.hasNext() && !dbLimit) {
				String s=(String)columnIterator.next();
				if (!s.equalsIgnoreCase(strSelf) && !s.equalsIgnoreCase(strings[12]) && !s.equalsIgnoreCase(strings[14]) && !s.equalsIgnoreCase(strings[13])) {
					listOfColumns.add(s);
				}
			}
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	//==============================================================================================================
	// Insert row
	
	public void insertRow(int index)
	{
		// The index is both the grid row and the number shown on the label. actionPerformed passes
		// rows.size()+1, so the rows fill grid rows 1 to n with no gaps.
		boolean dbLimit = DatabaseSession.isActive();
		try {
			ArrayList<String> listOfColumns = new ArrayList<>();
			String strSelf = RefractionContext.getInstance().getProject().getTable().name() + strings[23];
			Iterator columnIterator=RefractionContext.getInstance().getProject().getTable().column_listOfNames().iterator();
			// Column names are collected only while DatabaseSession.isActive() is true.
			while (columnIterator.hasNext() && dbLimit) {
				String s=(String)columnIterator.next();
				if (!s.equalsIgnoreCase(strSelf) && !s.equalsIgnoreCase(strings[12]) && !s.equalsIgnoreCase(strings[14]) && !s.equalsIgnoreCase(strings[13])) {
					listOfColumns.add(s);
				}
			}
			Collections.sort(listOfColumns);
			listOfColumns.add(0," ");
			ColumnFilterDialog.ColumnRow row=this.new ColumnRow();
			row.indexLabel.setText(Integer.toString(index));
			row.firstChoice.setStringArray(listOfColumns);
			row.secondChoice.setStringArray(listOfColumns);
			row.thirdChoice.setStringArray(listOfColumns);
			// The footer widgets and the old remove button sit after the old last row, so they are
			// taken off before the new row claims that space.
			this.grid.remove(this.okButton);
			this.grid.remove(this.cancelButton);
			this.grid.remove(this.spacerLabel);
			this.grid.remove(this.removeButton);
			// A new remove button, wired to this dialog, goes in column 4 of the new row, so only
			// the last row carries one.
			this.removeButton=new JButton("");
			this.removeButton.addActionListener(this);
			this.grid.addComponent(row.indexLabel,index,0,0.0,10.0);
			this.grid.addComponent(row.firstChoice,index,1,0.0,6.0);
			this.grid.addComponent(row.secondChoice,index,2,0.0,6.0);
			this.grid.addComponent(row.thirdChoice,index,3,0.0,6.0);
			this.grid.addComponent(this.removeButton,index,4,0.0,6.0);
			this.rows.add(row);
			row.firstChoice.listener().addListener(this);
			row.secondChoice.listener().addListener(this);
			row.thirdChoice.listener().addListener(this);
			row.thirdChoice.setEnabled(this.includeCheck.isSelected());
			this.spacerLabel=new JLabel(" ");
			this.okButton=new JButton(strings[8]);
			this.cancelButton=new JButton(strings[6]);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			// The spacer follows the new row and the buttons come one row lower. For index 3, the
			// row takes grid row 3, the spacer row 4, and OK/Cancel row 5.
			this.grid.addComponent(this.spacerLabel,index+1,1,0.0,6.0);
			this.grid.addComponent(this.okButton,index+2,1,0.0,6.0);
			this.grid.addComponent(this.cancelButton,index+2,3,0.0,6.0);
			// Repacking resizes the dialog to fit the taller grid.
			super.pack();}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	//==============================================================================================================
	// Remove last row
	
	protected void removeLastRow()
	{
		// The remove button is on the grid only when there are two or more rows, so the starting
		// row can't be removed through it.
		try {this.grid.remove(this.okButton);
			this.grid.remove(this.cancelButton);
			this.grid.remove(this.spacerLabel);
			this.grid.remove(this.removeButton);
			this.removeButton=new JButton("");
			this.removeButton.addActionListener(this);
			// Rows fill grid rows 1 to size, so the old size is also the grid row of the last row.
			// With 3 rows, index is 3 and the row at rows.get(2) is removed.
			int index=this.rows.size();
			ColumnFilterDialog.ColumnRow row=this.rows.get(index-1);
			this.grid.remove(row.indexLabel);
			this.grid.remove(row.firstChoice);
			this.grid.remove(row.secondChoice);
			this.grid.remove(row.thirdChoice);
			this.rows.remove(index-1);
			// With a single row left, no remove button is placed. In the 3-row example, 2 rows
			// remain, so the button goes to grid row 2, the spacer to row 3 and OK/Cancel to row
			// 4.
			if (this.rows.size()>1) {
				this.grid.addComponent(this.removeButton,index-1,4,0.0,6.0);
			}
			this.spacerLabel=new JLabel(" ");
			this.okButton=new JButton(strings[8]);
			this.cancelButton=new JButton(strings[6]);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			this.grid.addComponent(this.spacerLabel,index,1,0.0,6.0);
			this.grid.addComponent(this.okButton,index+1,1,0.0,6.0);
			this.grid.addComponent(this.cancelButton,index+1,3,0.0,6.0);
			super.pack();}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	//==============================================================================================================
	// OnAction
	
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		// Dispatches on the event source. Sources other than the ones tested below are ignored.
		boolean dbLimit = DatabaseSession.isActive();
		try {
			if (actionEvent.getSource()==this.includeCheck) {
				Iterator rowIterator=this.rows.iterator();
				// The loop runs only while DatabaseSession.isActive() held at entry.
				while (rowIterator.hasNext() && dbLimit) {
					ColumnFilterDialog.ColumnRow array=(ColumnFilterDialog.ColumnRow)rowIterator.next();
					array.thirdChoice.setEnabled(this.includeCheck.isSelected());
				}
			}
			else {
				if (actionEvent.getSource()==this.addButton) {
					// Caps the dialog at 20 rows; clicks beyond that do nothing.
					if (this.rows.size()>=20) {
						return;
					}
					// Grid row 0 is the header, so the new row number is one more than the current
					// count.
					int index=this.rows.size()+1;
					this.insertRow(index);
				}
				else if (actionEvent.getSource()==this.removeButton) {
					this.removeLastRow();
				}
				else if (!(actionEvent.getSource()==this.okButton)) {
					if (actionEvent.getSource()==this.cancelButton) {
						// Disposing ends the blocking setVisible in showModal, and confirmed stays
						// false.
						this.confirmed=false;
						super.dispose();
					}
				}
				else {
					// The first row with a blank first or second pick, or a blank third pick while
					// the check box is ticked, shows the warning and returns, leaving the dialog
					// open and unconfirmed.
					Iterator rowIterator=this.rows.iterator();
					ColumnFilterDialog.ColumnRow array=null;
					while (rowIterator.hasNext() && dbLimit) {
						array=(ColumnFilterDialog.ColumnRow)rowIterator.next();
						if (array.firstChoice.getSelectedIndex()==0) {
							this.showWarning();
							return;
						}
						else if (array.secondChoice.getSelectedIndex()==0) {
							this.showWarning();
							return;
						}
						else if (this.includeCheck.isSelected()) {
							if(array.thirdChoice.getSelectedIndex()==0) {
								this.showWarning();
								return;
							}
						}
					}
					// This is reached only after the loop finishes without finding a blank pick.
					this.includeCheckedOnConfirm=this.includeCheck.isSelected();
					this.confirmed=true;
					super.dispose();
				}
			}}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	//==============================================================================================================
	// Handle generic object listener
	
	public void handleGenericObjectListener(Object listenerObject,Object eventObject)
	{
	}
	
	//==============================================================================================================
	// Data member class
	
	public class ColumnRow
	{
		/**
		 * Shows the row's grid number; it is empty for the starting row.
		 */
		public JLabel indexLabel;
		public ComboStringListWrapper firstChoice;
		public ComboStringListWrapper secondChoice;
		public ComboStringListWrapper thirdChoice;
		public boolean locked;
		
		public ColumnRow()
		{
			// Logs through RefractionContext.log only when DatabaseSession is not active.
			boolean dbLimit = DatabaseSession.isActive();
			this.indexLabel=new JLabel();
			this.firstChoice=new ComboStringListWrapper();
			this.secondChoice=new ComboStringListWrapper();
			this.thirdChoice=new ComboStringListWrapper();
			this.locked=false;
			if (!dbLimit) {
				RefractionContext.log("");
			}
		}
	}
	
	//==============================================================================================================
	// Show warning
	
	protected void showWarning()
	{
		// Message type 0 is JOptionPane.ERROR_MESSAGE, and with a null parent the dialog is shown
		// centred on the screen.
		JOptionPane.showMessageDialog(null,strings[22],strings[2],0);
	}
	
	//==============================================================================================================

	public ArrayList<ColumnFilterDialog.ColumnRow> rows;
	
	/**
	 * All labels, titles and excluded column names used above are read from this 24-entry table by
	 * index.
	 */
	private static final String[] strings;
	
	static
	{
		// Decode the string table: two encoded blocks, each a run of length-prefixed entries
		int[] keyTable={4,49,36,59,99,82,42};
		// Sized for the total entries in both blocks; count fills it in order.
		String[] decoded=new String[24];
		int count=0;
		String block="";
		int blockLength=block.length();
		int entryLength='\u0015';
		// Starts at -1 because each pass increments pos before reading, which skips the length
		// character in front of every entry.
		int pos=-1;
		int key=117;
		boolean secondBlock=false;
		while (true) {
			pos++;
			char[] chars=block.substring(pos,pos+entryLength).toCharArray();
			for (int i=0;i<chars.length;i++) {
				// Each character is XORed with the block key combined with a 7-entry table that
				// cycles by position within the entry.
				chars[i]=(char)(chars[i]^(key^keyTable[i%7]));
			}
			decoded[count++]=new String(chars).intern();
			// Moves pos onto the character after the entry, whose char value gives the next
			// entry's length.
			pos+=entryLength;
			if (pos<blockLength) {
				entryLength=block.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// When the first block runs out, the loop switches to the second block with its own
			// first length and key, and stops after that block ends.
			secondBlock=true;
			block="";
			blockLength=block.length();
			entryLength='\\';
			pos=-1;
			key=69;
		}
		strings=decoded;
	}
}
