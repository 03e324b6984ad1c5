/*
 * Sets Swing's look and feel to the system's own. A failure is printed and the default look and
 * feel stays, so the window still opens.
 */
package restorer;

import javax.swing.UIManager;

/**
 * <p>Sets the look and feel of the restorer</p>
 * 
 */
public class MyLookAndFeel 
{
    //set system look & feel
    public static void setLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex)
        {
            System.err.println("Error at MyLookAndFeel.setLookAndFeel: " + ex);
        }
    }
}
