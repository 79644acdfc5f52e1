// Stand-in for the LAN beyond this machine, where the exchange's list refresh searches for hosts:
// the multicast group and every address of the machine's /24 (ControllerHelper.sendMulticastData,
// sendSingleData). Runs send nothing off this machine, so each packet goes to 127.0.0.1 on the
// port it was sent to, where an exchange host on this machine answers it.
package com.brisato.standin;

import com.brisato.lib.controller.ControllerHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@Implements(ControllerHelper.class)
public class LanStandIn {

    @Implementation
    protected static boolean sendMulticastData(String ipName, int port, byte[] data) {
        return sendSingleData(ipName, port, data);
    }

    @Implementation
    protected static boolean sendSingleData(String ipName, int port, byte[] data) {
        if (data == null) {
            return false;
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
