/*
 * Drives InputMethodHotKey through its main method, then checks its dialog and the preferences it
 * writes. main runs on a thread of its own, and the test waits until the modal dialog shows. Key
 * presses and button clicks are sent on the event dispatch thread, and the stored stroke is read
 * back from the program's preferences node. A security manager turns each System.exit into an
 * ExitException. That exception comes back through invokeAndWait or Method.invoke as the cause of
 * an InvocationTargetException, which exitStatus unwraps. Both preference roots point at
 * target/prefs, are cleared before each test, and every window is disposed after each test.
 */
package apple.awt;

import static java.awt.event.InputEvent.ALT_DOWN_MASK;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.META_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.VK_J;
import static java.awt.event.KeyEvent.VK_K;
import static java.awt.event.KeyEvent.VK_SHIFT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the program through main, catching each System.exit, with the preferences kept under target/prefs. */
class InputMethodHotKeyTest
{
    /**
     * Carries the status passed to System.exit, so a test can assert on it while the JVM keeps
     * running.
     */
    static class ExitException extends SecurityException
    {
        final int status;

        ExitException(int status) { this.status = status; }
    }

    /**
     * Lets exitStatus take lambdas that throw checked exceptions, such as invokeAndWait and
     * Method.invoke.
     */
    interface Action { void run() throws Exception; }

