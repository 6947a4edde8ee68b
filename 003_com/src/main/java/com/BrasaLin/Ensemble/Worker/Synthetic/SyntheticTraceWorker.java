package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base implements ActionListener {

	protected Ensemble outputEnsemble = null;
	protected Ensemble workEnsemble = new Ensemble();
	
	protected LinearLayoutWidget editorLayout = null;

	protected JTextField rangeStartField;
	protected JTextField rangeEndField;
	protected JTextField pitchAField;
	protected JTextField widthAField;
	protected JTextField pitchBField;
	protected JTextField widthBField;
	protected JTextField pitchCField;
	protected JTextField pitchDField;
	protected JTextField windowLengthField;
	protected JTextField windowStepField;
	
	protected double rangeStart, rangeEnd, pitchA, widthA, pitchB;
	protected double widthB, pitchC, pitchD, windowLength, windowStep;

	private static final String[] strings;
	
	public SyntheticTraceWorker() {
		try {
			workerName = strings[20];
			workerCategory = strings[34];
			workerDescription = strings[29];
			continuous = false;
			interactive = false;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public String uniqueID() { return strings[6]; }

	@Override
	public boolean hasMoreEnsembles() { return false; }
	@Override
	public double percentDone() { return 0.0; }
	@Override
	public Ensemble nextEnsemble() { return null; }

	///////////////////////////////////////////////////////////////////////////
	/////  Widget getParameters / createEditorWidget  /////////////////////////
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void getParametersFromWidget() {
		try {
			if (editorLayout == null) return;

			rangeStart = Tools_Widget.extractDouble(rangeStartField, 100.0, 10.0, 500.0);
			rangeEnd = Tools_Widget.extractDouble(rangeEndField, rangeStart+100.0, rangeStart+10.0, rangeStart+1000.0);
			params.double_put(strings[35], rangeStart);
			params.double_put(strings[39], rangeEnd);
			
			pitchA = Tools_Widget.extractDouble(pitchAField, 3000.0, 1000.0, 5000.0);
			params.double_put(strings[14], pitchA);
			
			pitchB = Tools_Widget.extractDouble(pitchBField, pitchA+2000.0, pitchA+500.0, pitchA+5000.0);
			widthA = Tools_Widget.extractDouble(widthAField, 200.0, 100.0, 3000.0);
			params.double_put(strings[48], pitchB);
			params.double_put(strings[13], widthA);
			
			pitchC = Tools_Widget.extractDouble(pitchCField, pitchB+2000.0, pitchB+500.0, pitchB+5000.0);
			widthB = Tools_Widget.extractDouble(widthBField, 200.0, 100.0, 3000.0);
			params.double_put(strings[36], pitchC);
			params.double_put(strings[46], widthB);
			
			pitchD = Tools_Widget.extractDouble(pitchDField, pitchC+2000.0, pitchC+500.0, pitchC+5000.0);
			params.double_put(strings[37], pitchD);
			
			windowStep = Tools_Widget.extractDouble(windowStepField, 1000.0, 300.0, 2000.0);
			windowLength = Tools_Widget.extractDouble(windowLengthField, 3000.0, 2000.0, 5000.0);
			params.double_put(strings[12], windowStep);
			params.double_put(strings[10], windowLength);

		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean hasEditorWidget() { return true; }
	
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (editorLayout == null) {
				editorLayout = LinearLayoutWidget.vert(3, null);
				rangeStartField = new JTextField(strings[0]);
				rangeEndField = new JTextField(strings[41]);
				pitchAField = new JTextField(strings[2]);
				widthAField = new JTextField(strings[49]);
				pitchBField = new JTextField(strings[3]);
				widthBField = new JTextField(strings[18]);
				pitchCField = new JTextField(strings[27]);
				pitchDField = new JTextField(strings[27]);
				windowLengthField = new JTextField(strings[27]);
				windowStepField = new JTextField(strings[27]);
				
				rangeStartField.addActionListener(this);
				rangeEndField.addActionListener(this);
				pitchAField.addActionListener(this);
				widthAField.addActionListener(this);
				pitchBField.addActionListener(this);
				widthBField.addActionListener(this);
				pitchCField.addActionListener(this);
				pitchDField.addActionListener(this);
				windowLengthField.addActionListener(this);
				windowStepField.addActionListener(this);
				
				params.double_get(rangeStartField, strings[5], 100.0);
				params.double_get(rangeEndField, strings[22], 400.0);
				params.double_get(windowLengthField, strings[30], 3000.0);
				params.double_get(windowStepField, strings[7], 1500.0);
				params.double_get(pitchAField, strings[33], 3000.0);
				params.double_get(pitchBField, strings[28], 5000.0);
				params.double_get(widthAField, strings[23], 500.0);
				params.double_get(pitchCField, strings[19], 7000.0);
				params.double_get(widthBField, strings[50], 500.0);
				params.double_get(pitchDField, strings[24], 10000.0);
				
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, 0);
				int row = 0;
				grid.addSimple(row++, new JLabel(strings[25]), rangeStartField);
				grid.addSimple(row++, new JLabel(strings[52]), rangeEndField);
				grid.addSimple(row++, new JLabel(strings[31]), pitchAField);
				grid.addSimple(row++, new JLabel(strings[16]), widthAField);
				grid.addSimple(row++, new JLabel(strings[8]), pitchBField);
				grid.addSimple(row++, new JLabel(strings[51]), widthBField);
				grid.addSimple(row++, new JLabel(strings[44]), pitchCField);
				grid.addSimple(row++, new JLabel(strings[47]), pitchDField);
				grid.addSimple(row++, new JLabel(strings[38]), windowLengthField);
				grid.addSimple(row++, new JLabel(strings[4]), windowStepField);
				editorLayout.addStretch(10);
				
				getParametersFromWidget(); 
			}
			return editorLayout;
			
		} catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	public void reloadEditorWidgetFromParams() {}

	protected void work(Ensemble E) throws Exception {
		String[] guard = WorkerGuard.state();
		try {
			outputEnsemble = E;
	
			getParametersFromWidget();
			
			rangeStart = params.double_get(strings[35], 100.0);
			rangeEnd = params.double_get(strings[39], 400.0);
			windowLength = params.double_get(strings[10], 3000.0);
			windowStep = params.double_get(strings[12], 1500.0);
			pitchA = params.double_get(strings[14], 3000.0);
			pitchB = params.double_get(strings[48], 5000.0);
			widthA = params.double_get(strings[13], 500.0);
			pitchC = params.double_get(strings[36], 7000.0);
			widthB = params.double_get(strings[46], 500.0);
			pitchD = params.double_get(strings[37], 10000.0);
					
			double sampleInterval = 4.0;
			int nsamples = (int)( 0.5 + windowLength/sampleInterval );
			float[] envelope = new float[nsamples];
			
			int sx = E.dictionary().getEntryIndex(strings[9], strings[21]);
			int sy = E.dictionary().getEntryIndex(strings[45], strings[53]);
			int sz = E.dictionary().getEntryIndex(strings[45], strings[15]);
			
			int gx = E.dictionary().getEntryIndex(strings[32], strings[43]);
			int gy = E.dictionary().getEntryIndex(strings[11], strings[42]);
			int gz = E.dictionary().getEntryIndex(strings[11], strings[40]);
			
			for(int tr=0; tr<E.traceCount(); tr++) {
				EnsembleTrace T = E.trace(tr);
				if (guard != null) return;
				
				// clear the envelope function
				for(int i=0; i<envelope.length; i++) { envelope[i] = 0.0f; } 
				
				double Sx = T.header().getDouble(sx);
				double Sy = T.header().getDouble(sy) ;
				double Gx = T.header().getDouble(gx);
				double Gy = T.header().getDouble(gy);
				double dx = Gx - Sx;
				double dy = Gy - Sy;
				double offset = (double)Math.sqrt(dx*dx + dy*dy);
				
				// add a primary hyperbola
				double syOffset = baseOffset(Sx, Sy);
				double gyOffset = baseOffset(Gx, Gy);
				T.header().putDouble(sz, 5000.0+syOffset);
				T.header().putDouble(gz, 5000.0+gyOffset);
				
				double moveout = 1000.0 * offset / pitchA;
				addPulse(envelope, (float)sampleInterval, (float)(moveout), 100.0f);

				// add a first order multiple
				double syTerm = firstOrderTerm(syOffset);
				double gyTerm = firstOrderTerm(gyOffset);
				moveout = syTerm + gyTerm + 1000.0 * offset / pitchB;
				addPulse(envelope, (float)sampleInterval, (float)(moveout), 100.0f);

				// add a second order multiple
				syTerm = secondOrderTerm(syOffset);
				gyTerm = secondOrderTerm(gyOffset);
				moveout = syTerm + gyTerm + 1000.0 * offset / pitchC;
				addPulse(envelope, (float)sampleInterval, (float)(moveout), 100.0f);

				// add a third order multiple
				syTerm = thirdOrderTerm(syOffset);
				gyTerm = thirdOrderTerm(gyOffset);
				moveout = syTerm + gyTerm + 1000.0 * offset / pitchD;
				addPulse(envelope, (float)sampleInterval, (float)(moveout), 100.0f);

				T.data().insertArray(envelope, envelope.length);
				T.data().setFirstSampleCoord(0.0f);
				T.data().setSampleInterval((float)sampleInterval);
			}

		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			workSucceeded = false;
			errorMessage = ex.getMessage();
		}
	}

	protected void addPulse(float[] envelope, float interval, float moveout, float amplitude) {
		String[] guard = WorkerGuard.state();
		try {
			for(int i=0; i<envelope.length; i++) {
				float t = (float)Math.abs(0.001*(moveout - (float)(i*interval)));
				float pulse = 1.0f*(float)(Math.cos(t/0.007f) * Math.exp(0.0 - t/0.012f));
				envelope[i] += amplitude*pulse;
				if (guard != null) return;
			}
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	};
	
	protected double baseOffset(double x, double y) {
		try {
			return rangeStart;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 400.0;
	}
	
	protected double dispersionTerm(double offset) {
		try {
			return 1000.0 * ( offset / pitchA + widthA/pitchB + widthB/pitchC );
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 0.0;
	}
	
	protected double firstOrderTerm(double offset) {
		try {
			double breakthrough = 1000.0*offset * (double)Math.sqrt( pitchB*pitchB - pitchA*pitchA ) / ( pitchB * pitchA );
			return breakthrough;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 20.0;
	}
	
	protected double secondOrderTerm(double offset) {
		try {
			double breakthrough = 1000.0 * offset * (double)Math.sqrt( pitchC*pitchC - pitchA*pitchA ) / (pitchC * pitchA);
			double localMultit = 1000.0 * widthA * Math.sqrt(pitchC*pitchC - pitchB*pitchB) / (pitchC*pitchB);
			return breakthrough + localMultit;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 20.0;
	}

	protected double thirdOrderTerm(double offset) {
		try {
			double breakthrough = 1000.0 * offset * (double)Math.sqrt( pitchD*pitchD - pitchA*pitchA ) / ( pitchD * pitchA );
			double localMultA = 1000.0 * widthA * Math.sqrt(pitchD*pitchD - pitchB*pitchB) / (pitchD*pitchB);
			double localMultB = 1000.0 * widthB * Math.sqrt(pitchD*pitchD - pitchC*pitchC) / (pitchD*pitchC);
			return breakthrough + localMultA + localMultB;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 20.0;
	}
	
	///////////////////////////////////////////////////////////////////////////
	/////////////  Number and type of outputs.              ///////////////////
	///////////////////////////////////////////////////////////////////////////

	public int outputCount() { return 1; }
	public boolean outputValid(int index) throws Exception {
		try {
			if (index != 0) return false;
			return outputEnsemble != null;

		} catch(Exception ex) { throw ex; }
	}

	public String outputName(int index) throws Exception {
		try {
			if (index == 0) return strings[17];
		} catch(Exception ex) { throw ex; }
		return strings[1];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if (index == 0) return outputEnsemble;
			return null;
		} catch(Exception ex) { throw ex; }
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[26]);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	// decodes the packed string table
	static {
		String[] table = new String[54];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0002';
		int pos = -1;
		decode: while (true) {
			int seed = 65;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								table[count++] = value;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									break;
								}
								strings = table;
								break decode;
							default:
								table[count++] = value;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									continue decode;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '\u001c';
								pos = -1;
								break;
						}
						seed = 111;
						pos++;
						chunk = packed.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 59;
							break;
						case 1:
							mask = 9;
							break;
						case 2:
							mask = 92;
							break;
						case 3:
							mask = 117;
							break;
						case 4:
							mask = 58;
							break;
						case 5:
							mask = 35;
							break;
						default:
							mask = 112;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ mask));
					index++;
				}
			}
		}
	}
}
