/*
 * Restores a journal database from a backup folder the user picks. dbRestore runs the whole
 * sequence: it asks isPasswordProtected whether to show an extra confirmation, then deletes and
 * recreates Journal_Database, copies the backup's start-up files into the working directory, and
 * copies the log, seg0 and tmp subfolders and the backup's top-level files. After that it removes
 * the start-up files from the database folder, relaunches the journal and exits. Every database
 * and launcher path starts with strMacPathModification, which the constructor sets once before any
 * restore can run, and the owning JournalRestorer is used only to switch the wait cursor on and
 * off.
 */
package restorer;

import java.awt.Cursor;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Obtains files and restores them</p>
 * 
 */
public class JournalBackup 
{    
    //access to journal restorer components
    JournalRestorer tRest;
    
    //mac path modification
    String strMacPathModification = "";
    
    //constuctor
    public JournalBackup(JournalRestorer tRestIn)
    {
        // The restorer frame is kept so dbRestore can show the wait cursor on it and reset it in
        // its finally block.
        tRest = tRestIn;
        try
        {
            System.out.println("Setting mac path modification ...");
            // On macOS the prefix "../../../" makes relative paths resolve three folders above the
            // working directory, e.g. "../../../Journal_Database". On other systems it stays
            // empty, so paths resolve against the working directory itself.
            if (System.getProperty("os.name").toLowerCase().startsWith("mac"))
            {
                strMacPathModification = "../../../";
                System.out.println("Mac path modification set -" + strMacPathModification);
            }
        }
        catch (Exception ex)
        {
            // If the check fails, the prefix keeps its empty default and restores use paths
            // relative to the working directory.
            System.err.println("Error at JournalBackup constructor: " + ex);
        }
    }
    
    //deletes the selected directory and its contents
    private void deleteFiles(File fleSelected)
    {
        // Deletes depth-first: each child is removed before its parent because File.delete only
        // removes empty directories. If fleSelected does not exist, listFiles returns null and the
        // loop throws; the catch absorbs that, so nothing is deleted. The boolean results of
        // delete are discarded, so individual failures go unnoticed.
        try
        {
            //obtain list of files from selected path
            File[] fls = fleSelected.listFiles();
           
            //delete files
            for (File i : fls)
            {    
                //cycle to child directory and delete files
                System.out.println("Deleting: " + i.getName());
                // Recursion empties the subdirectory, and the recursive call's final delete then
                // removes the subdirectory itself.
                if(i.isDirectory())
                {
                    deleteFiles(i);
                }
                else
                {
                //delete files from directory
                    i.delete();
                }
            }
            
            //delete dir at current index
            System.out.println("Deleting: " + fleSelected.getName());
            // Done last so the directory is already empty when deleted.
            fleSelected.delete();
        }
        catch (Exception ex)
        {
            System.out.println("Error at FileSandbox.dbRestore: "
                    + ex);
        }
    }
    
