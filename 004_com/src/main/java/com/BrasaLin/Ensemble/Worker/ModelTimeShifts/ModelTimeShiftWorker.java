/*
 * Shifts each trace of a shot ensemble in time by a travel time computed from an eikonal model
 * loaded from a directory picked in the editor. The editor combo is filled with subdirectories of
 * a RefractionContext directory, and a selection is stored in the parameters before
 * loadEikonalModel builds the model. work reads the source position from the first trace, sets up
 * the model once per ensemble, then looks up each receiver's travel time and subtracts it from
 * that trace's first sample coordinate. The same ensemble object is then exposed as the single
 * output. The refreshing flag keeps combo events raised during repopulation from reloading the
 * model.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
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
import com.BrasaLin.Refraction.Eikonal2D.EikonalTravelTimes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ModelTimeShiftWorker extends EnsembleWorker_Base implements
		IParameterWidgetListener, ActionListener,
		GenericObjectListener.Listener, Messenger.Listener {
	/**
	 * Set on every work call, even for an empty ensemble; outputValid reports false only until the
	 * first call.
	 */
	protected Ensemble inputEnsemble = null;
	protected float[] travelTimes = null;
	
	protected LinearLayoutWidget editorPanel;
	protected ComboStringListWrapper directoryCombo;
	protected JButton runButton;
	
	protected EikonalTravelTimes eikonalModel;
	
	/**
	 * Starts true so combo events fired while the editor is first built are ignored; refreshModels
	 * clears it only when it completes without an exception.
	 */
	protected boolean refreshing = true;
	
	/**
	 * The value -9999 means no shot yet; loadEikonalModel resets it and work sets it to the
	 * current shot number.
	 */
	protected int selectedShot = -9999;
	
	@Override
	public String uniqueID() {
		return strings[1];
	}

	public ModelTimeShiftWorker() {
		try {
			uses_bool = true;
			uniqueID_string = strings[22];
			name_string = strings[15];
			version_string = strings[0];
			predictable = true;
			needsEditor = true;
		}
		catch( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void handleMessenger(Messenger.Message theMessage, Object param,
			Object listenerData) {
	}

	/**
	 * Only a user change of the combo is acted on: the selection is stored, the model is rebuilt,
	 * and a notice is broadcast.
	 */
	public void handleGenericObjectListener(Object sender, Object listenerData) {
		try {
			if (sender == directoryCombo) {
				if (!refreshing) {
					String selection = directoryCombo.getSelectedString();
					parameters.string_put(strings[2], selection);
					
					loadEikonalModel();
					
					broadcast(this, strings[24]);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Repopulates the combo, restores the stored selection, and loads a model only if none is
	 * loaded yet, so pressing the button never discards a working model.
	 */
	protected void refreshModels() {
		try {
			refreshing = true;
			
			RefractionContext rc = RefractionContext.instance();
			
			String dir = rc.getDirectory(strings[21]);
			
			ArrayList<String> folders = Tools_FileSystem.subdirectories(dir, false);
			directoryCombo.setStringArray(folders);
			
			String prev = parameters.string_get(strings[2], "");
			try {
				// A stored value of zero or one character is treated as no previous selection.
				if (prev.length() > 1) {
					directoryCombo.setPreferredSelected(prev);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			
			try {
				if ((directoryCombo.getItemCount() >= 1) && (eikonalModel == null)) {
					String selection = directoryCombo.getSelectedString();
					parameters.string_put(strings[2], selection);
					
					loadEikonalModel();
					
					broadcast(this, strings[12]);
				}
			} catch (Exception e) {
				throw wrapException(e);
			}
			
			refreshing = false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * The model and shot are cleared first, so an empty directory parameter, an exception or a
	 * model that is not ready all leave eikonalModel null.
	 */
	protected void loadEikonalModel() {
		try {
			eikonalModel = null;
			selectedShot = -9999;
	
			String dir = parameters.string_get(strings[13], "");
			if (dir.length() < 1) {
				return;
			}
			
			eikonalModel = new EikonalTravelTimes(dir);
			if (!eikonalModel.isReady()) {
				eikonalModel = null;
			}
		}
		catch( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * The editor's button rescans the model directories.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			refreshModels();
		}
		catch( Exception ee ) {
			ExceptionMonitor.add(ee);
		}
	}

	public void handleParameterWidgetChanged(Object sender) {
	}

	/**
	 * Returns early before the editor exists or while the combo is empty, so the stored selection
	 * is never overwritten with nothing.
	 */
	public void getParametersFromWidget() {
		try {
			if (editorPanel == null) {
				return;
			}
			if (directoryCombo.getItemCount() < 1) {
				return;
			}

			String selection = directoryCombo.getSelectedString();
			parameters.string_put(strings[2], selection);
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	public boolean hasEditorWidget() {
		return true;
	}

	/**
	 * The panel is built once; later calls return the same instance, so the Messenger listener is
	 * registered only once.
	 */
	public JComponent editorWidget() throws Exception {
		try {
			if (editorPanel == null) {
				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				directoryCombo = new ComboStringListWrapper();
				directoryCombo.listener().addListener(this);

				JLabel label = new JLabel(strings[5]);

				editorPanel.addComponent(label, 0);
				editorPanel.createGapLabel(15);

				editorPanel.addComponent(directoryCombo, 0);

				runButton = editorPanel.createButton(strings[20], this, 0);

				editorPanel.addStretch(10);

				refreshModels();
				
				loadEikonalModel();

				Messenger.singleton().addListener(this);
			}
			return editorPanel;
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			throw ee;
		}
	}

	/**
	 * Returning early on an empty ensemble or an unready context leaves workSucceeded untouched; a
	 * missing model or a non-shot ensemble marks failure with a status message.
	 */
	protected void work(Ensemble ensemble) throws Exception {

		try {
			inputEnsemble = ensemble;
			if (inputEnsemble.traceCount() < 1) {
				return;
			}
						
			if (!RefractionContext.instance().isReady()) {
				return;
			}
			
			try {
				if (eikonalModel == null) {
					loadEikonalModel();
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			
			if (eikonalModel == null) {
				statusMessage = strings[25];
				workSucceeded = false;
				return;
			}
			
			
			// A negative result means the ensemble is not a shot gather; otherwise the value is
			// the shot number.
			int printShot = Tools_Ensemble.isShotEnsemble(ensemble);
			
			if (printShot < 0) {
				statusMessage = strings[6];
				workSucceeded = false;
				return;
			}

			int xSrcHdrIndex = inputEnsemble.dictionary().getEntryIndex(strings[19], strings[26]);
			int ySrcHdrIndex = inputEnsemble.dictionary().getEntryIndex(strings[8], strings[3]);
			int zSrcHdrIndex = inputEnsemble.dictionary().getEntryIndex(strings[8], strings[16]);
			// The second source depth is optional: -9999 marks it absent, and source_z2 then stays
			// 0.0.
			int zSrcHdrIndex2 = -9999;
			if (inputEnsemble.dictionary().containsEntry(strings[8], strings[9]))
				zSrcHdrIndex2 = inputEnsemble.dictionary().getEntryIndex( strings[8], strings[11]);
			
			int xRecHdrIndex = inputEnsemble.dictionary().getEntryIndex(strings[14], strings[10]);
			int yRecHdrIndex = inputEnsemble.dictionary().getEntryIndex(strings[23], strings[18]);
			int zRecHdrIndex = inputEnsemble.dictionary().getEntryIndex(strings[23], strings[17]);
			
			// The source position is read from trace 0 only, since every trace of a shot ensemble
			// shares one source.
			double source_x = inputEnsemble.trace(0).header()
					.getDouble(xSrcHdrIndex);
			double source_y = inputEnsemble.trace(0).header()
					.getDouble(ySrcHdrIndex);
			double source_z = inputEnsemble.trace(0).header()
					.getDouble(zSrcHdrIndex);
			double source_z2 = 0.0;

			if (zSrcHdrIndex2 >= 0) {
				source_z2 = inputEnsemble.trace(0).header().getDouble(zSrcHdrIndex2 );
			}
						
			// The ensemble's maximum offset is passed to setup as its final argument.
			double channel_spacing = Tools_Ensemble.maximumOffset(inputEnsemble);

			try {
				eikonalModel.setup(-9999, source_x,
						source_y, source_z, source_z2, channel_spacing);

				if (printShot != selectedShot) {
					selectedShot = printShot;
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			// Receiver coordinates are read per trace, and each trace is shifted in place within
			// the input ensemble.
			int i = 0;
			
				for (i = 0; i < inputEnsemble.traceCount(); i++) {
					EnsembleTrace trc = inputEnsemble.trace(i);

					double rx = trc.header().getDouble(xRecHdrIndex);
					double ry = trc.header().getDouble(yRecHdrIndex);
					double rz = trc.header().getDouble(zRecHdrIndex);

					float shift_to_zero = eikonalModel.travelTime(-9999, rx, ry, rz);
					
					// Travel times of 20000 or more leave the trace unshifted; otherwise a time of
					// 35.5 moves a first sample coordinate of 0 to -35.5.
					if (shift_to_zero < 20000)
						trc.data().addShiftToFirstSampleCoord( -shift_to_zero);
				}

		} catch (Exception e) {
			// Any exception marks the run failed, and its message becomes the status.
			ExceptionMonitor.add(e);
			workSucceeded = false;
			statusMessage = e.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	/**
	 * Index 0 is the only valid output, and only once work has run.
	 */
	public boolean outputValid(int index) throws Exception {
		try {
			if (index == 0)
				return inputEnsemble != null;
		} catch (Exception ex) {
			throw wrapException(ex);
		}
		return false;
	}

	/**
	 * Index 0 gets its own name; any other index gets a fallback name.
	 */
	public String outputName(int index) throws Exception {
		try {
			if (index == 0)
				return strings[7];
		} catch (Exception ex) {
			throw wrapException(ex);
		}

		return strings[4];
	}

	public Ensemble output(int index) throws Exception {
		try {
			if (index == 0)
				return inputEnsemble;
		} catch (Exception ex) {
			throw wrapException(ex);
		}

		return null;
	}
	
	public void reloadEditorWidgetFromParams() {
		
	}

	/**
	 * Returns the same exception, so rethrown exceptions keep their original type and stack.
	 */
	private static Exception wrapException(Exception ex) {
		return ex;
	}
	
	/**
	 * Holds the constant strings used as parameter keys, header dictionary names, labels and
	 * status messages, each looked up by position.
	 */
	private static final String strings[];

	// Decodes the string table from two encoded blocks of length-prefixed segments.
	static {
		String[] decoded = new String[27];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char segmentLength = '\u001a';
		int pos = -1;
		int key = 42;
		boolean secondBlob = false;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 87;
						break;
					case 1:
						mask = 72;
						break;
					case 2:
						mask = 93;
						break;
					case 3:
						mask = 110;
						break;
					case 4:
						mask = 121;
						break;
					case 5:
						mask = 61;
						break;
					default:
						mask = 127;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// The char just past a segment gives the next segment's length.
			if ((pos += segmentLength) < blobLength) {
				segmentLength = blob.charAt(pos);
				continue;
			}
			// Stops after the second block; otherwise the state is reset with the second block's
			// first length and key.
			if (secondBlob) {
				break;
			}
			blob = "";
			blobLength = "".length();
			segmentLength = '\u0019';
			pos = -1;
			key = 106;
			secondBlob = true;
		}
		strings = decoded;
	}

}
