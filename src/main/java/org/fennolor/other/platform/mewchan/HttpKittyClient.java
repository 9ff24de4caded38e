package org.fennolor.other.platform.mewchan;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.events.EventEmitterImpl;
import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.fennolor.other.core.utils.OTHERReflectionUtils;
import org.fennolor.other.platform.rpc.OTHERRPCController;
import org.apache.commons.beanutils.ConvertUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the uri every period for incoming mews and sends queued mews through MewSender. Incoming
 * mews are dispatched to callbacks registered per usage.
 */
public class HttpKittyClient extends EventEmitterImpl<HttpKitty> implements HttpKitty {
    private static final Logger logger = LoggerFactory.getLogger(HttpKittyClient.class);

    /* ||==================================================================================================|| *
     * ||==========================================  FIELDS  ==============================================|| *
     * ||==================================================================================================|| */
    private ArrayBlockingQueue<MewToSend> queue = new ArrayBlockingQueue<MewToSend>(30, true);
    private String mewToken;
    private int status = KittyStatus.IDLE;
    private boolean autoRestatement = true;
    private URL uri;
    private int errorNumber = 0;
    /**
     * Timeout for call: the call fails once it passes send time plus this value, e.g. 10000 ms
     * after sending.
     */
    private long expiredTime = MewToSend.DEFAULT_EXPIRED_TIME /* default is 10 seconds */;// TODO a better timeout strategy for kitty
    /**
     * Fetch interval and connect timeout; the read timeout is twice this, 2000 ms by default. It
     * is also the sleep step in call and in rpc replies.
     */
    private long period = 1000 /* default is 1 second */;// TODO hotspot of updating periodically
    long lastClearDate = System.currentTimeMillis();

    /**
     * expiredDate holds absolute epoch milliseconds, not a duration.
     */
    static final class CachePoolElement<Tp> {
        Tp content;
        long expiredDate;
    }

    // TODO should be CachePool
    // TODO add get/set methods can control callback cache elements
    // written by callers and read by the fetcher thread, as is the callback cache below
    private Map<String/*id*/, CachePoolElement<MewToSend>/*mew*/> mewCaches = new ConcurrentHashMap<String, CachePoolElement<MewToSend>>();
    /**
     * Holds one callback per usage key, so registering the same usage again replaces the earlier
     * callback.
     */
    private final Map<String /*usage*/, KittyCallback> callbackCache = new ConcurrentHashMap<String, KittyCallback>();
    /**
     * Every id created by mew is pushed here, newest on top. Nothing in this class pops it.
     */
    private Stack<String /*mewIds topped with newest mew id*/> sendMewIDs = new Stack<String>();
    private MewRulesKeeper rulesKeeper = new MewRulesKeeper();

    private MewFetcher listener = new MewFetcher();
    private MewSender replier = new MewSender();

    /* ||==================================================================================================|| *
     * ||===========================================  MAIN  ===============================================|| *
     * ||==================================================================================================|| */


    /**
     * construct a httpKitty
     *
     * @param url the uri to fetch mews from
     */
    public HttpKittyClient(URL url) {
        this(url, true);
    }

    /**
     * construct a httpKitty
     *
     * @param url             the uri to fetch mews from
     * @param autoRestatement whether to restate automatically
     */
    public HttpKittyClient(URL url, boolean autoRestatement) {
        this.uri = url;
        this.autoRestatement = autoRestatement;
    }

    /**
     * it does 2 things:
     * 1)listen mews from a uri and handle them
     * 2)replay with mews in your mews cache
     */
    @Override
    public void connect() {
        replier.send(this);
        listener.listen(this);
    }

    @Override
    public void disconnect() {
        // MewFetcher.shutdown always returns 0, so toProcess is always 0 here.
        int toProcess = listener.shutdown();
        int toSend = replier.shutdown();
        emit(CONNECTION_DISCONNECT, this);
        logger.info("Kitty is waiting now,with {} mew to process& {} to send.",toProcess,toSend);
    }


    /* ||==================================================================================================|| *
     * ||=======================================  METHODS  ================================================|| *
     * ||==================================================================================================|| */

