package de.dalrero.mathdsp.mathdsp.filter.average;

import java.util.LinkedList;

import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

/**
 * Running average of the last matrices added (all of the same size).
 */
public class Averager {

	private final int count;
	private final LinkedList<Matrix> matrices = new LinkedList<Matrix>();

	/**
	 * @param count number of matrices averaged
	 */
	public Averager(int count) {
		// With count 0 every add is dropped at once, and getAverage returns null.
		this.count = count;
	}

	/**
	 * Adds a copy of the matrix; the oldest one is dropped when more than count are held.
	 */
	public final void add(Matrix m) {
		// A copy, so later changes to the caller's matrix don't alter the average.
		matrices.addLast(m.copy());
		while (matrices.size() > count) matrices.removeFirst();
	}

	/**
	 * @return the element-wise mean of the matrices held, or null if none was added
	 */
	public final Matrix getAverage() {
		if (matrices.isEmpty()) return null;
		Matrix sum = matrices.getFirst().copy();
		// All matrices must be as large as the first. The result keeps the labels and name of the
		// oldest.
		for (int i = 1; i < matrices.size(); i++) sum = sum.add(matrices.get(i));
		return sum.scale(1.0 / matrices.size());
	}

	public final int getCount() {
		return count;
	}
}
