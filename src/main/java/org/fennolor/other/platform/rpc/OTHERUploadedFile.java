package org.fennolor.other.platform.rpc;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

/**
 * An uploaded file passed as an RPC argument: metadata plus its local temporary copy in fobject.
 */
public class OTHERUploadedFile {

	/**
	 * constructor , use to create a empty object
	 * 
	 */
	public OTHERUploadedFile() {
	}

	/**
	 * constructor , use to create a clone object
	 * 
	 * @param file
	 *            , use to create a clone Object
	 */
	public OTHERUploadedFile(OTHERUploadedFile file) {
		// Shallow copy: both objects hold the same File reference and so point to the same local
		// file.
		this.fileuuid = file.fileuuid;
		this.fileType = file.fileType;
		this.size = file.size;
		this.fobject = file.fobject;
		this.storeURL = file.storeURL;
		this.originalFileName = file.originalFileName;
	}

	/**
	 * @return the storeURL
	 */
	public String getStoreURL() {
		return storeURL;
	}

	/**
	 * @param storeURL
	 *            the storeURL to set
	 */
	public void setStoreURL(String storeURL) {
		this.storeURL = storeURL;
	}

	protected String fileuuid;
	protected String fileType;
	protected String originalFileName;
	/**
	 * Only the multipart path sets the size; data-URI uploads leave it 0.
	 */
	protected long size;
	/**
	 * Jackson skips the local file, so the temporary path is not serialized; the other fields are.
	 */
	@JsonIgnore
	protected File fobject;
	protected String storeURL;

	/**
	 * @return the fileType
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * @param fileType
	 *            the fileType to set
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * @return the fileuuid
	 */
	public String getFileuuid() {
		return fileuuid;
	}

	/**
	 * @param fileuuid
	 *            the fileuuid to set
	 */
	public void setFileuuid(String fileuuid) {
		this.fileuuid = fileuuid;
	}

	/**
	 * @return the fobject
	 */
	public File getFobject() {
		return fobject;
	}

	/**
	 * @param fobject
	 *            the fobject to set
	 */
	public void setFobject(File fobject) {
		this.fobject = fobject;
	}

	/**
	 * @return the originalFileName
	 */
	public String getOriginalFileName() {
		return originalFileName;
	}

	/**
	 * @param originalFileName
	 *            the originalFileName to set
	 */
	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}
}
