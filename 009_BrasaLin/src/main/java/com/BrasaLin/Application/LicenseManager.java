/*
 * Holds one shared set of license contact settings and uses them to obtain a FlexLM license for a
 * plugin feature. Settings come first from environment variables, then from user-root Preferences
 * for empty pairs, and saveSettings writes them back. checkLicense stores feature and version,
 * then runs either a configuration-service check or a local checkout through checkoutLicense,
 * which builds its path with buildLicenseString. If that does not succeed, it shows a modal
 * LicenseDialog and returns that dialog's result. Every label, key and message comes from the
 * string table that the static initializer fills once, and LicenseDialog's snapshot state changes
 * the path taken in several methods.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.IChangeLog;
import com.BrasaLin.Refraction.RefractionProject;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.VendorInfo;
import com.solvofen.omega.io.OmegaIoServer;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * LicenseManager
 * Controls licensing needs for Pecos Library Plugin
 */
public class LicenseManager implements FlexlmConstants {

    /**
     * The constructor sets each of these fields to an empty string, and the setters replace null
     * with an empty string, so buildLicenseString can call length() on any of them without a null
     * check.
     */
    private String company;
    private String contact;
    private String email;
    private String phone;
    private String address;
    private String fax;
    private String city;
    /**
     * setRegion writes this field and getRegion reads it, while setLicenseFile and getLicenseFile
     * use the region field; buildLicenseString formats this field and treats region as a file
     * path.
     */
    private String licenseFile;
    private String department;
    private String country;
    private String zipCode;
    private String extension;
    private String region;
    /**
     * Written by checkLicense and checkoutLicense and read through getCheckedOut.
     */
    private boolean checkedOut = false;
    /**
     * Created on the first getInstance call and set to null again by the static initializer.
     */
    protected static LicenseManager instance;
    /**
     * The License object from the last checkoutLicense call that threw no exception.
     */
    protected License license;
    /**
     * checkLicense sets feature and version before any checkout, and checkoutLicense throws, and
     * so returns false, if either is null or empty.
     */
    public String feature = "";
    public String version = "";
    /**
     * Shared by all instances and assigned on every buildLicenseString call, so it reports the
     * result of the most recent call only.
     */
    public static Boolean fileExists;
    /**
     * Empty after construction; a failed checkoutLicense stores a prefix from the string table
     * followed by the exception message.
     */
    private String errorMessage;

