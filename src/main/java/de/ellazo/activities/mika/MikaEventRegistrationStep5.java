/*
 * Collects the payment details for an event registration and sends them to the server as the
 * "step6" part of the request. onCreateView parses the "data" and "json" argument strings, takes
 * the credit card types from data's "step5" entry and wires two selectors that open choice
 * dialogs. The dialogs keep the chosen payment method and card index in shared fields, which
 * submitData later reads. submitData builds the payment object from every input field and submits
 * the whole accumulated request. checkResponse either shows the server's first payment message or
 * opens MikaEventRegistrationStep6 with the result and the request.
 */
package de.ellazo.activities.mika;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.mika.core.MikaStep;
import de.ellazo.activities.tabbar.Tabbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MikaEventRegistrationStep5 extends MikaStep {

	/**
	 * 
	 * id and title of fragment
	 */
	public final static String ID = "MikaEventRegistrationStep5";
	public final static String TITLE = "MikaEventRegistration";
	
	/**
	 * Index order matters: index 0 shows the bank section and is sent as "bankCollection", and
	 * index 1 shows the card section.
	 */
	protected String[] payMethods = { "Bankeinzug", "Kreditkarte" };
	/**
	 * -1 means nothing picked yet, so the dialog opens with no checked item; the first pick adds
	 * the submit button. submitData sends "creditCard" for any value but 0, including -1.
	 */
	protected int selectedPayMethod = -1;
	/**
	 * -1 means no card type chosen and is sent as the text "-1"; otherwise it indexes both card
	 * arrays.
	 */
	protected int selectedCard = -1;
	
	/**
	 * Parallel to cards_label by index; both arrays stay null unless data holds "step5" with
	 * "creditCardTypes".
	 */
	protected String[] cards_value;
	protected String[] cards_label;
	
	protected LinearLayout content_bankeinzug;
	protected LinearLayout content_kreditkarte;
	protected TextView pay_selector;
	protected TextView card_selector;
	
	/**
	 * Server data from the previous step, parsed from the "data" argument.
	 */
	private JSONObject json_fields;
	/**
	 * Accumulated registration request, parsed from the "json" argument; this step adds its own
	 * part and passes it on.
	 */
	private JSONObject json_request;
	
	/**
	 * returns a new instance of this fragment
	 * @return new instance of this fragment
	 */
	public static MikaEventRegistrationStep5 newInstance() {
		// Only id and title are set here; the caller must also put "data" and "json" strings into
		// these arguments, because onCreateView parses them.
		MikaEventRegistrationStep5 fragment = new MikaEventRegistrationStep5();
		final Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.mainview = inflater.inflate(R.layout.layout_mika_event_reg_pay, container, false);
		
		this.setTitle("Gutscheincode");
		
		final Bundle extras = this.getArguments();
		try {
			this.json_fields = new JSONObject(extras.getString("data"));
			this.json_request = new JSONObject(extras.getString("json"));
			Log.i("MikaEventRegistrationStep5",this.json_fields.toString(3));
			// When "step5" or "creditCardTypes" is missing, the card arrays are never created.
			if (this.json_fields.has("step5")) {
				final JSONObject json_step = this.json_fields.getJSONObject("step5");
				if (json_step.has("creditCardTypes")) {
					final JSONArray json_cardtypes = json_step.getJSONArray("creditCardTypes");
					final int types = json_cardtypes.length();
					this.cards_value = new String[types];
					this.cards_label = new String[types];
					// For example, [{"value":"A","labelText":"Card A"}] gives cards_value[0] = "A"
					// and cards_label[0] = "Card A".
					for (int i=0;i<types;i++) {
						final JSONObject json_cardtype = json_cardtypes.getJSONObject(i);
						this.cards_value[i] = json_cardtype.getString("value");
						this.cards_label[i] = json_cardtype.getString("labelText");
					}
				}
			}
			// Runs only after all parsing succeeded; a JSONException on a missing key skips it,
			// and the view is returned without selectors wired.
			this.buildView();
		} catch (final JSONException e) {
			// TODO: verbose error handling!
		}
		
		return this.mainview;
	}
	
	/**
	 * (re-)builds the view of this fragment
	 * @see MikaEventRegistrationStep5
	 */
	private void buildView(){
		// Both sections are kept so the payment dialog can show one and hide the other.
		this.content_bankeinzug = (LinearLayout) findViewById(R.id.linearLayout_mika_pay_bankeinzug);
		this.content_kreditkarte = (LinearLayout) findViewById(R.id.linearLayout_mika_pay_kreditcard);
		this.pay_selector = (TextView) findViewById(R.id.editText_mika_pay_paymethod);
		this.pay_selector.setText("Zahlungsart");
		this.pay_selector.setOnClickListener(this.getPaySelectorListener());
		this.card_selector = (TextView) findViewById(R.id.editText_mika_pay_cardtype);
		this.card_selector.setText("Kreditkartentyp");
		this.card_selector.setOnClickListener(this.getCardSelectorListener());
		this.setFieldcontainer((LinearLayout)findViewById(R.id.linearLayout_mika_event_registration_content));
	}

	@Override
	public void submitData() {
		try {
			final JSONObject step = new JSONObject();
			// Only index 0 maps to "bankCollection"; 1 and the unset -1 both map to "creditCard".
			step.put("paymentType",(this.selectedPayMethod==0)?"bankCollection":"creditCard");
			// Bank and card objects are both always sent, read from their inputs whichever section
			// is hidden.
			final JSONObject bankcollection = new JSONObject();
			bankcollection.put("owner", ((EditText)findViewById(R.id.editText_mika_pay_kontoinhaber)).getText().toString());
			bankcollection.put("accountNumber", ((EditText)findViewById(R.id.editText_mika_pay_kontonr)).getText().toString());
			bankcollection.put("bankCode", ((EditText)findViewById(R.id.editText_mika_pay_blz)).getText().toString());
			step.put("paymentAccount",bankcollection);
			final JSONObject creditcard = new JSONObject();
			creditcard.put("owner", ((EditText)findViewById(R.id.editText_mika_pay_karteninhaber)).getText().toString());
			// The chosen entry's cards_value is sent, e.g. "VISA".
			creditcard.put("type", (this.selectedCard == -1) ? "-1" : this.cards_value[this.selectedCard]);
			creditcard.put("creditCardNumber", ((EditText)findViewById(R.id.editText_mika_pay_kartennr)).getText().toString());
			creditcard.put("securityCode", ((EditText)findViewById(R.id.editText_mika_pay_kreditsicherheitsnr)).getText().toString());
			String expiryMonth = ((EditText)findViewById(R.id.editText_mika_pay_month)).getText().toString();
			String expiryYear = ((EditText)findViewById(R.id.editText_mika_pay_year)).getText().toString();
			// Empty expiry inputs fall back to month "1" and year "2011"; non-empty text is sent
			// exactly as typed.
			if (expiryMonth.length()==0) {
				expiryMonth = "1";
			}
			creditcard.put("expiryMonth", expiryMonth);
			if (expiryYear.length()==0) {
				expiryYear = "2011";
			}
			creditcard.put("expiryYear", expiryYear);
			step.put("paymentCreditCard", creditcard);
			// The payment part goes under key "step6" and is submitted as step "step6".
			this.json_request.put("step6", step);
			
			this.submitData("step6", this.json_request);
		} catch (final JSONException e) {
			// TODO: verbose error handling!
		}
	}

	@Override
	public void checkResponse(final JSONObject result) {
		// Returns early when the fragment is detached, since the dialog and navigation both need
		// the activity.
		if (getActivity() == null) return;
		try {
			if (result.has("nextStep")) {
				// The server answering with "step6" again means the input was rejected; any other
				// nextStep value moves on, and a result without nextStep does nothing.
				if (result.getString("nextStep").equalsIgnoreCase("step6")) {
					//Fehler
					final JSONObject json_step = result.getJSONObject("step6");
					if (json_step.has("validatedPayments")) {
						final JSONArray json_validated = json_step.getJSONArray("validatedPayments");
						if (json_validated.length()>0) {
							// Only the first message of the first validated payment is shown; a
							// missing key throws and the result is dropped silently.
							final String errmsg = json_validated.getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("messageText");
							final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
							builder.setTitle("Fehlerhafte Eingabe");
							builder.setMessage(errmsg);
							builder.setCancelable(false);
							builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.dismiss();
								}
							});
							builder.show();
							}
					}
				}
				else {
					// go to next step
					Log.i("response","alles okay");
					// Step6 receives this result as "data" and the extended request as "json",
					// matching what its onCreateView parses.
					final Fragment tmp = MikaEventRegistrationStep6.newInstance();
					tmp.getArguments().putLong("eventid", this.getEvent().getId());
					tmp.getArguments().putString("data", result.toString());
					tmp.getArguments().putString("json", this.json_request.toString());
					tmp.getArguments().putString("title", this.getEvent().getTitle()+" - Anmeldung");
					// The id is made per event; for event 42 it becomes
					// "MikaEventRegistrationStep6_42".
					tmp.getArguments().putString("id", "MikaEventRegistrationStep6" + "_"+this.getEvent().getId());
					Tabbar.controller.replaceFragmentOnStack(tmp.getArguments().getString("title"), tmp.getArguments().getString("id") , tmp, true);
				}
			}
		} catch (final JSONException e) {
			// TODO: verbose error handling!
		}
	}
	
	/**
	 * returns a view click listener that has an AlertDialog opening
	 * for selecting the payment methods
	 * @return view click listener
	 */
	private View.OnClickListener getPaySelectorListener() {
		return new View.OnClickListener() {
			
			public void onClick(final View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						MikaEventRegistrationStep5.this.getActivity());
				builder.setTitle("Zahlungsart");
				// The current selectedPayMethod is passed as the checked item, so reopening shows
				// the previous choice.
				builder.setSingleChoiceItems(MikaEventRegistrationStep5.this.payMethods,
						MikaEventRegistrationStep5.this.selectedPayMethod,
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						if (item==0) {
							MikaEventRegistrationStep5.this.content_bankeinzug.setVisibility(View.VISIBLE);
							MikaEventRegistrationStep5.this.content_kreditkarte.setVisibility(View.GONE);
						}
						else if (item==1) {
							MikaEventRegistrationStep5.this.content_bankeinzug.setVisibility(View.GONE);
							MikaEventRegistrationStep5.this.content_kreditkarte.setVisibility(View.VISIBLE);
						}
						// Checked before selectedPayMethod is overwritten, so the submit button is
						// added only on the first choice.
						if (MikaEventRegistrationStep5.this.selectedPayMethod == -1) {
							MikaEventRegistrationStep5.this.addSubmitButton();
						}
						MikaEventRegistrationStep5.this.selectedPayMethod = item;
						MikaEventRegistrationStep5.this.pay_selector.setText(
								MikaEventRegistrationStep5.this.payMethods[item]);
						dialog.dismiss();
					}
				});
				builder.show();
			}
		};
	}
	
	/**
	 * returns a view click listener that has an AlertDialog opening
	 * for selecting the credit card type
	 * @return view click listener
	 */
	private View.OnClickListener getCardSelectorListener() {
		return new View.OnClickListener() {
			
			public void onClick(final View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						MikaEventRegistrationStep5.this.getActivity());
				builder.setTitle("Kreditkartentyp");
				// Labels are listed in array order, so the picked index also selects the matching
				// cards_value entry.
				builder.setSingleChoiceItems(MikaEventRegistrationStep5.this.cards_label,
						MikaEventRegistrationStep5.this.selectedCard,
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						MikaEventRegistrationStep5.this.selectedCard = item;
						MikaEventRegistrationStep5.this.card_selector.setText(
								MikaEventRegistrationStep5.this.cards_label[item]);
						dialog.dismiss();
					}
				});
				builder.show();
			}
		};
	}
}
