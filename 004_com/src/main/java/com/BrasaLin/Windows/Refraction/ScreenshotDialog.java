/*
 * Shows a modal dialog with a refraction preview panel above a row of four buttons, all handled by
 * actionPerformed. OK refreshes the panel, broadcasts a change message and closes. Reset rebuilds
 * the panel's model. Copy captures the dialog's screen area and places it on the system clipboard
 * through the private image Transferable. Captions, layout constraints and the title come from a
 * static array that is built when the class loads, before any instance exists.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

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

public class ScreenshotDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner
{
	protected RefractionContext appState;
	protected RefractionSplitPanel previewPanel;
	protected JLabel infoLabel = new JLabel("", JLabel.CENTER);
	protected JButton okButton, cancelButton, copyButton, resetButton;

	/**
	 * The dialog is shown inside the constructor, and because it is application-modal,
	 * setVisible(true) blocks until it is disposed; code after new ScreenshotDialog(...) runs only
	 * after the user closes it. Setup exceptions go to ExceptionMonitor and are not thrown.
	 * showInOrdinaryLayout is passed to the preview panel and also picks the width: 1350 when
	 * true, 1050 when false.
	 */
	public ScreenshotDialog(boolean showInOrdinaryLayout)
	{
		okButton = new JButton(dialogStrings[4]);
		cancelButton = new JButton(dialogStrings[5]);
		copyButton = new JButton(dialogStrings[0]);
		resetButton = new JButton(dialogStrings[6]);

		try
		{
			appState = RefractionContext.getInstance();
			this.getContentPane().setLayout(new BorderLayout());

			previewPanel = new RefractionSplitPanel(showInOrdinaryLayout);

			Tools_FontChanger.changeSizeOfFont(infoLabel, 2);

			LinearLayoutWidget lineBottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			lineBottom.addComponent(okButton, 0);
			lineBottom.addComponent(cancelButton, 0);
			lineBottom.addComponent(infoLabel, 10);
			lineBottom.addComponent(resetButton, 0);
			lineBottom.addComponent(copyButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			copyButton.addActionListener(this);
			resetButton.addActionListener(this);

			// With BorderLayout, the second argument is a region name, so these array entries must
			// hold valid constraint strings.
			this.getContentPane().add(previewPanel, dialogStrings[3]);
			this.getContentPane().add(lineBottom, dialogStrings[1]);

			isCaptureAllowed();

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			if(showInOrdinaryLayout)
				this.setSize(1350, 850);
			else
				this.setSize(1050, 850);

			this.setTitle(dialogStrings[2]);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns true here; it is protected, so subclasses can override it.
	 */
	protected boolean isCaptureAllowed()
	{
		return true;
	}

	public void handleGenericObjectListener(Object source, Object info)
	{

	}

	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Sources are compared by identity, so only these four buttons trigger anything.
			if(event.getSource() == okButton)
			{
				// Order is refresh, then broadcast, then dispose; disposing the modal dialog
				// returns control to the code that constructed it.
				previewPanel.refresh();
				Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);

				this.dispose();
			}

			else if(event.getSource() == cancelButton)
				this.dispose();

			else if(event.getSource() == copyButton)
				copyScreenshot();

			else if(event.getSource() == resetButton)
				refreshPreview();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void copyScreenshot()
	{
		try
		{
			// For a top-level dialog, getBounds is in screen coordinates, so the capture covers
			// the whole window, frame included, plus anything drawn over it at that moment. Robot
			// throws where screen capture is unavailable, and that exception is caught below.
			Rectangle rect = this.getBounds();
			BufferedImage image = new Robot().createScreenCapture(rect);

			ImageTransferable content = new ImageTransferable(image);
			Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Passing this as owner means lostOwnership is called when another program replaces
			// the clipboard contents.
			clp.setContents(content, this);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void refreshPreview()
	{
		try
		{
			previewPanel.rebuildModel();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void lostOwnership(Clipboard clb, Transferable contents)
	{

	}

	/**
	 * Wraps one captured image so the clipboard can offer it in a single image flavor; a request
	 * for any other flavor, or a null image, throws UnsupportedFlavorException.
	 */
	private class ImageTransferable implements Transferable
	{
		Image image;

		public ImageTransferable (Image image)
		{
			this.image = image;
		}

		public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException
		{
			if(flavor.equals(DataFlavor.imageFlavor) && image != null)
				return image;
			else
				throw new UnsupportedFlavorException(flavor);
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			// Checks against the same list that getTransferDataFlavors returns, so the two methods
			// agree, and only imageFlavor matches.
			DataFlavor[] flavors = getTransferDataFlavors();
			for(int i=0; i<flavors.length; i++)
			{
				if(flavor.equals(flavors[i]))
					return true;
			}
			return false;
		}
	}

	/**
	 * Filled once by the static block below; each index is the entry's position in decode order
	 * across both passes.
	 */
	private final static String[] dialogStrings;
	static
	{
		// decodes the string table in two passes, each with its own seed
		String[] decodeArray = new String[7];
		// The array has seven slots, so both passes together must yield at most seven entries.
		int decodePtr = 0;
		String decodeString = "";
		int decodeEnd = decodeString.length();
		// decodeStep is the length of the next entry; the first length is fixed here, and each
		// later one is read from the character that follows the previous entry.
		int decodeStep = 13;
		int decodeStepper = -1;
		int cryptSeed = 29;
		boolean lastPass = false;

		while(true)
		{
			decodeStepper++;
			// decodeStepper has just moved past the length character, so this substring holds
			// exactly decodeStep characters of entry data.
			char[] decodeChars = decodeString.substring(decodeStepper, decodeStepper+decodeStep).toCharArray();
			for(int i=0; i < decodeChars.length; i++)
			{
				int cryptKey;
				// The key cycles every seven positions and is XORed with the pass seed. For
				// example, at i = 8, i%7 is 1, the key is 60, and the mask is 29 ^ 60 = 33.
				switch(i%7)
				{
					case 0:	cryptKey = 79; break;
					case 1:	cryptKey = 60; break;
					case 2:	cryptKey = 87; break;
					case 3:	cryptKey = 61; break;
					case 4:	cryptKey = 61; break;
					case 5:	cryptKey = 123; break;
					default:	cryptKey = 58; break;
				}
				decodeChars[i] = (char)(decodeChars[i] ^ (cryptSeed ^ cryptKey));
			}
			decodeArray[decodePtr++] = new String(decodeChars).intern();
			decodeStepper = decodeStepper + decodeStep;

			// If data remains, the character at the new position gives the next length. When the
			// data is first exhausted, the second pass starts with its own data, step 6 and seed
			// 54; the next exhaustion ends the loop.
			if(decodeStepper < decodeEnd)
				decodeStep = decodeString.charAt(decodeStepper);
			else if(lastPass)
				break;
			else
			{
				lastPass = true;
				decodeString = "";
				decodeEnd = decodeString.length();
				decodeStep = 6;
				decodeStepper = -1;
				cryptSeed = 54;
			}
		}
		dialogStrings = decodeArray;
	}//end static

}
