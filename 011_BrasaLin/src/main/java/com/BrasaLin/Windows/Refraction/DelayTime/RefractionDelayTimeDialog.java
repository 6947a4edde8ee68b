package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModule;
import com.BrasaLin.Refraction.DelayTime.UpholeOptions;
import com.BrasaLin.Refraction.DelayTime.UpholeOptions.UpholeMode;
import com.BrasaLin.Windows.Shared.OptionGroupWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class RefractionDelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener  {

	private static final String[] strings;

	static {
		String[] decoded = new String[50];
		int count = 0;
		// two encoded blocks, each a sequence of length-prefixed chunks
		String[] blocks = { "", "" };
		char[] firstLengths = { '\u001b', '\u0002' };
		int[] keys = { 68, 118 };
		int[] masks = { 90, 62, 46, 97, 74, 77, 88 };
		for(int block = 0; block < blocks.length; block++){
			String encoded = blocks[block];
			int key = keys[block];
			char chunkLength = firstLengths[block];
			int position = -1;
			while(true){
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				for(int i = 0; i < chars.length; i++){
					chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if(position >= encoded.length()){
					break;
				}
				chunkLength = encoded.charAt(position);
			}
		}
		strings = decoded;
	}

    protected RefractionContext model;	
    protected DelayTimeModule delayTimeModel;	
    protected DelayTimeModel delayTimeSettings;	
	
	// general
    protected JTextField velocityField = new JTextField(strings[46]);
    protected JTextField percentField = new JTextField(strings[41]);

    // layers
    protected int layerCount = 6;
    protected ArrayList<JCheckBox> layerCheckBoxes = new ArrayList<JCheckBox>();
    protected ArrayList<JTextField> layerVelocityFields = new ArrayList<JTextField>();
    protected ArrayList<JTextField> layerThicknessFields = new ArrayList<JTextField>();
    protected JCheckBox upholeCheckBox = new JCheckBox(strings[17]);
    protected JTextField elevationField = new JTextField(strings[49]);
    protected JTextField replacementVelocityField = new JTextField(strings[19]);        // replacement velocity
    protected JTextField thresholdField = new JTextField(strings[26]);                  // threshold
    protected JCheckBox enabledCheckBox = new JCheckBox(strings[2]);
    protected JCheckBox defaultCheckBox = new JCheckBox(strings[7]);    
    protected JCheckBox applyCheckBox = new JCheckBox(strings[36]);                    
	    
	// uphole
	protected JTextField upholeTimeField = new JTextField("");
    protected JCheckBox solveCheckBox = new JCheckBox(strings[34]);  
    protected JTextField timeWindowField = new JTextField(strings[48]);
    protected OptionGroupWidget upholeModeWidget, methodWidget;
    protected JRadioButton upholeRadio = new JRadioButton(strings[20]);
    protected JRadioButton timeRadio = new JRadioButton(strings[13]);
    protected ButtonGroup radioGroup = new ButtonGroup();
    protected JTextField maxShiftField = new JTextField(strings[24]);  // max time shift
    
	// output
	protected JCheckBox firstBreakCheckBox = new JCheckBox(strings[16]);
	protected JCheckBox refractionCheckBox = new JCheckBox(strings[1]);
	protected JCheckBox residualCheckBox = new JCheckBox(strings[32]);
    
    // button
    protected JButton okButton = new JButton(strings[23]);
    protected JButton cancelButton = new JButton(strings[18]);
	
	// operation
	public boolean accepted = false;
	
	public boolean isTimeCorrectionEnabled(){
		return this.enabledCheckBox.isSelected();
	}
	
	public double getThreshold(){
		JTextField textField = this.thresholdField;		
		double defaultValue = 2;
		double minimum = 1;
		double maximum = 100;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);
	}

	public boolean isLayerSelected(int layerNumber){
		int index = layerNumber - 1;
		index = Math.max(0, index);
		index = Math.min(this.layerCount - 1, index);		
		return this.layerCheckBoxes.get(index).isSelected();
	}
	
	public double getLayerVelocity(int layerNumber){
		int index = layerNumber - 1;
		index = Math.max(0, index);
		index = Math.min(this.layerCount - 1, index);
		JTextField textField = this.layerVelocityFields.get(index);		
		double defaultValue = 1000;
		double minimum = 10;
		double maximum = 30000;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);
	}

	public double getLayerThickness(int layerNumber){
		int index = layerNumber - 1;
		index = Math.max(0, index);
		index = Math.min(this.layerCount - 1, index);
		JTextField textField = this.layerThicknessFields.get(index);		
		double defaultValue = 1000;
		double minimum = 10;
		double maximum = 30000;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);
	}

	public Hashtable<Integer, Boolean> getLayerSelections(){
		Hashtable<Integer, Boolean> selections = new Hashtable<Integer, Boolean>();
		for(int i = 0; i < this.layerCount; i++){
			int layerNumber = (i + 1);
			boolean selected = this.layerCheckBoxes.get(i).isSelected();
			selections.put(layerNumber, selected);
		}
		return selections;
	}

	public Hashtable<Integer, Double> getLayerVelocities(){
		Hashtable<Integer, Double> velocities = new Hashtable<Integer, Double>();
		for(int i = 0; i < this.layerCount; i++){
			int layerNumber = (i + 1);
			double velocity = this.getLayerVelocity(layerNumber);
			velocities.put(layerNumber, velocity);
		}
		return velocities;
	}

	public Hashtable<Integer, Double> getLayerThicknesses(){
		Hashtable<Integer, Double> thicknesses = new Hashtable<Integer, Double>();
		for(int i = 0; i < this.layerCount; i++){
			int layerNumber = (i + 1);
			double thickness = this.getLayerThickness(layerNumber);
			thicknesses.put(layerNumber, thickness);
		}
		return thicknesses;
	}
	
	public boolean isDefaultSelected(){
		return this.defaultCheckBox.isSelected();
	}
	
	public boolean isFirstBreakSelected(){
		return this.firstBreakCheckBox.isSelected();
	}

	public boolean isResidualSelected(){
		return this.residualCheckBox.isSelected();
	}
	
	public boolean isRefractionSelected(){
		return this.refractionCheckBox.isSelected();
	}

	public boolean isUpholeSelected(){
		return this.upholeRadio.isSelected();
	}
	
	public double getMaxShift(){
		JTextField textField = this.maxShiftField;		
		double defaultValue = 20;
		double minimum = 1;
		double maximum = 1000;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);	
	}

	public boolean isSolveSelected(){
		return this.solveCheckBox.isSelected();
	}
	
	public double getTimeWindow(){
		JTextField textField = this.timeWindowField;		
		double defaultValue = 30;
		double minimum = 5;
		double maximum = 1000;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);			
	}

	public boolean isApplySelected(){
		return this.applyCheckBox.isSelected();
	}

	public double getVelocity(){
		JTextField textField = this.velocityField;		
		double defaultValue = 1000;
		double minimum = 1;
		double maximum = 20000;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);		
	}

	public double getPercent(){
		JTextField textField = this.percentField;		
		double defaultValue = 30;
		double minimum = 1;
		double maximum = 100;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);			
	}

	public double getReplacementVelocity(){
		JTextField textField = this.replacementVelocityField;		
		double defaultValue = 1000;
		double minimum = 100;
		double maximum = 8000;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);			
	}

	public double getElevation(){
		JTextField textField = this.elevationField;		
		double defaultValue = 0;
		double minimum = 0;
		double maximum = 500;
		return Tools_Widget.extractDouble(textField, defaultValue, minimum, maximum);			
	}
	
	public boolean isUseUphole(){
		return this.upholeCheckBox.isSelected();
	}
	
	public UpholeMode getUpholeMode(){
		// determine mode
		if(this.upholeModeWidget.getSelectedIndex() == 1){
			return UpholeMode.JustUseUpholeTime;
		}
		else if(this.upholeModeWidget.getSelectedIndex() == 2){
			return UpholeMode.None;
		}
		else {
			return UpholeMode.SoftwareDeterminesBest;
		}
	}
	
	public boolean isUseUpholeMethod(){
		try{
			return this.methodWidget.getSelectedIndex() == 1;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			return false;
		}		
	}
	
    public RefractionDelayTimeDialog(boolean enableSwc, boolean enableGdc, boolean enableSma) {
		try{
			try{
				
				JTabbedPane tabs = new JTabbedPane();
				
				// get models
				this.model = RefractionContext.getInstance();
				this.delayTimeModel = this.model.getDelayTimeModule();
				this.delayTimeSettings = this.delayTimeModel.getDelayTimeModel();
		
		        getContentPane().setLayout(new BorderLayout());
		        
		        // ******************************* TAB 1 ***********************************
		        LinearLayoutWidget tabLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
		        
	            // general
		        GridLayoutWidget grid = tabLayout.createGridLayoutWidget(0, strings[30], 0);
				int row = 0;
				grid.addSimple(row++, new JLabel(strings[47]), this.velocityField);
				grid.addSimple(row++, new JLabel(strings[39]), this.percentField);
				grid.addSimple(row++, new JLabel(""), this.enabledCheckBox);
				grid.addSimple(row++, new JLabel(strings[11]), this.thresholdField);
				
	            // layers
				grid = tabLayout.createGridLayoutWidget(0, strings[4], 0);
				grid.createLabel(strings[40], 0, 1);
				grid.createLabel(strings[21], 0, 2);
				row = 1;
				
				for(int i = 0; i < this.layerCount; i++){
					String layerString = String.valueOf(i + 1);
					JCheckBox checkBox = new JCheckBox(strings[14] + layerString);
					JTextField velocityField = new JTextField(strings[19]);
					JTextField thicknessField = new JTextField(strings[28]);	
					try{
						this.layerCheckBoxes.add(checkBox);
						this.layerVelocityFields.add(velocityField);
						this.layerThicknessFields.add(thicknessField);
						grid.addComponent(checkBox, row, 0);
						grid.addComponent(velocityField, row, 1);
						grid.addComponent(thicknessField, row, 2);		
						row++;
					}
					catch(Exception ex){
						throw ex;
					}
				}
				
				// apply
		        grid = tabLayout.createGridLayoutWidget(0, strings[15], 0);
				row = 0;
				grid.addComponent(this.defaultCheckBox, row++, 0);
				this.defaultCheckBox.setSelected(true);
				
				// add to main layout
				tabLayout.addStretch(10);
				tabs.addTab(strings[25], tabLayout);
				
		        // ******************************* TAB 2 ***********************************
		        tabLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
		        
				// output
	            LinearLayoutWidget vertical = tabLayout.createVertical(0, strings[5], 0);
	            vertical.addComponent(this.firstBreakCheckBox, 0);
	            vertical.addComponent(this.refractionCheckBox, 0);
	            vertical.addComponent(this.residualCheckBox, 0);
	            this.firstBreakCheckBox.setSelected(true);
	            this.refractionCheckBox.setSelected(true);
	            this.residualCheckBox.setSelected(true);
				
	        
	            // uphole
	            grid = tabLayout.createGridLayoutWidget(0, strings[12], 0);
	            grid.addSimple(0, new JLabel(""), this.upholeCheckBox);
	            grid.addSimple(1, new JLabel(strings[27]), this.elevationField);
	            grid.addSimple(2, new JLabel(strings[44]), this.replacementVelocityField);  
	            
	            tabLayout.addComponent(this.applyCheckBox, 0);
	            this.applyCheckBox.setSelected(true); 
	                              
	            // uphole mode
	            upholeModeWidget = new OptionGroupWidget(
	            	LinearLayoutWidget.Direction.Vertical, 
	            	strings[6], 
	            	UpholeMode.values()[0].Description,
	            	UpholeMode.values()[1].Description,
	            	UpholeMode.values()[2].Description); 	     
	            tabLayout.addComponent(this.upholeModeWidget, 0);
	            
	            // uphole method
	            methodWidget = new OptionGroupWidget(
	            	LinearLayoutWidget.Direction.Vertical, 
	            	strings[37], 
	            	strings[8], 
	            	strings[31]); 	     
	            tabLayout.addComponent(this.methodWidget, 0);

	            // uphole time
	            JLabel label = new JLabel(strings[42]);
	            vertical = tabLayout.createVertical(0, strings[9], 0);
	            vertical.addComponent(label, 0);
	            vertical.addHorzPair(new JLabel(strings[22]), 0, this.upholeTimeField, 8);
	            
	            // solve
	            label = new JLabel(strings[35]);
	            vertical = tabLayout.createVertical(0, strings[38], 0);
	            vertical.addComponent(this.solveCheckBox, 0);
	            vertical.addComponent(label, 0);
	            vertical.addHorzPair(new JLabel(strings[29]), 0, this.timeWindowField, 8);
	            
	            // max time shift
	            vertical = tabLayout.createVertical(0, strings[33], 0);
	            vertical.addComponent(this.timeRadio, 0);
	            vertical.addComponent(this.upholeRadio, 0);
	            vertical.addHorzPair(new JLabel(strings[0]), 0, this.maxShiftField, 5);   
	            
	            // group
	            this.radioGroup.add(this.upholeRadio);
	            this.radioGroup.add(this.timeRadio);
	            this.timeRadio.setSelected(true);
	            
	            // listener
	            this.timeRadio.addActionListener(this);	            
	            this.upholeRadio.addActionListener(this);
	            this.maxShiftField.setEnabled(this.upholeRadio.isSelected());
	            
	            // add to main layout
	            tabLayout.addStretch(10);
				tabs.addTab(strings[43], tabLayout);
	            
	        	// ******************************* BUTTONS ***********************************
	        	LinearLayoutWidget layout3 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	            layout3.addComponent(this.okButton, 0);
	            layout3.addComponent(this.cancelButton, 0);
	            layout3.addStretch(10);        
	
	            
	            this.okButton.addActionListener(this);
	            this.cancelButton.addActionListener(this);
		        	
	        	// ******************************* MAIN ***********************************
		     
	            
		        getContentPane().add(tabs, strings[3]);
		        getContentPane().add(layout3, strings[45]);
	 
		        setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
		        
		        // configure
		        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		        this.pack();
		        this.setTitle(strings[10]);
		        this.setLocationRelativeTo(null);
			}
			catch(Exception ex){
				throw ex;
			}
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}

	}
	
	public void open(){
		try{
			
			// operation
			this.accepted = false;
			
	        UpholeMode mode = this.model.getUpholeMode();
			int index = UpholeOptions.toIndex(mode);
	        this.upholeModeWidget.setSelectedIndex(index);
	        
	        this.upholeTimeField.setText(Integer.toString(this.model.getUpholeTime()));

	        // show dialog
	        this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object sender, Object value){
	}
	
    public void actionPerformed(ActionEvent event) {
		try{	
			
			this.maxShiftField.setEnabled(this.upholeRadio.isSelected());
			
        	// *************OK************
			if(event.getSource() == this.okButton){

				// determine mode
				int index = this.upholeModeWidget.getSelectedIndex();
				UpholeMode mode = UpholeOptions.fromIndex(index);
				
				// set uphole mode
				this.model.setUpholeMode(mode);
				
				// set upholetime
				int upholeTime = Tools_Widget.extractInteger(this.upholeTimeField, 4, 1, 11);
				this.model.setUpholeTime(upholeTime);

				this.accepted = true;
				this.dispose();
			}
			// *************CANCEL*************
			else if(event.getSource() == this.cancelButton){
				
				// just leave
				this.dispose(); 
			}
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	 
}
