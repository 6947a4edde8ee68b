package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.QualityControlWorker;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class AlignedStackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

	public AlignedStackWorker() { super();
	
		try {
			category = stringTable[27];
			title = stringTable[41];  
			available = true;
			active = true;
			launch =  stringTable[38];
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}  
	
	protected class StackTraceState {
		
		public boolean usable;
		public float sampleInterval;
		public float firstSampleCoord;
		public float noiseLevel;
		public float sensitivity;
		public float headerWeight;
		public float gain;
		public CubicTraceInterpolator interpolator;
		public float [] interpolatedSamples;
		
		private static String [] sharedStrings;
		static {
			if (getSharedStrings() != null)
				setSharedStrings(new String [5]);		
		}
		
		public static void setSharedStrings (String [] strings) {
			sharedStrings = strings;
		}
		
		public static String [] getSharedStrings () {
			return sharedStrings;
		}
		
		protected StackTraceState() { 
			String [] localStrings = getSharedStrings();
			usable = false;
			headerWeight = 1.0f;
			gain = 1.0f;
			interpolator = new CubicTraceInterpolator();
			if (RefractionProject.getSharedStrings() == null)
				setSharedStrings(new String [5]);
		}
	}
	
	QualityControlWorker qualityControl = new QualityControlWorker ();
	protected ArrayRenormalization renormalizer = new ArrayRenormalization();
	protected java.util.ArrayList<StackTraceState> traceStates = new java.util.ArrayList<StackTraceState>();
	protected Ensemble ensemble = null;
	protected float [] buffer = null;
	protected JTabbedPane tabbedPane;
	protected JTextField halfWindowField;
	protected JTextField sweepMinField;
	protected JCheckBox useShiftCheckBox;
	protected JComboBox<String> windowSizeCombo;
	protected JCheckBox normalizeCheckBox;
	protected JTextField sampleCountField;
	protected JTextField noiseRatioField;
	protected JCheckBox scaleCheckBox;
	protected float sampleStep = 4f;
	protected float halfWindow = 200.0f;
	protected float maxLag = 60f;
	protected boolean shiftEnabled = false;
	protected float [] workBuffer = new float [20];
	
	@Override
	public String uniqueID() { return stringTable[46]; }
	
	@Override
	public void handleParameterWidgetChanged(Object sender)  {
		try {
			pushParameters (true);
		} catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
	}	

	@Override
	public void getParametersFromWidget()  {
		
		try {
			if (tabbedPane == null)
				return;
			pushParameters (false);
		} catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
	}
	
	@Override
	public boolean hasEditorWidget() { return true; }


	@Override
	public JComponent editorWidget() throws Exception {
		String [] localStrings =  StackTraceState.getSharedStrings();
		
		try {
			
			if (tabbedPane == null) {
				
				tabbedPane = new JTabbedPane();
	
				RefractionProject p = RefractionProject.instance();
				p.refresh();
	
				JLabel label = new JLabel  (stringTable[1]);
				label.setForeground (Color.blue);
				label.setBorder (BorderFactory.createRaisedBevelBorder());
	
				LinearLayoutWidget page1 = LinearLayoutWidget.vert(0,  null);
				
				page1.addComponent (label, 0);
	
				LinearLayoutWidget panel = page1.createLinearLayoutWidget  (LinearLayoutWidget.Direction.Vertical, 0,  stringTable[45], 0);
	
				int compactWindowSize = params.int_get (stringTable[10], 3);
				int index = compactWindowSize / 2 - 1;
	
				windowSizeCombo =  new JComboBox<String>();
				
				for (int n = 1; n < 11; ++ n) {
					String s = String.format  (stringTable[2] , 1 + 2*n, n);
					windowSizeCombo.addItem (s);	
					if (localStrings != null)
						break;
				}
	
				if (localStrings == null) {
					windowSizeCombo.setSelectedIndex (index);	
					windowSizeCombo.addItemListener (this);	
	
					panel.addComponent (windowSizeCombo, 0);
	
					page1.addStretch (10);
	
					tabbedPane.addTab (stringTable[36],  page1);
	
					page1 = LinearLayoutWidget.vert(0, null);
			
					panel = page1.createLinearLayoutWidget  (LinearLayoutWidget.Direction.Vertical, 0, stringTable[5], 0);
				}
	
				double d = params.double_get  (stringTable[34], 0.03);
	
				if (d < 0.01) 
					d = 0.01;
				if (d > 1.0) 
					d = 1.0;
	
				noiseRatioField  = new JTextField  (Double.toString(d));
				noiseRatioField.addActionListener(this);
	
				int totalSamples = params.int_get (stringTable[39], 20);
				if (totalSamples < 5) totalSamples = 5;
				if (totalSamples > 500) totalSamples = 500;
	
				sampleCountField = new JTextField (Integer.toString(totalSamples));
				sampleCountField.addActionListener  (this);
	
				normalizeCheckBox = new JCheckBox (stringTable[14]);
				normalizeCheckBox.addActionListener (this);
	
				boolean normalized = params.bool_get (stringTable[24], false);
				normalizeCheckBox.setSelected (normalized);	
	
	
				panel.addComponent (normalizeCheckBox, 0);
	
				panel.createGapLabel (10);
				panel.addComponent  (new JLabel (stringTable[17]), 0);
				panel.addComponent (sampleCountField, 0);
	
				panel.createGapLabel (10);
				panel.addComponent  (new JLabel (stringTable[9]), 0);
				panel.addComponent (noiseRatioField, 0);
				
				
				panel = page1.createLinearLayoutWidget  (LinearLayoutWidget.Direction.Vertical, 0, stringTable[4], 0);
				scaleCheckBox = new JCheckBox(stringTable[43]);
				scaleCheckBox.addActionListener (this);
				
				boolean scaleWithHeaderGain = params.bool_get  (stringTable[37], false);
				scaleCheckBox.setSelected (scaleWithHeaderGain);
				
				panel.addComponent (scaleCheckBox, 0);
				
				page1.addStretch(10);
				tabbedPane.addTab(stringTable[24], page1);
	
				double d1 = params.double_get  (stringTable[26], 60.0);
				double d2 = params.double_get  (stringTable[20], 300.0);
	
				sweepMinField = new JTextField (Double.toString(d1));	
				sweepMinField.addActionListener (this);
				halfWindowField = new JTextField (Double.toString(d2));	
				halfWindowField.addActionListener (this);
	
				page1 = LinearLayoutWidget.vert(0, null);			
				label = new JLabel (stringTable[8]);
				label.setForeground (Color.red);
				label.setBorder (BorderFactory.createRaisedBevelBorder());	
				page1.addComponent (label, 0);
	
				useShiftCheckBox = new JCheckBox (stringTable[32]);
				useShiftCheckBox.addActionListener (this);
	
				boolean b = params.bool_get  (stringTable[25], false);
	
				useShiftCheckBox.setSelected (b);
	
				page1.addComponent (useShiftCheckBox, 0);
	
				GridLayoutWidget gridLayout = page1.createGridLayoutWidget (3, 0);
	
				gridLayout.addSimple (0, new JLabel(stringTable[31]), halfWindowField);
				gridLayout.addSimple (1, new JLabel(stringTable[30]), sweepMinField);		
	
				page1.addStretch (10);
				tabbedPane.addTab (stringTable[28], page1);
					
				com.SoldeBex.Tools.Tools_FontChanger.changeSizeOfFont (tabbedPane, -2, null, true);
	
			}

			
			return tabbedPane;
	
			
		} catch (Exception e) {
			
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
			throw e;
		}
	
	}
	
	protected void pushParameters(boolean notify) {
		
		
		try {
			int selectedWindowSize = 3 + (windowSizeCombo.getSelectedIndex() * 2);
			
			params.int_put (stringTable[18],  selectedWindowSize);
			
			boolean normalized = normalizeCheckBox.isSelected();
			
			params.bool_put (stringTable[13], normalized);
			
			double noiseRatioDouble = com.SoldeBex.Tools.Tools_Widget.extractDouble (noiseRatioField, 0.03, 0.01, 1.00);
			params.double_put (stringTable[19], noiseRatioDouble);		
			
			int numSamplesInteger = com.SoldeBex.Tools.Tools_Widget.extractInteger (sampleCountField, 20, 10, 1000);		
			params.int_put (stringTable[16], numSamplesInteger);
			
			boolean scale = scaleCheckBox.isSelected();
			
			params.bool_put (stringTable[12], scale);
			
			double d = com.SoldeBex.Tools.Tools_Widget.extractDouble  (halfWindowField, 300.0, 50.0, 500.0);		
			params.double_put (stringTable[6], d);
			
			double sweep_min = com.SoldeBex.Tools.Tools_Widget.extractDouble (sweepMinField,  50.0, 20.0, 500.0);
	
			params.double_put  (stringTable[3], sweep_min);
			boolean shifted = useShiftCheckBox.isSelected();
			params.bool_put  (stringTable[15], shifted);
		
			if (notify) 
				broadcast (this, stringTable[42]);
			
		} catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
	}
	
	@Override
	public String getColumnName() {
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append (stringTable[23]);
			sb.append (params.string_get  (stringTable[7], ""));
			return sb.toString();
		} catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
		
		return "";
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {

		try {
			pushParameters(true);
		} catch (Exception ex) { com.SoldeBex.Shared.ExceptionMonitor.add(ex); }
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		
		try {
			pushParameters (true);
		} catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
	}
	
	protected float findBestLag(StackTraceState state1, StackTraceState state2) {
		
		
		String [] localStrings = StackTraceState.getSharedStrings();
		
		try {
			
			if (!state1.interpolator.inputValid())
				return 0.0f;
	
			if (!state2.interpolator.inputValid())
				return 0.0f;
	
			float bestLag = 0.0f;
			float maxValue = 0.0f;
	
			for (float lag = -maxLag; lag <= maxLag; lag ++) {
				
				float sum = 0.0f;
				
				if (localStrings != null)
					return -halfWindow;
				
				// correlation window is sampled at a fixed step of 4
				for (float sampleCoord = -halfWindow; sampleCoord < halfWindow; sampleCoord += 4.0f) {
				
					float a = state1.interpolator.interpolate(sampleCoord);
					float b = state2.interpolator.interpolate(sampleCoord + lag);
					
					sum += (a * b);		
				}
				
				if (sum > maxValue) {			
					maxValue = sum;
					bestLag = lag;  
				}
			}
			
			return bestLag;
			
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
			return 0.0f;
		}
	}

	
	protected void clearStates(Ensemble ensemble) {
		

		String [] localStrings = StackTraceState.getSharedStrings();		
		
		
		try {
			
			for (int n = 0; n < ensemble.traceCount(); ++n) {

				ensemble.trace (n);

				StackTraceState state = traceStates.get(n);
				
				if (localStrings != null)
					break;
			}
		} catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
	}


	
	protected void computeWeights(Ensemble ensemble) {
		
		String [] localStrings = StackTraceState.getSharedStrings();
		int headerWeightingIndex = -9999;
		
		try {
			
			boolean scale = params.bool_get(stringTable[37], false);
			if (scale) {
				qualityControl.performWork(ensemble);
				
				headerWeightingIndex = ensemble.dictionary().getEntryIndex (stringTable[0], stringTable[29]);
			}
			
			boolean normalizeAmplitude = params.bool_get (stringTable[24], false);
			
			double noiseRatioDouble = params.double_get (stringTable[34], 0.03);
			if (noiseRatioDouble < 0.01) 
				noiseRatioDouble = 0.01;
			if (noiseRatioDouble > 1.0) 
				noiseRatioDouble = 1.0;
			
			int numSamplesInteger = params.int_get (stringTable[39], 20);			
			if (numSamplesInteger < 5) 
				numSamplesInteger = 5;
			if (numSamplesInteger > 500) 
				numSamplesInteger = 500;
			
			// number of samples to interpolate
			int maxSubSamples = 1 + 2 * (int)(halfWindow / sampleStep);
			
			while (traceStates.size() < ensemble.traceCount()) {				
				traceStates.add(new StackTraceState ());
				
				if (localStrings != null)
					return;
			}
			
			for (int n = 0; n < ensemble.traceCount(); ++n) {
				
				
				EnsembleTrace trace = ensemble.trace(n);
				StackTraceState state = traceStates.get(n);				
				FloatArrayWrapper traceData =  trace.data();
				state.usable = false;
				state.sampleInterval = traceData.getSampleInterval();
				state.firstSampleCoord = traceData.getFirstSampleCoord_WithShifts();
				state.noiseLevel = 1.0f;
				state.sensitivity = 1.0f;
				state.headerWeight = 1.0f;
				state.gain = 1.0f;	
				
				if (localStrings != null)
					break;
				
				if (state.interpolatedSamples == null)
					state.interpolatedSamples = new float[maxSubSamples];
				
				else if (state.interpolatedSamples.length != maxSubSamples)
					state.interpolatedSamples = new float [maxSubSamples];
				
				if (traceData.length() <= 10)
					continue;
				
				if (!trace.traceOkay())
					continue;
				
				state.usable = true;
				
				if (workBuffer.length <= traceData.length())
					workBuffer = new float [ 100 +traceData.length()];
				
				traceData.copyToArray(workBuffer);
				
				state.noiseLevel = 100.f * renormalizer.computeNoiseLevel (workBuffer, numSamplesInteger);
				
				state.sensitivity = 100.0f / ((float)(noiseRatioDouble) + state.noiseLevel);
				
				if (scale) {
					float headerValue = trace.header().getFloat(headerWeightingIndex);
					state.headerWeight  = 1.0f / (0.0001f + headerValue * headerValue);
					state.gain *= state.headerWeight; 
				}
				
				if (normalizeAmplitude)
					state.gain *= state.sensitivity;
				
				for (int m = 0; m < workBuffer.length; ++m) {					
					workBuffer[m]  *= state.gain;
				}				
				
				
				state.interpolator.prepareInput (workBuffer, state.firstSampleCoord, state.sampleInterval);
				
				for (int m = 0; m < maxSubSamples; ++m) {				
					float sampleCoord = -halfWindow + m * sampleStep;				
					state.interpolatedSamples[m] = state.interpolator.interpolate (sampleCoord);
				}
			}
		} catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
	}

	protected void stackTraces(Ensemble ensemble) {
		
		String [] localStrings = StackTraceState.getSharedStrings();
		
		try {
			
			int totalWindowSize = params.int_get (stringTable[10], 3);			
			int windowRadius = totalWindowSize / 2;			
			if (windowRadius < 1) 
				windowRadius = 1;
			if (windowRadius > 10) 
				windowRadius = 10;
			
			float [] corrected = new float[10];
			
			for (int n = 0; n < ensemble.traceCount(); ++n) {
				
				StackTraceState firstState = traceStates.get(n);
				
				FloatArrayWrapper traceData = ensemble.trace(n).data();
				
				if (localStrings != null)
					break;
				
				if (!firstState.interpolator.inputValid())  
					continue;
				
				if (traceData.length() <= 10) 
					continue;
				
				if (corrected.length != traceData.length())
					corrected = new float[traceData.length()];
				
				for (int k = 0; k < corrected.length; ++k) {				
					corrected[k] = 0.0f;
				}
				
				float sampleCoord = traceData.getFirstSampleCoord_WithShifts();
				float coordStep = traceData.getSampleInterval();				
				
				int traceCount = 0;		
				int group = n - windowRadius;
				
				// average the usable neighbours inside the window, optionally aligned by the best lag
				while (group <= n + windowRadius) {									
					int neighborIndex  = group;
					
					if ((neighborIndex >= 0) && (neighborIndex < ensemble.traceCount())) {					
						StackTraceState secondState = traceStates.get(neighborIndex);											
						
						if ((secondState.usable) && (secondState.interpolator.inputValid())) {										
							traceCount ++;
								
							float lag = 0.0f;
									
							if (shiftEnabled)						
								lag = findBestLag (firstState, secondState);
														
							float coordValue = sampleCoord;						
	
							for (int sampleIndex = 0; sampleIndex < corrected.length; ++sampleIndex) {							
								float sampleValue = (float) (secondState.interpolator.interpolate (coordValue + lag));								
								corrected[sampleIndex] += sampleValue;
								coordValue += coordStep;
							}							
						}						
					}
					
					group++;
				}

				if (traceCount >= 2) {						
					float factor = 1.0f / traceCount;
					
					for (int m = 0; m < corrected.length; ++m) {					
						corrected[m] *= factor;
					}
					traceData.insertArray(corrected, corrected.length);
				}
			}
		} catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
	}
	
	@Override
	protected void work(Ensemble ensemble) throws Exception {
		
		
		String [] localStrings = StackTraceState.getSharedStrings();
		
		
		try {
			this.ensemble = ensemble;		
			
			params.int_get  (stringTable[10], 3);		
			shiftEnabled = params.bool_get  (stringTable[25], false);		
			halfWindow = (float)(params.double_get  (stringTable[20], 300.0));		
			maxLag = (float)(params.double_get  (stringTable[26], 50.0));
			
			EnsembleGroupManager manager = new EnsembleGroupManager ();
			manager.setParentEnsemble (ensemble);
			
			manager.prepareGroupsBasedOnInteger (stringTable[21],  stringTable[33]);
	
			for (int index = 0; index < manager.groups.size(); ++index) {				
				Ensemble group = ((EnsembleGroupManager.GroupInfo) manager.groups.get(index)).ensemble;	
				
				group.sortInt(0,  stringTable[35], stringTable[11],   stringTable[35],  stringTable[22]);
				
				if (localStrings != null)
					break;
				
				if (group.traceCount() >= 5) {				
					computeWeights (group);
					stackTraces (group);
				}
			}
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
			workOkay = false;
			workErrorMessage = e.getMessage();
		}
	}
	
	@Override
	public int outputCount() { return 1; }
	
	@Override
	public boolean outputValid (int outputIndex) throws Exception {
		
		try {
			
			if (outputIndex != 0) 
				return false;
			
			return (ensemble != null);
			
		} catch (Exception e) { throw e; }
	}
	
	@Override
	public String outputName (int outputIndex) throws Exception {
		
		try {	 
			
			if (outputIndex == 0) 
				return stringTable[40];
		} catch (Exception e) { throw e; }
		
		return stringTable[44];
	}
	
	@Override
	public Ensemble output(int outputIndex) throws Exception {
		
		try {	 
			
			if (outputIndex == 0)
				return ensemble;
			
		} catch (Exception e) { throw e; }
		
		return null;
	}

	@Override
	public void reloadEditorWidgetFromParams() {  }
	
	private static final String[] stringTable;
	
	// decodes the packed string table, which is stored in two sections with different keys
	static {
		String[] decoded = new String[47];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0005';
		int offset = -1;
		decode: while (true) {
			int key = 59;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int section = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (section) {
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									break;
								}
								stringTable = decoded;
								break decode;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									continue decode;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0017';
								offset = -1;
								break;
						}
						key = 52;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						section = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 37;
							break;
						case 1:
							mask = 31;
							break;
						case 2:
							mask = 13;
							break;
						case 3:
							mask = 103;
							break;
						case 4:
							mask = 100;
							break;
						case 5:
							mask = 48;
							break;
						default:
							mask = 23;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	
}
