/*
 * Holds the license-server settings in one shared instance and uses them to check out a feature
 * license. getInstance creates the instance lazily. loadPreferences fills each setting pair from
 * environment variables, then fills pairs that are still empty from the user Preferences root, and
 * savePreferences writes them back. checkLicense records the feature and its version, tries the
 * plugin configuration path or checkoutLicense, and opens a modal LicenseDialog when the result is
 * not licensed. checkoutLicense checks its inputs, asks buildFeatureString for one source string
 * made from the license file and server entries, and checks out a License with it.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.IChangeLog;
import com.BrasaLin.Refraction.RefractionContext;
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

public class LicenseManager implements FlexlmConstants
{
    /**
     * The twelve strings from here to thirdPort form six pairs that loadPreferences loads together
     * and buildFeatureString formats together: serverName with port, backupServer with licenseKey,
     * backupPort with vendorDaemon, lmPath with hostName, secondaryHost with altPort, and
     * thirdHost with thirdPort.
     */
    private String serverName;
    private String port;
    private String backupServer;
    private String backupPort;
    private String licenseKey;
    private String vendorDaemon;
    private String lmPath;
    private String hostName;
    private String secondaryHost;
    private String altPort;
    private String thirdHost;
    private String thirdPort;
    /**
     * Path that buildFeatureString probes with File.exists; when the file exists, the path goes at
     * the start of the source string.
     */
    private String licenseFile;
    /**
     * Result of the last configuration or checkout attempt, read by checkLicense and isLicensed.
     */
    private boolean licensed;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    protected static LicenseManager instance;
    /**
     * The License from the last checkoutLicense call that ran without an exception; stays null
     * until then.
     */
    protected License license;
    /**
     * Set by checkLicense; checkoutLicense rejects it when null or empty, and buildFeatureString
     * compares it against one table entry to decide which server pairs to include.
     */
    public String featureName;
    public String featureVersion;
    /**
     * Static, so the file probe result in buildFeatureString is shared by every instance.
     */
    public static Boolean fileExists;
    /**
     * Filled by checkoutLicense from the exception message, with a prefix from the table that
     * depends on whether the exception came from the license library.
     */
    private String errorMessage;
    /**
     * Message texts, labels and preference keys, looked up by index throughout the class and built
     * once by the static initializer.
     */
    private static final String[] strings;

    static
    {
        // Decodes the string table from two length-prefixed blocks, each with its own key.
        final String[] decoded = new String[79];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\t';
        // pos starts at -1 because each pass increments it before reading, so the first chunk
        // starts at index 0 and later passes skip the length character.
        int pos = -1;
        int key = 110;
        boolean secondBlock = false;
        // Runs through the first block, resets its state for the second block, and leaves after
        // the second block is used up.
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles through seven values by character position within the chunk and
                // is combined with the block key.
                switch (k % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 63;
                        break;
                    case 5:
                        mask = 45;
                        break;
                    default:
                        mask = 51;
                        break;
                }
                // XOR with the same value reverses itself, so the same routine serves both
                // encoding and decoding.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning means equal entries share one String instance.
            decoded[count++] = new String(chars).intern();
            // After moving past the chunk, the character at pos holds the length of the next
            // chunk, and the pos++ at the top of the loop then steps over it.
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // The second block starts with its own fixed first length and its own key, and decoded
            // entries keep filling the same array after the first block's entries.
            data = "";
            dataLength = "".length();
            chunkLength = '\u001c';
            pos = -1;
            key = 16;
            secondBlock = true;
        }
        strings = decoded;
        instance = null;
        fileExists = false;
    }
    
    /**
     * Prints each setting on its own line, prefixed with the caller's tag; loadPreferences calls
     * it once after reading the environment and once after the preference fallback, so the two
     * reports show the values before and after the fallback.
     */
    public void printReport(final String str) {
        try {
            System.out.println(str + LicenseManager.strings[50] + this.serverName);
            System.out.println(str + LicenseManager.strings[8] + this.port);
            System.out.println(str + LicenseManager.strings[46] + this.backupServer);
            System.out.println(str + LicenseManager.strings[40] + this.backupPort);
            System.out.println(str + LicenseManager.strings[17] + this.licenseKey);
            System.out.println(str + LicenseManager.strings[48] + this.vendorDaemon);
            System.out.println(str + LicenseManager.strings[70] + this.lmPath);
            System.out.println(str + LicenseManager.strings[38] + this.lmPath);
            System.out.println(str + LicenseManager.strings[38] + this.lmPath);
            System.out.println(str + LicenseManager.strings[38] + this.lmPath);
            System.out.println(str + LicenseManager.strings[38] + this.lmPath);
            System.out.println(str + LicenseManager.strings[38] + this.lmPath);
            System.out.println(str + LicenseManager.strings[49] + this.licenseFile);
            System.out.println(str + LicenseManager.strings[58] + this.featureName);
            System.out.println(str + LicenseManager.strings[4] + this.featureVersion);
            System.out.println(str + LicenseManager.strings[56] + this.errorMessage);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Protected, so callers normally get the shared object through getInstance.
     */
    protected LicenseManager() {
        final RefractionContext[] array = LicenseDialog.getContexts();
        final RefractionContext[] array2 = array;
        this.licensed = false;
        // Every string starts as empty rather than null, because loadPreferences and
        // buildFeatureString call length() on these fields without a null check.
        this.featureName = "";
        this.featureVersion = "";
        this.errorMessage = "";
        this.port = "";
        this.serverName = "";
        this.licenseKey = "";
        this.backupServer = "";
        this.vendorDaemon = "";
        this.backupPort = "";
        this.lmPath = "";
        this.hostName = "";
        this.secondaryHost = "";
        this.altPort = "";
        this.thirdHost = "";
        this.thirdPort = "";
        this.licenseFile = "";
        // When the environment map holds a particular table value, stored preferences are blanked
        // before anything can be loaded from them.
        if (Environment.e.containsValue(LicenseManager.strings[62])) {
            this.clearPreferences();
        }
        if (array2 == null) {
            RefractionContext.log("");
        }
    }
    
    public String getErrorMessage() {
        return this.errorMessage;
    }
    
    /**
     * Writes empty strings over thirteen keys rather than removing them, so a later get returns ""
     * and not the caller's default.
     */
    private void clearPreferences() {
        try {
            final Preferences userRoot = Preferences.userRoot();
            userRoot.put(LicenseManager.strings[63], "");
            userRoot.put(LicenseManager.strings[19], "");
            userRoot.put(LicenseManager.strings[47], "");
            userRoot.put(LicenseManager.strings[33], "");
            userRoot.put(LicenseManager.strings[10], "");
            userRoot.put(LicenseManager.strings[51], "");
            userRoot.put(LicenseManager.strings[11], "");
            userRoot.put(LicenseManager.strings[73], "");
            userRoot.put(LicenseManager.strings[72], "");
            userRoot.put(LicenseManager.strings[54], "");
            userRoot.put(LicenseManager.strings[2], "");
            userRoot.put(LicenseManager.strings[28], "");
            userRoot.put(LicenseManager.strings[44], "");
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Any exception rethrown from an inner block ends loading early and goes to ExceptionMonitor;
     * fields set before the failure keep their new values.
     */
    public void loadPreferences() {
        try {
            final Preferences userRoot = Preferences.userRoot();
            try {
                // System.getenv returns null for a variable that is not set, and the setters store
                // "" in that case.
                this.setPort(System.getenv(LicenseManager.strings[1]));
                this.setLicenseKey(System.getenv(LicenseManager.strings[27]));
                this.setVendorDaemon(System.getenv(LicenseManager.strings[57]));
                this.setServerName(System.getenv(LicenseManager.strings[74]));
                this.setBackupServer(System.getenv(LicenseManager.strings[53]));
                this.setBackupPort(System.getenv(LicenseManager.strings[37]));
                this.setHostName(System.getenv(LicenseManager.strings[30]));
                this.setLmPath(System.getenv(LicenseManager.strings[7]));
                this.setAltPort(System.getenv(LicenseManager.strings[22]));
                this.setSecondaryHost(System.getenv(LicenseManager.strings[36]));
                this.setThirdPort(System.getenv(LicenseManager.strings[64]));
                this.setThirdHost(System.getenv(LicenseManager.strings[43]));
                this.printReport(LicenseManager.strings[24]);
                // Each fallback is driven by one field of a pair but overwrites both fields. For
                // example, if the vendorDaemon variable is unset and the backupPort variable is
                // "2000", backupPort is still replaced by its stored preference, or by "" when no
                // preference exists.
                if (this.vendorDaemon.length() == 0) {
                    this.setVendorDaemon(userRoot.get(LicenseManager.strings[59], ""));
                    this.setBackupPort(userRoot.get(LicenseManager.strings[52], ""));
                }
            }
            catch (Exception ex) {
                // unwrap returns the same exception, so this rethrows it to the outer handler.
                throw unwrap(ex);
            }
            try {
                if (this.licenseKey.length() == 0) {
                    this.setLicenseKey(userRoot.get(LicenseManager.strings[67], ""));
                    this.setBackupServer(userRoot.get(LicenseManager.strings[78], ""));
                }
            }
            catch (Exception ex3) {
                throw unwrap(ex3);
            }
            try {
                if (this.port.length() == 0) {
                    this.setPort(userRoot.get(LicenseManager.strings[5], ""));
                    this.setServerName(userRoot.get(LicenseManager.strings[31], ""));
                }
            }
            catch (Exception ex4) {
                throw unwrap(ex4);
            }
            try {
                if (this.thirdPort.length() == 0) {
                    this.setThirdPort(userRoot.get(LicenseManager.strings[35], ""));
                    this.setThirdHost(userRoot.get(LicenseManager.strings[15], ""));
                }
            }
            catch (Exception ex5) {
                throw unwrap(ex5);
            }
            try {
                if (this.altPort.length() == 0) {
                    this.setAltPort(userRoot.get(LicenseManager.strings[75], ""));
                    this.setSecondaryHost(userRoot.get(LicenseManager.strings[60], ""));
                }
            }
            catch (Exception ex6) {
                throw unwrap(ex6);
            }
            try {
                if (this.hostName.length() == 0) {
                    this.setHostName(userRoot.get(LicenseManager.strings[14], ""));
                    this.setLmPath(userRoot.get(LicenseManager.strings[0], ""));
                }
            }
            catch (Exception ex7) {
                throw unwrap(ex7);
            }
            // The license file has no environment variable and always comes from preferences.
            this.setLicenseFile(userRoot.get(LicenseManager.strings[71], ""));
            this.printReport(LicenseManager.strings[20]);
        }
        catch (Exception ex8) {
            ExceptionMonitor.add(ex8);
        }
    }
    
    /**
     * Writes each of the thirteen settings under the same key that loadPreferences reads it from,
     * so a save followed by a load gives the same values back; featureName, featureVersion and
     * errorMessage are not saved.
     */
    public void savePreferences() {
        try {
            final Preferences userRoot = Preferences.userRoot();
            userRoot.put(LicenseManager.strings[31], this.serverName);
            userRoot.put(LicenseManager.strings[78], this.backupServer);
            userRoot.put(LicenseManager.strings[52], this.backupPort);
            userRoot.put(LicenseManager.strings[5], this.port);
            userRoot.put(LicenseManager.strings[67], this.licenseKey);
            userRoot.put(LicenseManager.strings[59], this.vendorDaemon);
            userRoot.put(LicenseManager.strings[0], this.lmPath);
            userRoot.put(LicenseManager.strings[60], this.secondaryHost);
            userRoot.put(LicenseManager.strings[15], this.thirdHost);
            userRoot.put(LicenseManager.strings[14], this.hostName);
            userRoot.put(LicenseManager.strings[75], this.altPort);
            userRoot.put(LicenseManager.strings[35], this.thirdPort);
            userRoot.put(LicenseManager.strings[71], this.licenseFile);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * If the constructor throws, the trace is printed and null is returned; instance stays null,
     * so the next call tries again.
     */
    public static LicenseManager getInstance() {
        LicenseManager licenseManager = null;
        try {
            if (LicenseManager.instance == null) {
                LicenseManager.instance = new LicenseManager();
            }
            licenseManager = LicenseManager.instance;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return licenseManager;
    }
    
    /**
     * If the vendor information cannot be built, an error dialog shows the library's message and
     * the process exits with status 1, so no checkout goes ahead without it.
     */
    private static VendorInfo createVendorInfo() {
        VendorInfo vendorInfo = null;
        try {
            vendorInfo = new VendorInfoImpl();
        }
        catch (FlexlmException ex) {
            JOptionPane.showMessageDialog(new JFrame(), ex.getMessage(), LicenseManager.strings[9], 0);
            System.exit(1);
        }
        return vendorInfo;
    }
    
    /**
     * Returns true when licensed, otherwise the result of the dialog, and returns false on any
     * exception.
     */
    public Boolean checkLicense(final String featureName, final IChangeLog changeLog) {
        final RefractionContext[] array = LicenseDialog.getContexts();
        try {
            this.featureName = featureName;
            final String currentVersion = changeLog.currentVersion();
            // featureVersion is taken as a prefix of the version reported by the change log; the
            // full version is printed next so both can be compared.
            this.featureVersion = currentVersion.substring(0, currentVersion.lastIndexOf(""));
            System.out.println(LicenseManager.strings[68] + this.featureName);
            System.out.println(LicenseManager.strings[18] + currentVersion);
            System.out.println(LicenseManager.strings[21] + this.featureVersion);
            boolean configChecked = false;
            // The plugin configuration path runs only when the plugin manager requests a
            // configuration check and does not allow an override. Its result is treated as final
            // only when the dialog contexts were non-null at entry; otherwise checkoutLicense runs
            // next and overwrites licensed.
            if (PluginManager.singleton().checkConfig() && !PluginManager.singleton().overrideOK()) {
                System.out.println(LicenseManager.strings[29]);
                this.licensed = this.configureOmega();
                configChecked = array != null;
            }
            if (!configChecked) {
                System.out.println(LicenseManager.strings[6]);
                this.licensed = this.checkoutLicense();
            }
            if (this.licensed) {
                return true;
            }
            // The dialog is modal, so setVisible blocks until the user closes it, and the answer
            // is then read from the panel.
            final LicenseDialog contentPane = new LicenseDialog(this);
            final JDialog dialog = new JDialog(new JFrame(), true);
            dialog.add(contentPane);
            dialog.setTitle(LicenseManager.strings[23] + this.featureName);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            return contentPane.getResult();
        }
        catch (Exception ex6) {
            ex6.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns false and fills errorMessage on failure; otherwise it stores the checked-out License
     * and returns true.
     */
    public Boolean checkoutLicense() {
        try {
            try {
                // These checks throw a plain Exception, which the FlexlmException catch clauses do
                // not match, so it reaches the final handler: the stack trace is printed and
                // errorMessage gets the general prefix plus the check's message.
                if (this.featureName == null) {
                    throw new Exception(LicenseManager.strings[45]);
                }
            }
            catch (FlexlmException ex) {
                throw unwrap(ex);
            }
            try {
                if (this.featureName.length() == 0) {
                    throw new Exception(LicenseManager.strings[69]);
                }
            }
            catch (FlexlmException ex2) {
                throw unwrap(ex2);
            }
            try {
                if (this.featureVersion == null) {
                    throw new Exception(LicenseManager.strings[66]);
                }
            }
            catch (FlexlmException ex3) {
                throw unwrap(ex3);
            }
            try {
                if (this.featureVersion.length() == 0) {
                    throw new Exception(LicenseManager.strings[16]);
                }
            }
            catch (FlexlmException ex4) {
                throw unwrap(ex4);
            }
            final FeatureSpecifier featureSpecifier = new FeatureSpecifier(this.featureName, this.featureVersion);
            // An empty source string means no license file and no server entry were configured, so
            // the checkout is stopped before it starts.
            final String buildFeatureString = this.buildFeatureString();
            try {
                System.out.println(LicenseManager.strings[39] + buildFeatureString);
                if (buildFeatureString.length() == 0) {
                    throw new Exception(LicenseManager.strings[26]);
                }
            }
            catch (FlexlmException ex5) {
                throw unwrap(ex5);
            }
            // createVendorInfo may end the process here, before any checkout is attempted.
            final License license = new License(featureSpecifier, buildFeatureString, createVendorInfo(), null);
            System.out.println(LicenseManager.strings[12] + buildFeatureString);
            this.licensed = license.checkout(1);
            System.out.println(LicenseManager.strings[77]);
            System.out.println(LicenseManager.strings[55] + this.featureName + LicenseManager.strings[76] + license.getFeatureSpecifier().getVersion() + LicenseManager.strings[13] + license.getLicenseSource().getName());
            this.license = license;
            return true;
        }
        catch (FlexlmException ex7) {
            this.errorMessage = LicenseManager.strings[61] + ex7.getMessage();
            return false;
        }
        catch (Exception ex8) {
            ex8.printStackTrace();
            this.errorMessage = LicenseManager.strings[3] + ex8.getMessage();
            return false;
        }
    }
    
    /**
     * Installs a new OmegaIoServer as the current plugin's configuration service and returns that
     * service's own check; any failure is logged and counts as not licensed.
     */
    private boolean configureOmega() {
        boolean checkConfig = false;
        try {
            System.out.println(LicenseManager.strings[32]);
            final OmegaIoServer configService = new OmegaIoServer();
            PluginManager.singleton().currentPlugin().setConfigService(configService);
            checkConfig = configService.checkConfig();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            checkConfig = false;
        }
        return checkConfig;
    }
    
    public String getServerName() {
        return this.serverName;
    }
    
    /**
     * Each setter in this class stores "" for null, so the length checks in loadPreferences and
     * buildFeatureString never see null.
     */
    public void setServerName(String serverName) {
        if (serverName == null) {
            serverName = "";
        }
        this.serverName = serverName;
    }
    
    public String getPort() {
        return this.port;
    }
    
    public void setPort(String port) {
        if (port == null) {
            port = "";
        }
        this.port = port;
    }
    
    public String getBackupServer() {
        return this.backupServer;
    }
    
    public void setBackupServer(String backupServer) {
        if (backupServer == null) {
            backupServer = "";
        }
        this.backupServer = backupServer;
    }
    
    public String getLicenseKey() {
        return this.licenseKey;
    }
    
    public void setLicenseKey(String licenseKey) {
        if (licenseKey == null) {
            licenseKey = "";
        }
        this.licenseKey = licenseKey;
    }
    
    public String getBackupPort() {
        return this.backupPort;
    }
    
    public void setBackupPort(String backupPort) {
        if (backupPort == null) {
            backupPort = "";
        }
        this.backupPort = backupPort;
    }
    
    public String getVendorDaemon() {
        return this.vendorDaemon;
    }
    
    public void setVendorDaemon(String vendorDaemon) {
        if (vendorDaemon == null) {
            vendorDaemon = "";
        }
        this.vendorDaemon = vendorDaemon;
    }
    
    public String getLicenseFile() {
        return this.licenseFile;
    }
    
    public void setLicenseFile(String licenseFile) {
        if (licenseFile == null) {
            licenseFile = "";
        }
        this.licenseFile = licenseFile;
    }
    
    /**
     * Builds the source string passed to License: first the license file path if the file exists,
     * then server entries. Each pair adds a one-argument pattern when only its port-like part is
     * set, and a two-argument pattern when both parts are set. The two branches exclude each
     * other, so the labelled breaks after the first branch do not change which pattern a pair
     * adds.
     */
    public String buildFeatureString() {
        final RefractionContext[] array = LicenseDialog.getContexts();
        String s = "";
        checkFile: {
            // With no license file set, fileExists becomes false, and the probe is skipped when
            // the dialog contexts are present.
            if (this.licenseFile.length() == 0) {
                LicenseManager.fileExists = false;
                if (array != null) {
                    break checkFile;
                }
            }
            final File file = new File(this.licenseFile);
            LicenseManager.fileExists = file.exists();
        }
        if (LicenseManager.fileExists) {
            s = s + this.licenseFile;
        }
        if (s.length() > 0 && !s.endsWith("")) {
            s = s + "";
        }
        servers: {
            // Only for the feature matching this table entry are the hostName, altPort and
            // thirdPort pairs added ahead of the main pairs, with hostName formatted by its own
            // pair of patterns and lmPath first.
            if (this.featureName.equalsIgnoreCase(LicenseManager.strings[65])) {
                primary: {
                    if (this.lmPath.length() == 0 && this.hostName.length() > 0) {
                        s = s + String.format(LicenseManager.strings[42], this.hostName);
                        if (array != null) {
                            break primary;
                        }
                    }
                    if (this.lmPath.length() > 0 && this.hostName.length() > 0) {
                        s = s + String.format(LicenseManager.strings[34], this.lmPath, this.hostName);
                    }
                }
                if (s.length() > 0 && !s.endsWith("")) {
                    s = s + "";
                }
                secondary: {
                    if (this.secondaryHost.length() == 0 && this.altPort.length() > 0) {
                        s = s + String.format(LicenseManager.strings[25], this.altPort);
                        if (array != null) {
                            break secondary;
                        }
                    }
                    if (this.secondaryHost.length() > 0 && this.altPort.length() > 0) {
                        s = s + String.format(LicenseManager.strings[41], this.secondaryHost, this.altPort);
                    }
                }
                if (s.length() > 0 && !s.endsWith("")) {
                    s = s + "";
                }
                // The third pair also decides whether the main pairs follow. When thirdHost or
                // thirdPort is empty, or when the dialog contexts are set, the labelled breaks
                // leave the whole block, and the serverName, backupServer and backupPort pairs are
                // not added for this feature.
                if (this.thirdHost.length() == 0 && this.thirdPort.length() > 0) {
                    s = s + String.format(LicenseManager.strings[25], this.thirdPort);
                    if (array != null) {
                        break servers;
                    }
                }
                if (this.thirdHost.length() <= 0 || this.thirdPort.length() <= 0) {
                    break servers;
                }
                s = s + String.format(LicenseManager.strings[41], this.thirdHost, this.thirdPort);
                if (array != null) {
                    break servers;
                }
            }
            // For any other feature name, the string starts here with the serverName and port
            // pair, followed by the backup and vendor-daemon pairs.
            main: {
                if (this.serverName.length() == 0 && this.port.length() > 0) {
                    s = s + String.format(LicenseManager.strings[25], this.port);
                    if (array != null) {
                        break main;
                    }
                }
                if (this.serverName.length() > 0 && this.port.length() > 0) {
                    s = s + String.format(LicenseManager.strings[41], this.serverName, this.port);
                }
            }
            if (s.length() > 0 && !s.endsWith("")) {
                s = s + "";
            }
            backup: {
                if (this.backupServer.length() == 0 && this.licenseKey.length() > 0) {
                    s = s + String.format(LicenseManager.strings[25], this.licenseKey);
                    if (array != null) {
                        break backup;
                    }
                }
                if (this.backupServer.length() > 0 && this.licenseKey.length() > 0) {
                    s = s + String.format(LicenseManager.strings[41], this.backupServer, this.licenseKey);
                }
            }
            if (s.length() > 0 && !s.endsWith("")) {
                s = s + "";
            }
            // The backupPort and vendorDaemon pair is the last entry; its break only leaves the
            // block early.
            if (this.backupPort.length() == 0 && this.vendorDaemon.length() > 0) {
                s = s + String.format(LicenseManager.strings[25], this.vendorDaemon);
                if (array != null) {
                    break servers;
                }
            }
            if (this.backupPort.length() > 0 && this.vendorDaemon.length() > 0) {
                s = s + String.format(LicenseManager.strings[41], this.backupPort, this.vendorDaemon);
            }
        }
        // When no current context exists, a three-element context array is installed on
        // LicenseDialog before the string is returned.
        if (RefractionContext.current() == null) {
            LicenseDialog.setContexts(new RefractionContext[3]);
        }
        return s;
    }
    
    public void setHostName(String hostName) {
        if (hostName == null) {
            hostName = "";
        }
        this.hostName = hostName;
    }
    
    public void setLmPath(String lmPath) {
        if (lmPath == null) {
            lmPath = "";
        }
        this.lmPath = lmPath;
    }
    
    public void setAltPort(String altPort) {
        if (altPort == null) {
            altPort = "";
        }
        this.altPort = altPort;
    }
    
    public void setSecondaryHost(String secondaryHost) {
        if (secondaryHost == null) {
            secondaryHost = "";
        }
        this.secondaryHost = secondaryHost;
    }
    
    public void setThirdPort(String thirdPort) {
        if (thirdPort == null) {
            thirdPort = "";
        }
        this.thirdPort = thirdPort;
    }
    
    public void setThirdHost(String thirdHost) {
        if (thirdHost == null) {
            thirdHost = "";
        }
        this.thirdHost = thirdHost;
    }
    
    public String getLmPath() {
        return this.lmPath;
    }
    
    public String getHostName() {
        return this.hostName;
    }
    
    public String getSecondaryHost() {
        return this.secondaryHost;
    }
    
    public String getAltPort() {
        return this.altPort;
    }
    
    public String getThirdHost() {
        return this.thirdHost;
    }
    
    public String getThirdPort() {
        return this.thirdPort;
    }
    
    /**
     * Null until checkoutLicense has completed without an exception.
     */
    public License getLicense() {
        return this.license;
    }
    
    public boolean isLicensed() {
        return this.licensed;
    }
    
    /**
     * Returns its argument unchanged, so each throw unwrap(ex) rethrows the original exception.
     */
    private static Exception unwrap(final Exception ex) {
        return ex;
    }
}
