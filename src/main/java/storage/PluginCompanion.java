package storage;

/** Companion of the secure storage plugin; it holds no state. */
public final class PluginCompanion {
}
