package org.pellebex;

import java.io.File;
import java.io.FileWriter;
import java.util.UUID;

/**
* Settings for cryptographics signatures.
* Singleton that provides PGP functionality for target hosts.
* Also check and set if Hosts require verification for executables.
* Supposes the availability of a command line pgp program <i> such as gnupg in Unix systems.</i>
*/
public final class ExecSecurity {
    /** This is a singleton. */
    private static ExecSecurity eSecInstance = null;
    /**
    * Get the instance of ExecSecurity for this system.
    * @return This is a singleton and thus, returns always the same instance.
    */
    public static synchronized ExecSecurity getInstance() {
        // Lazy creation inside a synchronized method, so concurrent first callers still share one
        // instance.
        if (eSecInstance == null) {
            eSecInstance = new ExecSecurity();
        }
        return eSecInstance;
    }
    // Constructor is private because class is singleton.
    private ExecSecurity() {
    }
    /**
     * Static, so it is shared by every caller. It stays "" until signerOK completes a signing
     * round trip whose verify output holds a quoted identity.
     */
    private static String myIdent = "";
    private boolean securityIsOn = false;//Do NOT turn on by default.
    /**
    * Check if security is turned on by user.
    * @return true if this is active.
    */
    public boolean securityOn() {
        return securityIsOn;
    }
    /**
    * Turn user's security preferences off.
    */
    public void turnOff() {
        securityIsOn = false;
    }
    /**
    * Turn this node on security-wise.
    * @return "" if no error OR a message of the error.
    */
    public String turnOn() {
        // Security is only switched on after a full sign-and-verify round trip succeeds. On
        // failure the flag keeps its prior value and the diagnostic is returned.
        String diags = signerOK();
        if("".equals(diags)) {
            securityIsOn = true;
        }
        return diags;
    }
    /**
    * Get the PGP identity of this host.
    * @return pgp ID string
    */
    public String getMyIdentity() {
        return myIdent;
    }
    /**
    * List identities to which you have signed.
    * @return signers in this system
    */
    public String getSigners() {
        String cmdOut = StaticTools.execGet("gpg  --list-keys", false);
        if (cmdOut == null) {
            cmdOut = "";
        }
        String signers = "";
        String[] parts = cmdOut.split("\n");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("uid")) {
                // Drops "uid" and the character after it; trim then removes the column padding.
                String thisLine = parts[i].substring(4);
                thisLine = thisLine.trim();
                signers += thisLine + "\n";
            }
        }
        return signers;
    }
    /**
    * Secure file signer.
    * @param fileName to sign
    */
    public void clearSignFile(String fileName) {
        String cmdOut;
        cmdOut = StaticTools.execGet("gpg --no-tty --clearsign "
                                      + fileName, true);
        // Empty gpg output is taken as success. Only then is the unsigned original deleted,
        // leaving the clearsigned .asc copy.
        if("".equals(cmdOut)) {//signature ok.
            File beGone = new File(fileName);
            beGone.delete();
        }
    }
    /**
    * File authenticator.
    * @param ascFileName file to verify
    * @return empty ("") if all OK, an error string otherwise
    */
    public String verifySignature(String ascFileName) {
        String cmdOut =  StaticTools.execGet("gpg --verify " + ascFileName, true);
        // Success is recognised only by "Good signature" in the gpg output. Any other output is
        // handed back whole as the error text.
        if (cmdOut.indexOf("Good signature") > 0) {
            return "";
        } else {
            return cmdOut;
        }
    }

    /**
    * Tell UI that PGP command line client can be executed.
    * In macOS, we also use this function to set the GPG key that we use to sign.
    * Called at the beginning of the execution.
    * In macOS the gpg signing may prompt for a password in a GUI.
    * In macOS, we need to call gpg from a terminal to obtain a passphrase necessary for
    * signing files. Therefore, we create a temporary script (.command).
    * @return "" if no errors are encountered, a message about the error otherwise.
    */
    public static String signerOK() {
        // To determine the return value that we give,
        // we need these steps:
        // 1.create a file: file.txt
        // 2.do a signature operation on file.txt, we create file.txt.asc
        // 3.we check file.txt.asc
        // 4.remove file.txt file.txt.asc
        String testFileName = UUID.randomUUID().toString() + ".txt";
        File testFile = new File(testFileName);
        File ascFile = new File(testFileName + ".asc");
        // 1.
        try {
            FileWriter fileWr = new FileWriter(testFile);
            fileWr.write(testFileName + "\n");
            fileWr.close();
        } catch (Exception e) {
        }
        // 2. We directly check if a signer is needed.
        String cmdOut;
        cmdOut = StaticTools.execGet("gpg --no-tty --clearsign "
                                      + testFileName, true);
        // gpg could not prompt for a passphrase because of --no-tty. Signing is retried in a
        // terminal window where the user can type it.
        if (cmdOut.indexOf("no terminal at all") > 0) {
            String shellOut = "";
            String myOs = System.getProperty("os.name");
            if (myOs.startsWith("Mac")) {
                // create script
                String myDir = System.getProperty("user.dir");
                // A .command file is opened in Terminal by the macOS open command, so gpg gets a
                // terminal there.
                String commandFileName = testFileName.replace(".txt", ".command");
                File commandFile = new File(commandFileName);
                FileWriter fileWr;
                try {
                    fileWr = new FileWriter(commandFile);
                    fileWr.write("cd " + myDir + "\n"
                                 +"gpg --clearsign " + testFileName + "\n");
                    fileWr.close();
                    shellOut = StaticTools.execGet("chmod +x " + commandFileName, true);
                    Thread.sleep(2000);
                    shellOut = StaticTools.execGet("open " + commandFileName, true);
                    // Gives the opened script time to start gpg. Otherwise ps could show no
                    // "clearsign" yet and the wait below would end at once.
                    Thread.sleep(2000);
                    boolean goOn = true;
                    // Polls ps every 2 s with no timeout. Any process whose line contains
                    // "clearsign" keeps this waiting, not only the one started here.
                    while (goOn) {
                        shellOut = StaticTools.execGet("ps", true);
                        if (shellOut.indexOf("clearsign")==-1) {
                            goOn = false;
                        } else {
                            System.out.println("waiting");
                            Thread.sleep(2000);
                        }
                    }
                    commandFile.delete();
                } catch (Exception e) {
                }
            } else {
                // On other systems an xterm supplies the terminal for the passphrase prompt.
                shellOut = StaticTools.execGet("xterm -e gpg --clearsign "
                                         + testFileName, true);
            }
            System.out.println(shellOut);
        }
        // 3.
        testFile.delete();
        // Only the .asc copy is needed from here on; the plain test file is already gone.
        if (ascFile.exists()) {
            cmdOut =  StaticTools.execGet("gpg --verify "
                                          + testFileName + ".asc", true);
            // The identity is the text between the first two double quotes of the verify output.
            // With fewer than two quotes myIdent is left unchanged.
            int firstQuotePos = cmdOut.indexOf("\"");
            int lastQuotePos = cmdOut.indexOf("\"", firstQuotePos + 1);
            if (lastQuotePos > 0) {
                myIdent = cmdOut.substring(firstQuotePos + 1, lastQuotePos);
            }
            // 4.
            ascFile.delete();
            return "";
        } else {
            // cmdOut here is still the output of the signing attempt. Empty output with no .asc
            // file suggests gpg did not run at all.
            if ("".equals(cmdOut)) {
                return "No response: maybe you do not have the PGP program?";
            } else {
                if (cmdOut.indexOf("no default") > 0) {
                    return "No default pgp key. Please check your PGP configuration.";
                }
            }
            if(!ascFile.exists()) {
                return "PGP could not produce a signed file.";
            }
        }
        return "unspecified error";
    }
}
