/*
 * Builds and shows the app's dialogs: settings, languages, puzzle description, hint purchase,
 * difficulty pickers, a more/less popup and yes/no or OK alerts. Several screens start from
 * getBaseDialog, which sets up a dialog from a layout and sizes its window once it shows. The
 * settings and languages screens then collect every Switch with findAllSwitches and bind each one
 * to a preference named by its tag. Results go back through callbacks, either
 * DialogInterface.OnClickListener with a count or level in the which argument, or
 * OnValueChangeListener with a value. Several handlers also write static fields in Settings and
 * rebuild Game.mKeyboard, so those changes take effect at once.
 */
package com.obnevo.puzzlefeedblind.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.android.billingclient.api.SkuDetails;
import com.obnevo.puzzlefeedblind.Billing;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.util.ArrayList;

/**
 * Holds no state of its own; every method is static and builds a new Dialog on each call, so
 * nothing is shared between two dialogs except the static fields in Settings and Game.
 */
public class DialogHelper {

    /**
     * Passing 0 as extended_layout_id shows only the base settings; any other id is inflated into
     * the extended area before the switches are bound.
     */
    public static void showSettingsDialog(Context ctx, int extended_layout_id)
    {
        Dialog dialog = getBaseDialog(ctx, R.layout.dialog_settings_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PuzzleFeedActivity.sendTrackEvent("show_dialog", "showSettingsDialog", 1, "");
        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final AppCompatButton btnKeybSize = dialog.findViewById(R.id.bt_keyboard_size);
        // The label shows the stored size by exact float comparison; a value other than 1, 1.5 or
        // 2 leaves the layout's default text on the button.
        if(Settings.KEYBOARD_SIZE == 1f) {
            btnKeybSize.setText(ctx.getResources().getString(R.string.keyb_size_small));
            btnKeybSize.setContentDescription(ctx.getResources().getString(R.string.keyb_size_small));
        }
        else if(Settings.KEYBOARD_SIZE == 1.5f) {
            btnKeybSize.setText(ctx.getResources().getString(R.string.keyb_size_mid));
            btnKeybSize.setContentDescription(ctx.getResources().getString(R.string.keyb_size_mid));
        }
        else if(Settings.KEYBOARD_SIZE == 2f) {
            btnKeybSize.setText(ctx.getResources().getString(R.string.keyb_size_big));
            btnKeybSize.setContentDescription(ctx.getResources().getString(R.string.keyb_size_big));
        }

        btnKeybSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap cycles the size 1 -> 1.5 -> 2 -> 1: from 2 the sum is 2.5, which is
                // above 2 and wraps to 1. Half steps are exact in binary floating point, so the
                // equality checks below still match.
                Settings.KEYBOARD_SIZE += 0.5;
                if(Settings.KEYBOARD_SIZE > 2f)
                {
                    Settings.KEYBOARD_SIZE = 1f;
                }
                // The new size is saved under the same key before the live keyboard, if one
                // exists, is laid out again with it.
                Settings.setFloat(ctx, "KEYBOARD_SIZE", Settings.KEYBOARD_SIZE);
                if(Game.mKeyboard != null)
                {
                    Game.mKeyboard.relayout();
                }
                if(Settings.KEYBOARD_SIZE == 1f) {
                    btnKeybSize.setText(ctx.getResources().getString(R.string.keyb_size_small));
                    btnKeybSize.setContentDescription(ctx.getResources().getString(R.string.keyb_size_small));
                }
                else if(Settings.KEYBOARD_SIZE == 1.5f) {
                    btnKeybSize.setText(ctx.getResources().getString(R.string.keyb_size_mid));
                    btnKeybSize.setContentDescription(ctx.getResources().getString(R.string.keyb_size_mid));
                }
                else if(Settings.KEYBOARD_SIZE == 2f) {
                    btnKeybSize.setText(ctx.getResources().getString(R.string.keyb_size_big));
                    btnKeybSize.setContentDescription(ctx.getResources().getString(R.string.keyb_size_big));
                }
                // Sending a focus event makes a screen reader announce the new label right after
                // the tap.
                btnKeybSize.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });


        final AppCompatButton btnKeybOrder = dialog.findViewById(R.id.bt_keyboard_order);
        // The label is set from the stored order before the click handler can change it.
        updateKeyboardOrderText(ctx, btnKeybOrder);


        btnKeybOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles between 0 and 1; any other stored value becomes 0 on the first tap.
                Settings.KEYBOARD_ORDER = (Settings.KEYBOARD_ORDER == 0) ? 1 : 0;
                Settings.setInt(ctx, "KEYBOARD_ORDER", Settings.KEYBOARD_ORDER);
                if(Game.mKeyboard != null)
                {
                    // The order changes which keys go where, so the keyboard is rebuilt, while a
                    // size change above only needs a relayout.
                    Game.mKeyboard.rebuild();
                }
                updateKeyboardOrderText(ctx, btnKeybOrder);
                btnKeybOrder.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });
        // The whole row holding the button is hidden, not just the button, unless Game.lang_ru is
        // set.
        if(!Game.lang_ru)
        {
            ((View)btnKeybOrder.getParent()).setVisibility(View.GONE);
        }


        // One listener serves all switches: each switch's tag is its preference key, so a switch
        // without a tag would throw when toggled.
        final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean state)
            {
                Settings.setBoolean(ctx, button.getTag().toString(), state);
            }
        };


        LinearLayout lytMain = dialog.findViewById(R.id.lyt_settings_content);
        LinearLayout lytExtended = dialog.findViewById(R.id.lyt_settings_extended);
        if(extended_layout_id != 0)
        {
            // Inflating with lytExtended as root attaches the extra layout inside it.
            LayoutInflater.from(ctx).inflate(extended_layout_id, lytExtended);
        }

        ArrayList<Switch> list = new ArrayList<>();
        findAllSwitches(lytMain, list);

        for(Switch s: list)
        {
            // The stored state is applied before the listener is attached, so filling in the
            // initial values does not write them back to Settings.
            s.setChecked(Settings.getBoolean(ctx, (String) s.getTag()));
            s.setOnCheckedChangeListener(switchListener);
        }

        dialog.show();
    }

    /**
     * Keeps the button's text and spoken description equal; an order other than 0 or 1 leaves both
     * unchanged.
     */
    private static void updateKeyboardOrderText(Context ctx, AppCompatButton bt)
    {
        if(Settings.KEYBOARD_ORDER == 0) {
            bt.setText(ctx.getResources().getString(R.string.keyb_order_qwerty));
            bt.setContentDescription(ctx.getResources().getString(R.string.keyb_order_qwerty));
        }
        else if(Settings.KEYBOARD_ORDER == 1) {
            bt.setText(ctx.getResources().getString(R.string.keyb_order_abc));
            bt.setContentDescription(ctx.getResources().getString(R.string.keyb_order_abc));
        }
    }

    public static void showTextDescriptionDialog(final CanvasActivity activity, final CardPageElementItem puzzleCard)
    {
        // A null card shows nothing and speaks nothing.
        if(puzzleCard == null)
        {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Window;
        PuzzleFeedActivity.sendTrackEvent("show_dialog", "showTextDescriptionDialog", 1, "");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // themes 2 and 3 use the high-contrast layout
        if(Settings.THEME == Settings.THEME_CONTRAST_LIGHT || Settings.THEME == Settings.THEME_CONTRAST_DARK)
            dialog.setContentView(R.layout.dialog_puzzle_description_contrast);
        else
            dialog.setContentView(R.layout.dialog_puzzle_description);
        dialog.setCancelable(true);

        // The size is prepared here but only applied after show() further down.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Stops any text-to-speech still reading the description when the dialog closes;
                // the Done button does the same.
                activity.ttsStop();
            }
        });

        dialog.findViewById(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.ttsStop();
            }
        });


        ((TextView)dialog.findViewById(R.id.title)).setText(puzzleCard.getPuzzleObject().getName());
        TextView tvDescription = dialog.findViewById(R.id.puzzle_description);
        tvDescription.setText(puzzleCard.getPuzzleObject().getDescription());
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        // Moves screen-reader focus to the description so it is read first.
        tvDescription.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        // The app speaks the description itself only when no accessibility service is active and
        // TTS is enabled, so a screen reader and the app do not both read it.
        if(!Settings.isAccessibilityEnabled() && Settings.TTS_ENABLED) activity.speak(tvDescription.getText().toString(), null);
    }

    /**
     * Offers one button per hint product; the chosen hint count is passed to the callback as the
     * which argument.
     */
    static public void showBillingBuyTicketDialog(Context activity, final Billing billing, final DialogInterface.OnClickListener callback)
    {

        Resources res = activity.getResources();
        Dialog dialog = getBaseDialog(activity, R.layout.dialog_simple_difficulty, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        PuzzleFeedActivity.sendTrackEvent("show_dialog", "showBillingBuyTicketDialog", 1, "");

        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((TextView) dialog.findViewById(R.id.title)).setText(res.getString(R.string.buy_hints_title));

        LinearLayout lytMain = dialog.findViewById(R.id.lyt_content);

        // With a null list the dialog still shows, with only its title and close button.
        ArrayList<SkuDetails> skuList = billing.getmSkuDetails();
        if(skuList != null)
        {
            for(int i = 0; i<skuList.size(); i++)
            {
                String sku = skuList.get(i).getSku();
                // Only product ids starting with "hints" get a button, and each must have a number
                // after its first underscore: "hints_10" gives 10. Any other form makes the split
                // or parseInt throw.
                if(sku != null && sku.startsWith("hints"))
                {
                    final int count = Integer.parseInt(sku.split("_")[1]);
                    LinearLayout btLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.default_button, null);
                    AppCompatButton bt_level = btLayout.findViewById(R.id.bt_difficulty_select);
                    String title = skuList.get(i).getTitle();
                    // Text from the first "(" on is cut off: "10 hints (Puzzle)" becomes "10 hints
                    // ", then the line below adds ". " and the price, e.g. "10 hints . 0.99".
                    if(title.contains("(")) title = title.split("\\(")[0];

                    title = new StringBuilder().append(title).append(". ").append(skuList.get(i).getPrice()).toString();

                    bt_level.setText(title);
                    bt_level.setContentDescription(title);
                    bt_level.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before the callback runs, so the callback
                            // can open another dialog.
                            dialog.dismiss();
                            if(callback != null) callback.onClick(dialog, count);
                        }
                    });

                    lytMain.addView(btLayout);
                }
            }
        }
        dialog.show();
    }


    /**
     * Builds one button for each difficulty level of the card's puzzle, numbering levels from 1.
     */
    public static void showDifficultSimpleDialog(Context activity, final CardPageElementItem card, final DialogInterface.OnClickListener callback)
    {
        Dialog dialog = getBaseDialog(activity, R.layout.dialog_simple_difficulty, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Resources res = activity.getResources();
        PuzzleFeedActivity.sendTrackEvent("show_dialog", "showDifficultSimpleDialog", 1, "");

        // Replaces the animation that getBaseDialog set, before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.ScaleFromCenter_Window;
        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout lytMain = dialog.findViewById(R.id.lyt_content);

        for(int i = 0; i< card.getPuzzleObject().getNumberOfDifficultyLevels(); i++)
        {
            LinearLayout btLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.default_button, null);
            AppCompatButton bt_level = btLayout.findViewById(R.id.bt_difficulty_select);
            // Levels are 1-based: a puzzle with 3 levels gives buttons 1, 2 and 3, and the
            // callback receives that number.
            final int diff_id = i+1;
            String text = card.getDifficultyString(diff_id, activity);
            bt_level.setText(text);
            bt_level.setContentDescription(text);
            bt_level.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(callback != null) callback.onClick(dialog, diff_id);
                }
            });

            lytMain.addView(btLayout);
        }
        dialog.show();
    }

    /**
     * Shows a small undimmed popup next to anchor; callback must not be null, since both icons
     * call it without a check.
     */
    public static void showMoreLessDialog(final Context ctx, View anchor, final OnValueChangeListener callback)
    {

        final Dialog dialog = new Dialog(ctx);

        dialog.getWindow().getAttributes().windowAnimations = R.style.PopUpAnimation;
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A transparent window background lets the popup's own shape show without the dialog
        // frame.
        dialog.getWindow().setBackgroundDrawable((new ColorDrawable(Color.TRANSPARENT)));

        PuzzleFeedActivity.sendTrackEvent("show_dialog", "showMoreLessDialog", 1, "");

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup_like);
        dialog.setCancelable(true);

        ImageView imgMore = dialog.findViewById(R.id.imgMore);
        ImageView imgLess = dialog.findViewById(R.id.imgLess);

        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More reports +1 and less reports -1, each followed by closing the popup.
                callback.valueChange(1);
                dialog.dismiss();
            }
        });
        imgLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.valueChange(-1);
                dialog.dismiss();
            }
        });

        int[] anchorCoords = new int[2];
        anchor.getLocationOnScreen(anchorCoords);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner.
        lp.gravity = Gravity.TOP|Gravity.LEFT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Anchor at (100, 500) with size 80x60 gives x = 140 (its horizontal middle) and y = 440,
        // one anchor height above its top.
        lp.x = anchorCoords[0] + anchor.getWidth()/2;
        lp.y = anchorCoords[1] - anchor.getHeight();

        // Here the attributes are set before show(), unlike the dialogs that size themselves in an
        // OnShowListener.
        dialog.getWindow().setAttributes(lp);
        dialog.show();

    }

    /**
     * Shows a tick slider near anchor with levelsCount ticks, starting at defValue, and reports
     * the value while it moves and again on release.
     */
    public static void showDifficultDialog(Context ctx, View anchor, int levelsCount, int defValue, final OnValueChangeListener callback)
    {

        final Dialog dialog = new Dialog(ctx);

        dialog.getWindow().getAttributes().windowAnimations = R.style.PopUpAnimation;
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable((new ColorDrawable(Color.TRANSPARENT)));

        PuzzleFeedActivity.sendTrackEvent("show_dialog", "showDifficultDialog", 1, "");

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup_difficulty);
        dialog.setCancelable(true);

        final TickSeekBar seekBarView = dialog.findViewById(R.id.listener);
        seekBarView.setTickCount(levelsCount);
        seekBarView.setProgress(defValue);
        seekBarView.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Called for each change during the drag, so the callback sees values before the
                // final one.
                callback.valueChange(seekParams.progress);
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                // On release the final progress is reported once more and the popup closes, so the
                // last value may arrive twice.
                callback.valueChange(seekBar.getProgress());
                dialog.dismiss();
            }
        });

        int[] anchorCoords = new int[2];
        anchor.getLocationOnScreen(anchorCoords);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.gravity = Gravity.TOP|Gravity.LEFT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.x = anchorCoords[0] + anchor.getWidth()/2;
        // Unlike the more/less popup, the slider's top edge lines up with the anchor's top, with
        // no upward shift.
        lp.y = anchorCoords[1];

        dialog.getWindow().setAttributes(lp);
        dialog.show();

    }



    /**
     * Can be called from any thread: on the main thread the dialog is built at once, otherwise the
     * build is posted to the activity's UI thread.
     */
    static public void showAlertYesNoDialog(final Activity activity, final String title, final String text, final DialogInterface.OnClickListener callback)
    {

        if(Looper.myLooper() == Looper.getMainLooper()) {
            showAlertYesNoDialogMain(activity, title, text, false, callback);
        }
        else
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertYesNoDialogMain(activity, title, text, false, callback);
                }
            });
        }
    }

    /**
     * Same as the yes/no alert but with justOk set, so only a single OK button shows.
     */
    static public void showAlertOKDialog(final Activity activity, final String title, final String text, final DialogInterface.OnClickListener callback)
    {

        if(Looper.myLooper() == Looper.getMainLooper()) {
            showAlertYesNoDialogMain(activity, title, text, true, callback);
        }
        else
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertYesNoDialogMain(activity, title, text, true, callback);
                }
            });
        }
    }
    /**
     * Shared builder for both alert kinds; it must run on the main thread, which the two public
     * wrappers arrange.
     */
    static private void showAlertYesNoDialogMain(final Context activity, final String title, final String text, boolean justOk, final DialogInterface.OnClickListener callback)
    {
        final Dialog dialog = new Dialog(activity);

        dialog.getWindow().getAttributes().windowAnimations = R.style.ScaleFromCenter_Window;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // themes 2 and 3 use the high-contrast layout
        if(Settings.THEME == Settings.THEME_CONTRAST_LIGHT || Settings.THEME == Settings.THEME_CONTRAST_DARK)
            dialog.setContentView(R.layout.dialog_custom_yes_no_contrast);
        else
            dialog.setContentView(R.layout.dialog_custom_yes_no);

        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.horizontalMargin = activity.getResources().getDimension(R.dimen.spacing_mlarge);

        ((TextView)dialog.findViewById(R.id.title)).setText(title);
        ((TextView)dialog.findViewById(R.id.text)).setText(text);

        // Closing with the X button dismisses without calling the callback, so the callback gets
        // no answer in that case.
        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AppCompatButton bt_yes = dialog.findViewById(R.id.bt_yes);
        bt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(callback != null)
                {
                    // The yes button reports BUTTON_POSITIVE and the no button BUTTON_NEGATIVE,
                    // each after dismissing the dialog.
                    callback.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        AppCompatButton bt_no = dialog.findViewById(R.id.bt_no);
        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(callback != null)
                    callback.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        // In OK mode the yes button is relabeled OK and the no button is removed from the layout.
        if(justOk)
        {
            bt_yes.setText(activity.getResources().getString(R.string.ok));
            bt_no.setVisibility(View.GONE);
        }

        dialog.show();

        dialog.getWindow().setAttributes(lp);

        // The alert text is only spoken by the app for a CanvasActivity, since that is where
        // speak() is available.
        if(!Settings.isAccessibilityEnabled() && Settings.TTS_ENABLED && activity instanceof CanvasActivity)
        {
            ((CanvasActivity) activity).speak(text, null);
        }
    }


    /**
     * Lets the user choose extra content languages; the activity restarts only if the saved set
     * changed by the time Done is pressed.
     */
    public static void showLanguagesDialog(final PuzzleFeedActivity activity)
    {
        
        final Dialog dialog = getBaseDialog(activity, R.layout.dialog_languages_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A snapshot of the saved languages, compared case-insensitively on Done to decide whether
        // to restart.
        final String additional_lang_before = Settings.getAdditionalLanguagesString(activity);
        PuzzleFeedActivity.sendTrackEvent("show_dialog", "showLanguagesDialog", 1, "");

        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle is saved at once, so closing with X keeps the changes but skips the
                // restart that Done would do.
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!additional_lang_before.equalsIgnoreCase(Settings.getAdditionalLanguagesString(activity)))
                {
                    activity.restartActivity();
                }
            }
        });

        final ArrayList<Switch> switches = new ArrayList<>();
        final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean state) {
                // The whole list is rebuilt from every switch on each toggle, leaving out
                // Game.lang, which is always on and is never stored as an extra language.
                ArrayList<String> newAdditionalLangList = new ArrayList<>();
                for(Switch s: switches)
                {
                    String tag = s.getTag().toString();
                    if(s.isChecked() && !Game.lang.equalsIgnoreCase(tag))
                    {
                        newAdditionalLangList.add(s.getTag().toString());
                    }
                }
                Settings.setAdditionalLanguages(activity, newAdditionalLangList.toArray(new String[0]));
            }
        };

        LinearLayout lytMain = dialog.findViewById(R.id.lyt_settings_content);
        findAllSwitches(lytMain, switches);

        for(Switch s: switches)
        {
            boolean checked = false;
            // The current language's switch is forced on and disabled so it cannot be turned off.
            if(Game.lang.equalsIgnoreCase(s.getTag().toString()))
            {
                checked = true;
                s.setChecked(true);
                s.setEnabled(false);
            }
            // A switch is also on if its tag matches any saved extra language, ignoring case; with
            // no saved list only the current language is on.
            if(Settings.ADDITIONAL_LANGUAGES != null)
            {
                for(String lang: Settings.ADDITIONAL_LANGUAGES)
                {
                    if(lang.equalsIgnoreCase(s.getTag().toString()))
                    {
                        checked = true;
                        break;
                    }
                }
            }
            s.setChecked(checked);
            // The listener is attached after the initial state is set, so restoring the state does
            // not save the list again.
            s.setOnCheckedChangeListener(switchListener);
        }
        dialog.show();
    }
    
    /**
     * Returns a dialog that is set up but not shown; the caller adds handlers and calls show().
     * The OnShowListener then applies w and h, e.g. MATCH_PARENT wide and WRAP_CONTENT high.
     */
    private static Dialog getBaseDialog(Context ctx, int layoutId, final int w, final int h)
    {
        final Dialog dialog = new Dialog(ctx);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Window;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.setCancelable(true);
        // the requested size is applied once the dialog window exists
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = w;
                lp.height = h;
                dialog.getWindow().setAttributes(lp);
            }
        });
        return dialog;
    }

    
    /**
     * Walks the view tree depth first and appends switches in layout order; out is not cleared
     * first, so reusing a list adds to what it already holds.
     */
    private static void findAllSwitches(ViewGroup lyt, ArrayList<Switch> out)
    {
        for(int i = 0; i<lyt.getChildCount(); i++)
        {
            View v = lyt.getChildAt(i);
            if(v instanceof Switch)
            {
                out.add((Switch) v);
            }
            else if(v instanceof ViewGroup)
            {
                findAllSwitches((ViewGroup) v, out);
            }
        }
    }
}
