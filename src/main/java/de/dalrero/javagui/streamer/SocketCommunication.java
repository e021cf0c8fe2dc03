/*
 * Runs a line-based text command server on the loopback interface, which lets a local client set
 * up and drive the impedance measurement device held by the MainController. isWaiting blocks until
 * a client connects, opens its reader and writer, and starts a ListenerThread. That thread's
 * handleCommands loop reads one line at a time and sends it, by its prefix, to a parser or to a
 * direct device command. The parsers build or extend the shared setup field; sendSetup then hands
 * that setup to a Streamer on the controller's executor, while a background task writes each
 * spectrum back to the client. Replies are single flushed lines such as ack, error, spec or meas,
 * and some device commands send no reply at all.
 */
package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.hardware.Isx3Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.MuxConfig2;
import de.dalrero.mathdsp.mux.LedChannelMatrix;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

/**
 * Implements ExternalWaitable through isWaiting, which blocks until a client connects, and
 * release, which stops the tasks and closes the sockets. Most other members are parsing and device
 * helpers driven by the command loop.
 */
public final class SocketCommunication implements ExternalWaitable {
  
  /**
   * Constructs an instance of this class and opens the server socket. Clients are accepted by
   * {@link #isWaiting()}.
   * 
   * @param controller Instance of the MainController
   * @param port device port (not used, the server always listens on port 2811 of this machine's
   *          loopback address, so only local programs reach it)
   */
  public SocketCommunication(final MainController controller, final int port) {
    
    this.controller = controller;
    
    // The handler is cast to Isx3Device, so construction needs the connection's handler to be that
    // type. Several commands fetch the handler again and cast it again.
    this.device = (Isx3Device) this.controller.getConnection().getHandler();
    
    try {
      
      // If binding fails, serverSocket stays null and the failure is only printed. Every later
      // isWaiting call then returns false without blocking.
      this.serverSocket = new ServerSocket(2811, 50, InetAddress.getLoopbackAddress());
      
    } catch (IOException e) {
      
      System.err.println("SocketCommunication on Port '2811' is not available!");
      
    }
    
    this.compensation = 0;
    
  }
  
  
  /**
   * The controller's handler as it was at construction. It is used for sample buffers, busy checks
   * and building commands.
   */
  Isx3Device device;
  
  // socket
  private ServerSocket serverSocket;
  
  /**
   * Replaced each time a client is accepted. Closing it in disconnect or release makes the
   * listener's blocking readLine throw.
   */
  private Socket clientSocket;
  
  /**
   * Thread that runs the command loop for the current client; a new one is created for each
   * accepted connection.
   */
  private ListenerThread listener;
  
  /**
   * Created without autoflush, which is why every reply path calls flush after println.
   */
  private PrintWriter writer;
  
  /**
   * Wraps the client's input stream; handleCommands reads one command per line from it.
   */
  private BufferedReader reader;
  
  /**
   * Averaging count handed to CalibrationWorker by startCompensation. setMean overwrites it with
   * any integer, including zero or negative values.
   */
  int mean = 1;  // default
  
  MainController controller;
  
  /**
   * Current measurement setup. putSetup clears it before parsing and addSetupInterval appends
   * blocks to it. sendSetup, getTimeData and startCompensation read it, so the listener thread and
   * executor tasks share it.
   */
  MeasurementSetup2 setup;
  
  /**
   * Most recently started Streamer, null until streaming first starts. The stop and pause commands
   * check it for null before use.
   */
  Streamer streamingTask;
  
  CalibrationWorker compensationTask;
  
  /**
   * Set to zero at construction and each time startCompensation prompts the client.
   */
  private double compensation;
  
  /**
   * Set by setErrorIncluded and echoed back by the isErrorIncluded command.
   */
  private boolean errorIncluded = false;
  
  @Override
  public final boolean isWaiting() {
    
    // A failed bind in the constructor leaves this null, and returning false here avoids calling
    // accept on it.
    if (serverSocket == null) {
      return false;
    }
    
    try {
      
      System.out.println("waiting for Client");
      
      // Blocks the calling thread until a local client connects. The previous client's socket
      // reference is overwritten.
      clientSocket = serverSocket.accept();
      
      System.out.println("connection is up and running");
      
      reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
      
      writer = new PrintWriter(clientSocket.getOutputStream());
      
      // The listener starts before the device type check below. So even when false is returned,
      // the command loop already runs for this client and answers each line with the same version
      // error.
      listener = new ListenerThread();
      
      listener.start();
      
    } catch (IOException e1) {
      
      return false;
      
    }
    
    if (MainController.getDeviceType() != MathDspUtils.DeviceType.ISX3) {
      
      this.sendError("Wrong Software-Version for this hardware");
      
      return false;
      
    }
    
    return true;
    
  }
  
  /**
   * Runs the command loop for one client. handleCommands leaves only by throwing, for example when
   * the socket is closed under it. The catch block then resets the device and, while running is
   * still true, calls isWaiting again on this same thread to accept the next client.
   */
  final class ListenerThread extends Thread {
    
    public ListenerThread() {
      
      super("IncommingPortListener");
      
    }
    
    /**
     * Cleared by release. The catch block only waits for a new client while this is still true.
     */
    private boolean running = true;
    
    private SocketCommunication owner = SocketCommunication.this;
    
    @Override
    public final void run() {
      
      System.out.println("portListener is running");
      
      try {
        
        this.owner.handleCommands();
        
        TimeUnit.MILLISECONDS.sleep(20);
        
      } catch (Exception E) {
        
        // Reset runs before a new client is accepted, so a streamer or calibration worker left by
        // the old client is asked to stop and the device setup is cleared first.
        this.owner.reset();
        
        System.out.println("client is disconnected");
        
        System.out.println("restarting server");
        
        if (this.running) {
          
          // isWaiting blocks here until the next client arrives and starts a new ListenerThread;
          // this thread then finishes.
          if (!this.owner.isWaiting()) {
            
            System.out.println("error while restarting server");
            
          }
          
        }
        
      }
      
    }
    
  }
  
  /**
   * Every error reply is one line of the form 'error <message>', for example 'error Could not
   * parse parameter'.
   */
  private void sendError(String message) {
    
    writer.println("error " + message);
    writer.flush();
    
  }
  
  /**
   * A plain 'ack' line confirming a command. Not every command sends one.
   */
  private void sendAck() {
    
    writer.println("ack");
    writer.flush();
    
  }
  
