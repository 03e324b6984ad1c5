/*
 * Starts the restorer as a user would and checks its window under a real display.
 */
package restorer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class JournalRestorerTest
{
    //dispose every window a test left open
    @AfterEach
    void disposeWindows() throws Exception
    {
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
        JournalRestorer.main(new String[0]);
        boolean[] blnShown = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Frame i : Frame.getFrames())
            {
                if (i instanceof JournalRestorer && i.isShowing() && "Journal Backup Restorer".equals(i.getTitle()))
                {
                    JButton btn = ((JournalRestorer) i).btnRestore;
                    blnShown[0] = btn.isShowing() && btn.isEnabled() && "Restore".equals(btn.getText());
                }
            }
        });
        assertTrue(blnShown[0], "restorer window with an enabled Restore button is showing");
    }
}
