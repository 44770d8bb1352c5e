/*
 * Tests of Fitting: perspective dolly stops where the near face fills the margin; orbit axes follow
 * yaw and pitch.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FittingTest {

    private static final double[][] CUBE = new double[8][];

    static {
        for (int c = 0; c < 8; c++) {
            CUBE[c] = new double[] {(c & 1) == 0 ? -1 : 1, (c & 2) == 0 ? -1 : 1, (c & 4) == 0 ? -1 : 1};
        }
    }

    @Test
    void perspectiveDollyStopsWhereTheNearFaceFillsTheMargin() {
        // Eye on +z at yaw 0: the near face's corners sit 1 block off axis at depth r - 1, and a
        // 90° field on 100 px puts them at 50 / (r - 1) px, which must come down to 92% of 50.
        double radius = Fitting.fittingRadius(CUBE, new double[3], 0, 0, 100, 100, Fitting.focal(90));
        assertEquals(1 + 1 / Fitting.FILL, radius, 1e-9);
    }

    @Test
    void orbitAxesFollowYawAndPitch() {
        OrbitView south = new OrbitView(0, 0, 2);
        assertArrayEquals(new double[] {0, 0, 2}, south.eye, 1e-12);
        assertArrayEquals(new double[] {1, 0, 0}, south.right, 1e-12);
        assertArrayEquals(new double[] {0, 0, -1}, south.forward, 1e-12);
        assertArrayEquals(new double[] {2, 0, 0}, new OrbitView(90, 0, 2).eye, 1e-12);
        assertArrayEquals(new double[] {0, 2, 0}, new OrbitView(0, 90, 2).eye, 1e-12);
        // Right of the target shows right of centre; behind the eye does not show.
        assertEquals(0.5, south.project(1, 0, 0)[0], 1e-12);
        assertNull(south.project(0, 0, 3));
    }
}
