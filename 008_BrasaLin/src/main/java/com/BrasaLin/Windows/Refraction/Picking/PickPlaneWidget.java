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
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Ensemble.EnsembleSelectorWidget;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class PickPlaneWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	
	// Members
	protected ParameterBinder binder;
	protected PickPlaneEnum pickPlane;
	protected EnsembleGroupManager groupManager;
	protected GenericObjectListener listener;
	protected JRadioButton shotRadio;
	protected JRadioButton receiverRadio;
	protected ButtonGroup buttonGroup;
	protected EnsembleSelectorWidget customSelector;
	protected EnsembleSelectorWidget primarySelector;
	protected EnsembleSelectorWidget secondarySelector;
	
	// Accessors
	public EnsembleGroupManager getGroupManager() { return this.groupManager; }
	public GenericObjectListener getListener() { return this.listener; }
	
	// Constructor
	public PickPlaneWidget()
	{
		super(LinearLayoutWidget.Direction.Vertical, 4, null);
		
		// Initialize members
		this.binder = new ParameterBinder();
		this.pickPlane = PickPlaneEnum.Shot;
		this.groupManager = new EnsembleGroupManager();
		this.listener = new GenericObjectListener();
		this.buttonGroup = new ButtonGroup();
		
		try {
			this.shotRadio = new JRadioButton(strings[15]);
			this.receiverRadio = new JRadioButton(strings[12]);
			
			// Create UI
			this.shotRadio.addActionListener(this);
			this.receiverRadio.addActionListener(this);
			this.buttonGroup.add(this.shotRadio);
			this.buttonGroup.add(this.receiverRadio);
			this.shotRadio.setSelected(true);
			this.customSelector = new EnsembleSelectorWidget(3, strings[18]);
			this.primarySelector = new EnsembleSelectorWidget(3, strings[10]);
			this.primarySelector.setDefaults(PickPlaneEnum.Shot, strings[16], strings[5]);
			this.primarySelector.setDefaults(PickPlaneEnum.Receiver, strings[19], strings[6]);
			this.secondarySelector = new EnsembleSelectorWidget(3, strings[9]);
			this.secondarySelector.setDefaults(PickPlaneEnum.Shot, strings[3], strings[4]);
			this.secondarySelector.setDefaults(PickPlaneEnum.Receiver, strings[8], strings[17]);
			this.primarySelector.getListener().addListener(this);
			this.secondarySelector.getListener().addListener(this);
			this.customSelector.getListener().addListener(this);

			// Add components
			this.addComponent(this.shotRadio, 0);
			this.addComponent(this.primarySelector, 0);
			this.addComponent(this.secondarySelector, 0);
			this.createGapLabel(15);
			this.addComponent(this.receiverRadio, 0);
			this.addComponent(this.customSelector, 0);
			this.createGapLabel(15);
			this.addStretch(12);
			
			// Set font size
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
			// Configure data binder
			this.binder.bindValue(strings[0], 0);
			this.binder.bind(strings[14], this.shotRadio);
			this.binder.bind(strings[14], this.receiverRadio);
			this.binder.bind(strings[21], this.customSelector, strings[13], strings[11]);
			this.binder.bind(strings[1], this.primarySelector, strings[3], strings[6]);
			this.binder.bind(strings[2], this.secondarySelector, strings[3], strings[17]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void setCustomValues(String first, String second)
	{
		try {
			this.customSelector.setSelection(first, second);
			this.receiverRadio.setSelected(true);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public String getCustomFirst() { return this.customSelector.getFirstSelection(); }
	
	public String getCustomSecond() { return this.customSelector.getSecondSelection(); }
	
	public boolean isShotSelected() { return this.shotRadio.isSelected(); }
	
	public void sortEnsemble(Ensemble ensemble)
	{
		RefractionProject[] projects = RefractionListeners.getProjects();
		try {
			if (ensemble == null) return;
			String secondHeader = this.primarySelector.getSecondSelection();
			boolean pint = secondHeader.equalsIgnoreCase(strings[6]) ||
				secondHeader.equalsIgnoreCase(strings[17]) ||
				secondHeader.equalsIgnoreCase(strings[7]);
			if (pint) {
				ensemble.sortInt(0, this.primarySelector.getFirstSelection(), this.primarySelector.getSecondSelection(),
					this.secondarySelector.getFirstSelection(), this.secondarySelector.getSecondSelection());
				// Without projects the double sort runs as well
				if (projects != null) return;
			}
			ensemble.sortDouble(0, this.primarySelector.getFirstSelection(), this.primarySelector.getSecondSelection());
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void applyDictionary(EnsembleHeaderDictionary dict)
	{
		try {
			this.primarySelector.setDictionary(dict);
			this.secondarySelector.setDictionary(dict);
			this.customSelector.setDictionary(dict);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void loadParameters(ParameterTree ptree)
	{
		try {
			this.binder.load(ptree.ParameterTree_get(strings[20]));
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
			this.primarySelector.setPickPlane(newValue);
			this.secondarySelector.setPickPlane(newValue);
			this.customSelector.setPickPlane(newValue);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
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
        	this.listener.broadcast(this, null);
        }
        catch (Exception e) {
        	ExceptionMonitor.add(e);
        }
    }
	
	// Decodes the string table
	private static final String[] strings;
	
	static {
		String[] decoded = new String[22];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		int seed = 119;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 6; break;
					case 1: mask = 74; break;
					case 2: mask = 122; break;
					case 3: mask = 77; break;
					case 4: mask = 26; break;
					case 5: mask = 26; break;
					default: mask = 109; break;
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
			chunkLength = '\u000b';
			position = -1;
			seed = 59;
			lastPart = true;
		}
		strings = decoded;
	}
}
