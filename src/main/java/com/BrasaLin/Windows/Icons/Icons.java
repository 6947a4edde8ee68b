/*
 * Supplies a fixed set of seven tree and window icons loaded from image resources beside this
 * class on the classpath. The static accessors go through singleton(), which builds one shared
 * instance on first use. The constructor then loads every image through url(). Failures in any of
 * these steps are passed to ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.Icons;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.net.URL;

import javax.swing.ImageIcon;

public class Icons
{
	/**
	 * Resolves the name against the absolute classpath folder of this package, so "Root.png"
	 * becomes "/com/BrasaLin/Windows/Icons/Root.png"; getResource returns null when no such
	 * resource exists.
	 */
	public URL url(String bitmapName)
	{
		try
		{
			String bitLocation = "/com/BrasaLin/Windows/Icons/" + bitmapName;
			return Icons.class.getResource(bitLocation);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public static ImageIcon Map()
	{
		return singleton().m_map;
	}

	public static ImageIcon Table()
	{
		return singleton().m_table;
	}

	public static ImageIcon Root()
	{
		return singleton().m_root;
	}

	public static ImageIcon Leaf()
	{
		return singleton().m_leaf;
	}

	public static ImageIcon Project()
	{
		return singleton().m_project;
	}

	public static ImageIcon Results()
	{
		return singleton().m_results;
	}
	
	public static ImageIcon Stack()
	{
		return singleton().m_stack;
	}

	////
	//// instance
	////

	protected ImageIcon m_root;
	protected ImageIcon m_leaf;
	protected ImageIcon m_project;
	protected ImageIcon m_map;
	protected ImageIcon m_table;
	protected ImageIcon m_results;
	protected ImageIcon m_stack;

	////
	//// singleton
	////

	protected static Icons m_singleton = null;

	/**
	 * Loads the images in the order shown; if one load throws, that field and all later ones stay
	 * null and the error is only recorded.
	 */
	protected Icons()
	{
		try
		{
			m_root = new ImageIcon(url("Root.png"));
			m_project = new ImageIcon(url("Project.png"));
			m_leaf = new ImageIcon(url("Leaf.png"));
			m_map = new ImageIcon(url("Map.png"));
			m_table = new ImageIcon(url("Table.png"));
			m_results = new ImageIcon(url("Results.png"));
			m_stack = new ImageIcon(url("Stack.png"));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Creates the instance only when none exists yet, so every later call returns the same icons
	 * without reloading them.
	 */
	public static Icons singleton()
	{
		try
		{
			if (m_singleton == null)
				m_singleton = new Icons();
			return m_singleton;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
}
