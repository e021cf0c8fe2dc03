/*
 * A BorderPane that loads CheckComponent.fxml with itself as both root and controller, then labels
 * the injected check box.
 */
package de.dalrero.mathdsp.gui.fx;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.BorderPane;

public class CheckComponentController extends BorderPane {
	
	@FXML private CheckBox cbCheckEntry;
	@FXML private BorderPane bPane;
	
	public CheckComponentController(String txt) {
		super();
		
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/de/dalrero/mathdsp/fxml/CheckComponent.fxml"));
			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);
			fxmlLoader.load();
			// This must follow load(), because the check box is only injected then; if loading
			// throws, this line is skipped and the label stays unset.
			cbCheckEntry.setText(txt);
		}catch(IOException e) {
			e.printStackTrace();
		}		
	}
	
	public final CheckBox getCheckEntry() {
		return cbCheckEntry;
	}
}
