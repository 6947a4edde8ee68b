/*
 * Swing panel that stacks up to ten single-plot images vertically, all drawing the same table, and
 * shows the first m_numVisible of them in equal-height bands. A shared light grey cursor line
 * follows the mouse across every band. A press first lets each visible plot try to toggle its
 * lock. Otherwise the plot under the pointer either opens a popup listing the table's columns,
 * whose choice actionPerformed applies to that plot, or shows a message when its columns are set
 * by the application. Per-index setters forward to the plot at that index, and an out-of-range
 * index is caught and ignored.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class Java2D_TablePlotWidget_Stacked extends JPanel implements ActionListener, ComponentListener, KeyListener, MouseWheelListener, MouseMotionListener, MouseListener
{
    /**
     * Holds ten plots, created in the constructor; m_numVisible chooses how many from the front
     * are drawn.
     */
    protected ArrayList<Java2D_TablePlotImage_Single> m_list = new ArrayList<>();
    protected int m_numVisible = 3;
    public int m_vertLineCoord = -9;
    protected Table_Abstract m_table;

    /**
     * Popup entry that carries the column it adds, or, when ClearContents is true, clears the
     * plot's columns instead.
     */
    protected static class MenuItem extends JMenuItem
    {
        public boolean ClearContents = false;
        public String Column = "";
        public MenuItem(String col) { Column = col; }
    }
    protected JPopupMenu m_popupMenu = null;
    /**
     * Index of the plot whose popup is open, set before the popup is shown and read by
     * actionPerformed.
     */
    protected int m_popopRow = 0;


    /** Class constructor */
    public Java2D_TablePlotWidget_Stacked()
    {
        try
        {
            for (int n = 0; n < 10; n++)
                m_list.add(new Java2D_TablePlotImage_Single());

            this.addComponentListener(this);
            this.addMouseMotionListener(this);
            this.addMouseWheelListener(this);
            this.addMouseListener(this);;
            this.addKeyListener(this);
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    public int getNumVisible() { return m_numVisible; }
    public void setNumVisible(int numVisible)
    {
        // Clamped to 1..m_list.size(), so 0 becomes 1 and 15 becomes 10; the lower bound also
        // keeps paintComponent from dividing by zero.
        m_numVisible = Math.max(numVisible, 1);
        m_numVisible = Math.min(m_numVisible, m_list.size());
        repaint();
    }


    public void setTable(Table_Abstract table)
    {
        try
        {
            m_table = table;
            // Every plot gets the table, hidden ones too, so raising the visible count later needs
            // no extra setup.
            for (Java2D_TablePlotImage_Single image : m_list)
                image.setTable(table);
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    /** Check if columns can be selected by the user */
    public boolean getColumnsUserSelectable(int index)
    {
        try
        {
            // An index outside the list throws inside the try, and the result is false.
            return m_list.get(index).getColumnsUserSelectable();
        }
        catch (Exception error) { ExceptionMonitor.add(error); return false; }
    }


    /** Set if columns can be selected by the user */
    public void setColumnsUserSelectable(int index, boolean columnsUserSelectable)
    {
        try { m_list.get(index).setColumnsUserSelectable(columnsUserSelectable); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    /** Set the background color for the drawing area
     * @param index The index of the plot
     * @param c The color to set the background to*/
    public void setBackgroundColor(int index, Color c)
    {
        try { m_list.get(index).setBackgroundColor(c); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    /** Clear the list of columns to show on the plot
     * @param index The index of the plot */
    public void clearColumnNames(int index)
    {
        try { m_list.get(index).clearColumnNames(); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    /** Add a a name of a column to show on the plot
     * @param index The index of the plot
     * @param colName Name of the column to show */
    public void addColumnName(int index, String colName)
    {
        try { m_list.get(index).addColumnName(colName); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    @Override
    public void paintComponent(Graphics g)
    {
        try
        {
            Dimension size = getSize();
            Graphics2D g2d = (Graphics2D)g;
            // Uses integer division. A height of 601 with 3 plots gives 200-pixel bands at tops 0,
            // 200 and 400, leaving the last pixel row unpainted.
            int pixPerPlot = size.height / m_numVisible;

            for (int n = 0; n < m_numVisible; n++)
            {
                int top = n * pixPerPlot;
                int left = 0;
                // Passing the band's top lets each plot store its position in panel coordinates
                // for the hit tests in mousePressed.
                BufferedImage image = m_list.get(n).image(left, top, size.width, pixPerPlot);
                g2d.drawImage(image, left, n * pixPerPlot, null);
            }

            g2d.setColor(Color.lightGray);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
            // Drawn after all plots so the line crosses every band.
            g2d.drawLine(m_vertLineCoord, 0, m_vertLineCoord, size.height);
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    /** Draw a vertical line at specified horizontal position
     * @param x The horizontal position of the line */
    protected void drawVerticalLine(int x)
    {
        try { m_vertLineCoord = x; repaint(); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    @Override public void componentHidden(ComponentEvent e){ }
    @Override public void componentMoved(ComponentEvent e) {}
    @Override public void componentResized(ComponentEvent e)
    {
        try { repaint(); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }
    @Override public void componentShown(ComponentEvent e) { }
    @Override public void mouseClicked(MouseEvent event) { }
    @Override public void mouseEntered(MouseEvent event)
    {
        try { requestFocus(); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }
    @Override public void mouseExited(MouseEvent event) { }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Events from any other source are ignored.
            if (!(e.getSource() instanceof MenuItem)) return;
            MenuItem mi = (MenuItem)e.getSource();
            // Changes apply to the plot recorded in m_popopRow; that plot marks itself dirty, so
            // the repaint redraws it.
            if (mi.ClearContents)
                m_list.get(m_popopRow).clearColumnNames();
            else
                m_list.get(m_popopRow).addColumnName(mi.Column);

            repaint();
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    protected void showPopupmenu(int row, MouseEvent event)
    {
        try
        {
            // A new menu is built on each press, so it lists the table's current column names.
            m_popupMenu = new JPopupMenu();
            MenuItem item = new MenuItem("Clear selected columns");
            item.setText("Clear selected columns");
            item.addActionListener(this);
            // Flags the first entry so actionPerformed clears the columns instead of adding a
            // column named by its text.
            item.ClearContents = true;
            m_popupMenu.add(item);
            m_popupMenu.addSeparator();

            ArrayList<String> columns = m_table.column_listOfNames();
            for (String column : columns)
            {
                item = new MenuItem(column);
                item.setText(column);
                item.addActionListener(this);
                m_popupMenu.add(item);
            }
            m_popopRow = row;
            m_popupMenu.show(event.getComponent(), event.getX(), event.getY());
            m_popupMenu.setVisible(true);
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        try
        {
            // Lock checks come first because the lock icon lies inside a plot's image, so a press
            // on it toggles the lock instead of opening the popup.
            for (int n = 0; n < m_numVisible; n++)
            {
                if (m_list.get(n).checkIfLockClick(event.getX(), event.getY()))
                {
                    repaint();
                    return;
                }
            }

            // Without a table there are no columns to offer, so neither a popup nor a message
            // appears.
            if (m_table == null) return;
            for (int n = 0; n < m_numVisible; n++)
            { if (m_list.get(n).insideImage(event.getX(), event.getY()))
                {
                    // A plot whose columns are not user selectable shows an error dialog instead
                    // of the menu.
                    if (m_list.get(n).getColumnsUserSelectable())
                    { showPopupmenu(n, event); return; }
                    else
                        JOptionPane.showMessageDialog(null, "Contents of the plot are controlled by the application", "Cannot modify display", JOptionPane.ERROR_MESSAGE);

                    return;
                }
            }
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }
    @Override public void mouseReleased(MouseEvent event) { }
    @Override public void keyPressed(KeyEvent event) { }
    @Override public void keyReleased(KeyEvent event) { }
    @Override public void keyTyped(KeyEvent event) { }
    @Override public void mouseDragged(MouseEvent event) { }
    @Override
    public void mouseMoved(MouseEvent event)
    {
        try { drawVerticalLine(event.getX()); }
        catch (Exception error) { ExceptionMonitor.add(error); }

    }
    @Override public void mouseWheelMoved(MouseWheelEvent event) {}
}
