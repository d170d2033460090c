/*
 * Keeps the three LibreOffice preview settings (active flag, path, port) read from a properties
 * file and writes changed values back to it. loadConfig fills the fields and sets loaded only when
 * the whole read succeeds. saveConfig re-reads the same file, overwrites just these three keys and
 * stores the result, so other keys survive. The expected order is load, adjust through the
 * setters, then save; read and write errors are logged, not thrown.
 */
package com.torleto.projectupdate.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PreviewConfig {
	/**
	 * Stays false when the file is missing or unreadable, so callers can tell a loaded config from
	 * empty fields.
	 */
	private boolean loaded=false;
	private String active;
	private String path;
	private String port;
	private static Logger logger=Logger.getLogger(PreviewConfig.class);
	public void loadConfig(File previewConf){
		Properties prop=new Properties();
		InputStream ins=null;
		try {
			ins=new FileInputStream(previewConf);
			prop.load(ins);
			// A key absent from the file leaves its field null.
			active=prop.getProperty("libreoffice.active");
			path=prop.getProperty("libreoffice.path");
			port=prop.getProperty("libreoffice.port");
			ins.close();
			loaded=true;
		} catch (FileNotFoundException e) {
			logger.error("未找到预览配置文件",e);
		} catch (IOException e) {
			logger.error("读取预览配置文件失败",e);
		}
	}
	public void saveConfig(File previewConf){
		Properties prop=null;
		InputStream is=null;
		OutputStream os=null;
		try {
			// load existing entries first so that other keys are kept on store
			prop=new Properties();
			is=new FileInputStream(previewConf);
			prop.load(is);
			is.close();
			prop.setProperty("libreoffice.active", active);
			prop.setProperty("libreoffice.path", path);
			prop.setProperty("libreoffice.port", port);
			// Opening the output stream truncates the file, so this must come after the existing
			// entries were read, the input closed and the new values set.
			os=new FileOutputStream(previewConf);
			// store writes this comment and a timestamp header above the entries.
			prop.store(os, "update via tray");
		} catch (FileNotFoundException e) {
			logger.error("读取预览配置文件失败",e);
		} catch (IOException e) {
			logger.error("修改预览配置文件失败",e);
		}finally{
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					os=null;
					logger.error("预览配置文件输出流关闭失败",e);
				}
			}
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					is=null;
					logger.error("预览配置文件输入流关闭失败",e);
				}
			}
		}
	}
	public boolean isLoaded() {
		return loaded;
	}
	public String getActive() {
		return active;
	}
	public void setActive(String active) {
		this.active = active;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
}
