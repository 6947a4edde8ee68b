/*
 * Manages a FlexLM license checkout for one named feature, together with the license server and
 * host settings that checkout depends on. getInstance hands out a single shared LicenseManager,
 * loadSettings fills its twelve server and host fields from environment variables and then from
 * user Preferences, and saveSettings writes them back. checkLicense records the feature and its
 * version, then runs either a config-service check or checkoutLicense, and opens a modal
 * LicensePanel dialog when neither succeeds. checkoutLicense gets its server list from
 * buildServerSpec, which reads the shared fields as they stand at call time, so settings must be
 * loaded or set before a checkout for them to count. All keys, labels and messages are read by
 * index from the strings table that the static initializer fills.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.IChangeLog;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.VendorInfo;
import com.solvofen.omega.io.OmegaIoServer;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class LicenseManager implements FlexlmConstants {
    /**
     * Every string field starts as "" rather than null, so the length() tests in loadSettings and
     * buildServerSpec can run on a fresh instance before any setter has been called.
     */
    protected LicenseManager() {
        checkedOut = false;
        featureName = "";
        featureVersion = "";
        errorMessage = "";
        primaryPort = "";
        primaryServer = "";
        secondaryPort = "";
        secondaryServer = "";
        tertiaryPort = "";
        tertiaryServer = "";
        hostName = "";
        hostPort = "";
        altHostName = "";
        altHostPort = "";
        backupHostName = "";
        backupHostPort = "";
        licenseFilePath = "";
        // When Environment.e contains the value at strings[62], the stored Preferences entries are
        // blanked before any settings are loaded.
        if (Environment.e.containsValue(strings[62]))
            resetPreferences();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Writes "" to the same thirteen user-root Preferences keys that saveSettings fills. The
     * entries are overwritten rather than removed, and any failure goes to ExceptionMonitor
     * instead of propagating.
     */
    private void resetPreferences() {
        try {
            Preferences prefs;
            prefs = Preferences.userRoot();
            prefs.put(strings[75], "");
            prefs.put(strings[49], "");
            prefs.put(strings[11], "");
            prefs.put(strings[6], "");
            prefs.put(strings[74], "");
            prefs.put(strings[15], "");
            prefs.put(strings[50], "");
            prefs.put(strings[57], "");
            prefs.put(strings[19], "");
            prefs.put(strings[31], "");
            prefs.put(strings[63], "");
            prefs.put(strings[42], "");
            prefs.put(strings[17], "");
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Environment variables are read first for all twelve ports, servers and host names. Each
     * group then falls back to Preferences only if its port is still empty, and the fallback
     * replaces both the port and its server or name. For example, if the environment sets a
     * primary server but no primary port, both values come from Preferences, and the server from
     * the environment is lost.
     */
    public void loadSettings() {
	try{
		Preferences prefs;
	        prefs = Preferences.userRoot();
	        try
	        {
	            // System.getenv returns null for an unset variable, and each setter turns that
	            // null into "", so the port length checks below never see null.
	            setPrimaryPort(System.getenv(strings[8]));
	            setSecondaryPort(System.getenv(strings[34]));
	            setTertiaryPort(System.getenv(strings[13]));
	            setPrimaryServer(System.getenv(strings[38]));
	            setSecondaryServer(System.getenv(strings[58]));
	            setTertiaryServer(System.getenv(strings[27]));
	            setHostPort(System.getenv(strings[71]));
	            setHostName(System.getenv(strings[76]));
	            setAltHostPort(System.getenv(strings[66]));
	            setAltHostName(System.getenv(strings[4]));
	            setBackupHostPort(System.getenv(strings[68]));
	            setBackupHostName(System.getenv(strings[0]));
	            if(tertiaryPort.length() == 0)
	            {
	                setTertiaryPort(prefs.get(strings[67], ""));
	                setTertiaryServer(prefs.get(strings[36], ""));
	            }
	        }
	        catch(Exception ex)
	        {
	            // wrapException returns the same exception unchanged, so this rethrows it to the
	            // outer catch. A failure in any group therefore skips every later group and the
	            // license file path.
	            throw wrapException(ex);
	        }
	        try
	        {
	            if(secondaryPort.length() == 0)
	            {
	                setSecondaryPort(prefs.get(strings[28], ""));
	                setSecondaryServer(prefs.get(strings[46], ""));
	            }
	        }
	        catch(Exception ex1)
	        {
	            throw wrapException(ex1);
	        }
	        try
	        {
	            if(primaryPort.length() == 0)
	            {
	                setPrimaryPort(prefs.get(strings[44], ""));
	                setPrimaryServer(prefs.get(strings[9], ""));
	            }
	        }
	        catch(Exception ex2)
	        {
	            throw wrapException(ex2);
	        }
	        try
	        {
	            if(backupHostPort.length() == 0)
	            {
	                setBackupHostPort(prefs.get(strings[18], ""));
	                setBackupHostName(prefs.get(strings[59], ""));
	            }
	        }
	        catch(Exception ex3)
	        {
		throw wrapException(ex3);
	        }
	        try {
	            if(altHostPort.length() == 0)
	            {
	                setAltHostPort(prefs.get(strings[14], ""));
	                setAltHostName(prefs.get(strings[23], ""));
	            }
	        }
	        catch(Exception ex4) {
		throw wrapException(ex4);
		}
		
	        try {
	            if(hostPort.length() == 0)
	            {
	                setHostPort(prefs.get(strings[72], ""));
	                setHostName(prefs.get(strings[24], ""));
	            }
	        }
	        catch(Exception ex5){
		
		throw wrapException(ex5);
		}
		
	        // The license file path is taken only from Preferences, never from the environment.
	        setLicenseFilePath(prefs.get(strings[56], ""));
		}
        catch(Exception ex6){
		 // Errors from any stage end up here and are only logged, so the fields keep whatever
		 // values were set before the failure.
		 ExceptionMonitor.add(ex6);
	        }
    }

    /**
     * Persists the thirteen settings, including the license file path, to user-root Preferences.
     * Each field is already non-null because the setters and the constructor never store null.
     */
    public void saveSettings() {
        Preferences prefs;
        try {
		    prefs = Preferences.userRoot();
		    prefs.put(strings[75], primaryServer);
		    prefs.put(strings[49], secondaryServer);
		    prefs.put(strings[11], tertiaryServer);
		    prefs.put(strings[6], primaryPort);
		    prefs.put(strings[74], secondaryPort);
		    prefs.put(strings[15], tertiaryPort);
		    prefs.put(strings[57], hostName);
		    prefs.put(strings[31], altHostName);
		    prefs.put(strings[42], backupHostName);
		    prefs.put(strings[19], hostPort);
		    prefs.put(strings[63], altHostPort);
		    prefs.put(strings[17], backupHostPort);
		    prefs.put(strings[50], licenseFilePath);
		} 
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
        return;
    }

    /**
     * Creates the shared instance on the first call and returns the same object after that. If
     * construction throws, the stack trace is printed and null is returned, so callers receive
     * null rather than an exception.
     */
    public static LicenseManager getInstance() {
        try
        {
            try
            {
                if(instance == null)
                    instance = new LicenseManager();
            }
            catch(Exception ex)
            {
                throw wrapException(ex);
            }
            return instance;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the vendor information that each License checkout needs. A FlexlmException here is
     * treated as fatal: the message is shown in an error dialog and the JVM exits with status 1,
     * so this method returns only on success.
     */
    private static VendorInfo createVendorInfo() {
        VendorInfo vendor_info = null;
        try
        {
            vendor_info = new VendorInfoImpl();
        }
        catch(FlexlmException e) {
            String message = e.getMessage();
            JOptionPane.showMessageDialog(new JFrame(), message, strings[29], 0);
            System.exit(1);
        }
        return vendor_info;
}

    /**
     * Returns true as soon as the chosen check succeeds. Otherwise it blocks on a modal dialog and
     * returns whatever the LicensePanel reports, and any exception along the way yields false.
     */
    public Boolean checkLicense(String feature, IChangeLog changeLog)
    {
        try{
		    featureName = feature;
		    String currentVersion = changeLog.currentVersion();
		    // String.lastIndexOf("") returns the string's length, so this substring keeps the
		    // whole version. A version "4.2" gives featureVersion "4.2".
		    featureVersion = currentVersion.substring(0, currentVersion.lastIndexOf(""));
		    System.out.println(strings[5] + featureName);
		    System.out.println(strings[53] + currentVersion);
		    System.out.println(strings[16] + featureVersion);
	        // The config-service path is taken only when the plugin configuration check is on and
	        // no override is allowed. In every other case the FlexLM checkout runs.
	        if(PluginManager.singleton().checkConfig() && !PluginManager.singleton().overrideOK()) {
	            System.out.println(strings[3]);
	            checkedOut = checkConfigService();
	        } else {
	            System.out.println(strings[64]);
	            checkedOut = checkoutLicense();
	        }

	        if(checkedOut)
	            return true;
	        // The dialog is modal, so setVisible blocks until it closes and getResult is read only
	        // afterwards. The panel is passed this manager so it can work on the same settings.
	        LicensePanel loginPanel = new LicensePanel(this);
	        JDialog loginDialog = new JDialog(new JFrame(), true);
	        loginDialog.add(loginPanel);
	        loginDialog.setTitle(strings[10] + featureName);
	        loginDialog.pack();
	        loginDialog.setLocationRelativeTo(null);
	        loginDialog.setVisible(true);
	        return loginPanel.getResult();
	    }
	    catch(Exception ex)
	    {
		    ex.printStackTrace();
		    return false;
	    }
    }

    /**
     * Validates the feature name, the version and the server spec, then checks out one license.
     * Plain Exceptions raised by the validation skip the FlexlmException handlers and reach the
     * final catch, which sets errorMessage with the strings[48] prefix. FlexLM failures during
     * checkout get the strings[40] prefix instead, and both paths return false.
     */
    public Boolean checkoutLicense()
    {
        try
        {
            try
            {
                // featureName is public, so it can be null even though the constructor and
                // checkLicense set it to a string.
                if(featureName == null)
                    throw new Exception(strings[20]);
            }
            catch(FlexlmException e)
            {
			throw wrapException(e);
            }
            try
            {
                if(featureName.length() == 0)
                    throw new Exception(strings[30]);
            }
            catch(FlexlmException flexexception1)
            {
                throw flexexception1;
            }
            try
            {
                if(featureVersion == null)
                    throw new Exception(strings[2]);
            }
            catch(FlexlmException flexexception2)
            {
                throw flexexception2;
            }
            try
            {
                if(featureVersion.length() == 0)
                    throw new Exception(strings[61]);
            }
            catch(FlexlmException flexexception3)
            {
                throw flexexception3;
            }
            FeatureSpecifier spec = new FeatureSpecifier(featureName, featureVersion);
            // The spec is built after the feature checks, so buildServerSpec can choose its host
            // group from a featureName already known to be non-null.
            String server = buildServerSpec();
            System.out.println(strings[32] + server);
            try
            {
                // An empty spec means there is no existing license file and no port in any entry
                // of the active group.
                if(server.length() == 0)
                    throw new Exception(strings[21]);
            }
            catch(FlexlmException flexexception4)
            {
                throw flexexception4;
            }
            // createVendorInfo may end the process instead of returning when vendor setup fails.
            License checkoutLicense = new License(spec, server, createVendorInfo(), null);
            System.out.println(strings[45] + server);
            // Requests a single license. The field records the result of checkout(1), but this
            // method still returns true whenever no exception was thrown.
            checkedOut = checkoutLicense.checkout(1);
            System.out.println(strings[12]);
            System.out.println(strings[60] + featureName + strings[52] + checkoutLicense.getFeatureSpecifier().getVersion() + strings[39] + checkoutLicense.getLicenseSource().getName());
            // The License is kept so that getLicense can return it after a successful checkout.
            license = checkoutLicense;
        }
        catch(FlexlmException fx)
        {
            String msg = fx.getMessage();
            errorMessage = strings[40] + msg;
		return false;
        }
        catch(Exception ex)
        {	
		ex.printStackTrace();
		String msg = ex.getMessage();
		errorMessage = strings[48] + msg;
		return false;
	}
        return true;
    }

    /**
     * Creates an OmegaIoServer, registers it with the current plugin as the config service, and
     * returns that server's own checkConfig result. Any exception is logged and counts as a failed
     * check.
     */
    private boolean checkConfigService()
    {
	try {
	        System.out.println(strings[51]);
	        OmegaIoServer server = new OmegaIoServer();
	        PluginManager.singleton().currentPlugin().setConfigService(server);
		return server.checkConfig();
	}
        catch(Exception ae)
        {
            ExceptionMonitor.add(ae);
        	return false;
	}
    }

    public String getPrimaryServer(){
        return primaryServer;
    }

    /**
     * Null becomes "", and the same rule holds in every setter below. Because of this, each field
     * always supports length() and can be stored directly in Preferences.
     */
    public void setPrimaryServer(String _primaryServer){
        if(_primaryServer == null)
            _primaryServer = "";
        primaryServer = _primaryServer;
}

    public String getPrimaryPort(){
        return primaryPort;
    }

    public void setPrimaryPort(String _primaryPort){
        if(_primaryPort == null)
            _primaryPort = "";
        primaryPort = _primaryPort;
}

    public String getSecondaryServer(){
        return secondaryServer;
}

    public void setSecondaryServer(String _secondaryServer){
        if(_secondaryServer == null)
            _secondaryServer = "";
        secondaryServer = _secondaryServer;
}

    public String getSecondaryPort(){
        return secondaryPort;
}

    public void setSecondaryPort(String _secondaryPort){
        if(_secondaryPort == null)
            _secondaryPort = "";
        secondaryPort = _secondaryPort;
}

    public String getTertiaryServer(){
        return tertiaryServer;
}

    public void setTertiaryServer(String _tertiaryServer){
        if(_tertiaryServer == null)
            _tertiaryServer = "";
        tertiaryServer = _tertiaryServer;
}

    public String getTertiaryPort(){
        return tertiaryPort;
}

    public void setTertiaryPort(String _tertiaryPort){
        if(_tertiaryPort == null)
            _tertiaryPort = "";
        tertiaryPort = _tertiaryPort;
}

    public String getLicenseFilePath(){
        return licenseFilePath;
}

    public void setLicenseFilePath(String _licenseFilePath){
        if(_licenseFilePath == null)
            _licenseFilePath = "";
        licenseFilePath = _licenseFilePath;
}

    // Host entries are used for the feature named by strings[69]; all others use the primary/secondary/tertiary servers.
    public String buildServerSpec()
    {
        String sRetval;
        sRetval = "";
        // Updates the shared static fileExists on each call. An empty path counts as a missing
        // file, so no File is created for it.
        if(licenseFilePath.length() == 0)
        {
		fileExists = Boolean.valueOf(false);
	}
        else
        {
		File file = new File(licenseFilePath);
		fileExists = Boolean.valueOf(file.exists());  
	}
        // An existing license file path goes first in the spec, ahead of any server entries.
        if(fileExists.booleanValue())
            sRetval = sRetval + licenseFilePath;
        if(sRetval.length() > 0 && !sRetval.endsWith(""))
            sRetval = sRetval + "";
        // Each entry follows the same rules: a port with no name is formatted with the port alone,
        // a name with a port uses both, and a name without a port adds nothing. The main host uses
        // the strings[54] and strings[25] formats, while the alt and backup hosts use strings[22]
        // and strings[70], the same formats as the server group.
        if(featureName.equalsIgnoreCase(strings[69]))
        {
            if(hostName.length() == 0 && hostPort.length() > 0)
                sRetval = sRetval + String.format(strings[54], new Object[] {
                    hostPort
                });
            else if(hostName.length() > 0 && hostPort.length() > 0)
                sRetval = sRetval + String.format(strings[25], new Object[] {
                    hostName, hostPort
                });
            if(sRetval.length() > 0 && !sRetval.endsWith(""))
                sRetval = sRetval + "";
            if(altHostName.length() == 0 && altHostPort.length() > 0)
                sRetval = sRetval + String.format(strings[22], new Object[] {
                        altHostPort
                    });
            else if(altHostName.length() > 0 && altHostPort.length() > 0)
                sRetval = sRetval + String.format(strings[70], new Object[] {
                        altHostName, altHostPort
                    });
            if(sRetval.length() > 0 && !sRetval.endsWith(""))
                sRetval = sRetval + "";
            if(backupHostName.length() == 0 && backupHostPort.length() > 0)
                sRetval = sRetval + String.format(strings[22], new Object[] {
                        backupHostPort
                    });
            else if(backupHostName.length() > 0 && backupHostPort.length() > 0)
                sRetval = sRetval + String.format(strings[70], new Object[] {
                            backupHostName, backupHostPort
                        });
        }
        else
        {
            // For example, primaryServer "" with primaryPort "27000" appends
            // String.format(strings[22], "27000"), while a set primaryServer with the same port
            // appends the strings[70] form with both values.
            if(primaryServer.length() == 0 && primaryPort.length() > 0)
                sRetval = sRetval + String.format(strings[22], new Object[] {
                        primaryPort
                    });
            else if(primaryServer.length() > 0 && primaryPort.length() > 0)
                sRetval = sRetval + String.format(strings[70], new Object[] {
                                primaryServer, primaryPort
                            });
            if(sRetval.length() > 0 && !sRetval.endsWith(""))
                sRetval = sRetval + "";
            if(secondaryServer.length() == 0 && secondaryPort.length() > 0)
                sRetval = sRetval + String.format(strings[22], new Object[] {
                        secondaryPort
                    });
            else if(secondaryServer.length() > 0 && secondaryPort.length() > 0)
                sRetval = sRetval + String.format(strings[70], new Object[] {
                                secondaryServer, secondaryPort
                            });
            if(sRetval.length() > 0 && !sRetval.endsWith(""))
                sRetval = sRetval + "";
            if(tertiaryServer.length() == 0 && tertiaryPort.length() > 0)
                sRetval = sRetval + String.format(strings[22], new Object[] {
                        tertiaryPort
                    });
            else if(tertiaryServer.length() > 0 && tertiaryPort.length() > 0)
                sRetval = sRetval + String.format(strings[70], new Object[] {
                                    tertiaryServer, tertiaryPort
                                });
        }
        // Returns "" when there is no existing file and no entry in the active group has a port.
        // checkoutLicense rejects that case before creating the License.
        return sRetval;
    }

    public void setHostPort(String _hostPort) {
        if(_hostPort == null)
            _hostPort = "";
        hostPort = _hostPort;
    }

    public void setHostName(String _hostName){
        if(_hostName == null)
            _hostName = "";
        hostName = _hostName;
    }

    public void setAltHostPort(String _altHostPort){
        if(_altHostPort == null)
            _altHostPort = "";
        altHostPort = _altHostPort;
}

    public void setAltHostName(String _altHostName){
        if(_altHostName == null)
            _altHostName = "";
        altHostName = _altHostName;
}

    public void setBackupHostName(String _backupHostName){
        if(_backupHostName == null)
            _backupHostName = "";
        backupHostName = _backupHostName;
}

    public void setBackupHostPort(String _backupHostPort){
        if(_backupHostPort == null)
            _backupHostPort = "";
        backupHostPort = _backupHostPort;
}

    public String getHostName(){
        return hostName;
}

    public String getHostPort(){
        return hostPort;
}

    public String getAltHostName(){
        return altHostName;
}

    public String getAltHostPort(){
        return altHostPort;
}

    public String getBackupHostName(){
        return backupHostName;
}

    public String getBackupHostPort(){
        return backupHostPort;
}

    /**
     * Returns null until checkoutLicense has completed a checkout.
     */
    public License getLicense(){
        return license;
}

    /**
     * Reflects the most recent checkLicense or checkoutLicense outcome. A new manager starts as
     * false.
     */
    public boolean isCheckedOut(){
        return checkedOut;
}

    /**
     * Prints the settings and the feature state, each line prefixed with the caller's tag. Errors
     * are logged to ExceptionMonitor instead of being thrown.
     */
    public void printState(String tag){
        try
        {
            System.out.println(tag + strings[1] + primaryServer);
            System.out.println(tag + strings[26] + primaryPort);
            System.out.println(tag + strings[33] + secondaryServer);
            System.out.println(tag + strings[47] + tertiaryServer);
            System.out.println(tag + strings[55] + secondaryPort);
            System.out.println(tag + strings[35] + tertiaryPort);
            System.out.println(tag + strings[7] + hostName);
            System.out.println(tag + strings[65] + hostName);
            System.out.println(tag + strings[65] + hostName);
            System.out.println(tag + strings[65] + hostName);
            System.out.println(tag + strings[65] + hostName);
            System.out.println(tag + strings[65] + hostName);
            System.out.println(tag + strings[43] + licenseFilePath);
            System.out.println(tag + strings[73] + featureName);
            System.out.println(tag + strings[41] + featureVersion);
            System.out.println(tag + strings[37] + errorMessage);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns its argument unchanged, so every throw that goes through it rethrows the original
     * exception with its type and stack trace intact.
     */
    private static Exception wrapException(Exception ex)
    {
        return ex;
    }

    /**
     * Public so that other code can read them. checkLicense overwrites both on each call, and
     * checkoutLicense and buildServerSpec rely on them.
     */
    public String featureName;
    public String featureVersion;
    /**
     * Holds the last checkout failure with a prefix from the strings table and is read through
     * getErrorMessage. A successful checkout does not clear it.
     */
    private String errorMessage;
    private String primaryPort;
    private String primaryServer;
    private String secondaryPort;
    private String secondaryServer;
    private String tertiaryPort;
    private String tertiaryServer;
    private String licenseFilePath;
    private String hostPort;
    private String hostName;
    private String altHostPort;
    private String altHostName;
    private String backupHostPort;
    private String backupHostName;
    private boolean checkedOut;
    /**
     * Holds the License from the last checkout that completed without an exception.
     */
    protected License license;
    protected static LicenseManager instance;
	/**
	 * Public static state that buildServerSpec rewrites on every call. Its value therefore
	 * describes the last spec built by any instance.
	 */
	public static Boolean fileExists;
	
	/**
	 * Table of 77 entries that supplies every preference key, environment variable name, label and
	 * message used above.
	 */
	private static final String[] strings;
	// Decodes the string table from two length-prefixed blobs, each with its own key.
	static {
	    // Sized to 77 entries, which covers the highest index used above, 76.
	    String[] decoded = new String[77];
	    int count = 0;
	    String blob = "";
	    int blobLength = "".length();
	    // Holds the length of the current segment. After each segment, the next character in the
	    // blob gives the length of the one that follows.
	    char partLength = '\r';
	    int pos = -1;
	    int key = 50;
	    boolean lastBlob = false;
	    while(true)
	    {
	        // pos sits on the length character, so the increment moves past it to the start of the
	        // segment text. The initial -1 lets the first segment begin at 0.
	        pos++;
	        char[] chars = blob.substring(pos, pos + partLength).toCharArray();
	        for(int index = 0; index < chars.length; index++)
	        {
	            int mask;
	            // The mask cycles through seven values by position within the segment, so index 7
	            // reuses the mask of index 0.
	            switch(index % 7){
	            case 0:
	                mask = 119;
	                break;
	
	            case 1:
	                mask = 42;
	                break;
	
	            case 2:
	                mask = 19;
	                break;
	
	            case 3:
	                mask = 28;
	                break;
	
	            case 4:
	                mask = 38;
	                break;
	
	            case 5:
	                mask = 8;
	                break;
	
	            default:
	                mask = 103;
	                break;
	            }
	            // Each character is XORed with key ^ mask. For the first blob at index 0 this is
	            // 50 ^ 119 = 69, and for the second blob it is 10 ^ 119 = 125.
	            chars[index] = (char)(chars[index] ^ (key ^ mask));
	        }
	        // Entries are stored in the order they are decoded, which is what gives the fixed
	        // indices used throughout the class their meaning. intern() makes equal entries share
	        // one String instance.
	        decoded[count++] = (new String(chars)).intern();
	        // If more characters remain, the next one becomes the next segment's length and
	        // decoding continues in the same blob.
	        if((pos += partLength) < blobLength)
	        {
	            partLength = blob.charAt(pos);
	            continue;
	        }
	        if(lastBlob)
	            break;
	        // Switches to the second blob with its own starting length and key. The lastBlob flag
	        // makes the loop stop when that blob runs out.
	        blob = "";
	        blobLength = "".length();
	        partLength = '\t';
	        pos = -1;
	        key = 10;
	        lastBlob = true;
	    }
	    strings = decoded;
	    instance = null;
	    // Starts as false so that a read of fileExists before any buildServerSpec call does not
	    // find null.
	    fileExists = Boolean.valueOf(false);
	}
}
