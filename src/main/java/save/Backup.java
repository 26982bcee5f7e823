/*
 * Keeps copies of the games' music archives and restores them. Backups are written as 06.p.bak,
 * 10.p.bak and 0001.p.bak in the working directory, copied from the game folders that
 * MeltyBloodCustomMusicTool supplies, and restore copies them back to the folders stored in its
 * properties. The check methods ask before a first backup, the backup methods ask before
 * overwriting one, and actionPerformed runs both backups or a restore from menu commands. One
 * shared instance keeps the dialog parent given at its first creation.
 */
package save;

import custommusic.MeltyBloodCustomMusicTool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

import util.Tools;

public class Backup implements ActionListener {
	static Backup instance = null;
	Component parent;
	
	public static Backup getInstance(Component parent) {
		if (instance == null) {instance = new Backup(parent);}
		return instance;
		}
	
	Backup(Component parent) {
		this.parent = parent;
		}
	
	
	public boolean checkBackupMBAA() {
		Object[] options = {
				"Yes",
				"No"
		};
		// n starts at 1 so no backup is made unless the dialog returns 0, the Yes button; closing
		// the dialog gives -1 and returns false.
		int n=1;
		File onebak = new File("0001.p.bak");
		if (!(onebak.exists())) {
			n = JOptionPane.showOptionDialog(parent,
				"A backup does not exist for Melty Blood Actress Again: Current Code\nWould you like to create one?",
				"Backup",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[0]);
			if (n==0) {
				backupMBAA();
				// Reports true even if backupMBAA failed or copied nothing.
				return true;
				}
			else {return false;}
			}
		return true;
		}
	
	
	public boolean checkBackupMBAC() {
		Object[] options = {
				"Yes",
				"No"
		};
		int n;
		File tenbak = new File("10.p.bak");
		if (!(tenbak.exists())) {
			n = JOptionPane.showOptionDialog(parent,
				"A backup does not exist for Melty Blood Act Cadenza\nWould you like to create one?",
				"Backup",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[0]);
			// Closing this dialog returns -1, which matches no case, so the check falls through to
			// 06.p.bak.
			switch (n) {
			case 0: backupMBAC();
					return true;
			case 1: return false;
				}
			}
		File sixbak = new File("06.p.bak");
		n =1;
		if (!(sixbak.exists())) {
			n = JOptionPane.showOptionDialog(parent,
				"A backup does not exist for Melty Blood Act Cadenza\nWould you like to create one?",
				"Backup",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[0]);
			switch (n) {
			case 0: backupMBAC();
					return true;
			case 1: return false;
			default: return false;
					}
			}
		return true;
		}
	
	
	/**
	 * Both streams are closed, also when the copy throws.
	 */
	void copy(File source, File target) throws IOException {
		try (InputStream in = new FileInputStream(source);
				OutputStream out = new FileOutputStream(target)) {
			Tools.copy(in, out);
		}
		}
	
	public boolean backupMBAC() {
		Object[] options = {
			"Yes","No","Cancel"
	};
	File dir = MeltyBloodCustomMusicTool.getMBACpath(false);
		
	// A null folder skips both copies and still returns true.
	if (dir != null) {
		String parent = dir.getAbsolutePath();
		String bgmpath = parent + System.getProperty("file.separator") + "06.p";
		String oggpath = parent + System.getProperty("file.separator") + "10.p";
		File six = new File(bgmpath);
		File ten = new File(oggpath);
		
		if (six.exists()) {
			File sixbak = new File("06.p.bak");
			// With no earlier backup n stays 0 and the copy runs without asking; if one exists,
			// Yes (0) overwrites, Cancel (2) returns before 10.p is handled, and No or closing
			// keeps the old backup and moves on.
			int n =0;
			if (sixbak.exists()) {
				// this.parent is the dialog owner here, since the local String parent hides the
				// field.
				n = JOptionPane.showOptionDialog(this.parent,
					"A backup already exists for Melty Blood Act Cadenza\nOverwrite?",
					"Overwrite",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[1]);
				}
			if (n==0) {
				try {
					copy(six,sixbak);
					} catch (IOException e) {e.printStackTrace(); return false;}
				}
			else if (n==2) {return false;}
			}
	
		if (ten.exists()) {
		File tenbak = new File("10.p.bak");
			int n=0;
		if (tenbak.exists()) {
			n = JOptionPane.showOptionDialog(this.parent,
				"A backup already exists for Melty Blood Act Cadenza\nOverwrite?",
				"Overwrite",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[1]);
			}
		if (n==0) {
			try {
				copy(ten,tenbak);
				}
				catch (IOException e) {e.printStackTrace(); return false;}
			}
		else if (n==2) {return false;}
		}
	}
	return true;
	}
	
	
	public boolean backupMBAA() {
		Object[] options = {
				"Yes","No","Cancel"
		};
		
		File dir = MeltyBloodCustomMusicTool.getMBCCpath();
		if (dir == null) {return true;}
	
		String parent = dir.getAbsolutePath();
		String bgmpath = parent + System.getProperty("file.separator") + "0001.p";
		File one = new File(bgmpath);
	
		if (one.exists()) {
			File onebak = new File("0001.p.bak");
			int n=0;
			if (onebak.exists()) {
				n = JOptionPane.showOptionDialog(this.parent,
					"A backup already exists for Melty Blood Actress Again: Current Code\nOverwrite?",
					"Overwrite",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[1]);
				}
			// There is no Cancel branch here: Cancel, No or closing the dialog all keep the
			// existing backup and still return true.
			if (n==0) {
				try {
					copy(one,onebak);
				} catch (IOException e) {e.printStackTrace(); return false;}
				}
			}
		return true;
	}
	
	
	public boolean restore() {
		// Targets come from the saved properties rather than from getMBACpath, so an unset or
		// missing folder skips that game.
		String path = MeltyBloodCustomMusicTool.properties.getProperty("MBAC");
		
		if (path != null) {
			File dir = new File(path);
			if (dir.exists()) {
				String parent = dir.getAbsolutePath();
				String bgmpath = parent + System.getProperty("file.separator") + "06.p";
				String oggpath = parent + System.getProperty("file.separator") + "10.p";
				File six = new File(bgmpath);
				File ten = new File(oggpath);
				File sixbak = new File("06.p.bak");
				if (sixbak.exists()) {
					try {
						// The first failed copy returns false and leaves the later backups
						// unrestored.
						copy(sixbak,six);
					} catch (IOException e) {e.printStackTrace(); return false;}
					}
				File tenbak = new File("10.p.bak");
				if (tenbak.exists()) {
					try {
						copy(tenbak,ten);
					} catch (IOException e) {e.printStackTrace(); return false;}
					}
				}
			}
		path = MeltyBloodCustomMusicTool.properties.getProperty("MBCC");
		if (path != null) {
			File dir = new File(path);
			if (dir.exists()) {
				String parent = dir.getAbsolutePath();
				String bgmpath = parent + System.getProperty("file.separator") + "0001.p";
				File one = new File(bgmpath);
				File onebak = new File("0001.p.bak");
				if (onebak.exists()) {
					try {
						copy(onebak,one);
					} catch (IOException e) {e.printStackTrace(); return false;}
					
					}
				}
			}
	return true;
	}
	
	
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// Results are ignored, so cancelling the MBAC overwrite does not stop the MBAA backup.
		if (command.equals("Backup All Files")) {
			backupMBAC();
			backupMBAA();
		} else if (command.equals("Restore Backups")) {
			restore();
		}
	}
}
