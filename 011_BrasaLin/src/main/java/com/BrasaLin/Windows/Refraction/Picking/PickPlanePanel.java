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
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.EnsembleSelector;
import com.BrasaLin.Windows.Shared.ParameterSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Holds a vertical column of radio buttons and ensemble selectors that control
 * how ensembles are sorted for the current pick plane.
 */
public class PickPlanePanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
//	PROPERTIES
	// parameter binder
	protected ParameterSet binder = new ParameterSet();
	
	// synchronization
	/**
	 * Keeps track of the current plane selection.
	 */
	protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
	
	// grouping ensemble
	protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
	
	// change notifications
	protected GenericObjectListener changeBroadcaster = new GenericObjectListener();
	
	// sub-panels
	/**
	 * Selected by default; reported by isShotSelected().
	 */
	protected JRadioButton shotButton;
	
	/**
	 * Selected when a custom selection is defined.
	 */
	protected JRadioButton receiverButton;
	
	protected ButtonGroup buttonGroup = new ButtonGroup();
	
	/**
	 * Provides the first pair of header names used for sorting.
	 */
	protected EnsembleSelector shotSelector;
	
	/**
	 * Provides the second pair of header names used for integer sorting.
	 */
	protected EnsembleSelector receiverSelector;
	
	/**
	 * Selects the custom header names.
	 */
	protected EnsembleSelector headerSelector;
	
//	METHODS
	/**
	 * Returns the group manager.
	 */
	public EnsembleGroupManager getGroupManager()
	{
		return groupManager;
	}
	
	/**
	 * Returns the change broadcaster.  Other objects can listen in for changes.
	 */
	public GenericObjectListener getChangeBroadcaster()
	{
		return changeBroadcaster;
	}
	
