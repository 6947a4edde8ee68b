package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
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

public class ExtendedMoveoutTrendDialog extends JDialog implements ActionListener,GenericObjectListener.Listener, ClipboardOwner
{
	protected JLabel statusLabel = new JLabel("", JLabel.CENTER);
	protected JButton okButton;
	protected JButton cancelButton;

	protected JButton copyImageButton;
	protected JButton reloadButton;
	protected JButton saveButton;
	protected JButton loadButton;
	
	protected RefractionContext owner;
	protected RefractionViewer dataPanel;
	
	private static final String[] STRINGS;
	
	// Button labels, layout constraints and texts are stored packed and decoded once.
	static
	{
		String[] decoded = new String[11];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u0003';
		int pos = -1;
		int key = 12;
		boolean lastBlob = false;
		while (true)
		{
			pos++;
			decoded[count++] = decode(blob.substring(pos, pos + chunkLength), key);
			if ((pos += chunkLength) < blobLength)
			{
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob)
				break;
			blob = "";
			blobLength = "".length();
			chunkLength = '\u0005';
			pos = -1;
			key = 122;
			lastBlob = true;
		}
		STRINGS = decoded;
	}
	
	private static String decode(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();
		for (int k = 0; k < chars.length; k++)
		{
			int mask;
			switch (k % 7)
			{
				case 0: mask = 108; break;
				case 1: mask = 12; break;
				case 2: mask = 91; break;
				case 3: mask = 112; break;
				case 4: mask = 117; break;
				case 5: mask = 127; break;
				default: mask = 126; break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	
	public ExtendedMoveoutTrendDialog(boolean isWideMode)
	{
		okButton = new JButton(STRINGS[5]);
		cancelButton = new JButton(STRINGS[2]);
		copyImageButton = new JButton(STRINGS[7]);
		reloadButton = new JButton(STRINGS[1]);
		saveButton = new JButton(STRINGS[6]);
		loadButton = new JButton(STRINGS[4]);
		
		try
		{
			owner = RefractionContext.getContext();
			setLayout(new BorderLayout());
			
			dataPanel = new RefractionViewer(isWideMode);
			Tools_FontChanger.changeSizeOfFont(statusLabel, 2);
			
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton,0);
			buttonPanel.addComponent(statusLabel,10);
			buttonPanel.addComponent(loadButton, 0);
			buttonPanel.addComponent(saveButton, 0);
			buttonPanel.addComponent(reloadButton, 0);
			buttonPanel.addComponent(copyImageButton, 0);
			
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			copyImageButton.addActionListener(this);
			reloadButton.addActionListener(this);
			saveButton.addActionListener(this);
			loadButton.addActionListener(this);
			
			add(dataPanel,STRINGS[8]);
			add(buttonPanel,STRINGS[9]);
			
			isReady();
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			if(isWideMode) setSize(1350,850);
			else setSize(1050,850);
			setTitle(STRINGS[10]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch (Exception e){ExceptionMonitor.add(e);}
	}
	
	protected boolean isReady()
	{
		return true;
	}
	
	public void handleGenericObjectListener(Object sender, Object data)
	{		
		
	}
	
	public void actionPerformed(ActionEvent arg)
	{	
		try
		{
			if(arg.getSource() == okButton)
			{		
				dataPanel.applyModel();
				Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
				dispose();
				return;
			}
			
			if(arg.getSource() == saveButton)
			{
				final String SAVE_FILENAME = Tools_Chooser.getSaveFileName(STRINGS[0]);
				if(SAVE_FILENAME.length() < 3)
					return;
				dataPanel.loadModel(SAVE_FILENAME);
				return;
			}
			
			if(arg.getSource() == loadButton)
			{
				final String SAVE_FILENAME = Tools_Chooser.getSaveFileName(STRINGS[3]);
				if(SAVE_FILENAME.length() < 3)
					return;
				dataPanel.saveModel(SAVE_FILENAME);
				return;
			}
			
			if(arg.getSource() == cancelButton)
			{
				dispose();
				return;
			}
			
			if(arg.getSource() == copyImageButton)
			{
				copyScreenToClipboard();
				return;
			}
			
			if(arg.getSource() == reloadButton)
			{
				reloadData();
				return;
			}
		}
		catch (Exception e){ExceptionMonitor.add(e);}
	}

	protected void copyScreenToClipboard()
	{
		try
		{
			Rectangle screenRect = this.getBounds();
			Robot capture = new Robot();
			BufferedImage bufferedScreen = capture.createScreenCapture(screenRect);
			ScreenImageTransferable imageTransferable = new ScreenImageTransferable(bufferedScreen);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(imageTransferable, this);
		}
		catch (Exception e){ExceptionMonitor.add(e);}
	}
	protected void reloadData()
	{
		try
		{
			dataPanel.ensureModelReady();
		}
		catch (Exception e){ExceptionMonitor.add(e);}
	}
	//Inner Classes
	private class ScreenImageTransferable implements Transferable
	{
		Image image;
		public ScreenImageTransferable(Image image)
		{
			this.image=image;
		}

		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException 
		{
			if (flavor.equals(DataFlavor.imageFlavor) && image != null)
			{
				return image;
			}
			else
			{
				throw new UnsupportedFlavorException(flavor);
			}
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{	
				DataFlavor[] flavors = getTransferDataFlavors();
				for (int i = 0; i < flavors.length; i++)
				{
					if (flavor.equals(flavors[i]))
					{
						return true;
					}
				}
			return false;
		}
	}

	public void lostOwnership(Clipboard arg0, Transferable arg1) 
	{
	}

}
