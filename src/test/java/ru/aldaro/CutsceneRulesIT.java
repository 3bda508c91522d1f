/*
 * Rules under the cutscene jobs: easing and spline math, the focus track, the shape generator's
 * clamping, a cutscene's total duration against its playback, CameraKeyframe clamping, a cutscene
 * file read back equal after save, and the bounds of the undo/redo history.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import ru.aldaro.cutscene.manager.CutsceneEditorManager;
import ru.aldaro.cutscene.math.CutsceneShapeGenerator;
import ru.aldaro.cutscene.math.CutsceneShapeGenerator.ShapeType;
import ru.aldaro.cutscene.math.SplineInterpolator;
import ru.aldaro.cutscene.math.SplineInterpolator.Pose;
import ru.aldaro.cutscene.model.ActorAction;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.EasingType;
import ru.aldaro.cutscene.model.EndLocationMode;
import ru.aldaro.cutscene.model.FadeMode;
import ru.aldaro.cutscene.model.FocusKeyframe;
import ru.aldaro.cutscene.model.InterpolationType;

/**
 * These tests call the math helpers and model setters directly, and only the duration test plays a
 * cutscene, to compare its length with the computed total.
 */
class CutsceneRulesIT extends PluginFixture {

    private Location at(double x, double y, double z) {
        return new Location(server.getWorld(), x, y, z);
    }

    /**
     * The frames lie on a line at y 64, z 0, each lasting 1.0 s, so only x, yaw and interpolation
     * differ.
     */
    private CameraKeyframe frame(double x, float yaw, InterpolationType interp) {
        CameraKeyframe kf = new CameraKeyframe(new Location(server.getWorld(), x, 64, 0, yaw, 0), 1.0);
        kf.setInterpolation(interp);
        return kf;
    }

    @Test
    void easingCurvesAndClamping() {
        // Columns follow EasingType's declaration order, because the loop reads row[1 + ordinal].
        // t is clamped to 0..1. EASE_IN is t², EASE_OUT is 1 - (1 - t)², and EASE_IN_OUT is 2t²
        // below half and 1 - 2(1 - t)² above it, so 0.75 gives 0.875.
        double[][] table = { // t, LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT
            {-0.5, 0, 0, 0, 0},
            {0.25, 0.25, 0.0625, 0.4375, 0.125},
            {0.5, 0.5, 0.25, 0.75, 0.5},
            {0.75, 0.75, 0.5625, 0.9375, 0.875},
            {1.5, 1, 1, 1, 1}};
        for (double[] row : table) {
            for (EasingType e : EasingType.values()) {
                assertEquals(row[1 + e.ordinal()], SplineInterpolator.applyEasing(row[0], e), 1e-9, e + " at " + row[0]);
            }
        }
        // A null easing leaves t unchanged.
        assertEquals(0.3, SplineInterpolator.applyEasing(0.3, null));
    }

