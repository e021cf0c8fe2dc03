package de.dalrero.mathdsp.mathdsp.random.generator;

import java.util.Random;

/**
 * Mersenne Twister pseudo random generator (MT19937, period 2^19937-1). The same seed gives the
 * same sequence; nextDouble, nextFloat, nextInt ... come from {@link Random} on top of
 * {@link #next(int)}.
 */
public class MersenneTwister extends Random {

	private static final long serialVersionUID = 1L;
	private static final int N = 624, M = 397;
	private static final int UPPER_MASK = 0x80000000, LOWER_MASK = 0x7fffffff, MATRIX_A = 0x9908b0df;

	private int[] mt;
	private int index;

	public MersenneTwister(long seed) {
		super(seed);
	}

	@Override
	public synchronized void setSeed(long seed) {
		// Random's constructor calls setSeed before the fields of this class are set up
		if (mt == null) mt = new int[N];
		// The 64-bit seed is folded to 32 bits by XOR of its two halves.
		mt[0] = (int) (seed ^ (seed >>> 32));
		// The loop leaves index at N, so the first next() regenerates the state.
		for (index = 1; index < N; index++) {
			mt[index] = 1812433253 * (mt[index - 1] ^ (mt[index - 1] >>> 30)) + index;
		}
	}

	@Override
	protected synchronized int next(int bits) {
		if (index >= N) {
			// Entries are updated in place with wrapped indices, so later k read the already new
			// values of earlier entries.
			for (int k = 0; k < N; k++) {
				int y = (mt[k] & UPPER_MASK) | (mt[(k + 1) % N] & LOWER_MASK);
				mt[k] = mt[(k + M) % N] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
			}
			index = 0;
		}
		int y = mt[index++];
		y ^= y >>> 11;
		y ^= (y << 7) & 0x9d2c5680;
		y ^= (y << 15) & 0xefc60000;
		y ^= y >>> 18;
		// The top bits are returned, which is what Random expects from next(bits).
		return y >>> (32 - bits);
	}
}
