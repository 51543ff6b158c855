/*
 * Drives the history screen end to end. ended() builds finished consultations on the server
 * through control calls and ApiClient, and history() opens the screen from home and waits for the
 * spinner to go. row() makes the list build its rows so their buttons can be checked or clicked,
 * and open() clicks one and returns the PdfActivity it starts. downloaded() then reads that
 * activity's file back through reflection on its private field. The print-adapter test calls
 * PdfPrintAdapter.onWrite directly on temporary files and touches no screen.
 */
package com.bralalia.telemedecine;

import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.activity.HistoryActivity;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.activity.PdfActivity;
import com.bralalia.telemedecine.adapter.PdfPrintAdapter;
import com.bralalia.telemedecine.model.Reservation;
import com.bralalia.telemedecine.network.ApiClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history screen, opened from home, and the documents its rows open. */
public class HistoryTest extends AppTestBase {

    /** An ended consultation of the signed-in patient, with what the doctor wrote. */
    private static String ended(String... documents) throws Exception {
        // paidConsultation(false) gives the consultation, and the doctor accepts it through
        // control; endConsultation is sent only after that acceptance.
        Reservation reservation = paidConsultation(false);
        String id = reservation.reservationId;
        control("accept", "consultation_id", id);
        // The one-element array lets the lambda set a flag that the test thread reads. The error
        // callback is empty, so only a successful end sets it.
        final boolean[] ended = {false};
        ApiClient.getInstance().endConsultation(id, () -> ended[0] = true, (error, message) -> {});
        idleUntil(() -> ended[0]);
        // Documents come as kind/text pairs, so the loop steps by two: ("prescription", "X",
        // "notes", "Y") sends two document calls. An odd count reads past the array's end.
        for (int i = 0; i < documents.length; i += 2)
            control("document", "consultation_id", id, "kind", documents[i], "text", documents[i + 1]);
        return id;
    }

    private static HistoryActivity history() throws Exception {
        LaunchConsultationActivity home = startHome();
        click(home, R.id.history);
        HistoryActivity history = next(HistoryActivity.class);
        // The list is inspected only once the loading spinner is no longer visible, so the rows
        // reflect the server's answer.
        idleUntil(() -> history.findViewById(R.id.spinnerLayout).getVisibility() != View.VISIBLE);
        return history;
    }

    private static View row(HistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.history);
        // ListView builds no child views without a real layout pass, so populateItems has the
        // shadow create them and getChildAt returns a row.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    @Test
    public void rowsShowTheDoctorTheDateAndTheDocumentsThereAre() throws Exception {
        signUp("a@example.com");
        ended("prescription", "Paracétamol 1 g");
        ended();
        HistoryActivity history = history();
        View first = row(history, 0);
        // The doctor lines are matched as a substring of the whole screen; the date after "Le " is
        // checked separately below.
        assertTrue(screen(history).contains("Dr Martin\nRPPS : 10001234567\nLe "));
        // This relies on the first ended consultation having id "1", so the expected text formats
        // the same endedOn instant that the row shows.
        Reservation ended = new Reservation(control("consultation", "consultation_id", "1"));
        assertTrue(screen(history).contains(new SimpleDateFormat("dd/MM/yyyy' à 'HH:mm").format(ended.endedOn)));
        assertEquals(View.VISIBLE, first.findViewById(R.id.prescription).getVisibility());
        // A missing document leaves its button INVISIBLE, not GONE. The second row was ended with
        // no documents, so it shows no prescription button either.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.notes).getVisibility());
        assertEquals(View.INVISIBLE, row(history, 1).findViewById(R.id.prescription).getVisibility());
    }

