/*
 * Switches block terrain between its unshaded materials and lighting equivalents built once in the
 * constructor. Only registry types whose material uses the unshaded definition get a pair.
 * setShaded registers the current set in the shared type registry and swaps materials on
 * geometries under the given roots. chunkAttached applies the current choice to chunks that appear
 * later. Geometries are matched by name as the type key, and a material is replaced only if it is
 * the exact instance from the other set.
 */
package talveno.minecraft.core;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParam;
import com.jme3.material.MatParamTexture;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.TypeRegistry;
import com.simsilica.mathd.Vec3i;

import java.util.HashMap;
import java.util.Map;

import talveno.minecraft.blocks.NewTerrainPager;

/**
 * Handler class for toggling shading on/off for a terrain that uses unshaded materials.
 * This class also provides automatic material replacement for terrain loaded after a {@link #setShaded(boolean, Spatial...)}
 * call by acting as a {@link NewTerrainPager.ChunkListener}.
 */
public class TerrainShading implements NewTerrainPager.ChunkListener {

    public static final String UNSHADED_MATERIAL_DEFINITION = "Common/MatDefs/Misc/Unshaded.j3md";
    public static final String LIGHTING_MATERIAL_DEFINITION = "Common/MatDefs/Light/Lighting.j3md";

    private final Map<String, Material> unshadedMaterials = new HashMap<>();
    /**
     * Keyed by the same type names as unshadedMaterials and filled in the same constructor loop.
     */
    private final Map<String, Material> shadedMaterials = new HashMap<>();

    /**
     * Starts false, so the unshaded set counts as current until setShaded(true).
     */
    private boolean shaded;

    public TerrainShading(AssetManager assetManager) {
        TypeRegistry registry = BlocksConfig.getInstance().getTypeRegistry();
        for (String type : registry.getAll()) {
            Material material = registry.get(type);
            if (material != null && UNSHADED_MATERIAL_DEFINITION.equals(material.getMaterialDef().getAssetName())) {
                unshadedMaterials.put(type, material);
                shadedMaterials.put(type, createShadedMaterial(assetManager, material));
            }
        }
    }

    public boolean isShaded() {
        return shaded;
    }

    /**
     * Registers the shaded or unshaded materials in the type registry and swaps the materials
     * of all geometries below the given roots.
     */
    public void setShaded(boolean shaded, Spatial... roots) {
        // Repeating the current state returns early, so neither the registry nor the scene is
        // touched.
        if (shaded == this.shaded) {
            return;
        }
        this.shaded = shaded;
        TypeRegistry registry = BlocksConfig.getInstance().getTypeRegistry();
        // Registering the current set lets chunks built after this call get the chosen materials
        // from the registry.
        getCurrentMaterials().forEach(registry::register);
        for (Spatial root : roots) {
            root.depthFirstTraversal(spatial -> {
                if (spatial instanceof Geometry) {
                    updateMaterial((Geometry) spatial);
                }
            });
        }
    }

    @Override
    public void chunkAttached(Vec3i page, Chunk chunk) {
        // Only direct children of the chunk node are checked, not deeper descendants.
        Node node = chunk.getNode();
        if (node == null) {
            return;
        }
        for (Spatial child : node.getChildren()) {
            if (child instanceof Geometry) {
                updateMaterial((Geometry) child);
            }
        }
    }

    @Override
    public void chunkDetached(Vec3i page, Chunk chunk) {
    }

    private Map<String, Material> getCurrentMaterials() {
        return shaded ? shadedMaterials : unshadedMaterials;
    }

    private void updateMaterial(Geometry geometry) {
        String type = geometry.getName();
        // The set being switched away from; only geometries still using its instance are changed.
        Map<String, Material> previous = shaded ? unshadedMaterials : shadedMaterials;
        Material material = geometry.getMaterial();
        // Identity check, so geometries with materials that are not from the paired sets keep
        // their own material.
        if (material != null && material == previous.get(type)) {
            geometry.setMaterial(getCurrentMaterials().get(type));
        }
    }
 
    // Creates a lighting material that carries over the relevant parameters of the unshaded one.
    static Material createShadedMaterial(AssetManager assetManager, Material unshaded) {
        Material result = new Material(assetManager, LIGHTING_MATERIAL_DEFINITION);
        result.setName(unshaded.getName());
        MatParamTexture colorMap = unshaded.getTextureParam("ColorMap");
        if (colorMap != null) {
            // The unshaded ColorMap becomes the lighting DiffuseMap.
            result.setTexture("DiffuseMap", colorMap.getTextureValue());
        }
        MatParam color = unshaded.getParam("Color");
        if (color != null) {
            // A flat Color is used for both ambient and diffuse, which requires UseMaterialColors
            // for the lighting shader to read them.
            result.setBoolean("UseMaterialColors", true);
            result.setColor("Ambient", (ColorRGBA) color.getValue());
            result.setColor("Diffuse", (ColorRGBA) color.getValue());
        }
        MatParam vertexColor = unshaded.getParam("VertexColor");
        if (vertexColor != null && Boolean.TRUE.equals(vertexColor.getValue())) {
            result.setBoolean("UseVertexColor", true);
        }
        MatParam alphaDiscard = unshaded.getParam("AlphaDiscardThreshold");
        if (alphaDiscard != null) {
            result.setFloat("AlphaDiscardThreshold", (Float) alphaDiscard.getValue());
        }
        // Per-vertex lighting is always on for these materials.
        result.setBoolean("VertexLighting", true);
        // Blend, cull and similar render state is copied so transparency behaves as in the
        // unshaded material.
        result.getAdditionalRenderState().set(unshaded.getAdditionalRenderState());
        return result;
    }

}
