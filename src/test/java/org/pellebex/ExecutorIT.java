/*
 * Runs the packaged Executor.jar from a temporary shared folder, with a temporary home and no
 * DISPLAY. One daemon process serves the whole class and is checked through its log, its
 * preferences and its info file. Short runs of the same jar with -H, -C, -S or a wrong flag are
 * checked by their output and by the files they leave.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The built jar, copied into a shared folder and started there as a user starts it, without a display.
 */
public class ExecutorIT {

	static File dir;
	static File home;
	static Process daemon;
	static String infoName;

	static ProcessBuilder jar(String... args) {
		List<String> cmd = new ArrayList<String>();
		Collections.addAll(cmd, System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-jar", "Executor.jar");
		Collections.addAll(cmd, args);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
		pb.environment().remove("DISPLAY");
		return pb;
	}

	static String[] run(String... args) throws Exception {
		File out = new File(home, "out");
		File err = new File(home, "err");
		// Each run must exit with 0, wrong arguments included; its stdout and stderr are read back
		// through getFileContent, which drops the last newline.
		assertEquals(0, jar(args).redirectOutput(out).redirectError(err).start().waitFor());
		return new String[]{StaticTools.getFileContent(out.getPath()), StaticTools.getFileContent(err.getPath())};
	}

	@BeforeClass
	public static void startDaemon() throws Exception {
		dir = Files.createTempDirectory("shared").toFile();
		home = Files.createTempDirectory("home").toFile();
		Files.copy(Paths.get("target/Executor.jar"), new File(dir, "Executor.jar").toPath());
		daemon = jar().redirectOutput(new File(home, "daemon.log")).redirectErrorStream(true).start();
		// One fresh info file means the daemon has advertised itself; its name is the host id the
		// tests look for.
		Screen.waitUntil("the info file", () -> Infofiles.checkInfoFiles(dir.getPath(), "", 300).size() == 1);
		infoName = (String) Infofiles.checkInfoFiles(dir.getPath(), "", 300).keySet().iterator().next();
	}

	@AfterClass
	public static void stopDaemon() {
		daemon.destroy();
	}

	@Test
	public void daemonKeepsRunningWithoutADisplay() throws Exception {
		Thread.sleep(6000);
		assertTrue(daemon.isAlive());
		assertTrue(StaticTools.getFileContent(home + "/daemon.log").contains("applications supported by this node."));
		assertTrue(StaticTools.getFileContent(home + "/.executor.preferences").contains(".py=python"));
	}

	@Test
	public void hostsAndCoresForAFile() throws Exception {
		// For a .sh job, the last line of the -H output is this host; for .tex, this host is not
		// listed.
		assertTrue(run("-H", "job.sh")[0].endsWith("\n" + infoName));
		assertTrue(run("-H", "job.tex")[0].indexOf(infoName) < 0);
		Properties info = StaticTools.getPropertiesFromFile(dir + "/" + infoName);
		int free = Integer.parseInt(info.getProperty("cores")) - Integer.parseInt(info.getProperty("tasks"));
		// -C names the host once per free core, and split with -1 counts the names. For example,
		// two lines of a.info split into 3 parts, which is 2 names; this count must equal cores
		// minus tasks.
		assertEquals(free, run("-C", "job.sh")[0].split(infoName, -1).length - 1);
	}

	@Test
	public void submitFromTheCommandLineRunsOnTheDaemon() throws Exception {
		Files.write(new File(dir, "job.sh").toPath(), "echo from the command line\n".getBytes());
		run("-S", "job.sh");
		String[] jds = dir.list((d, name) -> name.endsWith(".jd"));
		// No other test here writes a .jd, so exactly one is there.
		assertEquals(1, jds.length);
		String id = jds[0].replace(".jd", "");
		Properties jd = StaticTools.getPropertiesFromFile(dir + "/" + jds[0]);
		assertEquals("bash job.sh", jd.getProperty("workercommandline"));
		assertEquals(infoName, jd.getProperty("clientid"));
		Screen.waitUntil("the submitter told", () -> new Task(dir + "/" + id + ".run").getStatus() == Task.NOTIFIED);
		assertEquals("from the command line", StaticTools.getFileContent(dir + "/" + id + ".stdout"));
	}

	@Test
	public void otherArgumentsGetTheUsage() throws Exception {
		String[] said = run("-X");
		assertTrue(said[1].startsWith("Invalid parameters. This program supports \n-H filename"));
	}
}
