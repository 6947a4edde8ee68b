/*
 * Adds a menu to the given menu bar and dispatches clicks on its items. Most items ask the shared
 * component manager to show a viewer class by name with two labels, and one path exports shot
 * ensembles through an XtGeo writer. The constructor creates only the open, stack and ensemble
 * items; the other item fields are not assigned in this class. Labels come from a static table
 * decoded at class load, and errors are handed to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionApp;
import com.BrasaLin.Seismic.XtGeo.XtGeoWriter;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleViewer;
import com.BrasaLin.Windows.LWRS.SemblanceWorkbench;
import com.BrasaLin.Windows.Synthetic.SyntheticPanel;
import com.BrasaLin.Windows.Volume.VolumeViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class StackMenu implements ActionListener {
	protected JMenu menu;
	protected JMenuItem openItem;
	/**
	 * Only stackItem is assigned here; optionsItem and synthItem are not set in this class.
	 */
	protected JMenuItem stackItem, optionsItem, synthItem;
	protected JMenuItem ensembleItem;
	protected JMenuItem lwrsItem;
	protected JMenuItem volumeItem;

	protected JMenuItem exportItem, prepareItem;

	private static final String[] labels;
	
	public StackMenu(JMenuBar mainBar) {
		// The menu is created before the try, so the field is set even if attaching it to the bar
		// or adding items fails.
		menu = new JMenu(labels[20]);

		try {
			mainBar.add(menu);

			//menu
			openItem = createItem(menu, labels[11]);

			stackItem = createItem(menu, labels[14]);

			//separator
			menu.addSeparator();

			ensembleItem = createItem(menu, labels[1]);
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	/**
	 * Registers this object as listener, so every item made here routes to actionPerformed;
	 * returns null after logging on failure.
	 */
	protected JMenuItem createItem(JMenu menu, String label) {
		try {
			JMenuItem menuItem = new JMenuItem(label);
			menu.add(menuItem);
			menuItem.addActionListener(this);
			return menuItem;
		} catch (Exception x) {
			ExceptionMonitor.add(x);

			return null;
		}
	}
	protected void throwError() throws Exception {
		try {
			// The exception is caught right here and handed to ExceptionMonitor, so the method
			// returns normally.
			throw new Exception(labels[19]);
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	protected void exportXtGeo() {
		// A batch flag of zero ends the export after the first shot.
		int batchFlag = StatsHelper.getBatchFlag();
		//export the shots, at most 100
		try {
			String fileName = Tools_Chooser.getFileName();

			Table_Abstract shotTable = RefractionApp.getActiveProject().shotTable();
			int shotColumn = shotTable.column_indexOfColumn(labels[8]);
			// The first row's shot is loaded up front only to give the writer the sample count of
			// its first trace.
			int shotID = shotTable.getInt(0, shotColumn);

			Ensemble ensemble = new Ensemble();
			RefractionApp.getActiveProject().ensemble_Shot(ensemble, shotID, true);

			EnsembleTrace trace = ensemble.trace(0);
			int sampleRate = trace.data().length();
			// Caps the export at 100 rows: 250 rows give 100, while 40 rows give 40.
			int numberOfShots = Math.min(100, shotTable.row_count());
			XtGeoWriter writer = new XtGeoWriter(fileName, sampleRate);

			writer.writeHeader(labels[9], labels[12], numberOfShots);

			// t is raised after the progress line, so the printed index is zero-based and is shown
			// against the full row count, e.g. 99 of 250.
			for (int t = 0; t < numberOfShots;) {
				shotID = shotTable.getInt(t, shotColumn);
				// The same Ensemble object is refilled for each shot instead of being allocated
				// anew.
				RefractionApp.getActiveProject().ensemble_Shot(ensemble, shotID, true);

				writer.writeEnsemble(ensemble, shotID, -9999, -9999);

				System.out.println(String.format(labels[7], t, shotTable.row_count()));

				t++;

				if (batchFlag == 0)
					return;
			}

			writer.close();
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	protected void prepare() {
	}
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// The manager is fetched once; each branch compares the event source by identity and
			// returns after the first match.
			IComponentManager app = SharedApplicationData.singleton().getComponentManager();

			if (prepareItem == event.getSource()) {
				prepare();
				return;
			}
			if (exportItem == event.getSource()) {
				exportXtGeo();
				return;
			}
			if (event.getSource() == volumeItem) {
				// Each viewer branch passes the viewer's class name, two labels and true to
				// showComponent.
				app.showComponent(VolumeViewer.class.getName(), labels[3], labels[16], true);
				return;
			}
			if (event.getSource() == lwrsItem) {
				app.showComponent(SemblanceWorkbench.class.getName(), labels[5], labels[6], true);
				return;
			}
			if (event.getSource() == ensembleItem) {
				app.showComponent(EnsembleViewer.class.getName(), labels[10], labels[15], true);
				return;
			}
			if (event.getSource() == stackItem) {
				app.showComponent(StackViewer.class.getName(), labels[18], labels[17], true);
				return;
			}
			if (event.getSource() == openItem) {
				app.showComponent(RefractionAnalysisPanel.class.getName(), labels[2], labels[0], true);
				return;
			}
			if (event.getSource() == synthItem) {
				app.showComponent(SyntheticPanel.class.getName(), labels[13], labels[4], true);
				return;
			}
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	static {
		// decodes the packed label strings: two packed parts, each with its own key
		String[] tokens = new String[21];
		int index = 0;

		String packed = "";
		int packedLength = "".length();
		int skip = 14;

		int offset = -1;
		int delta = 57;
		boolean lastPart = false;
		while (true) {
			offset++;
			String token = packed.substring(offset, offset + skip);

			char[] stream = token.toCharArray();
			int s = 0;
			for (; s < stream.length; s += 1) {
				char c = stream[s];
				int diff;
				switch (s % 7) {
					case 0: diff = 41; break;
					case 1: diff = 31; break;
					case 2: diff = 10; break;
					case 3: diff = 3; break;
					case 4: diff = 11; break;
					case 5: diff = 115; break;
					default: diff = 69; break;
				}
				// Same scheme as elsewhere: each char is XORed with delta XOR a key picked by its
				// position modulo seven within the token.
				stream[s] = (char)(c ^ (delta ^ diff));
			}
			tokens[index++] = new String(stream).intern();

			// The char after a token holds the next token's length; offset++ at the loop top skips
			// that length char.
			if ((offset += skip) < packedLength) {
				skip = packed.charAt(offset);
				continue;
			}
			if (lastPart)
				break;

			// Loads the second packed part with a new start length and delta; the loop ends once
			// that part is exhausted.
			packed = "";
			packedLength = "".length();
			skip = 16;
			offset = -1;
			delta = 55;
			lastPart = true;
		}
		// Both parts together must produce at most 21 tokens, or the store fails during class
		// initialization.
		labels = tokens;
	}
}
