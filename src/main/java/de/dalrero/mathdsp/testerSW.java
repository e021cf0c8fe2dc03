/*
 * Samples a sine wave into a 3000-point Signal and runs SineFit's sample-count sweep on it. It
 * then fits four 2000-sample windows whose start and end arguments shift by 200 and prints element
 * [1] of each fit. The windows are fitted again after the later three take the first window's x
 * values, and all four are plotted together.
 */
package de.dalrero.mathdsp;

import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mathdsp.models.SineWave;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;

public class testerSW {
    public static void main(String[] args) {
        // The same 1.00023 is passed to the wave, the sweep and every fit below.
        SineWave sin1 = new SineWave(1.0,1.00023);
        System.out.println(sin1);
        Signal testSig = new Signal(3000, 0.0009090909090909091);
        testSig.setYData(sin1.sample(testSig.getX()));
        SineFit.sweepSampleCounts(10, 500, testSig, 1.00023,true,true,true,true);

        Signal subTestSig1 = testSig.subSignal(0, 2000);
        Signal subTestSig2 = testSig.subSignal(200, 2200);
        Signal subTestSig3 = testSig.subSignal(400, 2400);
        Signal subTestSig4 = testSig.subSignal(600, 2600);
        System.out.println(SineFit.linearFit(subTestSig1.getX(),subTestSig1.getY(),1.00023)[1]);
        System.out.println(SineFit.linearFit(subTestSig2.getX(),subTestSig2.getY(),1.00023)[1]);
        System.out.println(SineFit.linearFit(subTestSig3.getX(),subTestSig3.getY(),1.00023)[1]);
        System.out.println(SineFit.linearFit(subTestSig4.getX(),subTestSig4.getY(),1.00023)[1]);
        // From here the three later windows keep their own y samples but share the first window's
        // x values. The prints below differ from those above only in that x origin.
        subTestSig2.setXData(subTestSig1.getX());
        subTestSig3.setXData(subTestSig1.getX());
        subTestSig4.setXData(subTestSig1.getX());
        System.out.println(SineFit.linearFit(subTestSig2.getX(),subTestSig2.getY(),1.00023)[1]);
        System.out.println(SineFit.linearFit(subTestSig3.getX(),subTestSig3.getY(),1.00023)[1]);
        System.out.println(SineFit.linearFit(subTestSig4.getX(),subTestSig4.getY(),1.00023)[1]);

        PlotWindow pw;
        (pw = new PlotWindow(subTestSig1)).updateSignal(0, subTestSig2);
        pw.updateSignal(0, subTestSig3);
        pw.updateSignal(0, subTestSig4);
        pw.showWindow();
        pw.setDebug(true);
    }
}
