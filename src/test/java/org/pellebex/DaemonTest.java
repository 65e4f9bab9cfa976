/*
 * Starts one daemon with its window for the whole class, in a temporary shared folder and home,
 * and drives it through the screen as a user would. Jobs are written with submit, and the tests
 * wait on windows, .run statuses and output files. All tests share this daemon and folder, so each
 * dismisses the notices it causes; one left open would be found by a later waitFor or shows. A
 * fake $BROWSER script appends each argument it gets to a .seen file beside it, which the tests
 * read to see what the desktop opener was asked to open.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One host daemon with its main window, in a folder of its own, used as a person would.
 */
public class DaemonTest {

	static File dir;
	static File home;
	static File seen;

	@BeforeClass
	public static void startDaemon() throws Exception {
		dir = Files.createTempDirectory("shared").toFile();
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		// the desktop's opener hands what it opens to $BROWSER, set for the tests
		File browser = new File(System.getenv("BROWSER"));
		// The script writes to $0.seen, its own path plus .seen, so this is the file it fills.
		seen = new File(browser.getPath() + ".seen");
		// Deleted first so that a line from an earlier run cannot satisfy the waits.
		seen.delete();
		write(browser, "#!/bin/sh\necho \"$1\" >> \"$0.seen\"\n");
		browser.setExecutable(true);
		final Executor exe = new Executor(true, dir.getPath());
		Thread daemon = new Thread(new Runnable() {
			public void run() { exe.start(true); }
		});
		daemon.setDaemon(true);
		daemon.start();
		// The daemon's id is its info file's name; until it ends in .info, info() has no file to
		// read.
		Screen.waitUntil("the info file", () -> Executor.getId().endsWith(".info"));
		// said once, when the number of hosts changes
		String cores = info().getProperty("cores");
		Screen.waitFor("1 hosts and " + cores + " cores available.");
	}

	static Properties info() {
		return StaticTools.getPropertiesFromFile(new File(dir, Executor.getId()).getPath());
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes());
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	/**
	 * The job id is the second space-separated word of the message writeJobDescription returns; it
	 * names the job's .jd, .run and .stdout files.
	 */
	static String submit(File job, String args) {
		HashMap infos = Infofiles.checkInfoFiles(dir.getPath(), "", 300);
		String said = new jobDescription(dir.getPath()).writeJobDescription(job, null, null, infos, args, "");
		return said.split(" ")[1];
	}

	static void waitForStatus(String id, int status) throws Exception {
		Screen.waitUntil(id + " status " + status,
			() -> new Task(new File(dir, id + ".run").getPath()).getStatus() == status);
	}

	@Test
	public void daemonAdvertisesItselfAndShowsTheHosts() throws Exception {
		Properties info = info();
		String[] keys = {"timestamp", "tasks", "os", "cores", "mhz", "mmem", "diskfree", "name", "user", "signers"};
		for (String key : keys) {
			assertTrue(key, info.getProperty(key).length() > 0);
		}
		assertEquals("*", info.getProperty("signers"));
		// The .sh entry is the program name followed by an absolute path to it, for example bash
		// /usr/bin/bash.
		assertTrue(info.getProperty(".sh"), info.getProperty(".sh").matches("bash /\\S*/bash"));
		Window main = Screen.waitFor("Turn security on");
		// Submit may still be disabled when the window first shows, so it is waited for before the
		// other three buttons are checked.
		Screen.waitUntil("enabled buttons", () -> Screen.one(main, "Submit", JButton.class).isEnabled());
		for (String b : new String[]{"See hosts", "Turn security on", "Close"}) {
			assertTrue(b, Screen.one(main, b, JButton.class).isEnabled());
		}
	}

	@Test
	public void elfBinaryRunsWithItsArguments() throws Exception {
		File elf = new File(dir, "myecho");
		Files.copy(Paths.get("/bin/echo"), elf.toPath());
		String id = submit(elf, "hello world");
		waitForStatus(id, Task.DONE);
		assertEquals("hello world\n", read(id + ".stdout"));
		assertEquals(0, new Task(new File(dir, id + ".run").getPath()).getExitCode());
		// Cancel only dismisses the notice; OK also has the folder opened, as the next test shows.
		Screen.click(Screen.waitFor("Task finished, code: 0."), "Cancel");
	}

	@Test
	public void finishNoticeShowsStderrOpensTheFolderOnce() throws Exception {
		File job = new File(dir, "fails.sh");
		write(job, "echo out\necho trouble >&2\nexit 3\n");
		String id = submit(job, "");
		Window notice = Screen.waitFor("Task finished, code: 3.");
		assertTrue(Screen.shows("Stderr starts with trouble"));
		Screen.click(notice, "OK");
		// After OK, the shared folder's path reaches the fake browser, and the job's status then
		// becomes NOTIFIED.
		Screen.waitUntil("the folder opened", () -> seen.exists() && Files.readAllLines(seen.toPath()).contains(dir.getPath()));
		waitForStatus(id, Task.NOTIFIED);
		// Six quiet seconds show that the finish notice is not shown a second time.
		Thread.sleep(6000);
		assertFalse(Screen.shows("Task finished"));
	}

