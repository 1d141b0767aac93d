/*
 * Runs the VIP purchase screen: it shows the account's VIP status from preferences, lists three
 * products with prices from the billing library, and lets the user buy the selected one. On start,
 * billing setup triggers two queries: one for owned purchases, which are charged to the server
 * account, and one for product details, which fill the price labels. A purchase made with the buy
 * button takes the same charging path. ChargeStarter, posted on the UI handler, launches
 * ChargeTask, which reports each purchase to the server, stores the returned limits in preferences
 * and consumes one-time items. Product ids of charged subscriptions are kept in a JSON object that
 * is loaded from consumed.json in onCreate and written back in onStop.
 */
package com.velvovia.vpn.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Span;
import com.stats.agent.StatsReporter;
import com.velvovia.vending.billing.iab.util.IabException;
import com.velvovia.vending.billing.iab.util.IabHelper;
import com.velvovia.vending.billing.iab.util.IabInventory;
import com.velvovia.vending.billing.iab.util.IabPurchase;
import com.velvovia.vending.billing.iab.util.IabResult;
import com.velvovia.vending.billing.iab.util.SkuDetails;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.adapter.VipPagerAdapter;
import com.velvovia.vpn.background.ServerApi;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.DialogHelper;
import com.velvovia.vpn.ui.FileUtils;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VipActivity extends HorizontalActivity {

	/**
	 * Static, so it is shared by all instances; getLaunchIntent builds a default intent for this
	 * activity on first use unless setLaunchIntent has already supplied one.
	 */
	private static Intent launchIntent;
	/**
	 * Developer payload sent with each purchase and compared with the one returned; initPayload
	 * sets it to the app name when billing setup finishes.
	 */
	private String payload = "";
	/**
	 * Product id bought by the buy button; checkedListener replaces it when another plan is
	 * chosen.
	 */
	private String selectedProductId = "vpn_sub_month";
    private IabHelper billingHelper;
	private Handler handler;
    private BillingListener billingListener;
	/**
	 * Maps product id to the time it was charged, for subscriptions only; ChargeTask skips any
	 * purchase whose id is present here.
	 */
	private JSONObject consumedItems;

	private RadioGroup planRadioGroup;
	private TextView accountText;
	private TextView remainTimeText;
	private TextView oneMonthPriceText;
	private TextView sixMonthPriceText;
	private TextView monthlyPriceText;
	private View myVipLayout;
	private Button buyButton;
    private DialogHelper.DialogCallback dialogCallback = new DialogHelper.DialogCallback() {
        @Override
        public void onPositive(int id) {
			// Only dialog id 5, the billing-unavailable dialog, closes the screen; the error
			// dialog (6) and the welcome dialog (8) do nothing on OK.
			switch (id) {
				case 5:
					onBackPressed();
					break;
			}
        }

        @Override
        public void onNeutral(int id) {

        }

        @Override
        public void onNegative(int id) {

        }
    };
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.title_left_layout) {
				onBackPressed();
			} else if (v.getId() == R.id.buy_button) {
				// Setup is asynchronous, so a tap before the helper reports done shows the
				// unavailable dialog, whose OK leaves the screen.
				if (!isBillingAvailable()) {
					showBillingUnavailable();
				} else {
					startPurchase(selectedProductId);
				}
				AdManager.delayNextShow();
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each radio id maps to one product id; any other id leaves the selection unchanged.
			if (checkedId == R.id.buttonOneMonth) {
				selectedProductId = "vpn_day_30";
			} else if (checkedId == R.id.buttonSixMonth) {
				selectedProductId = "vpn_day_180";
			} else if (checkedId == R.id.buttonMonthly) {
				selectedProductId = "vpn_sub_month";
			}
		}
	};

	public static void setLaunchIntent(Intent intent) {
		launchIntent = intent;
	}

	public static Intent getLaunchIntent() {
		if (launchIntent == null) {
			// Built on the application instance rather than an activity, so it can be created
			// before any activity exists.
			launchIntent = new Intent(VpnApplication.getInstance(), VipActivity.class);
		}
		return launchIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);

        TextView titleTV = (TextView) findViewById(R.id.textview_common_title);
        titleTV.setText(R.string.vip_title);
        findViewById(R.id.title_left_layout).setOnClickListener(clickListener);
		initViews();

		handler = new Handler();
        try {
            // A missing or unparsable file falls back to an empty object, so no subscription
            // counts as already charged.
            consumedItems = new JSONObject(FileUtils.readString(VpnApplication.getFilesPath("consumed.json"), "UTF-8"));
        } catch (Throwable e) {
	        consumedItems = new JSONObject();
        }
	}

	private void initViews() {
		initViewPager();
		planRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		planRadioGroup.setOnCheckedChangeListener(checkedListener);
		accountText = (TextView) findViewById(R.id.tv_account);
		remainTimeText = (TextView) findViewById(R.id.tv_remain_time);
		oneMonthPriceText = (TextView) findViewById(R.id.iab_item_1month_price);
		sixMonthPriceText = (TextView) findViewById(R.id.iab_item_6month_price);
		monthlyPriceText = (TextView) findViewById(R.id.iab_item_monthly_price);
		myVipLayout = findViewById(R.id.my_vip_layout);
		buyButton = (Button) findViewById(R.id.buy_button);
		buyButton.setOnClickListener(clickListener);
	}

	private void initViewPager() {
		final RelativeLayout viewPagerLayout = (RelativeLayout) findViewById(R.id.viewpager_layout);
		final ViewPager vipPagerView = (ViewPager) findViewById(R.id.vip_privilege_viewpager);
		vipPagerView.setOffscreenPageLimit(3);
		vipPagerView.setPageMargin(getResources().getInteger(R.integer.vip_viewpager_page_margin));
		vipPagerView.setAdapter(new VipPagerAdapter());
		// Opens on the second page rather than the first.
		vipPagerView.setCurrentItem(1);
		vipPagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (viewPagerLayout != null) {
					viewPagerLayout.invalidate();
				}
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Setup is skipped once the helper reports done; the status is re-read because a charge
		// may have changed the stored limits.
		setupBilling();
		refreshVipStatus();
	}

	@Override
	protected void onStop() {
		super.onStop();
        try {
            // Persists the charged-subscription map so a later visit does not report the same
            // subscriptions to the server again.
            FileUtils.writeString(VpnApplication.getFilesPath("consumed.json"), consumedItems.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees results first, including the purchase flow started with request
		// code 10019; anything it does not claim, or any result while billing is not ready, goes
		// to the default handling.
		if (!isBillingAvailable() || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    private boolean isBillingAvailable() {
        return billingHelper != null && billingHelper.isSetupDone();
    }

    private void setupBilling() {
        if (!isBillingAvailable()) {
            if (billingListener == null) {
                billingListener = new BillingListener();
            }
            try {
                // The field is assigned only after startSetup returns without throwing, so a
                // failed setup leaves it unchanged and the next onStart tries again.
                IabHelper billingHelper = new IabHelper(this, AppUtils.getMetaData(this, "IAB_APPKEY"));
                billingHelper.startSetup(billingListener);
                this.billingHelper = billingHelper;
            } catch (Throwable e) {
                e.printStackTrace();
                showBillingUnavailable();
            }
        }
    }

    private void showBillingUnavailable() {
        DialogHelper.showDialog(this, 5, getString(R.string.app_name),
                getString(R.string.error_no_bill_service), getString(R.string.dialog_ok), null, 0, dialogCallback);
    }

	private void showErrorDialog(String message) {
        DialogHelper.showDialog(this, 6, getString(R.string.app_name),
                message, null, null, 0, dialogCallback);
	}

	private void showChargeFailedDialog(final List<IabPurchase> purchases) {
		// Retry reposts the same purchase list to a new ChargeStarter; "later" only closes the
		// dialog and leaves those purchases uncharged for now.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					handler.post(new ChargeStarter(purchases));
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.error_charge_failed);
		builder.setPositiveButton(R.string.purchase_charge_retry, listener);
		builder.setNegativeButton(R.string.purchase_charge_later, listener);
		builder.show();
	}

	private void showWelcomeDialog() {
        DialogHelper.showDialog(this, 8, getString(R.string.app_name),
                getString(R.string.vip_welcome), getString(R.string.dialog_ok), null, 0, dialogCallback);
		// Re-reads preferences so the limits just written by applyPurchase show behind the dialog.
		refreshVipStatus();
	}

	private void refreshVipStatus() {
		long endTime = VpnApplication.getPrefs().getLong("remain_time", 0);
		long traffic = VpnApplication.getPrefs().getLong("remain_traffic", 0);
		// A remain_traffic of -1 marks a VIP. For a VIP, remain_time picks the text: positive
		// shows the formatted remaining time, 0 shows expired, and negative shows the
		// monthly-subscription text. For anyone else the layout is left as inflated.
		if (traffic == -1) {
			myVipLayout.setVisibility(View.VISIBLE);
			if (endTime > 0) {
				remainTimeText.setText(buildRemainTimeSpan(AppUtils.formatRemainTime(this, endTime)));
			} else if (endTime == 0) {
				remainTimeText.setText(R.string.vip_status_expired);
			} else {
				remainTimeText.setText(R.string.vip_monthly_sub);
			}

			String account = AppUtils.getEmail(this);
			if (!TextUtils.isEmpty(account)) {
				accountText.setText(account);
			}

			if (GlobalState.session != null) {
				// Also marks the shared session as VIP so other screens see the status.
				GlobalState.session.vip = true;
			}
		}
	}

	private SpannableString buildRemainTimeSpan(String remainingText) {
		// The span covers the text before the first space; for a text like "12 days" only "12"
		// turns red and grows to 20 dip.
		int end = remainingText.indexOf(" ");
		SpannableString spannableString = new SpannableString(remainingText);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
		AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
		spannableString.setSpan(colorSpan, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(sizeSpan, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}

	private void initPayload() {
		payload = getString(R.string.app_name);
	}

	private boolean matchesPayload(IabPurchase purchase) {
		// A purchase whose returned payload differs is rejected in handlePurchaseResult with the
		// purchase-failed message.
		return payload.equals(purchase.getDeveloperPayload());
	}

	private void startPurchase(String sku) {
		if (!isBillingAvailable()) {
			showBillingUnavailable();
		} else {
			// The result of this flow comes back through onActivityResult with request code 10019
			// and then reaches onPurchaseFinished.
			billingHelper.launchPurchaseFlow(this, sku, 10019, billingListener, payload);
			MobclickAgent.onEvent(this, "stat_2_3_3_vip_page_buy_product", sku);
            StatsReporter.onEvent(this, "stat_2_3_3_vip_page_buy_product", sku);
		}
	}

	private void handlePurchaseResult(IabResult result, IabPurchase purchase) {
		if (result.isFailure()) {
			// A response of -1005 is treated as a cancel, so only events are logged and no dialog
			// appears. Response 7 gets the already-owned message, and any other failure shows the
			// library's own message.
			if (result.getResponse() == -1005) {
				MobclickAgent.onEvent(this, "stat_1_0_0_vpn_cancel");
                StatsReporter.onEvent(this, "stat_1_0_0_vpn_cancel");
			} else {
				if (result.getResponse() == 7) {
					showErrorDialog(getString(R.string.error_purchase_owned));
				} else {
					showErrorDialog(result.getMessage());
				}
				MobclickAgent.onEvent(this, "stat_1_0_0_vpn_abort");
                StatsReporter.onEvent(this, "stat_1_0_0_vpn_abort");
			}
		} else if (!matchesPayload(purchase)) {
			showErrorDialog(getString(R.string.error_purchase_failed));
		} else {
			// commit writes synchronously on the UI thread; the actual charge runs later in
			// ChargeTask.
			VpnApplication.getPrefs().edit().putBoolean("buy_shown", true).commit();
			MobclickAgent.onEvent(this, "stat_1_0_0_vpn_deal", purchase.getOrderId());
            StatsReporter.onEvent(this, "stat_1_0_0_vpn_deal", purchase.getOrderId());
			handler.post(new ChargeStarter(purchase));
		}
	}

    private boolean isSubscription(IabPurchase purchase) {
        // Item type "subs" marks a subscription; every other type is treated as a consumable
        // one-time product.
        return purchase.getItemType().equals("subs");
    }

    private boolean isAlreadyConsumed(IabPurchase purchase) {
        return consumedItems.has(purchase.getProductId());
    }

    private boolean applyPurchase(IabPurchase purchase) throws IabException {
        boolean chargeOK = false;
        // && binds tighter than ||, so this reads as a session with a positive user id, or a
        // registered VPN manager; with neither, nothing is reported and false is returned.
        if (GlobalState.session != null && GlobalState.session.userId > 0
                || VpnManager.getInstance(this).isRegistered()) {
            // Runs on the ChargeTask background thread; a null span counts as a failed charge and
            // is logged as a charge error.
            Span span = ServerApi.reportPurchase(purchase);
            if (span == null) {
                MobclickAgent.onEvent(VipActivity.this, "stat_1_0_0_vpn_charge_error", purchase.getOrderId());
                StatsReporter.onEvent(VipActivity.this, "stat_1_0_0_vpn_charge_error", purchase.getOrderId());
            } else {
                MobclickAgent.onEvent(VipActivity.this, "stat_1_0_0_vpn_charge_ok", purchase.getOrderId());
                StatsReporter.onEvent(VipActivity.this, "stat_1_0_0_vpn_charge_ok", purchase.getOrderId());
                // The span's start goes to remain_traffic and its end to remain_time, the two keys
                // refreshVipStatus reads.
                VpnApplication.getPrefs().edit()
                        .putLong("remain_traffic", span.start)
                        .putLong("remain_time", span.end)
                        .commit();
                // Subscriptions are never consumed; record them so they are not charged again
                try {
                    if (isSubscription(purchase)) {
                        consumedItems.put(purchase.getProductId(), System.currentTimeMillis());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // An error while recording the subscription does not fail the charge, because the
                // server has already accepted it.
                chargeOK = true;
            }
        }
        return chargeOK;
    }

	private SpannableString buildStrikethroughSpan(String priceText) {
		// Splits at the two-space separator built in updatePricesTask. The text before it, the
		// six-times-one-month price, becomes red and struck through, and the six-month price after
		// it stays plain.
		int pos = priceText.indexOf("  ");
		SpannableString spannableString = new SpannableString(priceText);
		spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new StrikethroughSpan(), 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

    private class ChargeStarter implements Runnable {
	    private List<IabPurchase> purchases;

		public ChargeStarter(List<IabPurchase> items) {
			purchases = items;
		}

	    public ChargeStarter(IabPurchase item) {
		    purchases = new ArrayList<IabPurchase>();
		    purchases.add(item);
	    }

	    @Override
	    public void run() {
		    // A null or empty list starts no task, so no progress dialog appears.
		    if (purchases != null && purchases.size() > 0) {
			    new ChargeTask(purchases).execute();
		    }
        }
    }

    private class ChargeTask extends AsyncTask<Void, IabPurchase, Boolean> {
        private List<IabPurchase> purchases;
		private ProgressDialog progressDialog;

		public ChargeTask(List<IabPurchase> items) {
            purchases = items;
        }

	    @Override
	    protected void onPreExecute() {
			// If the dialog cannot be shown, the charge still runs without one.
			if (progressDialog == null && purchases.size() > 0) {
				try {
					progressDialog = ProgressDialog.show(VipActivity.this, getString(R.string.app_name), getString(R.string.purchase_charging));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
	    }

		@Override
        protected Boolean doInBackground(Void... params) {
			try {
				// Items are charged in order, and items already in consumedItems are skipped. The
				// first failure stops the loop and returns false, which leaves the remaining items
				// for a retry.
				for (IabPurchase item : purchases) {
                    if (!isAlreadyConsumed(item)) {
                        if (!applyPurchase(item)) {
                            return false;
                        }
                        // One-time products are consumed only after the server has accepted them;
                        // publishProgress passes each one to onProgressUpdate on the UI thread.
                        if (!isSubscription(item)) {
                            publishProgress(item);
                        }
                    }
				}
				return true;
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
        }

	    @Override
	    protected void onProgressUpdate(IabPurchase... values) {
			consumeItem(values);
	    }

	    @Override
        protected void onPostExecute(Boolean chargeOK) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					progressDialog = null;
				}
			}
            if (chargeOK) {
                showWelcomeDialog();
            } else {
                // The whole list is offered for retry; subscriptions recorded during this run are
                // skipped on the next attempt by isAlreadyConsumed.
                showChargeFailedDialog(purchases);
            }
        }

        protected void consumeItem(IabPurchase... values) {
            // Each publishProgress call carries a single item, so only values[0] is used;
            // onConsumeFinished ignores the outcome.
            billingHelper.consumeAsync(values[0], billingListener);
        }
    }

    private class SkuQueryThread extends Thread {
        private IabInventory inventory;
        private Runnable updatePricesTask = new Runnable() {
            @Override
            public void run() {
                SkuDetails sku = inventory.getSkuDetails("vpn_day_30");
                // The crossed-out reference price is the one-month price in micros times 6,
                // prefixed with the currency code; for example, 1,990,000 micros becomes
                // 11,940,000 before formatPrice.
                String priceStr = sku.getCurrencyCode() + " "
                        + AppUtils.formatPrice(String.valueOf(sku.getPriceAmountMicros() * 6));
                oneMonthPriceText.setText(sku.getPrice());
                sku = inventory.getSkuDetails("vpn_day_180");
                sixMonthPriceText.setText(buildStrikethroughSpan(priceStr + "  " + sku.getPrice()));
                sku = inventory.getSkuDetails("vpn_sub_month");
                monthlyPriceText.setText(sku.getPrice() + "/month");
            }
        };

        @Override
        public void run() {
            try {
                if (isBillingAvailable()) {
                    List<String> skus = new ArrayList<String>();
                    skus.add("vpn_day_30");
                    skus.add("vpn_day_180");
                    skus.add("vpn_sub_month");
                    // Runs on this worker thread; true asks for product details of the three ids
                    // listed above.
                    inventory = billingHelper.queryInventory(true, skus);
                }
				// Posting through the handler made in onCreate sets the labels on the UI thread.
				handler.post(updatePricesTask);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private class BillingListener implements IabHelper.OnIabSetupFinishedListener,
            IabHelper.QueryInventoryFinishedListener,
            IabHelper.OnIabPurchaseFinishedListener,
            IabHelper.OnConsumeFinishedListener {
        @Override
        public void onBillingSetup(IabResult result) {
            try {
                initPayload();
                // Runs in parallel with the thread below. This async query, without details,
                // returns owned purchases to onInventoryLoaded, while SkuQueryThread fetches the
                // prices.
                billingHelper.queryInventoryAsync(false, null, this);
                SkuQueryThread skuQueryThread = new SkuQueryThread();
                skuQueryThread.start();
            } catch (Exception e) {

            }
        }

        @Override
        public void onInventoryLoaded(IabResult result, IabInventory inv) {
            if (result.isSuccess() && inv != null) {
                List<IabPurchase> purchases = inv.getAllPurchases();
                // Every owned purchase is posted after each setup; ChargeTask filters out
                // subscriptions already recorded in consumedItems.
                handler.post(new ChargeStarter(purchases));
            }
        }

        @Override
        public void onPurchaseFinished(IabResult result, IabPurchase purchase) {
            // Reached when handleActivityResult in onActivityResult finishes the purchase flow.
            handlePurchaseResult(result, purchase);
        }

        @Override
        public void onConsumeFinished(IabPurchase purchase, IabResult result) {

        }
    }
}
