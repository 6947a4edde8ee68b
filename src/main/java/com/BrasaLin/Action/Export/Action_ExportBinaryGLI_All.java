/*
 * Runs the binary GLI export once for each statics project and writes each result into a
 * subdirectory of OutputPath named after that project. The projects come from the subdirectories
 * of the shared statics project path, or from ProjectList when it is non-empty, with names
 * normalised to end in .xtref. Each entry gets a fresh Action_ExportBinaryGLI and a project opened
 * by name, so the ID maps filled by that export never carry over between projects.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.ArrayList;

//---------------------------------------------------------------------------------------------------------------------
public class Action_ExportBinaryGLI_All extends Action_Base
//---------------------------------------------------------------------------------------------------------------------
{
	public String OutputPath;
	/**
	 * Optional project names, with or without the .xtref suffix; a non-null, non-empty list
	 * replaces the directory listing.
	 */
	public ArrayList<String> ProjectList;

	// ------------------------------------------------------------------------------------
	public Action_ExportBinaryGLI_All()
	// ------------------------------------------------------------------------------------
	{
		RequiresRefractionStaticsProject = false;
		Description = "Export binary GLI projects";
		RequiresDelayTimeData = false;
		MemoryRequired = 512;
	}

	
	// ------------------------------------------------------------------------------------
	@Override
	public boolean work(IProgressMonitor messageServer)
	// ------------------------------------------------------------------------------------
	{
		try
		{
			String parentPath = SharedApplicationData.staticsProjectPath();

			java.util.ArrayList<String> subdirs = Tools_FileSystem.subdirectories(parentPath,
					false);

			if (ProjectList != null)
				if (ProjectList.size() > 0)
				{
					subdirs.clear();
					for (String name : ProjectList)
						if (name.endsWith(".xtref"))
							subdirs.add(name);
						else
							subdirs.add(name + ".xtref");
				}

			// Names that do not exist under the parent path are skipped; the printed line is the
			// only sign of them.
			for (String subdir : subdirs)
			{
				System.out.println("Action_ExportBinaryGLI_All project " + subdir );
				String fullProjectPath = parentPath + "/" + subdir;
				if (Tools_FileSystem.exists_path(fullProjectPath))
				{
					String subdirName;
					if (subdir.endsWith(".xtref"))
					{
						// Strips the suffix to get the project name, e.g. north.xtref becomes
						// north.
						int endChar = subdir.length() - ".xtref".length();
						subdirName = subdir.substring(0, endChar);
					}
					else
						subdirName = subdir;
					
					RefractionStaticsProject p = new RefractionStaticsProject(subdirName, true);
					
					Action_ExportBinaryGLI action = new Action_ExportBinaryGLI();
					action.Project = p;
					action.ApplyPolygon = false;
					action.OutputPath = Tools_FileSystem.confirmSubDirectoryExists(OutputPath,
							subdirName);
					// The nested work records its own failures and returns false, and that result
					// is ignored here. One bad project therefore does not stop the rest, and this
					// method still returns true.
					action.work(messageServer);
				}
			}
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

}
