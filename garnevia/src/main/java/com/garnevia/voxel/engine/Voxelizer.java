package com.garnevia.voxel.engine;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Surface voxelizer: scales a mesh so its longest side spans the grid, then fills every voxel
 * that a triangle touches (triangle/box separating-axis test).
 */
public final class Voxelizer {
    /** Colour of voxels whose mesh has neither a texture nor vertex colours (stone grey). */
    static final int PLAIN_COLOR = 0xFF7E7E7E;

    private Voxelizer() {}

    /**
     * Voxel grid: ARGB colour per filled voxel position, positions within 0..size-1 on each axis.
     */
    public record VoxelGrid(Map<BlockPos, Integer> voxels, int size) {}

    /**
     * Voxelize {@code mesh} into a grid of {@code gridSize} voxels along the mesh's longest side.
     * Each voxel is coloured from the nearest point of the nearest triangle touching it: the
     * {@code sampler} at the interpolated texture coordinate, else the interpolated vertex
     * colour, else a plain grey. A mesh without triangles gives an empty grid.
     */
    public static VoxelGrid voxelize(GLBParser.MeshData mesh, int gridSize, TextureSampler sampler) {
        if (gridSize <= 0) throw new IllegalArgumentException("gridSize must be positive: " + gridSize);
        Map<BlockPos, Integer> voxels = new HashMap<>();
        if (mesh.triangleCount() == 0) return new VoxelGrid(voxels, gridSize);

        float[] pos = mesh.positions();
        int[] idx = mesh.indices();
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i : idx) {
            for (int a = 0; a < 3; a++) {
                min[a] = Math.min(min[a], pos[i * 3 + a]);
                max[a] = Math.max(max[a], pos[i * 3 + a]);
            }
        }
        double longest = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
        double scale = longest > 0 ? gridSize / longest : 0;

