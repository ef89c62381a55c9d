/*
 * Reads semicolon-separated lines from a stream and inserts each line with at least six fields as
 * a training step row, under the given training id, through the context's content resolver.
 * Shorter lines are skipped, and read errors are printed and end the import.
 */
package de.ellazo.utils.training;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import de.ellazo.data.db.TrainingStepItem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CSVImporter {

	public static int importCSVFile(InputStream fis, long t_id, Context ctx) {
		if (fis != null) {
			InputStreamReader csv = null;
			try {
				csv = new InputStreamReader(fis);

				BufferedReader in = new BufferedReader(csv);
				String line;
				while ((line = in.readLine()) != null) {

					// String.split drops trailing empty fields, so "1;w;2;t;d;" gives five fields
					// and is skipped, although it has six columns.
					String data[] = line.split(";");
					if (data.length >= 6) {
						try {
							ContentValues values = new ContentValues();
							values.put("t_id", t_id);
							values.put("week_no", Integer.valueOf(data[0]));
							values.put("week_name", data[1]);
							values.put("sort", Integer.valueOf(data[2]));
							values.put("title", data[3]);
							values.put("description", data[4]);
							values.put("activities", data[5]);
							// Every imported step starts unfinished, with no finish date and
							// feeling 0.
							values.put("isFinished", 0);
							values.put("date_finish", 0);
							values.put("feeling", 0);
							// A seventh column is optional; when it is absent or empty, trackable
							// defaults to 0. A non-numeric value here, or in columns 0 and 2 (a header
							// row, say), skips the line like a short one.
							if (data.length >= 7 && data[6].length() > 0) {
								values.put("trackable", Integer.valueOf(data[6]));
								} else {
								values.put("trackable", 0);

							}

							// Each line is inserted on its own, so rows stored before a read error
							// stay stored.
							Uri uri = ctx.getContentResolver().insert(TrainingStepItem.CONTENT_URI,
									values);
							uri.getLastPathSegment();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}   catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The result is -1 however many rows were inserted.
		return -1;
	}
}
