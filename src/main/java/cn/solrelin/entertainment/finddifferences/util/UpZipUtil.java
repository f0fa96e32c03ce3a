/*
 * Unpacks a zip archive into a folder in a single pass over its entries, copying each file's bytes
 * with one shared buffer and creating folders as needed.
 */
package cn.solrelin.entertainment.finddifferences.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 解压场景包
 */
public class UpZipUtil {

	/**
	 * Writes every entry of zipFile under folderPath, keeping the entries' folders. Callers check
	 * the entry names first (SceneListActivity.checkZipEntries).
	 */
	public static void upZipFile(File zipFile, String folderPath)
			throws ZipException, IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			// One 1024-byte buffer is reused for every entry.
			byte[] buffer = new byte[1024];
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File desFile = new File(folderPath, entry.getName());
				// Directory entries only create the folder and have no bytes to copy.
				if (entry.isDirectory()) {
					desFile.mkdirs();
					continue;
				}
				// A file entry can come before its folder's entry, or have none, so its parent
				// folders are made here.
				desFile.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(desFile);
				try {
					int len;
					// read() returns -1 at the end of the entry, which stops the copy.
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zf.close();
		}
	}
}
