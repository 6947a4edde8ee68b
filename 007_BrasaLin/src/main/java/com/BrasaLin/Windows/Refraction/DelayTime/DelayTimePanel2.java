/*
 * Builds a split-pane tab for editing delay-time layer models and stepping layer calculations over
 * them. The left side holds a model chooser, a model tree and a graph view wired to a dial event
 * handler, and the right side holds a second view and a panel of step views. Choosing, creating or
 * loading a model goes through setCurrentModel, which swaps the Flags object shared by both views,
 * the tree model and the wizard state. Each dial event on the top view computes one step and moves
 * to the next, cycling through as many steps as the layer combo selects, while a tree point edit
 * recomputes every step. Titles and labels are read by index from the strings table filled in the
 * static initializer.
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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayParams;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Windows.ASCII.AsciiTablePanel;
import com.BrasaLin.Windows.ApplicationFrames.TabDescriptor;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DialHandler;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayCalculation;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Flags;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.InfoDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Layer;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelGroupNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelViewPane;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelSetupPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerModelPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NewModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NodeType;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.PointEditDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RenameDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ThicknessPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.StepListPanel;
import com.BrasaLin.Windows.Wizard.WizardDialog;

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

/**
 * The panel is its own listener for buttons, combo items, tree clicks, the messenger, model
 * changes and dial events, so each handler below dispatches on the event source.
 */
public class DelayTimePanel2 extends JSplitPane implements TabDescriptor, ActionListener, Messenger.Listener, GenericObjectListener.Listener, ItemListener, ChangeListener, MouseListener, ModelListener {
	
	@Override
	public String getTitle()			{return strings[14];}
	@Override
	public String getSubtitle()		{return strings[41];}
	@Override
	public String getTooltip()		{return strings[37];}
	/**
	 * Reports that this tab cannot be closed by the user.
	 */
	@Override
	public boolean isCloseable()		{return false;}
	
	/**
	 * Both are built lazily by runWizard and cleared by setCurrentModel, so a wizard is only
	 * reused for the model it was built for.
	 */
	DelayModel wizardState;
	WizardDialog wizardDialog;
	
	protected CanvasHolder		topGraph;
	protected CanvasHolder		bottomGraph;
	protected JTree modelTree;
	
	protected ModelViewPane 	topView			= new ModelViewPane(true, false);
	protected ModelViewPane 	bottomView		= new ModelViewPane(false, true);
	
	/**
	 * Added to the top view's canvas in createTreePanel; its x1, y1, x2, y2 give the endpoints
	 * that stepNextLayer computes with.
	 */
	protected DialHandler	eventChannel	= new DialHandler();
	
	/**
	 * Replaced by a four-step panel in createRightPane, which the constructor runs before anything
	 * else reads this field.
	 */
	protected StepListPanel 	stepList		= new StepListPanel(3);
	
	/**
	 * Null until the first setCurrentModel call; the previous model is closed whenever another
	 * replaces it.
	 */
	Flags currentModel;
	
	ModelTreeModel 		treeModel;
	protected JButton 	runButton;
	protected ComboStringListWrapper modelList		= new ComboStringListWrapper();
	/**
	 * While true, selection events from modelList are dropped so that filling or preselecting the
	 * list in code does not load a model; it starts true until reloadModelNames finishes.
	 */
	protected boolean		ignoreEvents		= true;
	
	JScrollPane			treeScroll;
	JButton				helpButton;
	JButton				wizardButton;
	JButton				renameButton;
	JButton				applyButton;
	protected JButton			editButton;
	protected ButtonGroup		radioGroup		= new ButtonGroup();
	protected JRadioButton 		radioFirst		= new JRadioButton(strings[27]);
	protected JRadioButton 		radioSecond		= new JRadioButton(strings[4]);
	protected JRadioButton 		radioThird		= new JRadioButton(strings[40]);
	protected JLabel			statusLabel		= new JLabel(" ");
	
