/*
 * Updates, backs up and rolls back an installed web application together with its MySQL data and
 * SVN files on Windows. doUpdate saves the data (a full backup, or only the data inside the
 * project folder), unzips the patch into a temp folder and copies the live property files and
 * license into it. It then wipes the project folder, copies the patch in, puts attachments and SVN
 * data back and runs the migration script while the database service is briefly started.
 * doBackupProject writes projectBackup and dataBackup folders that doRollbackProject later
 * restores from. Services are driven through cmd net start/stop, and paths come from the Config
 * given to setConfig (which must run before any other method) and from the project's
 * config.properties.
 */
package com.torleto.projectupdate.update;

import com.torleto.projectupdate.config.AutoBackupConfig;
import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.sqlupdate.ExecuteSql;
import com.torleto.projectupdate.util.ApacheZipTool;
import com.torleto.projectupdate.util.BlankUtil;
import com.torleto.sqltask.UpdateDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 此类中所有方法,应在发生异常时抛出 update 操作相关实现类
 * 
 */
public class OperationImpl implements Operation {
	private String backupProjectPath; // 备份到当前目录
	private String rollbackProjectPath; // 同当前程序目录(默认或用户设置)
	/**
	 * Database data folder, always the configured install path plus "/data"; set by init and used
	 * for every database file copy and delete.
	 */
	private String rollbackDbPath;
	private Config config;
	private static final String DB_LOG_FILE_NAME = "ib_logfile"; // 数据库日志文件
	private static final String DB_DATA_FILE_NAME = "ibdata1"; // 数据库数据文件
	public static final String DB_BACKUP_DATA_DIR = "dataFiles"; // 备份的数据库数据文件所在的文件夹名称
	public static final String DB_BACKUP_SCRIPT_DIR = "dbScript"; // 备份的数据库脚本文件夹名称

	/**
	 * Maps each entry name found in a data backup folder (upload, SVN, TEMP, CONF) to the property
	 * key holding its live location and a default relative path. updateRollbackFileData matches
	 * folder names against these constants with valueOf, so the names are case-sensitive and must
	 * equal the backup folder names.
	 */
	enum DataFileName {
		upload(KEY_UPLOAD_BACKUP_DIR, UPLOAD_BACKUP_DIR, true), SVN(KEY_SVN_REAL_DIR, SVN_REAL_DIR, true), TEMP(
				KEY_SVN_TEMP_DIR, SVN_TEMP_DIR, true), CONF(KEY_SVN_ACCESSFILE_FILE, SVN_ACCESSFILE_FILE, false);
		private String value, key; // 键值,默认备份还原路径
		private boolean dir; // 是否为文件夹

		/**
		 * Only non-folder entries (CONF) ever have their value read, so the upload entry's value
		 * has no effect on a restore.
		 */
		private DataFileName(String key, String value, boolean dir) {
			this.key = key;
			this.value = value;
			this.dir = dir;
		}

