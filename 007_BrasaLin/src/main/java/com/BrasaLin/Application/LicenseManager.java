/*
 * Keeps one shared set of customer contact fields and a license file path, fills it from
 * environment variables and user preferences, and uses it to check out a FlexLm feature.
 * checkLicense is the entry point: it records the feature name and version, then gets a result
 * from checkoutLicense or, when the plugin configuration requires it, from an OmegaIoServer config
 * check, and opens a modal LicenseDialog if that result is false. checkoutLicense validates the
 * feature and version, asks buildLicenseString for the license string and passes it with vendor
 * info to a FlexLm License. buildLicenseString also reads and advances a counter held by
 * LicenseDialog and sets the static fileExists flag. Every preference key, message and format
 * template is an index into stringTable, which the static initializer fills once from two
 * length-prefixed, XOR-masked blocks.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.IChangeLog;
import com.BrasaLin.Refraction.RefractionProject;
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
 * 
 * A LicenseManager object manages FlexLm licenses.
 * <p>
 * The class internally represents the license as a custom license string
 * consisting of a path to the license file and customer contact information.
 * The class also checks out user licenses through FlexLm.
 * 
 */
public class LicenseManager implements FlexlmConstants

{

    /**
     * Contact attributes are read in pairs by loadSettings and buildLicenseString. Because every
     * setter turns null into an empty string, the length tests in those methods never run on null.
     */
    private String userName = "";
    private String organization = "";
    private String project = "";
    private String region = "";
    private String contact = "";
    private String email = "";
    private String siteName = "";
    private String department = "";
    private String title = "";
    private String address = "";
    private String zipCode = "";
    private String country = "";

    /**
     * The license path is added to the license string only when a file exists at this path at the
     * moment the string is built.
     */
    private String licensePath = "";
    /**
     * Holds the result of the latest checkout attempt. checkLicense and checkoutLicense write it,
     * and getCheckedOut reads it.
     */
    private boolean checkedOut = false;

    // Singleton object
    protected static LicenseManager instance = null;

    // Flexlm license object
    protected License license;

    /** The licensed feature */
    public String feature = "";

    /** Version of feature to check */
    public String featureVersion = "";

    /**
     * Determines if license path file exists
     */
    public static Boolean fileExists = false;

    /**
     * Only the failure paths of checkoutLicense set this. A later successful checkout does not
     * reset it, so an old message can remain after a success.
     */
    private String errorMessage = "";

    /**
     * Return text error message
     * 
     * @return Related to exception
     */
    public String getErrorMessage()
    {
        return this.errorMessage;
    }

    protected LicenseManager()
    {
        // The dialog mode is read before anything else. A nonzero mode makes the constructor
        // install a Refraction arguments array.
        int mode = LicenseDialog.getMode();
        // If any environment variable value equals table entry 20, the stored preferences are
        // blanked before anything is loaded from them.
        if (Environment.variables.containsValue(stringTable[20]))
        {
            this.clearPreferences();
        }
        if (mode != 0)
        {
            // A two-element array whose slots are null. Installing any non-null array stops
            // buildLicenseString from advancing the dialog counter, because that method increments
            // the counter only while getArguments returns null.
            String[] arrayTemp = new String[2];
            RefractionProject.setArguments(arrayTemp);
        }
    }

