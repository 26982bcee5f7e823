/*
 * A modal dialog that edits three paths kept in the application's shared properties under the keys
 * MBAC, MBCC and project. Only one dialog is ever created. The fields are filled from those
 * properties when the dialog is built, with defaults of "./" and "./Projects/". Any event with the
 * command "Set Directories" shows the dialog, and any other command, such as the Ok button's,
 * writes all three fields back and hides it.
 */
package custommusic.gui;

import custommusic.MeltyBloodCustomMusicTool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Directories extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Created on the first getInstance call and reused after that, so the owner frame and position
     * come from whichever component was passed first.
     */
    private static Directories dialog; 
    JTextField MBACpath;
    JTextField MBCCpath;
    JTextField Projectpath;
    
    public static Directories getInstance(Component component) {
        if (dialog == null) {
            Frame frame = JOptionPane.getFrameForComponent(component);
            dialog = new Directories(frame, component);
        }
        return dialog;
    }
    
    public Directories(Frame frame, Component locationComp) {
        super(frame, "Set Directory Locations", true);
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        // The values are read only once, here. Later changes to the properties do not reach the
        // fields, because getInstance never rebuilds the dialog.
        Properties p = MeltyBloodCustomMusicTool.properties;
        
        MBACpath = new JTextField();
        MBCCpath = new JTextField();
        Projectpath = new JTextField();
        //set the sizes
        MBACpath.setPreferredSize(new Dimension(150, 24));
        MBCCpath.setPreferredSize(new Dimension(150, 24));
        Projectpath.setPreferredSize(new Dimension(150, 24));

        //apply the paths
        MBACpath.setText(p.getProperty("MBAC", "./"));
        MBCCpath.setText(p.getProperty("MBCC", "./"));
        Projectpath.setText(p.getProperty("project", "./Projects/"));
        MBACpath.setMinimumSize(new Dimension(150, 24));
        MBCCpath.setMinimumSize(new Dimension(150, 24));
        // The Act Cadenza path is shown but cannot be edited. Ok still writes its current text
        // back under MBAC.
        MBACpath.setEnabled(false);
        Projectpath.setMinimumSize(new Dimension(150, 24));
        
        setSize(300, 150);

        // Column 0 holds the right-aligned labels in rows 0 to 2 and column 1 holds the fields
        // beside them. Row 3 holds the Ok button, spanning both columns.
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = 0;
        c.ipadx = 20;
        add(new JLabel("Act Cadenza"), c);
        c.gridy = 1;
        add(new JLabel("Current Code"), c);
        c.gridy = 2;
        add(new JLabel("Project Path"), c);
        
        c.gridy = 0;
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        add(MBACpath, c);
        c.gridy++;
        add(MBCCpath, c);
        c.gridy++;
        add(Projectpath, c);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.CENTER;
        JButton ok = new JButton("Ok");
        ok.setMaximumSize(new Dimension(50, 30));
        ok.addActionListener(this);
        add(ok, c);
        
        setLocationRelativeTo(locationComp);
    }
    
    public void actionPerformed(ActionEvent e) {
        // A JButton's default action command is its text, so the Ok button sends "Ok" and takes
        // the save branch.
        if (e.getActionCommand().equals("Set Directories")) {
            //show the dialog
            dialog.setVisible(true);
        } else {
            //save the settings
            Properties p = MeltyBloodCustomMusicTool.properties;
            // Only the in-memory properties change here. This class never writes them to disk.
            p.setProperty("MBAC", MBACpath.getText());
            p.setProperty("MBCC", MBCCpath.getText());
            p.setProperty("project", Projectpath.getText());
            
            dialog.setVisible(false);
        }
    }
}
