package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Stage Wrapper, which allows easy gui/controller management in one class
 */
public abstract class FxGuiStage {
	
	/** underlying stage */
	public final Stage stage;
	
	/** Stage's scene */
	private Scene scene;
	
	/** controller object which belongs to {@link #scene} */
	private Object controller;
	
	/** logo waves icon on this stage */
	private Image icon = new Image(testerSW.class.getResourceAsStream("icons/logoWaves.png"));
	
	/** name of this stage */
	public final String name;
	
	/** if its shown at the moment */
	Boolean shown = false;
	
	private final FxGuiStage self = this;
	
	public FxGuiStage(Stage stage, FXMLLoader loader, String name) {
		this(stage, null, null, null, loader, loader.getController(), name, null);
	}
	
	/**
	 * Create new Stage Wrapper around raw JavaFX elements
	 * @param root root pane {@link BorderPane} is the most automated and relieved one
	 * @param loader loader instance
	 * @param stageName name of the Stage, together used for recognition
	 */
	public FxGuiStage(Pane root, FXMLLoader loader, String stageName) {
		this(null, null, root.getStyle(), root, loader, loader.getController(), stageName, null);
	}
	
	/**
	 * Create new Stage Wrapper around raw JavaFX elements
	 * @param root root pane {@link BorderPane} is the most automated and relieved one
	 * @param loader loader instance
	 * @param stageName name of the Stage, together used for recognition
	 * @param extraCloseActions extra actions performed on close
	 */
	public FxGuiStage(Pane root, FXMLLoader loader, String stageName, Runnable extraCloseActions) {
		this(null, null, root.getStyle(), root, loader, loader.getController(), stageName, extraCloseActions);
	}
	
	/**
	 * Create new Stage Wrapper around raw JavaFX elements
	 * @param stage the stage element, its not created again internally
	 * @param scene scene that stage has set --> call stage.setScene explicitely
	 * @param style style instruction, following css-guidelines
	 * @param root root pane {@link BorderPane} is the most automated and relieved one
	 * @param loader loader instance
	 * @param stageName the name of the Stage itself
	 * @param extraCloseActions extra Actions that shall be executed when the stage got closed
	 */
	public FxGuiStage(Stage stage, Scene scene, String style, Pane root, FXMLLoader loader, String stageName, Runnable extraCloseActions) {
		this(stage, scene, style, root, loader, loader.getController(), stageName, extraCloseActions);
	}
	
	/**
	 * Create new Stage Wrapper around raw JavaFX elements
	 * @param stage the stage element, its not created again internally
	 * @param scene scene that stage has set --> call stage.setScene explicitely
	 * @param style style instruction, following css-guidelines
	 * @param root root pane {@link BorderPane} is the most automated and relieved one
	 * @param loader loader instance
	 * @param controller controller object that is set on the loader
	 * @param stageName name of stage in {@link FxGuiStages#findByName} search
	 * @param extraCloseActions extra Actions that shall be executed when the stage got closed
	 */
	private FxGuiStage(Stage stage, Scene scene, String style, Pane root, FXMLLoader loader, Object controller, String stageName, Runnable extraCloseActions) {
		// Names must be unique, because FxGuiStages finds wrappers by name.
		if(FxGuiStages.findByName(stageName) != null) {
			throw new IllegalAccessError("This Stage already exists, call it by the getter!");
		}
		
		if(stage == null) {
			stage = new Stage();
			
			if(scene == null) {
				if(root == null) {
					if(loader == null) {
						throw new IllegalArgumentException("Cannot handle missing information: Root Pane");
					}else {
						try {
							// The loaded scene graph is turned into the scene of this stage.
							scene = new Scene(loader.load());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}else {
					scene = new Scene(root, root.getPrefWidth(), root.getPrefHeight());
				}
			}
			
			if(loader != null)
				loader.setController(controller);
			
			stage.setScene(scene);
		}
		
		// The close handler is added to stages created here and to stages passed in by the caller.
		stage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, new StageCloseRequestHandler(this, extraCloseActions));
		
		this.stage = stage;
		this.scene = scene;
		// This dereferences the loader, so every path needs a non-null loader even when a root is
		// given.
		this.controller = loader.getController();
		this.name = stageName;
		
		FxGuiStages.register(this);
		
		// called back once the subclass constructor has set its own fields
		FxGui.runLater(new Runnable() {
			
			@Override
			public void run() {
				onRegistered(self);
			}
		});
	}
	
	public FxGuiStage(BorderPane scene, FXMLLoader loader, Object controller, String name, Runnable onCloseAction) {
		this(null, null, null, scene, loader, controller, name, onCloseAction);
	}

	public void onRegistered(FxGuiStage fxGuiStage) {
	}
	
	/** grant it to be set visible */
	public final void show() {
		if(!FxGui.getFxThread().isAlive()) throw new IllegalStateException("FxThread was closed, your work didn't work well :(");
		
		// if it is already shown, bring it to the front instead
		if(FxGuiStages.findByName(this.name).shown) { FxGuiStage stage = FxGuiStages.findByName(this.name);
			FxGui.runLater(new Runnable() {
				
				@Override
				public void run() {
					stage.stage.requestFocus();
					stage.stage.setAlwaysOnTop(true);
					MathDspUtils.sleepMillis(10);
					stage.stage.setAlwaysOnTop(false);
				}
			}); return;
		}
		
		Runnable showCode = new Runnable() {
			
			@Override
			public void run() {
				if(stage != null) {
					// The icon is added only if none is set, so repeated shows do not stack icons.
					if(stage.getIcons().size() == 0) stage.getIcons().add(icon);
					shown = true;
					FxGuiStages.stageOpened();
					stage.show();
				}
			}
		};
		
		// Off the FX thread the show code is queued; on the FX thread it runs directly, because
		// queueing and then waiting would deadlock.
		if(Thread.currentThread() != FxGui.getFxThread()) {
			FxGui.runLater(showCode);
		}else {
			showCode.run();
		}
	}
	
	/** make it invisible */
	public final void hide() {
		// Hiding goes through the timeoutable queue, so a hide that never runs is dropped after
		// about 10 seconds.
		FxGui.runLaterTimeoutable(new Runnable() {
			
			@Override
			public void run() {
				if(stage != null) {
					shown = false;
					FxGuiStages.stageClosed();
					self.stage.hide();
				}
			}
		}, true);
	}
	
	/** check if this stage is already displayed */
	public final Boolean isShown() {
		return shown;
	}
	
	/** get the internally used {@link Scene} of this stage */
	public final Scene getScene() {
		return scene;
	}
	
	/** get the internally used {@link Object} of this stage */
	public final Object getController() {
		return controller;
	}
}
