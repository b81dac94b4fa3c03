package com.jalrorex.eltohamy;

final class AudioplayerActivity$18
    implements Runnable
{

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.access$5100(activity);
        activity.infoReady = true;
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
