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
import com.BrasaLin.Windows.Java2D.Paintables.PolygonShape;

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

public class ReceiverShotFilterDialog extends JDialog
implements GenericObjectListener.Listener, ActionListener {
    // Declare internal variables
    protected RefractionProject refractionData;

    // Declare buttons and other widgets
    protected JButton closeButton, applyButton;
    protected JCheckBox shotCheckBox, receiverCheckBox;
    protected ComboStringListWrapper attributeCombo;
    protected JTextField replacementField;
    protected JLabel statusLabel;
    
    public ReceiverShotFilterDialog() {
        // Call parent class constructor
        super();

        // Initialize buttons and other widgets
        this.closeButton = new JButton(stringTable[24]);
        this.applyButton = new JButton(stringTable[16]);
        this.shotCheckBox = new JCheckBox(stringTable[1]);
        this.receiverCheckBox = new JCheckBox(stringTable[23]);
        this.attributeCombo = new ComboStringListWrapper();
        this.replacementField = new JTextField(stringTable[28]);
        this.statusLabel = new JLabel(stringTable[6]);

        try {
            // Initialize internal variables
            this.refractionData = RefractionProject.getInstance();

            // Initialize dialog
            getContentPane().setLayout(new BorderLayout());

            // Add attribute, replacement and table options to the dialog
            LinearLayoutWidget rootLayout = new LinearLayoutWidget(
                LinearLayoutWidget.Direction.Vertical, 3, null);
            LinearLayoutWidget attributesBox = rootLayout.createLinearLayoutWidget(
                LinearLayoutWidget.Direction.Vertical, 3, stringTable[4], 0);
            attributesBox.addComponent(this.attributeCombo, 0);
            attributesBox.addComponent(this.statusLabel, 0);
            this.attributeCombo.listener().addListener(this);
            this.attributeCombo.setPreferredSelected(stringTable[7]);
            LinearLayoutWidget replacementBox = rootLayout.createLinearLayoutWidget(
                LinearLayoutWidget.Direction.Vertical, 3, stringTable[30], 0);
            GridLayoutWidget replacementGrid = replacementBox.createGridLayoutWidget(3, 0);
            replacementGrid.addSimple(0, new JLabel(stringTable[15]), this.replacementField);
            attributesBox = rootLayout.createLinearLayoutWidget(
                LinearLayoutWidget.Direction.Vertical, 3, stringTable[5], 0);
            attributesBox.addComponent(this.shotCheckBox, 0);
            attributesBox.addComponent(this.receiverCheckBox, 0);
            this.shotCheckBox.addActionListener(this);
            this.shotCheckBox.setSelected(true);
            this.receiverCheckBox.addActionListener(this);
            this.receiverCheckBox.setSelected(true);
            LinearLayoutWidget buttonsBox = new LinearLayoutWidget(
                LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonsBox.addStretch(10);
            buttonsBox.addComponent(this.applyButton, 0);
            buttonsBox.addComponent(this.closeButton, 0);
            buttonsBox.addStretch(10);
            this.applyButton.addActionListener(this);
            this.closeButton.addActionListener(this);
            getContentPane().add(rootLayout, stringTable[9]);
            getContentPane().add(buttonsBox, stringTable[25]);

            // Initialize dialog
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            refreshAttributeList();
            setTitle(stringTable[14]);
            setLocationRelativeTo(null);					
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }
    }
    
    protected void refreshAttributeList() {
        try {
            // Get a list of attributes from the selected tables
            ArrayList<String> attribute_list = null;
            boolean use_receiver = this.receiverCheckBox.isSelected();
            boolean use_shot = this.shotCheckBox.isSelected();
            if (use_shot && !use_receiver) {
                attribute_list = getDatabase().columnNames(stringTable[29]);
            }
            if (!use_shot && use_receiver) {
                attribute_list = getDatabase().columnNames(stringTable[17]);
            }
            if (use_shot && use_receiver) {
                attribute_list = getDatabase().commonColumnNames(stringTable[11], stringTable[2]);
            }

            // Populate attribute combo box with retrieved list
            this.attributeCombo.setEnabled(attribute_list != null);
            if (attribute_list != null) {
                this.attributeCombo.setStringArray(attribute_list);
            }

            // Revalidate input in case we removed elements in the combo box
            validateInput();
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }
    }
    
    protected void applyFilter() {
        try {
            // Fail if validation failed, otherwise gather input
            if (!validateInput()) {
                return;
            }
            String attribute_name = this.attributeCombo.getSelectedString();

            // Change cursor to wait icon
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // Loop though the selected tables and apply the filtering
                if (this.receiverCheckBox.isSelected()) {
                    replaceMatchingValues(this.refractionData.receiverTable());
                    getDatabase().saveColumn(
                        this.refractionData.receiverTable(), attribute_name);
                }
            } catch (Exception e) {
                // Re-throw the exception for handling upstairs
                throw e;
            }
            try {
                if (this.shotCheckBox.isSelected()) {
                    replaceMatchingValues(this.refractionData.shotTable());
                    getDatabase().saveColumn(
                        this.refractionData.shotTable(), attribute_name);
                }
            } catch (Exception e) {
                // Re-throw the exception for handling upstairs
                throw e;
            }
            
            // Refresh all views
            this.refractionData.vnsButton();
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }

        // Set cursor to default icon
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }
    }
    
    protected void replaceMatchingValues(Table_Abstract rolling_table) {
        try {
            // Get the output polygon
            PolygonShape output_polygon = this.refractionData.outputPolygon();
            
            // Get attribute name, column names
            String attribute_name = this.attributeCombo.getSelectedString();
            String table_name = rolling_table.name();
            double replacement_value = Tools_Widget.extractDouble(
                this.replacementField, 0.0, -1.0e30, 1.0e30);
            int x_column_index = rolling_table.column_indexOfColumn(
                stringTable[27]);
            int y_column_index = rolling_table.column_indexOfColumn(
                stringTable[20]);
            int attribute_index = rolling_table.column_indexOfColumn(
                attribute_name);
            
            // Loop through the rows of the table
            for (int row=0; row<rolling_table.row_count(); row++) {
                // Get the value in the attribute column
                double value = rolling_table.getDouble(row, attribute_index);

                // Get the X, Y values of the row
                double xval = rolling_table.getDouble(row, x_column_index);
                double yval = rolling_table.getDouble(row, y_column_index);

                // If the point is in the polygon, replace value
                if (output_polygon.contains(xval, yval)) {
                    rolling_table.putDouble(row, attribute_index,
                        replacement_value);
                }
            }
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }
    }
    
    protected boolean validateInput() {
        try {
            // Fail if neither checkbox is selected
            boolean valid = this.receiverCheckBox.isSelected() ||
                this.shotCheckBox.isSelected();
            
            // Disable apply until the input is validated
            this.applyButton.setEnabled(false);
            if (!valid) {
                this.statusLabel.setText(stringTable[26]);
                this.statusLabel.setForeground(Color.red);
                return(false);
            }

            // Fail if attribute combo can not be used
            if (!this.attributeCombo.isEnabled()) {
                this.statusLabel.setText(stringTable[8]);
                this.statusLabel.setForeground(Color.red);
                return(false);
            }
            String attribute_name = this.attributeCombo.getSelectedString();
            // Fail if trying to trim a receiver or shot attributes
            valid =
                attribute_name.equalsIgnoreCase(stringTable[0]) || 
                attribute_name.equalsIgnoreCase(stringTable[10]) || 
                attribute_name.equalsIgnoreCase(stringTable[19]) || 
                attribute_name.equalsIgnoreCase(stringTable[3]) || 
                attribute_name.equalsIgnoreCase(stringTable[18]) || 
                attribute_name.equalsIgnoreCase(stringTable[13]) || 
                attribute_name.equalsIgnoreCase(stringTable[21]);
            if (valid) {
                this.statusLabel.setText(stringTable[22]);
                this.statusLabel.setForeground(Color.red);
                return(false);
            }           

            // Report valid input
            this.statusLabel.setText(stringTable[12]);
            this.statusLabel.setForeground(Color.blue);
            this.applyButton.setEnabled(true);

            // If this far we are good to apply the trimming
            return(true);
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }

        // Report validation failed on error
        return(false);
    }
    
    protected DatabaseConnection getDatabase() {
        // Report back connection to project's database
        try {
            return(RefractionProject.getInstance().databaseConnection());
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }
        
        return(null);
    }

    public void handleGenericObjectListener(Object source, Object event) {
        try {
            // Revalidate user input
            validateInput();
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        try {            
            // Respond to trimming option switch
            if ((event.getSource() == this.receiverCheckBox) ||
                    (event.getSource() == this.shotCheckBox)) {
                // Refresh attributes list
                refreshAttributeList();
            } else if (event.getSource() == this.applyButton) {
                // Apply the filter
                applyFilter();
            } else if (event.getSource() == this.closeButton) {
                // Close the dialog box only
                dispose();
            }
        } catch (Exception e) {
            // Monitor the exception
            ExceptionMonitor.add(e);
        }
    }

// ===========================================================================
// Define string table
// ===========================================================================
private static final String[] stringTable;
static {
	// Decode the string table in two passes, each with its own key
	String[] table = new String[31];
	int count = 0;
	String encoded = "";
	int encodedLength = ""
			.length();
	char chunkLength = '\u0007';
	int position = -1;
	decoding: while (true) {
		int key = 73;
		position++;
		String chunk = encoded.substring(position, position + chunkLength);
		int pass = -1;
		while (true) {
			char[] chars = chunk.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 49;
						break;
					case 1:
						mask = 17;
						break;
					case 2:
						mask = 15;
						break;
					case 3:
						mask = 7;
						break;
					case 4:
						mask = 77;
						break;
					case 5:
						mask = 95;
						break;
					default:
						mask = 21;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			String decoded = new String(chars).intern();
			switch (pass) {
				case 0:
					table[count++] = decoded;
					if ((position += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(position);
						break;
					}
					stringTable = table;
					break decoding;
				default:
					table[count++] = decoded;
					if ((position += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(position);
						continue decoding;
					}
					encoded = "";
					encodedLength = ""
							.length();
					chunkLength = '\u0004';
					position = -1;
					break;
			}
			key = 96;
			position++;
			chunk = encoded.substring(position, position + chunkLength);
			pass = 0;
		}
	}
}
} // End class ReceiverShotFilterDialog
