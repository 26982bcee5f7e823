package custommusic.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Editor tab header: the tab's title, read from the pane so a renamed tab shows its new title,
 * and a small button that closes the tab.
 */
public class ButtonTabComponent extends JPanel implements ActionListener, PropertyChangeListener {
    
    private static final long serialVersionUID = 1L;
    JTabbedPane pane;
    
    public ButtonTabComponent(JTabbedPane pane) {
        // Zero gaps keep the title and the button flush; the label's 4-pixel right border is the
        // only space between them.
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.pane = pane;
        setOpaque(false);
        
        JLabel title = new JLabel() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public String getText() {
                // The index is looked up on every call because opening or closing other tabs
                // shifts it. It is -1 while this header is not in the pane.
                int index = pane.indexOfTabComponent(ButtonTabComponent.this);
                return (index == -1) ? "" : pane.getTitleAt(index);
            }
        };
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        add(title);
        
        JButton close = new JButton("x");
        // With the border removed and the content area not filled, this size alone sets the
        // button's footprint.
        close.setPreferredSize(new Dimension(14, 14));
        close.setBorder(BorderFactory.createEmptyBorder());
        close.setContentAreaFilled(false);
        // Not focusable, so a click leaves keyboard focus where it was.
        close.setFocusable(false);
        close.addActionListener(this);
        add(close);
        // setTitleAt reports the renamed tab under this property
        pane.addPropertyChangeListener("indexForTitle", this);
    }
    
    /**
     * A renamed tab needs its header laid out again to fit the new title.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        revalidate();
    }
    
    /**
     * Removes the tab this header belongs to; the pane then selects another tab.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        int index = pane.indexOfTabComponent(this);
        if (index != -1)
            pane.remove(index);
        // Unregistered even when the tab was already gone; otherwise the pane keeps a reference to
        // this header and revalidates it on every rename.
        pane.removePropertyChangeListener("indexForTitle", this);
    }
}
