/*
 * Holds the single open project: its root path, the output and database subdirectories created
 * under it, a database accessor, a shared polygon and a list of actions. Callers get the object
 * through getInstance, then call openVolume with an existing path or createVolume with a name
 * placed under the shared volume project path. Both methods set the fields and then run
 * initialize, which checks the path, creates the subdirectories and opens the database. Failures
 * are logged to ExceptionMonitor and, in the open and create paths, rethrown.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;

import java.awt.Color;

public class ProjectVolume {
	/**
	 * Filled once in the static block by two decode calls; the second starts at the slot the first
	 * returns, so the five entries sit next to each other.
	 */
	private static final String[] STRINGS;

	static {
		String[] strings = new String[5];
		int next = decode("", 19, 70, strings, 0);
		decode("", 10, 118, strings, next);
		STRINGS = strings;
	}

	protected static ProjectVolume instance;
	
	/**
	 * Stays null until openVolume or createVolume sets it; createVolume treats a non-null value as
	 * a reason to refuse a second creation.
	 */
	protected String projectName = null;
	
	protected String volumePath;
	protected String outputDirectory;
	protected String databaseDirectory;
	protected DatabaseAccess database;
	
	protected DataSeries polygon = new DataSeries();
	protected String polygonName = "";
	
	public String label;
	
	protected ActionList actions = new ActionList();

	protected ProjectVolume() {
		try {
			// Alpha 128 of 255 makes the polygon draw in half-transparent black.
			polygon.color = new Color(0, 0, 0, 128);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	public DatabaseAccess getDatabase() {
		return database;
	}
	
	public DataSeries getPolygon() {
		return polygon;
	}
	
	public void publishPolygon() {
		try {
			polygon.setName(polygonName);

			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygon);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	/**
	 * Creates the object on the first call and returns that same object on every later call. It
	 * returns null only if construction throws.
	 */
	public static ProjectVolume getInstance() {
		try {
			if (instance == null) {
				instance = new ProjectVolume();
			}
			
			return instance;
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
		
		return null;
	}
	
	public ActionList getActions() {
		return actions;
	}
	
	public void openActionWindow() {
		try {
			new ActionWindow(actions);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	/**
	 * Clears the list first so the window opened afterwards shows only the given action; each call
	 * opens a new ActionWindow.
	 */
	public void replaceAction(ActionBase action) {
		try {
			actions.clear();

			actions.add(action);

			openActionWindow();
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	public String getVolumePath() {
		return volumePath;
	}
	
	public String getOutputDirectory() {
		return outputDirectory;
	}
	
	/**
	 * volumePath must be set beforehand, and a path that does not exist throws before any
	 * subdirectory or database is created. The database file path is the database subdirectory
	 * joined directly with STRINGS[3].
	 */
	protected void initialize() throws Exception {
		String refractionPath = SegyVolume.getCurrentPath();
		
		try {
			if (!Tools_FileSystem.exists_path(volumePath)) {
				throw new Exception(STRINGS[0]);
			}
			
			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, STRINGS[4]);
			databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, STRINGS[1]);

			String databasePath = databaseDirectory + "" + STRINGS[3];

			database = TableCopier.createDefaultAccessor(false, databasePath);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			// Rethrows after logging so openVolume and createVolume also see the failure and log
			// it again.
			throw exception;
		}
		
		if (refractionPath != null) {
			RefractionSession.setCounter(RefractionSession.getCounter() + 1);
		}
	}
	
	/**
	 * Replaces any previous name and path without the check createVolume makes, so it can be
	 * called again on the same instance.
	 */
	public void openVolume(String name, String volumePath) throws Exception {
		try {
			this.projectName = name;
			this.volumePath = volumePath;
			
			initialize();
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}
	
	public void createVolume(String name) throws Exception {
		try {
			if (projectName != null) {
				throw new Exception(STRINGS[2]);
			}
			
			this.projectName = name;
			
			String volumeProjectPath = SharedApplicationData.singleton().volumeProjectPath();
			
			// The name is appended with no separator, e.g. shared path "/data/vol/" and name "A"
			// give "/data/vol/A".
			this.volumePath = volumeProjectPath + "" + projectName;
			
			initialize();
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}

	// Decodes length-prefixed, XOR-masked strings from a packed literal into target; returns the next free slot
	private static int decode(String packed, int firstLength, int key, String[] target, int offset) {
		int length = packed.length();
		int chunkLength = firstLength;
		int position = 0;

		while (true) {
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();

			for (int index = 0; index < chars.length; index++) {
				int mask;

				switch (index % 7) {
				case 0:
					mask = 45;
					break;
				case 1:
					mask = 24;
					break;
				case 2:
					mask = 107;
					break;
				case 3:
					mask = 57;
					break;
				case 4:
					mask = 80;
					break;
				case 5:
					mask = 96;
					break;
				default:
					mask = 66;
					break;
				}

				// Each char is XORed with key^mask, and mask cycles through seven values by index,
				// so positions 0 and 7 use the same mask.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}

			target[offset++] = new String(chars).intern();

			position += chunkLength;

			if (position >= length) {
				return offset;
			}

			// After a string ends, the next char holds the length of the following string, e.g.
			// firstLength 19 takes chars 0 to 18, reads the next length from char 19 and starts
			// the next string at char 20.
			chunkLength = packed.charAt(position);
			position++;
		}
	}
}
