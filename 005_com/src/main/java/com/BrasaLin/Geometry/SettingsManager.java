package com.BrasaLin.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ASCII.AsciiFile;

import java.util.HashMap;

public class SettingsManager
{
    public static String companyName;
    public static String productName;
    public static String versionKey;
    public static String pathSuffix;
    public static String settingSuffix;

    protected boolean modified = false;
    protected String baseFolder;
    protected String userFolder;
    protected String settingsFile;

    protected ParameterTree parameters = new ParameterTree();
    public HashMap<String, Table_Abstract> tablesByName = new HashMap();
    protected HashMap<String, AsciiFile> filesByName = new HashMap();

    private static RefractionContext[] sharedRefs;

    private static final String[] strings;

    // Decodes the string table used by this class.
    static
    {
        String[] decoded = new String[8];
        int count = 0;
        RefractionContext[] refs = new RefractionContext[4];
        String data = "";
        int length = "".length();
        char partLength = '\b';
        setSharedRefs(refs);
        int position = -1;
        int seed = 126;
        boolean secondBlock = false;

        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();

            for (int n = 0; n < chars.length; n++)
            {
                int mask;
                switch (n % 7)
                {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 95;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (seed ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            if ((position += partLength) < length)
            {
                partLength = data.charAt(position);
                continue;
            }

            if (secondBlock)
            {
                break;
            }

            data = "";
            length = "".length();
            partLength = '\u0004';
            position = -1;
            seed = 62;
            secondBlock = true;
        }

        strings = decoded;
        companyName = strings[6];
        productName = strings[1];
        versionKey = strings[0];
        pathSuffix = strings[5];
        settingSuffix = strings[3];
    }

    public boolean isModified()
    {
        return modified;
    }

    public String getBaseFolder()
    {
        return baseFolder;
    }

    public String getUserFolder()
    {
        return userFolder;
    }

    public ParameterTree getParameters()
    {
        return parameters;
    }

    public void saveSettings()
    {
        parameters.save(settingsFile);
    }

    public void setSetting(String id, String value)
    {
        try
        {
            id += settingSuffix;

            parameters.string_put(id, value);

            saveSettings();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public String getSetting(String id)
    {
        try
        {
            id += settingSuffix;

            return parameters.string_get(id, strings[2]);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return strings[2];
    }

    public void setFilePath(String id, String path)
    {
        try
        {
            id += pathSuffix;

            parameters.string_put(id, path);

            saveSettings();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public String getFilePath(String id)
    {
        try
        {
            String key = id + pathSuffix;

            if (!parameters.string_exists(key))
            {
                String path = userFolder + "" + id + strings[7];

                parameters.string_put(key, path);
            }
            return parameters.string_get(key, strings[4]);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return strings[2];
    }

    public AsciiFile getAsciiFile(String id)
    {
        try
        {
            if (!filesByName.containsKey(id))
            {
                AsciiFile file = new AsciiFile();

                String path = getFilePath(id);

                if (Tools_FileSystem.exists_file(path))
                {
                    file.load(path);
                }
                file.modified = false;

                filesByName.put(id, file);
            }
            return filesByName.get(id);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    public void flushFiles()
    {
        try
        {
            for (String name : filesByName.keySet())
            {
                try
                {
                    getAsciiFile(name).save(getFilePath(name));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public static void setSharedRefs(RefractionContext[] refs)
    {
        sharedRefs = refs;
    }

    public static RefractionContext[] getSharedRefs()
    {
        return sharedRefs;
    }

    private static Exception wrapException(Exception e)
    {
        return e;
    }
}
