/*
 * Holds the settings for two scheduled backup jobs, a data-only backup and a full backup, plus a
 * shared target folder and run period. Each job has an on/off flag, a type, a list of day numbers,
 * an hour/minute/second time, and options for clearing old backup folders. getInstance reads
 * config/autobackup.properties, filling absent keys with defaults, and builds an instance through
 * the private constructor. saveConfig loads the same file again, overwrites the keys it owns from
 * the fields and stores it, so other keys in the file survive. Setting either day array also
 * rebuilds a lookup map of shifted day numbers.
 */
package com.torleto.projectupdate.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 自动备份配置
 */
public class AutoBackupConfig {
	/** 按日类型 */
	public static final int DAY_TYPE = 1;
	/** 按周类型 */
	public static final int WEEK_TYPE = 0;
	/** 自动备份数据 */
	public static final String DB_KEY = "auto.backup.db";
	/** 自动备份数据类型(0按周, 1按月) */
	public static final String DB_TYPE_KEY = "auto.backup.db.type";
	/** 自动备份数据日期 */
	public static final String DB_DATE_KEY = "auto.backup.db.date";
	/** 自动备份数据时间(几时几分几秒) */
	public static final String DB_TIME_KEY = "auto.backup.db.time";
	/** 是否自动清理旧数据文件的设置 */
	public static final String DB_CLEAR_KEY = "auto.backup.db.clear";
	/** 清理旧数据文件方式(按备份前减旧文件夹个数, 按备份后多余文件夹个数) */
	public static final String DB_CLEAR_TYPE_KEY = "auto.backup.db.clear.type";
	/** 清理旧数据个数 */
	public static final String DB_CLEAR_NUM_KEY = "auto.backup.db.clear.num";
	/** 自动备份全部 */
	public static final String ALL_KEY = "auto.backup.all";
	/** 自动备份数据类型(0按周, 1按月) */
	public static final String ALL_TYPE_KEY = "auto.backup.all.type";
	/** 自动备份数据日期 */
	public static final String ALL_DATE_KEY = "auto.backup.all.date";
	/** 自动备份数据时间(几时几分几秒) */
	public static final String ALL_TIME_KEY = "auto.backup.all.time";
	/** 是否自动清理旧数据文件的设置 */
	public static final String ALL_CLEAR_KEY = "auto.backup.all.clear";
	/** 清理旧数据文件方式(按备份前减旧文件夹个数, 按备份后多余文件夹个数) */
	public static final String ALL_CLEAR_TYPE_KEY = "auto.backup.all.clear.type";
	/** 清理旧数据个数 */
	public static final String ALL_CLEAR_NUM_KEY = "auto.backup.all.clear.num";
	/** 自动备份文件夹路径 */
	public static final String PATH = "auto.backup.path";
	/** 自动备份周期 */
	public static final String PERIOD = "auto.backup.period";
	/** 自动备份全部压缩文件夹名前缀 */
	public static final String AUTO_BACKUPALL_DIR_PREFIX = "autoBackupAll-";
	/** 自动备份数据压缩文件夹名前缀 */
	public static final String AUTO_BACKUPDB_DIR_PREFIX = "autoBackupDB-";
	/** 自动备份设置配置文件 */
	private static final String PROPERTIES = "config/autobackup.properties";
	/** 按备份前减旧文件夹个数 */
	public static final int BEFORE_CLEAR = 0;
	/** 按备份后多余文件夹个数 */
	public static final int AFTER_CLEAR = 1;
	/** 自动备份数据(true/false) */
	private boolean db;
	/** 是否清理旧数据文件 */
	private boolean clearDb;
	/** 清理旧自动备份数据文件夹方式(按备份前减旧文件夹个数, 按备份后多余文件夹个数) */
	private int clearDbType;
	/** 清理旧数据个数 */
	private int clearDbNum;
	/** 自动备份数据类型(0按周, 1按月) */
	private int dbType;
	/** 自动备份数据日期 */
	private int[] dbDate;
	/** 自动备份数据时间(几时几分几秒) */
	private int dbHours;
	/**
	 * With dbHours, these come from one "H:M:S" value split on ':' in getInstance, and saveConfig
	 * joins them back the same way.
	 */
	private int dbMinutes;
	private int dbSeconds;
	/**
	 * Used as a set: each key equals its value, a dbDate entry plus 2, wrapped once into 1..7;
	 * rebuilt only by setDbDate.
	 */
	private Map<Integer, Integer> dbDateMap;
	/** 自动备份全部(true/false) */
	private boolean all;
	/** 是否清理旧数据文件 */
	private boolean clearAll;
	/** 清理旧自动备份数据文件夹方式(按备份前减旧文件夹个数, 按备份后多余文件夹个数) */
	private int clearAllType;
	/** 清理旧数据个数 */
	private int clearAllNum;
	/** 自动备份全部类型(0按周, 1按月) */
	private int allType;
	/** 自动备份全部日期 */
	private int[] allDate;
	/** 自动备份全部时间(几时几分几秒) */
	private int allHours;
	/**
	 * With allHours, parsed from and saved as one "H:M:S" value.
	 */
	private int allMinutes;
	private int allSeconds;
	/**
	 * Same shifted-day set as dbDateMap, built from allDate by setAllDate.
	 */
	private Map<Integer, Integer> allDateMap;
	/** 自动备份文件夹路径 */
	private String path;
	/** 自动备份周期 */
	private long period;
	
