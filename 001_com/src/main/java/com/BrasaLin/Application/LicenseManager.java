/*
 * Holds the settings used to reach a FlexLM license (vendor, product, server, port, user, host,
 * daemon, log file and others) as strings, and uses them to check a feature out. loadSettings
 * fills the settings from environment variables and then from user preferences, saveSettings
 * writes them back, and resetPreferences blanks the stored ones. checkLicense records the feature
 * name and version, then either asks a config service or calls checkoutLicense, which turns the
 * settings into a configuration string through buildConfigString. If the check fails, a modal
 * LicensePanel dialog decides the result. A single instance comes from getInstance, and every
 * label, key and message is read by index from the static table _s.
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

/**
 * Implementing FlexlmConstants lets this class use that interface's constants without qualifying
 * them.
 */
public class LicenseManager implements FlexlmConstants {

    /**
     * Prints the settings and the feature fields to standard output, each after the caller's
     * prefix and a label taken from the table; an exception is passed to ExceptionMonitor and does
     * not reach the caller.
     */
    public void dumpFields(String prefix) {
        try {
            System.out.println(prefix + _s[4] + getProductName());
            System.out.println(prefix + _s[35] + getVendorName());
            System.out.println(prefix + _s[62] + getLicenseServer());
            System.out.println(prefix + _s[39] + getHostName());
            System.out.println(prefix + _s[59] + getPort());
            System.out.println(prefix + _s[18] + getUserName());
            System.out.println(prefix + _s[12] + getVendorPort());
            System.out.println(prefix + _s[70] + getVendorPort());
            System.out.println(prefix + _s[70] + getVendorPort());
            System.out.println(prefix + _s[70] + getVendorPort());
            System.out.println(prefix + _s[70] + getVendorPort());
            System.out.println(prefix + _s[70] + getVendorPort());
            System.out.println(prefix + _s[10] + getLogFile());
            System.out.println(prefix + _s[71] + featureName);
            System.out.println(prefix + _s[19] + featureVersion);
            System.out.println(prefix + _s[16] + lastError);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * The constructor sets every string setting to an empty string, and every setter maps null to
     * an empty string, so these fields are not null and the length() checks in loadSettings and
     * buildConfigString can run on them directly.
     */
    private String productName;
    private String vendorName;
    private String licenseServer;
    private String hostName;
    private String port;
    private String userName;
    private String vendorPort;
    private String vendorDaemon;
    private String serverVersion;
    private String serverName;
    private String expiryDate;
    private String checkoutCount;
    private String logFile;
    /**
     * Result of the last checkoutLicense or checkConfigService run by checkLicense or
     * checkoutLicense, reported by isLicensed; false until a check runs.
     */
    private boolean licensed = false;
    /**
     * Created on the first getInstance call and returned by later calls.
     */
    protected static LicenseManager instance;
    /**
     * Set by checkoutLicense whenever lic.checkout returns without throwing, including when it
     * returns false.
     */
    protected License license;
    /**
     * Set by checkLicense and read by checkoutLicense and buildConfigString; buildConfigString
     * calls equalsIgnoreCase on it, so it must not be null when a configuration string is built.
     */
    public String featureName;
    public String featureVersion;
    /**
     * The fileExists property.
     */
    public static Boolean fileExists;
    private String lastError;

    /**
     * Protected, so outside code obtains the object through getInstance. Each field starts empty
     * before any load, and if the value _s[2] is among Environment.options, the stored preferences
     * are cleared as the object is built.
     */
    protected LicenseManager() {
        featureName = "";
        featureVersion = "";
        lastError = "";
        vendorName = "";
        productName = "";
        port = "";
        licenseServer = "";
        userName = "";
        hostName = "";
        vendorPort = "";
        vendorDaemon = "";
        serverVersion = "";
        serverName = "";
        expiryDate = "";
        checkoutCount = "";
        logFile = "";
        if (Environment.options.containsValue(_s[2])) {
            resetPreferences();
        }

    }

    /**
     * Returns the last error.
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Writes empty strings to the same thirteen keys that saveSettings writes, in the user root
     * preferences node; failures go to ExceptionMonitor.
     */
    private void resetPreferences() {
        try {
            Preferences prefs = Preferences.userRoot();
            prefs.put(_s[24], "");
            prefs.put(_s[58], "");
            prefs.put(_s[37], "");
            prefs.put(_s[21], "");
            prefs.put(_s[61], "");
            prefs.put(_s[69], "");
            prefs.put(_s[72], "");
            prefs.put(_s[52], "");
            prefs.put(_s[22], "");
            prefs.put(_s[44], "");
            prefs.put(_s[20], "");
            prefs.put(_s[46], "");
            prefs.put(_s[34], "");

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Loads the settings from the environment, falling back to the user's
     * preferences for values that are not set.
     */
    public void loadSettings() {
        // Environment variables are read first for twelve settings; System.getenv gives null for
        // an unset variable, which the setters store as an empty string. Each later block then
        // checks the first field of a pair and, if it is still empty, replaces both fields of the
        // pair from preferences.
        try {
            Preferences prefs = Preferences.userRoot();
            try {
                String setting = System.getenv(_s[8]);
                setVendorName(setting);

                setting = System.getenv(_s[65]);
                setPort(setting);

                setting = System.getenv(_s[45]);
                setUserName(setting);

                setting = System.getenv(_s[50]);
                setProductName(setting);

                setting = System.getenv(_s[57]);
                setLicenseServer(setting);

                setting = System.getenv(_s[67]);
                setHostName(setting);

                setting = System.getenv(_s[30]);
                setVendorDaemon(setting);

                setting = System.getenv(_s[6]);
                setVendorPort(setting);

                setting = System.getenv(_s[5]);
                setServerName(setting);

                setting = System.getenv(_s[66]);
                setServerVersion(setting);

                setting = System.getenv(_s[60]);
                setCheckoutCount(setting);

                setting = System.getenv(_s[48]);
                setExpiryDate(setting);

                // The pair is decided by the user name alone: if the environment set the host name
                // but not the user name, the host name is still replaced by the stored value.
                if (this.userName.length() == 0) {
                    setting = prefs.get(_s[28], "");
                    setUserName(setting);

                    setting = prefs.get(_s[42], "");
                    setHostName(setting);
                }
            } catch (Exception ex) {
                // wrapException returns its argument, so this rethrows to the outer catch, which
                // records the error and skips all later blocks, including the log file.
                throw wrapException(ex);
            }
            try {

                // The port decides whether the port and the license server both come from
                // preferences.
                if (this.port.length() == 0) {
                    String setting = prefs.get(_s[76], "");
                    setPort(setting);

                    setting = prefs.get(_s[36], "");
                    setLicenseServer(setting);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            try {

                // The vendor name decides whether the vendor and the product both come from
                // preferences.
                if (this.vendorName.length() == 0) {
                    String setting = prefs.get(_s[17], "");
                    setVendorName(setting);

                    setting = prefs.get(_s[51], "");
                    setProductName(setting);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            try {

                // The checkout count decides whether the count and the expiry date both come from
                // preferences.
                if (this.checkoutCount.length() == 0) {
                    String setting = prefs.get(_s[43], "");
                    setCheckoutCount(setting);

                    setting = prefs.get(_s[13], "");
                    setExpiryDate(setting);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            try {

                // The server name decides whether the server name and version both come from
                // preferences.
                if (this.serverName.length() == 0) {
                    String setting = prefs.get(_s[9], "");
                    setServerName(setting);

                    setting = prefs.get(_s[47], "");
                    setServerVersion(setting);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            try {

                // The vendor daemon decides whether the daemon and the vendor port both come from
                // preferences.
                if (this.vendorDaemon.length() == 0) {
                    String setting = prefs.get(_s[75], "");
                    setVendorDaemon(setting);

                    setting = prefs.get(_s[64], "");
                    setVendorPort(setting);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            // The log file path is taken only from preferences, never from the environment, and it
            // is read even when a value is already set.
            String setting = prefs.get(_s[14], "");
            setLogFile(setting);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Saves the user's preferences.
     */
    public void saveSettings() {
        // Stores the current thirteen values in the user root node; since the fields are not null,
        // Preferences.put does not receive a null value.
        try {
            Preferences prefs = Preferences.userRoot();
            prefs.put(_s[24], productName);
            prefs.put(_s[58], licenseServer);
            prefs.put(_s[37], hostName);
            prefs.put(_s[21], vendorName);
            prefs.put(_s[61], port);
            prefs.put(_s[69], userName);
            prefs.put(_s[52], vendorPort);
            prefs.put(_s[44], serverVersion);
            prefs.put(_s[46], expiryDate);
            prefs.put(_s[22], vendorDaemon);
            prefs.put(_s[20], serverName);
            prefs.put(_s[34], checkoutCount);
            prefs.put(_s[72], logFile);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Get the one and only instance of the LicenseManager.
     */
    public static LicenseManager getInstance() {
        // Returns null only if creating the instance throws; the inner catch just rethrows to the
        // outer one, which prints the stack trace.
        try {
            try {
                if (instance == null) {
                    instance = new LicenseManager();
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            return instance;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * If VendorInfoImpl cannot be built, the error message is shown in a dialog and the process
     * ends with status 1, so this method returns only a non-null object.
     */
    private static VendorInfo createVendorInfo() {
        VendorInfo vi = null;
        try {
            vi = new VendorInfoImpl();
        } catch (FlexlmException ex) {
            JOptionPane.showMessageDialog(new JFrame(), ex.getMessage(), _s[73],
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        return vi;
    }

    /**
     * Returns true if the requested feature name is licensed.
     * 
     * @param feature
     *            The feature to check.
     */
    public Boolean checkLicense(String feature, IChangeLog changeLog) {
        // changeLog must not be null; any exception, including that one, prints a stack trace and
        // gives false without showing the dialog.
        try {
            featureName = feature;
            String version = changeLog.currentVersion();
            featureVersion = version.substring(0, version.lastIndexOf(""));
            System.out.println(_s[55] + featureName);
            System.out.println(_s[53] + version);
            System.out.println(_s[40] + featureVersion);
            // The config service is used only when the plugin manager requests the config check
            // and does not report an override; in every other case a FlexLM checkout is tried.
            if (PluginManager.singleton().checkConfig()
                    && !PluginManager.singleton().overrideOK()) {
                System.out.println(_s[11]);
                licensed = checkConfigService();
            } else {
                System.out.println(_s[26]);
                licensed = checkoutLicense();
            }
            if (licensed) {
                // license okay
                return true;
            } else {
                // show the dialog
                LicensePanel layout = new LicensePanel(this);
                // modal dialog
                JDialog dlg = new JDialog(new JFrame(), true);
                // add the page layout to the dialog
                dlg.add(layout);
                // The dialog is modal, so setVisible below blocks until the user closes it, and
                // only then is the panel's result read and returned.
                dlg.setTitle(_s[74] + this.featureName);
                dlg.pack();
                dlg.setLocationRelativeTo(null);
                dlg.setVisible(true);
                return layout.getResult();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Attempt to checkout a license and return.
     * 
     * @return Returns true if the request was okay, else false and
     *         getLastError() to find out the last error that occurred.
     */
    public Boolean checkoutLicense() {
        // Each failed check throws a plain Exception, which the FlexlmException clauses do not
        // catch, so it reaches the last catch and lastError gets the _s[23] prefix followed by its
        // message.
        try {
            try {
                if (featureName == null) {
                    throw new Exception(_s[33]);
                }
            } catch (FlexlmException ex) {
                throw wrapException(ex);
            }
            try {
                if (featureName.length() == 0) {
                    throw new Exception(_s[38]);
                }
            } catch (FlexlmException ex) {
                throw wrapException(ex);
            }
            try {
                if (featureVersion == null) {
                    throw new Exception(_s[15]);
                }
            } catch (FlexlmException ex) {
                throw wrapException(ex);
            }
            try {
                if (featureVersion.length() == 0) {
                    throw new Exception(_s[29]);
                }
            } catch (FlexlmException ex) {
                throw wrapException(ex);
            }
            // The specifier pairs the name and version checked above, so both are non-null and
            // non-empty here.
            FeatureSpecifier fs = new FeatureSpecifier(featureName,
                    featureVersion);
            String configSettings = buildConfigString();
            System.out.println(_s[3] + configSettings);
            try {
                // An empty configuration string, which buildConfigString returns when no setting
                // applies, is refused before any License object is built.
                if (configSettings.length() == 0) {
                    throw new Exception(_s[63]);
                }
            } catch (FlexlmException ex) {
                throw wrapException(ex);
            }
            License lic = new License(fs, configSettings, createVendorInfo(),
                    null);
            System.out.println(_s[1] + configSettings);
            // The checkout result is stored in licensed, so isLicensed reports it even when the
            // caller ignores the return value.
            licensed = lic.checkout(1);
            System.out.println(_s[54]);
            System.out.println(_s[68] + featureName + _s[0]
                    + lic.getFeatureSpecifier().getVersion() + _s[27]
                    + lic.getLicenseSource().getName());
            license = lic;
            return licensed;
        } catch (FlexlmException ex) {
            // FlexLM failures get the _s[25] prefix and no stack trace; other failures print one
            // and get the _s[23] prefix.
            lastError = _s[25] + ex.getMessage();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();

            lastError = _s[23] + ex.getMessage();
            return false;
        }
    }

    /**
     * Builds an OmegaIoServer, hands it to the current plugin and returns that server's
     * checkConfig result; any exception is recorded and counts as not licensed, so checkLicense
     * then shows the dialog.
     */
    private boolean checkConfigService() {
        try {
            System.out.println(_s[49]);
            OmegaIoServer service = new OmegaIoServer();
            PluginManager.singleton().currentPlugin().setConfigService(service);
            return service.checkConfig();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String value) {
        if (value == null) {
            value = "";
        }
        productName = value;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String value) {
        if (value == null) {
            value = "";
        }
        vendorName = value;
    }

    public String getLicenseServer() {
        return licenseServer;
    }

    public void setLicenseServer(String value) {
        if (value == null) {
            value = "";
        }
        licenseServer = value;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        if (value == null) {
            value = "";
        }
        hostName = value;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String value) {
        if (value == null) {
            value = "";
        }
        port = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        if (value == null) {
            value = "";
        }
        userName = value;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String value) {
        if (value == null) {
            value = "";
        }
        logFile = value;
    }

    /**
     * Builds the license configuration string from the current settings.
     */
    public String buildConfigString() {
        // As a side effect, sets the shared fileExists flag to whether the log file path names an
        // existing file, and starts the string with that path only in that case.
        String config = "";
        // first, the log file
        if (logFile.length() == 0) {
            fileExists = false;
        } else {
            File file = new File(logFile);
            fileExists = file.exists();
        }
        // fileExists is a Boolean, which was assigned just above on both branches, so unboxing it
        // here cannot meet null.
        if (fileExists) {
            config += logFile;
        }
        if ((config.length() > 0) && !config.endsWith("")) {
            config += "";
        }
        // A feature name equal to _s[7], ignoring case, selects the daemon, server and checkout
        // fields; any other name selects the vendor, port and user fields.
        if (featureName.equalsIgnoreCase(_s[7])) {
            // Each pair adds text only when its second field is set: alone it is formatted with
            // one argument, and with its partner it is formatted with both. When only the first
            // field of a pair is set, nothing is added for that pair.
            if ((vendorPort.length() == 0) && (vendorDaemon.length() > 0)) {
                // just the vendor daemon is provided
                config += String.format(_s[41], vendorDaemon);
            }
            if ((vendorPort.length() > 0) && (vendorDaemon.length() > 0)) {
                // and the port
                config += String.format(_s[32], vendorPort, vendorDaemon);
            }
            if ((config.length() > 0) && !config.endsWith("")) {
                config += "";
            }
            // This pair and the checkout pair below share the format strings _s[31] and _s[56]
            // that the vendor, port and user pairs also use.
            if ((serverVersion.length() == 0) && (serverName.length() > 0)) {
                // just the name is provided
                config += String.format(_s[31], serverName);
            }
            if ((serverVersion.length() > 0) && (serverName.length() > 0)) {
                // and the version
                config += String.format(_s[56], serverVersion, serverName);
            }
            if ((config.length() > 0) && !config.endsWith("")) {
                config += "";
            }
            if ((expiryDate.length() == 0) && (checkoutCount.length() > 0)) {
                // just the checkout count is provided
                config += String.format(_s[31], checkoutCount);
            }
            if ((expiryDate.length() > 0) && (checkoutCount.length() > 0)) {
                // and the expiry date
                config += String.format(_s[56], expiryDate, checkoutCount);
            }
        } else {
            if ((productName.length() == 0) && (vendorName.length() > 0)) {
                // just the vendor is provided
                config += String.format(_s[31], vendorName);
            }
            if ((productName.length() > 0) && (vendorName.length() > 0)) {
                // and the product
                config += String.format(_s[56], productName, vendorName);
            }
            if ((config.length() > 0) && !config.endsWith("")) {
                config += "";
            }
            // Example: with port "27000" and no server, _s[31] is formatted with "27000"; with
            // server "lic1" and port "27000", _s[56] receives "lic1" then "27000"; with only a
            // server, nothing is added.
            if ((licenseServer.length() == 0) && (port.length() > 0)) {
                // just the port is provided
                config += String.format(_s[31], port);
            }
            if ((licenseServer.length() > 0) && (port.length() > 0)) {
                // and the server
                config += String.format(_s[56], licenseServer, port);
            }
            if ((config.length() > 0) && !config.endsWith("")) {
                config += "";
            }
            if ((hostName.length() == 0) && (userName.length() > 0)) {
                // just the user name is provided
                config += String.format(_s[31], userName);
            }
            if ((hostName.length() > 0) && (userName.length() > 0)) {
                // and the host
                config += String.format(_s[56], hostName, userName);
            }
        }
        return config;
    }

    public void setVendorDaemon(String value) {
        if (value == null) {
            value = "";
        }
        vendorDaemon = value;
    }

    public void setVendorPort(String value) {
        if (value == null) {
            value = "";
        }
        vendorPort = value;
    }

    public void setServerName(String value) {
        if (value == null) {
            value = "";
        }
        serverName = value;
    }

    public void setServerVersion(String value) {
        if (value == null) {
            value = "";
        }
        serverVersion = value;
    }

    public void setCheckoutCount(String value) {
        if (value == null) {
            value = "";
        }
        checkoutCount = value;
    }

    public void setExpiryDate(String value) {
        if (value == null) {
            value = "";
        }
        expiryDate = value;
    }

    public String getVendorPort() {
        return vendorPort;
    }

    public String getVendorDaemon() {
        return vendorDaemon;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getServerName() {
        return serverName;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getCheckoutCount() {
        return checkoutCount;
    }

    /**
     * Returns the license object of the licensed feature.
     */
    public License getLicense() {
        return license;
    }

    /**
     * False until a check has run; afterwards it keeps the outcome of the most recent one.
     */
    public boolean isLicensed() {
        return licensed;
    }

    /**
     * Table of 77 strings built once by the static initializer; the class reads every message,
     * label, preference key and variable name from it by fixed index.
     */
    private static final String[] _s;

    // decodes the string table from two encoded sources
    static {
        // Each source string is read in chunks: the first chunk's length is fixed, and each later
        // length is held in the character just before its chunk. Each decoded chunk becomes the
        // next table entry, so the total number of chunks across both sources must be 77 or the
        // array store fails.
        String[] strings = new String[77];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\t';
        int pos = -1;
        int seed = 109;
        boolean secondTable = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int key;
                // The key cycles through seven values by the character's position within the
                // chunk, so equal characters at different positions decode differently.
                switch (idx % 7) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 32;
                    break;
                case 4:
                    key = 38;
                    break;
                case 5:
                    key = 64;
                    break;
                default:
                    key = 60;
                    break;
                }
                // XOR with seed ^ key is its own inverse, so applying the same step to the decoded
                // text gives the encoded text back.
                chars[idx] = (char) (chars[idx] ^ (seed ^ key));
            }
            // Interning makes entries with the same text share one String instance.
            strings[count++] = new String(chars).intern();
            // pos now points at the length character of the next chunk; the pos++ at the top of
            // the loop steps past it before the chunk is read.
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            // Stops after the second source is used up; otherwise the loop switches to the second
            // source with its own seed and a fresh position.
            if (secondTable) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\t';
            pos = -1;
            seed = 86;
            secondTable = true;
        }
        _s = strings;
        // Gives the shared flag a non-null starting value before any buildConfigString call.
        fileExists = false;
    }

    /**
     * Returns the exception unchanged, so each throw wrapException(ex) rethrows the same object to
     * the enclosing catch.
     */
    private static Exception wrapException(Exception ex) {
        return ex;
    }
}
