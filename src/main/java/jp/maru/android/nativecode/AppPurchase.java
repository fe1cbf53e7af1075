/*
 * Runs in-app purchases of consumable item packs through an IabHelper, from choosing a product to
 * crediting the game. purchase() turns an item type and price tier into a product ID in the static
 * _identifier and builds a fresh helper. validateProductIdentifiers then shows a spinner and sets
 * up billing, the inventory listener launches the purchase flow, and the purchase listener
 * consumes the result. The consume listener maps the ID back to an item type and a count and
 * credits the MightyBird activity. On the failure, cancel and success paths of a purchase, the
 * code stops the spinner and calls finishedPurchaseProcess on the activity. bootPurchaseCheck
 * separately consumes and credits any of the eight known products still owned.
 */
package jp.maru.android.nativecode;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import jp.marge.android.mightybird.MightyBird;
import jp.maru.android.manager.DialogManager;
import jp.maru.android.util.IabHelper;
import jp.maru.android.util.IabResult;
import jp.maru.android.util.Inventory;
import jp.maru.android.util.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Used as a lazily created singleton, and _identifier carries the product ID of the purchase in
 * progress from one async listener to the next.
 */
public class AppPurchase {
	private static final String LOADING_STRING = "Loading...";
	//プロダクトID
	public static final String ITEM_1_PRICE_1 = "jp.maru.mightybird.mightystrike5";
	public static final String ITEM_1_PRICE_2 = "jp.maru.mightybird.mightystrike10";
	public static final String ITEM_1_PRICE_3 = "jp.maru.mightybird.mightystrike50";
	public static final String ITEM_1_PRICE_4 = "jp.maru.mightybird.mightystrike100";
	public static final String ITEM_2_PRICE_1 = "jp.maru.mightybird.boxedmighty5";
	public static final String ITEM_2_PRICE_2 = "jp.maru.mightybird.boxedmighty10";
	public static final String ITEM_2_PRICE_3 = "jp.maru.mightybird.boxedmighty50";
	public static final String ITEM_2_PRICE_4 = "jp.maru.mightybird.boxedmighty100";
	//アイテムType
	public static final int AppPurchaseItemTypeMightyStrike = 1;
	/**
	 * getItemTypeUseProductIdentifier returns these codes, or 0 for an unknown ID, which credits
	 * nothing.
	 */
	public static final int AppPurchaseItemTypeBullet = 2;
	//アラートType
	public static final int AppPurchaseAlertTypeSuccess = 0;
    /**
     * Tags for showAppPurchaseAlert; any other value returns there without a dialog.
     */
    public static final int AppPurchaseAlertTypeFeil = 1;
    public static final int AppPurchaseAlertTypeNotItemId = 2;
    public static final int AppPurchaseAlertTypeLimitPurchase = 3;
    //現在識別されているProductID
    public static String _identifier = "";
    
    // The public key to verify signature
    public final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    // The purchase module API version
    public static final int PURCHASE_MODULE_API_V = 3;
	// For Development
	public final boolean PURCHASE_DEBUG_MODE = false;
	
	// The helper object
	public IabHelper mHelper;
	
	// インスタンス
	private static AppPurchase _instance = null;
	/**
	 * Set on the UI thread by startIndicator and dismissed by stopIndicator; null until the first
	 * start.
	 */
	private ProgressDialog mSpinner; //インジケータ用
	
