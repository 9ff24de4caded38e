/*
 * Stand-in for the DesktopAlert library, which no registry serves: a plain undecorated Swing
 * window with a title and a message on a gradient from one colour to another.
 */
package com.syamantics.desktopalert;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class DesktopAlert extends JWindow {

	private static final long serialVersionUID = 1L;

	public DesktopAlert(String title, String message, final Color from, final Color to, Dimension size) {
		JPanel panel = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				((Graphics2D) g).setPaint(new GradientPaint(0, 0, from, 0, getHeight(), to));
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(new JLabel("<html><b>" + title + "</b></html>"), BorderLayout.NORTH);
		panel.add(new JLabel("<html>" + message + "</html>"), BorderLayout.CENTER);
		setContentPane(panel);
		setSize(size);
		setAlwaysOnTop(true);
	}
}
