/*
 * Keeps the ports of an Apache, a MySQL and a Tomcat installation as strings and rewrites
 * configuration files so that they refer to those ports. The load methods fill the port fields and
 * loaded flags: the Apache and MySQL files are scanned line by line, and the Tomcat XML is parsed
 * with dom4j. Setters can supply new values instead. Each save method reads one file, puts the
 * current field value into the matching lines, properties or XML nodes, and writes the file back
 * in place. Plain-text files go through a read method that returns the edited text or null, then
 * through writer, which skips null. Read, parse and write errors are logged and not rethrown.
 */
package com.torleto.projectupdate.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class PortConfig {
	/**
	 * Set to true by loadApache as soon as it meets a Listen line, even when that line carries no
	 * port value.
	 */
	private boolean apacheLoaded;
	private String  apachePort;
	/**
	 * Set to true by loadMysql once a port= line is found, whether or not a value follows the
	 * equals sign.
	 */
	private boolean mysqlLoaded;
	private String  mysqlPort;
	/**
	 * Set only after loadTomcat has parsed the whole document without a DocumentException.
	 */
	private boolean tomcatLoaded;
	/**
	 * Value of the port attribute on the Tomcat root element; saveTomcatSetting writes it back
	 * only while tomcatShutChanged is true.
	 */
	private String  tomcatShutPort;
	private boolean tomcatShutChanged;   //tomcat关闭端口修改标记
	private String  tomcatHttpPort;
	private boolean tomcatHttpChanged;   //tomcat连接端口修改标记
	private String  tomcatAjpPort;
	private boolean tomcatAjpChanged;    //tomcat AJP端口修改标记
	
	private static Logger logger = Logger.getLogger(PortConfig.class);        //日志记录
	
	/**
	 * 创建不加载外部实体的XML读取器
	 * @return XML读取器
	 */
	private static SAXReader newSafeReader(){
		SAXReader reader = new SAXReader();
		try{
			// These three features stop the parser from reading external entities or fetching an
			// external DTD, so parsing does not open files or URLs that the document refers to.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(SAXException e){
			// A parser that rejects a feature throws here; the failure is only logged, and the
			// reader is returned with whatever settings were applied before it.
			logger.warn("XML解析器安全设置失败", e);
		}
		return reader;
	}
	
	/**
	 * Replaces the ports in ProxyPass lines with tomcatAjpPort; when the read fails the text is
	 * null and writer leaves the file untouched.
	 */
	public void saveApache_tomcatSetting(File file){
		String content = readApache_tomcat(file);
		this.writer(content, file);
	}
	
	/**
	 * Returns the file text with ProxyPass ports replaced, or null after a read error, which is
	 * logged.
	 */
	private String readApache_tomcat(File file){
		FileReader reader = null;
		BufferedReader bufReader = null;
		StringBuffer sbuffer = new StringBuffer();
		
		try{
		    String str;
			reader = new FileReader(file);
			bufReader = new BufferedReader(reader);
			while((str = bufReader.readLine()) != null){
				// Leading spaces are trimmed first, so indented directives match; because
				// startsWith is a prefix test, ProxyPassReverse lines are edited too.
				if(str.trim().startsWith("ProxyPass")){
					str = str.replaceAll(":" + "\\d+", ":" + tomcatAjpPort);
					sbuffer.append(str);
				} else {
					sbuffer.append(str);
				}
				// Lines are rejoined with the platform separator, so the original line endings are
				// normalised and a separator is added after the last line.
				sbuffer.append(System.getProperty("line.separator"));
			}
		}catch(FileNotFoundException e){
			logger.error("读取apache配置文件失败", e);
			return null;
		}catch(IOException e){
			logger.error("读取apache配置文件失败", e);
			return null;
		}finally{
			if(bufReader!=null){
				try{
					bufReader.close();
				}catch(IOException e){
					bufReader = null;
					logger.error("apache配置文件输入流关闭失败", e);
				}
			}
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					reader = null;
					logger.error("apache配置文件输入流关闭失败", e);
				}
			}
		}
		return sbuffer.toString();
	}
	
	/**
	 * Writes only the Tomcat ports whose changed flag is set, after the whole document is in
	 * memory, and clears each flag as soon as its attribute is updated, before the file is
	 * written.
	 */
	public void saveTomcatSetting(File file){
		SAXReader reader = newSafeReader();
		XMLWriter writer = null;
		FileWriter fileWriter = null;
		
		try{
			Document document = reader.read(file);
			if(this.isTomcatShutChanged()){     //修改关闭端口
				Element root = document.getRootElement();
				// The shutdown port is the port attribute of the root element; att is used without
				// a null check, so the file must have that attribute.
				Attribute att = root.attribute("port");
				att.setText(this.tomcatShutPort);
				this.tomcatShutChanged = false;
			}
			// The Catalina service serves only as the context node for the connector lookups
			// below, and must exist when either connector flag is set.
			Element service = (Element)document.selectSingleNode("/Server/Service[@name='Catalina']");
			Element http;
			Attribute att;
			if(this.isTomcatHttpChanged()){    //修改HTTP端口
				// A path starting with // searches the whole document rather than only the
				// service, so the first HTTP/1.1 connector anywhere in the file is the one edited.
				http = (Element)service.selectSingleNode("//Connector[@protocol='HTTP/1.1']");
				att = http.attribute("port");
				att.setText(this.tomcatHttpPort);		
				this.tomcatHttpChanged = false;
			}
			if(this.isTomcatAjpChanged()){      //修改AJP端口
				http = (Element)service.selectSingleNode("//Connector[@protocol='AJP/1.3']");
				att = http.attribute("port");
				att.setText(this.tomcatAjpPort);
				this.tomcatAjpChanged = false;
			}
			// The file is opened for writing, which truncates it, only after parsing has
			// succeeded, so a DocumentException leaves the original file as it was; FileWriter
			// uses the platform default charset.
			fileWriter = new FileWriter(file);
			writer = new XMLWriter(fileWriter);
			writer.write(document);
		}catch(DocumentException e){
			logger.error("读取tomcat配置文件失败", e);
		}catch(IOException e){
			logger.error("修改tomcat配置文件失败", e);
		}finally{
			if(writer != null){
				try{
					writer.close();
				}catch(IOException e){
					writer = null;
					logger.error("tomcat配置文件输出流关闭失败", e);
				}
			}
			if(fileWriter != null){
				try{
					fileWriter.close();
				}catch(IOException e){
					fileWriter = null;
					logger.error("tomcat配置文件输出流关闭失败", e);
				}
			}
		}
	}
	
	/**
	 * 修改Apache配置文件中数据库端口，以适应mysql升级后的端口
	 * @param file
	 */
	public void saveApache_mysqlSetting(File file){
		String content = this.readApache_mysql(file);
		this.writer(content, file);
	}
	
	/**
	 * 修改托盘资源文件中数据库端口，以适应mysql升级后的端口
	 * @param file
	 */
	public void saveTray_mysqlSetting(File file, Config config){
		InputStream is = null;
		OutputStream os = null;
		
		try{
			Properties prop = new Properties();
			is = new FileInputStream(file);
			prop.load(is);
			// The input is closed before the FileOutputStream below truncates the same file;
			// Properties already holds every entry, and the new value is set before the file opens.
			is.close();
			
			String dburl = prop.getProperty("com.torleto.projectupdate.dbUrl");
			// A file without the key is left as it is.
			if(dburl == null){
				return;
			}
			dburl = dburl.replaceAll(":" + "\\d+", ":" + mysqlPort);
			prop.setProperty("com.torleto.projectupdate.dbUrl", dburl);
			os = new FileOutputStream(file);
			// Properties.store writes a date comment plus this one and does not keep the file's
			// earlier comments, blank lines or key order.
			prop.store(os, "update com.torleto.projectupdate.dbUrl value");
			
			// Reached only when store returned normally, so config receives the new URL only after
			// the file was written.
			config.setDbUrl(dburl);
		}catch(FileNotFoundException e){
			logger.error("读取托盘资源文件失败", e);
		}catch(IOException e){
			logger.error("修改托盘资源文件失败", e);
		}finally{
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					os = null;
					logger.error("托盘资源文件输出流关闭失败", e);
				}
			}
			// On the normal path is was already closed after load, and closing it again has no
			// effect; this close matters when load itself threw.
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					is = null;
					logger.error("托盘资源文件输入流关闭失败", e);
				}
				
			}
		}
	}
	
	/**
	 * 修改OKIT配置文件中数据库端口，以适应mysql升级后的端口
	 * @param file
	 */
	public void saveConfig_mysqlSetting(File file){
		InputStream is = null;
		OutputStream os = null;
		
		try{
			Properties prop = new Properties();
			is = new FileInputStream(file);
			prop.load(is);
			is.close();
			
			// Same load, replace and store sequence as the tray method, for the jdbc.url key, but
			// no Config object is updated here.
			String dburl = prop.getProperty("jdbc.url");
			// A file without the key is left as it is.
			if(dburl == null){
				return;
			}
			dburl = dburl.replaceAll(":" + "\\d+", ":" + this.getMysqlPort());
			prop.setProperty("jdbc.url", dburl);
			os = new FileOutputStream(file);
			prop.store(os, "update jdbc.url value");
		} catch(FileNotFoundException e){
			logger.error("读取OKIT配置文件失败", e);
		}catch(IOException e){
			logger.error("修改OKIT配置文件失败", e);
		}finally{
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					os = null;
					logger.error("OKIT配置文件输出流关闭失败", e);
				}
			}
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					is = null;
					logger.error("OKIT配置文件输入流关闭失败", e);
				}
				
			}
		}
	}
	
	/**
	 * 修改mysql更新后Apache配置文件中数据库端口
	 * @param file
	 * @return 返回修改后的Apache配置文件内容
	 */
	private String readApache_mysql(File file){
		FileReader reader = null;
		BufferedReader bufReader = null;
		StringBuffer sbuffer = new StringBuffer();
		
		try{
			reader = new FileReader(file);
			bufReader = new BufferedReader(reader);
			String str;
			while((str = bufReader.readLine()) != null){
				// Only lines whose trimmed text starts with DBDParams are edited, and within them
				// only port= followed by digits, so "DBDParams host=db port=3306 user=u" becomes
				// "DBDParams host=db port=3307 user=u" for mysqlPort "3307".
				if(str.trim().startsWith("DBDParams")){
					str = str.replaceAll("port=" + "\\d+", "port=" + mysqlPort);
					sbuffer.append(str);
				} else {
					sbuffer.append(str);
				}
				sbuffer.append(System.getProperty("line.separator"));
			}
		}catch(FileNotFoundException e){
			logger.error("读取apache配置文件失败", e);
			return null;
		}catch(IOException e){
			logger.error("读取apache配置文件失败", e);
			return null;
		}finally{
			if(bufReader!=null){
				try{
					bufReader.close();
				}catch(IOException e){
					bufReader = null;
					logger.error("apache配置文件输入流关闭失败", e);
				}
			}
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					reader = null;
					logger.error("apache配置文件输入流关闭失败", e);
				}
			}
		}
		return sbuffer.toString();
	}
	
	/**
	 * 修改mysql更新后OPENFIRE配置文件中数据库端口
	 * @param file
	 */
	public void saveOpenfire_mysqlSetting(File file){
		SAXReader reader = newSafeReader();
		XMLWriter writer = null;
		FileWriter fileWriter = null;
		
		try{
			Document doc = reader.read(file);
			// Both the default provider URL and the okit database URL must exist: selectSingleNode
			// returns null for a missing path, and the following getText call then throws an
			// exception this method does not catch.
			Node node = doc.selectSingleNode("//jive/database/defaultProvider/serverURL");
			node.setText(node.getText().replaceAll("(?<=:)\\d+(?=/)", this.mysqlPort));
			node = doc.selectSingleNode("//jive/okit/database/serverURL");
			node.setText(node.getText().replaceAll("(?<=:)\\d+(?=/)", this.mysqlPort));
			
			fileWriter = new FileWriter(file);
			writer = new XMLWriter(fileWriter);
			writer.write(doc);
		}catch(DocumentException e){
			logger.error("读取openfire配置文件失败", e);
		}catch(IOException e){
			logger.error("修改openfire配置文件失败", e);
		}finally{
			if(writer != null){
				try{
					writer.close();
				}catch(IOException e){
					writer = null;
					logger.error("openfire配置文件输出流关闭失败", e);
				}
			}
			if(fileWriter != null){
				try{
					fileWriter.close();
				}catch(IOException e){
					fileWriter = null;
					logger.error("openfire配置文件输出流关闭失败", e);
				}
			}
		}	
	}
	
	/**
	 * 修改mysql更新后FineReport配置文件中数据库端口
	 * @param file
	 */
	public void saveFineReport_mysqlSetting(File file){
		SAXReader reader = newSafeReader();
		XMLWriter writer = null;
		
		try{
			Document doc = reader.read(file);
			List nodes = doc.selectNodes("//DatasourceManager/ConnectionMap/Connection");
			Iterator iter = nodes.iterator();
			while(iter.hasNext()){
				Element element = (Element)iter.next();
				// Only the first Connection named JDBC2 is changed, and then the loop stops;
				// attributeValue returns null for a Connection with no name attribute, so every
				// Connection checked before the match needs one.
				if(element.attributeValue("name").equals("JDBC2")){
					// The url attribute sits on the JDBCDatabaseAttr child, and the same
					// colon-digits-slash pattern as in the Openfire method selects the port.
					Attribute mysqlUrl = element.element("JDBCDatabaseAttr").
							attribute("url");
					mysqlUrl.setValue(mysqlUrl.getValue()
							.replaceAll("(?<=:)\\d+(?=/)", this.mysqlPort));
					break;
				}
			}
			// Unlike the other XML saves, the output goes through a byte stream with UTF-8 set
			// explicitly, so the encoding does not depend on the platform default.
			OutputFormat format = new OutputFormat();
			format.setEncoding("utf-8");
			FileOutputStream out = new FileOutputStream(file);
			writer = new XMLWriter(out, format);
			writer.write(doc);
			// The writer and stream are closed here inside the try block; the file is rewritten
			// even when no JDBC2 connection was found.
			writer.close();
			out.close();
		}catch(DocumentException e){
			logger.error("读取FineReport配置文件失败", e);
		}catch(IOException e){
			logger.error("修改FineReport配置文件失败", e);
		}
	}
	
	/**
	 * 修改Mysql配置文件中数据库端口
	 * @param file
	 */
	public void saveMysqlSetting(File file){
		String content = readMysql(file);
		this.writer(content, file);
	}
	
	/**
	 * 修改Mysql配置文件数据库端口信息
	 * @param file
	 * @return 返回Mysql配置文件信息
	 */
	private String readMysql(File file){
		FileReader reader = null;
		BufferedReader bufReader = null;
		StringBuffer sbuffer = new StringBuffer();
		
		try{
			String str;
			reader = new FileReader(file);
			bufReader = new BufferedReader(reader);
			while((str = bufReader.readLine()) != null){
				// Every line starting with port= after trimming is rebuilt as port= plus
				// mysqlPort, dropping its indentation and any trailing text, so "  port=3306"
				// becomes "port=3307"; a spaced form such as "port = 3306" does not match.
				if(str.trim().startsWith("port=")){
					sbuffer.append("port=");
					sbuffer.append(mysqlPort);
				} else {
					sbuffer.append(str);
				}
				sbuffer.append(System.getProperty("line.separator"));
			}
		}catch(FileNotFoundException e){
			logger.error("读取mysql配置文件失败", e);
			return null;
		}catch(IOException e){
			logger.error("读取mysql配置文件失败", e);
			return null;
		}finally{
			if(bufReader!=null){
				try{
					bufReader.close();
				}catch(IOException e){
					bufReader = null;
					logger.error("mysql配置文件输入流关闭失败", e);
				}
			}
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					reader = null;
					logger.error("mysql配置文件输入流关闭失败", e);
				}
			}
		}
		return sbuffer.toString();
	}
	
	/**
	 * 修改托盘资源文件中代理端口，以适应Apache升级后的端口
	 * @param file
	 */
	public void saveTray_apacheSetting(File file, Config config){
		InputStream is = null;
		OutputStream os = null;
		
		try{
			Properties prop = new Properties();
			is = new FileInputStream(file);
			prop.load(is);
			is.close();
			
			String home = prop.getProperty("com.torleto.projectupdate.homePage");
			// A file without the key is left as it is.
			if(home == null){
				return;
			}
			home = home.replaceAll(":" + "\\d+", ":" + apachePort);
			prop.setProperty("com.torleto.projectupdate.homePage", home);
			os = new FileOutputStream(file);
			prop.store(os, "update com.torleto.projectupdate.homePage value");
			
			config.setHomePage(home);
		}catch(FileNotFoundException e){
			logger.error("读取托盘配置文件失败", e);
		}catch(IOException e){
			logger.error("修改托盘配置文件失败", e);
		}finally{
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					os = null;
					logger.error("托盘配置文件输出流关闭失败", e);
				}
			}
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					is = null;
					logger.error("托盘配置文件输入流关闭失败", e);
				}
				
			}
		}
	}
	
	/**
	 * 修改OKIT配置文件中HTTP代理端口，以适应Apache升级后的端口
	 * @param file
	 */
	public void saveConfig_apacheSetting(File file){
		InputStream is = null;
		OutputStream os = null;
		
		try{
			Properties prop = new Properties();
			is = new FileInputStream(file);
			prop.load(is);
			is.close();
			
			// Same sequence as the other properties saves, for svn.url, replacing colon-digit
			// groups with apachePort.
			String svnurl = prop.getProperty("svn.url");
			// A file without the key is left as it is.
			if(svnurl == null){
				return;
			}
			svnurl = svnurl.replaceAll(":" + "\\d+", ":" + this.getApachePort());
			prop.setProperty("svn.url", svnurl);
			os = new FileOutputStream(file);
			prop.store(os, "update svn.url value");
		} catch(FileNotFoundException e){
			logger.error("读取OKIT配置文件失败", e);
		}catch(IOException e){
			logger.error("修改OKIT配置文件失败", e);
		}finally{
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					os = null;
					logger.error("OKIT配置文件输出流关闭失败", e);
				}
			}
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					is = null;
					logger.error("OKIT配置文件输入流关闭失败", e);
				}
				
			}
		}
	}
	
	/**
	 * 修改Apache配置文件中HTTP监听端口
	 * @param file
	 */
	public void saveApacheSetting(File file){
		String content = readApache(file);
		this.writer(content, file);
	}
	
	/**
	 * 修改OPENFIRE配置文件中代理端口，以适应Apache升级后的端口
	 * @param file
	 */
	public void saveOpenfire_apacheSetting(File file){
		SAXReader reader = newSafeReader();
		XMLWriter writer = null;
		FileWriter fileWriter = null;
		
		try{
			Document doc = reader.read(file);
			Node node = doc.selectSingleNode("//jive/okit/url");
			// Unlike the MySQL Openfire method, a missing url node ends the method before the file
			// is opened for writing, leaving the file as it is.
			if(node == null){
				return;
			}
			String orlUrl = node.getText();
			if(orlUrl.matches("^[\\w\\.]+:\\d+$")){    //判断是否以host+端口格式
				node.setText(orlUrl.replaceAll("(?<=:)\\d+$", apachePort));
			}else{
				node.setText(orlUrl + ":" + apachePort);
			}
			
			fileWriter = new FileWriter(file);
			writer = new XMLWriter(fileWriter);
			writer.write(doc);
		}catch(DocumentException e){
			logger.error("读取openfire配置文件失败", e);
		}catch(IOException e){
			logger.error("修改openfire配置文件失败", e);
		}finally{
			if(writer != null){
				try{
					writer.close();
				}catch(IOException e){
					writer = null;
					logger.error("openfire配置文件输出流关闭失败", e);
				}
			}
			if(fileWriter != null){
				try{
					fileWriter.close();
				}catch(IOException e){
					fileWriter = null;
					logger.error("openfire配置文件输出流关闭失败", e);
				}
			}
		}		
	}
	
	/**
	 * 修改apache配置文件监听端口信息
	 * @param file
	 * @return 返回修改后的apache配置文件内容
	 */
	public String readApache(File file){
		FileReader reader = null;
		BufferedReader bufReader = null;
		StringBuffer sbuffer = new StringBuffer();
		
		try{
			String str;
			reader = new FileReader(file);
			bufReader = new BufferedReader(reader);
			while((str = bufReader.readLine()) != null){
				if(str.trim().startsWith("Listen")){
					sbuffer.append("Listen ");
					sbuffer.append(apachePort);
				} else {
					sbuffer.append(str);
				}
				sbuffer.append(System.getProperty("line.separator"));
			}
		}catch(FileNotFoundException e){
			logger.error("读取apache配置文件失败", e);
			return null;
		}catch(IOException e){
			logger.error("读取apache配置文件失败", e);
			return null;
		}finally{
			if(bufReader!=null){
				try{
					bufReader.close();
				}catch(IOException e){
					bufReader = null;
					logger.error("apache配置文件输入流关闭失败", e);
				}
			}
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					reader = null;
					logger.error("apache配置文件输入流关闭失败", e);
				}
			}
		}
		return sbuffer.toString();
	}
	
	/**
	 * 从mysql配置文件加载端口信息
	 * @param file
	 */
	public void loadMysql(File file){
		FileReader reader = null;
		BufferedReader buf = null;
		try{
			reader = new FileReader(file);
			buf = new BufferedReader(reader);
			String str;
			while((str = buf.readLine()) != null){
				str = str.trim();
				// Only the first trimmed line starting with port= is read, and loading stops
				// there; "port=3306" yields "3306", while a bare "port=" splits into one element
				// and leaves mysqlPort unchanged.
				if(str.startsWith("port=")){
					String[] arr = str.split("=");
					if(arr.length>1){
						mysqlPort = arr[1];
					}
					mysqlLoaded = true;
					break;
				}
			}
		}catch(FileNotFoundException e){
			logger.error("读取mysql配置文件失败", e);
		}catch(IOException e){
			logger.error("读取mysql配置文件失败", e);
		}finally{
			if(buf != null){
				try{
					buf.close();
				}catch(IOException e){
					buf = null;
					logger.error("mysql配置文件输入流关闭失败", e);
				}
			}
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					reader = null;
					logger.error("mysql配置文件输入流关闭失败", e);
				}
			}
		}
	}
	
	/**
	 * 从tomcat配置文件加载端口信息
	 * @param file
	 */
	public void loadTomcat(File file){
		SAXReader reader = newSafeReader();
		try{
			Document document = reader.read(file);
			Element server = document.getRootElement();
			// The shutdown port comes from the root element's port attribute and is stored as null
			// when that attribute is absent.
			String shutPort = server.attributeValue("port");
			this.setTomcatShutPort(shutPort);
			Element service = (Element)server.selectSingleNode("//Service[@name='Catalina']");
			// The // path searches the whole document, so connectors outside the Catalina service
			// are read as well.
			List<?> nodes = service.selectNodes("//Connector");
			Element node;
			// A connector without a protocol attribute matches neither test, because equals with a
			// null argument is false; when several connectors share a protocol, the last one in
			// document order sets the field.
			for(int i=0; i<nodes.size(); i++){
				node = (Element)nodes.get(i);
				if("HTTP/1.1".equals(node.attributeValue("protocol"))){
					this.setTomcatHttpPort(node.attributeValue("port"));
				}
				if("AJP/1.3".equals(node.attributeValue("protocol"))){
					this.setTomcatAjpPort(node.attributeValue("port"));
				}
			}
			// Reached only when parsing succeeded, so a parse error leaves tomcatLoaded unchanged.
			this.setTomcatLoaded(true);
		}catch(DocumentException e){
			logger.error("读取tomcat配置文件失败", e);
		}
	}
	
	/**
	 * 从apache配置文件加载端口信息
	 * @param file
	 */
	public void loadApache(File file){
		FileReader reader = null;
		BufferedReader buf = null;
		try{
			reader = new FileReader(file);
			buf = new BufferedReader(reader);
			String str;
			while((str = buf.readLine()) != null){
				str = str.trim();
				if(str.startsWith("Listen")){
					// The value is the text after the first single space: "Listen 80" gives "80",
					// but "Listen  80" with two spaces gives an empty string.
					String[] arr = str.split(" ");
					if(arr.length > 1){
						this.apachePort = arr[1];
					}
					apacheLoaded = true;
					break;
				}
			}
		}catch(FileNotFoundException e){
			logger.error("读取apache配置文件失败", e);
		}catch(IOException e){
			logger.error("读取apache配置文件失败", e);
		}finally{
			if(buf != null){
				try{
					buf.close();
				}catch(IOException e){
					buf = null;
					logger.error("apache配置文件输入流关闭失败", e);
				}
			}
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					reader = null;
					logger.error("apache配置文件输入流关闭失败", e);
				}
			}
		}
	}
	
	/**
	 * 写入文件
	 * @param content
	 * @param file
	 */
	public void writer(String content, File file){
		FileWriter writer = null;
		BufferedWriter bufWriter = null;
		// null is the result of a failed read, which leaves the file as it is.
		if(content == null){
			return;
		}
		
		try{
			// Opening the FileWriter truncates the file, and the content is written with the
			// platform default charset.
			writer = new FileWriter(file);
			bufWriter = new BufferedWriter(writer);
			bufWriter.write(content);
		}catch(IOException e){
			logger.error("修改配置文件失败", e);
		}finally{
			// Closing the buffered writer flushes the content and closes the FileWriter beneath
			// it, so on the normal path the second close below has no further effect.
			if(bufWriter!=null){
				try{
					bufWriter.close();
				}catch(IOException e){
					bufWriter = null;
					logger.error("修改配置文件输出流关闭失败", e);
				}
			}
			if(writer != null){
				try{
					writer.close();
				}catch(IOException e){
					writer = null;
					logger.error("修改配置文件输出流关闭失败", e);
				}
			}
		}
	}
	
	/**
	 * All ports start as null and all flags as false; ports must be loaded or set before any save
	 * method runs, since each save substitutes the current field value.
	 */
	public PortConfig(){}

	public String getApachePort() {
		return apachePort;
	}

	public void setApachePort(String apachePort) {
		this.apachePort = apachePort;
	}

	public String getMysqlPort() {
		return mysqlPort;
	}

	public void setMysqlPort(String mysqlPort) {
		this.mysqlPort = mysqlPort;
	}

	public String getTomcatShutPort() {
		return tomcatShutPort;
	}

	/**
	 * Setting a Tomcat port does not mark it as changed; saveTomcatSetting writes it only after
	 * the matching changed flag has been set to true.
	 */
	public void setTomcatShutPort(String tomcatShutPort) {
		this.tomcatShutPort = tomcatShutPort;
	}

	public String getTomcatHttpPort() {
		return tomcatHttpPort;
	}

	public void setTomcatHttpPort(String tomcatHttpPort) {
		this.tomcatHttpPort = tomcatHttpPort;
	}

	public String getTomcatAjpPort() {
		return tomcatAjpPort;
	}

	public void setTomcatAjpPort(String tomcatAjpPort) {
		this.tomcatAjpPort = tomcatAjpPort;
	}
	
	public boolean isApacheLoaded() {
		return apacheLoaded;
	}

	public void setApacheLoaded(boolean apacheLoaded) {
		this.apacheLoaded = apacheLoaded;
	}

	public boolean isMysqlLoaded() {
		return mysqlLoaded;
	}

	public void setMysqlLoaded(boolean mysqlLoaded) {
		this.mysqlLoaded = mysqlLoaded;
	}

	public boolean isTomcatLoaded() {
		return tomcatLoaded;
	}

	public void setTomcatLoaded(boolean tomcatLoaded) {
		this.tomcatLoaded = tomcatLoaded;
	}

	public boolean isTomcatShutChanged() {
		return tomcatShutChanged;
	}

	public void setTomcatShutChanged(boolean tomcatShutChanged) {
		this.tomcatShutChanged = tomcatShutChanged;
	}

	public boolean isTomcatHttpChanged() {
		return tomcatHttpChanged;
	}

	public void setTomcatHttpChanged(boolean tomcatHttpChanged) {
		this.tomcatHttpChanged = tomcatHttpChanged;
	}

	public boolean isTomcatAjpChanged() {
		return tomcatAjpChanged;
	}

	public void setTomcatAjpChanged(boolean tomcatAjpChanged) {
		this.tomcatAjpChanged = tomcatAjpChanged;
	}
}
