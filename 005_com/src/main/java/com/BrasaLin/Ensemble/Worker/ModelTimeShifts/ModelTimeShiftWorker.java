/*
 * Subtracts modelled source-to-receiver travel times from the traces of a shot gather, using a
 * travel-time model loaded from a subdirectory of the refraction context's export path. The editor
 * widget lists those subdirectories in a combo box and has a button that lists them again;
 * choosing an entry stores it in the parameters and reloads the model. work() reads the source
 * position from the first trace and activates it in the model, then shifts each trace's
 * first-sample coordinate by the time to its receiver. The model field, the stored directory
 * parameter and the refreshing flag tie the widget events to the processing path.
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
import com.BrasaLin.Refraction.Eikonal2D.TravelTimeModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ModelTimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
	/**
	 * The last input passed to work(); output(0) returns it and outputValid(0) is true once work()
	 * has stored it, even if processing stopped early.
	 */
	protected Ensemble ensemble = null;
	protected float travelTimes[] = null;
	protected LinearLayoutWidget layout;
	protected ComboStringListWrapper directoryCombo;
	protected JButton refreshButton;
	protected TravelTimeModel eikonal;
	/**
	 * Starts true so that combo selection events are ignored until refreshDirectories() has
	 * finished filling the combo; handleGenericObjectListener checks it.
	 */
	protected boolean refreshing = true;
	/**
	 * -9999 marks no shot; loadEikonalModel() resets it and work() stores the shot index of the
	 * latest gather.
	 */
	protected int shotIndex = -9999;
	/**
	 * Lists the export path's subdirectories in the combo, reselects the stored directory, and
	 * loads a model only when none is loaded yet. The refreshing flag is raised around
	 * setStringArray so the selection events it causes do not store a directory or reload the
	 * model.
	 */
	protected void refreshDirectories()
	{
		try
		{
			refreshing = true;
			RefractionContext context = RefractionContext.instance();
			String exportPath = context.pathFor(strings[16]);
			ArrayList<String> modelDirectories = Tools_FileSystem.subdirectories(exportPath, false);
			directoryCombo.setStringArray(modelDirectories);
			// Select the stored model directory.
			String modelPath = parameters.string_get(strings[8], "");
			try
			{
				// An empty or one-character stored path is not applied, so the combo keeps
				// whatever selection setStringArray left.
				if (modelPath.length() > 1)
				{
					directoryCombo.setPreferredSelected(modelPath);
				}
			} catch (Exception _e) { throw _e; }
			try
			{
				// With a model already loaded, a refresh only lists the directories again and
				// keeps the current model; with an empty list nothing is stored.
				if (directoryCombo.getItemCount() >= 1 && eikonal == null)
				{
					// Set the parameters.
					parameters.string_put(strings[8], directoryCombo.getSelectedString());
					// Create the eikonal model.
					loadEikonalModel();
					// Notify.
					this.broadcast(this, strings[0]);
				}
			} catch (Exception _e) { throw _e; }
			// Reached only when no exception was thrown; otherwise the flag stays true and later
			// combo selections are ignored.
			refreshing = false;
		} catch (Exception _e) {
			ExceptionMonitor.add(_e);
		}
	}
	/**
	 * Clears the model before loading, so any failure, whether an empty directory parameter, an
	 * invalid model or an exception, leaves eikonal null, which work() reports as a missing model.
	 */
	protected void loadEikonalModel()
	{
		try
		{
			// Clear current worker details data.
			eikonal = null;
			shotIndex = -9999;
			// Validate we have a directory to import from.
			String directory = parameters.string_get(strings[8], "");
			if (directory.length() < 1)
			{
				return;
			}
			// Load the model.
			eikonal = new TravelTimeModel(directory);
			// Validate.
			if (eikonal.isValid() == false)
			{
				eikonal = null;
				return;
			}
		} catch (Exception _e) {
			ExceptionMonitor.add(_e);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The refresh button's only action.
			refreshDirectories();
		} catch (Exception _e) {
			ExceptionMonitor.add(_e);
		}
	}
	public void handleParameterWidgetChanged(Object sender)
	{

	}
	@Override
	public void getParametersFromWidget()
	{
		try
		{	
			if (layout == null)
			{
				return;
			}
			// An empty combo leaves the parameters unchanged.
			if (directoryCombo.getItemCount() < 1)
			{
				return;
			}
			// Get the selected directory.
			String directory = directoryCombo.getSelectedString();
			// Update parameters.
			parameters.string_put(strings[23], directory);
		} catch (Exception _e) {
			ExceptionMonitor.add(_e);
		}
	}
	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Create the container.
			if (layout == null)
			{
				// Initialize components.
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				// The widget is built once; later calls return the same layout without listing or
				// loading again.
				directoryCombo = new ComboStringListWrapper();
				directoryCombo.listener().addListener(this);
				// Layout components.
				layout.addComponent(new JLabel(strings[1]), 0);
				layout.createGapLabel(15);
				layout.addComponent(directoryCombo, 0);
				refreshButton = layout.createButton(strings[12], this, 0);
				layout.addStretch(10);
				// This refresh may already load a model, but the following load runs regardless,
				// so the model always matches the stored directory after the widget is built.
				refreshDirectories();
				// Load the model.
				loadEikonalModel();
				// Listen for external broadcasts.
				Messenger.singleton().addListener(this);
			}
			return layout;
		} catch (Exception _e) {
			ExceptionMonitor.add(_e);
			throw _e;
		}
	}
	public void reloadEditorWidgetFromParams()
	{

	}
	/**
	 * Leaves success and the status untouched for an empty gather or an unready context, but sets
	 * both when the model is missing or the gather is not a shot. Any exception is recorded and
	 * its message becomes the status.
	 */
	protected void work(Ensemble input) throws Exception
	{
		// Captured once at entry; the trace loop returns before shifting any trace if it is
		// nonzero.
		int flowState = ExecutionState.current();
		try
		{
			this.ensemble = input;
			// Validate.
			if (this.ensemble.traceCount() < 1)
			{
				return;
			}
			// An empty gather or an unready context returns without setting a status, unlike the
			// failures below.
			RefractionContext context = RefractionContext.instance();
			if (context.isReady() == false)
			{
				return;
			}
			// Load the model if it is missing.
			try
			{
				if (eikonal == null)
				{
					loadEikonalModel();
				}
			} catch (Exception _e) { throw _e; }
			// Validate the model.
			if (eikonal == null)
			{
				// A load is attempted first, so this is reached only when loading also failed.
				statusMessage = strings[14];
				success = false;
				return;
			}
			// Validate the ensemble is a shot gather.
			int ensembleShotIndex = Tools_Ensemble.isShotEnsemble(input);
			// A negative result means the gather is not a single shot.
			if (ensembleShotIndex < 0)
			{
				statusMessage = strings[4];
				success = false;
				return;
			}
			// Get header indexes.
			int sxIndex = ensemble.dictionary().getEntryIndex(strings[9], strings[7]);
			int syIndex = ensemble.dictionary().getEntryIndex(strings[19], strings[26]);
			int szIndex = ensemble.dictionary().getEntryIndex(strings[19], strings[18]);
			// -9999 marks a missing depth header, which leaves sdep at 0.0.
			int sdepIndex = -9999;
			if (ensemble.dictionary().containsEntry(strings[19], strings[13]))
			{
				sdepIndex = ensemble.dictionary().getEntryIndex(strings[19], strings[25]);
			}
			int rxIndex = ensemble.dictionary().getEntryIndex(strings[5], strings[15]);
			int ryIndex = ensemble.dictionary().getEntryIndex(strings[11], strings[2]);
			int rzIndex = ensemble.dictionary().getEntryIndex(strings[11], strings[6]);
			// Get source positions.
			double sx = ensemble.trace(0).header().getDouble(sxIndex);
			double sy = ensemble.trace(0).header().getDouble(syIndex);
			double sz = ensemble.trace(0).header().getDouble(szIndex);
			double sdep = 0.0;
			if (sdepIndex >= 0)
			{
				sdep = ensemble.trace(0).header().getDouble(sdepIndex);
			}
			// Compute the required max offset for an entire ensemble.
			double maxOffset = Tools_Ensemble.maximumOffset(ensemble);
			// Activate the shot.
			try
			{
				// Passing the gather's maximum offset lets the model cover every receiver in this
				// gather before any query.
				eikonal.activateSource(-9999, sx, sy, sz, sdep, maxOffset);
				if (ensembleShotIndex != shotIndex)
				{
					shotIndex = ensembleShotIndex;
				}
			} catch (Exception _e) { throw _e; }
			// Shift each trace.
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				// Get receiver position.
				EnsembleTrace trace = ensemble.trace(traceIndex);
				// Receiver coordinates are read per trace with the same header indexes.
				double rx = trace.header().getDouble(rxIndex);
				double ry = trace.header().getDouble(ryIndex);
				double rz = trace.header().getDouble(rzIndex);
				// Query model traveltime.
				float modelTime = eikonal.travelTime(-9999, rx, ry, rz);
				// Apply the model time shift.
				try
				{
					if (flowState != 0)
					{
						return;
					}
					// For a model time of 0.35 the trace's first-sample coordinate is shifted by
					// -0.35; a time of 20000 or more leaves the trace unshifted.
					if (modelTime < 20000.0F)
					{
						trace.data().addShiftToFirstSampleCoord(-modelTime);
					}
				} catch (Exception _e) { throw _e; }
			}
		} catch (Exception _e) {
			ExceptionMonitor.add(_e);
			success = false;
			statusMessage = _e.getMessage();
		}
	}
	public int outputCount() { return 1; }
	/**
	 * Only index 0 exists, matching outputCount().
	 */
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index != 0)
			{
				return false;
			}
			return ensemble != null;
		} catch (Exception _e) { throw _e; }
	}
	public String outputName(int index) throws Exception
	{
		try
		{
			if (index == 0) return strings[17];
		} catch (Exception _e) { throw _e; }
		// Any index other than 0 gets this fallback name.
		return strings[3];
	}
	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index == 0) return ensemble;
		} catch (Exception _e) { throw _e; }
		return null;
	}
	/**
	 * Sets the worker's registry fields from the string table, which the static block has filled
	 * before any instance exists.
	 */
	public ModelTimeShiftWorker()
	{
		try
		{
			available = true;
			workerName = strings[20];
			workerGroup = strings[21];
			workerDescription = strings[24];
			editable = true;
			active = true;
		} catch (Exception _e) {
			ExceptionMonitor.add(_e);
		}
	}
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{

	}
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			// Only selection changes in the directory combo are handled.
			if (sender == directoryCombo)
			{
				if (refreshing == false)
				{
					// Set the new directory.
					parameters.string_put(strings[8], directoryCombo.getSelectedString());
					// Load.
					loadEikonalModel();
					// Notify.
					this.broadcast(this, strings[10]);
				}
			}
		} catch (Exception _e) {
			ExceptionMonitor.add(_e);
		}
	}
	@Override
	public String uniqueID()
	{
		return strings[22];
	}

	/**
	 * Filled once by the static block below; every label, header key and parameter key in the
	 * class indexes into it.
	 */
	private static final String[] strings;
	// Decodes the string table in chunks, each prefixed by its length.
	static
	{
		// 27 slots, covering the highest index used above, 26.
		String[] table = new String[27];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		decode: while (true)
		{
			// The first pass uses this key; after its source runs out, the key, source, chunk
			// length and pass flag are reset for a second pass, which assigns the table when it
			// ends.
			int key = 122;
			position++;
			// The character before each chunk gives the chunk's length, so position is advanced
			// past it first.
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				char[] characters = chunk.toCharArray();
				int charIndex = 0;
				while (true)
				{
					// Once every character of a chunk is transformed, the chunk is interned and
					// stored; the pass flag chooses between moving on within the first source and
					// ending the decode.
					if (characters.length <= charIndex)
					{
						String decoded = new String(characters).intern();
						switch (pass)
						{
							case 0:
								table[count++] = decoded;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = table;
								break decode;
							default:
								table[count++] = decoded;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue decode;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\n';
								position = -1;
								break;
						}
						key = 65;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					// The mask cycles through seven values by character position, so a character
					// at index 8 uses the same mask as one at index 1.
					switch (charIndex % 7)
					{
						case 0:
							mask = 46;
							break;
						case 1:
							mask = 89;
							break;
						case 2:
							mask = 100;
							break;
						case 3:
							mask = 17;
							break;
						case 4:
							mask = 16;
							break;
						case 5:
							mask = 57;
							break;
						default:
							mask = 97;
							break;
					}
					// Each character is XORed with the pass key combined with its position's mask.
					characters[charIndex] = (char) (characters[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}
}
