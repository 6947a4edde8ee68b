package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
// Variables
	protected Ensemble ensemble = null;
	protected float[] values = null;

// Editor fixed widgets
	protected JTabbedPane tabbedPane;
	protected SliderWidget slider;
	protected JTextField textField;
	protected JComboBox<String> typeCombo;
	protected JComboBox<String> valueCombo;
	protected JButton actionButton;
	protected JCheckBox checkBox;
	protected JTextField minField;
	protected JTextField maxField;
	
// Results
	public boolean checked = false;
	public double minValue = 0.0;
	public double maxValue = 0.0;

// constants
	protected String title = strings[34];

//==========================================================================
// Constructor
//==========================================================================
	public PickerWorker2 ()
	{
		try
		{
			editable = true;
			displayName = strings[46];
			groupName = strings[2];
			launch = strings[27];
			visible = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

//==========================================================================
// Unique ID
//==========================================================================
	@Override
	public String uniqueID ()
	{
		return strings[39];
	}

//==========================================================================
// Parameter widget events
//==========================================================================
	@Override
	public void handleParameterWidgetChanged (Object sender)
	{
		try
		{
			saveWidgetValues(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

//==========================================================================
// Read parameters from the widget
//==========================================================================
	@Override
	public void getParametersFromWidget ()
	{
		try
		{
			if (tabbedPane == null)
				return;
			saveWidgetValues(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

//==========================================================================
// Has editor
//==========================================================================
	@Override
	public boolean hasEditorWidget ()
	{
		return true;
	}

//==========================================================================
// Make editor widget
//==========================================================================
	@Override
	public JComponent editorWidget () throws Exception
	{
		int offset = PickerWorker4.getOffset();

		try
		{
			if (tabbedPane == null)
			{
				RefractionProject project = RefractionProject.getInstance();
				boolean licensed = project.isLicensed();

				// Create the tabbed pane
				tabbedPane = new JTabbedPane();

				// Create the first tab
				LinearLayoutWidget f = LinearLayoutWidget.vert(3, null);
				tabbedPane.addTab(strings[25], f);

				// Place label
				JLabel label = new JLabel(strings[26]);
				label.setBorder(BorderFactory.createRaisedBevelBorder());
				f.addComponent(label, 0);

				// Create slider
				double pickSize = parameters.double_get(strings[6], 20.0);
				slider = new SliderWidget(this, null, strings[35], 0, pickSize, 0.1, 100.0);
				slider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
				f.addComponent(slider, 0);

				// Create pick properties combo boxes
				typeCombo = new JComboBox<String>();
				valueCombo = new JComboBox<String>();
				typeCombo.addItem(strings[40]);
				typeCombo.addItem(strings[23]);
				typeCombo.addItem(strings[18]);
				typeCombo.addItem(strings[0]);
				typeCombo.addItem(strings[24]);
				typeCombo.addItem(strings[42]);
				valueCombo.addItem(strings[40]);
				valueCombo.addItem(strings[23]);
				valueCombo.addItem(strings[4]);
				valueCombo.addItem(strings[17]);
				valueCombo.addItem(strings[11]);
				valueCombo.addItem(strings[20]);
				String	typeToMatch = parameters.string_get(strings[9], strings[4]);
				String	valueToMatch = parameters.string_get(strings[45], strings[40]);
				typeCombo.setSelectedItem(typeToMatch);
				valueCombo.setSelectedItem(valueToMatch);
				typeCombo.addActionListener(this);
				valueCombo.addActionListener(this);
				LinearLayoutWidget group = f.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[7], 0);

				LinearLayoutWidget	g = group.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
				g.addComponent(new JLabel(strings[48]), 0);
				g.addComponent(typeCombo, 10);

				g = group.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
				g.addComponent(new JLabel(strings[33]), 0);
				g.addComponent(valueCombo, 10);
				
				String buttonLabel = "";
				if (licensed)
				{
					buttonLabel = strings[36];
					if (offset == 0)
					{ 
						buttonLabel = strings[43];
					}
				}
				else
				{
					buttonLabel = strings[43];
				}
				actionButton = f.createButton(buttonLabel, this, 0);

				// Create the second tab
				f = LinearLayoutWidget.vert(3, null);
				tabbedPane.addTab(strings[19], f);
				
				// Create a grid layout
				GridLayoutWidget grid = f.createGridLayoutWidget(0, strings[28], 0);
				int currentRow = 0;

				checkBox = new JCheckBox(strings[21]);
				checkBox.setSelected(parameters.bool_get(strings[37], false));
				grid.addComponent(checkBox, currentRow, 1, 1.0, 10.0);
				currentRow++;

				minField = new JTextField(parameters.string_get(strings[5], ""));
				maxField = new JTextField(parameters.string_get(strings[41], strings[31]));
				grid.addSimple(currentRow++, new JLabel(strings[12]), minField);
				grid.addSimple(currentRow++, new JLabel(strings[22]), maxField);
				
				f.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(tabbedPane, -2, null, true);
			}
			return tabbedPane;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

//==========================================================================
// Set the accepted flag
//==========================================================================
	public void setAcceptedFlag ()
	{
		try
		{
			parameters.bool_put(strings[30], true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

//==========================================================================
// Save the widget's currently chosen values.
//==========================================================================
	protected void saveWidgetValues(boolean updatePlot)
	{
		try
		{
			if (tabbedPane == null)
				return;
			parameters.double_put(strings[6], slider.getDoubleValue());
			parameters.string_put(strings[9], typeCombo.getSelectedItem().toString());
			parameters.string_put(strings[45], valueCombo.getSelectedItem().toString());
			parameters.bool_put(strings[38], checkBox.isSelected());
			parameters.double_put(strings[47], Tools_Widget.extractDouble(minField, 0.0, 0.0, 1000000.0));
			parameters.double_put(strings[16], Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000.0));

			// Remember values for use
			checked = parameters.bool_get(strings[37], false);
			minValue = parameters.double_get(strings[5], 0.0);
			maxValue = parameters.double_get(strings[41], 1000000.0);

			// Notify listeners
			if (updatePlot)
				broadcast(this, strings[14]);
		} 
		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}
	}

//==========================================================================
// Parameter widget events
//==========================================================================
	@Override
	public void reloadEditorWidgetFromParams ()
	{
	}

//==========================================================================
// Column name
//==========================================================================
	@Override
	public String getColumnName ()
	{
		try
		{
			return parameters.string_get(strings[45], strings[40]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return "";
	}
	
//==========================================================================
// Parameter widget events
//==========================================================================
	@Override
	public void itemStateChanged (ItemEvent event)
	{
		try
		{
			saveWidgetValues(true);	
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

//==========================================================================
// Action events
//==========================================================================
	@Override
	public void actionPerformed (ActionEvent event)
	{
		try
		{
			if (actionButton == event.getSource())
			{
				broadcast(this, strings[44]);
				return;
			}
			saveWidgetValues(true);	
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

//==========================================================================
// This method can use the parameters of the worker to do some analysis.
//==========================================================================
	protected void work (Ensemble in) throws Exception
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			boolean licensed = project.isLicensed();

			ensemble = in;

			// Read the pick parameters
			double size = parameters.double_get(strings[15], 20.0);
			size = Math.max(size, 0.1);
			size = Math.min(size, 100.0);
			String sourceData = parameters.string_get(strings[3], strings[29]);
			String pickName = parameters.string_get(strings[32], strings[8]);
			parameters.bool_get(strings[1], false);
			size = 0.01f * size;
			try
			{
				EnsembleHelper.createPicks(in, sourceData, pickName, (float)size);
				in.pickPlotData().addRequiredPick(pickName);
				if (! licensed)
				{
					in.pickPlotData().add(pickName, Color.RED, 9, Java2D_PointSymbol.FilledOval);
				}
			}
			catch (Exception ex)
			{
				throw wrapException(ex);
			}

			ready = true;
			pickedName = pickName;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			succeeded = false;
			errorMessage = ex.getMessage();
		}
	}

//==========================================================================
// Return the number of outputs.
//==========================================================================
	public int outputCount ()
	{
		return 1;
	}
	
//==========================================================================
// Return a boolean indicating whether the specified output is available.
//==========================================================================
	public boolean outputValid (int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex != 0)
				return false;
			if (ensemble == null)
				return false;
			return true;
		}
		catch (Exception ex)
		{
			throw wrapException(ex);
		}
	}

//==========================================================================
// Return the name of the specified output.
//==========================================================================
	public String outputName (int outputIndex) throws Exception
	{
		try
		{
			switch (outputIndex)
			{
				case 0:
					return strings[10];
			}
		}
		catch (Exception ex)
		{
			throw wrapException(ex);
		}
		return strings[13];
	}

//==========================================================================
// Return the specified output data object.
//==========================================================================
	@Override
	public Ensemble output (int outputIndex) throws Exception
	{
		try
		{
			switch (outputIndex)
			{
				case 0:
					return ensemble;
			}
		}
		catch (Exception ex)
		{
			throw wrapException(ex);
		}
		return null;
	}

//==========================================================================
// Wrap exception
//==========================================================================
	private static Exception wrapException (Exception ex)
	{
		return ex;
	}
//==========================================================================
// Decoded string table
//==========================================================================
	private static final String[] strings;
	static
	{
		String[]	decoded = new String[49];
		int			ptr = 0;
		String		st = "";
		int			num = "".length();
		char		ch = '\t';
		int			bpos = -1;
		int			key = 62;
		boolean		secondBlock = false;

		while (true)
		{
			bpos++;
			char[] c = st.substring(bpos, bpos + ch).toCharArray();
			for (int k = 0; k < c.length; k++)
			{
				// Decode
				int keyIncrement;
				switch (k % 7)
				{
					case 0:
						keyIncrement = 0x1C;
						break;
					case 1:
						keyIncrement = 0x76;
						break;
					case 2:
						keyIncrement = 0x6F;
						break;
					case 3:
						keyIncrement = 0x26;
						break;
					case 4:
						keyIncrement = 0x14;
						break;
					case 5:
						keyIncrement = 0x46;
						break;
					default: 
						keyIncrement = 0x53;
						break;
				}
				c[k] = (char)(c[k] ^ (key ^ keyIncrement));
			}

			// Move to next string
			decoded[ptr++] = new String(c).intern();
			bpos += ch;
			if (bpos < num)
			{
				ch = st.charAt(bpos);
				continue;
			}
			if (secondBlock)
				break;

			// Switch to the second encoded block
			secondBlock = true;
			st = "";
			num = "".length();
			ch = '\u000e';
			bpos = -1;
			key = 34;
		}
		strings = decoded;
	}
}
