/*
 * Serves every request through one synchronized handler, so calls run one at a time against shared
 * in-memory tables whose ids all come from a single counter. The handler honours
 * X-HTTP-Method-Override, decodes the query, parses the JSON body and strips a Bearer token, then
 * routes on the method and path. Every call except login needs a token that login handed out, and
 * calls not matched in the first switch also need an administrator. A Refusal sends its own status
 * with an error object, and any other exception sends 400. Byte-array answers go out as PDF.
 */
package com.obroza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the OBROZA server, which can't be had here: it answers every call that the app
 * makes from data held in memory and seeded at start. Run it with the port as argument.
 */
public final class StandInServer {
  private static final ZoneId CARACAS = ZoneId.of("America/Caracas");
  private static final String[] CODE_TYPES = { "iglesia", "red", "anciano", "diacono", "lider-discipulo", "casa-paz" };
  private static final String[] LEVEL_LABELS = { "Iglesia", "Red", "Anciano", "Diácono", "Líder de discípulo", "Casa de Paz" };
  private static final String[] MODULES = { "consultation", "codes", "affirmation", "discipleship", "peace_house", "work_reports", "calendar", "testimonies" };
  private static final String[] SUBMENUS = { "codes_church", "codes_network", "codes_elder", "codes_deacon", "codes_disciple_leader", "codes_peace_house", "registration_leadership" };
  private static final String[] ACCEPTANCES = { "usePolicy", "privacy", "dataDeletion", "terms" };
  private static final String[] PROFILE_FIELDS = { "firstName", "lastName", "phone", "birthDate", "church", "churchPosition", "positionCode" };
  private static final String[] LEADERSHIP_CODES = { "churchCode", "networkCode", "elderCode", "deaconCode", "discipleLeaderCode", "peaceHouseCode" };
  private static final String[] TESTIMONY_GROUPS = { "types", "events", "ages", "sharedPlaces" };
  private static final String[] TESTIMONY_FIELDS = { "testimonyType", "eventType", "ageRange", "sharedWhere" };

  private final Map<String, List<JSONObject>> tables = new HashMap<>();
  private final Map<String, Integer> tokens = new HashMap<>();
  private final Map<String, byte[]> files = new HashMap<>();
  private final JSONObject testimonyOptions = new JSONObject();
  private final SecureRandom random = new SecureRandom();
  private int nextId = 1;

  /** A refused call: its status and the sentence the app shows. */
  private static final class Refusal extends RuntimeException {
    final int status;

