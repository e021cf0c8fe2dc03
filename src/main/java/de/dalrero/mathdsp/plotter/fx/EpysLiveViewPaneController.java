/*
 * Loads a VBox layout from an FXML resource with this object as both its root and its controller.
 * It then places plotters into the loaded grid, each wrapped in a SwingNode that is stretched to
 * its cell and pointed at the shared detail pane.
 */
package de.dalrero.mathdsp.plotter.fx;

import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.testerSW;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingNode;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

public class EpysLiveViewPaneController extends VBox implements Initializable{

    @FXML
    private AnchorPane apDetailPlot;

    @FXML
    private GridPane gpPlotter;

    public EpysLiveViewPaneController() {

        FXMLLoader fxmlLoader;

        try {
            // load() injects the two @FXML fields, so addPlot relies on construction having
            // succeeded; an IOException is rethrown as a RuntimeException.
            fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/EphysLiveViewPane.fxml"));
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    }

    public final void addPlot(Plotter plot, int rowIndex, int columnIndex) {

        AnchorPane ap;
        SwingNode swingNode;

        swingNode = new SwingNode();
        // Swing content is set on the Swing event thread, so the cell may stay empty until that
        // task has run.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                swingNode.setContent(plot);
            }
        });

        ap = new AnchorPane(swingNode);
        AnchorPane.setBottomAnchor(swingNode, 0.0);
        AnchorPane.setTopAnchor(swingNode, 0.0);
        AnchorPane.setRightAnchor(swingNode, 0.0);
        AnchorPane.setLeftAnchor(swingNode, 0.0);

        // GridPane.add takes the column before the row, the reverse of this method's parameter
        // order.
        gpPlotter.add(ap, columnIndex, rowIndex);

        // Every plot added to this pane is given the same detail pane.
        plot.setDetailPane(apDetailPlot);
    }

}
