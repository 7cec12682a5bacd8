package dev.galrator.floatnote;

import java.util.Set;

/**
 * Sitios estables para las burbujas separadas: filas de tres columnas
 * alrededor del destino base, alternando por encima y por debajo de la
 * primera fila. Cada nueva ventana ocupa el primer hueco libre.
 */
final class WindowLayout {
    record Offset(double side, double up) {}

    /** Primer índice de slot libre entre las ventanas activas. */
    static int firstFree(Set<Integer> used) {
        int slot = 0;
        while (used.contains(slot)) {
            slot++;
        }
        return slot;
    }

    /**
     * Desplazamiento de un slot respecto al destino base.
     * Cada fila tiene tres columnas (izquierda, centro, derecha); las filas
     * siguientes se alternan por encima y por debajo de la primera.
     */
    static Offset at(int slot, double width, double height, double verticalOffset) {
        // Columns run -1, 0 and 1, so slots 1, 4 and 7 stay centred on the base target.
        int column = slot % 3 - 1;
        int row = slot / 3;

        int rowDistance = row == 0 ? 0 : ((row + 1) / 2);
        // Rows 1, 2, 3 and 4 get offsets +1, -1, +2 and -2, so slot 7 (row 2) sits one row below
        // the first row.
        int rowOffset = row == 0 ? 0 : (row % 2 == 1 ? rowDistance : -rowDistance);

        double side = column * width * 1.10;
        double up = verticalOffset + rowOffset * height * 1.32;
        return new Offset(side, up);
    }
}
