/*
 * Tests EditorActivity opened from an intent that carries a saved project's id. Before each test,
 * a project named "Trip" is saved with two lanes: a 320x180 PNG photo clip and a WAV voice clip,
 * both running from 0 to 4000 ms. Each test opens the editor, runs its private tools and dialogs
 * by name through Screens, and answers the dialogs. It then reads the editor's in-memory project
 * through reflection and finds clips by id, because the editor edits the project it loaded, not
 * the objects built here. Other tests cover capture, library import, 3D layers, export queueing,
 * edge trimming, casting and phone voice synthesis.
 */
package com.pririto.noiseremover.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.material.slider.Slider;
import com.pririto.noiseremover.Screens;
import com.pririto.noiseremover.Wavs;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;

import android.media.MediaMetadataRetriever;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pririto.noiseremover.StandIn;
import com.pririto.noiseremover.WsClient;
import com.pririto.noiseremover.cast.CastController;
import com.pririto.noiseremover.job.LocalQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The editor as the app opens it: an intent naming a saved project. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    /**
     * Application context used for the project files, the stores, the shadows and the intents.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The project saved by savedProject; photo and voice are kept only for their ids, since the
     * editor holds its own copies of the clips.
     */
    private Project project;
    private Clip photo, voice;

    @Before public void savedProject() throws Exception {
        project = new Project();
        project.name = "Trip";
        // The project directory is made before the media is written, so both files sit under the
        // project's own directory.
        File dir = ProjectStore.dirOf(ctx, project.id);
        dir.mkdirs();
        File png = new File(dir, "beach.png");
        Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366AA);
        try (FileOutputStream os = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        // 44100 * 4 at 44100 gives four seconds, which matches the 4000 ms given to the sound
        // asset and to the voice clip.
        File wav = Wavs.write(new File(dir, "voice.wav"), 44100, 1, 44100 * 4, Wavs.sine(220, 0.3, 44100));

        // The still image gets a duration of 0; only the audio asset carries a media length.
        Project.Asset image = asset("image", png, 0), sound = asset("audio", wav, 4000);
        Lane main = new Lane(), audio = new Lane();
        project.lanes.add(main);
        project.lanes.add(audio);
        photo = clip(main, image, 0, 4000);
        voice = clip(audio, sound, 0, 4000);
        ProjectStore.save(ctx, project);
    }

    private Project.Asset asset(String type, File f, long ms) {
        Project.Asset a = new Project.Asset();
        a.type = type;
        a.uri = Uri.fromFile(f).toString();
        a.title = f.getName();
        a.durationMs = ms;
        project.assets.add(a);
        return a;
    }

    /**
     * mediaMs equals the clip's duration, so each clip starts with exactly as much media as it
     * shows.
     */
    private static Clip clip(Lane lane, Project.Asset a, long start, long ms) {
        Clip c = new Clip();
        c.assetId = a.id;
        c.startMs = start;
        c.durationMs = ms;
        c.mediaMs = ms;
        lane.clips.add(c);
        return c;
    }

    /**
     * setup() takes the activity through create, start and resume with the project id extra;
     * settle runs before the activity is handed back.
     */
    private EditorActivity open() {
        Intent i = new Intent(ctx, EditorActivity.class).putExtra(EditorActivity.EXTRA_PROJECT, project.id);
        EditorActivity a = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
        Screens.settle();
        return a;
    }

    /**
     * Reads the private "project" field by reflection, so these tests depend on that field name
     * and type.
     */
    private static Project edited(EditorActivity a) throws Exception {
        java.lang.reflect.Field f = EditorActivity.class.getDeclaredField("project");
        f.setAccessible(true);
        return (Project) f.get(a);
    }

    /**
     * Returns null when no lane holds the id; the delete check relies on that.
     */
    private static Clip clip(Project p, String id) {
        for (Lane l : p.lanes) for (Clip c : l.clips) if (c.id.equals(id)) return c;
        return null;
    }

    @Test public void editsASavedProjectWithTheTimelineTools() throws Exception {
        EditorActivity a = open();
        TimelineView timeline = a.findViewById(com.pririto.noiseremover.R.id.timeline);
        timeline.select(clip(edited(a), photo.id));
        // 1500 ms falls inside the photo's 0–4000 ms span. A split there leaves three clips across
        // the two lanes, and the original id keeps the left part, 1500 ms long.
        timeline.setPlayheadMs(1500);
        Screens.call(a, "runTool", "split");
        Project p = edited(a);
        assertEquals(3, p.lanes.get(0).clips.size() + p.lanes.get(1).clips.size());
        assertEquals(1500, clip(p, photo.id).durationMs);

        timeline.select(clip(p, voice.id));
        Screens.call(a, "runTool", "volume");
        Slider slider = Screens.first(Screens.dialog().getWindow().getDecorView(), Slider.class);
        // A slider value of 50 must become a gain of 0.5 once the dialog is confirmed: 50 / 100.
        slider.setValue(50);
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0.5f, clip(edited(a), voice.id).gain, 0.001f);

        timeline.select(clip(edited(a), photo.id));
        Screens.call(a, "runTool", "transition");
        // Choosing the 0.6 s fade must store the transition as 600 ms on the selected photo clip.
        Screens.item("Fade — 0.6 s");
        assertEquals(600, clip(edited(a), photo.id).transitionMs);

        timeline.select(clip(edited(a), voice.id));
        Screens.call(a, "runTool", "delete");
        // After delete, the lookup by id finds nothing; undo must bring back a clip with the same
        // id.
        assertEquals(null, clip(edited(a), voice.id));
        Screens.call(a, "runTool", "undo");
        assertNotNull(clip(edited(a), voice.id));
        // Every edit is saved with the project.
        assertEquals(0.5f, clip(ProjectStore.load(ctx, project.id), voice.id).gain, 0.001f);
    }

    @Test public void addsMediaFromFiles() throws Exception {
        // The file holds 44100 * 2 frames of a constant 0.1. Robolectric's metadata retriever
        // returns only values registered ahead for a data source, so the 2000 ms duration is
        // registered for this URI before the editor reads it.
        File wav = Wavs.write(new File(ctx.getCacheDir(), "interview.wav"), 44100, 1, 44100 * 2, i -> 0.1);
        Uri uri = Uri.fromFile(wav);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        EditorActivity a = open();
        Screens.call(a, "runTool", "add");
        Screens.item("Pick files");
        // Under Robolectric the picker is recorded, not launched; receiveResult then answers it
        // with the WAV's URI as if a file had been chosen.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        Screens.settle();
        Project p = edited(a);
        // The imported asset is taken as the last one in the list, so the import must append.
        Project.Asset added = p.assets.get(p.assets.size() - 1);
        assertEquals("audio", added.type);
        assertEquals(2000, added.durationMs);
        boolean onTimeline = false;
        for (Lane l : p.lanes) for (Clip c : l.clips) onTimeline |= added.id.equals(c.assetId);
        assertTrue(onTimeline);
    }

    @Test public void gradesWithTheFilterStripAndTheAdjustSheet() throws Exception {
        EditorActivity a = open();
        TimelineView timeline = a.findViewById(com.pririto.noiseremover.R.id.timeline);
        timeline.select(clip(edited(a), photo.id));
        Screens.call(a, "runTool", "filter");
        android.view.View sepia = Screens.find(Screens.dialog().getWindow().getDecorView(), "Sepia");
        ((android.view.View) sepia.getParent()).performClick();
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("sepia", clip(edited(a), photo.id).lutId);

        Screens.call(a, "runTool", "adjust");
        android.widget.SeekBar brightness = Screens.first(Screens.dialog().getWindow().getDecorView(), android.widget.SeekBar.class);
        // Progress 150 against a centre of 100 is +50, which is stored as a brightness of 0.5.
        brightness.setProgress(150);                         // +50
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0.5f, clip(edited(a), photo.id).adjust.brightness, 0.001f);
    }

    @Test public void addsAStickerAndWritesItsText() throws Exception {
        EditorActivity a = open();
        Screens.call(a, "runTool", "sticker");
        android.widget.GridLayout grid = Screens.first(Screens.dialog().getWindow().getDecorView(), android.widget.GridLayout.class);
        // Taps the first sticker in the grid; the test does not depend on which sticker it is.
        grid.getChildAt(0).performClick();
        Screens.settle();
        Clip sticker = null;
        // The sticker is found through a lane whose kind is "sticker"; if more than one lane has
        // that kind, the last one wins.
        for (Lane l : edited(a).lanes) if ("sticker".equals(l.kind)) sticker = l.clips.get(0);
        assertNotNull(sticker);
        Screens.call(a, "runTool", "text");
        // No select call comes before the text tool, yet the text must land on the new sticker
        // clip.
        Screens.first(Screens.dialog().getWindow().getDecorView(), android.widget.EditText.class).setText("Sale!");
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sale!", clip(edited(a), sticker.id).text);
    }

    @Test public void picksAStockLibraryItemAndImportsIt() throws Exception {
        // StandIn.signIn("library") is called before the editor opens.
        StandIn.signIn("library");
        EditorActivity a = open();
        Screens.call(a, "libraryBrowser");
        // The library loads asynchronously, so the test waits until "Page 1" is on screen before
        // looking for an item.
        Screens.await(() -> Screens.find(Screens.dialog().getWindow().getDecorView(), "Page 1") != null);
        android.view.View row = Screens.find(Screens.dialog().getWindow().getDecorView(), "Calm river");
        ((android.view.View) row.getParent().getParent()).performClick();
        int before = edited(a).assets.size();
        // The import finishes later, so this polls until the asset count grows; any reflection
        // exception counts as not yet.
        Screens.await(() -> { try { return edited(a).assets.size() > before; } catch (Exception e) { return false; } });
        Project.Asset got = edited(a).assets.get(before);
        assertEquals("image", got.type);
        // The imported image must be a non-empty local file at the asset's URI path.
        assertTrue(new File(Uri.parse(got.uri).getPath()).length() > 0);
        // A page past the end shows the last page, with its items.
        com.pririto.noiseremover.net.LibraryIndex.Page last = com.pririto.noiseremover.net.LibraryIndex.get(a).query("", "", "", 999, 30);
        assertEquals(last.pages, last.page);
        // The clamped last page must hold at least one item or at least one model.
        assertFalse(last.items.isEmpty() && last.models.isEmpty());
    }

    @Test public void bakesA3dModelIntoALayerShownOnThePreview() throws Exception {
        File glb = new File(ctx.getCacheDir(), "robot.glb");
        // The GLB bytes come from Model3DRendererTest.glb(), so this test and the renderer test
        // use the same model.
        java.nio.file.Files.write(glb.toPath(), com.pririto.noiseremover.ai.Model3DRendererTest.glb());
        // Frames are written inside the project's media directory, which is the location checked
        // in the result.
        File out = new File(ProjectStore.dirOf(ctx, project.id), "media/model3d-1");
        Intent start = new Intent(ctx, Model3DActivity.class).putExtra("glbPath", glb.getAbsolutePath())
                .putExtra("name", "Robot").putExtra("outDir", out.getAbsolutePath());
        org.robolectric.android.controller.ActivityController<Model3DActivity> viewer =
                Robolectric.buildActivity(Model3DActivity.class, start).setup();
        // Waits for the "Wave" control to appear before baking; the test treats that as the model
        // viewer being ready.
        Screens.await(() -> Screens.find(viewer.get().getWindow().getDecorView(), "Wave") != null);
        android.view.View bake = Screens.find(viewer.get().getWindow().getDecorView(), "Add as a layer");
        bake.performClick();
        Screens.await(() -> viewer.get().isFinishing());
        // The viewer's result intent must name the same output directory, and the first frame,
        // f000.png, must exist there.
        Intent result = shadowOf(viewer.get()).getResultIntent();
        assertEquals(out.getAbsolutePath(), result.getStringExtra("framesDir"));
        assertTrue(new File(out, "f000.png").isFile());

        EditorActivity a = open();
        // The viewer was not started from this editor, so its result is handed straight to
        // onActivityResult with the editor's request code.
        Screens.call(a, "onActivityResult", 48, android.app.Activity.RESULT_OK, result);
        Clip layer = null;
        // Keeps the last 3D clip that CompositionBuilder.allModel3d finds in the edited project.
        for (Clip c : com.pririto.noiseremover.timeline.CompositionBuilder.allModel3d(edited(a))) layer = c;
        assertNotNull(layer);
        assertTrue(layer.isSticker());
        android.widget.FrameLayout stickers = a.findViewById(com.pririto.noiseremover.R.id.sticker_layer);
        // refreshStickerLayer(true) must put one child view in the sticker layer for the model
        // clip.
        Screens.call(a, "refreshStickerLayer", true);
        assertEquals(1, stickers.getChildCount());       // its first frame, on the preview
    }

    @Test public void recordsWithTheInAppCameraAndTheMicrophone() throws Exception {
        EditorActivity a = open();
        Screens.call(a, "teleprompterEntry");
        // "No script" leads to the in-app CaptureActivity, checked through the next started
        // intent.
        Screens.item("No script");
        Intent cam = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), cam.getComponent().getClassName());
        // Writes a 64x64 JPEG into the directory the capture intent names, standing in for a real
        // photo taken by the capture screen.
        File take = new File(cam.getStringExtra("dir"), "camera-1.jpg");
        try (FileOutputStream os = new FileOutputStream(take)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, os);
        }
        shadowOf(a).receiveResult(cam, android.app.Activity.RESULT_OK,
                new Intent().putExtra("path", take.getAbsolutePath()).putExtra("kind", "image"));
        Screens.settle();
        // The capture result must become the newest asset, with the taken file's URI.
        assertEquals(Uri.fromFile(take).toString(), edited(a).assets.get(edited(a).assets.size() - 1).uri);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The fake microphone sleeps 5 ms on each read and fills the buffer with a repeating 0 to
        // 6 byte pattern, so the recording gets non-zero data at a steady pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try { Thread.sleep(5); } catch (InterruptedException ignored) { }
                for (int i = off; i < off + len; i++) b[i] = (byte) (i % 7);
                return len;
            }
        });
        int before = edited(a).assets.size();
        Screens.call(a, "recordAudio");
        Screens.item("Uncompressed");
        // About 300 ms of recording before "Stop & add" is pressed.
        Thread.sleep(300);
        Screens.button(DialogInterface.BUTTON_POSITIVE);      // Stop & add
        // The take is written; the host can't read a recording's length back, so it stops there.
        File media = new File(ProjectStore.dirOf(ctx, project.id), "media");
        // Takes are found by the name pattern take-*.wav in the project's media directory; exactly
        // one must exist.
        File[] takes = media.listFiles((dir, name) -> name.startsWith("take-") && name.endsWith(".wav"));
        assertEquals(1, takes.length);
        // The take is parsed with WavCodec: it must be mono and have at least one frame.
        com.pririto.noiseremover.wav.WavCodec.WavInfo info = com.pririto.noiseremover.wav.WavCodec.parse(takes[0]);
        assertEquals(1, info.channels);
        assertTrue(info.frameCount() > 0);
        assertEquals(before, edited(a).assets.size());
    }

    @Test public void theInAppCameraOpensAndSaysTheHostHasNoCamera() {
        // With camera and microphone permissions granted, CaptureActivity must show "The camera is
        // not available" under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        Intent i = new Intent(ctx, CaptureActivity.class).putExtra(CaptureActivity.EXTRA_DIR, ctx.getCacheDir().getPath());
        CaptureActivity cam = Robolectric.buildActivity(CaptureActivity.class, i).setup().get();
        Screens.await(() -> Screens.find(cam.getWindow().getDecorView(), "The camera is not available") != null);
        assertNotNull(Screens.find(cam.getWindow().getDecorView(), "The camera is not available"));
    }

    @Test public void queuesAnExportFromTheExportSheet() throws Exception {
        // The test WorkManager is set up before the editor opens, so the export queues its work
        // into it.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        EditorActivity a = open();
        Screens.call(a, "exportSheet");
        Screens.await(() -> Screens.dialog() != null && Screens.dialog().isShowing());
        // The export sheet's list must be shown before rows are chosen.
        assertTrue(Screens.dialog().getListView().isShown());   // the rows show, whatever this host encodes
        Screens.item("Audio only");
        Screens.item("WAV");
        LocalQueue entry = null;
        // Keeps the last queue entry of type "export".
        for (LocalQueue q : LocalQueue.all(ctx)) if ("export".equals(q.type)) entry = q;
        assertNotNull(entry);
        assertEquals("wav", entry.exportKind);
        // Work is looked up as unique work named by the entry's clientJobId; exactly one WorkInfo
        // must exist.
        List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(entry.clientJobId).get();
        assertEquals(1, work.size());
    }

    @Test public void trimsClipEdgesAsFarAsTheirMediaAllows() {
        Project p = new Project();
        Lane captions = com.pririto.noiseremover.Projects.lane(p, "subtitle");
        // Two captions: "Hi" from 2000 to 2900 ms and "Yo" starting at 3080 ms; the second one
        // bounds how far the trim can go.
        Clip caption = com.pririto.noiseremover.Projects.subtitle(captions, "Hi", 2000, 900);
        com.pririto.noiseremover.Projects.subtitle(captions, "Yo", 3080, 500);
        // A 2000 ms video clip of a 3000 ms asset; mediaMs of 3000 leaves 1000 ms of media past
        // its right edge.
        Clip shot = com.pririto.noiseremover.Projects.clip(com.pririto.noiseremover.Projects.lane(p, "video"),
                com.pririto.noiseremover.Projects.asset(p, "video", "file:///v.mp4", 3000), 0, 2000);
        shot.mediaMs = 3000;
        TimelineView tl = new TimelineView(ctx, null);
        tl.setProject(p, null);
        tl.layout(0, 0, 1000, 400);               // 40 px a second; lanes centred at y 44 and 99
        tl.select(caption);
        // Moving from x 80 to 40 is -40 px, which is -1000 ms at 40 px a second, so the caption's
        // start moves from 2000 to 1000.
        drag(tl, 80, 44, 40);                      // its left edge 1 s earlier: a caption has no in-point
        assertEquals(1000, caption.startMs);
        tl.select(shot);
        // Moving from x 78 to 118 is +40 px, or +1000 ms, so the duration grows from 2000 to 3000,
        // the full length of the media.
        drag(tl, 78, 99, 118);                     // its right edge to the media's end, by the caption at 3080
        assertEquals(3000, shot.durationMs);
    }

    /**
     * Sends one down, move and up sequence at a fixed y, 50 ms apart, straight to onTouchEvent.
     */
    private static void drag(TimelineView v, float fromX, float y, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        v.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, toX, y, 0));
        v.onTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test public void castsTheEditorToABigScreen() throws Exception {
        EditorActivity a = open();
        Screens.call(a, "runTool", "cast");
        // The cast controller is read from the private "cast" field, after the "cast" tool has
        // run, to get its port and code.
        java.lang.reflect.Field f = EditorActivity.class.getDeclaredField("cast");
        f.setAccessible(true);
        CastController cast = (CastController) f.get(a);
        // A WebSocket client connects to the cast server's port, with the cast code in the path.
        try (WsClient screen = new WsClient(cast.port(), "/ws?c=" + cast.code())) {
            screen.readText();                                   // hello
            // The second message carries the editor's state under "s"; its project id must match
            // the one opened.
            JSONObject state = new JSONObject(screen.readText()).getJSONObject("s");
            assertEquals(project.id, state.getJSONObject("project").getString("id"));
            // A "seek" op sent from the screen side must move the editor's playhead to 2500 ms.
            screen.sendText("{\"t\":\"op\",\"op\":{\"k\":\"seek\",\"ms\":2500}}");
            TimelineView timeline = a.findViewById(com.pririto.noiseremover.R.id.timeline);
            Screens.await(() -> timeline.getPlayheadMs() == 2500);
            assertEquals(2500, timeline.getPlayheadMs());
        } finally {
            // The server is shut down in finally, so it stops even when an assertion fails.
            cast.shutdown();
        }
    }

    @Test public void voicesAScriptWithThePhoneVoiceAsFarAsTheHostSpeaks() throws Exception {
        EditorActivity a = open();
        Screens.call(a, "aiVoiceDialog");
        android.view.View box = Screens.dialog().getWindow().getDecorView();
        Screens.first(box, android.widget.EditText.class).setText("Welcome to the beach");
        // "Phone voice:" opens a voice picker, a dialog separate from the AI voice dialog.
        Screens.find(box, "Phone voice:").performClick();          // the voice picker
        Screens.settle();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing() && picker != Screens.dialog());
        // The picker is cancelled while the engine is still starting, before any voices are
        // listed.
        picker.cancel();                                            // back, while the voices are listed
        Screens.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // The shadow engine does not finish initialising by itself, so the test calls onInit with
        // SUCCESS by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // Waits for the "tts-catalog" thread to end, so a voice list shown late after the cancel
        // would already be on screen.
        Screens.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "tts-catalog".equals(t.getName())));
        Screens.settle();
        assertTrue(picker == org.robolectric.shadows.ShadowDialog.getLatestDialog());   // no voice list after the cancel
        android.speech.tts.TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();

        Screens.call(a, "phoneVoice", "Welcome to the beach");
        // phoneVoice must create a new engine, which shows as a newer last instance than the one
        // kept in before.
        Screens.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before
                && ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        android.speech.tts.TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Screens.await(() -> shadowOf(tts).getLastSynthesizeToFileText() != null);
        assertEquals("Welcome to the beach", shadowOf(tts).getLastSynthesizeToFileText());
        // Speech is synthesised to a file whose parent is the project's media directory.
        assertEquals(new File(ProjectStore.dirOf(ctx, project.id), "media"),
                shadowOf(tts).getLastSynthesizeToFile().getParentFile());
        // The host renders no audio: the engine reports an error and the editor says so.
        shadowOf(tts).getUtteranceProgressListener().onError("host");
        // Waits for the toast that reports the synthesis error, then checks its text.
        Screens.await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Speech synthesis failed"));
    }
}
