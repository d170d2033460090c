/*
 * Declares what the tray can do to the managed install: apply a patch with an optional backup,
 * back up and roll back the project, start, stop and query services, set the licence, clear
 * backups, open pages in the browser, and read or change the local address. Most changing methods
 * take an OperationText and signal failure with JException.
 */
package com.torleto.projectupdate.update;

import com.torleto.projectupdate.config.AutoBackupConfig;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.exception.JException;

import java.util.Map;

/**
 * 托盘对所管理系统的操作: 服务, 备份, 还原, 更新, 许可证, 本机IP
 */
public interface Operation {

	public void doUpdate(String patchPath, boolean isBackup, String backupPath, OperationText operationText) throws JException;

	public void doBackupProject(String backupPath, OperationText operationText) throws JException;

	public void doRollbackProject(String source, OperationText operationText) throws JException;

	/**
	 * In the tests this is true after doBackupProject and false once clearProjectBackup has run on
	 * the folder.
	 */
	public boolean checkBackupFile(String source);

	public boolean stopService(String serviceName, OperationText operationText) throws JException;

	/**
	 * The overloads without a name act on every service; in the tests, checkServiceStatus()
	 * afterwards holds no true.
	 */
	public boolean stopService(OperationText operationText) throws JException;

	public boolean startService(String serviceName, OperationText operationText) throws JException;

	public boolean startService(OperationText operationText) throws JException;

	public Map<String, Boolean> checkServiceStatus();

	/**
	 * In the tests this is true while any of the named services runs.
	 */
	public boolean checkServiceStatus(String[] serviceNames);

	public void setLicense(String licensePath, OperationText operationText) throws JException;

	public void clearProjectBackup(String path, OperationText operationText);

	public void viewHomePage();

	public void viewHelpPage();

	public void viewOpenfirePage();

	public void backup(String path, OperationText operationText) throws JException;

	/**
	 * In the tests these keep the newest backups up to the count set in AutoBackupConfig and
	 * delete the older ones.
	 */
	public void clearAllBackup(AutoBackupConfig backupConfig, OperationText operationText);

	public void clearDbBackup(AutoBackupConfig backupConfig, OperationText operationText);

	public String getLocalhostIp();

	public void setLocalhostIp(String newIp, String oldIp, OperationText operationText) throws JException;
}
