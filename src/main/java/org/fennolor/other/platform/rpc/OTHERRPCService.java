/*
 * Contract of the RPC driver: run a JSON-RPC call with request, response and extra contexts,
 * optionally without per-session locking; export bridge metadata, cached or rebuilt; expose the
 * underlying jabsorb bridge; and react to a session ending.
 */
package org.fennolor.other.platform.rpc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jabsorb.JSONRPCBridge;
import org.jabsorb.JSONRPCResult;
import org.json.JSONObject;

public interface OTHERRPCService {
    public abstract JSONRPCResult jsonrpc(final HttpServletRequest request, final HttpServletResponse response, final JSONObject rpc, final boolean parallel, final Object... otherContexts) throws Throwable;

    public abstract OTHERRPCBridge getRPCBridgeInfo();

    public abstract OTHERRPCBridge getRPCBridgeInfo(boolean cache);

    public abstract JSONRPCBridge getJSONRPCBridge();

    public abstract void sessionExit(HttpSession session);
}
