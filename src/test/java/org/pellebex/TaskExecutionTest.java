/*
 * Runs TaskExecution against a JUnit temporary folder used as the job directory, where each job is
 * a set of files sharing a base name (.jd, .run, .stdout, .stderr). One test seeds finished jobs
 * and checks that the GUI stub hears only about the job whose clientid matches this host, and only
 * once. The others start real jobs through execCommand and check their output, their final status
 * and that no file under the folder is left open.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskExecutionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the user would have been shown. */
	static class Shown implements GenGui {
		/**
		 * Records each doTell message and each finish dialog (exit code, then notice) in order, so
		 * one toString compares everything shown.
		 */
		List said = new ArrayList();
		public void setMessage(String str) {}
		public void showJobFinishDiag(String notif, String dirName, int exitCode) { said.add(exitCode + " " + notif); }
		public void updateInfosActivate(HashMap newinfos) {}
		public String doAsk(String question) { return null; }
		public void doTell(String message) { said.add(message); }
	}

	void write(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes());
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	/** How many files under path this JVM holds open. */
	static int openFiles(String path) {
		int open = 0;
		// Each /proc/self/fd entry is a link to the descriptor's target; links that can't be read
		// are skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(path)) { open++; }
			} catch (Exception e) { }
		}
		return open;
	}

	@Test
	public void onlyTheSubmittingHostIsNotifiedAndOnlyOnce() throws Exception {
		String dir = tmp.getRoot().getPath();
		Shown shown = new Shown();
		write("theirs.jd", "clientid=other.info\n");
		write("theirs.run", "status=2\nexitcode=0\n");
		write("theirs.stdout", "TELL theirs\n");
		write("mine.jd", "clientid=me.info\n");
		write("mine.run", "status=2\nexitcode=4\n");
		write("mine.stdout", "first out\nTELL almost\n");
		write("mine.stderr", "first err\n");
		// Two rounds show that an already notified job is not reported again.
		for (int round = 0; round < 2; round++) {
			TaskExecution.notifyAboutSubmittedJobs("me.info", 0, dir, "theirs.run", shown, false);
			TaskExecution.notifyAboutSubmittedJobs("me.info", 0, dir, "mine.run", shown, false);
		}
		// The other host's job gives nothing; mine gives its TELL line, then a dialog with exit
		// code 4 and the start of stderr.
		assertEquals("[TELL almost, 4 Stderr starts with first err]", shown.said.toString());
		assertEquals(Task.NOTIFIED, new Task(dir + "/mine.run").getStatus());
		assertEquals(Task.DONE, new Task(dir + "/theirs.run").getStatus());
		assertEquals(0, openFiles(dir));
	}

	String run(String base, String cmd, String fileN, String args) throws Exception {
		String dir = tmp.getRoot().getPath();
		Thread job = TaskExecution.execCommand(dir, cmd, fileN, args, base, 10, "me.info");
		new Task(dir + "/" + base + ".run", job, "me.info");
		job.start();
		job.join(30000);
		assertEquals(Task.DONE, new Task(dir + "/" + base + ".run").getStatus());
		assertEquals(0, openFiles(dir));
		return read(base + ".stdout");
	}

	String fileCopy(String base, String args) throws Exception {
		return run(base, "INTERNAL:FILECOPY", "INTERNAL:FILECOPY", args);
	}

	@Test
	public void muchStderrBeforeStdoutDoesNotBlockTheJob() throws Exception {
		// 100000 bytes of stderr come before any stdout, more than a pipe buffer usually holds, so
		// the job ends only if stderr is drained alongside stdout.
		write("noisy.sh", "head -c 100000 /dev/zero | tr '\\0' e >&2\necho done\n");
		assertEquals("done\n", run("noisy", "bash", "noisy.sh", null));
		assertEquals(100000, read("noisy.stderr").length());
	}

	@Test
	public void fileCopySaysWhatWentWrong() throws Exception {
		File other = tmp.newFolder("other");
		Files.write(new File(other, "result.csv").toPath(), "1,2\n".getBytes());
		assertEquals("File copy OK\n", fileCopy("ok", "\"" + other + "/result.csv\" ."));
		assertEquals("1,2\n", read("result.csv"));
		assertEquals("Copy failed.\n", fileCopy("gone", "\"" + other + "/gone.csv\" ."));
		assertEquals("Arguments are invalid: result.csv\n", fileCopy("bad", "result.csv"));
	}
}
