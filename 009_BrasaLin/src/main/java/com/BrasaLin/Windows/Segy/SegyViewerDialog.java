package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Menus.MenuPanel;
import com.BrasaLin.Windows.Shared.FilePanel;
import com.BrasaLin.Windows.Shared.ReportPanel;
import com.BrasaLin.Windows.Shared.TraceInfoPanel;
import com.BrasaLin.Windows.Synthetic.SyntheticMenu;

import java.awt.BorderLayout;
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

public class SegyViewerDialog extends JDialog implements ActionListener, ClipboardOwner
{

	private static final String[] TEXT;

	// Decodes the class's string table from its encoded blocks.
	static
	{
		String[] decoded = new String[14];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '"';
		int pos = -1;
		int key = 106;
		boolean secondBlock = false;
		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 95;
						break;
					case 1:
						mask = 13;
						break;
					case 2:
						mask = 29;
						break;
					case 3:
						mask = 17;
						break;
					case 4:
						mask = 38;
						break;
					case 5:
						mask = 127;
						break;
					default:
						mask = 112;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
			}
			else if (!secondBlock)
			{
				data = "";
				dataLength = "".length();
				chunkLength = '\u0006';
				pos = -1;
				key = 105;
				secondBlock = true;
			}
			else
			{
				break;
			}
		}
		TEXT = decoded;
	}
	
	protected JMenuBar menuBar  = new JMenuBar();
	
	protected JMenu fileMenu = new JMenu(TEXT[11]);
	protected MenuPanel menuPanel;
	protected SyntheticMenu syntheticHelper;
	protected JTabbedPane tabs = new JTabbedPane();

	protected Segy segy = new Segy();
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

	protected SegyDataPanel tracePanel;
	protected SegyHeaderPanel headerPanel;

	protected JMenuItem copyScreenItem;
	protected JMenuItem copyWindowItem;
	protected JMenuItem exitItem;
	protected JMenu copyMenu = new JMenu(TEXT[3]);
	
   public SegyViewerDialog(boolean modal) 
   {
  	 
   	try
   	{
    	
   		if(modal)
   		{
   			this.setModalityType(ModalityType.APPLICATION_MODAL);
   		}
   		else
   		{
   			this.setModalityType(ModalityType.MODELESS);
   		}
   		
   		this.setJMenuBar(menuBar);
   		
   		menuBar.add(fileMenu);
   		exitItem = new JMenuItem(TEXT[1]);
   		fileMenu.add(exitItem);
   		exitItem.addActionListener(this);
   		
   		syntheticHelper = new SyntheticMenu(menuBar);
   		
   		menuBar.add(copyMenu);
   		copyScreenItem = new JMenuItem(TEXT[7]);
   		copyMenu.add(copyScreenItem);
   		copyScreenItem.addActionListener(this);
   		copyWindowItem = new JMenuItem(TEXT[10]);
   		copyMenu.add(copyWindowItem);
   		copyWindowItem.addActionListener(this);
      
   		this.getContentPane().setLayout(new BorderLayout());
   		this.getContentPane().add(tabs, TEXT[8]);
   		
    	tracePanel = new SegyDataPanel(segy,segyDictionary);
    	headerPanel = new SegyHeaderPanel(segy,segyDictionary);
    	
    	tabs.addTab(TEXT[6],tracePanel);
    	tabs.addTab(TEXT[4], headerPanel);

    	addTabs();

      this.setSize(1100, 950);
      this.setLocationRelativeTo(null);
      this.setVisible(true);
      this.requestFocus();
      this.setTitle(TEXT[0]);  
     
   	}catch(Exception e){ExceptionMonitor.add(e);}
    }
   
   @Override
   public void lostOwnership(Clipboard clip, Transferable trans){}
   
   protected void copyCapture(boolean fullScreen)
   {
  	 try
  	 {
  
  		 Point p = this.getLocationOnScreen();
  		 Dimension d = this.getSize();
  		 Rectangle r = new Rectangle(p,d);
  		 
  		 Toolkit kit = Toolkit.getDefaultToolkit();
  		 
  		 if(fullScreen)
  		 {
  			 Dimension s = kit.getScreenSize();
  			 r = new Rectangle(s);
  		 }
  		 
  		 Robot robot = new Robot();
  		 BufferedImage image = robot.createScreenCapture(r);
  		
  		 Transferable transfer = new ImageTransferable(image);
  		 Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
  		 clip.setContents(transfer, this);
   	 
  	 }catch(Exception e){ExceptionMonitor.add(e);}
   }
   
   @Override
   public void actionPerformed(ActionEvent ae)
   {
  	 
  	 try
  	 {
    	
    	 if(ae.getSource() == copyWindowItem)
    	 {
    		 copyCapture(false);
    	 }
    	 
    	 if(ae.getSource() == copyScreenItem)
    	 {
    		 copyCapture(true);
    	 }
    	 
    	 if(ae.getSource() == exitItem)
    	 {
    		 this.dispose();
    	 }
    	 
  	 }catch(Exception e){ExceptionMonitor.add(e);}
   }

   private class ImageTransferable implements Transferable
   {
       Image image;
       
       public ImageTransferable(Image image){this.image = image;}

       @Override
       public Object getTransferData(DataFlavor flavor)throws UnsupportedFlavorException, IOException
       {
           
           if(flavor.equals(DataFlavor.imageFlavor) && image != null)
           {
       		return image;
           }
           else 
           {
       		throw new UnsupportedFlavorException(flavor);
           }
       }

       @Override
       public DataFlavor[] getTransferDataFlavors() 
       {
           DataFlavor[] flavors = new DataFlavor[1];
           
           flavors[0] = DataFlavor.imageFlavor;
           
           return flavors;
       }

       @Override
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
   
   protected void addTabs()
   {
  	 
  	 try
  	 {
  		 JTabbedPane infoTabs = new JTabbedPane();
    	
  		 infoTabs.addTab(TEXT[9], new FilePanel());
  		 infoTabs.addTab(TEXT[5], new TraceInfoPanel());
  		 infoTabs.addTab(TEXT[2], new ReportPanel());
  		 infoTabs.addTab(TEXT[13], new GraphPanel(false));
    	
  		 tabs.add(TEXT[12], infoTabs);
  	 }
  	 catch(Exception e)
  	 {
  		 e.printStackTrace();
  	 }
   }
}
