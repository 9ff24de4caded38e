/*
 * Stand-in for the DesktopAlert library's runner, which no registry serves: shows the alert at
 * the bottom right of the screen (sliding in step by step when asked) and hides it after the
 * given milliseconds.
 */
package com.syamantics.desktopalert;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public class DesktopAlertRunner extends Thread {

	private final DesktopAlert alert;
	private final boolean slide;
	private final int step;
	private final int showMillis;

	public DesktopAlertRunner(DesktopAlert alert, boolean slide, int step, int showMillis) {
		this.alert = alert;
		this.slide = slide;
		this.step = Math.max(1, step);
		this.showMillis = showMillis;
		setDaemon(true);
	}

	@Override
	public void run() {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int x = screen.x + screen.width - alert.getWidth();
		int y = screen.y + screen.height - alert.getHeight();
		try {
			if (slide) {
				alert.setLocation(x, screen.y + screen.height);
				alert.setVisible(true);
				for (int top = screen.y + screen.height; top > y; top -= step) {
					alert.setLocation(x, top);
					Thread.sleep(10);
				}
			}
			alert.setLocation(x, y);
			alert.setVisible(true);
			Thread.sleep(showMillis);
		} catch (InterruptedException e) {
			// hide at once
		} finally {
			alert.setVisible(false);
			alert.dispose();
		}
	}
}