    @Test
    public void noConsultationShowsTheNoHistoryText() throws Exception {
        signUp("a@example.com");
        HistoryActivity history = history();
        assertEquals(View.VISIBLE, history.findViewById(R.id.noHistory).getVisibility());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.history).getVisibility());
    }

    @Test
    public void aFailedLoadShowsAToast() throws Exception {
        signUp("a@example.com");
        LaunchConsultationActivity home = startHome();
        // The reset comes after home is up but before history opens, so the history load is the
        // call that fails.
        control("reset");
        click(home, R.id.history);
        assertEquals("Une erreur est survenue, veuillez réessayer.", toastAfter(() -> {
            try {
                // next() runs inside toastAfter so that the toast raised while the activity loads
                // is captured. Its checked exception is rethrown as an AssertionError because the
                // lambda cannot throw it.
                next(HistoryActivity.class);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    private static PdfActivity open(int button) throws Exception {
        HistoryActivity history = history();
        row(history, 0).findViewById(button).performClick();
        PdfActivity pdf = next(PdfActivity.class);
        return pdf;
    }

    /** The file PdfActivity got from ApiClient, as text. */
    private static String downloaded(PdfActivity pdf) throws Exception {
        // PdfActivity has no getter for its downloaded file, so the field is read reflectively;
        // renaming that field breaks this helper.
        Field file = PdfActivity.class.getDeclaredField("file");
        file.setAccessible(true);
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF converts without loss
        // and the text checks work on its raw bytes.
        return new String(Files.readAllBytes(((File) file.get(pdf)).toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void thePrescriptionButtonDownloadsShowsAndPrintsThePrescription() throws Exception {
        signUp("a@example.com");
        String id = ended("prescription", "Paracétamol 1 g", "notes", "Repos");
        PdfActivity pdf = open(R.id.prescription);
        // The row passes its consultation id to PdfActivity as the CONSULTATION_ID extra.
        assertEquals(id, pdf.getIntent().getStringExtra("CONSULTATION_ID"));
        // The enabled print button is the test's signal that the download has finished and the
        // file can be read.
        idleUntil(() -> pdf.findViewById(R.id.print).isEnabled());
        String text = downloaded(pdf);
        assertTrue(text.startsWith("%PDF") && text.contains("(Paracétamol 1 g)"));
        assertEquals(595, ((ImageView) pdf.findViewById(R.id.page)).getDrawable().getIntrinsicWidth());
        click(pdf, R.id.print);
    }

    @Test
    public void theNotesButtonDownloadsTheNotes() throws Exception {
        signUp("a@example.com");
        ended("prescription", "Paracétamol 1 g", "notes", "Repos");
        PdfActivity pdf = open(R.id.notes);
        // The extra defaults to true here, so the check passes only when the notes button puts an
        // explicit false.
        assertTrue(! pdf.getIntent().getBooleanExtra("IS_PRESCRIPTION", true));
        idleUntil(() -> pdf.findViewById(R.id.print).isEnabled());
        assertTrue(downloaded(pdf).contains("(Repos)"));
    }

    @Test
    public void aMissingDocumentShowsTheServersMessage() throws Exception {
        signUp("a@example.com");
        String id = ended("prescription", "Paracétamol 1 g");
        // The activity is built directly for notes on a consultation that has only a prescription,
        // so the server has no such document and its message becomes the toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class)
                .putExtra("CONSULTATION_ID", id).putExtra("IS_PRESCRIPTION", false);
        assertEquals("Aucun document pour cette consultation.", toastAfter(() -> org.robolectric.Robolectric.buildActivity(PdfActivity.class, intent).setup()));
    }

    @Test
    public void thePrintAdapterWritesTheWholeFileOrReportsAFailure() throws Exception {
        // The byte cast wraps, giving a repeating 0..255 pattern over 5000 bytes. Any truncation
        // or reordering in the copy shows up in the comparison.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        File in = File.createTempFile("prescription", ".pdf"), out = File.createTempFile("printed", ".pdf");
        Files.write(in.toPath(), bytes);
        PdfPrintAdapter adapter = new PdfPrintAdapter();
        adapter.file = in;
        // The callback overrides nothing, so a successful write shows only in the output file's
        // bytes.
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY),
                new android.os.CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));

        final boolean[] failed = {false};
        // The ".gone" suffix names a file that was never created, so reading it fails.
        // onWriteFailed is the only override, so the flag proves the failure path ran.
        adapter.file = new File(in.getPath() + ".gone");
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY),
                new android.os.CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFailed(CharSequence error) {
                        failed[0] = true;
                    }
                });
        assertTrue(failed[0]);
    }
}
