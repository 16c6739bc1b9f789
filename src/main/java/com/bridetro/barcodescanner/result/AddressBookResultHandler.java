/*
 * Turns a scanned contact card into the system's insert-contact screen, prefilled with the first
 * name and up to three phone numbers and three e-mail addresses.
 */
package com.bridetro.barcodescanner.result;

import android.content.Intent;
import android.provider.ContactsContract;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

public final class AddressBookResultHandler extends ResultHandler {

	/**
	 * Extra keys in order: the i-th number goes under the i-th key, so a fourth number or address
	 * is dropped.
	 */
	private static final String[] PHONE_KEYS = {ContactsContract.Intents.Insert.PHONE,
			ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};
	private static final String[] EMAIL_KEYS = {ContactsContract.Intents.Insert.EMAIL,
			ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};

	AddressBookResultHandler(CaptureActivity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.scan_result_address_book;
	}

	@Override
	public int getButtonText() {
		return R.string.scan_button_add_contact;
	}

	@Override
	public void handleButtonPress() {
		AddressBookParsedResult contact = (AddressBookParsedResult) getResult();
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		String[] names = contact.getNames();
		// Only the first name is passed; with no names the contact screen opens without one.
		if (names != null && names.length > 0) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, names[0]);
		}
		putAll(intent, PHONE_KEYS, contact.getPhoneNumbers());
		putAll(intent, EMAIL_KEYS, contact.getEmails());
		launchIntent(intent);
	}

	private static void putAll(Intent intent, String[] keys, String[] values) {
		// Stops at the shorter of keys and values, and a null array adds nothing: with five
		// addresses and three keys, addresses 0 to 2 are added.
		for (int i = 0; values != null && i < values.length && i < keys.length; i++) {
			intent.putExtra(keys[i], values[i]);
		}
	}
}
