/*
 * Hands out avatar colors as six-digit hex strings without a leading '#'. Random mode deals from a
 * shuffled deck of sixteen colors held across two static stacks, so no color repeats until all
 * sixteen have been used; theme mode returns the app's primary color in the same form.
 */
package com.garvivo.isharelite.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.garvivo.isharelite.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Stack;

import timber.log.Timber;

public class ColorUtils {

    private static Stack<String> colors = new Stack<>();
    private static Stack<String> recycle = new Stack<>();

    static {

        recycle.addAll(Arrays.asList(
                "f44336",
                "e9621e",
                "27b0b0",
                "673ab7",
                "3f51b5",
                "2196f3",
                "03a9f4",
                "00bcd4",
                "009688",
                "4caf50",
                "8bc34a",
                "dccc39",
                "ffa03b",
                "ff5722",
                "9e9e9e",
                "607d8b"
                )
        );

    }

    public static String getRandomColor(Context context, boolean usePrimaryTheme){

        String colorHex = null;

        if (!usePrimaryTheme) {
            // The deck is empty on the first call and after every sixteenth draw; all used colors
            // move back and are reshuffled.
            if (colors.size() == 0) {

                while (!recycle.isEmpty()) {
                    colors.push(recycle.pop());
                }

                Collections.shuffle(colors);

            }

            colorHex = colors.pop();
            recycle.push(colorHex);

        } else {

            // Masking with 0xffffff drops the alpha byte, so 0xFF123456 formats as "#123456" and
            // becomes "123456" below.
            colorHex = String.format("#%06x", ContextCompat.getColor(context,
                    R.color.colorPrimary) & 0xffffff);

            Timber.d("colorHex (before removing #): %s", colorHex);

            if (colorHex.startsWith("#")) {
                colorHex = colorHex.replace("#", "");
            }
            Timber.d("colorHex (after removing #): %s", colorHex);

        }

        return colorHex;

    }

}
