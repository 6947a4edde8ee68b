package com.BrasaLin.Action.Export;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.util.ArrayList;

public class ProjectExportAction extends BaseAction {
    public String outputDirectory;

    private static final String[] stringTable;

    public ProjectExportAction() {
        usesParameters = false;
        j_flags();
    }

    private void j_flags() {
        title = stringTable[1];
        autoRun = false;
        flags = 512;
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor_arg) {
        String exportTag = ShotExportAction.getExportTag();
        try {
            String sdir = SharedApplicationData.staticsProjectPath();
            ArrayList<String> dirlist = Tools_FileSystem.subdirectories(sdir, false);
            for (String dir : dirlist) {
                String newDir = sdir + "" + dir;
                boolean shouldProcess = Tools_FileSystem.exists_path(newDir);
                if (exportTag != null) return shouldProcess;
                if (shouldProcess) {
                    String projectHandle;
                    if (dir.endsWith(stringTable[0])) {
                        int chopLen = dir.length() - stringTable[2].length();
                        projectHandle = dir.substring(0, chopLen);
                    } else {
                        projectHandle = dir;
                    }
                    RefractionProject rp = new RefractionProject(projectHandle, true);
                    ShotRecExporter shotRecExporter = new ShotRecExporter();
                    shotRecExporter.dataSource = rp;
                    shotRecExporter.filterEnabled = false;
                    shotRecExporter.outputFolder = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, projectHandle);
                    shotRecExporter.execute(progressMonitor_arg);
                }
                if (exportTag != null) break;
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    // Decodes the string table
    static {
        String[] strings = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key = index % 7 != 0 ? (index % 7 != 1 ? (index % 7 != 2 ? (index % 7 != 3 ? (index % 7 != 4 ? (index % 7 != 5 ? 84 : 73) : 29) : 39) : 89) : 51) : 17;
                chars[index] = (char) (chars[index] ^ (42 ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        stringTable = strings;
    }
}
