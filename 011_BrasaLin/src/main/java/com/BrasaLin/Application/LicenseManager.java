/*
 * Manages one shared license session for the application. Settings come from environment variables
 * and then from user preferences, and buildFeatureString turns them into the license source string
 * that the licensing library's License class uses to check out a feature. checkLicense is the
 * entry point: it records the feature and version, then either runs a plugin configuration check
 * or performs a checkout, and it opens a modal dialog when that check fails. Every setting is a
 * string that its setter keeps non-null. Labels, preference keys, variable names and messages are
 * all read from stringTable, which the static initializer fills once when the class loads.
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

/**
 * The constructor is protected, so callers normally get the shared instance through getInstance
 * instead of creating their own.
 */
public class LicenseManager implements FlexlmConstants {

	/**
	 * The constructor and the setters set these settings to "" rather than null, so the length()
	 * calls in loadSettings and buildFeatureString can run on them without null checks.
	 */
	private String serverHost;
	private String serverPort;
	private String licenseServer;
	private String vendorDaemon;
	private String username;
	private String keyFile;
	private String hostId;
	private String productName;
	private String productVersion;
	private String serverList;
	private String port;
	private String licenseKey;
	private String licenseFilePath;
	private String errorMessage;
	/**
	 * Set by checkLicense and checkoutLicense and read through isCheckedOut; it stays false until
	 * a check or checkout reports success.
	 */
	private boolean checkedOut = false;
	/**
	 * Created lazily on the first getInstance call and then returned by every later call.
	 */
	protected static LicenseManager instance = null;
	/**
	 * Stays null until checkoutLicense reaches its success path, which stores the License object
	 * it created.
	 */
	protected License license;
	/**
	 * Written by checkLicense and read by checkoutLicense and buildFeatureString;
	 * buildFeatureString calls equalsIgnoreCase on it, so it must not be null when that method
	 * runs.
	 */
	public String featureName = "";
	public String featureVersion = "";
	/**
	 * Static, so all instances share it; buildFeatureString recomputes it on every call before
	 * using it.
	 */
	public static Boolean fileExists = false;

