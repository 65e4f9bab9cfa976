/*
 * Checks which info files checkInfoFiles counts for a given signer identity and a maximum age of
 * 300 seconds.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InfofilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	void info(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes());
	}

	String hosts(String secIdent) {
		return new TreeSet(Infofiles.checkInfoFiles(tmp.getRoot().getPath(), secIdent, 300).keySet()).toString();
	}

	@Test
	public void onlyFreshInfoFilesOfHostsThatAcceptMeCount() throws Exception {
		long now = StaticTools.getEpoch();
		info("any.info", "timestamp=" + now + "\nsigners=*\n");
		info("alice.info", "timestamp=" + now + "\nsigners=[ultimate] Alice <alice@example.org> -- Bob <bob@example.org>\n");
		// A file 300 seconds old is already too old at a limit of 300, and a file with no
		// timestamp is not counted.
		info("stale.info", "timestamp=" + (now - 300) + "\nsigners=*\n");
		info("undated.info", "signers=*\n");
		assertEquals("[any.info]", hosts(""));
		// A host that lists signers counts only for an identity it names; one with signers=*
		// counts for every identity, the empty one included.
		assertEquals("[alice.info, any.info]", hosts("Alice <alice@example.org>"));
		assertEquals("[any.info]", hosts("Carol <carol@example.org>"));
		assertEquals(0, TaskExecutionTest.openFiles(tmp.getRoot().getPath()));
	}
}