	@Test
	public void askGoesToTheSubmitterAndTheAnswerToTheJob() throws Exception {
		File job = new File(dir, "ask.sh");
		// The script prints an ASK line, reads the answer from its input and echoes it back in a
		// TELL line.
		write(job, "echo \"ASK what is your name?\"\nread name\necho \"TELL got [$name]\"\n");
		String id = submit(job, "");
		Window ask = Screen.waitFor("ASK what is your name?");
		Screen.onScreen(() -> Screen.one(ask, null, JTextField.class).setText("Bob"));
		Screen.click(ask, "OK");
		Window notice = Screen.waitFor("Task finished, code: 0.");
		assertTrue(Screen.shows("TELL got [Bob]"));
		assertTrue(read(id + ".stdout").endsWith("\nTELL got [Bob]\n"));
		// After the job ends, openFiles must find nothing still holding the job's .to file.
		assertEquals(0, TaskExecutionTest.openFiles(new File(dir, id + ".to").getPath()));
		Screen.click(notice, "Cancel");
	}

	@Test
	public void submitWindowTakesAZippedScript() throws Exception {
		// The files come from a folder outside the shared one, so an accepted file has to be
		// copied in, and a refused one must not appear there.
		File elsewhere = Files.createTempDirectory("pick").toFile();
		File txt = new File(elsewhere, "report.txt");
		write(txt, "not a program\n");
		File zip = new File(elsewhere, "calc.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("calc.sh"));
		zos.write("echo calc $1\n".getBytes());
		zos.close();

		Window main = Screen.waitFor("Turn security");
		Screen.click(main, "Submit");
		Window form = Screen.waitFor("a script with a supported type:");
		assertTrue(Screen.shows(".sh"));
		pick(form, "File #1", txt);
		Screen.click(Screen.waitFor("Sorry, unsupported extension."), "OK");
		assertFalse(new File(dir, "report.txt").exists());
		pick(form, "File #1", zip);
		Screen.waitUntil("the zip copied", () -> new File(dir, "calc.zip").exists());
		Screen.onScreen(() -> Screen.one(form, null, JTextField.class).setText("7"));
		Screen.waitUntil("Submit enabled", () -> Screen.all(form, "Submit", JButton.class).get(0).isEnabled());
		Screen.click(form, "Submit");
		Window said = Screen.waitFor(" submitted.");
		String id = Screen.one(said, " submitted.", javax.swing.JLabel.class).getText().split(" ")[1];
		Screen.click(said, "OK");

		Properties jd = StaticTools.getPropertiesFromFile(new File(dir, id + ".jd").getPath());
		// The script inside the zip becomes the binary and the zip itself the data input; run with
		// 7, it prints calc 7.
		assertEquals("calc.sh", jd.getProperty("binaryinputfilename"));
		assertEquals("calc.zip", jd.getProperty("datainputfilename"));
		assertEquals("7", jd.getProperty("arguments"));
		Window notice = Screen.waitFor("Task finished, code: 0.");
		assertEquals("calc 7\n", read(id + ".stdout"));
		Screen.click(notice, "Cancel");
	}

	/**
	 * Selects and approves f on the event thread, where Swing components are meant to be changed.
	 */
	static void pick(Window form, String button, File f) throws Exception {
		Screen.click(form, button);
		Window chooser = Screen.waitFor("Open");
		JFileChooser fc = Screen.one(chooser, null, JFileChooser.class);
		Screen.onScreen(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
	}

	@Test
	public void seeHostsBrowsesAndFetchesRemoteFiles() throws Exception {
		// The folder name holds an ampersand, which the listing and the fetch must carry through
		// unchanged.
		new File(home, "R&D").mkdir();
		write(new File(home, "R&D/inner.txt"), "fetched\n");
		write(new File(home, "top.txt"), "top\n");

		Window main = Screen.waitFor("Turn security");
		Screen.click(main, "See hosts");
		Window hosts = Screen.waitFor("See the files in this host");
		String row = (String) Screen.one(hosts, null, JList.class).getModel().getElementAt(0);
		assertEquals(info().getProperty("name") + " (" + Executor.getId() + ")", row);
		Screen.click(hosts, "See the files in this host");

		choose("R&D <dir>");
		choose("inner.txt");
		Window copy = Screen.waitFor("Do you want to copy file");
		Screen.click(copy, "Yes");
		Window notice = Screen.waitFor("Stdout starts with File copy OK");
		assertEquals("fetched\n", read("inner.txt"));
		Screen.click(notice, "Cancel");
		// Once the copy is done, no file in the shared folder may still hold the text <executor.
		for (String left : dir.list()) {
			assertFalse(left, read(left).contains("<executor "));
		}
	}

	/**
	 * Waits for the list to close so that the next waitFor for Select from the list cannot return
	 * this same window.
	 */
	static void choose(String entry) throws Exception {
		Window list = Screen.waitFor("Select from the list");
		JList files = Screen.one(list, null, JList.class);
		Screen.onScreen(() -> files.setSelectedValue(entry, true));
		Screen.click(list, "Select");
		Screen.waitUntil("the list closed", () -> !list.isShowing());
	}

	@Test
	public void helpMenuOpensTheHelpPage() throws Exception {
		Window main = Screen.waitFor("Turn security");
		JMenu help = Screen.one(main, "Help and examples", JMenu.class);
		// Selecting the menu opens the help page, and its http address reaches the fake browser.
		Screen.onScreen(() -> help.setSelected(true));
		Screen.waitUntil("the help page opened", () -> seen.exists() && new String(Files.readAllBytes(seen.toPath())).contains("http://"));
		Screen.onScreen(() -> help.setSelected(false));
	}
}
