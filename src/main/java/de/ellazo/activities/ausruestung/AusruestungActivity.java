package de.ellazo.activities.ausruestung;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an equipment page from JSON: a header image and text, a row of link buttons, a list of
 * sub-parts and a description. Without a part argument the JSON is read from the ausruestung.json
 * asset; otherwise it is the JSON string of one part handed over by a parent instance.
 * onCreateView inflates the layout into mainview, loads json, then calls loadData, which finds its
 * views through mainview. Tapping a part row creates a new instance carrying that part's JSON and
 * pushes it through Tabbar.controller, so parts can nest to any depth, each level using the same
 * keys.
 */
public class AusruestungActivity extends Fragment {
	public static final String TITLE = "Ausr\u00fcstung";
	public static final String ID = "AusruestungActivity";

	private static final String JSON_PARTS = "parts";
	private static final String JSON_TITLE = "title";

	private static final String JSON_HEADER_IMG = "header_img";
	private static final String JSON_HEADER_TEXT = "header_text";
	private static final String JSON_DESCRIPTION = "description";

	private static final String JSON_BUTTONS = "buttons";
	private static final String JSON_BUTTON_ACTION = "action";
	private static final String JSON_BUTTON_NAME = "name";
	
	/**
	 * Argument key for a sub-part's JSON string; when present it replaces the asset file as the
	 * source.
	 */
	private static final String JSON_AUSRUESTUNG_PART = "ausruestung_partid";

	/**
	 * Set in onCreateView and read by loadData, so it must be assigned before loadData runs.
	 */
	private JSONObject json;
	private View mainview;


