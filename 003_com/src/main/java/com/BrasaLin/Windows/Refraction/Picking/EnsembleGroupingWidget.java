/*
 * Lets the user choose how an ensemble's traces are grouped: not at all, by a header value picked
 * in an EnsembleHeaderSelector, or into groups of a typed count. It pushes that choice into a
 * shared EnsembleGroupManager. sortEnsemble stores the ensemble and hands its dictionary to the
 * selector, then applyGrouping reads the selected radio and calls the matching prepare method on
 * the manager. Radio clicks and Enter in the count field reach actionPerformed, which updates
 * which input is enabled, regroups and then notifies the listeners of getListener(); changes in
 * the header selector only notify. Controls are bound through a FormBuilder so loadParameters can
 * restore them from a ParameterTree section.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.FormBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EnsembleGroupingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	protected FormBuilder parameterBinder=new FormBuilder();
	protected PickPlaneEnum pickPlane=PickPlaneEnum.Shot;
	protected String selectedHeaderName;
	protected String selectedHeaderValue;
	protected EnsembleHeaderDictionary headerDictionary=new EnsembleHeaderDictionary();
	protected Ensemble parentEnsemble=null;
	/**
	 * Returned by getGroupManager, so callers read the groups that the latest applyGrouping
	 * prepared; this class assigns the field only at construction.
	 */
	protected EnsembleGroupManager groupManager2=new EnsembleGroupManager();
	protected boolean defaultGrouping=true;
	/**
	 * Listeners registered here get broadcast(this, null) after a user change; the payload is
	 * always null, so they must query this widget for the new state.
	 */
	protected GenericObjectListener changeBroadcaster2=new GenericObjectListener();


	public EnsembleGroupManager getGroupManager()
	{
		return groupManager2;
	}
	public GenericObjectListener getListener()
	{
		return changeBroadcaster2;
	}

	/**
	 * These initializers read labels2, which works because the static block runs when the class is
	 * initialized, before any instance exists.
	 */
	protected JRadioButton noGroupingRadio=new JRadioButton(labels2[0]);
	protected JRadioButton valueRadio=new JRadioButton(labels2[4]);
	protected JRadioButton countRadio=new JRadioButton(labels2[10]);
	protected ButtonGroup radioGroup2=new ButtonGroup();

	protected EnsembleHeaderSelector valueSelector;
	protected JTextField countField=new JTextField(labels2[12]);

	protected boolean updatingSelection=false;
	private static final String[] labels2;

	// decodes the label table from two length-prefixed blocks
	static
	{
		String[] decoded=new String[17];
		int count=0;
		String data="";
		int dataLength="".length();
		int partLength=12;
		int seed=98;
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
						mask=111;
						break;
					case 1:
						mask=108;
						break;
					case 2:
						mask=52;
						break;
					case 3:
						mask=84;
						break;
					case 4:
						mask=78;
						break;
					case 5:
						mask=38;
						break;
					default:
						mask=125;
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
			partLength=3;
			seed=98;
			pos=-1;
			lastBlock=true;
		}
		labels2=decoded;
	}

	public EnsembleGroupingWidget()
	{
		super(Direction.Vertical, 4, null);
		try
		{
			// All three radios and the count field report to actionPerformed; for the text field
			// that happens when Enter is pressed.
			noGroupingRadio.addActionListener(this);
			valueRadio.addActionListener(this);
			countRadio.addActionListener(this);

			countField.addActionListener(this);

			valueSelector=new EnsembleHeaderSelector(0, labels2[13]);
			valueSelector.getListener().addListener(this);
			// Plane defaults are registered for the Shot, Receiver and Bin planes.
			valueSelector.setPlaneDefault(PickPlaneEnum.Shot, labels2[9], labels2[2]);
			valueSelector.setPlaneDefault(PickPlaneEnum.Receiver, labels2[1], labels2[14]);
			valueSelector.setPlaneDefault(PickPlaneEnum.Bin, labels2[5], labels2[14]);

			radioGroup2.add(noGroupingRadio);
			radioGroup2.add(valueRadio);
			radioGroup2.add(countRadio);

			addComponent(noGroupingRadio, 0);
			createGapLabel(12);

			addComponent(valueRadio, 0);
			addComponent(valueSelector, 0);
			createGapLabel(12);

			addComponent(countRadio, 0);
			GridLayoutWidget glw=createGridLayoutWidget(3, 0);
			glw.addSimple(0, new JLabel(labels2[3]), countField);
			createGapLabel(12);

			addStretch(10);

			// The initial state matches what actionPerformed sets for the value radio: selector
			// enabled, count field disabled. setSelected fires no ActionEvent, so nothing is
			// grouped or broadcast during construction.
			valueRadio.setSelected(true);
			valueSelector.setEnabled(true);
			countField.setEnabled(false);

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// initialize parameter binder
			parameterBinder.addTextField(labels2[7], countField, labels2[15]);
			parameterBinder.addInteger(labels2[11], 1);
			// All three radios are registered under the same key, labels2[6].
			parameterBinder.addRadioButton(labels2[6], noGroupingRadio);
			parameterBinder.addRadioButton(labels2[6], valueRadio);
			parameterBinder.addRadioButton(labels2[6], countRadio);
			parameterBinder.addHeaderSelector(labels2[16], valueSelector, labels2[5], labels2[14]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Only selects the no-grouping radio and returns nothing; because setSelected fires no
	 * ActionEvent, it neither regroups nor broadcasts, so applyGrouping must be called if the
	 * manager has to follow.
	 */
	public void getHeaderName()
	{
		try
		{
			noGroupingRadio.setSelected(true); // force selection of this item
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public boolean isSingleSelected()
	{
		return noGroupingRadio.isSelected();
	}
	/**
	 * A null ensemble is ignored and the previous one stays in place. Otherwise the ensemble is
	 * kept for later applyGrouping calls, and the selector gets its dictionary before grouping so
	 * the header lookup uses that ensemble's headers.
	 */
	public void sortEnsemble(Ensemble parentEnsemble)
	{
		try
		{
			if(parentEnsemble==null)
				return;

			this.parentEnsemble=parentEnsemble;

			valueSelector.setDictionary(parentEnsemble.dictionary());
			applyGrouping();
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
			parameterBinder.load(parameters.ParameterTree_get(labels2[8])); // get the section holding our parameters
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Returns nothing and delegates to FormBuilder.reset for the controls registered in the
	 * constructor; it does not regroup.
	 */
	public void getHeaderValue()
	{
		try
		{
			parameterBinder.reset();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * The plane goes to the value selector, which holds per-plane defaults from the constructor;
	 * no regrouping follows.
	 */
	public void setPickPlane(PickPlaneEnum v)
	{
		try
		{
			pickPlane=v;
			valueSelector.setPickPlane(v);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void applyGrouping()
	{
		try
		{
			// The manager is pointed at the stored ensemble first, so each prepare call below
			// works on it; before sortEnsemble has run this is the initial null.
			groupManager2.setParentEnsemble(parentEnsemble);
			if(noGroupingRadio.isSelected())
			{
				groupManager2.prepareNoGrouping();
			}
			else if(countRadio.isSelected()==true)
			{
				// Count mode passes the field with default 100 and bounds 10 and 1000 to
				// Tools_Widget.extractInteger, and the result sets the group count.
				final int DEFAULT_VALUE=100;
				final int MIN_VALUE=10;
				final int MAX_VALUE=1000;

				int val=Tools_Widget.extractInteger(countField, DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
				groupManager2.prepareGroupsBasedOnCount(val);
			}
			else
			{
				// Value mode, also taken when neither other radio is selected, groups by the
				// selector's header name and value string.
				String headerName=valueSelector.getHeaderName();
				String maskValue=valueSelector.getHeaderValue();
				groupManager2.prepareGroupsBasedOnInteger(headerName, maskValue);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void selectNoGroupingQuietly()
	{
		try
		{
			// updatingSelection is raised around the change, and the assignment after the catch
			// clears it even if setSelected throws.
			updatingSelection=true;
			noGroupingRadio.setSelected(true);
			updatingSelection=false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		updatingSelection=false;
	}
	public void selectValueGroupingQuietly()
	{
		try
		{
			updatingSelection=true;
			valueRadio.setSelected(true);
			updatingSelection=false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		updatingSelection=false;
	}
	@Override // ActionListener
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The enabled state is derived from the radios on every event, so it stays in step
			// however the selection changed.
			valueSelector.setEnabled(valueRadio.isSelected());
			countField.setEnabled(countRadio.isSelected());

			// Regrouping runs before the broadcast so listeners that read getGroupManager see the
			// new groups.
			applyGrouping();

			changeBroadcaster2.broadcast(this, null);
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
			// Selector changes are only forwarded; grouping is not re-run, so the manager keeps
			// the groups from the last applyGrouping.
			if(source==valueSelector)
			{
				changeBroadcaster2.broadcast(this, null);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


}
