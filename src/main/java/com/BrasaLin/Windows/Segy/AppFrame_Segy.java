/*
 * Builds a dialog that hosts the SEG-Y viewer: a tab pane with a file-selection/dictionary tab, a
 * data-view tab and a nested System tab, plus a menu bar. Both SEG-Y tabs are built on the same
 * Segy and Segy_Dictionary instances, so state one tab sets is seen by the other. Menu choices
 * arrive in actionPerformed, which closes the dialog or runs screenCapture. screenCapture grabs
 * the window or screen with a Robot and places the image on the system clipboard through the inner
 * TransferableImage, with the dialog as clipboard owner. Errors are passed to ExceptionMonitor,
 * except in createSystemTab.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Menus.Menu_Test;
import com.BrasaLin.Windows.Shared.EnvironmentVariablesWidget;
import com.BrasaLin.Windows.Shared.ExceptionMonitorPanel;
import com.BrasaLin.Windows.Shared.JavaSystemPropertiesWidget;
import com.BrasaLin.Windows.Synthetic.Menu_Synthetic;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

public class AppFrame_Segy extends JDialog implements ActionListener, ClipboardOwner
{
	// GUI members
	protected JMenuBar m_menuBar =       new JMenuBar();
	protected JMenu m_windowMenu =       new JMenu("Window");

	protected Menu_Test m_testMenu;
	protected Menu_Synthetic m_synMenu;

	protected JTabbedPane m_tabs =         new JTabbedPane();
	/**
	 * Shared by m_mainWidget and m_dataDisplayWidget; both receive this same reference rather than
	 * their own copy.
	 */
	protected Segy m_segy =            new Segy();
	/**
	 * Passed to both tab widgets together with m_segy, so both work against one dictionary.
	 */
	protected Segy_Dictionary m_dict = new Segy_Dictionary();
 
	protected Segy_MainWidget m_mainWidget;
	protected Segy_DataDisplayWidget m_dataDisplayWidget;

	protected JMenuItem m_captureScreenMI;
	protected JMenuItem m_captureWindowMI;
	protected JMenuItem m_closeWindowMI;
	protected JMenu m_captureMenu =      new JMenu("ScreenCapture");


	/** Constructor */
	public AppFrame_Segy(boolean isModal)
	{
		super();
		try
		{
			// Modality must be set before setVisible at the end of the constructor; when modal,
			// that call blocks, so the constructor does not return until the dialog is closed.
			if(isModal) setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			else setModalityType(Dialog.ModalityType.MODELESS);

			//-----------------------------
			// Menu bar
			//-----------------------------
			setJMenuBar(m_menuBar);
			m_menuBar.add(m_windowMenu);
			m_closeWindowMI = new JMenuItem("Close this window");
			m_windowMenu.add(m_closeWindowMI);
			// All three menu items share this dialog as listener; actionPerformed tells them apart
			// by event source.
			m_closeWindowMI.addActionListener(this);

			m_synMenu =     new Menu_Synthetic(m_menuBar);

			m_menuBar.add(m_captureMenu);
			m_captureScreenMI = new JMenuItem("Entire screen");
			m_captureMenu.add(m_captureScreenMI);
			m_captureScreenMI.addActionListener(this);

			m_captureWindowMI = new JMenuItem("Active window");
			m_captureMenu.add(m_captureWindowMI);
			m_captureWindowMI.addActionListener(this);

			//-----------------------------
			// GUI layout
			//-----------------------------
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(m_tabs,BorderLayout.CENTER);


			//-----------------------------
			// Create the tabs
			//-----------------------------
			m_mainWidget =           new Segy_MainWidget(m_segy,m_dict);
			m_dataDisplayWidget =    new Segy_DataDisplayWidget(m_segy,m_dict);

			// Tab order here fixes the tab indices: 0 is the selection/dictionary tab, 1 the data
			// view, and createSystemTab adds System as 2.
			m_tabs.addTab("File selection / dictionary editor", m_mainWidget);
			m_tabs.addTab("View seismic data", m_dataDisplayWidget);
			
			// create System tab
			createSystemTab();
								
			//-----------------------------
			// Final frame setup
			//-----------------------------
			setSize(1100,950);

			// A null argument centres the dialog on the screen; this needs the size set just above
			// to be in place.
			setLocationRelativeTo(null);
			setTitle("SEG-Y Viewer and Dictionary Editor");		
			setVisible(true);
			// Any exception thrown while building menus or tabs ends construction here, so the
			// dialog may be left partly built and not visible.
			requestFocus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// This class wraps up an Image as a Transferable.
	private class TransferableImage implements Transferable 
	{
		// Member data
		Image i;

		// Constructor
		public TransferableImage( Image i ) 
		{
			// The image is held as given; getTransferData hands back this same object.
			this.i = i;
		}

		// Returns the data's flavor
		public Object getTransferData( DataFlavor flavor )
		throws UnsupportedFlavorException, IOException 
		{
			// Only imageFlavor is served, and only when an image was supplied; a null image or any
			// other flavor throws UnsupportedFlavorException.
			if (flavor.equals( DataFlavor.imageFlavor ) && i != null) 
			{
				return i;
			} 
			else 
			{
				throw new UnsupportedFlavorException(flavor);
			}
		}

		// Returns all the flavors we support 
		// which is just 1 for this code
		public DataFlavor[]	getTransferDataFlavors() 
		{
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		// Determine if we support a given flavor
		public boolean isDataFlavorSupported( DataFlavor flavor ) 
		{
			// The check runs through getTransferDataFlavors, so adding a flavor there also makes
			// it supported here.
			DataFlavor[] flavors = getTransferDataFlavors();

			for (int i = 0; i < flavors.length; i++) 
			{
				if (flavor.equals( flavors[i] )) 
					return true;
			}
			return false;
		}
	}

	// Needed for clipboard
	public void lostOwnership(Clipboard clipboard, Transferable contents) {}

	// Do screen capture
	protected void screenCapture(boolean entireScreen)
	{
		try
		{
			// this window only
			Point p = getLocationOnScreen();
			// The window rectangle starts at the dialog's top-left corner on screen and spans its
			// full size, so the title bar and menu bar are included.
			Dimension d = getSize();
			Rectangle rect = new Rectangle(p,d);

			// entire screen
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			if(entireScreen)
			{
				Dimension screenSize = toolkit.getScreenSize();
				// A Rectangle built from a Dimension sits at (0,0), so the whole capture covers
				// the screen size reported by the default Toolkit from its origin.
				rect = new Rectangle(screenSize);
			}

			// capture
			Robot robot = new Robot();
			// Creating the Robot or capturing can throw, for example in a headless environment;
			// the catch below sends that to ExceptionMonitor and the clipboard is left untouched.
			BufferedImage image = robot.createScreenCapture(rect);

			// system clipboard
			TransferableImage trans = new TransferableImage(image);
			Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The dialog is registered as owner, so lostOwnership is called on it when another
			// program replaces the clipboard contents.
			c.setContents(trans,this);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// Menu items
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The three checks are separate ifs, but a source can match at most one item, so only
			// one action runs per event.
			if(e.getSource() == m_captureWindowMI)
			{
				screenCapture(false);
			}
			if(e.getSource() == m_captureScreenMI)
			{
				screenCapture(true);
			}
			if(e.getSource() == m_closeWindowMI)
			{
				// Closing disposes the dialog; if it was opened modal, the blocked constructor
				// then returns.
				dispose();
			}

		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

    }

	// Create System tab
	protected void createSystemTab()
	{
		try
		{
			// System pages are grouped in their own nested tab pane, which is added as one tab of
			// m_tabs.
			JTabbedPane tabs = new JTabbedPane();
				tabs.addTab("Application exceptions", new ExceptionMonitorPanel());
				tabs.addTab("Java system properties", new JavaSystemPropertiesWidget());
				tabs.addTab("Environment variables", new EnvironmentVariablesWidget());
				tabs.addTab("qc", new Java2D_SimpleComposite(false));
				
			// Unlike the rest of the class, failures here go to the stack trace output and not to
			// ExceptionMonitor.
			m_tabs.add("System", tabs);	    
		}
		catch(Exception ex) {ex.printStackTrace();}
	}

}
