/*
 * Builds a vertical Swing panel: a row of attribute controls, a row of shot and receiver toggles
 * with a reload button, and a 2D map below them. setModel fills the attribute combo box from the
 * model's layers and statics versions, keeping _modelDataList aligned with the combo indices.
 * reloadPlot turns the current selection into a column name and redraws shots, receivers, profile
 * lines and the project polygon. Every control event leads to reloadPlot. Mouse-move events select
 * the nearest visible shot or receiver in the model, and finished polygon drawings replace the
 * project's shared polygon, save it and broadcast the change.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ModelMapWidget extends LinearLayoutWidget implements ActionListener, ItemListener, KeyListener, GenericObjectListener.Listener {


	/**
	 * Each mode carries a description string for display.
	 */
	protected enum MapMouseMode {
		Polygon("Define project polygon"),
		Shot("Select shot "),
		Receiver("Select receiver"),
		Midpoint("Select midpoint");

		public final String Description;
		private MapMouseMode(String sDescription) {
			Description = sDescription;
		}
	}
	protected MapMouseMode m_mouseMode = MapMouseMode.Polygon;
	//===========================================================================================================
	// Data members:
	//===========================================================================================================
	public Java2D_SimpleComposite CompositeWidget;
	/**
	 * Entry i belongs to combo index i + 1, because index 0 is always "Surface Elevation" and
	 * statics versions come after all layer entries without entries here. Example: two layers with
	 * three data types each give six entries at combo indices 1 to 6, and statics start at index
	 * 7.
	 */
	ArrayList<ModelData> _modelDataList = new ArrayList<>();
	public JComboBox<String> ComboAttribute = new JComboBox<>();
	JCheckBox m_cbPlotVelocityAtElevation = new JCheckBox("Velocity at Elevation");
	JLabel m_lblElevation = new JLabel("Elevation :");
	JTextField m_txtElevation = new JTextField("0");

//Shots and receivers:
	public JCheckBox m_chkShowShots =		new JCheckBox("Show shots");
	public JCheckBox m_chkShowReceivers =	new JCheckBox("Show receivers");
	public JButton m_btnReload;

	public boolean m_ignoreCombo = false; //Prevent combo box from triggering plot updates when filling the combo box.

//User even consumers:
	protected Java2D_UserEventConsumer_MouseMove m_mouseMoveUEC;
	/**
	 * Stays null unless the constructor is asked to enable polygon definition.
	 */
	protected Java2D_UserEventConsumer_MultiLineSegments m_polygonUEC;

