/*
 * Reads an optional target offset from the first argument (0 if absent), exits with status -1 if
 * it cannot be parsed, clamps it to -10..10 and runs the DC-bias calibration with it.
 */
package de.dalrero.mathdsp.export;

public class DcBiasStarter {
  
  public static void main(final String [] args) {
    DcBiasTester tester_ = new DcBiasTester();
    double offsetValue = 0;
    if(args.length > 0) {
      try {
        offsetValue = Double.parseDouble(args[0]);
      } catch(NumberFormatException e) {
        System.exit(-1);
      }
      if(offsetValue > 10) offsetValue = 10;
      else if(offsetValue < -10) offsetValue = -10;
    }
    tester_.calibrateDcBias(offsetValue);
  } // Method: main
  
}
