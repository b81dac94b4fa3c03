package com.jalrorex.eltohamy;

/**
 * Receives track information for one audio item and hands the result to the activity.
 */
final class Audioplayer_1612645466_6388bb2fa9_TrackLoaderListener
implements TrackLoader.ItemListener {
    final Audioplayer_1612645466_6388bb2fa9 this$0;
    final AudioItem val$item;

    Audioplayer_1612645466_6388bb2fa9_TrackLoaderListener(Audioplayer_1612645466_6388bb2fa9 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo2) {
        this.this$0.handleTrackInfoResult(this.val$item, trackInfo2);
    }

    @Override
    public final void onStatus(String str, int code) {
        // Only codes -3 and -1 update the activity's status message; all other codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.statusMessage = str;
        }
    }
}
