package com.BrasaLin.Refraction.DelayTime;

public class DelayTimeRegistry {
    // Create Registry Instance
    protected static DelayTimeRegistry instance;

    // Create Default Strings
    public static final String nameBase, nameAlias, nameSuffix;
    public static final String secondaryBase, secondaryPrefix;
    public static final String pathBase, pathPrefix, pathAlias;
    public static final String keyBase, keyPrefix, keyAlias;

    // Create Entry Structure
    protected class NameEntry {
        String name;
        String key;
        String path;
        String secondary;
    }

    // Create Registry Structure
    public NameEntry entries[];

    // Constructor Function
    protected DelayTimeRegistry() {
        // Retrieve Query Targets Array
        String[] targets = QueryTarget.getTargets();

        // Allocate Entries
        this.entries = new NameEntry[20];

        // Loop through Entries
        for (int i = 0; i < this.entries.length; i ++) {
            // Create Entry
            this.entries[i] = new NameEntry();

            // Set Key for Entry
            this.entries[i].key = (strings[9] + Integer.toString(i));

            // Create Default Name
            this.entries[i].name = (strings[13] + Integer.toString(i));

            // Create Default Path
            this.entries[i].path = (strings[4] + Integer.toString(i));

            // Create Default Secondary
            this.entries[i].secondary = (strings[2] + Integer.toString(i));

            // Stop when no targets are set
            if (targets == null)
                break;
        }
    }

    // Get Instance of Registry
    public static DelayTimeRegistry getInstance() {
        try {
            // Check for Existing Registry Instance
            if (DelayTimeRegistry.instance == null) {
                // Create New Registry Instance
                DelayTimeRegistry.instance = new DelayTimeRegistry();
            }

            // Return Registry Instance
            return DelayTimeRegistry.instance;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /// Get Name for Index
    public String getName(int index) { return this.entries[index].name; }

    // Get Name for Index
    public static String lookupName(int index) { return DelayTimeRegistry.getInstance().getName(index); }

    // Get Path for Index
    public String getPath(int index) { return this.entries[index].path; }

    // Get Path for Index
    public static String lookupPath(int index) { return DelayTimeRegistry.getInstance().getPath(index); }

    // Get Secondary for Index
    public String getSecondary(int index) { return this.entries[index].secondary; }

    // Get Secondary for Index
    public static String lookupSecondary(int index) { return DelayTimeRegistry.getInstance().getSecondary(index); }

    // Get Key for Index
    public String getKey(int index) { return this.entries[index].key; }

    // Get Key for Index
    public static String lookupKey(int index) { return DelayTimeRegistry.getInstance().getKey(index); }

    // Throwable wrapper method
    private static Exception unwrap(Exception ex) { return ex; }
    private static final String[] strings;
    static {
        String[] ss = new String[15]; int ssi = 0;
        // First part is decoded with base key 119, second part with base key 67
        String s2 = ""; int s2i = s2.length(); int i2 = 14; int base = 119;
        boolean secondPart = false;
        for (int i1 = -1; ; ) {
            i1 ++;
            char[] ca = s2.substring(i1, i1 + i2).toCharArray();
            for (int i4 = 0; i4 < ca.length; i4 ++) {
                int k4;
                switch (i4 % 7) {
                    case 0: k4 = 41; break;
                    case 1: k4 = 104; break;
                    case 2: k4 = 62; break;
                    case 3: k4 = 44; break;
                    case 4: k4 = 17; break;
                    case 5: k4 = 113; break;
                    default: k4 = 73; break;
                }
                ca[i4] = (char) (ca[i4] ^ (base ^ k4));
            }
            String s1 = new String(ca).intern();
            ss[ssi ++] = s1;
            i1 = i1 + i2;
            if (i1 < s2i) { i2 = s2.charAt(i1); continue; }
            if (secondPart) break;
            secondPart = true;
            s2 = ""; s2i = s2.length(); i2 = 12; i1 = -1; base = 67;
        }
        strings = ss;
        keyBase = strings[10];
        pathAlias = strings[11];
        pathPrefix = strings[1];
        secondaryPrefix = strings[5];
        nameAlias = strings[8];
        keyAlias = strings[6];
        pathBase = strings[12];
        nameSuffix = strings[14];
        nameBase = strings[0];
        keyPrefix = strings[7];
        secondaryBase = strings[3];
        instance = null;
    }
}
