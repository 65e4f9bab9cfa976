/*
 * Writes one job description per submission into the shared work directory, as key=value lines
 * that notifyAboutSubmittedJobs later reads back. The file is named by a random UUID with the .jd
 * extension. writeInternalCommand uses the same path for INTERNAL listings and file copies. When
 * security is on, the file is also clear-signed.
 */
package org.pellebex;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

// Class for handling job descriptions

public class jobDescription {

    private String workDir="";

    public jobDescription(String sharedDir) {
	workDir=sharedDir;
    }

    public String writeJobDescription (File file1, File file2, File zipFile, HashMap prgHash, String clineExtra, String toHost) {

		// The UUID is the job's base name, which notifyAboutSubmittedJobs uses to find "<uuid>.jd"
		// next to the run file.
		String myUniq = UUID.randomUUID().toString();
        String jobFileName=workDir+"/"+myUniq+".jd";

        boolean submitOk=true;

		try {
            PrintWriter writer = new PrintWriter(jobFileName, "UTF-8");
			// record client id
			String myId=Executor.getId();
			writer.println("clientid="+myId);
			String wcommandLine;

			// feed file name to writer
			
			String f1Name=file1.getName();
			writer.println("binaryinputfilename="+f1Name);
			writer.println("jobname="+f1Name);
			String myExt = StaticTools.getFileExt(f1Name);

			// With no extension, an INTERNAL name is used as is and any other name gets "./",
			// which makes execCommand chmod it. With an extension, the program mapped to it comes
			// first, e.g. "job.py" gives "<program> job.py".
			if (myExt == null) { // no extension: internal command or binary
				if (f1Name.startsWith("INTERNAL")) {
					wcommandLine="workercommandline="+f1Name;
				} else {
					wcommandLine="workercommandline="+"./"+f1Name;
				}
			} else {
				String myPrg = Infofiles.getPrgForExt(myExt,prgHash);		
				wcommandLine="workercommandline="+myPrg+" "+f1Name;
			}
			writer.println(wcommandLine);

			// put arguments there if needed
			
			if (!"".equals(clineExtra)) {
				writer.println("arguments="+clineExtra);
			}


			// Collect file2 and zipFile into datainputfilename
			
			ArrayList dataInputAl = new ArrayList();
			if (zipFile != null) { dataInputAl.add(zipFile.getName()); }
			if (file2 != null) { dataInputAl.add(file2.getName()); }

			// The zip name comes first and then file2, joined by ";"; nothing is written when the
			// join gives null.
			String diStr = StaticTools.join(dataInputAl,";");
			if (diStr != null) { writer.println("datainputfilename="+diStr); }

            // Set target host
            
            if (toHost != null) {
                if (! "".equals(toHost)) {
                    writer.println("targethost="+toHost);
                }
            }

			writer.close();
		} catch (Exception e) { submitOk=false; }

        // If security is on, clear-sign the job description

        ExecSecurity mySecurity = ExecSecurity.getInstance();
        // Signing uses the path whether or not writing succeeded.
        if (mySecurity.securityOn()) {
            mySecurity.clearSignFile(jobFileName);
        }
        
	if (submitOk) {
            return "Task "+myUniq+" submitted.";
        } else {
            return "Sorry, submit failed.";
        }
    }


    public String writeInternalCommand(String command, String param, String toHost) {
        // param becomes the arguments line, with no data files or program map.
        return writeJobDescription(new File("INTERNAL:"+command),null,null,null,param,toHost);
    }

}
