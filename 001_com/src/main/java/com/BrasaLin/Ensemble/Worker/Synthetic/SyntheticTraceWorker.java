package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base {
	/**
	 * ==============================================================================================================CLASS
	 */
	protected class ArrivalPoint {
		public int			index;
		public double		time;
		public double		weight;
		public double		ratio;
		public double		pathFactor;
	}

	protected Ensemble					inputEnsemble					= null;
	protected ArrayList<ArrivalPoint> primaryPoints = new ArrayList<>();
	protected ArrayList<ArrivalPoint> secondaryPoints = new ArrayList<>();
	protected int											outputIndex						= 0;
	protected Ensemble								syntheticEnsemble			= new Ensemble();
	protected LinearLayoutWidget			editorLayout					= null;
	protected JTextField							rangeField;
	protected JTextField							spacingField;
	protected JTextField							velocityField;
	protected JTextField							depthField;
	protected JTextField							gainField;
	protected JTextField							taperField;
	protected JTextField							noiseField;
	protected JTextField							delayField;
	protected JTextField							frequencyFields[] = new JTextField[5];
	protected JTextField							bandwidthFields[];
	private static final String[]			STRINGS;

	// Decodes the string table used by this worker
	static {
		String[] lDecoded = new String[58];
		int lCount = 0;
		String lSource = "";
		int lSourceLength = ""
				.length();
		char lChunkLength = '\u0002';
		int lPos = -1;
		decode: while (true) {
			int lKey = 111;
			lPos++;
			String lChunk = lSource.substring(lPos, lPos + lChunkLength);
			int lMode = -1;
			while (true) {
				char[] lChars = lChunk.toCharArray();
				for (int k = 0; k < lChars.length; k++) {
					int lMask;
					switch (k % 7) {
						case 0:
							lMask = 33;
							break;
						case 1:
							lMask = 17;
							break;
						case 2:
							lMask = 50;
							break;
						case 3:
							lMask = 49;
							break;
						case 4:
							lMask = 111;
							break;
						case 5:
							lMask = 109;
							break;
						default:
							lMask = 84;
							break;
					}
					lChars[k] = (char) (lChars[k] ^ (lKey ^ lMask));
				}
				String lValue = new String(lChars).intern();
				switch (lMode) {
					case 0:
						lDecoded[lCount++] = lValue;
						if ((lPos += lChunkLength) < lSourceLength) {
							lChunkLength = lSource.charAt(lPos);
							break;
						}
						break decode;
					default:
						lDecoded[lCount++] = lValue;
						if ((lPos += lChunkLength) < lSourceLength) {
							lChunkLength = lSource.charAt(lPos);
							continue decode;
						}
						lSource = "";
						lSourceLength = "".length();
						lChunkLength = '\u0005';
						lPos = -1;
						break;
				}
				lKey = 98;
				lPos++;
				lChunk = lSource.substring(lPos, lPos + lChunkLength);
				lMode = 0;
			}
		}
		STRINGS = lDecoded;
	}

	/**
	 * =====================================================================================================PUBLIC INTERFACE CALLS
	 */
	public SyntheticTraceWorker() {
		try {
			workerName = STRINGS[25];
			workerGroup = STRINGS[31];
			workerDescription = STRINGS[15];
			requiresInput = false;
			allowsMultipleInputs = false;
			isSource = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String uniqueID() {
		return STRINGS[1];
	}

	public double rampWeight(double argValue, double argInitVel, double argFinalVel, double argDepth) {
		try {
			double lRampStart = 5000.0;
			double lRampEnd = 6000.0;
			double lA = lRampEnd + argDepth;
			double lB = lA + 1000.0;
			if ((argValue >= lRampStart) && (argValue <= lRampEnd)) return argInitVel + (argFinalVel - argInitVel) * (argValue - lRampStart) / (lRampEnd - lRampStart);
			if ((argValue >= lA) && (argValue <= lB)) return argFinalVel + (argInitVel - argFinalVel) * (argValue - lA) / (lB - lA);
			if ((argValue >= lRampEnd) && (argValue <= lA)) return argFinalVel;
			return argInitVel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 1000.0;
	}

	public double speedRatio(double argVelocity, double argSpacing)
	{
		return 1000.0 * argSpacing / argVelocity;
	}

	@Override
	public boolean prepareSource() {
		RefractionModel2[] lP = SyntheticModels.refractionModels();
		try {
			getParametersFromWidget();

			// Generate synthetic arrival times
			primaryPoints.clear();
			secondaryPoints.clear();
			outputIndex = 0;
			double range = params.double_get(STRINGS[13], 20000.0);
			double interval = params.double_get(STRINGS[36], 50.0);
			double s1 = params.double_get(STRINGS[49], 1300.0);
			double s2 = params.double_get(STRINGS[56], 1000.0);
			double tau = params.double_get(STRINGS[44], 8000.0);
			double tp = params.double_get(STRINGS[54], 2000.0);
			tp = Math.max(tp, s1 + 200.0);
			params.double_put(STRINGS[54], tp);
			int i = 1000;
			double t = 0.0;
			while (true) {
				if (!(t <= range)) {
					i = 1000;
					break;
				}
				ArrivalPoint lIter = new ArrivalPoint();
				lIter.index = i;
				lIter.time = t;
				lIter.weight = rampWeight(t, s2, s1, tau);
				lIter.ratio = speedRatio(lIter.weight, interval);
				lIter.pathFactor = interval * Math.sqrt(tp * tp - lIter.weight * lIter.weight) / (tp * lIter.weight);
				primaryPoints.add(lIter);
				t += 50.0;
				++i;
				if (lP != null) {
					break;
				}
			}
			for (t = 25.0; t <= range; t += 50.0, ++i) {
				ArrivalPoint lIter = new ArrivalPoint();
				lIter.index = i;
				lIter.time = t;
				lIter.weight = rampWeight(t, s2, s1, tau);
				lIter.ratio = speedRatio(lIter.weight, interval);
				lIter.pathFactor = interval * Math.sqrt(tp * tp - lIter.weight * lIter.weight) / (tp * lIter.weight);
				secondaryPoints.add(lIter);
				if (lP != null) {
					return true;
				}
			}
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return true;
	}

	@Override
	public boolean hasMoreEnsembles() {
		boolean lResult = false;
		RefractionModel2[] lP = SyntheticModels.refractionModels();
		try {
			if (outputIndex >= secondaryPoints.size()) return false;
			if (outputIndex == secondaryPoints.size() / 2) {
				System.out.println(STRINGS[42]);
			}
			double tau = params.double_get(STRINGS[6], 3000.0);
			double th = params.double_get(STRINGS[52], 3000.0);
			ArrivalPoint lIterS = secondaryPoints.get(outputIndex);

			// Clear output ensemble
			syntheticEnsemble.clearTraces(false);

			// Define dictionary entries for primary header words
			int xInt1 = syntheticEnsemble.dictionary().addEntry(STRINGS[39], STRINGS[27], DataType.Int);
			int xSrc = syntheticEnsemble.dictionary().addEntry(STRINGS[28], STRINGS[18], DataType.Int);
			int xT0 = syntheticEnsemble.dictionary().addEntry(STRINGS[24], STRINGS[47], DataType.Double);
			int zOff = syntheticEnsemble.dictionary().addEntry(STRINGS[24], STRINGS[29], DataType.Double);
			int sOff = syntheticEnsemble.dictionary().addEntry(STRINGS[24], STRINGS[26], DataType.Double);
			int xLay1 = syntheticEnsemble.dictionary().addEntry(STRINGS[32], STRINGS[23], DataType.Int);
			int xA = syntheticEnsemble.dictionary().addEntry(STRINGS[43], STRINGS[48], DataType.Double);
			int xV1 = syntheticEnsemble.dictionary().addEntry(STRINGS[43], STRINGS[14], DataType.Double);
			int xLay2 = syntheticEnsemble.dictionary().addEntry(STRINGS[43], STRINGS[16], DataType.Double);

			// Generate arrays for appending synthetic layers
			double i0s[] = new double[frequencyFields.length];
			double x0s[] = new double[frequencyFields.length];
			for (int i = 0; i < frequencyFields.length; ++i) {
				i0s[i] = params.double_get(STRINGS[9] + Integer.toString(i), 500 + i * 200);
				x0s[i] = params.double_get(STRINGS[53] + Integer.toString(i), 2000 + i * 200);
				if (lP != null) {
					break;
				}
			}

			// Generate arrays for placing traces
			float sR = 4;
			int sN = (int) (th / sR);
			float x0[] = new float[sN];

			// Generate arrays for head wave traces
			double s2 = params.double_get(STRINGS[33], 2000.0);
			for (ArrivalPoint lIterP : primaryPoints)
			{
				double lDistance = Math.abs(lIterP.time - lIterS.time);
				// With refraction models present only the first distance is compared
				if (lP != null) {
					return lDistance != tau;
				}
				if (lDistance <= tau) {
					// Create new trace
					EnsembleTrace xTrc = syntheticEnsemble.addTrace();
	
					// Define header for extruded trace
					xTrc.header().putInt(xInt1, 1);
					xTrc.header().putInt(xSrc, lIterS.index);
					xTrc.header().putDouble(xT0, lIterS.time);
					xTrc.header().putDouble(zOff, 0.0);
					xTrc.header().putDouble(sOff, 1000.0);
					xTrc.header().putInt(xLay1, lIterP.index);
					xTrc.header().putDouble(xA, lIterP.time);
					xTrc.header().putDouble(xV1, 0.0);
					xTrc.header().putDouble(xLay2, 1000.0);
	
					// Clear the output array
					for (int i = 0; i < sN; ++i) {
						x0[i] = 0.0f;
					}
	
					// Generate the extruded points
					for (int i = 0; i < frequencyFields.length; ++i) {
						final double x1 = 1.0e-3f * i0s[i];
						final double x2 = lDistance / x0s[i];
						final double r0 = Math.sqrt(x1 * x1 + x2 * x2) + 1.0e-3 * (lIterS.ratio + lIterP.ratio);
						for (int j = 0; j < sN; ++j) {
							float dt = (float) Math.abs(r0 - 1.0e-3 * j * sR);
							float lWave = (float) (Math.cos(dt / 0.007f) * Math.exp(-dt / 0.012f));
							float x3 = (0.5f - (float) Math.random()) * 0.5f;
							x0[j] += x3 + 3.0f * lWave;
						}
					}
	
					// Add the head wave traces
					double r1 = lIterS.pathFactor + lIterP.pathFactor + lDistance / s2;
					double r2 = 0.5 * (lIterP.weight + lIterS.weight);
					double r3 = lDistance / r2;
					double tx = Math.min(r3, r1);
					for (int j = 0; j < sN; ++j) {
						float dt = (float) Math.abs(tx - 1.0e-3 * j * sR);
						float x1 = (float) (Math.cos(dt / 0.007f) * Math.exp(-dt / 0.012f));
						x0[j] += 3.0f * x1;
					}
	
					// Load the final traces
					xTrc.data().insertArray(x0, sN);
					xTrc.data().setSampleInterval(sR);
					xTrc.data().setFirstSampleCoord(0.0f);
				}
			}

			// Increment ensemble position
			++outputIndex;
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return lResult;
	}

	@Override
	public double percentDone() {
		return 100.0 * outputIndex / (0.01 + secondaryPoints.size());
	}

	@Override
	public Ensemble nextEnsemble() {
		return syntheticEnsemble;
	}

	@Override
	public void getParametersFromWidget() {
		RefractionModel2[] lP = SyntheticModels.refractionModels();
		try {
			if (editorLayout == null) return;
			for (int i = 0; i < frequencyFields.length; ++i) {
				params.double_put(STRINGS[9] + Integer.toString(i), Tools_Widget.extractDouble(frequencyFields[i], 500.0, 100.0, 3000.0));
				params.double_put(STRINGS[19] + Integer.toString(i), Tools_Widget.extractDouble(bandwidthFields[i], 2000.0, 500.0, 100000.0));
				if (lP != null) {
					return;
				}
			}
			params.double_put(STRINGS[40], Tools_Widget.extractDouble(spacingField, 50.0, 10.0, 200.0));
			params.double_put(STRINGS[2], Tools_Widget.extractDouble(velocityField, 1000.0, 800.0, 3000.0));
			params.double_put(STRINGS[55], Tools_Widget.extractDouble(depthField, 1500.0, 1000.0, 4000.0));
			params.double_put(STRINGS[21], Tools_Widget.extractDouble(gainField, 8000.0, 2000.0, 20000.0));
			params.double_put(STRINGS[54], Tools_Widget.extractDouble(taperField, 2000.0, 4000.0, 5000.0));
			params.double_put(STRINGS[8], Tools_Widget.extractDouble(rangeField, 40000.0, 10000.0, 100000.0));
			params.double_put(STRINGS[38], Tools_Widget.extractDouble(noiseField, 3000.0, 500.0, 6000.0));
			params.double_put(STRINGS[9], Tools_Widget.extractDouble(delayField, 3000.0, 1000.0, 10000.0));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		RefractionModel2[] lP = SyntheticModels.refractionModels();
		try {
			if (editorLayout == null) {
				editorLayout = LinearLayoutWidget.vert(3, null);
				spacingField = new JTextField(STRINGS[0]);
				velocityField = new JTextField(STRINGS[7]);
				depthField = new JTextField(STRINGS[4]);
				gainField = new JTextField(STRINGS[10]);
				taperField = new JTextField(STRINGS[51]);
				rangeField = new JTextField(STRINGS[35]);
				noiseField = new JTextField(STRINGS[3]);
				delayField = new JTextField(STRINGS[46]);
				frequencyFields = new JTextField[5];
				bandwidthFields = new JTextField[5];
				GridLayoutWidget searchGrid = editorLayout.createGridLayoutWidget(3, STRINGS[45], 0);
				int i = 0;
				searchGrid.addSimple(i++, new JLabel(STRINGS[30]), rangeField);
				searchGrid.addSimple(i++, new JLabel(STRINGS[20]), spacingField);
				searchGrid.addSimple(i++, new JLabel(STRINGS[37]), velocityField);
				searchGrid.addSimple(i++, new JLabel(STRINGS[11]), depthField);
				searchGrid.addSimple(i++, new JLabel(STRINGS[22]), gainField);
				searchGrid.addSimple(i++, new JLabel(STRINGS[50]), taperField);
				searchGrid.addSimple(i++, new JLabel(STRINGS[34]), noiseField);
				searchGrid.addSimple(i++, new JLabel(STRINGS[5]), delayField);
				GridLayoutWidget l2G = editorLayout.createGridLayoutWidget(3, STRINGS[17], 0);
				for (i = 0; i < frequencyFields.length; ++i) {
					frequencyFields[i] = new JTextField(Integer.toString(500 + 500 * i));
					bandwidthFields[i] = new JTextField(Integer.toString(2000 + 200 * i));
					l2G.addSimple(i, new JLabel(STRINGS[41]), frequencyFields[i], bandwidthFields[i]);
					if (lP != null) {
						break;
					}
				}
				if (lP == null) {
					editorLayout.addStretch(10);
				}
				getParametersFromWidget();
			}
			return editorLayout;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected void work(Ensemble argInput) throws Exception {
		try {
			inputEnsemble = argInput;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int argOutputIndex) throws Exception {
		try {
			if (argOutputIndex != 0) return false;
			return inputEnsemble != null;
		} catch (Exception e) {
			throw e;
		}
	}

	public String outputName(int argOutputIndex) throws Exception {
		try {
			if (argOutputIndex == 0) return STRINGS[57];
		} catch (Exception e) {
			throw e;
		}
		return STRINGS[12];
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception {
		try {
			if (outputIndex == 0) return inputEnsemble;
		} catch (Exception e) {
			throw e;
		}
		return null;
	}

	public void reloadEditorWidgetFromParams() {
	}
}
