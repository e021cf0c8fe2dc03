package de.dalrero.mathdsp.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The differential pulse waveform that the PGStat settings dialog plots.
 */
class VoltammetryDeviceTest {

	@Test
	void differentialPulseStepsLastOnePeriod() {
		// 0 to 1 V in 0.1 V steps: 11 steps of 1 s, each ending in a 0.2 s pulse of 50 mV
		double[][] wave = (double[][]) VoltammetryDevice.generateDifferentialPulseWaveform(0, 1, 0.1, 1, 0.2, 0.05, 0)[0];
		assertEquals(11, wave[0][wave[0].length - 1], 1e-9);
		int pulse = 0;
		while (wave[1][pulse] == 0) {
			pulse++;
		}
		assertEquals(0.8, wave[0][pulse], 0.011);
	}

	@Test
	void stepSweepFromAStartNoStepLeavesEnds() {
		// 0 to 1 V in 0.6 V steps from 0.5 V: no step fits up or down, the potential stays at 0.5 V
		double[][] wave = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> VoltammetryDevice.generateSweepWaveform(0, 1, 0.1, 10, 0.5, 0.6, 1));
		assertEquals(wave[0].length, wave[1].length);
		for (double potential : wave[1]) {
			assertEquals(0.5, potential, 1e-9);
		}
	}
}
