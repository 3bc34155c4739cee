/*
 * Lets the user pick a contact and send a gift link to one of their numbers by SMS. onCreateView
 * embeds a ContactsListFragment as a child and routes search text to it; onResume reloads that
 * child and attaches itemClickListener to its list view. A tap sends straight away for a contact
 * with one number, or opens a dialog to pick among several. Both paths end in sendGiftSms, which
 * encrypts the user's display name with the chosen E.164 number and opens the SMS app with the
 * link.
 */
package com.zalrebex.runo.screens.settings.free.minutes;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;

import com.zalrebex.runo.R;
import com.zalrebex.runo.adapter.ContactNumbersAdapter;
import com.zalrebex.runo.extended.EditTextBack;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.contacts.ContactsListFragment;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.runo.utils.InviteLinkEncoder;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class SendGiftFragment extends ScreenFragment {
    private static final String TAG = SendGiftFragment.class.getCanonicalName();
    /**
     * Holds the latest search result, which is replaced on every text change and handed to the
     * child list.
     */
    private List<ZangiContact> contacts;
    /**
     * Static, so all instances share one reference; each onCreateView overwrites it, and the
     * watcher and the clear button read it from here.
     */
    private static EditTextBack searchEditText;
    private RelativeLayout contactListHolder;
    private ContactsListFragment contactsFragment;
    private RelativeLayout deleteSearchKeyLayout;

    public SendGiftFragment() {
        setScreenName(TAG);
        setScreenCategory(FragmentCategory.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_gift_fragment, container, false);
        contactListHolder = (RelativeLayout) view.findViewById(R.id.contact_list_holder);
        searchEditText = (EditTextBack) view.findViewById(R.id.contacts_search_et);
        searchEditText.addTextChangedListener(searchWatcher);
        deleteSearchKeyLayout = (RelativeLayout) view.findViewById(R.id.delete_search_key_layout);
        deleteSearchKeyLayout.setOnClickListener(clearSearchListener);
        contacts = new ArrayList<ZangiContact>();
        contactsFragment = new ContactsListFragment();
        // commitAllowingStateLoss does not throw if the activity state is already saved. The
        // commit runs later, so the child's list view may not exist yet when this method returns.
        getChildFragmentManager().beginTransaction().replace(contactListHolder.getId(), contactsFragment).commitAllowingStateLoss();
       return view;
    }

    /**
     * number is the recipient address as stored; e164Number goes into the link.
     */
    protected void sendGiftSms(String number,String e164Number) {
        // A number with no E.164 form can't go in the link, as on the invite screen.
        if (e164Number == null) {
            showInfo(R.string.invalid_number);
            return;
        }
        String displayName = ContactNameFormatter.getUserDisplayName();
        // The plaintext is the display name, a comma and the E.164 number, encrypted with the gift
        // key. The encoder keeps its key and result statically, so setKey, encrypt and
        // getEncryptedText must stay in this order.
        displayName = displayName + "," + e164Number;
        InviteLinkEncoder.setKey("GIFT_LINK_KEY_16");
        InviteLinkEncoder.encrypt(displayName);
        String user = InviteLinkEncoder.getEncryptedText();
        // make the Base64 token URL-safe
        user = user.replace("+", "-");
        user = user.replace("/", "_");
        // Unlike the invite message, the body is only the link: the application_link resource,
        // then /i/, then the URL-safe token.
        String smsBody = getActivity().getString(R.string.application_link) + "/i/" + user;
        Logger.debug("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + user);
        Intent sendIntent = null;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", number);
        }
        // sms_body is set once for both intent kinds; on the newer path the recipient comes from
        // the smsto: URI, and on the older path from the address extra.
        sendIntent.putExtra("sms_body", smsBody);
        try {
            // If no SMS handler is found, the failure is only logged.
            startActivity(sendIntent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The child's contacts are reloaded on every resume. The click listener is attached here
        // rather than in onCreateView because the child's list view exists only once its view is
        // created; while getListView returns null, no listener is set.
        contactsFragment.reloadContacts();
        if (contactsFragment.getListView() != null) contactsFragment.getListView().invalidate();
        if (contactsFragment.getListView() != null) contactsFragment.getListView().setOnItemClickListener(itemClickListener);

    }


    private TextWatcher searchWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String searchContactString = searchEditText.getText().toString();
            // Each change runs a synchronous search on the UI thread and pushes the result, with
            // the query, to the child; a null result keeps the previous results shown.
            contacts = getContactService().searchContacts(searchContactString, 2, false);
            if (contacts == null) {
                return;
            }
            if (searchContactString != null) {
                contactsFragment.setSearchResults(contacts, searchContactString);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private OnClickListener clearSearchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing fires the watcher with an empty query, which is passed to the search like
            // any other text; focus then returns to the box.
            searchEditText.setText("");
            focusInput(searchEditText);
        }
    };
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the child's adapter, so this listener depends on that adapter
            // holding ZangiContact items.
            final ZangiContact contact = (ZangiContact) contactsFragment.contactsAdapter.getItem(position);
            final List numbers = contact.getNumbers();
            if (numbers.size() > 1) {
                AlertDialog.Builder dialogBuilder = DialogUtils.createBuilder(getActivity());
                dialogBuilder.setTitle(R.string.send_message);
                // The dialog's which index is used directly in numbers, so ContactNumbersAdapter
                // in ALL mode must list the numbers in the same order as getNumbers().
                dialogBuilder.setAdapter(new ContactNumbersAdapter(getActivity(), contact, ContactNumbersAdapter.DisplayMode.ALL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendGiftSms(((ZangiNumber) numbers.get(which)).getNumber(),((ZangiNumber) numbers.get(which)).getE164Number());
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            } else {
                sendGiftSms(((ZangiNumber) numbers.get(0)).getNumber(),((ZangiNumber) numbers.get(0)).getE164Number());
            }
        }
    };


}
