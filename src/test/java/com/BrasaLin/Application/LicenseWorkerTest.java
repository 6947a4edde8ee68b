/*
 * Checks that LicenseWorker refuses a checkout. With no host and no licence file it reports that
 * no licence server is set, and with a host and port set the checkout fails with an exception
 * message. After these failures there is no licence status and no active licence.
 */
package com.BrasaLin.Application;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Application.Environment;

/** The licence check stays in force: the checkout is refused through the licence-server stand-in. */
class LicenseWorkerTest {

	@Test
	void checkoutIsRefusedByTheLicenceServerStandIn() {
		// The environment is initialised with no arguments before the singleton is used.
		Environment.init(new String[0]);
		LicenseWorker worker = LicenseWorker.singleton();
		worker.currentProduct = "Qualavo";
		worker.currentVersion = "25.10";

		worker.setHost("");
		worker.setLicFilePath("");
		assertFalse(worker.checkLicense());
		assertTrue(worker.getErrorMessage().contains("No license server"), worker.getErrorMessage());

		worker.setHost("localhost");
		worker.setPort("27000");
		assertFalse(worker.checkLicense());
		assertTrue(worker.getErrorMessage().startsWith("FlexlmException"), worker.getErrorMessage());
		assertFalse(worker.getLicStatus());
		assertNull(worker.getActiveLicense());
	}
}
