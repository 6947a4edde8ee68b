/*
 * Shows the PNG snapshot images stored for each version folder under the project's
 * SnapshotVersions directory, one image per shot or per receiver. Choosing a version, from the
 * combo or the reload button, runs loadNewVersion. It scans the shot table for Shot_<id>.png files
 * and, only when none exist, the receiver table for Rec_<id>.png, recording the matching rows and
 * IDs. Slider moves, manual buttons, timer-driven scanning and typed IDs all set m_currentRow and
 * then call loadCurrentRow, which checks bounds, moves the slider and paints the file.
 * m_ignoreSlider keeps the slider's own change events from reloading while code moves it.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_ImagePainter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Java2D_EnsembleSnapshotViewerWidget extends JSplitPane
							implements ActionListener, GenericObjectListener.Listener, ChangeListener, ItemListener, ISaveableFrame {
	
	@Override
	public String TAB_NAME() {
		// The tab name is the fully qualified class name.
		return "com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleSnapshotViewerWidget";
	}
	@Override
	public String TAB_LABEL() {return "Snapshot scanner";}
	@Override
	public String TAB_DESCRIPTION() {return "Snapshot scanner";}
	@Override
	public boolean TAB_UNIQUE() {return true;}
	
	//layout stretch factors
	private static final int NO_STRETCH = 0;
	/**
	 * Stretch weight for widgets that share spare space; the slider uses 100 so it takes the width
	 * left beside the ID field.
	 */
	private static final int DO_STRETCH = 10;
	
	//widgets
	protected Java2D_ImagePainter m_imagePainter = new Java2D_ImagePainter();
	
	/**
	 * Lists the subdirectory names of SnapshotVersions; its listener messages reach
	 * handleGenericObjectListener, which reloads the version.
	 */
	protected ComboStringListWrapper m_versionCombo = new ComboStringListWrapper();
	protected JButton m_versionButton;
	
	
	//scan controls
	protected JButton m_scanLeftButton;
	protected JButton m_scanRightButton;
	protected JButton m_scanStopButton;
	protected JButton m_manualRightButton;
	protected JButton m_manualLeftButton;
	protected JComboBox<String> m_speedCombo = new JComboBox<String>();
	
	//options
	protected JButton m_openAllWindowButton;
	
	/**
	 * Fires at this object for as long as the widget exists; the 1000 ms delay is replaced in
	 * createLeft by the speed combo's value, and ticks only move when a scan direction is set.
	 */
	protected Timer m_timer = new Timer(1000, this);
	
	protected JSlider m_slider = new JSlider();
	/**
	 * Starts true so slider events before any version loads are dropped; loadCurrentRow sets it
	 * while calling setValue so the resulting stateChanged returns early.
	 */
	protected boolean m_ignoreSlider = true;
	protected JTextField m_idText = new JTextField("");
	
	/**
	 * Direction the timer steps on each tick; Stopped turns ticks into no-ops.
	 */
	protected enum ScanStatus {
		Left,
		Stopped,
		Right;
	}
	protected ScanStatus m_scanStatus = ScanStatus.Stopped;
	protected boolean m_versionOK = false;
	protected String m_versionPath = null;
	/**
	 * Record which table the valid rows came from; at most one ends up true, because receivers are
	 * scanned only when no shot image was found.
	 */
	protected boolean m_shotPlane = false;
	protected boolean m_recPlane = false;
	
	protected Table_Abstract m_table;
	
	/**
	 * Parallel arrays: entry i holds the table row and ID of the i-th image found, and only the
	 * first m_validRowCount entries count. m_currentRow indexes these arrays, not the table.
	 */
	protected int[] m_validRowArray = new int[1000];
	protected int[] m_validIDArray = new int[1000];
	protected int m_validRowCount = 0;
	protected int m_currentRow = 0;
	protected int m_colIndexID;//shot or rec index, depending on which is to be displayed
	
	public Java2D_EnsembleSnapshotViewerWidget () {
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try {
			setLeftComponent(createLeft());
			setRightComponent(createRight());
			
			// Fills the version combo and loads the selected version before the timer starts
			// ticking.
			reloadVersions();
			m_timer.start();
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected JComponent createLeft () {
		try {
			final int GAP = 3;
			
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, GAP, null);
			LinearLayoutWidget sub = main.createVertical(GAP, "Select snapshot version", NO_STRETCH);
			
			sub.addComponent(m_versionCombo, NO_STRETCH);
			m_versionCombo.listener().addListener(this);
			
			m_versionButton = sub.createButton("Reload versions", this, NO_STRETCH);
			
			//scan controls
			{
				sub = main.createVertical(GAP, "Automatic scanning controls", NO_STRETCH);
				
				LinearLayoutWidget sub2 = sub.createHorizontal(GAP, null, NO_STRETCH);
				sub2.addComponent(new JLabel("Images per second:"), NO_STRETCH);
				sub2.addComponent(m_speedCombo, DO_STRETCH);
				// Items are "1" to "10", so selected index + 1 is the frame rate.
				for (int n=1; n<=10; n++) {m_speedCombo.addItem(Integer.toString(n));}
				// Index 2 is "3" images per second: delay = (int)(1000.0/3) = 333 ms. The item
				// listener is added after this selection and the delay is set by hand, so the
				// initial choice does not go through itemStateChanged.
				int index = 2;
				m_speedCombo.setSelectedIndex(index);
				m_speedCombo.addItemListener(this);
				double fps = m_speedCombo.getSelectedIndex()+1;
				int speed = (int)(1000.0/fps);
				m_timer.setDelay(speed);
				
				sub2 = sub.createHorizontal(GAP, null, NO_STRETCH);
				m_scanLeftButton = Tools_Bitmap.makeButton(sub2, BitmapEnum.ScanLeft, this);
				m_scanStopButton = Tools_Bitmap.makeButton(sub2, BitmapEnum.ScanHalt, this);
				m_scanRightButton = Tools_Bitmap.makeButton(sub2, BitmapEnum.ScanRight, this);
				
				sub = main.createHorizontal(GAP, "Manual scanning controls", NO_STRETCH);
				m_manualLeftButton = sub.createButton("Move left", this, DO_STRETCH);
				m_manualRightButton = sub.createButton("Move right", this, DO_STRETCH);
			}
			
			sub = main.createVertical(GAP, "Options", NO_STRETCH);
			m_openAllWindowButton = sub.createButton("Select in all windows", this, NO_STRETCH);
			
			main.addStretch(DO_STRETCH);
			return main;
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	protected JComponent createRight () {
		try {
			final int GAP = 3;
			
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, GAP, null);
			LinearLayoutWidget sub = main.createHorizontal(GAP, null, NO_STRETCH);
			sub.addComponent(m_idText, NO_STRETCH);
			sub.addComponent(m_slider, 100);//slider takes the remaining width
			{
				// Fixes the ID field at 200 pixels wide, keeping whatever height it currently
				// reports.
				Dimension size = m_idText.getSize();
				m_idText.setPreferredSize(new Dimension(200, size.height));
				m_idText.setMinimumSize(new Dimension(200, size.height));
			}
			// Slider moves go to stateChanged; pressing Enter in the ID field goes to
			// actionPerformed.
			m_slider.addChangeListener(this);
			m_idText.addActionListener(this);
			
			
			
			main.addComponent(m_imagePainter, DO_STRETCH);
			
			return main;
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	public void itemStateChanged(ItemEvent e) {
		try {
			// Recomputes the delay from the current index on every item event; choosing "10" gives
			// 1000/10 = 100 ms per image.
			double fps = m_speedCombo.getSelectedIndex()+1;
			int speed = (int)(1000.0/fps);
			m_timer.setDelay(speed);
		
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	protected void loadNewVersion () {
		try {
			// Resets all state first, so every early return leaves no usable version and scanning
			// stopped.
			m_ignoreSlider = true;
			m_shotPlane = false;
			m_recPlane = false;
			m_versionOK = false;
			m_currentRow = 0;
			m_scanStatus = ScanStatus.Stopped;
			
			String version = m_versionCombo.getSelectedString();
			if (version == null) {
				m_versionOK = false;
				return;
			}
		
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			{
				String projectPath = project.projectPath();
				String snapPathRoot = Tools_FileSystem.confirmSubDirectoryExists(projectPath, "SnapshotVersions");
				// The version folder is the combo's string appended to the SnapshotVersions root;
				// a missing folder clears m_versionPath and returns without repainting.
				m_versionPath = snapPathRoot + "/" + version;
			}
			if (!Tools_FileSystem.exists_path(m_versionPath)) {
				m_versionPath = null;
				return;
			}
			
			//load shot list
			{
				m_table = project.shotTable();
				m_validRowCount = 0;
				// Arrays grow only when the table has more rows than they hold, with 1000 spare
				// entries; old contents are not kept because the count restarts at zero.
				if (m_validRowArray.length < m_table.row_count()) {
					m_validRowArray = new int[m_table.row_count()+1000];
					m_validIDArray = new int[m_table.row_count()+1000];
				}
				m_colIndexID = m_table.column_indexOfColumn("ShotID");
				
				for (int n=0; n<m_table.row_count(); n++) {
					int id = m_table.getInt(n, m_colIndexID);
					// Shot ID 17 gives "<versionPath>/Shot_17.png"; rows without that file are
					// skipped.
					String fileName = String.format("%s/Shot_%d.png", m_versionPath, id);
					
					
					if (Tools_FileSystem.exists_file(fileName)) {
						m_validRowArray[m_validRowCount] = n;
						m_validIDArray[m_validRowCount] = id;
						m_validRowCount++;
						m_shotPlane = true;
					}
				}
			}
			//if no shot files, load receiver list
			if (m_validRowCount < 1) {
				m_table = project.receiverTable();
				m_validRowCount = 0;
				if (m_validRowArray.length < m_table.row_count()) {
					m_validRowArray = new int[m_table.row_count()+1000];
					m_validIDArray = new int[m_table.row_count()+1000];
				}
				m_colIndexID = m_table.column_indexOfColumn("ReceiverID");
				
				for (int n=0; n<m_table.row_count(); n++) {
					int id = m_table.getInt(n, m_colIndexID);
					String fileName = String.format("%s/Rec_%d.png", m_versionPath, id);
					
					if (Tools_FileSystem.exists_file(fileName)) {
						m_validRowArray[m_validRowCount] = n;
						m_validIDArray[m_validRowCount] = id;
						m_validRowCount++;
						m_recPlane = true;
					}
				}
			}

			// The slider spans valid-array indexes, so 5 images give a range of 0 to 4. With no
			// images m_ignoreSlider stays true and the slider does nothing.
			m_versionOK = m_validRowCount >= 1;
			if (m_versionOK) {
				m_slider.setMaximum(m_validRowCount-1);
				m_slider.setMinimum(0);
				m_ignoreSlider = false;
			}
			// m_currentRow is 0 here, so the first image is shown, or the painter is cleared when
			// the version is not usable.
			loadCurrentRow();
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	public void stateChanged(ChangeEvent e) {
		try {
			if (m_ignoreSlider) {return;}
			// The slider value is an index into the valid arrays.
			m_currentRow = m_slider.getValue();
			loadCurrentRow();
	
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	
	protected void reloadVersions () {
		try {
			m_scanStatus = ScanStatus.Stopped;
			m_versionOK = false;
			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			String projectPath = project.projectPath();
			String snapPathRoot = Tools_FileSystem.confirmSubDirectoryExists(projectPath, "SnapshotVersions");
			
			ArrayList<String> subs = Tools_FileSystem.subdirectories(snapPathRoot, false);
						
			m_versionCombo.setStringArray(subs);
			// Loads whichever version the combo now selects; scanning was already stopped above.
			loadNewVersion();
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleGenericObjectListener (Object sender, Object data) {
		try {
			// Only messages from the version combo are acted on.
			if (sender == m_versionCombo) {
				loadNewVersion();
			}
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void loadCurrentRow () {
		try {
			// Set before any slider change below so that setValue does not re-enter through
			// stateChanged; it stays true when the version is not usable.
			m_ignoreSlider = true;
			
			if (!m_versionOK) {
				m_imagePainter.clear();
				return;
			}
			// Stepping off either end clears the view and stops scanning, so an automatic scan
			// halts at the first or last image. m_currentRow is left at -1 or m_validRowCount
			// until a scan button or move brings it back.
			if (m_currentRow < 0) {
				m_ignoreSlider = false;
				m_imagePainter.clear();
				m_idText.setText("");
				m_scanStatus = ScanStatus.Stopped;
				return;
			}
			if (m_currentRow >= m_validRowCount) {
				m_ignoreSlider = false;
				m_imagePainter.clear();
				m_idText.setText("");
				m_scanStatus = ScanStatus.Stopped;
				return;
			}
			m_slider.setValue(m_currentRow);
			m_ignoreSlider = false;
			
			int validRow = m_validRowArray[m_currentRow];
			// Reads the ID back from the table row, which matches the ID stored in m_validIDArray.
			int id = m_table.getInt(validRow, m_colIndexID);
			// The image of the plane that loadNewVersion found: shot images, else receiver images.
			String fileName = String.format(m_shotPlane ? "%s/Shot_%d.png" : "%s/Rec_%d.png", m_versionPath, id);
			
			m_imagePainter.readFromFile(fileName);
			m_idText.setText(Integer.toString(id));
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void goRight () {
		try {
			m_currentRow++;
			loadCurrentRow();
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void goLeft () {
		try {
			m_currentRow--;
			loadCurrentRow();
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void selectShot (int id) {
		try {
			m_scanStatus = ScanStatus.Stopped;
			// Linear search over the found IDs; the first match becomes the current row. With no
			// match the image is cleared and m_currentRow is left as it was.
			for (int n=0; n<m_validRowCount; n++) {
				if (id != m_validIDArray[n]) {continue;}
				m_currentRow = n;
				loadCurrentRow();
				return;
			}
			m_scanStatus = ScanStatus.Stopped;
			m_imagePainter.clear();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void actionPerformed (ActionEvent e) {
		try {
			// A typed ID is looked up only when shot images are loaded; non-numeric text makes
			// parseInt throw, and the exception goes to ExceptionMonitor.
			if (e.getSource() == m_idText) {
				if (m_shotPlane) {
					selectShot(Integer.parseInt(m_idText.getText()));
				}
				return;
			}
			// Broadcasts the displayed ID as a shot or as a receiver, depending on which table the
			// images came from; an empty ID field sends nothing.
			if (e.getSource() == m_openAllWindowButton) {
				m_scanStatus = ScanStatus.Stopped;
				String id = m_idText.getText();
				if (id == null) {return;}
				if (id.length() < 1) {return;}
				if (m_shotPlane) {
					Messenger.broadcastShotSelected(this, Integer.parseInt(id));
				}
				if (m_recPlane) {
					Messenger.broadcastReceiverSelected(this, Integer.parseInt(id));
				}
				return;
			}
			
			if (e.getSource() == m_scanLeftButton) {
				// Pulls the row back into 0 to m_validRowCount-1 before scanning, so a row left at
				// m_validRowCount after running off the right end restarts from the last image.
				m_currentRow = Math.max(0, m_currentRow);
				m_currentRow = Math.min(m_validRowCount-1, m_currentRow);
				m_scanStatus = ScanStatus.Left;
				return;
			}
			if (e.getSource() == m_scanRightButton) {
				m_currentRow = Math.max(0, m_currentRow);
				m_currentRow = Math.min(m_validRowCount-1, m_currentRow);
				m_scanStatus = ScanStatus.Right;
				return;
			}
			if (e.getSource() == m_scanStopButton) {
				m_scanStatus = ScanStatus.Stopped;
				return;
			}
			if (e.getSource() == m_versionButton) {
				reloadVersions();
				return;
			}
			
			// Each tick moves one image in the scan direction. There is no return here, but no
			// later branch matches the timer as source.
			if (e.getSource() == m_timer) {
				if (m_versionOK) {
					if (m_scanStatus == ScanStatus.Left) {goLeft();}
					if (m_scanStatus == ScanStatus.Right) {goRight();}
				}
			}
			
			if (e.getSource() == m_manualRightButton) {
				goRight();
				return;
			}
			if (e.getSource() == m_manualLeftButton) {
				goLeft();
				return;
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
}
