package com.BrasaLin.Action.Export;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Batch export.
* 
* Iterates over a list of project names, opens each and exports it.
*/
public class BatchShotExport extends ActionBase {
	
	public String outputDir;
	public ArrayList<String> selected;
	
	private static final String[] STRINGS;
	
	// Decode the string table
	static {
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0006';
		int position = -1;
		int key = 71;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 16;
						break;
					case 1:
						mask = 70;
						break;
					case 2:
						mask = 55;
						break;
					case 3:
						mask = 45;
						break;
					case 4:
						mask = 28;
						break;
					case 5:
						mask = 67;
						break;
					default:
						mask = 67;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
			} else if (lastBlock) {
				break;
			} else {
				data = "";
				dataLength = data.length();
				chunkLength = '\u0006';
				position = -1;
				key = 54;
				lastBlock = true;
			}
		}
		STRINGS = decoded;
	}
	
	public BatchShotExport() {
		requiresModel = false;
		actionName = STRINGS[3];
		modifiesModel = false;
		category = 256*2;
	}
	
	@Override
	public boolean run(IProgressMonitor monitor) {
		final boolean isDryRun = TraceTableCsvWriter.isNotDryRun();
		
		try {
			final String project_root = SharedApplicationData.staticsProjectPath();
			final ArrayList<String> name_list = Tools_FileSystem.subdirectories(project_root, false);
	
			// Convert all project names to abstract model names 
			//
			Iterator<String> iter;
			boolean iterHasNext;
			scan: {
				if (selected!=null && selected.size()>0) {
					name_list.clear();
					iter = selected.iterator();
					while (iter.hasNext()) {
						String name = iter.next();
						boolean rm = name.endsWith(STRINGS[0]);
						if (isDryRun) {
							iterHasNext = rm;
							break scan;
						}
						if (rm)
							name_list.add(name);
						else
							name_list.add(name + STRINGS[2]);
					}
				}
				iter = name_list.iterator();
				iterHasNext = iter.hasNext();
			}
			
			while (iterHasNext) {
				String abstract_model_name = iter.next();
				
				// Get the full path to this project. 
				System.out.println(STRINGS[1] + abstract_model_name);
				final String full_project_path = project_root + "" + abstract_model_name;
				
				boolean exists = Tools_FileSystem.exists_path(full_project_path);
				if (isDryRun) return exists;
				
				if (exists) {
					final String potential_file_name;
					if (abstract_model_name.endsWith(STRINGS[2])) {
						// Transform the file name back into a potential directory name. 
						final int length = abstract_model_name.length() - (STRINGS[2]).length();
						potential_file_name = abstract_model_name.substring(0, length);
					} else {
						potential_file_name = abstract_model_name;
					}
					
					final RefractionModel refraction_model = new RefractionModel(potential_file_name, true);
					
					ModelExport export = new ModelExport();
					export.model = refraction_model;
					export.useRange = false;
					
					// Make sure the output subdirectory for this model exists.
					final String project_directory = Tools_FileSystem.confirmSubDirectoryExists(outputDir, potential_file_name);
					export.outputDir = project_directory;
					export.run(monitor);
				}
				iterHasNext = iter.hasNext();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
		
		return true;
	}
}
