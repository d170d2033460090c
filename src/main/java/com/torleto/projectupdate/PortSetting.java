/*
 * Builds SWT dialogs for editing the Apache, MySQL and Tomcat ports of an installation, and writes
 * changed values back to every configuration file that must agree. createShell(index) picks a
 * dialog, disposes the other two and reuses or rebuilds the chosen one. Each create method loads
 * its values into the shared PortConfig once, fills the text fields from it and wires Save and
 * Cancel buttons. Save runs a save method that compares the trimmed field text with the stored
 * value and writes files only on a difference, then closes the dialog. All file paths resolve
 * against OKIT, the root taken from the MySQL install path.
 */
package com.torleto.projectupdate;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.PortConfig;
import com.torleto.projectupdate.update.Operation;
import com.torleto.projectupdate.update.OperationImpl;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 设置端口uI界面
 */
public class PortSetting {
	/**
	 * Built on the first getInstance call; the Config passed to any later call is ignored.
	 */
	private static volatile PortSetting instance;

	/**
	 * Static so getInstance and createShell share one handle per dialog; a null or disposed handle
	 * means the dialog must be rebuilt.
	 */
	private static volatile Shell apacheSettingShell;
	private static volatile Shell mysqlSettingShell;
	private static volatile Shell tomcatSettingShell;

	/**
	 * Index values understood by createShell.
	 */
	public final static int APACHE = 0;
	public final static int MYSQL = 1;
	public final static int TOMCAT = 2;

	/**
	 * Paths relative to OKIT; some are rewritten by more than one save method, so a port changed
	 * in one dialog reaches several files.
	 */
	public final static String APACHE_CONFIG = "apache/conf/httpd.conf";
	public final static String MYSQL_CONFIG = "mysql/my.ini";
	public final static String TOMCAT_CONFIG = "tomcat/conf/server.xml";
	public final static String CONFIG_PROPERTIES = "tomcat/webapps/ROOT/WEB-INF/classes/properties/config.properties";
	public final static String FINEREPORT_CONFIG = "tomcat/webapps/ROOT/WEB-INF/resources/datasource.xml";
	public final static String TRAY_CONFIG = "tray/config/config.properties";
	private final static String OPENFIRE_CONFIG = "openfire/conf/openfire.xml";

	/**
	 * Installation root shared by every file path; reassigned by the constructor, which runs only
	 * once.
	 */
	private static String OKIT;

	// 配置文件提供者
	private final PortConfig portConfig;
	// 配置数据
	private final Config config;
	// 文件操作者
	private final Operation operation;
	// ----------------------------apache配置 start-----------------------------
	private Label apacheLabel;
	private Text apachePort;
	private Label apacheTip;
	// ----------------------------apache配置 end-------------------------------
	// ----------------------------mysql配置 start-----------------------------
	private Label mysqlLabel;
	private Text mysqlPort;
	private Label mysqlTip;
	// ----------------------------mysql配置 end-------------------------------
	// ----------------------------tomcat配置 start-----------------------------
	private Label tomcatHttpLabel;
	private Text tomcatHttpPort;
	private Label tomcatShutLabel;
	private Text tomcatShutPort;
	private Label tomcatAjpLabel;
	private Text tomcatAjpPort;
	private Label tomcatTip;

	// ----------------------------tomcat配置 end-------------------------------
	private PortSetting(Config config) {
		// Keeps the text before the last "mysql", e.g. "D:/okit/mysql/bin" gives "D:/okit/"; with
		// no "mysql" lastIndexOf returns -1 and substring throws.
		OKIT = config.getDbInstallPath()
				.substring(
						0,
						config.getDbInstallPath().lastIndexOf("mysql"));
		this.config = config;
		portConfig = new PortConfig();
		operation = new OperationImpl(this.config);
	}

