/*
 * The intent extras CONSULTATION_ID and IS_PRESCRIPTION choose whether downloadPrescription or
 * downloadNotes fetches the document. The success callback receives a local path, stores it in
 * file, enables printing and draws page 0 into pageView. The print button hands that same file to
 * a PdfPrintAdapter and the system PrintManager, so printing uses whatever the download last
 * stored.
 */
package com.bralalia.telemedecine.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PrintManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.adapter.PdfPrintAdapter;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.network.ErrorCallback;
import com.bralalia.telemedecine.network.StringCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the prescription or the notes of one consultation, shows its first page and prints it.
 */
public class PdfActivity extends AppCompatActivity {
	private ImageView pageView;
	private Button printButton;
	private RelativeLayout spinnerLayout;
	/**
	 * Set only by the download's success callback.
	 */
	private File file;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.up_out);
	}

	protected void showFirstPage() throws IOException {
		// The renderer takes ownership of the file descriptor and closes it when the renderer is
		// closed.
		PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
		PdfRenderer.Page page = renderer.openPage(0);
		// One bitmap pixel per page point, in ARGB_8888, and the null clip and transform render
		// the page over the whole bitmap.
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		// The page is closed before the renderer because PdfRenderer refuses to close while a page
		// is still open.
		page.close();
		renderer.close();
		pageView.setImageBitmap(bitmap);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);

		pageView = (ImageView) findViewById(R.id.page);
		printButton = (Button) findViewById(R.id.print);
		spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);

		StringCallback listener = new StringCallback() {
			@Override
			public void onMessage(String path) {
				spinnerLayout.setVisibility(View.INVISIBLE);
				file = new File(path);
				printButton.setEnabled(true);
				// A rendering failure only shows a toast; file stays set and printing stays
				// enabled.
				try {
					showFirstPage();
				} catch (IOException e) {
					Toast.makeText(getBaseContext(), R.string.genericError, Toast.LENGTH_LONG).show();
				}
			}
		};
		ErrorCallback errorCallback = new ErrorCallback() {
			@Override
			public void onError(VolleyError error, String message) {
				spinnerLayout.setVisibility(View.INVISIBLE);
				if (message != null) {
					Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(), R.string.genericError, Toast.LENGTH_LONG).show();
				}
			}
		};

		// Either callback hides the spinner again.
		spinnerLayout.setVisibility(View.VISIBLE);
		String consultationId = getIntent().getStringExtra("CONSULTATION_ID");
		// IS_PRESCRIPTION defaults to false, so a missing extra fetches the notes.
		if (getIntent().getBooleanExtra("IS_PRESCRIPTION", false)) {
			ApiClient.getInstance().downloadPrescription(consultationId, listener, errorCallback);
		} else {
			ApiClient.getInstance().downloadNotes(consultationId, listener, errorCallback);
		}

		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PdfPrintAdapter printAdapter = new PdfPrintAdapter();
				printAdapter.file = file;
				PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
				// The file's name is used as the print job's name.
				printManager.print(file.getName(), printAdapter, null);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Tracker t = ((TeleConsultation) getApplication()).getTracker();
		t.setScreenName("Pdf");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
