/*
 * Shows the user's credit balance and whichever purchase route the AppConstants flags select:
 * in-app billing products, a fixed list of price strings handed to StripeCreditActivity, or a
 * button that opens PayPalWebViewFragment. Before a purchase list is shown or a purchase starts,
 * checkPurchaseLimit asks the server on a background thread and runs its callback on the UI thread
 * only when the server reports the limit is not reached; otherwise an info panel replaces the
 * list. Billing setup starts in onStart and is disposed in onStop, so inventory queries, purchases
 * and consumes work only between the two. Completed billing purchases go through validatePurchase
 * to the server and are consumed only after the server accepts them, while the balance is
 * refetched on resume, on a broadcast, on registration success and after a fresh validated
 * purchase.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.adapter.BuyCreditAdapter;
import com.zalrebex.zangi.adapter.BuyCreditTextAdapter;
import com.zalrebex.zangi.billing.utils.Base64Encoder;
import com.zalrebex.zangi.billing.utils.CreditProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabResult;
import com.zalrebex.zangi.billing.utils.Inventory;
import com.zalrebex.zangi.billing.utils.Purchase;
import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.VirtualNetworkState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.PairCreditFragment;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.AboutCreditScreen;
import com.zalrebex.zangi.screens.settings.more.settings.PromoCodeScreen;
import com.zalrebex.zangi.screens.settings.transfer.BalanceTransferActivity;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.stripe.StripeCreditActivity;
import com.zalrebex.zangi.utils.AlertDialogHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/**
 * Credit screen. It shows the balance and offers whichever single purchase route the
 * AppConstants flags enable, checking the server-side purchase limit before every purchase.
 */
public class BuyCreditActivity extends AppModeNotifierActivity {

	private static String TAG = BuyCreditActivity.class.getCanonicalName();

	/**
	 * Static weak reference to the live screen: set in onCreate, cleared in onDestroy, and read
	 * through getInstance; being weak, it does not keep a finished activity in memory.
	 */
	private static WeakReference<BuyCreditActivity> thisWeak = new WeakReference<>(null);
	private IabHelper iabHelper;
	private RecyclerView buyCreditListView, stripeCreditListView;
	private  Toolbar toolbar;
	/**
	 * Request code for launchPurchaseFlow; onActivityResult forwards every request code except
	 * 20000 to iabHelper, so the result of this purchase flow reaches the billing helper.
	 */
	private final Integer tempid = 18766;
	private Button buyCreditButton;
	/**
	 * True only from a successful billing setup until destroyIab; queryIab and the registration
	 * handler check it before touching iabHelper.
	 */
	private boolean iabStarted = false;
	private RelativeLayout progressBar, pairCreditLayout;
	private LinearLayout iabInfoLayout, googlePurchesLayout, linkPurchesLayout, purchaseUnavailableLayout;
	private String userNumber, userNumberBase64;
	private BroadcastReceiver getBalanceReceiver;
	private ProgressBar balanceProgress;
	private TextView balanceCount, purchaseCreditText;
	private TextView iabInfoTitle, iabInfoText;
	/**
	 * Static, so the last loaded value outlives the activity instance; -1 means not loaded yet.
	 * The transfer click treats only values above 0 as credit, and showPairAndCredit passes it as
	 * text, e.g. "-1.0" before the first load.
	 */
	private static double  balancePrice = -1;
	private BaseZangiFragment mBaseScreen;
	private boolean isPromoCode;
	/**
	 * Main-looper handler, so the balance thread can post view updates back to the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Virtual networks read once in onCreate; when the list is non-empty, the buy button shows a
	 * dialog instead of opening the payment screen.
	 */
	private List<VirtualNetwork> networkList = new ArrayList<>();

	/**
	 * Reasons the purchase list is replaced by the info panel; showIabInfo maps each one to its
	 * title and text.
	 */
	public enum IabInfoState {
		NO_CONNECTION,
		NO_SERVER,
		NO_PLAY_MARKET,
		LIMIT_REACHED;
	}

