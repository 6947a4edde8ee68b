/*
 * Gathers process-wide runtime facts into static fields. init stores the arguments, reads the
 * version, classifies the OS, derives library and executing directories from where this class was
 * loaded, and scans network interfaces for a MAC address and a site-local IP, plus user and host
 * names. print reports these only after init finished without a caught exception. getExtIP reads
 * XT_ARGS, so init must run first; it fills EXT_IP_ADDRESS from a web lookup.
 */
package com.SoldeBex.Application;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public class Environment
{
    public enum OperatingSystem
    {
        OS_WINDOWS,OS_LINUX,OS_MAC,OS_NONE
    }
    public static String XT_VERSION = "";
    public static OperatingSystem OS_TYPE = OperatingSystem.OS_NONE;
    public static String XT_EXECUTING_DIR = "";
    public static String XT_LIB_DIR = "";
    /**
     * Null until init runs.
     */
    public static HashMap<String, String> XT_ARGS;
    
    public static String LOCAL_MAC_ADDRESS = ""; // the mac address of the local computer's first detected NIC
    public static String LOCAL_IP_ADDRESS = "";
    public static String EXT_IP_ADDRESS = "";
    
    public static String LOCAL_USER_NAME = "";
    public static String LOCAL_HOST_NAME = "";
    
    /**
     * Set true only at the end of a fully successful init; while false, print outputs nothing and
     * returns an empty string.
     */
    private static boolean initialized = false;
    public static String print()
    {
        String output = "";
        if(initialized)
        {
            
            output = String.format("Running Qualavo version %s\nOn Operating System: %s\nFrom dir: %s\nLibs dir: %s\n",
                XT_VERSION,OS_TYPE.toString(),XT_EXECUTING_DIR,XT_LIB_DIR);
            
            output = output + "\n" + XT_ARGS.toString() + "\n";
            System.out.print(output);
            
        }
        return output;
    }
    
    
    
    public static void init(String[] args)
    {
        try
        {
            XT_ARGS = new HashMap<String, String>();
            // args must be non-null; two arguments "a" and "b" give {arg0=a, arg1=b}.
            for (int i = 0; i < args.length; i++)
            {
                XT_ARGS.put(String.format("arg%s",i), args[i]);
            }
            
            XT_VERSION = ChangeLog_Qualavo.singleton().currentVersion();

            // The uppercase name is tested for NUX, then WIN, then MAC; a name matching none
            // leaves OS_TYPE at OS_NONE.
            String osname = System.getProperty("os.name").toUpperCase();
            
            if(osname.contains("NUX"))
            {
                OS_TYPE = OperatingSystem.OS_LINUX;
            }
            else if(osname.contains("WIN"))
            {
                OS_TYPE = OperatingSystem.OS_WINDOWS;
            }
            else if(osname.contains("MAC"))
            {
                OS_TYPE = OperatingSystem.OS_MAC;
            }

            String temp;
            // URL-encoded location of the jar or class directory this class came from, e.g.
            // /opt/app/lib/app.jar.
            temp = Environment.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // Dropping the last segment twice gives the lib dir (/opt/app/lib) and then its parent
            // as the executing dir (/opt/app). Trimming works on the still-encoded text and each
            // result is decoded separately, so %20 becomes a space.
            temp = temp.substring(0,temp.lastIndexOf("/"));
            XT_LIB_DIR = URLDecoder.decode(temp, "UTF-8");
            temp = temp.substring(0,temp.lastIndexOf("/"));
            XT_EXECUTING_DIR = URLDecoder.decode(temp, "UTF-8");

            Boolean foundOne = false;
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets))
            {
               byte[] mac = netint.getHardwareAddress();
               // foundOne keeps the first non-loopback interface with a hardware address; later
               // interfaces are still visited for IP addresses.
               if((mac != null)&&(foundOne==false)&&(!netint.isLoopback()))
               {
                  StringBuilder sb = new StringBuilder();
				  
                  for (int i = 0; i < mac.length; i++) {
                      // Formatter treats a negative byte as unsigned, so each byte becomes two
                      // uppercase hex digits, e.g. 00:1A:2B:3C:4D:5E.
                      sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
                  }
                  LOCAL_MAC_ADDRESS = sb.toString();
				  foundOne = true;
                  
              }
               
               Enumeration<InetAddress> ina = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(ina)) {
                    // Each site-local address (10/8, 172.16/12, 192.168/16) overwrites the
                    // previous one, so the last one found across all interfaces wins.
                    if (inetAddress.isSiteLocalAddress())
					{
                        LOCAL_IP_ADDRESS = inetAddress.getHostAddress();
                    }
                }
            }
            LOCAL_USER_NAME = System.getProperty("user.name");
            LOCAL_HOST_NAME = InetAddress.getLocalHost().getHostName();
            
            initialized = true;
        }
        catch(UnsupportedEncodingException | SocketException | UnknownHostException ex)
        {
            // Fields set before the failure keep their values while initialized stays false; other
            // exception types are not caught here.
            ex.printStackTrace();
            ExceptionMonitor.add(ex);
            initialized = false;
        }
       
    }
    
    
    public static void getExtIP()
    {
        try
        {
            URL url = new URL("http://checkip.amazonaws.com");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream inStream = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(inStream);
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            // Debug output is on when any argument equals DEBUG_MODE exactly.
            if(XT_ARGS.containsValue(AppFlags.FLAG_DEBUG_MODE))
            {
                System.out.print("Your IP address is " + line);
            }
            EXT_IP_ADDRESS = line;
        }
        catch (IOException ex)
        {
            ExceptionMonitor.add(ex);
            // On any I/O failure the external address falls back to the local site-local address,
            // which may itself be empty.
            EXT_IP_ADDRESS = LOCAL_IP_ADDRESS;
        }
    }
    
    /**
     * These accessors are independent of init and of the DEBUG_MODE argument check in getExtIP.
     */
    static String _sExeDir = "";
    public static String getExecuteableDirectory(){return _sExeDir;}
    public static void setExecutableDirectory(String sExeDir){_sExeDir = sExeDir;}
    
    
    static boolean _bIsDebug = false;
    public static boolean getIsDebug(){return _bIsDebug;}
    public static void setIsDebug(boolean bDebug){_bIsDebug = bDebug;}
}
