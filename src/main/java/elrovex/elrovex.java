package elrovex;

import IvUtil.Version;

import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Title:        ElroVex
 * Small window that starts and stops the data server.
 */

public class elrovex extends Frame {

    private Label label1;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;

    public elrovex(String[] args) {
        initComponents();
        // Applied after pack(), so this size replaces the packed one.
        setSize(201,81);
        label1.setText( "elrovex.java " + Version.getVersion() );
        dataserver.setHost(this);
        // In stop mode only the stop packet is sent, then this process exits.
        if (args.length>0 && args[0].equals("stop")) {dataserver.main(args); System.exit(0);}
        // Otherwise the service runs on its own thread while the window is shown.
        new Thread(new Runnable() {
            public void run() {dataserver.main(args);}
        }).start();
    }

    /**
     This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        label1 = new Label();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();

        setTitle( "ElroVex" );
        addWindowListener( new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm( evt );
            }
        });

        label1.setText( "label1" );
        add( label1, "North");

        jScrollPane1.setViewportView(jTextArea1);

        add( jScrollPane1, "Center" );

        pack();
    }

    /** Exit the Application */
    private void exitForm(WindowEvent evt) {
        // Sends the stop packet to the server on this machine before exiting.
        dataserver.main(new String[] {"stop"});
        System.exit(0);
    }

    public static void main(String args[]) {
        // Strips the 9-character "user.dir=" prefix. The argument still reaches dataserver.main,
        // which only reacts to "stop".
        if (args.length > 0 && args[0].startsWith("user.dir="))
            System.setProperty("user.dir", args[0].substring(9));// set working directory from first argument

        new elrovex( args ).setVisible(true);
    }


}
