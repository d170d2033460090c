/*
 * Shows one SWT dialog for the preview feature: an on/off checkbox, a port and a LibreOffice root
 * directory, stored in preview.properties under the installation root. createShell reuses the open
 * dialog or builds it, loading PreviewConfig once. The checkbox enables or disables the path and
 * port inputs. Save compares each trimmed value with the stored one and writes the file once if
 * any differ, then closes.
 */
package com.torleto.projectupdate;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.PreviewConfig;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 预览功能设置界面
 */
public class PreviewSetting {
	private static volatile PreviewSetting instance;
	/**
	 * Static dialog handle; null or disposed means createShell must rebuild it.
	 */
	private static volatile Shell shell;
	public final static String PREVIEW_CONFIG = "tomcat/webapps/ROOT/WEB-INF/classes/properties/preview.properties";
	/**
	 * Installation root, the text before the last "mysql" in the database install path.
	 */
	private static String OKIT;
	// ----------------------------预览配置 start-----------------------------
	private Label activeLabel;
	private Button activeBox;

	private Label pathLabel;
	private Text pathText;
	private Button pathBtn;

	private Label portLabel;
	private Text portText;
	// ----------------------------预览配置 end-------------------------------
	// 配置文件提供者
	private final PreviewConfig previewConfig;

	private PreviewSetting(Config config) {
		// "D:/okit/mysql" gives "D:/okit/"; a path without "mysql" makes lastIndexOf return -1 and
		// substring throw.
		OKIT = config.getDbInstallPath()
				.substring(
						0,
						config.getDbInstallPath().lastIndexOf("mysql"));
		previewConfig = new PreviewConfig();
	}

	/**
	 * 获取PreviewSetting实例
	 * 
	 * @return PreviewSetting实例
	 */
	public static PreviewSetting getInstance(Config config) {
		// Double-checked locking; only the first call's Config is used.
		if (instance == null) {
			synchronized (PreviewSetting.class) {
				if (instance == null) {
					instance = new PreviewSetting(config);
				}
			}
		}
		return instance;
	}

	public Shell createShell() {
		if (shell == null || shell.isDisposed()) {
			synchronized (this) {
				if (shell == null || shell.isDisposed()) {
					create();
				}
			}
		}

		return shell;
	}

	private void create() {
		shell = new Shell(SWT.CLOSE);
		// Loaded only once, so reopened dialogs show values kept in memory, including saved edits.
		if (!previewConfig.isLoaded()) {
			previewConfig.loadConfig(new File(OKIT, PREVIEW_CONFIG));
		}
		shell.setText("预览功能设置");
		activeLabel = new Label(shell, SWT.NONE);
		activeLabel.setText("开启:");
		activeLabel.setBounds(10, 10, 30, 23);
		activeBox = new Button(shell, SWT.CHECK);
		activeBox.setBounds(50, 7, 20, 23);
		// Boolean.valueOf is true only for "true" ignoring case; any other text, or null, leaves
		// the box unchecked.
		activeBox.setSelection(Boolean.valueOf(previewConfig.getActive()));
		activeBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				toggleActive(activeBox.getSelection());
			}
		});
		portLabel = new Label(shell, SWT.NONE);
		portLabel.setText("端口:");
		portLabel.setBounds(80, 10, 30, 23);
		portText = new Text(shell, SWT.BORDER);
		portText.setText(previewConfig.getPort());
		portText.setBounds(120, 7, 60, 23);

		// path
		pathLabel = new Label(shell, SWT.NONE);
		pathLabel.setText("路径:");
		pathLabel.setBounds(10, 45, 30, 23);
		pathText = new Text(shell, SWT.BORDER);
		pathText.setText(previewConfig.getPath());
		pathText.setBounds(50, 42, 200, 23);
		pathBtn = new Button(shell, SWT.NO_FOCUS);
		pathBtn.setBounds(260, 42, 40, 23);
		pathBtn.setText("浏览");
		pathBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				showPreviewDirectoryDialog();
			}
		});
		// Called only after pathText, pathBtn and portText exist; earlier it would dereference
		// null fields. It sets the initial enabled state from the loaded value.
		toggleActive(activeBox.getSelection());

		final Button okbtn = new Button(shell, SWT.NO_FOCUS);
		okbtn.setText("保存");
		okbtn.setBounds(225, 85, 40, 23);
		okbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				PreviewSetting.this.saveSetting();
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

		final Button cancelbtn = new Button(shell, SWT.CANCEL);
		cancelbtn.setText("取消");
		cancelbtn.setBounds(270, 85, 40, 23);
		cancelbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

	}

	/**
	 * Disabled fields keep their text, so saveSetting still compares and may save their values.
	 */
	private void toggleActive(boolean active) {
		pathText.setEnabled(active);
		pathBtn.setEnabled(active);
		portText.setEnabled(active);
	}

	public void saveSetting() {
		// Saved as "true" or "false", which is why the stored value is compared as a trimmed
		// string.
		String active = String.valueOf(activeBox.getSelection());
		String path = pathText.getText().trim();
		String port = portText.getText().trim();
		boolean changed = false;
		if (!previewConfig.getActive().trim().equals(active)) {
			previewConfig.setActive(active);
			changed = true;
		}
		if (!previewConfig.getPath().trim().equals(path)) {
			previewConfig.setPath(path);
			changed = true;
		}
		if (!previewConfig.getPort().trim().equals(port)) {
			previewConfig.setPort(port);
			changed = true;
		}
		// One write covers any number of changed fields; no change writes nothing.
		if (changed)
			previewConfig.saveConfig(new File(OKIT, PREVIEW_CONFIG));

	}

	/**
	 * 选择预览路径
	 */
	private void showPreviewDirectoryDialog() {
		String text = "请选择LibreOffice所在根目录";
		DirectoryDialog dDialog = new DirectoryDialog(shell);
		dDialog.setText(text);
		// Starts browsing at the Windows system drive from the SystemDrive environment variable.
		dDialog.setFilterPath(System.getenv("SystemDrive"));
		dDialog.setMessage(text);
		String url = dDialog.open();

		// open returns null when the dialog is cancelled, leaving the path text unchanged.
		if (url != null) {
			pathText.setText(url);
		}
	}
}