//	METHODS
	/**
	 * Creates the radio buttons and selectors and binds them to the parameters.
	 */
	public PickPlanePanel()
	{
		//	*** I. basic setup
		super(LinearLayoutWidget.Direction.Vertical, 4, null);
		
		try {
		// create the radio buttons for shot and receiver
		shotButton = new JRadioButton(labels[10]);
		receiverButton = new JRadioButton(labels[12]);
		
		// capture button changes
		shotButton.addActionListener(this);
		receiverButton.addActionListener(this);
		
		// group the buttons
		buttonGroup.add(shotButton);
		buttonGroup.add(receiverButton);
		
		// select the shot button by default
		shotButton.setSelected(true);
		
		// create custom header selector
		headerSelector = new EnsembleSelector(3, labels[5]);
		
		// create shot selector
		{
			shotSelector = new EnsembleSelector(3, labels[6]);
			
			// for the shot pick plane
			shotSelector.setDefaultHeaders(PickPlaneEnum.Shot, labels[18], labels[0]);
			
			// for the receiver pick plane
			shotSelector.setDefaultHeaders(PickPlaneEnum.Receiver, labels[4], labels[14]);
		}
		
		// create receiver selector
		{
			receiverSelector = new EnsembleSelector(3, labels[16]);
			
			// for the shot pick plane
			receiverSelector.setDefaultHeaders(PickPlaneEnum.Shot, labels[2], labels[21]);
			
			// for the receiver pick plane
			receiverSelector.setDefaultHeaders(PickPlaneEnum.Receiver, labels[1], labels[15]);
		}
		
		// capture index changes
		shotSelector.getChangeBroadcaster().addListener(this);
		receiverSelector.getChangeBroadcaster().addListener(this);
		headerSelector.getChangeBroadcaster().addListener(this);
		
		// fill out the panel
		addComponent(shotButton, 0);
		addComponent(shotSelector, 0);
		addComponent(receiverSelector, 0);
		createGapLabel(15);
		addComponent(receiverButton, 0);
		addComponent(headerSelector, 0);
		createGapLabel(15);
		addStretch(12);
		
		//	*** II. modifications
		// reduce font size
		Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
		
		//	*** III. parameter binding
		// create the header
		binder.defineGroup(labels[11], 0);
		
		// add the components
		binder.bindButton(labels[17], shotButton);
		binder.bindButton(labels[17], receiverButton);
		
		// add the selector members
		binder.bindSelector(labels[13], headerSelector, labels[7], labels[3]);
		binder.bindSelector(labels[20], shotSelector, labels[2], labels[14]);
		binder.bindSelector(labels[9], receiverSelector, labels[2], labels[15]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Provides an interface for other classes to define a custom name.
	 * 
	 * @param headerName Set this to the name of the desired header.
	 * @param receiverName Set this to the secondary name.
	 */
	public void setCustomSelection(String headerName, String receiverName)
	{
		try {
		// cycle the indexes
		headerSelector.setSelection(headerName, receiverName);
		
		// select the custom selection
		receiverButton.setSelected(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public String getHeaderName()
	{
		return headerSelector.getPrimaryHeader();
	}
	
	public String getReceiverName()
	{
		return headerSelector.getSecondaryHeader();
	}
	
	/**
	 * Returns true if the shot button is selected.
	 */
	public boolean isShotSelected()
	{
		return shotButton.isSelected();
	}
	
	public void sortEnsemble(Ensemble ensemble)
	{
		RefractionContext[] contexts = RefractionRegistry.getContexts();
		try {
		// handle null ensemble
		if (ensemble == null) return;
		
		// choose the sort based on the shot selector's secondary header
		String type = shotSelector.getSecondaryHeader();
		
		// sort as integers
		if ((type.equalsIgnoreCase(labels[14])) || (type.equalsIgnoreCase(labels[15])) || (type.equalsIgnoreCase(labels[19])))
		{
			ensemble.sortInt(0, shotSelector.getPrimaryHeader(), shotSelector.getSecondaryHeader(), receiverSelector.getPrimaryHeader(), receiverSelector.getSecondaryHeader());
			
			// without registered contexts the double sort follows as well
			if (contexts != null) return;
		}
		
		// sort as double
		ensemble.sortDouble(0, shotSelector.getPrimaryHeader(), shotSelector.getSecondaryHeader());
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Passes the ensemble's header dictionary to the selectors.
	 * 
	 * @param dictionary Set this to the ensemble's header dictionary.
	 */
	public void setDictionary(EnsembleHeaderDictionary dictionary)
	{
		try {
		// pass dictionary to sub-selectors
		shotSelector.setDictionary(dictionary);
		receiverSelector.setDictionary(dictionary);
		headerSelector.setDictionary(dictionary);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void loadParameters(ParameterTree parent)
	{
		try {
		binder.load(parent.ParameterTree_get(labels[8]));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void reset()
	{
		try {
		binder.reset();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Called when the user requests a pick plane change.
	 * 
	 * @param value Set this to the desired pick plane selection.
	 */
	public void setPickPlane(PickPlaneEnum value)
	{
		try {
		// persist the selection
		pickPlane = value;
		
		// set the variable matching header
		shotSelector.setPickPlane(value);
		receiverSelector.setPickPlane(value);
		headerSelector.setPickPlane(value);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Called when the user selects a radio button.  Will forward the request to the change broadcaster.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
		changeBroadcaster.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Called when a selector changes its value.  Broadcasts the change.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object parameters)
	{
		try {
		changeBroadcaster.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	//	LABELS
	private static final String[] labels;
	
	static
	{
		String[] decoded = new String[22];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int segmentLength = 10;
		int position = -1;
		int key = 63;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 59;
						break;
					case 1:
						mask = 3;
						break;
					case 2:
						mask = 52;
						break;
					case 3:
						mask = 114;
						break;
					case 4:
						mask = 122;
						break;
					case 5:
						mask = 81;
						break;
					default:
						mask = 82;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			// each segment is followed by the length of the next one
			if ((position += segmentLength) < dataLength)
			{
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart)
			{
				break;
			}
			
			// continue with the second part of the data
			data = "";
			dataLength = "".length();
			segmentLength = 5;
			position = -1;
			key = 33;
			lastPart = true;
		}
		labels = decoded;
	}
}
