/*
 * Holds a status message that reads back as the default "准备中..." text whenever BlankUtil.isBlank
 * reports the stored text blank.
 */
package com.torleto.projectupdate.config;

import com.torleto.projectupdate.util.BlankUtil;

public class OperationText {
	private static final String DEFAULT_OPERATION = "准备中...";
	private String text;
	public String get() {
		return BlankUtil.isBlank(this.text) ? DEFAULT_OPERATION : this.text;
	}
	public void set(String operationText) {
		this.text = operationText;
	}
}