    /**
     * receive messages now!
     *
     * @param from     watched domains
     * @param mews     watched mews
     * @param callback which callback will solve this mews
     */
    @Override
    public void heard(String from, String mews, KittyCallback callback) {
        // from is split on commas and mews on "&&". For example, "a,b" with "x.*&&y" gives two
        // friends and two usages.
        String[] f = from.split(",");
        String[] u = mews.split("&&");
        String uuid = UUID.randomUUID().toString();
        JSONObject object = new JSONObject();
        object.put("usages", u);
        object.put("friends", f);
        // Every call adds a new rule under a fresh UUID, so repeated registrations add up rather
        // than replace each other.
        MewRule r = new MewRule(uuid, "satisfy(usages, mew.usage) && satisfy(friends, mew.from)", object);
        rulesKeeper.insertMewRule(r);
        logger.info("current rules is {}.", getRulesKeeper().getCachedRules());
        // The whole cached rule set is sent each time, not just the new rule.
        mew("@mew.interest", rulesKeeper.getCachedRules(), new MewOptions());
        for (String usage : mews.split("&&")) {
            /*
              ensure the information only interest from the specific usage domain.
              that means,when the callback executes,it undertakes to return the message
             */
            if (usage.endsWith("*")) {
                // Wildcard usages are keyed by their prefix, e.g. "rpc.call.calc.*" is stored as
                // "rpc.call.calc".
                callbackCache.put(usage.substring(0, usage.indexOf(".*")), callback);
            } else {
                callbackCache.put(usage, callback);
            }
        }
        logger.debug("callback cache: {}.", callbackCache);
    }

    @Override
    public void invoke(final String from/* from domain to call from */, final Object invoker) {
        // Proxy classes are unwrapped first, so the annotation and method lookups see the real
        // controller class.
        final Class<?> classWithoutProxy = OTHERReflectionUtils.getOriginalClassWithoutProxy(invoker);
        if (!classWithoutProxy.isAnnotationPresent(OTHERRPCController.class)) {
            // it should be filtered before the invoke,but you can call the method directly.
            throw new IllegalArgumentException("OTHERRPCController is not presented on invoker");
        }
        // build methods map
        final Map<String, Method> allMethodOfClass = rpcMethods(OTHERReflectionUtils.getAllMethodOfClass(classWithoutProxy));
        final OTHERRPCController annotation = classWithoutProxy.getAnnotation(OTHERRPCController.class);
        String name = annotation.name();
        // Subscribes to every call under this controller's name. The method name is the part of
        // the usage after the prefix.
        heard(from, "rpc.call." + name + ".*", new KittyCallback() {
            @Override
            public Object call(HttpKittyClient kitty, Mew mew) throws Exception {
                // For example, usage "rpc.call.calc.add" with name "calc" gives "add".
                String usage = mew.getUsage().substring(("rpc.call." + annotation.name() + ".").length());
                if (allMethodOfClass.containsKey(usage)/* judge if the function is existed */) {
                    MewOptions options = new MewOptions();
                    // The reply carries the request id as its follow id, so the caller's reply
                    // callback can find its cache entry.
                    options.setFollow(mew.getOptions().getId()); // follow the id
                    Method m = allMethodOfClass.get(usage);
                    // Arguments sit in the content under the full usage key. Primitive parameters
                    // are filled only when that value is not a JSON object, each from its place in
                    // an argument array, and other parameters are mapped from the object.
                    JSONArray argArray = mew.getContent().optJSONArray(mew.getUsage());
                    JSONObject argObject = null;
                    if (argArray == null) {
                        argObject = mew.getContent().optJSONObject(mew.getUsage());
                    }
                    int validCount = 0;
                    int paramCount = m.getParameterTypes().length;
                    Object[] params = new Object[paramCount];
                    if (paramCount != 0) {
                        for (int i = 0; i < paramCount; i++) {
                            Class<?> paramType = m.getParameterTypes()[i];
                            if (OTHERReflectionUtils.isPrimitive(paramType)) {
                                if (argObject == null) {
                                    validCount++;
                                    params[i] = ConvertUtils.convert(argArray != null ? argArray.opt(i) : mew.getContent().opt(mew.getUsage()), paramType);
                                }
                            } else {
                                try {
                                    params[i] = OTHERObjectMapperUtils.getDefaultJSONMapper().readValue(argObject.toString(), paramType);
                                    validCount++;
                                } catch (Throwable ex) {
                                    logger.error("Mapping data meets error:{}.", ex);
                                }
                            }
                        }
                    }
                    // exec if satisfied,or will just hold on only
                    if (validCount >= paramCount) {
                        // A "mew.hold" echo goes out first, and the reply follows at least one
                        // period later.
                        kitty.mew("mew.hold", mew, options);
                        Thread.sleep(kitty.getPeriod());
                        // Methods without parameters are invoked without the params array.
                        if (paramCount == 0){
                           kitty.mew("rpc.reply." + annotation.name() + "." + usage, m.invoke(invoker),options);
                        }else {
                            kitty.mew("rpc.reply." + annotation.name() + "." + usage, m.invoke(invoker,params),options);
                        }
                        // TODO here we can use Spring AOP to ensure the execution of your reply.
                    }
                }
                return null;
            }
        });
    }

