/*
 * Loads an event's picture gallery, stores every picture and thumbnail in the app's private files,
 * shows the thumbnails in a grid and opens a full-size preview on tap. onCreateView builds the UI
 * and starts ImageLoader. That background task downloads the gallery XML, counts its items, then
 * parses it with SAX and downloads each item's two images inside the parse callbacks. Each
 * finished item is published to the UI thread, appended to ImageAdapter and reflected in a
 * reference-counted progress dialog. The preview, the prev/next buttons, swipe gestures and
 * sharing all share selectedImage, an index into the adapter's list that is -1 while no preview is
 * open.
 */
package de.ellazo.activities.events;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.activities.util.ShareDialog;
import de.ellazo.data.Event;
import de.ellazo.utils.tinyurl.TinyURL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EventPictures extends Fragment {

	/**
	 * ID and TITLE go into the argument bundle under "id" and "title" in newInstance.
	 */
	public static final String ID = "EventPictures";
	public static final String TITLE = "Event";

	private View mainview;
	private Event event;

	/**
	 * The dialog is built on first use and then reused; dialog_count counts open loads, and the
	 * dialog stays visible while that count is above zero.
	 */
	private ProgressDialog dialog;
	private int dialog_count;
	private ImageAdapter adapter;
	/**
	 * The running loader is kept so that destroying the view, cancelling the dialog or starting a
	 * new load can cancel it.
	 */
	private ImageLoader parser;

	private GridView gridview;
	private ImageButton prevButton;
	private ImageButton nextButton;
    private ImageButton shareButton;

    /**
     * Index of the previewed image in the adapter, or -1 while no preview is open; sharing acts
     * only when it is not -1, and closePreview sets it back.
     */
    protected int selectedImage = -1;

	public static EventPictures newInstance() {
		EventPictures f = new EventPictures();

		// Supply id and title as arguments.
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
		mainview = inflater.inflate(R.layout.layout_event_pictures, container,
				false);

		// Load the event from the application
		long eventid = getArguments().getLong("eventid");
		event = ((EllaZoApplication) getActivity().getApplication())
				.getEventWithID(eventid);

		initializeUI();

        // clear previously stored pictures in the app's files directory
        File dir = getActivity().getFilesDir();
        // Deletes every file in the private files directory before loading, because the loader
        // writes each picture there under its URL file name.
        if (dir.exists() && dir.canWrite()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                file.delete();
            }
            dir.delete();
        }

		// The loader fills the adapter that initializeUI already attached to the grid.
		loadPictures();
		return mainview;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the pictures load again when the view is made again
		if (parser != null)
			parser.cancel(false);
	}

	/**
	 * Searches only inside the inflated layout, so it works only after onCreateView has set
	 * mainview.
	 */
	private View findViewById(int id) {
		return mainview.findViewById(id);
	}

	private void initializeUI() {

		// WIDGET 1: Gridview
		gridview = (GridView) findViewById(R.id.gridview_eventpictures_content);
		gridview.setAdapter(getImageAdapter());

		prevButton = (ImageButton) findViewById(R.id.imageButton_eventpictures_prev);
		shareButton = (ImageButton) findViewById(R.id.imageButton_eventpictures_share);
		nextButton = (ImageButton) findViewById(R.id.imageButton_eventpictures_next);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				try {
					// The index is set before decoding, so prev, next and share continue from the
					// tapped item even if its file is missing.
					selectedImage = position;

					// The full picture is read from private files under the name the loader saved;
					// the second argument is only the drawable's source name.
					Drawable d = Drawable.createFromStream(getActivity()
							.openFileInput(
									getImageAdapter().getItem(position)
											.getImagePath()), getImageAdapter()
							.getItem(position).getImagePath());
					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());

					ImageView contentview = (ImageView) findViewById(R.id.image_eventpictures_content);
					contentview.setImageDrawable(d);

					((RelativeLayout) findViewById(R.id.relativeLayout_eventpictures_content))
							.setVisibility(View.VISIBLE);

					// Gesture detection
					GestureDetector gestureDetector = new GestureDetector(
							new MyGestureDetector());
					View.OnTouchListener gestureListener = new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return gestureDetector.onTouchEvent(event);
						}
					};

					gridview.setOnTouchListener(gestureListener);

					// Prev is hidden on the first image and next on the last; with 5 images,
					// tapping position 4 hides next and shows prev.
					if (selectedImage<=0)
						prevButton.setVisibility(View.INVISIBLE);
					else
						prevButton.setVisibility(View.VISIBLE);

					if (selectedImage>=getImageAdapter().getCount()-1)
						nextButton.setVisibility(View.INVISIBLE);
					else
						nextButton.setVisibility(View.VISIBLE);
				} catch (FileNotFoundException e) {
				}
			}
		});

		if (prevButton != null)
			prevButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					moveLeft();
				}
			});

		if (shareButton!=null)
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    // Sharing does nothing unless a preview is open.
                    if (selectedImage!=-1)
                    {
						// The URL is read on the UI thread and held in a final local, so the
						// background step never touches the adapter.
						final String picurl = getImageAdapter().getItem(selectedImage).getPicURL();
						// the links are shortened off the UI thread, which a network call would freeze
						new AsyncTask<Void, Void, String[]>() {
							@Override
							protected String[] doInBackground(Void... params) {
								// Index 0 holds the shortened picture link and index 1 the
								// shortened store link; onPostExecute reads them in that order.
								return new String[] { TinyURL.getShortURL(picurl), TinyURL
										.getShortURL("https://market.android.com/details?id=de.ellazo") };
							}

							@Override
							protected void onPostExecute(String[] urls) {
								// While the links were shortened, the fragment may have been
								// detached; in that case no dialog is shown.
								if (getActivity() == null)
									return;
								String shorturl = urls[0];
								String marketurl = urls[1];

								String subject = String.format("Foto vom EllaZo  %s",
										event.getTitle());

								String email = String
										.format("Foto vom %s\n%s\n\nvia Ellazo Laufsport App\n%s",
												event.getTitle(), shorturl, marketurl);

								String twitter = String.format(
										"Foto vom %s #EllaZo %s", event.getTitle(),
										shorturl);

								String sms = String.format("Foto vom %s %s",
										event.getTitle(), shorturl);

								// Builds a feed post with a name, a caption, a link and one image
								// media entry, and passes it to ShareDialog as a string; a JSON
								// error leaves the object partly filled.
								JSONObject feedparams = new JSONObject();
								try {
									feedparams.put("name",
											String.format("Foto vom %s", event.getTitle()));
									feedparams.put("caption",
											"via EllaZo Laufsport - Android App");
									feedparams.put("href", shorturl);
									JSONObject mediaObject = new JSONObject();
									mediaObject.put("type", "image");
									mediaObject.put("src",
											"http://portal.example/images/icons/sps_laufsport_app_icon.png");
									mediaObject.put("href", shorturl);
									JSONArray mediaArray = new JSONArray();
									mediaArray.put(mediaObject);
									feedparams.put("media", mediaArray);
								} catch (JSONException e) {
								}

								// ShareDialog receives the title, subject, e-mail body, short
								// tagged text, feed JSON and SMS text in this order.
								ShareDialog dialog = new ShareDialog(getActivity(),
										"Bild teilen", subject, email, twitter, feedparams
												.toString(), sms);

								dialog.show();
							}
						}.execute();
                    }
				}
			});

		if (nextButton != null)
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					moveRight();
				}
			});
	}

	/**
	 * Steps back one image unless the first is already shown, then redraws and updates the
	 * buttons; moving from 1 to 0 of 5 hides prev and shows next.
	 */
	protected void moveLeft() {
		try {
			if (selectedImage>0)
				selectedImage--;
			// Skips drawing when selectedImage is -1 or the list is empty; -1 stays -1 because the
			// decrement above requires a positive index.
			if (selectedImage>=0 && selectedImage<=getImageAdapter().getCount()-1) {

				Drawable d = Drawable.createFromStream(getActivity()
						.openFileInput(
								getImageAdapter().getItem(selectedImage)
										.getImagePath()), getImageAdapter()
						.getItem(selectedImage).getImagePath());
				d.setBounds(0, 0, d.getIntrinsicWidth(),
						d.getIntrinsicHeight());

				ImageView contentview = (ImageView) findViewById(R.id.image_eventpictures_content);
				contentview.setImageDrawable(d);
			}

			// Only these two changes are needed, since moving left can only reach the first image
			// or leave the last.
			if (selectedImage<=0)
				prevButton.setVisibility(View.INVISIBLE);
			if (selectedImage<getImageAdapter().getCount()-1)
				nextButton.setVisibility(View.VISIBLE);

		} catch (FileNotFoundException e) {}
	}

	/**
	 * Mirrors moveLeft: moving from 3 to 4 of 5 hides next and shows prev.
	 */
	protected void moveRight() {

		try {
			// With an empty list, count-1 is -1, so the index never advances.
			if (selectedImage<getImageAdapter().getCount()-1)
				selectedImage++;
			if (selectedImage>=0 && selectedImage<=getImageAdapter().getCount()-1) {

				Drawable d = Drawable.createFromStream(getActivity()
						.openFileInput(
								getImageAdapter().getItem(selectedImage)
										.getImagePath()), getImageAdapter()
						.getItem(selectedImage).getImagePath());
				d.setBounds(0, 0, d.getIntrinsicWidth(),
						d.getIntrinsicHeight());

				ImageView contentview = (ImageView) findViewById(R.id.image_eventpictures_content);
				contentview.setImageDrawable(d);
			}

			if (selectedImage>=getImageAdapter().getCount()-1)
				nextButton.setVisibility(View.INVISIBLE);
			if (selectedImage>0)
				prevButton.setVisibility(View.VISIBLE);

		} catch (FileNotFoundException e) {}
	}

	/**
	 * Hides the overlay, detaches the gesture listener and resets the selection, so that share and
	 * swipes stop acting on the old image.
	 */
	protected void closePreview() {
		((RelativeLayout) findViewById(R.id.relativeLayout_eventpictures_content))
				.setVisibility(View.INVISIBLE);
		gridview.setOnTouchListener(null);
        selectedImage = -1;
	}

	/**
	 * Pass true when a load starts and false when it ends or is cancelled; the dialog is shown
	 * while the count is positive and dismissed once it drops to zero or below.
	 */
	protected void showProgressDialog(boolean increment) {

		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(getResources().getString(
					R.string.progress_pleasewait));
			// The cancel button and the back key both call cancel(false), which does not interrupt
			// the task; the loader checks isCancelled between steps, and onCancelled then lowers
			// the count.
			dialog.setButton("Abbrechen",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {
							if (parser != null)
								parser.cancel(false);
						}
					});
			dialog.setCancelable(true);
			// Touches outside the dialog do not close it, so a stray tap does not stop the load.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (parser != null)
						parser.cancel(false);
				}
			});
		}

		if (increment)
			dialog_count++;
		else
			dialog_count--;

		if (dialog_count > 0)
			dialog.show();
		else
			dialog.dismiss();
	}

	/**
	 * max is the item total from count(); after the 3rd of 12 items the bar shows 3/12. The dialog
	 * must already exist, which onPreExecute ensures.
	 */
	protected void setProgressIndex(int index, int max) {
		dialog.setMax(max);
		dialog.setProgress(index);
	}

	/**
	 * Any running loader is cancelled first, so that only one task appends to the adapter.
	 */
	private void loadPictures() {
		if (parser != null)
			parser.cancel(false);
		parser = new ImageLoader();
		parser.execute(event);
	}

	/**
	 * Created on first use with the current activity as its context.
	 */
	private ImageAdapter getImageAdapter() {
		if (adapter == null) {
			adapter = new ImageAdapter(getActivity());
		}
		return adapter;
	}

	/**
	 * Runs on the UI thread from onProgressUpdate; notifying the adapter makes the grid show the
	 * new cell.
	 */
	private void addImage(Image image) {
		getImageAdapter().getImages().add(image);
		getImageAdapter().notifyDataSetChanged();
	}

	/**
	 * Reads the whole gallery XML into memory, counts its items, and then parses it. For each
	 * item, the full picture and the thumbnail are downloaded on the background thread inside SAX
	 * callbacks, and one Image is published.
	 */
	private class ImageLoader extends AsyncTask<Event, Image, Void> {

		/**
		 * Element names in the gallery XML: a gallery_items root whose gallery_item children each
		 * hold picture and thumbnail URL text.
		 */
		private static final String ITEMS = "gallery_items";
		private static final String ITEM = "gallery_item";
		private static final String PICTURE = "picture";
		private static final String THUMBNAIL = "thumbnail";

		private Event event;
		/**
		 * Per-item scratch values filled by the SAX callbacks and cleared at the start of each
		 * item.
		 */
		private String picURL;
		private String tmpThumbnail;
		private String tmpPicture;

		/**
		 * index counts the images published so far; size is the item total found by count().
		 */
		private int index = 0;
		private int size = 0;

		/**
		 * One client is created in doInBackground, reused by loadPicture for every download, and
		 * closed in the finally block.
		 */
		private AndroidHttpClient client;
		// the app's context: the fragment may leave while the pictures load
		private Context context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The context is captured on the UI thread while the fragment is still attached; the
			// background downloads use it for resources and file output.
			context = getActivity().getApplicationContext();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Event... params) {

			String url;
			event = params[0];
			// For event id 42 this gives BASEURL followed by "events/42/galerie.xml".
			url = EllaZoApplication.BASEURL + "events/"
					+ String.valueOf(event.getId()) + "/galerie.xml";

			client = AndroidHttpClient
					.newInstance("EllaZo Laufsport Android App");
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect timeout and the read timeout are 15 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);

			HttpGet request = new HttpGet(url);
			request.setParams(httpParameters);
			ByteArrayInputStream in = null;
			ByteArrayInputStream in2 = null;

			try {
				// Each cancellation check throws InterruptedException, which jumps to the empty
				// handler below, so a cancelled load ends quietly.
				if (isCancelled()) {
					throw new InterruptedException();
				}
				HttpResponse resp = client.execute(request);
				if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new HttpException();
				} else {
					if (isCancelled()) {
						throw new InterruptedException();
					}

					HttpEntity entity = resp.getEntity();

					if (entity != null) {
						InputStream is = resp.getEntity().getContent();
						ByteArrayBuffer baf = new ByteArrayBuffer(0);

						int current = 0;
						// The body is copied byte by byte, with a cancellation check after each
						// byte.
						while ((current = is.read()) > 0) {
							baf.append((byte) current);
							if (isCancelled()) {
								throw new InterruptedException();
							}
						}
						in = new ByteArrayInputStream(baf.toByteArray());
						in2 = new ByteArrayInputStream(baf.toByteArray());
						// count runs first, so size is known before the first progress update
						// arrives.
						count(in);
						parse(in2);
						entity.consumeContent();
					}
				}

			} catch (IOException | RuntimeException e) {
				// a broken gallery XML (rethrown by parse) ends the load like a failed download
				request.abort();
				e.printStackTrace();
			} catch (InterruptedException e) {
			} catch (HttpException e) {
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
				if (in2 != null)
					try {
						in2.close();
					} catch (IOException e) {
					}
				// The client is closed only here, because every picture download happens inside
				// parse.
				if (client != null) {
					client.close();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Image... progress) {
			super.onProgressUpdate(progress);
			addImage(progress[0]);
			index++;
			setProgressIndex(index, size);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showProgressDialog(false);
		}

		@Override
		protected void onCancelled() {
			showProgressDialog(false);
		}

		/**
		 * Parses the XML as a DOM only to count gallery_item elements; DOCTYPE declarations are
		 * refused where the parser supports that, and any error leaves size unchanged.
		 */
		private void count(InputStream stream) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(stream);
				NodeList items = doc.getElementsByTagName(ITEM);
				size = items.getLength();
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			} catch (IOException e) {
			}
		}

		private void parse(InputStream stream) {

			// Listeners are registered only for gallery_item under the gallery_items root and for
			// its picture and thumbnail children.
			RootElement root = new RootElement(ITEMS);
			Element item = root.getChild(ITEM);
			item.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {

					// Once the task is cancelled, the callbacks do nothing, while Xml.parse still
					// reads to the end of the stream.
					if (!isCancelled()) {
						picURL = null;
						tmpPicture = null;
						tmpThumbnail = null;
					}
				}
			});
			item.setEndElementListener(new EndElementListener() {
				public void end() {
					if (!isCancelled()) {
						// An item without a picture or thumbnail element publishes an Image with
						// the matching fields still null.
						publishProgress(new Image(picURL, tmpThumbnail,
								tmpPicture));
					}
				}
			});

			item.getChild(PICTURE).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							if (!isCancelled()) {
								picURL = body;
								// The full picture is downloaded synchronously inside this
								// callback, and its saved file name is kept for the Image.
								tmpPicture = loadPicture(body, false);
							}
						}
					});

			item.getChild(THUMBNAIL).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							if (!isCancelled()) {
								tmpThumbnail = loadPicture(body, true);
							}
						}
					});

			try {
				Xml.parse(stream, Xml.Encoding.UTF_8, root
						.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Downloads one image and saves it as JPEG in private files under the last URL path
		 * segment, with "thumb_" added for thumbnails; the path "/pics/a.jpg" gives "a.jpg" or
		 * "thumb_a.jpg". The name is returned even if the download failed.
		 */
		private String loadPicture(String strUrl, boolean thumbnail) {
			String name = null;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);
			HttpGet request = new HttpGet(strUrl);
			request.setParams(httpParameters);
			OutputStream out = null;
			// The gallery cell size in pixels is used as the thumbnail width.
			float scale = context.getResources().getDimension(
					R.dimen.gallery_pic_size);
			try {
				URL url = new URL(strUrl);
				name = url.getPath();
				name = name.substring(name.lastIndexOf("/")+1);
				if (thumbnail)
					name = "thumb_" + name;
				HttpResponse resp = client.execute(request);
				int code = resp.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					HttpEntity entity = resp.getEntity();
					if (entity != null) {
						Bitmap bm = BitmapFactory.decodeStream(resp.getEntity()
								.getContent());
						if (bm == null)
							throw new IOException("no image: " + strUrl);
						out = context.openFileOutput(name, Context.MODE_PRIVATE);
						if (!thumbnail) {
							// Full pictures are re-encoded at JPEG quality 40 without resizing.
							bm.compress(Bitmap.CompressFormat.JPEG, 40, out);
						} else {
							int width = bm.getWidth();
							int height = bm.getHeight();
							int newWidth = (int) scale;
							// The height keeps the aspect ratio: an 800x600 picture with a cell
							// size of 120 becomes 120x90, a scale of 0.15 on both axes.
							int newHeight = newWidth * height / width;
							float scaleWidth = ((float) newWidth) / width;
							float scaleHeight = ((float) newHeight) / height;
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleHeight);
							Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0,
									width, height, matrix, true);
							resizedBitmap.compress(Bitmap.CompressFormat.JPEG,
									40, out);
						}
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				request.abort();
				e.printStackTrace();
			} finally {
				// The stream is flushed and closed even when compression fails.
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException ex) {
					}
				}
			}
			return name;
		}
	}

	/** Image Preview */

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Swipe thresholds: the distances are in pixels and the velocity is in pixels per second.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		/**
		 * Returning true from onDown keeps the detector following the gesture, so that fling and
		 * tap events are reported.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		/**
		 * Waits until a double tap is ruled out, then closes the preview.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			closePreview();

			return true;
		}

		// Swipe

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A swipe drifting more than 250 pixels vertically is ignored. A swipe from x=400 to
			// x=200 at 900 px/s moves right, showing the next image.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				moveRight();
				return true;
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				moveLeft();
				return true;
			} else
				return false;
		}
	}

	/** Image basics */

	private class Image {

		/**
		 * imagePath and thumbnailPath are file names in private files, as returned by loadPicture;
		 * picURL is the remote picture URL used for sharing.
		 */
		private String imagePath;
		private String thumbnailPath;
		private String picURL;

		public Image(String picURL, String thumbnailPath, String imagePath) {
			this.picURL = picURL;
			this.thumbnailPath = thumbnailPath;
			this.imagePath = imagePath;
		}

		public String getPicURL() {
			return picURL;
		}

		public String getThumbnailPath() {
			return thumbnailPath;
		}

		public String getImagePath() {
			return imagePath;
		}
	}

	/**
	 * Backs the grid with the loaded Image list; each cell shows the thumbnail file.
	 */
	private class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<Image> images;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return getImages().size();
		}

		@Override
		public Image getItem(int position) {
			return getImages().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		/**
		 * The list is created on first use; addImage appends to it.
		 */
		private ArrayList<Image> getImages() {
			if (images == null) {
				images = new ArrayList<Image>();
			}
			return images;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			try {
				// A new cell is a square of gallery_pic_size, center-cropped and padded; a
				// recycled cell is reused as it is.
				if (convertView == null) {
					int width_height = (int) getResources().getDimension(
							R.dimen.gallery_pic_size);

					imageView = new ImageView(mContext);
					imageView.setLayoutParams(new GridView.LayoutParams(
							width_height, width_height));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setPadding(8, 8, 8, 8);
				} else {
					imageView = (ImageView) convertView;
				}

				// The thumbnail is read from private files; the second argument is only the
				// drawable's source name.
				Drawable d = Drawable.createFromStream(getActivity()
						.openFileInput(
								getImageAdapter().getItem(position)
										.getThumbnailPath()),
						getImageAdapter().getItem(position).getImagePath());
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				imageView.setImageDrawable(d);

				return imageView;
			} catch (FileNotFoundException e2) {
				// a picture that could not be saved shows none, not a recycled cell's
				imageView.setImageDrawable(null);
				return imageView;
			}
		}
	}

}