    Refusal(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Servidor OBROZA de prueba en http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** Seeds the data and serves it on this machine's loopback; port 0 takes a free one. */
  public static HttpServer start(int port) throws Exception {
    StandInServer state = new StandInServer();
    state.seed();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", state::handle);
    server.start();
    return server;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String type = "application/json; charset=utf-8";
    byte[] out;
    try {
      String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      String method = override == null ? exchange.getRequestMethod() : override;
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) for (String pair : raw.split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
      }
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      Object answer = route(method.toUpperCase() + " " + exchange.getRequestURI().getPath(), query, body,
          authorization == null ? "" : authorization.replaceFirst("^Bearer ", ""));
      if (answer instanceof byte[]) {
        out = (byte[]) answer;
        type = "application/pdf";
      } else out = answer.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Refusal refusal) {
      status = refusal.status;
      out = error(refusal.getMessage());
    } catch (Exception failure) {
      status = 400;
      out = error("Solicitud inválida: " + failure.getMessage());
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
  }

  private static byte[] error(String message) {
    return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
  }

  private Object route(String call, Map<String, String> query, JSONObject body, String token) throws Exception {
    if (call.equals("POST /api/native/login")) return login(body);
    Integer userId = tokens.get(token);
    if (userId == null) throw new Refusal(401, "Tu sesión terminó. Ingresa de nuevo.");
    JSONObject me = find("users", userId);
    switch (call) {
      case "POST /api/native/logout": tokens.remove(token); return obj("message", "Sesión cerrada.");
      case "GET /api/native/main": return main(me);
      case "GET /api/native/main/profile": return obj("user", profile(me), "codes", approvedCodes(null));
      case "PUT /api/native/main/profile": return updateProfile(me, body);
      case "GET /api/native/telegram": return telegram(me);
      case "GET /api/native/main/entry-options": return obj("submenus", new JSONArray(Arrays.asList("peace_house_load", "peace_house_evangelism", "peace_house_offerings", "peace_house_attendance", "affirmation_believer", "affirmation_visit", "affirmation_assignment", "discipleship_registration")), "peaceHouses", approvedCodes("casa-paz"));
      case "POST /api/peace-house/reports": return saveHouseReport("peaceReports", me, body, "Reporte de Casa de Paz registrado.");
      case "POST /api/evangelism/reports": return saveHouseReport("evangelism", me, body, "Reporte de evangelismo registrado.");
      case "POST /api/offerings/reports": return saveHouseReport("offerings", me, body, "Reporte de ofrendas registrado.");
      case "POST /api/attendance-reports": return attendanceReport(me, body);
      case "POST /api/affirmation/new-believers": return newBeliever(me, body);
      case "GET /api/affirmation/team-assignments/context": return assignmentContext(query.getOrDefault("nationalId", ""), query.getOrDefault("code", ""), query.getOrDefault("responsibleNationalId", ""));
      case "POST /api/affirmation/team-assignments": return assignTeam(me, body);
      case "POST /api/affirmation/visits": return visit(me, body);
      case "POST /api/discipleship/groups": return discipleship(me, body);
      case "GET /api/native/main/dashboard": return dashboard(me);
      case "GET /api/person-history": return history(query.getOrDefault("nationalId", "").toUpperCase());
      case "GET /api/native/main/work-reports": return workLevels();
      case "GET /api/native/main/work-report-summary": return workSummary(query);
      case "GET /api/native/main/codes": return codes(me, query.getOrDefault("type", ""));
      case "POST /api/codes": case "PUT /api/codes": return saveCode(body, call.startsWith("POST"));
      case "DELETE /api/codes": return remove("codes", id(query), "Código eliminado.");
      case "POST /api/activation-requests": return activationRequest(me, body);
      case "POST /api/codes/logo": return logo(body);
      case "GET /api/native/main/calendar": return calendar(me, Integer.parseInt(query.get("year")), Integer.parseInt(query.get("month")));
      case "POST /api/calendar": case "PUT /api/calendar": return saveActivity(me, body, call.startsWith("POST"));
      case "DELETE /api/calendar": return remove("activities", id(query), "Actividad eliminada.");
      case "GET /api/native/main/leadership": return obj("records", new JSONArray(table("leadership")), "actions", actions(me), "codes", approvedCodes(null));
      case "POST /api/leadership": case "PUT /api/leadership": return saveLeader(me, body, call.startsWith("POST"));
      case "DELETE /api/leadership": return deleteLeader(me, id(query));
      case "GET /api/leadership/pdf": return leaderPdf(find("leadership", id(query)));
      case "GET /api/native/main/testimonies": return testimonies(me);
      case "POST /api/testimonies": case "PUT /api/testimonies": return saveTestimony(me, body, call.startsWith("POST"));
      case "DELETE /api/testimonies": managedTestimony(me, id(query)); return remove("testimonies", id(query), "Testimonio eliminado.");
      case "GET /api/testimonies/pdf": return testimonyPdf(find("testimonies", id(query)));
      default: break;
    }
    requireAdministrator(me);
    switch (call) {
      case "GET /api/native/main/users": return users(me, query.getOrDefault("status", "pending"));
      case "PATCH /api/admin/users": return reviewUser(me, body);
      case "GET /api/native/main/devices": return obj("devices", new JSONArray(table("devices")));
      case "POST /api/attendance/devices": return reviewDevice(body);
      default: throw new Refusal(404, "OBROZA no atiende " + call + ".");
    }
  }

  // ---- Storage ----

  private List<JSONObject> table(String name) {
    return tables.computeIfAbsent(name, key -> new ArrayList<>());
  }

  private JSONObject insert(String table, JSONObject record) throws Exception {
    long now = System.currentTimeMillis();
    record.put("id", nextId++).put("createdAt", now).put("updatedAt", now);
    table(table).add(record);
    return record;
  }

  private JSONObject find(String table, int id) {
    for (JSONObject record : table(table)) if (record.optInt("id") == id) return record;
    throw new Refusal(404, "El registro no existe.");
  }

  private JSONObject remove(String table, int id, String message) throws Exception {
    table(table).remove(find(table, id));
    return obj("message", message);
  }

  private static int id(Map<String, String> query) {
    return Integer.parseInt(query.getOrDefault("id", "0"));
  }

  private static JSONObject obj(Object... pairs) throws Exception {
    JSONObject object = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
    return object;
  }

  /** Copies the named fields of from into to, as trimmed text. */
  private static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws Exception {
    for (String key : keys) to.put(key, text(from, key));
    return to;
  }

  private static String text(JSONObject object, String key) {
    return object.isNull(key) ? "" : object.optString(key).trim();
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new Refusal(400, message);
  }

  private static boolean isDate(String value) {
    try { LocalDate.parse(value); return true; } catch (Exception error) { return false; }
  }

  private static boolean inBranch(String code, String branch) {
    return code.equals(branch) || code.startsWith(branch + "-");
  }

  private static boolean isAdministrator(JSONObject user) {
    return Arrays.asList("administrator", "secondary_administrator", "church_administrator").contains(user.optString("role"));
  }

  private static void requireAdministrator(JSONObject user) {
    if (!isAdministrator(user)) throw new Refusal(403, "Solo un administrador puede hacer esto.");
  }

  private static JSONArray actions(JSONObject user) {
    return new JSONArray(isAdministrator(user) ? Arrays.asList("create", "update", "delete", "download")
        : Arrays.asList("create", "update", "download"));
  }

  // ---- Codes ----

  private JSONObject approvedCode(String code, String type) {
    for (JSONObject record : table("codes")) {
      if (record.optString("code").equals(code) && "approved".equals(record.optString("status"))
          && record.optInt("active") == 1 && (type == null || type.equals(record.optString("type")))) return record;
    }
    return null;
  }

  private JSONArray approvedCodes(String type) throws Exception {
    JSONArray list = new JSONArray();
    for (JSONObject record : table("codes")) {
      if (approvedCode(record.optString("code"), type) == record) list.put(copy(record, new JSONObject(), "type", "code", "name"));
    }
    return list;
  }

  /** The church that heads the branch of code, or null. */
  private JSONObject churchOf(String code) {
    for (JSONObject record : table("codes")) {
      if ("iglesia".equals(record.optString("type")) && !code.isEmpty() && inBranch(code, record.optString("code"))) return record;
    }
    return null;
  }

  private JSONObject codes(JSONObject me, String type) throws Exception {
    JSONArray records = new JSONArray();
    for (JSONObject record : table("codes")) if (record.optString("type").equals(type)) records.put(record);
    return obj("records", records, "actions", actions(me));
  }

  private JSONObject saveCode(JSONObject body, boolean create) throws Exception {
    String[] church = { "churchAddress", "churchPhone", "churchEmail", "pastorName", "pastorPhone", "pastorEmail", "pastorAddress" };
    String type = text(body, "type");
    require(Arrays.asList(CODE_TYPES).contains(type), "El tipo de código no existe.");
    require(!text(body, "name").isEmpty(), "Escribe el nombre del código.");
    if ("iglesia".equals(type)) for (String key : church) require(!text(body, key).isEmpty(), "Completa los datos de la iglesia y del pastor.");
    JSONObject record;
    if (create) {
      String code = text(body, "code").toUpperCase();
      require(!code.isEmpty(), "Escribe el código.");
      for (JSONObject other : table("codes")) require(!other.optString("code").equals(code), "El código " + code + " ya existe.");
      record = insert("codes", obj("type", type, "code", code, "status", "pending", "active", 1, "logoAvailable", 0));
    } else {
      record = find("codes", body.optInt("id"));
      record.put("updatedAt", System.currentTimeMillis());
    }
    copy(body, record, "name");
    if ("iglesia".equals(type)) copy(body, record, church);
    return obj("id", record.optInt("id"));
  }

  private JSONObject activationRequest(JSONObject me, JSONObject body) throws Exception {
    require("code".equals(text(body, "module")), "Módulo no válido.");
    JSONObject code = find("codes", body.optInt("entityId"));
    insert("requests", obj("module", "code", "entityId", code.optInt("id"), "active", body.optBoolean("active"),
        "status", "pending", "requestedBy", me.optInt("id")));
    return obj("message", "Solicitud de " + (body.optBoolean("active") ? "activación" : "desactivación") + " de " + code.optString("code") + " enviada para aprobación.");
  }

  /** Checks the packed logo's header against its size before taking it. */
  private JSONObject logo(JSONObject body) throws Exception {
    JSONObject code = find("codes", body.optInt("id"));
    byte[] png = Base64.getDecoder().decode(text(body, "png"));
    byte[] packed = Base64.getDecoder().decode(text(body, "packed"));
    require(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G', "El logo no es un PNG.");
    require(packed.length >= 25 && new String(packed, 0, 8, StandardCharsets.US_ASCII).equals("SAABYPDF"), "El logo preparado no tiene una cabecera válida.");
    ByteBuffer header = ByteBuffer.wrap(packed, 8, 17);
    long width = header.getInt(), height = header.getInt();
    header.get();
    long rgb = header.getInt(), alpha = header.getInt();
    require(width > 0 && height > 0 && rgb == width * height * 3 && alpha == width * height
        && packed.length == 25 + rgb + alpha, "El logo preparado no coincide con su tamaño.");
    files.put("logo-" + code.optInt("id"), packed);
    code.put("logoAvailable", 1).put("updatedAt", System.currentTimeMillis());
    return obj("message", "Logo recibido.");
  }

  // ---- Account ----

  private JSONObject login(JSONObject body) throws Exception {
    for (JSONObject user : table("users")) {
      if (user.optString("email").equalsIgnoreCase(text(body, "email")) && user.optString("password").equals(body.optString("password"))) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.optInt("id"));
        return obj("token", token);
      }
    }
    throw new Refusal(401, "Correo o contraseña incorrectos.");
  }

