/*
 * Forwards a loaded track for one item to the activity's handleTrackInfoResult, and keeps some
 * status descriptions in trackInfoError.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612646712_c299b113a4_TrackLoaderListener implements TrackLoader.ItemListener {
    final Audioplayer_1612646712_c299b113a4 outer;
    final AudioItem item;

    Audioplayer_1612646712_c299b113a4_TrackLoaderListener(Audioplayer_1612646712_c299b113a4 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackData result) {
        outer.handleTrackInfoResult(item, result);
    }

    @Override
    public final void onStatus(String description, int exceptionType) {
        // Codes -3 and -1 both store the description, each call overwriting the last; any other
        // code falls through with no effect.
        switch (exceptionType) {
            case -3: {
                outer.trackInfoError = description;
                break;
            }
            case -1: {
                outer.trackInfoError = description;
                break;
            }
        }
    }
}
