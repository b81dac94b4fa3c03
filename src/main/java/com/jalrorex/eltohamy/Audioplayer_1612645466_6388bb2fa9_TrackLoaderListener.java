/*
 * Links one item to a track loader run: the loaded result goes to handleTrackInfoResult with that
 * item. statusMessage is overwritten only for codes -3 and -1; other codes keep the earlier
 * message.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612645466_6388bb2fa9_TrackLoaderListener
implements TrackLoader.ItemListener {
    final Audioplayer_1612645466_6388bb2fa9 outer;
    final AudioItem item;

    Audioplayer_1612645466_6388bb2fa9_TrackLoaderListener(Audioplayer_1612645466_6388bb2fa9 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackData result) {
        this.outer.handleTrackInfoResult(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            this.outer.statusMessage = message;
        }
    }
}
