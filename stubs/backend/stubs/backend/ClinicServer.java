package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the clinic's API server, which can't be had here: the endpoints ApiClient calls,
 * served in memory on 127.0.0.1, every answer computed from the requests and the state they left.
 * The doctor's side, the mail and SMS outbox, the clinic's settings and the bank's acceptance of
 * charges are control calls under /control/, which only tests and the host make.
 */
public class ClinicServer {
    static final String API = "/api/mobile/v1/";
    static final int CONSULTATION_PRICE = 2500;
    static final int CONSULTATION_SECONDS = 600;

    static class Account {
        String email, phone, password, firstName, lastName, dob, activationCode, authCode;
        int gender;
        boolean activated;
        final String id = UUID.randomUUID().toString();
    }

    static class Consultation {
        final int id;
        final Account patient;
        final boolean reservation, forDependent;
        int state, amount;
        long reservedUntil, endedOn;
        JSONObject doctor, preAssignedDoctor;
        String roomName, patientToken, notes, prescription;

        Consultation(int id, Account patient, boolean reservation, boolean forDependent) {
            this.id = id;
            this.patient = patient;
            this.reservation = reservation;
            this.forDependent = forDependent;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Consultation> consultations = new ArrayList<>();
    private final Map<String, JSONObject> outbox = new HashMap<>();
    private final Map<String, Integer> coupons = new HashMap<>();
    private final List<JSONObject> roster = new ArrayList<>();
    private int openFrom, openUntil, doctorsOnDuty, price;
    private String minVersion;
    private boolean acceptCharges;

    public ClinicServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                // as a web server does when its code fails: a plain page, no JSON
                send(exchange, 500, "Internal Server Error".getBytes(StandardCharsets.US_ASCII), "text/plain");
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Forgets every account, token and consultation and goes back to the default settings. */
    private void reset() {
        accounts.clear();
        tokens.clear();
        consultations.clear();
        outbox.clear();
        coupons.clear();
        coupons.put("BIENVENUE", 1000);
        roster.clear();
        roster.add(doctor("d1", "Martin", "Médecine générale", 1, "10001234567"));
        roster.add(doctor("d2", "Bernard", "Pédiatrie", 2, "10007654321"));
        openFrom = 8;
        openUntil = 20;
        doctorsOnDuty = 1;
        price = CONSULTATION_PRICE;
        minVersion = null;
        acceptCharges = false;
    }

    private static JSONObject doctor(String id, String name, String specialty, int gender, String rpps) {
        try {
            return new JSONObject().put("id", id).put("name", name).put("specialty", specialty)
                    .put("gender", gender).put("rpps", rpps);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static class Answer extends Exception {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        parseForm(body.toString("UTF-8"), params);
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/control/")) {
                send(exchange, 200, control(path.substring("/control/".length()), params));
            } else if (path.startsWith(API + "consultation/")) {
                String text = document(account(exchange), path.substring((API + "consultation/").length()), params);
                send(exchange, 200, pdf(text), "application/pdf");
            } else if (path.startsWith(API)) {
                send(exchange, 200, api(path.substring(API.length()).replace("/", ""), params, exchange));
            } else {
                throw new Answer(404, "Adresse inconnue");
            }
        } catch (Answer answer) {
            send(exchange, answer.status, error(answer.getMessage()));
        }
    }

    private JSONObject api(String endpoint, Map<String, String> p, HttpExchange exchange) throws Exception {
        switch (endpoint) {
            case "signup_1": {
                String email = required(p, "email"), phone = required(p, "phone");
                Account existing = accounts.get(email);
                if (existing != null && existing.password != null)
                    throw new Answer(409, "Un compte existe déjà pour cet e-mail.");
                Account account = new Account();
                account.email = email;
                account.phone = phone;
                account.activationCode = code();
                accounts.put(email, account);
                mail(email, "Votre code d'activation : " + account.activationCode, account.activationCode);
                return new JSONObject();
            }
            case "signup_2": {
                Account account = accounts.get(required(p, "email"));
                if (account == null || account.password != null || ! required(p, "password").equals(account.activationCode))
                    throw new Answer(400, "Code d'activation invalide.");
                account.activated = true;
                return new JSONObject();
            }
            case "signup_3": {
                Account account = accounts.get(required(p, "email"));
                if (account == null || ! account.activated || account.password != null)
                    throw new Answer(400, "Validez d'abord votre e-mail.");
                account.password = required(p, "password");
                account.firstName = required(p, "first_name");
                account.lastName = required(p, "last_name");
                account.dob = required(p, "dob");
                account.gender = Integer.parseInt(required(p, "gender"));
                return new JSONObject().put("token", newToken(account));
            }
            case "signin": {
                Account account = signedIn(p);
                account.authCode = code();
                mail(account.email, "Votre code de connexion : " + account.authCode, account.authCode);
                return new JSONObject();
            }
            case "auth_code": {
                Account account = signedIn(p);
                if (! required(p, "auth_code").equals(account.authCode))
                    throw new Answer(400, "Code de connexion invalide.");
                account.authCode = null;
                return new JSONObject().put("token", newToken(account));
            }
            case "reset_password": {
                Account account = accounts.get(required(p, "email"));
                if (account == null || account.password == null)
                    throw new Answer(404, "Aucun compte pour cet e-mail.");
                mail(account.email, "Choisissez un nouveau mot de passe : https://clinic.example/reset/" + UUID.randomUUID(), null);
                return new JSONObject().put("message", "Un e-mail vous a été envoyé à " + account.email + ".");
            }
            case "roadblock": {
                String version = p.get("version");
                boolean block = minVersion != null && (version == null || compareVersions(version, minVersion) < 0);
                JSONObject answer = new JSONObject().put("block", block);
                if (block)
                    answer.put("message", "Cette version n'est plus prise en charge. Installez la version " + minVersion + ".")
                            .put("url", "https://clinic.example/app/" + p.get("platform"));
                return answer;
            }
            case "home_eta": {
                String text;
                if (! isOpen())
                    text = String.format("Nos médecins vous reçoivent à partir de %02dh00.", openFrom);
                else if (doctorsOnDuty == 0)
                    text = "Aucun médecin disponible : réservez votre consultation.";
                else
                    text = "Un médecin disponible dans " + (waitingSeconds() / 60) + " min.";
                return new JSONObject().put("next_available_slot", text);
            }
            case "waiting_time": {
                Account account = account(exchange);
                JSONObject answer = new JSONObject().put("is_open", isOpen());
                if (! isOpen())
                    answer.put("service_closed_greeting", "Le service est fermé.")
                            .put("service_closed_subgreeting", String.format("Nos médecins vous reçoivent de %02dh00 à %02dh00.", openFrom, openUntil));
                answer.put("waiting_time", isOpen() && doctorsOnDuty > 0 ? waitingSeconds() : 0);
                for (Consultation c : consultations)
                    if (c.patient == account && (c.state == 1 || c.state == 4 || c.state == 7 || c.state == 11))
                        answer.put("ongoing_consultation", json(c));
                return answer;
            }
            case "create_consultation": {
                Account account = account(exchange);
                boolean reservation = Boolean.parseBoolean(required(p, "is_reservation"));
                Consultation c = new Consultation(consultations.size() + 1, account, reservation, ! "0".equals(required(p, "dependent_type")));
                c.amount = price;
                // A consultation now waits for any doctor; a reservation is booked with one.
                c.state = reservation ? 2 : 10;
                if (reservation)
                    c.preAssignedDoctor = roster.get(c.id % roster.size());
                consultations.add(c);
                return new JSONObject().put("consultation", json(c)).put("refundable", ! reservation);
            }
            case "add_coupon": {
                Consultation c = consultation(account(exchange), p);
                Integer discount = coupons.get(required(p, "coupon").toUpperCase());
                if (discount != null)
                    c.amount = Math.max(0, price - discount);
                return new JSONObject().put("consultation", json(c)).put("is_valid_coupon", discount != null);
            }
            case "create_charge": {
                Consultation c = consultation(account(exchange), p);
                if (! required(p, "source_id").startsWith("src_"))
                    throw new Answer(400, "Moyen de paiement invalide.");
                if (c.state != 10 && c.state != 2)
                    throw new Answer(409, "Cette consultation est déjà payée.");
                if (! acceptCharges)
                    throw new Answer(402, "Paiement refusé par votre banque.");
                if (c.reservation) {
                    c.state = 11;
                    c.reservedUntil = System.currentTimeMillis() / 1000 + 2 * 3600;
                } else {
                    c.state = 1;
                }
                return new JSONObject().put("consultation", json(c));
            }
            case "consultation_status":
                return new JSONObject().put("consultation", json(consultation(account(exchange), p)));
            case "cancel_doctor_request":
                consultation(account(exchange), p).state = 3;
                return new JSONObject();
            case "end_consultation": {
                Consultation c = consultation(account(exchange), p);
                if (c.state != 7)
                    throw new Answer(409, "Aucune consultation en cours.");
                c.state = 8;
                c.endedOn = System.currentTimeMillis() / 1000;
                return new JSONObject();
            }
            case "history": {
                Account account = account(exchange);
                JSONArray list = new JSONArray();
                for (Consultation c : consultations)
                    if (c.patient == account && c.state == 8)
                        list.put(json(c));
                return new JSONObject().put("consultations", list);
            }
            default:
                throw new Answer(404, "Adresse inconnue");
        }
    }

    private String document(Account account, String kind, Map<String, String> p) throws Answer {
        Consultation c = consultation(account, p);
        String text = "notes".equals(kind) ? c.notes : "prescription".equals(kind) ? c.prescription : null;
        if (text == null)
            throw new Answer(404, "Aucun document pour cette consultation.");
        return text;
    }

    private JSONObject control(String call, Map<String, String> p) throws Exception {
        switch (call) {
            case "reset":
                reset();
                return new JSONObject();
            case "settings":
                if (p.containsKey("open_from")) openFrom = Integer.parseInt(p.get("open_from"));
                if (p.containsKey("open_until")) openUntil = Integer.parseInt(p.get("open_until"));
                if (p.containsKey("doctors_on_duty")) doctorsOnDuty = Integer.parseInt(p.get("doctors_on_duty"));
                if (p.containsKey("price")) price = Integer.parseInt(p.get("price"));
                if (p.containsKey("min_version")) minVersion = p.get("min_version");
                if (p.containsKey("accept_charges")) acceptCharges = Boolean.parseBoolean(p.get("accept_charges"));
                return new JSONObject();
            case "outbox": {
                JSONObject mail = outbox.get(required(p, "email"));
                if (mail == null)
                    throw new Answer(404, "Aucun message");
                return mail;
            }
            case "consultation":
                return json(byId(p));
            case "accept": {
                Consultation c = byId(p);
                c.state = 7;
                c.doctor = c.preAssignedDoctor != null ? c.preAssignedDoctor : roster.get(0);
                c.roomName = "consultation-" + c.id;
                c.patientToken = UUID.randomUUID().toString();
                return json(c);
            }
            case "decline": {
                Consultation c = byId(p);
                c.state = p.containsKey("state") ? Integer.parseInt(p.get("state")) : 9;
                return json(c);
            }
            case "document": {
                Consultation c = byId(p);
                if ("notes".equals(required(p, "kind")))
                    c.notes = required(p, "text");
                else
                    c.prescription = required(p, "text");
                return json(c);
            }
            default:
                throw new Answer(404, "Adresse inconnue");
        }
    }

    private boolean isOpen() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= openFrom && hour < openUntil;
    }

