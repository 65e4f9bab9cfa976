/*
 * Checks that the Close button ends the whole program. A child JVM runs main, which starts the
 * daemon with its window and presses Close. The test then expects that JVM to exit on its own with
 * code 0 within 90 seconds, leaving one fresh info file in its folder.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void closeEndsTheProgram() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		Process host = new ProcessBuilder(java, "-Duser.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"),
			CloseTest.class.getName(), tmp.getRoot().getPath()).inheritIO().start();
		boolean ended = host.waitFor(90, TimeUnit.SECONDS);
		// Kills the child if it is still running after the timeout, so a hung run does not outlive
		// the test.
		host.destroyForcibly();
		assertTrue("still running", ended);
		assertEquals(0, host.exitValue());
		assertEquals(1, Infofiles.checkInfoFiles(tmp.getRoot().getPath(), "", 300).size());
	}

	/** The daemon with its window, closed by its Close button. */
	public static void main(String[] args) throws Exception {
		final Executor exe = new Executor(true, args[0]);
		new Thread(new Runnable() {
			public void run() { exe.start(true); }
		}).start();
		Window main = Screen.waitFor("Turn security on");
		Screen.waitUntil("Close enabled", () -> Screen.one(main, "Close", JButton.class).isEnabled());
		Screen.click(main, "Close");
	}
}
