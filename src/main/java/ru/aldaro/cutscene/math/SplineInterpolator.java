/*
 * Provides the camera math for cutscene playback: easing curves, Catmull-Rom and linear blending,
 * shortest-path angle blending, and yaw/pitch toward a point. `interpolatePose` turns a keyframe
 * list, a segment index and a progress value into a position and rotation. It can take a look-at
 * override, which `resolveFocusTarget` can produce from timed focus keyframes, with NPC ids
 * resolved through a caller-supplied function. All methods are static and keep no state.
 */
package ru.aldaro.cutscene.math;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.World;

import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.EasingType;
import ru.aldaro.cutscene.model.FocusKeyframe;
import ru.aldaro.cutscene.model.InterpolationType;

public final class SplineInterpolator {

    /**
     * A computed camera position with its rotation; `toLocation` attaches it to the given world.
     */
    public record Pose(double x, double y, double z, float yaw, float pitch) {
        public Location toLocation(World world) {
            return new Location(world, x, y, z, yaw, pitch);
        }
    }

    private SplineInterpolator() {
    }

    /**
     * Input is clamped to [0, 1] first, and null easing means linear. For EASE_IN_OUT, 0.25 maps
     * to 0.125 and 0.75 to 0.875, so the curve is symmetric around 0.5.
     */
    public static double applyEasing(double t, EasingType easing) {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        if (easing == null) return clamped;
        return switch (easing) {
            case LINEAR -> clamped;
            case EASE_IN -> clamped * clamped;
            case EASE_OUT -> 1.0 - (1.0 - clamped) * (1.0 - clamped);
            case EASE_IN_OUT -> clamped < 0.5
                    ? 2.0 * clamped * clamped
                    : 1.0 - Math.pow(-2.0 * clamped + 2.0, 2.0) / 2.0;
        };
    }

