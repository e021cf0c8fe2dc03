/*
 * Finds devices on the network by sending one UDP broadcast and collecting the replies. Instances
 * separately convert raw integer readings into scaled doubles for a device identified by one byte.
 * The static discovery method and the instance conversion share no state.
 */
package de.dalrero.mathdsp.communication;

import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class EthernetBroadcast {
    private byte identifier;
    private double scale;

    /**
     * Sends one UDP broadcast on port 8888 (or to the host[:port] of the setting broadcastAddress),
     * then listens on port 8888 and returns a map from
     * zero-padded IP string to the hex bytes each sender replied with. Errors are printed, not
     * thrown, so failure yields a partial or empty map.
     */
    public static HashMap<String, String> discoverDevices(int timeOut) {

        HashMap broadcastDeviceID_IPAdressMap = new HashMap();
        long startTime = System.currentTimeMillis();
        int port = 8888;
        AppSettings settings = new AppSettings();
        settings.loadSettings();
        String[] target = settings.getProperty("broadcastAddress", "255.255.255.255").split(":");
        String host = target[0];
        int targetPort = (target.length > 1) ? Integer.parseInt(target[1].trim()) : port;
        byte[] info = {((byte) (209)), ((byte) (0)), ((byte) (209))};


        try {
            InetAddress adds = InetAddress.getByName(host);
            DatagramSocket ds = new DatagramSocket();
            DatagramPacket dp = new DatagramPacket(info, info.length, adds,
                    targetPort);
            ds.send(dp);

            ds.close();

        } catch (UnknownHostException e) {
            MathDspUtils.printTimestamped("UnknownHostException in EthernetBroadcast for startEthernetBroadcast.");
        } catch (SocketException e) {
            MathDspUtils.printTimestamped("SocketException in EthernetBroadcast for startEthernetBroadcast at the beginning.");
        } catch (IOException e) {
            MathDspUtils.printTimestamped("IOException in EthernetBroadcast for startEthernetBroadcast.");
        }

        /*
         * now we check for a return value
         */

        byte[] buf = new byte[1024];
        DatagramSocket ds = null;

        try {
            // The listening socket is always bound to 8888, whatever target port was used for
            // sending. A timeOut of 0 waits without limit for the first packet, as Java socket
            // timeouts do.
            ds = new DatagramSocket(port);
            ds.setSoTimeout(timeOut);

            boolean receiveData = true;

            while (receiveData) {

                DatagramPacket dp = new DatagramPacket(buf, buf.length);

                try {
                    ds.receive(dp);
                } catch (Exception e) {
                    if (broadcastDeviceID_IPAdressMap.isEmpty()) {
                        System.out
                                .println("Status for ethernet broadcast - no data received in "
                                        + timeOut + " milliseconds.");
                    }

                    // A failed receive, usually the timeout, ends the loop. The fresh packet then
                    // has no address, so the block below is skipped.
                    receiveData = false;

                }
                if (dp.getAddress() != null) {
                    String deviceID = new String("");
                    for (int j = 0; j < dp.getLength(); j++) {
                        // Each byte becomes " XX", so a reply of 0x01 0x02 gives " 01 02".
                        deviceID += ((" " + String.format("%02X", buf[j])));
                    }

                    if (dp.getLength() > 0 && buf[0] != (byte) ('\u0018')) {
                        InetAddress address = dp.getAddress();
                        byte[] ipAddress = address.getAddress();
                        String ipAddressString = "";
                        for (int i = 0; i < ipAddress.length; i++) {
                            int ipPart = (ipAddress[i] & 0xFF);
                            if (ipPart >= 0 && ipPart < 10) {
                                ipAddressString += "00";
                            } else if (ipPart >= 10 && ipPart < 100) {
                                ipAddressString += "0";
                            }
                            ipAddressString += ipPart;
                            if (i != ipAddress.length - 1) {
                                ipAddressString += ".";
                            }
                        }
                        if (deviceID.equals("")) {
                        } else if (deviceID.equals(" D1 00 D1")) {
                        } else {
                            broadcastDeviceID_IPAdressMap.put(ipAddressString,
                                    deviceID);
                        }
                    }
                    long runTime = System.currentTimeMillis() - startTime;
                    // Once the total time exceeds the requested timeout, the wait per packet drops
                    // to 100 ms, so the loop ends after 100 ms with no packets.
                    if (runTime > timeOut) {
                        timeOut = 100;
                        ds.setSoTimeout(timeOut);
                    }
                }
            }
        } catch (SocketException e) {
            MathDspUtils.printTimestamped("SocketException in EthernetBroadcast for startEthernetBroadcast."+e.toString());
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return broadcastDeviceID_IPAdressMap;

    }


    public EthernetBroadcast(byte identifier ,double vMax ) {
        this.identifier=identifier;
        this.scale = 0.000152587890625;
    }

    public byte getIdentifier() {
        return identifier;
    }

    public double convertRaw(int data) {
        // If bit 23 is set, only the low 15 bits are kept and shifted negative. For example,
        // 0x800001 becomes 1 - 32768 = -32767 before scaling, while 100 simply becomes 100 × scale
        // ≈ 0.0153.
        if (((data) & 0x800000) == 0x800000)
            data =(( data) & 0x7FFF)-0x8000; //convert to negative value
        return data * scale;
    }

}
