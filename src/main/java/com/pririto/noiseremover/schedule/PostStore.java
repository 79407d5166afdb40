package com.pririto.noiseremover.schedule;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The planner's data on the device: posts, channels and the posting windows. */
public final class PostStore {

    private static final String PREFS = "schedule";

    private PostStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved posting windows as PostRules.windowsJson writes them, or null for the defaults. */
    public static String windowsJson(Context ctx) {
        return prefs(ctx).getString("windows", null);
    }

    public static void saveWindows(Context ctx, List<PostRules.Window> windows) {
        prefs(ctx).edit().putString("windows", PostRules.windowsJson(windows)).apply();
    }

    /** Every post, soonest first. */
    public static synchronized List<ScheduledPost> all(Context ctx) {
        List<ScheduledPost> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(ctx).getString("posts", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(ScheduledPost.fromJson(a.getJSONObject(i)));
        } catch (JSONException ignored) {
            // Unreadable data reads as no posts.
        }
        out.sort((x, y) -> Long.compare(x.scheduledAtMs, y.scheduledAtMs));
        return out;
    }

    public static ScheduledPost get(Context ctx, String id) {
        for (ScheduledPost p : all(ctx)) if (p.id.equals(id)) return p;
        return null;
    }

    /** Adds the post, or replaces the one with its id. */
    public static synchronized void save(Context ctx, ScheduledPost post) {
        List<ScheduledPost> posts = all(ctx);
        posts.removeIf(p -> p.id.equals(post.id));
        posts.add(post);
        write(ctx, posts);
    }

    public static synchronized void delete(Context ctx, String id) {
        List<ScheduledPost> posts = all(ctx);
        posts.removeIf(p -> p.id.equals(id));
        write(ctx, posts);
    }

    private static void write(Context ctx, List<ScheduledPost> posts) {
        put(ctx, "posts", posts, ScheduledPost::toJson);
    }

    private interface ToJson<T> {
        JSONObject apply(T item) throws JSONException;
    }

    /** Stores the list under {@code key} as a JSON array; an item that can't be written changes nothing. */
    private static <T> void put(Context ctx, String key, List<T> items, ToJson<T> toJson) {
        JSONArray a = new JSONArray();
        try {
            for (T item : items) a.put(toJson.apply(item));
        } catch (JSONException ignored) {
            return;
        }
        prefs(ctx).edit().putString(key, a.toString()).commit();
    }

    public static List<Channel> channels(Context ctx) {
        List<Channel> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(ctx).getString("channels", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(Channel.fromJson(a.getJSONObject(i)));
        } catch (JSONException ignored) {
            // Unreadable data reads as no channels.
        }
        return out;
    }

    public static Channel channel(Context ctx, String id) {
        for (Channel c : channels(ctx)) if (c.id != null && c.id.equals(id)) return c;
        return null;
    }

    /** Adds the channel, or replaces the one with its id. */
    public static synchronized void saveChannel(Context ctx, Channel channel) {
        List<Channel> list = channels(ctx);
        list.removeIf(c -> c.id != null && c.id.equals(channel.id));
        list.add(channel);
        put(ctx, "channels", list, Channel::toJson);
    }
}