		public boolean isDir() {
			return dir;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Set once, from the first Config passed to setConfig on any instance; later configs do not
	 * change it.
	 */
	private static String UPLOAD_BACKUP_DIR;
	private static final String UPLOAD_DIR = "upload";
	public static final String UPDATE_PROJECT_BACKUP_DIR = "projectBackup"; // 主业务备份到projectBackup
	public static final String UPDATE_DATA_BACKUP_DIR = "dataBackup"; // 数据备份到dataBackup
	public static final String SVN_REAL_DIR = "SVN";
	public static final String SVN_TEMP_DIR = "TEMP";
	public static final String SVN_ACCESSFILE_FILE = "CONF/accessfile";
	private static final String CLASSES_PATH = "WEB-INF/classes";
	private static final String PROPERTIES_PACKAGE = "properties"; // 配置资源包名在classes下
	private static final String LICENSE_NAME = "license.lic";
	private static final String LDAP_NAME = "ldap.properties";
	private static final String CONF_NAME = "config.properties";
	private static final String IMCONFIG_NAME = "instantmessage.properties";
	/**
	 * Keys read from the project's config.properties to find the live attachment, SVN data, SVN
	 * temp and SVN access file locations.
	 */
	private static final String KEY_UPLOAD_BACKUP_DIR = "file.uploadPath";
	private static final String KEY_SVN_REAL_DIR = "svn.realPath";
	private static final String KEY_SVN_TEMP_DIR = "svn.tempPath";
	private static final String KEY_SVN_ACCESSFILE_FILE = "svn.accessFile";
	private static final String OPENFIRE_CONFIG = "conf/openfire.xml";

	private static final String DB_SCRIPT_SUFFIX = "sql";//备份数据库脚本的扩展名

	/**
	 * The static field is filled only while it is still null, with a second check inside the lock.
	 * init then derives the rollback paths from this config, so replacing the config recomputes
	 * them.
	 */
	public void setConfig(Config config) {
		this.config = config;
		if (UPLOAD_BACKUP_DIR == null) {
			synchronized (this) {
				if (UPLOAD_BACKUP_DIR == null) {
					UPLOAD_BACKUP_DIR = config.getDataFileDir();
				}
			}

		}
		init();
	}

	public Config getConfig() {
		return config;
	}

	public OperationImpl() {

	}

	public OperationImpl(Config config) {
		setConfig(config);
	}

	/**
	 * Rollback targets are the live install: the project folder itself and the MySQL data folder,
	 * e.g. install path "D:/app/mysql" gives "D:/app/mysql/data".
	 */
	private void init() {
		rollbackProjectPath = config.getProjectPath();
		rollbackDbPath = config.getDbInstallPath() + "/" + "data";

	}

	/**
	 * Does nothing when the patch path is missing or is a folder, so later steps then see an empty
	 * or missing temp folder.
	 */
	public void doUnZip(String patchPath, String toUnzipPath) throws IOException {
		File patch = new File(patchPath);
		if (patch.exists() && patch.isFile()) {
			File tempDir = new File(toUnzipPath);
			tempDir.mkdirs();
			ApacheZipTool.unZip(patch.getAbsolutePath(), tempDir.getAbsolutePath());
		}
	}

	/**
	 * Order matters. Data is saved before anything is deleted, and the live properties and license
	 * are copied into the unzipped patch before clearDir wipes the project folder. The property
	 * file returned by copyProperties lies inside the project folder, so it exists again only
	 * after the patch (now holding the old properties) is copied in, which is why
	 * updateRollbackFileData runs after that copy.
	 */
	@Override
	public void doUpdate(String patchPath, boolean isBackup, String backupPath,
			OperationText operationText) throws JException {
		// projectBackup（projectpath）主程序 dataBackup（数据＋资源文件）
		String fileDataPath = null;
		// With a backup, the data restored later comes from backupPath/dataBackup; without one,
		// only data living inside the project folder is saved to a millisecond-stamped temp
		// folder, since that is the only data the wipe below would destroy.
		if (isBackup) {
			doBackupProject(backupPath, operationText);
			fileDataPath = backupPath + "/" + UPDATE_DATA_BACKUP_DIR;
		} else {
			fileDataPath = System.getProperty("java.io.tmpdir") + "/" + System.currentTimeMillis();
			doBackupFileData(fileDataPath, false, operationText); // 仅备份项目目录内的数据
		}
		// 开始解压
		String tempPatchDir = System.getProperty("java.io.tmpdir") + "/" + "patch" + System.currentTimeMillis();
		try {
			operationText.set("正在解压文件");
			doUnZip(patchPath, tempPatchDir);
		} catch (IOException e) {
			throw new JException("解压缩补丁包错误", e, JException.SYS_ERROR);
		}

		// 本质配置
		File propertyFile = null;
		// The patch's classes folder, found case-insensitively anywhere in the unzipped tree;
		// copyProperties rejects a null result as a wrong patch.
		File targetDir = searchDir(new File(tempPatchDir), "classes");
		try {
			operationText.set("正在备份配置文件");
			propertyFile = copyProperties(targetDir, operationText);
		} catch (IOException e) {
			throw new JException("备份配置文件错误", e, JException.SYS_ERROR);
		}

		operationText.set("正在清理源文件");
		// Removes the project folder itself as well as its contents; copyDirectory recreates it.
		clearDir(rollbackProjectPath, operationText);
		try {
			File tempFile = new File(tempPatchDir);
			File[] files = tempFile.listFiles();
			// When the archive holds a single top-level entry, its contents are copied rather than
			// the entry itself, e.g. a zip with app/WEB-INF/... copies WEB-INF straight into the
			// project folder.
			if (files.length == 1) { // 只有一个文件夹 定位到该文件夹（因为压缩包中的文件夹不确定）
				tempFile = files[0];
			}
			operationText.set("正在更新程序文件");
			copyDirectory(tempFile.getAbsolutePath(), rollbackProjectPath, operationText);
		} catch (IOException e) {
			throw new JException("更新程序错误", e, JException.SYS_ERROR);
		}
		
		// Copies the license that copyProperties put at the root of the patch's classes folder
		// into WEB-INF/classes of the project, wherever that classes folder sat inside the
		// archive.
		try {
			File sourceLicenseFile = new File(targetDir, LICENSE_NAME);
			if (sourceLicenseFile.exists()) {
				File targetLicenseFile = new File(rollbackProjectPath
						+ "/" + CLASSES_PATH, LICENSE_NAME);
				copyFile(sourceLicenseFile, targetLicenseFile);
			}
		} catch (IOException e) {
			throw new JException("更新过程中还原授权文件错误", e, JException.SYS_ERROR);
		}

		try {
			operationText.set("正在附件文件");
			// Only after this restore is the patch temp folder removed; the data temp folder used
			// when isBackup is false is left in place.
			updateRollbackFileData(propertyFile, fileDataPath, operationText);
			clearDir(tempPatchDir, operationText); // 删除临时目录
		} catch (IOException e) {
			throw new JException("更新程序错误", e, JException.SYS_ERROR);
		}

		try {
			// startService also wipes and recreates the temp folders before starting the database;
			// the script runs against the running database and the service is stopped again
			// afterwards.
			operationText.set("正在更新数据库");
			startService(config.getDbService(), operationText);
			runUpdateScript(rollbackProjectPath + "/" + config.getScriptPath());
			stopService(config.getDbService(), operationText);
		} catch (Exception e) {
			throw new JException("更新数据库错误", e, JException.SYS_ERROR);
		}

	}

	/**
	 * Locations come from the just-updated config.properties. Each child of the backup folder
	 * whose name is not a DataFileName constant is skipped, which covers dataFiles and dbScript in
	 * a full backup. Folder entries are merged into their configured folder; the upload target
	 * gets "/upload" appended, e.g. file.uploadPath "D:/files" restores into "D:/files/upload", or
	 * projectPath/upload when blank.
	 */
	private void updateRollbackFileData(File propertyFile, String sourceDir,
			OperationText operationText) throws IOException {
		Properties prop = new Properties();
		InputStream is = new FileInputStream(propertyFile);
		prop.load(is);
		is.close();
		File source = new File(sourceDir);
		if (!source.exists() || (!source.isDirectory())) {
			return;
		}
		File[] subFiles = source.listFiles(); // 内部应该只是备份的附件文件夹,svn文件夹,svn文件
		if (BlankUtil.isBlank(subFiles)) {
			return;
		}
		for (File file : subFiles) {
			DataFileName type = null;
			try {
				type = DataFileName.valueOf(file.getName());
			} catch (Exception e) {
				continue;
			}

			// For a folder entry with no property set (other than upload), target stays null and
			// copyDirectory receives a null path.
			if (type.isDir()) {
				String target = prop.getProperty(type.getKey());
				if (type == DataFileName.upload) { // 针对okit upload文件夹
					if (BlankUtil.isBlank(target)) { // 未设置（默认）
						target = config.getProjectPath() + "/" + UPLOAD_DIR;
					} else { // 已设置
						target = target + "/" + UPLOAD_DIR;
					}
				}
				copyDirectory(file.getAbsolutePath(), target, operationText); // 还原文件夹
			} else {
				String target = prop.getProperty(type.getKey()); // 文件路径
				if (BlankUtil.isBlank(target)) { // 未设置（默认）
					target = config.getProjectPath() + "/" + type.getValue();
				}
				// A backup folder named CONF holds the access file at CONF/accessfile, so the file
				// inside it is copied rather than the folder.
				if (file.isDirectory()) { // 旧版本svn保存的是目录，兼容备份的为文件夹
					file = new File(source, type.getValue());
				}
				copyFile(file, new File(target));
			}
		}
	}

	/**
	 * A missing script is skipped silently. UpdateDB is given a query listing tasks already stored
	 * in migration_record and an insert recording each task with the current time, so the script
	 * is run against that record.
	 */
	private void runUpdateScript(String scriptPath) {
		File scriptFile = new File(scriptPath);
		if (!scriptFile.exists() || (!scriptFile.isFile())) {
			return;
		}
		UpdateDB updateDB = new UpdateDB();
		updateDB.setDriver(config.getDbDriver());
		updateDB.setUrl(config.getDbUrl());
		updateDB.setUserid(config.getDbUserId());
		updateDB.setPassword(config.getDbPassword());
		updateDB.setInserttask("insert into migration_record(task,running_time) values(?,now())");
		updateDB.setQuerytasks("select task from migration_record");
		updateDB.setQueryField("task");
		updateDB.setSrc(scriptPath);
		updateDB.setKeepFormat(true);
		updateDB.execute();
	}

	/**
	 * Prepares the unzipped patch to carry the live settings. If the install has a properties
	 * folder, the whole folder is merged into the patch's classes/properties. Otherwise
	 * config.properties (required) and ldap.properties (optional) come from classes directly. The
	 * returned file is always properties/config.properties under the live classes folder,
	 * whichever branch ran.
	 */
	private File copyProperties(File targetDir, OperationText operationText) throws IOException, JException {
		if (targetDir == null || !targetDir.exists()) {
			throw new JException("请选择正确的补丁文件", JException.PROMPT_MESSAGE);
		}
		File sourcePropertiesDir = new File(rollbackProjectPath
				+ "/" + CLASSES_PATH, PROPERTIES_PACKAGE);
		File sourceConfigFile = null; // 配置文件路径
		if (sourcePropertiesDir.exists()
				&& sourcePropertiesDir.isDirectory()) { // 资源包已存在
			copyDirectory(sourcePropertiesDir.getAbsolutePath(), targetDir + "/"
					+ PROPERTIES_PACKAGE, operationText);
		} else { // 资源包不存在（老版本）,配置文件在classes下
			sourceConfigFile = new File(rollbackProjectPath +
					"/" + CLASSES_PATH, CONF_NAME);
			if (!sourceConfigFile.exists()) {
				throw new JException("源程序缺少资源文件", JException.PROMPT_MESSAGE);
			}
			File targetConfigFile = new File(targetDir + "/"
					+ PROPERTIES_PACKAGE, CONF_NAME);
			copyFile(sourceConfigFile, targetConfigFile);

			// The instant message settings file in the patch is filled from config.properties, not
			// from a separate source file.
			File targetInstantFile = new File(targetDir + "/"
					+ PROPERTIES_PACKAGE, IMCONFIG_NAME);
			copyFile(sourceConfigFile, targetInstantFile);

			File sourceLDAPFile = new File(rollbackProjectPath
					+ "/" + CLASSES_PATH, LDAP_NAME);
			if (sourceLDAPFile.exists()) {
				File targetLDAPFile = new File(targetDir + "/"
						+ PROPERTIES_PACKAGE, LDAP_NAME);
				copyFile(sourceLDAPFile, targetLDAPFile);
			}
		}
		// The license is copied unconditionally here, so a missing live license file raises an
		// IOException from copyFile.
		File sourceLicenseFile = new File(rollbackProjectPath +
				"/" + CLASSES_PATH, LICENSE_NAME);
		File targetLicenseFile = new File(targetDir, LICENSE_NAME);
		copyFile(sourceLicenseFile, targetLicenseFile);

		return new File(sourcePropertiesDir, CONF_NAME);
	}

	/**
	 * 寻找一个指定文件名的文件夹
	 * 
	 * @param source
	 * @param fileName
	 * @return
	 */
	private File searchDir(File source, String fileName) {
		// Searches depth-first and case-insensitively. Returns the first match in listing order,
		// or null if none is found or source is no folder.
		File[] files = source.listFiles();
		File targetDir = null;
		if (files == null) {
			return null;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (file.getName().equalsIgnoreCase(fileName)) {
					targetDir = file;
				} else {
					targetDir = searchDir(file, fileName);
				}
				if (targetDir != null) {
					return targetDir;
				}
			}
		}
		return targetDir;
	}