  private static boolean profileCompleted(JSONObject user) {
    for (String key : PROFILE_FIELDS) if (text(user, key).isEmpty()) return false;
    return true;
  }

  private static boolean policiesAccepted(JSONObject user) {
    for (String key : ACCEPTANCES) if (user.optLong(key + "AcceptedAt") <= 0) return false;
    return true;
  }

  private JSONObject main(JSONObject me) throws Exception {
    boolean complete = profileCompleted(me) && policiesAccepted(me);
    boolean open = complete && "approved".equals(me.optString("status"));
    JSONArray modules = new JSONArray();
    JSONArray submenus = new JSONArray();
    if (open) for (String key : MODULES) {
      if (isAdministrator(me) || !"codes".equals(key)) modules.put(obj("key", key, "label", key));
    }
    if (open) for (String key : SUBMENUS) {
      if (isAdministrator(me) || "registration_leadership".equals(key)) submenus.put(obj("key", key));
    }
    return obj("user", copy(me, obj("id", me.optInt("id")), "name", "email", "church", "status", "role"),
        "setupComplete", complete, "modules", modules, "submenus", submenus);
  }

  private static JSONObject profile(JSONObject me) throws Exception {
    JSONObject user = copy(me, new JSONObject(), "email", "status", "name", "firstName", "lastName", "phone", "birthDate",
        "church", "churchPosition", "positionCode", "guardianAuthorizationKey", "guardianIdKey");
    for (String key : ACCEPTANCES) user.put(key + "AcceptedAt", me.optLong(key + "AcceptedAt"));
    return user;
  }

  private static boolean minor(String birthDate) {
    return LocalDate.parse(birthDate).plusYears(18).isAfter(LocalDate.now(CARACAS));
  }

  private JSONObject updateProfile(JSONObject me, JSONObject body) throws Exception {
    for (String key : PROFILE_FIELDS) require(!text(body, key).isEmpty(), "Completa los datos personales, iglesia, cargo y código.");
    require(isDate(text(body, "birthDate")), "La fecha de nacimiento no es válida.");
    boolean church = false;
    for (JSONObject code : table("codes")) church |= "iglesia".equals(code.optString("type")) && code.optString("name").equals(text(body, "church"));
    require(church, "La iglesia no existe.");
    require(approvedCode(text(body, "positionCode"), null) != null, "El código del cargo no está aprobado.");
    for (String key : ACCEPTANCES) require(body.optBoolean(key + "Accepted"), "Debes aceptar las cuatro políticas.");
    Map<String, String> documents = new HashMap<>();
    for (String key : new String[] { "guardianAuthorization", "guardianId" }) {
      JSONObject document = body.optJSONObject(key);
      if (document == null) continue;
      require(Arrays.asList("application/pdf", "image/jpeg", "image/png").contains(text(document, "mime")), "Los documentos deben ser PDF, JPG o PNG.");
      byte[] data = Base64.getDecoder().decode(text(document, "data"));
      require(data.length > 0 && data.length <= 5 * 1024 * 1024, "Cada documento debe pesar entre 1 byte y 5 MB.");
      String name = key + "-" + me.optInt("id") + "-" + nextId++;
      files.put(name, data);
      documents.put(key + "Key", name);
    }
    if (minor(text(body, "birthDate"))) for (String key : new String[] { "guardianAuthorizationKey", "guardianIdKey" }) {
      require(documents.containsKey(key) || !text(me, key).isEmpty(), "Un menor de edad debe adjuntar la autorización y la cédula de su representante.");
    }
    copy(body, me, PROFILE_FIELDS);
    for (Map.Entry<String, String> entry : documents.entrySet()) me.put(entry.getKey(), entry.getValue());
    me.put("name", text(body, "firstName") + " " + text(body, "lastName"));
    for (String key : ACCEPTANCES) if (me.optLong(key + "AcceptedAt") <= 0) me.put(key + "AcceptedAt", System.currentTimeMillis());
    return obj("message", "Perfil actualizado.");
  }