	/**
	 * Both maps must be created before setDbDate and setAllDate run, because those methods clear
	 * and fill them; a null day array makes them throw.
	 */
	private AutoBackupConfig(boolean db, int dbType, int[] dbDate, int dbHours, int dbMinutes, int dbSeconds,
			boolean all, int allType, int[] allDate, int allHours, int allMinutes, int allSeconds, String path, long period,
			boolean clearDb, int clearDbType, int clearDbNum, boolean clearAll, int clearAllType, int clearAllNum) {
		this.db = db;
		this.dbType = dbType;
		this.dbDate = dbDate;
		this.dbHours = dbHours;
		this.dbMinutes = dbMinutes;
		this.dbSeconds = dbSeconds;
		this.all = all;
		this.allType = allType;
		this.allDate = allDate;
		this.allHours = allHours;
		this.allMinutes = allMinutes;
		this.allSeconds = allSeconds;
		this.path = path;
		this.period = period;
		// setDbDate also assigns dbDate again, so the earlier plain assignment is repeated here
		// together with building the map.
		dbDateMap = new HashMap<Integer, Integer>(7);
		setDbDate(dbDate);
		allDateMap = new HashMap<Integer, Integer>(7);
		setAllDate(allDate);
		this.clearDb = clearDb;
		this.clearDbType = clearDbType;
		this.clearDbNum = clearDbNum;
		this.clearAll = clearAll;
		this.clearAllType = clearAllType;
		this.clearAllNum = clearAllNum;
	}

