/*
 * Runs a loopback TCP command server through which one client at a time drives a multi-channel
 * impedance device. isWaiting accepts a connection, opens the reader and writer, and starts a
 * PortListener that reads newline-terminated text commands and answers with "ack", "error ..." or
 * data lines. Commands build, change or clear the per-channel setup collection, store compensation
 * data and cable models, pause channels, report status or temperature, and start streaming or
 * calibration tasks on the controller's executor. Handlers and those tasks share setups,
 * measurement, calibrationTask, interactionValues and mean; runCalibration polls
 * interactionValues, which the listener fills from "compensationInteraction" lines. isWaiting must
 * succeed before any reply can be written, and when command handling fails the listener calls it
 * again to wait for the next client.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.CompensationModel;
import de.dalrero.mathdsp.calibration.GeneralCoaxCable;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation.CableModel;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation.CompensationType;
import de.dalrero.mathdsp.calibration.StdBncRG58;
import de.dalrero.mathdsp.calibration.StdSmaRG174;
import de.dalrero.mathdsp.hardware.Isx3Device;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.utility.MathDspUtils.DeviceType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public final class SocketCommunication2 implements ExternalWaitable {

    /**
     * Stays null if binding port 2811 fails, and isWaiting then returns false at once.
     */
    private ServerSocket serverSocket;
    /**
     * Client socket, listener, writer and reader are replaced on each successful accept in
     * isWaiting.
     */
    private Socket clientSocket;
    private PortListener listenerThread;
    private PrintWriter writer;
    private BufferedReader reader;
    /**
     * Supplies the device handler, the CommLink used for raw transmissions and the executor that
     * runs calibration and spectra tasks.
     */
    MainController controller;
    /**
     * Per-channel setup collection; null until a setup command creates it, and set back to null by
     * "reset" and "resetSetup".
     */
    MeasurementSetup5 setups;
    Isx5Device hardware;
    /**
     * Only startMeasurement assigns this in this class, and stopping a streamer leaves the
     * reference in place, so later "pause" and "getDeviceStatus" commands still see the last
     * streamer.
     */
    MeasurementThread measurement;
    CalibrationWorker2 calibrationTask;
    /**
     * Last numbers received with "compensationInteraction"; null means no answer yet, which
     * runCalibration relies on when it clears the field before each prompt and polls it.
     */
    private double[] interactionValues;
    private boolean[] channelEnabled;
    /**
     * Averaging count handed to CalibrationWorker2 when runCalibration starts; starts at 1 and is
     * changed by "setMean".
     */
    int mean = 1;

    /**
     * @param c    Reference to main controller.
     * @param port Requested port; the server always listens on port 2811 of the loopback address.
     */
    public SocketCommunication2(MainController c, int port) {
        this.controller = c;
        // The handler is cast to Isx5Device, so constructing this object with any other connected
        // handler throws ClassCastException.
        hardware = (Isx5Device) controller.getConnection().getHandler();
        channelEnabled = new boolean[hardware.getDeviceCount()];
        
        for (int i = 0; i < channelEnabled.length; i++) {
            channelEnabled[i] = true;
        }
        try {
            // Backlog 50 and a loopback bind address, so only processes on the same machine can
            // connect.
            serverSocket = new ServerSocket(2811, 50, InetAddress.getLoopbackAddress());
        } catch (IOException ex) {
            // The exception is swallowed here, so construction still succeeds with a null
            // serverSocket.
            System.err.println("SocketCommunication on Port '2811' is not available!");
        }
        interactionValues = null;
    }

    /**
     * Stops a running streamer if one exists; only when none exists is the calibration task
     * cancelled with interruption, so with both present the calibration keeps running.
     */
    @Override
    public final void release() {
        if (measurement != null) {
            measurement.requestStop();
        } else if (calibrationTask != null) {
            calibrationTask.cancel(true);
        }

    }

    /**
     * Blocks in accept until a client connects, then opens the streams and starts a fresh
     * PortListener; returns false with no server socket or when accept or stream setup fails. The
     * listener is already running when the device-type check fails, so the client receives the
     * error line and its commands are still processed.
     */
    @Override
    public final boolean isWaiting() {
        if (serverSocket == null) {
            return false;
        }
        try {
            System.out.println("waiting for Client");
            clientSocket = serverSocket.accept();
            System.out.println("connection is up and running");
            reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            // The PrintWriter has no auto-flush, which is why every method that writes to the
            // client calls flush itself.
            writer = new PrintWriter(clientSocket.getOutputStream());
            listenerThread = new PortListener();
            listenerThread.start();
        } catch (IOException ex) {
            return false;
        }
        
        if(MainController.getDeviceType() != DeviceType.ISX5) {
            sendError("Wrong Software-Version for this hardware");
            return false;
        }
        return true;
    }

    /**
     * Process command in incoming buffer.
     *
     * @throws Exception
     */
    private void processCommands() throws Exception {
        // Reads until readLine returns null, when the client closes the stream. Handlers that
        // parse without their own try block (for example "getCompensationData abc" or
        // "getTemperature x") throw out of this loop, and PortListener.run then answers "Unknown
        // Error" and goes back to waiting for a client.
        String incomming;
        // Label lets the inner loop of the "pause" handler skip straight to the next input line.
        commandLoop:
        while ((incomming = reader.readLine()) != null) {
            System.out.println(incomming);

            /*Incoming Commands*/
            if (incomming.startsWith("setup")) { //recieved Startup command with MeasuermentSetup

                System.out.println("server reveived putSetup...");
                if (incomming.startsWith("setup ")) {
                    applySetup(incomming);
                } else if (incomming.startsWith("setupParams ")) {
                    String[] params = incomming.replaceFirst("setupParams ", "").split(",");
                    // Exactly 11 comma fields select the start/end/count form; any other count is
                    // treated as an explicit frequency list, which needs at least 8 fields.
                    if (params.length == 11) {
                        applySetupParams(params);
                    } else {
                        applyFrequencySetup(params);
                    }
                }

            } else if (incomming.startsWith("sendSetup") && !incomming.startsWith("sendSetupAndGetVoltageSpectrum")) {

                SendSetupCommandThread sender = new SendSetupCommandThread(this, "Sender", incomming);
                sender.start();
            } else if (incomming.startsWith("pause ")) {
                // Without a streamer the command is dropped silently, with neither ack nor error.
                if (measurement == null) {
                    continue;
                }

                incomming = incomming.replaceFirst("pause ", "");
                String[] cmds = incomming.split(" ");

                // One token per device, applied by 0-based position: with four devices, "pause on
                // x off x" pauses channel 0, resumes channel 2 and leaves 1 and 3 alone.
                if (cmds.length != hardware.getDeviceCount()) {
                    sendError("Could not parse parameter");
                    continue;
                }

                // Tokens before an invalid one have already been applied when the error is sent,
                // and no ack follows.
                for (int i = 0; i < cmds.length; i++) {
                    if (cmds[i].equalsIgnoreCase("on")) {
                        ((Isx5Streamer) measurement).setChannelPaused(i, true);
                    } else if (cmds[i].equalsIgnoreCase("off")) {
                        ((Isx5Streamer) measurement).setChannelPaused(i, false);
                    } else if (!cmds[i].equalsIgnoreCase("x")) {
                        sendError("Could not parse parameter");
                        continue commandLoop;
                    }
                }
                sendAck();

            } else if (incomming.startsWith("compensationInteraction")) {
                storeInteraction(incomming);

            } else if (incomming.startsWith("getCompensationData")) {

                // The wire channel is 1-based and getCalibration takes the 0-based index; an
                // unparsable number throws out of the command loop.
                incomming = incomming.replaceFirst("getCompensationData ", "");
                int channel = Integer.parseInt(incomming);
                System.out.println("Server sends Compensation Data ");
                CalibrationSet calSet = null;
                if (setups != null) {
                    calSet = setups.getCalibration(channel - 1);
                }

                if (calSet == null) {
                    sendError("no CompensationData available.");
                    continue;
                }

                // Four "spec" lines always follow in this order: open, short, load, zLoad.
                sendSpectrum(channel, calSet.getOpenSpec());
                sendSpectrum(channel, calSet.getShortSpec());
                sendSpectrum(channel, calSet.getLoadSpec());
                sendSpectrum(channel, calSet.getZLoadSpec());

            } else if (incomming.startsWith("calibrate") || incomming.startsWith("compensate")) {
                // Runs on the executor so this thread keeps reading, which the interactive
                // calibration needs in order to receive the client's "compensationInteraction"
                // answers.
                CompensateCommandTask comp = new CompensateCommandTask(this, incomming);
                controller.executor.execute(comp);

            } else if (incomming.equals("reset")) {
                // Waiting is enabled only around this transmission; the four commands turn all
                // channels off, ping, turn them on again and ping once more.
                controller.getCommLink().setWaitEnabled(true);
                CommLink com = controller.getCommLink();
                int[] channels = new int[hardware.getDeviceCount()];
                for (int i = 0; i < channels.length; i++) {
                    channels[i] = i;
                }
                byte[][] commands = new byte[4][];
                commands[0] = Isx5Device.buildFpgaChannelCommand(channels, false)[0];
                hardware.getDevice(0);
                commands[1] = Isx3Device.getPingCommand();
                commands[2] = Isx5Device.buildFpgaChannelCommand(channels, true)[0];
                commands[3] = commands[1];
                com.transmitAll(commands);
                controller.getCommLink().setWaitEnabled(false);

                // After the hardware reset, any calibration is cancelled, streaming is stopped and
                // the setup is dropped; no reply is sent.
                if (calibrationTask != null) {
                    calibrationTask.cancel(true);
                }
                if (measurement != null) {
                    measurement.requestStop();
                }
                setups = null;

            } else if (incomming.startsWith("setMean ")) {
                setMean(incomming);

            } else if (incomming.startsWith("compensationData ")) {
                storeCompensationData(incomming);

            } else if (incomming.startsWith("compensationType ")) {
                // Expected form is "compensationType ch,type[,cableType,p1;p2;...]" with a 1-based
                // channel and a type code from 0 to 4.
                if (setups == null) {
                    sendError("No setup initialized");
                    continue;
                }

                incomming = incomming.replaceFirst("compensationType ", "");
                String[] params = incomming.split(",");
                if (params.length < 2) {
                    sendError("Could not parse parameter");
                    continue;
                }
                int channel = Integer.parseInt(params[0]) - 1;
                CompensationType type;

                // Codes 0 to 4 map to Internal, Internal_Comp, External, Extension_MEA and
                // Extension_MUX32; the continue in the default branch continues the labelled while
                // loop, because a switch is not a loop.
                switch (Integer.parseInt(params[1])) {
                    case 0:
                        type = CompensationType.Internal;
                        break;
                    case 1:
                        type = CompensationType.Internal_Comp;
                        break;
                    case 2:
                        type = CompensationType.External;
                        break;
                    case 3:
                        type = CompensationType.Extension_MEA;
                        break;
                    case 4:
                        type = CompensationType.Extension_MUX32;
                        break;

                    default:
                        sendError("Could not parse parameter");
                        continue;
                }
                if (setups.getSetup(channel) == null) {
                    sendError("Could not parse parameter");
                    continue;
                }

                // These three checks keep the type consistent with the channel's first mux
                // setting: a "MEA" port takes only Extension_MEA, "MAIN PORT" rejects
                // Extension_MEA, and "EXTMUX32" rejects both internal types.
                if (type != CompensationType.Extension_MEA && ((MeasurementSetup2) setups.getSetup(channel)).getMuxSettings().firstElement().equals("MEA")) {
                    sendError("Compensation-type does not fit channel");
                    continue;
                }

                if (type == CompensationType.Extension_MEA && ((MeasurementSetup2) setups.getSetup(channel)).getMuxSettings().firstElement().equals("MAIN PORT")) {
                    sendError("Compensation-type does not fit channel");
                    continue;
                }

                if ((type == CompensationType.Internal || type == CompensationType.Internal_Comp) && ((MeasurementSetup2) setups.getSetup(channel)).getMuxSettings().firstElement().equals("EXTMUX32")) {
                    sendError("Compensation-type does not fit channel");
                    continue;
                }

                GeneralCoaxCable cable = null;

                // Extension_MUX32 with exactly two fields runs without a cable model;
                // Internal_Comp, and MUX32 with more fields, need a cable type and a parameter
                // list, while the remaining types always end up with a null cable and ignore extra
                // fields.
                if (type == CompensationType.Extension_MUX32 && params.length == 2) {
                    cable = null;
                } else if (type == CompensationType.Internal_Comp || type == CompensationType.Extension_MUX32) {
                    if (params.length <= 3) {
                        sendError("Could not parse parameter");
                        continue;
                    }

                    // Cable type codes 1, 2 and 3 select GeneralCoaxCable, StdBncRG58 and
                    // StdSmaRG174; the ";"-separated values must match that model's parameter
                    // count exactly.
                    int cableType = Integer.parseInt(params[2]);
                    String[] props = params[3].split(";");
                    double[] parameters = new double[props.length];
                    // A non-numeric parameter throws NumberFormatException out of the command loop
                    // rather than being answered with a parse error.
                    for (int i = 0; i < parameters.length; i++) {
                        parameters[i] = Double.parseDouble(props[i]);
                    }

                    switch (cableType) {
                        case 1:
                            if (CompensationModel.getParameters(CableModel.GeneralCoaxCable).length != props.length) {
                                sendError("Could not parse parameter");
                                continue;
                            }

                            cable = new GeneralCoaxCable(parameters);
                            break;
                        case 2:
                            if (CompensationModel.getParameters(CableModel.StdBncRG58).length != props.length) {
                                sendError("Could not parse parameter");
                                continue;
                            }

                            cable = new StdBncRG58(parameters);
                            break;
                        case 3:
                            if (CompensationModel.getParameters(CableModel.StdSmaRG174).length != props.length) {
                                sendError("Could not parse parameter");
                                continue;
                            }

                            cable = new StdSmaRG174(parameters);
                            break;

                        default:
                            sendError("Could not parse parameter");
                            continue;
                    }

                }

                // The spectra already stored for the channel are carried over, so only the
                // compensation type and cable model change; the channel must already have a
                // calibration set.
                FrequencySpectrum[] calSet = ((MeasurementSetup2) setups.getSetup(channel)).getCalibration().getCalSpecs();
                CalibrationSet calibration = new CalibrationSet(type, cable);
                calibration.setCalSpecs(calSet);
                setups.setCalibration(channel, calibration);
                sendAck();

            } else if (incomming.equals("stopStreaming")) {
                // No reply is sent, whether or not a streamer was running.
                if (measurement != null) {
                    measurement.requestStop();
                }

            } else if (incomming.startsWith("setSyncTime")) {
                setSyncTime(incomming);

            } else if (incomming.equals("resetSetup")) {
                // Only forgets the setup; a running streamer or calibration is left alone and no
                // reply is sent.
                setups = null;

            } else if (incomming.equals("getAbout")) {
                writer.println("about " + MainController.getAppName() + " " + MainController.getVersion());
                writer.flush();

            } else if (incomming.startsWith("getDeviceStatus")) {
                sendDeviceStatus(incomming);

            } else if (incomming.equals("disconnect")) {
                disconnect();

            } else if (incomming.equals("shutDown")) {
                // Ends the whole JVM without replying to the client.
                System.exit(0);

            } else if (incomming.startsWith("sendSetupAndGetVoltageSpectrum")) {
                System.out.println("server reveived sendSetup...");
                if (setups == null) {
                    sendError("No setup initialized");
                    continue;
                }
                // The possessive whitespace pattern also removes the spaces after the command
                // word, so an empty remainder means no channels were given.
                incomming = incomming.replaceFirst("sendSetupAndGetVoltageSpectrum\\s*+", "");
                int[] ch;
                if (incomming.length() > 0) {
                    String[] channels = incomming.split(" ");
                    ch = new int[channels.length];
                    for (int i = 0; i < ch.length; i++) {
                        ch[i] = Integer.parseInt(channels[i]) - 1;
                    }
                } else {
                    ch = setups.getUsedChannels();
                }
                setups.setActiveChannels(ch);

                CommLink com = controller.getCommLink();
                controller.getConnection().getHandler();
                // The RDY LED is switched off before streaming starts.
                byte[][] b = Isx5Device.buildLedOffCommand(Isx5Device.LedState.RDY);

                com.transmitAll(b);   // RDY-LED off

                this.startMeasurement(setups);

                // Streamed spectra are sent to the client by this task on the executor while this
                // thread keeps reading commands.
                SpectraSendTask spectraSender = new SpectraSendTask(this);

                controller.executor.execute(spectraSender);

            } else if (incomming.startsWith("getTemperature")) {
                measureTemperature(incomming);

            } else {
                System.err.println("Unknown command: " + incomming);
                sendError("Unknown command: " + incomming);
            }
        }
    }

    /**
     * Parse message string for a setup and create a MeasuermentSetup
     *
     * @param message String containing command and measurement-setup
     */
    private void applySetup(String message) {
        try {
            // Expected form is "setup
            // ch;ch,repeat,range,dac,amplitude,discard,port,portArg,pll,blocks"; a missing field
            // throws ArrayIndexOutOfBoundsException, which the catch below turns into an error
            // reply.
            message = message.replaceFirst("setup ", "");
            MeasurementSetup setup = new MeasurementSetup();

            String[] tmp = message.split(",");
            // Spaces are removed only in the channel field; channels become 0-based in the loop
            // below.
            tmp[0] = tmp[0].replaceAll(" ", "");
            String[] c = tmp[0].split(";");
            int[] channels = new int[c.length];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = Integer.parseInt(c[i]) - 1;
            }

            // Parsed as a double and truncated, so "3.0" and "3.9" both give 3.
            setup.setRepeat((int) Double.parseDouble(tmp[1]));
            setup.setRange(tmp[2]);
            setup.setDac(Double.parseDouble(tmp[3]));
            setup.setAmplitude(Double.parseDouble(tmp[4]));
            setup.setDiscardSamples(Integer.parseInt(tmp[5]));
            setup.getPorts().addElement(tmp[6]);

            // The port argument is a "send receive" pair for "MEA" and a single port number for
            // "CALPORT"; for other ports field 7 is ignored but must still exist, because fields 8
            // and 9 are read by position.
            if (setup.getPorts().firstElement().equals("MEA")) {
                String[] ports = tmp[7].split(" ");
                setup.addPortPair(Integer.parseInt(ports[0]), Integer.parseInt(ports[1]));
            } else if (setup.getPorts().firstElement().equals("CALPORT")) {
                setup.getCalPorts().addElement(Integer.parseInt(tmp[7]));
            }
            // The PLL factor is applied against the device of the first listed channel only.
            setup.setPllFactor(hardware.getDevice(channels[0]), Integer.parseInt(tmp[8]));
            // Blocks are separated by ";;" and each must contain seven ";"-separated values, read
            // in the order addFrequency takes them.
            String[] frequencies = tmp[9].split(";;");
            for (int i = 0; i < frequencies.length; i++) {
                String[] freq = frequencies[i].split(";");
                setup.addFrequency(Double.parseDouble(freq[0]), Double.parseDouble(freq[1]), Double.parseDouble(freq[2]), (int) Double.parseDouble(freq[3]), (int) Double.parseDouble(freq[4]), Double.parseDouble(freq[5]), Integer.parseInt(freq[6]));
            }

            // The first setup creates the collection; later ones keep the settings of channels
            // that are not listed.
            if (setups == null) {
                setups = new MeasurementSetup5();
            } else {

                for (int i = 0; i < channels.length; i++) {
                    setups.getSetup(channels[i]);
                }
            }

            // The one converted setup is assigned to all listed channels in a single call.
            setups.setIsx3Setup(new MeasurementSetup2(setup), channels);
        } catch (Exception ex) {
            sendError("Error while parsing Setup : " + ex.getMessage());
            return;
        }

        sendAck();
    }

    /**
     * Parse Message for simplified setup description.
     *
     * @param params Message substring describing setup-params.
     */
    private void applySetupParams(String[] params) {

        try {
            // Channels stay 1-based here and are shifted to 0-based where each is used below.
            String[] c = params[0].replaceAll(" ", "").split(";");
            int[] channels = new int[c.length];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = Integer.parseInt(c[i]);
            }

            double fStart = Double.parseDouble(params[1]);
            double fEnd = Double.parseDouble(params[2]);
            // Numeric fields are parsed as doubles and truncated, so "2.0" is accepted where an
            // integer is meant.
            int scale = (int) Double.parseDouble(params[3]);
            int fCount = (int) Double.parseDouble(params[4]);
            int repeat = (int) Double.parseDouble(params[5]);
            Object[] channelParams = parseChannelSettings(params[6]);
            double precission = Double.parseDouble(params[7]);
            double amp = Double.parseDouble(params[8]);
            int range = (int) Double.parseDouble(params[9]);
            final int pll;

            // Scale must be 0 or 1; any other value is answered with an error and no setup is
            // changed.
            if (scale != 0 && scale != 1) {
                sendError("Could not create Setup");
                return;
            }

            int pollFactor = (int) Double.parseDouble(params[10]);
            // PLL code 1, 2 or 3 gives factor 1, 4 or 20; any other code throws an exception
            // without a message, so the client sees only "Could not create Setup".
            if (pollFactor == 1) {
                pll = 1;
            } else if (pollFactor == 2) {
                pll = 4;
            } else if (pollFactor == 3) {
                pll = 20;
            } else {
                throw new IllegalArgumentException();
            }

            if (setups == null) {
                setups = new MeasurementSetup5();
            }
            MeasurementSetup2 ms;

            for (int i = 0; i < channels.length; i++) {
                // Each channel gets its own setup bound to its own device, holding a single block
                // from fStart to fEnd with fCount points.
                ms = new MeasurementSetup2(hardware.getDevice(channels[i] - 1), repeat, 1, (String) channelParams[0], (int[]) channelParams[1], (int[]) channelParams[2], range);
                ms.addBlock(fStart, fEnd, fCount, scale, precission, amp, pll, 0.0, 0.0, 0.0);
                setups.setIsx3Setup(ms, channels[i] - 1);
                // Resetting the calibration to Internal with no cable drops any compensation type
                // set earlier for the channel.
                setups.setCalibration(channels[i] - 1, new CalibrationSet(CompensationType.Internal, null));

            }

        } catch (Exception ex) {
            String errMSG = "Could not create Setup";

            if (ex.getMessage() != null) {
                errMSG += " : " + ex.getMessage();
            }

            sendError(errMSG);
            return;
        }

        sendAck();
    }

    /**
     * Parse Message for simplified setup description.
     *
     * @param params Message substring describing setup-params.
     */
    private void applyFrequencySetup(String[] params) {

        try {
            // Same as the 11-field form, but repeat, range and the PLL code are parsed with
            // Integer.parseInt, so "2.0" fails here.
            String[] c = params[0].replaceAll(" ", "").split(";");
            int[] channels = new int[c.length];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = Integer.parseInt(c[i]);
            }

            c = params[1].split(";");
            double[] frequencies = new double[c.length];
            for (int i = 0; i < c.length; i++) {
                frequencies[i] = Double.parseDouble(c[i]);
            }

            int repeat = Integer.parseInt(params[2]);
            Object[] channelParams = parseChannelSettings(params[3]);
            double precission = Double.parseDouble(params[4]);
            double amp = Double.parseDouble(params[5]);
            int range = Integer.parseInt(params[6]);
            final int pll;

            int pollFactor = Integer.parseInt(params[7]);
            if (pollFactor == 1) {
                pll = 1;
            } else if (pollFactor == 2) {
                pll = 4;
            } else if (pollFactor == 3) {
                pll = 20;
            } else {
                throw new IllegalArgumentException();
            }

            if (setups == null) {
                setups = new MeasurementSetup5();
            }
            MeasurementSetup2 ms;

            for (int i = 0; i < channels.length; i++) {
                ms = new MeasurementSetup2(hardware.getDevice(channels[i] - 1), repeat, 1, (String) channelParams[0], (int[]) channelParams[1], (int[]) channelParams[2], range);
                // Exactly three single-point blocks are added, one for each of the first three
                // listed frequencies; a list shorter than three throws and is reported as an
                // error, and further entries are ignored.
                for (int j = 0; j < 3; j++) {
                    ms.addBlock(frequencies[j], frequencies[j], 1, 0, precission, amp, pll, 0.0, 0.0, 0.0);
                }
                setups.setIsx3Setup(ms, channels[i] - 1);
                // As in applySetupParams, the channel's calibration is reset to Internal with no
                // cable.
                setups.setCalibration(channels[i] - 1, new CalibrationSet(CompensationType.Internal, null));

            }

        } catch (Exception ex) {
            String errMSG = "Could not create Setup";

            if (ex.getMessage() != null) {
                errMSG += " : " + ex.getMessage();
            }

            sendError(errMSG);
            return;
        }

        sendAck();
    }

    /**
     * Parse values delivered from client and store them as interaction values.
     *
     * @param values String containing double values delimited by comma.
     */
    private void storeInteraction(String values) {
        // replaceAll treats its argument as a regex and removes every occurrence, so
        // "compensationInteraction 100,220" leaves "100,220", which parses to {100.0, 220.0}.
        values = values.replaceAll("compensationInteraction ", "");

        try {
            String[] strValues = values.split(",");
            double[] interaction = new double[strValues.length];

            for (int i = 0; i < interaction.length; i++) {
                interaction[i] = Double.parseDouble(strValues[i]);
            }

            // No ack is sent on success; runCalibration sees the answer by polling this field, and
            // a parse error leaves the previous value in place.
            interactionValues = interaction;
        } catch (Exception ex) {
            sendError("Could not parse message");
            return;
        }
    }

    /**
     * Parse String which is received over socket.
     *
     * @param calibrationString String holding serilized compensation-data.
     */
    private void storeCompensationData(String calibrationString) {
        // Expected form is "compensationData ch
        // f;f,...,openRe,openIm,shortRe,shortIm,loadRe,loadIm,zLoadRe,zLoadIm": nine comma fields,
        // each a ";"-separated list.
        if (setups == null) {
            sendError("no setup available");
            return;
        }

        try {
            calibrationString = calibrationString.replace("compensationData ", "");
            // Only the first character is parsed as the channel, so only channels 1 to 9 can be
            // addressed.
            int channel = Integer.parseInt(calibrationString.substring(0, 1)) - 1;

            if (setups.getSetup(channel) == null) {
                sendError("no setup available for this channel");
                return;
            }
            // Strips the channel number and the space after it so that field 0 is the frequency
            // list.
            calibrationString = calibrationString.replaceFirst("\\d+ ", "");
            String[] line = calibrationString.split(",");

            // frequencies
            String[] values = line[0].split(";");
            double[] frequencies = new double[values.length];

            for (int i = 0; i < values.length; i++) {
                frequencies[i] = Double.parseDouble(values[i]);
            }

            // open
            double[] open_real = new double[(values = line[1].split(";")).length];
            double[] open_imag = new double[values.length];

            for (int i = 0; i < values.length; i++) {
                open_real[i] = Double.parseDouble(values[i]);
            }

            values = line[2].split(";");
            for (int i = 0; i < values.length; i++) {
                open_imag[i] = Double.parseDouble(values[i]);
            }

            FrequencySpectrum open = new FrequencySpectrum(open_real, open_imag, frequencies);

            // short
            double[] short_real = new double[(values = line[3].split(";")).length];
            double[] short_imag = new double[values.length];

            for (int i = 0; i < values.length; i++) {
                short_real[i] = Double.parseDouble(values[i]);
            }

            values = line[4].split(";");
            for (int i = 0; i < values.length; i++) {
                short_imag[i] = Double.parseDouble(values[i]);
            }

            FrequencySpectrum shortCal = new FrequencySpectrum(short_real, short_imag, frequencies);

            // load
            double[] load_real = new double[(values = line[5].split(";")).length];
            double[] load_imag = new double[values.length];

            for (int i = 0; i < values.length; i++) {
                load_real[i] = Double.parseDouble(values[i]);
            }

            values = line[6].split(";");
            for (int i = 0; i < values.length; i++) {
                load_imag[i] = Double.parseDouble(values[i]);
            }

            FrequencySpectrum load = new FrequencySpectrum(load_real, load_imag, frequencies);

            // zLoad
            double[] zLoad_real = new double[(values = line[7].split(";")).length];
            double[] zLoad_imag = new double[values.length];

            for (int i = 0; i < values.length; i++) {
                zLoad_real[i] = Double.parseDouble(values[i]);
            }

            values = line[8].split(";");
            for (int i = 0; i < values.length; i++) {
                zLoad_imag[i] = Double.parseDouble(values[i]);
            }

            FrequencySpectrum zLoad = new FrequencySpectrum(zLoad_real, zLoad_imag, frequencies);

            // create calibrationSet
            CalibrationSet calibration = new CalibrationSet(new FrequencySpectrum[]{open, shortCal, load, zLoad}, CompensationType.Internal, null);
            // The matched set returned here serves only as a check; the raw spectra are stored
            // below into the channel's existing calibration, which keeps its model type and cable.
            calibration = ImpedanceCompensation.matchCalibration((MeasurementSetup2) setups.getSetup(channel), calibration);
            if (calibration == null) {
                sendError("Compensation-data does not match setup");
                return;
            }

            // Requires the channel to already have a calibration set, as the setupParams forms
            // create.
            setups.getCalibration(channel).setCalSpecs(new FrequencySpectrum[]{open, shortCal, load, zLoad});
            sendAck();

        } catch (Exception ex) {
            sendError("error while parsing compensation data");
            return;
        }
    }

    /**
     * Start the calibration worker and, for external compensation, guide the client
     * through the short, load and open steps.
     */
    final void runCalibration() {
        boolean externalComp = false;
        // Requires an initialized setup; only the active channels are checked and calibrated.
        int[] channels = setups.getActiveChannels();

        for (int i = 0; i < channels.length; i++) {
            // A single active channel with External or Extension_MUX32_External compensation makes
            // the whole run interactive.
            if (((MeasurementSetup2) setups.getSetup(channels[i])).getCalibration().getModelType() == ImpedanceCompensation.CompensationType.External || ((MeasurementSetup2) setups.getSetup(channels[i])).getCalibration().getModelType() == ImpedanceCompensation.CompensationType.Extension_MUX32_External) {
                externalComp = true;
                break;
            }
        }
        // The worker is started before any prompt; runs with no external channel return right
        // after this.
        calibrationTask = new CalibrationWorker2(controller, setups, mean);
        controller.executor.execute(calibrationTask);

        if (externalComp) {

            int count = 0;
            String msg = "Channel: ";

            // Collects the 1-based numbers of the external channels; with active channels {0, 2}
            // and both external, msg is "Channel: 1 3" and count is 2.
            for (int i = 0; i < channels.length; i++) {
                if (((MeasurementSetup2) setups.getSetup(channels[i])).getCalibration().getModelType() == ImpedanceCompensation.CompensationType.External || ((MeasurementSetup2) setups.getSetup(channels[i])).getCalibration().getModelType() == ImpedanceCompensation.CompensationType.Extension_MUX32_External) {
                    msg += channels[i] + 1;
                    count++;
                    if (i != channels.length - 1) {
                        msg += " ";
                    }
                }
            }
            
            // Polls every 10 ms until the worker reports that it is waiting for an external step.
            while (!calibrationTask.isExternalWait()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException ex) {
                }
            }

            // Short
            interactionValues = null;
            sendInteraction("short " + msg);

            while (interactionValues == null && !calibrationTask.isDone()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
            // A first value of -1 means the client aborted, and the worker is cancelled.
            if (interactionValues[0] == -1) {
                calibrationTask.cancel(true);
                return;
            }
            // Lets the worker continue once the client has confirmed the short step.
            calibrationTask.releaseWait();

            while (!calibrationTask.isExternalWait()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException ex) {
                }
            }

            // Load
            while (!calibrationTask.isDone()) {
                interactionValues = null;
                sendInteraction("load " + msg);

                while (interactionValues == null && !calibrationTask.isDone()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                }
                if (interactionValues[0] == -1) {
                    calibrationTask.cancel(true);
                    return;
                }

                if (interactionValues.length == count) {
                    break;
                }
            }
            // The external load values go to the worker before the open step.
            calibrationTask.setExternalLoads(interactionValues);

            while (!calibrationTask.isExternalWait()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException ex) {
                }
            }

            // open
            interactionValues = null;
            // The open step follows the same prompt, wait and abort check as the short step.
            sendInteraction("open " + msg);

            while (interactionValues == null && !calibrationTask.isDone()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
            if (interactionValues[0] == -1) {
                calibrationTask.cancel(true);
                return;
            }
            calibrationTask.releaseWait();
        }
    }

    /**
     * Send a sync-time command to the device.
     *
     * @param command Command to build message.
     */
    private void setSyncTime(String command) {
        // Accepts 0 to 800, rounds to a whole number and divides by one million; "250.4" becomes
        // 250 and then 0.00025.
        command = command.replaceFirst("setSyncTime ", "");

        try {
            double time = Double.parseDouble(command);

            if (time < 0 || time > 800) {
                sendError("Could not parse parameter");
                return;
            }

            time = Math.round(time);
            time = time / 1000000.0;

            // The CommLink lock is held while the command is built and transmitted; a parse
            // failure happens before locking, so that catch does not unlock.
            controller.getCommLink().lock();
            byte[][] syncCommand = hardware.buildSyncCommand(time);
            controller.getCommLink().transmitAll(syncCommand);
            controller.getCommLink().unlock();

        } catch (NumberFormatException ex) {
            sendError("Could not parse parameter");
            return;
        } catch (Exception ex) {
            // After any other failure the lock is released and the method still falls through to
            // send an ack.
            controller.getCommLink().unlock();
        }

        sendAck();
    }

    /**
     * Select a channel to read the temperature and measure it.
     *
     * @param command Command to build message.
     */
    private void measureTemperature(String command) {

        System.out.println("Server measures Temperature ");
        // Expects "getTemperature N" with a 1-based channel; without N, muxport stays -1 and the
        // client gets "unknown command", and N = 0 gives the same.
        command = command.replaceFirst("getTemperature", "").trim();
        int muxport = -1;

        if (!command.equals("")) {
            muxport = Integer.parseInt(command) - 1;
        }

        if (muxport >= hardware.getDeviceCount()) {
            sendError("wrong channel number");
            return;
        }

        if (muxport == -1) {
            sendError("unknown command");
            return;

        }

        // The lock is held for the whole channel select and sampling sequence, and every exit path
        // below releases it.
        controller.getCommLink().lock();
        controller.getCommLink().setWaitEnabled(true);
        controller.getCommLink().transmitAll(hardware.buildChannelSelect(muxport, false, false));
        controller.getCommLink().setWaitEnabled(false);

        double[] value = new double[10];
        byte counter = 0;
        // Ten samples are averaged; for each, the config commands are sent and popSample is polled
        // every 10 ms for up to about 150 tries while it returns NEGATIVE_INFINITY.
        for (int i = 0; i < value.length; i++) {

            CommLink com = controller.getCommLink();
            hardware.getSelectedDevice();
            com.transmitAll(Isx3Device.getConfigCommands());
            int j = 0;
            while ((value[i] = ((Isx3Device) hardware.getSelectedDevice()).popSample()) == Double.NEGATIVE_INFINITY && j++ < 150) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
            // A failed sample is retried at the same index up to three times in a row, a good
            // sample resets the count, and a timeout after three retries ends the whole request
            // with an error.
            if (j > 150 && counter >= 3) {
                System.err.println("timouterr while reading temp");
                value[i] = Double.NEGATIVE_INFINITY;
                sendError("timeout while reading temperature");
                controller.getCommLink().unlock();
                return;
            } else if (value[i] == Double.NEGATIVE_INFINITY && counter < 3) {
                i--;
                counter++;
                System.out.println("error while reading temp ");
            } else {
                counter = 0;
            }
        }
        double temp = Statistics.mean(value);

        // Truncates to one decimal: a mean of 36.87 becomes 368 and then 36.8, and a negative
        // value truncates toward zero.
        temp = (int) (temp * 10);
        temp /= 10.0;
        writer.println("Temperature " + temp);
        writer.flush();
        controller.getCommLink().unlock();
    }

    /**
     * Send information about device if connected and on which channel.
     *
     * @param cmd Command holding the requested channels, starting from 1.
     */
    private void sendDeviceStatus(String cmd) {
        int[] c;
        // Channels are 1-based; any number above the device count rejects the whole request, and
        // without a list every device is reported.
        cmd = cmd.replaceAll("getDeviceStatus\\s*+", "");

        if (cmd.length() > 0) {
            String[] channels = cmd.split(" ");
            c = new int[channels.length];

            for (int i = 0; i < c.length; i++) {

                try {
                    c[i] = Integer.parseInt(channels[i]);
                    if (c[i] > hardware.getDeviceCount()) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException exc) {
                    sendError("Could not parse parameter");
                    return;
                }
            }
        } else {
            c = new int[hardware.getDeviceCount()];

            for (int i = 1; i <= c.length; i++) {
                c[i - 1] = i;
            }
        }

        String text = "deviceStatus";

        // One word per requested channel, in request order, such as "deviceStatus busy idle";
        // streamer state 1 means busy, 3 paused, and everything else, or an inactive channel,
        // idle.
        for (int i = 0; i < c.length; i++) {

            if (setups != null && setups.isActive(c[i] - 1)) {
                if (measurement != null && measurement.getState()[c[i] - 1] == 1) {
                    text += " busy";
                } else if (measurement != null && measurement.getState()[c[i] - 1] == 3) {
                    text += " paused";
                } else {
                    text += " idle";
                }
            } else {
                text += " idle";
            }
        }

        writer.println(text);
        writer.flush();

    }

    /**
     * Send an ERROR-message to client.
     *
     * @param message Message which is attached to the error
     */
    final void sendError(String message) {
        // writer is null until isWaiting has accepted a client, so this and the other send methods
        // need a connection first.
        writer.println("error " + message);
        writer.flush();
    }

    /**
     * Send an ACK to client.
     */
    final void sendAck() {
        writer.println("ack");
        writer.flush();
    }

    /**
     * Send an interaction message to client.
     *
     * @param message String holding interaction message.
     */
    private void sendInteraction(String message) {
        writer.println("compensationInteraction " + message);
        writer.flush();
    }

    /**
     * Send a FrequencySpectrum to the client.
     *
     * @param channel Channel number; it is sent as channel + 1.
     * @param spec    Spectrum to send.
     */
    final void sendSpectrum(int channel, FrequencySpectrum spec) {
        // With channel 0, frequencies {1000, 2000}, real {1, 2} and imaginary {0, -1}, the line is
        // "spec 1,1000.0;2000.0,1.0;2.0,0.0;-1.0," with the trailing comma kept.
        StringBuffer sb = new StringBuffer();
        double[] freq = spec.getFrequencies();
        double[] real = spec.getReal();
        double[] imag = spec.getImag();

        sb.append("spec " + (channel + 1) + ",");
        for (int i = 0; i < freq.length; i++) {
            sb.append(freq[i] + ";");
        }

        // Removes the last ";" of each list; with an empty list it removes the preceding comma
        // instead.
        sb.delete(sb.length() - 1, sb.length());
        sb.append(",");

        for (int i = 0; i < real.length; i++) {
            sb.append(real[i] + ";");
        }

        sb.delete(sb.length() - 1, sb.length());
        sb.append(",");
        for (int i = 0; i < imag.length; i++) {
            sb.append(imag[i] + ";");
        }

        sb.delete(sb.length() - 1, sb.length());
        sb.append(",");
        writer.println(sb.toString());
        writer.flush();
    }

    /**
     * Extract channel-data for Isx-pattern.
     *
     * @param settings String holding relevant parameter for measurement-setup.
     * @return The relevant data as an array of Objects.
     */
    private static Object[] parseChannelSettings(String settings) {
        String switchChannel;
        int[] chSend, chReceive;

        // The first space-separated token is the mode; the result is {mode, send ports, receive
        // ports}.
        switchChannel = settings.split(" ")[0];
        if (switchChannel.equals("MEA") || switchChannel.equals("CALPORT")) {
            // For "MEA 1 2;3 4" the mode word is removed and the list has two entries, giving send
            // {1, 3} and receive {2, 4}.
            chSend = new int[(settings = settings.replaceAll(switchChannel + " ", "")).split(";").length];
            chReceive = new int[chSend.length];

            for (int i = 0; i < chSend.length; i++) {
                // The added space guarantees leading whitespace, which replaceFirst then strips,
                // so " 3 4" and "3 4" both split into {"3", "4"}.
                String[] ports = (" " + settings.split(";")[i]).replaceFirst("\\s+", "").split(" ");

                if (switchChannel.equals("MEA")) {

                    chSend[i] = (int) Double.parseDouble(ports[0]);
                    chReceive[i] = (int) Double.parseDouble(ports[1]);

                } else if (switchChannel.equals("CALPORT")) {

                    // "CALPORT 5;6" fills only the send ports {5, 6}; the receive ports keep their
                    // default of 0.
                    chSend[i] = (int) Double.parseDouble(ports[0]);
                }
            }
        } else {
            // Any other mode, such as a main port, gets single -1 entries for both port arrays.
            chSend = new int[]{-1};
            chReceive = new int[]{-1};
        }

        return (new Object[]{switchChannel, chSend, chReceive});
    }

    /**
     * Refuses with an error on a device that is not ISX5; otherwise a new Isx5Streamer replaces
     * the measurement reference and is started, and an earlier streamer is not stopped here.
     */
    final void startMeasurement(MeasurementSetup5 setups) {
        if(MainController.getDeviceType() != DeviceType.ISX5) {
            sendError("Wrong Software-Version");
            return;
        }
        measurement = new Isx5Streamer(controller,hardware, setups);

        measurement.start();
    }

    private void setMean(String command) {
        // replace removes every literal occurrence; any int is accepted and used by the next
        // runCalibration, and only a successful parse is acknowledged.
        command = command.replace("setMean ", "");

        try {
            int value = Integer.parseInt(command);
            mean = value;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            sendError("could not set mean");
            return;
        }
        sendAck();
    }

    /**
     * Runs on the listener thread; after the client socket is closed, the next readLine fails and
     * PortListener.run goes back to waiting for a client. The server socket is closed only when no
     * client socket exists, and streaming and calibration are stopped in both cases.
     */
    private void disconnect() {

        try {
            if (clientSocket != null) {
                clientSocket.close();
                listenerThread.interrupt();
            } else {
                serverSocket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (measurement != null) {
            measurement.requestStop();
        }

        if (calibrationTask != null) {
            calibrationTask.cancel(true);
        }

    }

    /**
     * Thread that calls processCommands repeatedly until interrupted; on any exception it sends
     * "Unknown Error", blocks in isWaiting for the next client, which starts a fresh listener, and
     * then ends.
     */
    final class PortListener extends Thread {

        private boolean running = true;
        private SocketCommunication2 server;

        /**
         * Creates the listener thread for incoming commands.
         */
        public PortListener() {
            super("IncommingPortListener");
            // Keeps the enclosing server so run can call its command loop and restart it.
            server = SocketCommunication2.this;
        }

        @Override
        public final void run() {
            System.out.println("portListener is running");
            while (!isInterrupted()) {
                try {
                    server.processCommands();
                    // processCommands returns normally when the stream ends, and the loop calls it
                    // again after 20 ms.
                    TimeUnit.MILLISECONDS.sleep(20);
                } catch (Exception ex) {
                    // Also sent when the connection is already gone; PrintWriter does not throw on
                    // write errors.
                    server.sendError("Unknown Error");

                    System.out.println("client is disconnected");
                    System.out.println("restarting server");
                    if (running) {
                        // This thread blocks in accept until a new client connects, hands over to
                        // the new listener, and then returns.
                        if (!server.isWaiting()) {
                            System.out.println("error while restarting server");
                        }
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
    }
}
