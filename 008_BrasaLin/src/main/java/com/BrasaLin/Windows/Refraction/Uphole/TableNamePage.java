/*
 * Wizard page that asks for a new name, lets the user pick an existing database table as its
 * source, lists that table's columns and stores the choices in an ItemSource. Edits to the name
 * field and changes to the source combo run validateInput, which checks the inputs in a fixed
 * order, shows the verdict in the status label and sets the shared valid flag. Choosing a source
 * also runs refreshColumns, which lists the table's columns and sets valid again from the column
 * count. isPageValid reports that flag, and saveToConfig copies the current choices into config.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Uphole.ItemSource;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TableNamePage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener, DocumentListener, ItemListener {

	/**
	 * Filled once by the static block below and read by index for every label, box title and
	 * status message on this page.
	 */
	private static final String[] STRINGS;

	//Decodes the texts used by this page
	static {
		String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u001f';
		int index = -1;
		int key = 112;
		boolean secondPart = false;
		// Reads the encoded text as chunks: the first chunk has a fixed length, and after each
		// chunk the next char gives the next chunk's length. When the first text is used up, a
		// second text is read the same way with a new key and first length.
		while (true) {
			index++;
			char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				// Each char is XORed with the key XORed with a mask picked by the char's position
				// in the chunk modulo 7, so the masks repeat every seven chars.
				switch (k % 7) {
					case 0:
						mask = 31;
						break;
					case 1:
						mask = 64;
						break;
					case 2:
						mask = 97;
						break;
					case 3:
						mask = 101;
						break;
					case 4:
						mask = 66;
						break;
					case 5:
						mask = 100;
						break;
					default:
						mask = 122;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((index += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = 'd';
			index = -1;
			key = 29;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	protected ItemSource config;
	/**
	 * Written by both validateInput and refreshColumns, so it holds the verdict of whichever ran
	 * last.
	 */
	protected boolean valid = false;
	
	protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	protected LinearLayoutWidget rowPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	
	protected LinearLayoutWidget nameBox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, STRINGS[5]);
	protected JTextField nameField = new JTextField("");
		
	protected LinearLayoutWidget sourceBox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, STRINGS[3]);
	protected ComboStringListWrapper sourceCombo = new ComboStringListWrapper();		
	protected JComboBox<String> directionCombo = new JComboBox<>();
	
	protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
	
	protected JLabel titleLabel = new JLabel(STRINGS[9]);
	
	protected GridLayoutWidget columnGrid = new GridLayoutWidget(3, STRINGS[7]);
	
	protected int counter;
	
	public TableNamePage(ItemSource config) {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try {
			this.config = config;

						
			//Add the main panel
			addComponent(mainPanel, 0);			
			
			//Add a title--------------------------------------------
			mainPanel.addComponent(titleLabel, 0);
			titleLabel.setForeground(Color.blue);
			
			//Add a dummy row for spacing
			mainPanel.addComponent(new JLabel(" ", JLabel.CENTER), 10);
			
			//Add the component for entering the name---------------
			mainPanel.addComponent(nameBox, 0);
			nameBox.addComponent(nameField, 0);
			nameField.getDocument().addDocumentListener(this);
			
			//Add the source stuff
			mainPanel.addComponent(sourceBox, 0);
			
			sourceBox.addComponent(sourceCombo, 0);
			sourceCombo.setStringArray(RefractionProject.getInstance().getDatabase().listTableNames());
			sourceCombo.addActionListener(this);
			
			//Add the status label
			mainPanel.addComponent(statusLabel, 0);
			statusLabel.setForeground(Color.red);			
			
			//Add the stuff that shows the variables			
			mainPanel.addComponent(columnGrid, 0);
			
			// Ten blank rows hold space in the grid until refreshColumns replaces them with real
			// column names.
			for(int i=0;i<10;++i) {
				columnGrid.addComponent(new JLabel(" "), i, 1);
			}
			
			
			refreshColumns();

			
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void refreshColumns() {
		try {
			
			// Any of these early returns leaves the grid, the status label and valid as they were.
			String tableName = sourceCombo.getSelectedString();
			
			//If no table name exists, return
			if(tableName.length()<=0) return;
			
			if(!RefractionProject.getInstance().getDatabase().tableExists(tableName)) return;
			
			//Stored table name
			String sTableName = new StringBuilder().append(STRINGS[1]).append(tableName).toString();
			
			//Get the table
			Table_Abstract table = RefractionProject.getInstance().getDatabase().getTable(sourceCombo.getSelectedString(), sTableName, 1);
			
			//Get the names
			ArrayList<String> names = table.column_listOfNames();
			
			// Clears the placeholder rows or the previous table's columns before the new names are
			// added.
			columnGrid.removeAll();
			
			// A table needs at least two columns; with just one, the page is marked invalid and
			// its single column name is shown in red.
			if(names.size()<2) {
				statusLabel.setText(STRINGS[4]);
				statusLabel.setForeground(Color.red);
				valid = false;
			} else {
				valid = true;
			}
			
			int y=0;
			
			for(String name:names) {
				JLabel label = new JLabel(name);
				columnGrid.addComponent(label , y++, 1);			

				//Set the color
				if(valid) {
					label.setForeground(Color.blue);
				} else {
					label.setForeground(Color.red);
				}
			}
					
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	//Checks the input and shows the result in the status label
	protected void validateInput() {		
		try {
			// Cleared first, so any failing check or exception leaves the page invalid.
			valid = false;
			
			String output = nameField.getText();
			
			//Make sure the name is not empty
			if(output.length()<1) {
				statusLabel.setText(STRINGS[6]);
				statusLabel.setForeground(Color.red);
				return;
			}
			
			//Make sure it contains only alpha numbers
			if(!Tools_Strings.isAlphaNumeric(output, true, false)) {
				statusLabel.setText(STRINGS[8]);
				statusLabel.setForeground(Color.red);
				return;
			}
	
			//Make sure it doesn't start with a number
			if(Tools_Strings.startsWithNumber(output)) {
				statusLabel.setText(STRINGS[0]);
				statusLabel.setForeground(Color.red);
				return;
			}
			
			// Reuses output for the selected source name; an empty selection fails the next check.
			output = sourceCombo.getSelectedString();
			
			//Make sure a source table is selected
			if(output.length()<1) {
				statusLabel.setText(STRINGS[10]);
				statusLabel.setForeground(Color.red);
				return;
			}
						

			//Make Success
			statusLabel.setText(STRINGS[2]);
			statusLabel.setForeground(Color.blue);
			valid = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void saveToConfig() {
		try {						
			config.source = sourceCombo.getSelectedString();
			config.name = nameField.getText();			
			// forward is true only when the first entry is selected; an empty combo reports index
			// -1, which gives false.
			config.forward = (directionCombo.getSelectedIndex()==0);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		
		try {
			// Runs before refreshColumns, so for a source change the column-count verdict is the
			// one that stays in valid.
			validateInput();
			if(arg0.getSource() == sourceCombo) {
				refreshColumns();
			}
			
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}
	
	@Override
	public boolean isPageValid() {
		return valid;
	}

	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			validateInput();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * All three document callbacks re-check the input, so typing, deleting and attribute changes
	 * in the name field each update the status at once.
	 */
	@Override
	public void insertUpdate(DocumentEvent arg0) {
		try {
			validateInput();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent arg0) {
		try {
			validateInput();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}		
	}

	@Override
	public void changedUpdate(DocumentEvent arg0) {
		try {
			validateInput();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}		
	}

	@Override
	public void onShow() {
		
	}
	
	@Override
	public void onHide() {
		
	}
	
	@Override
	public GenericObjectListener getListener() {
		// Returns no listener to the wizard.
		return null;
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try {
			validateInput();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
