/*
 * Runs one method of a target object by reflection on a worker thread, while a progress window
 * with an animated image, an indeterminate bar and a text label runs on the UI thread. The method
 * is always called with an OperationText appended as its last argument, and the label shows that
 * object's current text on every event-loop pass. When the method returns or throws, the worker
 * sets completed or excepted and wakes the display. The progress loop then leaves, posts a final
 * message box, runs the exception callback where one is set, and disposes its window.
 */
package com.torleto.projectupdate.thread;

import com.torleto.canvas.ImageCanvas;
import com.torleto.projectupdate.JTrayIcon;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.exception.JException;
import com.torleto.projectupdate.util.BlankUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs one method of a target object by reflection on one thread while the tray's UI thread shows
 * a progress window. The two threads share the completed, excepted, message and exceptionMessage
 * fields.
 */
class InnerThread {

	/**
	 * Named after the target object's class, so errors are logged under that class.
	 */
	private final Logger log;
	/**
	 * 任务是否完成
	 */
	protected volatile boolean completed;
	/**
	 * 执行程序是否异常
	 */
	protected volatile boolean excepted;
	
	/**
	 * 异常消息
	 */
	private volatile String exceptionMessage;
	/**
	 * 程序异常
	 */
	private static final String EXC_MESSAGE = "程序错误!";
	
	/**
	 * 主线程程序执行完成后返回的信息
	 */
	private volatile String message;
	/**
	 * 程序执行过程中返回信息操作接口
	 */
	private final OperationText operationText;

	/**
	 * 执行程序的class
	 */
	private final Class<?> clz;
	/**
	 * 程序执行的对象
	 */
	private final Object object;
	

	/**
	 * object must not be null, since its class is read at once.
	 */
	protected InnerThread(Object object, OperationText operationText) {
		this.operationText = operationText;
		this.clz = object.getClass();
		this.object = object;
		this.log = Logger.getLogger(this.clz);
	}

	/**
	 * 主线程程序
	 */
	private class OperationThread extends Thread {

		private final String methodName;

		private final Class<?>[] parameterTypes;

		private final Object[] params;

		private final AfterTask task;

		public OperationThread(String methodName, Class<?>[] parameterTypes,
				Object[] params, AfterTask task) {
			this.methodName = methodName;
			this.parameterTypes = parameterTypes;
			this.params = params;
			this.task = task;
		}

		/**
		 * The lock is static, so across all instances only one operation method runs at a time and
		 * later ones wait.
		 */
		public void run() {
			synchronized (lockOperation) {
				try {
					// For example, parameterTypes {String.class} makes the lookup find
					// method(String, OperationText), so every target method must declare
					// OperationText as its last parameter.
					Class[] paramTypes = Arrays.copyOf(parameterTypes,parameterTypes.length+1);
					paramTypes[parameterTypes.length] = OperationText.class;
					Object[] parameters = new Object[params.length + 1];
					System.arraycopy(params, 0, parameters, 0, params.length);
					parameters[params.length] = operationText;
					Object o = executeMethod(methodName, paramTypes, parameters);
					// A return value that is not a String raises ClassCastException, which the
					// catch below reports as the generic error.
					if (o != null) {
						message = (String) o;
					}
					// completed is set before the AfterTask runs, so the progress loop can end
					// while the task is still running, and an exception from the task also sets
					// excepted.
					completed = true;
					if (task != null) {
						task.run(o);
					}
				} catch (Exception e) {
					excepted = true;
					// Reflection wraps anything the target throws in InvocationTargetException, so
					// the cause is checked as well to recover a JException's own message.
					if (e instanceof JException) {
						exceptionMessage = e.getMessage();
					} else if (e.getCause() instanceof JException) {
						exceptionMessage = e.getCause().getMessage();
					} else {
						exceptionMessage = EXC_MESSAGE;
					}
					writeLog(e);
				} finally {
					// Wakes the progress loop, which may sleep with no event to come.
					Display.getDefault().wake();
				}
			}
		}
	}

	private Object executeMethod(String methodName, Class<?>[] parameterTypes,
			Object[] params) throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {

		// getDeclaredMethod finds only methods declared on the object's own class, not inherited
		// ones, and without setAccessible, invoke succeeds only where Java access rules allow it.
		Method method = clz.getDeclaredMethod(methodName, parameterTypes);
		return method.invoke(object, params);
	}

	/**
	 * 记录err log
	 * 
	 * @param e
	 */
	private void writeLog(Exception e) {
		// Uses the same unwrapping as run(). JExceptions are logged only when their type is
		// SYS_ERROR, and all other exceptions always are.
		if (e instanceof JException) {
			JException je = (JException) e;
			writeJExceptionSysError(je);
		} else if (e.getCause() instanceof JException) {
			JException je = (JException) e.getCause();
			writeJExceptionSysError(je);
		} else {
			writeExceptionError(e);
		}
	}

	private void writeExceptionError(Exception e) {
		log.error("系统错误", e);
	}

