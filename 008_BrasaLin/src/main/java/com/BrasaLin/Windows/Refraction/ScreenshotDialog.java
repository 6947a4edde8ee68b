/*
 * Shows a modal dialog built around a CapturePanel, with four buttons: OK applies the panel and
 * broadcasts a message before closing, Close only disposes, Save hands off to the panel, and Copy
 * puts an image of the dialog's screen area on the system clipboard. Button captions and the
 * layout region names come from the static labels table, which is filled before any constructor
 * runs. Exceptions in construction and in every handler go to ExceptionMonitor instead of
 * propagating.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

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

/*
 * ScreenshotDialog implements a dialog with CapturePanel and copies an image of itself to the clipboard.
 */
public class ScreenshotDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner {

	protected com.BrasaLin.Refraction.RefractionProject  session;
	protected CapturePanel                  panel;
	protected JLabel                        statusLabel = new JLabel("", JLabel.CENTER);
	protected JButton                       okButton;
	protected JButton                       closeButton;
	protected JButton                       copyButton;
	protected JButton                       saveButton;

	public ScreenshotDialog(boolean isNarrowScreenMode) {
		super();

		okButton                    = new JButton(labels[4]);
		closeButton                 = new JButton(labels[1]);
		copyButton                  = new JButton(labels[2]);
		saveButton                  = new JButton(labels[5]);

		try {
			session = RefractionProject.getInstance();

			getContentPane().setLayout(new BorderLayout());
			// The same narrow-screen flag picks the window width further down, so the panel and
			// the window size stay matched.
			panel = new CapturePanel(isNarrowScreenMode);

			Tools_FontChanger.changeSizeOfFont(statusLabel, 2);

			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(closeButton, 0);
			// Only the status label gets a nonzero weight (10); every button gets 0.
			buttonPanel.addComponent(statusLabel, 10);
			buttonPanel.addComponent(saveButton, 0);
			buttonPanel.addComponent(copyButton, 0);

			okButton    .addActionListener(this);
			closeButton .addActionListener(this);
			copyButton  .addActionListener(this);
			saveButton  .addActionListener(this);

			getContentPane().add(panel, labels[3]);
			getContentPane().add(buttonPanel, labels[6]);

			// This is a protected hook called during construction, so a subclass override runs
			// before that subclass's own field initializers have executed.
			isCaptureAllowed();

			// Show dialog
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// Narrow mode gives a width of 1350 and normal mode 1050; the height is 850 either
			// way.
			if(isNarrowScreenMode)
				setSize(1350, 850);
			else
				setSize(1050, 850);

			setTitle(labels[0]);
			setLocationRelativeTo(null);
			// Because the dialog is application-modal, setVisible blocks here until the dialog is
			// disposed. By the time the constructor returns, the dialog is already closed.
			setVisible(true);
			requestFocus(); // Sets focus on this window
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected boolean isCaptureAllowed() {
		return true;
	}

	@Override
	public void handleGenericObjectListener(Object caller, Object message) {
		// Do nothing . . .
	}

	@Override public void actionPerformed(ActionEvent event) {
		try {
			// Apply runs before the broadcast so that receivers of the message see the applied
			// state; dispose comes last.
			if (event.getSource() == okButton) {
				panel.apply();
				Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
				dispose();
				return;
			}

			if (event.getSource() == closeButton) {
				dispose();
				return;
			}

			if (event.getSource() == copyButton) {
				copyScreenshot();
				return;
			}

			if (event.getSource() == saveButton) {
				saveScreenshot();
				return;
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/*
	 * Create an image of this dialog window for clipboard copy
	 */
	protected void copyScreenshot() {
		try {
			// For a top-level dialog the bounds are in screen coordinates, which is what Robot
			// needs. The capture takes whatever pixels are on screen in that rectangle, including
			// any window on top.
			Rectangle captureRect = this.getBounds();
			BufferedImage screenShot = (new Robot()).createScreenCapture(captureRect);

			ImageTransferable imageSelection = new ImageTransferable(screenShot);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The dialog registers itself as clipboard owner; its lostOwnership does nothing.
			clipboard.setContents(imageSelection, this);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void saveScreenshot() {
		try {
			panel.save();
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// Clipboard Owner
	@Override public void lostOwnership(Clipboard clipboard, Transferable contents) { }

	private static final String[] labels;

	// Decodes the string table used by this dialog
	static {
		// The table has room for seven entries. Each character is XORed with key ^ mask, where the
		// mask cycles on index % 7. After each chunk, the character at the new offset gives the
		// next chunk's length. A second pass then runs with a new key and starting length before
		// the result is stored in labels.
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0014';
		int offset = -1;
		int key = 89;
		boolean secondPart = false;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 99;
						break;
					case 1:
						mask = 18;
						break;
					case 2:
						mask = 51;
						break;
					case 3:
						mask = 6;
						break;
					case 4:
						mask = 49;
						break;
					case 5:
						mask = 69;
						break;
					default:
						mask = 13;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Strings are interned, so equal labels share one instance.
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0019';
			offset = -1;
			key = 35;
			secondPart = true;
		}
		labels = decoded;
	}

	// ==================== Auxiliary Classes ====================

	// This class is used to hold an image while on the clipboard.
	private class ImageTransferable implements Transferable {
		Image image;

		public ImageTransferable(Image image) { this.image = image; }

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// A null image is reported as an unsupported flavor rather than returned as null.
			if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
				return image;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		@Override public DataFlavor[] getTransferDataFlavors() {
			// A new array is built on each call, so callers cannot change a shared flavor list.
			DataFlavor flavor[] = { DataFlavor.imageFlavor };
			return flavor;
		}

		@Override public boolean isDataFlavorSupported(DataFlavor flavor) {
			DataFlavor flavors[] = getTransferDataFlavors();
			// The list always holds one flavor, so this compares only against
			// DataFlavor.imageFlavor.
			for(int i = 0; i < flavors.length; i++) {
				if(flavor.equals(flavors[i]))
					return true;
			}

			return false;
		}
	} // ImageTransferable
}
