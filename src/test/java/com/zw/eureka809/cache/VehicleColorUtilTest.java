/*
 * Checks the per-protocol-type colour table that converts between protocol colours and platform
 * colours. initColor loads it from a fixed disk path when that file exists and from a classpath
 * copy otherwise. Both tests are skipped if the disk file already exists, so an existing table is
 * never overwritten or deleted.
 */
package com.zw.eureka809.cache;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class VehicleColorUtilTest {
    static final Path FILE = Path.of("/home/template/vehicle_colors.json");

    @Test
    void classpathTableConvertsBothWaysAndPassesUnmappedColoursThrough() {
        assumeFalse(Files.exists(FILE));
        VehicleColorUtil.initColor();
        assertEquals(1, VehicleColorUtil.t809ColorToPlatColor(4, 2));
        assertEquals(2, VehicleColorUtil.platColorToT809Color(4, 1));
        // Colour 7 has no entry for type 4, so it passes through unchanged in both directions.
        assertEquals(7, VehicleColorUtil.t809ColorToPlatColor(4, 7));
        assertEquals(7, VehicleColorUtil.platColorToT809Color(4, 7));
    }

    @Test
    void diskFileTakesPrecedenceOverClasspathCopy() throws Exception {
        assumeFalse(Files.exists(FILE));
        boolean madeDir = !Files.exists(FILE.getParent());
        try {
            Files.createDirectories(FILE.getParent());
            // For type 4 the single pair "2_6" maps protocol colour 2 to platform colour 6.
            Files.writeString(FILE, "{\"4\":[\"2_6\"]}");
            VehicleColorUtil.initColor();
            assertEquals(6, VehicleColorUtil.t809ColorToPlatColor(4, 2));
            assertEquals(2, VehicleColorUtil.platColorToT809Color(4, 6));
            // Type 1001 has no entry in the disk file, so colour 2 passes through unchanged. This
            // shows the disk table replaced the classpath one instead of being merged into it.
            assertEquals(2, VehicleColorUtil.t809ColorToPlatColor(1001, 2), "classpath table replaced");
        } finally {
            Files.deleteIfExists(FILE);
            if (madeDir) {
                Files.deleteIfExists(FILE.getParent());
            }
            // Reloading after the file is deleted puts the classpath table back for later tests.
            // The final assertion confirms it.
            VehicleColorUtil.initColor();
        }
        assertEquals(1, VehicleColorUtil.t809ColorToPlatColor(4, 2));
    }
}
