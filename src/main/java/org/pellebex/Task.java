/*
 * Keeps a job's state in a Java properties "run file" with the keys starttime, status, exechost,
 * exitcode and finishtime. The three-argument constructor creates the file with status RUNNING,
 * and the one-argument constructor only wraps an existing path. The status then goes to DONE
 * through finishTask and to NOTIFIED through setStatus. Every getter and setter reads the file
 * again instead of using the fields, so separate Task objects built on the same path see each
 * other's changes. eraseCompletely deletes the run file together with the job's sibling files.
 */
package org.pellebex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

// Class for handling task files

public class Task {

    /**
     * Whole seconds since the Unix epoch; only the creating constructor sets it.
     */
    private long   startTime;
    private long   finishTime;
    private int    taskStatus;
    private String runfileName;
    private String execHost;
    private Thread jobProcess;
    private int    exitCode;

    // Status codes

    public static int IDLE=0;
    /**
     * These are the numbers stored under the status key.
     */
    public static int RUNNING=1;
    public static int DONE=2;
    public static int NOTIFIED=3;

    // Constructor, creates task

    public Task (String rfName, Thread myPr, String runsWhere) {
        // getTimeInMillis is epoch milliseconds whatever the zone, so dividing by 1000 gives whole
        // seconds, e.g. 1234567 ms becomes 1234 s.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long secSinceEpoch = calendar.getTimeInMillis() / 1000;
        runfileName=rfName;
        jobProcess=myPr;
        startTime=secSinceEpoch;
        taskStatus=RUNNING;
        execHost=runsWhere;
        Properties runProperties = new Properties();
        // Put stuff into runfile
        runProperties.put("starttime",Long.toString(startTime));
        runProperties.put("status",Integer.toString(taskStatus));
        runProperties.put("exechost",execHost);
        // Overwrites any file already at rfName; a write failure is only printed, so the object
        // still exists without a run file.
        try (FileOutputStream fileOut=new FileOutputStream(rfName)) {
            runProperties.store(fileOut, null);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Constructor, from existing file

    public Task (String rfName) {
        // The other fields stay at their defaults; every method takes its state from the file at
        // this path.
        runfileName=rfName;
    }        


    public void eraseCompletely() {
        // Remove all relevant persistent files
        String outFileName=runfileName.replace(".run",".stdout");
        String errFileName=runfileName.replace(".run",".stderr");
        String jdFileName=runfileName.replace(".run",".jd");
        String signedFileName=runfileName.replace(".run",".jd.asc");
        String [] allFileNames={ runfileName,outFileName,errFileName,jdFileName,signedFileName };

        for (int i=0;i<allFileNames.length;i++) {
            File file=new File(allFileNames[i]);
            // Missing files are skipped and the result of delete is ignored.
            if (file.exists()) { file.delete(); }
        }
    }
  

    // End task
    
    public void finishTask(int exitCode) {

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long secSinceEpoch = calendar.getTimeInMillis() / 1000;
        finishTime=secSinceEpoch;
        Properties runProperties = new Properties();
        
        // Loading first and then storing keeps starttime and exechost while the status, exit code
        // and finish time are added.
        try (FileInputStream fileIn=new FileInputStream(runfileName)) {

            runProperties.load(fileIn);
            runProperties.put("status",Integer.toString(DONE));
            runProperties.put("exitcode",Integer.toString(exitCode));
            runProperties.put("finishtime",Long.toString(finishTime));
            FileOutputStream fileOut=new FileOutputStream(runfileName);
            runProperties.store(fileOut, null);
            fileOut.close();

        } catch (Exception e) { e.printStackTrace(); }
    }

    // Get status from file

    public int getStatus () {
        Properties runProperties = new Properties();
        // Stays IDLE if the file is missing, the key is absent (parseInt(null) throws) or the
        // value is not a number.
        int retMe=IDLE;
        try (FileInputStream fileIn=new FileInputStream(runfileName)) {
            runProperties.load(fileIn);
            String strStatus=runProperties.getProperty("status");
            retMe=Integer.parseInt(strStatus);
        } catch (Exception e) {  }
        return retMe;
    }

    // Set status to file

    public void setStatus (int status) {
        // Only the status key changes in the file; the other keys are loaded and written back.
        taskStatus=status;
        Properties runProperties = new Properties();
        try (FileInputStream fileIn=new FileInputStream(runfileName)) {
            runProperties.load(fileIn);
            runProperties.put("status",Integer.toString(status));
            FileOutputStream fileOut=new FileOutputStream(runfileName);
            runProperties.store(fileOut, null);
            fileOut.close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Read exit code from file

    public int getExitCode () {
        Properties runProperties = new Properties();
        // Returned when the file or the exitcode key can't be read; the loaded properties are also
        // stored back to the file.
        int retMe=-100;
        try (FileInputStream fileIn=new FileInputStream(runfileName)) {
            runProperties.load(fileIn);
            String strStatus=runProperties.getProperty("exitcode");
            retMe=Integer.parseInt(strStatus);
            FileOutputStream fileOut=new FileOutputStream(runfileName);
            runProperties.store(fileOut, null);
            fileOut.close();
        } catch (Exception e) {  }
        return retMe;
    }

}
