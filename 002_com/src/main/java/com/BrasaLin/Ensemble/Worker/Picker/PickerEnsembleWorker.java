/*
 * Configures and runs a pick-computing step on an ensemble, with a Swing editor whose settings are
 * kept in the inherited parameters store. editorWidget builds a two-tab panel on first use and
 * stores its controls in fields. Slider, combo and checkbox events go through saveWidgetValues,
 * which copies control values into parameters and may broadcast a change. work reads the
 * parameters, clamps and scales the radius, and calls EnsemblePicks.computePicks. It then
 * registers the pick header on the ensemble's plot data, and the single output port hands back
 * that ensemble.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerEnsembleWorker
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener, ItemListener
{
	public PickerEnsembleWorker()
	{
		super();
		// label is assigned outside the try, so it is set even if a later assignment throws.
		label		=strings[32];
		try
		{
			allowScrollbars	=true;

			entryName	=strings[7];
			position	=strings[48];
			indexName	=strings[14];
			// Marks this worker as a picker for the base class; entryName, position and indexName
			// all come from the static string table.
			isPicker	=true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID()
	{
		return strings[46];
	}

	//
	//	parameter widget
	// 	-----------------------------------------

	@Override
	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			saveWidgetValues(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (tabs == null) return;
			saveWidgetValues(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//
	//	editor widget
	// 	-----------------------------------------

	/**
	 * @return true if this worker has an editor widget
	 */
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public void reloadEditorWidgetFromParams()
	{
	}

	/**
	 * @return the editor widget for this worker, built on first use
	 * @throws Exception	if building the widget fails
	 */
	@Override
	public JComponent editorWidget() throws Exception
	{
		String name=context.activeName();
		try
		{
			if (tabs == null)
			{
				RefractionSession session=RefractionSession.instance();
				boolean isRefractionSession = session.isActive();

				tabs=new JTabbedPane();
				LinearLayoutWidget panel=LinearLayoutWidget.vert(3,null);
				tabs.addTab(strings[47],panel);

				JLabel label = new JLabel(strings[40]);
				label.setBorder(BorderFactory.createRaisedBevelBorder());
				panel.addComponent(label, 0);

				// The slider starts at the stored radius (default 20) and spans 0.1 to 100, the
				// same limits that work clamps to.
				radiusSlider=new SliderWidget(this,null,strings[0],0,
					parameters.double_get(strings[30],20),0.1,100);
				radiusSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(radiusSlider, -1,null,true);
				panel.addComponent(radiusSlider,0);

				primaryCombo=new JComboBox<String>();
				secondaryCombo=new JComboBox<String>();
				primaryCombo.addItem(strings[11]);
				primaryCombo.addItem(strings[21]);
				primaryCombo.addItem(strings[25]);
				primaryCombo.addItem(strings[35]);
				primaryCombo.addItem(strings[26]);
				primaryCombo.addItem(strings[44]);
				secondaryCombo.addItem(strings[11]);
				secondaryCombo.addItem(strings[21]);
				secondaryCombo.addItem(strings[34]);
				secondaryCombo.addItem(strings[36]);
				secondaryCombo.addItem(strings[19]);
				secondaryCombo.addItem(strings[29]);

				// Both combos are preselected from stored values before their listeners are added,
				// so these calls do not fire actionPerformed and do not broadcast during
				// construction.
				String primary=parameters.string_get(strings[39],strings[34]);
				String secondary=parameters.string_get(strings[28],strings[11]);
				primaryCombo.setSelectedItem(primary);
				secondaryCombo.setSelectedItem(secondary);
				primaryCombo.addActionListener(this);
				secondaryCombo.addActionListener(this);

				LinearLayoutWidget lin=panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,strings[5],0);
				LinearLayoutWidget inner=lin.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
				inner.addComponent(new JLabel(strings[13]),0);
				inner.addComponent(primaryCombo,10);
				inner=lin.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
				inner.addComponent(new JLabel(strings[4]),0);
				inner.addComponent(secondaryCombo,10);
				String s="";
				// Chooses the button caption: inside an active refraction session with no active
				// context name it uses one label; in every other case it uses strings[8].
				if (isRefractionSession)
				{
					s=strings[43];
					if(name!=null) s=strings[8];
				} else {
					s=strings[8];
				}
				actionButton=panel.createButton(s,this,0);

				panel=LinearLayoutWidget.vert(3,null);
				tabs.addTab(strings[9],panel);

				GridLayoutWidget grid=panel.createGridLayoutWidget(0,strings[33],0);
				int row=0;

				flagCheck=new JCheckBox(strings[31]);
				flagCheck.setSelected(parameters.bool_get(strings[12],false));
				grid.addComponent(flagCheck,row,1,1.0,10);
				row++;

				// The min field defaults to an empty string and the max field to strings[10] when
				// nothing is stored.
				minField=new JTextField(parameters.string_get(strings[20],""));
				maxField=new JTextField(parameters.string_get(strings[3],strings[10]));
				grid.addSimple(row++,new JLabel(strings[6]),	minField);
				grid.addSimple(row++,new JLabel(strings[24]),	maxField);
				panel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(tabs, -2,null,true);
			}
			return tabs;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	/**
	 * Flags the parameters as needing a recalculation; any failure is logged and not rethrown.
	 */
	public void markRecalcNeeded()
	{
		try
		{
			parameters.bool_put(strings[42], true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Read all the values from the widgets,
	 * and then broadcast a parameter change if requested.
	 * @param fireParameterChange    true to broadcast the change
	 */
	protected void saveWidgetValues(boolean fireParameterChange)
	{
		try
		{
			// All control fields are null until editorWidget runs, so this guard prevents a
			// NullPointerException.
			if (tabs == null) return;
			parameters.double_put(strings[30],	radiusSlider.getDoubleValue());
			parameters.string_put(strings[39],	primaryCombo.getSelectedItem().toString());
			parameters.string_put(strings[28],	secondaryCombo.getSelectedItem().toString());
			parameters.bool_put(strings[18],	flagCheck.isSelected());
			// Tools_Widget.extractDouble reads the text field with the numeric arguments 0, 0 and
			// 1e6.
			parameters.double_put(strings[17],	Tools_Widget.extractDouble(minField,0,0,1.e6));
			parameters.double_put(strings[37],	Tools_Widget.extractDouble(maxField,0,0,1.e6));
			// The public fields flag, minValue and maxValue are refreshed from the parameters
			// after the controls are saved.
			flag						=	parameters.bool_get(strings[12], false);
			minValue				=	parameters.double_get(strings[20], 0);
			maxValue				=	parameters.double_get(strings[3], 1.e6);

			if(fireParameterChange)
			{
				broadcast(this,strings[41]);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName()
	{
		try
		{
			return parameters.string_get(strings[28],strings[11]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return "";
		}
	}

	//
	// ItemListener
	// -----------------------------------------------------------
	@Override
	public void itemStateChanged(ItemEvent evt)
	{
		try
		{
			saveWidgetValues(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//
	//	ActionListener
	// 	-----------------------------------------

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The action button sends its own broadcast and returns without saving. Combo
			// selections fall through to save and broadcast.
			if(actionButton == e.getSource())
			{
				broadcast(this,strings[2]);
				return;
			}
			saveWidgetValues(true);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	//
	//	EnsembleWorker_Base
	// 	-----------------------------------------

	@Override
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			RefractionSession session=RefractionSession.instance();
			boolean isRefractionSession = session.isActive();

			this.ensemble = ensemble;

			double radius			= parameters.double_get(strings[23],20);
			// The radius is clamped to 0.1..100 and then scaled by about 0.01. For example, 250
			// clamps to 100 and becomes about 1.0, and 0 clamps to 0.1 and becomes about 0.001.
			radius						= Math.max(radius,0.1);
			radius						= Math.min(radius,100);
			String sourceHeader	= parameters.string_get(strings[38],strings[22]);
			String pickHeader		= parameters.string_get(strings[16],strings[15]);
			parameters.bool_get(strings[27],false);
			radius						*= 0.009999999776482582;
			try
			{
				EnsemblePicks.computePicks(ensemble,sourceHeader,pickHeader,(float)radius);

				// The pick header is always registered as required. A red filled-oval style of
				// size 9 is added only outside a refraction session.
				ensemble.pickPlotData().addRequiredPick(pickHeader);
				if (! isRefractionSession)
					ensemble.pickPlotData().add(pickHeader,Color.red,9,
						Java2D_PointSymbol.FilledOval);
			}
			catch (Exception e)
			{
				// unwrapException returns the exception unchanged, so it reaches the outer catch
				// in this method.
				throw unwrapException(e);
			}

			hasOutput	= true;
			outputPick = pickHeader;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			workSucceeded = false;
			workError = e.getMessage();
		}
	}

	@Override
	public int outputCount()
	{
		return 1;
	}

	@Override
	public boolean outputValid(int port) throws Exception
	{
		// Port 0 is the only port that can be valid, and it is valid only after an ensemble has
		// been stored, which work does before computing picks.
		try
		{
			if (port != 0) return false;
			return ensemble != null;
		}
		catch (Exception e)
		{
			throw unwrapException(e);
		}
	}

	@Override
	public String outputName(int port) throws Exception
	{
		try
		{
			// Port 0 gets the strings[1] name; every other port gets strings[45].
			if (port == 0) return strings[1];
		}
		catch (Exception e)
		{
			throw unwrapException(e);
		}
		return strings[45];
	}

	@Override
	public Ensemble output(int port) throws Exception
	{
		try
		{
			// Returns the stored ensemble on port 0, which is null until work runs, and null on
			// every other port.
			if (port == 0) return ensemble;
			return null;
		}
		catch (Exception e)
		{
			throw unwrapException(e);
		}
	}

	private static Exception unwrapException(Exception e)
	{
		return e;
	}

	//
	//	members
	// 	-----------------------------------------

	protected Ensemble						ensemble					= null;
	protected float[]						samples						= null;
	protected JTabbedPane				tabs;
	protected SliderWidget			radiusSlider;
	protected JTextField				valueField;
	protected JComboBox<String>	primaryCombo;
	protected JComboBox<String>	secondaryCombo;
	protected JButton						actionButton;
	protected JCheckBox					flagCheck;
	protected JTextField				minField;
	protected JTextField				maxField;
	/**
	 * flag, minValue and maxValue are written only by saveWidgetValues.
	 */
	public boolean							flag=false;
	public double								minValue=0;
	public double								maxValue=0;

	//
	//	editor parameters
	// 	-----------------------------------------

	protected String		label;

	private static final String[]	strings;

	// Decodes the string table from two length-prefixed blocks
	static
	{
		// The table is filled by two decodeBlock calls, each one continuing at the running count.
		String[] decoded = new String[49];
		int count = 0;
		count = decodeBlock("", 17, 34, decoded, count);
		count = decodeBlock("", 4, 94, decoded, count);
		strings = decoded;
	}

	/**
	 * Each entry's characters are XORed with key combined with maskFor of the character's
	 * position. After each entry, the next character of the block gives the length of the
	 * following entry. The loop stops at the end of the block and returns the updated count.
	 */
	private static int decodeBlock(String block, int firstLength, int key, String[] out, int count)
	{
		int length = firstLength;
		int pos = 0;
		while (true)
		{
			char[] chars = block.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char) (chars[i] ^ (key ^ maskFor(i)));
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= block.length()) return count;
			length = block.charAt(pos);
			pos++;
		}
	}

	/**
	 * The mask repeats every seven character positions.
	 */
	private static int maskFor(int index)
	{
		switch (index % 7)
		{
			case 0:	return 89;
			case 1:	return 89;
			case 2:	return 63;
			case 3:	return 102;
			case 4:	return 18;
			case 5:	return 33;
			default:	return 73;
		}
	}

}
