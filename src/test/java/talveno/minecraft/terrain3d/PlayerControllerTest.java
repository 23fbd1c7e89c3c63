/*
 * Runs Terrain3D headless on a flat 16 x 16 grid and presses Enter in the first frame where
 * PlayerController is attached and initialized. It checks that the press throws nothing and that
 * the controller ends up enabled. A state attached by the test makes the press on the render
 * thread and hands any RuntimeException back through a CompletableFuture, which the test thread
 * waits on.
 */
package talveno.minecraft.terrain3d;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.app.state.AbstractAppState;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerControllerTest {

    @Test
    void enterPressedBeforeTheCharacterIsMadeIsIgnored(@TempDir Path folder) throws Exception {
        File grid = Files.writeString(folder.resolve("flat.asc"), "ncols 16\nnrows 16\nxllcorner 500000\n"
                + "yllcorner 6600000\ncellsize 2\n" + "10 ".repeat(16 * 16)).toFile();
        // destroy would end the test run
        Terrain3D app = new Terrain3D(Terrain3D.loadWorld(grid, "32633", ""), new TerrainConfig()) {
            @Override
            public void destroy() {
            }
        };
        // Completed with null when the press succeeds, or with the exception it threw. The isDone
        // check limits the press to a single frame.
        CompletableFuture<Throwable> pressed = new CompletableFuture<>();
        // Updated after the states attached before it have been initialized, and before
        // simpleUpdate, so it sees the player's state in the frame between the two.
        app.getStateManager().attach(new AbstractAppState() {
            @Override
            public void update(float tpf) {
                PlayerController player = app.getStateManager().getState(PlayerController.class);
                if (player != null && player.isInitialized() && !pressed.isDone()) {
                    try {
                        player.onAction("Enter", true, tpf);
                        pressed.complete(null);
                    } catch (RuntimeException e) {
                        pressed.complete(e);
                    }
                }
            }
        });
        AppSettings settings = new AppSettings(true);
        // The frame rate is fixed at 60, and no audio renderer is set for the headless run.
        settings.setFrameRate(60);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.start(JmeContext.Type.Headless);
        try {
            // Waits up to 30 s for the press. If it times out, get throws and the test fails.
            assertNull(pressed.get(30, TimeUnit.SECONDS));
            PlayerController player = app.getStateManager().getState(PlayerController.class);
            // The controller may only become enabled in a later frame, so this polls for up to 100
            // x 50 ms = 5 s.
            for (int i = 0; i < 100 && !player.isEnabled(); i++) {
                Thread.sleep(50);
            }
            assertTrue(player.isEnabled());
        } finally {
            // stop(true) waits for the application to shut down before the test returns, even when
            // an assertion has failed.
            app.stop(true);
        }
    }
}
