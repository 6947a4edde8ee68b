package com.BrasaLin.Windows.Volume.Import;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.SegyImportAction;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.ViewType;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Windows.Shared.FileNameWidget;
import com.BrasaLin.Windows.Shared.OptionSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SegyImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	//Attributes
	protected JButton okButton = new JButton(STRINGS[1]);
	protected JButton cancelButton = new JButton(STRINGS[11]);	
	protected VolumeNameWidget volumeNameWidget = new VolumeNameWidget(3);
	protected FileNameWidget fileWidget;
	protected OptionSelectorWidget formatWidget = new OptionSelectorWidget(3, STRINGS[8]);
	protected JTextField filePathField;
	protected JButton browseButton;
	protected JLabel statusLabel = new JLabel(" ");

	//Constructors	
	public SegyImportDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget verticalLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			//Volume name
			verticalLayout.addComponent(volumeNameWidget, 0);
			
			//SEGY file format (ie post or pre stack)
			verticalLayout.addComponent(formatWidget, 0);
			formatWidget.getChangeListener().addListener(this);

			//File path 
			JComponent fileRow = buildFileRow();
			verticalLayout.addComponent(fileRow, 0);
			
			//Output file name -- created after buildFileRow, since its listener ends up in validateInput() which needs filePathField
			fileWidget = new FileNameWidget(false, 3, STRINGS[0], this);
			verticalLayout.addComponent(fileWidget, 10);
			volumeNameWidget.getChangeListener().addListener(this);

			//Buttons	
			LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonRow.addComponent(okButton, 0);
			buttonRow.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttonRow.addStretch(10);
			
			//Dialog box
			getContentPane().add(verticalLayout, STRINGS[18]);
			getContentPane().add(buttonRow, STRINGS[10]);

			updateOkState();			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(650, getSize().height);
			setTitle(STRINGS[3]);
			setLocationRelativeTo(null);
			updateOkState();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	protected JComponent buildFileRow()
	{
		try
		{
			LinearLayoutWidget column = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, STRINGS[14]);
			
			LinearLayoutWidget fileRow = column.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			filePathField = fileRow.createTextField("", null, 10);
			filePathField.setEditable(false);
			
			//Calls actionPerformed
			browseButton = ButtonFactory.createButton(fileRow, ViewType.FileOpen, "", this);
			
			fileRow = column.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			fileRow.addComponent(statusLabel, 10);
			
			return column;
		}
		catch(Exception e) { ExceptionMonitor.add(e); return null; }
	}
	
	//Methods
	
	protected boolean validateInput()
	{
		try
		{
			String path = filePathField.getText();
		
			statusLabel.setText(" ");
			
			//Test 1 - Make sure path isn't empty
			if (path.isEmpty())
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(STRINGS[4]);
				return false;
			}

			//Test 2 - Make sure the file exists
			if (!Tools_FileSystem.exists_file(path))
			{ 
				statusLabel.setForeground(Color.red);
				statusLabel.setText(STRINGS[5]);
				return false;
			}
		
			//Test 3 - Make sure the file is a valid Segy file
			Segy_Dictionary dictionary = new Segy_Dictionary();

			dictionary.setOpenFileName(path);
			if (!dictionary.isFileNameValid())
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(STRINGS[17]);
				return false;
			}
			
			boolean isPostStack = formatWidget.getSelection().equalsIgnoreCase(STRINGS[2]);

			if (!dictionary.isValidPostStack(isPostStack))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(dictionary.errorMessage);
				return false;
			}

			//Validation has passed
			statusLabel.setForeground(Color.blue);
			statusLabel.setText(STRINGS[16]);
		}
		catch (Exception e) { ExceptionMonitor.add(e); return false; }
		
		return true; 
	}

	public void showDialog()
	{
		try
		{
			setVisible(true);
			requestFocus();
			updateOkState();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	protected boolean updateOkState()
	{
		try
		{
			statusLabel.setText(" ");
			okButton.setEnabled(false);
			boolean isOkValid = true;
			if (!volumeNameWidget.validateName()) { isOkValid = false; }
			if (!validateInput()) { isOkValid = false; }
			
			Segy segy = new Segy();
			String fileName = fileWidget.getFileName();
			segy.setFileName(fileName); 	
			
			if (!segy.isFileOK()) { isOkValid = false; }
			
			okButton.setEnabled(isOkValid);
			return isOkValid;
		}
		catch(Exception e) { ExceptionMonitor.add(e); return false; }
	}
	
	public void handleGenericObjectListener(Object sender, Object argument) 
	{
		try
		{
			updateOkState();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//Event handlers
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			//Browse button was pressed and path was chosen
			if (event.getSource() == browseButton)
			{
				FileNameExtensionFilter filter 	= new FileNameExtensionFilter(STRINGS[9], Segy_Dictionary.extensions); 
				String path = Tools_Chooser.getFileName(STRINGS[19], filter);  
				if (path == null) { return; }
				
				filePathField.setText(path);

				updateOkState();
			}				

            if(event.getSource() == okButton)
            {				
 				if (!updateOkState()) { return; }
  		
				SegyImportAction importAction = new SegyImportAction();
                String subDirectory = VolumeManager.getInstance().getSubDirectory();
                
                importAction.parameters.string_put(STRINGS[12], this.formatWidget.getSelection());
                importAction.parameters.string_put(STRINGS[13], subDirectory);
				importAction.parameters.string_put(STRINGS[7], volumeNameWidget.getVolumeName());
				importAction.parameters.string_put(STRINGS[6], filePathField.getText());
				importAction.parameters.string_put(STRINGS[15], fileWidget.getFileName());
				
				VolumeManager.getInstance().setAction(importAction);
             
				dispose();
            }

            if(event.getSource() == cancelButton) { dispose(); }
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//Decodes the string table
	private static final String[] STRINGS;
	static
	{
	    String[] decoded = new String[20];
	    int count = 0;
	    String packed = "";
	    int packedLength = "".length();
	    char chunkLength = '\u0017';
	    int position = -1;
	    outer:
	    while (true)
	    {
	        int key = 90;
	        position++;
	        String chunk = packed.substring(position, position + chunkLength);
	        int phase = -1;
	        while (true)
	        {
	            int currentPhase = phase;
	            char[] chars = chunk.toCharArray();
	            int charCount = chars.length;
	            int chunkKey = key;
	            int index = 0;
	            while (true)
	            {
	                if (charCount <= index)
	                {
	                    String value = new String(chars).intern();
	                    switch (currentPhase)
	                    {
	                        case 0:
	                            decoded[count++] = value;
	                            if ((position += chunkLength) < packedLength)
	                            {
	                                chunkLength = packed.charAt(position);
	                                break;
	                            }
	                            STRINGS = decoded;
	                            break outer;
	                        default:
	                            decoded[count++] = value;
	                            if ((position += chunkLength) < packedLength)
	                            {
	                                chunkLength = packed.charAt(position);
	                                continue outer;
	                            }
	                            packed = "";
	                            packedLength = "".length();
	                            chunkLength = '\u0006';
	                            position = -1;
	                            break;
	                    }
	                    key = 66;
	                    position++;
	                    chunk = packed.substring(position, position + chunkLength);
	                    phase = 0;
	                    break;
	                }
	                int mask;
	                switch (index % 7)
	                {
	                    case 0:
	                        mask = 75;
	                        break;
	                    case 1:
	                        mask = 91;
	                        break;
	                    case 2:
	                        mask = 48;
	                        break;
	                    case 3:
	                        mask = 120;
	                        break;
	                    case 4:
	                        mask = 1;
	                        break;
	                    case 5:
	                        mask = 90;
	                        break;
	                    default:
	                        mask = 19;
	                        break;
	                }
	                chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
	                index++;
	            }
	        }
	    }
	}
}
