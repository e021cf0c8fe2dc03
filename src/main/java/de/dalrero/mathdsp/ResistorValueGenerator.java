/*
 * Enumerates resistor networks of up to maxElements parts built from the singleValues list, joined
 * pairwise in series and in parallel. Each network whose real value lies in [min, max] is written
 * to a tab-separated file. Each level builds on earlier ones: pairs come from the base list,
 * threes from base with pairs, and so on up to six, and each new level is appended to results.
 * Equal values reached through different combinations or orders are all kept, so the output can
 * list one value several times.
 */
package de.dalrero.mathdsp;

import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ResistorValueGenerator {
    
    private static String outputDirectory = MathDspUtils.desktopDir;

    public static void main(String[] args) {
        double[] singleValues = new double[]{100,100000,3300,10000,10000000,1000000,24,56000};
        String outputFileName = outputDirectory+"resitors.txt";
        double min = 500;
        double max = 700;
        int maxElements = 3;
        // These checks only print and execution goes on. Each level below tests maxElements != k,
        // so a value of 0 or above 6 builds all six levels.
        if(maxElements<=0)System.err.println("maxElements must be >0");
        if(maxElements>6)System.err.println("maximumNumber of Elemetns is SIX - no larger combinations are calculated!");
        
        Impedance[] base = new Impedance[singleValues.length];
        for (int i = 0; i < base.length; i++) {
            base[i] = new Impedance(Impedance.ImpedanceType.OHMIC,singleValues[i]);
        }
       
        // Level one is just the base list.
        Impedance[] results = base.clone();
        if(maxElements!=1){
            
            //Kombinationen der früheren je 1 angefügt - doppelt sooviele ohm wie values, weil series + parallel
            Impedance[] twoElementLookupList = new Impedance[(factorial(singleValues.length+2-1)/(factorial(2)*factorial((singleValues.length-1))))<<1];
            int counter=0;
            // The while loop makes two passes over the 36 pairs with i <= j. The first pass fills
            // indexes 0 to 35 in series and the second fills 36 to 71 in parallel; for example,
            // 100 with 100 gives 200, then 50.
            while(counter<twoElementLookupList.length){//hälfte serie hälfte parallel
                int start=0;
                   for (int i = 0; i < base.length; i++) {
                    for (int j = start; j < base.length; j++) {
                        // series and parallel are applied to a copy, so the base entries stay
                        // single resistors for later combinations.
                        twoElementLookupList[counter] = base[i].copy();
                        if(counter<twoElementLookupList.length/2)twoElementLookupList[counter].series(base[j]);
                        else twoElementLookupList[counter].parallel(base[j]);
                        counter++;
                    }
                    start++;
                }
            }
            results = Impedance.concat(results, twoElementLookupList);
            if(maxElements!=2){
                //Kombinationen aus 1er und 2er
                Impedance[] threeElementLookupList = combineLists(base, twoElementLookupList);
                results = Impedance.concat(results, threeElementLookupList);
                if(maxElements!=3){
                    //Kombinationen aus 2er und 2er
                    Impedance[] fourElementLookupList = combineLists(twoElementLookupList, twoElementLookupList);
                    results = Impedance.concat(results, fourElementLookupList);
                    if(maxElements!=4){
                        //Kombinationen aus 3er und 2er sowie 4er und 1er
                        Impedance[] fiveElementLookupList = Impedance.concat(combineLists(threeElementLookupList, twoElementLookupList), combineLists(fourElementLookupList, base));
                        results = Impedance.concat(results, fiveElementLookupList);
                        if(maxElements!=5){
                            //Kombinationen aus 3er und 3er, 4er und 2er sowie 5er und 1er
                            Impedance[] sixElementLookupList = Impedance.concat(Impedance.concat(combineLists(threeElementLookupList, threeElementLookupList), combineLists(fourElementLookupList, twoElementLookupList)), combineLists(fiveElementLookupList, base));
                            results = Impedance.concat(results, sixElementLookupList);
                        }
                    }
                }
            }
        }
        
        try {
            BufferedWriter w;
            (w = new BufferedWriter(new FileWriter(new File(outputFileName)))).write("R\tvalue\n");
            int c=0;
            for (int i = 0; i < results.length; i++) {
                boolean cond = false;
                // Both bounds are inclusive, so a network of exactly 500 or 700 is written.
                if(results[i].evaluate(1).getReal()>=min && results[i].evaluate(1).getReal()<=max)cond=true;
                if(cond){
                    w.write(results[i]+"\t"+MathDspUtils.roundToDigits(results[i].evaluate(1).getReal(),2)+"\n");
                    c++;
                }
            }
            System.out.println(c+" matching combinations found");
            w.flush();
            w.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\
    private static int factorial(int n){
        int fact = 1; // this  will be the result
        for (int i = 1; i <= n; i++) {
            fact *= i;
        }
        return fact;
    }
//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\
    private static Impedance[] combineLists(Impedance[] v1, Impedance[] v2){
        // The size is doubled so the first half holds series joins and the second half parallel
        // joins. An empty input gives an empty list and the loop is skipped.
        Impedance[] list = new Impedance[(v1.length*v2.length)<<1];
        int counter=0;
        // Each pass over all i, j pairs adds v1.length × v2.length entries, exactly half the list,
        // so the loop runs twice. Both orders are kept when v1 and v2 are the same list.
        while(counter<list.length){//hälfte serie hälfte parallel
            for (int i = 0; i < v1.length; i++) {
                for (int j = 0; j < v2.length; j++) {
                    list[counter] = v1[i].copy();
                    if(counter<list.length/2)list[counter].series(v2[j]);
                    else list[counter].parallel(v2[j]);
                    counter++;
                }
            }
        }
        return list;
    }
}
