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
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2;
import com.BrasaLin.Windows.Java2D.ChartCell;
import com.BrasaLin.Windows.Java2D.ChartPanel;
import com.BrasaLin.Windows.Java2D.ChartPlot;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class JdbcQueryPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, ApplicationFrame2
{
    protected class SeriesRow
    {
        public JCheckBox redCheck;
        public JCheckBox blueCheck;
        public ComboStringListWrapper seriesCombo;
        protected com.BrasaLin.Windows.Java2D.Paintables.Paintable redSeries;
        protected com.BrasaLin.Windows.Java2D.Paintables.Paintable blueSeries;
        private static final String[] checkBoxLabels;

        // decodes the check box labels
        static
        {
            String[] decoded = new String[2];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            char chunkLength = '\u0003';
            int pos = -1;

            while (true)
            {
                pos++;
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++)
                    chars[n] = (char) (chars[n] ^ (93 ^ new int[] { 52, 81, 117, 30, 92, 30, 63 }[n % 7]));
                decoded[count++] = new String(chars).intern();

                if ((pos += chunkLength) < dataLength)
                {
                    chunkLength = data.charAt(pos);
                    continue;
                }
                break;
            }
            checkBoxLabels = decoded;
        }

        public SeriesRow(ActionListener actionListener, GenericObjectListener.Listener listener)
        {
            redCheck = new JCheckBox(checkBoxLabels[0]);
            blueCheck = new JCheckBox(checkBoxLabels[1]);
            seriesCombo = new ComboStringListWrapper();

            // wire events
            redCheck.addActionListener(actionListener);
            blueCheck.addActionListener(actionListener);
            seriesCombo.listener().addListener(listener);
        }
    }

    protected ArrayList<SeriesRow> rows = new ArrayList<SeriesRow>();
    protected com.BrasaLin.Windows.Java2D.SeriesSource seriesSourceBlue = new com.BrasaLin.Windows.Java2D.SeriesSource();
    protected com.BrasaLin.Windows.Java2D.SeriesSource seriesSourceRed = new com.BrasaLin.Windows.Java2D.SeriesSource();
    protected JTextField widthField = new JTextField("");
    protected JComboBox<String> rowCombo = new JComboBox<String>();
    protected ComboStringListWrapper queryCombo = new ComboStringListWrapper();
    protected JButton loadButton;
    protected JButton plotButton;
    protected int rowCount = 5;
    protected ChartPanel chartPanel;

    public JdbcQueryPanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            chartPanel = new ChartPanel(rowCount);
            chartPanel.setColumnCount(3);
            chartPanel.setLegendVisible(false);
            setLeftComponent(buildControls());
            setRightComponent(chartPanel);
            reloadQueries();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    protected JComponent buildControls()
    {
        try
        {
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            loadButton = layout.createButton(strings[6], this, 0);
            plotButton = layout.createButton(strings[2], this, 0);

            GridLayoutWidget stats = layout.createGridLayoutWidget(0, strings[12], 0);
            int row = 0;
            stats.addSimple(row++, new JLabel(strings[15]), rowCombo);
            stats.addSimple(row++, new JLabel(strings[10]), queryCombo);

            stats.addSimple(row++, new JLabel(strings[11]), widthField);
            stats.addSimple(row++, new JLabel(strings[1]), seriesSourceBlue);
            stats.addSimple(row++, new JLabel(strings[8]), seriesSourceRed);

            queryCombo.setPreferredSelected(strings[0]);
            queryCombo.listener().addListener(this);
            rowCombo.addItemListener(this);

            GridLayoutWidget streams = layout.createGridLayoutWidget(0, strings[7], 0);
            int count = 0;
            for (int i = 0; i < rowCount; i++)
            {
                rowCombo.addItem(Integer.toString(i + 1));
                SeriesRow sr = new SeriesRow(this, this);
                
                streams.addSimple(count++, sr.seriesCombo, sr.redCheck, sr.blueCheck, 10, 0, 0);
                
                sr.blueCheck.setSelected(true);
                sr.redCheck.setSelected(true);
                rows.add(sr);
            }
            rowCombo.setSelectedIndex(2);

            layout.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

            return layout;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    protected void drawCharts()
    {
        try
        {
            for(int i=0;i<=rowCombo.getSelectedIndex();i++)
            	drawSeries(i);
            chartPanel.repaintAll();
            return;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    protected void drawSeries(int rowIndex)
    {
        try
        {
            RefractionModel2 model = RefractionModel2.getInstance();
            SeriesRow row = rows.get(rowIndex);
            ChartCell paintable = chartPanel.getPaintable(rowIndex);
            paintable.getChartPlot().setAxisDirection(ChartPlot.AxisDirection.Normal);
            paintable.refresh();
            String queryName = queryCombo.getSelectedString();
            String seriesName = row.seriesCombo.getSelectedString();

            // load red series.
            if (row.redCheck.isSelected() == true)
            {
                paintable.addPaintable(new com.BrasaLin.Windows.Java2D.Paintables.MarkerPaintable(), -9999);
                String sql = String.format(strings[5], queryName, seriesName, strings[9], strings[13]);
                Table_Abstract table = model.getDatabase().queryTable(strings[13], sql, Pecos.C);

                row.redSeries = new com.BrasaLin.Windows.Java2D.Paintables.Paintable();
                row.redSeries.visible = true;
                row.redSeries.setData(table);
                row.redSeries.setName(queryName);
                row.redSeries.setCategory(seriesName);
                row.redSeries.width = Tools_Widget.extractInteger(widthField, 3, 1, 500);
                row.redSeries.source = seriesSourceRed.getSelection();
                row.redSeries.color = Color.RED;
                paintable.addPaintable(row.redSeries, -9999);
            }
            if (row.blueCheck.isSelected() == true)
            {
                String query = String.format(strings[19], queryName, seriesName, strings[14], strings[18]);
                Table_Abstract table = model.getDatabase().queryTable(strings[18], query, Pecos.C);

                row.blueSeries = new com.BrasaLin.Windows.Java2D.Paintables.Paintable();
                row.blueSeries.visible = true;
                row.blueSeries.setData(table);
                row.blueSeries.setName(queryName);
                row.blueSeries.setCategory(seriesName);
                row.blueSeries.width = Tools_Widget.extractInteger(widthField, 3, 3, 21);
                row.blueSeries.source = seriesSourceBlue.getSelection();
                row.blueSeries.color = Color.BLUE;
                paintable.addPaintable(row.blueSeries, -9999);
            }
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    protected void reloadQueries()
    {
        try
        {
            RefractionModel2 model = RefractionModel2.getInstance();
            DatabaseConnection db = model.getDatabase();
            ArrayList<String> queries = db.fetchStrings(strings[4], strings[3]);
            for (SeriesRow row : rows)
                row.seriesCombo.setStringArray(queries);

            queryCombo.setStringArray(queries);
            return;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void handleGenericObjectListener(Object sender, Object userObject)
    {
    }
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if(e.getSource() == rowCombo)
                chartPanel.setColumnCount(rowCombo.getSelectedIndex() + 1);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            RefractionModel2.getInstance();

            // reload queries.
            if (ev.getSource() == loadButton)
            {
            	reloadQueries();
                return;
            }

            // plot selected queries
            if (ev.getSource() == plotButton)
            {
                drawCharts();
                return;
            }
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

	@Override
    public String getTitle()
	{
	    return strings[17];
	}

	@Override
    public String getDescription()
	{
	    return strings[16];
	}

	@Override
    public String getCategory()
	{
	    return strings[20];
	}

	@Override
    public boolean isCacheable()
	{
	    return false;
	}
    private static final String[] strings;

    // decodes the string table; the second part uses another salt
    static
    {
        String[] decoded = new String[21];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u000b';
        int pos = -1;
        int salt = 64;
        boolean secondPart = false;

        while (true)
        {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++)
                chars[n] = (char) (chars[n] ^ (salt ^ new int[] { 12, 34, 106, 35, 13, 85, 106 }[n % 7]));
            decoded[count++] = new String(chars).intern();

            if ((pos += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart)
                break;

            data = "";
            dataLength = data.length();
            chunkLength = '\u0019';
            pos = -1;
            salt = 32;
            secondPart = true;
        }
        strings = decoded;
    }

}
