package com.BrasaLin.Action.Export;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;
import java.util.Iterator;

public class SubdirectoryExport extends ActionBase
{
    public String destinationPath;
    public ArrayList<String> selectedNames;

    public SubdirectoryExport()
    {
        hasParameters = false;
        title = strings[2];
        autoRun = false;
        flags = 512;
    }


    @Override
    public boolean execute(IProgressMonitor progressMonitor)
    {
        RefractionContext[] cMethodArgs = ShotFileExport.getShots();
        try {
            final String projectRoot = SharedApplicationData.staticsProjectPath();
            ArrayList<String> toExport = Tools_FileSystem.subdirectories(projectRoot, false);
            Iterator<String> iterator;
            boolean hasEntry = false;
            boolean entryChecked;
            selection: {
                if (selectedNames != null && selectedNames.size() > 0) {
                    toExport.clear();
                    iterator = selectedNames.iterator();
                    while (iterator.hasNext()) {
                        final String selectedName = iterator.next();
                        hasEntry = selectedName.endsWith(SubdirectoryExport.strings[0]);
                        if (cMethodArgs == null) {
                            entryChecked = true;
                            break selection;
                        }
                        if (hasEntry) {
                            toExport.add(selectedName);
                        }
                        else {
                            toExport.add(selectedName + SubdirectoryExport.strings[3]);
                        }
                    }
                }
                iterator = toExport.iterator();
                entryChecked = false;
            }
            if (!entryChecked) {
                hasEntry = iterator.hasNext();
            }
            while (hasEntry) {
                final String dirName = iterator.next();
                System.out.println(SubdirectoryExport.strings[1] + dirName);
                final String fullPath = projectRoot + "" + dirName;
                final boolean dirExists = Tools_FileSystem.exists_path(fullPath);
                if (cMethodArgs == null) {
                    return dirExists;
                }
                if (dirExists) {
                    final String newR;
                    if (dirName.endsWith(SubdirectoryExport.strings[3])) {
                        newR = dirName.substring(0, dirName.length() - SubdirectoryExport.strings[3].length());
                    }
                    else {
                        newR = dirName;
                    }
                    final RefractionContext config = new RefractionContext(newR, true);
                    final ExportPicksAction am = new ExportPicksAction();
                    am.context = config;
                    am.overwrite = false;
                    am.destinationPath = Tools_FileSystem.confirmSubDirectoryExists(destinationPath, newR);
                    am.execute(progressMonitor);
                }
                hasEntry = iterator.hasNext();
            }
            return true;
        }
        catch (Exception exe) {
            ExceptionMonitor.add(exe);
            return false;
        }
    }
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        final String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0006';
        int position = -1;

        nextChunk:
        while (true) {
            int key = 59;
            ++position;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; ++i) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 116;
                            break;
                        case 1:
                            mask = 90;
                            break;
                        case 2:
                            mask = 81;
                            break;
                        case 3:
                            mask = 7;
                            break;
                        case 4:
                            mask = 74;
                            break;
                        case 5:
                            mask = 43;
                            break;
                        default:
                            mask = 12;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                final String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        break nextChunk;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue nextChunk;
                        }
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = '\u001a';
                        position = -1;
                        break;
                }
                key = 37;
                ++position;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
        strings = decoded;
    }
}
