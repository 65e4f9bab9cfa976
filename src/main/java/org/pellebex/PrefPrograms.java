/*
 * Finds which of the preferred interpreters exist on this machine for each script extension. A
 * preferences file maps extensions to comma-separated candidate commands and is first merged with
 * built-in defaults and saved. Each candidate is then checked: on Unix with which, on Windows by
 * running it with -version and by walking Program Files for a matching .exe. The result maps each
 * extension to String[]{program name, command line}. When several candidates for one extension are
 * found, the last one found wins.
 */
package org.pellebex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PrefPrograms {

	/**
	 * Filled by checkSupportedProgramsWindows and traverseSeek. Each Windows check replaces it at
	 * the start, so results from an earlier call don't carry over.
	 */
	private static HashMap traverseHm=new HashMap();

	public static void nomain(String[] args) {
	String userHome=System.getProperty("user.home");
	String exPropName=userHome+"/.executor.preferences";
	HashMap h=PrefPrograms.getSupportedPrograms(exPropName);
	System.out.println(h.size()+" supported.");
	}

    public static HashMap getSupportedPrograms(String exPropName) {
	ArrayList<String> myPrgList = new ArrayList<String>();
	ArrayList<String> myExtList = new ArrayList<String>();

	// Runs first so the defaults are on disk before the file is loaded. If that write fails and no
	// file exists, the load below throws and an empty map is returned.
	doPreferencesFile(exPropName);

	try (FileInputStream exPropIn=new FileInputStream(exPropName)) {
	Properties exProp=new Properties();
	exProp.load(exPropIn);

    Set<Object> keySet = exProp.keySet();
    Iterator keyIt = keySet.iterator();
    while(keyIt.hasNext()){
		String key=(String)keyIt.next();
		String vals=(String)exProp.get(key);
		// ".do=stataSE /e, stata /e" gives two entries, "stataSE /e" and "stata /e", both paired
		// with ".do". The two lists stay parallel by index. Keys not starting with "." are
		// ignored.
		String[] singleVals=vals.split(",\\s*");
		for (int i=0;i<singleVals.length;i++) {
			String val=singleVals[i];
			if (key.startsWith(".")) { 
				myPrgList.add(val); 
				myExtList.add(key);
			}
		}
    }

	} catch (Exception e) { e.printStackTrace(); }

	return(checkSupportedPrograms(myPrgList,myExtList));
	}

	static HashMap checkSupportedPrograms(List wantedPrograms,List exts) {
	String osName=System.getProperty("os.name");
	HashMap retMe=null;
	if (osName.startsWith("Windows")) {
		retMe=checkSupportedProgramsWindows(wantedPrograms,exts);
	} else {
		retMe=checkSupportedProgramsUnix(wantedPrograms,exts);
	}
	return(retMe);
	}

	static HashMap checkSupportedProgramsUnix(List wantedPrograms,List exts) {
	return(checkByDirectCall(wantedPrograms,exts,"which"));
	}

	/**
	 * "which" mode runs "which prg" and uses the first stdout line, the resolved path, as the
	 * command. "-version" mode runs "prg -version" and uses the bare name when any stdout line
	 * appears. Words after the program name are appended, so "R --vanilla <" with path /usr/bin/R
	 * gives {"R", "/usr/bin/R --vanilla <"}. Any exception means the program is not found.
	 */
	static HashMap checkByDirectCall(List wantedPrograms,List exts,String callMethod) {
	HashMap hm=new HashMap();

	for (int i=0; i<wantedPrograms.size();i++) {
		String ext=(String)exts.get(i);
		String prg=(String)wantedPrograms.get(i);
		String[] prgArgs=prg.split(" ",2);
		prg=prgArgs[0];
		String args="";
		if (prgArgs.length>1) {
			args=" "+prgArgs[1].trim();
		}
		String cmd=prg+" -version";
		if (callMethod.equals("which")) {
			cmd="which "+prg;
		}

		// cmd is built into Windows, so take it as found without calling it
		String osname=System.getProperty("os.name");
		if (osname.startsWith("Windows") && prg.toLowerCase().equals("cmd")) {
			hm=addInHash(hm,ext,prg,"cmd"+args);
			continue;
		}

		try {
		Process process = Runtime.getRuntime().exec(cmd);
        process.waitFor();
        BufferedReader stdInput = new BufferedReader(new
             InputStreamReader(process.getInputStream()));
        String s=stdInput.readLine();
        process.destroy();
		if (s!=null) {
			// Only stdout is read, so a program that prints its version only to stderr counts as
			// not found in this mode.
			if (callMethod.equals("-version")) { s=prg; }
			// Output starting with "no " is taken as a which report of absence.
			if (!s.startsWith("no ")) {
				hm=addInHash(hm,ext,prg,s+args);
			}
		}
		} catch (Exception e) { }
	}
	return(hm);
	}


	/**
	 * Direct-call results come first; matches found in the Program Files walk then replace them
	 * for the same extension. If the registry query throws, the walk is skipped and only the
	 * direct-call results are returned.
	 */
	static HashMap checkSupportedProgramsWindows(List wantedPrograms,List exts) {

	traverseHm=checkByDirectCall(wantedPrograms,exts,"-version");
	String query="reg query HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion";
	String prgFiles="C:\\Program Files";
	try {
        Process p = Runtime.getRuntime().exec(query);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String s="";
        while ((s = stdInput.readLine()) != null) {
        	if (s.indexOf("ProgramFilesDir")>0) {
            	int regszPos=s.indexOf("REG_SZ");
            	if (regszPos>0) {
                	// Skips the six characters of "REG_SZ" and trims to get the directory. If
                	// several lines match, the last one wins.
                	String after=s.substring(regszPos+6,s.length());
                	after=after.trim();
                	prgFiles=after;
            	}
        	}
    	}
	traverseSeek(new File(prgFiles),wantedPrograms,exts);
	} catch(Exception e) {
		e.printStackTrace();
	}
	return(traverseHm);
	}

	/**
	 * Walks the tree depth first; a directory that cannot be listed is skipped. A file matches
	 * when its lowercased name starts with the program name plus ".exe". The stored value is the
	 * absolute path with each backslash doubled, wrapped in double quotes, then followed by the
	 * program's extra arguments. The stored program name is lowercased.
	 */
	static void traverseSeek(File node,List programs,List exts) {

	String nodeName=node.getAbsoluteFile().getName();
	nodeName=nodeName.toLowerCase();

	if (node.isDirectory()) {
		String[] subNode = node.list();
		if (subNode==null) { return; }
		for (int i=0;i<subNode.length;i++) {
			String fileName=subNode[i];
			traverseSeek(new File(node,fileName),programs,exts);
		}
	} else {
		for (int i=0;i<programs.size();i++) {
			String prgName=(String)programs.get(i);
			String[] prgArgs=prgName.split(" ",2);
			prgName=prgArgs[0];
			String args="";
			if (prgArgs.length>1) {
				args=" "+prgArgs[1].trim();
			}
			prgName=prgName.toLowerCase();
			if (nodeName.indexOf(prgName+".exe")==0) {
            	String thisExt=(String)exts.get(i);
            	String path=node.getAbsolutePath();
            	path=path.replace("\\","\\\\");
            	path="\""+path+"\"";
            	System.out.println("found "+path);
				path=path+args;
            	traverseHm=addInHash(traverseHm,thisExt,prgName,path);
        	}
		}
	}

	return;
	}

	/**
	 * put replaces any earlier entry for ext, which is why the last candidate found wins. The same
	 * map is returned.
	 */
	static HashMap addInHash(HashMap orig,String ext,String prg,String full) {
	String[] proCom=new String[2];
	proCom[0]=prg;
	proCom[1]=full;
	orig.put(ext,proCom);
	return(orig);
	}

	/**
	 * Merges built-in defaults under the user's file, so user values win, and writes the result
	 * back. Keys missing from the user file are added on every call. A user file that cannot be
	 * read is left as it is.
	 */
	static Properties doPreferencesFile(String exPropName) {
	Properties exProp=new Properties();
	exProp.setProperty(".py","python");
	exProp.setProperty(".pl","perl");
	exProp.setProperty(".r","R --vanilla <");
	// Candidates are comma-separated and checked in order, so "stata /e" replaces "stataSE /e"
	// when both are found.
	exProp.setProperty(".do","stataSE /e, stata /e");
	exProp.setProperty(".tex","pdflatex -halt-on-error");
	exProp.setProperty(".sh","bash");
	exProp.setProperty(".mpi","mpirun");
	exProp.setProperty(".jar","java -jar");
	exProp.setProperty(".bat", "cmd /q /c");
	exProp.setProperty(".cmd", "cmd /q /c");
	exProp.setProperty(".exe", "cmd /q /c");
	boolean readOK=true;

	try {
		File exPropF=new File(exPropName);
		if (exPropF.exists()) {
			try (FileInputStream exPropIn=new FileInputStream(exPropName)) {
				exProp.load(exPropIn);
			}
		}
	} catch (Exception e) { readOK=false; e.printStackTrace(); }

	if (readOK) {
		try {
			FileOutputStream exPropFOS=new FileOutputStream(exPropName);
			// store rewrites the whole file in Properties format, so keys may be reordered and any
			// comments the user added are replaced by this header.
			exProp.store(exPropFOS,"Please exit the executor program before making changes in this file!");
			exPropFOS.flush();
			exPropFOS.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	return(exProp);

	}

} // class