	/**
	 * 获取PortSetting实例
	 * 
	 * @return PortSetting实例
	 */
	public static PortSetting getInstance(Config config) {
		// Double-checked locking on the volatile field, so concurrent first calls still construct
		// one instance.
		if (instance == null) {
			synchronized (PortSetting.class) {
				if (instance == null) {
					instance = new PortSetting(config);
				}
			}
		}
		return instance;
	}

	/**
	 * Opening one dialog first disposes the other two, so at most one port dialog exists; the
	 * chosen one is reused while still open, otherwise rebuilt.
	 */
	public Shell createShell(int index) {
		switch (index) {
		case APACHE:
			dispose(mysqlSettingShell);
			dispose(tomcatSettingShell);
			if (apacheSettingShell == null || apacheSettingShell.isDisposed()) {
				synchronized (this) {
					if (apacheSettingShell == null
							|| apacheSettingShell.isDisposed()) {
						createApacheShell();
					}
				}
			}
			return apacheSettingShell;
		case MYSQL:
			dispose(apacheSettingShell);
			dispose(tomcatSettingShell);
			if (mysqlSettingShell == null || mysqlSettingShell.isDisposed()) {
				synchronized (this) {
					if (mysqlSettingShell == null
							|| mysqlSettingShell.isDisposed()) {
						createMysqlShell();
					}
				}
			}
			return mysqlSettingShell;
		case TOMCAT:
			dispose(apacheSettingShell);
			dispose(mysqlSettingShell);
			if (tomcatSettingShell == null || tomcatSettingShell.isDisposed()) {
				synchronized (this) {
					if (tomcatSettingShell == null
							|| tomcatSettingShell.isDisposed()) {
						createTomcatShell();
					}
				}
			}
			return tomcatSettingShell;
		default:
			// Unknown index: an empty, uncached shell with no port fields.
			return new Shell();

		}
	}

