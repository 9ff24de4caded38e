package org.fennolor.other.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class OTHERZipUtils {

	/**
	 * Writes {@code in} recursively into {@code zos} under the entry name
	 * {@code path}. When {@code action} is set, entries found in the sorted
	 * {@code dirs} are skipped.
	 */
	public static void compressDir(File in, String path, ZipOutputStream zos,
			boolean action, String... dirs) throws IOException {
		if (in.isDirectory()) {
			File[] subs = in.listFiles();
			// binarySearch needs dirs sorted ascending; the zip overloads sort it first. Names are
			// full entry paths such as "root/sub", and a skipped directory also skips everything
			// below it.
			if (action && Arrays.binarySearch(dirs, path) >= 0) {
				return;
			}
			zos.putNextEntry(new ZipEntry(path + "/"));
			// An empty root name keeps children at the archive root, so they are named "a.txt"
			// rather than "/a.txt".
			path = path.length() == 0 ? "" : path + "/";
			// listFiles gives no guaranteed order, so entry order can differ between runs.
			for (int i = 0; i < subs.length; i++) {
				compressDir(subs[i], path + subs[i].getName(),
						zos, action, dirs);
			}
		} else {
			InputStream is = new FileInputStream(in);
			if (action && Arrays.binarySearch(dirs, path) >= 0) {
				is.close();
				return;
			}
			ZipEntry zn = new ZipEntry(path);
			zos.putNextEntry(zn);
			byte[] buff = new byte[1024];
			int len = 0;

			while ((len = is.read(buff)) != -1) {
				zos.write(buff, 0, len);
			}
			is.close();
		}
	}

	/**
	 * Zips {@code in} into {@code fn} with the root entry name {@code rootName}.
	 * 
	 * @param fn the zip file to write
	 * @param in the file or directory to compress
	 * @param rootName the root entry name
	 * @param action whether the entries in {@code ignores} are skipped
	 * @param ignores the entry names to skip
	 * @throws IOException
	 */
	public static void zip(File fn, File in, String rootName, boolean action,
			String... ignores) throws IOException {
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(fn));
		if (action) {
			// Sorts the caller's array in place, as binarySearch in compressDir requires.
			Arrays.sort(ignores);
		}
		compressDir(in, rootName, zo, action, ignores);
		zo.close();
	}

	public static void zip(File fn, File in, boolean action, String... ignores)
			throws IOException {
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(fn));
		if (action) {
			Arrays.sort(ignores);
		}
		compressDir(in, in.getName(), zo, action, ignores);
		zo.close();
	}

	public static void zip(File fn, File in, String rootName) throws IOException {
		FileOutputStream fos = new FileOutputStream(fn);
		ZipOutputStream zo = new ZipOutputStream(fos);
		compressDir(in, rootName, zo, false);
		zo.close();
		fos.close();
	}

	public static void zip(File fn, File in) throws IOException {
		FileOutputStream fos = new FileOutputStream(fn);
		ZipOutputStream zo = new ZipOutputStream(fos);
		compressDir(in, in.getName(), zo, false);
		zo.close();
		fos.close();
	}

	private static File checkInside(String base, File f) throws IOException {
		String b = new File(base + File.separator).getCanonicalPath();
		String p = f.getCanonicalPath();
		// The trailing separator stops a sibling such as "/out2" from passing as inside "/out";
		// canonical paths also resolve ".." and symbolic links.
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		if (!p.equals(b) && !p.startsWith(prefix)) {
			throw new IOException("zip ERROR with : " + f.getPath());
		}
		return f;
	}

	public static InputStream unzipPath(File fn, String path)
			throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(fn));
		ZipEntry z = zis.getNextEntry();
		while (z != null) {
			// The returned stream is positioned at this entry and reads only its bytes; the caller
			// must close it.
			if (z.getName().equals(path)) {
				return zis;
			}
			z = zis.getNextEntry();
		}
		zis.close();
		return null;
	}

	/**
	 * Extracts the entries below the directory {@code fn} of a zip file into
	 * a directory.
	 * 
	 * @param target the target directory
	 * @param path the zip file
	 * @param fn the directory inside the zip file
	 * @throws IOException
	 */
	public static void unzipPathDirectoryToDirectory(File target,
			File path, String fn) throws IOException {
		FileInputStream fis = new FileInputStream(path);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry z = zis.getNextEntry();
		while (z != null) {
			if (z.getName().startsWith(fn + "/")) {
				if (z.isDirectory()) {
					if (!z.getName().equals(fn)) {
						// fn and the separator are taken literally. Where the separator is "/", fn
						// "docs" and target "/out" map entry "docs/a.txt" to "/out/a.txt".
						File f = new File(
								target.getPath()
										+ z.getName().replaceFirst(
												Pattern.quote(fn), "").replaceFirst(
												"/", Matcher.quoteReplacement(File.separator)));
						checkInside(target.getPath(), f);
						if (!f.exists()) {
							if (!f.mkdirs()) {
								throw new IOException(
										"zip ERROR with : "
												+ f.getPath());
							}
						}
					}
				} else {
					File f = new File(
							target.getPath()
									+ z.getName().replaceFirst(
											Pattern.quote(fn), "").replaceFirst(
											"/", Matcher.quoteReplacement(File.separator)));
					checkInside(target.getPath(), f);
					f.createNewFile();
					FileOutputStream fos = new FileOutputStream(f);

					byte[] buff = new byte[1024];
					int len = 0;
					// read returns -1 at the end of the current entry, not of the archive.
					while ((len = zis.read(buff)) != -1) {
						fos.write(buff, 0, len);
					}
					fos.close();
				}
			}
			z = zis.getNextEntry();
		}
		fis.close();
	}

	/**
	 * Extracts the entry {@code fn} of a zip file into a file.
	 * 
	 * @param path the zip file
	 * @param target the target file
	 * @param fn the entry name inside the zip file
	 * @throws IOException
	 */
	public static void unzipPathToFile(File path, File target,
			String fn) throws IOException {
		FileInputStream fis = new FileInputStream(path);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry z = zis.getNextEntry();
		while (z != null) {
			// Only the first matching entry is written; if none matches, target is not created.
			if (z.getName().equals(fn)) {
				FileOutputStream fos = new FileOutputStream(target);
				byte[] buff = new byte[1024];
				int len = 0;
				while ((len = zis.read(buff)) != -1) {
					fos.write(buff, 0, len);
				}
				zis.close();
				fis.close();
				fos.close();
				return;
			}
			z = zis.getNextEntry();
		}
	}

	public static void unzip(File path, InputStream fis)
			throws IOException {
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry z = zis.getNextEntry();
		while (z != null) {
			if (z.isDirectory()) {
				String str = z.getName();
				// Drops the trailing "/" that marks a directory entry name.
				str = str.substring(0, str.length() - 1);
				File f = new File(path.getPath() + File.separator
						+ str);
				checkInside(path.getPath(), f);
				f.mkdirs();
			} else {
				File f = new File(path.getPath() + File.separator
						+ z.getName());
				checkInside(path.getPath(), f);
				// createNewFile throws if the parent directory is missing, so parents must come
				// from earlier directory entries.
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buff = new byte[1024];
				int len = 0;

				while ((len = zis.read(buff)) != -1) {
					fos.write(buff, 0, len);
				}
				fos.close();
			}
			z = zis.getNextEntry();
		}
		// Closing zis also closes the caller's stream.
		zis.close();
	}

	public static void unzip(File path, File fn)
			throws IOException {
		if (!path.exists()) {
			path.mkdirs();
		}
		FileInputStream fis = new FileInputStream(fn);
		unzip(path, fis);
		fis.close();
	}
}