    /**
     * Uniform Catmull-Rom on one axis: it returns p1 at t = 0 and p2 at t = 1, with p0 and p3 only
     * shaping the curve between them.
     */
    public static double catmullRom(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5 * ((2.0 * p1)
                + (-p0 + p2) * t
                + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t3);
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * The difference is normalized into [-180, 180) so the blend takes the shorter way round. From
     * 350 to 10, diff becomes 20, giving 350 + 20t; the result is not wrapped, so t = 1 yields
     * 370.
     */
    public static float lerpAngle(float startDeg, float endDeg, double t) {
        float diff = (endDeg - startDeg) % 360f;
        diff = (diff + 540f) % 360f - 180f; // Shortest path
        return startDeg + diff * (float) t;
    }

    public static float[] computeLookAtAngles(double fromX, double fromY, double fromZ,
                                             double toX, double toY, double toZ) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;

        double xz = Math.sqrt(dx * dx + dz * dz);

        // A target at -X (dx = -1, dz = 0) gives atan2(1, 0) = 90°, and a target at +Z gives 0°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // A target above gives negative pitch. The horizontal distance is floored at 1e-6, so a
        // point straight overhead yields about -90° rather than depending on a zero distance.
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.max(1.0e-6, xz)));

        return new float[]{yaw, pitch};
    }

    /**
     * Returns null when there are no focus keyframes, none has started yet, or the active one
     * resolves to no location. A target with no prior keyframe, or a transition of 0.01 s or less,
     * switches instantly.
     */
    public static Location resolveFocusTarget(List<FocusKeyframe> focusPoints,
                                             double elapsedSeconds,
                                             Function<String, Location> npcLocationResolver) {
        if (focusPoints == null || focusPoints.isEmpty()) return null;

        // 1. Sort
        List<FocusKeyframe> sorted = new ArrayList<>(focusPoints);
        // Sorting a copy leaves the caller's list order untouched.
        sorted.sort(Comparator.comparingDouble(FocusKeyframe::getTimeSeconds));

        // 2. Search
        FocusKeyframe active = null;
        FocusKeyframe prev = null;

        for (FocusKeyframe fp : sorted) {
            // Afterwards, active is the latest keyframe that has started, allowing a 1e-6 s
            // tolerance, and prev is the one just before it.
            if (fp.getTimeSeconds() <= elapsedSeconds + 1.0e-6) {
                prev = active;
                active = fp;
            } else {
                break;
            }
        }

        if (active == null) return null;

        // 3. Resolve active target
        Location activeTarget = resolveSingleFocus(active, npcLocationResolver);
        if (activeTarget == null) return null;

        // If no prev or transition is instant
        if (prev == null || active.getTransitionSeconds() <= 0.01) {
            return activeTarget;
        }

        // 4. Interpolate if in transition window
        Location prevTarget = resolveSingleFocus(prev, npcLocationResolver);
        // prev's target is resolved at the current moment, so an NPC target blends from where that
        // NPC is now.
        if (prevTarget == null) return activeTarget;

        // dt is the time since the active keyframe began. For example, active at 5 s with a 2 s
        // transition and elapsed 6 s gives a linear ratio of 0.5, which is the midpoint of the two
        // targets.
        double dt = elapsedSeconds - active.getTimeSeconds();
        if (dt >= active.getTransitionSeconds()) {
            return activeTarget;
        }

        double ratio = applyEasing(dt / active.getTransitionSeconds(), active.getEasing());
        // The blended point takes the active target's world and carries no yaw or pitch.
        return new Location(
                activeTarget.getWorld(),
                lerp(prevTarget.getX(), activeTarget.getX(), ratio),
                lerp(prevTarget.getY(), activeTarget.getY(), ratio),
                lerp(prevTarget.getZ(), activeTarget.getZ(), ratio)
        );
    }

    private static Location resolveSingleFocus(FocusKeyframe fp, Function<String, Location> npcLocationResolver) {
        // An NPC location takes precedence when the id is non-blank, a resolver is given and it
        // returns a location; otherwise the static target is used, which may be null.
        if (fp.getTargetNpcId() != null && !fp.getTargetNpcId().isBlank() && npcLocationResolver != null) {
            Location npcLoc = npcLocationResolver.apply(fp.getTargetNpcId());
            if (npcLoc != null) return npcLoc;
        }
        return fp.getTargetLocation();
    }

    /**
     * Computes the pose within segment segmentIndex → segmentIndex + 1 at progress rawT.
     * Out-of-range indices are clamped, so the last index holds the final keyframe.
     */
    public static Pose interpolatePose(List<CameraKeyframe> keyframes,
                                       int segmentIndex,
                                       double rawT,
                                       Location dynamicLookAtOverride) {
        int size = keyframes.size();
        if (size == 0) {
            // An empty list gives a fixed pose at (0, 64, 0) with no rotation.
            return new Pose(0, 64, 0, 0f, 0f);
        }

        int idx1 = Math.max(0, Math.min(size - 1, segmentIndex));
        int idx2 = Math.min(size - 1, idx1 + 1);

        CameraKeyframe k1 = keyframes.get(idx1);
        CameraKeyframe k2 = keyframes.get(idx2);

        Location l1 = k1.getLocation();
        Location l2 = k2.getLocation();

        // A missing location, the final keyframe, or INSTANT_CUT skips blending. An instant cut
        // holds k1 until rawT reaches 1, then shows k2.
        if (l1 == null || l2 == null || idx1 == idx2 || k1.getInterpolation() == InterpolationType.INSTANT_CUT) {
            Location base = k1.getInterpolation() == InterpolationType.INSTANT_CUT && rawT >= 1.0 ? l2 : l1;
            if (base == null) base = l2;
            // Apply look at / target rotations if present
            return toPose(base, dynamicLookAtOverride != null ? dynamicLookAtOverride : k1.getLookAtLocation());
        }

        // Easing applies only when k1 stops at the point. Otherwise progress stays linear, because
        // curves such as EASE_IN_OUT slow to zero at both ends and would make a continuous path
        // halt at every keyframe.
        double t = k1.isStopAtPoint() ? applyEasing(rawT, k1.getEasing()) : Math.max(0.0, Math.min(1.0, rawT));

        double x, y, z;
        // Catmull-Rom needs neighbours, so lists of two keyframes always use straight lines.
        if (k1.getInterpolation() == InterpolationType.LINEAR || size < 3) {
            x = lerp(l1.getX(), l2.getX(), t);
            y = lerp(l1.getY(), l2.getY(), t);
            z = lerp(l1.getZ(), l2.getZ(), t);
        } else {
            // At the ends, the missing neighbour repeats the segment endpoint. The first segment
            // uses k1 as its own p0, and the last uses k2 as its own p3.
            int idx0 = Math.max(0, idx1 - 1);
            int idx3 = Math.min(size - 1, idx2 + 1);

            Location l0 = keyframes.get(idx0).getLocation();
            Location l3 = keyframes.get(idx3).getLocation();
            if (l0 == null) l0 = l1;
            if (l3 == null) l3 = l2;

            x = catmullRom(l0.getX(), l1.getX(), l2.getX(), l3.getX(), t);
            y = catmullRom(l0.getY(), l1.getY(), l2.getY(), l3.getY(), t);
            z = catmullRom(l0.getZ(), l1.getZ(), l2.getZ(), l3.getZ(), t);
        }

        // Compute rotation/look angles
        float yaw, pitch;
        // Rotation sources in priority order: the dynamic override, then a blend between both
        // frames' look-at targets, then one frame's look-at blended with the other's stored
        // angles, then plain angle blending.
        if (dynamicLookAtOverride != null) {
            float[] angles = computeLookAtAngles(x, y + 1.62, z,
                    dynamicLookAtOverride.getX(), dynamicLookAtOverride.getY(), dynamicLookAtOverride.getZ());
            yaw = angles[0];
            pitch = angles[1];
        } else if (k1.getLookAtLocation() != null && k2.getLookAtLocation() != null) {
            // Interpolate between the two static look targets
            double fx = lerp(k1.getLookAtLocation().getX(), k2.getLookAtLocation().getX(), t);
            double fy = lerp(k1.getLookAtLocation().getY(), k2.getLookAtLocation().getY(), t);
            double fz = lerp(k1.getLookAtLocation().getZ(), k2.getLookAtLocation().getZ(), t);
            float[] angles = computeLookAtAngles(x, y + 1.62, z, fx, fy, fz);
            yaw = angles[0];
            pitch = angles[1];
        } else if (k1.getLookAtLocation() != null) {
            float[] a1 = computeLookAtAngles(x, y + 1.62, z,
                    k1.getLookAtLocation().getX(), k1.getLookAtLocation().getY(), k1.getLookAtLocation().getZ());
            // The yaw starts aimed at k1's target and swings toward k2's stored yaw along the
            // shortest turn; the pitch is blended linearly.
            yaw = lerpAngle(a1[0], l2.getYaw(), t);
            pitch = (float) lerp(a1[1], l2.getPitch(), t);
        } else if (k2.getLookAtLocation() != null) {
            float[] a2 = computeLookAtAngles(x, y + 1.62, z,
                    k2.getLookAtLocation().getX(), k2.getLookAtLocation().getY(), k2.getLookAtLocation().getZ());
            yaw = lerpAngle(l1.getYaw(), a2[0], t);
            pitch = (float) lerp(l1.getPitch(), a2[1], t);
        } else {
            yaw = lerpAngle(l1.getYaw(), l2.getYaw(), t);
            pitch = (float) lerp(l1.getPitch(), l2.getPitch(), t);
        }

        return new Pose(x, y, z, yaw, pitch);
    }

    private static Pose toPose(Location loc, Location lookAt) {
        // A null location gives the same fixed default pose as an empty keyframe list; a look-at
        // point replaces the stored angles.
        if (loc == null) return new Pose(0, 64, 0, 0f, 0f);
        float yaw = loc.getYaw();
        float pitch = loc.getPitch();
        if (lookAt != null) {
            float[] angles = computeLookAtAngles(loc.getX(), loc.getY() + 1.62, loc.getZ(),
                    lookAt.getX(), lookAt.getY(), lookAt.getZ());
            yaw = angles[0];
            pitch = angles[1];
        }
        return new Pose(loc.getX(), loc.getY(), loc.getZ(), yaw, pitch);
    }
}
