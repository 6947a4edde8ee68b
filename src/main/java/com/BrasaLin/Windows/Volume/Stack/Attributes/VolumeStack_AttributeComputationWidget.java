/*
 * Horizontal split pane with an empty card panel on the left. The right side holds a blue centred
 * caption above an interactive sequence editor. The sequence's worker is kept in a field next to
 * the volume stack controller. A class-wide busy flag, shared by all instances, is set and read
 * through static methods.
 */
package com.BrasaLin.Windows.Volume.Stack.Attributes;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Volume.VolumeStackController;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Shared.CardWidget;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class VolumeStack_AttributeComputationWidget extends JSplitPane 
{
	
	//Purpose:  Widget for stacking
	
	protected VolumeStackController volume;
	/**
	 * Taken from the sequence widget once, in the constructor; it stays null if construction fails
	 * before that point.
	 */
	protected EnsembleWorker_Sequence worker;
	protected Sequence_MainWidget sequence;
	protected CardWidget leftPanel = new CardWidget();
	
	//Busy flag
	private static boolean busy = false;
	/**
	 * Static, so one flag covers all instances; the static initialiser sets it to false when the
	 * class loads.
	 */
	public static void setBusy(boolean status) {  busy = status; }
	public static boolean isBusy() { return busy; }
	public static boolean isIdle() { return !isBusy(); }

	
	//Construct
	public VolumeStack_AttributeComputationWidget(VolumeStackController volume) 
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
		{
			this.volume = volume;
			
			//Controls
			sequence = new Sequence_MainWidget(strings[1], EnsembleWorker_Sequence.SequenceType.Interactive);
			worker = sequence.sequence();
			
			
			//Right panel
			LinearLayoutWidget rightLayout = LinearLayoutWidget.vert(3, null);
			JLabel label = rightLayout.createLabel(strings[0], JLabel.CENTER, 0);
			label.setForeground(Color.blue);
			rightLayout.addComponent(sequence,10);
			
			//Set components
			setRightComponent(rightLayout);
			setLeftComponent(leftPanel);
			// A resize weight of 1.0 gives all extra width to the left card panel, leaving the
			// right side at its preferred width.
			setResizeWeight(1.0);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	////////////////////////////////
	
	private static final String[] strings;
	static
	{
		// The first part's length is set below, and p++ steps over each following length
		// character. Each character is XORed with 76 combined with a key chosen by its position
		// modulo 7.
		String[] ss = new String[3];
		int count = 0;
		String s = "";
		int length = s.length();
		char c = 41;
		setBusy(false);
		int p = -1;
		while(length > 0)
		{
			p++;
			char[] chars = s.substring(p, p + c).toCharArray();
			for(int l = 0; l < chars.length; l++)
			{
				int k;
				switch(l % 7)
				{
					case 0: k = 58; break;
					case 1: k = 123; break;
					case 2: k = 78; break;
					case 3: k = 10; break;
					case 4: k = 33; break;
					case 5: k = 113; break;
					default: k = 18; break;
				}
				chars[l] = (char)(chars[l] ^ (76 ^ k));
			}
			ss[count++] = new String(chars).intern();
			//Each following string is preceded by its length
			if((p += c) < length) { c = s.charAt(p); continue; }
			break;
		}
		strings = ss;
	}
	
}
