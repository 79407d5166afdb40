package com.pririto.noiseremover.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rules about posts: status derivation, time formatting, the calendar arithmetic, validation,
 * and the mapping from a platform to an installed app.
 */
public final class PostRules {

    /** Platform identifiers. Stable strings — they are part of the saved data. */
    public static final String YOUTUBE = "youtube";
    public static final String FACEBOOK = "facebook";
    public static final String INSTAGRAM = "instagram";
    public static final String LINKEDIN = "linkedin";
    public static final String WHATSAPP = "whatsapp";

    public static final List<String> PLATFORMS = Collections.unmodifiableList(Arrays.asList(
            YOUTUBE, FACEBOOK, INSTAGRAM, LINKEDIN, WHATSAPP));

    public static final String WEEKDAY = "weekday";
    public static final String WEEKEND = "weekend";

    /**
     * A named posting window for a day type, in minutes of the day.
     */
    public static final class Window {
        public final String dayType;   // WEEKDAY or WEEKEND
        public final String name;      // "Morning", "Evening"
        public final int startMin;
        public final int endMin;

        public Window(String dayType, String name, int startMin, int endMin) {
            this.dayType = dayType;
            this.name = name;
            this.startMin = startMin;
            this.endMin = endMin;
        }

        /**
         * Both ends are inclusive, so endMin itself is inside. validateWindows only rejects strict
         * overlap, so a window ending at 600 and one starting at 600 both contain minute 600.
         */
        public boolean contains(int minuteOfDay) {
            return minuteOfDay >= startMin && minuteOfDay <= endMin;
        }

        public String timeRange() {
            return clock(startMin) + " – " + clock(endMin);
        }

