/*
 * The binder a bound screen receives; its only job is to return the PlayerController.
 */
package app.milevex.player;

import android.os.Binder;

/** The binder a player service hands to the screens bound to it. */
public abstract class PlayerBinder extends Binder {
    public abstract PlayerController getController();
}
