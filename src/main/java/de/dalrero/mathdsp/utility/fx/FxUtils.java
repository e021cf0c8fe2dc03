/*
 * Static JavaFX helpers for layout, grid lookup, dialogs, directory choice, text-field key
 * filtering, colour conversion, running work on the FX application thread, and fitting label or
 * toggle-button font sizes to their cells. The dialog helpers apply the stylesheet passed to them
 * and add the window icon from resources next to testerSW. The key filter and the font fitting
 * read the static fields allowedChars and textSizeStep at each use. runOnFxThread blocks its
 * caller by polling until the callable has delivered a value or thrown.
 */
package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public final class FxUtils {

	/**
	 * Placed inside a regex character class by createMaxLengthFilter and read again at every key
	 * event, so changing it affects filters already created; the trailing hyphen is literal only
	 * while it stays last.
	 */
	public static String allowedChars = "A-Za-z_0-9 ,+-";
	public static final Color grayColor = new Color(120, 120, 120);
	
	/**
	 * Size change per step of the font search in changeTextSize and adjustFontSize; it is also the
	 * size the shrink loop stops at.
	 */
	private static double textSizeStep = 1;

	// the old stylesheet is still resolved, but its URL is not used
	static {
		// getResource returns null for a missing resource, so toExternalForm would throw here and
		// fail class initialization.
		testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm();
	}

	public static final String styleSheetUrl = testerSW.class.getResource("fxml/Dalrero.css").toExternalForm();


	/**
	 * Each call adds two children, the node and a 3-pixel vertical spacer, so the last node is
	 * also followed by a spacer.
	 */
	public static void addToVBox(VBox box, Node node){
		box.getChildren().add(node);
		box.getChildren().add(createSpacer(true,3));
	}

	public static void addToHBox(HBox box, Node node){
		box.getChildren().add(node);
		box.getChildren().add(createSpacer(false, 3));
	}

	public static void anchorToPane(AnchorPane apParent, Node child){
		// Zero anchors on all four sides stretch the child to fill the parent.
		anchorToPaneWithInsets(apParent, child, 0,0,0,0);
	}

	/**
	 * Inset parameters are ordered top, bottom, left, right.
	 */
	public static void anchorToPaneWithInsets(AnchorPane apParent, Node child, double top, double bottom, double left, double right){
		apParent.getChildren().add(child);
		AnchorPane.setTopAnchor(child, top);
		AnchorPane.setBottomAnchor(child, bottom);
		AnchorPane.setLeftAnchor(child, left);
		AnchorPane.setRightAnchor(child, right);
	}

	public static Optional<ButtonType> showInfoAlert(final String content, final String title, final String urlToStyleSheet){
		Alert alert;
		Optional<ButtonType> result;
		// showAndWait throws IllegalStateException when not on the FX application thread. The
		// alert is then rebuilt inside a runnable for FxGui.runLater, and the method returns null
		// rather than an Optional, so callers must handle null.
		try{
			alert = new Alert(Alert.AlertType.INFORMATION);
			result = showAlert(alert, content, title, urlToStyleSheet);
			return result;
		}catch(IllegalStateException e){	
			Runnable runnable = new Runnable(){
				public void run() {
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					showAlert(alert, content, title, urlToStyleSheet);
				}				
			};
			FxGui.runLater(runnable);		
		}
		return null;
	}

	private static Optional<ButtonType> showAlert(Alert alert, String content, String title, String urlToStyleSheet){
		// content is used as a format string without arguments, so "%n" becomes a line break, "%%"
		// becomes "%", and a lone "%" throws.
		String contentText = String.format(content);

		alert.initModality(Modality.APPLICATION_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(contentText);

		alert.getDialogPane().getStylesheets().add(urlToStyleSheet);
		alert.getDialogPane().getStyleClass().add("dialog-pane");

		// The alert's pane already sits in a scene whose window is a Stage, so the cast and icon
		// setup work before it is shown.
		Stage window = (Stage) alert.getDialogPane().getScene().getWindow();
		window.getIcons().add(new Image(testerSW.class.getResource("icons/logoWaves.png").toString()));
		return alert.showAndWait();
	}

	public static Optional<ButtonType> showDialog(final String content, final String title, final Node node, final String urlToStyleSheet){
		ButtonType[] buttons = new ButtonType[]{ButtonType.OK};
		// Shows a resizable, application-modal dialog with only an OK button.
		return showDialogWithButtons(content, title, node, buttons, urlToStyleSheet);
	}

	public static Optional<ButtonType> showDialogWithButtons(final String content, final String title, final Node node, final ButtonType[] buttons, final String urlToStyleSheet){

		return buildDialog(content, title, node, buttons, urlToStyleSheet, -1, false, null, true);
	}

	public static Optional<ButtonType> showModelessDialog(final String content, final String title, final Node node, final ButtonType[] buttons, final String urlToStyleSheet, boolean modalityNone){

		// Always builds a non-modal, resizable dialog with no owner and default height.
		return buildDialog(content, title, node, buttons, urlToStyleSheet, -1, true, null, true);
	}

	public static Optional<ButtonType> showDialogInScene(final String content, final String title, final Node node, final ButtonType[] buttons, final String urlToStyleSheet, boolean modalityNone, Scene mainScene, boolean setResizable){

		// Builds an application-modal dialog owned by mainScene's window when mainScene is
		// non-null, and does not make it resizable.
		return buildDialog(content, title, node, buttons, urlToStyleSheet, -1, false, mainScene, false);
	}
	
	public static Optional<ButtonType> showDialogSized(final String content, final String title, final Node node, final ButtonType[] buttons, final String urlToStyleSheet, int prefHeight){

		// prefHeight is applied to the dialog pane, and -1 would keep the default.
		return buildDialog(content, title, node, buttons, urlToStyleSheet, prefHeight, false, null, true);
	}


	/**
	 * A prefHeight of -1 means no preferred height is set. showAndWait blocks the calling code
	 * until the dialog closes, even with Modality.NONE, and returns the button used to close it.
	 */
	private static Optional<ButtonType> buildDialog(final String content, final String title, final Node node, final ButtonType[] buttons, final String urlToStyleSheet, int prefHeight, boolean modalityNone, Scene mainScene, boolean setResizable){
		DialogPane dialog = new DialogPane();
		dialog.setContent(node);

		if (content != null) {
			String contentText = String.format(content);
			// Without a node the text fills the content area; with a node it becomes the header
			// above that node.
			if(node == null){
				dialog.setContentText(contentText);
			}else{
				dialog.setHeaderText(contentText);
			}
		}
		
		if( urlToStyleSheet != null) {
			dialog.getStylesheets().add(urlToStyleSheet);
		}
		//TODO WHAT IS IT USED FOR?
		dialog.getStyleClass().add("dialog-pane");

		// A null array falls back to a single Cancel button; an empty array adds no buttons.
		if(buttons !=null){
			for(int i=0; i < buttons.length; i++){
				dialog.getButtonTypes().add(buttons[i]);
			}
		}else{
			dialog.getButtonTypes().add(ButtonType.CANCEL);
		}

		Dialog dialogWindow = new Dialog<>();
		dialogWindow.setDialogPane(dialog);
		dialogWindow.setTitle(title);
		
		// Modality must be set before the dialog is shown. With modalityNone the owner scene is
		// not used.
		if(modalityNone){
			dialogWindow.initModality(Modality.NONE);
		} else {
			dialogWindow.initModality(Modality.APPLICATION_MODAL);
			
			if(mainScene != null){
				dialogWindow.initOwner(mainScene.getWindow());
			}
		}
		
		if(setResizable){
			dialogWindow.setResizable(true);			
		}
		
		if(prefHeight != -1){
			dialogWindow.getDialogPane().setPrefHeight(prefHeight);
		}
		
		// setDialogPane has placed the pane in the dialog's scene, so its window Stage is
		// available for the icon.
		Stage window = (Stage) dialog.getScene().getWindow();
		window.getIcons().add(new Image(testerSW.class.getResource("icons/logoWaves.png").toExternalForm()));
		return dialogWindow.showAndWait();
	}

	/**
	 * Starts in path when it names an existing directory, otherwise in the working directory, and
	 * returns the absolute path, or null when the user cancels.
	 */
	public static String chooseDirectory(String path, Stage stage){

		DirectoryChooser directoryChooser = new DirectoryChooser();

		File file = null;
		if (path != null)
			file = new File(path);

		if (file != null && file.isDirectory()){
			directoryChooser.setInitialDirectory(file);
		}else{
			directoryChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
		}

		File selectedDirectory = directoryChooser.showDialog(stage);
		if (selectedDirectory == null)
			return null;

		return selectedDirectory.getAbsolutePath();
	}

	public static Pane createSpacer(boolean height, int size){
		Pane emptyPane = new Pane();
		// Min and max are pinned to the preferred size so layouts cannot stretch or shrink the
		// spacer on that axis; the other axis is left unconstrained.
		if(height){
			emptyPane.setMinHeight(Region.USE_PREF_SIZE);
			emptyPane.setPrefHeight(size);
			emptyPane.setMaxHeight(Region.USE_PREF_SIZE);			
		}else{
			emptyPane.setMinWidth(Region.USE_PREF_SIZE);
			emptyPane.setPrefWidth(size);
			emptyPane.setMaxWidth(Region.USE_PREF_SIZE);					
		}
		return emptyPane;
	}

	public static EventHandler<KeyEvent> createMaxLengthFilter(Integer max_Lengh) {
		return new EventHandler<KeyEvent>() {
			// Meant for KEY_TYPED events, since it reads getCharacter. The source must be a
			// TextField, otherwise the cast throws.
			public void handle(KeyEvent event) {
				TextField source = (TextField) event.getSource();
				// The length is checked before insertion and ignores any selection: with max 5 and
				// text "abcde" every typed character is consumed. matches needs the whole string
				// to be one allowed character.
				if (source.getText().length() >= max_Lengh || !event.getCharacter().matches("["+allowedChars+"]")) {
					event.consume();
				}
			}
		};
	}

	public static javafx.scene.paint.Color toFxColor(java.awt.Color awtColor){
		// AWT alpha 0 to 255 is scaled to 0 to 1, for example 128 becomes about 0.502.
		return javafx.scene.paint.Color.rgb(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), awtColor.getAlpha()/255d);
	}

	public static Node removeGridChild(int row, int column, GridPane gridPane){
		Node removedChild;

		// Children without an explicit row or column index return null and are skipped. Returning
		// right after remove keeps the loop from continuing over the changed list.
		for (Node child : gridPane.getChildren()) {
			if (GridPane.getRowIndex(child) != null && GridPane.getRowIndex(child).equals(row)
					&& GridPane.getColumnIndex(child) != null && GridPane.getColumnIndex(child).equals(column)) {
				removedChild = child;
				gridPane.getChildren().remove(removedChild);
				return removedChild;
			}
		}

		return null;
	}

	/**
	 * Takes column before row, the reverse of removeGridChild. Integer compared with int unboxes,
	 * so == compares values.
	 */
	public static Node findGridChild(GridPane gridPane, int col, int row){
		Node retElem;

		for (Node child : gridPane.getChildren()) {
			if (GridPane.getColumnIndex(child) != null && GridPane.getColumnIndex(child) == col 
					&& GridPane.getRowIndex(child) != null && GridPane.getRowIndex(child) == row) {
				retElem = child;
				return retElem;
			}
		}

		return null;
	}

	
	
	public static <V> V runOnFxThread(Callable<V> callable, boolean async) throws Exception{
		Observable2<Boolean> returnValueChanged = new Observable2<Boolean>(false);
		Observable2<V> returnValue = new Observable2<V>(null);

		
		// This listener is an inner-class instance bound to returnValue. On a change it sets the
		// flag that ends the wait loop below, then asks for its own removal.
		returnValue.new ObservableListener(){
			@Override
			public void onChanged(Observable2<V> obs, V oldValue, V newValue) {
				returnValueChanged.set2(true);
				requestRemoval();
			}
		};

		ArrayList<Exception> exceptions = new ArrayList<Exception>();

		// On the FX thread the callable runs directly, because waiting here would block the thread
		// that must run it; its exceptions propagate unchanged.
		if(Platform.isFxApplicationThread()){
			returnValue.set2(callable.call());
		}else if(!FxGui.isThreadBlocked()){
			Platform.runLater(() -> {
				try {
					returnValue.set2(callable.call());
				}catch (Exception e) {
					exceptions.add(e);
				}
			});
		}else{
			FxGui.runLater(() -> {
				try {
					returnValue.set2(callable.call());
				} catch (Exception e) {
					exceptions.add(e);
				}
			});
		}

		// Polls every millisecond until a value arrives, rethrowing the first exception the queued
		// callable caught.
		while(!returnValueChanged.get2()) {
			if(exceptions.size() > 0) {
				throw exceptions.get(0);
			}

			MathDspUtils.sleepMillis(1);
		}

		return returnValue.get2();
	}

	/**
	 * Fits the font size of the given elements to their cells.
	 *
	 * recognized elements
	 * - toggleButton
	 * - LabelList
	 *
	 * @return new textSizeValue when it was changed, if not it returns old TextSizeValue
	 *
	 */
	public static double changeTextSize(ArrayList<?> originalElements, double oldTextSizeValue, long timepointLastTextSizeChanged){
		// elements starts as the caller's list; for labels it is swapped for a new list, and only
		// the final styling touches the originals.
		ArrayList<?> elements = originalElements;
		double returnValue = oldTextSizeValue;

		// Only the first element decides the node type. A later element of another type ends the
		// method at the loop's else branch.
		if( elements.size() > 0
				&& !(elements.get(0) instanceof Label)
				&& !(elements.get(0) instanceof ToggleButton)){
			MathDspUtils.printTimestamped("changeTextSize is not implemented for this type of node " +  elements.get(0).getClass().toString());
			return returnValue;
		}

		// Calls closer than 10 ms after the last change return the old size untouched. An empty
		// list also returns the old size here.
		if( elements.isEmpty() || (System.currentTimeMillis() - timepointLastTextSizeChanged) < 10 )
			return returnValue;

		// The sample "841.11m" label gets the first label's font and is measured first, so the
		// size also fits that width. It is never laid out, so its zero cell size is ignored below.
		if( elements.get(0) instanceof Label ){
			ArrayList<Label> listWithDefaultElements = new ArrayList<Label>();
			Label l = new Label("No Data");
			l.setFont( ((Label) elements.get(0)).getFont());
			Label l2 = new Label("841.11m");
			l2.setFont( ((Label) elements.get(0)).getFont());
			listWithDefaultElements.add(l2);

			for(int i=0; i<originalElements.size();i++){
				listWithDefaultElements.add((Label) originalElements.get(i));
			}

			elements = listWithDefaultElements;
		}

		double 		maxTextWidth = 0;
		// Text copy of the widest string. The search resizes only this copy.
		Text 		maxTextElement = null; //should be the element with most text
		double 		cellMinWidth = Double.MAX_VALUE;
		double 		cellMinHeight = Double.MAX_VALUE;
		for(int i=0;i<elements.size();i++){
			Text tmp;
			Font tmpFont;
			double cellWidth, cellHeight;

			if(elements.get(i) instanceof Label){
				tmp = new Text( ((Label) elements.get(i)).getText());
				tmpFont = ((Label) elements.get(i)).getFont();
				cellWidth = ((Label) elements.get(i)).getWidth();
				cellHeight = ((Label) elements.get(i)).getHeight();

			}else if(elements.get(i) instanceof ToggleButton){
				tmp = new Text( ((ToggleButton) elements.get(i)).getText());
				tmpFont = ((ToggleButton) elements.get(i)).getFont();
				cellWidth = ((ToggleButton) elements.get(i)).getWidth();
				cellHeight = ((ToggleButton) elements.get(i)).getHeight();

			}else{
				return returnValue;
			}
			tmp.setFont(tmpFont);
			double tmpTextWidth = tmp.getLayoutBounds().getWidth();

			if( maxTextWidth < tmpTextWidth){
				maxTextWidth = tmpTextWidth;
				maxTextElement = tmp;
			}

			// Zero sizes come from nodes not yet laid out. If all are zero, the minimums stay
			// Double.MAX_VALUE, and the range checks below stop any resizing.
			if( cellWidth < cellMinWidth && cellWidth > 0.0)
				cellMinWidth = cellWidth;
			if( cellHeight < cellMinHeight && cellHeight > 0.0)
				cellMinHeight = cellHeight;
		}

		// extra margin for labels
		if( elements.get(0) instanceof Label ){
			// For example, a 100 by 30 label cell leaves 87 wide and 18 high after these margins
			// and the paddings below.
			cellMinWidth -= 5.0;
			cellMinHeight -= 4.0;
		}

		int textPaddingForWidth = 8;
		if( elements.get(0) instanceof ToggleButton ){
			textPaddingForWidth = 6;
		}

		// Padding is 8 for labels and 6 for toggle buttons, subtracted only when the width exceeds
		// it.
		if(cellMinWidth > textPaddingForWidth)
			cellMinWidth -= textPaddingForWidth;

		if(cellMinHeight > 8 && elements.get(0) instanceof Label )
			cellMinHeight -= 8;

		double currentSize = maxTextElement.getFont().getSize();

		// Shrink when the text is too wide, or too tall where both limits are real sizes.
		if( maxTextElement.getLayoutBounds().getWidth() > cellMinWidth
				|| ( maxTextElement.getLayoutBounds().getHeight() > cellMinHeight && cellMinWidth > 0 && cellMinWidth < Double.MAX_VALUE && cellMinHeight > 0 && cellMinHeight < Double.MAX_VALUE ) ){
			// Each pass lowers the size by textSizeStep. If a limit is zero or negative, no size
			// fits and the loop stops at the smallest step size.
			while( ( maxTextElement.getLayoutBounds().getWidth() > cellMinWidth || maxTextElement.getLayoutBounds().getHeight() > cellMinHeight )
					&& maxTextElement.getFont().getSize() > textSizeStep ){
				adjustFontSize(maxTextElement, true);
			}
			currentSize = maxTextElement.getFont().getSize();

		}else if( maxTextElement.getLayoutBounds().getWidth() < cellMinWidth &&  maxTextElement.getLayoutBounds().getHeight() < cellMinHeight && ((cellMinWidth > 0 && cellMinWidth < Double.MAX_VALUE) || (cellMinHeight > 0 && cellMinHeight < Double.MAX_VALUE)) ){
			while( maxTextElement.getLayoutBounds().getWidth() < cellMinWidth && maxTextElement.getLayoutBounds().getHeight() < cellMinHeight ){
				adjustFontSize(maxTextElement, false);
			}
			currentSize =  maxTextElement.getFont().getSize() - textSizeStep; //textSizeStep = 1;

		}else{
			return returnValue;
		}

		// Fractional sizes are cut down, for example 13.5 becomes 13.
		currentSize = Math.floor(currentSize);

		// An unchanged size leaves every element's style untouched.
		if(oldTextSizeValue == currentSize){
			return returnValue;
		}else{
			returnValue = currentSize;
		}

		//change text size
		for(int i=0;i<elements.size();i++){
			// setStyle replaces the element's whole inline style, and a unitless font size is
			// taken as pixels.
			if(elements.get(i) instanceof Label){
				((Label) elements.get(i)).setStyle("-fx-font-size: "+currentSize);
			}
			if(elements.get(i) instanceof ToggleButton){
				((ToggleButton) elements.get(i)).setStyle("-fx-font-size: "+currentSize);
			}
		}

		return returnValue;
	}

	/**
	 * Keeps the font name and moves the size by one textSizeStep. setFont makes the Text report
	 * new layout bounds for the next loop check.
	 */
	private static void adjustFontSize(Text text, boolean decrease) {
		double fontSize = text.getFont().getSize();
		if (decrease) {
			fontSize -= textSizeStep;
		} else {
			fontSize += textSizeStep;
		}
		Font newFont = new Font(text.getFont().getName(), fontSize);
		text.setFont(newFont);
	}

}
