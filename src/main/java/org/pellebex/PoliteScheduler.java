/*
 * Decides whether this host should take a job file by comparing a rating computed from each host's
 * info properties. The highest-rated host takes the job at once. Any other host refuses and counts
 * its refusals per file in shared static state, taking the job on the fifth call.
 */
package org.pellebex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class PoliteScheduler {

	private static int WAIT_ROUNDS=5;
	/**
	 * Refusal counts per job file name, kept across calls and shared by all callers.
	 */
	private static HashMap jobsWaiting=new HashMap();

    /**
     * myIname must be a key of allInfos; if it is missing or unparseable, the method returns
     * false. Every host whose rating equals the best takes the job, so tied hosts all do.
     */
    public static boolean yesIshouldTakeit(String fileName,String myIname,HashMap allInfos) {
	long myPower=0;
	long bestPower=Long.MIN_VALUE;

	try {
		Properties myOwnInfo=(Properties)allInfos.get(myIname);
		myPower=getRating(myOwnInfo);
	} catch (Exception e) { return(false); }

    Set<Object> keySet = allInfos.keySet();
    Iterator myIter = keySet.iterator();
    while (myIter.hasNext()) { 
		String currentKey=(String)myIter.next();
		Properties infoProps=(Properties)allInfos.get(currentKey);
		long thePower=getRating(infoProps);
		if (thePower>bestPower) { bestPower=thePower; }
    }

	// If I am best host, take the job
	if (myPower==bestPower) { 
		System.out.println("Me, best available "+bestPower);
		return(true); 
	}

	System.out.println("No, I am not the best host, I'll wait.");

	if (!jobsWaiting.containsKey(fileName)) {
		jobsWaiting.put(fileName,0);
	}

	int jobHasWaited=(Integer)jobsWaiting.get(fileName);
	jobHasWaited++;
	jobsWaiting.put(fileName,jobHasWaited);

	// On the fifth refusal for the same file the counter is removed and the job is taken, so a
	// later job with that name starts again from zero.
	if (jobHasWaited==WAIT_ROUNDS) {
		jobsWaiting.remove(fileName);
		return(true);
	}

	return(false);
	}

	static long getRating(Properties thisInfo) {
	String tmpStr=thisInfo.getProperty("cores","1");
	int cores=Integer.parseInt(tmpStr);
	tmpStr=thisInfo.getProperty("mhz","1");
	long mHz=Long.parseLong(tmpStr);
	tmpStr=thisInfo.getProperty("mmem","1");
	long mMem=Long.parseLong(tmpStr);
	tmpStr=thisInfo.getProperty("tasks","0");
	int numRunningTasks=Integer.parseInt(tmpStr);
	// With cores=4, tasks=1, mhz=2000 and mmem=8000, the rating is (4-1)*2000+8000=14000. When
	// tasks exceed cores, the first term goes negative.
	long rating=((cores-numRunningTasks)*mHz+mMem);
	return(rating);
	}

} // class
