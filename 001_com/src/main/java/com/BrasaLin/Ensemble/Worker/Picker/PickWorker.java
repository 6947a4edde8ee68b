/*
 * Runs an ensemble processing step that applies first-break picks from the shared delay-time
 * calculator in RefractionContext to an incoming ensemble, then registers the pick series to be
 * plotted. Five boolean options control the step. They are kept in the inherited parameters map
 * and edited through check boxes that editorWidget builds lazily. A toggle calls actionPerformed,
 * which copies the box states into parameters and broadcasts the change. work reads those options
 * back and stores the ensemble, which is then exposed as the step's single output.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	/**
	 * Filled once by the static initializer; every display name, parameter key and message below
	 * indexes into it, so indices must stay within its 27 entries.
	 */
	private static final String[] STRINGS;

	// Decodes the string table
	static
	{
		String[] decoded = new String[27];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		// Only the first chunk length comes from this constant; each later length is read from the
		// packed text just after the previous chunk, so each record is one length character
		// followed by that many characters.
		char chunkLength = '\u001c';
		int pos = -1;
		outer: while(true)
		{
			// The first pass (stage -1) uses key 60; the second pass (stage 0) uses key 99, and
			// finishing that pass assigns STRINGS and leaves the loop.
			int key = 60;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				int length = chars.length;
				int index = 0;
				while(true)
				{
					if(length <= index)
					{
						// Interning lets equal decoded strings share one instance.
						String value = new String(chars).intern();
						switch(stage)
						{
							case 0:
								decoded[count++] = value;
								if((pos += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(pos);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if((pos += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(pos);
									continue outer;
								}
								// When the first packed text runs out, decoding switches to the
								// second text; pos restarts at -1 because pos is incremented
								// before each substring.
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '!';
								pos = -1;
								break;
						}
						key = 99;
						pos++;
						chunk = packed.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					// The mask cycles with period 7 over the character position within a chunk.
					switch(index % 7)
					{
						case 0:
							mask = 72;
							break;
						case 1:
							mask = 84;
							break;
						case 2:
							mask = 8;
							break;
						case 3:
							mask = 87;
							break;
						case 4:
							mask = 113;
							break;
						case 5:
							mask = 82;
							break;
						default:
							mask = 127;
							break;
					}
					// XOR is its own inverse, so applying it twice restores a character; for
					// example, with key 60 at index 0 the character is XORed with 60^72 = 116.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	@Override
	public String uniqueID() { return STRINGS[25]; }
	public PickWorker()
	{
		try
		{
			// Exceptions are logged, not rethrown, so construction never fails because of this
			// block.
			internalName = STRINGS[6];
			category = STRINGS[2];
			displayName = STRINGS[1];
			visible = true;
			editable = true;
		}
		catch(Exception E) { ExceptionMonitor.add(E); }
	}
	
	/**
	 * Set by work and returned as output 0; it stays null until work runs, which outputValid
	 * relies on.
	 */
	protected Ensemble ensemble = null;
	protected float[] values = null;

	@Override
	public void actionPerformed(ActionEvent arg0) 
	{
		try
		{
			// Parameters are updated before the broadcast, so listeners read the new option
			// values.
			getParametersFromWidget();
			broadcast(this, STRINGS[15]);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	public void handleParameterWidgetChanged(Object sender) {}

	protected LinearLayoutWidget layout = null;
	protected JCheckBox checkBoxFirst, checkBoxSecond, checkBoxThird, checkBoxFourth, checkBoxFifth = null;

	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			// The check boxes exist only after editorWidget has run; this guard keeps the method
			// from touching null fields.
			if(layout == null) return;
			parameters.bool_put(STRINGS[5], checkBoxFirst.isSelected());
			parameters.bool_put(STRINGS[21], checkBoxThird.isSelected());
			parameters.bool_put(STRINGS[11], checkBoxSecond.isSelected());
			parameters.bool_put(STRINGS[24], checkBoxFourth.isSelected());
			parameters.bool_put(STRINGS[4], checkBoxFifth.isSelected());
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception 
	{
		try
		{
			// The editor is built once. Later calls return the same instance without refreshing
			// box states, because reloadEditorWidgetFromParams does nothing.
			if(layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				JLabel label = new JLabel(STRINGS[8]);
				layout.addComponent(label, 0);
				layout.createGapLabel(15);
				label = new JLabel(STRINGS[12]);
				layout.addComponent(label, 0);
				layout.createGapLabel(15);
				// Each option defaults to true when the key is absent.
				boolean second = parameters.bool_get(STRINGS[10], true);
	            boolean third = parameters.bool_get(STRINGS[17], true);
	            boolean first = parameters.bool_get(STRINGS[9], true);
	            boolean fourth = parameters.bool_get(STRINGS[26], true);
	            boolean fifth = parameters.bool_get(STRINGS[22], true);
	            checkBoxFirst = new JCheckBox(STRINGS[20]);
	            checkBoxSecond = new JCheckBox(STRINGS[3]);
	            checkBoxThird = new JCheckBox(STRINGS[18]);
	            checkBoxFourth = new JCheckBox(STRINGS[0]);
	            checkBoxFifth = new JCheckBox(STRINGS[23]);
	            
	            checkBoxFirst.setSelected(first);
	            checkBoxSecond.setSelected(second);
	            checkBoxFourth.setSelected(fourth);
	            checkBoxThird.setSelected(third);
	            checkBoxFifth.setSelected(fifth);
		
	            layout.addComponent(checkBoxFirst, 0);
	            layout.addComponent(checkBoxSecond, 0);
	            layout.addComponent(checkBoxThird, 0);
	            layout.addComponent(checkBoxFourth, 0);
	            layout.addComponent(checkBoxFifth, 0);

	            // Every box shares this worker as its listener, so any toggle goes through
	            // actionPerformed.
	            checkBoxFirst.addActionListener(this);
	            checkBoxSecond.addActionListener(this);
	            checkBoxFourth.addActionListener(this);
	            checkBoxThird.addActionListener(this);
	            checkBoxFifth.addActionListener(this);
	            
	            layout.addStretch(10);
			}
			return layout;
		}
		catch(Exception e) {  ExceptionMonitor.add(e); throw e; }
	}

	public void reloadEditorWidgetFromParams() {}
	
	protected void work(Ensemble ensembleIn) throws Exception
	{
		try
		{
			ensemble = ensembleIn;
			// If the calculator fails to initialise, the method returns without changing valid or
			// errorMessage.
			if(!RefractionContext.tomoSolveParameters().initDelayTimeCalculator())
			{
				return;
			}
			DelayTimeCalculator2 calc = RefractionContext.delayTimeCalculator();

			// With no picks the step is marked invalid. The ensemble is already stored, so
			// outputValid(0) still returns true.
			if(calc.pickData().count() < 1)
			{
				valid = false;
				errorMessage = STRINGS[14];
				return;
			}
			{
				boolean second = parameters.bool_get(STRINGS[11], true);
	            boolean first = parameters.bool_get(STRINGS[5], true);
	            boolean fourth = parameters.bool_get(STRINGS[24], true);
	            boolean third = parameters.bool_get(STRINGS[21], true);
	            boolean fifth = parameters.bool_get(STRINGS[4], true);

	            // The arguments are positional; reordering them changes which option feeds which
	            // calculator parameter.
	            calc.applyPicks(ensembleIn, second, first, fourth, third, fifth);
				
				ensembleIn.pickPlotData().addRequiredPick(STRINGS[7]);
				ensembleIn.pickPlotData().add(STRINGS[16], Color.blue, 9, Java2D_PointSymbol.X);
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); valid = false; errorMessage = e.getMessage(); }
	}
	
	public int outputCount()
	{
		return 1;
	}
	public boolean outputValid(int i) throws Exception
	{
		try
		{
			if(i != 0) return false;
			// This becomes true once work has stored an ensemble, even when work later marked the
			// step invalid.
			return (ensemble != null);
		}
		catch(Exception e) { throw wrapException(e); }
	}
	public String outputName(int i) throws Exception 
	{
		try
		{
			if(i == 0) return STRINGS[13];
		}
		catch(Exception e) { throw wrapException(e); }
		// Any index other than 0 gets this fallback name.
		return STRINGS[19];
	}
	@Override
	public Ensemble output(int i) throws Exception
	{
		try
		{
			if(i == 0)return ensemble;
		}
		catch(Exception e) { throw wrapException(e); }
		return null;
	}

	private static Exception wrapException(Exception e)
	{
		// The exception is returned unchanged, so callers rethrow the original.
		return e;
	}
}
