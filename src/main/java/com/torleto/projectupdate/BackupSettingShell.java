/*
 * Shows an SWT window for scheduled database and whole-system backups, filling its widgets from an
 * AutoBackupConfig and writing them back on save. init builds a seven-column grid row by row and
 * adds listeners that rebuild the weekday combos when the schedule type changes. On save, check
 * first compares the still-unchanged config against the widgets to decide which timers to cancel
 * or restart. saveSetting then copies every widget into the config, persists it and drives the
 * tray's backup tasks. getInstance keeps one window until it is disposed, and open sizes some
 * widgets before showing it.
 */
package com.torleto.projectupdate;

import com.torleto.projectupdate.config.AutoBackupConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 自动备份设置
 */
public final class BackupSettingShell extends Shell {
	private Combo dbType;

	private Combo dbDate;

	private DateTime dbTime;

	private Button dbRun;

	private Combo allDate;

	private Combo allType;

	private DateTime allTime;

	private Button allRun;

	/**
	 * Read-only path field whose text is saved as the backup folder; an empty text blocks saving
	 * while either backup is enabled.
	 */
	private Text text;

	private Combo dbClearType;

	private Combo dbClearNum;

	private Combo allClearType;

	private Combo allClearNum;

	private Button clearDb;

	private Button clearAll;

	/**
	 * Holds the last "只保留最近的" label created in init, the whole-system one; beforeOpen uses its
	 * width for the weekday combos.
	 */
	private Label textlabel;

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built window to
	 * other threads.
	 */
	private static volatile BackupSettingShell instance;

	@Override
	public void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	private BackupSettingShell(int style, AutoBackupConfig config, JTrayIcon tray) {
		super(style);
		init(config, tray);
	}

