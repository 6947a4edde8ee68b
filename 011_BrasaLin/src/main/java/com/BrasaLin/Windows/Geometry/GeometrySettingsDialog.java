package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryJob;
import com.BrasaLin.Geometry.ProjectSettings;
import com.BrasaLin.Windows.Refraction.SourceSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GeometrySettingsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	private static final String[] labels;
	// decodes the obfuscated string table in two passes
	static {
		String[] decoded = new String[14];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0006';
		int offset = -1;
		while (true) {
			offset++;
			decoded[count++] = decode(data.substring(offset, offset + chunkLength), 65);
			if ((offset += chunkLength) >= dataLength) break;
			chunkLength = data.charAt(offset);
		}
		data = "";
		dataLength = data.length();
		chunkLength = '\r';
		offset = -1;
		while (true) {
			offset++;
			decoded[count++] = decode(data.substring(offset, offset + chunkLength), 69);
			if ((offset += chunkLength) >= dataLength) break;
			chunkLength = data.charAt(offset);
		}
		labels = decoded;
	}
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
				case 0: mask = 107; break;
				case 1: mask = 79; break;
				case 2: mask = 57; break;
				case 3: mask = 80; break;
				case 4: mask = 69; break;
				case 5: mask = 85; break;
				default: mask = 48; break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	protected SourceSelector sourceSelector = new SourceSelector(3, SourceSelector.SourceKind.Geometry);
	protected JButton okButton, cancelButton;
	protected FileChooserRow inputRow, outputRow;
	protected JLabel statusLabel = new JLabel(labels[13], JLabel.CENTER);
	public boolean accepted = false;
	public String selectedGeometry;
	public GeometrySettingsDialog(Frame owner) {
		super(owner, labels[8], true);
		try {
			LinearLayoutWidget vLayout = LinearLayoutWidget.vert(0, null);
			vLayout.addComponent(sourceSelector, 0);
			sourceSelector.sourceKind = SourceSelector.SourceKind.Geometry;
			sourceSelector.getChangeBroadcaster().addListener(this);
			GridLayoutWidget gLayout = vLayout.createGridLayoutWidget(3, labels[6], 0);
			inputRow = new FileChooserRow(gLayout, 0, labels[1], this);
			outputRow = new FileChooserRow(gLayout, 1, labels[12], this);
			LinearLayoutWidget hLayout = vLayout.createHorizontal(0, null, 0);
			okButton = hLayout.createButton(labels[2], this, 0);
			cancelButton = hLayout.createButton(labels[9], this, 0);
			hLayout.addComponent(statusLabel, 10);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(vLayout, labels[11]);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 200, getSize().height);
			setLocationRelativeTo(null);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	protected void updateButtons() { try {
		statusLabel.setForeground(Color.red);
		okButton.setEnabled(false);
		if (sourceSelector.isSelectionValid() == false) {
			statusLabel.setText(labels[5]);
			return;
		}
		if (inputRow.fileExists() == false) {
			statusLabel.setText(labels[3]);
			return;
		}
		if (outputRow.fileExists() == false) {
			statusLabel.setText(labels[10]);
			return;
		}
		statusLabel.setText(labels[4]);
		statusLabel.setForeground(Color.blue);
		okButton.setEnabled(true);
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	public void showDialog() { try {
		updateButtons();
		setVisible(true);
		requestFocus();
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	
	@Override
	public void handleGenericObjectListener(Object broadcaster, Object a) {try {
		updateButtons();
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	public void onItemStateChanged(ItemEvent arg0) { try {
		updateButtons();
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	protected void saveSettings() { try {
		selectedGeometry = sourceSelector.getSelection();
		GeometryJob job = new GeometryJob(selectedGeometry);
		ParameterTree settings = job.getSettings();
		settings.string_put(labels[0], Pecos.version);
		job.getSettings().string_put(labels[7], new Date().toString());
		job.putValue(ProjectSettings.keyBase, inputRow.pathField.getText());
		job.putValue(ProjectSettings.fileKey, outputRow.pathField.getText());
		job.getDocument(ProjectSettings.keyBase).prepareInput();
		job.getDocument(ProjectSettings.fileKey).prepareOutput();
		job.saveSettings();
		job.saveDocuments();
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	@Override
	public void actionPerformed(ActionEvent e) { try {
		updateButtons();
		if (e.getSource() == okButton) {
			saveSettings();
			accepted = true;
			dispose();
			return;
		}
		if (e.getSource() == cancelButton) {
			accepted = false;
			dispose();
			return;
		}
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	protected class FileChooserRow implements DocumentListener, ActionListener {
		private static final String browseText;
		// decodes the obfuscated button text
		static {
			char[] chars = "".toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0: mask = 1; break;
					case 1: mask = 117; break;
					case 2: mask = 30; break;
					case 3: mask = 75; break;
					case 4: mask = 89; break;
					case 5: mask = 19; break;
					default: mask = 57; break;
				}
				chars[k] = (char) (chars[k] ^ (25 ^ mask));
			}
			browseText = new String(chars).intern();
		}
		protected GenericObjectListener changeBroadcaster = new GenericObjectListener();
		public JTextField pathField = new JTextField();
		public JLabel captionLabel = new JLabel();
		public JButton browseButton = new JButton(browseText);
		public boolean requireExisting = true;
		protected Color invalidColor = new Color(255, 200, 200);
		public FileChooserRow(GridLayoutWidget grid, int y, String caption, GenericObjectListener.Listener out) {
			try {
				captionLabel.setText(caption);
				grid.addSimple(y, captionLabel, pathField, browseButton, 0, 10, 0);
				pathField.getDocument().addDocumentListener(this);
				browseButton.addActionListener(this);
				changeBroadcaster.addListener(out);
				refreshBackground();
			} catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
		public GenericObjectListener getChangeBroadcaster() { return changeBroadcaster; }
		public boolean fileExists() { try {
			return Tools_FileSystem.exists_file(pathField.getText());
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
			return false;
		}
		@Override
		public void actionPerformed(ActionEvent e) { try {
			if (e.getSource() == browseButton) {
				String fileName = Tools_Chooser.getFileName();
				if (fileName != null) {
					pathField.setText(fileName);
				}
				return;
			}
		} catch (Exception ex) { ExceptionMonitor.add(ex); }}		
		protected void refreshBackground() { try {
			if (requireExisting == false) {
				pathField.setBackground(Color.white);
				return;
			}
			if (fileExists() == false) { pathField.setBackground(invalidColor); return; }
			pathField.setBackground(Color.white);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }}
		@Override
		public void insertUpdate(DocumentEvent arg0) { try {
			refreshBackground();
			changeBroadcaster.broadcast(this, null);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }}
		@Override
		public void removeUpdate(DocumentEvent arg0) { try {
			refreshBackground();
			changeBroadcaster.broadcast(this, null);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }}
		@Override
		public void changedUpdate(DocumentEvent arg0) { try {
			refreshBackground();
			changeBroadcaster.broadcast(this, null);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	}
}
