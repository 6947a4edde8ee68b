package com.BrasaLin.Ensemble.Worker.Attribute;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_ShortWindowAnalysis;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.plotHolder;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SpectrumAttribute extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
	private static boolean editorMode;
	private static final String[] stringTable;

	protected FFT_ShortWindowAnalysis fftAnalysis = new FFT_ShortWindowAnalysis();
	protected Ensemble ensemble = null;
	protected float[] sampleBuffer = null;
	protected LinearLayoutWidget layoutWidget;
	protected JTextField sampleLengthField;
	protected JTextField smoothingField;
	protected JTextField lowBandStartField;
	protected JTextField lowBandEndField;
	protected JTextField highBandStartField;
	protected JTextField highBandEndField;
	protected plotHolder plotter = new plotHolder();

	public SpectrumAttribute() {
		try {
			bottomStatusPanel = stringTable[3];
			pickX = stringTable[19];
			pickY = stringTable[16];
			resetButton = true;
			return;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return;
		}
	}

	public String uniqueID() {
		return stringTable[1];
	}

	public void handleParameterWidgetChanged(Object object) {
		try {
			updateParameters();
			return;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return;
		}
	}

	public void actionPerformed(ActionEvent actionEvent) {
		try {
			updateParameters();
			return;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return;
		}
	}

	protected void updateParameters() {
		float f;
		float f1;
		float f2;
		float f3;
		float f4;
		float f5;
		try {
			f = (float) Tools_Widget.extractDouble(lowBandStartField, 35.0D, 0.0D, 120D);
			f1 = (float) Tools_Widget.extractDouble(lowBandEndField, 80D, f + 1.0F, 240D);
			f2 = (float) Tools_Widget.extractDouble(highBandStartField, 0.0D, 0.0D, 120D);
			f3 = (float) Tools_Widget.extractDouble(highBandEndField, 25D, f2 + 1.0F, 240D);
			f4 = (float) Tools_Widget.extractDouble(sampleLengthField, 64D, 10D, 1020D);
			f5 = (float) Tools_Widget.extractDouble(smoothingField, 12D, 4D, 100D);
			topStatusPanel.double_put((stringTable[26]), f4);
			topStatusPanel.double_put((stringTable[0]), f5);
			topStatusPanel.double_put((stringTable[5]), f);
			topStatusPanel.double_put((stringTable[2]), f1);
			topStatusPanel.double_put((stringTable[13]), f2);
			topStatusPanel.double_put((stringTable[25]), f3);
			broadcast(this, (stringTable[6]));
			return;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return;
		}
	}

	public void getParametersFromWidget() {
		if (layoutWidget == null) {
			return;
		}
		try {
			updateParameters();
			return;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return;
		}
	}

	public boolean hasEditorWidget() {
		return true;
	}

	public JComponent editorWidget() throws Exception {
		GridLayoutWidget gridlayoutwidget;
		boolean flag = isNotEditorMode();
		JComponent component;
		try {
			if (layoutWidget == null) {
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				float f = (float) topStatusPanel.double_get(stringTable[30], 64.0D);
				float f1 = (float) topStatusPanel.double_get(stringTable[27], 12.0D);
				float f2 = (float) topStatusPanel.double_get(stringTable[17], 35.0D);
				float f3 = (float) topStatusPanel.double_get(stringTable[8], 80.0D);
				float f4 = (float) topStatusPanel.double_get(stringTable[29], 5.0D);
				float f5 = (float) topStatusPanel.double_get(stringTable[18], 25.0D);
				sampleLengthField = new JTextField((Float.toString(f)));
				smoothingField = new JTextField((Float.toString(f1)));
				lowBandStartField = new JTextField((Float.toString(f2)));
				lowBandEndField = new JTextField((Float.toString(f3)));
				highBandStartField = new JTextField((Float.toString(f4)));
				highBandEndField = new JTextField((Float.toString(f5)));
				sampleLengthField.addActionListener(this);
				smoothingField.addActionListener(this);
				lowBandStartField.addActionListener(this);
				lowBandEndField.addActionListener(this);
				highBandStartField.addActionListener(this);
				highBandEndField.addActionListener(this);
				gridlayoutwidget = layoutWidget.createGridLayoutWidget(3, (stringTable[7]), 0);
				gridlayoutwidget.addSimple(1, new JLabel((stringTable[14])), (sampleLengthField));
				gridlayoutwidget.addSimple(2, new JLabel((stringTable[24])), (smoothingField));
				gridlayoutwidget = layoutWidget.createGridLayoutWidget(3, (stringTable[4]), 0);
				gridlayoutwidget.addSimple(1, new JLabel((stringTable[21])), (lowBandStartField));
				gridlayoutwidget.addSimple(2, new JLabel((stringTable[15])), (lowBandEndField));
				gridlayoutwidget = layoutWidget.createGridLayoutWidget(3, (stringTable[10]), 0);
				gridlayoutwidget.addSimple(3, new JLabel((stringTable[22])), (highBandStartField));
				gridlayoutwidget.addSimple(4, new JLabel((stringTable[11])), (highBandEndField));
				layoutWidget.addStretch(10);
			}
			component = layoutWidget;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
		if (RefractionProject.getInstance() != null) {
			setEditorMode(!flag);
		}
		return component;
	}

	protected void plotSpectrum(float af[], float f, float f1, float f2, boolean flag) {
		boolean editorFlag = isEditorMode();
		try {
			int traceNumber = (int) (0.5D + f1 / f);
			int endTrace = (int) (0.5D + f2 / f);
			traceNumber = Math.max(0, traceNumber);
			endTrace = Math.min(endTrace, af.length / 2);
			plotter.reset();
			for (int k = traceNumber; k <= endTrace;) {
				float f4 = af[k];
				if (editorFlag) {
					return;
				}
				if (flag) {
					f4 = (float) Math.log10(f4);
				}
				plotter.addPoint(f * (float) k, f4);
				k++;
				if (editorFlag) {
					break;
				}
			}
			plotter.compute();
			return;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return;
		}
	}

	protected float[] resizeBuffer(int i, float af[]) {
		try {
			i = Math.max(10, i);
			if (af == null) {
				return new float[i];
			}
			if (af.length == i) {
				return af;
			} else {
				return new float[i];
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return new float[i];
		}
	}

	protected void work(Ensemble ensemble1) throws Exception {

		boolean editorFlag = isEditorMode();
		try {
			ensemble = ensemble1;

			topStatusPanel.int_get(stringTable[9], 21);
			float b = (float) topStatusPanel.double_get(stringTable[17], 35.0D);
			float c = (float) topStatusPanel.double_get(stringTable[8], 80D);
			topStatusPanel.double_get(stringTable[29], 5.0D);
			topStatusPanel.double_get(stringTable[18], 25D);
			float traceCount = (float) topStatusPanel.double_get(stringTable[30], 64D);
			float ep = (float) topStatusPanel.double_get(stringTable[27], 12D);

			float[] maxVals = new float[10];
			float[] minVals = new float[10];
			for (int traceIndex = 0; traceIndex < ensemble1.traceCount(); traceIndex++) {
				EnsembleTrace trace = ensemble1.trace(traceIndex);
				if (editorFlag) {
					return;
				}
				if (trace.hasData()) {
					FloatArrayWrapper traceValues = trace.data();
					maxVals = resizeBuffer(traceValues.length(), maxVals);
					minVals = resizeBuffer(traceValues.length(), minVals);
					sampleBuffer = resizeBuffer(traceValues.length(), sampleBuffer);
					traceValues.copyToArray(sampleBuffer);
					fftAnalysis.insertTraceData(sampleBuffer, traceValues.getFirstSampleCoord_WithShifts(),
							traceValues.getSampleInterval());
					fftAnalysis.computeResampledTrace();
					fftAnalysis.computeAllData(traceCount, ep, true);
					float[][] smoothed = fftAnalysis.fftAmp();
					for (int sampleIndex = 0; sampleIndex < traceValues.length(); sampleIndex++) {
						plotSpectrum(smoothed[sampleIndex], fftAnalysis.frequencyIncrement(), b, c, false);
						minVals[sampleIndex] = (float) plotter.minValue;
						maxVals[sampleIndex] = (float) plotter.maxValue;
						if (editorFlag) {
							return;
						}
					}

					float sampleInterval = traceValues.getSampleInterval();
					float firstSampleCoord = traceValues.getFirstSampleCoord_WithShifts();
					trace.putSupplementalData((stringTable[23]), (maxVals), sampleInterval, firstSampleCoord);
					trace.putSupplementalData((stringTable[12]), (minVals), (sampleInterval), firstSampleCoord);
				}
				if (editorFlag) {
					return;
				}
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			minVelocityMetersPerSecond = false;
			thisIsAnArray = exception.getMessage();
		}

	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int i) throws Exception {
		try {
			if (i != 0) {
				return false;
			}
			return ensemble != null;
		} catch (Exception exception) {
			try {
				throw asException(exception);
			} catch (Exception exception1) {
				throw asException(exception1);
			}
		}
	}

	public String outputName(int i) throws Exception {
		try {
			if (i == 0) {
				return (stringTable[28]);
			}
		} catch (Exception exception) {
			throw asException(exception);
		}
		
		return (stringTable[20]);
	}

	public Ensemble output(int i) throws Exception {
		try {
			if (i == 0) {
				return ensemble;
			}
		} catch (Exception exception) {
			throw asException(exception);
		}
		
		return null;
	}

	public void reloadEditorWidgetFromParams() {
	}

	public static void setEditorMode(boolean flag) {
		editorMode = flag;
	}

	public static boolean isEditorMode() {
		return editorMode;
	}

	public static boolean isNotEditorMode() {
		return !isEditorMode();
	}

	private static Exception asException(Exception obj) {
		return obj;
	}

	// Builds the string table from the encoded chunks.
	static {
		String[] table = new String[31];
		int count = 0;
		setEditorMode(false);
		String s = "";
		int strl = "".length();
		char chunkLength = '\u0005';
		int position = -1;
		outer: while (true) {
			int key = 103;
			position++;
			String currentStr = s.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				int mode = pass;
				char[] chars = currentStr.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String decoded = new String(chars).intern();
						switch (mode) {
						case 0:
							table[count++] = decoded;
							if ((position += chunkLength) < strl) {
								chunkLength = s.charAt(position);
								break;
							}
							stringTable = table;
							break outer;
						default:
							table[count++] = decoded;
							if ((position += chunkLength) < strl) {
								chunkLength = s.charAt(position);
								continue outer;
							}
							s = "";
							strl = "".length();
							chunkLength = '\u000b';
							position = -1;
							break;
						}
						key = 7;
						position++;
						currentStr = s.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (index % 7) {
					case 0:
						mask = 84;
						break;
					case 1:
						mask = 109;
						break;
					case 2:
						mask = 88;
						break;
					case 3:
						mask = 66;
						break;
					case 4:
						mask = 60;
						break;
					case 5:
						mask = 78;
						break;
					default:
						mask = 112;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
