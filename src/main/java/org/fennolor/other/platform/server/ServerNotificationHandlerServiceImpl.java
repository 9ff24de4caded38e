/*
 * Turns server notifications into admin mail and, on request, a desktop popup and an alert sound.
 * Published ServerNotificationEvents and direct calls both end in notify, which sends mail only
 * once the servlet context is set, mail is enabled and debug mode is off. notifyWithInteraction
 * adds a popup on non-headless machines, sized from static settings built once. It also plays the
 * ring file with mplayer on Linux when that file exists.
 */
package org.fennolor.other.platform.server;

import com.syamantics.desktopalert.DesktopAlert;
import com.syamantics.desktopalert.DesktopAlertRunner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.fennolor.other.core.system.OTHERMailService;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERFontMatricsUtils;
import org.fennolor.other.core.utils.OTHERRuntimeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;

@Service("serverNotificationService")
public class ServerNotificationHandlerServiceImpl implements 
	ApplicationListener<ServerNotificationEvent>,ServerNotificationService,
	ServletContextAware{
	
	@Autowired
	private OTHERMailService otherMailService;
	
	@Autowired
	@Lazy
	private OTHERWebSystemService otherWebSystem;
	
	private static int notifyWindowWidth=0;
	
	private static boolean notifyGraphicEnvInitComplete=false;
	
	private static Color gradient1=null;
	
	private static Color gradient2=null;
	
	private ServletContext servletContext;
	
	public static final String ALERT_RING_FILE="/WEB-INF/alert.mp3";
	
	@Override
	public void onApplicationEvent(ServerNotificationEvent event) {
		notify(event.getMessage());
	}
	
	/**
	 * Synchronized, with the flag set first, so concurrent first calls build the colors and width
	 * only once; the width is the host address's text width plus 150 pixels.
	 */
	private synchronized void initNotifyGraphicEnvironment(){
		if(!notifyGraphicEnvInitComplete){
			notifyGraphicEnvInitComplete=true;
			gradient1 = new Color(225,225,250);
			gradient2 = new Color(205,205,230);
			FontMetrics fm=OTHERFontMatricsUtils.getFontMetrics();
			notifyWindowWidth=fm.stringWidth(OTHERWebSystemInstance.hostAddress)+150;
		}
	}
	

	@Override
	public void notify(String message) {
		if(servletContext==null){
			return;
		}
		if(otherMailService==null){
			return;			
		}
		if(!otherMailService.isMailEnabled()){
			return;
		}
		// Debug mode stops the mail, but notifyWithInteraction still shows the popup and plays the
		// sound.
		if(otherWebSystem.isDebugEnabled()){
			return; 
		}
		otherMailService.sendSystemMail(otherWebSystem.getAdminMailAddress(), 
				"SYSTEM_NOTIFICATION", message);
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext=servletContext;
	}
	
	@Override
	public void notifyWithInteraction(String message) {
		notify(message);
		if(servletContext==null){
			return;
		}
		if(!GraphicsEnvironment.isHeadless()){
			initNotifyGraphicEnvironment();
			FontMetrics fm=OTHERFontMatricsUtils.getFontMetrics();
			int messageWidth=fm.stringWidth(message);
			int lineWidth=notifyWindowWidth*8/10;
			// Height grows with the number of full lines. Message width 500 and window width 250
			// give a line width of 200, so 2 lines; with font height 15 that is 2*15*11/10+50 =
			// 83. A message shorter than one line gets just 50.
			int windowHeight=(messageWidth/lineWidth)*fm.getHeight()*11/10+50;
			DesktopAlert dalert = new DesktopAlert(
					OTHERWebSystemInstance.hostAddress, message, gradient1,
					gradient2, new Dimension(notifyWindowWidth, windowHeight));
			DesktopAlertRunner dalertRunner=new DesktopAlertRunner(dalert,true, 10, 5000);
			dalertRunner.start();
		}
		// Runs in headless mode too, so the sound can play without a popup; exec failures are
		// ignored.
		File alertRingFile=new File(servletContext.getRealPath(ALERT_RING_FILE));
		if(alertRingFile.exists()&&OTHERRuntimeUtils.isLinux()){
			try {
				String command="mplayer "+alertRingFile.getPath()+" &";
				Runtime.getRuntime().exec(command);
			} catch (IOException e) {
				//do nothing
			}
		}
	}

}
