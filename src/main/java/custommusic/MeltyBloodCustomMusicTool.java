/*
 * Builds the tool's main Swing window and holds the shared settings that other classes read
 * through static getters. The constructor first forces the native libraries to load, then reads
 * preferences.properties into properties and builds a menu bar and a tabbed pane. Tab 0 is the
 * project manager and every later tab is an Editor. Menu items come back to actionPerformed,
 * matched by their text, and add editor tabs. Switching tabs refreshes either the manager or the
 * selected editor. Closing the window saves its position to the same file and exits.
 */
package custommusic;

import custommusic.dll.Loader;
import custommusic.gui.ButtonTabComponent;
import custommusic.gui.Directories;
import custommusic.gui.Editor;
import custommusic.gui.Manager;
import custommusic.gui.SplashScreen;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import save.Backup;
import save.LBSFile;

import util.Mode;

public class MeltyBloodCustomMusicTool extends JPanel implements ActionListener, ChangeListener, WindowListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by main only after the constructor returns, so getInstance gives null while the GUI is
	 * still being built.
	 */
	private static MeltyBloodCustomMusicTool instance;
	/**
	 * Filled from preferences.properties at startup and written back on close, so any key set here
	 * persists between runs.
	 */
	public static Properties properties = new Properties();
	
	JTabbedPane tabs;
	
	/**
	 * Static so main can attach it to the frame after the constructor has built it.
	 */
	static JMenuBar menu;
	
	JFileChooser fileChooser;
	JList fileList;

	/**
	 * Loader comes first because its static block must make the audio libraries available before
	 * any GUI part can use them.
	 */
	MeltyBloodCustomMusicTool() {
		new Loader(); // Triggers the static loading of the native libraries
		try (FileInputStream in = new FileInputStream("preferences.properties")) {
			properties.load(in);
		} catch(Exception e) { }
		initGUI();
	}
	
	public static MeltyBloodCustomMusicTool getInstance() {
		return instance;
	}

	/**
	 * A directory counts as valid only if it directly contains a file named 0001.p. Every other
	 * case shows an error dialog and returns null, and the default "./" means the working
	 * directory.
	 */
	public static File getMBCCpath() {
		if(properties == null) return null;
		File path = new File(properties.getProperty("MBCC", "./"));
		if(path.exists()) {
			if(path.isDirectory()) {
				for(File f : path.listFiles()) {
					if(f.getName().equals("0001.p")) return path;
				}
				JOptionPane.showMessageDialog(null, "Could not find 0001.p\nInvalid Current Code Directory", "File Not Found", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, "Current Code directory is not valid.", "Invalid Directory", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(null, "The specified Current Code directory does not exist.", "Missing Directory", JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}
	
	/**
	 * Both 06.p and 10.p must be present. For example, a folder holding only 06.p sets six but not
	 * ten and reports just the missing 10.p. Passing false for alerts keeps the check silent and
	 * still returns null.
	 */
	public static File getMBACpath(boolean alerts) {
		if(properties == null) return null;
		File path = new File(properties.getProperty("MBAC", "./"));
		boolean six = false, ten = false;
		if(path.exists()) {
			if(path.isDirectory()) {
				for(File f : path.listFiles()) {
					if(f.getName().equals("06.p")) six = true;
					if(f.getName().equals("10.p")) ten = true;
				}
				if(six && ten) return path;
				if(!(six || ten)) {
					if(alerts) JOptionPane.showMessageDialog(null, "Could not find 06.p\nCould not find 10.p\nInvalid Act Cadenza Directory", "File Not Found", JOptionPane.ERROR_MESSAGE);
				} else if(six) {
					if(alerts) JOptionPane.showMessageDialog(null, "Could not find 10.p\nInvalid Act Cadenza Directory", "File Not Found", JOptionPane.ERROR_MESSAGE);
				} else if(ten) {
					if(alerts) JOptionPane.showMessageDialog(null, "Could not find 06.p\nInvalid Act Cadenza Directory", "File Not Found", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				if(alerts) JOptionPane.showMessageDialog(null, "Act Cadenza directory is not valid.", "Invalid Directory", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			if(alerts) JOptionPane.showMessageDialog(null, "The specified Act Cadenza directory does not exist.", "Missing Directory", JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}
	
	/**
	 * The folder is created if it is absent. Null comes back only when the path exists as a
	 * non-directory or cannot be created.
	 */
	public static File getProjectpath() {
		if(properties == null) return null;
		File path = new File(properties.getProperty("project", "./Projects/"));
		if(!path.exists()) path.mkdirs();
		if(path.isDirectory()) {
			return path;
		}
		JOptionPane.showMessageDialog(null, "Project directory is not valid.", "Invalid Directory", JOptionPane.ERROR_MESSAGE);
		return null;
	}
	
	void initGUI() {
		setPreferredSize(new Dimension(400,200));
		menu = new JMenuBar();
		JMenu file = new JMenu("Menu");
		menu.add(file);
			JMenuItem directories = new JMenuItem("Set Directories");
			file.add(directories);
			// Directories and Backup get this panel directly because instance is not yet assigned
			// at this point.
			directories.addActionListener(Directories.getInstance(this));
			JMenuItem newproject = new JMenuItem("New MBAACC Project");
			file.add(newproject);
			newproject.addActionListener(this);
			JMenuItem oldproject = new JMenuItem("New Project From Source");
			file.add(oldproject);
			oldproject.addActionListener(this);
		JMenu backmenu = new JMenu("Backup");
		menu.add(backmenu);
			JMenuItem backup = new JMenuItem("Backup All Files");
			backmenu.add(backup);
			backup.addActionListener(Backup.getInstance(this));
			JMenuItem restore = new JMenuItem("Restore Backups");
			backmenu.add(restore);
			restore.addActionListener(Backup.getInstance(this));
		tabs = new JTabbedPane();
		add(tabs);
			// The manager must stay at index 0, since refreshTabs and stateChanged cast every
			// other index to Editor.
			tabs.addTab("Project Manager", new Manager());
			tabs.addChangeListener(this);
		// Added straight to the menu bar, so it acts as a clickable item beside the two menus.
		JMenuItem about = new JMenuItem("About");
		menu.add(about);
			about.addActionListener(this);
	}
	
	public static void main(String[] args) throws IOException {
		JFrame window = new JFrame("Melty Blood Custom Music Tool");
		instance = new MeltyBloodCustomMusicTool();
		window.setResizable(false);
		// The close button does nothing by default, so windowClosing can save the window position
		// before the process exits.
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(instance);
		window.setJMenuBar(menu);
		// A non-numeric saved coordinate makes parseInt throw and stops startup.
		window.setLocation(Integer.parseInt(properties.getProperty("windowx", "0")),Integer.parseInt(properties.getProperty("windowy", "0")));
		window.setContentPane(instance);
		window.pack();
		SplashScreen.getInstance().showWindow();
		window.setIconImage(ImageIO.read(instance.getClass().getResource("/custommusic/images/MusicToolIcon.png")));
		window.setVisible(true);
	}
	
	@Override
	public void windowClosing(WindowEvent windowEvent) {
		// The coordinates come from the frame, which is the top-level ancestor of this panel.
		properties.setProperty("windowx", String.valueOf(getTopLevelAncestor().getX()));
		properties.setProperty("windowy", String.valueOf(getTopLevelAncestor().getY()));
		try {
			properties.store(new FileOutputStream("preferences.properties"), null);
		} catch(Exception e) { }
		System.exit(0);
	}
	public void addEditor(LBSFile lbs) {
		addEditor(new Editor(Mode.MBCC,lbs));
	}
	public void addEditor(File file) {
		addEditor(new Editor(Mode.MBCC,file));
	}
	private void addEditor(Editor editor) {
		// An editor that failed to load is dropped without adding a tab.
		if(!editor.isLoaded()) return;
		String name = editor.getHeader();
		ButtonTabComponent tabHeader = new ButtonTabComponent(tabs);
		tabs.addTab(name, editor);
		// addTab appends, so the new tab is at getTabCount()-1, where its custom header is
		// installed and then selected.
		tabs.setTabComponentAt(tabs.getTabCount()-1, tabHeader);
		tabs.setSelectedIndex(tabs.getTabCount()-1);
	}
	public void refreshTabs() {
		// Starts at 1 to skip the manager and re-read each editor's header into its tab title.
		for(int n = 1; n < tabs.getTabCount(); n++) {
			Editor e = (Editor)tabs.getComponentAt(n);
			tabs.setTitleAt(n, e.getHeader());
		}
	}
	@Override
	public void windowActivated(WindowEvent windowEvent) { }
	@Override
	public void windowClosed(WindowEvent windowEvent) { }
	@Override
	public void windowDeactivated(WindowEvent windowEvent) { }
	@Override
	public void windowDeiconified(WindowEvent windowEvent) { }
	@Override
	public void windowIconified(WindowEvent windowEvent) { }
	@Override
	public void windowOpened(WindowEvent windowEvent) { }
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Commands are the menu item labels, so renaming an item in initGUI needs the same change
		// here.
		String event = actionEvent.getActionCommand();
		if(event.equals("New MBAACC Project")) {
			addEditor(new Editor(Mode.MBCC));
		} else if(event.equals("New Project From Source")) {
			// One chooser is created on first use and reused on later calls.
			if(fileChooser == null) {
				fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new PFilter());
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			}
			int choice = fileChooser.showOpenDialog(getTopLevelAncestor());
			if(choice == JFileChooser.APPROVE_OPTION) {
				addEditor(fileChooser.getSelectedFile());
			}
		} else if(event.equals("About")) {
			JOptionPane.showMessageDialog(null, "Melty Blood Custom Music Tool\nv1.0\nBy devname42 a.k.a. Anonymous Coder\n\nOGG Playback by Slick, LWJGL, and OpenAL http://slick.cokeandcode.com/\n\nSpecial Thanks to helperx for his initial work deciphering the .p format back in MBAC and inspiring me to do these kinds of things.", "About", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	@Override
	public void stateChanged(ChangeEvent e) {
		// Selecting the manager reloads its project list, and selecting any other tab updates that
		// editor's play text.
		if(tabs.getSelectedIndex() == 0) ((Manager)tabs.getComponentAt(0)).updateProjects();
		else ((Editor)tabs.getComponentAt(tabs.getSelectedIndex())).setPlayText();
	}

}
