/*
 * Callback receiving a long position and an int percentage.
 */
package LanveZa;

interface ProgressCallback {
    void onProgress(long position, int percent);
}
