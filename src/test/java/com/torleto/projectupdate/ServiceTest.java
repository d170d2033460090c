/*
 * Checks service start and stop through OperationImpl on a laid-out install. Starting all services
 * empties the temp folder and upload/temp but keeps the folders, and every status becomes true;
 * stopping turns them all false. Starting only the database shows per-service status and the
 * any-runs check.
 */
package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.update.OperationImpl;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class ServiceTest {

	@Test
	public void startClearsTempFoldersAndStopLeavesNothingRunning() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		File stale = new File(config.getTempPath(), "stale.tmp");
		TestInstall.write(stale, "x");
		File uploadTemp = new File(config.getUploadPath(), "temp/part.tmp");
		TestInstall.write(uploadTemp, "x");

		operation.startService(new OperationText());
		assertFalse(stale.exists());
		assertFalse(uploadTemp.exists());
		assertTrue(stale.getParentFile().isDirectory());
		assertFalse(operation.checkServiceStatus().containsValue(false));
		// Three rows show that the database holds the install's data once it runs.
		assertEquals(3, TestInstall.count(config, "select count(*) from project"));

		operation.stopService(new OperationText());
		assertFalse(operation.checkServiceStatus().containsValue(true));
	}

	@Test
	public void statusTellsEachServiceAndWhetherAnyRuns() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		operation.startService(config.getDbService(), new OperationText());
		Map<String, Boolean> status = operation.checkServiceStatus();
		assertTrue(status.get(config.getDbService()));
		assertTrue(status.containsValue(false));
		// Only the database runs, yet the check over all names is true, and it turns false once
		// that service stops.
		assertTrue(operation.checkServiceStatus(config.getServiceNames(true)));
		operation.stopService(config.getDbService(), new OperationText());
		assertFalse(operation.checkServiceStatus(config.getServiceNames(true)));
	}
}
