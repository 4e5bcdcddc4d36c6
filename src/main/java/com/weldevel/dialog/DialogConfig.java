/*
 * Global overrides: EasyDialog.create uses themeResId only when positive, and onCreate applies
 * progressDrawable only when it is non-null.
 */
package com.weldevel.dialog;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

public class DialogConfig {
    public static int themeResId = -1;
    public static CircularProgressDrawable progressDrawable;
}
