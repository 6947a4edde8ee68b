/*
 * Loads a fixed set of seven icons once and hands them out through static getters. A static
 * initializer unmasks eight stored strings into resourcePaths. One of them is a path prefix that
 * findResource joins to each icon name before resolving it through the class's getResource. The
 * first getter call builds the shared instance, whose constructor loads every icon, and later
 * calls reuse it. Failures are logged to ExceptionMonitor instead of thrown.
 */
package com.BrasaLin.Windows.Icons;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;

import java.net.URL;

import javax.swing.ImageIcon;

public class IconRegistry {
    protected ImageIcon                closeIcon;
    protected ImageIcon                refreshIcon;
    protected ImageIcon                addIcon;
    protected ImageIcon                openIcon;
    protected ImageIcon                saveIcon;
    protected ImageIcon                deleteIcon;
    protected ImageIcon                helpIcon;

    /**
     * Slot 6 is the prefix used by findResource; each of the other seven slots is an icon name
     * read by exactly one constructor line.
     */
    private static final String resourcePaths[];

    protected static IconRegistry instance;

    private static RefractionProject resources[] = null;

    public static void
    setResources( RefractionProject values[] ) { resources = values; }

    public static RefractionProject []
    getResources() { return resources; }

    static {
        setResources( null );
        String[] values = new String[8];
        int count = unpack( "", 7, 54, values, 0 );
        // Writing resumes at the count the first call returned, so both blocks fill one array in
        // order and must yield at most eight pieces between them.
        unpack( "", ' ', 94, values, count );
        resourcePaths = values;
        instance = null;
    } // Static Block Section

    // Splits a packed block into its masked pieces; every piece after the first is preceded by its length
    private static int
    unpack( String block, int firstLength, int key, String[] target, int count ) {
        int length = block.length();
        int size = firstLength;
        int position = -1;
        // Position starts at -1 so that each pass's increment lands on a piece's first character.
        // With a first length of 3 the piece is characters 0 to 2 and position moves to 3. If the
        // block goes on, the character at 3 gives the next size and the next piece starts at 4.
        while (true) {
            position++;
            target[count++] = decode( block.substring( position, position + size ), key );
            position += size;
            if (position >= length) return count;
            size = block.charAt( position );
        }
    }

    // Removes the mask from one stored string
    private static String
    decode( String value, int key ) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 33;
                    break;
                case 4:
                    mask = 77;
                    break;
                case 5:
                    mask = 116;
                    break;
                default:
                    mask = 92;
                    break;
            }
            // XOR with the key and the cycling mask undoes itself, so applying the same key and
            // masks to the result restores the input; index 9 uses the same mask as index 2.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String( chars ).intern();
    }

    public URL
    findResource( String value ) {
        try {
            // A missing resource and a failed lookup both give null here.
            return IconRegistry.class.getResource( resourcePaths[6] + value );
        } catch (Exception e) {
            ExceptionMonitor.add( e );
            return null;
        }
    }

    public static ImageIcon
    getOpenIcon() { return getInstance().openIcon; }

    public static ImageIcon
    getSaveIcon() { return getInstance().saveIcon; }

    public static ImageIcon
    getCloseIcon() { return getInstance().closeIcon; }

    public static ImageIcon
    getRefreshIcon() { return getInstance().refreshIcon; }

    public static ImageIcon
    getAddIcon() { return getInstance().addIcon; }

    public static ImageIcon
    getDeleteIcon() { return getInstance().deleteIcon; }

    public static ImageIcon
    getHelpIcon() { return getInstance().helpIcon; }

    protected
    IconRegistry() {
        try {
            // If one load throws, the catch logs it and every icon assigned after it stays null.
            closeIcon = new ImageIcon( findResource( resourcePaths[4] ) );
            addIcon = new ImageIcon( findResource( resourcePaths[2] ) );
            refreshIcon = new ImageIcon( findResource( resourcePaths[7] ) );
            openIcon = new ImageIcon( findResource( resourcePaths[0] ) );
            saveIcon = new ImageIcon( findResource( resourcePaths[3] ) );
            deleteIcon = new ImageIcon( findResource( resourcePaths[1] ) );
            helpIcon = new ImageIcon( findResource( resourcePaths[5] ) );
        } catch (Exception e) {
            ExceptionMonitor.add( e );
        } 
    }

    public static IconRegistry
    getInstance() {
        try {
            if (instance == null) instance = new IconRegistry();
            return instance;
        } catch (Exception e) {
            ExceptionMonitor.add( e );
            return null;
        } 
    }

} // Class Section IconRegistry