  private JSONObject telegram(JSONObject me) throws Exception {
    String code = String.format("%06d", random.nextInt(1000000));
    insert("telegram", obj("code", code, "userId", me.optInt("id")));
    return obj("code", code, "url", "https://t.me/ObrozaAvisosBot?start=" + code);
  }

  // ---- Administration ----

  private JSONObject users(JSONObject me, String status) throws Exception {
    JSONArray list = new JSONArray();
    for (JSONObject user : table("users")) {
      if (!user.optString("status").equals(status)) continue;
      list.put(copy(user, obj("id", user.optInt("id"), "profileCompleted", profileCompleted(user) ? 1 : 0,
          "policiesAccepted", policiesAccepted(user) ? 1 : 0,
          "hasGuardianAuthorization", text(user, "guardianAuthorizationKey").isEmpty() ? 0 : 1,
          "hasGuardianId", text(user, "guardianIdKey").isEmpty() ? 0 : 1),
          "name", "email", "phone", "church", "churchPosition", "positionCode", "role"));
    }
    return obj("actorRole", me.optString("role"), "users", list);
  }

  private JSONObject reviewUser(JSONObject me, JSONObject body) throws Exception {
    JSONObject user = find("users", body.optInt("id"));
    if (body.has("role")) {
      if (!"administrator".equals(me.optString("role"))) throw new Refusal(403, "Solo el administrador principal cambia cargos.");
      require(!"administrator".equals(user.optString("role")), "No se puede cambiar el cargo de un administrador.");
      require(Arrays.asList("user", "secondary_administrator", "church_administrator").contains(text(body, "role")), "Cargo no válido.");
      user.put("role", text(body, "role"));
      return obj("message", "Cargo actualizado.");
    }
    String status = text(body, "status");
    require(Arrays.asList("pending", "approved", "rejected", "blocked").contains(status), "Estado no válido.");
    require(!"approved".equals(status) || (profileCompleted(user) && policiesAccepted(user)), "El usuario debe completar su perfil y aceptar las políticas antes de ser aprobado.");
    user.put("status", status);
    return obj("message", "Usuario actualizado.");
  }

  private JSONObject reviewDevice(JSONObject body) throws Exception {
    require("review".equals(text(body, "action")), "Acción no válida.");
    require(Arrays.asList("approved", "rejected", "blocked").contains(text(body, "status")), "Estado no válido.");
    find("devices", body.optInt("id")).put("status", text(body, "status"));
    return obj("message", "Estado del escáner actualizado.");
  }

  // ---- Entry forms ----

  private JSONObject saveHouseReport(String table, JSONObject me, JSONObject body, String message) throws Exception {
    require(approvedCode(text(body, "peaceHouseCode"), "casa-paz") != null, "La Casa de Paz " + text(body, "peaceHouseCode") + " no está aprobada.");
    require(isDate(text(body, "realizationDate")), "La fecha no es válida.");
    JSONObject record = insert(table, new JSONObject(body.toString()).put("createdBy", me.optInt("id")));
    return obj("id", record.optInt("id"), "message", message);
  }

  private JSONObject attendanceReport(JSONObject me, JSONObject body) throws Exception {
    String code = text(body, "referenceCode");
    String date = text(body, "realizationDate");
    require(approvedCode(code, "casa-paz") != null, "La Casa de Paz " + code + " no está aprobada.");
    int scans = 0;
    for (JSONObject scan : table("scans")) if (scan.optString("code").equals(code) && scan.optString("date").equals(date)) scans++;
    JSONObject record = insert("attendanceReports", obj("referenceCode", code, "realizationDate", date, "scans", scans, "createdBy", me.optInt("id")));
    return obj("id", record.optInt("id"), "message", "Reporte de asistencia creado con " + scans + " asistencias escaneadas.");
  }

  private JSONObject person(String table, String key, String nationalId) {
    for (JSONObject record : table(table)) if (record.optString(key).equalsIgnoreCase(nationalId)) return record;
    return null;
  }

  /** A registered person is in the leadership records or among the new believers. */
  private JSONObject registered(String nationalId) {
    JSONObject leader = person("leadership", "nationalId", nationalId);
    return leader != null ? leader : person("believers", "nationalId", nationalId);
  }

  private JSONObject newBeliever(JSONObject me, JSONObject body) throws Exception {
    String nationalId = text(body, "nationalId").toUpperCase();
    require(!nationalId.isEmpty() && !text(body, "fullName").isEmpty(), "Completa la cédula y el nombre.");
    require(person("believers", "nationalId", nationalId) == null, "La cédula " + nationalId + " ya está registrada como nuevo creyente.");
    JSONObject record = insert("believers", new JSONObject(body.toString()).put("nationalId", nationalId).put("createdBy", me.optInt("id")));
    return obj("id", record.optInt("id"), "message", "Nuevo creyente registrado.");
  }

  private JSONObject assignmentContext(String nationalId, String code, String responsibleId) throws Exception {
    JSONObject believer = person("believers", "nationalId", nationalId);
    JSONObject house = approvedCode(code, "casa-paz");
    JSONObject responsible = registered(responsibleId);
    if (believer == null || house == null || responsible == null) {
      return obj("errors", obj("believer", believer == null ? "El nuevo creyente no está registrado." : "",
          "hierarchy", house == null ? "La Casa de Paz no está aprobada." : "",
          "responsible", responsible == null ? "El responsable no está registrado." : ""));
    }
    JSONObject church = churchOf(code);
    return obj("believer", obj("fullName", believer.optString("fullName")),
        "hierarchy", obj("peaceHouseName", house.optString("name"), "churchName", church == null ? "" : church.optString("name")),
        "responsible", obj("fullName", responsible.optString("fullName")));
  }

  private JSONObject assignTeam(JSONObject me, JSONObject body) throws Exception {
    JSONObject context = assignmentContext(text(body, "nationalId"), text(body, "peaceHouseCode"), text(body, "responsibleNationalId"));
    JSONObject errors = context.optJSONObject("errors");
    if (errors != null) throw new Refusal(400, (errors.optString("believer") + " " + errors.optString("hierarchy") + " " + errors.optString("responsible")).trim());
    JSONObject record = insert("assignments", copy(body, obj("createdBy", me.optInt("id")), "nationalId", "peaceHouseCode", "responsibleNationalId"));
    return obj("id", record.optInt("id"), "message", "Asignación de equipo guardada.");
  }

