package com.torleto.projectupdate.thread;

/**
 * 执行方法完后抛出异常后执行操作
 * 传入的参数可能是异常发生的信息，也有可能是其他信息
 */
public interface AfterException {
	/**
	 * 执行程序报异常后 run执行函数
	 */
	public void run(Object result);
	 
}
