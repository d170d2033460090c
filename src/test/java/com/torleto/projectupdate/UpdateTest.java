package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.update.OperationImpl;
import com.torleto.projectupdate.util.ApacheZipTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String patch(String script) throws Exception {
		File root = tmp.newFolder("ROOT" + System.nanoTime(), "ROOT");
		TestInstall.write(new File(root, "index.html"), "v2");
		TestInstall.write(new File(root, "WEB-INF/classes/properties/config.properties"), "svn.url=http://patch\n");
		TestInstall.write(new File(root, "WEB-INF/sql/update.sql"), script);
		ApacheZipTool.doZip(root.getPath(), root.getParent());
		return new File(root.getParentFile(), "ROOT.zip").getPath();
	}

	@Test
	public void updateReplacesFilesKeepsSettingsAndRunsEachTaskOnce() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		String patch = patch("-- task: add_task\nCREATE TABLE task (\n  id INT PRIMARY KEY,\n  title VARCHAR(20)\n);\n\n"
				+ "-- task: fill_task\n-- two rows\nINSERT INTO task VALUES (1, 'a');\nINSERT INTO task VALUES (2, 'b');\n");

		operation.doUpdate(patch, false, null, new OperationText());
		assertEquals("v2", TestInstall.read(new File(config.getProjectPath(), "index.html")));
		String settings = TestInstall.read(new File(config.getProjectPath(), "WEB-INF/classes/properties/config.properties"));
		assertTrue(settings.contains("file.uploadPath"));
		assertTrue(new File(config.getProjectPath(), "WEB-INF/classes/license.lic").isFile());
		assertTrue(new File(config.getProjectPath(), "upload/readme.txt").isFile());
		operation.startService(config.getDbService(), new OperationText());
		assertEquals(2, TestInstall.count(config, "select count(*) from task"));
		assertEquals(2, TestInstall.count(config, "select count(*) from migration_record"));

		operation.doUpdate(patch, false, null, new OperationText());
		operation.startService(config.getDbService(), new OperationText());
		assertEquals(2, TestInstall.count(config, "select count(*) from task"));
		operation.stopService(config.getDbService(), new OperationText());
	}

	@Test
	public void aFailingTaskStopsTheUpdateAndKeepsEarlierTasksRecorded() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		String patch = patch("-- task: first\nCREATE TABLE t1 (id INT);\n-- task: broken\nCREATE TABLEX t2 (id INT);\n"
				+ "-- task: last\nCREATE TABLE t3 (id INT);\n");
		try {
			operation.doUpdate(patch, false, null, new OperationText());
			fail();
		} catch (JException e) {
			assertEquals("更新数据库错误", e.getMessage());
		}
		assertEquals(1, TestInstall.count(config, "select count(*) from migration_record where task = 'first'"));
		assertEquals(1, TestInstall.count(config, "select count(*) from migration_record"));
		operation.stopService(config.getDbService(), new OperationText());
	}

	@Test
	public void aMissingPatchOrOneWithoutClassesIsRefused() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		File root = tmp.newFolder("ROOT");
		TestInstall.write(new File(root, "index.html"), "v2");
		ApacheZipTool.doZip(root.getPath(), tmp.getRoot().getPath());
		for (String patch : new String[] { new File(tmp.getRoot(), "none.jpp").getPath(), new File(tmp.getRoot(), "ROOT.zip").getPath() }) {
			try {
				operation.doUpdate(patch, false, null, new OperationText());
				fail();
			} catch (JException e) {
				assertEquals("请选择正确的补丁文件", e.getMessage());
			}
		}
		assertTrue(new File(config.getProjectPath(), "index.html").isFile());
	}

	@Test
	public void aPatchEntryLeavingItsFolderIsRefused() throws Exception {
		File zip = tmp.newFile("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write('x');
		}
		File target = tmp.newFolder("unzip");
		try {
			ApacheZipTool.unZip(zip.getPath(), target.getPath());
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("解压路径错误"));
		}
		assertFalse(new File(target.getParentFile(), "evil.txt").exists());
	}
}
