/*
 * Reports backup results to a web server as one text message and keeps undelivered messages on
 * disk for later. The backup-report send formats dates, duration, backup size and free space, then
 * passes the text to the string send. That send POSTs it as the trayMessage form field and writes
 * it to a cache file when the call fails or the reply lacks a true success flag. Creating an
 * instance starts a timer that gathers every cache file into one delimited batch, posts it, and
 * deletes the files once the server confirms.
 */
package com.torleto.projectupdate.message;

import com.torleto.projectupdate.util.BlankUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONObject;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class MessageSender {
	public static final String MESSAGE_ACTION="sendTrayMessage.action";
	private static final String CACHE_DIR="cache";
	private static final String MESSAGE_DELIMITER="$delimiter$";
	private static final String RESULT_KEY="success";
	public static final int BACKUP_TYPE_DB=0;
	public static final int BACKUP_TYPE_ALL=1;
	private String host;
	private static Logger logger=Logger.getLogger(MessageSender.class);
	public MessageSender(String host) {
		if(host.endsWith(".action")||host.endsWith("/")){
			this.host=host.substring(0,host.lastIndexOf("/"));
		}else{
			this.host=host;
		}
		// Every new instance schedules its own resend timer.
		run();
	}
	public void send(Date start, Date end, String path, boolean success,int type) {
		StringBuffer buff=new StringBuffer();
		final File file=new File(path);
		final DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		buff.append("自动备份日志");
		buff.append("<br><br>");
		buff.append("类型："+(type==BACKUP_TYPE_DB ? "数据库备份" : "全系统备份"));
		buff.append("<br>");
		buff.append("开始时间："+format.format(start));
		buff.append("<br>");
		buff.append("结束时间："+format.format(end));
		buff.append("<br>");
		buff.append("用时：");
		// Example: 3725000 ms gives hour 1, min 62-60=2 and s 3725000%60000/1000=5. Zero hours or
		// minutes are left out, but seconds always appear.
		long timeLength=end.getTime()-start.getTime();
		long hour=timeLength/(60*60*1000);
		long min=timeLength/(60*1000)-hour*60;
		long s=timeLength%(60*1000)/1000;
		if(hour>0){
			buff.append(hour+"小时");
		}
		if(min>0){
			buff.append(min+"分");
		}
		buff.append(s+"秒");
		buff.append("<br>");
		buff.append("备份目录："+file.getAbsolutePath());
		buff.append("<br>");
		buff.append("文件大小：");
		buff.append(formatFileSize(getFileSize(file)));
		buff.append("<br>");
		buff.append("剩余空间大小："+formatFileSize(file.getFreeSpace()));
		buff.append("<br>");
		buff.append("备份"+(success ? "成功" : "失败"));
		send(buff.toString());
	}
	/**
	 * Sums file lengths depth first through subdirectories. A directory whose listing
	 * BlankUtil.isBlank reports blank adds 0, and a plain file returns its own length.
	 */
	private long getFileSize(final File file) {
		long size=0;
		if(file.isDirectory()){
			File[] files=file.listFiles();
			if(BlankUtil.isBlank(files)){
				return size;
			}
			for(File fi : files){
				if(fi.isDirectory()){
					size+=getFileSize(fi);
				}else{
					size+=fi.length();
				}
			}
			return size;
		}else{
			size=file.length();
		}
		return size;
	}
	/**
	 * Uses the largest unit the size reaches and prints two decimals: 512 gives 512.00B, 1536
	 * gives 1536/1024=1.50K, and 3221225472 gives 3.00G.
	 */
	private String formatFileSize(long size) {
		DecimalFormat df=new DecimalFormat("#.00");
		String fileSizeString=null;
		if(size<1024){
			fileSizeString=df.format(size)+"B";
		}else if(size<1024*1024){
			fileSizeString=df.format(size/1024d)+"K";
		}else if(size<1024*1024*1024){
			fileSizeString=df.format(size/(1024*1024D))+"M";
		}else{
			fileSizeString=df.format(size/(1024*1024*1024D))+"G";
		}
		return fileSizeString;
	}
	/**
	 * A new client is built for each call and shut down at the end, so no connection is reused
	 * between sends.
	 */
	public void send(String message){
		HttpClient client=new DefaultHttpClient();
		HttpPost post=new HttpPost(host+"/"+MESSAGE_ACTION);
		List<NameValuePair> nvps=new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("trayMessage",message));
		post.setEntity(new UrlEncodedFormEntity(nvps,Consts.UTF_8));
		BasicResponseHandler handler=new BasicResponseHandler();
		try {
			// BasicResponseHandler throws for any status of 300 or above, which lands in a catch
			// below and caches the message.
			String result=client.execute(post,handler);
			JSONObject job=JSONObject.fromObject(result);
			// A reply whose success flag is false, or that is no such JSON, is handled like a
			// connection failure: the message is cached for the hourly resend.
			if(!(boolean)job.get(RESULT_KEY)){
				cacheMessage(message);
			}
		} catch (ClientProtocolException e) {
			cacheMessage(message);
			logger.error("httpClient连接服务器失败", e);
		} catch (IOException | RuntimeException e) {
			cacheMessage(message);
			logger.error("httpClient连接服务器失败", e);
		}
		post.abort();
		client.getConnectionManager().shutdown();
	}
	/**
	 * Writes the message as UTF-8 to cache/<current millis>.cache relative to the working
	 * directory. If the cache directory does not exist, the open fails and the message is only
	 * logged.
	 */
	private void cacheMessage(String message) {
		final Date date=new Date();
		File log=new File(CACHE_DIR+"/"+date.getTime()+".cache");
		try {
			OutputStream os=new FileOutputStream(log);
			OutputStreamWriter out=new OutputStreamWriter(os,"utf-8");
			BufferedWriter writer=new BufferedWriter(out);
			writer.write(message);
			writer.close();
			out.close();
			os.close();
		} catch (FileNotFoundException e) {
			logger.error("缓存消息文件失败",e);
		} catch (IOException e) {
			logger.error("缓存消息文件失败",e);
		}
	}
	public void run() {
		// new Timer() runs its task on a non-daemon thread, so a live instance keeps the JVM
		// running.
		Timer timer=new Timer();
		TimerTask timerTask=new TimerTask() {
			@Override
			public void run() {
				resendCacheMessage();
			}
		};
		// first resend after one minute, then every hour
		timer.schedule(timerTask, 60000, 3600000);
	}
	public void resendCacheMessage(){
		File cacheDir=new File(CACHE_DIR);
		// Only regular files ending in .cache are picked up.
		File[] caches=cacheDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if(f.isFile()&&f.getName().endsWith(".cache")){
					return true;
				}
				return false;
			}
		});
		if(BlankUtil.isBlank(caches)){
			return;
		}
		StringBuffer buff=new StringBuffer();
		// Only the files read here are deleted once the server confirms them.
		List<File> sent=new ArrayList<File>();
		for(File cache : caches){
			try {
				InputStream is=new FileInputStream(cache);
				Reader reader=new InputStreamReader(is,"utf-8");
				BufferedReader buffreader=new BufferedReader(reader);
				String str=null;
				// Lines of one file are joined without line breaks, and each file ends with the
				// delimiter, so files holding a and b give a$delimiter$b$delimiter$.
				while((str=buffreader.readLine())!=null){
					buff.append(str);
				}
				buff.append(MESSAGE_DELIMITER);
				buffreader.close();
				reader.close();
				is.close();
				// A file that fails to open or read is not added here, so it stays on disk for the
				// next run.
				sent.add(cache);
			} catch (FileNotFoundException e) {
				logger.error("读取缓存消息文件失败",e);
			} catch (IOException e) {
				logger.error("读取缓存消息文件失败",e);
			}
		}
		// The whole batch goes out in one POST to the same action that single messages use.
		HttpClient client=new DefaultHttpClient();
		HttpPost post=new HttpPost(host+"/"+MESSAGE_ACTION);
		List<NameValuePair> nvps=new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("trayMessage",buff.toString()));
		post.setEntity(new UrlEncodedFormEntity(nvps,Consts.UTF_8));
		BasicResponseHandler handler=new BasicResponseHandler();
		try {
			String result=client.execute(post,handler);
			JSONObject job=JSONObject.fromObject(result);
			// Cache files are deleted only when the server confirms the whole batch. Otherwise all
			// of them are sent again on the next run, as is a reply that is no such JSON.
			if((boolean)job.get(RESULT_KEY)){
				for(File cache : sent){
					cache.delete();
				}
			}
		} catch (ClientProtocolException e) {
			logger.error("httpClient连接服务器失败", e);
		} catch (IOException | RuntimeException e) {
			logger.error("httpClient连接服务器失败", e);
		}
		post.abort();
		client.getConnectionManager().shutdown();
	}
}
