/*
 * Exercises MainActivity under Robolectric by clicking its buttons, rows and checkboxes, then
 * reading back row labels, button states and the shadowed MediaPlayer. A @Before step registers
 * the three stream addresses with the shadow player so that preparing them succeeds. The static
 * helpers build the activity, drain the main looper so that asynchronous prepare callbacks run,
 * and find rows by the start of their label. The helpers read the activity's package-visible
 * fields directly, so they see whatever instance and player a test holds at that moment. Settings
 * tests launch a second activity in the same test to read what the first one stored.
 */
package com.pelviza.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Drives MainActivity as a user would, with the real manifest and the catalogue assets. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Stream addresses expected in the catalogue assets; tests compare them with the shadow
	 * player's data source to see which stream was chosen.
	 */
	static final String GROOVE_SALAD = "https://ice1.somafm.com/groovesalad-128-mp3";
	static final String PARADISE_MELLOW = "https://stream.radioparadise.com/mellow-128";
	static final String PARADISE_ROCK = "https://stream.radioparadise.com/rock-128";

	/**
	 * Runs before every test; without registered media info the shadow MediaPlayer has nothing for
	 * these sources and could not reach a playing state. The zero second argument is the
	 * preparation delay, so the prepare completes as soon as the looper is idled.
	 */
	@Before
	public void registerStreams() {
		// a long duration keeps a stream STARTED
		for (String url : Arrays.asList(GROOVE_SALAD, PARADISE_MELLOW, PARADISE_ROCK))
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(3600000, 0));
	}

	/**
	 * setup() takes the activity through create, start and resume; tests keep the controller when
	 * they later recreate, pause or stop the activity.
	 */
	static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static MainActivity start() {
		return launch().get();
	}

	/**
	 * Runs queued main-looper work, such as the prepared callback that starts playback; until then
	 * a tapped stream is still preparing.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects, in display order, the label of the first child of each TableRow, which is a
	 * Button.
	 */
	static List<String> rows(MainActivity a) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < a.table.getChildCount(); i++)
			texts.add(((Button)((TableRow)a.table.getChildAt(i)).getChildAt(0)).getText().toString());
		return texts;
	}

	static TableRow row(MainActivity a, String text) {
		for (int i = 0; i < a.table.getChildCount(); i++) {
			TableRow tr = (TableRow)a.table.getChildAt(i);
			// A prefix match lets a test name a group without its count suffix, as in Eclectic for
			// "Eclectic   (2)". The first matching row wins, so where one label begins another,
			// row order decides.
			if (((Button)tr.getChildAt(0)).getText().toString().startsWith(text)) return tr;
		}
		// Fails the test with the labels present, so the message shows which screen was open
		// instead.
		throw new AssertionError("no row " + text + " in " + rows(a));
	}

	static void tap(MainActivity a, String text) {
		row(a, text).getChildAt(0).performClick();
	}

	/**
	 * The second child of a row is its favourite CheckBox.
	 */
	static CheckBox box(MainActivity a, String text) {
		return (CheckBox)row(a, text).getChildAt(1);
	}

	/**
	 * Reads a.player at call time, so after a recreate it still returns the old activity's player.
	 */
	static ShadowMediaPlayer player(MainActivity a) {
		return shadowOf(a.player);
	}

	/**
	 * Expects the activity to be at its top level, where back opens the exit dialog instead of
	 * moving up a list.
	 */
	static AlertDialog exitQuestion(MainActivity a) {
		a.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	@Test
	public void launchShowsGenreGroupsWithStationCountsAndDefaults() {
		MainActivity a = start();
		assertEquals(Arrays.asList("Ambient   (2)", "Eclectic   (2)", "Jazz   (1)"), rows(a));
		// Nothing has been chosen yet, so neither START nor STOP can be pressed.
		assertFalse(a.bPlay.isEnabled());
		assertFalse(a.bStop.isEnabled());
		// no saved settings: English, volume and pan in the middle
		assertEquals("GENRE", a.bGenre.getText().toString());
		assertEquals("RU", a.bLang.getText().toString());
		assertEquals(50, a.sbVolume.getProgress());
		assertEquals(50, a.sbPan.getProgress());
		// With both bars at 50, the expected left volume is 0.5 × 0.5 = 0.25.
		assertEquals(0.25f, player(a).getLeftVolume(), 1e-6);
	}

	@Test
	public void genreAndRegionButtonsSwitchCatalogue() {
		MainActivity a = start();
		a.bRegion.performClick();
		assertEquals(Arrays.asList("USA   (2)", "France   (2)"), rows(a));
		tap(a, "USA");
		// Inside a group, a station with its own channels carries a count, while a single stream
		// does not.
		assertEquals(Arrays.asList("Groove Salad", "Radio Paradise   (2)"), rows(a));
		a.bGenre.performClick();
		assertEquals(Arrays.asList("Ambient   (2)", "Eclectic   (2)", "Jazz   (1)"), rows(a));
	}

	@Test
	public void openGroupListsItsStations() {
		MainActivity a = start();
		tap(a, "Eclectic");
		assertEquals(Arrays.asList("Radio Paradise   (3)", "FIP"), rows(a));
		// Only rows that play a stream can be favourites; a station that opens channels hides its
		// box.
		assertEquals(View.INVISIBLE, box(a, "Radio Paradise").getVisibility());
		assertEquals(View.VISIBLE, box(a, "FIP").getVisibility());
	}

	@Test
	public void stationWithoutUrlOpensItsChannels() {
		MainActivity a = start();
		tap(a, "Eclectic");
		tap(a, "Radio Paradise");
		assertEquals(Arrays.asList("Radio Paradise Main", "Radio Paradise Mellow", "Radio Paradise Rock"), rows(a));
		// Opening the channel list does not touch the player.
		assertEquals(State.IDLE, player(a).getState());
	}

	@Test
	public void tappingStationOrChannelPlaysIt() {
		ActivityController<MainActivity> screen = launch();
		MainActivity a = screen.get();
		tap(a, "Ambient");
		tap(a, "Groove Salad");
		assertEquals(DataSource.toDataSource(GROOVE_SALAD), player(a).getDataSource());
		// Before idle the prepare has not completed, so the progress indicator is still showing.
		assertEquals(View.VISIBLE, a.progress.getVisibility());
		idle();
		assertEquals(State.STARTED, player(a).getState());
		assertTrue(a.bStop.isEnabled());
		assertFalse(a.bPlay.isEnabled());
		assertEquals(View.INVISIBLE, a.progress.getVisibility());
		// The row of the playing station is set in bold, and the others in the default face.
		assertSame(Typeface.DEFAULT_BOLD, ((Button)row(a, "Groove Salad").getChildAt(0)).getTypeface());
		assertSame(Typeface.DEFAULT, ((Button)row(a, "Drone Zone").getChildAt(0)).getTypeface());

		a.bGenre.performClick();
		tap(a, "Eclectic");
		tap(a, "Radio Paradise");
		tap(a, "Radio Paradise Mellow");
		idle();
		assertEquals(DataSource.toDataSource(PARADISE_MELLOW), player(a).getDataSource());
		assertEquals(State.STARTED, player(a).getState());

		// a rotation recreates the activity, which starts its own player: the old one is released
		screen.recreate();
		assertEquals(State.END, player(a).getState());
	}

	@Test
	public void stopThenPlayRestartsSameStream() {
		MainActivity a = start();
		tap(a, "Ambient");
		tap(a, "Groove Salad");
		idle();
		a.bStop.performClick();
		// Stop keeps the chosen stream, which Play is expected to restart, as the data-source
		// check below confirms.
		assertEquals(State.STOPPED, player(a).getState());
		assertTrue(a.bPlay.isEnabled());
		assertFalse(a.bStop.isEnabled());
		a.bPlay.performClick();
		// Play is disabled as soon as it is pressed, while the prepare is still pending.
		assertFalse(a.bPlay.isEnabled());
		idle();
		assertEquals(State.STARTED, player(a).getState());
		assertEquals(DataSource.toDataSource(GROOVE_SALAD), player(a).getDataSource());
		assertTrue(a.bStop.isEnabled());
	}

	@Test
	public void volumeAndPanSplitBetweenChannels() {
		MainActivity a = start();
		a.sbVolume.setProgress(80);
		a.sbPan.setProgress(25);
		// The expected values equal volume/100 × (100 − pan)/100 on the left and volume/100 ×
		// pan/100 on the right: 0.8 × 0.75 = 0.6 and 0.8 × 0.25 = 0.2.
		assertEquals(0.6f, player(a).getLeftVolume(), 1e-6);
		assertEquals(0.2f, player(a).getRightVolume(), 1e-6);
	}

	@Test
	public void favouritesAreAddedListedPlayedAndRemoved() {
		MainActivity a = start();
		tap(a, "Ambient");
		box(a, "Groove Salad").performClick();
		box(a, "Drone Zone").performClick();
		a.bGenre.performClick();
		tap(a, "Eclectic");
		tap(a, "Radio Paradise");
		box(a, "Radio Paradise Rock").performClick();
		// Two backs climb from the channel list to the Eclectic stations, then to the genre
		// groups.
		a.onBackPressed();
		a.onBackPressed();
		tap(a, "Eclectic");
		tap(a, "Radio Paradise");
		// A ticked box survives leaving the list and building it again.
		assertTrue(box(a, "Radio Paradise Rock").isChecked());

		a.bFav.performClick();
		// Favourites are listed in the order they were ticked, across groups and channel lists.
		assertEquals(Arrays.asList("Groove Salad", "Drone Zone", "Radio Paradise Rock"), rows(a));
		tap(a, "Radio Paradise Rock");
		idle();
		assertEquals(DataSource.toDataSource(PARADISE_ROCK), player(a).getDataSource());
		assertEquals(State.STARTED, player(a).getState());

		box(a, "Groove Salad").performClick();
		// Unticking inside the favourites list removes the row at once and removes it from masFav,
		// whose entries keep the station name under the "station" key.
		assertEquals(Arrays.asList("Drone Zone", "Radio Paradise Rock"), rows(a));
		assertEquals(Arrays.asList("Drone Zone", "Radio Paradise Rock"),
				Arrays.asList(a.masFav.get(0).get("station"), a.masFav.get(1).get("station")));

		a.bGenre.performClick();
		tap(a, "Ambient");
		// The removal also shows when the station's own group is opened again.
		assertFalse(box(a, "Groove Salad").isChecked());
		box(a, "Drone Zone").performClick();
		a.bFav.performClick();
		assertEquals(Arrays.asList("Radio Paradise Rock"), rows(a));
	}

	@Test
	public void languageButtonSwitchesLabelsAndTitles() {
		MainActivity a = start();
		a.bLang.performClick();
		assertEquals(Arrays.asList("EN", "ЖАНР", "РЕГИОН", "СТАРТ", "СТОП"), Arrays.asList(
				a.bLang.getText().toString(), a.bGenre.getText().toString(), a.bRegion.getText().toString(),
				a.bPlay.getText().toString(), a.bStop.getText().toString()));
		assertEquals(Arrays.asList("Эмбиент   (2)", "Эклектика   (2)", "Джаз   (1)"), rows(a));
		tap(a, "Эклектика");
		assertEquals(Arrays.asList("Радио Парадайз   (3)", "ФИП"), rows(a));
		a.bLang.performClick();
		assertEquals("RU", a.bLang.getText().toString());
		assertEquals("GENRE", a.bGenre.getText().toString());
		assertEquals(Arrays.asList("Radio Paradise   (3)", "FIP"), rows(a));
	}

	@Test
	public void backGoesUpOneLevelThenAsksToExit() {
		MainActivity a = start();
		tap(a, "Eclectic");
		tap(a, "Radio Paradise");
		a.bFav.performClick();
		// Back from favourites returns to the list they were opened from, here the three channels.
		a.onBackPressed();
		assertEquals(3, rows(a).size());
		a.onBackPressed();
		assertEquals(Arrays.asList("Radio Paradise   (3)", "FIP"), rows(a));
		a.bFav.performClick();
		a.onBackPressed();
		assertEquals(Arrays.asList("Radio Paradise   (3)", "FIP"), rows(a));
		a.onBackPressed();
		// The three rows now are the genre groups.
		assertEquals(3, rows(a).size());

		// the favourites opened from the region list go back to the region groups
		a.bRegion.performClick();
		a.bFav.performClick();
		a.onBackPressed();
		// Favourites opened at the region level go back to the region groups, not the genre
		// groups.
		assertEquals(Arrays.asList("USA   (2)", "France   (2)"), rows(a));

		exitQuestion(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button keeps the activity open.
		assertFalse(a.isFinishing());
		tap(a, "USA");
		tap(a, "Groove Salad");
		idle();
		// This back only climbs from the USA stations to the region groups; the next back, inside
		// exitQuestion, asks to exit.
		a.onBackPressed();
		exitQuestion(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		// Confirming the exit ends the player as well.
		assertEquals(State.END, player(a).getState());
	}

	@Test
	public void settingsSavedOnExitAreReadBackAtNextLaunch() {
		MainActivity a = start();
		a.sbVolume.setProgress(80);
		a.sbPan.setProgress(25);
		a.bLang.performClick();
		tap(a, "Эмбиент");
		// Station names follow the language, so after switching they are found by their Russian
		// labels.
		box(a, "Грув Салат").performClick();
		a.onBackPressed();
		exitQuestion(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// A fresh activity in the same test reads what the first one stored on exit.
		ActivityController<MainActivity> screen = launch();
		MainActivity b = screen.get();
		assertEquals(80, b.sbVolume.getProgress());
		assertEquals(25, b.sbPan.getProgress());
		// 0.8 × 0.75 = 0.6, so the restored bars also reach the player.
		assertEquals(0.6f, player(b).getLeftVolume(), 1e-6);
		// The language is restored too: labels are Russian, and the language button offers EN.
		assertEquals("ЖАНР", b.bGenre.getText().toString());
		assertEquals("EN", b.bLang.getText().toString());
		tap(b, "Эмбиент");
		assertTrue(box(b, "Грув Салат").isChecked());
		assertFalse(box(b, "Дрон Зона").isChecked());

		// leaving with Home saves too, so nothing is lost when the process is killed later
		b.sbVolume.setProgress(30);
		box(b, "Дрон Зона").performClick();
		// Pausing and stopping without finishing stores the changes, which c below reads back.
		screen.pause().stop();
		MainActivity c = start();
		assertEquals(30, c.sbVolume.getProgress());
		tap(c, "Эмбиент");
		assertTrue(box(c, "Дрон Зона").isChecked());
	}
}