    /**
     * checks whether the target back up file is password protected (asking the
     * user to confirm if so), then replaces the existing journal_database
     * directory with the content of the directory selected.
     */
    public void dbRestore()
    {
        String strPasswordProtection = "The backup file you are about to restore is password protected.\n" +
                "Therefore, you will need to enter the password set at the time the \n" +
                "backup was made when you re-open your journal.\n\n" +
                "Please click OK if you wish to proceed.";
        
        try
        {
            //launch file chooser
            JFileChooser fc = new JFileChooser();
            // The backup is expected to be a folder tree with log, seg0 and tmp inside, so only
            // directories can be chosen.
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // A cancel or escape is detected from the dialog's return value: the chooser keeps a
            // highlighted folder as its selected file even after Cancel.
            int intChoice = fc.showOpenDialog(fc);
            File fleBackUp = fc.getSelectedFile();
           
            //determine if cancel/escape button selected
            //if no folder approved go no further 
            if (intChoice == JFileChooser.APPROVE_OPTION)
            {
                // Stays false for unprotected backups, so they restore without the extra prompt.
                boolean blnCancel = false;
                
                //check if file is password protected, if so, check if 
                //user requires further action before restoring
                if (isPasswordProtected(fleBackUp))
                {
                    // Any answer other than OK, including closing the dialog, cancels the restore.
                    if (JOptionPane.showConfirmDialog(
                        null, 
                        strPasswordProtection,
                        "Password Protected Backup File", 
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE
                        ) != JOptionPane.OK_OPTION)
                    {
                        blnCancel = true;
                    }
                }
                
                //return if cancelled operation 
                if (!blnCancel)
                {
                    //set mouse cursor
                    tRest.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    //check the backup holds the log, seg0 and tmp folders before anything is deleted
                    for (String strFolder : new String[] {"log", "seg0", "tmp"})
                    {
                        File fleFolder = new File(fleBackUp, strFolder);
                        if (!fleFolder.isDirectory())
                        {
                            throw new NoSuchFileException(fleFolder.getAbsolutePath());
                        }
                    }

                    //delete journal database
                    System.out.println("Line 119, JournalBackUp.dbRestore: Deleting Files - " + strMacPathModification + "Jounal_Database");
                    // The old database folder is deleted and then recreated empty, so the
                    // per-folder copies below have an existing parent to write into.
                    File fleDispense = new File(strMacPathModification + "Journal_Database");
                    System.out.println("Line 121, File Exists for - " + strMacPathModification + "Jounal_Database:" + fleDispense.exists());
                    deleteFiles(fleDispense);
                    File fleReCreateJournal = new File(strMacPathModification + "Journal_Database");
                    fleReCreateJournal.mkdir();

                    //path from user selected backup
                    Path pthBackupLocation = Paths.get(fc.getSelectedFile().getAbsolutePath());

                    //copy start up files to the working directory
                    copyStartUpFiles(fc.getSelectedFile());

                    //log files location
                    Path pthSource = Paths.get(pthBackupLocation + "/log");
                    Path pthDestination = Paths.get(strMacPathModification + "Journal_Database/log");
                    // Files.copy on a directory creates only an empty directory at the
                    // destination; the loop below copies its entries one by one. Only the top
                    // level is filled, and any subfolder inside log would arrive empty.
                    Files.copy (pthSource, pthDestination, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("\n\n\n********\n Copying Log Files \nSource Dir: " + pthBackupLocation + "/log/" +
                            "Dest'n Dir:   : " + pthBackupLocation + "/log/\n*********\n\n");
                    // Each entry's name is rejoined onto the backup and destination path strings
                    // to build its source and target.
                    DirectoryStream<Path> ds = Files.newDirectoryStream(pthSource);
                    for (Path i : ds)
                    {
                        System.out.println(i.getFileName());
                        Path pthLogSource = Paths.get(pthBackupLocation + "/log/" + i.getFileName()); 
                        Path pthLogDest = Paths.get(strMacPathModification + "Journal_Database/log/" + i.getFileName());
                        Files.copy(pthLogSource, pthLogDest, StandardCopyOption.REPLACE_EXISTING);
                    }
                    ds.close();

                    //seg0 files location
                    pthSource = Paths.get(pthBackupLocation + "/seg0");
                    pthDestination = Paths.get(strMacPathModification + "Journal_Database/seg0");
                    // Same pattern as log: the empty seg0 folder is created first, then each entry
                    // is copied into it.
                    Files.copy (pthSource, pthDestination, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("\n\n\n********\n Copying Seg Files:\nSource Dir: " + pthSource.toString() + 
                            "Dest'n Dir:   : " + pthDestination.toString() + "\n*********\n\n");
                    ds = Files.newDirectoryStream(pthSource);
                    for (Path i : ds)
                    {
                        System.out.println(i.getFileName());
                        Path pthSeg0Source = Paths.get(pthBackupLocation + "/seg0/" + i.getFileName());
                        Path pthSeg0Dest = Paths.get(strMacPathModification + "Journal_Database/seg0/" + i.getFileName());
                        Files.copy(pthSeg0Source, pthSeg0Dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                    ds.close();

                    //tmp files location
                    pthSource = Paths.get(pthBackupLocation + "/tmp");
                    pthDestination = Paths.get(strMacPathModification + "Journal_Database/tmp");
                    // Same pattern for tmp. A backup lacking any of these three folders was
                    // refused above, before the database folder was deleted.
                    Files.copy (pthSource, pthDestination, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("\n\n\n********\n Copying tmp Files: \nSource Dir: " + pthSource.toString() + 
                            "Dest'n Dir:   : " + pthDestination.toString() + "\n*********\n\n");
                    ds = Files.newDirectoryStream(pthSource);
                    for (Path i : ds)
                    {
                        System.out.println(i.getFileName());
                        Path pthTmpSource = Paths.get(pthBackupLocation + "/tmp/" + i.getFileName());
                        Path pthTmpDest = Paths.get(strMacPathModification + "Journal_Database/tmp/" + i.getFileName());
                        Files.copy(pthTmpSource, pthTmpDest, StandardCopyOption.REPLACE_EXISTING);
                    } 
                    ds.close();

                    //copy the remaining file from journal database root
                    pthSource = pthBackupLocation;
                    pthDestination = Paths.get(strMacPathModification + "Journal_Database");
                    System.out.println("\n\n\n********\n Copying remaining file from Journal_Database root folder: \nSource Dir: " + pthSource.toString() + 
                            "Dest'n Dir:   : " + pthDestination.toString() + "\n*********\n\n");
                    // Copies only plain files from the backup root, since the subfolders were
                    // handled above. This also copies start-up.xml and start-up.dtd into
                    // Journal_Database, and clearStartUpFiles removes them again afterwards.
                    ds = Files.newDirectoryStream(pthSource);
                    for (Path i : ds)
                    {
                        System.out.println(i.getFileName());
                        Path pthSrc = Paths.get(pthSource + "/" + i.getFileName());
                        Path pthDest = Paths.get(strMacPathModification + "Journal_Database/" + i.getFileName());
                        if (!(pthSrc.toFile().isDirectory()))
                        {
                            // REPLACE_EXISTING lets a root file overwrite a same-named file
                            // already copied into the folder.
                            Files.copy(pthSrc, pthDest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    ds.close();

                    //delete start up files from the journal database directory
                    clearStartUpFiles();

                    //inform restore complete
                    JOptionPane.showMessageDialog(
                            null, 
                            "Restore complete! \n\nPlease click OK to " + "re-open the Resonance Journal." ,
                            "Restore Complete!",
                            JOptionPane.INFORMATION_MESSAGE);

                    //reopen the journal following restore
                    reLaunchRJ();
                }
            }    
        }
        catch (Exception ex)
        {
            // Any failure, including a missing subfolder or a copy error, ends the restore here
            // with a warning dialog; nothing that was already deleted or copied is undone.
            System.err.println("Error at tjp_restorer.JournalBackup.dbRestore: " + ex);
            JOptionPane.showMessageDialog(
                    null, 
                    "Restore failed: \n" + ex ,
                    "Restore Failed",
                    JOptionPane.WARNING_MESSAGE);
            
        }
        finally
        {
            //re-set mouse cursor
            tRest.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
    
    /**
     * reads the back up's start up xml to determine whether it is password protected
     * 
     * @param fleBackUp
     */
    private boolean isPasswordProtected(File fleBackUp)
    {
        // Reads the text of the root element's first child's first child. Boolean.valueOf returns
        // true only for "true" in any case, so "True" gives true and "yes" gives false. A missing
        // file, a parse error or a null node ends in the catch, and the method returns false, so
        // such a backup restores without the password prompt.
        try
        {
            //aquire back up file; obtain password specification and return value
            Document docStartUp = new XML_DocumentBuilder().getDocument(fleBackUp.getAbsolutePath() + File.separator + "start-up.xml");
            Element elmtRoot = docStartUp.getDocumentElement();
            return Boolean.valueOf(elmtRoot.getFirstChild().getFirstChild().getNodeValue());
        }
        catch (Exception ex)
        {
            System.err.println("Error at JournalBackup.isPasswordProtected: " + ex);
        }
        
        //default
        return false;
    }
    
    /**
     * copies the back up's start up files to the working directory
     * 
     * @param fleBackUpLocation
     */
    private void copyStartUpFiles(File fleBackUpLocation)
    {
        try
        {
            // Start-up files go to the working directory without the macOS prefix, unlike the
            // database paths. A file missing from the backup is skipped silently and the existing
            // working copy is kept.
            File fleStartUpXml = new File(fleBackUpLocation.getAbsolutePath() + File.separator + "start-up.xml");
            File fleStartUpDtd = new File(fleBackUpLocation.getAbsolutePath() + File.separator + "start-up.dtd");
            
            //copy from backup location to current start up files replacing any existing file
            if (fleStartUpXml.exists())
            {
                Files.copy(fleStartUpXml.toPath(), new File("start-up.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (fleStartUpDtd.exists())
            {
                Files.copy(fleStartUpDtd.toPath(), new File("start-up.dtd").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            
        }
        catch (Exception ex)
        {
            System.err.println("Error at JournalBackup.copyStartFiles: " + ex);
        }
    }
    
    /**
     * clears start up files as listed (deletes them from the journal database directory).
     */
    private void clearStartUpFiles()
    {
        try
        {
            // These are the copies made by dbRestore's root-file loop; the working-directory
            // copies written by copyStartUpFiles are left in place.
            File fleStartUpXml = new File(strMacPathModification + "Journal_Database" + File.separator + "start-up.xml");
            File fleStartUpDtd = new File(strMacPathModification + "Journal_Database" + File.separator + "start-up.dtd");  
            
            //delete original
            if (fleStartUpXml.exists())
            {
                fleStartUpXml.delete();
            }
            if (fleStartUpDtd.exists())
            {
                fleStartUpDtd.delete();
            }
        }
        catch (Exception ex)
        {
            System.err.println("Error at JournalBackup.clearStartUpFiles: " + ex);
        }
    }
    
    //relaunch the journal
    private void reLaunchRJ()
    {
        try
        {
            String strRJ;
            // On Windows the executable is named relative to the working directory. Elsewhere the
            // "open" command is used with the prefixed path, e.g. "open
            // ../../../Resonance_Journal.command" on macOS.
            if (System.getProperty("os.name").toLowerCase().startsWith("win"))
            {
                strRJ = "Resonance_Journal.exe";
            }
            else
            {
                strRJ = "open " + strMacPathModification + "Resonance_Journal.command";
            }
            
            Runtime.getRuntime().exec(strRJ); 
            // The restorer exits as soon as the launch command has been started. If exec throws,
            // exit is skipped and the restorer window stays open.
            System.exit(0);
        }
        catch (Exception ex)
        {
            System.err.println("Error at JournalBackup.reLaunchRJ: " + ex);
        }
    }
}
