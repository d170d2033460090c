package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.update.OperationImpl;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupRestoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void restoreBringsBackWhatTheBackupHeld() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		operation.startService(new OperationText());
		File dir = tmp.newFolder("backup");

		operation.doBackupProject(dir.getPath(), new OperationText());
		assertTrue(new File(dir, "projectBackup/WEB-INF/classes/properties/config.properties").isFile());
		assertTrue(TestInstall.read(new File(dir, "dataBackup/dbScript/pms.sql")).contains("project_count"));
		assertTrue(new File(dir, "dataBackup/dataFiles/ibdata1").isFile());
		assertTrue(new File(dir, "dataBackup/dataFiles/pms/project.ibd").isFile());
		assertTrue(new File(dir, "dataBackup/upload/readme.txt").isFile());
		assertTrue(operation.checkBackupFile(dir.getPath()));

		TestInstall.execute(config, "delete from project where id = 2");
		new File(config.getProjectPath(), "upload/readme.txt").delete();
		new File(config.getProjectPath(), "index.html").delete();
		operation.stopService(new OperationText());

		operation.doRollbackProject(dir.getPath(), new OperationText());
		assertEquals(3, TestInstall.count(config, "select count(*) from project"));
		TestInstall.execute(config, "call project_count()");
		assertTrue(new File(config.getProjectPath(), "upload/readme.txt").isFile());
		assertTrue(new File(config.getProjectPath(), "index.html").isFile());
		operation.stopService(new OperationText());
	}

	@Test
	public void backupRefusesAFolderWithABackupAndRestoreOneWithout() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		File empty = tmp.newFolder("empty");
		try {
			operation.doRollbackProject(empty.getPath(), new OperationText());
			fail();
		} catch (JException e) {
			assertEquals("所选目录中没有备份文件!请重新选择", e.getMessage());
		}

		File used = tmp.newFolder("used");
		new File(used, "dataBackup").mkdir();
		TestInstall.write(new File(used, "note.txt"), "kept");
		try {
			operation.doBackupProject(used.getPath(), new OperationText());
			fail();
		} catch (JException e) {
			assertEquals("此目录下存在备份文件,请另选一个目录", e.getMessage());
		}

		operation.clearProjectBackup(used.getPath(), new OperationText());
		assertFalse(operation.checkBackupFile(used.getPath()));
		assertTrue(new File(used, "note.txt").isFile());
	}
}
