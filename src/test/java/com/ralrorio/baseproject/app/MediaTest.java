/*
 * Checks the media, image and date functions on files under localPath: play starts a looping
 * player that stop releases, resize writes a smaller JPEG back in place by width, max_width and
 * quality, and calendar stores the picked date and lets the sequence go on whether confirmed or
 * cancelled.
 */
package com.ralrorio.baseproject.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import com.applibres.esboco.de.pregacao.CustomApplication;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class MediaTest extends PageRunner {

    @Test
    public void playLoopsTheFileAndStopReleasesIt() {
        String path = new File(CustomApplication.instance.localPath, "song.mp3").getPath();
        // Registers the path as a 1000 ms clip with no preparation delay, so the asynchronous
        // prepare completes and playback can be checked after run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaPlayer[] created = new MediaPlayer[1];
        // The create listener catches the player that playAudio builds, since CustomMediaPlayer
        // keeps its players private.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                created[0] = player;
            }
        });
        run("[{'function': 'play', 'what': '" + path + "', 'loop': true}]");
        assertTrue(created[0].isPlaying());
        assertTrue(created[0].isLooping());
        run("[{'function': 'stop', 'what': '" + path + "'}]");
        // END is the state after release, so stop did more than halt playback.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(created[0])).getState());
    }

    private File photo() throws Exception {
        File file = new File(CustomApplication.instance.localPath, "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        // A 400x200 image, 2:1, so each resize keeps the height at half the width.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private String size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header bounds, giving the size without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    @Test
    public void resizeScalesToTheWidth() throws Exception {
        File file = photo();
        // The width comes from the property $w: 100 wide gives 200*100/400 = 50 high; quality is
        // given as the text "80%".
        run("[{'function': 'set', 'what': '$w', 'value': 100}, {'function': 'resize', 'what': 'photo.jpg', 'width': '$w', 'quality': '80%'}]");
        assertEquals("100x50", size(file));
    }

    @Test
    public void resizeShrinksOnlyWhatIsWiderThanMaxWidth() throws Exception {
        File file = photo();
        // A max_width of 500 exceeds 400, so the width stays; 300 is narrower, giving 300 by
        // 200*300/400 = 150.
        run("[{'function': 'resize', 'what': 'photo.jpg', 'max_width': 500}]");
        assertEquals("400x200", size(file));
        run("[{'function': 'resize', 'what': 'photo.jpg', 'max_width': 300}]");
        assertEquals("300x150", size(file));
    }

    @Test
    public void resizeWithoutAWidthLeavesTheFileAndGoesOn() throws Exception {
        File file = photo();
        byte[] before = Files.readAllBytes(file.toPath());
        // With neither width nor max_width the file's bytes stay the same, even with a quality
        // given, and the next function still runs.
        run("[{'function': 'resize', 'what': 'photo.jpg', 'quality': 10}, {'function': 'increase', 'what': '$next'}]");
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertEquals(1, property("next"));
    }

    @Test
    public void calendarSetsThePickedDateAndGoesOnWhenClosed() {
        String calendar = "[{'function': 'calendar', 'what': '$day'}, {'function': 'increase', 'what': '$next'}]";
        run(calendar);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 2 is stored as month 03.
        dialog.updateDate(2026, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026-03-05", property("day"));
        assertEquals(1, property("next"));

        // A cancelled picker leaves day unchanged but still runs the next function, so next
        // reaches 2.
        run(calendar);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).cancel();
        idle();
        assertEquals("2026-03-05", property("day"));
        assertEquals(2, property("next"));
    }
}
