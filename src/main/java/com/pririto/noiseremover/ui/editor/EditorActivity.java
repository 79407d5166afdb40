package com.pririto.noiseremover.ui.editor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.slider.Slider;
import com.pririto.noiseremover.R;
import com.pririto.noiseremover.ai.CaptionEngine;
import com.pririto.noiseremover.ai.ModelStore;
import com.pririto.noiseremover.ai.SilenceCutter;
import com.pririto.noiseremover.ai.TtsEngine;
import com.pririto.noiseremover.ai.VoiceCatalog;
import com.pririto.noiseremover.audio.LevelMeter;
import com.pririto.noiseremover.audio.StudioRecorder;
import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.billing.CreditsCache;
import com.pririto.noiseremover.brand.BrandApplier;
import com.pririto.noiseremover.brand.BrandKit;
import com.pririto.noiseremover.brand.BrandStore;
import com.pririto.noiseremover.brand.Fonts;
import com.pririto.noiseremover.captions.SrtCodec;
import com.pririto.noiseremover.capture.ProgramLogApply;
import com.pririto.noiseremover.cast.CastController;
import com.pririto.noiseremover.cast.CastDialog;
import com.pririto.noiseremover.effect.AdjustmentEffects;
import com.pririto.noiseremover.effect.Adjustments;
import com.pririto.noiseremover.effect.CaptionAnim;
import com.pririto.noiseremover.effect.CaptionTheme;
import com.pririto.noiseremover.effect.ClipEffects;
import com.pririto.noiseremover.effect.EntranceMotion;
import com.pririto.noiseremover.effect.LutEffects;
import com.pririto.noiseremover.effect.MaskOverlay;
import com.pririto.noiseremover.effect.PostFxEffect;
import com.pririto.noiseremover.effect.SubtitleOverlay;
import com.pririto.noiseremover.export.ExportRules;
import com.pririto.noiseremover.export.ExportSpec;
import com.pririto.noiseremover.export.ExportWorker;
import com.pririto.noiseremover.job.JobBus;
import com.pririto.noiseremover.job.LocalQueue;
import com.pririto.noiseremover.job.NoiseJobWorker;
import com.pririto.noiseremover.media.EncoderCaps;
import com.pririto.noiseremover.net.AssetStore;
import com.pririto.noiseremover.net.ServerClient;
import com.pririto.noiseremover.studio.MixEngine;
import com.pririto.noiseremover.studio.StudioPlayer;
import com.pririto.noiseremover.studio.TimelineMixer;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.CompositionBuilder;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;
import com.pririto.noiseremover.timeline.Templates;
import com.pririto.noiseremover.timeline.UndoStack;
import com.pririto.noiseremover.ui.MainActivity;
import com.pririto.noiseremover.ui.brand.BrandKitActivity;
import com.pririto.noiseremover.ui.capture.RemoteCaptureActivity;
import com.pririto.noiseremover.util.CancelFlag;
import com.pririto.noiseremover.util.Immersive;
import com.pririto.noiseremover.util.Orient;
import com.pririto.noiseremover.wav.WavCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The timeline video editor: preview playback, the tool strip, clip editing,
 * importing and recording media, captions, casting and export.
 */
public class EditorActivity extends AppCompatActivity {
	/** Emoji offered in the sticker picker. */
	private static final String[] EMOJI = { "😀", "😂", "😍", "😎", "🥳", "😱", "👍", "👏", "🙏", "💪", "🔥", "❤", "⭐", "✨", "🎉", "🎯", "💯", "⚡", "☀", "🌙", "🎵", "🎬", "📣", "➡" };

	/** Intent extra: id of the project to open. */
	public static final String EXTRA_PROJECT = "projectId";
	/** Intent extra: a capture kind to open right away — "photo" | "video" | "audio" | "remote". */
	public static final String EXTRA_CAPTURE = "capture";
	/** Fade length given to each piece that auto-cut leaves behind. */
	private static final long AUTOCUT_SMOOTH_MS = 200;

	private Project project;
	private final UndoStack undoStack = new UndoStack();
	private TimelineView timeline;
	private TextView timeText;
	private TextView captionView;
	private FrameLayout stickerLayer;
	private final Handler main = new Handler(Looper.getMainLooper());

	// preview playback — the player walks the project's visual track from each clip's mediaInMs
	private ExoPlayer player;
	private TextView emptyView;
	private ImageButton playBtn;
	private ImageView imageOverlay;
	private boolean previewPlaying;
	private long lastAuxSync;
	private long lastDiskCheck;
	private long lastTickAt;

	private final List<Clip> playlistClips = new ArrayList<>();
	private String auxKey = ""; // signature of the cut the aux mixdown was rendered for
	private StudioPlayer auxAudio;
	private CastController cast;
	private boolean castBannerShown;
	private CastPadView castPad;
	private boolean remoteBarWired;

	// the tool strip: group chips, then a context-aware row of small-icon buttons
	private final Map<String, View> toolViews = new LinkedHashMap<>(); // id → view in tool_strip
	private final Map<String, View> groupChips = new LinkedHashMap<>();
	private String currentGroup = EditorTools.G_EDIT;
	private String lastKindKey = "";

	// stickers are moved on the preview itself (timeline times → preview pixels)
	private String stickerLayerKey = ""; // signature of what the layer currently shows
	private final HashMap<String, Bitmap> imageCache = new HashMap<>();
	private String shownImageAsset;

	// what a cast screen reads from and sends into this editor
	private final CastController.Editor castEditor = new CastController.Editor() {
		@Override public Project project() { return EditorActivity.this.project; }

		@Override public String stateJson() {
			try {
				JSONObject o = new JSONObject();
				o.put("project", EditorActivity.this.project.toJson());
				o.put("playheadMs", timeline.getPlayheadMs());
				o.put("playing", previewPlaying); // read from the screens' threads, where the player may not be asked
				Clip sel = timeline.getSelected();
				o.put("selectedClipId", sel == null ? "" : sel.id);
				return o.toString();
			} catch (Exception e) {
				return "{}";
			}
		}

		@Override public void applyOp(JSONObject op) { applyCastOp(op); }

		@Override public void onScreensChanged(int screens) {
			// a connected screen takes the sound; the phone goes silent
			if (player != null) player.setVolume(screens > 0 ? 0f : 1f);
			if (screens > 0) stopAux();
			if (screens > 0 && !castBannerShown) {
				castBannerShown = true;
				Toast.makeText(EditorActivity.this,
						"Screen connected ✓ — Cast → Remote mode turns this phone into the mouse", Toast.LENGTH_LONG).show();
			}
			if (castPad != null) castPad.setConnected(screens > 0);
		}
	};

	// the clock: advances the playhead while playing and keeps the rest of the screen in step
	private final Runnable tick = new Runnable() {
		@Override public void run() {
			if (player != null) {
				long now = System.currentTimeMillis();
				long ms = timeline.getPlayheadMs();
				if (previewPlaying) {
					Clip top = visualAt(ms);
					long advance;
					if (isVideoClip(top) && player.isPlaying()
							&& player.getCurrentMediaItemIndex() >= 0
							&& player.getCurrentMediaItemIndex() < playlistClips.size()) {
						// a playing video clip is the clock
						ms = playlistClips.get(player.getCurrentMediaItemIndex()).startMs;
						advance = Math.max(0, player.getCurrentPosition());
					} else advance = now - lastTickAt;
					ms += advance;
					long total = project.durationMs();
					if (ms >= total) { pausePlayback(); ms = total; }
					timeline.setPlayheadMs(ms);
					timeline.followPlayhead();
					project.playheadMs = ms;
					syncVisual(ms, false);
					syncAuxDrift(ms);
					if (cast != null) cast.broadcastPos(ms, previewPlaying);
				}
				lastTickAt = now;
				applyPreviewEffectForCurrentItem(false);
				updateTime();
				updateCaption(ms);
				refreshStickerLayer(false);
				if (now - lastDiskCheck > 3000) { lastDiskCheck = now; reloadProjectFromDisk(); }
				if (now - lastJobBar > 500) { lastJobBar = now; refreshJobBar(); }
			}
			main.postDelayed(this, 160);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Orient.apply(this);
		setContentView(R.layout.activity_editor);

		String projectId = getIntent().getStringExtra(EXTRA_PROJECT);
		project = projectId == null ? null : ProjectStore.load(this, projectId);
		if (project == null) { Toast.makeText(this, "Project not found", Toast.LENGTH_LONG).show(); finish(); return; }
		ProjectStore.normalize(project);

		// a cutting surface is not a place the screen should ever dim or lock
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		applyImmersive();

		timeline = findViewById(R.id.timeline);
		timeText = findViewById(R.id.editor_time);
		captionView = findViewById(R.id.preview_caption);
		emptyView = findViewById(R.id.preview_empty);
		playBtn = findViewById(R.id.btn_editor_play);
		stickerLayer = findViewById(R.id.sticker_layer);
		findViewById(R.id.btn_editor_back).setOnClickListener(v -> finish());

		player = new ExoPlayer.Builder(this).build();
		((PlayerView) findViewById(R.id.preview_player)).setPlayer(player);
		timeline.setProject(project, timelineListener());
		buildToolStrip();
		styleCaptionPreview();
		imageOverlay = findViewById(R.id.image_overlay);
		playBtn.setOnClickListener(v -> {
			if (previewPlaying) pausePlayback();
			else startPlayback();
		});
		findViewById(R.id.btn_editor_export).setOnClickListener(v -> exportSheet());
		castPad = findViewById(R.id.cast_pad);
		setupTimelineGrip();

		rebuildPlaylist();
		applyPreviewEffectForCurrentItem(true);
		loadThumbs();
		EncoderCaps.warmAsync(); // probe now, off-thread
		main.post(tick);

		// a capture kind passed by the caller opens the matching recorder
		String boot = getIntent().getStringExtra(EXTRA_CAPTURE);
		if (boot != null && !boot.isEmpty() && savedInstanceState == null) {
			getIntent().removeExtra(EXTRA_CAPTURE);
			main.postDelayed(() -> openRecorder(boot), 350);
		}
	}

	/** Opens the recorder for a capture kind. */
	private void openRecorder(String kind) {
		switch (kind) {
		case "video": teleprompterEntry(); break; // in-app camera: prompter, quality, lens
		case "photo": capturePhoto(); break;
		case "audio": recordAudio(); break;
		case "remote": remoteCapture(); break;
		default: break;
		}
	}

	/** Starts casting and shows the cast dialog. */
	private void openCastDialog() {
		try {
			if (cast == null) cast = new CastController(this, castEditor);
			cast.start();
		} catch (Exception e) {
			Toast.makeText(this, "Could not start casting: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		CastDialog.show(this, cast, new CastDialog.Actions() {
			@Override public void onRemoteMode() { setRemoteMode(true); }
			@Override public void onStopCasting() {
				setRemoteMode(false);
				if (cast != null) cast.shutdown();
			}
		});
	}

	/** Remote mode hides the timeline and tools; the phone becomes the pad for the big screen. */
	private void setRemoteMode(boolean on) {
		if (on && cast != null) castPad.bind(cast);
		castPad.setVisibility(on ? View.VISIBLE : View.GONE);
		findViewById(R.id.editor_toolrow).setVisibility(on ? View.GONE : View.VISIBLE);
		findViewById(R.id.timeline_grip).setVisibility(on ? View.GONE : View.VISIBLE);
		timeline.setVisibility(on ? View.GONE : View.VISIBLE);
		findViewById(R.id.remote_bar).setVisibility(on ? View.VISIBLE : View.GONE);
		if (on && !remoteBarWired) {
			remoteBarWired = true;
			findViewById(R.id.remote_play).setOnClickListener(v -> {
				if (previewPlaying) pausePlayback();
				else startPlayback();
				((ImageButton) v).setImageResource(previewPlaying
						? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			});
			findViewById(R.id.remote_undo).setOnClickListener(v -> doUndo());
			findViewById(R.id.remote_redo).setOnClickListener(v -> doRedo());
			// edits the text of the selected caption or text sticker
			findViewById(R.id.remote_kbd).setOnClickListener(v -> {
				Clip sel = timeline.getSelected();
				if (sel != null && (sel.isSubtitle() || (sel.isSticker() && sel.assetId == null))) editSubtitleText();
				else Toast.makeText(this, "Select a caption or text sticker on the big screen first", Toast.LENGTH_SHORT).show();
			});
			findViewById(R.id.remote_stop).setOnClickListener(v -> setRemoteMode(false));
		}
	}

	private Clip clipById(String id) {
		if (id == null || id.isEmpty()) return null;
		for (Lane lane : project.lanes)
			for (Clip c : lane.clips) if (id.equals(c.id)) return c;
		return null;
	}

	/**
	 * Edits sent from a cast screen. Every mutating op does what the same gesture
	 * does on this screen, then the new state is broadcast back.
	 */
	private void applyCastOp(JSONObject p) {
		String k = p.optString("k");
		Clip clip = clipById(p.optString("clipId"));
		switch (k) {
		case "select": timeline.select(clip); break;
		case "seek": {
			long ms = Math.max(0, p.optLong("ms"));
			timeline.setPlayheadMs(ms);
			project.playheadMs = ms;
			seekPreview(ms);
			updateTime();
			break;
		}
		case "play": startPlayback(); break;
		case "pause": pausePlayback(); break;
		case "split":
			if (clip == null) break;
			timeline.select(clip);
			timeline.setPlayheadMs(p.optLong("atMs", timeline.getPlayheadMs()));
			splitSelected(); // same path as the split tool
			break;
		case "delete":
			if (clip == null) break;
			timeline.select(clip);
			deleteSelected();
			break;
		case "transition":
			if (clip == null) break;
			undoStack.push(project);
			clip.transitionMs = Math.max(0, p.optLong("ms"));
			clip.transitionKind = "white".equals(p.optString("kind")) ? "white" : "black";
			afterEdit();
			break;
		case "volume":
			if (clip == null) break;
			undoStack.push(project);
			clip.gain = (float) Math.max(0, Math.min(2.0, p.optDouble("gain", 1)));
			afterEdit();
			break;
		case "effect":
			if (clip == null) break;
			undoStack.push(project);
			String scope = p.optString("scope", "clip");
			Lane lane = project.laneOfClip(clip);
			ProjectStore.applyEffect(project,
					"lane".equals(scope) && lane != null ? lane.id : null,
					"clip".equals(scope) ? clip.id : null,
					p.optString("effectId", ""));
			afterEdit();
			applyPreviewEffectForCurrentItem(true); // the colour change must show up locally too
			break;
		case "moveClip":
			if (clip == null) break;
			undoStack.push(project);
			String toLane = p.has("laneId") ? p.optString("laneId") : null;
			boolean moved = ProjectStore.moveClip(project, clip.id, toLane, Math.max(0, p.optLong("startMs")));
			if (!moved) clip.startMs = Math.max(0, p.optLong("startMs")); // move refused: only shift the start
			afterEdit();
			break;
		case "stickerMove":
			if (clip == null || !clip.isSticker()) break;
			undoStack.push(project);
			clip.stickerX = (float) p.optDouble("x", clip.stickerX);
			clip.stickerY = (float) p.optDouble("y", clip.stickerY);
			clip.stickerScale = (float) p.optDouble("scale", clip.stickerScale);
			stickerLayerKey = "!";
			ProjectStore.save(this, project);
			refreshStickerLayer(true);
			if (cast != null) cast.broadcastState();
			break;
		case "trimClip":
			if (clip == null) break;
			undoStack.push(project);
			clip.startMs = Math.max(0, p.optLong("startMs"));
			clip.durationMs = Math.max(100, p.optLong("durationMs"));
			clip.mediaInMs = Math.max(0, p.optLong("mediaInMs"));
			afterEdit();
			break;
		case "undo": {
			Project t = undoStack.undo(project);
			if (t != null) { project = t; afterRestore(); }
			break;
		}
		case "redo": {
			Project t = undoStack.redo(project);
			if (t != null) { project = t; afterRestore(); }
			break;
		}
		// the same enqueue as the export sheet, so it shows up as one Jobs row
		case "export": {
			String fmt = p.optString("kind", "mp4");
			int capH = p.optInt("h", -1);
			ExportSpec spec = ExportSpec.load(new ExportSpec.Store() {
				@Override public String get(String key, String def) { return getSharedPreferences("editor", MODE_PRIVATE).getString(key, def); }
				@Override public void put(String key, String val) { getSharedPreferences("editor", MODE_PRIVATE).edit().putString(key, val).apply(); }
			});
			spec.applyCast(capH, fmt);
			enqueueSpec(spec);
			if (cast != null) cast.toast("Export queued — it lands in the phone's Jobs tab");
			break;
		}
		// requests that open a dialog on this phone
		case "requestAutocut":
			autoCutDialog();
			break;
		case "requestAdd":
			pickMedia();
			break;
		case "requestText":
			if (clip == null) break;
			timeline.select(clip);
			editSubtitleText();
			break;
		case "requestCaptions":
			captionsMenu();
			break;
		default:
			break;
		}
	}

	/** Resizable timeline panel: drag its grip; the height is remembered. */
	private void setupTimelineGrip() {
		float density = getResources().getDisplayMetrics().density;
		View grip = findViewById(R.id.timeline_grip);
		SharedPreferences sp = getSharedPreferences("editor", MODE_PRIVATE);
		int saved = sp.getInt("timelineH", 0);
		setTimelineHeight(saved > 0 ? saved : (int) Math.min(200 * density,
				getResources().getDisplayMetrics().heightPixels * 0.30f));

		final float[] startY = new float[1];
		final int[] startH = new int[1];
		grip.setOnTouchListener((v, ev) -> {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY[0] = ev.getRawY();
				startH[0] = timeline.getHeight();
				return true;
			case MotionEvent.ACTION_MOVE:
				// dragging up grows the panel
				setTimelineHeight((int) (startH[0] + (startY[0] - ev.getRawY())));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				sp.edit().putInt("timelineH", timeline.getHeight()).apply();
				return true;
			}
			return true;
		});
	}

	private void setTimelineHeight(int px) {
		int minPx = (int) (64 * getResources().getDisplayMetrics().density);
		int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
		ViewGroup.LayoutParams lp = timeline.getLayoutParams();
		lp.height = Math.max(minPx, Math.min(max, px));
		timeline.setLayoutParams(lp);
	}

	private void doUndo() { Project u = undoStack.undo(project); if (u != null) { project = u; afterRestore(); } }

	private void doRedo() { Project r = undoStack.redo(project); if (r != null) { project = r; afterRestore(); } }

	/** A cutting surface should not throw up system bars mid-drag. */
	private void applyImmersive() {
		Immersive.apply(getWindow());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) applyImmersive();
	}

