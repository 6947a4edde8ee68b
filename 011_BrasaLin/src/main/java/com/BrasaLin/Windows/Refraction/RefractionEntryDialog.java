package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.OptionGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RefractionEntryDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener
{
    // Declarations
    protected RefractionContext dataSource;
    protected JButton cancelButton;
    protected JButton saveButton;
    protected JTextField nameField;
    protected JLabel statusLabel;
    protected JTextField offsetField;
    protected JTextField spacingField;
    protected JCheckBox correctionCheckBox;
    protected String settingsPath;
    protected ParameterTree settings;
    protected OptionGroupWidget typeSelector;
    protected double totalCorrection;
    protected double sampleCount;
    protected double meanCorrection;


    public RefractionEntryDialog()
    {
        // Instantiations
        this.cancelButton = new JButton(strings[30]);
        this.saveButton = new JButton(strings[22]);
        this.nameField = new JTextField(strings[24]);
        this.statusLabel = new JLabel(" ");
        this.offsetField = new JTextField(strings[26]);
        this.spacingField = new JTextField(strings[32]);
        this.correctionCheckBox = new JCheckBox(strings[12]);
        this.settings = new ParameterTree();

        // Initializations
        this.totalCorrection = 0.;
        this.sampleCount = 1e-40;
        this.meanCorrection = 0.;

        try
        {
            // Initializations
            this.dataSource = RefractionContext.getInstance();
            this.settingsPath = this.dataSource.getDirectory() + strings[29];
            this.settings.read(this.settingsPath);

            // Prepare the layout manager
            this.getContentPane().setLayout(new BorderLayout());

            // Create the form layout
            LinearLayoutWidget form = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            // Create the grid
            GridLayoutWidget grid = form.createGridLayoutWidget(3, 0);

            // Setup the fields
            int row = 0;
            grid.addSimple(row++, new JLabel(strings[34]), this.nameField);
            grid.addSimple(row++, new JLabel(strings[28]), this.statusLabel);
            grid.addSimple(row++, new JLabel(strings[38]), this.offsetField);
            grid.addSimple(row++, new JLabel(strings[27]), this.spacingField);
            grid.addSimple(row++, new JLabel(" "), this.correctionCheckBox);

            // Load the settings
            this.nameField.setText(this.settings.string_get(strings[19], strings[31]));
            this.offsetField.setText(Double.toString(this.settings.double_get(strings[0], 1e3)));
            this.spacingField.setText(Double.toString(this.settings.double_get(strings[35], 1e3)));
            this.correctionCheckBox.setSelected(false);

            // Validate input on every keystroke
            this.nameField.getDocument().addDocumentListener(this);

            // Setup the mode option group widget
            this.typeSelector = new OptionGroupWidget(
                    LinearLayoutWidget.Direction.Horizontal,
                    strings[25],
                    strings[15],
                    strings[18],
                    strings[10]);
            this.typeSelector.setSelectedIndex(1);

            // Add the mode option group widget
            form.addComponent(this.typeSelector, 0);

            // Create the button layout
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addStretch(10);
            buttons.addComponent(this.saveButton, 0);
            buttons.addComponent(this.cancelButton, 0);
            buttons.addStretch(10);

            // Setup the button events to call this method
            this.saveButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            // Setup the dialog
            this.getContentPane().add(form, strings[6]);
            this.getContentPane().add(buttons, strings[14]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.pack();
            this.setSize(this.getSize().width + 200, this.getSize().height);
            this.setTitle(strings[13]);
            this.setLocationRelativeTo(null);

            // Validate
            this.validateInput();

            // Show
            this.setVisible(true);
            this.requestFocus();



        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }       // end try
    }           // end constructor


    protected void validateInput()
    {
        try
        {
            // Assume the input is in error
            this.saveButton.setEnabled(false);

            // Extract the correction name
            String name = this.nameField.getText();

            // Clear the status message
            this.statusLabel.setText("");

            // Check for errors
            if (name.length() < 3)
            {
                this.statusLabel.setForeground(Color.red);
                this.statusLabel.setText(strings[39]);
                return;

            }   else if (!Tools_Strings.isAlphaNumeric(name, true, false))
            {
                this.statusLabel.setForeground(Color.red);
                this.statusLabel.setText(strings[17]);
                return;

            }   else if (Tools_Strings.startsWithNumber(name))
            {
                this.statusLabel.setForeground(Color.red);
                this.statusLabel.setText(strings[8]);
                return;
                
            }   // end if
            
            // Create the success message
            String message = strings[3] + name;

            // There is no error
            this.saveButton.setEnabled(true);

            // Inform the user
            this.statusLabel.setForeground(Color.blue);
            this.statusLabel.setText(message);

        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }       // end try
    }           // end function


    @Override
    public void insertUpdate(DocumentEvent de)
    {
        try
        {
            this.validateInput();
        
        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }       // end try
    }           // end function


    @Override
    public void removeUpdate(DocumentEvent de)
    {
        try
        {
            this.validateInput();
        
        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }       // end try
    }           // end function


    @Override
    public void changedUpdate(DocumentEvent de)
    {
        try
        {
            this.validateInput();
        
        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }       // end try
    }           // end function


    protected DatabaseConnection getConnection()
    {
        try
        {
            return RefractionContext.getInstance().getDatabase();

        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }


    @Override
    public void handleGenericObjectListener(Object source, Object text)
    {
    }           // end function


    protected boolean addCorrectedColumn(String columnName, double offset, double spacing, Table_Abstract table)
    {
        // Declarations
        double time;
        int x;

        try
        {
            // Check if the receiver correction should be applied
            boolean hasReceiverColumn;
            
            if (this.typeSelector.getSelectedIndex() == 0 && table.column_exists(strings[9]))
            {
                // Use the receiver correction information
                hasReceiverColumn = true;
                
            }   else
            {
                // Do not use the receiver correction information
                hasReceiverColumn = false;
                
            }   // end if
            
            // Check if the shot correction should be applied
            boolean hasShotColumn;
            
            if (this.typeSelector.getSelectedIndex() == 1 && table.column_exists(strings[21]))
            {
                // Use the shot correction information
                hasShotColumn = true;
                
            }   else
            {
                // Do not use the shot correction information
                hasShotColumn = false;
                
            }   // end if

            // Locate the relevant columns
            int timeColumnIndex = table.column_indexOfColumn(strings[40]);
            int correctionColumnIndex = table.column_append(columnName, DataType.Double);
            int receiverColumnIndex = -9999;
            if (table.column_exists(strings[5]))
            {
                receiverColumnIndex = table.column_indexOfColumn(strings[5]);
            
            }       // end if
            
            int shotColumnIndex = -9999;
            if (table.column_exists(strings[2]))
            {
                shotColumnIndex = table.column_indexOfColumn(strings[2]);

            }       // end if

            // Apply the correction
            for (x = 0; x < table.row_count(); ++x)
            {
                // Read the time
                time = table.getDouble(x, timeColumnIndex);

                // Check if shot corrections should be applied
                if (hasShotColumn)
                {
                    // Subtract only positive shot times
                    double shotTime = table.getDouble(x, shotColumnIndex);
                    if (shotTime > 0.)
                    {
                        time -= shotTime;
                    
                    }   // end if

                }       // end if
                
                // Scale the time difference by the spacing
                time = 1e3 * (offset -  time) / spacing;

                // Check if receiver corrections should be applied
                if (hasReceiverColumn)
                {
                    // Shift by the receiver correction
                    time += table.getDouble(x, receiverColumnIndex);
                
                }       // end if
                
                // Apply the correction
                table.putDouble(x, correctionColumnIndex, time);

                // Add the correction to the total
                ++this.sampleCount;
                this.totalCorrection += time;

            }               // end for

            // Indicate success
            return true;

        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;

        }       // end try
    }           // end function


    protected boolean applyMeanShift(String columnName, Table_Abstract table)
    {
        try
        {
            // Declarations
            int correctionColumnIndex;
            double delay;
            int x;

            // Locate the relevant columns
            correctionColumnIndex = table.column_append(columnName, DataType.Double);
            
            // Apply the mean shift
            for (x = 0; x < table.row_count(); ++x)
            {
                // Shift the delay to 0
                delay = table.getDouble(x, correctionColumnIndex);

                // Apply the correction
                table.putDouble(x, correctionColumnIndex, delay - this.meanCorrection);            

            }       // end for

            return true;

        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        
        }           // end try
    }               // end function

    
    protected boolean applyAndSave()
    {
        try
        {
            // Declarations
            History history;
            double offset;
            double spacing;
            String correctionName;
            String newColumnName;

            // Form the full correction name
            correctionName = this.nameField.getText();
            newColumnName = strings[20] + correctionName;

            // Extract the values
            offset = Tools_Widget.extractDouble(
                                this.offsetField,
                                5000.,
                                -20000.,
                                20000.);
            spacing = Tools_Widget.extractDouble(
                                this.spacingField,
                                3000.,
                                10.,
                                20000.);

            try
            {
                // Store the settings
                this.settings.string_put(strings[1], this.nameField.getText());
                this.settings.double_put(strings[33], offset);
                this.settings.double_put(strings[23], spacing);
                this.settings.bool_put(strings[4], this.correctionCheckBox.isSelected());

                // Save the settings
                this.settings.save(this.settingsPath);

                // Reset the mean shift metrics
                this.totalCorrection = 0.;
                this.sampleCount = 1e-40;

                // Create the correction for the receivers table
                this.addCorrectedColumn(newColumnName, offset, spacing, this.dataSource.receiverTable());

                // Create the correction for the shots table
                this.addCorrectedColumn(newColumnName, offset, spacing, this.dataSource.shotTable());

                // Determine the mean shift
                this.meanCorrection = this.totalCorrection / this.sampleCount;

                // Check if the difference should be added
                if (this.correctionCheckBox.isSelected() == true)
                {
                    // Apply the correction difference
                    this.applyMeanShift(newColumnName, this.dataSource.receiverTable());
                    this.applyMeanShift(newColumnName, this.dataSource.shotTable());
                
                }       // end if
                
            }   catch (Exception e) 
            {
                // Rethrow the exception
                throw e;
            
            }       // end try
                    
            // Pass the new column to the database
            this.getConnection().saveColumn(this.dataSource.receiverTable(), newColumnName);
            this.getConnection().saveColumn(this.dataSource.shotTable(), newColumnName);

            // Fetch the history object
            history = RefractionContext.getSession().getHistory();

            try
            {
                // Record the correction in the history
                history.addWithTime(strings[37]);
                history.add(strings[7] + newColumnName.toUpperCase());
                history.add(String.format(strings[16], (float) offset));
                history.add(String.format(strings[36], (float) spacing));

                // Check if the time shift has been applied
                if (this.correctionCheckBox.isSelected())
                    history.add(strings[11]);

            }   catch (Exception e)
            {
                // Rethrow the exception
                throw e;
            
            }       // end try

            // Save the history
            history.save();

            return true;
    
        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        
        }       // end try
   }           // end function
    
    
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            // Determine the event source
            if (ae.getSource() == this.saveButton)
            {
                // Apply the correction and store for future use
                if (!this.applyAndSave())
                    return;

                // Close the window
                this.dispose();

            }   else if (ae.getSource() == this.cancelButton)
            {
                // Close the window
                this.dispose();
            
            }       // end if
        
        }   catch (Exception e)
        {
            ExceptionMonitor.add(e);
        
        }       // end try
    }           // end function


    static   
    {
        // Declarations
        String[] decoded = new String[41];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 5;
        int position = -1;
        int key = 32;
        boolean secondBlock = false;

        // Decode each length-prefixed segment of the packed text
        while (true)
        {
            ++position;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();

            for (int x = 0; x < chars.length; ++x)
            {
                int mask;

                switch (x % 7)
                {
                    case 0:
                        mask = 8;
                        break;

                    case 1:
                        mask = 51;
                        break;

                    case 2:
                        mask = 112;
                        break;

                    case 3:
                        mask = 41;
                        break;

                    case 4:
                        mask = 48;
                        break;

                    case 5:
                        mask = 127;
                        break;

                    default:
                        mask = 28;
                        break;
                }                                  // end switch

                chars[x] = (char) (chars[x] ^ (key ^ mask));
            }                                      // end for

            decoded[count++] = new String(chars).intern();

            // Move to the next segment
            position += segmentLength;
            if (position < packedLength)
            {
                segmentLength = packed.charAt(position);
                continue;
            }                                      // end if

            if (secondBlock)
                break;

            // Switch to the second packed block
            packed = "";
            packedLength = packed.length();
            segmentLength = '$';
            position = -1;
            key = 110;
            secondBlock = true;
        }                                          // end while

        strings = decoded;
    }                                     // end initializer

    private static final String[] strings;




}                       // end class