        public String label() {
            return name + " · " + timeRange();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Window)) return false;
            Window w = (Window) o;
            return startMin == w.startMin && endMin == w.endMin
                    && dayType.equals(w.dayType) && name.equals(w.name);
        }

        @Override
        public int hashCode() {
            // Built from the same four fields that equals compares, so equal windows hash alike.
            return (dayType + "|" + name + "|" + startMin + "|" + endMin).hashCode();
        }
    }

    /** Starting windows used until the user saves their own. */
    public static final List<Window> DEFAULT_WINDOWS = Collections.unmodifiableList(Arrays.asList(
            new Window(WEEKDAY, "Morning", 8 * 60, 10 * 60),
            new Window(WEEKDAY, "Afternoon", 12 * 60, 14 * 60),
            new Window(WEEKDAY, "Evening", 18 * 60 + 30, 21 * 60 + 30),
            new Window(WEEKEND, "Morning", 9 * 60, 12 * 60),
            new Window(WEEKEND, "Evening", 17 * 60 + 30, 20 * 60 + 30)));

    private PostRules() {}

    /** A person-facing platform name. */
    public static String platformLabel(String platform) {
        if (platform == null) return "";
        switch (platform) {
            case YOUTUBE: return "YouTube";
            case FACEBOOK: return "Facebook";
            case INSTAGRAM: return "Instagram";
            case LINKEDIN: return "LinkedIn";
            case WHATSAPP: return "WhatsApp";
            default: return platform;
        }
    }

    /** The app packages to try for a platform, in order of preference. */
    public static String[] sharePackages(String platform, Channel channel) {
        if (platform == null) return new String[0];
        switch (platform) {
            case YOUTUBE: return new String[]{"com.google.android.youtube"};
            case FACEBOOK: return new String[]{"com.facebook.katana"};
            case INSTAGRAM: return new String[]{"com.instagram.android"};
            case LINKEDIN: return new String[]{"com.linkedin.android"};
            case WHATSAPP: {
                String chosen = channel != null && channel.whatsappPackage != null
                        ? channel.whatsappPackage : Channel.WHATSAPP;
                // Offer the other WhatsApp too, so a phone with both installed is not stuck.
                String other = Channel.WHATSAPP.equals(chosen)
                        ? Channel.WHATSAPP_BUSINESS : Channel.WHATSAPP;
                // The channel's choice comes first. Example: "com.whatsapp.w4b" gives
                // {"com.whatsapp.w4b", "com.whatsapp"}. Any value other than "com.whatsapp" gets
                // "com.whatsapp" as the second.
                return new String[]{chosen, other};
            }
            default: return new String[0];
        }
    }

    // ==== calendar arithmetic ====

    /** Sunday (0) and Saturday (6) are weekend, every other day is a weekday. */
    public static String dayTypeOf(int dayOfWeek) {
        return isWeekend(dayOfWeek) ? WEEKEND : WEEKDAY;
    }

    /** The saved windows, or the defaults if none have been saved. */
    public static List<Window> allWindows(String windowsJson) {
        List<Window> parsed = parseWindows(windowsJson);
        // An empty result falls back to the defaults. That covers no JSON, unreadable JSON or
        // every entry invalid.
        return parsed.isEmpty() ? DEFAULT_WINDOWS : parsed;
    }

    /** Just the windows that apply to this day of the week. */
    public static List<Window> windowsFor(int dayOfWeek, String windowsJson) {
        String type = dayTypeOf(dayOfWeek);
        List<Window> out = new ArrayList<>();
        for (Window w : allWindows(windowsJson)) {
            if (type.equals(w.dayType)) out.add(w);
        }
        return out;
    }

    /**
     * Reads the saved windows, skipping invalid entries. Never throws and never returns null —
     * unreadable JSON gives an empty list.
     */
    public static List<Window> parseWindows(String json) {
        List<Window> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                String type = o.optString("dayType", "");
                String name = o.optString("name", "");
                int start = o.optInt("startMin", -1);
                int end = o.optInt("endMin", -1);
                // A window is kept only when its type is known, it has a name and 0 <= start < end
                // <= 1440. Missing numbers default to -1 and fail. Overlap is not checked here.
                if ((WEEKDAY.equals(type) || WEEKEND.equals(type))
                        && !name.isEmpty() && start >= 0 && end > start && end <= 24 * 60) {
                    out.add(new Window(type, name, start, end));
                }
            }
        } catch (Exception ignored) {
            // Any exception discards the entries already read, so the caller gets an empty list
            // and allWindows falls back to the defaults.
            return new ArrayList<>();
        }
        return out;
    }

    public static String windowsJson(List<Window> windows) {
        JSONArray a = new JSONArray();
        try {
            for (Window w : windows) {
                JSONObject o = new JSONObject();
                // These keys must match the ones parseWindows reads.
                o.put("dayType", w.dayType);
                o.put("name", w.name);
                o.put("startMin", w.startMin);
                o.put("endMin", w.endMin);
                a.put(o);
            }
        } catch (Exception ignored) {}
        return a.toString();
    }

    /**
     * Checks a set of windows before it is saved: every window has a name, nothing ends before it
     * starts, nothing runs off the end of the day, windows do not overlap within a day type, and
     * each type keeps at least one. Returns null when it is fine, or the reason it is not.
     */
    public static String validateWindows(List<Window> windows) {
        // Per-window rules run first, then overlaps, then coverage, so the message returned is for
        // the first rule broken in that order.
        if (windows == null || windows.isEmpty()) return "Keep at least one posting time.";
        boolean hasWeekday = false, hasWeekend = false;
        for (Window w : windows) {
            if (w.name == null || w.name.trim().isEmpty()) return "Give every posting time a name.";
            if (w.startMin >= w.endMin) return w.name + " ends before it starts.";
            if (w.endMin > 24 * 60) return w.name + " runs past midnight.";
            // Any day type other than WEEKDAY counts as weekend here.
            if (WEEKDAY.equals(w.dayType)) hasWeekday = true; else hasWeekend = true;
        }
        for (int i = 0; i < windows.size(); i++) {
            for (int j = i + 1; j < windows.size(); j++) {
                Window a = windows.get(i), b = windows.get(j);
                // Strict comparisons, so windows that only touch, such as 600–720 and 720–840, do
                // not count as overlapping. Windows of different day types may share times.
                if (a.dayType.equals(b.dayType) && a.startMin < b.endMin && b.startMin < a.endMin) {
                    return a.name + " and " + b.name + " overlap.";
                }
            }
        }
        if (!hasWeekday) return "Keep at least one weekday posting time.";
        if (!hasWeekend) return "Keep at least one weekend posting time.";
        return null;
    }

    /** Whether a minute lands inside any allowed window for this day of the week. */
    public static boolean isInAnyWindow(int dayOfWeek, int minuteOfDay, String windowsJson) {
        for (Window w : windowsFor(dayOfWeek, windowsJson)) {
            if (w.contains(minuteOfDay)) return true;
        }
        return false;
    }

    /**
     * A sensible minute to suggest for a new post in this window: the first slot that does not sit
     * within {@link #SLOT_SPACING} of a taken minute, or the window start if every slot is taken.
     */
    private static final int SLOT_SPACING = 15;

    public static int suggestMinute(Window w, int[] takenMinutes) {
        // Example: window 480–600 with 485 taken. 480 and 495 are within 15 minutes of it, so 510
        // is returned. Slots never pass endMin.
        for (int m = w.startMin; m <= w.endMin; m += SLOT_SPACING) {
            boolean taken = false;
            if (takenMinutes != null) {
                for (int t : takenMinutes) {
                    if (Math.abs(t - m) < SLOT_SPACING) { taken = true; break; }
                }
            }
            if (!taken) return m;
        }
        return w.startMin;
    }

    /** 0 = Sunday … 6 = Saturday. */
    public static int dayOfWeek(int year, int month, int day) {
        // Sakamoto's method.
        int[] t = {0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};
        // January and February count as months of the previous year. month must be 1–12, or
        // t[month - 1] throws.
        int y = month < 3 ? year - 1 : year;
        int dow = (y + y / 4 - y / 100 + y / 400 + t[month - 1] + day) % 7;
        // Java's % can be negative when y is negative; adding 7 keeps the result in 0–6.
        return (dow + 7) % 7;
    }

    public static boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
    }

    public static int daysInMonth(int year, int month) {
        switch (month) {
            case 1: case 3: case 5: case 7: case 8: case 10: case 12: return 31;
            case 4: case 6: case 9: case 11: return 30;
            case 2: return isLeapYear(year) ? 29 : 28;
            // Out-of-range months give 0 days.
            default: return 0;
        }
    }

    public static boolean isWeekend(int dayOfWeek) {
        return dayOfWeek == 0 || dayOfWeek == 6;
    }

    /**
     * The six-row month grid for a given year/month: index 0 is the Sunday that starts the grid,
     * 0 means "this cell is outside the month". Always 42 cells.
     */
    public static int[] monthGrid(int year, int month) {
        // The largest index used is 6 + 31 - 1 = 36, so 42 cells always hold the month. An invalid
        // month returns all zeros.
        int[] cells = new int[42];
        if (month < 1 || month > 12) return cells;
        int leadingBlanks = dayOfWeek(year, month, 1);
        int days = daysInMonth(year, month);
        for (int d = 1; d <= days; d++) {
            cells[leadingBlanks + d - 1] = d;
        }
        return cells;
    }

    public static String monthName(int month) {
        String[] names = {"January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December"};
        return (month < 1 || month > 12) ? "" : names[month - 1];
    }

    /** Minutes of the day to a 12-hour "9:05 am" / "9 am" string. */
    public static String clock(int minuteOfDay) {
        // The % 24 wraps 1440 to "12 am". Examples: 540 gives "9 am", and 1110 gives "6:30 pm".
        int hour = (minuteOfDay / 60) % 24;
        int minute = minuteOfDay % 60;
        String suffix = hour < 12 ? "am" : "pm";
        int h12 = hour % 12;
        if (h12 == 0) h12 = 12;
        if (minute == 0) return String.format(Locale.US, "%d %s", h12, suffix);
        return String.format(Locale.US, "%d:%02d %s", h12, minute, suffix);
    }

    // ==== status ====

    /** Every platform in the post has been posted to. */
    public static boolean allPosted(ScheduledPost post) {
        // A post with no platforms never counts as all posted.
        if (post == null || post.platforms.isEmpty()) return false;
        for (String p : post.platforms) {
            if (!post.postedPlatforms.contains(p)) return false;
        }
        return true;
    }

    /**
     * The status to show, which is not always the status on the record: a post whose platforms
     * have all been posted counts as done, and one whose time has come counts as due.
     */
    public static String statusFor(ScheduledPost post, long nowMs) {
        // Order matters: skipped wins over everything, then all platforms posted or a done record,
        // and only then the clock. A past post stays due until it is done or skipped.
        if (post == null) return "scheduled";
        if ("skipped".equals(post.status)) return "skipped";
        if (allPosted(post)) return "done";
        if ("done".equals(post.status)) return "done";
        if (nowMs >= post.scheduledAtMs) return "due";
        return "scheduled";
    }

    /**
     * How far apart two instants are, written for a person: "now", "in 5 minutes", "2 hours ago".
     */
    public static String humanWhen(long whenMs, long nowMs) {
        long diff = nowMs - whenMs;
        // The sign only picks "ago" or "in". Counts truncate: 119 seconds gives "1 minute", 150
        // minutes gives "2 hours", and anything under a minute either side is "now".
        final boolean past = diff >= 0;
        long seconds = Math.abs(diff) / 1000;
        if (seconds < 60) return "now";
        long minutes = seconds / 60;
        String amount;
        if (minutes < 60) {
            amount = minutes + (minutes == 1 ? " minute" : " minutes");
        } else if (minutes < 24 * 60) {
            long hours = minutes / 60;
            amount = hours + (hours == 1 ? " hour" : " hours");
        } else {
            long days = minutes / (24 * 60);
            amount = days + (days == 1 ? " day" : " days");
        }
        return past ? amount + " ago" : "in " + amount;
    }

    // ==== caption ====

    /**
     * The caption to offer a platform. Appends the channel's hashtags only when the post's own
     * caption does not already end with or contain them, so they are never added twice.
     */
    public static String captionFor(ScheduledPost post, Channel channel) {
        String caption = post == null || post.caption == null ? "" : post.caption.trim();
        String tags = channel == null || channel.hashtags == null ? "" : channel.hashtags.trim();
        if (tags.isEmpty()) return caption;
        if (caption.isEmpty()) return tags;
        if (caption.endsWith(tags) || caption.contains(tags)) return caption;
        // The trimmed caption and tags are joined by a blank line, so "Hi" and "#a" give
        // "Hi\n\n#a".
        return caption + "\n\n" + tags;
    }

    // ==== validation ====

    /**
     * null when the post can be saved, otherwise the reason it cannot.
     */
    public static String validate(ScheduledPost post, long nowMs) {
        if (post == null) return "Nothing to save.";
        if (post.videoUri == null || post.videoUri.isEmpty()) return "Pick a video first.";
        if (post.channelId == null || post.channelId.isEmpty()) return "Pick a channel.";
        if (post.platforms.isEmpty()) return "Choose at least one place to post.";
        // A time equal to nowMs is rejected as well.
        if (post.scheduledAtMs <= nowMs) return "That time has already gone — pick a later one.";
        return null;
    }
}
