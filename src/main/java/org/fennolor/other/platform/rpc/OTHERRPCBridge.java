/*
 * Holds four mutable collections: string lists keyed by name for rpc contexts, a list of
 * file-upload request strings, and JSONObjects keyed by string for interface info and error codes.
 * Getters return the live collections, so callers change this shared state directly, while setters
 * replace a collection wholesale.
 */
package org.fennolor.other.platform.rpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OTHERRPCBridge {

    @ApiReference(value = "map of avaliable rpc contexts")
    private Map<String, List<String>> rpcContext = new HashMap<>();

    /**
     * An ArrayList, so duplicates are kept and lookups scan the whole list.
     */
    private List<String> fileUploadRequests = new ArrayList<>();

    /*
     contains interface info
     */
    private Map<String, JSONObject> interfaceInfo = new HashMap<>();

    /**
     * Starts empty and stays empty unless filled through the getter or replaced by the setter.
     */
    private Map<String, JSONObject> errorCodes = new HashMap<>();

    public Map<String, JSONObject> getErrorCodes() {
        return errorCodes;
    }

    public void setErrorCodes(Map<String, JSONObject> errorCodes) {
        this.errorCodes = errorCodes;
    }

    public Map<String, JSONObject> getInterfaceInfo() {
        return interfaceInfo;
    }

    public void setInterfaceInfo(Map<String, JSONObject> interfaceInfo) {
        this.interfaceInfo = interfaceInfo;
    }

    public List<String> getFileUploadRequests() {
        return fileUploadRequests;
    }

    public void setFileUploadRequests(List<String> fileUploadRequests) {
        this.fileUploadRequests = fileUploadRequests;
    }

    public Map<String, List<String>> getRpcContext() {
        return rpcContext;
    }

    public void setRpcContext(Map<String, List<String>> rpcContext) {
        this.rpcContext = rpcContext;
    }

}
