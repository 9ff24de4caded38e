package org.fennolor.other.platform.storage;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.async.AsyncStep;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.platform.rpc.OTHERUploadedFile;
import org.apache.commons.io.FileUtils;

public class LocalStorageAsyncStep implements
		AsyncStep<OTHERUploadedFile> {

	/**
	 * Not serialized; rebuild derives it again from root.
	 */
	@JsonIgnore
	private File rootFile;

	private String root;

	private boolean copy;
	
	public boolean isCopy() {
		return copy;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public File getRootFile() {
		return rootFile;
	}

	public void setRootFile(File rootFile) {
		this.rootFile = rootFile;
	}

	@Override
	public OTHERUploadedFile then(
			OTHERUploadedFile input) throws Exception {
		// The stored file keeps the source file's name under rootFile.
		File newFile = new File(rootFile.getPath()+File.separator+input.getFobject().getName());
		String storeURL = "local://"+root+"/"+input.getFobject().getName();
		// Copying leaves the source file and the input object untouched. Moving transfers the file
		// and reuses the input.
		if (copy){
			FileUtils.copyFile(input.getFobject(), newFile);
			OTHERUploadedFile newOtherFile = new OTHERUploadedFile();
			newOtherFile.setFileType(input.getFileType());
			newOtherFile.setFileuuid(input.getFileuuid());
			newOtherFile.setFobject(newFile);
			newOtherFile.setOriginalFileName(input.getOriginalFileName());
			newOtherFile.setStoreURL(storeURL);
			newOtherFile.setSize(input.getSize());
			return newOtherFile;			
		}else{
			FileUtils.moveFile(input.getFobject(), newFile);
			input.setStoreURL(storeURL);
			input.setFobject(newFile);
			return input;
		}
	}

	@Override
	public void rebuild() {
		HttpServletRequest request = OTHERWebUtils
				.getContextHttpRequest();
		if (request != null) {
			assert (root!=null);
			ServletContext servletContext = request.getSession()
					.getServletContext();
			// For example, "upload" becomes "/upload" before getRealPath resolves it. The field
			// itself is changed, so later store URLs carry the slash.
			if (!root.startsWith("/")){
				root = "/"+root;
			}
			rootFile = new File(servletContext.getRealPath(root));
			if (!rootFile.exists()) {
				if (!rootFile.mkdirs()) {
					throw new RuntimeException("ROOT_FOLDER_CREATE_ERROR");
				}
			}
		} else {
			// rebuild needs a current HTTP request and throws when none is found.
			throw new RuntimeException("NO Request Found");
		}
	}

}
