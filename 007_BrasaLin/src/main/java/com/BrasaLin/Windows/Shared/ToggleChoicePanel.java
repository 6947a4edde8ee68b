/*
 * Offers two mutually exclusive radio buttons, with the first selected by default, and reports the
 * text of the chosen one. A static block builds four labels once per class load. The constructor
 * titles the panel with the first label and captions the radios with the third and second.
 * getSelectedText falls back to the fourth if reading the buttons throws.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class ToggleChoicePanel extends LinearLayoutWidget
{
	protected JRadioButton primaryRadio, secondaryRadio;		// Primary and secondary radio choices
	protected ButtonGroup buttonGroup;							// Button group co-ordinating the choices
	
	private static final String labels[];
	static
	{
		// Each packed segment holds length-prefixed chunks
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int length = packed.length();
		int chunkLength = 12;
		int position = -1;
		int key = 113;
		boolean lastSegment = false;
		int[] keys = {3, 26, 6, 108, 66, 5, 94};
		
		// Each pass XORs the chunk after position with key and a cycling seven-entry table, then
		// stores it. The next character gives the next chunk's length. When the first packed
		// string runs out, the loop moves to the second with key 121 and a first length of 4, and
		// stops when that one ends.
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int n = 0; chars.length > n; n++) {chars[n] ^= key ^ keys[n % 7];}
			decoded[count++] = new String(chars).intern();
			
			position += chunkLength;
			if (position < length)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			
			if (lastSegment) break;
			
			packed = "";
			length = packed.length();
			chunkLength = 4;
			position = -1;
			key = 121;
			lastSegment = true;
		}
		
		labels = decoded;
	}
	
	public ToggleChoicePanel(int flow)
	{
		// Raw panel
		super(LinearLayoutWidget.Direction.Horizontal, 0, labels[0]);
		
		// Create the radios
		primaryRadio = new JRadioButton(labels[2]);
		secondaryRadio = new JRadioButton(labels[1]);
		buttonGroup = new ButtonGroup();
		
		try
		{
			// Add radios
			addComponent(primaryRadio, 0);
			addComponent(secondaryRadio, 0);
			addStretch(10);
			
			// Put in button group
			buttonGroup.add(primaryRadio);
			// Grouping makes selecting either radio clear the other, including from selectFirst
			// and selectSecond.
			buttonGroup.add(secondaryRadio);
			
			// First is default selection
			primaryRadio.setSelected(true);
		}
		
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	// Select 2nd option
	public void selectSecond() { try{ secondaryRadio.setSelected(true); }catch (Exception e) { ExceptionMonitor.add(e); } }
	
	public void selectFirst() { try{ primaryRadio.setSelected(true); }catch (Exception e) { ExceptionMonitor.add(e); } }
	
	// Get the text of selected radio button
	public String getSelectedText()
	{
		String retValue = labels[3];
		
		try
		{
			// Only the second radio is tested, so the first radio's text is returned whenever the
			// second is unselected.
			retValue = secondaryRadio.isSelected() ? secondaryRadio.getText() : primaryRadio.getText();
		}
		
		catch (Exception e) { ExceptionMonitor.add(e); }
		
		return retValue;
	}
}
