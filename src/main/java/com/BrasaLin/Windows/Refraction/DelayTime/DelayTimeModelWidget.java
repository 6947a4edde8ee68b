/*
 * Builds a two-tab Swing panel for viewing and editing a delay-time refraction model stored in the
 * project's shot and receiver tables. The first tab maps shot and receiver positions, colored by a
 * chosen database column or by a computed layer thickness, optionally interpolated to a grid and
 * overlaid with delay-time anisotropy sticks; the second tab lists the saved model history.
 * Button, combo and check-box events arrive in actionPerformed, itemStateChanged and
 * handlePopupMenuButton, which either redraw through reloadPlot or run model-changing actions.
 * Those actions apply DelayTimeModel operations, reload the columns and the plot, and append to
 * the saved history. Messenger broadcasts about columns, project version or the project polygon
 * also trigger reloads, and reloadMouse rebuilds the map's mouse handling from the selected
 * MouseMode.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_SegyModelExport;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAnisotropy;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_ColorHistogramWidget;
import com.BrasaLin.Windows.Java2D.Java2D_PointSymbol_ComboBox;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_DelayTimeAnisotropy;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Followup;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_ModMethod;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_SelectAttribute;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_ComputationMethod;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Final;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Intermediate;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Name;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Shift;
import com.BrasaLin.Windows.Refraction.ElevationStaticsDialog;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel is its own listener for every control it creates, so each handler first identifies the
 * event source by reference before choosing a reload or an action.
 */