	protected JTextField		titleField			= new JTextField(strings[51]);
	protected JTextField		secondField			= new JTextField(strings[21]);
	protected JTextField		thirdField			= new JTextField(strings[31]);
	protected JTextField		firstField			= new JTextField(strings[18]);
	protected JTextField		leftField			= new JTextField(strings[28]);
	protected JTextField		rightField			= new JTextField(strings[16]);
	protected JCheckBox			flagCheck			= new JCheckBox(strings[6]);
	protected JCheckBox			topCheck			= new JCheckBox(strings[22]);
	protected JTextField		topTextField		= new JTextField("");
	protected JCheckBox			bottomCheck			= new JCheckBox(strings[12]);
	protected JTextField		bottomField			= new JTextField(strings[30]);
	protected JRadioButton		firstChoice			= new JRadioButton(strings[49]);
	protected JRadioButton		secondChoice		= new JRadioButton(strings[61]);
	protected ButtonGroup		choiceGroup			= new ButtonGroup();
	protected JTextField		radiusField			= new JTextField(strings[19]);
	/**
	 * Number of entries put in layerCombo; the combo's selected index plus one is the number of
	 * active steps.
	 */
	protected int layerCount = 4;
	/**
	 * Index of the step the next dial event computes; reset to 0 when the layer combo changes.
	 */
	protected int selectedIndex = 0;
	protected JComboBox<String> layerCombo		= new JComboBox<>();
	protected JCheckBox			lockCheck			= new JCheckBox(strings[7]);
	
	
	/**
	 * Order matters: the right pane must replace stepList first, the tree panel must create
	 * modelTree before loadSelectedModel calls setCurrentModel, and the step count is set last
	 * from the combo built in createTabs.
	 */
	public DelayTimePanel2() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			setRightComponent(createRightPane());
			setLeftComponent(createTabs());
			Messenger.singleton().addListener(this);
			reloadModelNames();
			loadSelectedModel();
			// With the combo filled and index 2 selected (the third entry), the step list gets 3
			// steps.
			stepList.setStepCount(layerCombo.getSelectedIndex() + 1);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Opens the panel registered under the AsciiTablePanel class name through the shared component
	 * manager; failures are logged here rather than thrown.
	 */
	protected void showAsciiPanel()throws Exception {
		try {
			IComponentManager compMan = SharedApplicationData.singleton().getComponentManager();
			String key = AsciiTablePanel.class.getName();
			compMan.showComponent(key, strings[24], strings[34], false);
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	
	
	/**
	 * An absent or empty selection leaves the current model unchanged; otherwise a Flags object is
	 * opened by name and made current.
	 */
	protected void loadSelectedModel() {
		try {
			String modelName = modelList.getSelectedString();
			if(modelName == null)return;
			if(modelName.length() < 1)return;
			Flags modFlags = new Flags(modelName);
			setCurrentModel(modFlags);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	/**
	 * Recomputes every step against the current model, each with the endpoints already stored on
	 * that step, then redraws the step's own canvas.
	 */
	protected void recalculateAll() {
		boolean go = FlowFlags.proceed();
		try {
			int size = stepList.calculations.size();
			// Parsed with the same three numbers as in stepNextLayer, so both paths read the
			// radius field alike.
			double rad = Tools_Widget.extractDouble(radiusField, 100.0, 1.0, 10000.0);
			for(int i = 0; i < size; ++i) {
				DelayCalculation step = stepList.calculations.get(i);
				step.compute(currentModel, step.x1, step.y1, step.x2, step.y2, secondChoice.isSelected(), rad);
				
				stepList.views.get(i).getCanvas().refreshDisplay();
				if(!go)return;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Computes the single step at selectedIndex from the dial handler's current endpoints, redraws
	 * it, refreshes the top view's step list and then advances the index.
	 */
	protected void stepNextLayer() {
		boolean go = FlowFlags.halt();
		try {
			// bring the step index back into the range of selected layers
			while(true) {
				if(selectedIndex < 0) {
					try {
						++selectedIndex;
						if(go) break;
						if(!go) continue;
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				try {
					// An index past the last selected layer wraps to 0; with the combo at index 2,
					// dial events compute steps 0, 1, 2, then 0 again.
					if(selectedIndex > layerCombo.getSelectedIndex()) {
						selectedIndex = 0;
					}
				} catch (Exception ex) {
					throw passThrough(ex);
				}
				break;
			}
			DelayCalculation step = stepList.calculations.get(selectedIndex);
			double rad = Tools_Widget.extractDouble(radiusField, 100.0, 1.0, 10000.0);
			// Unlike recalculateAll, the endpoints come from the dial handler, not from the step
			// itself.
			step.compute(
				currentModel,
				eventChannel.x1,
				eventChannel.y1,
				eventChannel.x2,
				eventChannel.y2,
				secondChoice.isSelected(),
				rad);
			stepList.views.get(selectedIndex).getCanvas().refreshDisplay();
			refreshSteps();
			// Advanced after the refresh so the next dial event moves on to the following step.
			++selectedIndex;
			topView.canvasHolder.getCanvas().repaint();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	@Override
	public void handleGenericObjectListener(Object obj, Object message) {
		try {
			if(obj == modelList) {
				if(ignoreEvents)return;
				loadSelectedModel();
			}
			if(obj == eventChannel) {
				if(eventChannel.busy)return;
				if(eventChannel.suspended)return;
				stepNextLayer();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	/**
	 * Shows an info dialog, then opens the model named in the shared application data, but only if
	 * a model of that name exists.
	 */
	void loadCurrentModel() {
		try {
			new InfoDialog(null, strings[35]);
			String modelName = SharedApplicationData.singleton().currentModelName;
			if(Flags.exists(modelName)) {
				Flags flags = new Flags(modelName);
				setCurrentModel(flags);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	/**
	 * Closes the old model, drops any wizard built for it and rebinds the tree and both views to
	 * the new one.
	 */
	protected void setCurrentModel(Flags model) {
		try {
			// The same object is ignored so the model in use is never closed and reopened.
			if(model == currentModel)return;
			try {
				if(currentModel != null)currentModel.close();
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			
			// Cleared so runWizard rebuilds its pages for the new model.
			wizardDialog = null;
			wizardState = null;
			currentModel = model;
			treeModel = new ModelTreeModel(currentModel);
			// Notified before this panel is added as a listener, so that first notification does
			// not reach modelChanged here.
			currentModel.notifyListeners(0, true);
			currentModel.addListener(this);
			modelTree.setModel(treeModel);
			
			topView.setModel(model);
			bottomView.setModel(model);
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	
	
	/**
	 * On acceptance the new model is opened, the name list is reloaded so it contains the new
	 * name, and it is selected and made current.
	 */
	protected void createModel() {
		try {
			NewModelDialog createModel = new NewModelDialog();
			createModel.showDialog();
			if(createModel.isAccepted()) {
				Flags modFlags = new Flags(createModel.getModelName());
				reloadModelNames();
				// Selection is set with events suppressed, so the list does not also trigger
				// loadSelectedModel; setCurrentModel is called directly below.
				ignoreEvents = true;
				modelList.setPreferredSelected(modFlags.getName());
				ignoreEvents = false;
				setCurrentModel(modFlags);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	@Override
	public void stateChanged(ChangeEvent e) {
	}
	
	/**
	 * Gathers the calculations for steps 0 to the selected combo index and hands that list to the
	 * top view for display.
	 */
	protected void refreshSteps() {
		boolean go = FlowFlags.halt();
		try {
			ArrayList<DelayCalculation> calcs = new ArrayList<DelayCalculation>();
			for(int i = 0; i <= layerCombo.getSelectedIndex(); ++i) {
				DelayCalculation calc = stepList.calculations.get(i);
				try {
					calcs.add(calc);
					if(go)return;
					if(!go)continue;
				} catch (Exception ex) {
					throw passThrough(ex);
				}
				break;
			}
			topView.setCalculations(calcs);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			if(e.getSource() != layerCombo)return;
			selectedIndex = 0;
			// A selected index of 1 gives 2 steps; a JComboBox fires item events for both the
			// deselected and the selected entry, so this runs once for each.
			stepList.setStepCount(layerCombo.getSelectedIndex() + 1);
			refreshSteps();
		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	}
	
	
	
	/**
	 * Returns the project database, or null after logging if fetching it fails.
	 */
	protected Database getDatabase() {
		try {
			return RefractionProject.singleton().getDatabase();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	
	@Override
	public void handleMessenger(Messenger.Message m, Object src, Object info) {
		try {
			if(m == Messenger.Message.ProjectPolygonModified) {
				
				topView.refresh();
				bottomView.refresh();
				
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	/******************************************************************/
	/*   EventListener interface                                      */
	/******************************************************************/
	public void actionPerformed(ActionEvent event) {
		// The run button is handled first and returns; the other sources are each tested in turn.
		try {
			if(runButton == event.getSource()) {
				createModel();
				return;
			}
			if(event.getSource() == helpButton)showAsciiPanel();
			if(event.getSource() == wizardButton)runWizard();
			if(event.getSource() == applyButton) {
				// The undo history is cleared before the project is rebuilt, and the broadcast
				// afterwards tells listeners, this panel included, to refresh.
				com.BrasaLin.Refraction.RefractionProject.singleton().getUndoManager().reset();
				com.BrasaLin.Refraction.RefractionProject.singleton().rebuild();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
			}
			// Forwards the lock checkbox state to the step list on each click.
			if(event.getSource() == lockCheck) {
				stepList.setLocked(lockCheck.isSelected());
			}
			
			if(event.getSource() == renameButton) {
				RenameDialog dialog = new RenameDialog(currentModel);
				dialog.showDialog();
				// A cancelled rename dialog leaves the model untouched.
				if(dialog.isAccepted()) {
					String editName = dialog.getEditedName();
					String editPath = dialog.getEditedPath();
					currentModel.rename(editName, editPath);
				}
			}
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	
	
	/**
	 * The tree panel and the layer count panel become the two tabs of the left side.
	 */
	protected JComponent createTabs() {
		try {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(strings[23], createTreePanel());
			tabs.addTab(strings[42], createLayerCountPanel());
			return tabs;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	/**
	 * Builds the bottom model view tab and the step list tab; the view is fitted before it is
	 * shown.
	 */
	protected JComponent createRightPane() {
		try {
			JTabbedPane tabs = new JTabbedPane();
			
			tabs.addTab(strings[52], bottomView);
			
			bottomView.canvasHolder.getCanvas().fitView();
			// Replaces the three-step panel set at the field, so every later use of stepList
			// refers to this one.
			stepList = new StepListPanel(4);
			tabs.addTab(strings[15], stepList);
			
			
			return tabs;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	
	/**
	 * Radio buttons are grouped so only one is selected, each paired with a text field beside it
	 * in a grid.
	 */
	protected JComponent createSettingsPanel() {
		try {
			LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);
			
			radioGroup.add(radioFirst);
			radioGroup.add(radioSecond);
			radioGroup.add(radioThird);
			
			radioFirst.setSelected(true);
			radioFirst.addActionListener(this);
			radioSecond.addActionListener(this);
			radioThird.addActionListener(this);
			
			GridLayoutWidget altWidget = vert.createGridLayoutWidget(3, strings[20], 0);
			int row = 0;
			altWidget.addSimple(row++, radioFirst, firstField);
			altWidget.addSimple(row++, radioSecond, secondField);
			altWidget.addSimple(row++, radioThird, thirdField);
			// Enabled state is set once here from the initial selection, so only firstField starts
			// enabled.
			firstField.setEnabled(radioFirst.isSelected());
			secondField.setEnabled(radioSecond.isSelected());
			thirdField.setEnabled(radioThird.isSelected());
			
			GridLayoutWidget boundWidget = vert.createGridLayoutWidget(0, strings[60], 0);
			row = 0;
			boundWidget.addSimple(row++, new JLabel(strings[3]), leftField);
			boundWidget.addSimple(row++, new JLabel(strings[32]), rightField);
			
			String labString = strings[13];
			LinearLayoutWidget topHorz = vert.createVertical(0, strings[62], 0);
			topHorz.addComponent(new JLabel(labString, JLabel.CENTER), 0);
			topHorz.addComponent(topCheck, 0);
			// The top checkbox starts checked and the bottom one unchecked.
			topCheck.setSelected(true);
			topHorz.addHorzPair(new JLabel(strings[10]), 0, topTextField, 10);
			
			
			labString = strings[50];
			LinearLayoutWidget botHorz = vert.createVertical(0, strings[29], 0);
			botHorz.addComponent(new JLabel(labString, JLabel.CENTER), 0);
			botHorz.addComponent(bottomCheck, 0);
			bottomCheck.setSelected(false);
			botHorz.addHorzPair(new JLabel(strings[58]), 0, bottomField, 10);
			
			
			vert.addHorzPair(new JLabel(strings[43]), 0, titleField, 10);
			
			
			vert.addComponent(flagCheck, 0);
			editButton = vert.createButton(strings[48], this, 0);
			vert.addComponent(statusLabel, 0);
			vert.addStretch(10);
			return vert;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	/**
	 * Builds the layer count combo, the lock checkbox, the two choice buttons and the radius
	 * field, with fonts two points smaller.
	 */
	protected JComponent createLayerCountPanel() {
		boolean go = FlowFlags.halt();
		try {
			JPanel top = new JPanel();
			top.setLayout(new BorderLayout());
			
			LinearLayoutWidget lab = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			setup: {
				// Entries are numbered from 1 to layerCount, each followed by the same suffix from
				// the table.
				for(int i = 1; i <= layerCount; ++i) {
					String label = Integer.toString(i) + strings[59];
					try{layerCombo.addItem(label);if(go)break setup;if(!go)continue;}catch(Exception e){throw passThrough(e);}
				}
				// The listener is added after preselecting, so this initial selection does not run
				// itemStateChanged.
				layerCombo.setSelectedIndex(2);
				layerCombo.addItemListener(this);
				lab.addComponent(layerCombo, 0);
				
				lab.addComponent(lockCheck, 0);
				// Selected before the action listener is added, so this initial state is not
				// forwarded to stepList here.
				lockCheck.setSelected(true);
				lockCheck.addActionListener(this);
			}
			
			GridLayoutWidget altWidget = lab.createGridLayoutWidget(3, strings[44], 0);
			int row = 0;
			altWidget.addSimple(row++, firstChoice, secondChoice);
			altWidget.addSimple(row++, new JLabel(strings[2]), radiusField);
			// Grouping makes the two choices exclusive; secondChoice.isSelected() is the flag
			// passed to every step computation.
			choiceGroup.add(firstChoice);
			choiceGroup.add(secondChoice);
			
			secondChoice.setSelected(true);
			
			Tools_FontChanger.changeSizeOfFont(lab, -2, null, true);
			
			top.add(lab, strings[46]);
			
			return top;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	
	/**
	 * Builds the model chooser with its buttons, the model tree and, below a split, the top view
	 * that receives dial events.
	 */
	protected JComponent createTreePanel() {
		try {
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget horz = vert.createHorizontal(0, strings[8], 0);
			
			horz.addComponent(modelList, 10);
			modelList.listener().addListener(this);
			
			runButton = horz.createButton(strings[36], this, 0);
			LinearLayoutWidget buttonArea = LinearLayoutWidget.horz(0, null);
			helpButton = buttonArea.createButton(strings[55], this, 1);
			wizardButton = buttonArea.createButton(strings[0], this, 1);
			renameButton = buttonArea.createButton(strings[5], this, 1);
			applyButton = buttonArea.createButton(strings[53], this, 0);
			
			vert.addComponent(buttonArea, 0);
			
			JLabel clickLab1 = new JLabel(strings[25], JLabel.LEFT);
			clickLab1.setForeground(Color.blue);
			clickLab1.setBorder(BorderFactory.createRaisedBevelBorder());
			vert.addComponent(clickLab1, 0);
			
			JLabel clickLab2 = new JLabel(strings[39], JLabel.LEFT);
			clickLab2.setForeground(Color.blue);
			clickLab2.setBorder(BorderFactory.createRaisedBevelBorder());
			vert.addComponent(clickLab2, 0);
			
			
			// A tree model over an empty Flags object gives modelTree a model before any real
			// model is loaded.
			Flags dude = new Flags();
			ModelTreeModel noddy = new ModelTreeModel(dude);
			modelTree = new JTree();
			modelTree.setModel(noddy);
			modelTree.addMouseListener(this);
			treeScroll = new JScrollPane(modelTree);
			
			vert.addComponent(treeScroll, 10);
			
			split.setTopComponent(vert);
			
			split.setBottomComponent(topView);
			split.setOneTouchExpandable(true);
			split.setDividerLocation(.5);
			topView.canvasHolder.getCanvas().fitView();
			// Dial events on the top canvas reach handleGenericObjectListener through this
			// handler, which drives stepNextLayer.
			topView.canvasHolder.getCanvas().addHandler(eventChannel);
			eventChannel.addListener(this);
			
			return split;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	
	/**
	 * Refills the model list from the stored model names with list events suppressed during the
	 * refill.
	 */
	protected void reloadModelNames() {
		try {
			ignoreEvents = true;
			ArrayList<String> modelNames = Flags.listModelNames();
			modelList.setStringArray(modelNames);
			ignoreEvents = false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	/**
	 * Builds the four-page wizard once for the current model, resets and reloads its state before
	 * each showing, and on acceptance applies it and records the run in the project history.
	 */
	protected void runWizard() {
		boolean go = FlowFlags.halt();
		try {
			prepare: {
				// All four pages share wizardState, so each page's edits are seen by the others
				// and by apply below.
				if(wizardDialog == null) {
					wizardState = new DelayModel(currentModel);
					ArrayList<WizardDialog.WizardPage> pages = new ArrayList<WizardDialog.WizardPage>();
					
					ThicknessPage thicknessPage = new ThicknessPage(wizardState);
					LayerModelPage layerModelPage = new LayerModelPage(wizardState);
					ModelSetupPage setupPage = new ModelSetupPage(wizardState);
					LayerPage layerPage = new LayerPage(wizardState);
					
					try {
						pages.add(new WizardDialog.WizardPage(thicknessPage, strings[56], strings[26]));
						pages.add(new WizardDialog.WizardPage(layerModelPage, strings[54], strings[9]));
						pages.add(new WizardDialog.WizardPage(setupPage, strings[47], strings[38]));
						pages.add(new WizardDialog.WizardPage(layerPage, strings[17], strings[1]));
						wizardDialog = new WizardDialog(pages, strings[57], 600, 550);
						if(!go) break prepare;
					} catch (Exception e) {
						throw passThrough(e);
					}
				}
				// an existing wizard is reset before it is shown again
				try {
					// Resetting and reloading on every call means a reopened wizard starts from
					// the model's current contents, not from an earlier cancelled run.
					wizardState.reset();
					wizardState.reload();
				} catch (Exception e) {
					throw passThrough(e);
				}
			}
			wizardDialog.showDialog();
			// A cancelled wizard changes nothing.
			if(!wizardDialog.accepted)return;
			try {
				// The views are rebound after apply so they show the updated model; the wizard's
				// model name is used both as the name and as the path.
				wizardState.apply();
				bottomView.setModel(currentModel);
				topView.setModel(currentModel);
				currentModel.rename(wizardState.modelName, wizardState.modelName);
				// The first history entry carries a timestamp; the summaries follow, then a note
				// for the zero-mean tie mode.
				RefractionProject.singleton().getLog().getHistory().addWithTime(strings[11] + wizardState.modelName);
				RefractionProject.singleton().getLog().getHistory().add(wizardState.getSummary());
				RefractionProject.singleton().getLog().getHistory().add(wizardState.getDetails());
				RefractionProject.singleton().getLog().getHistory().add(wizardState.getSettingsSummary());
				if(wizardState.tieMode == DelayTimeSettings2.TieMode.ZeroMean)RefractionProject.singleton().getLog().getHistory().add(strings[33]);
			} catch (Exception e) {
				// A failure while applying is rethrown to the outer handler, so the tie note and
				// the history save below are skipped.
				throw passThrough(e);
			}
				if(wizardState.tieMode == DelayTimeSettings2.TieMode.TieToAnother) {RefractionProject.singleton().getLog().getHistory().add(strings[45] + wizardState.tieTarget);}
			RefractionProject.singleton().getLog().getHistory().save();
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	
	
	@Override
	public void mouseClicked(MouseEvent arg0) {
		try {
			Point tp = arg0.getLocationOnScreen();
			// The screen location is overwritten with the point relative to the tree, which is
			// what getClosestPathForLocation expects.
			tp = arg0.getPoint();
			ModelNode node = null;
			
			TreePath path = modelTree.getClosestPathForLocation(tp.x, tp.y);
			Object last = path.getLastPathComponent();
			if(last == null)return;
			if(last instanceof ModelNode) node = (ModelNode)last;
			// A group node is resolved to the node it wraps before its type is checked.
			if(last instanceof ModelGroupNode) {
				ModelGroupNode gNode = (ModelGroupNode)last;
				node = gNode.getNode();
			}
			if(node == null)return;
			// Only elevation and velocity nodes can be edited; clicks on other rows are ignored.
			if(node.getType() != NodeType.Elevation && node.getType() != NodeType.Velocity)return;
			
			PointEditDialog dialog = new PointEditDialog(node, currentModel);
			dialog.showDialog();
			if(dialog.isAccepted()) {
				double val = dialog.getValue();
				Layer lay = node.getLayer();
				DelayParams edit = dialog.getParams();
				currentModel.applyEdit(edit, lay, node, val);
				bottomView.canvasHolder.repaint();
				topView.canvasHolder.repaint();
				recalculateAll();
				// Notifying listeners after the edit reaches this panel's modelChanged, which
				// refreshes and expands the tree.
				currentModel.notifyListeners(currentModel.getName(), true);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void mousePressed(MouseEvent arg0) {
	}
	@Override
	public void mouseReleased(MouseEvent arg0) {
	}
	@Override
	public void mouseEntered(MouseEvent arg0) {
	}
	@Override
	public void mouseExited(MouseEvent arg0) {
	}
	
	
	@Override
	public void modelChanged(Object obj, String message) {
		boolean go = FlowFlags.halt();
		try {
	    	modelTree.setModel(treeModel);
	    	int rows = modelTree.getRowCount();
	    	for(int i = 0; i < rows; ++i) {
	    		try{
	    			modelTree.expandRow(i);
	    			if(go)break;
	    			if(!go)continue;
	    		}catch(Exception e){throw passThrough(e);}
	    	}
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	
	
	/**
	 * Returns its argument unchanged, so throw passThrough(ex) rethrows the same exception to the
	 * enclosing catch, which logs it.
	 */
	private static Exception passThrough(Exception e) {
		return e;
	}
	
	
	
	/**
	 * Holds the 63 entries the static initializer fills; every strings[n] lookup in this class
	 * indexes into it.
	 */
	private static final String[] strings;
	
	// Decodes the string table.
	static {
		// Entries are stored in the order they are decoded.
		final String[] decoded = new String[63];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Each chunk's length is read from the character that follows the previous chunk; the
		// first chunk's length is set here.
		char chunkLength = 7;
		int pos = -1;
outer:	while(true) {
			// Chunks of the first packed string use this key; the second string's chunks use the
			// key set below.
			int key = 56;
			String chunk = packed.substring(++pos, pos + chunkLength);
			int mode = -1;
			while(true) {
				char[] chars = chunk.toCharArray();
				for(int i = 0; i < chars.length; ++i) {
					int mask;
					// The mask cycles through seven values by character position within the chunk.
					switch(i % 7) {
						case 0:
							mask = 113; break;
						case 1:
							mask = 41; break;
						case 2:
							mask = 14; break;
						case 3:
							mask = 67; break;
						case 4:
							mask = 51; break;
						case 5:
							mask = 22; break;
						default:
							mask = 46; break;
					}
					// Each character is XORed with the key combined with its position mask.
					chars[i] = (char)(chars[i] ^ (key ^ mask));
				}
				// Interned so equal entries share one String instance.
				String value = new String(chars).intern();
				switch(mode) {
					case 0:
						decoded[count++] = value;
						if((pos += chunkLength) < packedLength) {
							chunkLength = packed.charAt(pos);
							break;
						}
						break outer;
					default:
						decoded[count++] = value;
						if((pos += chunkLength) < packedLength) {
							chunkLength = packed.charAt(pos);
							continue outer;
						}
						// At the end of the first packed string, decoding switches to the second,
						// with a first chunk of 14 characters and the other key.
						packed = "";
						packedLength = packed.length();
						chunkLength = 14;
						pos = -1;
						break;
				}
				key = 92;
				chunk = packed.substring(++pos, pos + chunkLength);
				mode = 0;
			}
		}
		strings = decoded;
	}
	
}
