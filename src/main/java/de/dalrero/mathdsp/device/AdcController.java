package de.dalrero.mathdsp.device;

/**
 * Builds the commands to set up the ADC hardware for a sampling frequency and channel. The commands are returned in byte arrays.
 */
public interface AdcController
{

	/**
	 * Returns the ADC commands for the given number of samples.
	 * 
	 * @param samples
	 *          the number of samples
	 * @return byte arrays with the ADC commands
	 */
	byte[][] buildCommands(int samples);

	/**
	 * Returns a byte array of the default command.
	 * 
	 * @return byte array
	 */
	byte[] getDefaultCommand();

	/**
	 * Returns a byte array of the command for the given number of samples and sampling frequency.
	 * 
	 * @param samples
	 *          the number of samples to be acquired
	 * @param sampleFrequ
	 *          the frequency to acquire waveform data
	 * @return byte array
	 */
	byte[] buildCommand(int samples, double sampleFrequ);

	/**
	 * Returns a command sequence for the given number of samples and sampling frequency.
	 * 
	 * @param samples
	 *          the number of samples
	 * @param sampleFrequ
	 *          the frequency
	 * @return the commands
	 */
	byte[][] buildCommandSequence(int samples, double sampleFrequ);

	/**
	 * Computes the value for the requested frequency.
	 * 
	 * @param targetFrequ
	 *          the {@link Double} as requested by the user
	 * @return the computed value
	 */
	public abstract double computeCode(double targetFrequ);

	/**
	 * Sets the given frequency as the currently selected frequency.
	 */
	public abstract void setFrequency(double targetFrequ);

	/**
	 * Sets channel to be activated for sampling.
	 * 
	 * @param channel
	 *          the channel as {@link Integer}
	 */
	public abstract void setChannel(int channel);

	/**
	 * Returns the currently selected sampling frequency, which was set beforehand with {@link #setFrequency(double)}.
	 * 
	 * @return the current sampling frequency
	 */
	public abstract double getFrequency();

	/**
	 * Returns the precision setting used for the selected frequency.
	 */
	public abstract double getPrecision();

}
