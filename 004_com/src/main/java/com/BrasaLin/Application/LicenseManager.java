/*
 * Decides whether a named feature may run by checking out a license through the license library,
 * and falls back to a modal LicenseDialog when that fails. One shared instance holds host and port
 * values for several server slots plus a license file path. loadSettings fills them from
 * environment variables first and user preferences second, and saveSettings writes them back.
 * checkLicense records the feature name and version, then checkoutLicense builds a host
 * specification with buildHostSpec and checks out a seat. The static flow state kept by
 * LicenseDialog is read in several places and advanced by buildHostSpec, so the order of calls
 * changes later results.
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

public class LicenseManager implements FlexlmConstants {
	private String secondaryHost;
	private String tertiaryHost;
	private String secondaryPort;
	private String tertiaryPort;
	private String primaryHost;
	private String primaryPort;
	private String backupHost;
	private String backupPort;
	private String fallbackHost;
	private String fallbackPort;
	private String proxyHost;
	private String proxyPort;
	/**
	 * Result of the latest checkout or config-service check; checkLicense and checkoutLicense
	 * overwrite it and isLicensed reports it.
	 */
	private boolean licensed = false;
	/**
	 * Created on first use by getInstance; the static initializer also sets it to null.
	 */
	protected static LicenseManager instance;
	protected License license;
	public String featureName = "";
	public String featureVersion = "";
	private String licenseFilePath;
	/**
	 * Static, so every instance shares it; buildHostSpec sets it on each call and the static
	 * initializer starts it as false.
	 */
	public static Boolean fileExists;
	/**
	 * Set only by checkoutLicense's exception handlers and not cleared after a success, so it
	 * keeps the message of the last failure.
	 */
	private String errorMessage = "";

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Writes an empty string to thirteen entries under the user root node instead of removing
	 * them; any failure is passed to ExceptionMonitor.
	 */
	private void clearPreferences() {
		try {
			Preferences prefs = Preferences.userRoot();
			prefs.put(strings[46], "");
			prefs.put(strings[32], "");
			prefs.put(strings[5], "");
			prefs.put(strings[54], "");
			prefs.put(strings[35], "");
			prefs.put(strings[37], "");
			prefs.put(strings[41], "");
			prefs.put(strings[27], "");
			prefs.put(strings[48], "");
			prefs.put(strings[12], "");
			prefs.put(strings[16], "");
			prefs.put(strings[10], "");
			prefs.put(strings[17], "");
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Starts every setting as an empty string so the length checks in loadSettings and
	 * buildHostSpec never meet null. When the flow state read here is 0, the enabled flag of
	 * RefractionContext is flipped.
	 */
	protected LicenseManager() {
		primaryPort = "";
		primaryHost = "";
		tertiaryHost = "";
		secondaryHost = "";
		tertiaryPort = "";
		secondaryPort = "";
		backupHost = "";
		backupPort = "";
		fallbackHost = "";
		fallbackPort = "";
		int flowState = LicenseDialog.getFlowState();
		proxyHost = "";
		proxyPort = "";
		licenseFilePath = "";
		 // containsValue compares against values, not keys, so preferences are cleared when any
		 // property value equals this string.
		 if (Environment.properties.containsValue(strings[31])) { 
			  clearPreferences();
		 } 

		if (flowState == 0)
			RefractionContext.setEnabled(!RefractionContext.isEnabled());
	}

	public void loadSettings() {
		try {
			Preferences prefs = Preferences.userRoot();
			// All twelve host and port fields come from environment variables first; the setters
			// turn an unset variable (null) into an empty string.
			setPrimaryPort(System.getenv(strings[21]));
			setTertiaryHost(System.getenv(strings[29]));
			setTertiaryPort(System.getenv(strings[0]));
			setPrimaryHost(System.getenv(strings[6]));
			setSecondaryHost(System.getenv(strings[36]));
			setSecondaryPort(System.getenv(strings[14]));
			setBackupPort(System.getenv(strings[7]));
			setBackupHost(System.getenv(strings[1]));
			setFallbackPort(System.getenv(strings[3]));
			setFallbackHost(System.getenv(strings[11]));
			setProxyPort(System.getenv(strings[42]));
			setProxyHost(System.getenv(strings[22]));

			// Preferences are used pair by pair, and only when the pair's guard field is still
			// empty; both members are then replaced, even one that came from the environment.
			// Example: if only the secondary-host variable is set, tertiaryHost is empty, so
			// tertiaryHost and secondaryHost are both loaded from preferences.
			if (tertiaryPort.length() == 0) {
				setTertiaryPort(prefs.get(strings[28], ""));
				setSecondaryPort(prefs.get(strings[51], ""));
			}

			if (tertiaryHost.length() == 0) {
				setTertiaryHost(prefs.get(strings[18], ""));
				setSecondaryHost(prefs.get(strings[55], ""));
			}

			if (primaryPort.length() == 0) {	
				setPrimaryPort(prefs.get(strings[2], ""));
				setPrimaryHost(prefs.get(strings[44], ""));
			}

			if (proxyPort.length() == 0) {		
				setProxyPort(prefs.get(strings[50], ""));
				setProxyHost(prefs.get(strings[8], ""));
			}

			if (fallbackPort.length() == 0) {	
				setFallbackPort(prefs.get(strings[30], ""));
				setFallbackHost(prefs.get(strings[13], ""));			
			}

			if (backupPort.length() == 0) {
				setBackupPort(prefs.get(strings[4], ""));
				setBackupHost(prefs.get(strings[56], ""));
			}

	        // The license file path comes only from preferences, never from the environment.
	        setLicenseFilePath(prefs.get(strings[47], ""));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Writes the keys that loadSettings reads as fallbacks, so saved values come back whenever a
	 * pair's guard field is empty after the environment read.
	 */
	public void saveSettings() {
		try {
			Preferences prefs = Preferences.userRoot();
			prefs.put(strings[44], primaryHost);
			prefs.put(strings[55], secondaryHost);
			prefs.put(strings[51], secondaryPort);
			prefs.put(strings[2], primaryPort);
			prefs.put(strings[18], tertiaryHost);
			prefs.put(strings[28], tertiaryPort);
			prefs.put(strings[56], backupHost);
			prefs.put(strings[13], fallbackHost);
			prefs.put(strings[8], proxyHost);
			prefs.put(strings[4], backupPort);
			prefs.put(strings[30], fallbackPort);
			prefs.put(strings[50], proxyPort);
			prefs.put(strings[47], licenseFilePath);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Builds the instance on the first call; if construction throws, prints the trace and returns
	 * null, so callers must allow for null.
	 */
	public static LicenseManager getInstance() {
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
	 * A FlexlmException shows an error dialog and ends the JVM with status 1, so after that
	 * failure no value is returned.
	 */
	private static VendorInfo createVendorInfo() {
		VendorInfo vendorInfo = null;
		try {
			vendorInfo = new PecosVendorInfo();
		} catch (FlexlmException flex) {
			JOptionPane.showMessageDialog(
			    	new JFrame(),
					    flex.getMessage(),
					    strings[23],
					    JOptionPane.ERROR_MESSAGE
				);
			System.exit(1);
		}
		return vendorInfo;
	}

	/**
	 * Returns true as soon as a check succeeds; otherwise shows a modal LicenseDialog and returns
	 * its result. Any exception, such as a null changeLog or version, is printed and gives false.
	 */
	public Boolean checkLicense(String featureName, IChangeLog changeLog) {
		int flowState = LicenseDialog.getFlowState();
		try {
			this.featureName = featureName;
			String version = changeLog.currentVersion();
			// lastIndexOf("") returns the string's length, so the whole version is kept: for "2.1"
			// it gives 3 and substring(0, 3) is "2.1".
			featureVersion = version.substring(0, version.lastIndexOf(""));		
	        // With config checking on and override not OK, the config service decides, and at flow
	        // state 0 a checkout result then replaces its answer; every other case goes straight
	        // to checkoutLicense.
	        if (PluginManager.singleton().checkConfig()) {
	        	if (!PluginManager.singleton().overrideOK()) {
	        		System.out.println(strings[57]);
	        		licensed = initConfigService();
	        		if (flowState == 0)
	        			licensed = checkoutLicense();
	        	} else
	        		licensed = checkoutLicense();
	        } else
        		licensed = checkoutLicense();

			if (licensed)
				return true;
			// The dialog is modal, so setVisible blocks until it closes and getResult is read only
			// afterwards.
			LicenseDialog lic = new LicenseDialog(this);
			JDialog dialog = new JDialog(new JFrame(), true);
			dialog.add(lic);
			dialog.setTitle(strings[45] + this.featureName);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			return lic.getResult();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Validates name and version, builds the host specification and checks out one seat; each
	 * failure stores its message in errorMessage and returns false instead of throwing.
	 */
	public Boolean checkoutLicense() {
		try {
			if (featureName == null) {
				throw new Exception(strings[20]);
			}
			if (featureName.length() == 0) {
				throw new Exception(strings[9]);
			}
			if (featureVersion == null) {
				throw new Exception(strings[34]);
			}
			if (featureVersion.length() == 0) {
				throw new Exception(strings[40]);
			}
			FeatureSpecifier fSpec = new FeatureSpecifier(featureName, featureVersion);
			// buildHostSpec can advance LicenseDialog's flow state, so this call has an effect
			// beyond its return value.
			String hostSpec = buildHostSpec();
			if (hostSpec.length() == 0) {
				throw new Exception(strings[53]);
			}
			License lic = new License(fSpec, hostSpec, createVendorInfo(), null);

			System.out.println(strings[38] + hostSpec);
			// license is assigned only after the log lines, so an exception while logging leaves
			// the previous License in the field while licensed already holds the new result.
			licensed = lic.checkout(1);
			System.out.println(strings[19]);
			System.out.println(strings[15] + featureName + strings[39] + lic.getFeatureSpecifier().getVersion() + strings[49] + lic.getLicenseSource().getName());
			license = lic;
			return licensed;
		} catch (FlexlmException ex) {
			errorMessage = ex.getMessage();
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
		}
		return false;
	}

	/**
	 * The new OmegaIoServer is attached to the current plugin before checkConfig runs, so the
	 * plugin keeps it even when the check fails; exceptions go to ExceptionMonitor and give false.
	 */
	private boolean initConfigService() {
		boolean licensed = false;
		try {
            System.out.println(strings[43]);
            OmegaIoServer configService = new OmegaIoServer();
            PluginManager.singleton().currentPlugin().setConfigService(configService);
			if (configService.checkConfig())
				licensed = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return licensed;

	}

	public String getPrimaryHost() {
		return primaryHost;
	}

	/**
	 * Each setter in this class maps null to an empty string, keeping the rule that an empty value
	 * means unset.
	 */
	public void setPrimaryHost(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		this.primaryHost = value;
	}

	public String getPrimaryPort() {
		return primaryPort;
	}

	public void setPrimaryPort(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		primaryPort = value;
	}

	public String getSecondaryHost() {
		return secondaryHost;
	}

	public void setSecondaryHost(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		 secondaryHost = value;
	}

	public String getTertiaryHost() {
		return tertiaryHost;
	}

	public void setTertiaryHost(String value) {
		if (value == null) { 
			 value = "";
		}
		tertiaryHost = value;
	}

	public String getSecondaryPort() {
		return secondaryPort;
	}

	public void setSecondaryPort(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		 secondaryPort = value;
	}

	public String getTertiaryPort() {
		return tertiaryPort;
	}

	public void setTertiaryPort(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		 tertiaryPort = value;
	}

	public String getLicenseFilePath() {
		return licenseFilePath;
	}

	public void setLicenseFilePath(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		licenseFilePath = value;
	}
	
	public void setBackupPort(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		backupPort = value;
	}

	/**
	 * Concatenates the license file path, when that file exists, with server entries built from
	 * pairs of fields. For each pair, an empty first member with a set second member uses the
	 * one-argument format on the second; both set uses the two-argument format; an empty second
	 * member adds nothing.
	 */
	public String buildHostSpec() {
		int flowState = LicenseDialog.getFlowState();
		String hostSpec = "";
		// At flow state 0 the file check also runs for an empty path, where new File("").exists()
		// is false.
		if (licenseFilePath.length() == 0) {
			fileExists = false;
		}
		if (licenseFilePath.length() > 0 || flowState == 0) {
			File file = new File(licenseFilePath);
			fileExists = file.exists();
		}
		if (fileExists) {
			hostSpec += licenseFilePath;
	    }
		if (hostSpec.length() > 0 && ! hostSpec.endsWith("")) {
			hostSpec += "";
		}

		boolean addServers = true;
		// For the feature matching this string, backup, fallback and proxy entries are added
		// first. The primary and secondary/tertiary entries follow only when the proxy pair is
		// complete and the flow state read on entry is 0.
		if (featureName.equalsIgnoreCase(strings[25])) { 
			if (backupHost.length() == 0 && backupPort.length() > 0) {
				hostSpec += String.format(strings[24], backupPort);
			}
			if (backupHost.length() > 0 && backupPort.length() > 0) {
				hostSpec += String.format(strings[26], backupHost, backupPort);
			}
			if (hostSpec.length() > 0 && !hostSpec.endsWith("")) {
				hostSpec += "";
			}
			// Fallback and proxy entries use the same two format strings as the primary block.
			// Example: proxyHost empty and proxyPort set adds one entry built from the port alone.
			if (fallbackHost.length() == 0 && fallbackPort.length() > 0) {
				hostSpec += String.format(strings[33], fallbackPort);
			}
			if (fallbackHost.length() > 0 && fallbackPort.length() > 0) {
				hostSpec += String.format(strings[52], fallbackHost, fallbackPort);
			}
			if (hostSpec.length() > 0 && !hostSpec.endsWith("")) {
				hostSpec += "";
			}
			if (proxyHost.length() == 0 && proxyPort.length() > 0) {
				hostSpec += String.format(strings[33], proxyPort);
			}
			if (proxyHost.length() > 0 && proxyPort.length() > 0) {
				hostSpec += String.format(strings[52], proxyHost,  proxyPort);
			}
			// the remaining servers are only appended after a complete proxy entry
			addServers = proxyHost.length() > 0 && proxyPort.length() > 0 && flowState == 0;
		} 
		if (addServers) {
			if (primaryHost.length() == 0 && primaryPort.length() > 0) {
				hostSpec += String.format(strings[33], primaryPort);				
			}
			if (primaryHost.length() > 0 && primaryPort.length() > 0) {
				hostSpec += String.format(strings[52], primaryHost,  primaryPort);
			}
			if (hostSpec.length() > 0 && !hostSpec.endsWith("")) {
				hostSpec += "";
			}
			if (secondaryHost.length() == 0 && tertiaryHost.length() > 0) {
				hostSpec += String.format(strings[33], tertiaryHost);
			}
			if (secondaryHost.length() > 0 && tertiaryHost.length() > 0) {
				hostSpec += String.format(strings[52], secondaryHost, tertiaryHost);
			}
			if (hostSpec.length() > 0 && !hostSpec.endsWith("")) {
				hostSpec += "";
			}
			if (secondaryPort.length() == 0 && tertiaryPort.length() > 0) {
				hostSpec += String.format(strings[33],  tertiaryPort);				
			}
			if (secondaryPort.length() > 0 && tertiaryPort.length() > 0) {
				hostSpec += String.format(strings[52], secondaryPort, tertiaryPort);
			}
		}
		// flowState still holds the value read on entry, so the stored state becomes that value
		// plus one; the next constructor, checkLicense or buildHostSpec call sees the new value.
		if (RefractionContext.isActive()) {
			flowState++;
			LicenseDialog.setFlowState(flowState);
		}
		return hostSpec;
	}

	public void setBackupHost(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		backupHost = value;
	}

	public void setFallbackPort(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		fallbackPort = value;
	}

	public void setFallbackHost(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		fallbackHost = value;
	}

	public void setProxyPort(String value) {
		 if (value == null) { 
			 value = "";
		 } 
		proxyPort = value;
	}

	public void setProxyHost(String value) {
		if (value == null) { 
			 value = "";
		 } 
		proxyHost = value;
	}

	public String getBackupHost() {
		return backupHost;
	}

	public String getBackupPort() {
		return backupPort;
	}

	public String getFallbackHost() {
		return fallbackHost;
	}

	public String getFallbackPort() {
		return fallbackPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public License getLicense() {
		return license;
	}

	public boolean isLicensed() {
		return licensed;
	}

	/**
	 * Filled once by the static initializer; every message, preference key and
	 * environment-variable name here is looked up by index.
	 */
	private static final String[] strings;
	
	// decodes the packed string table: length-prefixed chunks, XOR-masked per character
	static {
		String[] decoded = new String[58];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Each later chunk length is read from the character right after the previous chunk, and
		// the position++ at the top of the loop then skips that length character.
		char chunkLength = '\f';
		int position = -1;
		int key = 54;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				// The mask repeats every seven characters and is combined with the current key
				// before each character is XORed.
				switch (index % 7) {
				case 0:
					mask = 32;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 70;
					break;
				case 3:
					mask = 95;
					break;
				case 4:
					mask = 108;
					break;
				case 5:
					mask = 111;
					break;
				default:
					mask = 28;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// intern() makes equal decoded entries share one String instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			// When the first packed string is used up, the loop restarts on a second one with its
			// own key and first chunk length; secondPart ends the loop after that second one.
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\t';
			position = -1;
			key = 73;
			secondPart = true;
		}
		strings = decoded;
		// Set after the table is built, so the instance is still unset when getInstance first
		// runs.
		instance = null;
		fileExists = false;
	}

}
