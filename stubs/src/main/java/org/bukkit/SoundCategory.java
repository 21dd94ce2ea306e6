/* Stand-in for the Bukkit API's SoundCategory: the volume slider a sound plays under. Only the
 * master slider is used by the plug-in. */
package org.bukkit;

public enum SoundCategory {
    MASTER
}
