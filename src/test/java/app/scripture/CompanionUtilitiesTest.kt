// Rule tests for ScriptureHelper's companion utilities, ContentItem/ContentItemFilter and the platform wrappers.
package app.scripture

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.datastore.core.InitializerApi
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import app.scripture.ScriptureHelper.Companion as H
import app.scripture2.ContentItem
import app.scripture2.ContentItemFilter
import app.scripture2.SystemApiHelper as S
import app.scripture2.WindowSurfaceHelper
import collections.BaseCollection
import com.google.protobuf.ByteString
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.JobSupportKt
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric runs these on the JVM with shadowed Android classes, so bitmaps, TextView font
 * metrics, notification channels and ShadowLog output behave well enough to assert on. H is
 * ScriptureHelper's companion and S the system API helper.
 */
@RunWith(RobolectricTestRunner::class)
class CompanionUtilitiesTest {
    /**
     * A getter rather than a stored value, so each use fetches the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Keeps only the message text of each entry for the tag, in logging order, so assertions
     * compare plain string lists.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
    /**
     * Every item gets id 1, uid "u" and text "t". Only type, reference, author and themes vary,
     * and themes are copied into a fresh ArrayList.
     */
    private fun item(type: String, ref: String?, author: String?, themes: List<String> = listOf()) =
        ContentItem(1, "u", type, null, "t", ref, author, null, ArrayList(themes))

    /**
     * "1.22.3-beta" splits into three numbers plus the text after the dash. Without a dash the
     * description is empty. Two parts, blank text or null each give null rather than throwing.
     */
    @Test fun parseVersion() {
        val v = H.parseVersion("1.22.3-beta")!!
        assertEquals(listOf(1, 22, 3, "beta"), listOf(v.major, v.minor, v.patch, v.description))
        assertEquals("", H.parseVersion("4.5.6")!!.description)
        assertNull(H.parseVersion("1.2"))
        assertNull(H.parseVersion(" "))
        assertNull(H.parseVersion(null))
    }

    @Test fun clamps() {
        // -1 rises to the lower bound 0, 5 falls to the upper bound 3, and 2 stays as it is. The
        // float version behaves the same way.
        assertEquals(listOf(0, 3, 2), listOf(H.coerceIntInRange(-1, 0, 3), H.coerceIntInRange(5, 0, 3), H.coerceIntInRange(2, 0, 3)))
        assertEquals(listOf(0f, 3f, 2.5f), listOf(H.coerceFloatInRange(-1f, 0f, 3f), H.coerceFloatInRange(5f, 0f, 3f), H.coerceFloatInRange(2.5f, 0f, 3f)))
        // NaN fails every comparison, so it comes back unchanged instead of being clamped.
        assertTrue(H.coerceFloatInRange(Float.NaN, 0f, 3f).isNaN())
        // A range whose lower bound exceeds its upper bound is refused with
        // IllegalArgumentException, for both ints and floats.
        assertThrows(IllegalArgumentException::class.java) { H.coerceIntInRange(1, 3, 0) }
        assertThrows(IllegalArgumentException::class.java) { H.coerceFloatInRange(1f, 3f, 0f) }
    }

    @Test fun reflectionHelpers() {
        assertEquals(Int::class.javaObjectType, H.boxedClass(Int::class))
        assertEquals(String::class.java, H.boxedClass(String::class))
        // The block's Boolean is returned as it is, and a false result logs the name under
        // ReflectionGuard. A ClassNotFoundException is caught, logged as "ClassNotFound: " plus
        // the name, and turned into false.
        assertTrue(H.checkReflectively("good") { true })
        assertFalse(H.checkReflectively("bad") { false })
        assertFalse(H.checkReflectively("m") { throw ClassNotFoundException() })
        assertEquals(listOf("bad", "ClassNotFound: m"), logs("ReflectionGuard"))

        val rt = IllegalStateException()
        // InvocationTargetException is unwrapped. An unchecked cause is rethrown as the same
        // object, while a checked cause such as IOException comes out as the cause of a
        // RuntimeException.
        assertSame(rt, assertThrows(IllegalStateException::class.java) { H.handleReflectionFailure("f", InvocationTargetException(rt)) })
        val io = IOException()
        assertSame(io, assertThrows(RuntimeException::class.java) { H.handleReflectionFailure("f", InvocationTargetException(io)) }.cause)
        // Other reflection failures are not thrown. Only "Unable to call <name> via reflection" is
        // logged, under Trace.
        H.handleReflectionFailure("g", NoSuchMethodException())
        assertEquals(listOf("Unable to call g via reflection"), logs("Trace"))
    }

