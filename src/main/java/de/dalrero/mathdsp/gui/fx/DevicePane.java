package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EitDevice;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * The <code>DevicePane</code> provides a graphical interface to configure and
 * access the hardware devices.
 */
public final class DevicePane extends AnchorPane {

    private Device device;

    /**
     * This is null when the device has no ECG module; every accessor below checks for that.
     */
    private EcgModulePane modeSelector;

    // flag for debugging reasons
    private boolean debug;

    public DevicePane(Device device, boolean debug) {

        // flag for debugging reasons
        this.debug = debug;

        // take reference to communication interface
        this.device = device;

        // use default sizes
        setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        // Min and max use the computed size too, so the pane is sized by its contents and the
        // 10-pixel anchors.
        setMinSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        setMaxSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);

        // create (internal) layers and set layout constraints
        final VBox layers = new VBox(5);

        // Anchors on all four sides make the layer box fill the pane with a 10-pixel margin.
        AnchorPane.setTopAnchor(layers, 10.0);
        AnchorPane.setLeftAnchor(layers, 10.0);
        AnchorPane.setRightAnchor(layers, 10.0);
        AnchorPane.setBottomAnchor(layers, 10.0);

        // use default sizes
        layers.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        layers.setMinSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        layers.setMaxSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);

        // add layers to the mother node
        getChildren().add(layers);

        // check for electrocardiogram module
        if (this.device instanceof EitDevice && ((EitDevice) this.device).isEcgEnabled()) {

            /**
             * electro cardiogram selector and visualization.
             */
            // add signal type selector (ecg and resp)
            modeSelector = new EcgModulePane(this.debug);
            layers.getChildren().add(modeSelector);

        }
    }

    public final int getMode() {

        if (modeSelector != null) {
            return modeSelector.getMode();
        }

        // -1 is returned when there is no ECG module, so callers must treat it as meaning no mode.
        return -1;
    }

    public final void setMode(int signalType) {

        if (modeSelector != null) {
            this.modeSelector.setMode(signalType);
        }

    }

    public final int getValue() {

        if (modeSelector != null) {
            return modeSelector.getDataRate();
        }
        
        // -1 here likewise means no ECG module and no data rate.
        return -1;
    }

    public final void setValue(int datarate) {

        if (modeSelector != null) {
            // Without an ECG module this call does nothing and gives no error.
            this.modeSelector.setDataRate(datarate);
        }

    }

}
