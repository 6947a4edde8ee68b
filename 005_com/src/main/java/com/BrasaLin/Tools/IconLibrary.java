package com.BrasaLin.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class IconLibrary 
{
   // Static instance of this class for singleton usage
   protected static IconLibrary instance;

   // Icons for shared global access
   protected ImageIcon selectedIcon;      	// Selected state icon
   protected ImageIcon activeIcon;        	// ACTIVE state icon
   protected ImageIcon hoverIcon;   			// mouse hover icon
   protected ImageIcon disabledIcon;      	// Disabled state icon
   protected ImageIcon normalIcon;			// default Normal icon
   protected ImageIcon smallIcon;			// default Small icon

	// Protected constructor forces singleton use
   protected IconLibrary() {
   	try {
   	   normalIcon = loadIcon(resourceNames[5]);
   	   smallIcon = loadIcon(resourceNames[1]);
      	   disabledIcon = loadIcon(resourceNames[6]);
   	   hoverIcon = loadIcon(resourceNames[0]);
   	   activeIcon = loadIcon(resourceNames[4]);
   	   selectedIcon = loadIcon(resourceNames[3]);
   	} catch(Exception ex) {
   	   ex.printStackTrace();
   	}
   }

   // Statics for convenience
 public static ImageIcon getNormal() {
	   return getInstance().getNormalIcon();
	}

	 public static ImageIcon getSmall() {
	   return getInstance().getSmallIcon();
	}

	 public ImageIcon getNormalIcon() {
	   return normalIcon;
	}

	 public ImageIcon getSmallIcon() {
	   return smallIcon;
	}

   public static ImageIcon getSelected() {
      return getInstance().getSelectedIcon();
   }

   public static ImageIcon getActive() {
      return getInstance().getActiveIcon();
   }

   public static ImageIcon getHover() {
      return getInstance().getHoverIcon();
   }

   public static ImageIcon getDisabled() {
      return getInstance().getDisabledIcon();
   }

   public ImageIcon getSelectedIcon() {
      return selectedIcon;
   }

   public ImageIcon getHoverIcon() {
      return hoverIcon;
   }

   public ImageIcon getActiveIcon() {
      return activeIcon;
   }

   public ImageIcon getDisabledIcon() {
      return disabledIcon;
   }

   public static IconLibrary getInstance() {
	try {
	   if(instance == null)
	      instance = new IconLibrary();
	   return instance;
	} catch(Exception ex) {
	   ex.printStackTrace();
	}
      return null;
   }

   public static URL findResource(String file)
   {
      try {
         String fileName =  resourceNames[2] + file;
         return IconLibrary.class.getResource(fileName);
      } catch(Exception ex) {
    	 ExceptionMonitor.add(ex);
      }
      return null;
   }

	public static JButton addButton(LinearLayoutWidget layout, ButtonIcon icon, String toolTip, ActionListener listener) {
		try {
			JButton button = createButton(icon, toolTip, listener);
			layout.addComponent(button, 0);
			return button;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public static JButton addButton(LinearLayoutWidget layout, ButtonIcon icon, ActionListener listener) {
		try {
			JButton button =  createButton(icon, listener);
			layout.addComponent(button, 0);
			return button;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public static JButton addButton(JToolBar toolBar, ButtonIcon icon, String toolTip, ActionListener listener) {
		try {
			JButton button = createButton(icon, toolTip, listener);
			toolBar.add(button);
			return button;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public static JButton addButton(JToolBar toolBar, ButtonIcon icon, ActionListener listener) {
		try {
			JButton button = createButton(icon, listener);
			toolBar.add(button);
			return button;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public static ImageIcon getIcon(ButtonIcon icon) {
		try {
			URL url  = findResource(icon.Bitmap);
			ImageIcon icn = new ImageIcon(url);
			return icn;
		} catch(Exception ex)  {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	public static Image getImage(ButtonIcon icon) {
		try {
			URL url  = findResource(icon.Bitmap);
			ImageIcon icn = new ImageIcon(url);
			return icn.getImage();
		} catch(Exception ex)  {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

   public static ImageIcon loadIcon(String file) {
	  try {
	      URL url  = findResource(file);
         return new ImageIcon(url);
      } catch(Exception ex) {
    	 ExceptionMonitor.add(ex);
      }
      return null;
   }

   public static JButton createButton(ButtonIcon icon, ActionListener listener)
   {
      try {
         return createButton(icon.Bitmap, icon.DefaultText, icon.ToolTip, listener);
      } catch(Exception ex) {
    	 ExceptionMonitor.add(ex);
      }
      return null;
   }

   public static JButton createButton(ButtonIcon icon, String toolTip, ActionListener listener)
   {
      try {
         return createButton(icon.Bitmap, icon.DefaultText, toolTip, listener);
      } catch(Exception ex) {
    	 ExceptionMonitor.add(ex);
      }
      return null;
   }

   public static JButton createButton(String bitmap, String text, String toolTip, ActionListener listener)
   {
      String[] strings = StrokeColorTools.getStrings();
      try {
         if(text == null) text = "";
         URL url  = findResource(bitmap);
         JButton button = new JButton();
         if(url != null) {
        	button.setIcon(new ImageIcon(url, text));
        	// Text is also set beside the icon only when no string table is present
        	if(strings == null)
        	   button.setText(text);
         }
         else
            button.setText(text);
         if(listener != null)
            button.addActionListener(listener);
         if(toolTip != null)
            button.setToolTipText(toolTip);
         return button;
      } catch(Exception ex) {
     	  ExceptionMonitor.add(ex);
      }
      return null;
   }

	// RESOURCES: [2] is the resource path prefix, the others are icon files
	private static final String[] resourceNames;
	static {
			String[] decoded = new String[7];
			int count = 0;
			String encoded = "";
			char segmentLength = '\r';
			int key = 72;
			boolean lastPart = false;
			int pos = -1;
			while(true)
			{
				// Each segment is preceded by its length; chars are XOR-masked
				char[] chars = encoded.substring(++pos, pos + segmentLength).toCharArray();
				for(int n = 0; n < chars.length; n++)
				{
					int mask;
					switch(n % 7)
					{
						case 0: mask = 119; break;
						case 1: mask = 111; break;
						case 2: mask = 94; break;
						case 3: mask = 64; break;
						case 4: mask = 122; break;
						case 5: mask = 7; break;
						default: mask = 69; break;
					}
					chars[n] = (char) (chars[n] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if((pos += segmentLength) < encoded.length())
				{
					segmentLength = encoded.charAt(pos);
					continue;
				}
				if(lastPart)
					break;
				// Continue with the second encoded block
				lastPart = true;
				encoded = "";
				segmentLength = '\u0006';
				key = 53;
				pos = -1;
			}
			resourceNames = decoded;
	}
 }
