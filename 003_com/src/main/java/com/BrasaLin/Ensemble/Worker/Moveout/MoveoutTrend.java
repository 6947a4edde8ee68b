/*
 * An ensemble worker that applies the moveout trend held by the shared RefractionContext instance
 * to each input ensemble, then passes that ensemble on as its single output. STRINGS is filled by
 * the same chunked XOR scheme as in LinearMoveout, using its own keys and masks, and supplies
 * names, keys and messages. When Messenger reports that the moveout trend was modified, the worker
 * rebroadcasts a change. Its editor panel holds only a stretch.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrend extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{
	/**
	 * Ten-entry text table filled once by the static block below.
	 */
	private static final String[] STRINGS;

	// decodes the packed string table
	static
	{
		// Same chunk scheme as in LinearMoveout: the char before each chunk gives its length, and
		// each char is XORed with key ^ mask over a seven-mask cycle. The first pass uses key 86,
		// and the second uses key 17.
		String[] strings = new String[10];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\b';
		int offset = -1;

		outer:
		while (true)
		{
			int key = 86;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int mode = -1;

			while (true)
			{
				char[] chars = chunk.toCharArray();

				for (int j = 0; j < chars.length; j++)
				{
					int mask;
					switch (j % 7)
					{
						case 0:		mask = 26;	break;
						case 1:		mask = 118;	break;
						case 2:		mask = 30;	break;
						case 3:		mask = 3;	break;
						case 4:		mask = 100;	break;
						case 5:		mask = 104;	break;
						default:	mask = 55;	break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}

				String decoded = new String(chars).intern();

				switch (mode)
				{
					case 0:
						strings[count++] = decoded;
						if ((offset += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(offset);
							break;
						}
						// This is the only assignment of the static final table; class
						// initialization completes only through this branch.
						STRINGS = strings;
						break outer;
					default:
						strings[count++] = decoded;
						if ((offset += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(offset);
							continue outer;
						}
						packed = "";
						packedLength = packed.length();
						chunkLength = '\b';
						offset = -1;
						break;
				}

				key = 17;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				mode = 0;
			}
		}
	}

	public MoveoutTrend()
	{		
		try
		{
			// Flags the worker with m_flagAsNeedingImplementation and sets its name, description,
			// output name and remappable flag from the table. Exceptions are reported, not thrown.
			m_flagAsNeedingImplementation = true;
			
			m_name = STRINGS[4];
			m_description = STRINGS[5];
			
			// output 0
			m_outputName = STRINGS[1];

			m_createsRemappable = true;
		}
		catch(Exception _ex)
		{
			ExceptionMonitor.add(_ex);
		}
	}
	
		
	// ======================================================================
	//                    public / global data
	// ======================================================================
	
	@Override
	public String uniqueID()	{ return STRINGS[7];	}	
	
	
	// ======================================================================
	//                    Messenger.Listener implementation
	// ======================================================================	
	
	public void handleMessenger(Messenger.Message _type, Object _object1, Object _object2)
	{
		try
		{
			// Only the MoveoutTrendModified message triggers a broadcast; every other message type
			// is ignored.
			if (_type == Messenger.Message.MoveoutTrendModified)
			{
				broadcast(this, STRINGS[9]);
			}
		}
		catch(Exception _ex)
		{
			ExceptionMonitor.add(_ex);
		}
	}	

	
	// ======================================================================
	//                    IParameterWidgetListener Implementation
	// ======================================================================

	public void handleParameterWidgetChanged(Object _widget)
	{

	}


	// ======================================================================
	//                       ActionListener Implementation
	// ======================================================================

	@Override
	public void actionPerformed(ActionEvent _actionEvent)
	{		
		try
		{
			// Only enableCheckBox is tested. Its state is saved to params before the broadcast, so
			// listeners read the new value.
			if (_actionEvent.getSource() == enableCheckBox)
			{
				getParametersFromWidget();
				broadcast(this, STRINGS[0]);
			}			
		}
		catch(Exception _ex)
		{
			ExceptionMonitor.add(_ex);
		}
	}	
	
	
	// ======================================================================
	//                       fields
	// ======================================================================	
	protected LinearLayoutWidget layout;
	
	/**
	 * editorWidget in this class does not create this box; getParametersFromWidget skips it while
	 * it is null.
	 */
	protected JCheckBox          enableCheckBox;
	
	protected SliderWidget       slider;	
	
	protected Ensemble           inputEnsemble = null;
	protected float[]            traceBuffer = null;
	
	
	// ======================================================================
	//                          GUI
	// ======================================================================		
	
	@Override
	public void getParametersFromWidget()
	{		
		try
		{
			// A non-null layout means editorWidget has run.
			if(layout == null)
				return;
			
			if(enableCheckBox != null)
				params.bool_put(STRINGS[8], enableCheckBox.isSelected());					
		}
		catch(Exception _ex)
		{
			ExceptionMonitor.add(_ex);
		}
	}	
	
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
			// The panel is built once and contains only a stretch.
			if(layout == null)
			{			
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
		
				// put stretch at the end so the widget stays top-aligned
				layout.addStretch(10);
			}
			
			return layout;			
		} 							
		catch (Exception _ex) 	
		{ 	
			ExceptionMonitor.add(_ex); 
			throw _ex;
		}		
    }		
	
	
	// ======================================================================
	//                             Work
	// ======================================================================		
	
	protected void work(Ensemble _inputEnsemble) throws Exception
	{
		// Read before work starts. If it is null, the cleanup block below installs a new five-slot
		// context array in RefractionContext.
		int[] stackTable = StackVelocityMoveoutWorker.getTable();

		try
		{
			//
			// STORE INPUT ENSEMBLE AND PARAMETERS	
			//
			
			inputEnsemble = _inputEnsemble;
			
			boolean enabled = params.bool_get(STRINGS[3], false);

			//
			// MAKE MOVEOUT TREND
			//
			
			RefractionContext.getInstance().getMoveoutTrend().apply(inputEnsemble, true);					
		} 		
		catch(Exception _ex)
		{ 			
			// A failure while applying the trend is recorded in ok and errorMessage instead of
			// thrown. inputEnsemble is already stored, so output(0) still returns it.
			ExceptionMonitor.add(_ex);
			ok = false;
			errorMessage = _ex.getMessage();
		}

		try
		{
			// Reached after the trend step whether or not it succeeded.
			if (stackTable == null)
				RefractionContext.setContexts(new RefractionContext[5]);				
		} 	
		catch(Exception _ex)
		{ 
			throw _ex;
		}
	}
	
	
	// ======================================================================
	//                    output/outputValid/outputName
	// ======================================================================	

	public int outputCount()				{ return 1; }

	public boolean outputValid(int _index) throws Exception
	{
		try
		{
			// Index 0 exists; it is valid once work has stored an ensemble.
			switch(_index)
			{
				case 0:		return (inputEnsemble != null);
			
				default: 	return false;
			}
		} 	
		catch(Exception _ex)
		{ 
			try
			{
				throw _ex;
			}
			catch(Exception _ex2)
			{ 
				throw _ex2;
			}		
		}
	}	
	
    public String outputName(int _index) throws Exception
    {        	
		try
		{
			// Index 0 and every other index get different names from the table.
			switch(_index)
			{
				case 0:		return STRINGS[6];				
			
				default: 	return STRINGS[2];
			}
		} 	
		catch(Exception _ex)
		{ 
			throw _ex;
		}    	
    }	
	
	@Override
	public Ensemble output(int _index) throws Exception
	{
		try
		{
			// Index 0 returns the very ensemble object given to work; any other index falls out of
			// the switch and returns null.
			switch(_index)
			{
				
				//
				// INPUT ENSEMBLE
				//
				
				case 0:		
				{
					return inputEnsemble;
				}			
			}
		} 	
		catch(Exception _ex)
		{ 
			throw _ex;
		}

		
		return null;
	}

	/**
	 * Left empty, so this call does not reload any widget from params.
	 */
	public void reloadEditorWidgetFromParams()
	{

	}

}
