/*
 * Derives impedance, current and gain spectra from up to fifteen selected frequency spectra and
 * plots their magnitudes and phases in one window. Each selected tree node's spectrum is placed in
 * a slot chosen by the digits in its name. Fixed ohmic gain spectra then scale, subtract and
 * divide those slots into nine derived spectra. Each derived spectrum becomes a magnitude and a
 * phase signal against the frequencies of the first derived spectrum. Magnitudes go to the
 * window's first plotter and phases to a second one.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.plotter.PlotWindow;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

final class ShuntSpectraAnalysisThread extends Thread {


    /**
     * The parent runner is accepted but not kept; only the thread name is passed on.
     */
    ShuntSpectraAnalysisThread(DeviceTester.AnalysisRunner parent, String name) {
        super(name);
    }

    public final void run() {

    	//Get selected FrequencySpectrums
    	DefaultMutableTreeNode[] selNodes = DeviceTester.controller.getMainWindow().getDeviceView().getData().selectedNodes();
    	// Only a null selection is rejected here; an empty selection falls through and is
    	// rejected once specs[0] is found missing.
    	if (selNodes == null) {
    		JOptionPane.showMessageDialog(DeviceTester.controller.getMainWindow().getDeviceView(), "No Data selected.", "Error", JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	// Slots 0 to 14 hold spectra 1 to 15, so a name must carry a number from 1 to 15.
    	FrequencySpectrum[] specs = new FrequencySpectrum[15];
    	for (int i = 0; i < selNodes.length; i++) {
			// The slot number comes from the name's character at position 7, taken as a digit.
			int index = Integer.valueOf(""+((FrequencySpectrum)selNodes[i].getUserObject()).getName().charAt(7));
			try{
				// A digit at position 8 makes the number two-digit: a name with '1' at 7 and '2'
				// at 8 gives 1*10+2 = 12 and lands in slots[11]. If position 8 is not a digit, or
				// the name is shorter than nine characters, the exception is swallowed and the
				// single digit stays.
				int suffix = Integer.valueOf(""+((FrequencySpectrum)selNodes[i].getUserObject()).getName().charAt(8));
				index = index*10 + suffix;
			}catch(Exception e){
				
			}
			
    		specs[index-1] = (FrequencySpectrum) selNodes[i].getUserObject();
		}
    	// Only spectrum 1 is checked here; the formulas below also read spectra 6, 7, 8, 9 and 15.
    	if (specs[0] == null) {
    		JOptionPane.showMessageDialog(DeviceTester.controller.getMainWindow().getDeviceView(), "Spectrum 1 not selected.", "Error", JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	FrequencySpectrum specsProcessed[] = new FrequencySpectrum[13];
    	
    	// Each gain spectrum is a constant ohmic value (2.0, 1.14 or 20.0) spread over spectrum
    	// 1's frequencies, so it can be combined point by point with the measured spectra.
    	FrequencySpectrum gain2 = new FrequencySpectrum(Impedance.ohmic(2.0),specs[0].getFrequencies());
    	FrequencySpectrum gainI = new FrequencySpectrum(Impedance.ohmic(1.14),specs[0].getFrequencies());
    	FrequencySpectrum gain20 = new FrequencySpectrum(Impedance.ohmic(20.0),specs[0].getFrequencies());
    	
    	// VR1 = 2*(spectrum 1 - spectrum 7), formed as the difference of the two scaled spectra.
    	specsProcessed[0] = gain2.multiply(specs[0]).subtract(gain2.multiply(specs[6])); //VR1
    	// Each shunt current is 1.14 divided by the measured spectrum (spectrum 8 external,
    	// spectrum 9 internal).
    	specsProcessed[2] = gainI.divide(specs[7]); //I_ShuntExt
    	specsProcessed[3] = gainI.divide(specs[8]); //I_ShuntInt
    	// The DC current is the internal shunt current minus the external one.
    	specsProcessed[4] = gainI.divide(specs[8]).subtract(gainI.divide(specs[7])); //I_Dc
    	specsProcessed[5] = gain20.multiply(specs[5]); //Cout
    	// Each Z1 is VR1 divided by one of the three currents, so all three reuse slot 0 as the
    	// numerator.
    	specsProcessed[6] = FrequencySpectrum.divide(specsProcessed[0],specsProcessed[2]); //Z1_ShuntExt
    	specsProcessed[7] = FrequencySpectrum.divide(specsProcessed[0],specsProcessed[3]); //Z1_ShuntInt
    	specsProcessed[8] = FrequencySpectrum.divide(specsProcessed[0],specsProcessed[4]); //Z1_DC
    	// Total gain = spectrum 15 / (20 * spectrum 6); slots 1, 9, 10 and 11 stay empty.
    	specsProcessed[12] = specs[14].divide(specsProcessed[5]); //total gain
    	
    	// Every signal, magnitude or phase, uses the frequency axis of slot 0 as its x values.
    	Signal SigVR1 = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[0].getAbsoluteValues());
    	Signal SigIShuntExt = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[2].getAbsoluteValues());
    	Signal SigIShuntInt = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[3].getAbsoluteValues());
    	Signal SigIDc = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[4].getAbsoluteValues());
    	Signal SigCout = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[5].getAbsoluteValues());
    	Signal SigZ1ShuntExt = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[6].getAbsoluteValues());
    	Signal SigZ1ShuntInt = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[7].getAbsoluteValues());
    	Signal SigZ1Dc = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[8].getAbsoluteValues());
    	Signal SigTotalGain = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[12].getAbsoluteValues());
    	
    	Signal SigVR1_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[0].getPhases());
    	Signal SigIShuntExt_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[2].getPhases());
    	Signal SigIShuntInt_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[3].getPhases());
    	Signal SigIDc_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[4].getPhases());
    	Signal SigCout_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[5].getPhases());
    	Signal SigZ1ShuntExt_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[6].getPhases());
    	Signal SigZ1ShuntInt_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[7].getPhases());
    	Signal SigZ1Dc_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[8].getPhases());
    	Signal SigTotalGain_phase = new Signal(specsProcessed[0].getFrequencies(),specsProcessed[12].getPhases());
    	
    	SigVR1.setName("V R1");
    	SigIShuntExt.setName("I ShuntExt");
    	SigIShuntInt.setName("I ShuntInt");
    	SigIDc.setName("I Dc");
    	SigCout.setName("Cout");
    	SigZ1ShuntExt.setName("Z1 ShuntExt");
    	SigZ1ShuntInt.setName("Z1 ShuntInt");
    	SigZ1Dc.setName("Z1 Dc");
    	SigTotalGain.setName("total Gain");
    	
    	SigVR1_phase.setName("V R1");
    	SigIShuntExt_phase.setName("I ShuntExt");
    	SigIShuntInt_phase.setName("I ShuntInt");
    	SigIDc_phase.setName("I Dc");
    	SigCout_phase.setName("Cout");
    	SigZ1ShuntExt_phase.setName("Z1 ShuntExt");
    	SigZ1ShuntInt_phase.setName("Z1 ShuntInt");
    	SigZ1Dc_phase.setName("Z1 Dc");
    	SigTotalGain_phase.setName("totalGain");

    	PlotWindow asis = new PlotWindow();
    	asis.setTitle("AsisAnalysis");
    	asis.updateSignal(0, SigVR1);
    	asis.updateSignal(0, SigIShuntExt);
    	asis.updateSignal(0, SigIShuntInt);
    	asis.updateSignal(0, SigIDc);
    	asis.updateSignal(0, SigCout);
    	asis.updateSignal(0, SigZ1ShuntExt);
    	asis.updateSignal(0, SigZ1ShuntInt);
    	asis.updateSignal(0, SigZ1Dc);
    	asis.updateSignal(0, SigTotalGain);
    	
    	// The phase signals go to plotter index 1, which is added here before they are placed.
    	asis.addEmptyPlotter();
    	asis.updateSignal(1, SigVR1_phase);
    	asis.updateSignal(1, SigIShuntExt_phase);
    	asis.updateSignal(1, SigIShuntInt_phase);
    	asis.updateSignal(1, SigIDc_phase);
    	asis.updateSignal(1, SigCout_phase);
    	asis.updateSignal(1, SigZ1ShuntExt_phase);
    	asis.updateSignal(1, SigZ1ShuntInt_phase);
    	asis.updateSignal(1, SigZ1Dc_phase);
    	asis.updateSignal(1, SigTotalGain_phase);
    	asis.showWindow();
    	
    }

}
