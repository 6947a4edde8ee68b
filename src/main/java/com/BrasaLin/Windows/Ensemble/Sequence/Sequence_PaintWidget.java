/*
 * Draws the sequence's workers as a list with one fixed-height row each, showing a status flag, a
 * description, a status line and an unlocked icon. Mouse presses select rows, and any key toggles
 * the lock flag of the row under the mouse. The row height comes from the red flag icon, and both
 * painting and the input handlers use it with the shared TopPixel scroll offset to convert between
 * pixels and row indexes. The widget listens to the sequence and repaints when the sequence
 * reports it has just processed. After each paint it notifies its own listeners, which it holds
 * weakly.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

public class Sequence_PaintWidget extends JPanel 
	implements 
		ComponentListener, KeyListener, MouseWheelListener, MouseMotionListener,
		MouseListener,
		GenericObjectListener.Listener
	{	

		public static interface Listener {
			void justPainted(Sequence_PaintWidget painter);
		}
		
		/**
		 * Weak references let registration here leave listeners free to be collected; cleared
		 * entries are skipped in paintComponent but stay in the list.
		 */
		protected ArrayList < WeakReference<Listener>> m_listeners = new ArrayList<WeakReference<Listener>>();
		
		public void addListener(Listener l) {
			try {
				m_listeners.add(new WeakReference<Listener>(l));
			} catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
		
		protected EnsembleWorker_Sequence m_sequence;

		protected Image m_flagImageRed;
		protected Image m_flagImageGreen;
		protected Image m_flagImageYellow;


		protected Image m_unlocked;
		protected Image m_locked;
		
			
		protected Color m_selColor = new Color( 0xc0, 0xff, 0xff );

		/**
		 * Every row-to-pixel conversion multiplies or divides by this height.
		 */
		protected int m_rowHeight;
		/**
		 * paintComponent resets this to 0 when all rows fit, and otherwise caps it at
		 * NumPixelsRequired - Height.
		 */
		public int TopPixel = 0;
		public int NumPixelsRequired;
		 
		public int Height;
			
		/**
		 * keyPressed picks its row from this last mouse y, because key events carry no position.
		 */
		protected int m_mouse_pixel = 0;
		
		/**
		 * The constructor replaces the default with the flag icon width plus 5, so text starts
		 * clear of the flag drawn at x = 0.
		 */
		protected int m_leftPixel = 24;

		protected Font m_mainFont;
		protected Font m_smallFont;
	
		public Sequence_PaintWidget(EnsembleWorker_Sequence sequence) {
			try {
				m_sequence = sequence;
				m_sequence.addListener(this);			

				addComponentListener(this);
				addMouseMotionListener(this);
				addMouseWheelListener(this);
				addMouseListener(this);
				addKeyListener(this);
				
				// Rows are exactly as tall as the flag icon, so each flag fills one row.
				m_rowHeight = Tools_Bitmap.redFlag().getIconHeight();

				m_leftPixel = Tools_Bitmap.redFlag().getIconWidth()+5;

				m_unlocked = Tools_Bitmap.unlocked().getImage();
				m_locked = Tools_Bitmap.locked().getImage();
				m_flagImageRed = Tools_Bitmap.redFlag().getImage();
				m_flagImageGreen = Tools_Bitmap.greenFlag().getImage();
				m_flagImageYellow = Tools_Bitmap.yellowFlag().getImage();
				
				m_mainFont = new Font("Monospaced", 0, 12);
				m_smallFont = new Font("Monospaced", 0, 10);
				
			} catch (Exception ex) { ExceptionMonitor.add(ex); }
		}	

		 
		@Override
		public void componentHidden(ComponentEvent arg0) {
		}

		@Override
		public void componentMoved(ComponentEvent arg0) {
		}

		@Override
		public void componentResized(ComponentEvent arg0) {
		}

		@Override
		public void componentShown(ComponentEvent arg0) {
		}

		
		@Override
		public void paintComponent(Graphics g) {
			try {
				Height = getSize().height;
				int width = getSize().width;
				
				Graphics2D g2d = (Graphics2D)g;
				
				g2d.setColor(Color.WHITE);
				g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
				g2d.fillRect(0,0,width,Height);
				
				// For example, a row height of 20 and 10 workers need 200 px; with Height 150,
				// TopPixel is capped at 50.
				NumPixelsRequired = m_rowHeight * m_sequence.size();

				if (NumPixelsRequired <= Height) {
					TopPixel = 0;  
				} else {
					int max = NumPixelsRequired - Height;
					TopPixel = Math.min( TopPixel, max);
				}
				
				// Rows start above the panel by the scroll offset, so rows scrolled past are drawn
				// at negative y and clipped.
				int pixelY = -TopPixel;
				for (int n=0;n<m_sequence.size();n++) {
					EnsembleWorker_Base  worker = m_sequence.worker(n);						 
					
					if (n==m_sequence.getSelectedIndex()) {
						g2d.setColor(m_selColor);
						g2d.fillRect(0, pixelY, width, m_rowHeight);
					} 


					g2d.setColor(Color.LIGHT_GRAY);
					// Separator along the bottom edge of the row.
					g2d.drawLine(0,pixelY+m_rowHeight,width,pixelY+m_rowHeight);
		

					// main descriptor
					g2d.setColor(Color.BLACK);
					g2d.setFont(m_mainFont);
					int stringHeight = g2d.getFontMetrics().getHeight();
					// The description's baseline sits one main-font height below the row top.
					int y = pixelY + stringHeight;
					
					g2d.drawString(worker.ShortDescription, m_leftPixel, y);
					
					
					g2d.setFont(m_smallFont);
					// The status line's baseline is 2 px above the row bottom.
					y = pixelY + m_rowHeight - 2;
					
					g2d.setColor(Color.red);
					stringHeight = g2d.getFontMetrics().getHeight();
                    
					// A turned-off worker shows yellow whatever its Success value; only turned-on
					// workers show green with WorkTime or red with Reason.
					if (!worker.WorkerTurnedOn) {
						g2d.drawImage(m_flagImageYellow, 0, pixelY, null);						
						g2d.setColor(Color.red);
						g2d.drawString("Turned off", m_leftPixel, y);
					               
					} else if (worker.Success) {
                        g2d.drawImage(m_flagImageGreen, 0, pixelY, null);						
						g2d.setColor(Color.BLUE);
						g2d.drawString(String.format("Okay, time = %f ms", (float)worker.WorkTime), m_leftPixel, y);
										                                
                    } else {
						g2d.drawImage(m_flagImageRed, 0, pixelY, null);						
						g2d.setColor(Color.red);
						g2d.drawString(worker.Reason, m_leftPixel, y);
                    }
                 
    
					// The icon sits in a square at the right edge whose side equals the row
					// height; locked workers get no icon here.
					if (!worker.WorkerToggleLocked) {
					    g2d.drawImage(m_unlocked, width - m_rowHeight, pixelY, null);
                    }
		
					pixelY += m_rowHeight;
				}
				
				// Listeners run only after every row has been drawn.
				for (WeakReference<Listener> listener: m_listeners) {
					Listener l = listener.get();
					if (l != null)
						l.justPainted(this);
				}
				
			} catch (Exception ex) { ExceptionMonitor.add(ex); }
		}

		@Override
		public void keyPressed(KeyEvent event) {
			try {
				// An empty sequence has no row to toggle.
				if (m_sequence.size()<1)
					return;
				
				// For example, TopPixel 50, mouse y 35 and row height 20 give pix 85, which is row
				// 4.
				int pix = TopPixel + m_mouse_pixel;
				int sel = pix/ m_rowHeight;
				// The mouse can rest below the last row, so out-of-range rows are ignored.
				if (sel < 0 || sel >= m_sequence.size())
					return;
				
				m_sequence.worker(sel).WorkerToggleLocked = !m_sequence.worker(sel).WorkerToggleLocked;
				repaint();
			} catch (Exception error) { ExceptionMonitor.add(error); }
		}

		@Override
		public void keyReleased(KeyEvent event) { }

		@Override
		public void keyTyped(KeyEvent event) { }

		@Override
		public void mouseClicked(MouseEvent event) { }

		@Override
		public void mouseDragged(MouseEvent arg0) {
		}


		@Override
		public void mouseEntered(MouseEvent event) {
			try {
				// Taking focus on entry lets key presses reach this panel without a click first.
				requestFocus();
			} catch (Exception error) { ExceptionMonitor.add(error); }
		}

		@Override
		public void mouseExited(MouseEvent event) { 
		}

		@Override
		public void mouseMoved(MouseEvent event) {
			try {
				m_mouse_pixel = event.getY();
			} catch (Exception error) { ExceptionMonitor.add(error); }
		}

		@Override
		public void mousePressed(MouseEvent event) {
			try {
				// This uses the same y-to-row conversion as keyPressed, but with the press
				// position.
				int pix = TopPixel + event.getY();
				int sel = pix/ m_rowHeight;
				m_sequence.setSelectedIndex(sel);
				repaint();
			} catch (Exception error) { ExceptionMonitor.add(error); }
			
		}

		@Override
		public void mouseReleased(MouseEvent event) { }

		@Override
		public void mouseWheelMoved(MouseWheelEvent event) { }

		@Override
		public void handleGenericObjectListener(Object sender, Object data) {
			try {
				// Other senders and other notifications from this sequence cause no repaint.
				if (sender == m_sequence) {
					if (m_sequence.MessageData.JustProcessed) {
						repaint();
					}
				}
			} catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	}
