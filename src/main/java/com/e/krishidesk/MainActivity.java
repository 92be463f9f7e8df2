/*
 * Shows one merchant's daily market price list for a chosen date, with the merchant's contact
 * details in a list header and a disclaimer in the footer. onCreate reads the user and merchant
 * ids from a local SQLite database and SharedPreferences, fills the header from merchant metadata,
 * wires the buttons and then calls loadMarketPrices. loadMarketPrices packs the user, merchant and
 * date into a double URL-encoded JSON payload and runs PriceFetchTask, whose onPostExecute
 * rebuilds priceItems and the adapter. Picking a date updates calendar and dateText and then
 * reloads. buildShareText reads the same shared fields, so a share reflects the most recent load.
 */
package com.e.krishidesk;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.AgriDatabaseHelper;
import api.ApiConfig;
import api.BooleanUtils;
import api.DeviceUtils;
import api.LogUtils;
import api.PriceItem;
import api.PriceListAdapter;
import api.SnackbarUtils;
import api.TextViewUtils;
import base.BaseActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import ss.krishidesk.R;
import util.UrlBuilder;

/**
 * All fields are public and mutable, and they are shared by onCreate, the anonymous listeners,
 * PriceFetchTask and buildShareText, so a value set in one place is what the others read later.
 */
public class MainActivity extends BaseActivity {

    public Button branchNameButton,callMobileButton,callPhoneButton,bookingButton, logoutButton, addPriceButton, manageItemButton, itemHistoryButton;
    public ImageButton settingsButton, notificationButton, profileButton, toolbarShareButton, shareButton, whatsappButton;
    public LinearLayout merchantLayout, userLayout,noDataLayout;
    public ListView priceListView;
    public TextView userNameView, userBranchView, userMobileView, userPhoneView, userLocationView, showAddressLink, hideAddressLink, declarationView, lastUpdateView, dateView;
    public ProgressBar progressBar;
    public ProgressDialog progressDialog = null;
    public SQLiteDatabase database;
    /**
     * The merchant detail fields start as "" so that buildShareText appends empty text when the
     * merchant query found nothing; contactName starts as null.
     */
    public String mobileNumber = "", address = "", stateName = "", districtName = "", pincode = "", spanText = "", shopName = "", profilePath = "",contactName;
    /**
     * homeMerchantId comes from the "homepage" preferences; merchantId is the merchant whose
     * prices are requested, and 0 means none was found.
     */
    public int homeMerchantId = 0, merchantId = 0;
    public ArrayList<PriceItem> priceItems;
    public PriceListAdapter priceAdapter;

    public String locationText = "", noteText = "", disclaimerText = "";
    public String phone = "";
    /**
     * Starts at the current moment; the date picker writes into it and updateDateLabel formats it.
     */
    public Calendar calendar = Calendar.getInstance();
    /**
     * Holds the date as dd/MM/yyyy; it is sent as the last element of the price request and shown
     * as the toolbar subtitle.
     */
    public String dateText = "";
    public SpannableString dateSpan = new SpannableString("");
    /**
     * Stays null until onCreate assigns it, and updateDateLabel only attaches a click span while
     * it is non-null.
     */
    public ClickableSpan dateClickSpan = null;
    /**
     * userId 0 is treated as a guest with no stored user; userType 1 gets the user button bar, and
     * any other value gets the merchant bar.
     */
    public int userId = 0, userType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Opens the private "erp_agri" database once; the same handle serves every query here and
        // the logout reset.
        database = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Header and footer are inflated with no parent and attached to the list below, so their
        // rows scroll with the prices; their child views can only be found through the inflated
        // views.
        View header = inflater.inflate(R.layout.mainpageheader, null, false);
        View footer = inflater.inflate(R.layout.mainpagefooter, null, false);

