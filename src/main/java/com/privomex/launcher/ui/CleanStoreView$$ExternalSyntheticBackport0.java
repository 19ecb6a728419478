package com.privomex.launcher.ui;

/**
 * Declares no fields or methods of its own.
 */
public final class CleanStoreView$$ExternalSyntheticBackport0 {
}
