/*
 * Runs a single-instance system-tray controller for a set of services, built on SWT. On
 * construction it locks lock.tmp, loads the configuration, schedules automatic backup timer tasks,
 * and then builds the tray menu and runs the SWT event loop, so the constructor does not return
 * while the tray is up. Menu actions open dialogs, then hand the work to a JThread from
 * ThreadBuilder, naming one of the public synchronized methods (start, stop, update, backup,
 * rollbackProj, setLicense, autoBackupDb, autoBackupAll). Because those methods synchronize on
 * this object, only one of them runs at a time. Timer tasks fire on the Timer thread and use
 * Display.syncExec to start their JThread on the UI thread. dbTasks and allTasks keep the
 * scheduled tasks so that rescheduling can cancel the old ones first.
 */
package com.torleto.projectupdate;

import com.torleto.projectupdate.config.AutoBackupConfig;
import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.message.MessageSender;
import com.torleto.projectupdate.thread.JThread;
import com.torleto.projectupdate.thread.ThreadBuilder;
import com.torleto.projectupdate.update.Operation;
import com.torleto.projectupdate.update.OperationImpl;

import java.awt.Toolkit;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * The public synchronized methods are referred to only by name strings in addMethod calls, so
 * renaming one or changing its parameters is not caught by the compiler in this class.
 */
public class JTrayIcon {

	

	/**
	 * The waiting-icon paths stay as strings and are handed to ThreadBuilder.addImage; they are
	 * not loaded by this class.
	 */
	private static final String UPDATE_WAITING = "icon/updatewaiting.gif";
	
	private static final String BACKUP_WAITING = "icon/backupwaiting.gif";
	
	private static final String ROLLBACK_WAITING = "icon/rollbackwaiting.gif";
	
	private static final String START_WAITING = "icon/startwaiting.gif";
	
	private static final String STOP_WAITING = "icon/stopwaiting.gif";
	
	private static final String SET_LICENSE = "icon/setLicensewaiting.gif";

	/**
	 * The menu images load during class initialization from paths relative to the working
	 * directory, as do the log4j config and lock.tmp. If a file cannot be read, ImageData throws
	 * and the class fails to initialize.
	 */
	private static final ImageData TRAY = new ImageData("icon/tray.gif");

	private static final ImageData HOMEPAGE_MENU = new ImageData(
			"icon/homepage.gif");

	private static final ImageData HELP_MENU = new ImageData("icon/help.gif");

	private static final ImageData START_MENU = new ImageData("icon/start.gif");

	private static final ImageData STOP_MENU = new ImageData("icon/stop.gif");

	private static final ImageData UPDATE_MENU = new ImageData("icon/update.gif");

	private static final ImageData BACKUPDATA_MENU = new ImageData(
			"icon/backupdata.gif");
	
	private static final ImageData ROLLBACKDATA_MENU = new ImageData(
			"icon/rollbackdata.gif");

	private static final ImageData LICENSE_MENU = new ImageData(
			"icon/license.gif");

	private static final ImageData PREVIEW_MENU = new ImageData(
			"icon/preview.gif");

	private static final ImageData PORT_MENU = new ImageData(
			"icon/settingport.gif");

	private static final ImageData APACHE_MENU = new ImageData(
			"icon/apacheport.gif");

	private static final ImageData MYSQL_MENU = new ImageData(
			"icon/mysqlport.gif");

	private static final ImageData TOMCAT_MENU = new ImageData(
			"icon/tomcatport.gif");
	
	private static final ImageData IM_MENU = new ImageData(
			"icon/openfire.gif");

	private static final ImageData SETTING_MENU = new ImageData(
			"icon/settingbackup.gif");

	private static final ImageData QUIT_MENU = new ImageData("icon/quit.gif");

	/**
	 * Created on the thread that runs main; every widget, dialog and the event loop in this class
	 * belong to it.
	 */
	private final Display display;

	private final Operation operation;

	private final Config config;
	
	private final AutoBackupConfig autoBackupConfig;
	
	/**
	 * One Timer thread runs every scheduled backup task. It is non-daemon and keeps the JVM alive,
	 * which is why quitting calls System.exit.
	 */
	private final Timer timer;
	
	//自动备份数据库的定时任务
	private final List<TimerTask> dbTasks;
		
	//自动备份所有的定时任务
	private final List<TimerTask> allTasks;
	
	/**
	 * Receives a report with start time, end time, path and success flag after each automatic
	 * backup, including a failed one.
	 */
	private final MessageSender messageSender;
	
	/**
	 * Always equal to this; it lets the anonymous listeners and timer tasks hand the tray object
	 * to ThreadBuilder.
	 */
	private final JTrayIcon icon;

	private FileLock lock;

	static{
		
		// Runs once at class load, before any constructor code can log.
		PropertyConfigurator.configure("config/log4j.properties");
		
	}
	