    /**
     * The Closeable always fails, which exercises both paths. With no earlier exception the close
     * failure propagates. With one, the close failure becomes that exception's single suppressed
     * entry and nothing is thrown.
     */
    @Test fun closeFinally() {
        val fail = IOException("close")
        val c = Closeable { throw fail }
        assertSame(fail, assertThrows(IOException::class.java) { H.closeFinally(c, null) })
        val cause = IllegalStateException()
        H.closeFinally(c, cause)
        assertSame(fail, cause.suppressed.single())
    }

    @Test fun textHelpers() {
        // Each byte has one escape in the expected string, in the same order, so changing the
        // array means rewriting the expectation beside it.
        val bytes = byteArrayOf(34, 39, 92, 7, 8, 9, 10, 11, 12, 13, 97, 200.toByte(), 0)
        assertEquals("\\\"\\'\\\\\\a\\b\\t\\n\\v\\f\\ra\\310\\000", H.escapeBytes(ByteString.copyFrom(bytes)))
        // Surrounding spaces are trimmed. A single "Book chapter:verse" reference is spelled out
        // in words, while a verse range is returned as written.
        assertEquals("John, chapter 3, verse 16", H.formatReference(" John 3:16 "))
        assertEquals("John 3:16-18", H.formatReference("John 3:16-18 "))
        // 128 characters are cut to 127; shorter text is left unchanged.
        assertEquals("x".repeat(127), H.truncateTo127("x".repeat(128)))
        assertEquals("abc", H.truncateTo127("abc"))
    }

    @Test fun drawableToBitmap() {
        val src = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The 2x2 red bitmap is scaled up to the requested 4x6, so the far corner (3,5) is still
        // red.
        val scaled = H.drawableToBitmap(BitmapDrawable(app.resources, src), 4, 6)
        assertEquals(listOf(4, 6, Color.RED), listOf(scaled.width, scaled.height, scaled.getPixel(3, 5)))
        val drawn = H.drawableToBitmap(ColorDrawable(Color.BLUE), 3, 2)
        assertEquals(listOf(3, 2, Color.BLUE), listOf(drawn.width, drawn.height, drawn.getPixel(2, 1)))
        // Zero sizes are raised to 1x1, so a bitmap can still be created.
        val tiny = H.drawableToBitmap(ColorDrawable(Color.BLUE), 0, 0)
        assertEquals(listOf(1, 1), listOf(tiny.width, tiny.height))
    }

    @Test fun scrollbarMath() {
        // Two children sit in a 100-pixel vertical layout over 10 items, and each child is 20
        // pixels tall.
        val manager = RecyclerView.LayoutManager().apply { childCount = 2; height = 100 }
        val helper = OrientationHelper(manager, 1)
        val state = RecyclerView.State().apply { itemCount = 10 }
        fun child(position: Int, top: Int) = android.view.View(app).apply {
            layoutParams = RecyclerView.LayoutParams(10, 20).also { it.viewLayoutPosition = position }
            layout(0, top, 10, top + 20)
        }
        val start = child(2, 0)
        val end = child(4, 60)
        // Without smoothing, the extent counts positions: 4 - 2 + 1 = 3. With smoothing, it is the
        // pixel span from the start's top to the end's bottom: 80 - 0 = 80.
        assertEquals(3, H.computeScrollExtent(state, helper, start, end, manager, false))
        assertEquals(80, H.computeScrollExtent(state, helper, start, end, manager, true))
        // Smoothed, the range scales 80 pixels for 3 items up to all 10 items: 80 / 3 * 10 =
        // 266.67, truncated to 266. Unsmoothed, it is the item count, 10. A missing end view gives
        // 0.
        assertEquals(266, H.computeScrollRange(state, helper, start, end, manager, true))
        assertEquals(10, H.computeScrollRange(state, helper, start, end, manager, false))
        assertEquals(0, H.computeScrollRange(state, helper, start, null, manager, true))
    }

    @Test fun baselineHelpers() {
        val v = TextView(app)
        // Negative heights are rejected before any padding changes.
        assertThrows(IllegalArgumentException::class.java) { H.setFirstBaselineToTopHeight(v, -1) }
        assertThrows(IllegalArgumentException::class.java) { H.setLastBaselineToBottomHeight(v, -1) }
        val fm = v.paint.fontMetricsInt
        H.setFirstBaselineToTopHeight(v, 100)
        H.setLastBaselineToBottomHeight(v, 90)
        // Top padding is the height plus fontMetrics.top, which is negative. Bottom padding is the
        // height minus fontMetrics.bottom.
        assertEquals(listOf(100 + fm.top, 90 - fm.bottom), listOf(v.paddingTop, v.paddingBottom))
        // Asking for 0 leaves the bottom padding set by the previous call in place.
        H.setLastBaselineToBottomHeight(v, 0)
        assertEquals(90 - fm.bottom, v.paddingBottom)
    }

