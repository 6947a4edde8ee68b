/*
 * Shows the lines of a text file in a monospaced grid, with a two-row column ruler across the top
 * and 1-based line numbers down the left, and lets the user pick a column range by dragging or a
 * line by clicking its number. setFileName loads the lines, and setFirstLine or the mouse wheel
 * scrolls them. paintComponent renders the text, ruler and stored column bands into a cached
 * off-screen image, then draws the drag and selected-column overlays over it on every paint. The
 * mouse handlers convert pixels to columns with m_mainLeft and m_pixPerColumn, which only a full
 * image redraw sets, and report results through the weakly held Listener.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

public class AsciiFileWidget extends JPanel implements MouseWheelListener, MouseMotionListener, MouseListener
{
    /**
     * Held as a weak reference, so the widget does not keep its listener alive; every callback
     * dereferences it with get().
     */
    protected WeakReference<Listener> m_listener;
    
    protected String m_fileName = "";
    
    //------------------------------------------------------------------------------------------------
    //  Data
    //------------------------------------------------------------------------------------------------
    protected ArrayList<String> m_lines = new ArrayList<String>();
    /**
     * Returns the live list rather than a copy; setFileName clears and refills this same list.
     */
    public ArrayList<String> lines()
    {
        return( m_lines );
    }
    
    //------------------------------------------------------------------------------------------------
    //  Construction
    //------------------------------------------------------------------------------------------------
    protected AsciiImportData m_data;
    
    /**
     * Registers the widget as its own motion, wheel and button listener, so the handlers below
     * receive all mouse input without further wiring.
     */
    public AsciiFileWidget(Listener listener, AsciiImportData data)
    {
        try 
        {
            m_data = data;
            
            m_listener = new WeakReference<Listener>(listener);
            
            addMouseMotionListener( this );
            addMouseWheelListener( this );
            addMouseListener( this );
        }
        catch( Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Columns reported by handleColumnsSelected are 1-based and inclusive; rows reported by
     * handleRowSelected count from 1 plus the first visible line.
     */
    public interface Listener
    {
        /**
         * Called on mouse release after a drag, with minCol not greater than maxCol.
         */
        public void handleColumnsSelected(AsciiFileWidget widget, int minCol, int maxCol);
        public void handleRowSelected(AsciiFileWidget widget, int row);
        /**
         * Called at the end of each successful paintComponent, including paints that only redraw
         * the drag overlay.
         */
        public void handleJustPainted(AsciiFileWidget widget);
    }
    
    //------------------------------------------------------------------------------------------------
    //  Drawing
    //------------------------------------------------------------------------------------------------
    // Header       
    protected String m_header1 = "000000000111111111122222222223333333333444444444455555555556666666666777777777788888888889999999999000000000011111111111";
    /**
     * Read down each column, this line and the one above give a two-digit ruler: the upper line is
     * the tens digit and this line the units digit of each 1-based column.
     */
    protected String m_header2 = "123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";

    /**
     * Width of the line-number gutter, measured in character columns and turned into pixels as
     * m_mainLeft.
     */
    protected int    m_numRowHeaderColumns = 6;
    protected int    m_mainLeft;
    protected int    m_rowHeight = 12;
    protected double m_pixPerColumn = 2.0;
    
    // image
    protected BufferedImage m_image = new BufferedImage(7, 7, BufferedImage.TYPE_INT_ARGB );
    /**
     * When true, the next paint rebuilds the cached image; when false, paint only copies the image
     * and draws the overlays.
     */
    public boolean m_forceDrawImage = true;

    // data
    public int NumRowsVisible = 10;
    
    protected int m_firstLine = 0;
    public int firstLine()
    {
        return( m_firstLine );
    }
    public void setFirstLine(int firstLine)
    {    
        try 
        {
            // Negative values clamp to 0; no upper bound is applied, and rows past the end draw as
            // numbers with no text.
            m_firstLine = Math.max(firstLine, 0);
            forceImagePaint();
        }
        catch( Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    public void forceImagePaint()
    {
        m_forceDrawImage = true;
        this.repaint();
    }

    /**
     * A monospaced font is needed, because pixel-to-column conversion assumes every character has
     * the same width.
     */
    protected Font m_font = new Font(Font.MONOSPACED, Font.PLAIN, 16 );

    @Override
    public void paintComponent(Graphics g)
    {
        try 
        {
            Dimension size = this.getSize();
            // A change in size needs a new buffer, and the new buffer is blank, so a full redraw
            // is forced.
            if (m_image.getHeight() != size.height || m_image.getWidth() != size.width)
            {
                m_image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
                m_forceDrawImage = true;
            }

            if (m_forceDrawImage)
            {
                Graphics2D g2d;

                g2d = m_image.createGraphics();

                g2d.setFont(m_font);

                g2d.setColor(Color.white);
                g2d.fillRect(0, 0, size.width, size.height);

                // Two pixels of spacing are added to the font height; text baselines fall on
                // multiples of this value.
                m_rowHeight = 2 + g2d.getFontMetrics().getHeight();
                NumRowsVisible = 1 + size.height / m_rowHeight;

                int headerWidth = g2d.getFontMetrics().stringWidth(m_header1);
                // Average character width of the ruler, which for a monospaced font is the width
                // of every column.
                m_pixPerColumn = ((double) headerWidth) / ((double) m_header1.length());
                // Rounds the gutter width to the nearest pixel; for example, at 9.6 pixels per
                // column, 0.5 + 6 * 9.6 = 58.1 gives 58.
                m_mainLeft = (int) (0.5 + ((double) m_numRowHeaderColumns) * m_pixPerColumn);

                // Header
                g2d.setColor(Color.lightGray);
                g2d.fillRect(0, 0, size.width, 2 * m_rowHeight);

                g2d.setColor(Color.blue);
                g2d.drawString(m_header1, m_mainLeft, m_rowHeight);

                g2d.drawString(m_header2, m_mainLeft, 2 * m_rowHeight);

                // row header
                g2d.setColor(Color.lightGray);
                g2d.fillRect(0, 0, m_mainLeft, size.height);

                // data
                int row = m_firstLine;
                // The first data baseline is at three row heights, so data row 0 fills the band
                // between 2h and 3h, just below the two ruler rows.
                for (int y = 3 * m_rowHeight; y < size.height; y += m_rowHeight)
                {
                    String header = Integer.toString(row + 1);

                    g2d.setColor(Color.blue);
                    g2d.drawString(header, 0, y);

                    g2d.setColor(Color.black);
                    if(row < m_lines.size() )
                    {
                        g2d.drawString(m_lines.get(row), m_mainLeft, y);
                    }
                    row++;
                }
                
                // Active columns
                g2d.setColor(m_columnColor);
                ArrayList<AsciiImportData.Column> columns = m_data.columns();
                for(AsciiImportData.Column column : columns)
                {
                    // Columns with a first or last position below 1 are treated as undefined and
                    // are not drawn.
                    if( column.FirstColumn >= 1 && column.LastColumn >= 1)
                    {
                        // FirstColumn is 1-based, so 1 is subtracted before the gutter columns are
                        // added.
                        int left  = (int)(m_pixPerColumn * ( (column.FirstColumn  - 1) + m_numRowHeaderColumns));
                        int width = (int)(m_pixPerColumn * ( (column.LastColumn - column.FirstColumn) + 1));
                    
                        g2d.fillRect(left, 2*m_rowHeight, width, size.height);
                    }
                }
                
                // A full redraw ends any drag overlay in progress.
                m_draggingColumns = false;
            }
            
            Graphics2D g2d = (Graphics2D) g;
            g2d.drawImage(m_image, 0, 0, null);
            
            if (m_draggingColumns)
            {
                int minCol = Math.min(m_dragCol1, m_dragCol2);
                int maxCol = Math.max(m_dragCol1, m_dragCol2);

                g2d.setColor(m_dragColor);

                // The drag columns are already 0-based, so no 1 is subtracted here, unlike for the
                // stored columns.
                int left = (int) (m_pixPerColumn * ((double) (minCol + m_numRowHeaderColumns)));
                int width = (int) (m_pixPerColumn * ((double) (maxCol - minCol + 1)));

                g2d.fillRect(left, 0, width, size.height);
            }

            if(m_data.SelectedColumnIndex >= 0 && m_data.SelectedColumnIndex < m_data.getRowCount() )
            {
                AsciiImportData.Column column = m_data.columns().get(m_data.SelectedColumnIndex);

                if(column.FirstColumn >= 1 && column.LastColumn >= 1 )
                {
                    g2d.setColor(m_columnColorSel);

                    int left  = (int) (m_pixPerColumn * ((double) (column.FirstColumn-1  + m_numRowHeaderColumns)));
                    int width = (int) (m_pixPerColumn * ((double) (column.LastColumn - column.FirstColumn + 1)));

                    g2d.fillRect(left, 2*m_rowHeight, width, size.height);
                }
            }
        
            // Cleared only after a successful paint, so an exception leaves the image marked for
            // redraw.
            m_forceDrawImage = false;
            m_listener.get().handleJustPainted(this);
        } 
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    
    //------------------------------------------------------------------------------------------------
    //  Selection of Fields
    //------------------------------------------------------------------------------------------------
    protected Color m_dragColor        = new Color(128, 128, 128, 128);
            
    protected Color m_columnColor      = new Color(255, 255, 128, 64 );
    protected Color m_columnColorSel   = new Color(122, 122, 255, 64 );

    protected boolean m_draggingColumns = false;
    protected int m_dragCol1 = 0;
    protected int m_dragCol2 = 0;

    
    //------------------------------------------------------------------------------------------------
    //  Main-Processing
    //------------------------------------------------------------------------------------------------    
    public void setFileName(String fileName)
    {
        try
        {
            m_fileName = fileName;
            
            m_lines.clear();
            m_firstLine = 0;
  
            // The lines and scroll position are reset before this check, so a missing file leaves
            // the widget empty.
            if( !Tools_FileSystem.exists_file(m_fileName) )
            {
                return;
            }
            
            File file = new File( m_fileName);

            BufferedReader br = new BufferedReader( new FileReader(fileName) );
            
            String line = br.readLine();
            while(line != null )
            {
                m_lines.add(line);
                line = br.readLine();
            }
            br.close();
            
            m_forceDrawImage = true;
            this.repaint();
        }
        catch( Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }    

    
    //------------------------------------------------------------------------------------------------
    //  Mouse Processing
    //------------------------------------------------------------------------------------------------
    @Override
    public void mouseDragged(MouseEvent event)
    {
        try 
        {
            if (m_draggingColumns)
            {
                // Pixels right of the gutter are divided by the column width to get a 0-based
                // column; positions left of the gutter clamp to column 0.
                m_dragCol2 = (int) (((double) (event.getX() - m_mainLeft)) / m_pixPerColumn);
                if (m_dragCol2 < 0)
                {
                    m_dragCol2 = 0;
                }

                m_draggingColumns = true;
                // Only the overlay changes while dragging, so the cached image is reused.
                m_forceDrawImage = false;
                this.repaint();
            }
        }
        catch( Exception error) 
        {
            ExceptionMonitor.add( error );
        }
    }

    @Override
    public void mouseMoved(MouseEvent event)
    {
        
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent event)
    {
        try 
        {
            if (event.getWheelRotation() < 0)
            {
                m_firstLine -= 5;
            }
            else
            {
                m_firstLine += 5;
            }

            if (m_firstLine < 0)
            {
                m_firstLine = 0;
            }

            // A drag flag set here lasts only until the forced redraw clears it.
            m_draggingColumns = true;
            m_forceDrawImage = true;
            this.repaint();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void mouseClicked(MouseEvent event)
    {
        
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {
        try 
        {
            this.requestFocus();
        }
        catch( Exception error) 
        {
            ExceptionMonitor.add( error );
        }
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
        
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        try 
        {
            // Only the primary button starts a selection.
            if(event.getButton() != MouseEvent.BUTTON1 )
            {
                return;
            }
            
            // Column Selection
            if(event.getX() > m_mainLeft )
            {
                m_dragCol1 = (int)(((double)(event.getX() - m_mainLeft)) / m_pixPerColumn);
                m_dragCol2 = m_dragCol1;

                m_draggingColumns = true;
                m_forceDrawImage  = false;
                this.repaint();
            }
            // Row header
            else if( event.getY() > 2 * m_rowHeight ) // Not the header
            {
                // Gives a 1-based line number; for example, with rowHeight 20 and firstLine 0, a
                // click at y = 55 gives 1 + 0 + 15 / 20 = 1. Clicks within the two ruler rows are
                // ignored by the check above.
                int r = 1 + m_firstLine + (event.getY() - (2 * m_rowHeight)) / m_rowHeight;
                
                m_listener.get().handleRowSelected(this, r);
                System.out.println("row = " + r );
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {
        try 
        {
            if (m_draggingColumns)
            {
                // The 0-based drag columns are converted to 1-based, so a drag over columns 4
                // through 6 reports 5 and 7.
                int minCol = 1 + Math.min(m_dragCol1, m_dragCol2); // 1-based column index
                int maxCol = 1 + Math.max(m_dragCol1, m_dragCol2);

                m_draggingColumns = false;
                // The drag flag is cleared and a full redraw requested before the listener is
                // told, so any change it makes to the column data is drawn on that redraw.
                m_forceDrawImage = true;
                this.repaint();

                m_listener.get().handleColumnsSelected(this, minCol, maxCol);
            }
        }
        catch( Exception error) 
        {
            ExceptionMonitor.add( error );
        }
    }
   
    
}