    /**
     * keeps the public methods of the controller itself; methods of java.lang.Object are not rpc endpoints
     */
    private static Map<String, Method> rpcMethods(Map<String, Method> methods) {
        Map<String, Method> result = new HashMap<String, Method>();
        for (Map.Entry<String, Method> entry : methods.entrySet()) {
            Method method = entry.getValue();
            // Drops non-public methods and those declared by Object, so toString, wait and the
            // like cannot be called remotely.
            if (method != null && Modifier.isPublic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                result.put(entry.getKey(), method);
            }
        }
        return result;
    }

    @Override
    public Object call(String usage, Object content) throws Exception {
        return call(null, usage, content, new MewOptions());
    }

    @Override
    public Object call(String usage, Object content, MewOptions options) throws Exception {
        return call(null, usage, content, options);
    }

    /**
     * great,we add the callback rpc call process into your program:
     * 1) it will generate a new mew by the play usage content;
     * 2) bind the mew to follow-id and expired time;
     * 3) wait if there is a callback under this usage;
     *
     * @param content   the content will be sent along your mew
     * @param usage     the usage of the rpc
     * @param play      the domain you want to play
     * @param options   set options
     * @return replied msg
     */
    @Override
    public Object call(Object play, final String usage, Object content, MewOptions options) throws Exception {
        logger.debug("do rpc call ,content : {}.", content);
        // Forced on, whatever the caller set in options.
        options.setRequireReply(true);
        // The content is wrapped under the key "rpc.call.<usage>", the same key the remote
        // controller reads its arguments from.
        MewToSend args = mew(play, "rpc.call." + usage, MewUtil.ensure(content, "rpc.call." + usage), options);
        CachePoolElement<MewToSend> cached = new CachePoolElement<MewToSend>();
        cached.content = args;
        // Deadline for the wait loop below, e.g. send time plus 10000 ms.
        cached.expiredDate = System.currentTimeMillis() + expiredTime;
        final String mewID = args.getOptions().getId();
        mewCaches.put(mewID, cached);
        // reply status: 1 = in time, 2 = delayed, 3 = too late
        callbackCache.put("rpc.reply." + usage, new KittyCallback() {
            @Override
            public Object call(HttpKittyClient kitty, Mew mew) {
                logger.debug("Received rpc reply for [{}],content as:[{}].", usage, mew.getContent().get("rpc.reply." + usage));
                String id = mew.getOptions().getFollow();
                MewToSend sent = kitty.getMewCaches().get(id).content;
                // Age of the request when the reply arrives. With an expired time of 10000 ms, a
                // reply after 4 s gives status 1, after 15 s status 2, and after 25 s status 3.
                long dueTime = new Date().getTime() - sent.getTime().getTime();
                if (dueTime < sent.getExpiredTime()) {
                    sent.getReplies().add(mew);
                    sent.setStatus(1);
                    sent.setResult(mew);
                } else if (dueTime < sent.getExpiredTime() * 2) {
                    sent.getAmends().add(mew);
                    // A delayed reply replaces the result only when one is already set.
                    if (sent.getResult() != null) {
                        sent.setResult(mew);
                    }
                    sent.setStatus(2);
                } else {
                    sent.setStatus(3);
                }
                return null;
            }
        });
        logger.debug("callback cache:{}.", callbackCache);
        // Exits on status 1 or 3. A delayed reply (status 2) keeps the loop polling until the
        // deadline passes.
        while (getMewCaches().get(mewID).content.getStatus() != 3 && getMewCaches().get(mewID).content.getStatus() != 1) {
            Thread.sleep(getPeriod());
            long dueTime = new Date().getTime() - getMewCaches().get(mewID).expiredDate;
            // The deadline is checked only after sleeping, so a call can overrun by up to one
            // period.
            if (dueTime > 0) {
                throw new Exception("Connection Timeout");
            }
        }
        // Returns only the value stored under "rpc.reply.<usage>" in the reply content.
        return getMewCaches().get(mewID).content.getResult().getContent().get("rpc.reply." + usage);
    }

