package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;

public class QueryComparisonPane extends javax.swing.JSplitPane implements java.awt.event.ActionListener, GenericObjectListener.Listener, java.awt.event.ItemListener, com.BrasaLin.Windows.ApplicationFrames.FrameContent
{
	protected class SeriesRow
	{
		public javax.swing.JCheckBox redBox, blueBox;
		public ComboStringListWrapper secondaryCombo;
		protected com.BrasaLin.Windows.Java2D.Paintables.LineSeries redSeries, blueSeries;

		private final static String boxLabels[];

		// Decodes the packed checkbox labels.
		static
		{
			String[] decoded = new String[2];
			int count = 0;
			String packed = "";
			int packedLength = "".length();
			char chunkLength = '\u0003';
			int position = -1;
			outer: while (true)
			{
				position++;
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				int charCount = chars.length;
				int seed = 65;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						decoded[count++] = value;
						if ((position += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(position);
							break;
						}
						boxLabels = decoded;
						break outer;
					}
					int key;
					switch (index % 7)
					{
						case 0:
							key = 97;
							break;
						case 1:
							key = 43;
							break;
						case 2:
							key = 43;
							break;
						case 3:
							key = 23;
							break;
						case 4:
							key = 119;
							break;
						case 5:
							key = 55;
							break;
						default:
							key = 96;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}

		public SeriesRow(java.awt.event.ActionListener al, GenericObjectListener.Listener chol)
		{
			boolean suppress = DatabaseTabs.isActive();
			redBox = new javax.swing.JCheckBox(boxLabels[0]);
			blueBox = new javax.swing.JCheckBox(boxLabels[1]);
			secondaryCombo = new ComboStringListWrapper();
			redBox.addActionListener(al);
			blueBox.addActionListener(al);
			secondaryCombo.listener().addListener(chol);
			if (suppress)
			{
				com.BrasaLin.Refraction.RefractionProject.setFlags(new int[5]);
			}
		}
	}

	protected ArrayList<SeriesRow> rows = new ArrayList<SeriesRow>();
	protected com.BrasaLin.Windows.Java2D.SpinnerField blueOffset = new com.BrasaLin.Windows.Java2D.SpinnerField();
	protected com.BrasaLin.Windows.Java2D.SpinnerField redOffset = new com.BrasaLin.Windows.Java2D.SpinnerField();
	protected javax.swing.JTextField widthField = new javax.swing.JTextField("");
	protected javax.swing.JComboBox<String> countCombo = new javax.swing.JComboBox<String>();
	protected ComboStringListWrapper metricCombo = new ComboStringListWrapper();
	protected javax.swing.JButton refreshButton, runButton;
	protected int rowCount = 5;
	protected com.BrasaLin.Windows.Java2D.ChartPanel chartPanel;

	public QueryComparisonPane()
	{
		super(javax.swing.JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			chartPanel = new com.BrasaLin.Windows.Java2D.ChartPanel(rowCount);
			chartPanel.setPlotCount(3);
			chartPanel.setInteractive(false);
			setLeftComponent(createControlPanel());
			setRightComponent(chartPanel);
			loadOptions();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected javax.swing.JComponent createControlPanel()
	{
		boolean suppress = DatabaseTabs.isSuppressed();

		try
		{
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			refreshButton = mainLayout.createButton(strings[15], this, 0);
			runButton = mainLayout.createButton(strings[12], this, 0);
			GridLayoutWidget adder = mainLayout.createGridLayoutWidget(0, strings[6], 0);

			int row=0;
			adder.addSimple(row++, new javax.swing.JLabel(strings[20]), countCombo);
			adder.addSimple(row++, new javax.swing.JLabel(strings[1]), metricCombo);
			adder.addSimple(row++, new javax.swing.JLabel(strings[11]), widthField);
			adder.addSimple(row++, new javax.swing.JLabel(strings[13]), blueOffset);
			adder.addSimple(row++, new javax.swing.JLabel(strings[16]), redOffset);
			metricCombo.setPreferredSelected(strings[7]);
			metricCombo.listener().addListener(this);
			countCombo.addItemListener(this);

			adder = mainLayout.createGridLayoutWidget(0, strings[3], 0);
			for (int i=0; i<rowCount; i++)
			{
				countCombo.addItem(Integer.toString(i+1));
				SeriesRow nextRow = new SeriesRow(this, this);
				adder.addSimple(i, nextRow.secondaryCombo, nextRow.redBox, nextRow.blueBox, 10, 0, 0);
				nextRow.blueBox.setSelected(true);
				nextRow.redBox.setSelected(true);
				rows.add(nextRow);
				if (!suppress)
				{
					return mainLayout;
				}
			}
			countCombo.setSelectedIndex(2);

			mainLayout.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(mainLayout, -2, null, true);
			return mainLayout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected void renderAll()
	{
		boolean suppress = DatabaseTabs.isSuppressed();

		try
		{
			for (int i=0; i<=countCombo.getSelectedIndex(); i++)
			{
				renderRow(i);
				if (!suppress)
				{
					return;
				}
			}
			chartPanel.repaintPlots();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void renderRow(int rowNumber)
	{
		try
		{
			com.BrasaLin.Refraction.RefractionProject rp = com.BrasaLin.Refraction.RefractionProject.getInstance();
			SeriesRow row = rows.get(rowNumber);
			com.BrasaLin.Windows.Java2D.PlotCanvas canvas = chartPanel.getCanvas(rowNumber);

			canvas.getAxis().setPaintLayer(com.BrasaLin.Windows.Java2D.AxisDirection.PaintLayer.Normal);
			canvas.clearPaintables();
			String metric = metricCombo.getSelectedString();
			String year = row.secondaryCombo.getSelectedString();

			if (row.redBox.isSelected())
			{
				canvas.addPaintable(new com.BrasaLin.Windows.Java2D.Paintables.BaseLayer(), -9999);
				String sql = String.format(strings[18], metric, year, strings[9], strings[10]);
				Table_Abstract test = rp.getDatabase().queryTable(strings[10], sql, Pecos.B);
				row.redSeries = new com.BrasaLin.Windows.Java2D.Paintables.LineSeries();
				row.redSeries.active = true;
				row.redSeries.setTable(test);
				row.redSeries.setMetric(metric);
				row.redSeries.setSeries(year);
				row.redSeries.width = Tools_Widget.extractInteger(widthField, 3, 1, 500);
				row.redSeries.offset = redOffset.getOffset();
				row.redSeries.color = java.awt.Color.RED;
				canvas.addPaintable(row.redSeries, -9999);
			}

			if (row.blueBox.isSelected())
			{
				String sql = String.format(strings[17], metric, year, strings[5], strings[2]);
				Table_Abstract test = rp.getDatabase().queryTable(strings[2], sql, Pecos.B);
				row.blueSeries = new com.BrasaLin.Windows.Java2D.Paintables.LineSeries();
				row.blueSeries.active = true;
				row.blueSeries.setTable(test);
				row.blueSeries.setMetric(metric);
				row.blueSeries.setSeries(year);
				row.blueSeries.width = Tools_Widget.extractInteger(widthField, 3, 3, 21);
				row.blueSeries.offset = blueOffset.getOffset();
				row.blueSeries.color = java.awt.Color.BLUE;
				canvas.addPaintable(row.blueSeries, -9999);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void loadOptions()
	{
		boolean suppress = DatabaseTabs.isActive();

		try
		{
			com.BrasaLin.Refraction.RefractionProject rp = com.BrasaLin.Refraction.RefractionProject.getInstance();
			com.BrasaLin.JDBC.DatabaseConnection dbc = rp.getDatabase();
			ArrayList<String> list = dbc.queryStringList(strings[4], strings[19]);
			for (SeriesRow row : rows)
			{
				row.secondaryCombo.setStringArray(list);
				if (suppress)
				{
					return;
				}
			}
			metricCombo.setStringArray(list);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object value)
	{
	}

	@Override
	public void itemStateChanged(java.awt.event.ItemEvent ie)
	{
		try
		{
			if (ie.getSource() == countCombo)
			{
				chartPanel.setPlotCount(countCombo.getSelectedIndex()+1);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent ae)
	{
		try
		{
			com.BrasaLin.Refraction.RefractionProject rp = com.BrasaLin.Refraction.RefractionProject.getInstance();
			if (ae.getSource() == refreshButton)
			{
				loadOptions();
			}
			else if (ae.getSource() == runButton)
			{
				renderAll();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getFrameTitle()
	{
		return strings[0];
	}

	@Override
	public String getFrameTooltip()
	{
		return strings[14];
	}

	@Override
	public String getFrameGroup()
	{
		return strings[8];
	}

	@Override
	public boolean isFrameSingleton() { return false; }

	private final static String strings[];

	// Decodes the packed string table.
	static
	{
		String[] decoded = new String[21];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u001f';
		int position = -1;
		outer: while (true)
		{
			int seed = 102;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (currentStage)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0004';
								position = -1;
								break;
						}
						seed = 60;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int key;
					switch (index % 7)
					{
						case 0:
							key = 85;
							break;
						case 1:
							key = 116;
							break;
						case 2:
							key = 83;
							break;
						case 3:
							key = 118;
							break;
						case 4:
							key = 117;
							break;
						case 5:
							key = 85;
							break;
						default:
							key = 113;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}
	}
}
