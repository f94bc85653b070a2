/*
 * Checks the small helpers under Robolectric: ContentInfoHolder, whose constructors each pick what
 * it wraps, the themed resource readers, font and edge-effect helpers, charset lookup,
 * wrapResult's failure mapping, plugin call endings and EXIF reading. Tests that need an activity,
 * native graphics or a font scale set these up themselves.
 */
package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ContentInfo
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.view.inputmethod.InputMethodManager
import android.widget.EdgeEffect
import android.widget.EditText
import android.widget.TextView
import androidx.emoji2.text.TextOrExifHolder
import androidx.emoji2.text.ThreeValueHolder
import app.accessibility.NodeInfo
import app.clipboard.ContentInfoHolder
import app.content.InputContent
import app.errors.ActivityNotFoundFailure
import app.errors.FileNotFoundFailure
import app.errors.GenericFailure
import app.text.TextViewHelper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import javax.imageio.ImageIO

/** Jobs 11 to 17 and 20, 21: the holders, resource and view helpers, charsets, results and EXIF. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun contentInfoHolderReadsTheWrappedContentInfo() {
        val clip = ClipData.newPlainText("label", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        val holder = ContentInfoHolder(info)
        // Every getter reads through to the wrapped ContentInfo, and toString puts it inside
        // ContentInfoCompat{...}.
        assertEquals(listOf(clip, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info, ContentInfo.SOURCE_CLIPBOARD), listOf(holder.getClip(), holder.getFlags(), holder.toContentInfo(), holder.getSource()))
        assertEquals("ContentInfoCompat{$info}", holder.toString())
    }

    @Test
    fun holdersWrapWhatTheirConstructorsName() {
        @Suppress("UNCHECKED_CAST")
        val map = ContentInfoHolder(5).mWrapped as LinkedHashMap<String, Int>
        map["a"] = 1
        map["b"] = 2
        map["a"]
        assertEquals(listOf("b", "a"), map.keys.toList())
        assertNull(ContentInfoHolder(13).mWrapped)
        val text = TextView(context)
        // EditText is a TextView, yet it gets a different wrapper: Kotlin picks the constructor by
        // the argument's static type, TextView here and EditText below.
        assertSame(text, (ContentInfoHolder(text).mWrapped as TextViewHelper).textView)
        val edit = EditText(context)
        assertSame(edit, (ContentInfoHolder(edit).mWrapped as TextOrExifHolder).mWrapped)
        val uri = Uri.parse("content://media/1")
        val description = ClipDescription("picture", arrayOf("image/png"))
        // A content URI, its description and a null third argument give an InputContent whose info
        // keeps the first two.
        val content = (ContentInfoHolder(uri, description, null).mWrapped as InputContent).info
        assertEquals(uri to description, content.contentUri to content.description)
    }

    @Test
    fun holdersShowAndHideTheSoftKeyboardOfAFocusedView() {
        // Before any keyboard request, the activity is taken through setup and given window focus,
        // with the EditText as its whole content.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val edit = EditText(activity)
        activity.setContentView(edit)
        controller.windowFocusChanged(true)
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // Two holders must pass the same show and hide steps: the one built from 1 and the view,
        // and the one wrapped by the holder built from the view alone.
        for (holder in listOf(ContentInfoHolder(1, edit), ContentInfoHolder(edit as android.view.View).mWrapped as ContentInfoHolder)) {
            holder.showKeyboard()
            // Showing is checked only after the main looper has run its queued work; hiding is
            // checked at once.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(keyboard.isSoftInputVisible)
            holder.hideKeyboard()
            assertTrue(!keyboard.isSoftInputVisible)
        }
    }

    @Test
    fun accessibilityProviderAnswersFromTheHolder() {
        val node = AccessibilityNodeInfo()
        val holder = object : ContentInfoHolder(0) {
            override fun createNodeInfo(virtualViewId: Int) = if (virtualViewId == 7) NodeInfo(node) else null

            override fun findFocusedNode(focus: Int) = NodeInfo(node)

            override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?) = action == 16
        }
        val provider = holder.mWrapped as AccessibilityNodeProvider
        assertSame(node, provider.createAccessibilityNodeInfo(7))
        assertNull(provider.createAccessibilityNodeInfo(8))
        assertSame(node, provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT))
        // Action 16 is the only one the override accepts, so the provider answers true and then
        // false.
        assertEquals(true to false, provider.performAction(7, 16, null) to provider.performAction(7, 32, null))
    }

    @Test
    fun resourceHelpersReadThemedValues() {
        context.setTheme(android.R.style.Theme_Material_Light)
        val array = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary, android.R.attr.listDivider))
        val expected = context.getColorStateList(array.getResourceId(0, 0))
        // Both readers must give the same default color as loading the list straight from its
        // resource id.
        assertEquals(expected.defaultColor, readColorStateList(context, array, 0)!!.defaultColor)
        assertEquals(expected.defaultColor, readWrappedColorStateList(context, ThreeValueHolder(context, null, array, 0), 0)!!.defaultColor)
        assertTrue(readDrawable(context, array, 1) != null)
        array.recycle()
        // A plain color drawable becomes a one-color list, a ColorStateListDrawable gives back its
        // own list, and a gradient gives null.
        assertEquals(Color.RED, ColorDrawable(Color.RED).toColorStateList()!!.defaultColor)
        val list = ColorStateList.valueOf(Color.BLUE)
        assertSame(list, ColorStateListDrawable(list).toColorStateList())
        assertNull(GradientDrawable().toColorStateList())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fontHelpersShiftWeightAndTellLargeScale() {
        val configuration = Configuration()
        val regular = Typeface.create(Typeface.DEFAULT, 400, false)
        configuration.fontWeightAdjustment = 300
        // Weight 400 shifted by 300 gives 700; 900 + 300 = 1200 is capped at 1000.
        assertEquals(700, adjustFontWeight(configuration, regular)!!.weight)
        assertEquals(1000, adjustFontWeight(configuration, Typeface.create(Typeface.DEFAULT, 900, false))!!.weight)
        // No adjustment, and an adjustment of Int.MAX_VALUE, both give null rather than a new
        // typeface.
        configuration.fontWeightAdjustment = 0
        assertNull(adjustFontWeight(configuration, regular))
        configuration.fontWeightAdjustment = Int.MAX_VALUE
        assertNull(adjustFontWeight(configuration, regular))
        // A font scale of 1.3 counts as large, and 1.0 does not.
        RuntimeEnvironment.setFontScale(1.3f)
        assertTrue(context.isLargeFontScale)
        RuntimeEnvironment.setFontScale(1.0f)
        assertTrue(!context.isLargeFontScale)
    }

    @Test
    fun edgeEffectIsPulledAndItsDistanceRead() {
        // Robolectric switches real edge effects off, so this one keeps what it is pulled by.
        val effect = object : EdgeEffect(context) {
            // Sums every pull so getDistance can report it, and returns half of each pull.
            var pulled = 0f

            override fun onPullDistance(deltaDistance: Float, displacement: Float): Float {
                pulled += deltaDistance
                return deltaDistance / 2
            }

            override fun getDistance() = pulled
        }
        // onEdgePull answers what the effect's onPullDistance returns, here 0.2 / 2 = 0.1.
        // getEdgeDistance then reads back the full 0.2.
        assertEquals(0.1f, onEdgePull(effect, 0.2f, 0.5f))
        assertEquals(0.2f, getEdgeDistance(effect))
    }

    @Test
    fun charsetNamesPickTheEncoding() {
        // A null or blank name falls back to DefaultCharset, "utf8" resolves to UTF-8, and an
        // unknown name gives CharsetCompat.DEFAULT.
        assertSame(DefaultCharset, null.charset)
        assertSame(DefaultCharset, " ".charset)
        assertEquals(Charsets.UTF_8, ("utf8".charset as CharsetWrapper).charset)
        assertSame(CharsetCompat.DEFAULT, "no-such-charset".charset)
        // DefaultCharset encodes bytes as base64, so "hi" becomes "aGk=".
        assertEquals("aGk=", DefaultCharset.encode("hi".toByteArray()))
    }

    @Test
    fun wrapResultMapsEachFailureType() {
        val success = Result.success<Any?>(1)
        assertEquals(success, success.wrapResult())
        fun wrapped(e: Throwable) = Result.failure<Any?>(e).wrapResult().exceptionOrNull()!!
        // FileNotFoundException and ActivityNotFoundException get their own failure types. Any
        // other exception becomes a GenericFailure with the same message, and an existing
        // GenericFailure is kept as the same instance.
        assertTrue(wrapped(FileNotFoundException("x")) is FileNotFoundFailure)
        assertTrue(wrapped(ActivityNotFoundException("x")) is ActivityNotFoundFailure)
        val generic = wrapped(IOException("disk"))
        assertTrue(generic is GenericFailure && generic.message == "disk")
        assertSame(generic, wrapped(generic))
    }

    @Test
    fun finishCallEndsAKeptAliveCallAndRejectWithErrorAnswersItsCode() {
        val answers = mutableListOf<String>()
        val call = PluginCall("m", JSObject()) { _, data, message, code -> answers.add("$data $message $code") }
        // A kept-alive call stays open after resolve, so the first answer does not finish it;
        // finishCall sends the last answer and ends it.
        call.setKeepAlive(true)
        call.resolve(JSObject().put("data", "a"))
        assertTrue(!call.isFinished)
        call.finishCall(JSObject().put("data", "b"))
        assertTrue(call.isFinished)
        val rejected = PluginCall("m", JSObject()) { _, data, message, code -> answers.add("$data $message $code") }
        // rejectWithError answers the error's message and code with no data, as the third recorded
        // answer shows.
        rejected.rejectWithError(app.filesystem.CallError("bad", "CODE"))
        assertEquals(listOf("""{"data":"a"} null null""", """{"data":"b"} null null""", "null bad CODE"), answers)
    }

    @Test
    fun readExifDataReadsAPictureAndSurvivesAMissingOne() {
        val picture = File(context.cacheDir, "exif.jpg")
        // A 4x4 JPEG gets an orientation tag of 6 saved into it, so readExifData has a real tag to
        // read back.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        ExifInterface(picture.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        val exif = readExifData(context, Uri.fromFile(picture)).mWrapped as ExifInterface
        assertEquals(6, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        // A missing file gives a holder wrapping null rather than an exception.
        assertNull(readExifData(context, Uri.fromFile(File(context.cacheDir, "none.jpg"))).mWrapped)
    }
}
