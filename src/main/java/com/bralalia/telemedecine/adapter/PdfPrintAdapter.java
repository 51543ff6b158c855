/*
 * Print adapter whose layout step reports one document with no page count, and whose write step
 * streams the file into the framework's descriptor in 1 KB chunks, then closes both streams.
 */
package com.bralalia.telemedecine.adapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes the PDF in file to the print framework byte for byte. The file field must be set before
 * printing starts: an unset, missing or unreadable file, or a failed copy, ends as a failed write.
 */
@SuppressLint("NewApi")
public class PdfPrintAdapter extends PrintDocumentAdapter {
	public File file;

	@Override
	@SuppressLint("NewApi")
	public void onLayout(PrintAttributes oldPrintAttributes,
			PrintAttributes newPrintAttributes,
			CancellationSignal cancellationSignal,
			LayoutResultCallback layoutResultCallback, Bundle extras) {
		// A layout already cancelled reports so and builds no document info.
		if (cancellationSignal.isCanceled()) {
			layoutResultCallback.onLayoutCancelled();
			return;
		}

		PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("Name of file").setContentType(
				PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

		// true marks the layout as changed, so the framework goes on to request a write.
		layoutResultCallback.onLayoutFinished(pdi, true);
	}

	@Override
	@SuppressLint("NewApi")
	public void onWrite(PageRange[] pages,
			ParcelFileDescriptor destination,
			CancellationSignal cancellationSignal,
			WriteResultCallback callback) {
		InputStream input = null;
		OutputStream output = null;

		try {

			input = new FileInputStream(file);
			output = new FileOutputStream(destination.getFileDescriptor());
			byte[] buf = new byte[1024];
			int bytesRead;

			// read returns -1 at end of file, which ends the loop; each chunk is written at its
			// real length, so a 2500-byte file goes as 1024, 1024 and 452.
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}

			// ALL_PAGES is reported whatever range was asked, since the whole file is copied.
			callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });

		} catch (FileNotFoundException ee) {
			callback.onWriteFailed(ee.getMessage());
		} catch (Exception e) {
			callback.onWriteFailed(e.getMessage());
		}
		finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
