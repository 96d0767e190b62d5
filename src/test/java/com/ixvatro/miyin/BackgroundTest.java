/*
 * Tests the card background and chat background screens, and holds helpers the other tests reuse.
 * open, back and until keep AppRun.current in step with the screen being driven. pick answers a
 * gallery request with a picture written to a temporary PNG file. mobileData replaces the
 * connectivity state so that the catalog download takes its mobile-data path. The test follows the
 * settings page to the card screen and its background catalog, then a chat to its background
 * screen.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixvatro.Session;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.CardBgActivity;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.ImageSourceActivity;
import com.ixvatro.miyin.ui.PreferenceSettingAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.server.StandInServer;

/** Card background from the server's catalog (download on mobile data, then pick) and a chat background from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** Opens an activity as the current screen. */
	static <T extends Activity> T open(Class<T> cls) {
		// setup runs create, start and resume. Setting current makes later AppRun.run calls follow
		// intents started from this activity.
		T a = Robolectric.buildActivity(cls).setup().get();
		AppRun.current = a;
		return a;
	}

	/** Lets the app run until a condition holds (10 s at most). */
	static void until(BooleanSupplier done) {
		// The condition is checked before each 100 ms run. After 10 s of wall time the loop ends
		// quietly, and the assertions that follow report the failure.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) AppRun.run(100);
	}

	/** Leaves a screen: its result goes back to the screen that started it. */
	static Activity back(Activity parent, Activity child) {
		child.finish();
		// The result is delivered by hand: the child's own intent serves as the request, and the
		// parent's onActivityResult gets the child's result code and data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return AppRun.current = parent;
	}

	/** Answers the gallery request that a screen just made with a one-colour picture. */
	static void pick(Activity a, int w, int h, int rgb) throws Exception {
		Intent req = shadowOf(a).getNextStartedActivity();
		// Fails unless the screen's last started activity was a content request.
		assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
		File f = File.createTempFile("pick", ".png");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Fills every pixel with the one colour before the picture is written out as PNG.
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
		ImageIO.write(img, "png", f);
		// Returns the file's URI as the picked item with RESULT_OK, as a gallery would.
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Mobile data only, as a device reports it (Robolectric's own network infos have no type name). */
	static void mobileData() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			// Wi-Fi is set disconnected and mobile connected. Each entry gets its type name by
			// reflection, because the shadow's infos lack one.
			boolean up = type == ConnectivityManager.TYPE_MOBILE;
			NetworkInfo n = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			ReflectionHelpers.setField(n, "mTypeName", up ? "MOBILE" : "WIFI");
			shadowOf(cm).setNetworkInfo(type, n);
		}
	}

	static void click(GridView grid, int position) {
		// Builds the row view for the position from the adapter, then passes the position as the
		// item id too.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void downloadsAndPicksCardBackgroundAndChatBackground() throws Exception {
		RegisterTest.register("5550002001", "Ann");
		PreferenceSettingAct prefs = open(PreferenceSettingAct.class);
		prefs.findViewById(R.id.user_profile_setting).performClick();
		Activity card = AppRun.run(500);
		assertEquals(ContactContentActivity.class, card.getClass());
		card.findViewById(R.id.change_card_bg_button).performClick();
		Activity bg = AppRun.run(300);
		assertEquals(CardBgActivity.class, bg.getClass());

		// the catalog: the default and the server's three
		GridView grid = bg.findViewById(R.id.card_bg_gridView);
		// Waits until the server's entries have joined the default one.
		until(() -> grid.getAdapter().getCount() > 1);
		assertEquals(4, grid.getAdapter().getCount());
		// The entry's id is kept to compare with the preference after it is picked.
		int id = (Integer) grid.getAdapter().getItem(2);
		mobileData();
		// on mobile data the download asks first; then the entry is downloaded and can be picked
		click(grid, 2);
		// Confirms the download prompt that mobile data brings up.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The state layout on the entry's row disappears once the download has finished.
		until(() -> grid.getAdapter().getView(2, null, grid).findViewById(R.id.theme_state_info_layout).getVisibility() == View.GONE);
		assertEquals(View.GONE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.theme_state_info_layout).getVisibility());
		// A second click on the downloaded entry picks it, which stores its id as the card
		// background.
		click(grid, 2);
		assertEquals(id, MiyinPreference.getCardBgId());
		back(card, bg);
		// After returning, the card screen shows the picked background. Its bitmap is 480 pixels
		// wide.
		BitmapDrawable shown = (BitmapDrawable) card.findViewById(R.id.business_card_bg).getBackground();
		assertEquals(480, shown.getBitmap().getWidth());

		// a chat with another number, its menu's background screen, a picture from the gallery
		int sid = Session.getInstance(null).getSessionIdByAccount("08525550002002");
		DetailListAct.startMe(prefs, sid);
		Activity chat = AppRun.run(1000);
		assertEquals(DetailListAct.class, chat.getClass());
		// This menu item opens the background screen, as the assertion on the next screen's class
		// shows.
		shadowOf(chat).clickMenuItem(103);
		Activity images = AppRun.run(1000);
		assertEquals(ImageSourceActivity.class, images.getClass());
		GridView chatGrid = images.findViewById(R.id.theme_gridView);
		// Waits until the catalog has loaded beyond the default entry, as with the card screen.
		until(() -> chatGrid.getAdapter().getCount() > 1);
		assertEquals(4, chatGrid.getAdapter().getCount());
		images.findViewById(R.id.album_selector_button).performClick();
		pick(images, 300, 500, 0x80c0a0);
		// A gallery picture stores 0 as the chat background id rather than a catalog entry's id.
		assertEquals(0, MiyinPreference.getCurrentChatBgId());
		back(chat, images);
		// The chat's root content view carries the picked picture as its background.
		View content = ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getBackground() instanceof BitmapDrawable);
	}
}