    @Test
    void splineAndAngleMath() {
        // catmullRom(p0, p1, p2, p3, t) returns p1 at t = 0 and p2 at t = 1, whatever the outer
        // points are.
        assertEquals(2.0, SplineInterpolator.catmullRom(7, 2, 5, -3, 0), 1e-9);
        assertEquals(5.0, SplineInterpolator.catmullRom(7, 2, 5, -3, 1), 1e-9);
        // Angles blend the short way round: 350 to 10 is +20, giving 360 at half, not 180. 10 to
        // -50 is a plain -60, giving -20.
        assertEquals(360f, SplineInterpolator.lerpAngle(350, 10, 0.5), 1e-4);
        assertEquals(-20f, SplineInterpolator.lerpAngle(10, -50, 0.5), 1e-4);
        // Yaw 90 faces -x and yaw 0 faces +z. Looking up at a rise of 3 over a run of 3 gives
        // pitch -45.
        float[] west = SplineInterpolator.computeLookAtAngles(0, 0, 0, -1, 0, 0);
        assertEquals(90f, west[0], 1e-4);
        assertEquals(0f, SplineInterpolator.computeLookAtAngles(0, 0, 0, 0, 0, 5)[0], 1e-4);
        assertEquals(-45f, SplineInterpolator.computeLookAtAngles(0, 0, 0, 0, 3, 3)[1], 1e-4);

        List<CameraKeyframe> two = List.of(frame(0, 350, InterpolationType.CATMULL_ROM), frame(10, 10, InterpolationType.LINEAR));
        // Halfway along segment 0 gives x 5, and yaw 360 by the short path from 350.
        Pose mid = SplineInterpolator.interpolatePose(two, 0, 0.5, null);
        assertEquals(5.0, mid.x(), 1e-9);
        assertEquals(360f, mid.yaw(), 1e-4);
        // With stop-at-point and EASE_IN on the first frame, t 0.5 eases to 0.25, so x is 2.5. A
        // segment index past the end (7) yields the last point, x 10.
        two.getFirst().setStopAtPoint(true);
        two.getFirst().setEasing(EasingType.EASE_IN);
        assertEquals(2.5, SplineInterpolator.interpolatePose(two, 0, 0.5, null).x(), 1e-9);
        assertEquals(10.0, SplineInterpolator.interpolatePose(two, 7, 0.5, null).x(), 1e-9);
        // A look-at target on the -x side overrides the frames' yaw and gives 90; its y 65.62 is
        // 1.62 above the path's y 64.
        Pose aimed = SplineInterpolator.interpolatePose(two, 0, 0.5, at(-2.5, 65.62, 0));
        assertEquals(90f, aimed.yaw(), 1e-4);

        // Segment 1 runs from x 4 to x 5 and hits both ends exactly. At t 0.5, the far point at 20
        // pulls the curve back: 0.5 × (8 + 2.5 - 5 + 2.125) = 3.8125.
        List<CameraKeyframe> four = List.of(frame(0, 0, InterpolationType.CATMULL_ROM), frame(4, 0, InterpolationType.CATMULL_ROM),
                frame(5, 0, InterpolationType.CATMULL_ROM), frame(20, 0, InterpolationType.CATMULL_ROM));
        assertEquals(4.0, SplineInterpolator.interpolatePose(four, 1, 0, null).x(), 1e-9);
        assertEquals(5.0, SplineInterpolator.interpolatePose(four, 1, 1, null).x(), 1e-9);
        assertEquals(3.8125, SplineInterpolator.interpolatePose(four, 1, 0.5, null).x(), 1e-9);

        // INSTANT_CUT holds the first point until t reaches 1.0, then jumps. An empty frame list
        // gives a default pose at (0, 64, 0) with zero angles.
        List<CameraKeyframe> cut = List.of(frame(0, 0, InterpolationType.INSTANT_CUT), frame(10, 0, InterpolationType.LINEAR));
        assertEquals(0.0, SplineInterpolator.interpolatePose(cut, 0, 0.99, null).x());
        assertEquals(10.0, SplineInterpolator.interpolatePose(cut, 0, 1.0, null).x());
        assertEquals(new Pose(0, 64, 0, 0f, 0f), SplineInterpolator.interpolatePose(List.of(), 0, 0.5, null));
    }