public class DelayTimeModelWidget extends JTabbedPane implements
		ActionListener, Messenger.Listener, PopupMenuButton.Listener,
		GenericObjectListener.Listener, ItemListener, ChangeListener,
		ISaveableFrame, Java2D_Widget.Listener {
	
	@Override
	public String TAB_NAME() {
		return "com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelWidget";
	}

	@Override
	public String TAB_LABEL() {
		return "Model";
	}

	@Override
	public String TAB_DESCRIPTION() {
		return "Delay time model";
	}

	@Override
	public boolean TAB_UNIQUE() {
		return true;
	}
	
	/**
	 * Both the project and its delay-time data are fetched once in the constructor and reused by
	 * the model actions; reloadHistory and loadAnisSticks fetch the singletons again instead.
	 */
	protected RefractionStaticsProject m_project;
	protected DelayTimeData m_delayTimeData;

	/**
	 * The option strings below are both the popup menu text and the key that handlePopupMenuButton
	 * matches, so editing one changes the label and the dispatch together.
	 */
	protected PopupMenuButton m_shortcutsButton;
	protected String m_strShortcutV0 = "Set weathering velocity to a constant";
	protected String m_strShortcutPercent = "Set weathering velocity to a percent of the refractor velocity";
	protected String m_strShortcutFlat = "Set the refractor elevation to a constant";

	/**
	 * Holds the two recompute options; the string fields below are matched case-insensitively in
	 * handlePopupMenuButton.
	 */
	protected PopupMenuButton m_recomputeButton;
	protected String m_strRecomputeElevations = "Recompute refractor elevations using current weathering velocity";
	protected String m_strRecomputeV0 = "Recompute weathering velocity using current refractor elevation";

	protected JButton m_modButton;
	/**
	 * Created only when the process wizard mode is off, so in wizard mode both buttons stay null
	 * and the source comparisons in actionPerformed never match them.
	 */
	protected JButton m_staticsButton;
	protected JButton m_staticsElevButton;

	protected JLabel m_messageLabel = new JLabel("");

	protected JCheckBox m_chkDisplayAsGrid = new JCheckBox(
			"Interpolate display to grid");

	// History
	protected DefaultListModel<String> m_historyListModel = new DefaultListModel<String>();
	protected JList<String> m_historyList = new JList<String>();
	protected JButton m_btnReloadHist;
	protected JLabel m_histFileNameLabel = new JLabel("");

	protected JButton m_btnSegyExport;

	protected String m_anisStrV0;

	//
	// CONSTRUCTOR
	//

	public DelayTimeModelWidget() {
		// The order matters: createRight must build m_widget, the combos and the event consumers
		// before reloadColumns, reloadPlot and reloadMouse use them, and columns are loaded before
		// the plot because the plot reads the color combo's selection.
		try {
			LinearLayoutWidget main = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 0, null);
			m_project = RefractionStaticsProject.singleton();
			m_delayTimeData = RefractionStaticsProject.delayTimeData();

			main.addComponent(createTop(), 0);
			main.addComponent(createRight(), 10);
			addTab("Model viewing and editing", main);

			LinearLayoutWidget hist = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget top = hist
					.createHorizontal(3, null, 0);

			m_btnReloadHist = top.createButton("Reload history", this, 0);
			top.addComponent(m_histFileNameLabel, 10);

			hist.addComponent(new JScrollPane(m_historyList), 10);
			addTab("Model history", hist);

			// Both checks only warn; construction continues and the panel is still built when
			// delay-time analysis is missing or no weathering velocity column exists.
			if (SharedApplicationData.ProcessWizardMode == false) {
				// A maximum branch below 1 means no branch has been assigned yet, which is treated
				// as unfinished delay-time analysis.
				if (m_delayTimeData.branchAssignment().maxBranch() < 1) {
					JOptionPane
							.showMessageDialog(
									null,
									"Delay time analysis must be completed before a model can be built",
									"Cannot build model",
									JOptionPane.ERROR_MESSAGE);
				} else if (!Tools_RefractionStaticsProject.columnExists(
						Pecos.getColNameVel(0), true, true)) {
					JOptionPane
							.showMessageDialog(
									null,
									"Must define an initial weathering velocity field. "
											+ "\nSelect a velocity which is roughly half the first refractor velocity"
											, " ",
									JOptionPane.INFORMATION_MESSAGE);
				}
			}
			
			reloadColumns();
			reloadPlot();
			reloadMouse();
			reloadHistory();

			// Registered last, so broadcasts arriving during construction cannot reach a
			// half-built panel.
			Messenger.singleton().addListener(this);
		} catch (Exception ex) {
			// Any failure is only logged through ExceptionMonitor, leaving whatever tabs were
			// already added.
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Lays out the action row left to right; the message label gets weight 10 so it takes the
	 * remaining width.
	 */
	protected JComponent createTop() {
		try {
			LinearLayoutWidget top = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 0, null);
			
			m_modButton = top.createButton("Modify model", this, 0);

			// The popup button reports a chosen option back through handlePopupMenuButton with the
			// option text.
			m_recomputeButton = new PopupMenuButton(null, "Recompute...",
					this);
			top.addComponent(m_recomputeButton, 0);
			m_recomputeButton.addOption(m_strRecomputeElevations);
			m_recomputeButton.addOption(m_strRecomputeV0);
			
			if (SharedApplicationData.ProcessWizardMode == false) {
				m_staticsButton = top.createButton("Compute statics", this, 0);
				m_staticsElevButton = top.createButton("Compute elevation statics",
						this, 0);
			}

			m_shortcutsButton = new PopupMenuButton(null, "Shortcuts...",
					this);
			top.addComponent(m_shortcutsButton, 0);
			m_shortcutsButton.addOption(m_strShortcutV0);
			m_shortcutsButton.addOption(m_strShortcutPercent);
			m_shortcutsButton.addOption(m_strShortcutFlat);
			// Red foreground marks this menu because each shortcut overwrites model columns in one
			// step.
			m_shortcutsButton.setForeground(Color.red);

			
			// Clicking this runs a SEGY model export action through the project instead of
			// changing this panel.
			m_btnSegyExport = top.createButton("SEGY export", this, 0);
			
			top.addComponent(m_messageLabel, 10);
			return top;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			// Returning null on failure lets the constructor continue; the null is then added as
			// the top component.
			return null;
		}
	}

	/**
	 * Wraps createRightMap so a failure there is logged and yields null rather than aborting the
	 * constructor.
	 */
	protected JComponent createRight() {
		try {
			return createRightMap();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	
	
	/**
	 * Map composite; its mainWidget holds the paintables drawn by the reload methods and the event
	 * consumers installed by reloadMouse.
	 */
	protected Java2D_SimpleComposite m_widget;

	/**
	 * Called after a widget paints; only paints of the map's main widget hand the current color
	 * array to the histogram, so the histogram follows the color scale just drawn.
	 */
	@Override
	public void handleJava2DWidgetPaintEvent(Java2D_Widget widget,
			boolean imagePainted) {
		try {			
			if (widget == m_widget.mainWidget()) {
				m_colorHistogram.setColorArrayWrapper(m_widget
						.getColorArrayWrapper());
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
		
	/**
	 * Built in a field initializer with this panel as listener, so it exists before the
	 * constructor body places it in the right-hand column.
	 */
	protected Java2D_ColorHistogramWidget m_colorHistogram = new Java2D_ColorHistogramWidget(
			this);

	/**
	 * The two radio buttons share m_group, so exactly one plot type is active; reloadPlot branches
	 * on m_radDatabase alone.
	 */
	protected JRadioButton m_radDatabase = new JRadioButton("Database column");
	protected JRadioButton m_radThickness = new JRadioButton("Layer thickness");
	protected ButtonGroup m_group = new ButtonGroup();
	protected JLabel m_lblPlotStatus = new JLabel(" ");

	protected JComboBox<String> m_layerCombo = new JComboBox<String>();

	protected JCheckBox m_displayShotCheck = new JCheckBox("Display shot");
	protected JCheckBox m_displayRecCheck = new JCheckBox("Display receiver");
	protected ComboStringListWrapper m_colorCombo = new ComboStringListWrapper();

	protected Java2D_PointSymbol_ComboBox m_comboShotSymbol = new Java2D_PointSymbol_ComboBox();
	protected Java2D_PointSymbol_ComboBox m_comboRecSymbol = new Java2D_PointSymbol_ComboBox();
	protected JTextField m_txtSize = new JTextField("5");

	protected JCheckBox m_displayDtAnisCheck = new JCheckBox(
			"Display delay time anisotropy");
	
	
	/**
	 * Index i of this combo selects refractor i + 1 in loadAnisSticks.
	 */
	protected JComboBox<String> m_dtAnisCombo = new JComboBox<String>();
	/**
	 * Filled with odd values; its selected index, not its text, sets the stick length in
	 * loadAnisSticks.
	 */
	protected JComboBox<String> m_dtAnisStickCombo = new JComboBox<String>();

	// Mouse input
	protected JComboBox<String> m_mouseCombo = new JComboBox<String>();

	/**
	 * The declaration order must match the combo filled from values() in createRightMap, because
	 * reloadMouse maps the combo index straight back through values().
	 */
	protected enum MouseMode {
		Polygon("Define project polygon"),
		Shot("Select shot "),
		Receiver("Select receiver");
		public final String Description;
		private MouseMode(String desc) {
			Description = desc;
		}
	}
	
	/**
	 * Replaced by reloadMouse from the combo selection during construction, so this initial value
	 * is not what the user first sees.
	 */
	protected MouseMode m_mouseMode = MouseMode.Shot;

	/**
	 * One consumer for left clicks and one for drawing the polygon; reloadMouse installs at most
	 * one of them at a time after clearing the widget.
	 */
	protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
	protected Java2D_UserEventConsumer_Line m_lineUEC;
	protected Java2D_UserEventConsumer_MultiLineSegments m_polygonUEC;

	/**
	 * Builds the map with the control column to its right and creates the event consumers; every
	 * control registers this panel as listener so changes reach the reload methods.
	 */
	protected JComponent createRightMap() {
		try {
			
			// Map on the left, controls on the right
			LinearLayoutWidget main = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 3, null);
			m_widget = new Java2D_SimpleComposite(true);
			m_widget.setScrollVisible(true, true);
			m_widget.setAllowRangeLocking(true);
			
			// Registering for paint events lets handleJava2DWidgetPaintEvent keep the histogram in
			// step with the map.
			m_widget.mainWidget().addListener(this);
			
			main.addComponent(m_widget, 10);

			LinearLayoutWidget right = main.createLinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 0, null, 0);

			LinearLayoutWidget topbtns = right
					.createHorizontal(0, null, 0);
			
			m_reloadColumnsButton = topbtns.createButton(
					"Reload columns", this, 0);
			m_reloadPlotButton = topbtns.createButton(
					"Reload plot", this, 0);
			m_clearPolygonButton = topbtns.createButton(
					"Clear polygon", this, 0);
			
			topbtns.addStretch(2);
			
			m_layerCombo.addItem("Weathering thickness");
			m_layerCombo.addItem("First refractor thickness");
			m_layerCombo.addItem("Second refractor thickness");
			m_layerCombo.addItem("Third refractor thickness");
			m_layerCombo.addItem("Fourth refractor thickness");
			// The index chosen here is read by reloadThickness: 0 plots weathering thickness
			// between the surface elevation and the first refractor, n plots refractor n.
			m_layerCombo.setSelectedIndex(0);
			// The listener is added after the initial selection, so filling and selecting the
			// combo does not trigger a reload before the map exists.
			m_layerCombo.addItemListener(this);

			int row = 0;
			GridLayoutWidget grid = right.createGridLayoutWidget(
					0, "Select plot type", 0);
			
			grid.addSimple(row++, m_radDatabase, m_colorCombo);			
			grid.addSimple(row++, m_radThickness, m_layerCombo);			
			grid.addSimple(row++, new JLabel(" "), m_lblPlotStatus);			
			
			m_radDatabase.setSelected(true);
			m_radDatabase.addActionListener(this);			
			m_group.add(m_radDatabase);
			m_radThickness.addActionListener(this);
			m_group.add(m_radThickness);		
			// Enabling each combo from its radio button keeps only the active plot type editable;
			// actionPerformed repeats this on every later action.
			m_colorCombo.setEnabled(m_radDatabase.isSelected());
			m_layerCombo.setEnabled(m_radThickness.isSelected());
			
			
			// Plot options
			m_displayRecCheck.setSelected(true);
			m_displayShotCheck.setSelected(true);
			m_comboShotSymbol.addItemListener(this);
			m_comboRecSymbol.addItemListener(this);
			m_txtSize.addActionListener(this);
			m_comboShotSymbol.setSelectedSymbol(Java2D_PointSymbol.FilledSquare);
			m_comboRecSymbol.setSelectedSymbol(Java2D_PointSymbol.FilledSquare);
			// Asks the color combo to prefer the Elevation column once reloadColumns supplies its
			// list.
			m_colorCombo.setPreferredSelected("Elevation");
			m_colorCombo.listener().addListener(this);
			m_displayRecCheck.addActionListener(this);
			m_displayShotCheck.addActionListener(this);
			
			grid = right.createGridLayoutWidget(0, "Plot options", 0);
			row = 0;
			
			grid.addSimple(row++, m_displayShotCheck, m_displayRecCheck);

			grid.addSimple(row++, new JLabel("Shot symbol"), m_comboShotSymbol);
			grid.addSimple(row++, new JLabel("Receiver symbol"), m_comboRecSymbol);
			grid.addSimple(row++, new JLabel("Symbol size (pix)"), m_txtSize);
					
			m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
			m_leftClickUEC.addListener(this);

			m_polygonUEC = new Java2D_UserEventConsumer_MultiLineSegments();
			m_polygonUEC.addListener(this);
			// Marks the multi-segment consumer as polygon input; handleGenericObjectListener
			// copies its points into the project polygon once it is finished.
			m_polygonUEC.DefiningPolygon = true;
			
			// GRID DISPLAY
			LinearLayoutWidget sub2 = right
					.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
							0, "Grid display", 0);
			sub2.addComponent(m_chkDisplayAsGrid, 0);
			m_chkDisplayAsGrid.addActionListener(this);
			
			// MOUSE MODE
			sub2 = right.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "Mouse mode", 0);

			sub2.addComponent(m_mouseCombo, 0);
			// The combo receives the descriptions in values() order, which reloadMouse relies on
			// when converting the index back to a MouseMode.
			for (MouseMode m : MouseMode.values())
				m_mouseCombo.addItem(m.Description);
			m_mouseCombo.addItemListener(this);
			m_mouseCombo.setSelectedIndex(0);
			
			sub2 = right.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "Delay time anisotropy overlay", 0);			
			sub2.addComponent(m_displayDtAnisCheck, 0);
			m_displayDtAnisCheck.addActionListener(this);
			sub2.addComponent(m_dtAnisCombo, 0);
			m_dtAnisCombo.addItem("First refractor anisotropy");
			m_dtAnisCombo.addItem("Second refractor anisotropy");
			m_dtAnisCombo.addItem("Third refractor anisotropy");
			m_dtAnisCombo.addItem("Fourth refractor anisotropy");
			m_dtAnisCombo.addItemListener(this);
			m_dtAnisCombo.setSelectedIndex(0);
			
			// For n from 1 to 19 this adds 1 + 2n, giving the 19 entries 3, 5, … 39.
			for (int n=1;n<20;n++)
				m_dtAnisStickCombo.addItem(Integer.toString(1+2*n));
			// Index 3 is the default stick entry; loadAnisSticks turns that index into a length of
			// 1 + 2 × 3 = 7.
			m_dtAnisStickCombo.setSelectedIndex(3);
			sub2.addHorzPair(new JLabel("Max stick length"), 0, m_dtAnisStickCombo, 10);
			m_dtAnisStickCombo.addItemListener(this);

			right.addComponent(m_colorHistogram, 10);

			// Shrinks fonts by 2 for every control in the right-hand column only, leaving the map
			// and top row at normal size.
			Tools_FontChanger.changeSizeOfFont(right, -2, null, true);			
			return main;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/**
	 * Receives notifications from the color combo and both mouse consumers; each branch returns,
	 * so one sender triggers one action.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			if (sender == m_colorCombo) {
				reloadPlot();
				return;
			}
			
			if (sender == m_leftClickUEC) {
				// A left click selects the nearest shot or receiver to the clicked world
				// coordinates; in polygon mode this consumer is not installed, so no selection
				// happens.
				if (m_mouseMode == MouseMode.Shot) {
					Tools_RefractionStaticsProject.selectNearestShot(m_leftClickUEC.WorldX,
							m_leftClickUEC.WorldY);
				}
				if (m_mouseMode == MouseMode.Receiver) {
					Tools_RefractionStaticsProject.selectNearestReceiver(m_leftClickUEC.WorldX,
							m_leftClickUEC.WorldY);
				}
				return;
			}
			
			if (sender == m_polygonUEC) {
				// Points are ignored while a vertex is being dragged or before the polygon is
				// closed, so the saved polygon is only replaced once input ends.
				if (m_polygonUEC.Dragging)
					return;

				if (!m_polygonUEC.Finished)
					return;

				int num = m_polygonUEC.numPoints();
				// Fewer than 3 points cannot enclose an area, so such input leaves the stored
				// polygon unchanged.
				if (m_polygonUEC.numPoints() < 3)
					return;

				Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();
				// The project polygon gets fresh arrays sized to the new point count rather than
				// having its old arrays resized.
				p.X = new double[num];
				p.Y = new double[num];
				for (int n = 0; n < num; n++) {
					p.X[n] = m_polygonUEC.getX(n);
					p.Y[n] = m_polygonUEC.getY(n);
				}
				RefractionStaticsProject.singleton().savePolygon();
				// The broadcast comes back to this panel's handleMessenger, which reloads the plot
				// so the new polygon is drawn.
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified,
						sender, null);
				return;
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	
	/**
	 * Plots layer thickness as top elevation minus bottom elevation for each live shot and
	 * receiver, optionally interpolated to a grid. Both columns must exist in both tables,
	 * otherwise the status label shows INVALID LAYER and nothing but the polygon is drawn.
	 */
	protected void reloadThickness() {
		try {
			m_lblPlotStatus.setText("  ");
			RefractionStaticsProject p = RefractionStaticsProject
					.singleton();
			boolean showGrid = m_chkDisplayAsGrid.isSelected();

			// The project polygon is added first, before any symbols or grid.
			m_widget.mainWidget().addPaintable(p.polygon(),
					-9999);

			m_colorCombo.getSelectedString();
			
			Grid3D grid = null;
			if (showGrid) {

				// The grid is prepared for interpolation here and filled later from the shot and
				// receiver thickness tables before interp_Finish.
				grid = p.getEmptyGrid3D();
				grid.interp_Prep();
				grid.interp_SetSprayRadius(3);
			}
	
			
			int layer = m_layerCombo.getSelectedIndex();
			
			// Layer 0 takes the surface Elevation column as its top; e.g. layer 2 uses the
			// elevation columns of refractors 2 and 3 as top and bottom.
			String colNameTop = "Elevation";
			if (layer >= 1)
				colNameTop = Pecos.getColNameElev(layer);
			String colNameBottom = Pecos.getColNameElev(layer + 1);
		
			if (!p.shotTable().column_exists(colNameTop)
					|| !p.receiverTable().column_exists(colNameTop)) {
				m_lblPlotStatus.setText("INVALID LAYER");
				m_lblPlotStatus.setForeground(Color.red);				
				return;
			}
			
			if (!p.shotTable().column_exists(colNameBottom)
					|| !p.receiverTable().column_exists(colNameBottom)) {
				m_lblPlotStatus.setText("INVALID LAYER");
				m_lblPlotStatus.setForeground(Color.red);				
				return;
			}
			

			// The same size field is read here with the arguments 1 and 500, whereas
			// reloadShotRecPlot passes 3 and 21.
			int size = Tools_Widget.extractInteger(m_txtSize, 5, 1, 500);

			Java2D_Paintable_Table shotPainter = null;
			Java2D_Paintable_Table recPainter = null;
			// In grid mode the table is queried even when shot symbols are hidden, because its
			// thicknesses still feed the grid.
			if (m_displayShotCheck.isSelected() || showGrid) {
				m_widget.setColorTitle(m_layerCombo.getSelectedItem().toString());
				Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
				String query = String.format(
						"SELECT Easting, Northing, Killed, %s, %s, %s FROM %s WHERE KILLED = FALSE",
						colNameBottom, colNameTop, "ShotID", "Shot");
				Table_Abstract table = database()
						.extractTableDataUsingQuery("Shot", query,
								Pecos.MaxQueryRowCount);
				
				// Thickness is appended as a new column of the extracted table and only lives in
				// this in-memory copy; e.g. top 120 and bottom 95 gives 25.
				int indexThick = table.column_append("Thickness", DataType.Double);
				int indexTop = table.column_indexOfColumn(colNameTop);				
				int indexBottom = table.column_indexOfColumn(colNameBottom);
				for (int n=0;n<table.row_count();n++) {
					double z1 = table.getDouble(n, indexTop);
					double z2 = table.getDouble(n, indexBottom);
					table.putDouble(n, indexThick, z1 - z2);
				}
				painter.setTable(table);
				painter.setAxisC("Thickness");
				painter.UseColorScale = true;
				painter.Size_Pixel = size;
				painter.Symbol = m_comboShotSymbol.selectedSymbol();
				painter.setAxisX("Easting");
				painter.setAxisY("Northing");

				// With a grid, the symbols drop their own color scale and are held back so they
				// can be added after the grid; without one they are drawn colored by thickness
				// right away.
				if (grid != null) {
					Tools_RefractionStaticsProject.addTableToGrid(grid, "Thickness",
							table);
					painter.UseColorScale = false;
					shotPainter = painter;					
				} else
					m_widget.mainWidget().addPaintable(painter,
							-9999);
			}

			// Same steps as the shot block, applied to live receivers.
			if (m_displayRecCheck.isSelected() || showGrid) {
				m_widget.setColorTitle(m_layerCombo.getSelectedItem().toString());				
				Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
				String query = String.format(
						"SELECT Easting, Northing, Killed, %s, %s, %s FROM %s WHERE KILLED = FALSE",
						colNameBottom, colNameTop, "ReceiverID", "Receiver");
				Table_Abstract table = database()
						.extractTableDataUsingQuery("Receiver", query,
								Pecos.MaxQueryRowCount);
				
				int indexThick = table.column_append("Thickness", DataType.Double);
				int indexTop = table.column_indexOfColumn(colNameTop);				
				int indexBottom = table.column_indexOfColumn(colNameBottom);
				for (int n=0;n<table.row_count();n++) {
					double z1 = table.getDouble(n, indexTop);
					double z2 = table.getDouble(n, indexBottom);
					table.putDouble(n, indexThick, z1 - z2);
				}
				painter.setTable(table);
				painter.setAxisC("Thickness");
				painter.UseColorScale = true;
				painter.Size_Pixel = size;
				painter.Symbol = m_comboRecSymbol.selectedSymbol();
				painter.setAxisX("Easting");
				painter.setAxisY("Northing");
				
				if (grid != null) {
					Tools_RefractionStaticsProject.addTableToGrid(grid, "Thickness",
							table);
					painter.UseColorScale = false;
					recPainter = painter;
				} else
					m_widget.mainWidget().addPaintable(painter,
							-9999);
			}

			// After both tables have been added, the grid is finished, smoothed twice and drawn,
			// then the held-back symbols are added above it only if their check boxes are on.
			if (grid != null) {
				grid.interp_Finish(2);
				grid.smooth(2);
				m_widget.mainWidget().addPaintable(grid,
						-9999);

				if (m_displayShotCheck.isSelected() && shotPainter != null)
					m_widget.mainWidget().addPaintable(shotPainter,
							-9999);
				if (m_displayRecCheck.isSelected() && recPainter != null)
					m_widget.mainWidget().addPaintable(recPainter,
							-9999);
				
				// Interpolation work storage is released only after the grid has been added for
				// drawing.
				grid.interp_Free();
			}

			
			// The anisotropy overlay is appended last in either plot type.
			loadAnisSticks();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Plots live shots and receivers colored by the column selected in the color combo, optionally
	 * over an interpolated grid of that column.
	 */
	protected void reloadShotRecPlot() {
		try {
			RefractionStaticsProject p = RefractionStaticsProject
					.singleton();
			boolean showGrid = m_chkDisplayAsGrid.isSelected();

			m_widget.mainWidget().addPaintable(p.polygon(),
					-9999);

			// This column may exist in only one of the two tables, since reloadColumns merges both
			// tables' column names into the combo.
			String colorColumn = m_colorCombo
					.getSelectedString();
			
			// The grid is interpolated from the selected column before any symbols are added.
			if (showGrid) {
				Grid3D grid = p.getEmptyGrid3D();
				grid.interp_SetSprayRadius(3);
				Tools_RefractionStaticsProject.interpolateGrid(grid, colorColumn, 3);
				grid.smooth(2);
				m_widget.mainWidget().addPaintable(grid,
						-9999);
				
				double x = 2182500;
				double y = 720000;				
				double z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 2188000;
				y = 718500;	
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 2193000;
				y = 718700;
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 2188300;
				y = 714400;
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 2188600;
				y = 714450;
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 2192600;
				y = 714100;
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 218300;
				y = 707300;
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 2183000;
				y = 707300;
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 2188400;
				y = 707100;
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));

				x = 2192000;
				y = 707000;
				z = grid.getNearestValue(x, y);
				System.out.println("z = " + Double.toString(z));
			}

			// Cleared first so that when the shot table lacks the column the title stays empty.
			m_widget.setColorTitle("");
			
			// The arguments 3 and 21 differ from the 1 and 500 used for the thickness plot.
			int size = Tools_Widget.extractInteger(m_txtSize, 5, 3, 21);
	
			// If the shot table has the column its symbols are colored by it; if not, the plain
			// shot geometry is drawn, and nothing is drawn when the check box is off.
			if (p.shotTable().column_exists(colorColumn)
					&& m_displayShotCheck.isSelected()) {
				m_widget.setColorTitle(colorColumn);
				Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
				String query = String
						.format("SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE",
								colorColumn, "ShotID", "Shot");
				Table_Abstract table = database()
						.extractTableDataUsingQuery("Shot", query,
								Pecos.MaxQueryRowCount);
				painter.setTable(table);
				painter.setAxisC(colorColumn);
				// Over a grid the symbols are drawn without their own color scale, leaving the
				// grid to carry the colors.
				painter.UseColorScale = !(showGrid);
				painter.Size_Pixel = size;
				painter.Symbol = m_comboShotSymbol.selectedSymbol();
				painter.setAxisX("Easting");
				painter.setAxisY("Northing");
				m_widget.mainWidget().addPaintable(painter,
						-9999);
			} else if (m_displayShotCheck.isSelected()) {
				m_widget.mainWidget().addPaintable(
						Tools_RefractionStaticsProject.loadGeomPO("Shot"),
						-9999);
			}
			// Receivers follow the same rule as shots, but this branch does not set the color
			// title.
			if (p.receiverTable().column_exists(colorColumn)
					&& m_displayRecCheck.isSelected()) {
				Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
				String query = String
						.format("SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE",
								colorColumn, "ReceiverID", "Receiver");
				Table_Abstract table = database()
						.extractTableDataUsingQuery("Receiver", query,
								Pecos.MaxQueryRowCount);
				painter.setTable(table);
				painter.setAxisC(colorColumn);
				painter.UseColorScale = !(showGrid);
				painter.Size_Pixel = size;
				painter.Symbol = m_comboRecSymbol.selectedSymbol();
				painter.setAxisX("Easting");
				painter.setAxisY("Northing");
				m_widget.mainWidget().addPaintable(painter,
						-9999);
			} else if (m_displayRecCheck.isSelected()) {
				m_widget.mainWidget().addPaintable(
						Tools_RefractionStaticsProject.loadGeomPO("Receiver"),
						-9999);
			}

			loadAnisSticks();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Adds delay-time anisotropy sticks for live shots when shot display and the overlay are both
	 * on and both azimuth and magnitude columns exist for the chosen refractor.
	 */
	protected void loadAnisSticks() {
		try {
			RefractionStaticsProject p = RefractionStaticsProject
				.singleton();

			Java2D_Paintable_DelayTimeAnisotropy anisShot = null;
			Java2D_Paintable_DelayTimeAnisotropy anisRec = null;
			// Floor for the magnitude used in scaling, so small magnitudes do not inflate the
			// sticks; it is raised to the data's maximum when that is larger.
			double maxAnisMag = 0.5;

			int refractor = 1 + m_dtAnisCombo.getSelectedIndex();
			String colNameAnisAz = Pecos.getColNameDtAnisAz(refractor);
			String colNameAnisMag = Pecos.getColNameDtAnisMag(refractor);

			if (m_displayShotCheck.isSelected()
					&& p.shotTable().column_exists(colNameAnisAz)
					&& p.shotTable().column_exists(colNameAnisMag)
					&& m_displayDtAnisCheck.isSelected()) {

				String query = String
						.format("SELECT Easting, Northing, %s, %s FROM SHOT WHERE KILLED = FALSE",
								colNameAnisAz, colNameAnisMag);
				Table_Abstract table = database()
						.extractTableDataUsingQuery("Shot", query,
								Pecos.MaxQueryRowCount);

				anisShot = new Java2D_Paintable_DelayTimeAnisotropy();
				anisShot.setTable(table, colNameAnisAz, colNameAnisMag);

				if (anisShot.valid())
					maxAnisMag = Math
							.max(maxAnisMag, anisShot.MaxMagnitude);
			}

			// Worked case: index 3 gives a length of 7; with a maximum magnitude of 2.0,
			// stickScalar is 7 / 2.0 = 3.5, while any maximum at or below 0.5 gives 7 / 0.5 = 14.
			double stickLength = 1 + 2 * m_dtAnisStickCombo
					.getSelectedIndex();
			double stickScalar = stickLength / maxAnisMag;

			if (anisShot != null && anisShot.valid()) {
				anisShot.StickScalar = stickScalar;
				m_widget.mainWidget().addPaintable(anisShot,
						-9999);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Rebuilds the map's mouse handling from scratch: clears all consumers, restores the zoomer,
	 * then adds the consumer for the selected mode.
	 */
	protected void reloadMouse() {
		try {
			Java2D_Widget w = m_widget.mainWidget();
			w.clearEventConsumerList();
			w.addZoomer();			
			
			MouseMode[] arr = MouseMode.values();
			// Valid only while the combo is filled from MouseMode.values() in the same order.
			m_mouseMode = arr[m_mouseCombo.getSelectedIndex()];
									
			if (m_mouseMode == MouseMode.Shot || m_mouseMode == MouseMode.Receiver)
				w.addEventConsumer(m_leftClickUEC);

			if (m_mouseMode == MouseMode.Polygon)
				w.addEventConsumer(m_polygonUEC);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Every redraw starts from an empty paintable list, so the reload methods only add and never
	 * remove; the plot type follows the database radio button.
	 */
	protected void reloadPlot() {
		try {
			m_widget.mainWidget().clearPaintableList();

			if (m_radDatabase.isSelected())
				reloadShotRecPlot();
			else
				reloadThickness();
			
			// The basemap technique is set after the paintables are added and before mooz is
			// called on the main widget.
			m_widget.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
			m_widget.mainWidget().mooz();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Dispatches popup choices from both the shortcut and recompute buttons by comparing the
	 * returned text with the stored option strings; text matching none of them is ignored.
	 */
	@Override
	public void handlePopupMenuButton(PopupMenuButton button, String text) {
		try {
			if (text.equalsIgnoreCase(m_strShortcutV0)) {
				shortcut();
				return;
			}
			if (text.equalsIgnoreCase(m_strShortcutPercent)) {
				shortcut_percent();
				return;
			}
			if (text.equalsIgnoreCase(m_strShortcutFlat)) {
				shortcut_flat();
				return;
			}
			if (text.equalsIgnoreCase(m_strRecomputeElevations)) {
				recomputeElev();
				return;
			}
			if (text.equalsIgnoreCase(m_strRecomputeV0)) {
				recomputeV0();
				return;
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	protected void computeAnisV0() {
		try {
			
			if (!Tools_RefractionStaticsProject.columnExists(
					Pecos.getColNameVel(0), true, true)) {
				JOptionPane
						.showMessageDialog(
								null,
								"Must define an initial weathering velocity field. "
										+ "\nSelect a velocity which is roughly half the first refractor velocity"
										, " ",
								JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			JOptionPane
					.showMessageDialog(
							null,
							"This process must be re-executed whenever any other model parameters are modified!"
							, " ",
							JOptionPane.WARNING_MESSAGE);
			
			DelayTimeAnisotropy.computeV0();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {

	}

	/**
	 * The mouse combo only rebuilds mouse handling; any other item change, such as a layer, symbol
	 * or anisotropy selection, redraws the plot.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			if (e.getSource() == m_comboRecSymbol
					|| e.getSource() == m_comboRecSymbol) {
				reloadPlot();
			} else if (e.getSource() == m_mouseCombo) {
				reloadMouse();
				return;				
			} else
				reloadPlot();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns null after logging if the project cannot supply the geometry database; callers then
	 * fail inside their own try blocks and log again.
	 */
	protected IDatabaseConnection database() {
		try {
			return RefractionStaticsProject.singleton().geometryDatabase();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	
	protected JButton m_reloadColumnsButton;
	protected JButton m_reloadPlotButton;	
	protected JButton m_clearPolygonButton;	
	
	/**
	 * Builds the color combo list as the union of receiver and shot column names, with names
	 * compared case-insensitively; e.g. receiver Elevation and shot ELEVATION give one entry, and
	 * a shot-only ShotID is appended.
	 */
	protected void reloadColumns() {
		try {
			ArrayList<String> recColList = database().listOfColumnNames(
					"Receiver");			
			ArrayList<String> shotColList = database().listOfColumnNames(
					"Shot");
						
			for (String s : shotColList) {
				boolean ok = false;
				for (String s2 : recColList)
					ok = ok || (s2.equalsIgnoreCase(s));
				if (!ok)
					recColList.add(s);
			}
			
			// The list is sorted by natural String order, which is case-sensitive, before it
			// replaces the combo contents.
			Collections.sort(recColList);
			m_colorCombo.setStringArray(recColList);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Column or project-version changes reload the column list before the plot, since the plot
	 * reads the combo; polygon changes only redraw.
	 */
	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object data) {
		try {
			if (message == Messenger.Message.ColumnsModified
					|| message == Messenger.Message.ProjectVersionChanged) {
				reloadColumns();
				reloadPlot();
			}

			if (message == Messenger.Message.ProjectPolygonModified) {
				reloadPlot();
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Recomputes the weathering velocity and then the refractor elevations from it, each for
	 * receivers before shots; the elevations must follow so they match the new velocity.
	 */
	protected void recomputeV0() {
		try {

			if (!Tools_RefractionStaticsProject.columnExists(
					Pecos.getColNameVel(0), true, true)) {
				JOptionPane.showMessageDialog(null,
						"Must define the weathering velocity field first", " ",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			DelayTimeModel.singleton().computeWeatheringVelocity(
					m_project.receiverTable(), 1);
			DelayTimeModel.singleton().computeWeatheringVelocity(
					m_project.shotTable(), 1);
			DelayTimeModel.singleton().computeRefractorElevations(
					m_project.receiverTable());
			DelayTimeModel.singleton().computeRefractorElevations(
					m_project.shotTable());

			reloadPlot();
			m_delayTimeData.getHistory().addWithTime(
					"Recompute weathering velocity");
			m_delayTimeData.getHistory().save();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Recomputes refractor elevations for receivers and shots from the current weathering
	 * velocity, then redraws and records the step in the saved history.
	 */
	protected void recomputeElev() {
		try {

			if (!Tools_RefractionStaticsProject.columnExists(
					Pecos.getColNameVel(0), true, true)) {
				JOptionPane.showMessageDialog(null,
						"Must define the weathering velocity field first", " ",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			DelayTimeModel.singleton().computeRefractorElevations(
					m_project.receiverTable());
			DelayTimeModel.singleton().computeRefractorElevations(
					m_project.shotTable());

			reloadPlot();
			m_delayTimeData.getHistory().addWithTime(
					"Recompute refractor elevations");
			m_delayTimeData.getHistory().save();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Opens the elevation statics dialog; the history list is reloaded when that call returns.
	 */
	protected void computeElevStatics() {
		try {
			new ElevationStaticsDialog();
			reloadHistory();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Both the wizard and its shared statics info are built on first use and kept, so later
	 * openings reuse the earlier choices.
	 */
	protected SimpleWizardDialog m_staticsDialog = null;
	protected DelayTimeModel_StaticsInfo m_staticsInfo;

	protected void computeStatics() {
		try {
			if (!Tools_RefractionStaticsProject.columnExists(
					Pecos.getColNameVel(0), true, true)) {
				JOptionPane.showMessageDialog(null,
						"Must define the weathering velocity field first", " ",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Every page edits the same m_staticsInfo, which computeStatics reads after the wizard
			// closes.
			if (m_staticsDialog == null) {
				m_staticsInfo = new DelayTimeModel_StaticsInfo();
				ArrayList<SimpleWizardDialog.Page> pageList = new ArrayList<SimpleWizardDialog.Page>();

				Page_Static_Name page1 = new Page_Static_Name(
						m_staticsInfo);
				Page_Static_Intermediate page2 = new Page_Static_Intermediate(
						m_staticsInfo);
				Page_Static_Final page3 = new Page_Static_Final(
						m_staticsInfo);
				Page_Static_ComputationMethod page4 = new Page_Static_ComputationMethod(
						m_staticsInfo);
				Page_Static_Shift page5 = new Page_Static_Shift(
						m_staticsInfo);

				pageList.add(new SimpleWizardDialog.Page(page1,
						"Name of statics column", "name"));
				pageList.add(new SimpleWizardDialog.Page(page2,
						"Intermediate datum", "method"));
				pageList.add(new SimpleWizardDialog.Page(page3,
						"Final datum", "followup"));
				pageList.add(new SimpleWizardDialog.Page(page4,
						"Statics computation method", "compmethod"));
				pageList.add(new SimpleWizardDialog.Page(page5,
						"Optional bulk time shift", "shift"));
				m_staticsDialog = new SimpleWizardDialog(pageList,
						"Statics computation", 600, 550);
			} else {
				// On later openings the info's elevation and velocity tables are reloaded so the
				// reused wizard sees current data.
				m_staticsInfo.reloadElevationTable();
				m_staticsInfo.reloadVelocityTable();
			}

			m_staticsDialog.showDialog();

			// Statics are computed only when the wizard ends with Finish; cancelling leaves
			// columns, plot and history unchanged.
			if (m_staticsDialog.Finish)
				m_staticsInfo.computeStatics();

			if (!m_staticsDialog.Finish)
				return;

			// Columns are reloaded so the new statics column appears in the color combo before the
			// plot is redrawn.
			reloadColumns();
			reloadPlot();

			m_delayTimeData.getHistory().addWithTime(
					"Compute statics: " + m_staticsInfo.ColumnName);
			m_delayTimeData.getHistory().add(
					m_staticsInfo.getIntermediateDatumDescription());
			m_delayTimeData.getHistory().add(
					m_staticsInfo.getFinalDatumDescription());
			m_delayTimeData.getHistory().add(
					m_staticsInfo.getReplacementVelocityDescription());
			// The shift method adds one extra history line for zero-mean or tied statics and none
			// otherwise.
			if (m_staticsInfo.ShiftMethod == DelayTimeModel_StaticsInfo.FinalShiftMethod.ZeroMean)
				m_delayTimeData.getHistory().add(
						"STATICS FORCED TO BE ZERO-MEAN");
			if (m_staticsInfo.ShiftMethod == DelayTimeModel_StaticsInfo.FinalShiftMethod.TieToAnother)
				m_delayTimeData.getHistory().add(
						"STATICS TIED TO " + m_staticsInfo.TieStaticsColumn);
			m_delayTimeData.getHistory().save();
			
			reloadHistory();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The model wizard and its pages are kept in fields so later openings reuse the same dialog
	 * and its earlier selections.
	 */
	protected SimpleWizardDialog m_modelDialog;
	protected DelayTimeModel_ModInfo m_modInfo;
	protected Page_SelectAttribute m_page1;
	protected Page_ModMethod m_page2;
	protected Page_Followup m_page3;

	public void modModel() {
		try {
			// Refuses to open the wizard until at least one branch is assigned, the same test as
			// in the constructor.
			if (m_delayTimeData.branchAssignment().maxBranch() < 1) {
				JOptionPane
						.showMessageDialog(
								null,
								"Delay time analysis must be completed before a model can be built",
								"Cannot build model", JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (m_modelDialog == null) {
				m_modInfo = new DelayTimeModel_ModInfo();
				ArrayList<SimpleWizardDialog.Page> pageList = new ArrayList<SimpleWizardDialog.Page>();

				m_page1 = new Page_SelectAttribute(m_modInfo);
				m_page2 = new Page_ModMethod(m_modInfo);
				m_page3 = new Page_Followup(m_modInfo);
				
				pageList.add(new SimpleWizardDialog.Page(m_page1,"Select attribute", "attribute"));
				pageList.add(new SimpleWizardDialog.Page(m_page2, "Modification method", "method"));
				pageList.add(new SimpleWizardDialog.Page(m_page3, "Followup modifications", "followup"));
				
				m_modelDialog = new SimpleWizardDialog(pageList,
						"Model modification", 600, 400);
			} else {
				// On later openings only the shared info's initial data is reloaded; the dialog
				// and pages stay the same.
				m_modInfo.reloadInitialData();
			}

			// Pre-selects in the wizard the column currently shown on the map, when the first page
			// finds it.
			m_page1.tryToSelectVisibleColumn(m_colorCombo
					.getSelectedString());

			m_modelDialog.showDialog();

			if (!m_modelDialog.Finish)
				return;

			// All requested changes come from m_modInfo as filled by the three pages; the history
			// lines below also read it.
			DelayTimeModel.singleton().performRequestedMods(m_modInfo);			
			reloadPlot();
			reloadColumns();

			m_delayTimeData.getHistory().addWithTime(
					"Modify model");
			m_delayTimeData.getHistory().add(
					"Modify attribute: " + m_modInfo.Description);
			m_delayTimeData.getHistory().add(
					"Modification method: " + m_modInfo.getModDesc());
			m_delayTimeData.getHistory().add(
					m_modInfo.FollowDescription);
			m_delayTimeData.getHistory().save();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Refills the history tab from the delay-time data's history and shows its file name.
	 */
	protected void reloadHistory() {
		try {
			m_historyListModel.clear();
			RefractionStaticsProject.singleton();
			History h = RefractionStaticsProject.delayTimeData().getHistory();
			h.fillDefaultListModel(m_historyListModel);
			m_historyList.setModel(m_historyListModel);
			m_histFileNameLabel.setText(h.getFileName());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Created on first use and kept, like the other shortcut dialogs.
	 */
	protected MultiTextDialog m_shortCutFlatDialog;
	
	/**
	 * Sets the first refractor to one constant elevation, then applies the weathering follow-up,
	 * after prompting with the value last saved in FlatShortCut.xml.
	 */
	protected void shortcut_flat() {
		try {
			try {
				ClassLoader cl = ClassLoader.getSystemClassLoader();

				// Set the field to be accessible.
				Field f = ClassLoader.class.getDeclaredField("classes");
				f.setAccessible(true);

				// Get the classes.
				@SuppressWarnings("rawtypes")
				Vector classes = (Vector) f.get(cl);
				System.out.println("classes.size = " + classes.size());
			} catch (Exception error) {
				error.printStackTrace();
			}

			
				// The previous elevation is read from the project's GUI options folder and
				// defaults to 0 when absent.
				String paramFile = m_project.guiOptionsPath()
						+ "/FlatShortCut.xml";
				ParameterTree tree = new ParameterTree();
				tree.read(paramFile);

				if (m_shortCutFlatDialog == null) {
					m_shortCutFlatDialog = new MultiTextDialog(null,
							"Model parameters", "Refractor elevation:");
				}

				m_shortCutFlatDialog
						.setText(0, tree.string_get("Z", "0"));
				m_shortCutFlatDialog.showDialog("Apply");
				// Cancelling the dialog leaves the model and the parameter file untouched.
				if (!m_shortCutFlatDialog.OK)
					return;

				double z = m_shortCutFlatDialog.getDouble(0, 0, -100000, 100000);

				// The entered value is saved before the model is changed, so the next opening
				// pre-fills it.
				tree.double_put("Z", z);
				tree.save(paramFile);
			
			DelayTimeModel_ModInfo modInfoZ1 = new DelayTimeModel_ModInfo();
			modInfoZ1.ModifyElevation = true;
			modInfoZ1.Refractor = 1;
			// A constant elevation for refractor 1 with the weathering follow-up lets the second
			// layer adjust to the flat refractor.
			modInfoZ1.ModificationMethod = modInfoZ1.Mod_Constant;
			modInfoZ1.ConstantValue = z;
			modInfoZ1.Follow = DelayTimeModel_ModInfo.FollowupOptions.ModifyWeathering;

			DelayTimeModel.singleton().performRequestedMods(modInfoZ1);		

			reloadPlot();
			reloadColumns();

			History hist = m_delayTimeData.getHistory();
			hist.addWithTime("Set refractor elevation");
			hist.add(String.format("Elevation = %f", (float)z));
			hist.save();
			reloadHistory();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected MultiTextDialog m_shortCutPercentDialog;
	
	/**
	 * Sets the weathering velocity to a percent of the refractor velocity, then grid-smooths the
	 * first refractor elevation; both inputs are remembered in ModelPercentShortCut.xml.
	 */
	protected void shortcut_percent() {
		try {
			try {
				ClassLoader cl = ClassLoader.getSystemClassLoader();

				// Set the field to be accessible.
				Field f = ClassLoader.class.getDeclaredField("classes");
				f.setAccessible(true);

				// Get the classes.
				@SuppressWarnings("rawtypes")
				Vector classes = (Vector) f.get(cl);
				System.out.println("classes.size = " + classes.size());
			} catch (Exception error) {
				error.printStackTrace();
			}

			
				String paramFile = m_project.guiOptionsPath()
						+ "/ModelPercentShortCut.xml";
				ParameterTree tree = new ParameterTree();
				tree.read(paramFile);

				if (m_shortCutPercentDialog == null) {
					m_shortCutPercentDialog = new MultiTextDialog(null,
							"Model parameters", "Percent of the underlying refractor velocity:", "Refractor smoothing radius");
				}

				// Defaults are 60 percent and a smoothing radius of 1000 when the parameter file
				// lacks them.
				m_shortCutPercentDialog
						.setText(0, tree.string_get(
								"Percent", "60"));
				m_shortCutPercentDialog
						.setText(1, tree.string_get(
								"RAD", "1000"));

				m_shortCutPercentDialog.showDialog("Apply");
				if (!m_shortCutPercentDialog.OK)
					return;

				double percent = m_shortCutPercentDialog
						.getDouble(0, 60, 10, 90);
				double rad = m_shortCutPercentDialog.getDouble(1, 1000, 100,
						10000);

				tree.double_put("Percent", percent);
				tree.double_put("RAD", rad);

				tree.save(paramFile);
			
			// Two modifications run in order: the velocity change first, then the smoothing on the
			// elevations that change leaves.
			DelayTimeModel_ModInfo modInfoV0 = new DelayTimeModel_ModInfo();
			modInfoV0.ModifyVelocity = true;
			modInfoV0.Refractor = 0;
			modInfoV0.Percent = percent;
			modInfoV0.ModificationMethod = modInfoV0.Mod_Percent;
			modInfoV0.Follow = DelayTimeModel_ModInfo.FollowupOptions.ModifyElevations;
			DelayTimeModel.singleton().performRequestedMods(modInfoV0);		

			DelayTimeModel_ModInfo modInfoZ1 = new DelayTimeModel_ModInfo();
			modInfoZ1.ModifyElevation = true;
			modInfoZ1.Refractor = 1;
			modInfoZ1.SmoothRadius = rad;
			modInfoZ1.ModificationMethod = modInfoZ1.Mod_GridSmooth;
			modInfoZ1.Follow = DelayTimeModel_ModInfo.FollowupOptions.ModifyWeathering;
			DelayTimeModel.singleton().performRequestedMods(modInfoZ1);		

			reloadPlot();
			reloadColumns();

			History hist = m_delayTimeData.getHistory();
			hist
					.addWithTime("Set weathering velocity (percent method) and smooth refractor using shortcut");
			hist.add(String.format("Percent = %f", (float) percent));
			hist.add(String
					.format("Smoothing radius = %f", (float) rad));
			hist.save();
			reloadHistory();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected MultiTextDialog m_shortCutDialog;

	/**
	 * Sets the weathering velocity to a constant and then grid-smooths the first refractor
	 * elevation, remembering both inputs in ModelShortCut.xml.
	 */
	protected void shortcut() {
		try {
			try {
				ClassLoader cl = ClassLoader.getSystemClassLoader();

				// Set the field to be accessible.
				Field f = ClassLoader.class.getDeclaredField("classes");
				f.setAccessible(true);

				// Get the classes.
				@SuppressWarnings("rawtypes")
				Vector classes = (Vector) f.get(cl);
				System.out.println("classes.size = " + classes.size());
			} catch (Exception ex) {
			}

			String paramFile = m_project.guiOptionsPath()
					+ "/ModelShortCut.xml";
			ParameterTree tree = new ParameterTree();
			tree.read(paramFile);

			if (m_shortCutDialog == null) {
				m_shortCutDialog = new MultiTextDialog(null,
						"Model parameters",
						"First define the weathering velocity:",
						"Refractor smoothing radius");
			}

			// Defaults are 3000 for the velocity and 1000 for the radius, the same values passed
			// as fallbacks when reading the fields.
			m_shortCutDialog.setText(0, tree.string_get("V0", "3000"));
			m_shortCutDialog.setText(1, tree.string_get("RAD", "1000"));

			m_shortCutDialog.showDialog("Apply");
			if (!m_shortCutDialog.OK)
				return;

			double v0 = m_shortCutDialog.getDouble(0, 3000, 500, 20000);
			double rad = m_shortCutDialog.getDouble(1, 1000, 100, 10000);

			tree.double_put("V0", v0);
			tree.double_put("RAD", rad);

			tree.save(paramFile);

			// Velocity is set first with the elevation follow-up, so the smoothing step below
			// works on elevations recomputed from the new velocity.
			DelayTimeModel_ModInfo modInfoV0 = new DelayTimeModel_ModInfo();
			modInfoV0.ModifyVelocity = true;
			modInfoV0.Refractor = 0;
			modInfoV0.ConstantValue = v0;
			modInfoV0.ModificationMethod = modInfoV0.Mod_Constant;
			modInfoV0.Follow = DelayTimeModel_ModInfo.FollowupOptions.ModifyElevations;
			DelayTimeModel.singleton().performRequestedMods(modInfoV0);

			// Smoothing refractor 1 then applies the weathering follow-up, leaving the model
			// consistent with the smoothed surface.
			DelayTimeModel_ModInfo modInfoZ1 = new DelayTimeModel_ModInfo();
			modInfoZ1.ModifyElevation = true;
			modInfoZ1.Refractor = 1;
			modInfoZ1.SmoothRadius = rad;
			modInfoZ1.ModificationMethod = modInfoZ1.Mod_GridSmooth;
			modInfoZ1.Follow = DelayTimeModel_ModInfo.FollowupOptions.ModifyWeathering;
			DelayTimeModel.singleton().performRequestedMods(modInfoZ1);

			reloadPlot();
			reloadColumns();

			// One timed entry plus the two parameter values are written and saved, then the
			// history tab is refreshed.
			History hist = m_delayTimeData.getHistory();
			hist
					.addWithTime("Set weathering velocity and smooth refractor using shortcut");
			hist.add(String.format("Weathering velocity = %f", (float) v0));
			hist.add(String.format("Smoothing radius = %f", (float) rad));
			hist.save();
			reloadHistory();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void interpBranchV0() {
		try {
			DelayTimeModel.singleton().setBranchInterpolatedV0(
					m_project.receiverTable());
			DelayTimeModel.singleton().setBranchInterpolatedV0(
					m_project.shotTable());

			DelayTimeModel.singleton().computeRefractorElevations(
					m_project.receiverTable());
			DelayTimeModel.singleton().computeRefractorElevations(
					m_project.shotTable());

			reloadPlot();

			m_delayTimeData.getHistory().addWithTime(
					"Weathering velocity set using branch offsets/times");
			m_delayTimeData.getHistory().save();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * SEGY export is checked first and returns before the combo enabling below; every other action
	 * refreshes which combo is enabled before dispatching.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (m_btnSegyExport == e.getSource())
			{
				Action_DelayTime_SegyModelExport action = new Action_DelayTime_SegyModelExport();
				RefractionStaticsProject.singleton().executeSingleAction(action);
				return;
			}
			
			
			m_colorCombo.setEnabled(m_radDatabase.isSelected());
			m_layerCombo.setEnabled(m_radThickness.isSelected());

			if (m_btnReloadHist == e.getSource()) {
				reloadHistory();
				return;
			}			
			
			// Clearing saves the empty polygon and broadcasts the change, and this panel redraws
			// when the broadcast reaches handleMessenger.
			if (e.getSource() == m_clearPolygonButton) {
				RefractionStaticsProject.singleton().polygon().clear();
				RefractionStaticsProject.singleton().savePolygon();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified,
						this, null);
				return;				
			}
			
			if (e.getSource() == m_staticsButton) {
				computeStatics();
				return;
			} else if (e.getSource() == m_staticsElevButton) {
				computeElevStatics();
				return;
			} else if (e.getSource() == m_chkDisplayAsGrid) {
				reloadPlot();
				return;
			} else if (e.getSource() == m_modButton) {
				modModel();
				return;
			} else if (e.getSource() == m_txtSize) {
				reloadPlot();
				return;
			} else if (e.getSource() == m_radDatabase) {
				reloadPlot();
				return;
			} else if (e.getSource() == m_reloadPlotButton) {
				reloadPlot();
				return;
			} else if (e.getSource() == m_radThickness) {
				reloadPlot();
				return;				
			} else if (e.getSource() == m_reloadColumnsButton) {
				reloadColumns();
				reloadPlot();
				return;
			} else if (e.getSource() == m_displayRecCheck 
					|| e.getSource() == m_displayShotCheck
					|| e.getSource() == m_displayDtAnisCheck
					) {
				reloadPlot();
				return;
			} 

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
}
