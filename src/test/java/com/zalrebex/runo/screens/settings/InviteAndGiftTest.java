/*
 * Covers the invite screen and the gift screen, both reached from the More list, in one test.
 * Contact loading is interrupted by pausing the invite screen while its AsyncTasks are held, and
 * the test then checks that the list still loads after resume. Search filters the list; a picked
 * contact gets an SMS intent whose body ends with an encrypted token, and a contact whose number
 * the app rejects gets a dialog and no SMS. On the gift screen, a contact with two numbers is
 * picked, the chosen number gets the gift SMS, and decrypt checks both tokens.
 */
package com.zalrebex.runo.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrebex.runo.AddressBook;
import com.zalrebex.runo.R;
import com.zalrebex.runo.SignedInScenario;
import com.zalrebex.runo.screens.BaseFragmentActivity;
import com.zalrebex.runo.screens.contacts.ContactsListFragment;
import com.zalrebex.runo.screens.settings.free.minutes.SendGiftFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class InviteAndGiftTest extends SignedInScenario {

    {
        // Three contacts: one ordinary, one with two numbers for the gift picker's second step,
        // and one whose number the app rejects as invalid.
        AddressBook.add(1, "Ann Lee", "(555) 123-4567");
        AddressBook.add(2, "Bob Stone", "+44 20 7123 4567", "+44 20 7123 4568");
        AddressBook.add(3, "Cy Short", "12");
    }

    /** What the link's back end does with a token: URL-safe Base64, then AES with the link key. */
    private static String decrypt(String token, String key) throws Exception {
        // Turns the URL-safe alphabet back into standard Base64 by swapping '-' and '_' for '+'
        // and '/', decodes it, then decrypts with AES/ECB/PKCS5Padding using the UTF-8 bytes of
        // the key string, so the key must be 16, 24 or 32 bytes long.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] data = Base64.decode(token.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    @Test
    public void searchedContactsGetAnInviteWithTheirTokenTheGiftGoesToThePickedNumber() throws Exception {
        // the user leaves the screen before its contacts are loaded, then comes back: they load
        List<Runnable> held = new ArrayList<>();
        // Robolectric's paused AsyncTask executor is replaced by a list, so the screen's loading
        // tasks are queued but not run before the pause.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        BaseFragmentActivity invite = openFromMore(driver, 4);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(invite);
        // The override is cleared, and the held tasks are then run on the thread pool while the
        // screen is paused; after the resume, the screen must still show the loaded list.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(invite);
        ListView rows = invite.findViewById(R.id.listview);
        // Four rows come from three contacts with four numbers in all, so the invite list has a
        // row per number, unlike the gift picker's three rows.
        assertTrue(driver.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4, 5000));
        // The progress layout must be gone once loading completes, even though the tasks ran while
        // the screen was paused.
        assertEquals(View.GONE, invite.findViewById(R.id.progress_layout).getVisibility());
        EditText search = invite.findViewById(R.id.contacts_search_et);
        search.setText("ann");
        assertTrue(driver.waitFor(() -> rows.getAdapter().getCount() == 1
                && "Ann Lee".equals(((com.zalrebex.runo.model.InviteContact) rows.getAdapter().getItem(0)).getName()), 5000));
        // The click, processed by driver.follow, produces a SENDTO intent recorded last in
        // driver.outside and addressed to the number exactly as the contact holds it.
        rows.performItemClick(null, 0, 0);
        driver.follow();
        Intent sms = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + Uri.encode("(555) 123-4567"), sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        String link = "http://invite.example/wi/";
        // The body begins with the invite text formatted with 1.5, then a space and the link. The
        // token after the link decrypts to the user's number and the contact's number, joined by a
        // comma, with the contact's number given a plus and country code and stripped of spaces
        // and punctuation.
        assertTrue(body, body.startsWith(String.format(invite.getString(R.string.send_gift_byinvite_sms_text), 1.5) + " " + link));
        assertEquals("15550001001,+15551234567", decrypt(body.substring(body.indexOf(link) + link.length()), "INVITE_LINK_KEY1"));

        search.setText("cy");
        assertTrue(driver.waitFor(() -> rows.getAdapter().getCount() == 1
                && "Cy Short".equals(((com.zalrebex.runo.model.InviteContact) rows.getAdapter().getItem(0)).getName()), 5000));
        // The intent count is saved so that the check after the click proves no SMS was sent for
        // the invalid number.
        int sent = driver.outside.size();
        rows.performItemClick(null, 0, 0);
        driver.follow();
        assertEquals(invite.getString(R.string.invalid_number), dialogText());
        assertEquals(sent, driver.outside.size());
        // Clearing the search brings back all four rows before the screen is closed.
        search.setText("");
        assertTrue(driver.waitFor(() -> rows.getAdapter().getCount() == 4, 5000));
        invite.finish();
        driver.follow();

        // Position 3 opens the free minutes screen; its send-gift button starts another
        // BaseFragmentActivity, and the wait accepts only a top activity other than the minutes
        // screen.
        BaseFragmentActivity minutes = openFromMore(driver, 3);
        minutes.findViewById(R.id.send_gift_btn).performClick();
        assertTrue(driver.waitFor(() -> driver.top() != minutes && driver.top() instanceof BaseFragmentActivity, 5000));
        BaseFragmentActivity gift = (BaseFragmentActivity) driver.top();
        Fragment giftScreen = gift.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(giftScreen instanceof SendGiftFragment);
        // The gift screen's contact picker is its first child fragment and lists one row per
        // contact.
        ContactsListFragment picker = (ContactsListFragment) giftScreen.getChildFragmentManager().getFragments().get(0);
        assertEquals(3, picker.getListView().getCount());
        ((EditText) gift.findViewById(R.id.contacts_search_et)).setText("bob");
        driver.follow();
        assertEquals(1, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 0, 0);
        driver.follow();
        // A picked contact with two numbers gets a dialog listing them; item 1 sends the gift to
        // the second number.
        AlertDialog which = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, which.getListView().getCount());
        which.getListView().performItemClick(null, 1, 1);
        driver.follow();
        sms = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + Uri.encode("+44 20 7123 4568"), sms.getDataString());
        // The gift body starts directly with the application link plus /i/, and its token decrypts
        // under the gift key to the user's number and the picked number.
        String giftLink = gift.getString(R.string.application_link) + "/i/";
        String giftBody = sms.getStringExtra("sms_body");
        assertTrue(giftBody, giftBody.startsWith(giftLink));
        assertEquals("15550001001,+442071234568", decrypt(giftBody.substring(giftLink.length()), "GIFT_LINK_KEY_16"));
    }
}