	/**
	 * The bottom of the editor: group chips always visible, and one row underneath
	 * that shows the chosen group's tools for the current selection
	 * ({@link EditorTools#rowFor}).
	 */
	private void buildToolStrip() {
		LinearLayout groups = findViewById(R.id.group_strip);
		groups.removeAllViews();
		groupChips.clear();
		toolViews.clear();

		for (String g : EditorTools.GROUPS) {
			View chip = tool(iconFor(EditorTools.groupIconKey(g)), EditorTools.groupLabel(g), v -> pickGroup(g, true));
			chip.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			groupChips.put(g, chip);
			groups.addView(chip);
		}

		for (EditorTools.Tool t : EditorTools.ALL)
			toolViews.put(t.id, tool(iconFor(t.iconKey), t.label, v -> runTool(t.id)));

		refreshBottomRows(timeline == null ? null : timeline.getSelected());
	}

	private EditorTools.Sel selFacts(Clip sel) {
		EditorTools.Sel s = EditorTools.Sel.none();
		s.visualClips = ProjectStore.visualClipCount(project, null);
		for (Lane l : project.lanes)
			for (Clip c : l.clips)
				if (TimelineMixer.hasAudio(project, c)) { s.projectHasAudio = true; break; }
		if (sel == null) return s;
		s.selected = true;
		s.subtitle = sel.isSubtitle();
		s.sticker = sel.isSticker();
		s.textual = s.subtitle || (s.sticker && sel.assetId == null);
		s.media = !(s.subtitle || s.sticker);
		s.audioOnly = sel.audioOnly;
		s.hasAudio = TimelineMixer.hasAudio(project, sel);
		Project.Asset a = sel.assetId == null ? null : project.assetById(sel.assetId);
		if (a != null) {
			s.video = "video".equals(a.type);
			s.image = "image".equals(a.type);
			s.audioAsset = "audio".equals(a.type);
		}
		return s;
	}

	/** Picks the default group when the kind of selection changes, then renders both rows. */
	private void refreshBottomRows(Clip sel) {
		if (toolViews.isEmpty()) return; // not built yet
		EditorTools.Sel s = selFacts(sel);
		String k = EditorTools.kindKey(s);
		if (!k.equals(lastKindKey)) {
			lastKindKey = k;
			currentGroup = EditorTools.defaultGroup(s);
			pickGroup(currentGroup, false);
		}
		renderBottom(s);
	}

	/** Switches the group; a tap re-renders the row, otherwise only the chips are re-highlighted. */
	private void pickGroup(String group, boolean userTapped) {
		currentGroup = group;
		if (userTapped) refreshBottomRows(timeline == null ? null : timeline.getSelected());
		else for (Map.Entry<String, View> e : groupChips.entrySet())
			setTileActive(e.getValue(), e.getKey().equals(currentGroup));
	}

	private void renderBottom(EditorTools.Sel s) {
		for (Map.Entry<String, View> e : groupChips.entrySet())
			setTileActive(e.getValue(), e.getKey().equals(currentGroup));
		LinearLayout row = findViewById(R.id.tool_strip);
		row.removeAllViews();
		List<EditorTools.Tool> tools = EditorTools.rowFor(currentGroup, s);
		for (EditorTools.Tool t : tools) {
			View v = toolViews.get(t.id);
			if (v == null) continue;
			if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
			row.addView(v);
		}
		if (!s.selected) row.addView(rowHint()); // a hint reads better than a short strip
		// the row keeps whatever scroll x it had from the previous group
		View sc = findViewById(R.id.action_scroll);
		if (sc != null) sc.post(() -> sc.scrollTo(0, 0));
	}

	/** Quiet placeholder shown in the row when nothing is selected yet. */
	private View rowHint() {
		float d = getResources().getDisplayMetrics().density;
		TextView t = new TextView(this);
		t.setText("Tap a clip to edit it");
		t.setTextSize(11);
		t.setTextColor(0xFF8B98A8);
		int pad = (int) (8 * d);
		t.setPadding(pad, 0, pad, 0);
		t.setGravity(Gravity.CENTER_VERTICAL);
		return t;
	}

	private int iconFor(String key) {
		switch (key) {
		case "split": return R.drawable.ic_ed_split;
		case "delete": return R.drawable.ic_ed_delete;
		case "clean": return R.drawable.ic_ed_clean;
		case "volume": return R.drawable.ic_ed_volume;
		case "music": return R.drawable.ic_ed_music;
		case "voice": return R.drawable.ic_ed_voice;
		case "adjust": return R.drawable.ic_ed_adjust;
		case "captions": return R.drawable.ic_ed_captions;
		case "capanim": return R.drawable.ic_ed_capanim;
		case "text": return R.drawable.ic_ed_text;
		case "undo": return R.drawable.ic_ed_undo;
		case "redo": return R.drawable.ic_ed_redo;
		case "add": return R.drawable.ic_ed_add;
		case "rotate": return R.drawable.ic_ed_rotate;
		case "filter": return R.drawable.ic_ed_filter;
		case "fx": return R.drawable.ic_ed_fx;
		case "sticker": return R.drawable.ic_ed_sticker;
		case "brand": return R.drawable.ic_ed_brand;
		case "fade": return R.drawable.ic_ed_fade;
		case "aspect": return R.drawable.ic_ed_aspect;
		case "transition": return R.drawable.ic_ed_transition;
		case "template": return R.drawable.ic_ed_template;
		case "cast": return R.drawable.ic_ed_cast;
		case "autocut": return R.drawable.ic_ed_autocut;
		case "more": return R.drawable.ic_ed_more;
		default: return R.drawable.ic_ed_more;
		}
	}

	private void runTool(String id) {
		switch (id) {
		// ── move
		case "undo": doUndo(); break;
		case "redo": doRedo(); break;
		case "add": pickMedia(); break;
		// ── clip
		case "split": splitSelected(); break;
		case "delete": deleteSelected(); break;
		case "rotate": Orient.toggle(this); stickerLayerKey = "!"; timeline.postInvalidate(); break;
		case "aspect": aspectDialog(); break;
		case "transition": transitionDialog(); break;
		// ── audio
		case "clean": cleanAudioMenu(timeline.getSelected()); break;
		case "music": aiMusicDialog(); break;
		case "voice": aiVoiceDialog(); break;
		case "volume": volumeDialog(); break;
		case "autocut": autoCutDialog(); break;
		// ── text
		case "captions": captionsMenu(); break;
		case "text": editSubtitleText(); break;
		case "capstyle": captionStyleDialog(); break;
		case "capanim": captionAnimDialog(); break;
		// ── stickers
		case "sticker": stickerDialog(); break;
		// ── overlay
		case "fx": effectDialog(); break;
		case "filter": filterDialog(); break;
		case "adjust": adjustDialog(); break;
		case "mask": maskDialog(); break;
		case "brand": brandDialog(); break;
		case "template": templateDialog(); break;
		// ── other
		case "cast": openCastDialog(); break;
		case "more": clipContextMenu(timeline.getSelected()); break;
		default:
			Toast.makeText(this, "That tool isn't wired up yet", Toast.LENGTH_SHORT).show();
		}
	}

	private View tool(int iconRes, String label, View.OnClickListener go) {
		float d = getResources().getDisplayMetrics().density;
		LinearLayout cell = new LinearLayout(this);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER);
		cell.setContentDescription(label);
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
		cell.setBackgroundResource(tv.resourceId);
		cell.setLayoutParams(new LinearLayout.LayoutParams((int) (64 * d), ViewGroup.LayoutParams.MATCH_PARENT));
		int pad = (int) (4 * d);
		cell.setPadding(0, pad, 0, pad);

		ImageView icon = new ImageView(this);
		icon.setImageResource(iconRes);
		icon.setColorFilter(0xFFD7DEE8);
		icon.setLayoutParams(new LinearLayout.LayoutParams((int) (24 * d), (int) (24 * d)));
		cell.addView(icon);

		TextView txt = new TextView(this);
		txt.setText(label);
		txt.setTextSize(10);
		txt.setTextColor(0xFFD7DEE8);
		txt.setMaxLines(1);
		txt.setEllipsize(TextUtils.TruncateAt.END);
		txt.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tp.topMargin = (int) (2 * d);
		txt.setLayoutParams(tp);
		cell.addView(txt);

