package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Shared.ParameterFieldWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

// [formatter:off]
public class ScaledShiftWorker extends EnsembleWorker_Base
	implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
	{
	protected Ensemble ensemble = null;
	protected JTabbedPane tabs;
	protected ArrayList<ParameterFieldWidget> tabPanels;
	protected ArrayList<JCheckBox> checkBoxes;
	protected ArrayList<JTextField> valueFields;
	protected ArrayList<String> primaryNames = new ArrayList<>();
	protected ArrayList<String> secondaryNames = new ArrayList<>();
	protected ArrayList<String> doubleKeys = new ArrayList<>();
	protected ArrayList<String> boolKeys = new ArrayList<>();
			
	public ScaledShiftWorker()
		{
		super();
		RefractionModel2[] shothole = null;
		shothole = RefractionArrays.getSavedRefractionArrays();
                                
		try
			{
			title=lookupStrings[11];
			category=lookupStrings[8];
			description=lookupStrings[2];
			enabled=true;
			for(int i = 0; i < 4; i++) {
				primaryNames.add(lookupStrings[19] + Integer.toString(i));
				secondaryNames.add(lookupStrings[18] + Integer.toString(i));
				doubleKeys.add(lookupStrings[13] + Integer.toString(i));
				boolKeys.add(lookupStrings[10] + Integer.toString(i));
				
				if(shothole == null) {
					break;
				}
			}
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	@Override public String uniqueID() { return lookupStrings[15]; }
	
	public void handleMessenger(Messenger.Message message, Object oA, Object oB)
		{
		try
			{
			if(message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
				refresh();
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}

	
	@Override public void handleGenericObjectListener(Object sender, Object object)
		{
		try
			{
			RefractionModel2.update();
			
			broadcast(this, lookupStrings[5]);
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
		
	@Override public void actionPerformed(ActionEvent event)
		{
		RefractionModel2[] shothole = null;
		shothole = RefractionArrays.getSavedRefractionArrays();
		try
			{
			for(int i = 0; i < tabPanels.size(); i++) {
				if( shothole == null ) {
					return;
				}

				// handle checkbox changes
				if(event.getSource() == checkBoxes.get(i)) {
					C_bool_put_placeholder();
				}
				
				// handle parameter value changes.
				if(event.getSource() == valueFields.get(i)) {
					params.double_put(doubleKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
				}
				if( shothole == null ) {
					break;
				}
			}
			broadcast(this, lookupStrings[6]);
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
		
	@Override public void getParametersFromWidget() 
		{
		RefractionModel2[] shothole = null;
		shothole = RefractionArrays.getSavedRefractionArrays();
		try
			{
			if (tabs==null) return;
			
			RefractionModel2.update(); 
			for(int i = 0; i < tabPanels.size(); i++) {
				params.bool_put(boolKeys.get(i), checkBoxes.get(i).isSelected());
				params.double_put(doubleKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
				if( shothole == null ) {
					break;
				}
			}
		
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
			
	@Override public boolean hasEditorWidget() { return true; }
	@Override public JComponent editorWidget() throws Exception
		{
		RefractionModel2[] shothole = null;
		shothole = RefractionArrays.getSavedRefractionArrays();
		final double defaultParamValue = 1.0;
		try
			{
			if (tabs==null)
				{
				tabs = new JTabbedPane();
				checkBoxes = new ArrayList<JCheckBox>();
				valueFields = new ArrayList<JTextField>();
				tabPanels = new ArrayList<ParameterFieldWidget>();
				buildTabs:
					{
					for(int i = 0; i < primaryNames.size(); i++) {	
						LinearLayoutWidget thisTab = LinearLayoutWidget.vert(0, null);
						tabs.addTab( String.format( lookupStrings[17], i+1), thisTab);
						ParameterFieldWidget thisFieldTab = new ParameterFieldWidget(null,0, params, this, primaryNames.get(i), secondaryNames.get(i), lookupStrings[9], lookupStrings[7]);

						JCheckBox enableCheckBox =  new JCheckBox(lookupStrings[3], false);
						enableCheckBox.addActionListener(this);
						checkBoxes.add(enableCheckBox);

						JTextField valueField = new JTextField(lookupStrings[4]);
						valueField.addActionListener(this);
						valueFields.add(valueField);

						tabPanels.add(thisFieldTab);
						thisFieldTab.addSimple(2, new JLabel( lookupStrings[1] ), valueField);
						thisFieldTab.addSimple(3, new JLabel(" "), enableCheckBox);
						thisTab.addComponent(thisFieldTab, 0);

						double value = params.double_get(doubleKeys.get(i), defaultParamValue);
						valueField.setText(Double.toString(value));

						boolean checked =  params.bool_get(boolKeys.get(i), false);
						try
						{
							enableCheckBox.setSelected(checked);
						}
						catch(Exception ex) { throw passThrough(ex); }

						thisTab.addStretch(10);

						if( shothole == null ) {
							break buildTabs;
						}
					}
					refresh();
					Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
					}
				Messenger.singleton().addListener(this);
				}
			return tabs;
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
		}
	
	protected void refresh()
		{
		}

	@Override public boolean requiresTraceTableColumns()
		{
		RefractionModel2[] shothole = null;
		shothole = RefractionArrays.getSavedRefractionArrays();
		try
			{
			for(int i = 0; i < primaryNames.size(); i++) {
				String primary = params.string_get(primaryNames.get(i), lookupStrings[0]);
				boolean enabled = params.bool_get(boolKeys.get(i), false);
				try
				{
					if( shothole == null ) {
						return enabled;
					}
				}
				catch(Exception ex) { throw passThrough(ex); }
				
				try
				{
					if( enabled && primary.equalsIgnoreCase(lookupStrings[16])) {
						return true;
					}
				}
				catch(Exception ex) { throw passThrough(ex); }
				if( shothole == null ) {
					break;
				}
			}
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return false;
		}
	
	@Override protected void work(Ensemble ensemble) throws Exception
		{
		RefractionModel2[] shothole = null;
		shothole = RefractionArrays.getSavedRefractionArrays();
		try
			{
			this.ensemble = ensemble;
			
			// read ui values out
			if(tabs != null) {
				for(int i = 0; i < doubleKeys.size(); i++) {
					params.double_put(doubleKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
					if( shothole == null ) {
						break;
					}
				}
			}


			for(int i = 0; i < primaryNames.size(); i++) {
				
			// Get the parameters out.
			String primaryKey = params.string_get(primaryNames.get(i),  lookupStrings[12]);
			String secondaryKey = params.string_get(secondaryNames.get(i),  lookupStrings[0]);
			double coeff =  params.double_get(doubleKeys.get(i), 1.0);
			boolean enabled =  params.bool_get(boolKeys.get(i), false);

			try
			{
				if( shothole == null ) {
					return; 
				}
			}
			catch(Exception ex) { throw passThrough(ex); }

			try
			{
				if(!enabled || !ensemble.dictionary().containsEntry(primaryKey, secondaryKey)) {
					continue;
				}
			}
			catch(Exception ex) { throw passThrough(ex); }
				
			int headerIdx = ensemble.dictionary().getEntryIndex(primaryKey, secondaryKey);
			
			
			for(int j=0; j<ensemble.traceCount(); j++)
				{
				// add time adjustments to the data.
				EnsembleTrace trace = ensemble.trace(j);
				double theStatic = coeff * trace.header().getDouble(headerIdx);

				try
					{
					trace.data().addShiftToFirstSampleCoord((float)theStatic);
					}
				catch(Exception e) { throw passThrough(e); }
				
				if( shothole == null ) {
					break; 
				}
				}
			}
			}
		catch(Exception ex) 
			{ 
			ExceptionMonitor.add(ex); 
			succeeded=false; 
			errorMessage=ex.getMessage(); 
			}
		}
			
	@Override public int outputCount() { return 1; }
	@Override public boolean outputValid(int n) throws Exception
		{
		try
			{
			switch(n)
				{
				case 0: return ensemble != null;
				}
			return false;
			}
		catch(Exception ex) { throw passThrough(ex); }
		}
		
	@Override public String outputName(int n) throws Exception
		{
		try
			{
			switch(n)
				{
				case 0: return lookupStrings[20];
				}
			}
		catch(Exception ex) { throw passThrough(ex); }
		return lookupStrings[14];
		}
		
	@Override public Ensemble output(int n) throws Exception
		{
		try
			{
			switch(n)
				{
				case 0: return ensemble;
				}
			return null;
			}
		catch(Exception ex) { throw passThrough(ex); }
		}
	@Override public void reloadEditorWidgetFromParams() {}

	private static Exception passThrough(Exception ex) { return ex; }

	private static final String[] lookupStrings;

	// decodes the worker's strings
	static
		{
		String[] strings = new String[21];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		decode: while (true)
			{
			int key = 124;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
				{
				char[] chars = chunk.toCharArray();
				for (int j = 0; j < chars.length; j++)
					{
					int mask;
					switch (j % 7)
						{
						case 0: mask = 114; break;
						case 1: mask = 115; break;
						case 2: mask = 67; break;
						case 3: mask = 35; break;
						case 4: mask = 60; break;
						case 5: mask = 23; break;
						default: mask = 83; break;
						}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
					}
				String decoded = new String(chars).intern();
				switch (mode)
					{
					case 0:
						strings[count++] = decoded;
						if ((position += chunkLength) < encodedLength)
							{
							chunkLength = encoded.charAt(position);
							break;
							}
						lookupStrings = strings;
						break decode;
					default:
						strings[count++] = decoded;
						if ((position += chunkLength) < encodedLength)
							{
							chunkLength = encoded.charAt(position);
							continue decode;
							}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\u0005';
						position = -1;
						break;
					}
				key = 48;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				mode = 0;
				}
			}
		}
	}
