package org.pellebex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Finds what the program shows on the screen and presses its buttons, as a user would.
 */
public class Screen {

	public static Window waitFor(String text) throws Exception {
		// Gives up after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				// Only showing windows; closed ones can still be listed by getWindows.
				if (w.isShowing() && !all(w, text, Component.class).isEmpty()) {
					return w;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("nothing on the screen shows: " + text);
	}

	public static boolean shows(String text) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && !all(w, text, Component.class).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** Components of type in c whose text (or title) holds text; null text takes all. */
	public static <T> List<T> all(Component c, String text, Class<T> type) {
		List<T> found = new ArrayList<T>();
		String own = null;
		if (c instanceof JLabel) { own = ((JLabel) c).getText(); }
		if (c instanceof AbstractButton) { own = ((AbstractButton) c).getText(); }
		if (c instanceof JTextComponent) { own = ((JTextComponent) c).getText(); }
		// For windows the title counts as the text.
		if (c instanceof Dialog) { own = ((Dialog) c).getTitle(); }
		if (c instanceof Frame) { own = ((Frame) c).getTitle(); }
		// Substring match on the text.
		if (type.isInstance(c) && (text == null || (own != null && own.contains(text)))) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(all(child, text, type));
			}
		}
		return found;
	}

	public static <T> T one(Component c, String text, Class<T> type) {
		List<T> found = all(c, text, type);
		if (found.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + " " + text);
		}
		// The first match in depth-first order, the component itself before its children.
		return found.get(0);
	}

	/**
	 * Presses the button later on the event thread, so a modal dialog it opens does not block.
	 * It waits a moment first, as a person would: a dialog just shown still resets its answer.
	 */
	public static void click(Window w, String buttonText) throws Exception {
		final AbstractButton b = one(w, buttonText, AbstractButton.class);
		Thread.sleep(300);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { b.doClick(); }
		});
	}

	public static void onScreen(Runnable r) throws Exception {
		// Blocks until r has run; it cannot be called from the event thread itself.
		SwingUtilities.invokeAndWait(r);
	}

	public static void waitUntil(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Checked before the first sleep, so a condition that already holds costs no wait; an
		// exception from the check ends the wait.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}
}
