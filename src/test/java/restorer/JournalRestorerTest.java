/*
 * Starts the restorer as a user would and drives its Restore button and the real dialogs under a
 * display. The working directory is target/journal, which holds the journal launcher's stand-in;
 * stubs/ is first on PATH, and a SecurityManager refuses System.exit and records it.
 */
package restorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test resets the working directory, starts the restorer through main, then finds and clicks
 * its dialogs by title. The helpers poll in 100 ms steps because each dialog opens on the event
 * thread some time after the queued click.
 */
public class JournalRestorerTest
{
    /**
     * The flag is volatile because it is set on whichever thread calls System.exit and read on the
     * test thread; setUpOldDatabase clears it before each test.
     */
    static volatile boolean blnExitAsked;

    /**
     * JUnit gives each test a new empty folder here; makeBackup fills it and chooseBackup selects
     * it in the chooser.
     */
    @TempDir
    Path pthBackup;

    //refuse System.exit, record it, allow everything else; copy the launcher stand-in in
    @BeforeAll
    static void setUpJournalFolder() throws Exception
    {
        // The empty checkPermission below lets every other check pass, so Swing, file access and
        // starting the journal process still work; only checkExit refuses.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkExit(int intStatus)
            {
                // The flag is set before throwing, so the test sees the exit request even though
                // the restorer's System.exit call ends in a SecurityException.
                blnExitAsked = true;
                throw new SecurityException("exit refused by the tests");
            }

            @Override
            public void checkPermission(Permission perm)
            {
            }
        });
        // Each .command file in the stubs folder under the build's basedir is copied into the
        // working directory.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(System.getProperty("basedir"), "stubs"), "*.command"))
        {
            for (Path i : ds)
            {
                // The target is the bare file name, which resolves against the working directory;
                // COPY_ATTRIBUTES keeps the file's permissions, such as an executable bit.
                Files.copy(i, i.getFileName(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    @AfterAll
    static void tearDownSecurityManager()
    {
        // The default is restored so that later code in the same JVM can exit normally.
        System.setSecurityManager(null);
    }

    //an old journal database, and no start-up files or record from an earlier test
    @BeforeEach
    void setUpOldDatabase() throws Exception
    {
        // The whole tree is removed first, because the contents assertions compare every file, and
        // files restored by an earlier test would break them.
        delete(Paths.get("Journal_Database"));
        // A leftover record or start-up file would let the record poll or the equality checks pass
        // on stale data.
        for (String i : new String[] {"start-up.xml", "start-up.dtd", "journal-opened.txt"})
        {
            Files.deleteIfExists(Paths.get(i));
        }
        // A single known file lets a test prove the database is untouched with
        // Map.of("old-entry.dat", "old").
        write(Paths.get("Journal_Database", "old-entry.dat"), "old");
        // The flag is static, so it must be cleared here or it would carry over from an earlier
        // test.
        blnExitAsked = false;
    }

    //dispose every window a test left open
    @AfterEach
    void disposeWindows() throws Exception
    {
        // Windows are disposed on the event thread before the next test starts.
        SwingUtilities.invokeAndWait(() -> {
            for (Window i : Window.getWindows())
            {
                i.dispose();
            }
        });
    }

    @Test
    void mainShowsWindowWithRestoreButton() throws Exception
    {
        JButton btnRestore = startRestorer();
        boolean[] blnShown = new boolean[1];
        // The checks run on the event thread, and the one-element array carries the result out of
        // the lambda.
        SwingUtilities.invokeAndWait(() -> blnShown[0] = btnRestore.isShowing() && btnRestore.isEnabled()
                && "Restore".equals(btnRestore.getText())
                && "Journal Backup Restorer".equals(((Frame) SwingUtilities.getWindowAncestor(btnRestore)).getTitle()));
        assertTrue(blnShown[0], "restorer window with an enabled Restore button is showing");
    }

    @Test
    void restoreReplacesDatabaseAndRelaunchesJournal() throws Exception
    {
        makeBackup("false", true);
        chooseBackup(true);
        click(waitForDialog("Restore Complete!"), "OK");
        Path pthRecord = Paths.get("journal-opened.txt");
        // The test waits up to 100 × 100 ms = 10 s for the relaunched journal process to write its
        // record naming c20.dat, since that file appears only after the process runs.
        for (int i = 0; i < 100 && !(Files.exists(pthRecord) && read(pthRecord).contains("c20.dat")); i++)
        {
            Thread.sleep(100);
        }
        Map<String, String> mapExpected = new TreeMap<>();
        for (String i : new String[] {"log/log1.dat", "seg0/c10.dat", "seg0/c20.dat", "tmp/t1.dat", "service.properties"})
        {
            mapExpected.put(i, "backup " + i);
        }
        // TreeMap equality ignores order. The absence of old-entry.dat shows the old database was
        // replaced rather than merged into.
        assertEquals(mapExpected, contents(Paths.get("Journal_Database")));
        assertEquals(read(pthBackup.resolve("start-up.xml")), read(Paths.get("start-up.xml")));
        assertEquals(read(pthBackup.resolve("start-up.dtd")), read(Paths.get("start-up.dtd")));
        // The record must name the restored file by its path under Journal_Database.
        assertTrue(read(pthRecord).contains("Journal_Database/seg0/c20.dat"), "journal stand-in recorded the restored database");
        assertTrue(blnExitAsked, "exit asked for");
    }

    @Test
    void passwordProtectedBackupCancelledLeavesDatabase() throws Exception
    {
        // The value "true" goes into the password element, which makes the restorer show its
        // password-protected dialog.
        makeBackup("true", true);
        chooseBackup(true);
        click(waitForDialog("Password Protected Backup File"), "Cancel");
        // The fixed wait gives any restore that wrongly went ahead time to change the folder or
        // show its dialog.
        Thread.sleep(1000);
        assertEquals(Map.of("old-entry.dat", "old"), contents(Paths.get("Journal_Database")));
        assertNull(findDialog("Restore Complete!"));
    }

    @Test
    void backupWithoutTmpReportsRestoreFailedAndKeepsDatabase() throws Exception
    {
        makeBackup("false", false);
        chooseBackup(true);
        JDialog dlgFailed = waitForDialog("Restore Failed");
        String[] strMessage = new String[1];
        SwingUtilities.invokeAndWait(() -> strMessage[0] = String.valueOf(find(dlgFailed, JOptionPane.class).getMessage()));
        // The failure message must name the missing tmp folder inside the chosen backup.
        assertTrue(strMessage[0].contains(pthBackup.resolve("tmp").toString()), strMessage[0]);
        assertFalse(blnExitAsked);
        assertEquals(Map.of("old-entry.dat", "old"), contents(Paths.get("Journal_Database")));
    }

    @Test
    void cancelInChooserWithFolderSelectedLeavesDatabase() throws Exception
    {
        makeBackup("false", true);
        chooseBackup(false);
        // A fixed wait, then no dialog of any title may be showing.
        Thread.sleep(1500);
        for (Window i : Window.getWindows())
        {
            assertFalse(i instanceof JDialog && i.isShowing(), "no further dialog");
        }
        assertEquals(Map.of("old-entry.dat", "old"), contents(Paths.get("Journal_Database")));
    }

    @Test
    void noAtFirstWarningOpensNoChooser() throws Exception
    {
        JButton btnRestore = startRestorer();
        // The click uses invokeLater, because it opens modal dialogs on the event thread and
        // invokeAndWait would block until they closed.
        SwingUtilities.invokeLater(btnRestore::doClick);
        click(waitForDialog("Restore Entries from Backup"), "No");
        Thread.sleep(1000);
        // "Open" is the chooser's title, as waited for in chooseBackup.
        assertNull(findDialog("Open"));
        assertEquals(Map.of("old-entry.dat", "old"), contents(Paths.get("Journal_Database")));
    }

    //start the program as its jar does and return its Restore button
    private JButton startRestorer() throws Exception
    {
        // The invokeAndWait below runs only after any events that main queued.
        JournalRestorer.main(new String[0]);
        JButton[] btn = new JButton[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Frame i : Frame.getFrames())
            {
                // Frames from earlier tests can still be listed after disposal, so only a showing
                // one counts.
                if (i instanceof JournalRestorer && i.isShowing())
                {
                    btn[0] = ((JournalRestorer) i).btnRestore;
                }
            }
        });
        // The result stays null if no showing restorer frame was found.
        return btn[0];
    }

    //Restore, Yes, Yes, then select the backup folder in the chooser and press Open or Cancel
    private void chooseBackup(boolean blnOpen) throws Exception
    {
        JButton btnRestore = startRestorer();
        SwingUtilities.invokeLater(btnRestore::doClick);
        click(waitForDialog("Restore Entries from Backup"), "Yes");
        click(waitForDialog("Select an Option"), "Yes");
        JDialog dlgChooser = waitForDialog("Open");
        // The selection is set on the event thread, as with any Swing component.
        SwingUtilities.invokeAndWait(() -> find(dlgChooser, JFileChooser.class).setSelectedFile(pthBackup.toFile()));
        click(dlgChooser, blnOpen ? "Open" : "Cancel");
    }

    //a backup folder as the journal writes it; tmp/ left out when blnTmp is false
    private void makeBackup(String strPassword, boolean blnTmp) throws Exception
    {
        for (String i : new String[] {"log/log1.dat", "seg0/c10.dat", "seg0/c20.dat", "tmp/t1.dat", "service.properties"})
        {
            // Paths under tmp/ are skipped when blnTmp is false; all other entries are always
            // written.
            if (blnTmp || !i.startsWith("tmp/"))
            {
                write(pthBackup.resolve(i), "backup " + i);
            }
        }
        // The DOCTYPE names start-up.dtd, a relative system id, so the parser reads the dtd from
        // the same backup folder.
        write(pthBackup.resolve("start-up.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE startup SYSTEM \"start-up.dtd\">\n"
                + "<startup>\n  <password>" + strPassword + "</password>\n</startup>\n");
        // The dtd declares element content for startup, so XML_DocumentBuilder drops the
        // whitespace around password.
        write(pthBackup.resolve("start-up.dtd"), "<!ELEMENT startup (password)>\n<!ELEMENT password (#PCDATA)>\n");
    }

    private static JDialog findDialog(String strTitle) throws Exception
    {
        JDialog[] dlg = new JDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Window i : Window.getWindows())
            {
                // If several showing dialogs share a title, the last one listed is returned.
                if (i instanceof JDialog && i.isShowing() && strTitle.equals(((JDialog) i).getTitle()))
                {
                    dlg[0] = (JDialog) i;
                }
            }
        });
        return dlg[0];
    }

    private static JDialog waitForDialog(String strTitle) throws Exception
    {
        // The search gives up after 100 tries of 100 ms, about 10 s.
        for (int i = 0; i < 100; i++)
        {
            JDialog dlg = findDialog(strTitle);
            if (dlg != null)
            {
                return dlg;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog titled " + strTitle);
    }

    //press the dialog's button with this text, as a user's click would
    private static void click(Container con, String strText) throws Exception
    {
        JButton[] btn = new JButton[1];
        // Only a showing button whose text matches exactly is taken, searched on the event thread.
        SwingUtilities.invokeAndWait(() -> btn[0] = findAll(con, JButton.class)
                .filter(i -> strText.equals(i.getText()) && i.isShowing()).findFirst().orElse(null));
        assertTrue(btn[0] != null, "no button " + strText);
        // The button is pressed with invokeLater because the press may open a modal dialog, which
        // would block invokeAndWait.
        SwingUtilities.invokeLater(btn[0]::doClick);
    }

    private static <T> T find(Container con, Class<T> cls)
    {
        // This throws NoSuchElementException when no component of the type exists under con.
        return findAll(con, cls).findFirst().orElseThrow();
    }

    private static <T> Stream<T> findAll(Component cmp, Class<T> cls)
    {
        // The walk is depth-first: the component itself comes before its children, so findFirst
        // returns the outermost match.
        Stream<T> stm = cls.isInstance(cmp) ? Stream.of(cls.cast(cmp)) : Stream.empty();
        if (cmp instanceof Container)
        {
            for (Component i : ((Container) cmp).getComponents())
            {
                stm = Stream.concat(stm, findAll(i, cls));
            }
        }
        return stm;
    }

    //relative path to contents of every file under the folder
    private static Map<String, String> contents(Path pthDir) throws Exception
    {
        Map<String, String> map = new TreeMap<>();
        try (Stream<Path> stm = Files.walk(pthDir))
        {
            // Casting the iterator method to Iterable lets the filtered stream be used in a
            // for-each; the try block closes the walk.
            for (Path i : (Iterable<Path>) stm.filter(Files::isRegularFile)::iterator)
            {
                // The separator is replaced so that keys take the form "seg0/c10.dat" on every
                // platform.
                map.put(pthDir.relativize(i).toString().replace(File.separatorChar, '/'), read(i));
            }
        }
        return map;
    }

    private static void write(Path pth, String str) throws Exception
    {
        // The parent folders are created first, such as log/ for log/log1.dat.
        Files.createDirectories(pth.getParent());
        Files.writeString(pth, str);
    }

    private static String read(Path pth) throws Exception
    {
        return Files.readString(pth);
    }

    private static void delete(Path pth) throws Exception
    {
        if (Files.exists(pth))
        {
            try (Stream<Path> stm = Files.walk(pth))
            {
                // In reverse order a child path sorts before its parent, since it extends the
                // parent's path, so files go before their folders; the delete results are ignored.
                stm.sorted((a, b) -> b.compareTo(a)).forEach(i -> i.toFile().delete());
            }
        }
    }
}
