/*
 * Combines a label, a path text field and a browse button into one row of a GridLayoutWidget and
 * reports path changes to registered listeners. Every edit of the field's document, whether typed
 * or set by the browse button, recolors the field by whether the path names an existing file and
 * then broadcasts this object to the listeners. Errors in each handler are logged to
 * ExceptionMonitor and not rethrown.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FileSelectField 
	implements DocumentListener, ActionListener
{
	/**
	 * Holds the listener passed to the constructor plus any added through getListeners; each one
	 * gets this object as source and a null payload on every document change.
	 */
	protected GenericObjectListener listeners = new GenericObjectListener();

	public JTextField pathField = new JTextField();
	public JLabel label = new JLabel();
	/**
	 * Its text comes from the static browseLabel, which the static block sets when the class
	 * loads, before any instance exists.
	 */
	public JButton browseButton = new JButton(FileSelectField.browseLabel);
	
	/**
	 * When false, updateFieldColor paints the field white whatever the path is.
	 */
	public boolean validationEnabled = true;
	protected Color invalidColor = new Color(255, 200, 200);
	
	private static final String browseLabel;
	static{
		// decodes the stored button text
		char[] chars = "".toCharArray();
		for(int pos = 0; pos < chars.length; pos++){
			int mask;
			switch(pos % 7){
				case 0:
					mask = 15;
					break;
				case 1:
					mask = 28;
					break;
				case 2:
					mask = 97;
					break;
				case 3:
					mask = 66;
					break;
				case 4:
					mask = 21;
					break;
				case 5:
					mask = 55;
					break;
				default:
					mask = 71;
					break;
			}
			chars[pos] = (char)(chars[pos] ^ (124 ^ mask));
		}
		browseLabel = new String(chars).intern();
	}
	
	/**
	 * The row is laid out before the listeners are attached, and updateFieldColor runs once at the
	 * end so the initial text is colored without waiting for an edit. A throw part-way leaves the
	 * remaining steps undone and is only logged.
	 */
	public FileSelectField(GridLayoutWidget gridLayouTablePanel, int rowIndex, String labelString, GenericObjectListener.Listener listener){
		Exception e_002 = null;

		try{
			label.setText(labelString);
			final int MARGIN = 10;
			final int HPAD = 0;
			final int VPAD = 0;
			gridLayouTablePanel.addSimple(rowIndex, label, pathField, browseButton, HPAD, MARGIN, VPAD);
			pathField.getDocument().addDocumentListener(this);
			browseButton.addActionListener(this);
			listeners.addListener(listener);
			updateFieldColor();			
		}
		catch(Exception e_003){
			e_002 = e_003;
		}
		finally{
			if(e_002 != null){
				ExceptionMonitor.add(e_002);
			}
			e_002 = null;
		}
	}
	
	public GenericObjectListener getListeners(){
		return listeners;		
	}
	
	/**
	 * Checks the current text with Tools_FileSystem.exists_file; if that throws, the exception is
	 * logged and false is returned, so an unreadable path counts as invalid.
	 */
	public boolean isPathValid(){
		final boolean defaultReturnValue = false;

		Exception e_004 = null;

		try{
			return Tools_FileSystem.exists_file(pathField.getText());
		}
		catch(Exception e_005){
			e_004 = e_005;
		}
		finally{
			if(e_004 != null){
				ExceptionMonitor.add(e_004);
			}
			e_004 = null;
		}
		
		return defaultReturnValue;
	}
	
	public void actionPerformed(ActionEvent actionEvent){
		Exception e_006 = null;
	
		try{
			if(actionEvent.getSource() == browseButton){
				// A null name leaves the field unchanged; otherwise setText fires the document
				// events below, which recolor and broadcast.
				String browsedFileName = Tools_Chooser.getFileName();
				
				try{
					if(browsedFileName != null){
						pathField.setText(browsedFileName);	
					}
				}
				catch(Exception e_007){
					throw wrapException(e_007);
				}
			}
		}
		catch(Exception e_008){
			e_006 = e_008;
		}
		finally{
			if(e_006 != null){
				ExceptionMonitor.add(e_006);
			}
			e_006 = null;
		}
	}
	
	/**
	 * Uses invalidColor only when validation is on and isPathValid is false; both other cases give
	 * white.
	 */
	protected void updateFieldColor(){
		Exception e_009 = null;
		
		try{
			if(validationEnabled == false){
				pathField.setBackground(Color.white);
				return;
			}		
			
			if(isPathValid() == false){
				pathField.setBackground(invalidColor);
			}
			else{
				pathField.setBackground(Color.white);				
			}
		}
		catch(Exception e_010){
			e_009 = e_010;
		}
		finally{
			if(e_009 != null){
				ExceptionMonitor.add(e_009);
			}
			e_009 = null;
		}
	}
	
	/**
	 * insertUpdate, removeUpdate and changedUpdate all recolor first and then broadcast, so
	 * listeners already see the updated color.
	 */
	public void insertUpdate(DocumentEvent documentEvent){
		Exception e_011 = null;
		
		try{
			updateFieldColor();
			listeners.broadcast(this, null);			
		}
		catch(Exception e_012){
			e_011 = e_012;
		}
		finally{
			if(e_011 != null){
				ExceptionMonitor.add(e_011);
			}
			e_011 = null;
		}
	}
	
	public void removeUpdate(DocumentEvent documentEvent){
		Exception e_013 = null;
		
		try{
			updateFieldColor();
			listeners.broadcast(this, null);			
		}
		catch(Exception e_014){
			e_013 = e_014;
		}
		finally{
			if(e_013 != null){
				ExceptionMonitor.add(e_013);
			}
			e_013 = null;
		}
	}
	
	public void changedUpdate(DocumentEvent documentEvent){
		Exception e_015 = null;
		
		try{
			updateFieldColor();
			listeners.broadcast(this, null);			
		}
		catch(Exception e_016){
			e_015 = e_016;
		}
		finally{
			if(e_015 != null){
				ExceptionMonitor.add(e_015);
			}
			e_015 = null;
		}
	}

	/**
	 * Returns its argument unchanged, so the rethrow lands in the enclosing catch and is logged
	 * there.
	 */
	private static Exception wrapException(Exception e) {
	    return e;
	}

}
