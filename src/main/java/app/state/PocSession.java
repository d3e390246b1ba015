/*
 * Holds one shared, mutable session object whose public fields other code reads and writes
 * directly. getInstance creates it lazily under the class lock, and clearInstance drops it so that
 * the next getInstance builds a new one with every field back at its declared default. Reads and
 * writes of the fields take no lock; only creating and clearing the instance are synchronized. The
 * CookieManager sits in a separate static field, so clearing the session does not reset it.
 * toString flattens the state into one string for output.
 */
package app.state;

import android.webkit.CookieManager;

import com.weldano.ytpoc.activity.MainActivity;

/**
 * Process-wide holder of the app's login, membership and navigation state.
 */
public class PocSession {

    public static final String TAG = "a";
    public String mbrCardNum1 = "";
    public String mbrCardNum2 = "";
    public String mbrGrCd = "";
    public String mbrSvcMgmtNum = "";
    public String mbrSvcNum = "";
    public String mbrSvcStCd = "";
    public String mbrSvcGrCd = "";

    /**
     * Not every field starts blank: pwdOldNewYn, loginResultMessage, isSsoAuto, ISFirstAccess,
     * returnUrl and isReturnUrl start at non-empty or true values. A clear followed by getInstance
     * restores these values, not blanks.
     */
    public String pwdOldNewYn = "N";
    public String loginResultMessage = "N";
    public String DEVICE_ID = "";
    public boolean ISLogin = false;
    public boolean iSSessionClosed = false;
    public boolean ISServerSessionOut = false;
    public boolean isSsoAuto = true;

    public boolean isTpayUser = false;
    public boolean isTpaySvcRunning = false; // tpay service running

    /**
     * Plain reference with no lifecycle handling here; it goes away only when clearInstance drops
     * the whole object.
     */
    public MainActivity	mainActivity;

    public String  		USER_ID 				= "";
    public String 		USER_SEQ 				= "";
    public String 		USER_PW 				= "";
    public String 		PUSH_ID 				= "";			// PUSH ID
    public String 		DEVICE_MDN 				= "";			// mdn
    public String 		MBR_CARD_NUM10 			= "";
    public String 		MBR_CARD_NUM16 			= "";
    public String 		MOBILE_CARD_NUM			= "";

    public String 		MBR_GRADE 				= "";
    public String		typeSex 				= "";
    public String 		MBR_BIRTH 				= "";
    public boolean 		ISHaveMbrCard 			= false;
    public boolean 		ISFirstAccess 			= true;
    /**
     * These URL fields start as null, while mypageUrl, searchUrl and couponUrl start as empty
     * strings. A caller must check for both cases, and toString prints them differently: an unset
     * homeUrl appears as homeUrl='null', while an unset searchUrl appears as searchUrl=''.
     */
    public String homeOneUrl = null;
    public String noticeUrl = null;
    public String eventUrl = null;
    public String chocoUrl = null;
    public String lteUrl = null;
    public String dataplusUrl = null;
    public String globalUrl = null;
    public String vipUrl = null;
    public String mypageUrl = "";
    public String homeUrl = null;
    public String searchUrl = "";
    public String myPageCode = null;
    public String moreCode = null;
    public String moreUrl = null;
    public boolean isHomeLinkNotice = false;
    public boolean requestLogin = false;
    public String returnUrl = "111";
    public boolean isReturnUrl = true;
    public String couponUrl = "";
    public String custName = "";

    public String LoginType = "0";
    public String simLoginCardNum16 = "";
    public String simLoginCardType = "";
    public boolean isSimpleLoginOn = false;
    public String onePassMembership = "";
    public String onePassDataplus = "";
    public String onePassTcple = "";
    public String onePassGlobal = "";
    public String onePassVip = "";
    public String onePassChocolate = "";
    public String onePassMypage = "";
    public String onePassMemberShipCard = "";
    public String onePassMemberSetting = "";
    public boolean isReconfirm = false;
    public boolean isHomeCardChange = false;
    public boolean isPartnershipMapRun = false;
    public boolean isGoHome = false;

    public String onePassUrl = "";
    public String onePassAfterLoginUrl = "";

