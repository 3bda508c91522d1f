/*
 * Builds a list of camera keyframes laid out along a chosen shape (circle, square, spiral, arc or
 * zigzag) around a center location, for use as a cutscene path. `generate` first clamps the
 * radius, point count and per-segment duration, then computes positions for the selected shape. It
 * hands each position to `buildFrame`, which sets the angles and the motion settings. When
 * focusing is requested, every frame aims at one shared point one block above the center and
 * stores it as its look-at target. `SplineInterpolator` can then keep re-aiming at that point
 * between frames.
 */
package ru.aldaro.cutscene.math;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.EasingType;
import ru.aldaro.cutscene.model.InterpolationType;

/**
 * Генератор кадров камеры, расположенных по геометрическим фигурам вокруг заданного центра.
 */
public final class CutsceneShapeGenerator {

    /**
     * Shape choices with a human-readable label for each; the declaration order sets the cycling
     * order used by `next`.
     */
    public enum ShapeType {
        CIRCLE("Circle / Orbit"),
        SQUARE("Square / Perimeter"),
        SPIRAL("Upward Spiral"),
        ARC("Arc / Semicircle"),
        ZIGZAG("Forward Zigzag");

        private final String displayName;

        ShapeType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Steps to the following constant and wraps from the last to the first, so ZIGZAG.next()
         * returns CIRCLE.
         */
        public ShapeType next() {
            ShapeType[] v = values();
            return v[(ordinal() + 1) % v.length];
        }
    }

    private CutsceneShapeGenerator() {}

