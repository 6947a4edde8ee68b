/*
 * Builds a menu on a given menu bar and routes each item's clicks to one action, which either
 * opens a named window through the shared component manager or exports shot gathers to a file. The
 * constructor creates the items, and addMenuItem registers this object as each item's listener, so
 * every click arrives in actionPerformed. All menu text, window keys and export labels come from
 * the strings table, which the static initializer fills before any instance is built.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Seismic.XtGeo.XtGeoWriter;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleViewPanel;
import com.BrasaLin.Windows.LWRS.ProfileControlPanel;
import com.BrasaLin.Windows.Synthetic.SyntheticPanel;
import com.BrasaLin.Windows.Volume.VolumeViewPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Implements a menu for the stacking window.
 */
public class StackMenu implements ActionListener {

	/**
	 * Stack menu.
	 */
	protected JMenu menu;

	/**
	 * Items to select window.
	 */
	protected JMenuItem classItem;
	protected JMenuItem viewerItem;
	protected JMenuItem extraItem;
	protected JMenuItem syntheticItem;
	protected JMenuItem lwrsItem;
	protected JMenuItem volumeItem;
	protected JMenuItem ensembleItem;
	protected JMenuItem runItem;
	protected JMenuItem stopItem;

	/**
	 * Built once in class initialization and read by index throughout; each index's meaning is
	 * fixed by chunk order in the blocks below.
	 */
	private static final String[] strings;
	static {
		String[] array = new String[21];
		int index = 0;

		// each encoded block holds chunks, each followed by a char giving the next chunk's length
		String[] blocks = { "", "" };
		// Length of the first chunk in each block; later chunk lengths are read from the encoded
		// data itself.
		char[] firstLengths = { '\u0018', '\t' };
		int[] keys = { 104, 9 };
		for (int block = 0; block < blocks.length; block++) {
			String encoded = blocks[block];
			int chunkLength = firstLengths[block];
			int pos = 0;
			while (true) {
				// Each chunk becomes one table entry, in order across both blocks, so index is
				// shared by the two loops.
				char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
				for (int n = 0; n < chars.length; n++) {
					int mask;
					switch (n % 7) {
						case 0:
							mask = 95;
							break;
						case 1:
							mask = 97;
							break;
						case 2:
							mask = 35;
							break;
						case 3:
							mask = 12;
							break;
						case 4:
							mask = 68;
							break;
						case 5:
							mask = 115;
							break;
						default:
							mask = 62;
							break;
					}
					// Each char is XORed with the block key combined with a mask that repeats
					// every 7 positions, so chars at positions 0 and 7 use the same mask.
					chars[n] = (char) (chars[n] ^ (keys[block] ^ mask));
				}
				array[index++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= encoded.length()) {
					break;
				}
				// The char right after a chunk gives the next chunk's length, and pos skips past
				// it.
				chunkLength = encoded.charAt(pos);
				pos++;
			}
		}
		strings = array;
	}
	/**
	 * Constructs this class using a top menu bar.
	 */
	public StackMenu(JMenuBar menuBar) {

		// main menu
		menu = new JMenu(strings[14]);
		try {
			menuBar.add(menu);
			// Items appear in menu order: class and viewer above the separator, ensemble below it.
			classItem = addMenuItem(menu, strings[0]);
			viewerItem = addMenuItem(menu, strings[4]);

			menu.addSeparator();
			ensembleItem = addMenuItem(menu, strings[3]);

		} catch (Exception e) {
	    ExceptionMonitor.add(e);
    	}
	}

	/**
	 * Adds an item to the stack menu and returns it.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String name) {

		try {
      // Each item gets this object as its listener, so actionPerformed must compare the event
      // source against the stored fields.
      JMenuItem menuItem = new JMenuItem(name);
      menu.add(menuItem);
			// set up listeners
      menuItem.addActionListener(this);
      return menuItem;

    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return null;
    }
  }

	/**
	 * Intentionally empty; the stop item calls it.
	 */
	protected void reset() {
	}

	protected void exportShots() {
		int[] array = StackPanel.getFlags();
			try {
				String outputFile = Tools_Chooser.getFileName();

				Table_Abstract shotTable = RefractionProject.getInstance().shotTable();
				int shotCol = shotTable.column_indexOfColumn(strings[15]);
				// The first row's shot is loaded only to learn the trace length ns used to size
				// the writer.
				int shotNum = shotTable.getInt(0, shotCol);
				Ensemble e = new Ensemble();

				RefractionProject.getInstance().ensemble_Shot(e, shotNum, true);
				EnsembleTrace tr = e.trace(0);
				int ns = tr.data().length();
				int nshots = shotTable.row_count();
				// Caps the export at 100 shots, so a 250-row table writes rows 0 to 99.
				nshots = Math.min(100, nshots);
				XtGeoWriter xform = new
						XtGeoWriter(outputFile, ns);

				xform.writeHeader(strings[6], strings[13], nshots);
				for(int i=0; i<nshots; i++) {
					shotNum = shotTable.getInt(i, shotCol);
					RefractionProject.getInstance().ensemble_Shot(e, shotNum, true);
					// The two -9999 arguments are passed unchanged for every shot.
					xform.writeEnsemble(e, shotNum, -9999, -9999);
					// Prints progress as the row index and the full row count, not the capped
					// count.
					System.out.println(String.format(strings[17], i, shotTable.row_count()));
					if (array != null)
						return;
				}
				xform.close();

			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
	}

	/**
	 * Executed when an action is intended.
	 */
	public void actionPerformed(ActionEvent evt) {

		try {
    	// The manager is looked up before dispatch, so a failure here skips every branch and goes
    	// to the exception monitor.
    	IComponentManager manager = SharedApplicationData.singleton().getComponentManager();

    	// is stop event...
    	if (stopItem == evt.getSource()) {
    		reset();
    	// is run event...
    	} else if (runItem == evt.getSource()) {
    		exportShots();
    	// is volume
    	} else if (evt.getSource() == volumeItem) {
      	// Each window branch passes a class name key and two table strings, with true as the last
      	// argument.
      	manager.showComponent(VolumeViewPanel.class.getName(), strings[19],
        	strings[9], true);
    	// is lwrs
    	} else if (evt.getSource() == lwrsItem) {
      	manager.showComponent(ProfileControlPanel.class.getName(), strings[1],
        	strings[16], true);
			// is ensemble
    	} else if (evt.getSource() == ensembleItem) {
      	manager.showComponent(EnsembleViewPanel.class.getName(), strings[7],
        	strings[20], true);
    	// is viewer
    	} else if (evt.getSource() == viewerItem) {
      	manager.showComponent(StackViewPanel.class.getName(), strings[8],
        	strings[18], true);
    	// is class
    	} else if (evt.getSource() == classItem) {
      	manager.showComponent(RefractionStackPanel.class.getName(), strings[5],
        	strings[12], true);
    	// is synthetic
    	} else if (evt.getSource() == syntheticItem) {
      	manager.showComponent(com.BrasaLin.Windows.Synthetic.SyntheticPanel.class.getName(), strings[10],
        	strings[2], true);
    	}



		} catch (Exception e) {
    	ExceptionMonitor.add(e);
		}
	}

	/**
	 * Forces an exception.
	 * @throws Exception.
	 */
	protected void fail() throws Exception {

		// The exception is caught and reported here, so despite the throws clause nothing reaches
		// the caller.
		try {
			// cause exception...
			throw new Exception(strings[11]);

		} catch (Exception e) {
    	ExceptionMonitor.add(e);
		}
	}
}
