/*
 * Corrects the analyzer's lower and upper sliders (range 0 to 100) after the observed value
 * changes. The upper slider's value is the high end and the observed value's previous value is the
 * low end. The one-element boolean array is a shared flag: branches that move sliders set it, and
 * the next call only clears it and refreshes the sliders.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

	/**
	 * Double Slider Listener
	 */
	final class RangeSliderListener implements ChangeListener {
		
		private boolean[] isUpdatingSlider;
		
		private double minGap;
        private Analyzer analyzer;
		
		RangeSliderListener(Analyzer analyzer, boolean[] isUpdatingSlider, double minGap) {
			this.analyzer = analyzer;
			this.isUpdatingSlider = isUpdatingSlider;
			this.minGap = 3;
		}
		@Override
		public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
			Number oldVal = (Number) oldValue, newVal = (Number) newValue;
			double highVal = analyzer.upperSlider.getValue(), lowVal = oldVal.doubleValue();
			// Both thumbs at the extremes tick the full range box, and this check runs before any
			// other branch.
			if (analyzer.upperSlider.getValue() == 100 && analyzer.lowerSlider.getValue() == 0) {
				analyzer.fullRangeCheckBox.setSelected(true);
			}
			if(isUpdatingSlider[0])
			{
				isUpdatingSlider[0] = false;
				analyzer.refreshSliders();
			}
			// sliders crossed: swap their values
			else if (highVal <=lowVal) {
				isUpdatingSlider[0] = true;
				System.out.println("Slider : default position");
				analyzer.upperSlider.setValue(lowVal);
				analyzer.lowerSlider.setValue(highVal);
			} 
			// new value lies above the upper slider: move the upper slider there instead
			else if (highVal < newVal.doubleValue()) {
				isUpdatingSlider[0] = true;
				analyzer.upperSlider.setValue(newVal.doubleValue());
				analyzer.lowerSlider.setValue(lowVal);
			}
			// sliders can't be too narrow
			else if (highVal - lowVal < minGap) {
				isUpdatingSlider[0] = true;
				// Example: high 50 and low 49 give gap 1 and diff 2, so both ends move by 1, to 51
				// and 48. Near 0, the whole diff goes to the upper end instead.
				double illegalGap = highVal - lowVal;
				double diff = minGap - illegalGap;
				if(highVal + diff * 0.5 <= 100 && lowVal - diff * 0.5 >= 0) {
					analyzer.upperSlider.setValue(highVal + diff * 0.5);
					analyzer.lowerSlider.setValue(lowVal - diff * 0.5);
				} else if (highVal + diff <= 100 && lowVal - diff * 0.5 < 0) {
					analyzer.upperSlider.setValue(highVal + diff);
					analyzer.lowerSlider.setValue(lowVal);
				} else if (highVal + diff * 0.5 > 100 && lowVal - diff >= 0) {
					analyzer.lowerSlider.setValue(lowVal - diff);
				} else {
					analyzer.lowerSlider.setValue(lowVal);		
					MathDspUtils.printTimestamped("SliderColor error!!!" );
				}
			} else if (highVal - newVal.doubleValue() < (highVal - lowVal) * 0.5 ) {
				isUpdatingSlider[0] = true;
				analyzer.upperSlider.setValue(newVal.doubleValue());
				analyzer.lowerSlider.setValue(lowVal);	
			}
			else {
				analyzer.refreshSliders();
			}
		}
	}
