/*
 * Converts IP address text to raw address bytes and back, returning null for null, blank or
 * unresolvable text; formatting byte arrays as text is delegated to InetFormatter.
 */
package com.pelviza.xstudio.app.utils;

import com.pelviza.xctung.firmware.utils.InetFormatter;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtils {

    /**
     * Returns the 4 address bytes only when the text resolves to an IPv4 address; an IPv6 literal
     * gives null. getByName also accepts host names and may look them up.
     */
    public static byte[] getIPv4FromString(String ipv4) {
        if (ipv4 == null)
            return null;

        ipv4 = ipv4.trim();

        if (ipv4.isEmpty())
            return null;

        try {
            InetAddress address = Inet4Address.getByName(ipv4);
            return address instanceof Inet4Address ? address.getAddress() : null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getIPv4FromArray(byte[] array) {
        return InetFormatter.fromBytes(array);
    }

    public static byte[] getIPv6FromString(String ipv6) {
        if (ipv6 == null)
            return null;

        ipv6 = ipv6.trim();

        if (ipv6.isEmpty())
            return null;

        try {
            InetAddress address = Inet6Address.getByName(ipv6);
            // An IPv4-mapped literal (::ffff:a.b.c.d) comes back as an Inet4Address; keep its 16 bytes.
            if (address instanceof Inet4Address) {
                byte[] mapped = new byte[16];
                mapped[10] = mapped[11] = (byte) 0xff;
                System.arraycopy(address.getAddress(), 0, mapped, 12, 4);
                return mapped;
            }
            return address.getAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getIPv6FromArray(byte[] array) {
        return InetFormatter.fromBytes(array);
    }

}