  private JSONObject visit(JSONObject me, JSONObject body) throws Exception {
    require(person("assignments", "nationalId", text(body, "nationalId")) != null, "El creyente no tiene una asignación activa.");
    require(isDate(text(body, "visitDate")), "La fecha de visita no es válida.");
    JSONObject record = insert("visits", new JSONObject(body.toString()).put("createdBy", me.optInt("id")));
    return obj("id", record.optInt("id"), "message", "Visita registrada.");
  }

  private JSONObject discipleship(JSONObject me, JSONObject body) throws Exception {
    require(registered(text(body, "disciplerNationalId")) != null, "El discipulador no está registrado en OBROZA.");
    JSONArray disciples = body.optJSONArray("disciples");
    require(disciples != null && disciples.length() > 0, "Agrega al menos un discípulo.");
    for (int i = 0; i < disciples.length(); i++) {
      String nationalId = text(disciples.getJSONObject(i), "nationalId");
      require(registered(nationalId) != null, "El discípulo " + nationalId + " no está registrado en OBROZA.");
    }
    JSONObject record = insert("groups", new JSONObject(body.toString()).put("createdBy", me.optInt("id")));
    return obj("id", record.optInt("id"), "message", "Grupo de discipulado registrado.");
  }

  // ---- Queries ----

  private int count(String table, String key, String value) {
    int total = 0;
    for (JSONObject record : table(table)) if (value.equals(record.optString(key))) total++;
    return total;
  }

  private JSONObject dashboard(JSONObject me) throws Exception {
    Set<String> students = new HashSet<>();
    for (JSONObject group : table("groups")) {
      JSONArray disciples = group.optJSONArray("disciples");
      for (int i = 0; disciples != null && i < disciples.length(); i++) students.add(disciples.getJSONObject(i).optString("nationalId"));
    }
    int pending = 0;
    for (String table : new String[] { "users", "devices", "codes", "leadership", "requests" }) {
      for (JSONObject record : table(table)) if (record.optString("status").startsWith("pending")) pending++;
    }
    return obj("name", text(me, "church").isEmpty() ? "OBROZA" : me.optString("church"),
        "churches", approvedCodes("iglesia").length(), "networks", approvedCodes("red").length(),
        "leaders", table("leadership").size(), "peaceHouses", approvedCodes("casa-paz").length(),
        "students", students.size(), "pendingCount", pending);
  }

  private JSONObject history(String nationalId) throws Exception {
    JSONObject profile = obj("nationalId", nationalId);
    JSONArray movements = new JSONArray();
    JSONObject leader = person("leadership", "nationalId", nationalId);
    JSONObject believer = person("believers", "nationalId", nationalId);
    JSONObject known = leader != null ? leader : believer;
    if (known != null) copy(known, profile, "fullName", "phone", "email", "address");
    String house = leader != null ? text(leader, "peaceHouseCode") : "";
    if (leader != null) movements.put(movement("Liderazgo", text(leader, "churchPosition"), leader, "Registro de liderazgo", leader.optString("status"), house));
    if (believer != null) movements.put(movement("Afirmación", "Nuevo creyente", believer, "Invitado por " + text(believer, "invitedBy"), "registrado", ""));
    for (JSONObject record : table("assignments")) if (record.optString("nationalId").equals(nationalId)) {
      house = record.optString("peaceHouseCode");
      movements.put(movement("Afirmación", "Asignación de equipo", record, "Responsable: " + record.optString("responsibleNationalId"), "activa", house));
    }
    for (JSONObject record : table("visits")) if (record.optString("nationalId").equals(nationalId)) {
      movements.put(movement("Afirmación", "Visita", record, text(record, "spiritualProfile"), record.optBoolean("visitCompleted") ? "realizada" : "no realizada", ""));
    }
    int attendances = count("scans", "nationalId", nationalId);
    for (JSONObject report : table("peaceReports")) {
      JSONArray attendees = report.optJSONArray("attendees");
      for (int i = 0; attendees != null && i < attendees.length(); i++) {
        JSONObject attendee = attendees.getJSONObject(i);
        if (!attendee.optString("nationalId").equals(nationalId)) continue;
        if (known == null) copy(attendee, profile, "fullName", "phone");
        if (attendee.optBoolean("attended")) attendances++;
        movements.put(movement("Casa de Paz", "Reunión " + report.optString("realizationDate"), report, text(report, "lesson"), attendee.optBoolean("attended") ? "asistió" : "no asistió", report.optString("peaceHouseCode")));
      }
    }
    for (JSONObject group : table("groups")) {
      boolean discipler = group.optString("disciplerNationalId").equals(nationalId);
      boolean disciple = group.optJSONArray("disciples").toString().contains("\"" + nationalId + "\"");
      if (discipler || disciple) movements.put(movement("Discipulado", discipler ? "Discipulador" : "Discípulo", group, "Grupo " + group.optInt("id"), "activo", ""));
    }
    if (movements.length() == 0 && attendances == 0) throw new Refusal(404, "No hay registros de la cédula " + nationalId + ".");
    JSONObject church = churchOf(leader != null ? text(leader, "churchCode") : house);
    JSONObject peaceHouse = approvedCode(house, "casa-paz");
    profile.put("churchCode", church == null ? "" : church.optString("code")).put("churchName", church == null ? "" : church.optString("name"))
        .put("peaceHouseCode", house).put("peaceHouseName", peaceHouse == null ? "" : peaceHouse.optString("name"));
    return obj("profile", profile, "movements", movements, "attendanceCount", attendances);
  }

  private static JSONObject movement(String module, String title, JSONObject record, String detail, String status, String code) throws Exception {
    return obj("module", module, "title", title, "date", record.optLong("createdAt"), "detail", detail, "status", status, "code", code);
  }

