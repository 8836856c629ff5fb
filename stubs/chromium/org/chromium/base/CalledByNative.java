// Stands in for Chromium's CalledByNative (plain stand-in: no network, no page rendering).
package org.chromium.base;

/**
 * Marks a method that the native engine calls.
 */
public @interface CalledByNative {
}
