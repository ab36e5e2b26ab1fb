/*
 * Drives the MobileAppTracker measurement SDK for an engine that addresses setters by integer
 * codes. `init` reads the advertiser id and conversion key from network configuration, initialises
 * the SDK singleton and starts a background thread that supplies the Google Play advertising id.
 * Every other method dereferences the tracker, so `init` must run first. `setInt`, `setBool` and
 * `setString` map a code to a HasOffers_Setter and forward the value to the matching SDK setter.
 * `addMATEventItem` queues purchase items that the next `trackActionWithItems` sends and clears.
 */
package com.lorbeza.framework.hasoffers;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.HconfHelper;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HasOffersManager {
    private MobileAppTracker mobileAppTracker_ = null;
    /**
     * Items queued by `addMATEventItem` wait here until `trackActionWithItems` sends them. The
     * list is not synchronised.
     */
    private List<MATEventItem> eventItems_ = new ArrayList<MATEventItem>();

    /**
     * Callers pass these explicit values, not ordinals. For example, 10 selects gender and 13
     * selects the user email.
     */
    public enum HasOffers_Setter
    {
        HasOffers_Setter_Age_Int(0),
        HasOffers_Setter_App_Tracking_Enabled_Bool(1),
        HasOffers_Setter_Currency_Code_String(2),
        HasOffers_Setter_Debug_Mode_Bool(3),
        HasOffers_Setter_Event_Attribute1_String(4),
        HasOffers_Setter_Event_Attribute2_String(5),
        HasOffers_Setter_Event_Attribute3_String(6),
        HasOffers_Setter_Event_Attribute4_String(7),
        HasOffers_Setter_Event_Attribute5_String(8),
        HasOffers_Setter_Facebook_User_Id_String(9),
        HasOffers_Setter_Gender_Int(10),
        HasOffers_Setter_Google_User_Id_String(11),
        HasOffers_Setter_Twitter_User_Id_String(12),
        HasOffers_Setter_User_Email_String(13),
        HasOffers_Setter_User_Id_String(14);

        private final int value_;
        private HasOffers_Setter(int value) {
            value_ = value;
        }

        /**
         * Linear search over the 15 constants. A code with no match returns null.
         */
        static HasOffers_Setter fromValue(int value) {
            for (HasOffers_Setter s : values()) {
                if (s.value() == value) {
                    return s;
                }
            }
            return null;
        }

        int value() {
            return value_;
        }
    };

    public void init(boolean isExistingUser) {

        String advertiser_id  = HconfHelper.readNetwork("hasoffers advertiser id");
        String conversion_key = HconfHelper.readNetwork("hasoffers conversion key");
        // The application context is passed so the SDK does not hold a reference to the activity.
        MobileAppTracker.init(ActivityManager.getActivity().getApplicationContext(), advertiser_id, conversion_key);
        mobileAppTracker_ = MobileAppTracker.getInstance();
        mobileAppTracker_.setReferralSources(ActivityManager.getActivity());
        if (isExistingUser) { mobileAppTracker_.setExistingUser(true); }

        // Reading the advertising id blocks, and the Play Services client refuses to run it on the
        // main thread, hence the separate thread. Calls made before the thread finishes run
        // without the id set.
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ActivityManager.getActivity().getApplicationContext());
                    Application.trace("HasOffersManager - init : Google Play Advertising ID : " + adInfo.getId());
                    // A later `setGoogleAdvertisingId` call can override this value. Whichever
                    // runs last wins.
                    mobileAppTracker_.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } catch (IOException ex) {
                    Application.trace("HasOffersManager - init : IOException, message : " + ex.getMessage());
                } catch (GooglePlayServicesNotAvailableException ex) {
                    Application.trace("HasOffersManager - init : GooglePlayServicesNotAvailableException, message : " + ex.getMessage());
                } catch (GooglePlayServicesRepairableException ex) {
                    Application.trace("HasOffersManager - init : GooglePlayServicesRepairableException, message : " + ex.getMessage());
                }
            }
        }).start();
    }

    public void trackAction(String action, String refId, double revenue, String currencyCode) {
        mobileAppTracker_.measureAction(action, revenue, currencyCode, refId);
    }

    public void trackActionWithItems(String action, String refId, double revenue, String currencyCode, String encodedInAppPurchaseData, String signature) {
        // With no queued items, nothing is measured. After a send the queue is emptied, so each
        // item goes out once. For example, two `addMATEventItem` calls followed by this method
        // send both, and an immediate second call sends nothing.
        if (!eventItems_.isEmpty()) {
            mobileAppTracker_.measureAction(action, eventItems_, revenue, currencyCode, refId, encodedInAppPurchaseData, signature);
            eventItems_.clear();
        }
    }

    public void trackSession() {
        mobileAppTracker_.measureSession();
    }

    public void setInt(int setter, int value)
    {
        // A code that matches no constant makes `fromValue` return null, and switching on null
        // throws NullPointerException. A valid code meant for another setter type, such as 2 here,
        // matches no case and does nothing.
        switch (HasOffers_Setter.fromValue(setter))
        {
            case HasOffers_Setter_Age_Int:
                Application.trace("HasOffersManager : setAge, age : " + value);
                mobileAppTracker_.setAge(value);
                break;
            case HasOffers_Setter_Gender_Int:
                Application.trace("HasOffersManager : setGender, gender(m = 0, f = 1) : " + value);
                mobileAppTracker_.setGender(value);
                break;
        }
    }

    public void setBool(int setter, boolean value)
    {
        // Only codes 1 and 3 have an effect here.
        switch (HasOffers_Setter.fromValue(setter))
        {
            case HasOffers_Setter_App_Tracking_Enabled_Bool:
                Application.trace("HasOffersManager : setAppAdTrackingEnabled : " + (value ? "true" : "false"));
                mobileAppTracker_.setAppAdTrackingEnabled(value);
                break;
            case HasOffers_Setter_Debug_Mode_Bool:
                Application.trace("HasOffersManager : setDebugMode : " + (value ? "true" : "false"));
                mobileAppTracker_.setDebugMode(value);
                break;
        }
    }

    public void setString(int setter, String value)
    {
        // Codes 2 and 4 to 14 are handled here. The integer and boolean codes are ignored.
        switch (HasOffers_Setter.fromValue(setter))
        {
            case HasOffers_Setter_Currency_Code_String:
                Application.trace("HasOffersManager : setCurrencyCode, code : " + value);
                mobileAppTracker_.setCurrencyCode(value);
                break;
            case HasOffers_Setter_Event_Attribute1_String:
                Application.trace("HasOffersManager : setEventAttribute1, attribute : " + value);
                mobileAppTracker_.setEventAttribute1(value);
                break;
            case HasOffers_Setter_Event_Attribute2_String:
                Application.trace("HasOffersManager : setEventAttribute2, attribute : " + value);
                mobileAppTracker_.setEventAttribute2(value);
                break;
            case HasOffers_Setter_Event_Attribute3_String:
                Application.trace("HasOffersManager : setEventAttribute3, attribute : " + value);
                mobileAppTracker_.setEventAttribute3(value);
                break;
            case HasOffers_Setter_Event_Attribute4_String:
                Application.trace("HasOffersManager : setEventAttribute4, attribute : " + value);
                mobileAppTracker_.setEventAttribute4(value);
                break;
            case HasOffers_Setter_Event_Attribute5_String:
                Application.trace("HasOffersManager : setEventAttribute5, attribute : " + value);
                mobileAppTracker_.setEventAttribute5(value);
                break;
            case HasOffers_Setter_Facebook_User_Id_String:
                Application.trace("HasOffersManager : setFacebookUserId, id : " + value);
                mobileAppTracker_.setFacebookUserId(value);
                break;
            case HasOffers_Setter_Google_User_Id_String:
                Application.trace("HasOffersManager : setGoogleUserId, id : " + value);
                mobileAppTracker_.setGoogleUserId(value);
                break;
            case HasOffers_Setter_Twitter_User_Id_String:
                Application.trace("HasOffersManager : setTwitterUserId, id : " + value);
                mobileAppTracker_.setTwitterUserId(value);
                break;
            case HasOffers_Setter_User_Email_String:
                Application.trace("HasOffersManager : setUserEmail, email : " + value);
                mobileAppTracker_.setUserEmail(value);
                break;
            case HasOffers_Setter_User_Id_String:
                Application.trace("HasOffersManager : setUserId, id : " + value);
                mobileAppTracker_.setUserId(value);
                break;
        }
    }

    /**
     * The three coordinates are forwarded independently, so their order does not matter.
     */
    public void setLocation(double latitude, double longitude, double altitude) {
        Application.trace("HasOffersManager : setLocation, latitude : " + latitude + ", longitude : " + longitude + ", altitude : " + altitude);
        mobileAppTracker_.setAltitude(altitude);
        mobileAppTracker_.setLatitude(latitude);
        mobileAppTracker_.setLongitude(longitude);
    }

    public void setPackageName(String packageName) {
        Application.trace("HasOffersManager : setPackageName = " + packageName);
        mobileAppTracker_.setPackageName(packageName);
    }

    public void setGoogleAdvertisingId(String advertising_id, boolean limit_ad_tracking_enabled) {
        mobileAppTracker_.setGoogleAdvertisingId(advertising_id, limit_ad_tracking_enabled);
    }

    public void addMATEventItem(String item, int quantity, double unit_price, double revenue, String att1, String att2, String att3, String att4, String att5) {
        eventItems_.add(createMATEventItem(item, quantity, unit_price, revenue, att1, att2, att3, att4, att5));
    }

    private MATEventItem createMATEventItem(String item, int quantity, double unit_price, double revenue, String att1, String att2, String att3, String att4, String att5) {
        // `!(x < 0)` also accepts NaN. Any negative quantity, revenue or unit price drops all
        // three numbers, and the item then carries only its name and attributes. For example,
        // quantity -1 takes the last branch.
        if ((quantity >= 0) && !(revenue < 0) && !(unit_price < 0)) {
            // att1 must be non-null. When it is empty, att2 to att5 are discarded as well.
            if (att1.isEmpty()) {
                return new MATEventItem(item, quantity, unit_price, revenue);
            }
            return new MATEventItem(item, quantity, unit_price, revenue, att1, att2, att3, att4, att5);
        }
        return new MATEventItem(item, att1, att2, att3, att4, att5);
    }
}