	/**
	 * Records the projectBackup location in a field, readable through getBackupProjectPath after
	 * the copy.
	 */
	private void doBackupProjectFile(String backupPath,
			OperationText operationText) throws JException {
		backupProjectPath = backupPath + "/" + UPDATE_PROJECT_BACKUP_DIR;
		try {
			operationText.set("正在备份okit程序文件");
			copyDirectory(config.getProjectPath(), backupProjectPath,
					operationText);
		} catch (IOException e) {
			throw new JException("备份程序文件错误", e, JException.SYS_ERROR);
		}
	}

	/**
	 * Both steps write into backupPath/dataBackup: database files and scripts first, then
	 * attachments, SVN data and the access file.
	 */
	private void doBackupProjectData(String backupPath,
			OperationText operationText) throws JException {
		doBackupDb(backupPath + "/" + UPDATE_DATA_BACKUP_DIR, operationText);
		doBackupFileData(backupPath + "/" + UPDATE_DATA_BACKUP_DIR, true,
				operationText);
	}

	/**
	 * Services are stopped only if at least one was running, and restarted only then. doBackupDb
	 * starts and stops the database service on its own. A folder that already contains
	 * projectBackup or dataBackup is refused, so an existing backup is never overwritten.
	 */
	@Override
	public void doBackupProject(String backupPath, OperationText operationText)
			throws JException {
		// 如果服务开启,先停止服务
		boolean serviceStatus = checkServiceStatus(config.getServiceNames(true));
		if (serviceStatus) {
			stopService(config.getServiceNames(true), operationText);
		}

		boolean hasBackupFile = checkBackupFile(backupPath);
		if (hasBackupFile) {
			throw new JException("此目录下存在备份文件,请另选一个目录", JException.PROMPT_MESSAGE);
		}
		doBackupProjectFile(backupPath, operationText);
		doBackupProjectData(backupPath, operationText);

		// 开启服务
		if (serviceStatus) {
			startService(config.getServiceNames(false), operationText);
		}
	}

	// 复制文件夹
	private void copyDirectory(String sourceDir, String targetDir,
			OperationText operationText) throws IOException {
		File targetfile = new File(targetDir);
		if (!targetfile.exists()) {
			targetfile.mkdirs();
		}

		File[] files = new File(sourceDir).listFiles();
		if (BlankUtil.isBlank(files)) { // 源文件夹为空
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				copyDirectory(file.getAbsolutePath(),
						targetDir + "/" + file.getName(), operationText);
			} else {
				operationText.set("正在复制文件:" + file.getName());
				copyFile(file, new File(targetDir, file.getName()));
			}
		}
	}

