/*
 * Bridges the track loader to the owning player for one item. A loaded result goes to
 * handleTrackInfoResult together with that item, and status messages are kept only for codes -3
 * and -1.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612643112_92408a4cb0_TrackLoaderListener implements TrackLoader.ItemListener {

    final Audioplayer_1612643112_92408a4cb0 outer;
    final AudioItem audioItem;
    Audioplayer_1612643112_92408a4cb0_TrackLoaderListener(Audioplayer_1612643112_92408a4cb0 outer, AudioItem audioitem) {

        this.outer = outer;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackData result) {
        outer.handleTrackInfoResult(audioItem, result);
    }

    @Override
    public final void onStatus(String message, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            outer.errorMessage = message;
        }
    }
}
