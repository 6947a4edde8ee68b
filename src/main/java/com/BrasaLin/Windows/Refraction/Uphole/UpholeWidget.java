/*
 * Builds a tabbed Swing panel for uphole velocity surveys: a table of the project's current uphole
 * model, a small basemap of survey locations on which the user drags a line, and a velocity
 * cross-section along that line. Choosing a model in the combo, running the new-model wizard and
 * Messenger notifications lead into loadModel, handleNewModel or reloadTable. Those methods
 * rebuild the table, the elevation grid and the map. The line-drawing event consumer is the shared
 * state between the views. Its world endpoints feed UpholeProfile, which samples ground elevation
 * from the interpolated grid and velocities from the model, then paints them as colored cells.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeImportData;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_LineSegment;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseoverInfo;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The constructor only registers listeners, and the tab contents come from createTableTab and
 * createProfileTab. The other methods use m_mapWidget and m_profileWidget without null checks, so
 * those builders need to have run before any event reaches this panel.
 */
public class UpholeWidget extends JTabbedPane implements ActionListener, GenericObjectListener.Listener, ItemListener,
		Messenger.Listener, PopupMenuButton.Listener, ISaveableFrame, ChangeListener
{
	// Required methods to implement ISaveableFrame
	protected static IDatabaseConnection DB;

	/**
	 * The four TAB_ methods return constants, so every instance reports the same identifier,
	 * label, description and uniqueness flag.
	 */
	@Override
	public String TAB_NAME()
	{
		return "com.BrasaLin.Windows.Refraction.Uphole.UpholeWidget";
	}

	@Override
	public String TAB_LABEL()
	{
		return "Uphole";
	}

	@Override
	public String TAB_DESCRIPTION()
	{
		return "Uphole surveys";
	}

	@Override
	public boolean TAB_UNIQUE()
	{
		return true;
	}

	// Table tab
	JSplitPane m_tableTab;
	/**
	 * Each reload builds a new instance rather than updating this one, and reloadTable swaps it
	 * into the split pane.
	 */
	protected TableWrapperWidget m_tableWidget;

	// Mapping tab
	protected MapWidget m_mapWidget;

	// Profile tab object
	JSplitPane m_profileTab;
	// Grid holding elevation values
	protected Grid3D m_elevationGrid;
	/**
	 * A stack of two plot panes: pane 0 holds the velocity profile, and loadMapProfile gives pane
	 * 1 a null paintable.
	 */
	protected Java2D_VerticalStackWidget m_profileWidget;

	// Table tab widgets and actions
	protected ComboStringListWrapper m_modelCombo = new ComboStringListWrapper();
	protected JButton m_btnReloadModelList, m_btnCreateNewModel;
	/**
	 * The one-space text gives each label a line's height in the description grid.
	 */
	protected JLabel m_lblRowCount = new JLabel(" "), m_lblMaxLayers = new JLabel(" ");

	/**
	 * A snapshot of the profile line taken in loadModel. handleNewModel uses it to put the line
	 * back after the model reload resets the map.
	 */
	protected SelectedProfileInfo m_selectedProfileInfo;
	protected UpholeWidget.UpholeProfile m_profile;
	/**
	 * The line-drawing consumer on the small map. Its Start/End World and Pixel fields are the
	 * only source of the profile endpoints, read by loadMapProfile and
	 * UpholeProfile.populateProfile.
	 */
	protected Java2D_UserEventConsumer_Line m_profileLineUEC = new Java2D_UserEventConsumer_Line();

	/**
	 * Default constructor.
	 */
	public UpholeWidget()
	{
		try
		{
			// Line notifications arrive in handleGenericObjectListener, and Messenger messages
			// arrive in handleMessenger.
			m_profileLineUEC.addListener(this);

			Messenger.singleton().addListener(this);

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Builds the table tab. The left column holds the model combo, the reload and new-model
	 * buttons and a description grid, and the table widget goes on the right. With no uphole model
	 * loaded, an empty widget for DatabaseEnum.Uphole is shown instead. The model's connection is
	 * closed only after the table widget has been built from it. Any exception is recorded and
	 * null is returned.
	 */
	protected JSplitPane createTableTab()
	{
		try
		{
			JSplitPane tab = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			if (RefractionStaticsProject.singleton().getUphole() == null)
				m_tableWidget = TableWrapperWidget.createEmptyWidget(DatabaseEnum.Uphole);
			else
				m_tableWidget = new TableWrapperWidget(RefractionStaticsProject.singleton().getUphole().getDBConnection(), RefractionStaticsProject.singleton().getUphole().name(), DatabaseEnum.Uphole);

			LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);

			// Combo box for table name and column mapping
			LinearLayoutWidget sub = left.createHorizontal(0, "Select model", 0);
			sub.addComponent(m_modelCombo, 10);
			// Selecting a model fires handleGenericObjectListener with the combo as sender, which
			// calls loadModel.
			m_modelCombo.listener().addListener(this);
			// Both buttons report to actionPerformed, which tells them apart by comparing the
			// event source with these fields.
			m_btnReloadModelList = sub.createButton("Reload list", this, 0);
			m_btnCreateNewModel = sub.createButton("New model", this, 0);
			// Table options
			GridLayoutWidget grid = left.createGridLayoutWidget(0, "Model description", 0);
			// row++ puts each label pair on the next grid row, 0 and then 1.
			int row = 0;
			grid.addSimple(row++, new JLabel("Number of locations: "), m_lblRowCount);
			grid.addSimple(row++, new JLabel("Maximum number of layers: "), m_lblMaxLayers);

			tab.setLeftComponent(left);
			tab.setRightComponent(m_tableWidget);

			// Close database connection
			if (RefractionStaticsProject.singleton().getUphole() != null && RefractionStaticsProject.singleton().getUphole().getDBConnection() != null)
				RefractionStaticsProject.singleton().getUphole().getDBConnection().closeConnection();

			return tab;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Builds the profile tab, with the map on the left and the two-pane profile stack on the
	 * right. It then installs the map's event consumers through reloadSmallMapUIH, which needs
	 * m_mapWidget to exist first.
	 */
	protected JSplitPane createProfileTab()
	{
		try
		{
			JSplitPane tab = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			m_mapWidget = new MapWidget(true);
			tab.setLeftComponent(m_mapWidget);
			m_mapWidget.addStretch(10);
			// Forces the default width of the left size to be small
			m_mapWidget.setMinimumSize(new Dimension(300, 300));

			m_profileWidget = new Java2D_VerticalStackWidget(2);
			tab.setRightComponent(m_profileWidget);

			reloadSmallMapUIH();

			return tab;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Rebuilds the table widget from the project's current uphole model and swaps it into the
	 * table tab. It closes the model's connection after the widget is constructed, then rebuilds
	 * the elevation grid. The grid is rebuilt here so that the later profile sampling in
	 * handleNewModel reads elevations from the current project tables.
	 */
	protected void reloadTable()
	{
		try
		{
			// Table tab
			if (RefractionStaticsProject.singleton().getUphole() == null)
				m_tableWidget = TableWrapperWidget.createEmptyWidget(DatabaseEnum.Uphole);
			else
				m_tableWidget = new TableWrapperWidget(RefractionStaticsProject.singleton().getUphole().getDBConnection(), RefractionStaticsProject.singleton().getUphole().name(), DatabaseEnum.Uphole);
			// Replacing the right component drops the previous table widget from the split pane.
			m_tableTab.setRightComponent(m_tableWidget);

			// Close database connection
			if (RefractionStaticsProject.singleton().getUphole() != null && RefractionStaticsProject.singleton().getUphole().getDBConnection() != null)
				RefractionStaticsProject.singleton().getUphole().getDBConnection().closeConnection();

			// Rebuild the elevation grid
			initElevation();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Load the combo box with a list of surveys.
	 */
	protected void reloadModelCombo()
	{
		try
		{
			String projectPath = RefractionStaticsProject.singleton().projectPath();
			// Makes sure an Uphole subdirectory exists under the project path before the table
			// list is read.
			Tools_FileSystem.confirmSubDirectoryExists(projectPath, "Uphole");
			// Populate combo table
			ArrayList<String> models = DB.getTableNames();
			// Replaces the previous entries with every name DB.getTableNames returns, without
			// filtering.
			m_modelCombo.setStringArray(models);

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Resets the map's mouse handling to the zoomer plus the profile line consumer. Clearing first
	 * keeps repeated calls, on a model change or a tab change, from stacking duplicate consumers.
	 * Errors here are printed rather than sent to ExceptionMonitor.
	 */
	protected void reloadSmallMapUIH()
	{
		try
		{
			m_mapWidget.CompositeWidget.mainWidget().clearEventConsumerList();
			m_mapWidget.CompositeWidget.mainWidget().addZoomer();
			m_mapWidget.CompositeWidget.mainWidget().addEventConsumer(m_profileLineUEC);

		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Rebuilds the profile plot from the line the consumer currently holds. The profile object is
	 * created lazily with a 0.5 depth step and then reused across drags. loadModel and
	 * handleNewModel set m_profile to null, so the next call rebuilds it against the new model's
	 * maximum depth.
	 */
	protected void loadMapProfile()
	{
		try
		{
			// Clearing first means that the early return below leaves an empty profile when no
			// model is loaded.
			m_profileWidget.clear();
			if (RefractionStaticsProject.singleton().getUphole() == null)
				return;
			// Save coordinates in world coordinate system
			double x1 = m_profileLineUEC.StartWorldX;
			double y1 = m_profileLineUEC.StartWorldY;
			double x2 = m_profileLineUEC.EndWorldX;
			double y2 = m_profileLineUEC.EndWorldY;

			if (m_profile == null)
			{
				System.out.println("Recreate profile object");
				m_profile = new UpholeProfile(0.5f);
			}

			// Populate the profile
			if (m_profileLineUEC.StartWorldX != 0.0 && m_profileLineUEC.StartWorldY != 0.0 && m_profileLineUEC.EndWorldX != 0.0 && m_profileLineUEC.EndWorldY != 0.0)
			{
				// Valid profile line
				m_mapWidget.LineSegment.Valid = true;
				// A zero in any of the four world coordinates counts as no line drawn yet. In that
				// case the map segment is not updated and m_profile.Valid keeps its previous
				// value. A line with an endpoint exactly on x = 0 or y = 0 is treated the same
				// way.
				m_mapWidget.LineSegment.DrawSymbols = false;
				m_mapWidget.LineSegment.X1 = x1;
				m_mapWidget.LineSegment.Y1 = y1;
				m_mapWidget.LineSegment.X2 = x2;
				m_mapWidget.LineSegment.Y2 = y2;
				m_mapWidget.LineSegment.LineColor = Color.BLACK;
				m_profile.Valid = true;
			}

			// Returns at once unless Valid was set, either just above or on an earlier call with
			// the same profile object.
			m_profile.populateProfile();

			m_profileWidget.mainWidget(0).addPaintable(m_profile, 0);
			m_profileWidget.mainWidget(1).addPaintable(null, 1);
			// The label names what the color bar shows, and Java2D_RangeColor fills that bar's
			// range from the Velocity array.
			m_profileWidget.setColorLabel(0, "Velocity");
			m_profileWidget.setTransform(Java2D_Transform.Technique.Normal);
			m_profileWidget.unzoom();
			// Add a mouseover panel to the profile
			m_profileWidget.initializeMouseoverPanel(m_profile, Java2D_UserEventConsumer_MouseoverInfo.ModelType.Uphole);

			// Repaints the map so the updated line segment appears.
			m_mapWidget.CompositeWidget.mainWidget().repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

		}

	}

	/**
	 * Copies the current profile line into m_selectedProfileInfo before switching models, because
	 * handleNewModel reloads the map and restores the line from this copy. It then clears
	 * m_profile and loads the combo's selected name into a fresh UpholeModel that replaces the
	 * project's current one.
	 */
	protected void loadModel()
	{
		try
		{
			// Save values from user data

			if (m_selectedProfileInfo == null)
				m_selectedProfileInfo = new UpholeWidget.SelectedProfileInfo();

			m_selectedProfileInfo.StartPixelX = m_profileLineUEC.StartPixelX;
			m_selectedProfileInfo.StartPixelY = m_profileLineUEC.StartPixelY;
			m_selectedProfileInfo.EndPixelX = m_profileLineUEC.EndPixelX;
			m_selectedProfileInfo.EndPixelY = m_profileLineUEC.EndPixelY;
			m_selectedProfileInfo.StartWorldX = m_profileLineUEC.StartWorldX;
			m_selectedProfileInfo.StartWorldY = m_profileLineUEC.StartWorldY;
			m_selectedProfileInfo.EndWorldX = m_profileLineUEC.EndWorldX;
			m_selectedProfileInfo.EndWorldY = m_profileLineUEC.EndWorldY;

			// Invalidate profile so that we will rebuild it no matter what
			m_profile = null;
			String modelName = m_modelCombo.getSelectedString();

			// The new model is registered with the project before load runs. If load throws, the
			// project keeps this unloaded model and handleNewModel is skipped.
			RefractionStaticsProject.singleton().setUphole(new UpholeModel());
			RefractionStaticsProject.singleton().getUphole().load(modelName);
			handleNewModel();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Refreshes every view after the project's uphole model changes, and returns early when there
	 * is no model or the model has no name. Otherwise it rebuilds the table and elevation grid,
	 * resets the map consumers and plot, and redraws the profile when a saved line exists. The
	 * order matters: reloadTable runs initElevation before loadMapProfile samples elevations along
	 * the line.
	 */
	protected void handleNewModel()
	{
		try
		{
			if (RefractionStaticsProject.singleton().getUphole() == null)
				return;
			UpholeModel model = RefractionStaticsProject.singleton().getUphole();
			if (model.name() == null)
				return;

			if (!model.mapped())
			{
			}

			// Regenerate the table
			reloadTable();

			reloadSmallMapUIH();
			// Reset the profile
			m_profile = null;

			// Hides the map's line segment before reloadPlot adds it back; loadMapProfile makes it
			// visible again when a line is restored.
			m_mapWidget.handleNewModel();
			if (m_selectedProfileInfo == null)
			{
			}
			// Reload the map
			m_mapWidget.reloadPlot();
			// Only a line saved by loadModel is restored. Its endpoints are copied back into the
			// consumer when all four world coordinates are nonzero, and the profile is redrawn in
			// either case.
			if (m_selectedProfileInfo != null)
			{
				// Restore the profile line if the saved values are valid
				if (m_selectedProfileInfo.StartWorldX != 0.0 && m_selectedProfileInfo.StartWorldY != 0.0 && m_selectedProfileInfo.EndWorldX != 0.0 && m_selectedProfileInfo.EndWorldY != 0.0)
				{
					m_profileLineUEC.StartPixelX = m_selectedProfileInfo.StartPixelX;
					m_profileLineUEC.StartPixelY = m_selectedProfileInfo.StartPixelY;
					m_profileLineUEC.EndPixelX = m_selectedProfileInfo.EndPixelX;
					m_profileLineUEC.EndPixelY = m_selectedProfileInfo.EndPixelY;
					m_profileLineUEC.StartWorldX = m_selectedProfileInfo.StartWorldX;
					m_profileLineUEC.StartWorldY = m_selectedProfileInfo.StartWorldY;
					m_profileLineUEC.EndWorldX = m_selectedProfileInfo.EndWorldX;
					m_profileLineUEC.EndWorldY = m_selectedProfileInfo.EndWorldY;

				}
				loadMapProfile();

			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Interpolates shot and receiver elevations into the elevation grid.
	 */
	public void initElevation()
	{
		try
		{
			// Starts from the project's empty grid and adds every shot and receiver location with
			// equal weight 1.0, casting each elevation to float. After interp_Finish, the grid is
			// what UpholeProfile.setEndpoints reads through getNearestValue.
			m_elevationGrid = RefractionStaticsProject.singleton().getEmptyGrid3D();
			m_elevationGrid.interp_Prep();

			Table_Abstract shotTable = RefractionStaticsProject.singleton().getShotTable();
			Table_Abstract receiverTable = RefractionStaticsProject.singleton().getRecTable();

			// Column positions are looked up by name once, before the row loops use them for every
			// row.
			int indexShotX = shotTable.column_indexOfColumn("Easting");
			int indexShotY = shotTable.column_indexOfColumn("Northing");
			int indexShotZ = shotTable.column_indexOfColumn("Elevation");
			int indexReceiverX = receiverTable.column_indexOfColumn("Easting");
			int indexReceiverY = receiverTable.column_indexOfColumn("Northing");
			int indexReceiverZ = receiverTable.column_indexOfColumn("Elevation");

			for (int s = 0; s < shotTable.row_count(); ++s)
			{
				double shotX = shotTable.getDouble(s, indexShotX);
				double shotY = shotTable.getDouble(s, indexShotY);
				double shotZ = shotTable.getDouble(s, indexShotZ);
				m_elevationGrid.interp_Add(shotX, shotY, (float) shotZ, 1.0f);
			}
			for (int r = 0; r < receiverTable.row_count(); ++r)
			{
				double receiverX = receiverTable.getDouble(r, indexReceiverX);
				double receiverY = receiverTable.getDouble(r, indexReceiverY);
				double receiverZ = receiverTable.getDouble(r, indexReceiverZ);
				m_elevationGrid.interp_Add(receiverX, receiverY, (float) receiverZ, 1.0f);
			}
			m_elevationGrid.interp_Finish(1);

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		try
		{
			// Only change events from the profile tab's split pane reinstall the map consumers;
			// events from any other source are ignored.
			if (e.getSource() == m_profileTab)
			{
				reloadSmallMapUIH();

			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * No popup menu buttons are handled by this panel.
	 */
	@Override
	public void handlePopupMenuButton(PopupMenuButton button, String text)
	{

	}

	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try
		{
			// On UpholeModelChanged only the combo list is refreshed. The loaded model and the
			// views stay unchanged until a combo selection triggers loadModel.
			if (message == Messenger.Message.UpholeModelChanged)
			{
				reloadModelCombo();
				RefractionStaticsProject.singleton();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	/**
	 * Two senders are handled. While the line consumer reports Dragging, the profile is rebuilt on
	 * each notification. When the flag is false, the map view is reset with mooz. A notification
	 * from the model combo loads the selected model.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_profileLineUEC)
			{
				if (m_profileLineUEC.Dragging)
				{
					loadMapProfile();
				}
				else
				{
					System.out.println("handleGenericObjectListener m_profileLineUEC.Dragging == false");
					m_mapWidget.CompositeWidget.mainWidget().mooz();
				}

			}
			if (sender == m_modelCombo)
			{
				loadModel();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

		}

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The new-model button runs the import wizard and then reloadTable; importSurvey also
			// ends with its own reloadTable call. The reload button only refreshes the combo list.
			if (e.getSource() == m_btnCreateNewModel)
			{
				importSurvey();
				reloadTable();
			}
			if (e.getSource() == m_btnReloadModelList)
				reloadModelCombo();

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * Runs a two-page wizard, with the survey name first and then the coordinates, and both pages
	 * write into one UpholeImportData. Cancelling leaves the current model in place, but the table
	 * is reloaded in either case.
	 */
	protected void importSurvey()
	{
		try
		{
			UpholeImportData data = new UpholeImportData();
			ArrayList<SimpleWizardDialog.Page> pageList = new ArrayList<SimpleWizardDialog.Page>();
			Page_ImportUphole_Name pageName = new Page_ImportUphole_Name(data);
			Page_ImportUphole_Coords pageCoords = new Page_ImportUphole_Coords(data);
			pageList.add(new SimpleWizardDialog.Page(pageName, "Survey name", "name"));
			pageList.add(new SimpleWizardDialog.Page(pageCoords, "Coordinates", "coords"));

			SimpleWizardDialog dialog = new SimpleWizardDialog(pageList, "Import uphole", 600, 900);

			// Show the dialog to gather user input
			dialog.showDialog();

			// Check if any data was approved by the user
			if (dialog.Finish)
			{
				// The coordinates page copies its XYZ column choices into data only here, after
				// the dialog has closed. That way UpholeModel.importSurvey sees the final
				// selections, and the model it builds replaces the project's uphole model.
				pageCoords.updateXYZColumns();
				UpholeModel model = UpholeModel.importSurvey(data);

				RefractionStaticsProject.singleton().setUphole(model);

			}

			// Update the table UI to either show new data or the existing/empty widget
			reloadTable();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Shows the column mapping dialog, applies its rows and velocity choice to the current model,
	 * and then reloads the model named in the combo so every view picks up the mapping. If the
	 * dialog is not finished, it returns without changes. With no model loaded, getUphole returns
	 * null, and the resulting exception is recorded.
	 */
	protected void mapColumns()
	{
		try
		{

			UpholeMappingDialog dialog = new UpholeMappingDialog();
			dialog.showDialog();
			if (dialog.Finish == false)
				return;
			RefractionStaticsProject.singleton().getUphole().mapColumns(dialog.RowList, dialog.ImportVelocity);
			loadModel();

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

		}
	}

	/**
	 * A vertical panel with a Reload plot button row above a composite plot. The plot shows uphole
	 * locations as black points and the profile line segment, and it is rebuilt only by
	 * reloadPlot, which both the button and the outer handleNewModel call.
	 */
	protected class MapWidget extends LinearLayoutWidget implements ActionListener, ItemListener
	{
		public Java2D_SimpleComposite CompositeWidget;
		public JButton m_btnReload;

		/**
		 * Owned here and added to the plot by reloadPlot; the outer loadMapProfile writes its
		 * endpoints, color and Valid flag.
		 */
		public Java2D_Paintable_LineSegment LineSegment = new Java2D_Paintable_LineSegment();
		public Java2D_Polygon Polygon;
		protected Java2D_Paintable_Table m_gridPaintable = null;

		public LinearLayoutWidget Bottom;

		public MapWidget(boolean tinyWidth)
		{
			super(Direction.Vertical, 0, null);
			try
			{
				Bottom = createHorizontal(0, null, 0);
				m_btnReload = Bottom.createButton("Reload plot", this, 0);
				Bottom.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(Bottom,-2, null, true);
				// Axes and scroll bars are turned on in both directions and a zoomer is attached.
				// reloadSmallMapUIH later clears the consumers and adds the zoomer back together
				// with the line consumer.
				CompositeWidget = new Java2D_SimpleComposite(true);

				CompositeWidget.setAxesVisible(true, true);
				CompositeWidget.setScrollVisible(true, true);
				CompositeWidget.mainWidget().addZoomer();
				addComponent(CompositeWidget, 10);

			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);

			}
		}

		public void handleNewModel()
		{
			try
			{
				// Hides the line so that an old line is not drawn over a different model until
				// loadMapProfile sets Valid again.
				LineSegment.Valid = false;

				if (RefractionStaticsProject.singleton().getUphole() != null)
					return;

			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		/**
		 * Clears the plot, and with no model only resets the view. Otherwise it adds the location
		 * points and the line segment, switches to the Basemap transform and resets the view. If
		 * building the points fails, the error is printed and the line segment is still added.
		 */
		public void reloadPlot()
		{
			try
			{
				m_gridPaintable = null;
				// Reload the Java2D_SimpleComposite and add all paintables to the widget
				Java2D_Widget w = CompositeWidget.mainWidget();
				w.clearPaintableList();
				if (RefractionStaticsProject.singleton().getUphole() == null)
				{
					w.mooz();
					return;
				}
				Grid3D grid = null;

				// Draw the model grid
				if (grid != null)
				{
					grid.ArrayDirty = true;
					w.addPaintable(grid, 0);
				}

				try
				{
					m_gridPaintable = getPaintableTable();
					w.addPaintable(m_gridPaintable, 0);
				}
				catch (Exception error)
				{
					error.printStackTrace();
				}

				// Line segment for small plot
				w.addPaintable(LineSegment, 0);

				w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
				w.mooz();

			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);

			}
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{

		}

		/**
		 * Reload plot is the only button registered with this panel, so any action rebuilds the
		 * plot.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				reloadPlot();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		/**
		 * Plots the model's table as points at its Easting and Northing columns, each drawn 3
		 * pixels in fixed black rather than colored by value. Returns null when there is no model
		 * or construction fails.
		 */
		public Java2D_Paintable_Table getPaintableTable()
		{
			try
			{
				if (RefractionStaticsProject.singleton().getUphole() == null)
					return null;
				Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
				painter.setTable(RefractionStaticsProject.singleton().getUphole().getTable());
				painter.setAxisX("Easting");
				painter.setAxisY("Northing");
				painter.UseColorScale = false;
				painter.FixedColor = Color.BLACK;
				painter.Size_Pixel = 3;
				return painter;

			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
			return null;
		}
	}

	/**
	 * A plain holder for one profile line's endpoints in pixel and world coordinates, used to
	 * carry the line across a model reload.
	 */
	public class SelectedProfileInfo
	{
		protected int StartPixelX, StartPixelY, EndPixelX, EndPixelY;
		protected double StartWorldX, StartWorldY, EndWorldX, EndWorldY;
	}

	/**
	 * A velocity cross-section sampled along the drawn line. setEndpoints places traces every
	 * SizeX world units and reads their ground elevation. populateProfile fills one velocity
	 * column per trace at depths 0, Digi, 2*Digi and so on. Java2D_Paint draws each sample as a
	 * colored rectangle hung below its trace's elevation. The arrays start with 50 entries and are
	 * regrown by reallocateArrays.
	 */
	public class UpholeProfile implements Java2D_PaintableInterface
	{

		/**
		 * Local variables to define the profile 
		 */
		/* Index of the last valid trace */
		int MaxValidX = 0;
		/* Profile line length */
		double Offset = 0.0;
		/* Trace spacing in profile */
		double SizeX = 25.0;
		/* Number of traces */
		int TotalNumX = 0;
		/* Depth node count */
		int DepthNodeCount = 0;
		/* Depth sample rate */
		double Digi = 0.0;
		/* Profile x position in world coords */
		double[] WorldX = new double[50];
		/* Profile y position in world coords */
		double[] WorldY = new double[50];
		/* Profile surface */
		double[] Elevation = new double[50];
		/* Data */
		float[][] Velocity = new float[50][50];
		/* Depth defined by 0, Digi, 2*Digi, 3*Digi ... */
		float[] Depth = new float[50];
		/* True if plot can be drawn */
		boolean Valid = false;

		public UpholeProfile(float digi)
		{

			try
			{

				// With no model, the recorded exception leaves Digi at 0.0 and DepthNodeCount at
				// 0.
				if (RefractionStaticsProject.singleton().getUphole() == null)
					throw new Exception("No uphole model selected");

				Digi = digi;
				// Counts nodes from 0 to the maximum depth inclusive. For example, a maximum depth
				// of 10 with digi 0.5 gives 10 / 0.5 = 20, plus one, so 21 nodes.
				DepthNodeCount = (int) (RefractionStaticsProject.singleton().getUphole().getMaxDepth() / Digi) + 1;
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		/**
		 * Lays out traces from (x1,y1) toward (x2,y2). A line shorter than 5 world units leaves
		 * MaxValidX at 0 and the arrays unchanged. The 1.0E-8 under the square root keeps Offset
		 * positive even for identical endpoints.
		 */
		public void setEndpoints(double x1, double y1, double x2, double y2)
		{

			try
			{
				MaxValidX = 0;
				double dx = x2 - x1;
				double dy = y2 - y1;
				Offset = Math.sqrt(1.0E-8 + dx * dx + dy * dy);
				if (Offset < 5.0)
					return;

				// Example: a 100-unit line with SizeX 25 gives num = 2 + 4 = 6 and MaxValidX = 7.
				// Traces 0 to 7 then run up to 175 units along the direction, 75 past the end
				// point.
				int num = 2 + (int) (Offset / SizeX);
				MaxValidX = num + 1;

				// Need to reallocate memory?
				if (MaxValidX >= TotalNumX)
				{

					// The 50 extra entries mean a later, longer line reallocates only once
					// MaxValidX reaches TotalNumX. MaxValidX therefore always stays below
					// TotalNumX.
					TotalNumX = MaxValidX + 50;
					reallocateArrays();
				}
				// Also reallocates when the model needs more depth nodes than Depth holds, for
				// example 61 nodes against the initial 50 entries.
				if (Depth.length < DepthNodeCount)
					reallocateArrays();

				// Calculate X,Y position in world coordinates
				double cos = dx / Offset;
				double sin = dy / Offset;

				// Positions and elevations are filled for all TotalNumX entries, not only up to
				// MaxValidX, because Java2D_RangeWorld reads elevations across TotalNumX.
				for (int n = 0; n < TotalNumX; ++n)
				{
					double ix = 1.0 * n;
					WorldX[n] = x1 + cos * SizeX * ix;
					WorldY[n] = y1 + sin * SizeX * ix;
					// Calculate elevation value
					Elevation[n] = m_elevationGrid.getNearestValue(WorldX[n], WorldY[n]);
				}
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		/**
		 * Start populating all the stuff that will get drawn in the profile 
		 */
		public void populateProfile()
		{
			try
			{
				// Check to see if the velocity model exists
				if (RefractionStaticsProject.singleton().getUphole() == null)
					return;
				// Without Valid, the arrays keep whatever the last population left, which is zeros
				// on a new profile, and zeros paint as white.
				if (Valid == false)
					return;

				setEndpoints(m_profileLineUEC.StartWorldX, m_profileLineUEC.StartWorldY, m_profileLineUEC.EndWorldX, m_profileLineUEC.EndWorldY);

				/*
				 * Need to setup the interpolator if it has not been setup before
				 */
				if (RefractionStaticsProject.singleton().getUphole().getInterpolationMaxDepth() <= 0.0)
				{
					// A non-positive interpolation depth is taken to mean the model's interpolator
					// has not been prepared. It is then prepared once, with a 0.5 step down to the
					// model's maximum depth.
					RefractionStaticsProject.singleton().getUphole().interpolateVelocities(0.5, RefractionStaticsProject.singleton().getUphole().getMaxDepth());
				}
				// Set depth
				float depth = 0.0f;
				// Depth is written here as well, because a line shorter than 5 units returns from
				// setEndpoints before any reallocation fills it.
				for (int z = 0; z < DepthNodeCount; ++z)
				{
					Depth[z] = depth;
					depth = (float) (depth + Digi);
				}

				// Interpolate velocities along the profile
				for (int n = 0; n <= MaxValidX; ++n)
				{

					// Each trace gets one velocity per depth node, written into Velocity[n] for
					// the trace's position and ground elevation. The loop includes MaxValidX
					// itself, which setEndpoints keeps below TotalNumX.
					RefractionStaticsProject.singleton().getUphole().getInterpolatedVelocity(WorldX[n], WorldY[n], Elevation[n], Depth, Velocity[n]);

					int i = 0;

				}
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		/**
		 * Allocate local variables and populate depth
		 */
		protected void reallocateArrays()
		{

			try
			{
				// Fresh arrays sized TotalNumX by DepthNodeCount discard earlier positions and
				// velocities, then Depth is refilled as 0, Digi, 2*Digi and so on.
				WorldX = new double[TotalNumX];
				WorldY = new double[TotalNumX];
				Elevation = new double[TotalNumX];
				Velocity = new float[TotalNumX][DepthNodeCount];
				Depth = new float[DepthNodeCount];

				float depth = 0.0f;
				for (int z = 0; z < DepthNodeCount; ++z)
				{
					Depth[z] = depth;
					depth = (float) (depth + Digi);
				}
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);

			}
		}

		//--------------------------------------------------------------------------------
		// Implement Java2D_PaintableInterface

		// Java2D_RangeColor is used by the color bar to show the range of colors
		@Override
		public void Java2D_RangeColor(Range_Double range, int supplementalData)
		{
			// The range covers all TotalNumX traces and DepthNodeCount depths, including cells
			// past MaxValidX that populateProfile does not fill.
			for (int x = 0; x < TotalNumX; ++x)
				for (int z = 0; z < DepthNodeCount; ++z)
					range.expandRange(Velocity[x][z]);
		}

		/**
		 * X spans one trace spacing on each side of traces 0 to MaxValidX, for example -25 to 200
		 * for MaxValidX 7 with SizeX 25. Y spans from SizeX above the highest ground point down to
		 * the model's maximum depth below the lowest one. Exceptions here are swallowed without
		 * being recorded.
		 */
		@Override
		public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
		{
			try
			{
				rangeX.expandRange(-SizeX);
				rangeX.expandRange(SizeX + SizeX * MaxValidX);
				for (int n = 0; n < TotalNumX; ++n)
				{

					rangeY.expandRange(Elevation[n] + SizeX);
					rangeY.expandRange(Elevation[n] - RefractionStaticsProject.singleton().getUphole().getMaxDepth());
				}
				rangeY.rangeValid();

			}
			catch (Exception e)
			{

			}
		}

		// Pixel numbers for top and bottom depth of each sample
		protected int[] m_pixelDepthTop = new int[100];
		/**
		 * Both arrays start at 100 entries and are regrown in Java2D_Paint when DepthNodeCount
		 * needs more.
		 */
		protected int[] m_pixelDepthBottom = new int[100];

		/**
		 * Draws only at paint level 0. Each trace from 0 to MaxValidX gets a column of rectangles,
		 * one per depth node, starting half a spacing before the trace. Each rectangle runs from
		 * the midpoint with the depth above to the midpoint with the depth below, measured down
		 * from the trace's ground elevation. The top node starts at the surface and the bottom
		 * node ends at the deepest depth.
		 */
		@Override
		public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
		{
			try
			{

				if (paintParameter.PaintLevel != 0)
					return;

				Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
				Java2D_Transform transform = paintParameter.Transform;
				Graphics2D g2d = paintParameter.G2D;

				// Use a thin border stroke for color segments
				g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);

				double scaleX = transform.scaleX();
				double shiftX = transform.shiftX();
				double scaleY = transform.scaleY();
				double shiftY = transform.shiftY();

				// Add one to the pixel width to avoid background showing through
				int pixelX = (int) (scaleX * SizeX) + 1;

				// Pixel numbers for top and bottom depth of each sample
				// If needed, reallocate the arrays for pixel depth
				if (m_pixelDepthTop.length < DepthNodeCount + 1)
				{
					m_pixelDepthTop = new int[DepthNodeCount + 10];
					m_pixelDepthBottom = new int[DepthNodeCount + 10];
				}
				// For the first and last depths calculate the top and bottom in world coordinates
				m_pixelDepthTop[0] = 0;
				m_pixelDepthBottom[0] = -(int) (scaleY * Depth[0]);
				// This reads Depth[DepthNodeCount - 2], so it needs at least two depth nodes. With
				// fewer, the exception is recorded and nothing is drawn.
				m_pixelDepthTop[DepthNodeCount - 1] = -(int) (scaleY * (Depth[DepthNodeCount - 1] + Depth[DepthNodeCount - 2]));
				m_pixelDepthBottom[DepthNodeCount - 1] = -(int) (scaleY * Depth[DepthNodeCount - 1]);

				for (int z = 1; z < DepthNodeCount - 1; ++z)
				{
					m_pixelDepthTop[z] = -(int) (scaleY * (Depth[z] + Depth[z - 1]));
					m_pixelDepthBottom[z] = -(int) (scaleY * (Depth[z] + Depth[z + 1]));
				}

				Color color = Color.black;
				// Set position to start drawing
				double x = 0.0;
				double z1 = 0.0;
				double z2 = 0.0;
				for (int ix = 0; ix <= MaxValidX; ++ix)
				{
					// x is the left edge of the column, half a spacing before the trace; for
					// example, trace 2 with SizeX 25 starts at 37.5.
					x = SizeX * ix - 0.5 * SizeX;
					int x1 = (int) (x * scaleX + shiftX);

					for (int iz = 0; iz < DepthNodeCount; ++iz)
					{
						// Which depth horizon
						if (iz == 0)
							z1 = Elevation[ix];
						else
							z1 = Elevation[ix] - 0.5 * (Depth[iz - 1] + Depth[iz]);

						if (iz == DepthNodeCount - 1)
							z2 = Elevation[ix] - Depth[DepthNodeCount - 1];
						else
							z2 = Elevation[ix] - 0.5 * (Depth[iz + 1] + Depth[iz]);
						// Local elevation shifted depth location, in pixel coordinates
						int y1 = (int) (z1 * scaleY + shiftY);
						// Example with Digi 0.5 and elevation 100: node 0 spans 100 down to 99.75,
						// and node 1 spans 100 - 0.25 = 99.75 down to 100 - 0.75 = 99.25.
						int y2 = (int) (z2 * scaleY + shiftY);
						// The extra pixel and the smaller of y1 and y2 make the rectangle cover
						// the span whichever way scaleY points.
						int h = Math.abs(y2 - y1) + 1;
						int yt = Math.min(y1, y2);

						// Set color
						color = Color.white;
						// Zero or negative velocities, including cells that were never filled, are
						// painted white instead of being looked up in the color scale.
						if (Velocity[ix][iz] > 0.0f)
							color = colorWrapper.colorUsingValue(Velocity[ix][iz]);

						g2d.setColor(color);
						g2d.fillRect(x1, yt, pixelX, h);
					}
				}
				g2d.setColor(Color.black);

			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);

			}

		}

		/**
		 * A single paint level, 0, which matches the check at the top of Java2D_Paint.
		 */
		@Override
		public int Java2D_MaximumPaintLevel(int supplementalData)
		{
			return 0;
		}

		@Override
		public boolean Java2D_ImageContentsDirty(int supplementalData)
		{
			return false;
		}

		@Override
		public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
		{

		}
	}
}
