/*
 * Builds and shows the app's modal Android dialogs from layout resources, plus helpers that
 * compose, save and share QR images. A typical builder inflates a layout into a Dialog and fills
 * its views from the arguments or from static Preferences. It then wires listeners that report a
 * choice through a callback, usually as an int code, and dismiss; last it makes the window
 * transparent, undimmed and full width before show(). Several builders chain into others; the
 * sector picker, for example, opens text-entry, confirmation, sort, export and QR import dialogs.
 * Static fields hold state shared across dialogs: a cached LayoutInflater, a see-more toggle, the
 * speed estimator's Stopwatch, and the hold-to-repeat stepper values.
 */
package com.tellelio.appliedballistics.models;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.ProductDetails;
import com.tellelio.appliedballistics.HUDActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.tellelio.appliedballistics.callbacks.ABSectorCallback;
import com.tellelio.appliedballistics.callbacks.AdvancedSyncCallback;
import com.tellelio.appliedballistics.callbacks.OnPopupFinishedString;
import com.tellelio.appliedballistics.callbacks.STStageCallback;
import com.tellelio.appliedballistics.callbacks.SubscriptionPurchaseCallback;
import com.tellelio.appliedballistics.callbacks.ZoomWindCallback;
import com.tellelio.appliedballistics.managers.ABSectorSelectorManager;
import com.tellelio.appliedballistics.managers.CustomColumnsManager;
import com.tellelio.appliedballistics.recyclers.AdvancedProfileSyncRecycler;
import com.tellelio.appliedballistics.recyclers.BitmapPagerAdapter;
import com.tellelio.appliedballistics.recyclers.CustomColumnsRecyclerView;
import com.tellelio.appliedballistics.recyclers.GenericSortRecyclerView;
import com.tellelio.appliedballistics.recyclers.SectorSelectRecyclerView;
import com.tellelio.appliedballistics.recyclers.SectorSelecterInsertionPointViewAdapter;
import com.tellelio.appliedballistics.speedtracker.SpeedTrackerCardInsertionPointViewAdapter;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerManager;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.subscriptions.SubscriptionCardRecycler;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.qr.QRCallback;
import com.telradex.common.qr.QRCode;
import com.telradex.common.qr.QRCodeDataTypes;
import com.telradex.common.ui.DialogService;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so the class works as a namespace. Its static fields carry state from
 * one dialog build to the next, and two dialogs open at once can share that state.
 */
public class Dialogs {

    /**
     * Public, non-final layout ids that the list-style builders inflate for rows and separators.
     * Other code can reassign them to change the template used by later builds.
     */
    public static int rowLayout = R.layout.multi_option_popup_button_row;
    public static int rowLayoutWithArrow = R.layout.multi_option_popup_button_row_with_arrow;
    public static int rowLayoutSubscription = R.layout.card_subscription_model;
    public static int filterPill = R.layout.filter_pill;
    public static int lateralSpace = R.layout.lateral_space;
    public static int spacer = R.layout.spacer;
    public static int spacerEmpty = R.layout.spacer_empty;
    /**
     * Set by getLayoutInflater from the first Context it is given, then reused for every later
     * inflation in this class.
     */
    private static LayoutInflater layoutInflater;
    /**
     * Expanded state of the see-more group in create_card_change_dialog. That method resets it to
     * false on each build, so the group opens collapsed.
     */
    static boolean showActiveExtra = false;
    /**
     * Replaced by create_speed_estimator_dialog on each call. That dialog's listeners read this
     * field rather than a local, so they act on whichever Stopwatch was created last.
     */
    private static Stopwatch stopwatch = null;

    /**
     * Shows a promotion card for upgrading. For each product, the displayed price comes from offer
     * index 2's first pricing phase and the purchase token from offer index 1. A product with
     * fewer than three offers therefore makes get() throw IndexOutOfBoundsException. The loop
     * overwrites the same price text and upgrade listener on each pass, so with several products
     * the last one in the list is the one shown and bought.
     */
    public static void display_promo_sub_uprgade(Context context, List<ProductDetails> productDetailsList, SubscriptionPurchaseCallback subscriptionPurchaseCallback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.promo_sub_upgrade);
        dialog.setCanceledOnTouchOutside(true);

        // Closing reports nothing; only the upgrade and other-options buttons call back.
        dialog.findViewById(R.id.btn_close).setOnClickListener(v -> {
            dialog.dismiss();
        });

        for (ProductDetails productDetails : productDetailsList) {
            final String formattedPrice = productDetails.getSubscriptionOfferDetails().get(2).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            final String monthly_offerToken = productDetails.getSubscriptionOfferDetails().get(1).getOfferToken();
            ((TextView) dialog.findViewById(R.id.tv_continue_price)).setText(String.format(Locale.US, context.getString(R.string.trial_ends_price), formattedPrice));

            // Hands the product and the chosen offer token to launchPurchaseDialog, then closes;
            // the purchase flow itself runs in the callback.
            dialog.findViewById(R.id.btn_upgrade).setOnClickListener(new HapticOnClickListener(v -> {
                subscriptionPurchaseCallback.launchPurchaseDialog(productDetails, monthly_offerToken);
                dialog.dismiss();
            }));
        }

        // Hands off to the caller's displayAllOptions, then closes this card.
        dialog.findViewById(R.id.btn_other_options).setOnClickListener(new HapticOnClickListener(v -> {
            subscriptionPurchaseCallback.displayAllOptions();
            dialog.dismiss();
        }));

