/*
 * Lays out a vertical settings form: a choice group at the top, then two blue-captioned, empty
 * JPanel containers stacked beneath it. Callers read which option is chosen through isModeOne and
 * isModeTwo, and hand in a trace through setEnsemble, which the panel only stores. All caption and
 * option text comes from STRINGS, which the static initializer fills when the class loads, before
 * any constructor runs.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SettingsPanel extends LinearLayoutWidget
{
	/**
	 * A getMode() value other than 1 or 2 makes both tests false.
	 */
	public boolean isModeOne() { return(inputWidget.getMode() == 1); }
	public boolean isModeTwo() { return(inputWidget.getMode() == 2); }
	
	protected ContentPanel firstPanel;
	protected ContentPanel secondPanel;
	protected ChoiceGroupWidget inputWidget;
	
	protected EnsembleTrace ensemble;
	
	private static final String[] STRINGS;

	public void setEnsemble(EnsembleTrace nEnsemble)
	{
		try
		{
			ensemble = nEnsemble;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public SettingsPanel()
	{
		super(Direction.Vertical, 0, null);
		
		// Both containers are created before the try, so they are non-null even if building the
		// rest of the layout throws.
		firstPanel = new ContentPanel();
		secondPanel = new ContentPanel();
		
		try
		{
			if(true)
			{
				// Takes STRINGS[5], [0], [2] and [4] in that order; STRINGS[3] and [1] are used
				// for the two captions below.
				inputWidget = new ChoiceGroupWidget(Direction.Vertical, STRINGS[5], STRINGS[0], STRINGS[2], STRINGS[4]);
				addComponent(inputWidget, 0);
			}
			
			if(true)
			{
				JLabel label = new JLabel(STRINGS[3]);
				// The caption font is changed by a step of 3 and colored blue; the second caption
				// is styled the same way.
				Tools_FontChanger.changeSizeOfFont(label, 3);
				label.setForeground(Color.blue);
				addComponent(label, 0);
			}
			
			if(true)
			{
				// Both content containers are added with 10 as the second argument, where the
				// labels and the choice group use 0.
				addComponent(firstPanel, 10);
			}
			
			if(true)
			{
				JLabel label = new JLabel(STRINGS[1]);
				Tools_FontChanger.changeSizeOfFont(label, 3);
				label.setForeground(Color.blue);
				addComponent(label, 0);
			}
			
			if(true)
			{
				addComponent(secondPanel, 10);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Empty JPanel subclass that only types the two section containers; it adds no behavior.
	 */
	protected class ContentPanel extends JPanel
	{
		
	}
	
	// Unpacks the encoded string table
	static
	{
		// Builds STRINGS in two passes over packed text. Each chunk's length is read from the
		// character just before it, and each character is XOR-ed with the pass key combined with a
		// mask picked by its position.
		String[] decoded = new String[6];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u001d';
		int position = -1;
		outer: while(true)
		{
			int key = 13;
			position++;
			String part = packed.substring(position, position + partLength);
			int stage = -1;
			while(true)
			{
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while(true)
				{
					if(charCount <= index)
					{
						String value = new String(chars).intern();
						// Stage -1 is the first pass, with key 13. When that text runs out, the
						// second source is loaded with key 108 and stage becomes 0. Only the end
						// of that second pass publishes decoded as STRINGS.
						switch(stage)
						{
							case 0:
								decoded[count++] = value;
								if((position += partLength) < packedLength)
								{
									partLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if((position += partLength) < packedLength)
								{
									partLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								partLength = '!';
								position = -1;
								break;
						}
						key = 108;
						position++;
						part = packed.substring(position, position + partLength);
						stage = 0;
						break;
					}
					int mask;
					// The mask repeats every seven characters, so characters 0 and 7 of a chunk
					// are both XOR-ed with key ^ 76.
					switch(index % 7)
					{
						case 0:
							mask = 76;
							break;
						case 1:
							mask = 59;
							break;
						case 2:
							mask = 108;
							break;
						case 3:
							mask = 126;
							break;
						case 4:
							mask = 71;
							break;
						case 5:
							mask = 9;
							break;
						default:
							mask = 38;
							break;
					}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
