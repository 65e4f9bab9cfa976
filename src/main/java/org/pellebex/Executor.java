package org.pellebex;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 *  Check execution places (Infofiles), keep track of running jobs (Task),
  * and take new jobs to execute, if appropriate
 * (following submit task orders and according to some scheduling algorithm)
 *
 * Input files for job daemons are .jd files, while the state of a job
 * is kept in .run files.
 *
 */

public class Executor {
	private static String myVer="0.77";
	private static String myDirectory="";
	
	/**
	 * Return values for query jd.
	 */
	private enum JdRetType {
		CANNOT_HANDLE, JD_READ_ERROR, JD_FORMAT_ERROR, JD_OK;
	}

	private static int interval = 5000; // milliseconds
	/**
	 * With interval 5000 ms and writeAfter 6, the infofile is rewritten every 30 s. That is well
	 * inside the 300 s maxAge passed to checkInfoFiles.
	 */
	private static int writeAfter=6;// write infofile every writeAfter * interval
	// ignore infofiles older (seconds)
	private static int maxAge=300;
	private List currentJobs = new ArrayList();
	private List submittedJobs = new ArrayList();
	private int maxRunning = 1;
	private static String myId = "";
	/**
	 * Static and replaced on every loop round, so it always holds the latest scan of the
	 * directory.
	 */
	private static HashMap infos = null;
	private static GenGui onGui = null;
	private static Infofiles myInfof = null;
	/**
	 * small class to hold info from jd files.
	 */
	class ValidatedJd {
		private JdRetType retval;
		private String client="";
		
		private String binary="";
		private String data="";
        private String cmd="";
        private String args="";
        /**
         * if set and refers to this node, peer selection logic is not performed.
         */
        private String target = "";

		ValidatedJd(JdRetType ret, String cli, String bin, String dat, String cm,
		            String a, String t) {
			retval = ret;
			client = cli;
			binary = bin;
			data = dat;
			cmd= cm;
			args = a;
			target = t;
		}
	}
	/**
	 *  check for jd files in current dir and do what told
     *	@param[in] args[] switches to determine the purpose of this invocation.
	 *  Valid switches are 3:
	 *  -H <filename> find candidate hosts to run fName
	 *  -C <filename> find candidate cores to run fName
	 *  -S <filename> submit task
	 */