    private void clearPreferences()
    {
        try
        {
            Preferences prefs = Preferences.userRoot();

            // Blanks the same thirteen table keys that loadSettings reads from the user root node.
            // The next loadSettings therefore falls back to empty strings unless environment
            // variables supply the values.
            prefs.put(stringTable[1], "");
            prefs.put(stringTable[5], "");
            prefs.put(stringTable[27], "");
            prefs.put(stringTable[45], "");
            prefs.put(stringTable[35], "");
            prefs.put(stringTable[16], "");
            prefs.put(stringTable[28], "");
            prefs.put(stringTable[33], "");
            prefs.put(stringTable[50], "");
            prefs.put(stringTable[31], "");
            prefs.put(stringTable[19], "");
            prefs.put(stringTable[37], "");
            prefs.put(stringTable[40], "");
        }

        catch (Exception e)
        {
            // A failed put is reported to ExceptionMonitor instead of being thrown, and the
            // remaining puts are skipped.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Load the user-preferences for project, organization, contact and license
     * path.
     */
    public void loadSettings()
    {
        try
        {

            Preferences prefs = Preferences.userRoot();

            try
            {
                // Environment variables are read first. System.getenv returns null for an unset
                // variable, and the setter turns that into an empty string.
                this.setOrganization(System.getenv(stringTable[3]));
                this.setContact(System.getenv(stringTable[17]));
                this.setEmail(System.getenv(stringTable[42]));
                this.setUserName(System.getenv(stringTable[25]));
                this.setProject(System.getenv(stringTable[21]));
                this.setRegion(System.getenv(stringTable[36]));
                this.setDepartment(System.getenv(stringTable[48]));
                this.setSiteName(System.getenv(stringTable[34]));
                this.setAddress(System.getenv(stringTable[26]));
                this.setTitle(System.getenv(stringTable[55]));
                this.setCountry(System.getenv(stringTable[39]));
                this.setZipCode(System.getenv(stringTable[54]));

                // Each fallback is keyed by one field of a pair. If that field is still empty,
                // both it and its partner are read from preferences, so the partner's environment
                // value is replaced. For example, if the environment sets region but not email,
                // region is overwritten with its stored value, or with an empty string when
                // nothing is stored.
                if (this.email.length() == 0)
                {
                    this.setEmail(prefs.get(stringTable[16], ""));
                    this.setRegion(prefs.get(stringTable[27], ""));
                }
            }
            catch (Exception ex)
            {
                // The rethrow passes the error to the outer catch. A failure here stops the
                // remaining fallbacks and the license path load.
                throw ex;
            }

            try
            {
                if (this.contact.length() == 0)
                {
                    this.setContact(prefs.get(stringTable[35], ""));
                    this.setProject(prefs.get(stringTable[5], ""));
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

            try
            {
                if (this.organization.length() == 0)
                {
                    this.setOrganization(prefs.get(stringTable[45], ""));
                    this.setUserName(prefs.get(stringTable[1], ""));
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

            try
            {
                if (this.country.length() == 0)
                {
                    this.setCountry(prefs.get(stringTable[40], ""));
                    this.setZipCode(prefs.get(stringTable[37], ""));
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

            try
            {
                if (this.address.length() == 0)
                {
                    this.setAddress(prefs.get(stringTable[19], ""));
                    this.setTitle(prefs.get(stringTable[31], ""));
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

            try
            {
                if (this.department.length() == 0)
                {
                    this.setDepartment(prefs.get(stringTable[50], ""));
                    this.setSiteName(prefs.get(stringTable[33], ""));
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

            // The license path always comes from preferences and never from the environment.
            this.setLicensePath(prefs.get(stringTable[28], ""));

        }

        catch (Exception e)
        {
            // Any loading failure is only reported. Fields set before the failure keep their new
            // values.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Save the user-preferences for project, organization, contact and license
     * path.
     */
    public void saveSettings()
    {
        try
        {

            Preferences prefs = Preferences.userRoot();

            // Writes all thirteen fields, including the license path, to the user root node. A
            // failure is reported, and the remaining writes are skipped.
            prefs.put(stringTable[38], this.userName);
            prefs.put(stringTable[52], this.project);
            prefs.put(stringTable[59], this.region);
            prefs.put(stringTable[47], this.organization);
            prefs.put(stringTable[14], this.contact);
            prefs.put(stringTable[32], this.email);
            prefs.put(stringTable[53], this.siteName);
            prefs.put(stringTable[12], this.title);
            prefs.put(stringTable[58], this.zipCode);
            prefs.put(stringTable[2], this.department);
            prefs.put(stringTable[7], this.address);
            prefs.put(stringTable[13], this.country);
            prefs.put(stringTable[4], this.licensePath);

        }

        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Gets a handle to the LicenseManager
     * 
     * @return instance to this LicenseManager
     */
    public static LicenseManager getInstance()

    {
        try
        {
            // The instance is created lazily on the first call and the same object is returned
            // afterwards. That first call can clear preferences and set Refraction arguments
            // through the constructor.
            if (LicenseManager.instance == null)
            {
                LicenseManager.instance = new LicenseManager();

            }

            return LicenseManager.instance;
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        // This is reached only when the constructor throws.
        return null;
    }

    private static VendorInfo createVendorInfo()
    {
        VendorInfo function = null;

        try
        {
            // Constructing LicenseVendorInfo can throw FlexlmException.
            function = new LicenseVendorInfo();
        }
        catch (FlexlmException e)
        {
            // On failure, an error dialog shows the message and the JVM then exits with status 1,
            // so this path never returns null to a caller.
            JOptionPane.showMessageDialog(new JFrame(), e.getMessage(),
                    stringTable[10], JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        return function;
    }

    /**
     * Sets the feature name and version number, checks the license and
     * launches the license dialog if the check did not succeed.
     * 
     * @param featureName
     *            Feature name
     * @param changeLog
     *            Source of the version number
     * @return Returns {@code true} if successful
     */
    public Boolean checkLicense(String featureName, IChangeLog changeLog)

    {
        // The mode is read once. It decides whether a config-check result is then replaced by a
        // real FlexLm checkout.
        int c = LicenseDialog.getMode();
        try
        {
            // The feature must be set here before checkoutLicense runs, because that method reads
            // this.feature and this.featureVersion.
            this.feature = featureName; // init with feature name when you
                                        // call this.
            String version = changeLog.currentVersion();

            try
            {
                // A null version raises an exception that reaches the outer catch, so the method
                // returns false without opening the dialog.
                this.featureVersion = version.substring(0, version
                        .lastIndexOf(""));

                // When the plugin requires a config check and allows no override, the result comes
                // from checkOmegaConfig, and a nonzero mode then replaces it with the
                // checkoutLicense result. For example, with mode 0 and a passing config check, the
                // method returns true without any FlexLm checkout.
                if (PluginManager.singleton().checkConfig()
                        && !PluginManager.singleton().overrideOK())
                {
                    System.out.println(stringTable[51]);
                    this.checkedOut = this.checkOmegaConfig();

                    if (c != 0)
                        checkedOut = this.checkoutLicense();
                }
                else
                    this.checkedOut = this.checkoutLicense();
            }

            catch (Exception ex)
            {
                // The rethrow sends any failure to the outer catch, which prints it and returns
                // false.
                throw ex;
            }

            if (this.checkedOut)
            {
                return true;
            }
            else
            {
                // After a failed checkout, a LicenseDialog panel that holds this manager is shown
                // in a modal dialog. setVisible blocks until the dialog closes, and the panel's
                // result becomes the return value.
                LicenseDialog dlg = new LicenseDialog(this);
                JDialog dialog = new JDialog(new JFrame(), true);

                dialog.add(dlg);
                // The title is table entry 44 followed by the feature name.
                dialog.setTitle(stringTable[44] + this.feature);
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);

                return dlg.getResult();

            }

        }

        catch (Exception e)
        {
            // Any exception, including one caused by a null changeLog, is printed and false is
            // returned with no dialog shown.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Checks out a floating flexLm license (for the name {@code this.feature}
     * and version {@code this.featureVersion})
     * 
     * @return {@code true} if the license checkout was successful; else
     *         {@code false}
     */
    public Boolean checkoutLicense()
    {
        try
        {

            try
            {
                // These checks throw a plain Exception, which the FlexlmException catches do not
                // match. It therefore reaches the outer Exception catch, which stores table entry
                // 22 followed by the table message and returns false. The null checks must run
                // before the length checks.
                if (this.feature == null)
                    throw new Exception(stringTable[30]);
            }
            catch (FlexlmException ex)
            {
                throw ex;
            }

            try
            {
                if (this.feature.length() == 0)
                    throw new Exception(stringTable[43]);
            }
            catch (FlexlmException ex)
            {
                throw ex;
            }

            try
            {
                if (this.featureVersion == null)
                    throw new Exception(stringTable[23]);
            }
            catch (FlexlmException ex)
            {
                throw ex;
            }

            try
            {
                if (this.featureVersion.length() == 0)
                    throw new Exception(stringTable[11]);
            }
            catch (FlexlmException ex)
            {
                throw ex;
            }

            // The specifier is built from the name and version that have just been validated.
            FeatureSpecifier specifier = new FeatureSpecifier(this.feature,
                    this.featureVersion);
            // Building the string also updates fileExists and may advance the LicenseDialog
            // counter, so every checkout attempt has these side effects.
            String licenseString = this.buildLicenseString();

            try
            {
                // An empty string, meaning no existing file and no attribute pair contributed, is
                // rejected before FlexLm is called.
                if (licenseString.length() == 0)
                    throw new Exception(stringTable[41]);
            }
            catch (FlexlmException ex)
            {
                throw ex;
            }

            // createVendorInfo terminates the JVM if the vendor info cannot be created.
            License testLicense = new License(specifier, licenseString,
                    LicenseManager.createVendorInfo(), null);

            System.out.println(stringTable[56] + licenseString);

            // Checks out with a count of 1. The boolean result becomes the stored checkout state.
            this.checkedOut = testLicense.checkout(1);

            System.out.println(stringTable[8]);

            // Logs the feature, the version reported by the license's specifier and the name of
            // the license source.
            System.out.println(stringTable[46] + this.feature
                    + stringTable[49]
                    + testLicense.getFeatureSpecifier().getVersion()
                    + stringTable[18]
                    + testLicense.getLicenseSource().getName());

            // The license is kept even when checkout returned false. If checkout throws, this line
            // is not reached, so getLicense keeps its previous value.
            this.license = testLicense;
            return this.checkedOut;
        }

        catch (FlexlmException fle)
        {
            // A FlexLm error is stored with the table entry 24 prefix and is not printed.
            this.errorMessage = stringTable[24] + fle.getMessage();
            return false;
        }

        catch (Exception e)
        {
            e.printStackTrace();
            // Any other error is printed and stored with the table entry 22 prefix.
            this.errorMessage = stringTable[22] + e.getMessage();
        }

        return false;
    }

    private boolean checkOmegaConfig()
    {
        try
        {
            System.out.println(stringTable[57]);

            // The server is installed as the current plugin's config service before its
            // checkConfig is asked, so the plugin and this check use the same server. Any failure,
            // including the lack of a current plugin, is logged and yields false.
            OmegaIoServer server = new OmegaIoServer();
            PluginManager.singleton().currentPlugin().setConfigService(server);
            return server.checkConfig();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Sixty slots filled once by the static block below. Every key, message and template in the
     * class is looked up here by index.
     */
    private static final String[] stringTable;
    static
    {
        // hashId is the next free slot in the array.
        String[] stringArray = new java.lang.String[60];
        int hashId = 0;
        String key = "";
        int keyLength = "".length();
        // The first entry of the first block has length 5. Each later length is read from the
        // character just before its entry.
        int hashLength = 5;
        int keyPos = -1;
        // two encoded blocks, each a sequence of length-prefixed entries
        decode: while (true)
        {
            // The first block uses base 80. The second block switches to base 10.
            int hashBase = 80;
            keyPos += 1;
            // The entry is the hashLength characters that follow the length character at keyPos.
            String hash = key.substring(keyPos, keyPos + hashLength);
            int hashPos = -1;
            while (true)
            {
                char[] chars = hash.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    // The mask cycles through seven values by index mod 7 and is combined with the
                    // block base. For example, index 8 gives 8 % 7 = 1, mask 38, so a first-block
                    // character is XORed with 80 ^ 38 = 118.
                    switch (index % 7)
                    {
                        case 0:
                            mask = 49;
                            break;
                        case 1:
                            mask = 38;
                            break;
                        case 2:
                            mask = 56;
                            break;
                        case 3:
                            mask = 53;
                            break;
                        case 4:
                            mask = 86;
                            break;
                        case 5:
                            mask = 36;
                            break;
                        default:
                            mask = 29;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (hashBase ^ mask));
                }
                // Each result is interned before it is stored.
                String decoded = new String(chars).intern();

                // hashPos is -1 while the first block is read and 0 while the second is read.
                switch (hashPos)
                {

                    case 0:
                        stringArray[hashId++] = decoded;
                        // Moves past the entry. If characters remain, the next length character is
                        // read.
                        if ((keyPos += hashLength) < keyLength)
                        {
                            hashLength = (int) key.charAt(keyPos);
                            break;
                        }
                        // At the end of the second block the table is published, instance and
                        // fileExists are left as null and false, and the loop exits.
                        stringTable = stringArray;
                        instance = null;
                        fileExists = false;
                        break decode;

                    default:
                        // A first-block entry is stored the same way, and the loop continues with
                        // the next first-block entry.
                        stringArray[hashId++] = decoded;
                        if ((keyPos += hashLength) < keyLength)
                        {
                            hashLength = (int) key.charAt(keyPos);
                            continue decode;
                        }
                        // At the end of the first block the state switches to the second block,
                        // with initial length 10 and position -1, so the next step reads from
                        // position 0.
                        key = "";
                        keyLength = "".length();
                        hashLength = 10;
                        keyPos = -1;
                        break;
                }

                // Every later entry in this inner loop belongs to the second block and uses base
                // 10.
                hashBase = 10;
                keyPos += 1;
                hash = key.substring(keyPos, keyPos + hashLength);
                hashPos = 0;
            }

        }

    }

    public String getUserName()
    {
        return this.userName;
    }

    /**
     * Set the value to be used for the user name
     * 
     * @param value
     *            - user name
     */
    public void setUserName(String value)
    {
        // Normalizing null here keeps the length checks in loadSettings and buildLicenseString
        // safe. The same rule holds for every setter below.
        if (value == null)
            value = "";
        this.userName = value;
    }

    public String getOrganization()
    {
        return this.organization;
    }

    /**
     * Set the value to be used for the organization
     * 
     * @param value
     *            - organization
     */
    public void setOrganization(String value)
    {
        if (value == null)
            value = "";
        this.organization = value;
    }

    public String getProject()
    {
        return this.project;
    }

    /**
     * Set the value to be used for the project id
     * 
     * @param value
     *            - project id
     */
    public void setProject(String value)
    {
        if (value == null)
            value = "";
        this.project = value;
    }

    public String getRegion()
    {
        return this.region;
    }

    /**
     * Set the value to be used for the region attribute
     * 
     * @param value
     *            - region
     */
    public void setRegion(String value)
    {
        if (value == null)
            value = "";
        this.region = value;
    }

    public String getContact()
    {
        return this.contact;
    }

    /**
     * Set the value to be used for the contact attribute
     * 
     * @param value
     *            - contact
     */
    public void setContact(String value)
    {
        if (value == null)
            value = "";
        this.contact = value;
    }

    public String getEmail()
    {
        return this.email;
    }

    /**
     * Set the value for the email attribute
     * 
     * @param value
     *            - email
     */
    public void setEmail(String value)
    {
        if (value == null)
            value = "";
        this.email = value;
    }

    public String getLicensePath()
    {
        return licensePath;
    }

    /**
     * Set the value used for a path to the FlexLm license file
     * 
     * @param value
     *            - path to license file
     */
    public void setLicensePath(String value)
    {
        if (value == null)
            value = "";
        licensePath = value;
    }

    /**
     * Builds the license string from the license path and the contact
     * attributes.
     * 
     * @return the license string
     */
    public String buildLicenseString()
    {
        // The counter is read at the start and controls two shortcuts below. It may be incremented
        // at the end.
        int c = LicenseDialog.getCounter();
        String licenseString = "";

        fileCheck:
        {
            // For an empty path, fileExists is set to false. With a nonzero counter the existence
            // test is skipped, while a zero counter still runs the test on the empty path.
            if (this.licensePath.length() == 0)
            {
                fileExists = false;
                if (c != 0)
                    break fileCheck;
            }
            File f = new File(licensePath);
            fileExists = f.exists();
        }

        // The path contributes to the string only when the file exists at that moment.
        if (fileExists)
            licenseString += this.licensePath;

        if (licenseString.length() > 0 && !licenseString.endsWith(""))
            licenseString += "";

        build:
        {
            // A feature equal to table entry 0, ignoring case, also adds the site/department,
            // title/address and zip/country pairs.
            if (this.feature.equalsIgnoreCase(stringTable[0]))
            {
                // Each pair (a, b) follows one rule. If a is empty and b is present, a
                // one-argument template formats b (entry 29 here, entry 6 elsewhere). If both are
                // present, a two-argument template formats a then b (entry 15 here, entry 9
                // elsewhere). If b is empty, nothing is added.
                if (this.siteName.length() == 0 && this.department.length() > 0)
                {
                    licenseString += String.format(stringTable[29],
                            this.department);
                }

                if (this.siteName.length() > 0 && this.department.length() > 0)
                    licenseString += String.format(stringTable[15], this.siteName,
                            this.department);

                if (licenseString.length() > 0 && !licenseString.endsWith(""))
                    licenseString += "";

                if (this.title.length() == 0 && this.address.length() > 0)
                {
                    licenseString += String.format(stringTable[6], this.address);
                }
                if (this.title.length() > 0 && this.address.length() > 0)
                    licenseString += String.format(stringTable[9], this.title,
                            this.address);

                if (licenseString.length() > 0 && !licenseString.endsWith(""))
                    licenseString += "";

                // If zip is empty and country is present, the country is added, and then the block
                // is left either by the counter check or by the else below. If both are present, a
                // nonzero counter leaves the block and a zero counter continues. Every other case
                // leaves. So for this feature the common pairs follow only when zip and country
                // are both set and the counter is zero.
                if (this.zipCode.length() == 0 && this.country.length() > 0)
                {
                    licenseString += String.format(stringTable[6], this.country);
                    if (c != 0)
                        break build;
                }
                if (this.zipCode.length() > 0 && this.country.length() > 0)
                {
                    licenseString += String.format(stringTable[9], this.zipCode,
                            this.country);
                    if (c != 0)
                        break build;
                }
                else
                    break build;

            }

            // These common pairs are always added for other features. For example, an empty
            // userName with organization "X" appends String.format(stringTable[6], "X"), and if
            // both are empty nothing is added.
            if (this.userName.length() == 0 && this.organization.length() > 0)
            {
                licenseString += String.format(stringTable[6], this.organization);
            }

            if (this.userName.length() > 0 && this.organization.length() > 0)
                licenseString += String.format(stringTable[9], this.userName,
                        this.organization);

            if (licenseString.length() > 0 && !licenseString.endsWith(""))
                licenseString += "";

            if (this.project.length() == 0 && this.contact.length() > 0)
            {
                licenseString += String.format(stringTable[6], this.contact);
            }
            if (this.project.length() > 0 && this.contact.length() > 0)
            {
                licenseString += String.format(stringTable[9], this.project,
                        this.contact);
            }

            if (licenseString.length() > 0 && !licenseString.endsWith(""))
                licenseString += "";

            if (this.region.length() == 0 && this.email.length() > 0)
            {
                licenseString += String.format(stringTable[6], this.email);
            }
            if (this.region.length() > 0 && this.email.length() > 0)
            {
                licenseString += String.format(stringTable[9], this.region,
                        this.email);
            }
        }

        // The counter advances only while RefractionProject.getArguments returns null. The
        // constructor installs a non-null array when the dialog mode is nonzero.
        if (RefractionProject.getArguments() == null)
        {
            c++;
            LicenseDialog.setCounter(c);
        }

        return licenseString;
    }

    /**
     * Set the department name attribute
     * 
     * @param value
     *            - Department Name
     */
    public void setDepartment(String value)
    {
        if (value == null)
            value = "";
        this.department = value;
    }

    /**
     * Set the site name attribute
     * 
     * @param value
     *            - Site Name
     */
    public void setSiteName(String value)
    {
        if (value == null)
            value = "";
        this.siteName = value;
    }

    /**
     * set the address attribute
     * 
     * @param value
     *            - address
     */
    public void setAddress(String value)
    {
        if (value == null)
            value = "";
        this.address = value;
    }

    /**
     * set the title attribute
     * 
     * @param value
     *            - title
     */
    public void setTitle(String value)
    {
        if (value == null)
            value = "";
        this.title = value;
    }

    /**
     * set the country attribute
     * 
     * @param value
     *            - country
     */
    public void setCountry(String value)
    {
        if (value == null)
            value = "";
        this.country = value;
    }

    /**
     * set the zip code attribute
     * 
     * @param value
     *            - zip code
     */
    public void setZipCode(String value)
    {
        if (value == null)
            value = "";
        this.zipCode = value;
    }

    public String getSiteName()
    {
        return this.siteName;
    }

    public String getDepartment()
    {
        return this.department;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getAddress()
    {
        return this.address;
    }

    public String getZipCode()
    {
        return this.zipCode;
    }

    public String getCountry()
    {
        return this.country;
    }

    /**
     * Returns null until checkoutLicense first reaches the point where it stores a license,
     * whether or not that checkout succeeded.
     */
    public License getLicense()
    {
        return this.license;
    }

    public boolean getCheckedOut()
    {
        // Reflects the latest checkLicense or checkoutLicense result, which is false before any
        // attempt.
        return this.checkedOut;
    }

}
