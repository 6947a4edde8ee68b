/*
 * A Swing desktop pane that places, shows and selects internal frames as they are added. It also
 * offers cascade and tile arrangements of the existing frames. All three methods pass failures to
 * ExceptionMonitor instead of throwing them to the caller.
 */
package com.BrasaLin.Windows.MDI;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Component;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Desktop holding the application's internal frames in the MDI window layout. New frames are
 * placed down and to the right of the frames already present, shown and selected. The MDI menu
 * arranges them with cascadeFrames and tileFrames.
 */
public class MDIDesktopPane extends JDesktopPane {

	// Step between the corners of successive cascaded frames.
	protected static final int FRAME_OFFSET = 20;

	public MDIDesktopPane() {
		super();
	}

	/**
	 * Internal frames start hidden, so each one is made visible and selected once added. Other
	 * components are added unchanged.
	 */
	@Override
	public Component add(Component comp) {
		if (!(comp instanceof JInternalFrame)) return super.add(comp);
		try {
			JInternalFrame frame = (JInternalFrame) comp;
			int n = getAllFrames().length;
			// The frame count is taken before this frame is added, so the first frame goes to 0,0
			// and the third to 40,40.
			frame.setLocation(n * FRAME_OFFSET, n * FRAME_OFFSET);
			super.add(frame);
			frame.setVisible(true);
			frame.moveToFront();
			try {
				frame.setSelected(true);
			} catch (java.beans.PropertyVetoException ex) {
				// A vetoed selection leaves the frame shown but unselected.
			}
		} catch (Exception ex) {
			// Even after a failure the component is returned, though it may not have been added or
			// shown.
			ExceptionMonitor.add(ex);
		}
		return comp;
	}

	/**
	 * Stacks the open frames from the top-left corner, each one step down and to the right of the
	 * last. Every frame gets the same size, what is left of the desktop after the offsets.
	 * Iconified frames are left where they are.
	 */
	public void cascadeFrames() {
		try {
			JInternalFrame[] frames = getAllFrames();
			int n = frames.length;
			if (n == 0) return;
			// Each frame is shrunk by the total offset; an 800-wide desktop with 3 frames gives
			// width 760. The Math.max floor keeps a size of at least FRAME_OFFSET when there are
			// many frames.
			int width = Math.max(FRAME_OFFSET, getWidth() - (n - 1) * FRAME_OFFSET);
			int height = Math.max(FRAME_OFFSET, getHeight() - (n - 1) * FRAME_OFFSET);
			int x = 0;
			int y = 0;
			// getAllFrames lists the front frame first, so walking it backwards leaves the
			// front frame on top of the stack.
			for (int i = n - 1; i >= 0; i--) {
				// Skipped frames do not advance the offset, so the next frame takes their place in
				// the stack.
				if (frames[i].isIcon()) continue;
				// Un-maximizing first makes the bounds set below take effect.
				if (frames[i].isMaximum()) frames[i].setMaximum(false);
				frames[i].setBounds(x, y, width, height);
				x += FRAME_OFFSET;
				y += FRAME_OFFSET;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Gives each frame the full desktop width and an equal share of its height, one above the
	 * other. Iconified frames are restored first so that they take their share.
	 */
	public void tileFrames() {
		try {
			JInternalFrame[] frames = getAllFrames();
			int n = frames.length;
			if (n == 0) return;
			// Integer division leaves a remainder unused: a desktop 500 high with 3 frames gives
			// 166 each, leaving 2 pixels at the bottom.
			int height = getHeight() / n;
			int y = 0;
			for (int i = 0; i < n; i++) {
				// setIcon and setMaximum can throw PropertyVetoException; the outer catch then
				// ends the loop, leaving the remaining frames unarranged.
				if (frames[i].isIcon()) frames[i].setIcon(false);
				if (frames[i].isMaximum()) frames[i].setMaximum(false);
				frames[i].setBounds(0, y, getWidth(), height);
				y += height;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
