/*
 * Stand-in for the Blocks library's TypeRegistry (com.rvandoosselaer.blocks), which no package
 * registry serves: block type names mapped to their materials. Concurrent, since chunks are built
 * on a worker thread while the render thread may register other materials.
 */
package com.rvandoosselaer.blocks;

import com.jme3.material.Material;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypeRegistry {

    public static final String GROUND = "ground";
    public static final String ROCK = "rock";
    public static final String VEGETATION = "vegetation";

    private final Map<String, Material> materials = new ConcurrentHashMap<>();

    public Collection<String> getAll() {
        return materials.keySet();
    }

    public Material get(String type) {
        return materials.get(type);
    }

    public void register(String type, Material material) {
        materials.put(type, material);
    }
}