    /**
     * Both coordinates stay at 0 until something stores a position, so 0,0 cannot be told apart
     * from "not set".
     */
    public int allMenuBtnX = 0;
    public int allMenuBtnY = 0;

    ///// sso.INFO
    public String STATE = "";
    public String NONCE = "";
    public boolean isSsoResume = false;

    public String isPushAgree = "";
    public String isAdPushAgree = "";
    public String push_date = "";

    /**
     * Stays 0 until assigned; nothing in this class fills it from the device.
     */
    public int sdkVersion = 0;

    public boolean isHomeResume = false;

    public int s_height = 0;

    public boolean isSystemAvailable = true;

    public boolean isShowHalfBarcode = false;

    public boolean isLocationAvailable = false;
    /**
     * Static, unlike the session fields, so it outlives clearInstance and is shared by every
     * PocSession object.
     */
    public static CookieManager cookieInstance;
    /**
     * Only getInstance assigns this field, and only clearInstance resets it.
     */
    public static PocSession instance;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private PocSession() {
    }

    // Lazily creates the shared session.
    public static synchronized PocSession getInstance() {
        // The null check runs under the class lock, so two threads calling getInstance first at
        // the same time get the same object.
        if(null == instance){
            instance = new PocSession();
        }
        return instance;
    }

    // Returns the shared CookieManager, creating it on first use.
    public CookieManager getCookieInstance() {
        // CookieManager.getInstance is called only while the cached field is null. Later calls
        // return the cached object.
        if(cookieInstance == null){
            cookieInstance = CookieManager.getInstance();
        }
        return cookieInstance;
    }

    /**
     * Overwrites the cache without any check. Passing null makes the next getCookieInstance fetch
     * CookieManager.getInstance again.
     */
    public CookieManager setCookieInstance(CookieManager cookieManager) {
        PocSession.cookieInstance = cookieManager;
        return cookieManager;
    }

    /**
     * Same result as getCookieInstance: it fills the cache only when empty and otherwise returns
     * what is cached.
     */
    public CookieManager setCookieInstance(){
        if(cookieInstance == null){
            cookieInstance = CookieManager.getInstance();
        }
        return cookieInstance;
    }

    /**
     * Only the reference is dropped. Code that still holds the old object keeps reading and
     * writing its fields, and cookieInstance is left as it is.
     */
    public static synchronized void clearInstance(){
        instance = null;
    }


