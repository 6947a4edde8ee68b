/*
 * Holds the licence settings for a product and decides whether it may run. Values come from
 * environment variables, fall back to user preferences in pairs, and can be saved back or blanked.
 * runLicenseCheck takes the product name and version from a change log, then runs an Omega
 * configuration check, a FlexLM checkout or both; when neither passes it shows a modal
 * LicensePanel. checkoutLicense builds its licence source string with buildFeatureString from the
 * stored fields and the licence file path. Every label, key and message comes from the string
 * table filled in the static initializer.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.IChangeLog;
import com.BrasaLin.Refraction.RefractionModel;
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
 * One shared instance comes from getInstance. Every private string field starts as "" and each
 * setter maps null to "", so the length() calls below need no null checks; productName and
 * productVersion are public and can be null.
 */
public class LicenseManager implements FlexlmConstants
{
	private String serverName, serverPort, hostName, licenseServer, vendorKey;
	private String feature, featureVersion;
	private String featureSerial, featureDate, featureExpiry;
	private String licenseKey, licensePath, licenseFilePath;
	/**
	 * Set by runLicenseCheck and checkoutLicense and read by isChecked; the last check that ran
	 * decides its value.
	 */
	private boolean validated = false;
	static protected LicenseManager instance;
	/**
	 * Holds the License from the last checkoutLicense that got past its input checks, even when
	 * the checkout itself returned false.
	 */
	protected License license;
	
	public String
		productName, productVersion;
	/**
	 * Static and public; each buildFeatureString call sets it from the licence file path.
	 */
	public static Boolean fileExists;

