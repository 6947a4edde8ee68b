/*
 * A modal Swing dialog that copies one column of shot and receiver values from another statics
 * project's geometry database into a chosen column of the current project, placing each value by
 * its Easting/Northing position. Picking a project reloads its versions, and a version or checkbox
 * change reloads the column lists. Import gathers the other project's live points, sizes a grid of
 * square cells from their bounding box, and fills every target row with the nearest value or an
 * inverse-distance weighted average. Small jobs scan every point for every row; larger ones search
 * a spatial hash cell by cell.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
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
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Acts as listener for its own combos, checkboxes, radio buttons and buttons, so each handler
 * branches on the event source.
 */
public class ImportOtherProjectDialog extends JDialog
	implements GenericObjectListener.Listener, ActionListener, ItemListener
{
	protected JButton m_btnCancel = new JButton("Close");
	/**
	 * Starts interpolate(); actionPerformed keeps it enabled only while at least one target
	 * checkbox and one source checkbox are ticked.
	 */
	protected JButton m_btnInterpolate = new JButton("Import");

	/**
	 * These three combos form a chain: the project choice fills the version list, and the project
	 * plus version locate the database whose columns fill the column list.
	 */
	protected ComboStringListWrapper m_cmbOtherProject = new ComboStringListWrapper();
	protected ComboStringListWrapper m_cmbOtherVersion = new ComboStringListWrapper();
	protected ComboStringListWrapper m_cmbOtherColumn = new ComboStringListWrapper();

	protected JCheckBox m_chkUseOtherSource = new JCheckBox("Use the sources");
	protected JCheckBox m_chkUseOtherReceiver = new JCheckBox("Use the receivers");

	/**
	 * Column of the current project that receives the imported values.
	 */
	protected ComboStringListWrapper m_cmbColumn = new ComboStringListWrapper();

	protected JCheckBox m_chkModifySource = new JCheckBox("Modify the sources");
	protected JCheckBox m_chkModifyReceiver = new JCheckBox("Modify the receivers");

	/**
	 * The group makes the three methods exclusive; nearest-value is selected in the constructor.
	 */
	protected ButtonGroup m_group = new ButtonGroup();
	protected JRadioButton m_radUseNearest = new JRadioButton("Use the value of the nearest shot or receiver");
	protected JRadioButton m_radInverseSquare = new JRadioButton("Use inverse-square interpolation");
	protected JRadioButton m_radInverseFourth = new JRadioButton("Use inverse-fourth interpolation");

	/**
	 * Weighting radius in distance units, read when Import runs and used only by the two
	 * inverse-power methods.
	 */
	protected JTextField m_txtRadius = new JTextField("1000");
	
	/**
	 * Counts target rows processed across both target tables during one import.
	 */
	protected JProgressBar m_progress = new JProgressBar();

	/**
	 * Builds the layout and wiring only; the project, version and column lists stay empty until
	 * showDialog fills them.
	 */
	public ImportOtherProjectDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			GridLayoutWidget otherGrid = main.createGridLayoutWidget(0, "Select other project, version, and column", 0);
			int row = 0;
			otherGrid.addSimple(row++, new JLabel("Select other project"), m_cmbOtherProject);
			otherGrid.addSimple(row++, new JLabel("Select version"), m_cmbOtherVersion);
			otherGrid.addSimple(row++, new JLabel("Select column"), m_cmbOtherColumn);
			otherGrid.addSimple(row++, new JLabel(" "), m_chkUseOtherReceiver);
			otherGrid.addSimple(row++, new JLabel(" "), m_chkUseOtherSource);

			m_cmbOtherProject.listener().addListener(this);
			m_cmbOtherVersion.listener().addListener(this);
			m_cmbOtherColumn.listener().addListener(this);
			m_chkUseOtherSource.addActionListener(this);
			m_chkUseOtherReceiver.addActionListener(this);

			// Ticking these programmatically fires no ActionEvent, so no reload runs while the
			// dialog is built.
			m_chkUseOtherReceiver.setSelected(true);
			m_chkUseOtherSource.setSelected(true);

			GridLayoutWidget grid = main.createGridLayoutWidget(0, "Select column within current project", 0);

			row = 0;
			grid.addSimple(row++, new JLabel("Modify this column"), m_cmbColumn);
			grid.addSimple(row++, new JLabel(" "), m_chkModifyReceiver);
			grid.addSimple(row++, new JLabel(" "), m_chkModifySource);

			m_chkModifySource.addActionListener(this);
			m_chkModifyReceiver.addActionListener(this);

			m_chkModifySource.setSelected(true);
			m_chkModifyReceiver.setSelected(true);

			LinearLayoutWidget sub = main.createVertical(row, "Interpolation method", 0);
			sub.addComponent(m_radUseNearest, 0);
			sub.addComponent(m_radInverseSquare, 0);
			sub.addComponent(m_radInverseFourth, 0);
			sub.addHorzPair(new JLabel("Smoothing radius (ft/m)"), 0, m_txtRadius, 5);

			m_group.add(m_radUseNearest);
			m_group.add(m_radInverseSquare);
			m_group.add(m_radInverseFourth);

			m_radUseNearest.addActionListener(this);
			m_radInverseSquare.addActionListener(this);
			m_radInverseFourth.addActionListener(this);

			m_radUseNearest.setSelected(true);
			// Keeps the radius field in step with the default method; actionPerformed repeats this
			// on each later click.
			m_txtRadius.setEnabled(!m_radUseNearest.isSelected());

			main.addComponent(m_progress, 0);

			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			bottom.addStretch(10);
			bottom.addComponent(m_btnInterpolate, 0);
			bottom.addComponent(m_btnCancel, 0);
			bottom.addStretch(10);

			m_btnInterpolate.addActionListener(this);
			m_btnCancel.addActionListener(this);

			getContentPane().add(main, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			pack();
			// Widens the packed size by 200 pixels and keeps its height.
			setSize(getSize().width + 200, getSize().height);

			setTitle("Import data from another project");

			setLocationRelativeTo(null);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Builds projects/<project>/Versions/<version>/geometry.db from the combo selections and opens
	 * it; on any exception it reports the error and returns null.
	 */
	protected IDatabaseConnection getDB()
	{
		try
		{
			String projectsPath = SharedApplicationData.staticsProjectPath();

			String selectedProject = m_cmbOtherProject.getSelectedString();

			String fullProjectPath = projectsPath + "/" + selectedProject;
			String versionContainerPath = fullProjectPath + "/Versions";

			String selectedVersion = m_cmbOtherVersion.getSelectedString();

			String versionPath = versionContainerPath + "/" + selectedVersion;

			String fileNameDB = versionPath + "/geometry.db";

			IDatabaseConnection db = Tools_JDBC.getConnection(false, fileNameDB);

			return db;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}

		return null;
	}
	
	/**
	 * Shared by both target-table passes so the progress value keeps rising from the shot pass
	 * into the receiver pass.
	 */
	protected int m_count = 0;
	
	/**
	 * One live point from the other project: its coordinates and the value of the chosen source
	 * column.
	 */
	protected class Entry
	{
		public double X, Y, V;
		
		public Entry(double x, double y, double v)
		{
			X = x;
			Y = y;
			V = v;
		}
	}
	
	/**
	 * Spatial hash keyed by a pair of integer cell indices; each cell lists the Entry points that
	 * fall in it.
	 */
	protected HashMap_Integers<ArrayList<Entry>> m_hash = new HashMap_Integers<>();

	/**
	 * Number of entries stored in m_hash by populateHash on the current run.
	 */
	private int m_hashCount = 0;

	/**
	 * Runs one import: computes the bounding box of the other project's live points, picks scan or
	 * hash search, then interpolates each ticked target table and writes its column back. If getDB
	 * returns null, the first query throws and the outer catch reports it.
	 */
	protected void interpolate()
	{
		try
		{
			// The ranges persist between runs, so they are reset before the new tables widen them.
			m_rangeX.clearRange();
			m_rangeY.clearRange();

			database();

			IDatabaseConnection db2 = getDB();

			String otherColumn = m_cmbOtherColumn.getSelectedString();
			m_cmbColumn.getSelectedString();

			Table_Abstract shotTableOther = null;
			Table_Abstract recTableOther = null;

			int numOther = 0;
			
			// A source table stays null when its box is unticked, which the later passes use to
			// skip it.
			if (m_chkUseOtherReceiver.isSelected())
			{
				String sql = String.format("SELECT Easting, Northing, Killed, %s FROM Receiver", otherColumn);
				recTableOther = db2.extractTableDataUsingQuery("Receiver", sql, 10000000);

				expandRange(recTableOther);
				
				numOther += recTableOther.row_count();
			}

			if (m_chkUseOtherSource.isSelected())
			{
				String sql = String.format("SELECT Easting, Northing, Killed, %s FROM Shot", otherColumn);
				shotTableOther = db2.extractTableDataUsingQuery("Shot", sql, 10000000);

				expandRange(shotTableOther);
				
				numOther += shotTableOther.row_count();
			}
			
			int num = 0;
			
			if (m_chkModifySource.isSelected())
			{
				Table_Abstract table = RefractionStaticsProject.singleton().shotTable();
				num += table.row_count();
			}

			if (m_chkModifyReceiver.isSelected())
			{
				Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
				num += table.row_count();
			}
			
			// large data sets use the spatial hash instead of a full scan
			boolean BFS = (num + numOther > 500);
			
			// Pads the bounding box so points on its edge are not at the very limit of the range.
			m_rangeX.addPercentBuffer(5.0);
			m_rangeY.addPercentBuffer(5.0);
			
			double rx = m_rangeX.range();
			double ry = m_rangeY.range();
			
			// Cell size chosen so the padded box holds about 400 cells: for a 20000 by 10000 box,
			// sqrt(200000000 / 400) is about 707, giving roughly 28 by 14 cells.
			double radius = Math.sqrt(rx * ry / 400.0);
			
			// Emptying the hash and its count here keeps points from an earlier import out of this
			// one.
			m_hash.clear();
			m_hashCount = 0;
			if (BFS && recTableOther != null)
				populateHash(recTableOther, m_hash, radius);
			if (BFS && shotTableOther != null)
				populateHash(shotTableOther, m_hash, radius);
			
			// The maximum is the target row total, matching how far m_count climbs over both
			// passes.
			m_progress.setMaximum(num);
			m_progress.setMinimum(0);

			m_count = 0;

			// The full scan compares every target row with every live source row, so its cost
			// grows with the product of the two row counts.
			if (!BFS)
			{
				if (m_chkModifySource.isSelected())
				{
					Table_Abstract table = RefractionStaticsProject.singleton().shotTable();
					interpolateTable(table, shotTableOther, recTableOther);
				}
	
				if (m_chkModifyReceiver.isSelected())
				{
					Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
					interpolateTable(table, shotTableOther, recTableOther);
				}
			}
			else
			{
				if (m_chkModifySource.isSelected())
				{
					Table_Abstract table = RefractionStaticsProject.singleton().shotTable();
					interpolateTableBFS(table, radius);
				}
	
				if (m_chkModifyReceiver.isSelected())
				{
					Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
					interpolateTableBFS(table, radius);
				}
			}
			
			m_progress.setValue(0);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	protected Range_Double m_rangeX = new Range_Double();
	protected Range_Double m_rangeY = new Range_Double();

	/**
	 * Adds each live row of one source table to the hash under the cell found by dividing its
	 * coordinates by the cell size, and counts the entries in m_hashCount.
	 */
	protected void populateHash(Table_Abstract table, HashMap_Integers<ArrayList<Entry>> hash, double radius)
	{
		try
		{
			String otherColumn = m_cmbOtherColumn.getSelectedString();

			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing"); 

			int indexV = table.column_indexOfColumn(otherColumn); // this is the outside.

			int indexKilled = table.column_indexOfColumn("Killed");
			
			for (int r = 0; r < table.row_count(); r++)
			{
				boolean killed = table.getBool(r, indexKilled);
				
				if (!killed)
				{
					double x = table.getDouble(r, indexX);
					double y = table.getDouble(r, indexY);
					double v = table.getDouble(r, indexV);
					
					// Casting truncates toward zero, so x = 1500 with radius 707 gives ix = 2, and
					// coordinates just either side of zero both land in cell 0.
					int ix = (int)(x / radius);
					int iy = (int)(y / radius);
					
					// Creates a cell's list on its first point; later points in the same cell
					// append to it.
					if (!hash.containsKey(ix, iy))
						hash.put(new ArrayList<Entry>(), ix, iy);
					
					ArrayList<Entry> list = hash.get(ix, iy);
					
					list.add(new Entry(x, y, v));
					m_hashCount++;
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Widens m_rangeX and m_rangeY with the coordinates of every row not marked Killed, so killed
	 * points never enlarge the grid.
	 */
	protected void expandRange(Table_Abstract table)
	{
		try
		{
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing"); 

			int indexKilled = table.column_indexOfColumn("Killed");
			
			for (int r = 0; r < table.row_count(); r++)
			{
				boolean killed = table.getBool(r, indexKilled);
				
				if (!killed)
				{
					m_rangeX.expandRange(table.getDouble(r, indexX));
					m_rangeY.expandRange(table.getDouble(r, indexY));
				}
			}		
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Hash-based pass: for each target row it searches a square block of cells around the row's
	 * cell, widening the block until enough points are seen, then stores the nearest or weighted
	 * value and writes the column to the database. Here radius is the cell size, separate from the
	 * weighting radius typed by the user.
	 */
	protected void interpolateTableBFS(Table_Abstract table, double radius)
	{
		try
		{
			String column = m_cmbColumn.getSelectedString();

			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing"); 

			int indexV = table.column_indexOfColumn(column); // this is the inside.

			m_radUseNearest.isSelected();
			boolean square = m_radInverseSquare.isSelected();
			boolean fourth = m_radInverseFourth.isSelected();

			// The text is parsed with 1000, 10 and 100000 supplied alongside it; the resulting
			// distance becomes rad, squared and raised to the fourth for the weights.
			double rad = Tools_Widget.extractDouble(m_txtRadius, 1000.0, 10.0, 100000.0);
			
			double rad2 = rad * rad;
			double rad4 = rad2 * rad2;

			for (int r = 0; r < table.row_count(); r++)
			{
				// Updates every tenth row and repaints at once, because this loop runs inside the
				// button's action handler and Swing would otherwise not repaint until it returns.
				if ((m_count % 10) == 0)
				{
					m_progress.setValue(m_count);
					m_progress.paintImmediately(0, 0, 600, 44);
				}
				m_count++;
				
				double minDist = Double.MAX_VALUE;
				double bestValue = 0;

				double sum1 = 0;
				// The tiny starting weight keeps the division defined when no point is found: 0 /
				// 1e-60 gives 0.
				double sum2 = 1.0e-60;

				double x = table.getDouble(r, indexX);
				double y = table.getDouble(r, indexY);
				
				// Same cell mapping as populateHash, so the row's cell matches the cells its
				// neighbours were stored under.
				int ix = (int)(x / radius);
				int iy = (int)(y / radius);
				
				// widen the search window until enough neighbours are found
				boolean keepGoing = true;
				// The first pass covers a 5 by 5 block of cells centred on the row's cell; each
				// further pass grows it by one cell on every side.
				int d = 2;
				while (keepGoing)
				{
					keepGoing = false;
					int num = 0;

					// Each pass starts its sums again, because a wider block revisits the cells
					// already summed.
					minDist = Double.MAX_VALUE;
					bestValue = 0;

					sum1 = 0;
					sum2 = 1.0e-60;

					for (int ix1 = ix - d; ix1 <= ix + d; ix1++)
						for (int iy1 = iy - d; iy1 <= iy + d; iy1++)
							if (m_hash.containsKey(ix1, iy1))
							{
								ArrayList<Entry> list = m_hash.get(ix1, iy1);
								
								for (Entry e : list)
								{
									num++;
									double dx = x - e.X;
									double dy = y - e.Y;

									double dist = dx * dx + dy * dy;

									double v = e.V;

									// dist is the squared distance, which orders neighbours the
									// same way as the true distance and avoids a square root.
									if (dist < minDist)
									{
										minDist = dist;
										bestValue = v;
									}

									double w = 1;

									// With rad = 1000, a point 1000 away has dist = 1e6 and weight
									// 0.5, and one 2000 away gets 0.2; the fourth-power weight
									// gives 0.5 and 1/17 for the same points.
									if (square)
										w = rad2 / (rad2 + dist);

									if (fourth)
										w = rad4 / (rad4 + dist * dist);

									sum1 += w * v;
									sum2 += w;
									
									num++;
								}
							}
					
					// Widening stops once the counter reaches 500, or once every stored point has
					// been counted (each point adds 2).
					keepGoing = (num < 500) && (num < 2 * m_hashCount);
					// If the hash is empty, 2 * m_hashCount is 0, so the loop ends after one pass
					// and the row gets 0.
					d++;
				}

				// For nearest mode bestValue keeps the closest point's value; otherwise it is
				// replaced by the weighted mean.
				if (square)
					bestValue = sum1 / sum2;

				if (fourth)
					bestValue = sum1 / sum2;

				// Every target row is written, killed or not; only source rows are filtered by
				// Killed.
				table.putDouble(r, indexV, bestValue);
			}

			// Writes the whole column after its table is done, so each target table is stored
			// separately.
			database().writeColumnContentsToDatabase(table, column);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Full-scan pass used for small jobs: for each target row it visits every live row of each
	 * non-null source table, tracking the nearest value and the weighted sums exactly as the hash
	 * pass does.
	 */
	protected void interpolateTable(Table_Abstract table, Table_Abstract shotTableOther, Table_Abstract recTableOther)
	{
		try
		{
			String otherColumn = m_cmbOtherColumn.getSelectedString();
			String column = m_cmbColumn.getSelectedString();

			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing"); 

			int indexV = table.column_indexOfColumn(column); // this is the inside.

			m_radUseNearest.isSelected();
			boolean square = m_radInverseSquare.isSelected();
			boolean fourth = m_radInverseFourth.isSelected();

			double rad = Tools_Widget.extractDouble(m_txtRadius, 1000.0, 10.0, 100000.0);

			double rad2 = rad * rad;
			double rad4 = rad2 * rad2;

			for (int r = 0; r < table.row_count(); r++)
			{
				if ((m_count % 10) == 0)
				{
					m_progress.setValue(m_count);
					m_progress.paintImmediately(0, 0, 600, 44);
				}
				m_count++;
				
				double minDist = Double.MAX_VALUE;
				double bestValue = 0;

				double sum1 = 0;
				double sum2 = 1.0e-60;

				double x = table.getDouble(r, indexX);
				double y = table.getDouble(r, indexY);

				// Column indices are looked up again for every target row; the source tables do
				// not change during the loop.
				if (recTableOther != null)
				{
					int indexX2 = recTableOther.column_indexOfColumn("Easting");
					int indexY2 = recTableOther.column_indexOfColumn("Northing"); 

					int indexV2 = recTableOther.column_indexOfColumn(otherColumn); // this is the outside.

					int indexKilled = recTableOther.column_indexOfColumn("Killed");

					for (int row = 0; row < recTableOther.row_count(); row++)
					{
						// Killed source rows take no part in either the nearest search or the
						// sums.
						boolean killed = recTableOther.getBool(row, indexKilled);
						
						if (!killed)
						{
							double dx = x - recTableOther.getDouble(row, indexX2);
							double dy = y - recTableOther.getDouble(row, indexY2);

							double dist = dx * dx + dy * dy;

							double v = recTableOther.getDouble(row, indexV2);

							if (dist < minDist)
							{
								minDist = dist;
								bestValue = v;
							}

							double w = 1;

							if (square)
								w = rad2 / (rad2 + dist);

							if (fourth)
								w = rad4 / (rad4 + dist * dist);

							sum1 += w * v;
							sum2 += w;
						}
					}
				}

				if (shotTableOther != null)
				{
					int indexX2 = shotTableOther.column_indexOfColumn("Easting");
					int indexY2 = shotTableOther.column_indexOfColumn("Northing"); 

					int indexV2 = shotTableOther.column_indexOfColumn(otherColumn); // this is the outside.

					int indexKilled = shotTableOther.column_indexOfColumn("Killed");
					
					for (int row = 0; row < shotTableOther.row_count(); row++)
					{
						boolean killed = shotTableOther.getBool(row, indexKilled);
						
						if (!killed)
						{
							double dx = x - shotTableOther.getDouble(row, indexX2);
							double dy = y - shotTableOther.getDouble(row, indexY2);
	
							double dist = dx * dx + dy * dy;
	
							double v = shotTableOther.getDouble(row, indexV2);
	
							if (dist < minDist)
							{
								minDist = dist;
								bestValue = v;
							}
	
							double w = 1;

							if (square)
								w = rad2 / (rad2 + dist);

							if (fourth)
								w = rad4 / (rad4 + dist * dist);
							
							sum1 += w * v;
							sum2 += w;
						}
					}
				}

				// With both sources unticked, no point is summed and every row receives 0 in any
				// mode.
				if (square)
					bestValue = sum1 / sum2;

				if (fourth)
					bestValue = sum1 / sum2;

				table.putDouble(r, indexV, bestValue);
			}

			database().writeColumnContentsToDatabase(table, column);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Fills the target column combo from the current project's database according to which target
	 * boxes are ticked; with neither ticked the combo gets an empty list.
	 */
	protected void reloadColumns()
	{
		try
		{
			IDatabaseConnection db = database();

			ArrayList<String> list = new ArrayList<>();

			if (m_chkModifyReceiver.isSelected() && m_chkModifySource.isSelected())
				list = db.listOfColumnNames("Shot", "Receiver");

			if (m_chkModifyReceiver.isSelected() && !m_chkModifySource.isSelected())
				list = db.listOfColumnNames("Receiver");

			if (!m_chkModifyReceiver.isSelected() && m_chkModifySource.isSelected())
				list = db.listOfColumnNames("Shot");

			m_cmbColumn.setStringArray(list);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Same logic as reloadColumns, applied to the other project's database and the source
	 * checkboxes.
	 */
	protected void reloadOtherColumns()
	{
		try
		{
			IDatabaseConnection db = getDB();

			ArrayList<String> list = new ArrayList<>();

			if (m_chkUseOtherReceiver.isSelected() && m_chkUseOtherSource.isSelected())
				list = db.listOfColumnNames("Shot", "Receiver");

			if (m_chkUseOtherReceiver.isSelected() && !m_chkUseOtherSource.isSelected())
				list = db.listOfColumnNames("Receiver");

			if (!m_chkUseOtherReceiver.isSelected() && m_chkUseOtherSource.isSelected())
				list = db.listOfColumnNames("Shot");

			m_cmbOtherColumn.setStringArray(list);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Lists the subdirectories of the chosen project's Versions folder as versions, then reloads
	 * the source columns for the newly selected version.
	 */
	protected void reloadVersions()
	{
		try
		{
			String projectsPath = SharedApplicationData.staticsProjectPath();

			String selected = m_cmbOtherProject.getSelectedString();

			String fullProjectPath = projectsPath + "/" + selected;
			String versionContainerPath = fullProjectPath + "/Versions";

			ArrayList<String> versions = Tools_FileSystem.subdirectories(versionContainerPath, false);
			
			m_cmbOtherVersion.setStringArray(versions);
			
			// Needed because a new version list changes which database getDB opens.
			reloadOtherColumns();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Lists the other projects: each subdirectory of the projects folder that holds a
	 * ProjectDescription.xml and whose name differs from the current project's, ignoring case.
	 */
	protected void reloadProjects()
	{
		try
		{
			String currentProject = RefractionStaticsProject.singleton().name();

			String projectsPath = SharedApplicationData.staticsProjectPath();

			ArrayList<String> projects = new ArrayList<String>();

			ArrayList<String> subdirs = Tools_FileSystem.subdirectories(projectsPath, false);

			for (String subdir : subdirs)
			{
				boolean sameProject = subdir.equalsIgnoreCase(currentProject);

				String fullProjectPath = projectsPath + "/" + subdir;
				String descFileName = fullProjectPath + "/ProjectDescription.xml";

				// The case-insensitive test keeps the open project out of the list even when its
				// folder name differs in letter case.
				if (!sameProject && Tools_FileSystem.exists_file(descFileName))
					projects.add(subdir);
			}
			m_cmbOtherProject.setStringArray(projects);

			reloadVersions();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Refreshes every list before showing the modal dialog, so projects created since the last
	 * opening appear.
	 */
	public void showDialog()
	{
		try
		{
			try
			{
				reloadProjects();
				reloadColumns();
			}
			catch (Exception error)
			{
				// failures while filling the lists are ignored
			}
			
			setVisible(true);
			requestFocus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Current project's geometry database; any exception is reported and null returned.
	 */
	protected IDatabaseConnection database()
	{
		try
		{
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return null;
	}

	/**
	 * Only project and version changes trigger reloads; a change of the source column combo needs
	 * no work here.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_cmbOtherProject)
			{
				reloadVersions();
				return;
			}

			if (sender == m_cmbOtherVersion)
			{ reloadOtherColumns(); return; }
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{		
	}

	/**
	 * Every action first refreshes the Import button and radius field states, then dispatches on
	 * the source.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// ok1 needs a target table and ok2 a source table; without both an import would have
			// nothing to read or nothing to change.
			boolean ok1 = m_chkModifyReceiver.isSelected() || m_chkModifySource.isSelected();
			boolean ok2 = m_chkUseOtherReceiver.isSelected() || m_chkUseOtherSource.isSelected();

			m_btnInterpolate.setEnabled(ok2 && ok1);

			// The radius matters only to the weighted methods, so it is locked while nearest-value
			// is chosen.
			m_txtRadius.setEnabled(!m_radUseNearest.isSelected());
		
			if ((e.getSource() == m_chkModifyReceiver) || (e.getSource() == m_chkModifySource))
			{
				reloadColumns();
				return;
			}

			if ((e.getSource() == m_chkUseOtherReceiver) || (e.getSource() == m_chkUseOtherSource))
			{
				reloadOtherColumns();
				return;
			}

			if (e.getSource() == m_btnInterpolate)
			{
				interpolate();
				return;
			}

			if (e.getSource() != m_btnCancel)
				return;

			// Close disposes the dialog, while the window's own close button only hides it because
			// of HIDE_ON_CLOSE.
			dispose();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