		cell.setOnClickListener(go);
		return cell;
	}

	private void setTileActive(View cell, boolean active) {
		int c = active ? 0xFFFFFFFF : 0xFF7A8798;
		if (!(cell instanceof ViewGroup)) return;
		ViewGroup vg = (ViewGroup) cell;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			if (child instanceof ImageView) ((ImageView) child).setColorFilter(c);
			else if (child instanceof TextView) ((TextView) child).setTextColor(c);
		}
	}

	private TimelineView.Listener timelineListener() {
		return new TimelineView.Listener() {
			@Override public void onSelect(Clip clip) {
				refreshBottomRows(clip);
				refreshStickerLayer(true);
				if (cast != null) cast.broadcastSel(clip == null ? null : clip.id);
			}

			@Override public void onSeek(long ms) {
				project.playheadMs = ms;
				seekPreview(ms);
				updateTime();
				if (cast != null) cast.broadcastPos(ms, player.isPlaying());
			}

			@Override public void onBeginEdit() { undoStack.push(project); }

			@Override public void onEdited() { afterEdit(); }
		};
	}

	// ─── clip actions ─────────────────────────────────────────────

	/** The clip-level menu (clean the voice, split off the sound, …). */
	private void clipContextMenu(Clip clip) {
		if (clip == null) return;
		Project.Asset asset = project.assetById(clip.assetId);
		boolean isVideo = asset != null && "video".equals(asset.type);
		List<String> options = new ArrayList<>();
		List<Runnable> actions = new ArrayList<>();
		if (TimelineMixer.hasAudio(project, clip)) {
			options.add("🎧 Clean audio with AI…");
			actions.add(() -> cleanAudioMenu(clip));
		}
		if (isVideo && !clip.audioOnly) {
			options.add("🔀 Detach sound to its own track");
			actions.add(() -> {
				undoStack.push(project);
				Clip audio = ProjectStore.detachAudio(project, clip.id);
				afterEdit();
				if (audio != null) Toast.makeText(this, "Sound is now its own track — delete either part", Toast.LENGTH_LONG).show();
			});
			options.add("🎵 Keep sound only (hide the picture)");
			actions.add(() -> { undoStack.push(project); clip.audioOnly = true; afterEdit(); });
		}
		if (clip.audioOnly) {
			options.add("🎬 Show the picture again");
			actions.add(() -> { undoStack.push(project); clip.audioOnly = false; afterEdit(); });
		}
		if (options.isEmpty()) return;
		new AlertDialog.Builder(this).setTitle("This clip")
				.setItems(options.toArray(new String[0]), (d, w) -> actions.get(w).run())
				.setNegativeButton("Cancel", null).show();
	}

	/** A ready-made look: effects, transitions, mask and caption style in one go, plus optional music. */
	private void templateDialog() {
		String[] names = new String[Templates.ALL.length + 1];
		for (int i = 0; i < Templates.ALL.length; i++) names[i] = Templates.ALL[i].label;
		names[Templates.ALL.length] = "🖼 Just a mask / frame…";
		new AlertDialog.Builder(this).setTitle("Video templates")
				.setItems(names, (d, which) -> {
					if (which == Templates.ALL.length) { maskDialog(); return; }
					Templates.Look look = Templates.ALL[which];
					undoStack.push(project);
					Templates.apply(project, look);
					afterEdit();
					styleCaptionPreview();
					new AlertDialog.Builder(this).setTitle(look.label + " applied")
							.setMessage("Effects, transitions, mask and caption style are set — masks and photo motion show in the export.\n\nAdd matching music?\n“" + look.musicPrompt + "”")
							.setPositiveButton("🎵 AI music (uses minutes)", (d2, w) -> {
								int sec = (int) Math.min(60, Math.max(10, project.durationMs() / 1000));
								submitGenerated("music", look.musicPrompt, sec);
							})
							.setNegativeButton("Skip", null).show();
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** Mask / frame over the whole video; it shows in the export. */
	private void maskDialog() {
		String[] names = new String[MaskOverlay.MASKS.length];
		int current = 0;
		for (int i = 0; i < names.length; i++) {
			names[i] = MaskOverlay.MASKS[i][1];
			if (MaskOverlay.MASKS[i][0].equals(project.maskId)) current = i;
		}
		new AlertDialog.Builder(this).setTitle("Mask / frame (shows in the export)")
				.setSingleChoiceItems(names, current, (d, w) -> {
					undoStack.push(project);
					project.maskId = MaskOverlay.MASKS[w][0];
					afterEdit();
					d.dismiss();
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** Canvas size presets, or the size of the first video in the project. */
	private void aspectDialog() {
		String[] names = { "Widescreen 16:9 — YouTube, TV", "Portrait 9:16 — Reels, Shorts, Status",
				"Square 1:1 — feed posts", "Portrait 4:5 — Instagram feed", "Match my first video" };
		int[][] sizes = { { 1920, 1080 }, { 1080, 1920 }, { 1080, 1080 }, { 1080, 1350 }, { 0, 0 } };
		new AlertDialog.Builder(this).setTitle("Video size (now " + project.width + "×" + project.height + ")")
				.setItems(names, (d, w) -> {
					int nw = sizes[w][0], nh = sizes[w][1];
					if (nw == 0) { // match the first video clip
						for (Project.Asset a : project.assets) {
							if (!"video".equals(a.type) || a.width <= 0 || a.height <= 0) continue;
							boolean rotated = a.rotation == 90 || a.rotation == 270;
							nw = rotated ? a.height : a.width; nh = rotated ? a.width : a.height; break;
						}
						if (nw == 0) { Toast.makeText(this, "No video in this project yet", Toast.LENGTH_SHORT).show(); return; }
					}
					if (nw == project.width && nh == project.height) return;
					undoStack.push(project);
					project.width = nw; project.height = nh;
					stickerLayerKey = "!";
					afterEdit();
					Toast.makeText(this, "Canvas set to " + nw + "×" + nh
							+ " — exports use this size", Toast.LENGTH_SHORT).show();
				})
				.setNegativeButton("Cancel", null).show();
	}

	// ─── AI verbs at the playhead ─────────────────────────────────

	/** A spoken line at the playhead: the phone's own voice, or a studio voice generated in the background. */
	private void aiVoiceDialog() {
		float d = getResources().getDisplayMetrics().density;
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding((int) (20 * d), (int) (8 * d), (int) (20 * d), 0);

		EditText text = new EditText(this);
		text.setHint("What should the voice say?");
		text.setMinLines(2);
		box.addView(text);

		RadioGroup engine = new RadioGroup(this);
		RadioButton deviceBtn = new RadioButton(this);
		deviceBtn.setId(1); deviceBtn.setText("Phone voice — free, instant"); deviceBtn.setChecked(true);
		RadioButton cloudBtn = new RadioButton(this);
		cloudBtn.setId(2); cloudBtn.setText("Studio voice — natural AI (uses minutes)");
		engine.addView(deviceBtn); engine.addView(cloudBtn);
		box.addView(engine);

		Button pick = new Button(this);
		pick.setAllCaps(false);
		pick.setText(voiceButtonLabel());
		pick.setOnClickListener(v -> phoneVoicePicker(pick, text.getText().toString()));
		box.addView(pick);
		// the voice picker only applies to the phone voice
		engine.setOnCheckedChangeListener((g, id) -> pick.setEnabled(id != 2));

		new AlertDialog.Builder(this).setTitle("🗣 AI voice at the playhead").setView(box)
				.setPositiveButton("Create", (di, w) -> {
					String prompt = text.getText().toString().trim();
					if (prompt.isEmpty()) return;
					if (engine.getCheckedRadioButtonId() == 2) submitGenerated("tts", prompt, 0);
					else phoneVoice(prompt);
				})
				.setNegativeButton("Cancel", null).show();
	}

	/**
	 * Synthesizes a phone-voice WAV into the media folder and imports it as an audio
	 * clip at the playhead, using the saved voice, pitch and rate.
	 */
	private void phoneVoice(String prompt) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Creating the voice…");
		pd.setCancelable(false);
		pd.show();
		Thread t = new Thread(() -> {
			try {
				File dir = new File(ProjectStore.dirOf(this, project.id), "media");
				dir.mkdirs();
				File out = new File(dir, "voice-" + System.currentTimeMillis() + ".wav");
				SharedPreferences p = getSharedPreferences("editor", MODE_PRIVATE);
				String voice = p.getString("phoneVoice", "");
				boolean usedSaved = TtsEngine.synthesizeToFile(this, prompt,
						p.getFloat("phoneVoiceRate", 1f), p.getFloat("phoneVoicePitch", 1f), voice, out);
				runOnUiThread(() -> {
					pd.dismiss();
					if (!usedSaved) Toast.makeText(this, "That voice isn't on this phone any more — used the default.", Toast.LENGTH_LONG).show();
					importCaptured(out, "audio");
				});
			} catch (Exception e) {
				runOnUiThread(() -> { pd.dismiss(); Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); });
			}
		}, "phone-tts");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Opens the phone voice picker over this screen, so the typed script is kept while
	 * voices are auditioned. The choice is saved and shown on the button.
	 */
	private void phoneVoicePicker(Button anchorBtn, String preview) {
		SharedPreferences p = getSharedPreferences("editor", MODE_PRIVATE);
		if (voicePicker != null) voicePicker.dismiss();
		voicePicker = VoicePickerDialog.show(this, preview,
				p.getString("phoneVoice", ""), p.getFloat("phoneVoicePitch", 1f), p.getFloat("phoneVoiceRate", 1f),
				p.getString("phoneVoicePreset", ""),
				(voice, label, pitch, rate, preset) -> {
					getSharedPreferences("editor", MODE_PRIVATE).edit()
							.putString("phoneVoice", voice).putString("phoneVoiceLabel", label)
							.putFloat("phoneVoicePitch", pitch).putFloat("phoneVoiceRate", rate)
							.putString("phoneVoicePreset", preset).apply();
					if (anchorBtn != null) anchorBtn.setText(voiceButtonLabel());
				});
	}

	private VoicePickerDialog.Handle voicePicker;

	private String voiceButtonLabel() {
		SharedPreferences p = getSharedPreferences("editor", MODE_PRIVATE);
		String name = p.getString("phoneVoiceLabel", "Default voice");
		String tag = VoiceCatalog.modSuffix(p.getString("phoneVoicePreset", ""),
				p.getFloat("phoneVoicePitch", 1f), p.getFloat("phoneVoiceRate", 1f));
		return "Phone voice: \uD83D\uDD0A " + name + (tag.isEmpty() ? "" : " \u00b7 " + tag) + " \u25BE";
	}

	/** Describe the music and its length; it is generated in the background. */
	private void aiMusicDialog() {
		float d = getResources().getDisplayMetrics().density;
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding((int) (20 * d), (int) (8 * d), (int) (20 * d), 0);

		EditText text = new EditText(this);
		text.setHint("Describe the music (e.g. soft piano, upbeat pop beat)");
		box.addView(text);

		RadioGroup len = new RadioGroup(this);
		len.setOrientation(RadioGroup.HORIZONTAL);
		int[] secs = { 10, 20, 30, 60 };
		for (int s : secs) {
			RadioButton b = new RadioButton(this);
			b.setId(s); b.setText(s + "s");
			if (s == 20) b.setChecked(true);
			len.addView(b);
		}
		box.addView(len);

		new AlertDialog.Builder(this).setTitle("🎵 AI music at the playhead (uses minutes)").setView(box)
				.setPositiveButton("Generate", (di, w) -> {
					String prompt = text.getText().toString().trim();
					if (prompt.isEmpty()) return;
					int chosen = len.getCheckedRadioButtonId();
					submitGenerated("music", prompt, chosen > 0 ? chosen : 20);
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** Same queue+WorkManager path as Clean audio — the result lands at the playhead. */
	private void submitGenerated(String type, String prompt, int seconds) {
		submitGenerated(type, prompt, seconds, 1f);
	}

	/** @param bedGain gain given to the generated clip */
	private void submitGenerated(String type, String prompt, int seconds, float bedGain) {
		ProjectStore.save(this, project);
		LocalQueue entry = LocalQueue.create(this, "", "tts".equals(type) ? "AI voice" : "AI music", false);
		entry.type = type;
		entry.keep = type; // the worker routes on this
		entry.genPrompt = prompt;
		entry.genSeconds = seconds;
		entry.genGain = bedGain;
		entry.editorProjectId = project.id;
		entry.editorInsertMs = timeline.getPlayheadMs();
		entry.addLog(("tts".equals(type) ? "AI voice: " : "AI music: ") + prompt);
		entry.save(this);

		OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(NoiseJobWorker.class)
				.setInputData(new Data.Builder().putString(NoiseJobWorker.KEY_ID, entry.clientJobId).build())
				.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
				.build();
		WorkManager.getInstance(this).enqueueUniqueWork(entry.clientJobId, ExistingWorkPolicy.KEEP, req);
		Toast.makeText(this, "Generating in the background — it will drop onto the timeline", Toast.LENGTH_LONG).show();
	}

	/** Noise removal (voice and background as separate tracks) or a split by speaker. */
	private void cleanAudioMenu(Clip clip) {
		if (clip == null || !TimelineMixer.hasAudio(project, clip)) {
			Toast.makeText(this, "Select a clip with sound first", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle("🎧 AI clean audio (uses minutes)")
				.setItems(new String[] { "Remove noise — voice & background as separate tracks",
						"Split speakers — one track per person (auto)",
						"Split speakers — 2 people",
						"Split speakers — 3 people" }, (d, which) -> {
					String keep = which == 0 ? "both" : "speakers";
					int n = which == 2 ? 2 : which == 3 ? 3 : 0;
					submitCleanAudio(clip, keep, n);
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** Queues the clip's source file as a background clean-audio job tied to this project and clip. */
	private void submitCleanAudio(Clip clip, String keep, int speakers) {
		Project.Asset asset = project.assetById(clip.assetId);
		if (asset == null) return;
		ProjectStore.save(this, project);
		boolean video = "video".equals(asset.type);
		LocalQueue entry = LocalQueue.create(this, asset.uri,
				asset.title == null || asset.title.isEmpty() ? "clip" : asset.title, video);
		entry.keep = keep;
		entry.numSpeakers = speakers;
		entry.quality = "balanced";
		entry.format = "WAV";
		entry.editorProjectId = project.id;
		entry.editorClipId = clip.id;
		entry.addLog("AI clean audio from the editor: " + keep + (speakers > 0 ? " (" + speakers + " people)" : ""));
		entry.save(this);

		OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(NoiseJobWorker.class)
				.setInputData(new Data.Builder().putString(NoiseJobWorker.KEY_ID, entry.clientJobId).build())
				.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
				.build();
		WorkManager.getInstance(this).enqueueUniqueWork(entry.clientJobId, ExistingWorkPolicy.KEEP, req);
		Toast.makeText(this, "Cleaning in the background — the tracks will appear on this timeline", Toast.LENGTH_LONG).show();
	}

	// ─── background-job bar ───────────────────────────────────────

	private long lastJobBar;

	/** Live progress for this project's jobs currently alive, or a hidden bar. */
	private void refreshJobBar() {
		View bar = findViewById(R.id.editor_job_bar);
		if (bar == null || project == null) return;
		TextView text = findViewById(R.id.editor_job_text);
		ProgressBar pb = findViewById(R.id.editor_job_progress);
		for (LocalQueue e : LocalQueue.all(this)) {
			boolean ours = project.id.equals(e.editorProjectId) || project.id.equals(e.projectId);
			boolean live = "queued".equals(e.phase) || "submitted".equals(e.phase);
			if (ours && live) {
				JobBus.Live l = JobBus.get().liveOf(e.clientJobId);
				String stage = l != null && l.stage != null ? l.stage
						: (e.note == null || e.note.isEmpty() ? "Working…" : e.note);
				int pct = l == null ? -1 : l.percent;
				text.setText(stage + (pct >= 0 ? "  " + pct + "%" : ""));
				pb.setIndeterminate(pct < 0);
				if (pct >= 0) pb.setProgress(pct);
				bar.setVisibility(View.VISIBLE);
				return;
			}
		}
		bar.setVisibility(View.GONE);
	}

	/** A background job rewrote the project file — pick it up. */
	private void reloadProjectFromDisk() {
		Project fresh = ProjectStore.load(this, project.id);
		if (fresh != null && fresh.updatedAt > project.updatedAt) { project = fresh; afterRestore(); }
	}

	/**
	 * Preview volume follows the gain of the clip under the playhead. While a cast
	 * screen holds the sound, this phone stays silent.
	 */
	private void applyPreviewVolume(Clip clip) {
		if (player == null) return;
		if (cast != null && cast.screenCount() > 0) return; // sound is going to a screen
		float g = clip == null ? 1f : Math.max(0f, Math.min(1f, clip.gain));
		if (Math.abs(player.getVolume() - g) > 0.001f) player.setVolume(g);
	}

	/** The visual clip that plays at this instant on the video lane. */
	private Clip visualAt(long ms) {
		Lane lane = CompositionBuilder.videoLane(project);
		if (lane == null) return null;
		for (Clip c : lane.clips) {
			if (c.isSticker() || c.isSubtitle() || c.audioOnly) continue;
			if (ms < c.startMs || ms >= c.endMs()) continue;
			Project.Asset a = project.assetById(c.assetId);
			if (a != null && ("video".equals(a.type) || "image".equals(a.type))) return c;
		}
		return null;
	}

	private boolean isVideoClip(Clip c) {
		Project.Asset a = c == null ? null : project.assetById(c.assetId);
		return a != null && "video".equals(a.type);
	}

	/** Play across the whole cut. */
	private void startPlayback() {
		if (project.durationMs() == 0) { Toast.makeText(this, "Add a video, image or sound first", Toast.LENGTH_SHORT).show(); return; }
		// playing AT the end would pause before the next tick ever ran
		if (timeline.getPlayheadMs() >= project.durationMs() - 40) { timeline.setPlayheadMs(0); project.playheadMs = 0; }
		previewPlaying = true;
		lastTickAt = System.currentTimeMillis();
		ensureAuxAudio();
		syncVisual(timeline.getPlayheadMs(), true);
		syncAux();
		playBtn.setImageResource(android.R.drawable.ic_media_pause);
		if (cast != null) cast.broadcastPos(timeline.getPlayheadMs(), true);
	}

	private void pausePlayback() {
		previewPlaying = false;
		player.pause();
		if (auxAudio != null) auxAudio.pause();
		playBtn.setImageResource(android.R.drawable.ic_media_play);
		if (cast != null) cast.broadcastPos(timeline.getPlayheadMs(), false);
	}

	/**
	 * Keeps the picture on the visual clip at this instant. Video clips are played by the
	 * ExoPlayer playlist; photos (and gaps) pause it and show the image overlay instead.
	 */
	private void syncVisual(long ms, boolean startAtPlayhead) {
		Clip top = visualAt(ms);
		applyPreviewVolume(top);
		if (isVideoClip(top)) {
			if (imageOverlay.getVisibility() != View.GONE) imageOverlay.setVisibility(View.GONE);
			int idx = playlistClips.indexOf(top);
			if (idx < 0) return;
			long mediaMs = ms - top.startMs;
			boolean itemChange = player.getCurrentMediaItemIndex() != idx;
			boolean drifted = Math.abs(player.getCurrentPosition() - mediaMs) > 350;
			if (startAtPlayhead || itemChange || (!previewPlaying && drifted))
				player.seekTo(idx, Math.max(0, mediaMs));
			if (previewPlaying && !player.isPlaying()) player.play();
			else if (!previewPlaying && player.isPlaying()) player.pause();
		} else {
			if (player.isPlaying()) player.pause();
			String aid = top == null ? null : top.assetId;
			if (aid == null) {
				if (shownImageAsset != null || imageOverlay.getVisibility() != View.VISIBLE) {
					shownImageAsset = null;
					imageOverlay.setImageDrawable(null);
					imageOverlay.setVisibility(View.VISIBLE); // empty frame over a covered player
				}
				return;
			}
			if (!aid.equals(shownImageAsset)) {
				shownImageAsset = aid;
				Bitmap bmp = imageCache.get(aid);
				if (bmp == null) {
					Project.Asset a = project.assetById(aid);
					try (InputStream in = getContentResolver().openInputStream(Uri.parse(a.uri))) {
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inSampleSize = 2; // preview resolution, not export resolution
						bmp = BitmapFactory.decodeStream(in, null, o);
						if (bmp != null) imageCache.put(aid, bmp);
					} catch (Exception ignored) {}
				}
				imageOverlay.setImageBitmap(bmp);
				imageOverlay.setVisibility(View.VISIBLE);
			} else if (imageOverlay.getVisibility() != View.VISIBLE) {
				imageOverlay.setVisibility(View.VISIBLE);
			}
		}
	}

	/** The playhead in timeline time. */
	private long timelinePositionMs() {
		return timeline.getPlayheadMs();
	}

	private void seekPreview(long ms) {
		timeline.setPlayheadMs(Math.max(0, ms));
		project.playheadMs = timeline.getPlayheadMs();
		syncVisual(timeline.getPlayheadMs(), true);
		syncAux();
	}

	/**
	 * One playlist item per video clip, clipped to its own mediaInMs range. Gaps and
	 * photos are handled by the clock tick, so the player need not be rebuilt for them.
	 */
	private void rebuildPlaylist() {
		playlistClips.clear();
		Lane lane = CompositionBuilder.videoLane(project);
		List<MediaItem> items = new ArrayList<>();
		if (lane != null) {
			List<Clip> v = new ArrayList<>();
			for (Clip c : lane.clips) {
				if (c.audioOnly) continue; // its sound comes from the aux track
				Project.Asset a = project.assetById(c.assetId);
				if (a != null && "video".equals(a.type)) v.add(c);
			}
			v.sort((a, b) -> Long.compare(a.startMs, b.startMs));
			for (Clip c : v) {
				Project.Asset a = project.assetById(c.assetId);
				items.add(new MediaItem.Builder()
						.setUri(Uri.parse(a.uri))
						.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
								.setStartPositionMs(c.mediaInMs)
								.setEndPositionMs(c.mediaInMs + c.durationMs).build())
						.build());
				playlistClips.add(c);
			}
		}
		emptyView.setVisibility(project.durationMs() == 0 ? View.VISIBLE : View.GONE);
		player.setMediaItems(items);
		player.prepare();
		seekPreview(project.playheadMs);
	}

	/** Premixes every sound outside the video lane into one WAV that plays beside the player. */
	private void ensureAuxAudio() {
		// once a cast screen owns the sound, this phone plays nothing
		if (cast != null && cast.screenCount() > 0) { stopAux(); return; }
		Lane videoLane = CompositionBuilder.videoLane(project);
		StringBuilder sb = new StringBuilder();
		boolean any = false;
		for (Lane lane : project.lanes) {
			if (lane == videoLane) continue; // the player already carries this
			for (Clip c : lane.clips) if (TimelineMixer.hasAudio(project, c)) {
				sb.append(c.id).append(':').append(c.startMs).append(':').append(c.durationMs)
						.append(':').append(c.mediaInMs).append(':').append(c.gain).append(';');
				any = true;
			}
		}
		if (!any) { stopAux(); return; }
		if (sb.toString().equals(auxKey) && auxAudio != null) return;
		stopAux();
		final String key = sb.toString();
		Thread t = new Thread(() -> {
			try {
				File wav = new File(ProjectStore.dirOf(this, project.id), "preview-aux.wav");
				TimelineMixer.render(this, project, wav, videoLane, (d, tot) -> {}, new CancelFlag());
				runOnUiThread(() -> {
					// None once the screen is gone; a player from an earlier premix is let go first.
					if (isDestroyed()) return;
					stopAux();
					try {
						auxAudio = new StudioPlayer(
								Collections.singletonList(new MixEngine.Track(wav, 1f)), (f, tot, p) -> {});
						auxKey = key;
						syncAux();
					} catch (Exception ignored) {}
				});
			} catch (Exception ignored) {}
		}, "aux-premix");
		t.setDaemon(true);
		t.start();
	}

	private void stopAux() {
		if (auxAudio != null) { auxAudio.release(); auxAudio = null; }
		auxKey = "";
	}

	private void syncAux() {
		if (auxAudio == null) return;
		long frame = timelinePositionMs() * auxAudio.sampleRate() / 1000L;
		if (previewPlaying) { auxAudio.seekFrames(frame); auxAudio.play(); }
		else { auxAudio.pause(); auxAudio.seekFrames(frame); }
	}

	/** Re-seeks the aux track when it drifts more than 150 ms from the playhead; checked every 2 s. */
	private void syncAuxDrift(long tlMs) {
		if (auxAudio == null || !previewPlaying) return;
		if (System.currentTimeMillis() - lastAuxSync < 2000) return;
		lastAuxSync = System.currentTimeMillis();
		long inFrame = auxAudio.currentFrame();
		long drift = inFrame * 1000L / Math.max(1, auxAudio.sampleRate()) - tlMs;
		if (Math.abs(drift) > 150) auxAudio.seekFrames(tlMs * auxAudio.sampleRate() / 1000L);
	}

	private void updateTime() {
		long ms = timeline.getPlayheadMs(), total = project.durationMs();
		timeText.setText(String.format(Locale.ROOT, "%d:%02d.%d / %d:%02d",
				ms / 60000, ms / 1000 % 60, ms % 1000 / 100, total / 60000, total / 1000 % 60));
	}

	private void updateCaption(long ms) {
		String text = null;
		for (Lane lane : project.lanes) {
			for (Clip c : lane.clips)
				if (c.isSubtitle() && ms >= c.startMs && ms < c.endMs()) { text = c.text; break; }
			if (text != null) break;
		}
		captionView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		if (text != null) captionView.setText(text);
	}

	private void afterEdit() {
		ProjectStore.normalize(project);
		ProjectStore.save(this, project);
		auxKey = ""; // gains changed — the mixdown is stale
		stickerLayerKey = "!";
		rebuildPlaylist();
		timeline.invalidate();
		refreshBottomRows(timeline.getSelected());
		if (cast != null) cast.broadcastState(); // every connected screen follows
	}

	/** After undo/redo or a reload the whole project object changed. */
	private void afterRestore() {
		ProjectStore.normalize(project);
		ProjectStore.save(this, project);
		auxKey = "";
		stickerLayerKey = "!";
		timeline.setProject(project, timelineListener());
		timeline.select(null);
		rebuildPlaylist();
		loadThumbs();
		if (cast != null) cast.broadcastState();
	}

	private void loadThumbs() {
		// A copy taken here, so imports on this thread meanwhile don't change what the thread walks.
		final Project p = project;
		final List<Project.Asset> assets = new ArrayList<>(project.assets);
		Thread t = new Thread(() -> {
			for (Project.Asset a : assets) {
				if (!"video".equals(a.type) && !"image".equals(a.type)) continue;
				File f = ProjectStore.thumb(this, p, a);
				if (f != null) timeline.loadThumb(a.id, f);
			}
			timeline.postInvalidate();
		}, "thumbs");
		t.setDaemon(true);
		t.start();
	}

	// ─── stickers: emoji or an image, dropped anywhere on the timeline ──

	/** The video rectangle inside the preview box (the player letterboxes too). */
	private Rect contentRect() {
		View box = findViewById(R.id.preview_box);
		int boxW = box.getWidth(), boxH = box.getHeight();
		if (boxW == 0 || boxH == 0) return new Rect(0, 0, 1, 1);
		float videoAr = (float) project.width / Math.max(1, project.height);
		int cw, ch;
		if (videoAr > (float) boxW / boxH) { cw = boxW; ch = (int) (boxW / videoAr); }
		else { ch = boxH; cw = (int) (boxH * videoAr); }
		int x = (boxW - cw) / 2, y = (boxH - ch) / 2;
		return new Rect(x, y, x + cw, y + ch);
	}

	/** Rebuilds the sticker views for the current playhead — only on change. */
	private void refreshStickerLayer(boolean force) {
		long ms = timeline.getPlayheadMs();
		List<Clip> visible = new ArrayList<>();
		StringBuilder key = new StringBuilder();
		for (Clip c : CompositionBuilder.allStickers(project)) {
			if (ms >= c.startMs && ms < c.endMs()) { visible.add(c); key.append(c.id).append(':').append(c.stickerX).append(':').append(c.stickerY).append(':').append(c.stickerScale).append(';'); }
		}
		String k = key.toString();
		if (!force && k.equals(stickerLayerKey)) return;
		stickerLayerKey = k;
		stickerLayer.removeAllViews();
		Rect box = contentRect();
		for (Clip c : visible) {
			View v = stickerView(c, box);
			if (v != null) stickerLayer.addView(v);
		}
	}

	private View stickerView(Clip clip, Rect box) {
		float baseSize = box.height() / 6f * clip.stickerScale; // 1.0 ≈ a sixth of the picture
		View view;
		if (clip.assetId != null) {
			Project.Asset asset = project.assetById(clip.assetId);
			if (asset == null) return null;
			ImageView iv = new ImageView(this);
			// a 3D layer's asset is its folder of frames; the preview shows the first one
			Uri src = "model3d".equals(asset.type) ? Uri.fromFile(new File(Uri.parse(asset.uri).getPath(), "f000.png")) : Uri.parse(asset.uri);
			try (InputStream is = getContentResolver().openInputStream(src)) {
				iv.setImageBitmap(BitmapFactory.decodeStream(is));
			} catch (Exception e) { return null; }
			view = iv;
		} else {
			TextView tv = new TextView(this);
			tv.setText(clip.text);
			// longer text is styled as a caption-like label that fits in the frame
			if (clip.text == null || clip.text.codePointCount(0, clip.text.length()) <= 2) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * 0.8f);
			else {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (clip.text.length() > 14 ? 0.58f : 0.8f) * baseSize);
				tv.setTextColor(0xFFFFFFFF);
				tv.setTypeface(Fonts.bold(this, BrandStore.load(this).fontId));
				tv.setShadowLayer(baseSize / 8f, 0, baseSize / 16f, 0xAA000000);
				tv.setGravity(Gravity.CENTER);
				int maxW = (int) Math.max(box.width() * 0.3f, Math.min(box.width() * 0.88f, Math.min(clip.stickerX, 1 - clip.stickerX) * 2f * box.width() - 8));
				tv.setMaxWidth(maxW);
				if (clip.text.length() > 14) {
					GradientDrawable bg = new GradientDrawable();
					bg.setColor(0x80000000);
					bg.setCornerRadius(baseSize * 0.3f);
					tv.setBackground(bg);
					int pad = (int) (baseSize * 0.35f), pady = (int) (baseSize * 0.18f);
					tv.setPadding(pad, pady, pad, pady);
				}
			}
			view = tv;
		}
		view.setLayoutParams(new FrameLayout.LayoutParams(clip.assetId != null ? (int) baseSize : ViewGroup.LayoutParams.WRAP_CONTENT, clip.assetId != null ? (int) baseSize : ViewGroup.LayoutParams.WRAP_CONTENT));
		positionSticker(view, clip, box, (int) baseSize);
		attachStickerGestures(view, clip);
		return view;
	}

	private void positionSticker(View v, Clip clip, Rect box, int size) {
		v.measure(0, 0);
		int wPx = v.getMeasuredWidth() > 0 ? v.getMeasuredWidth() : size;
		int hPx = v.getMeasuredHeight() > 0 ? v.getMeasuredHeight() : size;
		v.setX(box.left + clip.stickerX * box.width() - wPx / 2f);
		v.setY(box.top + clip.stickerY * box.height() - hPx / 2f);
	}

	/** Drag = move, double-tap = cycle big/normal/small. Writes straight to the clip. */
	private void attachStickerGestures(View v, Clip clip) {
		final float[] down = new float[4];
		final long[] lastTap = { 0 };
		final boolean[] moved = { false };
		v.setOnTouchListener((view, e) -> {
			Rect box = contentRect();
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				down[0] = e.getRawX(); down[1] = e.getRawY();
				down[2] = view.getX(); down[3] = view.getY();
				moved[0] = false;
				long now = System.currentTimeMillis();
				if (now - lastTap[0] < 300) {
					undoStack.push(project);
					clip.stickerScale = clip.stickerScale >= 1.5f ? .7f : clip.stickerScale >= 1f ? 1.5f : 1f;
					ProjectStore.save(this, project);
					stickerLayerKey = "!"; // size changed even though position did not
					refreshStickerLayer(true);
					return true;
				}
				lastTap[0] = now;
				return true;
			case MotionEvent.ACTION_MOVE: {
				float dx = e.getRawX() - down[0], dy = e.getRawY() - down[1];
				if (!moved[0] && (Math.abs(dx) > 8 || Math.abs(dy) > 8)) { moved[0] = true; undoStack.push(project); }
				view.setX(down[2] + dx);
				view.setY(down[3] + dy);
				return true;
			}
			case MotionEvent.ACTION_UP:
				if (moved[0]) {
					float cx = view.getX() + view.getWidth() / 2f, cy = view.getY() + view.getHeight() / 2f;
					clip.stickerX = Math.max(0.02f, Math.min(0.98f, (cx - box.left) / Math.max(1, box.width())));
					clip.stickerY = Math.max(0.02f, Math.min(0.98f, (cy - box.top) / Math.max(1, box.height())));
					ProjectStore.save(this, project);
				}
				return true;
			}
			return false;
		});
	}

// ─── editing ops (push undo first) ────────────────────────────

	@Override public void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);
		stickerLayerKey = "!";
		if (timeline != null) {
			setTimelineHeight(timeline.getLayoutParams().height);
			timeline.postInvalidate();
		}
		main.post(() -> refreshStickerLayer(true));
	}

	private void splitSelected() {
		Clip clip = timeline.getSelected();
		long ms = timeline.getPlayheadMs();
		if (clip == null || ms <= clip.startMs + 100 || ms >= clip.endMs() - 100) {
			Toast.makeText(this, "Move the playhead inside the clip to split", Toast.LENGTH_SHORT).show();
			return;
		}
		undoStack.push(project);
		Lane lane = project.laneOfClip(clip);
		long firstPart = ms - clip.startMs;
		Clip second = clip.copy();
		second.id = "clip_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		second.startMs = ms;
		second.durationMs = clip.durationMs - firstPart;
		second.mediaInMs = clip.mediaInMs + firstPart;
		clip.durationMs = firstPart;
		clip.transitionMs = 0;
		second.transitionMs = 0;
		if (lane != null) lane.clips.add(second);
		afterEdit();
	}

	private void deleteSelected() {
		Clip clip = timeline.getSelected();
		if (clip == null) return;
		undoStack.push(project);
		Lane lane = project.laneOfClip(clip);
		if (lane != null) lane.clips.remove(clip);
		timeline.select(null);
		afterEdit();
	}

	/** How the selected clip comes in: a fade or a motion transition. */
	private void transitionDialog() {
		Clip clip = timeline.getSelected();
		if (clip == null) return;
		String[] options = { "None (cut)", "Fade — 0.3 s", "Fade — 0.6 s", "Fade — 1.0 s", "Fade to white — 0.6 s",
				"🔍 Zoom in (punch)", "\u27a1\ufe0f Slide in", "💨 Whip in" };
		new AlertDialog.Builder(this).setTitle("Transition — how this clip comes in (motion shows in the export)")
				.setItems(options, (d, which) -> {
					undoStack.push(project);
					if (which >= 5) {
						clip.transitionKind = which == 5 ? "zoom" : which == 6 ? "slide" : "whip";
						clip.transitionMs = EntranceMotion.DEFAULT_MS;
					} else {
						clip.transitionKind = which == 4 ? "white" : "black";
						clip.transitionMs = which == 0 ? 0 : which == 1 ? 300 : which == 3 ? 1000 : 600;
					}
					afterEdit();
				})
				.setNegativeButton("Cancel", null).show();
	}

	/**
	 * The colour effect, applied to the chosen scope: this clip, its layer or the
	 * whole video.
	 */
	private void effectDialog() {
		Clip selected = timeline.getSelected();
		Lane sl = selected == null ? null : project.laneOfClip(selected);
		int inLane = sl == null ? 0 : ProjectStore.visualClipCount(project, sl.id);
		int total = ProjectStore.visualClipCount(project, null);
		if (total == 0) { Toast.makeText(this, "Add a video or photo first", Toast.LENGTH_SHORT).show(); return; }
		if (selected != null && total == 1) { effectPicker(null, selected.id, selected.effectId); return; }
		if (selected == null) {
			// nothing selected: the whole video
			effectPicker(null, null, commonEffect(null));
			return;
		}
		List<String> opts = new ArrayList<>();
		List<Runnable> acts = new ArrayList<>();
		opts.add("This chunk only");
		acts.add(() -> effectPicker(null, selected.id, selected.effectId));
		if (inLane > 1) {
			opts.add("All " + inLane + " chunks in this layer");
			acts.add(() -> effectPicker(sl.id, null, commonEffect(sl.id)));
		}
		if (total > inLane) {
			opts.add("The whole video (" + total + " clips)");
			acts.add(() -> effectPicker(null, null, commonEffect(null)));
		}
		if (opts.size() == 1) { acts.get(0).run(); return; }
		new AlertDialog.Builder(this).setTitle("Apply the filter to…")
				.setItems(opts.toArray(new String[0]), (d, w) -> acts.get(w).run())
				.setNegativeButton("Cancel", null).show();
	}

	/** The effect shared by every visual clip in scope, or null when they differ. */
	private String commonEffect(String laneId) {
		String found = null;
		boolean any = false;
		for (Lane l : project.lanes) {
			if ("sticker".equals(l.kind) || "subtitle".equals(l.kind)) continue;
			if (laneId != null && !laneId.equals(l.id)) continue;
			for (Clip c : l.clips) {
				if (c.isSticker() || c.isSubtitle() || c.audioOnly) continue;
				Project.Asset a = project.assetById(c.assetId);
				if (a == null || !("video".equals(a.type) || "image".equals(a.type))) continue;
				if (!any) { found = c.effectId; any = true; }
				else if (found == null ? c.effectId != null : !found.equals(c.effectId)) return null;
			}
		}
		return found;
	}

	private void effectPicker(String laneId, String clipId, String currentId) {
		String[] names = new String[ClipEffects.PRESETS.length];
		int check = -1;
		for (int i = 0; i < names.length; i++) {
			names[i] = ClipEffects.PRESETS[i][1];
			if (ClipEffects.PRESETS[i][0].equals(currentId == null ? "" : currentId)) check = i;
		}
		new AlertDialog.Builder(this).setTitle("Colour effect")
				.setSingleChoiceItems(names, check, (d, w) -> {
					undoStack.push(project);
					ProjectStore.applyEffect(project, laneId, clipId, ClipEffects.PRESETS[w][0]);
					afterEdit();
					applyPreviewEffectForCurrentItem(true);
					d.dismiss();
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** The one scope picker behind the filter and adjust controls. */
	private interface Scoped { void run(String laneId, String clipId); }

	private void withScope(String title, Scoped apply) {
		Clip selected = timeline.getSelected();
		Lane sl = selected == null ? null : project.laneOfClip(selected);
		int inLane = sl == null ? 0 : ProjectStore.visualClipCount(project, sl.id);
		int total = ProjectStore.visualClipCount(project, null);
		if (total == 0) { Toast.makeText(this, "Add a video or photo first", Toast.LENGTH_SHORT).show(); return; }
		if (selected != null && total == 1) { apply.run(null, selected.id); return; }
		if (selected == null) { apply.run(null, null); return; }
		List<String> opts = new ArrayList<>();
		List<Runnable> acts = new ArrayList<>();
		opts.add("This chunk only");
		acts.add(() -> apply.run(null, selected.id));
		if (inLane > 1) {
			opts.add("All " + inLane + " chunks in this layer");
			acts.add(() -> apply.run(sl.id, null));
		}
		if (total > inLane) {
			opts.add("The whole video (" + total + " clips)");
			acts.add(() -> apply.run(null, null));
		}
		if (opts.size() == 1) { acts.get(0).run(); return; }
		new AlertDialog.Builder(this).setTitle(title)
				.setItems(opts.toArray(new String[0]), (d, w) -> acts.get(w).run())
				.setNegativeButton("Cancel", null).show();
	}

	/** What the chosen scope will change, shown in the sheet. */
	private static String scopeLabel(String laneId, String clipId) {
		return "Applies to: " + (clipId != null ? "this chunk" : laneId != null ? "this layer" : "the whole video");
	}

	/** The clip whose current values the sheet opens with. */
	private Clip referenceClip(String laneId, String clipId) {
		for (Lane l : project.lanes) {
			if ("sticker".equals(l.kind) || "subtitle".equals(l.kind)) continue;
			if (clipId == null && laneId != null && !laneId.equals(l.id)) continue;
			for (Clip c : l.clips) {
				if (clipId != null) {
					if (clipId.equals(c.id)) return c;
					continue;
				}
				if (c.isSticker() || c.isSubtitle() || c.audioOnly) continue;
				Project.Asset a = project.assetById(c.assetId);
				if (a != null && ("video".equals(a.type) || "image".equals(a.type))) return c;
			}
		}
		return null;
	}

	/** The project thumbnail of the clip (or of the first visual clip) as the filter sample. */
	private File sampleFrameFile(Clip c) {
		try {
			Project.Asset a = c == null ? null : project.assetById(c.assetId);
			if (a == null) { Clip ref = referenceClip(null, null); a = ref == null ? null : project.assetById(ref.assetId); }
			return a == null ? null : ProjectStore.thumb(this, project, a);
		} catch (Throwable ignored) { return null; }
	}

	/** Filter strip with a live preview and a strength, applied to the chosen scope. */
	private void filterDialog() {
		withScope("Apply the filter to…", (laneId, clipId) -> {
			Clip ref = referenceClip(laneId, clipId);
			String initial = ref == null ? "" : ref.lutId;
			float k0 = ref == null ? 1f : ref.lutIntensity;
			FilterStripSheet.show(this, sampleFrameFile(ref), initial, k0,
					scopeLabel(laneId, clipId), new FilterStripSheet.Listener() {
				@Override public void onPreview(String id, float k) {
					previewLutOverride = true;
					previewLutId = id;
					previewLutK = k;
					applyPreviewEffectForCurrentItem(true);
				}

				@Override public void onPick(String id, float k) {
					previewLutOverride = false;
					undoStack.push(project);
					ProjectStore.applyLut(project, laneId, clipId, id, k);
					afterEdit();
					applyPreviewEffectForCurrentItem(true);
				}

				@Override public void onCancel() {
					// undo the live preview — Cancel must leave the cut untouched
					previewLutOverride = false;
					applyPreviewEffectForCurrentItem(true);
				}
			});
		});
	}

	/** Brightness / contrast / saturation / warmth / fade, applied to the chosen scope. */
	private void adjustDialog() {
		withScope("Adjust…", (laneId, clipId) -> {
			Clip ref = referenceClip(laneId, clipId);
			AdjustSheet.show(this, ref == null ? null : ref.adjust, scopeLabel(laneId, clipId),
					new AdjustSheet.Listener() {
				@Override public void onChange(Adjustments live) {
					previewAdjustOverride = true;
					previewAdjust = live;
					applyPreviewEffectForCurrentItem(true);
				}

				@Override public void onDone(Adjustments done) {
					previewAdjustOverride = false;
					undoStack.push(project);
					ProjectStore.applyAdjust(project, laneId, clipId, done);
					afterEdit();
					applyPreviewEffectForCurrentItem(true);
				}

				@Override public void onCancel() {
					previewAdjustOverride = false;
					applyPreviewEffectForCurrentItem(true);
				}
			});
		});
	}

	/** Burned-in caption motion. */
	private void captionAnimDialog() {
		String[][] all = CaptionAnim.ANIMS;
		String[] names = new String[all.length];
		int check = 0;
		for (int i = 0; i < all.length; i++) {
			names[i] = all[i][1];
			if (all[i][0].equals(project.captionAnim)) check = i;
		}
		new AlertDialog.Builder(this).setTitle("Caption motion (shown in the export)")
				.setSingleChoiceItems(names, check, (d, w) -> {
					undoStack.push(project);
					project.captionAnim = all[w][0];
					afterEdit();
					d.dismiss();
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** Apply, remove or edit the brand kit for this video. */
	private void brandDialog() {
		boolean hasKit = BrandStore.exists(this);
		List<String> opts = new ArrayList<>();
		List<Runnable> acts = new ArrayList<>();
		if (hasKit) {
			opts.add("Apply my brand to this video\n   watermark, intro/outro, end card, caption look");
			acts.add(this::applyBrandToProject);
		}
		if (project.brandId != null && !project.brandId.isEmpty()) {
			opts.add("Remove the brand from this video");
			acts.add(() -> {
				undoStack.push(project);
				BrandApplier.strip(project);
				afterEdit();
				styleCaptionPreview();
			});
		}
		opts.add(hasKit ? "Edit brand kit…" : "Set up your brand kit…");
		acts.add(() -> startActivity(new Intent(this, BrandKitActivity.class)));
		new AlertDialog.Builder(this).setTitle("Brand kit")
				.setItems(opts.toArray(new String[0]), (d, w) -> acts.get(w).run())
				.setNegativeButton("Cancel", null).show();
	}

	private void applyBrandToProject() {
		BrandKit kit = BrandStore.load(this);
		undoStack.push(project);
		BrandApplier.Assets files = BrandStore.assetsFor(this, project, kit);
		List<Clip> added = BrandApplier.apply(project, kit, files);
		afterEdit();
		styleCaptionPreview(); // the look just changed
		Toast.makeText(this, added.isEmpty()
				? "Brand look applied (add a logo in the kit for a watermark)"
				: "Brand applied — " + added.size() + " element" + (added.size() == 1 ? "" : "s") + " added",
				Toast.LENGTH_SHORT).show();
	}

	/** The credit chip in the top bar; refreshed from the server when signed in. */
	private void refreshCreditsChip() {
		TextView chip = findViewById(R.id.editor_credits);
		if (chip == null) return;
		chip.setText(CreditsCache.chip(this));
		chip.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Credits")
				.setMessage(CreditsCache.unlimited(this)
						? "Pro is active: unlimited AI, every pack, no ads."
						: CreditsCache.spendable(this) + " credits to spend. 1 credit = 10 s of AI audio; packs and made-for-you videos are priced in credits.")
				.setPositiveButton("Get credits", (d, w) -> startActivity(new Intent(this, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(MainActivity.EXTRA_OPEN_TAB, "credits")))
				.setNegativeButton("Close", null).show());
		String bearer = AuthManager.get().bearer();
		if (bearer == null) return;
		Thread t = new Thread(() -> {
			try {
				ServerClient.Credits c = ServerClient.credits(bearer);
				runOnUiThread(() -> {
					if (isFinishing()) return;
					CreditsCache.store(this, c);
					chip.setText(CreditsCache.chip(this));
				});
			} catch (Exception ignored) {
				// keep the last known number
			}
		}, "credits-chip");
		t.setDaemon(true);
		t.start();
	}

	// ── preview grading (ExoPlayer) ─────────────────────────────
	// Rebuilt only when something in the effect chain changes.

	private String previewEffectKey = "\u0000";
	private String previewLutId;
	private float previewLutK = 1f;
	private boolean previewLutOverride, previewAdjustOverride;
	private Adjustments previewAdjust;

	private void applyPreviewEffectForCurrentItem(boolean force) {
		Clip c = currentPlaylistClip();
		String key = previewKey(c);
		if (!force && key.equals(previewEffectKey)) return;
		previewEffectKey = key;
		try {
			long pos = timelinePositionMs();
			boolean playing = previewPlaying;
			player.setVideoEffects(previewEffects(c));
			player.prepare();
			seekPreview(pos);
			if (playing) player.play();
		} catch (Throwable ignored) {
			// the preview must never take the editor down with it
		}
	}

	private String previewKey(Clip c) {
		if (c == null) return "none";
		String lut = previewLutOverride ? previewLutId + ":" + previewLutK : c.lutId + ":" + c.lutIntensity;
		Adjustments a = previewAdjustOverride ? previewAdjust : c.adjust;
		String adj = a == null ? "" : a.brightness + "," + a.contrast + "," + a.saturation + "," + a.warmth + "," + a.fade;
		return c.effectId + "|" + lut + "|" + adj;
	}

	/** The clip's effect, LUT and adjustments as a preview effect chain. */
	private List<Effect> previewEffects(Clip c) {
		List<Effect> out = new ArrayList<>(ClipEffects.forId(c == null ? null : c.effectId));
		if (c == null) return out;
		Effect lut = LutEffects.forId(this, previewLutOverride ? previewLutId : c.lutId,
				previewLutOverride ? previewLutK : c.lutIntensity);
		if (lut != null) out.add(lut);
		for (Effect e : AdjustmentEffects.forAdjust(previewAdjustOverride ? previewAdjust : c.adjust))
			// PostFx effects are left out of the preview
			if (!(e instanceof PostFxEffect)) out.add(e);
		return out;
	}

	private Clip currentPlaylistClip() {
		try {
			int idx = player.getCurrentMediaItemIndex();
			if (idx >= 0 && idx < playlistClips.size()) return playlistClips.get(idx);
		} catch (Throwable ignored) {}
		return null;
	}

	/** Per-clip loudness: 0..200%. */
	private void volumeDialog() {
		Clip clip = timeline.getSelected();
		if (clip == null) return;
		if (!TimelineMixer.hasAudio(project, clip)) { Toast.makeText(this, "This clip has no sound", Toast.LENGTH_SHORT).show(); return; }
		float d = getResources().getDisplayMetrics().density;
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding((int) (20 * d), (int) (10 * d), (int) (20 * d), 0);
		TextView label = new TextView(this);
		label.setText((int) (clip.gain * 100) + "%");
		Slider slider = new Slider(this);
		slider.setValueFrom(0); slider.setValueTo(200); slider.setStepSize(1);
		slider.setValue(Math.max(0, Math.min(200, (int) (clip.gain * 100))));
		slider.addOnChangeListener((s, v, u) -> label.setText((int) v + "%"));
		box.addView(label); box.addView(slider);
		new AlertDialog.Builder(this).setTitle("Clip volume").setView(box)
				.setPositiveButton("Apply", (di, w) -> {
					undoStack.push(project);
					clip.gain = slider.getValue() / 100f;
					afterEdit();
				})
				.setNegativeButton("Cancel", null).show();
	}

	private void editSubtitleText() {
		Clip clip = timeline.getSelected();
		if (clip == null) return;
		EditText text = new EditText(this);
		text.setText(clip.text == null ? "" : clip.text);
		new AlertDialog.Builder(this).setTitle(clip.isSticker() ? "Sticker text" : "Caption text").setView(text)
				.setPositiveButton("Save", (d, w) -> {
					undoStack.push(project);
					clip.text = text.getText().toString();
					afterEdit();
				})
				.setNegativeButton("Cancel", null).show();
	}

	private void stickerDialog() {
		float d = getResources().getDisplayMetrics().density;
		GridLayout grid = new GridLayout(this);
		grid.setColumnCount(8);
		int pad = (int) (12 * d);
		int padSmall = (int) (8 * d);
		grid.setPadding(pad, padSmall, pad, 0);

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add a sticker").setView(grid)
				.setPositiveButton("Photo…", (di, w) -> {
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					startActivityForResult(i, 43);
				})
				.setNegativeButton("Cancel", null).create();

		for (String emoji : EMOJI) {
			TextView cell = new TextView(this);
			cell.setText(emoji);
			cell.setTextSize(24);
			int cellPad = (int) (6 * d);
			cell.setPadding(padSmall, cellPad, padSmall, cellPad);
			cell.setOnClickListener(v -> { addSticker(emoji, null); dialog.dismiss(); });
			grid.addView(cell);
		}
		dialog.show();
	}

	private void addSticker(String emoji, String assetId) {
		undoStack.push(project);
		Clip s = new Clip();
		s.kind = "sticker";
		s.text = emoji;
		s.assetId = assetId;
		s.startMs = timeline.getPlayheadMs();
		s.durationMs = 4000;
		// the first sticker lane with room at this time, or a new one
		Lane target = null;
		for (Lane l : project.lanes) {
			if (!"sticker".equals(l.kind)) continue;
			boolean free = true;
			for (Clip c : l.clips) if (s.startMs < c.endMs() && c.startMs < s.endMs()) { free = false; break; }
			if (free) { target = l; break; }
		}
		if (target == null) { target = new Lane(); target.kind = "sticker"; project.lanes.add(target); }
		target.clips.add(s);
		afterEdit();
		timeline.select(s);
		Toast.makeText(this, "Drag the sticker on the video · double-tap it to resize", Toast.LENGTH_LONG).show();
	}

	// ─── auto-cut: detect long silences and cut them out ───

	private void autoCutDialog() {
		Clip selected = timeline.getSelected();
		List<Clip> targets = new ArrayList<>();
		if (selected != null && TimelineMixer.hasAudio(project, selected)) targets.add(selected);
		else {
			Lane lane = CompositionBuilder.videoLane(project);
			if (lane != null) for (Clip c : lane.clips) if (TimelineMixer.hasAudio(project, c)) targets.add(c);
		}
		if (targets.isEmpty()) { Toast.makeText(this, "Nothing with sound to cut", Toast.LENGTH_SHORT).show(); return; }

		new AlertDialog.Builder(this)
				.setTitle("Auto-cut silences" + (selected != null && targets.contains(selected) ? " (selected clip)" : " (whole video)"))
				.setItems(new String[] { "Gentle — only long pauses", "Normal", "Aggressive — tight cut" }, (d, w) -> {
					SilenceCutter.Params p = w == 0 ? SilenceCutter.Params.gentle()
							: w == 2 ? SilenceCutter.Params.aggressive() : SilenceCutter.Params.normal();
					runAutoCut(targets, p, false, null);
				})
				.setNegativeButton("Cancel", null).show();
	}

	/**
	 * Analyses the clips off the main thread. {@code applyNow} skips the confirmation
	 * dialog; {@code then} runs once the analysis is over.
	 */
	private void runAutoCut(List<Clip> targets, SilenceCutter.Params params, boolean applyNow, Runnable then) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Listening for silences…");
		pd.setCancelable(false);
		CancelFlag cancel = new CancelFlag();
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", (d, w) -> { cancel.set(); pd.dismiss(); });
		pd.show();

		Thread t = new Thread(() -> {
			try {
				List<SilenceCutter.Result> results = new ArrayList<>();
				long totalRemoved = 0;
				int totalCuts = 0;
				for (Clip clip : targets) {
					Project.Asset asset = project.assetById(clip.assetId);
					File decoded = TimelineMixer.decodeAsset(this, project, asset, cancel);
					SilenceCutter.Result r = SilenceCutter.analyze(decoded, clip.mediaInMs,
							clip.mediaInMs + clip.durationMs, params, cancel);
					results.add(r);
					if (r.changed) { totalRemoved += r.removedMs; totalCuts += r.cuts; }
				}
				long removed = totalRemoved; int cuts = totalCuts;
				runOnUiThread(() -> {
					pd.dismiss();
					if (removed <= 0) {
						Toast.makeText(this, "No silences worth cutting were found", Toast.LENGTH_LONG).show();
						if (then != null) then.run();
						return;
					}
					if (applyNow) {
						applyAutoCut(targets, results);
						Toast.makeText(this, String.format(Locale.ROOT,
								"✂ Cut %d silent parts (%d:%02d) — undo if you want them back",
								cuts, removed / 60000, removed / 1000 % 60), Toast.LENGTH_LONG).show();
						if (then != null) then.run();
						return;
					}
					new AlertDialog.Builder(this).setTitle("Auto-cut ready")
							.setMessage(String.format(Locale.ROOT,
									"Removes %d silent parts — the video gets %d:%02d shorter, with a short fade over each cut so it doesn't jump. You can undo.",
									cuts, removed / 60000, removed / 1000 % 60))
							.setPositiveButton("Apply", (d, w) -> applyAutoCut(targets, results))
							.setNegativeButton("Cancel", null).show();
					if (then != null) then.run();
				});
			} catch (Exception e) {
				runOnUiThread(() -> { pd.dismiss(); if (!cancel.isSet()) Toast.makeText(this, "Auto-cut failed: " + e.getMessage(), Toast.LENGTH_LONG).show(); if (then != null) then.run(); });
			}
		}, "autocut");
		t.setDaemon(true);
		t.start();
	}

	/** Replaces each clip with its kept parts, back to back, and pulls later clips earlier. */
	private void applyAutoCut(List<Clip> targets, List<SilenceCutter.Result> results) {
		undoStack.push(project);
		for (int ti = 0; ti < targets.size(); ti++) {
			Clip clip = targets.get(ti);
			SilenceCutter.Result r = results.get(ti);
			if (!r.changed) continue;
			Lane lane = project.laneOfClip(clip);
			if (lane == null) continue;
			long place = clip.startMs, endOriginal = clip.endMs(), removed = r.removedMs;
			List<Clip> pieces = new ArrayList<>();
			for (SilenceCutter.Range keep : r.keep) {
				Clip piece = clip.copy();
				piece.id = "clip_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
				piece.startMs = place;
				piece.durationMs = keep.durMs();
				piece.mediaInMs = clip.mediaInMs + keep.startMs;
				piece.transitionMs = piece.durationMs > 800 ? AUTOCUT_SMOOTH_MS : 0;
				pieces.add(piece);
				place += keep.durMs();
			}
			lane.clips.remove(clip);
			lane.clips.addAll(pieces);
			// pull everything AFTER the cut earlier by what was removed
			for (Clip other : lane.clips)
				if (!pieces.contains(other) && other.startMs >= endOriginal) other.startMs -= removed;
		}
		timeline.select(null);
		afterEdit();
	}

	// ─── import ───────────────────────────────────────────────────

	private void pickMedia() {
		new AlertDialog.Builder(this).setTitle("Add to the timeline")
				.setItems(new String[] { "📁 Pick files (video · audio · image)", "🎬 In-app camera — teleprompter, quality, lens", "📷 Record with the phone's camera app", "📸 Take a photo", "🎤 Record audio / voiceover", "📡 Another phone as a camera", "🌐 Stock library — music, clips, images" }, (d, which) -> {
					if (which == 0) pickFiles();
					else if (which == 1) teleprompterEntry();
					else if (which == 2) captureVideo();
					else if (which == 3) capturePhoto();
					else if (which == 4) recordAudio();
					else if (which == 5) remoteCapture();
					else libraryBrowser();
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** Another phone as a camera; the recordings come back into the project's media folder. */
	private void remoteCapture() {
		Intent i = new Intent(this, RemoteCaptureActivity.class);
		i.putExtra(RemoteCaptureActivity.EXTRA_DIR, new File(ProjectStore.dirOf(this, project.id), "media").getAbsolutePath());
		startActivityForResult(i, 49);
	}

	private void libraryBrowser() {
		AuthManager.get().requireLogin(this,
				"Sign in to use the stock library — 35,000 images, sounds, clips and 3D models.",
				this::openLibraryBrowser);
	}

	private void openLibraryBrowser() {
		LibraryBrowser.show(this, new LibraryBrowser.Listener() {
			@Override public void onPick(String id, String type, String title, String ext) {
				AuthManager.get().requireLogin(EditorActivity.this,
						"Sign in to add items from the stock library.",
						() -> downloadLibraryItem(id, type, title, ext));
			}

			@Override public void onPick3D(String kind, String id, String title) {
				AuthManager.get().requireLogin(EditorActivity.this,
						"Sign in to add items from the stock library.",
						() -> downloadGlbAndOpen(id, title));
			}
		});
	}

	/** Downloads a stock 3D model and opens it in the 3D viewer, which renders frames for a layer. */
	private void downloadGlbAndOpen(String id, String title) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMax(100);
		pd.setMessage("Fetching the 3D model…");
		CancelFlag cancel = new CancelFlag();
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", (d, w) -> { cancel.set(); pd.dismiss(); });
		pd.setOnCancelListener(d -> cancel.set());
		pd.show();

		final int[] lastPct = { -1 };
		Thread t = new Thread(() -> {
			try {
				File media = new File(ProjectStore.dirOf(this, project.id), "media");
				media.mkdirs();
				File glb = AssetStore.fetch(this, id, "glb", (done, total) -> {
					int pct = total > 0 ? (int) (done * 100 / total) : -1;
					if (pct == lastPct[0]) return;
					lastPct[0] = pct;
					runOnUiThread(() -> {
						if (!pd.isShowing()) return;
						pd.setProgressNumberFormat(String.format(Locale.ROOT, "%.1f / %.1f MB",
								done / 1048576.0, Math.max(total, done) / 1048576.0));
						if (pct >= 0) pd.setProgress(pct);
					});
				}, cancel);
				File out = new File(media, "model3d-" + System.currentTimeMillis());
				runOnUiThread(() -> {
					pd.dismiss();
					if (isFinishing()) return;
					startActivityForResult(
							new Intent(this, Model3DActivity.class)
									.putExtra(Model3DActivity.EXTRA_GLB, glb.getAbsolutePath())
									.putExtra(Model3DActivity.EXTRA_NAME, title)
									.putExtra(Model3DActivity.EXTRA_OUT, out.getAbsolutePath()),
							48);
				});
			} catch (Exception e) {
				runOnUiThread(() -> {
					pd.dismiss();
					if (!cancel.isSet()) Toast.makeText(this, "Could not fetch that model: " + e.getMessage(), Toast.LENGTH_LONG).show();
				});
			}
		}, "glb-dl");
		t.setDaemon(true);
		t.start();
	}

	/** A rendered frame-sequence directory becomes a model3d asset and clip on a new lane at the playhead. */
	private void addModel3dLayer(String framesDir, int frames, int fps) {
		if (framesDir == null || frames <= 0) return;
		undoStack.push(project);
		Project.Asset asset = new Project.Asset();
		asset.uri = Uri.fromFile(new File(framesDir)).toString();
		asset.type = "model3d";
		asset.title = "3D layer";
		asset.frameCount = frames;
		asset.frameFps = fps > 0 ? fps : Model3DActivity.FPS;
		asset.durationMs = (long) frames * 1000L / Math.max(1, fps);
		project.assets.add(asset);

		Clip clip = new Clip();
		clip.assetId = asset.id;
		clip.kind = "sticker";
		clip.startMs = timeline.getPlayheadMs();
		clip.durationMs = Math.max(2000, asset.durationMs * 3); // three loops, at least 2 s
		clip.stickerX = 0.5f;
		clip.stickerY = 0.6f;
		clip.stickerScale = 1f;
		Lane lane = new Lane();
		lane.clips.add(clip);
		project.lanes.add(lane);
		afterEdit();
		timeline.select(clip);
		Toast.makeText(this, "3D layer added — drag it on the preview to place it", Toast.LENGTH_LONG).show();
	}

	/** Simple list-based stock library browser. */
	private void libraryBrowserLegacy() {
		new AlertDialog.Builder(this).setTitle("🌐 Stock library (media-library.example)")
				.setItems(new String[] { "🎵 Music & sounds", "🖼 Images", "🎞 Video clips", "🔍 Search everything…" }, (d, which) -> {
					if (which == 0) libraryList("audio", "");
					else if (which == 1) libraryList("image", "");
					else if (which == 2) libraryList("video", "");
					else {
						EditText q = new EditText(this);
						q.setHint("Search the library…");
						new AlertDialog.Builder(this).setTitle("Search the library").setView(q)
								.setPositiveButton("Search", (di, w) -> libraryList("", q.getText().toString().trim()))
								.setNegativeButton("Cancel", null).show();
					}
				})
				.setNegativeButton("Cancel", null).show();
	}

	private void libraryList(String type, String q) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Loading the library…");
		pd.setCancelable(true);
		pd.show();
		Thread t = new Thread(() -> {
			try {
				List<ServerClient.LibraryItem> items =
						ServerClient.library(type, q, 1, AuthManager.get().bearer());
				runOnUiThread(() -> {
					pd.dismiss();
					if (isFinishing()) return;
					if (items.isEmpty()) { Toast.makeText(this, "Nothing found in the library", Toast.LENGTH_LONG).show(); return; }
					String[] names = new String[items.size()];
					for (int i = 0; i < items.size(); i++) {
						ServerClient.LibraryItem it = items.get(i);
						String tag = "audio".equals(it.type) ? "🎵" : "image".equals(it.type) ? "🖼" : "🎞";
						String size = it.sizeBytes > 0 ? String.format(Locale.ROOT, " · %.1f MB", it.sizeBytes / 1048576.0) : "";
						names[i] = tag + " " + it.title + size;
					}
					new AlertDialog.Builder(this).setTitle(q.isEmpty() ? "Pick one to add" : "Results: " + q)
							.setItems(names, (d, w) -> downloadLibraryItem(items.get(w)))
							.setNegativeButton("Cancel", null).show();
				});
			} catch (Exception e) {
				runOnUiThread(() -> { pd.dismiss(); Toast.makeText(this, "Library unavailable: " + e.getMessage(), Toast.LENGTH_LONG).show(); });
			}
		}, "library");
		t.setDaemon(true);
		t.start();
	}

	private void downloadLibraryItem(ServerClient.LibraryItem item) {
		downloadLibraryItem(item.id, item.type, item.title, item.ext);
	}

	/** Downloads a library item with progress and imports it onto the timeline. */
	private void downloadLibraryItem(String id, String type, String title, String ext) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMax(100);
		pd.setMessage("Downloading " + title + "…");
		CancelFlag cancel = new CancelFlag();
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", (d, w) -> { cancel.set(); pd.dismiss(); });
		pd.show();
		Thread t = new Thread(() -> {
			try {
				File got = AssetStore.fetch(this, id, ext,
						(done, total) -> runOnUiThread(() -> {
							if (pd.isShowing() && total > 0) pd.setProgress((int) (done * 100 / total));
						}), cancel);
				runOnUiThread(() -> { pd.dismiss(); importCaptured(got,
						"audio".equals(type) ? "audio" : "image".equals(type) ? "image" : "video"); });
			} catch (Exception e) {
				runOnUiThread(() -> { pd.dismiss(); if (!cancel.isSet()) Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show(); });
			}
		}, "library-dl");
		t.setDaemon(true);
		t.start();
	}

	/** Picks what the teleprompter shows, then opens the in-app camera. */
	private void teleprompterEntry() {
		boolean hasSubs = !CompositionBuilder.allSubtitles(project).isEmpty();
		List<String> opts = new ArrayList<>();
		opts.add("\u270f\ufe0f Type or paste the script to read");
		if (hasSubs) opts.add("💬 Read my caption text");
		opts.add("🚫 No script — just the camera");
		new AlertDialog.Builder(this).setTitle("Teleprompter")
				.setItems(opts.toArray(new String[0]), (d, w) -> {
					if (w == 0) {
						EditText box = new EditText(this);
						box.setHint("Paste or type what you want to read…");
						box.setMinLines(4);
						box.setText(getSharedPreferences("editor", MODE_PRIVATE).getString("prompterScript", ""));
						new AlertDialog.Builder(this).setTitle("Your script").setView(box)
								.setPositiveButton("Open camera", (dd, ww) -> {
									String s = box.getText().toString();
									getSharedPreferences("editor", MODE_PRIVATE).edit().putString("prompterScript", s).apply();
									launchCapture(s);
								})
								.setNegativeButton("Cancel", null).show();
					} else if (hasSubs && w == 1) {
						// the captions in time order become the script
						StringBuilder raw = new StringBuilder();
						List<Clip> subs = CompositionBuilder.allSubtitles(project);
						subs.sort((a, b) -> Long.compare(a.startMs, b.startMs));
						for (Clip s : subs)
							if (s.text != null && !s.text.trim().isEmpty()) raw.append(s.text.trim()).append("\n\n");
						launchCapture(raw.toString());
					} else launchCapture("");
				})
				.setNegativeButton("Cancel", null).show();
	}

	private void launchCapture(String script) {
		File media = new File(ProjectStore.dirOf(this, project.id), "media");
		media.mkdirs();
		Intent i = new Intent(this, CaptureActivity.class);
		i.putExtra(CaptureActivity.EXTRA_DIR, media.getAbsolutePath());
		i.putExtra(CaptureActivity.EXTRA_SCRIPT, script);
		startActivityForResult(i, 47);
	}

	private void pickFiles() {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "video/*", "audio/*", "image/*" });
		i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		startActivityForResult(i, 41);
	}

	// The pending-capture file is persisted: Android may kill this activity while the
	// camera app is in front, and the recreated instance still has to add the result.
	private void setCaptureFile(File f) {
		getSharedPreferences("editor", MODE_PRIVATE).edit().putString("captureFile", f == null ? null : f.getAbsolutePath()).apply();
	}

	private File takeCaptureFile() {
		String path = getSharedPreferences("editor", MODE_PRIVATE).getString("captureFile", null);
		setCaptureFile(null);
		return path == null ? null : new File(path);
	}

	/** Capture straight INTO the project's media folder — then normal import applies. */
	private void captureVideo() {
		try {
			File dir = new File(ProjectStore.dirOf(this, project.id), "media");
			dir.mkdirs();
			File out = new File(dir, "cam-" + System.currentTimeMillis() + ".mp4");
			setCaptureFile(out);
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", out);
			Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(i, 44);
		} catch (Exception e) {
			Toast.makeText(this, "No camera app available", Toast.LENGTH_LONG).show();
		}
	}

	private void capturePhoto() {
		try {
			File dir = new File(ProjectStore.dirOf(this, project.id), "media");
			dir.mkdirs();
			File out = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
			setCaptureFile(out);
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", out);
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(i, 45);
		} catch (Exception e) {
			Toast.makeText(this, "No camera app available", Toast.LENGTH_LONG).show();
		}
	}

	/** A recorded or downloaded file becomes a project asset plus a clip; audio lands at the playhead. */
	private void importCaptured(File file, String type) {
		if (file == null || !file.isFile() || file.length() == 0) {
			Toast.makeText(this, "Nothing was recorded", Toast.LENGTH_SHORT).show();
			return;
		}
		undoStack.push(project);
		try {
			long durationMs = 0;
			int width = 0, height = 0, rotation = 0;
			if (!"image".equals(type)) {
				MediaMetadataRetriever mr = new MediaMetadataRetriever();
				try {
					mr.setDataSource(file.getAbsolutePath());
					durationMs = parseLongSafe(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					width = (int) parseLongSafe(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					height = (int) parseLongSafe(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
					rotation = (int) parseLongSafe(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
				} finally {
					mr.release();
				}
				if (durationMs <= 0) durationMs = measureDuration(file);
			}
			if (!"image".equals(type) && durationMs <= 0) {
				Toast.makeText(this, "That recording has no readable length — it may be incomplete", Toast.LENGTH_LONG).show();
				return;
			}
			Project.Asset a = new Project.Asset();
			a.uri = Uri.fromFile(file).toString();
			a.type = type;
			a.title = "video".equals(type) ? "Camera" : "audio".equals(type) ? "Recording" : "Photo";
			a.durationMs = durationMs;
			a.width = width;
			a.height = height;
			a.rotation = rotation;
			project.assets.add(a);
			Clip clip = ProjectStore.addClipForAsset(project, a);
			if ("audio".equals(type)) clip.startMs = timeline.getPlayheadMs();
			afterEdit();
			loadThumbs();
			timeline.select(clip);
		} catch (Exception e) {
			Toast.makeText(this, "Could not add the recording: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Multicam result: every angle becomes an asset, the program log builds the cut,
	 * and all of it is one undo step.
	 */
	private void applyMulticam(List<String> files, String programLog) {
		if (files == null || files.isEmpty()) return;
		undoStack.push(project);
		Map<String, Project.Asset> byLabel = new HashMap<>();
		for (String p : files) {
			File f = new File(p);
			if (!f.isFile() || f.length() == 0) continue;
			long ms = measureDuration(f);
			if (ms <= 0) continue; // an unreadable recording is skipped
			Project.Asset a = new Project.Asset();
			a.uri = Uri.fromFile(f).toString();
			a.type = "video";
			a.durationMs = ms;
			try {
				MediaMetadataRetriever mr = new MediaMetadataRetriever();
				try {
					mr.setDataSource(f.getAbsolutePath());
					a.width = (int) parseLongSafe(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					a.height = (int) parseLongSafe(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
					a.rotation = (int) parseLongSafe(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
				} finally {
					mr.release();
				}
			} catch (Exception ignored) {}
			// the angle label is the second dash-separated part of the file name
			String name = f.getName();
			String label = "";
			String[] parts = name.split("-");
			if (parts.length >= 2) label = parts[1];
			a.title = "Angle " + (byLabel.size() + 1);
			project.assets.add(a);
			byLabel.put(label, a);
		}
		if (byLabel.isEmpty()) { Toast.makeText(this, "Those recordings had no readable length", Toast.LENGTH_LONG).show(); return; }
		ProgramLogApply.apply(project, byLabel, programLog);
		project.programLog = programLog == null ? "" : programLog;
		afterEdit();
		loadThumbs();
		Toast.makeText(this, byLabel.size() + (byLabel.size() == 1 ? " angle" : " angles")
				+ " added. The top layer is the cut you made; every angle is underneath, muted, so you can re-cut it.",
				Toast.LENGTH_LONG).show();
	}

	/** True length from the container, or from the last video sample; 0 when unreadable. */
	private static long measureDuration(File f) {
		MediaExtractor ex = new MediaExtractor();
		try {
			ex.setDataSource(f.getAbsolutePath());
			long us = 0;
			for (int i = 0; i < ex.getTrackCount(); i++) {
				MediaFormat fmt = ex.getTrackFormat(i);
				if (fmt.containsKey(MediaFormat.KEY_DURATION))
					us = Math.max(us, fmt.getLong(MediaFormat.KEY_DURATION));
			}
			if (us > 0) return us / 1000;
			// no duration written: walk the samples instead
			long last = 0;
			for (int i = 0; i < ex.getTrackCount(); i++) {
				String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
				if (mime == null || !mime.startsWith("video/")) continue;
				ex.selectTrack(i);
				ex.seekTo(Long.MAX_VALUE, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				long t = ex.getSampleTime();
				while (ex.advance() && ex.getSampleTime() >= 0) t = ex.getSampleTime();
				ex.unselectTrack(i);
				last = Math.max(last, t);
			}
			return last / 1000;
		} catch (Exception e) {
			return 0;
		} finally {
			try { ex.release(); } catch (Exception ignored) {}
		}
	}

	private static long parseLongSafe(String s) {
		if (s == null) return 0;
		try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	/** MediaRecorder writes AAC-in-MP4 straight to the media folder. */
	private MediaRecorder recorder;
	private File recordFile;

	/** Asks for the microphone, then for the recording quality. */
	private void recordAudio() {
		if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, 46);
			return;
		}
		SharedPreferences sp = getSharedPreferences("editor", MODE_PRIVATE);
		int q = sp.getInt("recQuality", 1);
		boolean raw = StudioRecorder.unprocessedAvailable(this);
		new AlertDialog.Builder(this)
				.setTitle("Recording quality")
				.setSingleChoiceItems(new String[] {
						"Standard — 128 kbps · 44.1 kHz",
						"High — 192 kbps · 48 kHz",
						"Studio — 256 kbps · 48 kHz",
						"Uncompressed — 48 kHz WAV, no processing" + (raw ? "" : " (this phone will still process it)") },
						q, (d, w) -> {
					sp.edit().putInt("recQuality", w).apply();
					d.dismiss();
					if (w == 3) startStudioRecording();
					else startAudioRecording(w);
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/** Uncompressed WAV take with a level meter and advice on screen. */
	private void startStudioRecording() {
		File dir = new File(ProjectStore.dirOf(this, project.id), "media");
		dir.mkdirs();
		File out = new File(dir, "take-" + System.currentTimeMillis() + ".wav");

		TextView tv = new TextView(this);
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		TextView msg = new TextView(this);
		msg.setTextSize(13);
		msg.setGravity(Gravity.CENTER);
		ProgressBar meter = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		meter.setMax(1000);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (20 * getResources().getDisplayMetrics().density);
		box.setPadding(pad, pad, pad, pad);
		box.addView(tv);
		box.addView(meter);
		box.addView(msg);

		final boolean[] keep = { true };
		final StudioRecorder[] rec = { null };
		final AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle("Recording").setView(box).setCancelable(false)
				.setPositiveButton("■ Stop & add", (d, w) -> { keep[0] = true; if (rec[0] != null) rec[0].stop(); })
				.setNegativeButton("Discard", (d, w) -> { keep[0] = false; if (rec[0] != null) rec[0].stop(); })
				.create();
		dlg.show();

		rec[0] = new StudioRecorder(1, new StudioRecorder.Listener() {
			@Override public void onLevel(float peak, float rms, boolean clipping, long elapsedMs) {
				float db = LevelMeter.toDb(peak);
				runOnUiThread(() -> {
					meter.setProgress((int) (LevelMeter.barFraction(db) * 1000));
					tv.setText(String.format(Locale.US, "● %d:%02d", elapsedMs / 60000, elapsedMs / 1000 % 60));
					msg.setText(LevelMeter.advice(db, clipping));
				});
			}

			@Override public void onStopped(File file, long durationMs) {
				runOnUiThread(() -> {
					dlg.dismiss();
					// more than a bare WAV header
					if (keep[0] && file.isFile() && file.length() > WavCodec.HEADER_BYTES) importCaptured(file, "audio");
					else file.delete();
				});
			}

			@Override public void onError(String reason) {
				runOnUiThread(() -> { dlg.dismiss(); Toast.makeText(EditorActivity.this, "Could not record: " + reason, Toast.LENGTH_LONG).show(); });
			}
		});
		rec[0].start(this, out);
	}

	private void startAudioRecording(int quality) {
		int bitRate = quality == 0 ? 128000 : quality == 1 ? 192000 : 256000;
		int sampleRate = quality == 0 ? 44100 : 48000;
		File dir = new File(ProjectStore.dirOf(this, project.id), "media");
		dir.mkdirs();
		recordFile = new File(dir, "rec-" + System.currentTimeMillis() + ".m4a");
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioEncodingBitRate(bitRate);
			recorder.setAudioSamplingRate(sampleRate);
			recorder.setOutputFile(recordFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			releaseRecorder();
			Toast.makeText(this, "Could not start recording: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		TextView timer = new TextView(this);
		timer.setTextSize(34);
		timer.setGravity(Gravity.CENTER);
		timer.setText("● 0:00");
		timer.setTextColor(0xFFE05252);
		timer.setPadding(0, 30, 0, 30);
		long start = System.currentTimeMillis();
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Recording… speak now")
				.setView(timer)
				.setPositiveButton("■ Stop & add", null)
				.setNegativeButton("Discard", null)
				.setCancelable(false).create();
		final Runnable[] tick = new Runnable[1];
		tick[0] = () -> {
			if (recorder == null || !dialog.isShowing()) return;
			long s = (System.currentTimeMillis() - start) / 1000;
			timer.setText(String.format(Locale.ROOT, "● %d:%02d", s / 60, s % 60));
			main.postDelayed(tick[0], 500);
		};
		dialog.setOnShowListener(ds -> {
			main.postDelayed(tick[0], 500);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { stopRecorder(true); dialog.dismiss(); });
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> { stopRecorder(false); dialog.dismiss(); });
		});
		dialog.show();
	}

	private void stopRecorder(boolean keep) {
		File file = recordFile;
		try {
			if (recorder != null) recorder.stop();
		} catch (Exception ignored) {
			// stop() throws when nothing was recorded
		}
		releaseRecorder();
		if (keep) importCaptured(file, "audio");
		else if (file != null) file.delete();
	}

	private void releaseRecorder() {
		try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
		recorder = null;
	}

	@Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
		super.onRequestPermissionsResult(code, perms, grants);
		if (code == 46 && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) recordAudio();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int req, int result, Intent data) {
		super.onActivityResult(req, result, data);
		if (result != RESULT_OK) return;
		if (data == null && req != 44 && req != 45) return;
		if (req == 41) {
			List<Uri> uris = new ArrayList<>();
			if (data.getClipData() != null) {
				for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
			} else if (data.getData() != null) uris.add(data.getData());
			importUris(uris);
		} else if (req == 44) { // camera video
			importCaptured(takeCaptureFile(), "video");
		} else if (req == 45) { // camera photo
			importCaptured(takeCaptureFile(), "image");
		} else if (req == 47 && data != null) { // in-app camera left a finished file
			String path = data.getStringExtra("path");
			String kind = data.getStringExtra("kind");
			if (path != null) importCaptured(new File(path), kind != null ? kind : "video");
		} else if (req == 48 && data != null) { // rendered 3D frames
			addModel3dLayer(data.getStringExtra("framesDir"),
					data.getIntExtra("frames", 0),
					data.getIntExtra("fps", Model3DActivity.FPS));
		} else if (req == 49 && data != null) { // multicam session
			applyMulticam(data.getStringArrayListExtra(RemoteCaptureActivity.RESULT_FILES), data.getStringExtra(RemoteCaptureActivity.RESULT_PROGRAM));
		} else if (req == 42 && data.getData() != null) { // .srt
			importSrt(data.getData());
		} else if (req == 43 && data.getData() != null) { // sticker photo
			try {
				String name = queryName(data.getData());
				Project.Asset a = ProjectStore.importAsset(this, project, data.getData(), name, "image/*");
				addSticker(null, a.id);
			} catch (Exception e) { Toast.makeText(this, "Could not use that image", Toast.LENGTH_LONG).show(); }
		}
	}

	private void importUris(List<Uri> uris) {
		undoStack.push(project);
		int added = 0;
		for (Uri uri : uris) {
			try {
				String name = queryName(uri);
				String type = getContentResolver().getType(uri);
				Project.Asset a = ProjectStore.importAsset(this, project, uri, name, type);
				addClipForAsset(a);
				added++;
			} catch (Exception e) {
				Toast.makeText(this, "Skipped: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		if (added > 0) { afterEdit(); loadThumbs(); }
	}

	/** Adds the clip for a freshly imported asset. */
	private void addClipForAsset(Project.Asset a) {
		ProjectStore.addClipForAsset(project, a);
	}

	private String queryName(Uri uri) {
		try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (i >= 0 && c.getString(i) != null) return c.getString(i);
			}
		} catch (Exception ignored) {}
		String seg = uri.getLastPathSegment();
		return seg == null ? "media" : seg;
	}

	// ─── captions ─────────────────────────────────────────────────

	private void captionsMenu() {
		new AlertDialog.Builder(this).setTitle("Captions")
				.setItems(new String[] { "Generate on this phone (free, English)", "🎨 Caption style…", "Import .srt file", "Remove all captions" }, (d, w) -> {
					if (w == 0) generateCaptions();
					else if (w == 1) captionStyleDialog();
					else if (w == 2) pickSrt();
					else clearCaptions();
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** Caption style burned into exports. */
	private void captionStyleDialog() {
		String[][] all = SubtitleOverlay.STYLES;
		String[] names = new String[all.length];
		int check = 0;
		for (int i = 0; i < all.length; i++) {
			names[i] = all[i][1];
			if (all[i][0].equals(project.captionStyle)) check = i;
		}
		new AlertDialog.Builder(this).setTitle("Caption style (burned into exports)")
				.setSingleChoiceItems(names, check, (d, w) -> {
					undoStack.push(project);
					project.captionStyle = all[w][0];
					afterEdit();
					styleCaptionPreview();
					d.dismiss();
				})
				.setNegativeButton("Cancel", null).show();
	}

	/** Styles the on-preview caption after the project's caption theme (and brand, if any). */
	private void styleCaptionPreview() {
		BrandKit brand =
				project.brandId == null || project.brandId.isEmpty() ? null : BrandStore.load(this);
		CaptionTheme t = CaptionTheme.of(project.captionStyle, brand);
		captionView.setTextColor(t.fill);
		captionView.setTypeface(Fonts.bold(this, t.fontId));
		captionView.setBackgroundColor(t.boxKind == 0 ? 0 : t.box);
		if (t.glow != 0) captionView.setShadowLayer(12, 0, 0, t.glow);
		else if (t.shadow) captionView.setShadowLayer(6, 0, 2, 0xCC000000);
		else captionView.setShadowLayer(0, 0, 0, 0);
		captionView.setTextSize(t.sizeDivisor >= 17 ? 13 : t.sizeDivisor <= 11 ? 18 : 15);
	}

	private void pickSrt() {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		startActivityForResult(i, 42);
	}

	private void importSrt(Uri uri) {
		try (InputStream is = getContentResolver().openInputStream(uri);
			 BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) sb.append(line).append('\n');
			List<Clip> parsed = SrtCodec.parse(sb.toString());
			if (parsed.isEmpty()) { Toast.makeText(this, "No captions found in that file", Toast.LENGTH_LONG).show(); return; }
			undoStack.push(project);
			subtitleLane().clips.addAll(parsed);
			afterEdit();
			Toast.makeText(this, parsed.size() + " captions added", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "Could not read that file", Toast.LENGTH_LONG).show();
		}
	}

	private Lane subtitleLane() {
		for (Lane l : project.lanes) if ("subtitle".equals(l.kind)) return l;
		Lane l = new Lane(); l.kind = "subtitle"; project.lanes.add(l); return l;
	}

	private void clearCaptions() {
		undoStack.push(project);
		for (Lane l : project.lanes) if ("subtitle".equals(l.kind)) l.clips.clear();
		afterEdit();
	}

	// ─── on-device captioning (vosk — English model only) ────────

	private void generateCaptions() {
		List<Clip> targets = new ArrayList<>();
		Lane video = CompositionBuilder.videoLane(project);
		if (video != null) for (Clip c : video.clips) if (TimelineMixer.hasAudio(project, c)) targets.add(c);
		if (targets.isEmpty()) for (Lane l : project.lanes) for (Clip c : l.clips)
			if (TimelineMixer.hasAudio(project, c)) targets.add(c);
		if (targets.isEmpty()) { Toast.makeText(this, "Nothing with speech on the timeline yet", Toast.LENGTH_LONG).show(); return; }

		ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMax(100);
		pd.setCancelable(false);
		CancelFlag cancel = new CancelFlag();
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", (d, w) -> { cancel.set(); pd.dismiss(); });
		pd.setMessage("Preparing…");
		pd.show();

		Thread t = new Thread(() -> {
			try {
				// 0..30%: the model download, 30..100%: listening
				File model = ModelStore.installed(this, ModelStore.EN_SMALL_ID);
				if (model == null) {
					setPd(pd, 0, "Downloading the speech model (~40 MB, one time)…");
					model = ModelStore.download(this, ModelStore.EN_SMALL_ID, ModelStore.EN_SMALL_URL,
							(done, total) -> setPd(pd, (int) (done * 30 / Math.max(1, total)), null), cancel);
				}
				List<Clip> captions = new ArrayList<>();
				for (int ci = 0; ci < targets.size(); ci++) {
					Clip clip = targets.get(ci);
					Project.Asset asset = project.assetById(clip.assetId);
					int base = 30 + ci * 70 / targets.size();
					setPd(pd, base, "Listening to " + asset.title + "…");
					File decoded = TimelineMixer.decodeAsset(this, project, asset, cancel);
					final int span = 70 / targets.size();
					captions.addAll(CaptionEngine.transcribe(model, decoded, clip.mediaInMs, clip.mediaInMs + clip.durationMs,
							clip.startMs, (done, tot) -> setPd(pd, base + (int) (done * span / Math.max(1, tot)), null), cancel));
				}
				runOnUiThread(() -> {
					pd.dismiss();
					if (captions.isEmpty()) { Toast.makeText(this, "No speech recognized in this audio", Toast.LENGTH_LONG).show(); return; }
					undoStack.push(project);
					Lane lane = subtitleLane();
					lane.clips.clear();
					lane.clips.addAll(captions);
					afterEdit();
					Toast.makeText(this, captions.size() + " captions added — tap one to edit its text", Toast.LENGTH_LONG).show();
				});
			} catch (Exception e) {
				runOnUiThread(() -> { pd.dismiss(); if (!cancel.isSet()) Toast.makeText(this, "Captions failed: " + e.getMessage(), Toast.LENGTH_LONG).show(); });
			}
		}, "captions");
		t.setDaemon(true);
		t.start();
	}

	private void setPd(ProgressDialog pd, int percent, String msg) {
		runOnUiThread(() -> { if (pd.isShowing()) { pd.setProgress(Math.min(100, percent)); if (msg != null) pd.setMessage(msg); } });
	}

	// ─── export ───────────────────────────────────────────────────

	/** Opens the export sheet; the chosen spec is queued as a background export. */
	private void exportSheet() {
		ExportSheet.show(this, getSharedPreferences("editor", MODE_PRIVATE),
				project.width, project.height, project.durationMs(),
				CompositionBuilder.videoLane(project) != null,
				!CompositionBuilder.allSubtitles(project).isEmpty(),
				this::enqueueSpec);
	}

	/** File outputs: hand to the background worker as a local entry. */
	private void enqueueSpec(ExportSpec spec) {
		String kind = spec.queueKind();
		LocalQueue entry = newExportEntry(kind);
		if ("mp4".equals(kind)) {
			entry.exportW = spec.outWidth(project.width, project.height);
			entry.exportH = spec.outHeight(project.width, project.height);
			entry.exportFps = ExportRules.clampFps(spec.vidFps, 0);
			entry.exportVideoBitrate = spec.vidKbps > 0 ? ExportRules.clampVideoBitrate(spec.vidKbps * 1000) : 0;
			entry.exportCodec = ExportRules.normalizeCodec(spec.vidCodec);
			entry.exportBitrate = spec.vidAudioKbps > 0 ? spec.vidAudioKbps * 1000 : 0;
			entry.exportSrt = spec.srtSidecar();
			entry.exportBurnSubs = spec.burnSubs();
		} else if ("gif".equals(kind)) {
			entry.exportH = spec.gifH;
			entry.exportGifFps = spec.gifFps;
			entry.exportGifMs = spec.gifSecs < 0 ? -1 : spec.gifSecs * 1000L;
			entry.exportGifLoop = spec.gifLoop;
			entry.exportGifDither = spec.gifDither;
		} else { // m4a / wav
			entry.exportBitrate = "m4a".equals(kind) ? spec.audKbps * 1000 : 0;
			entry.exportAudioCh = spec.audCh == 1 ? 1 : 0;
		}
		startExport(entry);
	}

	private int scaledW(int h) {
		int w = project.width * h / Math.max(1, project.height);
		return w / 2 * 2;
	}

	private LocalQueue newExportEntry(String kind) {
		ProjectStore.save(this, project);
		LocalQueue e = LocalQueue.create(this, "", project.name, "mp4".equals(kind));
		e.type = "export";
		e.projectId = project.id;
		e.keep = "export";
		e.exportKind = kind;
		return e;
	}

	/** Saves the entry and enqueues the export worker for it. */
	private void startExport(LocalQueue entry) {
		entry.addLog("Export queued: " + project.name + " → "
				+ (entry.exportKind == null ? "MP4" : entry.exportKind.toUpperCase(Locale.ROOT)));
		entry.save(this);
		OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(ExportWorker.class)
				.setInputData(new Data.Builder().putString(ExportWorker.KEY_ENTRY, entry.clientJobId).build())
				.build();
		WorkManager.getInstance(this)
				.enqueueUniqueWork(entry.clientJobId, ExistingWorkPolicy.KEEP, req);
		Toast.makeText(this, "Exporting in the background — watch it in 📋 Jobs", Toast.LENGTH_LONG).show();
	}

	@Override protected void onResume() {
		super.onResume();
		if (project != null) reloadProjectFromDisk();
		refreshCreditsChip();
	}

	@Override protected void onPause() {
		super.onPause();
		if (player != null) player.pause();
		if (voicePicker != null) { voicePicker.dismiss(); voicePicker = null; }
		if (project != null) ProjectStore.save(this, project);
	}

	@Override protected void onDestroy() {
		main.removeCallbacksAndMessages(null); // the clock tick must not fire into a dead editor
		if (player != null) player.release();
		stopAux();
		if (cast != null) { cast.shutdown(); cast = null; }
		super.onDestroy();
	}
}
