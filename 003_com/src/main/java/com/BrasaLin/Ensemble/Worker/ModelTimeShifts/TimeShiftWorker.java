package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Eikonal2D.EikonalModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class TimeShiftWorker extends EnsembleWorker_Base implements
		IParameterWidgetListener, ActionListener,
		GenericObjectListener.Listener, Messenger.Listener {

	private static final String[] stringTable;

	// Decode the string table
	static {
		String[] table = new String[27];
		int offset = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		decode: while (true) {
			int seed = 90;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int mask;
					switch (idx % 7) {
					case 0:
						mask = 36;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 111;
						break;
					case 3:
						mask = 116;
						break;
					case 4:
						mask = 120;
						break;
					case 5:
						mask = 8;
						break;
					default:
						mask = 79;
						break;
					}
					chars[idx] = (char) (chars[idx] ^ (seed ^ mask));
				}
				String val = new String(chars).intern();
				if (stage == 0) {
					table[offset++] = val;
					if ((position += chunkLength) >= dataLength)
						break decode;
					chunkLength = data.charAt(position);
				} else {
					table[offset++] = val;
					if ((position += chunkLength) < dataLength) {
						chunkLength = data.charAt(position);
						continue decode;
					}
					data = "";
					dataLength = "".length();
					chunkLength = '\u0019';
					position = -1;
				}
				seed = 85;
				position++;
				chunk = data.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		stringTable = table;
	}

	protected Ensemble ensemble = null;

	protected float[] shiftValues = null;

	protected LinearLayoutWidget editorPanel;

	protected ComboStringListWrapper folderCombo;

	protected JButton refreshButton;

	protected EikonalModel model;

	protected boolean suppressUpdates = true;

	protected int shotIndex = -9999;

	public TimeShiftWorker() {
		try {

			requiresEditor = true;
			displayName = stringTable[11];
			description = stringTable[23];
			category = stringTable[14];

			enabled = true;
			ready = true;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleMessenger(Messenger.Message message, Object param1, Object param2) {
		try {

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object parent, Object listenerData) {
		try {

			if (parent != folderCombo)
				return;

			if (suppressUpdates == true)
				return;

			String folder = folderCombo.getSelectedString();
			parameters.string_put(stringTable[0], folder);

			loadModel();

			String message_string = stringTable[2];
			broadcast(this, message_string);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return stringTable[16];
	}

	protected void refreshFolderList() {
		try {

			suppressUpdates = true;

			RefractionContext context = RefractionContext.instance();
			String modelPath = context.folderPath(stringTable[4]);
			ArrayList<String> folders = Tools_FileSystem.subdirectories(
					modelPath, false);
			folderCombo.setStringArray(folders);

			// Restore the saved selection from the parameters
			String folder = parameters.string_get(stringTable[0], "");
			if (folder.length() > 1)
				folderCombo.setPreferredSelected(folder);

			if (folderCombo.getItemCount() < 1 || model != null) {
				// do nothing if there are no items or we already have a model

			} else {

				// make sure we stuff the new selection into the parameters
				folder = folderCombo.getSelectedString();
				parameters.string_put(stringTable[0], folder);

				loadModel();
				String message_string = stringTable[20];
				broadcast(this, message_string);

			}

			suppressUpdates = false;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void loadModel() {
		try {

			model = null;
			shotIndex = -9999;

			String folder = parameters.string_get(stringTable[8], "");
			if (folder.length() < 1)
				return;

			model = new EikonalModel(folder);

			if (model.isLoaded() == false)
				model = null;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {

			refreshFolderList();

		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	}

	@Override
	public void handleParameterWidgetChanged(Object comp) {

	}

	@Override
	public void getParametersFromWidget() {
		try {

			if (editorPanel == null)
				return;

			// Make sure something is selected
			if (folderCombo.getItemCount() < 1)
				return;

			String folder = folderCombo.getSelectedString();

			parameters.string_put(stringTable[0], folder);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void reloadEditorWidgetFromParams() {
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {

			if (editorPanel == null) {

				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				folderCombo = new ComboStringListWrapper();
				folderCombo.listener().addListener(this);

				String mt_name = stringTable[17];
				JLabel lbl1 = new JLabel(mt_name);
				editorPanel.addComponent(lbl1, 0);

				editorPanel.createGapLabel(15);

				editorPanel.addComponent(folderCombo, 0);

				String refresh_name = stringTable[21];
				refreshButton = editorPanel.createButton(refresh_name,
						this, 0);

				editorPanel.addStretch(10);

				refreshFolderList();
				loadModel();

				Messenger.singleton().addListener(this);

			}

			return editorPanel;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}

	}

	@Override
	protected void work(Ensemble inputEnsemble) throws Exception {
		int[] flags = ControlFlags.current();
		try {

			ensemble = inputEnsemble;

			if (ensemble.traceCount() < 1) {
				return;
			}

			// Get the refraction context and make sure it is ready
			RefractionContext context = RefractionContext.instance();
			if (context.isReady() == false) {
				return;
			}

			// Do we need to load a new model from disk?
			if (model == null) {
				loadModel();
			}
			if (model == null) {
				errorMessage = stringTable[25];
				success = false;
				return;
			}

			// check the ensemble type
			int ensType = Tools_Ensemble.isShotEnsemble(inputEnsemble);
			if (ensType < 0) {
				errorMessage = stringTable[19];
				success = false;
				return;
			}

			// get the header entry indices for the shot values
			int xskeynum = ensemble.dictionary().getEntryIndex(stringTable[3],
					stringTable[10]);
			int yskeynum = ensemble.dictionary().getEntryIndex(stringTable[7],
					stringTable[9]);
			int zskeynum = ensemble.dictionary().getEntryIndex(stringTable[7],
					stringTable[5]);
			int offsetNum = -9999;
			if (ensemble.dictionary()
					.containsEntry(stringTable[7], stringTable[15])) {
				offsetNum = ensemble.dictionary().getEntryIndex(
						stringTable[7], stringTable[22]);
			}

			// get the header entry indices for the per-trace values
			int xEntry = inputEnsemble.dictionary().getEntryIndex(
					stringTable[6], stringTable[1]);

			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int yEntry = dictionary.getEntryIndex(stringTable[26], stringTable[18]);
			int zEntry = ensemble.dictionary().getEntryIndex(stringTable[26],
					stringTable[12]);

			// read the shot values from the first trace header
			double tempx = ensemble.trace(0).header()
					.getDouble(xskeynum);
			double tempy = ensemble.trace(0).header().getDouble(yskeynum);
			double tempz = ensemble.trace(0).header().getDouble(zskeynum);
			double tempoffset = 0;
			if (offsetNum >= 0) {
				tempoffset = ensemble.trace(0).header()
						.getDouble(offsetNum);
			}
			double maxOffset = Tools_Ensemble.maximumOffset(ensemble);

			try {
				model.setShot(-9999, tempx, tempy, tempz, tempoffset,
						maxOffset);

				if (ensType != shotIndex) {
					shotIndex = ensType;
				}
			} catch (Exception e2) {
				throw wrapException(e2);
			}

			// loop through all the traces
			for (int i = 0; i < ensemble.traceCount(); i++) {

				EnsembleTrace curTrace = ensemble.trace(i);
				double xvalue = curTrace.header().getDouble(
						xEntry);
				double yvalue = curTrace.header().getDouble(
						yEntry);
				double zvalue = curTrace.header().getDouble(
						zEntry);

				// get the time from the model
				float stMS = model.travelTime(-9999, xvalue, yvalue, zvalue);

				if (flags == null) {
					return;
				}

				// apply the correction value to the data
				if (stMS < 20000) {

					// apply the negative shift to the trace
					curTrace.data().addShiftToFirstSampleCoord(-stMS);

				}
			}

		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
			success = false;
			errorMessage = e1.getMessage();
		}
	}

	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(int outputIndex) throws Exception {
		try {

			if (outputIndex == 0) {
				return ensemble != null;
			}

			return false;

		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	@Override
	public String outputName(int outputIndex) throws Exception {
		try {

			if (outputIndex == 0) {
				return stringTable[24];
			}

		} catch (Exception e) {
			throw wrapException(e);
		}

		return stringTable[13];
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception {
		try {

			if (outputIndex == 0) {
				return ensemble;
			}
			return null;

		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	private static Exception wrapException(Exception e) {
		return e;
	}

}
