/*
 * Shows a row of bevelled labels and, on a repeating Swing timer, requests garbage collection and
 * writes the JVM's free memory in megabytes into the first label. The constructor fills the label
 * list and starts the timer, whose ticks read that list in actionPerformed. With zero boxes, the
 * lookup of the first label fails and the error goes to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

public class MemoryMonitorPanel extends LinearLayoutWidget implements ActionListener
{
	protected Timer refreshTimer;		// Timer for releasing memory
	protected ArrayList<JLabel> labels;	// Memory labels
	
	private static final String format;
	static
	{
		// Each character is XORed with 48 and with a seven-entry key table, cycling by index.
		char[] chars = "".toCharArray(); int[] keys = {41, 7, 12, 59, 84, 22, 47}; for (int n = 0; chars.length > n; n++) {chars[n] ^= 48 ^ keys[n % 7];}
		format = new String(chars).intern();
	}

	public MemoryMonitorPanel(int boxes)
	{
		super(LinearLayoutWidget.Direction.Horizontal, 0, null);

		// 2 * 1000 * 60 = 120000 ms, so the first tick and each later one come two minutes apart.
		refreshTimer = new Timer(2 * 1000 * 60, this);
		labels = new ArrayList<>();

		try
		{
			for (int i = 0; i < boxes; i++)
			{
				JLabel newLabel = new JLabel();
				newLabel.setBorder(BorderFactory.createRaisedBevelBorder());
				addComponent(newLabel, 8);
				labels.add(newLabel);
			}

			refreshTimer.start();
		}

		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == refreshTimer)
			{
				System.currentTimeMillis();
				// Requesting a collection first lets freeMemory count reclaimed garbage as free.
				System.gc();
				System.currentTimeMillis();

				// Free memory in megabytes
				Long temp = Runtime.getRuntime().freeMemory() / 1000000L;
				String baseLabel = String.format(format, temp);
				labels.get(0).setText(baseLabel);

				// Under 50 whole megabytes the text turns red, so 49 is red and 50 is blue.
				if (temp < 50)
					labels.get(0).setForeground(Color.red);

				else
					labels.get(0).setForeground(Color.blue);
			}
		}

		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
}
