package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.awt.Color;

public class VolumeProject {
	protected String projectName = null;
	protected String projectPath;				// full path to project
	protected String volumeDir;					// volume subdirectory
	protected String databaseDir;				// project's database subdirectory
	protected Database database;				// volume data database
	protected PolygonPaintable polygons = new PolygonPaintable();
	protected String polygonName = "";
	
	public String index;

	private static final String[] strings;

	// decodes the string table used for messages, directory and file names
	static {
		String[] decoded = new String[5];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\b';
		int position = -1;
		decode: while (true) {
			int key = 58;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int charIndex = 0; charIndex < chars.length; charIndex++) {
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 95;
							break;
						case 1:
							mask = 8;
							break;
						case 2:
							mask = 73;
							break;
						case 3:
							mask = 42;
							break;
						case 4:
							mask = 101;
							break;
						case 5:
							mask = 115;
							break;
						default:
							mask = 76;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (pass) {
					case 0:
						decoded[count++] = value;
						if ((position += chunkLength) < packedLength) {
							chunkLength = packed.charAt(position);
							break;
						}
						strings = decoded;
						instance = null;
						break decode;
					default:
						decoded[count++] = value;
						if ((position += chunkLength) < packedLength) {
							chunkLength = packed.charAt(position);
							continue decode;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\u0006';
						position = -1;
						break;
				}
				key = 120;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				pass = 0;
			}
		}
	}

	public Database getDatabase() { return database; }
	public PolygonPaintable getPolygons() { return polygons; }
	public void notifyPolygonsModified() { try {
		polygons.load(polygonName);
		Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//|-------------------------------------------------------|
	//|                      initialization                   |
	//|-------------------------------------------------------|
	protected VolumeProject() { try {
		polygons.color = new Color(0, 0, 0, 128); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//|-------------------------------------------------------|
	//|                       singleton                       |
	//|-------------------------------------------------------|
	protected static VolumeProject instance;	// singleton instance
	public static VolumeProject getInstance() { try {
		if (instance == null) {
			instance = new VolumeProject(); }
		return instance; }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; } }

	//|-------------------------------------------------------|
	//|                         action                        |
	//|-------------------------------------------------------|
	protected ActionQueue actions = new ActionQueue();
	public ActionQueue getActions() { return actions; }
	public void setupActions() { try {
		new com.BrasaLin.Windows.Action.ActionWindow(actions); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); } }
public void setAction(ActionBase action) { try { actions.clear(); actions.add(action); setupActions(); }
	catch (Exception ex) { ExceptionMonitor.add(ex); } }
public String getProjectPath() { return projectPath; }
	
	public String getVolumeDir() { return volumeDir; }
	//|-------------------------------------------------------|
	//|                        project                        |
	//|-------------------------------------------------------|
	protected void initProject() throws Exception {
		int[] guard = VolumeData.getGuard();
		try {
		if (!Tools_FileSystem.exists_path(projectPath)) {
			throw new Exception(strings[2]); }
		
		volumeDir = Tools_FileSystem.confirmSubDirectoryExists(projectPath, strings[3]);
		databaseDir = Tools_FileSystem.confirmSubDirectoryExists(projectPath, strings[0]);
		
		String dbPath = databaseDir + "" + strings[1];
		database = JdbcTools.createDefault(false, dbPath); }
	
	catch (Exception ex) {
		ExceptionMonitor.add(ex); throw ex; }
		
		if (guard != null) RefractionProject.setGuard(new String[1]); }

	//|-------------------------------------------------------|
	//|                       openProject                     |
	//|-------------------------------------------------------|
	public void openProject(String _projectName, String _projectPath) throws Exception { try {
		projectName = _projectName;
		projectPath = _projectPath;
		initProject(); }
	
	catch (Exception ex) {
		ExceptionMonitor.add(ex); throw ex; } }

	//|-------------------------------------------------------|
	//|                    openProjectByName                  |
	//|-------------------------------------------------------|
	public void openProjectByName(String _projectName) throws Exception { try {
		if (projectName != null) throw new Exception(strings[4]);
		
		projectName = _projectName;
		SharedApplicationData.singleton();
		projectPath = SharedApplicationData.volumeProjectPath() + "" + projectName;
		initProject(); }
	
	catch (Exception ex) {
		ExceptionMonitor.add(ex); throw ex; } }
}
