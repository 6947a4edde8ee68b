/*
 * Builds a chart with a 30-slot DataBuffer and a PlotController tied to both. The constructor
 * clamps the requested size and connects them. refresh makes the controller update, widens its x
 * and y ranges, sets them as axis limits on an inverted chart, and then redraws. Any exception in
 * either step is passed to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.ChartPlot;
import com.BrasaLin.Windows.Java2D.DataBuffer;
import com.BrasaLin.Windows.Java2D.PlotController;
import com.BrasaLin.Windows.Java2D.PlotOptions;

public class EnsembleChart
{
    public PlotOptions options = new PlotOptions();

    public DataBuffer buffer = new DataBuffer(30);

    public PlotController plotController;
    
    public ChartPlot chart = new ChartPlot();
    
    public EnsembleChart(int width, int height)
    {
        try
        {
            // Each dimension is held to 300..2000, so a request of 2500 by 120 becomes 2000 by
            // 300.
            width = Math.max(300, Math.min(width, 2000));
            height = Math.max(300, Math.min(height, 2000));
            
            chart.setPlotSize(width, height);
            
            plotController = new PlotController(chart, buffer);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void refresh()
    {
        try
        {
        	plotController.recalculate = true;
        	plotController.update();

            // The ranges are read only after update, so the new limits follow the data it has just
            // processed.
            Range_Double rx = plotController.getXRange();
            Range_Double ry = plotController.getYRange();
            rx.addPercentBuffer(1);
            ry.addPercentBuffer(2);

            chart.setAxisDirection(ChartPlot.AxisDirection.Inverted);
            chart.setXLimits(rx.rangeMin(), rx.rangeMax()); // x-axis limits
            chart.setYLimits(ry.rangeMin(), ry.rangeMax()); // y-axis limits

            chart.redraw(); // redraw

            plotController.refreshView();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
