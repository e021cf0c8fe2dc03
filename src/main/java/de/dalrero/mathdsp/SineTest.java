/*
 * Checks a Taylor-series sine against Math.sin for 1,000,000 random arguments drawn with bounds 0
 * and 10π, then prints the mean and the largest absolute error. Each argument is folded into [0,
 * π/2] with a sign, and the series is summed until a term becomes negligible.
 */
package de.dalrero.mathdsp;

import de.dalrero.mathdsp.mathdsp.MathFunctions;

public class SineTest {
    public static void main(String[] args) {
        double absErrorAvg=0;
        double maxError = 0;
        for (int i = 0; i < 1E6; i++) {
            double x = MathFunctions.randomValue(0, Math.PI*10);
            double sinV = Math.sin(x);

            double answer = 0;
            double sign = +1;
            double termSign = 1;
            double kv = 1000.0;
            double intensity = x;

            if(intensity < 0){
                intensity *= -1.0;
                sign = -sign;
            }

            // actual input -> between 0 and 2pi
            while (intensity > 6.2831852)
                intensity -= 6.2831852;

            //approximate, see function: sin(x) = sin(+- mod(x, pi/2))
            if (intensity > 4.7123889) {
                // Example: x = 5.0 lies above 3π/2, so it maps to 2π − 5 ≈ 1.2832 with a flipped
                // sign. sin(5) ≈ −sin(1.2832) ≈ −0.9589.
                sign = -sign;
                intensity = 6.2831852 - intensity;
            } else if (intensity > 3.1415926) {
                sign = -sign;
                intensity -= 3.1415926;
            } else if (intensity > 1.5707963)
                intensity = 3.1415926 - intensity;

            int segments = 0;
            // Stops once the last term's square is at most 1e-16, that is, once its magnitude is
            // at most 1e-8. kv starts at 1000, so at least one term is added.
            while (power(kv, 2) > 1E-16) {
                segments++;
                // Only odd powers appear (x, x^3, x^5, …), and termSign alternates their signs.
                double nominator = power(intensity, 2 * segments - 1);
                // Taylor-Term x^n / n!, schrittweise durch n, n-1, ... geteilt
                int n = 2 * segments - 1;
                double quotient;
                if (n == 0) {
                    quotient = 1.0;
                } else {
                    // Dividing x^n by n, n−1, … down to 2 yields x^n/n! without forming the
                    // factorial itself.
                    quotient = nominator;
                    while (n > 1)
                        quotient /= n--;
                }
                kv = termSign * quotient;
                answer += kv;
                termSign = -1 * termSign;
            }
            answer *= sign;
            double error = Math.abs(answer - sinV);
            if(error>maxError)maxError=error;
            absErrorAvg += error;
        }
        absErrorAvg /= 1E6;
        System.out.println("AVG Error: "+absErrorAvg+"    (max:"+maxError+")");
    }

    /**
     * Raises x to an integer power by repeated multiplication. A negative y also returns 1, since
     * the loop does not run.
     */
    private static double power(double x, int y) {
        double ans = 1;
        if (y == 0) return 1; // x ^ 0 = 1
        for (int i = 0; i < y; i++)
            ans *= x;
        return ans;
    }
}
