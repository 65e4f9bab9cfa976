/*
 * Runs jobs on the executing side and handles notifications on the submitting side. The two sides
 * share only the files that carry the job's base name. execCommand builds an unstarted thread that
 * either runs the command through bash or CMD or calls the INTERNAL handler. For a real command it
 * copies stdout into the .stdout file, answers each ASK line by polling the .to file and writing
 * the reply to the process stdin, and records the exit code in the .run file through Task.
 * notifyAboutSubmittedJobs, on the submitting host, shows the latest TELL or ASK line through
 * GenGui and writes ASK replies into the .to file. When the job is DONE it marks it NOTIFIED and
 * shows either a finish dialog or a browsable listing parsed by XMLRenderDirlist.
 */
package org.pellebex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.pellebex.swingGUI.DirPresenter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TaskExecution {


    /**
     * Returns the thread without starting it, so the caller must start it. baseOutput names the
     * .stdout, .stderr, .to and .run files inside dir, and interval is the sleep in milliseconds
     * between polls.
     */
    public static Thread execCommand(final String dir, final String cmd, final String fileN, final String args, final String baseOutput, final int interval,final String myId) {
        Thread processThread = new Thread(new Runnable() {

                // helper inner function for ASK, reads line from file which will be written by dispatch as reply to task ASK

                private String getLineFromFileThenDelete(File fileToRead) {
                    // Defaults to "\n", which the caller treats as "no reply yet". Only the first
                    // line is returned, and the file is deleted so the same reply is not sent
                    // twice.
                    String retMe="\n";
                    try {
                        if (fileToRead.exists() && fileToRead.length()>0) {
                            FileInputStream fstream = new FileInputStream(fileToRead);
                            DataInputStream in = new DataInputStream(fstream);
                            BufferedReader br = new BufferedReader(new InputStreamReader(in));
                            retMe=br.readLine();
                            br.close();
                            fileToRead.delete();
                        }
                    } catch (Exception e) {}
                    return retMe;
                }


                // Main code for execCommand, runs in its own thread

                public void run() {
                    
                  Process process=null;
                  String osName = System.getProperty("os.name");
                  // For example, cmd "python" and fileN "job.py" give "python job.py".
                  String fullCmd = cmd + " "+fileN;
                  // When cmd starts with "./", the target is made executable first and fileN is
                  // dropped, so only cmd and the arguments run.
                  if (cmd.startsWith("./")) { // Only chmod if ordered to start binary
                      StaticTools.execGet("chmod +x " + dir+"/"+fullCmd,true);
                      fullCmd=cmd;
                  }
                  String cmArgs="";
                  if (args != null) {
                      cmArgs=" "+args;
                  }
                  // The whole line goes to "bash -c" or "CMD /C", so the shell does the splitting
                  // and quoting.
                  String[] command={"bash","-c",fullCmd+cmArgs };
                  if (osName.startsWith("Windows")) {
                      String[] winc={"CMD","/Q","/C",fullCmd+cmArgs };
                      command = winc;
                  }
          
                  System.out.println("execCommand "+fullCmd+cmArgs);

                  // INTERNAL commands run inside this thread with no process, and the run file is
                  // always finished with exit code 0.
                  if (fullCmd.startsWith("INTERNAL")) {
                      handleInternal(cmd,args,dir,baseOutput,myId);
                      String runFileName=dir + "/" + baseOutput + ".run";
                      // finishTask loads the run file written at job start; if that file is
                      // absent, the error is printed and nothing is recorded.
                      Task finishedTask = new Task(runFileName);
                      finishedTask.finishTask(0);
                      return; // exit from extra thread when done
                  }

                  ProcessBuilder probuilder = new ProcessBuilder(command);
                  // The reply channel: notifyAboutSubmittedJobs writes answers here and
                  // getLineFromFileThenDelete consumes them.
                  String toFileName=dir+"/"+baseOutput+".to";
                  File toFile=new File(toFileName);
           
                  // Execute a command with an argument
           
                  probuilder.directory(new File(dir));
                  // stderr goes straight into the stderr file, so a job that writes much of it cannot block
                  probuilder.redirectError(new File(dir+"/"+baseOutput+".stderr"));
                  try {
                      // start the binary

                      process = probuilder.start();
                      
                      // Hook to stdin
                      
                      OutputStream toProcess = process.getOutputStream();
                      // Replies to ASK lines are written into the job's stdin through this stream.
                      DataOutputStream dos = new DataOutputStream(toProcess);

                      // Hook to stdout

                      InputStream is = process.getInputStream();
                      InputStreamReader isr = new InputStreamReader(is);
                      BufferedReader br = new BufferedReader(isr);
                      String line;
                      BufferedWriter fout = new BufferedWriter(new FileWriter(new File(dir+"/"+baseOutput+".stdout")));
                      // Ends when the process closes its stdout; while an ASK waits, no further
                      // output is copied.
                      while ((line = br.readLine()) != null) {
                          if (line.startsWith("ASK")) {
                              // ASK: write line to file and wait until reply appears on toFile
                              long epoch = StaticTools.getEpoch();
                              // The notifier strips this trailing token again, e.g. "ASK Continue?
                              // 12345" is shown as "ASK Continue?".
                              line=line+" "+epoch;
                              fout.write(line+"\n");
                              // Flushing lets the notifier, which polls the .stdout file, see the
                              // question while the job is waiting.
                              fout.flush();
                              System.out.println("WAITING FOR ANSWER "+line);
                              // Wait for answer
                              boolean noAnswer = true;
                              // There is no timeout: the loop polls every interval ms until a
                              // non-empty first line appears in the .to file.
                              while (noAnswer) {
                                  Thread.sleep(interval);
                                  String reply = getLineFromFileThenDelete(toFile);
                                  if (!(reply.equals("") || reply.equals("\n"))) {
                                      // The trailing newline lets a job that reads lines receive
                                      // the reply.
                                      dos.write((reply+"\n").getBytes());
                                      dos.flush();
                                      noAnswer=false;
                                  }
                              }
                          } else {
                              fout.write(line+"\n");
                              fout.flush();
                          }
                      }
                      fout.close();

                  }  catch (Exception e) {
                      e.printStackTrace();
                  }

                  // wait for the binary to return a return code

                  boolean goOn=true;
                  // MIN_VALUE marks "no exit code yet"; exitValue throws while the process is
                  // still running, which keeps the marker and leads to another sleep.
                  int retVal=Integer.MIN_VALUE;
                  while (goOn) {
                      // If start failed, retVal becomes -100; the following exitValue call throws
                      // and is caught, so the run file is finished with -100.
                      if (process==null) { goOn=false; retVal=-100; }
                      try {
                          retVal = process.exitValue();
                      } catch (Exception e) { }
                      if (retVal>Integer.MIN_VALUE) {
                          goOn=false;
                          String runFileName=dir + "/" + baseOutput + ".run";
                          Task finishedTask = new Task(runFileName);
                          // Writes DONE, the exit code and the finish time, which is what the
                          // notifier polls for.
                          finishedTask.finishTask(retVal);
                      } else {
                          try { Thread.sleep(interval); } catch (Exception e) {}
                      }
                  }
              }
          });
        return processThread;
    }


    // Handler for internal commands

    private static void handleInternal(String cmd, String args, String dir, String baseOutput, String myId) {

        // The job's .stdout file; the notifier reads its content as the command's result.
        File outFile=new File(dir + "/" + baseOutput + ".stdout");

        // INTERNAL:XMLLS write listing of the directory given as argument as XML

        if (cmd.equals("INTERNAL:XMLLS")) {
            // null or the literal "$HOME" lists the home directory of the executing user.
            if (args==null || "$HOME".equals(args)) {
                args=System.getProperty("user.home");
            }
            File argDir=new File(args);
            // list returns null for a non-directory or on an I/O error. A plain message is then
            // written, and since it does not start with "<executor ", the notifier shows the
            // finish dialog instead of the browser.
            String[] fileNames=argDir.list();
            try (FileWriter fwr = new FileWriter(outFile)) {
                if (fileNames==null) {
                    fwr.write("Cannot list "+argDir+"\n");
                    return;
                }
                // XMLRenderDirlist takes the host attribute back out by text search, not through
                // the parser.
                fwr.write("<executor host=\""+myId+"\">\n<dirlist directory=\""+xmlEscape(argDir.toString())+"\">\n");
                // The entries come out in sorted order, and names starting with "." are left out.
                Arrays.sort(fileNames);
                for (int i=0;i<fileNames.length;i++) {
                    if (!fileNames[i].startsWith(".")) {
                        File tmpFile=new File(argDir+"/"+fileNames[i]);
                        String fileType="file";
                        if (tmpFile.isDirectory()) {
                            fileType="directory";
                        }
                        fwr.write("<entry type=\""+fileType+"\">"+xmlEscape(fileNames[i])+"</entry>\n");
                    }
                }
                fwr.write("</dirlist>\n</executor>\n");
            } catch (Exception e) {}
        }

        // INTERNAL:FILECOPY copy file that is given as argument to work dir

        if (cmd.equals("INTERNAL:FILECOPY")) {
            try {
                String errMsg="";
                // Expects a quoted source, a space, then a target. For example, "\"/x/f\" ." gives
                // latterQpos 5, source "/x/f" and target "."; latterQpos must be above 2, so the
                // source needs at least two characters.
                int latterQpos=args.indexOf("\" ");
                if (latterQpos>2) {
                    String copyThis=args.substring(1,latterQpos).trim();
                    String toThis=args.substring(latterQpos+1).trim();
                    if (".".equals(toThis)) {
                        toThis=dir;
                    }
                    System.out.println("Copying "+copyThis+" to "+toThis);
                    File fileForCopy=new File(copyThis);
                    boolean copyOK=StaticTools.copyFileIfNeeded(fileForCopy,toThis);
                    if (!copyOK) {
                        errMsg="Copy failed.";
                    }
                } else {
                    errMsg="Arguments are invalid: "+args;
                }
                // This message is the only result: the exit code recorded for INTERNAL jobs is 0
                // either way.
                if ("".equals(errMsg)) {
                    errMsg="File copy OK";
                }
                FileWriter fwr = new FileWriter(outFile);
                fwr.write(errMsg+"\n");
                fwr.close();
            } catch (Exception e) {}
        }
    }


    // Names and paths as XML text and attribute values

    private static String xmlEscape(String text) {
        // "&" is replaced first so that the entities added later are not escaped again, e.g.
        // "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }


    // Job and line number hash map
    
    static HashMap jobAndLine=new HashMap();


    // Notification for submitted jobs, called for a run file; skipped once the job is marked notified


    public static void notifyAboutSubmittedJobs(String myId, int interval, String myDir, String fileName, GenGui myGui, boolean secOn) {

        // Stays 0 when jobAndLine has no entry for this job, so the first ASK is always answered.
        int lastAskLine=0;
        
        // fileName is the run file name inside myDir, e.g. "abc.run" gives the base "abc".
        String noExt=fileName.replace(".run","");
        Task runJob = new Task(myDir+"/"+fileName);
        int jobStat=runJob.getStatus();

        // if notified, do not repeat notifications for this job
        
        if (jobStat == Task.NOTIFIED) {
            return;
        }

        // notify only if submit host matches

        String jdFileName=myDir+"/"+noExt+".jd";
        if (secOn) {
            // With security on, the description is read from the clear-signed copy that
            // writeJobDescription makes.
            jdFileName=jdFileName+".asc";
        }
        Properties jobProp = StaticTools.getPropertiesFromFile(jdFileName);
        // clientid is the Executor id written at submit time; a missing key gives null, which
        // equalsIgnoreCase rejects, so nothing is shown.
        String submitHost = (String)jobProp.get("clientid");

        if (!myId.equalsIgnoreCase(submitHost)) {
            return;
        }

        String fullOutFn=myDir+"/"+noExt+".stdout";
        String fullErrFn=myDir+"/"+noExt+".stderr";
        // The reply file that execCommand polls and deletes.
        String fullDiscFn=myDir+"/"+noExt+".to";

        File outFile=new File(fullOutFn);

        // check TELL and ASK

        int exitInFile=0;
        // The exit code is read once the job is DONE, before the output is scanned.
        if (jobStat == Task.DONE) {
            try {
                exitInFile=runJob.getExitCode();
                Thread.sleep(interval);
            } catch (Exception e) {}
        }

        try {

            if (outFile.exists()) {

                // read file line by line
            
                FileInputStream fstream = new FileInputStream(outFile);
                String lastLine="";
                
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String curLine;
                int lineNo=0;
                while ((curLine = br.readLine()) != null) {
                    // lineNo counts only TELL and ASK lines, so it gives the latest question's
                    // position. For example, TELL, ASK, TELL, ASK gives lineNo 4, and lastLine is
                    // the second ASK.
                    if (curLine.startsWith("TELL ") || curLine.startsWith("ASK ")) {
                        lastLine=curLine;
                        lineNo++;
                    }
                }
                in.close();

                // now lastLine has last TELL or ASK line from output file

                if (lastLine.startsWith("TELL ")) {
                    // A TELL that stays the last such line is passed to doTell again on every
                    // call.
                    myGui.doTell(lastLine);
                }
                if (lastLine.startsWith("ASK ")) {
                 // check jobAndLine map
                    if (jobAndLine.containsKey(fullOutFn)) {
                        lastAskLine=(Integer)jobAndLine.get(fullOutFn);
                    }
                    // After a reply, this position is stored in jobAndLine, so later polls skip
                    // the ASK until a newer TELL or ASK line appears.
                    if (lineNo != lastAskLine) {
                        // Drops the epoch token appended by execCommand, and keeps the "ASK "
                        // prefix.
                        lastLine=lastLine.substring(0,lastLine.lastIndexOf(" "));
                        String reply=myGui.doAsk(lastLine);
                        File toProcFile=new File(fullDiscFn);
                        // FileWriter replaces any earlier content of the .to file.
                        FileWriter toProcFw=new FileWriter(toProcFile);
                        toProcFw.write(reply+"\n");
                        toProcFw.close();
                        jobAndLine.put(fullOutFn,lineNo);
                    }
                }
            }
        } catch (Exception e) {}


        // If the job is done, mark it notified and notify

        if (jobStat == Task.DONE) {
           
            String myOut=StaticTools.getFileContent(fullOutFn,1);
            String myErr=StaticTools.getFileContent(fullErrFn,1);
            
            try {
                // Set before any dialog opens, so later calls return at the NOTIFIED check even
                // while a dialog is still open.
                runJob.setStatus(Task.NOTIFIED);
                System.out.println("My job has finished with code "+exitInFile);

                String myNotif="Stdout starts with "+myOut;
                // Only a positive exit code switches the notice to stderr; the -100 start failure
                // still shows stdout.
                if (exitInFile>0) {
                    myNotif="Stderr starts with "+myErr;
                }

                // If output is an XML remote dir listing, show the dir GUI, otherwise show the finish dialog

                if (myOut.startsWith("<executor ")) {
                    // The full content is reread because the XML parser needs the whole document.
                    myOut=StaticTools.getFileContent(fullOutFn);
                    RenderedDirlist myRdl=XMLRenderDirlist(myOut);
                    String [] toShow=myRdl.getEntries();
                    boolean [] myDirs=myRdl.getDirData();
                    String dirListed=myRdl.getDirName();
                    String execHost=myRdl.getHostName();
                    DirPresenter dirPres=new DirPresenter(toShow,myDirs);                 
                    int selInd=dirPres.getSelectedIndex();
                    // -1 means nothing was selected; only the cleanup below runs.
                    if (selInd>-1) {
                        String selItem=toShow[selInd];
                        String nextItem=dirListed+"/"+selItem;
                        // For example, "C:\a" and "f" give "C:\a\f", and the backslashes are then
                        // doubled to "C:\\a\\f".
                        if (!dirListed.startsWith("/")) { // the listing host is Windows
                            nextItem=dirListed+"\\"+selItem;
                            nextItem=nextItem.replace("\\","\\\\");
                        }
                        jobDescription newJd=new jobDescription(myDir);
                        // A directory submits a new listing on the same exec host. A file submits
                        // a copy to ".", which handleInternal maps to the executor's work
                        // directory.
                        if (myDirs[selInd]) {
                            newJd.writeInternalCommand("XMLLS", nextItem, execHost);
                        } else {
                            int reply=JOptionPane.showConfirmDialog(null,"Do you want to copy file\n"+selItem+" to directory\n"+myDir+"?",null,JOptionPane.YES_NO_OPTION);
                            if (reply==JOptionPane.YES_OPTION) {
                                newJd.writeInternalCommand("FILECOPY","\""+nextItem+"\" .", execHost);
                            }
                        }
                    }
                    // The listing job's run, output and description files are removed whether or
                    // not anything was selected.
                    runJob.eraseCompletely();
                } else {
                    myGui.showJobFinishDiag(myNotif,myDir,exitInFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns null for null input or text without "<dirlist". On a parse error it still returns an
     * object, with null arrays and whatever strings were set before the error.
     */
    static RenderedDirlist XMLRenderDirlist(String xmlSource) {
        if (xmlSource == null) { return null; }
        if (! xmlSource.contains("<dirlist")) { return null; }
        boolean [] isDir=null;
        String[] fileNames=null;
        String execHost="";
        String dirName="";
        
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            // Listing comes from another host, refuse DTDs and external entities
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            InputSource is = new InputSource(new StringReader(xmlSource));

            Document doc = dBuilder.parse(is);
            // For `<executor host="h1">`, hostPos is 9 and the value starts 7 characters later at
            // 16, after ` host="`. The closing quote is found at 18, giving "h1".
            int hostPos=xmlSource.indexOf(" host=");
            if (hostPos>0) {
                int endPos=xmlSource.indexOf("\"",hostPos+8);
                execHost=xmlSource.substring(hostPos+7,endPos);
            }
            // getAttribute returns the text with the escapes added by xmlEscape decoded.
            dirName=((Element) doc.getElementsByTagName("dirlist").item(0)).getAttribute("directory");
           
            NodeList nList = doc.getElementsByTagName("entry");
            isDir = new boolean [nList.getLength()];
            fileNames = new String [nList.getLength()];

            for (int i = 0; i < nList.getLength(); i++) {
                // getTextContent also decodes escapes, so the names match the real file names.
                String eName=nList.item(i).getTextContent();
                String eType=((Element) nList.item(i)).getAttribute("type");
                boolean thisIsDir=eType.equals("directory");
                isDir[i]=thisIsDir;
                fileNames[i]=eName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RenderedDirlist rdl = new RenderedDirlist(fileNames,isDir,dirName,execHost);
        return rdl;
    }


    // Class for handling return of single directory listing

    static class RenderedDirlist {
        /**
         * dirEntries and isDir are parallel: isDir[i] tells whether dirEntries[i] is a directory.
         */
        private String [] dirEntries;
        private boolean [] isDir;
        private String execHost;
        private String dirName;

        public RenderedDirlist(String [] names, boolean [] theseAreDirs, String dirN, String hostN) {
            dirEntries=names;
            isDir=theseAreDirs;
            dirName=dirN;
            execHost=hostN;
        }

        /**
         * Returns the stored array itself, so the caller shares it with this object.
         */
        String [] getEntries() {
            return dirEntries;
        }

        boolean [] getDirData() {
            return isDir;
        }

        String getDirName() {
            return dirName;
        }
	
        String getHostName() {
            return execHost;
        }
    }
    

}
