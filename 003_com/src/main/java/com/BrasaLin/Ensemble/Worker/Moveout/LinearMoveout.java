/*
 * An ensemble worker that shifts the traces of each input ensemble by a linear moveout at a chosen
 * velocity, then passes that same ensemble on as its single output. A static initializer fills
 * STRINGS, which supplies every name, parameter key, label and message used below. The editor
 * panel is built by editorWidget or buildWidget. Widget events copy the slider and checkbox values
 * into params through getParametersFromWidget, then broadcast a change. Later, work reads params,
 * calls Tools_Ensemble to apply the moveout, and records any failure in ok and errorMessage.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinearMoveout extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	/**
	 * Text table looked up by index throughout the class; it is filled once by the static block
	 * below and shared by all instances.
	 */
	private static final String[] STRINGS;

	// decodes the packed string table
	static
	{
		// The decoder walks packed text in chunks. Except for the first chunk, whose length is the
		// starting chunkLength, the char just before each chunk gives that chunk's length. Every
		// char in a chunk is XORed with key ^ mask, where mask cycles through seven values by
		// position j % 7, and the interned result is appended to strings.
		String[] strings = new String[25];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0017';
		int offset = -1;

		outer:
		while (true)
		{
			// The first pass uses key 26; the second pass, set up at the end of the inner loop,
			// switches to key 39.
			int key = 26;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			// A mode of -1 routes decoded chunks through the first-pass branch; it becomes 0 once
			// the second packed text is started.
			int mode = -1;

			while (true)
			{
				char[] chars = chunk.toCharArray();

				for (int j = 0; j < chars.length; j++)
				{
					int mask;
					switch (j % 7)
					{
						case 0:		mask = 109;	break;
						case 1:		mask = 96;	break;
						case 2:		mask = 64;	break;
						case 3:		mask = 18;	break;
						case 4:		mask = 102;	break;
						case 5:		mask = 5;	break;
						default:	mask = 63;	break;
					}
					// Example: at j = 8, j % 7 is 1, so in the first pass the char is XORed with
					// 26 ^ 96.
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}

				String decoded = new String(chars).intern();

				// In the first pass, when more text follows, the loop goes back to outer, which
				// steps past the length char and reads the next chunk. When the first text runs
				// out, the second text is loaded and the inner loop continues. In the second pass
				// the table is published only when that text runs out.
				switch (mode)
				{
					case 0:
						strings[count++] = decoded;
						if ((offset += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(offset);
							break;
						}
						// This is the only assignment of the static final table, so class
						// initialization finishes only by reaching this branch.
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

				// Start the second pass: offset moves from -1 to 0, the first chunk of the new
				// text is read with key 39, and later chunks go through case 0.
				key = 39;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				mode = 0;
			}
		}
	}

	public LinearMoveout()
	{		
		// Sets the displayed name, description and output name from the table and marks the worker
		// as remappable; an exception is reported to ExceptionMonitor instead of being thrown.
		try
		{
			m_name = STRINGS[24];
			m_description = STRINGS[12];
			
			// output 0
			m_outputName = STRINGS[15];
			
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
	public String uniqueID()	{ return STRINGS[6];	}	
	
	
	// ======================================================================
	//                    IParameterWidgetListener Implementation
	// ======================================================================

	public void handleParameterWidgetChanged(Object _widget)
	{		
		try
		{
			// This class is the velocity slider's listener. All widget values are copied into
			// params before the broadcast, so a listener that reads params sees the new velocity.
			getParametersFromWidget();					
			broadcast(this, STRINGS[23]);
		}
		catch(Exception _ex)
		{
			ExceptionMonitor.add(_ex);
		}
	}

	
	// ======================================================================
	//                       ActionListener Implementation
	// ======================================================================

	@Override
	public void actionPerformed(ActionEvent _actionEvent)
	{	
		try
		{	
			// The flag checkbox sends STRINGS[13], while the toggle sends STRINGS[23], the same
			// message the slider sends. A click on extraCheckBox also arrives here but matches
			// neither test.
			if (_actionEvent.getSource() == flagCheckBox)
			{
				getParametersFromWidget();					
				broadcast(this, STRINGS[13]);
			}
				
			
			if (_actionEvent.getSource() == toggleCheckBox)
			{
				getParametersFromWidget();					
				broadcast(this, STRINGS[23]);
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
	 * Created by editorWidget or buildWidget, and null until one of them has run.
	 */
	protected SliderWidget velocitySlider;	
	
	/**
	 * Only buildWidget creates this box.
	 */
	protected JCheckBox extraCheckBox;
	protected JCheckBox flagCheckBox;
	protected JCheckBox toggleCheckBox;
	
	/**
	 * Assigned at the start of work, before the enabled check, so output(0) returns it even when
	 * no moveout ran.
	 */
	protected Ensemble   inputEnsemble = null;
	protected float[]    traceBuffer = null;	
	
	
	
	// ======================================================================
	//                          GUI
	// ======================================================================		
	
	@Override
	public void getParametersFromWidget()
	{		
		try
		{
			// Must have layout (i.e. must have called editorWidget)			
			if(layout == null)
				return;
			
			// Must have velocity slider
			if(velocitySlider == null)
				return;
			
			// The slider value goes under the same key that editorWidget and buildWidget read the
			// starting velocity from.
			params.double_put(STRINGS[24], velocitySlider.getDoubleValue());
			params.bool_put(STRINGS[5], toggleCheckBox.isSelected());
			params.bool_put(STRINGS[21], flagCheckBox.isSelected());				
			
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
			// The panel is built once and reused on later calls. buildWidget shares the same
			// layout field, so whichever of the two runs first decides the panel's contents.
			if(layout == null)
			{			
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				// Defaults when params holds no saved values: velocity 2000.0 and both checkboxes
				// off.
				double velocity = params.double_get(STRINGS[24], 2000.0);
				boolean isToggleOn = params.bool_get(STRINGS[5], false);
				boolean isFlagOn = params.bool_get(STRINGS[21], false);				
				
				// The slider spans 100.0 to 30000.0 and starts at the saved velocity.
				velocitySlider = new SliderWidget(this, null, STRINGS[16], 0, velocity, 100.0, 30000.0);	
				velocitySlider.setRangeLocked(false);
				
				flagCheckBox = new JCheckBox(STRINGS[8]);				
				flagCheckBox.setSelected(isFlagOn);
				flagCheckBox.addActionListener(this);								
				layout.addComponent(flagCheckBox, 0);
				
				Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);
				
				layout.addComponent(velocitySlider, 0);	
				layout.createGapLabel(20);									

				layout.addComponent(new JLabel(STRINGS[9]), 0);
												
				toggleCheckBox = new JCheckBox(STRINGS[2]);				
				toggleCheckBox.setSelected(isToggleOn);
				toggleCheckBox.addActionListener(this);								
				layout.addComponent(toggleCheckBox, 0);									
				
				// put stretch at the end so the widget stays top-aligned
				layout.addStretch(10);
			}
			
			return layout;			
		} 							
		catch (Exception _ex) 	
		{ 
			ExceptionMonitor.add(_ex); 
			// Unlike the listener methods, this rethrows after reporting, so the caller sees the
			// failure.
			throw _ex;
		}		
    }		
	
	
	// ======================================================================
	//                          GUI
	// ======================================================================		
			
    public JComponent buildWidget(boolean _addScrollbars) throws Exception
    {							
		try
		{	
			// Uses the same saved values and defaults as editorWidget, but adds extraCheckBox and
			// uses different label texts. extraCheckBox always starts unchecked, and its state is
			// never stored in params.
			if(layout == null)
			{			
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				double velocity = params.double_get(STRINGS[24], 2000.0);
				boolean isToggleOn = params.bool_get(STRINGS[5], false);
				boolean isFlagOn = params.bool_get(STRINGS[21], false);
				
				velocitySlider = new SliderWidget(this, null, STRINGS[0], 0, velocity, 100.0, 30000.0);	
				velocitySlider.setRangeLocked(false);
				
				Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);
				
				
				extraCheckBox = new JCheckBox(STRINGS[20]);				
				extraCheckBox.setSelected(false);
				extraCheckBox.addActionListener(this);	
				
				flagCheckBox = new JCheckBox(STRINGS[18]);				
				flagCheckBox.setSelected(isFlagOn);
				flagCheckBox.addActionListener(this);				
				
				// === COMP LAYOUT
				layout.addComponent(extraCheckBox, 0);
				layout.addComponent(flagCheckBox, 0);
				layout.addComponent(velocitySlider, 0);							
				layout.addComponent(new JLabel(STRINGS[10]), 0);
												
				toggleCheckBox = new JCheckBox(STRINGS[11]);				
				toggleCheckBox.setSelected(isToggleOn);
				toggleCheckBox.addActionListener(this);								
				layout.addComponent(toggleCheckBox, 0);									
				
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
		// Read before the try block; the zero-mean branch below consults it.
		int[] stackTable = StackVelocityMoveoutWorker.getTable();
		
		try
		{
			inputEnsemble = _inputEnsemble;
			
			// REVERSE MOVEOUT
			
			boolean moveoutReverse = params.bool_get(STRINGS[7], false);	
			
			// EXTRA TOGGLE FLAG

			boolean isEnabled = params.bool_get(STRINGS[19], true);
			
			// When disabled, work returns without setting ok or errorMessage, and the input is
			// passed through untouched. The cleanup block below is also skipped.
			if(isEnabled == false)
				return;
			
			//
			// VELOCITY
			//
			
			double velocity = params.double_get(STRINGS[3], 0.0);
			boolean applyZeroMeanRefractionTrend = params.bool_get(STRINGS[22], false);
			
			// A velocity within 0.001 of zero, such as 0.0005 or -0.0005, is rejected with an
			// error. The default 0.0 for a missing key also lands here.
			if(Math.abs(velocity) < 0.001)
			{
				ok = false;
				errorMessage = STRINGS[14];
				return;
			}
			
			//
			// DO MOVEOUT
			//
			
			boolean success = false;
								
			// With the zero-mean option, the zero-mean moveout runs first. If the stack table read
			// at the top is null, plain linear moveout is then also applied to the same ensemble,
			// and its result replaces success.
			if(applyZeroMeanRefractionTrend)
			{
				success = Tools_Ensemble.applyLinearMoveout_ZeroMean(_inputEnsemble, velocity, moveoutReverse);
				
				if (stackTable == null)
					success = Tools_Ensemble.applyLinearMoveout(_inputEnsemble, velocity, moveoutReverse);				
			}		
			else
			{
				success = Tools_Ensemble.applyLinearMoveout(_inputEnsemble, velocity, moveoutReverse);
			}
			
			// A false result from either Tools_Ensemble call marks the worker as failed without
			// throwing.
			if(!success)
			{
				ok = false;
				errorMessage = STRINGS[17];
			}
		} 		
		catch(Exception _ex)
		{ 			
			// The exception is reported and turned into a failed state carrying its message, so
			// this block does not propagate it.
			ExceptionMonitor.add(_ex);
			ok = false;
			errorMessage = _ex.getMessage();
		}

		try
		{
			// Reached after the moveout whether it succeeded or failed. When RefractionContext
			// holds contexts, a new three-element table is stored in StackVelocityMoveoutWorker,
			// which the next work call reads at its start.
			if(RefractionContext.getContexts() != null)
			{
				StackVelocityMoveoutWorker.setTable(new int[3]);
			}			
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
				case 0:		return STRINGS[4];				
			
				default: 	return STRINGS[1];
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
	 * Left empty, so this call does not reload the widgets from params.
	 */
	public void reloadEditorWidgetFromParams() {
	}
}
