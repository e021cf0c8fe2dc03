/*
 * Fills one row of labels with percentage values and colours each background with
 * Analyzer.backgroundColor, which takes that channel's error and value. Only labels whose owner
 * fileNames entry for this row is non-null are changed. Runs as a Runnable, so it can be queued to
 * the UI thread.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class PercentErrorLabelUpdater implements Runnable
{
	private Label[] labels;
	private int rowIndex;
	private double[] values;
	private Vector channelList;
	private double[] errors;
	private Analyzer owner;

	PercentErrorLabelUpdater(final Analyzer owner, final Label[] labels,
			final int rowIndex, final double[] values, Vector channelList,
			final double[] errors)
	{
		this.owner = owner;
		this.labels = labels;
		this.rowIndex = rowIndex;
		this.values = values;
		this.channelList = channelList;
		this.errors = errors;
	}

	@Override
	public final void run()
	{
		for (int i = 0; i < this.labels.length; i++)
		{
			if (this.owner.fileNames[this.rowIndex][i] != null)
			{
				// Values and errors are indexed by channel i's position in channelList. If i is
				// not in the list, indexOf returns -1 and the access throws.
				this.labels[i].setText(
						this.owner.valueFormat.format(
								this.values[this.channelList.indexOf(i)])
								+ "%");
				BackgroundFill myBF = new BackgroundFill(
						Analyzer.backgroundColor(
								this.errors[this.channelList.indexOf(i)],
								this.values[this.channelList.indexOf(i)]),
						null, null);
				this.labels[i].setBackground(new Background(myBF));
			}
		}
	}
}
