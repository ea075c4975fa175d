package jp.lorranix.sticky;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

public class StickySwitch {

    public int PORT = 34566;
    public String iniFile = "Sticky.ini";
    public StickySwitch() {
        // Must run before the connect so that a PORT from Sticky.ini takes effect.
        initProperties();
        try {
            // Opening the connection is the signal itself; nothing is sent.
            Socket s = new Socket("localhost", PORT);
            s.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void initProperties() {
        try (InputStream in = new FileInputStream(new File(iniFile))) {
            Properties prop = new Properties();
            prop.load(in);
            // A missing PORT key yields 34566; a non-numeric value throws, and the field keeps its
            // default.
            PORT = Integer.parseInt(prop.getProperty("PORT", "34566"));
            System.out.println(PORT);
        }catch (Exception e){
            // Keep the default port if the ini file can't be read.
        }
    }
    public static void main(String args[]) {
        new StickySwitch();
    }
}