    @Test
    void focusTrackBlendsBetweenTargets() {
        // The track is given out of time order, and the results follow time order. Before the
        // first cue (0.5 < 1) there is no target, and at 3 the first cue's x 0 holds.
        FocusKeyframe first = new FocusKeyframe(1, 0, EasingType.LINEAR, at(0, 64, 0), "", "");
        FocusKeyframe second = new FocusKeyframe(5, 2, EasingType.LINEAR, at(10, 64, 0), "", "");
        FocusKeyframe npc = new FocusKeyframe(9, 0, EasingType.LINEAR, at(-1, 64, 0), "guard", "");
        List<FocusKeyframe> track = List.of(npc, second, first);
        assertNull(SplineInterpolator.resolveFocusTarget(track, 0.5, id -> null));
        assertEquals(0.0, SplineInterpolator.resolveFocusTarget(track, 3, id -> null).getX());
        // The second cue starts at 5 and blends over 2 s, so at 6 it is halfway from 0 to 10,
        // giving 5, and from 7 on it is 10.
        assertEquals(5.0, SplineInterpolator.resolveFocusTarget(track, 6, id -> null).getX(), 1e-9);
        assertEquals(10.0, SplineInterpolator.resolveFocusTarget(track, 7.5, id -> null).getX());
        // An NPC cue falls back to its stored location when the resolver returns null, and uses
        // the resolved entity's location, 42, otherwise.
        assertEquals(-1.0, SplineInterpolator.resolveFocusTarget(track, 9, id -> null).getX());
        assertEquals(42.0, SplineInterpolator.resolveFocusTarget(track, 9, id -> at(42, 64, 0)).getX());
        assertNull(SplineInterpolator.resolveFocusTarget(List.of(), 3, null));
    }

    @Test
    void shapeGeneratorClampsItsInputs() {
        // The centre faces yaw 90, and every generated frame keeps that yaw.
        Location centre = new Location(server.getWorld(), 0, 70, 0, 90, 0);
        // An ARC needs at least 2 points and a centre. For ARC, 2 gives 3 frames. A CIRCLE needs
        // at least 2 and gets one extra closing frame. Counts above 64 are cut to 64, plus the
        // closing frame for a circle, and a SQUARE comes out as 5 frames.
        assertTrue(CutsceneShapeGenerator.generate(ShapeType.ARC, centre, 5, 0, 1, 10, null, false).isEmpty());
        assertTrue(CutsceneShapeGenerator.generate(ShapeType.ARC, null, 5, 0, 8, 10, null, false).isEmpty());
        assertEquals(3, CutsceneShapeGenerator.generate(ShapeType.ARC, centre, 5, 0, 2, 10, null, false).size());
        assertEquals(4, CutsceneShapeGenerator.generate(ShapeType.CIRCLE, centre, 5, 0, 2, 10, null, false).size());
        assertEquals(64, CutsceneShapeGenerator.generate(ShapeType.SPIRAL, centre, 5, 0, 500, 10, null, false).size());
        assertEquals(65, CutsceneShapeGenerator.generate(ShapeType.CIRCLE, centre, 5, 0, 500, 10, null, false).size());
        assertEquals(5, CutsceneShapeGenerator.generate(ShapeType.SQUARE, centre, 5, 0, 20, 10, null, false).size());

        // A 0.2 radius is raised to 1.0, and a height of 6 lifts the last frame to y 76. A null
        // interpolation becomes CATMULL_ROM. With true, every frame looks at the point one block
        // above the centre.
        List<CameraKeyframe> tiny = CutsceneShapeGenerator.generate(ShapeType.CIRCLE, centre, 0.2, 6, 4, 0.5, null, true);
        assertEquals(1.0, tiny.getFirst().getLocation().distance(centre), 1e-9);
        assertEquals(76.0, tiny.getLast().getLocation().getY(), 1e-9);
        for (CameraKeyframe kf : tiny) {
            assertEquals(0.3, kf.getDurationSeconds(), 1e-9);
            assertEquals(InterpolationType.CATMULL_ROM, kf.getInterpolation());
            assertEquals(EasingType.LINEAR, kf.getEasing());
            assertFalse(kf.isStopAtPoint());
            assertEquals(new Location(server.getWorld(), 0, 71, 0, 90, 0), kf.getLookAtLocation());
        }
        // A total of 10 s over a square's four sides gives 2.5 s per frame. A total of 1 s would
        // give 0.25 but comes out at 0.5.
        assertEquals(2.5, CutsceneShapeGenerator.generate(ShapeType.SQUARE, centre, 5, 0, 8, 10,
                InterpolationType.LINEAR, false).getFirst().getDurationSeconds(), 1e-9);
        assertEquals(0.5, CutsceneShapeGenerator.generate(ShapeType.SQUARE, centre, 5, 0, 8, 1,
                InterpolationType.LINEAR, false).getFirst().getDurationSeconds(), 1e-9);
    }

