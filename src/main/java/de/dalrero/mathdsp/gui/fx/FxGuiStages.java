/*
 * A static registry of stage wrappers and open-window counters, shared by FxGui and FxGuiStage.
 * Three parallel lists keep a wrapper, its Stage and its name at the same index, so lookups by
 * Stage or by name resolve through indexOf. Show, hide and embed callbacks raise and lower the
 * counters, and getOpenCount tells the FxGui block watchdog when to release.
 */
package de.dalrero.mathdsp.gui.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.JFXPanel;
import javafx.stage.Stage;

/**
 * Helper class for {@link FxGui} and {@link FxGuiStage}<br>
 * Library of all stages, in various implementations
 */
public class FxGuiStages {
	
	/** JavaFX Stages */
	private static List<Stage> stages = new ArrayList<>();
	/** Stage Wrappers around JavaFX Stages */
	private static List<FxGuiStage> guiStages = new ArrayList<>();
	/** names of gui stages */
	private static List<String> stageNames = new ArrayList<>();
	/** JavaFX Embeds */
	private static List<JFXPanel> embeds = new ArrayList<>();
	
	private static Integer openStageCount = 0;
	private static Integer openEmbedCount = 0;
	
	private static Boolean anyStageShown = false, anyStageRegistered = false;
	
	public static FxGuiStage findByStage(Stage stage) {
		// An unregistered stage gives indexOf -1, so get throws IndexOutOfBoundsException.
		return guiStages.get(stages.indexOf(stage));
	}
	
	public static FxGuiStage findByName(String name) {
		if(stageNames.contains(name)) {
			return guiStages.get(stageNames.indexOf(name));
		}
		return null;
	}
	
	public static void register(FxGuiStage wrapper) {
		// Wrappers lacking a stage or name are not added to any list, which keeps the indexes
		// aligned.
		if(wrapper.stage != null && wrapper.name != null) { 
			stages.add(wrapper.stage);
			stageNames.add(wrapper.name);
			guiStages.add(wrapper);
		}
		if(!anyStageRegistered) anyStageRegistered = true;
	}
	
	protected static void stageOpened() {
		openStageCount++;
		if(!anyStageShown) anyStageShown = true;
	}
	
	protected static void embedOpened(JFXPanel embed) {
		openEmbedCount++;
		embeds.add(embed);
	}
	
	protected static void stageClosed() {
		// Floors the count at zero, so two hides after one show leave 0, not -1.
		if(openStageCount > 0) openStageCount--;
	}
	
	protected static void embedClosed() {
		if(openEmbedCount > 0) openEmbedCount--;
	}

	public static Integer getOpenCount() {
		return openStageCount + openEmbedCount;
	}

	public static Integer getOpenStageCount() {
		return openStageCount;
	}

	public static Integer getOpenEmbedCount() {
		return openEmbedCount;
	}
}