//Instance variables:
	InteractiveModel _model;
	/**
	 * Null means no profile lines are drawn; setModel resets it, so profiles must be set again
	 * after each model change.
	 */
	ArrayList<ModelProfileLine> _profiles;



	//==========================================================================================================
	// Public Methods:
	//==========================================================================================================
	public ModelMapWidget(boolean tinyWidth, boolean bEnablePolygonDefinition) {
		// The two control rows are created first and the map is added last with weight 10, so the
		// map sits below the controls.
		super(Direction.Vertical, 0, null);
		try {

			//Main controls:
			LinearLayoutWidget top = createHorizontal(0, null, 0);
			top.addComponent(ComboAttribute, 0);
			top.addComponent(m_cbPlotVelocityAtElevation, 0);
			top.addComponent(m_lblElevation, 0);
			top.addComponent(m_txtElevation, 10);

			// The combo and checkbox report through itemStateChanged, while the text field reports
			// through actionPerformed when Enter is pressed, so a new elevation redraws the plot.
			ComboAttribute.addItemListener(this);
			m_cbPlotVelocityAtElevation.addItemListener(this);
			m_txtElevation.addActionListener(this);

			//Buttons
			LinearLayoutWidget bottom = createHorizontal(0, null, 0);
			bottom.addComponent(m_chkShowReceivers, 0);
			// Both shot and receiver toggles start selected, so a first plot shows both sets and
			// the mouse search covers both tables.
			m_chkShowReceivers.setSelected(true);
			m_chkShowReceivers.addActionListener(this);
			bottom.addComponent(m_chkShowShots, 0);
			m_chkShowShots.setSelected(true);
			m_chkShowShots.addActionListener(this);

			// The button's listener is this panel, so a click reaches actionPerformed and redraws.
			m_btnReload = bottom.createButton("Reload plot", this, 0);
			bottom.addStretch(10);

			// Only the two control rows get the smaller font; the map widget is not passed.
			Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
			Tools_FontChanger.changeSizeOfFont(bottom, -2, null, true);

			//Map window:
			CompositeWidget = new Java2D_SimpleComposite(true);
			CompositeWidget.setAxesVisible(true,true);
			CompositeWidget.setScrollVisible(true,true);
			addComponent(CompositeWidget, 10);

			//El Polygon:
			if(bEnablePolygonDefinition) {
				// This consumer is registered before the mouse-move consumer, and both report to
				// handleGenericObjectListener, which tells them apart by sender.
				m_polygonUEC = new Java2D_UserEventConsumer_MultiLineSegments();
				m_polygonUEC.addListener(this);
				m_polygonUEC.DefiningPolygon = true;
				CompositeWidget.mainWidget().addEventConsumer(m_polygonUEC);
			}
			m_mouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
			m_mouseMoveUEC.addListener(this);
			CompositeWidget.mainWidget().addEventConsumer(m_mouseMoveUEC);


		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	public void setProfileLines(ArrayList<ModelProfileLine> profiles) {
		try {
			// The list is held by reference and the map is redrawn at once.
			_profiles = profiles;
			reloadPlot();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	public void setModel(InteractiveModel model) {
		try {
			//Set m_ignoreCombo so that filling the combo box does not trigger reloadPlot().
			m_ignoreCombo = true;

			_model = model;
			_profiles = null;
			_modelDataList.clear();	//Ordered list of all ModelData object in the model.  We will assume our combo-box elements arrive in the same sequence.
			// Clearing and adding items fires item events, which the m_ignoreCombo flag keeps from
			// reaching reloadPlot while the list is half built.
			ComboAttribute.removeAllItems();
			ComboAttribute.addItem("Surface Elevation");

			//Create a combo box entry for each set of possible layer data types:
			int nLayers = _model.getLayerCount();
			for (int iLayer = 0; iLayer < nLayers; iLayer++) {
				ModelLayer layer = _model.getLayer(iLayer);
				LayerDataType[] dataTypes = layer.getValidLayerDataTypes();
				int nDataTypes = dataTypes.length;
				for (int iDataType = 0; iDataType < nDataTypes; iDataType++) {
					LayerDataType dt = dataTypes[iDataType];
					// The combo item and the list entry are appended together so that their
					// indices stay one apart.
					ModelData md = layer.getModelData(dt);
					String sDescription = layer.getLayerName() + " : " + dt.toString();
					ComboAttribute.addItem(sDescription);
					_modelDataList.add(md);
				}
			}

			//Create a combo box entry for each set  of possible statics values
			ArrayList<String> staticsVersions = _model.getStaticsVersions();
			// Statics entries get no _modelDataList element; reloadPlot recognises them only by
			// their index being past the layer entries.
			for(int iVersion = 0; iVersion < staticsVersions.size(); iVersion++) {
				String sVersion = staticsVersions.get(iVersion);
				ComboAttribute.addItem(sVersion);
			}

			// The flag is cleared before the reselect, and reloadPlot is still called directly
			// because selecting an index that is already selected fires no item event.
			m_ignoreCombo = false;
			ComboAttribute.setSelectedIndex(0);
			reloadPlot();
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	public void reloadPlot() {
		try {
			// Paintables are cleared first so each reload starts from an empty map; with no model
			// the empty widget is just refreshed.
			Java2D_Widget w = CompositeWidget.mainWidget();
			w.clearPaintableList();
			if(_model == null){
				w.mooz();
				return;
			}

			Boolean bIsStaticsValue = false;
			Boolean bIsSurfaceElevation = false;
			int iSelected = ComboAttribute.getSelectedIndex();
			// An empty combo box gives -1, and nothing is drawn.
			if(iSelected < 0 ) { return; }
			String sColumnName = "";


			//These are true if the current ComboBox selection is surface elevation
			if(ComboAttribute.getItemAt(iSelected).toString().equals("Surface Elevation")){
				bIsSurfaceElevation = true;
				sColumnName = "Elevation";
			}
			//These are true if the current ComboBox selection is a statics value
			if(iSelected >= (_modelDataList.size() + 1)) {
				bIsStaticsValue = true;
			}


			if (bIsStaticsValue){
				sColumnName = ComboAttribute.getItemAt(iSelected).toString();
			}

			else if(!bIsSurfaceElevation) {
				// The minus one skips the surface-elevation entry, so combo index 3 reads list
				// entry 2.
				ModelData data = _modelDataList.get(iSelected - 1);
				ModelLayer layer = data.getLayer();
				//Convert ModelData instance to a column name to get the data we want from the shot/receiver table.
				sColumnName = _model.getColumnName(layer.getLayerIndex(), data.getLayerDataType());
			}

			//Read controls to discover what kind of data the user wants:
			boolean bUseElevation = m_cbPlotVelocityAtElevation.isSelected();
			// Text that is not a number throws here and is reported by the outer catch, leaving
			// the map cleared.
			double dElevation = Double.parseDouble(m_txtElevation.getText());

			//Get shots if they want:
			if(m_chkShowShots.isSelected()) {
				try {
					// Shots and receivers each have their own try, so a failure loading shots
					// still lets receivers be drawn.
					w.addPaintable(_model.loadGeomPO("Shot",sColumnName,dElevation,bUseElevation), 0);
				}
				catch(Exception error) {
					error.printStackTrace(); //Keep trying if we got an error
				}
			}
			//Get receivers if they want:
			if(m_chkShowReceivers.isSelected()) {
				try {
					w.addPaintable(_model.loadGeomPO("Receiver", sColumnName, dElevation, bUseElevation), 0);
				}
				catch(Exception error) {
					error.printStackTrace(); //Keep trying if we got an error
				}
			}

			//Get profiles if they have been set:
			if(_profiles != null) {
				for (int i = 0; i < _profiles.size(); i++) {
					ModelProfileLine profile = _profiles.get(i);
					w.addPaintable(profile, ModelProfileLine.PlotLine);
				}
			}

			//El polygon:
			Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();
			// This is the project singleton's polygon, the same object that
			// handleGenericObjectListener overwrites, so a reload shows the last saved polygon.
			w.addPaintable(p, -9999);

			//The plot:
			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.mooz();

		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	//==========================================================================================================
	// ItemListeners:
	//==========================================================================================================

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			// Events fired while setModel refills the combo box are dropped here.
			if(m_ignoreCombo)
				return;
			if (e.getSource() == ComboAttribute)
				reloadPlot();
			if(e.getSource() == m_cbPlotVelocityAtElevation){
				// While velocity at elevation is plotted, the attribute combo box is disabled.
				ComboAttribute.setEnabled(!m_cbPlotVelocityAtElevation.isSelected());
				reloadPlot();
			}
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
	}

	//==========================================================================================================
	// Action listeners:
	//==========================================================================================================

	@Override
	public void actionPerformed(ActionEvent e) {
		// Text-field Enter, both show checkboxes and the reload button all come here, and each one
		// redraws the whole plot.
		try { reloadPlot(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//==========================================================================================================
	// Key listeners:
	//  Not used.
	//==========================================================================================================

	@Override
	public void keyTyped(KeyEvent keyEvent) {

	}
	@Override
	public void keyPressed(KeyEvent keyEvent) {

	}
	@Override
	public void keyReleased(KeyEvent keyEvent) {

	}

	//==========================================================================================================
	// Mouse mover user event consumer:
	//==========================================================================================================

	void handleMouseMoveUEC() {
		try {

			double mouseX = m_mouseMoveUEC.WorldX;
			double mouseY = m_mouseMoveUEC.WorldY;
			// Distances are compared squared, so no square root is needed to find the nearest
			// point.
			double dMinDistance = Double.MAX_VALUE;
			Table_Abstract shotTable = _model.getSourceTable();
			Table_Abstract recTable = _model.getReceiverTable();
			int nShots = shotTable.row_count();
			int nRecs = recTable.row_count();
			Boolean bShotIsClosest = true;
			int iClosestIndex = -1;

			//Check shots:
			int iX = shotTable.column_indexOfColumn("Easting");
			int iY = shotTable.column_indexOfColumn("Northing");
			if(m_chkShowShots.isSelected()) {
				for (int i = 0; i < nShots; i++) {
					double x = shotTable.getDouble(i, iX);
					double y = shotTable.getDouble(i, iY);
					double dx = x - mouseX;
					double dy = y - mouseY;
					double dist = dx * dx + dy * dy;
					if (dist < dMinDistance) {
						dMinDistance = dist;
						bShotIsClosest = true;
						iClosestIndex = i;
					}
				}
			}

			//Check receivers:
			iX = recTable.column_indexOfColumn("Easting");
			iY = recTable.column_indexOfColumn("Northing");
			if(m_chkShowReceivers.isSelected()) {
				for (int i = 0; i < nRecs; i++) {
					double x = recTable.getDouble(i, iX);
					double y = recTable.getDouble(i, iY);
					double dx = x - mouseX;
					double dy = y - mouseY;
					double dist = dx * dx + dy * dy;
					// The strict less-than keeps a shot on a tie. Example: with the mouse at
					// (0,0), a shot at (3,4) and a receiver at (5,0) both give 25, so the shot
					// stays selected.
					if (dist < dMinDistance) {
						dMinDistance = dist;
						bShotIsClosest = false;
						iClosestIndex = i;
					}
				}
			}

			//Set the selected item:
			if(iClosestIndex >= 0) {
				_model.setSelectedItem(iClosestIndex, bShotIsClosest);
			}


		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data) {
		try {

//Project polygon:
			if (sender == m_polygonUEC) {
				// The polygon is used only after dragging has stopped and the consumer reports it
				// finished.
				if (m_polygonUEC.Dragging)
					return; //Haven't finished yet...
				if (!m_polygonUEC.Finished)
					return; //Still waiting for first mouse released...
				int num = m_polygonUEC.numPoints();  //num points
				// Fewer than three points cannot enclose an area, so the current polygon is kept.
				if (m_polygonUEC.numPoints() < 3) {
					return;
				}
				Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();
				// New arrays sized to the point count replace the old ones, so a smaller polygon
				// leaves no stale vertices.
				p.X = new double[num];
				p.Y = new double[num];
				for (int n = 0; n < num; n++) {
					p.X[n] = m_polygonUEC.getX(n);
					p.Y[n] = m_polygonUEC.getY(n);
				}
				// The polygon is saved before the broadcast, so listeners that react to the
				// message see the stored version.
				RefractionStaticsProject.singleton().savePolygon();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, sender, null);
			}

			// Polygon events also reach this check and return here, so only mouse-move events run
			// the nearest-point search.
			if(sender != m_mouseMoveUEC)
				return;
			handleMouseMoveUEC();



		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
}
