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
import com.BrasaLin.Refraction.Eikonal2D.EikonalModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

//////////////////////////////////////////////////////////////////////////////////////////
public class TimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
	protected Ensemble ensemble = null;
	protected float[] shifts = null;

	protected LinearLayoutWidget layout;
	protected ComboStringListWrapper directoryCombo;
	protected JButton button;

    protected EikonalModel eikonalModel;

    protected boolean refreshing = true;

	protected int shotIndex = -9999;

	private static final String[] STRINGS;

	//	Decodes the packed string table
	static
	{
		String[] decoded = new String[27];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		outer:
		while ( true )
		{
			int key = 101;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while ( true )
			{
				char[] chars = chunk.toCharArray();
				int index = 0;
				while ( true )
				{
					if ( chars.length <= index )
					{
						String value = new String(chars).intern();
						switch ( pass )
						{
							case 0:
								decoded[count++] = value;
								if ( (position += chunkLength) < packedLength )
								{
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ( (position += chunkLength) < packedLength )
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0004';
								position = -1;
								break;
						}
						key = 72;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch ( index % 7 )
					{
						case 0:
							mask = 101;
							break;
						case 1:
							mask = 80;
							break;
						case 2:
							mask = 109;
							break;
						case 3:
							mask = 106;
							break;
						case 4:
							mask = 125;
							break;
						case 5:
							mask = 99;
							break;
						default:
							mask = 71;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	public TimeShiftWorker()
	{
		try
		{
			enabled = true;
			name = STRINGS[1];
			category = STRINGS[26];
			description = STRINGS[11];
			visible = true;
			configurable = true;
		}
		catch (Exception err) { ExceptionMonitor.add(err); }
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void handleMessenger(Messenger.Message i, Object s, Object d ) {

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void handleGenericObjectListener(Object s, Object d ) {
        try
        {
            //	Combo box change?
            if ( s == directoryCombo )
            {
                if ( refreshing == false )
                {
                    String str = directoryCombo.getSelectedString();
                    parameters.string_put(STRINGS[9],str);
                    loadModel();
                    broadcast(this,STRINGS[7]);
                }
            }
        }
        catch ( Exception exception )
        {
            ExceptionMonitor.add(exception);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String uniqueID() { return STRINGS[12]; }

	///////////////////////////////////////////////////////////////////////////////////////////////
    protected void refreshDirectoryList()
    {
	    try
	    {
		    refreshing = true;

		    RefractionSession session = RefractionSession.instance();

		    String root = session.folderPath(STRINGS[10]);

		    ArrayList<String> array = Tools_FileSystem.subdirectories(root,false);

		    directoryCombo.setStringArray(array);

            String str = parameters.string_get(STRINGS[9],"");
            if ( str.length() > 1 )
                    directoryCombo.setPreferredSelected(str);

            if ( directoryCombo.getItemCount() >= 1 )
	            if ( eikonalModel == null )
	            {
		            String string = directoryCombo.getSelectedString();
		            parameters.string_put(STRINGS[9],string);
		            loadModel();
		            broadcast(this,STRINGS[2]);
	            }

            refreshing = false;
	    }
		catch ( Exception exception )
		{
			ExceptionMonitor.add(exception);
		}
    }

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void loadModel()
    {
	    try
	    {
		    eikonalModel = null;
		    shotIndex = -9999;
		    String filename = parameters.string_get(STRINGS[4],"");
		    if ( filename.length() < 1 )
			    return;

		    eikonalModel = new EikonalModel(filename);
		    if ( eikonalModel.isValid() == false )
			    eikonalModel = null;
	    }
	    catch ( Exception err)
	    {
		    ExceptionMonitor.add(err);
	    }
    }

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			refreshDirectoryList();
		}
		catch ( Exception exception )
		{
			ExceptionMonitor.add(exception);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void handleParameterWidgetChanged(Object w) {}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if ( layout == null )
				return;

			if ( directoryCombo.getItemCount() < 1 )
				return;

			String filename = directoryCombo.getSelectedString();
			parameters.string_put(STRINGS[9],filename);
		}
		catch ( Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean hasEditorWidget() { return true; }

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if ( layout == null )
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

 			    directoryCombo = new ComboStringListWrapper();
			    directoryCombo.listener().addListener(this);

			    String str = STRINGS[14];
			    JLabel label = new JLabel(str);
			    layout.addComponent(label,0);

			    layout.createGapLabel(15);
 	   	        layout.addComponent(directoryCombo,0);

 			    button = layout.createButton(STRINGS[6],this,0);

			    layout.addStretch(10);

			    refreshDirectoryList();
			    loadModel();

			    Messenger.singleton().addListener(this);

			}

			return layout;
		}
		catch ( Exception exception )
		{
			ExceptionMonitor.add(exception);
			throw ( exception );
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void reloadEditorWidgetFromParams()
	{
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			this.ensemble = ensemble;

			if ( this.ensemble.traceCount() < 1 )
				return;

			RefractionSession session = RefractionSession.instance();

			if ( session.isReady() == false )
				return;

			if ( eikonalModel == null )
				loadModel();

			if ( eikonalModel == null )
			{
				errorMessage = STRINGS[18];
				success = false;
				return;
			}

			int shot_index = Tools_Ensemble.isShotEnsemble(ensemble);
			if ( shot_index < 0 )
			{
				errorMessage = STRINGS[8];
				success = false;
				return;
			}

			int source_x_index = this.ensemble.dictionary().getEntryIndex(STRINGS[25],STRINGS[5]); // source x
			int source_y_index = this.ensemble.dictionary().getEntryIndex(STRINGS[16],STRINGS[19]); // source y
			int source_z_index = this.ensemble.dictionary().getEntryIndex(STRINGS[16],STRINGS[21]); // source z
			int source_depth_index = -9999;
			if ( this.ensemble.dictionary().containsEntry(STRINGS[16],STRINGS[20]) ) // source depth
				source_depth_index = this.ensemble.dictionary().getEntryIndex(STRINGS[16],STRINGS[15]);  // source depth
			int receiver_x_index = this.ensemble.dictionary().getEntryIndex(STRINGS[0],STRINGS[17]); // receiver x
			int receiver_y_index = this.ensemble.dictionary().getEntryIndex(STRINGS[3],STRINGS[22]); // receiver y
			int receiver_z_index = this.ensemble.dictionary().getEntryIndex(STRINGS[3],STRINGS[23]); // receiver z

			double source_x = this.ensemble.trace(0).header().getDouble(source_x_index);
			double source_y = this.ensemble.trace(0).header().getDouble(source_y_index);
			double source_z = this.ensemble.trace(0).header().getDouble(source_z_index);
			double source_depth = 0.0;
			if ( source_depth_index >= 0 )
				source_depth = this.ensemble.trace(0).header().getDouble(source_depth_index);
			double max_offset = Tools_Ensemble.maximumOffset(this.ensemble);

			eikonalModel.setSource(-9999,source_x,source_y,source_z,source_depth,max_offset);
			if ( shot_index != shotIndex )
			{
				shotIndex = shot_index;
			}

			for ( int itr=0; itr<this.ensemble.traceCount(); itr++ )
			{
				EnsembleTrace trace = this.ensemble.trace(itr);

				double trace_x = trace.header().getDouble(receiver_x_index); //x
				double trace_y = trace.header().getDouble(receiver_y_index); //y
				double trace_z = trace.header().getDouble(receiver_z_index); //z

				float time_shift = eikonalModel.travelTime(-9999,trace_x,trace_y,trace_z);

				if ( time_shift < 20000f )
					trace.data().addShiftToFirstSampleCoord(-time_shift);
			}
		}
		catch ( Exception err )
		{
			ExceptionMonitor.add(err);
			success = false;
			errorMessage = err.getMessage();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int outputCount()
	{
		return 1;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean outputValid(int output_index) throws Exception
	{
		if ( output_index != 0 )
			return false;

		return ensemble != null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String outputName(int output_index) throws Exception
	{
		if ( output_index == 0 )
			return STRINGS[13];

		return STRINGS[24];
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public Ensemble output(int output_index) throws Exception
	{
		if ( output_index == 0 )
			return ensemble;

		return null;
	}

}