	/**
	 * An existing target is deleted first; if that fails and the file is read-only, it is made
	 * writable so the FileOutputStream can overwrite it. Missing parent folders are created. Data
	 * moves in 5 KB chunks.
	 */
	private void copyFile(File sourceFile, File targetFile)
			throws IOException {
		if (targetFile.exists()) {
			if (!targetFile.delete()) {
				if (!targetFile.canWrite()) {
					targetFile.setWritable(true); // 删除失败且不可写时取消只读
				}
			}
		} else {
			if (!targetFile.getParentFile().exists()) { // 父目录不存在时创建
				targetFile.getParentFile().mkdirs();
			}
		}
		InputStream input = null;
		BufferedInputStream inputBuff = null;
		OutputStream output = null;
		BufferedOutputStream outputBuff = null;
		try {
			input = new FileInputStream(sourceFile);
			inputBuff = new BufferedInputStream(input);
			output = new FileOutputStream(targetFile);
			outputBuff = new BufferedOutputStream(output);

			byte[] buff = new byte[1024 * 5];

			int length = 0;
			while ((length = inputBuff.read(buff)) != -1) {
				outputBuff.write(buff, 0, length);
			}
			outputBuff.flush();
			inputBuff.close();
			input.close();
			outputBuff.close();
			output.close();
		} catch (IOException e) {
			throw e;
		} finally {
			if (outputBuff != null)
				outputBuff.close();
			if (output != null)
				output.close();
			if (inputBuff != null)
				inputBuff.close();
			if (input != null)
				input.close();
		}
	}

	@Override
	public void doRollbackProject(String source, OperationText operationText)
			throws JException {
		// Either projectBackup or dataBackup alone is enough to pass, and each restore step runs
		// only when its folder is there, so nothing is cleared without a backup to put back.
		boolean hasBackupFile = checkBackupFile(source);
		if (!hasBackupFile) {
			throw new JException("所选目录中没有备份文件!请重新选择", JException.PROMPT_MESSAGE);
		}
		if (new File(source, UPDATE_PROJECT_BACKUP_DIR).isDirectory())
			doRollbackProjectFile(source + "/" + UPDATE_PROJECT_BACKUP_DIR,
					operationText);
		if (new File(source, UPDATE_DATA_BACKUP_DIR).isDirectory())
			doRollbackProjectData(source + "/" + UPDATE_DATA_BACKUP_DIR,
					operationText);
	}

