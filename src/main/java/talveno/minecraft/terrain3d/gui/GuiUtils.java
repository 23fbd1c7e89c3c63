/*
 * Shared look of the Swing windows.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public final class GuiUtils {

    /**
     * Fill colour shared by every panel from createJPanel and by the TerrainController content
     * pane.
     */
    public static final Color BACKGROUND = new Color(0xE9EEF2);

    private GuiUtils() {
    }

    /**
     * The layout is handed straight to the JPanel constructor and only the background is changed.
     */
    public static JPanel createJPanel(LayoutManager layout) {
        JPanel result = new JPanel(layout);
        result.setBackground(BACKGROUND);
        return result;
    }
}
