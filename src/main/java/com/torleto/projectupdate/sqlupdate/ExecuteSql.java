/*
 * Runs SQL scripts against the database described by the Config that the OperationImpl supplies,
 * and dumps stored procedures and functions to a file. Scripts run either through Ant's SQLExec
 * task over JDBC or by starting the mysql client through cmd /c with the script fed in on standard
 * input. Both command-line methods start in the database's bin directory, read the process output
 * to its end, and only then wait for the exit code.
 */
package com.torleto.projectupdate.sqlupdate;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.update.OperationImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.SQLExec;

/**
 * 执行数据库脚本
 */
public class ExecuteSql {
	
	/**
	 * Supplies the connection settings, the install path and the suffix used for backup file
	 * names.
	 */
	private OperationImpl operation;
	
	public ExecuteSql(OperationImpl operation) {
		this.operation = operation;
	}
    /**
     * 执行脚本
     * @param filePath
     * @return
     * @throws IOException
     */
	public boolean antRunScript(String filePath) throws IOException {
		// A failure inside execute() surfaces as Ant's unchecked BuildException, so a true return
		// only means no exception was thrown.
		SQLExec sqlExec = new SQLExec();
		Config config = this.operation.getConfig();
  	    //数据库驱动
	    sqlExec.setDriver(config.getDbDriver());
	    //数据库连接地址
	    sqlExec.setUrl(config.getDbUrl());
	    //数据库用户ID
	    sqlExec.setUserid(config.getDbUserId());
	    //数据库用户密码
	    sqlExec.setPassword(config.getDbPassword());
	    //SQL脚本文件路径    
	    sqlExec.setSrc(new File(filePath));
	    // With print on, result sets are written to the output file set below.
	    sqlExec.setPrint(true);
	    File outSqlFile = new File("sql/sql.out");
	    if(!outSqlFile.exists()) {
	    	// createNewFile does not create parent directories, so the sql directory must already
	    	// exist relative to the working directory.
	    	outSqlFile.createNewFile();
	    }
	    sqlExec.setOutput(outSqlFile);
	    // Ant tasks log through their Project, so one must be attached before execute().
	    sqlExec.setProject(new Project());
	    sqlExec.execute();
		return true;
	}
	
	/**
	 * 通过 数据库自带 mysql 执行数据库脚本.
	 */
	public boolean doRunScript(String filePath) throws JException {
		String dbBinPath = this.operation.getConfig().getDbInstallPath() + File.separator +"bin";
		StringBuilder command = new StringBuilder();
		// cmd /c is needed because the < redirection and 2>&1 are shell syntax, not mysql
		// arguments.
		command.append("cmd /c mysql");
		command.append(" -h");
		command.append(this.operation.getConfig().getDbCommandUrl());
		command.append(" -u");
		command.append(this.operation.getConfig().getDbUserId());
		command.append(" -p");
		// The password is appended directly after -p because mysql treats a separate value as the
		// database name and prompts instead.
		command.append(this.operation.getConfig().getDbPassword());
		command.append(" ");
		command.append(this.operation.getConfig().getDbName());
		// The quotes keep a script path that contains spaces as one redirection target.
		command.append(" < \"");
		command.append(filePath);
		// Errors go to the same pipe, which is read to its end so mysql never blocks on it.
		command.append("\" 2>&1");
		
		Runtime runtime = Runtime.getRuntime();
		try {
			// With bin as the working directory, cmd finds mysql there before searching PATH.
			Process process = runtime.exec(command.toString(), null, new File(dbBinPath));
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while (reader.readLine() != null) {
			}
			reader.close();
			// Blocks until mysql exits. A failed script, and any exception, including
			// interruption, is thrown as a JException.
			if (process.waitFor() != 0) {
				throw new JException("执行数据库脚本错误");
			}
			return true;
		} catch (JException e) {
			throw e;
		} catch (Exception e) {
			throw new JException("执行数据库脚本错误",e);
		}
	}
	
	/**
	 * 备份存储过程（存储函数与存储过程功能一致）
	 * @throws IOException
	 */
	public boolean doBackupDbProAndFunc(String targetDir, String dbName) throws IOException {
		String dbBinPath = this.operation.getConfig().getDbInstallPath() + File.separator +"bin";
		StringBuilder command = new StringBuilder();
		// -n, -t and -d leave out the CREATE DATABASE, CREATE TABLE and data parts, and -R adds
		// routines, so only procedures and functions are dumped.
		command.append("cmd /c mysqldump");
		command.append(" -h");
		command.append(this.operation.getConfig().getDbCommandUrl());
		command.append(" -u");
		command.append(this.operation.getConfig().getDbUserId());
		command.append(" -p");
		command.append(this.operation.getConfig().getDbPassword());
		command.append(" -ntd");
		command.append(" --skip-triggers");
		command.append(" -R ");
		command.append(dbName);
		Runtime runtime = Runtime.getRuntime();
		
		InputStream in = null;
		InputStreamReader reader = null;
		BufferedReader lnreader = null;
		OutputStream os = null;
		OutputStreamWriter writer = null;
		try {
			Process process = runtime.exec(command.toString(), null, new File(dbBinPath));
			in = process.getInputStream();
			reader = new InputStreamReader(in, "utf-8");
			lnreader = new BufferedReader(reader);
			String instr = null;
			StringBuffer buffer = new StringBuffer();
			while((instr = lnreader.readLine())!= null) {
				// Each line is re-terminated with CRLF whatever mysqldump emitted.
				buffer.append(instr+"\r\n");
			}
			// A failed dump leaves the existing backup file as it was.
			if (process.waitFor() != 0) {
				throw new IOException("备份存储过程失败: " + dbName);
			}
			
			String outstr = buffer.toString();
			// For example, targetDir "backup", dbName "shop" and suffix "sql" give
			// backup/shop.sql.
			File outFile = new File(targetDir,dbName+"." + this.operation.getDBScriptSuffix());
			outFile.getParentFile().mkdirs();
			if(!outFile.exists()) {
				outFile.createNewFile();
			}
			// FileOutputStream truncates an existing file, so a previous backup is replaced whole.
			os = new FileOutputStream(outFile);
			writer = new OutputStreamWriter(os, "utf-8");
			writer.write(outstr);
			writer.flush();
			in.close();
			reader.close();
			lnreader.close();
			writer.close();
			os.close();
			return true;
		} catch (IOException e) {
			throw e;
		} catch (InterruptedException e) {
			// Interruption while waiting is reported as an IOException, which keeps the declared
			// signature.
			throw new IOException(e);
		} finally {
			//在finally中关闭流
			if(in != null) {
				// These second closes only matter after an exception; closing a stream that is
				// already closed has no effect.
				in.close();
			}
			if(reader != null) {
				reader.close();
			}
			if(lnreader != null) {
				lnreader.close();
			}
			if(writer != null) {
				writer.close();
			}
			if(os != null) {
				os.close();
			}
			
		}
	}
	
	
}
