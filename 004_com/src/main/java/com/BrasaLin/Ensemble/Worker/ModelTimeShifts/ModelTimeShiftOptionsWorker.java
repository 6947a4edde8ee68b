/*
 * A pipeline worker that lets the user set four on/off options in an editor panel and, when run,
 * has the shared refraction context's hybrid model apply time shifts to the incoming ensemble.
 * Clicking any check box copies all four box states into boolean parameters and then broadcasts a
 * change. work() stores the ensemble, reads four flags from the parameters, and calls applyShifts
 * with them. The stored ensemble is the worker's single output. All labels and keys come from a
 * static string table that is built when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.HybridGLI.HybridGliModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ModelTimeShiftOptionsWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener 
{
	/**
	 * Set at the start of work, before the context check, so output 0 becomes valid even if work
	 * returns early.
	 */
	protected Ensemble ensemble = null;
	protected float[] floats = null;
	
	protected LinearLayoutWidget layoutWidget;
	protected JCheckBox firstCheckBox;
	protected JCheckBox secondCheckBox; 
	protected JCheckBox thirdCheckBox;
	protected JCheckBox fourthCheckBox;
	
	
	
	public ModelTimeShiftOptionsWorker()
	{
		
			try
			{
				super.title = strings[2];
				super.category = strings[4];
				super.description = strings[14];
				
				super.editable = true;
				
				super.enabled = true;

			}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public String uniqueID()
	{
		return strings[3];
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, strings[0]);
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	
	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		
	}

	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			// The check boxes exist only after editorWidget has built the panel, so the parameters
			// are left unchanged until then.
			if(this.layoutWidget == null)
				return;
			

			// These box-to-key pairings match the keys that editorWidget reads, so each box
			// reopens in the state it last saved.
			parameters.bool_put(strings[13], this.firstCheckBox.isSelected());
			parameters.bool_put(strings[19], this.thirdCheckBox.isSelected());
			parameters.bool_put(strings[17], this.secondCheckBox.isSelected());
			parameters.bool_put(strings[1],this.fourthCheckBox.isSelected());
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	

	@Override
	public boolean hasEditorWidget() { return true; }
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// The panel is built once and cached, and later calls return the same instance without
			// rereading the parameters.
			if(this.layoutWidget == null)
			{
				this.layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				String infoText = strings[12];
				JLabel l = new JLabel(infoText);
				this.layoutWidget.addComponent(l, 0);
				this.layoutWidget.createGapLabel(15);
				
				infoText = strings[10];
				l = new JLabel(infoText);
				this.layoutWidget.addComponent(l, 0);
				this.layoutWidget.createGapLabel(15);
				
				
				// A key that was never stored reads as true, so a new worker shows all four boxes
				// checked.
				boolean useModelShotTimes = parameters.bool_get(strings[17], true);
				boolean useModelRcvTimes = parameters.bool_get(strings[19], true);
				boolean useShotRefrTime = parameters.bool_get(strings[13], true);
				boolean useRcvRefrTime = parameters.bool_get(strings[1], true);

				
				this.firstCheckBox = new JCheckBox(strings[9]);
				this.secondCheckBox = new JCheckBox(strings[20]);
				this.thirdCheckBox = new JCheckBox(strings[5]);
				this.fourthCheckBox = new JCheckBox(strings[15]);


				this.firstCheckBox.setSelected(useShotRefrTime);
				this.secondCheckBox.setSelected(useModelShotTimes);
				this.fourthCheckBox.setSelected(useRcvRefrTime);
				this.thirdCheckBox.setSelected(useModelRcvTimes);
								
				
				this.layoutWidget.addComponent(this.firstCheckBox, 0);
				this.layoutWidget.addComponent(this.secondCheckBox, 0);
				this.layoutWidget.addComponent(this.thirdCheckBox, 0);
				this.layoutWidget.addComponent(this.fourthCheckBox, 0);
				
				

				// All four boxes share this worker as their listener, so a click on any one of
				// them saves all four states.
				this.firstCheckBox.addActionListener(this);
				this.secondCheckBox.addActionListener(this);
				this.fourthCheckBox.addActionListener(this);
				this.thirdCheckBox.addActionListener(this);
				
				
				this.layoutWidget.addStretch(10);
			}
			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			// The exception is logged and then rethrown, so the caller knows the panel could not
			// be built.
			throw e;
		}
		return this.layoutWidget;
	}
	
	@Override
	protected void work(Ensemble e) throws Exception
	{
		try
		{
			ensemble = e;
			
			
			// Without a valid refraction context, the ensemble passes through unshifted and
			// succeeded is not changed here.
			if(!RefractionContext.instance().isValid())
				return;
			
			
			// Each flag defaults to true when absent, and the four flags are passed to applyShifts
			// in A, B, C, D order.
			boolean enableA = parameters.bool_get(strings[6], true);
			boolean enableB = parameters.bool_get(strings[7], true);
			boolean enableC = parameters.bool_get(strings[16], true);
			boolean enableD = parameters.bool_get(strings[8], true);
			
			HybridGliModel model = RefractionContext.instance().hybridGliModel();
			model.applyShifts(e,enableA, enableB, enableC, enableD);
			
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			// A failure is reported through succeeded and errorMessage instead of being thrown, so
			// callers must check these fields.
			super.succeeded = false;
			super.errorMessage = ex.getMessage();
		}
	}
	
	@Override
	public int outputCount()
	{
		return 1;
	}
	
	/**
	 * Only index 0 can be valid, which matches outputCount.
	 */
	@Override
	public boolean outputValid(int i) throws Exception
	{
		switch(i)
		{
		case 0:
			if(this.ensemble != null)
				return true;
			else return false;
		default:
			return false;
		}
	}
	
	@Override
	public String outputName(int i) throws Exception
	{
		switch(i)
		{
		case 0:
			return strings[18];
		default:
			// Any index other than 0 gets a fallback name instead of raising an exception.
			return strings[11];
		}
	}
	
	@Override
	public Ensemble output(int i) throws Exception
	{
		switch(i)
		{
		case 0:
			return this.ensemble;
		default:
			return null;
		}
	}
	
	
	@Override
	public void reloadEditorWidgetFromParams() 
	{

	}
	
	/**
	 * Filled once by the static block, and every index used above is a fixed position in this
	 * table.
	 */
	private static final String[] strings;
	
	
	// decodes two packed blocks of length-prefixed parts, each with its own key
	static 
	{
		String[] decoded = new String[21];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The length of each later part is read from the character just after the part before it,
		// and only the first length of each block is given here.
		char partLength = '\b';
		int pos = -1;
		int key = 117;
		boolean lastBlock = false;
		int[] mask = {124, 66, 37, 62, 8, 93, 81};
		
		while(true)
		{
			pos++;
			// Starting pos at -1 and incrementing it first skips the length character, so the
			// first part begins at offset 0.
			char[] arr = packed.substring(pos, pos + partLength).toCharArray();
			
			for(int j=0; j<arr.length; j++)
				arr[j] = (char)(arr[j] ^ (key ^ mask[j % 7]));
			
			decoded[count++] = (new String(arr)).intern();
			
			pos += partLength;
			
			if(pos < packedLength)
			{
				partLength = packed.charAt(pos);
				continue;
			}
			
			// When the first block runs out, the position, length, key and text are reset for the
			// second block, and the loop ends after that block.
			if(lastBlock)
				break;
			
			lastBlock = true;
			packed = "";
			packedLength = packed.length();
			partLength = '\r';
			pos = -1;
			key = 47;
		}
		
		strings = decoded;
	}
}
