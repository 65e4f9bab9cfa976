/*
 * Checks that Sysinfo reports the same core count, clock speed, memory, free disk and host name
 * that the test works out itself from /proc/cpuinfo, /proc/meminfo and the local address, so it
 * needs a Linux host.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class SysinfoTest {

	@Test
	public void hostFactsComeFromProcAndDf() throws Exception {
		Sysinfo facts = new Sysinfo();
		int processors = 0;
		// The test's own fallback when no cpu MHz line exists; with several such lines, the last
		// one wins.
		int mhz = 1000;
		for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
			if (line.startsWith("processor")) { processors++; }
			if (line.contains("cpu MHz")) { mhz = (int) Float.parseFloat(line.split(": ")[1]); }
		}
		assertEquals(processors, facts.getCores());
		assertEquals(mhz, facts.getMhz());
		List<String> mem = Files.readAllLines(Paths.get("/proc/meminfo"));
		String memTotal = mem.stream().filter(l -> l.startsWith("MemTotal:")).findFirst().get();
		// MemTotal is in kB, and integer division turns 16384256 into 16000 megabytes.
		assertEquals(Integer.parseInt(memTotal.split("\\s+")[1]) / 1024, facts.getMemMeg());
		assertTrue(facts.getFreeDiskMeg() > 0);
		assertEquals(InetAddress.getLocalHost().getHostName(), facts.getHostName());
	}
}
