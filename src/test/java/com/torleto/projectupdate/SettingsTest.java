/*
 * Checks the jobs that only edit files: licence copying, PreviewConfig load and save, and
 * AutoBackupConfig persistence and weekday mapping. The install is laid out once for the class, so
 * the three tests share it.
 */
package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torleto.projectupdate.config.AutoBackupConfig;
import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.config.PreviewConfig;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.update.OperationImpl;

import java.io.File;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that edit files only: licence, preview settings and auto-backup settings.
 */
public class SettingsTest {

	private static Config config;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void layOut() throws Exception {
		config = TestInstall.layOut();
	}

	@Test
	public void licenseIsCopiedIntoClassesAndAMissingOneRefused() throws Exception {
		OperationImpl operation = new OperationImpl(config);
		File license = tmp.newFile("new.lic");
		TestInstall.write(license, "licence text");
		// The licence is copied as WEB-INF/classes/license.lic under the project path.
		operation.setLicense(license.getPath(), new OperationText());
		assertEquals("licence text", TestInstall.read(new File(config.getProjectPath(), "WEB-INF/classes/license.lic")));
		try {
			operation.setLicense(new File(tmp.getRoot(), "none.lic").getPath(), new OperationText());
			fail();
		} catch (JException e) {
			// A path with no file fails with JException and this message.
			assertEquals("未找到许可证", e.getMessage());
		}
	}

	@Test
	public void previewSettingsAreSavedBesideTheOtherKeys() throws Exception {
		File file = new File("..", PreviewSetting.PREVIEW_CONFIG);
		// An unrelated key is appended so the save can be shown to keep it.
		TestInstall.write(file, TestInstall.read(file) + "other.key=kept\n");
		PreviewConfig preview = new PreviewConfig();
		preview.loadConfig(file);
		assertEquals("false", preview.getActive());
		preview.setActive("true");
		preview.setPort("8101");
		preview.saveConfig(file);

		PreviewConfig reloaded = new PreviewConfig();
		reloaded.loadConfig(file);
		assertEquals("true", reloaded.getActive());
		assertEquals("8101", reloaded.getPort());
		// The path is not changed by the test, yet must survive the save and reload.
		assertEquals(preview.getPath(), reloaded.getPath());
		assertTrue(TestInstall.read(file).contains("other.key=kept"));

		// a value the file did not hold fails the save, and the file keeps what it had
		TestInstall.write(file, "libreoffice.active=false\nlibreoffice.path=/opt/libreoffice\n");
		PreviewConfig partial = new PreviewConfig();
		partial.loadConfig(file);
		partial.setActive("true");
		try {
			partial.saveConfig(file);
			fail();
		} catch (NullPointerException e) {
			// The exact text is compared, so even a partial write would fail the test.
			assertEquals("libreoffice.active=false\nlibreoffice.path=/opt/libreoffice\n", TestInstall.read(file));
		}

		PreviewConfig missing = new PreviewConfig();
		missing.loadConfig(new File(tmp.getRoot(), "none.properties"));
		// A missing file raises no error and only leaves isLoaded false.
		assertFalse(missing.isLoaded());
	}

	@Test
	public void autoBackupSettingsSurviveASaveAndMapWeekdays() throws Exception {
		AutoBackupConfig backup = AutoBackupConfig.getInstance();
		// Database and full auto-backup start switched off in the laid-out install.
		assertFalse(backup.isDb());
		assertFalse(backup.isAll());
		backup.setDb(true);
		backup.setDbType(AutoBackupConfig.WEEK_TYPE);
		backup.setDbDate(new int[] { 6 });
		backup.setDbHours(9);
		backup.setDbMinutes(5);
		backup.setClearDbNum(5);
		backup.setPath(tmp.getRoot().getPath());
		backup.saveConfig();

		// The values are checked through getInstance after saveConfig.
		AutoBackupConfig reloaded = AutoBackupConfig.getInstance();
		assertTrue(reloaded.isDb());
		assertEquals(9, reloaded.getDbHours());
		assertEquals(5, reloaded.getDbMinutes());
		assertEquals(5, reloaded.getClearDbNum());
		assertEquals(tmp.getRoot().getPath(), reloaded.getPath());
		// 0 is Monday and 6 Sunday in the settings
		assertTrue(reloaded.getDbDateMap().containsKey(Calendar.SUNDAY));
		// Days 0 and 4 map to MONDAY and FRIDAY, and setAllDate updates the map at once, without a
		// save.
		reloaded.setAllDate(new int[] { 0, 4 });
		assertTrue(reloaded.getAllDateMap().containsKey(Calendar.MONDAY));
		assertTrue(reloaded.getAllDateMap().containsKey(Calendar.FRIDAY));
		assertEquals(2, reloaded.getAllDateMap().size());
	}
}
