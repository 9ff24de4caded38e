/*
 * Pipeline step that uploads the file through a cloud file service and replaces the local file
 * reference with the returned URL. The service is built in rebuild from the prefix, bucket and key
 * settings. rebuild must run before then, which uses cloudService without checking it. keep
 * decides whether the local file stays and a copied record is returned, or the local file is
 * deleted and the input itself is updated.
 */
package org.fennolor.other.platform.storage;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.fennolor.other.core.async.AsyncStep;
import org.fennolor.other.platform.cloud.CloudFSService;
import org.fennolor.other.platform.cloud.qiniu.QiniuFSServiceImpl;
import org.fennolor.other.platform.rpc.OTHERUploadedFile;

public class QiniuStorageAsyncStep implements
		AsyncStep<OTHERUploadedFile> {
	
	// Prefix of cloud storage filesystem.
	private String cloudFSPrefix;

	// Qiniu Bucket
	private String bucket;

	// Qiniu Access Key.
	private String accessKey;

	/**
	 * Passed, together with the access key, only to the service constructor in rebuild.
	 */
	private String secretKey;

	/**
	 * When true, the local file is not deleted after upload.
	 */
	private boolean keep;

	private CloudFSService cloudService;

	public boolean isKeep() {
		return keep;
	}

	public void setKeep(boolean keep) {
		this.keep = keep;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getCloudFSPrefix() {
		return cloudFSPrefix;
	}

	public void setCloudFSPrefix(String cloudFSPrefix) {
		this.cloudFSPrefix = cloudFSPrefix;
	}

	// rebuild makes the service again from the settings, so it is not written with the step
	@JsonIgnore
	public CloudFSService getCloudService() {
		return cloudService;
	}

	public void setCloudService(CloudFSService cloudService) {
		this.cloudService = cloudService;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	@Override
	public OTHERUploadedFile then(OTHERUploadedFile input)
			throws Exception {
		// The upload happens first, so if it throws, no local file has been deleted.
		String uploadURL = this.cloudService.uploadFile(input);
		if (this.keep) {
			OTHERUploadedFile output = new OTHERUploadedFile(input);
			// The copy drops its file reference, so later steps see only the URL while the input
			// still points to the kept file.
			output.setFobject(null);
			output.setStoreURL(uploadURL);
			return output;
		} else {
			// The result of delete is not checked. The reference is cleared either way.
			input.getFobject().delete();
			input.setFobject(null);
			input.setStoreURL(uploadURL);
			return input;
		}
	}

	@Override
	public void rebuild() {
		// These checks run only when assertions are enabled.
		assert (cloudFSPrefix != null);
		assert (bucket != null);
		assert (accessKey != null);
		assert (secretKey != null);
		this.cloudService = new QiniuFSServiceImpl(cloudFSPrefix,
				bucket, accessKey, secretKey);
	}

}
