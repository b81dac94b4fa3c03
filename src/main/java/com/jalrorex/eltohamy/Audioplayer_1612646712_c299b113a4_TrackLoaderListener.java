package com.jalrorex.eltohamy;

final class Audioplayer_1612646712_c299b113a4_TrackLoaderListener implements TrackLoader.ItemListener {
    final Audioplayer_1612646712_c299b113a4 this$0;
    final AudioItem val$src;

    Audioplayer_1612646712_c299b113a4_TrackLoaderListener(Audioplayer_1612646712_c299b113a4 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$src = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 result) {
        // The result is forwarded with the item this request was made for.
        this$0.handleTrackInfoResult(val$src, result);
    }

    @Override
    public final void onStatus(String description, int exceptionType) {
        // Only exception types -3 and -1 record the description; every other type is ignored.
        switch (exceptionType) {
            case -3: {
                this$0.trackInfoError = description;
                break;
            }
            case -1: {
                this$0.trackInfoError = description;
                break;
            }
        }
    }
}
