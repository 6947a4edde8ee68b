/*
 * Builds the main window, whose content area is filled by one Synthetic2DWidget; closing the
 * window exits the whole application.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class AppFrame_Syn2D extends JFrame
{
	protected Synthetic2DWidget m_widget;

	public AppFrame_Syn2D()
	{
		try {
			m_widget = new Synthetic2DWidget();
			// Add a panel to this frame
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(m_widget, BorderLayout.CENTER);

			// Setup frame
			setSize(1100, 950);
			// Null centers the frame on screen, and it follows setSize so the final size is used.
			setLocationRelativeTo(null);
			setTitle("2D wave equation synthetics generator");
			setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		} catch (Exception ex) { ExceptionMonitor.add(ex);}
	}
   
}
