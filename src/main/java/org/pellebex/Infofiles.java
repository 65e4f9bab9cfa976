/*
 * Publishes this host's load and capabilities as a ".info" property file in a shared directory,
 * and reads the other hosts' files back. writeInfoFile takes hardware figures from Sysinfo, the
 * accepted signers from ExecSecurity and the extension-to-program map, then writes key=value lines
 * under a name from getUniqFileName. checkInfoFiles loads each recent .info file that passes the
 * signer check into a map keyed by file name. getHostProperty, getInfoNumProperty, getSupportedExt
 * and getPrgForExt all query that map.
 */
package org.pellebex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class Infofiles {
	/**
	 * Created once per class load, so the fallback file name stays the same for every write in one
	 * process and replaces its own file instead of adding new ones.
	 */
	final static String internalUnique=UUID.randomUUID().toString();
	private Sysinfo mySysinfo;

	public Infofiles() {
		mySysinfo = new Sysinfo();
	}
	
	/**
	 * prgs maps extension keys to String[]{program name, command}, the shape
	 * PrefPrograms.addInHash builds. The file name is returned even when writing failed, because
	 * exceptions are only printed.
	 */
	public String writeInfoFile(String dirName,int jobsInMe,HashMap prgs) {

		String infoFname=getUniqFileName();

		String os=System.getProperty("os.name");
		String osVer=System.getProperty("os.version");
		int cores=mySysinfo.getCores();
		int mhz=mySysinfo.getMhz();
		int memMeg=mySysinfo.getMemMeg();
		long freeDiskMegs=mySysinfo.getFreeDiskMeg();
		String hostName=mySysinfo.getHostName();		
		String userName=System.getProperty("user.name");
		ExecSecurity mySecurity=ExecSecurity.getInstance();
		// "*" means any signer is accepted; checkInfoFiles reads "*" back as accepting every
		// caller.
		String acceptedSigners="*";
		if (mySecurity.securityOn()) {
			acceptedSigners=mySecurity.getSigners();
			acceptedSigners=acceptedSigners.trim();
			// Newlines become " -- " so the whole list stays one property value. A raw newline
			// would end the value and turn each later signer into a key of its own.
			acceptedSigners=acceptedSigners.replace("\n", " -- ");
		}
		
		try {
			File myFile = new File(dirName+"/"+infoFname);
			if (myFile.exists()) {
				myFile.delete();
			}
		} catch (Exception e) {
			System.out.println("Cannot delete old info file");
			e.printStackTrace();
		}

		try {
		PrintWriter writer;
		writer = new PrintWriter(dirName+"/"+infoFname, "UTF-8");
		// checkInfoFiles compares this value with its own clock to discard stale files, so the
		// hosts' clocks must roughly agree.
		long epoch=StaticTools.getEpoch();

		writer.println("timestamp="+epoch);
		writer.println("tasks="+jobsInMe);
		writer.println("os="+os);
		writer.println("os_version="+osVer);
		writer.println("cores="+cores);
		writer.println("mhz="+mhz);
		writer.println("mmem="+memMeg);
		writer.println("diskfree="+freeDiskMegs);
		writer.println("name="+hostName);
		writer.println("user="+userName);
		writer.println("signers="+acceptedSigners);

		Set<Object> keySet = prgs.keySet();
        Iterator keyIt = keySet.iterator();
        while(keyIt.hasNext()){
                String key=(String)keyIt.next();
                String[] prgInfo=(String[])prgs.get(key);
                String prgName=prgInfo[0];
                String prgCmd=prgInfo[1];
                // For example, ".py" mapped to {"python", "/usr/bin/python"} writes ".py=python
                // /usr/bin/python". getPrgForExt later keeps only the first word.
                writer.println(key+"="+prgName+" "+prgCmd);
        }
		
		writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(infoFname);
	}


	/**
	 * Tries the sources in order and returns at the first that gives a value: the eth0 address
	 * from sysfs, then a registry adapter id, then the first usable "ether" line from ifconfig,
	 * then the UUID. Every result except the UUID also carries the user name with spaces removed,
	 * so two users on one machine get different files.
	 */
	private static String getUniqFileName() {
	String userName=System.getProperty("user.name");
	userName=userName.trim();
	userName=userName.replace(" ","");
	String uniqueID=internalUnique+".info";

	try {
		File ethAddf = new File("/sys/class/net/eth0/address");
		if (ethAddf.exists()) {
			BufferedReader myReader=new BufferedReader(new FileReader(ethAddf));
			String ethMac=myReader.readLine();
			myReader.close();
			// "aa:bb:cc" becomes "aabbcc".
			ethMac=ethMac.replace(":", "");
			uniqueID=ethMac+userName+".info";
			return(uniqueID);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}

	String cmd="reg query HKLM\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4D36E972-E325-11CE-BFC1-08002BE10318} /s";
	String output=StaticTools.execGet(cmd,false);
	// Only lines containing NetCfgInstanceId are used, so output without them falls through to the
	// ifconfig attempt.
	String[] lines=output.split("\\n");
		for (int i=0;i<lines.length;i++) {
			String line=lines[i];
        	if (line.contains("NetCfgInstanceId")) {
				// Keeps the text after the last '-' of the id and drops its final character. For
				// example, "...-0123456789AB}" gives "0123456789AB".
				int dashPos=line.lastIndexOf('-');
				if (dashPos>0) {
					String myUni=line.substring(dashPos+1);
					myUni=myUni.trim();
					myUni=myUni.substring(0, myUni.length()-1);
					uniqueID=myUni+userName+".info";
					return(uniqueID);
				}
			}
		}

	// If not on Windows (or mac, with no eth0)
	// try physical address instead
	cmd="ifconfig";
	output=StaticTools.execGet(cmd,false);
	lines=output.split("\\n");
		for (int i=0;i<lines.length;i++) {
			String line=lines[i];
			int etherPos=line.indexOf("ether");
			if (etherPos>-1) {
				// Skips "ether" plus one separator character and keeps the address alone, so
				// "ether aa:bb  txqueuelen 1000" gives "aabb".
				if (line.length()>(etherPos+6)) {
					String physAdd=line.substring(etherPos+6);
					physAdd=physAdd.replace(":", "");
					physAdd=physAdd.trim().split("\\s+")[0];
					System.out.println(physAdd);
					uniqueID=physAdd+userName+".info";
					return(uniqueID);
				}
			}
		}

	return(uniqueID);
	}




    /**
     * Keeps a file only if its timestamp is less than seconds old and it passes the signer check.
     * An empty secIdent accepts only files whose signers value is "*". A non-empty secIdent
     * accepts "*" or any signers text that contains secIdent, so "A -- B" passes for "B". A folder
     * that cannot be listed gives an empty map. A file that cannot be parsed, for example one with
     * no timestamp, is skipped with a stack trace.
     */
    public static HashMap checkInfoFiles(String dirName,String secIdent,int seconds) {
    HashMap hm = new HashMap();
    File folder = new File(dirName);
	File[] listOfFiles = folder.listFiles(); 
	if (listOfFiles==null) { return(hm); }
    for (int i = 0; i < listOfFiles.length; i++) 
    {
		if (listOfFiles[i].isFile()) 
        {
        String fName=listOfFiles[i].getName();
        if (fName.endsWith(".info")) {
			try (FileInputStream infoIn=new FileInputStream(listOfFiles[i])) {
				boolean secOK=true;
				Properties myProp = new Properties();
				myProp.load(infoIn);
				String acceptedSigners=myProp.getProperty("signers");
				if ("".equals(secIdent) && !("*".equals(acceptedSigners))) { secOK=false; }
				if (secIdent.length()>0) {
					if ("*".equals(acceptedSigners)) { secOK=true; } else {
						int myPosInSec=acceptedSigners.indexOf(secIdent);
						if (myPosInSec>-1) { secOK=true; } else { secOK=false; }
					}
				}

				String tStamp=myProp.getProperty("timestamp");
				long timeFile=Long.parseLong(tStamp);
				long secondsSinceEpoch=StaticTools.getEpoch();
				// With seconds=60 and a file stamped 100, the file is kept at time 150 (50<60) and
				// silently dropped from time 160 on.
				if ((secondsSinceEpoch-timeFile)<seconds) {
					if (secOK) {
						hm.put(fName,myProp);
					} else {
						System.out.println(fName+" rejected by "+
							"security policy.");
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
        }
        }
    }
	return(hm);
	}
	
	
	/**
	 * Returns null both when the host file is absent and when the property is absent, so callers
	 * can't tell the two cases apart.
	 */
	public static String getHostProperty(HashMap hm,String infoFileName,String propName) {
	if (!hm.containsKey(infoFileName)) {
		return(null);
	}
	Properties myProp=(Properties)hm.get(infoFileName);
	if (!myProp.containsKey(propName)) {
		return(null);
	}
	return(myProp.getProperty(propName));
	}
	
	/**
	 * Sums one numeric property over all hosts. A missing value counts as 0 and a non-numeric
	 * value is skipped, so tasks=2 and tasks=3 give 5.
	 */
	public long getInfoNumProperty(HashMap myHm,String mySearch) {
    Set<Object> keySet = myHm.keySet();
    Iterator keyIt = keySet.iterator();
    long cumSum=0;
	while (keyIt.hasNext()) { 
		try {
        String fName=(String)keyIt.next();
		Properties myProp=(Properties)myHm.get(fName);
		cumSum+=Long.parseLong(myProp.getProperty(mySearch,"0"));
		} catch (Exception e) { }
    }
	return(cumSum);
	}
	
	/**
	 * Extensions are collected as keys starting with "." and deduplicated through a map, then
	 * joined with spaces. Their order follows HashMap iteration and is not fixed. An empty map
	 * gives "".
	 */
	public static String getSupportedExt(HashMap myHm) {
	String ret="";
	HashMap uniqueExts=new HashMap();
    Set<Object> keySet = myHm.keySet();
    Iterator keyIt = keySet.iterator();
	while (keyIt.hasNext()) { 
		try {
	    String fName=(String)keyIt.next();
		Properties myProp=(Properties)myHm.get(fName);
		Enumeration myEnum = myProp.propertyNames();
		while (myEnum.hasMoreElements()){
                String pKey=(String)myEnum.nextElement();
				if (pKey.startsWith(".")) { uniqueExts.put(pKey,pKey); }
        }
		} catch (Exception e) { e.printStackTrace(); }
    }
	
    Set<Object> ukeySet = uniqueExts.keySet();
    keyIt = ukeySet.iterator();
	while (keyIt.hasNext()) { 
	String k=(String)keyIt.next();
	String uKey=(String)uniqueExts.get(k);
	ret+=(" "+uKey);
	}

	ret=ret.trim();
	return(ret);
	}

	/**
	 * Takes the first word of the value from the first host in map iteration order that lists ext.
	 * When several hosts list it, which host wins is not fixed. Returns "" if no host lists it.
	 */
	public static String getPrgForExt(String ext, HashMap myHm) {
	String extPrg="";
    Set<Object> keySet = myHm.keySet();
    Iterator keyIt = keySet.iterator();
	while (keyIt.hasNext()) {
		try {
        String fName=(String)keyIt.next();
		Properties myProp=(Properties)myHm.get(fName);
		String val=myProp.getProperty(ext);
		if (val==null) { continue; }
		String[] valParts=val.split(" ");
		extPrg=valParts[0];
		break;
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
	return(extPrg);
	}

	



} // class
