/*
 * A panel for editing the music table of one archive. It loads either the game's 0001.p, its
 * 0001.p.bak backup or a given file through a PLoaderCC and BuilderCC pair, then parses bgm.txt
 * into a BgmParser and lists the entry titles. The parser is then registered with the builder as
 * the source of bgm.txt, so edits to an entry's comment, loop flag and loop point go into whatever
 * the builder produces. Selecting an entry copies its values into the controls, and text edits
 * write them back. The buttons preview the track through OggLoop, replace its audio with a chosen
 * .ogg file, or save the project through SaveDialog.
 */
package custommusic.gui;

import custommusic.MeltyBloodCustomMusicTool;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import load.BgmParser;
import load.PLoader;
import load.PLoaderCC;

import save.Backup;
import save.Builder;
import save.BuilderCC;
import save.LBSFile;

import util.Mode;

public class Editor extends JPanel implements ActionListener, ChangeListener, DocumentListener, ListSelectionListener {
    
    private static final long serialVersionUID = 1L;
    PLoader file1;
    PLoader file2;
    Builder build1;
    Builder build2;
    /**
     * initEditor overwrites this with the constructor's mode. Only MBCC creates a builder.
     */
    Mode editmode = Mode.MBCC; //CC only for now
    BgmParser bgm;
    
    JList fileList;
    JFormattedTextField looppoint;
    JTextArea comment;
    JCheckBox loop;
    
    JButton preview;
    JFileChooser fileChooser;
    //used to prevent updating for now
    boolean update = false;
    
    SaveDialog saveDialog;
    LBSFile source;
    boolean loaded = false;
    /**
     * Set only by the constructor that takes a file. It is passed to SaveDialog on every save.
     */
    boolean saveAll = false;
    
    public boolean isLoaded() {
        return loaded;
    }
    
    /**
     * Starts from the default archive with no project. If no MBCC directory is set, or the builder
     * does not load, the constructor returns early, the GUI is never built and isLoaded stays
     * false.
     */
    public Editor(Mode mode) {
        initEditor(mode, null);
        
        //null check needed to prevent nullpointers!
        if (build1 == null)
            return;
        
        if (!build1.isLoaded())
            return;
        
        initBGM();
        initGUI();
        loaded = true;
    }
    
    /**
     * Applies a saved project on top of the default archive through merge. The project is kept so
     * that getHeader returns its file name and later saves reuse it.
     */
    public Editor(Mode mode, LBSFile lbs) {
        initEditor(mode, null);
        if (build1 == null)
            return;
        if (!build1.isLoaded())
            return;
        build1.merge(lbs);
        source = lbs;
        initBGM();
        initGUI();
        loaded = true;
    }
    
    /**
     * Loads the given archive file instead of the default one. saveAll is set so that saving
     * passes true to SaveDialog.
     */
    public Editor(Mode mode, File f) {
        initEditor(mode, f);
        if (build1 == null)
            return;
        if (!build1.isLoaded())
            return;
        initBGM();
        initGUI();
        saveAll = true;
        loaded = true;
    }
    
    public String getHeader() {
        if (source == null) {
            return "Untitled";
        }
        return source.getFilename();
    }
    
