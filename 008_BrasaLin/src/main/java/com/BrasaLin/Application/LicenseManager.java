/*
 * Holds one shared set of license-source settings (license file, primary, secondary and fallback
 * server host and port, and product, vendor and server name and version pairs) and uses them to
 * check out a flexlm feature. Settings start empty, are filled by loadPreferences from environment
 * variables and then the user Preferences root, and are written back by savePreferences. validate
 * records the feature name and version, then either runs the plugin configuration check or calls
 * checkoutLicense, which joins the settings into one source string through buildFeatureString. If
 * the check-out flag is still false, a modal LicensePanel lets the user change the settings, and
 * its result is returned. The static instance, the static fileExists flag and the project arrays
 * held by LicensePanel and RefractionProject are shared across these calls.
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

public class LicenseManager implements FlexlmConstants
{
	//product info
	private String productName;
	private String productVersion;

	//vendor info
	private String vendorName;
	private String vendorVersion;

	//server info
	private String serverName;
	private String serverVersion;

	//port
	private String port;

	//main server
	private String hostName;

	//secondary server
	private String secondaryHost;
	private String secondaryPort;

	//fall-back server
	private String fallbackHost;
	private String fallbackPort;

	//license file
	private String licenseFile;

	/**
	 * Result of the last check-out attempt: set by checkoutLicense and by the plugin configuration
	 * path in validate, and read back by isCheckedOut.
	 */
	private boolean checkedOut;

	/**
	 * Lazily created singleton that getInstance returns; the static initializer resets it to null.
	 */
	protected static LicenseManager instance;
	/**
	 * License object from the last check-out that reached the end of checkoutLicense; it stays
	 * null until then.
	 */
	protected License license;

	/**
	 * Public so other code can read the feature that validate last recorded; checkoutLicense
	 * rejects it when null or empty.
	 */
	public String featureName;
	public String featureVersion;
	/**
	 * Written by buildFeatureString on each call and read by it right away to decide whether the
	 * license file path goes into the source string.
	 */
	public static Boolean fileExists;

	/**
	 * Message of the last exception caught in checkoutLicense, including its own null and empty
	 * checks; it is never cleared on success.
	 */
	private String errorMessage;

	/**
	 * Text referenced only by index in this class, used as preference keys, environment variable
	 * names, messages and format patterns; the static initializer fills it once and also resets
	 * instance and fileExists.
	 */
	private static final String[] lookupStrings;
	static {
		//decode the packed lookup strings
		String[] decoded = new String[58];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\f';
		int offset = -1;
		decode: while (true) {
			int seed = 90;
			offset++;
			String part = packed.substring(offset, offset + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int key;
					switch (pos % 7) {
						case 0:
							key = 58;
							break;
						case 1:
							key = 28;
							break;
						case 2:
							key = 38;
							break;
						case 3:
							key = 116;
							break;
						case 4:
							key = 33;
							break;
						case 5:
							key = 83;
							break;
						default:
							key = 61;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (seed ^ key));
				}
				String value = new String(chars).intern();
				switch (stage) {
					case 0:
						decoded[count++] = value;
						if ((offset += partLength) < packedLength) {
							partLength = packed.charAt(offset);
							break;
						}
						break decode;
					default:
						decoded[count++] = value;
						if ((offset += partLength) < packedLength) {
							partLength = packed.charAt(offset);
							continue decode;
						}
						packed = "";
						packedLength = "".length();
						partLength = '\t';
						offset = -1;
						break;
				}
				seed = 111;
				offset++;
				part = packed.substring(offset, offset + partLength);
				stage = 0;
			}
		}
		lookupStrings = decoded;
		instance = null;
		fileExists = false;
	}

	/**
	 * Protected so callers go through getInstance; every setting starts as "" so the length()
	 * checks elsewhere never see null.
	 */
	protected LicenseManager() {
		RefractionProject[] projects = LicensePanel.getProjects();

		//initialize locals
		this.checkedOut = false;
		this.featureName = "";
		this.featureVersion = "";
		this.errorMessage = "";
		this.setProductVersion("");
		this.setProductName("");
		this.setVendorVersion("");
		this.setVendorName("");
		this.setServerVersion("");
		this.setServerName("");
		this.setPort("");
		this.setHostName("");
		this.setSecondaryHost("");
		this.setSecondaryPort("");
		this.setFallbackHost("");
		this.setFallbackPort("");
		this.setLicenseFile("");

		//remove pre-existing preferences
		if (Environment.e.containsValue(lookupStrings[33]))
			this.clearPreferences();

		// When LicensePanel reports no projects, RefractionProject receives a new two-element
		// array whose slots are null.
		if (projects == null) {
			RefractionProject.setProjects(new RefractionProject[2]);
		}
	}

	public String getErrorMessage()
	{
		return this.errorMessage;
	}

	/**
	 * Overwrites thirteen keys in the user root node with ""; any failure is handed to
	 * ExceptionMonitor rather than thrown.
	 */
	private void clearPreferences()
	{
		try {
			//get reference to root node
			Preferences node = Preferences.userRoot();

			node.put(lookupStrings[5], "");
			node.put(lookupStrings[6], "");
			node.put(lookupStrings[31], "");
			node.put(lookupStrings[13], "");
			node.put(lookupStrings[28], "");
			node.put(lookupStrings[44], "");
			node.put(lookupStrings[38], "");
			node.put(lookupStrings[24], "");
			node.put(lookupStrings[25], "");
			node.put(lookupStrings[19], "");
			node.put(lookupStrings[51], "");
			node.put(lookupStrings[2], "");
			node.put(lookupStrings[30], "");

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Environment variables are read first; each setter turns an unset variable (null) into "".
	 * Each group then falls back to stored preferences only when the field it tests is empty.
	 */
	public void loadPreferences()
	{
		try {
			//get reference to root node
			Preferences p = Preferences.userRoot();

			//request environment variables first (they take precedence over stored preferences)
			try {
				this.setProductVersion(System.getenv(lookupStrings[53]));
				this.setVendorVersion(System.getenv(lookupStrings[12]));
				this.setServerVersion(System.getenv(lookupStrings[29]));
				this.setProductName(System.getenv(lookupStrings[49]));
				this.setVendorName(System.getenv(lookupStrings[52]));
				this.setServerName(System.getenv(lookupStrings[43]));
				this.setHostName(System.getenv(lookupStrings[14]));
				this.setPort(System.getenv(lookupStrings[0]));
				this.setSecondaryPort(System.getenv(lookupStrings[15]));
				this.setSecondaryHost(System.getenv(lookupStrings[48]));
				this.setFallbackPort(System.getenv(lookupStrings[41]));
				this.setFallbackHost(System.getenv(lookupStrings[10]));

				//use stored variables if not set in the environment
				if (this.serverVersion.length() == 0) {
					this.setServerVersion(p.get(lookupStrings[44], ""));
					this.setServerName(p.get(lookupStrings[31], ""));
				}
			} catch (Exception ex) {
			    // Rethrowing sends the exception to the outer catch, so a failure in one group
			    // skips every later group and the license file read.
			    throw unwrap(ex);
			}
			try {
				if (this.vendorVersion.length() == 0) {
					this.setVendorVersion(p.get(lookupStrings[28], ""));
					this.setVendorName(p.get(lookupStrings[6], ""));
				}
			} catch (Exception ex) {
			    throw unwrap(ex);
			}

			try {
				if (this.productVersion.length() == 0) {
					this.setProductVersion(p.get(lookupStrings[13], ""));
					this.setProductName(p.get(lookupStrings[5], ""));
				}
			} catch (Exception ex) {
			    throw unwrap(ex);
			}
			
			try {
				if (this.fallbackPort.length() == 0) {
					this.setFallbackPort(p.get(lookupStrings[30], ""));
					this.setFallbackHost(p.get(lookupStrings[2], ""));
				}
			} catch (Exception ex) {
			    throw unwrap(ex);
			}

			try {
				if (this.secondaryPort.length() == 0) {
					this.setSecondaryPort(p.get(lookupStrings[51], ""));
					this.setSecondaryHost(p.get(lookupStrings[19], ""));
				}
			} catch (Exception ex) {
			    throw unwrap(ex);
			}
			
			try {
				if (this.hostName.length() == 0) {
					this.setHostName(p.get(lookupStrings[25], ""));
					this.setPort(p.get(lookupStrings[24], ""));
				}
			} catch (Exception ex) {
			    throw unwrap(ex);
			}

			//license file
			this.setLicenseFile(p.get(lookupStrings[38], ""));

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * All thirteen fields are non-null because their setters map null to "", which Preferences.put
	 * requires of its value.
	 */
	public void savePreferences()
	{
		try {
			//get reference to root node
			Preferences p = Preferences.userRoot();

			p.put(lookupStrings[18], this.productName);
			p.put(lookupStrings[32], this.vendorName);
			p.put(lookupStrings[11], this.serverName);
			p.put(lookupStrings[57], this.productVersion);
			p.put(lookupStrings[22], this.vendorVersion);
			p.put(lookupStrings[9], this.serverVersion);
			p.put(lookupStrings[34], this.port);
			p.put(lookupStrings[21], this.secondaryHost);
			p.put(lookupStrings[37], this.fallbackHost);
			p.put(lookupStrings[17], this.hostName);
			p.put(lookupStrings[4], this.secondaryPort);
			p.put(lookupStrings[23], this.fallbackPort);
			p.put(lookupStrings[40], this.licenseFile);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The first call builds the instance; if the constructor throws, the stack trace is printed
	 * and null is returned, and the next call tries again.
	 */
	public static LicenseManager getInstance()
	{
		try {
			if (instance == null)
				instance = new LicenseManager();
			return instance;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * On a FlexlmException this shows an error dialog and ends the process with status 1, so a
	 * caller only ever gets the constructed LicenseVendorInfo back.
	 */
	private static VendorInfo createVendorInfo()
	{
		VendorInfo privateVendorInfo = null;

		try {
			privateVendorInfo = new LicenseVendorInfo();
		} catch (FlexlmException ex) {
			JOptionPane.showMessageDialog(new JFrame(), ex.getMessage(), lookupStrings[35],
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		return privateVendorInfo;
	}

	/**
	 * Returns true at once when the check-out flag ends up true; otherwise it blocks on a modal
	 * dialog and returns the panel's result. Any exception prints its trace and yields false.
	 */
	public Boolean validate(String featureName, IChangeLog changeLog)
	{
		RefractionProject[] projects = LicensePanel.getProjects();
		try {
			//name
			this.featureName = featureName;

			//version
			String ver = changeLog.currentVersion();
			// lastIndexOf("") returns the string's length, so for "2.1.0" this is substring(0, 5)
			// and featureVersion keeps the whole version.
			this.featureVersion = ver.substring(0, ver.lastIndexOf(""));

			//NOTE: depending on the plugin configuration, licensing may be checked differently
			checkout: {
				// Only when the plugin configuration check passes and no override is set does
				// runConfigCheck decide the flag; if projects is then non-null, checkoutLicense is
				// skipped. In every other case checkoutLicense's return value becomes the flag.
				try {
					//is this a plugin setup?
					if (PluginManager.singleton().checkConfig()) {
						try {
							//is override set?
							if (!PluginManager.singleton().overrideOK()) {
								try {
									//override not set: check the plugin configuration instead
									System.out.println(lookupStrings[39]);
									this.checkedOut = this.runConfigCheck();
								} catch (Exception ex) {
									throw unwrap(ex);
								}
								if (projects != null)
									break checkout;
							}
						} catch (Exception ex) {
							throw unwrap(ex);
						}
					}
				} catch (Exception ex) {
				    throw unwrap(ex);
				}

				//get our check-out
				this.checkedOut = this.checkoutLicense();
			}

			//check-out success?
			if (this.checkedOut)
				return true;

			//allow user to enter settings
			LicensePanel panel = new LicensePanel(this);

			// The dialog is modal, so setVisible blocks until the panel closes it; the panel
			// receives this manager so it can change settings and retry.
			final JDialog dlg = new JDialog(new JFrame(), true);
			dlg.add(panel);
			dlg.setTitle(lookupStrings[27] + this.featureName);
			dlg.pack();

			//show on center screen
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);

			//check-out result
			return panel.getResult();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true once a License has been built and checkout(1) has been called, and stores that
	 * call's result in checkedOut; every failure puts its message in errorMessage and returns
	 * false.
	 */
	public Boolean checkoutLicense()
	{
		try {
			//verify values
			try {
				if (this.featureName == null)
					throw new Exception(lookupStrings[3]);
			} catch (FlexlmException ex) {
			    throw unwrap(ex);
			}

			try {
				if (this.featureName.length() == 0)
					throw new Exception(lookupStrings[7]);
			} catch (FlexlmException ex) {
			    throw unwrap(ex);
			}

			try {
				if (this.featureVersion == null)
					throw new Exception(lookupStrings[20]);
			} catch (FlexlmException ex) {
			    throw unwrap(ex);
			}

			try {
				if (this.featureVersion.length() == 0)
					throw new Exception(lookupStrings[26]);
			} catch (FlexlmException ex) {
			    throw unwrap(ex);
			}

			// featureName and featureVersion must already be set, normally by validate; the four
			// checks above throw before this point if either is null or empty.
			FeatureSpecifier fs = new FeatureSpecifier(this.featureName, this.featureVersion);

			//prepare the license source string
			String target = this.buildFeatureString();

			// An empty source string means no file exists and no usable settings pair is present,
			// so the attempt stops here with an error message.
			if (target.length() == 0)
				try {
					throw new Exception(lookupStrings[8]);
				} catch (FlexlmException ex) {
				    throw unwrap(ex);
				}

			License aLicense = new License(fs, target, createVendorInfo(), null);

			System.out.println(lookupStrings[1] + target);

			// checkedOut takes the library's answer, but the method still returns true below
			// whatever that answer is.
			this.checkedOut = aLicense.checkout(1);

			System.out.println(lookupStrings[45]);
			System.out.println(
				lookupStrings[55]
				+ this.featureName
				+ lookupStrings[56]
				+ aLicense.getFeatureSpecifier().getVersion()
				+ lookupStrings[42]
				+ aLicense.getLicenseSource().getName());

			// Kept so getLicense can expose the feature specifier and license source that were
			// just printed.
			this.license = aLicense;
			return true;

		} catch (FlexlmException ex) {
			this.errorMessage = ex.getMessage();
		} catch (Exception ex) {
			this.errorMessage = ex.getMessage();
		}

		return false;

	}

	/**
	 * Hands a new OmegaIoServer to the current plugin before asking it for the check result, so
	 * the plugin holds the same server the check used; any exception is recorded and reported as
	 * false.
	 */
	private boolean runConfigCheck()
	{
		try {
			//result
			boolean result = false;

			//output
			System.out.println(lookupStrings[50]);

			//request Omega Server
			final OmegaIoServer server = new OmegaIoServer();

			//set server in plugin where needed
			PluginManager.singleton().currentPlugin().setConfigService(server);

			//get result
			result = server.checkConfig();

			return result;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		//flag failure
		return false;
	}

	public String getProductName()
	{
		return this.productName;
	}

	/**
	 * Each setter in this class stores "" in place of null, which lets loadPreferences pass
	 * System.getenv results straight in.
	 */
	public void setProductName(String value)
	{
		value = (value == null) ? "" : value;
		this.productName = value;
	}

	public String getProductVersion()
	{
		return this.productVersion;
	}

	public void setProductVersion(String value)
	{
		value = (value == null) ? "" : value;
		this.productVersion = value;
	}

	public String getVendorName()
	{
		return this.vendorName;
	}

	public void setVendorName(String value)
	{
		value = (value == null) ? "" : value;
		this.vendorName = value;
	}

	public String getServerName()
	{
		return this.serverName;
	}

	public void setVendorVersion(String value)
	{
		value = (value == null) ? "" : value;
		this.vendorVersion = value;
	}

	public String getVendorVersion()
	{
		return this.vendorVersion;
	}

	public void setServerName(String value)
	{
		value = (value == null) ? "" : value;
		this.serverName = value;
	}

	public String getServerVersion()
	{
		return this.serverVersion;
	}

	public void setServerVersion(String value)
	{
		value = (value == null) ? "" : value;
		this.serverVersion = value;
	}

	public String getLicenseFile()
	{
		return this.licenseFile;
	}

	public void setLicenseFile(String value)
	{
		value = (value == null) ? "" : value;
		this.licenseFile = value;
	}

	/**
	 * Builds the source string from the license file and the settings, skipping parts whose values
	 * are empty. The first format pattern is used when only the second value of a pair is set, the
	 * two-argument pattern when both are set. Example: productName "" with productVersion "3"
	 * appends the lookupStrings[36] pattern formatted with "3".
	 */
	public String buildFeatureString()
	{
		RefractionProject[] projects = LicensePanel.getProjects();

		//build return string
		String target = "";

		//first add the license file to the string (if it exists)
		if (this.licenseFile.length() == 0) {
			LicenseManager.fileExists = false;
		}
		// With projects null the file is tested even for an empty path; new File("").exists() is
		// false, so fileExists still ends up false.
		if ((this.licenseFile.length() > 0) || (projects == null)) {
			File file = new File(this.licenseFile);
			LicenseManager.fileExists = file.exists();
		}
		// Only a path that exists on disk is added; a missing file leaves the string to start with
		// the server entries.
		if (LicenseManager.fileExists) {
			target += this.licenseFile;
		}

		//separate from the previous item
		if ((target.length() > 0) && (!target.endsWith(""))) {
			target += "";
		}

		append: {
			//for this feature only the server hosts and ports are appended
			if (this.featureName.equalsIgnoreCase(lookupStrings[46])) {
				// Primary server: host only uses the single-argument pattern; port and host
				// together use the lookupStrings[54] pattern with port first.
				if ((this.port.length() == 0) && (this.hostName.length() > 0)) {
					String path = String.format(lookupStrings[47], this.hostName);
					target += path;
				}

				if ((this.port.length() > 0) && (this.hostName.length() > 0)) {
					String path = String.format(lookupStrings[54], this.port, this.hostName);
					target += path;
				}

				if ((target.length() > 0) && (!target.endsWith(""))) {
					target += "";
				}

				//next append secondary hostname and port (if defined)
				if ((this.secondaryHost.length() == 0) && (this.secondaryPort.length() > 0)) {
					// Secondary server uses the same shared patterns as the other pairs, with the
					// host before the port when both are set.
					String path = String.format(lookupStrings[36], this.secondaryPort);
					target += path;
				}

				if ((this.secondaryHost.length() > 0) && (this.secondaryPort.length() > 0)) {
					String path = String.format(lookupStrings[16], this.secondaryHost, this.secondaryPort);
					target += path;
				}

				if ((target.length() > 0) && (!target.endsWith(""))) {
					target += "";
				}

				//next append fall-back hostname and port (if defined)
				if ((this.fallbackHost.length() == 0) && (this.fallbackPort.length() > 0)) {
					String path = String.format(lookupStrings[36], this.fallbackPort);
					target += path;
				}

				// When either fallback value is empty, the product, vendor and server pairs are
				// skipped for this feature. They are appended only when both fallback values are
				// set and projects is null.
				if ((this.fallbackHost.length() == 0) || (this.fallbackPort.length() == 0)) {
					break append;
				}

				String path = String.format(lookupStrings[16], this.fallbackHost,
						this.fallbackPort);
				target += path;
				// With projects present, the string ends at the fallback server.
				if (projects != null) {
					break append;
				}
			}

			//next append the product name and version (if defined)
			if ((this.productName.length() == 0) && (this.productVersion.length() > 0)) {
				// Reached directly for any feature other than the one matched above, and for that
				// feature only through the fallback case just described.
				String path = String.format(lookupStrings[36], this.productVersion);
				target += path;
			}

			if ((this.productName.length() > 0) && (this.productVersion.length() > 0)) {
				String path = String.format(lookupStrings[16], this.productName, this.productVersion);
				target += path;
			}

			if ((target.length() > 0) && (!target.endsWith(""))) {
				target += "";
			}

			//next append the vendor name and version (if defined)
			if ((this.vendorName.length() == 0) && (this.vendorVersion.length() > 0)) {
				String path = String.format(lookupStrings[36], this.vendorVersion);
				target += path;
			}

			if ((this.vendorName.length() > 0) && (this.vendorVersion.length() > 0)) {
				String path = String.format(lookupStrings[16], this.vendorName, this.vendorVersion);
				target += path;
			}

			if ((target.length() > 0) && (!target.endsWith(""))) {
				target += "";
			}

			//last append the server name and version (if defined)
			if ((this.serverName.length() == 0) && (this.serverVersion.length() > 0)) {
				String path = String.format(lookupStrings[36], this.serverVersion);
				target += path;
			}

			if ((this.serverName.length() > 0) && (this.serverVersion.length() > 0)) {
				String path = String.format(lookupStrings[16], this.serverName, this.serverVersion);
				target += path;
			}
		}

		// Side effect on every call: if RefractionProject has no projects, LicensePanel is given a
		// new five-element array of null slots.
		if (RefractionProject.getProjects() == null) {
			LicensePanel.setProjects(new RefractionProject[5]);
		}

		//return built string
		return target;
	}

	public void setHostName(String value)
	{
		value = (value == null) ? "" : value;
		this.hostName = value;
	}

	public void setPort(String value)
	{
		value = (value == null) ? "" : value;
		this.port = value;
	}

	public void setSecondaryPort(String value)
	{
		value = (value == null) ? "" : value;
		this.secondaryPort = value;
	}

	public void setSecondaryHost(String value)
	{
		value = (value == null) ? "" : value;
		this.secondaryHost = value;
	}

	public void setFallbackPort(String value)
	{
		value = (value == null) ? "" : value;
		this.fallbackPort = value;
	}

	public void setFallbackHost(String value)
	{
		value = (value == null) ? "" : value;
		this.fallbackHost = value;
	}

	//port
	public String getPort()
	{
		return this.port;
	}

	//main server
	public String getHostName()
	{
		return this.hostName;
	}

	//secondary server
	public String getSecondaryHost()
	{
		return this.secondaryHost;
	}

	public String getSecondaryPort()
	{
		return this.secondaryPort;
	}

	//fall-back server
	public String getFallbackHost()
	{
		return this.fallbackHost;
	}

	public String getFallbackPort()
	{
		return this.fallbackPort;
	}

	public License getLicense()
	{
		return license;
	}

	//current
	public boolean isCheckedOut()
	{
		// Reflects the last assignment, which validate makes after checkoutLicense returns, so it
		// reads true whenever checkoutLicense returned true.
		return this.checkedOut;
	}

	//hands the exception back unchanged for rethrowing
	private static Exception unwrap(Exception ex) {
		// Returns the same instance, so throw unwrap(ex) rethrows the original exception with its
		// stack trace. Its declared type is Exception, so every call sits inside a try that
		// catches Exception.
		return ex;
	}
}
