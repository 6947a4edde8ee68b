package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.FileSelectWidget;
import com.BrasaLin.Windows.Shared.FormatSelectWidget;
import com.BrasaLin.Windows.Shared.NumericWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog used to collect SEGY files and import parameters for the
 * refraction import. When this dialog closes, the containing application
 * can collect the user's input through the accessor methods.
 */
public class RefractionImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
    /** true for user pressed ok button; false otherwise. */
    public boolean 
            accepted = false;
    
    protected   JLabel 
            statusLabel = new JLabel("", SwingConstants.CENTER);

    protected	JButton
            okButton	= new JButton(strings[15]),
            cancelButton= new JButton(strings[19]);
    
    protected   JCheckBox
            cleanNamesBox= new JCheckBox(strings[24]);
    
    protected	FileSelectWidget
            pathWidget;
    
    protected	JButton
            chooseFilesButton,
            clearButton,
            removeButton;
		
    protected   Table_Abstract
            table = new Table_Memory();
			
    protected   TableModelAdapter
            tableModel;
			
    protected   int
            pathColumn,
            nameColumn,
            statusColumn,
            traceCountColumn;
			
    protected   JTable
            fileTable = new JTable();
			
    protected	JCheckBox 
            optionBox = new JCheckBox(strings[8]);
		
    protected   JTextField 
            limitField = new JTextField(strings[0]);

    protected   FormatSelectWidget
            fieldPanel = new FormatSelectWidget(3, strings[6]); 

    protected	NumericWidget
            valueWidget = new NumericWidget(3);
    
    protected 	Action
            action = null;
    
    protected 	ArrayList<String>
            selectedFiles = new ArrayList<String>();
		
    /**
     * Public gateway to the state of the option check box.
     * @return true if the user selected the option; false otherwise.
     */
    public boolean isOptionSelected()
    {
        return optionBox.isSelected();
    }
	
    /**
     * Public gateway to the user-entered limit.
     *
     * @return the value of the limit field as an integer.
     */
    public int getSampleLimit()
    {
        return Tools_Widget.extractInteger(limitField, 1000, 100, 10000);
    }
	
    /**
     * @return the format selection panel of the dialog.
     */
    public FormatSelectWidget getFieldPanel()
    {
        return fieldPanel;
    }
	
    /**
     * @return the numeric value widget of the dialog.
     */
    public NumericWidget getValueWidget()
    {
        return valueWidget;
    }
	
    /**
     * @return the text of the path widget.
     */
    public String getFieldText()
    {		
        return pathWidget.getPath();
    }
	
    /**
     * Dialog clients can use this method to obtain a reference to the
     * data table the user was editing in the dialog.
     * @return the table used in the user interface.
     */
    public Table_Abstract getTable()
    {		
        return table;
    }

    /**
     * Build and show the dialog.
     */
    public RefractionImportDialog()
    {
        super();
		
        try
        {
            Container
                    cp = getContentPane();
            cp.setLayout(new BorderLayout());
			
            LinearLayoutWidget
                    midPanel = LinearLayoutWidget.vert(3, null),
                    buttonPanel;

            buttonPanel = midPanel.createHorizontal(3, null, 0);
            chooseFilesButton = buttonPanel.createButton(strings[10], this, 0);
            clearButton = buttonPanel.createButton(strings[7], this, 0);
            removeButton = buttonPanel.createButton(strings[17], this, 0);
            buttonPanel.addStretch(10);
            buttonPanel.addComponent(cleanNamesBox, 0);
            cleanNamesBox.addActionListener(this);
			
            pathColumn = table.column_append(strings[22], DataType.Text);
            nameColumn = table.column_append(strings[18], DataType.Text);
            traceCountColumn = table.column_append(strings[20], DataType.Int);
            statusColumn = table.column_append(strings[9], DataType.Text);
			
            tableModel = new TableModelAdapter(table);
            fileTable.setModel(tableModel);			
            midPanel.addComponent(new JScrollPane(fileTable), 10);
			
            pathWidget = new FileSelectWidget(false, false, 3, strings[4], this);
            midPanel.addComponent(pathWidget, 0);
			
	
            LinearLayoutWidget
                    projectPanel = midPanel.createHorizontal(3, null, 0);

            projectPanel.addComponent(fieldPanel, 10);
            projectPanel.addComponent(valueWidget, 10);
			
            midPanel.addComponent(buildOptionsPanel(), 0);
			
            LinearLayoutWidget
                    buttonBox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonBox.addComponent(okButton, 0);
            buttonBox.addComponent(cancelButton, 0);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttonBox.addComponent(statusLabel, 100);
			
            cp.add(midPanel, strings[1]);
            cp.add(buttonBox, strings[11]);
		
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            setSize(850, 600);
            setTitle(strings[3]);
            refreshState();
            setLocationRelativeTo(null);
            fillNamesFromFiles();
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
	
    /**
     * Create the group box used to hold the import options.
     * @return the new panel.
     */
    protected JComponent buildOptionsPanel()
    {
        try
        {		
            LinearLayoutWidget		
                    mainPanel = LinearLayoutWidget.vert(3, strings[21]);

            mainPanel.addComponent(new JLabel(strings[14]), 0);
            mainPanel.addComponent(optionBox, 0);
			
            mainPanel.addHorzPair(new JLabel(strings[2]), 0, limitField, 10);

            limitField.setEnabled(true);
            optionBox.addActionListener(this);

            return mainPanel;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
		
        return null;
    }
	
    /**
     * Fill the name column of the table using the names of the source files.
     */
    protected void fillNamesFromFiles()
    {
        try
        {					
            for (int row = 0; row < table.row_count(); row++)
            {
                String
                        fullPath = table.getString(row, pathColumn);
				
                File
                        file = new File(fullPath);
				
                String
                        name = file.getName();
				
                ArrayList<String>
                        parts = Tools_Strings.tokenizer(name, "", false);
				
                try
                {
                    table.putString(row, nameColumn, parts.get(0));
                }
                catch (Exception e)
                {
                    throw e;
                }
            }
			
            refreshState();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }	

    /**
     * Keep UI items ready for the user.
     * @param e the change in state.
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try 
        {
            refreshState();
        }
        catch (Exception ex) 
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Set the enabled state of the ok button depending on whether there are
     * files, none of their names exists in the project yet, and a path is set.
     */
    protected void refreshState()
    {
        try
        {
            String
                    text;
		
            okButton.setEnabled(false);
            statusLabel.setText(" ");
            statusLabel.setForeground(Color.red);
			
            if (table.row_count() < 1)
            {
                statusLabel.setText(strings[23]);
                return;
            }

            String
                    fullPath,
                    name,
                    rootPath = SharedApplicationData.staticsProjectPath();
            boolean
                    ok,
                    exists = false;

            for (int row = 0; row < table.row_count(); row++)
            {
                name = table.getString(row, nameColumn);
                fullPath = rootPath + "" + name;

                ok = Tools_FileSystem.exists_path(fullPath);
	
                if (ok)
                {
                    exists = true;
				
                    statusLabel.setText(strings[13]);
                    table.putString(row, statusColumn, strings[12]);
                }
                else
                {
                    table.putString(row, statusColumn, " ");
                }
            }

            // This will adjust the table as the status columns change sizes.

            tableModel.fireTableStructureChanged(); 

            if (exists)
            {
                return;
            }
			
            text = pathWidget.getPath();			
			
            if (text.isEmpty())
            {
                statusLabel.setText(strings[5]);
                return;
            }

            okButton.setEnabled(true);		
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
	
    /**
     * Callback entry from other GUI items; refreshes the dialog state.
     *
     * @param source	source widget; not used.
     * @param object	new state; not used.
     */
    @Override
    public void handleGenericObjectListener(Object source, Object object)
    {
        try
        {
            refreshState();
        }
        catch (Exception ex) 
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * @return the action held by this dialog; may be null.
     */
    public Action getAction()
    {
        return action;
    }
	
    /**
     * @return the name of the help topic associated with the dialog.
     *      In this case, we return an empty string indicating no specific
     *      help topic has been defined.
     */
    public String getHelpTopic()
    {
        return "";
    }
	
    /**
     * Let the user choose files and add those not yet in the table to the
     * selection, then reload the table.
     */
    protected void chooseFiles()
    {
        try
        {
            ArrayList<String>
                    names = Tools_Chooser.getFileNames(null);
			
            for (String name : names)
            {
                boolean
                        found = false;
		
                for (int row = 0; row < table.row_count(); row++)
                {
                    String
                            myName = table.getString(row, pathColumn);

                    found = found || myName.equals(name);
                }
		
                if (!found)
                {
                    selectedFiles.add(name);
                }
            }
			
            loadSegyFiles();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
	
    /**
     * Read the files the user selected into the table.
     */
    protected void loadSegyFiles()
    {
        try
        {
            table.row_clear(true);
		
            for (String fileName : selectedFiles)
            {
                Segy
                        segy = new Segy();
		
                try
                {
                    segy.setFileName(fileName);
		
                    if (!segy.isFileOK())
                    {
                        continue;
                    }
                }
                catch (Exception e)
                {
                    throw e;
                }
				
                int
                        row = table.row_increment();
		
                File
                        file = new File(fileName);
		
                String
                        name = file.getName();
				
                name = Tools_Strings.removeFileSuffix(name);
			
                if (cleanNamesBox.isSelected())
                {
                    name = Tools_Strings.removeCrap(name, false);
                }
		
                table.putString(row, nameColumn, name);				
                table.putString(row, pathColumn, fileName);
                table.putInt(row, traceCountColumn, (int)segy.traceCount());
            }
			
            tableModel.fireTableStructureChanged();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }   
    }

    /**
     * Event processing when the button widgets in the dialog are selected 
     * by the user.
     *
     * @param e object describing the action the user has just taken.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == cleanNamesBox)
            {
                loadSegyFiles();
                refreshState();
                return;
            }
		
            if (e.getSource() == chooseFilesButton)
            {
                chooseFiles();
                refreshState();
                return;
            }
			
            if (e.getSource() == clearButton)
            {
                selectedFiles.clear();
                table.row_clear(true);
                loadSegyFiles();
                tableModel.fireTableStructureChanged();
                refreshState();		
                return;
            }
			
            if (e.getSource() == removeButton)
            {
                int[]
                    rows = fileTable.getSelectedRows();

                if (rows == null)
                {
                    return;
                }
		
                for (int k = rows.length - 1;k >= 0;k--)
                {
                    try
                    {
                        selectedFiles.remove(rows[k]);
                    }
                    catch (Exception ex)
                    {
                        throw ex;
                    }
                }

                loadSegyFiles();
                refreshState();		
                return;
            }
			
            if (e.getSource() == okButton)
            {
                accepted = true;
                dispose();
                return;
            }
		
            if (e.getSource() != cancelButton)
            {
                return;
            }

            dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] strings;

    static
    {
        String[] decoded = new String[25];
        int index = 0;
        String data = "";
        int length = ""
                .length();
        char chunkLength = '\u0004';
        int pos = -1;
        outer:
        while (true)
        {
            int salt = 4;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++)
                {
                    int key;
                    switch (i % 7)
                    {
                        case 0:
                            key = 124;
                            break;
                        case 1:
                            key = 16;
                            break;
                        case 2:
                            key = 119;
                            break;
                        case 3:
                            key = 47;
                            break;
                        case 4:
                            key = 113;
                            break;
                        case 5:
                            key = 99;
                            break;
                        default:
                            key = 33;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (salt ^ key));
                }
                String decodedString = new String(chars).intern();
                switch (stage)
                {
                    case 0:
                        decoded[index++] = decodedString;
                        if ((pos += chunkLength) < length)
                        {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[index++] = decodedString;
                        if ((pos += chunkLength) < length)
                        {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        length = ""
                                .length();
                        chunkLength = '"';
                        pos = -1;
                        break;
                }
                salt = 21;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        strings = decoded;
    }
}
