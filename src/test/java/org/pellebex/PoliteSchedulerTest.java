/*
 * Checks how PoliteScheduler decides whether a host should take a job; it keeps a count per job
 * across calls.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;

public class PoliteSchedulerTest {

	static Properties host(int cores, int tasks, int mhz, int mmem) {
		Properties p = new Properties();
		p.setProperty("cores", "" + cores);
		p.setProperty("tasks", "" + tasks);
		p.setProperty("mhz", "" + mhz);
		p.setProperty("mmem", "" + mmem);
		return p;
	}

	@Test
	public void bestHostTakesAtOnceTheOthersAfterFiveRounds() {
		HashMap infos = new HashMap();
		infos.put("big.info", host(4, 1, 2000, 8000));
		infos.put("small.info", host(2, 0, 3000, 7000));
		// big's rating is pinned at 14000, from 4 cores, 1 task, 2000 mhz and 8000 mmem.
		assertEquals(14000, PoliteScheduler.getRating((Properties) infos.get("big.info")));
		assertTrue(PoliteScheduler.yesIshouldTakeit("a.jd", "big.info", infos));
		// small, which is not the best host, is refused on its first four calls for a.jd and
		// accepted on the fifth. After that it is refused again, and a host missing from infos is
		// refused.
		for (int round = 1; round < 5; round++) {
			assertFalse("round " + round, PoliteScheduler.yesIshouldTakeit("a.jd", "small.info", infos));
		}
		assertTrue(PoliteScheduler.yesIshouldTakeit("a.jd", "small.info", infos));
		assertFalse(PoliteScheduler.yesIshouldTakeit("a.jd", "small.info", infos));
		assertFalse(PoliteScheduler.yesIshouldTakeit("a.jd", "gone.info", infos));
		// all busy: every rating is below zero, the best host still takes at once
		infos.put("big.info", host(1, 3, 2000, 1000));
		infos.put("small.info", host(1, 3, 3000, 1000));
		assertTrue(PoliteScheduler.yesIshouldTakeit("b.jd", "big.info", infos));
	}
}
