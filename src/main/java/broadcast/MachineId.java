/*
 * Supplies a string that identifies the current machine, with three static generators: the local
 * host's IP address, the first hardware address found on a network interface, or the local host
 * name. Each generator throws an unchecked exception when its value cannot be obtained.
 */
package broadcast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.function.Supplier;

@FunctionalInterface
public interface MachineId extends Supplier<String> {

    /* predefined generators */

    static String IP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new RuntimeException("No IP Address");
        }
    }

    static String MAC() {
        try {
            Enumeration<NetworkInterface> iter = NetworkInterface.getNetworkInterfaces();
            // Interfaces are checked in enumeration order, and the first one with a non-null
            // hardware address wins.
            while (iter.hasMoreElements()) {
                NetworkInterface netFace = iter.nextElement();
                byte[] mac = netFace.getHardwareAddress();
                if (mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        // Each byte becomes two uppercase hex digits, with hyphens only between
                        // bytes, so the bytes 0x0A, 0x1B, 0xFF give "0A-1B-FF".
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                    }
                    return sb.toString();
                }

            }
        } catch (SocketException e) {
            // Falls through to the exception below
        }
        throw new IllegalStateException("No Mac address is available.");
    }

    static String HOST_NAME() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("No host name is available.");
        }
    }

}
