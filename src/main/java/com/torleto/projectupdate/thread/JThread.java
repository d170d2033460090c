package com.torleto.projectupdate.thread;

import com.torleto.projectupdate.config.OperationText;

import org.eclipse.swt.widgets.Display;

/**
 * Holds the settings filled in by ThreadBuilder. execute() starts the operation thread and posts
 * the progress window to the tray's display.
 */
public class JThread {

	/**
	 * 执行任务的主体对象
	 */
	private Object object;
	/**
	 * 执行任务的方法名
	 */
	private String methodName;
	/**
	 * 执行任务方法的参数类型
	 */
	private Class<?>[] parameterTypes;
	/**
	 * 执行任务方法的实参值
	 */
	private Object[] params;
	/**
	 * 执行任务过程中显示的图片
	 */
	private String imagesrc;
	/**
	 * 执行任务完毕后是否显示提示消息
	 */
	private boolean showMessage;
	/**
	 * 执行任务成功后 定义额外的处理
	 */
	private AfterTask afterTask;
	
	/**
	 * 执行任务失败后 定义额外的处理
	 */
	private AfterException afterException;
	
	/**
	 * 内部线程类
	 */
	private InnerThread inner;
	

	protected JThread() {
		super();
	}

	public void execute() {
		// Each call creates a fresh InnerThread and OperationText, so hasCompleted reports only
		// the latest run.
		inner = new InnerThread(object, new OperationText());
		Thread programThread = inner.getOperationThread(methodName,
				parameterTypes, params, afterTask);
		// Setting an after task always suppresses the completion message, even if showMessage was
		// set.
		if(this.afterTask != null) {
			showMessage = false;
		}
		Thread progressThread = inner.getProgressThread(imagesrc, showMessage,afterException);
		// The operation thread is given one priority step above the progress thread.
		programThread.setPriority(progressThread.getPriority() + 1);
		// The progress window runs on the tray's display, the only one SWT allows on GTK.
		programThread.start();
		Display.getDefault().asyncExec(progressThread);
	}
	
	/**
	 * @param object the object to set
	 */
	public void setObject(Object object) {
		this.object = object;
	}

	/**
	 * @param methodName
	 *            the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * @param parameterTypes
	 *            the parameterTypes to set
	 */
	public void setParameterTypes(Class<?>[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	/**
	 * @param params
	 *            the params to set
	 */
	public void setParams(Object[] params) {
		this.params = params;
	}

	

	/**
	 * @param imagesrc the imagesrc to set
	 */
	public void setImagesrc(String imagesrc) {
		this.imagesrc = imagesrc;
	}

	/**
	 * @param showMessage
	 *            the showMessage to set
	 */
	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	/**
	 * @param afterTask the afterTask to set
	 */
	public void setAfterTask(AfterTask afterTask) {
		this.afterTask = afterTask;
	}

	
	
	/**
	 * @param afterException the afterException to set
	 */
	public void setAfterException(AfterException afterException) {
		this.afterException = afterException;
	}



	public boolean hasCompleted() {
		// Returns true after either success or failure. execute() must have been called first,
		// because that is where inner is set.
		if(inner.completed || inner.excepted) {
			return true;
		} else {
			return false;
		}
	}

}
