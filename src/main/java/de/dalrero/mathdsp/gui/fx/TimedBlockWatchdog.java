package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.utility.MathDspUtils;

class TimedBlockWatchdog implements Runnable {

	private int seconds;

	TimedBlockWatchdog(int seconds) {
		this.seconds = seconds;
	}

	@Override
	public void run() {
		int i = 0, sumMs = 0;
		// This exits either when the time limit of seconds times 1000 ms runs out, or after more
		// than ten 20 ms polls that see an open stage.
		while (FxGui.threadBlocked) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			sumMs += 20;
			if(sumMs > seconds * 1000) FxGui.threadBlocked = false;
			if (FxGuiStages.getOpenStageCount() > 0) {
				i++;
				if (i > 10) {
					// valid number of open stages, thread blocked and enough debounces. 10 is the valid number for the escape of the block
					FxGui.threadBlocked = false;
					MathDspUtils.printTimestamped("[FxGui] Broke out of Thread Block, Reason: There are " + FxGuiStages.getOpenStageCount() + " Stages open!");
				}
			}
		}
	}
}
