package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Image;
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * This class is the linear moveout trend dialog box.
 *
 */
public class LinearMoveoutTrendDialog_Picks extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner
{
	// Constructor:
	//   Linear moveout trend model dialog box.
	// Input:
	//   None.
	// Output:
	//   None.
	public LinearMoveoutTrendDialog_Picks()
	{
		// The dialog is application-modal, so the constructor returns only after the dialog is
		// closed. A failure during setup is only logged.
		try
		{
			// Cache.
			m_project = RefractionStaticsProject.singleton();

			// Layout the main panel.
			getContentPane().setLayout(new BorderLayout());

			// Allocate the widget.
			m_lmoWidget = new LinearMoveoutTrendWidget_Picks();

			// Layout the status label.
			Tools_FontChanger.changeSizeOfFont(m_statusLabel, 2);

			// Create the button panel.
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);
			// The status label is the only component added with a nonzero weight of 10.
			bottom.addComponent(m_statusLabel, 10);
			bottom.addComponent(m_btnExportSLB, 0);
			bottom.addComponent(m_btnExportCSV, 0);
			bottom.addComponent(m_btnAcceptInterp, 0);
			bottom.addComponent(m_btnScreen, 0);
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			m_btnScreen.addActionListener(this);
			m_btnAcceptInterp.addActionListener(this);
			m_btnExportCSV.addActionListener(this);
			m_btnExportSLB.addActionListener(this);

			// Place the objects on the dialog.
			getContentPane().add(m_lmoWidget, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			// Check if button functions should be branched.
			branchOK();

			// Show the dialog box.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// A fixed size is used rather than pack, so the widget always opens at 1050 by 850.
			setSize(1050, 850);
			setTitle("Linear moveout trend");
			setLocationRelativeTo(null);
			// This blocks until the dialog is disposed, so everything the dialog needs must be set
			// up before this call.
			setVisible(true);
			requestFocus();

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	// Description:
	//   This function enables branching of OK button.
	// Input:
	//   None.
	// Output:
	//   Returns true if OK button functions as expected.
	protected boolean branchOK()
	{
		// This dialog box works as expected.
		return true;
	}

/////////////////////////////////////////////
// Virtual functions inherited from GenericObjectListener.Listener interface.
/////////////////////////////////////////////
	// Description:
	//   This is a place for derived classes to handle any broadcaster messages.
	// Input:
	//   sender The broadcaster.
	//   data   The data associated with the message.
	// Output:
	//   None.
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		// Nothing done here.
	}
	// Description:
	//   Update on button actions.
	// Input:
	//   e The event
	// Output:
	//   None.
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Apply changes.
			if (e.getSource() == m_btnOK)
			{
				// The trend is copied to the project before the broadcast, so listeners receive
				// the message only after the project holds the new trend.
				m_lmoWidget.copyCurrentToProject();
				Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
				dispose();
			}

			// Export to a CSV file.
			if (e.getSource() == m_btnExportCSV)
			{
				// Ask for a file name to save to.
				String file = Tools_Chooser.getSaveFileName("csv");

				// Just return on cancel.
				if (file.length() < 3)
					return;

				// Save the file.
				m_lmoWidget.save_csv(file);
				// Exporting returns without disposing, so the dialog stays open for further edits.
				return;
			}

			// Export to an SLB file.
			if (e.getSource() == m_btnExportSLB)
			{
				// Ask for a file name to save to.
				String file = Tools_Chooser.getSaveFileName("txt");

				// Just return on cancel.
				if (file.length() < 3)
					return;

				// Save the file.
				m_lmoWidget.save_slb(file);
				return;
			}

			// Cancel.
			if (e.getSource() == m_btnCancel)
			{
				dispose();
				return;
			}

			// Screencapture.
			if (e.getSource() == m_btnScreen)
			{
				// The capture, like the interpolation below, leaves the dialog open.
				screen();
				return;
			}

			// Accept the interpolation.
			if (e.getSource() == m_btnAcceptInterp)
			{
				acceptInterp();
				return;
			}
		}
		catch (Exception ex)
		{
			// A failure in any action is only logged, and the dialog stays open.
			ExceptionMonitor.add(ex);
		}
	}
	// Description:
	//   Copy an image of the LMO dialog to the clipboard.
	// Input:
	//   None.
	// Output:
	//   None.
	protected void screen()
	{
		// getBounds gives the window rectangle in screen coordinates. The Robot copies whatever
		// pixels are on screen there, so anything covering the dialog is captured too.
		// Constructing the Robot can throw where no screen is available, and that is only logged.
		try
		{
			// Construct the screencapture for LMO dialog.
			Rectangle rec = getBounds();

			// Create an image that contains the contents of the screen.
			BufferedImage capture = new Robot().createScreenCapture(rec);

			// Create the transferable image.
			TransferableImage trans = new TransferableImage(capture);

			// Get the system clipboard.
			Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();

			// Set the clipboard's content to the captured image.
			c.setContents(trans, this);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	// Description:
	//   Accept the interpolated curve.
	// Input:
	//   None.
	// Output:
	//   None.
	protected void acceptInterp()
	{
		try
		{
			// Let the widget handle this.
			m_lmoWidget.acceptInterp();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	// Implementation of the Transferable image so we can copy image of LMO dialog to the clipboard.
	private class TransferableImage implements Transferable
	{
		// Constructor:
		//   Creates a new instance of TransferableImage.
		// Input:
		//   image  The image to put onto the clipboard.
		// Output:
		//   None.
        public TransferableImage(Image image)
		{
            // The image is kept as given, so the clipboard holds this same instance.
            this.image = image;
        }
		// Description:
		//   Returns an object which represents the data to be transferred.
		//   The class of the object returned is defined by the representation classes
		//   specified in the selection
		// Input:
		//   flavor  The requested flavor for the data
		// Output:
		//   The data in a format specified by a content type.
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
            // Only the image flavor is served. A null image is reported as an unsupported flavor
            // rather than returned.
            if (flavor.equals(DataFlavor.imageFlavor) && image != null)
                return image;
			throw new UnsupportedFlavorException(flavor);
        }
		// Returns an array of DataFlavor objects indicating the flavors the data can be provided in.
		// The array should be ordered according to preference for providing the data 
        // (from most richly descriptive to least descriptive).
		// Input:
		//   None.
		// Output:
		//   An array of data flavors in which this data can be transferred.
        public DataFlavor[] getTransferDataFlavors()
		{
			// This list is the only flavor offered, and isDataFlavorSupported checks against it.
			// Any flavor added here must also be served by getTransferData.
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
        }
		// Description:
		//   Checks whether the given data flavor is supported.
		// Input:
		//   flavor  The requested flavor for the data
		// Output:
		//   Returns whether or not the specified data flavor is supported for this object.
        public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			DataFlavor[] flavors = getTransferDataFlavors();
			for (int i = 0; i<flavors.length; i++)
			{
				if (flavor.equals(flavors[i]))
					return true;
			}
			return false;
        }
		
		Image image; // The image being transferred.
	}
	// Implementation of ClipboardOwner.
	// Description:
	//   Notifies this object that it is no longer the clipboard owner.
	// Input:
	//   clipboard  The clipboard that is no longer owned
	//   contents   The contents which this owner had placed on the clipboard.
	// Output:
	//   None.
    public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
		// Nothing done here.
    }

	// m_variables
	protected RefractionStaticsProject m_project; // The refraction statics project.
	/**
	 * Field initializers run before the constructor body, so the buttons and label exist when the
	 * constructor lays them out.
	 */
	protected LinearMoveoutTrendWidget_Picks m_lmoWidget; // The widget draws the LMO model.
	protected JLabel m_statusLabel = new JLabel("", JLabel.CENTER); // Status label.
	protected JButton m_btnOK = new JButton("Apply changes"); // Accept and dispose.
	protected JButton m_btnCancel = new JButton("Cancel"); // Cancel.
	protected JButton m_btnScreen = new JButton("Screencapture"); // Screencapture.
	protected JButton m_btnAcceptInterp = new JButton("Select interpolated curve"); // Accept interpolated curve.
	protected JButton m_btnExportCSV = new JButton("Export to CSV file"); // Export to CSV file.
	protected JButton m_btnExportSLB = new JButton("Export to SLB file"); // Export to SLB file.
}