	protected JTrayIcon() {
		
		// Runs first so that a second instance stops at the message box before it creates a
		// Display, a tray item or timers.
		judgeRunning();
		
		icon = this;

		config = Config.getNewInstance();
		
		autoBackupConfig = AutoBackupConfig.getInstance();
		
		messageSender = new MessageSender(config.getHomePage());

		operation = new OperationImpl(config);

		// The Display must exist before the tasks are scheduled: Display.getDefault() inside the
		// tasks then returns this first display, so their syncExec work runs on this thread.
		display = new Display();
		
		timer = new Timer();
		
		dbTasks = new ArrayList<TimerTask>(1);
				
		allTasks = new ArrayList<TimerTask>(1);

		// Scheduling must come before initComponents, because initComponents stays in the event
		// loop until the tray item is disposed.
		runAutoBackupDB();
		
		runAutoBackupAll();
		
		initComponents();

	}
	
	
	/**
	 * Keeps a second copy of the tray from running. A non-null lock means no other process holds
	 * lock.tmp. The lock is kept in a field, since an unreachable file is closed and its lock lost.
	 * A null lock, or any exception (including a lock already held in this JVM), falls through to
	 * the message.
	 */
	private void judgeRunning(){
		
		try {
			
			RandomAccessFile flagFile = new RandomAccessFile(new File("lock.tmp"), "rw");
			
			lock = flagFile.getChannel().tryLock();
			
			if(lock != null){
				
				return ;
				
			}
			
		} catch (Exception e) {
		
			e.printStackTrace();
			
		}
		
		MessageBox mbox = new MessageBox(new Shell(SWT.ON_TOP), SWT.ICON_INFORMATION | SWT.OK);
		
		mbox.setText("提示");
		
		mbox.setMessage("托盘已经启动，该程序不允许启动多个实例!");
		
		int result = mbox.open();
		
		if(result == SWT.OK) {
			
			System.exit(0);
			
		}
		
	}

	private void initComponents() {

		Tray tray = display.getSystemTray();

		// getSystemTray returns null on platforms without a tray. In that case no menu is built
		// and the constructor returns while the timer keeps running.
		if (tray != null) {

			useSWTTray(tray);

		}

	}

