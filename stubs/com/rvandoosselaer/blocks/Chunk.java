/*
 * Stand-in for the Blocks library's Chunk (com.rvandoosselaer.blocks), which no package registry
 * serves. A cube of chunk-size blocks, each a type name or empty, plus a one-block border that is
 * read but never drawn, so faces against a neighbouring page are left out like inner faces.
 * update() turns the visible faces into one geometry per block type (named by the type, with the
 * registry's material) and a collision mesh of all of them. Block centres sit on whole
 * coordinates, so the node stands at the page corner plus half a block, as PhysicsPager places
 * the collision body.
 */
package com.rvandoosselaer.blocks;

import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Vec3i;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.HashMap;
import java.util.Map;

public class Chunk {

    /** Per face: normal, then two edge directions whose cross product is the normal. */
    private static final int[][][] FACES = {
            {{0, 1, 0}, {0, 0, 1}, {1, 0, 0}}, {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}},
            {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, {{-1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
            {{0, 0, 1}, {1, 0, 0}, {0, 1, 0}}, {{0, 0, -1}, {0, 1, 0}, {1, 0, 0}}};
    private static final float[] FACE_BRIGHTNESS = {1f, 0.5f, 0.8f, 0.75f, 0.7f, 0.85f};
    private static final float[][] CORNERS = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};

    private final Vec3i location;
    private final Vec3i size;
    private final String[] blocks;
    private Node node;
    private Mesh collisionMesh;

    public Chunk(Vec3i location) {
        this.location = location;
        this.size = BlocksConfig.getInstance().getChunkSize();
        this.blocks = new String[(size.x + 2) * (size.y + 2) * (size.z + 2)];
    }

    /** x, y and z run from -1 to the chunk size; -1 and the size itself are the border. */
    public void setBlock(int x, int y, int z, String type) {
        blocks[index(x, y, z)] = type;
    }

    public String getBlock(int x, int y, int z) {
        return blocks[index(x, y, z)];
    }

    private int index(int x, int y, int z) {
        return (x + 1) + (size.x + 2) * ((y + 1) + (size.y + 2) * (z + 1));
    }

    public Node getNode() {
        return node;
    }

    public Mesh getCollisionMesh() {
        return collisionMesh;
    }

    /** Builds the node and the collision mesh from the blocks. */
    public void update() {
        float scale = BlocksConfig.getInstance().getBlockScale();
        Map<String, MeshData> meshes = new HashMap<>();
        MeshData collision = new MeshData();
        for (int z = 0; z < size.z; z++) {
            for (int y = 0; y < size.y; y++) {
                for (int x = 0; x < size.x; x++) {
                    String type = getBlock(x, y, z);
                    if (type == null) {
                        continue;
                    }
                    MeshData mesh = meshes.computeIfAbsent(type, t -> new MeshData());
                    for (int f = 0; f < FACES.length; f++) {
                        int[] n = FACES[f][0];
                        if (getBlock(x + n[0], y + n[1], z + n[2]) == null) {
                            mesh.addFace(x, y, z, f, scale);
                            collision.addFace(x, y, z, f, scale);
                        }
                    }
                }
            }
        }
        Node result = new Node("Chunk " + location);
        meshes.forEach((type, data) -> {
            if (!data.indices.isEmpty()) {
                Geometry geometry = new Geometry(type, data.toMesh(true));
                geometry.setMaterial(BlocksConfig.getInstance().getTypeRegistry().get(type));
                result.attachChild(geometry);
            }
        });
        result.setLocalTranslation(new Vector3f(location.x * size.x, location.y * size.y, location.z * size.z)
                .multLocal(scale).addLocal(0.5f * scale, 0.5f * scale, 0.5f * scale));
        node = result;
        collisionMesh = collision.toMesh(false);
    }

    private static class MeshData {
        private final FloatArrayList positions = new FloatArrayList();
        private final FloatArrayList normals = new FloatArrayList();
        private final FloatArrayList colors = new FloatArrayList();
        private final IntArrayList indices = new IntArrayList();

        void addFace(int x, int y, int z, int face, float scale) {
            int[] n = FACES[face][0];
            int[] u = FACES[face][1];
            int[] v = FACES[face][2];
            int first = positions.size() / 3;
            for (float[] corner : CORNERS) {
                for (int axis = 0; axis < 3; axis++) {
                    float centre = axis == 0 ? x : axis == 1 ? y : z;
                    positions.add((centre + 0.5f * (n[axis] + corner[0] * u[axis] + corner[1] * v[axis])) * scale);
                    normals.add(n[axis]);
                }
                float brightness = FACE_BRIGHTNESS[face];
                colors.addAll(FloatArrayList.of(brightness, brightness, brightness, 1f));
            }
            indices.addAll(IntArrayList.of(first, first + 1, first + 2, first, first + 2, first + 3));
        }

        Mesh toMesh(boolean visual) {
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(positions.toFloatArray()));
            if (visual) {
                mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(normals.toFloatArray()));
                mesh.setBuffer(VertexBuffer.Type.Color, 4, BufferUtils.createFloatBuffer(colors.toFloatArray()));
            }
            mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(indices.toIntArray()));
            mesh.updateBound();
            return mesh;
        }
    }
}
