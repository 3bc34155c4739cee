/*
 * Shows a screen whose scan-code area opens CaptureCameraActivity when tapped.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.CaptureCameraActivity;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.zangi.core.http.FilePaths;

public class ScanCodeFragment extends ScreenFragment {
    /**
     * Paths of a gzip-compressed user-data file and its plain text form under FilePaths.BASE_PATH.
     */
    public String compressedUserDataPath = FilePaths.BASE_PATH + "/rnuserdata.txt.gz";
    public String userDataPath = FilePaths.BASE_PATH + "/rnuserdata.txt";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_desk_layout, container, false);
        RelativeLayout scanCodeContainer = (RelativeLayout) v.findViewById(R.id.scan_code_container);
        // The camera screen is started as a separate activity, and this fragment gets no result
        // back from it.
        scanCodeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureCameraActivity.class);
                startActivity(intent);
            }
        });
        return v;
    }

    /**
     * Adds nothing to the inherited resume behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