    @Override
    public MewToSend mew(String usage, Object content) {
        return mew(null, usage, content, new MewOptions());
    }

    @Override
    public MewToSend mew(String usage, Object content, MewOptions options) {
        return mew(null, usage, content, options);
    }

    @Override
    public MewToSend mew(Object play, String usage, Object content, MewOptions options) {
        // TODO deal with LoopID and From.
        /* play can be left unset; an empty object is used then */
        if (play == null) {
            play = new JSONObject();
        }
        if (content == null) {
            logger.debug("WARNING: content in mew is null for auto packaging.");
        } else if (content instanceof Map && ((Map) content).containsKey("!content") && (Boolean) ((Map) content).get("!content")) {
            logger.debug("already a content object");
        } else {
            // TODO mew can only be exec & closed but cannot be re-assigned
            // TODO content is not stable.
            HashMap<String, Object> newContent = new LinkedHashMap<String, Object>();
            newContent.put("!content", true);
            newContent.put(usage, content);
            content = newContent;
        }
        MewToSend mewToSend = new MewToSend(play, usage, content, options);
        // The id is pushed before queueing, so it is recorded even if queueing is interrupted.
        sendMewIDs.push(mewToSend.getOptions().getId());
        try {
            // Blocks while 30 mews are waiting. If interrupted, the mew is returned without having
            // been queued.
            queue.put(mewToSend);
            logger.debug("current mewCache is {}.", queue);
        } catch (InterruptedException e) {
            logger.error("Error in putting mew into queue.READ:{}.", e);
        }
        return mewToSend;
    }

    /* ||==================================================================================================|| *
     * ||======================================= GETTERS & SETTERS ========================================|| *
     * ||==================================================================================================|| */

    public ArrayBlockingQueue<MewToSend> getQueue() {
        return queue;
    }

    public void setQueue(ArrayBlockingQueue<MewToSend> queue) {
        this.queue = queue;
    }

    public String getMewToken() {
        return mewToken;
    }

    /**
     * Written by the fetcher thread whenever the server sends a new token.
     */
    public synchronized void setMewToken(String mewToken) {
        this.mewToken = mewToken;
    }

    public boolean isAutoRestatement() {
        return autoRestatement;
    }

    public void setAutoRestatement(boolean autoRestatement) {
        this.autoRestatement = autoRestatement;
    }

    public URL getUri() {
        return uri;
    }

    public void setUri(URL uri) {
        this.uri = uri;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(int errorNumber) {
        this.errorNumber = errorNumber;
    }

    public long getLastClearDate() {
        return lastClearDate;
    }

    public void setLastClearDate(long lastClearDate) {
        this.lastClearDate = lastClearDate;
    }

    public Map<String, CachePoolElement<MewToSend>> getMewCaches() {
        return mewCaches;
    }

    public void setMewCaches(Map<String, CachePoolElement<MewToSend>> mewCaches) {
        this.mewCaches = mewCaches;
    }


    public MewRulesKeeper getRulesKeeper() {
        return rulesKeeper;
    }

    public void setRulesKeeper(MewRulesKeeper rulesKeeper) {
        this.rulesKeeper = rulesKeeper;
    }

    public Map<String, KittyCallback> getCallbackCache() {
        return callbackCache;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public synchronized Stack<String> getSendMewIDs() {
        return sendMewIDs;
    }

    public void setSendMewIDs(Stack<String> sendMewIDs) {
        this.sendMewIDs = sendMewIDs;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }
}
