/*
 * Shows one row per phone number of the device contacts, filters them from a search box and, on a
 * tap, opens the SMS app with an invite message carrying an encrypted link. onCreateView starts
 * loadAllContacts and hooks the search watcher, which calls searchContacts for non-empty text and
 * loadAllContacts for empty text. Both paths run an AsyncTask whose onPostExecute rebuilds
 * inviteContacts and sets a new adapter over it on the UI thread, so the list the click handler
 * indexes matches what is shown. onPause cancels running tasks and onResume restarts the ones it
 * cancelled.
 */
package com.zalrebex.runo.screens.settings.free.minutes;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.adapter.InviteContactListAdapter;
import com.zalrebex.runo.model.InviteContact;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.utils.InviteLinkEncoder;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsFragment extends ScreenFragment {
    private final String TAG = InviteContactsFragment.class.getCanonicalName();
    private ListView listView;
    /**
     * Holds one entry per phone number, not per contact, so a contact with two numbers fills two
     * rows; a list position indexes straight into it.
     */
    private List<InviteContact> inviteContacts;
    private InviteContactListAdapter adapter;
    AsyncTask<Void, Void, List<ZangiContact>> searchTask;
    private AsyncTask<Void, Void, List<ZangiContact>> loadAllTask;
    private EditText searchEditText;
    private FrameLayout progressLayout;
    private ImageView deleteSearchKey;
    /**
     * Substituted into the invite SMS template with String.format; the placeholder in that string
     * resource decides how 1.5 is printed.
     */
    double giftMinutes = 1.5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_invite_contact_list, container, false);
        progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
        listView = (ListView) view.findViewById(R.id.listview);
        searchEditText = (EditText) view.findViewById(R.id.contacts_search_et);
        deleteSearchKey = (ImageView) view.findViewById(R.id.delete_search_key);
        searchEditText.addTextChangedListener(searchWatcher);
        // Runs after progressLayout is bound, since loadAllContacts shows that overlay
        // immediately; listView is also bound by now for the task's result.
        loadAllContacts();

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null E.164 form means formatToE164 could not normalise the stored number, so
                // no invite is sent and the invalid-number message is shown instead.
                if (inviteContacts.get(position).getE164Number() != null) {
                    sendInviteSms(inviteContacts.get(position).getNumber(), inviteContacts.get(position).getE164Number());
                } else {
                    showInfo(R.string.invalid_number);
                }
            }
        });

        deleteSearchKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the search watcher with an empty string, which reloads
                // the full list.
                searchEditText.setText("");
            }
        });

        return view;
    }

    /**
     * address is the number as stored and is used as the SMS recipient; number is its E.164 form,
     * which goes into the link. The plaintext is the user's display name, a comma, then that E.164
     * number, and the resulting token is appended to the message after the formatted gift text.
     */
    protected void sendInviteSms(String address,String number) {
        String displayName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        displayName = displayName + "," + number;
        // The encoder is used through static calls that keep the key and the last result, so
        // setKey, encrypt and getEncryptedText must run in this order with no other use of the
        // encoder in between; the gift screen sets a different key on the same encoder.
        InviteLinkEncoder.setKey("INVITE_LINK_KEY1");
        InviteLinkEncoder.encrypt(displayName);
        String user = InviteLinkEncoder.getEncryptedText();
        // make the Base64 token URL-safe
        user = user.replace("+", "-");
        // Only these two characters change, so a token like ab+c/d== becomes ab-c_d==, with any =
        // padding kept.
        user = user.replace("/", "_");
        String smsBody = String.format(getResources().getString(R.string.send_gift_byinvite_sms_text), giftMinutes) + " " + "http://invite.example/wi/" + user;
        Logger.debug(TAG, "ENCRIPT STRING  === " + user);
        Intent sendIntent = null;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            // Uri.encode escapes characters such as + and spaces in the stored number, so they
            // survive inside the smsto: URI.
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(address)));
            sendIntent.putExtra("sms_body", smsBody);
            if (defaultSmsPackageName != null) {
                // When a default SMS app is reported, setPackage limits the intent to that
                // package, so the system resolves straight to it.
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", address);
            sendIntent.putExtra("sms_body", smsBody);
        }
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            // If no activity handles the intent, the failure is only logged and the tap has no
            // visible effect.
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String searchContactString = searchEditText.getText().toString();
            if (searchContactString.length() != 0) {
                searchContacts(searchContactString);
            } else {
                loadAllContacts();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private void searchContacts(final String query) {
        // A still-running earlier search is cancelled so its result can't overwrite the newer one.
        // cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask never gets
        // onPostExecute, and the isCancelled checks stop it early.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(false);
        }
        searchTask = new AsyncTask<Void, Void, List<ZangiContact>>() {
            @Override
            protected List<ZangiContact> doInBackground(Void... params) {
                if (isCancelled())
                    return null;
                return getContactService().searchContacts(query, 0, false);
            }

            @Override
            protected void onPostExecute(List<ZangiContact> result) {
                super.onPostExecute(result);
                // A null result comes from a task that was cancelled before its query ran.
                if (isCancelled() || result == null)
                    return;
                inviteContacts = new ArrayList<InviteContact>();
                String zipcode = getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                for (int i = 0; i < result.size(); i++) {
                    // The numbers come from the contact fetched again by its ext id, not from the
                    // search result itself.
                    List<ZangiNumber> numbers = getContactService().getContactByExtId(result.get(i).getExtId()).getNumbers();
                    InviteContact contact = null;
                    for (int j = 0; j < numbers.size(); j++) {
                        contact = new InviteContact();
                        contact.setName(result.get(i).getName());
                        contact.setNumber(numbers.get(j).getNumber());
                        // The stored zip code is passed as the region for E.164 formatting; a null
                        // result here makes the row show the invalid-number message when tapped.
                        contact.setE164Number(ContactNameFormatter.formatToE164(numbers.get(j).getNumber(), zipcode, true));
                        inviteContacts.add(contact);
                    }
                }
                // A new adapter over the new list, rather than an update of the old one, keeps the
                // adapter and inviteContacts in step.
                adapter = new InviteContactListAdapter(getActivity(), inviteContacts);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        };
        searchTask.execute();
    }

    private void loadAllContacts() {
        if (loadAllTask != null && loadAllTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadAllTask.cancel(false);
        }
        // The overlay is hidden only in onPostExecute, so a run cancelled before finishing leaves
        // it up until the rerun started by onResume completes.
        progressLayout.setVisibility(View.VISIBLE);
        loadAllTask = new AsyncTask<Void, Void, List<ZangiContact>>() {
            @Override
            protected List<ZangiContact> doInBackground(Void... params) {
                if (isCancelled())
                    return null;
                return RunoEngine.getInstance().getContactService().getAllContacts();
            }

            @Override
            protected void onPostExecute(List<ZangiContact> result) {
                super.onPostExecute(result);
                if (isCancelled())
                    return;
                progressLayout.setVisibility(View.GONE);
                if (result == null) {
                    return;
                }
                inviteContacts = new ArrayList<InviteContact>();
                String zipcode = getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                for (int i = 0; i < result.size(); i++) {
                    InviteContact contact = null;
                    for (int j = 0; j < result.get(i).getNumbers().size(); j++) {
                        contact = new InviteContact();
                        contact.setName(result.get(i).getName());
                        contact.setNumber(result.get(i).getNumbers().get(j).getNumber());
                        contact.setE164Number(ContactNameFormatter.formatToE164(result.get(i).getNumbers().get(j).getNumber(), zipcode, true));
                        inviteContacts.add(contact);
                    }
                }
                adapter = new InviteContactListAdapter(getActivity(), inviteContacts);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        };
        loadAllTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tasks still running when the screen pauses are cancelled, so their results are never
        // applied to the list; onResume runs them again.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(false);
        }
        if (loadAllTask != null && loadAllTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadAllTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only tasks that onPause cancelled are rerun; the search is redone with the box's current
        // text.
        if (loadAllTask != null && loadAllTask.isCancelled()) {
            loadAllContacts();
        }
        if (searchTask != null && searchTask.isCancelled()) {
            searchContacts(searchEditText.getText().toString());
        }
    }

}
