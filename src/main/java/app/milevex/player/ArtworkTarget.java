/*
 * A Glide target that takes one loaded bitmap and shows it in two image views of a PlayerActivity:
 * the album image and the background image.
 */
package app.milevex.player;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/** Shows a loaded artwork in the player sheet's album and background images. */
public class ArtworkTarget extends CustomTarget<Bitmap> {
    private final PlayerActivity activity;

    public ArtworkTarget(PlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Both views are given the same Bitmap object, so they always show the same artwork.
     */
    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        activity.albumImage.setImageBitmap(resource);
        activity.backgroundImage.setImageBitmap(resource);
    }

    /**
     * Clearing the load leaves both views as they are; the placeholder is not shown.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
