package com.BrasaLin.Ensemble.Worker.Export;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
* Standardized end-of-the-line worker that writes the seismic ensembles to SEGY files.
*
*/

public class SegyExportWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener
{
	/** Most recent input ensemble. */
	protected Ensemble ensemble = null;

	/** Window. */
	protected LinearLayoutWidget editorPanel = null;
	protected FileChooserWidget fileNameWidget;
	protected FileChooserWidget outputNameWidget;

	/** Content size. */
	protected JTextField sampleCountField; /* Sample count */
	protected JTextField sampleIntervalField; /* Sample interval */

	/** Exporter */
	protected Segy_Exporter segyExporter = null;

	/** Decoded string table. */
	private static final String[] STRINGS;

	static
	{
		String[] table = new String[18];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0007';
		int position = -1;
		outer: while (true)
		{
			int key = 6;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				int currentMode = mode;
				int modeCopy = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int index = 0;
				while (true)
				{
					int limit = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = limit;
					if (limit <= index)
					{
						String decoded = new String(buffer).intern();
						int countCopy = charCount;
						switch (currentMode)
						{
							case 0:
								table[count++] = decoded;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = table;
								break outer;
							default:
								table[count++] = decoded;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\b';
								position = -1;
								break;
						}
						key = 57;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = currentKey;
					int at = index;
					char original = target[at];
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 64;
							break;
						case 1:
							mask = 105;
							break;
						case 2:
							mask = 86;
							break;
						case 3:
							mask = 61;
							break;
						case 4:
							mask = 108;
							break;
						case 5:
							mask = 57;
							break;
						default:
							mask = 33;
							break;
					}
					target[at] = (char) (original ^ (xorKey ^ mask));
					index++;
				}
			}
		}
	}

	/** Constructor */
	public SegyExportWorker()
	{
		try
		{
			/* Set parameters */
			typeName = STRINGS[11];
			preferenceKey = STRINGS[12];
			displayName = STRINGS[6];
			previewEnabled = false;
			modifiesInput = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** Handler for generic object listener. */
	public void handleGenericObjectListener(Object source, Object message) {}

	/**
	* Get the worker preference name.
	*
	* @return Return the preference name.
	*/
	@Override public String uniqueID()
	{
		return STRINGS[14];
	}

	/**
	* Return if the worker has an editor widget.
	*
	* @return True.
	*/
	@Override public boolean hasEditorWidget() { return true; }

	/**
	* Return the editor widget.
	*
	* @return The window.
	*/
	@Override public JComponent editorWidget() throws Exception
	{
		try
		{
			/* Create */
			if (editorPanel == null)
			{
				/* Create and set control's properties */
				editorPanel = LinearLayoutWidget.vert(3,null);
				{
					/* Widgets */
					fileNameWidget = new FileChooserWidget(false,3,STRINGS[1],this);
					outputNameWidget = new FileChooserWidget(false,3,STRINGS[2],this);
						outputNameWidget.browseEnabled = false;

					editorPanel.addComponent(fileNameWidget,0);
					editorPanel.addComponent(outputNameWidget,0);
					{
						GridLayoutWidget gridPanel = new GridLayoutWidget(3,null);
						{
							sampleCountField = new JTextField();
							sampleIntervalField = new JTextField();

							int n = 0;
							gridPanel.addSimple(n++,new JLabel(STRINGS[4]),sampleCountField);
							gridPanel.addSimple(n++,new JLabel(STRINGS[13]),sampleIntervalField);
						}
						editorPanel.addComponent(gridPanel,0);
					} editorPanel.addStretch(10);

				}

				/* Set */
				String p_fileName = parameters.string_get(STRINGS[8],"");
				String p_outputFileName = parameters.string_get(STRINGS[10],"");
				int p_sampleCountLocal = parameters.int_get(STRINGS[9],500);
				double sampleInterval = parameters.double_get(STRINGS[15],4.0);
				sampleInterval = Math.max(sampleInterval,1.0);
				sampleInterval = Math.min(sampleInterval,10.0);
				sampleIntervalField.setText(Double.toString(sampleInterval));

				fileNameWidget.setPath(p_fileName);
				outputNameWidget.setPath(p_outputFileName);
				sampleCountField.setText(Integer.toString(p_sampleCountLocal));
			}
			return editorPanel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/** Refresh internal parameters from the window. */
	@Override public void getParametersFromWidget()
	{
		try
		{
			/* Check */
			if (editorPanel == null) return;

			/* Get parameters */
			parameters.string_put(STRINGS[16],fileNameWidget.getPath());
			parameters.string_put(STRINGS[0],outputNameWidget.getPath());
			{
				/* Get the sample count */
				int sampleCount = Tools_Widget.extractInteger(sampleCountField,100,0,2000);
				parameters.int_put(STRINGS[3],sampleCount);

				/* Get the sample interval */
				double sampleInterval = Tools_Widget.extractDouble(sampleIntervalField,4.0,0.25,10.0);
				parameters.double_put(STRINGS[7],sampleInterval);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/* Append the ensemble to the export file */
	protected void work(Ensemble ens) throws Exception
	{
		ExecutionGuard.isAlive();
		try
		{
			/* Set */
			ensemble = ens;
			if (sequence.type != EnsembleWorker_Sequence.SequenceType.Processing) return;

			/* Create the exporter */
			if (segyExporter == null)
			{
				/* Get the settings */
				getParametersFromWidget();

				/* Create and populate the exporter */
				segyExporter = new Segy_Exporter();
				{
					/* Get settings */
					String fileName = parameters.string_get(STRINGS[16],"");

					/* Create the dictionary */
					segyExporter.dictionary = new Segy_Dictionary();
					segyExporter.dictionary.setOpenFileName(fileName);

					/* Additional parameters */
					segyExporter.outputName = parameters.string_get(STRINGS[0],"");
					segyExporter.sampleCount = parameters.int_get(STRINGS[3],500);
					segyExporter.sampleInterval = (float)parameters.double_get(STRINGS[7],4.0);

					/* Prepare */
					segyExporter.prepareFile();
				}

			}

			/* Append to file */
			segyExporter.appendEnsemble(ens);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			statusOk = false;
			statusMessage = e.getMessage();
		}
		try
		{
			if (RefractionContext.isActive()) ExecutionGuard.update(new RefractionContext[1]);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	* Return the number of outputs.
	*
	* @return The number of outputs.
	*/
	public int outputCount()
	{
		return 1;
	}

	/**
	* Return if an output is valid.
	*
	* @param outputIndex Output index.
	*
	* @return True if valid.
	*/
	public boolean outputValid(int outputIndex) throws Exception
	{
		try
		{
			/* Check */
			if (outputIndex != 0) return false;

			/* Return */
			return this.ensemble != null;
		}
		catch (Exception e) { throw e; }
	}

	/**
	* Return the output name.
	*
	* @param outputIndex Output index.
	*
	* @return The name.
	*/
	public String outputName(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0) return STRINGS[5];
		}
		catch (Exception e) { throw e; }
		return STRINGS[17];
	}

	/**
	* Return an output.
	*
	* @param outputIndex Output index.
	*
	* @return The requested output.
	*/
	@Override public Ensemble output(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0) return this.ensemble;
		}
		catch (Exception e) { throw e; }
		return null;
	}

	public void reloadEditorWidgetFromParams() {}
}
