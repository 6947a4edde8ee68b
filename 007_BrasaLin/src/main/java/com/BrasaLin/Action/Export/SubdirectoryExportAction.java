/*
 * Runs an `EventSource` export for each project subdirectory of the statics project path. The
 * subdirectories are either every one found there or only those named in `selectedNames`, with a
 * suffix added when missing. Each name is checked to exist, stripped of its suffix to get the
 * project name, and loaded as a `RefractionProject` from disk. It is then exported into a matching
 * subdirectory under `outputPath`. Any exception is logged and stops the remaining subdirectories.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.util.ArrayList;
import java.util.Iterator;

public class SubdirectoryExportAction extends ActionBase{

	private static final String[] lookupStrings;
	public String outputPath;
	public ArrayList<String> selectedNames;

	/**
	 * No active project is needed because each project is built from its subdirectory name in
	 * `execute`.
	 */
	public SubdirectoryExportAction(){
		requiresProject = false;
		actionName = lookupStrings[3];
		modifiesProject = false;
		actionType = 512;
	}

	@Override
	public boolean execute(IProgressMonitor monitor){

		RefractionProject[] allProjects = ShotExportAction.getCurrentShots();
		try{

			String dataPath = SharedApplicationData.staticsProjectPath();

			ArrayList<String> subs = Tools_FileSystem.subdirectories(dataPath, false);
			boolean compareSubDirs = false;
			Iterator iterator;
			// A non-empty selection replaces the scanned list entirely; a null or empty selection
			// exports every subdirectory found.
			if(selectedNames != null && selectedNames.size() > 0){
				subs.clear();
				iterator = selectedNames.iterator();
				while (iterator.hasNext()){
					String subdir = (String)iterator.next();
					// Names already ending in `lookupStrings[0]` are added unchanged; every other
					// name gets `lookupStrings[2]` appended.
					compareSubDirs = subdir.endsWith(lookupStrings[0]);
					if(compareSubDirs == true){
						subs.add(subdir);
					}else{
						subs.add(subdir + lookupStrings[2]);
					}
				}
			}

			iterator = subs.iterator();
			boolean busy = true;
			// `busy` never changes; the loop ends only when the iterator runs out.
			while(busy){

				boolean more = iterator.hasNext();

				if(!more)
					break;

				//  get next sub directory
				String subDir = (String)iterator.next();
				System.out.println(lookupStrings[1] + subDir);

				boolean pathOK = true;
				int indexofVel = 0;

				// The two parts are joined with no separator inserted between them.
				String fullPath = (dataPath + "" + subDir);

				 pathOK = Tools_FileSystem.exists_path(fullPath);
				// Subdirectories that do not exist are skipped without a message.
				if(pathOK){

					//  strip the suffix to get the project name
					if(subDir.endsWith(lookupStrings[2])){

						// Example: a 10-character name with a 4-character suffix becomes
						// `substring(0, 6)`.
						indexofVel = subDir.length() - lookupStrings[2].length();
						subDir = subDir.substring(0, indexofVel);
					}

					RefractionProject project = new RefractionProject(subDir, true);
					EventSource exporter = new EventSource();
					exporter.project = project;
					exporter.applyFilter = false;
					exporter.outputPath = Tools_FileSystem.confirmSubDirectoryExists(outputPath, subDir);
					// The exporter's boolean result is not checked, so a failed export still moves
					// on to the next subdirectory.
					exporter.execute(monitor);
				}

			}
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			return false;
		}

		return true;
	}

	//  decode the lookup strings
	static
	{
		// Uses the same chunked XOR scheme as `ShotExportAction`, with its own masks and keys, to
		// fill the four entries used above.
		String decoded[] = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\006';
		int pos = -1;
		int key = 12;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			char chars[] = data.substring(pos, pos + chunkLength).toCharArray();
			for (int l = 0; l < chars.length; l++)
			{
				int mask = key;
				switch (l % 7)
				{
				case 0: // '\0'
					mask ^= 0x60;
					break;

				case 1: // '\001'
					mask ^= 0x42;
					break;

				case 2: // '\002'
					mask ^= 8;
					break;

				case 3: // '\003'
					mask ^= 0x51;
					break;

				case 4: // '\004'
					mask ^= 0x5b;
					break;

				case 5: // '\005'
					mask ^= 0x4e;
					break;

				default:
					mask ^= 3;
					break;
				}
				chars[l] = (char)(chars[l] ^ mask);
			}

			String value = (new String(chars)).intern();
			decoded[count++] = value;
			if ((pos += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock)
				break;

			//  second encoded block
			data = "";
			dataLength = data.length();
			chunkLength = '\006';
			pos = -1;
			key = 78;
			lastBlock = true;
		}
		lookupStrings = decoded;
	}
}
