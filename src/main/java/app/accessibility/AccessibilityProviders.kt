/*
 * Adapts a ContentInfoHolder to the framework's accessibility provider: each callback is forwarded
 * to the holder, and the NodeInfo it returns is unwrapped to the platform node, with a null
 * NodeInfo giving null.
 */
package app.accessibility

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import app.clipboard.ContentInfoHolder

/** A node of a virtual view tree. */
class NodeInfo(val info: AccessibilityNodeInfo)

/** The framework's provider, answering from the holder's nodes and actions. */
open class NodeProvider(private val holder: ContentInfoHolder) : AccessibilityNodeProvider() {
    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? =
        holder.createNodeInfo(virtualViewId)?.info

    override fun findFocus(focus: Int): AccessibilityNodeInfo? = holder.findFocusedNode(focus)?.info

    /**
     * The holder's boolean is returned unchanged and tells the framework whether the action was
     * handled.
     */
    override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean =
        holder.performAction(virtualViewId, action, arguments)
}

/** The provider used from API 26 on. */
class NodeProviderApi26(holder: ContentInfoHolder) : NodeProvider(holder)
