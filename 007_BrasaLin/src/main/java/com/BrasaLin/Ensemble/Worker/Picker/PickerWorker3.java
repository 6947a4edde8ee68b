/*
 * Applies the refraction project's delay-time settings to each incoming ensemble and hands that
 * same ensemble on as its single output. An editor widget, built once on first request, shows five
 * check boxes whose initial states come from boolean parameters. Each click writes the box states
 * into the parameter tree and broadcasts a change. work() reads five boolean parameters, each
 * defaulting to true, passes them to DelayTimeSettings.apply, and then registers pick plot
 * entries. All names, keys and labels come from a static string table that is filled once when the
 * class loads.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickerWorker3 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	/**
	 * Refers to the input ensemble itself, not a copy; it stays null until work() runs.
	 */
	protected Ensemble _ensemble_output=null;
	protected float _outputParams[]=null;
	protected LinearLayoutWidget _editorWidget; 
	protected JCheckBox _checkBox1;
	protected JCheckBox _checkBox2;
	protected JCheckBox _checkBox3;
	protected JCheckBox _checkBox4;
	protected JCheckBox _checkBox5;
	private static final String[] _strings;

	// string table, decoded once from two XOR-masked blocks
	static
	{
		String[] strings=new String[27];
		// decodeBlock returns the next free index, so the second block is written directly after
		// the first.
		int count=decodeBlock("", 15, 127, strings, 0);
		decodeBlock("", 19, 48, strings, count);
		_strings=strings;
	}

	public PickerWorker3()
	{
		// A failure here is only logged, so the worker can still be built with these fields unset.
		try
		{
			_name=_strings[24];
			_category=_strings[1];
			_description=_strings[25];
			_bUseTransforms=true;
			_bUseThresholdMute=true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String uniqueID(){
		return _strings[21];
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			// The boxes are stored into the parameters before the broadcast so that listeners read
			// the new values.
			getParametersFromWidget();
			broadcast(this,_strings[8]);			
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void handleParameterWidgetChanged(Object source)
	{
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// Without the editor the check boxes are null, so there is nothing to read.
			if (_editorWidget==null) return;
			
			_parameterTree.bool_put(_strings[0], _checkBox1.isSelected());
			_parameterTree.bool_put(_strings[11], _checkBox3.isSelected());
			_parameterTree.bool_put(_strings[4], _checkBox2.isSelected());
			_parameterTree.bool_put(_strings[22], _checkBox4.isSelected());
			_parameterTree.bool_put(_strings[18],_checkBox5.isSelected());
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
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
			// The widget is created once and the same instance is returned on later calls.
			if(_editorWidget==null)
			{
				_editorWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,	0, null);
				
				_editorWidget.addComponent(new JLabel(_strings[14]),0);
				_editorWidget.createGapLabel(15);
				_editorWidget.addComponent(new JLabel(_strings[5]),0);
				_editorWidget.createGapLabel(15);

				// Any parameter that is absent counts as true, so a fresh worker starts with every
				// box ticked.
				boolean bUseAll=_parameterTree.bool_get(_strings[7], true);
				boolean bNoInterface=_parameterTree.bool_get(_strings[15], true);
				boolean bIS=_parameterTree.bool_get(_strings[2], true);
				boolean bTX=_parameterTree.bool_get(_strings[26], true);
				boolean bRX=_parameterTree.bool_get(_strings[16], true);

				_checkBox1=new JCheckBox(_strings[13]);
				_checkBox2=new JCheckBox(_strings[17]);
				_checkBox3=new JCheckBox(_strings[6]);
				_checkBox4 =new JCheckBox(_strings[3]);
				_checkBox5=new JCheckBox(_strings[9]);
				
				// The boxes are not seeded in their own order: box 1 takes bIS, box 2 bUseAll, box
				// 3 bNoInterface, box 4 bTX and box 5 bRX.
				_checkBox1.setSelected(bIS);
				_checkBox2.setSelected(bUseAll);
				_checkBox4.setSelected(bTX);
				_checkBox3.setSelected(bNoInterface);
				_checkBox5.setSelected(bRX);
				
				_editorWidget.addComponent(_checkBox1,0);
				_editorWidget.addComponent(_checkBox2,0);
				_editorWidget.addComponent(_checkBox3,0);
				_editorWidget.addComponent(_checkBox4,0);
				_editorWidget.addComponent(_checkBox5,0);
				_checkBox1.addActionListener(this);
				_checkBox2.addActionListener(this);
				_checkBox4.addActionListener(this);
				_checkBox3.addActionListener(this);
				_checkBox5.addActionListener(this);
				
				_editorWidget.addStretch(10);
			}
	
			return _editorWidget;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			// Unlike the other handlers, this one rethrows after logging, so the caller gets no
			// widget.
			throw ex;
		}
	}	

	
	public void reloadEditorWidgetFromParams()
	{
	}
	
	protected void work(Ensemble input_ensemble) throws Exception
	{
		try
		{
			// The output is set before the early returns, so a disabled option still passes the
			// ensemble through unchanged, without touching bSuccess.
			_ensemble_output=input_ensemble;
			if (!RefractionProject.getOptions().isEnabled()) return;
			DelayTimeSettings delayTS=RefractionProject.getDelayTimeSettings();
			// With no delay-time records there is nothing to apply, so the worker reports failure
			// with a table message.
			if (delayTS.getRecords().count()<1)
			{
				bSuccess=false;
				error=_strings[19];
				return;
			}
			
			boolean bUseAll=_parameterTree.bool_get(_strings[7], true);
			boolean bIS=_parameterTree.bool_get(_strings[2], true);
			boolean bTX=_parameterTree.bool_get(_strings[26], true);
			boolean bNoInterface=_parameterTree.bool_get(_strings[15], true);
			boolean bRX=_parameterTree.bool_get(_strings[16], true);
			
			delayTS.apply(input_ensemble,bUseAll,bIS,bTX,bNoInterface,bRX);
			
			input_ensemble.pickPlotData().addRequiredPick(_strings[12]);
			input_ensemble.pickPlotData().add(_strings[10], Color.blue, 9, Java2D_PointSymbol.X);
		}
		catch (Exception ex1)
		{
			// Exceptions are not propagated; they become bSuccess=false plus the exception's
			// message.
			ExceptionMonitor.add(ex1);
			bSuccess=false;
			error=ex1.getMessage();
		}
	}

	public int outputCount() {return 1;}	
	public boolean outputValid(int output_index) throws Exception
	{
		try
		{
			// The output is valid only for index 0, and only after work() has stored an ensemble.
			if (output_index==0) {return _ensemble_output!=null;}
			return false;			
		}
		catch (Exception ex1){throw passException(ex1);}
	}
	public String outputName(int output_index) throws Exception
	{
		try
		{
			if (output_index==0) return _strings[20];
		}
		catch (Exception ex1){throw passException(ex1);}
		// This fallback name is returned for every index other than 0.
		return _strings[23];
	}
	
	@Override
	public Ensemble output(int output_index) throws Exception
	{
		try
		{
			if (output_index==0) return _ensemble_output;
			return null;
		}
		catch (Exception ex1){throw passException(ex1);}
	}
	
	/**
	 * Returns the same exception unchanged, so callers rethrow the original.
	 */
	private static Exception passException(Exception ex1){
		return ex1;
	}
	
	// decodes one block: the first chunk has the given length, every later chunk's length is the char before it
	private static int decodeBlock(String input, int firstLength, int key, String[] strings, int count)
	{
		int len=input.length();
		int chunkLen=firstLength;
		// pos starts at -1 because each pass first steps past one char: a length char on later
		// passes, or nothing on the first. With firstLength 15, the first chunk covers 0..14, char
		// 15 gives the next length, and the next chunk starts at 16.
		int pos=-1;
		while(true)
		{
			pos++;
			char[] elements=input.substring(pos,pos+chunkLen).toCharArray();
			for(int iu=0;iu<elements.length;iu++)
			{
				int sk;
				switch(iu%7)
				{
					case 0:sk=52;break;
					case 1:sk=84;break;
					case 2:sk=7;break;
					case 3:sk=78;break;
					case 4:sk=107;break;
					case 5:sk=55;break;
					default:sk=19;break;
				}
				// Each char is XORed with the block key combined with a position mask that repeats
				// every 7 chars. Applying the same masks again restores the input.
				elements[iu]=(char) (elements[iu] ^ (key ^ sk));
			}
			strings[count++]=new String(elements).intern();
			pos+=chunkLen;
			// Returns once the chunk ends at or past the input end; the returned count is the next
			// free slot in strings.
			if (pos>=len)
			{
				return count;
			}
			chunkLen=input.charAt(pos);
		}
	}
}
