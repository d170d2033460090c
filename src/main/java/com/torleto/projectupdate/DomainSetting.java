/*
 * Shows a single server-settings window in which the local IP or domain is edited. create opens
 * the window with save disabled and the error label showing a loading notice, then a background
 * thread calls getLocalhostIp by name. Its after-task posts the result to the UI thread, records
 * it as the original value and enables saving. On save, a changed, valid value goes to another
 * background thread that calls setLocalhostIp by name with the new and old values. The method
 * names passed to ThreadBuilder must match the public methods below.
 */
package com.torleto.projectupdate;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.thread.AfterTask;
import com.torleto.projectupdate.thread.JThread;
import com.torleto.projectupdate.thread.ThreadBuilder;
import com.torleto.projectupdate.update.Operation;
import com.torleto.projectupdate.update.OperationImpl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 域名设置
 */
public class DomainSetting {
	private static volatile DomainSetting instance;
	/**
	 * Static, so there is at most one window at a time; createShell builds a new one only when
	 * none exists or the last was disposed, which reloads the current IP each time.
	 */
	private static volatile Shell shell;

	private final Config config;
	private final Operation operation;

	private DomainSetting(Config config) {
		this.config = config;
		this.operation = new OperationImpl(config);
	}

	public static DomainSetting getInstance(Config config) {
		if (instance == null) {
			synchronized (PreviewSetting.class) {
				if (instance == null) {
					instance = new DomainSetting(config);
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
		shell.setText("服务器设置");

		// The same label first shows the loading notice and later the validation message; its
		// visibility is what the save handler checks.
		final Label error = new Label(shell, SWT.NONE);
		error.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		error.setText("正在获取现有配置，请稍后...");
		error.setBounds(10, 42, 130, 23);

		// One-element holder for the loaded IP, filled by the after-task and read by the save
		// handler; it holds "" when nothing was returned.
		final List<String> list = new ArrayList<String>(1);

		Label ipLabel = new Label(shell, SWT.NONE);
		ipLabel.setText("IP或域名:");
		ipLabel.setBounds(10, 10, 60, 23);

		final Text ipText = new Text(shell, SWT.BORDER);
		ipText.setBounds(80, 7, 160, 23);
		ipText.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent event) {
				if (!isIpOrDomain(ipText.getText())) {
					error.setVisible(true);
				}
			}

			@Override
			public void focusGained(FocusEvent event) {
				error.setVisible(false);
			}
		});

		final Button okbtn = new Button(shell, SWT.NO_FOCUS);
		okbtn.setText("保存");
		// Disabled until the current IP has loaded, so the old value compared on save is known.
		okbtn.setEnabled(false);
		okbtn.setBounds(165, 45, 40, 23);
		okbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {

				String oldIp = list.isEmpty() ? "" : list.get(0);
				String newIp = ipText.getText().trim();
				// The button takes no focus, so a changed value is checked here as well. A visible
				// error means the validation failed, so the window stays open.
				if (!newIp.equals(oldIp) && !isIpOrDomain(newIp)) {
					error.setVisible(true);
				}
				if (error.isVisible()) {
					return;
				}

				// An unchanged value closes the window without any server call.
				if (!newIp.equals(oldIp)) {
					ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
					builder.addObject(instance).addMethod("setLocalhostIp");
					builder.addParamTypes(new Class<?>[] { String.class, String.class }).addParams(new Object[] { newIp, oldIp });
					JThread thread = builder.buildThread();
					thread.execute();
				}
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

		Button cancelbtn = new Button(shell, SWT.CANCEL);
		cancelbtn.setText("取消");
		cancelbtn.setBounds(210, 45, 40, 23);
		cancelbtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((Shell) ((Button) event.getSource()).getParent()).close();
			}
		});

		shell.pack();
		JTrayIcon.centerShell(shell);
		shell.open();

		ThreadBuilder builder = ThreadBuilder.createEmptyBuilder();
		builder.addObject(instance).addMethod("getLocalhostIp");
		builder.addAfterTask(new AfterTask() {
			@Override
			public void run(final Object obj) {
				Display dis = Display.getDefault();
				// The after-task runs off the UI thread, so widget updates are posted to the
				// display. The disposed check covers a window closed while loading, also when a
				// new window has been opened since.
				dis.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (ipText.isDisposed()) {
							return;
						}
						error.setVisible(false);
						error.setText("请输入合法的IP或域名！");

						if (obj != null) {
							list.add(obj.toString());
							ipText.setText(obj.toString());
						} else {
							list.add("");
							ipText.setText("");
						}

						ipText.setEnabled(true);
						okbtn.setEnabled(true);
					}
				});
			}
		});
		JThread thread = builder.buildThread();
		thread.execute();
	}

	private boolean isIpOrDomain(String value) {
		// Every segment may hold hyphens between word characters. So "my-site.com" matches, while
		// "localhost" does not.
		String regex = "^(?:\\w+((\\-)\\w+)*)(\\.\\w+((\\-)\\w+)*)+$";
		return value.matches(regex);
	}

	/**
	 * This and setLocalhostIp are both synchronized on the single instance, so a load and a save
	 * never run at the same time.
	 */
	public synchronized String getLocalhostIp(OperationText operationText) throws JException {
		return operation.getLocalhostIp();
	}

	public synchronized void setLocalhostIp(String newIp, String oldIp, OperationText operationText) throws JException {

		// The database service is started first if it isn't running, and progress for both steps
		// is reported through operationText.
		boolean started = operation.checkServiceStatus(new String[] { config.getDbService() });
		if (!started) {
			operationText.set("正在启动" + config.getDbService());
			operation.startService(config.getDbService(), operationText);
		}
		operationText.set("正在设置本机IP");
		operation.setLocalhostIp(newIp, oldIp, operationText);
	}
}
