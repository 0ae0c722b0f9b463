/*
 * Builds one shared, hard-coded catalogue of provider records on first request and hands it out.
 * getInstance uses double-checked locking around the private constructor, which fills a static
 * list with one record per provider. getProviderList then returns that same list object. Callers
 * must go through getInstance before reading the list, because the static field stays null until
 * the constructor has run. The list keeps the order in which the constructor adds entries.
 */
package solredor.MobileVoip.providers;

import java.util.ArrayList;

public class ProviderList {

    //Singleton
    private static volatile ProviderList m_cInstance = null;
    /**
     * Private monitor used only for the creation lock, so no code outside this class can hold it
     * and block instance creation.
     */
    private static final Object mLock = new Object();
    /**
     * Static, but assigned inside the constructor rather than where it is declared. It is
     * therefore null before the first getInstance call and filled exactly once, because the
     * constructor runs only once.
     */
    private static ArrayList<ProviderInfo> m_alProviders;

    /**
     * Lazily creates the single instance. The unlocked read handles the common case without
     * locking. The second read inside the lock stops two threads that both saw null from each
     * building an instance. Because the field is volatile, a thread that sees the reference also
     * sees the list the constructor filled before publishing it.
     */
    public static ProviderList getInstance(){
        // Copies the volatile field into a local so the fast path reads it only once.
        ProviderList inst = m_cInstance;
        if(inst == null){
            synchronized (mLock){
                // Re-read under the lock, because another thread may have finished construction
                // while this one waited for the monitor.
                inst = m_cInstance;
                if(inst == null){
                    // The instance is assigned only after the constructor returns, so the list is
                    // complete before any thread can see the instance.
                    m_cInstance = inst = new ProviderList();
                }
            }
        }
        return  m_cInstance;
    }