	/**
	 * The arguments Bundle created here is later extended in place by the part click handler,
	 * which adds the part JSON and overrides id and title.
	 */
	public static AusruestungActivity newInstance() {
		AusruestungActivity f = new AusruestungActivity();
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainview =
				inflater.inflate(R.layout.layout_ausruestung, container,
						false);
		
		Bundle b = this.getArguments();
        String subJsonString = null;
        if(b != null) {
        	subJsonString = b.getString(JSON_AUSRUESTUNG_PART);        
        }

        try {
        if(subJsonString == null) {
	        InputStream is =
					getActivity().getAssets().open("ausruestung.json");
	
			// Reads the asset one byte at a time into a buffer that grows past its initial 1024
			// bytes, then decodes it with the platform default charset.
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			int current = 0;
	
			try {
				while ((current = is.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				// Closing in finally releases the asset stream even when a read throws.
				is.close();
			}
	
			String str = new String(baf.toByteArray());
	
			json = new JSONObject(str);
        } else {
        	json = new JSONObject(subJsonString);
        }
        } catch (JSONException e) {
			
		} catch (IOException e) {
			
		}
		loadData();
		return mainview;
	}

	/**
	 * Looks up views inside the inflated layout; valid only after onCreateView has assigned
	 * mainview.
	 */
	private View findViewById(int id) {
		return mainview.findViewById(id);
	}

	/**
	 * fills the views with the content of the loaded json.
	 */
	private void loadData() {
		try {
			// Each of these five keys is required: a missing one throws JSONException, which skips
			// the rest of loadData and leaves the views as inflated.
			String header_img = json.getString(JSON_HEADER_IMG);
			String header_txt = json.getString(JSON_HEADER_TEXT);
			String description = json.getString(JSON_DESCRIPTION);

			JSONArray buttons = json.getJSONArray(JSON_BUTTONS);
			JSONArray parts = json.getJSONArray(JSON_PARTS);

			LinearLayout ll_buttons =
					(LinearLayout) findViewById(R.id.linearLayout_ausruestung_buttons);
			LinearLayout ll_header =
					(LinearLayout) findViewById(R.id.linearLayout_ausruestung_header);
			ImageView iv_header_image =
					(ImageView) findViewById(R.id.imageView_ausruestung_header_image);

			TextView tv_header_text =
					(TextView) findViewById(R.id.textView_ausruestung_header_text);

			LinearLayout ll_parts =
					(LinearLayout) findViewById(R.id.linearLayout_ausruestung_parts);

			TextView tv_description =
					(TextView) findViewById(R.id.textView_ausruestung_description);

			if (ll_buttons != null) {
				int count_buttons = buttons.length();
				if (count_buttons > 0) {
					// Weight 1 makes the buttons share the row width equally; the same params
					// object is reused for every button.
					LinearLayout.LayoutParams layoutParams =
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT, 1);

					for (int i = 0; i < count_buttons; i++) {
						final JSONObject button = buttons.getJSONObject(i);
						final Button uiButton = new Button(getActivity());

						final String button_name =
								button.getString(JSON_BUTTON_NAME);
						final String button_action =
								button.getString(JSON_BUTTON_ACTION);

						// A button with an empty name is not added at all; one with an empty
						// action is shown but does nothing when tapped.
						if (button_name.length() > 0) {
							uiButton.setText(button_name);
							uiButton.setBackgroundResource(R.drawable.button_white_orange_border);
							uiButton.setTextAppearance(getActivity(),
									R.style.button_white_text);
							uiButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (button_action.length() > 0) {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri
												.parse(button_action));
										startActivity(i);
									}
								}
							});

							layoutParams.setMargins(5, 0, 5, 0);
							ll_buttons.addView(uiButton, layoutParams);
							ll_buttons.invalidate();
						}
					}

				} else {
					ll_buttons.setVisibility(View.INVISIBLE);
				}
			}

			Drawable drawable = null;
			// header_img is the name of a drawable resource in the app package; an unknown name
			// yields 0 and the header image stays as in the layout.
			int id = getResources().getIdentifier(header_img, "drawable", "de.ellazo");

			if (id != 0)
				drawable = getResources().getDrawable(id);

			if (drawable != null) {
				if (iv_header_image != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());

					iv_header_image.setImageDrawable(drawable);
				}
			}

			// An empty header text hides the whole header container, not just the text view.
			if (header_txt != null && tv_header_text != null) {
				if (header_txt.length() > 0) {
					tv_header_text.setText(Html.fromHtml(header_txt));
				} else {
					if (ll_header != null) {
						ll_header.setVisibility(View.GONE);
					}
				}
			}

			int count_parts = parts.length();
			if (count_parts > 0) {
				LayoutInflater infalInflater =
						(LayoutInflater) getActivity().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

				for (int i = 0; i < count_parts; i++) {
					final JSONObject subpart = parts.getJSONObject(i);
					final String title = subpart.getString(JSON_TITLE);

					LinearLayout view =
							(LinearLayout) infalInflater.inflate(
									R.layout.layout_ausruestung_buttonrow,
									null);

					// Rows get backgrounds by position: with three parts they are first, middle,
					// last; a single part matches i == 0 and gets only the first background.
					if (i == 0) {
						view.setBackgroundResource(
								R.drawable.bg_table_child_first_white);
					} else if (i == count_parts - 1) {
						view.setBackgroundResource(
								R.drawable.bg_table_child_last_white);
					} else {
						view.setBackgroundResource(
								R.drawable.bg_table_child);
					}

					TextView parttv =
							(TextView) view.findViewById(R.id.textView_ausruestung_button_text);

					parttv.setText(title);

					// The sub-fragment id is ID plus "_" plus the part title, so a part titled
					// "Schuhe" is stacked as "AusruestungActivity_Schuhe".
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Fragment fragment = AusruestungActivity.newInstance();
							fragment.getArguments().putString(
									JSON_AUSRUESTUNG_PART,
									subpart.toString());
							
							fragment.getArguments().putString(
									"id",
									ID+"_"+title);
							
							fragment.getArguments().putString(
									"title",
									title);								

							Tabbar.controller.replaceFragmentOnStack(
									fragment.getArguments().getString("title"),
									fragment.getArguments().getString("id"),
						            fragment, true);
													
						}
					});
					
					ll_parts.addView(view);
				}
			} else {
				if (ll_parts != null) {
					ll_parts.setVisibility(View.GONE);
				}
			}
			// An empty description hides its text view; otherwise it is rendered as HTML like the
			// header text.
			if (tv_description != null) {
				if (description.length() > 0) {
					tv_description.setText(Html.fromHtml(description));
				} else {
					tv_description.setVisibility(View.GONE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
