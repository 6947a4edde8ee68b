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
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyExportWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener
{
	//
	// internal dependencies
	//
	
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget editorLayout = null;
	
	
	//
	// widgets
	//
	
	protected FileChooserWidget fileWidget;
	protected FileChooserWidget descriptionWidget;
	protected JTextField sampleCountField;
	protected JTextField intervalField;
	
	
	//
	// internal variables
	//
	
	protected Segy_Exporter exporter = null;
	
	
	//
	// string table
	//
	
	private static final String[] strings;
	
	static
	{
		String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '+';
		int position = -1;
		int key = 127;
		boolean lastPart = false;
		
		while(true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			
			for(int j = 0; j < chars.length; ++j)
			{
				int mask;
				switch(j % 7)
				{
					case 0:
						mask = 97;
						break;
					case 1:
						mask = 58;
						break;
					case 2:
						mask = 76;
						break;
					case 3:
						mask = 22;
						break;
					case 4:
						mask = 101;
						break;
					case 5:
						mask = 82;
						break;
					default:
						mask = 53;
						break;
				}
				chars[j] = (char)(chars[j] ^ (key ^ mask));
			}
			
			decoded[count++] = new String(chars).intern();
			
			position += chunkLength;
			if(position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			
			if(lastPart)
				break;
			
			// continue with the second encoded block
			lastPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '\u0007';
			position = -1;
			key = 81;
		}
		
		strings = decoded;
	}
	
	
	//
	// construction
	//
	
	public SegyExportWorker()
	{
		try
		{
			workerName = strings[17];
			workerCategory = strings[11];
			workerDescription = strings[8];
			
			interactive = false;
			previewable = false;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleGenericObjectListener(Object listener_, Object broadcast_source_) {}
	
	
	//
	// worker properties
	//
	
	@Override
	public String uniqueID() { return strings[0]; }
	
	
	//
	// editor panel
	//
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(editorLayout == null)
			{
				editorLayout = LinearLayoutWidget.vert(3, null);
				
				fileWidget = new FileChooserWidget(false, 3, strings[1], this);
				descriptionWidget = new FileChooserWidget(false, 3, strings[14], this);
				descriptionWidget.required = false;
				
				editorLayout.addComponent(fileWidget, 0);
				editorLayout.addComponent(descriptionWidget, 0);
				
				GridLayoutWidget grid = new GridLayoutWidget(3, null);
				
				sampleCountField = new JTextField();
				intervalField = new JTextField();
				
				grid.addSimple(0, new JLabel(strings[2]), sampleCountField);
				grid.addSimple(1, new JLabel(strings[9]), intervalField);
				
				editorLayout.addComponent(grid, 0);
				editorLayout.addStretch(10);
				
				
				//
				// reload parameters
				//
				
				String fileParam = parameters.string_get(strings[5], "");
				String descriptionParam = parameters.string_get(strings[10], "");
				int countParam = parameters.int_get(strings[16], 500);
				double intervalParam = parameters.double_get(strings[4], 4.0);
				
				intervalParam = Math.max(intervalParam, 1.0);
				intervalParam = Math.min(intervalParam, 10.0);
				
				intervalField.setText(Double.toString(intervalParam));
				
				fileWidget.setPath(fileParam);
				descriptionWidget.setPath(descriptionParam);
				sampleCountField.setText(Integer.toString(countParam));
			}
			
			return editorLayout;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if(editorLayout == null)
				return;
			
			parameters.string_put(strings[13], fileWidget.getPath());
			
			parameters.string_put(strings[12], descriptionWidget.getPath());
			
			int sampleCount = Tools_Widget.extractInteger(sampleCountField, 100, 0, 2000);
			parameters.int_put(strings[15], sampleCount);
			
			double interval = Tools_Widget.extractDouble(intervalField, 4.0, 0.25, 10.0);
			parameters.double_put(strings[7], interval);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	//
	// main work function
	//
	
	protected void work(Ensemble ensemble_) throws Exception
	{
		boolean running = ExportFlags.isSet();
		
		try
		{
			this.ensemble = ensemble_;
			
			//
			// exit if not doing processing job
			//
			
			if(sequence.sequenceType != EnsembleWorker_Sequence.SequenceType.Processing)
				return;
			
			
			//
			// initialize
			//
			
			if(exporter == null)
			{
				getParametersFromWidget();
				
				String fileName = parameters.string_get(strings[13], "");
				
				exporter = new Segy_Exporter();
				exporter.dictionary = new Segy_Dictionary();
				exporter.dictionary.setOpenFileName(fileName);
				exporter.descriptionFileName = parameters.string_get(strings[12], "");
				exporter.sampleCount = parameters.int_get(strings[15], 500);
				exporter.sampleInterval = (float)parameters.double_get(strings[7], 4.0);
				exporter.prepareFile();
			}
			
			
			//
			// write ensemble
			//
			
			exporter.appendEnsemble(ensemble_);
		}
		catch(Exception e)
		{
			// set exception
			ExceptionMonitor.add(e);
			workSucceeded = false;
			errorMessage = e.getMessage();
		}
		
		if(RefractionModel.statusCode() != 0)
			return;
		
		ExportFlags.set(!running);
	}
	
	
	//
	// output access
	//
	
	public int outputCount()
	{
		return 1;
	}
	
	public boolean outputValid(int index) throws Exception
	{
		if(index != 0)
			return false;
		
		return ensemble != null;
	}
	
	public String outputName(int index) throws Exception
	{
		if(index == 0)
			return strings[6];
		
		return strings[3];
	}
	
	@Override
	public Ensemble output(int index) throws Exception
	{
		if(index == 0)
			return ensemble;
		
		return null;
	}
	
	
	//
	// parameter handling
	//
	
	public void reloadEditorWidgetFromParams() {}
}
