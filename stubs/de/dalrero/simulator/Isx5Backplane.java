/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): the sync lines of the ISX-5 backplane and its slots, as the program's
 * TestPanel (syncSignal Test) sets and reads them.
 */
package de.dalrero.simulator;

/**
 * The FPGA registers of the ISX-5 backplane and of its slot modules, written through 0x8A frames
 * that carry a register frame: [0x3B|0x40][13][00 00 00 01][register][value, 8 bytes][tag]. 0x3B
 * goes to the FPGAs of the selected slots, 0x40 (no slot selected) to the backplane's. A slot
 * drives its sync line A (register 3) and B (register 8) low while the register is not 0; the
 * backplane drives the sync line to slot i (0-based) low while its register 5 + i is not 0. An
 * undriven line is pulled high.
 */
final class Isx5Backplane {

	/** Registers: index 0 the backplane, 1..8 the slots (as numbered on the wire). */
	private final long[][] registers = new long[9][256];

	/**
	 * Takes the register frame of a 0x8A frame for the selected slots (1-based; none: the
	 * backplane). False when it carries no register frame.
	 */
	boolean write(int[] p, int[] slots) {
		if (p.length != 16 || p[1] != 13 || p[15] != p[0] || (p[0] != 0x3B && p[0] != 0x40)) {
			return false;
		}
		long value = 0;
		for (int k = 7; k < 15; k++) {
			value = (value << 8) | p[k];
		}
		if (p[0] == 0x40 && slots.length == 0) {
			registers[0][p[6]] = value;
		} else if (p[0] == 0x3B) {
			for (int slot : slots) {
				registers[slot][p[6]] = value;
			}
		}
		return true;
	}

	/**
	 * The backplane's answer to the sync register read (0xDF 0x25): three 32-bit registers; the
	 * third holds the level of each slot's sync line A at bit 5 + i and of line B at bit 13 + i.
	 */
	int[] syncRegister() {
		long lines = 0;
		for (int i = 0; i < 8; i++) {
			lines |= (registers[i + 1][3] == 0 ? 1L : 0) << (5 + i) | (registers[i + 1][8] == 0 ? 1L : 0) << (13 + i);
		}
		return registerFrame(lines);
	}

	/**
	 * A slot's answer (1-based slot) to the same read: bit 7 of its third register is the level of
	 * the sync line the backplane drives to it.
	 */
	int[] slotSyncRegister(int slot) {
		return registerFrame(registers[0][4 + slot] == 0 ? 0x80 : 0);
	}

	private static int[] registerFrame(long third) {
		int[] f = new int[13];
		f[0] = 0x25;
		for (int k = 0; k < 4; k++) {
			f[9 + k] = (int) (third >> (8 * (3 - k))) & 0xFF;
		}
		return InstrumentSimulator.frame(0xDF, f);
	}
}
