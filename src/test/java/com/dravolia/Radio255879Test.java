/*
 * Launches Radio255879 as the launcher does and checks that the info dialog for its second entry
 * shows the tags of that file. The tags are registered with ShadowMediaMetadataRetriever under the
 * data source built from the entry's address, so a retriever opened on that address returns them.
 * The runner then pumps posted work until the lookup's progress dialog gives way to the info
 * dialog.
 */
package com.dravolia;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio255879's own way: the info dialog of its recorded show shows the file's tags. */
@RunWith(RobolectricTestRunner.class)
public class Radio255879Test {

    @Test
    public void trackInfoOfTheRecordedShowShowsItsTags() throws Exception {
        StationRunner runner = new StationRunner("Radio255879");
        try {
            Radio255879 screen = runner.launch("Radio255879");
            // Entry 1 of the station's track files; the DataSource must equal the one the screen
            // sets on its retriever, or the tags are not found.
            DataSource show = DataSource.toDataSource(screen.getResources().getStringArray(R.array.Radio255879_track_files)[1]);
            ShadowMediaMetadataRetriever.addMetadata(show, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Show");
            ShadowMediaMetadataRetriever.addMetadata(show, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
            ShadowMediaMetadataRetriever.addMetadata(show, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
            ShadowMediaMetadataRetriever.addMetadata(show, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            // Builds the context menu for row 1 directly, and the track info entry is expected to
            // come first.
            screen.onCreateItemContextMenu(menu, 1);
            assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
            screen.onContextItemSelected(menu.getItem(0));
            // A ProgressDialog shows while the lookup runs, so the first showing dialog of another
            // kind is the finished info dialog.
            runner.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Morning Show", text(info, R.id.title_text));
            assertEquals("The Host", text(info, R.id.artist_text));
            assertEquals("Shows", text(info, R.id.album_text));
            assertEquals("2024", text(info, R.id.year_text));
        } finally {
            runner.stop();
        }
    }

    /**
     * Reads a TextView's text by id inside the dialog; the cast fails if the view is of another
     * type.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
