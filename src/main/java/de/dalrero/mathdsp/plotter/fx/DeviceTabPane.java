/*
 * Builds one non-closable tab per device sample, each holding a live-view grid of plotters, then
 * hands each channel buffer of the device to its plotter. Plotters are numbered from 1 across all
 * tabs in creation order and kept in the map. The device's channel number for a signal's name must
 * match one of these keys. Nothing is built when the sample count is zero or less.
 */
package de.dalrero.mathdsp.plotter.fx;

import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.plotter.Plotter;

import java.util.HashMap;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public final class DeviceTabPane extends TabPane {

    /**
     * Keyed by a running number from 1 that continues across tabs, so with 60 plotters per tab the
     * first plotter of the second tab has key 61.
     */
    private HashMap<Integer, Plotter> plots = new HashMap<>();

    public DeviceTabPane(MeaDevice device, BaseSetup setup) {

        this.setMinWidth(USE_COMPUTED_SIZE);
        this.setMinHeight(USE_COMPUTED_SIZE);
        this.setPrefHeight(USE_COMPUTED_SIZE);
        this.setPrefWidth(USE_COMPUTED_SIZE);
        this.setMaxHeight(USE_COMPUTED_SIZE);
        this.setMaxWidth(USE_COMPUTED_SIZE);

        if(device.getSampleCount() > 0) {
            int counter = 1;

            for(int i = 0; i < device.getSampleCount(); i++) {

                EpysLiveViewPaneController liveView = new EpysLiveViewPaneController();
                HBox.setHgrow(liveView, Priority.ALWAYS);

                int row = 0;
                int col = 1;
                // Integer division: 120 channel names over 2 samples gives 60 plotters per tab,
                // and any remainder gets no plotter.
                for(int j = 0; j < device.getChannelNameCount()/device.getSampleCount(); j++) {

                    Plotter tmp = new Plotter();
                    if(setup != null) {
                        tmp.setRefreshTime(setup.getIntervalMs());
                    }

                    tmp.setXAxisTime(true);
                    tmp.setXAxisLabel("Time");
                    tmp.setYAxisLabel("U[V]");
                    plots.put(counter++, tmp);

                    liveView.addPlot(tmp, row, col++);

                    // Walks an 8x8 grid without its corners: row 0 takes columns 1-6, rows 1-6
                    // take columns 0-7, and row 7 takes columns 1-6, so 60 plotters fill it; a
                    // 61st goes to row 9, column 2.
                    if((row == 0 && col == 7) || col == 8 || (row == 7 && col == 7)) {
                        row++;
                        if (row == 8) {
                            row++;
                            col = 2;
                        } else if (row == 7) {
                            col = 1;
                        } else {
                            col = 0;
                        }
                    }
                }
                Tab newTab = new Tab("MEA " + String.valueOf(i + 1));
                newTab.setContent(liveView);
                newTab.setClosable(false);
                this.getTabs().add(newTab);
            }

            if(device.getChannelBuffers() != null) {

                int tmp;
                Signal sig;

                for (int i = 0; i < device.getChannelBuffers().length; i++) {
                    sig = device.getChannelBuffers()[i];
                    tmp = device.getChannelNumber(sig.getName());
                    // A channel number with no plotter key makes get return null, and the
                    // addSignal call then throws a NullPointerException.
                    plots.get(tmp).addSignal(sig);
                }
            }
        }
    }
}
