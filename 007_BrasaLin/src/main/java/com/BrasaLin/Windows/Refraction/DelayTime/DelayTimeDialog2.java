/*
 * Runs a modal dialog that copies a delay-time model and its shot and receiver columns from
 * another statics project into the current refraction project. When shown, it lists the other
 * project folders that hold a required file, fills the subfolder list for the chosen project, and
 * checks the choice by opening that subfolder's database and reading its delay-time file, enabling
 * OK only when at least one layer is found. On OK, runCalculation copies the model and fills each
 * column either by matching rows on three integer keys or by distance weighting over two
 * coordinate columns, writes the columns, drops columns for unused layers and broadcasts the
 * change. Combo changes arrive through handleGenericObjectListener; button and radio clicks arrive
 * through actionPerformed.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayTimeFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The dialog listens to its two combos as a GenericObjectListener and to its buttons and radios as
 * an ActionListener, so both callbacks must tell their sources apart by identity.
 */
public class DelayTimeDialog2 extends JDialog implements GenericObjectListener.Listener, ActionListener, ItemListener {

	protected JButton cancelButton = new JButton(labelTexts[16]);
	protected JButton okButton = new JButton(labelTexts[39]);
	protected ComboStringListWrapper projectCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper subfolderCombo = new ComboStringListWrapper();
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JRadioButton fillRadio = new JRadioButton(labelTexts[19]);
	protected JRadioButton noWeightingRadio = new JRadioButton(labelTexts[43]);
	protected JRadioButton inverseDistanceRadio = new JRadioButton(labelTexts[22]);
	protected JRadioButton inverseSquareRadio = new JRadioButton(labelTexts[3]);
	protected JTextField radiusField = new JTextField(labelTexts[46]);
	protected JLabel countLabel = new JLabel("", JLabel.CENTER);
	protected JLabel progressLabel = new JLabel(labelTexts[17], JLabel.CENTER);
	/**
	 * Set only by the constructor; it picks the window title and decides whether overwriteCheck is
	 * added to the layout.
	 */
	protected boolean advancedMode = false;
	protected JCheckBox fillBothCheck = new JCheckBox(labelTexts[36]);
	protected JCheckBox overwriteCheck = new JCheckBox(labelTexts[37]);
	/**
	 * Holds every title, label, path segment, table name and column name the dialog uses, looked
	 * up by index; the static block below fills it before any instance field initializer reads it.
	 */
	private static final String[] labelTexts;

