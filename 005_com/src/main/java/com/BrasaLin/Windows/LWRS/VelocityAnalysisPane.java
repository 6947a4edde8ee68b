package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QualityControl;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Seismic.SeismicModel;
import com.BrasaLin.Stack.Bin;
import com.BrasaLin.Stack.BinSet;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceResources;
import com.BrasaLin.Windows.Java2D.Paintables.BitmapPaintable;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BinSelectionHandler;
import com.BrasaLin.Windows.Refraction.Picking.PickStrings;
import com.BrasaLin.Windows.Shared.LabeledPanelStack;
import com.BrasaLin.Windows.Stack.StackPanel;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides the ProfileStack user interface
 */
@SuppressWarnings("serial")
public class VelocityAnalysisPane extends JSplitPane implements ItemListener, GenericObjectListener.Listener, Messenger.Listener, ActionListener, ChangeListener, FrameContent
	{

	/**
	 * String table
	 */
	private static final String[] STRINGS;

	static
		{
		String[] decoded= new String[38];
		int count= 0;
		String packed= "";
		int packedLength= "".length();
		char chunkLength= '\r';
		int position= -1;
		outer: while (true)
			{
			int key= 61;
			position++ ;
			String chunk= packed.substring(position, position + chunkLength);
			int mode= -1;
			while (true)
				{
				char[] chars= chunk.toCharArray();
				int charCount= chars.length;
				int chunkKey= key;
				int index= 0;
				while (true)
					{
					if (charCount <= index)
						{
						String value= new String(chars).intern();
						switch (mode)
							{
							case 0:
								decoded[count++ ]= value;
								if ((position+= chunkLength) < packedLength)
									{
									chunkLength= packed.charAt(position);
									break;
									}
								STRINGS= decoded;
								break outer;
							default:
								decoded[count++ ]= value;
								if ((position+= chunkLength) < packedLength)
									{
									chunkLength= packed.charAt(position);
									continue outer;
									}
								packed= "";
								packedLength= "".length();
								chunkLength= '\u0010';
								position= -1;
								break;
							}
						// Second table segment
						key= 57;
						position++ ;
						chunk= packed.substring(position, position + chunkLength);
						mode= 0;
						break;
						}
					int mask;
					switch (index % 7)
						{
						case 0:
							mask= 79;
							break;
						case 1:
							mask= 99;
							break;
						case 2:
							mask= 82;
							break;
						case 3:
							mask= 30;
							break;
						case 4:
							mask= 74;
							break;
						case 5:
							mask= 35;
							break;
						default:
							mask= 70;
							break;
						}
					chars[index]= (char) (chars[index] ^ (chunkKey ^ mask));
					index++ ;
					}
				}
			}
		}

	/**
	 * State shared with the gather panels
	 */
	protected ReadyState settings= new ReadyState();

	/**
	 * Stack panel on the left
	 */
	protected StackPanel stack;

	/**
	 * Container for the left-hand panels
	 */
	protected LabeledPanelStack container= new LabeledPanelStack();

	/**
	 * Widget used to specify input parameters for the computation
	 */
	protected SequenceResources sequenceWidget;

	/**
	 * Widget used to run the semblance computations via. command sequences
	 */
	protected EnsembleWorker_Sequence worker;

	/**
	 * Tabs for the semblance display and the constant velocity panels
	 */
	protected JTabbedPane tabs= new JTabbedPane();

	/**
	 * Required widget for user-specified time/velocity picks
	 */
	protected PickStrings pickControl;

	/**
	 * Wiget used to input the parameters for the stack
	 */
	protected GridLayoutWidget parameterGrid;

	// Stack parameters
	/**
	 * Control variables that define the search space for the ProfileStack
	 */
	protected JTextField firstVelocityField= new JTextField(STRINGS[12]), lastVelocityField= new JTextField(STRINGS[8]), velocityCountField= new JTextField(STRINGS[1]);

	/**
	 * Stack offset-restriction parameters
	 */
	protected JTextField startOffsetField= new JTextField(""), endOffsetField= new JTextField(STRINGS[35]), stretchField= new JTextField("");

	/**
	 * Time-restriction parameters
	 */
	protected JTextField firstTimeField= new JTextField(STRINGS[30]), lastTimeField= new JTextField(STRINGS[3]), sampleSpacingField= new JTextField(STRINGS[5]);

	/**
	 * Button that initiates the parameterized stack
	 */
	protected JButton runButton;

	/**
	 * First tab on the right
	 */
	protected ProfilePanel semblanceTab;

	/**
	 * Stacked semblance tab on the right
	 */
	protected StackedGatherPanel gatherTab;

	/**
	 * Individual gather tests
	 */
	protected ArrayList<GatherPanel> gatherTabs= new ArrayList<GatherPanel>();

	/**
	 * Compute button
	 */
	protected JButton computeButton;

	/**
	 * Display of semblance
	 */
	protected PlotPanel plotWidget;

	/**
	 * Status label for computation
	 */
	protected JLabel statusLabel= new JLabel("", JLabel.LEFT);

	/**
	 * Agent that handles bin selection from stack
	 */
	protected BinSelectionHandler pickHandler;

	/**
	 * State handed to the gather panels
	 */
	public static class ReadyState
		{
		private static boolean ready;

		static
			{
			if (ReadyState.needsInitialization())
				ReadyState.setReady(true);
			}

		public Ensemble ensemble;

		public static void setReady(boolean ready)
			{
			ReadyState.ready= ready;
			}

		public static boolean isReady()
			{
			return ready;
			}

		public static boolean needsInitialization()
			{
			return !ReadyState.isReady();
			}
		}

	/**
	 * Gets the seismic model of the stack panel
	 * 
	 * @return The model, or null on failure
	 */
	public SeismicModel getSeismicData()
		{
		try
			{
			return stack.getSeismicModel();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}

	/**
	 * Create the {@link VelocityAnalysisPane}
	 */
	public VelocityAnalysisPane()
		{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
			{
			this.setLeftComponent(this.createLeftPanel());
			this.setRightComponent(this.createRightPanel());
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * Creates the left sequence-analysis panel
	 * 
	 * @return The left panel
	 */
	protected JComponent createLeftPanel()
		{
		try
			{
			// Stack panel
			this.stack= new StackPanel(false, this, 0);
			this.container.addPanel(ButtonIcon.Profile, this.stack, STRINGS[15]);

			// Sequence-definition panel
			this.sequenceWidget= new SequenceResources(STRINGS[9] , EnsembleWorker_Sequence.SequenceType.Interactive);
			this.worker= this.sequenceWidget.getWorker();
			this.worker.addListener(this);
			this.container.addPanel(ButtonIcon.Diagram, createDiagramPanel(), STRINGS[31]);
			this.container.addPanel(ButtonIcon.Sequence, this.sequenceWidget, STRINGS[28]);

			// Time/velocity pick control panel
			this.pickControl= new PickStrings();
			this.container.addPanel(ButtonIcon.PickControl, this.pickControl, STRINGS[23]);

			return this.container;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}

	/**
	 * Creates the right-hand panel which displays constant velocity gathers and
	 * semblance
	 * 
	 * @return The panel
	 */
	protected JComponent createRightPanel()
		{
		try
			{
			// Tabs for profile displays.
			this.tabs.addChangeListener(this);

			// Tab 0
			// *****
			this.semblanceTab= new ProfilePanel(null);
			this.tabs.addTab(STRINGS[34], this.semblanceTab);

			// Tab 1 - Semblance plot with compute button
			// *****
			LinearLayoutWidget page1= LinearLayoutWidget.vert(3, null);

			LinearLayoutWidget row= page1.createHorizontal(3, null, 0);
			this.computeButton= row.createButton(STRINGS[10], this, 0);
			row.addComponent(this.statusLabel, 10);

			// Plot panel to hold semblance
			this.plotWidget= new PlotPanel(false);
			page1.addComponent(this.plotWidget, 10);

			this.tabs.addTab(STRINGS[29], page1);

			// Tab 2 - Stacked semblance
			// *****
			this.gatherTab= new StackedGatherPanel(this.settings, null, this.worker);
			this.tabs.addTab(STRINGS[13], this.gatherTab);

			// Tabs 3 to 5 - Individual gathers
			this.gatherTabs= new ArrayList<GatherPanel>();
			for (int i= 1; i <= 3; i++ )
				{
				GatherPanel gatherTab= new GatherPanel(this.settings, null, this.worker);
				this.gatherTabs.add(gatherTab);
				this.tabs.addTab(STRINGS[24] + Integer.toString(i), gatherTab);
				}

			return this.tabs;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}

	/**
	 * Creates a panel that holds all the main diagram
	 * 
	 * @return The diagram panel
	 */
	protected JComponent createDiagramPanel()
		{
		try
			{
			LinearLayoutWidget panel= LinearLayoutWidget.vert(4, null);

			panel.addComponent(this.createParameterGrid(), 0);

			JLabel warningLabel= new JLabel(STRINGS[21]);
			warningLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			warningLabel.setBackground(Color.yellow);
			panel.addComponent(warningLabel, 0);

			this.runButton= panel.createButton(STRINGS[33], this, 0);

			panel.addStretch(10);
			return panel;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}

	/**
	 * Generates the parameter grid
	 * 
	 * @return The grid
	 */
	protected JComponent createParameterGrid()
		{
		try
			{
			GridLayoutWidget g= new GridLayoutWidget(0, STRINGS[26] );
			int i= 0;

			g.addSimple(i++ , new JLabel(STRINGS[18]), this.firstVelocityField);
			g.addSimple(i++ , new JLabel(STRINGS[36]), this.lastVelocityField);
			g.addSimple(i++ , new JLabel(STRINGS[11]), this.velocityCountField);
			g.addSimple(i++ , new JLabel(STRINGS[20]), this.startOffsetField);
			g.addSimple(i++ , new JLabel(STRINGS[25]), this.endOffsetField);
			g.addSimple(i++ , new JLabel(STRINGS[37]), this.stretchField);
			g.addSimple(i++ , new JLabel(STRINGS[4]), this.sampleSpacingField);
			g.addSimple(i++ , new JLabel(STRINGS[27]), this.firstTimeField);
			g.addSimple(i++ , new JLabel(STRINGS[19]), this.lastTimeField);
			return g;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}

	/**
	 * Sets stack parameters from text input widgets
	 * 
	 * @param p
	 *            Profile stack parameters to be modified
	 */
	protected void applyParameters(StackParameters p)
		{
		try
			{
			p.automatic= false;

			// Time range
			double firstTime= Tools_Widget.extractDouble(this.firstTimeField, 0.0, 0.0, 25000.0);
			double lastTime= Tools_Widget.extractDouble(this.lastTimeField, 0.0, firstTime + 100.0, 30000.0);

			p.setTimeRange(firstTime, lastTime);

			// Velocity range
			double firstVelocity= Tools_Widget.extractDouble(this.firstVelocityField, 1000.0, 10.0, 25000.0);
			double lastVelocity= Tools_Widget.extractDouble(this.lastVelocityField, 7000.0, firstVelocity + 100.0, 30000.0);
			int velocityCount= Tools_Widget.extractInteger(this.velocityCountField, 50, 20, 200);

			p.setVelocityRange(firstVelocity, lastVelocity);
			p.setVelocityCount(velocityCount);

			// Offset range
			double closeOffset= Tools_Widget.extractDouble(this.startOffsetField, 100.0, 0.0, 3000.0);
			double farOffset= Tools_Widget.extractDouble(this.endOffsetField, 2000.0, closeOffset + 100.0, 100000.0);
			double lmo= Tools_Widget.extractDouble(this.stretchField, 8.0, 1.0, 32.0);

			p.setOffsetRange(closeOffset, farOffset);
			p.setMaxStretch(lmo);

			// Sampling rates
			double timeSpacing= Tools_Widget.extractDouble(this.sampleSpacingField, 25.0, 5.0, 200.0);
			p.setTimeSpacing(timeSpacing);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * Triggers when the tab index is changed
	 */
	@Override
	public void stateChanged(ChangeEvent e)
		{
		try
			{
			System.out.println(STRINGS[0] + this.tabs.getSelectedIndex());
			if (this.tabs.getSelectedIndex() == 1) this.computeSemblance();
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	/**
	 * Triggers when a button is pushed
	 */
	@Override
	public void actionPerformed(ActionEvent event)
		{
		try
			{
			if (event.getSource() == this.runButton)
				this.openQualityControl();
			else if (event.getSource() == this.computeButton) this.computeSemblance();
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * Computes the semblance on the semblance tab
	 */
	public void computeSemblance()
		{
		try
			{
			this.statusLabel.setText(" ");
			this.statusLabel.setForeground(Color.red);

			// Get the model of the stack panel
			SeismicModel model= this.getSeismicData();
			this.plotWidget.setTitle(STRINGS[16]);

			// Reset the plot canvas
			PlotCanvas canvas= this.plotWidget.getCanvas();
			canvas.reset();
			canvas.clearPaintables();
			canvas.clearHandlers();

			if (this.pickHandler == null)
				{
				this.pickHandler= new BinSelectionHandler(1);
				this.pickHandler.addListener(this);
				}

			if (model == null)
				this.statusLabel.setText(STRINGS[2]);
			else if (!model.getStatus().isValid())
				this.statusLabel.setText(STRINGS[14]);
			else if (model.getBins().getTraceCount() < 1)
				this.statusLabel.setText(STRINGS[17]);
			else
				{
				// Display semblance
				BitmapPaintable bitmap= model.getSemblanceBitmap();
				canvas.addPaintable(bitmap, -9999);
				canvas.addPaintable(model.getBins(), -9999);

				canvas.addHandler(this.pickHandler);
				}

			// Invert the axis and refresh
			canvas.getSettings().setAxisDirection(BlendSettings.AxisDirection.Inverted);
			canvas.refresh();
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * Selects the bin closest to the picked location on the ProfileStack
	 */
	protected void selectClosestTrace()
		{
		int i= ReadyState.needsInitialization() ? 1 : 0;
		try
			{
			// Get the gather model
			SeismicModel gather= this.getSeismicData();
			BinSet traces= gather.getBins();

			// Find closest bin, empty bins count as further away
			int bestCmp= this.pickHandler.selectedCmp;

			int match= 0, score= 100000;
			for (int n= 0; n < traces.size(); n++ )
				{
				Bin trace= traces.get(n);
				int diff= Math.abs(trace.cmp - bestCmp);
				if (i != 0) return;
				if (trace.getFold() < 1) diff+= 10;

				if (diff < score)
					{
					score= diff;
					match= n;
					}
				if (i != 0) break;
				}

			// Show the closest bin on the first tab
			this.semblanceTab.selectBin(match);
			this.tabs.setSelectedIndex(0);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * Runs quality control
	 */
	public void openQualityControl()
		{
		try
			{
			// Create the QC action
			QualityControl qc= new QualityControl();
			qc.model= this.getSeismicData();
			if (qc.model == null)
				{
				JOptionPane.showMessageDialog(null, STRINGS[22], "", JOptionPane.ERROR_MESSAGE);
				return;
				}
			else if (qc.model.getGatherCount() < 1)
				{
				JOptionPane.showMessageDialog(null, STRINGS[32], "", JOptionPane.ERROR_MESSAGE);
				return;
				}

			this.applyParameters(qc.parameters);
			this.worker.getParametersFromWidgets();
			qc.worker= this.worker;

			RefractionContext.getInstance().launch(qc);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * Refreshes all the display tabs
	 */
	public void refreshViews()
		{
		int i= ReadyState.needsInitialization() ? 1 : 0;
		try
			{
			this.semblanceTab.setModel(this.getSeismicData());
			this.gatherTab.setModel(this.getSeismicData());
			for (GatherPanel tab : this.gatherTabs)
				{
				tab.setModel(this.getSeismicData());
				if (i != 0) break;
				}
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * Methods called by various objects when they need to notify a listener
	 * about something
	 */
	@Override
	public void handleMessenger(Messenger.Message message, Object oldValue, Object newValue)
		{
		try
			{
			switch (message)
				{
				case ProfileSemblanceRecomputed:
					this.refreshViews();
					break;
				default:
					;
				}
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * Item events are ignored
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
		{
		}

	/**
	 * Called when a generic object is sent to this class by outside objects
	 */
	@Override
	public void handleGenericObjectListener(Object thrower, Object object)
		{
		try
			{
			if (thrower == this.pickHandler)
				this.selectClosestTrace();
			else if (thrower == this.stack)
				this.refreshViews();
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	@Override
	public String getTitle()
		{
		return STRINGS[7];
		}

	@Override
	public String getKey()
		{
		return STRINGS[9];
		}

	@Override
	public String getCategory()
		{
		return STRINGS[6];
		}

	@Override
	public boolean isStandalone()
		{
		return true;
		}
	}
