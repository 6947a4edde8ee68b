/*
 * Holds the single project-wide state that volumes rely on: the project name and folder, work and
 * cache subfolders, a database accessor in the cache folder, a polygon set and an action queue.
 * getInstance creates the one instance on first use. openProject or openProjectAt sets the path
 * and calls openVolume. That must succeed before any SeismicVolume is built, since volumes take
 * their folder from getWorkDirectory. Most errors are recorded with ExceptionMonitor and rethrown.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Action.PickingMenu;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.awt.Color;

public class VolumeManager
{
	/**
	 * Null means no project is open yet; openProject refuses to run once it is set.
	 */
	protected String projectName = null;
	protected String volumePath;
	protected String workDirectory;
	protected String cacheDirectory;
	protected DatabaseConnection database;
	
	protected PolygonSet polygon = new PolygonSet();
	/**
	 * Name handed to polygon.load each time broadcastPolygon runs.
	 */
	protected String polygonName = "";
	
	public String label;
	
	protected static VolumeManager instance;
	
	protected ActionQueue actions = new ActionQueue();
	
	private static final String[] strings;
	
	// Decodes the string table used by this class.
	static
	{
		String[] decoded = new String[5];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 16;
		int position = -1;
		int key = 80;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position,position+segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0: mask = 18; break;
					case 1: mask = 56; break;
					case 2: mask = 3; break;
					case 3: mask = 64; break;
					case 4: mask = 95; break;
					case 5: mask = 59; break;
					default: mask = 92; break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < length)
			{
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart) break;
			lastPart = true;
			data = "";
			length = data.length();
			segmentLength = 8;
			position = -1;
			key = 94;
		}
		strings = decoded;
		instance = null;
	}
	
	public ActionQueue getActions()
	{
		return actions;
	}
	
	public DatabaseConnection getDatabase()
	{
		return database;
	}
	
	public PolygonSet getPolygon()
	{
		return polygon;
	}
	
	public void broadcastPolygon()
	{
		try
		{
			polygon.load(polygonName);
			// Reloads first so listeners get the current polygon, with the manager as sender.
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified,this,polygon);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	protected VolumeManager()
	{
		try{
			// Alpha 128 of 255 makes the black fill about half transparent.
			polygon.fillColor = new Color(0,0,0,128);
		} catch (Exception exc) {ExceptionMonitor.add(exc);}
	}
	
	public static VolumeManager getInstance()
	{
		try
		{
			// Lazy creation; every later call returns the same object.
			if (instance==null) instance=new VolumeManager();
			return instance;
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); return null;}
	}

	public void initializeActions()
	{
		try
		{
			new PickingMenu(actions);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	public void addAction(AbstractAction action)
	{
		try
		{
			// Replaces the queue contents with this one action, then builds a PickingMenu over the
			// same queue.
			actions.clear();
			actions.add(action);
			initializeActions();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	public String getVolumePath(){return volumePath;}
	public String getWorkDirectory(){return workDirectory;}
	
	protected void openVolume() throws Exception
	{
		String[] shared = SeismicVolume.getSharedTable();
		try
		{
			// Checked before any subfolder is created, so a bad path leaves the disk untouched.
			if (!Tools_FileSystem.exists_path(volumePath)) throw new Exception(strings[1]);
			
			// Both subfolders are created when absent, and their paths are kept for later use.
			workDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath,strings[2]);
			cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath,strings[3]);
			
			String databasePath = cacheDirectory + strings[4];
			database = JdbcDataBridge.createConfiguredAccessor(false,databasePath);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
		
		if (shared!=null) return;
		RefractionContext.setEnabled(!RefractionContext.isEnabled());
	}
	
	public void openProjectAt(String name, String path) throws Exception
	{
		try
		{
			projectName = name;
			// Unlike openProject, this does not check for an open project, so it can switch
			// projects.
			volumePath = path;
			openVolume();
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
	
	public void openProject(String name) throws Exception
	{
		try
		{
			if (projectName!=null) throw new Exception(strings[0]);
			projectName = name;
			SharedApplicationData.singleton();
			// Joined by plain concatenation with no separator added.
			volumePath = SharedApplicationData.volumeProjectPath() + projectName;
			openVolume();
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
}