    /**
     * @param shape форма траектории
     * @param center базовый центр вращения или позиция объекта
     * @param radius радиус или ширина формы
     * @param heightDelta изменение высоты (для спиралей и арок)
     * @param pointCount количество генерируемых точек
     * @param totalDurationSeconds общая длительность полета
     * @param interpolation интерполяция между точками
     * @param focusCenter фиксировать взгляд (LookAt) на центр формы
     * @return список созданных кадров
     */
    public static List<CameraKeyframe> generate(ShapeType shape,
                                               Location center,
                                               double radius,
                                               double heightDelta,
                                               int pointCount,
                                               double totalDurationSeconds,
                                               InterpolationType interpolation,
                                               boolean focusCenter) {
        List<CameraKeyframe> result = new ArrayList<>();
        // A pointCount of 0 or 1 yields an empty list, but 2 does not, because it is raised to 3
        // just below.
        if (center == null || pointCount < 2) return result;

        World world = center.getWorld();
        double r = Math.max(1.0, radius);
        // Keeps the count within 3..64; for example 2 becomes 3 and 100 becomes 64, so the (count
        // - 1) divisions in the shape loops are never by zero.
        int count = Math.max(3, Math.min(64, pointCount));
        // Spreads the total duration over count - 1 gaps, with each gap at least 0.3 s; for
        // example 10 s over 11 points gives 1.0 s, and 1 s over 11 points gives 0.3 s.
        double perSeg = Math.max(0.3, totalDurationSeconds / Math.max(1, count - 1));

        Location lookTarget = focusCenter ? center.clone().add(0, 1.0, 0) : null; // Смотрим на точку на блок выше центра

        switch (shape) {
            case CIRCLE -> {
                // The loop runs to i == count inclusive, so it adds count + 1 frames and the last
                // one lands back on the starting angle, closing the orbit. For example, count 8
                // gives 45° steps and 9 frames, with height rising evenly to center + heightDelta.
                for (int i = 0; i <= count; i++) {
                    double angle = 2.0 * Math.PI * i / count;
                    double x = center.getX() + Math.cos(angle) * r;
                    double z = center.getZ() + Math.sin(angle) * r;
                    double y = center.getY() + (heightDelta * i / count);
                    
                    result.add(buildFrame(world, x, y, z, lookTarget, center.getYaw(), perSeg, interpolation));
                }
            }
            case SQUARE -> {
                // Ignores count and perSeg and always emits five corners, the last repeating the
                // first so the perimeter closes. Height climbs a quarter of heightDelta per
                // corner, and each frame lasts a quarter of the total, at least 0.5 s (6 s gives
                // 1.5 s each).
                double[][] corners = {
                    {center.getX() - r, center.getZ() - r},
                    {center.getX() + r, center.getZ() - r},
                    {center.getX() + r, center.getZ() + r},
                    {center.getX() - r, center.getZ() + r},
                    {center.getX() - r, center.getZ() - r}
                };
                for (int i = 0; i < corners.length; i++) {
                    double y = center.getY() + (heightDelta * i / (corners.length - 1));
                    result.add(buildFrame(world, corners[i][0], y, corners[i][1], lookTarget, center.getYaw(), 
                            Math.max(0.5, totalDurationSeconds / 4.0), interpolation));
                }
            }
            case SPIRAL -> {
                double turns = 2.0;
                for (int i = 0; i < count; i++) {
                    // t runs from 0 at the first point to exactly 1 at the last over two full
                    // turns, and the radius shrinks to 65% by the end; for example, r = 10 ends at
                    // 6.5.
                    double t = (double) i / (count - 1);
                    double angle = 2.0 * Math.PI * turns * t;
                    double currR = r * (1.0 - 0.35 * t); // Спираль постепенно сужается к центру
                    double x = center.getX() + Math.cos(angle) * currR;
                    double z = center.getZ() + Math.sin(angle) * currR;
                    double y = center.getY() + (heightDelta * t);
                    
                    result.add(buildFrame(world, x, y, z, lookTarget, center.getYaw(), perSeg, interpolation));
                }
            }
            case ARC -> {
                // Дуга на 180 градусов
                double startAng = Math.toRadians(center.getYaw()) - (Math.PI / 2.0);
                // The sweep starts 90° before the center's yaw, converted to radians, and covers π
                // radians over t = 0..1.
                for (int i = 0; i < count; i++) {
                    double t = (double) i / (count - 1);
                    double angle = startAng + (Math.PI * t);
                    double x = center.getX() + Math.cos(angle) * r;
                    double z = center.getZ() + Math.sin(angle) * r;
                    // The sine peaks at t = 0.5, so the middle frame sits heightDelta above the
                    // center and both ends sit at its height.
                    double y = center.getY() + (heightDelta * Math.sin(Math.PI * t)); // Взлет вверх и спуск
                    
                    result.add(buildFrame(world, x, y, z, lookTarget, center.getYaw(), perSeg, interpolation));
                }
            }
            case ZIGZAG -> {
                double yawRad = Math.toRadians(center.getYaw());
                // Forward is (-sin yaw, cos yaw), the direction the center's yaw faces, and side
                // is the perpendicular (cos yaw, sin yaw) in the horizontal plane.
                double fwdX = -Math.sin(yawRad);
                double fwdZ = Math.cos(yawRad);
                double sideX = Math.cos(yawRad);
                double sideZ = Math.sin(yawRad);
                
                for (int i = 0; i < count; i++) {
                    double t = (double) i / (count - 1);
                    double sideSign = (i % 2 == 0) ? 1.0 : -1.0;
                    // The path advances 2.5 × r along forward in total while alternating by 0.5 ×
                    // r to either side, with even indices on the + side. For example, r = 4
                    // travels 10 blocks and swings 2 blocks each way.
                    double x = center.getX() + fwdX * (t * r * 2.5) + sideX * sideSign * (r * 0.5);
                    double z = center.getZ() + fwdZ * (t * r * 2.5) + sideZ * sideSign * (r * 0.5);
                    double y = center.getY() + (heightDelta * t);
                    
                    result.add(buildFrame(world, x, y, z, lookTarget, center.getYaw(), perSeg, interpolation));
                }
            }
        }
        return result;
    }

    /**
     * Without a look target, the frame keeps the center's yaw with zero pitch. With one, the
     * angles are computed from an eye point 1.62 above the frame toward the target. Frames never
     * stop or pause and use linear easing, so consecutive segments join without slowing down.
     */
    private static CameraKeyframe buildFrame(World world, double x, double y, double z,
                                            Location lookTarget, float defaultYaw, double duration, InterpolationType interp) {
        float yaw = defaultYaw;
        float pitch = 0f;
        if (lookTarget != null) {
            float[] ang = SplineInterpolator.computeLookAtAngles(x, y + 1.62, z,
                    lookTarget.getX(), lookTarget.getY(), lookTarget.getZ());
            yaw = ang[0];
            pitch = ang[1];
        }
        CameraKeyframe kf = new CameraKeyframe(new Location(world, x, y, z, yaw, pitch), duration);
        kf.setStopAtPoint(false); // Плавно и без остановок
        kf.setPauseSeconds(0.0);
        // A null interpolation falls back to CATMULL_ROM.
        kf.setInterpolation(interp != null ? interp : InterpolationType.CATMULL_ROM);
        kf.setEasing(EasingType.LINEAR);
        
        if (lookTarget != null) {
            // Storing the target lets `interpolatePose` recompute the aim at every in-between
            // position, not only at the frames themselves.
            kf.setLookAtLocation(lookTarget);
        }
        return kf;
    }
}
