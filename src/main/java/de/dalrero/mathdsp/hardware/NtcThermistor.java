package de.dalrero.mathdsp.hardware;

/**
 * This class represents an NTC thermistor temperature sensor and converts
 * between its voltage, resistance and temperature values.
 */
public final class NtcThermistor {
  private double betaValue;
  private int unusedIndex = 0;

  private double[][] ntcTable = null;

  private double nominalResistance;
  
  private double unusedOffset = 0.0;
  private double referenceTemperatureKelvin = 25 + 273.15;

  static {
    double[][] ntcTableLow = {
        {-55, 121.46, 7.4}, {-50, 84.439, 7.2}, {-45, 59.243, 7.1}, {-40, 41.938, 6.9}, {-35, 29.947, 6.7}, {-30, 21.567, 6.6}, {-25, 15.641, 6.3},
        {-20, 11.466, 6.2}, {-15, 8.451, 6.0}, {-10, 6.2927, 5.9}, {-5, 4.7077, 5.7}, {0, 3.5563, 5.5}, {5, 2.7119, 5.3}, {10, 2.086, 5.1}, {15, 1.6204, 5.0},
        {20, 1.2683, 4.8}, {25, 1, 4.7}, {30, 0.7942, 4.6}, {35, 0.63268, 4.5}, {40, 0.5074, 4.3}, {45, 0.41026, 4.2}, {50, 0.33363, 4.1}, {55, 0.27243, 4},
        {60, 0.2237, 3.9}, {65, 0.18459, 3.8}, {70, 0.15305, 3.7}, {75, 0.12755, 3.6}, {80, 0.10677, 3.5}, {85, 0.089928, 3.4}, {90, 0.076068, 3.3}, {95, 0.064524, 3.3},
        {100, 0.054941, 3.2}, {105, 0.047003, 3.1}, {110, 0.040358, 3}, {115, 0.034743, 3}, {120, 0.030007, 2.9}, {125, 0.026006, 2.8}, {130, 0.022609, 2.8},
        {135, 0.01972, 2.7}, {140, 0.017251, 2.6}, {145, 0.015139, 2.6}, {150, 0.013321, 2.5}, {155, 0.011754, 2.5}};
    double[][] ntcTableHigh = {
        {-80, 729.68, 8.9}, {-70, 309.56, 8.29}, {-60, 139.79, 7.69}, {-50, 66.782, 7.14}, {-40, 33.5668, 6.61}, {-30, 17.6682, 6.21}, {-20, 9.6973, 5.81},
        {-10, 5.5297, 5.51}, {0, 3.2651, 5.2}, {10, 1.9903, 4.8}, {20, 1.2494, 4.52}, {25, 1, 4.39}, {30, 0.8056, 4.26}, {40, 0.53249, 4.03}, {50, 0.3601, 3.8},
        {60, 0.24871, 3.61}, {70, 0.17516, 3.42}, {80, 0.12562, 3.25}, {90, 0.09161, 3.07}, {100, 0.067863, 2.92}, {110, 0.051006, 2.77}, {120, 0.038859, 2.64},
        {130, 0.029982, 2.51}, {140, 0.023408, 2.41}, {150, 0.018478, 2.31}, {160, 0.014713, 2.21}, {170, 0.011847, 2.17}, {180, 0.009626, 2.03},
        {190, 0.007888, 1.95}, {200, 0.006517, 1.87}, {210, 0.005425, 1.8}, {220, 0.004548, 1.73}, {230, 0.003839, 1.66}, {240, 0.003261, 1.6},
        {250, 0.002787, 1.54}, {260, 0.002396, 1.49}, {270, 0.00207, 1.43}, {280, 0.001799, 1.38}, {290, 0.00157, 1.34}, {300, 0.001377, 1.29}};
  }

  /**
   * Creates the thermistor with a beta value of 4300 and a resistance of
   * 10000 at 25C. The passed values are not used.
   * 
   * @param beta not used
   * @param ref not used
   */
  public NtcThermistor(double beta, double ref) {
    // Both arguments are ignored. Every instance uses beta 4300 and 10000 ohms at the 25 C
    // reference.
    betaValue = 4300;
    nominalResistance = 10000;
  }

  /**
   * Convert the resistive value to the temperature.
   * 
   * @param rt input resistance
   * @return temperature in Celsius
   */
  public final double resistanceToCelsius(double rt) {
    // Beta equation relative to the reference temperature
    double retVal = (betaValue * referenceTemperatureKelvin) / (betaValue + (referenceTemperatureKelvin * Math.log(rt / nominalResistance))) - 273.15;
    // For example, rt = 10000 gives log(1) = 0, so the result is 298.15 - 273.15 = 25 C. A
    // non-positive rt makes the logarithm -infinity or NaN.
    return retVal;
  }

  /**
   * Convert the input spanning and ntc voltage to a resistive value.
   * 
   * @param vIn not used
   * @param r0 not used
   * @param vNTC voltage on ntc pin
   * @return resistance of ntc
   */
  public static double ntcVoltageToResistance(double vIn, double r0, double vNTC) {
    // This is a divider with a fixed 10000 ohm resistor and a 4.096 V span. For example, vNTC =
    // 2.048 gives 10000 ohms, and vNTC = 4.096 divides by zero and gives Infinity.
    double vd = 10000 * vNTC / (4.096 - vNTC);

    return (vd);
  }
}