  private JSONObject workLevels() throws Exception {
    JSONArray levels = new JSONArray();
    for (int i = 0; i < CODE_TYPES.length; i++) {
      JSONArray codes = approvedCodes(CODE_TYPES[i]);
      if (codes.length() > 0) levels.put(obj("key", CODE_TYPES[i], "label", LEVEL_LABELS[i], "codes", codes));
    }
    return obj("levels", levels);
  }

  /** Counts the reports of the casa-paz codes in the code's branch, dated inside the period. */
  private JSONObject workSummary(Map<String, String> query) throws Exception {
    JSONObject team = approvedCode(query.getOrDefault("code", ""), null);
    if (team == null) throw new Refusal(404, "El código no existe o no está aprobado.");
    int year = Integer.parseInt(query.getOrDefault("year", "0"));
    String type = query.getOrDefault("periodType", "");
    LocalDate start;
    LocalDate end;
    if ("month".equals(type)) {
      start = LocalDate.of(year, Integer.parseInt(query.get("month")), 1);
      end = start.plusMonths(1).minusDays(1);
    } else if ("quarter".equals(type)) {
      start = LocalDate.of(year, Integer.parseInt(query.get("quarter")) * 3 - 2, 1);
      end = start.plusMonths(3).minusDays(1);
    } else {
      require("year".equals(type), "Período no válido.");
      start = LocalDate.of(year, 1, 1);
      end = LocalDate.of(year, 12, 31);
    }
    Set<String> houses = new HashSet<>();
    for (JSONObject code : table("codes")) {
      if (approvedCode(code.optString("code"), "casa-paz") == code && inBranch(code.optString("code"), team.optString("code"))) houses.add(code.optString("code"));
    }
    int[] totals = new int[11];
    totals[0] = houses.size();
    String[] tables = { "peaceReports", "evangelism", "offerings", "attendanceReports", "scans" };
    for (String table : tables) for (JSONObject record : table(table)) {
      String house = record.optString(table.equals("scans") ? "code" : table.equals("attendanceReports") ? "referenceCode" : "peaceHouseCode");
      String date = record.optString(table.equals("scans") ? "date" : "realizationDate");
      if (!houses.contains(house) || !isDate(date) || LocalDate.parse(date).isBefore(start) || LocalDate.parse(date).isAfter(end)) continue;
      if (table.equals("peaceReports")) {
        totals[1]++;
        JSONArray attendees = record.optJSONArray("attendees");
        for (int i = 0; attendees != null && i < attendees.length(); i++) if (attendees.getJSONObject(i).optBoolean("attended")) totals[2]++;
        totals[3] += record.optInt("faithConfessions");
      } else if (table.equals("evangelism")) {
        totals[4]++;
        totals[5] += record.optInt("evangelisms");
        totals[6] += record.optInt("faithConfessions");
      } else if (table.equals("offerings")) totals[7]++;
      else if (table.equals("attendanceReports")) totals[8]++;
      else totals[9]++;
    }
    return obj("team", copy(team, new JSONObject(), "code", "name"), "period", obj("start", start.toString(), "end", end.toString()),
        "peaceHouses", totals[0], "meetings", totals[1], "attendees", totals[2], "faithConfessions", totals[3],
        "evangelismReports", totals[4], "evangelized", totals[5], "evangelismConfessions", totals[6],
        "offeringReports", totals[7], "attendanceReports", totals[8], "attendanceScans", totals[9]);
  }

  // ---- Calendar ----

  /** Activities repeated by their recurrence into the month, and the leaders' birthdays. */
  private JSONObject calendar(JSONObject me, int year, int month) throws Exception {
    LocalDate first = LocalDate.of(year, month, 1);
    LocalDate last = first.plusMonths(1).minusDays(1);
    List<JSONObject> items = new ArrayList<>();
    for (JSONObject activity : table("activities")) {
      LocalDate start = LocalDate.parse(activity.optString("startDate"));
      String until = text(activity, "recurrenceUntil");
      LocalDate limit = until.isEmpty() || last.isBefore(LocalDate.parse(until)) ? last : LocalDate.parse(until);
      String recurrence = activity.optString("recurrence");
      for (int n = 0; ; n++) {
        LocalDate date = "weekly".equals(recurrence) ? start.plusWeeks(n) : "monthly".equals(recurrence) ? start.plusMonths(n)
            : "quarterly".equals(recurrence) ? start.plusMonths(3L * n) : "yearly".equals(recurrence) ? start.plusYears(n) : start;
        if (date.isAfter(limit)) break;
        if (!date.isBefore(first)) items.add(new JSONObject(activity.toString()).put("kind", "activity").put("date", date.toString()));
        if ("none".equals(recurrence)) break;
      }
    }
    for (JSONObject leader : table("leadership")) {
      if (!isDate(text(leader, "birthDate"))) continue;
      MonthDay birthday = MonthDay.from(LocalDate.parse(text(leader, "birthDate")));
      if (birthday.getMonthValue() != month) continue;
      JSONObject church = churchOf(text(leader, "churchCode"));
      items.add(obj("id", 0, "kind", "birthday", "date", birthday.atYear(year).toString(), "title", "Cumpleaños de " + leader.optString("fullName"),
          "time", "", "church", church == null ? "" : church.optString("name"), "description", text(leader, "churchPosition")));
    }
    items.sort(Comparator.comparing(item -> item.optString("date") + item.optString("time")));
    return obj("items", new JSONArray(items), "churches", approvedCodes("iglesia"),
        "actions", obj("create", true, "update", true, "delete", isAdministrator(me)));
  }

  private JSONObject saveActivity(JSONObject me, JSONObject body, boolean create) throws Exception {
    require(!text(body, "title").isEmpty() && !text(body, "church").isEmpty(), "Escribe el título y la iglesia.");
    require(isDate(text(body, "date")) && isDate(text(body, "endDate"))
        && text(body, "date").compareTo(text(body, "endDate")) <= 0, "Las fechas no son válidas.");
    require(text(body, "time").matches("\\d{2}:\\d{2}"), "La hora no es válida.");
    require(Arrays.asList("none", "weekly", "monthly", "quarterly", "yearly").contains(text(body, "recurrence")), "La repetición no es válida.");
    require(text(body, "recurrenceUntil").isEmpty() || isDate(text(body, "recurrenceUntil")), "La fecha de fin de repetición no es válida.");
    JSONObject record = create ? insert("activities", obj("createdBy", me.optInt("id"))) : find("activities", body.optInt("id"));
    copy(body, record, "title", "description", "endDate", "time", "church", "recurrence", "recurrenceUntil");
    record.put("startDate", text(body, "date"));
    return obj("id", record.optInt("id"));
  }

