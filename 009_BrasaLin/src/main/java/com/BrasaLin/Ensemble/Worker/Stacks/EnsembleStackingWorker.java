package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.FrequencySpikeWorker;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.ParameterWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleStackingWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

	FrequencySpikeWorker qualityControl = new FrequencySpikeWorker();

	protected ArrayRenormalization noiseNormalizer = new ArrayRenormalization();

	protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();

	protected Ensemble			inputEnsemble = null;
	protected float[]			workBuffer = null;

	protected JTabbedPane		tabbedPane;

	protected JTextField		sectionEndField;
	protected JTextField		maxShiftField;

	protected JCheckBox			correlateCheck;

	protected JComboBox<String> 		stackSizeCombo;

	protected JCheckBox			enabledCheck;
	protected JTextField		sampleCountField;
	protected JTextField		thresholdField;

	protected JCheckBox			qcEnabledCheck;

	protected float				stepSize = 4;
	protected float				windowRange = 200;
	protected float				maxShift = 60;
	protected boolean			useShift = false;

	protected float[]			stackBuffer = new float[20];
	
	protected class TraceState
	{
		protected TraceState()
		{
			boolean s = TraceState.isUninitialized();

			this.valid = false;
			this.weight = 1;
			this.gain = 1;

			this.interpolator = new CubicTraceInterpolator();

			if (RefractionProject.activeProject() != null)
			{
				setInitialized(!s);
			}
		}

		// properties

		public boolean		valid;

		public float		sampleInterval;
		public float		firstCoord;

		public float		noiseLevel;
		public float		scale;
		public float		weight;
		public float		gain;

		public CubicTraceInterpolator interpolator;

		public float[]		stackedSamples;

		private static boolean initialized = false;
		
		static public void setInitialized(boolean value)
		{
			initialized = value;
		}
		
		static public boolean isInitialized()
		{
			return initialized;
		}
		
		static public boolean isUninitialized()
		{
			if (!isInitialized()) return true;
			return false;
		}
		static {
			if (TraceState.isInitialized())
			{
				TraceState.setInitialized(true);
			}
		}
	};

	public EnsembleStackingWorker()
	{
		try {
			this.enabled = true;
			this.label = lookupStrings[8];
			this.shortName = lookupStrings[45];
			this.longName = lookupStrings[14];
			this.visible = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return;
		}
	}

	@Override
	public String uniqueID() {
		return lookupStrings[0];
	}

	// GenericObjectListener callback

	public void handleGenericObjectListener(Object source, Object arg) {
		try {
			broadcast(this, lookupStrings[22]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// widget change notifications

	public void handleParameterWidgetChanged(Object source)
	{
		try {
			this.saveParameters(true /*save & broadcast to listeners*/);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try {
			if (this.tabbedPane == null) return;

			this.saveParameters(false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		boolean s = TraceState.isUninitialized();
		try {
			if (this.tabbedPane == null)
			{
				this.tabbedPane = new JTabbedPane();

				RefractionProject project = RefractionProject.getInstance();
				project.prepare();
				int idx;
				// first tab: parameter widgets and stack size

				{
					int stackSize;
					int selectedIndex;
					LinearLayoutWidget panel1 = LinearLayoutWidget.vert(0, null);
					LinearLayoutWidget panel2;

					panel1.addComponent(new ParameterWidget(lookupStrings[15], 0, topStatusPanel, this, lookupStrings[58], lookupStrings[34], lookupStrings[32], lookupStrings[6]), 0);
					panel1.addComponent(new ParameterWidget(lookupStrings[51], 0, topStatusPanel, this, lookupStrings[52], lookupStrings[29], lookupStrings[32], lookupStrings[37]), 0);

					panel2 = panel1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, lookupStrings[7], 0);

					stackSize = topStatusPanel.int_get(lookupStrings[5], 3);
					selectedIndex = stackSize / 2 - 1;
					this.stackSizeCombo = new JComboBox<String>();
					for (idx = 1; idx < 11; idx++)
					{
						try {
							this.stackSizeCombo.addItem(String.format(lookupStrings[33], 1 + 2 * idx, idx));
							
							if (!s) break;
						} catch (Exception ex) {
							throw wrapException(ex);
						}						
					}

					this.stackSizeCombo.setSelectedIndex(selectedIndex);
					this.stackSizeCombo.addItemListener(this);
					panel2.addComponent(this.stackSizeCombo, 0);

					panel1.addStretch(10);
					this.tabbedPane.addTab(lookupStrings[19], panel1);
				}

				// second tab: amplitude renormalization and header weighting

				{
					LinearLayoutWidget panel1 = LinearLayoutWidget.vert(0, null);
					LinearLayoutWidget panel2;
					double threshold;
					int sampleCount;

					panel2 = panel1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, lookupStrings[26], 0);

					threshold = topStatusPanel.double_get(lookupStrings[57], 0.03);
					threshold = Math.max(0.01, threshold);
					threshold = Math.min(1.0, threshold);
					this.thresholdField = new JTextField(Double.toString(threshold));
					this.thresholdField.addActionListener(this);

					sampleCount = topStatusPanel.int_get(lookupStrings[44], 20);
					sampleCount = Math.max(5, sampleCount);
					sampleCount = Math.min(500, sampleCount);
					this.sampleCountField = new JTextField(Integer.toString(sampleCount));
					this.sampleCountField.addActionListener(this);

					this.enabledCheck = new JCheckBox(lookupStrings[53]);
					this.enabledCheck.addActionListener(this);
					this.enabledCheck.setSelected(topStatusPanel.bool_get(lookupStrings[30], false));
					panel2.addComponent(this.enabledCheck, 0);

					panel2.createGapLabel(10);
					panel2.addComponent(new JLabel(lookupStrings[41]), 0);
					panel2.addComponent(this.sampleCountField, 0);

					panel2.createGapLabel(10);
					panel2.addComponent(new JLabel(lookupStrings[54]), 0);
					panel2.addComponent(this.thresholdField, 0);

					panel2 = panel1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, lookupStrings[16], 0);

					this.qcEnabledCheck = new JCheckBox(lookupStrings[38]);
					this.qcEnabledCheck.addActionListener(this);
					this.qcEnabledCheck.setSelected(topStatusPanel.bool_get(lookupStrings[50], false));
					panel2.addComponent(this.qcEnabledCheck, 0);

					panel1.addStretch(10);
					this.tabbedPane.addTab(lookupStrings[30], panel1);

				}

				// third tab: correlation shift

				{
					int i;
					double maxShiftValue;
					double sectionEnd;
					LinearLayoutWidget panel1;
					JLabel headerLabel;
					GridLayoutWidget grid;

					maxShiftValue = topStatusPanel.double_get(lookupStrings[13], 60.0);
					sectionEnd = topStatusPanel.double_get(lookupStrings[23], 300);

					this.maxShiftField = new JTextField(Double.toString(maxShiftValue));
					this.maxShiftField.addActionListener(this);

					this.sectionEndField = new JTextField(Double.toString(sectionEnd));
					this.sectionEndField.addActionListener(this);

					panel1 = LinearLayoutWidget.vert(0, null);

					headerLabel = new JLabel(lookupStrings[36]);
					headerLabel.setForeground(Color.red);
					headerLabel.setBorder(BorderFactory.createRaisedBevelBorder());
					panel1.addComponent(headerLabel, 0);

					this.correlateCheck = new JCheckBox(lookupStrings[20]);
					this.correlateCheck.addActionListener(this);
					this.correlateCheck.setSelected(topStatusPanel.bool_get(lookupStrings[35], false));
					panel1.addComponent(this.correlateCheck, 0);

					grid = panel1.createGridLayoutWidget(3, 0);

					i = 0;
					grid.addSimple(i++, new JLabel(lookupStrings[11]), this.sectionEndField);
					grid.addSimple(i++, new JLabel(lookupStrings[39]), this.maxShiftField);
					
					panel1.addStretch(10);
					this.tabbedPane.addTab(lookupStrings[25], panel1);
				}

				Tools_FontChanger.changeSizeOfFont(this.tabbedPane, -2, null, true);
			}

			return this.tabbedPane;
		} catch (Exception ex) {
		
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// utility

	protected void saveParameters(boolean broadcastChange)
	{
		try {
			int stackSize;
			boolean enabled;
			double threshold;
			int sampleCount;
			boolean qcEnabled;
			double sectionEnd;
			double maxShiftValue;

			stackSize = 3 + 2 * this.stackSizeCombo.getSelectedIndex();
			topStatusPanel.int_put(lookupStrings[9], stackSize);

			enabled = this.enabledCheck.isSelected();
			topStatusPanel.bool_put(lookupStrings[2], enabled);

			threshold = Tools_Widget.extractDouble(this.thresholdField, 0.03 /*default*/, 0.01 /*min*/, 1.0 /*max*/);
			topStatusPanel.double_put(lookupStrings[21], threshold);

			sampleCount = Tools_Widget.extractInteger(this.sampleCountField, 20 /*default*/, 10 /*min*/, 1000 /*max*/);
			topStatusPanel.int_put(lookupStrings[46], sampleCount);

			qcEnabled = this.qcEnabledCheck.isSelected();
			topStatusPanel.bool_put(lookupStrings[56], qcEnabled);

			sectionEnd = Tools_Widget.extractDouble(this.sectionEndField, 300 /*default*/, 50 /*min*/, 500 /*max*/);
			topStatusPanel.double_put(lookupStrings[1], sectionEnd);

			maxShiftValue = Tools_Widget.extractDouble(this.maxShiftField, 50 /*default*/, 20 /*min*/, 500 /*max*/);
			topStatusPanel.double_put(lookupStrings[55], maxShiftValue);
			topStatusPanel.bool_put(lookupStrings[17], this.correlateCheck.isSelected());

			if (broadcastChange)
				broadcast(this, lookupStrings[48]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return;
		}
	}

	@Override
	public String getColumnName()
	{
		try {
			return lookupStrings[10] + topStatusPanel.string_get(lookupStrings[42], "");
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return "";
	}

	// ItemListener

	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try {
			this.saveParameters(true /*save & broadcast to listeners*/);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// Java ActionListener

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try {
			this.saveParameters(true /*save & broadcast to listeners*/);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// correlation

	protected float computeBestLag(TraceState reference, TraceState other)
	{
		boolean initialized;

		initialized = TraceState.isInitialized();
		float bestLag = 0;
		float bestSum = 0;
		try {
			if (!reference.interpolator.inputValid()) return 0;
			if (!other.interpolator.inputValid()) return 0;

			for (float lag1 = -this.maxShift; lag1 <= this.maxShift; lag1 += 1.0F)
			{
				float start;
				float sam = 0;
				if (initialized) return -this.windowRange;
				for (start = -this.windowRange; start < this.windowRange; start += 4.0F)
				{
					float value = reference.interpolator.interpolate(start) * other.interpolator.interpolate(start + lag1);

					sam += value;

					try {
						if (initialized) break;
					} catch (Exception ex) {
						throw wrapException(ex);
					}
				}

				if (sam > bestSum)
				{
					bestSum = sam;
					bestLag = lag1;
				}
				if (initialized) return bestLag;
			}

			return bestLag;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return 0.0F;
		}
	}

	// main processing

	protected void syncStates(Ensemble ensemble)
	{
		int i = 0;
		boolean initialized;

		initialized = TraceState.isInitialized();
		try {
			for (i = 0; i < ensemble.traceCount(); i++)
			{
				ensemble.trace(i);
				TraceState s = this.traceStates.get(i);

				try {
					if (initialized) break;
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return;
		}
	}

	protected void prepareTraceInputs(Ensemble ensemble)
	{
		int i = 0;
		int enabledIdx = -9999;
		boolean qcEnabled;
		boolean enabled;
		double threshold;
		int sampleCount;
		int stackSize;
		boolean initialized = TraceState.isInitialized();

		try {
			qcEnabled = topStatusPanel.bool_get(lookupStrings[50], false);
			if (qcEnabled)
			{
				this.qualityControl.performWork(ensemble);
				enabledIdx = ensemble.dictionary().getEntryIndex(lookupStrings[43], lookupStrings[18]);
			}

			enabled = topStatusPanel.bool_get(lookupStrings[30], false);

			threshold = topStatusPanel.double_get(lookupStrings[57], 0.03);
			threshold = Math.max(0.01, threshold);
			threshold = Math.min(1.0, threshold);

			sampleCount = topStatusPanel.int_get(lookupStrings[44], 20);
			sampleCount = Math.max(5, sampleCount);
			sampleCount = Math.min(500, sampleCount);

			stackSize = 1 + 2 * (int) (this.windowRange / this.stepSize);
			try 
			{
			for (i = 0; i < ensemble.traceCount(); i++)
			{
				TraceState s2;
				EnsembleTrace trace;
				
				if (this.traceStates.size() <= i)
					this.traceStates.add(new TraceState());

				trace = ensemble.trace(i);
				s2 = this.traceStates.get(i);

				FloatArrayWrapper data = trace.data();

				s2.valid = false;
				s2.sampleInterval = data.getSampleInterval();
				s2.firstCoord = data.getFirstSampleCoord_WithShifts();
				s2.noiseLevel = 1;
				s2.scale = 1;
				s2.weight = 1;
				s2.gain = 1;

				if (initialized) break;
				if (s2.stackedSamples == null) s2.stackedSamples = new float[stackSize];
				if (s2.stackedSamples.length != stackSize) s2.stackedSamples = new float[stackSize];

				if (data.length() <= 10) continue;
				if (!trace.traceOkay()) continue;

				s2.valid = true;

				if (this.stackBuffer.length <= data.length()) this.stackBuffer = new float[100 + data.length()];

				data.copyToArray(this.stackBuffer);
				s2.noiseLevel = (float) (100 * this.noiseNormalizer.computeNoiseLevel(this.stackBuffer, sampleCount));
				s2.scale = 100 / ((float) threshold + s2.noiseLevel);

				if (qcEnabled)
				{
					float tmp = trace.header().getFloat(enabledIdx);

					s2.weight = (float) (1.0F / (1.0e-4F + tmp * tmp));
					s2.gain = s2.gain * s2.weight;
				}

				if (enabled)
					s2.gain = s2.gain * s2.scale;

				for (int j = 0; j < this.stackBuffer.length; j++)
					this.stackBuffer[j] = this.stackBuffer[j] * s2.gain;
				
				s2.interpolator.prepareInput(this.stackBuffer, s2.firstCoord, s2.sampleInterval);

				for (int j = 0; j < stackSize; j++)
				{
					float start;

					start = -this.windowRange + j * this.stepSize;
					try {
						s2.stackedSamples[j] = s2.interpolator.interpolate(start);
					} catch (Exception ex) {
						throw wrapException(ex);
					}
					
					try {
						if (initialized) break;
					} catch (Exception ex) {
						throw wrapException(ex);
					}
				}
				
				if (initialized) break;
			}
			} catch (Exception ex)
				{ throw wrapException(ex);
				}

		} catch (Exception ex) 
			{
			ExceptionMonitor.add(ex);
			return;
			}
	}

	protected void stackTraces(Ensemble ensemble)
	{
		int i = 0;
		boolean uninitialized;

		uninitialized = TraceState.isUninitialized();
		try {
			int stackSize = topStatusPanel.int_get(lookupStrings[5], 3);
			int halfWidth = stackSize / 2;
			halfWidth = Math.max(1, halfWidth);
			halfWidth = Math.min(10, halfWidth);
			float[] sums = new float[10];

			for (i = 0; i < ensemble.traceCount(); i++)
			{
				TraceState s2 = this.traceStates.get(i);
				EnsembleTrace trace = ensemble.trace(i);
				FloatArrayWrapper data = trace.data();
				try {
					if (!uninitialized) break;
				} catch (Exception ex) {
					throw wrapException(ex);
				}
				
				if (!s2.interpolator.inputValid()) continue;

				if (data.length() <= 10) continue;

				if (sums.length != data.length()) sums = new float[data.length()];

				for (int k = 0; k < sums.length; k++)
					sums[k] = 0;

				float firstCoord = data.getFirstSampleCoord_WithShifts();
				float interval = data.getSampleInterval();

				// number of neighbouring traces that went into the sum
				stackSize = 0;

				int neighbor = 0;
				for (neighbor = i - halfWidth; neighbor <= i + halfWidth; neighbor++)
				{
					try {
						if (!uninitialized) break;
					} catch (Exception ex) {
						throw wrapException(ex);
					}
					
					if ((neighbor < 0) || (neighbor >= ensemble.traceCount())) continue;

					TraceState other = this.traceStates.get(neighbor);

					if (!other.valid) continue;
					if (!other.interpolator.inputValid()) continue;

					stackSize++;

					float lag = 0;

					if (this.useShift) lag = this.computeBestLag(s2, other);

					float coord = firstCoord;
					for (int k = 0; k < sums.length; k++)
					{
						float value = other.interpolator.interpolate(coord + lag);
						sums[k] += value;
						coord += interval;
					}
				}

				if (stackSize < 2)
					continue;

				float norm = 1.0F / stackSize;
				for (int k = 0; k < sums.length; k++)
					sums[k] = sums[k] * norm;

				data.insertArray(sums, sums.length);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return;
		}
	}

	protected void work(Ensemble ensemble) throws Exception
	{
		boolean initialized;
		initialized = TraceState.isInitialized();
		try {
			this.inputEnsemble = ensemble;

			topStatusPanel.int_get(lookupStrings[5], 3);
			this.useShift = topStatusPanel.bool_get(lookupStrings[35], false);
			this.windowRange = (float) topStatusPanel.double_get(lookupStrings[23], 300);
			this.maxShift = (float) topStatusPanel.double_get(lookupStrings[13], 50);

			String sortField = topStatusPanel.string_get(lookupStrings[40], lookupStrings[3]);
			String sortOption = topStatusPanel.string_get(lookupStrings[28], lookupStrings[4]);

			String groupField = topStatusPanel.string_get(lookupStrings[12], lookupStrings[32]);
			String groupOption = topStatusPanel.string_get(lookupStrings[27], lookupStrings[24]);
			EnsembleGroupManager groupManager = new EnsembleGroupManager();
			groupManager.setParentEnsemble(this.inputEnsemble);
			groupManager.prepareGroupsBasedOnInteger(groupField, groupOption);
			 int groupIndex = 0;
			 do {
				if (groupIndex >= groupManager.groups.size())
					return;

				Ensemble group = ((EnsembleGroupManager.GroupInfo) groupManager.groups.get(groupIndex)).ensemble;
				try {
					group.sortInt(0, sortField, sortOption, lookupStrings[32],
							lookupStrings[49]);
					if (initialized)
						break;
				} catch (Exception ex) {
					throw wrapException(ex);
				}

				if (group.traceCount() >= 5)
				{
					this.prepareTraceInputs(group);
					this.stackTraces(group);
				}
				groupIndex ++; 
			} while (!initialized);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.bottomStatusPanel = false;
			this.sectionPlot = ex.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index) throws Exception {
		try {
			if (index != 0)
				return false;

			return (this.inputEnsemble != null);
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	public String outputName(int index) throws Exception {
		try {
			if (index == 0)
				return lookupStrings[47];

			return lookupStrings[31];
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if (index == 0)
				return this.inputEnsemble;

			return null;
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	private static Exception wrapException(Exception ex) { return ex; }

	private static final String[] lookupStrings;
	static {
		String[] strs = new String[59];
		int cnt = 0;
		
		String str = "";
		int k = str.length();
		char sizeChar = '\u001b';
		int key = 28;
		boolean secondPart = false;
		char tmpChar;
		
		for (int i=-1;;) {
			i++;
			String substr = str.substring(i, i+sizeChar);
			char[] chrs = substr.toCharArray();
			for (int j = 0; j < chrs.length; j++) {
				switch (j%7) {
					case 0: 
						tmpChar = '\u003a'; break;
					case 1: 
						tmpChar = '\u0011'; break;
					case 2: 
						tmpChar = '\u006f'; break;
					case 3: 
						tmpChar = '\u0041'; break;
					case 4: 
						tmpChar = '\u004f'; break;
					case 5: 
						tmpChar = '\u0048'; break;
					default: 
						tmpChar = '\u007e'; break;
				}
				chrs[j] ^= (key ^ tmpChar);
			}
			String full = new String(chrs).intern();
			strs[cnt++] = full;
			
			// check exit condition
			i += sizeChar;
			if (i < k) {
				// the next character gives the length of the following string
				sizeChar = (char) str.charAt(i);
				continue;
			}
			
			if (secondPart)
				break;

			// switch to the second encoded block
			str = "";
			k = str.length();
			sizeChar = '\u000b';
			i = -1;
			key = 106;
			secondPart = true;
		}
		lookupStrings = strs;
	}
}
