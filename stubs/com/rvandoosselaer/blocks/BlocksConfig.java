/*
 * Stand-in for the Blocks library's BlocksConfig (com.rvandoosselaer.blocks), which no package
 * registry serves. It holds only what the project calls: the chunk size, the physics page grid,
 * the block scale and a type registry set up with one unshaded colour material per block type.
 */
package com.rvandoosselaer.blocks;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.simsilica.mathd.Vec3i;

public class BlocksConfig {

    private static BlocksConfig instance;

    private final Vec3i chunkSize = new Vec3i(16, 16, 16);
    private final Vec3i physicsGrid = new Vec3i(3, 3, 3);
    private final float blockScale = 1f;
    private final TypeRegistry typeRegistry = new TypeRegistry();

    /**
     * Sets up the shared instance with an unshaded material for each block type.
     */
    public static void initialize(AssetManager assetManager) {
        BlocksConfig config = new BlocksConfig();
        config.register(assetManager, TypeRegistry.GROUND, new ColorRGBA(0.38f, 0.62f, 0.25f, 1f));
        config.register(assetManager, TypeRegistry.ROCK, new ColorRGBA(0.55f, 0.5f, 0.45f, 1f));
        config.register(assetManager, TypeRegistry.VEGETATION, new ColorRGBA(0.12f, 0.38f, 0.12f, 1f));
        instance = config;
    }

    public static BlocksConfig getInstance() {
        return instance;
    }

    private void register(AssetManager assetManager, String type, ColorRGBA color) {
        Material material = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setName(type);
        material.setColor("Color", color);
        // faces carry a brightness in their vertex colour, so relief shows without lighting
        material.setBoolean("VertexColor", true);
        typeRegistry.register(type, material);
    }

    public Vec3i getChunkSize() {
        return chunkSize;
    }

    public Vec3i getPhysicsGrid() {
        return physicsGrid;
    }

    public float getBlockScale() {
        return blockScale;
    }

    public TypeRegistry getTypeRegistry() {
        return typeRegistry;
    }
}
