package org.fennolor.other.platform.mbus;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.model.mbus.AbstractMessageObject;
import org.fennolor.other.model.mbus.MessageBusTimelineSession;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserSessionSupport;

/**
 * 
 * 给webIM创建的消息总线服务，用于消息或通知发布推送
 * 
 */
public interface MessageBusTimelineService extends MessageBusTimelineServiceGateway {
	
	
	
	/**
	 * Implementations return the object stored in the HTTP session under the bus session domain,
	 * or null when it is missing or of another type.
	 */
	public UserSessionSupport getWebIMSession(HttpServletRequest request);
	
	
	/**
	 * 向指定用户发布消息
	 * @param receiver
	 * @param message
	 */
	public void sendMessage(UserAccount receiver,AbstractMessageObject message);
	
	/**
	 * 向指定用户发布消息（除开currentToken）
	 * @param receiver
	 * @param currentToken
	 * @param message
	 */
	public void sendMessage(UserAccount receiver,String currentToken,AbstractMessageObject message);
	
	
	/**
	 * 向指定token用户发送消息
	 * @param token
	 * @param message
	 */
	public void sendMessage(String token, AbstractMessageObject message);
	
	
	/**
	 * 向session池注册当前会话，若token已存在则移除原会话
	 * @param token
	 * @param session
	 * @return true if a session is registered to local pool
	 */
	public boolean registerSession(String token,MessageBusTimelineSession session);
	
	
	/**
	 * 从session池移除当前回话，触发超时
	 * @param token
	 */
	public void removeSession(String token);
	
	
	/**
	 * 返回会话中的消息。format为XML时返回XML，为JSON时返回JSON，否则返回INVALID_FORMAT
	 * @param session
	 * @param format
	 * @return
	 */
	public String getSessionOutput(MessageBusTimelineSession session,String format) throws Exception;
	
	
	/**
	 * 从本机session池获取session，不存在则返回null
	 * 
	 * @param token
	 * @return
	 */
	public MessageBusTimelineSession getSession(String token);
	
	
	
	/**
	 * 每隔1小时清理一次无效token的session
	 */
	public void updateWebIMUserSession();
	
	
	
	/**
	 * Returns the live counter object, which clearStatus resets in place.
	 */
	public MessageBusTimelineStatus getStatus();

	/**
	 * 清理当前调试状态，重置消息引擎各调试变量状态
	 */
	public void clearStatus();	
	
	
	
}
