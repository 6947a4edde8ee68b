/*
 * Runs a picking step inside an ensemble pipeline, with a small settings editor. The editor shows
 * five checkboxes and stores their states as booleans in the parameter tree, broadcasting after
 * each toggle. When work runs, it needs refraction data and at least one delay-time entry. It then
 * reads the five flags, defaulting each to true, has the delay-time module pick on the ensemble,
 * and registers plot settings for the picks. The ensemble is kept as the single output. All
 * labels, keys and messages come from a string table built when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModule;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	/**
	 * Holds the ensemble from the latest work call; outlet 0 returns it.
	 */
	protected Ensemble ensemble=null;
	protected float [] values=null;
	protected LinearLayoutWidget editorLayout;

	protected JCheckBox firstCheckBox,secondCheckBox,thirdCheckBox,fourthCheckBox,fifthCheckBox;

	/**
	 * Holds 27 interned strings filled once at class load; every title, key, label and message is
	 * looked up by index.
	 */
	private static final String[] strings;

	static
	{
		String[] decoded=new String[27];
		int count=0;
		// two encoded blocks, each a run of length-prefixed chunks
		String[] blocks={"",""};
		// Within each block, the first chunk's length comes from firstLengths. After each chunk,
		// the next char holds the length of the following chunk, so a block reads as chunk,
		// length, chunk and so on to its end.
		int[] firstLengths={7,11};
		int[] keys={115,79};
		for (int block=0;block<2;block++)
		{
			String data=blocks[block];
			int length=data.length();
			int chunkLength=firstLengths[block];
			int pos=0;
			while (true)
			{
				char[] chars=data.substring(pos,pos+chunkLength).toCharArray();
				for (int i=0;i<chars.length;i++)
				{
					// Each char is XORed with the block key combined with mask(i), and i restarts
					// at 0 per chunk. For example, positions 0 and 7 of any chunk both use mask
					// 14.
					chars[i]=(char)(chars[i]^(keys[block]^mask(i)));
				}
				decoded[count++]=new String(chars).intern();
				pos+=chunkLength;
				if (pos>=length) break;
				chunkLength=data.charAt(pos);
				pos++;
			}
		}
		strings=decoded;
	}

	/**
	 * Gives a repeating seven-entry mask keyed on position modulo 7; positions 1 and 5 share the
	 * value 92.
	 */
	private static int mask(int index)
	{
		switch (index%7)
		{
			case 0: return 14;
			case 1: return 92;
			case 2: return 48;
			case 3: return 17;
			case 4: return 68;
			case 5: return 92;
			default: return 67;
		}
	}

	public PickWorker()
	{
		try
		{
			title=strings[15];
			group=strings[10];
			description=strings[16];
			hasInput=true;
			hasOutput=true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID()
	{
		return strings[17];
	}

  @Override
  public void actionPerformed(ActionEvent e)
  {
  	try
  	{
  		// Copies all five states into the parameters before broadcasting, so listeners see the new
  		// values.
  		getParametersFromWidget();
			broadcast(this,strings[18]);
  	}
  	catch (Exception e1)
  	{
  		ExceptionMonitor.add(e1);
  	}
  }

	public void handleParameterWidgetChanged(Object source)
	{
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// The checkboxes are null until editorWidget builds them, so storing is skipped rather
			// than dereferencing null.
			if (editorLayout==null) return;

			parameters.bool_put(strings[22],firstCheckBox.isSelected());
			parameters.bool_put(strings[24],thirdCheckBox.isSelected());
			parameters.bool_put(strings[23],secondCheckBox.isSelected());
			parameters.bool_put(strings[20],fourthCheckBox.isSelected());
			parameters.bool_put(strings[6],fifthCheckBox.isSelected());
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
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
			// The layout is built once and cached; later calls return it without re-reading
			// parameters.
			if (editorLayout==null)
			{
				editorLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
				editorLayout.addComponent(new JLabel(strings[7]),0);
				editorLayout.createGapLabel(15);
				editorLayout.addComponent(new JLabel(strings[5]),0);
				editorLayout.createGapLabel(15);

				// A missing parameter defaults to true, so a fresh worker shows every box ticked.
				boolean secondSelected=parameters.bool_get(strings[19],true);
				boolean thirdSelected=parameters.bool_get(strings[1],true);
				boolean firstSelected=parameters.bool_get(strings[11],true);
				boolean fourthSelected=parameters.bool_get(strings[25],true);
				boolean fifthSelected=parameters.bool_get(strings[14],true);

				firstCheckBox=new JCheckBox(strings[9]);
				secondCheckBox=new JCheckBox(strings[13]);
				thirdCheckBox=new JCheckBox(strings[2]);
				fourthCheckBox=new JCheckBox(strings[8]);
				fifthCheckBox=new JCheckBox(strings[4]);

				firstCheckBox.setSelected(firstSelected);
				secondCheckBox.setSelected(secondSelected);
				fourthCheckBox.setSelected(fourthSelected);
				thirdCheckBox.setSelected(thirdSelected);
				fifthCheckBox.setSelected(fifthSelected);

				editorLayout.addComponent(firstCheckBox,0);
				editorLayout.addComponent(secondCheckBox,0);
				editorLayout.addComponent(thirdCheckBox,0);
				editorLayout.addComponent(fourthCheckBox,0);
				editorLayout.addComponent(fifthCheckBox,0);

				// Each box reports to this worker, so any toggle goes through actionPerformed.
				firstCheckBox.addActionListener(this);
				secondCheckBox.addActionListener(this);
				fourthCheckBox.addActionListener(this);
				thirdCheckBox.addActionListener(this);
				fifthCheckBox.addActionListener(this);
				editorLayout.addStretch(10);
			}
			return editorLayout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			// The exception is logged and then rethrown, so the caller still sees the failure.
			throw e;
		}
	}

	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			// Stored before the data checks, so even an early return leaves outputValid true for
			// outlet 0.
			this.ensemble=ensemble;

			// check data
			if (!RefractionContext.current().hasData()) return;

			// fetch the delay time module
			DelayTimeModule dtm=RefractionContext.delayTimeModule();

			// Empty delay-time data is reported as a failure instead of calling pick.
			if (dtm.getData().count()<1)
			{
				success=false;
				errorMessage=strings[3];
				return;
			}

			ParameterTree tree=parameters;
			boolean secondEnabled=tree.bool_get(strings[23],true);
			boolean firstEnabled=parameters.bool_get(strings[22],true);
			boolean fourthEnabled=parameters.bool_get(strings[20],true);
			boolean thirdEnabled=parameters.bool_get(strings[24],true);
			boolean fifthEnabled=parameters.bool_get(strings[6],true);

			// Passes the flags in the order second, first, fourth, third, fifth.
			dtm.pick(ensemble,secondEnabled,firstEnabled,fourthEnabled,thirdEnabled,fifthEnabled);

			// Plot settings are added only after pick has completed without throwing.
			ensemble.pickPlotData().addRequiredPick(strings[12]);
			ensemble.pickPlotData().add(strings[26],Color.blue,9,Java2D_PointSymbol.X);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			success=false;
			// The exception is not rethrown here; the failure is reported through success and
			// errorMessage.
			errorMessage=e.getMessage();
		}
	}

	public int outputCount()
	{
		return 1;
	}

	public boolean outputValid(int outlet) throws Exception
	{
		try
		{
			// Only outlet 0 exists, matching outputCount.
			if (outlet!=0) return false;
			return (ensemble!=null);
		}
		catch (Exception e)
		{
			throw wrapException(e);
		}
	}

	public String outputName(int outlet) throws Exception
	{
		try
		{
			if (outlet==0) return strings[0];
		}
		catch (Exception e)
		{
			throw wrapException(e);
		}
		// Reached for any outlet other than 0.
		return strings[21];
	}

	@Override
	public Ensemble output(int outlet) throws Exception
	{
		try
		{
			if (outlet==0) return ensemble;
			return null;
		}
		catch (Exception e)
		{
			throw wrapException(e);
		}
	}

	public void reloadEditorWidgetFromParams() {}

	/**
	 * Returns the exception unchanged, so the output methods rethrow the original exception.
	 */
	private static Exception wrapException(Exception e){return e;}
}
