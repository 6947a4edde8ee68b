package com.BrasaLin.Refraction.DelayTime;

/**
 * Singleton holding the label, title, code and tag strings of 20 columns.
 */
public class ColumnRegistry 
{
    public static final String nameA;
    public static final String nameB;
    public static final String nameC;
    public static final String nameD;
    public static final String nameE;
    public static final String nameF;
    public static final String nameG;
    public static final String nameH;
    public static final String nameI;
    public static final String nameJ;
    public static final String nameK;

    public ColumnEntry[] entries;

    protected static ColumnRegistry instance;

    private static final String[] names;

    // Decodes the packed string table, which is stored in two blocks.
    static
    {
        String[] decoded = new String[15];
        int count = 0;
        String data = "";
        int length = data.length();
        char chunk = '\u000e';
        int pos = -1;
        int salt = 60;
        boolean secondBlock = false;
        while (true)
        {
            pos++;
            char[] chars = data.substring(pos, pos + chunk).toCharArray();
            for (int n = 0; n < chars.length; n++)
            {
                int key;
                switch (n % 7)
                {
                    case 0:
                        key = 98;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 108;
                        break;
                    case 4:
                        key = 5;
                        break;
                    case 5:
                        key = 15;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (salt ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunk) < length)
            {
                chunk = data.charAt(pos);
                continue;
            }
            if (secondBlock)
                break;
            data = "";
            length = data.length();
            chunk = '\u0017';
            pos = -1;
            salt = 7;
            secondBlock = true;
        }
        names = decoded;
        nameH = names[6];
        nameI = names[4];
        nameC = names[13];
        nameB = names[8];
        nameD = names[12];
        nameJ = names[10];
        nameF = names[3];
        nameE = names[0];
        nameA = names[9];
        nameK = names[2];
        nameG = names[1];
        instance = null;
    }

    protected class ColumnEntry
    {
        String label;
        String title;
        String code;
        String tag;
    }

	protected ColumnRegistry()
	{
        int flag = DelayTimeSession.getFlag();

		this.entries = new ColumnEntry[20];
        int n = 0;
        while (n < this.entries.length)
        {
            this.entries[n] = new ColumnEntry();
            this.entries[n].title = names[14] + Integer.toString(n);
            this.entries[n].label = names[5] + Integer.toString(n);
            this.entries[n].code = names[7] + Integer.toString(n);
            this.entries[n].tag = names[11] + Integer.toString(n);
            n++;
            if (flag == 0)
                break;
        }
	}

	public static ColumnRegistry getInstance()
    {
        try
        {
            if (instance == null)
                instance = new ColumnRegistry();
            return instance;
        }
        catch (Exception error)
        {
            error.printStackTrace();
            return null;
        }  
    }

    public String getLabel(int index)
    {
        return this.entries[index].label;
    }

    public static String lookupLabel(int index)
    {
        ColumnRegistry lookupRegistry = ColumnRegistry.getInstance();

        return lookupRegistry.getLabel(index);
    }

    public String getCode(int index)
    {
        return this.entries[index].code;
    }

    public static String lookupCode(int index)
    {
        ColumnRegistry lookupRegistry = ColumnRegistry.getInstance();

        return lookupRegistry.getCode(index);
    }

    public String getTag(int row)
    {
        return this.entries[row].tag;
    }

    public static String lookupTag(int index)
    {
        ColumnRegistry lookupRegistry = ColumnRegistry.getInstance();

        return lookupRegistry.getTag(index);
    }

    public String getTitle(int index)
    {
        return this.entries[index].title;
    }

    public static String lookupTitle(int index)
    {
        ColumnRegistry lookupRegistry = ColumnRegistry.getInstance();

        return lookupRegistry.getTitle(index);
    }

}