  /**
   * Handles both setup forms, because handleCommands routes every line starting with 'setup' here.
   * 'setup ' carries a full table and 'setupParams ' a compact parameter list. A line that starts
   * with 'setup' but matches neither prefix clears the setup and gets no reply.
   */
  private void putSetup(String setupString) {
    
    System.out.println("server reveived putSetup...");
    
    // Cleared first so that a failed parse leaves no stale setup; addSetupInterval then reports
    // that no setup exists.
    setup = null;
    
    if (setupString.startsWith("setup ")) {
      
      
      try {
        
        String tmp0 = setupString.replaceFirst("setup ", "");
        
        // Sections are separated by ';'. Section 0 is a header of 12 comma fields, section 1 is
        // the channel, and each section from 2 onward is one block.
        String[] tmp1 = tmp0.split(";");
        
        String[] tmp3 = tmp1[0].split(",");
        
        
        // The header must have exactly 12 fields, although only fields 1 and 3 are read below.
        if (tmp3.length != 12) {
          
          this.sendError("Could not parse parameter");
          
          return;
          
        }
        
        // The channel section is a channel name followed by space-separated pairs. For example,
        // 'MEA,1 2,3 4' gives channel MEA, first array {1,3} and second array {2,4}.
        String[] tmp = tmp1[1].split(",");
        String channel = tmp[0];
        int[][] tmp5 = new int[2][tmp.length - 1];
        
        for (int j = 1; j < tmp.length; j++) {
          
          String[] tmp2 = tmp[j].split(" ");
          
          tmp5[0][j - 1] = Integer.parseInt(tmp2[0]);
          tmp5[1][j - 1] = Integer.parseInt(tmp2[1]);
          
        }
        
        // With no pairs, both arrays become {-1}, the same placeholder parseChannel returns for
        // channels without explicit entries.
        if (tmp5[0].length == 0) {
          
          tmp5[0] = new int[]{-1};
          
          tmp5[1] = new int[]{-1};
          
        }
        
        
        // Header field 1 fills the repetitions position and field 3 the filter position, with 1 as
        // the fixed measure config. Text such as '3.0' is accepted and truncated by the int cast.
        MeasurementSetup2 setup = new MeasurementSetup2(this.device,
                                                        (int) Double.parseDouble(tmp3[1]),
                                                        1,
                                                        channel,
                                                        tmp5[0],
                                                        tmp5[1],
                                                        (int) Double.parseDouble(tmp3[3]));
        
        // Each block section needs at least 13 comma fields. They are passed in the order 0, 6, 1,
        // 2, 3, 4, 5, 7, 9, 8, 11, 12, 10, and a shorter section throws and is reported as a parse
        // error.
        for (int j = 2; j < tmp1.length; j++) {
          
          String[] tmp2 = tmp1[j].split(",");
          
          setup.addBlockWithSRam(Double.parseDouble(tmp2[0]),
                       Double.parseDouble(tmp2[6]),
                       Double.parseDouble(tmp2[1]),
                       (int) Double.parseDouble(tmp2[2]),
                       (int) Double.parseDouble(tmp2[3]),
                       Double.parseDouble(tmp2[4]),
                       (int) Double.parseDouble(tmp2[5]),
                       Double.parseDouble(tmp2[7]),
                       (int) Double.parseDouble(tmp2[9]),
                       Double.parseDouble(tmp2[8]),
                       Double.parseDouble(tmp2[11]),
                       Double.parseDouble(tmp2[12]),
                       Double.parseDouble(tmp2[10]));
          
        }
        
        // When the config is not 2, the first mux setting picks the compensation type: MEA and
        // EXTMUX32 map to their extension types and anything else to Internal. No compensation
        // spectra are supplied in that case.
        FrequencySpectrum[] compspec = null;
        
        ImpedanceCompensation.CompensationType caltype;
        
        // Measure config 2 gets four-point internal compensation with one spectrum built from the
        // TIA gain of the chosen setting and the row count, using every row's DDS frequency. This
        // path needs the handler to be an Isx3Device2 whose mux config is a MuxConfig2.
        if (setup.getMeasureConfig() == 2) {
          
          caltype = ImpedanceCompensation.CompensationType.Internal_4Pt;
          
          double gain = ((MuxConfig2) ((Isx3Device2) this.controller.getConnection().getHandler()).getMuxConfig())
                .tiaGain(setup.getTiaGainSetting());
          
          FrequencySpectrum spec = new FrequencySpectrum(gain, 0, setup.getRowCount());
          
          spec.setFrequencies(setup.getDdsFrequencies());
          
          compspec = new FrequencySpectrum[1];
          
          compspec[0] = spec;
          
        } else if (setup.getMuxSettings().firstElement().equals("MEA")) {
          
          caltype = ImpedanceCompensation.CompensationType.Extension_MEA;
          
        } else if (setup.getMuxSettings().firstElement().equals("EXTMUX32")) {
          
          caltype = ImpedanceCompensation.CompensationType.Extension_MUX32;
          
        } else {
          
          caltype = ImpedanceCompensation.CompensationType.Internal;
          
        }
        
        // The calibration set is attached before the setup is published, so this branch only ever
        // stores a setup that already carries one.
        setup.setCalibration(new CalibrationSet(compspec, caltype, null));
        
        this.setup = setup;
        
      } catch (Exception e) {
        
        this.sendError("Could not parse parameter");
        
        return;
        
      }
      
      // The ack goes out only after the setup and its calibration are stored. Any exception above
      // sends an error instead and skips the ack.
      this.sendAck();
      
    } else if (setupString.startsWith("setupParams ")) {
      
      String tmp = setupString.replaceFirst("setupParams ", "");
      
      // Ten or eleven fields select the range form: start, stop, multiRun, frequency count,
      // repetitions, channel, precision time, amplitude, filter, pll and an optional measure
      // config. Any other count goes to setupFromParams as a frequency list.
      String[] setupParams = tmp.split(",");
      
      if ((setupParams.length != 10) && (setupParams.length != 11)) {
        
        this.setupFromParams(setupParams);
        
      } else {
        
        try {
          
          double startFreq = Double.parseDouble(setupParams[0]);
          
          double stopFreq = Double.parseDouble(setupParams[1]);
          
          int multiRun = (int) Double.parseDouble(setupParams[2]);
          
          int freqCount = (int) Double.parseDouble(setupParams[3]);
          
          int repetitions = (int) Double.parseDouble(setupParams[4]);
          
          Object[] satmp = parseChannel(setupParams[5]);
          
          double precisionTime = Double.parseDouble(setupParams[6]);
          
          double amplitude = Double.parseDouble(setupParams[7]);
          
          int filter = (int) Double.parseDouble(setupParams[8]);
          
          int refInt;
          
          // multiRun must be 0 or 1. Any other value replies with an error and returns early, so
          // resetCalibration is not called.
          if ((multiRun != 0) && (multiRun != 1)) {
            
            this.sendError("Could not parse parameter");
            
            return;
            
          } else {
            
            int pll;
            
            // pll 1 gives refInt 1, 2 gives 4 and 3 gives 20. Any other value throws and is
            // reported as a parse error by the catch below.
            pll = (int) Double.parseDouble(setupParams[9]);
            
            if (pll == 1) {
              
              refInt = 1;
              
            } else if (pll == 2) {
              
              refInt = 4;
              
            } else if (pll == 3) {
              
              refInt = 20;
              
            } else {
              
              throw new IllegalArgumentException();
              
            }
            
          }
          
          int measureConfig;
          
          // An eleventh field replaces the default measure config of 1.
          if (setupParams.length == 11) {
            
            measureConfig = Integer.parseInt(setupParams[10]);
            
          } else {
            
            measureConfig = 1;
            
          }
          
          // When the device exposes an ADC controller, the amplitude is capped at its getFrequency
          // value, so a limit of 500 turns 700 into 500. Without that information, values above
          // 1000 are only reported and kept unchanged.
          if ((this.device != null) && (this.device.getAdcController() != null)
                && (amplitude > this.device.getAdcController().getFrequency())) {
            
            amplitude = this.device.getAdcController().getFrequency();
            
          } else if (amplitude > 1000) {
            
            System.err.println("parseSetup_fromParams: amp > 1000 but no dds info available -> what"
                               + " should be done with amp?");
            
          }
          
          
          MeasurementSetup2 setup = new MeasurementSetup2(this.device,
                                                          repetitions,
                                                          measureConfig,
                                                          (String) satmp[0],
                                                          (int[]) satmp[1],
                                                          (int[]) satmp[2],
                                                          filter);
          
          // One block covers the whole range. The trailing arguments are 0, 0, 0, whereas
          // addSetupInterval passes 1 as the last one.
          setup.addBlock(startFreq,
                         stopFreq,
                         freqCount,
                         multiRun,
                         precisionTime,
                         amplitude,
                         refInt,
                         0,
                         0,
                         0);
          
          // Measure config 2 gets no calibration set in this form, unlike the 'setup ' form. Other
          // configs take their compensation type from the first mux setting with the same mapping
          // as there.
          if (setup.getMeasureConfig() != 2) {
            
            FrequencySpectrum[] compspec = null;
            
            ImpedanceCompensation.CompensationType caltype;
            
            if (!setup.getMuxSettings().firstElement().equals("MAIN PORT")) {
              
              if (setup.getMuxSettings().firstElement().equals("MEA")) {
                
                caltype = ImpedanceCompensation.CompensationType.Extension_MEA;
                
              } else if (setup.getMuxSettings().firstElement().equals("EXTMUX32")) {
                
                caltype = ImpedanceCompensation.CompensationType.Extension_MUX32;
                
              } else {
                
                caltype = ImpedanceCompensation.CompensationType.Internal;
                
              }
              
            } else {
              
              caltype = ImpedanceCompensation.CompensationType.Internal;
              
            }
            
            setup.setCalibration(new CalibrationSet(compspec, caltype, null));
            
          }
          
          this.setup = setup;
          
          sendAck();
          
        } catch (Exception e) {
          
          this.sendError("Could not parse parameter");
          
          return;
          
        }
        
      }
      
      // Reached after the frequency-list form whatever its outcome, and after the range form only
      // on success. It calls resetCalibration on whichever setup is stored now, after the ack or
      // error has already been sent.
      if (this.setup != null) {
        
        this.setup.resetCalibration();
        
      }
      
    }
    
  }
  
