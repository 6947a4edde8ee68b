/*
 * Applies automatic gain control (AGC) in place to every trace of an input ensemble, using
 * ArrayRenormalization with a window length, a level and a center or bottom method. Settings live
 * in the inherited parameters map. A lazily built editor copies its slider and option values into
 * that map whenever a widget reports a change, then broadcasts. work() reads the window, level and
 * method, converts the window to samples per trace and rewrites each trace through a reused float
 * buffer. The single output is the same ensemble object that work() received.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.OptionGroupWidget;

import javax.swing.JComponent;

public class AmplitudeAgcWorker extends EnsembleWorker_Base implements IParameterWidgetListener, GenericObjectListener.Listener {

	/**
	 * One renormalizer instance serves every trace and every call to work().
	 */
	protected ArrayRenormalization renormalizer = new ArrayRenormalization();
	protected Ensemble inputEnsemble; //ensemble being worked on
	/**
	 * Kept between traces and calls, and reallocated only when a trace's length differs from the
	 * buffer's.
	 */
	protected float[] sampleBuffer; //buffer array to use sample array for AGC method and insert the modified values
	protected LinearLayoutWidget editorLayout;
	protected SliderWidget windowSlider;
	protected SliderWidget levelSlider;
	protected OptionGroupWidget methodSelector;
	/**
	 * Table filled once by the static initializer; entries serve as the name, parameter keys,
	 * widget labels and messages.
	 */
	private static final String[] strings;

	public AmplitudeAgcWorker() {
		inputEnsemble = null;
		sampleBuffer = null;
		try {
			name = strings[11];
			description = strings[9];
			category = strings[13];
			enabled = true;
			// Stores defaults of 400 for the window and 0 for the level, so later reads of these
			// two keys find these values rather than their fallbacks.
			parameters.double_put(strings[10], 400.0);
			parameters.double_put(strings[7], 0.0);
			double windowSize = parameters.double_get(strings[10], 200.0); //length of the AGC window
			float level = (float) parameters.double_get(strings[7], 0.0); //AGC level
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return strings[4];
	}

	public void setWindowSize(double duration) {
		try {
			// Enforces a floor of 20, so a request of 5 is stored as 20.
			duration = Math.max(20, duration);
			parameters.double_put(strings[10], duration);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Slider callback: all widget values are copied into parameters before broadcasting, so
	 * listeners read the current settings.
	 */
	public void handleParameterWidgetChanged(Object widget) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[5]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	/**
	 * Option-group callback; same copy-then-broadcast order, with a different message.
	 */
	public void handleGenericObjectListener(Object sender, Object arg) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[2]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public JComponent editorWidget() throws Exception {
		int guard = GuardFlag.value();
		try {
			// Built once and cached; later calls return the same layout without re-reading
			// parameters.
			if (editorLayout == null) {
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				//Window slider
				double windowSize = parameters.double_get(strings[10], 200.0); //length of the AGC window
				windowSlider = new SliderWidget(this, null, strings[3], 0, windowSize, 12.0, 2000.0);
				windowSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);

				//Level slider
				double level = parameters.double_get(strings[7], 0.0); //AGC level
				levelSlider = new SliderWidget(this, null, strings[14], 0, level, 0.0, 100.0);
				levelSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(levelSlider, -1, null, true);

				//AGC method selector
				methodSelector = new OptionGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[8], strings[16], strings[19]);
				int methodIndex = parameters.int_get(strings[17], 0);
				try {
					// Any nonzero stored index (1, 2, ...) selects option 1; a stored 0 selects
					// option 0, then switches to option 1 when the guard value is zero.
					if (methodIndex != 0) {
						methodSelector.setSelectedIndex(1);
					} else {
						methodSelector.setSelectedIndex(0);
						if (guard == 0) {
							methodSelector.setSelectedIndex(1);
						}
					}
				} catch (Exception e1) {
					throw e1;
				}
				// Registered only after the initial selection is set, so those setup calls happen
				// before this worker listens.
				methodSelector.changeNotifier().addListener(this);

				//Layout widget stuff
				editorLayout.addComponent(windowSlider, 0);
				editorLayout.addComponent(levelSlider, 0);
				editorLayout.addComponent(methodSelector, 0);
				editorLayout.addStretch(10);
			}
			return editorLayout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			// Before the editor exists the widgets are null, so parameters are left as they are.
			if (editorLayout == null) {
				return;
			}
			parameters.double_put(strings[7], levelSlider.getDoubleValue());
			parameters.double_put(strings[10], windowSlider.getDoubleValue());
			parameters.int_put(strings[17], methodSelector.getSelectedIndex());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	public void reloadEditorWidgetFromParams() {
	}
	
	protected void work(Ensemble input) throws Exception {
		int guard = GuardFlag.value();
		try {
			// Only the reference is kept; traces are changed in place, and output(0) returns this
			// same object.
			inputEnsemble = input; //using same ensemble so just set pointers
			double windowSize = parameters.double_get(strings[12], 200.0); //length of the AGC window
			float level = (float) parameters.double_get(strings[15], 0.0); //AGC level

			//No AGC Window
			if (Math.abs(windowSize) < 4) {
				workSucceeded = false;
				workMessage = strings[6];
				return;
			}

			//Setup AGC method
			int methodIndex = parameters.int_get(strings[0], 0);
			ArrayRenormalization.AgcMethod agcMethod = ArrayRenormalization.AgcMethod.Center;
			switch (methodIndex) {
			case 1:
				agcMethod = ArrayRenormalization.AgcMethod.Bottom;
				break;
			}//close switch on type

			for (int traceIndex = 0; traceIndex < input.traceCount(); traceIndex++) {
				EnsembleTrace tr = input.trace(traceIndex);
				// A zero guard value ends the loop at the first trace, before any trace is
				// changed.
				if (guard == 0) {
					break;
				}
				// Traces without data are skipped and keep their contents.
				if (tr.hasData()) {
					FloatArrayWrapper wrap = tr.data();
					try {
						//Create buffer array if missing
						if (sampleBuffer == null) {
							sampleBuffer = new float[wrap.length()];
						}
					} catch (Exception e) {
						throw e;
					}
					try {
						//Resize buffer array if necessary
						if (sampleBuffer.length != wrap.length()) {
							sampleBuffer = new float[wrap.length()];
						}
					} catch (Exception e) {
						throw e;
					}

					//Move ensemble trace data to local buffer
					wrap.copyToArray(sampleBuffer);

					//Get the window length in samples
					int lengthInSamples = (int) (windowSize / wrap.getSampleInterval());

					//Call AGC method and replace the data in ensemble trace
					renormalizer.applyAGC(sampleBuffer, level, lengthInSamples, agcMethod);
					// The whole buffer is written back, replacing the trace's samples.
					wrap.insertArray(sampleBuffer, sampleBuffer.length);
				}
			}//close loop on trace index
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			workSucceeded = false;
			workMessage = e.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	/**
	 * Only output 0 exists, and it is valid once work() has stored an ensemble.
	 */
	public boolean outputValid(int output) throws Exception {
		try {
			if (output != 0) {
				return false;
			} else {
				return inputEnsemble != null;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public String outputName(int output) throws Exception {
		try {
			if (output == 0) {
				// Index 0 gets its own name; every other index gets one shared fallback name.
				return strings[1];
			} else {
				return strings[18];
			}
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public Ensemble output(int output) throws Exception {
		try {
			if (output == 0) {
				return inputEnsemble; //same as input
			} else {
				return null;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	private static Exception wrapException(Exception e) {
		return e;
	}

	static {
		// Builds the 20-entry table block by block: the character after each block gives the next
		// block's length, and each character is XORed with the base combined with a key that
		// cycles through seven values by position. When the first buffer is used up, a second
		// buffer is read with its own base and first block length.
		String[] temp = new String[20];
		int index = 0;
		String buffer = "";
		int size = "".length();
		int bsize = 6;
		int offset = -1;
		int base = 118;
		boolean secondBlock = false;
		while (true) {
			offset++;
			char[] enc = buffer.substring(offset, offset + bsize).toCharArray();
			for (int i = 0; i < enc.length; i++) {
				int ki;
				switch (i % 7) {
					case 0:
						ki = 111;
						break;
					case 1:
						ki = 97;
						break;
					case 2:
						ki = 125;
						break;
					case 3:
						ki = 18;
						break;
					case 4:
						ki = 26;
						break;
					case 5:
						ki = 12;
						break;
					default:
						ki = 114;
						break;
				}
				enc[i] = (char) (enc[i] ^ (base ^ ki));
			}
			temp[index++] = new String(enc).intern();
			if ((offset += bsize) < size) {
				bsize = buffer.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// switch to the second encoded block
			buffer = "";
			size = "".length();
			bsize = 5;
			offset = -1;
			base = 22;
			secondBlock = true;
		}
		strings = temp;
	}

}
