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
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.ASCII.AsciiViewer;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DataObserver;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayDepthWizardPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayEditDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel2;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTargetKind;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeLeaf;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeView;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayValueKind;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelSourcePage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelStartup;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelStep;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelSummaryPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTargetPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NewModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RenameModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.StepList;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPageEntry;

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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class DelayTimeWizardPane
	extends JSplitPane
	implements 	ApplicationFrame,
				ActionListener, 
				Messenger.Listener,
				GenericObjectListener.Listener,
				ItemListener,
				ChangeListener,
				MouseListener,
				DataObserver
{
	private static final String[] STRINGS;

	// decode the string table
	static
	{
		String[] table = new String[63];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u000e';
		int pos = -1;
		outer:
		while(true)
		{
			int key = 60;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int phase = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				for(int i=0; i<chars.length; i++)
				{
					int mask;
					switch(i % 7)
					{
						case 0:
							mask = 13;
							break;
						case 1:
							mask = 62;
							break;
						case 2:
							mask = 119;
							break;
						case 3:
							mask = 38;
							break;
						case 4:
							mask = 24;
							break;
						case 5:
							mask = 65;
							break;
						default:
							mask = 14;
							break;
					}
					chars[i] = (char)(chars[i] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch(phase)
				{
					case 0:
						table[count++] = decoded;
						if((pos += chunkLength) < dataLength)
						{
							chunkLength = data.charAt(pos);
							break;
						}
						STRINGS = table;
						break outer;
					default:
						table[count++] = decoded;
						if((pos += chunkLength) < dataLength)
						{
							chunkLength = data.charAt(pos);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						chunkLength = '\u0004';
						pos = -1;
						break;
				}
				key = 111;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				phase = 0;
			}
		}
	}

	
	// implement the ApplicationFrame interface details
	@Override
	public String getFrameTitle() {return STRINGS[35];}
	@Override
	public String getHelpTopic() {return STRINGS[52];}
	@Override
	public String getIconName() {return STRINGS[6];}
	@Override
	public boolean isTransient() {return false;}


	
	DelayModel2 wizardContext;		// for wizard
	WizardDialog wizardDialog;		// for wizard
	
	protected Canvas2D topCanvas;
	protected Canvas2D bottomCanvas;
	
	protected JTree modelTree;
	protected DelayTreeView topView = new DelayTreeView(true, false);
	protected DelayTreeView bottomView = new DelayTreeView(false,true);
	protected AngleWidget eventHandler = new AngleWidget();
	protected StepList stepList = new StepList(3);
	DelayModel currentModel;
	DelayTreeModel treeModel;
	
	protected JButton openButton;
	
	protected ComboStringListWrapper modelSelector = new ComboStringListWrapper();
	
	protected boolean suppressSelection = true;
	
	JScrollPane treeScroll;
	JButton helpButton;
	JButton wizardButton;
	JButton renameButton;
	JButton saveButton;
	
	protected JButton applyButton;

	protected ButtonGroup optionGroup = new ButtonGroup();
	protected JRadioButton firstRadio = new JRadioButton(STRINGS[5]);
	protected JRadioButton secondRadio = new JRadioButton(STRINGS[8]);
	protected JRadioButton thirdRadio = new JRadioButton(STRINGS[33]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField titleField = new JTextField(STRINGS[41]);
	protected JTextField firstValueField = new JTextField(STRINGS[15]);
	protected JTextField thirdValueField = new JTextField(STRINGS[56]);
	protected JTextField firstUnitField = new JTextField(STRINGS[61]);
	protected JTextField startLabelField = new JTextField(STRINGS[29]);
	protected JTextField endLabelField = new JTextField(STRINGS[38]);
	protected JCheckBox summaryCheck = new JCheckBox(STRINGS[47]);
	protected JCheckBox zeroMeanCheck = new JCheckBox(STRINGS[7]);
	protected JTextField noteField = new JTextField("");
	protected JCheckBox tieCheck = new JCheckBox(STRINGS[20]);
	protected JTextField tieField = new JTextField(STRINGS[23]);
	
	protected JRadioButton meanRadio = new JRadioButton(STRINGS[58]);
	protected JRadioButton zeroRadio = new JRadioButton(STRINGS[0]);
	protected ButtonGroup modeGroup = new ButtonGroup();
	protected JTextField scaleField = new JTextField(STRINGS[28]);
	
	
	protected int maxItems = 4;
	protected int currentIndex = 0;
	
	protected JComboBox<String> indexCombo = new JComboBox<String>();
	protected JCheckBox autoAdvanceCheck = new JCheckBox(STRINGS[3]);
	
	public DelayTimeWizardPane()
	{
		super(HORIZONTAL_SPLIT);
		
		try
		{
			setRightComponent(createRightPane());
			setLeftComponent(createLeftPane());
			
			Messenger.singleton().addListener(this);
			
			reloadModelList();
			loadSelectedModel();
			stepList.setCount(indexCombo.getSelectedIndex() + 1);
			
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected void openAsciiViewer() throws Exception
	{
		try
		{
			IComponentManager mgr = SharedApplicationData.singleton().getComponentManager();
			mgr.showComponent(AsciiViewer.class.getName(),STRINGS[43],STRINGS[26], false);
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected void loadSelectedModel()
	{
		try
		{
			String defaultName = modelSelector.getSelectedString();
			if(defaultName == null) return;
			if(defaultName.length() < 1) return;
		
			DelayModel model = new DelayModel(defaultName);
			setModel(model);
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected void recalculateAll()
	{
		try
		{
			int n = stepList.steps.size();
			double v = Tools_Widget.extractDouble(scaleField, 100.0, 1.0, 10000.0);
			for(int i=0; i<n; i++)
			{
				ModelStep ms = stepList.steps.get(i);
				ms.apply(currentModel, ms.startNode, ms.startKind, ms.endNode, ms.endKind, zeroRadio.isSelected(),v);
				stepList.views.get(i).getCanvas().refresh();
				
			}
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected void advancePlot()
	{
		// implement system that advances to the next field
		
		try
		{
			while(currentIndex < 0) currentIndex++;
			if(currentIndex > indexCombo.getSelectedIndex()) currentIndex = 0;
			
			ModelStep ms = stepList.steps.get(currentIndex);
			
			double v = Tools_Widget.extractDouble(scaleField, 100.0, 1.0, 10000.0);
			
			ms.apply(currentModel, eventHandler.startNode, eventHandler.startKind,
				eventHandler.endNode, eventHandler.endKind, zeroRadio.isSelected(),v);
				
			// refresh from steplist
			stepList.views.get(currentIndex).getCanvas().refresh();
			
			updateSelectedSteps();
			
			currentIndex++;
			
			// and the canvas view
			topView.canvasView.getCanvas().repaint();
			
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	public void handleGenericObjectListener(Object source, Object data)
	{
		try
		{
			if(source == modelSelector)
			{
				if(suppressSelection) return;
				
				loadSelectedModel();
			}
			else if(source == eventHandler)
			{
				if(eventHandler.dragging) return;
				if(eventHandler.locked) return;
				advancePlot();
			}
			
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	void loadSessionModel()
	{
		try
		{
			NewModelDialog dlg = new NewModelDialog(null,STRINGS[55]);
			String s = SharedApplicationData.singleton().v;
			if(DelayModel.isValidName(s))
			{
				DelayModel model = new DelayModel(s);
				setModel(model);
			}
			
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected void setModel(DelayModel model)
	{
		try
		{
			if(model == currentModel) return;
			if(currentModel != null)
				currentModel.release();
				
			wizardDialog = null;
			wizardContext = null;
				
			currentModel = model;
			treeModel = new DelayTreeModel(currentModel);
			
			currentModel.setOption(0, true);
			currentModel.addObserver(this);
			
			modelTree.setModel(treeModel);
			
			topView.setModel(model);
			bottomView.setModel(model);
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected void openModelFile()
	{
		try
		{
			ModelStartup dlg = new ModelStartup();
			dlg.showDialog();
			if(dlg.isAccepted())
			{
				DelayModel model = new DelayModel(dlg.getModelName());
				reloadModelList();
				suppressSelection = true;
				modelSelector.setPreferredSelected(model.getName());
				suppressSelection = false;
				setModel(model);
			}
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
		
	}
	
	//----------------------------------------------------------------------------

	@Override
	public void stateChanged(ChangeEvent arg0)
	{		
	}

	//----------------------------------------------------------------------------

	protected void updateSelectedSteps()
	{
		try
		{
			ArrayList<ModelStep> newSteps = new ArrayList<ModelStep>();
			for(int i=0; i<=indexCombo.getSelectedIndex(); i++)
			{
				ModelStep ms = stepList.steps.get(i);
				newSteps.add(ms);
			}
			topView.setSteps(newSteps);
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}

	//----------------------------------------------------------------------------

	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		try
		{
			if(arg0.getSource() == indexCombo)
			{
				currentIndex = 0;
				stepList.setCount(indexCombo.getSelectedIndex() + 1);
				updateSelectedSteps();
			}
			
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected JdbcSession getDataSource()
	{
		try
		{
			return RefractionModel.singleton().getDatabase();
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
			return null;
		}
	}
	
	//----------------------------------------------------------------------------
	
	public void handleMessenger(Messenger.Message msg, Object source, Object data)
	{
		try
		{
			if(msg == Messenger.Message.ProjectPolygonModified)
			{
				topView.refresh();
				bottomView.refresh();

			}
			
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			if(openButton == arg0.getSource())
			{
				openModelFile();
			}
			else if(arg0.getSource() == helpButton)
			{
				openAsciiViewer();
				
			}
			else if(arg0.getSource() == wizardButton)
			{
				runWizard();
			}
			else if(arg0.getSource() == saveButton)
			{
				RefractionModel.singleton().getGrid().clear();
				RefractionModel.singleton().recompute();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
			}
			else if(arg0.getSource() == autoAdvanceCheck)
			{
				stepList.setSequential(autoAdvanceCheck.isSelected());
			}
			else if(arg0.getSource() == renameButton)
			{
				RenameModelDialog dlg = new RenameModelDialog(currentModel);
				dlg.showDialog();
				if(dlg.isAccepted())
				{
					String newName = dlg.getNewName();
					String oldName = dlg.getOldName();
					currentModel.rename(newName,oldName);
				}
			}
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
		
	//----------------------------------------------------------------------------
	
	protected JComponent createLeftPane()
	{
		try
		{
			JTabbedPane tp = new JTabbedPane();
			tp.addTab(STRINGS[19], createTreePanel());
			tp.addTab(STRINGS[59], createOptionsPanel());
			return tp;
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
			return null;
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected JComponent createRightPane()
	{
		try
		{
			JTabbedPane tp = new JTabbedPane();
			
			tp.addTab(STRINGS[4], bottomView);
			bottomView.canvasView.getCanvas().clear();
			int n = 0;
			
			stepList = new StepList(4);
			tp.addTab(STRINGS[2], stepList);
			
			return tp;
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
			return null;
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected JComponent createParameterPanel()
	{
		try
		{
			LinearLayoutWidget lw = LinearLayoutWidget.vert(0,null);
			optionGroup.add(firstRadio);
			optionGroup.add(secondRadio);
			optionGroup.add(thirdRadio);
			
			firstRadio.setSelected(true);
			firstRadio.addActionListener(this);
			secondRadio.addActionListener(this);
			thirdRadio.addActionListener(this);
			
			GridLayoutWidget grid = lw.createGridLayoutWidget(3,STRINGS[48], 0);
			int n = 0;
			grid.addSimple(n++, firstRadio, firstUnitField);
			grid.addSimple(n++, secondRadio, firstValueField);
			grid.addSimple(n++, thirdRadio, thirdValueField);
			
			firstUnitField.setEnabled(firstRadio.isSelected());
			firstValueField.setEnabled(secondRadio.isSelected());
			thirdValueField.setEnabled(thirdRadio.isSelected());
			
			grid = lw.createGridLayoutWidget(0,STRINGS[54], 0);
			n = 0;
			grid.addSimple(n++,new JLabel(STRINGS[44]), startLabelField);
			grid.addSimple(n++,new JLabel(STRINGS[62]), endLabelField);
			
			String q = STRINGS[22];
			LinearLayoutWidget lw2 = lw.createVertical(0,STRINGS[32], 0);
			lw2.addComponent(new JLabel(q,SwingConstants.CENTER),0);
			lw2.addComponent(zeroMeanCheck,0);
			zeroMeanCheck.setSelected(true);
			lw2.addHorzPair(new JLabel(STRINGS[11]), 0, noteField,10);
			
			q = STRINGS[24];
			lw2 = lw.createVertical(0,STRINGS[60], 0);
			lw2.addComponent(new JLabel(q,SwingConstants.CENTER),0);
			lw2.addComponent(tieCheck,0);
			tieCheck.setSelected(false);
			lw2.addHorzPair(new JLabel(STRINGS[46]), 0, tieField,10);
			
			lw.addHorzPair(new JLabel(STRINGS[51]), 0, titleField,10);
			lw.addComponent(summaryCheck,0);
			
			applyButton = lw.createButton(STRINGS[53], this, 0);
			lw.addComponent(statusLabel,0);
			lw.addStretch(10);
		
			return lw;
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
			return null;
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected JComponent createOptionsPanel()
	{
		try
		{
			JPanel pan = new JPanel();
			pan.setLayout(new BorderLayout());
			LinearLayoutWidget lw = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3,null);
			for(int i=1; i<=maxItems; i++)
			{
				String s = Integer.toString(i) + STRINGS[27];
				indexCombo.addItem(s);
			}
			indexCombo.setSelectedIndex(2);
			indexCombo.addItemListener(this);
			lw.addComponent(indexCombo, 0);
			lw.addComponent(autoAdvanceCheck, 0);
			autoAdvanceCheck.setSelected(true);
			autoAdvanceCheck.addActionListener(this);
			
			GridLayoutWidget grid = lw.createGridLayoutWidget(3,STRINGS[13], 0);
			int n = 0;
			grid.addSimple(n++, meanRadio, zeroRadio);
			grid.addSimple(n++, new JLabel(STRINGS[17]), scaleField);
			
			modeGroup.add(meanRadio);
			modeGroup.add(zeroRadio);
			zeroRadio.setSelected(true);
			Tools_FontChanger.changeSizeOfFont(lw, -2, null, true);
			pan.add(lw, STRINGS[1]);
			return pan;
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
			return null;
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected JComponent createTreePanel()
	{		
		try
		{
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			LinearLayoutWidget lw = LinearLayoutWidget.vert(0,null);
			
			LinearLayoutWidget lhz = lw.createHorizontal(0, STRINGS[12], 0);
			lhz.addComponent(modelSelector,10);
			modelSelector.listener().addListener(this);
			
			openButton = lhz.createButton(STRINGS[45],this,0);
			
			LinearLayoutWidget lhorz = LinearLayoutWidget.horz(0, null);
			helpButton = lhorz.createButton(STRINGS[9], this, 1);
			wizardButton = lhorz.createButton(STRINGS[50], this, 1);
			renameButton = lhorz.createButton(STRINGS[10], this, 1);
			saveButton = lhorz.createButton(STRINGS[30], this, 0);
			
			lw.addComponent(lhorz, 0);
			
			JLabel lb = new JLabel(STRINGS[57], SwingConstants.LEFT);
			lb.setForeground(Color.blue);
			lb.setBorder(BorderFactory.createRaisedBevelBorder());
			lw.addComponent(lb,0);
			
			lb = new JLabel(STRINGS[36], SwingConstants.LEFT);
			lb.setForeground(Color.blue);
			lb.setBorder(BorderFactory.createRaisedBevelBorder());
			lw.addComponent(lb,0);
			
			
			// add dummy tree
			DelayModel model = new DelayModel();
			DelayTreeModel treeModel = new DelayTreeModel(model);
			
			modelTree = new JTree();
			modelTree.setModel(treeModel);
			modelTree.addMouseListener(this);
			
			treeScroll = new JScrollPane(modelTree);
			lw.addComponent(treeScroll,10);
		
			split.setTopComponent(lw);
			split.setBottomComponent(topView);
			split.setOneTouchExpandable(true);
			split.setDividerLocation(0.5);
			
			topView.canvasView.getCanvas().clear();
			topView.canvasView.getCanvas().setEventHandler(eventHandler);
			eventHandler.addListener(this);
			return split;
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
			return null;
		}
	}
	
	//----------------------------------------------------------------------------
	
	protected void reloadModelList()
	{
		try
		{
			suppressSelection = true;
			ArrayList<String> strings = DelayModel.listNames();
			modelSelector.setStringArray(strings);
			suppressSelection = false;
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	protected void runWizard()
	{
		try
		{
			if(wizardDialog == null)
			{
				wizardContext = new DelayModel2(currentModel);
				ArrayList<WizardPageEntry> entries = new ArrayList<WizardPageEntry>(); 
			
				ModelTargetPage targetPage = new ModelTargetPage(wizardContext);
				ModelSourcePage sourcePage = new ModelSourcePage(wizardContext);
				DelayDepthWizardPage depthPage = new DelayDepthWizardPage(wizardContext);
				ModelSummaryPage summaryPage = new ModelSummaryPage(wizardContext);
			
				entries.add(new WizardPageEntry(targetPage, STRINGS[14], STRINGS[25])); 
				entries.add(new WizardPageEntry(sourcePage, STRINGS[40], STRINGS[34])); 
				entries.add(new WizardPageEntry(depthPage, STRINGS[31], STRINGS[21])); 
				entries.add(new WizardPageEntry(summaryPage, STRINGS[37], STRINGS[39])); 
			
				wizardDialog = new WizardDialog(entries, STRINGS[49],600,550); 
			}
			else
			{
				wizardContext.reset();
				wizardContext.prepare();
			}
		
			wizardDialog.show();
			if(!wizardDialog.accepted) return;
		
			wizardContext.apply();
			
			bottomView.setModel(currentModel);
			topView.setModel(currentModel);
			currentModel.rename(wizardContext.modelName,wizardContext.modelName);
		
			{
				RefractionModel.singleton().getProject().getHistory().addWithTime(STRINGS[42] + wizardContext.modelName);
				RefractionModel.singleton().getProject().getHistory().add(wizardContext.getFirstLine());
				RefractionModel.singleton().getProject().getHistory().add(wizardContext.getSecondLine());
				RefractionModel.singleton().getProject().getHistory().add(wizardContext.getThirdLine());
				if(wizardContext.mode == DelayTimeSettings.DelayMode.ZeroMean)
					RefractionModel.singleton().getProject().getHistory().add(STRINGS[16]);
			
			}
	
			if(wizardContext.mode == DelayTimeSettings.DelayMode.TieToAnother)
				RefractionModel.singleton().getProject().getHistory().add(STRINGS[18] + wizardContext.tieTarget);
		
			RefractionModel.singleton().getProject().getHistory().save();
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}

	//----------------------------------------------------------------------------
	@Override
	public void mouseClicked(MouseEvent e)
	{
		try
		{
			Point pt = e.getLocationOnScreen();
			pt = e.getPoint();
			
			DelayTreeNode node = null;
			
			TreePath path = modelTree.getClosestPathForLocation(pt.x, pt.y);
			Object obj = path.getLastPathComponent();
			if(obj==null) return;
			
			if(obj instanceof DelayTreeNode)
				node = (DelayTreeNode)obj;
			if(obj instanceof DelayTreeLeaf)
			{
				DelayTreeLeaf leaf = (DelayTreeLeaf)obj;
				node = leaf.getNode();
			}

			if(node == null) return;
			
			if((node.getTargetKind() != DelayTargetKind.Elevation) && (node.getTargetKind() != DelayTargetKind.Velocity))
				return;
			
			DelayEditDialog dlg = new DelayEditDialog(node, currentModel);
			dlg.showDialog();
			if(dlg.isAccepted())
			{
				double d = dlg.getValue();
				DelayValueKind kind = node.getValueKind();
				DelayTimeConfig config = dlg.getConfig();
				currentModel.setValue(config, kind, node, d);
				
				bottomView.canvasView.repaint();
				topView.canvasView.repaint();
				recalculateAll();
				currentModel.refresh(currentModel.getName(),true);
			}
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}

	//----------------------------------------------------------------------------
	
	@Override
	public void mousePressed(MouseEvent e) {}
	@Override
	public void mouseReleased(MouseEvent e) {}
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}

	
	//----------------------------------------------------------------------------
	@Override
	public void expandTree(Object source, String s)
	{
		try
		{
			modelTree.setModel(treeModel);
		
			int n = modelTree.getRowCount();
			for(int i=0; i<n; i++)
				modelTree.expandRow(i);
		}
		catch(Exception exx)
		{
			ExceptionMonitor.add(exx);
		}
	}
	
	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------

}
