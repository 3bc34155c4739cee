/*
 * Shows a seven-column grid of smiles from SmileProvider and, when one is tapped, inserts it into
 * the message input of the host's chat fragment. The inserted text is the smile's code wrapped in
 * a SmileSpan that draws its image. It goes at the end when there is no cursor and otherwise
 * replaces the selection. The host activity must implement ChatHost.
 */
package com.zalrebex.runo.screens.sms;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrebex.runo.R;
import com.zalrebex.runo.adapter.SmileAdapter;
import com.zalrebex.runo.adapter.SmileAdapter.SmileClickListener;
import com.zalrebex.runo.extended.SmileSpan;
import com.zalrebex.runo.utils.SmileProvider;
import com.zalrebex.runo.screens.ChatHost;
import com.zalrebex.runo.screens.ScreenFragment;

public class SmileGridScreen extends ScreenFragment implements SmileClickListener {

    private final static String TAG = SmileGridScreen.class.getSimpleName();

    private SmileAdapter smileAdapter;

    public SmileGridScreen() {
        super();
        setScreenName(TAG);
        setScreenCategory(FragmentCategory.SMILE_GRID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        smileAdapter = new SmileAdapter(getActivity(), new SmileProvider());

        RecyclerView recyclerView = createRecyclerView();
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));
        smileAdapter.setOnSmileClickListener(this);
        recyclerView.setAdapter(smileAdapter);

        return recyclerView;
    }

    /**
     * Casts the host activity, so a host that isn't a ChatHost throws ClassCastException.
     */
    private ConversationFragment getChatScreen() {
        return ((ChatHost) getActivity()).getChatFragment();
    }

    @Override
    public void onSmileSelected(int position) {

        EditText messageText = getChatScreen().messageInput;

        // Each item pairs a drawable resource id with the text code it stands for.
        Pair<Integer, String> pair = (Pair<Integer, String>) smileAdapter.getItem(position);

        SpannableString newText = new SpannableString(pair.second);

        Drawable smileDrawable = getResources().getDrawable(pair.first);
        // Setting the bounds to the intrinsic size makes the span draw the image at its natural
        // size.
        smileDrawable.setBounds(0, 0, smileDrawable.getIntrinsicWidth(), smileDrawable.getIntrinsicHeight());

        SmileSpan imageSpan = new SmileSpan(smileDrawable, pair.second);

        // The span covers the whole code, so the input shows the image while its text still holds
        // the code.
        newText.setSpan(imageSpan, 0, pair.second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int startSelection = messageText.getSelectionStart();
        int endSelection = messageText.getSelectionEnd();

        // Without a cursor the smile goes to the end, otherwise it replaces the selection
        if (startSelection < 0) {
            messageText.append(newText);
        } else {
            // min and max put the ends in order, because a selection made backwards has its start
            // after its end.
            messageText.getText().replace(Math.min(startSelection, endSelection), Math.max(startSelection, endSelection), newText, 0, newText.length());
        }
    }

    public RecyclerView createRecyclerView() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Context.getColor exists from API 23; older versions use Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setBackgroundColor(getContext().getColor(R.color.color_white));
        } else {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.color_white));
        }

        return recyclerView;
    }
}