    /**
     * Lists every instance field, and mainActivity prints through its own toString. A new field
     * must be added here by hand. The password, card and phone numbers and the birth date show
     * only whether they are set.
     */
    @Override
    public String toString() {
        return "PocSession{" +
                "mbrCardNum1='" + hidden(mbrCardNum1) + '\'' +
                ", mbrCardNum2='" + hidden(mbrCardNum2) + '\'' +
                ", mbrGrCd='" + mbrGrCd + '\'' +
                ", mbrSvcMgmtNum='" + mbrSvcMgmtNum + '\'' +
                ", mbrSvcNum='" + hidden(mbrSvcNum) + '\'' +
                ", mbrSvcStCd='" + mbrSvcStCd + '\'' +
                ", mbrSvcGrCd='" + mbrSvcGrCd + '\'' +
                ", pwdOldNewYn='" + pwdOldNewYn + '\'' +
                ", loginResultMessage='" + loginResultMessage + '\'' +
                ", DEVICE_ID='" + DEVICE_ID + '\'' +
                ", ISLogin=" + ISLogin +
                ", iSSessionClosed=" + iSSessionClosed +
                ", ISServerSessionOut=" + ISServerSessionOut +
                ", isSsoAuto=" + isSsoAuto +
                ", isTpayUser=" + isTpayUser +
                ", isTpaySvcRunning=" + isTpaySvcRunning +
                ", mainActivity=" + mainActivity +
                ", USER_ID='" + USER_ID + '\'' +
                ", USER_SEQ='" + USER_SEQ + '\'' +
                ", USER_PW='" + hidden(USER_PW) + '\'' +
                ", PUSH_ID='" + PUSH_ID + '\'' +
                ", DEVICE_MDN='" + hidden(DEVICE_MDN) + '\'' +
                ", MBR_CARD_NUM10='" + hidden(MBR_CARD_NUM10) + '\'' +
                ", MBR_CARD_NUM16='" + hidden(MBR_CARD_NUM16) + '\'' +
                ", MOBILE_CARD_NUM='" + hidden(MOBILE_CARD_NUM) + '\'' +
                ", MBR_GRADE='" + MBR_GRADE + '\'' +
                ", typeSex='" + typeSex + '\'' +
                ", MBR_BIRTH='" + hidden(MBR_BIRTH) + '\'' +
                ", ISHaveMbrCard=" + ISHaveMbrCard +
                ", ISFirstAccess=" + ISFirstAccess +
                ", homeOneUrl='" + homeOneUrl + '\'' +
                ", noticeUrl='" + noticeUrl + '\'' +
                ", eventUrl='" + eventUrl + '\'' +
                ", chocoUrl='" + chocoUrl + '\'' +
                ", lteUrl='" + lteUrl + '\'' +
                ", dataplusUrl='" + dataplusUrl + '\'' +
                ", globalUrl='" + globalUrl + '\'' +
                ", vipUrl='" + vipUrl + '\'' +
                ", mypageUrl='" + mypageUrl + '\'' +
                ", homeUrl='" + homeUrl + '\'' +
                ", searchUrl='" + searchUrl + '\'' +
                ", myPageCode='" + myPageCode + '\'' +
                ", moreCode='" + moreCode + '\'' +
                ", moreUrl='" + moreUrl + '\'' +
                ", isHomeLinkNotice=" + isHomeLinkNotice +
                ", requestLogin=" + requestLogin +
                ", returnUrl='" + returnUrl + '\'' +
                ", isReturnUrl=" + isReturnUrl +
                ", couponUrl='" + couponUrl + '\'' +
                ", custName='" + custName + '\'' +
                ", LoginType='" + LoginType + '\'' +
                ", simLoginCardNum16='" + hidden(simLoginCardNum16) + '\'' +
                ", simLoginCardType='" + simLoginCardType + '\'' +
                ", isSimpleLoginOn=" + isSimpleLoginOn +
                ", onePassMembership='" + onePassMembership + '\'' +
                ", onePassDataplus='" + onePassDataplus + '\'' +
                ", onePassTcple='" + onePassTcple + '\'' +
                ", onePassGlobal='" + onePassGlobal + '\'' +
                ", onePassVip='" + onePassVip + '\'' +
                ", onePassChocolate='" + onePassChocolate + '\'' +
                ", onePassMypage='" + onePassMypage + '\'' +
                ", onePassMemberShipCard='" + onePassMemberShipCard + '\'' +
                ", onePassMemberSetting='" + onePassMemberSetting + '\'' +
                ", isReconfirm=" + isReconfirm +
                ", isHomeCardChange=" + isHomeCardChange +
                ", isPartnershipMapRun=" + isPartnershipMapRun +
                ", isGoHome=" + isGoHome +
                ", onePassUrl='" + onePassUrl + '\'' +
                ", onePassAfterLoginUrl='" + onePassAfterLoginUrl + '\'' +
                ", allMenuBtnX=" + allMenuBtnX +
                ", allMenuBtnY=" + allMenuBtnY +
                ", STATE='" + STATE + '\'' +
                ", NONCE='" + NONCE + '\'' +
                ", isSsoResume=" + isSsoResume +
                ", isPushAgree='" + isPushAgree + '\'' +
                ", isAdPushAgree='" + isAdPushAgree + '\'' +
                ", push_date='" + push_date + '\'' +
                ", sdkVersion=" + sdkVersion +
                ", isHomeResume=" + isHomeResume +
                ", s_height=" + s_height +
                ", isSystemAvailable=" + isSystemAvailable +
                ", isShowHalfBarcode=" + isShowHalfBarcode +
                ", isLocationAvailable=" + isLocationAvailable +
                '}';
    }

    /**
     * Null and empty both become an empty string, and any other value, even a single space,
     * becomes "***". For example, USER_PW "x" prints as USER_PW='***', and an empty one prints as
     * USER_PW=''.
     */
    private static String hidden(String value) {
        return value == null || value.isEmpty() ? "" : "***";
    }
}