    @Test
    void totalDurationMatchesPlayback() {
        Cutscene cs = plugin.getCutsceneManager().create("timed");
        // Expected totals for a, b and c: 1 + 0.5 + 1 (b's pause) + 2 = 4.5. A 1 s pause on the
        // final frame gives 3.5, and making b an instant cut drops its 0.5 s to give 3.0.
        assertEquals(0.0, cs.getTotalDurationSeconds());
        CameraKeyframe a = new CameraKeyframe(at(10, 70, 10), 1.0);
        CameraKeyframe b = new CameraKeyframe(at(14, 70, 10), 0.5);
        b.setPauseSeconds(1.0);
        CameraKeyframe c = new CameraKeyframe(at(18, 70, 10), 2.0);
        cs.setKeyframes(List.of(a, b, c));
        assertEquals(4.5, cs.getTotalDurationSeconds(), 1e-9);
        c.setPauseSeconds(1.0);
        assertEquals(3.5, cs.getTotalDurationSeconds(), 1e-9);
        b.setInterpolation(InterpolationType.INSTANT_CUT);
        assertEquals(3.0, cs.getTotalDurationSeconds(), 1e-9);
        b.setInterpolation(InterpolationType.LINEAR);

        // With b linear again the total is 3.5 s, or 70 ticks, and playback must end within 5
        // ticks of that, capped at 200.
        plugin.getCutscenePlayer().play(player, cs);
        int ticks = 0;
        while (plugin.getCutscenePlayer().isPlaying(player.getUniqueId()) && ticks < 200) {
            tick(1);
            ticks++;
        }
        assertEquals(70, ticks, 5);
    }

    @Test
    void cameraKeyframeClamps() {
        // Duration has a floor of 0.1 s, which is 2 ticks. Pause is kept within 0..60, pitch
        // within 0.5..2, volume at 0 or above, particles within 1..200, and title stay at 0 or
        // above. Actor speed is capped at 3.
        CameraKeyframe kf = new CameraKeyframe(null, 0);
        assertEquals(0.1, kf.getDurationSeconds());
        assertEquals(2, kf.getDurationTicks());
        kf.setDurationSeconds(-4);
        assertEquals(0.1, kf.getDurationSeconds());
        kf.setPauseSeconds(99);
        assertEquals(60.0, kf.getPauseSeconds());
        kf.setPauseSeconds(-1);
        assertEquals(0.0, kf.getPauseSeconds());
        kf.setSoundPitch(5);
        assertEquals(2.0f, kf.getSoundPitch());
        kf.setSoundPitch(0);
        assertEquals(0.5f, kf.getSoundPitch());
        kf.setSoundVolume(-1);
        assertEquals(0.0f, kf.getSoundVolume());
        kf.setParticleCount(0);
        assertEquals(1, kf.getParticleCount());
        kf.setParticleCount(999);
        assertEquals(200, kf.getParticleCount());
        kf.setTitleStay(-5);
        assertEquals(0, kf.getTitleStay());
        kf.setInterpolation(null);
        assertEquals(InterpolationType.CATMULL_ROM, kf.getInterpolation());
        ActorAction action = new ActorAction();
        action.setSpeed(9);
        assertEquals(3.0, action.getSpeed());
    }

