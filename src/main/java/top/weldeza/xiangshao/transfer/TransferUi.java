/*
 * The look that the transfer screens share: page and text colours, dp sizes, and plain styling for
 * titles, notes, fields, buttons and cards, each a rounded solid shape.
 */
package top.weldeza.xiangshao.transfer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The colours are opaque RGB ints passed to setTextColor and rounded, so changing one here
 * recolours every place on the transfer screens styled through these helpers.
 */
final class TransferUi {
    static final int PAGE_BG = Color.rgb(0xF4, 0xF6, 0xFA);
    static final int CARD_BG = Color.WHITE;
    static final int INK = Color.rgb(0x1F, 0x29, 0x37);
    static final int INK_2 = Color.rgb(0x6B, 0x72, 0x80);
    static final int LINE = Color.rgb(0xD1, 0xD5, 0xDB);
    static final int PRIMARY = Color.rgb(0x1E, 0x5E, 0xC8);
    static final int OK = Color.rgb(0x15, 0x80, 0x3D);
    static final int OK_SOFT = Color.rgb(0xDC, 0xFC, 0xE7);

    private TransferUi() { }

    /**
     * Converts dp to physical pixels by the display density and rounds to the nearest int. For
     * example, 12 dp at density 2.0 gives 24 px, and 0.5 dp at density 1.0 rounds up to 1.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Stroke width and corner radius arrive in dp and are converted here, so callers pass the same
     * numbers on any screen density. The context is needed only for its display metrics.
     */
    static GradientDrawable rounded(int fill, int stroke, int strokeDp, int radiusDp, Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setStroke(dp(context, strokeDp), stroke);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    /**
     * setTextSize(float) takes scaled pixels, so titles and notes follow the user's font scale
     * while their padding stays in dp.
     */
    static void title(TextView view, Context context) {
        view.setTextSize(22);
        view.setTextColor(INK);
        view.setPadding(0, 0, 0, dp(context, 8));
    }

    static void note(TextView view, Context context) {
        view.setTextSize(15);
        view.setTextColor(INK_2);
        view.setPadding(0, dp(context, 4), 0, dp(context, 4));
    }

    static void field(TextView view, Context context) {
        view.setBackground(rounded(CARD_BG, LINE, 1, 8, context));
        int pad = dp(context, 10);
        view.setPadding(pad, pad, pad, pad);
    }

    /**
     * Fill and stroke share the primary colour, so the border blends into the fill. ghostButton
     * keeps the same stroke but uses a white fill and primary text.
     */
    static void primaryButton(Button button, Context context) {
        button.setBackground(rounded(PRIMARY, PRIMARY, 1, 10, context));
        button.setTextColor(Color.WHITE);
    }

    static void ghostButton(Button button, Context context) {
        button.setBackground(rounded(CARD_BG, PRIMARY, 1, 10, context));
        button.setTextColor(PRIMARY);
    }

    /**
     * Cards get a larger corner radius and padding than fields, with the same one-dp border in the
     * line colour.
     */
    static void card(View view, Context context) {
        view.setBackground(rounded(CARD_BG, LINE, 1, 14, context));
        int pad = dp(context, 12);
        view.setPadding(pad, pad, pad, pad);
    }
}