  // ---- Leadership ----

  private JSONObject saveLeader(JSONObject me, JSONObject body, boolean create) throws Exception {
    for (String key : new String[] { "churchCode", "nationalId", "fullName", "maritalStatus", "birthDate", "phone", "email", "address", "churchPosition" }) {
      require(!text(body, key).isEmpty(), "Completa los campos obligatorios.");
    }
    require(isDate(text(body, "birthDate")), "La fecha de nacimiento no es válida.");
    String branch = "";
    for (int i = 0; i < LEADERSHIP_CODES.length; i++) {
      String code = text(body, LEADERSHIP_CODES[i]);
      if (code.isEmpty()) continue;
      require(approvedCode(code, CODE_TYPES[i]) != null && (branch.isEmpty() || code.startsWith(branch + "-")),
          "Todos los códigos deben pertenecer a la misma rama de la iglesia seleccionada.");
      branch = code;
    }
    JSONObject record;
    if (create) record = insert("leadership", obj("createdBy", me.optInt("id"), "active", 1));
    else {
      record = find("leadership", body.optInt("id"));
      if (!isAdministrator(me) && record.optInt("createdBy") != me.optInt("id")) throw new Refusal(403, "Solo quien lo registró puede modificarlo.");
      record.put("updatedAt", System.currentTimeMillis());
    }
    copy(body, record, LEADERSHIP_CODES);
    copy(body, record, "fullName", "churchPosition", "maritalStatus", "birthDate", "phone", "email", "address");
    record.put("nationalId", text(body, "nationalId").toUpperCase()).put("status", "pending");
    return obj("id", record.optInt("id"));
  }

  private JSONObject deleteLeader(JSONObject me, int id) throws Exception {
    JSONObject record = find("leadership", id);
    if (!isAdministrator(me) && record.optInt("createdBy") != me.optInt("id")) throw new Refusal(403, "Solo quien lo registró puede eliminarlo.");
    record.put("status", "pending_deletion");
    return obj("message", "Eliminación enviada para aprobación.");
  }

  private byte[] leaderPdf(JSONObject record) {
    List<String> lines = new ArrayList<>();
    String[] labels = { "Cédula", "Cargo", "Estado civil", "Fecha de nacimiento", "Teléfono", "Correo", "Dirección", "Iglesia", "Red", "Anciano", "Diácono", "Líder de discípulo", "Casa de Paz", "Estado" };
    String[] keys = { "nationalId", "churchPosition", "maritalStatus", "birthDate", "phone", "email", "address", "churchCode", "networkCode", "elderCode", "deaconCode", "discipleLeaderCode", "peaceHouseCode", "status" };
    for (int i = 0; i < keys.length; i++) lines.add(labels[i] + ": " + text(record, keys[i]));
    return pdf("Registro de liderazgo - " + record.optString("fullName"), lines);
  }

  // ---- Testimonies ----

  private JSONObject managedTestimony(JSONObject me, int id) {
    JSONObject record = find("testimonies", id);
    if (!isAdministrator(me) && record.optInt("createdBy") != me.optInt("id")) throw new Refusal(403, "Solo quien lo registró puede modificarlo.");
    return record;
  }

  private JSONObject testimonies(JSONObject me) throws Exception {
    JSONArray records = new JSONArray();
    for (JSONObject record : table("testimonies")) {
      JSONObject owner = find("users", record.optInt("createdBy"));
      records.put(new JSONObject(record.toString()).put("ownerName", owner.optString("name"))
          .put("canManage", isAdministrator(me) || owner == me));
    }
    return obj("records", records, "actions", actions(me), "options", testimonyOptions);
  }

  private JSONObject saveTestimony(JSONObject me, JSONObject body, boolean create) throws Exception {
    for (String key : new String[] { "fullName", "testimony", "phone", "nationality" }) require(!text(body, key).isEmpty(), "Completa todos los campos obligatorios.");
    require(isDate(text(body, "testimonyDate")), "La fecha no es válida.");
    for (int i = 0; i < TESTIMONY_GROUPS.length; i++) {
      require(testimonyOptions.getJSONArray(TESTIMONY_GROUPS[i]).toString().contains("[\"" + text(body, TESTIMONY_FIELDS[i]) + "\","), "Elige una opción válida.");
    }
    require(!"otro".equals(text(body, "eventType")) || !text(body, "eventOther").isEmpty(), "Describe el otro evento.");
    JSONObject record = create ? insert("testimonies", obj("createdBy", me.optInt("id"))) : managedTestimony(me, body.optInt("id"));
    copy(body, record, "fullName", "testimony", "eventOther", "phone", "testimonyDate", "nationality");
    copy(body, record, TESTIMONY_FIELDS);
    return obj("id", record.optInt("id"));
  }

  private byte[] testimonyPdf(JSONObject record) {
    List<String> lines = new ArrayList<>();
    lines.add("Fecha: " + text(record, "testimonyDate") + "    Teléfono: " + text(record, "phone"));
    lines.add("Nacionalidad: " + text(record, "nationality") + "    Tipo: " + text(record, "testimonyType"));
    lines.add("");
    String words = text(record, "testimony");
    while (!words.isEmpty()) {
      int cut = words.length() <= 90 ? words.length() : Math.max(words.lastIndexOf(' ', 90), 1);
      lines.add(words.substring(0, cut).trim());
      words = words.substring(cut).trim();
    }
    return pdf("Testimonio de " + record.optString("fullName"), lines);
  }