	/**
	 * Fills the info panel for the given state, then shows the panel and hides the billing list,
	 * the purchase text and the progress overlay. Does nothing while the panel or list views are
	 * unbound.
	 */
	private void showIabInfo(IabInfoState state) {
		if (iabInfoLayout != null && buyCreditListView != null) {

			switch (state) {
				case NO_CONNECTION:
					iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
					iabInfoText.setText(getResources().getText(R.string.not_connected));
					break;
				case NO_SERVER:
					iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
					iabInfoText.setText(getResources().getText(R.string.not_connected_server_error));
					break;
				case NO_PLAY_MARKET:
					iabInfoTitle.setVisibility(View.GONE);
					iabInfoText.setText(getResources().getText(R.string.iab_play_market));
					break;
				case LIMIT_REACHED:
					iabInfoTitle.setVisibility(View.GONE);
					iabInfoText.setText(getResources().getText(R.string.credit_limit_text));
					break;
			}

			iabInfoLayout.setVisibility(View.VISIBLE);
			buyCreditListView.setVisibility(View.GONE);
			purchaseCreditText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the billing product list and hides the info panel and the progress overlay; used once
	 * a limit check passes or an inventory query succeeds.
	 */
	private void showPurchaseList() {
		if (iabInfoText != null && buyCreditListView != null) {
			iabInfoLayout.setVisibility(View.GONE);
			buyCreditListView.setVisibility(View.VISIBLE);
			purchaseCreditText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Same as showPurchaseList but for the price-string list, and it also hides the billing list
	 * so only one list is visible.
	 */
	private void showStripePurchaseList() {
		if (iabInfoText != null && stripeCreditListView != null) {
			iabInfoLayout.setVisibility(View.GONE);
			buyCreditListView.setVisibility(View.GONE);
			stripeCreditListView.setVisibility(View.VISIBLE);
			purchaseCreditText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown while a limit check or a purchase validation is in flight; it hides both lists and the
	 * info panel, and a later show* call hides it again.
	 */
	private void showProgressBar() {
		if(progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			iabInfoLayout.setVisibility(View.GONE);
			buyCreditListView.setVisibility(View.GONE);
			stripeCreditListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens balance transfer only when online, registered, and the balance loader is hidden, which
	 * balanceShow leaves that way only after a successful fetch. The result comes back in
	 * onActivityResult under request code 20000.
	 */
	private View.OnClickListener balanceTransferClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean externalConnectOk = NotificationHelper.getInstance().getConnectivityService().isOnline();
			boolean selectedNumberOk = BaseZangiFragment.getRegistrationManager().isRegistered();
			if (externalConnectOk && selectedNumberOk && !balanceProgress.isShown()) {
				// Both 0 and the unloaded -1 count as no credit, so the user gets the no-credit
				// dialog instead of the transfer screen.
				boolean has_credit = balancePrice > 0;
				if (has_credit) {
					Intent intent = new Intent(BuyCreditActivity.this, BalanceTransferActivity.class);
					startActivityForResult(intent,20000);
				}else{
					// The dialog's message explains there is no credit; the transfer screen is not
					// opened.
					AlertDialogHelper.showOkDialog(BuyCreditActivity.this, R.string.no_credit_title, R.string.no_credit_text, true);
				}
			} else {
				showInfoMessage(R.string.iab_no_connection);
			}
		}
	};

	private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseZangiFragment.getNavigator().openScreen(AboutCreditScreen.class);
		}
	};

	/**
	 * Pair-and-credit needs the network; offline, only a toast is shown.
	 */
	private View.OnClickListener pairCreditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (NotificationHelper.getInstance().getConnectivityService().isOnline()) {
				showPairAndCredit();
			}else {
				BaseZangiFragment.showCustomToastRes(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
			}

		}
	};

	private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (NotificationHelper.getInstance().getConnectivityService().isOnline()) {
				String language = Locale.getDefault().getLanguage();
				showZangiRates(language);
			} else {
				BaseZangiFragment.showCustomToastRes(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
			}
		}
	};

	/**
	 * Free-minutes screen opens through the shared navigator, with no connectivity check.
	 */
	private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseZangiFragment.getNavigator().openScreen(FreeMinutesFragment.class);
		}
	};

