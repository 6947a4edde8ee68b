/*
 * Loads images from the classpath folder /com/BrasaLin/Windows/Bitmaps/ and turns them into Swing
 * icons, images and buttons. Every loader resolves its file name through url(). The button
 * overloads all funnel into makeButton(String,String,String,ActionListener); the container
 * overloads then append the new button to a JToolBar or a LinearLayoutWidget. A lazily created
 * singleton preloads eight icons for lock states, toggle states and four flags, and static
 * shortcuts return them. Except in the constructor and singleton, exceptions go to
 * ExceptionMonitor and the method returns null instead of throwing.
 */
package com.BrasaLin.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class Tools_Bitmap
{
	protected ImageIcon m_flagRed;
	protected ImageIcon m_flagGreen;
	protected ImageIcon	m_flagBlue;
	protected ImageIcon m_flagYellow;
	/**
	 * Both toggle icons load 42.png, so they are separate instances of the same picture.
	 */
	protected ImageIcon m_toggleOnState;
	protected ImageIcon m_toggleOffState;
	protected ImageIcon m_unlocked;
	protected ImageIcon m_locked;
	
	/**
	 * makeIcon catches its own failures. A missing file therefore leaves only its own field null,
	 * and the remaining icons still load.
	 */
	protected Tools_Bitmap()
	{
		try
		{
			m_toggleOnState = makeIcon("42.png");
			m_toggleOffState = makeIcon("42.png");
			m_unlocked = makeIcon("28.png");
			m_locked = makeIcon("27.png");
			m_flagRed = makeIcon("FlagRed.png");
			m_flagGreen = makeIcon("FlagGreen.png");
			m_flagBlue = makeIcon("FlagBlue.png");
			m_flagYellow = makeIcon("FlagYellow.png");
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
	
	public static ImageIcon locked()
	{
		return singleton().getLocked();
	}

	public static ImageIcon unlocked()
	{
		return singleton().getUnlocked();
	}
	
	public ImageIcon getLocked()
	{
		return m_locked;
	}

	public ImageIcon getUnlocked()
	{
		return m_unlocked;
	}
	
	public static ImageIcon toggleOn()
	{
		return singleton().getToggleOn();
	}

	public static ImageIcon toggleOff()
	{
		return singleton().getToggleOff();
	}
	
	public ImageIcon getToggleOn()
	{
		return m_toggleOnState;
	}

	public ImageIcon getToggleOff()
	{
		return m_toggleOffState;
	}
	
	public static ImageIcon yellowFlag()
	{
		return singleton().getYellowFlag();
	}
	
	public static ImageIcon blueFlag()
	{
		return singleton().getBlueFlag();
	}
	
	public static ImageIcon greenFlag()
	{
		return singleton().getGreenFlag();
	}
	
	public static ImageIcon redFlag()
	{
		return singleton().getRedFlag();
	}
	
	public ImageIcon getYellowFlag()
	{
		return m_flagYellow;
	}
	
	public ImageIcon getGreenFlag()
	{
		return m_flagGreen;
	}
	
	public ImageIcon getBlueFlag()
	{
		return m_flagBlue;
	}
	
	public ImageIcon getRedFlag()
	{
		return m_flagRed;
	}
	
	/**
	 * Created on the first call to singleton() without any locking. Every static shortcut above
	 * goes through it.
	 */
	protected static Tools_Bitmap m_singleton = null;
	
	public static Tools_Bitmap singleton()
	{
		try
		{
			if (m_singleton == null) m_singleton = new Tools_Bitmap();
			return m_singleton;
		}
		catch(Exception ex) {ex.printStackTrace();return null;}
	}
	
	/**
	 * The leading '/' resolves from the classpath root, e.g. "Dog.png" becomes
	 * "/com/BrasaLin/Windows/Bitmaps/Dog.png". Returns null when no such resource exists.
	 */
	public static URL url(String bitmapName)
	{
		try
		{			
			String bitLocation = "/com/BrasaLin/Windows/Bitmaps/" + bitmapName;
			return Tools_Bitmap.class.getResource(bitLocation);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	/**
	 * The toolTip argument replaces the enum's ToolTip. The constant 0 is passed to addComponent
	 * unchanged.
	 */
	public static JButton makeButton(LinearLayoutWidget w, BitmapEnum bm, String toolTip,ActionListener listener)
	{
		try
		{
			JButton b = makeButton(bm,toolTip,listener);
			w.addComponent(b,0);
			return b;
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	public static JButton makeButton(LinearLayoutWidget w, BitmapEnum bm, ActionListener listener)
	{
		try
		{
			JButton b = makeButton(bm,listener);
			w.addComponent(b,0);
			return b;
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	/**
	 * JToolBar.add appends the button after any existing components.
	 */
	public static JButton makeButton(JToolBar tb, BitmapEnum bm, String toolTip,ActionListener listener)
	{
		try
		{
			JButton b = makeButton(bm,toolTip,listener);
			tb.add(b);
			return b;
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	public static JButton makeButton(JToolBar tb,BitmapEnum bm,ActionListener listener)
	{
		try
		{
			JButton b = makeButton(bm,listener);
			tb.add(b);
			return b;
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	public static ImageIcon makeIcon(BitmapEnum bm)
	{
		try
		{
			// When url() returns null, the ImageIcon(URL) constructor throws. The catch then
			// records it and returns null.
			URL url = url(bm.Bitmap);
			return new ImageIcon(url);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	public static Image makeImage(BitmapEnum bm)
	{
		try
		{
			URL url = url(bm.Bitmap);
			// A new ImageIcon is built on every call, and nothing is cached between calls.
			ImageIcon icon = new ImageIcon(url);
			return icon.getImage();
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}	
	
	public static ImageIcon makeIcon(String bitmapName)
	{
		try
		{
			URL url = url(bitmapName);
			return new ImageIcon(url);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	public static JButton makeButton(BitmapEnum bm,ActionListener listener)
	{
		try
		{
			// Uses the enum's own DefaultText and ToolTip.
			// makeButton(BitmapEnum,String,ActionListener) below differs only by taking the
			// tooltip from its argument.
			return makeButton(bm.Bitmap,bm.DefaultText,bm.ToolTip,listener);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	public static JButton makeButton(BitmapEnum bm,String toolTip,ActionListener listener)
	{
		try
		{
			return makeButton(bm.Bitmap,bm.DefaultText,toolTip,listener);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	public static JButton makeButton(String bitmapName,String text,String toolTip,ActionListener listener)
	{
		try
		{
			// Null text becomes an empty string, so both the icon description and the fallback
			// caption get a non-null value.
			if (text == null) text = "";
			URL url = url(bitmapName);
			JButton button = new JButton();
			// Falls back to a text button when the bitmap resource is missing
			if (url != null) button.setIcon(new ImageIcon(url,text));
			else button.setText(text);
			// A null listener or tooltip leaves the button without one, which lets callers attach
			// them later.
			if (listener != null) button.addActionListener(listener);
			if (toolTip != null) button.setToolTipText(toolTip);
			return button;
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
}
