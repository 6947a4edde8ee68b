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

public class LicenseWorker implements FlexlmConstants {

    private String Port;
    private String Host;
    private String Port2;
    private String Port3;
    private String Host2;
    private String Host3;
    private String PecosPort;
    private String PecosHost;
    private String PecosPort2;
    private String PecosHost2;
    private String PecosPort3;
    private String PecosHost3;
    private String LicFilePath;
    private boolean licStatus = false;

    /**
     * Writes every setting to standard output, one per line, each prefixed by prefix.
     */
    public void print_status(String prefix) {
        try {

            System.out.println(prefix + "   Port = " + Port);
            System.out.println(prefix + "   Host = " + Host);
            System.out.println(prefix + "   Port2 = " + Port2);
            System.out.println(prefix + "   Port3 = " + Port3);
            System.out.println(prefix + "   Host2 = " + Host2);
            System.out.println(prefix + "   Host3 = " + Host3);
            System.out.println(prefix + "   PecosPort = " + PecosPort);
            System.out.println(prefix + "   PecosHost = " + PecosHost);
            System.out.println(prefix + "   PecosPort2 = " + PecosPort2);
            System.out.println(prefix + "   PecosHost2 = " + PecosHost2);
            System.out.println(prefix + "   PecosPort3 = " + PecosPort3);
            System.out.println(prefix + "   PecosHost3 = " + PecosHost3);
            System.out.println(prefix + "   LicFilePath = " + LicFilePath);
            System.out.println(prefix + "   currentProduct = " + currentProduct);
            System.out.println(prefix + "   currentVersion = " + currentVersion);
            System.out.println(prefix + "   failMessage = " + failMessage);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected static LicenseWorker m_singleton = null;

    protected License m_license;

    public String currentProduct = "";

    public String currentVersion = "";

    /**
     * Public and static. Every getLicenseServerString call rewrites it.
     */
    public static Boolean useNodeLocked = false;

    private String failMessage = "";

    /**
     * Constructor.
     */
    protected LicenseWorker() {
        // Every string field starts as "", and each setter maps null to "". So these fields are
        // never null, and length() is called on them without checks.
        Host = "";
        Port = "";
        Host2 = "";
        Port2 = "";
        Host3 = "";
        Port3 = "";
        PecosPort = "";
        PecosHost = "";
        PecosPort2 = "";
        PecosHost2 = "";
        PecosPort3 = "";
        PecosHost3 = "";
        LicFilePath = "";

        // Matches against the values of XT_ARGS, not its keys. When present, the saved license
        // preferences are blanked, so a later loadLicensePrefs sees only environment values.
        if (Environment.XT_ARGS.containsValue("NUKE_LIC_PREFS")) {
            nukePrefs();
        }
    }

    /**
     * Provide the error message from last attempted checkout
     *
     * @return description last attempted checkout
     */
    public String getErrorMessage() {
        // failMessage is only set by checkLicense, so it is not updated when the config-service
        // path decides.
        return failMessage;
    }

    /**
     * Pave the license prefs
     */
    private void nukePrefs() {
        try {
            // Blanks each key rather than removing it. loadLicensePrefs reads with a "" default,
            // so a blanked key and a missing key behave the same. Key names must match those in
            // loadLicensePrefs and saveToPrefs.
            Preferences prefs = Preferences.userRoot();
            prefs.put("CanonPort", "");
            prefs.put("CanonPort2", "");
            prefs.put("CanonPort3", "");
            prefs.put("CanonHost", "");
            prefs.put("CanonHost2", "");
            prefs.put("CanonHost3", "");
            prefs.put("CanonLicFile", "");
            prefs.put("PecosPort", "");
            prefs.put("PecosHost", "");
            prefs.put("PecosPort2", "");
            prefs.put("PecosHost2", "");
            prefs.put("PecosPort3", "");
            prefs.put("PecosHost3", "");
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Open the user preferences and read the installed/user saved license
     * preferences.
     */
    public void loadLicensePrefs() {
        try {
            Preferences prefs = Preferences.userRoot();

            // System.getenv returns null for unset variables. The setters turn null into "", which
            // keeps the length() checks below from throwing.
            setHost(System.getenv("XT_FLEXHOST"));
            setHost2(System.getenv("XT_FLEXHOST2"));
            setHost3(System.getenv("XT_FLEXHOST3"));

            setPort(System.getenv("XT_FLEXPORT"));
            setPort2(System.getenv("XT_FLEXPORT2"));
            setPort3(System.getenv("XT_FLEXPORT3"));

            setPecosHost(System.getenv("XT_PECOSHOST"));
            setPecosPort(System.getenv("XT_PECOSPORT"));

            setPecosHost2(System.getenv("XT_PECOSHOST2"));
            setPecosPort2(System.getenv("XT_PECOSPORT2"));

            setPecosHost3(System.getenv("XT_PECOSHOST3"));
            setPecosPort3(System.getenv("XT_PECOSPORT3"));

            // Environment variables win over saved preferences. A slot falls back to preferences
            // only when its host is empty. Host and port are then both taken from preferences,
            // replacing any port set from the environment. So XT_FLEXPORT without XT_FLEXHOST has
            // no effect.
            if (Host3.length() == 0) {
                setHost3(prefs.get("CanonHost3", ""));
                setPort3(prefs.get("CanonPort3", ""));
            }
            if (Host2.length() == 0) {
                setHost2(prefs.get("CanonHost2", ""));
                setPort2(prefs.get("CanonPort2", ""));
            }
            if (Host.length() == 0) {
                setHost(prefs.get("CanonHost", ""));
                setPort(prefs.get("CanonPort", ""));
            }

            if (PecosHost3.length() == 0) {
                setPecosHost3(prefs.get("PecosHost3", ""));
                setPecosPort3(prefs.get("PecosPort3", ""));
            }
            if (PecosHost2.length() == 0) {
                setPecosHost2(prefs.get("PecosHost2", ""));
                setPecosPort2(prefs.get("PecosPort2", ""));
            }
            if (PecosHost.length() == 0) {
                setPecosHost(prefs.get("PecosHost", ""));
                setPecosPort(prefs.get("PecosPort", ""));
            }
            // The license file path comes only from preferences; no environment variable overrides
            // it.
            setLicFilePath(prefs.get("CanonLicFile", ""));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Save the current license information in the user's preferences.
     */
    public void saveToPrefs() {
        try {
            // Writes all thirteen keys, empty values included, so a cleared field also clears its
            // saved value. The non-Pecos set is stored under "Canon*" keys.
            Preferences prefs = Preferences.userRoot();
            prefs.put("CanonPort", Port);
            prefs.put("CanonPort2", Port2);
            prefs.put("CanonPort3", Port3);
            prefs.put("CanonHost", Host);
            prefs.put("CanonHost2", Host2);
            prefs.put("CanonHost3", Host3);
            prefs.put("PecosPort", PecosPort);
            prefs.put("PecosPort2", PecosPort2);
            prefs.put("PecosPort3", PecosPort3);
            prefs.put("PecosHost", PecosHost);
            prefs.put("PecosHost2", PecosHost2);
            prefs.put("PecosHost3", PecosHost3);
            prefs.put("CanonLicFile", LicFilePath);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Locate the singleton instance of this class
     *
     * @return Reference to the instance
     */
    public static LicenseWorker singleton() {
        // Created on the first call. If the constructor throws, callers receive null rather than
        // an exception.
        try {
            // Make sure the singleton object is instantiated.
            if (m_singleton == null) {
                m_singleton = new LicenseWorker();
            }

            return m_singleton;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Get a VendorInfo for our vendor daemon
     *
     * @return handle to VendorInfo object
     */
    private static VendorInfo getVendorInfo() {
        VendorInfo vInfo = null;

        try {
            // Any FlexlmException while building CANONGEOInfo shows an error dialog and ends the
            // process with status 1, so this method never returns null.
            vInfo = new CANONGEOInfo();
        } catch (FlexlmException fle) {
            JOptionPane.showMessageDialog(new JFrame(), fle.getMessage(), "FlexLM Error:", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        return vInfo;
    }

    /**
     * Checkout the named license
     *
     * @param product Name of the product to license
     * @param changeLog ChangeLog of the current project
     * @return TRUE if we were able to checkout the license
     */
    public Boolean checkoutLicense(String product, IChangeLog changeLog) {
        try {

            currentProduct = product;

            String fullVersion = changeLog.currentVersion();
            // Drops the last dot-separated part, so "4.2.17" gives "4.2". A version with no "."
            // makes substring throw, and the catch below returns false without showing the license
            // dialog.
            currentVersion = fullVersion.substring(0, fullVersion.lastIndexOf("."));

            System.out.println("LicenseWorker.checkoutLicense(): currentProduct " + currentProduct);
            System.out.println("LicenseWorker.checkoutLicense(): fullVersion " + fullVersion);
            System.out.println("LicenseWorker.checkoutLicense(): currentVersion " + currentVersion);

            // The plugin config service decides only when the plugin manager asks for a config
            // check and no override is allowed. Otherwise the FlexLM checkout is used.
            if (PluginManager.singleton().checkConfig() == true && PluginManager.singleton().overrideOK() == false) {
                System.out.println("LicenseWorker.checkoutLicense(): licStatus = checkConfig();");
                licStatus = checkConfig();
            } else {
                System.out.println("LicenseWorker.checkoutLicense(): licStatus = checkLicense();");
                licStatus = checkLicense();
            }
            if (licStatus == true) {
                return true;
            }

            // On failure a modal dialog is shown. setVisible blocks until it closes, and the
            // dialog's getLicenseOK result becomes the return value.
            LicenseInfoDlg lid = new LicenseInfoDlg(this);

            JDialog dlg = new JDialog(new JFrame(), true);
            dlg.add(lid);

            dlg.setTitle("Could not find valid license for: " + currentProduct);
            dlg.pack();
            dlg.setLocationRelativeTo(null);
            dlg.setVisible(true);

            return lid.getLicenseOK();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Checkout the current product version license
     *
     * @return TRUE if we were able to checkout the license
     */
    public Boolean checkLicense() {
        // Product and version must be non-null and non-empty. Every failure is caught and recorded
        // in failMessage with an "Exception: " or "FlexlmException: " prefix, and false is
        // returned instead of throwing.
        try {
            if (currentProduct == null) {
                throw new Exception("No product specified");
            }
            if (currentProduct.length() == 0) {
                throw new Exception("No product specified");
            }
            if (currentVersion == null) {
                throw new Exception("No version specified");
            }
            if (currentVersion.length() == 0) {
                throw new Exception("No version specified");
            }

            FeatureSpecifier featSpec = new FeatureSpecifier(currentProduct, currentVersion);

            String licSpec = getLicenseServerString();
            System.out.println("LicenseWorker.checkLicense(): licSpec = ;" + licSpec);

            if (licSpec.length() == 0) {
                throw new Exception("No license server/file specified");
            }

            // A new VendorInfo is built on every attempt. If building it fails, the process exits
            // (see getVendorInfo).
            License lic = new License(featSpec, licSpec, getVendorInfo(), null);

            System.out.println("Checking out license from server at " + licSpec);
            licStatus = lic.checkout(1);
            System.out.println("License checkout successful.");
            System.out.println("Product " + currentProduct + " version " + lic.getFeatureSpecifier().getVersion() + " checked out from server at " + lic.getLicenseSource().getName());
            // m_license is replaced only when checkout returns without throwing. After a failed
            // attempt the previous License stays in place.
            m_license = lic;
            return true;
        } catch (FlexlmException fex) {
            failMessage = "FlexlmException: " + fex.getMessage();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            failMessage = "Exception: " + ex.getMessage();
            return false;
        }
    }

    /**
     * Check the license through the current plugin's config service
     *
     * @return TRUE if the config service accepted the configuration
     */
    private boolean checkConfig() {
        try {
            System.out.println("LicenseWorker.checkConfig(): entering checkConfig()");

            // A new OmegaIoServer is created per call and given to the current plugin before it is
            // asked, so the plugin keeps the instance that made the decision. Any exception gives
            // false.
            OmegaIoServer configService = new OmegaIoServer();
            PluginManager.singleton().currentPlugin().setConfigService(configService);
            return configService.checkConfig();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Locate the Flexlm Port currently specified
     *
     * @return Port Port located
     */
    public String getPort() {
        return Port;
    }

    /**
     * Set a new FlexLM port.
     *
     * @param s New value for Port
     */
    public void setPort(String s) {
        if (s == null) {
            s = "";
        }
        Port = s;
    }

    /**
     * Locate the Flexlm Host currently specified
     *
     * @return Host Host located
     */
    public String getHost() {
        return Host;
    }

    /**
     * Set a new FlexLM host.
     *
     * @param s New value for Host
     */
    public void setHost(String s) {
        if (s == null) {
            s = "";
        }
        Host = s;
    }

    /**
     * Locate the Flexlm Port currently specified
     *
     * @return Port Port located
     */
    public String getPort2() {
        return Port2;
    }

    /**
     * Set a new FlexLM port.
     *
     * @param s New value for Port2
     */
    public void setPort2(String s) {
        if (s == null) {
            s = "";
        }
        Port2 = s;
    }

    /**
     * Locate the Flexlm Host currently specified
     *
     * @return Host Host located
     */
    public String getHost2() {
        return Host2;
    }

    /**
     * Set a new FlexLM host.
     *
     * @param s New value for Host2
     */
    public void setHost2(String s) {
        if (s == null) {
            s = "";
        }
        Host2 = s;
    }

    /**
     * Locate the Flexlm Port currently specified
     *
     * @return Port Port located
     */
    public String getPort3() {
        return Port3;
    }

    /**
     * Set a new FlexLM port.
     *
     * @param s New value for Port3
     */
    public void setPort3(String s) {
        if (s == null) {
            s = "";
        }
        Port3 = s;
    }

    /**
     * Locate the Flexlm Host currently specified
     *
     * @return Host Host located
     */
    public String getHost3() {
        return Host3;
    }

    /**
     * Set a new FlexLM host.
     *
     * @param s New value for Host3
     */
    public void setHost3(String s) {
        if (s == null) {
            s = "";
        }
        Host3 = s;
    }

    /**
     * Locate the current license file.
     *
     * @return path of the current license file
     */
    public String getLicFilePath() {
        return LicFilePath;
    }

    /**
     * Set the current product license file.
     *
     * @param s New value of file to look for
     */
    public void setLicFilePath(String s) {
        if (s == null) {
            s = "";
        }

        LicFilePath = s;
    }

    /**
     * Create the licensing string
     *
     * @return License information string
     */
    public String getLicenseServerString() {
        // Builds the license source passed to License in checkLicense: an existing license file
        // first, then up to three server entries, all joined with "&". Each entry is "port@host",
        // or "@host" when the port is empty. A port with no host adds nothing. For example, file
        // "/opt/a.lic" present, Port "27000", Host "srv1", Port2 "", Host2 "srv2" and Host3 ""
        // gives "/opt/a.lic&27000@srv1&@srv2&". An empty result makes checkLicense fail with "No
        // license server/file specified".
        String s = "";
        // The static useNodeLocked flag is rewritten on every call. It is true only when
        // LicFilePath is non-empty and the file exists, so a path to a missing file is left out of
        // the string.
        if (LicFilePath.length() == 0) {
            useNodeLocked = false;
        } else {
            File f = new File(LicFilePath);
            useNodeLocked = f.exists();
        }

        if (useNodeLocked) {
            s += LicFilePath;
        }

        // A separator is added only when s is non-empty, so the string never starts with "&". The
        // separator before the third slot is added before that slot is checked, so an empty third
        // slot leaves a trailing "&".
        if (s.length() > 0) {
            if (s.endsWith("&") == false) {
                s += "&";
            }
        }

        // Set the pecos server if they used it, otherwise set canon server
        if (currentProduct.equalsIgnoreCase("Pecos")) {
            // Now add port and host info.
            if (PecosPort.length() == 0 && PecosHost.length() > 0) {
                // This branch uses only the Pecos* fields and is taken when currentProduct matches
                // the name tested above, ignoring case. Every other product uses the Host/Port
                // fields. currentProduct must not be null here.
                s += String.format("@%s", PecosHost);
            } else if (PecosPort.length() > 0 && PecosHost.length() > 0) {
                s += String.format("%s@%s", PecosPort, PecosHost);
            }

            // Append separator if anything precedes
            if (s.length() > 0) {
                if (s.endsWith("&") == false) {
                    s += "&";
                }
            }

            // Now add port and host info.
            if (PecosPort2.length() == 0 && PecosHost2.length() > 0) {
                s += String.format("@%s", PecosHost2);
            } else if (PecosPort2.length() > 0 && PecosHost2.length() > 0) {
                s += String.format("%s@%s", PecosPort2, PecosHost2);
            }

            // Append separator if anything precedes
            if (s.length() > 0) {
                if (s.endsWith("&") == false) {
                    s += "&";
                }
            }

            // Now add port and host info.
            if (PecosPort3.length() == 0 && PecosHost3.length() > 0) {
                s += String.format("@%s", PecosHost3);
            } else if (PecosPort3.length() > 0 && PecosHost3.length() > 0) {
                s += String.format("%s@%s", PecosPort3, PecosHost3);
            }

        } else {
            // Now add port and host info.
            if (Port.length() == 0 && Host.length() > 0) {
                s += String.format("@%s", Host);
            } else if (Port.length() > 0 && Host.length() > 0) {
                s += String.format("%s@%s", Port, Host);
            }

            // Append separator if anything precedes
            if (s.length() > 0) {
                if (s.endsWith("&") == false) {
                    s += "&";
                }
            }

            // Now add port and host info.
            if (Port2.length() == 0 && Host2.length() > 0) {
                s += String.format("@%s", Host2);
            } else if (Port2.length() > 0 && Host2.length() > 0) {
                s += String.format("%s@%s", Port2, Host2);
            }

            // Append separator if anything precedes
            if (s.length() > 0) {
                if (s.endsWith("&") == false) {
                    s += "&";
                }
            }

            // Now add port and host info.
            if (Port3.length() == 0 && Host3.length() > 0) {
                s += String.format("@%s", Host3);
            } else if (Port3.length() > 0 && Host3.length() > 0) {
                s += String.format("%s@%s", Port3, Host3);
            }
        }

        return s;
    }

    /**
     * Set a new Pecos host.
     *
     * @param s New value for Host
     */
    public void setPecosHost(String s) {
        if (s == null) {
            s = "";
        }
        PecosHost = s;
    }

    /**
     * Set a new Pecos port.
     *
     * @param s New value for Port
     */
    public void setPecosPort(String s) {
        if (s == null) {
            s = "";
        }
        PecosPort = s;
    }

    /**
     * Set a new Pecos host2.
     *
     * @param s New value for Host2
     */
    public void setPecosHost2(String s) {
        if (s == null) {
            s = "";
        }
        PecosHost2 = s;
    }

    /**
     * Set a new Pecos port2.
     *
     * @param s New value for Port2
     */
    public void setPecosPort2(String s) {
        if (s == null) {
            s = "";
        }
        PecosPort2 = s;
    }

    /**
     * Set a new Pecos host3.
     *
     * @param s New value for Host3
     */
    public void setPecosHost3(String s) {
        if (s == null) {
            s = "";
        }
        PecosHost3 = s;
    }

    /**
     * Set a new Pecos port3.
     *
     * @param s New value for Port3
     */
    public void setPecosPort3(String s) {
        if (s == null) {
            s = "";
        }
        PecosPort3 = s;
    }

    /**
     * Locate the Pecos Port currently specified
     *
     * @return Port Port located
     */
    public String getPecosPort() {
        return PecosPort;
    }

    /**
     * Locate the Pecos Host currently specified
     *
     * @return Host Host located
     */
    public String getPecosHost() {
        return PecosHost;
    }

    /**
     * Locate the Pecos Port currently specified
     *
     * @return Port Port located
     */
    public String getPecosPort2() {
        return PecosPort2;
    }

    /**
     * Locate the Pecos Host currently specified
     *
     * @return Host Host located
     */
    public String getPecosHost2() {
        return PecosHost2;
    }

    /**
     * Locate the Pecos Port currently specified
     *
     * @return Port Port located
     */
    public String getPecosPort3() {
        return PecosPort3;
    }

    /**
     * Locate the Pecos Host currently specified
     *
     * @return Host Host located
     */
    public String getPecosHost3() {
        return PecosHost3;
    }

    /**
     * Locate the current object holding our license
     *
     * @return the handle to the active object
     */
    public License getActiveLicense() {
        return m_license;
    }

    /**
     * Fetch the status of the last license we attempted to checkout
     *
     * @return TRUE if we were able to checkout the license
     */
    public boolean getLicStatus() {
        return licStatus;
    }
}
