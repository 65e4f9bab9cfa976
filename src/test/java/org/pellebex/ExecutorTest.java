/*
 * Checks Executor's choice of hosts, its checks on job descriptions and the unpacking of zipped
 * input. It uses a non-GUI Executor over three fresh info files written before each test: a offers
 * .sh with 3 free cores, b offers .sh with none free, and c offers only .py. The field me holds
 * a's properties, the host the checks run as.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecutorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	Properties me;

	@Before
	public void hosts() throws Exception {
		dir = tmp.getRoot();
		long now = StaticTools.getEpoch();
		write("a.info", "timestamp=" + now + "\nsigners=*\ncores=4\ntasks=1\n.sh=bash /bin/bash\n");
		write("b.info", "timestamp=" + now + "\nsigners=*\ncores=2\ntasks=2\n.sh=bash /bin/bash\n");
		write("c.info", "timestamp=" + now + "\nsigners=*\ncores=8\ntasks=0\n.py=python /usr/bin/python\n");
		me = StaticTools.getPropertiesFromFile(new File(dir, "a.info").getPath());
	}

	void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes());
	}

	@Test
	public void hostsAndFreeCoresAreCountedForTheExtension() {
		Executor exe = new Executor(false, dir.getPath());
		// With true, a host is listed once per free core and only the extension counts. So a gives
		// 4 minus 1 = 3 entries, b gives none, and c, which has no .sh, gives none.
		String[] cores = exe.getIdsSuitableForTask("/elsewhere/job.sh", true);
		assertEquals("[a.info, a.info, a.info]", Arrays.toString(cores));
		// With false, each host offering .sh is listed once, whether it has free cores or not; the
		// sort keeps the check from depending on order.
		String[] hosts = exe.getIdsSuitableForTask("job.sh", false);
		Arrays.sort(hosts);
		assertEquals("[a.info, b.info]", Arrays.toString(hosts));
		assertEquals(0, exe.getIdsSuitableForTask("job.tex", false).length);
	}

	/**
	 * Writes j.jd (or leaves none when jd is null), runs canRunJobDescription as host a, and reads
	 * the result's private retval field by reflection.
	 */
	String check(String jd) throws Exception {
		new File(dir, "j.jd").delete();
		if (jd != null) {
			write("j.jd", jd);
		}
		Object validated = new Executor(false, dir.getPath()).canRunJobDescription("j.jd", dir.getPath(), me);
		Field retval = validated.getClass().getDeclaredField("retval");
		retval.setAccessible(true);
		return retval.get(validated).toString();
	}

	@Test
	public void jobDescriptionsAreValidated() throws Exception {
		assertEquals("JD_FORMAT_ERROR", check("workercommandline=bash x.sh\n"));
		assertEquals("JD_FORMAT_ERROR", check("binaryinputfilename=x.sh\n"));
		// Host a has no .py entry, so a well-formed Python job is refused.
		assertEquals("CANNOT_HANDLE", check("binaryinputfilename=x.py\nworkercommandline=python x.py\n"));
		assertEquals("JD_OK", check("binaryinputfilename=x.sh\nworkercommandline=bash x.sh\n"));
		// Only the last dot counts, so run.v2.sh is a .sh job.
		assertEquals("JD_OK", check("binaryinputfilename=run.v2.sh\nworkercommandline=bash run.v2.sh\n"));
		assertEquals("JD_READ_ERROR", check(null));
		assertEquals(0, TaskExecutionTest.openFiles(dir.getPath()));
	}

	@Test
	public void zippedInputIsUnpackedBeforeTheRun() throws Exception {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, "calc.zip")));
		zos.putNextEntry(new ZipEntry("calc.sh"));
		zos.write("cat notes.txt\n".getBytes());
		zos.close();
		write("notes.txt", "noted\n");
		// datainputfilename lists two inputs separated by a semicolon: the zip holding the script,
		// and a plain file the script reads.
		write("z.jd", "binaryinputfilename=calc.sh\nworkercommandline=bash calc.sh\ndatainputfilename=calc.zip;notes.txt\ntargethost=a.info\n");
		HashMap infos = Infofiles.checkInfoFiles(dir.getPath(), "", 300);
		Thread job = new Executor(false, dir.getPath()).checkStartJdFile("z.jd", dir.getPath(), "a.info", infos);
		new Task(new File(dir, "z.run").getPath(), job, "a.info");
		job.start();
		job.join();
		assertEquals("noted\n", new String(Files.readAllBytes(new File(dir, "z.stdout").toPath())));
		// a data zip that is not there: the job is not run without it
		write("m.jd", "binaryinputfilename=calc.sh\nworkercommandline=bash calc.sh\ndatainputfilename=gone.zip\ntargethost=a.info\n");
		assertNull(new Executor(false, dir.getPath()).checkStartJdFile("m.jd", dir.getPath(), "a.info", infos));
	}
}
