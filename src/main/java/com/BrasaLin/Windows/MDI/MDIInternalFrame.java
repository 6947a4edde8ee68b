/*
 * Wraps one Swing component in a resizable, closable, maximizable and iconifiable internal frame
 * of 800 by 700 pixels, with the component filling the center; construction errors go to
 * ExceptionMonitor.
 */
package com.BrasaLin.Windows.MDI;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

public class MDIInternalFrame extends JInternalFrame {

	protected JComponent m_comp;

	public MDIInternalFrame(JComponent comp, String title) {
		super(title, true, true, true, true);
		try {
			m_comp = comp;
			setSize(800, 700);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(m_comp, "Center");
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public JComponent getComponent() {
		return m_comp;
	}
}
