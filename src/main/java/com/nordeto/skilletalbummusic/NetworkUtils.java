/*
 * Decides whether the device looks online by walking the JVM's network interfaces.
 */
package com.nordeto.skilletalbummusic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Online when some network interface other than loopback is up. Read from java.net, so no
     * Context is needed; nothing is sent anywhere.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, and the walk then
            // ends as offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // The first interface that is up and not loopback answers true. A SocketException
                // thrown on any interface makes the whole answer false.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be read: offline
        }
        return false;
    }
}
