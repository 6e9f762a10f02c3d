/*
 * Robolectric tests of Playlist stepping, wrapping and shuffling, and of an AudioItem's round trip
 * through a Parcel. Test playlists are built from file names only: the same array supplies titles
 * and descriptions, and no track types are given.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(int tracks) {
		// The id and name only make the playlist buildable; each track's file, title and
		// description are all track_i.mp3.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("X/playlist_1", "X");
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++)
			files[i] = "track_" + i + ".mp3";
		return builder.addTracks(files, files, files, new String[0]).build();
	}

	@Test
	public void nextAndPreviousWrapOnlyWhenRepeating() {
		Playlist playlist = playlist(3);
		// Without repeat, previous on the first track stays at 0 and a manual advance on the last
		// stays at 2. With ALL_TRACKS both wrap: 2 goes to 0, and 0 goes back to 2.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnce() {
		Playlist playlist = playlist(8);
		playlist.setCurrentIndex(5);
		playlist.playbackMode = Playlist.PlaybackMode.SHUFFLE;
		// After SHUFFLE is chosen and the current track set to 5, the current track plus seven
		// advances must reach 8 distinct indexes, so no track repeats before all are played.
		playlist.shuffle();
		HashSet<Integer> visited = new HashSet<>();
		visited.add(playlist.getCurrentIndex());
		for (int i = 1; i < 8; i++) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(8, visited.size());
		int last = playlist.getCurrentIndex();
		// A ninth advance stays on the last track, as no repeat mode is set.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, playlist.getCurrentIndex());
		// isIdentical is true for the playlist itself and false for a fresh unshuffled playlist of
		// the same 8 files.
		assertTrue(playlist.isIdentical(playlist) && !playlist.isIdentical(playlist(8)));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		// fromName("stream") must give a type whose isLiveStream() is true; artist and year are
		// set after construction, so the parcel has to carry them too.
		AudioItem item = new AudioItem("http://radio.example/live", "Live", "A stream", AudioItem.TrackType.fromName("stream"));
		item.artist = "Artist";
		item.year = "2020";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Writing leaves the position at the end, so it is reset to 0 before reading.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(copy.isSameTrack(item) && copy.type.isLiveStream());
		assertEquals("Live", copy.title);
		assertEquals("Artist", copy.artist);
		assertEquals("2020", copy.year);
	}
}
