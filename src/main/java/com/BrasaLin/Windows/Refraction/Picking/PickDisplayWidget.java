/*
 * Shows the shared pick display table model in a scrolling JTable with color drawing and editing,
 * and passes the model's change broadcasts on to its own listeners. prepEnsemble hands an ensemble
 * to the model, which updates its columns and rebuilds the pick plot data.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Windows.Shared.ColorEditor;
import com.BrasaLin.Windows.Shared.ColorRenderer;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PickDisplayWidget extends JScrollPane implements GenericObjectListener.Listener {
	// Singleton model instance
	protected PickDisplayTableModel m_model = PickDisplayTableModel.singleton();

	// Constructor
	protected JTable m_table = new JTable();
	public PickDisplayWidget() {
		try {
			setViewportView(m_table);
			m_model.getListenerController().addListener(this);
			m_table.setModel(m_model);
			m_table.setGridColor(Color.LIGHT_GRAY);
			m_table.setShowGrid(true);
			
			// Registered for Color.class, which the model reports for its Color column, so that
			// column draws and edits colors.
			m_table.setDefaultRenderer(Color.class, new ColorRenderer(true));
			m_table.setDefaultEditor(Color.class, new ColorEditor());
			
			Java2D_PointSymbol[] arr = Java2D_PointSymbol.values();
			for (Java2D_PointSymbol s : arr) {
				m_symbolComboBox.addItem(s.toString());
			}
	
			// The name column gets at least 90 pixels while show, color and size are capped at 30;
			// Required keeps default sizing.
			m_table.getColumnModel().getColumn(PickDisplayTableModel.ColumnIndex.Column).setMinWidth(90);
			m_table.getColumnModel().getColumn(PickDisplayTableModel.ColumnIndex.Visible).setMaxWidth(30);
			m_table.getColumnModel().getColumn(PickDisplayTableModel.ColumnIndex.Color).setMaxWidth(30);
			m_table.getColumnModel().getColumn(PickDisplayTableModel.ColumnIndex.Size).setMaxWidth(30);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// Listeners
	protected GenericObjectListener m_listenerManager = new GenericObjectListener();
	public GenericObjectListener getListenerController() { return m_listenerManager; }
	/**
	 * Only broadcasts from the model are passed on, sent again with this widget as sender and no
	 * data.
	 */
	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			if (sender == m_model) {
				m_listenerManager.broadcast(this, null);
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// Elements
	protected JComboBox<String> m_symbolComboBox = new JComboBox<String>();

	// Prep the ensemble
	public void prepEnsemble(Ensemble ensemble) {
		try {
			m_model.handleEnsemble(ensemble);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
}
