/*
 * A modal Swing dialog shows, captures, clears and saves one keystroke kept in the Java
 * Preferences node for input-method selection, in either the user or the system preference tree.
 * main loads a properties resource bundle, exits with status 1 if that fails, then builds the
 * dialog. The constructor reads the stored key into hotKey, keeps a copy in originalHotKey, and
 * installs a key dispatcher that replaces hotKey on each non-modifier key press;
 * updateUIComponents redraws the label from hotKey after every change. OK writes only when hotKey
 * differs from the copy, and closing the window, OK and Cancel each end the process.
 */
package apple.awt;

import com.apple.eio.FileManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class InputMethodHotKey extends JDialog implements ActionListener
{
    JLabel currentLabel;
    JButton okButton;
    JButton cancelButton;
    JButton removeButton;
	
    /**
     * Picks Preferences.systemRoot instead of userRoot in both reading and writing, and adds the
     * system suffix to the title.
     */
    boolean isSystem;
    
    /**
     * A key code of 0 in hotKey means no hot key is set; originalHotKey keeps the value read at
     * startup so OK can skip an unchanged write.
     */
    KeyStroke hotKey;
    KeyStroke originalHotKey;
	
    /**
     * The key code and modifiers are stored as two separate int entries under this node.
     */
    static final String nodePath = "/java/awt/im/selectionKey";
    static final String keyCodeName = "keyCode";
    static final String modifiersName = "modifiers";

    /**
     * Keys looked up in rb for the dialog's localized texts.
     */
    static final String titleKey            = "Title";
    static final String systemKey           = "System";
    static final String currentKey          = "Current";
    static final String descriptionKey      = "Description";    
    static final String descriptionBoxKey   = "DescriptionBox";    
    
    static final String removeKey           = "Remove";
    static final String noneKey             = "None";


    // Custom KeyEventDispatcher
    class SneakKeyEvents implements KeyEventDispatcher 
    {
        /**
         * Returning true for every event tells the KeyboardFocusManager to do nothing further, so
         * no component in the dialog receives key events while it is registered.
         */
        public boolean dispatchKeyEvent(KeyEvent e) 
        {
            int keyID = e.getID();

            if (keyID == KeyEvent.KEY_PRESSED) 
            {
                // Holding Shift and pressing A first yields a Shift press, which is skipped, then
                // an A press whose modifiers include shift, giving the stroke shift A.
                int keyCode = e.getKeyCode();
                // Modifier keys alone do not make a hot key
                if ((keyCode == KeyEvent.VK_ALT)
	                || (keyCode == KeyEvent.VK_CONTROL)
	                || (keyCode == KeyEvent.VK_SHIFT)
	                || (keyCode == KeyEvent.VK_META) )
                    return true;

                hotKey = KeyStroke.getKeyStrokeForEvent(e);
                updateUIComponents();
            } //if
            return true;
        }
    } //SneakKeyEvents
	
	
    InputMethodHotKey(boolean system) {
        // No owner frame and modal; the title depends on rb, so main must load rb before
        // construction.
        super((Frame)null, rb.getString(titleKey) + (system ? (" - " + rb.getString(systemKey)) : ""), true);
        isSystem = system;
        // Must be set before updateUIComponents first runs, since it is the label text for an
        // empty key.
        none = rb.getString(noneKey);
        
        addWindowListener(
	    new WindowAdapter() {
               public void windowClosing(WindowEvent e) {
                // Closing the window ends the process without saving.
                System.exit(0);
                }
            } //WindowAdapter
        ); //addWindowListener

        currentLabel = new JLabel();
        currentLabel.setHorizontalAlignment(SwingConstants.CENTER);
        currentLabel.setBorder(new TitledBorder(rb.getString(currentKey)));

        String okay = UIManager.getString("OptionPane.okButtonText");
        String cancel = UIManager.getString("OptionPane.cancelButtonText");

        okButton = new JButton(okay);
        okButton.setActionCommand("OKAY");
        okButton.addActionListener(this);

        cancelButton = new JButton(cancel);
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(this);

        removeButton = new JButton(rb.getString(removeKey));
        removeButton.setActionCommand("REMOVE");
        removeButton.addActionListener(this);

        
        JTextArea description = new JTextArea(rb.getString(descriptionKey));
        description.setBorder(new TitledBorder(rb.getString(descriptionBoxKey)));
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setOpaque(false);

        // Panels  		    	
    	JPanel currentPanel = new JPanel(false);
    	JPanel contentPanel = new JPanel(false);
    	JPanel buttonPanel = new JPanel(false);


    	// Layout
        currentPanel.setLayout(new GridLayout(1,1));
        currentPanel.add(currentLabel);

    	contentPanel.setLayout(new GridLayout(2,1));

    	contentPanel.add(description);

		contentPanel.add(currentPanel);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));    
        
		buttonPanel.add(removeButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(okButton);
        

        // Content pane
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        container.add(contentPanel, BorderLayout.CENTER);
        container.add(buttonPanel, BorderLayout.SOUTH);



        
        // Initialize
        readSelectionKey();
        // readSelectionKey must run first: hotKey is still null before it, and updateUIComponents
        // would fail on it.
        originalHotKey = hotKey;
        updateUIComponents();

        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher(new SneakKeyEvents());


        // Present ourselves
        setSize(400, 300);
        setResizable(false);
        setLocationRelativeTo(null);   // center window on screen

        setVisible(true);  // show it
    } //Constructor
    
    public void actionPerformed(ActionEvent event) 
    {
        if (event.getActionCommand().equals("REMOVE"))
        {
        	// Clears only the edited value; nothing is written until OK, and the early return
        	// keeps the dialog open.
        	hotKey = KeyStroke.getKeyStroke(0, 0);
			updateUIComponents();	
			return;
        }
        else if (event.getActionCommand().equals("OKAY") && !hotKey.equals(originalHotKey))
        {
        	writeSelectionKey();
        } //if
        // Cancel reaches here directly, so it discards the edited key.
        this.hide();
        System.exit(0);
    } //actionPerformed

    
    void readSelectionKey() 
    {
        AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    Preferences p;
                    if (isSystem) {
                        p = Preferences.systemRoot();
                    } else {
                        p = Preferences.userRoot();
                    }
                    Preferences node = p.node(nodePath);
                    // Missing entries read as 0; modifiers are read only with a real key code, so
                    // a leftover modifiers entry alone still gives the empty stroke (0, 0).
                    int keyCode =  node.getInt(keyCodeName, 0);
                    int modifiers = 0;
                    if( keyCode != 0 )
	                    modifiers = node.getInt(modifiersName, 0);
                    // The result is passed back through the field hotKey; the action itself
                    // returns null.
                    hotKey = KeyStroke.getKeyStroke(keyCode, modifiers);

                    return null;
                } //run
            } //PrivilegedAction
        ); //AccessController
    } //readSelectionKey

    void writeSelectionKey() 
    {
        AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    Preferences p;
                    if (isSystem) 
                    {
                        p = Preferences.systemRoot();
                    } 
                    else 
                    {
                        p = Preferences.userRoot();
                    }
                    Preferences node = p.node(nodePath);
	                int keyCode = hotKey.getKeyCode();
    	            int modifiers = hotKey.getModifiers();
    	            // An empty key deletes both entries instead of storing zeros; the next read
    	            // still sees 0 through the getInt default.
    	            if( keyCode == 0 )
    	            {
			            node.remove(keyCodeName);
        	    	    node.remove(modifiersName);
            	    	return null;
    	    	    }

                    node.putInt(keyCodeName, keyCode);
                    node.putInt(modifiersName, modifiers);

                    return null;
                } //run

            } //PrivilegedAction

        ); //AccessController
    } //writeSelectionKey

    void updateUIComponents() 
    {
	    int keyCode = hotKey.getKeyCode();
	    int modifiers = hotKey.getModifiers();
	    String currentString = "";
	    // Nothing to remove when the key is empty, so Remove is disabled.
	    if( keyCode == 0 )
	    {
	    	currentString = none;
	    	removeButton.setEnabled(false);
	    }
	    else
	    {
	    	// Symbols are added in the order control, option, shift, command.
	    	if ((modifiers & KeyEvent.CTRL_MASK) != 0) currentString += "\u2303";
	    	if ((modifiers & KeyEvent.ALT_MASK) != 0) currentString += "\u2325";
	    	if ((modifiers & KeyEvent.SHIFT_MASK) != 0) currentString += "\u21E7";
	    	if ((modifiers & KeyEvent.META_MASK) != 0) currentString += "\u2318";

	    	// The key name follows the modifier symbols, so control plus shift plus K shows the
	    	// control and shift symbols and then K.
	    	currentString += KeyEvent.getKeyText(hotKey.getKeyCode()); 
	    	removeButton.setEnabled(true);
	    } // if

        currentLabel.setText(currentString);
    } //updateUIComponents

    public static void main(String[] args) 
    {
	    File propsFile = null;

        try {
            // If the lookup fails, propsFile stays null, the next try fails too, and rb remains
            // null.
            String propsFilePath = FileManager.getResource("InputMethodHotKey.properties");

            propsFile = new File(propsFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        InputStream propsStream = null;
        try {
			propsStream = new FileInputStream( propsFile );
			propsStream = new BufferedInputStream( propsStream ); 
			rb = new PropertyResourceBundle( propsStream );
			
        } 
        catch (Exception e) {
            e.printStackTrace(); 
        } 
        finally {
            // Runs whether or not the bundle loaded, so an opened stream is closed in both cases.
            try {
                if( propsStream != null )
					propsStream.close();
	    		propsStream = null;
            } 
            catch (Exception ex) {
				ex.printStackTrace();
            }
        }
        // The constructor reads every label from rb, so the program stops with status 1 rather
        // than start without it.
        if(rb == null)
			System.exit(1);

        // Only a single argument equal to -system edits the system tree; any other arguments edit
        // the user tree.
        new InputMethodHotKey(args.length == 1 && args[0].equals("-system"));

    } //main

    /**
     * Static and set once by main before the dialog is built.
     */
    static ResourceBundle rb = null;
    // Strings to be set in constructor
    String none;    
}// class InputMethodHotKey
