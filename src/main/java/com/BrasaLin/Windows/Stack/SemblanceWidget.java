/*
 * Lays out and drives a Swing panel showing a velocity semblance plot beside an offset gather and
 * an NMO-corrected copy of it, all sharing one time axis and one color map. setEnsemble stores a
 * gather and inserts it into the StackGizmo that the Semblance was built on. computeSemblance then
 * fills the semblance and calls prepareNMO, which flattens a copy of the gather with velocities
 * taken from the selected velocity location. clearAndLoadPaintables attaches the painters to the
 * three plots, and unzoom fits their world ranges. Mouse moves over the semblance plot steer a
 * moveout curve on the gather, and left clicks edit velocity picks and rebuild the NMO gather.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Stack.Semblance;
import com.BrasaLin.Stack.StackGizmo;
import com.BrasaLin.Stack.VelocityLocation;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Stack.VelocityManager;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_HorizontalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Color;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Wiggles;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_MoveoutOverlay;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Listens to its own child widgets, the color composite, its mouse consumers, the options widget
 * and the velocity manager, and routes each callback by comparing the sender against its fields.
 */
public class SemblanceWidget extends JPanel implements ComponentListener, Java2D_Widget.Listener, Java2D_HorizontalColorCompositeWidget.Listener, GenericObjectListener.Listener, VelocityManager.Listener
{
	/**
	 * Shared time axis for all three plots. Only the semblance widget's transform sets its range,
	 * in handleJava2DWidgetPaintEvent.
	 */
	protected Java2D_YAxisWidget m_timeAxis;

	protected Java2D_Widget m_semblanceWidget;
	protected Java2D_XAxisWidget m_semblanceAxis;

	protected Java2D_Widget m_gatherWidget;
	protected Java2D_XAxisWidget m_gatherAxis;
	
	/**
	 * The gather is shown by default and the NMO plot is hidden. Change either through its setter
	 * so that the layout is redone.
	 */
	protected boolean m_gatherVisible = true;

	protected Java2D_Widget m_nmoWidget;
	protected Java2D_XAxisWidget m_nmoAxis;

	protected boolean m_nmoVisible = false;
	
	/**
	 * Its color array wrapper is handed to all three Java2D_Widget instances in the constructor.
	 */
	protected Java2D_HorizontalColorCompositeWidget m_horizontalColorWidget = null;
	
	public void setGatherVisible(boolean v)
	{
		m_gatherVisible = v;
		placeWidgets();
	}
	/**
	 * Turning the NMO plot on only lays it out. prepareNMO returns early while it is hidden, so
	 * its content appears after the next computeSemblance or pick.
	 */
	public void setNmoVisible(boolean v)
	{
		m_nmoVisible = v;
		placeWidgets();
	}	

	protected GenericObjectListener m_listener = new GenericObjectListener();
	public GenericObjectListener listener() { return m_listener; }
	
	protected Java2D_EnsembleDisplayOptionsWidget m_optionsWidget = null;
	
	protected Ensemble m_ensemble;
	/**
	 * Draws the raw gather as wiggles. It gets its ensemble only in prepWiggleOptions.
	 */
	protected Java2D_Paintable_Ensemble_Wiggles m_wigglePainter = new Java2D_Paintable_Ensemble_Wiggles();
	/**
	 * Moveout curve drawn over the gather. Its time and velocity come from the cursor position
	 * over the semblance plot.
	 */
	protected Java2D_Paintable_MoveoutOverlay m_moveoutOverlay = new Java2D_Paintable_MoveoutOverlay();
	/**
	 * Moveout-corrected copy rebuilt by each prepareNMO, so m_ensemble itself is never corrected.
	 */
	protected Ensemble m_ensembleNMO;
	protected Java2D_Paintable_Ensemble_Color m_colorPainter = new Java2D_Paintable_Ensemble_Color();
	protected Java2D_Paintable_AxisLines m_nmoAxisLines = new Java2D_Paintable_AxisLines();

