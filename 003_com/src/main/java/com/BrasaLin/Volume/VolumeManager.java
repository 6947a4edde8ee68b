package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.Color;

public class VolumeManager {
	
	protected String projectName = null;
	protected String projectDirectory;
	protected String dataDirectory;
	protected String auxDirectory;
	protected DatabaseConnection database;
	protected CurvePaintable polygon = new CurvePaintable();
	protected String polygonStatus = "";
	public String volumeState;
	
	protected static VolumeManager instance;
	
	protected ActionList actions = new ActionList();

	private static final String[] strings;

	// decodes the string table
	static {
		String[] decoded = new String[5];
		int count = 0;
		setRefractionModels(null);
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0010';
		int position = -1;
		int key = 32;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 26;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 119;
					break;
				case 3:
					mask = 43;
					break;
				case 4:
					mask = 87;
					break;
				case 5:
					mask = 57;
					break;
				default:
					mask = 55;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0006';
			position = -1;
			key = 58;
		}
		strings = decoded;
		instance = null;
	}

	public DatabaseConnection getDatabase() {
		return database;
	}

	
	public CurvePaintable getPolygon() {
		return polygon;
	}
	
	public void broadcastPolygonModified() {
		try {
			polygon.update(polygonStatus);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygon);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	protected VolumeManager() {
		try {
			
			polygon.fillColor = new Color(0,0,0,128);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public static VolumeManager getInstance() {
		try {
			if (instance == null) {
				instance = new VolumeManager();
			}
			return instance;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	public ActionList getActions() {
		return actions;
	}
	
	public void initActions() {
		try {
			new ActionWindow(actions);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void addAction(ActionBase action) {
		try {
			actions.clear();
			actions.add(action);
			initActions();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	
	public String getProjectDirectory() {
		return projectDirectory;
	}
	
	public String getDataDirectory() {
		return dataDirectory;
	}
	
	
	protected void initializeProject() throws Exception {
		 RefractionContext[] thisModel;
		 String dbFile;
		thisModel = VolumeManager.getRefractionModels();
		try {
			if (Tools_FileSystem.exists_path(projectDirectory) == false) {
				throw new Exception(strings[4]);
			}
			dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectDirectory, strings[3]);
			auxDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectDirectory, strings[2]);
			dbFile = auxDirectory + strings[1];
			String connString = JdbcUtils.readParameterString(projectDirectory);
			
			database = JdbcUtils.createDatabase(connString, false, dbFile);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
		if (thisModel != null) {
			RefractionContext.setContexts(new RefractionContext[1]);
		}
	}
	
	
	
	public void open(String projectNameA, String projectPath) throws Exception {
		try {
			projectName = projectNameA;
			projectDirectory = projectPath;
			initializeProject();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	}
		
	public void create(String projectNameA) throws Exception {
		try {
			if (projectName != null) {
				throw new Exception(strings[0]);
			}
			projectName = projectNameA;
			SharedApplicationData.singleton();
			String volumePath = SharedApplicationData.volumeProjectPath();
			projectDirectory = volumePath + "" + projectName;
			initializeProject();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	}
	
	
	
	private static RefractionContext[] refractionModels;

	
	public static void setRefractionModels(RefractionContext[] refractionModels) {
		VolumeManager.refractionModels = refractionModels;
	}

	
	public static RefractionContext[] getRefractionModels() {
		return refractionModels;
	}
	

}
