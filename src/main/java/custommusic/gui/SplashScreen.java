/*
 * A borderless modal splash that shows a 400x200 image over the main tool's window and then fades
 * out by itself. showWindow starts a worker thread before the blocking setVisible call. That
 * thread waits two seconds, lowers the window opacity step by step, and then hides the window,
 * which releases the caller.
 */
package custommusic.gui;

import custommusic.MeltyBloodCustomMusicTool;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SplashScreen extends JDialog implements Runnable  {
	private static final long serialVersionUID = 1L;
	private static SplashScreen instance;
	
	
	
	public SplashScreen(Window parentwindow) {
		super(parentwindow, null, Dialog.ModalityType.APPLICATION_MODAL);
		initGUI();
	}



	/**
	 * The dialog is built on first call, owned by the main tool's window, and reused afterwards.
	 */
	public static SplashScreen getInstance()
	{
		//returns the current instance of the singleton
		if (instance == null)
		{
			instance = new SplashScreen(SwingUtilities.windowForComponent(MeltyBloodCustomMusicTool.getInstance()));
		}
		return instance;
	}
	
	public void showWindow()
	{
		this.setLocationRelativeTo(SwingUtilities.windowForComponent(MeltyBloodCustomMusicTool.getInstance()));
		// This must start before setVisible, because a modal setVisible does not return until the
		// window is hidden.
		new Thread(this).start();
		this.setVisible(true);
	}
	
	public void close()
	{
		this.setVisible(false);
	}
	
	private void initGUI()
	{
		this.setUndecorated(true);
		JLabel splash = new JLabel();
		splash.setPreferredSize(new Dimension(400,200));
		splash.setIcon(new ImageIcon(getClass().getResource("/custommusic/images/SplashScreen.png")));
		this.add(splash);
		this.pack();
	}



	@Override
	public void run() {
		try {
		    Thread.sleep(2000);
		} catch(InterruptedException e){ 
		    e.printStackTrace();
		}
		// Stepping from 1 toward 0 by .001 takes roughly a thousand steps with a 1 ms sleep each,
		// so the fade lasts at least about a second.
		for (float n = 1; n > 0; n-=.001)
		{
			this.setAlpha(n);
			try {
			    Thread.sleep(1);
			} catch(InterruptedException e){ 
			    e.printStackTrace();
			}
		}
		this.setVisible(false);
	}
	
	/**
	 * The opacity call is looked up by reflection, and any failure is ignored. In that case the
	 * splash stays opaque and is still hidden after the loop.
	 */
	private void setAlpha(float alpha)
	{
		try {
	    	Class<?>awtutil = Class.forName("com.sun.awt.AWTUtilities");
	    	Method setWindowOpacity = awtutil.getMethod("setWindowOpacity", Window.class,float.class);
	    	setWindowOpacity.invoke(null, this,alpha);
	    	
		}
		catch (Exception e)
		{
			
		}
	}

}
