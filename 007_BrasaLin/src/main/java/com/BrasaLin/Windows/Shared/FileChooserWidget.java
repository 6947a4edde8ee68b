/*
 * Horizontal row with a read-only path field and a browse button, plus two snapshot buttons when
 * requested. Browsing opens a directory, open-file or save-file chooser, chosen by directoryMode
 * and then fileMode, stores the chosen path in Unix form through setPath and broadcasts it to the
 * listeners as the data argument. The snapshot buttons broadcast the static snapshotTag or
 * snapshotStateTag instead of a path, so listeners tell the events apart by the data value.
 * fileMode and defaultSuffix are public and must be set before the browse button is pressed to
 * take effect.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.ButtonIcon;

public class FileChooserWidget
	extends LinearLayoutWidget
	implements ActionListener
	{
	protected				GenericObjectListener	listeners = new GenericObjectListener();

	protected 			JTextField						pathField;
	protected				JButton								browseButton;
	protected				JButton								snapshotButton;
	protected				JButton								snapshotStateButton;
	protected				boolean 							directoryMode = false;
	public						boolean								fileMode = true;
	public						String								defaultSuffix = "";
	/**
	 * Static, so every instance broadcasts the same tag objects; both are assigned from the
	 * decoded labels in the static initializer.
	 */
	public	static	String								snapshotTag;
	public	static	String								snapshotStateTag;
	
	private static final String[] labels = new String[6];
	
	static
		{
		// labels must hold all six strings before snapshotTag and snapshotStateTag are read from
		// it below.
		int index = decodeLabels(labels,0,"",12,122);
		decodeLabels(labels,index,"",62,74);
		snapshotTag = labels[3];
		snapshotStateTag = labels[0];
		}

// Unpacks length-prefixed, XOR-masked strings into target starting at index; returns the next free index
private static int decodeLabels
	(
	String[]	target,
	int				index,
	String		data,
	int				firstLength,
	int				key
	)
	{
	int length = firstLength;
	int position = -1;
	while (true)
		{
		position++;
		char[] chars = data.substring(position,position + length).toCharArray();
		for (int n=0; n<chars.length; n++) { chars[n] = (char) (chars[n] ^ (key ^ mask(n))); }
		target[index++] = new String(chars).intern();
		position += length;
		if (position >= data.length()) { return index; }
		length = data.charAt(position);
		}
	}

private static int mask
	(
	int	position
	)
	{
	switch (position % 7)
		{
		case 0:		return 14;
		case 1:		return 33;
		case 2:		return 39;
		case 3:		return 78;
		case 4:		return 75;
		case 5:		return 7;
		default:	return 14;
		}
	}
	
	public GenericObjectListener getListeners() { return listeners; }
	
public FileChooserWidget
	(
	boolean										directory,		// Chooser will open in one of three states: 
	boolean										snapshots,		//  - Neither directory or file mode (save a specific file)
	int												spacing,			//  - Directory mode
	String										labelText,		//  - File mode
	GenericObjectListener.Listener	listener
	)
	{
	super(Direction.Horizontal,spacing,labelText);
	
	try
		{
		if (listener != null) { listeners.addListener(listener); }
		directoryMode = directory;
		pathField = createTextField("",null,10);
		pathField.setEditable(false);
		browseButton = ButtonFactory.createButton(this,ButtonIcon.FileOpen,"",this);
		browseButton.setToolTipText(FileChooserWidget.labels[2]);
		if (snapshots)
			{
			snapshotButton = ButtonFactory.createButton(this,ButtonIcon.Snapshot,"",this);
			snapshotButton.setToolTipText(FileChooserWidget.labels[1]);
			// Both snapshot buttons use the same icon, so only their tooltips tell them apart; the
			// browse tooltip is also replaced in this mode.
			snapshotStateButton = ButtonFactory.createButton(this,ButtonIcon.Snapshot,"",this);
			snapshotStateButton.setToolTipText(FileChooserWidget.labels[4]);
			browseButton.setToolTipText(FileChooserWidget.labels[5]);
			}
		}
	catch (Exception e) { ExceptionMonitor.add(e); }
	}

/**
 * Builds the same row without snapshot buttons, so snapshotButton and snapshotStateButton stay
 * null.
 */
public FileChooserWidget
	(
	boolean										directory,
	int												spacing,
	String										labelText,
	GenericObjectListener.Listener	listener
	)
	{
	super(Direction.Horizontal,spacing,labelText);
	
	try
		{
		if (listener != null) { listeners.addListener(listener); }
		directoryMode = directory;
		pathField = createTextField("",null,10);
		pathField.setEditable(false);
		browseButton = ButtonFactory.createButton(this,ButtonIcon.FileOpen,"",this);
		}
	catch (Exception e) { ExceptionMonitor.add(e); }
	}

/**
 * Text typed after this becomes the getPath result, but editing the field broadcasts nothing to
 * the listeners.
 */
public void enableEditing() { pathField.setEditable(true); }

public void setPath(String path)
	{
	try
		{
		// A null path clears the field, so getPath then returns an empty string.
		if (path != null)
			{
			path = Tools_FileSystem.convertToUnixFileName(path);
			pathField.setText(path);
			}
		else { pathField.setText(""); }
		}
	catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
public String getPath() { return pathField.getText(); }

public void actionPerformed
	(
	ActionEvent	event
	)
	{
	try
		{
		// An ActionEvent source is never null, so when the snapshot buttons are null these tests
		// fail and control falls through to the browse check.
		if (event.getSource() == snapshotButton) { listeners.broadcast(this,snapshotTag); return; }
		if (event.getSource() == snapshotStateButton) { listeners.broadcast(this,snapshotStateTag); return; }
		if (event.getSource() != browseButton) { return; }
		
		// directoryMode takes precedence over fileMode; with both false the save chooser is used.
		if (directoryMode)
			{
			String newValue = Tools_Chooser.getDirectory("");
			// A null result leaves the field unchanged and notifies nobody.
			if (newValue != null)
				{
				setPath(newValue);
				listeners.broadcast(this,newValue);
				}
			}
		else if (fileMode)
			{
			String newValue = Tools_Chooser.getFileName();
			if (newValue != null)
				{
				setPath(newValue);
				listeners.broadcast(this,newValue);
				}
			}
		else  // Save mode
			{ 
			String newValue = Tools_Chooser.getSaveFileName(defaultSuffix);
			if (newValue != null)
				{
				// The chosen name goes through Tools_Strings.confirmSuffix with defaultSuffix
				// before it is stored and broadcast.
				newValue = Tools_Strings.confirmSuffix(newValue,defaultSuffix);
				setPath(newValue);
				listeners.broadcast(this,newValue);
				}
			}
		}
	catch (Exception e) { ExceptionMonitor.add(e); }
	}
}
