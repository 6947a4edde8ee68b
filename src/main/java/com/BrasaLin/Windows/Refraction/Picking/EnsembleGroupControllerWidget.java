/*
 * Panel for choosing how an ensemble is split into groups: no grouping, grouping keyed on a chosen
 * header, or grouping by a trace count. prepareGroup stores the parent ensemble and gives its
 * dictionary to the header selector, then prepareGroupInfo rebuilds the shared group manager from
 * the current radio choice. Every user change repeats that rebuild before broadcasting, so a
 * listener reading groupManager() after an event sees the new groups. The radio choice, the count
 * and the header are persisted under "GroupOptions" in a parent parameter tree.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelectorWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class EnsembleGroupControllerWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
    protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();
    protected PickPlaneEnum m_pickPlane = PickPlaneEnum.Shot;
    
    protected String m_tableKey, m_columnKey;
    
    protected EnsembleHeaderDictionary m_dictionary = new EnsembleHeaderDictionary();
    
    /**
     * Null until prepareGroup receives a non-null ensemble; prepareGroupInfo hands whatever is
     * stored here to the group manager.
     */
    protected Ensemble m_parentEnsemble = null;
    
    protected EnsembleGroupManager m_groupManager = new EnsembleGroupManager();
    
    public EnsembleGroupManager groupManager() {
        return m_groupManager;
    }
    
    protected boolean m_ignoreCombo = true;
    
    protected GenericObjectListener m_listener = new GenericObjectListener();        
    
    public GenericObjectListener listener() {
        return m_listener;
    }
    
    protected JRadioButton m_offRad = new JRadioButton("Grouping off");

    protected JRadioButton m_headerRad = new JRadioButton("Group using header value");
    protected JRadioButton m_countRad = new JRadioButton("Group by trace count");

    protected ButtonGroup m_group = new ButtonGroup();

    protected EnsembleHeaderSelectorWidget m_header;
    
    protected JTextField m_countText = new JTextField("100");

    public EnsembleGroupControllerWidget() {
        super(Direction.Vertical, 4, null);

        try {
            m_offRad.addActionListener(this);
            m_headerRad.addActionListener(this);
            m_countRad.addActionListener(this);
            // A text field fires its action on Enter, so typing a new count and pressing Enter
            // rebuilds the groups through actionPerformed.
            m_countText.addActionListener(this);
            
            m_header = new EnsembleHeaderSelectorWidget(0, "Select group header");
            
            m_header.listener().addListener(this);
            
            m_header.setPickPlanePrefs(PickPlaneEnum.Shot, "Receiver", "LineNumber");
            m_header.setPickPlanePrefs(PickPlaneEnum.Receiver, "Shot", "LineNumber");
            // The Bin plane shares the Shot plane's default of receiver line numbers.
            m_header.setPickPlanePrefs(PickPlaneEnum.Bin, "Receiver", "LineNumber");

            m_group.add(m_offRad);
            
            m_group.add(m_headerRad);
            m_group.add(m_countRad);

            addComponent(m_offRad, 0);
            createGapLabel(12);
            addComponent(m_headerRad, 0);
            addComponent(m_header, 0);
            createGapLabel(12);
            addComponent(m_countRad, 0);

            GridLayoutWidget gridLayoutWidget = createGridLayoutWidget(3, 0);
            gridLayoutWidget.addSimple(0, new JLabel("Count:"), m_countText);

            createGapLabel(12);                    
            addStretch(10);
            
            // Header grouping is the starting choice, so only the header selector is enabled,
            // matching the rule actionPerformed applies later.
            m_headerRad.setSelected(true);

            m_header.setEnabled(true);
            m_countText.setEnabled(false);

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            m_paramManager.addTextFieldConnector("Count", m_countText, "100");

            // Buttons are added in order, giving positions off = 0, header = 1 and count = 2 in
            // the "Method" array.
            m_paramManager.addRadioArray("Method", 1);
            m_paramManager.addRadioButtonToArray("Method", m_offRad);
            m_paramManager.addRadioButtonToArray("Method", m_headerRad);
            m_paramManager.addRadioButtonToArray("Method", m_countRad);

            m_paramManager.addHeaderWidget("Header", m_header, "Receiver", "LineNumber");
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void setGroupingOff() {
        try {
            // setSelected fires no ActionEvent, so the groups are not rebuilt and field enablement
            // is unchanged until prepareGroupInfo or a user action runs.
            m_offRad.setSelected(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public boolean isGroupingOff() {
        return m_offRad.isSelected();
    }
    
    public void prepareGroup(Ensemble ensemble) {
        try {
            // A null ensemble is ignored and the previous parent ensemble stays in use.
            if (ensemble == null) {
                return;
            }
            
            m_parentEnsemble = ensemble;

            // Refresh the header choices from the new ensemble, then rebuild the groups.

            m_header.setEnsembleHeaderDictionary(ensemble.dictionary());
            
            prepareGroupInfo();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
        
    public void setParentParameterTree(ParameterTree parentTree) {
        try {           
            m_paramManager.setTree(parentTree.ParameterTree_get("GroupOptions"));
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
    
    public void setPickPlane(PickPlaneEnum pickPlane) {
        try {
            m_pickPlane = pickPlane;
            m_header.setPickPlane(pickPlane);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);        
        }
    }
    
    public void prepareGroupInfo() {
        try {            
            // The parent is set on every call before any branch, so each mode works on the latest
            // ensemble.
            m_groupManager.setParentEnsemble(m_parentEnsemble);
            
            // Checks run in order: off first, then count; every other state, including the header
            // radio, falls through to header grouping.
            if (m_offRad.isSelected()) {
                m_groupManager.prepareNoGrouping();
                return;
            }
            
            if (m_countRad.isSelected()) {
                int count = Tools_Widget.extractInteger(m_countText, 100, 10, 1000);
                
                m_groupManager.prepareGroupsBasedOnCount(count);

                return;
            }
            
            String table = m_header.getTable();
            String column = m_header.getColumn();

            m_groupManager.prepareGroupsBasedOnInteger(table, column);
           
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected boolean m_ignoreEvents = false;
    
    /**
     * Same as setGroupingOff: the radio changes without an ActionEvent, so neither enablement nor
     * the groups are updated here, and no broadcast goes out.
     */
    public void selectGroupingOff() {
        try {
            m_ignoreEvents = true;
                    
            m_offRad.setSelected(true);
                    
            m_ignoreEvents = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        
        m_ignoreEvents = false;
    }
    
    /**
     * Selecting the header radio here likewise fires no event, leaving the groups as they were
     * built before.
     */
    public void selectHeaderGrouping() {
        try {
            m_ignoreEvents = true;
            
            m_headerRad.setSelected(true);
            
            m_ignoreEvents = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        
        m_ignoreEvents = false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {            
            // Enables only the input that belongs to the chosen method, then rebuilds the groups
            // before broadcasting so listeners see the result.
            m_header.setEnabled(m_headerRad.isSelected());
            m_countText.setEnabled(m_countRad.isSelected());
            
            prepareGroupInfo();
            
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Only header selector changes are forwarded. As in actionPerformed, the groups are rebuilt
     * first, so listeners see the groups of the new header.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            if (sender != m_header) {
                return;                
            }
            
            prepareGroupInfo();
            
            m_listener.broadcast(this, null);                        
            
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
