/*
 * Spring bean post-processor that turns annotated beans into a jabsorb JSON-RPC service and
 * describes that service as JSON metadata. As each bean finishes initialization,
 * postProcessAfterInitialization registers OTHERRPCController beans on the bridge and records,
 * under their rpc name, the class to document. It also installs local argument resolvers and
 * callbacks. getRPCBridgeInfo later walks the recorded classes to build per-method descriptions of
 * parameters, return types, thrown exceptions and error codes. The constructor installs the
 * exception transformer and a Jackson-backed serializer, and jsonrpc dispatches incoming calls
 * through the bridge, optionally one at a time per session.
 */
package org.fennolor.other.platform.rpc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERMapUtils;
import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.fennolor.other.core.utils.OTHERReflectionUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.platform.user.UserAccountSessionFactory;
import org.jabsorb.ExceptionTransformer;
import org.jabsorb.JSONRPCBridge;
import org.jabsorb.JSONRPCResult;
import org.jabsorb.JSONSerializer;
import org.jabsorb.localarg.LocalArgResolveException;
import org.jabsorb.localarg.LocalArgResolver;
import org.jabsorb.serializer.MarshallException;
import org.jabsorb.serializer.SerializerState;
import org.jabsorb.serializer.UnmarshallException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;
import org.springframework.web.util.WebUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
@Service("otherRPCDriver")
public class OTHERRPCDriverImpl implements BeanPostProcessor, OTHERRPCService, Ordered {
    // One bridge per driver instance; every controller, callback and call in this class goes
    // through it.
    private final JSONRPCBridge jsonrpcbridge = new JSONRPCBridge();

    // Builds the mapper from OTHERObjectMapperUtils on first use and returns that same instance
    // afterwards; the serializer reaches Jackson only through here.
    private ObjectMapper getObjectMapper() {
        if (mapper == null) {
            mapper = OTHERObjectMapperUtils.newObjectMapper();
        }
        return mapper;
    }

    @Override
    public final JSONRPCBridge getJSONRPCBridge() {
        return jsonrpcbridge;
    }

    // Rpc name to the class whose declared methods getRPCBridgeInfo documents: the annotation's
    // iface when it is an interface, otherwise the bean class. A second controller with the same
    // rpc name replaces the earlier entry.
    private final Map<String, Class> rpcObjectClassDefinitions = new HashMap<String, Class>();
    // Fully qualified names of parameter types that a local arg resolver supplies from the
    // request; getRPCBridgeInfo leaves such parameters out of the published params.
    private final Set<String> resolvedArgLists = new HashSet<String>();

    @Override
    public Object postProcessBeforeInitialization(Object o, String beanName) throws BeansException {
        return o;
    }

    // Null until getObjectMapper first runs.
    private ObjectMapper mapper;

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    // Supplies a parameter from the HTTP session attribute named by the account domain. Any
    // context other than an HttpServletRequest, or a session without that attribute, fails with
    // LocalArgResolveException, so the call cannot proceed without the session object.
    private static final class UserAccountSessionFactoryLocalArgResolver implements LocalArgResolver {
        private String domain;

        public UserAccountSessionFactoryLocalArgResolver(String domain) {
            this.domain = domain;
        }