	/**
	 * Prints one labelled line per setting, each prefixed with the caller's level text; any
	 * exception goes to ExceptionMonitor instead of reaching the caller.
	 */
	public void dumpConfig(String level) {
		try {
			System.out.println(level + stringTable[31] + this.serverHost);
			System.out.println(level + stringTable[74] + this.serverPort);
			System.out.println(level + stringTable[28] + this.licenseServer);
			System.out.println(level + stringTable[21] + vendorDaemon);
			System.out.println(level + stringTable[55] + this.username);
			System.out.println(level + stringTable[42] + this.keyFile);
			System.out.println(level + stringTable[18] + this.hostId);
			System.out.println(level + stringTable[32] + this.hostId);
			System.out.println(level + stringTable[32] + this.hostId);
			System.out.println(level + stringTable[32] + this.hostId);
			System.out.println(level + stringTable[32] + this.hostId);
			System.out.println(level + stringTable[32] + this.hostId);
			System.out.println(level + stringTable[25] + this.licenseFilePath);
			System.out.println(level + stringTable[76] + this.featureName);
			System.out.println(level + stringTable[26] + this.featureVersion);
			System.out.println(level + stringTable[56] + this.errorMessage);
		} catch (java.lang.Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Fills every setting with "" before anything reads it. It wipes the saved preferences when
	 * Environment.e holds a particular value, and it installs a new five-element RefractionContext
	 * when LicenseDialogPanel has no snapshot.
	 */
	protected LicenseManager() {
		int[] originalStackContext = LicenseDialogPanel.getSnapshot();
		this.serverHost = "";
		this.errorMessage = "";
		this.serverPort = "";
		this.licenseServer = "";
		this.username = "";
		this.keyFile = "";
		this.vendorDaemon = "";
		this.hostId = "";
		this.productName = "";
		this.productVersion = "";
		this.serverList = "";
		this.port = "";
		this.licenseKey = "";
		this.licenseFilePath = "";
		// The clearing runs before any loadSettings call, so a later load finds empty preference
		// values.
		if (Environment.e.containsValue(stringTable[36])) {
			this.clearPreferences();
		}
		if (originalStackContext == null) {
			RefractionContext.setContext(new int[5]);
		}
	}

	/**
	 * Returns "" until checkoutLicense fails, after which it holds a prefixed copy of that
	 * failure's message.
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Overwrites the same thirteen preference keys that saveSettings writes, storing "" in each
	 * instead of removing it.
	 */
	private void clearPreferences() {
		try {
			Preferences userPrefs = Preferences.userRoot();
			userPrefs.put(stringTable[9], "");
			userPrefs.put(stringTable[1], "");
			userPrefs.put(stringTable[63], "");
			userPrefs.put(stringTable[75], "");
			userPrefs.put(stringTable[5], "");
			userPrefs.put(stringTable[11], "");
			userPrefs.put(stringTable[69], "");
			userPrefs.put(stringTable[59], "");
			userPrefs.put(stringTable[66], "");
			userPrefs.put(stringTable[52], "");
			userPrefs.put(stringTable[65], "");
			userPrefs.put(stringTable[13], "");
			userPrefs.put(stringTable[14], "");
		} catch (java.lang.Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Loads environment variables first and then fills gaps from user preferences. Each setter
	 * turns a missing variable, for which getenv returns null, into "". Any exception ends the
	 * load early, keeps the values already set and is recorded by ExceptionMonitor.
	 */
	public void loadSettings() {
		try {
			Preferences prefs = Preferences.userRoot();
			try {
			this.setServerPort(System.getenv(stringTable[68]));
			this.setUsername(System.getenv(stringTable[0]));
			this.setKeyFile(System.getenv(stringTable[57]));
			this.setServerHost(System.getenv(stringTable[62]));
			this.setLicenseServer(System.getenv(stringTable[49]));
			this.setVendorDaemon(System.getenv(stringTable[10]));
			this.setProductName(System.getenv(stringTable[6]));
			this.setHostId(System.getenv(stringTable[43]));
			this.setPort(System.getenv(stringTable[23]));
			this.setProductVersion(System.getenv(stringTable[73]));
			this.setLicenseKey(System.getenv(stringTable[19]));
			this.setKeyFileName(System.getenv(stringTable[22]));
			
			// Each preference fallback works on a pair but is gated only by the first field. For
			// example, if the key file variable is unset while the vendor daemon variable is set,
			// both values are still replaced from preferences, and the daemon becomes "" when no
			// preference is stored.
			if (this.keyFile.length() == 0) {
				this.setKeyFile(prefs.get(stringTable[3], ""));
				this.setVendorDaemon(prefs.get(stringTable[53], ""));
			}
			} catch (java.lang.Exception e) { throw wrapException(e); }
			
			try {
			if (this.username.length() == 0) {
				this.setUsername(prefs.get(stringTable[24], ""));
				this.setLicenseServer(prefs.get(stringTable[47], ""));
			}
			} catch (java.lang.Exception e) { throw wrapException(e); }

			try {
			if (this.serverPort.length() == 0) {
				this.setServerPort(prefs.get(stringTable[44], ""));
				this.setServerHost(prefs.get(stringTable[4], ""));
			}
			} catch (java.lang.Exception e) { throw wrapException(e); }

			try {
			if (this.licenseKey.length() == 0) {
				this.setLicenseKey(prefs.get(stringTable[17], ""));
				this.setKeyFileName(prefs.get(stringTable[48], ""));
			}
			} catch (java.lang.Exception e) { throw wrapException(e); }

			try {
			if (this.serverList.length() == 0) {
				this.setPort(prefs.get(stringTable[58], ""));
				this.setProductVersion(prefs.get(stringTable[8], ""));
			}
			} catch (java.lang.Exception e) { throw wrapException(e); }

			try {
			if (this.productName.length() == 0) {
				this.setProductName(prefs.get(stringTable[64], ""));
				this.setHostId(prefs.get(stringTable[38], ""));
			}
			} catch (java.lang.Exception e) { throw wrapException(e); }

			// The license file path is always taken from preferences, because no environment
			// variable is read for it.
			this.setLicenseFilePath(prefs.get(stringTable[39], ""));
		} catch (java.lang.Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Writes all thirteen settings under their preference keys; a failure is recorded and the
	 * remaining writes are skipped.
	 */
	public void saveSettings() {
		try {
			Preferences prefs = Preferences.userRoot();
			prefs.put(stringTable[9], this.serverHost);
			prefs.put(stringTable[1], this.licenseServer);
			prefs.put(stringTable[63], vendorDaemon);
			prefs.put(stringTable[75], this.serverPort);
			prefs.put(stringTable[5], this.username);
			prefs.put(stringTable[11], this.keyFile);
			prefs.put(stringTable[59], this.hostId);
			prefs.put(stringTable[52], this.productVersion);
			prefs.put(stringTable[13], this.port);
			prefs.put(stringTable[66], this.productName);
			prefs.put(stringTable[65], this.serverList);
			prefs.put(stringTable[14], this.licenseKey);
			prefs.put(stringTable[69], this.licenseFilePath);
		} catch (java.lang.Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns null only when the constructor throws; the stack trace is printed and the next call
	 * tries to construct the instance again.
	 */
	public static LicenseManager getInstance() {
		try {
			if (LicenseManager.instance == null) {
				try {
			LicenseManager.instance = new LicenseManager();
				} catch (java.lang.Exception e) { throw wrapException(e); }
			}
			return LicenseManager.instance;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * If the vendor info cannot be built, shows a modal error dialog and ends the process with
	 * status 1, so callers never continue with a null value.
	 */
	private static VendorInfo createVendorInfo() {
		VendorInfo vi = null;
		try {
			vi = new FlexVendorInfo();
		} catch (com.macrovision.flexlm.FlexlmException exc) {
			JOptionPane.showMessageDialog(new JFrame(), exc.getMessage(), stringTable[12], JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		return vi;
	}

	/**
	 * Records the feature and a version derived from the changelog, then runs exactly one of two
	 * checks. If that check fails, opens a dialog bound to this manager and returns the dialog's
	 * answer. Any exception prints its stack trace and yields false.
	 */
	public Boolean checkLicense(String featureName, IChangeLog changelog) {
		int[] originalStackContext = LicenseDialogPanel.getSnapshot();
		try {
			this.featureName = featureName;
			String version = changelog.currentVersion();
			int sep = version.lastIndexOf("");
			this.featureVersion = version.substring(0, sep);
			System.out.println(stringTable[71] + this.featureName);
			System.out.println(stringTable[51] + version);
			System.out.println(stringTable[33] + this.featureVersion);
			try {
				// When the plugin manager asks for a configuration check and reports no override,
				// the plugin configuration service decides the result and no license checkout
				// takes place.
				if (PluginManager.singleton().checkConfig()
						&& !PluginManager.singleton().overrideOK()) {
					System.out.println(stringTable[70]);
					checkedOut = this.checkOmegaConfig();
				} else {
					System.out.println(stringTable[7]);
					checkedOut = this.checkoutLicense();
				}
			} catch (java.lang.Exception e) { throw wrapException(e); }
			
			if (checkedOut) {
				return true;
			}
			LicenseDialogPanel dialog = new LicenseDialogPanel(this);
			// The dialog is modal, so setVisible blocks until it closes, and getResult is read
			// only after the user has finished with it.
			JDialog dlg = new JDialog(new JFrame(), true);
			dlg.add(dialog);
			dlg.setTitle(stringTable[34] + this.featureName);
			dlg.pack();
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);
			return dialog.getResult();
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks the feature name and then the version, each first for null and then for empty, so
	 * length() never runs on null. A failure sets errorMessage and returns false rather than
	 * throwing.
	 */
	public Boolean checkoutLicense() {
		try {

			try {
			// The plain Exception thrown here does not match the FlexlmException catch around it,
			// so it reaches the general handler, which prints a stack trace and uses the second
			// error prefix.
			if (this.featureName == null)
				throw new Exception(stringTable[20]);
			} catch (com.macrovision.flexlm.FlexlmException e) { throw wrapException(e); }

			try {
			if (this.featureName.length() == 0)
				throw new Exception(stringTable[45]);
			} catch (com.macrovision.flexlm.FlexlmException e) { throw wrapException(e); }

			try {
			if (this.featureVersion == null)
				throw new Exception(stringTable[60]);
			} catch (com.macrovision.flexlm.FlexlmException e) { throw wrapException(e); }

			try {
			if (this.featureVersion.length() == 0)
				throw new Exception(stringTable[67]);
			} catch (com.macrovision.flexlm.FlexlmException e) { throw wrapException(e); }

			FeatureSpecifier feature = new FeatureSpecifier(this.featureName, this.featureVersion);
			// An empty result means no license file exists and no setting pair had its second
			// value set, so the method stops before any License is created.
			String licenseFile = this.buildFeatureString();

			try {
			System.out.println(stringTable[72] + licenseFile);
			if (licenseFile.length() == 0)
				throw new Exception(stringTable[2]);
			} catch (com.macrovision.flexlm.FlexlmException e) { throw wrapException(e); }

			License lic = new License(
					feature,
					licenseFile,
					LicenseManager.createVendorInfo(),
					null);
			System.out.println(stringTable[27] + licenseFile);
			checkedOut = lic.checkout(1);
			System.out.println(stringTable[54]);
			System.out.println(stringTable[16] + this.featureName
					+ stringTable[61] + lic.getFeatureSpecifier().getVersion()
					+ stringTable[15] + lic.getLicenseSource().getName());
			this.license = lic;
			return true;
		} catch (com.macrovision.flexlm.FlexlmException e) {
			String msg = e.getMessage();
			this.errorMessage = stringTable[37] + msg;
			return false;
		} catch (java.lang.Exception e) {
			e.printStackTrace();
			String msg = e.getMessage();
			this.errorMessage = stringTable[46] + msg;
			return false;
		}
	}

	/**
	 * Creates the configuration server and registers it on the current plugin before asking it to
	 * check, so the plugin already holds the service during that check. Any exception is recorded
	 * and counts as a failed check.
	 */
	private boolean checkOmegaConfig() {
		try {
			System.out.println(stringTable[35]);
			OmegaIoServer ios = new OmegaIoServer();
			PluginManager.singleton().currentPlugin().setConfigService(ios);
			return ios.checkConfig();
		} catch (java.lang.Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	public String getServerHost() {
		return serverHost;
	}

	/**
	 * Each setter below stores "" in place of null, which keeps the invariant that no setting is
	 * ever null.
	 */
	public void setServerHost(String host) {
		if (host == null)
			host = "";
		this.serverHost = host;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String port) {
		if (port == null)
			port = "";
		this.serverPort = port;
	}

	public String getLicenseServer() {
		return licenseServer;
	}

	public void setLicenseServer(String licenseServer) {
		if (licenseServer == null)
			licenseServer = "";
		this.licenseServer = licenseServer;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String userName) {
		if (userName == null)
			userName = "";
		this.username = userName;
	}

	public String getVendorDaemon() {
		return vendorDaemon;
	}

	public void setVendorDaemon(String providerDaemon) {
		if (providerDaemon == null)
			providerDaemon = "";
		this.vendorDaemon = providerDaemon;
	}

	public String getKeyFile() {
		return keyFile;
	}

	public void setKeyFile(String licenseFileName) {
		if (licenseFileName == null)
			licenseFileName = "";
		this.keyFile = licenseFileName;
	}

	public String getLicenseFilePath() {
		return licenseFilePath;
	}

	public void setLicenseFilePath(String licenseFilePath) {
		if (licenseFilePath == null)
			licenseFilePath = "";
		this.licenseFilePath = licenseFilePath;
	}

	/**
	 * Builds the license source string. It starts with the stored license file path when that file
	 * exists, then appends one fragment for each setting pair that the branch for the current
	 * feature name selects.
	 */
	public String buildFeatureString() {
		int[] originalStackContext = LicenseDialogPanel.getSnapshot();
		String ls = "";

		// An empty path is treated as a missing file without touching the file system.
		if (this.licenseFilePath.length() == 0) {
			this.fileExists = false;
		} else {
			File f = new File(this.licenseFilePath);
			this.fileExists = f.exists();
		}
		if (this.fileExists)
			ls += this.licenseFilePath;

		if (ls.length() > 0 && !ls.endsWith(""))
			ls += "";

		// One feature name selects the product, host, version, server-list, port and key pairs;
		// any other name selects the server, license server and daemon pairs.
		if (this.featureName.equalsIgnoreCase(stringTable[50])) {
			if (this.hostId.length() == 0 && this.productName.length() > 0)
				ls += String.format(stringTable[41], this.productName);
			if (this.hostId.length() > 0 && this.productName.length() > 0)
				ls += String.format(stringTable[40], this.hostId, this.productName);
			if (ls.length() > 0 && !ls.endsWith(""))
				ls += "";
			if (this.productVersion.length() == 0 && this.serverList.length() > 0)
				ls += String.format(stringTable[29], this.serverList);
			if (this.productVersion.length() > 0 && this.serverList.length() > 0)
				ls += String.format(stringTable[30], this.productVersion, this.serverList);
			if (ls.length() > 0 && !ls.endsWith(""))
				ls += "";
			if (this.port.length() == 0 && this.licenseKey.length() > 0)
				ls += String.format(stringTable[29], this.licenseKey);
			if (this.port.length() > 0 && this.licenseKey.length() > 0)
				ls += String.format(stringTable[30], this.port, this.licenseKey);
		} else {
			// For each pair, an empty first value with a non-empty second value uses the
			// one-argument format, and two non-empty values use the two-argument format. For
			// example, an empty server host and a server port of "5000" add
			// format(stringTable[29], "5000"). An empty second value adds nothing.
			if (this.serverHost.length() == 0 && this.serverPort.length() > 0)
				ls += String.format(stringTable[29], this.serverPort);
			if (this.serverHost.length() > 0 && this.serverPort.length() > 0)
				ls += String.format(stringTable[30], this.serverHost, this.serverPort);
			if (ls.length() > 0 && !ls.endsWith(""))
				ls += "";
			if (this.licenseServer.length() == 0 && this.username.length() > 0)
				ls += String.format(stringTable[29], this.username);
			if (this.licenseServer.length() > 0 && this.username.length() > 0)
				ls += String.format(stringTable[30], this.licenseServer, this.username);
			if (ls.length() > 0 && !ls.endsWith(""))
				ls += "";
			if (this.vendorDaemon.length() == 0 && this.keyFile.length() > 0)
				ls += String.format(stringTable[29], this.keyFile);
			if (this.vendorDaemon.length() > 0 && this.keyFile.length() > 0)
				ls += String.format(stringTable[30], this.vendorDaemon, this.keyFile);
		}
		// When a refraction context is present, the panel snapshot is replaced with a new
		// one-element array before the string is returned.
		if (RefractionContext.getContext() != null) {
			LicenseDialogPanel.setSnapshot(new int[1]);
		}
		return ls;
	}

	public void setProductName(String apiName) {
		if (apiName == null)
			apiName = "";
		this.productName = apiName;
	}

	public void setHostId(String apiHost) {
		if (apiHost == null)
			apiHost = "";
		this.hostId = apiHost;
	}

	public void setPort(String apiPort) {
		if (apiPort == null)
			apiPort = "";
		this.serverList = apiPort;
	}

	public void setProductVersion(String apiVersion) {
		if (apiVersion == null)
			apiVersion = "";
		this.productVersion = apiVersion;
	}

	public void setLicenseKey(String apiLicense) {
		if (apiLicense == null)
			apiLicense = "";
		this.licenseKey = apiLicense;
	}

	public void setKeyFileName(String apiLicenseFile) {
		if (apiLicenseFile == null)
			apiLicenseFile = "";
		this.port = apiLicenseFile;
	}

	public String getHostId() {
		return this.hostId;
	}

	public String getProductName() {
		return this.productName;
	}

	public String getProductVersion() {
		return this.productVersion;
	}

	public String getServerList() {
		return this.serverList;
	}

	public String getPort() {
		return this.port;
	}

	public String getLicenseKey() {
		return this.licenseKey;
	}

	/**
	 * Null until checkoutLicense succeeds.
	 */
	public License getLicense() {
		return this.license;
	}

	public boolean isCheckedOut() {
		return this.checkedOut;
	}

	/**
	 * Returns its argument unchanged, so each throw wrapException(e) rethrows the same exception
	 * to the nearest enclosing handler.
	 */
	private static Exception wrapException(Exception cause) {
		return cause;
	}

	/**
	 * Holds 77 entries indexed directly throughout the class; it is assigned once, at the end of
	 * the static initializer.
	 */
	private static final String[] stringTable;

	// Decodes the encrypted string table: two blocks of length-prefixed chunks,
	// each chunk XOR-ed with a per-block seed and a 7-entry mask.
	static {
		String[] table = new String[77];
		int tableIndex = 0;
		String data = "";
		int length = "".length();
		char key = '\f';
		int base = 103;
		boolean lastBlock = false;
		int position = -1;

		// Each pass decodes one chunk whose length is the current key value. After the first
		// block, the key for the next chunk is the character that follows the chunk just read.
		while (true) {
			position++;
			char[] chars = data.substring(position, position + key).toCharArray();
			for (int keyIndex = 0; keyIndex < chars.length; keyIndex++) {
				int mask;
				switch (keyIndex % 7) {
				case 0:
					mask = 76;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 13;
					break;
				case 3:
					mask = 43;
					break;
				case 4:
					mask = 83;
					break;
				case 5:
					mask = 92;
					break;
				default:
					mask = 93;
					break;
				}
				// Each character is combined with the block's base value and the mask chosen by
				// its position modulo seven.
				chars[keyIndex] = (char) (chars[keyIndex] ^ (base ^ mask));
			}
			table[tableIndex++] = new String(chars).intern();

			if ((position += key) < length) {
				key = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}

			// When the first block is used up, the state is reset to read the second block, and
			// lastBlock makes the loop stop once that block ends.
			data = "";
			length = "".length();
			key = '\t';
			base = 83;
			lastBlock = true;
			position = -1;
		}
		stringTable = table;
	}
}
