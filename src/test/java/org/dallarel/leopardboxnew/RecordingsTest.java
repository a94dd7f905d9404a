/*
 * Tests of the recording screens and the info screen. The delete screen lists front recordings
 * found in the save folder. Its delete button needs a checked row and a confirmation, then removes
 * the recording together with its _R.avi and .jpg files and refreshes the list. A row click starts
 * a player with the file's path. Another test checks that an address changed in setup is used by
 * the next box connection, and the last checks the info text.
 */
package org.dallarel.leopardboxnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordingsTest extends PhoneHost {

	/**
	 * The row is found by file name, so the tests do not depend on list order. Returns -1 if no
	 * row has that name.
	 */
	private static int row(ListView rows, String name) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((FileInfo) rows.getAdapter().getItem(i)).getFileName().equals(name)) return i;
		}
		return -1;
	}

	@Test
	public void downloadedRecordingsAreListedDeletedWithTheirCompanionsAndPlayed() throws Exception {
		// a.avi has a thumbnail (a.jpg) and a rear file (a_R.avi), and b.avi stands alone. c_R.avi
		// is a rear file with no front, and it must not become a row, so the expected count is 2.
		File front = write(storage, "a.avi", new byte[10]), jpg = write(storage, "a.jpg", jpeg(40));
		File rear = write(storage, "a_R.avi", new byte[5]), other = write(storage, "b.avi", new byte[20]);
		write(storage, "c_R.avi", new byte[5]);
		FileDeleteViewActivity screen = Robolectric.buildActivity(FileDeleteViewActivity.class).setup().get();
		ListView rows = screen.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		assertNotNull(((FileInfo) rows.getAdapter().getItem(row(rows, "a.avi"))).getThumbnail());

		// With nothing checked, delete must show a toast instead of a confirmation.
		screen.findViewById(R.id.fileDeleteBtn).performClick();
		assertEquals(app.getString(R.string.AlertSelectFile), ShadowToast.getTextOfLatestToast());

		((CheckBox) rows.getAdapter().getView(row(rows, "a.avi"), null, rows).findViewById(R.id.rowCheckBox)).performClick();
		// The row view for a.avi is built and its check box clicked, so only that recording is
		// checked.
		screen.findViewById(R.id.fileDeleteBtn).performClick();
		assertEquals(app.getString(R.string.AlertDeleteFile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting a.avi must also remove a.jpg and a_R.avi and leave b.avi. The list shrinks to 1
		// and the checked list is emptied.
		assertFalse(front.exists() || jpg.exists() || rear.exists());
		assertTrue(other.exists());
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(0, screen.m_adapter.getCheckedFileList().size());

		// Row 0 is now b.avi. The started player must carry its full path in the "title" extra.
		rows.performItemClick(null, 0, 0);
		assertEquals(other.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("title"));
		screen.findViewById(R.id.fileDeleteCancel).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theAddressSetInSetupIsUsedByTheNextConnection() throws Exception {
		setting("ipAddressPref", "127.0.0.2");
		PreferenceInfo.getIpAddress();
		write(boxFolder, "a.avi", new byte[10]);
		startBox();
		Robolectric.buildActivity(FileViewActivity.class).setup();
		assertEquals("Cannot connect to the box", ShadowToast.getTextOfLatestToast());

		LbPreferenceActivity setup = Robolectric.buildActivity(LbPreferenceActivity.class).setup().get();
		// The address is changed while setup is open. Leaving setup with back is expected to apply
		// it, so the next list connects and shows a.avi.
		setting("ipAddressPref", "127.0.0.1");
		setup.onBackPressed();
		FileViewActivity list = Robolectric.buildActivity(FileViewActivity.class).setup().get();
		assertEquals(1, list.getListView().getAdapter().getCount());
	}

	@Test
	public void infoShowsNameAndVersion() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// The first child of the content view is the text view that carries the name and version.
		TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("LeopardBox\nVersion 1.0", text.getText().toString());
	}
}