        @Override
        public Object resolveArg(Object context) throws LocalArgResolveException {
            if (context instanceof HttpServletRequest) {
                // getSession() creates a session when none exists; the attribute is then null and
                // the next check fails.
                Object dobject = ((HttpServletRequest) context).getSession().getAttribute(domain);
                if (dobject == null) {
                    throw new LocalArgResolveException("invalid context");
                }
                return dobject;
            } else {
                throw new LocalArgResolveException("invalid context");
            }
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object o, final String beanName) throws BeansException {
        try {
            // The annotation is read from the class returned by getOriginalClassWithoutProxy,
            // while the object registered on the bridge is o itself.
            final Class<?> clz = OTHERReflectionUtils.getOriginalClassWithoutProxy(o);
            if (clz.isAnnotationPresent(OTHERRPCController.class)) {
                OTHERRPCController rpcanno = clz.getAnnotation(OTHERRPCController.class);

                if (rpcanno != null) {
                    // An empty annotation name falls back to the Spring bean name, e.g. bean
                    // userService with name "" is called as userService.someMethod.
                    String rpcName = OTHERStringUtils.isNotEmpty(rpcanno.name()) ? rpcanno.name() : beanName;

                    OTHERWebSystemInstance.log("register bean [" + beanName + "] as rpc controller with class : " + clz.getName() + " with rpc object name : " + rpcName + " and interface : " + rpcanno.iface().getName());

                    Class rpcBridgeClass = clz;

                    // Three cases: iface left as Object exposes the whole object; an interface
                    // iface limits the bridge to that interface and is also what gets documented;
                    // any other class is ignored, exposing the whole object and documenting the
                    // bean class.
                    if (rpcanno.iface().equals(Object.class)) {
                        jsonrpcbridge.registerObject(rpcName, o);
                    } else if (rpcanno.iface().isInterface()) {
                        rpcBridgeClass = rpcanno.iface();
                        jsonrpcbridge.registerObject(rpcName, o, rpcanno.iface());
                    } else {
                        jsonrpcbridge.registerObject(rpcName, o);
                    }

                    rpcObjectClassDefinitions.put(rpcName, rpcBridgeClass);
                } else {
                    OTHERWebSystemInstance.log("register bean [" + beanName + "] as rpc controller fail : name or annotation empty");
                }
            }

            if (o instanceof UserAccountSessionFactory) {
                UserAccountSessionFactory fac = (UserAccountSessionFactory) o;

                // Only factories with a non-empty account domain get a resolver, because the
                // domain is the session attribute name it reads.
                if (OTHERStringUtils.isNotEmpty(fac.getAccountDomain())) {
                    OTHERWebSystemInstance.log("register rpc local arg resolver with class : " + fac.getSessionObjectClass().getName());

                    // Registered through the static JSONRPCBridge method rather than on
                    // jsonrpcbridge, keyed by the session object class with HttpServletRequest as
                    // the context type.
                    JSONRPCBridge.registerLocalArgResolver(fac.getSessionObjectClass(), HttpServletRequest.class, new UserAccountSessionFactoryLocalArgResolver(fac.getAccountDomain()));
                    resolvedArgLists.add(fac.getSessionObjectClass().getName());
                }
            }

            if (o instanceof OTHERRPCArgResolver) {
                OTHERRPCArgResolver rr = (OTHERRPCArgResolver) o;

                OTHERWebSystemInstance.log("register rpc local arg resolver with class : " + rr.getArgType().getName());

                // The bean itself acts as the resolver for its arg type.
                JSONRPCBridge.registerLocalArgResolver(rr.getArgType(), HttpServletRequest.class, rr);
                resolvedArgLists.add(rr.getArgType().getName());
            }

            if (o instanceof OTHERRPCCallback) {
                OTHERRPCCallback callback = (OTHERRPCCallback) o;

                OTHERWebSystemInstance.log("register rpc callback : " + o.getClass().getName());

                // Registered for calls whose context includes an HttpServletRequest.
                jsonrpcbridge.registerCallback(callback, HttpServletRequest.class);
            }
        } catch (Exception ex) {
            OTHERWebSystemInstance.log(ex);
        }

        return o;
    }


    // Cached description; set by the first getRPCBridgeInfo(true) and then returned by every later
    // call whatever its cache flag.
    private OTHERRPCBridge bridgeInfo;

    @Override
    public OTHERRPCBridge getRPCBridgeInfo() {
        return getRPCBridgeInfo(true);
    }

