package com.welvelix.android.testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.welvelix.android.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.cancellation.CancellationException

/** Drives Compose screens through their semantics trees (compose ui-test is not on Maven Central). */
object Ui {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets work still on its way back to the main thread land, so it cannot stall the next test. */
    fun settle() = repeat(30) { idle(); Thread.sleep(10) }

    /**
     * The launcher, set up with a recomposer that cancels infinite work, as compose ui-test does:
     * an open popup or sheet asks for a frame on every frame, and Robolectric runs each at once.
     */
    @OptIn(InternalComposeUiApi::class)
    fun launcher(): ActivityController<MainActivity> {
        val noInfinite = object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException()
        }
        return WindowRecomposerPolicy.withFactory({ it.createLifecycleAwareWindowRecomposer(noInfinite) }) {
            Robolectric.buildActivity(MainActivity::class.java).setup()
        }
    }

    /** Idles the main looper until [done] holds, for work that lands from Dispatchers.IO. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        repeat(2000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun roots(view: View, out: MutableList<RootForTest> = mutableListOf()): List<RootForTest> {
        if (view is RootForTest) out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) roots(view.getChildAt(i), out)
        return out
    }

    /** Every merged node of the activity's window and of the windows open over it (dialogs, sheets). */
    fun nodes(activity: Activity): List<SemanticsNode> {
        val views = listOf(activity.window.decorView) + windowRoots().filter { it.isAttachedToWindow }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        views.flatMap { roots(it) }.distinct().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).toList()
    }

    fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(activity: Activity): List<String> =
        nodes(activity).map(::textOf).filter { it.isNotBlank() }

    /** The node showing exactly [text], else one ending with it (an icon and its label merge), else one holding it. */
    fun find(activity: Activity, text: String): SemanticsNode? =
        nodes(activity).firstOrNull { textOf(it) == text } ?: nodes(activity).firstOrNull { textOf(it).endsWith(" $text") }
            ?: nodes(activity).firstOrNull { textOf(it).contains(text) }

    /** Clicks the node showing [text] (or its nearest clickable ancestor) and idles. */
    fun click(activity: Activity, text: String) {
        var node = find(activity, text) ?: throw AssertionError("no \"$text\" in ${texts(activity)}")
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) {
            node = node.parent ?: throw AssertionError("nothing clickable holds \"$text\"")
        }
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** A game folder as the launcher reads it: eboot.bin and sce_sys/param.sfo (TITLE_ID, APP_VER, extras). */
    fun makeGame(dir: File, titleId: String = "CUSA01623", version: String = "01.02", vararg extra: Pair<String, String>): File {
        File(dir, "sce_sys").mkdirs()
        File(dir, "eboot.bin").writeBytes(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte()))
        File(dir, "sce_sys/param.sfo").writeBytes(sfo(listOf("APP_VER" to version, "TITLE_ID" to titleId) + extra))
        return dir
    }

    /** A minimal param.sfo (utf-8 string entries), the layout GameSfo parses. */
    private fun sfo(entries: List<Pair<String, String>>): ByteArray {
        val keys = java.io.ByteArrayOutputStream()
        val data = java.io.ByteArrayOutputStream()
        val index = ByteBuffer.allocate(16 * entries.size).order(ByteOrder.LITTLE_ENDIAN)
        for ((k, v) in entries) {
            val value = v.toByteArray() + 0
            val max = (value.size + 3) and 3.inv()
            index.putShort(keys.size().toShort()).putShort(0x0204).putInt(value.size).putInt(max).putInt(data.size())
            keys.write(k.toByteArray() + 0)
            data.write(value + ByteArray(max - value.size))
        }
        while (keys.size() % 4 != 0) keys.write(0)
        val keyTable = 20 + index.capacity()
        val header = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46535000).putInt(0x101).putInt(keyTable).putInt(keyTable + keys.size()).putInt(entries.size)
        return header.array() + index.array() + keys.toByteArray() + data.toByteArray()
    }
}
