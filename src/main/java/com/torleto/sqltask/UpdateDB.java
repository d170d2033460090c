/*
 * Runs the not-yet-applied tasks of an update script against a JDBC database and fails the build
 * with BuildException on any error. readTasks first splits the file at src into task names and
 * statement lists; execute then connects, loads the recorded names through querytasks, runs each
 * pending task's statements, and records the name through inserttask. All settings come from the
 * setters and must be set before execute.
 */
package com.torleto.sqltask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;

/**
 * 执行更新脚本中尚未执行过的任务
 * 
 * 脚本由任务组成, 每个任务以一行 "-- task: 任务名" 开始, 其后的每条语句以行末的 ";" 结束。
 * 每个任务在一个数据库中只执行一次, 执行成功后用 inserttask 记录任务名。
 */
public class UpdateDB {

	/**
	 * The mark is matched after trimming, so "  -- task: add_index" names the task "add_index".
	 */
	private static final String TASK_MARK = "-- task:";

	private String driver;

	private String url;

	private String userid;

	private String password;

	/**
	 * A statement with one parameter, which receives the task name.
	 */
	private String inserttask;

	private String querytasks;

	/**
	 * The column of the querytasks result that holds the recorded names.
	 */
	private String queryField;

	private String src;

	/**
	 * When true, statements keep their original lines joined by newlines; otherwise the trimmed
	 * lines are joined by spaces.
	 */
	private boolean keepFormat;

	public void execute() {
		List<String> names = new ArrayList<String>();
		List<List<String>> tasks = new ArrayList<List<String>>();
		// The script is read before connecting, so an unreadable file fails without touching the
		// database.
		readTasks(names, tasks);
		Connection conn = null;
		try {
			Class.forName(driver);
			conn = DriverManager.getConnection(url, userid, password);
			Set<String> done = new HashSet<String>();
			Statement query = conn.createStatement();
			ResultSet rs = query.executeQuery(querytasks);
			while (rs.next()) {
				done.add(rs.getString(queryField));
			}
			query.close();
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				// add returns false both for recorded names and for a name that appears again in
				// the script, so only the first task of that name runs.
				if (!done.add(name)) {
					continue;
				}
				Statement stmt = conn.createStatement();
				try {
					for (String sql : tasks.get(i)) {
						stmt.execute(sql);
					}
				} catch (SQLException e) {
					// The remaining tasks are skipped and the failed task is not recorded, so the
					// next run tries it again from its first statement.
					throw new BuildException("更新任务 " + name + " 执行失败: " + e.getMessage(), e);
				} finally {
					stmt.close();
				}
				// The name is recorded only after every statement of the task has succeeded.
				PreparedStatement record = conn.prepareStatement(inserttask);
				record.setString(1, name);
				record.executeUpdate();
				record.close();
			}
		} catch (ClassNotFoundException e) {
			throw new BuildException("未找到数据库驱动 " + driver, e);
		} catch (SQLException e) {
			throw new BuildException("执行更新脚本失败: " + e.getMessage(), e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					// A failure to close is ignored, so it cannot replace an exception thrown in
					// the try block.
					conn = null;
				}
			}
		}
	}

	/**
	 * Lines before the first task mark and whole-line comments are left out.
	 */
	private void readTasks(List<String> names, List<List<String>> tasks) {
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(src).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new BuildException("读取更新脚本失败: " + src, e);
		}
		List<String> statements = null;
		StringBuilder sql = new StringBuilder();
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.startsWith(TASK_MARK)) {
				names.add(trimmed.substring(TASK_MARK.length()).trim());
				statements = new ArrayList<String>();
				tasks.add(statements);
				// Any unfinished statement of the previous task, with no closing ";", is dropped;
				// so is one left at the end of the file.
				sql.setLength(0);
				continue;
			}
			// Skipped are lines before the first mark, every line starting with "--" even inside a
			// statement, and blank lines between statements.
			if (statements == null || trimmed.startsWith("--") || (sql.length() == 0 && trimmed.length() == 0)) {
				continue;
			}
			if (sql.length() > 0) {
				sql.append(keepFormat ? "\n" : " ");
			}
			sql.append(keepFormat ? line : trimmed);
			if (trimmed.endsWith(";")) {
				// The text is cut at its last ";", so "update t set a = 1;  " becomes "update t
				// set a = 1".
				statements.add(sql.substring(0, sql.lastIndexOf(";")));
				sql.setLength(0);
			}
		}
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setInserttask(String inserttask) {
		this.inserttask = inserttask;
	}

	public void setQuerytasks(String querytasks) {
		this.querytasks = querytasks;
	}

	public void setQueryField(String queryField) {
		this.queryField = queryField;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public void setKeepFormat(boolean keepFormat) {
		this.keepFormat = keepFormat;
	}
}
