/*
 * Picks a daily scripture or leader quote from bundled JSON assets, draws it onto a bitmap and
 * installs it as the lock-screen wallpaper, posting a notification instead when that fails.
 * applyScriptureUpdate and applyAndSave read settings through SettingsStore and call
 * selectDailyContent, which advances per-stream rotation state through selectRotation,
 * pickUnusedItems and saveRotation. They then pass the item to applyWallpaper, which moves to the
 * main thread and calls renderWallpaper. advanceOnUnlock debounces unlock events through shared
 * volatile companion fields before starting a background task, and alarms and a monitor service
 * keep running only while the 'enabled' preference is set. The rest of the companion holds small
 * reflection, coroutine, text-view, scrolling and byte-escaping utilities.
 */
package app.scripture

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.EdgeEffect
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.TooltipCompatHandler
import androidx.core.text.PrecomputedTextCompat
import androidx.core.widget.TextViewCompat
import androidx.datastore.core.InitializerApi
import androidx.datastore.core.MigrationTransform
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.window.core.Version
import app.scripture2.ContentItem
import app.scripture2.SpeechInitListener
import app.scripture2.StreamState
import app.scripture2.StyleColors
import app.scripture2.SystemApiHelper
import app.scripture2.VerseSearchResult
import app.scripture2.WallpaperApplyResult
import app.scripture2.WallpaperApplyTask
import com.google.protobuf.ByteString
import com.google.protobuf.InvalidProtocolBufferException
import com.selvalix.scripture_lock.AlarmReceiver
import com.selvalix.scripture_lock.MainActivity
import com.selvalix.scripture_lock.UnlockMonitorService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.JobSupportKt
import kotlinx.coroutines.internal.ScopeCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import runtime.ObjectHolder
import settings.SettingsStore
import unlock.UnlockAdvanceTask

/**
 * Subclasses supply byte-level write, decode and encode operations and a named-handler method; all
 * shared behaviour lives in the companion object, so none of it needs an instance.
 */
abstract class ScriptureHelper {

    /**
     * Returns a ScriptureHelper, so a call can be followed directly by further calls on the
     * returned object.
     */
    abstract fun withHandler(name: String, handler: (Any?) -> Any?): ScriptureHelper

    @Throws(IOException::class)
    abstract fun write(bytes: ByteArray, offset: Int, length: Int)

    abstract fun get(): Any?

    @Throws(InvalidProtocolBufferException::class)
    abstract fun decode(bytes: ByteArray, index: Int, size: Int): String

    abstract fun encode(text: String, bytes: ByteArray, offset: Int, length: Int): Int

    companion object {
        /**
         * Minimum gap between two non-forced unlock advances, compared against
         * System.currentTimeMillis differences; a second unlock 2.5 s after an accepted one is
         * ignored.
         */
        private const val UNLOCK_DEBOUNCE_MS = 3000L

        @JvmField var lastSyncTime = 0L

        @JvmField var rotateMethod: Method? = null
        @JvmField var setBitmapMethod: Method? = null
        @JvmField var setStreamMethod: Method? = null

        @Volatile @JvmField var cachedContent: ArrayList<ContentItem>? = null
        @Volatile @JvmField var textToSpeech: TextToSpeech? = null
        @Volatile @JvmField var ttsReady: Boolean = false
        /**
         * Wall-clock time of the last accepted advance; advanceOnUnlock both reads it for
         * debouncing and writes it before starting the task.
         */
        @Volatile @JvmField var lastAdvanceTime = 0L
        /**
         * While true, advanceOnUnlock refuses to start another task, even when force is set;
         * advanceOnUnlock sets it but never clears it.
         */
        @Volatile @JvmField var advancing: Boolean = false

        // The Java value classes, called as Kotlin data classes are: named arguments, defaults,
        // destructuring and copy.
        private fun WallpaperApplyResult(success: Boolean, lockScreenSupported: Boolean, usedNotificationFallback: Boolean, message: String) =
            app.scripture2.WallpaperApplyResult(success, lockScreenSupported, usedNotificationFallback, message)

        private fun StreamState(dailyIds: List<Int> = emptyList(), rotationIndex: Int = 0) =
            app.scripture2.StreamState(dailyIds, rotationIndex, emptyList<Int>())

        private fun StreamState.copy(rotationIndex: Int) = StreamState.withRotationIndex(this, rotationIndex)

        private operator fun VerseSearchResult.component1() = item

        private operator fun VerseSearchResult.component2() = recentVerseIds

        private operator fun StyleColors.component1() = foreground

        private operator fun StyleColors.component2() = accent

        /**
         * Run first by each alarm path; records when the alarm work last ran.
         */
        @JvmStatic
        fun initialize(context: Context) {
            lastSyncTime = System.currentTimeMillis()
        }

        /**
         * Speaks text at once while the engine is ready; otherwise creates the engine, whose
         * SpeechInitListener speaks the text once it reports success.
         */
        @JvmStatic
        fun speak(context: Context, text: String) {
            val engine = textToSpeech
            if (ttsReady && engine != null) {
                engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "biblelock")
                return
            }
            textToSpeech = TextToSpeech(context.applicationContext, SpeechInitListener(text))
        }

        @JvmStatic
        fun formatValue(value: Any, label: String): String {
            return "$label value: $value"
        }

