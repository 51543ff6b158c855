package stubs.billing;

import java.util.Calendar;
import java.util.UUID;

/**
 * Stand-in for the card processor, which can't be reached here. It checks the card fields as a
 * processor does before it takes them, and turns them into a one-time source id; no network.
 * Whether a charge on that source is paid is the backend's answer.
 */
public class CardProcessor {

    /**
     * Throws IllegalArgumentException, with a message for the patient, when a field is not valid.
     */
    public static String createSource(String number, String expiry, String cvc) {
        String digits = number.replace(" ", "");
        if (! digits.matches("\\d{12,19}") || ! passesLuhn(digits))
            throw new IllegalArgumentException("Numéro de carte invalide");
        if (! expiry.matches("(0[1-9]|1[0-2])/\\d\\d"))
            throw new IllegalArgumentException("Date d'expiration invalide");
        Calendar now = Calendar.getInstance();
        int month = Integer.parseInt(expiry.substring(0, 2));
        int year = 2000 + Integer.parseInt(expiry.substring(3));
        if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
            throw new IllegalArgumentException("Carte expirée");
        if (! cvc.matches("\\d{3,4}"))
            throw new IllegalArgumentException("Cryptogramme invalide");
        return "src_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
