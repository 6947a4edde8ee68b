/*
 * Provides a wizard page for computing refraction statics from the project's hybrid model grids.
 * The user names a statics column, picks intermediate and final datum methods and a replacement
 * velocity, and presses the button. checkName validates the name and stores the resulting column
 * name in m_columnName. computeStatics, interpolateBad, addToGrid and getFromGrid all read that
 * column name. computeStatics computes a static for each shot and then each receiver and marks
 * killed rows with -9999. interpolateBad then fills marked rows from a grid interpolated from the
 * valid values, and the finished columns are written to the geometry database.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.HybridGLI.HybridGliData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HybridStaticsWidget extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage, DocumentListener, GenericObjectListener.Listener {

	/**
	 * Each Description string is both an item of m_comboIntMethod and the card name in
	 * m_intMainPanel. This lets the selected combo text be passed straight to CardLayout.show, and
	 * lets getIntDatumGrid identify the method by comparing text.
	 */
	protected enum IntermediateDatumEnum {
		FixedElevation ("Intermediate datum at a constant elevation"),
		FixedDepth ("Intermediate datum at a fixed depth below the surface"),
		RefractorSurface ("Intermediate datum at a refractor surface"),		
		NotUsed ("Intermediate datum not used");

		public final String Description;
		private IntermediateDatumEnum(String description) {
			Description = description;
		}
	}

	/**
	 * Descriptions serve as both the m_combo items and the m_mainPanel card names.
	 * getFinalDatumGrid matches the selected item against FixedElevation's text, ignoring case.
	 */
	protected enum FinalDatumEnum {
		FixedElevation ("Final datum at a constant elevation"),
		FixedDepth ("Final datum at a fixed depth below the surface"),
		NotUsed ("Final datum not used");
		
		public final String Description;
		private FinalDatumEnum(String description) {
			Description = description;
		}
	}
	
	protected JTextField m_txtName = new JTextField("HybridVersion1");
	protected JLabel m_messageLabel = new JLabel("");
	protected JCheckBox m_checkName = new JCheckBox("Overwrite existing statics values");
	protected Color m_darkYellow = new Color(150, 150, 0);
	/**
	 * Holds "STATICS_" plus the typed name only while checkName accepts it; otherwise it is empty.
	 * The compute and interpolation methods use it as the column to write and read.
	 */
	protected String m_columnName = "";
	protected IntermediateDatumEnum m_intDatum = IntermediateDatumEnum.FixedElevation;
	protected JComboBox<String> m_comboIntMethod = new JComboBox<String>();
	protected JPanel m_intMainPanel = new JPanel();
	protected CardLayout m_intCardLayout = new CardLayout();
	protected GridLayoutWidget m_intRefractorGrid;
	protected JCheckBox m_intRefractorSmoothCheck = new JCheckBox("Smooth refractor surface");
	protected JTextField m_intRefractorSmoothRadiusText = new JTextField("Only used if smoothing");
	protected JTextField m_intRefractorMoveDistanceText = new JTextField("Only used if smoothing");
	/**
	 * True while the smoothing text fields show numbers rather than the placeholder text.
	 * actionPerformed reads the fields back into the two Intermediate_ values only in that state.
	 */
	protected boolean m_hasNumbers = false;
	protected LinearLayoutWidget m_intFixedDepthWidget;
	protected JTextField m_intFixedDepthText = new JTextField("200");
	protected LinearLayoutWidget m_intFixedElevWidget;
	protected JTextField m_fintFxedElevText = new JTextField("1000");
	/**
	 * Remembers the smoothing radius and downward shift while the checkbox is off, so the numbers
	 * reappear when it is turned back on.
	 */
	protected double Intermediate_SmoothRadius = 500;
	protected double Intermediate_DownwardDistance = 100;
	protected FinalDatumEnum m_finalDatum = FinalDatumEnum.FixedElevation;
	protected JComboBox<String> m_combo;
	protected JPanel m_mainPanel = new JPanel();
	protected CardLayout m_cardLayout = new CardLayout();
	protected JCheckBox m_zeroMeanCheck = new JCheckBox("Force final static field to be zero-mean");
	protected JTextField m_repVelText;
	protected LinearLayoutWidget m_fixedDepthWidget;
	protected JTextField m_fixedDepthText = new JTextField("200");
	protected LinearLayoutWidget m_fixedElevWidget;
	protected JTextField m_fixedElevText = new JTextField("1000");
	protected JTable m_rangeTable = new JTable();
	/**
	 * Wraps the hybrid data's model range table once, at construction. handleGenericObjectListener
	 * reattaches this same instance when the model reports a change.
	 */
	protected Table_SimpleModel m_rangeTableModel;
	protected JCheckBox m_chkResid = new JCheckBox("Add residual raypath correction");
	protected JButton m_btnStatics;
	
	public HybridStaticsWidget() {
		// Builds the page top to bottom: the range table, name controls, intermediate datum cards,
		// final datum cards, residual checkbox and compute button. Any exception during
		// construction is logged, and the page is left partly built.
		super(Direction.Vertical, 3, null);

		try {			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			LinearLayoutWidget sub;
			
			sub = createVertical(4, "Model ranges", 0);
			
			m_rangeTable.setShowGrid(true);
			m_rangeTable.setGridColor(Color.LIGHT_GRAY);
			m_rangeTableModel = new Table_SimpleModel(project.hybridGliData().getModelRangeTable());
			
			m_rangeTable.setModel(m_rangeTableModel);

			sub.addComponent(new JScrollPane(m_rangeTable), 11);
			sub.setMinimumSize(new Dimension(200, 170));

			// name controls
			sub = createVertical(0, "Name of the statics field", 0);
			sub.addComponent(m_txtName, 0);
			sub.addComponent(m_messageLabel, 0);
			sub.addComponent(m_checkName, 0);
			m_txtName.getDocument().addDocumentListener(this);
			m_checkName.setSelected(false);
			m_checkName.addActionListener(this);
			
			// list of intermediate datum methods
			sub = createVertical(0, "Intermediate datum", 0);
			m_intMainPanel.setLayout(m_intCardLayout);
			
			m_intRefractorGrid = new GridLayoutWidget(0, null);
			m_intFixedDepthWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_intFixedElevWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			
			// fixed depth 
			m_intFixedDepthText = m_intFixedDepthWidget.createSubTextField("Fixed depth (ft/m)", "200", null);
			m_intFixedDepthWidget.addStretch(10);

			// fixed elev
			m_fintFxedElevText = m_intFixedElevWidget.createSubTextField("Fixed Elevation (ft/m)", "0", null);
			m_intFixedElevWidget.addStretch(10);

			// refractor surface
			int row = 0;
			m_intRefractorGrid.addSimple(row++, new JLabel(" "), m_intRefractorSmoothCheck);
			m_intRefractorGrid.addSimple(row++, new JLabel("Smooth radius"), m_intRefractorSmoothRadiusText);
			m_intRefractorGrid.addSimple(row++, new JLabel("Downward shift"), m_intRefractorMoveDistanceText);
			m_intRefractorGrid.addComponent(new JLabel(""), row, 0, 5, 5);
			m_intRefractorSmoothCheck.setSelected(false);
			m_intRefractorSmoothCheck.addActionListener(this);
			// Both smoothing fields start disabled because the checkbox starts unchecked.
			// actionPerformed keeps their enabled state matched to the checkbox.
			m_intRefractorSmoothRadiusText.setEnabled(m_intRefractorSmoothCheck.isSelected());
			m_intRefractorMoveDistanceText.setEnabled(m_intRefractorSmoothCheck.isSelected());

			sub.addComponent(m_comboIntMethod, 10);
			
			for (IntermediateDatumEnum ide : IntermediateDatumEnum.values()) m_comboIntMethod.addItem(ide.Description);
			m_comboIntMethod.setSelectedIndex(0);
			// The listener is attached after the initial selection, so filling and selecting the
			// combo fires no card switch. The card is shown explicitly below instead.
			m_comboIntMethod.addItemListener(this);

			m_intMainPanel.add(new JPanel(), IntermediateDatumEnum.NotUsed.Description);
			m_intMainPanel.add(m_intFixedElevWidget, IntermediateDatumEnum.FixedElevation.Description);
			m_intMainPanel.add(m_intFixedDepthWidget, IntermediateDatumEnum.FixedDepth.Description);
			m_intMainPanel.add(m_intRefractorGrid, IntermediateDatumEnum.RefractorSurface.Description);
			sub.addComponent(m_intMainPanel, 10);
			// Shows the card whose name equals the selected description. With index 0 selected,
			// that is the fixed elevation card.
			m_intCardLayout.show(m_intMainPanel, (String)m_comboIntMethod.getSelectedItem());
			sub.setMinimumSize(new Dimension(200, 180));

			// list of final datum methods
			sub = createVertical(0, "Final datum", 0);
			m_mainPanel.setLayout(m_cardLayout);
			m_fixedDepthWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_fixedElevWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			
			// fixed depth 
			m_fixedDepthText = m_fixedDepthWidget.createSubTextField("Fixed depth (ft/m)", "200", null);
			m_fixedDepthWidget.addStretch(10);

			// fixed elev
			m_fixedElevText = m_fixedElevWidget.createSubTextField("Fixed Elevation (ft/m)", "0", null);
			m_fixedElevWidget.addStretch(10);
			
			// replacement velocity
			m_repVelText = sub.createSubTextField("Replacement velocity", "1000", null);			
			sub.addComponent(m_zeroMeanCheck, 0);			

			// The page is registered as item listener when the combo is created. itemStateChanged
			// switches m_mainPanel's card whenever this combo's selection changes.
			m_combo = sub.createSubComboBox("Datum specification:", this);
			for (FinalDatumEnum ide : FinalDatumEnum.values()) m_combo.addItem(ide.Description);
			m_combo.setSelectedIndex(0);
			m_mainPanel.add(new JPanel(), FinalDatumEnum.NotUsed.Description);
			m_mainPanel.add(m_fixedElevWidget, FinalDatumEnum.FixedElevation.Description);
			m_mainPanel.add(m_fixedDepthWidget, FinalDatumEnum.FixedDepth.Description);
			sub.addComponent(m_mainPanel, 10);
			m_cardLayout.show(m_mainPanel, (String)m_combo.getSelectedItem());
						
			createGapLabel(20);
			addComponent(m_chkResid, 0);
			createGapLabel(20);
			
			// create statics button
			m_btnStatics = createButton("Compute static", this, 0);
			addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
			HybridGliData model = RefractionStaticsProject.singleton().hybridGliData();
			// Subscribes to the hybrid data's messages, so range table changes reach
			// handleGenericObjectListener.
			model.listener().addListener(this);
						// Runs last because checkName enables or disables m_btnStatics, which is
						// created just above. It also sets the initial message and column name for
						// the default name "HybridVersion1".
						checkName();
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void handleGenericObjectListener(Object sender, Object data) {
		// this function handles generic object messages, At this time they can be
		// either over the data or over the view
		try {
			String msg = null;
			// Only String payloads are treated as message names; any other data leaves msg null.
			if (data != null && (data instanceof String)) msg = (String)data;

			HybridGliData model = RefractionStaticsProject.singleton().hybridGliData();

			// check of things changed on the model
			if (sender == model){
				// Reattaches the range table's existing model after the model reports its range
				// table modified. Messages from any other sender fall through and are ignored.
				if (msg != null && msg.equalsIgnoreCase("ModelRangeTableModified"))	{
					m_rangeTable.setModel(m_rangeTableModel);
				}				
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void dialogJustOpened() {
	}	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected Grid3D getFinalDatumGrid() {
		try {
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			String method = m_combo.getSelectedItem().toString();
			// Only the fixed elevation method builds a grid. Fixed depth and not used both return
			// null.
			if (! method.equalsIgnoreCase(FinalDatumEnum.FixedElevation.Description)) return null;

			// Creates a project grid and fills every cell with the entered elevation.
			// getNearestValue therefore returns that constant at any shot or receiver position.
			Grid3D grid = project.getEmptyGrid3D(200, 300, 300);
			float v = (float)Tools_Widget.extractDouble(m_fixedElevText, 0.0, -100000, 100000);
			grid.setValue(v);
			
			return grid;			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}		
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected Grid3D getIntDatumGrid() {
		try {
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			String method = m_comboIntMethod.getSelectedItem().toString();
			// Mirrors getFinalDatumGrid for the intermediate datum: only FixedElevation yields a
			// constant grid, and every other choice returns null.
			if (! method.equalsIgnoreCase(IntermediateDatumEnum.FixedElevation.Description)) return null;

			Grid3D grid = project.getEmptyGrid3D(200, 300, 300);
			float v = (float)Tools_Widget.extractDouble(m_fintFxedElevText, 0.0, -100000, 100000);
			grid.setValue(v);
			
			return grid;			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}		
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void computeStatics() {
		try {
			// Re-validates the name first, so m_columnName is non-empty for everything that
			// follows.
			if (!checkName()) {
				JOptionPane.showMessageDialog(null, "Column name not valid", "Cannot create statics", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			Grid3D finalDatumGrid = getFinalDatumGrid();
			Grid3D intDatumGrid = getIntDatumGrid();
			// The weathering velocity, refractor velocity and refractor elevation grids are
			// fetched by name from the hybrid data. Each station is sampled at its nearest grid
			// value.
			Grid3D v0Grid = project.hybridGliData().getGrid("WeatheringVelocity");
			Grid3D v1Grid = project.hybridGliData().getGrid("FirstRefractorVelocity");
			Grid3D z1Grid = project.hybridGliData().getGrid("FirstRefractorElevation");			
			double vRep = Tools_Widget.extractDouble(m_repVelText, 8000, 1000, 25000);

			// Pass 0 handles shots and pass 1 handles receivers. Shot tables, hash and ID column
			// are set first, and the receiver pass overrides them.
			for (int t=0; t<=1; t++)
			{
				Table_Abstract table = project.shotTable();
				int indexID = table.column_indexOfColumn("ShotID");
				Table_Abstract tableHybrid = project.hybridGliData().shotTable();
				HashMap_Integer hash = project.hybridGliData().shotHash();
				int colResid = tableHybrid.column_indexOfColumn("Residual");
				
				if (t == 1) {
					table = project.receiverTable();
					indexID = table.column_indexOfColumn("ReceiverID");
					tableHybrid = project.hybridGliData().recTable();
					hash = project.hybridGliData().recHash();
					colResid = tableHybrid.column_indexOfColumn("Residual");
				}
				
				int indexX = table.column_indexOfColumn("Easting");
				int indexY = table.column_indexOfColumn("Northing");
				int indexZ = table.column_indexOfColumn("Elevation");
				// Every pass appends the statics column to the project table. indexStatic is where
				// each row's result, or the -9999 marker, is stored.
				int indexStatic = table.column_append(m_columnName, DataType.Double);
				int indexKilled = table.column_indexOfColumn("Killed");
				
				for (int row=0; row<table.row_count(); row++)
				{
					// Killed stations get -9999 instead of a computed static. Because this is
					// below -1000, getFromGrid later fills these rows from the interpolated grid.
					if (table.getBool(row, indexKilled)) {
						table.putDouble(row, indexStatic, -9999);
						continue;
					}
	
					double x = table.getDouble(row, indexX);
					double y = table.getDouble(row, indexY);
					double z = table.getDouble(row, indexZ);
							
					double z1 = z1Grid.getNearestValue(x, y);
					double v1 = v1Grid.getNearestValue(x, y);
					double v0 = v0Grid.getNearestValue(x, y);
					double zInt = intDatumGrid.getNearestValue(x, y);
					double zFinal = finalDatumGrid.getNearestValue(x, y);
						
					// compute datum static & elevation static
					double t2 = (zFinal - zInt) / vRep;
					double t1 = 0;
					
					// t1 is the time from the station down to the intermediate datum. It uses v0
					// above the refractor and v1 below it. Example: z=1100, z1=1000, zInt=900,
					// v0=500, v1=2000 gives t1 = 100/500 + 100/2000 = 0.25. If the datum is above
					// the refractor and the station is below it, none of the three cases applies
					// and t1 stays 0.
					if (zInt <= z1 && z >= z1) t1 = (z-z1) / v0 + (z1-zInt) / v1;
					if (zInt <= z1 && z <= z1) t1 = (z-zInt) / v1;
					if (zInt >= z1 && z >= z1) t1 = (z-zInt) / v0;
					
					// Scales the time difference by 1000. Continuing the example with zFinal=1000
					// and vRep=2000: t2 = 100/2000 = 0.05, so stat = 1000 × (0.05 − 0.25) = −200.
					double stat = 1000.0 * (t2 - t1);
					
					// check for residual correction
					if (m_chkResid.isSelected()) {
						int id = table.getInt(row, indexID);
						// Only stations present in the hybrid hash have a residual; others keep
						// the uncorrected static.
						if (hash.containsKey(id)) {
							int rowHybrid = hash.get(id);
							double residual = tableHybrid.getDouble(rowHybrid, colResid);
							double pathCorrection = 1;
							// Scales the residual by the cosine of the angle whose sine is v0/v1.
							// Example: v0=500 and v1=1000 give asin(0.5) = 30°, so the factor is
							// about 0.866. When v0 ≥ v1 the residual is subtracted unscaled.
							if (v0 < v1) pathCorrection = Math.cos(Math.asin(v0 / v1));
							stat -= pathCorrection * residual; 
						}
					}

					// store the combined statics
					table.putDouble(row, indexStatic, stat);
				}
			}
			
			// interpolate for shot, rec if they are not on the model bounds
			interpolateBad();
			
			// Zero-meaning runs after interpolation, so the values filled into killed rows are
			// already in the column when it is called.
			if (m_zeroMeanCheck.isSelected()) Tools_RefractionStaticsProject.convertToZeroMean(m_columnName);

			// save the statics columns in the database
			project.geometryDatabase().writeColumnContentsToDatabase(project.receiverTable(), m_columnName);
			// Receivers are written first, then shots, each under the same column name.
			project.geometryDatabase().writeColumnContentsToDatabase(project.shotTable(), m_columnName);
			
			
		} catch (Exception error) {	
			ExceptionMonitor.add(error);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void interpolateBad()	{
		try	{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			// The wait cursor is reset on the early return below, and again by the separate try
			// block after this one. That second block also runs when an exception is logged here.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			Grid3D grid = project.getSmootherGrid();
			grid.interp_Prep();
			// Clears the smoother grid's accumulators before new values are added, so each call
			// starts fresh.
			grid.interp_ZeroArrays();
			
			int num = 0;
			num += addToGrid(project.receiverTable(), grid);
			num += addToGrid(project.shotTable(), grid);			
			// With no valid statics on either table there is nothing to interpolate from, so the
			// -9999 markers stay in place.
			if (num < 1) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
			}
			
			// interp and add to statics grid
			grid.interp_Finish(5);
			// Fills only rows still below -1000, so computed statics are left unchanged.
			getFromGrid(project.receiverTable(), grid);
			getFromGrid(project.shotTable(), grid);

		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}

		try	{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected void getFromGrid(Table_Abstract table, Grid3D grid) {
		try {			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");		
			int index = table.column_indexOfColumn(m_columnName);
			for (int row=0; row<table.row_count(); row++) {				
				double v = table.getDouble(row, index);
				// Any value below -1000 counts as missing here, not only the -9999 marker. Such a
				// row is replaced by the nearest interpolated grid value at its position.
				if (v < -1000) {
					double x = table.getDouble(row, indexX);
					double y = table.getDouble(row, indexY);
					float v1 = grid.getNearestValue(x, y);
					table.putDouble(row, index, v1);
				}
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected int addToGrid(Table_Abstract table, Grid3D grid) {
		try {			
			int num = 0;
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");		
			int index = table.column_indexOfColumn(m_columnName);
			for (int row=0; row<table.row_count(); row++) {				
				double v = table.getDouble(row, index);
				// Uses the exact complement of getFromGrid's test, so every row either feeds the
				// interpolation or is filled by it. Each added value has weight 1. The return
				// value counts the rows added, and is 0 on any exception.
				if (v >= -1000) {
					double x = table.getDouble(row, indexX);
					double y = table.getDouble(row, indexY);
					grid.interp_Add(x, y, (float) v, 1);
					num++;
				}
			}
			return num;			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 0;
		}		
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The compute button returns at once. Every other source falls through to the checks
			// below.
			if (e.getSource() == m_btnStatics) {
				computeStatics();
				return;
			}
			
			if (e.getSource() == m_checkName) {
				// Toggling the overwrite checkbox can turn an existing column name from rejected
				// into accepted, or back again.
				checkName();
			}
			
			if (e.getSource() == m_intRefractorSmoothCheck) {
				// Saves the numbers typed while smoothing was on before the text is replaced.
				// Example: with 750 typed in the radius field, unchecking stores 750, and
				// rechecking shows "750.0".
				if (m_hasNumbers) {
					Intermediate_SmoothRadius = Tools_Widget.extractDouble(m_intRefractorSmoothRadiusText, 100, 1, 999999);
					Intermediate_DownwardDistance = Tools_Widget.extractDouble(m_intRefractorMoveDistanceText, 0, -9999, 999999);
				}

				if (!m_intRefractorSmoothCheck.isSelected()) {
					m_intRefractorSmoothRadiusText.setText("Only used if smoothing");
					m_intRefractorMoveDistanceText.setText("Only used if smoothing");
					m_hasNumbers = false;
				} else {
					m_intRefractorSmoothRadiusText.setText(Double.toString(Intermediate_SmoothRadius));
					m_intRefractorMoveDistanceText.setText(Double.toString(Intermediate_DownwardDistance));
					m_hasNumbers = true;
				}
				m_intRefractorSmoothRadiusText.setEnabled(m_intRefractorSmoothCheck.isSelected());
				m_intRefractorMoveDistanceText.setEnabled(m_intRefractorSmoothCheck.isSelected());
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			// Both combos share this handler. The selected description is the card name, so
			// showing it switches to the matching panel.
			if (e.getSource() == m_combo) m_cardLayout.show(m_mainPanel, (String)m_combo.getSelectedItem());			
			if (e.getSource() == m_comboIntMethod) m_intCardLayout.show(m_intMainPanel, (String)m_comboIntMethod.getSelectedItem());			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public GenericObjectListener listener() {
		// The page exposes no listener of its own to the wizard.
		return null;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean okayToGoToNextPage() {
		// Leaving the page re-runs the name check, which also refreshes the message and the button
		// state.
		return checkName();		
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void leavingPage() {		
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void activatePage() {		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected boolean checkName() {
		try {
			// Starts from rejected: the button is disabled and the column name cleared. Only the
			// two accepting paths below restore them, so the two always agree.
			m_btnStatics.setEnabled(false);
			m_columnName = "";
			String name = m_txtName.getText();
			m_messageLabel.setText("");
			
			if (name.length() < 3) {
				m_messageLabel.setForeground(Color.red);				
				m_messageLabel.setText("Name must have at least 3 characters");								
				return false;
			}

			// Rejects names that fail the alphanumeric test with these options; the message names
			// spaces and special characters as the cause.
			if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
				m_messageLabel.setForeground(Color.red);				
				m_messageLabel.setText("Spaces and special characters not allowed");								
				return false;
			}
			
			// The typed name gets the "STATICS_" prefix. For example, "HybridVersion1" becomes
			// column "STATICS_HybridVersion1".
			String column = "STATICS_" + name;
			boolean exists = Tools_RefractionStaticsProject.columnExists(column, true, true);
			if (exists) {
				// An existing column is accepted only when overwrite is checked, with a dark
				// yellow warning. Otherwise it is rejected in red.
				if (m_checkName.isSelected()) {
					m_columnName = column;
					m_messageLabel.setForeground(m_darkYellow);
					m_messageLabel.setText(String.format("Statics values in %s will be overwritten", column));
					m_btnStatics.setEnabled(true);
					return true;
				}
				
				m_messageLabel.setForeground(Color.red);
				m_messageLabel.setText(String.format("Statics column %s already exists", column));
				return false;
			}
			
			// it is good to go
			m_columnName = column;
			m_messageLabel.setForeground(Color.blue);
			m_messageLabel.setText(String.format("Statics written to column %s", column));
			m_btnStatics.setEnabled(true);
			
			return true;
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return false;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void insertUpdate(DocumentEvent e) {
		try {
			// Each edit to the name field re-runs the check, so the message and button follow the
			// text as it is typed.
			checkName();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void removeUpdate(DocumentEvent e) {
		try {
			checkName();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void changedUpdate(DocumentEvent e) {
		try {
			checkName();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}	
}
