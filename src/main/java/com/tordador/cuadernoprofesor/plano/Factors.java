/*
 * For each i from 2 up to the square root of n, adds the pair (i, n/i rounded up), so 10 gives
 * (2,5) and (3,4), and any n below 4 gives an empty list.
 */
package com.tordador.cuadernoprofesor.plano;

import java.util.ArrayList;
import java.util.List;

public abstract class Factors {
    public static class FactorPair {
        public int first;
        public int second;

        public FactorPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    public static List factorPairs(int n) {
        List pairs = new ArrayList<FactorPair>();

        for (int i = 2; i <= Math.sqrt(n); i++) {
            pairs.add(new FactorPair(i, (int) Math.ceil((double) n / i)));
        }
        return pairs;
    }
}
