/*
 * Creates the main window, which holds one SyntheticSeismogramPanel added under a label
 * constraint, sized 1100 by 950 and centered on screen. The title and the constraint come from a
 * two-entry labels array filled in the static initializer. The window is not made visible here.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class SyntheticFrame extends JFrame
{
	protected SyntheticSeismogramPanel panel;

	public SyntheticFrame()
	{
		try
		{
			this.panel = new SyntheticSeismogramPanel();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(this.panel, labels[1]);
			
			setSize(1100, 950);
			setLocationRelativeTo(null);
			setTitle(labels[0]);
			// Value 3 is JFrame.EXIT_ON_CLOSE, so closing this window ends the application.
			setDefaultCloseOperation(3);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return;
		}
	}
	
	private static final String[] labels;
	// decodes the label strings
	static
	{
		// Uses the same segment walk as the export dialog's initializer, but with one block,
		// constant 126, a different mask cycle and two results.
		String[] dcdStrArr = new String[2];
		int dcdStrIdx = 0;
		String dcdStr = "";
		int dcdStrLen = dcdStr.length();
		char cryptoChar = '%';
		int dcdIdx = -1;
		for (;;)
		{
			dcdIdx++;
			char[] dcdChArr = dcdStr.substring(dcdIdx, dcdIdx + cryptoChar).toCharArray();
			for (int oprCnt = 0; oprCnt < dcdChArr.length; oprCnt++)
			{
				int mask;
				switch (oprCnt % 7)
				{
					case 0: mask = 74; break;
					case 1: mask = 97; break;
					case 2: mask = 76; break;
					case 3: mask = 67; break;
					case 4: mask = 8; break;
					case 5: mask = 56; break;
					default: mask = 32;
				}
				dcdChArr[oprCnt] ^= 126 ^ mask;
			}
			dcdStrArr[(dcdStrIdx++)] = new String(dcdChArr).intern();
			dcdIdx += cryptoChar;
			if (dcdIdx < dcdStrLen)
			{
				cryptoChar = dcdStr.charAt(dcdIdx);
				continue;
			}
			break;
		}
		labels = dcdStrArr;
	}
}
