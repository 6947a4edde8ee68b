package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryLoader;
import com.BrasaLin.Geometry.SettingsManager;
import com.BrasaLin.Windows.Refraction.AppSession;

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
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GeometryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	// Widgets
	protected AppSession geometrySelector = new AppSession(3, AppSession.DebugFlags.Geometry);
	protected JButton okButton, cancelButton;
	protected FilePickerRow firstFilePicker, secondFilePicker;
	protected JLabel statusLabel = new JLabel(strings[4], SwingConstants.CENTER);

	// Outputs
	public boolean accepted = false;
	public String geometryName;

	// ==========================================

	public GeometryDialog(Frame parent) {
		super(parent, strings[1], true);

		try {
			// Initialize the GeometrySelector.
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			main.addComponent(geometrySelector, 0);
			geometrySelector.mode = AppSession.DebugFlags.Geometry;
			geometrySelector.getBroadcaster().addListener(this);

			// Initialize the FilePickerRows.
			GridLayoutWidget grid = main.createGridLayoutWidget(3, strings[3], 0);
			firstFilePicker = new FilePickerRow(grid, 0, strings[8], this);
			secondFilePicker = new FilePickerRow(grid, 1, strings[5], this);

			// Initialize the buttons and status label.
			LinearLayoutWidget buttons = main.createHorizontal(0, null, 0);
			okButton = buttons.createButton(strings[2], this, 0);
			cancelButton = buttons.createButton(strings[13], this, 0);
			buttons.addComponent(statusLabel, 10);

			// Initialize the window.
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(main, strings[0]);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 200, getSize().height);
			this.setLocationRelativeTo(null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // GeometryDialog constructor
		// ==========================================

	protected void updateButtons() {
		try {
			String message = null;
			statusLabel.setForeground(Color.red);
			okButton.setEnabled(false);

			if (!geometrySelector.isReady())
				message = strings[6];
			else if (!firstFilePicker.isPathValid())
				message = strings[7];
			else if (!secondFilePicker.isPathValid())
				message = strings[10];
			else {
				message = strings[9];
				statusLabel.setForeground(Color.blue);
				okButton.setEnabled(true);
			}

			statusLabel.setText(message);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // updateButtons
		// ==========================================

	public void showDialog() {
		try {
			updateButtons();
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // showDialog
		// ==========================================

	public void handleGenericObjectListener(Object sender, Object e) {
		try {
			updateButtons();
		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	} // handleGenericObjectListener
		// ==========================================

	public void onItemStateChanged(ItemEvent e) {
		try {
			updateButtons();
		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	} // onItemStateChanged
		// ==========================================

	protected void applyGeometry() {
		try {
			// Create the geometry object.
			geometryName = geometrySelector.getValue();
			GeometryLoader geometry = new GeometryLoader(geometryName);

			// Initialize the geometry's parameters.
			ParameterTree params = geometry.getParameters();
			params.string_put(strings[11], Pecos.E);
			geometry.getParameters().string_put(strings[12], new Date().toString());

			// Initialize the geometry's file paths.
			geometry.setSetting(SettingsManager.companyName, firstFilePicker.pathField.getText());
			geometry.setSetting(SettingsManager.productName,
					secondFilePicker.pathField.getText());
			geometry.getAsciiFile(SettingsManager.companyName).clear();
			geometry.getAsciiFile(SettingsManager.productName).load();

			// Store the geometry object.
			geometry.saveSettings();
			geometry.flushFiles();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // applyGeometry
		// ==========================================

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Update all button states.
			updateButtons();

			if (e.getSource() == okButton) {
				applyGeometry();
				accepted = true;
				this.dispose();
			} else if (e.getSource() == cancelButton) {
				accepted = false;
				this.dispose();
			}
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	} // actionPerformed
		// ==========================================



// ===========================================================================
// Editor row that allows selection of a file.
// ===========================================================================
	protected class FilePickerRow implements DocumentListener, ActionListener {
	// ==========================================
	
	// Common members
		protected GenericObjectListener broadcaster = new GenericObjectListener();

		public GenericObjectListener getBroadcaster() {
			return broadcaster;
		} // getBroadcaster
			// ==========================================

	
	// Widgets
		public JTextField pathField = new JTextField();
		public JLabel label = new JLabel();
		private static final String browseText;
		static {
			char[] chars = "".toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:		mask = 124;
							break;
				case 1:		mask = 14;
							break;
				case 2:		mask = 124;
							break;
				case 3:		mask = 45;
							break;
				case 4:		mask = 88;
							break;
				case 5:		mask = 13;
							break;
				default:	mask = 116;
							break;
				} // switch
				chars[i] = (char) (chars[i] ^ (66 ^ mask));
			}
			browseText = new String(chars).intern();
		} // Initializer
		public JButton	browseButton = new JButton(browseText);

	// Properties
		public boolean required = true;

	// Colors
		protected Color invalidColor = new Color(255, 200, 200);



	// ==========================================

		public FilePickerRow(GridLayoutWidget grid, int row, String labelText, GenericObjectListener.Listener listener) {
			try {
				// Initialize information.
				label.setText(labelText);

				// Layout widgets into the grid.
				grid.addSimple(row, label, pathField, browseButton, 0, 10, 0);

				// Add event listeners.
				pathField.getDocument().addDocumentListener(this);
				browseButton.addActionListener(this);
				broadcaster.addListener(listener);
				updateBackground();
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		} // FilePickerRow constructor
		// ==========================================

		public boolean isPathValid() {
			try {
				String input = pathField.getText();
				return Tools_FileSystem.exists_file(input);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				return false;
			}
		} // isPathValid
		// ==========================================

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				if (e.getSource() == browseButton) {
					String selection = Tools_Chooser.getFileName();
					if (selection == null)
						return;

					pathField.setText(selection);
				}
			} catch (Exception e1) {
				ExceptionMonitor.add(e1);
			}
		} // actionPerformed
		// ==========================================

		protected void updateBackground() {
			try {
				if (!required) {
					pathField.setBackground(Color.white);
					return;
				}

				// Check to see if the input file path exists.
				if (!isPathValid()) {
					pathField.setBackground(invalidColor);
					return;
				}
				
				// If everything is ok.
				pathField.setBackground(Color.white);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		} // updateBackground
		// ==========================================

		@Override
		public void insertUpdate(DocumentEvent e) {
			try {
				updateBackground();
				broadcaster.broadcast(this, null);
			} catch (Exception e1) {
				ExceptionMonitor.add(e1);
			}
		} // insertUpdate
		// ==========================================

		@Override
		public void removeUpdate(DocumentEvent e) {
			try {
				updateBackground();
				broadcaster.broadcast(this, null);
			} catch (Exception e1) {
				ExceptionMonitor.add(e1);
			}
		} // removeUpdate
		// ==========================================

		@Override
		public void changedUpdate(DocumentEvent e) {
			try {
				updateBackground();
				broadcaster.broadcast(this, null);
			} catch (Exception e1) {
				ExceptionMonitor.add(e1);
			}
		} // changedUpdate
		// ==========================================

	} // FilePickerRow class
		// ==========================================
	
	private static final String[] strings;
	static {
		String[] decoded = new String[14];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int key = 46;
		int chunkLength = '\u0006';
		int position = -1;
		boolean lastBlob = false;
		while (true) {
			// Each chunk is preceded by its length.
			position++;
			char[] cc = blob.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < cc.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:		mask = 31;
							break;
				case 1:		mask = 75;
							break;
				case 2:		mask = 115;
							break;
				case 3:		mask = 5;
							break;
				case 4:		mask = 127;
							break;
				case 5:		mask = 3;
							break;
				default:	mask = 91;
							break;
				} // switch
				cc[i] = (char) (cc[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(cc).intern();
			position += chunkLength;
			if (position < blobLength) {
				chunkLength = blob.charAt(position);
				continue;
			}
			if (lastBlob)
				break;

			// Continue with the second encoded block.
			lastBlob = true;
			blob = "";
			blobLength = blob.length();
			key = 89;
			chunkLength = '\u000b';
			position = -1;
		} // while
		strings = decoded;
	} // Initializer
		// ==========================================

} // GeometryDialog class
