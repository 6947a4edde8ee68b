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
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.ControlPoint;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.ASCII.AsciiPanel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MapSelectionModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeApplyPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeBasicPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeCurve;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeLayerPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeModelListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimePlotPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeSolverPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeWizardContext;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.EditParameterDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelLayer;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelLoadDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelParameter;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelParameterNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.MultiModelPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NewModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ParameterKind;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RenameModelDialog;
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

public class DelayTimePanel extends JSplitPane implements ApplicationFrameHooks, ActionListener, Messenger.Listener, GenericObjectListener.Listener, ItemListener, ChangeListener, MouseListener, DelayTimeModelListener {
	DelayTimeWizardContext wizardContext;
	WizardDialog wizard;

	protected CanvasHolder leftPlot, rightPlot;
	protected JTree tree;
	protected DelayTimePlotPanel modelPanel = new DelayTimePlotPanel(true, false);
	protected DelayTimePlotPanel resultPanel = new DelayTimePlotPanel(false, true);
	protected MapSelectionModel eventHandler = new MapSelectionModel();
	protected MultiModelPanel listModel = new MultiModelPanel(3);
	DelayTimeModel currentModel;
	DelayTimeTreeModel treeModel;
	protected JButton newButton;
	protected ComboStringListWrapper nameList = new ComboStringListWrapper();
	protected boolean updating = true;
	JScrollPane treeScroll;
	JButton aboutButton, showButton, renameButton, clearButton;
	protected JButton computeButton;
	protected ButtonGroup typeGroup = new ButtonGroup();
	protected JRadioButton elevationRadio = new JRadioButton(S[11]), velocityRadio = new JRadioButton(S[48]),
		fixedRadio = new JRadioButton(S[15]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField nameField = new JTextField(S[3]), velocityValue = new JTextField(S[42]), fixedValue = new JTextField(S[54]),
		elevationValue = new JTextField(S[36]), depthField = new JTextField(S[20]), thicknessField = new JTextField(S[10]);
	protected JCheckBox saveCheckBox = new JCheckBox(S[56]), zeroMeanBox = new JCheckBox(S[60]);
	protected JTextField offsetField = new JTextField("");
	protected JCheckBox tieBox = new JCheckBox(S[27]);
	protected JTextField tieValueField = new JTextField(S[26]);
	protected JRadioButton absoluteRadio = new JRadioButton(S[31]), relativeRadio = new JRadioButton(S[6]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField valueField = new JTextField(S[16]);

	protected int maxItems = 4, currentIndex = 0;
	protected JComboBox<String> modelCombo = new JComboBox();
	protected JCheckBox enableCheckBox = new JCheckBox(S[18]);

	private static final String[] S;

	// decodes the packed string table
	static {
		String[] strings = new String[63];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0015';
		int pos = -1;
		int salt = 8;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				int key;
				switch (idx % 7) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 90;
					break;
				case 4:
					key = 12;
					break;
				case 5:
					key = 121;
					break;
				default:
					key = 93;
					break;
				}
				chars[idx] = (char) (chars[idx] ^ (salt ^ key));
			}
			strings[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) break;
			data = "";
			dataLength = "".length();
			chunkLength = '\u0005';
			pos = -1;
			salt = 64;
			lastBlock = true;
		}
		S = strings;
	}
	
	public DelayTimePanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			setRightComponent(createRightComponent());
			setLeftComponent(createLeftComponent());
			Messenger.singleton().addListener(this);
			reloadModelNames();
			loadSelectedModel();
			listModel.setCurveCount(modelCombo.getSelectedIndex() + 1);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
		
		
		protected void showAsciiComponent() throws Exception {
			try {
				IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
				String name = AsciiPanel.class.getName();
				cm.showComponent(name, S[61], S[34], false);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		protected void loadSelectedModel() {
			try {
				String nm = nameList.getSelectedString();
				if(nm == null) return;
				if(nm.length() < 1) return;
				DelayTimeModel model = new DelayTimeModel(nm);
				setCurrentModel(model);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		protected void recalculateAll() {
			try {
				int sz = listModel.curves.size();
				double slheight = Tools_Widget.extractDouble(valueField, 100, 1, 10000);
				for(int i=0; i<sz; i++) {
					DelayTimeCurve model = listModel.curves.get(i);
					model.compute(currentModel, model.startX, model.startY, model.endX, model.endY, relativeRadio.isSelected(), slheight);
					listModel.plots.get(i).getCanvas().rebuild();
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		protected void calculateNext() {
			try {
				if(currentIndex < 0 || currentIndex > modelCombo.getSelectedIndex()) currentIndex =0;
				DelayTimeCurve model = listModel.curves.get(currentIndex);
				double slheight = Tools_Widget.extractDouble(valueField, 100, 1, 10000);
				model.compute(currentModel, eventHandler.startX, eventHandler.startY, eventHandler.endX, eventHandler.endY, relativeRadio.isSelected(), slheight);
				listModel.plots.get(currentIndex).getCanvas().rebuild();
				updateVisibleModels();
				currentIndex++;

				modelPanel.plot.getCanvas().repaint();
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		public void handleGenericObjectListener(Object source, Object ref) {
			try {
				if(source == nameList) {
					if(updating) return;
					loadSelectedModel();
				}
				if(source == eventHandler) {
					if(eventHandler.adjusting) return;
					if(eventHandler.selecting) return;
					calculateNext();
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		void loadSharedModel() {
			try {
				new ModelLoadDialog(null, S[25]);
				String path = SharedApplicationData.singleton().v;
				if(DelayTimeModel.exists(path)) {
					DelayTimeModel model = new DelayTimeModel(path);
					setCurrentModel(model);
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		protected void setCurrentModel(DelayTimeModel model) {
			try {
				if(model == currentModel) return;
				if(currentModel != null) currentModel.close();
				wizard = null;
				wizardContext = null;
				currentModel = model;
				treeModel = new DelayTimeTreeModel(currentModel);
				currentModel.setOption(0, true);
				currentModel.addListener(this);
				tree.setModel(treeModel);
				modelPanel.setModel(model);
				resultPanel.setModel(model);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		protected void createModel() {
			try {
				NewModelDialog dlg = new NewModelDialog();
				dlg.showDialog();
				if(dlg.isAccepted()) {
					DelayTimeModel model = new DelayTimeModel(dlg.getModelName());
					reloadModelNames();
					updating = true;
					nameList.setPreferredSelected(model.getName());
					updating = false;
					setCurrentModel(model);
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			
		}
		
		protected void updateVisibleModels() {
			try {
				ArrayList<DelayTimeCurve> list = new ArrayList();
				for(int i=0; i<=modelCombo.getSelectedIndex(); i++) {
					DelayTimeCurve m = listModel.curves.get(i);
					list.add(m);
				}
				modelPanel.setVisibleCurves(list);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			try {
				if(e.getSource() != modelCombo) return;
				currentIndex =0;
				listModel.setCurveCount(modelCombo.getSelectedIndex() + 1);
				updateVisibleModels();
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		
		protected DatabaseConnection getDataSource() {
			try {
				return RefractionContext.getInstance().getDatabase();
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
			return null;
		}

		@Override
		public void handleMessenger(Messenger.Message msg, Object source, Object o2) {
			try {
				if (msg == Messenger.Message.ProjectPolygonModified) {
					modelPanel.refresh();
					resultPanel.refresh();
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				if(newButton == e.getSource()) createModel();
				if(e.getSource() == aboutButton) showAsciiComponent();
				if(e.getSource() == showButton) runWizard();
				if(e.getSource() == clearButton) {
					RefractionContext.getInstance().getProjectPolygon().clear();
					RefractionContext.getInstance().update();
					Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
				}
			if(e.getSource() == enableCheckBox) listModel.setCurvesEnabled(enableCheckBox.isSelected());
			
			if(e.getSource() == renameButton) {
				RenameModelDialog dlg = new RenameModelDialog(currentModel);
				dlg.showDialog();
				if(dlg.isAccepted()) {
					String fName = dlg.getPrimaryName();
					String lName = dlg.getSecondaryName();
					currentModel.setNames(fName, lName);
				}
			}
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
			
	@Override
	public String getTitle() {
		return S[43];
	}

	@Override
	public String getDescription() {
		return S[23];
	}

	@Override
	public String getShortName() {
		return S[2];
	}

	@Override
	public boolean isAllowed() {
		return false;
	}

	protected JComponent createLeftComponent() {
		try {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(S[55], createTreePanel());
			tabs.addTab(S[35], createOrderPanel());
			return tabs;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	protected JComponent createRightComponent() {
		try {
			JTabbedPane tabs = new JTabbedPane();

			tabs.addTab(S[38], resultPanel);
			resultPanel.plot.getCanvas().initialize();

			listModel = new MultiModelPanel(4);
			tabs.addTab(S[29], listModel);
			
			return tabs;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	protected JComponent createParametersPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null), vPanel;
			typeGroup.add(elevationRadio);
			typeGroup.add(velocityRadio);
			typeGroup.add(fixedRadio);
			elevationRadio.setSelected(true);
			elevationRadio.addActionListener(this);
			velocityRadio.addActionListener(this);
			fixedRadio.addActionListener(this);
			
			GridLayoutWidget gPanel = panel.createGridLayoutWidget(3, S[44], 0);
			int idx = 0;
			gPanel.addSimple(idx++, elevationRadio, elevationValue);
			gPanel.addSimple(idx++, velocityRadio, velocityValue);
			gPanel.addSimple(idx++, fixedRadio, fixedValue);
			elevationValue.setEnabled(elevationRadio.isSelected());
			velocityValue.setEnabled(velocityRadio.isSelected());
			fixedValue.setEnabled(fixedRadio.isSelected());
			
			gPanel = panel.createGridLayoutWidget(0, S[37], 0);
			idx = 0;
			gPanel.addSimple(idx++, new JLabel(S[41]), depthField);
			gPanel.addSimple(idx++, new JLabel(S[28]), thicknessField);
			
			String txt = S[33];
			
			vPanel = panel.createVertical(0, S[22], 0);
			vPanel.addComponent(new JLabel(txt, JLabel.CENTER), 0);
			vPanel.addComponent(zeroMeanBox, 0);
			zeroMeanBox.setSelected(true);
			vPanel.addHorzPair(new JLabel(S[51]), 0, offsetField, 10);

			txt = S[8];
			vPanel = panel.createVertical(0, S[46], 0);
			vPanel.addComponent(new JLabel(txt, JLabel.CENTER), 0);
			vPanel.addComponent(tieBox, 0);
			tieBox.setSelected(false);
			vPanel.addHorzPair(new JLabel(S[0]), 0, tieValueField, 10);
			
			panel.addHorzPair(new JLabel(S[14]), 0, nameField, 10);
			panel.addComponent(saveCheckBox, 0);

				
			computeButton = panel.createButton(S[49], this, 0);
			panel.addComponent(statusLabel, 0);

			panel.addStretch(10);
			return panel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	protected JComponent createOrderPanel() {
		try {
			JPanel top = new JPanel();
			top.setLayout(new BorderLayout());
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			for(int i=1; i<=maxItems; i++) {
				String txt = Integer.toString(i) + S[17];
				modelCombo.addItem(txt);
			}
			modelCombo.setSelectedIndex(2);
			modelCombo.addItemListener(this);
			panel.addComponent(modelCombo, 0);
			panel.addComponent(enableCheckBox, 0);
			enableCheckBox.setSelected(true);
			enableCheckBox.addActionListener(this);
			
			GridLayoutWidget hPanel = panel.createGridLayoutWidget(3, S[1], 0);
			int idx = 0;
			hPanel.addSimple(idx++, absoluteRadio, relativeRadio);
			hPanel.addSimple(idx++, new JLabel(S[7]), valueField);
			
			radioGroup.add(absoluteRadio);
			radioGroup.add(relativeRadio);
			relativeRadio.setSelected(true);

			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			top.add(panel, S[9]);

			return top;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	protected JComponent createTreePanel() {
		try {
			JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null), hPanel;
			
			hPanel = panel.createHorizontal(0, S[39], 0);
			hPanel.addComponent(nameList, 10);
			nameList.listener().addListener(this);
			newButton = hPanel.createButton(S[45], this, 0);
			LinearLayoutWidget vPanel = LinearLayoutWidget.horz(0, null);
			
			aboutButton = vPanel.createButton(S[50], this, 1);
			showButton = vPanel.createButton(S[59], this, 1);
			
			renameButton = vPanel.createButton(S[5], this, 1);
			clearButton = vPanel.createButton(S[53], this, 0);
			
			panel.addComponent(vPanel, 0);

			JLabel label = new JLabel(S[57], JLabel.LEFT);
			label.setForeground(Color.blue);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			panel.addComponent(label, 0);

			label = new JLabel(S[19], JLabel.LEFT);
			label.setForeground(Color.blue);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			panel.addComponent(label, 0);
			
			DelayTimeModel model = new DelayTimeModel();
			DelayTimeTreeModel treeModel = new DelayTimeTreeModel(model);
			tree = new JTree();
			tree.setModel(treeModel);
			tree.addMouseListener(this);
			treeScroll = new JScrollPane(tree);
			panel.addComponent(treeScroll, 10);
			pane.setTopComponent(panel);
			
			pane.setBottomComponent(modelPanel);
			pane.setOneTouchExpandable(true);
			pane.setDividerLocation(0.5);
			
			modelPanel.plot.getCanvas().initialize();
			modelPanel.plot.getCanvas().setEventHandler(eventHandler);
			eventHandler.addListener(this);
			
			return pane;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	
	protected void reloadModelNames() {
		try {
			updating = true;
			ArrayList<String> names = DelayTimeModel.listNames();
			nameList.setStringArray(names);
			updating = false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void runWizard() {
		try {
			if(wizard == null) {
				wizardContext = new DelayTimeWizardContext(currentModel);

				ArrayList<WizardDialog.Page> pages = new ArrayList<WizardDialog.Page>();

				DelayTimeSolverPage p1 = new DelayTimeSolverPage(wizardContext);
				DelayTimeLayerPage p3 = new DelayTimeLayerPage(wizardContext);
				DelayTimeBasicPage p2 = new DelayTimeBasicPage(wizardContext);
				DelayTimeApplyPage p4 = new DelayTimeApplyPage(wizardContext);

				pages.add(new WizardDialog.Page(p1, S[4], S[12]));
				pages.add(new WizardDialog.Page(p3, S[52], S[62]));
				pages.add(new WizardDialog.Page(p2, S[30], S[40]));
				pages.add(new WizardDialog.Page(p4, S[47], S[21]));

				wizard = new WizardDialog(pages, S[24], 600, 550);
			}
			else {
				wizardContext.reset();
				wizardContext.reload();
			}

			wizard.showDialog();
			if(!wizard.accepted) return;

			wizardContext.apply();

			resultPanel.setModel(currentModel);
			modelPanel.setModel(currentModel);
			currentModel.setNames(wizardContext.name, wizardContext.name);

			RefractionContext.getInstance().getProject().getLog().addWithTime(S[32] + wizardContext.name);
			RefractionContext.getInstance().getProject().getLog().add(wizardContext.describeSolver());
			RefractionContext.getInstance().getProject().getLog().add(wizardContext.describeSettings());
			RefractionContext.getInstance().getProject().getLog().add(wizardContext.describePicks());

			if(wizardContext.smoothMode == DelayTimeSettings.SmoothMode.ZeroMean) {
				RefractionContext.getInstance().getProject().getLog().add(S[13]);
			}
			if(wizardContext.smoothMode == DelayTimeSettings.SmoothMode.TieToAnother) {
				RefractionContext.getInstance().getProject().getLog().add(S[58] + wizardContext.tieIndex);
			}

			RefractionContext.getInstance().getProject().getLog().save();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		try {
			Point pt = e.getLocationOnScreen();
			pt = e.getPoint();
			ModelParameter corr = null;
			TreePath path = tree.getClosestPathForLocation(pt.x, pt.y);
			Object node = path.getLastPathComponent();
			if(node == null) return;
			if(node instanceof ModelParameter) corr = (ModelParameter) node;
			if(node instanceof ModelParameterNode) {
				ModelParameterNode wrapper = (ModelParameterNode) node;
				corr = wrapper.getParameter();
			}
			if(corr == null) return;
			if(corr.getKind() != ParameterKind.Elevation && corr.getKind() != ParameterKind.Velocity) return;
			
			EditParameterDialog dlg = new EditParameterDialog(corr, currentModel);
			dlg.showDialog();
			if(dlg.isAccepted()) {
				double val = dlg.getValue();
				ModelLayer stat = corr.getLayer();
				ControlPoint cp = dlg.getControlPoint();
				currentModel.setValue(cp, stat, corr, val);
				resultPanel.plot.repaint();
				modelPanel.plot.repaint();
				recalculateAll();
				currentModel.save(currentModel.getName(), true);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void expandTree(Object e, String msg) {
		try {
			tree.setModel(treeModel);
			int sz = tree.getRowCount();
			for(int i=0; i<sz; i++) {
				tree.expandRow(i);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
