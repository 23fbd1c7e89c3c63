/*
 * Checks that ArcAsciiFile reads an Arc ASCII grid that has a centre-based header, a NODATA marker
 * and rows stored from the top. It also checks that each kind of broken file raises an IOException
 * whose message starts with the file name and names the problem.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArcAsciiFileTest {

    @TempDir
    Path folder;

    private File write(String name, String text) throws IOException {
        return Files.writeString(folder.resolve(name), text).toFile();
    }

    @Test
    void readsCentreHeaderNoDataAndTopRowFirst() throws IOException {
        ArcAsciiFile grid = new ArcAsciiFile(write("a.asc",
                "ncols 3\nnrows 2\nxllcenter 101\nyllcenter 201\ncellsize 2\nNODATA_value -9999\n"
                        + "1 2 -9999\n4 5.5 3\n"));
        // Centre coordinates become corner ones by taking off half a cell: 101 - 2 / 2 = 100 and
        // 201 - 1 = 200.
        assertEquals(100f, grid.getXllcorner());
        assertEquals(200f, grid.getYllcorner());
        // getHeight takes the column, then the row, with row 0 being the first row in the file, so
        // (1, 0) is the 2 of "1 2 -9999".
        assertEquals(2f, grid.getHeight(1, 0));
        // The NODATA value -9999 comes back as NaN rather than as a height.
        assertTrue(Float.isNaN(grid.getHeight(2, 0)));
        assertEquals(5.5f, grid.getHeight(1, 1));
        assertEquals(5.5f, grid.getMaxElevation());
    }

    @Test
    void malformedFilesNameTheFileAndTheProblem() throws IOException {
        String header = "ncols 2\nnrows 2\nxllcorner 0\nyllcorner 0\ncellsize 1\n";
        String[][] cases = {
                {"", "empty"},
                {header + "1 2 3\n", "expected 2 x 2 = 4 heights but found 3"},
                {header + "1 2 x 4\n", "'x' is not a number"},
                {"ncols 2\nnrows 2\nxllcorner 0\ncellsize 1\n1 2 3 4", "no yllcorner"},
                {header.replace("cellsize 1", "cellsize 0") + "1 2 3 4", "cellsize must be a whole number above 0"},
        };
        // Every case writes the same file name, so each one overwrites the one before it.
        for (String[] c : cases) {
            File file = write("broken.asc", c[0]);
            String message = assertThrows(IOException.class, () -> new ArcAsciiFile(file)).getMessage();
            // Both the file-name prefix and the case's expected fragment must appear, and the full
            // message is shown if they do not.
            assertTrue(message.startsWith("broken.asc: ") && message.contains(c[1]), message);
        }
    }
}
