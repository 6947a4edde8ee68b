/*
 * Panel that lets the user choose how traces are placed along an axis: sorted by a primary and
 * secondary header and spaced evenly, or positioned by the value of one axis header. Its three
 * header selectors receive the same header dictionary and pick plane through
 * setEnsembleHeaderDictionary and setPickPlane. The radio choice and the three selections are
 * persisted through a parameter manager under the "AxisOptions" subtree of a parent tree. Any
 * radio click or selector change is re-broadcast as one change event from this widget, so a
 * listener only needs to subscribe here. sortEnsemble then applies the chosen sort keys to a given
 * ensemble.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelectorWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class EnsembleAxisSelectionWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
    protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();
    protected PickPlaneEnum m_pickPlane = PickPlaneEnum.Shot;
    
    protected EnsembleGroupManager m_groupManager = new EnsembleGroupManager();
    
    public EnsembleGroupManager groupManager() {
        return m_groupManager;
    }
    
    protected GenericObjectListener m_listener = new GenericObjectListener();        
    
    public GenericObjectListener listener() {
        return m_listener;
    }
    
    protected JRadioButton m_sortRad, m_headerValueRad;
    protected ButtonGroup m_group = new ButtonGroup();
    
    protected EnsembleHeaderSelectorWidget m_sort1Widget, m_sort2Widget;
    protected EnsembleHeaderSelectorWidget m_axisWidget;
    
    public EnsembleAxisSelectionWidget() {
        super(Direction.Vertical, 4, null);

        try {
            m_sortRad = new JRadioButton("Sort, then space traces evenly");
            m_headerValueRad = new JRadioButton("Use trace header for axis");

            m_sortRad.addActionListener(this);
            m_headerValueRad.addActionListener(this);

            // One ButtonGroup makes the two radios mutually exclusive, so isUniformSpacing
            // returning false means the header-value axis is chosen.
            m_group.add(m_sortRad);
            m_group.add(m_headerValueRad);

            m_sortRad.setSelected(true);

            m_axisWidget = new EnsembleHeaderSelectorWidget(3, "Axis header");

            m_sort1Widget = new EnsembleHeaderSelectorWidget(3, "Primary sort header");
            // Per-plane defaults: on the Shot plane the sort selectors default to Receiver
            // headers, on the Receiver plane to Shot headers, with LineNumber as primary key and
            // PointNumber as secondary.
            m_sort1Widget.setPickPlanePrefs(PickPlaneEnum.Shot, "Receiver", "LineNumber");
            m_sort1Widget.setPickPlanePrefs(PickPlaneEnum.Receiver, "Shot", "LineNumber");
            
            m_sort2Widget = new EnsembleHeaderSelectorWidget(3, "Secondary sort header");
            m_sort2Widget.setPickPlanePrefs(PickPlaneEnum.Shot, "Receiver", "PointNumber");
            m_sort2Widget.setPickPlanePrefs(PickPlaneEnum.Receiver, "Shot", "PointNumber");
            
            // Subscribing to all three selectors lets handleGenericObjectListener forward any
            // header change as a broadcast from this widget.
            m_sort1Widget.listener().addListener(this);
            m_sort2Widget.listener().addListener(this);
            m_axisWidget.listener().addListener(this);

            addComponent(m_sortRad, 0);
            addComponent(m_sort1Widget, 0);
            addComponent(m_sort2Widget, 0);

            createGapLabel(15);

            addComponent(m_headerValueRad, 0);
            addComponent(m_axisWidget, 0);

            createGapLabel(15);
            addStretch(12);

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            // Buttons are added to the "Method" array in order, so the sort radio sits at position
            // 0 and the header-value radio at position 1.
            m_paramManager.addRadioArray("Method", 0);
            m_paramManager.addRadioButtonToArray("Method", m_sortRad);
            m_paramManager.addRadioButtonToArray("Method", m_headerValueRad);

            m_paramManager.addHeaderWidget("Axis", m_axisWidget, "Trace", "Offset");
            m_paramManager.addHeaderWidget("Sort1", m_sort1Widget, "Receiver", "LineNumber");
            m_paramManager.addHeaderWidget("Sort2", m_sort2Widget, "Receiver", "PointNumber");
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void setAxis(String table, String column) {
        try {
            m_axisWidget.setPreferredTableAndColumn(table, column);
            // setSelected on a radio fires no ActionEvent, so choosing the axis this way does not
            // broadcast a change to listeners.
            m_headerValueRad.setSelected(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public String getAxisTable() {
        return m_axisWidget.getTable();
    }
    
    public String getAxisColumn() {
        return m_axisWidget.getColumn();
    }
    
    /**
     * True when traces are to be sorted and spaced evenly; when false, getAxisTable and
     * getAxisColumn give the header that positions them.
     */
    public boolean isUniformSpacing() {
        return m_sortRad.isSelected();
    }
    
    public void sortEnsemble(Ensemble ensemble) {
        try {
            if (ensemble == null) {
                return;
            }
            
            String col1 = m_sort1Widget.getColumn();
            
            // Only LineNumber, PointNumber and PointIndex, compared case-insensitively, count as
            // integer columns; for example a primary column of "Offset" takes the double branch,
            // which sorts on the primary header alone and ignores the secondary selector. A null
            // column makes this line throw, which is logged and leaves the ensemble unsorted.
            boolean sortInt = col1.equalsIgnoreCase("LineNumber") || col1.equalsIgnoreCase("PointNumber") || col1.equalsIgnoreCase("PointIndex");
            
            if (sortInt) {
                ensemble.sortInt(0, m_sort1Widget.getTable(), m_sort1Widget.getColumn(), m_sort2Widget.getTable(), m_sort2Widget.getColumn());
            } else {
                ensemble.sortDouble(0, m_sort1Widget.getTable(), m_sort1Widget.getColumn());
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }    

    public void setEnsembleHeaderDictionary(EnsembleHeaderDictionary dict) {
        try {
            m_sort1Widget.setEnsembleHeaderDictionary(dict);
            m_sort2Widget.setEnsembleHeaderDictionary(dict);
            m_axisWidget.setEnsembleHeaderDictionary(dict);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void setParentParameterTree(ParameterTree parentTree) {
        try {           
            // A null parentTree makes this throw; the error is only logged and the manager keeps
            // its previous tree.
            m_paramManager.setTree(parentTree.ParameterTree_get("AxisOptions"));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void saveParameters() {
        try {
            m_paramManager.saveParameters();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);        
        }
    }
    
    /**
     * Pushes the plane to all three selectors, whose per-plane defaults were registered in the
     * constructor.
     */
    public void setPickPlane(PickPlaneEnum pickPlane) {
        try {
            m_pickPlane = pickPlane;
            m_sort1Widget.setPickPlane(pickPlane);
            m_sort2Widget.setPickPlane(pickPlane);
            m_axisWidget.setPickPlane(pickPlane);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);        
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // The broadcast carries no data, so listeners must query this widget's getters for the
            // new state.
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
