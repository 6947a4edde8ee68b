/*
 * Builds a tabbed Swing view over a GeometryRangeIndex. Three tabs each pair a read-only
 * AsciiEditor for the points, lines or faces file with a table parsed from that file's lines, and
 * three more tabs (ShapeCheckPane, GeometryEditWidget, GeometryImportPanel) share the same model.
 * The constructor builds the model, then the editors, then the tabs, and ends with refreshAll,
 * which runs fillTable for each editor. A refresh button re-runs fillTable for its own tab only.
 * Path changes from an editor's file widget are written back to the model through setFile.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Geometry.GeometryRangeIndex;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ASCII.AsciiEditor;
import com.BrasaLin.Windows.ASCII.AsciiFile;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.table.DefaultTableModel;

public class GeometryTabs extends javax.swing.JTabbedPane implements java.awt.event.ActionListener, GenericObjectListener.Listener {

	protected GeometryRangeIndex model;
	
	protected AsciiEditor pointsEditor;
	protected AsciiEditor linesEditor;
	protected AsciiEditor facesEditor;
	
	protected TabHolder pointsTab;
	protected TabHolder linesTab;
	protected TabHolder facesTab;
	protected ShapeCheckPane infoTab;
	protected GeometryEditWidget meshTab;
	protected GeometryImportPanel settingsTab;
		
	public GeometryTabs(String initialDirectory) {
		try {
			// The model must exist before the editors, because each editor opens the AsciiFile the
			// model holds under its key.
			this.model = new GeometryRangeIndex(initialDirectory);
			
			this.pointsEditor = new AsciiEditor(false, true, this.model.getAsciiFile(GeometryRangeIndex.pointsKey));
			this.linesEditor = new AsciiEditor(false, true, this.model.getAsciiFile(GeometryRangeIndex.linesKey));
			this.facesEditor = new AsciiEditor(false, true, this.model.getAsciiFile(GeometryRangeIndex.facesKey));
			
			this.pointsTab = new TabHolder();
			this.linesTab = new TabHolder();
			this.facesTab = new TabHolder();

			// createTab returns null if setup throws, so a failed tab is added with no component.
			// Tabs are added in the order points, lines, faces, info, mesh, settings.
			this.addTab(labels[2], this.createTab(this.pointsEditor, this.pointsTab, "", GeometryRangeIndex.pointsKey));
			this.addTab(labels[5], this.createTab(this.linesEditor, this.linesTab, "", GeometryRangeIndex.linesKey));
			this.addTab(labels[3], this.createTab(this.facesEditor, this.facesTab, "", GeometryRangeIndex.facesKey));
			
			this.infoTab = new ShapeCheckPane(this.model);
			this.addTab(labels[1], this.infoTab);
			
			this.meshTab = new GeometryEditWidget(this.model);
			this.addTab(labels[10], this.meshTab);
			
			this.settingsTab = new GeometryImportPanel(this.model);
			this.addTab(labels[6], this.settingsTab);
			
			// This must run after the createTab calls, because those calls set each holder's key
			// and filter, which fillTable reads.
			this.refreshAll();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Rebuilds one tab's table from the editor's lines and reports the outcome in the holder's
	 * status label. Red text marks a failure and blue text marks success.
	 */
	protected void fillTable(ArrayList<String> lines, AsciiFile file, TabHolder holder) {
		RefractionContext[] sharedArgs = GeometryEditWidget.getSharedArgs();
		try {
			// Clearing the view and putting a new empty Table_Memory into tablesByName happens
			// before any check. Any early return therefore still leaves an empty table registered
			// under the key; for example, an empty file leaves zero rows in the model.
			holder.tableView.getTable().setModel(new DefaultTableModel());
			holder.table = new Table_Memory();
			this.model.tablesByName.put(holder.key, holder.table);
			
			if (lines.size() < 1) {
				holder.statusLabel.setText(labels[8]);
				holder.statusLabel.setForeground(java.awt.Color.red);
				return;
			}
			
			int n = file.getColumnCount();
			if (n < 1) {
				holder.statusLabel.setText(labels[9]);
				holder.statusLabel.setForeground(java.awt.Color.red);
				return;
			}
			
			Table_Abstract table = holder.table;
			if (file.loadInto(table) == false) {
				holder.statusLabel.setText(labels[0]);
				holder.statusLabel.setForeground(java.awt.Color.red);
				return;
			}

			// Records that the row count came from the first line rather than from the table, so
			// the count is not overwritten below.
			boolean stoppedEarly = false;
			for (int r = 0; r < lines.size(); r++) {
				String line = lines.get(r);
				// createTab always passes an empty filter, and every string starts with the empty
				// string, so every line matches unless the filter is changed elsewhere.
				boolean isMatch = line.startsWith(holder.filter);
				if (sharedArgs == null) {
					// without shared arguments only the first line decides the count
					n = isMatch ? 1 : 0;
					stoppedEarly = true;
					break;
				}
				if (isMatch) {
					file.addLine(table, line, 0);
				}
			}
			
			if (!stoppedEarly) {
				n = table.row_count();
			}
			if (n < 1) {
				table = null;
				holder.statusLabel.setText(labels[7]);
				holder.statusLabel.setForeground(java.awt.Color.red);
				return;
			}
			
			// The success text is labels[4] followed by the row count. For example, 12 matching
			// lines give that label plus "12".
			holder.statusLabel.setText(labels[4] + table.row_count());
			holder.statusLabel.setForeground(java.awt.Color.blue);

			holder.tableView.getTable().setModel(new DataTableModel(holder.table));
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Runs in the order lines, faces, points. Each fillTable call catches its own exceptions, so
	 * one failing file does not stop the others.
	 */
	protected void refreshAll() {
		try {
			this.fillTable(this.linesEditor.getContent().getLines(), this.linesEditor.getFile(), this.linesTab);
			this.fillTable(this.facesEditor.getContent().getLines(), this.facesEditor.getFile(), this.facesTab);
			this.fillTable(this.pointsEditor.getContent().getLines(), this.pointsEditor.getFile(), this.pointsTab);
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try {
			// Matches the event source by identity against each holder's refresh button and
			// refills only that tab.
			if (evt.getSource() == this.linesTab.refreshButton) {
				this.fillTable(this.linesEditor.getContent().getLines(), this.linesEditor.getFile(), this.linesTab);
				return;
			}
			if (evt.getSource() == this.facesTab.refreshButton) {
				this.fillTable(this.facesEditor.getContent().getLines(), this.facesEditor.getFile(), this.facesTab);
				return;
			}
			if (evt.getSource() == this.pointsTab.refreshButton) {
				this.fillTable(this.pointsEditor.getContent().getLines(), this.pointsEditor.getFile(), this.pointsTab);
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent createTab(AsciiEditor editor, TabHolder holder, String headerStartsWith, String key) {
		JComponent out = null;
		try {
			// Registers this object both on the file model and on the file widget's broadcaster.
			// Both kinds of event reach handleGenericObjectListener.
			editor.getFile().getModel().addListener(this);
			editor.getFileWidget().getBroadcaster().addListener(this);
			
			JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			// The editor's range limits come from the model for this key. The editor is read-only
			// and wraps lines.
			editor.setMinimum(this.model.getMinimumFor(key));
			editor.setMaximum(this.model.getMaximumFor(key));
			editor.setEditable(false);
			editor.setWrapping(true);
			panel.setLeftComponent(editor.getPanel());
			panel.setRightComponent(editor.getRightPanel());
			
			holder.filter = headerStartsWith;
			holder.key = key;
			
			LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget horz = vert.createHorizontal(0, null, 0);
			horz.addComponent(holder.refreshButton, 0);
			horz.addComponent(holder.statusLabel, 10);
			holder.refreshButton.addActionListener(this);

			vert.addComponent(holder.tableView, 10);
			
			// The editor split (file on the left, right panel on the right) goes on top. The
			// button, status label and table go below.
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			split.setTopComponent(panel);
			split.setBottomComponent(vert);
			
			out = split;
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return out;
	}

	/**
	 * Only events whose source is one of the three file widgets act here. Any other source, such
	 * as a file model, matches no branch and is ignored.
	 */
	public void handleGenericObjectListener(Object source, Object param1) {
		try {
			if (source == this.pointsEditor.getFileWidget()) {
				this.model.setFile(GeometryRangeIndex.pointsKey, this.pointsEditor.getFileWidget().getPath());
				return;
			}
			if (source == this.linesEditor.getFileWidget()) {
				this.model.setFile(GeometryRangeIndex.linesKey, this.linesEditor.getFileWidget().getPath());
				return;
			}
			if (source == this.facesEditor.getFileWidget()) {
				this.model.setFile(GeometryRangeIndex.facesKey, this.facesEditor.getFileWidget().getPath());
				return;
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected class TabHolder {
		
		/**
		 * The ready flag is not read anywhere in this class.
		 */
		public boolean ready = false;
		public String filter = "";
		public String key = "";
		public TableWidget tableView = new TableWidget();
		public javax.swing.JButton refreshButton = null;
		public javax.swing.JLabel statusLabel = null;
		public Table_Abstract table = null;
		
		protected TabHolder() {
			RefractionContext[] sharedArgs = GeometryEditWidget.getSharedArgs();
			this.refreshButton = new javax.swing.JButton(buttonText);
			this.statusLabel = new javax.swing.JLabel("", javax.swing.JLabel.CENTER);
			this.table = new Table_Memory();

			// When no current RefractionContext exists, a new one-element array is installed as
			// the shared arguments that fillTable later reads.
			if (RefractionContext.getCurrent() == null) {
				sharedArgs = new RefractionContext[1];
				GeometryEditWidget.setSharedArgs(sharedArgs);
			}
		}
	}
	
	// Encoded strings
	private static final String buttonText;
	private static final String[] labels;
	static {
		buttonText = decode("", 102, new int[] {33, 84, 96, 49, 44, 28, 75});
		
		// Each packed string is read as chunks. pos steps past a length character, the chunk of
		// that length is decoded into the next slot of data, and the character after the chunk
		// gives the next length. The first length is set before the loop. When the first packed
		// string is used up, the loop runs once more with the second string, its own first length
		// and salt, and then stops.
		int[] mask = {84, 90, 112, 50, 43, 36, 93};
		String[] data = new String[11];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u001c';
		int pos = -1;
		int salt = 58;
		boolean secondPart = false;
		while (true) {
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			data[count++] = decode(chunk, salt, mask);
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = ')';
			pos = -1;
			salt = 53;
			secondPart = true;
		}
		labels = data;
	}

	/**
	 * XORs each character with salt ^ mask[i % 7], so mask needs at least seven entries. Running
	 * the same salt and mask over the result gives back the input. The decoded string is interned.
	 */
	private static String decode(String encoded, int salt, int[] mask) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (salt ^ mask[i % 7]));
		}
		return new String(chars).intern();
	}
}
