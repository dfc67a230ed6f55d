// Scheduled update: the alarm job end to end, then the selection and wallpaper rules it rests on.
package app.scripture;

import static app.scripture.ScriptureHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import app.scripture2.ContentItem;
import app.scripture2.StreamState;
import app.scripture2.VerseSearchResult;
import app.scripture2.WallpaperApplyResult;
import com.selvalix.scripture_lock.AlarmReceiver;
import com.selvalix.scripture_lock.UnlockMonitorService;
import settings.SettingsStore;
import testhost.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ScheduledUpdateTest {
    private final Context app = Host.app();
    /**
     * The same preferences that SettingsStore opens, so keys put here are what the selection code
     * reads.
     */
    private final SharedPreferences prefs = Host.prefs();
    private final SettingsStore s = new SettingsStore(app);
    private final AlarmManager am = app.getSystemService(AlarmManager.class);

    /**
     * cachedContent is static, so clearing it makes each test read the content files again.
     */
    @Before
    public void reset() {
        cachedContent = null;
    }

    /**
     * Sends the update broadcast to AlarmReceiver and waits until a next alarm is scheduled, which
     * marks the update as done.
     */
    private Bitmap alarmUpdate() throws InterruptedException {
        app.sendBroadcast(new Intent("com.selvalix.scripture_lock.ACTION_UPDATE").setClass(app, AlarmReceiver.class));
        assertTrue(Host.idleUntil(() -> shadowOf(am).peekNextScheduledAlarm() != null));
        // Unlike peek, getNextScheduledAlarm removes the alarm, so the next call waits for a newly
        // scheduled one.
        shadowOf(am).getNextScheduledAlarm();
        return Host.lockWallpaper();
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    private ContentItem pick() throws Exception {
        return selectDailyContent(app, s).item;
    }

    private ArrayList<ContentItem> items() {
        // Verses are read with type "scripture" and placed before quotes. The id lists in the
        // tests below depend on that order.
        ArrayList<ContentItem> all = new ArrayList<>(readContentFile(app, "verses.json", "scripture"));
        all.addAll(readContentFile(app, "leader_quotes.json", "leader_quote"));
        return all;
    }

    private static List<Integer> ids(List<ContentItem> items) {
        return items.stream().map(i -> i.id).collect(Collectors.toList());
    }

    @Test
    public void alarmUpdatesSetLockWallpaperAndMoveRotationOn() throws Exception {
        prefs.edit().putBoolean("enabled", true).putString("content_mode", "scriptureOnly").commit();
        Bitmap first = alarmUpdate();
        // The wallpaper comes out 720 wide, the minimum width that renderWallpaper enforces below.
        assertEquals(720, first.getWidth());
        List<Integer> daily = s.readIntList("scripture_daily_ids");
        // After one update the index has moved from 0 to 1 and the applied id is the first daily
        // id. A second update gives index 2, the second daily id, and a new bitmap.
        assertEquals(1, prefs.getInt("scripture_rotation_index", -1));
        assertEquals((int) daily.get(0), prefs.getInt("last_applied_content_id", -1));
        Bitmap second = alarmUpdate();
        assertNotNull(second);
        assertNotSame(first, second);
        assertEquals(2, prefs.getInt("scripture_rotation_index", -1));
        assertEquals((int) daily.get(1), prefs.getInt("last_applied_content_id", -1));
    }

    @Test
    public void disabledUpdateSetsNothingAndCancelsAlarms() {
        app.sendBroadcast(new Intent("com.selvalix.scripture_lock.ACTION_UPDATE").setClass(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.lockWallpaper());
        prefs.edit().putBoolean("enabled", true).commit();
        // Alarms are scheduled while enabled, so the disabled update below has something to
        // cancel.
        scheduleAlarms(app);
        prefs.edit().putBoolean("enabled", false).commit();
        // A disabled update reports failure, sets no wallpaper and no last applied id, cancels
        // every alarm and stops UnlockMonitorService.
        assertFalse(applyScriptureUpdate(app).success);
        assertNull(Host.lockWallpaper());
        assertFalse(prefs.contains("last_applied_content_id"));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(UnlockMonitorService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void contentModesAndQuotesPerDay() throws Exception {
        // A single-stream mode draws only from its own stream. The other stream's stored lists
        // stay "[]".
        put("content_mode", "scriptureOnly");
        assertEquals("scripture", pick().type);
        assertEquals("[]", prefs.getString("quote_daily_ids", null));
        put("content_mode", "leaderQuotesOnly");
        assertEquals("leader_quote", pick().type);
        assertEquals("[]", prefs.getString("scripture_daily_ids", null));
        assertEquals("[]", prefs.getString("scripture_cycle_used_ids", null));
        put("content_mode", "all");
        // In "all" mode, one draw fills 6 scripture ids and 1 quote id by default.
        pick();
        assertEquals(6, s.readIntList("scripture_daily_ids").size());
        assertEquals(1, s.readIntList("quote_daily_ids").size());
        // With quotes_per_day at 0, "all" mode draws no quote. Quotes-only mode then has nothing
        // to pick and throws IllegalStateException.
        prefs.edit().putInt("quotes_per_day", 0).commit();
        assertEquals("scripture", pick().type);
        assertEquals("[]", prefs.getString("quote_daily_ids", null));
        put("content_mode", "leaderQuotesOnly");
        assertThrows(IllegalStateException.class, this::pick);
    }

    @Test
    public void themeFilterBeatsLegacyCategory() throws Exception {
        ArrayList<ContentItem> all = items();
        assertEquals(List.of(1, 2, 3, 4, 5, 6), ids(selectContentPool(all, "scripture", s)));
        // The legacy category keeps only the verses in it, 1 and 6.
        put("category", "love");
        assertEquals(List.of(1, 6), ids(selectContentPool(all, "scripture", s)));
        // When selected_themes is set it replaces the category: verses 2 to 5 and quotes 101 and
        // 103 carry peace or strength.
        put("selected_themes", "[\"peace\",\"strength\"]");
        assertEquals(List.of(2, 3, 4, 5), ids(selectContentPool(all, "scripture", s)));
        assertEquals(List.of(101, 103), ids(selectContentPool(all, "leader_quote", s)));
        // "all" and a blank entry count as no theme choice, so the category "love" applies again.
        put("selected_themes", "[\"all\",\" \"]");
        assertEquals(List.of(1, 6), ids(selectContentPool(all, "scripture", s)));
    }

    @Test
    public void favouritesByIdAndLegacyUid() throws Exception {
        put("content_mode", "favoritesOnly");
        assertThrows(IllegalStateException.class, this::pick);
        // Legacy uids of the form type_id resolve to ids 2 and 102. An uid with no matching item
        // is dropped.
        put("favorite_uids", "[\"scripture_2\",\"leader_quote_102\",\"gone\"]");
        assertEquals(2, pick().id);
        assertEquals(List.of(2, 102), s.readIntList("favorite_daily_ids"));
        // Stored favourite daily ids take precedence over the uids. Id 99 has no item, so it is
        // dropped.
        put("favorite_daily_ids", "[3,99,101]");
        StreamState fav = buildFavorites(items(), s);
        assertEquals(List.of(3, 101), fav.dailyIds);
        // Rotation index 1 of [3, 101] picks 101, and the index saved afterwards wraps to 0.
        s.saveStreamState("favorite", StreamState.withRotationIndex(fav, 1));
        assertEquals(101, pick().id);
        assertEquals(0, prefs.getInt("favorite_rotation_index", -1));
    }

    @Test
    public void perDayLimitAndCycles() throws Exception {
        put("content_mode", "scriptureOnly");
        prefs.edit().putInt("verses_per_day", 2).commit();
        pick();
        assertEquals(2, s.readIntList("scripture_daily_ids").size());
        // Once scriptures_per_day is set, it wins over verses_per_day, which is still 2.
        prefs.edit().putInt("scriptures_per_day", 4).commit();
        pick();
        assertEquals(4, s.readIntList("scripture_daily_ids").size());
        List<ContentItem> v = items().subList(0, 6);
        assertTrue(selectRotation(v, new StreamState(List.of(), 0, List.of()), 0).dailyIds.isEmpty());
        StreamState kept = new StreamState(List.of(2, 5), 1, List.of(2, 5));
        // A state whose ids all exist and fill the limit is returned as the same object.
        assertSame(kept, selectRotation(v, kept, 2));
        // An id with no matching item is removed from the daily ids.
        assertFalse(selectRotation(v, new StreamState(List.of(2, 99), 1, List.of()), 2).dailyIds.contains(99));
        // Ids 1-3 are already used in the cycle, leaving 4, 5 and 6 for three picks. The cycle
        // history grows to all six.
        StreamState r = pickUnusedItems(v, new StreamState(List.of(), 0, List.of(1, 2, 3)), 3);
        assertEquals(Set.of(4, 5, 6), new HashSet<>(r.dailyIds));
        assertEquals(6, r.cycleUsedIds.size());
        // With 1-4 used, only two ids remain, fewer than three, so the cycle starts over: the
        // three picks are also the whole new history.
        r = pickUnusedItems(v, new StreamState(List.of(), 0, List.of(1, 2, 3, 4)), 3);
        assertEquals(3, r.dailyIds.size());
        assertEquals(r.dailyIds, r.cycleUsedIds);
    }

    @Test
    public void staleIndexRecentIdsAndSecondDraw() throws Exception {
        // prepare runs first, so today's date is stored and the daily ids seeded next are not
        // cleared by a later prepare.
        s.prepare();
        prefs.edit().putString("content_mode", "scriptureOnly").putInt("scriptures_per_day", 2)
            .putString("scripture_daily_ids", "[4,5]").putInt("scripture_rotation_index", 7)
            .putString("recent_verse_ids", "[5,12,13,14,15,16,17,18]").commit();
        VerseSearchResult r = selectDailyContent(app, s);
        // Index 7 lies beyond the two daily ids, yet the pick is 5 and the index is saved as 0. Id
        // 5 moves from the front of the recent ids to the end, and the list stays 8 long.
        assertEquals(5, r.item.id);
        assertEquals(List.of(12, 13, 14, 15, 16, 17, 18, 5), r.recentVerseIds);
        assertEquals(0, prefs.getInt("scripture_rotation_index", -1));
        prefs.edit().putBoolean("enabled", true).putInt("last_applied_content_id", 4).commit();
        // The draw at index 0 gives 4, the id last applied, so a second draw gives 5. Both join
        // the stored recent ids: adding 4 to [5, 12..18] drops 5, then adding 5 drops 12.
        assertTrue(applyScriptureUpdate(app).success);
        assertEquals(5, prefs.getInt("last_applied_content_id", -1));
        assertEquals(List.of(13, 14, 15, 16, 17, 18, 4, 5), s.readIntList("recent_verse_ids"));
    }

    @Test
    public void prepareClearsDailyPicksOnNewDayOnly() {
        // The old date marks a new day. Favourite and cycle keys are set as well, to show that
        // they survive.
        prefs.edit().putString("daily_ids_date", "2000-01-01").putString("scripture_daily_ids", "[1,2]")
            .putInt("scripture_rotation_index", 2).putString("quote_daily_ids", "[101]").putInt("quote_rotation_index", 1)
            .putString("scripture_cycle_used_ids", "[1,2]").putString("favorite_daily_ids", "[3]").commit();
        Map<String, Object> before = new HashMap<>(prefs.getAll());
        s.prepare();
        Map<String, Object> after = new HashMap<>(prefs.getAll());
        // Only the two daily lists and their indexes reset, and the date changes; every other key
        // equals its earlier value.
        assertEquals("[]", after.remove("scripture_daily_ids"));
        assertEquals("[]", after.remove("quote_daily_ids"));
        assertEquals(0, after.remove("scripture_rotation_index"));
        assertEquals(0, after.remove("quote_rotation_index"));
        assertNotEquals("2000-01-01", after.remove("daily_ids_date"));
        before.keySet().removeAll(List.of("scripture_daily_ids", "quote_daily_ids", "scripture_rotation_index", "quote_rotation_index", "daily_ids_date"));
        assertEquals(before, after);
        // On the same day, a second prepare leaves even newly changed daily ids alone.
        put("scripture_daily_ids", "[4]");
        before = new HashMap<>(prefs.getAll());
        s.prepare();
        assertEquals(before, prefs.getAll());
    }

    @Test
    public void parseContentItemDefaults() throws Exception {
        // A missing id becomes 0 and the uid "scripture_0". Text falls back to content, the
        // category becomes the only theme, and the reference is null.
        ContentItem c = parseContentItem(new JSONObject("{\"content\":\"Hi\",\"category\":\"hope\"}"), "scripture");
        assertEquals("0 scripture_0 scripture Hi [hope] null", c.id + " " + c.uid + " " + c.type + " " + c.text + " " + c.themes + " " + c.reference);
        // A type field overrides the default type. Text wins over content, and themes win over
        // category.
        c = parseContentItem(new JSONObject("{\"id\":7,\"type\":\"leader_quote\",\"text\":\"T\",\"content\":\"C\",\"themes\":[\"a\"],\"category\":\"b\",\"author\":\"A\"}"), "scripture");
        assertEquals("7 leader_quote_7 leader_quote T [a] A", c.id + " " + c.uid + " " + c.type + " " + c.text + " " + c.themes + " " + c.author);
        assertEquals("", parseContentItem(new JSONObject("{}"), "scripture").text);
    }

    @Test
    public void renderWallpaperIsAtLeast720x1280() {
        // Each row gives width, height, expected width and expected height. Each side is raised to
        // at least 720x1280 and larger sides are kept, so 1000x900 becomes 1000x1280.
        for (int[] c : new int[][] {{320, 470, 720, 1280}, {1080, 2400, 1080, 2400}, {1000, 900, 1000, 1280}}) {
            Bitmap b = renderWallpaper(c[0], c[1], "Psalm 46:10", "Be still.", "dark", "serif", "medium", "HOLY SCRIPTURE");
            assertEquals(c[2] + "x" + c[3], b.getWidth() + "x" + b.getHeight());
        }
    }

    @Test
    public void notificationWhenWallpaperCannotBeSet() {
        // Returning itself as the application context means the wallpaper service cannot be
        // reached through the application context either.
        Context noWallpaper = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return Context.WALLPAPER_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        WallpaperApplyResult r = applyWallpaper(noWallpaper, "Psalm 46:10", "Be still.", "minimal", "serif", "medium", "HOLY SCRIPTURE", "");
        // Without a wallpaper service the update still succeeds, by posting notification 42 with
        // the verse text instead.
        assertTrue(r.success && r.usedNotificationFallback);
        assertNull(Host.lockWallpaper());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Be still.", shadowOf(nm).getNotification(42).extras.getCharSequence("android.text").toString());
    }
}
