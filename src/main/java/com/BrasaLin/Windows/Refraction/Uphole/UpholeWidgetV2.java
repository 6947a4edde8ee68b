/*
 * A horizontal split pane for browsing uphole surveys held by the project singleton. The left side
 * has import buttons, a vertical-scalar field, shot/receiver toggles, a mouse-mode selector and a
 * basemap. The right side has tabs for time and interval-velocity plots of the selected location,
 * an interpolated map, and a two-row profile along a dragged line. Swing controls route through
 * actionPerformed, which calls the import, reload and recompute methods. Mouse events on either
 * map reach handleGenericObjectListener through three shared event consumers. m_uphole and
 * m_profile_line are painted on several widgets, so changes to them show everywhere after the
 * repaint (mooz) calls.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Interpolator_EmptyGrid;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeSimple;
import com.BrasaLin.Refraction.Uphole.UpholeSimple_Location;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintableDatabaseProfile;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_LineSegment;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class UpholeWidgetV2 extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, PopupMenuButton.Listener, ISaveableFrame, ChangeListener
{
	/**
	 * Fixed identity strings and a uniqueness flag returned to whatever hosts this panel as a tab.
	 */
	public String TAB_NAME() { return  "com.BrasaLin.Windows.Refraction.Uphole.UpholeWidgetV2"; }
	public String TAB_LABEL() { return "Uphole"; }
	public String TAB_DESCRIPTION() { return "Uphole surveys"; }
	public boolean TAB_UNIQUE() { return true; }

	/**
	 * Each import button is matched by identity in actionPerformed and calls its own import
	 * method.
	 */
	protected JButton m_btn_import_csv_xydt = new JButton("Import CSV: (X,Y,Depth,Time)");
	protected JButton m_btn_import_csv_xyzdt = new JButton("Import CSV: (X,Y,Z,Depth,Time)");
	protected JButton m_btn_import_simple = new JButton("Import simple ASCII format - depth/time pairs");
	
	/**
	 * The two checkboxes decide whether shot and receiver tables are drawn under the uphole
	 * locations when reload_map_plot rebuilds the basemap.
	 */
	protected JCheckBox m_chk_shots = new JCheckBox("Show shots");
	protected JCheckBox m_chk_recs = new JCheckBox("Show receivers");
	protected JButton m_btn_reload_plot = new JButton("Reload plot");
	/**
	 * Filled in createUpperLeft. Index 0 attaches click and hover consumers in load_map_uec, and
	 * any other index attaches the line-drag consumer.
	 */
	protected JComboBox m_combo_map_mouse_mode = new JComboBox();
	
	/**
	 * Shared uphole model taken from the project in the constructor. It is painted on the maps and
	 * profile plots and changed by select and interpolate_arrays.
	 */
	protected UpholeSimple m_uphole;
	protected Java2D_SimpleComposite m_map_widget;
	/**
	 * Each consumer registers this panel as its listener, so handleGenericObjectListener tells
	 * them apart by comparing the sender's identity.
	 */
	protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
	protected Java2D_UserEventConsumer_MouseMove m_mouseMoveUEC;
	protected Java2D_UserEventConsumer_Line m_lineUEC;	
	
	/**
	 * The initial "20" is replaced in the constructor by the value stored under "simple_uphole".
	 */
	protected JTextField m_txt_vert_scalar = new JTextField("20");
	
	protected Java2D_SimpleComposite m_map_interp_widget;
	/**
	 * Inputs for the interpolated map, read each time load_interp_map runs; combo index 0 means
	 * time and index 1 means velocity.
	 */
	protected JTextField m_txt_map_interp_depth = new JTextField("50");
	protected JTextField m_txt_map_interp_bin_size = new JTextField("250");
	protected JComboBox m_cmb_map_interp_type = new JComboBox();
	protected JButton m_btn_map_interp_reload_plot = new JButton("Reload plot");
	
	protected Java2D_SimpleComposite m_vint_widget;
	protected Java2D_SimpleComposite m_time_widget;
	
	/**
	 * Two stacked plot rows, filled only by handle_line_uec.
	 */
	protected Java2D_VerticalStackWidget m_profile_widget;
	
	public UpholeWidgetV2()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
		{
			// m_uphole must be set before the panels are built, because the loaders read its List
			// and SelectedLocation.
			m_uphole = RefractionStaticsProject.singleton().uphole_simple_get();
				
			// The consumers are created before the panels so that load_map_uec can attach them to
			// both maps.
			m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
			m_leftClickUEC.addListener(this);
			m_mouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
			m_mouseMoveUEC.addListener(this);
			m_lineUEC = new Java2D_UserEventConsumer_Line();
			m_lineUEC.addListener(this);
						
			// createLeft creates m_map_widget and createRight creates m_map_interp_widget.
			// load_map_uec uses both, so plotting waits until recompute_interp at the end of this
			// block.
			this.setLeftComponent(createLeft());
			this.setRightComponent(createRight());
			
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			ParameterTree tree = p.information().ParameterTree_get("simple_uphole");
			// 20.0 is passed with the key, matching the field's initial text.
			final double vert_scalar = tree.double_get("vert_scalar", 20.0);
			String s = Double.toString(vert_scalar);
			m_txt_vert_scalar.setText(s);
			s = m_txt_vert_scalar.getText();
			// Parses the field again, computes the interval velocities, draws both maps and the
			// profiles, and writes the value back to the parameter tree.
			this.recompute_interp();
		}		
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Builds the control column. Every control registers this panel as ActionListener, so all of
	 * them are handled in actionPerformed.
	 */
	protected JComponent createUpperLeft()
	{
		try
		{
			LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);
			
			left.addComponent(m_btn_import_csv_xydt, 0);
			left.addComponent(m_btn_import_csv_xyzdt, 0);
			left.addComponent(m_btn_import_simple, 0);
			m_btn_import_simple.addActionListener(this);
			m_btn_import_csv_xydt.addActionListener(this);
			m_btn_import_csv_xyzdt.addActionListener(this);
			
			left.addHorzPair(new JLabel("Vertical interpolation scalar"), 1, m_txt_vert_scalar, 8);
			// Pressing Enter in the scalar field triggers recompute_interp and a profile rebuild.
			m_txt_vert_scalar.addActionListener(this);
			
			left.addStretch(10);
			
			LinearLayoutWidget sub = LinearLayoutWidget.horz(0, null);
			sub.addComponent(m_chk_shots, 0);
			sub.addComponent(m_chk_recs, 0);
			sub.addComponent(m_btn_reload_plot, 0);
			sub.addStretch(10);
			left.addComponent(sub, 0);
			m_chk_shots.addActionListener(this);
			m_chk_recs.addActionListener(this);
			m_btn_reload_plot.addActionListener(this);
			
						
			sub = LinearLayoutWidget.horz(0, null);
			sub.addComponent(new JLabel("Select mouse mode"), 0);
			sub.addComponent(m_combo_map_mouse_mode, 0);
			// The order of these items sets the indices that load_map_uec tests.
			m_combo_map_mouse_mode.addItem("Select uphole location");
			m_combo_map_mouse_mode.addItem("Drag profile line");
			m_combo_map_mouse_mode.addActionListener(this);
			sub.addStretch(10);
			left.addComponent(sub,0);
			
			return left;
		}
		catch(Exception ex) { ex.printStackTrace(); return null; }
	}
	protected JComponent createLowerLeft()
	{  
		try
		{			
			m_map_widget = new Java2D_SimpleComposite(true);
			m_map_widget.setAxesVisible(true, true);
			m_map_widget.setScrollVisible(true, true);			
			m_map_widget.mainWidget().addZoomer();
			return m_map_widget;
		}
		catch(Exception ex) { ex.printStackTrace(); return null; }
	}
	
	/**
	 * Clears the event consumers on both maps and attaches them again for the current mouse mode.
	 * The same consumer objects go on both maps, so a click or drag on either one updates the same
	 * state. If the uphole list is empty, nothing is attached and mouse actions on the maps do
	 * nothing.
	 */
	protected void load_map_uec()
	{		
		try
		{
			Java2D_Widget w1 = m_map_widget.mainWidget();
			w1.clearEventConsumerList();
			Java2D_Widget w2 = m_map_interp_widget.mainWidget();
			w2.clearEventConsumerList();
			
			if (m_uphole.List.size() >= 1)
			{
				if (m_combo_map_mouse_mode.getSelectedIndex() == 0)
				{
					w1.addEventConsumer(m_leftClickUEC);
					w1.addEventConsumer(m_mouseMoveUEC);
			
					w2.addEventConsumer(m_leftClickUEC);
					w2.addEventConsumer(m_mouseMoveUEC);
				}
				else
				{
					w1.addEventConsumer(m_lineUEC);
					w2.addEventConsumer(m_lineUEC);
				}
			}	
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Rebuilds the basemap layers. Optional shot and receiver points and the uphole locations go
	 * at level 0, and the profile line at level 1000. Clearing the consumer list here is why
	 * load_map_uec has to run again at the end.
	 */
	protected void reload_map_plot()
	{
		try
		{
			Java2D_Widget w = m_map_widget.mainWidget();								
			w.clearPaintableList();
			w.clearEventConsumerList();
			
			if (m_chk_shots.isSelected()) w.addPaintable(createPT("Shot"), 0);
			if (m_chk_recs.isSelected()) w.addPaintable(createPT("Receiver"), 0);
	
			w.addPaintable(m_uphole, 0);
									
			w.addPaintable(m_profile_line, 1000);
			
			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.mooz();
			
			this.load_map_uec();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	/**
	 * Builds a light-gray point layer on Easting/Northing. tableName is compared with ==, which
	 * matches the literal strings passed from reload_map_plot. Any other name leaves the table and
	 * symbol unset. Exceptions go to ExceptionMonitor and the method returns null.
	 */
	protected Java2D_Paintable_Table createPT(String tableName)
	{
		try
		{
			Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
			String colID = tableName + "ID";
	
			painter.setDefaultWorldSize();
			painter.DrawErrorVectors = false;
	
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			
			if (tableName == "Receiver")
			{
				painter.setTable(p.receiverTable());
				painter.Symbol = Java2D_PointSymbol.Plus;
			}
	
			if (tableName == "Shot")
			{
				painter.setTable(p.shotTable());				
				painter.Symbol = Java2D_PointSymbol.HollowSquare;
			}
			
			painter.UseColorScale = false;
			painter.FixedColor = Color.LIGHT_GRAY;
			painter.DrawMoveVectors = false;
	
			painter.setAxisX("Easting");
			painter.setAxisY("Northing");
			
			return painter;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); return null; }	
	}	
	/**
	 * A vertical split with the controls above the basemap.
	 */
	protected JComponent createLeft()
	{
		try
		{
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			split.setTopComponent(createUpperLeft());
			split.setBottomComponent(createLowerLeft());
			return split;
		}
		catch(Exception ex) { ex.printStackTrace(); return null; }		
	}
	
	/**
	 * Rebuilds the interpolated map. When uphole data exist, a grid interpolator at the chosen
	 * depth and bin size is drawn at level 0 with the profile line above it. The uphole locations
	 * are drawn at level 2000 in every case, and the event consumers are attached again.
	 */
	protected void load_interp_map()
	{
		try
		{
			Java2D_Widget w = m_map_interp_widget.mainWidget();			
			w.clearPaintableList();			
			w.clearEventConsumerList();			
						
			
			if (m_uphole.List.size() >= 1)
			{
				// Each field is parsed with its own fallback and bounds numbers, so bad input does
				// not stop the rebuild.
				final double depth = Tools_Widget.extractDouble(m_txt_map_interp_depth, 0.0, 0.0, 2000.0);
				final double bin_size = Tools_Widget.extractDouble(m_txt_map_interp_bin_size, 100.0, 5.0, 1000.0);
				final boolean use_time = m_cmb_map_interp_type.getSelectedIndex() == 0;
				Interpolator_EmptyGrid interp = new Interpolator_EmptyGrid(m_uphole, bin_size, use_time, depth);
				w.addPaintable(interp, 0);
				
				w.addPaintable(m_profile_line, 1000);
				
			}
			w.addPaintable(m_uphole, 2000);
	
			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.mooz();
			
			this.load_map_uec();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Rebuilds the time (w1) and interval-velocity (w2) plots for the selected location. Both
	 * widgets are cleared first, so with no selection they stay empty. Each plot gets the uphole
	 * model, the selected location and its own grid lines, with Inverted transform and titles.
	 */
	protected void load_profiles()
	{
		try
		{
			Java2D_Widget w2 = m_vint_widget.mainWidget();
			w2.clearPaintableList();
			w2.clearEventConsumerList();
									
			Java2D_Widget w1 = m_time_widget.mainWidget();
			w1.clearPaintableList();
			w1.clearEventConsumerList();
			
			if (m_uphole.SelectedLocation == null) return;
						
			w1.addPaintable(m_uphole, 4001);
			w2.addPaintable(m_uphole, 4000);
			w1.addPaintable(m_uphole.SelectedLocation, 1000);			
			w2.addPaintable(m_uphole.SelectedLocation, 2000);
								
			Java2D_Paintable_AxisLines axis = new Java2D_Paintable_AxisLines();
			axis.DrawHorizontalLines = true;
			axis.DrawVerticalLines = true;
			w1.addPaintable(axis, 1000);
			w1.addPaintable(m_uphole.SelectedLocation, 1000);
			
			axis = new Java2D_Paintable_AxisLines();
			axis.DrawHorizontalLines = true;
			axis.DrawVerticalLines = true;
			w2.addPaintable(axis, 1000);
			w2.addPaintable(m_uphole.SelectedLocation, 2000);
			
			w1.transform().setTechnique(Java2D_Transform.Technique.Inverted);
			w2.transform().setTechnique(Java2D_Transform.Technique.Inverted);
			
			this.m_time_widget.setHorizontalTitle("Time");
			this.m_time_widget.setVerticalTitle("Depth");
			this.m_vint_widget.setHorizontalTitle("Interval velocity");
			this.m_vint_widget.setVerticalTitle("Depth");
			
			w1.mooz();
			w2.mooz();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	/**
	 * The profile tab holds an empty top strip above a two-row stack; handle_line_uec fills the
	 * rows.
	 */
	protected JComponent createProfileWidget()
	{
		try
		{
			LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);			
			LinearLayoutWidget top = LinearLayoutWidget.horz(0, null);
						
			m_profile_widget = new Java2D_VerticalStackWidget(2);
					
			top.addStretch(10);
			left.addComponent(top, 0);
			left.addComponent(m_profile_widget, 10);
			
			return left;
		}
		catch(Exception ex) { ex.printStackTrace(); return null; }
	}
	
	/**
	 * Builds the interpolation tab. Changing the type, or pressing Enter in depth or grid size,
	 * reaches load_interp_map through actionPerformed, just like the reload button.
	 */
	protected JComponent createInterpMap()
	{
		try
		{
			LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);			
			m_map_interp_widget = new Java2D_SimpleComposite(false);	
			m_map_interp_widget.setAxesVisible(true, true);
			m_map_interp_widget.setScrollVisible(true, true);			
			m_map_interp_widget.mainWidget().addZoomer();
			
			LinearLayoutWidget top = LinearLayoutWidget.horz(0, null);
			
			m_cmb_map_interp_type.addItem("Time at selected depth");
			m_cmb_map_interp_type.addItem("Velocity at selected depth");
			
			top.addComponent(m_cmb_map_interp_type, 1);
			
			top.addComponent(new JLabel("    Depth:"), 0);
			top.addComponent(m_txt_map_interp_depth, 1);			
			m_cmb_map_interp_type.addActionListener(this);
			m_txt_map_interp_depth.addActionListener(this);
					
			top.addComponent(new JLabel("    Grid size:"), 0);
			top.addComponent(m_txt_map_interp_bin_size, 1);
			m_txt_map_interp_bin_size.addActionListener(this);
			
			top.addComponent(m_btn_map_interp_reload_plot, 1);
			m_btn_map_interp_reload_plot.addActionListener(this);
			
			top.addStretch(10);
			
			left.addComponent(top, 0);
			left.addComponent(m_map_interp_widget, 10);
			
			return left;
		}
		catch(Exception ex) { ex.printStackTrace(); return null; }
	}
	/**
	 * Three tabs. The first puts the time plot on the left and interval velocity on the right,
	 * each with a 300×300 minimum size.
	 */
	protected JComponent createRight()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			m_vint_widget = new Java2D_SimpleComposite(false);
			m_vint_widget.setAxesVisible(true, true);
			m_vint_widget.setColorScaleVisible(false);		
			m_vint_widget.setScrollVisible(true, true);			
			m_vint_widget.mainWidget().addZoomer();
			
			m_time_widget = new Java2D_SimpleComposite(false);
			m_time_widget.setAxesVisible(true, true);
			m_time_widget.setColorScaleVisible(false);		
			m_time_widget.setScrollVisible(true, true);			
			m_time_widget.mainWidget().addZoomer();
			
			m_vint_widget.setMinimumSize(new Dimension(300, 300));
			m_time_widget.setMinimumSize(new Dimension(300, 300));
	
			splitter.setLeftComponent(m_time_widget);
			splitter.setRightComponent(m_vint_widget);
			
			tabs.add("Selected uphole location", splitter);
			tabs.add("Map view interpolation", createInterpMap());
			tabs.add("Vertical profiles", createProfileWidget());
		
			return tabs;
		}
		catch(Exception ex) { ex.printStackTrace(); return null; }		
	}
	
	/**
	 * These four listener methods exist for the implemented interfaces and do nothing.
	 */
	public void stateChanged(ChangeEvent e) 
	{
		
	}
	public void handlePopupMenuButton(PopupMenuButton sender, String data)
	{
		
		
	}	
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		
	}	
	public void itemStateChanged(ItemEvent e) 
	{
		
	}
	/**
	 * Rebuilds the profile stack along m_profile_line. An X1 below -9999 means no line has been
	 * set, and the stack stays cleared. One profile painter sampled at 200 points, prepared from
	 * the uphole arrays, is shared by both rows at levels 2000 and 2001. After that both maps are
	 * repainted so the styled line shows.
	 */
	protected void handle_line_uec()
	{
		try
		{
			m_profile_widget.clear();
			if (m_profile_line.X1 < -9999.0) return;
			
			m_profile_line.DrawSymbols = false;
			m_profile_line.Valid = true;
			m_profile_line.PaintLevel = 0;
			m_profile_line.LineColor = Color.BLACK;		
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			
			// The line styling above still applies when no uphole data exist; only the profile
			// content is skipped.
			if (m_uphole.List.size() < 1) return;
									
			final int npoints = 200;
			Java2D_PaintableDatabaseProfile pr = new Java2D_PaintableDatabaseProfile("Elevation", m_profile_line.X1, m_profile_line.Y1, m_profile_line.X2, m_profile_line.Y2, npoints);
			pr.prep_uphole_arrays(m_uphole);	
			
			m_profile_widget.mainWidget(0).addPaintable(pr, 2000);
			m_profile_widget.mainWidget(1).addPaintable(pr, 2001);
			
			Java2D_Paintable_AxisLines axis = new Java2D_Paintable_AxisLines();
			axis.DrawHorizontalLines = true;
			axis.DrawVerticalLines = false;
			m_profile_widget.mainWidget(0).addPaintable(axis, 1000);
			m_profile_widget.mainWidget(1).addPaintable(axis, 1000);
			
			// unzoom fits the stack to the new content, while the maps keep their current view and
			// are only repainted.
			m_profile_widget.setTransform(Java2D_Transform.Technique.Normal);
			m_profile_widget.unzoom();
			m_map_widget.mainWidget().mooz();
			m_map_interp_widget.mainWidget().mooz();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }		
	}
	
	/**
	 * A single segment painted on both maps. Its endpoints are written only by the line consumer
	 * branch of handleGenericObjectListener.
	 */
	public Java2D_Paintable_LineSegment m_profile_line = new Java2D_Paintable_LineSegment();
	
	/**
	 * Dispatches map mouse events by sender identity.
	 */
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{					
			if (sender == m_lineUEC)
			{
				// Events that arrive while a drag is in progress are ignored. The line endpoints
				// are copied only once Dragging is false, so the profile is built once per drag.
				if (m_lineUEC.Dragging) return;
				if (m_uphole.List.size() >= 1)
				{
					m_profile_line.X1 = m_lineUEC.StartWorldX;
					m_profile_line.Y1 = m_lineUEC.StartWorldY;
					m_profile_line.X2 = m_lineUEC.EndWorldX;
					m_profile_line.Y2 = m_lineUEC.EndWorldY;
					handle_line_uec();				
				}				
				return;
			}
			if (sender == m_mouseMoveUEC)
			{
				// Hovering re-interpolates the uphole arrays at the pointer and repaints only the
				// two profile plots. This consumer is attached only in mouse mode 0.
				if (m_uphole.List.size() >= 1)
				{
					m_uphole.interpolate_arrays(m_mouseMoveUEC.WorldX, m_mouseMoveUEC.WorldY);
					m_vint_widget.mainWidget().mooz();
					m_time_widget.mainWidget().mooz();
				}
				return;
			}
			if (sender == m_leftClickUEC)
			{
				// A click updates the selection, repaints both maps to show it, and rebuilds the
				// per-location plots from SelectedLocation.
				m_uphole.select(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);			
				m_map_interp_widget.mainWidget().mooz();
				m_map_widget.mainWidget().mooz();				
				load_profiles();
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }		
	}
	/**
	 * The checks are separate ifs, not else-ifs, so one source can match several of them. Only the
	 * import branches return early.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			if (e.getSource() == m_btn_map_interp_reload_plot || e.getSource() == m_txt_map_interp_bin_size || e.getSource() == m_txt_map_interp_depth
				|| e.getSource() == m_cmb_map_interp_type)
			{
				load_interp_map();				
			}
			
			if (e.getSource() == m_combo_map_mouse_mode)
			{
				this.load_map_uec();
			}
			
			if (e.getSource() == m_txt_vert_scalar)
			{			
				// A new scalar changes the interpolated arrays, so the dragged profile is rebuilt
				// after them.
				recompute_interp();
				this.handle_line_uec();
			}
			
			if (e.getSource() == m_btn_reload_plot || e.getSource() == m_chk_recs || e.getSource() == m_chk_shots)
			{
				this.reload_map_plot();
			}
			
			if (e.getSource() == m_btn_import_simple)
			{
				import_simple();
				return;
			}
			if (e.getSource() == m_btn_import_csv_xydt)
			{
				import_xydt();
				return;
			}
			if (e.getSource() == m_btn_import_csv_xyzdt)
			{
				import_xyzdt();
				return;
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }		
	}
	
	/**
	 * Reads an X,Y,Depth,Time file into the project's uphole model. Elevation is estimated from
	 * shot and receiver geometry before the X,Y,Z form is saved and everything is recomputed.
	 */
	protected void import_xydt()
	{
		try
		{
			String file = Tools_Chooser.getFileName();
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			p.uphole_simple_get().read_xydt(file);
			interpolate_z_from_geometry();

			p.uphole_save_xyzdt();
			
			recompute_interp();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	/**
	 * The file already carries Z, so the geometry estimate is skipped.
	 */
	protected void import_xyzdt()
	{
		try
		{
			String file = Tools_Chooser.getFileName();
			
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			p.uphole_simple_get().read_xyzdt(file);
			
			p.uphole_save_xyzdt();
			
			recompute_interp();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Follows the same path as import_xydt: read, estimate elevation, save, recompute.
	 */
	protected void import_simple()
	{
		try
		{							
			String file = Tools_Chooser.getFileName();
			
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			p.uphole_simple_get().read_simple(file);						
			
			interpolate_z_from_geometry();

			p.uphole_save_xyzdt();
			
			recompute_interp();
		}
		
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}	
	
	/**
	 * Sets each uphole location's Elevation from the live rows of both the shot table (iter 0) and
	 * the receiver table (iter 1). Rows whose Killed flag is true are skipped.
	 */
	public void interpolate_z_from_geometry()
	{
		try
		{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			UpholeSimple uphole = p.uphole_simple_get();
						
			// Distance-weighted average of the elevations of all live shots and receivers
			for(UpholeSimple_Location loc : uphole.List) 
			{			
				// sum2 starts at 1e-20 so that with no live rows the result is 0/1e-20 = 0 instead
				// of a division by zero.
				double sum1 = 0, sum2 = 1.0e-20;
				for(int iter = 0; iter <= 1; iter++)
				{
					Table_Abstract table = p.shotTable();
					if (iter == 1) table = p.receiverTable();
					
					int indexX = table.column_indexOfColumn("Easting"), indexY = table.column_indexOfColumn("Northing");
					int indexZ = table.column_indexOfColumn("Elevation"), indexKilled = table.column_indexOfColumn("Killed");

					for(int n = 0; n < table.row_count(); n++)
					{
						if (table.getBool(n, indexKilled)) continue;
						final double x = table.getDouble(n, indexX), y = table.getDouble(n, indexY), z = table.getDouble(n, indexZ);
						final double dx = x-loc.Easting, dy = y-loc.Northing, d2 = dx*dx + dy*dy;
						
						// d2 is the squared distance, so the weight falls with the fourth power of
						// distance. At 0 m w = 1. At about 31.6 m (d2 = 1000, d2² = 1e6) w = 0.5.
						// At 100 m (d2 = 1e4, d2² = 1e8) w = 1e6/1.01e8 ≈ 0.0099.
						final double w = 1000000/(1000000 + d2*d2);
						sum1 += z*w; sum2 += w;				
					}
				}
				loc.Elevation = sum1/sum2;
			}			
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	/**
	 * Recomputes interval velocities and their interpolation arrays with the parsed scalar, then
	 * redraws the basemap and the selected-location plots. The parsed value, not the raw text, is
	 * saved, and the constructor restores it next time.
	 */
	protected void recompute_interp()
	{
		try
		{
			String s = m_txt_vert_scalar.getText();
			// The fallback here (10.0) differs from the constructor's 20.0; the bounds 3.0 and
			// 100.0 are passed with it.
			final double vert_scalar = Tools_Widget.extractDouble(m_txt_vert_scalar, 10.0, 3.0, 100.0);
			m_uphole.compute_vint();
			m_uphole.compute_vint_interp_arrays(150, vert_scalar);
			this.reload_map_plot();
			this.load_profiles();
			
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			ParameterTree tree = p.information().ParameterTree_get("simple_uphole");
			tree.double_put("vert_scalar", vert_scalar);
			p.saveInformation();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }		
	}
}
