/*
 * Declares the listener through which audio-source resolution reports its state and progress.
 */
package app.milevex.player.callback;

/** Callbacks of the source resolution. */
public interface PlayerCallbacks {

    /** States: -2 error, -1 load error, 0 waiting, 1 queued, 2 preparing, 3 converting, 4 resolved. */
    interface ProgressListener {
        void onProgress(int state, int progress);
    }
}
