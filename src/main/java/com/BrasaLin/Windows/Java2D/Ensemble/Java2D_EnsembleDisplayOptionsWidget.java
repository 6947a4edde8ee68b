/*
 * Collects wiggle drawing choices in Swing controls and copies them onto a
 * Java2D_Paintable_Ensemble_Wiggles painter in prepPainter, where the numeric text fields are read
 * through Tools_Widget helpers. Any action event on a control is handled in three steps: the fill
 * colour is updated if a colour button was pressed, the overlap-limit field is enabled or
 * disabled, and a broadcast goes out through listener() so subscribers learn of the change.
 * Checkbox and text values are tied to keys under a "WiggleOptions" subtree by a
 * ParameterTreeWidgetManager. setParentParameterTree attaches that subtree and saveParameters
 * writes the values back. Errors are passed to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Wiggles;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A widget with options controlling how ensemble wiggles are drawn.
 */
public class Java2D_EnsembleDisplayOptionsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	protected JCheckBox m_fillPosCheck = new JCheckBox("Fill positive");
	protected JButton m_posColorButton;
	/**
	 * The fill colours are held only in these fields and are not registered with the parameter
	 * manager, unlike the checkboxes and text fields.
	 */
	protected Color m_posColor = Color.BLACK;

	protected JCheckBox m_fillNegCheck = new JCheckBox("Fill negative");
	protected JButton m_negColorButton;
	protected Color m_negColor = Color.RED;

	protected JCheckBox m_individualScalingCheck = new JCheckBox("Individual trace amplitude scaling");
	protected JCheckBox m_clippingCheck = new JCheckBox("Apply");

	protected JTextField m_overlapText = new JTextField("2");
	protected JTextField m_clipText = new JTextField("2");
	/**
	 * Broadcasts with this widget as sender and null data after each handled action.
	 */
	protected GenericObjectListener m_listener = new GenericObjectListener();
	protected JCheckBox m_showAllCheck = new JCheckBox("Display all traces, including killed");

	protected JRadioButton m_radShowAllTraces = new JRadioButton("Show all traces");
	protected JRadioButton m_radNoOverlap = new JRadioButton("Do not display overlapping traces");
	protected ButtonGroup m_buttonGroup = new ButtonGroup();
	protected JTextField m_textOverlapLimit = new JTextField("3");
	protected ParameterTreeWidgetManager   m_paramManager = new ParameterTreeWidgetManager();

	public GenericObjectListener listener() { return m_listener; }

	/**
	 * setText does not fire a JTextField action event, so this updates no painter and sends no
	 * broadcast; the caller must call prepPainter itself.
	 */
	public void setOverlapAndClip(double overlap, double clip)
	{
		try
		{
			m_overlapText.setText(Double.toString(overlap));
			m_clipText.setText(Double.toString(clip));
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public Java2D_EnsembleDisplayOptionsWidget(String label)
	{
		// The label argument is not used as the title; it only decides whether a trailing stretch
		// is added.
		super(Direction.Vertical,0,"Wiggle display options");

		try
		{
			LinearLayoutWidget sub = createLinearLayoutWidget(Direction.Horizontal,0,null,0);
			sub.addComponent(m_fillPosCheck,0);
			m_fillPosCheck.setSelected(true);
			m_fillPosCheck.addActionListener(this);
			// makeButton receives this as its listener, so colour button presses reach
			// actionPerformed, which matches them by source.
			m_posColorButton = Tools_Bitmap.makeButton(sub,BitmapEnum.Color,"Select positive color",this);
			sub.addStretch(10);
			sub.addComponent(m_fillNegCheck,0);
			m_fillNegCheck.setSelected(false);
			m_fillNegCheck.addActionListener(this);
			m_negColorButton = Tools_Bitmap.makeButton(sub,BitmapEnum.Color,"Select negative color",this);

			sub = createLinearLayoutWidget(Direction.Horizontal,0,null,0);
			sub.addComponent(new JLabel("Overlap"),0);
			sub.addComponent(m_overlapText,10);
			sub.addComponent(new JLabel("clip limit"),0);
			sub.addComponent(m_clipText,10);
			sub.addComponent(m_clippingCheck,0);
			m_clipText.addActionListener(this);
			m_overlapText.addActionListener(this);
			m_clippingCheck.addActionListener(this);
			m_clippingCheck.setSelected(true);

			addComponent(m_individualScalingCheck,0);
			m_individualScalingCheck.addActionListener(this);
			m_individualScalingCheck.setSelected(true);

			addComponent(m_showAllCheck,0);
			m_showAllCheck.addActionListener(this);
			m_showAllCheck.setSelected(false);

			// The two radio buttons share m_buttonGroup, so selecting one clears the other.
			LinearLayoutWidget vis = createVertical(0,"Select visible traces",0);
			vis.addComponent(m_radShowAllTraces,0);
			vis.addComponent(m_radNoOverlap,0);
			m_radShowAllTraces.addActionListener(this);
			m_buttonGroup.add(m_radShowAllTraces);
			m_radNoOverlap.addActionListener(this);
			m_buttonGroup.add(m_radNoOverlap);
			m_radShowAllTraces.setSelected(true);
			vis.addHorzPair(new JLabel("Overlap limit, pixels"),0,m_textOverlapLimit,10);
			m_textOverlapLimit.addActionListener(this);
			// The field starts disabled because "Show all traces" was selected just above.
			m_textOverlapLimit.setEnabled(m_radNoOverlap.isSelected());

			if (label == null)
			{
				addStretch(10);
			}

			Tools_FontChanger.changeSizeOfFont(this,-2,null,true);

			// Each connector ties a control to a key in whatever tree setParentParameterTree
			// attaches later, so these key names must match the keys already stored.
			m_paramManager.addCheckBoxConnector("IndividualScaling",m_individualScalingCheck,true);
			m_paramManager.addCheckBoxConnector("FillNeg",m_fillNegCheck,false);
			m_paramManager.addCheckBoxConnector("FillPos",m_fillPosCheck,true);
			m_paramManager.addCheckBoxConnector("ApplyClip",m_clippingCheck,true);
			m_paramManager.addCheckBoxConnector("ShowAll",m_showAllCheck,false);
			m_paramManager.addTextFieldConnector("PixelLimit",m_textOverlapLimit,"5");
			m_paramManager.addTextFieldConnector("Overlap",m_overlapText,"2.0");
			m_paramManager.addTextFieldConnector("Clip",m_clipText,"2.0");
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Empty implementation: nothing received through this interface changes the widget.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data) {}

	public void setIndividualScaling(boolean individ)
	{
		try
		{
			m_individualScalingCheck.setSelected(individ);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void setParentParameterTree(ParameterTree parentTree)
	{
		try
		{
			// A null parentTree throws inside the try block, and the error is only logged.
			m_paramManager.setTree(parentTree.ParameterTree_get("WiggleOptions"));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void saveParameters()
	{
		try
		{
			m_paramManager.saveParameters();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setNoOverlap()
	{
		try
		{
			// setSelected fires no action event, so the limit field is enabled directly here
			// instead of through actionPerformed.
			m_radNoOverlap.setSelected(true);
			m_textOverlapLimit.setEnabled(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Unlike the other setters, this method has no try/catch, and like them it sends no broadcast.
	 */
	public void setFill(boolean fillNeg, boolean fillPos)
	{
		m_fillNegCheck.setSelected(fillNeg);
		m_fillPosCheck.setSelected(fillPos);
	}

	public void setClippingState(boolean on)
	{
		try
		{
			m_clippingCheck.setSelected(on);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void prepPainter(Java2D_Paintable_Ensemble_Wiggles painter)
	{
		try
		{
			painter.ApplyClipping                = m_clippingCheck.isSelected();
			// The clip and overlap text is converted to a float. The extra arguments 1.2, 1.0 and
			// 20.0 for clip, and 1.2, 0.5 and 20.0 for overlap, are passed to extractDouble.
			painter.WiggleClipping               = (float)Tools_Widget.extractDouble(m_clipText,1.2,1.0,20.0);
			painter.WiggleOverlap                = (float)Tools_Widget.extractDouble(m_overlapText,1.2,0.5,20.0);
			painter.IndividualTraceAmplitudeScaling = m_individualScalingCheck.isSelected();
			painter.FillPositiveWiggle           = m_fillPosCheck.isSelected();
			painter.PositiveColor                = m_posColor;
			painter.FillNegativeWiggle           = m_fillNegCheck.isSelected();
			painter.NegativeColor                = m_negColor;
			painter.DrawKilledTraces             = m_showAllCheck.isSelected();
			// Overlapping traces are drawn only when "Show all traces" is selected. Otherwise the
			// painter uses PixelOverlapLimit, read with the arguments 5, 2 and 20.
			painter.DrawOverlappingTraces        = m_radShowAllTraces.isSelected();
			painter.PixelOverlapLimit            = Tools_Widget.extractInteger(m_textOverlapLimit,5,2,20);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Only the references are stored; the painter sees the new colours at the next prepPainter
	 * call, and no broadcast is sent.
	 */
	public void setFillColors(Color pos, Color neg)
	{
		try
		{
			m_negColor = neg;
			m_posColor = pos;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_negColorButton)
			{
				// JColorChooser.showDialog returns null on cancel. The early return then skips the
				// broadcast, so cancelling changes nothing and notifies no one.
				Color c = JColorChooser.showDialog(this,"Select negative color",m_negColor);
				if (c == null)
				{
					return;
				}
				m_negColor = c;
			}
			if (e.getSource() == m_posColorButton)
			{
				Color c = JColorChooser.showDialog(this,"Select positive color",m_posColor);
				if (c == null)
				{
					return;
				}
				m_posColor = c;
			}
			// This is re-evaluated on every action, so switching either radio button keeps the
			// limit field's enabled state in step with the selection.
			m_textOverlapLimit.setEnabled(m_radNoOverlap.isSelected());
			m_listener.broadcast(this,null);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
