/*
 * An ensemble worker that applies normal moveout to its input, using two double parameters edited
 * through two sliders. Moving a slider calls handleParameterWidgetChanged, which copies both
 * slider values into the parameters through getParametersFromWidget and then broadcasts. work
 * reads the values back, rejects a first value near zero, and calls
 * Tools_Ensemble.applyNormalMoveout, then republishes the same ensemble as its one output. After a
 * run, the shared selected stack in MoveoutStackWorker is cleared when RefractionContext has no
 * current session.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

public class NormalMoveoutWorker extends EnsembleWorker_Base implements 
	IParameterWidgetListener
{
	protected Ensemble inputEnsemble = null;
	protected float [] samples = null;

	protected LinearLayoutWidget editorPanel = null;
	/**
	 * Created in editorWidget with a range from 100.0 to 30000.0; getParametersFromWidget reads it
	 * once editorPanel exists.
	 */
	protected SliderWidget velocitySlider;
	/**
	 * Created in editorWidget with a range from 0.0 to 10000.0.
	 */
	protected SliderWidget offsetSlider;

	
	/**
	 * Filled once by the static initializer below with the same length-prefixed XOR scheme as the
	 * other moveout workers.
	 */
	private static final String[] strings;
	
	// Decodes the string table
	static {
		String[] decoded = new String[14];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = 23;
		int index = -1;
		outer:
		while (true) {
			int key = 123;
			index++;
			String part = encoded.substring(index, index + partLength);
			int mode = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 107;
							break;
						case 1:
							mask = 71;
							break;
						case 2:
							mask = 11;
							break;
						case 3:
							mask = 74;
							break;
						case 4:
							mask = 8;
							break;
						case 5:
							mask = 48;
							break;
						default:
							mask = 7;
							break;
					}
					// Each char is XORed with key ^ mask, and the mask is picked by the char's
					// position modulo 7.
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (mode) {
					case 0:
						decoded[count++] = value;
						if ((index += partLength) < encodedLength) {
							partLength = encoded.charAt(index);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((index += partLength) < encodedLength) {
							partLength = encoded.charAt(index);
							continue outer;
						}
						encoded = "";
						encodedLength = "".length();
						partLength = 8;
						index = -1;
						break;
				}
				key = 87;
				index++;
				part = encoded.substring(index, index + partLength);
				mode = 0;
			}
		}
	}
	
	/** Constructor */
	public NormalMoveoutWorker() {
		super();
		try {
			// Any exception from this setup is logged and swallowed, so construction goes on.
			shortName = strings[13];
			description = strings[11];
			longName = strings[9];
				
			usesParameters = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Return a unique ID for the this worker */
	@Override
	public String uniqueID() {
		return strings[10];
	}

	@Override
	public void handleParameterWidgetChanged(Object widget) {
		try {
			// Every slider change rewrites both parameters before listeners are told; a failure in
			// either step is logged and swallowed.
			getParametersFromWidget();
			broadcast(this, strings[12]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void getParametersFromWidget() {
		try {
			// The sliders are built right after the panel in editorWidget, so this check keeps
			// unbuilt sliders from being read.
			if (editorPanel == null) {
				return;
			}
			parameters.double_put(strings[13], velocitySlider.getDoubleValue());
			parameters.double_put(strings[2], offsetSlider.getDoubleValue());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget()
	throws Exception
	{
		JComponent widget = null;
		try {
			if (editorPanel == null) {
				editorPanel = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical,
					0,
					null
				);
				
				// The starting slider positions come from stored parameters and default to 2000.0
				// each when absent.
				double moveout = parameters.double_get(strings[3], 2000.0);
				double offset = parameters.double_get(strings[4], 2000.0);
				
				velocitySlider  = new SliderWidget(
					this, // listener
					null, // owner
					strings[0], // label
					0, // units
					moveout,// initial value
					100.0, // min
					30000.0 // max
				);
				offsetSlider  = new SliderWidget(
					this, // listener
					null, // owner
					strings[5], // label
					0, // units
					offset,// initial value
					0.0, // min
					10000.0 // max
				);
				
				// Only the first slider has its range lock turned off; the offset slider keeps its
				// default setting.
				velocitySlider.setRangeLocked(false);
				
				Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);
				Tools_FontChanger.changeSizeOfFont(offsetSlider, -1, null, true);
				
				// The sliders are stacked top to bottom in the vertical layout, with the stretch
				// after them.
				editorPanel.addComponent(velocitySlider, 0);
				editorPanel.addComponent(offsetSlider, 0);
				
				editorPanel.addStretch(10);
			}
			// Later calls return the panel built on the first call, without rebuilding it.
			widget = editorPanel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
		return widget;
	}
	public void reloadEditorWidgetFromParams() {	
	}

	/** This does all the work. */
	protected void work(Ensemble ensemble) throws Exception {
		MoveoutStackWorker.getSelectedStack();
		try {
			this.inputEnsemble = ensemble;
			// The first value defaults to 0.0, so an unset parameter fails the check below instead
			// of running; the second value defaults to 2000.0.
			double moveout = parameters.double_get(strings[13], 0.0);
			double offset = parameters.double_get(strings[2], 2000.0);
			
			// Values within 0.001 of zero, such as 0.0005 or -0.0005, end the run with success
			// false, and no moveout is applied.
			if (Math.abs(moveout) < 0.001) {
				success = false;
				errorMessage = strings[6];
				return;
			}
			// A false result marks the run as failed, but inputEnsemble is already set, so output
			// 0 stays available.
			boolean worked = Tools_Ensemble.applyNormalMoveout(this.inputEnsemble, moveout, offset);
			if (!worked){
				success = false;
				errorMessage = strings[8];
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
		// Clear the selected stack when there is no current session
		if (RefractionContext.currentSession() == null) {
			// This runs after the try block, whether the run succeeded or an exception was caught,
			// but the early return for a near-zero first value skips it; the static field is
			// shared by all workers.
			MoveoutStackWorker.setSelectedStack("");
		}
	}
	
	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index)
	throws Exception
	{
		try {		
			// Valid once work has stored an ensemble, including after a failed moveout.
			if (index == 0) {
				return inputEnsemble != null;
			}
			return false;
		} catch (Exception e) {
			throw e;
		}
	}

	public String outputName(int index)
	throws Exception
	{
		try {
			if (index == 0) {
				return strings[7];
			}
			// Every index other than 0 gets the same fallback name.
			return strings[1];
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public Ensemble output(int index)
	throws Exception
	{
		try {
			if (index == 0) {
				// The same ensemble object that work received is returned; every other index
				// yields null.
				return inputEnsemble;
			}
	
			return null;
		} catch (Exception e) {
			throw e;
		}
	}

}
