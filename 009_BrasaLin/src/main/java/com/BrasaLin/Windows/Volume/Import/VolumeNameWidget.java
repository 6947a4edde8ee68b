package com.BrasaLin.Windows.Volume.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Volume.VolumeManager;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VolumeNameWidget extends GridLayoutWidget implements DocumentListener
{
	//Attributes
	protected GenericObjectListener changeListener = new GenericObjectListener();
	protected JTextField nameField = new JTextField("");
	protected JLabel statusLabel = new JLabel("", SwingConstants.LEFT);
	protected JLabel pathLabel = new JLabel("", SwingConstants.LEFT);

	//Constructors
	public VolumeNameWidget(int margin)
	{
		super(margin, STRINGS[4]);      

		try
		{
			nameField.getDocument().addDocumentListener(this);
			int row = 0;

			addComponent(new JLabel(STRINGS[2]), row, 0, 0.0, 0.0);
			addComponent(nameField, row, 1, 0.0, 10.0);				
			++row;
			
			addComponent(new JLabel(STRINGS[8]), row, 0);
			addComponent(statusLabel, row, 1, 1.0, 10.0);
			++row;

			addComponent(new JLabel(STRINGS[7]), row, 0, 0.0, 0.0);
			addComponent(pathLabel, row, 1, 1.0, 10.0);
			Tools_FontChanger.changeSizeOfFont(pathLabel, - 2);		
			++row;
			
			validateName();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//Methods
	public GenericObjectListener getChangeListener() { return changeListener; }
	public String getVolumeName() { return nameField.getText(); }
	public boolean validateName()
	{
		int[] shared = getSharedArray();
		try
		{
			String name = nameField.getText();

			statusLabel.setText("");

			//Test 1 - Must be at least 3 characters
			if (name.length() < 3)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(STRINGS[1]);
				return false;
			}

			//Test 2: Name must be alphanumeric
			if (!Tools_Strings.isAlphaNumeric(name, true, false))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(STRINGS[3]);
				return false;
			}

			//Test 3: Name cannot start with number
			if (Tools_Strings.startsWithNumber(name))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(STRINGS[9]);
				return false;
			}

			//Test 4: Check path for clash
			String subDir = VolumeManager.getInstance().getSubDirectory();
			String path = subDir + "" + name;
			pathLabel.setText(path);

			if (Tools_FileSystem.exists_path(path))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(STRINGS[6]);
				return false;
			}

			//Name is valid
			statusLabel.setForeground(Color.blue);	
			statusLabel.setText(STRINGS[0]);

			return true;
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
			statusLabel.setText(STRINGS[5]);
			if (shared == null) 
			{ 
				RefractionProject.setSharedArray(new int[2]);
			}
			return false;
		}
	}

	//Messages
	@Override
	public void insertUpdate(DocumentEvent e) 	
	{	
		try
		{
			validateName(); 
			changeListener.broadcast(this, null);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void removeUpdate(DocumentEvent e)	
	{	
		try
		{
			validateName(); 
			changeListener.broadcast(this, null);
		} 
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void changedUpdate(DocumentEvent e)	
	{	
		try
		{
			validateName(); 
			changeListener.broadcast(this, null);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//Integer array - assigned by the static initializer
	private static int[] sharedArray;
	public static void setSharedArray(int[] sharedArray){VolumeNameWidget.sharedArray = sharedArray;}
    public static int[] getSharedArray(){return sharedArray;}
    
	//Decodes the string table
	private static final String[] STRINGS;
	static
	{
	    String[] decoded = new String[10];
	    int[] sharedValues = new int[5];
	    int count = 0;
	    String packed = "";
	    int packedLength = "".length();
	    char chunkLength = '\u000f';
	    int position = -1;
	    setSharedArray(sharedValues);
	    outer:
	    while (true)
	    {
	        int key = 28;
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
	                            chunkLength = '\u0007';
	                            position = -1;
	                            break;
	                    }
	                    key = 88;
	                    position++;
	                    chunk = packed.substring(position, position + chunkLength);
	                    phase = 0;
	                    break;
	                }
	                int mask;
	                switch (index % 7)
	                {
	                    case 0:
	                        mask = 9;
	                        break;
	                    case 1:
	                        mask = 55;
	                        break;
	                    case 2:
	                        mask = 20;
	                        break;
	                    case 3:
	                        mask = 59;
	                        break;
	                    case 4:
	                        mask = 113;
	                        break;
	                    case 5:
	                        mask = 120;
	                        break;
	                    default:
	                        mask = 1;
	                        break;
	                }
	                chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
	                index++;
	            }
	        }
	    }
	}
}
