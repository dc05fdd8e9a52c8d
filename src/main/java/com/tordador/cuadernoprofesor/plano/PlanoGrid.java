/*
 * Holds the grid shape used when students are laid out without a template seating; only the row
 * count is kept.
 */
package com.tordador.cuadernoprofesor.plano;

/**
 * Grid shapes for laying students out on a seating plan.
 */
public final class PlanoGrid {

    private PlanoGrid() {
    }

    /**
     * A grid that is filled column by column, rows seats high.
     */
    public static class Size {
        public final int rows;

        public Size(int rows) {
            this.rows = rows;
        }
    }
}
