/*
 * Plots one header column's value for each visible trace of an ensemble as a dot, placed at the
 * trace's PixelX shifted by StartX, with grid lines and value labels drawn to the left of StartX.
 * The plotted table and column come from the parameter tree, from setTableColumn, or from a popup
 * menu built out of the header dictionary on a mouse press; choosing a menu item writes the pair
 * back into the tree and repaints. The widget keeps its own copy of the ensemble's dictionary.
 * When a compare against the ensemble's dictionary fails, it replaces that copy and drops the
 * cached menu so the menu is rebuilt. Lock entries can fix the vertical range for a given table
 * and column. Traces whose shot or receiver IDs match the IDs held by Messenger get a green band
 * behind the dots.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_Plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class Java2D_EnsembleHeaderPlotWidget extends JPanel implements MouseListener,ActionListener
{
    protected static final Font m_labelFont=new Font("SansSerif",Font.TRUETYPE_FONT,9);
    protected static final Font m_valueFont=new Font("SansSerif",Font.TRUETYPE_FONT,12);
    protected static final Color m_oddRowTextColor=new Color(0,0,0);
    protected static final Color m_evenRowTextColor=new Color(0,0,0);
    protected static final Color m_validHeaderTextColor=new Color(0,0,255);
    protected static final Color m_invalidHeaderTextColor=new Color(255,0,0);
    protected static final Color m_dividingLineColor=new Color(200,200,200);
    protected static final Color m_selectedColor=new Color(44,255,44);
    /**
     * Filled over the whole panel at the start of every paint, before any other drawing.
     */
    public Color BackgroundColor=new Color(255,255,240);
    public Color DotColor=Color.BLUE;
    /**
     * Percentage passed to addPercentBuffer to widen the computed data range, so the highest and
     * lowest dots are not drawn on the panel edges.
     */
    public double PercentBuffer=5.0;
    //-------------------------------
    protected ParameterTree m_paramTree;
    //-------------------------------
    public int StartX=0;
    //-------------------------------
    protected Range_Double m_range=new Range_Double();
    /**
     * Private copy of the ensemble's dictionary, used for the column lookup and the popup menu;
     * null until the first non-null ensemble arrives.
     */
    protected EnsembleHeaderDictionary m_dictionary=null;
    protected Ensemble m_ensemble=null;
    //===============================

    protected String m_tableName;
    /**
     * Together with m_tableName, names the header entry that is plotted; both default to Trace and
     * Offset.
     */
    protected String m_columnName;

    /**
     * A fixed vertical range for one table and column, matched case-insensitively; it replaces the
     * automatic range in paintComponent.
     */
    protected class LockInfo
    {
        public String Table="";
        public String Column="";
        public double Minimum=0.0;
        public double Maximum=0.0;
    }
    //===============================

    protected ArrayList<LockInfo> m_lockList=new ArrayList<LockInfo>();
    /**
     * With no locks left, the next paint goes back to the range computed from the data.
     */
    public void clearLockInfo()
    {
        m_lockList.clear();
        this.repaint();
    }
    /**
     * An existing entry for the same pair, compared ignoring case, is overwritten in place, so
     * this method keeps at most one entry per pair; otherwise a new entry is appended.
     */
    public void setLockedRangeAndTableColumn(double min,double max,String lockTable,String lockColumn)
    {
        try
        {
            for(LockInfo li:m_lockList)
            {
                if(li.Table.equalsIgnoreCase(lockTable)&&li.Column.equalsIgnoreCase(lockColumn))
                {
                    li.Minimum=min;
                    li.Maximum=max;
                    return;
                }
            }

            LockInfo li=new LockInfo();
            li.Table=lockTable;
            li.Column=lockColumn;
            li.Minimum=min;
            li.Maximum=max;

            m_lockList.add(li);
            this.repaint();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Menu item that carries the table and column it selects, read back in actionPerformed.
     */
    protected static class MenuItem extends JMenuItem
{
    public String Table="";
    public String Column="";
    public MenuItem(String tbl,String col)
    {
        Table=tbl;
        Column=col;
    }
}
    /**
     * Cached popup menu; null means showPopupMenu builds it again from m_dictionary on the next
     * press.
     */
    protected JPopupMenu m_popupMenu=null;
    //===============================
    public Java2D_EnsembleHeaderPlotWidget()
    {
        try
        {
            // The panel listens to its own mouse events so that a press can open the column menu.
            this.addMouseListener(this);

            m_tableName="Trace";
            m_columnName="Offset";
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //===============================

    public void setParameterTree(ParameterTree pt)
    {
        try
        {
            m_paramTree=pt;

            // Loads the pair stored in the tree, falling back to Trace and Offset; later calls to
            // setTableColumn write changes back into this same tree.
            m_tableName=m_paramTree.string_get("Table","Trace");
            m_columnName=m_paramTree.string_get("Column","Offset");
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void setTableColumn(String table,String column)
    {
        try
        {
            // Does not repaint; actionPerformed repaints after calling this.
            m_tableName=table;
            m_columnName=column;

            if(m_paramTree!=null)
            {
                m_paramTree.string_put("Table",m_tableName);
                m_paramTree.string_put("Column",m_columnName);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //===============================

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Ignores events from anything other than the column items built in showPopupMenu.
            if(!(e.getSource() instanceof MenuItem)) return;
            MenuItem mi=(MenuItem)e.getSource();
            setTableColumn(mi.Table,mi.Column);
            this.repaint();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //===============================

    public void setEnsemble(Ensemble ensemble)
    {
        try
        {
            // A null ensemble keeps the previous dictionary copy and menu, and paint then draws
            // only the background and the divider.
            m_ensemble=ensemble;

            if(m_ensemble!=null)
            {
                // First ensemble ever?
                if(m_dictionary==null)
                {
                    // The copy is taken, rather than a reference kept, so that later compare calls
                    // can notice changes in the ensemble's own dictionary.
                    m_dictionary=m_ensemble.dictionary().createExactCopy();
                    m_popupMenu=null;
                }

                // Has the dictionary changed?
                if(!ensemble.dictionary().compare(m_dictionary))
                {
                    m_dictionary=m_ensemble.dictionary().createExactCopy();
                    m_popupMenu=null;
                }
            }
            this.repaint();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    //===============================
    public boolean StackSelectionMode=false;
    /**
     * Draws in a fixed order (background, divider, selection bands, grid and labels, title, dots),
     * so the bands stay underneath everything else.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        try
        {
            Graphics2D g2d=(Graphics2D)g;
            Dimension size=this.getSize();

            g2d.setColor(BackgroundColor);
            g2d.fillRect(0,0,size.width,size.height);

            g2d.setColor(m_dividingLineColor);
            g2d.drawLine(StartX,0,StartX,size.height);

            // With no ensemble, only the background and the divider at StartX are drawn.
            if(m_ensemble==null) return;

            // Has the dictionary changed?
            if(!m_ensemble.dictionary().compare(m_dictionary))
            {
                // Repeats the check from setEnsemble because the dictionary can change between
                // calls; the column lookup below relies on this copy being current.
                m_dictionary=m_ensemble.dictionary().createExactCopy();
                m_popupMenu=null;
            }

            //===========================
            // Highlight Traces of the selected Stack;
            //===========================
            if(StackSelectionMode)
            {
                // Draw stack highlights.
                if(m_ensemble.dictionary().containsEntry("Trace","ShotID"))
                {
                    // In stack mode, a trace gets a band if its Trace.ShotID matches
                    // Messenger.shotID, and again in the next loop if its Trace.ReceiverID matches
                    // Messenger.receiverID, so either match is enough.
                    int indexShotID=m_ensemble.dictionary().getEntryIndex("Trace","ShotID");
                    for(int k=0;k<m_ensemble.traceCount();k++)
                    {
                        EnsembleTrace t=m_ensemble.trace(k);

                        int shotID=t.header().getInt(indexShotID);

                        // The band is 7 px wide, centred on the trace: for a pixel of 40 it covers
                        // x 37 to 43.
                        int pixel=t.PlotData.PixelX+StartX;
                        boolean selected=(shotID==Messenger.shotID());
                        if(selected&&t.PlotData.Visible&&(pixel>=0)&&(pixel<size.width))
                        {
                            g2d.setColor(m_selectedColor);
                            g2d.fillRect(pixel-3,0,7,size.height);
                        }
                    }
                }
                if(m_ensemble.dictionary().containsEntry("Trace","ReceiverID"))
                {
                    int indexRecID=m_ensemble.dictionary().getEntryIndex("Trace","ReceiverID");
                    for(int k=0;k<m_ensemble.traceCount();k++)
                    {
                        EnsembleTrace t=m_ensemble.trace(k);

                        int recID=t.header().getInt(indexRecID);

                        int pixel=t.PlotData.PixelX+StartX;
                        boolean selected=(recID==Messenger.receiverID());
                        if(selected&&t.PlotData.Visible&&(pixel>=0)&&(pixel<size.width))
                        {
                            g2d.setColor(m_selectedColor);
                            g2d.fillRect(pixel-3,0,7,size.height);
                        }
                    }
                }
            }
            //===========================
            // Highlight Traces associated w/the selected ShotID,ReceiverID;
            //===========================
            else if(m_ensemble.dictionary().containsEntry("Shot","ShotID")&&
                    m_ensemble.dictionary().containsEntry("Receiver","ReceiverID"))
            {
                // Outside stack mode, a trace is highlighted only when both its Shot.ShotID and
                // its Receiver.ReceiverID match the current selection.
                int indexShotID=m_ensemble.dictionary().getEntryIndex("Shot","ShotID");
                int indexRecID=m_ensemble.dictionary().getEntryIndex("Receiver","ReceiverID");

                for(int k=0;k<m_ensemble.traceCount();k++)
                {
                    EnsembleTrace t=m_ensemble.trace(k);

                    int recID=t.header().getInt(indexRecID);
                    int shotID=t.header().getInt(indexShotID);

                    int pixel=t.PlotData.PixelX+StartX;
                    boolean selected=(recID==Messenger.receiverID())&&(shotID==Messenger.shotID());
                    if(selected&&t.PlotData.Visible&&(pixel>=0)&&(pixel<size.width))
                    {
                        g2d.setColor(m_selectedColor);
                        g2d.fillRect(pixel-3,0,7,size.height);
                    }
                }
            }
            //===========================

            if(!m_dictionary.containsEntry(m_tableName,m_columnName)) return;
            // If the chosen column is missing from the dictionary, painting stops here, leaving
            // only the background and the bands.
            int index=m_dictionary.getEntryIndex(m_tableName,m_columnName);

            // Determine the minimum and maximum data values.
            m_range.clearRange();
            // Only visible traces that fall inside the panel contribute, so traces scrolled
            // off-screen do not stretch the axis.
            for(int k=0;k<m_ensemble.traceCount();k++)
            {
                EnsembleTrace t=m_ensemble.trace(k);

                int pixel=t.PlotData.PixelX+StartX;
                if(t.PlotData.Visible&&(pixel>=0)&&(pixel<size.width))
                {
                    double headerValue=t.header().getDouble(index);
                    m_range.expandRange(headerValue);
                }
            }

            // No trace contributed a value, so there is nothing to scale or plot.
            if(!m_range.rangeValid()) return;

            // For plotting purposes, add an additional buffer to the range.
            m_range.addPercentBuffer(this.PercentBuffer);

            // Draw the Y-Axis grid lines and labels as warranted;
            // Determine the Y-Scaling and shift of the values.
            double max=m_range.rangeMax();
            // A matching lock replaces min and max after the percent buffer has been applied, so
            // the locked bounds are used exactly; if several entries match, the last one wins.
            double min=m_range.rangeMin();

            try
            {
                for(LockInfo li:m_lockList)
                    if(li.Table.equalsIgnoreCase(m_tableName)&&li.Column.equalsIgnoreCase(m_columnName))
                {
                    min=li.Minimum;
                    max=li.Maximum;
                }
            }
            catch(Exception error) { }

            // y values = ((-(size.height-1)/range)*x)+shift.
            // y values = (scale*x)+shift.
            double scale=-(double)(size.height-1)/(max-min);
            // Maps max to y=0 and min to y=height-1; with height 101, min 0 and max 50, scale is
            // -2 and shift is 100, so a value of 25 lands at y=50.
            double shift=0-(scale*max);

            // Set the font for drawing the values labels.
            double tick=Tools_Plot.tickMarkInterval(m_range.range(),5);
            // Truncating toward zero puts the first tick on a multiple of the tick interval at or
            // beyond min: min 7.3 with tick 2 starts at 6, and min -7.3 starts at -6.
            long temp=(long)(min/tick);
            double v=temp*tick;
            g2d.setFont(Tools_FontLibrary.AxisFont);
            int stringHeight=g2d.getFontMetrics().getHeight();

            // Draw HORIZONTAL lines for each Y-Axis label value.
            g2d.setColor(Color.lightGray);
            // A sentinel far off-screen, so the first label is always drawn.
            int priorY=-99999;
            for(;v<max;v+=tick)
            {
                String s=Tools_Strings.doubleToString(v,m_range.range(),true);

                int iy=(int)((v*scale)+shift);

                // Draw HORIZONTAL Grid-Line.
                g2d.setColor(Color.lightGray);
                g2d.drawLine(StartX,iy,size.width,iy);

                // Draw the "number"
                g2d.setColor(Color.BLACK);
                int stringWidth=g2d.getFontMetrics().stringWidth(s);
                // Labels are right-aligned 2 px to the left of the divider at StartX.
                int strLeft=StartX-stringWidth-2;

                // A label is skipped when it would sit within 14 px of the last drawn one, while
                // every grid line is still drawn.
                if(Math.abs(iy-priorY)>14)
                {
                    priorY=iy;
                    g2d.drawString(s,strLeft,iy+4);
                }
            }
            g2d.setColor(Color.BLACK);
            String lbl=m_tableName+" - "+m_columnName;
            int stringWidth=g2d.getFontMetrics().stringWidth(lbl);
            // The title is centred horizontally and drawn twice: with its baseline one font height
            // from the top, and again just above the bottom edge.
            int lx=(size.width/2)-(stringWidth/2);
            g2d.drawString(lbl,lx,stringHeight);
            g2d.drawString(lbl,lx,size.height-2);

            // Draw the points.
            g2d.setColor(this.DotColor);
            // Each dot is a 5 px circle centred on the trace's pixel column and on its scaled
            // header value, using the same visibility test as the range loop.
            for(int k=0;k<m_ensemble.traceCount();k++)
            {
                EnsembleTrace t=m_ensemble.trace(k);

                int pixel=t.PlotData.PixelX+StartX;
                if(t.PlotData.Visible&&(pixel>=0)&&(pixel<size.width))
                {
                    double headerValue=t.header().getDouble(index);
                    int y=(int)((scale*headerValue)+shift);
                    g2d.fillOval(pixel-2,y-2,5,5);
                }
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //===============================

    @Override
    public void mouseClicked(MouseEvent event)
    {
    }
    //===============================
    @Override
    public void mouseEntered(MouseEvent event)
    {
    }
    //===============================
    @Override
    public void mouseExited(MouseEvent event)
    {
    }
    //===============================
    protected void showPopupMenu(MouseEvent event)
    {
        try
        {
            // The menu needs a dictionary copy, which exists only after a non-null ensemble has
            // been set.
            if(m_ensemble==null) return;
            if(m_dictionary==null) return;

            if(m_popupMenu==null)
            {
                m_popupMenu=new JPopupMenu();

                // Each table becomes a submenu with its own "Delay time data" and "Statics"
                // submenus; columns prefixed DTA_ or STATICS_ go into those, and all other columns
                // sit directly under the table.
                ArrayList<String> tables=m_dictionary.getListOfTableNames();
                for(String table:tables)
                {
                    JMenu menu=new JMenu(table);
                    m_popupMenu.add(menu);

                    JMenu menuDT=new JMenu("Delay time data");
                    menu.add(menuDT);

                    JMenu menuStatics=new JMenu("Statics");
                    menu.add(menuStatics);

                    ArrayList<String> columns=m_dictionary.getListOfColumnNames(table);
                    for(String column:columns)
                    {
                        MenuItem item3=new MenuItem(table,column);
                        item3.setText(column);
                        item3.addActionListener(this);

                        if(column.startsWith("DTA_"))
                        {
                            menuDT.add(item3);
                        }
                        else if(column.startsWith("STATICS_"))
                        {
                            menuStatics.add(item3);
                        }
                        else
                        {
                            menu.add(item3);
                        }
                    }
                }
            }

            //-------------------------------
            m_popupMenu.show(event.getComponent(),event.getX(),event.getY());
            m_popupMenu.setVisible(true);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //===============================
    @Override
    public void mousePressed(MouseEvent event)
    {
        try
        {
            // A press with any mouse button opens the column menu at the cursor.
            showPopupMenu(event);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //===============================
    @Override
    public void mouseReleased(MouseEvent event)
    {
    }
    //===============================
}
