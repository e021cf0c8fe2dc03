package de.dalrero.javagui.tester;

/**
 * Raw data output: prints every sample pair of channel 1 (current in uA, voltage) to the console
 * while the raw data toggle stays selected.
 */
final class RawDataPrintThread extends Thread {
	private DeviceTesterPanel owner;

	RawDataPrintThread(DeviceTesterPanel owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		while (owner.rawDataToggle.isSelected()) {
			// readSample is called back to back with no pause, so the print rate follows how fast
			// it returns.
			double[] sample = owner.readSample();
			System.out.println(sample[0] + "\t" + sample[1]);
		}
	}
}