	@Override
	public boolean checkBackupFile(String source) {
		File dir = new File(source);
		if (!dir.exists() || (!dir.isDirectory())) {
			return false;
		}
		File[] dirs = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()
						&& (UPDATE_PROJECT_BACKUP_DIR.equals(pathname.getName()) || UPDATE_DATA_BACKUP_DIR
								.equals(pathname.getName()))) { // 按备份文件夹名判断是否存在备份
					return true;
				}
				return false;
			}
		});
		if (dirs.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The live license is stashed in a temp folder before the wipe and written back after the
	 * backup is copied in, so a rollback keeps the current license rather than the backed-up one.
	 */
	private void doRollbackProjectFile(String source, OperationText operationText)
			throws JException {
		try {
			// 授权文件暂存保存（清除源目录时会删除licen文件）
			String tempPatchDir = System.getProperty("java.io.tmpdir") + "/" + "patch" + System.currentTimeMillis();
			File sourceLicenseFile = new File(rollbackProjectPath
					+ "/" + CLASSES_PATH, LICENSE_NAME);
			File targetLicenseFile = null;
			if (sourceLicenseFile.exists()) {
				targetLicenseFile = new File(tempPatchDir, LICENSE_NAME);
				copyFile(sourceLicenseFile, targetLicenseFile);
			}

			operationText.set("正在删除okit源文件");
			clearDir(rollbackProjectPath, operationText);
			operationText.set("正在还原okit程序文件");
			copyDirectory(source, rollbackProjectPath, operationText);

			if (targetLicenseFile != null && targetLicenseFile.exists()) {
				copyFile(targetLicenseFile, sourceLicenseFile);
			}

			clearDir(tempPatchDir, operationText); // 删除提取到临时目录下的许可文件
		} catch (IOException e) {
			throw new JException("还原程序错误", e, JException.SYS_ERROR);
		}
	}

	private void clearDir(String dirPath, OperationText operationText) {
		File directory = new File(dirPath);
		clearDir(directory,operationText);
	}

	/**
	 * Deletes depth first and also removes the given folder itself. Failed deletes are ignored, so
	 * leftovers can remain without any error. A missing path or a plain file does nothing, and
	 * operationText may be null here.
	 */
	private void clearDir(File dir,OperationText operationText) {
		if (!dir.exists() || (!dir.isDirectory())) {
			return;
		}
		File[] fileList = dir.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				clearDir(fileList[i].getPath(),operationText);
			}
			try {
				if (operationText != null)
					operationText.set("正在删除文件:" + fileList[i].getName());
				fileList[i].delete();
			} catch (Exception e) {
			}
		}
		dir.delete();
	}

	// 查找项目下的配置文件，优先级[properties文件夹下的configFile>classes下的configFile]
	private File getProperties() {
		File property = new File(config.getProjectPath() + "/"
				+ CLASSES_PATH + "/" + PROPERTIES_PACKAGE, CONF_NAME);
		if (property.exists()) {
			return property;
		} else {
			return new File(config.getProjectPath() + "/"
					+ CLASSES_PATH + "/" + CONF_NAME);
		}
	}

	private Properties loadProperties() throws JException {
		File property = getProperties();
		Properties prop = new Properties();
		try {
			InputStream is = new FileInputStream(property);
			prop.load(is);
			is.close();
			return prop;
		} catch (IOException e) {
			throw new JException("读取项目资源文件失败", e, JException.SYS_ERROR);
		}
	}

	/**
	 * With all set, attachments are always copied and SVN data and the access file are copied
	 * whenever their properties exist. Otherwise each item is copied only if its path contains the
	 * project path as a substring. For example, projectPath "D:/app" and svn.realPath "D:/app/svn"
	 * is copied, while "E:/svn" is skipped because wiping the project would not touch it.
	 */
	private void doBackupFileData(String backupPath, boolean all,
			OperationText operationText) throws JException {
		Properties prop = loadProperties();

		String svnRealPath = prop.getProperty("svn.realPath");// svn目录不包括文件名
		String svnAccessFile = prop.getProperty("svn.accessFile"); // 具体到文件
		String uploadPath = prop.getProperty("file.uploadPath");
		String backup = null;
		// file.uploadPath names the folder that contains "upload", so "/upload" is appended here,
		// matching the restore side.
		if (all) { // 全部备份
			// 复制okit附件目录
			backup = backupPath + "/" + UPLOAD_DIR;
			if (BlankUtil.isBlank(uploadPath)) {
				uploadPath = config.getProjectPath() + "/" + UPLOAD_DIR;
			} else {
				uploadPath = uploadPath + "/" + UPLOAD_DIR;
			}
			try {
				operationText.set("正在备份okit附件");
				copyDirectory(uploadPath, backup, operationText);
			} catch (IOException e) {
				throw new JException("备份上传目录失败", e, JException.SYS_ERROR);
			}
			if (svnRealPath != null) {
				// 备份svn数据目录
				backup = backupPath + "/" + SVN_REAL_DIR;
				try {
					operationText.set("正在备份okit-svn数据文件");
					copyDirectory(svnRealPath, backup, operationText);
				} catch (IOException e) {
					throw new JException("备份svn数据目录失败", e, JException.SYS_ERROR);
				}
			}
			if (svnAccessFile != null) {
				// 备份svn权限文件accessFile
				try {
					operationText.set("正在备份okit-svn权限文件");
					// The access file always lands at backupPath/CONF/accessfile, the layout
					// updateRollbackFileData and doRollbackFileData expect.
					copyFile(new File(svnAccessFile), new File(backupPath,
							SVN_ACCESSFILE_FILE));
				} catch (IOException e) {
					throw new JException("备份svn访问权限文件失败", e, JException.SYS_ERROR);
				}
			}
		} else {
			if (BlankUtil.isBlank(uploadPath)) {
				try {
					operationText.set("正在备份okit附件");
					backup = backupPath + "/" + UPLOAD_DIR;
					String source = config.getProjectPath() + "/"
							+ UPLOAD_DIR;
					copyDirectory(source, backup, operationText);
				} catch (IOException e) {
					throw new JException("备份上传目录失败", e, JException.SYS_ERROR);
				}
			} else if (uploadPath.indexOf(config.getProjectPath()) != -1) { // 判断uploadPath是否指项目路径内
				try {
					operationText.set("正在备份okit附件");
					backup = backupPath + "/" + UPLOAD_DIR;
					copyDirectory(uploadPath + "/" + UPLOAD_DIR, backup,
							operationText);
				} catch (IOException e) {
					throw new JException("备份上传目录失败", e, JException.SYS_ERROR);
				}
			}

			if (svnRealPath != null
					&& svnRealPath.indexOf(config.getProjectPath()) != -1) { // 1-SVN(real)
				// 备份svn数据目录
				backup = backupPath + "/" + SVN_REAL_DIR;
				try {
					operationText.set("正在备份okit-svn数据文件");
					copyDirectory(svnRealPath, backup, operationText);
				} catch (IOException e) {
					throw new JException("备份svn数据目录失败", e, JException.SYS_ERROR);
				}
			}
			if (svnAccessFile != null
					&& svnAccessFile.indexOf(config.getProjectPath()) != -1) { // 2-accessFile
				// 备份svn权限文件accessFile
				try {
					operationText.set("正在备份okit-svn权限文件");
					copyFile(new File(svnAccessFile), new File(backupPath,
							SVN_ACCESSFILE_FILE));
				} catch (IOException e) {
					throw new JException("备份svn访问权限文件失败", e, JException.SYS_ERROR);
				}
			}
		}
	}

	/**
	 * 备份数据库创建脚本和数据文件
	 * 
	 * @param backupPath
	 * @throws JException
	 */
	private void doBackupDb(String backupPath,
			OperationText operationText) throws JException {
		startService(config.getDbService(), operationText); // 启动mysql服务
		ExecuteSql exeSql = new ExecuteSql(this); // 利用数据库连接执行语句生成脚本
		String targetScriptDir = backupPath + "/" + DB_BACKUP_SCRIPT_DIR; // 存放备份脚本文件的目录

		try {
			// 判断是否有即时通讯数据库,有则生成脚本
			String sourceImDbObjectDir = rollbackDbPath + "/"
					+ config.getImDbName();
			File sourceImDbDir = new File(sourceImDbObjectDir);
			// 生成创建脚本并保存
			operationText.set("正在产生项目管理数据库所需脚本");
			exeSql.doBackupDbProAndFunc(targetScriptDir, config.getDbName());
			if (sourceImDbDir.exists()) { // 已创建过即时消息数据库
				operationText.set("正在产生即时消息数据库所需脚本");
				exeSql.doBackupDbProAndFunc(targetScriptDir,
						config.getImDbName());
			}

			// 实现备份数据库文件：停止服务，复制数据文件,日志文件
			stopService(config.getDbService(), operationText); // 关闭mysql服务,方便对数据文件的操作
			File targetDir = new File(backupPath, DB_BACKUP_DATA_DIR);
			targetDir.mkdirs();
			File sourceFile = new File(rollbackDbPath, DB_DATA_FILE_NAME); // 备份ibdata文件
			File targetFile = new File(targetDir, DB_DATA_FILE_NAME);
			operationText.set("正在备份okit数据库数据文件:" + sourceFile.getName());
			copyFile(sourceFile, targetFile);
			// 复制ib_logfile文件至备份文件夹
			File dataFolder = new File(rollbackDbPath);
			// Takes every file in the data folder whose name starts with ib_logfile, e.g.
			// ib_logfile0 and ib_logfile1.
			File[] logFiles = dataFolder.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					if (name.startsWith(DB_LOG_FILE_NAME)) {
						return true;
					}
					return false;
				}
			});
			for (File logFile : logFiles) {
				File targetLogFile = new File(targetDir, logFile.getName());
				operationText.set("正在备份okit数据库日志文件:"
						+ logFile.getName());
				copyFile(logFile, targetLogFile);
			}

			operationText.set("正在备份项目管理数据库文件夹");
			String sourceDbObjectDir = rollbackDbPath + "/" + config.getDbName();
			String targetDbObjectDir = targetDir + "/" + config.getDbName();
			copyDirectory(sourceDbObjectDir, targetDbObjectDir, operationText);
			if (sourceImDbDir.exists()) { // 即时消息数据库存在则备份
				operationText.set("正在备份即时消息数据库文件夹");
				String targetImDbObjectDir = targetDir + "/"
						+ config.getImDbName();
				copyDirectory(sourceImDbObjectDir, targetImDbObjectDir,
						operationText);
			}

		} catch (IOException e) {
			throw new JException("备份数据库脚本错误", e, JException.SYS_ERROR);
		}
	}

	/**
	 * The database is restored before the file data, and both steps read the same dataBackup
	 * folder.
	 */
	private void doRollbackProjectData(String backupPath,
			OperationText operationText) throws JException {
		doRollbackDb(backupPath, operationText);
		doRollbackFileData(backupPath, operationText);

	}

	/**
	 * Each SVN item is replaced only when its property is set and the matching backup entry
	 * exists. The SVN data folder is cleared before copying so it matches the backup exactly;
	 * attachments follow the same clear-then-copy order, with the target resolved as in the backup
	 * step.
	 */
	private void doRollbackFileData(String backupPath,
			OperationText operationText) throws JException {
		Properties prop = loadProperties();

		String svnRealPath = prop.getProperty("svn.realPath");// svn目录不包括文件名
		String svnAccessFile = prop.getProperty("svn.accessFile"); // 具体到文件
		String uploadPath = prop.getProperty("file.uploadPath");
		File backup = null;

		if (!BlankUtil.isBlank(svnRealPath)) { // svn目录不为空
			backup = new File(backupPath + "/" + SVN_REAL_DIR);
			if (backup.exists() && backup.isDirectory()) {
				try {
					operationText.set("正在删除okit-svn 原数据文件");
					clearDir(svnRealPath, operationText);
					operationText.set("正在还原okit-svn 数据文件");
					copyDirectory(backup.getAbsolutePath(), svnRealPath,
							operationText);
				} catch (IOException e) {
					throw new JException("还原svn数据目录失败", e, JException.SYS_ERROR);
				}
			}
		}
		if (!BlankUtil.isBlank(svnAccessFile)) {
			backup = new File(backupPath + "/" + SVN_ACCESSFILE_FILE);
			if (backup.exists() && backup.isFile()) {
				try {
					operationText.set("正在还原okit-svn 权限文件");
					copyFile(backup, new File(svnAccessFile));
				} catch (IOException e) {
					throw new JException("还原svn访问权限文件失败", e, JException.SYS_ERROR);
				}
			}
		}

		backup = new File(backupPath + "/" + UPLOAD_DIR);
		if (backup.exists() && backup.isDirectory()) {
			try {
				String target = uploadPath;
				if (BlankUtil.isBlank(target)) {
					target = config.getProjectPath() + "/"
							+ UPLOAD_DIR;
				} else {
					target = target + "/" + UPLOAD_DIR;
				}
				operationText.set("正在删除okit附件文件");
				clearDir(target, operationText);
				operationText.set("正在还原okit附件文件");
				copyDirectory(backup.getAbsolutePath(), target, operationText);
			} catch (IOException e) {
				throw new JException("还原上传目录失败", e, JException.SYS_ERROR);
			}
		}

	}

	/**
	 * 还原数据库数据文件
	 * 
	 * @param backupPath
	 * @throws JException
	 */
	private void doRollbackDb(String backupPath, OperationText operationText)
			throws JException {
		// 如果服务开启,先停止服务
		boolean serviceStatus = checkServiceStatus(config.getServiceNames(true));
		if (serviceStatus) {
			stopService(config.getServiceNames(true), operationText);
		}

		// 还原数据文件
		String dataFiles = backupPath + "/" + DB_BACKUP_DATA_DIR;
		try {
			operationText.set("正在删除项目管理原数据库文件");
			clearDir(rollbackDbPath + "/" + config.getDbName(),
					operationText); // 删除数据库文件夹
			String sourceImDbObjectDir = rollbackDbPath + "/"
					+ config.getImDbName();
			File sourceImDbDir = new File(sourceImDbObjectDir);
			if (sourceImDbDir.exists()) {
				operationText.set("正在删除即时消息原数据库文件");
				clearDir(sourceImDbObjectDir, operationText);
			}

			operationText.set("正在还原okit数据库文件");
			copyDirectory(dataFiles, rollbackDbPath, operationText); // 还原数据文件夹
		} catch (IOException e) {
			throw new JException("还原数据库错误", e, JException.SYS_ERROR);
		}
		// 开启服务，正式执行还原标准数据库脚本
		if (startService(config.getServiceNames(false), operationText)) {
			// 还原标准数据库脚本
			operationText.set("正在执行还原项目管理数据库的脚本");
			String script = backupPath + "/" + DB_BACKUP_SCRIPT_DIR
					+ "/" + config.getDbName() + "." + DB_SCRIPT_SUFFIX; // 项目脚本文件
			executeScript(script);

			script = backupPath + "/" + DB_BACKUP_SCRIPT_DIR
					+ "/" + config.getImDbName() + "."
					+ DB_SCRIPT_SUFFIX; // 即时消息脚本文件
			File scriptImFile = new File(script);
			if (scriptImFile.exists()) {
				operationText.set("正在执行还原即时消息数据库的脚本");
				executeScript(script);
			}
		}
	}

	/**
	 * 根据脚本路径执行数据库执行脚本,（用此类的连接资源）
	 * 
	 * @param scriptPath
	 * @return
	 * @throws JException
	 */
	private boolean executeScript(String scriptPath) throws JException {
		File scriptFile = new File(scriptPath);
		if (!scriptFile.exists() || (!scriptFile.isFile())) {
			return false;
		}
		ExecuteSql execute = new ExecuteSql(this);
		execute.doRunScript(scriptPath);
		return true;
	}

	/**
	 * Runs "net stop" for each name in turn and waits for each process, ignoring its exit code, so
	 * a service that was already stopped does not raise an error. The first failure to launch
	 * aborts the remaining names.
	 */
	private boolean stopService(String[] serviceNames, OperationText operationText) throws JException {
		Runtime runtime = Runtime.getRuntime();
		String command = "cmd /c net stop ";
		for (String serviceName : serviceNames) {
			operationText.set("正在停止服务:" + serviceName);
			String executeCommand = command + serviceName;
			try {
				Process process = runtime.exec(executeCommand);
				process.waitFor();
			} catch (Exception e) {
				throw new JException("停止服务错误", e, JException.SYS_ERROR);
			}
		}
		return true;
	}

	@Override
	public boolean stopService(String serviceName, OperationText operationText) throws JException {
		return stopService(new String[] { serviceName }, operationText);
	}

	@Override
	public boolean stopService(OperationText operationText) throws JException {
		return stopService(config.getServiceNames(true), operationText);
	}

	// 清理临时文件后启动服务
	private boolean startService(String[] serviceNames, OperationText operationText) throws JException {
		Runtime runtime = Runtime.getRuntime();
		String command = "cmd /c net start ";
		// 删除temp文件夹中的所有temp文件夹
		operationText.set("正在清理临时文件，正在处理，请勿中断！");
		String tempPath = config.getTempPath().trim();
		String uploadPath = config.getUploadPath().trim();
		if (StringUtils.isNotBlank(tempPath) && StringUtils.isNotBlank(uploadPath)) {
			try {
				tempPath = tempPath.replace("/", "\\");
				uploadPath = uploadPath.replace("/", "\\");
				String executeCommand = "cmd /c rd /q /s \"" + tempPath + "\"";
				Process process = runtime.exec(executeCommand);
				process.waitFor();

				executeCommand = "cmd /c rd /q /s \"" + uploadPath + "\\temp\"";
				process = runtime.exec(executeCommand);
				process.waitFor();

				executeCommand = "cmd /c md \"" + tempPath + "\"";
				process = runtime.exec(executeCommand);
				process.waitFor();

				executeCommand = "cmd /c md \"" + uploadPath + "\\temp\"";
				process = runtime.exec(executeCommand);
				process.waitFor();
			} catch (Exception e) {
				throw new JException("清理临时文件错误", e, JException.SYS_ERROR);
			}
		}

		for (String serviceName : serviceNames) {
			operationText.set("正在启动服务:" + serviceName + "，正在处理，请勿中断！");
			String executeCommand = command + serviceName;
			try {
				Process process = runtime.exec(executeCommand);
				process.waitFor();
			} catch (Exception e) {
				throw new JException("启动服务错误", e, JException.SYS_ERROR);
			}
		}

		return true;
	}

	@Override
	public boolean startService(String serviceName, OperationText operationText)
			throws JException {
		return startService(new String[] { serviceName }, operationText);
	}

	@Override
	public boolean startService(OperationText operationText) throws JException {
		return startService(config.getServiceNames(false), operationText);
	}

	@Override
	public Map<String, Boolean> checkServiceStatus() {
		String[] serviceNames = config.getServiceNames(false);
		Map<String, Boolean> serviceStatus = new HashMap<>(
				serviceNames.length);
		for (String serviceName : serviceNames) {
			serviceStatus.put(serviceName, false);
		}
		String command = "cmd /c net start";
		Runtime runtime = Runtime.getRuntime();
		InputStream input = null;
		InputStreamReader reader = null;
		BufferedReader bufferReader = null;
		String inStr;
		try {
			Process process = runtime.exec(command);
			input = process.getInputStream();
			reader = new InputStreamReader(input);
			bufferReader = new BufferedReader(reader);
			while ((inStr = bufferReader.readLine()) != null) {
				for (String serviceName : serviceNames) {
					if (inStr.trim().equalsIgnoreCase(serviceName.trim())) {
						serviceStatus.put(serviceName, true);
					}
				}
			}
			bufferReader.close();
			reader.close();
			input.close();
			return serviceStatus;
		} catch (IOException e) {
			return serviceStatus;
		} finally {
			try {
				if (bufferReader != null)
					bufferReader.close();
				if (reader != null)
					reader.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public boolean checkServiceStatus(String[] serviceNames) {
		String command = "cmd /c net start";
		Runtime runtime = Runtime.getRuntime();
		InputStream input = null;
		InputStreamReader reader = null;
		BufferedReader bufferReader = null;
		String inStr;
		try {
			Process process = runtime.exec(command);
			input = process.getInputStream();
			reader = new InputStreamReader(input);
			bufferReader = new BufferedReader(reader);
			boolean status = false;
			l1: while ((inStr = bufferReader.readLine()) != null) {
				for (String serviceName : serviceNames) { // 任一服务在运行即返回
					if (inStr.trim().equalsIgnoreCase(serviceName.trim())) {
						status = true;
						break l1;
					}
				}
			}
			bufferReader.close();
			reader.close();
			input.close();
			return status;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (bufferReader != null)
					bufferReader.close();
				if (reader != null)
					reader.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
			}
		}
	}

	public String getBackupProjectPath() {
		return backupProjectPath;
	}

	public String getRollbackProjectPath() {
		return rollbackProjectPath;
	}

	public String getDBScriptSuffix() {
		return DB_SCRIPT_SUFFIX;
	}

	@Override
	public void setLicense(String licensePath, OperationText operationText) throws JException {
		File licenseFile = new File(licensePath);
		if (licenseFile.exists() && licenseFile.isFile()) {
			try {
				operationText.set("正在复制许可证:" + licenseFile.getName());
				copyFile(licenseFile, new File(config.getProjectPath()
						+ "/" + CLASSES_PATH, LICENSE_NAME));
			} catch (IOException e) {
				throw new JException("注册许可证失败", e, JException.SYS_ERROR);
			}
		} else {
			throw new JException("未找到许可证", JException.PROMPT_MESSAGE);
		}
	}

	@Override
	public void clearProjectBackup(String path, OperationText operationText) {
		operationText.set("正在删除原有备份文件");
		File dir = new File(path);
		if (!dir.exists() || (!dir.isDirectory())) {
			return;
		}
		File[] dirs = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()
						&& (UPDATE_PROJECT_BACKUP_DIR.equals(pathname.getName()) || UPDATE_DATA_BACKUP_DIR
								.equals(pathname.getName()))) {
					return true;
				}
				return false;
			}
		});
		if (BlankUtil.isBlank(dirs)) {
			return;
		}

		for (File file : dirs) {
			clearDir(file, operationText);
		}
	}

	@Override
	public void viewHomePage() {
		try {
			Runtime.getRuntime().exec("cmd /c start " + config.getHomePage());
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void viewHelpPage() {
		try {
			Runtime.getRuntime().exec("cmd /c start " + config.getHomePage() + "/help/index.html");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void viewOpenfirePage() {
		try {
			// The Openfire config is found by replacing "mysql" in the database install path with
			// "openfire/", e.g. "D:/app/mysql" gives "D:/app/openfire/conf/openfire.xml". The
			// admin console port read from it is opened on 127.0.0.1.
			String path = config.getDbInstallPath().replace("mysql", "openfire/")
					+ OPENFIRE_CONFIG;
			SAXReader reader = new SAXReader();
			Document doc = reader.read(new File(path));
			Node node = doc.selectSingleNode("//jive/adminConsole/port");
			String port = node.getText();
			Runtime.getRuntime().exec(
					"cmd /c start http://127.0.0.1:" + port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void backup(String path, OperationText operationText) throws JException {
		boolean stop = false;
		try {// 启动数据库服务，备份数据库，关闭服务
			if (!checkServiceStatus(new String[] { config.getDbService() })) {
				stop = true;
				startService(config.getDbService(), operationText);
			}
			operationText.set("正在生成sql脚本");

			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, dir.getName() + ".sql");

			Runtime runtime = Runtime.getRuntime();
			String cmd = "cmd /c mysqldump -u" + config.getDbUserId() + " -p"
					+ config.getDbPassword() + " --opt -R " + config.getDbName()
					+ " > \"" + file.getAbsolutePath() + "\"";
			File f = new File(config.getDbInstallPath() + File.separator
					+ "bin");
			Process process = runtime.exec(cmd, null, f);
			if (process.waitFor() != 0) {
				throw new JException("生成数据库备份脚本错误");
			}
		} catch (IOException e) {
			throw new JException("生成数据库备份脚本错误", e);
		} catch (InterruptedException e) {
			throw new JException("生成数据库备份脚本错误", e);
		} finally {
			if (stop) {
				stopService(config.getDbService(), operationText);
			}
		}
	}

	@Override
	public void clearAllBackup(AutoBackupConfig backupConfig, OperationText operationText) {
		clearBackup(backupConfig.getPath(), AutoBackupConfig.AUTO_BACKUPALL_DIR_PREFIX,
				backupConfig.getClearAllNum(),operationText);
	}

	@Override
	public void clearDbBackup(AutoBackupConfig backupConfig, OperationText operationText) {
		clearBackup(backupConfig.getPath(), AutoBackupConfig.AUTO_BACKUPDB_DIR_PREFIX,
				backupConfig.getClearDbNum(),operationText);
	}

	/**
	 * Keeps the newest num folders with the given prefix by modification time and deletes the
	 * rest. For example, 5 matching folders with num 3 are sorted newest first and indexes 3 and 4
	 * (the two oldest) are cleared; with 3 or fewer, nothing happens.
	 */
	private void clearBackup(String path, final String prefix, int num, OperationText operationText) {
		File file = new File(path);
		File[] backupDirs = file.listFiles(new FileFilter() {

			@Override
			public boolean accept(File f) {
				if (f.isDirectory() && f.getName().startsWith(prefix)) {
					return true;
				}
				return false;
			}
		});
		if (backupDirs.length <= num) { // 小于等于要保留的个数，不做操作
			return;
		}
		Arrays.sort(backupDirs, new Comparator<File>() { // 按修改时间从新到旧排序
					@Override
					public int compare(File f1, File f2) {
						return f1.lastModified() - f2.lastModified() >= 0 ? -1
								: 1;
					}
				});

		for (int i = num; i < backupDirs.length; i++) {
			clearDir(backupDirs[i],operationText);
		}
	}

	@Override
	public String getLocalhostIp() {
		String ip = "";
		File imConfigFile = new File(rollbackProjectPath + "/"
				+ CLASSES_PATH + "/" + PROPERTIES_PACKAGE, IMCONFIG_NAME);
		FileInputStream is = null;
		try {
			Properties prop = new Properties();
			is = new FileInputStream(imConfigFile);
			prop.load(is);
			ip = prop.getProperty("openfire.ip");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					is = null;
				}
			}
		}
		return ip;
	}

	/**
	 * 在conf/openfire.xml中把okit访问地址和xmpp域名里的老IP替换为新IP
	 * 
	 * @param newIp
	 *            新的IP|域名
	 * @param oldIp
	 *            老的IP|域名
	 */
	private void saveOpenfire_ipSetting(String newIp, String oldIp) {
		File file = new File(config.getDbInstallPath().replace("mysql", "openfire/")
				+ OPENFIRE_CONFIG);
		SAXReader reader = new SAXReader();
		XMLWriter writer = null;
		FileWriter fileWriter = null;
		try {

			Document doc = reader.read(file);
			Node node = doc.selectSingleNode("//jive/okit/url");
			if (node == null) {
				return;
			} else {
				node.setText(node.getText().replace(oldIp, newIp));
			}

			node = doc.selectSingleNode("//jive/xmpp/domain");
			if (node == null) {
				return;
			} else {
				node.setText(node.getText().replace(oldIp, newIp));
			}

			fileWriter = new FileWriter(file);
			writer = new XMLWriter(fileWriter);
			writer.write(doc);
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					writer = null;
					e.printStackTrace();
				}
			}
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					fileWriter = null;
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 修改外部邮箱内部链接设置，和openfire配置（共用）
	 */
	@Override
	public void setLocalhostIp(String newIp, String oldIp, OperationText operationText) throws JException {

		File imConfigFile = new File(rollbackProjectPath + "/"
				+ CLASSES_PATH + "/" + PROPERTIES_PACKAGE, IMCONFIG_NAME);
		InputStream is = null;
		OutputStream os = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			Class.forName(config.getDbDriver());
			conn = DriverManager.getConnection(config.getDbUrl().replace("pms", ""),
					config.getDbUserId(), config.getDbPassword());
			conn.setAutoCommit(false);
			String sql = "select id from pms.external_mailbox_setting";
			pstmt = conn.prepareStatement(sql);
			pstmt.executeQuery();
			ResultSet resultSet = pstmt.getResultSet();

			if (resultSet.next()) {// 存在
				sql = "UPDATE pms.external_mailbox_setting SET external_link_url = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, newIp);
				pstmt.execute();
			} else {// 不存在，新增
				sql = "INSERT INTO pms.external_mailbox_setting (id, external_sender_email, external_sender_name, external_email_host, external_send_isopen, external_link_url) VALUE (1, '', 'oKit', '', 0, ?)";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, newIp);
				pstmt.execute();
			}
			conn.commit();
			conn.setAutoCommit(true);

			saveOpenfire_ipSetting(newIp, oldIp); // 修改openfire

			Properties prop = new Properties();
			is = new FileInputStream(imConfigFile);
			prop.load(is);
			is.close();
			// The properties were fully loaded and their stream closed before this reopen
			// truncates the file, so the other keys are written back along with the new
			// openfire.ip.
			os = new FileOutputStream(imConfigFile);
			prop.setProperty("openfire.ip", newIp);
			prop.store(os, "update via tray");
		} catch (Exception e) {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.rollback();
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			String msg = "设置本机IP或域名失败";
			if (e instanceof SQLException) {
				msg += " - 连接数据库失败，请重启mysql";
			} else if (e instanceof IOException) {
				msg += " - 读取配置文件错误";
			}
			throw new JException(msg, e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					os = null;
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					is = null;
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					pstmt = null;
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					conn = null;
				}
			}
		}

	}
}