	private void writeJExceptionSysError(JException e) {
		if (e.getExceptionType() == JException.SYS_ERROR) {
			writeExceptionError(e);
		}
	}
	
	private void showMessage(String message) {
		MessageBox mbox = null;
		// The temporary ON_TOP parent keeps the box in front. open() blocks until the box is
		// dismissed, and the parent is disposed afterwards.
		Shell parent = new Shell(SWT.ON_TOP);
		mbox = new MessageBox(parent, SWT.ICON_INFORMATION | SWT.YES);
		mbox.setText("提示");
		mbox.setMessage(message);
		mbox.open();
		parent.dispose();
	}

	/**
	 * 进度条线程
	 */
	private class ProgressThread extends Thread {
		
		/**
		 * 结束是否显示消息
		 */
		boolean showMessage;
		/**
		 * 动画文件路径
		 */
		String imagesrc;
		/**
		 * 执行程序报异常后 run执行函数
		 */
		AfterException afterException;

		public ProgressThread(String imagesrc, boolean showMessage,AfterException afterException) {
			super();
			this.imagesrc = imagesrc;
			this.showMessage = showMessage;
			this.afterException = afterException;
		}

		@Override
		public void run() {
			// Runs on the tray's UI thread, posted there by JThread, and pumps its events until
			// the operation ends.
			synchronized (lockProgress) {
				// getCurrent is non-null only on a UI thread, which is why JThread posts this
				// runnable to the display instead of starting it.
				Display display = Display.getCurrent();
				Shell shell = new Shell(display, SWT.ON_TOP | SWT.BORDER);
				final ImageCanvas ic = new ImageCanvas(shell, SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND);
				shell.setLayout(new RowLayout(SWT.VERTICAL));
		
				shell.setCursor(display.getSystemCursor(SWT.CURSOR_WAIT));
				// With a null image no window is built, and only events are pumped until the end.
				if(imagesrc != null) {
					ImageLoader loader = new ImageLoader();
					ImageData[] imageDatas = loader.load(imagesrc);
					// One frame is shown still, several frames play with the file's repeat count,
					// and zero frames leave the canvas empty.
					if (imageDatas.length == 1) {
						ic.setImage(imageDatas[0]);
					} else if (imageDatas.length > 1) {
						ic.setImages(imageDatas, loader.repeatCount);
					}
					ic.pack();
					final ProgressBar pbar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
					pbar.setMinimum(0);
					pbar.setMaximum(100);
					
					final Label text = new Label(shell, SWT.NONE);
					RowData textData = new RowData();
					// The label is as wide as the image so the status text lines up under it.
					textData.width = ic.getBounds().width;
					text.setLayoutData(textData);
					text.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
					shell.pack();
					JTrayIcon.centerShell(shell);
					pbar.setSize(ic.getBounds().width, pbar.getBounds().height);
					// 打开窗口，程序開始运行
					shell.open();

					// The label is refreshed from operationText on each pass, so text the running
					// method sets appears after the next event or wake.
					do {
						text.setText(operationText.get());
						// 让窗口一直运行
						if (!shell.isDisposed()) {
							if (!display.readAndDispatch())
								display.sleep();
						}
					} while (!completed && !excepted);
				} else {
					while (!completed && !excepted) {
						if (!display.readAndDispatch())
							display.sleep();
					}
				}
				

				// The final step is posted rather than run here, so it executes inside the
				// dispatch loop at the end of this method.
				if (excepted) {
					display.asyncExec(new Runnable() {

						@Override
						public void run() {
							if(afterException != null) {
								// The callback runs before the message box, receiving the same
								// message that is about to be shown.
								afterException.run(exceptionMessage);
							}
							showMessage(exceptionMessage);
							if (shell != null && !shell.isDisposed()) {
								shell.dispose();
								ic.dispose();
							}
						}

					});

				} else {
					display.asyncExec(new Runnable() {

						@Override
						public void run() {
							if (showMessage) {
								// A blank return value falls back to a generic success message.
								if (BlankUtil.isBlank(message)) {
									message = "操作成功";
								}
								showMessage(message);
							}
							
							if (shell != null && !shell.isDisposed()) {
								shell.dispose();
								ic.dispose();
							}
						}

					});
				}
				// 让窗口一直运行
				while (!shell.isDisposed()) {
					if (display != null && !display.readAndDispatch())
						display.sleep();
				}
			}
		}
	}
	
	OperationThread getOperationThread(String methodName,
			Class<?>[] parameterTypes, Object[] params, AfterTask task) {
		return new OperationThread(methodName, parameterTypes, params, task);
	}
	
	ProgressThread getProgressThread(String imagesrc, boolean showMessage,AfterException afterException) {
		return new ProgressThread(imagesrc, showMessage,afterException);
	}

	/**
	 * 加锁 确保只有一个进度条线程执行
	 */
	private static byte[] lockProgress = new byte[0];
	/**
	 * 加锁 确保只有一个主线程执行
	 */
	private static byte[] lockOperation = new byte[0];

}