	/**
	 * Builds a new instance on every call rather than caching one. It returns null when the file
	 * is missing or unreadable. A non-numeric value throws NumberFormatException to the caller,
	 * and a time with fewer than three parts throws ArrayIndexOutOfBoundsException.
	 */
	public static AutoBackupConfig getInstance() {
		Properties prop = new Properties();
		InputStream ins = null;
		try {
			ins = new FileInputStream(PROPERTIES);
			prop.load(ins);
			ins.close();
			boolean db = Boolean.valueOf(prop.getProperty(DB_KEY, "false"));
			int dbType = Integer.parseInt(prop.getProperty(DB_TYPE_KEY, "0"));
			// The default "0" gives the one-element array {0}; "1,3,5" gives {1,3,5}.
			int[] dbDate = stringToIntArr(prop.getProperty(DB_DATE_KEY, "0"), ",");
			// "12:30:0" gives {12,30,0}, read below as hours, minutes and seconds by position.
			int[] dbTime = stringToIntArr(prop.getProperty(DB_TIME_KEY, "0:0:0"), ":");
			int dbHours = dbTime[0];
			int dbMinutes = dbTime[1];
			int dbSeconds = dbTime[2];
			boolean dbClear = Boolean.valueOf(prop.getProperty(DB_CLEAR_KEY, "false"));
			// Defaults are clear type 1, equal to AFTER_CLEAR, and a count of 3.
			int dbClearType = Integer.parseInt(prop.getProperty(DB_CLEAR_TYPE_KEY, "1"));
			int dbClearNum = Integer.parseInt(prop.getProperty(DB_CLEAR_NUM_KEY, "3"));
			boolean all = Boolean.valueOf(prop.getProperty(ALL_KEY, "false"));
			int allType = Integer.parseInt(prop.getProperty(ALL_TYPE_KEY, "0"));
			int[] allDate = stringToIntArr(prop.getProperty(ALL_DATE_KEY, "0"), ",");
			int[] allTime = stringToIntArr(prop.getProperty(ALL_TIME_KEY, "0:0:0"), ":");
			int allHours = allTime[0];
			int allMinutes = allTime[1];
			int allSeconds = allTime[2];
			boolean allClear = Boolean.valueOf(prop.getProperty(ALL_CLEAR_KEY, "false"));
			int allClearType = Integer.parseInt(prop.getProperty(ALL_CLEAR_TYPE_KEY, "1"));
			int allClearNum = Integer.parseInt(prop.getProperty(ALL_CLEAR_NUM_KEY, "3"));
			// In a Java string literal "D:\\" is the path D:\ with a single backslash.
			String path = prop.getProperty(PATH, "D:\\");
			// The PERIOD key is not read; the period is always 86400000 ms, that is 24 × 60 × 60 ×
			// 1000, one day.
			int period = 86400000;
			return new AutoBackupConfig(db, dbType, dbDate, dbHours, dbMinutes, dbSeconds, all, allType, allDate,
					allHours, allMinutes, allSeconds, path, period, dbClear, dbClearType, dbClearNum, allClear, allClearType, allClearNum);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an I/O failure, so callers must handle null.
		return null;
	}
	/**
	 * Loading the file first keeps keys this method does not set, including PERIOD, unchanged in
	 * the stored file. If the file cannot be opened, nothing is written and only a stack trace is
	 * printed.
	 */
	public void saveConfig() {
		FileOutputStream os = null;
		FileInputStream is = null;
		Properties prop = new Properties();
		try {
			is = new FileInputStream(PROPERTIES);
			prop.load(is);
			is.close();
			prop.setProperty(DB_KEY, String.valueOf(db));
			prop.setProperty(DB_TYPE_KEY, String.valueOf(dbType));
			prop.setProperty(DB_DATE_KEY, intArrToString(dbDate, ","));
			// No zero padding, so 9:05:00 is written as "9:5:0", which stringToIntArr parses back
			// to {9,5,0}.
			prop.setProperty(DB_TIME_KEY, new StringBuilder().append(dbHours).append(":").append(dbMinutes).append(":").append(dbSeconds).toString());
			prop.setProperty(DB_CLEAR_KEY, String.valueOf(clearDb));
			prop.setProperty(DB_CLEAR_TYPE_KEY, String.valueOf(clearDbType));
			prop.setProperty(DB_CLEAR_NUM_KEY, String.valueOf(clearDbNum));
			prop.setProperty(ALL_KEY, String.valueOf(all));
			prop.setProperty(ALL_TYPE_KEY, String.valueOf(allType));
			prop.setProperty(ALL_DATE_KEY, intArrToString(allDate, ","));
			prop.setProperty(ALL_TIME_KEY, new StringBuilder().append(allHours).append(":").append(allMinutes).append(":").append(allSeconds).toString());
			prop.setProperty(ALL_CLEAR_KEY, String.valueOf(clearAll));
			prop.setProperty(ALL_CLEAR_TYPE_KEY, String.valueOf(clearAllType));
			prop.setProperty(ALL_CLEAR_NUM_KEY, String.valueOf(clearAllNum));
			prop.setProperty(PATH, path);
			os = new FileOutputStream(PROPERTIES);
			// Properties.store with a null comment still writes a date comment line at the top,
			// and key order in the file is not preserved.
			prop.store(os, null);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 将字符串转换为数组对象
	 * @param arr
	 * @param regex
	 * @return
	 */
	private static int[] stringToIntArr(String arr, String regex) {
		// String.split takes a regular expression; ',' and ':' are literal there. Trailing empty
		// parts are dropped, but an empty input yields one empty part, and parseInt then throws.
		// So does a part with spaces, such as " 2".
		String[] parts = arr.split(regex);
		int[] inArr = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			inArr[i] = Integer.parseInt(parts[i]);
		}
		return inArr;
	}
	/**
	 * 将int[]数组转换为逗号分隔的字符串
	 * @param arr
	 * @param regex
	 * @return
	 */
	private static String intArrToString(int[] arr, String regex) {
		// Joins with a comma, for example {1,3,5} gives "1,3,5". A null or empty array gives "",
		// which getInstance cannot parse back.
		if (arr == null)
			return "";
		int iMax = arr.length - 1;
		if (iMax == -1)
			return "";
		StringBuilder b = new StringBuilder();
		// The loop has no condition; it ends by returning at the last index, so no comma follows
		// the last element.
		for (int i = 0;; i++) {
			b.append(arr[i]);
			if (i == iMax)
				return b.toString();
			b.append(",");
		}
	}
	/**
	 * Immutable bundle of four flags saying whether each backup task should be cancelled or rerun;
	 * it is only set through the constructor.
	 */
	public static class Info {
		/** 是否取消数据自动备份 */
		private boolean dbTaskCancel;
		/** 是否重新运行数据自动备份 */
		private boolean dbTaskReRun;
		/** 是否取消全部自动备份 */
		private boolean allTaskCancel;
		/** 是否重新运行全部自动备份 */
		private boolean allTaskReRun;
		public Info(boolean dbTaskCancel, boolean dbTaskReRun, boolean allTaskCancel, boolean allTaskReRun) {
			this.dbTaskCancel = dbTaskCancel;
			this.dbTaskReRun = dbTaskReRun;
			this.allTaskCancel = allTaskCancel;
			this.allTaskReRun = allTaskReRun;
		}
		public boolean isDbTaskCancel() {
			return dbTaskCancel;
		}
		public boolean isDbTaskReRun() {
			return dbTaskReRun;
		}
		public boolean isAllTaskCancel() {
			return allTaskCancel;
		}
		public boolean isAllTaskReRun() {
			return allTaskReRun;
		}
	}
	public boolean isDb() {
		return db;
	}
	public void setDb(boolean db) {
		this.db = db;
	}
	public int getDbType() {
		return dbType;
	}
	public void setDbType(int dbType) {
		this.dbType = dbType;
	}
	public int[] getDbDate() {
		return dbDate;
	}
	/**
	 * Each day d maps to d+2, minus 7 once if above 7: 0 gives 2, 5 gives 7, 6 gives 8 and then 1.
	 * The wrap is applied only once, so 7 gives 2 and a negative d stays below 1. The array is
	 * kept by reference, so later edits to it do not update the map.
	 */
	public void setDbDate(int[] dbDate) {
		dbDateMap.clear();
		for (int i = 0; i < dbDate.length; i++) {
			int day = dbDate[i] + 2;
			day= day > 7 ? day - 7 : day;
			dbDateMap.put(day, day);
		}
		this.dbDate = dbDate;
	}
	public int getDbHours() {
		return dbHours;
	}
	public void setDbHours(int dbHours) {
		this.dbHours = dbHours;
	}
	public int getDbMinutes() {
		return dbMinutes;
	}
	public void setDbMinutes(int dbMinutes) {
		this.dbMinutes = dbMinutes;
	}
	public int getDbSeconds() {
		return dbSeconds;
	}
	public void setDbSeconds(int dbSeconds) {
		this.dbSeconds = dbSeconds;
	}
	public boolean isAll() {
		return all;
	}
	public void setAll(boolean all) {
		this.all = all;
	}
	public int getAllType() {
		return allType;
	}
	public void setAllType(int allType) {
		this.allType = allType;
	}
	public int[] getAllDate() {
		return allDate;
	}
	/**
	 * Same shift as setDbDate: 4 gives 6, 6 gives 1; the map is cleared first, so only the new
	 * days remain.
	 */
	public void setAllDate(int[] allDate) {
		allDateMap.clear();
		for (int i = 0; i < allDate.length; i++) {
			int day = allDate[i] + 2;
			day= day > 7 ? day - 7 : day;
			allDateMap.put(day, day);
		}
		this.allDate = allDate;
	}
	public int getAllHours() {
		return allHours;
	}
	public void setAllHours(int allHours) {
		this.allHours = allHours;
	}
	public int getAllMinutes() {
		return allMinutes;
	}
	public void setAllMinutes(int allMinutes) {
		this.allMinutes = allMinutes;
	}
	public int getAllSeconds() {
		return allSeconds;
	}
	public void setAllSeconds(int allSeconds) {
		this.allSeconds = allSeconds;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * Returns the live map, so changes made by callers alter this instance's day set.
	 */
	public Map<Integer, Integer> getDbDateMap() {
		return dbDateMap;
	}
	public Map<Integer, Integer> getAllDateMap() {
		return allDateMap;
	}
	public long getPeriod() {
		return period;
	}
	/**
	 * saveConfig does not write period, so a value set here lasts only for this instance.
	 */
	public void setPeriod(long period) {
		this.period = period;
	}
	public boolean isClearDb() {
		return clearDb;
	}
	public void setClearDb(boolean clearDb) {
		this.clearDb = clearDb;
	}
	public int getClearDbType() {
		return clearDbType;
	}
	public void setClearDbType(int clearDbType) {
		this.clearDbType = clearDbType;
	}
	public int getClearDbNum() {
		return clearDbNum;
	}
	public void setClearDbNum(int clearDbNum) {
		this.clearDbNum = clearDbNum;
	}
	public boolean isClearAll() {
		return clearAll;
	}
	public void setClearAll(boolean clearAll) {
		this.clearAll = clearAll;
	}
	public int getClearAllType() {
		return clearAllType;
	}
	public void setClearAllType(int clearAllType) {
		this.clearAllType = clearAllType;
	}
	public int getClearAllNum() {
		return clearAllNum;
	}
	public void setClearAllNum(int clearAllNum) {
		this.clearAllNum = clearAllNum;
	}
}