	/**
	 * Creates the instance on the first call, or again after releaseInstance has cleared it.
	 */
	public static AppPurchase sharedInstance() {
		if (_instance == null) {
			_instance = new AppPurchase();
		}
		return _instance;
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after billing setup in validateProductIdentifiers. It ends the process with an
		// alert if the query failed, the helper is gone or no product ID is set; otherwise it
		// launches the purchase flow for _identifier.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		// Have we been disposed of in the meantime? If so, quit.
    		boolean canGoAhead = false;
    		if (mHelper != null) {
    			canGoAhead = true;
    		}
		    
    		if (result.isFailure() || canGoAhead != true || _identifier == "") {
    			// handle error
    			showAppPurchaseAlert(AppPurchaseAlertTypeFeil, "アイテム情報の取得に失敗しました。しばらくたってから購入手続きを行ってください。");
    			stopIndicator();
    			MightyBird m = (MightyBird)Cocos2dxActivity.mActivity;
    			m.finishedPurchaseProcess();
    			return;
    		}
		    
            // An owned, not yet consumed copy of the same product blocks a new purchase, because
            // the store keeps it owned until it is consumed; bootPurchaseCheck consumes such
            // leftovers.
            Purchase gasPurchase = inventory.getPurchase(_identifier);
            if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                showAppPurchaseAlert(AppPurchaseAlertTypeFeil, "すでに購入しています。アプリを再起動してください。");
                stopIndicator();
                MightyBird m = (MightyBird)Cocos2dxActivity.mActivity;
                m.finishedPurchaseProcess();
                return;
            }
		    
		    // The spinner stays up while the store's purchase screen runs, and the result arrives
		    // in mPurchaseFinishedListener.
		    Cocos2dxActivity mActivity = (Cocos2dxActivity) Cocos2dxActivity.mActivity;
		    
		    mHelper.launchPurchaseFlow(mActivity, _identifier, 10001, mPurchaseFinishedListener);
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	
    	// Rejects results that failed, arrive after the helper was cleared, or carry a SKU other
    	// than _identifier. An accepted purchase is consumed first, and items are credited only in
    	// the consume callback.
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Have we been disposed of in the meantime?
			boolean canGoAhead = false;
			if (mHelper != null) {
				canGoAhead = true;
			}
    		
    		if (result.isFailure() || canGoAhead != true || _identifier == ""
    				|| !verifyDeveloperPayload(purchase) || purchase.getSku().equals(_identifier) != true) {
    			// handle error
        		boolean verifyResponse = true;
        		// For this response the process ends with no alert; every other rejected result
        		// shows the restart message.
        		if (result.getResponse() == -1005) {
        			//キャンセル
        			verifyResponse = false;
        		}
        		if (verifyResponse == true) {
        			showAppPurchaseAlert(AppPurchaseAlertTypeFeil, "購入処理に失敗しました。アプリを再起動してください。");
        		}
    			stopIndicator();
    			MightyBird m = (MightyBird)Cocos2dxActivity.mActivity;
    			m.finishedPurchaseProcess();
        		return;
        	}
    		
