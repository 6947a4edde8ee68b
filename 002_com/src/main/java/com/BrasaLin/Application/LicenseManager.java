package com.BrasaLin.Application;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.IChangeLog;
import com.BrasaLin.Refraction.RefractionSession;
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
	// Singleton instance
	protected static LicenseManager instance = null;
	protected License license;
	
	public void printState(String mess) {
		try {
            System.out.println(mess + STRINGS[23] + productName);
            System.out.println(mess + STRINGS[62] + serverName);
            System.out.println(mess + STRINGS[47] + serverPort);
            System.out.println(mess + STRINGS[16] + licenseKey);
            System.out.println(mess + STRINGS[65] + customerName);
            System.out.println(mess + STRINGS[55] + licenseServer);
            System.out.println(mess + STRINGS[45] + appTitle);
            System.out.println(mess + STRINGS[67] + appTitle);
            System.out.println(mess + STRINGS[67] + appTitle);
            System.out.println(mess + STRINGS[67] + appTitle);
            System.out.println(mess + STRINGS[67] + appTitle);
            System.out.println(mess + STRINGS[67] + appTitle);
            System.out.println(mess + STRINGS[29] + licenseFilePath);
            System.out.println(mess + STRINGS[14] + featureName);
            System.out.println(mess + STRINGS[20] + featureVersion);
            System.out.println(mess + STRINGS[24] + errorMessage);
       } catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} // of try/catch	
	}
	
	// Flexlm data items
    private String productName;
    private String serverName;
    private String serverPort;
    private String licenseKey;
    private String customerName;
    private String licenseServer;
    
	// Product data items
	private String appTitle;
	private String appVersion;
	private String secondaryName;
	private String secondaryVersion;
	private String tertiaryName;
	private String tertiaryVersion;
	
	private String licenseFilePath;
    
    private boolean checkedOut = false;
    public String featureName ="";
    public String featureVersion ="";
    public static Boolean fileExists;
    private String errorMessage = "";

    private static final String[] STRINGS;

	// Decodes the string table.
	static {
		String[] decoded = new String[79];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		outer: while (true) {
			int key = 24;
			pos++;
			String chunk = blob.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int mask;
					switch (idx % 7) {
						case 0:
							mask = 57;
							break;
						case 1:
							mask = 114;
							break;
						case 2:
							mask = 30;
							break;
						case 3:
							mask = 91;
							break;
						case 4:
							mask = 84;
							break;
						case 5:
							mask = 48;
							break;
						default:
							mask = 79;
							break;
					}
					chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
					case 0:
						decoded[count++] = value;
						if ((pos += chunkLength) < blobLength) {
							chunkLength = blob.charAt(pos);
							break;
						}
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += chunkLength) < blobLength) {
							chunkLength = blob.charAt(pos);
							continue outer;
						}
						blob = "";
						blobLength = "".length();
						chunkLength = '\n';
						pos = -1;
						break;
				}
				key = 36;
				pos++;
				chunk = blob.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
		STRINGS = decoded;
		instance = null;
		fileExists = false;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Clears the license information stored in Preferences.
	 */
	private void resetPreferences() {
		try { 
			Preferences p = Preferences.userRoot();
				p.put(STRINGS[42], "");
				p.put(STRINGS[40], "");
				p.put(STRINGS[76], "");
				p.put(STRINGS[64], "");
				p.put(STRINGS[22], "");
				p.put(STRINGS[26], "");
				p.put(STRINGS[30], "");
				p.put(STRINGS[31], "");
				p.put(STRINGS[39], "");
				p.put(STRINGS[11], "");				
				p.put(STRINGS[25], "");
				p.put(STRINGS[5], "");
				p.put(STRINGS[1], "");
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} // of try/catch	
	}

	/**
	 * This method will attempt to obtain license information
	 * from Preferences. Along the way it will check for 
	 * environment variables. Values set in the environment
	 * take precedence over saved Preferences.
	 */
	public void loadPreferences() {
		try { 
			Preferences p = Preferences.userRoot();
			// Test for environment variables
			try {
				setServerName(System.getenv(STRINGS[78]));
				setCustomerName(System.getenv(STRINGS[4]));
				setLicenseServer(System.getenv(STRINGS[27]));
				setProductName(System.getenv(STRINGS[68]));
				setServerPort(System.getenv(STRINGS[9]));
				setLicenseKey(System.getenv(STRINGS[48]));
				setAppVersion(System.getenv(STRINGS[12]));
				setAppTitle(System.getenv(STRINGS[50]));
				setSecondaryVersion(System.getenv(STRINGS[60]));
				setSecondaryName(System.getenv(STRINGS[46]));
				setTertiaryVersion(System.getenv(STRINGS[51]));
				setTertiaryName(System.getenv(STRINGS[18]));
				
				printState(STRINGS[28]);
				
				// Fall back to saved Preferences
				if ( licenseServer.length() == 0) { // not set in environment 
					setLicenseServer(p.get(STRINGS[19], ""));
					setLicenseKey(p.get(STRINGS[54], ""));
				}				
			} catch (Exception ex) {
				throw wrapError(ex);
			}
			// Check License Information
			try {
				// Check Customer name
				if (customerName.length() == 0) {
					setCustomerName(p.get(STRINGS[41], ""));
					setServerPort(p.get(STRINGS[77], ""));
				}
			} catch (Exception ex) {
				throw wrapError(ex);
			}
			try {
				// Check Product and Server Name
				if (serverName.length() == 0) {
					setServerName(p.get(STRINGS[38], ""));
					setProductName(p.get(STRINGS[32], ""));
				}
			} catch (Exception ex) {
				throw wrapError(ex);
			}
			try {
				// Check Tertiary Product Information
				if (tertiaryVersion.length() == 0) {
					setTertiaryVersion(p.get(STRINGS[21], ""));
					setTertiaryName(p.get(STRINGS[72], ""));
				}
			} catch (Exception ex) {
				throw wrapError(ex);
			}
			try {
				// Check Secondary Product Information
				if (secondaryVersion.length() == 0) {
					setSecondaryVersion(p.get(STRINGS[37], ""));
					setSecondaryName(p.get(STRINGS[33], ""));
				}
			} catch (Exception ex) {
				throw wrapError(ex);
			}
			try {
				// Check Pecos Product Information
				if (appVersion.length() == 0) {
					setAppVersion(p.get(STRINGS[17], ""));
					setAppTitle(p.get(STRINGS[49], ""));
				}
			} catch (Exception ex) {
				throw wrapError(ex);
			}
			setLicenseFilePath(p.get(STRINGS[74], ""));
			
			printState(STRINGS[36]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} // of try/catch	
	}
	
	public void savePreferences() {
		try { 
			Preferences p = Preferences.userRoot();
			// License information
			p.put(STRINGS[32], productName);
			p.put(STRINGS[77], serverPort);
			p.put(STRINGS[54], licenseKey);
			p.put(STRINGS[38], serverName);
			p.put(STRINGS[41], customerName);
			p.put(STRINGS[19], licenseServer);
			// Product information
			p.put(STRINGS[49], appTitle);
			p.put(STRINGS[33], secondaryName);
			p.put(STRINGS[72], tertiaryName);
			p.put(STRINGS[17], appVersion);
			p.put(STRINGS[37], secondaryVersion);
			p.put(STRINGS[21], tertiaryVersion);
			
			p.put(STRINGS[74], licenseFilePath);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} // of try/catch		
	}
	
	public static LicenseManager getInstance() {
		try {
			try {
				if (instance == null) {
					instance = new LicenseManager();
				} // of if
			} catch (Exception ex) {
				throw wrapError(ex);
			}
			return instance;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates the manager with empty license settings.
	 */
	protected LicenseManager() {
		String[] flags = TraceWindow.getFlags();
		productName = serverName = customerName = serverPort = "";
		licenseServer = licenseKey = appTitle = appVersion = "";
		secondaryName = secondaryVersion = tertiaryName = tertiaryVersion = "";
		licenseFilePath = "";

		if(Environment.e.containsValue(STRINGS[43])){
			resetPreferences();
		}
		
		if(flags != null) {
		RefractionSession.setCounter(RefractionSession.getCounter()+1);
		}
	}
	
	// Returns the given exception unchanged.
	private static Exception wrapError(Exception ex) {
			return ex;
	}

	/**
	 * Create the VendorInfo used for license checkout; exits on failure.
	 */
	private static VendorInfo createVendorInfo() {
		VendorInfo vendorInfo = null;
		try {
			vendorInfo = new FlexlmVendorInfo();
		} catch (FlexlmException flex) {
			JOptionPane.showMessageDialog(new JFrame(), flex.getMessage(),
					STRINGS[8], JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		return vendorInfo;
	}

    /**
     * Handle the request to validate the license
     * Open the dialog if necessary and pass on the results
     * @param feature Feature name to be verified
     * @param log change log supplying the current version
     */
	public Boolean validateLicense(String feature, IChangeLog log) {
		String[] flags = TraceWindow.getFlags();
		String logVersion = "";

		try {
			featureName = feature;
			logVersion = log.currentVersion();
			featureVersion = logVersion.substring(0, logVersion.lastIndexOf(""));
			System.out.println(STRINGS[35] + featureName);
			System.out.println(STRINGS[2] + logVersion);
			System.out.println(STRINGS[13] + featureVersion);
			try {
				boolean omegaConfig = PluginManager.singleton().checkConfig() && !PluginManager.singleton().overrideOK();
				if (omegaConfig) {
					try {
						// Omega
						System.out.println(STRINGS[71]);
						checkedOut = checkOmegaConfig();
					} catch (Exception ex) {
						throw wrapError(ex);
					} // of try/catch
				}
				if (!omegaConfig || flags != null) {
					try {
						System.out.println(STRINGS[3]);
						checkedOut = checkoutLicense();
					} catch (Exception ex) {
						throw wrapError(ex);
					} // of try/catch
				}
			} catch (Exception ex) {
				throw wrapError(ex);
			} // of try/catch
			if (checkedOut)
				return true;

			TraceWindow vw = new TraceWindow(this);
			JDialog dialog = new JDialog(new JFrame(), true);
			dialog.add(vw);
			dialog.setTitle(STRINGS[66] + featureName);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			return vw.getResult();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public Boolean checkoutLicense() {
		try {
			try {
				if (featureName == null)
					throw new Exception(STRINGS[15]);
				if (featureName.length() == 0)
					throw new Exception(STRINGS[6]);
				if (featureVersion == null)
					throw new Exception(STRINGS[10]);
				if (featureVersion.length() == 0)
					throw new Exception(STRINGS[73]);
			} catch (FlexlmException flex) {
				throw wrapError(flex);
			} // of try/catch

			FeatureSpecifier fs = new FeatureSpecifier(featureName, featureVersion);
			String featureString = buildFeatureString();
			
			try {
				System.out.println(STRINGS[69] + featureString);
				if (featureString.length() == 0)
					throw new Exception(STRINGS[70]);
			} catch (FlexlmException flex) {
				throw wrapError(flex);
			} // of try/catch

			License lic = new License(fs, featureString, createVendorInfo(), null);

			System.out.println(STRINGS[75] + featureString);
			
			checkedOut = lic.checkout(1);
			System.out.println(STRINGS[61]);
			System.out.println(STRINGS[58] + featureName + STRINGS[53] + lic.getFeatureSpecifier().getVersion()
					+ STRINGS[57] + lic.getLicenseSource().getName());

			license = lic;
			return checkedOut;
		} catch (FlexlmException flex) {
			errorMessage = STRINGS[44] + flex.getMessage();
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			errorMessage = STRINGS[56] + ex.getMessage();
			return false;
		}
	}
	
	/**
	 * Installs an OmegaIoServer as the current plugin's configuration
	 * service and checks its configuration.
	 * @return true when the configuration check succeeds
	 */
	private boolean checkOmegaConfig() {
		boolean result = false;
		try {
			System.out.println(STRINGS[59]);
			OmegaIoServer server = new OmegaIoServer();
			PluginManager.singleton().currentPlugin().setConfigService(server);
			result = server.checkConfig();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} // of try/catch
		return result;
	}	

	
	/**
	 * @return the productName
	 */
	public String getProductName() {
		return productName;
	}
	/**
	 * @param productName the productName to set
	 */
	public void setProductName(String productName) {
		if(productName==null)productName="";
		this.productName = productName;
	}
	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		if(serverName==null)serverName="";
		this.serverName = serverName;
	}
	/**
	 * @return the serverPort
	 */
	public String getServerPort() {
		return serverPort;
	}
	/**
	 * @param serverPort the serverPort to set
	 */
	public void setServerPort(String serverPort) {
		if(serverPort==null)serverPort="";
		this.serverPort = serverPort;
	}
	/**
	 * @return the customerName
	 */
	public String getCustomerName() {
		return customerName;
	}
	/**
	 * @param customerName the customerName to set
	 */
	public void setCustomerName(String customerName) {
		if(customerName==null)customerName="";
		this.customerName = customerName;
	}
	/**
	 * @return the licenseKey
	 */
	public String getLicenseKey() {
		return licenseKey;
	}
	/**
	 * @param licenseKey the licenseKey to set
	 */
	public void setLicenseKey(String licenseKey) {
		if(licenseKey==null)licenseKey="";
		this.licenseKey = licenseKey;
	}
	/**
	 * @return the licenseServer
	 */
	public String getLicenseServer() {
		return licenseServer;
	}
	/**
	 * @param licenseServer the licenseServer to set
	 */
	public void setLicenseServer(String licenseServer) {
		if(licenseServer==null)licenseServer="";
		this.licenseServer = licenseServer;
	}
	
	public String getLicenseFilePath() {
		return licenseFilePath;
	}
	/**
	 * @param licenseFilePath the licenseFilePath to set
	 */
	public void setLicenseFilePath(String licenseFilePath) {
		if(licenseFilePath==null)licenseFilePath="";
		this.licenseFilePath = licenseFilePath;
	}

    public String buildFeatureString() {
		final String delim = "";
		String[] flags = TraceWindow.getFlags();

		String featureString = "";
    	if(licenseFilePath.length() == 0) {
    		fileExists = false; 
    	} else {
        	File theFile = new File(licenseFilePath);
            fileExists = theFile.exists(); 
    	}
        if(fileExists) {
        	featureString = featureString + licenseFilePath;
        }
        // sanity check
        if((featureString.length()>0) && (!featureString.endsWith(delim))) featureString += delim; 

		encode: {
			// Encode the Pecos Product VendorInfo; the vendor entries below are skipped for it
			if (featureName.equalsIgnoreCase(STRINGS[52])) {
				
				if (appTitle.length() == 0 && appVersion.length() > 0) {
					featureString = featureString + String.format(STRINGS[34], appVersion);
				} else if(appTitle.length() > 0 && appVersion.length() > 0){
					featureString = featureString + String.format(STRINGS[0], appTitle, appVersion);
				}
	    		// sanity check
	    		if((featureString.length()>0) && (!featureString.endsWith(delim))) featureString += delim; 
				if (secondaryName.length() == 0 && secondaryVersion.length() > 0) {
					featureString = featureString + String.format(STRINGS[63], secondaryVersion);
				} else if(secondaryName.length() > 0 && secondaryVersion.length() > 0){
					featureString = featureString + String.format(STRINGS[7], secondaryName, secondaryVersion);
				}
	    		// sanity check
	    		if((featureString.length()>0) && (!featureString.endsWith(delim))) featureString += delim; 
				if (tertiaryName.length() == 0 && tertiaryVersion.length() > 0) {
					featureString = featureString + String.format(STRINGS[63], tertiaryVersion);
					break encode;
				} else if (tertiaryName.length() > 0 && tertiaryVersion.length() > 0){
					featureString = featureString + String.format(STRINGS[7], tertiaryName, tertiaryVersion);
					// vendor entries follow only when flags are set
					if (flags == null) break encode;
				} else {
					break encode;
				}
			} // of if

			// Encode the vendor information for product and server.
			if (productName.length() == 0 && serverName.length() > 0) {
				featureString = featureString + String.format(STRINGS[63], serverName);
			} else if(productName.length() > 0 && serverName.length() > 0) {
				featureString = featureString + String.format(STRINGS[7], productName, serverName);
			} // of if
			// sanity check
			if((featureString.length()>0) && (!featureString.endsWith(delim))) featureString += delim; 
			
			// Encode the vendor information for customer and port.
			if (serverPort.length() == 0 && customerName.length() > 0) {
				featureString = featureString + String.format(STRINGS[63], customerName);
			} else if(serverPort.length() > 0 && customerName.length() > 0){
				featureString = featureString + String.format(STRINGS[7], serverPort, customerName);
			} // of if
			// sanity check
			if((featureString.length()>0) && (!featureString.endsWith(delim))) featureString += delim; 
			
			// Encode the license key and server.
			if (licenseKey.length() == 0 && licenseServer.length() > 0) {
				featureString = featureString + String.format(STRINGS[63], licenseServer);
			} else if(licenseKey.length() > 0 && licenseServer.length() > 0){
				featureString = featureString + String.format(STRINGS[7], licenseKey, licenseServer);
			}
		}
		if(RefractionSession.getState()!=0) {
		TraceWindow.setFlags(new String[2]);
		}
		return featureString;
	}

	/**
	 * @param appVersion the appVersion to set
	 */
	public void setAppVersion(String appVersion) {
		if(appVersion==null)appVersion="";
		this.appVersion = appVersion;
	}

	/**
	 * @param appTitle the appTitle to set
	 */
	public void setAppTitle(String appTitle) {
		if(appTitle==null)appTitle="";
		this.appTitle = appTitle;
	}

	/**
	 * @param secondaryVersion the secondaryVersion to set
	 */
	public void setSecondaryVersion(String secondaryVersion) {
		if(secondaryVersion==null)secondaryVersion="";
		this.secondaryVersion = secondaryVersion;
	}

	/**
	 * @param secondaryName the secondaryName to set
	 */
	public void setSecondaryName(String secondaryName) {
		if(secondaryName==null)secondaryName="";
		this.secondaryName = secondaryName;
	}

	/**
	 * @param tertiaryVersion the tertiaryVersion to set
	 */
	public void setTertiaryVersion(String tertiaryVersion) {
		if(tertiaryVersion==null)tertiaryVersion="";
		this.tertiaryVersion = tertiaryVersion;
	}

	/**
	 * @param tertiaryName the tertiaryName to set
	 */
	public void setTertiaryName(String tertiaryName) {
		if(tertiaryName==null)tertiaryName="";
		this.tertiaryName = tertiaryName;
	}
	
	public String getAppTitle() {
		return appTitle;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getSecondaryName() {
		return secondaryName;
	}

	public String getSecondaryVersion() {
		return secondaryVersion;
	}

	public String getTertiaryName() {
		return tertiaryName;
	}

	public String getTertiaryVersion() {
		return tertiaryVersion;
	}

	public License getLicense() {
		return license;
	}
	
	public boolean isCheckedOut() {
		return checkedOut;
	}
}