    /**
     * If bgm.txt cannot be read, the error is only printed. The parser is still registered as its
     * source below.
     */
    private void initBGM() {        
        bgm = new BgmParser(editmode);
        
        try {
            bgm.readBgm(build1.getFileData("bgm.txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // From here on, the builder takes bgm.txt from the parser, so changes made in this panel
        // reach the built output.
        build1.changeSource("bgm.txt", bgm);
    }
    
    private void initEditor(Mode mode, File one) {
        // The panel has no parent yet during construction, so getTopLevelAncestor returns null and
        // the dialog gets no owner window.
        saveDialog = new SaveDialog((Window) getTopLevelAncestor());
        editmode = mode;
        switch(editmode) {
        case MBCC:
            file1 = new PLoaderCC();

            File dir = MeltyBloodCustomMusicTool.getMBCCpath();
             //stop here if no valid directory is set
            if (dir == null) return;
            
            // With no file given, 0001.p.bak in the working directory is used when Backup's check
            // returns true. Otherwise the path is dir/0001.p, for example /games/mb/0001.p.
            if (one == null) {
				if (Backup.getInstance(getRootPane()).
                		checkBackupMBAA())
                    one = new File("0001.p.bak"); 
                else one = new File(dir.getAbsolutePath()
                        + System.getProperty("file.separator")
                        + "0001.p");
            }            

            build1 = new BuilderCC(file1, one);
            break;
        // Other modes leave build1 null, which the constructors treat as not loaded.
        default:
            break;
        }
    }

    private void initGUI() {
        //parse the bgm to get our list entries
        fileList = new JList(bgm.getTitles());
        fileList.addListSelectionListener(this);
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // The field uses the default locale's number format, so valueChanged and updateAll format
        // and parse with that same format.
        looppoint = new JFormattedTextField(NumberFormat.getInstance());
        looppoint.setPreferredSize(new Dimension(50, 12));
        looppoint.getDocument().addDocumentListener(this);
        
        comment = new JTextArea(2, 15);
        comment.setLineWrap(true);
        comment.getDocument().addDocumentListener(this);
        
        loop = new JCheckBox("Loop", false);
        loop.addChangeListener(this);
        
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        // The list spans every row of column 0. Labels sit in column 1, the comment area spans
        // columns 2 and 3, the loop point field is in column 2, the Loop box is in column 3, and
        // the button panel is in row 3.
        c.gridheight = GridBagConstraints.REMAINDER;
        add(new JScrollPane(fileList), c);
        
        c.ipadx = 10;
        c.ipady = 10;
        c.gridx = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        add(new JLabel("Comment"), c);
        c.gridy = 1;
        add(new JLabel("Loop Point"), c);
        c.gridx = 3;
        add(loop, c);
        
        c.gridy = 0;
        c.gridwidth = 2;
        c.gridx = 2;
        c.anchor = GridBagConstraints.WEST;
        JScrollPane edit = new JScrollPane(comment);
        edit.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        add(edit, c);
        c.gridy = 1;
        c.gridwidth = 1;
        add(looppoint, c);
        
        JPanel buttons = new JPanel();
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.CENTER;
        add(buttons, c);
        
        // The label switches to "Stop" while a track plays. actionPerformed dispatches on this
        // text, since it is also the button's action command.
        preview = new JButton("Play");
        preview.addActionListener(this);
        buttons.add(preview);

        JButton change = new JButton("Change");
        change.addActionListener(this);
        buttons.add(change);
        
        JButton saveproject = new JButton("Save Project");
        saveproject.addActionListener(this);
        buttons.add(saveproject);
        
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(new OggFilter());
        
        setPlayText();
        c.gridx = 1;
        c.gridy = 2;
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        // Any model change fires this, including rollover and the setSelected call in
        // valueChanged. In those cases setLoop just stores the value the entry already has.
        if (fileList.isSelectionEmpty()) return;
        
        String name = (String) fileList.getSelectedValue();
        int index = bgm.getEntryIndex(name);
        bgm.setLoop(index, loop.isSelected());
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (fileList.isSelectionEmpty()) return;
        
        // setText on a text component fires document events that call updateAll. With update off,
        // loading the comment cannot write a half-loaded loop point back to the entry.
        update = false;
        
        String name = (String) fileList.getSelectedValue();
        int index = bgm.getEntryIndex(name);
        //force the editor to update
        comment.setText(bgm.getComment(index));
        // For example, a loop point of 12345.5 appears as "12,345.5" in an English locale, which
        // the parse in updateAll reads back as 12345.5.
        looppoint.setText(NumberFormat.getInstance().format(bgm.getLoopPoint(index)));
        loop.setSelected(bgm.isLoop(index));
        
        update = true;
    }
    
    void updateAll() {
        if (!update) return;
        
        //first get the entry saved
        String name = (String) fileList.getSelectedValue();
        int index = bgm.getEntryIndex(name);
        bgm.setComment(index, comment.getText());
        // A loop point that does not parse is skipped, keeping the last valid value. It is read
        // with the field's own format, so grouping and the locale's decimal separator count.
        if (looppoint.isEditValid()) {
            try {
                double d = NumberFormat.getInstance().parse(looppoint.getText()).doubleValue();
                bgm.setLoopPoint(index, d);
            } catch (Exception e) {
            }
        }
    }
        
    /**
     * Plain text documents do not fire attribute changes, so only inserts and removals need to
     * save.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateAll();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateAll();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        //command handling
        String event = e.getActionCommand();
        if (event.equals("Play")) {
            String name = (String) fileList.getSelectedValue();
            int index = bgm.getEntryIndex(name);
            // The whole track is held in memory as a byte array. OggLoop closes this stream when
            // playback is stopped.
            InputStream is = new ByteArrayInputStream(build1.getFileData(bgm.getBgmName(index)));

            OggLoop.getInstance().start(is, (float) bgm.getLoopPoint(index), loop.isSelected());
        } else
        if (event.equals("Stop")) {
            OggLoop.getInstance().stop();
        } else
        if (event.equals("Change")) {
            int result = fileChooser.showOpenDialog(getRootPane());
            if (result == JFileChooser.APPROVE_OPTION) {
                File f =fileChooser.getSelectedFile();
                String name = (String) fileList.getSelectedValue();
                int index = bgm.getEntryIndex(name);
                String file = bgm.getBgmName(index);
                // The chosen file replaces the selected entry's audio in the builder, under the
                // entry's archive file name.
                build1.changeSource(file, f);
            }
        } else
        if (event.equals("Save Project")) {
            // The returned project becomes this editor's source, so it is reused by the next save
            // and by getHeader. refreshTabs runs after every Save Project click.
            source = saveDialog.showDialog(build1, source, saveAll);
            MeltyBloodCustomMusicTool.getInstance().refreshTabs();
        }
        // Runs after every command, so the button label follows the player's state after Play or
        // Stop.
        setPlayText();
    }
    
    public void setPlayText() {
        preview.setText(OggLoop.getInstance().isPlaying() ?  "Stop" : "Play");
    }
}