	private void init(AutoBackupConfig config, JTrayIcon tray) {
		setText("自动备份设置");
		// Each backup row and each cleanup row below adds exactly seven widgets, so adding or
		// removing one shifts every later widget into the wrong column.
		setLayout(new GridLayout(7, false));

		// 数据库定时备份
		Label label = new Label(this, SWT.NONE);
		label.setText("数据库备份");

		dbType = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		dbType.add("每周", 0);
		dbType.add("每日", 1);
		// Index 0 is weekly and 1 is daily, and the stored type is used directly as the index.
		dbType.select(config.getDbType());

		// 星期选择框
		dbDate = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		dbDate.setVisibleItemCount(7);
		if (config.getDbType() == AutoBackupConfig.WEEK_TYPE) {
			dbDate.setVisible(true);
			dbDate.add("周一", 0);
			dbDate.add("周二", 1);
			dbDate.add("周三", 2);
			dbDate.add("周四", 3);
			dbDate.add("周五", 4);
			dbDate.add("周六", 5);
			dbDate.add("周日", 6);
			// Each stored day is selected in turn, so with several entries the last one stays
			// selected, as the combo holds a single selection.
			for (int i = 0; i < config.getDbDate().length; i++) {
				dbDate.select(config.getDbDate()[i]);
			}
		} else {
			// In daily mode the combo has no items, so its selection index is -1, which
			// saveSetting stores as the day.
			dbDate.setVisible(false);
		}

		dbType.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Items are cleared first so that switching back to weekly doesn't add a second
				// set of seven days.
				dbDate.removeAll();
				if (((Combo) event.widget).getSelectionIndex() == 0) {
					dbDate.setVisible(true);
					dbDate.add("周一", 0);
					dbDate.add("周二", 1);
					dbDate.add("周三", 2);
					dbDate.add("周四", 3);
					dbDate.add("周五", 4);
					dbDate.add("周六", 5);
					dbDate.add("周日", 6);

					// Restores the saved day only if the saved type is weekly; otherwise the last
					// entry, index 6, is preselected.
					if (config.getDbType() == AutoBackupConfig.WEEK_TYPE) {
						for (int i = 0; i < config.getDbDate().length; i++) {
							dbDate.select(config.getDbDate()[i]);
						}
					} else {
						dbDate.select(6);
					}

				} else {
					dbDate.setVisible(false);
				}
			}
		});

		// 选择时间
		dbTime = new DateTime(this, SWT.TIME);
		dbTime.setHours(config.getDbHours());
		dbTime.setMinutes(config.getDbMinutes());
		dbTime.setSeconds(config.getDbSeconds());

		// This empty label fills the fifth column so the enable label and checkbox land in columns
		// six and seven.
		label = new Label(this, SWT.NONE);// 占位用
		label = new Label(this, SWT.NONE);
		label.setText("启用");

		// 是否启用定时备份
		dbRun = new Button(this, SWT.CHECK);
		dbRun.setSelection(config.isDb());

		// 数据库备份过期
		label = new Label(this, SWT.NONE);
		label.setText("清理数据库备份");

		dbClearType = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		dbClearType.add("备份前清理", 0);
		dbClearType.add("备份后清理", 1);
		dbClearType.select(config.getClearDbType());

		textlabel = new Label(this, SWT.NONE);
		textlabel.setText("   只保留最近的");

		dbClearNum = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (int i = 0; i < 10; i++) {
			// Item i shows i+1, so the combo offers counts 1 to 10 and each index is one less than
			// its count.
			dbClearNum.add(String.valueOf(i + 1), i);
		}
		// A stored count of 3 selects index 2; saveSetting adds the 1 back.
		dbClearNum.select(config.getClearDbNum() - 1);

		label = new Label(this, SWT.NONE);
		label.setText("次");

		label = new Label(this, SWT.NONE);
		label.setText("启用");

		// 是否启用备份清理
		clearDb = new Button(this, SWT.CHECK);
		clearDb.setSelection(config.isClearDb());

		// 全系统备份
		label = new Label(this, SWT.NONE);
		label.setText("全系统备份");

		allType = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		allType.add("每周", 0);
		allType.add("每日", 1);
		allType.select(config.getAllType());

		// 星期选择框
		allDate = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		allDate.setVisibleItemCount(7);
		if (config.getAllType() == AutoBackupConfig.WEEK_TYPE) {
			allDate.setVisible(true);
			allDate.add("周一", 0);
			allDate.add("周二", 1);
			allDate.add("周三", 2);
			allDate.add("周四", 3);
			allDate.add("周五", 4);
			allDate.add("周六", 5);
			allDate.add("周日", 6);
			for (int i = 0; i < config.getAllDate().length; i++) {
				allDate.select(config.getAllDate()[i]);
			}
		} else {
			allDate.setVisible(false);
		}

		allType.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				allDate.removeAll();
				if (((Combo) event.widget).getSelectionIndex() == 0) {
					allDate.setVisible(true);
					allDate.add("周一", 0);
					allDate.add("周二", 1);
					allDate.add("周三", 2);
					allDate.add("周四", 3);
					allDate.add("周五", 4);
					allDate.add("周六", 5);
					allDate.add("周日", 6);

					if (config.getAllType() == AutoBackupConfig.WEEK_TYPE) {
						for (int i = 0; i < config.getAllDate().length; i++) {
							allDate.select(config.getAllDate()[i]);
						}
					} else {
						allDate.select(6);
					}
				} else {
					allDate.setVisible(false);
				}
			}
		});

		// 选择时间
		allTime = new DateTime(this, SWT.TIME);
		allTime.setHours(config.getAllHours());
		allTime.setMinutes(config.getAllMinutes());
		allTime.setSeconds(config.getAllSeconds());

		label = new Label(this, SWT.NONE);// 占位用
		label = new Label(this, SWT.NONE);
		label.setText("启用");

		// 是否启用全系统备份
		allRun = new Button(this, SWT.CHECK);
		allRun.setSelection(config.isAll());

		// 全系统备份过期
		label = new Label(this, SWT.NONE);
		label.setText("清理全系统备份");

		allClearType = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		allClearType.add("备份前清理", 0);
		allClearType.add("备份后清理", 1);
		allClearType.select(config.getClearAllType());

		textlabel = new Label(this, SWT.NONE);
		textlabel.setText("   只保留最近的");

		allClearNum = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (int i = 0; i < 10; i++) {
			allClearNum.add(String.valueOf(i + 1), i);
		}
		allClearNum.select(config.getClearAllNum() - 1);

		label = new Label(this, SWT.NONE);
		label.setText("次");

		label = new Label(this, SWT.NONE);
		label.setText("启用");

		// 是否启用备份清理
		clearAll = new Button(this, SWT.CHECK);
		clearAll.setSelection(config.isClearAll());

		// 文件存放路径
		label = new Label(this, SWT.NONE);
		label.setText("备份文件存放路径");

		GridData data = new GridData();
		Button cbtn = new Button(this, SWT.FLAT);
		// The button spans the remaining six columns, so the path text starts on its own
		// full-width row below.
		data.horizontalSpan = 6;
		cbtn.setLayoutData(data);
		cbtn.setText("选择存放目录");

		data = new GridData();
		data.horizontalSpan = 7;
		text = new Text(this, SWT.NONE);
		text.setEditable(false);
		text.setLayoutData(data);
		text.setText(config.getPath());

		cbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				DirectoryDialog dDialog = new DirectoryDialog(BackupSettingShell.this);
				dDialog.setText("选择备份文件目录");
				// Browsing starts at the Windows system drive, read from the SystemDrive
				// environment variable.
				dDialog.setFilterPath(System.getenv("SystemDrive"));
				dDialog.setMessage("请选择相应的文件夹");
				String dir = dDialog.open();
				if (dir != null) {
					text.setVisible(true);
					text.setText(dir);
				}
			}
		});

		// 提示信息
		label = new Label(this, SWT.NONE);
		label.setText("系统不能同时做数据库和全系统备份，建议二者错开1小时以上");
		label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		data = new GridData();
		// Four columns for the warning, one for save and two for cancel fill the seven-column row.
		data.horizontalSpan = 4;
		label.setLayoutData(data);

		// 确定
		Button qd = new Button(this, SWT.NO_FOCUS);
		qd.setText("保存");
		data = new GridData();
		data.horizontalAlignment = SWT.END;
		qd.setLayoutData(data);

		qd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The window closes only when saving succeeded; a failed path check keeps it open
				// with the entered values.
				if (saveSetting(config, tray)) {
					((Shell) ((Button) event.getSource()).getParent()).close();
				}
			}
		});

		// 取消
		Button qx = new Button(this, SWT.CANCEL);
		qx.setText("取消");
		data = new GridData();
		data.horizontalSpan = 2;
		qx.setLayoutData(data);
		qx.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

	}

	/**
	 * 修改配置后,比较是否要重新启动备份
	 */
	private AutoBackupConfig.Info check(AutoBackupConfig config) {
		// Cancel and rerun are decided separately for each task, cancel taking precedence; when a
		// task is disabled both before and after, neither flag is set.
		boolean dbTaskCancel = false;
		boolean dbTaskReRun = false;
		boolean allTaskCancel = false;
		boolean allTaskReRun = false;

		// Enabled in the config but unchecked now means the running timer must be cancelled.
		if (config.isDb() && !dbRun.getSelection()) {
			dbTaskCancel = true;
		}

		// A newly enabled task needs a timer started. One that stays enabled restarts on any
		// change of type, of weekday in weekly mode, or of hour, minute or second; e.g. the same
		// weekly type and day with 02:00:00 changed to 03:00:00 sets rerun.
		if (!dbTaskCancel && !config.isDb() && dbRun.getSelection()) {
			dbTaskReRun = true;
		} else if (!dbTaskCancel && (config.isDb() == dbRun.getSelection())) {
			if (config.isDb()) {
				if (config.getDbType() == dbType.getSelectionIndex()) {
					if (config.getDbType() == AutoBackupConfig.WEEK_TYPE) {
						// The widget offers one day, so it is wrapped in a one-element array to
						// compare with the stored days.
						dbTaskReRun = !compareIntArr(config.getDbDate(), new int[] { dbDate.getSelectionIndex() });
					}

					dbTaskReRun = dbTaskReRun || ((config.getDbHours() != dbTime.getHours()) || (config.getDbMinutes() != dbTime.getMinutes()) || (config.getDbSeconds() != dbTime.getSeconds()));
				} else {
					dbTaskReRun = true;
				}
			}
		}

		if (config.isAll() && !allRun.getSelection()) {
			allTaskCancel = true;
		}

		if (!allTaskCancel && !config.isAll() && allRun.getSelection()) {
			allTaskReRun = true;
		} else if (!allTaskCancel && (config.isAll() == allRun.getSelection())) {
			if (config.isAll()) {
				if (config.getAllType() == allType.getSelectionIndex()) {
					if (config.getAllType() == AutoBackupConfig.WEEK_TYPE) {
						allTaskReRun = !compareIntArr(config.getAllDate(), new int[] { allDate.getSelectionIndex() });
					}

					allTaskReRun = allTaskReRun || ((config.getAllHours() != allTime.getHours()) || (config.getAllMinutes() != allTime.getMinutes()) || (config.getAllSeconds() != allTime.getSeconds()));

				} else {
					allTaskReRun = true;
				}
			}
		}

		return new AutoBackupConfig.Info(dbTaskCancel, dbTaskReRun, allTaskCancel, allTaskReRun);
	}

	/**
	 * 比较两个数组的元素是否相同
	 */
	private boolean compareIntArr(int[] arr1, int[] arr2) {
		// Both arrays are merged and their distinct values counted, and the result is true when
		// that count equals the first length; e.g. {2} and {2} give one distinct value, true,
		// while {2} and {3} give two, false.
		if (arr1 == arr2) {
			return true;
		}

		if (arr1 == null || arr2 == null) {
			return false;
		}
		if (arr2.length != arr1.length) {
			return false;
		}
		int[] arr3 = new int[arr1.length + arr2.length];
		System.arraycopy(arr1, 0, arr3, 0, arr1.length);
		System.arraycopy(arr2, 0, arr3, arr1.length, arr2.length);

		Set<Integer> set = new HashSet<Integer>();// 设置一个set的集合
		for (int i = 0; i < arr3.length; i++) {
			set.add(arr3[i]);
		}
		if (set.size() == arr1.length) {
			return true;
		} else {
			return false;
		}
	}

	private boolean saveSetting(AutoBackupConfig config, JTrayIcon tray) {
		// check must run before any setter below, because it compares the old config values with
		// the widgets.
		AutoBackupConfig.Info info = check(config);

		// Returning before any setter leaves the config untouched when the path is missing.
		if ((dbRun.getSelection() || allRun.getSelection()) && (text.getText().length() == 0)) {
			MessageBox mbox = new MessageBox(this, SWT.OK | SWT.ICON_INFORMATION);
			mbox.setText("oKit-提示");
			mbox.setMessage("请设置备份文件存放路径!");
			mbox.open();
			return false;
		}

		config.setDb(dbRun.getSelection());
		config.setDbType(dbType.getSelectionIndex());
		// Stored as a one-element array holding the selected day index, which is -1 in daily mode.
		int[] dbdate = new int[1];
		Arrays.fill(dbdate, dbDate.getSelectionIndex());
		config.setDbDate(dbdate);
		config.setDbHours(dbTime.getHours());
		config.setDbMinutes(dbTime.getMinutes());
		config.setDbSeconds(dbTime.getSeconds());

		config.setAll(allRun.getSelection());
		config.setAllType(allType.getSelectionIndex());
		int[] alldate = new int[1];
		Arrays.fill(alldate, allDate.getSelectionIndex());
		config.setAllDate(alldate);
		config.setAllHours(allTime.getHours());
		config.setAllMinutes(allTime.getMinutes());
		config.setAllSeconds(allTime.getSeconds());

		config.setClearDb(clearDb.getSelection());
		config.setClearDbType(dbClearType.getSelectionIndex());
		config.setClearDbNum(dbClearNum.getSelectionIndex() + 1);

		config.setClearAll(clearAll.getSelection());
		config.setClearAllNum(allClearNum.getSelectionIndex() + 1);
		config.setClearAllType(allClearType.getSelectionIndex());

		config.setPath(text.getText());

		// The config is updated and saved before the tray calls below run.
		config.saveConfig();

		// 启动备份定时
		if (info.isDbTaskCancel()) {
			tray.cancelAutoBackupTask(tray.getDbTasks());
		} else if (info.isDbTaskReRun()) {
			tray.runAutoBackupDB();
		}

		if (info.isAllTaskCancel()) {
			tray.cancelAutoBackupTask(tray.getAllTasks());
		} else if (info.isAllTaskReRun()) {
			tray.runAutoBackupAll();
		}

		return true;
	}

	public static BackupSettingShell getInstance(AutoBackupConfig config, JTrayIcon tray) {
		// A window closed by the user is disposed, so the next call builds a fresh one from the
		// current config; otherwise the existing window is returned and the arguments are ignored.
		if (instance == null || instance.isDisposed()) {
			synchronized (BackupSettingShell.class) {
				if (instance == null || instance.isDisposed()) {
					instance = new BackupSettingShell(SWT.CLOSE, config, tray);
				}
			}
		}
		return instance;
	}

	private void beforeOpen() {
		// Sizes come from other widgets' bounds: clear-count combos match the time picker width,
		// weekday combos the label width and type combos the cleanup-type combo; the path field
		// gets the window width less 20.
		dbClearNum.setSize(dbTime.getBounds().width, dbType.getBounds().height);
		allClearNum.setSize(dbTime.getBounds().width, dbType.getBounds().height);
		dbDate.setSize(textlabel.getBounds().width, dbType.getBounds().height);
		allDate.setSize(textlabel.getBounds().width, dbType.getBounds().height);
		dbType.setSize(dbClearType.getBounds().width, dbType.getBounds().height);
		allType.setSize(dbClearType.getBounds().width, dbType.getBounds().height);
		text.setSize(getBounds().width - 20, text.getBounds().height);
	}

	@Override
	public void open() {
		// Opening an already visible window does nothing, and the sizes are set only just before
		// the window is shown.
		if (!isDisposed() && !isVisible()) {
			beforeOpen();
			super.open();
		}
	}
}