  /** A one-page PDF with a title and lines of Helvetica text. */
  private static byte[] pdf(String title, List<String> lines) {
    StringBuilder page = new StringBuilder("BT /F1 16 Tf 50 790 Td (").append(pdfText(title)).append(") Tj /F1 11 Tf");
    for (String line : lines) page.append(" 0 -18 Td (").append(pdfText(line)).append(") Tj");
    page.append(" ET");
    String[] objects = {
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        "<< /Length " + page.length() + " >>\nstream\n" + page + "\nendstream" };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] offsets = new int[objects.length];
    write(out, "%PDF-1.4\n");
    for (int i = 0; i < objects.length; i++) {
      offsets[i] = out.size();
      write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
    }
    int xref = out.size();
    write(out, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) write(out, String.format("%010d 00000 n \n", offset));
    write(out, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
    return out.toByteArray();
  }

  private static String pdfText(String value) {
    return value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
  }

  private static void write(ByteArrayOutputStream out, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
    out.write(bytes, 0, bytes.length);
  }

  // ---- Seed ----

  private static JSONArray pairs(String... values) {
    JSONArray list = new JSONArray();
    for (int i = 0; i < values.length; i += 2) list.put(new JSONArray(Arrays.asList(values[i], values[i + 1])));
    return list;
  }

  private void seed() throws Exception {
    long now = System.currentTimeMillis();
    insert("users", obj("name", "Ana Rivas", "firstName", "Ana", "lastName", "Rivas", "email", "admin@obroza.org", "password", "admin123",
        "phone", "+584141112233", "birthDate", "1980-05-14", "church", "Iglesia Central", "churchPosition", "Pastor", "positionCode", "C1",
        "status", "approved", "role", "administrator", "usePolicyAcceptedAt", now, "privacyAcceptedAt", now, "dataDeletionAcceptedAt", now, "termsAcceptedAt", now));
    insert("users", obj("name", "Pedro Gómez", "firstName", "Pedro", "lastName", "Gómez", "email", "pedro@obroza.org", "password", "pedro123",
        "phone", "+584242223344", "birthDate", "1992-09-30", "church", "Iglesia Central", "churchPosition", "Líder", "positionCode", "C1-R1-A1-D1-L1-P1",
        "status", "pending", "role", "user", "usePolicyAcceptedAt", now, "privacyAcceptedAt", now, "dataDeletionAcceptedAt", now, "termsAcceptedAt", now));
    insert("users", obj("name", "Lucía Mendoza", "email", "lucia@obroza.org", "password", "lucia123", "status", "approved", "role", "user"));
    insert("devices", obj("name", "Escáner Casa de Paz Esperanza", "status", "pending", "requestedByName", "Ana Rivas",
        "requestedByEmail", "admin@obroza.org", "positionCode", "C1-R1-A1-D1-L1-P1", "lastSeenAt", now - 3600000));
    String[][] branch = { { "C1", "Iglesia Central" }, { "C1-R1", "Red Juvenil" }, { "C1-R1-A1", "Anciano José Pérez" },
        { "C1-R1-A1-D1", "Diácono Luis Rojas" }, { "C1-R1-A1-D1-L1", "Líder María Díaz" }, { "C1-R1-A1-D1-L1-P1", "Casa de Paz Esperanza" } };
    for (int i = 0; i < branch.length; i++) {
      JSONObject code = insert("codes", obj("type", CODE_TYPES[i], "code", branch[i][0], "name", branch[i][1], "status", "approved", "active", 1, "logoAvailable", 0));
      if (i == 0) code.put("churchAddress", "Av. Bolívar, Caracas").put("churchPhone", "+582125550101").put("churchEmail", "central@obroza.org")
          .put("pastorName", "Ana Rivas").put("pastorPhone", "+584141112233").put("pastorEmail", "admin@obroza.org").put("pastorAddress", "Caracas");
    }
    // A second branch, its network deactivated.
    insert("codes", obj("type", "iglesia", "code", "C2", "name", "Iglesia Monte Sion", "status", "approved", "active", 1, "logoAvailable", 0,
        "churchAddress", "Calle Sucre, Maracay", "churchPhone", "+582435550202", "churchEmail", "montesion@obroza.org",
        "pastorName", "Raúl Medina", "pastorPhone", "+584145556677", "pastorEmail", "raul@obroza.org", "pastorAddress", "Maracay"));
    insert("codes", obj("type", "red", "code", "C2-R1", "name", "Red Familiar", "status", "approved", "active", 0, "logoAvailable", 0));
    String[][] leaders = { { "V10000001", "José Pérez", "Anciano", "1975-12-20", "C1-R1-A1" }, { "V10000002", "María Díaz", "Líder de casa de paz", "1988-03-08", "C1-R1-A1-D1-L1-P1" } };
    for (String[] leader : leaders) {
      JSONObject record = insert("leadership", obj("createdBy", 1, "nationalId", leader[0], "fullName", leader[1], "churchPosition", leader[2], "status", "approved", "active", 1,
          "maritalStatus", "Casado", "birthDate", leader[3], "phone", "+58414000000" + leader[0].charAt(8), "email", leader[0].toLowerCase() + "@obroza.org", "address", "Caracas"));
      // The leader holds each code of the branch down to their own.
      for (int i = 0; i < branch.length; i++) record.put(LEADERSHIP_CODES[i], inBranch(leader[4], branch[i][0]) ? branch[i][0] : "");
    }
    String recent = LocalDate.now(CARACAS).minusDays(1).toString();
    for (String nationalId : new String[] { "V10000001", "V10000002", "V20000003" }) {
      insert("scans", obj("code", "C1-R1-A1-D1-L1-P1", "date", recent, "nationalId", nationalId));
    }
    testimonyOptions.put("types", pairs("sanidad", "Sanidad", "liberacion", "Liberación", "provision", "Provisión", "familia", "Restauración familiar"))
        .put("events", pairs("culto", "Culto de celebración", "casa-paz", "Casa de Paz", "retiro", "Retiro", "otro", "Otro"))
        .put("ages", pairs("nino", "Niño", "joven", "Joven", "adulto", "Adulto", "mayor", "Adulto mayor"))
        .put("sharedPlaces", pairs("culto", "Culto", "casa-paz", "Casa de Paz", "redes", "Redes sociales", "ninguno", "Aún no lo comparte"));
  }
}
