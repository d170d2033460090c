package com.torleto.projectupdate.thread;

/**
 * 执行方法完后执行操作
 */
public interface AfterTask {
	/**
	 * 执行程序成功完成后 run执行函数
	 * @param result  执行程序的返回结果（如果有返回的话）
	 */
	public void run(Object result);
	
}
