/*
 * Shows a vertical stack of up to five 2D plots. Each plot draws one chosen column of the Shot and
 * Receiver geometry tables against a shared horizontal-axis column. The left panel holds the plot
 * count, axis column, symbol size and symbol choices, plus one Wrapper per plot slot holding its
 * column combo and SRC/REC checkboxes. Plots are only rebuilt when "Reload plot" is pressed. That
 * rebuild queries the project's geometry database for each visible slot and replaces its
 * paintables. Column lists come from the same database and are refreshed at construction and by
 * "Reload list of columns".
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_PointSymbol_ComboBox;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * The outer class receives events from the two buttons, the count combo and each Wrapper's
 * controls.
 */
public class TwoDStackedDatabaseWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, ISaveableFrame
{
    /**
     * The name is the fully qualified class name; TAB_UNIQUE returning false permits several of
     * these panels at once.
     */
    public String TAB_NAME() {return "com.BrasaLin.Windows.JDBC.TwoDStackedDatabaseWidget";}
    public String TAB_LABEL(){return "2D plots";}
    public String TAB_DESCRIPTION(){return "2D plots";}
    public boolean TAB_UNIQUE(){return false;}
    
    //Associated with each element of the stacked plot. Has all the information required to draw one of the plots with two components of symbols
    protected class Wrapper
    {
        public JCheckBox                CheckShowSource    = new JCheckBox("SRC");
        public JCheckBox                CheckShowReceiver  = new JCheckBox("REC");
        public ComboStringListWrapper   ComboColumn        = new ComboStringListWrapper();
        
        /**
         * Replaced with a new object each time reloadPlot runs for this slot with the matching box
         * checked.
         */
        protected Java2D_Paintable_Table ShotPaintable;
        protected Java2D_Paintable_Table ReceiverPaintable;
        
        /**
         * Checkbox clicks reach actionPerformed, which reacts only to the two buttons, and the
         * combo reaches an empty handler. A changed column or checkbox therefore takes effect only
         * at the next "Reload plot".
         */
        public Wrapper(ActionListener act, GenericObjectListener.Listener gen)
        {
            CheckShowSource  .addActionListener(act);
            CheckShowReceiver.addActionListener(act);
            ComboColumn.listener().addListener(gen);
        }
    }
    
    /**
     * Entry n belongs to plot n of m_widget; createLeftWidget adds m_maxPlots entries in order.
     */
    protected ArrayList<Wrapper> m_list = new ArrayList<>();
    
    protected Java2D_PointSymbol_ComboBox    m_symbolComboRec    = new Java2D_PointSymbol_ComboBox();
    protected Java2D_PointSymbol_ComboBox    m_symbolComboSrc    = new Java2D_PointSymbol_ComboBox();
    protected JTextField            m_sizeText          = new JTextField("5");
    protected JComboBox<String>     m_cmbCount          = new JComboBox<>();
    protected ComboStringListWrapper m_comboAxis        = new ComboStringListWrapper();
    protected JButton               m_btnReloadColumns;
    protected JButton               m_btnReloadPlot;
    
    /**
     * Sets both the number of plot slots in the stack and the number of Wrappers and count choices
     * created.
     */
    protected int m_maxPlots = 5;
    
    protected Java2D_VerticalStackWidget m_widget;

