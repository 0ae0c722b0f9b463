/*
 * Holds a snapshot of contacts and converts it into the shapes callers need. Each contact has an
 * id, a name, a starred marker, phone numbers and mail addresses. clone copies every Contact
 * together with its lists, so a clone shares no list with its source. getContactData either
 * flattens the snapshot into parallel name and number lists or builds ContactData objects.
 * getFavoriteContactData does the same for starred contacts only. Each output method clears the
 * list it is given before filling it.
 */
package shared.Data;

import java.util.ArrayList;

public class CAsyncContactsQueryResult implements Cloneable {
	
	/**
	 * This is a non-static inner class, so code outside needs an enclosing result instance to
	 * create one. getContact provides it.
	 */
	public class Contact implements Cloneable {
		public String 						sId = "";
		public String							sContactName = "";
		public String							sStarred = "";
		public ArrayList<String>	asPhoneNumberArray = new ArrayList<String>(); 
		public ArrayList<String>	asMailArray = new ArrayList<String>();
		
		public void Clear(){
			sId = "";
			sContactName = "";
			sStarred = "";
			asPhoneNumberArray.clear();
			asMailArray.clear();
		}
		public Object clone() {
			Contact cNewContact = new Contact();
			cNewContact.sStarred = sStarred;
			cNewContact.sId = sId;
			cNewContact.sContactName = sContactName;
			for(int iCount1 = 0; iCount1 < asPhoneNumberArray.size(); iCount1++)
				cNewContact.asPhoneNumberArray.add(asPhoneNumberArray.get(iCount1));
			for(int iCount1 = 0; iCount1 < asMailArray.size(); iCount1++)
				cNewContact.asMailArray.add(asMailArray.get(iCount1));
			return cNewContact;
		}		
	};

	
	
	public ArrayList<Contact> contactList = new ArrayList<Contact>();

	public void Clear(){
		contactList.clear();
	};
	
	public Contact getContact(){
		return new Contact();
	};
	
	public Object clone() {
		CAsyncContactsQueryResult cNewCACQR = new CAsyncContactsQueryResult();
		for(int iCount1=0; iCount1 < contactList.size(); iCount1++)
		{
			Contact cNewContact = (Contact) contactList.get(iCount1).clone();
			cNewCACQR.contactList.add(cNewContact);
		}
		return cNewCACQR;
	};
	
	/**
	 * Fills two parallel lists with one entry per phone number, repeating the contact name for
	 * each. The return value is the total count of numbers, which equals the size of each list.
	 * Example: contact A with two numbers and contact B with none give names [A, A], A's two
	 * numbers, and a return of 2.
	 */
	public int getContactData(ArrayList<String> asContactNameArray, ArrayList<String> asPhoneNumberArray){
		int iArraySize = 0;
		for(int iCount1 = 0; iCount1 < contactList.size(); iCount1++) {
			iArraySize += contactList.get(iCount1).asPhoneNumberArray.size();
		}
		asContactNameArray.clear();
		asPhoneNumberArray.clear();
		
		for(int iCount1 = 0; iCount1 < contactList.size(); iCount1++) {
			for(int iCount2 = 0; iCount2 < contactList.get(iCount1).asPhoneNumberArray.size(); iCount2++) {
				asContactNameArray.add(contactList.get(iCount1).sContactName);
				asPhoneNumberArray.add(contactList.get(iCount1).asPhoneNumberArray.get(iCount2));
			}			
		}
		
		return iArraySize;
	};
	
	/**
	 * Makes one ContactData per contact, in list order. Every number and mail address is passed
	 * through a separate setter call.
	 */
	public void getContactData(ArrayList<shared.Data.ContactData> acContactData){
		acContactData.clear();
		for(int iCount1 = 0; iCount1 < contactList.size(); iCount1++) {
			shared.Data.ContactData cContactData = new shared.Data.ContactData();
			cContactData.setId(contactList.get(iCount1).sId);
			cContactData.setName(contactList.get(iCount1).sContactName);			
			for(int iCount2 = 0; iCount2 < contactList.get(iCount1).asPhoneNumberArray.size(); iCount2++) {			
				cContactData.setPhoneNumber(contactList.get(iCount1).asPhoneNumberArray.get(iCount2));
			}			
			for(int iCount2 = 0; iCount2 < contactList.get(iCount1).asMailArray.size(); iCount2++) {			
				cContactData.setMail(contactList.get(iCount1).asMailArray.get(iCount2));
			}						
			acContactData.add(cContactData);			
		}		
	};
	
	
	public void getFavoriteContactData(ArrayList<shared.Data.ContactData> acContactData){
		acContactData.clear();
	
		for(int iCount1 = 0; iCount1 < contactList.size(); iCount1++) {
			// Only a starred value exactly equal to "1" counts. Any other value leaves the contact
			// out.
			if(contactList.get(iCount1).sStarred.compareTo("1") == 0){
				shared.Data.ContactData cContactData = new shared.Data.ContactData();
				cContactData.setId(contactList.get(iCount1).sId);
				cContactData.setName(contactList.get(iCount1).sContactName);			
				for(int iCount2 = 0; iCount2 < contactList.get(iCount1).asPhoneNumberArray.size(); iCount2++) {			
					cContactData.setPhoneNumber(contactList.get(iCount1).asPhoneNumberArray.get(iCount2));
				}			
				for(int iCount2 = 0; iCount2 < contactList.get(iCount1).asMailArray.size(); iCount2++) {			
					cContactData.setMail(contactList.get(iCount1).asMailArray.get(iCount2));
				}						
				acContactData.add(cContactData);
			}		
		}
	};
}
