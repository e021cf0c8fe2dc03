/*
 * Loads the file chosen in SetupLoadThread as a setup experiment and, if that works, starts a
 * measurement from the first setup collection of its first plate. SetupLoadThread runs it through
 * Platform.runLater, so alerts and window updates happen on the JavaFX thread.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class SetupExperimentLoader implements java.lang.Runnable {
    private SetupLoadThread owner;

    SetupExperimentLoader(SetupLoadThread owner) {
        this.owner=owner;
    }

    @Override
    public final void run() {
        MeasurementSetupExperiment setup_exp = null;
        Object setup;
        // A file that cannot be loaded and one holding another setup type both end with the same
        // alert and an early return.
        if((setup = MainController.loadSetupFile(owner.selectedFile,owner.owner.getHardware())) == null) {
            owner.owner.showAlert("It's not a setup file", "Information");
            owner.owner.measurementWindowController.setProjectInfoVisible(false);
            return;
        }
        if(setup instanceof MeasurementSetupExperiment)
            setup_exp = (MeasurementSetupExperiment)setup;

        if(setup_exp == null) {
            owner.owner.showAlert("It's not a setup file", "Information");
            owner.owner.measurementWindowController.setProjectInfoVisible(false);
            return;
        }
        // Load setup into application if it was possible to create one
        try {
            // Only plate 0 and its setup collection 0 are used; any exception while reading or
            // starting them is logged and shown as an alert.
            MeasurementSetupCollection setup_Coll = setup_exp.getPlate(0).getSetups().get(0);
            owner.owner.startMeasurement(setup_Coll, setup_exp);
            owner.owner.measurementWindowController.clearDataPreview();
            owner.owner.measurementWindowController.showSetupTab(true);
        }
        catch (Exception ex) {
            MathDspUtils.printTimestamped("Exception in loadSetupExperiment " +  ex.toString());
            owner.owner.showAlert("Could not load the setup", "Information");
        }
        // Every path, including a failed start, ends with the project info hidden.
        owner.owner.measurementWindowController.setProjectInfoVisible(false);
    }
}