        /**
         * Uses the application context so the started service does not keep a reference to a
         * short-lived activity. On API 26 and later the start goes through
         * SystemApiHelper.startForegroundServiceCompat, otherwise through startService; any
         * exception is logged and swallowed, so callers never see a failure.
         */
        @JvmStatic
        fun startMonitorService(context: Context) {
            val appCtx = context.applicationContext
            val serviceIntent = Intent(appCtx, UnlockMonitorService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    SystemApiHelper.startForegroundServiceCompat(appCtx, serviceIntent)
                } else {
                    appCtx.startService(serviceIntent)
                }
            } catch (e: Exception) {
                Log.e("UnlockMonitor", "Failed to start UnlockMonitorService", e)
            }
        }

        /**
         * force bypasses only the time check; the advancing flag still blocks a forced call.
         * Example: last advance at 10 000 ms, unlock at 11 500 ms with force false: 1 500 is below
         * 3 000, so the call is logged as debounced and returns.
         */
        @JvmStatic
        fun advanceOnUnlock(context: Context, trigger: String, force: Boolean) {
            val now = System.currentTimeMillis()
            // A negative gap (the clock was set back) is not debounced.
            if (!force && now - lastAdvanceTime in 0 until UNLOCK_DEBOUNCE_MS) {
                Log.d("UnlockAdvance", "Debounced ($trigger)")
                return
            }
            if (advancing) {
                Log.d("UnlockAdvance", "Already advancing \u2014 skip ($trigger)")
                return
            }
            // Both fields are written before the thread starts, so a call that arrives while the
            // task runs sees them and returns early.
            lastAdvanceTime = now
            advancing = true
            Thread(UnlockAdvanceTask(context, trigger)).start()
        }

        /**
         * Sets the wallpaper from explicit content, records the fallback flag and last applied id,
         * and optionally restarts background work; font overrides take priority over saved
         * preferences.
         */
        @JvmStatic
        fun applyAndSave(
            context: MainActivity,
            reference: String,
            text: String,
            type: String,
            saveAsDefault: Boolean,
            store: SettingsStore,
            sourceBadge: String,
            attribution: String,
            fontFamilyOverride: String?,
            fontSizeOverride: String?,
            contentId: Int?,
        ): WallpaperApplyResult {
            // A non-blank attribution replaces the reference, and the same string is passed to
            // applyWallpaper both as the reference and as the displayed reference.
            val displayRef = attribution.ifBlank { reference }
            val prefs = store.prefs
            // Lookup order is override, then the saved preference, then 'serif'; the second elvis
            // covers a stored null.
            val fontFamily = fontFamilyOverride ?: prefs.getString("font_family", "serif") ?: "serif"
            val fontSize = fontSizeOverride ?: prefs.getString("font_size", "medium") ?: "medium"
            val result = applyWallpaper(context, displayRef, text, type, fontFamily, fontSize, sourceBadge, displayRef)
            // The fallback flag is recorded on every apply, whether it succeeded or not; apply()
            // writes it asynchronously.
            prefs.edit().putBoolean("use_notification_fallback", result.usedNotificationFallback).apply()
            // The id is remembered only when the wallpaper itself was set, so items shown only as
            // notifications never count as the last applied item; commit() writes synchronously.
            if (contentId != null && result.success && !result.usedNotificationFallback) {
                prefs.edit().putInt("last_applied_content_id", contentId).commit()
            }
            // saveAsDefault only restarts background work, and only when the 'enabled' flag is
            // already on; otherwise nothing is started.
            if (saveAsDefault) {
                val enabled = prefs.getBoolean("enabled", false)
                if (enabled) {
                    startMonitorService(context)
                    scheduleKeepAlive(context)
                }
            }
            return result
        }

        /**
         * Keeps a one-shot alarm scheduled while the feature is enabled and cancels it otherwise.
         * Each receiver run has to call this again for the cycle to continue.
         */
        @JvmStatic
        fun scheduleKeepAlive(context: Context) {
            // Reads the 'scripture_lock_native' preferences file directly rather than going
            // through SettingsStore.
            val prefs = context.getSharedPreferences("scripture_lock_native", Context.MODE_PRIVATE)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val enabled = prefs.getBoolean("enabled", false)
            if (!enabled) {
                // Cancelling works because this PendingIntent has the same request code 1002,
                // component and action as the scheduled one, which is how AlarmManager matches
                // alarms.
                val cancelIntent = Intent(context, AlarmReceiver::class.java).apply {
                    action = "com.selvalix.scripture_lock.ACTION_KEEP_ALIVE"
                }
                val cancelPending = PendingIntent.getBroadcast(
                    context, 1002, cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.cancel(cancelPending)
                return
            }
            // Fires 300 000 ms (five minutes) ahead on the elapsed-realtime clock, so wall-clock
            // changes do not move it; the WAKEUP type wakes the device.
            val triggerTime = SystemClock.elapsedRealtime() + 5 * 60 * 1000L
            val alarmIntent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.selvalix.scripture_lock.ACTION_KEEP_ALIVE"
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context, 1002, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // setAndAllowWhileIdle may fire during Doze. If it throws, a plain set is tried
            // instead; if that throws too, the failure is ignored and no alarm is scheduled.
            try {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent)
            } catch (e: Exception) {
                try { alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent) } catch (_: Exception) { }
            }
        }

        /**
         * Keeps the daily update alarm (request code 1001, update action) repeating while the
         * feature is enabled, and cancels the alarms otherwise.
         */
        @JvmStatic
        fun scheduleAlarms(context: Context) {
            val prefs = context.getSharedPreferences("scripture_lock_native", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("enabled", false)) {
                cancelAlarms(context)
                return
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY,
                updateAlarmIntent(context),
            )
        }

        // The update alarm's PendingIntent, the same for scheduling and cancelling.
        private fun updateAlarmIntent(context: Context): PendingIntent {
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.selvalix.scripture_lock.ACTION_UPDATE"
            }
            return PendingIntent.getBroadcast(
                context,
                1001,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Cancels both alarms the app schedules: the update alarm (request code 1001, update
         * action) and the keep-alive alarm (1002, keep-alive action). Each PendingIntent must
         * match its scheduled counterpart in code, component and action, or cancel has no effect.
         */
        @JvmStatic
        fun cancelAlarms(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(updateAlarmIntent(context))
            val keepAliveIntent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.selvalix.scripture_lock.ACTION_KEEP_ALIVE"
            }
            val keepAlivePending = PendingIntent.getBroadcast(
                context,
                1002,
                keepAliveIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(keepAlivePending)
        }

        /**
         * Runs one scheduled update: checks 'enabled', selects content, applies it with the saved
         * style and font settings, and records the outcome. It always returns a result and never
         * throws.
         */
        @JvmStatic
        fun applyScriptureUpdate(context: Context): WallpaperApplyResult {
            val store = SettingsStore(context)
            val prefs = store.prefs
            val enabled = prefs.getBoolean("enabled", false)
            // When disabled, it stops alarms and the monitor service and returns success false
            // without touching the wallpaper.
            if (!enabled) {
                cancelAlarms(context)
                context.stopService(Intent(context, UnlockMonitorService::class.java))
                return WallpaperApplyResult(
                    success = false,
                    lockScreenSupported = true,
                    usedNotificationFallback = false,
                    message = "BibleLock is disabled.",
                )
            }
            // The monitor service is started on every enabled update, so this call also brings the
            // service back if it was stopped.
            startMonitorService(context)
            try {
                // selectDailyContent both picks an item and advances the saved rotation, so every
                // call here moves the rotation forward.
                var selection = selectDailyContent(context, store)
                val (item, _) = selection
                val lastId = prefs.getInt("last_applied_content_id", -1)
                // Example: last_applied_content_id is 12 and the first pick has id 12; a second
                // pick is drawn and kept only if its id or text differs. The extra call advances
                // the rotation again even when its result is discarded.
                if (item.id == lastId) {
                    // Same item as last time: draw again and take the new one if it differs
                    val fresh = selectDailyContent(context, store)
                    val (freshItem, _) = fresh
                    if (freshItem.id != item.id || freshItem.text != item.text) {
                        selection = fresh
                    }
                }
                val (picked, _) = selection
                val pickedText = picked.displayText()
                // Leader quotes get an empty badge, which renderWallpaper treats as no label, so
                // the label row is skipped.
                val isQuote = picked.type == "leader_quote"
                val displayRef = pickedText.ifBlank { picked.reference ?: "" }
                val appliedBadge = if (isQuote) "" else "HOLY SCRIPTURE"
                // The style preference goes in the type slot and picks the background and colours
                // in renderWallpaper. Because displayText() is also passed as the displayed
                // reference, applyWallpaper renders it instead of displayRef whenever it is
                // non-blank.
                val applied = applyWallpaper(
                    context,
                    displayRef,
                    picked.text,
                    prefs.getString("wallpaper_style", "minimal") ?: "minimal",
                    prefs.getString("font_family", "serif") ?: "serif",
                    prefs.getString("font_size", "medium") ?: "medium",
                    appliedBadge,
                    picked.displayText(),
                )
                prefs.edit().putBoolean("use_notification_fallback", applied.usedNotificationFallback).apply()
                // Unlike applyAndSave, the id is stored whenever success is true, and
                // applyWallpaper also reports success true for notification fallbacks.
                if (applied.success) {
                    prefs.edit().putInt("last_applied_content_id", picked.id).commit()
                }
                Log.i(
                    "ScriptureUpdate",
                    "Applied id=${picked.id} type=${picked.type} fallback=${applied.usedNotificationFallback}",
                )
                return applied
            } catch (e: Exception) {
                // Any exception from selection or rendering, including the 'No content available'
                // state error, is logged and converted into a failed result flagged as a fallback.
                Log.e("ScriptureUpdate", "Update failed", e)
                return WallpaperApplyResult(
                    success = false,
                    lockScreenSupported = true,
                    usedNotificationFallback = true,
                    message = "Update failed: ${e.message}",
                )
            }
        }

        /**
         * Keeps at most the first 127 UTF-16 chars: a 200-char string comes back as chars 0 to
         * 126, and shorter strings are returned unchanged.
         */
        @JvmStatic
        fun truncateTo127(s: String): String =
            if (s.length <= 127) s else s.substring(0, 127)

        // Runs the migration transform, then every collected clean-up; clean-up failures are combined and rethrown
        @JvmStatic
        suspend fun runMigrations(migrations: List<*>, api: InitializerApi) {
            // This list is passed into the call below, and whatever it holds afterwards is run in
            // order once that call returns.
            val cleanUps = ArrayList<suspend () -> Unit>()
            api.updateData(MigrationTransform(migrations, cleanUps, null))
            var failure: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (e: Throwable) {
                    // The first failure is the one thrown and later ones are attached with
                    // addSuppressed, so every clean-up still runs. Example: failures A then B
                    // throw A, with B suppressed.
                    val previous = failure
                    if (previous == null) {
                        failure = e
                    } else {
                        previous.addSuppressed(e)
                    }
                }
            }
            failure?.let { throw it }
        }

        /**
         * Starts block with receiver as its receiver and completion as the continuation that gets
         * its final result.
         */
        @JvmStatic
        fun startCoroutineCancellable(block: suspend Continuation<Any?>.() -> Any?, receiver: Continuation<Any?>, completion: Continuation<Any?>) {
            try {
                // createCoroutineUnintercepted builds the coroutine without running it, and
                // intercepted() wraps it with the interceptor from the completion's context, if
                // any, before it is handed on.
                val continuation = block.createCoroutineUnintercepted(receiver, completion).intercepted()
                continuation.resume(Unit)
            } catch (e: Throwable) {
                // If creation or start throws, the completion is resumed with the failure and the
                // exception is still rethrown, so both the caller and the completion see it.
                completion.resumeWith(Result.failure(e))
                throw e
            }
        }

        /**
         * Invokes block directly on the calling thread with coroutine as its continuation, and
         * either returns the suspension marker, throws, or returns a finished value.
         */
        @JvmStatic
        fun startUndispatchedOrReturn(coroutine: ScopeCoroutine, receiver: ScopeCoroutine, block: Function2<Any?, Any?, Any?>): Any? {
            // An exception from the block is not thrown here; it is captured into a value and goes
            // down the same path as a normal result.
            val result = try {
                block.invoke(receiver, coroutine)
            } catch (e: Throwable) {
                CompletedExceptionally(e, false)
            }
            // A block that returns COROUTINE_SUSPENDED will resume the coroutine later, so the
            // marker is passed straight up.
            if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            val state = coroutine.makeCompletingOnce(result)
            if (state === JobSupportKt.COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
            if (state is CompletedExceptionally) throw state.cause
            return JobSupportKt.unboxState(state)
        }

        /**
         * Refreshes the stored daily list of every enabled stream, chooses a stream, returns the
         * item at that stream's rotation index, and advances the index. It throws when nothing is
         * eligible.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun selectDailyContent(context: Context, store: SettingsStore): VerseSearchResult {
            // prepare() runs before any stream state is read. Content is built once from both
            // asset files, verses first, and items typed 'affirmation' are dropped even if an
            // asset declares them.
            store.prepare()
            val allItems = cachedContent ?: run {
                val merged = ArrayList<ContentItem>()
                merged.addAll(readContentFile(context, "verses.json", "scripture"))
                merged.addAll(readContentFile(context, "leader_quotes.json", "leader_quote"))
                cachedContent = merged.filter { it.type != "affirmation" }.toCollection(ArrayList())
                cachedContent!!
            }
            val prefs = store.prefs
            // In favoritesOnly mode only the favourite stream is refreshed. In other modes, a
            // disabled scripture or quote stream has its daily ids, index and cycle history
            // cleared with commit().
            if (store.contentMode() == "favoritesOnly") {
                store.saveStreamState("favorite", buildFavorites(allItems, store))
            } else {
                if (store.contentMode() == "all" || store.contentMode() == "scriptureOnly") {
                    val candidates = selectContentPool(allItems, "scripture", store)
                    // scriptures_per_day falls back to the older verses_per_day key, and then to
                    // 10.
                    val limit = prefs.getInt("scriptures_per_day", prefs.getInt("verses_per_day", 10))
                    store.saveStreamState("scripture", selectRotation(candidates, store.loadStreamState("scripture"), limit))
                } else {
                    prefs.edit()
                        .putString("scripture_daily_ids", JSONArray(emptyList<Int>()).toString())
                        .putInt("scripture_rotation_index", 0)
                        .putString("scripture_cycle_used_ids", JSONArray(emptyList<Int>()).toString())
                        .commit()
                }
                if (isLeaderQuotesEnabled(store)) {
                    val quotes = selectContentPool(allItems, "leader_quote", store)
                    val qLimit = prefs.getInt("quotes_per_day", 1)
                    store.saveStreamState("quote", selectRotation(quotes, store.loadStreamState("quote"), qLimit))
                } else {
                    prefs.edit()
                        .putString("quote_daily_ids", JSONArray(emptyList<Int>()).toString())
                        .putInt("quote_rotation_index", 0)
                        .putString("quote_cycle_used_ids", JSONArray(emptyList<Int>()).toString())
                        .commit()
                }
            }
            // A stream is eligible only if the mode allows it and its saved daily list is
            // non-empty, so a stream whose pool or limit produced an empty list drops out here.
            val category: String? = if (store.contentMode() == "favoritesOnly") {
                if (store.loadStreamState("favorite").dailyIds.isNotEmpty()) "favorite" else null
            } else {
                val activeCategories = ArrayList<String>()
                if ((store.contentMode() == "all" || store.contentMode() == "scriptureOnly") &&
                    store.loadStreamState("scripture").dailyIds.isNotEmpty()
                ) activeCategories.add("scripture")
                if (isLeaderQuotesEnabled(store) &&
                    store.loadStreamState("quote").dailyIds.isNotEmpty()
                ) activeCategories.add("leader_quote")
                when {
                    activeCategories.isEmpty() -> null
                    activeCategories.size == 1 -> activeCategories.first()
                    else -> {
                        // Scripture wins 78 out of 100 draws when both kinds are available
                        val roll = Random.nextInt(100)
                        if ("scripture" in activeCategories && roll < 78) {
                            "scripture"
                        } else if ("leader_quote" in activeCategories) {
                            "leader_quote"
                        } else {
                            activeCategories.first()
                        }
                    }
                }
            }
            // When no stream is eligible this throws; applyScriptureUpdate turns it into a failed
            // result.
            val cat = category ?: throw IllegalStateException("No content available for current filters.")
            val rotation = when (cat) {
                "leader_quote" -> store.loadStreamState("quote")
                "favorite" -> store.loadStreamState("favorite")
                else -> store.loadStreamState("scripture")
            }
            val itemById = allItems.associateBy { item -> item.id }
            val dailyIds = rotation.dailyIds
            if (dailyIds.isEmpty()) {
                throw IllegalArgumentException("Empty daily rotation for $cat")
            }
            // The modulo keeps a stale index in range when the list has shrunk: a saved index of 7
            // with 5 ids reads slot 2.
            val rotationIndex = rotation.rotationIndex % dailyIds.size
            // A saved id with no matching content item gives null, and the branches below then
            // rebuild the stream.
            val selected = itemById[dailyIds[rotationIndex]]
            // For favourites the list is rebuilt, its first item is returned, and the index is
            // saved as 1 so the next call shows the second. With a single favourite, 1 % 1 gives
            // 0.
            val chosen = selected ?: if (cat == "favorite") {
                val fallbackFav = buildFavorites(allItems, store)
                val ids = fallbackFav.dailyIds
                saveRotation(
                    store,
                    cat,
                    fallbackFav.copy(rotationIndex = if (ids.isEmpty()) 0 else 1 % ids.size),
                )
                ids.firstOrNull()?.let { itemById[it] } ?: throw IllegalStateException("Favorite content missing")
            } else {
                // For scripture and quotes, a fresh list no longer than the old one (and no longer
                // than the current pool) is drawn. Its first id is returned, and the index is
                // saved as the slot after it.
                val pool = selectContentPool(allItems, cat, store)
                val targetSize = dailyIds.size.coerceAtMost(pool.size)
                val nextRot = pickUnusedItems(pool, rotation, targetSize)
                // coerceAtLeast(1) prevents a modulo by zero when the new list is empty.
                saveRotation(store, cat, nextRot.copy(rotationIndex = 1 % nextRot.dailyIds.size.coerceAtLeast(1)))
                itemById[nextRot.dailyIds.first()] ?: pool.first()
            }
            // Only a normal hit advances the saved index by one, wrapping around: index 4 of 5
            // becomes 0.
            if (selected != null) {
                val nextIndex = ((rotationIndex + 1) % dailyIds.size)
                saveRotation(store, cat, rotation.copy(rotationIndex = nextIndex))
            }
            // Recent ids are kept oldest first, at most 8. The chosen id is moved to the end, then
            // entries are dropped from the front; with 8 stored and a new id, the oldest one falls
            // off.
            val recent = store.readIntList("recent_verse_ids")
            val updated = ArrayList(recent)
            updated.remove(chosen.id)
            updated.add(chosen.id)
            while (updated.size > 8) {
                updated.removeAt(0)
            }
            val recentJson = JSONArray().apply { updated.forEach { put(it) } }
            store.prefs.edit().putString("recent_verse_ids", recentJson.toString()).apply()
            return VerseSearchResult(chosen, updated)
        }

        /**
         * Resolves favourites from the saved favourite stream ids, or, when none are stored, from
         * the older favorite_uids list matched by uid. Ids that match no content item are dropped,
         * and no matches gives an empty state.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun buildFavorites(allItems: ArrayList<ContentItem>, store: SettingsStore): StreamState {
            val byId = allItems.associateBy { it.id }
            val byUid = allItems.associateBy { it.uid }
            val favorites = store.loadStreamState("favorite").dailyIds
            val resolved = if (favorites.isNotEmpty()) {
                favorites.mapNotNull { byId[it] }
            } else {
                val legacy = store.readStringList("favorite_uids")
                legacy.mapNotNull { byUid[it] }
            }
            if (resolved.isEmpty()) {
                return StreamState()
            }
            val ids = resolved.map { it.id }
            val favoriteRotation = store.loadStreamState("favorite")
            // When the resolved ids equal the stored list in the same order, the stored state and
            // its rotation index are kept. Any change starts a new state at index 0.
            if (favoriteRotation.dailyIds.size == ids.size && favoriteRotation.dailyIds == ids) {
                return favoriteRotation
            }
            return StreamState(ids, 0)
        }

        /**
         * Keeps the saved daily list only while it is non-empty, exactly the target length, and
         * made only of ids still in the pool; otherwise a new list is drawn. Example: limit 10
         * with 4 candidates gives a target of 4, so a saved list of 10 is replaced. A limit of 0
         * or an empty pool returns an empty state, which makes the stream ineligible.
         */
        @JvmStatic
        fun selectRotation(items: List<ContentItem>, rotation: StreamState, limit: Int): StreamState {
            if (limit <= 0 || items.isEmpty()) {
                return StreamState()
            }
            val target = coerceIntInRange(limit, 1, items.size)
            val ids = items.map { it.id }
            val poolSet = ids.toSet()
            if (rotation.dailyIds.isEmpty() || rotation.dailyIds.size != target || !rotation.dailyIds.all { poolSet.contains(it) }) {
                return pickUnusedItems(items, rotation, target)
            }
            return rotation
        }

        /**
         * Filters by type, then by theme. selected_themes, ignoring blanks and 'all', takes
         * priority; when it is empty, the older single 'category' preference applies unless it is
         * blank or 'all'. An item passes if any of its themes is in scope, and with no scope every
         * item of the type passes.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun selectContentPool(
            allItems: ArrayList<ContentItem>,
            category: String,
            store: SettingsStore,
        ): List<ContentItem> {
            var pool = allItems.asSequence().filter { it.type == category }
            val themeIds: Set<String> = store.readStringList("selected_themes").filter { it.isNotBlank() && it != "all" }.toSet()
            val scope: Set<String> = if (themeIds.isNotEmpty()) {
                themeIds
            } else {
                val legacy = store.prefs.getString("category", "all") ?: "all"
                if (legacy.isBlank() || legacy == "all") emptySet() else setOf(legacy)
            }
            if (scope.isNotEmpty()) {
                pool = pool.filter { item -> item.themes.any { it in scope } }
            }
            return pool.toList()
        }

        /**
         * Draws count random ids, preferring ids not yet used in the current cycle, and returns
         * them at index 0 with the updated cycle history. Example: 10 items, 7 already used, count
         * 5: only 3 are unused, so the history is cleared and 5 ids are drawn from all 10, and
         * those 5 become the new history.
         */
        @JvmStatic
        fun pickUnusedItems(items: List<ContentItem>, rotation: StreamState, count: Int): StreamState {
            // Copied so that clearing it never changes the passed-in rotation.
            val cycleUsed = rotation.cycleUsedIds.toMutableList()
            val unused = items.filterNot { it.id in cycleUsed }
            // When too few unused items remain, a new cycle starts over the whole pool
            val pool = if (unused.size < count) {
                cycleUsed.clear()
                items
            } else {
                unused
            }
            // take(count) returns fewer ids when the pool is smaller than count, so the daily list
            // can be shorter than requested.
            val dailyIds = pool.shuffled().take(count).map { it.id }
            cycleUsed.addAll(dailyIds)
            return StreamState(dailyIds, 0, cycleUsed)
        }

        /**
         * Maps selection category names to stream keys: 'leader_quote' is saved as 'quote', and
         * any unknown category is saved as 'scripture'.
         */
        @JvmStatic
        fun saveRotation(store: SettingsStore, category: String, state: StreamState) {
            when (category) {
                "leader_quote" -> store.saveStreamState("quote", state)
                "favorite" -> store.saveStreamState("favorite", state)
                else -> store.saveStreamState("scripture", state)
            }
        }

        /**
         * A quotes_per_day of 0 or less turns quotes off in every mode, and the default is 1.
         * Otherwise only the 'all' and 'leaderQuotesOnly' modes include them.
         */
        @JvmStatic
        fun isLeaderQuotesEnabled(store: SettingsStore): Boolean {
            val prefs = store.prefs
            if (prefs.getInt("quotes_per_day", 1) <= 0) return false
            val cat = store.contentMode()
            return cat == "all" || cat == "leaderQuotesOnly"
        }

        /**
         * On API 30 and later, this uses the current window bounds; earlier versions read the real
         * display metrics, which include system bars. The pair is width first, height second.
         */
        @JvmStatic
        fun getScreenSize(context: Context): Pair<Int, Int> {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val b = wm.currentWindowMetrics.bounds
                Pair(b.width(), b.height())
            } else {
                @Suppress("DEPRECATION")
                val dm = android.util.DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getRealMetrics(dm)
                Pair(dm.widthPixels, dm.heightPixels)
            }
        }

        /**
         * Renders and sets the lock wallpaper on the main thread and returns a result describing
         * what happened. It never throws from wallpaper work; failures post a notification
         * instead.
         */
        @JvmStatic
        fun applyWallpaper(
            context: Context,
            reference: String,
            text: String,
            type: String,
            fontFamily: String,
            fontSize: String,
            sourceBadge: String,
            displayReference: String,
        ): WallpaperApplyResult {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Wallpaper work runs on the main thread; wait for it from here
                val postedResult = ObjectHolder()
                // countDown sits in finally, so an exception in the posted call still releases the
                // waiting thread, which then sees a null result. A call made on the main thread
                // skips this branch and never blocks.
                val latch = CountDownLatch(1)
                Handler(Looper.getMainLooper()).post(
                    WallpaperApplyTask(postedResult, context, reference, text, type, fontFamily, fontSize, sourceBadge, displayReference, latch),
                )
                // On timeout the posted work stays queued and may still set the wallpaper after
                // this failure has been returned.
                if (!latch.await(25, TimeUnit.SECONDS)) {
                    return WallpaperApplyResult(
                        success = false,
                        lockScreenSupported = true,
                        usedNotificationFallback = false,
                        message = "Timed out applying lock-screen wallpaper.",
                    )
                }
                return postedResult.value as WallpaperApplyResult? ?: WallpaperApplyResult(
                    success = false,
                    lockScreenSupported = true,
                    usedNotificationFallback = false,
                    message = "Wallpaper apply returned no result.",
                )
            }
            val app = context.applicationContext
            var bitmap: Bitmap? = null
            return try {
                // The screen size only sets the starting size; renderWallpaper enlarges it to at
                // least 720 by 1280.
                val size = getScreenSize(app)
                val renderedReference = if (!displayReference.isBlank()) displayReference else reference
                val b = renderWallpaper(size.first, size.second, renderedReference, text, type, fontFamily, fontSize, sourceBadge)
                bitmap = b
                // The dot is drawn after rendering and before the bitmap is handed to
                // WallpaperManager.
                drawNoiseDot(b)
                val manager = WallpaperManager.getInstance(app)
                var failure: Exception? = null
                // setBitmap with FLAG_LOCK targets only the lock screen, with allowBackup true. If
                // it throws, the bitmap is PNG-encoded (the quality value is ignored for PNG) and
                // sent through setStream instead.
                var ok = try {
                    manager.setBitmap(b, null, true, WallpaperManager.FLAG_LOCK)
                    true
                } catch (e: Exception) {
                    failure = e
                    Log.w("WallpaperMgr", "setBitmap(FLAG_LOCK) failed, trying stream", e)
                    false
                }
                if (!ok) {
                    try {
                        val stream = ByteArrayOutputStream()
                        b.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        manager.setStream(
                            ByteArrayInputStream(stream.toByteArray()),
                            null,
                            true,
                            WallpaperManager.FLAG_LOCK,
                        )
                        ok = true
                    } catch (e: Exception) {
                        failure = e
                        Log.w("WallpaperMgr", "setStream(FLAG_LOCK) failed", e)
                    }
                }
                // When both paths fail, the last exception is rethrown so the catch blocks below
                // choose the message by its type.
                if (!ok) {
                    throw failure ?: IOException("Unable to set lock wallpaper")
                }
                Log.i("WallpaperMgr", "Lock wallpaper applied (${text.take(40)}\u2026)")
                WallpaperApplyResult(
                    success = true,
                    lockScreenSupported = true,
                    usedNotificationFallback = false,
                    message = "Scripture applied to your lock screen.",
                )
            } catch (e: IOException) {
                // Every failure path posts a notification and still returns success true with the
                // fallback flag set; only a SecurityException reports lockScreenSupported false.
                Log.e("WallpaperMgr", "Wallpaper IO failed", e)
                postScriptureNotification(app, reference, text)
                WallpaperApplyResult(
                    success = true,
                    lockScreenSupported = true,
                    usedNotificationFallback = true,
                    message = "Could not set lock-screen wallpaper on this device. A notification was used instead.",
                )
            } catch (e: SecurityException) {
                Log.e("WallpaperMgr", "Wallpaper security failed", e)
                postScriptureNotification(app, reference, text)
                WallpaperApplyResult(
                    success = true,
                    lockScreenSupported = false,
                    usedNotificationFallback = true,
                    message = "Wallpaper permission is restricted on this device. A notification was used instead.",
                )
            } catch (e: Exception) {
                Log.e("WallpaperMgr", "Wallpaper apply failed", e)
                postScriptureNotification(app, reference, text)
                WallpaperApplyResult(
                    success = true,
                    lockScreenSupported = true,
                    usedNotificationFallback = true,
                    message = "Wallpaper update failed. A notification was used instead.",
                )
            } finally {
                // Runs in every outcome, after WallpaperManager has finished with the bitmap; on
                // the main-thread branch above bitmap stays null.
                bitmap?.recycle()
            }
        }

        /**
         * Posts the scripture as a notification, creating the channel first on API 26 and later. A
         * failure to post is never reported to the caller.
         */
        @JvmStatic
        fun postScriptureNotification(context: Context, reference: String, text: String) {
            val sdk = Build.VERSION.SDK_INT
            // Calling createNotificationChannel for an existing channel id does not create a
            // duplicate, so this runs on every post.
            if (sdk >= Build.VERSION_CODES.O) {
                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = SystemApiHelper.createVersesChannel()
                SystemApiHelper.setVersesChannelDescription(channel)
                mgr.createNotificationChannel(channel)
            }
            // Tapping the notification opens MainActivity and removes activities stacked above an
            // existing instance.
            val openApp = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
            // PendingIntent.
            val openPending = PendingIntent.getActivity(
                context,
                0,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The builder chain below applies to both branches; the collapsed view shows only the
            // text, and the expanded view adds the reference rewritten by formatReference.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = if (sdk >= Build.VERSION_CODES.O) {
                SystemApiHelper.createVersesNotificationBuilder(context)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(context)
            }
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentTitle("Scripture for You")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText("$text\n\n${formatReference(reference)}"))
                .setContentIntent(openPending)
                .setAutoCancel(true)
                .build()
            // The fixed id 42 means each new scripture replaces the previous notification. A
            // SecurityException is ignored, so the caller is never told the post failed.
            try {
                manager.notify(42, notification)
            } catch (_: SecurityException) {
            }
        }

        // Nearly invisible dot so each rendered wallpaper differs from the previous one
        @JvmStatic
        fun drawNoiseDot(bitmap: Bitmap) {
            // Alpha 2 of 255, so the dot is practically invisible.
            val p = Paint().apply { color = Color.argb(2, 255, 255, 255) }
            // nanoTime modulo (width - 2) puts x in 0 to width - 3; coerceAtLeast(0) covers the
            // negative remainder that a negative nanoTime gives. Dividing by 7 before taking y
            // makes y differ from x for the same clock reading.
            val x = ((System.nanoTime() % (bitmap.width - 2)).toInt()).coerceAtLeast(0)
            val y = ((System.nanoTime() / 7 % (bitmap.height - 2)).toInt()).coerceAtLeast(0)
            val c = Canvas(bitmap)
            c.drawPoint(x.toFloat(), y.toFloat(), p)
        }

        /**
         * Rewrites 'Book chapter:verse' into spoken form and leaves other text trimmed. Example: '
         * John 3:16 ' becomes 'John, chapter 3, verse 16'. The lazy book group keeps multi-word
         * books such as 'Song of Songs 2:4', while ranges such as '3:16-18' do not match and come
         * back unchanged apart from trimming.
         */
        @JvmStatic
        fun formatReference(reference: String): String {
            val pattern = Pattern.compile("^(.+?)\\s+(\\d+):(\\d+)\\s*$")
            val trimmed = reference.trim()
            val matcher = pattern.matcher(trimmed)
            return if (matcher.matches()) {
                val book = matcher.group(1)
                val chapter = matcher.group(2)
                val verse = matcher.group(3)
                "$book, chapter $chapter, verse $verse"
            } else {
                reference.trim()
            }
        }

        /**
         * Draws a vertically centred block: an optional badge, the body in curly quotes, a short
         * rule, then the reference. All sizes are fractions of the bitmap height, so the layout
         * scales with resolution. The caller owns the returned bitmap.
         */
        @JvmStatic
        fun renderWallpaper(
            widthPx: Int,
            heightPx: Int,
            reference: String,
            text: String,
            type: String,
            fontFamily: String,
            fontSize: String,
            sourceBadge: String,
        ): Bitmap {
            var width = widthPx
            var height = heightPx
            // Screens smaller than 720 by 1280 get a bitmap larger than the display.
            if (width < 720) width = 720
            if (height < 1280) height = 1280
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Unknown styles, including 'minimal', fall through to the default light background.
            when (type) {
                "dark" -> canvas.drawColor(Color.parseColor("#162028"))
                "classic" -> canvas.drawColor(Color.parseColor("#F0E4C8"))
                "nature" -> {
                    val gradient = Paint().apply {
                        shader = android.graphics.LinearGradient(
                            0f, 0f, 0f, height.toFloat(),
                            Color.parseColor("#DCEEE4"),
                            Color.parseColor("#B7D4C4"),
                            android.graphics.Shader.TileMode.CLAMP,
                        )
                    }
                    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradient)
                }
                else -> canvas.drawColor(Color.parseColor("#F7F4EF"))
            }
            // StyleColors is destructured into body colour and accent colour; the accent is used
            // for the badge, rule and reference.
            val (textColor, accentColor) = when (type) {
                "dark" -> StyleColors(Color.parseColor("#E8EEF2"), Color.parseColor("#8FBF9F"))
                "classic" -> StyleColors(Color.parseColor("#3B2F1E"), Color.parseColor("#7A5A2D"))
                "nature" -> StyleColors(Color.parseColor("#1E3A2F"), Color.parseColor("#2F6B52"))
                else -> StyleColors(Color.parseColor("#1F2A24"), Color.parseColor("#3D6B4F"))
            }
            val marginX = width * 0.08f
            val maxWidth = width - marginX * 2
            // Unknown font sizes, including 'medium', use a scale of 1.0.
            val sizeScale = when (fontSize) {
                "small" -> 0.80f
                "large" -> 1.28f
                "extraLarge" -> 1.55f
                else -> 1.0f
            }
            val typefaceToUse = getScriptureTypeface(fontFamily, bold = false)
            val typefaceToUseBold = getScriptureTypeface(fontFamily, bold = true)
            // The text area grows with the font scale. For 'large', bodyTextScale is 0.28, so
            // contentTop is 0.3776 of the height and contentBottom 0.8368. For 'small', it is
            // -0.2, giving 0.416 and 0.808. The clamps keep contentTop within 0.28 to 0.42 and
            // contentBottom within 0.80 to 0.92.
            val bodyTextScale = sizeScale - 1f
            val contentTop = coerceFloatInRange(0.40f - bodyTextScale * 0.08f, 0.28f, 0.42f) * height
            val contentBottom = coerceFloatInRange(bodyTextScale * 0.06f + 0.82f, 0.80f, 0.92f) * height

            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = accentColor
                textAlign = Paint.Align.CENTER
                // The badge size is 1.6% of height times the scale clamped to 0.9 to 1.2, so
                // 'extraLarge' badges are the same size as 1.2-scaled ones.
                textSize = height * 0.016f * coerceFloatInRange(sizeScale, 0.9f, 1.20f)
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                letterSpacing = 0.14f
            }
            // A badge that is blank after trimming is not drawn and takes no height.
            val label = sourceBadge.trim()
            val hasLabel = label.isNotEmpty()

            val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = textColor
                textAlign = Paint.Align.CENTER
                typeface = typefaceToUse
            }
            val refPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = accentColor
                textAlign = Paint.Align.CENTER
                typeface = typefaceToUseBold
            }

            // References already in spoken form, or starting with an em dash or 'Inspired', are
            // shown as given; all others go through formatReference.
            val referenceLine = if (reference.contains("chapter") || reference.startsWith("\u2014") || reference.startsWith("Inspired")) {
                reference
            } else {
                formatReference(reference)
            }

            // Trailing periods, spaces, straight quotes and closing curly quotes are removed, so
            // exactly one period and one closing quote are added back. Example: 'Be still.'
            // becomes the quoted 'Be still.' with curly marks.
            val body = text.trim().trimEnd('.', ' ', '"', '\u201D')
            val withMarks = "\u201C" + body + ".\u201D"

            // The start size is 3.4% of height times the scale. The floor is the larger of 1.7% of
            // height and 90% of the start. At height 2400, medium: start 81.6, floor 73.44, step
            // 3.6, so the size can drop through 78 and 74.4 to 70.8, which ends one step below the
            // floor.
            var fontSize = height * 0.034f * sizeScale
            val minTextSize = maxOf(height * 0.017f, fontSize * 0.90f)
            val maxTextBlockHeight = contentBottom - contentTop
            var lines: List<String>
            var lineHeight: Float
            var blockHeight: Float
            // Shrink the body text until the whole block fits or the minimum size is reached
            while (true) {
                bodyPaint.textSize = fontSize
                // The reference is 78% of the body size but never below 1.6% of height times the
                // scale, so it stops shrinking before the body does.
                refPaint.textSize = (fontSize * 0.78f).coerceAtLeast(height * 0.016f * sizeScale)

                // Words are split on single spaces and packed greedily. A word wider than maxWidth
                // still gets its own line and overflows instead of being broken.
                val words = withMarks.split(" ")
                val wrappedLines = ArrayList<String>()
                var current = StringBuilder()
                for (word in words) {
                    val test = if (current.isEmpty()) word else "$current $word"
                    if (bodyPaint.measureText(test) <= maxWidth) {
                        current = StringBuilder(test)
                    } else {
                        if (current.isNotEmpty()) wrappedLines.add(current.toString())
                        current = StringBuilder(word)
                    }
                }
                if (current.isNotEmpty()) wrappedLines.add(current.toString())
                // More than 16 lines are cut to 15 plus an ellipsis line; exactly 16 are kept in
                // full.
                lines = if (wrappedLines.size > 16) wrappedLines.take(15) + listOf("…") else wrappedLines

                lineHeight = bodyPaint.fontSpacing * 1.16f
                val labelHeight = if (hasLabel) labelPaint.fontSpacing * 1.8f else 0f
                // The block height adds the reference line, the body lines at 1.16 times font
                // spacing, the badge row at 1.8 times its spacing, and 2.4% of height for the rule
                // gap; the loop compares this with the available area.
                blockHeight = refPaint.fontSpacing + (lines.size * lineHeight + labelHeight + height * 0.024f)
                if (blockHeight <= maxTextBlockHeight || fontSize <= minTextSize) {
                    break
                }
                fontSize -= height * 0.0015f
            }
            // Leftover space is split evenly above the block, which centres it between contentTop
            // and contentBottom. An oversized block starts at contentTop and runs past
            // contentBottom.
            val slackHeight = maxTextBlockHeight - blockHeight
            var startY = (if (slackHeight < 0f) 0f else slackHeight) / 2f + contentTop
            if (hasLabel) {
                canvas.drawText(label, width / 2f, labelPaint.textSize + startY, labelPaint)
                startY += labelPaint.fontSpacing * 1.8f
            }
            for (line in lines) {
                // The baseline sits 85% of the text size below each line's top, which roughly
                // accounts for the font's ascent.
                canvas.drawText(line, width / 2f, bodyPaint.textSize * 0.85f + startY, bodyPaint)
                startY += lineHeight
            }
            val rulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = accentColor
                strokeWidth = 2f
                alpha = 160
            }
            // The rule spans 24% of the width, centred, 2% of height below the last line, drawn in
            // the accent colour at alpha 160.
            val ruleHalf = width * 0.12f
            val ruleY = height * 0.02f + startY
            canvas.drawLine(width / 2f - ruleHalf, ruleY, ruleHalf + width / 2f, ruleY, rulePaint)
            // The reference baseline is placed 3% of height below the rule, and a blank reference
            // is not drawn.
            val refY = height * 0.03f + ruleY
            if (referenceLine.isNotBlank()) {
                canvas.drawText(referenceLine, width / 2f, refPaint.textSize + refY, refPaint)
            }
            return bitmap
        }

        /**
         * Maps a font family name and a bold flag to a Typeface; names other than 'sans' and
         * 'classic' use the serif branch.
         */
        @JvmStatic
        fun getScriptureTypeface(fontFamily: String, bold: Boolean): Typeface = when (fontFamily) {
            "sans" -> Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.ITALIC else Typeface.NORMAL)
            "classic" -> Typeface.create(Typeface.SERIF, if (bold) Typeface.BOLD_ITALIC else Typeface.BOLD)
            else -> Typeface.create(Typeface.SERIF, if (bold) Typeface.ITALIC else Typeface.NORMAL)
        }

        // Reads a JSON array of entries from assets; any failure yields an empty list
        @JvmStatic
        fun readContentFile(context: Context, fileName: String, defaultCategory: String): List<ContentItem> {
            // use closes the reader even when reading fails. A missing file or malformed JSON
            // anywhere in the array lands in the catch, so one bad entry empties the whole list
            // for that file.
            return try {
                val json = context.assets.open(fileName).bufferedReader().use { it.readText() }
                parseContentArray(json, defaultCategory)
            } catch (e: Exception) {
                emptyList()
            }
        }

        /**
         * Every element must be a JSON object; getJSONObject throws JSONException otherwise, and
         * readContentFile then returns an empty list.
         */
        private fun parseContentArray(json: String, defaultCategory: String): List<ContentItem> {
            val array = JSONArray(json)
            return (0 until array.length()).map { index ->
                val obj = array.getJSONObject(index)
                parseContentItem(obj, defaultCategory)
            }
        }

        /**
         * Builds one item from loosely shaped JSON. A 'themes' array takes priority over a single
         * 'category' string, and text comes from 'text' or 'content', or is empty. Optional string
         * fields are null when their key is absent.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseContentItem(obj: JSONObject, defaultType: String): ContentItem {
            val themes = ArrayList<String>()
            val themeArray = obj.optJSONArray("themes")
            if (themeArray != null) {
                for (index in 0 until themeArray.length()) {
                    themes.add(themeArray.getString(index))
                }
            } else if (obj.has("category")) {
                themes.add(obj.getString("category"))
            }
            val text = if (obj.has("text")) {
                obj.getString("text")
            } else if (obj.has("content")) {
                obj.getString("content")
            } else {
                ""
            }
            // A missing id becomes 0 and a missing type takes the file's default. The uid defaults
            // to type, underscore, id, e.g. 'scripture_0'; maps built with associateBy keep the
            // last item for a repeated id or uid.
            val id = obj.optInt("id", 0)
            val type = obj.optString("type", defaultType)
            val uid = obj.optString("uid", type + "_" + id)
            val subtype = if (obj.has("subtype")) obj.getString("subtype") else null
            val reference = if (obj.has("reference")) obj.getString("reference") else null
            val author = if (obj.has("author")) obj.getString("author") else null
            val source = if (obj.has("source")) obj.getString("source") else null
            return ContentItem(id, uid, type, subtype, text, reference, author, source, themes)
        }

        /**
         * Requires major.minor.patch: the non-capturing wrappers around minor and patch have no
         * '?', so both parts are mandatory, and anything after a hyphen becomes the suffix.
         * '1.2.3-beta' matches, while '1.2' does not.
         */
        private val VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?")

        /**
         * Returns non-primitive classes unchanged and maps primitive ones to their wrapper class
         * by name; for example Int::class, whose Java class is primitive int, gives
         * java.lang.Integer.
         */
        @JvmStatic
        fun boxedClass(type: KClass<*>): Class<*> {
            val jClass: Class<*> = type.java
            if (!jClass.isPrimitive) return jClass
            return when (jClass.name) {
                "double" -> java.lang.Double::class.java
                "int" -> java.lang.Integer::class.java
                "byte" -> java.lang.Byte::class.java
                "char" -> java.lang.Character::class.java
                "long" -> java.lang.Long::class.java
                "void" -> java.lang.Void::class.java
                "boolean" -> java.lang.Boolean::class.java
                "float" -> java.lang.Float::class.java
                "short" -> java.lang.Short::class.java
                else -> jClass
            }
        }

        /**
         * Returns null for null, blank or non-matching input, and an absent suffix becomes an
         * empty string. A part too large for Int makes toInt throw NumberFormatException instead
         * of returning null.
         */
        @JvmStatic
        fun parseVersion(version: String?): Version? {
            if (version == null || version.isBlank()) return null
            val matcher = VERSION_PATTERN.matcher(version)
            if (!matcher.matches()) return null
            val major = matcher.group(1)?.toInt() ?: return null
            val minor = matcher.group(2)?.toInt() ?: return null
            val patch = matcher.group(3)?.toInt() ?: return null
            return Version(major, minor, patch, matcher.group(4) ?: "")
        }

        /**
         * Equal bounds return that bound, and min greater than max throws IllegalArgumentException
         * before the value is looked at.
         */
        @JvmStatic
        fun coerceIntInRange(value: Int, min: Int, max: Int): Int {
            require(min <= max) { "Cannot coerce value to an empty range: maximum $max is less than minimum $min." }
            return when {
                value < min -> min
                value > max -> max
                else -> value
            }
        }

        /**
         * NaN fails both comparisons, so it is returned unchanged instead of being clamped.
         */
        @JvmStatic
        fun coerceFloatInRange(value: Float, min: Float, max: Float): Float {
            require(min <= max) { "Cannot coerce value to an empty range: maximum $max is less than minimum $min." }
            return when {
                value < min -> min
                value > max -> max
                else -> value
            }
        }

        // True when the byte is not a UTF-8 continuation byte (0x80..0xBF)
        @JvmStatic
        fun isLeadByte(byte: Byte): Boolean = byte > -65

        /**
         * Runs the check and logs message when it returns false. A missing class or method counts
         * as false and is logged with a prefix; any other exception propagates to the caller.
         */
        @JvmStatic
        fun checkReflectively(
            message: String?,
            check: () -> Boolean,
        ): Boolean {
            return try {
                check().also {
                    if (!it && message != null) {
                        Log.e("ReflectionGuard", message)
                    }
                }
            } catch (_: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: ${message ?: ""}")
                false
            } catch (_: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: ${message ?: ""}")
                false
            }
        }

        /**
         * Requires an exact class match, so a method returning a subclass, or the boxed form of a
         * primitive, gives false.
         */
        @JvmStatic
        fun returnsType(method: Method, type: KClass<*>): Boolean {
            return method.returnType == type.java
        }

        /**
         * Failures inside the invoked method are rethrown: RuntimeExceptions as they are, and
         * anything else, including Errors and checked exceptions, wrapped in a RuntimeException.
         * Any other reflection failure is only logged at verbose level and the call returns
         * normally.
         */
        @JvmStatic
        fun handleReflectionFailure(methodName: String, e: Exception) {
            if (e is InvocationTargetException) {
                val cause = e.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
            Log.v("Trace", "Unable to call $methodName via reflection", e)
        }

        /**
         * Follows use-block rules: with no earlier cause, a failure from close propagates. With a
         * cause, a close failure is attached to it as suppressed and not thrown, so the caller can
         * rethrow the original.
         */
        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable == null) return
            if (cause == null) {
                closeable.close()
                return
            }
            try {
                closeable.close()
            } catch (e: Throwable) {
                cause.addSuppressed(e)
            }
        }

        /**
         * On API 31 and later, this returns the value from the version-specific call; earlier
         * versions forward the pull and report the whole deltaDistance as consumed.
         */
        @JvmStatic
        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return effect.onPullDistance(deltaDistance, displacement)
            }
            effect.onPull(deltaDistance, displacement)
            return deltaDistance
        }

        /**
         * Before API 31 this always reports 0.
         */
        @JvmStatic
        fun getDistance(effect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return effect.distance
            }
            return 0.0f
        }

        /**
         * Negative heights throw. Before API 28, the top padding is set so the first baseline sits
         * the requested distance below the top: top is negative (above the baseline), so padding
         * is height + top, e.g. height 40 with top -30 gives 10. A height no larger than the
         * font's own top distance leaves the padding unchanged.
         */
        @JvmStatic
        fun setFirstBaselineToTopHeight(view: TextView, firstBaselineToTopHeight: Int) {
            if (firstBaselineToTopHeight < 0) {
                throw IllegalArgumentException()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.firstBaselineToTopHeight = firstBaselineToTopHeight
                return
            }
            val fontMetrics = view.paint.fontMetricsInt
            val top = if (view.includeFontPadding) fontMetrics.top else fontMetrics.ascent
            if (firstBaselineToTopHeight > Math.abs(top)) {
                view.setPadding(view.paddingLeft, firstBaselineToTopHeight + top, view.paddingRight, view.paddingBottom)
            }
        }

        /**
         * This runs the same way on every API level. Example: bottom is positive below the
         * baseline, so a height of 30 with a bottom of 8 gives bottom padding 22, while a height
         * of 8 or less leaves the padding as it was.
         */
        @JvmStatic
        fun setLastBaselineToBottomHeight(view: TextView, lastBaselineToBottomHeight: Int) {
            if (lastBaselineToBottomHeight < 0) {
                throw IllegalArgumentException()
            }
            val fontMetrics = view.paint.fontMetricsInt
            val bottom = if (view.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
            if (lastBaselineToBottomHeight > Math.abs(bottom)) {
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, lastBaselineToBottomHeight - bottom)
            }
        }

        /**
         * On API 26 and later the platform tooltip is set directly. Earlier, a null or empty text
         * also removes the long-click and hover listeners and turns long-clicking off, which drops
         * any listener the view had set for itself.
         */
        @JvmStatic
        fun setTooltipText(view: View, text: CharSequence?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.tooltipText = text
                return
            }
            val pending = TooltipCompatHandler.sPendingHandler
            if (pending != null && pending.mAnchor === view) {
                TooltipCompatHandler.setPendingHandler(null)
            }
            if (TextUtils.isEmpty(text)) {
                val active = TooltipCompatHandler.sActiveHandler
                if (active != null && active.mAnchor === view) {
                    active.hide()
                }
                view.setOnLongClickListener(null)
                view.setLongClickable(false)
                view.setOnHoverListener(null)
                return
            }
            TooltipCompatHandler(view, text)
        }

        /**
         * Only on API 26 and 27 is a non-null callback wrapped. A callback already wrapped
         * passes through, so repeated calls never wrap twice, and other levels return the callback
         * unchanged.
         */
        @JvmStatic
        fun wrapSelectionCallback(callback: ActionMode.Callback?, view: TextView): ActionMode.Callback? {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.O && sdk <= Build.VERSION_CODES.O_MR1 && callback !is TextViewCompat.OreoCallback && callback != null) {
                return TextViewCompat.OreoCallback(callback, view)
            }
            return callback
        }

        /**
         * From API 28 the parameters come straight from the view. Earlier versions build them from
         * a copy of the view's paint, its break strategy, hyphenation frequency and a chosen
         * direction heuristic.
         */
        @JvmStatic
        fun getTextMetricsParams(textView: AppCompatTextView): PrecomputedTextCompat.Params {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.P) {
                return PrecomputedTextCompat.Params(textView.textMetricsParams)
            }
            val paint = TextPaint(textView.paint)
            var heuristic: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.breakStrategy
            val hyphenationFrequency = textView.hyphenationFrequency
            // Password fields are always measured left-to-right, whatever their text direction
            // setting.
            if (textView.transformationMethod is PasswordTransformationMethod) {
                heuristic = TextDirectionHeuristics.LTR
            } else if (sdk >= Build.VERSION_CODES.P && (textView.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
                val directionality = Character.getDirectionality(
                    android.icu.text.DecimalFormatSymbols.getInstance(textView.textLocale).digitStrings[0].codePointAt(0)
                ).toInt()
                heuristic = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT.toInt() && directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC.toInt()) {
                    TextDirectionHeuristics.LTR
                } else {
                    TextDirectionHeuristics.RTL
                }
            } else {
                // A text direction with no case below keeps first-strong detection and switches it
                // to RTL only when the layout is RTL; FIRST_STRONG_LTR keeps the LTR default.
                val rtl = textView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                when (textView.textDirection) {
                    View.TEXT_DIRECTION_ANY_RTL -> heuristic = TextDirectionHeuristics.ANYRTL_LTR
                    View.TEXT_DIRECTION_LTR -> heuristic = TextDirectionHeuristics.LTR
                    View.TEXT_DIRECTION_RTL -> heuristic = TextDirectionHeuristics.RTL
                    View.TEXT_DIRECTION_LOCALE -> heuristic = TextDirectionHeuristics.LOCALE
                    View.TEXT_DIRECTION_FIRST_STRONG_LTR -> {}
                    View.TEXT_DIRECTION_FIRST_STRONG_RTL -> heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else -> if (rtl) {
                        heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                    }
                }
            }
            return PrecomputedTextCompat.Params(paint, heuristic, breakStrategy, hyphenationFrequency)
        }

        /**
         * Returns 0 unless the child and item counts are nonzero and both children exist.
         * Otherwise the non-smooth result is the number of positions from the start child to the
         * end child, and the smooth one the pixel span between them, capped at the available size
         * minus padding on the axis the helper selects.
         */
        @JvmStatic
        fun computeScrollExtent(
            state: RecyclerView.State,
            helper: OrientationHelper,
            startChild: View?,
            endChild: View?,
            layoutManager: RecyclerView.LayoutManager,
            smoothScrollbarEnabled: Boolean,
        ): Int {
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    return Math.abs((startChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition - (endChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition) + 1
                }
                val extend = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)
                val totalSpace: Int
                val padding: Int
                when (helper.orientation) {
                    0 -> {
                        val manager = helper.layoutManager
                        totalSpace = manager.width - manager.paddingRight
                        padding = manager.paddingLeft
                    }
                    else -> {
                        val manager = helper.layoutManager
                        totalSpace = manager.height - manager.paddingBottom
                        padding = manager.paddingTop
                    }
                }
                return Math.min(totalSpace - padding, extend)
            }
            return 0
        }

        /**
         * Returns 0 unless the child and item counts are nonzero and both children exist;
         * otherwise the non-smooth result is the item count itself, and the smooth one the laid-out
         * pixel span per position times the item count.
         */
        @JvmStatic
        fun computeScrollRange(
            state: RecyclerView.State,
            helper: OrientationHelper,
            startChild: View?,
            endChild: View?,
            layoutManager: RecyclerView.LayoutManager,
            smoothScrollbarEnabled: Boolean,
        ): Int {
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startChild != null && endChild != null) {
                if (smoothScrollbarEnabled) {
                    val laidOutArea = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)
                    val laidOutRange = Math.abs((startChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition - (endChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition) + 1
                    return (laidOutArea.toFloat() / laidOutRange * state.itemCount).toInt()
                }
                return state.itemCount
            }
            return 0
        }

        /**
         * A BitmapDrawable whose bitmap is present and not recycled is scaled with filtering into
         * a new bitmap.
         */
        @JvmStatic
        fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
            if (drawable is BitmapDrawable) {
                val source = drawable.bitmap
                if (source != null && !source.isRecycled) {
                    return Bitmap.createScaledBitmap(source, width, height, true)
                }
            }
            // Any other drawable is drawn into a new bitmap at least 1 by 1, so zero or negative
            // sizes do not make createBitmap throw.
            val bitmap = Bitmap.createBitmap(
                if (width < 1) 1 else width,
                if (height < 1) 1 else height,
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(bitmap)
            // setBounds changes the drawable's own bounds and leaves them changed after this
            // returns.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        // Escapes bytes C-style; non-printable bytes become three octal digits
        @JvmStatic
        fun escapeBytes(bytes: ByteString): String {
            // Sized to the byte count, which is a lower bound because escapes take two to four
            // chars.
            val builder = StringBuilder(bytes.size())
            for (index in 0 until bytes.size()) {
                val value = bytes.byteAt(index).toInt()
                when (value) {
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    92 -> builder.append("\\\\")
                    7 -> builder.append("\\a")
                    8 -> builder.append("\\b")
                    9 -> builder.append("\\t")
                    10 -> builder.append("\\n")
                    11 -> builder.append("\\v")
                    12 -> builder.append("\\f")
                    13 -> builder.append("\\r")
                    else -> if (value in 32..126) {
                        // Printable ASCII from 32 to 126 is copied as is, apart from the quote and
                        // backslash cases above.
                        builder.append(value.toChar())
                    } else {
                        builder.append('\\')
                        // The three masks produce the digits from the low eight bits, so a
                        // negative signed byte still gives three digits. Example: a value of 200
                        // produces '\310'.
                        builder.append(((value ushr 6 and 3) + 48).toChar())
                        builder.append(((value ushr 3 and 7) + 48).toChar())
                        builder.append(((value and 7) + 48).toChar())
                    }
                }
            }
            return builder.toString()
        }
    }
}