        Map<BlockPos, Double> bestDistance = new HashMap<>();
        double[][] t = new double[3][3];
        for (int tri = 0; tri < idx.length / 3; tri++) {
            int[] v = {idx[tri * 3], idx[tri * 3 + 1], idx[tri * 3 + 2]};
            for (int k = 0; k < 3; k++) {
                for (int a = 0; a < 3; a++) t[k][a] = (pos[v[k] * 3 + a] - min[a]) * scale;
            }
            // Candidate voxels: cells [n, n+1) the triangle's bounds reach; a triangle lying on a
            // cell boundary belongs to the cell above it.
            int[] lo = new int[3];
            int[] hi = new int[3];
            for (int a = 0; a < 3; a++) {
                double tMin = Math.min(t[0][a], Math.min(t[1][a], t[2][a]));
                double tMax = Math.max(t[0][a], Math.max(t[1][a], t[2][a]));
                lo[a] = clamp((int) Math.floor(tMin), gridSize);
                hi[a] = clamp(Math.max((int) Math.floor(tMin), (int) Math.ceil(tMax) - 1), gridSize);
            }
            for (int x = lo[0]; x <= hi[0]; x++) {
                for (int y = lo[1]; y <= hi[1]; y++) {
                    for (int z = lo[2]; z <= hi[2]; z++) {
                        double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
                        if (!overlapsCell(t, cx, cy, cz)) continue;
                        double[] w = nearestBarycentric(t, cx, cy, cz);
                        double dx = w[0] * t[0][0] + w[1] * t[1][0] + w[2] * t[2][0] - cx;
                        double dy = w[0] * t[0][1] + w[1] * t[1][1] + w[2] * t[2][1] - cy;
                        double dz = w[0] * t[0][2] + w[1] * t[1][2] + w[2] * t[2][2] - cz;
                        double distance = dx * dx + dy * dy + dz * dz;
                        BlockPos cell = new BlockPos(x, y, z);
                        Double best = bestDistance.get(cell);
                        if (best != null && best <= distance) continue;
                        bestDistance.put(cell, distance);
                        voxels.put(cell, colorAt(mesh, v, w, sampler));
                    }
                }
            }
        }
        return new VoxelGrid(voxels, gridSize);
    }

    private static int clamp(int value, int gridSize) {
        return Math.min(gridSize - 1, Math.max(0, value));
    }

    private static int colorAt(GLBParser.MeshData mesh, int[] v, double[] w, TextureSampler sampler) {
        float[] uv = mesh.texCoords();
        if (sampler != null && uv != null) {
            double u = 0, vv = 0;
            for (int k = 0; k < 3; k++) {
                u += w[k] * uv[v[k] * 2];
                vv += w[k] * uv[v[k] * 2 + 1];
            }
            // NaN marks vertices without texture coordinates.
            if (!Double.isNaN(u) && !Double.isNaN(vv)) {
                return 0xFF000000 | sampler.sample((float) u, (float) vv);
            }
        }
        int[] colors = mesh.colors();
        if (colors == null) return PLAIN_COLOR;
        int argb = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            double c = 0;
            for (int k = 0; k < 3; k++) c += w[k] * ((colors[v[k]] >> shift) & 0xFF);
            argb |= Math.min(255, (int) Math.round(c)) << shift;
        }
        return argb;
    }

    /**
     * Separating-axis test of triangle {@code t} against the unit cell centred on (cx, cy, cz):
     * the three cell axes, the triangle normal and the nine edge/axis cross products.
     */
    private static boolean overlapsCell(double[][] t, double cx, double cy, double cz) {
        double[][] p = new double[3][];
        for (int k = 0; k < 3; k++) p[k] = new double[]{t[k][0] - cx, t[k][1] - cy, t[k][2] - cz};
        double[][] edges = {sub(p[1], p[0]), sub(p[2], p[1]), sub(p[0], p[2])};
        double[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (double[] axis : axes) {
            if (separates(axis, p)) return false;
        }
        if (separates(cross(edges[0], edges[1]), p)) return false;
        for (double[] axis : axes) {
            for (double[] edge : edges) {
                if (separates(cross(axis, edge), p)) return false;
            }
        }
        return true;
    }

    private static boolean separates(double[] axis, double[][] p) {
        double p0 = dot(axis, p[0]), p1 = dot(axis, p[1]), p2 = dot(axis, p[2]);
        double r = 0.5 * (Math.abs(axis[0]) + Math.abs(axis[1]) + Math.abs(axis[2]));
        return Math.min(p0, Math.min(p1, p2)) > r || Math.max(p0, Math.max(p1, p2)) < -r;
    }

    /**
     * Barycentric weights of the point of triangle {@code t} nearest to (px, py, pz)
     * (Ericson, Real-Time Collision Detection, 5.1.5).
     */
    private static double[] nearestBarycentric(double[][] t, double px, double py, double pz) {
        double[] a = t[0], b = t[1], c = t[2];
        double[] ab = sub(b, a), ac = sub(c, a), ap = {px - a[0], py - a[1], pz - a[2]};
        double d1 = dot(ab, ap), d2 = dot(ac, ap);
        if (d1 <= 0 && d2 <= 0) return new double[]{1, 0, 0};
        double[] bp = {px - b[0], py - b[1], pz - b[2]};
        double d3 = dot(ab, bp), d4 = dot(ac, bp);
        if (d3 >= 0 && d4 <= d3) return new double[]{0, 1, 0};
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            double v = d1 / (d1 - d3);
            return new double[]{1 - v, v, 0};
        }
        double[] cp = {px - c[0], py - c[1], pz - c[2]};
        double d5 = dot(ab, cp), d6 = dot(ac, cp);
        if (d6 >= 0 && d5 <= d6) return new double[]{0, 0, 1};
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            double w = d2 / (d2 - d6);
            return new double[]{1 - w, 0, w};
        }
        double va = d3 * d6 - d5 * d4;
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            double w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            return new double[]{0, 1 - w, w};
        }
        double sum = va + vb + vc;
        if (sum == 0) return new double[]{1, 0, 0};
        double v = vb / sum, w = vc / sum;
        return new double[]{1 - v - w, v, w};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
