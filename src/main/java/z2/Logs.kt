package z2

/** What a drag moves over: the target of MiscUtils.onMove. */
interface x_2
