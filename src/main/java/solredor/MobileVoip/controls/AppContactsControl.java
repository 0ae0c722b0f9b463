package solredor.MobileVoip.controls;

import android.content.Context;

import java.util.ArrayList;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.ContactResolver;
import shared.MobileVoip.MobileApplication;

/**
 * Application contact and visible settings for entire application.
 * 
 * All visible values and events will be implemented here!
 * 
 */
public class AppContactsControl implements ContactsControl
{
      /**
       * Constructor
       * 
       * @param context application context
       * @param application mobile application object
       */
      public AppContactsControl(Context context, MobileApplication application) {
         mContext = context;
      }

      private Context mContext;

      // application-level storage of contacts grouped by voip numbers
      private ArrayList<VoipClientContact> listVoipClientContacts = new ArrayList<VoipClientContact>();
      // list of listeners for this group of contacts
      private ArrayList<VoipContactsUpdateListener> listListeners = new ArrayList<VoipContactsUpdateListener>();
      // which entries to display
      private ContactView contactView = ContactView.All;

      @Override
      public CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts)
      {
         // Queries go through the shared CAsyncContacts singleton, using the context given at
         // construction.
         return CAsyncContacts.Instance().ContactsQuery(itfAsyncContacts, mContext);
      }

      public void Cancel(IAsyncContacts itfAsyncContacts)
      {
         CAsyncContacts.Instance().Cancel(itfAsyncContacts);
      }

      public void Reload()
      {
         CAsyncContacts.Instance().Reload(mContext);
      }

      @Override
      public void Start() {
      }

   /**
    * This stops the shared ContactResolver singleton, which affects every user of it, not just
    * this control.
    */
   @Override
   public void Stop() {
      ContactResolver.instance.Stop();
   }

    //
    // Contact resolver functionality
    //

    @Override
    public AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber) {
      return ContactResolver.instance.ResolveContactAsync(callbackReceiver, phoneNumber);
    }
    
    /**
     * Add contact
     * 
     * @param sFirstName the first name
     * @param sMiddleName the middle name
     * @param sLastName the last name
     * @param sCompanyName the company name
     * @param iPhoneNrArrayCount the phone number array size
     * @param arrPhoneNrArray the phone number array
     * @param arrPhoneNrType the phone number array type
     */
    @Override
    public void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) { 
       // Every add notifies all listeners at once, so adding 50 contacts in a row produces 50
       // notifications.
       listVoipClientContacts.add(new VoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType));
       updateListeners();
    }
    
    /**
     * Delete all Voip contacts
     */
    @Override
    public void ClearVoipClientContacts() {
       listVoipClientContacts.clear();
       updateListeners();
    }
    
    private void updateListeners() {
       // Listeners run synchronously on the caller's thread. A listener that subscribes or
       // unsubscribes inside onUpdated changes the list mid-iteration, and the for-each then
       // throws ConcurrentModificationException.
       for (VoipContactsUpdateListener l : listListeners) {
          l.onUpdated(this);
       }
    }

    /**
     * Get Voip client contacts
     * 
     * @return array of client contacts
     */
    @Override
    public VoipClientContact[] GetVoipClientContacts() {
       // Returns a new array, so callers cannot change the stored list through it. An empty list
       // gives a zero-length array, not null.
       VoipClientContact[] contacts = new VoipClientContact[listVoipClientContacts.size()];
       listVoipClientContacts.toArray(contacts);
       return contacts;
    }
    
    /**
     * Set contacts view. You may display all contacts, only voip or phone contacts.
     * 
     * @param eContactView the contacts view
     */
    @Override
    public void SetContactsView(ContactView eContactView) {
       // Only stores the view; listeners are not notified.
       contactView = eContactView;
    }
    
    /**
     * Get contacts view. You may display all contacts, only voip or phone contacts.
     * 
     * @return contacts view
     */
    @Override
    public ContactView GetContactsView() {
       return contactView;
    }

   @Override
   public void subscribe(VoipContactsUpdateListener cs) {
      // A listener that is already subscribed (by equals) is not added again, so each listener is
      // called once per update.
      if (!listListeners.contains(cs)) {
         listListeners.add(cs);
      }
   }

   @Override
   public void unsubscribe(VoipContactsUpdateListener cs) {
      // Removing a listener that is not subscribed does nothing.
      listListeners.remove(cs);
   }
   }