  /**
   * Parses the list form: semicolon-separated frequencies, then the second field, channel,
   * precision time, amplitude, filter, pll and an optional measure config. For example,
   * '1000;2000;5000' as the first field gives three single-frequency blocks. Integer fields here
   * use Integer.parseInt, so '1.0' fails where the range form would accept it.
   */
  private void setupFromParams(String[] setupParams) {
    
    try {
      
      String[] freqs = setupParams[0].split(";");
      
      double[] fArray = new double[freqs.length];
      
      for (int i = 0; i < freqs.length; i++) {
        
        fArray[i] = Double.parseDouble(freqs[i]);
        
      }
      
      // The second field fills the constructor's repetitions position even though it is named
      // multiRun; every block below passes 0 as multiRun.
      int multiRun = Integer.parseInt(setupParams[1]);
      
      Object[] satmp = parseChannel(setupParams[2]);
      
      double precisionTime = Double.parseDouble(setupParams[3]);
      
      double amplitude = Double.parseDouble(setupParams[4]);
      
      if ((this.device != null) && (this.device.getAdcController() != null)
            && (amplitude > this.device.getAdcController().getFrequency())) {
        
        amplitude = this.device.getAdcController().getFrequency();
        
      } else if (amplitude > 1000) {
        
        System.err.println("parseSetup_fromParams: amp > 1000 but no dds info available -> what "
                           + "should be done with amp?");
        
      }
      
      int filter = Integer.parseInt(setupParams[5]);
      
      int pll;
      int refInt;
      
      // Same pll mapping as the range form: 1, 2 and 3 give 1, 4 and 20, and anything else becomes
      // a parse error.
      pll = Integer.parseInt(setupParams[6]);
      
      if (pll == 1) {
        
        refInt = 1;
        
      } else if (pll == 2) {
        
        refInt = 4;
        
      } else if (pll == 3) {
        
        refInt = 20;
        
      } else {
        
        throw new IllegalArgumentException();
        
      }
      
      int measureConfig;
      
      // The measure config is read only when exactly 8 fields are present; any other count uses 1.
      if (setupParams.length == 8) {
        
        measureConfig = Integer.parseInt(setupParams[7]);
        
      } else {
        
        measureConfig = 1;
        
      }
      
      this.setup = new MeasurementSetup2(this.device,
                                         multiRun,
                                         measureConfig,
                                         (String) satmp[0],
                                         (int[]) satmp[1],
                                         (int[]) satmp[2],
                                         filter);
      
      // Each frequency becomes its own block, with start equal to stop and a count of 1.
      for (int j = 0; j < fArray.length; j++) {
        
        this.setup.addBlock(fArray[j],
                            fArray[j],
                            1,
                            0,
                            precisionTime,
                            amplitude,
                            refInt,
                            0,
                            0,
                            0);
        
      }
      
      if (this.setup.getMeasureConfig() != 2) {
        
        FrequencySpectrum[] compspec = null;
        
        ImpedanceCompensation.CompensationType caltype;
        
        if (!this.setup.getMuxSettings().firstElement().equals("MAIN PORT")) {
          
          if (this.setup.getMuxSettings().firstElement().equals("MEA")) {
            
            caltype = ImpedanceCompensation.CompensationType.Extension_MEA;
            
          } else if (this.setup.getMuxSettings().firstElement().equals("EXTMUX32")) {
            
            caltype = ImpedanceCompensation.CompensationType.Extension_MUX32;
            
          } else {
            
            caltype = ImpedanceCompensation.CompensationType.Internal;
            
          }
          
        } else {
          
          caltype = ImpedanceCompensation.CompensationType.Internal;
          
        }
        
        this.setup.setCalibration(new CalibrationSet(compspec, caltype, null));
        
      }
      
      this.sendAck();
      
    } catch (Exception e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
  }
  
  /**
   * Appends blocks to the existing setup, with the field count picking the form. Five fields reuse
   * the amplitude and pll from the last row, eight give every value explicitly, and two give a
   * semicolon frequency list plus a precision time.
   */
  private void addSetupInterval(String msg) {
    
    try {
      
      // Needs a setup from an earlier successful setup command, since putSetup leaves null after a
      // failed parse.
      if (this.setup == null) {
        
        this.sendError("No setup initialized");
        
        return;
        
      }
      
      String tmp = msg.replaceFirst("addSetupInterval ", "");
      String[] param = tmp.split(",");
      
      if (param.length == 5) {
        
        double startFreq = Double.parseDouble(param[0]);
        
        double stopFreq = Double.parseDouble(param[1]);
        
        int freqCount = Integer.parseInt(param[2]);
        
        int multiRun = Integer.parseInt(param[3]);
        
        double precisionTime = Double.parseDouble(param[4]);
        
        // The interval's own frequency count is compared with the handler's maximum. Going over it
        // throws and is reported as a parse error.
        if (freqCount > this.controller.getConnection().getHandler().getMaxFrequencyCount()) {
          
          throw new IllegalArgumentException("too many frequencies");
          
        }
        
        // The last row supplies the missing values: column 7 fills the amplitude position and
        // column 9, truncated to int, the pll position. getRow on a setup with no rows throws and
        // ends in a parse error.
        double[] lastRow = this.setup.getRow(this.setup.getRowCount() - 1);
        
        this.setup.addBlock(startFreq,
                            stopFreq,
                            freqCount,
                            multiRun,
                            precisionTime,
                            lastRow[7],
                            (int) lastRow[9],
                            0,
                            0,
                            1);
        
        System.out.println("WARNING: DalreroCommInterface is out of date.");
        
        
      } else if (param.length == 8) {
        
        double startFreq = Double.parseDouble(param[0]);
        
        double stopFreq = Double.parseDouble(param[1]);
        
        int freqCount = Integer.parseInt(param[2]);
        
        int multiRun = Integer.parseInt(param[3]);
        
        double precisionTime = Double.parseDouble(param[4]);
        
        double amp = Double.parseDouble(param[5]);
        
        int pll = Integer.parseInt(param[6]);
        
        double deadtime = Double.parseDouble(param[7]);
        
        if (freqCount > this.controller.getConnection().getHandler().getMaxFrequencyCount()) {
          
          throw new IllegalArgumentException("too many frequencies");
          
        }
        
        // pll is passed through here as given, whereas putSetup converts 1, 2 and 3 into 1, 4 and
        // 20 before adding a block.
        this.setup.addBlock(startFreq,
                            stopFreq,
                            freqCount,
                            multiRun,
                            precisionTime,
                            amp,
                            pll,
                            deadtime,
                            0,
                            1);
        
      } else if (param.length == 2) {
        // frequencies and time
        String[] freqs = param[0].split(";");
        
        double[] fArray = new double[freqs.length];
        
        for (int i = 0; i < freqs.length; i++) {
          
          fArray[i] = Double.parseDouble(freqs[i]);
          
        }
        
        double precisionTime = Double.parseDouble(param[1]);
        
        if (fArray.length > this.controller.getConnection().getHandler().getMaxFrequencyCount()) {
          
          throw new IllegalArgumentException("too many frequencies");
          
        }
        
        // The list form takes columns 5, 6 and 7 of the last row for the amplitude, pll and next
        // argument positions. Each frequency again becomes a one-point block.
        double[] lastRow = this.setup.getRow(this.setup.getRowCount() - 1);
        
        for (int j = 0; j < fArray.length; j++) {
          
          this.setup.addBlock(fArray[j],
                              fArray[j],
                              1,
                              0,
                              precisionTime,
                              lastRow[5],
                              (int) lastRow[6],
                              lastRow[7],
                              0,
                              1);
          
        }
        
        System.out.println("WARNING: DalreroCommInterface is out of date.");
        
      } else {
        
        // Any other field count is a parse error; this bare Exception only routes control to the
        // catch.
        throw new Exception();
        
      }
      sendAck();
      
    } catch (Exception e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    // resetCalibration runs only after a successful ack, because the catch returns first.
    if (this.setup != null) {
      
      this.setup.resetCalibration();
      
    }
    
  }
  
  /**
   * Splits a channel string into {name, first array, second array}, where the name is the text
   * before the first space. For MEA, CALPORT and EXTMUX32 the rest is a ';' list, so 'MEA 1 2;3 4'
   * gives {1,3} and {2,4}. Any other name gives {-1} for both arrays.
   */
  private static Object[] parseChannel(String channelString) {
    
    int[] tmp0;
    int[] tmp1;
    
    String cmd;
    
    cmd = channelString.split(" ")[0];
    
    if (cmd.equals("MEA") || cmd.equals("EXTMUX32") || cmd.equals("CALPORT")) {
      
      String[] satmp = channelString.replaceAll(cmd + " ", "").split(";");
      
      tmp0 = new int[satmp.length];
      tmp1 = new int[satmp.length];
      
      for (int i = 0; i < satmp.length; i++) {
        
        // Adding a space in front and then removing the first whitespace run strips leading
        // blanks, so 'MEA 1 2; 3 4' parses the same as without the blank after ';'.
        String[] satmp2 = (" " + satmp[i]).replaceFirst("\\s+", "").split(" ");
        
        if (cmd.equals("MEA")) {
          
          tmp0[i] = (int) Double.parseDouble(satmp2[0]);
          
          tmp1[i] = (int) Double.parseDouble(satmp2[1]);
          
        } else if (cmd.equals("CALPORT")) {
          
          // CALPORT entries hold one number each, so the second array stays filled with zeros.
          tmp0[i] = (int) Double.parseDouble(satmp2[0]);
          
        } else if (cmd.equals("EXTMUX32")) {
          
          // EXTMUX32 entries may be plain integers or port names; LedChannelMatrix.parsePortNumber
          // converts a name when Integer.parseInt fails.
          try {
            
            tmp0[i] = Integer.parseInt(satmp2[0]);
            
          } catch (NumberFormatException e) {
            
            tmp0[i] = LedChannelMatrix.parsePortNumber(satmp2[0]);
            
          }
          
          try {
            
            tmp1[i] = Integer.parseInt(satmp2[1]);
            
          } catch (NumberFormatException e) {
            
            tmp1[i] = LedChannelMatrix.parsePortNumber(satmp2[1]);
            
          }
          
        }
        
      }
      
    } else {
      
      tmp0 = new int[]{-1};
      
      tmp1 = new int[]{-1};
      
    }
    
    Object[] returnObject = new Object[3];
    
    returnObject[0] = cmd;
    returnObject[1] = tmp0;
    returnObject[2] = tmp1;
    
    return returnObject;
    
  }
  
  /**
   * Takes ten readings. Each is triggered by sending the device config commands and then polling
   * popSample; the readings are averaged into a 'Temperature x.x' reply.
   */
  private void measureTemperature() {
    
    System.out.println("Server measures Temperature ");
    
    // drain stray values from the buffer
    while (this.device.popSample() != Double.NEGATIVE_INFINITY) {
      
    }
    
    double[] temp = new double[10];
    
    byte err = 0;
    
    for (int i = 0; i < 10; i++) {
      
      this.controller.getCommLink()
            .transmitAll(Isx3Device.getConfigCommands());
      
      int count = 0;
      
      // Polls every 10 ms. After 150 empty polls, about 1.5 s, count becomes 151 and the wait
      // gives up.
      while (true) {
        
        temp[i] = this.device.popSample();
        
        if (temp[i] != Double.NEGATIVE_INFINITY) {
          break;
        }
        
        if (count++ < 150) {
          try {
            TimeUnit.MILLISECONDS.sleep(10);
          } catch (InterruptedException e) {
          }
        } else {
          break;
        }
        
      }
      
      if (count > 150) {
        System.err.println("timouterr while reading temp");
      }
      // An empty reading repeats the same slot. After a success, or after the third retry in a
      // row, the loop moves on and err starts again at zero.
      if (temp[i] == Double.NEGATIVE_INFINITY && err < 3) {
        i--;
        err++;
        System.out.println("error while reading temp ");
      } else {
        err = 0;
      }
      
    }
    
    double reTemp = Statistics.mean(temp);
    
    // Truncates toward zero to one decimal, so 36.87 becomes 36.8 and -1.25 becomes -1.2.
    reTemp = ((int) (reTemp * 10)) / 10.0;
    
    writer.println("Temperature " + reTemp);
    writer.flush();
    
  }
  
  /**
   * Pings the device while holding the comm link lock, asks the streamer to reset and stop,
   * cancels any calibration worker and applies a null setup. It sends no reply, and the listener
   * also calls it when a client's connection fails.
   */
  private void reset() {
    
    this.controller.getCommLink().lock();
    
    this.controller.getCommLink().transmit(Isx3Device.getPingCommand());
    
    this.controller.getCommLink().unlock();
    
    if (this.streamingTask != null) {
      this.streamingTask.requestReset(true);
      this.streamingTask.requestStop();
    }
    
    if (this.compensationTask != null) {
      this.compensationTask.cancel(true);
    }
    
    device.applySetup((MeasurementSetup2) null);
    
  }
  
  /**
   * replace removes every occurrence of the prefix. Zero and negative values are stored as given.
   */
  private void setMean(String userMean) {
    
    userMean = userMean.replace("setMean ", "");
    
    try {
      
      int value = Integer.parseInt(userMean);
      
      this.mean = value;
      
    } catch (NumberFormatException error) {
      
      error.printStackTrace();
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    this.sendAck();
    
  }
  
  /**
   * Only the value 1 turns the flag on; any other integer turns it off. Success sends no ack, and
   * only a parse failure gets a reply.
   */
  private void setErrorIncluded(String msg) {
    
    msg = msg.replace("setErrorIncluded ", "");
    
    try {
      
      int i = Integer.parseInt(msg);
      
      if (i == 1) {
        
        this.errorIncluded = true;
        
      } else {
        
        this.errorIncluded = false;
        
      }
      
    } catch (NumberFormatException e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
  }
  
  /**
   * Reads stored time data. 'getTimeData setup' asks for samples 0 to getTotalSamples()-1 of the
   * current setup; otherwise two integers give the start and end index. The reply is 'meas
   * t0,v0;t1,v1;...', or an empty line when no samples come back.
   */
  private void getTimeData(String command) {
    
    System.out.println("Server is getting TimeData");
    
    int start, end;
    
    String tmp = command.replace("getTimeData ", "");
    
    if (tmp.startsWith("setup")) {
      
      start = 0;
      
      end = this.setup.getTotalSamples() - 1;
      
    } else {
      
      String[] vals = tmp.split(" ");
      
      start = Integer.parseInt(vals[0]);
      
      end = Integer.parseInt(vals[1]);
      
    }
    
    // wait until no previous time data is pending
    while (((Isx3Device) this.controller.getConnection().getHandler())
          .pollTimeData() != null) {
    }
    
    // The SRAM read request is sent while holding the comm link lock, and the lock is released
    // before waiting for the answer.
    this.controller.getCommLink().lock();
    
    this.controller.getCommLink()
          .transmitAll(this.device.getSramReadCommand(start, end));
    
    this.controller.getCommLink().unlock();
    
    BioImpMeasurement m;
    // Waits with no timeout, polling every 10 ms, until the handler delivers a measurement.
    while (true) {
      m = ((Isx3Device) this.controller.getConnection().getHandler()).pollTimeData();
      if (m != null) {
        break;
      }
      try {
        TimeUnit.MILLISECONDS.sleep(10);
      } catch (InterruptedException e) {
      }
    }
    
    double[] voltage = m.getValues();
    
    double[] time = m.getTimes();
    
    StringBuffer b = new StringBuffer();
    
    // Times and values are paired by index, so times {0.0, 0.5} with values {1.2, 1.3} give 'meas
    // 0.0,1.2;0.5,1.3'.
    if (voltage.length > 0) {
      
      b.append("meas " + time[0] + "," + voltage[0]);
      
      for (int i = 1; i < voltage.length; i++) {
        
        b.append(";" + time[i] + "," + voltage[i]);
        
      }
      
    }
    
    this.writer.println(b.toString());
    this.writer.flush();
    
  }
  
  /**
   * The value is scaled by 1e6 before the sync bytes are built, so '0.25' becomes 250000.0; only a
   * number that fails to parse gets an error.
   */
  private void setSyncTime(String msg) {
    
    msg = msg.replaceFirst("setSyncTime ", "");
    
    try {
      
      double seconds = Double.parseDouble(msg);
      
      seconds = seconds * 1e6;
      
      this.controller.getCommLink().transmit(((Isx3Device) this.controller.getConnection().getHandler())
            .getSyncBytes(seconds));
      
    } catch (NumberFormatException e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    this.sendAck();
    
  }
  
  /**
   * Closing the client socket makes the listener's readLine throw; its catch block then resets the
   * device and waits for a new client, so only this session ends. Without a client, the server
   * socket itself is closed. The streamer and calibration worker are stopped in both cases.
   */
  private void disconnect() {
    
    try {
      
      if (this.clientSocket != null) {
        
        this.clientSocket.close();
        
        this.reader.close();
        
        this.listener.interrupt();
        
      } else {
        this.serverSocket.close();
      }
      
    } catch (IOException e) {
      
      e.printStackTrace();
      
    }
    
    if (this.streamingTask != null) {
      this.streamingTask.requestStop();
    }
    
    if (this.compensationTask != null) {
      this.compensationTask.cancel(true);
    }
    
  }
  
  /**
   * Expects 'setDDSFrequency <channel> <frequency>' with exactly two space-separated tokens. It
   * sends the ADC controller's command for them, then acks.
   */
  private void setDDSFrequency(String msg) {
    
    msg = msg.replaceAll("setDDSFrequency ", "");
    
    String[] tmp = msg.split(" ");
    
    int channel;
    
    double frequency;
    
    if (tmp.length != 2) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    try {
      
      channel = Integer.parseInt(tmp[0]);
      
      frequency = Double.parseDouble(tmp[1]);
      
    } catch (NumberFormatException e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    this.controller.getCommLink().transmit(this.controller.getConnection().getHandler().getAdcController()
          .buildCommand(channel, frequency));
    
    this.sendAck();
    
  }
  
  /**
   * Expects exactly two tokens, a channel and an amplitude. It sends the ADC controller's command
   * sequence for them, then acks.
   */
  private void setDDSAmp(String msg) {
    
    msg = msg.replaceAll("setDDSAmp ", "");
    
    String[] tmp = msg.split(" ");
    
    int channel;
    double amplitude;
    
    if (tmp.length != 2) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    try {
      
      channel = Integer.parseInt(tmp[0]);
      
      amplitude = Double.parseDouble(tmp[1]);
      
    } catch (NumberFormatException e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    this.controller.getCommLink().transmitAll(this.controller.getConnection().getHandler().getAdcController()
          .buildCommandSequence(channel, amplitude));
    
    this.sendAck();
    
  }
  
  /**
   * Expects 'ADCsample <frequency> <count>'. The reset commands are sent before the sample
   * commands, and only a parse error gets a reply.
   */
  private void sampleADC(String msg) {
    
    msg = msg.replaceFirst("ADCsample ", "");
    String[] tmp = msg.split(" ");
    
    double freq;
    int valueCount;
    
    try {
      
      freq = Double.parseDouble(tmp[0]);
      valueCount = Integer.parseInt(tmp[1]);
      
    } catch (NumberFormatException e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    this.controller.getCommLink().transmitAll(Isx3Device.getResetCommands());
    
    this.controller.getCommLink()
          .transmitAll(this.device.buildSampleCommands(freq, valueCount));
    
  }
  
  
  /**
   * Accepts two or four tokens and uses only the last two as the channel pair, so 'setMeaMux 3 7'
   * and 'setMeaMux a b 3 7' route the same channels. No ack is sent.
   */
  private void setMeaMux(String msg) {
    
    msg = msg.replace("setMeaMux ", "");
    
    String[] tmp = msg.split(" ");
    
    if (tmp.length != 4 && tmp.length != 2) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    int mea1;
    int mea2;
    
    try {
      
      mea1 = Integer.parseInt(tmp[tmp.length - 2]);
      mea2 = Integer.parseInt(tmp[tmp.length - 1]);
      
    } catch (NumberFormatException e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    byte[][] commands = this.controller.getConnection().getHandler().getChannelMapper()
          .routeChannels(mea1, mea2, false);
    
    
    for (int i = 0; i < commands.length; i++) {
      this.controller.getCommLink().transmit(commands[i]);
    }
    
  }
  
  /**
   * Each side may be a number or a port name read by LedChannelMatrix.parsePortNumber. An
   * exception from that parser is also reported as a parse error, and success sends no ack.
   */
  private void setExtMux(String msg) {
    
    msg = msg.replace("setExtMux ", "");
    
    String[] tmp = msg.split(" ");
    
    if (tmp.length != 2) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    int mux1;
    int mux2;
    
    try {
      
      String s1 = tmp[0];
      String s2 = tmp[1];
      
      try {
        mux1 = Integer.parseInt(s1);
      } catch (NumberFormatException e) {
        mux1 = LedChannelMatrix.parsePortNumber(s1);
      }
      try {
        mux2 = Integer.parseInt(s2);
      } catch (NumberFormatException e) {
        mux2 = LedChannelMatrix.parsePortNumber(s2);
      }
      
    } catch (Exception e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    byte[][] commands = ((Isx3Device) this.controller.getConnection()
          .getHandler()).getMuxCommands(mux1, mux2, false);
    
    for (int i = 0; i < commands.length; i++) {
      
      this.controller.getCommLink().transmit(commands[i]);
      
    }
    
  }
  
  /**
   * The text after the prefix must be an integer, which is passed to getGainCommands. Success
   * sends no ack.
   */
  private void setINA(String msg) {
    
    try {
      
      this.controller.getCommLink()
            .transmitAll(this.device.getGainCommands(Integer.parseInt(msg.replace("setINA ", ""))));
      
    } catch (NumberFormatException e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
  }
  
  /**
   * Each space-separated token is parsed as hex and narrowed to a byte. '0a ff' gives 10 and -1,
   * and '1ff' also gives -1 because only the low 8 bits remain. The bytes go out in one
   * transmission with no ack.
   */
  private void sendHex(String msg) {
    
    msg = msg.replaceFirst("sendHex ", "");
    
    String[] tmp = msg.split(" ");
    
    byte[] hexBytes = new byte[tmp.length];
    
    try {
      
      for (int i = 0; i < hexBytes.length; i++) {
        
        hexBytes[i] = (byte) Integer.parseInt(tmp[i], 16);
        
      }
      
    } catch (NumberFormatException e) {
      
      this.sendError("Could not parse parameter");
      
      return;
      
    }
    
    this.controller.getCommLink().transmit(hexBytes);
    
  }
  
  
  
  
  /**
   * Stops the streamer and calibration worker and closes both sockets. It then clears the
   * listener's running flag and interrupts it, so the listener's catch block, once it checks the
   * flag, does not wait for another client.
   */
  @Override
  public final void release() {
    
    try {
      
      if (this.streamingTask != null) {
        this.streamingTask.requestStop();
      }
      if (this.compensationTask != null) {
        this.compensationTask.cancel(true);
      }
      
      
      if (clientSocket != null) {
        
        this.clientSocket.close();
        
      }
      
      if (this.serverSocket != null) {
        
        this.serverSocket.close();
      }
      
      if (this.listener != null) {
        
        this.listener.running = false;
        
        this.listener.interrupt();
      }
      
    } catch (IOException e) {
      
      e.printStackTrace();
      
    }
    
    if (this.streamingTask != null) {
      this.streamingTask.requestStop();
    }
    
    if (this.compensationTask != null) {
      this.compensationTask.cancel(true);
    }
    
  }
  
  /**
   * Reads one line per pass and dispatches by exact match or prefix, so the order of checks
   * matters. 'setup' also catches 'setupParams', and 'setMean ' needs its trailing space. The
   * device type is checked for every line, so other hardware only ever gets the version error. The
   * loop never returns normally; it ends by an exception or by shutDown exiting the JVM.
   */
  private void handleCommands() throws Exception {
    
    while (true) {
      
      String incomming = this.reader.readLine();
      
      if (MainController.getDeviceType() != MathDspUtils.DeviceType.ISX3) {
        
        this.sendError("Wrong Software-Version for this hardware");
        
      } else if (incomming.startsWith("setup")) {
        
        this.putSetup(incomming);
        
      } else if (incomming.startsWith("addSetupInterval")) {
        
        this.addSetupInterval(incomming);
        
      } else if (incomming.equals("sendSetup")) {
        
        // The work goes to a SendSetupCommandTask on the controller's executor, so this loop goes
        // on reading commands without waiting for it.
        SendSetupCommandTask task = new SendSetupCommandTask(this);
        
        this.controller.executor.execute(task);
        
      } else if (incomming.startsWith("getTemperature")) {
        
        this.measureTemperature();
        
      } else if (incomming.equals("reset")) {
        
        this.reset();
        
      } else if (incomming.startsWith("setMean ")) {
        
        this.setMean(incomming);
        
      } else if (incomming.startsWith("setErrorIncluded")) {
        
        this.setErrorIncluded(incomming);
        
      } else if (incomming.equals("isErrorIncluded")) {
        
        if (this.errorIncluded) {
          this.writer.println("errorIncluded 1");
        } else {
          this.writer.println("errorIncluded 0");
        }
        this.writer.flush();
        
      } else if (incomming.equals("stopStreaming")) {
        
        // stop streaming
        if (this.streamingTask != null) {
          
          // The stop request is skipped when the streamer's first state value is 2 or 0; any other
          // value asks it to stop. No reply is sent either way.
          if (this.streamingTask.getState()[0] != 2) {
            if (this.streamingTask.getState()[0] != 0) {
              this.streamingTask.requestStop();
            }
          }
        }
        
      } else if (incomming.startsWith("pause ")) {
        // pause streaming temporarily
        
        incomming = incomming.replaceFirst("pause ", "");
        
        // 'pause on' and 'pause off' are case-insensitive. Without a streamer nothing is sent
        // back, and an invalid argument skips the ack through continue.
        if (this.streamingTask != null) {
          
          if (incomming.equalsIgnoreCase("on")) {
            
            this.streamingTask.setPaused(true);
            
          } else if (incomming.equalsIgnoreCase("off")) {
            
            this.streamingTask.setPaused(false);
            
          } else {
            
            this.sendError("Could not parse parameter");
            
            continue;
            
          }
          
          this.sendAck();
          
        }
        
      } else if (incomming.startsWith("setSyncTime")) {
        
        this.setSyncTime(incomming);
        
      } else if (incomming.equals("getDeviceStatus")) {
        
        String ans = "deviceStatus ";
        
        // An idle device reports idle. A busy one reports paused when the streamer's first state
        // value is 3, and busy otherwise.
        if (!this.device.isBusy()) {
          
          ans += "idle";
          
        } else {
          
          if (this.streamingTask.getState()[0] == 3) {
            ans += "paused";
          } else {
            ans += "busy";
          }
          
        }
        
        this.writer.println(ans);
        this.writer.flush();
        
      } else if (incomming.equals("getAbout")) {
        
        // Nothing is sent when the connection has no device id, so the client gets no 'about' line
        // in that case.
        if (this.controller.getConnection().getDeviceId() != null) {
          
          this.writer.println("about " + this.controller.getConnection().getDeviceId());
          this.writer.flush();
          
        }
        
      } else if (incomming.equals("disconnect")) {
        
        // close the connection to the client
        this.disconnect();
        
      } else if (incomming.equals("shutDown")) {
        
        // close application
        System.exit(0);
        
      } else if (incomming.equals("powerUpDDS")) {
        
        // Builds the power-up commands from the ADC controller with the argument 20 and sends them
        // one by one, with no reply.
        byte[][] warray = this.controller.getConnection().getHandler().getAdcController()
              .buildCommands(20);
        
        for (int i = 0; i < warray.length; i++) {
          
          this.controller.getCommLink().transmit(warray[i]);
          
        }
        
      } else if (incomming.equals("powerDownDDS")) {
        
        byte[] warray = this.controller.getConnection().getHandler().getAdcController()
              .getDefaultCommand();
        
        this.controller.getCommLink().transmit(warray);
        
      } else if (incomming.startsWith("setDDSAmp")) {
        
        this.setDDSAmp(incomming);
        
      } else if (incomming.startsWith("setDDSFrequency")) {
        
        this.setDDSFrequency(incomming);
        
      } else if (incomming.startsWith("setMux")) {
        
        incomming = incomming.replaceFirst("setMux ", "");
        
        // Expects exactly two tokens, option then config. The channel commands are sent first and
        // then the LED command for the config: the extension LED for MEA, EXTMUX32 and MUX32. No
        // ack is sent.
        String[] sM = incomming.split(" ");
        
        if (sM.length != 2) {
          
          this.sendError("Could not parse parameter");
          
          continue;
          
        }
        
        String option = sM[0];
        String config = sM[1];
        
        byte[] cmd;
        
        this.controller.getCommLink().transmitAll(this.device.getChannelCommands(config, option));
        
        if (config.equals("MEA")) {
          
          cmd = this.device.getLedOnCommand(Isx3Device.LedType.EXT);
          
          this.controller.getCommLink().transmit(cmd);
          
        } else if (config.equals("EXTMUX32")) {
          
          cmd = this.device.getLedOnCommand(Isx3Device.LedType.EXT);
          
          this.controller.getCommLink().transmit(cmd);
          
        } else if (config.equals("MUX32")) {
          
          cmd = this.device.getLedOnCommand(Isx3Device.LedType.EXT);
          
          this.controller.getCommLink().transmit(cmd);
          
        } else if (config.equals("MAIN PORT")) {
          
          cmd = this.device.getLedOnCommand(Isx3Device.LedType.BNC_IN);
          
          this.controller.getCommLink().transmit(cmd);
          
          cmd = this.device.getLedOnCommand(Isx3Device.LedType.BNC_OUT);
          
          this.controller.getCommLink().transmit(cmd);
          
        }
        
      } else if (incomming.equals("powerUpADC")) {
        
        byte[][] warray = this.controller.getConnection().getHandler().getAdcCommands().getSetupCommands();
        
        for (int i = 0; i < warray.length; i++) {
          
          this.controller.getCommLink().transmit(warray[i]);
          
        }
        
      } else if (incomming.equals("powerDownADC")) {
        
        // Sends each reset command from the handler's ADC commands in turn, with no reply.
        byte[][] warray = this.controller.getConnection().getHandler().getAdcCommands().getResetCommands();
        
        for (int i = 0; i < warray.length; i++) {
          
          this.controller.getCommLink().transmit(warray[i]);
          
        }
        
      } else if (incomming.startsWith("ADCsample")) {
        
        this.sampleADC(incomming);
        
      } else if (incomming.equals("getAvailableADCFrequencies")) {
        
        // Replies 'freq ' followed by the frequencies joined with commas, for example 'freq
        // 1000.0,2000.0'.
        Double[] freqs = this.controller.getConnection().getHandler().getAdcCommands().getFrequencies();
        
        StringBuffer sb = new StringBuffer();
        sb.append("freq ");
        for (int i = 0; i < freqs.length; i++) {
          
          sb.append(freqs[i]);
          
          if (i < freqs.length - 1) {
            
            sb.append(",");
            
          }
          
        }
        
        this.writer.println(sb.toString());
        this.writer.flush();
        
      } else if (incomming.startsWith("setMeaMux")) {
        
        this.setMeaMux(incomming);
        
      } else if (incomming.startsWith("setExtMux")) {
        
        this.setExtMux(incomming);
        
      } else if (incomming.equals("sendSetupAndGetVoltageSpectrum")) {
        
        // Calls sendSetup on the listener thread, so later commands wait until its busy check,
        // which can last about one second, is done.
        this.sendSetup();
        
      } else if (incomming.equals("knightrider")) {
        
        this.controller.getCommLink().transmitAll(this.device.getLedTestCommands());
        
      } else if (incomming.startsWith("getTimeData")) {
        
        this.getTimeData(incomming);
        
      } else if (incomming.startsWith("setINA")) {
        
        this.setINA(incomming);
        
      } else if (incomming.startsWith("sendHex")) {
        
        this.sendHex(incomming);
        
      } else {
        
        // Any line not matched above gets an error reply that echoes the line back.
        this.sendError("Unknown command: " + incomming);
        
      }
      
    }
    
  }
  
  /**
   * Each call replaces streamingTask with a new Streamer for the given setup and runs it on the
   * controller's executor.
   */
  private void startStreaming(MeasurementSetup2 setup) {
    
    this.streamingTask = new Streamer(this.controller, this.controller.getConnection().getHandler(), setup);
    
    this.controller.executor.execute(this.streamingTask);
    
  }
  
  /**
   * Starts a CalibrationWorker for the current setup and mean on the executor. For manual
   * compensation it blocks until the worker reports that it is waiting, then zeroes compensation
   * and prompts the client with 'CompensationInteraction short'.
   */
  final void startCompensation() {
    
    this.compensationTask = new CalibrationWorker(this.controller, this.setup, this.mean);
    
    this.controller.executor.execute(this.compensationTask);
    
    if (!this.compensationTask.isAutoCompensation()) {
      
      while (!this.compensationTask.isWaiting()) {
        
        try {
          TimeUnit.MILLISECONDS.sleep(10);
        } catch (InterruptedException e) {
        }
        
        
      }
      
      this.compensation = 0;
      
      this.writer.println("CompensationInteraction short");
      this.writer.flush();
      
      while (true) {
        
        try {
          TimeUnit.MILLISECONDS.sleep(10);
        } catch (InterruptedException e) {
        }
        
      }
      
    }
    
  }
  
  /**
   * Waits up to about one second, 100 polls of 10 ms, for the device to become idle; if it is
   * still busy, the client gets 'error Device is busy'. Otherwise it starts streaming the current
   * setup and launches a background task that forwards spectra.
   */
  final void sendSetup() {
    
    System.out.println("server reveived sendSetup...");
    
    int d = 0;
    while (this.device.isBusy() && d++ < 100) {
      
      MathDspUtils.sleepMillis(10);
      
    }
    
    // d can reach 100 even when the device became idle on the last check, so isBusy is tested
    // again instead of trusting the counter alone.
    if (d >= 100 && this.device.isBusy()) {
      
      this.sendError("Device is busy");
      
      return;
      
    }
    
    this.startStreaming(this.setup);
    
    // A raw SwingWorker run through the executor: its run method executes doInBackground on an
    // executor thread, not on the Swing event thread.
    SwingWorker<Void, Void> task = new SwingWorker() {
      
      @Override
      protected Object doInBackground() throws Exception {
        
        int i = 0;
        // A repeat count of 0 means spectra are sent until the streamer stops. A repeat of 5 sends
        // five spectra and then ends.
        long max = (SocketCommunication.this.setup.getRepeat() == 0) ? Long.MAX_VALUE
              : (SocketCommunication.this.setup.getRepeat());
        
        while (i < max) {
          
          // A first state value of -1 ends the forwarding even before max spectra have been sent.
          if (SocketCommunication.this.streamingTask.getState()[0] == -1) {
            
            break;
            
          }
          
          // Each poll, 10 ms apart, sends only the first spectrum of the first entry, and each
          // non-null result counts toward max.
          FrequencySpectrum[] spec = SocketCommunication.this.streamingTask.getSpectra()[0];
          
          if (spec != null) {
            SocketCommunication.this.sendSpectrum(spec[0]);
            
            i++;
            
          }
          
          try {
            TimeUnit.MILLISECONDS.sleep(10);
            
          } catch (InterruptedException e1) {
            
            break;
            
          }
          
        }
        
        return null;
      }
      
    };
    this.controller.executor.execute(task);
    
  }
  
  
  /**
   * Writes 'spec ' and then three ';'-joined lists for frequencies, real parts and imaginary
   * parts, each followed by a comma. For example: 'spec 1.0;2.0,0.5;0.6,-0.1;-0.2,'.
   */
  private void sendSpectrum(FrequencySpectrum spec) {
    
    StringBuffer b = new StringBuffer();
    
    double[] freq = spec.getFrequencies();
    
    double[] real = spec.getReal();
    double[] imag = spec.getImag();
    
    b.append("spec ");
    
    for (int i = 0; i < freq.length; i++) {
      
      b.append(freq[i] + ";");
      
    }
    
    // Deleting the last character removes the trailing ';' of a list before its comma is appended.
    b.delete(b.length() - 1, b.length());
    
    b.append(",");
    
    for (int i = 0; i < real.length; i++) {
      
      b.append(real[i] + ";");
      
    }
    
    b.delete(b.length() - 1, b.length());
    
    b.append(",");
    
    for (int i = 0; i < imag.length; i++) {
      
      b.append(imag[i] + ";");
      
    }
    
    b.delete(b.length() - 1, b.length());
    
    b.append(",");
    
    this.writer.println(b.toString());
    this.writer.flush();
    
  }
  
}
