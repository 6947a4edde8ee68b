/*
 * Holds the sort and grouping choices for picking, switched by two radio buttons: a single mode
 * using a shot and a receiver header selector, and a group mode using a third header selector.
 * sortEnsemble reads the shot and receiver selectors and asks the Ensemble to sort itself with
 * integer or floating-point comparison. updateHeaders and setPickPlane pass the same dictionary or
 * plane to all three selectors. Radio clicks and selector changes are rebroadcast through
 * getListener() with a null payload, leaving listeners to query the widget. Controls are bound
 * through a FormBuilder and restored by loadParameters or reset.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.FormBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class PickPlaneWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	protected FormBuilder parameterBinder=new FormBuilder();
	protected PickPlaneEnum pickPlane=PickPlaneEnum.Shot;
	/**
	 * Exposed through getGroupManager; nothing in this class fills it.
	 */
	protected EnsembleGroupManager groupManager=new EnsembleGroupManager();
	protected GenericObjectListener changeBroadcaster=new GenericObjectListener();

	public EnsembleGroupManager getGroupManager()
	{
		return groupManager;
	}
	public GenericObjectListener getListener()
	{
		return changeBroadcaster;
	}

	protected JRadioButton singleRadio;
	protected JRadioButton groupRadio;
	protected ButtonGroup radioGroup=new ButtonGroup();
	/**
	 * The shot and receiver selectors drive sortEnsemble; headerSelector backs getHeaderName,
	 * getHeaderValue and setHeaderSelection.
	 */
	protected EnsembleHeaderSelector shotSelector;
	protected EnsembleHeaderSelector receiverSelector;
	protected EnsembleHeaderSelector headerSelector; // grouping header selector
	private static final String[] labels;

	// decodes the label table from two length-prefixed blocks
	static
	{
		String[] decoded=new String[22];
		int count=0;
		String data="";
		int dataLength="".length();
		int partLength=19;
		int seed=25;
		boolean lastBlock=false;
		int pos=-1;
		while(true)
		{
			pos++;
			char[] chars=data.substring(pos, pos+partLength).toCharArray();
			for(int idx=0; idx<chars.length; idx++)
			{
				int mask;
				switch(idx%7)
				{
					case 0:
						mask=104;
						break;
					case 1:
						mask=38;
						break;
					case 2:
						mask=76;
						break;
					case 3:
						mask=112;
						break;
					case 4:
						mask=63;
						break;
					case 5:
						mask=125;
						break;
					default:
						mask=105;
						break;
				}
				chars[idx]=(char)(chars[idx]^(seed^mask));
			}
			decoded[count++]=new String(chars).intern();
			pos+=partLength;
			if(pos<dataLength)
			{
				partLength=data.charAt(pos);
				continue;
			}
			if(lastBlock)
				break;
			data="";
			dataLength="".length();
			partLength=4;
			seed=86;
			pos=-1;
			lastBlock=true;
		}
		labels=decoded;
	}

	public PickPlaneWidget()
	{
		super(Direction.Vertical, 4, null);
		try
		{
			singleRadio=new JRadioButton(labels[12]);
			groupRadio=new JRadioButton(labels[19]);
			singleRadio.addActionListener(this);
			groupRadio.addActionListener(this);
			radioGroup.add(singleRadio);
			radioGroup.add(groupRadio);
			// Single mode starts selected; setSelected fires no ActionEvent, so construction
			// broadcasts nothing.
			singleRadio.setSelected(true);
			headerSelector=new EnsembleHeaderSelector(3, labels[7]);
			shotSelector=new EnsembleHeaderSelector(3, labels[0]);
			// Only the shot and receiver selectors get defaults, and only for the Shot and
			// Receiver planes; the grouping selector gets none.
			shotSelector.setPlaneDefault(PickPlaneEnum.Shot, labels[6], labels[17]);
			shotSelector.setPlaneDefault(PickPlaneEnum.Receiver, labels[5], labels[17]);
			receiverSelector=new EnsembleHeaderSelector(3, labels[10]);
			receiverSelector.setPlaneDefault(PickPlaneEnum.Shot, labels[14], labels[4]);
			receiverSelector.setPlaneDefault(PickPlaneEnum.Receiver, labels[20], labels[4]);
			// All three selectors report to handleGenericObjectListener, which rebroadcasts
			// without checking the source.
			shotSelector.getListener().addListener(this);
			receiverSelector.getListener().addListener(this);
			headerSelector.getListener().addListener(this);
			addComponent(singleRadio, 0);
			addComponent(shotSelector, 0);
			addComponent(receiverSelector, 0);

			createGapLabel(15);

			addComponent(groupRadio, 0);
			addComponent(headerSelector, 0);
			createGapLabel(15);

			addStretch(12);
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// initialize parameter binder
			parameterBinder.addInteger(labels[15], 0);
			// Both radios are registered under the same key, labels[8].
			parameterBinder.addRadioButton(labels[8], singleRadio);
			parameterBinder.addRadioButton(labels[8], groupRadio);
			parameterBinder.addHeaderSelector(labels[1], headerSelector, labels[3], labels[9]);
			parameterBinder.addHeaderSelector(labels[21], shotSelector, labels[14], labels[17]);
			parameterBinder.addHeaderSelector(labels[18], receiverSelector, labels[14], labels[4]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Fills the grouping selector and switches to group mode; the radio change itself does not
	 * broadcast, since setSelected fires no ActionEvent.
	 */
	public void setHeaderSelection(String headerName, String headerValue)
	{
		try
		{
			headerSelector.setSelection(headerName, headerValue);
			groupRadio.setSelected(true); // force selection of this item
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Both getters read the grouping selector, not the shot or receiver selectors, and lack a
	 * try/catch, so its exceptions reach the caller.
	 */
	public String getHeaderName()
	{
		return headerSelector.getHeaderName();
	}
	public String getHeaderValue()
	{
		return headerSelector.getHeaderValue();
	}
	public boolean isSingleSelected()
	{
		return singleRadio.isSelected();
	}
	public void sortEnsemble(Ensemble parentEnsemble)
	{ int fallThrough=PickingFlags.isFlagSet()?1:0;
		try
		{
			if(parentEnsemble==null)
				return;

			// decide if use integer or floating point compare
			String headerValue=shotSelector.getHeaderValue();
			boolean useInt=false;
			if(headerValue.equalsIgnoreCase(labels[11]))
			{
				useInt=true;
			}
			else if(headerValue.equalsIgnoreCase(labels[2]))
			{
				useInt=true;
			}
			else if(headerValue.equalsIgnoreCase(labels[16]))
			{
				useInt=true;
			}

			if(useInt==true)
			{
				// The integer sort keys on the shot header and then the receiver header; with
				// fallThrough 0 the method ends here.
				parentEnsemble.sortInt(0, shotSelector.getHeaderName(), shotSelector.getHeaderValue(), receiverSelector.getHeaderName(), receiverSelector.getHeaderValue());
				if(fallThrough==0)
					return;
			}
			// The double sort keys on the shot header alone; it runs when no label matched, or
			// after the integer sort when fallThrough is 1.
			parentEnsemble.sortDouble(0, shotSelector.getHeaderName(), shotSelector.getHeaderValue());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void updateHeaders(EnsembleHeaderDictionary headerDictionary)
	{
		try
		{
			// All three selectors get the same dictionary, so their header lists stay in step.
			shotSelector.setDictionary(headerDictionary);
			receiverSelector.setDictionary(headerDictionary);
			headerSelector.setDictionary(headerDictionary);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void loadParameters(ParameterTree parameters)
	{
		try
		{
			parameterBinder.load(parameters.ParameterTree_get(labels[13])); // get the section holding our parameters
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void reset()
	{
		try
		{
			// Delegates to FormBuilder.reset for the controls registered in the constructor.
			parameterBinder.reset();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void setPickPlane(PickPlaneEnum v)
	{
		try
		{
			// The stored plane also goes to each selector, so all three follow the same plane.
			pickPlane=v;
			shotSelector.setPickPlane(v);
			receiverSelector.setPickPlane(v);
			headerSelector.setPickPlane(v);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override // ActionListener
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Either radio triggers a broadcast; nothing is enabled, disabled or recomputed first.
			changeBroadcaster.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override // GenericObjectListener
	public void handleGenericObjectListener(Object source, Object o)
	{
		try
		{
			// Rebroadcasts for any source, so a change in any of the three selectors reaches this
			// widget's listeners.
			changeBroadcaster.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	private static java.lang.Exception passException(java.lang.Exception e)
	{
		return e;
	}
}
