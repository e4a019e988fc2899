package com.pelviza.xstudio.app.utils;

import com.pelviza.xctung.firmware.utils.InetFormatter;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.UnknownHostException;

public class IPUtils {

    public static byte[] getIPv4FromString(String ipv4) {
        if (ipv4 == null)
            return null;

        ipv4 = ipv4.trim();

        if (ipv4.isEmpty())
            return null;

        try {
            Inet4Address address = (Inet4Address) Inet4Address.getByName(ipv4);
            return address.getAddress();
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
            Inet6Address address = (Inet6Address) Inet6Address.getByName(ipv6);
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
