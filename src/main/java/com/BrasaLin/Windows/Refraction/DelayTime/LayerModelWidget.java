/*
 * Provides a Swing editor for a layered interactive model. It is a horizontal split: a project map
 * and stacked profile plots sit on the right, and model selection, action buttons, a tree of model
 * elements and a small context map sit on the left. The model combo, buttons, tree clicks,
 * profile-line drags, the plot-count combo and project messages all report to this one widget,
 * which is the listener for each. setModel is the single place that swaps the active model; it
 * rewires the tree and both maps and drops any cached statics wizard. Lines dragged on the small
 * map fill profile slots in turn, and editing tree data rebuilds every profile and writes the
 * model back.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ASCII.AsciiImportWidget;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ExportModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.IPropertyChangedListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.InteractiveModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.InteractiveModel_StaticsInfo;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerDataType;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelBuilderDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelData;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelDataViewModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelLayer;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelMapWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelProfileLine;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModifyDataDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Final;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Intermediate;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Name;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Shift;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SelectModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.StackedComposites;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class LayerModelWidget extends JSplitPane implements ISaveableFrame, ActionListener, Messenger.Listener, GenericObjectListener.Listener, ItemListener, ChangeListener, MouseListener, IPropertyChangedListener {
	// This class is a frame for editing layered models
	
	// Statics-related private data
	InteractiveModel_StaticsInfo m_staticsInfo;										// Structure of statics options
	SimpleWizardDialog m_staticsDialog;												// Dialog for statics setup

	protected Java2D_SimpleComposite m_widget;	     // Pan and zoom container for map
	protected Java2D_SimpleComposite m_widgetProfile;
	protected JTree m_tree;											// Tree of model elevation and velocity points
	protected ModelMapWidget m_smallMapWidget = new ModelMapWidget (true, false);			// Context map
	protected ModelMapWidget m_bigMapWidget = new ModelMapWidget (false, true);				// Project map
	/**
	 * Draggable line consumer attached to the small map in createModelTab; its start and end world
	 * coordinates define each new profile.
	 */
	protected Java2D_UserEventConsumer_Line m_profileLineUEC = new Java2D_UserEventConsumer_Line();
	/**
	 * Replaced by a four-slot instance in createRight, which runs in the constructor; all later
	 * code uses that replacement.
	 */
	protected StackedComposites m_stackedComposites = new StackedComposites (3);

	/**
	 * Fixed tab identifiers; TAB_NAME is this class's fully qualified name.
	 */
	public String TAB_NAME()				{ return "com.BrasaLin.Windows.Refraction.DelayTime.LayerModelWidget"; }
	public String TAB_LABEL()				{ return "IMW"; }
	public String TAB_DESCRIPTION()			{ return "IMBW"; }
	public boolean TAB_UNIQUE() { return false; }

	// Model-related private data
	InteractiveModel _model;												// Currently active model
	ModelTreeModel _modelTreeModel;											// Tree view of currently active model
	protected JButton m_btnCreateNew;										// Button to create a new model

	protected ComboStringListWrapper m_modelCombo = new ComboStringListWrapper();	// Combo of model names
	/**
	 * Starts true so selection events fired while the combo is filled during construction load
	 * nothing; reloadModelCombo and createNewModel toggle it around programmatic changes.
	 */
	protected boolean m_ignoreModelCombo = true;									// Event ignorer
	JScrollPane m_treeScrollPane;											// Container for tree of elevation/velocity pairs
	JButton m_btnImportASCII;												// Import columns from ASCII file
	JButton m_btnCalculateStatics;											// Run statics calculation
	JButton m_btnExport;
	JButton m_btnClearPolygon;												// Clear polygon

	// Statics-related private data
	protected JButton m_btnStatics;

	protected ButtonGroup m_intGroup = new ButtonGroup();
	protected JRadioButton m_radIntElev = new JRadioButton ("Fixed elevation");
	protected JRadioButton m_radIntDepth = new JRadioButton ("Fixed depth");
	protected JRadioButton m_radIntVel = new JRadioButton ("Fixed velocity");
	protected JLabel m_lblStaticsResult = new JLabel (" ");
	protected JTextField m_txtStaticsName = new JTextField ("Tomo3D");
	protected JTextField m_txtIntDatumDepth = new JTextField ("400");
	protected JTextField m_txtIntDatumVelocity = new JTextField ("5000");
	protected JTextField m_txtIntDatumElev = new JTextField ("-200");
	protected JTextField m_txtFinalDatumElev = new JTextField ("2000");
	protected JTextField m_txtRepVel = new JTextField ("10000");
	protected JCheckBox m_chkZeroMean = new JCheckBox ("Force statics to be zero mean");
	protected JCheckBox m_chkApplyResidual = new JCheckBox ("Apply residual correction");
	protected JTextField m_txtResidCorrMult = new JTextField ("1");
	protected JCheckBox m_chkStackPick = new JCheckBox ("Apply stack pick correction");
	protected JTextField m_txtStackPickMult = new JTextField ("0.5");
	
	protected JRadioButton m_squareRadio = new JRadioButton("Inverse square");
	protected JRadioButton m_fourthRadio = new JRadioButton("Inverse fourth");
	protected ButtonGroup m_interpGroup = new ButtonGroup();
	protected JTextField m_interpRadiusText = new JTextField ("100");
	
	/**
	 * m_maxVisible sets how many entries the plot-count combo gets (1 to 4); m_nextIndex is the
	 * profile slot the next dragged line fills, cycling from 0 up to the selected combo index.
	 */
	protected int m_maxVisible = 4;
	protected int m_nextIndex = 0;
	protected JComboBox<String> m_cmbNumVisible = new JComboBox<String>();
	protected JCheckBox m_chkHorzLines = new JCheckBox ("Show horizontal grid lines");

	/**
	 * Order matters. createRight installs the stacked composites, and createLeft creates m_tree
	 * and fills m_cmbNumVisible. Only after that can loadModel hand a model to the tree, and
	 * setNumVisible read the default combo index 2, which gives three plots.
	 */
	public LayerModelWidget() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			setRightComponent(createRight());
			setLeftComponent(createLeft());
			Messenger.singleton().addListener(this);
			reloadModelCombo();
			loadModel();
			m_stackedComposites.setNumVisible(m_cmbNumVisible.getSelectedIndex() + 1);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}

	/**
	 * Asks the application's component manager to show the ASCII import widget; any Exception is
	 * logged here rather than passed to the caller.
	 */
	protected void importColumnDelimited() throws Exception {
		// Launch ASCII import form
		try{
			IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
			cm.showComponent(AsciiImportWidget.class.getName(), "ASCII", "ASCII import", false);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}

	/**
	 * Opens a fresh InteractiveModel by the selected name; a null or empty selection, as when no
	 * models exist, leaves the current model unchanged.
	 */
	protected void loadModel() {
		// Load the model given by the string in the model combo
		try{
			String name = m_modelCombo.getSelectedString();		// Name of original model
			if (name==null) return;		// Probably means there are no models available
			if (name.length() < 1) return;
			InteractiveModel model = new InteractiveModel(name);
			setModel(model);
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	/**
	 * Rebuilds every profile in ProfileList, visible or not, at its stored endpoints X1,Y1 to
	 * X2,Y2 against the current model and interpolation settings. ProfileList and PlotList are
	 * indexed in parallel, so plot i gets mooz after profile i is rebuilt.
	 */
	protected void reloadAllMapProfiles(){
		// Recompute all profiles from the current model
		try{
			int nProfiles = m_stackedComposites.ProfileList.size();
			// Radius is read from the interpolation radius field through
			// Tools_Widget.extractDouble with 100, 1 and 10000 as its further arguments; the
			// fourth-power radio supplies the interpolation flag.
			double radius = Tools_Widget.extractDouble(m_interpRadiusText, 100., 1., 10000.);
			for(int i = 0; i < nProfiles; i++){
				ModelProfileLine pl = m_stackedComposites.ProfileList.get(i);
				pl.createProfile(_model, pl.X1, pl.Y1, pl.X2, pl.Y2, m_fourthRadio.isSelected(), radius);
				m_stackedComposites.PlotList.get(i).mainWidget().mooz();
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}

	protected void loadMapProfile() {
		// Update the profiles after new line has been added
		try{
			// A negative index is raised to 0, and the index wraps to slot 0 once it passes the
			// last visible slot. With three plots visible (combo index 2), successive lines fill
			// slots 0, 1 and 2; the index then reaches 3 and wraps to 0.
			while (m_nextIndex < 0) { m_nextIndex++; }
			if(m_nextIndex > m_cmbNumVisible.getSelectedIndex()) { m_nextIndex = 0; }
			ModelProfileLine pl = m_stackedComposites.ProfileList.get(m_nextIndex);
			double radius = Tools_Widget.extractDouble(m_interpRadiusText, 100., 1., 10000.);
			// The new profile spans the drag line's world start and end points.
			pl.createProfile(_model, m_profileLineUEC.StartWorldX, m_profileLineUEC.StartWorldY, 
					m_profileLineUEC.EndWorldX, m_profileLineUEC.EndWorldY, m_fourthRadio.isSelected(), radius);
			m_stackedComposites.PlotList.get(m_nextIndex).mainWidget().mooz();
			updateSmallMapSliceLines(); 
			// Advanced only after the profile is built, so a failed build leaves the same slot to
			// be filled next.
			m_nextIndex++;
			m_smallMapWidget.CompositeWidget.mainWidget().repaint();
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}

	/**
	 * Serves two senders. Model combo changes load the chosen model unless m_ignoreModelCombo is
	 * set. Profile line events create a profile only once dragging has stopped and the line is not
	 * marked TinyLine. A combo event falls through to the sender check below and returns there.
	 */
	public void handleGenericObjectListener(Object sender, Object data){
		try{
			if(sender == m_modelCombo) {
				if (m_ignoreModelCombo) return;
				loadModel();  
			}
			if (sender != m_profileLineUEC) { return; }		// Not generated by the line draggable
			if (m_profileLineUEC.Dragging) { return; }
			if (m_profileLineUEC.TinyLine == false) { loadMapProfile(); }	// Line has stopped moving
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
		
	/**
	 * SelectModelDialog hands its choice back through SharedApplicationData.SharedString, which is
	 * read right after the dialog is constructed; a name for which doesModelExist is false is
	 * ignored.
	 */
	void openExistingModel() {
		// Load existing model from database
		try{
			new SelectModelDialog(null, "Select Model");
			String sModel = SharedApplicationData.singleton().SharedString;
			if (InteractiveModel.doesModelExist(sModel)) {
				InteractiveModel model = new InteractiveModel(sModel);
				setModel(model);
				}
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}

	/**
	 * Passing the current model returns at once, so its listener is not added twice. Otherwise the
	 * old model is closed before it is replaced, and the cached statics wizard and its info are
	 * cleared so computeStatics rebuilds them for the new model.
	 */
	protected void setModel (InteractiveModel model) {
		try{
			if (model==_model) return;
			if (_model!= null) _model.close();
			m_staticsDialog = null;
			m_staticsInfo = null;

			_model = model;
			_modelTreeModel = new ModelTreeModel(_model);
			_model.setSelectedItem(0, true);
			// Subscribing lets handlePropertyChanged refresh the tree when the model reports a
			// change.
			_model.addPropertyChangedListener(this);
			m_tree.setModel(_modelTreeModel);
			m_smallMapWidget.setModel(model);
			m_bigMapWidget.setModel(model);
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
		}

	protected void createNewModel() {
		// Spawn dialog to create new model
		try{
			ModelBuilderDialog modelDialog = new ModelBuilderDialog();
			modelDialog.showDialog();
			if (modelDialog.getDialogResult()) {
				InteractiveModel model = new InteractiveModel(modelDialog.getModelName());
				// reloadModelCombo leaves the ignore flag false, so it is raised again while the
				// new name is selected; otherwise the combo event would call loadModel and open a
				// second InteractiveModel for the same name before setModel below.
				reloadModelCombo();
				m_ignoreModelCombo = true;
				m_modelCombo.setPreferredSelected(model.getModelName());
				m_ignoreModelCombo = false;
				setModel(model);
				}
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}

	/**
	 * No-op required by ChangeListener.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {}
	
	/**
	 * Passes the first selected-index-plus-one profiles to the small map, for example three lines
	 * when the combo shows index 2, so lines for hidden slots drop off the map.
	 */
	protected void updateSmallMapSliceLines() {
		// Update the visible slice lines on the small map
		try{
			ArrayList<ModelProfileLine> profiles = new ArrayList<ModelProfileLine>();
			for(int n = 0; n <= m_cmbNumVisible.getSelectedIndex(); n++){
				ModelProfileLine profile = m_stackedComposites.ProfileList.get(n);
				profiles.add(profile);
			}
			m_smallMapWidget.setProfileLines(profiles);
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Ignores item events from any other source. A new plot count restarts filling at slot 0,
	 * resizes the stack to index plus one plots and trims the map lines to match. Swing sends both
	 * a deselect and a select event for one combo change, and running this twice gives the same
	 * result.
	 */
	public void itemStateChanged (ItemEvent e) {
		try {
			if(e.getSource() != m_cmbNumVisible) { return; }
			m_nextIndex = 0;
			m_stackedComposites.setNumVisible(m_cmbNumVisible.getSelectedIndex() + 1);
			updateSmallMapSliceLines();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Returns the project's geometry database, or null after logging if the lookup throws.
	 */
	protected IDatabaseConnection database() {
		try{
			return RefractionStaticsProject.singleton().geometryDatabase();
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
		}

	/**
	 * Only ProjectPolygonModified is handled: both maps reload their plots. The Clear Polygon
	 * button broadcasts this message.
	 */
	public void handleMessenger(Messenger.Message message, Object sender, Object data) {
		try{
			if (message == Messenger.Message.ProjectPolygonModified) {
				m_smallMapWidget.reloadPlot();
				m_bigMapWidget.reloadPlot();
			}
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (m_btnCreateNew == e.getSource()) {
				createNewModel();
				return; }
			if (e.getSource() == m_btnImportASCII) {
				importColumnDelimited();   
			}
			if (e.getSource() == m_btnCalculateStatics) { computeStatics(); }
			// Empties the project polygon and saves it, then broadcasts ProjectPolygonModified so
			// listeners such as handleMessenger reload their maps.
			if (e.getSource() == m_btnClearPolygon) { 
				RefractionStaticsProject.singleton().polygon().clear();
				RefractionStaticsProject.singleton().savePolygon();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
			}
			if (e.getSource() == m_chkHorzLines) { m_stackedComposites.setLinesVisible(m_chkHorzLines.isSelected()); }
			// The export dialog names a model column and a target column. Only when the dialog is
			// accepted does the model write the first into the refraction project under the second
			// name.
			if(e.getSource() == m_btnExport){
				ExportModelDialog dlg = new ExportModelDialog(_model);
				dlg.showDialog();
				if(dlg.getDialogResult()){
					String sModelColumnName = dlg.getModelColumnName();
					String sExportColumnName = dlg.getExportColumnName();
					_model.writeColumnToRefractionProject(sModelColumnName, sExportColumnName);
				}
			}
			}
		catch (Exception ex) { ExceptionMonitor.add(ex);}
		}

	/**
	 * The left side holds a Model tab and a Profile tab; on failure null is returned after
	 * logging.
	 */
	protected JComponent createLeft() {
		try{
			JTabbedPane topTabs = new JTabbedPane();
			topTabs.addTab("Model", createModelTab());
			topTabs.addTab("Profile", createProfileTab());
			return topTabs;
			}
		catch (Exception error) {ExceptionMonitor.add(error); return null;}
		}
	
	protected JComponent createRight(){
		 // Create the right side (map view, composites)
		 try{
			 JTabbedPane topTabs = new JTabbedPane();
			 topTabs.addTab("Map view", m_bigMapWidget);
			 m_bigMapWidget.CompositeWidget.mainWidget().addZoomer();
			 int row= 0;
			 // Four slots match the four entries that m_maxVisible puts in the plot-count combo,
			 // so indices 0 to 3 from that combo always have a slot.
			 m_stackedComposites = new StackedComposites ( 4);
			 topTabs.addTab("Profile", m_stackedComposites);
			 return topTabs;
		} catch (Exception error){ExceptionMonitor.add(error); return null;}
	}
	
	protected JComponent createStaticsTab(){
		try{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			m_intGroup.add(m_radIntElev);
			m_intGroup.add(m_radIntDepth);
			m_intGroup.add(m_radIntVel);
			m_radIntElev.setSelected(true);
			m_radIntElev.addActionListener(this);
			m_radIntDepth.addActionListener(this);
			m_radIntVel.addActionListener(this);
			GridLayoutWidget grid = main.createGridLayoutWidget(3, "Intermediate datum options", 0);
			int row = 0;
			grid.addSimple(row++, m_radIntElev, m_txtIntDatumElev);
			grid.addSimple(row++, m_radIntDepth, m_txtIntDatumDepth);
			grid.addSimple(row++, m_radIntVel, m_txtIntDatumVelocity);

			m_txtIntDatumElev.setEnabled (m_radIntElev.isSelected());
			m_txtIntDatumDepth.setEnabled (m_radIntDepth.isSelected());
			m_txtIntDatumVelocity.setEnabled (m_radIntVel.isSelected());

			grid = main.createGridLayoutWidget(0, "Final datum options", 0);
			row = 0;
			grid.addSimple(row++ ,new JLabel("Final datum"), m_txtFinalDatumElev);
			grid.addSimple(row++ ,new JLabel("Replacement velocity"), m_txtRepVel);
			
			// Add residual correction options
			String s = "<HTML><font color=\"blue\">Residual terms are computed during batch update </font></HTML>";
			LinearLayoutWidget res = main.createVertical(0, "Residual correction options", 0);
			res.addComponent(new JLabel (s, JLabel.CENTER), 0);
			res.addComponent(m_chkApplyResidual, 0);
			m_chkApplyResidual.setSelected(true);
			res.addHorzPair(new JLabel("Residual multiplier"),0, m_txtResidCorrMult, 10);
			
			// Add stack pick residual correction option
			s = "<HTML><font color=\"blue\">Stack picks are made in the tomo stacks display</font></HTML>";
			LinearLayoutWidget stackPickWidget = main.createVertical(0, "Residual correction options", 0);
			stackPickWidget.addComponent(new JLabel (s, JLabel.CENTER), 0);
			stackPickWidget.addComponent(m_chkStackPick, 0);
			m_chkStackPick.setSelected(false);
			stackPickWidget.addHorzPair(new JLabel("Stack pick multiplier"), 0, m_txtStackPickMult, 10);
			
			main.addHorzPair(new JLabel("Statics name"), 0, m_txtStaticsName, 10);
			main.addComponent(m_chkZeroMean, 0);
			m_btnStatics = main.createButton("Compute statics", this, 0);
			main.addComponent(m_lblStaticsResult, 0);
			main.addStretch(10);
			return main;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	
	protected JComponent createProfileTab(){
		try{
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			// Entry n-1 reads "n plots visible", so combo index i always means i+1 plots.
			for(int n = 1; n <= m_maxVisible; n++){
				String s = Integer.toString(n) + " plots visible";
				m_cmbNumVisible.addItem(s);
			}
			// The default index 2 (three plots) is set before the listener is attached, so it
			// fires no itemStateChanged; the constructor applies it instead.
			m_cmbNumVisible.setSelectedIndex(2);
			m_cmbNumVisible.addItemListener(this);
			w.addComponent(m_cmbNumVisible, 0);
			w.addComponent(m_chkHorzLines, 0);
			m_chkHorzLines.setSelected(true);
			m_chkHorzLines.addActionListener(this);
			GridLayoutWidget grid = w.createGridLayoutWidget(3, "Interpolation options", 0);
			int row = 0;
			grid.addSimple(row++, m_squareRadio, m_fourthRadio);
			grid.addSimple(row++, new JLabel("Interpolation radius"), m_interpRadiusText);
			
			// Grouping makes the two interpolation choices exclusive; fourth power is the default,
			// and its selection is the flag passed to createProfile.
			m_interpGroup.add(m_squareRadio);
			m_interpGroup.add(m_fourthRadio);
			m_fourthRadio.setSelected(true);
			
			Tools_FontChanger.changeSizeOfFont(w, -2, null, true);
			panel.add(w, BorderLayout.NORTH);
			return panel;
		} catch (Exception ex){ ExceptionMonitor.add(ex); return null; }
	}

	protected JComponent createModelTab(){
		try{
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget sub = main.createHorizontal(0, "Select model", 0);
			sub.addComponent(m_modelCombo, 10);
			// The combo reports selections through its listener to handleGenericObjectListener.
			m_modelCombo.listener().addListener(this);
			m_btnCreateNew = sub.createButton("New model", this, 0);
			LinearLayoutWidget buttons = LinearLayoutWidget.horz(0, null);
			m_btnImportASCII = buttons.createButton("Import ASCII", this, 1);
			m_btnCalculateStatics = buttons.createButton("Statics", this, 1);
			m_btnExport = buttons.createButton("Export", this, 1);
			m_btnClearPolygon = buttons.createButton("Clear Polygon", this, 0);
			main.addComponent(buttons, 0);
			JLabel lbl = new JLabel ("Left-click and drag on map to display profiles", JLabel.LEFT);
			lbl.setForeground (Color.blue);
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			main.addComponent(lbl, 0);
			JLabel lbl2 = new JLabel ("Left-click on tree to modify Elevation or Velocity", JLabel.LEFT);
			lbl2.setForeground (Color.blue);
			lbl2.setBorder(BorderFactory.createRaisedBevelBorder());
			main.addComponent(lbl2, 0);
			// The tree starts on a tree model of an empty InteractiveModel, so it has a model
			// before setModel supplies a real one.
			InteractiveModel emptyModel = new InteractiveModel();	// Empty model for initial settings
			ModelTreeModel emptyModelTree = new ModelTreeModel(emptyModel);
			m_tree = new JTree();
			m_tree.setModel(emptyModelTree);
			// Clicks on the tree go to mouseClicked, which opens the data editor.
			m_tree.addMouseListener (this);
			m_treeScrollPane = new JScrollPane (m_tree);
			main.addComponent(m_treeScrollPane, 10);
			split.setTopComponent(main);
			split.setBottomComponent(m_smallMapWidget);
			split.setOneTouchExpandable (true);
			split.setDividerLocation(.5);
			m_smallMapWidget.CompositeWidget.mainWidget().addZoomer();
			// The line consumer on the small map drives the profiles: its events reach
			// handleGenericObjectListener, which calls loadMapProfile when a drag ends.
			m_smallMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_profileLineUEC);
			m_profileLineUEC.addListener(this);
			return split;
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
		}

	/**
	 * Suppresses combo events while the name list is replaced, then enables them again. If loading
	 * the names throws, the flag stays true and combo selections are ignored until it is reset.
	 */
	protected void reloadModelCombo() {
		try{
			m_ignoreModelCombo = true;
			ArrayList<String> models = InteractiveModel.getModelNames();
			m_modelCombo.setStringArray(models);
			m_ignoreModelCombo = false;
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	protected void computeStatics() {
		// Run wizard dialog to set statics options and compute statics
		try{
			// The wizard is built once per model, and its four pages share one
			// InteractiveModel_StaticsInfo. Values entered on one page are seen by the others and
			// are kept when the wizard is reopened; setModel discards both when the model changes.
			if (m_staticsDialog==null) {
				m_staticsInfo = new InteractiveModel_StaticsInfo(_model);
				ArrayList<SimpleWizardDialog.Page> pageList = new ArrayList<SimpleWizardDialog.Page>();
				Page_IMB_Static_Name page1 = new Page_IMB_Static_Name (m_staticsInfo);
				Page_IMB_Static_Intermediate page2 = new Page_IMB_Static_Intermediate (m_staticsInfo);
				Page_IMB_Static_Final page3 = new Page_IMB_Static_Final (m_staticsInfo);
				Page_IMB_Static_Shift page4 = new Page_IMB_Static_Shift (m_staticsInfo);
				pageList.add(new SimpleWizardDialog.Page(page1, "Name of statics column", "name"));
				pageList.add(new SimpleWizardDialog.Page(page2, "Intermediate datum", "method"));
				pageList.add(new SimpleWizardDialog.Page(page3, "Final datum", "followup"));
				pageList.add(new SimpleWizardDialog.Page(page4, "Optional bulk time shift", "shift"));
				m_staticsDialog = new SimpleWizardDialog(pageList, "Statics computation", 600, 550);
				}
			else {
				// On reuse, the existing info reloads its elevation and velocity tables so that
				// model edits made since the last run are used.
				m_staticsInfo.reloadElevationTable();
				m_staticsInfo.reloadVelocityTable();
				}
			m_staticsDialog.showDialog();
			// Nothing is computed unless the wizard is finished. Then the statics are calculated,
			// both maps are reset to the model, the column is written to the project under its own
			// name, and history lines with the datum and velocity descriptions are saved.
			if (m_staticsDialog.Finish) {
				m_staticsInfo.computeStatics();
				m_bigMapWidget.setModel(_model);
				m_smallMapWidget.setModel(_model);
				_model.writeColumnToRefractionProject(m_staticsInfo.ColumnName, m_staticsInfo.ColumnName);
				RefractionStaticsProject.singleton().getDelayTimeData().getHistory().addWithTime("Compute statics IMB: "
							+ m_staticsInfo.ColumnName);
				RefractionStaticsProject.singleton().getDelayTimeData().getHistory().add(m_staticsInfo.getIntermediateDatumDescription());
				RefractionStaticsProject.singleton().getDelayTimeData().getHistory().add(m_staticsInfo.getFinalDatumDescription());
				RefractionStaticsProject.singleton().getDelayTimeData().getHistory().add(m_staticsInfo.getReplacementVelocityDescription());
				// At most one shift note is added, for zero mean or for the column the statics
				// were tied to; other shift methods add none.
				if (m_staticsInfo.ShiftMethod == DelayTimeModel_StaticsInfo.FinalShiftMethod.ZeroMean)
					RefractionStaticsProject.singleton().getDelayTimeData().getHistory().add("STATICS FORCED TO BE ZERO-MEAN");
				if (m_staticsInfo.ShiftMethod == DelayTimeModel_StaticsInfo.FinalShiftMethod.TieToAnother)
					RefractionStaticsProject.singleton().getDelayTimeData().getHistory().add("STATICS TIED TO " + m_staticsInfo.TieStaticsColumn); 
				RefractionStaticsProject.singleton().getDelayTimeData().getHistory().save();
				}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		try{
			// The screen location is overwritten by the point relative to the tree, which is the
			// coordinate space getClosestPathForLocation uses.
			Point p = e.getLocationOnScreen();
			p = e.getPoint();
			ModelData md = null;
			// Taking the closest path means a click in empty space below the rows still picks the
			// nearest row.
			TreePath path = m_tree.getClosestPathForLocation (p.x, p.y);
			Object node = path.getLastPathComponent();
			if ( node != null) {
				// A node is either model data itself or a view wrapper that yields it; any other
				// node type leaves md null, and nothing happens.
				if (node instanceof ModelData)	md = (ModelData) node;
				if (node instanceof ModelDataViewModel) {
					ModelDataViewModel mdvm = (ModelDataViewModel) node;
					md = mdvm.getModelData();
					}
				if (md != null) {
					// Only Elevation and Velocity data can be edited here.
					if ( (md.getLayerDataType() == LayerDataType.Elevation) || (md.getLayerDataType() == LayerDataType.Velocity) ) {
						ModifyDataDialog dlg = new ModifyDataDialog (md,_model);
						dlg.showDialog();
						if (dlg.getDialogResult()) {
							double dMinimumThickness = dlg.getMinimumThickness();
							ModelLayer layer = md.getLayer();
							DelayTimeModel_ModInfo modInfo = dlg.getModInfo();
							// The requested changes are applied with the chosen minimum thickness
							// before the maps repaint and all profiles are rebuilt, so every view
							// shows the new values; the model is then saved under its own name.
							_model.performRequestedMods(modInfo, layer, md, dMinimumThickness);
							m_bigMapWidget.CompositeWidget.repaint();
							m_smallMapWidget.CompositeWidget.repaint();
							reloadAllMapProfiles();
							_model.writeModelToDatabase(_model.getModelName(), true);
							}
						}
					}
				}
			}
		catch (Exception error){ExceptionMonitor.add(error);}
		}

	/**
	 * No-op required by MouseListener, as are the next three; only clicks are used.
	 */
	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void handlePropertyChanged(Object sender, String sProperty) {
		// Property has changed in model file.  Possibly layers have been added or removed
		try{
			// Setting the same tree model again makes the JTree rebuild its rows from the changed
			// model.
			m_tree.setModel(_modelTreeModel);
			// The row count is read once, so rows revealed by earlier expansions are expanded only
			// while their index stays below that first count.
			int nRows = m_tree.getRowCount();
			for (int iRow=0; iRow<nRows; iRow++) { m_tree.expandRow(iRow); }
			}
		catch (Exception error){ExceptionMonitor.add(error);}
		}
	

}
