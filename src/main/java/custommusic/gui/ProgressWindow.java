package custommusic.gui;

import custommusic.MeltyBloodCustomMusicTool;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Modal progress dialog shared as one instance. showWindow blocks until the button, relabelled
 * "Ok", is pressed, then reports whether the temp file replaced the destination.
 */
public class ProgressWindow extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private static ProgressWindow instance;
	
	JButton cancelok;
	JLabel gif;
	JLabel text;
	Cancellable focus;
	boolean success = false;
	boolean ready = false;
	
	File temp;
	File dest;
	Window parent;
	
	ImageIcon walkicon = new ImageIcon(getClass().getResource("/custommusic/images/walk.gif"));
	ImageIcon doneicon = new ImageIcon(getClass().getResource("/custommusic/images/done.gif"));
	ImageIcon failicon = new ImageIcon(getClass().getResource("/custommusic/images/fail.gif"));
	
	public boolean isReady()
	{
		return this.ready;
	}

	/**
	 * Created on first use with the main tool's window as owner. Later calls return the same
	 * dialog, which is why showWindow resets every field. Synchronized, since a save's own thread
	 * may ask for it at the same time as the event thread.
	 */
	public static synchronized ProgressWindow getInstance()
	{
		//returns the current instance of the singleton
		if (instance == null)
		{
			instance = new ProgressWindow(SwingUtilities.windowForComponent(MeltyBloodCustomMusicTool.getInstance()));
		}
		return instance;
	}
	
	private ProgressWindow(Window parentwindow)
	{
		super(parentwindow,"Please Wait",Dialog.ModalityType.APPLICATION_MODAL);
		initGUI();
		this.parent = parentwindow;
	}
	
	private void initGUI()
	{
		this.setUndecorated(true);
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(),BoxLayout.Y_AXIS));
		this.setSize(new Dimension(144,162));
		
		this.cancelok = new JButton("Cancel");
		this.cancelok.addActionListener(this);
		this.cancelok.setSize(new Dimension(144,24));
		this.cancelok.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		this.gif = new JLabel();
		this.gif.setSize(new Dimension(144,119));
		this.gif.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.text = new JLabel("Please Wait...");
		this.text.setSize(new Dimension(144,24));
		this.text.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		
		this.add(this.gif);
		this.add(this.text);
		this.add(this.cancelok);
	}
	
	public boolean showWindow(Cancellable focus, File temp, File dest)
	{
		this.focus = focus;
		this.gif.setIcon(walkicon);
		this.text.setText("Please Wait...");
		this.cancelok.setText("Cancel");
		this.success = false;
		this.temp = temp;
		this.dest = dest;
		this.setLocationRelativeTo(parent);
		// ready is true only while the modal setVisible call below is blocking.
		this.ready = true;
		// Blocks here because the dialog is application-modal; statusUpdate and actionPerformed
		// run meanwhile.
		this.setVisible(true);
		this.ready = false;
		return success;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String action = e.getActionCommand();
		// The button text doubles as the action command, so relabelling it "Ok" in statusUpdate
		// switches this handler from cancelling to closing.
		if (action.equals("Cancel"))
		{
			//set button to disabled
			this.cancelok.setEnabled(false);
			//give a cancel command to the focus
			this.focus.cancel();
		}
		else if (action.equals("Ok"))
		{
			//set window to invisible
			this.setVisible(false);
		}
	}
	
	/**
	 * Runs only after a STOPPED status with success preset to true. It deletes any existing
	 * destination and then renames the temp file onto it; only the rename result decides success.
	 */
	private boolean copyTemp()
	{
		if (!success)
			return false;
		//check if the destination exists
		if (dest.exists())
		{
			try
			{
				dest.delete();
			}
			catch (Exception e)
			{
				success = false;
			}
		}
		if (success)
		{
			try
			{
				success = temp.renameTo(dest);
			}
			catch (Exception e)
			{
				success = false;
			}
		}
		
		return success;
	}
	
	private void failed(String message)
	{
		//set fail icon and the given message, set cancel button to enabled
		this.failicon.getImage().flush();
		// Flushing makes the image reload, so an animated icon starts again from its first frame.
		this.gif.setIcon(this.failicon);
		this.text.setText(message);
		this.cancelok.setEnabled(true);
	}
	
	private void succeeded()
	{
		//set done icon and success text
		this.doneicon.getImage().flush();
		this.gif.setIcon(this.doneicon);
		this.text.setText("Success!");
	}
	
	public void statusUpdate(Cancellable.Status status)
	{
		if (status == Cancellable.Status.STOPPED)
		{
			// A still-enabled button means the job stopped without a cancel request; Cancel
			// disables it.
			if (this.cancelok.isEnabled())
			{
				success = true;
				if (copyTemp())
					succeeded();
				else
					failed("Error");
			}
			else
			{
				failed("Cancelled");
			}
		}
		else if (status == Cancellable.Status.CANCELLED)
		{
			// A disabled button means the user cancelled; otherwise the job failed.
			failed(this.cancelok.isEnabled() ? "Error" : "Cancelled");
		}
		// Every outcome relabels the button, so pressing it then closes the window.
		this.cancelok.setText("Ok");
	}

}
