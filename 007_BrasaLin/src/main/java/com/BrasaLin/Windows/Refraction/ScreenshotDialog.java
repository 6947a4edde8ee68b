/*
 * Modal dialog that hosts a RefractionPanel above a row of five buttons, all sharing one listener
 * that dispatches on the event source. Copy grabs the screen area under the dialog's bounds with a
 * Robot and places it on the system clipboard through the inner image Transferable. Button
 * captions, the title and the two layout positions come from the labels table, which the static
 * initializer fills before any instance is built.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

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

import com.BrasaLin.Refraction.RefractionProject;

/**
 * Modal dialog that shows a RefractionPanel.<br>
 * <br>
 * It can copy a screenshot of itself to the clipboard.<br>
 */

public class ScreenshotDialog extends JDialog implements ActionListener,  GenericObjectListener.Listener, ClipboardOwner {
	protected RefractionProject owner;
	protected RefractionPanel preview;
	protected JLabel statusLabel = new JLabel("",JLabel.CENTER);
	protected JButton okButton;
	protected JButton cancelButton;
	protected JButton copyButton;
	protected JButton reloadButton;
	protected JButton saveButton;

	/**
	 * Buttons are created before the try block, so the fields are set even if later setup throws,
	 * and the identity checks in actionPerformed can match them.
	 */
	public ScreenshotDialog() {
		okButton = new JButton(labels[1]);
		cancelButton = new JButton(labels[2]);
		copyButton = new JButton(labels[3]);
		reloadButton = new JButton(labels[7]);
		saveButton = new JButton(labels[4]);

		// Any failure during setup is reported to ExceptionMonitor, and the dialog may be left
		// partly built.
		try {
			owner = RefractionProject.getInstance();

			getContentPane().setLayout(new BorderLayout());

			preview = new RefractionPanel();

			Tools_FontChanger.changeSizeOfFont(statusLabel, 2);


			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3, null);
			layout.addComponent(okButton, 0);
			layout.addComponent(cancelButton, 0);
			layout.addComponent(statusLabel, 10);
			layout.addComponent(saveButton, 0);
			layout.addComponent(reloadButton, 0);
			layout.addComponent(copyButton, 0);
			// All five buttons register this same object, so actionPerformed must tell them apart
			// by reference.
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			copyButton.addActionListener(this);
			reloadButton.addActionListener(this);
			saveButton.addActionListener(this);

			getContentPane().add(preview, labels[5]);
			getContentPane().add(layout, labels[8]);

			isReady();

			// Modality is set before setVisible, so the setVisible call blocks until the dialog is
			// disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			setSize(1050, 850);
			setTitle(labels[0]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	protected boolean isReady() {
		return true;
	}
	@Override
	public void handleGenericObjectListener(Object sender, Object info) {

	}
	@Override
	public void actionPerformed(ActionEvent arg0) {
		try {
			// The model is reloaded before the broadcast and before dispose, so receivers of the
			// message act on the reloaded model.
			if (arg0.getSource() == okButton) {
				preview.reloadModel();
				Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
				this.dispose();
			} else if (arg0.getSource() == saveButton) {
				String filename = Tools_Chooser.getSaveFileName(labels[6]);
				// A returned name shorter than three characters is taken as no choice, and nothing
				// is loaded.
				if (filename.length() < 3) return;
				preview.loadModel(filename);
			} else if (arg0.getSource() == cancelButton) {
				this.dispose();
			} else if (arg0.getSource() == copyButton) {
				copyScreenshot();
			} else if (arg0.getSource() == reloadButton) {
				reloadData();
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	protected void copyScreenshot() {
		try {
			// For a top-level window, getBounds is in screen coordinates, so the capture includes
			// the window frame and anything lying on top of it.
			Rectangle capture = this.getBounds();
		    Robot rt = new Robot();
		    BufferedImage image = rt.createScreenCapture(capture);

		    ImageTransferable transfer = new ImageTransferable(image);
		    // Passing this as the owner means lostOwnership is called when another program
		    // replaces the clipboard contents.
		    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transfer,this);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	protected void reloadData()
	{
		try {
			preview.ensureModelComputed();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Wraps the captured image and offers only the standard image flavor.
	 */
	private class ImageTransferable implements Transferable {
		Image image;

		public ImageTransferable (Image image) {
			this.image = image;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			DataFlavor[] flavors = getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {
				if (flavor.equals(flavors[i])) {
					return true;
				}
			}

			return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) 
		throws UnsupportedFlavorException, IOException {
			// A null image is rejected the same way as an unsupported flavor.
			if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
				return image;
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}

	@Override
    public void lostOwnership( Clipboard clip, Transferable trans ) {
    	// no need to do anything special
    }
	/**
	 * Nine entries, filled once by the static initializer and indexed directly by the constructor
	 * and the save action.
	 */
	private static final String[] labels;

	// The label table is stored encoded in two parts and decoded once when the class loads.
	static {
		String[] decoded = new String[9];
		int count = 0;
		String data = "";
		char size = '\u0014';
		int key = 6;
		int pos = -1;
		boolean secondPart = false;
		// Each pass decodes one segment; the character right after a segment gives the next
		// segment's length. When the first part is used up, the loop switches to the second part
		// with a new length and key, and it stops when the second part ends.
		while (true) {
			pos++;
			decoded[count++] = decodeLabel(data.substring(pos, pos + size), key);
			pos += size;
			if (pos < data.length()) {
				size = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			size = '\u0019';
			key = 62;
			pos = -1;
		}
		labels = decoded;
	}

	/**
	 * Each character is XORed with the key combined with a mask that repeats every seven
	 * characters; because XOR undoes itself, this reverses the encoding.
	 */
	private static String decodeLabel(String text, int key) {
		int[] masks = { 66, 114, 119, 117, 107, 75, 82 };
		char[] chars = text.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			chars[k] = (char) (chars[k] ^ (key ^ masks[k % 7]));
		}
		return new String(chars).intern();
	}
}
