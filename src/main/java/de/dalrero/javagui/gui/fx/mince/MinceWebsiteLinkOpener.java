/*
 * JavaFX Application whose constructor takes the Mince controller but stores nothing; start does
 * nothing.
 */
package de.dalrero.javagui.gui.fx.mince;

import javafx.application.Application;
import javafx.stage.Stage;

final class MinceWebsiteLinkOpener extends Application {

	MinceWebsiteLinkOpener(MainWindowMinceController controller) {
		
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		
	}


}
