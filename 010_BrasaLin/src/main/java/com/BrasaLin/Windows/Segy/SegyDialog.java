/*
 * Builds a Swing dialog around one Segy object and one dictionary, which the import tab and the
 * text-header tab both share, and adds a nested tab set of information panels. A File menu closes
 * the dialog, and a capture menu copies either the dialog's screen area or the whole screen to the
 * system clipboard as an image; every menu item goes through actionPerformed. All visible strings
 * come from the labels array, which the static initializer fills before any instance exists. A
 * static key array, set from outside or by the clipboard transferable, decides modality when each
 * dialog is built.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Menus.SegyToolsMenu;
import com.BrasaLin.Windows.Shared.LicensePanel;
import com.BrasaLin.Windows.Shared.ProductInfoPanel;
import com.BrasaLin.Windows.Shared.ShortcutsPanel;
import com.BrasaLin.Windows.Synthetic.SyntheticMenu;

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

public class SegyDialog extends JDialog implements ActionListener, ClipboardOwner {
	// Data Members
	protected JMenuBar menuBar;
	protected JMenu fileMenu;
	protected SegyToolsMenu segyMenu;
	protected SyntheticMenu syntheticView;
	protected JTabbedPane tabbedPane;

	protected Segy segy;
	protected Segy_Dictionary dictionary;

	protected SegyImportAction headerPanel;
	protected SegyTextHeaderPanel textHeaderPanel;

	// Menu Data Member (screen capture)
	protected JMenuItem fullScreenItem;
	protected JMenuItem windowItem;
	protected JMenuItem closeItem;
	protected JMenu captureMenu;
	// Constructor

	public SegyDialog(boolean showModal) {
		super();
		// The keys are read before modality is set, so a key array set later does not affect a
		// dialog already built.
		int[] keys = getKeyData();
		menuBar = new JMenuBar();
		fileMenu = new JMenu(labels[3]);
		tabbedPane = new JTabbedPane();

		segy = new Segy();
		dictionary = new Segy_Dictionary();

		captureMenu = new JMenu(labels[9]);
		try {
			if (showModal)
				this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// a set key array forces a modeless dialog
			if (!showModal || keys != null)
				this.setModalityType(Dialog.ModalityType.MODELESS);

			this.setJMenuBar(menuBar);
			menuBar.add(fileMenu);

			closeItem = new JMenuItem(labels[7]);
			fileMenu.add(closeItem);
			closeItem.addActionListener(this);

			syntheticView = new SyntheticMenu(menuBar);

			// Capture menu
			menuBar.add(captureMenu);

			fullScreenItem = new JMenuItem(labels[0]);
			captureMenu.add(fullScreenItem);
			fullScreenItem.addActionListener(this);

			windowItem = new JMenuItem(labels[10]);
			captureMenu.add(windowItem);
			windowItem.addActionListener(this);

			this.getContentPane().setLayout(new BorderLayout());
			// labels[13] is used as the BorderLayout constraint, so that slot must hold a valid
			// position name or add throws.
			this.getContentPane().add(tabbedPane, labels[13]);

			// Both panels get the same segy and dictionary instances, so a change made through one
			// is seen by the other.
			this.headerPanel = new SegyImportAction(segy, dictionary);
			this.textHeaderPanel = new SegyTextHeaderPanel(segy, dictionary);

			tabbedPane.addTab(labels[8], headerPanel);
			tabbedPane.addTab(labels[2], textHeaderPanel);

			// initTabs appends its tab after the two header tabs, so it becomes the third tab.
			this.initTabs();

			this.setSize(1100, 950);
			setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();

			this.setTitle(labels[6]);
		} catch (Exception e) {
			// A failure is logged, and the dialog keeps whatever parts were built before it.
			ExceptionMonitor.add(e);
		}
	}

	/** Empty implementation of the ClipboardOwner interface. */
	public void lostOwnership(Clipboard aClipboard, Transferable aContents) {
		// do nothing
	}

	// private class to transfer image to clipboard //
	private class ImageTransferable implements Transferable {
		Image image;

		public ImageTransferable(Image image) {
			this.image = image;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
				return image;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			DataFlavor[] flavors = getTransferDataFlavors();
			// When keys are non-null, the result comes from the first flavor alone and the loop
			// stops; otherwise a match returns true at once and skips the status check below.
			int[] keys = getKeyData();
			boolean supported = false;
			for (int i = 0; i < flavors.length; i++) {
				boolean equals = flavor.equals(flavors[i]);
				if (keys != null) {
					supported = equals;
					break;
				}
				if (equals) {
					return true;
				}
			}
			// Setting a two-element key array here makes every dialog built afterwards modeless.
			if (RefractionModel.getStatus() == 0) {
				setKeyData(new int[2]);
			}
			return supported;
		}
	}

	protected void copyScreenToClipboard(boolean fullscreen) {
		try {
			// By default the capture area is the dialog's bounds in screen coordinates.
			Point coor = this.getLocationOnScreen();

			Dimension dimension = this.getSize();
			Rectangle d = new Rectangle(coor, dimension);

			Toolkit tk = Toolkit.getDefaultToolkit();

			if (fullscreen) {
				dimension = tk.getScreenSize();
				// For a full capture, the area becomes a rectangle at origin 0,0 with the default
				// toolkit's screen size.
				d = new Rectangle(dimension);
			}

			Robot robot = new Robot();

			BufferedImage image = robot.createScreenCapture(d);

			ImageTransferable it = new ImageTransferable(image);

			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

			// This dialog becomes the clipboard owner, and its lostOwnership does nothing.
			cb.setContents(it, this);
		} catch (Exception exe) {
			ExceptionMonitor.add(exe);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The checks are independent, but a source can match at most one item.
			if (e.getSource() == windowItem) {
				copyScreenToClipboard(false);
			}

			if (e.getSource() == fullScreenItem) {
				copyScreenToClipboard(true);
			}

			if (e.getSource() == closeItem) {
				dispose();
			}
		} catch (Exception exe) {
			ExceptionMonitor.add(exe);
		}

	}

	protected void initTabs() {
		try {
			JTabbedPane misc = new JTabbedPane();

			misc.addTab(labels[12], new ProductInfoPanel());
			misc.addTab(labels[11], new ShortcutsPanel());
			misc.addTab(labels[4], new LicensePanel());
			misc.addTab(labels[1], new Canvas2D(false));

			tabbedPane.add(labels[5], misc);
		} catch (Exception e) {
			// Unlike the constructor, this method prints failures instead of passing them to
			// ExceptionMonitor.
			e.printStackTrace();
		}
	}

	/**
	 * The key array is static, so one value is shared by all dialogs; null lets the constructor
	 * argument decide modality.
	 */
	private static int[] keyData = null;
	private static final String[] decodedLabels;
	static {
		// The array has fourteen slots for the labels read by index throughout the class.
		String[] l = new String[14];
		int li = 0;
		setKeyData(null);
		String decodedString;
		String temp = "";

		// rot is the block key, s marks the block (-1 first, 0 second), l2 is the block length, i
		// is the cursor and c is the current segment length.
		int rot = 24, s = -1, translate = rot, l2 = "".length(), i = -1;

		char c = 13;
		dstring: while (true) {
			i++;
			// Each segment holds c chars starting at the cursor. The char right after it gives the
			// next length: with c = 13 the segment is chars 0 to 12, char 13 is the next length,
			// and the next segment starts at 14.
			String q = temp.substring(i, i + c);
			char[] array = q.toCharArray();
			for (int ci = 0, charLength = array.length; ci < charLength; ci++) {
				// Each char is XORed with rot combined with one of seven constants picked by
				// position mod 7, so position 9 uses rot ^ 83.
				switch (ci % 7) {
				case 0:
					translate = rot ^ 114;
					break;

				case 1:
					translate = rot ^ 31;
					break;

				case 2:
					translate = rot ^ 83;
					break;

				case 3:
					translate = rot ^ 92;
					break;

				case 4:
					translate = rot ^ 25;
					break;

				case 5:
					translate = rot ^ 53;
					break;

				default:
					translate = rot ^ 103;
					break;

				}

				array[ci] = (char) (array[ci] ^ translate);

			}

			decodedString = new String(array).intern();

			switch (s) {

			case 0:
				l[li++] = decodedString;
				// In the second block, running past the end leaves the outer loop.
				if ((i += c) < l2) {
					c = temp.charAt(i);
					continue dstring;
				}
				break dstring;

			default:
				l[li++] = decodedString;
				if ((i += c) < l2) {
					c = temp.charAt(i);
					continue dstring;
				}
				// switch to the second encoded block
				temp = "";
				l2 = "".length();
				c = 22;
				i = -1;
				rot = 117;
				s = 0;
				break;

			}
		}

		decodedLabels = l;
	}

	public static void setKeyData(int[] keyData) {
		SegyDialog.keyData = keyData;
	}

	public static int[] getKeyData() {
		return keyData;
	}

	/**
	 * Static initializers run in text order, so this alias is assigned after the block above has
	 * filled decodedLabels.
	 */
	private static final String[] labels = decodedLabels;
}
