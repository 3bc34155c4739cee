package com.zalrebex.runo.utils;

import android.support.v4.util.Pair;

import com.zalrebex.runo.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The smile table: each smile is a drawable and the text it stands for in a message. Messages
 * keep the text; screens draw the drawable in its place.
 */
public class SmileProvider {

    private static final List<Pair<Integer, String>> SMILES = Collections.unmodifiableList(Arrays.asList(
            new Pair<>(R.drawable.smile_01, ":)"),
            new Pair<>(R.drawable.smile_02, ":("),
            new Pair<>(R.drawable.smile_03, ";)"),
            new Pair<>(R.drawable.smile_04, ":D"),
            new Pair<>(R.drawable.smile_05, ":P"),
            new Pair<>(R.drawable.smile_06, ":O"),
            new Pair<>(R.drawable.smile_07, ":*"),
            new Pair<>(R.drawable.smile_08, "<3"),
            new Pair<>(R.drawable.smile_09, ":'("),
            new Pair<>(R.drawable.smile_10, ":|"),
            new Pair<>(R.drawable.smile_11, "B)"),
            new Pair<>(R.drawable.smile_12, ":@"),
            new Pair<>(R.drawable.smile_13, "O:)"),
            new Pair<>(R.drawable.smile_14, ">:)"),
            new Pair<>(R.drawable.smile_15, ":S"),
            new Pair<>(R.drawable.smile_16, ":$"),
            new Pair<>(R.drawable.smile_17, "(y)"),
            new Pair<>(R.drawable.smile_18, "(n)"),
            new Pair<>(R.drawable.smile_19, "(ok)"),
            new Pair<>(R.drawable.smile_20, "(clap)"),
            new Pair<>(R.drawable.smile_21, "(pray)"),
            new Pair<>(R.drawable.smile_22, "(fire)"),
            new Pair<>(R.drawable.smile_23, "(star)"),
            new Pair<>(R.drawable.smile_24, "(sun)"),
            new Pair<>(R.drawable.smile_25, "(moon)"),
            new Pair<>(R.drawable.smile_26, "(gift)"),
            new Pair<>(R.drawable.smile_27, "(cake)"),
            new Pair<>(R.drawable.smile_28, "(coffee)")));

    /**
     * (drawable resource id, smile text) pairs in grid order.
     */
    public List<Pair<Integer, String>> getSmiles() {
        return SMILES;
    }

    /**
     * The drawable of a smile text, 0 when the text is no smile.
     */
    public static int getDrawableId(String code) {
        for (Pair<Integer, String> smile : SMILES) {
            if (smile.second.equals(code)) {
                return smile.first;
            }
        }
        return 0;
    }
}
