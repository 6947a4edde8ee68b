/*
 * Holds the command-line flag strings and prints them, one per line between blank lines, for help
 * output.
 */
package com.SoldeBex.Application;

public class AppFlags
{
    public static final String FLAG_HELP = "help";
    public static final String FLAG_DEBUG_MODE = "DEBUG_MODE";
    public static final String FLAG_NUKE_LICENSE_PREFS = "NUKE_LIC_PREFS";
    
    /**
     * print walks this array in order, so a new flag shows in help only once added here.
     */
    public static String[] FlagList = {FLAG_HELP,FLAG_DEBUG_MODE,FLAG_NUKE_LICENSE_PREFS};
    
    public static void print()
    {
        System.out.println();
        System.out.println("Available Flags:");
        for(int i=0;i<FlagList.length;i++)
        {
            System.out.println(FlagList[i]);
        }
        System.out.println();
    }
}
