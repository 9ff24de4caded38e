/*
 * Implements the cloud upload contract for one Qiniu bucket. The constructor builds a signing
 * client and an RSService for the bucket, then registers this instance and its URL prefix in
 * static registries, so constructing an instance has global effects. Each upload gives the path a
 * leading slash, sends the content through RSService.put and returns the bucket prefix joined to
 * that path.
 */
package org.fennolor.other.platform.cloud.qiniu;

import java.io.File;
import java.util.Date;

import org.fennolor.other.core.utils.OTHERStorageUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.platform.cloud.CloudFSService;
import org.fennolor.other.platform.rpc.OTHERUploadedFile;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

public class QiniuFSServiceImpl implements CloudFSService {

    protected static final String QINIU_PROTOCOL_PREFIX = "cloud:qiniu";
    private final String bucketname;
    private final String accessKey;
    private final String secretKey;
    private final DigestAuthClient conn;
    private final RSService rs;
    private String cloudFSBucketPrefix;

    /**
     * Ensures a leading slash, so "a/b.png" becomes "/a/b.png"; both the stored key and the
     * returned URL depend on it.
     */
    private String handleUrlRequest(String url) {
        if (url.startsWith("/")) {
            return url;
        }
        return "/" + url;
    }

    public QiniuFSServiceImpl(String cloudFSPrefix, String bucket, String accessKey, String secretKey) {
        this.bucketname = bucket;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.conn = new DigestAuthClient(this.accessKey, this.secretKey);
        this.rs = new RSService(conn, bucketname);
        cloudFSBucketPrefix = QINIU_PROTOCOL_PREFIX + ":" + bucketname + "://";
        OTHERWebUtils.registerPrefixURLDecoder(this.cloudFSBucketPrefix, cloudFSPrefix + "/@");
        // The service is registered under the prefix without the trailing "://", for example
        // "cloud:qiniu:img".
        OTHERStorageUtils.registerCloudFSService(QINIU_PROTOCOL_PREFIX + ":" + bucketname, this);
    }

    @Override
    public String uploadFile(String url, File file) throws Exception {
        url = handleUrlRequest(url);
        PutFileRet result = rs.put(url, null, new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM), null);
        // Only exactly 200 is accepted here, not any 2xx as CallRet.ok would allow.
        if (result.getStatusCode() != HttpStatus.SC_OK) {
            throw new Exception("Status Code Error : " + result.getStatusCode());
        }
        return cloudFSBucketPrefix + url;
    }

    @Override
    public String uploadFile(String url, byte[] file) throws Exception {
        url = handleUrlRequest(url);
        PutFileRet result = rs.put(url, null, new ByteArrayEntity(file), null);
        if (result.getStatusCode() != HttpStatus.SC_OK) {
            throw new Exception("Status Code Error : " + result.getStatusCode());
        }
        return cloudFSBucketPrefix + url;
    }

    @Override
    public String uploadFile(OTHERUploadedFile file) throws Exception {
        assert file.getFobject() != null;
        /*
         * Uses the file uuid and type when both are set,
         * otherwise just the stored file name.
         */
        String suffix = null;
        if (OTHERStringUtils.isNotEmpty(file.getFileuuid()) && OTHERStringUtils.isNotEmpty(file.getFileType())) {
            // Strips spaces and replaces every occurrence of the type with "-". For example, "my
            // photo.png" with type ".png" and uuid "abc" gives "myphoto-abc.png".
            suffix = file.getOriginalFileName().replace(" ", "").replace(file.getFileType(), "-")
                    + file.getFileuuid() + file.getFileType();
        } else {
            suffix = file.getFobject().getName();
        }
        // Stores the file under a folder named by today's date from OTHERStringUtils, and always
        // uploads the File object itself.
        return uploadFile(
                "/" + OTHERStringUtils.getDateDisplayWithoutHyphone(new Date()) + "/" + suffix,
                file.getFobject());
    }
}
