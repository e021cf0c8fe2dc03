/*
 * A JavaFX tool that fits a Lorentzian conductance peak G(f) = s1/(pi(s2² + (f−f0)²)) to each
 * selected .spec file and appends f0, s1 and s2 as a tab-separated row to the result area. The
 * button handler in start parses the initial guesses, then calls fitSpectra once per file.
 * fitSpectra takes the real admittance as the conductance, seeds f0 at the frequency of its
 * largest value and runs interiorPointMethod. That solver is a primal-dual interior point loop:
 * buildResidual stacks dualResidual and centralityResidual, and the KKT system built from the
 * Jacobian, hessian and constraintJacobian yields a Newton step. A backtracking search then keeps
 * f0 inside the frequency range and s1 positive.
 */
package de.dalrero.mathdsp.mathdsp.fitsolveoptimize;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ConductanceFitting extends Application {

    /**
     * Hands control to JavaFX, which constructs the application and calls start on the UI thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {

        Button btn_loadSpec = new Button("Select spectrum");
        Label lb_filePath = new Label();
        TextArea ta_result = new TextArea();


        // Three options forwarded to fitSpectra: plot every iteration, plot the final fit, and
        // write a .sig file; all start cleared.
        CheckBox ck_showIterations = new CheckBox("show iterations");
        ck_showIterations.setSelected(false);
        CheckBox ck_showResult = new CheckBox("show result");
        ck_showResult.setSelected(false);
        CheckBox ck_saveConductance = new CheckBox("save conductance");
        ck_saveConductance.setSelected(false);

        Label lb_s1 = new Label("Initial Guess for s1 : ");
        Label lb_s2 = new Label("Initial Guess for s2 : ");
        // Initial guesses for s1 and s2, read again for each file as it is processed; f0 is not
        // entered and comes from the data.
        TextField tf_s1 = new TextField("1");
        TextField tf_s2 = new TextField("1");

        GridPane gridPane = new GridPane();
        gridPane.add(lb_s1,0,0);
        gridPane.add(tf_s1,1,0);
        gridPane.add(lb_s2,0,1);
        gridPane.add(tf_s2,1,1);


        // Each press resets the result table to its header and processes the chosen files in
        // order; any return below ends the remaining files too, while rows already written stay.
        btn_loadSpec.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select .spec file");
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("spec files", "*.spec"));

            // Null means the dialog was cancelled, in which case nothing changes.
            List<File> selectedFileList = fileChooser.showOpenMultipleDialog(null);

            if(selectedFileList != null) {

                ta_result.setText("Number\tFile Name\tf0(Hz)\ts1\ts2");

                for (int i = 0; i < selectedFileList.size(); i++){

                    File selectedFile = selectedFileList.get(i);

                    String filePath = selectedFile.getName();
                    // Compares the last five characters of the name with ".spec" case-sensitively:
                    // "a.spec" passes, "a.SPEC" does not.
                    if(!filePath.substring(filePath.length()-5,filePath.length()).equals(".spec")){

                        showAlert("This is not a spec file (.spec)","Error");
                        return;

                    } else {

                        // Only the first spectrum the file yields is used here; fitSpectra reads
                        // the file again from its path for the fit itself.
                        FrequencySpectrum spec = FrequencySpectrum.readSpectra(selectedFile.getAbsolutePath())[0];

                        if(spec != null){

                            double s1;
                            try {
                                // A value such as "abc" shows an alert and returns, ending the
                                // loop over all files.
                                s1 = Double.parseDouble(tf_s1.getText());
                            } catch (Exception e){
                                e.printStackTrace();
                                showAlert("Invalid input for s1","Error");
                                return;
                            }

                            double s2;
                            try {
                                s2 = Double.parseDouble(tf_s2.getText());
                            } catch (Exception e){
                                e.printStackTrace();
                                showAlert("Invalid input for s2","Error");
                                return;
                            }


                            // i is the zero-based loop index; fitSpectra prints it one-based in
                            // the result row.
                            fitSpectra(
                                    selectedFile.getAbsolutePath(),
                                    ck_showIterations.isSelected(),
                                    ck_saveConductance.isSelected(),
                                    ck_showResult.isSelected(),
                                    spec, i,
                                    selectedFile,
                                    s1, s2,
                                    ta_result,
                                    lb_filePath);

                        } else {
                            showAlert("Loading spectrum is failed","Error");
                        }
                    }
                }
            }

        });

        VBox root = new VBox();
        root.setPadding(new Insets(10));

        // The label shows the model that lorentzian evaluates; with s1 = 1 and s2 = 1 the curve
        // peaks at 1/pi ≈ 0.318 at f0 and halves to 1/(2pi) one hertz away, so s2 is the half
        // width at half maximum.
        Label lb_model = new Label("G(f) = s1/( pi*(s2*s2 + (f-f0)^2) )");
        root.getChildren().add(lb_model);
        root.getChildren().add(gridPane);
        root.getChildren().add(ck_showResult);
        root.getChildren().add(ck_showIterations);
        root.getChildren().add(ck_saveConductance);
        root.getChildren().add(btn_loadSpec);
        root.getChildren().add(lb_filePath);
        root.getChildren().add(ta_result);

        Scene scene = new Scene(root, 600, 400);

        primaryStage.setTitle("Conductance Fitting");
        primaryStage.setScene(scene);
        primaryStage.show();
    }


    /**
     * Blocks until the user closes the modal information dialog and returns the chosen button,
     * which the callers here ignore.
     */
    private static Optional<ButtonType> showAlert(String content, String title) {
        String contentText = String.format(content);

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(contentText);
        alert.initOwner(null);
        return alert.showAndWait();
    }


    /**
     * Runs one fit and reports it: optional plots, one appended result row, and optionally the
     * conductance saved next to the source file. spec supplies the saved conductance, while the
     * fit uses a fresh read of filePath.
     */
    private static void fitSpectra(
            String filePath,
            boolean plotIterations,
            boolean saveConductance,
            boolean plotResult,
            FrequencySpectrum spec,
            int numberOfFile,
            File file,
            double s1,
            double s2,
            TextArea ta_result,
            Label lb_filePath){

        FrequencySpectrum fitSpectrum = FrequencySpectrum.readSpectra(filePath)[0];
        Signal specAbsSignal = new Signal(fitSpectrum.getFrequencies(), fitSpectrum.getAbsoluteValues(), "spec");
        Signal specPhaseSignal = new Signal(fitSpectrum.getFrequencies(), fitSpectrum.getPhaseDegrees(), "spec");

        // The third guess, f0, is the frequency of the largest conductance sample; for example, a
        // peak sample at 1500 Hz gives f0 = 1500, so the search starts at the peak.
        double[] conductance = fitSpectrum.getRealAdmittance();
        Signal conductanceSignal = new Signal(fitSpectrum.getFrequencies(), conductance, "conductance");

        // Initial guess for lorentzian (s1, s2, f0)
        double[] initialGuess = {s1, s2, fitSpectrum.getFrequencies()[MathUtil.indexOfMax(conductance)]};

        // Fit the lorentzian with the interior point method
        double[] params = interiorPointMethod(
                fitSpectrum.getFrequencies(),
                conductance,
                initialGuess,
                plotIterations
        );

        // Plot result
        if(plotResult){
            // Plotter slots used: 0 magnitude, 1 conductance with the fit overlaid, 2 phase, and 3
            // residual, which is filled after a third empty plotter is added.
            PlotWindow plotWindow = new PlotWindow();
            plotWindow.showWindow();

            plotWindow.addEmptyPlotter();
            plotWindow.addEmptyPlotter();

            plotWindow.updateSignal(0, specAbsSignal);
            plotWindow.updateSignal(2, specPhaseSignal);

            plotWindow.updateSignal(1, conductanceSignal);

            plotWindow.setTitle(filePath);

            // Plot fit
            double[] fitValues = lorentzian(params, fitSpectrum.getFrequencies());
            // The fit is drawn as a line without markers on top of the measured conductance in
            // plotter 1.
            Signal fitSignal = new Signal(fitSpectrum.getFrequencies(), fitValues, "Fit");
            plotWindow.updateSignal(1, fitSignal);
            ((Plotter) plotWindow.getPlotters().get(1)).setLineVisible(fitSignal,true);
            ((Plotter) plotWindow.getPlotters().get(1)).setMarkerVisible(fitSignal,false);
            // The caption shows f0 with an SI prefix, and s1 and s2 unformatted.
            plotWindow.getPlotters().get(1).setCaption("Conductance, f0 : " + MathDspUtils.formatSiPrefix(params[2],8) + "Hz, s1 : " + params[0] + ", s2 : " + params[1]);

            plotWindow.getPlotters().get(0).setCaption("Spectrum (Abs)");
            plotWindow.getPlotters().get(2).setCaption("Spectrum (Phase)");

            plotWindow.addEmptyPlotter();
            // The residual is measured minus fit, point by point.
            Signal residualSignal = new Signal(fitSpectrum.getFrequencies(), MathUtil.subtract(conductance,fitValues),"conductance-model");
            plotWindow.updateSignal(3,residualSignal);
            plotWindow.getPlotters().get(3).setCaption("Residual (conductance - fit)");
        }


        lb_filePath.setText(file.getAbsolutePath());
        // Columns match the header written in start: 1-based number, file name, f0 in Hz, s1, s2.
        String result = (numberOfFile+1) + "\t" + file.getName() + "\t" + params[2] + "\t" + params[0] + "\t" + params[1];
        // Appended, so rows from earlier files in the same selection are kept.
        ta_result.setText(ta_result.getText() + "\n" + result);

        // Save conductance spectrum
        if(saveConductance){
            double[] sigValues = spec.getRealAdmittance();
            Signal sigConductance = new Signal(spec.getFrequencies(), sigValues, spec.getName() + "_conductance");
            // Drops the trailing "spec" and adds "sig", so a.spec becomes a.sig in the same
            // folder.
            String fileName = file.getAbsolutePath().substring(0,file.getAbsolutePath().length()-4) + "sig";
            File sigFile = new File(fileName);
            sigConductance.saveToFile(sigFile.getAbsolutePath());
        }

    }


    /**
     * Interior point method (primal dual) to fit lorentzian function to frequency spectrum.
     *
     * @param frequency (in Hz)
     * @return lorentzian parameters
     */
    private static double[] interiorPointMethod(
            double[] frequency,
            double[] realAdmittance,
            double[] initialGuess,
            boolean plotIterations){

        // init
        double[]    primalParams        = initialGuess.clone();         // [s1, s2, f0]

        // Each of the three constraints gets lambda = 1e-4; lambda must stay strictly positive,
        // which the step cap below keeps.
        double[] dualParams         = MathUtil.fill(1e-4,3);  // lambda, 1 x 3

        // The loop ends after at most 100 Newton steps or once both residual norms reach eps.
        int maxIteration = 100;

        // tolerance of the optimizer
        double eps = 1e-6;

        // window showing the fit of every iteration
        PlotWindow plotWindow = null;

        // Plotter 0 holds the data, and each iteration adds one curve to it.
        if(plotIterations){
            plotWindow = new PlotWindow();
            plotWindow.showWindow();
            plotWindow.updateSignal(0, new Signal(frequency, realAdmittance, "conductance"));
        }

        // eta = −gᵀlambda is the surrogate duality gap, positive while every constraint is
        // strictly negative; t = 30/eta sets the centering target 1/t. The first two constraints
        // always sum to fmin − fmax, so at the start eta = 1e-4·((fmax − fmin) + s1); for 1000 to
        // 2000 Hz and s1 = 1 that is 0.1001, giving t ≈ 299.7.
        double eta = -1*MathUtil.dotProduct(constraintVector(primalParams, frequency).getColumn(0), dualParams);
        double t = 30/eta;

        System.out.println("iteration : cost, eta, dualResiNorm, centResiNorm, s1, s2, f0");

        // primal dual loop
        for (int i = 0; i < maxIteration; i++) {

            // find maximum epsilon which doesn't break constraints for dual update
            double epsilon = 1;

            // beta and sigma of backtracking line search
            double beta = 0.5;
            // sigma sets the required residual decrease, and beta halves the step on each
            // rejection.
            double sigma = 0.1;

            // primal parameters, copy
            double[] primalParams_buffer = primalParams.clone();    // 1 x 3 (s1, s2, f0)
            // dual parameters
            double[] dualParam_buffer    = dualParams;              // 1 x 3

            // calculate residual r, row vector 1 x 6
            double[] oldResi = buildResidual(primalParams_buffer, frequency, realAdmittance, dualParam_buffer, t);

            // calculate steps
            // jacobian of the lorentzian, frequency.length x 3
            Matrix J = new Matrix(frequency.length, primalParams_buffer.length);
            // Per-point Jacobian of the model: the columns are dG/ds1, dG/ds2 and dG/df0, where
            // star is the denominator without pi.
            for(int j = 0; j < frequency.length; j++){
                double star = primalParams_buffer[1] * primalParams_buffer[1] + (frequency[j] - primalParams_buffer[2]) * (frequency[j] - primalParams_buffer[2]);
                J.set(j,0, 1 / ( star * Math.PI ));
                J.set(j,1, -1*primalParams_buffer[0]/Math.PI * (2.0 * primalParams_buffer[1] ) / (star * star));
                J.set(j,2, -1*primalParams_buffer[0]/Math.PI * (-2.0 * (frequency[j] - primalParams_buffer[2] )) / (star * star));
            }

            // hessian of the lorentzian, 3 x 3 x frequency.length
            double[][][] H = hessian(primalParams_buffer, frequency, realAdmittance);
            // 3 x 3
            double[] summedH = MathUtil.subtract(lorentzian(primalParams_buffer, frequency), realAdmittance);
            // h = Σ r_k·H_k with r = model − data, the second-order part of the Hessian of
            // 0.5‖r‖²; added to JᵀJ it gives the full Hessian rather than the Gauss-Newton
            // approximation.
            Matrix h = new Matrix(3,3);
            for(int row = 0; row < 3; row++){
                for(int col = 0; col < 3 ; col++){
                    h.set(row, col, MathUtil.dotProduct(H[row][col], summedH));
                }
            }

            // break down of KKT matrix on the left side of the linear system (3 x 6)
            Matrix topLeft      = J.transpose().times(J).add(h);

            // Dgᵀ, constant because every constraint is linear in the parameters.
            Matrix topRight     = constraintJacobian().transpose();

            // Builds −diag(lambda)·Dg, the derivative of the centrality residual with respect to
            // the parameters.
            Matrix lowerLeft    = new Matrix(dualParam_buffer.length, dualParam_buffer.length, 0);
            for (int j = 0; j < dualParam_buffer.length; j++) {
                lowerLeft.set(j, j, -dualParam_buffer[j]);
            }
            lowerLeft = lowerLeft.times(constraintJacobian());

            // constraint vector (3 x 1)
            double[] constraint_buffer = constraintVector(primalParams_buffer, frequency).getColumn(0);

            // break down of KKT matrix on the left side of the linear system (3 x 3)
            Matrix lowerRight   = new Matrix(dualParam_buffer.length, dualParam_buffer.length, 0);
            // −diag(g) is the derivative of the centrality residual with respect to lambda.
            for (int j = 0; j < dualParam_buffer.length; j++) {
                lowerRight.set(j, j, -constraint_buffer[j]);
            }

            // KKT matrix on the left side of the linear system (6 x 6)
            Matrix LHS = topLeft;
            // The blocks are appended in place. topLeft is reused as LHS, so after these calls it
            // becomes the 6 x 6 matrix [[H, Dgᵀ], [-diag(lambda)Dg, -diag(g)]].
            LHS.appendColumn(topRight);
            // lowerLeft receives its right block before being appended as rows, so each new row
            // has six entries like the rows of LHS.
            lowerLeft.appendColumn(lowerRight);
            LHS.appendRow(lowerLeft);

            // negated residual vector on the right side of the linear system (1 x 6)

            double[] duplicatedOldResi = MathUtil.scale(oldResi, -1);
            // calculate delta_x (delta primal_params), delta_lambda (delta dual params) vector (1 x 6)
            double[] delta = LHS.solve(duplicatedOldResi);

            // split delta into delta_x and delta_lambda (1 x 3)
            double[] delta_x = MathUtil.subArray(delta, primalParams_buffer.length, 0);
            // The solution follows the residual order: the first three entries step (s1, s2, f0),
            // and the last three step lambda.
            double[] delta_lambda = MathUtil.subArray(delta, dualParam_buffer.length, primalParams_buffer.length);

            // find maximum epsilon which doesn't break constraints for dual update
            int countNegative = 0;
            // Only components where lambda decreases limit the step: each gives
            // −lambda_j/Δlambda_j, the step at which lambda_j would reach zero; for example,
            // lambda = 1e-4 and Δlambda = −2e-4 give 0.5.
            for(int j = 0; j < delta_lambda.length; j++){
                if(delta_lambda[j] < 0){
                    countNegative++;
                }
            }

            double[] q = new double[countNegative];
            int increment = 0;
            for(int j = 0; j < delta_lambda.length; j++){
                if(delta_lambda[j] < 0){
                    double buffer = -1 * dualParams[j] / delta_lambda[j];
                    q[increment] = buffer;
                    increment++;
                }
            }

            // With no decreasing component, epsilon stays 1.
            if(increment != 0){
                epsilon = MathUtil.min(q);
            }

            // biggest epsilon should be smaller than 1
            if(epsilon > 1){
                epsilon = 1;
            }

            // Backing off by 0.99 keeps lambda strictly positive; with the 0.5 from above, the
            // first proposal uses 0.495.
            double epsilon2 = epsilon*0.99;
            double oldResiNorm = MathUtil.norm(oldResi);
            boolean resiNormGoodEnough;
            boolean feasiblePoint;
            boolean firstProposal = true;

            // calculate the new residual and compare with old one, check for feasible point
            while (true) {

                // propose values, lambda is not part of the parameters for constraintVector and lorentzian
                double[]  primalParams_prop  = MathUtil.add(primalParams_buffer, MathUtil.scale(delta_x, epsilon2));    // (s1, s2, f0)
                double[]  dualParams_prop    = MathUtil.add(dualParam_buffer, MathUtil.scale(delta_lambda, epsilon2));  // (lambda1, lambda2, lambda3)

                // evaluate residual with new values
                double[] newResi = buildResidual(primalParams_prop, frequency, realAdmittance, dualParams_prop, t);

                // calculate norm of residual
                double newResiNorm = MathUtil.norm(newResi);

                // Accepts only if the residual norm falls by at least the fraction sigma·epsilon2;
                // at epsilon2 = 0.99 the new norm must be under 0.901 of the old.
                resiNormGoodEnough = newResiNorm < ( 1-epsilon2*sigma ) * oldResiNorm;

                // evaluate constraints
                double[] constraints = constraintVector(primalParams_prop, frequency).getColumn(0);
                // check on correct signs, all values have to be negative
                feasiblePoint = true;
                // The check is strict: g = 0, such as f0 exactly at fmin, counts as infeasible, so
                // f0 must stay inside the open frequency range and s1 above zero.
                for(int j = 0; j < constraints.length ; j++){
                    if(constraints[j] >= 0){
                        feasiblePoint = false;
                    }
                }

                // give up once the reduced step size got too small, keep the old values
                if(!firstProposal && epsilon2 < 1e-30){
                    // Starting at 0.99 and halving, epsilon2 drops below 1e-30 after 100
                    // reductions; the iterate is then left unchanged, and the outer loop still
                    // recomputes t and continues.
                    System.out.println("iteration broke");
                    primalParams    = primalParams_buffer;
                    dualParams      = dualParam_buffer;
                    break;
                }

                // continue, if point is feasible and has a good residual
                if(resiNormGoodEnough && feasiblePoint){
                    // The accepted point uses the same epsilon2 for the primal and dual parts.
                    primalParams    = MathUtil.add(primalParams_buffer, MathUtil.scale(delta_x, epsilon2));
                    dualParams      = MathUtil.add(dualParam_buffer, MathUtil.scale(delta_lambda, epsilon2));
                    break;
                }

                // reduce the step size
                firstProposal = false;
                epsilon2 = epsilon2 * beta;
            }

            // update t
            eta = -1*MathUtil.dotProduct(constraintVector(primalParams, frequency).getColumn(0), dualParams);
            // t is recomputed from the new point, so the centering target 1/t = eta/30 shrinks as
            // the gap shrinks.
            t = 30/eta;

            // print relevant parameters
            double minusLogLikelihood = MathUtil.norm(MathUtil.subtract(lorentzian(primalParams, frequency), realAdmittance));
            // The printed cost is 0.5‖model − data‖², the least squares objective.
            minusLogLikelihood = minusLogLikelihood*minusLogLikelihood*0.5;

            double dualResiNorm = MathUtil.norm(dualResidual(primalParams, frequency, realAdmittance, dualParams));

            double centResiNorm = MathUtil.norm(centralityResidual(primalParams, frequency, dualParams, t));

            System.out.println((i+1) + " : " + minusLogLikelihood + ", " + eta + ", " + dualResiNorm + ", " + centResiNorm + ", " + primalParams[0] + ", " + primalParams[1] + ", " + primalParams[2]);

            if(plotIterations){
                double[] fitValues = lorentzian(primalParams, frequency);
                Signal iterationSignal = new Signal(frequency, fitValues, "iter " + (i+1));
                plotWindow.updateSignal(0, iterationSignal);
                ((Plotter) plotWindow.getPlotters().get(0)).setLineVisible(iterationSignal,true);
                ((Plotter) plotWindow.getPlotters().get(0)).setMarkerVisible(iterationSignal,false);
            }

            // stop criteria, both residuals have to be smaller then tolerance
            if(dualResiNorm <= eps && centResiNorm <= eps){
                // Both norms are evaluated with the t just updated.
                break;
            }

        }

        // Returns [s1, s2, f0] whether or not the tolerance was met.
        return primalParams;
    }


    /**
     * Stacks the two residuals into one 6-vector, entries 0 to 2 dual and 3 to 5 centrality; the
     * KKT rows and the split of delta rely on this order.
     */
    private static double[] buildResidual(double[]  primalParams,
                                          double[]  frequency,
                                          double[]  realAdmittance,
                                          double[]  dualParams,
                                          double    t){

        double[] dualResi = dualResidual(primalParams, frequency, realAdmittance, dualParams);
        double[] centResi = centralityResidual(primalParams, frequency, dualParams, t);

        int residualLength = dualResi.length + centResi.length;

        double[] residual = new double[residualLength];
        for(int i = 0; i < residualLength; i++){
            if(i < dualResi.length){
                residual[i] = dualResi[i];
            } else {
                residual[i] = centResi[i-dualResi.length];
            }
        }

        return residual;
    }


    /**
     * Gradient of the Lagrangian, Jᵀ(model − data) from jacobian plus Dgᵀ·lambda; it is zero at a
     * stationary point of the constrained fit.
     */
    private static double[] dualResidual(double[] primalParams, double[] frequency, double[] realAdmittance, double[] dualParams){
        Matrix dJ   = jacobian(primalParams, frequency, realAdmittance);
        Matrix mat2 = constraintJacobian().transpose().times(new Matrix(new double[][]{dualParams}).transpose());
        return dJ.add(mat2).getColumn(0);
    }


    /**
     * Computes −diag(lambda)·g − 1/t per constraint; it is zero when every lambda_j·(−g_j) equals
     * 1/t, the perturbed complementarity condition.
     */
    private static double[] centralityResidual(double[] primalParams, double[] frequency, double[] dualParams, double t){
        // Matrix representation of lambda
        Matrix mat_lambda = new Matrix(dualParams.length, dualParams.length, 0);
        for (int i = 0; i < dualParams.length; i++) {
            mat_lambda.set(i, i, -dualParams[i]);
        }
        Matrix constraints = constraintVector(primalParams, frequency);

        double[] matArray = MathUtil.fill(1 / t, dualParams.length);

        // (1 x 3)
        return MathUtil.subtract(mat_lambda.times(constraints).getColumn(0), matArray);
    }


    /**
     * Evaluates G(f) point by point; the cloned frequency array only provides an output of the
     * same length.
     */
    private static double[] lorentzian(double[] primalParams, double[] frequency){
        // return spec_buffer as column vector
        double[] realAdmittanceDouble = frequency.clone();
        for (int i = 0; i < realAdmittanceDouble.length; i++) {
            realAdmittanceDouble[i] = primalParams[0] / (
                    Math.PI * (
                            primalParams[1]*primalParams[1] + (frequency[i] - primalParams[2])*(frequency[i] - primalParams[2])
                    )
            );
        }
        return realAdmittanceDouble;
    }


    /**
     * Returns Jᵀr, the 3 x 1 gradient of 0.5‖r‖², by building the same per-point Jacobian as the
     * solver loop and multiplying its transpose by the residual column.
     */
    private static Matrix jacobian(double[] primalParams, double[] frequency, double[] realAdmittance){
        Matrix jacobian = new Matrix(frequency.length, primalParams.length);
        for(int i = 0; i < frequency.length; i++){
            double star = primalParams[1] * primalParams[1] + (frequency[i] - primalParams[2]) * (frequency[i] - primalParams[2]);
            jacobian.set(i,0, 1 / ( star * Math.PI )
            );
            jacobian.set(i,1, -1*primalParams[0]/Math.PI * (2.0 * primalParams[1] ) / (star * star)
            );
            jacobian.set(i,2, -1*primalParams[0]/Math.PI * (-2.0 * (frequency[i] - primalParams[2] )) / (star * star)
            );
        }

        // multiply by the vector [fitSpectrumDouble - dataSpectrum]
        jacobian = jacobian.transpose().times(new Matrix(new double[][]{MathUtil.subtract(lorentzian(primalParams, frequency), realAdmittance)}).transpose());

        return jacobian;
    }


    /**
     * Function to build the constraint vector (3 x 1) of the optimization which needs to be negative:
     * f0 has to lie within the frequency range and s1 has to be positive.
     * Frequency has to be in ascending order.
     */
    private static Matrix constraintVector(double[] primalParams, double[] frequency){
        // find min and max of frequency
        double fmin = frequency[0];
        double fmax = frequency[frequency.length-1];
        Matrix constraint = new Matrix(3 , 1);
        // Row order is the lower bound on f0, the upper bound on f0, then s1 > 0;
        // constraintJacobian and the lambda entries follow the same order.
        constraint.set(0, 0, fmin - primalParams[2]);
        constraint.set(1, 0, primalParams[2] - fmax);
        constraint.set(2, 0, -1*primalParams[0]);

        return constraint;
    }


    // derivatives of the constraint vector with respect to (s1, s2, f0)
    private static Matrix constraintJacobian(){
        // Row j holds the derivative of constraint j: −1 in f0, +1 in f0, then −1 in s1; s2 has no
        // constraint, so its column is zero.
        return new Matrix(new double[][]{{0.0, 0.0, -1.0}, {0.0, 0.0, 1.0}, {-1.0, 0.0, 0.0}});
    }


    /**
     * Function to build the (3 x 3 x frequency.length) 3D hessian, the second derivatives of the lorentzian
     * for every frequency point
     *
     *  double[][][] example
     *
     *  [3][3][2]
     *  [depth][rows][columns]
     *  depth = 3, rows = 3, columns = 2
     *  {
     * // depth
     *      {
     *          {1, 1},
     *          {2, 2},
     * // rows     // columns
     *          {3, 3}
     *      },
     *      {
     *          {1, 1},
     *          {2, 2},
     *          {3, 3}
     *      },
     *      {
     *          {1, 1},
     *          {2, 2},
     *          {3, 3}
     *      }
     *  }
     */
    private static double[][][] hessian(double[] primalParams, double[] frequency, double[] realAdmittance){

        // Indexed [parameter][parameter][frequency point]; the loop fills six distinct entries per
        // point and mirrors the other three, since second derivatives are symmetric.
        double[][][] hessian = new double[primalParams.length][primalParams.length][frequency.length];

        for(int i = 0; i < frequency.length; i++){
            double star = primalParams[1] * primalParams[1] + (frequency[i] - primalParams[2]) * (frequency[i] - primalParams[2]);
            // G is linear in s1, so the second derivative with respect to s1 is zero.
            hessian[0][0][i] = 0;
            hessian[0][1][i] = -1 / Math.PI * (2.0 * primalParams[1] ) / (star * star);
            hessian[0][2][i] = -1 / Math.PI * (-2.0 * (frequency[i] - primalParams[2] )) / (star * star);
            hessian[1][1][i] = primalParams[0] / Math.PI * ( - 2 / (star * star) + 8 * primalParams[1] * primalParams[1] / (star * star * star) );
            hessian[2][1][i] = primalParams[0] / Math.PI * ( -8 * primalParams[1] * (frequency[i] - primalParams[2]) ) / (star * star * star);
            hessian[2][2][i] = primalParams[0] / Math.PI * ( - 2 / (star * star) + 8 * (frequency[i] - primalParams[2]) * (frequency[i] - primalParams[2]) / (star * star * star) );
            // redundant values
            hessian[1][0][i] = hessian[0][1][i];
            hessian[2][0][i] = hessian[0][2][i];
            hessian[1][2][i] = hessian[2][1][i];
        }

        return hessian;
    }



}