	/**
	 * Shared by the price-string list (onCreate) and the billing list (inventory query). The route
	 * branches make these exclusive: billing setup runs only when isGooglePurchaseEnabled, and the
	 * price-string branch runs only when it is off.
	 */
	LinearLayoutManager layoutManager;
	/**
	 * Product ids to query, filled in initIab.
	 */
	List<String> skus = new ArrayList<>();
	/**
	 * Products the store actually returned, in skus order; it backs the billing adapter and
	 * supplies price and currency to validatePurchase.
	 */
	List<CreditProduct> skudLst = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_credit_activity);

		// On Lollipop and later the separate toolbar shadow view is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View toolbarShadow = findViewById(R.id.toolbar_shadow);
			if (toolbarShadow != null) toolbarShadow.setVisibility(View.GONE);
		}

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.learn_how);
		// Promo code row visibility follows this flag further down.
		isPromoCode = AppConstants.isPromoCodeEnabled;
		setSupportActionBar(toolbar);
		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		buyCreditListView = (RecyclerView)findViewById(R.id.buy_credit_list);
		stripeCreditListView = (RecyclerView)findViewById(R.id.stripe_credit_list);
		progressBar = (RelativeLayout)findViewById(R.id.progress_bar);
		balanceProgress = (ProgressBar) findViewById(R.id.balance_loader);
		balanceCount = (TextView) findViewById(R.id.balance);
		iabInfoText = (TextView) findViewById(R.id.iab_info_text);
		iabInfoTitle = (TextView) findViewById(R.id.iab_info_title);
		iabInfoLayout = (LinearLayout) findViewById(R.id.iab_info_layout);
		purchaseCreditText = (TextView) findViewById(R.id.purchase_credit_text);
		pairCreditLayout = (RelativeLayout)findViewById(R.id.paid_credit_layout);
		pairCreditLayout.setOnClickListener(pairCreditClickListener);

		// Sets the text from the current call name, then the observer keeps it updated; an empty
		// or null name falls back to the out_call string in the same format slot.
		String callName = (String) VirtualNetworkState.INSTANCE.getCallName().getValue();
		final String formatString = getResources().getString(R.string.tab_purchase_info_text);
		final String defValue = getResources().getString(R.string.out_call);
		purchaseCreditText.setText(String.format(formatString, TextUtils.isEmpty(callName) ? defValue : callName));
		VirtualNetworkState.INSTANCE.getCallName().observe(this, s -> updatePurchaseText(formatString, defValue, s));

		googlePurchesLayout = (LinearLayout)findViewById(R.id.google_purchess_layout);
		linkPurchesLayout = (LinearLayout)findViewById(R.id.link_purches_layout);
		buyCreditButton = (Button)findViewById(R.id.buy_credit_layout);
		purchaseUnavailableLayout = (LinearLayout)findViewById(R.id.payments_unavailable_layout);

		// Exactly one route is chosen, in priority order: billing, then price strings, then link,
		// else the unavailable panel. The billing branch only sets visibility; its list is filled
		// after setup, the limit check and the inventory query finish.
		if (AppConstants.isGooglePurchaseEnabled) {
			googlePurchesLayout.setVisibility(View.VISIBLE);
			linkPurchesLayout.setVisibility(View.GONE);
			purchaseUnavailableLayout.setVisibility(View.GONE);
		} else if (AppConstants.isStripePurchaseEnabled) {
			googlePurchesLayout.setVisibility(View.VISIBLE);
			linkPurchesLayout.setVisibility(View.GONE);
			purchaseUnavailableLayout.setVisibility(View.GONE);
			final List<String> stripeSkuLst = new ArrayList<>();
			// Testing mode adds a smaller amount ahead of the two fixed prices; onButtonClick
			// passes the chosen string to StripeCreditActivity as the "credit" extra.
			if (AppConstants.isTestingMode) {
				stripeSkuLst.add("$1.00");
			}
			stripeSkuLst.add("$4.99");
			stripeSkuLst.add("$9.99");

			final BuyCreditTextAdapter stripeAdapter = new BuyCreditTextAdapter(this, stripeSkuLst);
			stripeCreditListView.setLayoutManager(layoutManager);
			stripeCreditListView.setAdapter(stripeAdapter);

			// The price list stays behind the progress overlay until the server confirms the limit
			// is not reached.
			checkPurchaseLimit(new PurchaseLimitCallback() {
				@Override
				public void onLimitChecked() {
					showStripePurchaseList();
				}
			});
		} else if (AppConstants.isLinkPurchaseEnabled) {
			// The link route shows the purchase text immediately and runs no limit check.
			googlePurchesLayout.setVisibility(View.GONE);
			linkPurchesLayout.setVisibility(View.VISIBLE);
			purchaseCreditText.setVisibility(View.VISIBLE);
			purchaseUnavailableLayout.setVisibility(View.GONE);
		} else {
			googlePurchesLayout.setVisibility(View.GONE);
			linkPurchesLayout.setVisibility(View.GONE);
			purchaseCreditText.setVisibility(View.GONE);
			purchaseUnavailableLayout.setVisibility(View.VISIBLE);
		}

		// Buy button applies only to the link route layout; see onBuyCreditClicked.
		buyCreditButton.setOnClickListener(v -> onBuyCreditClicked(v));
		RelativeLayout promoCode = (RelativeLayout) findViewById(R.id.promo_code);
		View seeOurRates = findViewById(R.id.see_our_rates);
		View myFreeMinutes = findViewById(R.id.my_free_minutes);
		View aboutCredit = findViewById(R.id.about_credit);
		View balanseTransferLayout = findViewById(R.id.balance_transfer);
		balanseTransferLayout.setOnClickListener(balanceTransferClickListener);
		// Each optional row is shown and wired only when its AppConstants flag is set; otherwise
		// it is hidden and has no listener.
		if (isPromoCode) {
			promoCode.setVisibility(View.VISIBLE);
			promoCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NotificationHelper.getInstance().getConnectivityService().isOnline()) {
						BaseZangiFragment.getNavigator().openScreen(PromoCodeScreen.class);
					}else {
						BaseZangiFragment.showCustomToastRes(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
					}
				}
			});
		} else {
			promoCode.setVisibility(View.GONE);
		}

		if (AppConstants.isRatesEnabled) {
			seeOurRates.setVisibility(View.VISIBLE);
			seeOurRates.setOnClickListener(seeOurRatesOnClickListener);
		} else {
			seeOurRates.setVisibility(View.GONE);
		}

		if (AppConstants.isFreeMinutesEnabled) {
			myFreeMinutes.setVisibility(View.VISIBLE);
			myFreeMinutes.setOnClickListener(freeMinutesClickListener);
		} else {
			myFreeMinutes.setVisibility(View.GONE);
		}

		if (AppConstants.isAboutCreditEnabled) {
			aboutCredit.setVisibility(View.VISIBLE);
			aboutCredit.setOnClickListener(aboutCreditClickListener);
		} else {
			aboutCredit.setVisibility(View.GONE);
		}

		// Snapshot taken once at creation; this class does not refresh it later.
		networkList = ZangiEngine.getInstance().getVirtualNetworkService().getVirtualNetworks();

		// Registers as the current instance and starts listening for registration events; both are
		// undone in onDestroy.
		setInstance(BuyCreditActivity.this);
		addObservers();
	}

	/**
	 * Same fallback as in onCreate: an empty call name uses defValue.
	 */
	private void updatePurchaseText(String formatString, String defValue, String s) {
		String string=TextUtils.isEmpty(s) ? defValue : s;
		purchaseCreditText.setText(String.format(formatString, string));
	}

	/**
	 * Fetches the balance on a background thread. It first clears the label and shows the loader,
	 * then asks the server; only a successful result replaces the label and hides the loader, so
	 * any failure leaves the screen looking like it is still loading. Offline, only the label is
	 * cleared.
	 */
	private void balanceShow(final TextView balanceLabel, final View loaderView){
		if (NotificationHelper.getInstance().getConnectivityService().isOnline()) {
			new Thread("get balance thread") {
				@Override
				public void run() {
					super.run();
					Logger.info(TAG, "Balance request!!!!!!!!!!");
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								balanceLabel.setText("");
								if (loaderView.getVisibility() != View.VISIBLE) {
									loaderView.setVisibility(View.VISIBLE);
								}
							}
						});
					}

					ServiceResult<ZangiUserBalance> res = null;
					try {
						// Any exception from the request leaves res null, which is handled like a
						// failed response below.
						res = HttpServiceImpl.getInstance().getUserBalance(true);
					} catch (Exception e) {
						Logger.error(TAG, "Error"+e.getMessage());
					}
					final String resString;
					// A failed request, a non-ok response, or a missing body or balance all count
					// as no result.
					if (res == null || !res.isOk() || bodyNullOrBalanceNull(res)) {
						resString = null;
					} else {
						balancePrice = res.getBody().getBalance().doubleValue();
						// The currency code is stored only when none is stored yet, so the first
						// one received is kept.
						if (getStorageService().getString(AppConstants.currencyCodeValueKey, "").length() < 1 )
							getStorageService().putString(AppConstants.currencyCodeValueKey,res.getBody().getCurrencyCode());
						// Two decimals in the default locale, e.g. balance 12.5 with code USD
						// gives "12.50 USD" (with a comma as separator in locales that use one).
						resString = (String.format(Locale.getDefault(),"%.2f %s", balancePrice, res.getBody().getCurrencyCode()));
					}
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Logger.debug(TAG, "BALANCE = " + resString);
								// Without a result the loader stays visible and the label stays
								// empty.
								if (resString != null) {
									balanceLabel.setText(resString);
									loaderView.setVisibility(View.INVISIBLE);
								}
							}
						});
					}
				}

				private boolean bodyNullOrBalanceNull(ServiceResult<ZangiUserBalance> res) {
					return res.getBody() == null || res.getBody().getBalance() == null;
				}
			}.start();
		} else {
			balanceLabel.setText("");
		}
	}

	/**
	 * Shows a long custom toast built from the application context; the previous toast stored in
	 * BaseZangiFragment.lastToast is cancelled first so messages don't queue up.
	 */
	private void showInfoMessage(int id) {
		Context context = MainApplication.Companion.getMainContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View menuView = inflater.inflate(R.layout.toast_layout, null);
		TextView txtMessage = (TextView) menuView.findViewById(R.id.toast_layout_text);
		txtMessage.setText(id);
		if (BaseZangiFragment.lastToast != null) {
			BaseZangiFragment.lastToast.cancel();
		}
		BaseZangiFragment.lastToast = new Toast(context);
		BaseZangiFragment.lastToast.setView(menuView);
		BaseZangiFragment.lastToast.setDuration(Toast.LENGTH_LONG);
		BaseZangiFragment.lastToast.show();
	}

	/**
	 * Replaces the fr_layout container with PairCreditFragment, passing the balance as text; the
	 * back-stack entry lets Back return here, and commitAllowingStateLoss lets the commit run even
	 * after state was saved.
	 */
	private void showPairAndCredit() {
		Fragment fragment = new PairCreditFragment();
		Bundle bundle = new Bundle();
		bundle.putString("balance", String.valueOf(balancePrice));
		fragment.setArguments(bundle);
		androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack(PairCreditFragment.Companion.getTag());
		fragmentTransaction.replace(R.id.fr_layout, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Opens the rates screen in a new task.
	 */
	private void showZangiRates(String language) {
		Intent intent = new Intent(this, RatesFragmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Opens the web top-up address in a browser with an extra header holding the Base64 of
	 * "username:password" from configuration; nothing happens if either value is empty, and
	 * exceptions are only printed.
	 */
	private void redirectToZangiWab() {
		String username = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
		String password = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);

		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			try {
				String auth = username + ":" + password;
				String credentials = Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
				Uri uri = Uri.parse(ZangiWrapper.getUrlByType(ApiEndpoint.WEB_TOPUP.ordinal()));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				Bundle headers = new Bundle();
				headers.putString("credentials", credentials);
				intent.putExtra(Browser.EXTRA_HEADERS, headers);
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Registration events go to handleRegistrationEvent; the lambda must return kotlin Unit
	 * because NotificationCenter takes a Kotlin function.
	 */
	private void addObservers() {
		NotificationCenter.INSTANCE.addObserver(
				this,
				NotificationCenter.NotificationId.REGISTRATION_EVENT,
				e -> handleRegistrationEvent(e)
		);
	}

	/**
	 * On REGISTRATION_OK it reloads the balance and reruns the limit check before showing the list
	 * for the active route; every other listed state clears the balance text and shows the loader.
	 * Returns Unit.INSTANCE to satisfy the Kotlin callback type.
	 */
	private Unit handleRegistrationEvent(Object event) {
		RegistrationEventArgs registrationState = (RegistrationEventArgs) event;
		switch (registrationState.getState()) {
			case REGISTRATION_OK:
				balanceShow(balanceCount, balanceProgress);
				checkPurchaseLimit(new PurchaseLimitCallback() {
					@Override
					public void onLimitChecked() {
						// Without a billing setup there is nothing to query: the store's notice stays.
						if (AppConstants.isGooglePurchaseEnabled) {
							if (iabStarted) queryIab();
							else showIabInfo(IabInfoState.NO_PLAY_MARKET);
						} else if (AppConstants.isStripePurchaseEnabled) {
							showStripePurchaseList();
						}
					}
				});
				break;
			// All non-success and in-progress states share the same balance reset.
			case UNREGISTRATION_OK:
			case REGISTRATION_INPROGRESS:
			case UNREGISTRATION_INPROGRESS:
			case UNREGISTRATION_NOK:
			case CONNECTION_NOK:
			case REGISTRATION_NOK:
				balanceCount.setText("");
				if (balanceProgress.getVisibility() != View.VISIBLE) {
					balanceProgress.setVisibility(View.VISIBLE);
				}
				break;
		}

		return Unit.INSTANCE;
	}


	private void removerObservers() {
		NotificationCenter.INSTANCE.removeObserver(this);
	}

	/**
	 * Purchase, consume and inventory listeners are built by initIabListeners before setup starts,
	 * so they exist before any async billing call.
	 */
	IabHelper.OnPurchaseFinishedListener mPurchaseListener;

	IabHelper.OnConsumeFinishedListener consumeFinishedListener;

	IabHelper.OnQueryInventoryFinishedListener queryInventoryFinishedListener;

	/**
	 * Starts billing setup once per start: it returns early while started, and onStop resets the
	 * flag so the next onStart sets up again. On success it runs the limit check and then queries
	 * inventory; on failure it shows NO_PLAY_MARKET.
	 */
	private void initIab() {
		if (iabStarted) return;

		// Cleared first so a repeated setup after onStop does not duplicate ids.
		skus.clear();
		skus.add("ello.inapp.consumable_1");
		skus.add("ello.inapp.consumable_2");
		skus.add("ello.inapp.consumable_3");
		skus.add("ello.inapp.consumable_4");

		// Without an identity number the screen cannot attach the buyer to a purchase, so it
		// closes.
		userNumber = AppUtils.getIdentityDisplayNameOrDefault(null);
		if (userNumber == null) {
			finish();
			return;
		}

		initIabListeners();
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// The Base64 of the user number is passed to launchPurchaseFlow as extra purchase data.
		userNumberBase64 = Base64Encoder.encode(userNumber.getBytes());
		iabHelper = new IabHelper(this, base64EncodedPublicKey);
		iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Logger.error(TAG, "Problem setting up In-app Billing: " + result);
					iabStarted = false;
					showIabInfo(IabInfoState.NO_PLAY_MARKET);
				} else {
					iabStarted = true;
					checkPurchaseLimit(new PurchaseLimitCallback() {
						@Override
						public void onLimitChecked() {
							queryIab();
						}
					});
					Logger.info(TAG, "Iab setup successful");
				}
			}
		});
	}

	private void initIabListeners() {
		// Failed purchases are only logged; a successful one is sent for server validation with
		// withbalance true, so the balance refreshes afterwards.
		mPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					Logger.error(TAG, "Purchase error: " + result);
					return;
				}
				if (purchase != null) {
					try {
						validatePurchase(purchase, true);
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}
					Logger.info(TAG, "trying to validate purchased prod");

				}
			}
		};

		// Consume results are only logged.
		consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if (result.isFailure()) {
					Logger.error(TAG, "Consume error: " + result);
					return;
				}
				Logger.info(TAG, "consume succesful");
			}
		};

		// On failure it shows NO_PLAY_MARKET. On success it rebuilds skudLst in skus order,
		// skipping ids the store did not return (products for ids 1, 2 and 4 give three entries),
		// and revalidates any purchase still owned and not consumed.
		queryInventoryFinishedListener = new IabHelper.OnQueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				CreditProduct pr;

				if (result.isFailure()) {
					Logger.error(TAG, "Query inventory error: " + result);
					showIabInfo(IabInfoState.NO_PLAY_MARKET);
					return;
				}

				// Shown before the adapter is set; the list fills in when the adapter below is
				// attached.
				showPurchaseList();

				Purchase purchase;
				skudLst.clear();
				for (int i = 0; i < skus.size(); i++) {
					pr = inventory.getProduct(skus.get(i));
					if (pr != null) {
						skudLst.add(pr);
					}

					// The product for this id was added to skudLst just above, so validatePurchase
					// can find its price for an unconsumed purchase.
					if (inventory.hasPurchase(skus.get(i))) {
						purchase = inventory.getPurchase(skus.get(i));
						try {
							// withbalance false marks an earlier purchase; onPurchaseValidated
							// then shows the earlier-purchase toast instead of refreshing the
							// balance.
							validatePurchase(purchase, false);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}
						Logger.info(TAG, "has not consumed prods");
					}
				}

				// A new adapter is attached on every successful query.
				BuyCreditAdapter adapter = new BuyCreditAdapter(BuyCreditActivity.this, skudLst);
				buyCreditListView.setLayoutManager(layoutManager);
				buyCreditListView.setAdapter(adapter);
			}
		};
	}

	/**
	 * Looks up the bought product in skudLst for its price and currency; if it is absent, both go
	 * to the server as null. Shows the progress overlay and sends the data on a background thread.
	 * A null purchase is ignored.
	 */
	private void validatePurchase(Purchase purchase, boolean withbalance) throws IabHelper.IabAsyncInProgressException {
		CreditProduct purchasedItem = null;
		String prodPrice = null, prodCurrency= null;

		if(purchase != null) {
			for (int j = 0; j < skudLst.size(); j++) {
				if (purchase.getSku().equals(skudLst.get(j).getSku())) {
					purchasedItem = skudLst.get(j);
					break;
				}
			}

			if (purchasedItem != null) {
				prodPrice = String.valueOf(purchasedItem.getPriceValue());
				prodCurrency = purchasedItem.getCurrency();
			}

			final String prodstring = getPackageName();
			final String prodsku = purchase.getSku();
			final String purchtoken = purchase.getToken();
			final String prodprice = prodPrice;
			final String prodcurrency = prodCurrency;
			final Purchase thisPurchase = purchase;
			final boolean thisbalance = withbalance;

			showProgressBar();
			new Thread(() -> sendPurchaseToServer(prodstring, prodsku, purchtoken, prodprice, prodcurrency, thisPurchase, thisbalance)).start();
		}
	}

	/**
	 * Runs on a background thread; any exception leaves result null, which onPurchaseValidated
	 * treats as no connection. The outcome is handed back on the UI thread.
	 */
	private void sendPurchaseToServer(String prodstring, String prodsku, String purchtoken, String prodprice, String prodcurrency, Purchase thisPurchase, boolean thisbalance) {
		ServiceResult result = null;
		try {
			result = HttpServiceImpl.getInstance().verifyAndroidPurchase(prodstring, prodsku, purchtoken, prodprice, prodcurrency);
		} catch (Exception e) {
			Logger.error(TAG, "Error"+e.getMessage());
		}
		final ServiceResult finalResult = result;
		runOnUiThread(() -> onPurchaseValidated(finalResult, thisPurchase,thisbalance));
	}

	/**
	 * With any virtual network present, only an informational dialog appears; otherwise, online
	 * opens PayPalWebViewFragment and offline shows a not-connected toast.
	 */
	private void onBuyCreditClicked(View view) {
		if (networkList != null && !networkList.isEmpty()){
			AlertDialogHelper.showOkDialog(this, R.string.by_credit_alert_title, R.string.by_credit_alert_text, false);
		}else {
			boolean externalConnectOk = NotificationHelper.getInstance().getConnectivityService().isOnline();
			if (externalConnectOk) {
				BaseZangiFragment.getNavigator().openScreen(PayPalWebViewFragment.class);
			} else {
				BaseZangiFragment.showCustomToastRes(BuyCreditActivity.this, R.string.not_connected);
			}
		}
	}

	/**
	 * Gate for every purchase list and purchase. Shows the progress overlay, then asks the server
	 * off the main thread: an IOException gives NO_CONNECTION, a non-ok response gives NO_SERVER,
	 * a false body gives LIMIT_REACHED, and only true calls the callback, always on the UI thread
	 * so it may touch views.
	 */
	private void checkPurchaseLimit(final PurchaseLimitCallback callback) {
		showProgressBar();

		final Activity host = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServiceResult<Boolean> res = null;
				try {
					res = HttpServiceImpl.getInstance().checkPurchasesLimit();
				} catch (IOException e) {
					Logger.error(TAG, "unable to make checkPurchases limit request" + e.toString());
				}

				if (((Activity) host) == null) {
					return;
				}

				if (res == null) {
					((Activity) host).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showIabInfo(IabInfoState.NO_CONNECTION);
						}
					});
					return;
				}

				// Logs the whole response as JSON via Gson.
				Logger.error(TAG, "checkPurchasesLimit res->" + new com.google.gson.Gson().toJson(res));

				if (!res.isOk()) {
					((Activity) host).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showIabInfo(IabInfoState.NO_SERVER);
						}
					});

					return;
				}

				final boolean bbody = res.getBody();
				if (((Activity) host) == null) {
					return;
				}

				((Activity) host).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// true means the purchase limit is not reached yet
						if (bbody) {
							callback.onLimitChecked();
						} else {
							showIabInfo(IabInfoState.LIMIT_REACHED);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Called only on the UI thread and only when the server allows more purchases.
	 */
	public interface PurchaseLimitCallback {
		void onLimitChecked();
	}

	/**
	 * No-op before a successful setup; true asks the store for product details along with owned
	 * purchases, which the inventory listener needs.
	 */
	private void queryIab() {
		if (!iabStarted) {
			return;
		}
		Logger.info(TAG, "Iab querying");
		try {
			iabHelper.queryInventoryAsync(true, skus, null, queryInventoryFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes the helper only if setup had succeeded, and always drops the reference so
	 * onActivityResult stops forwarding results.
	 */
	private void destroyIab() throws IabHelper.IabAsyncInProgressException {
		if (iabHelper != null && iabStarted) {
			iabStarted = false;
			iabHelper.dispose();
		}

		iabHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 20000 belongs to the balance transfer; every other result, including the
		// purchase flow's tempid, goes to the billing helper.
		if (iabHelper != null && requestCode != 20000) {
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		// -1 is Activity.RESULT_OK: a completed transfer closes this screen.
		if (requestCode == 20000 && resultCode == -1) {
			finish();
		}
	}

	/**
	 * Consumes the purchase only when the server accepted it, which lets the same product be
	 * bought again; a rejection or no result shows a toast. It then always reruns the limit check
	 * before showing the billing list.
	 */
	private void onPurchaseValidated(ServiceResult result, Purchase purchase, boolean withbalance) {
		if (result != null) {
			if (result.isOk()) {
				try {
					iabHelper.consumeAsync(purchase, consumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
				Logger.info(TAG, "purchase validated successfully");
			} else {
				BaseZangiFragment.showCustomToastRes(BuyCreditActivity.this, R.string.iab_purchase_something_wrong);
				Logger.info(TAG, "!!!! purchase NOT validated successfully");
			}
		} else {
			BaseZangiFragment.showCustomToastRes(BuyCreditActivity.this, R.string.not_connected);
			Logger.info(TAG, "no connection");
		}

		this.checkPurchaseLimit(new BuyCreditActivity.PurchaseLimitCallback() {
			@Override
			public void onLimitChecked() {
				showPurchaseList();
			}
		});

		// A fresh purchase (withbalance true) reloads the balance whenever the server answered; an
		// earlier purchase that the server accepted shows the earlier-purchase toast instead.
		if (withbalance && result!=null) {
			balanceShow(balanceCount, balanceProgress);
		}else {
			if (result != null && result.isOk()) {
				BaseZangiFragment.showCustomToastRes(BuyCreditActivity.this, R.string.iab_purchase_earlier_purchase);
			}
		}
	}

	/**
	 * Entry point for a tapped item: a CreditProduct starts the billing flow, a String opens
	 * StripeCreditActivity with that price; null is ignored. The limit check runs first in both
	 * cases.
	 */
	public void onButtonClick(final Object item){

		if (item != null) {
			progressBar.setVisibility(View.VISIBLE);
			this.checkPurchaseLimit(new BuyCreditActivity.PurchaseLimitCallback() {
				@Override
				public void onLimitChecked() {
					progressBar.setVisibility(View.GONE);
					if (item instanceof CreditProduct) {
						// The limit check hid the list behind the progress overlay, so it is shown
						// again before the purchase flow opens.
						showPurchaseList();
						try {
							// The result returns through onActivityResult with request code tempid
							// and reaches mPurchaseListener.
							iabHelper.launchPurchaseFlow(BuyCreditActivity.this,
									((CreditProduct) item)
											.getSku(),
									tempid,
									mPurchaseListener,
									userNumberBase64);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}
					} else if (item instanceof String) {
						Intent intent = new Intent(BuyCreditActivity.this, StripeCreditActivity.class);
						intent.putExtra("credit", (String) item);
						startActivity(intent);
						// Re-shows the price list that the limit check hid, so it is visible when
						// the user comes back.
						showStripePurchaseList();
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The toolbar's up arrow acts like Back.
		if (id == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Reloads the balance on each resume and registers a receiver so a matching broadcast
		// triggers another fetch; onPause unregisters it, keeping the two calls paired.
		super.onResume();
		balanceShow(balanceCount, balanceProgress);
		getBalanceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				balanceShow(balanceCount, balanceProgress);
			}
		};
		registerReceiver(getBalanceReceiver, new IntentFilter("com.zalrebex.elloapp.GET_BALANCE_REQUEST"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(getBalanceReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Billing setup runs only for the billing route; any exception is printed and the screen
		// stays up.
		if (AppConstants.isGooglePurchaseEnabled) {
			try {
				initIab();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Pairs with onStart: billing is torn down each time the screen stops.
			destroyIab();
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The static instance is cleared before teardown, and registration observers are removed
		// afterwards.
		setInstance(null);
		super.onDestroy();
		removerObservers();
	}

	/**
	 * Returns null after onDestroy or once the activity has been collected.
	 */
	public static synchronized BuyCreditActivity getInstance() {
		return thisWeak.get();
	}

	public static synchronized void setInstance(BuyCreditActivity instance) {
		 thisWeak = new WeakReference<>(instance);
	}
}
