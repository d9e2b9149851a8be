/*
 * Unpacks a zip archive into a target directory, or recreates only its directory entries, and
 * rejects any entry whose canonical path lands outside that directory. Both extractors return the
 * absolute path of the first directory entry in archive order, or null when there is none.
 * Directory entries are joined to targetDir by string concatenation, so targetDir needs a trailing
 * separator; file entries go through createOutputFile, which joins with File.
 */
package com.norvaria.headlines.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	
	/*
	 * Return the absolute path of the first directory entry that was unzipped
	 */
	public static String unzipFile(final String zipFilePath, final String targetDir) throws IOException {
		ZipFile zipFile = new ZipFile(zipFilePath);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		byte[] buffer = new byte[1024];
		int len;
		String dest = null;
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory()) {
				// Example: "/data/x/" + "skin/" gives "/data/x/skin/". Without the trailing slash,
				// "/data/x" + "skin/" gives "/data/xskin", which checkInsideDir rejects with
				// IOException.
				File entryFile = new File(targetDir + entry.getName());
				checkInsideDir(targetDir, entryFile);
				// mkdir makes one level only, so a nested directory entry appears only if its
				// parent already exists.
				entryFile.mkdir();
				if (TextUtils.isEmpty(dest)) {
					dest = entryFile.getAbsolutePath();
				}
			} else {
				// Checked before createOutputFile runs, because that call creates parent
				// directories; checking afterwards alone could leave directories outside the
				// target.
				checkInsideDir(targetDir, new File(targetDir, entry.getName()));
				// An existing file at the destination is overwritten.
				OutputStream out = new BufferedOutputStream(new FileOutputStream(checkInsideDir(targetDir, createOutputFile(targetDir, entry.getName()))));
				InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.close();
			}
		}
		zipFile.close();
		return dest;
	}
	
	/**
	 * Resolves the entry path against the base directory, creating missing parent directories.
	 */
	public static File createOutputFile(String baseDir, String relFilePath) {
		String[] paths = relFilePath.split("/");
		File directory = new File(baseDir);
		if ((paths.length > 1)) {
			for (int i = 0; i < paths.length - 1; i++) {
				directory = new File(directory, paths[i]);
			}
			if (!directory.exists()) {
				directory.mkdirs();
			}
		}
		return new File(directory, paths[paths.length - 1]);
	}

	/*
	 * Creates only the directory entries; returns the absolute path of the first one
	 */
	public static String createZipDirectories(final String zipFilePath, final String targetDir) throws IOException {
		ZipFile zipFile = new ZipFile(zipFilePath);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		String dest = null;
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory()) {
				File entryFile = new File(targetDir + entry.getName());
				checkInsideDir(targetDir, entryFile);
				entryFile.mkdir();
				if (TextUtils.isEmpty(dest)) {
					dest = entryFile.getAbsolutePath();
				}
			}
		}
		zipFile.close();
		return dest;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing. The separator-terminated prefix
	 * keeps "/data/x2" from counting as inside "/data/x", and the base directory itself is
	 * allowed. The file is returned so the check can wrap an expression.
	 */
	private static File checkInsideDir(String baseDir, File file) throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + file.getPath());
		}
		return file;
	}
}
