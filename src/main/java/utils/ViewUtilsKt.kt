/*
 * Kotlin extension helpers used across the UI code. They fall into three groups. Maps of
 * collections create inner collections on first use and drop the outer key once its collection
 * becomes empty. RecyclerView helpers cover scrolling, item decorations and holder-to-item lookup.
 * Small helpers cover text, JSON, input-connection editing and inflation, and none of them share
 * state.
 */
package utils

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputConnection
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.StringIds
import app.resources.ViewIds
import resources.StringResources
import atws.activity.base.RequestCodeHost
import atws.shared.app.BaseTwsPlatform
import atws.shared.util.BaseUIUtil
import com.google.gson.GsonBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Predicate
import utils.CommonUtils2.logError

/**
 * A missing outer key is a no-op. Removing the last inner entry also removes the outer key, so no
 * empty inner map is left behind.
 */
fun <K, K2, V> MutableMap<K, ConcurrentHashMap<K2, V>>.removeNestedEntry(outerKey: K, innerKey: K2) {
    val map = this[outerKey]
    if (map != null) {
        map.remove(innerKey)
        if (map.isEmpty()) this.remove(outerKey)
    }
}

/**
 * Returns a new builder and leaves the receiver unchanged. For example, "abcdef" with start 1, end
 * 3 and "X" appends "a", then "X", then "def", giving "aXdef". Indices must satisfy 0 ≤ start ≤
 * end ≤ length.
 */
fun SpannableStringBuilder.replaceRange(
    startIndex: Int,
    endIndex: Int,
    replacement: CharSequence
): SpannableStringBuilder {
    if (startIndex < 0) {
        throw IndexOutOfBoundsException("Start index $startIndex is negative.")
    }
    if (endIndex < startIndex) {
        throw IndexOutOfBoundsException("End index $endIndex is less than start index $startIndex.")
    }
    if (endIndex > length) {
        throw IndexOutOfBoundsException("End index $endIndex exceeds length $length.")
    }
    val resultBuilder = SpannableStringBuilder()
    var currentIndex = 0
    resultBuilder.appendRange(this, currentIndex, currentIndex + startIndex)
    resultBuilder.append(replacement)
    currentIndex = endIndex
    resultBuilder.appendRange(this, currentIndex, currentIndex + (length - endIndex))
    return resultBuilder
}

/**
 * The direction is taken from the app's current layout, and auto-mirroring lets the drawable flip
 * itself when that direction is RTL.
 */