	private void useSWTTray(Tray tray) {

		// Stays empty if decoding fails; labels and result messages then show without the name.
		String configName = "";

		try {

			// Turns each char of the name back into one ISO-8859-1 byte and decodes those bytes as
			// UTF-8. This restores a UTF-8 value that was read as Latin-1. Each result-message
			// method below repeats the same conversion.
			configName = new String(config.getName().getBytes("iso-8859-1"),
					"utf-8");

		} catch (Exception e) {

			e.printStackTrace();

		}

		TrayItem trayItem = new TrayItem(tray, SWT.NONE);

		trayItem.setToolTipText(configName);

		Image image = new Image(display, TRAY);

		trayItem.setImage(image);

		// A hidden shell that owns the popup menu and its drop-down submenu.
		Shell shell = new Shell();

		Menu menu = new Menu(shell, SWT.POP_UP);

		final MenuItem startMI = new MenuItem(menu, SWT.PUSH);

		startMI.setImage(new Image(display, START_MENU));

		startMI.setText(new StringBuilder("启动").append(configName).append("服务")

		.toString());

		startMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				//启动服务
				
				ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
				
				// start takes only the OperationText, so no parameter types or values are added.
				builder.addObject(icon).addMethod("start");
				
				builder.addImage(START_WAITING).addShowMsg(true);
				
				JThread thread = builder.buildThread();
				
				thread.execute();

			}

		});

		final MenuItem stopMI = new MenuItem(menu, SWT.PUSH);

		stopMI.setImage(new Image(display, STOP_MENU));

		stopMI.setText(new StringBuilder("停止").append(configName).append("服务")

		.toString());

		stopMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				// 停止服务

				ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
				
				// Same pattern as start, naming stop instead.
				builder.addObject(icon).addMethod("stop");
				
				builder.addImage(STOP_WAITING).addShowMsg(true);
				
				JThread thread = builder.buildThread();
				
				thread.execute();

			}

		});

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem backupMI = new MenuItem(menu, SWT.PUSH);

		backupMI.setImage(new Image(display, BACKUPDATA_MENU));

		backupMI.setText(new StringBuilder("备份").append(configName).append(
				"系统").toString());

		backupMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				
				showBackupDirectoryDialog();

			}

		});
		
		MenuItem rollbackDataMI = new MenuItem(menu, SWT.PUSH);

		rollbackDataMI.setImage(new Image(display, ROLLBACKDATA_MENU));

		rollbackDataMI.setText(new StringBuilder("还原").append(configName).append(
				"系统").toString());

		rollbackDataMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				
				showRollbackProjDirectoryDialog();

			}

		});

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem updateMI = new MenuItem(menu, SWT.PUSH);

		updateMI.setImage(new Image(display, UPDATE_MENU));

		updateMI.setText(new StringBuilder("更新").append(configName).append(

		"系统").toString());

		updateMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				showUpdateFileDialog();

			}

		});
		
		MenuItem licenseMI = new MenuItem(menu, SWT.PUSH);

		licenseMI.setImage(new Image(display, LICENSE_MENU));

		licenseMI.setText("注册许可证");

		licenseMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				showLicenseFileDialog();

			}

		});

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem previewMI = new MenuItem(menu, SWT.PUSH);

		previewMI.setImage(new Image(display, PREVIEW_MENU));

		previewMI.setText("预览功能设置");

		previewMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				showPreviewShell();

			}

		});

		new MenuItem(menu, SWT.SEPARATOR);

		// A cascade item whose only job is to open the port submenu.
		MenuItem setMI = new MenuItem(menu, SWT.CASCADE);

		setMI.setImage(new Image(display, PORT_MENU));

		setMI.setText("设置端口");

		Menu setMu = new Menu(shell, SWT.DROP_DOWN);

		setMI.setMenu(setMu);

		MenuItem apsetMI = new MenuItem(setMu, SWT.CASCADE);

		apsetMI.setImage(new Image(display, APACHE_MENU));

		apsetMI.setText("设置Apache端口");

		apsetMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				showPortShell(PortSetting.APACHE);

			}

		});

		MenuItem dbsetMI = new MenuItem(setMu, SWT.CASCADE);

		dbsetMI.setImage(new Image(display, MYSQL_MENU));

		dbsetMI.setText("设置Mysql端口");

		dbsetMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				showPortShell(PortSetting.MYSQL);

			}

		});

		MenuItem tmsetMI = new MenuItem(setMu, SWT.CASCADE);

		tmsetMI.setImage(new Image(display, TOMCAT_MENU));

		tmsetMI.setText("设置Tomcat端口");

		tmsetMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				showPortShell(PortSetting.TOMCAT);

			}

		});
		
		MenuItem ipMI = new MenuItem(menu, SWT.PUSH);

		ipMI.setImage(new Image(display, SETTING_MENU));

		ipMI.setText("本机IP设置");

		ipMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				showIpSetting();

			}

		});
	
		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem baMI = new MenuItem(menu, SWT.PUSH);

		baMI.setImage(new Image(display, SETTING_MENU));

		baMI.setText("自动备份设置");

		baMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				showSettingForm();

			}

		});

		new MenuItem(menu, SWT.SEPARATOR);

		final MenuItem homepageMI = new MenuItem(menu, SWT.PUSH);

		homepageMI.setImage(new Image(display, HOMEPAGE_MENU));

		homepageMI.setText(new StringBuilder("访问本机").append(configName).toString());

		homepageMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				operation.viewHomePage();

			}

		});

		final MenuItem helpMI = new MenuItem(menu, SWT.PUSH);

		helpMI.setImage(new Image(display, HELP_MENU));

		helpMI.setText(new StringBuilder(configName).append("帮助").toString());

		helpMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				operation.viewHelpPage();

			}

		});
		
		final MenuItem setOpenfire = new MenuItem(menu, SWT.CASCADE);

		setOpenfire.setImage(new Image(display, IM_MENU));

		setOpenfire.setText("叮咚服务控制台");

		setOpenfire.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				operation.viewOpenfirePage();

			}

		});
		

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem quitMI = new MenuItem(menu, SWT.PUSH);

		quitMI.setImage(new Image(display, QUIT_MENU));

		quitMI.setText("退出");

		quitMI.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				// Disposing the display makes isDisposed true and ends the loop. System.exit stops
				// the Timer thread anyway and releases the lock.tmp lock with the process.
				display.dispose();

				System.exit(0);

			}

		});

		// Service status is read fresh on every right-click, before the menu is shown, so the
		// enabled items match the current state.
		trayItem.addListener(SWT.MenuDetect, new Listener() {

			public void handleEvent(Event event) {

				// 检查所有的服务状态

				boolean isStart = true;

				Map<String, Boolean> serviceStatus = operation
						.checkServiceStatus();

				Set<Entry<String, Boolean>> entries = serviceStatus.entrySet();

				Iterator<Entry<String, Boolean>> it = entries.iterator();

				while (it.hasNext()) {

					Entry<String, Boolean> entry = it.next();

					// A single false value marks the set as not started. An empty map leaves
					// isStart true. For example, {a:true, b:false} enables Start and disables
					// Stop, the home page, help and the console items.
					if (entry.getValue().booleanValue() == false) {

						isStart = false;

						break;

					}

				}

				startMI.setEnabled(!isStart);

				stopMI.setEnabled(isStart);

				homepageMI.setEnabled(isStart);

				helpMI.setEnabled(isStart);
				
				setOpenfire.setEnabled(isStart);

				menu.setVisible(true);

			}

		});

		trayItem.setVisible(true);

		// The usual SWT loop: handle pending events, otherwise sleep until one arrives. The
		// constructor, and therefore main, stays here.
		while (!trayItem.isDisposed()) {

			if (!display.readAndDispatch()) {

				display.sleep();

			}

		}

		// Reached only after the tray item has been disposed.
		image.dispose();

		trayItem.dispose();

	}

	/**
	 * Type 0 is Apache, 1 is MySQL and 2 is Tomcat, matching the submenu entries. The show
	 * methods run on the UI thread and take no monitor, so they open while an operation runs.
	 */
	private void showPortShell(int type) {

		PortSetting port = PortSetting.getInstance(config);

		Shell shell = port.createShell(type);

		shell.pack();

		centerShell(shell);

		shell.open();

	}

	private void showPreviewShell() {

		PreviewSetting preview = PreviewSetting.getInstance(config);

		Shell shell = preview.createShell();

		shell.pack();

		centerShell(shell);

		shell.open();

	}

	private void showLicenseFileDialog() {

		Shell shell = new Shell();

		FileDialog fDialog = new FileDialog(shell, SWT.OPEN);

		fDialog.setText("选择license文件");

		fDialog.setFilterPath(System.getenv("SystemRoot"));

		fDialog.setFilterExtensions(new String[] { "*.lic" });

		String url = fDialog.open();

		// The temporary shell is disposed as soon as the dialog returns, before the long-running
		// work is queued; a cancelled dialog gives null.
		shell.dispose();

		if (url == null) {

			return;

		}

		// 添加更新许可证

		ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
		
		builder.addObject(icon).addMethod("setLicense");
		
		// The chosen .lic path is passed as setLicense's String parameter.
		builder.addParamTypes(new Class<?>[]{String.class}).addParams(new String[]{url});
		
		builder.addImage(SET_LICENSE).addShowMsg(true);
		
		JThread thread = builder.buildThread();
		
		thread.execute();

	}

	private void showBackupDirectoryDialog() {

		Shell shell = new Shell();

		DirectoryDialog dDialog = new DirectoryDialog(shell);

		dDialog.setText("选择存放目录");

		dDialog.setFilterPath(System.getenv("SystemDrive"));

		dDialog.setMessage("请选择相应的文件夹");

		String url = dDialog.open();

		shell.dispose();

		if (url == null) {

			return;

		}

		// 备份

		ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
		
		builder.addObject(icon).addMethod("backup");
		
		// The types match backup's first two parameters. The values are added in each branch
		// below, because the clear flag depends on the check.
		builder.addParamTypes(new Class<?>[]{String.class, boolean.class});
		
		builder.addImage(BACKUP_WAITING).addShowMsg(true);
		
		// false means no existing backup was found at url, so the backup runs with clear=false and
		// no warning.
		if(!operation.checkBackupFile(url)){
			
			
			builder.addParams(new Object[]{url, false});
			
			JThread thread = builder.buildThread();
			
			thread.execute();
			
			return ;
			
		}
		
		Shell top = new Shell(SWT.ON_TOP);
		
		MessageBox mb = new MessageBox(top, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
		
		mb.setMessage("所选目录下已存在备份文件，点击确定按钮将先删除原有备份文件再进行备份!");
		
		mb.setText("警告");
		
		int result = mb.open();
		
		top.dispose();
		
		// Cancel, or closing the warning, runs nothing. OK runs the backup with clear=true, which
		// deletes the old backup first.
		if(result == SWT.OK) {
			
			builder.addParams(new Object[]{url, true});
			
			JThread thread = builder.buildThread();
			
			thread.execute();
			
		}
		

	}

	private void showRollbackProjDirectoryDialog() {


		String text = "请选择备份文件所在目录";
		
		Shell shell = new Shell(SWT.ON_TOP);
		
		DirectoryDialog dDialog = new DirectoryDialog(shell);

		dDialog.setText(text);

		dDialog.setFilterPath(System.getenv("SystemDrive"));

		dDialog.setMessage(text);

		String url = dDialog.open();

		shell.dispose();

		if (url == null) {

			return;

		}

		// 还原项目数据

		ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
		
		builder.addObject(icon).addMethod("rollbackProj");
		
		// The chosen directory is passed as rollbackProj's path parameter.
		builder.addParamTypes(new Class<?>[]{String.class}).addParams(new String[]{url});
		
		builder.addImage(ROLLBACK_WAITING).addShowMsg(true);
		
		JThread thread = builder.buildThread();
		
		thread.execute();

	}



	private void showUpdateFileDialog() {

		Shell shell = new Shell(SWT.ON_TOP);

		FileDialog fDialog = new FileDialog(shell, SWT.OPEN);

		fDialog.setText("选择补丁");

		fDialog.setFilterExtensions(new String[] { "*.jpp" });

		fDialog.setFilterPath(System.getenv("SystemRoot"));

		String url = fDialog.open();

		// The shell is disposed on every path out of this method, including a cancelled patch
		// dialog.
		if (url == null) {

			shell.dispose();

			return;

		}

		// 更新

		ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
		
		builder.addObject(icon).addMethod("update");
		
		builder.addParamTypes(new Class<?>[]{String.class, boolean.class, String.class});
		
		builder.addImage(UPDATE_WAITING).addShowMsg(true);

		MessageBox mbox = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);

		mbox.setText("提示");

		mbox.setMessage("是否备份?");

		int choice = mbox.open();

		// Yes asks for a backup directory, and cancelling that dialog drops the whole update. Any
		// other answer runs the update with isBackup false and a null backup path.
		if (choice == SWT.YES) {

			DirectoryDialog dDialog = new DirectoryDialog(shell);

			dDialog.setText("选择备份文件目录");

			dDialog.setFilterPath(System.getenv("SystemDrive"));

			dDialog.setMessage("请选择相应的文件夹");

			String dir = dDialog.open();

			shell.dispose();

			if (dir == null) {

				return;

			}
			
			builder.addParams(new Object[]{url, true, dir});
			
			JThread thread = builder.buildThread();
			
			thread.execute();
			
		}else{
			
			shell.dispose();
			
			builder.addParams(new Object[]{url, false, null});
			
			JThread thread = builder.buildThread();
			
			thread.execute();
			
		}


	}


	/**
	 * Asks the operation layer to start the services, then reads their status. The name of every
	 * service reported false is collected, each followed by a space. For example, {web:true,
	 * db:false} gives "系统服务 db 未能正常启动". An empty status map counts as success. An exception from
	 * startService propagates before the status is read.
	 */
	public synchronized String start(OperationText operationText) throws JException{

		String result = null;

		operation.startService(operationText);

		boolean success = true;
		
		StringBuffer message = new StringBuffer();

		Map<String, Boolean> serviceStatus = operation.checkServiceStatus();

		Set<Entry<String, Boolean>> entries = serviceStatus.entrySet();

		Iterator<Entry<String, Boolean>> it = entries.iterator();

		while (it.hasNext()) {

			Entry<String, Boolean> entry = it.next();

			if (entry.getValue().booleanValue() == false) {

				message.append(entry.getKey());
				
				message.append(" ");

				success = false;
				
			}

		}

		String configName = "";

		try {

			configName = new String(config.getName().getBytes("iso-8859-1"),
					"utf-8");

		} catch (Exception e) {

			e.printStackTrace();

		}

		if (success) {

			result = new StringBuilder(configName).append("系统服务启动成功").toString();

		} else {

			result = new StringBuilder("系统服务 ").append(message.toString()).append("未能正常启动").toString();

		}

		return result;

	}

	/**
	 * Mirrors start: after stopService, every service still reported true is listed. For example,
	 * {web:true} gives "系统服务 web 未能正常停止", while all false, or an empty map, counts as success.
	 */
	public synchronized String stop(OperationText operationText) throws JException{

		String result = null;
		
		operation.stopService(operationText);

		boolean success = true;
		
		StringBuffer message = new StringBuffer();

		Map<String, Boolean> serviceStatus = operation.checkServiceStatus();

		Set<Entry<String, Boolean>> entries = serviceStatus.entrySet();

		Iterator<Entry<String, Boolean>> it = entries.iterator();

		while (it.hasNext()) {

			Entry<String, Boolean> entry = it.next();

			if (entry.getValue().booleanValue() != false) {


				message.append(entry.getKey());
				
				message.append(" ");

				success = false;

			}

		}
		
		String configName = "";
				
		try {

			configName = new String(config.getName().getBytes("iso-8859-1"), "utf-8");

		} catch (Exception e) {

			e.printStackTrace();

		}

		if (success) {

			result = new StringBuilder(configName).append("系统服务停止成功").toString();

		} else {

			result = new StringBuilder("系统服务 ").append(message.toString()).append("未能正常停止").toString();

		}

		return result;


	}

	/**
	 * Runs stop, patch, then start, all under this object's monitor. An exception from any step
	 * propagates out of the method, and the steps after it do not run.
	 */
	public synchronized String update(String patchPath, boolean isBackup, String backupPath, OperationText operationText)
			throws JException{

		operation.stopService(operationText);
		
		operation.doUpdate(patchPath, isBackup, backupPath, operationText);
		
		operation.startService(operationText);

		String configName = "";

		try {

			configName = new String(config.getName().getBytes("iso-8859-1"),
					"utf-8");

		} catch (Exception e) {

			e.printStackTrace();

		}

		return new StringBuilder(configName).append("系统完成更新").toString();

	}

	/**
	 * The old backup is cleared while services are still running; after that the stop, backup and
	 * start order is the same as in update.
	 */
	public synchronized String backup(String backupPath, boolean clear, OperationText operationText) throws JException {
		
		if(clear){
			
			operation.clearProjectBackup(backupPath, operationText);
			
		}

		operation.stopService(operationText);
		
		operation.doBackupProject(backupPath, operationText);
		
		operation.startService(operationText);
		
		String configName = "";

		try {

			configName = new String(config.getName().getBytes("iso-8859-1"),
					"utf-8");

		} catch (Exception e) {

			e.printStackTrace();

		}

		return new StringBuilder(configName).append("系统完成备份").toString();

	}
	
	/**
	 * Uses the same stop, work and start sequence as update, with doRollbackProject reading the
	 * backup at path.
	 */
	public synchronized String rollbackProj(String path, OperationText operationText) throws JException{
		
		operation.stopService(operationText);
		
		operation.doRollbackProject(path, operationText);
		
		operation.startService(operationText);
		
		String configName = "";

		try {

			configName = new String(config.getName().getBytes("iso-8859-1"),
					"utf-8");

		} catch (Exception e) {

			e.printStackTrace();

		}

		return new StringBuilder(configName).append("系统完成还原").toString();

	}

	/**
	 * Uses the same stop, work and start sequence as update, with url as the license file chosen
	 * in the dialog.
	 */
	public synchronized String setLicense(String url, OperationText operationText) throws JException{

		operation.stopService(operationText);
		
		operation.setLicense(url, operationText);
		
		operation.startService(operationText);

		String configName = "";

		try {

			configName = new String(config.getName().getBytes("iso-8859-1"),
					"utf-8");

		} catch (Exception e) {

			e.printStackTrace();

		}

		return new StringBuilder(configName).append("系统许可证添加成功").toString();

	}
	
	private void showSettingForm(){
		
		// The backup settings shell receives both the auto-backup config and this tray object.
		BackupSettingShell shell = BackupSettingShell.getInstance(autoBackupConfig, this);
		
		shell.pack();
		
		centerShell(shell);
		
		shell.open();
		
	}
	
	private void showIpSetting(){
		
		DomainSetting domainSetting = DomainSetting.getInstance(config);
		
		Shell shell = domainSetting.createShell();
		
		shell.pack();
		
		centerShell(shell);
		
		shell.open();
		
	}
	
	
	/**
	 * Unlike autoBackupAll, it calls operation.backup without stopping services. The target is
	 * getPath(), a separator, the DB prefix and the start date as yyyy-MM-dd; a null path becomes
	 * the text "null" through String.valueOf.
	 */
	public synchronized void autoBackupDb(OperationText operationText) throws JException {
		
		boolean success = true;
		
		Date start = new Date();
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		String todayStr = new StringBuilder(AutoBackupConfig.AUTO_BACKUPDB_DIR_PREFIX).append(format.format(start)).toString();
				
		String path = new StringBuilder(String.valueOf(autoBackupConfig.getPath())).append(File.separator).append(todayStr).toString();
		
		// A before-backup clear runs outside the try, so an exception here propagates without any
		// report being sent.
		if(autoBackupConfig.isClearDb() && autoBackupConfig.getClearDbType() == AutoBackupConfig.BEFORE_CLEAR){
			
			operation.clearDbBackup(autoBackupConfig, operationText);
			
		}
		
		try{
		
			operation.backup(path, operationText);
			
		}catch(JException e){
			
			success = false;
			
			Date end = new Date();
			
			messageSender.send(start, end, path, success, MessageSender.BACKUP_TYPE_DB);
			
			throw e;
			
		}
		
		if(success){
			
			if(autoBackupConfig.isClearDb() && autoBackupConfig.getClearDbType() == AutoBackupConfig.AFTER_CLEAR){
				
				operation.clearDbBackup(autoBackupConfig, operationText);
				
			}
			
		}
		
		Date end = new Date();
		
		messageSender.send(start, end, path, success, MessageSender.BACKUP_TYPE_DB);
		
	}
	
	/**
	 * Backs up the whole project with services stopped. The finally block restarts them whether
	 * the backup succeeded or threw, and in the failure case it runs after the report in catch has
	 * been sent.
	 */
	public synchronized void autoBackupAll(OperationText operationText) throws JException {
		
		Date start = new Date();
		
		boolean success = true;
		
		// The before-backup clear runs before services are stopped and before the target path is
		// built; an exception from it propagates with no report.
		if(autoBackupConfig.isClearAll() && autoBackupConfig.getClearAllType() == AutoBackupConfig.BEFORE_CLEAR){
			
			operation.clearAllBackup(autoBackupConfig, operationText);
			
		}
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		String dir = new StringBuilder(AutoBackupConfig.AUTO_BACKUPALL_DIR_PREFIX).append(format.format(start)).toString();
				
		String path = new StringBuilder(String.valueOf(autoBackupConfig.getPath())).append(File.separator).append(dir).toString();
		
		try{
		
			operation.stopService(operationText);
			
			operation.doBackupProject(path, operationText);
			
		}catch(JException e){
			
			success = false;
			
			Date end = new Date();
			
			messageSender.send(start, end, path, success, MessageSender.BACKUP_TYPE_ALL);
			
			throw e;
			
		}finally{
			
			operation.startService(operationText);
			
		}
		
		if(autoBackupConfig.isClearAll() && autoBackupConfig.getClearAllType() == AutoBackupConfig.AFTER_CLEAR){
			
			operation.clearAllBackup(autoBackupConfig, operationText);
			
		}
		
		Date end = new Date();
		
		messageSender.send(start, end, path, success, MessageSender.BACKUP_TYPE_ALL);
		
	}
	
	/**
	 * Uses the AWT screen size and first clamps the shell size to it, so the computed location is
	 * never negative. For example, a 1920x1080 screen and a 400x300 shell give (760, 390); a shell
	 * 2000 wide is treated as 1920 wide, giving x = 0.
	 */
	public static void centerShell(Shell shell){
		
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		
		int shellHeight = shell.getBounds().height;
		
		int shellWidth = shell.getBounds().width;
		
		if(shellHeight > screenHeight){
			
			shellHeight = screenHeight;
			
		}
		
		if(shellWidth > screenWidth){
			
			shellWidth = screenWidth;
			
		}
		
		shell.setLocation((screenWidth - shellWidth)/2, (screenHeight - shellHeight)/2);
		
	}
	
	/**
	 * 运行自动备份数据库定时任务
	 */
	public void runAutoBackupDB(){
		
		// When isDb() is false the method returns without touching dbTasks, so any task already
		// scheduled stays scheduled.
		if(autoBackupConfig.isDb()){
			//取消原任务
			
			cancelAutoBackupTask(dbTasks);
			
			//创建新任务
			
			Calendar now = Calendar.getInstance();
			
			// Weekly mode: checkoutDay picks the first run time. After that the task fires every
			// period, and a backup only starts when the current DAY_OF_WEEK is a key in
			// getDbDateMap, so days that were not chosen are skipped at run time.
			if(autoBackupConfig.getDbType() == AutoBackupConfig.WEEK_TYPE){
				
				int[] days = autoBackupConfig.getDbDate();
				
				TimerTask dbTask = new TimerTask() {
					
					@Override
					public void run() {
						
						// syncExec runs the block on the UI thread and blocks the Timer thread
						// until it returns; the JThread is built and started there.
						Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
								
								Calendar runTime  = Calendar.getInstance();
								
								if(autoBackupConfig.getDbDateMap().containsKey(runTime.get(Calendar.DAY_OF_WEEK))){
								
									ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
									
									// No addShowMsg call here, unlike the menu-triggered actions.
									builder.addObject(icon).addMethod("autoBackupDb").addImage(BACKUP_WAITING);
									
									JThread thread = builder.buildThread();
									
									thread.execute();
									
								}
								
							}
						});
						
					}
				};
				
				Calendar calendar = Calendar.getInstance();
				
				calendar.set(Calendar.HOUR_OF_DAY, autoBackupConfig.getDbHours());
				
				calendar.set(Calendar.MINUTE, autoBackupConfig.getDbMinutes());
				
				calendar.set(Calendar.SECOND, autoBackupConfig.getDbSeconds());
				
				calendar = checkoutDay(days, now, calendar);
				
				// The task is recorded before it is scheduled, so the next call can cancel it
				// through cancelAutoBackupTask.
				dbTasks.add(dbTask);
				
				// schedule with a period runs the task repeatedly, with each delay measured from
				// the actual start of the previous run.
				timer.schedule(dbTask, calendar.getTime(), autoBackupConfig.getPeriod());
				
			}else{
				
				TimerTask dbTask = new TimerTask() {
					
					@Override
					public void run() {
						
						Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
								
								ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
								
								builder.addObject(icon).addMethod("autoBackupDb").addImage(BACKUP_WAITING);
								
								JThread thread = builder.buildThread();
								
								thread.execute();
								
								
							}
						});
						
					}
				};
				
				Calendar calendar = Calendar.getInstance(); 
				
				calendar.set(Calendar.HOUR_OF_DAY, autoBackupConfig.getDbHours());
				
				calendar.set(Calendar.MINUTE, autoBackupConfig.getDbMinutes());
				
				calendar.set(Calendar.SECOND, autoBackupConfig.getDbSeconds());
				
				// If today's configured time has passed, the first run moves to tomorrow. For
				// example, 02:00:00 configured with now at 10:00 gives tomorrow at 02:00:00.
				// Milliseconds keep their current value.
				if(now.after(calendar)){
					
					calendar.add(Calendar.DATE, 1);
					
				}
				
				dbTasks.add(dbTask);
				
				timer.schedule(dbTask, calendar.getTime(), autoBackupConfig.getPeriod());
				
			}
			
		}
		
	}
	
	/**
	 * 取消自动备份的任务
	 */
	public void cancelAutoBackupTask(List<TimerTask> tasks){
		
		// cancel stops future runs but does not interrupt a run already in progress. Each task is
		// removed through the iterator, so the list ends up empty.
		if(!tasks.isEmpty()){
			
			Iterator<TimerTask> it = tasks.iterator();
			
			while(it.hasNext()){
				
				TimerTask task = it.next();
				
				task.cancel();
				
				it.remove();
				
			}
			
			tasks.clear();
			
		}
		
	}
	
	/**
	 * Returns the earliest of the chosen weekdays in the current calendar week, at run's time of
	 * day, that is still after now. If none is, it returns the first chosen day of the following
	 * week. days must be non-empty, because the fallback reads days[0].
	 */
	private Calendar checkoutDay(int[] days, Calendar now, Calendar run){
		
		// Sorts the array passed in, in place.
		Arrays.sort(days);
		
		for(int i = 0; i < days.length; i++) {
			
			int day = convertDay(days[i]);
			
			Calendar temp = (Calendar) run.clone();
			
			// Setting DAY_OF_WEEK moves the clone within its current calendar week and keeps the
			// hour, minute and second.
			temp.set(Calendar.DAY_OF_WEEK, day);
			
			if(now.before(temp)) {
				
				return temp;
				
			}
			
		}
		
		// For example, days {0, 2} map to Monday and Wednesday. If both have already passed this
		// week, run moves ahead seven days and is then set to Monday.
		run.add(Calendar.DAY_OF_MONTH, 7);
		
		run.set(Calendar.DAY_OF_WEEK, convertDay(days[0]));
		
		return run;
		
	}
	
	/**
	 * Maps 0..6 onto Calendar weekday constants: 0 gives 2 (MONDAY), 5 gives 7 (SATURDAY), and 6
	 * gives 8, which wraps to 1 (SUNDAY).
	 */
	private int convertDay(int day) {
		
		day = day + 2;
		
		day = day > 7 ? day - 7 : day;

		return day;
		
	}

	
	/**
	 * 运行自动备份所有定时任务
	 */
	public void runAutoBackupAll(){
		
		// Same structure as runAutoBackupDB, using the all-backup settings, allTasks and
		// autoBackupAll. When isAll() is false, existing tasks are left scheduled.
		if(autoBackupConfig.isAll()){
			
			cancelAutoBackupTask(allTasks);
			
			Calendar now = Calendar.getInstance();
			
			if(autoBackupConfig.getAllType() == AutoBackupConfig.WEEK_TYPE){
				
				int[] days = autoBackupConfig.getAllDate();
				
				Calendar calendar = Calendar.getInstance(); 
				
				calendar.set(Calendar.HOUR_OF_DAY, autoBackupConfig.getAllHours());
				
				calendar.set(Calendar.MINUTE, autoBackupConfig.getAllMinutes());
				
				calendar.set(Calendar.SECOND, autoBackupConfig.getAllSeconds());
				
				calendar = checkoutDay(days, now, calendar);
				
				TimerTask allTask = new TimerTask() {
					
					@Override
					public void run() {
						
						Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
								
								Calendar runTime  = Calendar.getInstance();
								
								// As in the DB task, the runtime weekday filter decides which
								// periodic firings actually start a backup.
								if(autoBackupConfig.getAllDateMap().containsKey(runTime.get(Calendar.DAY_OF_WEEK))){
																	
									ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
									
									builder.addObject(icon).addMethod("autoBackupAll").addImage(BACKUP_WAITING);
									
									JThread thread = builder.buildThread();
									
									thread.execute();
									
								}
								
								
							}
						});
						
						
					}
				};
				
				allTasks.add(allTask);
				
				timer.schedule(allTask, calendar.getTime(), autoBackupConfig.getPeriod());
				
			}else{
				
				TimerTask allTask = new TimerTask() {
					
					@Override
					public void run() {
						
						Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
							
								ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
								
								builder.addObject(icon).addMethod("autoBackupAll").addImage(BACKUP_WAITING);
								
								JThread thread = builder.buildThread();
								
								thread.execute();
								
							}
						});
						
						
					}
				};
				
				Calendar calendar = Calendar.getInstance(); 
				
				calendar.set(Calendar.HOUR_OF_DAY, autoBackupConfig.getAllHours());
				
				calendar.set(Calendar.MINUTE, autoBackupConfig.getAllMinutes());
				
				calendar.set(Calendar.SECOND,autoBackupConfig.getAllSeconds());
				
				// Same roll-forward rule as the daily DB task: a time already past today moves to
				// tomorrow.
				if(now.after(calendar)){
					
					calendar.add(Calendar.DATE, 1);
					
				}
				
				allTasks.add(allTask);
				
				timer.schedule(allTask, calendar.getTime(), autoBackupConfig.getPeriod());
				
			}
			
		}
		
	}

	/**
	 * Returns the live list rather than a copy, so a caller can pass it to cancelAutoBackupTask.
	 */
	public List<TimerTask> getDbTasks() {
		return dbTasks;
	}

	public List<TimerTask> getAllTasks() {
		return allTasks;
	}
	
	/**
	 * The constructor runs the tray event loop, so main returns only after the tray item is
	 * disposed or the platform has no tray.
	 */
	public static void main(String[] args){
		
		new JTrayIcon();
		
	}

}