        // Window setup repeated by the builders in this class. A transparent window background
        // lets the layout's own card shape show, and a dim amount of zero leaves the screen behind
        // undimmed. The width is stretched to the screen while the height follows the content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Shows a QR bitmap with a title. Sharing does not send the on-screen bitmap: it first
     * composes a labelled copy with exportImage, then writes that copy as a PNG and opens the
     * share chooser through downloadOrShareBitmap.
     */
    public static void create_qr_dialog(final Context context, String title, Bitmap b) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_qr_code);
        dialog.setCanceledOnTouchOutside(true);

        // The logo row in dialog_qr_code is made visible for this caller.
        dialog.findViewById(R.id.ll_logo_for_qr).setVisibility(View.VISIBLE);
        ImageView iv = dialog.findViewById(R.id.image);
        iv.setImageBitmap(b);

        TextView t = (TextView) dialog.findViewById(R.id.title);
        t.setText(title);

        dialog.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap export = exportImage(context, b, title);
                downloadOrShareBitmap(context, export, title, true);
                dialog.dismiss();
            }
        });

        View iv_close_qr = dialog.findViewById(R.id.button);
        iv_close_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Composes a shareable image on a white canvas as wide as the QR bitmap and 85 px taller. The
     * QR is at the top, an 80x80 logo sits at x 35 overlapping the QR's bottom 30 px, and the
     * title is drawn in black to the logo's right. For a 500x500 QR the result is 500x585, the
     * logo sits at (35, 470) and the text starts at x 120. Returns null when the input bitmap or
     * the logo drawable is missing.
     */
    public static Bitmap exportImage(Context context, Bitmap bitmap, String title) {
        Bitmap resultBitmap;
        if (bitmap == null) {
            return null;
        }
        // The logo resource is rasterized below at a fixed 80 px size, whatever the size of the
        // QR.
        Drawable logoDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_abqr, null);
        if (logoDrawable == null) {
            return null;
        }
        Bitmap logoBitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas logoCanvas = new Canvas(logoBitmap);
        logoDrawable.setBounds(0, 0, logoBitmap.getWidth(), logoBitmap.getHeight());
        logoDrawable.draw(logoCanvas);
        if (logoBitmap == null) {
            return null;
        }
        int width, height;
        // The extra height is the 80 px logo plus a 5 px margin. With the logo placed 30 px up
        // into the QR, 35 px of white remain below the logo.
        height = bitmap.getHeight() + logoBitmap.getHeight() + 5;
        width = bitmap.getWidth();

        resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        // Filling with white first makes transparent QR pixels, and the strip under the QR, white
        // in the exported PNG.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        // Drawn after the QR, so the logo covers the overlapped 30 px rather than being covered by
        // it.
        canvas.drawBitmap(logoBitmap, 35, bitmap.getHeight() - 30, null);

        // Vertical centre of the logo: for a 500 px QR, 470 + 40 = 510.
        float yCenterLogoBitmap = (bitmap.getHeight() - 30) + (logoBitmap.getHeight() / 2.0f);

        // The text top is 25.2 px above the logo centre. Adding the 36 px size puts the baseline
        // 10.8 px below the centre, for example 484.8 and 520.8 for a 500 px QR.
        float yTopText = yCenterLogoBitmap - 25.199999f;

        // The text box starts 5 px right of the logo (35 + 80 + 5 = 120) and ends 35 px short of
        // the right edge. drawText does not wrap, so only the box's left and top decide where the
        // title lands.
        RectF dstRect = new RectF(35f + logoBitmap.getWidth() + 5f, yTopText, width - 35f, yTopText + 36f + 5f);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface;
        // The font lookup is guarded so that a font that cannot be loaded falls back to
        // Typeface.DEFAULT instead of failing the export.
        try {
            typeface = ResourcesCompat.getFont(context, R.font.sairaregular);
        } catch (Exception e) {
            typeface = null;
        }
        textPaint.setTypeface(typeface == null ? Typeface.DEFAULT : typeface);
        textPaint.setColor(Color.BLACK);
        // Size 36 matches the 36 px offset added to the top when the baseline is computed.
        textPaint.setTextSize(36);

        canvas.drawText(title, dstRect.left, dstRect.top + 36f, textPaint);
        return resultBitmap;
    }

    /**
     * Offers per-target reset actions and reports a code: 0 delete target, 1 clear environment, 2
     * target settings, 3 clear wez, 4 clear all. The rows for codes 1 to 3 appear only when the
     * target's isManualEnv, isManualTarget or isManualWez flag is set, and hidden rows get no
     * listener. Cancel and outside taps report nothing.
     */
    public static void create_target_editor(Context context, GPSTarget t, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_target_editor);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.ll_delete_target).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(0);
            dialog.dismiss();
        }));

        if (t.isManualEnv) {
            dialog.findViewById(R.id.target_clear_env).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.target_clear_env).setOnClickListener(new HapticOnClickListener(v -> {
                result.ValueChanged(1);
                dialog.dismiss();
            }));
        } else {
            dialog.findViewById(R.id.target_clear_env).setVisibility(View.GONE);
        }

        if (t.isManualTarget) {
            dialog.findViewById(R.id.target_target_settings).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.target_target_settings).setOnClickListener(new HapticOnClickListener(v -> {
                result.ValueChanged(2);
                dialog.dismiss();
            }));
        } else {
            dialog.findViewById(R.id.target_target_settings).setVisibility(View.GONE);
        }

        if (t.isManualWez) {
            dialog.findViewById(R.id.target_clear_wez).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.target_clear_wez).setOnClickListener(new HapticOnClickListener(v -> {
                result.ValueChanged(3);
                dialog.dismiss();
            }));
        } else {
            dialog.findViewById(R.id.target_clear_wez).setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.target_clear_all).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(4);
            dialog.dismiss();
        }));

        View cancel = dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Lets the user pick a target shape. A Preferences.target_type from 1 to 7 marks the matching
     * row with the active icon, and any other value marks the first row, as type 1 does. Taps
     * report the same codes the switch uses: ipsc 1, rect 2, circle 3, pdog 4, yote 5, deer 6, elk
     * 7.
     */
    public static void create_target_type_picker(HUDActivity hudActivity, OnPopupFinished result) {
        final Dialog dialog = new Dialog(hudActivity);
        dialog.setContentView(R.layout.card_switching_dialog);
        switch (Preferences.target_type) {
            case 1:
                ((ImageView) dialog.findViewById(R.id.iv_target_ipsc_active)).setImageDrawable(hudActivity.getDrawable(R.drawable.ic_active));
                break;
            case 2:
                ((ImageView) dialog.findViewById(R.id.iv_target_rect_active)).setImageDrawable(hudActivity.getDrawable(R.drawable.ic_active));
                break;
            case 3:
                ((ImageView) dialog.findViewById(R.id.iv_target_circle_active)).setImageDrawable(hudActivity.getDrawable(R.drawable.ic_active));
                break;
            case 4:
                ((ImageView) dialog.findViewById(R.id.iv_target_pdog_active)).setImageDrawable(hudActivity.getDrawable(R.drawable.ic_active));
                break;
            case 5:
                ((ImageView) dialog.findViewById(R.id.iv_target_yote_active)).setImageDrawable(hudActivity.getDrawable(R.drawable.ic_active));
                break;
            case 6:
                ((ImageView) dialog.findViewById(R.id.iv_target_deer_active)).setImageDrawable(hudActivity.getDrawable(R.drawable.ic_active));
                break;
            case 7:
                ((ImageView) dialog.findViewById(R.id.iv_target_elk_active)).setImageDrawable(hudActivity.getDrawable(R.drawable.ic_active));
                break;
            default:
                ((ImageView) dialog.findViewById(R.id.iv_target_ipsc_active)).setImageDrawable(hudActivity.getDrawable(R.drawable.ic_active));
                break;
        }
        dialog.findViewById(R.id.close_st_quick_switch).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        // card_switching_dialog holds two panels. This picker hides the stage list and shows the
        // target grid, the reverse of what create_card_change_dialog does.
        dialog.findViewById(R.id.layout_picker_list).setVisibility(View.GONE);
        dialog.findViewById(R.id.layout_wez_target_picker).setVisibility(View.VISIBLE);

        // Listeners are registered in a different order from their codes. Each row's code must
        // stay aligned with the case that highlights that row above.
        dialog.findViewById(R.id.ll_target_ipsc).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(1);
            dialog.dismiss();
        }));
        dialog.findViewById(R.id.ll_target_rect).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(2);
            dialog.dismiss();
        }));
        dialog.findViewById(R.id.ll_target_circle).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(3);
            dialog.dismiss();
        }));
        dialog.findViewById(R.id.ll_target_deer).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(6);
            dialog.dismiss();
        }));
        dialog.findViewById(R.id.ll_target_yote).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(5);
            dialog.dismiss();
        }));
        dialog.findViewById(R.id.ll_target_elk).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(7);
            dialog.dismiss();
        }));
        dialog.findViewById(R.id.ll_target_pdog).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(4);
            dialog.dismiss();
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Two-button confirmation: cancel reports 0 and the action button reports 1, so callers test
     * option > 0 before acting. Dismissing by an outside tap or back reports nothing, and callers
     * must treat that as cancel. title and subtext are checked with isEmpty, so neither may be
     * null; an empty one hides its view.
     */
    public static void create_confirmation_dialog(Context context, final String title, final String subtext, final String action_text, final OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setCanceledOnTouchOutside(true);

        TextView t = (TextView) dialog.findViewById(R.id.title);
        if (title.isEmpty()) {
            t.setVisibility(View.GONE);
        } else {
            t.setText(title);
        }

        Button b = (Button) dialog.findViewById(R.id.dlgConfirmCancel);
        b.setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(0);
            dialog.dismiss();
        }));

        Button confirm = (Button) dialog.findViewById(R.id.dlgConfirmAction);
        confirm.setText(action_text);
        confirm.setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(1);
            dialog.dismiss();
        }));

        TextView subtextView = (TextView) dialog.findViewById(R.id.subtext);
        if (subtext.isEmpty()) {
            subtextView.setVisibility(View.GONE);
        } else {
            subtextView.setText(subtext);
        }

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Message dialog that an outside tap cannot close. Its single button reports 1 only when the
     * never-show-again box is ticked. Otherwise it closes with no callback, so callers record the
     * opt-out only when they receive that 1.
     */
    public static void create_never_show_again_dialog(Context context, final String title, final String subtext, final OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_never_show_again);
        dialog.setCanceledOnTouchOutside(false);

        TextView t = (TextView) dialog.findViewById(R.id.title);
        if (title.isEmpty()) {
            t.setVisibility(View.GONE);
        } else {
            t.setText(title);
        }

        Button b = (Button) dialog.findViewById(R.id.dlgNeverShowAgainAction);
        b.setOnClickListener(new HapticOnClickListener(v -> {
            if (((CheckBox) dialog.findViewById(R.id.dlgNeverShowAgainCheck)).isChecked()) {
                result.ValueChanged(1); //never show again
            }
            dialog.dismiss();
        }));

        TextView subtextView = (TextView) dialog.findViewById(R.id.subtext);
        subtextView.setText(subtext);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Shows battery-pull instructions, picking the image by night mode: the plain resource in
     * night mode, the _dark one otherwise. The empty optional strings keep the four extra lines
     * hidden.
     */
    public static void create_kestrel_battery_pull(Context context, final String title, final String subtext) {
        create_image_dialog(context, title, subtext, Utilities.isNightMode(context) ? R.mipmap.kestrel_battery : R.mipmap.kestrel_battery_dark, "", "", "", "");
    }

    /**
     * Overload without extra lines; it passes four empty strings so that create_image_dialog skips
     * them.
     */
    public static void create_image_dialog(Context context, final String title, final String subtext, final int image) {
        create_image_dialog(context, title, subtext, image, "", "", "", "");
    }

    /**
     * Image popup with a title, an optional subtext and up to four optional lines. subtext and the
     * four optional strings are tested with isEmpty, so none of them may be null. An empty subtext
     * is hidden; an empty optional line's view is left untouched.
     */
    public static void create_image_dialog(Context context, final String title, final String subtext, final int image, final String optional1, final String optional2, final String optional3, final String optional4) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.image_popup);
        dialog.setCanceledOnTouchOutside(true);

        ImageView iv = dialog.findViewById(R.id.image);
        iv.setImageResource(image);

        TextView t = (TextView) dialog.findViewById(R.id.title);
        t.setText(title);

        TextView subtextview = (TextView) dialog.findViewById(R.id.subtext);
        if (!subtext.isEmpty()) {
            subtextview.setVisibility(View.VISIBLE);
            subtextview.setText(subtext);
        } else {
            subtextview.setVisibility(View.GONE);
        }

        // One variable is reused for the four optional views; each block looks up its own id
        // before writing to it.
        TextView optional = null;
        if (!optional1.isEmpty()) {
            optional = dialog.findViewById(R.id.optional1);
            optional.setVisibility(View.VISIBLE);
            optional.setText(optional1);
        }

        if (!optional2.isEmpty()) {
            optional = dialog.findViewById(R.id.optional2);
            optional.setVisibility(View.VISIBLE);
            optional.setText(optional2);
        }

        if (!optional3.isEmpty()) {
            optional = dialog.findViewById(R.id.optional3);
            optional.setVisibility(View.VISIBLE);
            optional.setText(optional3);
        }

        if (!optional4.isEmpty()) {
            optional = dialog.findViewById(R.id.optional4);
            optional.setVisibility(View.VISIBLE);
            optional.setText(optional4);
        }

        View iv_close_qr = dialog.findViewById(R.id.button);
        iv_close_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Builds six rows of value pairs from the profile, reading gp.vl and gp.dsf at indices 0 to 5,
     * so both arrays need at least six entries. The clear button calls gp.clearDSF() before
     * reporting 1, so the callback sees a profile that is already cleared. The close button
     * reports nothing.
     */
    public static void create_dsf_dialog(Context context, GunProfile gp, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_dsf_display);
        LinearLayout insertion = (LinearLayout) dialog.findViewById(R.id.ll_dsf_insertion);
        // Removes any existing children from the insertion layout so that only the six generated
        // rows appear.
        insertion.removeAllViews();
        for (int i = 0; i < 6; i++) {
            // Inflating with the parent but attachToRoot false applies the row root's layout
            // params for that parent type without attaching the row; addView below attaches it.
            LinearLayout newRow = (LinearLayout) getLayoutInflater(context).inflate(R.layout.list_dsf_table_row, insertion, false);
            TextView tv_mach = newRow.findViewById(R.id.tv_mach);
            TextView tv_dsf = newRow.findViewById(R.id.tv_dsf);

            FieldFormatter.Update(tv_mach, gp.vl[i], 0, "%1.3f");
            FieldFormatter.Update(tv_dsf, gp.dsf[i], 0, "%1.3f");
            // The separator line under the sixth row is hidden, so the table ends without a
            // trailing rule.
            if (i == 5) {
                newRow.findViewById(R.id.breaker_line).setVisibility(View.GONE);
            }
            insertion.addView(newRow);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.clear_dsf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gp.clearDSF();
                result.ValueChanged(1);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * General message dialog with a title, a message and an optional second block; a null or empty
     * errorsList hides that block. This class also reuses it for import summaries and warnings.
     */
    public static void create_error_dialog(Context context, String title, String errors, String errorsList) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.error_dialog);
        dialog.setCanceledOnTouchOutside(true);
        TextView t = (TextView) dialog.findViewById(R.id.title);
        t.setText(title);

        TextView et = (TextView) dialog.findViewById(R.id.tv_errors);
        et.setText(errors);

        if (errorsList != null && !errorsList.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.tv_errors_list)).setText(errorsList);
        } else {
            dialog.findViewById(R.id.tv_errors_list).setVisibility(View.GONE);
        }

        View b = dialog.findViewById(R.id.button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Reuses the error_dialog layout as an upgrade prompt. The list block is hidden, the main
     * button is relabelled and reports 1, and the second button is shown and closes without a
     * callback.
     */
    public static void create_need_to_upgrade_dialog(Context context, String title, String errors, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.error_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.tv_errors_list).setVisibility(View.GONE);
        TextView t = (TextView) dialog.findViewById(R.id.title);
        t.setText(title);

        TextView et = (TextView) dialog.findViewById(R.id.tv_errors);
        et.setText(errors);

        AppCompatButton b = dialog.findViewById(R.id.button);
        b.setText("Upgrade");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.ValueChanged(1);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.button2).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.button2).setOnClickListener(new HapticOnClickListener(v -> dialog.dismiss()));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Single-choice list with one row per option; a tap reports the option's index through result.
     * Spacers go only between rows, so three options give row, spacer, row, spacer, row, and an
     * empty array shows just the title and cancel. The two empty areas and cancel close without a
     * callback.
     */
    public static void create_multi_option_single_select_popup(Context context, String title, String[] options, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.multi_option_popup);

        ((TextView) dialog.findViewById(R.id.input_popup_title)).setText(title);

        dialog.findViewById(R.id.mop_empty_space_1).setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.findViewById(R.id.mop_empty_space_2).setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.findViewById(R.id.mop_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });

        for (int i = 0; i < options.length; i++) {
            // Inflated with a null parent, so the row root's layout_ attributes are not applied
            // and the holder's defaults size the row.
            LinearLayout newRow = (LinearLayout) getLayoutInflater(context).inflate(rowLayout, null);
            ((TextView) newRow.findViewById(R.id.optionTitle)).setText(options[i]);
            ((TextView) newRow.findViewById(R.id.optionTitle)).setTextSize(16f);
            LinearLayout holderLayout = (LinearLayout) dialog.findViewById(R.id.multi_option_holder);

            // Copied into a final local because the listener captures it; the loop counter itself
            // cannot be captured.
            final int finalI = i;
            newRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.ValueChanged(finalI);
                    dialog.dismiss();
                }
            });
            holderLayout.addView(newRow);
            if (i < options.length - 1) {
                holderLayout.addView((LinearLayout) getLayoutInflater(context).inflate(spacer, null));
            }
        }
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Same list as create_multi_option_single_select_popup, but built from Bluetooth devices and
     * with no title set. It reports the tapped device's name rather than its index, so the caller
     * cannot tell apart devices with equal names.
     */
    public static void create_lrf_selector_popup_dialog(Context context, List<BTDevice> devices, OnStringResultFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.multi_option_popup);
        dialog.findViewById(R.id.mop_empty_space_1).setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.findViewById(R.id.mop_empty_space_2).setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.findViewById(R.id.mop_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        for (int i = 0; i < devices.size(); i++) {
            LinearLayout newRow = (LinearLayout) getLayoutInflater(context).inflate(rowLayout, null);
            ((TextView) newRow.findViewById(R.id.optionTitle)).setText(devices.get(i).name);
            ((TextView) newRow.findViewById(R.id.optionTitle)).setTextSize(16f);
            LinearLayout holderLayout = (LinearLayout) dialog.findViewById(R.id.multi_option_holder);

            final int finalI = i;
            newRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.ValueChanged(devices.get(finalI).name);
                    dialog.dismiss();
                }
            });
            holderLayout.addView(newRow);
            if (i < devices.size() - 1) {
                holderLayout.addView((LinearLayout) getLayoutInflater(context).inflate(spacer, null));
            }
        }
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Prompt shown when leaving the profile editor: save reports 0 and discard reports 1. Cancel
     * and the two empty areas close without a callback.
     */
    public static void create_profile_editor_leave_popup(Context context, String title, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.profile_editor_leave_popup);

        TextView tv = dialog.findViewById(R.id.input_popup_title);
        tv.setText(title);

        dialog.findViewById(R.id.mop_empty_space_1).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.mop_empty_space_2).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.mop_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btn_save_changes).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(0);
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.btn_discard_changes).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(1);
            dialog.dismiss();
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * Three-way sort picker. A current of 0, 1 or 2 styles default, name or caliber as active and
     * the other two as inactive; any other value leaves all three with their layout styling.
     * Choices report 0, 1 or 2. The close icon reports 100, so callers can tell a close from a
     * choice, while an outside tap reports nothing.
     */
    public static void create_sort_by_dialog(final Context context, int current, boolean isNight, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.sort_by_popup);

        if (current == 0) { // Default
            setButtonActive(dialog.findViewById(R.id.sort_default), dialog.findViewById(R.id.tv_sort_default), isNight, context);
            setButtonInActive(dialog.findViewById(R.id.sort_name), dialog.findViewById(R.id.tv_sort_name), isNight, context);
            setButtonInActive(dialog.findViewById(R.id.sort_caliber), dialog.findViewById(R.id.tv_sort_caliber), isNight, context);
        } else if (current == 1) { // Name
            setButtonInActive(dialog.findViewById(R.id.sort_default), dialog.findViewById(R.id.tv_sort_default), isNight, context);
            setButtonActive(dialog.findViewById(R.id.sort_name), dialog.findViewById(R.id.tv_sort_name), isNight, context);
            setButtonInActive(dialog.findViewById(R.id.sort_caliber), dialog.findViewById(R.id.tv_sort_caliber), isNight, context);
        } else if (current == 2) { // Caliber
            setButtonInActive(dialog.findViewById(R.id.sort_default), dialog.findViewById(R.id.tv_sort_default), isNight, context);
            setButtonInActive(dialog.findViewById(R.id.sort_name), dialog.findViewById(R.id.tv_sort_name), isNight, context);
            setButtonActive(dialog.findViewById(R.id.sort_caliber), dialog.findViewById(R.id.tv_sort_caliber), isNight, context);
        }

        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.iv_close_sort).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(100);
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.sort_default).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(0);
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.sort_name).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(1);
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.sort_caliber).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(2);
            dialog.dismiss();
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    /**
     * Filter and sort sheet with two callbacks. Tapping a filter pill reports its index through
     * result, while the newest and oldest buttons report 0 or 1 through sortResult. Any pick
     * closes the sheet.
     */
    public static void create_learn_filtering_dialog(Context context, List<String> options, int filterSelected, int sortOrderSelected, OnPopupFinished result, OnPopupFinished sortResult) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.sort_by_dynamic_popup);

        dialog.findViewById(R.id.iv_close_sort).setOnClickListener(new HapticOnClickListener(v -> dialog.dismiss()));
        dialog.findViewById(R.id.transparent_frame).setOnClickListener(new HapticOnClickListener(v -> dialog.dismiss()));

        for (int i = 0; i < options.size(); i++) {
            LinearLayout space = (LinearLayout) getLayoutInflater(context).inflate(lateralSpace, null);
            LinearLayout button = (LinearLayout) getLayoutInflater(context).inflate(filterPill, null);
            ((TextView) button.findViewById(R.id.tv_pill_text)).setText(options.get(i));

            LinearLayout holderLayout = (LinearLayout) dialog.findViewById(R.id.multi_option_holder);
            final int value = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.ValueChanged(value);
                    dialog.dismiss();
                }
            });

            // A filterSelected outside 0 to size-1 matches no pill, so every pill shows as
            // inactive.
            if (i == filterSelected) {
                setButtonActive(button, button.findViewById(R.id.tv_pill_text), Utilities.isNightMode(context), context);
            } else {
                setButtonInActive(button, button.findViewById(R.id.tv_pill_text), Utilities.isNightMode(context), context);
            }

            holderLayout.addView(button);
        }
        // Any sortOrderSelected other than 0 highlights oldest.
        if (sortOrderSelected == 0) { // newest
            setButtonActive(dialog.findViewById(R.id.sort_newest), dialog.findViewById(R.id.tv_sort_newest), Utilities.isNightMode(context), context);
            setButtonInActive(dialog.findViewById(R.id.sort_oldest), dialog.findViewById(R.id.tv_sort_oldest), Utilities.isNightMode(context), context);
        } else {
            setButtonInActive(dialog.findViewById(R.id.sort_newest), dialog.findViewById(R.id.tv_sort_newest), Utilities.isNightMode(context), context);
            setButtonActive(dialog.findViewById(R.id.sort_oldest), dialog.findViewById(R.id.tv_sort_oldest), Utilities.isNightMode(context), context);
        }

        dialog.findViewById(R.id.sort_newest).setOnClickListener(new HapticOnClickListener(v -> {
            sortResult.ValueChanged(0);
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.sort_oldest).setOnClickListener(new HapticOnClickListener(v -> {
            sortResult.ValueChanged(1);
            dialog.dismiss();
        }));

        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Paired notice that outside taps cannot close. The button reports 1; the two empty areas
     * close without a callback.
     */
    public static void create_speedtracker_paired_dialog(Context context, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_speedtracker_paired);
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.ValueChanged(1);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.mop_empty_space_1).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));


        dialog.findViewById(R.id.mop_empty_space_2).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Test panel that sends a command to the device: row 0 sendAD, row 1 sendAck, row 2
     * sendHeartbeat, row 3 sendStopStreaming. Rows do not dismiss the panel, so several commands
     * can be sent in one session; cancel closes it.
     */
    public static void create_kestrel_test_dialog(Context context, ABKestrelDevice kestrel) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_mutli_select_slide_up);

        dialog.findViewById(R.id.mop_cancel).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        String[] options = new String[]{"AD", "AK", "AQ", "A-"};

        for (int i = 0; i < 4; i++) {
            LinearLayout newRow = (LinearLayout) getLayoutInflater(context).inflate(rowLayoutWithArrow, null);
            ((TextView) newRow.findViewById(R.id.optionTitle)).setText(options[i]);
            ((TextView) newRow.findViewById(R.id.optionTitle)).setTextSize(16f);
            LinearLayout holderLayout = (LinearLayout) dialog.findViewById(R.id.multi_option_holder);

            final int finalI = i;
            newRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (finalI) {
                        case 0:
                            kestrel.sendAD();
                            break;
                        case 1:
                            kestrel.sendAck();
                            break;
                        case 2:
                            kestrel.sendHeartbeat();
                            break;
                        case 3:
                            kestrel.sendStopStreaming();
                            break;
                        default:
                            kestrel.sendAck();
                            break;
                    }
                }
            });
            holderLayout.addView(newRow);
            if (i < 3) {
                holderLayout.addView((LinearLayout) getLayoutInflater(context).inflate(spacer, null));
            }
        }

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * First-run menu help. The dismiss row reports 1 and closes, while the empty areas close
     * without a callback.
     */
    public static void create_menu_help_dialog(Context context, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_first_time_menu_display);
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.mop_empty_space_1).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.mop_empty_space_2).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.ll_dismiss_menu_helper).setOnClickListener(new HapticOnClickListener(v -> {
            result.ValueChanged(1);
            dialog.dismiss();
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Plan picker built from the billing library's ProductDetails. Each product adds two cards,
     * monthly then yearly, so N products give 2N cards. The monthly price and token come from
     * offer 0; the yearly ones come from offer 1, or from offer 2 when the product name is pro in
     * any letter case and it has more than two offers. Tapping a card or its subscribe button
     * launches the purchase for that offer and closes the dialog.
     */
    public static void create_subscription_dialog(Context context, List<ProductDetails> productDetailsList, SubscriptionPurchaseCallback subCallback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_subscription_picker);
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.ic_close).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        // The disclaimer is the plain sentence followed by the space-prefixed link label, with
        // that whole appended part bold and underlined.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(context.getString(R.string.sub_promo_disclaimer));

        String disclaimerText = " " + context.getString(R.string.sub_promo_disclaimer_link);
        SpannableString linkSpannable = new SpannableString(disclaimerText);
        linkSpannable.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                disclaimerText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        linkSpannable.setSpan(
                new UnderlineSpan(),
                0,
                disclaimerText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        builder.append(linkSpannable);

        ((TextView) dialog.findViewById(R.id.sub_disclaimer)).setText(builder);

        // The whole disclaimer view is the tap target, not just the styled label. It opens the
        // policy page through ACTION_VIEW.
        dialog.findViewById(R.id.sub_disclaimer).setOnClickListener(new HapticOnClickListener(v -> {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/policies/")));
        }));

        // The upgrade note shows only when subscription_level is 1.
        if (Preferences.subscription_level == 1) {
            dialog.findViewById(R.id.tv_sub_upgrade_disclaimer).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.tv_sub_upgrade_disclaimer).setVisibility(View.GONE);
        }

        ViewPager2 vp = dialog.findViewById(R.id.viewPager2);
        SubscriptionCardRecycler cardRecycler = new SubscriptionCardRecycler(context);

        for (ProductDetails productDetails : productDetailsList) {
            String title = productDetails.getName();
            String description = productDetails.getDescription();
            // Example: a product named Pro with offers [a, b, c] takes its yearly price and token
            // from c, while one named Basic with [a, b] takes them from b. Both read their monthly
            // values from a.
            int position = 1;
            if (title.equalsIgnoreCase("pro") && productDetails.getSubscriptionOfferDetails().size() > 2) {
                position = 2;
            }
            final String formattedPrice_monthly = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            final String monthly_offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

            final String formattedPrice_yearly = productDetails.getSubscriptionOfferDetails().get(position).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            final String yearly_offerToken = productDetails.getSubscriptionOfferDetails().get(position).getOfferToken();

            for (int i = 0; i < 2; i++) { // monthly / yearly
                boolean isMonthly = i == 0;
                LinearLayout newRow = (LinearLayout) getLayoutInflater(context).inflate(rowLayoutSubscription, null);
                TextView tv_subTitle = ((TextView) newRow.findViewById(R.id.subTitle));
                tv_subTitle.setText(isMonthly ? String.format(Locale.US, context.getString(R.string.sub_monthly), title) : String.format(Locale.US, context.getString(R.string.sub_annual), title));

                TextView tv_subPrice = ((TextView) newRow.findViewById(R.id.subPrice));
                tv_subPrice.setText(isMonthly ? String.format(Locale.US, context.getString(R.string.sub_price_monthly), formattedPrice_monthly) : String.format(Locale.US, context.getString(R.string.sub_price), formattedPrice_yearly));

                LinearLayout insertionPoint = (LinearLayout) dialog.findViewById(R.id.subscription_insertion_point);

                View.OnClickListener oclNewButton = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isMonthly) {
                            subCallback.launchPurchaseDialog(productDetails, monthly_offerToken);
                        } else {
                            subCallback.launchPurchaseDialog(productDetails, yearly_offerToken);
                        }
                        dialog.dismiss();
                    }
                };
                // One listener instance serves both the card and its button, so either tap behaves
                // the same.
                HapticOnClickListener couchClickListener = new HapticOnClickListener(oclNewButton);

                newRow.setOnClickListener(couchClickListener);
                newRow.findViewById(R.id.btn_subscribe).setOnClickListener(couchClickListener);

                insertionPoint.addView(newRow);
            }
        }

        vp.setAdapter(cardRecycler);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Density altitude entry. Temperature, humidity and pressure are filled from the passed
     * values, and density altitude goes into an EditText. When that EditText loses focus, pressure
     * is recomputed by Utilities.calcPressure from the original temperature and humidity and the
     * new density altitude.
     */
    public static void create_density_alt_dialog(Context context, double grainsTemp, double grainsHum, double grainsPressure, double grainsDA, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_density_altitude_input);
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.mop_empty_space_1).setOnClickListener(new HapticOnClickListener(view -> {
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.mop_empty_space_2).setOnClickListener(new HapticOnClickListener(view -> {
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.cancel).setOnClickListener(new HapticOnClickListener(view -> {
            dialog.dismiss();
        }));

        TextView temperature_tv = dialog.findViewById(R.id.calc_da_temp);
        FieldFormatter.Update(temperature_tv, grainsTemp, 3);
        FieldFormatter.UpdateUnits(dialog.findViewById(R.id.calc_da_temp_unit), 3);

        TextView humdity_tv = dialog.findViewById(R.id.calc_da_humidity);
        FieldFormatter.Update(humdity_tv, grainsHum, 11);
        FieldFormatter.UpdateUnits(dialog.findViewById(R.id.calc_da_humidity_unit), 11);

        EditText densityAltitude_et = dialog.findViewById(R.id.calc_da_value);
        FieldFormatter.Update(densityAltitude_et, grainsDA, 4);
        FieldFormatter.UpdateUnits(dialog.findViewById(R.id.calc_da_value_unit), 4);

        TextView pressure_tv = dialog.findViewById(R.id.calc_da_pressure);
        FieldFormatter.Update(pressure_tv, grainsPressure, 10);
        FieldFormatter.UpdateUnits(dialog.findViewById(R.id.calc_da_pressure_unit), 10);

        setupField(dialog.findViewById(R.id.ll_calc_da_value), densityAltitude_et, context);

        // On Done the keyboard is hidden and focus moves to v_focus_request, which triggers the
        // focus-loss recompute below. Returning false leaves the default Done handling in place.
        densityAltitude_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dialog.findViewById(R.id.v_focus_request).requestFocus();
                }
                return false;
            }
        });
        // Losing focus, whether through Done, Apply or a tap elsewhere, recomputes pressure for
        // display only; nothing is saved until Apply.
        dialog.findViewById(R.id.calc_da_value).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    double da = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.calc_da_value), 4);
                    double pres = Utilities.calcPressure(grainsTemp, da, grainsHum);

                    FieldFormatter.Update((TextView) dialog.findViewById(R.id.calc_da_pressure), pres, 10);
                }
            }
        });
        // Focus is moved first so that an edit still in the field fires the focus-loss recompute.
        // Only then are both fields read, so the saved pressure matches the saved density
        // altitude. The two values are written to Preferences and persisted before 1 is reported.
        dialog.findViewById(R.id.apply).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.findViewById(R.id.v_focus_request).requestFocus();
            Preferences.densityAltitude = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.calc_da_value), 4);
            Preferences.pressure = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.calc_da_pressure), 10);
            Preferences.instance.saveSettings();
            result.ValueChanged(1);
            dialog.dismiss();
        }));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Lists incoming profiles and lets the user overwrite or append them through
     * AdvancedSyncCallback. Cancel and the empty areas close with no callback.
     */
    public static void create_profile_sync_picker_dialog(Context context, List<GunProfile> profiles, AdvancedSyncCallback result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_sync_receive);
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.mop_empty_space_1).setOnClickListener(new HapticOnClickListener(view -> {
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.mop_empty_space_2).setOnClickListener(new HapticOnClickListener(view -> {
            dialog.dismiss();
        }));

        // Both choices hand the decision to AdvancedSyncCallback; this dialog does not change any
        // profiles itself.
        dialog.findViewById(R.id.overwrite).setOnClickListener(new HapticOnClickListener(view -> {
            result.overwriteProfiles();
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.append).setOnClickListener(new HapticOnClickListener(view -> {
            result.appendProfiles();
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.cancel).setOnClickListener(new HapticOnClickListener(view -> {
            dialog.dismiss();
        }));

        AdvancedProfileSyncRecycler recycler = new AdvancedProfileSyncRecycler(context);

        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerViewInsertionPoint);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(recycler);
        // The profiles are set after the adapter is attached, and a full refresh is then
        // requested.
        recycler.setProfiles(profiles);
        recycler.notifyDataSetChanged();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // show() throws when the context's window is no longer valid, for example after the
        // activity has finished. The error is logged here instead of crashing.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("Dialogs", "Error displaying profile sync picker dialog");
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the shared inflater from the first Context passed and ignores later contexts.
     * Every inflation in this class therefore uses that first context's resources and theme.
     */
    public static LayoutInflater getLayoutInflater(Context context) {
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return layoutInflater;
    }

    /**
     * Active style: a filled primary background, with dark text in night mode and white text in
     * light mode.
     */
    private static void setButtonActive(LinearLayout buttonLayout, TextView text, boolean isNight, Context context) {
        if (isNight) {
            buttonLayout.setBackgroundResource(R.drawable.btn_primary);
            text.setTextColor(context.getColor(R.color.ab_grey_black_50));
        } else {
            buttonLayout.setBackgroundResource(R.drawable.btn_primary_light_mode);
            text.setTextColor(context.getColor(R.color.white));
        }
    }

    /**
     * Inactive style: a bordered transparent background, with a white border and text in night
     * mode and a dark border with grey text in light mode.
     */
    private static void setButtonInActive(LinearLayout buttonLayout, TextView text, boolean isNight, Context context) {
        if (isNight) {
            buttonLayout.setBackgroundResource(R.drawable.btn_transparent_white_border);
            text.setTextColor(context.getColor(R.color.white));
        } else {
            buttonLayout.setBackgroundResource(R.drawable.btn_transparent_dark_border);
            text.setTextColor(context.getColor(R.color.ab_grey_black_80));
        }
    }

    /**
     * Quick stage switcher for the speed tracker. It shows a summary card for the profile's active
     * stage, if there is one, with a list of stages below. Picking a stage in the list calls
     * setActiveStage through the adapter callback, and refreshCaller reports 1 and closes. The
     * delete, edit and capture callbacks do nothing here.
     */
    public static void create_card_change_dialog(final Context context, SpeedtrackerManager stManager, final GunProfile profile, final OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.card_switching_dialog);

        dialog.findViewById(R.id.layout_picker_list).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.layout_wez_target_picker).setVisibility(View.GONE);

        showActiveExtra = false; // default to short list

        // With no active stage, the summary card keeps its layout contents and gets no tap
        // listener.
        STStage activeStage = stManager.getActiveStage(profile);
        if (activeStage != null) {
            dialog.findViewById(R.id.ll_active_card).setOnClickListener(new HapticOnClickListener(view -> {
                dialog.dismiss();
            }));
            ((TextView) dialog.findViewById(R.id.st_active_name)).setText(activeStage.name);
            FieldFormatter.Update((TextView) dialog.findViewById(R.id.st_active_shots), activeStage.shots.size(), 27);
            FieldFormatter.UpdateWithUnits((TextView) dialog.findViewById(R.id.st_active_avg), activeStage.averageSpeed, 9);
            // The last shot's average is filled in only when the stage has shots.
            if (activeStage.shots != null && !activeStage.shots.isEmpty()) {
                STShot lastShot = activeStage.shots.get(activeStage.shots.size() - 1);
                FieldFormatter.UpdateWithUnits((TextView) dialog.findViewById(R.id.st_active_last), lastShot.average, 9);
            }
            FieldFormatter.UpdateWithUnits((TextView) dialog.findViewById(R.id.st_active_sd), activeStage.sdSpeed, 9);
            FieldFormatter.UpdateWithUnits((TextView) dialog.findViewById(R.id.st_active_min), activeStage.minSpeed, 9);
            FieldFormatter.UpdateWithUnits((TextView) dialog.findViewById(R.id.st_active_max), activeStage.maxSpeed, 9);
            // The options icon is made INVISIBLE rather than GONE, so it keeps its space and the
            // card layout does not shift.
            dialog.findViewById(R.id.iv_options_active).setVisibility(View.INVISIBLE);
        }

        dialog.findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);

        // Each tap flips showActiveExtra and swaps the group's visibility, the label and the arrow
        // together.
        dialog.findViewById(R.id.ll_see_more).setOnClickListener(new HapticOnClickListener(view -> {
            showActiveExtra = !showActiveExtra;
            if (showActiveExtra) {
                dialog.findViewById(R.id.ll_see_more_data_group).setVisibility(View.VISIBLE);
                ((TextView) dialog.findViewById(R.id.tv_see_more)).setText(context.getString(R.string.subtitle_see_less));
                ((ImageView) dialog.findViewById(R.id.iv_see_more)).setImageDrawable(context.getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                dialog.findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);
                ((TextView) dialog.findViewById(R.id.tv_see_more)).setText(context.getString(R.string.subtitle_see_more));
                ((ImageView) dialog.findViewById(R.id.iv_see_more)).setImageDrawable(context.getDrawable(R.drawable.ic_arrow_down_dark));
            }
        }));

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerViewInsertionPoint);

        // The adapter is built with getStages; setShotList below then passes it getFilteredStages
        // before the refresh.
        SpeedTrackerCardInsertionPointViewAdapter adapter = new SpeedTrackerCardInsertionPointViewAdapter(context, stManager.getStages(profile), new STStageCallback() {
            @Override
            public void deleteStage(STStage stage) {

            }

            @Override
            public void refreshCaller() {
                result.ValueChanged(1);
                dialog.dismiss();
            }

            @Override
            public void editStage(STStage stage) {

            }

            @Override
            public void goToCapture(String stageguid) {

            }

            @Override
            public void setActive(STStage stage) {
                stManager.setActiveStage(stage, profile);
            }
        });
        // Puts the adapter in quick-switch mode; the close button below dismisses without a
        // callback.
        adapter.setQuickSwitch(true);

        dialog.findViewById(R.id.close_st_quick_switch).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        adapter.setShotList(stManager.getFilteredStages(profile));
        adapter.notifyDataSetChanged();

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    /**
     * Sector browser. The adapter lists groups and sectors, and its callback opens nested dialogs
     * to rename, delete, sort or export them, then refreshes the adapter. Picking a sector makes
     * it active in the manager, forces the caller to refresh and closes. New group and new sector
     * each prompt for a name, and cancel also forces a refresh.
     */
    public static void create_target_sector_change_dialog(Context context, ABSectorSelectorManager sectorManager, ABMobileCallback abMobileCallback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_target_sector_picker);

        dialog.findViewById(R.id.cancel).setOnClickListener(new HapticOnClickListener(v -> {
            abMobileCallback.forceRefresh();
            dialog.dismiss();
        }));

        AppCompatButton newGroup = dialog.findViewById(R.id.new_group);
        AppCompatButton newSector = dialog.findViewById(R.id.new_sector);

        RecyclerView recyclerView = dialog.findViewById(R.id.ab_Sector_insertion_point);

        // A single-slot array lets the anonymous callback, created as a constructor argument,
        // reach the adapter once the constructor returns. A plain local would not yet be assigned,
        // so it could not be captured.
        SectorSelecterInsertionPointViewAdapter[] adapterHolder = new SectorSelecterInsertionPointViewAdapter[1];
        ABSectorCallback sectorCallback;
        adapterHolder[0] = new SectorSelecterInsertionPointViewAdapter(context, sectorCallback = new ABSectorCallback() {
            @Override
            public void setActiveTargetSector(String guid) {
                sectorManager.setActiveSector(guid);
                // Highlights the chosen row before the caller refresh and the dismissal.
                adapterHolder[0].setActiveByGuid(guid);
                abMobileCallback.forceRefresh();
                dialog.dismiss();
            }

            @Override
            public void editTargetSector(ABTargetSector target) {
                // The prompt is prefilled with the current name. On apply the sector is renamed
                // and saved; an empty entry is saved as an empty name.
                create_single_text_entry_dialog(context, context.getString(R.string.sector_title), target.name, new OnPopupFinishedString() {
                    @Override
                    public void onResultChanged(String result) {
                        target.name = result;
                        sectorManager.saveSector(target);
                        if (adapterHolder[0] != null) {
                            adapterHolder[0].refresh();
                        }
                    }
                });
            }

            @Override
            public void deleteTargetSector(String sectorId) {
                create_confirmation_dialog(context, context.getString(R.string.target_delete_sector), context.getString(R.string.target_delete_sector_text), context.getString(R.string.target_delete_group_confirm), new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int option) {
                        if (option > 0) { // do deletion
                            // Looked up before deletion so that its path is known; a missing
                            // sector skips straight to the refresh.
                            ABTargetSector target = sectorManager.getSectorById(sectorId);

                            if (target != null) {
                                // When the sector is the only one left in its path, the adapter
                                // moves back to the root before the delete. This keeps the list
                                // from staying inside a group that no longer has any sectors.
                                if (sectorManager.getSectors(target.path).size() <= 1) { //last in group, go to root when deleting
                                    if (adapterHolder[0] != null) {
                                        adapterHolder[0].setPath(null);
                                    }
                                }
                                sectorManager.deleteSector(sectorId);
                            }
                            if (adapterHolder[0] != null) {
                                adapterHolder[0].refresh();
                            }
                        }
                    }
                });
            }

            @Override
            public void editTargetGroup(String path) {
                create_single_text_entry_dialog(context, context.getString(R.string.sector_group), path, new OnPopupFinishedString() {
                    @Override
                    public void onResultChanged(String result) {
                        // Renames the group path in the manager; the prompt is prefilled with the
                        // current path.
                        sectorManager.renameGroup(path, result);
                        if (adapterHolder[0] != null) {
                            adapterHolder[0].refresh();
                        }
                    }
                });
            }

            @Override
            public void deleteTargetGroup(String path) {
                create_confirmation_dialog(context, context.getString(R.string.target_delete_group), context.getString(R.string.target_delete_group_text), context.getString(R.string.target_delete_group_confirm), new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int option) {
                        if (option > 0) { // do deletion
                            sectorManager.deleteGroup(path);

                            if (adapterHolder[0] != null) {
                                adapterHolder[0].refresh();
                            }
                        }
                    }
                });
            }

            @Override
            public void pathChanged(String _path) {
                // Shows New group at the root, where path is null, and hides it inside a group,
                // where only new sector applies.
                if (_path == null) {
                    newGroup.setVisibility(View.VISIBLE);
                } else {
                    newGroup.setVisibility(View.GONE);
                }
            }

            @Override
            public void sortSectors(List<ABTargetSector.Metadata> sectors) {
                // After the sort dialog saves, each sector gets its list position as its weight:
                // three items ordered C, A, B get weights 0, 1 and 2 in that order. Each sector is
                // saved.
                create_sort_dialog(context, "Sort Sectors", sectors, (OnSortFinished<ABTargetSector.Metadata>) items -> {
                    Log.i("Sort", "Finished sort.");
                    int i = 0;
                    for (ABTargetSector.Metadata s : items) {
                        ABTargetSector sector = sectorManager.getSectorById(s.id);
                        sector.weight = i++;
                        sectorManager.saveSector(sector);
                    }
                    // The refresh runs once, after all the weights are saved.
                    adapterHolder[0].refresh();
                });
            }

            @Override
            public void exportSectors() {
                create_target_export_dialog(context, sectorManager);
            }
        }, sectorManager);

        // Import starts the QR flow, which refreshes this adapter when data arrives.
        dialog.findViewById(R.id.iv_import).setOnClickListener(new HapticOnClickListener(v -> {
            import_qr(context, sectorManager, adapterHolder[0]);
        }));

        // Requires an active sector; its id marks the highlighted row before the first refresh.
        adapterHolder[0].setActiveByGuid(sectorManager.getActiveSector().id);
        adapterHolder[0].setQuickSwitch(true);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapterHolder[0]);

        adapterHolder[0].refresh();

        newGroup.setOnClickListener(new HapticOnClickListener(v -> {
            create_single_text_entry_dialog(context, context.getString(R.string.sector_group), "", new OnPopupFinishedString() {
                @Override
                public void onResultChanged(String result) {
                    // Groups exist through their sectors: a new group is created as a sector named
                    // Default inside the entered path, and the adapter then moves into that path.
                    sectorManager.createSector("Default", result);
                    if (adapterHolder[0] != null) {
                        adapterHolder[0].setPath(result);
                    }
                }
            });
        }));

        newSector.setOnClickListener(new HapticOnClickListener(v -> {
            create_single_text_entry_dialog(context, context.getString(R.string.sector_title), "", new OnPopupFinishedString() {
                @Override
                public void onResultChanged(String result) {
                    // New sectors go into the path the adapter is currently showing, which is read
                    // through its static getPath.
                    sectorManager.createSector(result, SectorSelecterInsertionPointViewAdapter.getPath());
                    if (adapterHolder[0] != null) {
                        adapterHolder[0].refresh();
                    }
                }
            });
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    /**
     * What's-new card that outside taps cannot close; its button reports 1.
     */
    public static void create_transparent_whats_new_feature_dialog(Context context, String title, String subtext1, String subtext2, int image, OnPopupFinished onPopupFinished) {
        final Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.dialog_whats_new_image);
        dialog.setCanceledOnTouchOutside(false);

        TextView t = (TextView) dialog.findViewById(R.id.title);
        TextView subtextview1 = (TextView) dialog.findViewById(R.id.subtext1);
        TextView subtextview2 = (TextView) dialog.findViewById(R.id.subtext2);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_image);

        t.setText(title);
        subtextview1.setText(subtext1);
        subtextview2.setText(subtext2);
        imageView.setImageResource(image);

        View button = dialog.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupFinished.ValueChanged(1);
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Asks whether to scan a QR code with the camera or pick one from the gallery. The result
     * arrives later through qrCode.callback, so the caller must set that callback before calling
     * this.
     */
    public static void promptQR(final Context context, QRCode qrCode) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_qr_import);
        dialog.setCanceledOnTouchOutside(true);

        Button iv_close_qr = dialog.findViewById(R.id.button1);
        iv_close_qr.setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.btn_camera).setOnClickListener(new HapticOnClickListener(v -> {
            // Checks that a scanner is available before scanning starts.
            qrCode.verifyScannerIsInstalled(context);
            qrCode.beginScanning(context);
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.btn_image).setOnClickListener(new HapticOnClickListener(v -> {
            qrCode.selectQRCodeFromGallery();
            dialog.dismiss();
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Imports target sectors from a QR code. The callback is attached before promptQR, so it is in
     * place when the scan or gallery pick returns. Target data is merged into the manager, a
     * profile code shows a wrong-code message, and the adapter is refreshed whatever the data
     * type.
     */
    public static void import_qr(Context context, ABSectorSelectorManager sectorManager, SectorSelecterInsertionPointViewAdapter adapter) {
        QRCode qrCode = new QRCode(context);
        qrCode.callback = new QRCallback() {
            @Override
            public void onDataRead(QRCode qrCode) {
                // Only target and profile codes are handled; other types go straight to the
                // refresh.
                if (qrCode.dataType == QRCodeDataTypes.TYPE_TARGET) {
                    QRTargetHandler qrTargetHandler = new QRTargetHandler(context);
                    List<ABTargetSector> list = qrTargetHandler.fromQrCode(qrCode);
                    int sectors = 0;
                    int targets = 0;
                    // The counts describe the incoming data, not the changes made: every incoming
                    // sector and its targets are counted, whether the sector was new or merged.
                    for (ABTargetSector s : list) {
                        sectors++;
                        targets += s.targets.size();
                        // Sectors match by name within the same path; an incoming sector with no
                        // match is saved as it is.
                        ABTargetSector recieverMatch = sectorManager.getSectorByName(s.name, s.path);
                        if (recieverMatch == null) {
                            sectorManager.saveSector(s);
                        } else { // already exists, overwrite the first match, append all others
                            // Merge by target id: an incoming target replaces the existing target
                            // with the same id in place, and a target with a new id is appended.
                            // Existing [2, 3] merged with incoming [1, 2] ends as [2', 3, 1].
                            for (GPSTarget t : s.targets) {
                                boolean found = false;
                                for (int i = 0; i < recieverMatch.targets.size(); i++) {
                                    if (recieverMatch.targets.get(i).id == t.id) {// overwrite
                                        recieverMatch.targets.set(i, t);
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    recieverMatch.targets.add(t);
                                }
                            }
                            sectorManager.saveSector(recieverMatch);
                        }
                    }
                    // Reuses the error dialog as a summary, for example Imported 1 sectors and 2
                    // targets.
                    create_error_dialog(context, "Targets Imported", String.format("Imported %d sectors and %d targets.", sectors, targets), null);
                } else if (qrCode.dataType == QRCodeDataTypes.TYPE_PROFILE) {
                    // A profile code shows a wrong-type message; its result callback is empty, so
                    // closing it does nothing further.
                    DialogService.showDismissDialog(context, context.getString(R.string.incorrect_qr_code), context.getString(R.string.incorrect_qr_target), new DialogService.DialogResultInterface() {
                        @Override
                        public void onResult(int result) {

                        }
                    });
                }
                // Refreshed for every data type, so the list shows any merge that happened.
                adapter.refresh();
            }
        };
        promptQR(context, qrCode);
    }

    /**
     * Lets the user tick groups and sectors to export. Export hands the adapter's selectedGroups
     * and selectedSectors to create_target_qr and closes.
     */
    public static void create_target_export_dialog(Context context, ABSectorSelectorManager sectorManager) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_target_sector_export);
        dialog.findViewById(R.id.cancel).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        AppCompatButton export = dialog.findViewById(R.id.btn_export);

        RecyclerView recyclerView = dialog.findViewById(R.id.ab_Sector_insertion_point);

        SectorSelectRecyclerView[] adapterHolder = new SectorSelectRecyclerView[1];
        adapterHolder[0] = new SectorSelectRecyclerView(context, sectorManager);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapterHolder[0]);

        adapterHolder[0].refresh();

        export.setOnClickListener(new HapticOnClickListener(v -> {
            // The adapter keeps the ticked items in these public lists, which are read at the
            // moment export is tapped.
            List<ABSectorSelectorManager.TargetGroup> groups = adapterHolder[0].selectedGroups;
            List<ABTargetSector.Metadata> sectors = adapterHolder[0].selectedSectors;

            create_target_qr(context, sectorManager, groups, sectors);

            dialog.dismiss();
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    /**
     * Encodes the chosen groups and sectors into one or more QR bitmaps and shows them in a pager
     * with dot indicators and arrows. Share saves and shares every bitmap in the list, not only
     * the visible page. When more than one code is produced, a warning dialog is shown after this
     * one, so it appears on top.
     */
    public static void create_target_qr(Context context, ABSectorSelectorManager sectorManager, List<ABSectorSelectorManager.TargetGroup> groups, List<ABTargetSector.Metadata> sectors) {
        QRTargetHandler handler = new QRTargetHandler(context);
        List<Bitmap> bitmapList = handler.createQRCodes(sectorManager, groups, sectors);

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_qr_code_multi);
        dialog.setCanceledOnTouchOutside(true);

        ViewPager2 vp = dialog.findViewById(R.id.vp_qrcodes);
        BitmapPagerAdapter bitmapPagerAdapter = new BitmapPagerAdapter(bitmapList);
        // Pages come straight from the bitmap list, so a page index and a bitmap index match,
        // which the dots rely on.
        vp.setAdapter(bitmapPagerAdapter);

        LinearLayout dotIndicator = dialog.findViewById(R.id.dotIndicator);
        List<ImageView> dots = new ArrayList<>();

        // One dot per bitmap, with the first marked selected to match the pager's starting page;
        // the margins are in pixels.
        for (int i = 0; i < bitmapList.size(); i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(i == 0 ? R.drawable.tab_selected : R.drawable.tab_unselected);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            dot.setLayoutParams(params);

            dotIndicator.addView(dot);
            dots.add(dot);
        }

        // Update indicators on page change
        vp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps exactly one dot selected: the one at the new page index.
                for (int i = 0; i < dots.size(); i++) {
                    dots.get(i).setImageResource(i == position ? R.drawable.tab_selected : R.drawable.tab_unselected);
                }
            }
        });

        dialog.findViewById(R.id.iv_left).setOnClickListener(new HapticOnClickListener(view -> {
            int cur = vp.getCurrentItem();
            // Stops at the first page.
            if (cur > 0) {
                cur--;
                vp.setCurrentItem(cur);
            }
        }));

        dialog.findViewById(R.id.iv_right).setOnClickListener(new HapticOnClickListener(view -> {
            int cur = vp.getCurrentItem();
            if (cur < bitmapList.size()) {
                cur++;
                vp.setCurrentItem(cur);
            }
        }));

        dialog.findViewById(R.id.btn_share).setOnClickListener(new HapticOnClickListener(v -> {
            int pos = vp.getCurrentItem();
            // This guards only against an empty list; the share covers all the bitmaps under the
            // base name ABTargetExport.
            if (bitmapList.size() > pos) {
                downloadOrShareBitmaps(context, bitmapList, "ABTargetExport", true);
            }
        }));

        dialog.findViewById(R.id.button).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // Shown after the main dialog, so it stacks on top of it.
        if (bitmapList.size() > 1) { // warning
            create_error_dialog(context, "Warning", "This export contains a large amount of data, multiple QR codes will be generated.", null);
        }
    }

    /**
     * Writes each bitmap as a PNG into the public Pictures directory, registers it with MediaStore
     * and collects a FileProvider URI for it. It then opens a multi-image share chooser or shows a
     * saved toast. A failure on one bitmap is logged, and the loop moves on to the next.
     */
    public static void downloadOrShareBitmaps(Context context, List<Bitmap> bitmaps, String baseFileName, boolean shouldShare) {
        // Clean filename
        baseFileName = baseFileName.replaceAll("[^a-zA-Z0-9.-]", "_");

        // Files go straight into the shared Pictures directory, and a file with the same name is
        // overwritten.
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        boolean anyErrors = false;
        List<Uri> uriList = new ArrayList<>();

        for (int i = 0; i < bitmaps.size(); i++) {
            // Every character of the base name other than letters, digits, dot and hyphen has
            // already been turned into an underscore, so AB Target #1 becomes AB_Target__1. The
            // index suffix is added only when there is more than one bitmap: three bitmaps give
            // name_1.png to name_3.png, one gives name.png.
            String fileName = baseFileName + (bitmaps.size() > 1 ? "_" + (i + 1) : "") + ".png";
            File file = new File(picturesDir, fileName);

            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality value is ignored for PNG, which is lossless.
                bitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

                // Add to media store so it shows up in the gallery
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);

                // Get URI for sharing
                Uri uri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        file
                );
                // The URI authority is the package name plus .provider, which must match a
                // FileProvider configured to cover the Pictures path. Sharing uses these content
                // URIs rather than file paths.
                uriList.add(uri);

            } catch (IOException e) {
                e.printStackTrace();
                anyErrors = true;
            }
        }

        // If sharing and at least one URI exists, the chooser opens; if not sharing, a saved or
        // partly-failed toast appears. So sharing three bitmaps where one fails opens the chooser
        // for two and also shows the error toast below.
        if (shouldShare && !uriList.isEmpty()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/png");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uriList));
            // Read permission is granted on the URIs so the receiving app can open them.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, "Share QR Codes"));
        } else if (!shouldShare) {
            String message = anyErrors ?
                    "Some QR Codes failed to save" :
                    "QR Codes saved to Pictures";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        // With errors, this second toast appears when sharing or when nothing was saved. Not
        // sharing and failing on every bitmap therefore shows both the partial-failure toast and
        // this one.
        if (anyErrors && (shouldShare || uriList.isEmpty())) {
            Toast.makeText(context, "Error saving/sharing some QR Codes", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Single-bitmap variant. It sanitizes the name, saves name.png into Pictures and registers it
     * with MediaStore, then shares it with ACTION_SEND or shows a saved toast. An IOException is
     * logged and reported with an error toast.
     */
    public static void downloadOrShareBitmap(Context context, Bitmap bitmap, String fileName, boolean shouldShare) {
        // Clean filename (remove special characters)
        fileName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_") + ".png";

        // The .png suffix is added after sanitizing, so its dot survives: a title like Rifle 1/300
        // becomes Rifle_1_300.png.
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(picturesDir, fileName);
        boolean anyErrors = false;

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            // Add to media store so it shows up in gallery
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);

            // Get URI for sharing
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    file
            );

            // The chooser opens only after the file, the MediaStore entry and the URI have all
            // succeeded; an IOException skips it and leads to the error toast.
            if (shouldShare) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(shareIntent, "Share QR Code"));
            } else {
                Toast.makeText(context, "QR Code saved to Pictures", Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            e.printStackTrace();
            anyErrors = true;
        }

        if (anyErrors) {
            Toast.makeText(context, "Error saving/sharing QR Code", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prompt for one text value: name is used for both the title and the hint, and a non-empty
     * existingValue prefills the field. Apply passes the raw text, which may be empty, to
     * onResultChanged; cancel and outside taps report nothing.
     */
    public static void create_single_text_entry_dialog(Context context, String name, String existingValue, OnPopupFinishedString result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_single_text_entry);
        dialog.setCanceledOnTouchOutside(true);
        ((TextView) dialog.findViewById(R.id.title)).setText(name);

        ((EditText) dialog.findViewById(R.id.et_field_value)).setHint(name);

        // A null or empty existingValue leaves the field empty, so the hint shows.
        if (existingValue != null && !existingValue.isEmpty()) {
            ((EditText) dialog.findViewById(R.id.et_field_value)).setText(existingValue);
        }

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The text is read at tap time and handed on before the dialog closes.
        dialog.findViewById(R.id.apply).setOnClickListener(new HapticOnClickListener(v -> {
            String newName = ((EditText) dialog.findViewById(R.id.et_field_value)).getText().toString();
            result.onResultChanged(newName);
            dialog.dismiss();
        }));

        // Tapping anywhere on the field frame focuses the edit text and opens the keyboard,
        // through setupField.
        setupField(dialog.findViewById(R.id.ll_field), dialog.findViewById(R.id.et_field_value), context);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Slide-up single-choice list with the same row, spacer and index reporting as
     * create_multi_option_single_select_popup, but with arrow rows. The cancel button and the
     * surrounding frame close it without a callback.
     */
    public static void create_multi_select_slider_popup(Context context, String[] options, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_mutli_select_slide_up);
        dialog.findViewById(R.id.mop_cancel).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        for (int i = 0; i < options.length; i++) {
            LinearLayout newRow = (LinearLayout) getLayoutInflater(context).inflate(rowLayoutWithArrow, null);
            ((TextView) newRow.findViewById(R.id.optionTitle)).setText(options[i]);
            ((TextView) newRow.findViewById(R.id.optionTitle)).setTextSize(16f);
            LinearLayout holderLayout = (LinearLayout) dialog.findViewById(R.id.multi_option_holder);

            final int finalI = i;
            newRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.ValueChanged(finalI);
                    dialog.dismiss();
                }
            });
            holderLayout.addView(newRow);
            if (i < options.length - 1) {
                holderLayout.addView((LinearLayout) getLayoutInflater(context).inflate(spacer, null));
            }
        }

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Range card editor for start, stop and step. Custom columns reports 2 and closes, apply
     * reports 1 after saving, and cancel reports nothing.
     */
    public static void create_range_card_settings_dialog(Context context, PreferencesManager preferencesManager, OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_range_card_settings);
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.cancel).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        // Custom columns responds through HapticOnTouchListener on touch rather than through a
        // click listener.
        dialog.findViewById(R.id.customCols).setOnTouchListener(new HapticOnTouchListener(v -> {
            result.ValueChanged(2);
            dialog.dismiss();
        }));

        dialog.findViewById(R.id.apply).setOnClickListener(new HapticOnClickListener(v -> {
            // Values are read through FieldGrabber and cast to int, which drops any fraction.
            int start = (int) FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.et_rc_setting_start), 27);
            int stop = (int) FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.et_rc_setting_stop), 27);
            int step = (int) FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.et_rc_setting_step), 27);

            // Clamps before saving: start is at least 5, stop must be above start or becomes start
            // + 200, and step is at least 5. Entering 0, 0, 2 saves 5, 205, 5; entering 100, 50,
            // 10 saves 100, 300, 10.
            if (start < 5) {
                start = 5;
            }
            if (stop <= start) {
                stop = start + 200;
            }
            if (step < 5) {
                step = 5;
            }

            // Saved under the GLOBAL_ prefix passed to each setter.
            preferencesManager.setRangeCardStartUnits(start, "GLOBAL_");
            preferencesManager.setRangeCardStopUnits(stop, "GLOBAL_");
            preferencesManager.setRangeCardStepUnits(step, "GLOBAL_");
            result.ValueChanged(1);
            dialog.dismiss();
        }));

        ((TextView) dialog.findViewById(R.id.et_rc_setting_start)).setText(String.format(Locale.US, "%d", preferencesManager.getRangeCardStartUnits()));
        // Unit labels come from FieldFormatter and are forced to upper case for display.
        TextView fieldUnitView = dialog.findViewById(R.id.et_rc_setting_start_unit);
        FieldFormatter.UpdateUnits(fieldUnitView, 7);
        fieldUnitView.setText(fieldUnitView.getText().toString().toUpperCase());

        ((TextView) dialog.findViewById(R.id.et_rc_setting_step)).setText(String.format(Locale.US, "%d", preferencesManager.getRangeCardStepUnits()));
        fieldUnitView = dialog.findViewById(R.id.et_rc_setting_step_unit);
        FieldFormatter.UpdateUnits(fieldUnitView, 7);
        fieldUnitView.setText(fieldUnitView.getText().toString().toUpperCase());

        ((TextView) dialog.findViewById(R.id.et_rc_setting_stop)).setText(String.format(Locale.US, "%d", preferencesManager.getRangeCardStopUnits()));
        fieldUnitView = dialog.findViewById(R.id.et_rc_setting_stop_unit);
        FieldFormatter.UpdateUnits(fieldUnitView, 7);
        fieldUnitView.setText(fieldUnitView.getText().toString().toUpperCase());

        setupField(dialog.findViewById(R.id.ll_rc_setting_start), dialog.findViewById(R.id.et_rc_setting_start), context);
        setupField(dialog.findViewById(R.id.ll_rc_setting_step), dialog.findViewById(R.id.et_rc_setting_step), context);
        setupField(dialog.findViewById(R.id.ll_rc_setting_stop), dialog.findViewById(R.id.et_rc_setting_stop), context);

        ((EditText) dialog.findViewById(R.id.et_rc_setting_start)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and moves focus to v_focus_request; all three fields use
                // this same handler.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dialog.findViewById(R.id.v_focus_request).requestFocus();
                }
                return false;
            }
        });

        ((EditText) dialog.findViewById(R.id.et_rc_setting_step)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dialog.findViewById(R.id.v_focus_request).requestFocus();
                }
                return false;
            }
        });

        ((EditText) dialog.findViewById(R.id.et_rc_setting_stop)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dialog.findViewById(R.id.v_focus_request).requestFocus();
                }
                return false;
            }
        });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Moving-target speed estimator. The range, movement and time fields feed
     * Utilities.targetSpeedMPH, and its result fills the calculated speed field. That happens when
     * a stepper is released, when the timer stops or resets, and when a field loses focus.
     * Steppers repeat while held, using the shared hold state at the end of this class, and a
     * stopwatch can fill the time field. Apply reports true with the calculated speed and stops
     * the stopwatch.
     */
    public static void create_speed_estimator_dialog(Context context, double range, OnDoubleResultFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_target_speed);
        dialog.setCanceledOnTouchOutside(true);
        // A fresh Stopwatch for each dialog, stored in the static field that this dialog's
        // listeners read.
        stopwatch = new Stopwatch(context);

        TextView speedTV = dialog.findViewById(R.id.calculated_speed);
        Button apply = dialog.findViewById(R.id.apply);
        Button cancel = dialog.findViewById(R.id.cancel);

        apply.setOnClickListener(new HapticOnClickListener(view -> {
            // Focus is moved first so that a pending field edit fires the focus-loss recompute
            // before the speed is read.
            dialog.findViewById(R.id.v_focus_request).requestFocus();
            result.ValueChanged(true, FieldGrabber.GetValue(speedTV, 6));
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }
            dialog.dismiss();
        }));

        cancel.setOnClickListener(new HapticOnClickListener(view -> {
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }
            dialog.dismiss();
        }));

        TextView rangeTV = dialog.findViewById(R.id.target_et_range);
        FieldFormatter.Update(rangeTV, range, 7);
        FieldFormatter.UpdateUnits(dialog.findViewById(R.id.target_et_range_unit), 7);

        TextView movementTV = dialog.findViewById(R.id.target_et_movement);
        FieldFormatter.Update(movementTV, 0.0, 14, "%.2f");
        FieldFormatter.UpdateUnits(dialog.findViewById(R.id.target_et_movement_unit), 33);

        TextView timeTV = dialog.findViewById(R.id.target_et_time);
        FieldFormatter.Update(timeTV, 0.0, 27, "%.2f");
        FieldFormatter.UpdateUnits(dialog.findViewById(R.id.calculated_speed_unit), 6);

        // Hold-to-repeat stepper. ACTION_DOWN clamps the field into 0 to 8500, starts a new hold
        // id and begins the repeating step; ACTION_UP ends the hold and recomputes the speed.
        // Returning true consumes the gesture, so the view keeps receiving its later events,
        // including the up.
        dialog.findViewById(R.id.range_decrease).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        EditText et = (EditText) dialog.findViewById(R.id.target_et_range);
                        check_input_edited(context, 7, 0.0, 8500.0, et);
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > 8500.0) {
                            temp_current_value = 8500.0;
                        }
                        if (temp_current_value <= 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 7);
                        increment_delay = default_increment_delay;
                        // Range steps down by 1 per repeat, with 0 as the floor check.
                        decrementDelayed(1d, 7, 0.0, touchdown_id, et, "%.0f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        stopwatch.getDisplayValue();
                        // The local names differ from the fields: these read time, movement and
                        // range. The call passes range, movement, time, the same order as every
                        // other recompute in this dialog.
                        double speed = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_time), 27);
                        double movement = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_movement), 14);
                        double range = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_range), 7);

                        double tme = Utilities.targetSpeedMPH(range, movement, speed);

                        FieldFormatter.Update((TextView) dialog.findViewById(R.id.calculated_speed), tme, 6, "%.1f");
                        break;
                }
                return true;
            }
        });

        dialog.findViewById(R.id.range_increase).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        EditText et = (EditText) dialog.findViewById(R.id.target_et_range);
                        check_input_edited(context, 7, 0.0, 8500.0, et);
                        if (temp_current_value >= 8500.0) {
                            temp_current_value = 8500.0;
                        }
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > 8500.0) {
                            temp_current_value = 8500.0;
                        }
                        if (temp_current_value < 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 7);
                        // Each new press restarts the repeat speed at the default delay.
                        increment_delay = default_increment_delay;
                        // Upward steps use FieldGrabber's natural step for this field rather than
                        // a fixed 1.
                        incrementDelayed(FieldGrabber.GetNaturalStep(7), 7, 8500.0, touchdown_id, et, "%.0f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;

                        double shots = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_time), 27);
                        double speed = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_movement), 14);
                        double movement = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_range), 7);

                        double avgSpeed = Utilities.targetSpeedMPH(movement, speed, shots);

                        FieldFormatter.Update((TextView) dialog.findViewById(R.id.calculated_speed), avgSpeed, 6, "%.1f");

                        break;
                }
                return true;
            }
        });

        dialog.findViewById(R.id.movement_decreaase).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        EditText et = (EditText) dialog.findViewById(R.id.target_et_movement);
                        check_input_edited(context, 27, 0.0, 50.0, et);
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > 50.0) {
                            temp_current_value = 50.0;
                        }
                        if (temp_current_value <= 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 27, "%.2f");
                        // Movement starts slower, 300 ms between steps instead of the default 250,
                        // and moves by 0.01.
                        increment_delay = 300;
                        decrementDelayed(0.01, 27, 0.0, touchdown_id, et, "%.2f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        double shots = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_time), 27);
                        double speed = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_movement), 14);
                        double movement = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_range), 7);

                        double avgSpeed = Utilities.targetSpeedMPH(movement, speed, shots);

                        FieldFormatter.Update((TextView) dialog.findViewById(R.id.calculated_speed), avgSpeed, 6, "%.1f");
                        break;
                }
                return true;
            }
        });

        dialog.findViewById(R.id.movement_increase).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        EditText et = (EditText) dialog.findViewById(R.id.target_et_movement);
                        check_input_edited(context, 27, 0.0, 50.0, et);
                        if (temp_current_value >= 50.0) {
                            temp_current_value = 50.0;
                        }
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > 50.0) {
                            temp_current_value = 50.0;
                        }
                        if (temp_current_value < 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 27, "%.2f");
                        increment_delay = 300;
                        incrementDelayed(0.01, 27, 50.0, touchdown_id, et, "%.2f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        double shots = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_time), 27);
                        double speed = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_movement), 14);
                        double movement = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_range), 7);

                        double avgSpeed = Utilities.targetSpeedMPH(movement, speed, shots);

                        FieldFormatter.Update((TextView) dialog.findViewById(R.id.calculated_speed), avgSpeed, 6, "%.1f");
                        break;
                }
                return true;
            }
        });

        ImageView startTimer = dialog.findViewById(R.id.startTimer_target);
        // Reset writes a zero time, stops and resets the stopwatch, restores the play icon, and
        // recomputes the speed from the zero time.
        dialog.findViewById(R.id.resetTimer_target_dialog).setOnClickListener(new HapticOnClickListener(view -> {
            String text = String.format(Locale.US, "%02d:%02d", 0, 0);
            ((TextView) dialog.findViewById(R.id.target_et_time)).setText(text);
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }
            // The reset comes after the stop, so the next start counts from zero.
            stopwatch.reset();
            startTimer.setImageDrawable(context.getDrawable(R.drawable.ic_play));

            double shots = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_time), 27);
            double speed = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_movement), 14);
            double movement = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_range), 7);

            double avgSpeed = Utilities.targetSpeedMPH(movement, speed, shots);

            FieldFormatter.Update((TextView) dialog.findViewById(R.id.calculated_speed), avgSpeed, 6, "%.1f");
        }));

        // Toggles the stopwatch. Stopping swaps back to the play icon and recomputes the speed
        // from the time shown; starting swaps to the stop icon.
        dialog.findViewById(R.id.startTimer_target).setOnClickListener(new HapticOnClickListener(view -> {
            if (stopwatch.isRunning()) {
                stopwatch.stop();
                startTimer.setImageDrawable(context.getDrawable(R.drawable.ic_play));

                double shots = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_time), 27);
                double speed = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_movement), 14);
                double movement = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_range), 7);

                double avgSpeed = Utilities.targetSpeedMPH(movement, speed, shots);

                FieldFormatter.Update((TextView) dialog.findViewById(R.id.calculated_speed), avgSpeed, 6, "%.1f");
            } else {
                stopwatch.start();
                startTimer.setImageDrawable(context.getDrawable(R.drawable.ic_stop));
            }
        }));

        // Display loop: while the stopwatch runs, the time field shows seconds and hundredths, so
        // 3 s 456 ms appears as 3.45, because ms / 10 keeps two digits. The runnable reposts
        // itself with zero delay on every run, so it keeps polling even while the stopwatch is
        // stopped.
        Handler customHandler = new Handler();
        customHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopwatch.isRunning()) {
                    double displayTime = stopwatch.getDisplayValue();
                    stopwatch.getMinutes(displayTime);
                    int seconds = stopwatch.getSeconds(displayTime);
                    int ms = stopwatch.getMS(displayTime);
                    String timer = String.format(Locale.US, "%d.%02d", seconds, ms / 10);
                    ((TextView) dialog.findViewById(R.id.target_et_time)).setText(timer);
                }
                customHandler.postDelayed(this, 0);
            }
        }, 0L);

        // One Done handler and one focus handler are shared by the three fields; losing focus on
        // any of them recomputes the speed.
        TextView.OnEditorActionListener doneActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dialog.findViewById(R.id.v_focus_request).requestFocus();
                }
                return false;
            }
        };

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    double shots = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_time), 27);
                    double speed = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_movement), 14);
                    double movement = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.target_et_range), 7);

                    double avgSpeed = Utilities.targetSpeedMPH(movement, speed, shots);

                    FieldFormatter.Update((TextView) dialog.findViewById(R.id.calculated_speed), avgSpeed, 6, "%.1f");
                }
            }
        };

        ((TextView) dialog.findViewById(R.id.target_et_range)).setOnEditorActionListener(doneActionListener);
        ((TextView) dialog.findViewById(R.id.target_et_range)).setOnFocusChangeListener(focusChangeListener);

        ((TextView) dialog.findViewById(R.id.target_et_movement)).setOnEditorActionListener(doneActionListener);
        ((TextView) dialog.findViewById(R.id.target_et_movement)).setOnFocusChangeListener(focusChangeListener);

        ((TextView) dialog.findViewById(R.id.target_et_time)).setOnEditorActionListener(doneActionListener);
        ((TextView) dialog.findViewById(R.id.target_et_time)).setOnFocusChangeListener(focusChangeListener);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Column picker for range or target tables, chosen by the target flag. The adapter loads the
     * matching saved column config, and rows reorder by long-press drag. Save stores the adapter's
     * final list for the same table type, then reports 0; cancel reports nothing.
     */
    public static void create_custom_column_dialog(final Context context, final PreferencesManager manager, final CustomColumnsManager customColumnsManager, final boolean target, OnPopupFinished finished) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_custom_column_picker);

        dialog.findViewById(R.id.cancel).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.column_recycler_view);
        CustomColumnsRecyclerView[] adapter = new CustomColumnsRecyclerView[1];
        adapter[0] = new CustomColumnsRecyclerView(context, manager, target);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter[0]);

        // Drag directions are up and down and the swipe directions are 0, so rows can be moved but
        // not swiped away.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // The adapter reorders its own list; returning true tells ItemTouchHelper the move
                // happened, so dragging continues from the new slot.
                adapter[0].moveItem(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // No action needed for swipe in this case
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    // clearView below swaps the background back to profile_card, so rows are
                    // expected to rest on that background.
                    viewHolder.itemView.setBackgroundResource(R.drawable.drag_border); // Apply drag background
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setBackgroundResource(R.drawable.profile_card); // Revert to the original background when drag ends
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        if (target) {
            adapter[0].setTargetColumnsList(customColumnsManager.loadTargetColumnConfig());
        } else {
            adapter[0].setRangeColumnsList(customColumnsManager.loadRangeColumnConfig());
        }
        adapter[0].notifyDataSetChanged();

        // Save the column config
        dialog.findViewById(R.id.save).setOnClickListener(new HapticOnClickListener(view -> {
            // Saves to the same table type that was loaded above, chosen by the same target flag.
            if (target) {
                customColumnsManager.saveTargetColumnConfig(adapter[0].getFinalTargetItems());
            } else {
                customColumnsManager.saveRangeColumnConfig(adapter[0].getFinalRangeItems());
            }
            finished.ValueChanged(0);
            dialog.dismiss();
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Generic reorder dialog for any list of SortableItem. Rows use row_ab_sector_sort and reorder
     * by long-press drag, as in create_custom_column_dialog. Save passes getSortedItems to
     * finished and closes; cancel reports nothing.
     */
    public static <T extends GenericSortRecyclerView.SortableItem> void create_sort_dialog(
            Context context,
            String title,
            List<T> items,
            OnSortFinished finished) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_sort);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

        dialog.findViewById(R.id.cancel).setOnClickListener(new HapticOnClickListener(v -> {
            dialog.dismiss();
        }));

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.column_recycler_view);
        GenericSortRecyclerView adapter = new GenericSortRecyclerView<>(context, R.layout.row_ab_sector_sort);
        adapter.setItems(items);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                adapter.moveItem(fromPosition, toPosition); // Move item in the adapter
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // No action needed for swipe in this case
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    viewHolder.itemView.setBackgroundResource(R.drawable.drag_border); // Apply drag background
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setBackgroundResource(R.drawable.profile_card); // Revert to original background
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();

        dialog.findViewById(R.id.save).setOnClickListener(new HapticOnClickListener(view -> {
            // OnSortFinished is used here as a raw type, so the element type of the returned list
            // is not checked at compile time.
            finished.ValueChanged(adapter.getSortedItems()); // general sort return
            dialog.dismiss();
        }));

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Wind and azimuth editor. With wind_type 1 it shows a dial on which the wind arrow and an
     * inner azimuth image rotate. Otherwise it shows a clock-face dial with a text angle and hides
     * the azimuth rows. Changes are written to Preferences.wd or Preferences.azimuth and saved,
     * and close forces the caller to refresh.
     */
    public static void create_wind_zoom_dialog(Context context, ZoomWindCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_wind_zoom);
        dialog.setCanceledOnTouchOutside(true);

        // Loaded from preferences only to seed the azimuth and wind fields at the end.
        com.telradex.common.model.Environment environment = new com.telradex.common.model.Environment();
        environment.loadPreferences();

        // wind_type 1 selects the rotating dial; any other value selects the clock-face dial and
        // hides the azimuth input rows.
        if (Preferences.wind_type == 1) {
            dialog.findViewById(R.id.zoom_hud_wind_picker).setVisibility(View.GONE);
            setWindDirectionImage(Preferences.wd, Preferences.azimuth, dialog.findViewById(R.id.hud_wd_global), dialog.findViewById(R.id.hud_wd_internal), true);
        } else {
            dialog.findViewById(R.id.zoom_hud_wind_picker_global).setVisibility(View.GONE);
            dialog.findViewById(R.id.ll_zoom_input_holder).setVisibility(View.GONE);
            dialog.findViewById(R.id.ll_zoom_input_holder1).setVisibility(View.GONE);
            setWindDirectionImageWithText(Preferences.wd, dialog.findViewById(R.id.zoom_hud_wd), dialog.findViewById(R.id.zoom_hud_wd_angle), context);
        }

        dialog.findViewById(R.id.close_dialog_button).setOnClickListener(new HapticOnClickListener(v -> {
            callback.forceRefresh();
            dialog.dismiss();
        }));

        LinearLayout zoom_ll_az_phone = ((LinearLayout) dialog.findViewById(R.id.zoom_ll_az_phone));
        LinearLayout zoom_ll_wd_phone = ((LinearLayout) dialog.findViewById(R.id.zoom_ll_wd_phone));

        // Takes the azimuth from the callback's getAzimuth, saves it, rotates both images and
        // updates the field.
        zoom_ll_az_phone.setOnClickListener(new HapticOnClickListener(v -> {
            Preferences.azimuth = callback.getAzimuth();
            Preferences.instance.saveSettings();
            setWindDirectionImage(Preferences.wd, Preferences.azimuth, dialog.findViewById(R.id.hud_wd_global), dialog.findViewById(R.id.hud_wd_internal), true);
            FieldFormatter.Update((TextView) dialog.findViewById(R.id.zoom_et_hud_az), Preferences.azimuth, 28);

        }));

        // Does the same for wind direction, redrawing whichever dial the current wind type uses.
        zoom_ll_wd_phone.setOnClickListener(new HapticOnClickListener(v -> {
            Preferences.wd = callback.getWindDirection();
            Preferences.instance.saveSettings();
            if (Preferences.wind_type == 1) {
                setWindDirectionImage(Preferences.wd, Preferences.azimuth, dialog.findViewById(R.id.hud_wd_global), dialog.findViewById(R.id.hud_wd_internal), false);
            } else {
                setWindDirectionImageWithText(Preferences.wd, dialog.findViewById(R.id.zoom_hud_wd), dialog.findViewById(R.id.zoom_hud_wd_angle), context);
            }
            FieldFormatter.Update((TextView) dialog.findViewById(R.id.zoom_et_hud_wd), Preferences.wd, 28);
        }));

        setupField(dialog.findViewById(R.id.zoom_ll_hud_az), dialog.findViewById(R.id.zoom_et_hud_az), context);
        setupField(dialog.findViewById(R.id.zoom_ll_hud_wd), dialog.findViewById(R.id.zoom_et_hud_wd), context);

        ((EditText) dialog.findViewById(R.id.zoom_et_hud_az)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dialog.findViewById(R.id.v_focus_request).requestFocus();
                }
                return false;
            }
        });

        ((EditText) dialog.findViewById(R.id.zoom_et_hud_wd)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dialog.findViewById(R.id.v_focus_request).requestFocus();
                }
                return false;
            }
        });

        // Tapping or dragging on the dial sets the wind direction. When stream_wind is on,
        // returning false ignores the touch, so the value is not changed by hand. Offsets are
        // measured from the view centre with screen y growing downward, and theta is the tap's
        // angle from the horizontal axis, 0 to 90 degrees.
        dialog.findViewById(R.id.zoom_hud_wind_picker_global).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (Preferences.stream_wind) {
                    return false;
                }

                double centerX = v.getWidth() / 2;
                double centerY = v.getHeight() / 2;

                double x = event.getX() - centerX;
                double y = event.getY() - centerY;

                double hypotenuse = Math.sqrt(x * x + y * y);

                // With x at 0 the division gives infinity and theta is 90. At the exact centre it
                // gives NaN, which matches no range and falls to the quadrant's last branch.
                double theta = Math.toDegrees(Math.atan(Math.abs(y) / Math.abs(x)));

                switch (event.getAction()) {
                    // Down and move update the preference and the dial live; the dial persists the
                    // value on up.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        Preferences.wd = updateWindDirectionBasedOnTapLocation(x, y, theta);
                        setWindDirectionImage(Preferences.wd, Preferences.azimuth, dialog.findViewById(R.id.hud_wd_global), dialog.findViewById(R.id.hud_wd_internal), false);
                        FieldFormatter.Update((TextView) dialog.findViewById(R.id.zoom_et_hud_wd), Preferences.wd, 28);
                        break;
                    case MotionEvent.ACTION_UP:
                        Preferences.instance.saveSettings();
                        break;
                }


                return true;
            }
        });

        // Same gesture handling for the clock-face dial, which redraws its image and text.
        dialog.findViewById(R.id.zoom_hud_wind_picker).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (Preferences.stream_wind) {
                    return false;
                }

                double centerX = v.getWidth() / 2;
                double centerY = v.getHeight() / 2;

                double x = event.getX() - centerX;
                double y = event.getY() - centerY;

                double hypotenuse = Math.sqrt(x * x + y * y);

                double theta = Math.toDegrees(Math.atan(Math.abs(y) / Math.abs(x)));

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        Preferences.wd = updateWindDirectionBasedOnTapLocation(x, y, theta);
                        setWindDirectionImageWithText(Preferences.wd, dialog.findViewById(R.id.zoom_hud_wd), dialog.findViewById(R.id.zoom_hud_wd_angle), context);
                        break;

                    case MotionEvent.ACTION_UP:
                        Preferences.instance.saveSettings();
                        break;
                }


                return true;
            }
        });

        // On blur the azimuth is parsed. A value outside 0 to 360 keeps the previous one and a
        // parse failure is swallowed; settings are then saved and the images redrawn. On focus the
        // keyboard is forced open.
        dialog.findViewById(R.id.zoom_et_hud_az).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        double az = FieldGrabber.GetValue((EditText) dialog.findViewById(R.id.zoom_et_hud_az), 29);
                        // 0 to 360 inclusive is accepted, so entering 400 keeps the previous
                        // azimuth.
                        if (az < 0.0 || az > 360.0) {
                            az = Preferences.azimuth;
                        }
                        Preferences.azimuth = az;
                    } catch (Exception e) {

                    }

                    Preferences.instance.saveSettings();
                    setWindDirectionImage(Preferences.wd, Preferences.azimuth, dialog.findViewById(R.id.hud_wd_global), dialog.findViewById(R.id.hud_wd_internal), true);
                } else {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        // The wind direction field follows the same rules and redraws the dial for the current
        // wind type.
        dialog.findViewById(R.id.zoom_et_hud_wd).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        double wd = FieldGrabber.GetValue((EditText) dialog.findViewById(R.id.zoom_et_hud_wd), 29);
                        if (wd < 0.0 || wd > 360.0) {
                            wd = Preferences.wd;
                        }
                        Preferences.wd = wd;
                    } catch (Exception e) {

                    }
                    Preferences.instance.saveSettings();
                    if (Preferences.wind_type == 1) {
                        setWindDirectionImage(Preferences.wd, Preferences.azimuth, dialog.findViewById(R.id.hud_wd_global), dialog.findViewById(R.id.hud_wd_internal), false);
                    } else {
                        setWindDirectionImageWithText(Preferences.wd, dialog.findViewById(R.id.zoom_hud_wd), dialog.findViewById(R.id.zoom_hud_wd_angle), context);
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        // The fields are seeded from the loaded Environment after all the listeners are set.
        FieldFormatter.Update((TextView) dialog.findViewById(R.id.zoom_et_hud_az), environment.azimuth, 28);
        FieldFormatter.Update((TextView) dialog.findViewById(R.id.zoom_et_hud_wd), environment.winddirection, 28);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.0f);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Shared stepper state: the last value read or written by a stepper. check_input_edited sets
     * it on touch-down, and the step methods update it.
     */
    private static Double temp_current_value = 0.0;

    /**
     * Delay before the next repeat, in ms. It is reset on touch-down and lowered by 50 per repeat
     * down to 20: 250, 200, 150, 100, 50, 20, 20.
     */
    private static int increment_delay = 250;
    /**
     * Starting delay that the range steppers reset to on touch-down.
     */
    private static int default_increment_delay = 250;

    /**
     * Set on touch-down and cleared on ACTION_UP; a step chain checks it before each step.
     */
    private static boolean is_held_down = false;
    /**
     * Incremented on each touch-down. A scheduled repeat continues only if this still equals the
     * id it captured, so a chain from an earlier press stops once a new press starts.
     */
    private static int touchdown_id = 0;

    /**
     * Applies one step now, then schedules the next on the main looper after increment_delay. Each
     * run shortens the delay, so holding speeds up until it reaches the 20 ms floor. Releasing
     * clears is_held_down, and the next call returns without stepping.
     */
    private static void incrementDelayed(final Double increment_value, final Integer data_type, final Double max_value, final int touchid, final EditText et, final String customFormat) {
        if (!is_held_down) {
            return;
        }

        incrementValue(increment_value, data_type, max_value, et, customFormat);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (touchid == touchdown_id) {
                            // Starting from 250, the waits add up to 250 + 200 + 150 + 100 + 50 =
                            // 750 ms, after which steps come every 20 ms.
                            increment_delay = increment_delay - 50;
                            if (increment_delay < 20) {
                                increment_delay = 20;
                            }
                            incrementDelayed(increment_value, data_type, max_value, touchid, et, customFormat);
                        }
                    }
                },
                increment_delay);
    }

    /**
     * Reads the field fresh on each step, so edits typed between repeats are respected. The limit
     * is checked before adding, so a step larger than the remaining gap ends past max_value.
     */
    private static void incrementValue(final Double increment_value, final Integer data_type, final Double max_value, final EditText et, final String customFormat) {
        temp_current_value = FieldGrabber.GetValue(et, data_type);
        if (temp_current_value >= max_value) {
            return;
        }

        temp_current_value += increment_value;

        FieldFormatter.Update(et, temp_current_value, data_type, customFormat);
    }

    /**
     * Mirror of incrementDelayed; its max_value parameter carries the lower bound, which the
     * callers pass as 0.0.
     */
    private static void decrementDelayed(final Double increment_value, final Integer data_type, final Double max_value, final int touchid, final EditText et, final String customFormat) {
        if (!is_held_down) {
            return;
        }

        decrementValue(increment_value, data_type, max_value, et, customFormat);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (touchid == touchdown_id) {
                            increment_delay = increment_delay - 50;
                            if (increment_delay < 20) {
                                increment_delay = 20;
                            }
                            decrementDelayed(increment_value, data_type, max_value, touchid, et, customFormat);
                        }
                    }
                },
                increment_delay);
    }

    /**
     * Same read-then-step as incrementValue, moving toward min_value. From 0.5 with step 1 the
     * check passes and the field becomes -0.5; the next pass stops.
     */
    private static void decrementValue(final Double increment_value, final Integer data_type, final Double min_value, final EditText et, final String customFormat) {
        temp_current_value = FieldGrabber.GetValue(et, data_type);
        if (temp_current_value <= min_value) {
            return;
        }

        temp_current_value -= increment_value;

        FieldFormatter.Update(et, temp_current_value, data_type, customFormat);
    }

    /**
     * Clamps a typed value into [min, max] before a hold starts. An out-of-range value rewrites
     * the field with the bound, so 9000 with max 8500 becomes 8500; an in-range value is just
     * recorded in temp_current_value.
     */
    private static void check_input_edited(final Context context, final Integer data_type, final Double min_value, final Double max_value, final EditText et) {
        Double proposeNewValue = FieldGrabber.GetValue(et, data_type);
        if (proposeNewValue > max_value || proposeNewValue < min_value) {
            if (proposeNewValue > max_value) {
                temp_current_value = max_value;
            }
            if (proposeNewValue < min_value) {
                temp_current_value = min_value;
            }
            FieldFormatter.Update(et, temp_current_value, data_type);
        } else {
            temp_current_value = proposeNewValue;
        }
    }

    /**
     * Makes the whole frame a tap target for its field. Select-all is turned on and focus is
     * cleared, then focus is requested in a posted runnable so the field gains focus afresh after
     * the click finishes. The keyboard is then forced open.
     */
    public static void setupField(LinearLayout frame, final EditText et, final Context context) {
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setSelectAllOnFocus(true);
                et.clearFocus();
                et.post(() -> {
                    et.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
                });
            }
        });
    }

    /**
     * Rotates the wind arrow by windDirection degrees; when updateazimuth is true, the inner image
     * is also rotated by azimuth.
     */
    private static void setWindDirectionImage(double windDirection, double azimuth, ImageView img, ImageView img_internal, boolean updateazimuth) {
        if (updateazimuth) {
            Utilities.calculateWindDirectionFromRelative(windDirection, azimuth);
            img_internal.setRotation((float) azimuth);
        }
        img.setRotation((float) windDirection);
    }

    /**
     * Picks a clock-face image in 15-degree steps by rounding windDirection / 15: 37 gives 2.47,
     * which rounds to 2 and selects ic_wd_100, and 352 gives 23 and selects ic_wd_1130. Positions
     * 0 and 24, meaning under 7.5 or from 352.5 up, and any position outside 1 to 23 use
     * ic_wd_1200.
     */
    private static void setWindDirectionImageWithText(double windDirection, ImageView imageView, TextView textView, Context context) {
        int windPosition = (int) Math.round(windDirection / 15.0);

        switch (windPosition) {
            case 1:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_1230));
                break;
            case 2:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_100));
                break;
            case 3:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_130));
                break;
            case 4:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_200));
                break;
            case 5:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_230));
                break;
            case 6:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_300));
                break;
            case 7:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_330));
                break;
            case 8:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_400));
                break;
            case 9:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_430));
                break;
            case 10:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_500));
                break;
            case 11:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_530));
                break;
            case 12:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_600));
                break;
            case 13:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_630));
                break;
            case 14:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_700));
                break;
            case 15:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_730));
                break;
            case 16:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_800));
                break;
            case 17:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_830));
                break;
            case 18:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_900));
                break;
            case 19:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_930));
                break;
            case 20:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_1000));
                break;
            case 21:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_1030));
                break;
            case 22:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_1100));
                break;
            case 23:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_1130));
                break;
            default:
                imageView.setImageDrawable(context.getDrawable(R.drawable.ic_wd_1200));
                break;
        }

        // The text uses the unrounded direction, so it can read 37 while the image snaps to
        // position 2.
        FieldFormatter.Update(textView, windDirection, 25);
    }

    /**
     * Converts a dial tap to a wind direction in 15-degree steps from 0 to 345, using screen
     * coordinates. As theta rises, the upper right runs from 90 down to 0, the lower right from 90
     * up to 180, the lower left from 270 down to 180, and the upper left from 270 up to 0. A tap
     * at 45 degrees gives 60, 120, 240 and 300 in those quadrants.
     */
    private static double updateWindDirectionBasedOnTapLocation(double x, double y, double theta) {
        double radial = 90;

        if (x >= 0.0 && y <= 0.0) { // 0 to 90
            // A theta of exactly 0, a tap on the horizontal axis, matches no range and takes the
            // last branch, which gives 0 in this quadrant.
            if (theta > 0 && theta <= 15) {
                radial = 90;
            } else if (theta > 15 && theta <= 30) {
                radial = 75;
            } else if (theta > 30 && theta <= 45) {
                radial = 60;
            } else if (theta > 45 && theta <= 60) {
                radial = 45;
            } else if (theta > 60 && theta <= 75) {
                radial = 30;
            } else if (theta > 75 && theta <= 85) {
                radial = 15;
            } else {
                radial = 0;
            }
        } else if (x >= 0.0 && y > 0.0) { // 90 to 180
            if (theta > 0 && theta <= 15) {
                radial = 90;
            } else if (theta > 15 && theta <= 30) {
                radial = 105;
            } else if (theta > 30 && theta <= 45) {
                radial = 120;
            } else if (theta > 45 && theta <= 60) {
                radial = 135;
            } else if (theta > 60 && theta <= 75) {
                radial = 150;
            } else if (theta > 75 && theta < 85) {
                radial = 165;
            } else {
                radial = 180;
            }
        } else if (x < 0.0 && y > 0.0) { // 180 to 270
            radial = 270;
            if (theta > 0 && theta <= 15) {
                radial = 270;
            } else if (theta > 15 && theta <= 30) {
                radial = 255;
            } else if (theta > 30 && theta <= 45) {
                radial = 240;
            } else if (theta > 45 && theta <= 60) {
                radial = 225;
            } else if (theta > 60 && theta <= 75) {
                radial = 210;
            } else if (theta > 75 && theta < 85) {
                radial = 195;
            } else {
                radial = 180;
            }
        } else { // 270 to 360
            radial = 270;
            if (theta > 0 && theta <= 15) {
                radial = 270;
            } else if (theta > 15 && theta <= 30) {
                radial = 285;
            } else if (theta > 30 && theta <= 45) {
                radial = 300;
            } else if (theta > 45 && theta <= 60) {
                radial = 315;
            } else if (theta > 60 && theta <= 75) {
                radial = 330;
            } else if (theta > 75 && theta <= 85) {
                radial = 345;
            } else {
                radial = 0;
            }
        }

        return radial;
    }
}
