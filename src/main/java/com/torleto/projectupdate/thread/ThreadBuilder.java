/*
 * Fills in a JThread step by step, starting from defaults of no parameters, the bundled waiting
 * GIF and no final message. Each add method sets one field on the same JThread and returns the
 * builder. buildThread hands out that same instance, so adding after building still changes it. A
 * target object and a method name must be set before execute().
 */
package com.torleto.projectupdate.thread;

public class ThreadBuilder {
	
	private static final String DEFAULT_ICON = "icon/updatewaiting.gif";

	private final JThread jThread;
	
	private ThreadBuilder() {
		this.jThread = new JThread();
		// Empty rather than null arrays let the operation thread copy them and append
		// OperationText, which calls method(OperationText).
		this.jThread.setParameterTypes(new Class[0]);
		this.jThread.setParams(new Object[0]);		
		this.jThread.setImagesrc(DEFAULT_ICON);
		this.jThread.setShowMessage(false);
	}
	
	public static ThreadBuilder createEmptyBuilder() {
		return new ThreadBuilder();
	}
	
	public static ThreadBuilder createBasicBuilder(Object object,String methodName){
		ThreadBuilder builder = new ThreadBuilder();
		builder.jThread.setObject(object);
		builder.jThread.setMethodName(methodName);
		return builder;
	}
	
	public ThreadBuilder addObject(Object object) {
		this.jThread.setObject(object);
		return this;
	}
	
	public ThreadBuilder addMethod(String name) {
		this.jThread.setMethodName(name);
		return this;
	}
	
	public ThreadBuilder addParamTypes(Class<?>[]parameterTypes) {
		this.jThread.setParameterTypes(parameterTypes);
		return this;
	}
	
	public ThreadBuilder addParams(Object[] params) {
		this.jThread.setParams(params);
		return this;
	}
	
	public ThreadBuilder addImage(String imagesrc) {
		this.jThread.setImagesrc(imagesrc);
		return this;
	}
	
	public ThreadBuilder addShowMsg(boolean showMessage) {
		this.jThread.setShowMessage(showMessage);
		return this;
	}
	
	public ThreadBuilder addAfterTask(AfterTask task) {
		this.jThread.setAfterTask(task);
		return this;
	}
	
	public ThreadBuilder addAfterException(AfterException afterException) {
		this.jThread.setAfterException(afterException);
		return this;
	}
	
	public JThread buildThread() {
		return this.jThread;
	}
	
	
}