	private String errorMessage;
	/**
	 * Prints each setting on its own line after the caller's prefix and a label from the string
	 * table; any exception goes to ExceptionMonitor rather than to the caller.
	 */
	public void dumpState(String prefix)	{
		try 	{
			System.out.println(prefix + encodedStrings[22] + serverName);
			System.out.println(prefix + encodedStrings[74] + serverPort);
			System.out.println(prefix + encodedStrings[34] + hostName);
			System.out.println(prefix + encodedStrings[3] + licenseServer);
			System.out.println(prefix + encodedStrings[1] + vendorKey);
			System.out.println(prefix + encodedStrings[12] + feature);
			System.out.println(prefix + encodedStrings[72] + featureVersion);
			System.out.println(prefix + encodedStrings[42] + featureVersion);
			System.out.println(prefix + encodedStrings[42] + featureVersion);
			System.out.println(prefix + encodedStrings[42] + featureVersion);
			System.out.println(prefix + encodedStrings[42] + featureVersion);
			System.out.println(prefix + encodedStrings[42] + featureVersion);
			System.out.println(prefix + encodedStrings[44] + licenseFilePath);
			System.out.println(prefix + encodedStrings[8] + productName);
			System.out.println(prefix + encodedStrings[40] + productVersion);
			System.out.println(prefix + encodedStrings[57] + errorMessage);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Protected so that instances come from getInstance. The models are read before the fields are
	 * reset, and the RefractionModel counter goes up by one only when LicensePanel already holds
	 * models.
	 */
	protected LicenseManager()
	{
		RefractionModel[] models = LicensePanel.getModels();
		
		productName = productVersion = "";
		errorMessage = "";
		serverPort = serverName = vendorKey = hostName = "";
		feature = licenseServer = "";
		featureVersion = featureSerial = "";
		featureDate = featureExpiry = "";
		licenseKey = licensePath = licenseFilePath = "";
		// Blanks the stored preferences when one of the environment settings matches a value from
		// the table, so the next loadSettings finds only environment values.
		if (Environment.settings.containsValue(encodedStrings[58]))	{
			clearPreferences();
		}
		if (models != null)
		{
			RefractionModel.setCounter(RefractionModel.getCounter() + 1);
		}
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	/**
	 * Writes "" under the same thirteen preference keys that saveSettings writes, leaving the
	 * fields in memory unchanged.
	 */
	private void clearPreferences()
	{
		try	{
			Preferences prefs = Preferences.userRoot();

			prefs.put(encodedStrings[68], "");
			prefs.put(encodedStrings[16], "");
			prefs.put(encodedStrings[49], "");
			prefs.put(encodedStrings[25], "");
			prefs.put(encodedStrings[66], "");
			prefs.put(encodedStrings[17], "");
			prefs.put(encodedStrings[46], "");
			prefs.put(encodedStrings[76], "");
			prefs.put(encodedStrings[35], "");
			prefs.put(encodedStrings[41], "");
			prefs.put(encodedStrings[5], "");
			prefs.put(encodedStrings[64], "");
			prefs.put(encodedStrings[26], "");
		}	catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Environment variables are read first and then overridden pair by pair from preferences. A
	 * pair is reloaded whenever its first value is still empty, and both members are replaced. For
	 * example, an empty feature with a set licence-server variable replaces both with their
	 * preference values. The licence file path is always taken from preferences.
	 */
	public void loadSettings()
	{
		try	{
			Preferences prefs = Preferences.userRoot();

			try	{
				setServerPort(System.getenv(encodedStrings[9]));
				setVendorKey(System.getenv(encodedStrings[0]));
				setFeature(System.getenv(encodedStrings[10]));
				setServerName(System.getenv(encodedStrings[69]));
				setHostName(System.getenv(encodedStrings[18]));
				setLicenseServer(System.getenv(encodedStrings[7]));
				setFeatureSerial(System.getenv(encodedStrings[48]));
				setFeatureVersion(System.getenv(encodedStrings[43]));
				setFeatureExpiry(System.getenv(encodedStrings[54]));
				setFeatureDate(System.getenv(encodedStrings[71]));
				setLicensePath(System.getenv(encodedStrings[67]));
				setLicenseKey(System.getenv(encodedStrings[28]));
				if (feature.length() == 0)	{
					setFeature(prefs.get(encodedStrings[63], ""));
					setLicenseServer(prefs.get(encodedStrings[4], ""));
				}
			}	catch (Exception ex) { throw ex; }
			try	{
				if (vendorKey.length() == 0)	{
					setVendorKey(prefs.get(encodedStrings[30], ""));
					setHostName(prefs.get(encodedStrings[31], ""));
				}
			}	catch (Exception ex) { throw ex; }
			try	{
				if (serverPort.length() == 0)	{
					setServerPort(prefs.get(encodedStrings[20], ""));
					setServerName(prefs.get(encodedStrings[38], ""));
				}
			}	catch (Exception ex) { throw ex; }
			try	{
				if (licensePath.length() == 0)	{
					setLicensePath(prefs.get(encodedStrings[45], ""));
					setLicenseKey(prefs.get(encodedStrings[75], ""));
				}
			}	catch (Exception ex) { throw ex; }
			try	{
				if (featureExpiry.length() == 0)	{
					setFeatureExpiry(prefs.get(encodedStrings[60], ""));
					setFeatureDate(prefs.get(encodedStrings[51], ""));
				}
			}	catch (Exception ex) { throw ex; }
			try	{
				if (featureSerial.length() == 0)	{
					setFeatureSerial(prefs.get(encodedStrings[15], ""));
					setFeatureVersion(prefs.get(encodedStrings[32], ""));
				}
			}	catch (Exception ex) { throw ex; }
			setLicenseFilePath(prefs.get(encodedStrings[21], ""));
		}	catch (Exception ex)	{ ExceptionMonitor.add(ex); }
	}

	/**
	 * Stores all thirteen fields in the user root preferences. A failure partway leaves the keys
	 * already written in place and is recorded in ExceptionMonitor.
	 */
	public void saveSettings()
	{
		try	{
			Preferences prefs = Preferences.userRoot();

			prefs.put(encodedStrings[68], serverName);
			prefs.put(encodedStrings[16], hostName);
			prefs.put(encodedStrings[49], licenseServer);
			prefs.put(encodedStrings[25], serverPort);
			prefs.put(encodedStrings[66], vendorKey);
			prefs.put(encodedStrings[17], feature);
			prefs.put(encodedStrings[76], featureVersion);
			prefs.put(encodedStrings[41], featureDate);
			prefs.put(encodedStrings[64], licenseKey);
			prefs.put(encodedStrings[35], featureSerial);
			prefs.put(encodedStrings[5], featureExpiry);
			prefs.put(encodedStrings[26], licensePath);
			prefs.put(encodedStrings[46], licenseFilePath);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards; if the
	 * constructor throws, the stack trace is printed and null is returned.
	 */
	static public LicenseManager getInstance()
	{
		try	{
			try	{
				if (instance == null)	{
					instance = new LicenseManager();
				}
			}	catch (Exception ex) { throw ex; }
			return instance;
		}	catch (Exception ex) { ex.printStackTrace();  return null; }
	}

	/**
	 * A FlexlmException while building the vendor info shows an error dialog and ends the process
	 * with status 1, so callers never receive null from a failed build.
	 */
	private static VendorInfo createVendorInfo()
	{
		VendorInfo vendor = null;

		try	{
			vendor = new LicenseVendorInfo();
		}	catch (FlexlmException ex)	{
			JOptionPane.showMessageDialog(new JFrame(), ex.getMessage(), encodedStrings[11], JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		return vendor;
	}

	/**
	 * Returns true when the automatic check passes, otherwise whatever the user's LicensePanel
	 * dialog reports. A null change log or any exception prints a stack trace and returns false.
	 */
	public Boolean runLicenseCheck(String appName, IChangeLog changeLog)
	{
		RefractionModel[] models = LicensePanel.getModels();
		try	{
			productName = appName;
			String version = changeLog.currentVersion();

			try	{
				productVersion = version.substring(0, version.lastIndexOf(""));
				System.out.println(encodedStrings[2] + productName);
				System.out.println(encodedStrings[24] + version);
				System.out.println(encodedStrings[65] + productVersion);
				try	{
					// The Omega path is taken only when the plugin configuration check passes and
					// no override is allowed.
					boolean useOmega = PluginManager.singleton().checkConfig() && !(PluginManager.singleton().overrideOK());
					if (useOmega)	{
						System.out.println(encodedStrings[73]);
						validated = configureOmegaService();
					}
					// with models set, the FlexLM checkout also runs after the Omega check
					if (!useOmega || models != null)	{
						System.out.println(encodedStrings[47]);
						validated = checkoutLicense();
					}
				}	catch (Exception ex) { throw ex; }
			}	catch (Exception ex) { throw ex; }
			if (validated)	{
				return true;
			}
			else	{
				// The dialog is modal, so setVisible blocks until the panel is closed, and
				// getResult is read only after that.
				LicensePanel dialog = new LicensePanel(this);
				JDialog detailsDialog = new JDialog(new JFrame(), true);

				detailsDialog.add(dialog);
				detailsDialog.setTitle(encodedStrings[33] + productName);
				detailsDialog.pack();
				detailsDialog.setLocationRelativeTo(null);
				detailsDialog.setVisible(true);
				return dialog.getResult();
			}
		}	catch (Exception ex)	{
				ex.printStackTrace();
				return false;
			}
	}

	/**
	 * Returns false with errorMessage set when the inputs are missing or the checkout fails. The
	 * inner catches handle only FlexlmException, so the plain Exceptions for a missing name,
	 * version or licence string fall through to the last handler, which prints the trace and uses
	 * a different message prefix.
	 */
	public Boolean checkoutLicense()
	{
		try	{
			try	{
				if (productName == null) throw new Exception(encodedStrings[50]);
			}	catch (FlexlmException ex) { throw ex; }
			try	{
				if (productName.length() == 0) throw new Exception(encodedStrings[13]);
			}	catch (FlexlmException ex) { throw ex; }
			try	{
				if (productVersion == null) throw new Exception(encodedStrings[56]);
			}	catch (FlexlmException ex) { throw ex; }
			try	{
				if (productVersion.length() == 0) throw new Exception(encodedStrings[29]);
			}	catch (FlexlmException ex) { throw ex; }
			// The name and version were checked just above, and buildFeatureString depends on
			// productName not being null.
			FeatureSpecifier spec = new FeatureSpecifier(productName, productVersion);
			String licenseSettings = buildFeatureString();
			try	{
				System.out.println(encodedStrings[53] + licenseSettings);
				if (licenseSettings.length() == 0) throw new Exception(encodedStrings[59]);
			}	catch (FlexlmException ex) { throw ex; }
			// createVendorInfo may end the process here instead of returning.
			License lic = new License(spec, licenseSettings, createVendorInfo(), null);
			System.out.println(encodedStrings[37] + licenseSettings);
			validated = lic.checkout(1);
			System.out.println(encodedStrings[61]);
			System.out.println(encodedStrings[70] + productName + encodedStrings[52]
					+ lic.getFeatureSpecifier().getVersion() + encodedStrings[14]
					+ lic.getLicenseSource().getName());
			license = lic;
			return validated;
		}	catch (FlexlmException ex)	{
				errorMessage = encodedStrings[6] + ex.getMessage();
				return false;
			}
		catch (Exception ex) {
			ex.printStackTrace();
			errorMessage = encodedStrings[19] + ex.getMessage();
			return false;
		}
	}

	/**
	 * Installs a new OmegaIoServer as the config service of the current plugin and returns that
	 * server's own config check; any exception is recorded and gives false.
	 */
	private boolean configureOmegaService()
	{
		try	{
			System.out.println(encodedStrings[39]);
			com.solvofen.omega.io.OmegaIoServer ioServer = new OmegaIoServer();
			PluginManager.singleton().currentPlugin().setConfigService(ioServer);
			return ioServer.checkConfig();
		}	catch (Exception ex) { ExceptionMonitor.add(ex); }
		return false;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String val)
	{
		serverName = val == null ? "" : val;
	}

	public String getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(String val)
	{
		serverPort = val == null ? "" : val;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String val)
	{
		hostName = val == null ? "" : val;
	}

	public String getVendorKey()
	{
		return vendorKey;
	}

	public void setVendorKey(String val)
	{
		vendorKey = val == null ? "" : val;
	}

	public String getLicenseServer()
	{
		return licenseServer;
	}

	public void setLicenseServer(String val)
	{
		licenseServer = val == null ? "" : val;
	}

	public String getFeature()
	{
		return feature;
	}

	public void setFeature(String val)
	{
		feature = val == null ? "" : val;
	}

	public String getLicenseFilePath()
	{
		return licenseFilePath;
	}

	public void setLicenseFilePath(String val)
	{
		licenseFilePath = val == null ? "" : val;
	}

	/**
	 * Builds the licence source string in order: the licence file path when that file exists, then
	 * paired entries from the fields. For each pair, an empty first value with a set second value
	 * uses a one-argument format, both set uses a two-argument format, and an empty second value
	 * adds nothing. For example, an empty serverName with serverPort set adds only the port
	 * format. Throws NullPointerException when productName is null.
	 */
	public String buildFeatureString()
	{
		// Read once at entry, so the models set at the end of this call do not affect this call.
		RefractionModel[] models = LicensePanel.getModels();
		
		String result = "";

		if (licenseFilePath.length() == 0)	{
			fileExists = false;
		}
		else	{
			File file = new File(licenseFilePath);

			fileExists = file.exists();
		}
		if (fileExists)	{
			result += licenseFilePath;
		}
		if (result.length() > 0 && !result.endsWith(""))	{
			result += "";
		}
		// the product-specific entries take the place of the server entries
		boolean addServers = true;
		if (productName.equalsIgnoreCase(encodedStrings[23]))	{
			addServers = false;
			if (featureVersion.length() == 0 && featureSerial.length() > 0)	{
				result += String.format(encodedStrings[36], featureSerial);
			}
			if (featureVersion.length() > 0 && featureSerial.length() > 0)	{
				result += String.format(encodedStrings[27], featureVersion, featureSerial);
			}
			if (result.length() > 0 && !result.endsWith(""))	{
				result += "";
			}
			if (featureDate.length() == 0 && featureExpiry.length() > 0)	{
				result += String.format(encodedStrings[62], featureExpiry);
			}
			if (featureDate.length() > 0 && featureExpiry.length() > 0)	{
				result += String.format(encodedStrings[55], featureDate, featureExpiry);
			}
			if (result.length() > 0 && !result.endsWith(""))	{
				result += "";
			}
			if (licenseKey.length() == 0 && licensePath.length() > 0)	{
				result += String.format(encodedStrings[62], licensePath);
			}
			if (licenseKey.length() > 0 && licensePath.length() > 0)	{
				result += String.format(encodedStrings[55], licenseKey, licensePath);
				addServers = models != null;
			}
		}
		if (addServers)	{
			if (serverName.length() == 0 && serverPort.length() > 0)	{
				result += String.format(encodedStrings[62], serverPort);
			}
			if (serverName.length() > 0 && serverPort.length() > 0)	{
				result += String.format(encodedStrings[55], serverName, serverPort);
			}
			if (result.length() > 0 && !result.endsWith(""))	{
				result += "";
			}
			if (hostName.length() == 0 && vendorKey.length() > 0)	{
				result += String.format(encodedStrings[62], vendorKey);
			}
			if (hostName.length() > 0 && vendorKey.length() > 0)	{
				result += String.format(encodedStrings[55], hostName, vendorKey);
			}
			if (result.length() > 0 && !result.endsWith(""))	{
				result += "";
			}
			if (licenseServer.length() == 0 && feature.length() > 0)	{
				result += String.format(encodedStrings[62], feature);
			}
			if (licenseServer.length() > 0 && feature.length() > 0)	{
				result += String.format(encodedStrings[55], licenseServer, feature);
			}
		}
		// A status of 0 installs a four-element model array. Later calls then see models as
		// non-null, which changes addServers here, the check order in runLicenseCheck and the
		// constructor's counter update.
		if (RefractionModel.getStatus() == 0) LicensePanel.setModels(new RefractionModel[4]);
		return result;
	}

	public void setFeatureSerial(String val)
	{
		featureSerial = val == null ? "" : val;
	}

	public void setFeatureVersion(String val)
	{
		featureVersion = val == null ? "" : val;
	}

	public void setFeatureExpiry(String val)
	{
		featureExpiry = val == null ? "" : val;
	}

	public void setFeatureDate(String val)
	{
		featureDate = val == null ? "" : val;
	}

	public void setLicensePath(String val)
	{
		licensePath = val == null ? "" : val;
	}

	public void setLicenseKey(String val)
	{
		licenseKey = val == null ? "" : val;
	}
	
	public String getFeatureVersion()
	{
		return featureVersion;
	}

	public String getFeatureSerial()
	{
		return featureSerial;
	}

	public String getFeatureDate()
	{
		return featureDate;
	}

	public String getFeatureExpiry()
	{
		return featureExpiry;
	}

	public String getLicenseKey()
	{
		return licenseKey;
	}

	public String getLicensePath()
	{
		return licensePath;
	}
	
	public License getLicense()
	{
		return license;
	}
	
	/**
	 * Reports the last result stored by runLicenseCheck or checkoutLicense without running a new
	 * check.
	 */
	public boolean isChecked()
	{
		return validated;
	}

    // encoded strings
private static final String [] encodedStrings;
/**
 * Fills the 77-entry table read by every method above and then resets the shared statics. Entries
 * are read from two blocks in sequence, and each block has its own base key. Each character is
 * combined with that base key and a key chosen by its position modulo 7.
 */
static
{
	String[] decoded = new String [77];
	int strId = 0;

	String encodedStr = "";
	int idx = -1, offset = 12, strLen = encodedStr.length ();
	// the second block is decoded with another base key
	boolean secondBlock = false;

	while (true)
	{
		// The pre-increment makes the substring start one character after idx, skipping the length
		// character. The first entry of the first block is 12 characters long and the first entry
		// of the second block is 10.
		String s = encodedStr.substring (++idx, idx + offset);
		int blockKey = secondBlock ? 116 : 84;

		char [] chars = s.toCharArray ();
		for (int i = 0, len = chars.length; i < len; i++)
		{
			int xorKey;
			switch (i % 7)
			{
			case 0:
				xorKey = 28;
				break;
			case 1:
				xorKey = 110;
				break;
			case 2:
				xorKey = 28;
				break;
			case 3:
				xorKey = 20;
				break;
			case 4:
				xorKey = 38;
				break;
			case 5:
				xorKey = 66;
				break;
			default:
				xorKey = 102;
				break;
			}
			chars[i] = (char) (chars[i] ^ (blockKey ^ xorKey));
		}
		// strId counts entries across both blocks, so the second block continues filling the array
		// where the first block stopped.
		decoded [strId++] = new String (chars).intern ();
		idx += offset;
		if (idx < strLen)
		{
			// the char at idx holds the length of the next entry
			offset = encodedStr.charAt (idx);
			continue;
		}
		// After the first block runs out, the loop starts over on the second block; the second
		// time the data runs out, it stops.
		if (secondBlock)
			break;
		encodedStr = "";
		strLen = encodedStr.length ();
		offset = 10;
		idx = -1;
		secondBlock = true;
	}
	encodedStrings = decoded;
	instance = null;
	fileExists = false;
}
 }