fun Drawable.mirrorForRtl() {
    setLayoutDirection(if (BaseUIUtil.isRtlLayout()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR)
    isAutoMirrored = true
}

fun RecyclerView.smoothScrollToItem(position: Int) {
    // Throws when the layout manager is not a LinearLayoutManager; scrollIfNotVisible instead
    // silently returns.
    val layoutManager = layoutManager as? LinearLayoutManager
        ?: throw IllegalStateException("LayoutManager is not LinearLayoutManager")
    val context = context
    val scroller = ItemSmoothScroller(context)
    scroller.setTargetPosition(position)
    layoutManager.startSmoothScroll(scroller)
}

/**
 * The first element for a key creates its set; later elements are added to it.
 */
fun <K, V> MutableMap<K, MutableSet<V>>.addToSet(key: K, element: V) {
    val setValue = this[key]
    if (setValue == null) {
        this[key] = mutableSetOf(element)
    } else {
        setValue.add(element)
    }
}

/**
 * Newly created inner maps are ConcurrentHashMaps, which reject null keys and values with an
 * exception.
 */
fun <K, K2, V> MutableMap<K, ConcurrentHashMap<K2, V>>.putNestedConcurrent(outerKey: K, innerKey: K2, value: V) {
    val map = this[outerKey]
    if (map == null) {
        val newMap = ConcurrentHashMap<K2, V>()
        newMap[innerKey] = value
        this[outerKey] = newMap
    } else {
        map[innerKey] = value
    }
}

fun <K, V> MutableMap<K, MutableList<V>>.addToList(key: K, element: V) {
    val listValue = this[key]
    if (listValue == null) {
        this[key] = mutableListOf(element)
    } else {
        listValue.add(element)
    }
}

/**
 * A newly created inner map is a LinkedHashMap, so its entries keep insertion order. An inner map
 * that already exists is used as it is.
 */
fun <K, K2, V> MutableMap<K, MutableMap<K2, V>>.putNestedLinked(outerKey: K, innerKey: K2, value: V) {
    val map = this[outerKey]
    if (map == null) {
        val newMap = LinkedHashMap<K2, V>()
        newMap[innerKey] = value
        this[outerKey] = newMap
    } else {
        map[innerKey] = value
    }
}

fun RecyclerView.removeAllItemDecorations() {
    // Remove from the end so the remaining indices stay valid
    for (i in itemDecorationCount - 1 downTo 0) {
        removeItemDecorationAt(i)
    }
}

// Prefers the activity's frame or the resumed fragment's frame, falling back to the other one
fun FragmentActivity.findVisibleView(applyMultiFragments: Boolean): View {
    // Only the first resumed fragment is checked for its own content frame.
    val rootFrameLayout = findViewById<View>(ViewIds.contentFrame)
    val visibleFragment = supportFragmentManager.fragments.firstOrNull { it.isResumed }
    val fragmentFrameLayout = visibleFragment?.view?.findViewById<View>(ViewIds.contentFrame)
    val view = if (applyMultiFragments) rootFrameLayout ?: fragmentFrameLayout else fragmentFrameLayout ?: rootFrameLayout
    // If neither frame exists, the activity must be a RequestCodeHost, otherwise the cast throws.
    return view ?: (this as RequestCodeHost).rootView()
}

fun InputConnection.commitComposedText(
    text: CharSequence,
    newCursorPosition: Int
) {
    // Finishing composition first keeps the current composing text, so the commit inserts beside
    // it instead of replacing it.
    finishComposingText()
    commitText(text, newCursorPosition)
}

fun InputConnection.deleteSurroundingComposing(
    beforeLength: Int,
    afterLength: Int
) {
    // Finishing composition first turns the composing region into plain text before the
    // surrounding deletion runs.
    finishComposingText()
    deleteSurroundingText(beforeLength, afterLength)
}

fun <T> RecyclerView.ViewHolder.getItemForHolder(
    currentList: List<*>, type: Class<T>
): T? {
    // NO_POSITION, for example during removal, gives null. An item of another type makes the cast
    // throw, and a position outside currentList throws as well.
    val currentPosition = bindingAdapterPosition
    return if (currentPosition != RecyclerView.NO_POSITION) {
        type.cast(currentList[currentPosition])
    } else null
}

/**
 * Lets Java call the holder lookup as a static function.
 */
@JvmName("itemForHolder")
fun <T> getItemForHolder(holder: RecyclerView.ViewHolder, currentList: List<*>, type: Class<T>): T? =
    holder.getItemForHolder(currentList, type)

/** The list's item of the holder's position, as the holder reads it from its adapter's list. */
inline fun <reified T> List<*>.getItemForHolder(holder: RecyclerView.ViewHolder): T? =
    holder.getItemForHolder(this, T::class.java)

/**
 * Reified form that takes the class from the type argument.
 */
inline fun <reified T> RecyclerView.ViewHolder.getItemForHolder(currentList: List<*>): T? =
    getItemForHolder(currentList, T::class.java)

fun ViewGroup.inflateView(layout: Int, attach: Boolean = false): View {
    // With attach false, the returned view gets the parent's layout params but is not added. With
    // attach true, LayoutInflater returns the parent rather than the new view.
    return LayoutInflater.from(context).inflate(layout, this, attach)
}

@JvmName("inflateViewIn")
fun inflateView(parent: ViewGroup, layout: Int, attach: Boolean = false): View = parent.inflateView(layout, attach)

fun JSONArray.jsonObjectIterator(): Iterator<JSONObject> {
    return object : Iterator<JSONObject> {
        private var currentIndex = 0
        /**
         * length() is read on every hasNext call, and getJSONObject throws if an element is not a
         * JSON object.
         */
        override fun hasNext(): Boolean = currentIndex < this@jsonObjectIterator.length()
        override fun next(): JSONObject {
            return this@jsonObjectIterator.getJSONObject(currentIndex++)
        }
    }
}

fun List<String>.joinWithConjunction(): String {
    if (isEmpty()) return ""
    if (size == 1) return first()

    // The separator is the localized conjunction word with a space on each side. With conjunction
    // C, ["a","b","c"] gives "a, b C c" and ["a","b"] gives "a C b".
    val conjunction = String.format(" %s ", StringResources.getString(StringIds.listConjunction))
    return subList(0, size - 1).joinToString(", ", postfix = conjunction) + last()
}

/**
 * Adjacent swaps shift the elements in between by one place. For example, [a,b,c,d] moved from 0
 * to 2 becomes [b,a,c,d], then [b,c,a,d]. Equal indices leave the list unchanged.
 */
fun MutableList<*>.moveElement(fromIndex: Int, toIndex: Int) {
    if (fromIndex < toIndex) {
        for (i in fromIndex until toIndex) {
            Collections.swap(this, i, i + 1)
        }
    } else {
        for (i in fromIndex downTo toIndex + 1) {
            Collections.swap(this, i, i - 1)
        }
    }
}

fun <T> String.fromJsonOrNull(type: Class<T>): T? {
    // An empty string returns null without parsing.
    if (isEmpty()) {
        return null
    }

    return try {
        // A new Gson is built on each call. Any parse exception is logged with the type name and
        // turned into null.
        GsonBuilder().create().fromJson(this, type)
    } catch (e: Exception) {
        logError("Failed to parse object of type ${type.name} from json.")
        null
    }
}

fun RecyclerView.postScrollIfNotVisible(position: Int) {
    // The visibility check is deferred through BaseTwsPlatform.post, so the visible positions are
    // read when the posted block runs.
    BaseTwsPlatform.post { scrollIfNotVisible(position) }
}


fun RecyclerView.scrollIfNotVisible(position: Int) {
    val layoutManager = layoutManager as? LinearLayoutManager ?: return
    // Only completely visible items count. If none is, both values are -1, so any real position
    // triggers a scroll.
    val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
    val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
    if (position !in firstVisibleItemPosition..lastVisibleItemPosition) {
        // Stopping the current scroll first keeps an ongoing fling from moving the list away from
        // the jump.
        stopScroll()
        scrollToPosition(position)
    }
}

fun <K, K2, V> MutableMap<K, MutableMap<K2, V>>.putNestedMutable(key: K, innerKey: K2, value: V) {
    val map = this[key]
    if (map == null) {
        this[key] = mutableMapOf<K2, V>().also { it[innerKey] = value }
    } else {
        map[innerKey] = value
    }
}

/**
 * The outer key is dropped once the predicate has emptied its set.
 */
fun <K, V> MutableMap<K, MutableSet<V>>.removeSetIf(key: K, predicate: Predicate<V>) {
    val set = this[key] ?: return
    set.removeIf(predicate)
    if (set.isEmpty()) this.remove(key)
}

fun <K, V> MutableMap<K, MutableList<V>>.removeFromList(key: K, value: V) {
    val list = this[key] ?: return
    // Removes only the first equal element, then drops the key if the list is now empty.
    list.remove(value)
    if (list.isEmpty()) this.remove(key)
}

/**
 * An absent key or value changes nothing, and the key is dropped once its set becomes empty.
 */
fun <K, V> MutableMap<K, MutableSet<V>>.removeFromSet(key: K, value: V) {
    val set = this[key] ?: return
    set.remove(value)
    if (set.isEmpty()) this.remove(key)
}

fun <K, K2, V> MutableMap<K, MutableMap<K2, V>>.removeNestedIf(outerKey: K, predicate: Predicate<V>) {
    val map = this[outerKey] ?: return
    // The predicate tests inner values, not keys, and an emptied inner map removes its outer key.
    map.entries.removeIf { entry -> predicate.test(entry.value) }
    if (map.isEmpty()) this.remove(outerKey)
}

/**
 * Like associate, but into a map that can be changed afterwards; the entries keep the order of
 * the elements.
 */
inline fun <T, K, V> Iterable<T>.associateMutable(transform: (T) -> Pair<K, V>): MutableMap<K, V> =
    associateTo(LinkedHashMap(), transform)
