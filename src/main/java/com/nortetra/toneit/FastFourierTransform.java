package com.nortetra.toneit;

/**
 * Computes the discrete Fourier transform (DFT) of the given complex vector, storing the result back into the vector.
 * The vector can have any length. The inverse transform does
 * <i>not</i> perform scaling, so it is not a true inverse.
 */

public final class FastFourierTransform {
    
    // Cached cos and sin tables for the radix 2 FFT function.
    static double[] cosTable;
    static double[] sinTable;
    static int tableSize = -1;
    
    /**
     * Copies the cos and sin tables for a transform of size tableSize into the
     * output arrays, recomputing the cached tables when the size changes.
     */
    static void loadTwiddles(int tableSize, double[] cosTable_out, double[] sinTable_out) {
        if (FastFourierTransform.tableSize != tableSize) {
            FastFourierTransform.tableSize = tableSize;
            cosTable = new double[tableSize / 2];
            sinTable = new double[tableSize / 2];
            for (int i = 0; i < tableSize / 2; i++) {
                cosTable[i] = Math.cos((Math.PI * 2 * i) / tableSize);
                sinTable[i] = Math.sin((Math.PI * 2 * i) / tableSize);
            }
        }
        System.arraycopy(cosTable, 0, cosTable_out, 0, cosTable.length);
        System.arraycopy(sinTable, 0, sinTable_out, 0, sinTable.length);
    }
    
    public static void transform(double[] real, double[] imag) {
        int n = real.length;
        if (n != imag.length)
            throw new IllegalArgumentException("Mismatched lengths");
        if (n == 0)
            return;
        else if ((n & (n - 1)) == 0)  // Is power of 2
            radix2Transform(real, imag);
        else  // More complicated algorithm for arbitrary sizes
            bluesteinTransform(real, imag);
    }
    
    public static void convolve(double[] x_real, double[] x_imag, double[] y_real, double[] y_imag, double[] real_out, double[] imag_out) {
        int n = x_real.length;
        if (n != x_imag.length || n != y_real.length || n != y_imag.length || n != real_out.length || n != imag_out.length)
            throw new IllegalArgumentException("Mismatched lengths");
        x_real = x_real.clone();
        x_imag = x_imag.clone();
        y_real = y_real.clone();
        y_imag = y_imag.clone();
        transform(x_real, x_imag);
        transform(y_real, y_imag);
        
        for (int i = 0; i < n; i++) {
            double temp = x_real[i] * y_real[i] - x_imag[i] * y_imag[i];
            x_imag[i] = x_imag[i] * y_real[i] + x_real[i] * y_imag[i];
            x_real[i] = temp;
        }
        inverseTransform(x_real, x_imag);
        
        for (int i = 0; i < n; i++) {  // Scaling (because this FFT implementation omits it)
            real_out[i] = x_real[i] / n;
            imag_out[i] = x_imag[i] / n;
        }
    }
    
    public static double[] createRamp(int size) {
        return createRampWithScale(size, 1.0);
    }
    
    
    public static double[] createRampWithScale(int size, double rampscaling) {
        // create a ramp vector for the fft
        double[] ramp = new double[size];
        
        // create the ramp for the real fft signal
        ramp[0] = 0.0;
        double d = size * rampscaling;
        
        for(int x = size / 2; x > 0; x--) {
            ramp[x] = x / d;
            ramp[size - x] = -x / d;
        }
        return ramp;
    }
    
    
    public static void inverseTransform(double[] real, double[] imag) {
        transform(imag, real);
    }
    
    
    public static void radix2Transform(double[] real, double[] imag) {
        int n = real.length;
        if (n != imag.length)
            throw new IllegalArgumentException("Mismatched lengths");
        int levels = 31 - Integer.numberOfLeadingZeros(n);  // Equal to floor(log2(n))
        if (1 << levels != n)
            throw new IllegalArgumentException("Length is not a power of 2");
        
        // Trigonometric tables
        double[] cosTable = new double[n / 2];
        double[] sinTable = new double[n / 2];
        loadTwiddles(n, cosTable, sinTable);
        
        // Bit-reversed addressing permutation
        for (int i = 0; i < n; i++) {
            int j = Integer.reverse(i) >>> (32 - levels);
            if (j > i) {
                double temp = real[i];
                real[i] = real[j];
                real[j] = temp;
                temp = imag[i];
                imag[i] = imag[j];
                imag[j] = temp;
            }
        }
        
        // Cooley-Tukey decimation-in-time radix-2 FFT
        for (int size = 2; size <= n; size *= 2) {
            int halfsize = size / 2;
            int tablestep = n / size;
            for (int i = 0; i < n; i += size) {
                for (int j = i, k = 0; j < i + halfsize; j++, k += tablestep) {
                    double tpre =  real[j+halfsize] * cosTable[k] + imag[j+halfsize] * sinTable[k];
                    double tpim = -real[j+halfsize] * sinTable[k] + imag[j+halfsize] * cosTable[k];
                    real[j + halfsize] = real[j] - tpre;
                    imag[j + halfsize] = imag[j] - tpim;
                    real[j] += tpre;
                    imag[j] += tpim;
                }
            }
            if (size == n)  // Prevent overflow in 'size *= 2'
                break;
        }
    }
    
    public static void bluesteinTransform(double[] real, double[] imag) {
        int n = real.length;
        if (n != imag.length)
            throw new IllegalArgumentException("Mismatched lengths");
        if (n >= 0x20000000)
            throw new IllegalArgumentException("Array too large");
        int m = Integer.highestOneBit(n) * 4;
        
        // Trigonometric tables
        double[] cosTable = new double[n];
        double[] sinTable = new double[n];
        for (int i = 0; i < n; i++) {
            int j = (int)((long)i * i % (n * 2));  // This is more accurate than j = i * i
            cosTable[i] = Math.cos(Math.PI * j / n);
            sinTable[i] = Math.sin(Math.PI * j / n);
        }
        
        // Temporary vectors and preprocessing
        double[] temp_real = new double[m];
        double[] temp_imag = new double[m];
        for (int i = 0; i < n; i++) {
            temp_real[i] = real[i] * cosTable[i] + imag[i] * sinTable[i];
            temp_imag[i] = -real[i] * sinTable[i] + imag[i] * cosTable[i];
        }
        double[] b_real = new double[m];
        double[] b_imag = new double[m];
        b_real[0] = cosTable[0];
        b_imag[0] = sinTable[0];
        for (int i = 1; i < n; b_real[m - i] = b_real[i] = cosTable[i], b_imag[m - i] = b_imag[i] = sinTable[i], i++)
            ;
        double[] convolve_real = new double[m];
        double[] convolve_imag = new double[m];
        
        convolve(temp_real, temp_imag, b_real, b_imag, convolve_real, convolve_imag);
        
        // Postprocessing
        for (int i = 0; i < n; i++) {
            real[i] = convolve_real[i] * cosTable[i] + convolve_imag[i] * sinTable[i];
            imag[i] = convolve_real[i] * -sinTable[i] + convolve_imag[i] * cosTable[i];
        }
    }
    
}