    @Override
    public OTHERRPCBridge getRPCBridgeInfo(boolean cache) {
        OTHERRPCBridge exportBridgeInfo;

        if (bridgeInfo == null) {
            if (cache) {
                exportBridgeInfo = bridgeInfo = new OTHERRPCBridge();
            } else {
                exportBridgeInfo = new OTHERRPCBridge();
            }

            for (Map.Entry<String, Class> entry : rpcObjectClassDefinitions.entrySet()) {
                final Class<?> rpcBridgeClass = entry.getValue();
                String rpcName = entry.getKey();
                String classAuthor = "";
                String classEmail = "";
                String classUsage = "";
                String classVersion = "";

                // Class-level ApiReference values serve as defaults for every method; usage takes
                // precedence over value.
                if (rpcBridgeClass.isAnnotationPresent(ApiReference.class)) {
                    ApiReference apiReference = rpcBridgeClass.getAnnotation(ApiReference.class);
                    classAuthor = apiReference.author();
                    classEmail = apiReference.email();
                    classUsage = OTHERStringUtils.isNotEmpty(apiReference.usage()) ? apiReference.usage() : apiReference.value();
                    classVersion = apiReference.version();
                }

                // getDeclaredMethods lists only methods declared on that class or interface
                // itself, not inherited ones, and for a class includes non-public methods.
                for (final Method rpcMethod : rpcBridgeClass.getDeclaredMethods()) {
                    OTHERWebSystemInstance.log("bridging method : " + rpcName + "." + rpcMethod.getName());
                    // rpcContext gathers method names under each rpc name.
                    OTHERMapUtils.addObjectToListedMapTree(exportBridgeInfo.getRpcContext(), rpcName, rpcMethod.getName());

                    String rpcInterfaceName = rpcName + "." + rpcMethod.getName();

                    JSONObject interfaceInfo = new JSONObject();

                    String author = classAuthor;
                    String email = classEmail;
                    String usage = classUsage;
                    String version = classVersion;

                    if (rpcMethod.isAnnotationPresent(ApiReference.class)) {
                        ApiReference methodReference = rpcMethod.getAnnotation(ApiReference.class);
                        author = OTHERStringUtils.isNotEmpty(methodReference.author()) ? methodReference.author() : author;
                        email = OTHERStringUtils.isNotEmpty(methodReference.email()) ? methodReference.email() : email;
                        // Unlike author, email and version, usage does not fall back to the class:
                        // a method ApiReference with empty usage and value yields "", so the usage
                        // key is left out.
                        usage = OTHERStringUtils.isNotEmpty(methodReference.usage()) ? methodReference.usage() : OTHERStringUtils.isNotEmpty(methodReference.value()) ? methodReference.value() : "";
                        version = OTHERStringUtils.isNotEmpty(methodReference.version()) ? methodReference.version() : version;
                    }

                    interfaceInfo.put("objectID", rpcName);
                    interfaceInfo.put("method", rpcMethod.getName());
                    interfaceInfo.put("name", rpcInterfaceName);

                    if (OTHERStringUtils.isNotEmpty(author)) {
                        interfaceInfo.put("author", author);
                    }

                    if (OTHERStringUtils.isNotEmpty(email)) {
                        interfaceInfo.put("email", email);
                    }

                    if (OTHERStringUtils.isNotEmpty(usage)) {
                        interfaceInfo.put("usage", usage);
                    }

                    if (OTHERStringUtils.isNotEmpty(version)) {
                        interfaceInfo.put("version", version);
                    }

                    // Starts false and turns true below when any parameter is an
                    // OTHERUploadedFile.
                    interfaceInfo.put("file", false);

                    JSONArray parameters = new JSONArray();

                    Annotation[][] parameterAnnotation = rpcMethod.getParameterAnnotations();

                    for (int i = 0; i < rpcMethod.getParameterTypes().length; i++) {
                        final Class<?> ptype = rpcMethod.getParameterTypes()[i];

                        // Interface-typed parameters are skipped entirely, so they appear neither
                        // in params nor in fileUploadRequests.
                        if (!ptype.isInterface()) {
                            if (ptype.equals(OTHERUploadedFile.class)) {
                                exportBridgeInfo.getFileUploadRequests().add(rpcName + "." + rpcMethod.getName());
                                interfaceInfo.put("file", true);
                            }

                            // arguments filled in by local arg resolvers are not exposed to clients
                            if (!resolvedArgLists.contains(ptype.getName())) {
                                // A fresh reference set per parameter, so types seen in one
                                // parameter are described again in the next.
                                Set<Class<?>> currentReferenceSet = new HashSet<>();

                                JSONObject ptypeInfo = OTHERReflectionUtils.buildClassInfoReference(ptype, null, currentReferenceSet);

                                final Annotation[] annoArray = parameterAnnotation[i];

                                for (int j = 0; j < annoArray.length; j++) {
                                    if (annoArray[j].annotationType().equals(ApiReference.class)) {
                                        ApiReference preference = (ApiReference) annoArray[j];
                                        // Both may be set; usage is put second and so wins over
                                        // value.
                                        if (OTHERStringUtils.isNotEmpty(preference.value())) {
                                            ptypeInfo.put("!usage", preference.value());
                                        }
                                        if (OTHERStringUtils.isNotEmpty(preference.usage())) {
                                            ptypeInfo.put("!usage", preference.usage());
                                        }
                                    }
                                }

                                parameters.put(ptypeInfo);
                            }
                        }
                    }

                    interfaceInfo.put("params", parameters);

                    // Generic returns such as List<User> go through
                    // buildParameterizedTypeReference and plain classes, including void, through
                    // buildClassInfoReference; type-variable, wildcard or generic-array returns
                    // match neither branch and leave returns unset.
                    Type returnType = rpcMethod.getGenericReturnType();

                    if (returnType instanceof ParameterizedType) {
                        Set<Class<?>> currentReferenceSet = new HashSet<>();

                        interfaceInfo.put("returns",
                                OTHERReflectionUtils.buildParameterizedTypeReference((ParameterizedType) returnType, currentReferenceSet));

                    } else if (returnType instanceof Class) {
                        Set<Class<?>> currentReferenceSet = new HashSet<>();

                        interfaceInfo.put("returns",
                                OTHERReflectionUtils.buildClassInfoReference((Class) returnType, null, currentReferenceSet));
                    }

                    JSONArray exceptions = new JSONArray();

                    for (final Class<?> exceptionType : rpcMethod.getExceptionTypes()) {
                        JSONObject exception = new JSONObject();
                        exception.put("name", exceptionType.getName());
                        // Strips the package name and then any remaining dots, e.g.
                        // a.b.LoginException in package a.b becomes LoginException.
                        exception.put("alias", exceptionType.getName().replaceAll(exceptionType.getPackage().getName(), "").replace(".", ""));

                        if (exceptionType.isAnnotationPresent(ApiReference.class)) {
                            String exvalue = exceptionType.getAnnotation(ApiReference.class).value();
                            String exusage = exceptionType.getAnnotation(ApiReference.class).usage();

                            if (OTHERStringUtils.isNotEmpty(exvalue)) {
                                exception.put("usage", exvalue);
                            }
                            if (OTHERStringUtils.isNotEmpty(exusage)) {
                                exception.put("usage", exusage);
                            }
                        }

                        // Checked against this build's errorCodes map, so an exception class
                        // declared by many methods is scanned only the first time in each build.
                        if (OTHERRPCException.class.isAssignableFrom(exceptionType) && !exportBridgeInfo.getErrorCodes().containsKey(exceptionType.getName())) {
                            Map<String, Field> exceptionValues = OTHERReflectionUtils.getPublicFinalStaticFieldOfClass(exceptionType);
                            JSONObject errorCodes = new JSONObject();

                            if (!exceptionValues.isEmpty()) {
                                for (Map.Entry<String, Field> fentry : exceptionValues.entrySet()) {
                                    try {
                                        String key = fentry.getKey();
                                        // get(null) reads the static value; a failure on one field
                                        // is logged and the remaining fields are still read.
                                        Object valueObject = fentry.getValue().get(null);

                                        if (fentry.getValue().isAnnotationPresent(ApiReference.class)) {
                                            String exvalue = fentry.getValue().getAnnotation(ApiReference.class).value();
                                            String exusage = fentry.getValue().getAnnotation(ApiReference.class).usage();

                                            // The published key is the field name unless
                                            // ApiReference sets value, and usage beats both.
                                            if (OTHERStringUtils.isNotEmpty(exvalue)) {
                                                key = exvalue;
                                            }
                                            if (OTHERStringUtils.isNotEmpty(exusage)) {
                                                key = exusage;
                                            }
                                        }

                                        // Only numeric constants are kept, truncated to int, e.g.
                                        // a Long 12 gives 12 while a String constant is dropped.
                                        if (valueObject instanceof Number) {
                                            errorCodes.put(key, ((Number) valueObject).intValue());
                                        }
                                    } catch (Throwable ex) {
                                        OTHERWebSystemInstance.log(ex);
                                    }
                                }

                                // Exception classes with no numeric constants get no errorCodes
                                // entry.
                                if (!errorCodes.keySet().isEmpty()) {
                                    exportBridgeInfo.getErrorCodes().put(exceptionType.getName(), errorCodes);
                                }
                            }
                        }

                        exceptions.put(exception);
                    }

                    interfaceInfo.put("throws", exceptions);

                    // Keyed by rpcName.method, so methods sharing a name share one key and the one
                    // processed last is what remains.
                    exportBridgeInfo.getInterfaceInfo().put(rpcInterfaceName, interfaceInfo);
                }
            }
        } else {
            exportBridgeInfo = bridgeInfo;
        }

        return exportBridgeInfo;
    }

