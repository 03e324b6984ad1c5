/*
 * Shows a small window with a single Restore button and, after two confirmation dialogs, hands
 * control to JournalBackup.dbRestore to replace the journal database from a chosen backup. The
 * constructor creates the JournalBackup first and passes the frame itself, so the restore can
 * change this window's cursor while it runs.
 */
package restorer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * a restorer extension that replaces the current journal database with the
 * content of a selected back up directory.
 * 
 */
public class JournalRestorer extends JFrame implements ActionListener
{
    //components
    JournalBackup jBack;
    JButton btnBackup;
    JButton btnRestore;
    
    //constructor
    public JournalRestorer()
    {
        try
        {
            //construct TJP BackUp
            jBack = new JournalBackup(this);
            
            //set size/close/title attributes
            setTitle("Journal Backup Restorer");
            // Closing the window disposes only this frame rather than calling System.exit
            // directly.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setSize(500,500);
            setLocationRelativeTo(null);
            
            //invoke look & feel, GUI components
            MyLookAndFeel.setLookAndFeel();
            GridBagLayout gb = new GridBagLayout();
            GridBagConstraints gc = new GridBagConstraints();
            setLayout(gb);
            
            //place components
            gc.anchor = GridBagConstraints.CENTER;
            Box bx = Box.createVerticalBox();
            // With a GridBagLayout and a single CENTER-anchored cell, the vertical box sits in the
            // middle of the 500 by 500 frame.
            add(bx, gc);
            
            //buttons
            btnRestore = new JButton("Restore");
            btnRestore.addActionListener(this);
            bx.add(btnRestore);
            
            //display TJP Backup Restorer
            setVisible(true);
        }
        catch (Exception ex)
        {
            System.err.println("Error at TJP_Restorer constructor: " + ex);
        }
    }
    
    //===============================
    //Main method to run
    //===============================
    public static void main (String[] args)
    {
        try
        {   
            // The constructor catches its own exceptions, and anything else raised here is
            // silently discarded.
            new JournalRestorer();
        }
        catch (Exception e)
        {
            
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only the Restore button is handled; events from any other source are ignored.
        if (e.getSource() == btnRestore)
        {
            // Swing's OK_OPTION and YES_OPTION share the value 0, so comparing with OK_OPTION
            // accepts Yes. Answering No, Cancel or closing a dialog throws a bare Exception, which
            // the catch below turns into a log line, ending the action.
            try
            {
                //ensure user is happy to proceed in restoring files
                int intResponse = JOptionPane.showConfirmDialog(
                        this, 
                        "Warning: the restore operation will delete \n" +
                                "existing entries stored in your journal \n" +
                                "prior to replacing them with entries from your \n" +
                                "selected back up file. \n\nDo you wish to continue?",
                        "Restore Entries from Backup", 
                        JOptionPane.YES_NO_CANCEL_OPTION, 
                        JOptionPane.WARNING_MESSAGE
                        );
                //continue if Yes selected
                if (intResponse == JOptionPane.OK_OPTION)
                {
                    //allow user to close journal before continuing
                    intResponse = JOptionPane.showConfirmDialog(
                        null, 
                        "Please check your journal is closed before continuing ...\n" + "Click 'Yes' when ready."
                    );

                    // This dialog uses Swing's default Yes/No/Cancel buttons, and only Yes
                    // proceeds to the restore.
                    if (intResponse == JOptionPane.OK_OPTION)
                    {
                        // dbRestore reports its own errors, and after a successful restore it
                        // exits the whole program.
                        jBack.dbRestore();
                    }
                    else 
                    {
                        throw new Exception();
                    }
                }
                else 
                {
                    throw new Exception();
                }  
            }
            catch (Exception ex)
            {
                System.err.println("Error at tjp_restorer.TJP_Restorer.actionPerformed: user failed " +
                        "to OK the restore confirmation: " + ex);
            }
        }
    }
    
}
