/*
 * Turns an HTTP request into an OTHERUploadedFile argument for RPC methods that declare that type.
 * resolveArg reads the multipart part named by the "file" parameter (default "file") when it
 * exists; otherwise it reads that parameter as a Base64 data URI. Either way the bytes go into a
 * new temp file named after a random UUID. Failures are logged and return null rather than an
 * exception.
 */
package org.fennolor.other.platform.rpc;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERBase64Utils;
import org.fennolor.other.core.utils.OTHERFileUtils;
import org.fennolor.other.core.utils.OTHERRegexpUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.apache.commons.io.FileUtils;
import org.jabsorb.localarg.LocalArgResolveException;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Service
public class OTHERUploadedFileArgResolver implements OTHERRPCArgResolver {

	@Override
	public Class<?> getArgType() {
		return OTHERUploadedFile.class;
	}

	/**
	 * File.createTempFile creates an empty file on disk at once, with the UUID as prefix and ext
	 * as suffix; the caller then writes the content into it.
	 */
	private OTHERUploadedFile createOTHERUploadedFile(String ext, String originalFile)
			throws IOException {
		OTHERUploadedFile uploadedFile = new OTHERUploadedFile();
		uploadedFile.setFileuuid(UUID.randomUUID().toString());
		File localStoreFile = File.createTempFile(uploadedFile.getFileuuid(), ext);
		uploadedFile.setOriginalFileName(originalFile);
		uploadedFile.setFileType(ext);
		uploadedFile.setFobject(localStoreFile);
		return uploadedFile;
	}

	public OTHERUploadedFile getOTHERUploadedFileFromMultipartRequest(MultipartFile requestfile)
			throws LocalArgResolveException {
		try {

			// The extension from the client's file name is lowercased before it becomes both the
			// temp-file suffix and the file type.
			String ext = OTHERFileUtils.getExtension(requestfile.getOriginalFilename())
					.toLowerCase();
			OTHERUploadedFile uploadedFile = createOTHERUploadedFile(ext,
					requestfile.getOriginalFilename());

			FileUtils.writeByteArrayToFile(uploadedFile.getFobject(), requestfile.getBytes());

			// Size comes from the multipart part; the data-URI path never sets it, so there it
			// stays 0.
			uploadedFile.setSize(requestfile.getSize());
			return uploadedFile;
		} catch (Throwable ex) {
			OTHERWebSystemInstance.log(ex);
		}
		return null;

	}

	public OTHERUploadedFile getOTHERUploadedFileFromHttpRequest(HttpServletRequest request)
			throws LocalArgResolveException {
		try {
			String fileInput = request.getParameter("file");
			// A missing or empty parameter means no data-URI upload, so the result is null.
			if (!OTHERStringUtils.isNotEmpty(fileInput)) {
				return null;
			}
			Matcher matcher = OTHERRegexpUtils.PATTERN_DATA_URI.matcher(fileInput);
			if (!matcher.matches()) {
				return null;
			}
			// Group 2 becomes the suffix after an added dot and group 3 is the Base64 payload, as
			// captured by PATTERN_DATA_URI; the fileName parameter, possibly null, becomes the
			// original name.
			String mimeSuffix = matcher.group(2);
			String base64Data = matcher.group(3);

			OTHERUploadedFile uploadedFile = createOTHERUploadedFile("." + mimeSuffix,
					request.getParameter("fileName"));
			OTHERFileUtils.writeByteArrayFile(OTHERBase64Utils.decodeFromString(base64Data),
					uploadedFile.getFobject());
			return uploadedFile;
		} catch (Throwable ex) {
			OTHERWebSystemInstance.log(ex);
		}

		return null;

	}

	@Override
	public Object resolveArg(Object context) throws LocalArgResolveException {
		if (context instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) context;
			if (httpRequest instanceof MultipartHttpServletRequest) {
				// The "file" parameter names the multipart part to read, and without it the part
				// named "file" is used. If no such part exists, the same parameter is tried as a
				// data URI.
				String uploadFileID = OTHERStringUtils.isNotEmpty(httpRequest.getParameter("file")) ? httpRequest
						.getParameter("file") : "file";
				MultipartHttpServletRequest mreq = (MultipartHttpServletRequest) httpRequest;

				MultipartFile uploadedMultipartFile = mreq.getFile(uploadFileID);
				if (uploadedMultipartFile == null) {
					return getOTHERUploadedFileFromHttpRequest(httpRequest);
				} else {
					return getOTHERUploadedFileFromMultipartRequest(uploadedMultipartFile);
				}
			} else {
				return getOTHERUploadedFileFromHttpRequest(httpRequest);
			}
		} else {
			// Only servlet requests can supply an upload.
			throw new LocalArgResolveException("invalid context");
		}
	}

}
