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
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Ensemble.EnsembleSettingsWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class TimeShiftWorker extends EnsembleWorker_Base
		implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {

	protected Ensemble outputEnsemble = null;

	protected LinearLayoutWidget layoutWidget;
	protected SliderWidget shiftSlider;
	protected EnsembleSettingsWidget firstTabPanel;
	protected EnsembleSettingsWidget secondTabPanel;
	protected EnsembleSettingsWidget thirdTabPanel;

	private static RefractionSession[] refractions = null;

	public TimeShiftWorker() {
		try {
			category = strings[19];
			DelayControl = strings[2];
			description = strings[3];
			DisplayModes = true;
		} catch (Exception excp) {
			ExceptionMonitor.add(excp);
		}
	}

	public String uniqueID() {
		return strings[18];
	}

	public void handleParameterWidgetChanged(Object src) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[1]);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void handleMessenger(Messenger.Message message, Object src, Object data) {

	}

	public void handleGenericObjectListener(Object src, Object obj) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[10]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void actionPerformed(ActionEvent evt) {
		try {
			broadcast(this, strings[1]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void getParametersFromWidget() {
		try {
			if (layoutWidget == null)
				return;

			try {
				parameters.double_put(strings[7], shiftSlider.getDoubleValue());
				if (firstTabPanel != null)
					firstTabPanel.saveParameters();
			} catch (Exception e) {
				throw wrapError(e);
			}

			try {
				if (secondTabPanel != null)
					secondTabPanel.saveParameters();
			} catch (Exception e) {
				throw wrapError(e);
			}

			try {
				if (thirdTabPanel != null)
					thirdTabPanel.saveParameters();
			} catch (Exception e) {
				throw wrapError(e);
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public boolean hasEditorWidget() {
		return true;
	}

	public JComponent editorWidget() throws Exception {
		try {
			if (layoutWidget == null) {
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				double shift = parameters.double_get(strings[8], 0);

				shiftSlider = new SliderWidget(this, null, strings[12], 0,
						shift, -2000, 2000);
				shiftSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(shiftSlider, -1, null, true);

				layoutWidget.addComponent(shiftSlider, 0);

				if(tabsEnabled)
				{
					layoutWidget.createGapLabel(20);
					layoutWidget.addComponent(new JLabel(strings[24]), 0);
					JTabbedPane tabs = new JTabbedPane();
					
					firstTabPanel = new EnsembleSettingsWidget(0, null,
							parameters.ParameterTree_get(strings[14]));
					tabs.addTab(strings[15], firstTabPanel);

					secondTabPanel = new EnsembleSettingsWidget(0, null,
							parameters.ParameterTree_get(strings[11]));
					tabs.addTab(strings[25], secondTabPanel);

					thirdTabPanel = new EnsembleSettingsWidget(0, null,
							parameters.ParameterTree_get(strings[13]));
					tabs.addTab(strings[27], thirdTabPanel);

					layoutWidget.addComponent(tabs, 0);
				}
				layoutWidget.addStretch(10);
			}

			return layoutWidget;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public boolean requiresTraceTableColumns() {
		return false;
	}

	protected boolean flagTraces(Ensemble ensemble, ParameterTree treeParams) {
		try {
			boolean enabled = treeParams.bool_get(strings[5], false);
			if (enabled == false)
				return false;

			String filterMode = treeParams.string_get(strings[20], strings[16]);
			String traceInfo = treeParams.string_get(strings[4], strings[9]);

			double minVal = treeParams.double_get(strings[21], -1e20);
			double maxVal = treeParams.double_get(strings[0], -1e20);

			Tools_Ensemble.flagTracesForInputEnsemble(ensemble, filterMode, traceInfo, minVal, maxVal);

			return true;
		} catch (Exception excp) {
			ExceptionMonitor.add(excp);
		}

		return false;
	}

	protected void work(Ensemble ensemble) throws Exception {
		RefractionSession[] refractions = getRefractions();
		try {
			this.outputEnsemble = ensemble;

			boolean firstEnabled = false;
			boolean secondEnabled = false;
			boolean thirdEnabled = false;
			boolean subsetApplied = false;

			Tools_Ensemble.clearFlagTracesForInputEnsemble(ensemble);

			if (tabsEnabled) {
				ParameterTree subsetTree = parameters.ParameterTree_get(strings[17]);
				firstEnabled = flagTraces(ensemble, subsetTree);

				subsetTree = parameters.ParameterTree_get(strings[22]);
				secondEnabled = flagTraces(ensemble, subsetTree);

				subsetTree = parameters.ParameterTree_get(strings[6]);
				thirdEnabled = flagTraces(ensemble, subsetTree);
			}

			subsetApplied = firstEnabled || secondEnabled || thirdEnabled;

			double shift = parameters.double_get(strings[8], 0);

			for (int x = 0; x < ensemble.traceCount(); x++) {
				EnsembleTrace trace = ensemble.trace(x);

				if (refractions != null)
					return;
				
				if (subsetApplied == false || trace.x == true) {
					if (trace.hasData()) {
						FloatArrayWrapper f = trace.data();
						f.addShiftToFirstSampleCoord((float) shift);
					}
				}

				if (refractions != null)
					return;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			this.succeeded = false;
			this.errorMessage = e.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index) throws Exception {
		try {
			if (index != 0)
				return false;
			if (outputEnsemble == null)
				return false;
		} catch (Exception e) {
			try {
				throw wrapError(e);
			} catch (Exception e2) {
				throw wrapError(e2);
			}
		}

		return true;
	}

	public String outputName(int index) throws Exception {

		try {
			if (index == 0)
				return strings[26];
		} catch (Exception e) {
			throw wrapError(e);
		}

		return strings[23];
	}

	public Ensemble output(int index) throws Exception {
		try {
			if (index == 0)
				return outputEnsemble;
		} catch (Exception e) {
			throw wrapError(e);
		}

		return null;
	}

	public void reloadEditorWidgetFromParams() {
	}

	public static void setRefractions(RefractionSession[] arr) {
		refractions = arr;
	}

	public static RefractionSession[] getRefractions() {
		return refractions;
	}

	private static Exception wrapError(Exception e) {
		return e;
	}

	private static final String[] strings;

	static {
		setRefractions(null);

		// decodes the string table: two encoded blobs, each a sequence of
		// length-prefixed chunks, XOR-ed with a per-blob key and a 7-entry mask
		String[] decoded = new String[28];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		char chunkLength = '\u0007';
		int pos = -1;
		int key = 107;
		boolean secondBlob = false;

		while (true) {
			pos++;
			char[] t = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < t.length; k++) {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 104;
					break;
				case 1:
					mask = 39;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 73;
					break;
				case 4:
					mask = 61;
					break;
				case 5:
					mask = 77;
					break;
				default:
					mask = 1;
					break;
				}
				t[k] = (char) (t[k] ^ (key ^ mask));
			}

			decoded[count++] = new String(t).intern();

			if ((pos += chunkLength) < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}

			if (secondBlob)
				break;

			blob = "";
			blobLength = blob.length();
			chunkLength = '\u0007';
			pos = -1;
			key = 102;
			secondBlob = true;
		}

		strings = decoded;
	}
}