    /**
     * These properties only take effect if they are set before any Preferences root is first used,
     * so this runs once before all tests.
     */
    @BeforeAll
    static void catchExitAndMovePreferences() throws Exception
    {
        // Creates target/prefs/.systemPrefs and keeps its parent, so both the user and the system
        // root resolve under target/prefs.
        Path prefs = Files.createDirectories(Path.of("target", "prefs", ".systemPrefs")).getParent();
        System.setProperty("java.util.prefs.userRoot", prefs.toString());
        System.setProperty("java.util.prefs.systemRoot", prefs.toString());
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so exiting is the only thing the manager intercepts.
            @Override public void checkPermission(Permission permission) { }
            // Throwing here stops System.exit on the calling thread. On the event dispatch thread
            // it reaches the test wrapped by invokeAndWait.
            @Override public void checkExit(int status) { throw new ExitException(status); }
        });
    }

    @AfterAll
    static void releaseExit() { System.setSecurityManager(null); }

    @BeforeEach
    void clearStoredKeys() throws Exception
    {
        // Clears both roots, so a stroke stored by one test cannot show up in the next.
        node(Preferences.userRoot()).clear();
        node(Preferences.systemRoot()).clear();
    }

    @AfterEach
    void closeDialogs()
    {
        // Tests that never click OK or Cancel leave their dialog open. Disposing it keeps start
        // from returning that old dialog.
        for (Window window : Window.getWindows())
            window.dispose();
    }

    @Test
    void startShowsTitleDescriptionAndNoneWhenNothingIsStored() throws Exception
    {
        InputMethodHotKey dialog = start();
        assertEquals("Input Method Hot Key", dialog.getTitle());
        // Reaches the description as the first child of the content pane's first child, so this
        // breaks if the layout nesting changes.
        JTextArea description = (JTextArea) ((Container) dialog.getContentPane().getComponent(0)).getComponent(0);
        assertTrue(description.getText().startsWith("Press the key combination"));
        assertEquals("None", dialog.currentLabel.getText());
        assertFalse(dialog.removeButton.isEnabled());
    }

    @Test
    void systemOptionReadsAndWritesTheSystemRoot() throws Exception
    {
        store(Preferences.systemRoot(), KeyStroke.getKeyStroke(VK_J, CTRL_DOWN_MASK));
        InputMethodHotKey dialog = start("-system");
        assertEquals("Input Method Hot Key - System", dialog.getTitle());
        assertEquals("⌃J", dialog.currentLabel.getText());
        assertTrue(dialog.removeButton.isEnabled());
        // Records Alt+K over the stored Ctrl+J, so the assertions below show that the new stroke
        // replaced the old one.
        press(dialog, VK_K, ALT_DOWN_MASK);
        // The click runs on the event dispatch thread, and the exit it triggers is thrown there.
        assertEquals(0, exitStatus(() -> onEdt(dialog.okButton::doClick)));
        assertEquals(KeyStroke.getKeyStroke(VK_K, ALT_DOWN_MASK), stored(Preferences.systemRoot()));
        assertNull(stored(Preferences.userRoot()));
    }

    @Test
    void otherArgumentsSelectTheUserRoot() throws Exception
    {
        store(Preferences.userRoot(), KeyStroke.getKeyStroke(VK_J, CTRL_DOWN_MASK));
        // With two arguments the list is no longer exactly "-system", so the user root is read and
        // the title has no suffix.
        InputMethodHotKey dialog = start("-system", "more");
        assertEquals("Input Method Hot Key", dialog.getTitle());
        assertEquals("⌃J", dialog.currentLabel.getText());
    }

    @Test
    void recordShowsTheModifierSignsInOrderThenTheKey() throws Exception
    {
        InputMethodHotKey dialog = start();
        press(dialog, VK_K, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
        assertEquals("⌃⇧K", dialog.currentLabel.getText());
        // A bare modifier key leaves the recorded stroke unchanged.
        press(dialog, VK_SHIFT, SHIFT_DOWN_MASK);
        assertEquals("⌃⇧K", dialog.currentLabel.getText());
        // The masks are given in a scrambled order, but the label still reads control, option,
        // shift, command, then the key.
        press(dialog, VK_J, META_DOWN_MASK | SHIFT_DOWN_MASK | ALT_DOWN_MASK | CTRL_DOWN_MASK);
        assertEquals("⌃⌥⇧⌘J", dialog.currentLabel.getText());
    }

    @Test
    void okStoresTheRecordedStrokeAndExitsWithZero() throws Exception
    {
        InputMethodHotKey dialog = start();
        press(dialog, VK_K, CTRL_DOWN_MASK | META_DOWN_MASK);
        assertEquals(0, exitStatus(() -> onEdt(dialog.okButton::doClick)));
        assertEquals(KeyStroke.getKeyStroke(VK_K, CTRL_DOWN_MASK | META_DOWN_MASK), stored(Preferences.userRoot()));
    }

    @Test
    void removeShowsNoneAndOkRemovesBothEntries() throws Exception
    {
        store(Preferences.userRoot(), KeyStroke.getKeyStroke(VK_K, CTRL_DOWN_MASK));
        InputMethodHotKey dialog = start();
        onEdt(dialog.removeButton::doClick);
        assertEquals("None", dialog.currentLabel.getText());
        assertFalse(dialog.removeButton.isEnabled());
        assertEquals(0, exitStatus(() -> onEdt(dialog.okButton::doClick)));
        // Zero keys means both the key code and the modifiers entries were removed, not just set
        // to zero.
        assertEquals(0, node(Preferences.userRoot()).keys().length);
    }

    @Test
    void cancelAndClosingTheWindowExitWithZeroAndKeepTheStoredKey() throws Exception
    {
        KeyStroke ctrlK = KeyStroke.getKeyStroke(VK_K, CTRL_DOWN_MASK);
        store(Preferences.userRoot(), ctrlK);
        InputMethodHotKey cancelled = start();
        press(cancelled, VK_J, ALT_DOWN_MASK);
        assertEquals(0, exitStatus(() -> onEdt(cancelled.cancelButton::doClick)));
        InputMethodHotKey closed = start();
        press(closed, VK_J, ALT_DOWN_MASK);
        // Dispatches WINDOW_CLOSING directly, the same path as the window's close button.
        assertEquals(0, exitStatus(() -> onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)))));
        // Neither the cancelled nor the closed dialog saved its Alt+J.
        assertEquals(ctrlK, stored(Preferences.userRoot()));
    }

    @Test
    void missingStringsFilePrintsTheErrorAndExitsWithOne() throws Exception
    {
        URL classes = InputMethodHotKey.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform parent cannot see the test classes, so this loader defines
        // InputMethodHotKey afresh, and its getResource hides every .properties file.
        ClassLoader withoutStrings = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader()) {
            @Override public URL getResource(String name) {
                return name.endsWith(".properties") ? null : super.getResource(name);
            }
        };
        Method main = withoutStrings.loadClass(InputMethodHotKey.class.getName()).getMethod("main", String[].class);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Autoflush makes sure the printed error reaches the buffer before it is checked.
        System.setErr(new PrintStream(err, true));
        try {
            // The cast to Object passes the empty array as main's single argument instead of as
            // the varargs list.
            assertEquals(1, exitStatus(() -> main.invoke(null, (Object) new String[0])));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("FileNotFoundException: InputMethodHotKey.properties"));
    }

    /** Runs main on a thread of its own, as the modal dialog blocks it, and returns the dialog once it shows. */
    static InputMethodHotKey start(String... args) throws Exception
    {
        // Only the new dialog's key event dispatcher is to see the key presses.
        KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
        new Thread(() -> InputMethodHotKey.main(args)).start();
        // Polls 200 times at 50 ms, giving up after about ten seconds.
        for (int tries = 0; tries < 200; tries++) {
            for (Window window : Window.getWindows())
                if (window instanceof InputMethodHotKey && window.isShowing())
                    return (InputMethodHotKey) window;
            Thread.sleep(50);
        }
        throw new AssertionError("the dialog did not open");
    }

    static void press(InputMethodHotKey dialog, int keyCode, int modifiers) throws Exception
    {
        // Only the key code and modifiers matter to a KEY_PRESSED event, so no character is given.
        onEdt(() -> dialog.dispatchEvent(new KeyEvent(dialog, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                                      modifiers, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    /**
     * invokeAndWait wraps whatever the runnable throws, including ExitException, in an
     * InvocationTargetException.
     */
    static void onEdt(Runnable runnable) throws Exception { SwingUtilities.invokeAndWait(runnable); }

    /**
     * Returns the exit status when the action's wrapped cause is an ExitException. It rethrows any
     * other wrapped failure and fails if the action returns normally.
     */
    static int exitStatus(Action action) throws Exception
    {
        try {
            action.run();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof ExitException)
                return ((ExitException) e.getCause()).status;
            throw e;
        }
        throw new AssertionError("the program did not exit");
    }

    /**
     * Uses the program's own node path, so the test reads and writes the same entries as the
     * dialog.
     */
    static Preferences node(Preferences root) { return root.node(InputMethodHotKey.nodePath); }

    static void store(Preferences root, KeyStroke hotKey)
    {
        // Stores the stroke as two separate ints, the same form the program reads.
        node(root).putInt(InputMethodHotKey.keyCodeName, hotKey.getKeyCode());
        node(root).putInt(InputMethodHotKey.modifiersName, hotKey.getModifiers());
    }

    static KeyStroke stored(Preferences root)
    {
        // A missing key code defaults to 0, which is treated as no stored stroke. For example,
        // after the remove test's OK, this returns null.
        int keyCode = node(root).getInt(InputMethodHotKey.keyCodeName, 0);
        return keyCode == 0 ? null : KeyStroke.getKeyStroke(keyCode, node(root).getInt(InputMethodHotKey.modifiersName, 0));
    }
}
