package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelLeafNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelSequence;

import java.awt.BorderLayout;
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

public class DelayTimePanel extends JSplitPane implements com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel, ActionListener, Messenger.Listener, GenericObjectListener.Listener, ItemListener, ChangeListener,
       MouseListener, com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelListener
{
	com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RefractionModel wizardContext;
	com.BrasaLin.Windows.Wizard.WizardDialog wizard;

	@Override
	public String getTitle()
	{
		return STRINGS[58];
	}

	@Override
	public String getHelpKey()
	{
		return STRINGS[16];
	}

	@Override
	public String getIconName()
	{
		return STRINGS[25];
	}

	@Override
	public boolean isModal()
	{
		return false;
	}

	protected com.BrasaLin.Windows.Java2D.PlotPanel primaryCanvas, secondaryCanvas;
	protected JTree modelTree;

	protected com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelPanel delayPanel =
			new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelPanel(true, false);

	protected com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelPanel velocityPanel =
			new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelPanel(false, true);

	protected com.BrasaLin.Windows.Java2D.UserEventHandler.SelectionEventSource eventSource =
		new com.BrasaLin.Windows.Java2D.UserEventHandler.SelectionEventSource();

	protected ModelSequence modelSequence = new ModelSequence(3);

	com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel currentModel;
	com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel treeModel;


	protected JButton importButton;

	protected ComboStringListWrapper modelNameCombo = new ComboStringListWrapper();

	protected boolean updating = true;

    JScrollPane treeScrollPane;
    JButton viewButton;
	JButton wizardButton;
	JButton renameButton;
	JButton rebuildButton;
	protected JButton calcButton;
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JRadioButton radioFirst = new JRadioButton(STRINGS[27]);
	protected JRadioButton radioSecond = new JRadioButton(STRINGS[62]);
	protected JRadioButton radioThird = new JRadioButton(STRINGS[7]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField distanceField = new JTextField(STRINGS[34]);
	protected JTextField velocityField = new JTextField(STRINGS[33]);
	protected JTextField elevationField = new JTextField(STRINGS[4]);
	protected JTextField radiusField = new JTextField(STRINGS[13]);
	protected JTextField startField = new JTextField(STRINGS[0]);
	protected JTextField endField = new JTextField(STRINGS[38]);
	protected JCheckBox applyCheck = new JCheckBox(STRINGS[41]);
	protected JCheckBox zeroMeanCheck = new JCheckBox(STRINGS[15]);
	protected JTextField zeroMeanValueField =  new JTextField("");
	protected JCheckBox tieCheck = new JCheckBox(STRINGS[29]);
	protected JTextField tieValueField = new JTextField(STRINGS[11]);
	protected JRadioButton constantRadio = new JRadioButton(STRINGS[32]);
	protected JRadioButton linearRadio = new JRadioButton(STRINGS[9]);
	protected ButtonGroup interpolationGroup = new ButtonGroup();
	protected JTextField sampleSpacingField = new JTextField(STRINGS[48]);

	protected int modelCount = 4;
	protected int currentIndex = 0;
	protected JComboBox<String> countCombo = new JComboBox<String>();
	protected JCheckBox sequenceCheck = new JCheckBox(STRINGS[49]);


	public DelayTimePanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			setRightComponent(createRightPanel());
			setLeftComponent(createLeftPanel());

			Messenger.singleton().addListener(this);
			refreshModelNames();
			loadSelectedModel();

			modelSequence.setModelCount(countCombo.getSelectedIndex() + 1);

		}
		catch (Exception e)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	protected void openAsciiViewer() throws Exception
	{
		try
		{
			IComponentManager componentManager = com.SoldeBex.Shared.SharedApplicationData.singleton().getComponentManager();

			String className = com.BrasaLin.Windows.ASCII.AsciiViewer.class.getName();
			componentManager.showComponent(className, STRINGS[60], STRINGS[6], false);
		}
		catch (Exception e)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}


	protected void loadSelectedModel()
	{
		try
		{
			String modelName = modelNameCombo.getSelectedString();
			if (modelName == null) return;
			if (modelName.length() < 1) return;

			com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel model =
				new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel(modelName);
			selectModel(model);
		}
		catch(Exception e)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	protected void recomputeAllModels()
	{
		try
		{
			int modelCount = modelSequence.calculations.size();

			double sampleSpacing = com.SoldeBex.Tools.Tools_Widget.extractDouble(
				sampleSpacingField, 100, 1, 10000);


			for (int i = 0; i < modelCount; i++)
			{
				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelCalculation mc =
						modelSequence.calculations.get(i);

				try
				{
					mc.compute(currentModel, mc.startX, mc.startY, mc.endX, mc.endY, linearRadio.isSelected(), sampleSpacing);

					modelSequence.plotPanels.get(i).getCanvas().refresh();
				}
				catch(Exception ee)
				{
					throw ee;
				}
			}
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	protected void stepComputation()
	{
		try
		{
			while (currentIndex < 0) currentIndex++;

			try
			{
				if (currentIndex > countCombo.getSelectedIndex()) currentIndex = 0;
			}
			catch(Exception ex)
			{
				throw ex;
			}

			com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelCalculation mc =
					modelSequence.calculations.get(currentIndex);

			double sampleSpacing = com.SoldeBex.Tools.Tools_Widget.extractDouble(
					sampleSpacingField, 100, 1, 10000);

			mc.compute(currentModel, eventSource.startX, eventSource.startY, eventSource.endX, eventSource.endY,
					linearRadio.isSelected(), sampleSpacing);

			modelSequence.plotPanels.get(currentIndex).getCanvas().refresh();

			updateSelectedModels();

			currentIndex++;

			delayPanel.plotPanel.getCanvas().repaint();

		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	public void handleGenericObjectListener(Object source, Object object)
	{
		try
		{
			if (source == modelNameCombo)
			{
				if (updating) return;
					loadSelectedModel();
			}
			else if (source == eventSource)
			{
				if (eventSource.dragging) return;
				if (eventSource.cancelled) return;
				stepComputation();
			}
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	void loadProjectModel()
	{
		try
		{
			new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNotice(
				null, STRINGS[47]);

			String modelName = com.SoldeBex.Shared.SharedApplicationData.singleton().currentModelName;

			if (com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel.exists(modelName))
			{
				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel model =
						new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel(modelName);
				selectModel(model);
			}
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	protected void selectModel(com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel model)
	{
		try
		{
			if (model == currentModel) return;

			if (currentModel != null)
			{
				currentModel.close();
			}
			wizard = null;
			wizardContext = null;

			currentModel = model;
			treeModel = new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel(currentModel);

			currentModel.load(0, Boolean.valueOf(true));
			currentModel.addListener(this);

			modelTree.setModel(treeModel);

			delayPanel.setModel(model);
			velocityPanel.setModel(model);
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	protected void importModelFromDialog()
	{
		try
		{
			com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ProjectModelDialog dialog =
				new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ProjectModelDialog();
			dialog.showDialog();
			if (dialog.isAccepted())
			{
				String selectedModelName = dialog.getSelectedName();
				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel model =
					new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel(
						selectedModelName);

				refreshModelNames();

				updating = true;
				modelNameCombo.setPreferredSelected(model.getName());
				updating = false;

				selectModel(model);
			}
		}
		catch(Exception e)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	@Override
	public void stateChanged(ChangeEvent ce)
	{

	}

	protected void updateSelectedModels()
	{
		try
		{
			ArrayList<com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelCalculation> mcList =
				new ArrayList<com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelCalculation>();

			for (int i = 0; i <= countCombo.getSelectedIndex(); i++)
			{
				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelCalculation mc =
					modelSequence.calculations.get(i);

				try
				{
					mcList.add(mc);
				}
				catch(Exception ee)
				{
					throw ee;
				}
			}

			delayPanel.setCalculations(mcList);
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent ie)
	{
		try
		{
			if (ie.getSource() == countCombo)
			{
				currentIndex = 0;

				modelSequence.setModelCount(countCombo.getSelectedIndex() + 1);

				updateSelectedModels();
			}
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	protected com.BrasaLin.JDBC.DatabaseConnection getProjectDatabase()
	{
		try
		{
			com.BrasaLin.Refraction.RefractionContext refractionContext
					= com.BrasaLin.Refraction.RefractionContext.singleton();
			com.BrasaLin.JDBC.DatabaseConnection databaseConnection = refractionContext.getDatabase();

			return databaseConnection;
		}
		catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
		return null;
	}

	public void handleMessenger(Messenger.Message message,Object sender,Object object)
	{
		try
		{
			if (message == Messenger.Message.ProjectPolygonModified)
			{
				delayPanel.reload();
				velocityPanel.reload();
			}
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			if (importButton == ae.getSource())
			{
				importModelFromDialog();
			}

			else if (ae.getSource() == viewButton)
			{
				openAsciiViewer();
			}

			else if (ae.getSource() == wizardButton)
			{
				runWizard();
			}

			else if (ae.getSource() == rebuildButton)
			{
				com.BrasaLin.Refraction.RefractionContext.singleton().getPolygonManager().rebuild();
				com.BrasaLin.Refraction.RefractionContext.singleton().rebuildModels();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
			}

			else if (ae.getSource() == sequenceCheck)
			{
				modelSequence.setSequenceEnabled(sequenceCheck.isSelected());
			}
		    else if (ae.getSource() == renameButton)
			{
				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNameDialog dialog =
					new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNameDialog(currentModel);
				dialog.showDialog();
				if (dialog.isAccepted())
				{
					String modelName = dialog.getModelName();
					String modelDescription = dialog.getDescription();

					currentModel.rename(modelName, modelDescription);
				}
			}
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	protected JComponent createLeftPanel()
	{
		try
		{
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(STRINGS[24], createTreePanel());
			tabbedPane.addTab(STRINGS[61], createRangePanel());
			return tabbedPane;
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
		return null;
	}

	protected JComponent createRightPanel()
	{
		try
		{
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(STRINGS[57], velocityPanel);
			velocityPanel.plotPanel.getCanvas().init();

			modelSequence = new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelSequence(4);
			tabbedPane.addTab(STRINGS[51], modelSequence);

			return tabbedPane;
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
		return null;
	}

	protected JComponent createModelOptionsPanel()
	{
		try
		{
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);

			radioGroup.add(radioFirst);
			radioGroup.add(radioSecond);
			radioGroup.add(radioThird);
			radioFirst.setSelected(true);

			radioFirst.addActionListener(this);
			radioSecond.addActionListener(this);
			radioThird.addActionListener(this);

			com.SoldeBex.Windows.Shared.GridLayoutWidget definitionGrid = layout.createGridLayoutWidget(3,
					STRINGS[17],
					0);

			int column = 0;

			definitionGrid.addSimple(column++, radioFirst, radiusField);
			definitionGrid.addSimple(column++, radioSecond, velocityField);
			definitionGrid.addSimple(column++, radioThird, elevationField);

			radiusField.setEnabled(radioFirst.isSelected());
			velocityField.setEnabled(radioSecond.isSelected());
			elevationField.setEnabled(radioThird.isSelected());

			com.SoldeBex.Windows.Shared.GridLayoutWidget gridWidget = layout.createGridLayoutWidget(0,
					STRINGS[18],
					0);

			column = 0;
			gridWidget.addSimple(column++, new JLabel(STRINGS[54]), startField);
			gridWidget.addSimple(column++, new JLabel(STRINGS[46]), endField);

			String iString = STRINGS[59];

			LinearLayoutWidget zeroMeanVert = layout.createVertical(0, STRINGS[39], 0);

			zeroMeanVert.addComponent(new JLabel(iString, JLabel.CENTER), 0);
			zeroMeanVert.addComponent(zeroMeanCheck,0);
			zeroMeanCheck.setSelected(true);
			zeroMeanVert.addHorzPair(new JLabel(STRINGS[43]), 0, zeroMeanValueField, 10);

			iString = STRINGS[35];

			LinearLayoutWidget tieVert = layout.createVertical(0, STRINGS[12], 0);

			tieVert.addComponent(new JLabel(iString, JLabel.CENTER), 0);
			tieVert.addComponent(tieCheck,0);
			tieCheck.setSelected(false);
			tieVert.addHorzPair(new JLabel(STRINGS[3]), 0, tieValueField, 10);

			layout.addHorzPair(new JLabel(STRINGS[10]), 0, distanceField, 10);
			layout.addComponent(applyCheck, 0);

			calcButton = layout.createButton(STRINGS[26], this, 0);

			layout.addComponent(statusLabel, 0);

			layout.addStretch(10);

			return layout;
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
		return null;
	}

	protected JComponent createRangePanel()
	{
		try
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());

			LinearLayoutWidget linearLayoutWidget =
				new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			for(int i = 1; i <= modelCount; i++)
			{
				String s = Integer.toString(i) + STRINGS[56];
				countCombo.addItem(s);
			}

			countCombo.setSelectedIndex(2);
			countCombo.addItemListener(this);

			linearLayoutWidget.addComponent(countCombo, 0);
			linearLayoutWidget.addComponent(sequenceCheck, 0);
			sequenceCheck.setSelected(true);

			sequenceCheck.addActionListener(this);

			GridLayoutWidget sampleGrid = linearLayoutWidget.createGridLayoutWidget(3, STRINGS[52], 0);

			int column = 0;
			sampleGrid.addSimple(column++, constantRadio, linearRadio);
			sampleGrid.addSimple(column++, new JLabel(STRINGS[44]), sampleSpacingField);

			interpolationGroup.add(constantRadio);
			interpolationGroup.add(linearRadio);
			linearRadio.setSelected(true);

			com.SoldeBex.Tools.Tools_FontChanger.changeSizeOfFont(linearLayoutWidget, -2, null, true);
			panel.add(linearLayoutWidget, STRINGS[37]);

			return panel;
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
		return null;
	}

	protected JComponent createTreePanel()
	{
		try
		{
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

			LinearLayoutWidget topWidget = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget modelImportHorz = topWidget.createHorizontal(0, STRINGS[2], 0);
			modelImportHorz.addComponent(modelNameCombo, 10);
			modelNameCombo.listener().addListener(this);

			importButton = modelImportHorz.createButton(STRINGS[8], this, 0);

			LinearLayoutWidget buttonHorzWidget = LinearLayoutWidget.horz(0, null);

			viewButton = buttonHorzWidget.createButton(STRINGS[55], this, 1);
            wizardButton = buttonHorzWidget.createButton(STRINGS[36], this, 1);
            renameButton = buttonHorzWidget.createButton(STRINGS[22], this, 1);
			rebuildButton = buttonHorzWidget.createButton(STRINGS[53], this, 0);

			topWidget.addComponent(buttonHorzWidget,0);

			JLabel helpLabel = new JLabel(STRINGS[31], JLabel.LEFT);
			helpLabel.setForeground(java.awt.Color.blue);
			helpLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			topWidget.addComponent(helpLabel,0);

			JLabel treeTitle = new JLabel(STRINGS[42], JLabel.LEFT);
			treeTitle.setForeground(java.awt.Color.blue);
			treeTitle.setBorder(BorderFactory.createRaisedBevelBorder());
			topWidget.addComponent(treeTitle,0);

            com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel model =
				new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel();

            com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel treeModel =
				new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel(model);

            modelTree = new JTree();
            modelTree.setModel(treeModel);
            modelTree.addMouseListener(this);
            treeScrollPane = new JScrollPane(modelTree);

			topWidget.addComponent(treeScrollPane,10);
			splitPane.setTopComponent(topWidget);
			splitPane.setBottomComponent(delayPanel);
			splitPane.setOneTouchExpandable(true);

			splitPane.setDividerLocation(0.5);

			delayPanel.plotPanel.getCanvas().init();
			delayPanel.plotPanel.getCanvas().setEventHandler(eventSource);

			eventSource.addListener(this);

			return splitPane;
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
		return null;

	}


	protected void refreshModelNames()
	{
		try
		{
			updating = true;
			ArrayList<String> modelNameArray = com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel.getModelNames();
			modelNameCombo.setStringArray(modelNameArray);
			updating = false;
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	protected void runWizard()
	{
		try
		{
			if (wizard == null)
			{
				wizardContext = new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RefractionModel(
						currentModel);

				ArrayList<com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage> wizardPages =
					new ArrayList<com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage>();

				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NamePage namePage =
					new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NamePage(wizardContext);

				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayeredModelPage layeredModelPage =
						new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayeredModelPage(wizardContext);

				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SimpleModelPage simpleModelPage =
						new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SimpleModelPage(wizardContext);

				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SummaryPage summaryPage =
						new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SummaryPage(wizardContext);

				wizardPages.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage(
						namePage, STRINGS[40], STRINGS[28]));
				wizardPages.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage(
						layeredModelPage, STRINGS[30], STRINGS[19]));
				wizardPages.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage(
						simpleModelPage, STRINGS[50], STRINGS[23]));
				wizardPages.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage(
						summaryPage, STRINGS[45], STRINGS[20]));

				wizard = new com.BrasaLin.Windows.Wizard.WizardDialog(
					wizardPages, STRINGS[21], 600, 550);
			}
			else
			{
				wizardContext.reset();
				wizardContext.loadDefaults();
			}

			wizard.showDialog();

			if (!wizard.accepted) return;

			wizardContext.apply();

			velocityPanel.setModel(currentModel);
			delayPanel.setModel(currentModel);

			currentModel.rename(wizardContext.name, wizardContext.name);

			com.SoldeBex.Data.History history = com.BrasaLin.Refraction.RefractionContext.singleton().getProject().getHistory();
			history.addWithTime(STRINGS[1] + wizardContext.name);
			com.BrasaLin.Refraction.RefractionContext.singleton().getProject().getHistory().add(wizardContext.getSummary());
			com.BrasaLin.Refraction.RefractionContext.singleton().getProject().getHistory().add(wizardContext.getParameterSummary());
			com.BrasaLin.Refraction.RefractionContext.singleton().getProject().getHistory().add(wizardContext.getDataSummary());

			if (wizardContext.mode == com.BrasaLin.Refraction.DelayTime.DelayTimeSettings3.DelayTimeMode.ZeroMean)
				com.BrasaLin.Refraction.RefractionContext.singleton().getProject().getHistory().add(STRINGS[5]);

			if (wizardContext.mode == com.BrasaLin.Refraction.DelayTime.DelayTimeSettings3.DelayTimeMode.TieToAnother)
				com.BrasaLin.Refraction.RefractionContext.singleton().getProject().getHistory().add(STRINGS[14] + wizardContext.tieModelName);

			com.BrasaLin.Refraction.RefractionContext.singleton().getProject().getHistory().save();
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		try
		{
			Point p = e.getLocationOnScreen();
			p = e.getPoint();

			ModelNode node = null;
			ModelLeafNode leaf;

			TreePath path = modelTree.getClosestPathForLocation(p.x, p.y);
			Object object = path.getLastPathComponent();

			if (object == null) return;
			if (object instanceof ModelNode) node = (ModelNode)object;
			if (object instanceof ModelLeafNode)
			{
				leaf = (ModelLeafNode)object;
				node = leaf.getNode();
			}
			if (node == null) return;

			if (!(node.getQuantity() == com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelQuantity.Elevation
					|| node.getQuantity() == com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelQuantity.Velocity))
				return;

			com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelEditDialog editDialog =
					new com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelEditDialog(node, currentModel);


			editDialog.showDialog();

			if (editDialog.isAccepted())
			{
				double modifiedValue = editDialog.getValue();
				com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Layer layer = node.getLayer();

				com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2 modifiedSettings = editDialog.getSettings();
				currentModel.setValue(modifiedSettings, layer, node, modifiedValue);

				velocityPanel.plotPanel.repaint();
				delayPanel.plotPanel.repaint();
				recomputeAllModels();
				currentModel.save(currentModel.getName(), true);
			}
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	@Override
	public void mousePressed(MouseEvent mouseEvent)
	{

	}

	@Override
	public void mouseReleased(MouseEvent mouseEvent)
	{

	}

	@Override
	public void mouseEntered(MouseEvent mouseEvent)
	{

	}

	@Override
	public void mouseExited(MouseEvent mouseEvent)
	{

	}

	@Override
	public void expandAllRows(Object panel, String modelName)
	{
		try
		{
			modelTree.setModel(treeModel);

			int rows = modelTree.getRowCount();
			for (int i = 0; i < rows; i++)
			{
				modelTree.expandRow(i);
			}
		}
		catch(Exception er)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(er);
		}
	}

	private static final String[] STRINGS;

	// Decodes the label and message table at class load.
	static
	{
		String[] decoded = new String[63];
		int index = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0004';
		int offset = -1;
		decode: while (true)
		{
			int key = 28;
			offset++;
			String part = encoded.substring(offset, offset + partLength);
			int pass = -1;
			while (true)
			{
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int position = 0;
				while (true)
				{
					if (charCount <= position)
					{
						String value = new String(chars).intern();
						switch (pass)
						{
						case 0:
							decoded[index++] = value;
							if ((offset += partLength) < encodedLength)
							{
								partLength = encoded.charAt(offset);
								break;
							}
							STRINGS = decoded;
							break decode;
						default:
							decoded[index++] = value;
							if ((offset += partLength) < encodedLength)
							{
								partLength = encoded.charAt(offset);
								continue decode;
							}
							encoded = "";
							encodedLength = "".length();
							partLength = '\u0007';
							offset = -1;
							break;
						}
						key = 71;
						offset++;
						part = encoded.substring(offset, offset + partLength);
						pass = 0;
						break;
					}
					int mask;
					switch (position % 7)
					{
					case 0:
						mask = 35;
						break;
					case 1:
						mask = 90;
						break;
					case 2:
						mask = 125;
						break;
					case 3:
						mask = 52;
						break;
					case 4:
						mask = 81;
						break;
					case 5:
						mask = 8;
						break;
					default:
						mask = 126;
						break;
					}
					chars[position] = (char) (chars[position] ^ (key ^ mask));
					position++;
				}
			}
		}
	}
}
