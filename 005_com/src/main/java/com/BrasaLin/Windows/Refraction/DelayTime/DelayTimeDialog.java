/*
 * A modal Swing dialog for delay-time settings, laid out as two tabs above an OK/Cancel row. The
 * constructor reads the shared RefractionContext and builds every widget. showDialog loads the
 * current delay-time mode and offset into the form and then shows it. On OK, actionPerformed
 * writes the mode and offset back to the context and sets accepted. The other public getters read
 * values straight from the widgets, so callers query them after showDialog returns.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeUtil;
import com.BrasaLin.Refraction.DelayTime.DelayTimeUtil.DelayTimeMode;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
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

public class DelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	/**
	 * Taken from the RefractionContext singleton in the constructor; showDialog and
	 * actionPerformed read and write the mode and offset through it.
	 */
	protected RefractionContext refractionModel;
	protected DelayTimeModel delayTimeSettings;
	protected DelayTimeData delayTimeParams;
	
	protected JTextField spacingField = new JTextField(labels[0]), intervalField = new JTextField(labels[16]);
	/**
	 * Sets how many layer rows the constructor creates and how far the layer getters and maps
	 * iterate; the three layer lists are indexed from 0 to layerCount - 1.
	 */
	protected int layerCount = 6;
	protected ArrayList<JCheckBox> layerEnabledBoxes = new ArrayList<>();
	protected ArrayList<JTextField> layerTimeFields = new ArrayList<>();
	protected ArrayList<JTextField> layerAltTimeFields = new ArrayList<>();

	protected JCheckBox fixedDelayBox = new JCheckBox(labels[15]);
	protected JTextField elevationField = new JTextField(labels[39]), velocityField = new JTextField(labels[5]);
	protected JTextField smoothingField = new JTextField(labels[26]);
	protected JCheckBox smoothingBox = new JCheckBox(labels[14]);
	protected JCheckBox ignoreUpholeBox = new JCheckBox(labels[20]);
	protected JTextField offsetField = new JTextField("");
	protected JCheckBox useDelayBox = new JCheckBox(labels[34]);
	protected JTextField correctionField = new JTextField(labels[44]);
	protected RadioButtonGroupWidget methodGroup;
	protected RadioButtonGroupWidget typeGroup;
	protected JRadioButton directRadio = new JRadioButton(labels[38]), defaultRadio = new JRadioButton(labels[7]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField windowField = new JTextField(labels[31]);
	protected JCheckBox applyFilterBox = new JCheckBox(labels[35]),useAverageBox = new JCheckBox(labels[21]),useMedianBox = new JCheckBox(labels[27]);
	
	protected JButton okButton = new JButton(labels[4]), cancelButton = new JButton(labels[25]);
	
	/**
	 * Reset to false by showDialog and set true only by the OK branch of actionPerformed, so
	 * closing or cancelling leaves it false.
	 */
	public boolean accepted = false;

	/**
	 * The instance field initializers above can use this array because the static block fills it
	 * when the class is initialized, before any constructor runs.
	 */
	private static final String[] labels;

	// Decodes the dialog's text resources
	static {
		String[] decoded = new String[48];
		int count = 0;
		String[] sources = { "", "" };
		int[] keys = { 70, 120 };
		int[] firstLengths = { 4, 36 };
		int[] mask = { 72, 28, 66, 73, 82, 117, 74 };
		for(int part = 0; part < sources.length; part++) {
			String source = sources[part];
			int length = source.length();
			int chunk = firstLengths[part];
			int pos = 0;
			while(true) {
				// Each part starts with a chunk whose length comes from firstLengths; after that,
				// each chunk is preceded by one char that holds its length, and every char is
				// XORed with the part key combined with the 7-entry mask.
				char[] chars = source.substring(pos, pos + chunk).toCharArray();
				for(int k = 0; k < chars.length; k++) {
					chars[k] = (char) (chars[k] ^ (keys[part] ^ mask[k % 7]));
				}
				decoded[count++] = new String(chars).intern();
				pos += chunk;
				if(pos >= length) {
					break;
				}
				chunk = source.charAt(pos);
				pos++;
			}
		}
		labels = decoded;
	}
	
	public boolean isSmoothing() {
		return smoothingBox.isSelected();
	}
	
	public double getSmoothingValue() {
		return Tools_Widget.extractDouble(smoothingField,2.0,1.0,100.0);
	}
	
	/**
	 * Takes a 1-based layer number and clamps it into the list range: 0 maps to the first box, and
	 * 9 becomes 8 and then min(5, 8) = 5, the last of six boxes.
	 */
	public boolean isLayerEnabled(int index) {
		index = index - 1;
		index = Math.max(0, index);
		index = Math.min(layerCount - 1, index);
		return layerEnabledBoxes.get(index).isSelected();
	}
	
	/**
	 * Uses the same 1-based clamping as isLayerEnabled before parsing the matching time field.
	 */
	public double getLayerTime(int index) {
		index = index - 1;
		index = Math.max(0, index);
		index = Math.min(layerCount - 1, index);
		return Tools_Widget.extractDouble(layerTimeFields.get(index),1000,10,30000);
	}
	
	public double getLayerAltTime(int index) {
		index = index - 1;
		index = Math.max(0, index);
		index = Math.min(layerCount - 1, index);
		return Tools_Widget.extractDouble(layerAltTimeFields.get(index),1000,10,30000);
	}
	
	/**
	 * The map is keyed by 1-based layer number, so keys run 1 to layerCount. The loop condition
	 * also requires ConfigUtil.getFlags() to be null, so a non-null result returns an empty map.
	 */
	public Hashtable<Integer,Boolean> getLayerEnabledMap() {
		Hashtable<Integer,Boolean> map = new Hashtable<Integer,Boolean>();
		int[] flags = ConfigUtil.getFlags();
		for(int i = 0; i < layerCount && flags == null; ++i) {
			map.put(i + 1, layerEnabledBoxes.get(i).isSelected());
		}
		return map;
	}
	
	/**
	 * Same keys and flag condition as getLayerEnabledMap; each value is parsed through
	 * getLayerTime, so it gets the same clamping.
	 */
	public Hashtable<Integer,Double> getLayerTimeMap() {
		int[] flags = ConfigUtil.getFlags();
		Hashtable<Integer,Double> map = new Hashtable<Integer,Double>();
		for(int i = 0; i < layerCount && flags == null; ++i) {
			map.put(i + 1, getLayerTime(i + 1));
		}
		return map;
	}
	
	public Hashtable<Integer,Double> getLayerAltTimeMap() {
		int[] flags = ConfigUtil.getFlags();
		Hashtable<Integer,Double> map = new Hashtable<Integer,Double>();
		for(int i = 0; i < layerCount && flags == null; ++i) {
			map.put(i + 1, getLayerAltTime(i + 1));
		}
		return map;
	}
	
	public boolean isFilterApplied() {
		return applyFilterBox.isSelected();
	}
	
	public boolean isUseMedian() {
		return useMedianBox.isSelected();
	}
	
	public boolean isUseAverage() {
		return useAverageBox.isSelected();
	}
		
	public boolean isDirectSelected() {
		return directRadio.isSelected();
	}
		
	public double getWindowLength() {
		return Tools_Widget.extractDouble(windowField,20.0,1.0,1000.0);
	}
	
	public boolean isUseDelay() {
		return useDelayBox.isSelected();
	}
	
	public double getCorrectionValue() {
		return Tools_Widget.extractDouble(correctionField,30.0,5.0,1000.0);
	}
	
	public boolean isIgnoreUphole() {
		return ignoreUpholeBox.isSelected();
	}
	
	public double getSpacing() {
		return Tools_Widget.extractDouble(spacingField,1000.0,1.0,20000.0);
	}
	
	public double getInterval() {
		return Tools_Widget.extractDouble(intervalField,30.0,1.0,100.0);
	}
	
	public double getVelocity() {
		return Tools_Widget.extractDouble(velocityField,1000.0,100.0,8000.0);
	}

	public double getElevation() {
		return Tools_Widget.extractDouble(elevationField,0.0,0.0,500.0);
	}
	
	public boolean isFixedDelay() {
		return fixedDelayBox.isSelected();
	}
	
	/**
	 * Index 1 gives JustUseUpholeTime and index 2 gives None; index 0 or any other value falls
	 * back to SoftwareDeterminesBest. This mapping is written out here, while the OK handler uses
	 * DelayTimeUtil.indexToMode instead.
	 */
	public DelayTimeMode getDelayMode() {
		if(methodGroup.getSelectedIndex() == 1) {
			return DelayTimeMode.JustUseUpholeTime;
		}
		if(methodGroup.getSelectedIndex() == 2) {
			return DelayTimeMode.None;
		}
		return DelayTimeMode.SoftwareDeterminesBest;
	}
	
	/**
	 * True only when the second of the two type options is chosen; any exception from the group is
	 * reported to ExceptionMonitor and reads as false.
	 */
	public boolean isTypeSelected() {
		try {
			return typeGroup.getSelectedIndex() == 1;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	
	/**
	 * Any exception during construction is sent to ExceptionMonitor and swallowed, which can leave
	 * the dialog partly built.
	 */
	public DelayTimeDialog(boolean sReversed,boolean determineByFirstDerivative,boolean useUphole) {
		int[] flags = ConfigUtil.getFlags();
		try {
			JTabbedPane mainTabs = new JTabbedPane();
			
			refractionModel = RefractionContext.getInstance();
			delayTimeSettings = refractionModel.getDelayTimeModel();
			delayTimeParams = delayTimeSettings.getDelayTimeData();
			
			{
				getContentPane().setLayout(new BorderLayout());
				
				// The label lets the layer loop jump out of the whole first-tab block, which skips
				// the stretch and addTab calls at its end.
				firstTab: {
					LinearLayoutWidget linear = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
					
					{
						GridLayoutWidget g = linear.createGridLayoutWidget(0,labels[12],0);
						int cnt = 0;
						// Each row = cnt++ takes the current row and moves the counter on, so the
						// four settings land in grid rows 0 to 3.
						int row = cnt++;
						g.addSimple(row,new JLabel(labels[41]),spacingField);
						row = cnt++;
						g.addSimple(row,new JLabel(labels[46]),intervalField);
						row = cnt++;
						g.addSimple(row,new JLabel(""),smoothingBox);
						row = cnt++;
						g.addSimple(row,new JLabel(labels[18]),smoothingField);
					}
					{
						GridLayoutWidget g = linear.createGridLayoutWidget(0,labels[13],0);
						g.createLabel(labels[2],0,1);
						g.createLabel(labels[19],0,2);
						// Row 0 holds the two column headers, so layer rows start at 1: layer 1
						// goes in row 1 and layer 6 in row 6.
						int cnt = 1;
						int row = cnt++;
						
						for(int i = 0; i < layerCount; ++i) {
							String sLayer=labels[3] + String.valueOf(i+1);
							JCheckBox layerEnabledBox = new JCheckBox(sLayer);
							JTextField layerTimeField = new JTextField(labels[5]);
							JTextField layerAltTime = new JTextField(labels[37]);
							layerEnabledBoxes.add(layerEnabledBox);
							layerTimeFields.add(layerTimeField);
							layerAltTimeFields.add(layerAltTime);
							
							g.addComponent(layerEnabledBox,row,0);
							// layerAltTime was created just above and is never null here, so the
							// time field is always placed in column 1.
							g.addComponent(layerAltTime == null ? null : layerTimeField,row,1);
							g.addComponent(layerAltTime,row,2);		
							row = cnt++;
							// set flags leave this tab unfinished
							if(flags != null) {
								break firstTab;
							}
						}
					}
					
					linear.addStretch(10);
					mainTabs.addTab(labels[10],linear);
				}
				
				
				{
					LinearLayoutWidget linear = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
					{
						LinearLayoutWidget l = linear.createVertical(0,labels[29],0);
						l.addComponent(applyFilterBox, 0);
						l.addComponent(useAverageBox, 0);
						l.addComponent(useMedianBox, 0);
						// All three filter options start selected.
						applyFilterBox.setSelected(true);
						useAverageBox.setSelected(true);
						useMedianBox.setSelected(true);
					}					
					{
						GridLayoutWidget g = linear.createGridLayoutWidget(0,labels[45],0);
						g.addSimple(0,new JLabel(""),fixedDelayBox);
						g.addSimple(1,new JLabel(labels[11]),elevationField);
						g.addSimple(2,new JLabel(labels[17]),velocityField);
					}
					{
						linear.addComponent(ignoreUpholeBox, 0);
						ignoreUpholeBox.setSelected(true);
					}
					{
						// Option order follows DelayTimeMode.values(), so the selected index is
						// the index that DelayTimeUtil converts to and from a mode.
						methodGroup = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical,labels[8],
							DelayTimeMode.values()[0].Description,
							DelayTimeMode.values()[1].Description,
							DelayTimeMode.values()[2].Description);
						linear.addComponent(methodGroup, 0);
					}
					{
						typeGroup = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical,labels[32],labels[24],labels[36]);
						linear.addComponent(typeGroup, 0);
					}
					{
						JLabel text=new JLabel(labels[9]);
						LinearLayoutWidget l = linear.createVertical(0,labels[22],0);
						l.addComponent(text, 0);
						l.addHorzPair(new JLabel(labels[47]),0,offsetField,8);
					}
					
					{
						JLabel text=new JLabel(labels[6]);
						LinearLayoutWidget l = linear.createVertical(0,labels[1],0);
						l.addComponent(useDelayBox, 0);
						l.addComponent(text, 0);
						l.addHorzPair(new JLabel(labels[23]),0,correctionField,8);
					}
					
					{
						LinearLayoutWidget l = linear.createVertical(0,labels[33],0);
						l.addComponent(defaultRadio, 0);
						l.addComponent(directRadio, 0);
						l.addHorzPair(new JLabel(labels[28]),0,windowField,5);
						// Adding both radios to one ButtonGroup makes them mutually exclusive.
						radioGroup.add(directRadio);
						radioGroup.add(defaultRadio);
						// With the default radio selected, windowField starts disabled; both
						// radios send their events to actionPerformed, which re-syncs it.
						defaultRadio.setSelected(true);
						defaultRadio.addActionListener(this);
						directRadio.addActionListener(this);
						windowField.setEnabled(directRadio.isSelected());
					}
			
					linear.addStretch(10);
					mainTabs.addTab(labels[30],linear);
				}
				
				LinearLayoutWidget l = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
				l.addComponent(okButton, 0);
				l.addComponent(cancelButton, 0);
				l.addStretch(10);

				okButton.addActionListener(this);
				cancelButton.addActionListener(this);
				
				// The two label strings are passed as BorderLayout constraints for the tabs and
				// the button row.
				getContentPane().add(mainTabs,labels[42]);
				getContentPane().add(l,labels[43]);
				// Application modality makes setVisible(true) in showDialog block until the dialog
				// is hidden or disposed.
				setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				// Closing from the title bar only hides the dialog, and accepted stays false.
				setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
				pack();
				
				setTitle(labels[40]);
				setLocationRelativeTo(null);
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void showDialog() {
		try {
			// Cleared first so that a result from an earlier showing cannot carry over.
			accepted = false;
			
			DelayTimeMode mode = refractionModel.getDelayTimeMode();
			// Converts the stored mode to a radio index so that the dialog opens on the current
			// setting.
			int i = DelayTimeUtil.modeToIndex(mode);
			methodGroup.setSelectedIndex(i);
			offsetField.setText(Integer.toString(refractionModel.getOffset()));
			// Blocks here because the dialog is modal; execution continues once OK, Cancel or the
			// close button ends the dialog.
			setVisible(true);
			requestFocus();
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
		
	@Override
	public void handleGenericObjectListener(Object obj1, Object obj2) {
		
	}
	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			// Runs for every event, radio clicks included, so windowField is editable only while
			// the direct option is selected.
			windowField.setEnabled(directRadio.isSelected());
			
			// Only the OK path writes back to the context: the mode goes through
			// DelayTimeUtil.indexToMode, then the offset is parsed from offsetField, and accepted
			// is set before dispose.
			if(evt.getSource() == okButton) {
				int i = methodGroup.getSelectedIndex();
				DelayTimeMode mode = DelayTimeUtil.indexToMode(i);
				refractionModel.setDelayTimeMode(mode);
				int offset = Tools_Widget.extractInteger(offsetField,4,1,11);
				refractionModel.setOffset(offset);
				accepted = true;
				dispose();
			}
			// Cancel disposes without writing anything back, so accepted keeps the false value
			// that showDialog set.
			if(evt.getSource() == cancelButton) {
				dispose();
				return;
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

}
