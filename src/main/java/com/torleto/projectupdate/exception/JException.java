/*
 * Checked exception that carries, besides the message, one of two independent integer codes: an
 * exception id checked against the BACKUP_ and ROLLBACK_ constants, or an exception type checked
 * against SYS_ERROR, CONF_ERROR and PROMPT_MESSAGE. Each constructor sets at most one of them and
 * the other stays 0. Both groups reuse the values 0 to 3, so a code only means something through
 * its own getter.
 */
package com.torleto.projectupdate.exception;

public class JException extends Exception {
	private static final long serialVersionUID = 7679747236256398201L;
	private int exceptionId;
	public static final int BACKUP_DATA=0;
	public static final int BACKUP_PROGRAM=1;
	public static final int ROLLBACK_DATA=2;
	public static final int ROLLBACK_PROGRAM=3;
	public static final int SYS_ERROR=0;
	public static final int CONF_ERROR=1;
	public static final int PROMPT_MESSAGE=2;
	private int exceptionType;
	public int getExceptionType() {
		return exceptionType;
	}
	public void setExceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	}
	public JException() {
		super();
	}
	public JException(String message){
		super(message);
	}
	public JException(String message,Throwable t){
		super(message, t);
	}
	public JException(int exceptionId,String message,Throwable t){
		super(message, t);
		this.exceptionId=exceptionId;
	}
	public JException(int exceptionId,String message) {
		super(message);
		this.exceptionId=exceptionId;
	}
	public JException(int exceptionId) {
		super();
		this.exceptionId=exceptionId;
	}
	public JException(String message,Throwable t,int type) {
		super(message, t);
		this.exceptionType=type;
	}
	public JException(String message,int type) {
		super(message);
		this.exceptionType=type;
	}
	public int getExceptionId() {
		return exceptionId;
	}
}
