/*
 * A modal save form that collects a description, a compression choice and a file name, then writes
 * the project in two stages. On Save, buildLBS writes the project into a scratch file, and
 * ProgressWindow then moves that file to the chosen name under the project folder. After a
 * successful move, the saved file is loaded back and merged into the builder. Otherwise, a source
 * that has deltas is read again from its own file. Both buttons hide the dialog, and hiding it is
 * what lets the blocked showDialog call return.
 */
package custommusic.gui;

import custommusic.MeltyBloodCustomMusicTool;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import save.Builder;
import save.LBSFile;

public class SaveDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	JTextArea inputInfo;
	JCheckBox compress;
	JTextField fileInput;
	Builder builder;
	LBSFile source;
	boolean saveAll;
	
	SaveDialog(Window parent)
	{
		super(parent,"Save as...",Dialog.ModalityType.APPLICATION_MODAL);
		initGUI();
		this.setLocationRelativeTo(parent);
	}
	
	/**
	 * The modal setVisible call blocks until actionPerformed hides the dialog. The return value is
	 * whatever source holds at that point: the reloaded file after a successful save, a new
	 * LBSFile after a failed save from nothing, or the value left from before if Cancel was
	 * pressed.
	 */
	public LBSFile showDialog(Builder b, LBSFile lbs, boolean saveAll)
	{
		this.builder = b;
		if(lbs!=null)
		{
			this.source = lbs;
			this.inputInfo.setText(lbs.getInfo());
			this.fileInput.setText(lbs.getFilename());
			this.compress.setSelected(lbs.getCompressionFlag());
		}
		else
		{
			this.fileInput.setText("Untitled");
		}
		this.saveAll = saveAll;
		this.setVisible(true);
		return this.source;
	}
	
	void initGUI()
	{
		this.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		
		this.add(new JLabel("Information"),c);
		
		c.gridy = 1;
		this.inputInfo = new JTextArea(8,32);
		this.inputInfo.setLineWrap(true);
		this.inputInfo.setWrapStyleWord(true);
		this.add(this.inputInfo,c);
		
		c.gridy = 2;
		this.compress = new JCheckBox("Compress File?");
		this.add(this.compress,c);
		
		c.gridy = 3;
		c.gridwidth = 1;
		this.add(new JLabel("File Name"),c);
		c.gridx = 1;
		this.fileInput = new JTextField(20);
		this.add(this.fileInput,c);
		
		c.gridy = 4;
		c.gridx = 0;
		JButton save = new JButton("Save");
		save.addActionListener(this);
		this.add(save,c);
		c.gridx = 1;
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		this.add(cancel,c);
		this.pack();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String event = e.getActionCommand();
		if(event.equals("Save"))
		{
			File parentDir = MeltyBloodCustomMusicTool.getProjectpath();
			// The typed name is used untrimmed with ".lbs" appended, so project folder /p and name
			// "song" give /p/song.lbs.
			File newFile = new File(parentDir.getAbsolutePath() + System.getProperty("file.separator") + this.fileInput.getText() + ".lbs");
			// The name is relative, so the scratch file lands in the working directory, not the
			// project folder.
			File temp = new File("temp.out");
			if(this.source==null)
			{
				this.source=new LBSFile();
			}
			this.source.buildLBS(temp,builder,LBSFile.MBCC,this.compress.isSelected(),inputInfo.getText().trim(),saveAll);
			//run the progress bar
			ProgressWindow prog = ProgressWindow.getInstance();
			// ProgressWindow is modal, so this blocks until its Ok button is pressed. It returns
			// true only when the scratch file was renamed onto newFile.
			if (prog.showWindow(this.source, temp, newFile))
			{
				//load the new LBS	
				this.source = LBSFile.loadLBS(newFile);
				// The save released the old source, so the builder now reads the saved project
				builder.merge(this.source);
			}
			else if (this.source.getDeltas() != null)
			{
				// The save released the project this tab was opened from; read it again
				this.source.reload(new File(parentDir, this.source.getFilename() + ".lbs"));
			}
		}
		// Runs for both Save and Cancel.
		this.setVisible(false);
	}
}