    /** Every paid consultation still waiting, and the asker's, shared among the doctors on duty. */
    private int waitingSeconds() {
        int waiting = 0;
        for (Consultation c : consultations)
            if (c.state == 1)
                waiting++;
        return (waiting + 1) * CONSULTATION_SECONDS / doctorsOnDuty;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private Account signedIn(Map<String, String> p) throws Answer {
        Account account = accounts.get(required(p, "email"));
        if (account == null || account.password == null || ! account.password.equals(required(p, "password")))
            throw new Answer(401, "E-mail ou mot de passe incorrect.");
        return account;
    }

    private Account account(HttpExchange exchange) throws Answer {
        Account account = tokens.get(exchange.getRequestHeaders().getFirst("Token"));
        if (account == null)
            throw new Answer(401, "Session expirée, reconnectez-vous.");
        return account;
    }

    private Consultation consultation(Account account, Map<String, String> p) throws Answer {
        Consultation c = byId(p);
        if (c.patient != account)
            throw new Answer(403, "Cette consultation ne vous appartient pas.");
        return c;
    }

    private Consultation byId(Map<String, String> p) throws Answer {
        int id = Integer.parseInt(required(p, "consultation_id"));
        for (Consultation c : consultations)
            if (c.id == id)
                return c;
        throw new Answer(404, "Consultation inconnue.");
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    private void mail(String email, String text, String code) throws JSONException {
        outbox.put(email, new JSONObject().put("text", text).put("code", code));
    }

    private static String code() {
        return String.format("%06d", (int) (Math.random() * 1000000));
    }

    private static String required(Map<String, String> p, String key) throws Answer {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty())
            throw new Answer(400, "Veuillez remplir tous les champs.");
        return value.trim();
    }

    private static JSONObject json(Consultation c) throws JSONException {
        JSONObject patient = new JSONObject().put("id", c.patient.id).put("last_name", c.patient.lastName)
                .put("gender", c.patient.gender);
        return new JSONObject().put("id", Integer.toString(c.id)).put("state", c.state).put("amount", c.amount)
                .put("for_dependent", c.forDependent).put("reserved_until", c.reservedUntil)
                .put("ended_on", c.endedOn).put("room_name", c.roomName).put("patient_token", c.patientToken)
                .put("has_prescription", c.prescription != null).put("has_doctor_notes", c.notes != null)
                .put("patient", patient).put("doctor", c.doctor).put("pre_assigned_doctor", c.preAssignedDoctor);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null)
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A one-page PDF that shows the text, a line of the text a line of the page. */
    static byte[] pdf(String text) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL");
        for (String line : text.split("\n"))
            content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        content.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
