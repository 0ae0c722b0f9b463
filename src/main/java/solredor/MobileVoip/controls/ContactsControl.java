/*
 * Declares the contacts contract. A phone number is resolved to matching contacts asynchronously:
 * the caller gets back a cancellable Runnable request, and the matches are delivered to a
 * ContactReceiver together with that request. The control also keeps a store of VOIP client
 * contacts, the selected ContactView filter, and a list of listeners that are told about updates.
 * The nested types carry contact data, build keypad-digit name keys and turn int ids into enum
 * values.
 */
package solredor.MobileVoip.controls;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

import solredor.MobileVoip.logging.Log;

import java.util.Locale;

import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

public interface ContactsControl {
	AsyncResolveRequest ResolveContactAsync(ContactReceiver aReceiver, String aPhoneNumber);

	void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String arrPhoneNrArray[], int arrPhoneNrType[]);

	void ClearVoipClientContacts();

	VoipClientContact[] GetVoipClientContacts();

	ContactView GetContactsView();

	void SetContactsView(ContactView aContactsView);

	void Start();

	void Stop();

	CAsyncContactsQueryResult ContactsQuery(IAsyncContacts aData);

	void Cancel(IAsyncContacts aData);

	void Reload();

	class
	VoipClientContact {
		public String FirstName, MiddleName, LastName, CompanyName;

		public
		PhoneNr[] PhoneNumbers;

		/**
		 * Builds one PhoneNr for each index below iPhoneNrArrayCount, pairing arrPhoneNrArray[i]
		 * with arrPhoneNrType[i]. Both arrays need at least that many entries, or an
		 * ArrayIndexOutOfBoundsException is thrown. A count of zero gives an empty array.
		 */
		public VoipClientContact(String sFirstName, String sMiddleName, String sLastName,
		                         String sCompanyName, int iPhoneNrArrayCount, String arrPhoneNrArray[], int arrPhoneNrType[]) {
			FirstName = sFirstName;
			MiddleName = sMiddleName;
			LastName = sLastName;
			CompanyName = sCompanyName;
			PhoneNumbers = new PhoneNr[iPhoneNrArrayCount];
			for (int i = 0; i < iPhoneNrArrayCount; i++) PhoneNumbers[i] = new PhoneNr(arrPhoneNrArray[i], arrPhoneNrType[i]); // Wandlung int to enum
		}

		/**
		 * Joins the non-empty name parts with single spaces and ignores CompanyName. A null or
		 * empty FirstName makes the result start with a space: MiddleName "Ann" with LastName
		 * "Lee" gives " Ann Lee". If every part is empty the result is an empty string.
		 */
		public String getName() {
			String sFullName = "";
			if (FirstName != null && !FirstName.isEmpty()) sFullName = sFullName + FirstName;
			if (MiddleName != null && !MiddleName.isEmpty()) sFullName = sFullName + " " + MiddleName;
			if (LastName != null && !LastName.isEmpty()) sFullName = sFullName + " " + LastName;
			return sFullName;
		}

		/**
		 * Builds the same full name as getName and maps its letters to keypad digits with
		 * PhoneNumberUtils.convertKeypadLettersToDigits. It then strips every character that is
		 * not a digit, so "Ann Lee" becomes "266 533" and then "266533".
		 */
		public String getT9Name() {
			String sT9Name = "";

			String sFullName = "";
			if (FirstName != null && !FirstName.isEmpty()) sFullName = sFullName + FirstName;
			if (MiddleName != null && !MiddleName.isEmpty()) sFullName = sFullName + " " + MiddleName;
			if (LastName != null && !LastName.isEmpty()) sFullName = sFullName + " " + LastName;

			sT9Name = PhoneNumberUtils.convertKeypadLettersToDigits(sFullName);
			// The check keeps replaceAll from running on a null result; an empty name just stays
			// empty.
			if (sT9Name != null && !sT9Name.isEmpty()) {
				sT9Name = sT9Name.replaceAll("[^0-9]","");
			}


			return sT9Name;
		}

		static public class
		PhoneNr {
			public PhoneNr(String number, int phonetype) {
				Number = number;
				Type = PhoneType.parse(phonetype);
			}

			public enum
			PhoneType {
				Unspecified(0), Home(1), Office(2), Mobile(3);

				PhoneType(int i) {
					id = i;
				}  // Costructor

				public int getId() {
					return id;
				}  // Get id method

				/**
				 * Ids it does not know fall back to Unspecified instead of throwing. A type of 7,
				 * for example, still produces a PhoneNr.
				 */
				public static PhoneType parse(int id) {
					PhoneType type = null; // Default

					switch (id) {
						case 0:
							type = Unspecified;
							break;
						case 1:
							type = Home;
							break;
						case 2:
							type = Office;
							break;
						case 3:
							type = Mobile;
							break;
						default:
							type = Unspecified;
							break;
					}

					return type;
				}

				private final int id;
			}

			public String Number;
			public PhoneType Type;
		}
	}

	/**
	 * Element type of the array passed to ContactReceiver.ContactResolved. toString leaves out
	 * TrimmedPhoneNumber and LargePicture, and prints Picture through the Bitmap's own toString.
	 */
	static public class
	Match {

		/**
		 * TrimmedPhoneNumber is filled from the strTrimmedPhoneNumber argument.
		 */
		public Match(String strId, String strName, String strPhoneNumber, String strTrimmedPhoneNumber, Bitmap cPicture, Bitmap cLargePicture) {
			super();

			Id = strId;
			Name = strName;
			PhoneNumber = strPhoneNumber;
			TrimmedPhoneNumber = strTrimmedPhoneNumber;
			Picture = cPicture;
			LargePicture = cLargePicture;
		}

		public String Id;

		public String Name;
		public String PhoneNumber;
		public String TrimmedPhoneNumber;

		public Bitmap Picture;
		public Bitmap LargePicture;

		@Override
		public String toString() {
			return String.format(Locale.US, "Id=%s, Name=%s, PhoneNumber=%s, Picture=%s", Id, Name, PhoneNumber, Picture);
		}
	}

	/**
	 * Returned by ResolveContactAsync. It keeps its receiver and phone number, and it is passed
	 * back in ContactResolved, so a receiver can tell which lookup a set of matches belongs to.
	 */
	interface AsyncResolveRequest extends Runnable {

		public ContactReceiver GetReceiver();

		public void Cancel();

		String GetPhoneNumber();
	}

	interface ContactReceiver {
		public void ContactResolved(AsyncResolveRequest request, Match[] matches);
	}

	enum ContactView {
		All(0), OnlyLocal(1), OnlyLabel(2);
		private final int id;

		ContactView(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * An unknown id logs an error under the "Scydo" tag and falls back to All. The enums in
		 * CommunicationControl throw InvalidParameterException in the same case.
		 */
		public static ContactView parse(int id) {
			ContactView state;
			switch (id) {
				case 0:
					state = ContactView.All;
					break;
				case 1:
					state = ContactView.OnlyLocal;
					break;
				case 2:
					state = ContactView.OnlyLabel;
					break;
				default:
					state = ContactView.All;
					Log.e("Scydo", String.format(Locale.US, "Unknown ContactView id=%d, defaulting to All", id));
			}
			return state;
		}
	}

	/**
	 * Listeners get this ContactsControl in onUpdated, so they can read the updated contacts from
	 * it.
	 */
	void subscribe(VoipContactsUpdateListener l);

	void unsubscribe(VoipContactsUpdateListener l);

	interface VoipContactsUpdateListener {
		void onUpdated(ContactsControl cc);
	}
}
