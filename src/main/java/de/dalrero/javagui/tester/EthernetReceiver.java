/*
 * Runs on its own thread to measure Ethernet throughput from the device. It first makes sure the
 * device's IP address is known, then opens a TCP connection on port 5000 and sends a transfer
 * request. While the speed-test toggle stays selected, it reads 258-byte packets and checks each
 * one against a counting pattern. The running total and the rate are printed about once a second.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JOptionPane;

final class EthernetReceiver extends Thread {
	private TestPanel tester;
	
	EthernetReceiver(TestPanel testPanel, String arg0) {
		super(arg0);
		this.tester = testPanel;
	}
	
	@Override
	public final void run() {
		//connect ethernet-port
		int timeOut = 500;
		Isx5v2Device isx5;
		// When the handler has no address yet, a read command is sent and the address is polled
		// every 10 ms, up to 500 times (about 5 s); a timeout or an address of all zeros shows a
		// warning dialog and ends the thread.
		if ((isx5 = (Isx5v2Device) this.tester.controller.getConnection().getHandler()).getIpAddress() == null) {
			this.tester.controller.getCommLink().sendCommand(Isx5v2Device.buildReadIpCommand());
			while (isx5.getIpAddress() == null && timeOut-- > 0) {MathDspUtils.sleepMillis(10);}
			
			if (timeOut <= 0 || Arrays.equals(isx5.getIpAddress(), new int[4])) {
				JOptionPane.showMessageDialog(this.tester.controller.getMainWindow(), "Could not connect to the local area network.", "Ethernet Error", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		
		// The address parts are joined with dots into the host string for the socket.
		int [] ipArr = isx5.getIpAddress();
		String ip = Integer.toString(ipArr[0]);
		for(int i=1; i<ipArr.length; i++) {
			ip += "."+Integer.toString(ipArr[i]);
		}
		
		Socket socket = null;
		try {
			socket = new Socket(ip, 5000);
			System.out.println("Eth Connected");
			
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			
			//send transfer request
			out.write(MathUtil.intsToBytes(isx5.getDebugConfig(258)));
			
			long totalByteCount = 0;
			long byteCount = 0;
			long time = System.currentTimeMillis();
			while(this.tester.ethSpeedTestToggle.isSelected()) {
				try {
					//receive data
					if(in.available() >= 258) {
						byte[] inData = new byte[258];
						in.read(inData);
						int[] intData = MathUtil.unsignedBytesToInts(inData);
						//validate data
						for(int i=0; i<intData.length; i++) {
							if(intData[i] != (i&0x000000FF)) {
								System.err.println("detected Error: "+MathDspUtils.intsToHex(intData));
								break;
							}
						}
						byteCount += 258;
						totalByteCount += 258;
					}
					//calc speed
					if(System.currentTimeMillis() - time > 1000) {
						// The rate divides the bytes since the last report by whole elapsed
						// seconds, which is at least 1 here since more than 1000 ms passed, e.g.
						// 2580 bytes over 1200 ms prints 2580 B/s.
						System.out.println(MathDspUtils.formatSiPrefix((double) totalByteCount) + "B received\t" + byteCount / ((System.currentTimeMillis()-time)/1000)+"B/s");
						time = System.currentTimeMillis();
						byteCount = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
}
