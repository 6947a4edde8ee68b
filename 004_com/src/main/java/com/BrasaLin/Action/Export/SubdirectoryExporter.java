package com.BrasaLin.Action.Export;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

public class SubdirectoryExporter extends AbstractAction {
	// action parameters
	public String outputDirectory;		// output directory to copy to
	public ArrayList<String> selectedSubdirectories;

	private static final String[] STRINGS;

	// decode the obfuscated string table
	static {
		String[] decoded = new String[4];
		int count = decodeStrings("", '#', 30, decoded, 0);
		decodeStrings("", '\u001a', 18, decoded, count);
		STRINGS = decoded;
	}

	// methods
	public SubdirectoryExporter() {
		super.reportEnabled = false;
		super.name = STRINGS[2];
		super.dirty = false;
		super.limit = 512;
	}

	@Override
	public boolean runAction(IProgressMonitor monitor) {
		RefractionContext[] shots = ShotTableExporter.getShots();
		try {
			// variables
			String projectPath = SharedApplicationData.staticsProjectPath();
			ArrayList<String> subDirectories = Tools_FileSystem.subdirectories(projectPath, false);
			
			// if constraints for subdirectories exist, use them
			if(selectedSubdirectories != null && selectedSubdirectories.size() > 0) {
				subDirectories.clear();
				for(String subDir : selectedSubdirectories) {
					// names with the first suffix are kept, the others get the second suffix appended
					if(subDir.endsWith(STRINGS[1])) {
						subDirectories.add(subDir);
					} else {
						subDirectories.add(subDir + STRINGS[3]);
					}
				}
			}
			
			// for each target, process onto directory
			for(String copyTarget : subDirectories) {
				System.out.println(STRINGS[0] + copyTarget);
				String srcDirectory = projectPath + "" + copyTarget;
				if(Tools_FileSystem.exists_path(srcDirectory)) {
					// ensemble directory; use normal data exporter
					String alternateName = copyTarget;
					// strip the appended suffix to get the ensemble name
					if(copyTarget.endsWith(STRINGS[3])) {
						int token = copyTarget.length() - STRINGS[3].length();
						alternateName = copyTarget.substring(0, token);
					}
					// create a new session for each individual ensemble and run exporter
					RefractionContext session = new RefractionContext(alternateName, true);
					DataExporter exporter = new DataExporter();
					exporter.session = session;
					exporter.useFilter = false;
					exporter.outputPath = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, alternateName);
					exporter.runAction(monitor);
				}
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
		return true;
	}

	// xor-decodes the length-prefixed segments of data into target, returns the next free index
	private static int decodeStrings(String data, int firstLength, int key, String[] target, int count) {
		int length = data.length();
		int position = 0;
		int segmentLength = firstLength;
		while(true) {
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for(int i = 0; i < chars.length; i++) {
				chars[i] = (char)(chars[i] ^ (key ^ mask(i)));
			}
			target[count++] = new String(chars).intern();
			position += segmentLength;
			if(position >= length) {
				return count;
			}
			segmentLength = data.charAt(position);
			position++;
		}
	}

	private static int mask(int index) {
		switch(index % 7) {
			case 0:
				return 9;
			case 1:
				return 1;
			case 2:
				return 63;
			case 3:
				return 94;
			case 4:
				return 85;
			case 5:
				return 110;
			default:
				return 95;
		}
	}
}
