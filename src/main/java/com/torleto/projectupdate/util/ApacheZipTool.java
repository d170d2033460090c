/*
 * Packs a directory tree into a zip archive, and extracts a zip archive into a target directory,
 * using the Apache Ant zip classes. doZip names the archive, then walks the tree recursively
 * through doZipHandlerDir and writes each file with doZipWriteFile. handlerFilePath builds each
 * entry name by cutting off the zipped directory's parent path. Extraction resolves each entry
 * under the target, checks that it stays inside the target, creates the parent directories and
 * then copies the bytes.
 */
package com.torleto.projectupdate.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 使用Apache的ZIP文件工具
 */
public class ApacheZipTool {

	/**
	 * Copy buffer of 4096 bytes, used both when adding files to the archive and when writing
	 * entries out.
	 */
	private static final int BUFFER_SIZE = 1024 * 4;

	private ApacheZipTool() {
	}

	/**
	 * 
	 * @param dirPath
	 *            要压缩的文件夹全路径
	 * @param toZipPath
	 *            压缩后存放的路径，压缩包名称就为dirPath文件夹的名称加上.zip
	 * @throws Exception
	 */
	public static void doZip(String dirPath, String toZipPath) throws Exception {
		File dir = null;
		ZipOutputStream zipOut = null;
		String zipDirName = "";
		String parentPath = null;
		try {
			dir = new File(dirPath);
			// The archive is named after the directory itself; for example, dirPath "/data/docs"
			// with toZipPath "/out" gives "/out/docs.zip".
			zipDirName = getZipPath(dir.getName(), toZipPath);
			// Paths are cut at this parent, so each entry name starts with the zipped directory's
			// own name.
			parentPath = dir.getParent(); // 获得上一层路径
			zipOut = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipDirName)));

			doZipHandlerDir(dir, zipOut, parentPath);

			zipOut.close();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A blank toZipPath leaves only dirName plus ".zip", which resolves against the working
	 * directory. Otherwise the target directory is created first if it is missing.
	 */
	private static String getZipPath(String dirName, String toZipPath) {
		String zipDirName = ""; // 压缩后的文件名或者文件夹名
		if (!BlankUtil.isBlank(toZipPath)) {
			zipDirName = toZipPath + File.separator;
			File newDir = new File(zipDirName);
			if (!newDir.exists()) {
				newDir.mkdirs();
			}
		}
		zipDirName += (dirName + ".zip");
		return zipDirName;
	}

	/**
	 * 处理文件夹
	 * 
	 * @param dir
	 *            要压缩的目录
	 * @param zipOut
	 *            zip输出流
	 * @param parentPath
	 *            上一层路径,用来处理这开头一截的相对路径
	 * @throws Exception
	 */
	private static void doZipHandlerDir(File dir, ZipOutputStream zipOut,
			String parentPath) throws Exception {
		File[] files = dir.listFiles();
		byte[] buffer = new byte[BUFFER_SIZE];

		// listFiles gives an empty array for an empty directory and null when the path cannot be
		// listed. Both cases write one entry ending in "/", so the directory is kept in the
		// archive.
		if (BlankUtil.isBlank(files)) { // 处理空文件夹
			zipOut.putNextEntry(new ZipEntry(
					handlerFilePath(dir.toString(), parentPath) + "/"));
			zipOut.closeEntry();
		} else { // 非空文件夹
			for (File file : files) {
				if (file.isDirectory()) {
					doZipHandlerDir(file, zipOut, parentPath);
				} else {
					doZipWriteFile(file, zipOut, parentPath, buffer);
				}
			}
		}

	}

	/**
	 * 将输入流数据写到zip输出流
	 * 
	 * @param file
	 *            压缩的单个文件
	 * @param zipOut
	 *            zip输出流
	 * @param parentPath
	 *            上一层路径,用来处理这开头一截的相对路径
	 * @param buffer
	 *            缓存
	 * @throws Exception
	 */
	private static void doZipWriteFile(File file, ZipOutputStream zipOut,
			String parentPath, byte[] buffer) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		zipOut.putNextEntry(new ZipEntry(handlerFilePath(file.toString(),
				parentPath)));
		int length = 0;
		while ((length = fis.read(buffer)) > 0) {
			zipOut.write(buffer, 0, length);
		}
		zipOut.closeEntry();
		fis.close();
	}

	/**
	 * 处理相对路径
	 * 
	 * @param realPath
	 *            当前文件名全路径
	 * @param parentPath
	 *            上一层路径,用来处理这开头一截的相对路径,最后不带路径分隔符
	 * @return
	 * @throws Exception
	 */
	private static String handlerFilePath(String realPath, String parentPath)
			throws Exception {
		int index = -1;
		// For example, parentPath "/data" and realPath "/data/docs/a.txt" give index 0 and the
		// name "/docs/a.txt", which keeps the leading separator.
		index = realPath.indexOf(parentPath);
		if (index == -1) {
			throw new Exception("路径错误");
		}
		return realPath.substring(index + parentPath.length());
	}

	/**
	 * 解压缩文件
	 * 
	 * @param unZipPath
	 *            压缩包全路径
	 * @param toUnZipPath
	 *            解压路径
	 * @throws IOException
	 */
	public static void unZip(String unZipPath, String toUnZipPath)
			throws IOException {
		ZipFile zipFile = null;
		FileOutputStream outStream = null;
		InputStream inputStream = null;
		File file = null;
		try {
			zipFile = new ZipFile(unZipPath);
			Enumeration<?> entities = zipFile.getEntries();
			while (entities.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) entities.nextElement();

				file = new File(getUnZipPath(zipEntry.getName(), toUnZipPath));
				// The check runs before any directory or file is created for the entry, so an
				// entry that resolves outside the target stops extraction with an IOException.
				checkUnZipFile(file, toUnZipPath, zipEntry.getName());
				mkdirs(zipEntry, file);
				if (!zipEntry.isDirectory()) {
					inputStream = zipFile.getInputStream(zipEntry);
					outStream = new FileOutputStream(file);
					write2Disk(outStream, inputStream);
				}
			}
			zipFile.close();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	private static void checkUnZipFile(File file, String toUnZipPath,
			String zipName) throws IOException {
		// Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
		// keeps "/out2" from matching a base of "/out". For example, base "/out" with entry "../x"
		// resolves to "/x" and is rejected.
		File base = new File(toUnZipPath != null && !"".equals(toUnZipPath)
				? toUnZipPath : ".");
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("解压路径错误: " + zipName);
		}
	}

	/**
	 * File entries get their missing parent chain created, because an archive need not hold a
	 * separate entry for each directory.
	 */
	private static void mkdirs(ZipEntry zipEntry, File file) {
		if (zipEntry.isDirectory()) {
			file.mkdirs();

		} else {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
		}
	}

	/**
	 * Closes both streams after each entry, so its handles are released before the next loop pass
	 * opens new ones.
	 */
	private static void write2Disk(FileOutputStream outStream,
			InputStream inputStream) throws IOException {
		int length = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		while ((length = inputStream.read(buffer)) > 0) {
			outStream.write(buffer, 0, length);
		}
		outStream.flush();
		outStream.close();
		inputStream.close();
	}

	private static String getUnZipPath(String zipName, String toUnZipPath) {
		String unZipPath = "";
		if (toUnZipPath != null && !"".equals(toUnZipPath)) {
			unZipPath = toUnZipPath + File.separator;
		}
		unZipPath += zipName;
		return unZipPath;
	}

	public static void main(String[] args) throws Exception {
		doZip("D:\\aaaa", "D:\\");
	}
}
