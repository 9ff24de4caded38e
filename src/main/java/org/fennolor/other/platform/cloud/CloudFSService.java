/*
 * Uploads a file, a byte array or an uploaded-file object to cloud storage; each method returns a
 * string or throws.
 */
package org.fennolor.other.platform.cloud;

import java.io.File;

import org.fennolor.other.platform.rpc.OTHERUploadedFile;

public interface CloudFSService {

    public String uploadFile(String url, File file) throws Exception;

    public String uploadFile(String url, byte[] file) throws Exception;
    
    public String uploadFile(OTHERUploadedFile file) throws Exception;
    
}
