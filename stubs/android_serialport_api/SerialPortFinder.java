// Stand-in for the open-source serial-port library's SerialPortFinder: lists the serial tty devices
// found under /dev, and the paths that have a board stand-in behind them.
package android_serialport_api;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

public class SerialPortFinder
{
    public String[] getAllDevicesPath()
    {
        TreeSet<String> paths = new TreeSet<>(Arrays.asList(SerialPort.attachedPaths()));
        // This scans /dev by name; the library reads /proc/tty/drivers instead.
        String[] names = new File("/dev").list();
        if (names != null)
        {
            for (String name : names)
            {
                // ttyS1, ttyUSB0, ttyACM0 ...; not tty itself nor the consoles tty0 to tty63
                if (name.matches("tty[A-Za-z]+\\d*"))
                {
                    paths.add("/dev/" + name);
                }
            }
        }
        return paths.toArray(new String[0]);
    }
}