	public static void main(String[] args) {
		Executor myExe = null;
		boolean optsOK=false;
		// With no arguments the daemon loop runs and does not return unless a fatal infofile error
		// stops it.
		if(args.length==0) {// no args: act as a daemon
			optsOK=true;
            // allow GUI
			myExe = new Executor(true);
			myExe.start(true);
		}
		// Exactly two arguments are accepted; any other count falls through to the usage message.
		if(args.length==2) {// switches
			String option = args[0];
			String fileName=args[1];
			if(option.equals("-H") || option.equals("-C")) {// check for viable targets
				optsOK=true;
				boolean coreCount=false;
				if(option.equals("-C")) {// count available cores
					coreCount=true;
				}
                // do not allow GUI: must write stdout when invoked from cmd line.
				myExe = new Executor(false);
				// With -C a host is listed once per free core, so the line count is the number of
				// free cores.
				String[] suitableIds = myExe.getIdsSuitableForTask(fileName,coreCount);
				for(int i=0;i<suitableIds.length;i++) {
					System.out.println(suitableIds[i]);
				}
			} else {
                // submit task
				if(option.equals("-S")) {
					optsOK=true;
					myExe = new Executor(false);
					// start(false) writes one infofile for this node and rescans infos before the
					// task is submitted.
					myExe.start(false);
					// The file name also serves as the task name; the returned status message is
					// not printed.
					myExe.submitTask(fileName,"",fileName);
				}
			}
		}
		if(!optsOK) {
			System.err.println("Invalid parameters. This program supports \n"
                                +"-H filename list hosts that can execute filename\n"
                                +"-C filename list cores that can execute filename\n"
								+"-S filename submit task");
		}
	}
	/**
	 * My ident.
	 */
	public static String getId() {
		return myId;
	}
	/**
	 * get ids from infofiles data hash map that are suitable to execute
	 * a job as in jobDescriptionFile.
	 * @param extension the extension (type) required for this job.
	 * @param coreWeight determine if list hosts (false) or list core (true).
	 */
	public String[] getIdsSuitableForTask(String extension, boolean coreWeight) {
		ArrayList okItems=new ArrayList();
		if(extension==null) {
			return new String[0];
		} else {
			if("".equals(extension)) {
				return new String[0];
			} else {
				if(infos==null) {
					System.err.println("Your infofile data is null. "
									      +"Please check that you have executed checkInfoFiles.");
					return new String[0];
				}
				if(infos.isEmpty()) {
					System.err.println("Your infofile data is empty. "
									      +"Maybe you are not running any executors in this directory.");
					return new String[0];
				} else {
					// Only the part from the last dot is used as the key, e.g. "run.tar.gz" gives
					// ".gz". Without a dot the whole string is looked up.
					int dotPos = extension.lastIndexOf(".");
					if(dotPos > -1) {
						extension=extension.substring(dotPos);
					}
					Set keySet = infos.keySet();
					Iterator keyIt = keySet.iterator();
					while(keyIt.hasNext()) {
						String fName=(String)keyIt.next();
						Properties myProp =(Properties)infos.get(fName);
						if(myProp.containsKey(extension)) {// extension is appropriate
							if(coreWeight) {
								String coresStr = myProp.getProperty("cores", "0");
								int cores = Integer.parseInt(coresStr);
								String tasksStr = myProp.getProperty("tasks", "0");
								int tasks = Integer.parseInt(tasksStr);
								// Adds the host cores minus tasks times, e.g. cores=4, tasks=1
								// gives 3 entries. When tasks >= cores it adds none. A non-numeric
								// value throws NumberFormatException.
								for(int i=0;i < (cores-tasks);i++) {
									okItems.add(fName);
								}
							} else {
								okItems.add(fName);
							}
						}
					}
				}
			}
		}
		String[] myArray = new String[okItems.size()];
		okItems.toArray(myArray);
		return myArray;
	}
	/**
	 * Service routine called when submitting a task.
	 * This call creates a file to be stored on the distributed file system that defines a task to be executed.
	 * @param myFileName the name of the file that this job is about
	 * @param myCmd command line to execute job
	 * @param taskName the name of the job as defined in the jd file.
	 */
	public String submitTask(String myFileName, String myCmd, String taskName) {
		jobDescription newJobDesc = new jobDescription(myDirectory);
		File file1=new File(myFileName);
		if(!file1.canRead()) {
			return "File does not exists or it is not readable.";
		} else {
			return newJobDesc.writeJobDescription(file1, null, null, infos, "", myCmd);
		}
	}
    /**
     * Constructor.
     * Calls Executor(boolean, null)
     * @param useGUI use Swing GUI
    */
    public Executor(boolean useGUI) {
        this(useGUI, null);
    } 
	/**
	 * Constructor.
	 * Finds directory of this program or uses useThisDir, if specified (not null).
	 * @param useGUI use Swing GUI
     * @param useThisDir if not null, use this directory instead of detecting it.
	 */
	public Executor(boolean useGUI, String useThisDir) {
		String thisdir = useThisDir;
		String myName = "Executor";
		if(useThisDir==null) {
			try {
				// The working directory is the folder holding this jar or class tree. A name like
				// "worker.jar" gives the title "worker 0.77".
				File jarFile = new File(Executor.class.getProtectionDomain().
				                        getCodeSource().getLocation().toURI().getPath());
				thisdir = jarFile.getParent();
				String tmpName = jarFile.getName();
				if(tmpName.indexOf(".jar")>0) {
					myName = tmpName.replace(".jar","");
				}
			} catch(Exception e) {
				// Bad we "cannot" write error to GUI.
				e.printStackTrace();
			}
		}
		myDirectory = thisdir;
		// The text GUI is set first, so onGui is usable even when the Swing GUI class cannot be
		// loaded. It is looked up by name to allow that fallback.
		onGui = new TextGui(myName + " " + myVer, thisdir);
		if(useGUI) {
			try {
				Class myGuiClass = Class.forName("org.pellebex.swingGUI.MainGui");
				Constructor guiConst = myGuiClass.getConstructor(String.class, String.class);
				onGui = (GenGui)guiConst.newInstance(myName + " " + myVer, thisdir);
			}	catch (Exception e) {// the text gui stays in use
				e.printStackTrace();
			}	
		}
               
		myInfof = new Infofiles();
		// Fills infos at construction, so -H and -C work without calling start.
		infos = myInfof.checkInfoFiles(thisdir, "", maxAge);
	   }