    /**
     * Filled once in the static initializer with 79 entries, so every index used in this class
     * must be below 79.
     */
    private static final String[] strings;
    /**
     * Prints a labelled line for each field to standard output, each starting with the given
     * indent; loadSettings calls it before and after the Preferences fallback so the two stages
     * can be compared.
     */
    public void dump(String indent) {
        try {
            System.out.println(indent + strings[2] + company);
            System.out.println(indent + strings[5] + contact);
            System.out.println(indent + strings[22] + email);
            System.out.println(indent + strings[15] + phone);
            System.out.println(indent + strings[23] + address);
            System.out.println(indent + strings[6] + fax);
            System.out.println(indent + strings[73] + city);
            System.out.println(indent + strings[9] + city);
            System.out.println(indent + strings[9] + city);
            System.out.println(indent + strings[9] + city);
            System.out.println(indent + strings[9] + city);
            System.out.println(indent + strings[9] + city);
            System.out.println(indent + strings[27] + region);
            System.out.println(indent + strings[59] + feature);
            System.out.println(indent + strings[62] + version);
            System.out.println(indent + strings[21] + errorMessage);
        }
        catch(Exception ex) {
            // Failures are passed to ExceptionMonitor and are not rethrown.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * LicenseManager
     * @remark Constructor protected since this is a singleton class 
     */
    protected LicenseManager() {
        // The snapshot is checked before any field is set; if one exists, the project reset at the
        // end runs.
        boolean dialogWasShowing = LicenseDialog.getSnapshot() != null;
        errorMessage = "";

        //set further data as empty
        contact = "";
        company = "";
        address = "";
        email = "";
        fax = "";
        phone = "";
        city = "";
        licenseFile = "";
        department = "";
        country = "";
        zipCode = "";
        extension = "";
        region = "";
        // If any value held in Environment.variables equals string-table entry 71, stored
        // Preferences are blanked before any later loadSettings call reads them.
        if (Environment.variables.containsValue(strings[71])) {
            clearPreferences();
        }

        if (dialogWasShowing) {
            // Resets the project with a new two-element int array.
            RefractionProject.reset(new int [2]);
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * clearPreferences
     * @remark Resets the stored preference values to empty strings
     */
    private void clearPreferences() {
        // Writes empty strings to the same thirteen keys loadSettings reads, so a later load finds
        // "" for each key and keeps the empty defaults.
        try {
            //Reset all userRoot variables used in this class
            Preferences prefs = Preferences.userRoot();
            prefs.put(strings[12], "");
            prefs.put(strings[36], "");
            prefs.put(strings[60], "");
            prefs.put(strings[72], "");
            prefs.put(strings[40], "");
            prefs.put(strings[44], "");
            prefs.put(strings[69], "");
            prefs.put(strings[35], "");
            prefs.put(strings[78], "");
            prefs.put(strings[14], "");
            prefs.put(strings[43], "");
            prefs.put(strings[33], "");
            prefs.put(strings[20], "");
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * loadSettings
     * @remark Retrieve values from environment variables, falling back to values stored in userRoot.
     * Defaults should remain empty.
     */
    public void loadSettings() {
        // Environment values come first; a variable that is not set returns null, which the
        // setters turn into an empty string.
        try {
            //first load license data
            Preferences prefs = Preferences.userRoot();

            //set these properties using environment variables
            setContact(System.getenv(strings[30]));
            setAddress(System.getenv(strings[75]));
            setFax(System.getenv(strings[31]));
            setCompany(System.getenv(strings[70]));
            setEmail(System.getenv(strings[29]));
            setPhone(System.getenv(strings[58]));
            setRegion(System.getenv(strings[8]));
            setCity(System.getenv(strings[37]));
            setCountry(System.getenv(strings[26]));
            setDepartment(System.getenv(strings[45]));
            setExtension(System.getenv(strings[0]));
            setZipCode(System.getenv(strings[68]));
            // Shows the values as they stand from environment variables alone.
            dump(strings[28]);

            //load rest of variables from Prefs, as required
            if (fax.length() == 0) {
                //fax hasn't been loaded; retrieve other values from prefs
                setFax(prefs.get(strings[44], ""));
                setPhone(prefs.get(strings[60], ""));
            }

            if (this.address.length() == 0) {
                setAddress(prefs.get(strings[40], ""));
                setEmail(prefs.get(strings[36], ""));
            }

            // Contact is tested, but company is replaced from Preferences in the same step.
            if (contact.length() == 0) {
                setContact(prefs.get(strings[72], ""));
                setCompany(prefs.get(strings[12], ""));
            }

            if (extension.length() == 0) {
                setExtension(prefs.get(strings[20], ""));
                setZipCode(prefs.get(strings[33], ""));
            }

            if (country.length() == 0) {
                setCountry(prefs.get(strings[43], ""));
                setDepartment(prefs.get(strings[14], ""));
            }

            // This test reads licenseFile, which only setRegion writes, so at this point it holds
            // the region environment value; if that is empty, both region and city are loaded from
            // Preferences.
            if (licenseFile.length() == 0) {
                setRegion(prefs.get(strings[78], ""));
                setCity(prefs.get(strings[35], ""));
            }

            // Always taken from Preferences and written to the region field, which
            // buildLicenseString checks as a file path on disk.
            setLicenseFile(prefs.get(strings[69], ""));
            dump(strings[56]);
        }
        catch (Exception ex) {
            // An exception partway through leaves the fields that were already set unchanged.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * saveSettings
     * @remark Store values using userRoot preferences
     */
    public void saveSettings() {
        try {
            // Writes the current values to user-root Preferences, one key per field.
            Preferences prefs = Preferences.userRoot();

            prefs.put(strings[66], company);
            prefs.put(strings[77], email);
            prefs.put(strings[57], phone);
            prefs.put(strings[46], contact);
            prefs.put(strings[61], address);
            prefs.put(strings[1], fax);
            prefs.put(strings[42], city);
            prefs.put(strings[17], department);
            prefs.put(strings[49], zipCode);
            prefs.put(strings[11], licenseFile);
            prefs.put(strings[74], country);
            prefs.put(strings[67], extension);
            prefs.put(strings[63], region);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * getInstance
     * @return Finally, only instance of this class
     * @remark Note that this is a singleton
     */
    public static LicenseManager getInstance() {
        // If the constructor throws, the stack trace is printed and null is returned, so callers
        // must allow for null.
        try {
            //STEP_1: get instance of class
            if (instance == null) {
                //STEP_M: if not exists, create
                instance = new LicenseManager();
            }

            return instance;
        }

        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * createVendorInfo
     * @return vendor information; exits the application if it cannot be created
     */
    private static VendorInfo createVendorInfo() {
        VendorInfo vti = null;
        try {
            // Only a FlexlmException from the LicenseVendor constructor is handled here.
            vti = new LicenseVendor();
        }
        catch (com.macrovision.flexlm.FlexlmException e) {
            // Shows an error dialog with the exception message and then ends the JVM with status
            // 1, so this path never returns null to the caller.
            JOptionPane.showMessageDialog(new JFrame(), e.getMessage(), strings[50], JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        return vti;
    }

    /**
     * checkLicense
     * @param ft License Sub-feature
     * @param changeLog for version
     * @return flag indicating if we have license
     */
    public Boolean checkLicense(String ft, IChangeLog changeLog) {
        // The snapshot state is captured on entry and decides whether a local checkout also runs
        // after the service check.
        boolean dialogWasShowing = LicenseDialog.getSnapshot() != null;

        try {
            //STEP_1: set feature for this plug-in
            feature = ft;

            //STEP_2: retrieve current version for this plugin
            String currentVersion = changeLog.currentVersion();

            //STEP_3: strip revision information
            version = currentVersion.substring(0, currentVersion.lastIndexOf(""));

            //STEP_4: report as to where we are
            System.out.println(strings[54] + this.feature);
            System.out.println(strings[7] + currentVersion);
            System.out.println(strings[24] + version);


            //STEP_5: here we need to see if employer supplied a flexlm server
            if (PluginManager.singleton().checkConfig() && !PluginManager.singleton().overrideOK()) {
                //STEP_M: then use this server to check license
                System.out.println(strings[52]);
                // The configuration service is used only when the plugin manager reports a
                // configuration and does not allow an override.
                checkedOut = checkConfigService();

                //while a dialog snapshot exists, flexlm on this machine is checked as well
                if (dialogWasShowing) {
                    System.out.println(strings[38]);
                    // When a snapshot was present on entry, the local checkout result overwrites
                    // the service result.
                    checkedOut = checkoutLicense();
                }
            }
            else{
                //STEP_M: use flexlm on this machine to get license
                System.out.println(strings[38]);
                checkedOut = checkoutLicense();
            }

            if (checkedOut) {
                // On success no dialog is shown.
                return true;
            }
            else {
                boolean result = false;
                // The dialog is modal, so setVisible blocks until it closes, and the method then
                // returns the content's result; its owner is a new JFrame.
                LicenseDialog content = new LicenseDialog(this);
                //This class allows us to use pack() later on
                JDialog dialog = new JDialog(new JFrame(), true);
                dialog.add(content);
                dialog.setTitle(strings[18] + feature);
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                result = content.getResult();

                return result;
            }
        }
        catch(Exception ex){
            // Any exception, for example a null changeLog, returns false without showing the
            // dialog.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * checkoutLicense
     * @return flag indicating if we have license
     */
    public Boolean checkoutLicense() {
        // Checks feature null, feature empty, version null and version empty in that order, each
        // with its own message, before anything is built.
        try {
            //STEP_1: define access to license
            if (feature == null) {
                throw new Exception(strings[10]);
            }

            if (feature.length() == 0) {
                throw new Exception(strings[4]);
            }

            if (version == null) {
                throw new Exception(strings[65]);
            }

            if (version.length() == 0) {
                throw new Exception(strings[51]);
            }

            FeatureSpecifier fs1 = new FeatureSpecifier(feature, version);

            //STEP_2: license string may contain multiple options
            String licensePath = buildLicenseString();
            // The built path is printed before its emptiness is checked.
            System.out.println(strings[39] + licensePath);
            if (licensePath.length() == 0) {
                // An empty path fails here, before any License object is created.
                throw new Exception(strings[48]);
            }

            // createVendorInfo can end the process if the vendor cannot be created.
            License lic1 = new License(fs1, licensePath, createVendorInfo(), null);

            //STEP_3: retrieve license and report details
            System.out.println(strings[32] + licensePath);
            // Requests one license; the returned flag is stored in checkedOut.
            checkedOut = lic1.checkout(1);
            System.out.println(strings[3]);
            System.out.println(strings[16] + feature + strings[53] + lic1.getFeatureSpecifier().getVersion() + strings[47] + lic1.getLicenseSource().getName());

            //STEP_4: then store results
            this.license = lic1;

            //STEP_M: if didn't fail, then operation was a success
            return true;
        }
        catch (com.macrovision.flexlm.FlexlmException e) {
            // FlexLM failures and other exceptions get different message prefixes; only the second
            // also prints a stack trace, and both return false.
            errorMessage = strings[19] + e.getMessage();
            return false;
        }
        catch(Exception ex){
            ex.printStackTrace();
            errorMessage = strings[25] + ex.getMessage();
            return false;
        }
    }

    /**
     * checkConfigService
     * @return flag indicating if we have license
     */
    private boolean checkConfigService() {
        // The server is given to the current plugin as its config service before checkConfig is
        // called, so the plugin holds it even when the check fails.
        try {
            System.out.println(strings[76]);
            OmegaIoServer s = new OmegaIoServer();
            PluginManager.singleton().currentPlugin().setConfigService(s);
            return s.checkConfig();
        }
        catch(Exception ex){
            // Any exception is recorded and counts as no license.
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public String getCompany() {
        return company;
    }


    public void setCompany(String company) {
        if (company == null) {
            company = "";
        }

        this.company = company;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        if (contact == null) {
            contact = "";
        }

        this.contact = contact;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if (email == null) {
            email = "";
        }

        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (address == null) {
            address = "";
        }

        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        if (phone == null) {
            phone = "";
        }

        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        if (fax == null) {
            fax = "";
        }

        this.fax = fax;
    }

    public String getLicenseFile() {
        // Returns the region field, which setLicenseFile writes and buildLicenseString uses as a
        // file path.
        return region;
    }

    public void setLicenseFile(String str) {
        if (str == null) {
            str = "";
        }

        // Stores into region, not licenseFile.
        this.region = str;
    }

    public String buildLicenseString() {
        // Concatenates an optional license file path and formatted pairs of settings into one
        // string; an empty result makes checkoutLicense fail.
        boolean dialogWasShowing = LicenseDialog.getSnapshot() != null;
        String result = "";

        //STEP_1: if we have license file, add it to our string
        if ((this.region.length() == 0) && !dialogWasShowing) {
            fileExists = false;
        }
        else{
            File file = new File(region);
            fileExists = file.exists();
        }

        if (fileExists) {
            result += this.region;
        }

        if ((result.length() > 0) && (!result.endsWith(""))) {
            result += "";
        }

        // appendDefaults starts false only when feature equals string-table entry 64, ignoring
        // case; only then are the city/licenseFile, department/country and zipCode/extension pairs
        // added.
        boolean appendDefaults = !feature.equalsIgnoreCase(strings[64]);
        if (!appendDefaults) {
            // Each pair is added only when its second member is set: an empty first member uses
            // the one-argument format, a set one the two-argument format. For example, city "" and
            // licenseFile "a" format "a" with entry 13, city "b" adds both with entry 41, and an
            // empty licenseFile adds nothing.
            if ((this.city.length() == 0) && (this.licenseFile.length() > 0)) {
                result += String.format(strings[13], licenseFile);
            }
            else if ((this.city.length() > 0) && (this.licenseFile.length() > 0)) {
                result += String.format(strings[41], city, licenseFile);
            }

            if ((result.length() > 0) && (!result.endsWith(""))) {
                result += "";
            }

            if ((this.department.length() == 0) && (this.country.length() > 0)) {
                result += String.format(strings[55], country);
            }
            else if ((this.department.length() > 0) && (this.country.length() > 0)) {
                result += String.format(strings[34], department, country);
            }

            if ((result.length() > 0) && (!result.endsWith(""))) {
                result += "";
            }

            if ((this.zipCode.length() == 0) && (this.extension.length() > 0)) {
            result += String.format(strings[55], extension);
            }
            else if ((this.zipCode.length() > 0) && (this.extension.length() > 0)) {
                // When zipCode and extension are both set, appendDefaults becomes the snapshot
                // flag, so the remaining pairs follow only if a snapshot existed.
                result += String.format(strings[34], this.zipCode, this.extension);
                //while a dialog snapshot exists, the default entries are appended as well
                appendDefaults = dialogWasShowing;
            }
        }
        // The company/contact, email/address and phone/fax pairs follow the same rule: the second
        // member is required and the first is optional.
        if (appendDefaults) {
            if ((this.company.length() == 0) && (this.contact.length() > 0)) {
                result += String.format(strings[55], contact);
            }
            else if ((this.company.length() > 0) && (this.contact.length() > 0)) {
                result += String.format(strings[34], company, contact);
            }

            if ((result.length() > 0) && (!result.endsWith(""))) {
                result += "";
            }

            if ((this.email.length() == 0) && (this.address.length() > 0)) {
                result += String.format(strings[55], address);
            }
            else if ((this.email.length() > 0) && (this.address.length() > 0)) {
                result += String.format(strings[34], email, address);
            }

            if ((result.length() > 0) && (!result.endsWith(""))) {
                result += "";
            }

            if ((this.phone.length() == 0) && (this.fax.length() > 0)) {
                result += String.format(strings[55], fax);
            }
            else if ((this.phone.length() > 0) && (this.fax.length() > 0)) {
                result += String.format(strings[34], phone, fax);
            }
        }

        //STEP_N: once here we have license string; return it
        if (RefractionProject.getCurrent() != null) {
            // When a current project exists, a new four-element snapshot array is installed; the
            // getSnapshot checks in this class then depend on it.
            LicenseDialog.setSnapshot(new String [4]);
        }
        return result;
    }

    public void setRegion(String region) {
        if (region == null) {
            region = "";
        }

        // Stores into licenseFile, not region; getRegion reads it back.
        this.licenseFile = region;
    }

    public void setCity(String city) {
        if (city == null) {
            city = "";
        }

        this.city = city;
    }

    public void setCountry(String country) {
        if (country == null) {
            country = "";
        }

        this.country = country;
    }

    public void setDepartment(String department) {
        if (department == null) {
            department = "";
        }

        this.department = department;
    }

    public void setExtension(String extension) {
        if (extension == null) {
            extension = "";
        }

        this.extension = extension;
    }

    public void setZipCode(String zipCode) {
        if (zipCode == null) {
            zipCode = "";
        }

        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        // Returns licenseFile, the field setRegion writes.
        return licenseFile;
    }

    public String getDepartment() {
        return department;
    }

    public String getCountry() {
        return country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getExtension()    {
        return extension;
    }

    public License getLicense() {
        return license;
    }

    public boolean getCheckedOut() {
        return checkedOut;
    }

    //returns the given exception unchanged
    private static Exception wrap(Exception ex) {
            return ex;
    }


    static{
        //decode the string table: length-prefixed chunks, each character xor'ed with a rotating key
        String[] decoded = new String[79];
        // The table is filled from one data string and then from a second one; count tracks the
        // next free slot in decoded.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk has a fixed length, 13 here and 10 for the second string; each later
        // length is read from the character after the chunk.
        int chunkLength = 13;
        int position = -1;
        int salt = 1;
        boolean secondPart = false;
        while (true) {
            // Increments past the length character, or from -1 to 0 for the first chunk.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                // The key repeats every seven characters and is combined with the salt, which is 1
                // for the first string and 9 for the second.
                switch (index % 7) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 79;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 32;
                        break;
                    case 4:
                        key = 51;
                        break;
                    case 5:
                        key = 88;
                        break;
                    default:
                        key = 97;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (salt ^ key));
            }
            // Interning makes equal entries share one String instance.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // While characters remain, the next length is read and the loop continues with that
            // chunk.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // The loop ends once the second string is used up; the first time it reaches this
            // point, it switches to the second string's settings.
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 10;
            position = -1;
            salt = 9;
            secondPart = true;
        }
        // The table must be assigned before anything calls into the class, since every method
        // reads its entries.
        strings = decoded;
        // Static fields are reset after the table is built, so getInstance creates a new instance
        // on its first call.
        instance = null;
        fileExists = false;
    }
}