    public TwoDStackedDatabaseWidget()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        
        try
        {
            // The stack must exist before createLeftWidget, because filling and selecting
            // m_cmbCount fires itemStateChanged, which calls m_widget.setNumVisible.
            m_widget = new Java2D_VerticalStackWidget(m_maxPlots);
            m_widget.setNumVisible(3);
            m_widget.setColorVisible(false);
            setLeftComponent(createLeftWidget());
            setRightComponent(m_widget);

            // Runs after the left panel exists, so every Wrapper combo and the axis combo get the
            // column list.
            reloadListOfColumns();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected JComponent createLeftWidget()
    {
        try
        {
            int row = 0;
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            
            m_btnReloadColumns   = main.createButton("Reload list of columns", this, 0);
            m_btnReloadPlot      = main.createButton("Reload plot", this, 0);
            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Display options", 0);
            row = 0;
            grid.addSimple(row++, new JLabel("Plot count"),             m_cmbCount);
            grid.addSimple(row++, new JLabel("Horizontal axis"),        m_comboAxis);
            grid.addSimple(row++, new JLabel("Symbol size"),            m_sizeText);
            grid.addSimple(row++, new JLabel("Receiver symbol"),        m_symbolComboRec);
            grid.addSimple(row++, new JLabel("Shot symbol"),            m_symbolComboSrc);
            // The preferred axis column is set before any strings are loaded, so "PointNumber" can
            // be picked once reloadListOfColumns supplies the list.
            m_comboAxis.setPreferredSelected("PointNumber");
            m_comboAxis.listener().addListener(this);
            m_cmbCount.addItemListener(this);
            
            grid = main.createGridLayoutWidget(0, "Select column", 0);
            // Adds the choices "1" to "5", with each choice's index one less than its plot count,
            // and one Wrapper row per slot.
            for(int n=0; n<m_maxPlots; n++)
            {
                m_cmbCount.addItem(Integer.toString(n+1));
                Wrapper w = new Wrapper(this, this);
                grid.addSimple(n, w.ComboColumn, w.CheckShowSource, w.CheckShowReceiver, 10, 0, 0);
                w.CheckShowReceiver.setSelected(true);
                w.CheckShowSource.setSelected(true);
                m_list.add(w);
            }
            // Index 2 is the choice "3", which sets three visible plots and matches the initial
            // setNumVisible(3).
            m_cmbCount.setSelectedIndex(2);
            main.addStretch(10);
            
            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
            return main;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    protected void reloadAll()
    {
        try
        {
            // The bound is inclusive because the count is index + 1: index 2 reloads plots 0, 1
            // and 2.
            for(int n=0; n<=m_cmbCount.getSelectedIndex(); n++)
                reloadPlot(n);
            // Unzooms after all selected plots are rebuilt, so the view fits the new data.
            m_widget.unzoom();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void reloadPlot(int n)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Wrapper w = m_list.get(n);
            Java2D_Widget widget = m_widget.mainWidget(n);

            widget.transform().setTechnique(Java2D_Transform.Technique.Normal);
            // Clearing first keeps repeated reloads from stacking old layers on the same plot.
            widget.clearPaintableList();

            String axisX = m_comboAxis.getSelectedString();
            String axisY= w.ComboColumn.getSelectedString();

            if(w.CheckShowSource.isSelected())
            {
                // Axis lines are added only in the shot branch, so a plot with only REC checked is
                // drawn without them.
                widget.addPaintable(new Java2D_Paintable_AxisLines(), -9999);
                // With axis PointNumber and column C, this reads "SELECT PointNumber, C, ShotID
                // FROM Shot", capped at Pecos.MaxQueryRowCount rows.
                String query = String.format("SELECT %s, %s, %s FROM %s", axisX,axisY,"ShotID","Shot");
                Table_Abstract table = p.geometryDatabase().extractTableDataUsingQuery("Shot", query, Pecos.MaxQueryRowCount);
                w.ShotPaintable = new Java2D_Paintable_Table ();
                w.ShotPaintable.AttemptToPlotText = true;
                w.ShotPaintable.setTable(table);
                w.ShotPaintable.setAxisX(axisX);
                w.ShotPaintable.setAxisY(axisY);
                // The size is read from the text field on every reload; the shot and receiver
                // paintables pass it with different bounds (1..500 here, 3..21 below).
                w.ShotPaintable.Size_Pixel = Tools_Widget.extractInteger(m_sizeText, 3, 1, 500);
                w.ShotPaintable.Symbol     = m_symbolComboSrc.selectedSymbol();
                // Shots are always red and receivers blue, whatever symbol is chosen.
                w.ShotPaintable.FixedColor = Color.RED;
                widget.addPaintable(w.ShotPaintable, -9999);
            }
            if(w.CheckShowReceiver.isSelected())
            {
                String query = String.format("SELECT %s, %s, %s FROM %s", axisX,axisY,"ReceiverID","Receiver");
                Table_Abstract table = p.geometryDatabase().extractTableDataUsingQuery("Receiver", query, Pecos.MaxQueryRowCount);
                w.ReceiverPaintable = new Java2D_Paintable_Table ();
                w.ReceiverPaintable.AttemptToPlotText = true;
                w.ReceiverPaintable.setTable(table);
                w.ReceiverPaintable.setAxisX(axisX);
                w.ReceiverPaintable.setAxisY(axisY);
                w.ReceiverPaintable.Size_Pixel = Tools_Widget.extractInteger(m_sizeText, 3, 3, 21);
                w.ReceiverPaintable.Symbol     = m_symbolComboRec.selectedSymbol();
                w.ReceiverPaintable.FixedColor = Color.BLUE;
                widget.addPaintable(w.ReceiverPaintable, -9999);
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    protected void reloadListOfColumns()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            // One column list is shared by the axis combo and every per-plot combo.
            ArrayList<String> list = p.geometryDatabase().listOfColumnNames("Receiver", "Shot");
            for(Wrapper w : m_list)
                w.ComboColumn.setStringArray(list);
            m_comboAxis.setStringArray(list);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * The body is empty, so column changes do nothing until the plot is reloaded.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if(e.getSource() == m_cmbCount)
                m_widget.setNumVisible(m_cmbCount.getSelectedIndex() + 1);

        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionStaticsProject.singleton();
            // Events from the Wrapper checkboxes match neither button and fall through with no
            // effect.
            if(e.getSource() == m_btnReloadColumns)
            {
                reloadListOfColumns();
                return;
            }
            if(e.getSource() == m_btnReloadPlot)
            {
                reloadAll();
                return;
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
