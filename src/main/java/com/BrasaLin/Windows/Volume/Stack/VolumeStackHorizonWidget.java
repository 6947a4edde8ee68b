/*
 * A control panel on the left picks a stack directory and a horizon, and the basemap on the right
 * draws that horizon's grid beneath the shot and receiver geometry. Both a stack change and a
 * horizon change lead to loadHorizon. loadHorizon rebuilds m_horizonGrid and then calls reloadMap,
 * which clears the basemap and adds back whichever layers exist. Geometry is read from the project
 * only when reloadMap is told to, which happens at construction and from the reload basemap
 * button. Otherwise the cached tables are reused.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Stack.VolumeStackManager;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

/**
 * Horizon viewer. Shows one picked horizon of a volume stack (a subdirectory of VolumeStacks under
 * the project path) as an interpolated grid on a basemap, with the shot and receiver geometry on
 * top. Horizon combo index 0 to 3 corresponds to horizons 1 to 4.
 */
public class VolumeStackHorizonWidget extends JSplitPane
	implements ActionListener, ItemListener, GenericObjectListener.Listener
{
	protected ComboStringListWrapper m_stackCombo = new ComboStringListWrapper();
	protected JComboBox<String> m_horizonCombo = new JComboBox<String>();
	protected JButton m_reloadStacksButton;
	protected JButton m_reloadMapButton;
	protected JLabel m_label = new JLabel(" ");

	protected Java2D_SimpleComposite m_basemap;
	/**
	 * One manager is reused for every stack; loadHorizon points it at the chosen directory with
	 * setPath before reading a grid.
	 */
	protected VolumeStackManager m_stackManager = new VolumeStackManager();
	/**
	 * Null when no stack is selected or the horizon holds no picks.
	 */
	protected Grid3D m_horizonGrid = null;
	/**
	 * Cached between redraws; a null table is simply left off the map.
	 */
	protected Java2D_Paintable_Table m_shotPaintable = null;
	protected Java2D_Paintable_Table m_receiverPaintable = null;

	public VolumeStackHorizonWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			// The basemap exists before the combos are filled, since filling them loads a horizon.
			m_basemap = new Java2D_SimpleComposite(false);
			setLeftComponent(createLeft());
			setRightComponent(m_basemap);
			// Extra width goes to the map.
			setResizeWeight(0.0);

			reloadStacks();
			// Geometry is loaded here, after reloadStacks has already drawn the map once without
			// it.
			reloadMap(true);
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
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			// Combo index n-1 holds horizon n, and that index is what loadHorizon passes to
			// getHorizonGrid.
			for (int n = 1; n <= 4; n++)
				m_horizonCombo.addItem(Pecos.getColNameHorizon(n));
			// Set before the listener is added, so the default selection triggers nothing.
			m_horizonCombo.setSelectedIndex(0);
			m_horizonCombo.addItemListener(this);
			// Stack selection changes arrive in handleGenericObjectListener.
			m_stackCombo.listener().addListener(this);

			GridLayoutWidget grid = main.createGridLayoutWidget(0, "Select stack and horizon", 0);
			int row = 0;
			grid.addSimple(row++, new JLabel("Stack"), m_stackCombo);
			grid.addSimple(row++, new JLabel("Horizon"), m_horizonCombo);
			m_reloadStacksButton = main.createButton("Reload list of stacks", this, 0);
			m_reloadMapButton = main.createButton("Reload basemap", this, 0);
			main.addComponent(m_label, 0);
			main.addStretch(10);

			// Shrinks every font in the panel by 2 and fixes the panel at 300 pixels wide.
			Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
			main.setPreferredSize(new Dimension(300, 1200));
			main.setMaximumSize(new Dimension(300, 1200));
			return main;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		// On failure the left side of the split is null.
		return null;
	}

	public void reloadStacks()
	{
		try
		{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			// Each subdirectory of the project's VolumeStacks directory becomes one stack entry.
			String parentPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "VolumeStacks");
			ArrayList<String> list = Tools_FileSystem.subdirectories(parentPath, false);
			m_stackCombo.setStringArray(list);
			// Refilling the list also reloads the horizon, which redraws the map without reloading
			// geometry.
			loadHorizon();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Points the stack manager at the selected stack and interpolates the selected horizon. The
	 * map is redrawn with whatever grid results, including none.
	 */
	protected void loadHorizon()
	{
		try
		{
			// Cleared first, so any failure below leaves the map without an outdated horizon.
			m_horizonGrid = null;
			m_label.setText(" ");

			String name = m_stackCombo.getSelectedString();
			if (name != null && name.length() >= 1)
			{
				RefractionStaticsProject project = RefractionStaticsProject.singleton();
				String parentPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "VolumeStacks");
				String path = parentPath + "/" + name;
				if (Tools_FileSystem.exists_path(path))
				{
					m_stackManager.setPath(path);
					if (m_stackManager.valid())
						m_horizonGrid = m_stackManager.getHorizonGrid(m_horizonCombo.getSelectedIndex());
				}
				// The message covers a missing directory, an invalid stack and a horizon without a
				// grid alike. With no stack selected, the label stays blank.
				if (m_horizonGrid == null)
					m_label.setText("No picks for this horizon");
			}

			reloadMap(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void reloadMap(boolean reloadGeom)
	{
		try
		{
			Java2D_Widget w = m_basemap.mainWidget();
			// Each redraw starts from an empty basemap before the layers and the zoomer are added
			// again.
			w.clearPaintableList();
			w.clearEventConsumerList();

			// True only from the constructor and the reload basemap button; horizon changes reuse
			// the cached shot and receiver tables.
			if (reloadGeom)
			{
				m_shotPaintable = Tools_RefractionStaticsProject.loadGeomPO("Shot");
				m_receiverPaintable = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
			}

			// The horizon goes in first so the geometry is drawn over it.
			if (m_horizonGrid != null) w.addPaintable(m_horizonGrid, -9999);
			if (m_shotPaintable != null) w.addPaintable(m_shotPaintable, -9999);
			if (m_receiverPaintable != null) w.addPaintable(m_receiverPaintable, -9999);

			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.addZoomer();
			w.forceImageRepaint();
			w.mooz();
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
			// Only the stack combo is handled here; horizon changes come through itemStateChanged.
			if (sender == m_stackCombo)
				loadHorizon();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if (e.getSource() != m_horizonCombo) return;
			// Both the deselected and the selected item report; only the selection reloads.
			if (e.getStateChange() != ItemEvent.SELECTED) return;
			loadHorizon();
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
			// Reloading stacks keeps the cached geometry, while reloading the basemap reads it
			// again.
			if (e.getSource() == m_reloadStacksButton)
			{
				reloadStacks();
				return;
			}

			if (e.getSource() == m_reloadMapButton)
			{
				reloadMap(true);
				return;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
