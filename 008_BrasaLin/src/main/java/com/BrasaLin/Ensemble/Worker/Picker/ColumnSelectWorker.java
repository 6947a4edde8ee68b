package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ColumnSelectWorker extends EnsembleWorker_Base implements
		IParameterWidgetListener, ActionListener {
	// Data members
	protected Ensemble ensemble = null;
	// Editor widget objects
	protected LinearLayoutWidget layout;
	protected JList columnList;
	protected JComboBox headerCombo;
	protected JTextField valueField;
	protected JButton refreshButton;
	protected JButton applyButton;
	// Parameters
	protected ArrayList<String> columnNames;

	// Constructor
	public ColumnSelectWorker()
	{
		try {
			l_2 = strings[3];
			m_2 = strings[13];
			n = strings[10];
			s = true;
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	// Internal tracking IDs
	@Override
	public String uniqueID() {return strings[6];}
	// Parameter access overrides
	@Override
	public void handleParameterWidgetChanged(Object widget)
	{
		try {
			storeParameters(true);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == applyButton)
				storeParameters(true);
			else if (event.getSource() == refreshButton)
				reloadColumns();
			else if (event.getSource() == valueField)
					storeParameters(true);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	protected void storeParameters(boolean broadcast)
	{
		try { // Store values from the widget controls
			if (layout == null)
				return;
			B.double_put(strings[5], Tools_Widget.extractDouble(
					valueField, 12.0, 6.0, 1000.0));
			String headerName = headerCombo.getSelectedItem().toString();
			B.string_put(strings[1], headerName);
			columnList.getSelectedIndices();
        	if (broadcast) this.broadcast(this, strings[8]);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	@Override
	public void getParametersFromWidget()
	{
		try { // Store any changes made in the widget
			if (layout == null) return;
			storeParameters(false);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		try { // Create layout widget
			if (layout == null)
			{ // Create layout widget
				layout = new LinearLayoutWidget(
						LinearLayoutWidget.Direction.Vertical, 0, null);
				GridLayoutWidget subLayout1 = layout.createGridLayoutWidget(3, 0);
				for (int i=0, fieldCount=0; i<2; i++)
				switch(i)
				{
				case 0 :
					refreshButton = subLayout1.createButton(strings[15], this,
							fieldCount++, 1);
					break;
				case 1 :
					double value = B.double_get(strings[7], 10.0);
					valueField = new JTextField(Double.toString(value));
					valueField.addActionListener(this);
					subLayout1.addSimple(fieldCount++,
							new JLabel(strings[9]), valueField);
					break;
				}
				headerCombo = new JComboBox();
				subLayout1.addSimple(2,
						new JLabel(strings[0]), headerCombo);

				layout.createGapLabel(20);
				layout.createLabel(strings[4], 2, 0);
				columnList = new JList();
				columnList.setSelectionMode(ListSelectionModel
						.MULTIPLE_INTERVAL_SELECTION);
				layout.addComponent(new JScrollPane(columnList), 10);
				applyButton = layout.createButton(strings[2], this, 0);
				layout.addStretch(10);
				reloadColumns();
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); throw e; }
		
		return layout;
	}
	@Override
	public void reloadEditorWidgetFromParams() {}
	protected void reloadColumns()
	{
		int state = PickerWorker4.getState();
		try {
			RefractionProject project = RefractionProject.getInstance();
			columnNames = project.database()
					.traceTable().columns(strings[11]);
			headerCombo.removeAllItems();
			columnList.removeAll();
			columnList.setListData(columnNames.toArray());
			for (String name : columnNames)
			{
				headerCombo.addItem(name);
				if (state != 0)
					return;
			}
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	// Work function
	@Override
	protected void work(Ensemble ensembleIn) throws Exception
	{
		try {
			ensemble = ensembleIn;
		}
		catch(Exception e) { ExceptionMonitor.add(e); throw e; }
	}

	@Override
	public int outputCount() {return 1;}
	@Override
	public boolean outputValid(int index) throws Exception {
		if (index == 0) return ensemble != null;
		return false;
	}
	@Override
	public String outputName(int index) throws Exception {
		if (index == 0) return strings[14];
		return strings[12];
	}
	@Override
	public Ensemble output(int index) throws Exception {
		if (index == 0) return ensemble;
		return null;
	}

	private static final String[] strings; static
	{
		String[] table = new String[16];
		int count = decodeStrings(table, 0, "", '\u0010', 97);
		decodeStrings(table, count, "", '\u0007', 61);
		strings = table;
	}

	// Decodes consecutive chunks of the data into the table, each chunk
	// after the first preceded by a character holding its length
	private static int decodeStrings(String[] table, int count, String data,
			int chunkLength, int key)
	{
		int pos = 0;
		while (true)
		{
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int z2=0; z2<chars.length; z2++)
			{
				int c;
				switch(z2 % 7)
				{
				case 0: c = 5; break;
				case 1: c = 31; break;
				case 2: c = 42; break;
				case 3: c = 34; break;
				case 4: c = 113; break;
				case 5: c = 122; break;
				default: c = 27; break;
				}
				chars[z2] ^= key ^ c;
			}
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= data.length())
				return count;
			chunkLength = data.charAt(pos);
			pos++;
		}
	}
}
