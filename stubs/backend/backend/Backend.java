/*
 * Stand-in for the company's SOAP web service (the .asmx services the app reaches through
 * RetrofitGenerator) and for the plain-URL calls the app makes: the app token
 * (SupportHandler.ashx / Suporte.ashx ?action=getAPPTokenAcesso), the Foursquare venues search
 * (/v2/venues/search) and the phone-call bridge (config url_api_ligacao, path /api/ligacao).
 * JDK com.sun.net.httpserver; state in memory; reference data from data.json beside this file.
 * Each reply is computed from the request, the state and that data.
 * At each login it makes the passenger's chat accounts at the XMPP server the app's settings name, as the company's server does.
 *
 * On its own, from the project folder:
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/backend/backend/Backend.java 8085
 * In tests: Backend b = new Backend(0).start(); b.port(); b.stop().
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Backend {

    /** One record (request, state or reference data): element name → value (text, number, M or List). */
    public static class M extends LinkedHashMap<String, Object> {
        M with(Object... kv) { for (int k = 0; k < kv.length; k += 2) put((String) kv[k], kv[k + 1]); return this; }
        public String s(String k) { return txt(get(k)); }
        public double d(String k) { return num(get(k)); }
        public int i(String k) { return (int) Math.round(num(get(k))); }
        @SuppressWarnings("unchecked") public List<M> l(String k) { return (List<M>) getOrDefault(k, new ArrayList<M>()); }
        public M o(String k) { return (M) get(k); }
        /** A copy without the given keys. */
        M but(String... drop) { M r = new M(); r.putAll(this); for (String k : drop) r.remove(k); return r; }
    }

    static M m(Object... kv) { return new M().with(kv); }

    private final int requestedPort;
    private HttpServer server;
    private final M data;
    // The app's settings: the chat server (xmpp_host, xmpp_port) where the passengers' accounts are made at login.
    private final Properties settings = settings();

    // State, public so tests can read what the service now holds.
    public final Map<String, M> users = new LinkedHashMap<>(), rides = new LinkedHashMap<>(), favorites = new LinkedHashMap<>(),
            cards = new LinkedHashMap<>(), repository = new LinkedHashMap<>();   // repository: places stored by setGPD
    public final List<M> accesses = new ArrayList<>(), surveyAnswers = new ArrayList<>(), calls = new ArrayList<>();
    public final Set<String> tokens = new LinkedHashSet<>();
    // The branch (cdFilial) this service serves, data.json's "filial"; its preferences answer only requests naming it.
    public String filial;
    private int seq = 1000;
    // The chat id last registered (registraJBCon); the vehicles' poll names no passenger and gets it back.
    private String jabberId = "";

    public Backend(int port) {
        requestedPort = port;
        data = loadData();
        filial = data.s("filial");
        for (M u : data.l("usuarios")) newUser().with("stConfirmado", true).putAll(u);
    }

    public static void main(String[] args) {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8085).start();
        System.out.println("backend stand-in on http://127.0.0.1:" + b.port() + "/");
    }

    public Backend start() {
        try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0); } catch (Exception e) { throw new RuntimeException(e); }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { if (server != null) server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    // ---------------------------------------------------------------- data and small helpers

    private static M loadData() {
        try (InputStream in = Backend.class.getResourceAsStream("data.json")) {
            String json = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of(System.getProperty("backend.data", "stubs/backend/backend/data.json")));
            return (M) conv(new Gson().fromJson(json, Object.class));
        } catch (Exception e) { throw new RuntimeException("data.json not found", e); }
    }

    /** settings.properties: on the class path in tests, else the project's file. */
    private static Properties settings() {
        Properties s = new Properties();
        try (InputStream in = Backend.class.getResourceAsStream("/settings.properties")) {
            s.load(new StringReader(in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : Files.readString(Path.of("src/main/resources/settings.properties"))));
        } catch (Exception e) { /* none: the defaults where they are read */ }
        return s;
    }

    @SuppressWarnings("unchecked")
    private static Object conv(Object v) {
        if (v instanceof Map) { M r = new M(); ((Map<String, Object>) v).forEach((k, x) -> r.put(k, conv(x))); return r; }
        if (v instanceof List) { List<Object> r = new ArrayList<>(); for (Object x : (List<Object>) v) r.add(conv(x)); return r; }
        return v;
    }

    /** Text of a value: integral numbers without ".0". */
    static String txt(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return Long.toString(((Double) v).longValue());
        return v == null ? "" : v.toString();
    }

    static double num(Object v) { try { return Double.parseDouble(txt(v).trim().replace(',', '.')); } catch (Exception e) { return 0; } }

    static boolean blank(String v) { return v.isEmpty() || v.equals("0") || v.equals("null"); }

    static String money(double v) { return String.format(Locale.ROOT, "%.2f", v).replace('.', ','); }

    static String dec(double v, int n) { return String.format(Locale.ROOT, "%." + n + "f", v); }

    static String now(String fmt) { return new SimpleDateFormat(fmt).format(new Date()); }

    static String norm(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT); }

    static double km(double la1, double lo1, double la2, double lo2) {
        double r = Math.toRadians(la2 - la1), g = Math.toRadians(lo2 - lo1);
        double a = Math.pow(Math.sin(r / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(g / 2), 2);
        return 12742 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double km(M a, M b) { return km(a.d("lat"), a.d("lng"), b.d("lat"), b.d("lng")); }

    static M pt(double la, double lo) { return m("lat", la, "lng", lo); }

    /** Road km and minutes between two points: straight line × route factor, at a fixed speed. */
    private double[] trip(M a, M b) {
        double dist = km(a, b) * data.d("fatorRota");
        return new double[]{dist, Math.max(1, Math.ceil(dist / data.d("velocidadeKmh") * 60))};
    }

    /** A route drawn as five points on the straight line ("lat,lng;..."). */
    static String polyline(M a, M b) {
        StringJoiner j = new StringJoiner(";");
        for (int k = 0; k <= 4; k++) j.add(dec(a.d("lat") + (b.d("lat") - a.d("lat")) * k / 4, 6) + "," + dec(a.d("lng") + (b.d("lng") - a.d("lng")) * k / 4, 6));
        return j.toString();
    }

    static double fare(M cat, double[] t) { return cat.d("vlBandeirada") + cat.d("vlKm") * t[0] + cat.d("vlMinuto") * t[1]; }

    /** Rows nrInicial..nrFinal (both included), or all when neither is given. */
    private static <T> List<T> page(List<T> all, M p) {
        if (blank(p.s("nrFinal")) && blank(p.s("nrInicial"))) return all;
        int from = Math.max(0, p.i("nrInicial")), to = Math.min(all.size(), p.i("nrFinal") + 1);
        return from >= to ? List.of() : all.subList(from, to);
    }

    static M status(String st, String msg) { return m("status", st, "msg", msg); }

    private String nextId() { return Integer.toString(++seq); }

    private M newUser() {
        M u = m("id", nextId(), "cdPerfil", "0", "stEmailReciboEletronico", "1", "nrTelefone", "", "cdPaisIdioma", "55", "cdTipoLoginOrigem", "1");
        users.put(u.s("id"), u);
        return u;
    }

    private M userByLogin(String login) {
        return users.values().stream().filter(u -> !login.isEmpty() && u.s("dsLogin").equalsIgnoreCase(login)).findFirst().orElse(null);
    }

    private M find(List<M> list, String key, String value) { return list.stream().filter(o -> o.s(key).equals(value)).findFirst().orElse(null); }

    private M client(M p) { return find(data.l("clientes"), "cdPessoaCliente", p.s("cdPessoaCliente")); }

    /** The corporate links (authorizations) of an e-mail, each with its client. */
    private List<M> authorizationsOf(String email) {
        List<M> out = new ArrayList<>();
        for (M c : data.l("clientes"))
            for (M a : c.l("autorizados"))
                if (a.s("dsEmail").equalsIgnoreCase(email))
                    out.add(m("cdPerfil", a.s("cdPerfil"), "cdPessoaAutorizado", a.s("cdPessoaAutorizado"), "cdPessoaCliente", c.s("cdPessoaCliente"),
                            "dsNomeCliente", c.s("dsNomeCliente"), "dsPerfil", a.s("dsPerfil"), "cdFilial", data.s("filial")));
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath(), reply, type = "application/json; charset=utf-8";
            M q = query(ex.getRequestURI().getRawQuery());
            int code = 200;
            synchronized (this) {
                if (path.endsWith("SupportHandler.ashx") || path.endsWith("Suporte.ashx")) {
                    type = "text/plain; charset=utf-8";
                    reply = appToken(q);
                } else if (path.endsWith("/v2/venues/search")) reply = venues(q);
                else if (path.endsWith("/api/ligacao")) reply = phoneCall(q);
                else {
                    type = "text/xml; charset=utf-8";
                    M p = new M();
                    String op = parseSoap(ex.getRequestBody().readAllBytes(), p);
                    Object result = op == null ? null : dispatch(op, p);
                    if (result == null) {
                        code = 500;
                        reply = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc("Operação desconhecida: " + op) + "</faultstring></soap:Fault>");
                    } else {
                        StringBuilder b = new StringBuilder("<" + op + "Response xmlns=\"http://tempuri.org/\">");
                        xml(b, op + "Result", result);
                        reply = envelope(b.append("</").append(op).append("Response>").toString());
                    }
                }
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static M query(String raw) {
        M q = new M();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The operation element inside soap:Body: its name, and each child element as key → text into p. */
    private static String parseSoap(byte[] body, M p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element b = child(f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement(), "Body"), op = b == null ? null : child(b, null);
        if (op == null) return null;
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
        return op.getLocalName();
    }

    private static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) return (Element) n;
        return null;
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + inner + "</soap:Body></soap:Envelope>";
    }

    /** A map gives one element per entry (nulls left out), a list one <item> per element, anything else its text. */
    @SuppressWarnings("unchecked")
    static void xml(StringBuilder b, String name, Object v) {
        b.append('<').append(name).append('>');
        if (v instanceof Map) ((Map<String, Object>) v).forEach((k, x) -> { if (x != null) xml(b, k, x); });
        else if (v instanceof List) for (Object x : (List<Object>) v) xml(b, "item", x);
        else b.append(esc(txt(v)));
        b.append("</").append(name).append('>');
    }

    /** XML text the app parses itself (getGPDResult, getGeocodeResult), root <data>. */
    static String dataXml(Object v) { StringBuilder b = new StringBuilder(); xml(b, "data", v); return b.toString(); }

    // ---------------------------------------------------------------- plain-URL calls

    private String appToken(M q) {
        if (!q.s("action").equals("getAPPTokenAcesso")) return "";
        String t = data.s("appTokenPrefix") + q.s("cdPessoa") + "-" + nextId();
        tokens.add(t);
        return t;
    }

    /**
     * Every request gets meta code 200 and up to twenty nearest places here, whatever its
     * credentials or query term. Foursquare's v2 venues search reports an error in meta when
     * client credentials are missing, and filters venues by the query parameter, which this stub
     * ignores.
     */
    private String venues(M q) {
        String[] ll = (q.s("ll") + ",0").split(",");
        M at = pt(num(ll[0]), num(ll[1]));
        List<M> v = places().stream().sorted(Comparator.comparingDouble(pl -> km(at, pl))).limit(q.containsKey("limit") ? q.i("limit") : 20)
                .map(pl -> m("id", pl.s("id"), "name", pl.s("dsNome"), "location", m("address", street(pl), "lat", pl.d("lat"), "lng", pl.d("lng")))).toList();
        return new Gson().toJson(m("meta", m("code", 200), "response", m("venues", v)));
    }

    private String phoneCall(M q) {
        String code = !data.s("tokenApiLigacao").equals(q.s("token")) ? "401" : blank(q.s("origem")) || blank(q.s("destino")) ? "400" : "200";
        calls.add(q.but().with("code", code));
        return new Gson().toJson(m("code", code, "error_description", code.equals("401") ? "Token de integração inválido"
                : code.equals("400") ? "Telefone do passageiro ou do motorista não informado" : null));
    }

    // ---------------------------------------------------------------- places, geocoding, routes

    /** Reference places plus those stored by setGPD. */
    private List<M> places() { List<M> all = new ArrayList<>(data.l("lugares")); all.addAll(repository.values()); return all; }

    static String street(M pl) { return pl.s("dsEndereco") + (pl.s("dsNumero").isEmpty() ? "" : ", " + pl.s("dsNumero")); }

    static M details(M pl) {
        return pl.but("id", "lat", "lng").with("status", "1", "cdReferencia", pl.s("id"), "nrLatitude", dec(pl.d("lat"), 6), "nrLongitude", dec(pl.d("lng"), 6));
    }

    private Object gpd(M p) {
        String opt = p.s("opt").toLowerCase(Locale.ROOT), term = norm(p.s("dsTermo"));
        if (opt.equals("getplaces")) {
            M at = pt(p.d("nrLatitude"), p.d("nrLongitude"));
            List<M> found = places().stream().filter(pl -> !term.isBlank() && norm(pl.s("dsNome") + " " + street(pl) + " " + pl.s("dsBairro")).contains(term))
                    .sorted(Comparator.comparingDouble(pl -> at.d("lat") == 0 ? 0 : km(at, pl)))
                    .map(pl -> m("dsPlace", pl.s("dsNome") + " - " + street(pl) + " - " + pl.s("dsCidade"), "cdReferencia", pl.s("id"))).toList();
            return found.isEmpty() ? "<data></data>" : dataXml(m("listPlaces", found));
        }
        if (opt.equals("getdetails")) {
            M pl = p.s("cdReferencia").isEmpty() ? null : find(places(), "id", p.s("cdReferencia"));
            return pl == null ? "" : dataXml(details(pl));
        }
        if (!opt.contains("rot") && !opt.contains("route")) return "";
        // a route: keys as the ride request (nrLatitudeOrigem...) or as the estimates (nrLatOrigem...)
        M a = pt(num(first(p, "nrLatitudeOrigem", "nrLatOrigem")), num(first(p, "nrLongitudeOrigem", "nrLngOrigem")));
        M b = pt(num(first(p, "nrLatitudeDestino", "nrLatDestino")), num(first(p, "nrLongitudeDestino", "nrLngDestino")));
        if (a.d("lat") == 0 || b.d("lat") == 0) return dataXml(m("status", "0"));
        double[] t = trip(a, b);
        return dataXml(m("status", "1", "dsLatLng", polyline(a, b), "nrDuracao", txt(t[1]), "nrDistancia", dec(t[0], 2)));
    }

    private static String first(M p, String... keys) {
        for (String k : keys) if (!blank(p.s(k))) return p.s(k);
        return "";
    }

    /** Reverse geocoding by the nearest known place: status 1 found, 0 nothing near, 2 outside the served area. */
    private String geocode(M p) {
        M at = pt(p.d("nrLatitude"), p.d("nrLongitude")), area = data.o("areaAtendimento");
        M none = m("nrLatitude", p.s("nrLatitude"), "nrLongitude", p.s("nrLongitude"));
        if (at.d("lat") < area.d("latMin") || at.d("lat") > area.d("latMax") || at.d("lng") < area.d("lngMin") || at.d("lng") > area.d("lngMax"))
            return dataXml(none.with("status", at.d("lat") == 0 ? "0" : "2"));
        M pl = places().stream().min(Comparator.comparingDouble(x -> km(at, x))).orElseThrow();
        if (km(at, pl) > data.d("raioGeocodeKm")) return dataXml(none.with("status", "0"));
        // the asked coordinates go back unchanged, so the map does not jump
        return dataXml(details(pl).with("nrNumero", pl.s("dsNumero"), "nrLatitude", p.s("nrLatitude"), "nrLongitude", p.s("nrLongitude")));
    }

    // ---------------------------------------------------------------- rides

    private void setStatus(M r, int cd) {
        List<?> v = (List<?>) data.o("statusCorrida").get(Integer.toString(cd));
        r.with("cdStatus", cd, "dsStatus", txt(v.get(0)), "dsStatusClasse", txt(v.get(1)), "t" + cd, System.currentTimeMillis());
        // each change is a step of the ride's history (the details' "historico")
        List<M> h = r.l("historico");
        r.put("historico", h);
        h.add(m("cdCorridaAtividade", h.size() + 1, "dtOperacao", now("dd/MM/yyyy HH:mm"), "dsStatus", txt(v.get(0)), "dsObs", ""));
    }

    static boolean active(M r) { return List.of(1, 19, 2, 3, 4).contains(r.i("cdStatus")); }

    static M origin(M r) { return pt(r.d("nrLatitudeOrigem"), r.d("nrLongitudeOrigem")); }

    static M dest(M r) { return pt(r.d("nrLatitudeDestino"), r.d("nrLongitudeDestino")); }

    private M driver(M r) { return find(data.l("motoristas"), "cdPessoaMotorista", r.s("cdPessoaMotorista")); }

    /** Where the ride's driver is now: driving to the pickup (19, 2), at it (3), or riding to the destination (4). */
    private M driverPos(M r, M dr) {
        int s = r.i("cdStatus");
        if (s == 3 || s == 5) return s == 5 && dest(r).d("lat") != 0 ? dest(r) : origin(r);
        M from = s == 4 ? origin(r) : dr, to = s == 4 && dest(r).d("lat") != 0 ? dest(r) : origin(r);
        double f = Math.min(1, (System.currentTimeMillis() - r.d(s == 4 ? "t4" : "t19")) / 60000.0 / trip(from, to)[1]);
        return pt(from.d("lat") + (to.d("lat") - from.d("lat")) * f, from.d("lng") + (to.d("lng") - from.d("lng")) * f);
    }

    private List<M> freeDrivers(String vehicleType) {
        Set<String> busy = new HashSet<>();
        for (M r : rides.values()) if (active(r)) busy.add(r.s("cdPessoaMotorista"));
        return data.l("motoristas").stream().filter(x -> !busy.contains(x.s("cdPessoaMotorista")) && (blank(vehicleType) || x.s("cdTipoVeiculo").equals(vehicleType))).toList();
    }

    static String originText(M r) {
        return r.s("dsLogradouroOrigem") + (r.s("dsNumeroOrigem").isEmpty() ? "" : ", " + r.s("dsNumeroOrigem")) + (r.s("dsBairroOrigem").isEmpty() ? "" : " - " + r.s("dsBairroOrigem"));
    }

    /** A row of the ride lists (RidesModel, and AttestModel for the corporate lists). */
    private M row(M r) {
        int s = r.i("cdStatus");
        M o = m("cdCorrida", r.s("cdCorrida"), "stSituacao", s == 5 ? "F" : s == 0 ? "C" : r.s("stAgendamento").equals("1") ? "G" : "A",
                "dtCorrida", r.s("dtCorrida"), "dsNomePassageiro", r.s("dsNomePassageiro"), "dsLogradouroOrigem", originText(r),
                "dsLogradouroDestino", r.s("dsLogradouroDestino").isEmpty() ? null : r.s("dsLogradouroDestino"), "cdStatus", s, "dsStatus", r.s("dsStatus"),
                "dsStatusClasse", r.s("dsStatusClasse"), "nrVaga", -1, "vlCorrida", r.s(r.containsKey("vlCorrida") ? "vlCorrida" : "vlEstimado"));
        for (int k = 1; k <= 5; k++) o.put("dsClassificador" + k, r.s("dsClassificador" + k));
        return o;
    }

    private List<M> rows(List<M> rs, M p) { return page(rs.stream().map(this::row).toList(), p); }

    private M inProgress(M r) {
        M dr = driver(r);
        int s = r.i("cdStatus");
        long now = System.currentTimeMillis();
        // seconds the passenger has been waiting for a car (the screen runs a timer from it while the status is 1)
        M o = m("cdCorrida", r.s("cdCorrida"), "cdStatus", s, "dsStatus", r.s("dsStatus"), "stEmAndamento", active(r) ? 1 : 0, "cdTipoCorridaInfoPrevisao", "M",
                "nrPrevisaoCooperado", 0, "nrTempoPosPrevisao", 0, "nrTempoAguardandoVeiculo", s == 1 ? txt((now - (long) r.d("t1")) / 1000) : "0",
                "nrLatitudeOrigem", r.s("nrLatitudeOrigem"), "nrLongitudeOrigem", r.s("nrLongitudeOrigem"),
                "nrLatitudeDestino", txt(r.d("nrLatitudeDestino")), "nrLongitudeDestino", txt(r.d("nrLongitudeDestino")),
                "dsMsgConfirmaCancelamento", s == 3 ? "O táxi já está no local. Deseja mesmo cancelar a corrida?" : "Deseja cancelar a corrida?");
        if (dr == null) return o;
        o.putAll(dr.but("lat", "lng", "dsMotoPrefixo"));
        // minutes forecast at acceptance and minutes gone since then
        return o.with("nrPrevisaoCooperado", r.i("nrPrevisao"), "nrTempoPosPrevisao", (int) ((now - r.d("t19")) / 60000));
    }

    private M rideDetail(M r) {
        M dr = driver(r), emp = data.o("empresa"), cl = client(r);
        int s = r.i("cdStatus");
        boolean d = dr != null;
        M e = m("cdCorrida", r.s("cdCorrida"), "nrCodCorrida", r.s("cdCorrida"), "dsDataAtual", now("dd/MM/yyyy HH:mm"),
                "dsEstabelecimentoNome", (cl != null ? cl : emp).s(cl != null ? "dsNomeCliente" : "dsNome"), "nrEstabelecimentoCNPJ", emp.s("nrCNPJ"),
                "nrTelefone", r.s("nrTelefone"), "dsNomePassageiro", r.s("dsNomePassageiro"), "dsEnderecoOrigem", originText(r),
                "dsReferenciaOrigem", r.s("dsReferenciaOrigem"), "dsEnderecoDestino", r.s("dsLogradouroDestino").isEmpty() ? "Não informado" : r.s("dsLogradouroDestino"),
                "dsData", r.s("dtCorrida"), "dsMotoEmpresa", d ? emp.s("dsMotoEmpresa") : "N/D", "dsMotoPrefixo", d ? dr.s("dsMotoPrefixo") : "",
                "dsMotoNome", d ? dr.s("dsMotoristaNome") : "", "dsMotoTelefone", d ? dr.s("nrTelefone") : "",
                "dsMotoVeiculoModelo", d ? dr.s("dsVeiculoMarca") + " " + dr.s("dsVeiculoModelo") : "", "dsMotoVeiculoPlaca", d ? dr.s("dsVeiculoPlaca") : "",
                "dsURLFotoMoto", d ? dr.s("dsMotoristaFotoURL") : "", "dsFormaPagamento", r.s("dsFormaPagamento"), "vlCorrida", row(r).s("vlCorrida"),
                "cdStatus", s, "dsStatus", r.s("dsStatus"), "stAvaliaCorrida", s == 5 && !r.containsKey("avaliada") ? "1" : "0",
                "stPermiteReavaliacao", "0", "stCancela", active(r) && s != 4 ? "1" : "0", "historico", r.l("historico"));
        // classifier values, their captions (L) and extra values (E, none here)
        for (int k = 1; k <= 5; k++) e.with("dsClassificador" + k, r.s("dsClassificador" + k), "dsClassificador" + k + "L", "", "dsClassificador" + k + "E", "");
        if (cl != null) for (M c : cl.l("campos")) e.put(c.s("dsTipoCampo") + "L", c.s("dsCampo"));
        for (String x : new String[]{"", "M", "V"})
            for (String f : new String[]{"nrAvaliacao", "dsTipoAvaliacaoNivel", "dsAvaliacaoResposta", "dsAvaliacao", "dsPergunta"})
                if (r.containsKey(f + x)) e.put(f + x, r.s(f + x));
        return e;
    }

    /** The rides a list shows, newest first: the user's own, or for a manager (profile 2) the whole client's. */
    private List<M> ridesOf(M p, Predicate<M> f) {
        boolean manager = p.s("cdPerfil").equals("2") && client(p) != null;
        List<M> out = new ArrayList<>();
        for (M r : rides.values())
            if ((manager ? r.s("cdPessoaCliente").equals(p.s("cdPessoaCliente")) : r.s("cdPessoaUsuario").equals(p.s("cdPessoaUsuario"))) && f.test(r)) out.add(0, r);
        return out;
    }

    /** The ride asked for, when the asker is its passenger, its driver or a person of its client. */
    private M ownRide(M p) {
        M r = rides.get(p.s("cdCorrida"));
        String who = p.s("cdPessoaUsuario");
        return r != null && (r.s("cdPessoaUsuario").equals(who) || r.s("cdPessoaMotorista").equals(who)
                || !blank(p.s("cdPessoaCliente")) && r.s("cdPessoaCliente").equals(p.s("cdPessoaCliente"))) ? r : null;
    }

    private M category(M p) {
        M c = find(data.l("categorias"), "CdAtendimentoCategoria", txt(p.i("cdAtendimentoCategoria")));
        return c != null ? c : data.l("categorias").get(0);
    }

    private Object requestRide(M p) {
        M u = users.get(p.s("cdPessoaUsuario")), pay = find(data.l("pagamentos"), "cdFormaPagamento", txt(p.i("cdFormaPagamento"))), cat = category(p);
        if (u == null) return status("0", "Usuário não encontrado. Faça login novamente.");
        if (origin(p).d("lat") == 0) return status("0", "Informe o endereço de origem.");
        if (pay == null) return status("0", "Forma de pagamento inválida.");
        boolean hasDest = dest(p).d("lat") != 0, scheduled = p.s("stAgendamento").equals("1");
        if (cat.i("StObrigaDestino") == 1 && !hasDest) return status("0", "Esta categoria exige o destino.");
        if (pay.i("cdFormaPagamento") == 9 && cards.values().stream().noneMatch(c -> c.s("cdPessoaUsuario").equals(u.s("id")) && c.i("cdStatus") == 24))
            return status("0", "Cadastre e confirme um cartão de crédito para pagar pelo aplicativo.");
        if (!scheduled && !p.s("stVerificadoDuplicidade").equals("1"))
            for (M o : rides.values())
                if (o.s("cdPessoaUsuario").equals(u.s("id")) && active(o) && !o.s("stAgendamento").equals("1"))
                    return status("2", o.s("dsStatus") + "|" + originText(o) + "|" + o.s("dsLogradouroDestino") + "|" + o.s("dtCorrida")).with("id", o.s("cdCorrida"));
        String id = nextId();
        M r = p.but().with("cdCorrida", id, "dtCorrida", scheduled ? p.s("dtAgenda") + " " + p.s("hrAgenda") : now("dd/MM/yyyy HH:mm"),
                "dtCriacao", now("dd/MM/yyyy"), "dsFormaPagamento", pay.s("dsFormaPagamento"), "corporativo", pay.get("corporativo"), "chat", new ArrayList<M>());
        if (r.s("dsNomePassageiro").isEmpty()) r.put("dsNomePassageiro", u.s("dsNome"));
        if (r.s("vlEstimado").isEmpty() && hasDest) r.put("vlEstimado", money(fare(cat, trip(origin(p), dest(p)))));
        // authorization forms come as XML fragments: <dsClassificador1>Comercial</dsClassificador1>...
        for (String k : p.keySet())
            if (k.startsWith("autorizacao")) {
                Matcher mt = Pattern.compile("<(dsClassificador\\d+)>([^<]+)</").matcher(p.s(k));
                while (mt.find()) r.put(mt.group(1), mt.group(2));
            }
        rides.put(id, r);
        if (p.s("stFavorito").equals("1") && !p.s("dsFavoritoApelido").isEmpty())
            favorite(p.but("cdPessoaCorridaFavorito").with("dsApelido", p.s("dsFavoritoApelido")));
        M cl = client(r);
        if (cl != null && Boolean.TRUE.equals(cl.get("preAutorizacao")) && Boolean.TRUE.equals(pay.get("corporativo"))) {
            setStatus(r, 32);
            r.put("stPreAutorizacao", "P");
            return status("32", "Sua corrida foi enviada para a pré-autorização do gestor.").with("id", id);
        }
        setStatus(r, 1);
        return status("1", scheduled ? "Agendamento registrado para " + r.s("dtCorrida") + "." : "Corrida solicitada com sucesso.").with("id", id);
    }

    /** The passenger cancels (opt "cancela"); the driver's side moves the ride on (aceita, acaminho, chegou, embarca, finaliza). */
    private Object changeStatus(M p) {
        M r = ownRide(p), opts = data.o("opcoesStatus");
        if (r == null) return status("0", "Corrida não encontrada.");
        int to = opts.containsKey(p.s("opt")) ? opts.i(p.s("opt")) : -1, from = r.i("cdStatus");
        if (to == -1) return status("0", "Operação inválida.");
        if (to == 0) {
            if (!active(r) && from != 32 || from == 4) return status("0", "Esta corrida não pode mais ser cancelada.");
            setStatus(r, 0);
            r.with("cdTipoCorridaCancelamento", p.s("cdTipoCorridaCancelamento"), "dsMotivo", p.s("dsMotivo"));
            return status("1", "Corrida cancelada.");
        }
        if (!active(r)) return status("0", "A corrida não está em andamento.");
        if ((from == 1) != (to == 19)) return status("0", from == 1 ? "A corrida ainda não foi aceita." : "A corrida já foi aceita.");
        if (to == 19) {
            M dr = !blank(p.s("cdPessoaMotorista")) ? find(data.l("motoristas"), "cdPessoaMotorista", p.s("cdPessoaMotorista"))
                    : freeDrivers(blank(r.s("cdTipoVeiculo")) ? "1" : r.s("cdTipoVeiculo")).stream().min(Comparator.comparingDouble(x -> km(x, origin(r)))).orElse(null);
            if (dr == null) return status("0", "Nenhum motorista disponível.");
            r.with("cdPessoaMotorista", dr.s("cdPessoaMotorista"), "nrPrevisao", (int) trip(dr, origin(r))[1]);
        }
        if (to == 5) {
            M cat = category(r);
            r.put("vlCorrida", money(dest(r).d("lat") == 0 ? cat.d("vlBandeirada") : fare(cat, trip(origin(r), dest(r)))));
        }
        setStatus(r, to);
        return status("1", r.s("dsStatus"));
    }

    /** Vehicles inside the polygon's corners ("lat,lng;lat,lng"), or the position of a ride's driver (cdCorrida). */
    private Object vehicles(M p) {
        List<M> items = new ArrayList<>();
        StringJoiner msg = new StringJoiner("|");
        M r = rides.get(p.s("cdCorrida"));
        if (r != null) {
            M dr = driver(r);
            if (dr != null && active(r)) items.add(vehicle(dr, driverPos(r, dr)));
        } else {
            String[] c = (p.s("dsPoligono") + ";;").split("[;,]");
            double la = p.d("nrLatitude"), lo = p.d("nrLongitude"), w = 0.05;
            double la1 = c.length >= 4 ? Math.min(num(c[0]), num(c[2])) : la - w, la2 = c.length >= 4 ? Math.max(num(c[0]), num(c[2])) : la + w;
            double lo1 = c.length >= 4 ? Math.min(num(c[1]), num(c[3])) : lo - w, lo2 = c.length >= 4 ? Math.max(num(c[1]), num(c[3])) : lo + w;
            for (M dr : freeDrivers(p.s("cdTipoVeiculo")))
                if (dr.d("lat") >= la1 && dr.d("lat") <= la2 && dr.d("lng") >= lo1 && dr.d("lng") <= lo2) items.add(vehicle(dr, dr));
        }
        for (M v : items) msg.add(v.s("cf") + ";" + v.s("cp") + ";" + v.s("lat") + ";" + v.s("lng"));
        return m("dsJabberID", blank(p.s("dsJabberID")) ? jabberId : p.s("dsJabberID"), "Mensagens", List.of(), "Veiculos", items, "status", items.isEmpty() ? "2" : "1", "msg", msg.toString());
    }

    static M vehicle(M dr, M at) {
        return m("cf", dr.s("cdFilialMotorista"), "cp", dr.s("cdPessoaMotorista"), "lat", dec(at.d("lat"), 6), "lng", dec(at.d("lng"), 6),
                "cs", "0", "fx", "0", "tv", dr.s("cdTipoVeiculo"), "statusType", "");
    }

    // ---------------------------------------------------------------- favourites, cards, account

    private Object favorite(M p) {
        String uid = p.s("cdPessoaUsuario"), id = p.s("cdPessoaCorridaFavorito"), nick = p.s("dsApelido").trim();
        if (!users.containsKey(uid)) return status("0", "Usuário não encontrado.");
        if (nick.isEmpty()) return status("0", "Informe um apelido para o favorito.");
        if (p.s("dsLogradouroOrigem").isBlank() || origin(p).d("lat") == 0) return status("0", "Informe o endereço do favorito.");
        M old = favorites.get(id);
        if (!id.isEmpty() && (old == null || !old.s("cdPessoaUsuario").equals(uid))) return status("0", "Favorito não encontrado.");
        if (favorites.values().stream().anyMatch(f -> f.s("cdPessoaUsuario").equals(uid) && !f.s("cdPessoaCorridaFavorito").equals(id) && f.s("dsApelido").equalsIgnoreCase(nick)))
            return status("0", "Já existe um favorito com este apelido.");
        String key = id.isEmpty() ? nextId() : id;
        M f = m("cdPessoaCorridaFavorito", key, "cdPessoaUsuario", uid, "dsApelido", nick);
        for (String k : new String[]{"dsLogradouroOrigem", "dsNumeroOrigem", "dsReferenciaOrigem", "nrCepOrigem", "nrLatitudeOrigem", "nrLongitudeOrigem"}) f.put(k, p.s(k));
        favorites.put(key, f);
        return status("1", "Favorito salvo.").with("id", key);
    }

    private Object saveCard(M p) {
        if (!tokens.contains(p.s("dsTokenAcesso"))) return status("2", "Token de acesso inválido.");
        String nr = p.s("nrCartao").replaceAll("\\D", "");
        int mo = p.i("nrValidadeMes"), yr = p.i("nrValidadeAno") % 100 + 2000;
        Calendar c = Calendar.getInstance();
        if (nr.length() < 13 || nr.length() > 19) return status("0", "Número do cartão inválido.");
        if (mo < 1 || mo > 12 || yr * 12 + mo < c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) + 1) return status("0", "Validade do cartão inválida.");
        if (p.s("dsHashCartao").isBlank()) return status("0", "Cartão recusado pela operadora.");
        String id = nextId();
        // the confirmation charge the holder reads on the statement: R$ 1,<last two digits of the number>
        cards.put(id, m("cdPessoaCartaoCredito", Integer.parseInt(id), "cdPessoaUsuario", p.s("cdPessoaUsuario"), "dsNomeTitulo", p.s("dsNomeTitulo"),
                "nrCartaoTruncado", "**** **** **** " + nr.substring(nr.length() - 4), "nrValidadeMes", txt(mo), "nrValidadeAno", txt(yr),
                "dsTipoCartaoBandeira", p.s("dsTipoCartaoBandeira"), "cdStatus", 27, "dsMensagemErro", "", "vlConfirmacao", "1," + nr.substring(nr.length() - 2)));
        return status("27", "Confirme o valor cobrado no seu cartão.").with("id", id);
    }

    private M ownCard(M p) {
        M c = cards.get(txt(p.i("cdPessoaCartaoCredito")));
        return c != null && c.s("cdPessoaUsuario").equals(p.s("cdPessoaUsuario")) && tokens.contains(p.s("dsTokenAcesso")) ? c : null;
    }

    private Object password(M u, M p, String field) {
        if (u == null) return status("0", "Usuário não encontrado.");
        String n1 = p.s("dsSenhaNova1");
        if (!u.s(u.containsKey(field) ? field : "dsSenha").equals(p.s("dsSenhaAntiga"))) return status("0", "Senha atual incorreta.");
        if (n1.length() < 6) return status("0", "A nova senha deve ter ao menos 6 caracteres.");
        if (!n1.equals(p.s("dsSenhaNova2"))) return status("0", "As senhas não conferem.");
        u.put(field, n1);
        return status("1", "Senha alterada com sucesso.");
    }

    private Object login(M p) {
        M u = userByLogin(p.s("dsLogin"));
        if (!p.s("cdTipoLoginOrigem").isEmpty() && !p.s("cdTipoLoginOrigem").equals("1")) {   // Google / Facebook: the provider has checked the person
            if (u == null) u = blank(p.s("providerUserId")) ? null : find(new ArrayList<>(users.values()), "providerUserId", p.s("providerUserId"));
            if (u == null) return status("0", "Usuário não cadastrado.");
        } else if (u == null) return status("0", "Usuário não encontrado.");
        else if (!u.s("dsSenha").equals(p.s("dsSenha"))) return status("0", "Senha incorreta.");
        if (!Boolean.TRUE.equals(u.get("stConfirmado"))) return status("2", "Confirme o seu e-mail para entrar.").with("id", u.s("id"));
        chatAccounts(u.s("id"));
        return status("1", "Login efetuado com sucesso.").with("id", u.s("id"), "aux", "p" + u.s("id"));
    }

    /**
     * The passenger's chat accounts, as the company's server makes them: p<id> at portal.example (after a form login) and at
     * chat.example (at start-up), the user id as password, by in-band registration (XEP-0077). One that exists stays (a conflict);
     * a chat server that does not answer leaves the login as it is.
     */
    private void chatAccounts(String id) {
        for (String domain : List.of("portal.example", "chat.example"))
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(settings.getProperty("xmpp_host", "127.0.0.1"), Integer.parseInt(settings.getProperty("xmpp_port", "5222"))), 2000);
                s.setSoTimeout(5000);
                s.getOutputStream().write(("<?xml version='1.0'?><stream:stream to='" + domain + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
                        + "<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>p" + id + "</username><password>" + id + "</password></query></iq>")
                        .getBytes(StandardCharsets.UTF_8));
                // waits for the reply to 'reg' (a result, or a conflict), then ends the stream
                StringBuilder got = new StringBuilder();
                byte[] buf = new byte[4096];
                for (int n; !got.toString().matches("(?s).*id=['\"]reg['\"].*") && (n = s.getInputStream().read(buf)) > 0; )
                    got.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                s.getOutputStream().write("</stream:stream>".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) { /* no chat server here */ }
    }

    private Object register(M p) {
        String login = p.s("dsLogin").trim(), origin = txt(Math.max(1, p.i("cdTipoLoginOrigem")));
        if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return status("0", "Informe um e-mail válido.");
        if (p.s("dsNome").isBlank()) return status("0", "Informe o seu nome.");
        if (userByLogin(login) != null) return status("0", "Este e-mail já está cadastrado.");
        if (origin.equals("1") && p.s("dsSenha").length() < 6) return status("0", "A senha deve ter ao menos 6 caracteres.");
        M u = newUser().with("dsLogin", login, "dsSenha", p.s("dsSenha"), "dsNome", p.s("dsNome").trim(), "nrTelefone", p.s("nrTelefone"),
                "cdPaisIdioma", blank(p.s("cdPaisIdioma")) ? "55" : p.s("cdPaisIdioma"), "providerUserId", p.s("providerUserId"), "cdTipoLoginOrigem", origin, "nrCPF", p.s("nrCPF"),
                "imDocumento", p.s("imData"), "stConfirmado", !origin.equals("1") || !Boolean.TRUE.equals(data.get("confirmacaoEmail")));
        return status("1", "Cadastro realizado com sucesso.").with("id", u.s("id"));
    }

    private List<M> ratingItems(M r) {
        M dr = driver(r);
        List<?> levels = data.l("niveisAvaliacao");
        List<M> out = new ArrayList<>();
        // rows by type (C ride, M driver, V vehicle) and level 1..5; levels 1-3 offer the negative notes, 4-5 the positive
        for (M t : data.l("avaliacao")) {
            List<?> notes = (List<?>) t.get("itens");
            for (int lv = 1; lv <= levels.size(); lv++)
                for (Object n : lv <= 3 ? notes.subList(0, notes.size() / 2) : notes.subList(notes.size() / 2, notes.size()))
                    out.add(m("tpAvaliacao", t.s("tpAvaliacao"), "cdTipoAvaliacaoNivel", lv, "dsTipoAvaliacaoNivel", txt(levels.get(lv - 1)), "dsPergunta", t.s("dsPergunta"),
                            "stComentarioAvaliacao", "1", "dsMotoristaFotoURL", dr == null ? "" : dr.s("dsMotoristaFotoURL"),
                            "cdTipoAvaliacaoItem", (int) num(((List<?>) n).get(0)), "dsTipoAvaliacaoItem", txt(((List<?>) n).get(1))));
        }
        return out;
    }

    private Object rate(M r, M p) {
        if (r == null) return status("0", "Corrida não encontrada.");
        if (r.i("cdStatus") != 5) return status("0", "Só é possível avaliar corridas finalizadas.");
        if (r.containsKey("avaliada")) return status("0", "Esta corrida já foi avaliada.");
        List<?> levels = data.l("niveisAvaliacao");
        Map<String, String> names = new HashMap<>();
        for (M t : data.l("avaliacao")) for (Object n : (List<?>) t.get("itens")) names.put(txt(((List<?>) n).get(0)), txt(((List<?>) n).get(1)));
        String[] types = {"", "M", "V"};
        for (int k = 0; k < 3; k++) {
            String x = types[k];
            int lv = p.i("cdTipoAvaliacaoNivel" + x);
            if (lv < 1 || lv > levels.size()) continue;
            StringJoiner notes = new StringJoiner(", ");
            for (String id : p.s("dsAvaliacaoItem" + x).split(",")) if (!id.isBlank()) notes.add(names.getOrDefault(id.trim(), id));
            r.with("avaliada", true, "nrAvaliacao" + x, txt(lv), "dsTipoAvaliacaoNivel" + x, txt(levels.get(lv - 1)), "dsAvaliacaoResposta" + x, notes.toString(),
                    "dsAvaliacao" + x, p.s("dsAvaliacao" + x), "dsPergunta" + x, data.l("avaliacao").get(k).s("dsPergunta"));
        }
        return r.containsKey("avaliada") ? status("1", "Avaliação registrada. Obrigado!") : status("0", "Escolha uma nota.");
    }

    static Date date(String s) { try { return new SimpleDateFormat("dd/MM/yyyy").parse(s.trim()); } catch (Exception e) { return null; } }

    // ---------------------------------------------------------------- dispatch

    /** The reply of one operation: a status map, an object map, a list or XML text; null for an unknown operation. */
    private Object dispatch(String op, M p) {
        String uid = p.s("cdPessoaUsuario");
        M user = users.get(uid), cl = client(p);
        switch (op) {
            // -- login, account, push
            case "login": return login(p);
            case "loginAnonimo": {
                M u = users.values().stream().filter(x -> !blank(p.s("cdUI")) && x.s("cdUI").equals(p.s("cdUI")) && x.s("dsLogin").isEmpty()).findFirst()
                        .orElseGet(() -> newUser().with("cdUI", p.s("cdUI"), "dsNome", "Visitante", "stConfirmado", true));
                return status("1", "Login anônimo efetuado.").with("id", u.s("id"));
            }
            case "criaUsuario": return register(p);
            case "reenviarEmailConfirmacao": {
                M u = userByLogin(p.s("dsEmail"));
                return u == null ? status("0", "E-mail não cadastrado.") : status("1", "Enviamos um novo e-mail de confirmação para " + u.s("dsLogin") + ".");
            }
            case "esqueceuaSenha": {
                M u = userByLogin(p.s("dsEmail"));
                if (u == null) return status("0", "E-mail não cadastrado.");
                if (!Boolean.TRUE.equals(u.get("stConfirmado"))) return status("2", "Confirme o seu e-mail antes de trocar a senha.");
                return status("1", "Enviamos as instruções para trocar a senha para " + u.s("dsLogin") + ".");
            }
            case "carregaVariaveis": {
                M u = users.get(p.s("cdPessoa"));
                return u == null ? m() : m("dsNome", u.s("dsNome"), "dsLogin", u.s("dsLogin"), "nrCelular", u.s("nrTelefone"), "cdPaisIdioma", u.s("cdPaisIdioma"),
                        "stEmailReciboEletronico", u.s("stEmailReciboEletronico"), "cdPerfil", u.s("cdPerfil"));
            }
            case "listaPessoaAutorizacao": return page(authorizationsOf(user == null ? p.s("dsEmail") : user.s("dsLogin")), p);
            case "registraAcesso":
                if (user == null) return status("0", "Usuário não encontrado.");
                accesses.add(p);
                return status("1", "Acesso registrado.");
            case "registraJBCon":
                if (user == null || p.s("dsJabberID").isEmpty()) return status("0", "Usuário não encontrado.");
                user.put("dsJabberID", jabberId = p.s("dsJabberID"));
                return status("1", "Id salvo com sucesso");
            case "getListaPais": return data.l("paises");
            case "getLoadDadoPessoal":
                return user == null ? m() : m("dsNome", user.s("dsNome"), "dsLogin", user.s("dsLogin"), "nrCelular", user.s("nrTelefone"), "cdPaisIdioma", user.s("cdPaisIdioma"),
                        "cdTipoLoginOrigem", user.i("cdTipoLoginOrigem"), "stSenhaPortal", user.s("dsSenha").isEmpty() ? 0 : 1,
                        "stSenhaAutorizacao", authorizationsOf(user.s("dsLogin")).isEmpty() ? 0 : 1);
            case "salvarDadoPessoal":
                if (user == null) return status("0", "Usuário não encontrado.");
                if (p.s("dsNome").isBlank()) return status("0", "Informe o seu nome.");
                user.with("dsNome", p.s("dsNome").trim(), "nrTelefone", p.s("nrTelefone"), "cdPaisIdioma", p.s("cdPaisIdioma"));
                return status("1", "Dados atualizados.");
            case "salvarImagemBanco":
                if (user == null || p.s("imData").isEmpty()) return status("0", user == null ? "Usuário não encontrado." : "Imagem não enviada.");
                user.put("imData", p.s("imData"));
                return status("1", "Imagem atualizada.");
            case "alterarSenhaPortal": return password(user, p, "dsSenha");
            case "alterarSenhaAutorizacao": return password(user, p, "dsSenhaAutorizacao");
            case "listaCampoClassificador":
            case "getListaPessoaCampoListagemCorrida": return cl == null ? List.of() : cl.l("campos");
            case "listaMensagem": return data.l("mensagens");

            // -- credit card
            case "listaCartaoCredito":
                return !tokens.contains(p.s("dsTokenAcesso")) ? List.of()
                        : cards.values().stream().filter(c -> c.s("cdPessoaUsuario").equals(uid)).map(c -> c.but("vlConfirmacao", "cdPessoaUsuario")).toList();
            case "registra": return saveCard(p);
            case "apaga": {
                M c = ownCard(p);
                if (c == null) return status("0", "Cartão não encontrado.");
                cards.remove(c.s("cdPessoaCartaoCredito"));
                return status("1", "Cartão removido.");
            }
            case "confirmaCartao": {
                M c = ownCard(p);
                if (c == null) return status("0", "Cartão não encontrado.");
                if (c.d("vlConfirmacao") != p.d("vlConfirmacaoCartao")) return status("0", "O valor informado não confere.");
                c.put("cdStatus", 24);
                return status("1", "Cartão confirmado.");
            }

            // -- ride request
            case "getAtendimentoCategoria":
            case "getTaximetroValorEstimado": {
                M a = pt(p.d("nrLatOrigem"), p.d("nrLngOrigem")), b = pt(p.d("nrLatDestino"), p.d("nrLngDestino"));
                double[] t = trip(a, b);
                boolean route = a.d("lat") != 0 && b.d("lat") != 0;
                if (op.equals("getTaximetroValorEstimado")) {
                    double v = fare(category(p), t);
                    return !route ? m() : m("vlMedioFinal", money(v), "nrDistancia", dec(t[0], 2), "cdTaximetroValorEstimado", nextId(), "dsTrajetoLatLng", polyline(a, b));
                }
                List<M> out = new ArrayList<>();
                for (M c : data.l("categorias")) {
                    // minutes for the nearest free car to reach the pickup
                    M o = c.but("vlBandeirada", "vlKm", "vlMinuto");
                    freeDrivers("1").stream().mapToDouble(x -> trip(x, a)[1]).min().ifPresent(min -> o.put("NrEmbarqueMinuto", txt(min)));
                    out.add(o.with("VlEstimado", route ? money(fare(c, t)) : "0,00", "VlDistancia", route ? dec(t[0], 2) : "0",
                            "CdTaximetroValorEstimado", route ? nextId() : "0", "DsTrajetoLatLng", route ? polyline(a, b) : ""));
                }
                return m("DataList", out);
            }
            case "getAtendimentoPreferencia": {
                if (!p.s("cdFilial").equals(filial)) return List.of();
                int cat = p.i("cdAtendimentoCategoria");
                return data.l("preferencias").stream().filter(x -> cat == 0 || ((List<?>) x.get("categorias")).contains((double) cat)).map(x -> x.but("categorias")).toList();
            }
            case "getFormaPagamento": {
                // stCartaoCreditoAPP: whether the passenger has a card saved in the app
                String app = cards.values().stream().anyMatch(c -> c.s("cdPessoaUsuario").equals(uid)) ? "1" : "0";
                return data.l("pagamentos").stream().filter(x -> cl != null || !Boolean.TRUE.equals(x.get("corporativo")))
                        .map(x -> x.but("corporativo").with("isChild", false, "stCartaoCreditoAPP", app)).toList();
            }
            case "getValidaContrato": {
                M k = cl == null ? null : find(cl.l("contratos"), "nrContrato", p.s("nrContrato").trim());
                return k == null ? status("0", "Contrato não encontrado.") : status("1", "Contrato válido.").with("id2", k.s("stClassificador"));
            }
            case "getDetCorridaAutorizacao":
                return cl == null ? List.of() : cl.l("campos").stream().map(c -> c.but().with("dsPessoaCampoLista", "", "cdPessoaCampoLista", 0, "stSaldo", 0, "vlSaldo", "0")).toList();
            case "listaAutorizadoClassificador": {
                String term = norm(p.s("dsValor")), parent = p.s("dsValorPai");
                return cl == null ? List.of() : page(cl.l("valores").stream().filter(v -> v.i("cdTipoCampo") == p.i("cdTipoCampo") && norm(v.s("dsPessoaCampoLista")).contains(term)
                        && (v.s("pai").isEmpty() || parent.isEmpty() || v.s("pai").equals(parent))).map(v -> v.but("pai")).toList(), p);
            }
            case "pesquisaAutorizado": {
                List<M> out = new ArrayList<>();
                for (M a : cl == null ? List.<M>of() : cl.l("autorizados")) {
                    M u = userByLogin(a.s("dsEmail"));
                    String name = u == null ? a.s("dsEmail") : u.s("dsNome");
                    if (norm(name + " " + a.s("dsEmail")).contains(norm(p.s("dsValor"))))
                        out.add(m("cdPessoaAutorizado", a.i("cdPessoaAutorizado"), "dsEmail", a.s("dsEmail"), "nrCelular", u == null ? "" : u.s("nrTelefone"),
                                "dsNomeSolicitante", name, "dsValorCampoUnico", ""));
                }
                return page(out, p);
            }
            case "getEnquete": return data.o("enquetes").l(p.s("cdEnquete"));
            case "setEnqueteRegistro": {
                Matcher mt = Pattern.compile("<cdEnqueteItem>([^<]*)</cdEnqueteItem>\\s*<dsResposta>(.*?)</dsResposta>", Pattern.DOTALL).matcher(p.s("items"));
                List<M> answers = new ArrayList<>();
                while (mt.find()) answers.add(m("cdEnqueteItem", mt.group(1), "dsResposta", mt.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")));
                if (answers.isEmpty()) return status("0", "Responda a enquete.");
                if (!data.o("enquetes").containsKey(p.s("cdEnquete"))) return status("0", "Enquete não encontrada.");
                String reg = UUID.randomUUID().toString();
                surveyAnswers.add(m("uiEnqueteRegistro", reg, "cdEnquete", p.s("cdEnquete"), "cdPessoaCliente", p.s("cdPessoaCliente"), "itens", answers));
                return status("1", "Respostas registradas.").with("aux", reg);
            }
            case "registrarCorrida": return requestRide(p);
            case "getCorridaEmAndamento": {
                M r = !blank(p.s("cdCorrida")) ? ownRide(p) : ridesOf(p.but("cdPerfil"), Backend::active).stream().findFirst().orElse(null);
                return r == null ? m("cdStatus", 0, "stEmAndamento", 0, "dsStatus", "Corrida não encontrada") : inProgress(r);
            }
            case "loadMsgChat": {
                M r = ownRide(p);
                return r == null ? List.of() : r.l("chat");
            }
            case "registraMsgApp": {
                M r = ownRide(p);
                if (r == null || !active(r)) return status("0", r == null ? "Corrida não encontrada." : "A corrida não está em andamento.");
                if (p.s("dsMsg").isBlank()) return status("0", "Digite uma mensagem.");
                boolean fromDriver = r.s("cdPessoaMotorista").equals(uid);   // 17 driver, 18 passenger
                r.l("chat").add(m("cdStatus", fromDriver ? 17 : 18, "dsUsuario", fromDriver ? driver(r).s("dsMotoristaNome") : r.s("dsNomePassageiro"),
                        "dsMsg", p.s("dsMsg"), "hrMsg", now("HH:mm")));
                return status("1", "Mensagem enviada.");
            }
            case "reqMotoPosicao": return vehicles(p);
            case "getTipoCorridaCancelamento": return data.l("motivosCancelamento");
            case "corridaTrocaStatus": return changeStatus(p);

            // -- ride lists, pre-authorization, attest
            case "listaCorridaAgendada":
                if (p.s("dsOpt").equals("O"))   // shared schedules: other people's scheduled rides of the same client
                    return rows(rides.values().stream().filter(r -> cl != null && r.s("stAgendamento").equals("1") && active(r)
                            && r.s("cdPessoaCliente").equals(p.s("cdPessoaCliente")) && !r.s("cdPessoaUsuario").equals(uid)).toList(), p);
                return rows(ridesOf(p, r -> r.s("stAgendamento").equals("1") && active(r)), p);
            case "listaCorridaEmAndamento": return rows(ridesOf(p, r -> active(r) && !r.s("stAgendamento").equals("1") || r.i("cdStatus") == 32), p);
            case "listaCorridaConcluida": {
                Date from = date(p.s("dtInicial")), to = date(p.s("dtFinal"));
                return rows(ridesOf(p, r -> (p.s("cdStatus").isEmpty() ? r.i("cdStatus") == 5 || r.i("cdStatus") == 0 : r.s("cdStatus").equals(p.s("cdStatus")))
                        && (from == null || !date(r.s("dtCriacao")).before(from)) && (to == null || !date(r.s("dtCriacao")).after(to))), p);
            }
            case "getCorridaDetalhe": {
                M r = ownRide(p);
                return r == null ? m() : rideDetail(r);
            }
            case "getItemAvaliacao": {
                M r = rides.get(p.s("cdCorrida"));
                return r == null ? List.of() : ratingItems(r);
            }
            case "registraCorridaItemAvaliacao": return rate(rides.get(p.s("cdCorrida")), p);
            case "getLista": return rows(ridesOf(p, r -> r.s("stPreAutorizacao").equals("P") && r.i("cdStatus") == 32), p);
            case "getListaAtesto": return rows(ridesOf(p, r -> Boolean.TRUE.equals(r.get("corporativo")) && r.i("cdStatus") == 5 && !r.containsKey("stAtesto")), p);
            case "getListaNFinalizadas": return rows(ridesOf(p, r -> !blank(r.s("cdPessoaCliente")) && (active(r) || r.i("cdStatus") == 32)), p);
            case "getListaTipoDesaprovacao": return data.l("motivosDesaprovacao");
            case "getListaTipoAtestoReprova": return data.l("motivosAtestoReprova");
            case "preAutAprova":
            case "preAutReprova": {
                M r = cl == null ? null : ownRide(p);
                if (r == null || !r.s("stPreAutorizacao").equals("P")) return status("0", "Corrida não encontrada ou já analisada.");
                boolean ok = op.equals("preAutAprova");
                if (!ok && blank(p.s("cdTipoCorridaDesaprovacao"))) return status("0", "Selecione o motivo.");
                r.with("stPreAutorizacao", ok ? "A" : "R", "cdTipoCorridaDesaprovacao", p.s("cdTipoCorridaDesaprovacao"), "dsMotivo", p.s("dsPreAutMotivoObs"));
                setStatus(r, ok ? 1 : 0);
                return status("1", ok ? "Corrida pré-autorizada." : "Corrida reprovada.");
            }
            case "atestoAprova":
            case "atestoReprova": {
                M r = cl == null ? null : ownRide(p);
                if (r == null || r.i("cdStatus") != 5 || r.containsKey("stAtesto")) return status("0", "Corrida não encontrada ou já atestada.");
                boolean ok = op.equals("atestoAprova");
                if (!ok && blank(p.s("cdTipoCorridaAtestoReprova"))) return status("0", "Selecione o motivo.");
                r.with("stAtesto", ok ? "A" : "R", "cdTipoCorridaAtestoReprova", p.s("cdTipoCorridaAtestoReprova"), "dsMotivoAtesto", p.s("dsPreAutMotivoObs"));
                return status("1", ok ? "Corrida atestada." : "Atesto reprovado.");
            }

            // -- favourites, network, addresses
            case "listaCorridaFavorito": return favorites.values().stream().filter(f -> f.s("cdPessoaUsuario").equals(uid)).map(f -> f.but("cdPessoaUsuario")).toList();
            case "salvarPessoaCorridaFavorito": return favorite(p);
            case "delPessoaCorridaFavorito": {
                M f = favorites.get(p.s("cdPessoaCorridaFavorito"));
                if (f == null || !f.s("cdPessoaUsuario").equals(uid)) return status("0", "Favorito não encontrado.");
                favorites.remove(f.s("cdPessoaCorridaFavorito"));
                return status("1", "Favorito excluído.");
            }
            case "listaRCProximo":
            case "listaRCTodos": {
                M at = pt(p.d("nrLatitude"), p.d("nrLongitude"));
                boolean all = op.equals("listaRCTodos") || at.d("lat") == 0;
                return page(data.l("rede").stream().filter(x -> all || km(at, x) <= data.d("raioRedeKm")).sorted(Comparator.comparingDouble(x -> all ? 0 : km(at, x)))
                        .map(x -> m("cdPessoa", x.i("cdPessoa"), "dsNome", x.s("dsNome"), "dsCobertura", x.s("dsCobertura"), "dsContato", x.s("dsContato"))).toList(), p);
            }
            case "getDetEmpresaTaxi": {
                M x = find(data.l("rede"), "cdPessoa", txt(p.i("cdPessoaFilial")));
                return x == null ? m() : x.but("lat", "lng", "cdPessoa", "dsCobertura", "dsContato").with("dsNomeFantasia", x.s("dsNome"));
            }
            case "getGPD": return gpd(p);
            case "getGeocode": return geocode(p);
            case "setGPD": {
                String ref = p.s("cdReferencia");
                if (ref.isEmpty() || p.s("dsEndereco").isEmpty()) return status("0", "Endereço incompleto.");
                M pl = m("id", ref, "lat", p.d("nrLatitude"), "lng", p.d("nrLongitude"));
                for (String k : new String[]{"dsNome", "dsEndereco", "dsNumero", "dsBairro", "dsCidade", "cdEstado", "dsEstado", "nrCep"}) pl.put(k, p.s(k));
                repository.put(ref, pl);
                return status("1", "Endereço salvo.");
            }
            default: return null;
        }
    }
}