	/**
	 * Rebuilt from scratch on every unzoom.
	 */
	protected Range_Double m_rangeOffset = new Range_Double();
	protected Range_Double m_rangeTime = new Range_Double();
	protected Range_Double m_rangeVelocity = new Range_Double();

	/**
	 * Both consumers are attached only to the semblance widget, and both report back through
	 * handleGenericObjectListener.
	 */
	protected Java2D_UserEventConsumer_MouseMove m_mouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
	protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
	
	/**
	 * Key used to look up the velocity field in the velocity manager. Picking, NMO and paintable
	 * loading all depend on it.
	 */
	protected String m_velocityName;
	public void setVelocityName(String velName)
	{
		m_velocityName = velName;
	}
	
	protected VelocityManager m_velManager;

	protected Semblance m_semblance;
	public Semblance getSemblance() { return m_semblance; }
	
	/**
	 * Shared with m_semblance, which is constructed on it. Gathers inserted here feed the
	 * semblance, and applyMoveout on it produces the NMO gather.
	 */
	protected StackGizmo m_stackGizmo = new StackGizmo();
	public StackGizmo getStackGizmo() { return m_stackGizmo; }
	
	@Override
	public void handleVelocityManager(String name, VelocityManager.Message message) 
	{
	}

	/**
	 * Builds the NMO gather. The raw ensemble is copied, the selected velocity function is
	 * interpolated onto the semblance's own time sampling, moveout is applied to the copy, and the
	 * result is sorted on the Trace table's Offset column before it is painted. The paintable list
	 * is cleared first. When the velocity field, its selected location or the interpolated
	 * velocities are missing, the method returns with no paintables and without forcing a repaint.
	 */
	public void prepareNMO()
	{
		try
		{
			// While the NMO plot is hidden nothing is touched, not even its paintable list.
			if (m_nmoVisible == false)
				return;
			
			m_nmoWidget.clearPaintableList();
			// With no gather the plot is blanked at once.
			if (m_ensemble == null)
			{
				m_nmoWidget.forceImageRepaint();
				m_nmoWidget.repaint();
				return;
			}
	
			m_ensembleNMO = new Ensemble();
			m_ensemble.copyToOtherEnsemble(m_ensembleNMO);
			
			VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(m_velocityName);
			if (velField == null)
				return;
			if (velField.SelectedLocation == null)
				return;
			
			// Interpolating on the semblance grid (start t0, step digi, numTimes samples) keeps
			// the velocities aligned with the semblance samples.
			float t0 = (float)m_semblance.minTime();
			float digi = m_semblance.digi();
			int numTimes = m_semblance.numTimes();
			velField.SelectedLocation.setRequestedInterp(t0, digi, numTimes);
			float[] velocity = velField.SelectedLocation.getInterpolatedVelocity();
			if (velocity == null)
				return;
			
			m_stackGizmo.applyMoveout(m_ensembleNMO, velocity, t0, digi, 80.0);
			m_ensembleNMO.sortDouble(0, "Trace", "Offset");
			m_colorPainter.setEnsemble(m_ensembleNMO);
			
			m_nmoWidget.addPaintable(m_colorPainter, -999);
			
			m_nmoWidget.addPaintable(m_nmoAxisLines, -9999);
	
			m_nmoWidget.forceImageRepaint();
			m_nmoWidget.repaint();
			
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Registers with the project's velocity manager singleton and passes the caller's listener to
	 * m_listener. The null layout means every child is positioned by placeWidgets.
	 */
	public SemblanceWidget(GenericObjectListener.Listener listener)
	{
		super();

		try
		{
		
			m_velManager = RefractionStaticsProject.singleton().getVelocityManager();
			m_velManager.addListener(this);
			m_listener.addListener(listener);
			
			m_semblance = new Semblance(m_stackGizmo);
			
			setLayout(null);

			m_horizontalColorWidget = new Java2D_HorizontalColorCompositeWidget(this);
			Java2D_ColorArrayWrapper colorWrapper = m_horizontalColorWidget.getColorArrayWrapper();
			int numColors = colorWrapper.colorCount();
			// Builds a black-blue-red-yellow ramp with anchors at 0, a third, two thirds and the
			// last index, filling the gaps between them. With 256 colors, third is 85, so the
			// anchors are 0, 85, 170 and 255.
			int third = numColors / 3;

			colorWrapper.setColor(0, Color.black);
			colorWrapper.setColor(third, Color.blue);
			colorWrapper.setColor(2 * third, Color.red);
			colorWrapper.setColor(numColors - 1, Color.yellow);

			colorWrapper.interpolateColors(0, third);
			colorWrapper.interpolateColors(third, 2 * third);
			colorWrapper.interpolateColors(2 * third, numColors - 1);
			
			add(m_horizontalColorWidget);

			m_timeAxis = new Java2D_YAxisWidget();
			m_semblanceAxis = new Java2D_XAxisWidget();
			m_semblanceAxis.setTitle("Velocity");
			m_gatherAxis = new Java2D_XAxisWidget();
			m_gatherAxis.setTitle("Offset");
			m_nmoAxis = new Java2D_XAxisWidget();

			// All three plots share one color wrapper, so edits to the composite apply to each of
			// them.
			m_semblanceWidget = new Java2D_Widget(colorWrapper);
			m_gatherWidget = new Java2D_Widget(colorWrapper);
			m_nmoWidget = new Java2D_Widget(colorWrapper);

			m_semblanceWidget.addListener(this);
			m_gatherWidget.addListener(this);
			m_nmoWidget.addListener(this);

			addComponentListener(this);
			
			add(m_horizontalColorWidget);
			add(m_timeAxis);
			add(m_semblanceAxis);
			add(m_gatherAxis);
			add(m_nmoAxis);
			
			add(m_semblanceWidget);
			add(m_gatherWidget);
			add(m_nmoWidget);

			// Clicks and moves come back to this panel as GenericObjectListener callbacks.
			m_mouseMoveUEC.addListener(this);
			m_leftClickUEC.addListener(this);
			
			loadSemblanceUEC();
			
			// A newly built panel has zero size, so this call returns at the width check. The real
			// layout happens in componentResized.
			placeWidgets();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * The list is cleared first so that repeated calls do not register the consumers twice.
	 */
	protected void loadSemblanceUEC()
	{
		try
		{
			m_semblanceWidget.clearEventConsumerList();
			m_semblanceWidget.addEventConsumer(m_mouseMoveUEC);
			m_semblanceWidget.addEventConsumer(m_leftClickUEC);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Reloads every plot's paintables from current state. Gather painters are added only once
	 * prepWiggleOptions has given the wiggle painter an ensemble, and the NMO painters only once a
	 * prepareNMO has set the color painter. The semblance itself is always added, plus the
	 * selected velocity location drawn with its Semblance plot type.
	 */
	public void clearAndLoadPaintables() 
	{
		try
		{
			m_semblanceWidget.clearPaintableList();
			m_gatherWidget.clearPaintableList();
			m_nmoWidget.clearPaintableList();
			
			if (m_wigglePainter.ensemble() != null)
			{
				m_gatherWidget.addPaintable(m_wigglePainter, -9999);
				m_gatherWidget.addPaintable(m_moveoutOverlay, -9999);
			}

			if (m_colorPainter.ensemble() != null)
			{
				m_nmoWidget.addPaintable(m_colorPainter, -9999);

				m_nmoAxisLines.HorizontalLineSpacing = 25;
				m_nmoAxisLines.HorizontalLineColor = Color.GRAY;
				m_nmoWidget.addPaintable(m_nmoAxisLines, -9999);
			}
			
			m_semblanceWidget.addPaintable(m_semblance, -9999);
			
			VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(m_velocityName);
			if (velField.SelectedLocation != null)
				m_semblanceWidget.addPaintable(velField.SelectedLocation, VelocityLocation.PlotType.Semblance.ordinal());
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected double m_minOffset = 0;
	protected double m_maxOffset = 10000;
	/**
	 * Clamps the gather's X extent. Negative minima become 0, and the maximum is kept at least 10
	 * above the minimum, so (-50, 5) becomes 0 to 10. It takes effect only on the next unzoom.
	 */
	public void setOffsetRange(double min, double max)
	{
		try
		{
			m_minOffset = Math.max(0, min);
			m_maxOffset = Math.max(m_minOffset + 10, max);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Fits every plot to its full data. Time comes from the semblance's time span and velocity
	 * from its velocity span, and the offset range always includes 0. Each valid range gets a 1
	 * percent buffer.
	 */
	public void unzoom() 
	{
		try
		{
			m_rangeVelocity.clearRange();
			m_rangeTime.clearRange();
			m_rangeOffset.clearRange();

			m_gatherWidget.recomputeAllRanges();
			m_rangeOffset.expandRange(m_gatherWidget.rangeX());
			m_rangeOffset.expandRange(0);
			
			m_rangeTime.expandRange(m_semblance.minTime());
			m_rangeTime.expandRange(m_semblance.maxTime());

			m_rangeVelocity.expandRange(m_semblance.minVel());
			m_rangeVelocity.expandRange(m_semblance.maxVel());
			
			if (m_rangeTime.rangeValid() == true)
				m_rangeTime.addPercentBuffer(1);
			if (m_rangeVelocity.rangeValid() == true)
				m_rangeVelocity.addPercentBuffer(1);
			
			if (m_rangeOffset.rangeValid() == true)
				m_rangeOffset.addPercentBuffer(1);
			
			// The semblance, gather and NMO plots all use m_rangeTime for Y, so their rows line up
			// with the single time axis.
			if (m_rangeVelocity.rangeValid() && m_rangeTime.rangeValid())
			{
				m_semblanceWidget.transform().setTechnique(Java2D_Transform.Technique.Inverted);
				m_semblanceWidget.transform().setDesiredWorldX(m_rangeVelocity.rangeMin(), m_rangeVelocity.rangeMax());
				m_semblanceWidget.transform().setDesiredWorldY(m_rangeTime.rangeMin(), m_rangeTime.rangeMax());
				m_semblanceWidget.transform().computeTransform();
				m_semblanceWidget.repaint();
			}
			
			// m_rangeOffset only decides whether the gather is refit. Its X extent comes from
			// setOffsetRange.
			if (m_rangeOffset.rangeValid() && m_rangeTime.rangeValid())
			{
				m_gatherWidget.transform().setTechnique(Java2D_Transform.Technique.Inverted);
				m_gatherWidget.transform().setDesiredWorldX(m_minOffset, m_maxOffset);
				m_gatherWidget.transform().setDesiredWorldY(m_rangeTime.rangeMin(), m_rangeTime.rangeMax());
				m_gatherWidget.transform().computeTransform();
				m_gatherWidget.repaint();
			}
			if (m_rangeTime.rangeValid() && m_ensembleNMO != null)
			{
				m_nmoWidget.transform().setTechnique(Java2D_Transform.Technique.Inverted);
				// X spans trace counts rather than offsets. For example, 48 traces gives 0 to 49.
				m_nmoWidget.transform().setDesiredWorldX(0, m_ensembleNMO.traceCount() + 1);
				m_nmoWidget.transform().setDesiredWorldY(m_rangeTime.rangeMin(), m_rangeTime.rangeMax());
				m_nmoWidget.transform().computeTransform();
				m_nmoWidget.repaint();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * The semblance is computed before prepareNMO, and the stretch-mute percent is then copied so
	 * that the gather overlay matches the semblance settings.
	 */
	public void computeSemblance()
	{
		try
		{
			m_semblance.computeSemblance(100, 10);
			prepareNMO();
			m_moveoutOverlay.StretchMutePercent = m_semblance.getStretchMutePercent();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Does nothing until an options widget is set. Otherwise it points the wiggle painter at the
	 * current gather, plots it against the Trace table's Offset column and lets the options widget
	 * apply its display settings.
	 */
	protected void prepWiggleOptions()
	{
		try
		{
			if (m_optionsWidget == null)
				return;
			
			m_wigglePainter.setEnsemble(m_ensemble);
			m_wigglePainter.setAxisTableColumn("Trace", "Offset");
			m_wigglePainter.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
			m_optionsWidget.prepPainter(m_wigglePainter);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Subscribing means each later option change reaches handleGenericObjectListener, which
	 * reapplies the options and repaints the gather.
	 */
	public void setEnsembleDisplayOptionsWidget(Java2D_EnsembleDisplayOptionsWidget w)
	{
		try
		{
			m_optionsWidget = w;
			m_optionsWidget.listener().addListener(this);
			prepWiggleOptions();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * A null gather clears and repaints all three plots. A non-null one is inserted into the stack
	 * gizmo and handed to the wiggle painter. Semblance, NMO, paintables and zoom are not
	 * refreshed here.
	 */
	public void setEnsemble(Ensemble e)
	{
		try
		{
			m_ensemble = e;

			if (m_ensemble == null)
			{
				m_semblanceWidget.clearPaintableList();
				m_gatherWidget.clearPaintableList();
				m_nmoWidget.clearPaintableList();
				m_semblanceWidget.forceImageRepaint();
				m_gatherWidget.forceImageRepaint();
				m_nmoWidget.forceImageRepaint();
				m_semblanceWidget.repaint();
				m_gatherWidget.repaint();
				m_nmoWidget.repaint();
				return;
			}

			if (m_ensemble != null)
				m_stackGizmo.insertEnsemble(m_ensemble, false);

			prepWiggleOptions();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * A left click with Control held deletes the pick at the click's pixel Y, and a click without
	 * it adds a pick at pixel X and Y. Either way the velocity version is then marked modified and
	 * the NMO gather rebuilt. A mouse move copies the semblance plot's world Y and X into the
	 * overlay's time and velocity. After either branch, control falls through to the options check
	 * and returns there.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_leftClickUEC)
			{
				VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(m_velocityName);
				
				if (velField.SelectedLocation != null)
				{
					if (m_leftClickUEC.ControlDown)
						velField.SelectedLocation.deletePick_SemblancePlot(m_leftClickUEC.PixelY);
					else
						velField.SelectedLocation.addPick_SemblancePlot(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY);
					m_semblanceWidget.repaint();
					m_velManager.versionModified(m_velocityName);
					
					prepareNMO();
				}
			}
			
			if (sender == m_mouseMoveUEC)
			{
				m_moveoutOverlay.Time0 = m_mouseMoveUEC.WorldY;
				m_moveoutOverlay.Velocity = m_mouseMoveUEC.WorldX;
				m_gatherWidget.repaint();
			}
				
			if (sender != m_optionsWidget)
				return;
			
			prepWiggleOptions();
			m_gatherWidget.repaint();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Only the semblance image is forced to rebuild on a color map change.
	 */
	@Override
	public void horizontalColorMapCompositeChanged(Object sender) 
	{
		try
		{
			m_semblanceWidget.forceImageRepaint();
			m_semblanceWidget.repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Keeps the axes in step with each plot's actual transform after painting. The time axis
	 * follows only the semblance plot and relies on unzoom giving all plots the same time range.
	 */
	@Override
	public void handleJava2DWidgetPaintEvent(Java2D_Widget widget, boolean imagePainted) 
	{
		try
		{
			if (widget == m_semblanceWidget)
			{
				m_semblanceAxis.setRange(m_semblanceWidget.transform().actualLeft(), m_semblanceWidget.transform().actualRight());
				m_timeAxis.setRange(m_semblanceWidget.transform().actualTop(), m_semblanceWidget.transform().actualBottom());
				return;
			}
			
			if (widget == m_nmoWidget)
			{
				m_nmoAxis.setRange(m_nmoWidget.transform().actualLeft(), m_nmoWidget.transform().actualRight());
				return;
			}
			
			if (widget != m_gatherWidget)
				return;
			
			m_gatherAxis.setRange(m_gatherWidget.transform().actualLeft(), m_gatherWidget.transform().actualRight());
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Lays children out left to right: the time axis, then the plots, split by weight with 8-pixel
	 * gaps, and the color bar under the semblance plot only. For a width of 1000, totalPixels is
	 * 930. The default weights 2/3/3 give 232, 348 and 348 pixels, starting at x = 54, 294 and
	 * 650.
	 */
	public void placeWidgets()
	{
		try
		{
			int width = this.getSize().width;
			int height = this.getSize().height;
			
			int horzAxisHeight = 34;
			int vertAxisWidth = 54;
			int scrollWidth = 18;
			int scrollHeight = 18;
			int horzColorHeight = 80;
			
			int weightSemb = 2;
			int weightGather = 3;
			int weightNMO = 3;
			
			if (m_gatherVisible == false && m_nmoVisible == true)
			{
				weightSemb = 2;
				weightGather = 0;
				weightNMO = 5;
			}
			if (m_gatherVisible == true && m_nmoVisible == false)
			{
				weightSemb = 2;
				weightGather = 4;
				weightNMO = 0;
			}
			
			int totalWeight = weightGather + weightNMO + weightSemb; 
			int buffer = 8;
			
			int totalPixels = width - vertAxisWidth - 2 * buffer;
			// When there is too little room the method returns and keeps the previous bounds.
			if (totalPixels < 100)
				return;
			
			int mainHeight = height - horzAxisHeight - horzColorHeight;
			if (mainHeight < 10)
				return;
			
			
			int left = 0;

			m_timeAxis.setBounds(left, horzAxisHeight, vertAxisWidth, mainHeight);
			
			left += vertAxisWidth;
			
			int pixForSemb = (int) ((double)totalPixels * weightSemb / totalWeight);
			
			m_semblanceAxis.setBounds(left, 0, pixForSemb, horzAxisHeight);
			m_semblanceWidget.setBounds(left, horzAxisHeight, pixForSemb, mainHeight);
			m_horizontalColorWidget.setBounds(left, height - horzColorHeight, pixForSemb, horzColorHeight);
			left = left + pixForSemb + buffer;
			
			int pixForGather = (int) ((double)totalPixels * weightGather / totalWeight);
			
			// Hidden plots keep their old bounds, and their share is given to the others through
			// the weights above.
			m_gatherAxis.setVisible(m_gatherVisible);
			m_gatherWidget.setVisible(m_gatherVisible);
			
			if (m_gatherVisible == true)
			{
				m_gatherAxis.setBounds(left, 0, pixForGather, horzAxisHeight);
				m_gatherWidget.setBounds(left, horzAxisHeight, pixForGather, mainHeight);
				left = left + pixForGather + buffer;
			}

			int pixForNMO = (int) ((double)totalPixels * weightNMO / totalWeight);

			m_nmoAxis.setVisible(m_nmoVisible);
			m_nmoWidget.setVisible(m_nmoVisible);

			if (m_nmoVisible == true)
			{
				m_nmoAxis.setBounds(left, 0, pixForNMO, horzAxisHeight);
				m_nmoWidget.setBounds(left, horzAxisHeight, pixForNMO, mainHeight);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override public void componentHidden(ComponentEvent e) { }
	@Override public void componentMoved(ComponentEvent e) { }
	/**
	 * Each resize redoes the layout, which also gives the first real layout after the panel
	 * receives a size.
	 */
	@Override
	public void componentResized(ComponentEvent e)
	{
		try
		{
			this.placeWidgets();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override public void componentShown(ComponentEvent e) { }
}
