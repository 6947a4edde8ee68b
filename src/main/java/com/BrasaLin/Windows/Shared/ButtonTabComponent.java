/*
 * Tab header component for a JTabbedPane: a title label next to a small close button that removes
 * its own tab when clicked. The panel lays them out left to right with no gaps. The label asks the
 * pane for the title each time its text is read. The close button finds its tab by looking up this
 * panel with indexOfTabComponent, so both keep working after tabs are inserted, removed or
 * reordered. Every close button shares one static hover listener, which paints the button's etched
 * border only while the pointer is over it.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

public class ButtonTabComponent extends JPanel
{
	/**
	 * Read by the close button on each click; once the reference is cleared, a click does nothing.
	 */
	protected WeakReference<JTabbedPane> tabbedPane;														// Tabbed pane
	private static final MouseListener hoverListener;														// Hover listener
	/**
	 * Message for the NullPointerException raised on a null pane; built once when the class loads.
	 */
	private static final String nullMessage;																// Null pointer message

	// Static constructor
	static 
	{
		char[] chars = "".toCharArray(); int[] keys = {88, 63, 14, 58, 63, 31, 91}; for (int n = 0; chars.length > n; n++) {chars[n] ^= 8 ^ keys[n % 7];}
		nullMessage = new String(chars).intern();
		
		// One listener instance serves every close button and only toggles border painting, so the
		// border shows on entry and hides on exit.
		hoverListener = new MouseAdapter()
		{
			@Override public void mouseEntered(MouseEvent e)
			{
				try
				{
					Component c = e.getComponent();
					
					if (c instanceof AbstractButton)
					{
						AbstractButton ab = (AbstractButton) c;
						ab.setBorderPainted(true);
					}
				}
				
				catch (Exception ex) { ExceptionMonitor.add(ex); }
			}

			@Override public void mouseExited(MouseEvent e)
			{
				try
				{
					Component c = e.getComponent();
					
					if (c instanceof AbstractButton)
					{
						AbstractButton ab = (AbstractButton) c;
						ab.setBorderPainted(false);
					}
				}
			
				catch (Exception ex) { ExceptionMonitor.add(ex); }
			}
		};
	}
	
	// Close button
	private class CloseButton extends JButton implements ActionListener
	{
		private BasicStroke stroke = new BasicStroke(2.0f);	// Stroke

		public CloseButton()
		{
			try
			{
				// Fixed 17 by 17 pixel button; the cross drawn in paintComponent is inset from
				// this size.
				int size = 17;
				this.setPreferredSize(new Dimension(size, size));
				// BasicButtonUI with no content fill gives a flat button, so only the cross and
				// the hover border are drawn.
				this.setUI(new BasicButtonUI());
				this.setContentAreaFilled(false);
				this.setFocusable(false);
				this.setBorder(BorderFactory.createEtchedBorder());
				this.setBorderPainted(false);
				this.addMouseListener(hoverListener);
				this.setRolloverEnabled(true);
				this.addActionListener(this);
			}
			
			catch (Exception e) { ExceptionMonitor.add(e); }
		}

		@Override public void actionPerformed(ActionEvent e)
		{
			try
			{
				JTabbedPane pane = tabbedPane.get();
				
				if (pane == null) return;

				// -1 means this panel no longer heads a tab in the pane, for example after the tab
				// was removed elsewhere.
				int index = pane.indexOfTabComponent(ButtonTabComponent.this);

				if (index == -1) return;
			
					pane.remove(index);
			}
			
			catch (Exception ex) { ExceptionMonitor.add(ex); }
		}

		// Keep the basic button UI
		@Override public void updateUI() {}

		// Paint the cross
		@Override protected void paintComponent(Graphics g)
		{
			try
			{ 
				super.paintComponent(g);
				// Works on a copy of the Graphics, so the translate, stroke and colour changes
				// don't carry into later painting; the copy is disposed at the end.
				Graphics2D g2d = (Graphics2D) g.create();
				
				// A one-pixel shift while the button is pressed makes the cross look pushed in.
				if (getModel().isPressed())
					g2d.translate(1, 1);
				
				g2d.setStroke(stroke);
				g2d.setColor(Color.BLACK);
				
				if (getModel().isRollover())
					g2d.setColor(Color.MAGENTA);
				
				// The cross ends 6 pixels in from each edge. At the 17 pixel size, getWidth() - 6
				// - 1 is 10, so the lines run from (6,6) to (10,10) and from (10,6) to (6,10).
				int delta = 6;
				g2d.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
				g2d.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
				g2d.dispose();
			}
			
			catch (Exception e) { ExceptionMonitor.add(e); }
		}
	}

	// Tabbed pane close component
	public ButtonTabComponent(final JTabbedPane pane)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		try
		{
			// A null pane is caught below and reported through ExceptionMonitor instead of
			// escaping, and the panel is then left without its label and button.
			if (pane == null) throw new NullPointerException(nullMessage);
			
			this.tabbedPane = new WeakReference<JTabbedPane>(pane);
			setOpaque(false);
			JLabel label = new JLabel()
			{
				@Override
				public String getText()
				{
					// The text comes from the pane on every read, so a title changed with
					// setTitleAt shows here. It is null while this panel is not yet a tab
					// component of the pane.
					int i = pane.indexOfTabComponent(ButtonTabComponent.this);
					if (i != -1) return pane.getTitleAt(i);

					return null;
				}
			};
			
			add(label);
			// Five pixels of right padding keep the title off the close button.
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			
			JButton button = new CloseButton();
			add(button);
			
			setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		}
		
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
}