    @Test fun runMigrations() {
        val order = ArrayList<Int>()
        val a = IllegalStateException("a")
        val b = IllegalStateException("b")
        val api = InitializerApi { ctx ->
            ctx.cleanUps.add(suspend { order += 1 })
            ctx.cleanUps.add(suspend { order += 2; throw a })
            ctx.cleanUps.add(suspend { order += 3; throw b })
        }
        var result: Result<Unit>? = null
        // Nothing here suspends, so startCoroutine runs to completion on this thread and sets
        // result before the assertions.
        suspend { H.runMigrations(listOf("m"), api) }.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        // Every clean-up runs in order despite the failures. The first failure, a, becomes the
        // result, and the later b is attached to it as suppressed.
        assertEquals(listOf(1, 2, 3), order)
        assertSame(a, result!!.exceptionOrNull())
        assertSame(b, a.suppressed.single())
    }

    @Test fun startUndispatchedOrReturn() {
        // Each ScopeCoroutine's lambda turns the block's result into that coroutine's completion
        // state; same passes the result through unchanged.
        val same = ScopeCoroutine { it }
        // The block's "v" goes through the first coroutine's lambda, giving "kv".
        assertEquals("kv", H.startUndispatchedOrReturn(ScopeCoroutine { "k$it" }, same) { _, _ -> "v" })
        val boom = IllegalStateException()
        assertSame(boom, assertThrows(IllegalStateException::class.java) { H.startUndispatchedOrReturn(same, same) { _, _ -> throw boom } })
        // A CompletedExceptionally state rethrows its cause even though the block itself returned
        // normally.
        assertSame(boom, assertThrows(IllegalStateException::class.java) { H.startUndispatchedOrReturn(ScopeCoroutine { CompletedExceptionally(boom, false) }, same) { _, _ -> "v" } })
        assertSame(COROUTINE_SUSPENDED, H.startUndispatchedOrReturn(same, same) { _, _ -> COROUTINE_SUSPENDED })
        // A state still waiting for children also yields COROUTINE_SUSPENDED rather than the
        // block's value.
        assertSame(COROUTINE_SUSPENDED, H.startUndispatchedOrReturn(ScopeCoroutine { JobSupportKt.COMPLETING_WAITING_CHILDREN }, same) { _, _ -> "v" })
    }

    @Test fun contentItemAndFilter() {
        val quote = item("leader_quote", "r", "  A. Writer ")
        val verse = item("verse", " John 3:16 ", "a", listOf("hope"))
        // Leader quotes show their trimmed author and other items their trimmed reference. A null
        // field shows as an empty string.
        assertEquals(listOf("A. Writer", "John 3:16", "", ""),
            listOf(quote, verse, item("verse", null, "a"), item("leader_quote", "r", null)).map { it.displayText() })
        // Mode 0 matches the item's type against the given string.
        assertEquals(listOf(true, false), listOf(verse, quote).map { ContentItemFilter(0, "verse").invoke(it) })
        // Mode 1 matches themes. A shared theme matches, but "all" matches only an item with no
        // themes, as the quote shows; it does not make the themed verse match.
        assertEquals(true, ContentItemFilter(1, setOf("hope")).invoke(verse))
        assertEquals(false, ContentItemFilter(1, setOf("peace", "all")).invoke(verse))
        assertEquals(true, ContentItemFilter(1, setOf("all")).invoke(quote))
        assertEquals(false, ContentItemFilter(1, setOf("hope")).invoke(quote))
        val self = object : BaseCollection<Any>() {
            override val size get() = 2
            override fun iterator() = mutableListOf<Any>("a", this).iterator()
        }
        // The iterator yields the collection itself as its second element, and that element prints
        // as "(this Collection)" instead of recursing into toString.
        assertEquals("[a, (this Collection)]", self.toString())
    }

    @Test fun platformWrappers() {
        val verses = S.createVersesChannel().also { S.setVersesChannelDescription(it); S.hideChannelBadge(it) }
        assertEquals(listOf("scripture_lock_verses", NotificationManager.IMPORTANCE_DEFAULT, false),
            listOf(verses.id, verses.importance, verses.canShowBadge()))
        assertTrue(verses.description.startsWith("Displays Bible verses"))
        val monitor = S.createMonitorChannel().also { S.setMonitorChannelDescription(it) }
        assertEquals(listOf("scripture_lock_monitor", NotificationManager.IMPORTANCE_LOW), listOf(monitor.id, monitor.importance))
        assertTrue(monitor.description.startsWith("Keeps BibleLock"))
        // The builder's notifications go to the verses channel.
        assertEquals(verses.id, S.createVersesNotificationBuilder(app).build().channelId)
        // Only the bottom inset is set, to the given 7.
        assertEquals(Insets.of(0, 0, 0, 7), WindowSurfaceHelper.bottomInsets(7))
    }
}
