/*
 * Stacks up to a fixed number of profile plots vertically, showing the first few and giving each
 * an equal slice of the panel's height. The constructor builds parallel lists of profile lines,
 * plot composites and axis-line paintables that share the same index. Because the layout is null,
 * placeWidgets sets every bound by hand, and it reruns on resize and whenever the visible count
 * changes.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JPanel;

public class StackedComposites extends JPanel implements ComponentListener
{
	public int m_numVisible = 1;
	public ArrayList<ModelProfileLine> ProfileList = new ArrayList<>();
	public ArrayList<Java2D_SimpleComposite> PlotList = new ArrayList<>();
	public ArrayList<Java2D_Paintable_AxisLines> LineList = new ArrayList<>();

	public StackedComposites(int max) {
		try {
			setLayout(null);

			for (int n = 0; n < max; n++) {
				ModelProfileLine pl = new ModelProfileLine(null);
				pl.LineIndex = n;

				Java2D_SimpleComposite w = new Java2D_SimpleComposite(false);
				LineList.add( new Java2D_Paintable_AxisLines() );

				w.mainWidget().addPaintable(pl, DelayTimeModelProfileWidget.ProfileLine.PlotProfile);

				Java2D_Paintable_AxisLines lines = LineList.get(n);
				w.mainWidget().addPaintable(lines, -9999);

				// Plots 0 to 4 get red, blue, magenta, yellow and cyan; any further plot is black,
				// and its vertical axis uses a lightened version of the same colour.
				Color c = Color.BLACK;
				if (n == 0) c = Color.RED;
				if (n == 1) c = Color.BLUE;
				if (n == 2) c = Color.MAGENTA;
				if (n == 3) c = Color.YELLOW;
				if (n == 4) c = Color.CYAN;

				pl.ProfileLineColor = c;
				Color axisColor = Tools_GraphicalObjectLibrary.lighten(c);
				w.setVerticalAxisColor(axisColor);

				PlotList.add(w);
				ProfileList.add(pl);


				add(w);
			}

			addComponentListener(this);
			placeWidgets();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void setLinesVisible(boolean vis) {
		try {
			for (int n=0; n<LineList.size(); n++) {
				LineList.get(n).DrawHorizontalLines = vis;
				PlotList.get(n).mainWidget().mooz();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		try {
			placeWidgets();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}


	public void placeWidgets() {
		try {
			int width = getSize().width;
			int height = getSize().height;

			// Clamped to between 1 and the number of plots, so setNumVisible(10) with five plots
			// shows five. With no plots the upper clamp gives 0 and the division below throws,
			// which ExceptionMonitor records.
			m_numVisible = Math.max(1, m_numVisible);
			m_numVisible = Math.min(m_numVisible, PlotList.size());

			// Integer division: height 601 with 3 visible gives 200 pixels each at tops 0, 200 and
			// 400, leaving one pixel unused at the bottom.
			int pixPer = height / m_numVisible;

			for (int n = 0; n < PlotList.size(); n++) {
				PlotList.get(n).setVisible(n < m_numVisible);
			}
			int top = 0;
			for (int n = 0; n < m_numVisible; n++) {
				PlotList.get(n).setBounds(0, top, width, pixPer);
				top += pixPer;
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void setNumVisible(int num) {
		try {
			m_numVisible = num;
			placeWidgets();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
}
