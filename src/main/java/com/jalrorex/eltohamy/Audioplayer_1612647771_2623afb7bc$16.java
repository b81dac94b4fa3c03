package com.jalrorex.eltohamy;

final class AudioPlayerActivity$16
    implements TrackDataLoader.DataListener
{

    AudioPlayerActivity$16(AudioPlayerActivity this$0,
            AudioItem audiofile)
    {
        outer = this$0;
        item = audiofile;
    }

	@Override
    public final void onTrackInfo(DataResult result)
    {
        // Passes the track result and the item it belongs to back to the activity.
        AudioPlayerActivity.access$3300(outer, item, result);
    }

	@Override
    public final void onError(String description, int errorType)
    {
        // Only error types -3 and -1 store their description; other error types are ignored here.
        if (errorType == -3 || errorType == -1)
            outer.lastErrorMessage = description;
    }

    final AudioPlayerActivity outer;

    final AudioItem item;
}
