package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;

import com.torleto.projectupdate.config.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The tests run in the tray folder of a stand-in install (see pom.xml); each class lays it out
 * afresh with stubs/install.sh, its database stopped.
 */
public class TestInstall {

	public static Config layOut() throws Exception {
		Process process = new ProcessBuilder("bash", System.getProperty("basedir") + "/stubs/install.sh", "..")
				.inheritIO().start();
		assertEquals(0, process.waitFor());
		return Config.getNewInstance();
	}

	public static int count(Config config, String sql) throws SQLException {
		try (Connection conn = DriverManager.getConnection(config.getDbUrl(), config.getDbUserId(), config.getDbPassword());
				Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	public static void execute(Config config, String sql) throws SQLException {
		try (Connection conn = DriverManager.getConnection(config.getDbUrl(), config.getDbUserId(), config.getDbPassword());
				Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		}
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