        branchNameButton = header.findViewById(R.id.branch_name);
        userNameView = header.findViewById(R.id.user_name);
        userBranchView = header.findViewById(R.id.user_branch);
        userMobileView = header.findViewById(R.id.user_mobile);
        userLocationView = header.findViewById(R.id.user_location);
        userPhoneView = header.findViewById(R.id.user_phone);
        noDataLayout = header.findViewById(R.id.no_data);
        RelativeLayout priceLayout = header.findViewById(R.id.linearitem);
        lastUpdateView = header.findViewById(R.id.last_update);
        callMobileButton = header.findViewById(R.id.btn_mobilecall);
        callPhoneButton = header.findViewById(R.id.btn_phecall);
        whatsappButton = header.findViewById(R.id.btn_whatsapp);
        shareButton = header.findViewById(R.id.btn_share);
        declarationView = footer.findViewById(R.id.declaration);
        showAddressLink = header.findViewById(R.id.showaddress);
        hideAddressLink = header.findViewById(R.id.showaddress2);
        logoutButton = toolbar.findViewById(R.id.logout);
        addPriceButton = findViewById(R.id.add_price);
        manageItemButton = findViewById(R.id.btn_manage_item);
        merchantLayout = findViewById(R.id.merchant_layout_btn);
        userLayout = findViewById(R.id.user_layoutbtn);
        bookingButton = findViewById(R.id.booking_item);
        itemHistoryButton = findViewById(R.id.btn_item_history);
        settingsButton = toolbar.findViewById(R.id.settings);
        notificationButton = toolbar.findViewById(R.id.my_notificatiom);
        profileButton = toolbar.findViewById(R.id.my_profile);
        toolbarShareButton = toolbar.findViewById(R.id.my_share);
        dateView = header.findViewById(R.id.date);
        priceListView = findViewById(R.id.daily_priceitems);
        progressBar = findViewById(R.id.simple_bar);
        // The header and footer are added here, while the adapter is only set later by
        // PriceFetchTask; older Android versions reject addHeaderView once an adapter is set.
        priceListView.addHeaderView(header);
        priceListView.addFooterView(footer);

        // The "tac" preferences are wiped every time this screen is created.
        SharedPreferences sharedPreferences = getSharedPreferences("tac", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        priceItems = new ArrayList<>();

        // Takes userId from the first active user row (status=1); the next query can overwrite it.
        Cursor userCursor = database.rawQuery("SELECT userid,apikey,mobpin,bg_gender FROM users WHERE status=1", null);
        if (userCursor.moveToFirst()) {
            userId = userCursor.getInt(0);
            String apiKey = userCursor.getString(1);
            String mobileNumber = userCursor.getString(2);
        }
        userCursor.close();

        Bundle bundle = getIntent().getExtras();
        SharedPreferences homepagePrefs = getApplicationContext().getSharedPreferences("homepage", Context.MODE_PRIVATE);
        if (homepagePrefs != null) {
            homeMerchantId = homepagePrefs.getInt("home_merchantid", 0);
        }

        if (bundle != null) {
            profilePath = bundle.getString("profile_path");
        }

        // Reads the first users row whatever its status; a stored home merchant wins over the
        // user's default, e.g. home 12 and default 5 give 12, and home 0 with default 5 gives 5;
        // userId is replaced by this row's userid.
        Cursor defaultMerchantCursor = database.rawQuery("SELECT def_merchant_id,displayname,mobile_no,userid FROM users", null);
        if (defaultMerchantCursor.moveToFirst()) {
            merchantId = homeMerchantId != 0 ? homeMerchantId : defaultMerchantCursor.getInt(0);
            String displayName = defaultMerchantCursor.getString(1);
            String mobileNo = defaultMerchantCursor.getString(2);
            userId = defaultMerchantCursor.getInt(3);
        }
        defaultMerchantCursor.close();

        // With no user (no row, or userid 0) the default merchant is dropped, e.g. default 5 and
        // home 0 leave merchantId at 0.
        if (userId == 0) {
            merchantId = homeMerchantId;
        }

        SharedPreferences userPrefs = getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor userPrefsEditor = userPrefs.edit();
        // A missing user_type reads as 0, which takes the merchant branch below.
        userType = userPrefs.getInt("user_type", 0);

        if (userType == 1) {
            merchantLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);
            notificationButton.setVisibility(View.GONE);
        } else {
            merchantLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            notificationButton.setVisibility(View.VISIBLE);
        }