            if (purchase.getSku().equals(_identifier)) {
                // The consume result goes to mConsumeFinishedListener, which credits the items.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener); //非同期で消費します
            }
    	}
	};
	

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Credits items only after consumption succeeds. Example: SKU boxedmighty10 maps to type 2
        // (Bullet) and count 10, so stockBullet(10) is called.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isFailure()) {
    			// handle error
    			showAppPurchaseAlert(AppPurchaseAlertTypeFeil, "購入処理に失敗しました。アプリを再起動してください。");
    			stopIndicator();
    			
    			MightyBird m = (MightyBird)Cocos2dxActivity.mActivity;
    			m.finishedPurchaseProcess();
            } else {
                int productType = getItemTypeUseProductIdentifier(purchase.getSku());
                int productCount = getItemCountUseProductIdentifier(purchase.getSku());
    	        MightyBird activity = (MightyBird) MightyBird.mActivity;
    	        if (productType == AppPurchaseItemTypeMightyStrike) {
    	            activity.stockMightyStrike(productCount);
    	        } else if (productType == AppPurchaseItemTypeBullet) {
    	            activity.stockBullet(productCount);
    	        }
    	        
    			// With a null message the success tag shows its fixed thank-you text.
    			showAppPurchaseAlert(AppPurchaseAlertTypeSuccess, null);
                stopIndicator();
                //UI launchはMainThreadでやらないとおかしくなる
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MightyBird m = (MightyBird)MightyBird.mActivity;
                        m.finishedPurchaseProcess();
                    }
                });
            }
        }
    };
    
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        // Used only by the boot check. Results pair with purchases by index, so if the list
        // lengths differ the whole batch is dropped and nothing is credited. Each successful pair
        // credits its items and shows a success alert; the first failure ends the loop, so later
        // purchases in the batch are not credited in this call.
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            if(purchases.size() != results.size()) {
                return;
            }
            
            for(int i = 0; i != purchases.size(); ++i) {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);
                
                if (result.isFailure()) {
                    // handle error
                    showAppPurchaseAlert(AppPurchaseAlertTypeFeil, "購入処理に失敗しました。アプリを再起動してください。");
                    stopIndicator();
                    
                    MightyBird m = (MightyBird)Cocos2dxActivity.mActivity;
                    m.finishedPurchaseProcess();
                    return;
                }
                
                int productType = getItemTypeUseProductIdentifier(purchase.getSku());
                int productCount = getItemCountUseProductIdentifier(purchase.getSku());
    	        MightyBird activity = (MightyBird) MightyBird.mActivity;
    	        if (productType == AppPurchaseItemTypeMightyStrike) {
    	            activity.stockMightyStrike(productCount);
    	        } else if (productType == AppPurchaseItemTypeBullet) {
    	            activity.stockBullet(productCount);
    	        }
    	        
    			showAppPurchaseAlert(AppPurchaseAlertTypeSuccess, null);
                stopIndicator();
                //UI launchはMainThreadでやらないとおかしくなる
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MightyBird m = (MightyBird)MightyBird.mActivity;
                        m.finishedPurchaseProcess();
                    }
                });                
            }
        }
    };
    
    //支払い履歴から一度消費をかけよう
    public static void bootPurchaseCheck() {
        // Builds a fresh helper, then runs setup, an inventory query and consumption. Failures
        // along this path return quietly with no alert.
        AppPurchase app = AppPurchase.sharedInstance();
        app.createHelper();
        app.bootPurchaseCheckBind();
    }
    
    /**
     * Does nothing until createHelper has set mHelper. Both callbacks check mHelper again, since
     * it can be cleared before they run.
     */
    public void bootPurchaseCheckBind() {
        if (mHelper != null) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess() || mHelper == null) {
                        return;
                    }
                    
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isFailure() || mHelper == null) {
                                return;
                            }
                            
                            // Only these eight IDs are looked up, so any other owned product is
                            // left unconsumed.
                            List<String> identifiers = new ArrayList<String>();
                            identifiers.add(AppPurchase.ITEM_1_PRICE_1);
                            identifiers.add(AppPurchase.ITEM_1_PRICE_2);
                            identifiers.add(AppPurchase.ITEM_1_PRICE_3);
                            identifiers.add(AppPurchase.ITEM_1_PRICE_4);
                            identifiers.add(AppPurchase.ITEM_2_PRICE_1);
                            identifiers.add(AppPurchase.ITEM_2_PRICE_2);
                            identifiers.add(AppPurchase.ITEM_2_PRICE_3);
                            identifiers.add(AppPurchase.ITEM_2_PRICE_4);
                            
                            List<Purchase> pList = new ArrayList<Purchase>();
                            
                            for (String identifier : identifiers) {
                                Purchase gasPurchase = inventory.getPurchase(identifier);
                                
                                if (gasPurchase != null) {
                                    pList.add(gasPurchase);
                                }
                            }
                            
                            // With no owned products, consumeAsync is not called and the
                            // multi-consume listener never runs.
                            if (pList.size() > 0) {                                        
                            	mHelper.consumeAsync(pList, mConsumeMultiFinishedListener);
                            }
                        }
                    });
                }
            });
        }
    }
	
	
    //更新される度にHelperを作成。
    public void createHelper() {
        // Disposes the previous helper before replacing it, so each purchase or boot check starts
        // with a helper that has not been set up; both callers run startSetup before querying.
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.mActivity;
        Context applicationContext = activity.getApplicationContext();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        mHelper = new IabHelper(applicationContext, PUBLIC_KEY);
        mHelper.enableDebugLogging(PURCHASE_DEBUG_MODE);
    }
    
	//インスタンスを解放
	public static void releaseInstance() {
		// Disposes the helper and drops the singleton. The next sharedInstance call returns a new
		// instance with no helper, so createHelper must run before any purchase step.
		if (_instance != null) {
			if (_instance.mHelper != null) {
				_instance.mHelper.dispose();
				_instance.mHelper = null;
			}
			_instance = null;
		}
	}
	
	//ProductIDを検証して問題なければ購入フローを開始する
	public static void purchase(int itemType, int price) {
		// The callbacks read _identifier, so it must stay unchanged until the process ends.
		// Example: purchase(1, 3) selects mightystrike50, while purchase(2, 5) gives null and ends
		// with the invalid-ID alert.
		_identifier = "";
		_identifier = getProductIdentifier(itemType, price);
		if (_identifier == null) {
			MightyBird m = (MightyBird)Cocos2dxActivity.mActivity;
			m.finishedPurchaseProcess();

			AppPurchase.showAppPurchaseAlert(AppPurchaseAlertTypeNotItemId, null);
			return;
		}
		// createHelper disposes any earlier helper, so setup always starts from scratch.
		AppPurchase app = AppPurchase.sharedInstance();
		app.createHelper();
		app.validateProductIdentifiers(); //購入処理実行
	}
	
    //OKだけ出すアラートを出せるようにする
    public static void showAppPurchaseAlert(int tag, String message) {
        // Only the Feil tag uses the message argument, falling back to a generic text when it is
        // null; the other tags show fixed texts, and Success has an empty title.
        String title = "";
        String _message = "";
        switch (tag) {
            case AppPurchaseAlertTypeSuccess:
                _message = "お買い上げありがとうございます。\n購入手続きが完了しました。";
                break;
            case AppPurchaseAlertTypeFeil:
                title = "Error";
                if (message == null) {
                    _message = "問題が発生しました。";
                } else {
                    _message = message;
                }
                break;
            case AppPurchaseAlertTypeNotItemId:
                title = "Error";
                _message = "アイテムIDが不正です。";
                break;
            case AppPurchaseAlertTypeLimitPurchase:
                title = "Error";
                _message = "アプリ内課金が制限されています。";
                break;
                
            default:
                return;
        }
        // Copied into final locals so the anonymous Runnable can capture them.
        final String _title = title;
        final String alertMessage = _message;
        
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.mActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.mActivity;
                DialogManager.showAlertDialog(activity, _title, alertMessage, "OK", null, null, null);
            }
        });
    }
    
	/**
	 * Without a helper, the process ends with no alert and no spinner. Otherwise the spinner
	 * starts, and a failed setup ends the process with the retry alert while a successful one
	 * hands off to mGotInventoryListener.
	 */
	public void validateProductIdentifiers() {
		if (mHelper == null) {
			MightyBird m = (MightyBird)Cocos2dxActivity.mActivity;
			m.finishedPurchaseProcess();
			return;
		}
		startIndicator(); //indicator Start
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
	    		if (!result.isSuccess() || mHelper == null) {
	    				// 接続に失敗するとここに来ることがあります。
	    			showAppPurchaseAlert(AppPurchaseAlertTypeFeil, "アイテム情報の取得に失敗しました。しばらくたってから購入手続きを行ってください。");
	        		stopIndicator();
	    			MightyBird m = (MightyBird)Cocos2dxActivity.mActivity;
	    			m.finishedPurchaseProcess();
	    			return;
	    		}
	    		
	    		mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}
	
	boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
	}
	
	/**
	 * Static entry point that reaches the singleton's spinner, creating the singleton if needed.
	 */
	public static void staticStartIndicator() {
		AppPurchase app = AppPurchase.sharedInstance();
		app.startIndicator();
	}
	
	// インジケータスタート 複数ある場合を考慮して1箇所に
	public void startIndicator() {
		Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.mActivity;
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.mActivity;
                // Each call makes a new dialog and overwrites mSpinner, so stopIndicator reaches
                // only the latest one.
                mSpinner = new ProgressDialog(activity);
                
    			//タイトルを無くす
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage(LOADING_STRING);
                mSpinner.show();
            }
        });
	}

	
	public static void staticStopIndicator() {
		AppPurchase app = AppPurchase.sharedInstance();
		app.stopIndicator();
	}

	
	// インジケータ停止
	public void stopIndicator() {
		// Does nothing if no spinner was started or it is already hidden, so failure paths can
		// call it whether or not the spinner is up. It runs on the caller's thread rather than
		// being posted to the UI thread.
		if (mSpinner != null && mSpinner.isShowing()) {
			mSpinner.dismiss();
		}
	}
	
	/*
	 * @param:AppPurchaseItemTypeの種類
	 * @param:AppPurchaseの値段
	 */
	public static String getProductIdentifier(int productType, int priceType) {
		// Tiers 1 to 4 are valid for each type, and anything else returns null. Example: (2, 4)
		// gives boxedmighty100, and (1, 0) gives null.
		if (productType == AppPurchaseItemTypeMightyStrike) {
			if (priceType == 1) {
				return ITEM_1_PRICE_1;
			} else if (priceType == 2) {
				return ITEM_1_PRICE_2;
			} else if (priceType == 3) {
				return ITEM_1_PRICE_3;
			} else if (priceType == 4) {
				return ITEM_1_PRICE_4;
			}
		}
		if (productType == AppPurchaseItemTypeBullet) {
			if (priceType == 1) {
				return ITEM_2_PRICE_1;
			} else if (priceType == 2) {
				return ITEM_2_PRICE_2;
			} else if (priceType == 3) {
				return ITEM_2_PRICE_3;
			} else if (priceType == 4) {
				return ITEM_2_PRICE_4;
			}
		}
		return null;
	}
	
	/**
	 * Maps an ID back to its type, or 0 for an unknown ID. equals is called on the argument, so a
	 * null ID throws NullPointerException.
	 */
	public static int getItemTypeUseProductIdentifier(String _identifier) {
		if (_identifier.equals(AppPurchase.ITEM_1_PRICE_1)
				|| _identifier.equals(AppPurchase.ITEM_1_PRICE_2)
				|| _identifier.equals(AppPurchase.ITEM_1_PRICE_3)
				|| _identifier.equals(AppPurchase.ITEM_1_PRICE_4)) {
			return AppPurchaseItemTypeMightyStrike;
		}
		if (_identifier.equals(AppPurchase.ITEM_2_PRICE_1)
				|| _identifier.equals(AppPurchase.ITEM_2_PRICE_2)
				|| _identifier.equals(AppPurchase.ITEM_2_PRICE_3)
				|| _identifier.equals(AppPurchase.ITEM_2_PRICE_4)) {
			return AppPurchaseItemTypeBullet;
		}
		return 0;
	}
	
	public static int getItemCountUseProductIdentifier(String _identifier) {
		// Both item types use the same tier counts, so tier 1 gives 5, tier 2 gives 10, tier 3
		// gives 50 and tier 4 gives 100. An unknown ID gives 0.
		if (_identifier.equals(AppPurchase.ITEM_1_PRICE_1)) {
			return 5;
		}
		if (_identifier.equals(AppPurchase.ITEM_1_PRICE_2)) {
			return 10;
		}
		if (_identifier.equals(AppPurchase.ITEM_1_PRICE_3)) {
			return 50;
		}
		if (_identifier.equals(AppPurchase.ITEM_1_PRICE_4)) {
			return 100;
		}
		if (_identifier.equals(AppPurchase.ITEM_2_PRICE_1)) {
			return 5;
		}
		if (_identifier.equals(AppPurchase.ITEM_2_PRICE_2)) {
			return 10;
		}
		if (_identifier.equals(AppPurchase.ITEM_2_PRICE_3)) {
			return 50;
		}
		if (_identifier.equals(AppPurchase.ITEM_2_PRICE_4)) {
			return 100;
		}
		return 0;
	}
}
