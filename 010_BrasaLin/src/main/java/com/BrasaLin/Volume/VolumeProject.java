/*
 * Keeps one shared project state: the volume path, its data and project subdirectories, a database
 * session stored in the project subdirectory, a semi-transparent curve paintable and an action
 * runner. Callers obtain the instance through getInstance, then call either openProject with an
 * explicit path or createProject, which builds the path from the shared application volume folder
 * plus the name. Both set the name and path fields first and then run initialize, which needs that
 * path to already exist on disk. save writes the paintable to fileName and tells listeners that
 * the project polygon changed.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.Color;

/**
 * Holds the paths, database and actions of the current volume project.
 * This class is a singleton.
 */


public class VolumeProject
{	
	protected String projectName=null;
	protected String volumePath;
	protected String dataDirectory;
	protected String projectDirectory;
	protected JdbcSession database;
	protected CurvePaintable paintable=new CurvePaintable();
	protected String fileName="";
	public String label;
	
	protected static VolumeProject instance;
	protected ActionRunner actionManager=new ActionRunner();
	
	public JdbcSession getDatabase() {return this.database;}
	
	public CurvePaintable getPaintable() {return this.paintable;}
	
	public void save()
	{
		try
		{
			this.paintable.write(this.fileName);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this.paintable);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	protected VolumeProject()
	{
		try
		{
			// Black with alpha 128 out of 255, so curves are drawn about half transparent.
			paintable.color=new Color(0, 0, 0, 128);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public static VolumeProject getInstance()
	{
		try
		{
			// Created on the first call; every later call returns that same object until instance
			// is reset.
			if(instance==null) instance=new VolumeProject();
			return instance;
		}
		catch(Exception e){ExceptionMonitor.add(e);}
		// Reached only if building the instance throws, so callers must allow for null here.
		return null;
	}
	
	public ActionRunner getActionManager() {return this.actionManager;}
	
	public void setupActions()
	{
		try
		{
			new ActionWindow(this.actionManager);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void performAction(ActionBase action)
	{
		try
		{
			// Clearing first leaves this action as the runner's only entry when the window is
			// built over it.
			this.actionManager.clear();
			this.actionManager.add(action);
			this.setupActions();
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public String getVolumePath() {return this.volumePath;}
	public String getDataDirectory() {return this.dataDirectory;}

	
	protected void initialize() throws Exception
	{
		getStringCache();
		try
		{
			// The path must exist before anything else happens; the subdirectories below are
			// created inside it if absent, and their returned paths are kept.
			if(Tools_FileSystem.exists_path(this.volumePath)==false) throw new Exception(STRINGS[3]);	
		
			this.dataDirectory=Tools_FileSystem.confirmSubDirectoryExists(this.volumePath, STRINGS[4]);					
			this.projectDirectory=Tools_FileSystem.confirmSubDirectoryExists(this.volumePath, STRINGS[2]);		
			// The database file path is the project subdirectory path with a fixed file name
			// appended directly.
			String dbpath=this.projectDirectory+STRINGS[1];
			
			this.database=JdbcSupport.createDefault(false, dbpath);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			// Rethrown after recording, so openProject and createProject see the failure and
			// record it again in their own catch blocks.
			throw e;
		}
		if(RefractionModel.getCounter()!=0) VolumeProject.setStringCache(null);
	}
	
	public void openProject(String name, String volume_path) throws Exception
	{
		try
		{
			// These fields are assigned before initialize runs, so a failed open still leaves the
			// new name and path in place.
			this.projectName=name;
			this.volumePath=volume_path;
			this.initialize();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public void createProject(String name) throws Exception
	{
		try
		{
			// Refuses once any project name is set on this instance, whether by an earlier create
			// or open; openProject makes no such check.
			if(this.projectName!=null) throw new Exception(STRINGS[0]);
			this.projectName=name;
			SharedApplicationData.singleton();
			String vol_dir=SharedApplicationData.volumeProjectPath();
			// The name is joined directly to the folder path, so any separator has to come from
			// volumeProjectPath itself.
			this.volumePath=vol_dir+""+this.projectName;
			
			this.initialize();
			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
		
	}

	private static String[] stringCache;
	private static final String[] STRINGS;
	
	public static void setStringCache(String[] val)
	{
		stringCache=val;
	}
	
	public static String[] getStringCache()
	{
		return stringCache;
	}
	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[5];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		setStringCache(null);
		char chunkLength = '\u0010';
		int position = -1;
		outer:
		while (true) {
			int key = 28;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int phase = -1;
			while (true) {
				int currentPhase = phase;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int chunkKey = key;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (currentPhase) {
						case 0:
							decoded[count++] = value;
							if ((position += chunkLength) < dataLength) {
								chunkLength = data.charAt(position);
								break;
							}
							STRINGS = decoded;
							instance = null;
							break outer;
						default:
							decoded[count++] = value;
							if ((position += chunkLength) < dataLength) {
								chunkLength = data.charAt(position);
								continue outer;
							}
							data = "";
							dataLength = "".length();
							chunkLength = '\u0013';
							position = -1;
							break;
						}
						key = 121;
						position++;
						chunk = data.substring(position, position + chunkLength);
						phase = 0;
						break;
					}
					int mask;
					switch (index % 7) {
					case 0:
						mask = 100;
						break;
					case 1:
						mask = 24;
						break;
					case 2:
						mask = 112;
						break;
					case 3:
						mask = 64;
						break;
					case 4:
						mask = 117;
						break;
					case 5:
						mask = 37;
						break;
					default:
						mask = 108;
						break;
					}
					chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
					index++;
				}
			}
		}
	}
	
	private static Exception throwException(Exception exception) {
		return exception;
	}
}
