package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.ProfileSemblanceAction;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Stack.SemblanceParameters;
import com.BrasaLin.Stack.GatherList;
import com.BrasaLin.Stack.Gather;
import com.BrasaLin.Tools.PanelKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableSemblance;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Refraction.Picking.PickControl;
import com.BrasaLin.Windows.Shared.TabbedComponentPanel;
import com.BrasaLin.Windows.Stack.ProcessState;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SemblancePanel extends JSplitPane implements ItemListener, GenericObjectListener.Listener, Messenger.Listener, ActionListener, ChangeListener, ApplicationFrameHooks
	{
	public static class SharedState { public Ensemble ensemble; }
	protected SharedState context = new SharedState();
	protected ProcessState stackPanel;
	protected TabbedComponentPanel toolPanel = new TabbedComponentPanel();
	protected SequenceWidget sequencePanel;
	protected EnsembleWorker_Sequence worker;

	protected JTabbedPane tabs = new JTabbedPane();

	// diagram pane widgets
	protected PickControl pickControl;
	protected GridLayoutWidget parameterGrid;
	protected JTextField minVelocityField = new JTextField(strings[15]);
	protected JTextField maxVelocityField = new JTextField(strings[31]);
	protected JTextField velocityStepsField = new JTextField(strings[37]);
	protected JTextField minTimeField = new JTextField("");
	protected JTextField maxTimeField = new JTextField(strings[29]);
	protected JTextField foldField = new JTextField("");
	protected JTextField minOffsetField = new JTextField(strings[19]);
	protected JTextField maxOffsetField = new JTextField(strings[1]);
	protected JTextField spacingField = new JTextField(strings[26]);
	protected JButton runButton;

	protected VelocityPanel velocityPanel;

	protected SectionPanel sectionPanel;
	protected ArrayList<VelocityTab> panels = new ArrayList<VelocityTab>();
	
	protected JButton computeButton;
	protected CanvasHolder viewer;
	protected JLabel statusLabel = new JLabel("", SwingConstants.LEFT); // status/error
	protected ClickHandler pickHandler; // mouse click handler

	public SeismicLine getDataset()
		{
		try	{
			SeismicLine r = stackPanel.getSeismicLine();
			return r;
			}
		catch (Exception e)	{ e.printStackTrace(); return null; }
		}
	
	public SemblancePanel()
		{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try	{
			setLeftComponent(createLeftPanel());
			setRightComponent(createRightPanel());	
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}
	
	protected JComponent createLeftPanel()
		{
		try	{
			stackPanel = new ProcessState(false, this, 0);
			toolPanel.addPanel(PanelKind.Profile, stackPanel, strings[16]);
			
			sequencePanel = new SequenceWidget(strings[12], EnsembleWorker_Sequence.SequenceType.Interactive);
			worker = sequencePanel.createWorker();
			worker.addListener(this);			
			toolPanel.addPanel(PanelKind.Diagram, createDiagramPanel(), strings[11]);
			toolPanel.addPanel(PanelKind.Sequence, sequencePanel, strings[5]);
			pickControl = new PickControl();
			toolPanel.addPanel(PanelKind.PickControl, pickControl, strings[8]);
			return toolPanel;
			}
		catch (Exception e) { ExceptionMonitor.add(e); return null;}
		}
	
	protected JComponent createRightPanel()
		{
		try	{
			tabs.addChangeListener(this);
			{	velocityPanel = new VelocityPanel(null);
				tabs.addTab(strings[7], velocityPanel);
				}
		
			{	LinearLayoutWidget p = LinearLayoutWidget.vert(3, null);
				LinearLayoutWidget q = p.createHorizontal(3, null, 0);
				computeButton = q.createButton(strings[4], this, 0);
				q.addComponent(statusLabel, 10);
				viewer = new CanvasHolder(false);
				p.addComponent(viewer, 10);
				tabs.addTab(strings[3], p);
				}

			sectionPanel = new SectionPanel(context, null, worker);
			tabs.addTab(strings[10], sectionPanel);
			panels = new ArrayList<VelocityTab>();
			// create and add three velocity panels
			for (int i=1; i<=3; i++)
				{
				VelocityTab ma = new VelocityTab(context, null, worker);
				panels.add(ma);
				tabs.addTab(strings[6] + Integer.toString(i), ma);
				}
	
			return tabs;
			}
		catch (Exception e)	{ ExceptionMonitor.add(e); return null; }
		}
	
	protected JComponent createDiagramPanel()
		{
		try	{
			LinearLayoutWidget p = LinearLayoutWidget.vert(4, null);
			
			p.addComponent(createParameterPanel(), 0);

			{	JLabel l = new JLabel(strings[2]);
				l.setBorder(BorderFactory.createRaisedBevelBorder());
				l.setBackground(Color.yellow);
				p.addComponent(l, 0);
				}

			runButton = p.createButton(strings[21], this, 0);

			p.addStretch(10);
			return p;
			}
		catch (Exception e) { ExceptionMonitor.add(e); return null; }
		}
		
	protected JComponent createParameterPanel()
		{
		try	{
			GridLayoutWidget grid = new GridLayoutWidget(0, strings[33]);
			int k = 0;
			grid.addSimple(k++, new JLabel(strings[30]), minVelocityField);
			grid.addSimple(k++, new JLabel(strings[13]), maxVelocityField);
			grid.addSimple(k++, new JLabel(strings[9]), velocityStepsField);
			grid.addSimple(k++, new JLabel(strings[22]), minTimeField);
			grid.addSimple(k++, new JLabel(strings[14]), maxTimeField);
			grid.addSimple(k++, new JLabel(strings[17]), foldField);
			grid.addSimple(k++, new JLabel(strings[25]), spacingField);
			grid.addSimple(k++, new JLabel(strings[24]), minOffsetField);
			grid.addSimple(k++, new JLabel(strings[36]), maxOffsetField);
			return grid;
			}
		catch (Exception e) { ExceptionMonitor.add(e); return null; }
		}	
	
	protected void applyParameters(SemblanceParameters p)
		{
		try	{
			p.parametersDirty = false;

			double minOffset = Tools_Widget.extractDouble(minOffsetField, 0., 0., 25000.);
			double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 0., minOffset + 100., 30000.);
			p.setOffsetRange(minOffset, maxOffset);
			
			double minVelocity = Tools_Widget.extractDouble(minVelocityField, 1000., 10., 25000.);
			double maxVelocity = Tools_Widget.extractDouble(maxVelocityField, 7000., minVelocity + 100., 30000.);
			int velocitySteps = Tools_Widget.extractInteger(velocityStepsField, 50, 20, 200);
			p.setVelocityRange(minVelocity, maxVelocity);
			p.setVelocitySteps(velocitySteps);

			double minTime = Tools_Widget.extractDouble(minTimeField, 100., 0., 3000.);
			double maxTime = Tools_Widget.extractDouble(maxTimeField, 2000., minTime + 100., 100000.);
			double fold = Tools_Widget.extractDouble(foldField, 8., 1., 32.);
			p.setTimeRange(minTime, maxTime);
			p.setFold(fold);
			
			double spacing = Tools_Widget.extractDouble(spacingField, 25., 5., 200.);
			p.setSpacing(spacing);
			}
		catch (Exception e)	{ ExceptionMonitor.add(e); }
		}
	
	// callback for tab changes
	@Override
	public void stateChanged(ChangeEvent e)
		{
		try	{
			System.out.println(strings[23] + tabs.getSelectedIndex());
			if (tabs.getSelectedIndex() == 1)
				computeSemblance();
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	// callback for button presses
	@Override
	public void actionPerformed(ActionEvent e)
		{
		try	{
			if (e.getSource() == runButton)
				submitQcAction();
			else if (e.getSource() == computeButton)
				computeSemblance();
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
		
	public void computeSemblance()
		{
		try	{
			statusLabel.setText(" ");
			statusLabel.setForeground(Color.red);

			SeismicLine line = getDataset();
			
			viewer.setTitle(strings[35]);
			CanvasWidget cv = viewer.getCanvas();
			cv.reset();
			cv.clearPaintables();
			cv.clearHandlers();

			if (pickHandler == null)
				{
				pickHandler = new ClickHandler(1);
				pickHandler.addListener(this);
				}
		
			if (line == null)
				statusLabel.setText(strings[0]);
			else if (!line.getHeaderStore().isValid())
				statusLabel.setText(strings[20]);
			else if (line.getStack().count() < 1)
				statusLabel.setText(strings[18]);
			else
				{ // then everything is ready
				PaintableSemblance p = line.buildStackGrid();
				cv.addPaintable(p, -9999);
				cv.addStack(line.getStack(), -9999);
				cv.addHandler(pickHandler);
				}

			cv.getAxisSettings().setDirection(AxisSettings.AxisDirection.Inverted);
			cv.redraw();
			
			}
		catch (Exception e) { ExceptionMonitor.add(e); }	
		}

	protected void selectClosestSemblance()
		{
		try	{
			GatherList stack = getDataset().getStack();
			int k = pickHandler.position, bestIndex = 0, approxMissingPenalty = 10,
					bestScore = 100000;
			for (int i=0; i<stack.size(); i++)
				{
				Gather tga = stack.getGather(i);
				int score = Math.abs(tga.offset - k);
				// no traces in offset slot
				if (tga.getTraceCount() < 1) score += approxMissingPenalty;

				if (score < bestScore) { bestIndex = i; bestScore = score; }
				}
			velocityPanel.selectIndex(bestIndex);
			tabs.setSelectedIndex(0);
			}
		catch (Exception e) { ExceptionMonitor.add(e); }	
		}

	public void submitQcAction()
		{
		try	{
			ProfileSemblanceAction action = new ProfileSemblanceAction();
			action.seismic = getDataset();
			if (action.seismic == null)
				JOptionPane.showMessageDialog(null, strings[28], "", JOptionPane.ERROR_MESSAGE);
			else if (action.seismic.getPointCount() < 1)
				JOptionPane.showMessageDialog(null, strings[32], "", JOptionPane.ERROR_MESSAGE);
			else	{
				applyParameters(action.stackProcessor);
				worker.getParametersFromWidgets();
				action.worker = worker;
				RefractionContext.getInstance().submit(action);
				}
			}
		catch (Exception e) { ExceptionMonitor.add(e); }	
		}
	
	public void refreshViews()
		{
		try	{
			velocityPanel.setDataset(getDataset());
			sectionPanel.setDataset(getDataset());
			for (VelocityTab ma : panels)
				ma.setDataset(getDataset());
			}
		catch (Exception e) { ExceptionMonitor.add(e); }		
		}
	
	public void handleMessenger(Messenger.Message m, Object a, Object b)
		{
		try	{
			switch (m)
				{
				case ProfileSemblanceRecomputed:
					refreshViews(); break;
				}
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}
	
	@Override
	public String getFrameTitle() { return strings[27]; }
	@Override
	public String getFrameHelp() { return strings[34]; }
	@Override
	public String getFrameTooltip() { return strings[34]; }
	@Override
	public boolean isFrameAvailable() { return true; }
	
	@Override
	public void itemStateChanged(ItemEvent e) {}

	// callback for pick selection
	public void handleGenericObjectListener(Object a, Object b)
		{
		try	{
			if ((a == pickHandler))
				selectClosestSemblance();
			else if (a == stackPanel)
				refreshViews();
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}

	private final static String[] strings;

	// decodes the string table
	static {
		String[] decoded = new String[38];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0014';
		int position = -1;
		outer: while (true)
			{
			int key = 118;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
				{
				int state = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
					{
					if (charCount <= index)
						{
						String value = new String(chars).intern();
						switch (state)
							{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength)
									{
									chunkLength = packed.charAt(position);
									break;
									}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength)
									{
									chunkLength = packed.charAt(position);
									continue outer;
									}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u000e';
								position = -1;
								break;
							}
						key = 84;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						pass = 0;
						break;
						}
					int mask;
					switch (index % 7)
						{
						case 0: mask = 45; break;
						case 1: mask = 63; break;
						case 2: mask = 58; break;
						case 3: mask = 15; break;
						case 4: mask = 83; break;
						case 5: mask = 64; break;
						default: mask = 102; break;
						}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
					}
				}
			}
		}
	
	}
