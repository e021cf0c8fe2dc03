/*
 * Builds and shows a dialog that reads and writes three groups of three device settings (NTC, PID
 * and temperature), plots a live temperature reading and switches regulation on or off. Every
 * exchange goes through the controller: the connection's handler, cast to Isx3Device2, produces a
 * command that is sent over the CommLink. A read first resets a value cached on the handler, sends
 * the query, and then polls that value until it stops being the unset marker or a countdown runs
 * out. All widgets are locals of buildDialog captured by anonymous listeners, and the class itself
 * keeps only the controller.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class TemperatureRegulationDialog
{
  /**
   * Set once by the constructor and read by every listener and by the sampling thread; buildDialog
   * dereferences it at once, so a null controller fails during construction.
   */
  MainController controller = null;

  /**
   * Constructing the object is what shows the dialog, and it blocks for roughly a second at most
   * while the device is asked for its regulation state.
   */
  public TemperatureRegulationDialog(MainController controller)
  {
    this.controller = controller;
    buildDialog();
  }

  /**
   * Creates the three settings panels with get/set buttons, a save button, a plot panel with its
   * toggle and a regulation toggle, then stacks them in four rows of one grid.
   */
  private void buildDialog()
  {
    final JDialog dialog;
    final JTextField ntcBetaField;
    final JTextField ntcRefField;
    final JTextField ntcTnField;
    final JButton ntcGetButton;
    final JButton ntcSetButton;
    final JPanel ntcPanel;
    final JTextField pidPField;
    final JTextField pidIField;
    final JTextField pidDField;
    final JButton pidGetButton;
    final JButton pidSetButton;
    final JPanel pidPanel;
    final JTextField tempSetField;
    final JTextField tempMinField;
    final JTextField tempMaxField;
    final JButton tempGetButton;
    final JButton tempSetButton;
    final JPanel tempPanel;
    final JButton saveSettingsButton;
    final Signal tempSig;
    final Plotter plot2d;
    final long startTime;
    final JToggleButton currentTempGetButton;
    final JPanel currentTempPanel;
    final JToggleButton enableRegulationButton;
    final JPanel panel;

    // The main window is the owner, so the dialog is tied to that window rather than standing
    // alone.
    dialog = new JDialog(controller.getMainWindow(),"Temperatur Regulation");
    dialog.setIconImage(MathDspUtils.loadLogoImage());

    ntcPanel = new JPanel(new GridBagLayout());
    ntcPanel.setBorder(BorderFactory.createTitledBorder("NTC Settings"));
    ntcBetaField = new JTextField(7);
    ntcRefField = new JTextField(7);
    ntcTnField = new JTextField(7);
    ntcGetButton = new JButton("get");
    // Reads option 2 slots 1, 2 and 3 into Beta, Ref and Tn in that order. Each reset must precede
    // its send, otherwise the previous slot's answer would already be non-NaN and be copied into
    // the next field. It runs on the Swing event thread, so the dialog cannot repaint during the
    // up to roughly three seconds of polling.
    ntcGetButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        int timeOut;

        // each value is requested, then polled for up to about one second until the device answers
        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption2Command(1));
        // The countdown is only decremented while the value is still NaN; starting at 100 it
        // allows at most 100 sleeps of 10 ms. If it runs out with no answer, the field typically
        // shows "NaN".
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        ntcBetaField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));

        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption2Command(2));
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        ntcRefField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));

        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption2Command(3));
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        ntcTnField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));
      }
    });
    ntcSetButton = new JButton("set");
    // All three fields are parsed before anything is sent, so an empty or non-numeric field throws
    // NumberFormatException and no command goes out. Values are written as float option 2 slots 1
    // to 3, the same slots the get button reads.
    ntcSetButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        double ntcBeta;
        double ntcRef;
        double ntcTn;

        ntcBeta = Double.parseDouble(ntcBetaField.getText());
        ntcRef = Double.parseDouble(ntcRefField.getText());
        ntcTn = Double.parseDouble(ntcTnField.getText());
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption2Command(1,ntcBeta));
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption2Command(2,ntcRef));
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption2Command(3,ntcTn));
      }
    });
    // Column 0 holds the name, column 1 the field, column 2 the unit label; row 3 holds the get
    // and set buttons.
    MathDspUtils.addToGridBag(ntcPanel,new JLabel("Beta"),0,0);
    MathDspUtils.addToGridBag(ntcPanel,ntcBetaField,1,0);
    MathDspUtils.addToGridBag(ntcPanel,new JLabel("K"),2,0);
    MathDspUtils.addToGridBag(ntcPanel,new JLabel("Ref"),0,1);
    MathDspUtils.addToGridBag(ntcPanel,ntcRefField,1,1);
    MathDspUtils.addToGridBag(ntcPanel,new JLabel("\u2126"),2,1);
    MathDspUtils.addToGridBag(ntcPanel,new JLabel("Tn"),0,2);
    MathDspUtils.addToGridBag(ntcPanel,ntcTnField,1,2);
    MathDspUtils.addToGridBag(ntcPanel,new JLabel("\u00B0"),2,2);
    MathDspUtils.addToGridBag(ntcPanel,ntcGetButton,0,3);
    MathDspUtils.addToGridBag(ntcPanel,ntcSetButton,1,3);

    pidPanel = new JPanel(new GridBagLayout());
    pidPanel.setBorder(BorderFactory.createTitledBorder("PID Settings"));
    pidPField = new JTextField(7);
    pidIField = new JTextField(7);
    pidDField = new JTextField(7);
    pidGetButton = new JButton("get");
    pidGetButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        int timeOut;

        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption3Command(1));
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        pidPField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));

        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption3Command(2));
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        pidIField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));

        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption3Command(3));
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        pidDField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));
      }
    });
    pidSetButton = new JButton("set");
    pidSetButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        double p;
        double i;
        double d;

        p = Double.parseDouble(pidPField.getText());
        i = Double.parseDouble(pidIField.getText());
        d = Double.parseDouble(pidDField.getText());
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption3Command(1,p));
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption3Command(2,i));
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption3Command(3,d));
      }
    });
    // No unit column here, so the PID panel is two columns wide plus the button row.
    MathDspUtils.addToGridBag(pidPanel,new JLabel("P"),0,0);
    MathDspUtils.addToGridBag(pidPanel,pidPField,1,0);
    MathDspUtils.addToGridBag(pidPanel,new JLabel("I"),0,1);
    MathDspUtils.addToGridBag(pidPanel,pidIField,1,1);
    MathDspUtils.addToGridBag(pidPanel,new JLabel("D"),0,2);
    MathDspUtils.addToGridBag(pidPanel,pidDField,1,2);
    MathDspUtils.addToGridBag(pidPanel,pidGetButton,0,3);
    MathDspUtils.addToGridBag(pidPanel,pidSetButton,1,3);

    tempPanel = new JPanel(new GridBagLayout());
    tempPanel.setBorder(BorderFactory.createTitledBorder("Temperatur Settings"));
    tempSetField = new JTextField(7);
    tempMinField = new JTextField(7);
    tempMaxField = new JTextField(7);
    tempGetButton = new JButton("get");
    // Same pattern on option 1: slot 1 fills Set, slot 2 Min and slot 3 Max.
    tempGetButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        int timeOut;

        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption1Command(1));
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        tempSetField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));

        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption1Command(2));
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        tempMinField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));

        timeOut = 100;
        ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getIntOption1Command(3));
        while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()) == true) && (timeOut-- > 0))
        {
          MathDspUtils.sleepMillis(10);
        }
        tempMaxField.setText(Double.toString(((Isx3Device2)controller.getConnection().getHandler()).getParameterValue()));
      }
    });
    tempSetButton = new JButton("set");
    // Writes Set, Min and Max as float option 1 slots 1 to 3 after parsing all three; nothing
    // checks that Min is below Max or that Set lies between them.
    tempSetButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        double set;
        double min;
        double max;

        set = Double.parseDouble(tempSetField.getText());
        min = Double.parseDouble(tempMinField.getText());
        max = Double.parseDouble(tempMaxField.getText());
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption1Command(1,set));
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption1Command(2,min));
        controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getFloatOption1Command(3,max));
      }
    });
    MathDspUtils.addToGridBag(tempPanel,new JLabel("Set"),0,0);
    MathDspUtils.addToGridBag(tempPanel,tempSetField,1,0);
    MathDspUtils.addToGridBag(tempPanel,new JLabel("\u00B0"),2,0);
    MathDspUtils.addToGridBag(tempPanel,new JLabel("Min"),0,1);
    MathDspUtils.addToGridBag(tempPanel,tempMinField,1,1);
    MathDspUtils.addToGridBag(tempPanel,new JLabel("\u00B0"),2,1);
    MathDspUtils.addToGridBag(tempPanel,new JLabel("Max"),0,2);
    MathDspUtils.addToGridBag(tempPanel,tempMaxField,1,2);
    MathDspUtils.addToGridBag(tempPanel,new JLabel("\u00B0"),2,2);
    MathDspUtils.addToGridBag(tempPanel,tempGetButton,0,3);
    MathDspUtils.addToGridBag(tempPanel,tempSetButton,1,3);

    saveSettingsButton = new JButton("save settings");
    // Sends the single command built by the static Isx3Device2.getFloatQueryCommand and waits for
    // no reply.
    saveSettingsButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        CommLink commLink;

        commLink = controller.getCommLink();
        controller.getConnection().getHandler();
        commLink.sendCommand(Isx3Device2.getFloatQueryCommand());
      }
    });

    currentTempPanel = new JPanel(new GridBagLayout());
    currentTempPanel.setBorder(BorderFactory.createTitledBorder("Current Temperatur"));
    // The plot shows one signal, tempSig, which the sampling thread appends to.
    plot2d = new Plotter();
    tempSig = new Signal("Current Temperature");
    // Taken when the dialog is built, so the x axis counts seconds since the dialog opened, not
    // since sampling began.
    startTime = System.currentTimeMillis();
    plot2d.addSignal(tempSig);
    plot2d.setPreferredSize(new Dimension(300,100));
    plot2d.setCaption("Current Temperatur");
    plot2d.setXAxisLabel("t[s]");
    plot2d.setYAxisLabel("T[\u00B0]");
    currentTempGetButton = new JToggleButton("get");
    // A new thread starts on every click. Selecting starts the sampling loop; deselecting also
    // starts a thread, but its loop condition is false at once, so it ends immediately while the
    // running sampler stops at its next check.
    currentTempGetButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        // samples the current temperature while the toggle is selected and the dialog is shown
        new Thread("RegulationCurrentTempGetter")
        {
          @Override
          public final void run()
          {
            int timeOut;

            // Hiding the dialog ends sampling only at this check, once per cycle; deselecting also
            // cuts the pause below short.
            while((currentTempGetButton.isSelected() == true) && (dialog.isVisible() == true))
            {
              timeOut = 100;
              ((Isx3Device2)controller.getConnection().getHandler()).resetParameterValue();
              // Resets the parameter value but then polls getCompensationValue, so the loop ends
              // as soon as the handler holds a non-NaN compensation value or 100 waits pass.
              controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getPreParameterValueCommand());
              while((Double.isNaN(((Isx3Device2)controller.getConnection().getHandler()).getCompensationValue()) == true) && (timeOut-- > 0))
              {
                MathDspUtils.sleepMillis(10);
              }
              // Elapsed milliseconds are scaled to seconds, for example 2500 ms after opening
              // gives x = 2.5; after a timeout the sample added may be NaN.
              tempSig.addSample((double)(System.currentTimeMillis() - startTime) * 0.001,((Isx3Device2)controller.getConnection().getHandler()).getCompensationValue());
              plot2d.repaint();
              // Pauses up to 50 times 10 ms, about half a second, between samples, so one cycle
              // lasts roughly the reply time plus 0.5 s.
              timeOut = 50;
              while((currentTempGetButton.isSelected() == true) && (timeOut-- > 0))
              {
                MathDspUtils.sleepMillis(10);
              }
            }
          }
        }.start();
      }
    });
    // The plot alone gets weight 1.0 and BOTH fill in its panel, so it absorbs any extra space
    // when the dialog is resized.
    MathDspUtils.addToGridBag(currentTempPanel,plot2d,0,0,1,1,1.0,1.0,GridBagConstraints.BOTH);
    MathDspUtils.addToGridBag(currentTempPanel,currentTempGetButton,0,1);

    enableRegulationButton = new JToggleButton("regulation");

    // query the current regulation state to preset the toggle button
    ((Isx3Device2)controller.getConnection().getHandler()).resetExtMuxIndex();
    // The value -1 is read as no answer yet, so polling ends at the first other value or after
    // about a second.
    controller.getCommLink().sendCommand(((Isx3Device2)controller.getConnection().getHandler()).getExtMuxIndexCommand());
    int timeOut = 100;
    while((((Isx3Device2)controller.getConnection().getHandler()).getExtMuxIndex() == -1) && (timeOut-- > 0))
    {
      MathDspUtils.sleepMillis(10);
    }
    // Only an answer of 1 preselects the toggle; a timeout or any other value leaves it off.
    // setSelected fires no action event, so presetting sends nothing to the device.
    if(((Isx3Device2)controller.getConnection().getHandler()).getExtMuxIndex() == 1)
    {
      enableRegulationButton.setSelected(true);
    }
    enableRegulationButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        CommLink commLink;

        commLink = controller.getCommLink();
        controller.getConnection().getHandler();
        // By the time actionPerformed runs, isSelected already holds the new state, so the command
        // enables regulation when the button is pressed in and disables it when released.
        commLink.sendCommand(Isx3Device2.getEnableOption5Command(enableRegulationButton.isSelected()));
      }
    });

    panel = new JPanel(new GridBagLayout());
    // Row 0 holds the three settings panels side by side; the rows below span all three columns.
    MathDspUtils.addToGridBag(panel,ntcPanel,0,0, 1,1, 0.0,0.0);
    MathDspUtils.addToGridBag(panel,pidPanel,1,0, 1,1, 0.0,0.0);
    MathDspUtils.addToGridBag(panel,tempPanel,2,0, 1,1, 0.0,0.0);
    MathDspUtils.addToGridBag(panel,saveSettingsButton,0,1, 3,1, 0.0,1.0,GridBagConstraints.HORIZONTAL);
    // The plot panel row is the only one with horizontal weight and BOTH fill, so it takes the
    // extra width and shares extra height with rows 1 and 3.
    MathDspUtils.addToGridBag(panel,currentTempPanel,0,2, 3,1, 1.0,1.0,GridBagConstraints.BOTH);
    MathDspUtils.addToGridBag(panel,enableRegulationButton,0,3, 3,1, 0.0,1.0,GridBagConstraints.HORIZONTAL);
    dialog.setContentPane(panel);
    // The dialog is made visible first and then packed to the preferred sizes of its contents,
    // including the 300 by 100 plot.
    dialog.setVisible(true);
    dialog.pack();
  }
}
