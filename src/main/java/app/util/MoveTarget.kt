package app.util

/** What a drag moves over: the target of DragCallback.onMove. */
interface MoveTarget