    @Test
    void cutsceneFileReadsBackEqualAfterSave() {
        // Every setting differs from its default, and the 12 keyframes cycle their enums by i % n.
        // Save followed by loadAll must therefore carry each field through the file for
        // assertSameState to pass. The two focus cues cover a location-only cue and an NPC cue
        // with a null location.
        Cutscene cs = new Cutscene("full");
        cs.setDisplayName("<gold>Full");
        cs.setAllowSkip(false);
        cs.setHideOtherPlayers(false);
        cs.setFadeInMode(FadeMode.BLINDNESS);
        cs.setFadeOutMode(FadeMode.NONE);
        cs.setLocalTime(18000);
        cs.setLocalWeather("DOWNFALL");
        cs.setBossBarTitle("{cutscene_name}");
        cs.setEndLocationMode(EndLocationMode.CUSTOM_LOCATION);
        cs.setEndLocation(new Location(server.getWorld(), 1, 66, 2, 30, 15));
        for (int i = 0; i < 12; i++) {
            CameraKeyframe kf = new CameraKeyframe(new Location(server.getWorld(), i, 70, 3, i * 10, -5), 1 + i * 0.25);
            kf.setStopAtPoint(i % 2 == 0);
            kf.setPauseSeconds(i % 3);
            kf.setInterpolation(InterpolationType.values()[i % 3]);
            kf.setEasing(EasingType.values()[i % 4]);
            kf.setLookAtLocation(at(0, 65, i));
            kf.setLookAtNpcId("npc" + i);
            kf.setTitle("T" + i);
            kf.setSubtitle("S" + i);
            kf.setTitleFadeIn(i);
            kf.setTitleStay(20 + i);
            kf.setTitleFadeOut(5);
            kf.setActionBar("A" + i);
            kf.setChatMessage("C" + i);
            kf.setSound("BLOCK_NOTE_BLOCK_BELL");
            kf.setSoundVolume(0.5f);
            kf.setSoundPitch(1.5f);
            kf.setParticle("FLAME");
            kf.setParticleCount(30);
            kf.setCommands(List.of("say " + i));
            ActorAction action = new ActorAction("guard", ActorAction.ActionType.values()[i % 6], at(i, 65, 0), "arg" + i, 1.0);
            action.setSpeed(2.5);
            kf.getActorActions().add(action);
            cs.getKeyframes().add(kf);
        }
        cs.getFocusPoints().add(new FocusKeyframe(2, 1, EasingType.EASE_OUT, at(5, 66, 5), "", "door"));
        cs.getFocusPoints().add(new FocusKeyframe(4, 0.5, EasingType.LINEAR, null, "guard", ""));
        plugin.getCutsceneManager().save(cs);
        plugin.getCutsceneManager().loadAll();
        assertSameState(cs, plugin.getCutsceneManager().get("full"), "cutscene");
    }

    @Test
    void undoAndRedoStopAtTheirBounds() {
        CutsceneEditorManager editor = plugin.getCutsceneEditorManager();
        Cutscene cs = plugin.getCutsceneManager().create("hist");
        editor.selectCutscene(player, cs);
        // With no history, undo and redo each return false and send their empty message.
        assertFalse(editor.undo(player));
        assertGot("cutscene.editor.undo-empty");
        assertFalse(editor.redo(player));
        assertGot("cutscene.editor.redo-empty");
        // Of 32 adds, only 30 can be undone, so the history keeps 30 steps and 2 keyframes remain;
        // redo restores all 32.
        for (int i = 0; i < 32; i++) editor.addPoint(player, 1, false);
        int undone = 0;
        while (editor.undo(player)) undone++;
        assertEquals(30, undone);
        assertEquals(2, plugin.getCutsceneManager().get("hist").getKeyframes().size());
        int redone = 0;
        while (editor.redo(player)) redone++;
        assertEquals(30, redone);
        assertEquals(32, cs.getKeyframes().size());
        // A new edit after an undo discards the redo step. Selecting another cutscene clears the
        // undo history.
        editor.undo(player);
        editor.addPoint(player, 1, false);
        assertFalse(editor.canRedo(player.getUniqueId()));
        editor.selectCutscene(player, plugin.getCutsceneManager().create("other"));
        assertFalse(editor.canUndo(player.getUniqueId()));
    }
}
