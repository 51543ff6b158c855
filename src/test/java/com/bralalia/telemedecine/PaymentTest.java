/*
 * Walks the booking flow into consent and payment. consent() books for the patient, as a
 * reservation when no doctor is on duty and as an immediate call otherwise. payment() ticks the
 * consent box and continues, and pay() fills the card form and submits. Tests check the texts
 * built from server settings such as the price and the reserved doctor, and the go button
 * following the box. They also check coupons and where a charge leads. A charge is declined unless
 * accept_charges is set, which the accepted-charge tests do once the payment screen is up.
 */
package com.bralalia.telemedecine;

import android.app.Dialog;
import android.widget.Button;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.activity.CguActivity;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.activity.MainActivity;
import com.bralalia.telemedecine.activity.PaymentActivity;
import com.bralalia.telemedecine.activity.WaitingRoomActivity;
import com.bralalia.telemedecine.fragment.ActiveReservationFragment;
import com.bralalia.telemedecine.utils.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The consent and payment screens, reached as the patient reaches them: book, consent, pay. */
public class PaymentTest extends AppTestBase {

    private static CguActivity consent(boolean reservation) throws Exception {
        // With no doctor on duty home shows the reservation button instead of startCall, and the
        // button chosen below follows the same flag.
        if (reservation)
            control("settings", "doctors_on_duty", "0");
        LaunchConsultationActivity home = home("a@example.com");
        int button = reservation ? R.id.reservation : R.id.startCall;
        idleUntil(() -> home.findViewById(button) != null);
        click(home, button);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The self choice books for the patient, not for a dependent.
        sheet.findViewById(R.id.self).performClick();
        return next(CguActivity.class);
    }

    private static PaymentActivity payment(boolean reservation) throws Exception {
        CguActivity consent = consent(reservation);
        click(consent, R.id.checkBox1);
        click(consent, R.id.go);
        return next(PaymentActivity.class);
    }

    private static void pay(PaymentActivity payment) {
        type(payment, R.id.cardNumber, "4242 4242 4242 4242");
        type(payment, R.id.expiry, "12/99");
        type(payment, R.id.cvc, "123");
        click(payment, R.id.pay);
    }

    @Test
    public void consentForNowNamesNoDoctorAndTheRefundablePrice() throws Exception {
        CguActivity consent = consent(false);
        // With no reservation there is no doctor to name, so the first text is empty.
        assertEquals("", text(consent, R.id.textView1));
        assertEquals("La téléconsultation coûte 25 €. Ce montant vous est remboursé si aucun médecin ne vous reçoit.", text(consent, R.id.textView2));
        Button go = consent.findViewById(R.id.go);
        assertFalse(go.isEnabled());
        // Accept has the same effect as ticking the box, so the next click on the box unticks it
        // and disables go again.
        click(consent, R.id.accept);
        assertTrue(go.isEnabled());
        click(consent, R.id.checkBox1);
        assertFalse(go.isEnabled());
    }

    @Test
    public void consentForAReservationNamesItsDoctorAndLeadsToPayment() throws Exception {
        CguActivity consent = consent(true);
        assertEquals("Vous serez reçu par le Dr Bernard (RPPS 10007654321).", text(consent, R.id.textView1));
        assertEquals("La téléconsultation coûte 25 €. Ce montant n'est pas remboursable.", text(consent, R.id.textView2));
        click(consent, R.id.checkBox1);
        click(consent, R.id.go);
        assertTrue(next(PaymentActivity.class).getIntent().getBooleanExtra("reservation", false));
    }

    @Test
    public void aPriceWithCentsIsShownWithItsCents() throws Exception {
        // The price is in cents: 2550 shows as "25.50 €", while a whole amount such as the default
        // shows as "25 €" with no decimals.
        control("settings", "price", "2550");
        CguActivity consent = consent(false);
        assertEquals("La téléconsultation coûte 25.50 €. Ce montant vous est remboursé si aucun médecin ne vous reçoit.", text(consent, R.id.textView2));
        click(consent, R.id.checkBox1);
        click(consent, R.id.go);
        assertEquals("Montant : 25.50 €", text(next(PaymentActivity.class), R.id.price));
    }

    @Test
    public void aKnownCouponLowersThePriceAndAnUnknownOneIsRefused() throws Exception {
        PaymentActivity payment = payment(false);
        assertEquals("Montant : 25 €", text(payment, R.id.price));
        type(payment, R.id.coupon, "PROMO");
        // The unknown code is refused with a toast. The lower-case "bienvenue" is accepted, so
        // matching ignores case, and it lowers the amount from 2500 to 1500 cents.
        assertEquals("Ce code promo n'est pas valable.", toastAfter(() -> click(payment, R.id.addCoupon)));
        type(payment, R.id.coupon, "bienvenue");
        click(payment, R.id.addCoupon);
        idleUntil(() -> text(payment, R.id.price).equals("Montant : 15 €"));
        assertEquals(1500, Session.activeReservation.amount);
    }

    @Test
    public void aDeclinedChargeShowsTheBanksMessage() throws Exception {
        PaymentActivity payment = payment(false);
        assertEquals("Paiement refusé par votre banque.", toastAfter(() -> pay(payment)));
        // A declined charge leaves the reservation's state at 10, where booking put it.
        assertEquals(10, Session.activeReservation.state);
    }

    @Test
    public void anAcceptedChargeForNowOpensTheWaitingRoom() throws Exception {
        PaymentActivity payment = payment(false);
        control("settings", "accept_charges", "true");
        pay(payment);
        next(WaitingRoomActivity.class);
        // After an accepted charge for an immediate call, the session's state reads 1.
        assertEquals(1, Session.activeReservation.state);
    }

    @Test
    public void anAcceptedReservationGoesBackHomeWhereItShows() throws Exception {
        PaymentActivity payment = payment(true);
        control("settings", "accept_charges", "true");
        pay(payment);
        // A paid reservation returns through MainActivity, which starts home, and home shows the
        // reservation as ActiveReservationFragment.
        next(MainActivity.class);
        LaunchConsultationActivity home = next(LaunchConsultationActivity.class);
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ActiveReservationFragment);
    }
}
