/*
 * Drives OperationImpl's scheduled backup and clearing and MessageSender's reports. startWeb runs
 * stubs/TrayMessageServer.java as a separate Java process on a free port, logging what it receives
 * to a file, and stopWeb ends it after each test. The last test uses an in-process HttpServer
 * instead.
 */
package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torleto.projectupdate.config.AutoBackupConfig;
import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.message.MessageSender;
import com.torleto.projectupdate.update.OperationImpl;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scheduled backups as JTrayIcon.autoBackupDb and autoBackupAll join their parts, and the
 * report that MessageSender posts to the web stand-in, or caches while it is down.
 */
public class ScheduledBackupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process web;

	/**
	 * Polls the port every 100 ms, about ten seconds at most; the log is returned even if the
	 * server never answered, and the assertions then fail.
	 */
	private File startWeb(int port) throws Exception {
		File log = tmp.newFile("messages.log");
		web = new ProcessBuilder("java", System.getProperty("basedir") + "/stubs/TrayMessageServer.java",
				String.valueOf(port), log.getPath()).inheritIO().start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return log;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		return log;
	}

	@After
	public void stopWeb() {
		if (web != null) {
			web.destroy();
		}
	}

	/**
	 * The port is free when the socket closes, and a server can bind it later.
	 */
	private int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Sets the folder's modification time back by age milliseconds; names and ages give the same
	 * order, so either one picks the same oldest folder.
	 */
	private File oldBackup(File root, String name, long age) throws Exception {
		File dir = new File(root, name);
		dir.mkdir();
		dir.setLastModified(System.currentTimeMillis() - age);
		return dir;
	}

	@Test
	public void databaseBackupKeepsTheNewestAndIsReported() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		AutoBackupConfig backup = AutoBackupConfig.getInstance();
		File root = tmp.newFolder("backup folder");
		backup.setPath(root.getPath());
		// Keeping two database backups: with the new one there are three, so only the oldest goes;
		// keeping one full backup removes all1.
		backup.setClearDbNum(2);
		backup.setClearAllNum(1);
		File oldest = oldBackup(root, "autoBackupDB-2026-01-01", 3000000);
		File older = oldBackup(root, "autoBackupDB-2026-01-02", 2000000);
		File all1 = oldBackup(root, "autoBackupAll-2026-01-01", 2000000);
		File all2 = oldBackup(root, "autoBackupAll-2026-01-02", 1000000);
		int port = freePort();
		File log = startWeb(port);
		MessageSender sender = new MessageSender("http://127.0.0.1:" + port + "/");

		Date start = new Date();
		File path = new File(root, "autoBackupDB-2026-01-03");
		operation.backup(path.getPath(), new OperationText());
		operation.clearDbBackup(backup, new OperationText());
		sender.send(start, new Date(), path.getPath(), true, MessageSender.BACKUP_TYPE_DB);

		// The dump is named after its folder and is placed inside it.
		assertTrue(TestInstall.read(new File(path, path.getName() + ".sql")).contains("INSERT INTO `project`"));
		// After the backup the database service is not running.
		assertFalse(operation.checkServiceStatus(new String[] { config.getDbService() }));
		assertFalse(oldest.exists());
		assertTrue(older.exists());
		String report = TestInstall.read(log);
		assertTrue(report.contains("类型：数据库备份"));
		assertTrue(report.contains("备份目录：" + path.getPath()));
		assertTrue(report.contains("备份成功"));

		operation.clearAllBackup(backup, new OperationText());
		assertFalse(all1.exists());
		assertTrue(all2.exists());
		// Clearing full backups leaves the database backup folders alone.
		assertTrue(older.exists());
	}

	@Test
	public void reportsMadeWhileTheServerIsDownAreResent() throws Exception {
		TestInstall.layOut();
		int port = freePort();
		// Nothing listens on the port yet, so both sends fail and each message is cached as a
		// .cache file under ./cache.
		MessageSender sender = new MessageSender("http://127.0.0.1:" + port + "/sendTrayMessage.action");
		sender.send("第一条");
		sender.send("第二条\n第二行");
		File[] cached = new File("cache").listFiles((dir, name) -> name.endsWith(".cache"));
		assertEquals(2, cached.length);

		File log = startWeb(port);
		sender.resendCacheMessage();
		String report = TestInstall.read(log);
		assertTrue(report.contains("第一条$delimiter$"));
		// The line break inside the message is gone on resend, and each message ends with
		// $delimiter$ in the log.
		assertTrue(report.contains("第二条第二行$delimiter$"));
		assertEquals(0, new File("cache").listFiles((dir, name) -> name.endsWith(".cache")).length);
	}

	@Test
	public void aReplyThatIsNoResultKeepsTheReportForTheResend() throws Exception {
		TestInstall.layOut();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A reply of 200 with "OK" is not taken as a result, so the cached report stays for
			// the next resend.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
		});
		server.start();
		try {
			MessageSender sender = new MessageSender("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			sender.send("第三条");
			sender.resendCacheMessage();
			assertEquals(1, new File("cache").listFiles((dir, name) -> name.endsWith(".cache")).length);
		} finally {
			server.stop(0);
		}
	}
}
