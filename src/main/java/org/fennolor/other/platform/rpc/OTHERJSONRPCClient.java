/*
 * Client for a JSON-RPC 2.0 endpoint over HTTP POST: call builds a request with
 * prepareJSONRPCRequest, sends it with executeJSONRPCRequest, and turns any exception into a JSON
 * error object instead of throwing. Requests carry the JSON query as a form field, or as a
 * multipart text part when a File argument is present, plus optional app headers and an access
 * token. getRemoteProxyObject turns an interface into a dynamic proxy whose methods become calls
 * named "service.method". The loginStatus field drives an auto-login before the first call and one
 * re-login-and-retry when the server answers with the INVALID_PARAMETER code.
 */
package org.fennolor.other.platform.rpc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.fennolor.other.core.utils.OTHERReflectionUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.user.UserAccountLoginCredential;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OTHERJSONRPCClient {

    /**
     * Shared by every instance's HttpClient, so the 10-second connect and read timeouts set in the
     * static block apply to all clients.
     */
    private static final HttpParams httpParams = new BasicHttpParams();

    static {
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
    }

    private static final ObjectMapper mapper = OTHERObjectMapperUtils.newObjectMapper();

    /**
     * Public and static, so toggling it turns the console dumps of requests and responses on or
     * off for every client at once.
     */
    public static boolean displayResult = false;

    /**
     * One client per instance, reused for each request including login and the retry, so any state
     * it holds is shared across those calls.
     */
    private final HttpClient httpClient = new DefaultHttpClient(httpParams);

    private final String rootURL;

    private String accessToken;

    private String appID;
    private String appSecret;

    private boolean autoLogin = false;

    /* 0 : not login 
     1 : login 
     2 : login fail 
     3 : relogin 
     -1 : autologining 
     */
    private int loginStatus = 0;

    private String loginAPI = "other.login";

    private UserAccountLoginCredential loginCredential;

    /**
     * @return the loginStatus
     */
    public int getLoginStatus() {
        return loginStatus;
    }

    /**
     * @return the loginCredential
     */
    public UserAccountLoginCredential getLoginCredential() {
        return loginCredential;
    }

    /**
     * @param loginCredential the loginCredential to set
     */
    public void setLoginCredential(UserAccountLoginCredential loginCredential) {
        this.loginCredential = loginCredential;
    }

    /**
     * @return the displayResult
     */
    public static boolean isDisplayResult() {
        return displayResult;
    }

    /**
     * @param aDisplayResult the displayResult to set
     */
    public static void setDisplayResult(boolean aDisplayResult) {
        displayResult = aDisplayResult;
    }

    /**
     * @return the loginAPI
     */
    public String getLoginAPI() {
        return loginAPI;
    }

    /**
     * @param loginAPI the loginAPI to set
     */
    public void setLoginAPI(String loginAPI) {
        this.loginAPI = loginAPI;
    }

    /**
     * @param autoLogin the autoLogin to set
     */
    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /**
     * @return the appID
     */
    public String getAppID() {
        return appID;
    }

    /**
     * @param appID the appID to set
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * @return the appSecret
     */
    public String getAppSecret() {
        return appSecret;
    }

    /**
     * @param appSecret the appSecret to set
     */
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public OTHERJSONRPCClient(String rootURL) {
        this.rootURL = rootURL;
    }

    public OTHERJSONRPCClient(String rootURL, String appID, String appSecret) {
        this.rootURL = rootURL;
        this.appID = appID;
        this.appSecret = appSecret;

    }

    /**
     * Builds the code/msg object used for every locally made error; the proxy reads it back with
     * getString("msg") and getInt("code").
     */
    private JSONObject getError(int code, String msg) {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("msg", msg);

        return error;
    }

    /**
     * Success means the reply has no "error" object; only then is the credential kept for
     * auto-login and re-login and loginStatus set to 1, otherwise 2. Because this goes through
     * call, with autoLogin on, status 0, no token and a stored credential, prepareJSONRPCRequest
     * first logs in with the stored credential before sending this one.
     */
    public JSONObject login(UserAccountLoginCredential loginCredential) {

        JSONObject loginResult = this.call(loginAPI, loginCredential);

        if (loginResult.optJSONObject("error") == null) {
            //success 
            this.loginCredential = loginCredential;
            loginStatus = 1;
        } else {
            loginStatus = 2;
        }

        return loginResult;

    }

    /**
     * The service name comes from OTHERRemoteExport.name(), falling back to the utility's class
     * name when the annotation is absent or its name is empty.
     */
    public <Tp> Tp getRemoteProxyObject(Class<Tp> iface) {
        String finalName;
        if (iface.isAnnotationPresent(OTHERRemoteExport.class)) {
            finalName = iface.getAnnotation(OTHERRemoteExport.class).name();
            if (OTHERStringUtils.isEmpty(finalName)) {
                finalName = OTHERReflectionUtils.getClassNameFromClass(iface);
            }
        } else {
            finalName = OTHERReflectionUtils.getClassNameFromClass(iface);
        }
        return getRemoteProxyObject(iface, finalName);
    }

    /**
     * Every method invoked on the proxy, including equals, hashCode and toString, which Proxy also
     * routes to the handler, becomes one blocking call on this client.
     */
    public <Tp> Tp getRemoteProxyObject(Class<Tp> iface, final String name) {

        final OTHERJSONRPCClient remoteClient = this;

        return (Tp) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class<?>[]{iface}, new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                // args is null for no-argument methods, and prepareJSONRPCRequest then sends an
                // empty params array.
                JSONObject callResult = remoteClient.call(name + "." + method.getName(), args);

                JSONObject error = callResult.optJSONObject("error");

                if (error != null) {
                    // Local failures come back from call in the same error shape, so they surface
                    // here as OTHERRemoteException just like remote ones.
                    throw new OTHERRemoteException(error.getString("msg"), error.getInt("code"));
                } else {
                    // Primitive return types get the org.json value converted to that type, as a
                    // small whole number comes as an Integer. Other types are re-parsed through
                    // Jackson.
                    if (OTHERReflectionUtils.isPrimitive(method.getReturnType())) {
                        return ConvertUtils.convert(callResult.get("result"), method.getReturnType());
                    } else {
                        // A missing result key yields null instead of being handed to Jackson.
                        if (callResult.opt("result") == null) {
                            return null;
                        }
                        return OTHERObjectMapperUtils.convertStringToReturnType(mapper, callResult.opt("result").toString(), method);
                    }
                }
            }
        });

    }

    public HttpPost prepareJSONRPCRequest(String path, Object... params) throws OTHERRemoteException {

        // Auto-login runs only before the first call: no token, status 0, autoLogin on, and a
        // stored credential with account and password. Setting -1 first stops the nested call
        // inside login from reaching this branch again.
        if (OTHERStringUtils.isEmpty(accessToken) && loginStatus == 0 && autoLogin && this.loginCredential != null && OTHERStringUtils.isNotEmpty(this.loginCredential.getAccount()) && OTHERStringUtils.isNotEmpty(this.loginCredential.getPassword())) {
            //autoLogging use status -1
            loginStatus = -1;
            this.login(loginCredential);
        }

        // Millisecond timestamp as the id, so two requests made in the same millisecond share an
        // id.
        String rpcID = Long.toString(System.currentTimeMillis());

        HttpPost post = new HttpPost(rootURL);

        if (OTHERStringUtils.isNotEmpty(appID)) {
            post.setHeader("other-app-id", appID);
        }

        if (OTHERStringUtils.isNotEmpty(appSecret)) {
            post.setHeader("other-app-secret", appSecret);
        }

        List<NameValuePair> nvp = new ArrayList<>();
        JSONObject queryjson = new JSONObject();
        queryjson.put("jsonrpc", "2.0");
        queryjson.put("method", path);
        queryjson.put("id", rpcID);

        File fileObject = null;

        List<Object> paramArrayList = new ArrayList<>();

        // File arguments are taken out of the positional list; e.g. ("a", file, 3) sends params
        // ["a",3] with the file as a separate part. A second File, or a file that is missing or is
        // a directory, aborts with INVALID_PARAMETER.
        if ((params != null) && (params.length != 0)) {
            for (int i = 0; i < params.length; i++) {

                if (params[i] instanceof File) {
                    File fileParameter = (File) params[i];
                    if (!fileParameter.exists() || fileParameter.isDirectory()) {
                        throw new OTHERRemoteException("File Not Exists Or Is Directory", OTHERRemoteException.INVALID_PARAMETER);
                    }
                    //only one file parameter is allowed
                    if (fileObject != null) {
                        throw new OTHERRemoteException("File Already Defined", OTHERRemoteException.INVALID_PARAMETER);
                    }
                    fileObject = fileParameter;
                } else {
                    paramArrayList.add(params[i]);
                }

            }
        }

        try {
            // Jackson serializes the arguments so beans become JSON, then org.json reparses the
            // text to embed it; any serialization failure becomes INVALID_PARAMETER.
            queryjson.put("params", new JSONArray(mapper.writeValueAsString(paramArrayList)));
        } catch (Throwable ex) {
            throw new OTHERRemoteException(ex.getMessage(), OTHERRemoteException.INVALID_PARAMETER);
        }
        nvp.add(new BasicNameValuePair("query", queryjson.toString()));

        // The token travels as a form field next to the query, not as a header.
        if (OTHERStringUtils.isNotEmpty(accessToken)) {
            nvp.add(new BasicNameValuePair("access_token", accessToken));
        }

        HttpEntity entity = null;
        if (fileObject == null) {

            try {
                entity = new UrlEncodedFormEntity(nvp, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new OTHERRemoteException(ex, OTHERRemoteException.SERVER_ERROR);
            }

        } else {

            // With a file, the same fields become text parts of a multipart body alongside the
            // "file" part.
            OTHERWebUtils.MultipartEntityBuilder builder = OTHERWebUtils.MultipartEntityBuilder.create().addBinaryBody("file", fileObject);
            for (NameValuePair nvps : nvp) {
                builder.addTextBody(nvps.getName(), nvps.getValue(), ContentType.TEXT_PLAIN);
            }

            entity = builder.build();

        }

        post.setEntity(entity);

        if (displayResult) {
            System.out.println("jsonrpc request to : " + rootURL + ":" + appID + "-" + (OTHERStringUtils.isNotEmpty(appSecret) ? "***" : appSecret) + "-" + (OTHERStringUtils.isNotEmpty(accessToken) ? "***" : accessToken) + "-" + loginStatus + "-" + autoLogin + "-" + loginCredential);
            System.out.println(queryjson.toString(4));
        }

        // Read from a static field on each request, so a value set later applies to every request
        // prepared after that.
        if (OTHERStringUtils.isNotEmpty(OTHERWebSystemInstance.serverLicence)) {
            post.setHeader("other-web-ticket", OTHERWebSystemInstance.serverLicence);
        }

        return post;
    }

    /**
     * IOException from the transport propagates; parse or retry failures are wrapped as
     * INVALID_PARAMETER; a non-200 status is not thrown but returned as a SERVER_ERROR object.
     */
    public JSONObject executeJSONRPCRequest(HttpPost post) throws OTHERRemoteException, IOException {
        HttpResponse resp = httpClient.execute(post);
        String body = EntityUtils.toString(resp.getEntity()).trim();

        JSONObject result = null;

        // A 200 with an empty body also falls to the else branch, reported as "error with return
        // status : 200".
        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK && OTHERStringUtils.isNotEmpty(body)) {
            try {
                result = new JSONObject(body);

                // Only an error carrying the INVALID_PARAMETER code enters the re-login path;
                // other errors and successes fall through unchanged.
                if (result.optJSONObject("error") != null && result.optJSONObject("error").getInt("code") == OTHERRemoteException.INVALID_PARAMETER) {//592 is session invalid!

                    if (displayResult) {
                        System.out.println(result.toString(4));
                    }

                    // auto / loginStatus / cred
                    if (OTHERStringUtils.isEmpty(accessToken) && loginStatus == 1 && autoLogin) {
                        /*
                         * loginStatus mean : -1 : autologining ,0 : not login , 1
                         * : login , 2 : login fail , 3 : relogin
                         */

                        this.login(loginCredential);
                        // Re-login worked: status 3 marks one retry in progress, and the same
                        // prepared request is sent again. Trace: status 1, login, back to 1, set
                        // to 3, retry; a second INVALID_PARAMETER finds status 3, resets it to 0
                        // and returns, so at most one retry happens.
                        if (loginStatus == 1) {
                            //relogback , relogin  reset status
                            loginStatus = 3;
                            return executeJSONRPCRequest(post);
                        }

                    } else if (loginStatus == 3) {
                        /*
                         * loginStatus mean : -1 : autologining ,0 : not login , 1
                         * : login , 2 : login fail , 3 : relogin
                         */
                        loginStatus = 0;
                    }

                    // Returned before the dump at the end, which would only repeat the print made
                    // above.
                    return result;

                } else {
                    //login back from relogin
                    if (loginStatus == 3) {
                        // A retry that got past the error restores the normal logged-in status.
                        loginStatus = 1;
                    }

                }

            } catch (Throwable ex) {
                throw new OTHERRemoteException(ex, OTHERRemoteException.INVALID_PARAMETER);
            }
        } else {
            // The local error mirrors a server reply's shape, with its own timestamp as id.
            result = new JSONObject().put("error", getError(OTHERRemoteException.SERVER_ERROR, "error with return status : " + resp.getStatusLine().getStatusCode())).put("id", Long.toString(System.currentTimeMillis()));
        }

        if (displayResult) {
            System.out.println(result.toString(4));
        }

        return result;

    }

    /**
     * Never throws for request failures: OTHERRemoteException keeps its own code, IOException maps
     * to the network error code, and anything else maps to SERVER_ERROR, each with the exception
     * message.
     */
    public JSONObject call(String path, Object... params) {

        JSONObject result;

        try {

            HttpPost post = prepareJSONRPCRequest(path, params);
            result = executeJSONRPCRequest(post);

        } catch (OTHERRemoteException ex) {
            result = new JSONObject().put("error", getError(ex.getCode(), ex.getMessage())).put("id", Long.toString(System.currentTimeMillis()));

            if (displayResult) {
                System.out.println(result.toString(4));
            }

        } catch (IOException ioex) {

            result = new JSONObject().put("error", getError(UserAccountLoginException.CODE_NETWORK_ERROR, ioex.getMessage())).put("id", Long.toString(System.currentTimeMillis()));

            if (displayResult) {
                System.out.println(result.toString(4));
            }

        } catch (Throwable ex) {
            result = new JSONObject().put("error", getError(OTHERRemoteException.SERVER_ERROR, ex.getMessage())).put("id", Long.toString(System.currentTimeMillis()));

            if (displayResult) {
                System.out.println(result.toString(4));
            }

        }

        return result;

    }
}
