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
import com.BrasaLin.Windows.Ensemble.EnsembleSelectorWidget;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class GroupingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	
	// Members
	protected ParameterBinder binder;
	protected PickPlaneEnum pickPlane;
	protected String groupingLabel;
	protected String countLabel;
	protected EnsembleHeaderDictionary dictionary;
	protected Ensemble ensemble;
	protected EnsembleGroupManager groupManager;
	protected boolean enabled;
	protected GenericObjectListener listener;
    protected JRadioButton noGroupingRadio;
    protected JRadioButton integerRadio;
    protected JRadioButton countRadio;
    protected ButtonGroup buttonGroup;
	protected EnsembleSelectorWidget integerSelector;
    protected JTextField countField;
	protected boolean updating;
	
	// Accessors
	public EnsembleGroupManager getGroupManager() { return this.groupManager; }
	public GenericObjectListener getListener() { return this.listener; }
	
	// Constructor
	public GroupingWidget()
	{
		super(LinearLayoutWidget.Direction.Vertical, 4, null);
		
		// Create buttons and text field
        this.noGroupingRadio = new JRadioButton(strings[2]);
        this.integerRadio = new JRadioButton(strings[13]);
        this.countRadio = new JRadioButton(strings[3]);
        this.buttonGroup = new ButtonGroup();
		this.countField = new JTextField(strings[6]);
		
		// Initialize members
	    this.binder = new ParameterBinder();
	    this.pickPlane = PickPlaneEnum.Shot;
	    this.dictionary = new EnsembleHeaderDictionary();
	    this.ensemble = null;
	    this.groupManager = new EnsembleGroupManager();
	    this.enabled = true;
		this.listener = new GenericObjectListener();
		this.updating = false;
		
		try {
			// Create controls
			this.noGroupingRadio.addActionListener(this);
			this.integerRadio.addActionListener(this);
			this.countRadio.addActionListener(this);
			this.countField.addActionListener(this);
			this.integerSelector = new EnsembleSelectorWidget(0, strings[11]);
			this.integerSelector.getListener().addListener(this);
	        this.integerSelector.setDefaults(PickPlaneEnum.Shot, strings[10], strings[0]);
	        this.integerSelector.setDefaults(PickPlaneEnum.Receiver, strings[9], strings[12]);
	        this.integerSelector.setDefaults(PickPlaneEnum.Bin, strings[1], strings[12]);
			this.buttonGroup.add(this.noGroupingRadio);
			this.buttonGroup.add(this.integerRadio);
			this.buttonGroup.add(this.countRadio);
			this.addComponent(this.noGroupingRadio, 0);
	        this.createGapLabel(12);
			this.addComponent(this.integerRadio, 0);
			this.addComponent(this.integerSelector, 0);
	        this.createGapLabel(12);
			this.addComponent(this.countRadio, 0);
			GridLayoutWidget grid = createGridLayoutWidget(3, 0);
			grid.addSimple(0, new JLabel(strings[7]), this.countField);
			this.createGapLabel(12);
			this.addStretch(10);
	        this.integerRadio.setSelected(true);
			this.integerSelector.setEnabled(true);
			this.countField.setEnabled(false);
			
			// Set font size
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
			// Configure data binder
			this.binder.bind(strings[8], this.countField, strings[4]);
			this.binder.bindValue(strings[14], 1);
			this.binder.bind(strings[5], this.noGroupingRadio);
			this.binder.bind(strings[5], this.integerRadio);
			this.binder.bind(strings[5], this.countRadio);
			this.binder.bind(strings[15], this.integerSelector, strings[1], strings[12]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void selectNoGrouping() 
	{ 
		try {
			this.noGroupingRadio.setSelected(true);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public boolean isNoGroupingSelected() { return this.noGroupingRadio.isSelected(); }
	
	public void setEnsemble(Ensemble ensemble)
	{
		try {
			if (ensemble == null) return;
			this.ensemble = ensemble;
			this.integerSelector.setDictionary(ensemble.dictionary());
			this.regroup();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void loadParameters(ParameterTree ptree)
	{
		try {
			this.binder.load(ptree.ParameterTree_get(strings[16]));
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void refresh()
	{
		try {
			this.binder.update();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void setPickPlane(PickPlaneEnum newValue)
	{
		try {
			this.pickPlane = newValue;
			this.integerSelector.setPickPlane(newValue);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void regroup()
	{
		try {
			this.groupManager.setParentEnsemble(this.ensemble);
			if (this.noGroupingRadio.isSelected()) this.groupManager.prepareNoGrouping();
			else if (this.countRadio.isSelected()) {
				int count = Tools_Widget.extractInteger(this.countField, 100, 10, 1000);
				this.groupManager.prepareGroupsBasedOnCount(count);
			}
			else {
				String leftColumnName = this.integerSelector.getFirstSelection();
				String rightColumnName = this.integerSelector.getSecondSelection();
				this.groupManager.prepareGroupsBasedOnInteger(leftColumnName, rightColumnName);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void selectNoGroupingSilently()
	{
		try {
			this.updating = true;
			this.noGroupingRadio.setSelected(true);
			this.updating = false;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		this.updating = false;
	}
	
	public void selectIntegerGroupingSilently()
	{
		try {
			this.updating = true;
			this.integerRadio.setSelected(true);
			this.updating = false;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		this.updating = false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
			this.integerSelector.setEnabled(this.integerRadio.isSelected());
			this.countField.setEnabled(this.countRadio.isSelected());
			this.regroup();
			this.listener.broadcast(this, null);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
    @Override
    public void handleGenericObjectListener(Object sender, Object object)
    {
        try {
			if (sender != this.integerSelector) return;
			this.listener.broadcast(this, null);
        }
        catch (Exception e) {
        	ExceptionMonitor.add(e);
        }
    }
	
	// Decodes the string table
	private static final String[] strings;
	
	static {
		String[] decoded = new String[17];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\n';
		int position = -1;
		int seed = 41;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 17; break;
					case 1: mask = 98; break;
					case 2: mask = 113; break;
					case 3: mask = 107; break;
					case 4: mask = 102; break;
					case 5: mask = 65; break;
					default: mask = 31; break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart) break;
			
			// Continue with the second encoded block
			data = "";
			dataLength = "".length();
			chunkLength = '\u0006';
			position = -1;
			seed = 78;
			lastPart = true;
		}
		strings = decoded;
	}
}
