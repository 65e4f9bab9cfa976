/*
 * Probes cores, CPU MHz, total memory in MB and the host name once, at construction, using
 * commands or files chosen by OS name. A field keeps its default (1 core, 1000 MHz, 256 MB,
 * "unknown") when its probe fails or the OS name matches none of the cases. Free disk space is
 * measured afresh on each call for the working directory.
 */
package org.pellebex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;

public class Sysinfo {
	int cores = 1;
	int mhz = 1000;
	int memMeg = 256;
	String hostName="unknown";

	public Sysinfo() {
		String osName=System.getProperty("os.name");
		if (osName.startsWith("Windows")) {
			regReadCpu();
			wmicGetMem();
		}

		if (osName.startsWith("Linux")) {
			procReadCpu();
			procReadMem();
		}

		if (osName.startsWith("Mac")) {
			sysctlReadCpuMem();
		}
		readHostName();
	}

	public int getCores() {
		return(cores);
	}
	
	public int getMhz() {
		return(mhz);
	}

	public int getMemMeg() {
		return(memMeg);
	}

	/**
	 * Uses the fourth whitespace field of the last output line. From df -m, "/dev/sda1 100000
	 * 40000 60000 40% /" gives 60000. On Windows that field is read as bytes and divided by 1024
	 * twice, so 5368709120 gives 5120. Output with fewer than two lines, or a field that fails to
	 * parse, gives 0.
	 */
	public long getFreeDiskMeg() {
	long freeMegs=0;
	String cmd="df -m .";

	String osName=System.getProperty("os.name");
	if (osName.startsWith("Windows")) {
		cmd="cmd /c dir /-C";
	}
	String dfOut=StaticTools.execGet(cmd,false);
	dfOut=dfOut.trim();

	String lastLine="";
	int crPos=dfOut.lastIndexOf("\n");
	if (crPos>0) {
		lastLine=dfOut.substring(crPos+1,dfOut.length());
	}

	String[] dfFigs=lastLine.split("\\s+");
	if (dfFigs.length>3) {
		String freeStr=dfFigs[3];
		try {
		// Windows dir prints free bytes 
		if (osName.startsWith("Windows")) { 
			long freeBytes=Long.parseLong(freeStr);
			long freeKs=freeBytes/1024;
			freeMegs=freeKs/1024;
		} else {
			freeMegs=Long.parseLong(freeStr);
		}
		} catch (Exception e) { }
		}
		return(freeMegs);
	}


	public String getHostName() {
		return(hostName);
	}

	void readHostName() {
		try {
			InetAddress localMachine = java.net.InetAddress.getLocalHost();
			hostName=localMachine.getHostName();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Each "processor" line counts as one core, and the last "cpu MHz" value is truncated: "cpu
	 * MHz : 2399.998" gives 2399. cores is set only after the whole file is read, so a failure
	 * partway keeps the default core count even if mhz has already changed.
	 */
	void procReadCpu() {
		try {
			String line;
			BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
			line=br.readLine();
			int myCores=0;
			while (line != null) {
				if (line.startsWith("processor")) { myCores++; }
				if (line.contains("cpu MHz")) { 
					int afterCo=line.indexOf(": ");
					if (afterCo>0) {
						String mHzStr=line.substring(afterCo+2,line.length());
						float mFloat=Float.parseFloat(mHzStr);
						mhz=(int)mFloat;
					}
				}
				line=br.readLine();
			}
			br.close();
			cores = myCores;
		} catch (Exception e) { e.printStackTrace(); }
	}

	void procReadMem() {
		try {
			String line;
			BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"));
			line=br.readLine();
			while (line != null) {
    			// "MemTotal:  16303428 kB" splits into three parts; 16303428/1024 gives 15921.
    			if (line.contains("MemTotal:")) { 
					String[] strParts=line.split("\\s+");
					if (strParts.length==3) {
					int mKb=Integer.parseInt(strParts[1]);
					memMeg=mKb/1024;
					}
				}
			line=br.readLine();
            }
		br.close();
		} catch (Exception e) { e.printStackTrace(); }
	}


	/**
	 * Each output line containing "CentralProcessor\" counts as one core. The ~MHz value is hex:
	 * an indented "~MHz REG_DWORD 0x960" line splits into four parts with a leading empty one, and
	 * 0x960 parses to 2400.
	 */
	void regReadCpu() {
		String cmd="reg query HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor /s";
		try {
		String output=StaticTools.execGet(cmd,false);
		String[] lines=output.split("\\n");
		int myCores=0;
		for (int i=0;i<lines.length;i++) {
			String line=lines[i];
			if (line.contains("CentralProcessor\\")) { myCores++; }
			if (line.contains("~MHz")) {
				String[] lineParts=line.split("\\s+");
				if (lineParts.length==4) {
					String zeroStr=lineParts[3];
					if (zeroStr.startsWith("0x")) {
					String noZero=zeroStr.substring(2,zeroStr.length());
					mhz=Integer.parseInt(noZero,16);
					}
				}
			}
        }
		cores=myCores;
		System.out.println(cores+" cores @ "+mhz+" MHz");
		} catch (Exception e) { e.printStackTrace(); }
	}


	/**
	 * Each trimmed line starting with a digit is one module's capacity in bytes. memMeg is
	 * recomputed after every addition, so two 8589934592 lines end at 16384.
	 */
	void wmicGetMem() {
	long memTotBytes=0;
		try {
		String chipInfo=StaticTools.execGet("wmic memorychip get capacity",false);
        String[] lines=chipInfo.split("\\n");
		for (int i=0;i<lines.length;i++) {
			String line=lines[i].trim();
			if (line.length()>0) {
				if (Character.isDigit(line.charAt(0))) {
					long lineMem=Long.parseLong(line);
					memTotBytes+=lineMem;
            	    long toMegs=1048576;
                	memMeg=(int)(memTotBytes/toMegs);
				}
			}
		} // for
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * The three probes are in separate try blocks, so one failure does not stop the others.
	 */
	void sysctlReadCpuMem() {

		try {
			String myInfo=StaticTools.execGet("sysctl -n hw.ncpu",false);
			System.out.println(myInfo);
			if (myInfo!=null) {
				myInfo=myInfo.trim();
				cores=Integer.parseInt(myInfo);
			}
		} catch (Exception e) { e.printStackTrace(); }

		try {
			String myInfo=StaticTools.execGet("sysctl -n hw.physmem",false);
			if (myInfo!=null) {
				myInfo=myInfo.trim();
				long memBytes=Long.parseLong(myInfo);
				long toMegs=1048576;
				long memLong=memBytes/toMegs;
				memMeg=(int)memLong;
			}
		} catch (Exception e) { e.printStackTrace(); }

		try {
		String myInfo=StaticTools.execGet("sysctl -n hw.cpufrequency",false);
		System.out.println("hw.cpufrequency "+myInfo);
			if (myInfo!=null) {
				myInfo=myInfo.trim();
				long freqHz=Long.parseLong(myInfo);
				long toMhz=1000000;
				long mhzLong=freqHz/toMhz;
				System.out.println(" now "+mhzLong);
				// A value of "2400000000000000" gives 2400000000 after the first division; that
				// exceeds 1000000 and the text ends in six zeros, so it is divided again to 2400.
				if (mhzLong>1000000 && myInfo.endsWith("000000")) {
					mhzLong=mhzLong/toMhz;
				}
				mhz=(int)mhzLong;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}



} // class