    /**
     * Adds one record per provider in a fixed order. Each record holds the name, web address,
     * domain suffix, brand number, product number and the third number, matching ProviderInfo's
     * constructor. Names and numbers are not checked for duplicates.
     */
    private ProviderList(){
        // Replaces the static field with a new empty list; the adds below are its only contents.
        m_alProviders = new ArrayList<>();
        // Worked example for the first entry: getBrandNr returns 636, getProductNr returns 100 and
        // getWxxProductNr returns 173 for this record.
        m_alProviders.add(new ProviderInfo("12Voip", "http://www.12voip.com", ".com", 636, 100, 173));
        m_alProviders.add(new ProviderInfo("Actionvoip", "http://www.actionvoip.com", ".com", 815, 300, 199));
        m_alProviders.add(new ProviderInfo("BrowserCalls", "https://www.browsercalls.com", ".com", 1101, 300,280));
        m_alProviders.add(new ProviderInfo("BudgetVoip", "http://www.budgetvoip.com", ".com", 1123, 300, 288));
        m_alProviders.add(new ProviderInfo("BudgetVoipCall", "http://www.budgetvoipcall.com", ".com", 967, 300, 258));
        m_alProviders.add(new ProviderInfo("Call2India", "http://www.call2india.com", ".com", 1104, 300, 283));
        m_alProviders.add(new ProviderInfo("CallEasy", "http://www.calleasy.com", ".com", 760, 100, 182));
        m_alProviders.add(new ProviderInfo("CallingCardBuster", "http://www.callingcardbuster.co.uk", ".co.uk", 1099, 300, 278));
        m_alProviders.add(new ProviderInfo("CallingCredit", "http://www.callingcredit.com", ".com", 829, 300, 205));
        m_alProviders.add(new ProviderInfo("CallPirates", "http://www.CallPirates.com", ".com", 968, 300,259));
        m_alProviders.add(new ProviderInfo("CheapBuzzer", "http://www.cheapbuzzer.com", ".com", 965, 300, 256));
        m_alProviders.add(new ProviderInfo("CheapVoip", "http://www.cheapvoip.com", ".com", 938, 300, 213));
        m_alProviders.add(new ProviderInfo("CheapVoipCall", "http://www.cheapvoipcall.com", ".com", 961, 300, 252));
        m_alProviders.add(new ProviderInfo("CosmoVoip", "http://www.cosmovoip.com", ".com", 969, 300, 260));
        m_alProviders.add(new ProviderInfo("DialCheap", "http://www.dialcheap.com", ".com", 959, 300, 250));
        m_alProviders.add(new ProviderInfo("DialNow", "http://www.dialnow.com", ".com", 626, 100, 172));
        m_alProviders.add(new ProviderInfo("DiscountCalling", "http://www.discountcalling.com", ".com", 956, 300, 218));
        m_alProviders.add(new ProviderInfo("DiscountVoip UK", "http://www.discountvoip.co.uk", ".co.uk", 1094, 300, 277));
        m_alProviders.add(new ProviderInfo("EasyVoip", "http://www.easyvoip.com", ".com", 944, 300, 214));
        m_alProviders.add(new ProviderInfo("FreeCall", "http://www.freeCall.com", ".com", 452, 100, 146));
        m_alProviders.add(new ProviderInfo("FreeVoipDeal", "http://www.freevoipdeal.com", ".com", 917, 300, 211));
        m_alProviders.add(new ProviderInfo("Frynga", "http://www.frynga.com", ".com", 962, 300, 253));
        m_alProviders.add(new ProviderInfo("GlobalFreecall", "http://www.globalfreecall.com", ".com", 960, 300, 251));
        m_alProviders.add(new ProviderInfo("HotVoip", "http://www.hotvoip.com", ".com", 970, 300, 261));
        m_alProviders.add(new ProviderInfo("InternetCalls", "http://www.internetcalls.com", ".com", 443, 100, 144));
        m_alProviders.add(new ProviderInfo("InterVoip", "http://www.intervoip.com", ".com", 779, 100, 191));
        m_alProviders.add(new ProviderInfo("Jumblo", "http://www.jumblo.com", ".com", 825, 300, 203));
        m_alProviders.add(new ProviderInfo("JustVoip", "http://www.justvoip.com", ".com", 587, 100, 168));
        m_alProviders.add(new ProviderInfo("LowRateVoip", "http://www.lowratevoip.com", ".com", 487, 100, 152));
        m_alProviders.add(new ProviderInfo("MegaVoip", "http://www.megavoip.com", ".com", 971, 300, 262));
        m_alProviders.add(new ProviderInfo("MexicoBarato", "http://www.mexicobarato.com", ".com", 1102, 300, 281));
        m_alProviders.add(new ProviderInfo("NairaCalls", "http://www.nairacalls.com", ".com", 1105, 300, 284));
        m_alProviders.add(new ProviderInfo("NetAppel", "http://www.netappel.com", ".com", 339, 100, 135));
        m_alProviders.add(new ProviderInfo("Nonoh", "http://www.nonoh.net", ".net", 645, 100, 175));
        m_alProviders.add(new ProviderInfo("PanggilanMalaysia", "http://www.panggilanmalaysia.com", ".com", 1106, 300, 285));
        m_alProviders.add(new ProviderInfo("PennyConnect", "http://www.pennyconnect.com", ".com", 964, 300, 255));
        m_alProviders.add(new ProviderInfo("PinoyDialer", "http://www.pinoydialer.com", ".com", 1103, 300, 282));
        m_alProviders.add(new ProviderInfo("Poivy", "http://www.poivy.com", ".com", 456, 100, 148));
        m_alProviders.add(new ProviderInfo("PowerVoip", "http://www.powervoip.com", ".com", 934, 300, 212));
        m_alProviders.add(new ProviderInfo("RebVoice", "http://www.rebvoice.com", ".com", 966, 300, 257));
        m_alProviders.add(new ProviderInfo("Rynga", "http://www.rynga.com", ".com", 830, 300, 206));
        m_alProviders.add(new ProviderInfo("SipDiscount", "http://www.sipdiscount.com", ".com", 401, 100, 137));
        m_alProviders.add(new ProviderInfo("SmartVoip", "http://www.smartvoip.com", ".com", 814, 100, 198));
        m_alProviders.add(new ProviderInfo("SmsListo", "http://www.smslisto.com", ".com", 641, 100, 174));
        m_alProviders.add(new ProviderInfo("SMS discount", "http://www.smsdiscount.com", ".com", 586, 100, 167));
        m_alProviders.add(new ProviderInfo("StuntCalls", "http://www.stuntcalls.com", ".com", 972, 300, 263));
        m_alProviders.add(new ProviderInfo("SuperVoip", "http://www.supervoip.com", ".com", 1124, 300, 289));
        m_alProviders.add(new ProviderInfo("Telbo", "http://www.telbo.com", ".com", 818, 300, 200));
        m_alProviders.add(new ProviderInfo("VoipaLot", "http://www.voipalot.com", ".com", 1125, 300, 290));
        m_alProviders.add(new ProviderInfo("VoipBlast", "http://www.voipblast.com", ".com", 826, 300, 204));
        m_alProviders.add(new ProviderInfo("VoipBlazer", "http://www.voipblazer.com", ".com", 973, 300, 264));
        m_alProviders.add(new ProviderInfo("VoipBuster", "http://www.voipbuster.com", ".com", 324, 100, 125));
        m_alProviders.add(new ProviderInfo("VoipBuster PRO", "http://www.voipbusterpro.com", ".com", 580, 100, 156));
        m_alProviders.add(new ProviderInfo("VoipCaptain", "http://www.voipcaptain.com", ".com", 957, 300, 219));
        m_alProviders.add(new ProviderInfo("VoipCheapCom", "http://www.voipcheap.com", ".com", 453, 100, 147));
        m_alProviders.add(new ProviderInfo("VoipCheapUK", "http://www.voipcheap.co.uk", ".co.uk", 321, 100, 138));
        m_alProviders.add(new ProviderInfo("VoipChief", "http://www.voipchief.com", ".com", 963, 300, 254));
        m_alProviders.add(new ProviderInfo("VoipDiscount", "http://www.voipdiscount.com", ".com", 445, 100, 145));
        m_alProviders.add(new ProviderInfo("VoipGain", "http://www.voipgain.com", ".com", 916, 300, 210));
        m_alProviders.add(new ProviderInfo("VoipJumper", "http://www.voipjumper.com", ".com", 958, 300, 220));
        m_alProviders.add(new ProviderInfo("VoipMove", "http://www.voipmove.com", ".com", 954, 300, 216));
        m_alProviders.add(new ProviderInfo("VoipRaider", "http://www.voipraider.com", ".com", 736, 100, 179));
        m_alProviders.add(new ProviderInfo("VoipSmash", "http://www.voipsmash.com", ".com", 955, 300, 217));
        m_alProviders.add(new ProviderInfo("VoipStunt", "http://www.voipstunt.com", ".com", 377, 100, 142));
        m_alProviders.add(new ProviderInfo("VoipWise", "http://www.voipwise.com", ".com", 648, 100, 176));
        m_alProviders.add(new ProviderInfo("VoipZoom", "http://www.voipzoom.com", ".com", 783, 100, 194));
        m_alProviders.add(new ProviderInfo("WebcallDirect", "http://www.webcalldirect.com", ".com", 462, 100, 149));

        // Unlike every entry above, these last two have an empty web address, so any code that
        // reads getProviderURL gets an empty string for them.
        m_alProviders.add(new ProviderInfo("VoipClient", "", ".com", 4, 5, 606));
        m_alProviders.add(new ProviderInfo("VoipConnect", "", ".com", 2, 500, 52428));
    }

    /**
     * Returns the shared list itself, not a copy, so a change made by one caller is seen by all
     * others. ArrayList is not synchronized, so concurrent changes need outside locking.
     */
    public ArrayList<ProviderInfo> getProviderList(){
        return m_alProviders;
    }
}
