/*
 * Shows a registration summary from the "step6" entry of the server data and collects the final
 * fields. buildView adds to the field container, in order: a table of participation items, the
 * gimmick items, the total price, then server-described input fields and a submit button.
 * submitData puts the field values under "step7" of the accumulated request and submits it.
 * checkResponse either scrolls to the field named in the first validation error and shows its
 * message, or shows a completion dialog whose button returns to the event detail screen.
 */
package de.ellazo.activities.mika;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.mika.core.IMikaViewEntity;
import de.ellazo.activities.mika.core.MikaStep;
import de.ellazo.activities.mika.fields.MikaField;
import de.ellazo.activities.tabbar.Tabbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MikaEventRegistrationStep6 extends MikaStep {
	
	/**
	 * 
	 * id and title of fragment
	 */
	public final static String ID = "MikaEventRegistrationStep6";
	public final static String TITLE = "MikaEventRegistration";
	
	/**
	 * Server response passed in as "data" by the previous step.
	 */
	private JSONObject json_fields;
	/**
	 * Accumulated registration request passed in as "json"; submitData adds the "step7" part.
	 */
	private JSONObject json_request;
	
	/**
	 * Public, so the system can re-create the fragment; newInstance sets the arguments.
	 */
	public MikaEventRegistrationStep6() {
	}
	
	/**
	 * returns a new instance of this fragment
	 * @return new instance of this fragment
	 */
	public static MikaEventRegistrationStep6 newInstance() {
		// Callers add "data" and "json" to these arguments after creation, as
		// MikaEventRegistrationStep5 does.
		MikaEventRegistrationStep6 fragment = new MikaEventRegistrationStep6();
		final Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.setTitle("\u00dcbersicht");
		
		final Bundle extras = this.getArguments();
		try {
			this.json_fields = new JSONObject(extras.getString("data"));
			this.json_request = new JSONObject(extras.getString("json"));
			Log.i("MikaEventRegistrationStep6",this.json_fields.toString(3));
			// Skipped when either argument fails to parse, leaving the summary empty.
			this.buildView();
		} catch (final JSONException e) {
			// TODO: verbose error handling!
		}
		
		return this.mainview;
	}

	/**
	 * (re-)builds the view of this fragment
	 * @see MikaEventRegistrationStep6
	 */
	private void buildView() {
		// Must come first, since every later addView goes through getFieldcontainer.
		this.setFieldcontainer((LinearLayout)findViewById(R.id.linearLayout_mika_event_registration_content));
		// Shared by every view added below: full width, content height, margins of 10 left, 2 top,
		// 10 right and 5 bottom.
		final LinearLayout.LayoutParams lp_float = new LinearLayout.LayoutParams(
	               ViewGroup.LayoutParams.MATCH_PARENT,
	               ViewGroup.LayoutParams.WRAP_CONTENT);
		lp_float.setMargins(10, 2, 10, 5);
		
		try {
			// Without "step6" nothing is built, not even the submit button.
			if (this.json_fields.has("step6")) {
				final JSONObject step6 = this.json_fields.getJSONObject("step6");
				JSONArray items;
				int itemscount;
				if (step6.has("participationItems")) {
					items = step6.getJSONArray("participationItems");
					itemscount = items.length();
					// The table is attached before its rows are added; rows use tableRowParams
					// with 2 above and 2 below.
					final TableLayout table = new TableLayout(this.getActivity());
					this.getFieldcontainer().addView(table, lp_float);
					final TableLayout.LayoutParams tableRowParams=
		                  new TableLayout.LayoutParams
		                  (TableLayout.LayoutParams.MATCH_PARENT,
		                  TableLayout.LayoutParams.WRAP_CONTENT);
					tableRowParams.setMargins(0,2,0,2);
					for (int i=0;i<itemscount;i++) {
						final JSONObject item = items.getJSONObject(i);
						final TableRow row = new TableRow(this.getActivity());
						row.setLayoutParams(tableRowParams);
						final TextView tv_left = new TextView(this.getActivity());
						// Each row shows, for example, "Name: " in bold orange on the left and the
						// valueText in gray on the right; a missing key throws and stops the rest
						// of buildView, including the submit button.
						tv_left.setText(item.getString("labelText")+": ");
						tv_left.setTextColor(this.getResources().getColor(R.color.orange));
						tv_left.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
						final TextView tv_right = new TextView(this.getActivity());
						tv_right.setText(item.getString("valueText"));
						tv_right.setTextColor(this.getResources().getColor(R.color.gray));
						row.addView(tv_left);
						row.addView(tv_right);
						table.addView(row);
					}
					// One separator closes the whole table.
					this.getFieldcontainer().addView(this.getSeperator(), lp_float);
				}
				if (step6.has("gimmickItems")) {
					items = step6.getJSONArray("gimmickItems");
					itemscount = items.length();
					for (int i=0;i<itemscount;i++) {
						final JSONObject item = items.getJSONObject(i);
						// optString turns a JSON null into the text "null" and a missing key into "",
						// so each value is also checked against "null" and skipped when it is empty
						// or "null".
						String price = item.optString("price");
						String valueText = item.optString("valueText");
						String labelText = item.optString("labelText");
						String priceCurrency = item.optString("priceCurrency");
						// The price text joins price and currency, so "12.50" and "EUR" give
						// "12.50 EUR"; a currency alone gives " EUR", which is still shown.
						String priceText = "";
						if ((price!=null)&&(price.length()>0)&&(!price.equalsIgnoreCase("null"))) {
							priceText = price;
						}
						if ((priceCurrency!=null)&&(priceCurrency.length()>0)&&(!priceCurrency.equalsIgnoreCase("null"))) {
							priceText += " "+priceCurrency;
						}
						// Label, value and price each get their own view, in that order, and only
						// when present.
						if ((labelText!=null)&&(labelText.length()>0)&&(!labelText.equalsIgnoreCase("null"))) {
							final TextView tv_title = new TextView(this.getActivity());
							tv_title.setText(labelText+": ");
							tv_title.setTextColor(this.getResources().getColor(R.color.orange));
							tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
							this.getFieldcontainer().addView(tv_title, lp_float);
						}
						if ((valueText!=null)&&(valueText.length()>0)&&(!valueText.equalsIgnoreCase("null"))) {
							final TextView tv_text = new TextView(this.getActivity());
							tv_text.setText(valueText);
							tv_text.setTextColor(this.getResources().getColor(R.color.gray));
							this.getFieldcontainer().addView(tv_text, lp_float);
						}
						if ((priceText!=null)&&(priceText.length()>0)&&(!priceText.equalsIgnoreCase("null"))) {
							final TextView tv_price = new TextView(this.getActivity());
							tv_price.setText(priceText);
							tv_price.setTextColor(this.getResources().getColor(R.color.black));
							tv_price.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
							tv_price.setGravity(Gravity.RIGHT);
							this.getFieldcontainer().addView(tv_price, lp_float);
						}
					}
					// A single separator follows all gimmick items, not one per item.
					this.getFieldcontainer().addView(this.getSeperator(), lp_float);
				}
				if (step6.has("priceTotal")) {
					final String priceTotal = step6.getString("priceTotal");
					// Read only when "priceTotal" exists; a missing key gives "" and is skipped like
					// an empty one.
					final String priceTotalCurrency = step6.optString("priceTotalCurrency");
					final String paymentDetailText = step6.optString("paymentDetailText");
					String priceText = "";
					if ((priceTotal!=null)&&(priceTotal.length()>0)&&(!priceTotal.equalsIgnoreCase("null"))) {
						priceText = priceTotal;
					}
					if ((priceTotalCurrency!=null)&&(priceTotalCurrency.length()>0)&&(!priceTotalCurrency.equalsIgnoreCase("null"))) {
						priceText += " "+priceTotalCurrency;
					}
					// The header is added whenever "priceTotal" exists, even when the price text
					// ends up empty.
					final TextView tv_title = new TextView(this.getActivity());
					tv_title.setText("Gesamtbetrag: ");
					tv_title.setTextColor(this.getResources().getColor(R.color.orange));
					tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					this.getFieldcontainer().addView(tv_title, lp_float);
					if ((paymentDetailText!=null)&&(paymentDetailText.length()>0)&&(!paymentDetailText.equalsIgnoreCase("null"))) {
						final TextView tv_text = new TextView(this.getActivity());
						tv_text.setText(paymentDetailText);
						tv_text.setTextColor(this.getResources().getColor(R.color.gray));
						this.getFieldcontainer().addView(tv_text, lp_float);
					}
					if ((priceText!=null)&&(priceText.length()>0)&&(!priceText.equalsIgnoreCase("null"))) {
						final TextView tv_price = new TextView(this.getActivity());
						tv_price.setText(priceText);
						tv_price.setTextColor(this.getResources().getColor(R.color.black));
						tv_price.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
						tv_price.setGravity(Gravity.RIGHT);
						this.getFieldcontainer().addView(tv_price,lp_float);
					}
					this.getFieldcontainer().addView(this.getSeperator(), lp_float);
				}
				if (step6.has("fields")) {
					final JSONArray jsonfields = step6.getJSONArray("fields");
					final int countjsonfields = jsonfields.length();

					for (int i=0;i<countjsonfields;i++) {
						// Each server field description becomes a view entity through the factory;
						// the fields are added in array order, so they stay registered for
						// submitData and the error lookup.
						final IMikaViewEntity field = MikaField.factory(jsonfields.getJSONObject(i), this.getActivity());
						this.addField(field);
					}
				}
				// Added only when "step6" exists and every step above parsed without a
				// JSONException.
				this.addSubmitButton();
			}
		} catch (final JSONException e) {
			// TODO: verbose error handling!
		}
	}
	
	/**
	 * Builds a new separator each time, because a view can belong to only one parent; FIT_XY
	 * stretches the image to the layout width.
	 */
	private ImageView getSeperator() {
		final ImageView seperator = new ImageView(this.getActivity());
		seperator.setImageDrawable(this.getResources().getDrawable(R.drawable.seperator));
		seperator.setScaleType(ImageView.ScaleType.FIT_XY);
		return seperator;
	}

	@Override
	public void submitData() {
		try {
			// The values of the fields added in buildView are stored under key "step7" and
			// submitted as step "step7".
			final JSONObject step = this.getJSONForFields();
			this.json_request.put("step7", step);
			this.submitData("step7", this.json_request);
		} catch (final JSONException e) {
			// TODO: verbose error handling!
		}
	}

	@Override
	public void checkResponse(final JSONObject result) {
		if (getActivity() == null) return;
		try {
			if (result.has("nextStep")) {
				// The server answering with "step7" again means a field was rejected; any other
				// nextStep value ends the registration.
				if (result.getString("nextStep").equalsIgnoreCase("step7")) {
					//Fehler
					final JSONObject json_step = result.getJSONObject("step7");
					if (json_step.has("validated")) {
						final JSONArray json_validated = json_step.getJSONArray("validated");
						if (json_validated.length()>0) {
							final String errmsg = json_validated.getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("messageText");
							final String errfield = json_validated.getJSONObject(0).getString("name");
							IMikaViewEntity field = null;
							// The loop does not stop at a match, so when several names match
							// case-insensitively the last one is used.
							for (int i=0,size=this.getFields().size();i<size;i++) {
								final IMikaViewEntity tmp = this.getFields().get(i);
								if (tmp.getName().equalsIgnoreCase(errfield)){
									field = tmp;
								}
							}
							// With no matching field there is no scrolling, but the message is
							// still shown.
							if (field!=null) {
								final View view = field.getView();
								final ScrollView s = (ScrollView)findViewById(R.id.scrollView_mika_event_registration);
								// getTop is measured within the field view's parent.
								final int y = view.getTop();
								s.scrollTo(0, y);
							}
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
					// registration finished
					final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
					builder.setTitle("Anmeldung abgeschlossen");
					builder.setMessage("Viel Erfolg bei deinem Stadtlauf.");
					builder.setCancelable(false);
					builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							Tabbar.controller.goBackTo("EventDetail_"+MikaEventRegistrationStep6.this.getEvent().getId());
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
		} catch (final JSONException e) {
			// TODO: verbose error handling!
		}
	}
}
