package com.zalrebex.runo.callbacks;

/**
 * Tap on a row of an options bottom sheet.
 */
public interface BottomSheetListener {
    void onSheetItemSelected(int position);
}
