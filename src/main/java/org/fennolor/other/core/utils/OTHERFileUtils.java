/*
 * Static helpers for file work: listing, counting and finding files under a directory, reading
 * files or streams into bytes or lines, CRC32 checksums, path and name string handling, validating
 * and normalizing file names, preparing a path inside a servlet context, posting a file as a
 * multipart HTTP upload, and encoding an image as a base64 data URL. The methods share no mutable
 * state, and `find` is the only instance method. Several overloads delegate to a fuller form: the
 * stream `getBytes` variants chain down to the three-argument one, and the upload variants call
 * the five-argument one with a 5000 ms timeout. The forbidden-character table is shared by the
 * name check and the name normalizer.
 */
package org.fennolor.other.core.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.servlet.ServletContext;

import org.fennolor.other.core.io.unsync.UnsyncBufferedReader;
import org.fennolor.other.core.io.unsync.UnsyncByteArrayOutputStream;
import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.tools.ant.DirectoryScanner;

/**
 * Generic File IO operations for the Commons the project.
 */
public class OTHERFileUtils {
	/** @return Returns the joined {@link File}*/
	public static File getFileDescriptionUnderDirectory(File dir,
			String name) {
		// Concatenates the directory path, the platform separator and the name; the result may or
		// may not exist.
		return new File(dir.getPath() + File.separator + name);
	}
	/** Write <code>byte[]</code> into {@link File}*/
	public static void writeByteArrayFile(byte[] bytes, File file)
			throws IOException {
		// Opening the stream truncates any existing content, and the finally block closes it even
		// when the write throws.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(bytes);
		} finally {
			fos.close();
		}
	}
	/** return all the files under the directory. if it is not a directory or file, the list will be empty.*/
	public static List<File> getAllFilesUnderDirectory(File dir,
			boolean includeDirectory, int maxDepth) {
		// A positive `maxDepth` recurses with one less, zero does not descend, and a negative
		// value has no limit. For example, `maxDepth` 1 returns the children and grandchildren of
		// `dir`. A null or non-directory `dir` gives an empty list.
		List<File> fileList = new LinkedList<File>();
		if (null != dir && dir.isDirectory()) {
			for (File subFile : dir.listFiles()) {
				if (subFile.isDirectory()) {
					if (includeDirectory) {
						fileList.add(subFile);
					}
					if (maxDepth > 0) {
						fileList.addAll(getAllFilesUnderDirectory(subFile,
								includeDirectory, maxDepth - 1));
					} else if (maxDepth < 0) {
						fileList.addAll(getAllFilesUnderDirectory(subFile,
								includeDirectory, maxDepth));
					}
				} else {
					fileList.add(subFile);
				}
			}
		}
		return fileList;
	}

	/**Get the file under a directory by literal file name.*/
	public static File getFileUnderDirectory(File dir, final String fname) {
		if (null == dir || !dir.isDirectory() || !dir.exists()) {
			return null;
		}
		// The filter keeps only an exact, case-sensitive name match, so at most one entry is
		// expected; no match returns null.
		File[] listFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.equals(fname)) {
					return true;
				}
				return false;
			}
		});
		if (0 == listFiles.length) {
			return null;
		} else {
			return listFiles[0];
		}
	}

	/**
	 * `block` is used both as the buffer size and as the read chunk, so it must be positive;
	 * `BufferedInputStream` rejects sizes of zero or less. Reading stops once the bytes read reach
	 * the length taken at the start, or at end of stream. A missing file or a read error returns
	 * null.
	 */
	public static Checksum getFileChecksum(File file, int block) {
		if (null == file || !file.exists()) {
			return null;
		} else {
			Checksum check = new CRC32();
			try {
				BufferedInputStream input = new BufferedInputStream(
						new FileInputStream(file), block);
				byte[] buffer = new byte[block];
				long fileLength = file.length();
				long finished = 0;
				int length = -1;
				while (finished < fileLength) {
					length = input.read(buffer, 0, block);
					if (length == -1)
						break;
					finished += length;
					check.update(buffer, 0, length);
				}
				input.close();

			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
			return check;
		}
	}

	/**
	 * Ignore entries are paths relative to `dir`, such as "/logs" or "/logs/a.txt". The varargs
	 * are copied into an `ArrayList` because the matched entries are removed later, and the list
	 * returned by `Arrays.asList` does not support removal.
	 */
	public static int countFileUnderDirectory(File dir, String... ignore) {
		return countFileUnderDirectoryInternal(dir, "/",
				new ArrayList<String>(Arrays.asList(ignore)));
	}

	/**
	 * `path` is the prefix for this directory's children. A matched entry is skipped whole,
	 * directory contents included, and removed so it matches only once. For example, with a.txt,
	 * logs/b and logs/c and ignore "/logs/b", the count is 2. A plain file counts as 1 and a
	 * missing one as 0.
	 */
	private static int countFileUnderDirectoryInternal(File dir, String path,
			List<String> ignore) {
		if (dir.exists()) {
			if (dir.isDirectory()) {
				int currentCount = 0;
				for (File fdir : dir.listFiles()) {
					if (!ignore.contains(path + fdir.getName())) {
						if (fdir.isDirectory()) {
							currentCount += countFileUnderDirectoryInternal(
									fdir, path + fdir.getName() + "/", ignore);
						} else {
							currentCount++;
						}
					} else {
						ignore.remove(path + fdir.getName());
					}
				}
				return currentCount;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Only files are counted, so an empty directory gives 0 and a plain file gives 1.
	 */
	public static int countFileUnderDirectory(File dir) {
		if (dir.exists()) {
			if (dir.isDirectory()) {
				int currentCount = 0;
				for (File fdir : dir.listFiles()) {
					if (fdir.isDirectory()) {
						currentCount += countFileUnderDirectory(fdir);
					} else {
						currentCount++;
					}
				}
				return currentCount;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	public static String replaceSeparator(String fileName) {
		return OTHERStringUtils.replace(fileName, '\\', '/');
	}

	/**
	 * The base path's backslashes become slashes and one trailing slash is dropped, so each result
	 * is joined with exactly one "/". The empty-string check guards `charAt`. Include and exclude
	 * strings pass through `OTHERStringUtils.split` as Ant patterns. For example, "C:\\data\\"
	 * with the match "sub\\x.txt" gives "C:/data/sub/x.txt".
	 */
	public String[] find(String directory, String includes, String excludes) {
		if (directory.length() > 0) {
			directory = replaceSeparator(directory);
			if (directory.charAt(directory.length() - 1) == '/') {
				directory = directory.substring(0, directory.length() - 1);
			}
		}
		DirectoryScanner directoryScanner = new DirectoryScanner();
		directoryScanner.setBasedir(directory);
		directoryScanner.setExcludes(OTHERStringUtils.split(excludes));
		directoryScanner.setIncludes(OTHERStringUtils.split(includes));
		directoryScanner.scan();
		String[] includedFiles = directoryScanner.getIncludedFiles();
		for (int i = 0; i < includedFiles.length; i++) {
			includedFiles[i] = directory.concat("/").concat(
					replaceSeparator(includedFiles[i]));
		}
		return includedFiles;
	}

	public static String getAbsolutePath(File file) {
		return OTHERStringUtils.replace(file.getAbsolutePath(), '\\', '/');
	}

	public static byte[] getBytes(File file) throws IOException {
		if (file == null || !file.exists()) {
			return null;
		}
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		// The array is sized from the file length cast to int, and `readFully` fills it or throws.
		// A null or missing file gives null.
		byte[] bytes = new byte[(int) randomAccessFile.length()];
		randomAccessFile.readFully(bytes);
		randomAccessFile.close();
		return bytes;
	}

	public static byte[] getBytes(InputStream is) throws IOException {
		// The buffer size -1 and, through the next overload, stream clean-up true are passed on to
		// `OTHERStreamUtils.transfer`, which decides what they mean.
		return getBytes(is, -1);
	}

	public static byte[] getBytes(InputStream inputStream, int bufferSize)
			throws IOException {
		return getBytes(inputStream, bufferSize, true);
	}

	public static byte[] getBytes(InputStream inputStream, int bufferSize,
			boolean cleanUpStream) throws IOException {
		if (inputStream == null) {
			return null;
		}
		UnsyncByteArrayOutputStream unsyncByteArrayOutputStream = new UnsyncByteArrayOutputStream();
		OTHERStreamUtils.transfer(inputStream, unsyncByteArrayOutputStream,
				bufferSize, cleanUpStream);
		return unsyncByteArrayOutputStream.toByteArray();
	}

	public static String getExtension(String fileName) {
		if (fileName == null)
			return "";
		// Returns the text from the last dot, lowercased, so "Photo.JPG" gives ".jpg". A dot in a
		// directory part also counts: "a.b/c" gives ".b/c".
		int pos = fileName.lastIndexOf('.');
		if (pos >= 0) {
			return fileName.substring(pos).toLowerCase();
		} else {
			return "";
		}
	}

	public static String getPath(String fullFileName) {
		// Either separator kind counts, so "a/b\\c.txt" gives "a/b". With no separator the result
		// is "/", and "/x" gives an empty string.
		int x = fullFileName.lastIndexOf('/');
		int y = fullFileName.lastIndexOf('\\');
		if (x == -1 && y == -1) {
			return "/";
		}
		return fullFileName.substring(0, Math.max(x, y));
	}

	public static String getShortFileName(String fullFileName) {
		// With no separator, max is -1, so the whole string is returned.
		int x = fullFileName.lastIndexOf('/');
		int y = fullFileName.lastIndexOf('\\');
		return fullFileName.substring(Math.max(x, y) + 1);
	}

	public static List<String> toList(Reader reader) {
		List<String> list = new ArrayList<String>();
		// On an `IOException` the lines read so far are returned; the reader is closed through the
		// wrapper only on success.
		try {
			UnsyncBufferedReader unsyncBufferedReader = new UnsyncBufferedReader(
					reader);
			String line = null;
			while ((line = unsyncBufferedReader.readLine()) != null) {
				list.add(line);
			}
			unsyncBufferedReader.close();
		} catch (IOException ignore) {
		}
		return list;
	}

	public static List<String> toList(String fileName) {
		try {
			// A missing file makes `FileReader` throw `FileNotFoundException`, an `IOException`,
			// so the result is an empty list.
			return toList(new FileReader(fileName));
		} catch (IOException ioe) {
			return new ArrayList<String>();

		}
	}

	public static String uploadFileToHttp(String api, File file, String fileid,
			Map<String, ?> parameters) throws Exception {
		return uploadFileToHttp(api, file, fileid, 5000, parameters);
	}

	public static String uploadFileToHttp(String api, File file,
			Map<String, ?> parameters) throws Exception {
		return uploadFileToHttp(api, file, "file", 5000, parameters);
	}

	public static String uploadFileToHttp(String api, File file)
			throws Exception {
		return uploadFileToHttp(api, file, "file", 5000, null);
	}

	public static String uploadFileToHttp(String api, File file, String fileid,
			int timeout, Map<String, ?> parameters) throws Exception {
		// Each parameter becomes a string part from its value's `toString`, so a null value throws
		// `NullPointerException`. The parameters come before the file part named `fileid`.
		// `timeout`, in milliseconds, sets only the connection timeout. Status 200 returns the
		// response body; any other status throws.
		if (null == file || !file.exists() || file.isDirectory()) {
			throw new IllegalArgumentException("file is empty");
		} else {
			PostMethod filePost = new PostMethod(api);
			List<Part> parts = new ArrayList<Part>();
			if (parameters != null) {
				for (Map.Entry<String, ?> eset : parameters
						.entrySet()) {
					parts.add(new StringPart(eset.getKey(), eset.getValue()
							.toString()));
				}
			}
			parts.add(new FilePart(fileid, file.getName(), file));
			// The array is sized to the list so that `toArray` fills it in place.
			Part[] plist = new Part[parts.size()];
			filePost.setRequestEntity(new MultipartRequestEntity(parts
					.toArray(plist), filePost.getParams()));
			HttpClient client = new HttpClient();
			client.getHttpConnectionManager().getParams().setConnectionTimeout(
					timeout);
			int status = client.executeMethod(filePost);
			if (status == HttpStatus.SC_OK) {
				return filePost.getResponseBodyAsString();
			} else {
				throw new Exception("upload file failed with status : " + status);
			}
		}
	}

	/**
	 * Characters rejected in file names, each held as a one-character string.
	 */
	private static final String[] forbiddenFileNames = new String[] { "/", "\\",
			"|", "*", "?", ":", "\"", "<", ">" };

	private static final List<String> forbiddenFileNamesList = Arrays
			.asList(forbiddenFileNames);

	/**
	 * A name is valid when it is non-empty, under 255 characters, and contains none of the
	 * forbidden characters.
	 */
	public static boolean isFileNameValid(String fileName) {
		if (OTHERStringUtils.isEmpty(fileName)) {
			return false;
		}
		if (fileName.length() >= 255) {
			return false;
		}
		for (String forbidden : forbiddenFileNames) {
			if (fileName.contains(forbidden)) {
				return false;
			}
		}
		return true;
	}

	public static String normalizeStringToFileName(String string) {
		return normalizeStringToFileName(string, '-');
	}

	public static String normalizeStringToFileName(String string, char replacer) {
		// The replacer must not itself be forbidden, or forbidden characters would still appear in
		// the output.
		if (forbiddenFileNamesList.contains(new String(new char[] { replacer }))) {
			throw new IllegalArgumentException("replaceer must not be "
					+ forbiddenFileNamesList.toString());
		}
		OTHERStringBuilder osb = new OTHERStringBuilder();
		char[] input = string.toCharArray();
		// Each forbidden character becomes the replacer, and an existing replacer character is
		// doubled. For example, "a/b-c" with '-' gives "a-b--c".
		for (int i = 0; i < string.length(); i++) {
			if (forbiddenFileNamesList.contains(string.substring(i, i + 1))) {
				osb.append(replacer);
			} else if (input[i] == replacer) {
				osb.append(replacer).append(replacer);
			} else {
				osb.append(input[i]);
			}
		}
		return osb.toString();
	}

	public static File prepareServletFile(ServletContext servletContext,
			String path) throws IOException {
		int lastIndex = path.lastIndexOf("/");
		// A `lastIndex` of zero or less, as in "/a.txt" or "a.txt", means there is no parent
		// directory to prepare.
		if (lastIndex <= 0) {
			return new File(servletContext.getRealPath(path));
		}
		// The parent part is mapped to a real path and created if missing. If `mkdirs` fails, or
		// the path exists as a non-directory, an `IOException` is thrown. The target file itself
		// is not created.
		File directoryFile = new File(servletContext.getRealPath(path
				.substring(0, lastIndex)));
		if (directoryFile.exists() == false) {
			if (directoryFile.mkdirs() == false) {
				throw new IOException(
						"permission error when create directory : "
								+ directoryFile.getPath());
			}
		} else if (directoryFile.isDirectory() == false) {
			throw new IOException("must be a directory : "
					+ directoryFile.getPath());
		}
		return new File(servletContext.getRealPath(path));
	}

	public static String pictureFileToDataURL(File file) {
		// Only files under 5 MiB (5,242,880 bytes) are encoded; larger files and any error give
		// null.
		if (file.length() < (5 * 1024 * 1024L)) {
			try {
				final int BUFFER_SIZE = 4096;
				byte[] buffer = new byte[BUFFER_SIZE];
				InputStream input = new FileInputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The encoder runs with encoding on and a line length of -1, so the output has no
				// line breaks.
				OutputStream stream = new Base64OutputStream(baos, true, -1,
						null);
				for (int n = input.read(buffer, 0, BUFFER_SIZE); n >= 0; n = input
						.read(buffer, 0, BUFFER_SIZE)) {
					stream.write(buffer, 0, n);
				}
				input.close();
				// Closing the encoder flushes the final base64 block and padding; it must happen
				// before reading `baos`.
				stream.close();
				StringBuilder sb = new StringBuilder();
				// The MIME subtype is the lowercased extension without its dot, so "cat.PNG" gives
				// "data:image/png;base64,...".
				sb.append("data:image/").append(
						getExtension(file.getName()).replace(".", "")).append(
						";base64,");
				sb.append(baos.toString());
				return sb.toString();
			} catch (Throwable ex) {
				// The catch takes any `Throwable`, errors included, logs it, and then falls
				// through to return null.
				OTHERWebSystemInstance.log(ex);
			}
		}
		return null;
	}
}
