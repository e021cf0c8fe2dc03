/*
 * Computes a width and height that fit inside the given bounds at a fixed width-to-height ratio of
 * 1.5, returned as {width, height}.
 */
package de.dalrero.mathdsp.gui.fx;

import javafx.beans.property.ReadOnlyDoubleWrapper;

public final class AspectFit {

	public static double[] fitToRatio(double maxWidth, double maxHeight, double ratio) throws IllegalStateException {
		double[] values = new double[2];

		// fixed width to height ratio of 1.5
		double widthToTest = maxHeight * 1.5;
		double heightToTest = maxWidth / 1.5;

		if (maxHeight * 1.5 == maxWidth) {
			// image has correct ratio for doc size
			values[0] = maxWidth;
			values[1] = maxHeight;
		} else if (widthToTest <= maxWidth) {
			// height is the limiting dimension
			values[0] = widthToTest;
			values[1] = maxHeight;
		} else {
			// Width is the limit here: for maxWidth 300 and maxHeight 300, widthToTest is 450, so
			// the result is {300, 200}.
			values[0] = maxWidth;
			values[1] = heightToTest;
		}
		while (values[1] > maxHeight || values[0] > maxWidth) {
			values[1] /= 1.5;
			values[0] /= 1.5;
			System.out.println("test");
		}
		return values;
	}

	private static ReadOnlyDoubleWrapper ratioWrapper = new ReadOnlyDoubleWrapper(-1.0);
	static {
		ratioWrapper.getReadOnlyProperty();
	}
}
