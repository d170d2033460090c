/*
 * Checks PortConfig's load and save methods for the Apache, MySQL and Tomcat ports against a fresh
 * install laid out before each test. Each test loads one port, changes it, saves it into every
 * file that repeats it, and checks the file text, Config in memory and Config as reloaded. The
 * last test checks that missing files and missing keys are left as they were.
 */
package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.PortConfig;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * The three port dialogs, saving to the files in the order PortSetting does.
 */
public class PortTest {

	/**
	 * The laid-out install is read and written under the parent of the working directory.
	 */
	private static final String OKIT = "..";

	private static final String OPENFIRE_CONFIG = "openfire/conf/openfire.xml";

	private Config config;

	private PortConfig ports;

	@Before
	public void layOut() throws Exception {
		config = TestInstall.layOut();
		ports = new PortConfig();
	}

	private String read(String path) throws Exception {
		return TestInstall.read(new File(OKIT, path));
	}

	@Test
	public void apachePortReachesEveryFileThatRepeatsIt() throws Exception {
		ports.loadApache(new File(OKIT, PortSetting.APACHE_CONFIG));
		assertEquals("8080", ports.getApachePort());
		ports.setApachePort("8090");
		ports.saveApacheSetting(new File(OKIT, PortSetting.APACHE_CONFIG));
		ports.saveConfig_apacheSetting(new File(OKIT, PortSetting.CONFIG_PROPERTIES));
		// The tray save also updates the Config it is given; getNewInstance below shows that the
		// file holds the same value.
		ports.saveTray_apacheSetting(new File(OKIT, PortSetting.TRAY_CONFIG), config);
		ports.saveOpenfire_apacheSetting(new File(OKIT, OPENFIRE_CONFIG));

		assertTrue(read(PortSetting.APACHE_CONFIG).contains("Listen 8090"));
		// The properties file escapes each colon as "\:", written "\\:" in Java source.
		assertTrue(read(PortSetting.CONFIG_PROPERTIES).contains("svn.url=http\\://127.0.0.1\\:8090/svn"));
		assertEquals("http://127.0.0.1:8090", config.getHomePage());
		assertEquals(config.getHomePage(), Config.getNewInstance().getHomePage());
		assertTrue(read(OPENFIRE_CONFIG).contains("<url>127.0.0.1:8090</url>"));
	}

	@Test
	public void mysqlPortReachesEveryFileThatRepeatsIt() throws Exception {
		ports.loadMysql(new File(OKIT, PortSetting.MYSQL_CONFIG));
		assertEquals("3306", ports.getMysqlPort());
		ports.setMysqlPort("3307");
		ports.saveMysqlSetting(new File(OKIT, PortSetting.MYSQL_CONFIG));
		ports.saveApache_mysqlSetting(new File(OKIT, PortSetting.APACHE_CONFIG));
		ports.saveConfig_mysqlSetting(new File(OKIT, PortSetting.CONFIG_PROPERTIES));
		ports.saveTray_mysqlSetting(new File(OKIT, PortSetting.TRAY_CONFIG), config);
		ports.saveOpenfire_mysqlSetting(new File(OKIT, OPENFIRE_CONFIG));
		ports.saveFineReport_mysqlSetting(new File(OKIT, PortSetting.FINEREPORT_CONFIG));

		// No 3306 may remain, so every occurrence in the file was replaced.
		assertFalse(read(PortSetting.MYSQL_CONFIG).contains("3306"));
		assertTrue(read(PortSetting.APACHE_CONFIG).contains("port=3307,"));
		assertTrue(read(PortSetting.CONFIG_PROPERTIES).contains("127.0.0.1\\:3307/pms"));
		assertTrue(config.getDbUrl().startsWith("jdbc:mysql://127.0.0.1:3307/pms"));
		assertEquals(config.getDbUrl(), Config.getNewInstance().getDbUrl());
		assertFalse(read(OPENFIRE_CONFIG).contains("3306"));
		assertTrue(read(PortSetting.FINEREPORT_CONFIG).contains("127.0.0.1:3307/pms"));
	}

	@Test
	public void tomcatRewritesOnlyThePortsMarkedChanged() throws Exception {
		ports.loadTomcat(new File(OKIT, PortSetting.TOMCAT_CONFIG));
		assertEquals("8005", ports.getTomcatShutPort());
		assertEquals("8088", ports.getTomcatHttpPort());
		assertEquals("8009", ports.getTomcatAjpPort());
		String apache = read(PortSetting.APACHE_CONFIG);

		ports.setTomcatHttpPort("8089");
		ports.setTomcatHttpChanged(true);
		// The shutdown port changes without its flag, so the save keeps 8005 while the flagged
		// HTTP port becomes 8089.
		ports.setTomcatShutPort("8006");
		ports.saveTomcatSetting(new File(OKIT, PortSetting.TOMCAT_CONFIG));
		String server = read(PortSetting.TOMCAT_CONFIG);
		assertTrue(server.contains("port=\"8089\""));
		assertTrue(server.contains("port=\"8005\""));
		// The save clears the flag, and the Apache file is untouched by a Tomcat save.
		assertFalse(ports.isTomcatHttpChanged());
		assertEquals(apache, read(PortSetting.APACHE_CONFIG));

		ports.setTomcatAjpPort("8010");
		ports.setTomcatAjpChanged(true);
		// The Apache save runs before saveTomcatSetting, which resets the changed flags, as the
		// HTTP flag showed above.
		ports.saveApache_tomcatSetting(new File(OKIT, PortSetting.APACHE_CONFIG));
		ports.saveTomcatSetting(new File(OKIT, PortSetting.TOMCAT_CONFIG));
		assertTrue(read(PortSetting.TOMCAT_CONFIG).contains("port=\"8010\""));
		assertTrue(read(PortSetting.APACHE_CONFIG).contains("ProxyPass / ajp://127.0.0.1:8010/"));
	}

	@Test
	public void filesThatCannotBeReadOrLackTheirKeyAreLeftAsTheyWere() throws Exception {
		File apache = new File(OKIT, PortSetting.APACHE_CONFIG);
		File mysql = new File(OKIT, PortSetting.MYSQL_CONFIG);
		// With both files deleted, neither save throws nor creates the file.
		assertTrue(apache.delete() && mysql.delete());
		ports.setTomcatAjpPort("8010");
		ports.saveApache_tomcatSetting(apache);
		ports.setMysqlPort("3307");
		ports.saveMysqlSetting(mysql);
		assertFalse(apache.exists());
		assertFalse(mysql.exists());

		// The multiline pattern blanks the dbUrl line, and the save must then leave the text
		// exactly as written.
		String settings = read(PortSetting.TRAY_CONFIG).replaceAll("(?m)^com\\.torleto\\.projectupdate\\.dbUrl=.*$", "");
		TestInstall.write(new File(OKIT, PortSetting.TRAY_CONFIG), settings);
		ports.saveTray_mysqlSetting(new File(OKIT, PortSetting.TRAY_CONFIG), config);
		assertEquals(settings, read(PortSetting.TRAY_CONFIG));
	}
}
