/*
 * Fills one row of labels with ohm values and colours each background with
 * Analyzer.backgroundColor. Only labels whose fileNames entry for this row is non-null are
 * changed. The error bound is the fixed value 100.0 rather than a per-channel error.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class OhmLabelUpdater implements Runnable
{
	private Label[] labels;
	private int rowIndex;
	private double[] values;
	private Vector channelList;
	private Analyzer owner;

	OhmLabelUpdater(final Analyzer owner, final Label[] labels,
			final int rowIndex, final double[] values, Vector channelList)
	{
		this.owner = owner;
		this.labels = labels;
		this.rowIndex = rowIndex;
		this.values = values;
		this.channelList = channelList;
	}

	@Override
	public final void run()
	{
		for (int i = 0; i < this.labels.length; i++)
		{
			if (this.owner.fileNames[this.rowIndex][i] != null)
			{
				// Values are looked up by channel i's position in channelList. If i is absent,
				// indexOf returns -1 and the array access throws.
				this.labels[i].setText(
						this.owner.valueFormat.format(
								this.values[this.channelList.indexOf(i)])
								+ "\u2126");
				BackgroundFill myBF = new BackgroundFill(
						Analyzer.backgroundColor(100.0,
								this.values[this.channelList.indexOf(i)]),
						null, null);
				this.labels[i].setBackground(new Background(myBF));
			}
		}
	}
}
