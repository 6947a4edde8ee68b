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
import com.BrasaLin.Windows.Ensemble.EnsembleSelector;
import com.BrasaLin.Windows.Shared.ParameterSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Holds all of the components for the Grouping panel; this includes the combo box
 * to select the integer header name and the radio buttons for the selection type.
 */
public class GroupingPanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
//	PROPERTIES
	// parameter binder
	protected ParameterSet binder = new ParameterSet();
	
	// synchronization
	/**
	 * Keeps track of the current plane selection.
	 */
	protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
	
	// header keys
	protected String firstKey;
	protected String secondKey;
	
	// ensemble header dictionary
	protected EnsembleHeaderDictionary headerDictionary = new EnsembleHeaderDictionary();
	
	// source ensemble
	protected Ensemble ensemble = null;
	
	// grouping ensemble
	protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
	
	protected boolean active = true;
	
	// change notifications
	protected GenericObjectListener changeBroadcaster = new GenericObjectListener();
	
	//	CHILD WIDGETS
	protected JRadioButton noGroupingButton = new JRadioButton(labels[11]);
	
	protected JRadioButton customButton = new JRadioButton(labels[4]);
	
	protected JRadioButton countButton = new JRadioButton(labels[8]);
	
	protected ButtonGroup buttonGroup = new ButtonGroup();
	
	protected EnsembleSelector integerSelector;
	
	protected JTextField countField = new JTextField(labels[5]);
	
	/**
	 * Set while a button is being selected programmatically.
	 */
	protected boolean silentSelection = false;
	
//	PROPERTIES
	/**
	 * Provides access to the group manager.
	 */
	public EnsembleGroupManager getGroupManager()
	{
		return groupManager;
	}
	
	public GenericObjectListener getChangeBroadcaster()
	{
		return changeBroadcaster;
	}
	
//	CONSTRUCTORS
	/**
	 * Creates the Grouping panel, including the radio buttons and combo box.
	 */
	public GroupingPanel()
	{
		//	*** I. 	create the elements
		super(LinearLayoutWidget.Direction.Vertical, 4, null);
		
		try {
		// connect the radio buttons to our callback functions
		noGroupingButton.addActionListener(this);
		customButton.addActionListener(this);
		countButton.addActionListener(this);
		countField.addActionListener(this);
		
		// create the integer header selector
		{
			// create a combo box to hold the custom info
			integerSelector = new EnsembleSelector(0, labels[12]);
			
			// detect user changes to the combo box
			integerSelector.getChangeBroadcaster().addListener(this);
			
			// create defaults
			integerSelector.setDefaultHeaders(PickPlaneEnum.Shot, labels[15], labels[10]);
			integerSelector.setDefaultHeaders(PickPlaneEnum.Receiver, labels[2], labels[9]);
			integerSelector.setDefaultHeaders(PickPlaneEnum.Bin, labels[0], labels[9]);
		}
		
		// group the buttons
		buttonGroup.add(noGroupingButton);
		buttonGroup.add(customButton);
		buttonGroup.add(countButton);
		
		// fill out the panel
		addComponent(noGroupingButton, 0);
		createGapLabel(12);
		addComponent(customButton, 0);
		addComponent(integerSelector, 0);
		createGapLabel(12);
		addComponent(countButton, 0);
		GridLayoutWidget inner = createGridLayoutWidget(3, 0);
		inner.addSimple(0, new JLabel(labels[14]), countField);
		createGapLabel(12);
		addStretch(10);
		
		// select the custom option by default
		customButton.setSelected(true);
		integerSelector.setEnabled(true);
		countField.setEnabled(false);
		
		//	*** II. 	tweak the elements
		// reduce font size
		Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
		
		//	*** III. 	parameter binding
		// bind the count field
		binder.bindTextField(labels[7], countField, labels[16]);
		
		// define group heading and members
		binder.defineGroup(labels[3], 1);
		binder.bindButton(labels[6], noGroupingButton);
		binder.bindButton(labels[6], customButton);
		binder.bindButton(labels[6], countButton);
		binder.bindSelector(labels[13], integerSelector, labels[0], labels[9]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
//	METHODS
	public void selectNoGrouping()
	{
		try {
		noGroupingButton.setSelected(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public boolean isNoGroupingSelected()
	{
		return noGroupingButton.isSelected();
	}
	
	/**
	 * Sets the reference ensemble.  Will use this to construct the group manager.
	 */
	public void setEnsemble(Ensemble ensemble)
	{
		try {
		if (ensemble == null) return;
		
		this.ensemble = ensemble;
		
		// update child widgets
		integerSelector.setDictionary(ensemble.dictionary());
		
		// update grouping ensemble
		updateGroups();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void loadParameters(ParameterTree parent)
	{
		try {
		binder.load(parent.ParameterTree_get(labels[1]));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Resets the parameter binder.
	 */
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
	 * Passes a user pick plane request on to the integer header selector.
	 */
	public void setPickPlane(PickPlaneEnum value)
	{
		try {
		// persist the user selection
		pickPlane = value;
		
		// invoke the ensemble selector function
		integerSelector.setPickPlane(value);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Updates the group manager in response to the user selecting different settings.
	 */
	public void updateGroups()
	{
		try {
		// update group manager
		groupManager.setParentEnsemble(ensemble);
		
		// case: no grouping
		if (noGroupingButton.isSelected())
		{
			groupManager.prepareNoGrouping();
		}
		// case: group count
		else if (countButton.isSelected())
		{
			int count = Tools_Widget.extractInteger(countField, 100, 10, 1000);
			groupManager.prepareGroupsBasedOnCount(count);
		}
		// case: custom grouping
		else
		{
			String minKey = integerSelector.getPrimaryHeader();
			String maxKey = integerSelector.getSecondaryHeader();
			groupManager.prepareGroupsBasedOnInteger(minKey, maxKey);
		}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Selects the no group button while the silent selection flag is set.
	 */
	public void selectNoGroupingSilently()
	{
		try {
		// flag the selection, then make modification manually
		silentSelection = true;
		noGroupingButton.setSelected(true);
		silentSelection = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		silentSelection = false;
	}
	
	/**
	 * Selects the custom group button while the silent selection flag is set.
	 */
	public void selectCustomSilently()
	{
		try {
		silentSelection = true;
		customButton.setSelected(true);
		silentSelection = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		silentSelection = false;
	}
	
	//	CALLBACKS
	/**
	 * Called when a radio button is selected.  Will refresh internal data
	 * and broadcast the change.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
		// update child widgets
		integerSelector.setEnabled(customButton.isSelected());
		countField.setEnabled(countButton.isSelected());
		
		// update groups
		updateGroups();
		
		// broadcast change
		changeBroadcaster.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Called when the integer header selector changes; broadcasts the modification.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object parameters)
	{
		try {
		// only react to the integer header selector
		if (sender == integerSelector)
		{
			changeBroadcaster.broadcast(this, null);
		}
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
		String[] decoded = new String[17];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int segmentLength = 8;
		int position = -1;
		int key = 80;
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
						mask = 72;
						break;
					case 1:
						mask = 9;
						break;
					case 2:
						mask = 88;
						break;
					case 3:
						mask = 25;
						break;
					case 4:
						mask = 126;
						break;
					case 5:
						mask = 51;
						break;
					default:
						mask = 102;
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
			segmentLength = 8;
			position = -1;
			key = 83;
			lastPart = true;
		}
		labels = decoded;
	}
}