	// decoded string table
	static {
		// Each segment is cut from the blob at pos, XORed char by char with the key combined with
		// one of seven masks chosen by position modulo 7, interned and stored in order; the char
		// after a segment gives the next segment's length, and when the first blob ends a second
		// one is read with its own key and first length.
		String[] texts = new String[50];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char segmentLength = '\u0018';
		int pos = -1;
		int key = 108;
		boolean secondBlob = false;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 15;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 70;
						break;
					case 4:
						mask = 115;
						break;
					case 5:
						mask = 24;
						break;
					default:
						mask = 61;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			texts[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < blobLength) {
				segmentLength = blob.charAt(pos);
				continue;
			}
			if (secondBlob)
				break;
			secondBlob = true;
			blob = "";
			blobLength = "".length();
			segmentLength = '\n';
			pos = -1;
			key = 115;
		}
		labelTexts = texts;
	}

	/**
	 * Builds the whole layout and wiring but loads no data; showDialog must be called to fill the
	 * combos. Any exception while building is reported to ExceptionMonitor and leaves a partly
	 * built dialog.
	 */
	public DelayTimeDialog2(boolean advanced) {
		super();
		try {
			advancedMode = advanced;
			if (advancedMode)
				setTitle(labelTexts[41]);
			else
				setTitle(labelTexts[27]);

			// project combo widgets..
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget vertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			GridLayoutWidget grid = vertical.createGridLayoutWidget(0, labelTexts[12], 0);
			int row = 0;
			grid.addSimple(row++, new JLabel(labelTexts[2]), projectCombo);
			grid.addSimple(row++, new JLabel(labelTexts[9]), subfolderCombo);
			grid.addSimple(row++, new JLabel(labelTexts[29]), countLabel);
			projectCombo.listener().addListener(this);
			subfolderCombo.listener().addListener(this);

			// Options choicebox
			LinearLayoutWidget vert2 = vertical.createVertical(row, labelTexts[45], 0);
			vert2.addComponent(fillRadio, 0);
			vert2.addComponent(noWeightingRadio, 0);
			vert2.addComponent(inverseDistanceRadio, 0);
			vert2.addComponent(inverseSquareRadio, 0);
			vert2.addHorzPair(new JLabel(labelTexts[35]), 0, radiusField, 5);
			radioGroup.add(fillRadio);
			radioGroup.add(noWeightingRadio);
			radioGroup.add(inverseDistanceRadio);
			radioGroup.add(inverseSquareRadio);
			fillRadio.addActionListener(this);
			noWeightingRadio.addActionListener(this);
			inverseDistanceRadio.addActionListener(this);
			inverseSquareRadio.addActionListener(this);
			// No weighting is the default, so the radius field and the fill-both box start
			// disabled; actionPerformed repeats the same two enable rules after each click.
			noWeightingRadio.setSelected(true);
			radiusField.setEnabled(!noWeightingRadio.isSelected());
			fillBothCheck.setEnabled(fillRadio.isSelected());
			vertical.addComponent(fillBothCheck, 0);

			// message
			vertical.addComponent(progressLabel, 0);

			// Overwrite existing
			if (advancedMode) {
				overwriteCheck.setSelected(true);
				vertical.addComponent(overwriteCheck, 0);
			}
			
			// accept and cancel buttons
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			buttonLayout.addStretch(10);
			buttonLayout.addComponent(okButton, 0);
			buttonLayout.addComponent(cancelButton, 0);
			buttonLayout.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			getContentPane().add(vertical, labelTexts[26]);
			getContentPane().add(buttonLayout, labelTexts[1]);
			setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
			// Closing with the window button only hides the dialog, while OK and Cancel dispose
			// it.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			// The packed width is increased by 200 pixels so long project and subfolder names fit
			// in the combos.
			setSize(getSize().width + 200, getSize().height);
			setLocationRelativeTo(null);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Returns the current refraction project's database, where new columns are added and written,
	 * or null after reporting an exception, in which case the caller's next call on it throws into
	 * its own catch.
	 */
	protected Database getDatabase() {
		try {
			return RefractionProject.instance().database();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * A new project selection reloads the subfolder list, which in turn revalidates; a new
	 * subfolder selection only revalidates.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object info) {
		try {
			if (sender == projectCombo)
				refreshSubfolders();
			else if (sender == subfolderCombo)
				updateStatus();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	/**
	 * Lists the subdirectories under the selected project's fixed subfolder path, replaces the
	 * subfolder combo with them, and then calls updateStatus so the OK button reflects the new
	 * first choice.
	 */
	protected void refreshSubfolders() {
		try {
			String parentPath = SharedApplicationData.staticsProjectPath() + "";
			parentPath += projectCombo.getSelectedString();
			parentPath += "";
			parentPath += labelTexts[44];
			ArrayList<String> subNames = Tools_FileSystem.subdirectories(parentPath, false);
			subfolderCombo.setStringArray(subNames);
			updateStatus();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Populate the project combobox with the other statics projects that contain the expected file */
	protected void loadProjects() {
		// A folder is offered only if its name differs, ignoring case, from the current project
		// and a fixed file exists inside it, so the current project can never be picked as its own
		// source.
		try {
			String currentProjectName = RefractionProject.instance().projectName();

			String staticsPath = SharedApplicationData.staticsProjectPath();
			ArrayList<String> fillProjects = new ArrayList<String>();
			ArrayList<String> names = Tools_FileSystem.subdirectories(staticsPath, false);
			for (var oneName : names) {
				boolean isCurrent = oneName.equalsIgnoreCase(currentProjectName);
				String oneDir = staticsPath + "";
				oneDir += oneName;
				String ref = oneDir + "";
				ref += labelTexts[6];
				if (!isCurrent && Tools_FileSystem.exists_file(ref))
					fillProjects.add(oneName);
			}
			projectCombo.setStringArray(fillProjects);
			refreshSubfolders();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Exceptions from loading the projects are ignored so the dialog still opens. Because the
	 * dialog is application modal, setVisible blocks until it is hidden or disposed.
	 */
	public void showDialog() {
		try {
			try {loadProjects();}
			catch (Exception e) {}
			setVisible(true);
			requestFocus();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Validity needs both the selected subfolder's database to open and its delay-time file to
	 * report one or more layers; for example, a file with 3 layers shows "3" plus a suffix in blue
	 * and enables OK, while a missing database or zero layers shows red text and disables it.
	 */
	protected void updateStatus() {
		try {
			boolean validProject = false;
			Database db = openSelectedDatabase();
			if (db == null)
				countLabel.setText(labelTexts[0]);
			else {
				// do we have a velocity field project in this subfolder??
				String fullPath = getOutputPath();
				DelayTimeFile velProject = new DelayTimeFile();
				velProject.read(fullPath + labelTexts[48]);
				if (velProject.layerCount() < 1)
					countLabel.setText(labelTexts[24]);
				else {
					countLabel.setText(Integer.toString(velProject.layerCount()) + labelTexts[30]);
					validProject = true;
				}
			}
			if (validProject)
				countLabel.setForeground(Color.blue);
			else
				countLabel.setForeground(Color.red);
			okButton.setEnabled(validProject);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Appends a fixed segment to the selected subfolder path; the delay-time file is read from
	 * below this folder.
	 */
	protected String getOutputPath() {
		try {
			return getSelectedPath() + labelTexts[31];
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return "";
		}
	}

	/**
	 * Builds the statics root plus project name, a fixed segment and the subfolder name; with
	 * nothing selected in a combo the result depends on what getSelectedString returns.
	 */
	protected String getSelectedPath() {
		try {
			String fullPath = SharedApplicationData.staticsProjectPath() + "";
			fullPath += projectCombo.getSelectedString();
			fullPath += "";
			fullPath += labelTexts[4];
			fullPath += "";
			fullPath += subfolderCombo.getSelectedString();
			return fullPath;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return "";
		}
	}

	/**
	 * Opens the database whose name is the selected path plus a fixed suffix, returning null on
	 * failure so updateStatus can mark the choice as invalid.
	 */
	protected Database openSelectedDatabase() {
		try {
			String dbName = getSelectedPath() + "";
			dbName += labelTexts[34];
			return JdbcTools.createDefault(false, dbName);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/**
	 * For each destination row it scans every unflagged source row, using squared distance between
	 * the coordinate columns. With no weighting the nearest source value wins; otherwise a
	 * weighted mean of all unflagged values is written. The column is added to both the database
	 * and the in-memory table when missing, then written back in one call.
	 */
	protected void interpolateColumn(Table_Abstract dstTable, Table_Abstract srcTable, String colName) {
		try {
			progressLabel.setForeground(Color.blue);
			progressLabel.setText(dstTable.name() + labelTexts[15] + colName);
			// Painting at once lets the label update while the long loops below run on the event
			// thread.
			progressLabel.paintImmediately(0, 0, getSize().width, 33);

			// A column the source lacks is skipped, leaving the destination untouched.
			if (!srcTable.column_exists(colName))
				return;
			if (!dstTable.column_exists(colName)) {
				getDatabase().addColumn(dstTable.name(), colName, DataType.Double);
				dstTable.column_append(colName, DataType.Double);
			}

			int cellIdxSX = dstTable.column_indexOfColumn(labelTexts[38]);
			int cellIdxSY = dstTable.column_indexOfColumn(labelTexts[18]);
			int cellIdxSV = dstTable.column_indexOfColumn(colName);
			int cellIdxGX = srcTable.column_indexOfColumn(labelTexts[38]);
			int cellIdxGY = srcTable.column_indexOfColumn(labelTexts[18]);
			int cellIdxGV = srcTable.column_indexOfColumn(colName);
			int cellIdxFlag = srcTable.column_indexOfColumn(labelTexts[20]);
			boolean isNearest = noWeightingRadio.isSelected();
			boolean isInvDistance = inverseDistanceRadio.isSelected();
			boolean isInvSquare = inverseSquareRadio.isSelected();
			// The radius only matters for the two weighted modes, where it sets the distance at
			// which a weight falls to one half.
			double radius = Tools_Widget.extractDouble(radiusField, 1000, 10, 100000);
			double radiusSq = radius * radius;
			// The fourth power of the radius keeps the inverse-square weight dimensionless, since
			// it is compared with the squared distance squared.
			double radiusSc = radiusSq * radiusSq;
			for (int rowSrcIdx = 0; rowSrcIdx < dstTable.row_count(); rowSrcIdx++) {
				double nearestDist = Double.MAX_VALUE;
				double nearestValue = 0;
				// The tiny starting weight sum avoids dividing by zero when every source row is
				// flagged or the source is empty; the written value is then 0.
				double weightSum = 1e-60;
				double weightedValueSum = 0;
				double srcX = dstTable.getDouble(rowSrcIdx, cellIdxSX);
				double srcY = dstTable.getDouble(rowSrcIdx, cellIdxSY);
				for (int rowGatherIdx = 0; rowGatherIdx < srcTable.row_count(); rowGatherIdx++) {
					// Rows whose flag column is true are left out of both the nearest search and
					// the weighted sums.
					if (srcTable.getBool(rowGatherIdx, cellIdxFlag))
						continue;
					double gatherX = srcTable.getDouble(rowGatherIdx, cellIdxGX);
					double gatherY = srcTable.getDouble(rowGatherIdx, cellIdxGY);
					double distance2 = (srcX - gatherX) * (srcX - gatherX) + (srcY - gatherY) * (srcY - gatherY);
					double value = srcTable.getDouble(rowGatherIdx, cellIdxGV);
					if (distance2 < nearestDist) {
						nearestDist = distance2;
						nearestValue = value;
					}
					// With radius 1000, a point 1000 away gets inverse-distance weight
					// 1e6/(1e6+1e6)=0.5 and inverse-square weight 1e12/(1e12+1e12)=0.5; at 2000
					// away these become 1e6/5e6=0.2 and 1e12/1.7e13≈0.059, so inverse square fades
					// faster.
					double weight = 1;
					if (isInvDistance)
						weight = radiusSq / (radiusSq + distance2);
					if (isInvSquare)
						weight = radiusSc / (radiusSc + distance2 * distance2);
					weightedValueSum += value * weight;
					weightSum += weight;
				}
				// In both weighted modes the weighted mean replaces the nearest value; with no
				// weighting the nearest value found above is kept.
				if (isInvDistance)
					nearestValue = weightedValueSum / weightSum;
				if (isInvSquare)
					nearestValue = weightedValueSum / weightSum;
				dstTable.putDouble(rowSrcIdx, cellIdxSV, nearestValue);
			}

			getDatabase().writeColumn(dstTable, colName);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Copies values by exact key match instead of by distance; the destination and source tables
	 * name their three key columns differently, so each side looks up its own.
	 */
	protected void matchColumnValues(Table_Abstract dstTable, Table_Abstract srcTable, String colName) {
		try {
			progressLabel.setForeground(Color.blue);
			progressLabel.setText(dstTable.name() + labelTexts[32] + colName);
			progressLabel.paintImmediately(0, 0, getSize().width, 33);

			if (!srcTable.column_exists(colName))
				return;
			if (!dstTable.column_exists(colName)) {
				getDatabase().addColumn(dstTable.name(), colName, DataType.Double);
				dstTable.column_append(colName, DataType.Double);
			}

			int cellIdxSCol1 = dstTable.column_indexOfColumn(labelTexts[42]);
			int cellIdxSCol2 = dstTable.column_indexOfColumn(labelTexts[5]);
			int cellIdxSCol3 = dstTable.column_indexOfColumn(labelTexts[11]);
			int cellIdxSValue = dstTable.column_indexOfColumn(colName);

			int cellIdxGCol1 = srcTable.column_indexOfColumn(labelTexts[40]);
			int cellIdxGCol2 = srcTable.column_indexOfColumn(labelTexts[13]);
			int cellIdxGCol3 = srcTable.column_indexOfColumn(labelTexts[10]);
			int cellIdxGValue = srcTable.column_indexOfColumn(colName);

			// convert the src table to a hashmap
			HashMap_Integers<Double> matchValues = new HashMap_Integers<>();
			// Source rows are indexed by their three integer keys so each destination row needs
			// one lookup instead of a scan.
			for (int rowIdxG = 0; rowIdxG < srcTable.row_count(); rowIdxG++) {
				int key1 = srcTable.getInt(rowIdxG, cellIdxGCol1);
				int key2 = srcTable.getInt(rowIdxG, cellIdxGCol2);
				int key3 = srcTable.getInt(rowIdxG, cellIdxGCol3);
				double value = srcTable.getDouble(rowIdxG, cellIdxGValue);
				matchValues.put(value, key1, key2, key3);
			}

			// update the destination table
			int numNotFound = 0;
			for (int rowIdxS = 0; rowIdxS < dstTable.row_count(); rowIdxS++) {
				int key1 = dstTable.getInt(rowIdxS, cellIdxSCol1);
				int key2 = dstTable.getInt(rowIdxS, cellIdxSCol2);
				int key3 = dstTable.getInt(rowIdxS, cellIdxSCol3);
				// Every row is first set to -999999.0 so rows without a matching key keep that
				// marker instead of an old value.
				dstTable.putDouble(rowIdxS, cellIdxSValue, -999999.0);
				if (matchValues.containsKey(key1, key2, key3)) {
					double value = matchValues.get(key1, key2, key3);
					dstTable.putDouble(rowIdxS, cellIdxSValue, value);
				}
				else
					numNotFound++;
			}
			// Unmatched rows are only counted and printed; they do not stop the copy.
			if (numNotFound > 0)
				System.out.println(labelTexts[23] + numNotFound);

			getDatabase().writeColumn(dstTable, colName);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Runs only from the OK button, after updateStatus has confirmed the selected database and
	 * delay-time file. The order matters: the model is copied first so the current project carries
	 * the new layer count, then columns are filled, then surplus layers are dropped, and only then
	 * are listeners told to reload.
	 */
	protected void runCalculation() {
		try {
			// If this returns null, the first readTable call throws and the whole run ends in the
			// catch without disposing the dialog.
			Database database = openSelectedDatabase();

			// do we have a velocity field project in this subfolder??
			String fullPath = getOutputPath();
			DelayTimeFile velProject = new DelayTimeFile();
			velProject.read(fullPath + labelTexts[49]);

			RefractionProject refraction = RefractionProject.instance();
			// The current project's delay-time model takes on the selected file's layers.
			refraction.delayTimeModel().copyFrom(velProject);

			// fetch the Refraction project's gather tables
			Table_Abstract refrShotTable = refraction.shotTable();
			Table_Abstract refrRecevierTable = refraction.receiverTable();

			// fetch the referenced gather tables
			Table_Abstract velShotTable = database.readTable(labelTexts[28], labelTexts[33], 999999);
			Table_Abstract velRecevierTable = database.readTable(labelTexts[47], labelTexts[14], 999999);

			// interpolate or omit?
			int layer = 1;
			// The fill option copies by key match and is the only mode that can also copy the two
			// extra columns chosen by the fill-both box; every other option interpolates.
			if (fillRadio.isSelected()) {
				if (fillBothCheck.isSelected()) {
					matchColumnValues(refrShotTable, velShotTable, labelTexts[25]);
					matchColumnValues(refrRecevierTable, velRecevierTable, labelTexts[21]);
				}
				matchColumnValues(refrShotTable, velShotTable, Pecos.getColNameVel(0));
				matchColumnValues(refrRecevierTable, velRecevierTable, Pecos.getColNameVel(0));
				// Layer 0 velocity is handled above; each layer from 1 to the layer count then
				// gets seven columns for receivers and seven for shots.
				for (layer = 1; layer <= velProject.layerCount(); layer++) {
					matchColumnValues(refrRecevierTable, velRecevierTable, Pecos.getColNameVel(layer));
					matchColumnValues(refrRecevierTable, velRecevierTable, Pecos.getColNameDT(layer));
					matchColumnValues(refrRecevierTable, velRecevierTable, Pecos.getColNameElev(layer));
					matchColumnValues(refrRecevierTable, velRecevierTable, Pecos.getColNameDtAnisAz(layer));
					matchColumnValues(refrRecevierTable, velRecevierTable, Pecos.getColNameDtAnisMag(layer));
					matchColumnValues(refrRecevierTable, velRecevierTable, Pecos.getColNameError(layer));
					matchColumnValues(refrRecevierTable, velRecevierTable, Pecos.getColNameCount(layer));
					matchColumnValues(refrShotTable, velShotTable, Pecos.getColNameVel(layer));
					matchColumnValues(refrShotTable, velShotTable, Pecos.getColNameDT(layer));
					matchColumnValues(refrShotTable, velShotTable, Pecos.getColNameElev(layer));
					matchColumnValues(refrShotTable, velShotTable, Pecos.getColNameDtAnisAz(layer));
					matchColumnValues(refrShotTable, velShotTable, Pecos.getColNameDtAnisMag(layer));
					matchColumnValues(refrShotTable, velShotTable, Pecos.getColNameError(layer));
					matchColumnValues(refrShotTable, velShotTable, Pecos.getColNameCount(layer));
				}
			}
			else {
				interpolateColumn(refrShotTable, velShotTable, Pecos.getColNameVel(0));
				interpolateColumn(refrRecevierTable, velRecevierTable, Pecos.getColNameVel(0));
				for (layer = 1; layer <= velProject.layerCount(); layer++) {
					interpolateColumn(refrRecevierTable, velRecevierTable, Pecos.getColNameVel(layer));
					interpolateColumn(refrRecevierTable, velRecevierTable, Pecos.getColNameDT(layer));
					interpolateColumn(refrRecevierTable, velRecevierTable, Pecos.getColNameElev(layer));
					interpolateColumn(refrRecevierTable, velRecevierTable, Pecos.getColNameDtAnisAz(layer));
					interpolateColumn(refrRecevierTable, velRecevierTable, Pecos.getColNameDtAnisMag(layer));
					interpolateColumn(refrRecevierTable, velRecevierTable, Pecos.getColNameError(layer));
					interpolateColumn(refrRecevierTable, velRecevierTable, Pecos.getColNameCount(layer));
					interpolateColumn(refrShotTable, velShotTable, Pecos.getColNameVel(layer));
					interpolateColumn(refrShotTable, velShotTable, Pecos.getColNameDT(layer));
					interpolateColumn(refrShotTable, velShotTable, Pecos.getColNameElev(layer));
					interpolateColumn(refrShotTable, velShotTable, Pecos.getColNameDtAnisAz(layer));
					interpolateColumn(refrShotTable, velShotTable, Pecos.getColNameDtAnisMag(layer));
					interpolateColumn(refrShotTable, velShotTable, Pecos.getColNameError(layer));
					interpolateColumn(refrShotTable, velShotTable, Pecos.getColNameCount(layer));
				}
			}

			// clear out any remaining layers from the current project
			for (int deleteLayer = velProject.layerCount() + 1; deleteLayer < 6; deleteLayer++) {
				// Layers after the copied count up to 5 are removed from both tables; for example,
				// a 3-layer file drops layers 4 and 5, seven columns each per table, and a file
				// with 5 or more layers drops nothing.
				refraction.database().dropColumn(labelTexts[7], Pecos.getColNameVel(deleteLayer));
				refraction.database().dropColumn(labelTexts[7], Pecos.getColNameDT(deleteLayer));
				refraction.database().dropColumn(labelTexts[7], Pecos.getColNameElev(deleteLayer));
				refraction.database().dropColumn(labelTexts[7], Pecos.getColNameDtAnisAz(deleteLayer));
				refraction.database().dropColumn(labelTexts[7], Pecos.getColNameDtAnisMag(deleteLayer));
				refraction.database().dropColumn(labelTexts[7], Pecos.getColNameError(deleteLayer));
				refraction.database().dropColumn(labelTexts[7], Pecos.getColNameCount(deleteLayer));
				refraction.database().dropColumn(labelTexts[8], Pecos.getColNameVel(deleteLayer));
				refraction.database().dropColumn(labelTexts[8], Pecos.getColNameDT(deleteLayer));
				refraction.database().dropColumn(labelTexts[8], Pecos.getColNameElev(deleteLayer));
				refraction.database().dropColumn(labelTexts[8], Pecos.getColNameDtAnisAz(deleteLayer));
				refraction.database().dropColumn(labelTexts[8], Pecos.getColNameDtAnisMag(deleteLayer));
				refraction.database().dropColumn(labelTexts[8], Pecos.getColNameError(deleteLayer));
				refraction.database().dropColumn(labelTexts[8], Pecos.getColNameCount(deleteLayer));
			}

			// Listeners are told only after all writes and drops are done, so reloaded gathers see
			// the final columns.
			refraction.update();
			Messenger.broadcastReloadAllGathers(this);
			Messenger.broadcast(Messenger.Message.ColumnsModified, database, velProject);

			if (advancedMode && overwriteCheck.isSelected())
				{	/* the overwrite option has no effect here */}

			dispose();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Every click, radio changes included, runs updateStatus again and reapplies the enable rules
	 * before checking for OK or Cancel.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// enable the OK button only for a valid project
			updateStatus();

			// The radius field is disabled for no weighting, and the fill-both box is enabled only
			// for the fill option.
			radiusField.setEnabled(!noWeightingRadio.isSelected());
			fillBothCheck.setEnabled(fillRadio.isSelected());

			if (e.getSource() == okButton)
				runCalculation();
			else if (e.getSource() == cancelButton)
				dispose();
		}
		catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	}

}
