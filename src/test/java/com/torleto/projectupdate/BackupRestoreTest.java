/*
 * Checks OperationImpl backup and rollback and ExecuteSql script runs against the laid-out
 * install, writing backups into JUnit temporary folders. The first test backs up, damages data and
 * program files, restores, and then restores from data alone; the second runs scripts and a
 * failing dump; the third checks which folders backup and restore refuse.
 */
package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.sqlupdate.ExecuteSql;
import com.torleto.projectupdate.update.OperationImpl;

import java.io.File;
import java.io.IOException;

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
		// A backup holds projectBackup with the web program and dataBackup with the SQL dump, the
		// raw database files and a copy of upload.
		assertTrue(new File(dir, "projectBackup/WEB-INF/classes/properties/config.properties").isFile());
		assertTrue(TestInstall.read(new File(dir, "dataBackup/dbScript/pms.sql")).contains("'项目数'"));
		assertTrue(new File(dir, "dataBackup/dataFiles/ibdata1").isFile());
		assertTrue(new File(dir, "dataBackup/dataFiles/pms/project.ibd").isFile());
		assertTrue(new File(dir, "dataBackup/upload/readme.txt").isFile());
		assertTrue(operation.checkBackupFile(dir.getPath()));

		// One row, one upload file and one program file are removed after the backup, and the
		// services are stopped before restoring.
		TestInstall.execute(config, "delete from project where id = 2");
		new File(config.getProjectPath(), "upload/readme.txt").delete();
		new File(config.getProjectPath(), "index.html").delete();
		operation.stopService(new OperationText());

		operation.doRollbackProject(dir.getPath(), new OperationText());
		assertEquals(3, TestInstall.count(config, "select count(*) from project"));
		// Calling the procedure checks that stored routines came back along with the rows.
		TestInstall.execute(config, "call project_count()");
		assertTrue(new File(config.getProjectPath(), "upload/readme.txt").isFile());
		assertTrue(new File(config.getProjectPath(), "index.html").isFile());
		operation.stopService(new OperationText());

		// a folder holding the data backup alone leaves the program in place
		File dataOnly = tmp.newFolder("dataOnly");
		// Moving dataBackup out leaves dataOnly without projectBackup; index.html, restored just
		// above, must still be there afterwards.
		assertTrue(new File(dir, "dataBackup").renameTo(new File(dataOnly, "dataBackup")));
		operation.doRollbackProject(dataOnly.getPath(), new OperationText());
		assertTrue(new File(config.getProjectPath(), "index.html").isFile());
		operation.stopService(new OperationText());
	}

	@Test(timeout = 120000)
	public void scriptsRunWhateverTheyPrintAndFailuresAreReported() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		ExecuteSql sql = new ExecuteSql(operation);
		operation.startService(config.getDbService(), new OperationText());
		// The folder name holds a space, so the script path does too.
		File script = new File(tmp.newFolder("script folder"), "restore.sql");
		// The first statement prints 100000 characters; the row with id 9 shows that the insert
		// after it still ran.
		TestInstall.write(script, "SELECT REPEAT('x', 100000);\nINSERT INTO project VALUES (9, 'n');\n");
		sql.doRunScript(script.getPath());
		assertEquals(1, TestInstall.count(config, "select count(*) from project where id = 9"));

		TestInstall.write(script, "SELECT * FROM none;\n");
		try {
			sql.doRunScript(script.getPath());
			fail();
		} catch (JException e) {
			assertEquals("执行数据库脚本错误", e.getMessage());
		}

		File dump = new File(tmp.getRoot(), "none.sql");
		TestInstall.write(dump, "kept");
		try {
			sql.doBackupDbProAndFunc(tmp.getRoot().getPath(), "none");
			fail();
		} catch (IOException e) {
			// The failed dump of database "none" leaves the existing none.sql with its earlier
			// content.
			assertEquals("kept", TestInstall.read(dump));
		}
		operation.stopService(config.getDbService(), new OperationText());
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
		// A dataBackup folder alone is enough for the folder to count as holding a backup, so
		// doBackupProject refuses it.
		new File(used, "dataBackup").mkdir();
		TestInstall.write(new File(used, "note.txt"), "kept");
		try {
			operation.doBackupProject(used.getPath(), new OperationText());
			fail();
		} catch (JException e) {
			assertEquals("此目录下存在备份文件,请另选一个目录", e.getMessage());
		}

		// Clearing removes the backup parts only; note.txt stays.
		operation.clearProjectBackup(used.getPath(), new OperationText());
		assertFalse(operation.checkBackupFile(used.getPath()));
		assertTrue(new File(used, "note.txt").isFile());
	}
}
