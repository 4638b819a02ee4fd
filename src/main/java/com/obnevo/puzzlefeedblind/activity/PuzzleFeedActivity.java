/*
 * Runs the main puzzle feed: onCreate sets up the toolbar, bottom navigation, swipe-to-refresh and
 * a RecyclerView that PuzzleDataLoader fills, and starts sign-in state, Remote Config, billing and
 * ads. Tapping a card opens CanvasActivity or shows a subscribe or warning dialog, and the opened
 * card is kept in mOpenObject so onStart can refresh it once solved. The theme is read from
 * Settings in getTheme and applied by recreating the activity. Speech uses a lazily created
 * TextToSpeech engine whose readiness flag is set asynchronously. Static fields set in onCreate
 * back static helpers such as sendTrackEvent and LaunchReviewFlow.
 */
package com.obnevo.puzzlefeedblind.activity;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.transition.Fade;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.animation.ArgbEvaluatorCompat;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.obnevo.puzzlefeedblind.AdModule;
import com.obnevo.puzzlefeedblind.Billing;
import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.util.GridLayoutItemDecoration;
import com.obnevo.puzzlefeedblind.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PuzzleFeedActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    public static final int TEST_PUZZLE_ID = 999;

    public static final String KEY_LIKE = "like_";

    /**
     * Request code passed to startActivityForResult in signIn and matched again in
     * onActivityResult; the two must stay equal.
     */
    private static final int RC_SIGN_IN = 26543;

    private AccessibilityManager mAccessibilityManager;

    private View.OnClickListener cardViewListener;

    /**
     * Static, so every instance of the activity shares it and the value outlives any one instance.
     */
    public static String lang = "en";

    private ProgressBar progress;
    private TextView mTicketsText;

    public static boolean isDebug;

    //should be initialized in onCreate
    public Billing bill;

    private PuzzleCardAdapter mCardAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Declared but not read or written by any method here.
     */
    private boolean loading_in_progress;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Starts at -1, which matches no orientation constant, so the first setRecyclerViewLayout call
     * always installs a layout manager.
     */
    private int _previous_orientation = -1;

    public static boolean lang_es = false;
    public static boolean lang_pt = false;
    public static boolean lang_ru = false;

    /**
     * Null until initTextToSpeech creates it; onDestroy shuts the engine down and sets this back
     * to null.
     */
    private TextToSpeech TTS;
    /**
     * Set only inside the engine's asynchronous onInit callback, so it can still be false just
     * after TTS is created; the speak methods check it before using the engine.
     */
    private boolean ttsEnabled;
    private AdModule mAdModule;

    //top
    private Toolbar mToolbar;

    private NestedScrollView scrollView;

    //bottom
    private BottomNavigationView mBottomNavigationBar;

    private TextView _header;
    private TextView _email;

    private static FirebaseAnalytics mFireBaseAnalytics;

    private MenuItem mSignInMenuItem;
    private MenuItem mSignOutMenuItem;

    private MenuItem mSubscibtion;

    private LinearLayout lyt_cards;
    /**
     * The card last opened from the feed; onStart reads it and clears it once the puzzle reports
     * solved.
     */
    private CardPageElementItem mOpenObject;
    private long mLastScrollUpdate;
    /**
     * Set to true every second by the loop in startAdUpdateThread and set back to false by
     * measureCurrentVisibleItem.
     */
    private boolean mAdUpdateAfterScroll;
    private View mCurrentVisibleView;
    private int mCurrentVisibleViewIndex;
    private MenuItem mDarkModeMenuItem;
    private MenuItem mLightModeMenuItem;


    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Set in onCreate; onReviewRequestResult passes it to launchReviewFlow, which needs an
     * Activity.
     */
    public static Activity Instance;

    /**
     * Stop flag for the startAdUpdateThread loop: onStop sets it and startAdUpdateThread clears
     * it.
     */
    private boolean interrupted;

    /**
     * Static and created at the end of onCreate, so LaunchReviewFlow called before any onCreate
     * fails inside its try block and only logs.
     */
    private static ReviewManager reviewManager;

    /**
     * Asks the review manager for a ReviewInfo; the result is handled asynchronously in
     * onReviewRequestResult, which launches the flow. Exceptions are logged, not rethrown.
     */
    public static void LaunchReviewFlow() {
        try {
            Log.v(Game.TAG, "request review flow");

            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(PuzzleFeedActivity::onReviewRequestResult);
        } catch (Exception e) {
            Log.e(Game.TAG, e.getLocalizedMessage(), e);
        }
    }

    private static void onReviewRequestResult(Task<ReviewInfo> task) {
        try {
            Log.v(Game.TAG, "request result: " + task.isSuccessful());

            // The flow can only start with a ReviewInfo from a successful request; on failure the
            // result is logged and no dialog is shown.
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(Instance, reviewInfo);
                flow.addOnCompleteListener(PuzzleFeedActivity::onReviewFlowDone);
            }else{
                //should not happened
                Log.d(Game.TAG,"Ask review failed, some error");
            }
        } catch (Exception e) {
            Log.e(Game.TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * End of the chain; it only logs the finished task.
     */
    private static void onReviewFlowDone(Task<Void> task) {
        Log.v(Game.TAG, "flow done");
        Log.v(Game.TAG, task.toString());
    }

    @Override
    public Resources.Theme getTheme() {

        // Each case layers one style over the base theme with force=true, so its attributes win. A
        // THEME value matching none of the four cases leaves the base theme unchanged.
        Resources.Theme theme = super.getTheme();
        switch (Settings.THEME) {
            case Settings.THEME_DEFAULT_LIGHT:
                theme.applyStyle(R.style.AppThemeDefaultLight, true);
                break;
            case Settings.THEME_DEFAULT_DARK:
                theme.applyStyle(R.style.AppThemeDefaultDark, true);
                break;
            case Settings.THEME_CONTRAST_LIGHT:
                theme.applyStyle(R.style.AppThemeDefaultLightContrast, true);
                break;
            case Settings.THEME_CONTRAST_DARK:
                theme.applyStyle(R.style.AppThemeDefaultDarkContrast, true);
                break;
        }

        return theme;
    }

    /**
     * Creates the engine at most once, and only when speech is turned on in Settings or
     * accessibility is enabled; otherwise TTS stays null and ttsEnabled stays false.
     */
    private void initTextToSpeech() {
        if (TTS == null && (Settings.TTS_ENABLED || Settings.isAccessibilityEnabled())) {
            TTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // Checks only the device language code, without country. If that language
                        // is not reported as available, speech falls back to US English.
                        int result = TTS.isLanguageAvailable(new Locale(Locale.getDefault().getLanguage()));
                        if (result == TextToSpeech.LANG_AVAILABLE) {
                            TTS.setLanguage(new Locale(Locale.getDefault().getLanguage()));
                        } else {
                            TTS.setLanguage(Locale.US);
                        }
                        TTS.setPitch(1.0f);
                        TTS.setSpeechRate(1.1f);
                        ttsEnabled = true;
                    } else if (status == TextToSpeech.ERROR) {
                        // On an init error the user gets a toast and ttsEnabled stays false, so
                        // later speak calls return without speaking.
                        Toast.makeText(PuzzleFeedActivity.this, R.string.tts_error, Toast.LENGTH_LONG).show();
                        ttsEnabled = false;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Log.v(Game.TAG, "Sign in activity result: " + resultCode);

            // The parsed response is not used; only resultCode decides whether sign-in counts as
            // successful.
            IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                signInSuccess(Save.firebaseAuth().getCurrentUser());
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it close this
        // activity and every activity below it in the task.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finishAffinity();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Switches between the grid and list layouts without recreating the activity.
        setRecyclerViewLayout(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before anything else so static helpers such as the review flow have an
        // activity to use.
        Instance = this;

        int sdkVersion = Build.VERSION.SDK_INT;

        // Window features must be requested before setContentView below, or the window throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setEnterTransition(new Fade());
        getWindow().setExitTransition(new Fade());

        mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);

        mAccessibilityManager =
                (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility state is copied into Settings before anything reads
        // Settings.isAccessibilityEnabled(), including the analytics event just below.
        Settings.isAccessibilityEnabled = mAccessibilityManager.isEnabled();
        Settings.isExploreByTouchEnabled = mAccessibilityManager.isTouchExplorationEnabled();
        initAnalitics();

        if (Settings.isAccessibilityEnabled()) {
            sendTrackEvent("talkback_on", "Activity onCreate", 1, "");
        } else {
            sendTrackEvent("talkback_off", "Activity onCreate", 1, "");
        }

        // Launch counter kept in persistent properties. The spoken hint is limited by nlaunches <
        // 3 and the welcome dialog near the end of onCreate by nlaunches < 5, so the dialog keeps
        // showing for two launches after the hint stops.
        int nlaunches = Tools.getIntProperty(this, "number_of_launches", 0);
        nlaunches = Tools.setIntProperty(this, "number_of_launches", nlaunches + 1);
        if (!Settings.isAccessibilityEnabled() && nlaunches < 3) {
            speak(getResources().getString(R.string.no_talkback_enabled));
        }

        Game.lang = Game.getLang(this);

        Settings.initSettingsListener(this);
        setContentView(R.layout.activity_main);

        //top
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Fades the toolbar background from the keyboard background color to the title background
        // color over 1.5 seconds.
        animateToolbarColor(mToolbar, Tools.getAttributeColorValue(R.attr.keyboardBackgroundColor, this), Tools.getAttributeColorValue(R.attr.tittleBackgroundColor, this));

        View mainLayout = findViewById(R.id.main_content);
        // The delegate only calls through to the default behavior, so events reach the parent as
        // usual.
        mainLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });

        bill = new Billing(this);
        mAdModule = new AdModule(this);

        // The app name string differs depending on whether accessibility is on; it is parsed as
        // HTML before being shown.
        String title = getResources().getString(
                Settings.isAccessibilityEnabled() ? R.string.app_name : R.string.app_name_low_vision);
        if (sdkVersion >= Build.VERSION_CODES.N) {
            mToolbar.setTitle(Html.fromHtml(title));
        } else {
            mToolbar.setTitle(Html.fromHtml(title));
        }

        // The spoken description joins the title and an info string with ". ", and the toolbar's
        // first child is hidden from accessibility so screen readers do not also read it.
        String fullTitle = title + ". " + getResources().getString(R.string.blind_title_info);
        mToolbar.setContentDescription(fullTitle);
        mToolbar.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        //set firebase offline work
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Firestore accepts settings only before the instance is otherwise used, so local
        // persistence is set here, before puzzles are loaded.
        firestore.setFirestoreSettings(settings);

        //mSwipeRefreshLayout layout

        mSwipeRefreshLayout = findViewById(R.id.pullToRefresh);
        // A pull only shows the spinner and hides it after 500 ms; nothing is reloaded.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // stop the refresh animation after a short delay
                Handler refreshHandler = new Handler();
                refreshHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 500);
            }
        });


        mBottomNavigationBar = findViewById(R.id.bottom_navigation);
        animateToolbarColor(mBottomNavigationBar, Tools.getAttributeColorValue(R.attr.keyboardBackgroundColor, this), Tools.getAttributeColorValue(R.attr.tittleBackgroundColor, this));
        Menu nav_menu = mBottomNavigationBar.getMenu();
        mSignInMenuItem = nav_menu.findItem(R.id.nav_menu_sign_in);
        mSignOutMenuItem = nav_menu.findItem(R.id.nav_menu_sign_out);
        mSubscibtion = nav_menu.findItem(R.id.nav_menu_subscription);

        MenuItem mStyleMenuItem = nav_menu.findItem(R.id.nav_style);
        // An alpha of 100 out of 255 dims the icon of a disabled style item.
        if (!mStyleMenuItem.isEnabled()) {
            (mStyleMenuItem.getIcon()).setAlpha(100);
        }

        if (Settings.isAccessibilityEnabled()) {
            mStyleMenuItem.setVisible(false);
        }

        mBottomNavigationBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem _item) {

                switch (_item.getItemId()) {
                    case R.id.nav_languages:
                        DialogHelper.showLanguagesDialog(PuzzleFeedActivity.this);
                        break;
                    case R.id.nav_menu_sign_in:
                        signIn();
                        break;
                    case R.id.nav_menu_sign_out:
                        signOut();
                        break;
                    case R.id.nav_menu_subscription:
                        // Users who already subscribe are sent to the Play Store subscription
                        // page; everyone else gets the subscribe dialog.
                        if (Game.HAS_SUBSCRIBE) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "https://play.google.com/store/account/subscriptions" +
                                                    "?sku=purchase_subscribe_500&package=com" +
                                                    ".obnevo.puzzlefeedblind"));
                            startActivity(browserIntent);
                        } else {
                            askSubscribe();
                        }

                        break;
                    case R.id.nav_style:
                        if (Billing.isAllPurchased()) {
                            // Switches THEME between the values 2 and 3 and saves the choice.
                            // finish() followed by startActivity(getIntent()) makes getTheme apply
                            // it to a fresh instance.
                            Settings.THEME = Settings.THEME == 2 ? 3 : 2;
                            Settings.setInt(PuzzleFeedActivity.this, "THEME", Settings.THEME);
                            finish();
                            startActivity(getIntent());
                        } else {
                            onlyForSubscribers();
                        }
                        break;
                }
                // Returning true marks every handled item as the selected one in the bar.
                return true;
            }
        });

        // Puzzle types and Remote Config are set up before sign-in and loading, so card data and
        // the free-play flag can use them.
        PuzzleObject.initPuzzleTypes(this);
        initFirebaseRemoteSettings();

        doSignInProcess();

        mCardAdapter = new PuzzleCardAdapter(new ArrayList<>());
        mCardAdapter.setOnItemClickListener(new PuzzleCardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, CardPageElementItem mItem, int position) {

                // Only status 1 opens a puzzle. Status 4 offers the subscription, and any other
                // status shows a cannot-load warning. A status 1 card with an id of 0 or less does
                // nothing.
                if (mItem.getStatus() != 1) {
                    if (mItem.getStatus() == 4) {
                        sendTrackEvent("show_dialog", "subscribe_info_on_click", 1, "");
                        DialogHelper.showAlertYesNoDialog(
                                PuzzleFeedActivity.this,
                                getResources().getString(R.string.subscribe),
                                getResources().getString(R.string.subscribe_info),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == DialogInterface.BUTTON_POSITIVE) {
                                            bill.subscribe("purchase_subscribe_500");
                                        }
                                    }
                                });
                    } else {
                        sendTrackEvent("show_dialog", "cant_load_puzzle", 1, "");
                        DialogHelper.showAlertOKDialog(
                                PuzzleFeedActivity.this,
                                getResources().getString(R.string.warning),
                                getResources().getString(R.string.cant_load_puzzle), null);
                    }
                } else if (mItem.id() > 0) {
                    final Intent intent = new Intent(PuzzleFeedActivity.this, CanvasActivity.class);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(PuzzleFeedActivity.this);
                    // Only the object key travels in the intent; CanvasActivity loads the puzzle
                    // from it.
                    intent.putExtra("object", mItem.getPuzzleObjectKey());
                    startActivity(intent, options.toBundle());
                    // Remembered so onStart can refresh this one card when the user returns.
                    mOpenObject = mItem;
                }
            }
        });
        mRecyclerView = findViewById(R.id.recycler_view);
        // Sets the starting layout for the current orientation; onConfigurationChanged keeps it in
        // step afterward.
        setRecyclerViewLayout(getResources().getConfiguration().orientation);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mCardAdapter);

        if (mCardAdapter != null) {
            if (mCardAdapter.getItemCount() > 0) {
                mCardAdapter.clearItemData();
            }
            // The adapter was created empty just above; PuzzleDataLoader fills it.
            PuzzleDataLoader.loadPuzzles(this, mCardAdapter, null);
        }

        if (!Settings.isAccessibilityEnabled() && nlaunches < 5) {
            DialogHelper.showAlertOKDialog(
                    PuzzleFeedActivity.this, getResources().getString(R.string.info),
                    getResources().getString(R.string.welcome_message),
                    null);
        }

        // Created last, so LaunchReviewFlow only works once onCreate has finished.
        reviewManager = ReviewManagerFactory.create(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem _ticket = menu.findItem(R.id.action_ticket);
        MenuItem _help = menu.findItem(R.id.action_help);

        // The ticket item uses a custom action view, so its text and click handler are set on that
        // view and not through onOptionsItemSelected.
        mTicketsText = _ticket.getActionView().findViewById(R.id.tickets_button);
        mTicketsText.setText("" + Game.getHintsCount(this));
        // The count is put into a formatted string so screen readers announce it in context, not
        // as a bare number.
        mTicketsText.setContentDescription(String.format(getResources().getString(R.string.total_tickets_formatted), mTicketsText.getText()));

        _ticket.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showBillingBuyTicketDialog(PuzzleFeedActivity.this, bill,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog passes the chosen option index, which becomes the
                                // product id; index 2 buys "hints_2".
                                bill.purchase("hints_" + i);
                            }
                        });
            }
        });

        // set visibility for ticket
        if (Settings.isAccessibilityEnabled()) {
            _help.setVisible(false);
            _ticket.setVisible(true);
        } else {
            _help.setVisible(true);
            _ticket.setVisible(true);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAdModule != null){
            mAdModule.destroy();
        }

        if (TTS != null) {
            // Releases the speech engine; setting TTS to null lets initTextToSpeech create a new
            // one if the instance is used again.
            TTS.shutdown();
            TTS = null;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both theme items save the choice and recreate the activity so getTheme applies the new
        // style.
        if (id == R.id.nav_theme_dark) {
            Settings.setTheme(Settings.THEME_CONTRAST_DARK, this);
            this.recreate();
        } else if (id == R.id.nav_theme_light) {
            Settings.setTheme(Settings.THEME_CONTRAST_LIGHT, this);
            this.recreate();
        } else if (id == R.id.nav_sign_out) {
            signOut();
        } else if (id == R.id.nav_sign_in) {
            doSignInProcess();
        }

        // The drawer closes after any item, including ids that match no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed here with no action. Help shows the welcome dialog and then
            // still falls through to the superclass.
            return true;
        } else if (id == R.id.action_help) {
            DialogHelper.showAlertOKDialog(
                    PuzzleFeedActivity.this, getResources().getString(R.string.info),
                    getResources().getString(R.string.welcome_message),
                    null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Purchase state is refreshed each time the activity returns to the foreground.
        if (bill != null) bill.queryPurchases();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(Game.TAG, "Start PuzzleFeedActivity");
        
        // Refreshes only the card last opened, and only once it reports solved. The update runs
        // off the UI thread; mOpenObject is cleared before it starts, so a later start will not
        // repeat it.
        if (mOpenObject != null && mOpenObject.isSolved(this)) {
            final CardPageElementItem openObject = mOpenObject;
            mOpenObject = null;
            Thread updateSingleObjectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    PuzzleDataLoader.updateSingleObject(PuzzleFeedActivity.this, 
                            openObject, mCardAdapter);
                }
            }, "Update single object thread");
            updateSingleObjectThread.start();
        }
        Log.v(Game.TAG, "Start PuzzleFeedActivity done");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the loop started by startAdUpdateThread within about one second.
        this.interrupted = true;
    }

    private void signInSuccess(FirebaseUser user){
        // The signed-in state is recorded even when user is null; saved data is loaded only for a
        // real user.
        Save.signedIn(this);
        if (user != null) {
            Log.v(Game.TAG, "Sign in success: " + user.getProviderId()
                    + ", " + user.getDisplayName());

            Save.loadDataSnapshot(this);
        }
        updateSignInMenuItems();
    }

    private void doSignInProcess() {
        // An existing session is treated like a fresh sign-in; with no user only the menu is
        // updated, so the sign-in item shows.
        FirebaseUser currentUser = Save.firebaseAuth().getCurrentUser();
        if (currentUser == null) {
            updateSignInMenuItems();
        } else {
            signInSuccess(currentUser);
        }
    }

    private void initFirebaseRemoteSettings() {
        try {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // Remote values are refetched at most every 7200 seconds, or on every fetch in debug
            // builds.
            long cacheExpiration = 7200; // 2 hour in seconds.
            // In debug builds every fetch retrieves values from the service.
            if (isDebug) {
                cacheExpiration = 0;
            }
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings
                    .Builder()
                    .setMinimumFetchIntervalInSeconds(cacheExpiration)
                    .build();
            // The steps run strictly in order (settings, then XML defaults, then fetch and
            // activate), each started from the previous step's completion callback.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                            if (task.isSuccessful()) {
                                //Loaded config setting OK
                                mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                                mFirebaseRemoteConfig.fetchAndActivate()
                                                        .addOnCompleteListener(PuzzleFeedActivity.this, new OnCompleteListener<Boolean>() {
                                                            @Override
                                                            public void onComplete(com.google.android.gms.tasks.Task
                                                                                           <Boolean> task) {
                                                                // A failed fetch is logged but the chain goes on
                                                                // with whatever values are active, the XML defaults
                                                                // or an earlier fetch.
                                                                if (!task.isSuccessful()) {
                                                                    Log.w(Game.TAG, "Activate remote config failed", task.getException());
                                                                }

                                                                // The remote flag sets billing to treat every item
                                                                // as purchased; the menu is refreshed so the
                                                                // subscription item can hide.
                                                                bill.setAllPurchased(
                                                                        mFirebaseRemoteConfig.getBoolean("puzzleblind_play_free"));
                                                                updateSignInMenuItems();
                                                                PuzzleObject.initDefaultStats(PuzzleFeedActivity.this);
                                                            }
                                                        });
                                            }
                                        });
                            } else {
                                // If the settings step fails, only the default stats are set up;
                                // the billing flag and menu are left as they were.
                                PuzzleObject.initDefaultStats(PuzzleFeedActivity.this);
                            }
                        }
                    });
        } catch (Exception ex) {
            // Only exceptions thrown while the chain is set up are caught here; failures inside
            // the callbacks are not.
            DBUtil.postError(ex);
        }
    }

    private void initAnalitics() {
    }

    private void animateToolbarColor(View view, int colorFrom, int colorTo) {
        // ArgbEvaluatorCompat blends each color channel separately, so the fade passes through
        // true in-between colors.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluatorCompat(), colorFrom, colorTo);
        colorAnimation.setDuration(1500);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    public static void sendTrackEvent(String category,
                                       String action, int value, String description) {

        Bundle bundle = new Bundle();
        // Spaces become underscores and ':', '(' and ')' are removed, so "show dialog (x)" is
        // stored as "show_dialog_x". The event name passed to logEvent is the raw category.
        bundle.putString("category", category.replace(" ", "_").
                replace(":", "").replace("(", "").replace(")", ""));
        bundle.putString("action", action.replace(" ", "_").
                replace(":", "").replace("(", "").replace(")", ""));
        bundle.putString("label", description);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, value);

        // Uses the static analytics handle set in onCreate, so this must not run before an
        // onCreate.
        mFireBaseAnalytics.logEvent(category, bundle);
        Log.v(Game.TAG, "TrackEvent: " + category + ", " + action);
    }

    public static void sendErrorTrackEvent(String category, Throwable error) {
    }

    private void onSubscribeDialogResult(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            bill.subscribe("purchase_subscribe_500");
        }
    }

    private void askSubscribe() {
        sendTrackEvent("show_dialog", "only_for_subscribers", 1, "");
        // The subscription price from billing is put into the dialog text. askSubscribe and
        // onlyForSubscribers differ only in the message string and both log the same action.
        String ctx = String.format(getResources().getString(R.string.for_subscribers),
                bill.getSubscibePrice());
        DialogHelper.showAlertYesNoDialog(
                this, getResources().getString(R.string.subscribe), ctx,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSubscribeDialogResult(dialog, which);
                    }
                });
    }

    private void onlyForSubscribers() {
        sendTrackEvent("show_dialog", "only_for_subscribers", 1, "");
        String ctx = String.format(getResources().getString(R.string.only_for_subscribers),
                bill.getSubscibePrice());
        DialogHelper.showAlertYesNoDialog(
                this, getResources().getString(R.string.subscribe), ctx,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOnlyForSubscribersDialogResult(dialog, which);
                    }
                });
    }

    private void onOnlyForSubscribersDialogResult(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button starts the purchase; other buttons close the dialog with no
            // action.
            bill.subscribe("purchase_subscribe_500");
        }
    }

    /**
     * Offers email, anonymous and Google sign-in in FirebaseUI; the result comes back in
     * onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.AnonymousBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build());

        // Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setTosAndPrivacyPolicyUrls("http://puzzles.example/policy.html",
                                "http://puzzles.example/policy.html")
                        .build(),
                RC_SIGN_IN);

    }

    private void updateSignInMenuItems() {
        if (mSignInMenuItem != null) {
            // Exactly one of sign-in and sign-out is visible, based on whether a current user
            // exists.
            mSignInMenuItem.setVisible(Save.firebaseAuth().getCurrentUser() == null);
        }
        if (mSignOutMenuItem != null) {
            mSignOutMenuItem.setVisible(Save.firebaseAuth().getCurrentUser() != null);
        }

        // This only ever hides the subscription item; nothing in this method shows it again.
        if (mSubscibtion != null && Billing.isAllPurchased()) {
            mSubscibtion.setVisible(false);
        }
    }

    private void signOut() {
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        // Once the FirebaseUI sign-out finishes, the cached user and document
                        // reference are cleared and the auth instance is signed out again before
                        // the menu is refreshed.
                        Save.setFireBaseUser(null);
                        Save.mDocRef = null;
                        Save.firebaseAuth().signOut();
                        Log.v(Game.TAG, "Sign Out Complete");
                        updateSignInMenuItems();
                        Tools.toast(getResources().getString(R.string.sign_out_complete),
                                PuzzleFeedActivity.this, R.attr.colorPositive);
                    }
                });
    }

    public void speak(String text) {
        initTextToSpeech();

        // The engine starts asynchronously, so a worker thread polls ttsEnabled up to 100 times at
        // 100 ms, about 10 seconds, before giving up and dropping the text.
        Thread speakThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 100; ++i) {
                    if (ttsEnabled) {
                        speak(text, null);
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "Wait TTS enable thread");
        speakThread.start();
    }

    public void speak(String text, final SpeechListener listener) {
        // Wraps the single string in a mutable list so both overloads share one path.
        ArrayList<String> text_list = new ArrayList<>(Collections.singletonList(text));
        speak(text_list, listener);
    }

    public void speak(ArrayList<String> text_list, final SpeechListener listener) {
        if (TTS == null) initTextToSpeech();
        // Returns silently while the engine is not ready; callers that must wait use the
        // single-argument overload.
        if (!ttsEnabled) return;
        // The listener is set on the shared engine and replaces any earlier one; a null listener
        // leaves the previous one in place.
        if (listener != null) {
            TTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    listener.done();
                }

                @Override
                public void onError(String utteranceId) {
                }
            });

        }

        if (Build.VERSION.SDK_INT >= 21) {
            ttsGreater21(text_list);
        } else {
            ttsUnder20(text_list);
        }
    }

    @SuppressWarnings("deprecation")
    private void ttsUnder20(ArrayList<String> text) {
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        // stop() cuts off any speech in progress, then each string is queued with 300 ms of
        // silence after it: ["A","B"] plays A, pause, B, pause.
        TTS.stop();
        for (String s : text) {
            TTS.speak(s, TextToSpeech.QUEUE_ADD, map);
            TTS.playSilence(300, TextToSpeech.QUEUE_ADD, map);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(ArrayList<String> text) {
        // Every utterance and pause is queued under the fixed id "MessageId".
        String utteranceId = this.hashCode() + "";
        TTS.stop();
        for (String s : text) {
            TTS.speak(s, TextToSpeech.QUEUE_ADD, null, "MessageId");
            TTS.playSilentUtterance(300, TextToSpeech.QUEUE_ADD, "MessageId");
        }
    }

    public void addCustomView(final View view, final int index) {
        // Posted to the UI thread so worker threads can call this; the view goes in at the given
        // child index of lyt_cards.
        runOnUiThread(new Runnable() {
            public void run() {
                lyt_cards.addView(view, index);
                lyt_cards.invalidate();
            }
        });
    }

    public void updateTickets() {
        // Before onCreateOptionsMenu has run there is no ticket view, so the call returns with no
        // effect.
        if (mTicketsText == null) return;
        runOnUiThread(new Runnable() {
            public void run() {
                mTicketsText.setText("" + Game.getHintsCount(PuzzleFeedActivity.this));

            }
        });
    }

    /**
     * A dark bar clears the light-status-bar flag to get light icons, and a light bar sets it to
     * get dark icons; other flags are kept. The flag needs API 23.
     */
    @RequiresApi(api = 23)
    public static final void setSystemBarTheme(Activity act, boolean pIsDark) {
        // Fetch the current flags.
        final int lFlags = act.getWindow().getDecorView().getSystemUiVisibility();
        // Update the SystemUiVisibility dependening on whether we want a Light or Dark theme.
        act.getWindow().getDecorView().setSystemUiVisibility(pIsDark ? (lFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (lFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    public void restartActivity() {
        // PuzzleObject is reset before the activity is recreated.
        PuzzleObject.recreate();
        this.recreate();
    }

    private void setRecyclerViewLayout(int orientation) {

        // Skipped when the orientation has not changed, so repeated configuration callbacks do not
        // stack decorations.
        if (_previous_orientation == orientation) return;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape shows two columns with spacing added by an item decoration; portrait uses
            // a vertical snapping list and removes the decoration at index 0.
            mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            GridLayoutItemDecoration itemDecoration =
                    new GridLayoutItemDecoration(this, R.dimen.spacing_xmedium);
            mRecyclerView.addItemDecoration(itemDecoration);

        } else {
            mRecyclerView.setLayoutManager(
                    new SnappingLinearLayoutManager(this, RecyclerView.VERTICAL, false));
            if (mRecyclerView.getItemDecorationCount() > 0) {
                mRecyclerView.removeItemDecorationAt(0);
            }
        }
        _previous_orientation = orientation;
    }

    // Remembers the first visible card below the given scroll position.
    private void measureCurrentVisibleItem(int scrollY) {
        // The scan stops at the first child whose top lies below scrollY and is visible, records
        // when that happened, and clears mAdUpdateAfterScroll.
        for (int i = 0; i < lyt_cards.getChildCount(); i++) {
            View child = lyt_cards.getChildAt(i);
            if (child.getTop() > scrollY && child.getVisibility() == View.VISIBLE) {
                mCurrentVisibleView = child;
                mCurrentVisibleViewIndex = i;
                mLastScrollUpdate = System.currentTimeMillis();
                mAdUpdateAfterScroll = false;
                break;
            }
        }
    }

    private void startAdUpdateThread() {
        // The flag is cleared before the thread starts, so a thread started after onStop runs
        // until the next onStop.
        interrupted = false;
        Thread adUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sets mAdUpdateAfterScroll back to true about once a second until interrupted is
                // set.
                while (!interrupted) {
                    mAdUpdateAfterScroll = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        adUpdate.setName("Update ad thread");
        adUpdate.start();
    }

}
