/*
 * Fills one row of labels with ohm values and colours each background with
 * Analyzer.backgroundColor, which takes that channel's error and value. As a Runnable, it can be
 * queued to run later on the UI thread. A label is updated only when the owner's fileNames entry
 * for this row and column is non-null, so columns without a file keep their old text.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class OhmErrorLabelUpdater implements Runnable
{
	private Label[] labels;
	private int rowIndex;
	private double[] values;
	private Vector channelList;
	private double[] errors;
	private Analyzer owner;

	OhmErrorLabelUpdater(final Analyzer owner, final Label[] labels,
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
				// Values and errors are looked up by channel i's position in channelList, not by i
				// itself. If i is not in the list, indexOf returns -1 and the array access throws.
				this.labels[i].setText(
						this.owner.valueFormat.format(
								this.values[this.channelList.indexOf(i)])
								+ "\u2126");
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
