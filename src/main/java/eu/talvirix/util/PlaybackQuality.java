/*
 * Three playback quality levels, stored by name through AudioPrefs.
 */
package eu.talvirix.util;

public enum PlaybackQuality {
    NORMAL,
    HIGH,
    EXTREME,
}
