/*
 * Bridges the native app to the in-app billing service, bound over AIDL. bindInAppPurchaseService
 * must run first; until onServiceConnected sets mService, purchase, price and ownership requests
 * fail or return nothing. A purchase asks the service for a buy intent and launches it. The
 * outcome is reported when the hosting activity forwards the result to onActivityResult. Price
 * requests run on a background thread, querying subscriptions and one-time products separately and
 * merging formatted prices into one JSON reply. Owned-product queries merge both purchase types
 * into one map of product id to token.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solrolix.InAppPurchaseManagerEnums;

//-------------------------------------------------
//-------------------------------------------------
public class InAppPurchaseManager extends CommunicationResponder
{
	/**
	 * Set and cleared only by mServiceConn's callbacks. Null means not bound or disconnected, and
	 * each caller checks for that first.
	 */
	private IInAppBillingService mService;

	/**
	 * Matched in onActivityResult. It has the same value as REQUEST_RESOLVE_ERROR in
	 * GoogleSignInManager, so the request code alone does not tell the two managers' results
	 * apart.
	 */
	private final int PURCHASE_REQUEST_CODE = 1001;

	/**
	 * The product of the purchase in flight. It is the payload of failure and cancel messages and
	 * is reset to empty after each activity result.
	 */
	private String mCurrentProductId;

	private boolean mWaitingForActivityResult = false;

	/**
	 * Maps the names the native app sends as purchaseType to the store's type strings. valueOf
	 * accepts only the exact names IN_APP and SUBSCRIPTION and throws IllegalArgumentException for
	 * anything else.
	 */
	public enum PurchaseType
	{
		IN_APP("inapp"),
		SUBSCRIPTION("subs");

		private String storePurchaseType;

		PurchaseType(String storePurchaseType)
		{
			this.storePurchaseType = storePurchaseType;
		}

    public String getStorePurchaseType() {
			return storePurchaseType;
    }
	}

	/* In-app billing response codes */
	public final static int  BILLING_RESPONSE_RESULT_OK						      		  =  0; // Success
	public final static int  BILLING_RESPONSE_RESULT_USER_CANCELED 						  =  1; // User pressed back or canceled a dialog
	public final static int  BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE 		 =  2; // Network connection is down
	public final static int  BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE 		 =  3; // Billing API version is not supported for the type requested
	public final static int  BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE 				   =  4; // Requested product is not available for purchase
	public final static int  BILLING_RESPONSE_RESULT_DEVELOPER_ERROR 				    =  5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public final static int  BILLING_RESPONSE_RESULT_ERROR 								        = 6; // Fatal error during the API action
	public final static int  BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED			      = 7; // Failure to purchase since item is already owned
	public final static int  BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED  						 = 8; // 	Failure to consume since item is not owned

	@Override
	public boolean handleMessageFromApp(int message, String param)
	{
		// Unrecognised messages are ignored but still reported as handled.
		if (message == InAppPurchaseManagerEnums.REQUEST_IAP_PURCHASE.ordinal())
			handlePurchaseRequest(param);
		else if (message == InAppPurchaseManagerEnums.REQUEST_IAP_UPDATE_PRICES.ordinal())
			handleUpdatePricesRequest(param);
    else if (message == InAppPurchaseManagerEnums.REQUEST_GET_PURCHASED_PRODUCTS.ordinal())
			handleGetPurchasedProductsRequest();
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  	mWaitingForActivityResult = false;
  	Activity z_activity = SlateMathV2Activity.getActivity();

  	// Only the purchase code is handled. Any other code just clears the pending flag and the
  	// product id.
  	if(requestCode == PURCHASE_REQUEST_CODE)
    {
	    int z_responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	    // INAPP_PURCHASE_DATA is a JSON string with productId and purchaseToken, parsed below when
	    // the result is OK.
	    String z_purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	    String z_dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	    // The branch depends only on the activity result code. The success reply maps product id
	    // to purchase token, for example {"gold":"tok123"}.
	    if (resultCode == Activity.RESULT_OK)
	    {
		    try
		    {
			    JSONObject z_jo = new JSONObject(z_purchaseData);
			    String z_product_id = z_jo.getString("productId");
			    String z_purchase_token = z_jo.getString("purchaseToken");
			    JSONObject z_jo_return = new JSONObject();
			    z_jo_return.put(z_product_id, z_purchase_token);

			    sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_SUCCESS.ordinal(), z_jo_return.toString());
		    }
		    catch(JSONException jsone)
		    {
			    // Purchase data that cannot be parsed is reported as a failure of the product that
			    // was requested.
			    sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE.ordinal(), mCurrentProductId);
		    }
	    }
	    else
				sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE.ordinal(), mCurrentProductId);
    }

    // Cleared so that a later failure message cannot name a product from an earlier purchase.
    mCurrentProductId = "";
  }

	private void handlePurchaseRequest(String param)
	{
		try
		{
			Activity z_activity = SlateMathV2Activity.getActivity();
			JSONObject z_jsonObject = new JSONObject(param);
			// Stored before the service check, so even the unbound case reports which product
			// failed.
			mCurrentProductId = z_jsonObject.getString("productIdentifier");
			String z_purchase_type = z_jsonObject.getString("purchaseType");

			// With no bound service the request fails at once, before any remote call.
			if (mService == null)
			{
				sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE.ordinal(), mCurrentProductId);
				return;
			}
			String z_storePurchaseType = PurchaseType.valueOf(z_purchase_type).getStorePurchaseType();
			// Uses billing API version 3. The last argument is passed to the service as the
			// developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, z_activity.getPackageName(), mCurrentProductId, PurchaseType.valueOf(z_purchase_type).getStorePurchaseType(), "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
			// Response codes not listed below, such as developer error or item not owned, send
			// nothing back to the app.
			switch (buyIntentBundle.getInt("RESPONSE_CODE"))
			{
				case BILLING_RESPONSE_RESULT_OK:
				{
					// OK only means a buy intent was created; the real outcome arrives later in
					// onActivityResult.
					purchase(buyIntentBundle);
					break;
				}
				case BILLING_RESPONSE_RESULT_ERROR:
				{
					sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE.ordinal(), mCurrentProductId);
					break;
				}
				case BILLING_RESPONSE_RESULT_USER_CANCELED:
				{
					/* Event : Payment cancelled */
					sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_CANCELLED.ordinal(), mCurrentProductId);
					break;
				}
				case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				{
					// We convert this to events 'Get purchased product success'
					JSONArray z_products = new JSONArray();
					// The reply is a one-element JSON array, for example ["gold"].
					// handleGetPurchasedProductsRequest sends an object of id to token for the
					// same event.
					z_products.put(mCurrentProductId);
					sendMessageToApp(InAppPurchaseManagerEnums.EVENT_GET_PURCHASED_PRODUCTS_SUCCESS.ordinal(), z_products.toString());
					break;
				}
				case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				{
					sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE.ordinal(), mCurrentProductId);
					break;
				}
				case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				{
					sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE.ordinal(), mCurrentProductId);
					break;
				}
				case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
				{
					sendMessageToApp(InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE.ordinal(), mCurrentProductId);
					break;
				}
			}

		}
		catch (RemoteException|JSONException e)
		{

		}

	}

	private void purchase(final Bundle buyIntentBundle)
	{
		try
		{
			// Raised before launch so the host knows to forward the purchase result here.
			mWaitingForActivityResult = true;
			PendingIntent z_pendingIntent;
			z_pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The three zeros are flagsMask, flagsValues and extraFlags. The result returns with
			// PURCHASE_REQUEST_CODE.
			SlateMathV2Activity.getActivity().startIntentSenderForResult(z_pendingIntent.getIntentSender(),
							PURCHASE_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		}
		catch (IntentSender.SendIntentException e)
		{
		}
	}

	//-------------------------------------------------
  //-------------------------------------------------
	private void handleUpdatePricesRequest(String param)
	{
		try
		{
			// Input that cannot be parsed is only printed, and no price reply is sent.
			JSONObject z_jsonObject = new JSONObject(param);
			queryProductsPrice(z_jsonObject);
		}
		catch(JSONException jsone)
		{
			System.out.println(jsone);
		}
	}

	//-------------------------------------------------
  //-------------------------------------------------
	private void queryProductsPrice(final JSONObject zC_dataJSON)
	{
		// The queries run on a new thread, and the reply is sent from that thread, not from the
		// caller's.
		Runnable z_runnable = new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject z_outputData = new JSONObject();

				try
				{
					// Each entry of productsInfo is itself a JSON string with id, purchaseType and
					// billPeriod, so it is parsed again below.
					JSONArray z_productsInfo = zC_dataJSON.getJSONArray("productsInfo");
					ArrayList<JSONObject> z_subscriptions = new ArrayList<JSONObject>();
					ArrayList<JSONObject> z_in_apps = new ArrayList<JSONObject>();
					for (int i = 0; i < z_productsInfo.length(); i++)
					{
						String z_productInfo = z_productsInfo.getString(i);
						JSONObject z_productInfoJson = new JSONObject(z_productInfo);
						// Anything not SUBSCRIPTION goes to the in-app list. Each list is then
						// queried with its own store type string.
						if (PurchaseType.valueOf(z_productInfoJson.getString("purchaseType")) == PurchaseType.SUBSCRIPTION)
							z_subscriptions.add(z_productInfoJson);
						else
							z_in_apps.add(z_productInfoJson);
					}

					queryAndUpdatePricesJson(z_subscriptions, PurchaseType.SUBSCRIPTION.getStorePurchaseType(), z_outputData);
					queryAndUpdatePricesJson(z_in_apps, PurchaseType.IN_APP.getStorePurchaseType(), z_outputData);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Sent even after a parse error, carrying whatever prices were gathered, possibly
				// an empty object.
				sendMessageToApp(InAppPurchaseManagerEnums.RESPONSE_PRODUCT_PRICES.ordinal(), z_outputData.toString());
			}
		};
		Thread z_thread = new Thread(z_runnable);
		z_thread.start();
	}


	//-------------------------------------------------
  //-------------------------------------------------
	private void queryAndUpdatePricesJson(final ArrayList<JSONObject> zC_productsInfo, final String zC_purchaseType, final JSONObject zR_outputData)
	{
		try
		{
			Activity z_activity = SlateMathV2Activity.getActivity();
			Bundle querySkus = new Bundle();
			ArrayList<String> z_skuList = new ArrayList<>();
			for (int i = 0; i < zC_productsInfo.size(); i++)
				z_skuList.add(zC_productsInfo.get(i).getString("id"));

			querySkus.putStringArrayList("ITEM_ID_LIST", z_skuList);
			// An unbound service leaves the output unchanged for this purchase type.
			if (mService == null)
				return;

			Bundle skuDetails = mService.getSkuDetails(3, z_activity.getPackageName(), zC_purchaseType, querySkus);

			if (skuDetails.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

				for (String thisResponse : responseList)
				{
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String currencyCode = object.getString("price_currency_code");
					// Converts micros to units: 4990000 becomes 4.99.
					double priceFullPeriod = object.getLong("price_amount_micros") / 1E6;
					double pricePerPeriod;

					// Defaults to 1 when the returned sku is not in the request list, so the
					// per-period price then equals the full price.
					int z_billPeriod = 1;

					for (int i = 0; i < zC_productsInfo.size(); i++)
					{
						JSONObject z_productInfo = zC_productsInfo.get(i);
						if (z_productInfo.getString("id").equals(sku))
						{
							// getInt throws when billPeriod is absent. The catch below then skips
							// the remaining products of this type.
							z_billPeriod = z_productInfo.getInt("billPeriod");
							break;
						}
					}

					// For example, 59.99 over a billPeriod of 12 gives 4.999..., which formats as
					// 5.00 after rounding.
					pricePerPeriod = priceFullPeriod / z_billPeriod;
					String z_priceFullPeriodFormatted = resolveFormattedPrice(priceFullPeriod, currencyCode);
					String z_pricePerPeriodFormatted = resolveFormattedPrice(pricePerPeriod, currencyCode);

					JSONObject z_jo = new JSONObject();
					z_jo.put("fullPrice", z_priceFullPeriodFormatted);
					z_jo.put("perBillPeriod", z_pricePerPeriodFormatted);

					// The value is stored as a JSON string, not a nested object, so the app must
					// parse each entry a second time.
					zR_outputData.put(sku, z_jo.toString());
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	//-------------------------------------------------
	//HELPERS
  //-------------------------------------------------
	private String resolveFormattedPrice(double zR_price, String zC_currencyCode)
	{
		// Rounds to cents before formatting: 4.999 becomes 499.9, rounds to 500, and gives 5.0.
		double price = Math.round(zR_price * 100) / 100.0;
		// The device locale decides separators and symbol placement, while the store's code
		// decides the currency.
		NumberFormat z_format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		// Currency.getInstance throws IllegalArgumentException for a currency code it does not
		// recognise.
		z_format.setCurrency(Currency.getInstance(zC_currencyCode));
		return z_format.format(price);
	}

  //-------------------------------------------------
  //-------------------------------------------------
	private static ArrayList<Locale> getLocalesWithCurrencyCode(String currencyCodeCriteria)
	{
		ArrayList<Locale> locales = new ArrayList<>();
		for (Locale locale : NumberFormat.getAvailableLocales())
		{
			String currencyCode = NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
			if (currencyCodeCriteria.equals(currencyCode))
				locales.add(locale);
		}
		return locales;
	}

	//-------------------------------------------------
  //-------------------------------------------------
	private void handleGetPurchasedProductsRequest()
	{
		JSONObject z_jsonObject = new JSONObject();

		// Queries both purchase types and merges them into one object of product id to purchase
		// token.
		for (PurchaseType z_purchaseType : PurchaseType.values())
		{
			JSONObject userActivePurchases = getActivePurchasedProducts(z_purchaseType.getStorePurchaseType());
			// A failure for either type ends the whole request with a null payload, and results
			// already gathered for the other type are dropped.
			if (userActivePurchases == null)
			{
				sendMessageToApp(InAppPurchaseManagerEnums.EVENT_GET_PURCHASED_PRODUCTS_FAILURE.ordinal(), null);
				return;
			}
			else
			{
				Iterator zR_iterator = userActivePurchases.keys();
				while (zR_iterator.hasNext())
				{
					String zC_key = (String) zR_iterator.next();
					try
					{
						z_jsonObject.put(zC_key, userActivePurchases.get(zC_key));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		sendMessageToApp(InAppPurchaseManagerEnums.EVENT_GET_PURCHASED_PRODUCTS_SUCCESS.ordinal(), z_jsonObject.toString());
	}

	//-------------------------------------------------
  //-------------------------------------------------
	private JSONObject getActivePurchasedProducts(String zC_purchaseType)
	{
		if(mService == null)
			return null;

	  try
		{
			JSONObject z_jo_products = new JSONObject();
			// The null continuation token requests the first page of owned items; no later page is
			// fetched here.
			Bundle z_ownedItems = mService.getPurchases(3, SlateMathV2Activity.getActivity().getPackageName(), zC_purchaseType, null);
			if (z_ownedItems.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> z_productIdsList = z_ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> z_purchaseDataList = z_ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				// The item list and the data list are read in parallel: index i of each describes
				// the same purchase.
				for (int i = 0; i < z_purchaseDataList.size(); i++)
				{
					JSONObject z_purchaseDataJSON = new JSONObject(z_purchaseDataList.get(i));
					z_jo_products.put(z_productIdsList.get(i), z_purchaseDataJSON.get("purchaseToken"));
				}

				return z_jo_products;
			}
			else
				return null;
		}
		catch(RemoteException re)
		{
			return null;
		}
		catch(JSONException jsone)
		{
			jsone.printStackTrace();
			return null;
		}
	}

	//-------------------------------------------------
  //-------------------------------------------------
	public boolean isWaitingForActivityResult()
	{
		return mWaitingForActivityResult;
	}

	//-------------------------------------------------
  //-------------------------------------------------
	public void bindInAppPurchaseService()
	{
		// The explicit package restricts the bind to that one package, not any app declaring the
		// same action.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous; mService is set later, in onServiceConnected.
		SlateMathV2Activity.getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	//-------------------------------------------------
  //-------------------------------------------------
	public void unbindInAppPurchaseService()
	{
			SlateMathV2Activity.getActivity().unbindService(mServiceConn);
	}

	//-------------------------------------------------
  //-------------------------------------------------
	ServiceConnection mServiceConn = new ServiceConnection()
	{
		//-------------------------------------------------
    //-------------------------------------------------
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}

		//-------------------------------------------------
    //-------------------------------------------------
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
}
