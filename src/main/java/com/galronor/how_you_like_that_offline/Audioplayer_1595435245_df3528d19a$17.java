package com.galronor.how_you_like_that_offline;

final class Audioplayer_1595435245_df3528d19a$17 implements
		TrackInfoCallback {

	/**
	 * Fills the activity's track detail fields and shows the details dialog.
	 */
	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {

		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);

		outer.dismissTrackDetailsDialogs(outer);

		outer.trackTitle = item.title;
		// Missing details still open the dialog, with empty artist, album and genre. Title and
		// path always come from the item.
		if (trackDetails != null) {
			outer.trackArtist = trackDetails.artist;
			outer.trackAlbum = trackDetails.album;
			outer.trackGenre = trackDetails.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.updateMenuVisibility();
		outer.hasTrackDetails = true;
		// Runs after the fields are set, so the display shows this item's values.
		outer.updateTrackDetailsDisplay(outer);
		outer.showDialog(2);
	}

	final Audioplayer_1595435245_df3528d19a outer;
	final AudioItem item;

	Audioplayer_1595435245_df3528d19a$17(Audioplayer_1595435245_df3528d19a audioplayer,
			AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}
}