	/**
	 * start execution.
	 * @param runLoop true: run a never ending loop, false: write a single infofile and quit
	 */
	public void start(boolean runLoop) {
		onGui.setMessage("Please wait while we look for command line programs.");
		String userHome = System.getProperty("user.home");
		String exPropName = userHome + "/.executor.preferences";
		HashMap supportedPrgs = PrefPrograms.getSupportedPrograms(exPropName);
		System.out.println(supportedPrgs.size()+" applications supported by this node.");
		onGui.setMessage("");
		if(runLoop) {
			execLoop(myDirectory, supportedPrgs);
		} else {
			myId = myInfof.writeInfoFile(myDirectory, 0, supportedPrgs);
			infos = myInfof.checkInfoFiles(myDirectory, "", maxAge);
			System.out.println();
		}
	}
    /**
     * @param thisdir directoru for communication
     * @param prgs programs supported by this node.
     */
	public void execLoop(String thisdir, HashMap prgs) {
		int oldNumInfos=0;
		int roundsSinceWrite=0;
		boolean goOn=true;
		String iFname=null;
        ExecSecurity mySecurity = ExecSecurity.getInstance();
                
		while(goOn) {
			// check security
			boolean securityOn = mySecurity.securityOn();
			// start operations
			onGui.setMessage("");
			// roundsSinceWrite cycles 0..writeAfter-1, and the infofile is written only at 0.
			if(roundsSinceWrite==writeAfter) {
				roundsSinceWrite=0;
			}
			if(roundsSinceWrite==0) {// write / update infofile
				int numJobsThatIrun =currentJobs.size();
				iFname=myInfof.writeInfoFile(thisdir, numJobsThatIrun, prgs);                
			}
			// On rounds without a write, iFname keeps the name from the last write.
			myId = iFname;
			// The rest of this round still runs; the loop ends after it.
			if(iFname == null) {
				onGui.setMessage("Fatal: Cannot write info file.");
				goOn=false;
			}
			roundsSinceWrite=roundsSinceWrite+1;
			// read every loop infofiles
			String mySecId = mySecurity.getMyIdentity();
			infos = myInfof.checkInfoFiles(thisdir, mySecId, maxAge);
			Properties myOwnInfo =(Properties)infos.get(iFname);
			if(myOwnInfo == null) {// not written, or not taken by checkInfoFiles
				onGui.setMessage("Fatal: Cannot write info file.");
				break;
			}
			// Own core count caps concurrent jobs and defaults to 1.
			maxRunning = Integer.parseInt(myOwnInfo.getProperty("cores", "1"));
			long  cores = myInfof.getInfoNumProperty(infos, "cores");
			// Reports only when the number of hosts changes, not on every round.
			if(infos.size() !=  oldNumInfos) {// check if the number of infofiles is changed
				onGui.doTell(infos.size() + " hosts and " + cores + " cores" + " available.");
				oldNumInfos = infos.size();
				System.out.println("myinfo "+myOwnInfo);
			}
			onGui.updateInfosActivate(infos);

			// Finished jobs are purged first so their slots count as free in the scan below.
			checkRunningJobs(thisdir);
			// cannot run more than maxRunning jobs
			File file = new File(thisdir);
			File[] files = file.listFiles();
			for(int i=0;i < files.length;i++) {
				String fn = files[i].getName();
				if(fn.endsWith(".run")) {
					TaskExecution.notifyAboutSubmittedJobs(myId,interval,thisdir,fn, onGui, securityOn);
				}
				if(fn.endsWith(".jd") || fn.endsWith(".jd.asc")) {
					// With security on only .jd.asc files are considered. With it off, both "a.jd"
					// and "a.jd.asc" map to the same "a.run".
					if(!securityOn || !fn.endsWith(".jd")) {// if security is on, ignore unsigned jd files.
						int extLen=3;
						if(fn.endsWith(".jd.asc")) {
							extLen=7;
						}
						// e.g. "a.jd.asc" minus 7 characters gives "a"; "a.jd" minus 3 gives "a".
						String baseName = fn.substring(0, fn.length()-extLen);
						String rfName=baseName + ".run";
                        Task onDiskTask = new Task(thisdir + "/" + rfName);
						// Only idle tasks are taken. currentJobs grows within this scan, so
						// maxRunning also holds for files found in the same round.
						if((onDiskTask.getStatus() == Task.IDLE)
								&&(currentJobs.size() < maxRunning)) {
							if(mySecurity.securityOn()) {// verify.
								String verifyErr = mySecurity.verifySignature(thisdir + "/" +fn);
								if(!verifyErr.equals("")) {
									onGui.setMessage(fn+ "\ncannot verify");
									// The file is left in place and checked again next round.
									continue;
								} else {
									onGui.setMessage(fn +" signature ok");
								}
							}
                            // check and launch file
							Thread inProcessing = checkStartJdFile(fn,thisdir,myId,infos);
							// becomes thread if job can be run
							if(inProcessing != null) {
								// The Task is registered before the thread starts, matching
								// checkStartJdFile's contract.
								Task currentJob = new Task(thisdir+"/"+rfName,
								                            inProcessing,
								                            myId);
								currentJobs.add(currentJob);
								inProcessing.start();
							}
						}
					}
				}
			}
			try {
				Thread.sleep(interval);
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
	/*
	 * Scan all jobs and purge those that are done.
	 * jobDir
	 * the directory onto with reside the task
	 */
	void checkRunningJobs(String jobDir) {
		for(int i=0;i<currentJobs.size();i++) {
			Task currentJob = (Task)currentJobs.get(i);
			int jobStat = currentJob.getStatus();
			if(jobStat == Task.DONE || jobStat == Task.NOTIFIED) {
				// Step back so the element shifted into slot i is not skipped.
				currentJobs.remove(i);
				i--;
			}
		}
	}
	/*
	 * check and launch jobDescriptionFile if it can be run on this node
	 * jdFname - jobDescription file name,
	 * thisdir - our home directory
	 *
	 * @param infos the hash map of all active infofiles in this directory.
	 * @returns null on error or file absent or the job thread, to start once its .run is written
	 */
	Thread checkStartJdFile(String jdFname, String thisdir, String myId, HashMap infos) {
		Properties myOwnInfo = (Properties)infos.get(myId);
		// The jd is parsed before the take decision because its target decides who runs it.
		ValidatedJd checkedJd = canRunJobDescription(jdFname, thisdir, myOwnInfo);
        // we follow the "target" suggestion, if available.
		String jobTarget = checkedJd.target;
		boolean okToTake=false;
		if(!("".equals(jobTarget))) {// we tell peer where to run.
			System.out.println("I am "+myId+" target is "+jobTarget);
			// Case-insensitive match with this node's id. A job targeted at another node is never
			// taken here.
			okToTake = jobTarget.equalsIgnoreCase(myId);
		} else {
		// check load and select peer.
			okToTake = PoliteScheduler.yesIshouldTakeit(jdFname,myId,infos);
		}
		if(okToTake) {// take it
			// First ".jd" occurrence, so "a.jd.asc" also gives base name "a".
			int dotJdpos = jdFname.indexOf(".jd");
			if(dotJdpos<0) {
				return null;
			} else {
				String baseName = jdFname.substring(0, dotJdpos);
				if(checkedJd.retval == JdRetType.JD_OK) {
					return uncompressExecuteValidJd(thisdir,checkedJd,baseName);
				} else {
					return null;
				}	
			}
		} else return null;
	}
	/**
	 * check if this node can run this jobdescriptionfile.
	 * @param fname for reading
	 * @param thisdir the directory for synchronization
	 * @param myProps properties for this host.
	 * @return ValidatedJd with an error code in case we cannot do what it is told to,
     * ValidatedJd with JD_OK and the job data if we could.
	 */
	ValidatedJd canRunJobDescription(String fname, String thisdir, Properties myProps) {
		File jobfile = new File(thisdir, fname);
		if(!jobfile.exists() || (!jobfile.canRead())) {
			System.out.println("File "+fname+" not there or readable.");
			return new ValidatedJd(JdRetType.JD_READ_ERROR,"","","","","","");
		} else {
			Properties jobProp = new Properties();
			try (FileInputStream is =  new FileInputStream(jobfile)) {
				jobProp.load(is);
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("Reading the job description file failed.");
				System.out.println(e.getMessage());
				return new ValidatedJd(JdRetType.JD_READ_ERROR,"","","","","","");
			}
			// check if we can run the job
			String binaryf = jobProp.getProperty("binaryinputfilename");
			if(binaryf == null) {
				System.out.println("binaryinputfilename property missing");
				return new ValidatedJd(JdRetType.JD_FORMAT_ERROR,"","","","","","");
			}
			String cmdLine = jobProp.getProperty("workercommandline");
			if(cmdLine == null) {
				System.out.println("workercommandline property missing");
				return new ValidatedJd(JdRetType.JD_FORMAT_ERROR,"","","","","","");
			}
			// Commands starting with INTERNAL skip the program lookup and are kept as written.
			if(!cmdLine.startsWith("INTERNAL")) {
				cmdLine = getFullCmd(cmdLine, thisdir, binaryf, myProps);
			}
			// An empty command means no local program handles this binary.
			if(cmdLine.equals("")) {
				System.out.println("Could not run job. Maybe this system "+
				                   "has no program to handle file "+binaryf);
				return new ValidatedJd(JdRetType.CANNOT_HANDLE,"","","","","","");
			}
			String dataf = jobProp.getProperty("datainputfilename");
			String args = jobProp.getProperty("arguments");
			// clientid, datainputfilename and arguments are optional and may be null.
			String clientId = jobProp.getProperty("clientid");
			String targetId = jobProp.getProperty("targethost");
			if(targetId==null) {
				targetId="";
			}            
			return new ValidatedJd(JdRetType.JD_OK, clientId, binaryf,
									dataf,cmdLine,args, targetId);
		}
	}
	/**
	 * Set the full command required to run binary cmd on thisdir
	 * with properties myProps
	 * @param cmd command as specified by client
	 * @param myDir directory for synchronization
	 * @param binFileN binary file name.
	 * @param myProps properties for this host.
	 */
	static String getFullCmd(String cmd, String myDir,
	                         String binFileN,Properties myProps) {
		// ELF binaries keep the client command, but only on Linux; elsewhere the job is refused
		// with "".
		if(StaticTools.fileIsELF(myDir+"/"+binFileN)) {
			String osName = System.getProperty("os.name");
			if(osName.startsWith("Linux")) {// ELF binaries run only under linux.
				return cmd;
			} else {
				return "";
			}
		}
		// check the cmd by searching our supported programs
		String prgPath = "";
		try {
			// The extension keeps its dot, e.g. "model.py" gives ".py". Without a dot,
			// substring(-1) throws and the catch leaves "" as the result.
			int dotPos = binFileN.lastIndexOf(".");
			String binExt = binFileN.substring(dotPos,binFileN.length());
			if(myProps==null) {
				System.out.println("No properties. This should not happen.");
				return "";
			}
			String prgInfo = myProps.getProperty(binExt);
			if(prgInfo==null) {
				return "";
			}
			// The value's text after its first space is returned in place of the client command. A
			// value with no space yields "".
			int spacePos = prgInfo.indexOf(" ");
			if(spacePos>-1) {
				prgPath = prgInfo.substring(spacePos+1,prgInfo.length());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return prgPath;
	}
	/*
	 * uncompress valid jobDescriptionFile and execute it
	 * in a separate thread
	 */
	static Thread uncompressExecuteValidJd(String dir, ValidatedJd myJd, String outBase) {
		String binfn = myJd.binary;
		String datafn = myJd.data;
		String cmd = myJd.cmd;
		String args= myJd.args;
		String[] filesinZips = new String[0];
		// The binary is unpacked only when it ends in .zip; the data is unpacked when its name
		// contains .zip anywhere.
		if(binfn.toLowerCase().endsWith(".zip")) {
			filesinZips = checkUnzipFileStr(dir,binfn);
		}

		// null means a listed file was missing; the job is not started.
		if(filesinZips == null) {// cannot uncompress
			return null;
		}
		if(datafn != null && datafn.toLowerCase().contains(".zip")) {
			filesinZips = checkUnzipFileStr(dir,datafn);
			if(filesinZips == null) {// cannot uncompress
				return null;
			}
		}
		return TaskExecution.execCommand(dir,cmd,binfn,args,outBase,interval, myId);
	}
	/*
	 * try to unzip filestring f1, account for ;
	 *and for creating unzipped files
	 */
	private static String[] checkUnzipFileStr(String dir, String semicSep) {
		ArrayList combinedZipFileList = new ArrayList();
		if(semicSep==null) {
			return new String[0];
		}
		if("".equals(semicSep.trim())) {
			return new String[0];
		} else {
           // explode (decode)
			String[] myFilenames = semicSep.split(";");
			for(int i=0;i<myFilenames.length;i++) {
				File myFile = new File(dir+"/"+myFilenames[i]);
				if(!myFile.exists()) {
					System.out.println("File "+myFilenames[i]+" not in "+dir);
					return null;
				}
				String[] filesInZip = StaticTools.unZip(dir+"/"+myFilenames[i]);
				combinedZipFileList.addAll(Arrays.asList(filesInZip));
			}
			return (String[])combinedZipFileList.toArray(new String[0]);
		}
	}
}
