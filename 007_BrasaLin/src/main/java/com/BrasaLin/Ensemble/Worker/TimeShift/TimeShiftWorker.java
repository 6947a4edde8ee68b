package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Ensemble.EnsembleSettingsWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class TimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {

	// the ensemble passed in when work is called; it is also the output
	protected Ensemble inputEnsemble = null;

	// all components for input parameters will be put on this layout
	protected LinearLayoutWidget editorLayout;

	protected SliderWidget shiftSlider;

	// If hasTabs is enabled, then these will get included:
	protected EnsembleSettingsWidget firstTab;
	protected EnsembleSettingsWidget secondTab;
	protected EnsembleSettingsWidget thirdTab;

	public TimeShiftWorker() {
		try {
			displayName = stringTable[17];
			description = stringTable[18];
			category = stringTable[6];
			hasEditor = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return stringTable[3]; // This is the unique ID.
	}

	public void handleParameterWidgetChanged(Object sender) {
		try {
			getParametersFromWidget();
			broadcast(this, stringTable[5]); // Let the world know that the user has updated the parameters
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void handleMessenger(Messenger.Message msg, Object tag, Object subject) {
	}

	public void handleGenericObjectListener(Object tag, Object subject) {
		try {
			getParametersFromWidget();
			broadcast(this, stringTable[0]); // Let the world know that the user has updated the parameters
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// User has selected or changed something that needs to know the worker has been updated.
		try {

			broadcast(this, stringTable[0]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (editorLayout == null) {
				return;
			}

			try {
				// Store the slider value in the parameters
				parameters.double_put(stringTable[19], shiftSlider.getDoubleValue());

				// Tell the first tab to cache its settings:
				if (firstTab != null) {
					firstTab.saveSettings();
				}

			} catch (Exception e1) {
				throw wrapException(e1);
			}

			try {
				// Tell the second tab to cache its settings:
				if (secondTab != null) {
					secondTab.saveSettings();
				}
			} catch (Exception e) {
				throw wrapException(e);
			}

			try {
				// Tell the third tab to cache its settings:
				if (thirdTab != null) {
					thirdTab.saveSettings();
				}
			} catch (Exception e) {
				throw wrapException(e);
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {

			// This is the main class for editing, we will add each subordinate component to it
			if (editorLayout == null) {
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				double initial = parameters.double_get(stringTable[11], 0.0);
				shiftSlider = new SliderWidget(this, null, stringTable[7], 0, initial, -2000.0, 2000.0);
				shiftSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(shiftSlider, -1, null, true);
				editorLayout.addComponent(shiftSlider, 0);

				if (hasTabs) {
					editorLayout.createGapLabel(20);
					editorLayout.addComponent(new JLabel(stringTable[25]), 0);
					JTabbedPane tabs = new JTabbedPane();

					// A tab is an EnsembleSettingsWidget
					firstTab = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(stringTable[21]));
					tabs.addTab(stringTable[24], firstTab);
					secondTab = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(stringTable[4]));
					tabs.addTab(stringTable[22], secondTab);
					thirdTab = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(stringTable[1]));
					tabs.addTab(stringTable[26], thirdTab);

					editorLayout.addComponent(tabs, 0);
				}

				// This makes the items not get stretched out when the window is made large
				editorLayout.addStretch(10);
			}

			return editorLayout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public boolean requiresTraceTableColumns() {
		return false;
	}

	/**
	 * Flags the traces of the ensemble by the filter settings in the parameter tree.
	 * Returns true if that filter is enabled and the traces were flagged.
	 * 
	 * @param inputEnsemble ensemble whose traces get flagged
	 * @param parameterTree filter settings of one tab
	 * @return whether the filter was applied
	 */
	protected boolean flagTracesFromParameters(Ensemble inputEnsemble, ParameterTree parameterTree) {
		boolean ret = false;
		try {
			ret = parameterTree.bool_get(stringTable[9], false);
			if (!ret) {
				return false;
			}

			String searchTraceHeader = parameterTree.string_get(stringTable[10], stringTable[2]);
			String filter = parameterTree.string_get(stringTable[13], stringTable[12]);
			double filterMinValue = parameterTree.double_get(stringTable[20], -1e20);
			double filterMaxValue = parameterTree.double_get(stringTable[14], -1e20);
			Tools_Ensemble.flagTracesForInputEnsemble(inputEnsemble, searchTraceHeader, filter, filterMinValue, filterMaxValue);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			ret = false;
		}
		return ret;
	}

	protected void work(Ensemble inputEnsemble) throws Exception {
		RefractionProject[] proj = getRefractionArray();
		try {
			this.inputEnsemble = inputEnsemble;

			boolean enabledFlag1 = false;
			boolean enabledFlag2 = false;
			boolean enabledFlag3 = false;
			boolean useFilteredTraces = false;

			// clear ensemble flags before filtering in any traces
			Tools_Ensemble.clearFlagTracesForInputEnsemble(inputEnsemble);

			// if using tabs, evaluate each before running through each trace
			if (hasTabs) {
				ParameterTree params1 = parameters.ParameterTree_get(stringTable[15]);
				enabledFlag1 = flagTracesFromParameters(inputEnsemble, params1);

				ParameterTree params2 = parameters.ParameterTree_get(stringTable[27]);
				enabledFlag2 = flagTracesFromParameters(inputEnsemble, params2);

				ParameterTree params3 = parameters.ParameterTree_get(stringTable[23]);
				enabledFlag3 = flagTracesFromParameters(inputEnsemble, params3);
			}
			// if any tab is set to be used, useFilteredTraces is true
			useFilteredTraces = enabledFlag1 || enabledFlag2 || enabledFlag3;

			double shift = parameters.double_get(stringTable[19], 0.0);

			for (int i = 0; i < inputEnsemble.traceCount(); i++) {
				EnsembleTrace trace = inputEnsemble.trace(i);

				try {
					if (proj != null) {
						break; // Stop once a refraction array has been set
					}

					if (useFilteredTraces && !trace.flagged) {
						// if tab settings active, and trace filtered
						continue; // Skip over this trace because it was filtered out.
					}
				} catch (Exception e) {
					throw wrapException(e);
				}

				try {

					if (trace.hasData()) {
						FloatArrayWrapper data = trace.data();

						data.addShiftToFirstSampleCoord((float) shift);

					}
				} catch (Exception e) {
					throw wrapException(e);
				}

			}
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
			valid = false;
			errorMessage = e1.getMessage();
		}

	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int output_num) throws Exception {
		try {
			if (output_num != 0) {
				return false;
			}

			// We have a single output.
			boolean ret = inputEnsemble != null;
			return ret;

		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	public String outputName(int output_num) throws Exception {
		try {
			if (output_num == 0) {
				return stringTable[16]; // short description for this output
			}
		} catch (Exception e) {
			throw wrapException(e);
		}
		return stringTable[8];
	}

	@Override
	public Ensemble output(int output_num) throws Exception {
		try {
			if (output_num == 0) {
				return inputEnsemble;
			}
			return null;
		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	public void reloadEditorWidgetFromParams() {

	}

	// Shared/Static variable list:
	private static RefractionProject refractionArray[];

	public static void setRefractionArray(RefractionProject[] proj) {
		refractionArray = proj;
	}

	public static RefractionProject[] getRefractionArray() {
		return refractionArray;
	}

	// Strings used by this worker, decoded once when the class is loaded.
	private static final String[] stringTable;

	static {
		String[] strings = new String[28];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		setRefractionArray(null);
		int position = -1;
		int key = 20;
		boolean secondBlock = false;
		while (true) {
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 123;
					break;
				case 2:
					mask = 84;
					break;
				case 3:
					mask = 111;
					break;
				case 4:
					mask = 83;
					break;
				case 5:
					mask = 45;
					break;
				default:
					mask = 124;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondBlock) {
				stringTable = strings;
				break;
			}
			// switch to the second encoded block
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u000b';
			position = -1;
			key = 43;
			secondBlock = true;
		}
	}

	private static Exception wrapException(Exception e) {
		return e;
	}

}
