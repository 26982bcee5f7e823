/*
 * Lists the .lbs files in the project folder, with the selected project's info text beside the
 * list. Selecting a file loads it only long enough to read its info. Edit loads the selected
 * project and passes it to the main tool's addEditor. Deploy loads it, merges it into a builder
 * made from 0001.p.bak, builds to temp.out, and passes both files to ProgressWindow with the game
 * folder's 0001.p as the target. updateProjects must run before initGUI, because initGUI
 * configures the list that updateProjects creates.
 */
package custommusic.gui;

import custommusic.MeltyBloodCustomMusicTool;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import load.PLoader;
import load.PLoaderCC;

import save.Builder;
import save.BuilderCC;
import save.LBSFile;

//Lists the saved projects so they can be edited or deployed
public class Manager extends JPanel implements ActionListener, ListSelectionListener {
    
    private static final long serialVersionUID = 1L;
    JList projects;
    JTextArea description;
    
    /**
     * Set on list selection and released straight after its info is read. updateProjects resets it
     * to null.
     */
    LBSFile selectedFile;
    
    public Manager() {
        updateProjects();
        initGUI();
    }
    
    //Have some cleanup methods
    public void releaseFile() {
        if (selectedFile != null)
            selectedFile.release();
    }

    public void updateProjects() {
        //add a filenameFilter and update our projects list
        File projectfolder = MeltyBloodCustomMusicTool.getProjectpath();
        // No folder, or one that cannot be read, lists no projects.
        File[] files = (projectfolder == null) ? null : projectfolder.listFiles(new LBSFilter());
        // listFiles returns null for a missing or unreadable folder. An empty array then gives an
        // empty list.
        if (files == null) files = new File[0];
        // The first call creates the list and registers the listener. Later calls reuse the list,
        // clearing the selection before the data is swapped.
        if (projects == null) {
            projects =  new JList(files);
            projects.addListSelectionListener(this);
        } else {
            projects.clearSelection();
            projects.setListData(files);
        }
        selectedFile = null;
    }
    
    void initGUI() {
        //initialise the manager
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        description = new JTextArea();
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setPreferredSize(new Dimension(200, 135));
        description.setMaximumSize(new Dimension(200, 135));
        
        // Fixes the list at 180 pixels wide and 9 rows tall, so the scroll pane does not resize
        // with the file names.
        projects.setFixedCellWidth(180);
        projects.setVisibleRowCount(9);
        
        JButton deploy = new JButton("Deploy");
        deploy.addActionListener(this);
        JButton edit = new JButton("Edit");
        edit.addActionListener(this);
        
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridwidth = 1;
        add(new JScrollPane(projects), c);
        c.gridx = 1;
        c.gridheight = 2;
        c.gridwidth = 2;
        add(description, c);
        c.anchor = GridBagConstraints.EAST;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridy = 2;
        c.weightx = 2;
        add(edit, c);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 2;
        add(deploy, c);
    }
    
    
    private void deploy() {
        if (!projects.isSelectionEmpty()) {
            int modecheck;
            // Each deploy loads its own copy of the project and releases it on every path below,
            // including the early return.
            LBSFile lbs = LBSFile.loadLBS((File) projects.getSelectedValue());
            modecheck = lbs.getGameFlag();
            
            // Only MBCC projects are deployed. A project with any other game flag is loaded and
            // released with no other effect.
            if (modecheck == LBSFile.MBCC) {
            	File dir = MeltyBloodCustomMusicTool.getMBCCpath();

            	//stop here if no valid directory is set
				if (dir == null) {
					lbs.release();
					return;
				}

				File saveFile = new File(dir.getAbsolutePath()
						+ System.getProperty("file.separator") + "0001.p");

				// The build starts from the backup in the working directory, not from the game
				// folder's 0001.p that it will replace.
				File sourceFile = new File("0001.p.bak");
				File tempout = new File("temp.out");
				PLoader ploader = new PLoaderCC();
				Builder build = new BuilderCC(ploader, sourceFile);
                build.merge(lbs);
                //build first to save to a temporary file
                build.build(tempout);
                //ask the ProgressWindow to overwrite the real file!
                ProgressWindow.getInstance().showWindow(build, tempout, saveFile);
            }
            lbs.release();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String event = e.getActionCommand();
        if (event.equals("Deploy")) {
            deploy();
        } else
        if (event.equals("Edit")) {
            // With nothing selected, Edit does nothing.
            if (!projects.isSelectionEmpty())
                MeltyBloodCustomMusicTool.getInstance().addEditor(
                    LBSFile.loadLBS((File) projects.getSelectedValue()));
        }
    }

    @Override
    //implements ListSelectionListener
    public void valueChanged(ListSelectionEvent e) {
        // Ignores the intermediate events fired while a selection is still changing.
        if (!projects.getValueIsAdjusting()) {
            if (projects.isSelectionEmpty()) {
                if (selectedFile != null)
                    selectedFile.release();
                selectedFile = null;
                return;
            }
            // Only the info text is needed, so the file is released straight away, and
            // selectedFile still points at the released copy.
            selectedFile = LBSFile.loadLBS((File) projects.getSelectedValue());
            description.setText(selectedFile.getInfo());
            selectedFile.release();
        }
    }
}
