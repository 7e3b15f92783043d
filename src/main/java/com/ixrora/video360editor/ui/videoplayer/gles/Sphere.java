package com.ixrora.video360editor.ui.videoplayer.gles;

import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;
import static android.opengl.GLES20.glDrawElements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Sphere for equirectangular frames. Each vertex holds x, y, z and then the texture coordinates
 * u, v, in one interleaved buffer. The poles lie on the Z axis: v goes from 0 at +Z to 1 at -Z,
 * and u once around the axis, with u = 0.5 on -Y, where the scene's 90° turn about X puts it in
 * front of the starting eye.
 */
public class Sphere {
    private static final int FLOATS_PER_VERTEX = 5;
    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;

    private FloatBuffer vertexBuffer;
    private ShortBuffer[] indexBuffers;
    private int[] indexCounts;

    /**
     * @param slices          segments around the axis; the sphere has slices / 2 rings. The vertex
     *                        count (slices + 1) * (slices / 2 + 1) must fit unsigned short indices.
     * @param x               centre x
     * @param y               centre y
     * @param z               centre z
     * @param radius          radius
     * @param numIndexBuffers number of index buffers the rings are shared out over; each is drawn
     *                        with its own glDrawElements call
     */
    public Sphere(int slices, float x, float y, float z, float radius, int numIndexBuffers) {
        int rings = slices / 2;
        int columns = slices + 1;

        // the seam column is doubled so u can run from 0 to 1 without wrapping
        float[] vertices = new float[columns * (rings + 1) * FLOATS_PER_VERTEX];
        int k = 0;
        for (int ring = 0; ring <= rings; ring++) {
            float v = (float) ring / rings;
            double theta = Math.PI * v;
            for (int slice = 0; slice <= slices; slice++) {
                float u = (float) slice / slices;
                double phi = Math.PI / 2 + 2 * Math.PI * u;
                vertices[k++] = x + (float) (radius * Math.sin(theta) * Math.cos(phi));
                vertices[k++] = y + (float) (radius * Math.sin(theta) * Math.sin(phi));
                vertices[k++] = z + (float) (radius * Math.cos(theta));
                vertices[k++] = u;
                vertices[k++] = v;
            }
        }
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        // two triangles per quad; consecutive rings go to the same buffer
        indexBuffers = new ShortBuffer[numIndexBuffers];
        indexCounts = new int[numIndexBuffers];
        int ringsPerBuffer = (rings + numIndexBuffers - 1) / numIndexBuffers;
        for (int b = 0; b < numIndexBuffers; b++) {
            int firstRing = b * ringsPerBuffer;
            int lastRing = Math.min(rings, firstRing + ringsPerBuffer);
            int count = Math.max(0, lastRing - firstRing) * slices * 6;
            short[] indices = new short[count];
            int i = 0;
            for (int ring = firstRing; ring < lastRing; ring++) {
                for (int slice = 0; slice < slices; slice++) {
                    int topLeft = ring * columns + slice;
                    int bottomLeft = topLeft + columns;
                    indices[i++] = (short) topLeft;
                    indices[i++] = (short) bottomLeft;
                    indices[i++] = (short) (topLeft + 1);
                    indices[i++] = (short) (topLeft + 1);
                    indices[i++] = (short) bottomLeft;
                    indices[i++] = (short) (bottomLeft + 1);
                }
            }
            ShortBuffer indexBuffer = ByteBuffer.allocateDirect(count * BYTES_PER_SHORT)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            indexBuffer.put(indices);
            indexBuffer.position(0);
            indexBuffers[b] = indexBuffer;
            indexCounts[b] = count;
        }
    }

    /**
     * Draws with the vertex attributes already pointed at getVertexBuffer.
     */
    public void draw() {
        for (int b = 0; b < indexBuffers.length; b++) {
            glDrawElements(GL_TRIANGLES, indexCounts[b], GL_UNSIGNED_SHORT, indexBuffers[b]);
        }
    }

    /**
     * @return bytes from one vertex to the next
     */
    public int getVertexStride() {
        return FLOATS_PER_VERTEX * BYTES_PER_FLOAT;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }
}
