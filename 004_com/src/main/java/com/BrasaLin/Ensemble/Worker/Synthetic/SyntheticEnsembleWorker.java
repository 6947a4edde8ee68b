package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Supports creation of a synthetic ensemble of data. 
*/
public class SyntheticEnsembleWorker extends EnsembleWorker_Base
                                    implements ItemListener, ActionListener, DocumentListener
{
	
// Member data
	
	protected javax.swing.JTabbedPane tabbedPane = null;
	
	/// Output ensemble 
	protected Ensemble outputEnsemble = null;
	
	protected Ensemble						ensemble = new Ensemble();

	protected javax.swing.JLabel traceCountLabel;
	protected javax.swing.JLabel sampleCountLabel;
	protected javax.swing.JLabel sampleRateLabel;
	protected javax.swing.JLabel sourceIntervalLabel;
	protected javax.swing.JLabel receiverIntervalLabel;
	protected javax.swing.JLabel sourceStepLabel;
	protected javax.swing.JLabel receiverStepLabel;
	protected javax.swing.JLabel sourceDepthLabel;
	protected javax.swing.JLabel receiverDepthLabel;
	protected javax.swing.JLabel gridSpacingXLabel;
	protected javax.swing.JLabel gridSpacingYLabel;
	protected javax.swing.JLabel gridSpacingZLabel;
	protected javax.swing.JLabel recordLengthLabel;
	protected javax.swing.JLabel cutoffStartLabel;
	protected javax.swing.JLabel cutoffEndLabel;
	protected javax.swing.JLabel cutoffLimitLabel;
	protected javax.swing.JLabel spacerLabel;
	protected javax.swing.JTextField traceCountField;
	protected javax.swing.JTextField sampleCountField;
	protected javax.swing.JTextField sampleRateField;
	protected javax.swing.JTextField sourceIntervalField;
	protected javax.swing.JTextField receiverIntervalField;
	protected javax.swing.JTextField sourceStepField;
	protected javax.swing.JTextField receiverStepField;
	protected javax.swing.JTextField sourceDepthField;
	protected javax.swing.JTextField receiverDepthField;
	protected javax.swing.JTextField gridSpacingXField;
	protected javax.swing.JTextField gridSpacingYField;
	protected javax.swing.JTextField gridSpacingZField;
	protected javax.swing.JTextField recordLengthField;
	protected javax.swing.JTextField cutoffStartField;
	protected javax.swing.JTextField cutoffEndField;
	protected javax.swing.JTextField cutoffLimitField;
	protected javax.swing.JTextField timeLimitField;
	
	protected long lastUpdateTime;

	/// Index of the next shot to create
	protected int shotIndex;


	protected javax.swing.JCheckBox sortCheckBox;
	
	/// Synthetic data creator
	protected SyntheticCreator creator;
	
	private static final String[] texts;
	
	// Decode the string table.
	static {
		String[] decoded = new String[64];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0002';
		int position = -1;
		decode: while (true) {
			int key = 50;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int seed = key;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String text = new String(chars).intern();
						switch (currentPass) {
							case 0:
								decoded[count++] = text;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								texts = decoded;
								break decode;
							default:
								decoded[count++] = text;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue decode;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u0002';
								position = -1;
								break;
						}
						key = 79;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					char ch = chars[index];
					int mask;
					switch (index % 7) {
						case 0:
							mask = 32;
							break;
						case 1:
							mask = 96;
							break;
						case 2:
							mask = 61;
							break;
						case 3:
							mask = 5;
							break;
						case 4:
							mask = 114;
							break;
						case 5:
							mask = 2;
							break;
						default:
							mask = 25;
							break;
					}
					chars[index] = (char) (ch ^ (seed ^ mask));
					index++;
				}
			}
		}
	}
	
	/**
	 * Default constructor.
	 */
	public SyntheticEnsembleWorker() {
		traceCountLabel = new javax.swing.JLabel(texts[36]);
		sampleCountLabel = new javax.swing.JLabel(texts[21]);
		sampleRateLabel = new javax.swing.JLabel(texts[2]);
		sourceIntervalLabel = new javax.swing.JLabel(texts[17]);
		receiverIntervalLabel = new javax.swing.JLabel(texts[49]);
		sourceStepLabel = new javax.swing.JLabel(texts[47]);
		receiverStepLabel = new javax.swing.JLabel(texts[42]);
		sourceDepthLabel = new javax.swing.JLabel(texts[40]);
		receiverDepthLabel = new javax.swing.JLabel(texts[63]);
		gridSpacingXLabel = new javax.swing.JLabel(texts[5]);
		gridSpacingYLabel = new javax.swing.JLabel(texts[6]);
		gridSpacingZLabel = new javax.swing.JLabel(texts[7]);
		recordLengthLabel = new javax.swing.JLabel(texts[59]);
		cutoffStartLabel = new javax.swing.JLabel(texts[50]);
		cutoffEndLabel = new javax.swing.JLabel(texts[20]);
		cutoffLimitLabel = new javax.swing.JLabel(texts[12]);
		spacerLabel = new JLabel(" ");
		traceCountField = new JTextField(Integer.toString(1000));
		sampleCountField = new JTextField(Integer.toString(2000));
		sampleRateField = new JTextField(Integer.toString(500));
		sourceIntervalField = new JTextField(Double.toString(100.0));
		receiverIntervalField = new JTextField(Double.toString(800.0));
		sourceStepField = new JTextField(Double.toString(100.0));
		receiverStepField = new JTextField(Double.toString(800.0));
		sourceDepthField = new JTextField(Double.toString(100000.0));
		receiverDepthField = new JTextField(Double.toString(100000.0));
		gridSpacingXField = new JTextField(Double.toString(300.0));
		gridSpacingYField = new JTextField(Double.toString(300.0));
		gridSpacingZField = new JTextField(Double.toString(300.0));
		recordLengthField = new JTextField(Double.toString(3000.0));
		cutoffStartField = new JTextField(Double.toString(5000.0));
		cutoffEndField = new JTextField(Double.toString(7000.0));
		cutoffLimitField = new JTextField(Double.toString(9000.0));
		shotIndex = 0;
		sortCheckBox = new javax.swing.JCheckBox();
		try {
			workerName = texts[9];
			workerDescription = texts[33];
			workerGroup = texts[46];
			needsInput = false;
			isTransform = false;
			isSource = true;
		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	/**
	 * Get this object's ID.
	 */
	public String uniqueID() {
		return texts[45];
	}

	/**
	 * Called once before retrieving ensembles one by one.
	 * 
	 * @return true if successful.
	 */
	public boolean prepareSource() {
		try {
			shotIndex = 0;
			// nothing to do
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	/**
	 * True if more ensembles remain.
	 */
	public boolean hasMoreEnsembles() {
		try {
			try {
				if (creator == null) {
					creator = new SyntheticCreator();
				}
			} catch (Exception exc02) {
				throw wrapException(exc02);
			}
			// create model on the first pass only, not for subsequent ensembles
			try {
				if (shotIndex == 0) {
					creator.createGeometry(parameters);
					creator.setVelocityModel(parameters);
				}
			} catch (Exception exc11) {
				throw wrapException(exc11);
			}
			try {
				if (shotIndex >= creator.shotCount()) {
					return false;
				}
				
				// Ensemble ID, offset from the shot index.
				int id = shotIndex + 1000; 
				
				ensemble.clearTraces(false);
				
				storeWidgetValues(false);
				
				// create this shot's ensemble, store in ensemble
				creator.createEnsemble(ensemble, id, sortCheckBox.isSelected());
				
				shotIndex++;
				return true;
			} catch (Exception exc) {
				ExceptionMonitor.add(exc);
				return false;
			}
		} catch (Exception exc185) {
			ExceptionMonitor.add(exc185);
			return false;
		}
	}
	
	/**
	 * Yield the next ensemble.
	 * 
	 * @return the current ensemble, or null if an error occurs.
	 */
	public Ensemble nextEnsemble() {
		try {
			return ensemble;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/**
	 * Store the parameters when an item state changes.
	 */
	public void itemStateChanged(java.awt.event.ItemEvent e) {
		try {
			getParametersFromWidget();
		} catch (Exception exc) { ExceptionMonitor.add(exc); }
	}
	
	/**
	 * True if this has an editor widget.
	 */
	public boolean hasEditorWidget() {
		return true;
	}
	
	/**
	 * Build the editor widget with its parameter tabs.
	 */
	public javax.swing.JComponent editorWidget() throws Exception {
		int[] flags = SyntheticFlags.get();
		try {
		
		// Read saved values
		try {
			parameters.int_get(traceCountField, texts[24], 1000);
			parameters.int_get(sampleCountField, texts[54], 2000);
			parameters.int_get(sampleRateField, texts[56], 500);
			parameters.double_get(sourceIntervalField, texts[30], 100.);
			parameters.double_get(receiverIntervalField, texts[57], 800.);
			parameters.double_get(sourceStepField, texts[35], 100.);
			parameters.double_get(receiverStepField, texts[23], 800.);
			parameters.double_get(sourceDepthField, texts[16], 100000.);
			parameters.double_get(receiverDepthField, texts[34], 100000.);
			parameters.double_get(gridSpacingXField, texts[18], 300.);
			parameters.double_get(gridSpacingYField, texts[62], 300.);
			parameters.double_get(gridSpacingZField, texts[27], 300.);
			parameters.double_get(recordLengthField, texts[22], 3000.);
			parameters.double_get(cutoffStartField, texts[0], 5000.);
			parameters.double_get(cutoffEndField, texts[19], 7000.);
			parameters.double_get(cutoffLimitField, texts[48], 9000.);
		} catch (Exception e) { throw wrapException(e); }
		
		// Create widgets
		tabbedPane = new javax.swing.JTabbedPane();

		// ***** PARAMETERS TAB *****
		GridLayoutWidget widget = new GridLayoutWidget(3, null);
		int i = 0;
		widget.addSimple(i++, traceCountLabel, traceCountField);
		widget.addSimple(i++, sampleCountLabel, sampleCountField);
		widget.addSimple(i++, sampleRateLabel, sampleRateField);
		widget.addSimple(i++, sourceIntervalLabel, sourceIntervalField);
		widget.addSimple(i++, receiverIntervalLabel, receiverIntervalField);
		widget.addSimple(i++, sourceStepLabel, sourceStepField);
		widget.addSimple(i++, receiverStepLabel, receiverStepField);
		widget.addSimple(i++, spacerLabel, spacerLabel);
		widget.addSimple(i++, sourceDepthLabel, sourceDepthField);
		widget.addSimple(i++, receiverDepthLabel, receiverDepthField);
		tabbedPane.add(widget, texts[3]);
		
		LinearLayoutWidget widget2 = LinearLayoutWidget.vert(3, null);
		sortCheckBox.setSelected(parameters.bool_get(texts[28]));

		// time limit field
        double v = parameters.double_get(texts[1], 2000.0);
        timeLimitField = new JTextField(Double.toString(v));
        timeLimitField.addActionListener(this);
		widget2.addHorzPair(sortCheckBox, 0, new JLabel(texts[32]), 10);
		widget2.addHorzPair(new JLabel(texts[26]), 0, timeLimitField, 10);
		
		GridLayoutWidget widget3 = widget2.createGridLayoutWidget(0, null, 0);
		i = 0;
		widget3.addSimple(i++, gridSpacingXLabel, gridSpacingXField);
		widget3.addSimple(i++, gridSpacingYLabel, gridSpacingYField);
		widget3.addSimple(i++, gridSpacingZLabel, gridSpacingZField);
		widget3.addSimple(i++, spacerLabel, spacerLabel);
		widget3.addSimple(i++, recordLengthLabel, recordLengthField);
		widget3.addSimple(i++, cutoffStartLabel, cutoffStartField);
		widget3.addSimple(i++, cutoffEndLabel, cutoffEndField);
		widget3.addSimple(i++, cutoffLimitLabel, cutoffLimitField);
		
		tabbedPane.add(widget2, texts[25]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
		
		if (flags == null) {
        	RefractionContext.setEnabled(! RefractionContext.isEnabled());
		}
		return tabbedPane;
	}
	
	/**
	 * Store the parameters from the widget.
	 */
	public void getParametersFromWidget() {
		try {
			storeWidgetValues(false);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	/** Percentage of shots created so far. */
	public double percentDone() {
		if (creator != null) {
			return (100.0 * (shotIndex) / (0.01 + creator.shotCount())) ;
		}
		return 0.0;
	}
	
	/**
	 * Keep the input ensemble as the output ensemble.
	 */
	protected void work(Ensemble myInputEnsemble) throws Exception {
		try {
			outputEnsemble = myInputEnsemble;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			workSucceeded = false;
			workErrorMessage = e.getMessage();
		}
	} 
	
	public int outputCount() {
		return 1;
	}
	
	public boolean outputValid(int index) throws Exception { 
		try {
			if (index != 0) return false;
			return (outputEnsemble != null);
		} catch (Exception exc) { throw wrapException(exc); }
	}
	
	public String outputName(int index) throws Exception {
		try {
			switch (index) { 
			case 0: return texts[11];
			}
		} catch (Exception exc) { throw wrapException(exc); }
		return texts[52];
	}

	public Ensemble output(int index) throws Exception {
		try {
			switch (index) { 
			case 0: return outputEnsemble;
			}
		} catch (Exception exc) { throw wrapException(exc); }
		return null;
	}

	/** Nothing to reload into the widget for this worker. */
	public void reloadEditorWidgetFromParams() {
		try {
		// nothing
		} catch (Exception exc) { ExceptionMonitor.add(exc); }
	}
	
	/**
	 * Store the parameters and notify listeners when the time limit field is confirmed.
	 */
	public void actionPerformed(java.awt.event.ActionEvent e) {
		try {
			getParametersFromWidget();
			broadcast(this, texts[61]);
		} catch (Exception exc) { ExceptionMonitor.add(exc); }
	}
	
	/**
	 * Store the parameters after a document change.
	 */
	public void insertUpdate(javax.swing.event.DocumentEvent e) {
		try {
			storeWidgetValues(false);
		} catch (Exception exc) { ExceptionMonitor.add(exc); }
	}
    
	/**
	 * Store the parameters after a document change.
	 */
	public void removeUpdate(javax.swing.event.DocumentEvent e) {
		try {
			storeWidgetValues(false);
		} catch (Exception exc) { ExceptionMonitor.add(exc); }
	}
    
	/**
	 * Store the parameters after a document change.
	 */
	public void changedUpdate(javax.swing.event.DocumentEvent e) {
		try {
			storeWidgetValues(false);
		} catch (Exception exc) { ExceptionMonitor.add(exc); }
	}
    
	/**
	 * Obtain parameter values from widget fields and store them. 
	 * 
	 * @param notifyParent send parameters changed message to inform parent component
	 */
	public void storeWidgetValues(boolean notifyParent) {
		try {
			if (tabbedPane == null) {
				return;
			}

			// Get parameter values.
			int traceCount = Tools_Widget.extractInteger(traceCountField, 1000, 1, 1000000);
			int sampleCount = Tools_Widget.extractInteger(sampleCountField, 2000, 1, 3000000);
			int sampleRate = Tools_Widget.extractInteger(sampleRateField, 500, 1, 10000000);
			double sourceInterval = Tools_Widget.extractDouble(sourceIntervalField, 100., 1., 1000.);
			double receiverInterval = Tools_Widget.extractDouble(receiverIntervalField, 800., 1., 10000.);
			double sourceStep = Tools_Widget.extractDouble(sourceStepField, 100., 1., 1000.);
			double receiverStep = Tools_Widget.extractDouble(receiverStepField, 800., 1., 10000.);
			double sourceDepth = Tools_Widget.extractDouble(sourceDepthField, 100000., 0., java.lang.Double.MAX_VALUE);
			double receiverDepth = Tools_Widget.extractDouble(receiverDepthField, 100000., 0., java.lang.Double.MAX_VALUE);
			double gridSpacingX = Tools_Widget.extractDouble(gridSpacingXField, 300., 1., 100000000.);
			double gridSpacingY = Tools_Widget.extractDouble(gridSpacingYField, 300., 1., 100000000.);
			double gridSpacingZ = Tools_Widget.extractDouble(gridSpacingZField, 300., 1., 100000000.);
			double recordLength = Tools_Widget.extractDouble(recordLengthField, 3000., 50., 1000000.);
			double cutoffStart = Tools_Widget.extractDouble(cutoffStartField, 5000., recordLength + 1., 1000000.);
			double cutoffEnd = Tools_Widget.extractDouble(cutoffEndField, 7000., cutoffStart + 1., 1000000.);
			double cutoffLimit = Tools_Widget.extractDouble(cutoffLimitField, 9000., cutoffEnd + 1., 1000000.);
		
			parameters.int_put(texts[60], traceCount);
			parameters.int_put(texts[10], sampleCount);
			parameters.int_put(texts[37], sampleRate);
			parameters.double_put(texts[38], sourceInterval);
			parameters.double_put(texts[41], receiverInterval);
			parameters.double_put(texts[15], sourceStep);
			parameters.double_put(texts[31], receiverStep);
			parameters.double_put(texts[51], sourceDepth);
			parameters.double_put(texts[55], receiverDepth);
			boolean l = sortCheckBox.isSelected();
			parameters.bool_put(texts[13], l);

			double u = Tools_Widget.extractDouble(timeLimitField, 2000.0, 0.0, 20000.0);
	    try {
		parameters.double_put(texts[58], u);
			
		parameters.double_put(texts[29], gridSpacingX);
		parameters.double_put(texts[43], gridSpacingY);
		parameters.double_put(texts[14], gridSpacingZ);
		parameters.double_put(texts[8], recordLength);
		parameters.double_put(texts[44], cutoffStart);
		parameters.double_put(texts[53], cutoffEnd);
		parameters.double_put(texts[39], cutoffLimit);
		
		if (notifyParent) broadcast(this, texts[4]);
		} catch (Exception e) { throw wrapException(e); }
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	private static Exception wrapException(Exception e) {
		return e;
	}
}