    @Override
    public void sessionExit(HttpSession session) {

    }

    // The exception transformer is set on this bridge, while the serializer goes through the
    // static JSONRPCBridge.setSerializer rather than this instance.
    public OTHERRPCDriverImpl() {
        jsonrpcbridge.setExceptionTransformer(new ExceptionTransformer() {
            @Override
            public Object transform(Throwable thrwbl) {
                // OTHERRPCException becomes a JSON object with code, msg and the full stack trace
                // text; any other Throwable is returned unchanged for jabsorb to handle.
                if (thrwbl instanceof OTHERRPCException) {
                    OTHERRPCException ex = (OTHERRPCException) thrwbl;

                    JSONObject exception = new JSONObject();
                    exception.put("code", ex.getCode());
                    // msg prefers the cause's message and otherwise uses the exception's toString,
                    // which includes its class name.
                    exception.put("msg", ((ex.getCause() == null) ? ex.toString() : ex.getCause().getMessage()));
                    CharArrayWriter caw = new CharArrayWriter();
                    ex.printStackTrace(new PrintWriter(caw));
                    exception.put("trace", caw.toString());

                    return exception;
                } else {
                    return thrwbl;
                }
            }
        });

        JSONRPCBridge.setSerializer(new JSONSerializer() {

            @Override
            public Object unmarshall(SerializerState ss, Class clazz, Object json) throws UnmarshallException {
                try {
                    if (OTHERReflectionUtils.isPrimitive(clazz)) {
                        return json;
                    } else {
                        if (json == null) {
                            return null;
                        } else {
                            String stringValue = json.toString();

                            if (clazz.isEnum()) {
                                if (OTHERStringUtils.isEmpty(stringValue)) {
                                    return null;
                                }
                                // The name must match exactly, e.g. "ACTIVE" maps to ACTIVE but
                                // "active" throws.
                                return Enum.valueOf(clazz, stringValue);
                            }

                            // json.toString() of a JSONObject is its JSON text, e.g. {"id":5},
                            // which Jackson reads into clazz.
                            Object returnValue = getObjectMapper().readValue(stringValue, clazz);

                            // Only values read from a JSON object, not from an array, receive the
                            // original JSONObject.
                            if (returnValue instanceof OTHERRPCOriginalObjectAware && json instanceof JSONObject) {
                                ((OTHERRPCOriginalObjectAware) returnValue).setOriginalJSON((JSONObject) json);
                            }

                            return returnValue;
                        }
                    }
                } catch (Exception ex) {
                    OTHERWebSystemInstance.log(ex);
                    throw new UnmarshallException(ex.getMessage(), ex);
                }
            }

            @Override
            public Object marshall(SerializerState ss, Object p, Object o, Object ref) throws MarshallException {
                if (o == null) {
                    return null;
                } else {
                    try {
                        if (OTHERReflectionUtils.isPrimitive(o.getClass())) {
                            return o;
                        } else if ((o instanceof List) || (o instanceof Set)) {
                            JSONArray jarray = new JSONArray();

                            for (Object subObject : (Collection) o) {
                                // a null element stays a JSON null
                                if (subObject == null || OTHERReflectionUtils.isPrimitive(subObject.getClass())) {
                                    jarray.put(subObject);
                                } else if ((subObject instanceof List) || (subObject instanceof Set)) {
                                    // Nested collections and maps are handed to org.json, which
                                    // wraps them itself instead of going through Jackson.
                                    jarray.put((Collection) subObject);
                                } else if (subObject instanceof Map) {
                                    jarray.put((Map) subObject);
                                } else {
                                    // Other elements go through Jackson text, which is parsed as a
                                    // JSON object, e.g. {"id":5}.
                                    jarray.put(new JSONObject(getObjectMapper().writeValueAsString(subObject)));
                                }
                            }

                            return jarray;
                        } else if (o instanceof Map) {
                            JSONObject rtnMap = new JSONObject();

                            // Keys become strings via toString, e.g. Integer key 7 gives "7".
                            for (final Map.Entry me : (Set<Map.Entry>) ((Map) o).entrySet()) {
                                if (me.getValue() == null) {
                                    // a put of null would drop the key
                                    rtnMap.put(me.getKey().toString(), JSONObject.NULL);
                                } else if (OTHERReflectionUtils.isPrimitive(me.getValue().getClass())) {
                                    rtnMap.put(me.getKey().toString(), me.getValue());
                                } else if (me.getValue() instanceof Collection) {
                                    JSONArray jarray = new JSONArray();

                                    for (Object subObject : (Collection) me.getValue()) {
                                        if (subObject == null || OTHERReflectionUtils.isPrimitive(subObject.getClass())) {
                                            jarray.put(subObject);
                                        } else if ((subObject instanceof List) || (subObject instanceof Set)) {
                                            jarray.put((Collection) subObject);
                                        } else if (subObject instanceof Map) {
                                            jarray.put((Map) subObject);
                                        } else {
                                            jarray.put(new JSONObject(getObjectMapper().writeValueAsString(subObject)));
                                        }
                                    }

                                    rtnMap.put(me.getKey().toString(), jarray);
                                } else {
                                    // the JSON text of the value: an object, or an array for an array
                                    rtnMap.put(me.getKey().toString(), new JSONTokener(getObjectMapper().writeValueAsString(me.getValue())).nextValue());
                                }
                            }

                            return rtnMap;
                        } else if (o.getClass().isArray()) {
                            // Jackson writes an array as JSON array text, which JSONArray parses.
                            return new JSONArray(getObjectMapper().writeValueAsString(o));
                        } else {
                            return new JSONObject(getObjectMapper().writeValueAsString(o));
                        }
                    } catch (Exception ex) {
                        OTHERWebSystemInstance.log(ex);
                        throw new MarshallException(ex.getMessage(), ex);
                    }
                }
            }

        });
    }

    @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
    @Override
    public JSONRPCResult jsonrpc(HttpServletRequest request, HttpServletResponse response, JSONObject rpc, boolean parallel, final Object... otherContexts) throws Throwable {
        // Context objects for jabsorb's local arg resolvers and callbacks, in the order request,
        // response, then otherContexts; a null request or response is left out.
        ArrayList context = new ArrayList();

        if (request != null) {
            context.add(request);
        }

        if (response != null) {
            context.add(response);
        }

        if (otherContexts != null && otherContexts.length != 0) {
            for (int i = 0; i < otherContexts.length; i++) {
                context.add(otherContexts[i]);
            }
        }

        // With no request there is no session to lock, so the call runs unsynchronized as a
        // parallel call does. Otherwise WebUtils.getSessionMutex gives the
        // HttpSessionMutexListener attribute if present, else the session itself, and getSession()
        // creates a session if the request has none.
        if (parallel || request == null) {
            return jsonrpcbridge.call(context.toArray(), rpc);
        } else {
            // non-parallel calls are serialized per session
            synchronized (WebUtils.getSessionMutex(request.getSession())) {
                return jsonrpcbridge.call(context.toArray(), rpc);
            }
        }
    }


}
