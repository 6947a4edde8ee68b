/*
 * Builds a single-trace analysis pane. The left card widget holds a trace selector with a
 * clickable basemap, an interactive sequence editor and display options; the right side plots one
 * ensemble. A location is entered by typing with Enter, by the load button or by a basemap click.
 * It is loaded from the controller into m_inputEnsemble, marked on the basemap and processed.
 * Processing always runs on a clone, so a sequence edit reprocesses the same loaded trace without
 * reloading it.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Volume.VolumeStackController;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_EnsembleCdpOverlay;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Analysis of a single trace of a volume stack. The trace is chosen by inline and crossline (3D)
 * or CDP (2D), typed in or picked on the basemap, then run through an interactive processing
 * sequence and shown on its own.
 */
public class VolumeStack_SingleTraceAnalysisWidget extends JSplitPane
	implements ActionListener, GenericObjectListener.Listener
{
	protected VolumeStackController m_controller;
	protected BitmapCardWidget m_cardWidget = new BitmapCardWidget();
	protected Sequence_MainWidget m_sequenceWidget;
	protected EnsembleWorker_Sequence m_sequence;
	protected Java2D_EnsembleDisplayOptionsWidget m_displayOptionsWidget;
	protected Java2D_VertStackedEnsembleDisplayWidget m_widget;

	protected Java2D_SimpleComposite m_basemap;
	protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
	/**
	 * m_ensemble stays null until a trace is loaded, and reloadMap uses that to decide whether to
	 * draw the overlay.
	 */
	protected Java2D_Paintable_EnsembleCdpOverlay m_overlay = new Java2D_Paintable_EnsembleCdpOverlay();

	/**
	 * Inline in 3D, CDP in 2D.
	 */
	protected JTextField m_firstText = new JTextField("0");
	/**
	 * Crossline, used in 3D only.
	 */
	protected JTextField m_secondText = new JTextField("0");
	protected JButton m_loadButton;
	protected JLabel m_label = new JLabel(" ");

	protected Ensemble m_inputEnsemble = new Ensemble();
	/**
	 * Null until the first processTrace; it holds only the latest sequence output.
	 */
	protected Ensemble m_outputEnsemble = null;

	public VolumeStack_SingleTraceAnalysisWidget(VolumeStackController controller)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			m_controller = controller;

			// The display options widget is created in createLeft, before the plot that uses it.
			setLeftComponent(createLeft());
			setRightComponent(createRight());

			// Draws the grid without an overlay, since no trace is loaded yet, and binds the click
			// consumer.
			reloadMap();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent createLeft()
	{
		try
		{
			m_sequenceWidget = new Sequence_MainWidget("VolumeStack_SingleTrace", EnsembleWorker_Sequence.SequenceType.Interactive);
			m_sequence = m_sequenceWidget.sequence();
			m_sequence.addListener(this);

			m_displayOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");

			m_cardWidget.addComponent(BitmapEnum.Basemap, createTraceSelector(), "Trace selection");
			m_cardWidget.addComponent(BitmapEnum.Sequence, m_sequenceWidget, "Ensemble processing sequence");
			m_cardWidget.addComponent(BitmapEnum.Wiggle, m_displayOptionsWidget, "Trace display options");
			m_cardWidget.setPreferredSize(new Dimension(300, 500));
			return m_cardWidget;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	protected JComponent createTraceSelector()
	{
		try
		{
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			boolean is3D = m_controller.is3D();
			GridLayoutWidget grid = main.createGridLayoutWidget(0, "Trace location", 0);
			int row = 0;
			// The first field serves as inline or CDP, so one load path covers both geometries;
			// the crossline row is added only in 3D.
			grid.addSimple(row++, new JLabel(is3D ? "Inline" : "CDP"), m_firstText);
			if (is3D)
				grid.addSimple(row++, new JLabel("Crossline"), m_secondText);
			// Enter in either field loads the trace just as the button does.
			m_firstText.addActionListener(this);
			m_secondText.addActionListener(this);
			m_loadButton = main.createButton("Load trace", this, 0);

			m_label.setForeground(Color.blue);
			main.addComponent(m_label, 0);

			// A click on the map selects the trace nearest to the clicked point.
			m_basemap = new Java2D_SimpleComposite(false);
			m_basemap.setAxesVisible(false, false);
			m_basemap.setColorScaleVisible(false);
			main.addComponent(m_basemap, 10);
			// The consumer is bound to the canvas in reloadMap, not here.
			m_leftClickUEC.addListener(this);

			Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
			main.setPreferredSize(new Dimension(300, 1200));
			main.setMaximumSize(new Dimension(300, 1200));
			return main;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	protected JComponent createRight()
	{
		try
		{
			m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1);
			m_widget.HeaderTextRowCount = 0;
			m_widget.setPlotBorder(true, Color.BLACK, 2);
			m_widget.setEnsembleDisplayOptionsWidget(m_displayOptionsWidget);
			return m_widget;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	protected void reloadMap()
	{
		try
		{
			Java2D_Widget w = m_basemap.mainWidget();
			w.clearPaintableList();
			// Clearing the event consumers is why the click consumer is added again on every
			// rebuild.
			w.clearEventConsumerList();

			w.addPaintable(m_controller.grid(), -9999);
			// The overlay marks the loaded trace and is skipped until one is loaded.
			if (m_overlay.m_ensemble != null)
				w.addPaintable(m_overlay, -9999);

			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.addEventConsumer(m_leftClickUEC);
			w.forceImageRepaint();
			w.mooz();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reads the location from the text fields and loads that trace, headers and data.
	 */
	protected void loadTrace()
	{
		try
		{
			// Cleared first so that a message from the previous load does not linger.
			m_label.setText(" ");
			// Both coordinates are read with 0 as the fallback and a bound of ±100000000.
			int first = Tools_Widget.extractInteger(m_firstText, 0, -100000000, 100000000);
			if (m_controller.is3D())
			{
				int second = Tools_Widget.extractInteger(m_secondText, 0, -100000000, 100000000);
				m_controller.ensemble_InlineCrossline(m_inputEnsemble, first, second, true);
			}
			else
				m_controller.ensemble_CDP(m_inputEnsemble, first, true);

			if (m_inputEnsemble.traceCount() < 1)
				m_label.setText("No trace at this location");

			// The overlay is set even when no trace was found at the location.
			m_overlay.m_ensemble = m_inputEnsemble;
			reloadMap();
			// true resets the plot view for the new trace.
			processTrace(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Runs the sequence on a copy, so the loaded trace stays unmodified.
	 */
	protected void processTrace(boolean resetView)
	{
		try
		{
			// Parameters are read from the editor widgets before each run, so current edits take
			// effect.
			m_sequence.getParametersFromWidgets();
			m_outputEnsemble = m_sequence.work(m_inputEnsemble.clone());

			m_widget.setEnsemble(0, m_outputEnsemble);
			// resetView false keeps the user's zoom after a sequence edit.
			if (resetView)
			{
				m_widget.clearAndLoadWigglePaintables();
				m_widget.unzoom();
			}
			else
				m_widget.repaintAll();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Fills the text fields from a map position: the nearest inline and crossline in 3D, the
	 * nearest CDP in 2D.
	 */
	protected void selectFromMap(double x, double y)
	{
		try
		{
			if (m_controller.is3D())
			{
				m_firstText.setText(Integer.toString(m_controller.grid().getInline(x, y)));
				m_secondText.setText(Integer.toString(m_controller.grid().getCrossline(x, y)));
			}
			else
				m_firstText.setText(Integer.toString(m_controller.getNearestCDP(x, y)));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_leftClickUEC)
			{
				// The fields are filled before loading, so they always show the location that was
				// loaded.
				selectFromMap(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);
				loadTrace();
				return;
			}

			if (sender != m_sequence) return;
			// Only sequence events flagged as modified trigger reprocessing.
			if (!m_sequence.MessageData.SequenceModified) return;
			processTrace(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Actions from any other source are ignored.
			if (e.getSource() == m_loadButton || e.getSource() == m_firstText || e.getSource() == m_secondText)
				loadTrace();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
