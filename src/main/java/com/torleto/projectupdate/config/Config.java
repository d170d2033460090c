/*
 * Loads installation, database and service settings from config/config.properties into an object
 * that is mostly read-only. getNewInstance reads each com.torleto.projectupdate.* key. When the
 * name is empty it takes the product name from the license file under projectPath. It also reads
 * the temp and upload paths from the project's own properties file. Only dbUrl and homePage can
 * change after construction.
 */
package com.torleto.projectupdate.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {
	private final String name;
	private final String dbDriver;
	/**
	 * Not final so setDbUrl can replace it; homePage is the only other mutable field.
	 */
	private String dbUrl;
	private final String dbUserId;
	private final String dbPassword;	
	private final String dbInstallPath;
	private final String dbCommandUrl;
	private final String dbName;
	private final String imDbName;
	private String homePage;
	private final String projectService;
	private final String apacheService;
	private final String dbService;
	private final String imService;
	private final String projectPath;
	private final String serverPath;
	private final String scriptPath;
	private final String tempPath;
	private final String uploadPath;
	private final String dataFileDir;
	
	public Config(String dbDriver, String dbUrl, String dbUserId, String dbPassword, String dbInstallPath,
			String dbCommandUrl, String dbName, String imDbName, String projectPath,
			String serverPath, String scriptPath, String projectService, String dbService,
			String apacheService, String imService, String dataFileDir, String name,
			String homePage, String tempPath, String uploadPath) {
		this.dbDriver = dbDriver;
		this.dbUrl = dbUrl;
		this.dbUserId = dbUserId;
		this.dbPassword = dbPassword;
		this.dbInstallPath = dbInstallPath;
		this.dbCommandUrl = dbCommandUrl;
		this.dbName = dbName;
		this.imDbName = imDbName;
		this.projectPath = projectPath;
		this.serverPath = serverPath;
		this.scriptPath = scriptPath;
		this.projectService = projectService;
		this.dbService = dbService;
		this.apacheService = apacheService;
		this.imService = imService;
		this.dataFileDir = dataFileDir;
		this.name = name;
		this.homePage = homePage;
		this.tempPath = tempPath;
		this.uploadPath = uploadPath;
	}

	/**
	 * Returns null if config/config.properties is missing or unreadable. Keys absent from the file
	 * leave null fields, except imDbName. The name key must be present, since its length is read
	 * without a null check.
	 */
	@SuppressWarnings("resource")
	public static Config getNewInstance() {
		Config config = null;
		Properties prop = new Properties();
		InputStream ins = null;
		try {
			ins = new FileInputStream("config/config.properties");
			prop.load(ins);
			String dbDriver = prop.getProperty("com.torleto.projectupdate.dbDriver");
			String dbUrl = prop.getProperty("com.torleto.projectupdate.dbUrl");
			String dbUserId = prop.getProperty("com.torleto.projectupdate.dbUserId");
			String dbPassword = prop.getProperty("com.torleto.projectupdate.dbPassword");
			String projectPath = prop.getProperty("com.torleto.projectupdate.projectPath");
			String serverPath = prop.getProperty("com.torleto.projectupdate.serverPath");
			String dbInstallPath = prop.getProperty("com.torleto.projectupdate.dbInstallPath");
			String dbCommandUrl = prop.getProperty("com.torleto.projectupdate.dbCommandUrl");
			String dbName = prop.getProperty("com.torleto.projectupdate.dbName");
			String imDbName;
			// Falls back to "openfire" when the key is absent; an empty value is kept as is.
			if (prop.getProperty("com.torleto.projectupdate.imDbName")!=null) {
				imDbName = prop.getProperty("com.torleto.projectupdate.imDbName");
			} else {
				imDbName = "openfire";
			}
			String projectService = prop.getProperty("com.torleto.projectupdate.projectService");
			String dbService = prop.getProperty("com.torleto.projectupdate.dbService");
			String apacheService = prop.getProperty("com.torleto.projectupdate.apacheService");
			String imService = prop.getProperty("com.torleto.projectupdate.imService");
			String scriptPath = prop.getProperty("com.torleto.projectupdate.scriptPath");
			String dataFileDir = prop.getProperty("com.torleto.projectupdate.dataFileDir");
			String name = prop.getProperty("com.torleto.projectupdate.name");
			String homePage = prop.getProperty("com.torleto.projectupdate.homePage");
			// An empty name is replaced from license.lic in projectPath/WEB-INF/classes.
			if (name.length() == 0) {
				try {
					Properties license = new Properties();
					InputStream inputStreamReader = new FileInputStream(new File(projectPath + "/" + "WEB-INF/classes", "license.lic"));
					license.load(inputStreamReader);
					inputStreamReader.close();
					// Properties.load decodes bytes as ISO-8859-1, so encoding back with ISO8859-1
					// recovers the raw bytes, which are then decoded as GBK.
					name = new String(license.getProperty("productName").getBytes("ISO8859-1"), "GBK");
					// Keeps the text between the first '(' and the first ')', so "X(Y)" gives "Y".
					// Without them, substring throws and the catch below applies.
					name = name.substring(name.indexOf("(") + 1, name.indexOf(")"));
				} catch (Exception e) {
					// Any failure, including a missing license file, a missing productName or no
					// parentheses, gives this default.
					name = "oKit";
				}
			}
			String tempPath = null;
			String uploadPath = null;
			// Failure here only leaves tempPath and uploadPath null; the Config is still built.
			try {
				Properties pmsProp = new Properties();
				InputStream inputStream = new FileInputStream(projectPath + "/WEB-INF/classes/properties/config.properties");
				pmsProp.load(inputStream);
				inputStream.close();
				tempPath = pmsProp.getProperty("svn.tempPath");
				uploadPath = pmsProp.getProperty("file.uploadPath");
			} catch (IOException e) {
				e.printStackTrace();
			}
			config = new Config(dbDriver, dbUrl, dbUserId, dbPassword, dbInstallPath, dbCommandUrl, dbName, imDbName, 
					projectPath, serverPath, scriptPath, projectService, dbService, apacheService, imService, dataFileDir,
					name, homePage, tempPath, uploadPath);
			// Closed only after construction succeeds.
			ins.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return config;
	}
	
	public String getDbDriver() {
		return dbDriver;
	}
	public String getDbUrl() {
		return dbUrl;
	}
	public String getDbUserId() {
		return dbUserId;
	}
	public String getDbPassword() {
		return dbPassword;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public String getServerPath() {
		return serverPath;
	}

	public String getDbInstallPath() {
		return dbInstallPath;
	}

	public String getDbCommandUrl() {
		return dbCommandUrl;
	}

	public String getDbName() {
		return dbName;
	}

	/**
	 * The forward order is db, project, apache, im and reverse gives the exact opposite; entries
	 * are null for absent keys.
	 */
	public String[] getServiceNames(boolean reverse) {
		if (reverse){
			return new String[] { this.imService, this.apacheService, this.projectService, this.dbService };
		}
		return new String[] { this.dbService, this.projectService, this.apacheService, this.imService};
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public String getDbService() {
		return dbService;
	}

	public String getDataFileDir() {
		return dataFileDir;
	}

	public String getName() {
		return name;
	}

	public String getHomePage() {
		return homePage;
	}

	public String getImDbName() {
		return imDbName;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
	
	public void setHomePage(String homePage) {
		this.homePage = homePage;
	}

	public String getTempPath() {
		return tempPath;
	}

	public String getUploadPath() {
		return uploadPath;
	}
}