	/**
	 * 设置tomcat端口
	 */
	private void createTomcatShell() {
		// SWT.CLOSE gives a title bar with only a close box.
		tomcatSettingShell = new Shell(SWT.CLOSE);
		// Loaded once; a reopened dialog shows the in-memory values, including those set by a
		// previous save, without rereading server.xml.
		if (!portConfig.isTomcatLoaded()) {
			portConfig.loadTomcat(new File(OKIT, TOMCAT_CONFIG));
		}
		tomcatSettingShell.setText("设置tomcat端口");

		// tomcat http port
		tomcatHttpLabel = new Label(tomcatSettingShell, SWT.NONE);
		tomcatHttpLabel.setText("tomcat HTTP端口:");
		tomcatHttpLabel.setBounds(10, 30, 160, 23);
		tomcatHttpPort = new Text(tomcatSettingShell, SWT.BORDER);
		tomcatHttpPort.setBounds(170, 30, 120, 23);
		tomcatHttpPort.setText(portConfig.getTomcatHttpPort());

		// tomcat Shutdown port
		tomcatShutLabel = new Label(tomcatSettingShell, SWT.NONE);
		tomcatShutLabel.setText("tomcat SHUTDOWN端口:");
		tomcatShutLabel.setBounds(10, 60, 160, 23);
		tomcatShutPort = new Text(tomcatSettingShell, SWT.BORDER);
		tomcatShutPort.setBounds(170, 60, 120, 23);
		tomcatShutPort.setText(portConfig.getTomcatShutPort());

		// tomcat ajp port
		tomcatAjpLabel = new Label(tomcatSettingShell, SWT.NONE);
		tomcatAjpLabel.setText("tomcat AJP端口:");
		tomcatAjpLabel.setBounds(10, 90, 160, 23);
		tomcatAjpPort = new Text(tomcatSettingShell, SWT.BORDER);
		tomcatAjpPort.setBounds(170, 90, 120, 23);
		tomcatAjpPort.setText(portConfig.getTomcatAjpPort());

		// 提示
		tomcatTip = new Label(tomcatSettingShell, SWT.NONE);
		tomcatTip.setBounds(10, 120, 150, 23);
		// Display.getCurrent() is only non-null on the UI thread, so createShell must be called
		// from it.
		tomcatTip.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
		tomcatTip.setText("修改后需重启服务才能生效");

		final Button okbtn = new Button(tomcatSettingShell, SWT.NO_FOCUS);
		okbtn.setText("保存");
		okbtn.setBounds(195, 120, 50, 25);
		// Save runs first and closes after; the cast to Shell holds because the button's parent is
		// the dialog shell.
		okbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				PortSetting.this.saveTomcatSetting();
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

		// Cancel only closes; field edits are discarded and the next dialog shows the PortConfig
		// values again.
		final Button cancelbtn = new Button(tomcatSettingShell, SWT.CANCEL);
		cancelbtn.setText("取消");
		cancelbtn.setBounds(245, 120, 50, 25);
		cancelbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});
	}

	/**
	 * 设置mysql端口
	 */
	private void createMysqlShell() {
		mysqlSettingShell = new Shell(SWT.CLOSE);
		// Read my.ini only on the first MySQL dialog; later dialogs reuse the stored port.
		if (!portConfig.isMysqlLoaded()) {
			portConfig.loadMysql(new File(OKIT, MYSQL_CONFIG));
		}
		mysqlSettingShell.setText("设置mysql端口");
		// mysql port
		mysqlLabel = new Label(mysqlSettingShell, SWT.NONE);
		mysqlLabel.setText("mysql端口:");
		mysqlLabel.setBounds(10, 30, 80, 23);
		mysqlPort = new Text(mysqlSettingShell, SWT.BORDER);
		mysqlPort.setBounds(100, 30, 120, 23);
		mysqlPort.setText(portConfig.getMysqlPort());

		// 提示
		mysqlTip = new Label(mysqlSettingShell, SWT.NONE);
		mysqlTip.setBounds(10, 62, 150, 23);
		mysqlTip.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
		mysqlTip.setText("修改后需重启服务才能生效");
		final Button okbtn = new Button(mysqlSettingShell, SWT.NO_FOCUS);
		okbtn.setText("保存");
		okbtn.setBounds(130, 85, 50, 25);
		okbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Saves before closing, while the text widget is still readable.
				PortSetting.this.saveMysqlSetting();
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

		final Button cancelbtn = new Button(mysqlSettingShell, SWT.CANCEL);
		cancelbtn.setText("取消");
		cancelbtn.setBounds(180, 85, 50, 25);
		cancelbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});
	}

	/**
	 * 设置apache端口
	 */
	private void createApacheShell() {
		apacheSettingShell = new Shell(SWT.CLOSE);
		// Read httpd.conf only on the first Apache dialog.
		if (!portConfig.isApacheLoaded()) {
			portConfig.loadApache(new File(OKIT, APACHE_CONFIG));
		}
		apacheSettingShell.setText("设置apache端口");
		// apache port
		apacheLabel = new Label(apacheSettingShell, SWT.NONE);
		apacheLabel.setText("apache端口:");
		apacheLabel.setBounds(10, 30, 80, 23);
		apachePort = new Text(apacheSettingShell, SWT.BORDER);
		apachePort.setBounds(100, 30, 120, 23);
		apachePort.setText(portConfig.getApachePort());

		// 提示
		apacheTip = new Label(apacheSettingShell, SWT.NONE);
		apacheTip.setBounds(10, 62, 150, 23);
		apacheTip.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
		apacheTip.setText("修改后需重启服务才能生效");

		final Button okbtn = new Button(apacheSettingShell, SWT.NO_FOCUS);
		okbtn.setText("保存");
		okbtn.setBounds(130, 85, 50, 25);
		okbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Saves before closing, while the text widget is still readable.
				PortSetting.this.saveApacheSetting();
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

		final Button cancelbtn = new Button(apacheSettingShell, SWT.CANCEL);
		cancelbtn.setText("取消");
		cancelbtn.setBounds(180, 85, 50, 25);
		cancelbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

	}

	/**
	 * 保存apache端口设置
	 */
	private void saveApacheSetting() {
		// Trimmed on both sides, so " 80 " against "80" counts as unchanged and nothing is
		// written.
		String portstr = apachePort.getText().trim();
		if (!portConfig.getApachePort().trim().equals(portstr)) {
			// The new port is stored before the saves, which then write it to httpd.conf,
			// config.properties, the tray config and openfire.xml.
			portConfig.setApachePort(portstr);

			portConfig.saveApacheSetting(new File(OKIT, APACHE_CONFIG));
			portConfig.saveConfig_apacheSetting(new File(OKIT,
					CONFIG_PROPERTIES));
			// The tray file save also receives the Config.
			portConfig.saveTray_apacheSetting(
					new File(OKIT, TRAY_CONFIG), config);
			portConfig.saveOpenfire_apacheSetting(
					new File(OKIT, OPENFIRE_CONFIG));
		}
	}

	/**
	 * 保存mysql端口设置
	 */
	private void saveMysqlSetting() {
		// Same trimmed comparison as Apache; an empty field differs from a stored port and is
		// saved.
		String portstr = mysqlPort.getText().trim();
		if (!portConfig.getMysqlPort().trim().equals(portstr)) {
			portConfig.setMysqlPort(portstr);

			// A MySQL port change fans out to six files: my.ini, httpd.conf, config.properties,
			// the tray config, openfire.xml and the report datasource file.
			portConfig.saveMysqlSetting(new File(OKIT, MYSQL_CONFIG));
			portConfig.saveApache_mysqlSetting(new File(OKIT, APACHE_CONFIG));
			portConfig
					.saveConfig_mysqlSetting(new File(OKIT, CONFIG_PROPERTIES));
			portConfig.saveTray_mysqlSetting(new File(OKIT, TRAY_CONFIG),
					config);
			portConfig.saveOpenfire_mysqlSetting(new File(OKIT, OPENFIRE_CONFIG));
			portConfig
					.saveFineReport_mysqlSetting(new File(OKIT, FINEREPORT_CONFIG));
		}
	}

	/**
	 * 保存tomcat端口设置
	 */
	public void saveTomcatSetting() {
		// Each of the three ports is compared separately; only differing ones are stored and
		// marked changed.
		String httpPort = tomcatHttpPort.getText().trim();
		String shutPort = tomcatShutPort.getText().trim();
		String ajpPort = tomcatAjpPort.getText().trim();
		if (!portConfig.getTomcatHttpPort().trim().equals(httpPort)) {
			portConfig.setTomcatHttpPort(httpPort);
			portConfig.setTomcatHttpChanged(true);
		}
		if (!portConfig.getTomcatShutPort().trim().equals(shutPort)) {
			portConfig.setTomcatShutPort(shutPort);
			portConfig.setTomcatShutChanged(true);
		}
		if (!portConfig.getTomcatAjpPort().trim().equals(ajpPort)) {
			portConfig.setTomcatAjpPort(ajpPort);
			portConfig.setTomcatAjpChanged(true);
		}
		// Only an AJP change touches httpd.conf, and it is written before server.xml.
		if (portConfig.isTomcatAjpChanged()) {
			portConfig.saveApache_tomcatSetting(new File(OKIT, APACHE_CONFIG));
		}
		// server.xml is written once if any of the three flags is set, e.g. HTTP 8080 changed to
		// 8081 alone still rewrites it.
		if (portConfig.isTomcatHttpChanged()
				|| portConfig.isTomcatShutChanged()
				|| portConfig.isTomcatAjpChanged())
			portConfig.saveTomcatSetting(new File(OKIT, TOMCAT_CONFIG));
	}

	/**
	 * 安全的释放窗口资源
	 */
	private void dispose(Shell shell) {
		// Guards both null and an already-disposed shell, since dispose on a disposed widget
		// raises an SWT error.
		if (shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
	}
}