        // Guests see neither button bar, the profile or the notifications; the list's layout
        // params are rebuilt with margins of 10, 0, 10 and 7 pixels.
        if (userId == 0) {
            merchantLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            profileButton.setVisibility(View.GONE);
            notificationButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(priceListView.getLayoutParams());
            layoutParams.setMargins(10, 0, 10, 7);
            priceListView.setLayoutParams(layoutParams);
        }

        SharedPreferences myPreferences = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPreferences.edit();

        // A profile_path extra that is anything but exactly "" (a missing key in a present bundle
        // reads as null) lets MyPref's merchant_id1 override the merchant, e.g. merchant_id1 8
        // gives 8, and 0 falls back to homeMerchantId.
        if (!"".equals(profilePath)) {
            int merchantId1 = myPreferences.getInt("merchant_id1", 0);
            merchantId = merchantId1 != 0 ? merchantId1 : homeMerchantId;
        }

        // The history screen opens only with an active or connecting network; otherwise a snackbar
        // is anchored on the clicked button.
        itemHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (!BooleanUtils.unboxBoolean(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())) {
                    SnackbarUtils.showSnackbar((Button) v, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                } else {
                    Intent intent = new Intent(MainActivity.this, saleHistoryActivity.class);
                    startActivity(intent);
                }
            }
        });

        bookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                if (!BooleanUtils.unboxBoolean(activeNetwork != null && activeNetwork.isConnectedOrConnecting())) {
                    SnackbarUtils.showSnackbar((Button) v, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                } else {
                    Intent tokenIntent = new Intent(MainActivity.this, tokenActivity.class);
                    startActivity(tokenIntent);
                }
            }
        });

        // Logout resets the local tables through the helper on this activity's open database and
        // then opens the login screen.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgriDatabaseHelper agridb = AgriDatabaseHelper.getInstance(MainActivity.this);
                agridb.upgradeTables(database, 2);
                agridb.onCreate(database);

                Intent loginIntent = new Intent(MainActivity.this, loginImageActivity.class);
                startActivity(loginIntent);
            }
        });

        toolbarShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                String shareBody = "Hi, Here is an exclusive app For Daily market Price Updates Download *KrishiDesk* today...!\n\nGet daily market update in talukwise...\n\n Get app here- https://play.google.com/store/apps/details?id=ss.krishidesk";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(shareIntent, "Refer to a friend!"));
            }
        });

        // Type 1 users open the user profile; every other type opens the merchant profile.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent;
                if (userType == 1) {
                    profileIntent = new Intent(MainActivity.this, userProfileActivity.class);
                } else {
                    profileIntent = new Intent(MainActivity.this, merchantProfileActivity.class);
                }
                startActivity(profileIntent);
            }
        });

        // Only type 2 opens token requests; for other types the tap does nothing.
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userType == 2) {
                    Intent notificationIntent = new Intent(MainActivity.this, tokenRequestActivity.class);
                    startActivity(notificationIntent);
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // merchantmeta stores one key-value row per property, keyed by rel_propid, and each
        // max(case ...) folds the rows into one column: 5 branch, 4 contact, 6 mobile, 7 phone, 9
        // address and 13 location. A missing property yields '-' for the first four and '' for the
        // last two, e.g. only (5, a branch name) gives that name and '-' for contact, mobile and
        // phone.
        Cursor merchantCursor = database.rawQuery("select mc.merchant_id," +
                "max(case when mcm.rel_propid=5 then mcm.prop_value else '-' end) mcm_branchname," +
                "max(case when mcm.rel_propid=4 then mcm.prop_value else '-' end) mcm_contactname," +
                "max(case when mcm.rel_propid=6 then mcm.prop_value else '-' end) mcm_mobile," +
                "max(case when mcm.rel_propid=7 then mcm.prop_value else '-' end) mcm_phone," +
                "max(case when mcm.rel_propid=9 then mcm.prop_value else '' end) mcm_address," +
                "max(case when mcm.rel_propid=13 then mcm.prop_value else '' end) mcm_location," +
                "mc.merchant_state,mc.merchant_district,mc.merchant_pincode " +
                " from merchants mc left join merchantmeta mcm on mc.merchant_id=mcm.rel_fieldid where mc.merchant_id='" + merchantId + "'", null);

        if (merchantCursor.getCount() != 0) {
            while (merchantCursor.moveToNext()) {
                // With no GROUP BY, a merchant that is not in the local tables (e.g. id 0 for a
                // guest with no home merchant) still gives one all-NULL row: nothing to show.
                if (merchantCursor.isNull(0)) break;
                AgriDatabaseHelper agridb = new AgriDatabaseHelper(MainActivity.this.getApplicationContext());
                String branchName = merchantCursor.getString(1);
                String contact = merchantCursor.getString(2);
                mobileNumber = merchantCursor.getString(3);
                phone = merchantCursor.getString(4);
                address = merchantCursor.getString(5);
                locationText = merchantCursor.getString(6);
                String stateId = merchantCursor.getString(7);
                String districtId = merchantCursor.getString(8);
                pincode = merchantCursor.getString(9);
                // State and district columns hold ids that the helper turns into names, using
                // level 2 for states and 3 for districts.
                stateName = agridb.getTerritoryName(database, stateId, 2);
                districtName = agridb.getTerritoryName(database, districtId, 3);
                shopName = new DeviceUtils().toTitleCase(branchName);
                contactName = new DeviceUtils().toTitleCase(contact);
                shopName = branchName;
                contactName = contact;

                // A phone of "-" means property 7 is absent, so the phone line and its call button
                // are hidden; the mobile line has no such check.
                if ("-".equals(phone)) {
                    userPhoneView.setVisibility(View.GONE);
                    callPhoneButton.setVisibility(View.GONE);
                }

                branchNameButton.setText(shopName);
                userBranchView.setText(shopName);
                userNameView.setText(contactName);
                userMobileView.setText(mobileNumber);
                userPhoneView.setText(phone);
                // Builds address, district and state on separate lines followed by "- ", and the
                // helper appends the pincode and puts the text into userLocationView.
                StringBuilder addressSb = new StringBuilder().append(address).append("\n").append(districtName).append("\n").append(stateName).append("- ");
                TextViewUtils.appendAndShow(addressSb, pincode, userLocationView);
            }
        }
        merchantCursor.close();

        // spanText is reused for both links; each link hides the address or shows it again and
        // swaps which link is visible, so only one of the two shows at a time.
        spanText = "Hide Address";
        SpannableString hideAddressSpan = new SpannableString(spanText);

        ClickableSpan clickableHideSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                userLocationView.setVisibility(View.GONE);
                showAddressLink.setVisibility(View.VISIBLE);
                hideAddressLink.setVisibility(View.GONE);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        };
        // The span covers the whole label so any part of it is clickable; without
        // LinkMovementMethod a ClickableSpan receives no taps.
        hideAddressSpan.setSpan(clickableHideSpan, 0, spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hideAddressLink.setText(hideAddressSpan);
        hideAddressLink.setMovementMethod(LinkMovementMethod.getInstance());

        spanText = "Show Address";
        SpannableString showAddressSpan = new SpannableString(spanText);

        ClickableSpan clickableShowSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                userLocationView.setVisibility(View.VISIBLE);
                hideAddressLink.setVisibility(View.VISIBLE);
                showAddressLink.setVisibility(View.GONE);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        };
        showAddressSpan.setSpan(clickableShowSpan, 0, spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        showAddressLink.setText(showAddressSpan);
        showAddressLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Opens the merchant chooser and tags it with user_path "main".
        branchNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, merchantActivity.class);
                intent.putExtra("user_path", "main");
                startActivity(intent);
            }
        });

        // The calendar is set before updateDateLabel, which refreshes dateText, and
        // loadMarketPrices reads dateText, so this order makes the request carry the picked day.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateLabel();
                loadMarketPrices();
            }
        };

        dateClickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The picker opens on the calendar's current day, and setMaxDate to now blocks
                // future dates.
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                DatePicker datePicker = datePickerDialog.getDatePicker();
                datePicker.setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true);
            }
        };

        ClickableSpan addBranchSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent ibIntent = new Intent(MainActivity.this, merchantActivity.class);
                startActivity(ibIntent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true);
            }
        };

        // Runs after dateClickSpan exists so the label becomes clickable, and before
        // loadMarketPrices so the first request has a date instead of "".
        updateDateLabel();

        // The shared text is the current price summary plus a fixed promotional line.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sharingProducts = buildShareText();
                String subject = "Hi, Here is an exclusive app  . Try it out!";
                String body = sharingProducts + " \nFor Daily market Price Updates Download KrishiDesk app today\n\nGet App Here- https://play.google.com/store/apps/details?id=ss.krishidesk";

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(shareIntent, "Refer to a friend!"));
            }
        });

        callMobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Above API 22 the call permission is requested on every tap, but the confirm
                // dialog opens at once; if the permission is not granted by the time CALL NOW is
                // pressed, the call is silently skipped.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CALL_PHONE}, 200);
                }
                final AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setMessage("DO YOU WANT TO CALL THIS MOBILE NUMBER?");
                dialog.setCancelable(false);
                dialog.setPositiveButton("CALL NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // mobileNumber is property 6 from the merchant query and can be "-" when
                        // that property is absent.
                        callIntent.setData(Uri.parse("tel:" + mobileNumber));
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(callIntent);
                    }

                });

                dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        // Same flow as the mobile button, dialing the phone field (property 7) instead.
        callPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CALL_PHONE}, 200);
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setMessage("DO YOU WANT TO CALL THIS MOBILE NUMBER?");
                dialog.setCancelable(false);
                dialog.setPositiveButton("CALL NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone));
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(callIntent);
                    }
                });
                dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
        priceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state counts, so the toolbar is updated only when scrolling stops, not
                // on every frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Show shop name and date in the toolbar once the date header is off screen
                    boolean dateVisible = false;
                    if (dateView != null && dateView.isShown()) {
                        Rect rect = new Rect();
                        dateView.getGlobalVisibleRect(rect);
                        // dateView's on-screen rectangle is intersected with the whole display, so
                        // any visible part of the date counts as visible.
                        dateVisible = rect.intersect(new Rect(0, 0, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels));
                    }
                    // With the header date scrolled away the toolbar carries the shop name and
                    // date; once it is back, both are cleared so they are not shown twice.
                    if (!dateVisible) {
                        toolbar.setTitle(shopName);
                        toolbar.setSubtitle(dateText);
                        return;
                    }
                    toolbar.setTitle("");
                    toolbar.setSubtitle("");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Adding prices and managing items sit in the merchant button bar and need a network like
        // the other online screens.
        addPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (!BooleanUtils.unboxBoolean(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())) {
                    SnackbarUtils.showSnackbar((Button) v, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                } else {
                    Intent intent = new Intent(MainActivity.this, itemPriceActivity.class);
                    startActivity(intent);
                }
            }
        });

        manageItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (!BooleanUtils.unboxBoolean(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())) {
                    SnackbarUtils.showSnackbar((Button) v, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                } else {
                    Intent intent = new Intent(MainActivity.this, manageItemActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The first load runs even for a guest, in which case merchantId may still be 0.
        loadMarketPrices();
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sharingProducts = buildShareText();
                String subject = "Hi, Here is an exclusive app  . Try it out!";
                String body = sharingProducts + " \nFor Daily market Price Updates Download KrishiDesk app today\n\nGet App Here- https://play.google.com/store/apps/details?id=ss.krishidesk";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                // setPackage limits the send to the app with that package name, while the text is
                // the same as the general share.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(sendIntent, "Refer to a friend!"));
            }
        });
    }

    /**
     * Requests the price list for merchantId on dateText; offline, it only shows a snackbar
     * anchored on addPriceButton and leaves the list as it was.
     */
    public void loadMarketPrices() {
        JSONArray request;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (!BooleanUtils.unboxBoolean(activeNetwork != null && activeNetwork.isConnectedOrConnecting())) {
            SnackbarUtils.showSnackbar(addPriceButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
        } else {
            // The request is positional: userId, two empty strings, userType, merchantId and then
            // dateText.
            request = new JSONArray();
            request.put(userId);
            request.put("");
            request.put("");
            request.put(userType);
            request.put(merchantId);
            request.put(dateText);

            String encodedPayload = "";
            // A new blocking dialog is stored in the field each call, and onPostExecute dismisses
            // whichever one is current.
            progressDialog = ProgressDialog.show(MainActivity.this, "", "Loading...", true);

            try {
                // The array is URL-encoded, wrapped as {"c": ...} and encoded again, e.g.
                // [7,"","",2,12,...] first turns "[" into %5B and "," into %2C, and the second
                // pass turns each "%" into %25.
                encodedPayload = URLEncoder.encode(request.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            JSONObject payload = new JSONObject();
            try {
                payload.put("c", encodedPayload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                encodedPayload = URLEncoder.encode(payload.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If the outer encoding fails, an empty payload is still sent.
                encodedPayload = "";
            }

            String url = UrlBuilder.build(new ApiConfig().baseUrl, "?action=QAPu0HNhfunuXQMEKz4KHac0Vt");
            new PriceFetchTask().execute(new String[]{url, encodedPayload});
        }
    }

    /**
     * A raw AsyncTask: params are the URL and the encoded payload, and the result is the response
     * text.
     */
    public class PriceFetchTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] params) {
            String url = (String) params[0];
            String json = (String) params[1];
            // Runs off the main thread and hands the URL and payload to the helper, whose returned
            // string is the response.
            return LogUtils.logWtfAndReturn(url, json, "stream");
        }

        @Override
        public void onPostExecute(Object result) {
            // A null response or "0" only shows a toast; otherwise the first array element carries
            // the status "s", the optional "mprice", "note" and "disclaimer" values and, on
            // failure, the message "m".
            String response = (String) result;
            progressBar.setVisibility(View.GONE);
            progressDialog.dismiss();
            if (response != null && !"0".equals(response)) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array changes nothing on screen apart from closing the progress
                    // views.
                    if (jsonArray.length() == 0) {
                    } else {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jsonArray.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A missing "s" throws, and the outer catch turns that into the same
                        // toast.
                        boolean status = jsonObject.getBoolean("s");

                        JSONArray priceArray;
                        if (jsonObject.has("mprice")) {
                            priceArray = jsonObject.getJSONArray("mprice");
                        } else {
                            priceArray = new JSONArray();
                        }

                        noteText = jsonObject.has("note") ? jsonObject.getString("note") : "";
                        disclaimerText = jsonObject.has("disclaimer") ? jsonObject.getString("disclaimer") : "";

                        if (status) {
                            // On success the list is cleared before refilling, so rows from the
                            // previous date never mix with the new ones.
                            priceItems.clear();
                            if (priceArray.length() > 0) {
                                for (int i = 0; i < priceArray.length(); i++) {
                                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(MainActivity.this.getApplicationContext());
                                    JSONObject item = priceArray.getJSONObject(i);
                                    int itemId = item.getInt("item_id");
                                    String itemName = item.getString("item_name");
                                    String minPrice = item.getString("min_mprice");
                                    String maxPrice = item.getString("max_mprice");
                                    int priceVar = item.getInt("mprice_var");
                                    int isTrading = item.getInt("is_trading");
                                    int productId = item.getInt("product_id");
                                    // Prices stay as the server's text; buildShareText parses them
                                    // later.
                                    priceItems.add(new PriceItem(itemId, productId, itemName, minPrice, maxPrice, priceVar, isTrading));
                                }
                            }

                            // A fresh adapter is built for every successful load.
                            priceAdapter = new PriceListAdapter(MainActivity.this, priceItems);
                            priceListView.setAdapter(priceAdapter);
                            priceAdapter.notifyDataSetChanged();

                            // The disclaimer is rendered as HTML in the footer.
                            declarationView.setText(Html.fromHtml(disclaimerText));

                            // org.json reads a JSON null back as the text "null", which hides the
                            // last-update line.
                            if ("null".equals(noteText)) {
                                lastUpdateView.setVisibility(View.GONE);
                            } else {
                                lastUpdateView.setText(noteText);
                                lastUpdateView.setVisibility(View.VISIBLE);
                            }

                            // The no-data block lives in the header, so it shows above an empty
                            // list.
                            if (priceItems.size() == 0) {
                                noDataLayout.setVisibility(View.VISIBLE);
                            } else {
                                noDataLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // A false status shows the server message in a dialog that cannot be
                            // cancelled; its OK button is handled by MainDialogClickListener,
                            // which receives this task.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            String authenticationMessage = jsonObject.getString("m");
                            builder.setMessage(authenticationMessage);
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new MainDialogClickListener(this));
                            builder.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MainActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Type 2 users get one menu resource and all other types get the other.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (userType == 2) {
            getMenuInflater().inflate(R.menu.mainmenu, menu);
        } else {
            getMenuInflater().inflate(R.menu.mainmenu2, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts null and is assigned in onCreate before the date label can be clicked.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = null;

    /**
     * Formats calendar as dd/MM/yyyy into dateText and dateView, then, once the click span exists,
     * wraps the label so that tapping it opens the date picker.
     */
    public final void updateDateLabel() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        try {
            dateText = dateFormat.format(calendar.getTime());
            dateView.setText(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        dateView.setText(sdf.format(calendar.getTime()));
        if (dateClickSpan != null) {
            dateSpan = new SpannableString(dateText);
            // The span covers characters 0 to 10, the length of a dd/MM/yyyy date with a
            // four-digit year, e.g. "dd/MM/yyyy" has 10 characters.
            dateSpan.setSpan(dateClickSpan, 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            dateView.setText(dateSpan);
            dateView.setBackgroundColor(1);
            dateView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Back always starts the home page screen, and the default back handling in super is never
     * called.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(MainActivity.this, homePageActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a shareable summary: shop, location and date headers, one line per price row, then
     * the address and phone numbers, all taken from the fields as they stand after the last load.
     */
    public String buildShareText() {
        // Pattern "0" prints whole numbers, e.g. 1250.6 becomes 1251.
        DecimalFormat df = new DecimalFormat("0");
        StringBuilder sharingProducts = new StringBuilder();
        sharingProducts.append("*Todays Market Rate as per KrishiDesk Mobile App*\n\n");
        sharingProducts.append("Shop Name: *").append(shopName).append("*\n");
        sharingProducts.append("Location: *").append(locationText).append("*\n");
        sharingProducts.append("Date: *").append(dateText).append("*\n");

        int lastItemId = 0;
        for (int i = 0; i < priceItems.size(); i++) {
            int itemId = priceItems.get(i).itemId;
            // A blank line goes before each priced row whose id differs from the last printed one,
            // e.g. ids 3, 3, 5 give a gap before the first 3 (lastItemId starts at 0) and before
            // 5, but none between the two 3s.
            if (lastItemId != itemId) {
                if (priceItems.get(i).itemId > 0 && !priceItems.get(i).minPrice.equals("")) {
                    sharingProducts.append("\n\n");
                }
            }
            // Rows with an empty minPrice are left out. They also do not update lastItemId, so they
            // never start a new group.
            if (!priceItems.get(i).minPrice.equals("")) {
                // Both prices must be numeric text; non-numeric text throws from this click
                // handler.
                Double minPrice = Double.parseDouble(priceItems.get(i).minPrice);
                Double maxPrice = Double.parseDouble(priceItems.get(i).maxPrice);
                String minPriceText = (!"".equals(minPrice)) ? df.format(minPrice) : "";
                String maxPriceText = (!"".equals(minPrice)) ? df.format(maxPrice) : "";
                sharingProducts.append("*").append(priceItems.get(i).itemName).append("*" + "  -  ").append(minPriceText).append(" - ").append(maxPriceText).append("\n");
                lastItemId = priceItems.get(i).itemId;
            }
        }

        // The address is trimmed, while district, state and pincode are appended as stored, so
        // missing parts leave empty lines.
        sharingProducts.append("\nAddress: ").append(address.trim()).append("\n");
        sharingProducts.append(districtName).append("\n").append(stateName).append(" - ").append(pincode).append("\n");
        sharingProducts.append("Mobile Number: *" + mobileNumber + "*\n");
        sharingProducts.append("Phone: *" + phone + "*\n");
        return sharingProducts.toString();
    }

}
