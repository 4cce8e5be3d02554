/*
 * Runs the main signed-in area of the app. It fetches the account and its permissions, builds a
 * home menu from them, and opens one screen per module; each screen is rebuilt from scratch with
 * cards, buttons and form fields, and sends JSON to the server through the inherited api helper.
 * Several fields carry state between screens. account is filled by renderHome and read by every
 * permission check. entryOptions is reloaded before the capture forms open. The guardian document
 * buffers are filled in onActivityResult and sent when the profile is saved. pendingLogoCodeId is
 * set before the logo picker opens and is read when its result arrives. After most successful
 * requests the user goes back to the listing, which is fetched again.
 */
package com.obroza.sistema;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obroza.nativecore.NativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies the appId, appTitle and showHome overrides to NativeActivity and builds every other
 * screen from the inherited helpers clearScreen, card, button, section, menuButton, field styling
 * and api.
 */
public final class MainActivity extends NativeActivity {
  /**
   * The three request codes must stay distinct, because onActivityResult tells the logo picker
   * apart from the two guardian-document pickers only by this number.
   */
  private static final int AUTHORIZATION_REQUEST = 5151;
  private static final int GUARDIAN_ID_REQUEST = 5152;
  private static final int CHURCH_LOGO_REQUEST = 5153;
  /**
   * CODE_CATEGORIES, CODE_SUBMENUS and CODE_TITLES are read in parallel by index in showCodeTypes.
   * Entry i is the code type sent to the server, the submenu key that must be granted, and the
   * button title. All three must keep the same length and order.
   */
  private static final String[] CODE_CATEGORIES = { "iglesia", "red", "anciano", "diacono", "lider-discipulo", "casa-paz" };
  private static final String[] CODE_SUBMENUS = { "codes_church", "codes_network", "codes_elder", "codes_deacon", "codes_disciple_leader", "codes_peace_house" };
  private static final String[] CODE_TITLES = { "Iglesias", "Redes", "Ancianos", "Diáconos", "Líderes de discípulo", "Casas de Paz" };
  /**
   * POSITIONS and POSITION_CODE_TYPES are parallel, both with six entries. Position i offers codes
   * of type POSITION_CODE_TYPES[i] in the profile form.
   */
  private static final String[] POSITIONS = { "Colaborador", "Líder", "Líder de Discípulo", "Diácono", "Anciano", "Pastor" };
  private static final String[] POSITION_CODE_TYPES = { "casa-paz", "casa-paz", "lider-discipulo", "diacono", "anciano", "iglesia" };

  /**
   * Holds the whole response of the main endpoint, with user, modules, submenus and setupComplete.
   * It stays null until renderHome receives a user object, and while it is null hasModule,
   * hasSubmenu and isAdministrator all return false.
   */
  private JSONObject account;
  /**
   * Raw bytes of the guardian authorization the user picked. It stays null until a valid file is
   * read in onActivityResult, and renderProfile and a successful profile save both clear it.
   * authorizationMime is written only together with these bytes.
   */
  private byte[] authorizationDocument;
  private String authorizationMime = "";
  /**
   * Same lifecycle as authorizationDocument, but for the guardian's identity document, selected
   * with GUARDIAN_ID_REQUEST.
   */
  private byte[] guardianIdDocument;
  private String guardianIdMime = "";
  /**
   * Response of the entry-options endpoint, replaced on every loadEntryOptions call. canEnter
   * reads its submenus list and peaceHousePicker reads its peaceHouses list, so the capture forms
   * rely on whatever was loaded last.
   */
  private JSONObject entryOptions;
  /**
   * Id of the church code waiting for a logo. chooseChurchLogo sets it before launching the
   * picker, because the picker result carries only the file. prepareChurchLogo reads it, and it
   * goes back to 0 only after an upload succeeds.
   */
  private int pendingLogoCodeId;

  @Override
  protected String appId() { return "main"; }

  @Override
  protected String appTitle() { return "OBROZA"; }

  @Override
  protected void showHome() {
    // A loading card is shown first. renderHome then clears the screen and replaces it once the
    // main endpoint answers.
    clearScreen("Sistema de administración de almas, bendición y vida");
    card("Cargando", "Consultando tu cuenta y permisos…");
    api("GET", "/api/native/main", null, "", this::renderHome);
  }

  private void renderHome(JSONObject data) {
    JSONObject user = data.optJSONObject("user");
    // Without a user object the method returns early, so the loading screen stays and any account
    // cached earlier is kept.
    if (user == null) return;
    // The account is cached only after the user object is confirmed, so the permission checks
    // never read a response that has no user.
    account = data;
    clearScreen("Bienvenido, " + user.optString("name", "usuario"));
    // A null or blank church is shown as "Sin asignar". Otherwise the raw church value is shown
    // with the email on the next line.
    card("Tu espacio de trabajo", "Iglesia: " + (user.isNull("church") || user.optString("church").trim().isEmpty() ? "Sin asignar" : user.optString("church")) + "\n" + user.optString("email"));
    // Three mutually exclusive states. A status other than approved shows only a waiting notice.
    // An approved user with setupComplete false gets only the profile button. Only an approved
    // user with a complete setup sees the module menu.
    if (!"approved".equals(user.optString("status"))) {
      card("Aprobación pendiente", "Podrás ingresar a tus módulos cuando se apruebe tu usuario.");
    } else if (!data.optBoolean("setupComplete")) {
      card("Perfil incompleto", "Falta completar el perfil o aceptar las políticas obligatorias. Ningún módulo se habilitará hasta cumplir estos requisitos.");
      button("Completar mi perfil", view -> openProfile());
    } else {
      section("Tu trabajo");
      menuButton("Inicio y resumen", view -> showDashboard());
      // Each module button appears only when the server listed that module key. The module screens
      // repeat the same check before loading anything.
      if (hasModule("consultation")) menuButton("Consulta de personas", view -> showConsultation());
      if (hasModule("codes")) menuButton("Creación de códigos", view -> showCodeTypes());
      if (hasModule("affirmation")) menuButton("Afirmación", view -> showAffirmation());
      if (hasModule("discipleship")) menuButton("Discipulado", view -> showDiscipleship());
      if (hasModule("peace_house")) menuButton("Casa de Paz", view -> showPeaceHouse());
      if (hasModule("work_reports")) menuButton("Reportes de trabajo", view -> showWorkReports());
      if (hasModule("calendar")) menuButton("Calendario", view -> {
        // The calendar opens on the current month in the America/Caracas zone. Calendar.MONTH is
        // zero-based, so 1 is added to match the 1-12 month that showCalendar expects.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
        showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
      });
      // Leadership registration is gated by a submenu key, not by a module key like the other
      // entries.
      if (hasSubmenu("registration_leadership")) menuButton("Registro de liderazgo", view -> showLeadership());
      if (hasModule("testimonies")) menuButton("Testimonios", view -> showTestimonies());
      // Both administrative screens depend only on the cached role, not on the module list.
      if (isAdministrator()) menuButton("Aprobación de usuarios", view -> showUsers("pending"));
      if (isAdministrator()) menuButton("Dispositivos de escáner", view -> showDevices());
      card("Acceso web", "Descargas, aprobaciones y las demás opciones administrativas se gestionan exclusivamente en www.portal.example.");
    }
    // The account section is added in all three states, so a pending or incomplete user can still
    // edit the profile, refresh or sign out.
    section("Mi cuenta");
    menuButton("Mi perfil", view -> openProfile());
    menuButton("Conectar Telegram", view -> showTelegramConnection());
    menuButton("Abrir OBROZA en la web", view -> openWebPage("/"));
    button("Actualizar", view -> showHome());
    button("Cerrar sesión", view -> signOut());
  }

  /**
   * Scans the cached modules array for an object whose key field equals the argument. Entries that
   * are not objects are skipped, and a missing account or array gives false.
   */
  private boolean hasModule(String key) {
    if (account == null) return false;
    JSONArray modules = account.optJSONArray("modules");
    if (modules == null) return false;
    for (int i = 0; i < modules.length(); i++) {
      JSONObject module = modules.optJSONObject(i);
      if (module != null && key.equals(module.optString("key"))) return true;
    }
    return false;
  }

  /**
   * Same scan as hasModule, but over the submenus array of objects cached with the account.
   */
  private boolean hasSubmenu(String key) {
    if (account == null) return false;
    JSONArray submenus = account.optJSONArray("submenus");
    if (submenus == null) return false;
    for (int i = 0; i < submenus.length(); i++) {
      JSONObject submenu = submenus.optJSONObject(i);
      if (submenu != null && key.equals(submenu.optString("key"))) return true;
    }
    return false;
  }

  /**
   * Only the three listed role strings count as administrative. A missing user or role reads as
   * the empty string and gives false.
   */
  private boolean isAdministrator() {
    final JSONObject user = account == null ? null : account.optJSONObject("user");
    final String role = user == null ? "" : user.optString("role");
    return "administrator".equals(role) || "secondary_administrator".equals(role) || "church_administrator".equals(role);
  }

  private void showUsers(String status) {
    // The role is checked again here, because the filter buttons and the confirmation callbacks
    // call this method directly.
    if (!isAdministrator()) { showHome(); return; }
    clearScreen("Cargando usuarios…");
    // The status goes into the query unencoded. In this class the only values passed are from the
    // fixed list of four statuses below.
    api("GET", "/api/native/main/users?status=" + status, null, "", data -> {
      clearScreen("Aprobación de usuarios");
      JSONArray users = data.optJSONArray("users");
      // When the users array is missing, the count shows 0 and the empty-result card below is
      // used.
      card("Estado: " + status, (users == null ? 0 : users.length()) + " usuarios en esta lista");
      String[] statuses = { "pending", "approved", "rejected", "blocked" };
      String[] labels = { "Pendientes", "Aprobados", "Rechazados", "Bloqueados" };
      // statuses and labels are parallel. Each filter button captures its own status in a final
      // local so the lambda reloads that list.
      for (int i = 0; i < statuses.length; i++) {
        final String nextStatus = statuses[i];
        button(labels[i], view -> showUsers(nextStatus));
      }
      if (users == null || users.length() == 0) {
        card("Sin resultados", "No hay usuarios para mostrar.");
      } else {
        for (int i = 0; i < users.length(); i++) {
          JSONObject user = users.optJSONObject(i);
          if (user == null) continue;
          final int userId = user.optInt("id");
          final String userName = user.optString("name", "Usuario");
          // A user is ready for review only when both profileCompleted and policiesAccepted are
          // exactly 1. Any other value, or a missing key read as 0, counts as pending.
          final boolean readyToReview = user.optInt("profileCompleted") == 1 && user.optInt("policiesAccepted") == 1;
          card(userName, user.optString("email") + "\nTeléfono: " + user.optString("phone") + "\nIglesia: " + user.optString("church") + "\nCargo: " + user.optString("churchPosition") + "\nCódigo: " + user.optString("positionCode") + "\nPerfil y políticas: " + (readyToReview ? "Completos" : "Pendientes") + "\nDocumentos de representante: " + (user.optInt("hasGuardianAuthorization") == 1 && user.optInt("hasGuardianId") == 1 ? "Adjuntos" : "No adjuntos"));
          // Approval is offered from the pending and rejected lists and only to users who are
          // ready for review. Rejection is offered only from the pending list, and users already
          // approved get neither button.
          if (("pending".equals(status) || "rejected".equals(status)) && readyToReview) button("Aprobar a " + userName, view -> confirmUserStatus(userId, userName, "approved", status));
          if ("pending".equals(status)) button("Rechazar a " + userName, view -> confirmUserStatus(userId, userName, "rejected", status));
          // Changing the administrative role needs three things: the acting user's role reported
          // as administrator, the approved list, and a target who is not a full administrator.
          if ("administrator".equals(data.optString("actorRole"))
              && "approved".equals(status)
              && !"administrator".equals(user.optString("role"))) {
            button("Cambiar cargo administrativo · " + userName,
                view -> chooseAdministrativeRole(userId, userName, status));
          }
        }
      }
      button("Volver al inicio", view -> showHome());
    });
  }

  /**
   * Any status other than approved is worded as "rechazar". On confirmation a PATCH with id and
   * status is sent, and on success the list the admin came from is reloaded through returnStatus.
   */
  private void confirmUserStatus(int userId, String userName, String status, String returnStatus) {
    String action = "approved".equals(status) ? "aprobar" : "rechazar";
    new AlertDialog.Builder(this)
        .setTitle("Confirmar " + action)
        .setMessage("¿Deseas " + action + " a " + userName + "?")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Confirmar", (dialog, which) -> {
          try {
            // JSONObject.put can throw a checked JSONException, so building the body sits inside
            // the try. A failure shows the message as a card instead of sending the request.
            api("PATCH", "/api/admin/users", new JSONObject().put("id", userId).put("status", status),
                "", data -> showUsers(returnStatus));
          } catch (Exception error) { card("Aviso", error.getMessage()); }
        })
        .show();
  }

  /**
   * labels and roles are parallel arrays. The index picked in the first dialog is captured and
   * used in the nested confirmation to send roles[which], so the two arrays must stay aligned.
   */
  private void chooseAdministrativeRole(int userId, String userName, String returnStatus) {
    String[] labels = { "Usuario", "Administrador total", "Administrador de iglesia" };
    String[] roles = { "user", "secondary_administrator", "church_administrator" };
    new AlertDialog.Builder(this)
        .setTitle("Cargo de " + userName)
        .setItems(labels, (dialog, which) -> new AlertDialog.Builder(this)
            .setTitle("Confirmar cargo")
            .setMessage("¿Asignar " + labels[which] + " a " + userName + "?")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Confirmar", (nested, nestedWhich) -> {
              try {
                api("PATCH", "/api/admin/users",
                    new JSONObject().put("id", userId).put("role", roles[which]),
                    "", data -> showUsers(returnStatus));
              } catch (Exception error) { card("Aviso", error.getMessage()); }
            }).show())
        .show();
  }

  /**
   * Lists scanner device requests for administrators. After any status change the whole list is
   * fetched again through reviewDevice's callback.
   */
  private void showDevices() {
    if (!isAdministrator()) { showHome(); return; }
    clearScreen("Consultando dispositivos…");
    api("GET", "/api/native/main/devices", null, "", data -> {
      clearScreen("Dispositivos de escáner");
      JSONArray devices = data.optJSONArray("devices");
      if (devices == null || devices.length() == 0) card("Sin dispositivos", "Todavía no hay solicitudes de escáner.");
      else for (int i = 0; i < devices.length(); i++) {
        JSONObject device = devices.optJSONObject(i);
        if (device == null) continue;
        final int deviceId = device.optInt("id");
        final String name = device.optString("name");
        final String status = device.optString("status");
        // lastSeenAt is read as epoch milliseconds. venezuelaDate shows "No disponible" when it is
        // missing or 0.
        card(name, "Estado: " + status + "\nSolicitado por: " + device.optString("requestedByName") + "\nCorreo: " + device.optString("requestedByEmail") + "\nCódigo: " + device.optString("positionCode") + "\nÚltimo uso: " + venezuelaDate(device.optLong("lastSeenAt")));
        // A button is omitted for the status the device already has. A pending device shows all
        // three actions, and an approved one shows only reject and block.
        if (!"approved".equals(status)) button("Aprobar · " + name, view -> reviewDevice(deviceId, name, "approved"));
        if (!"rejected".equals(status)) button("Rechazar · " + name, view -> reviewDevice(deviceId, name, "rejected"));
        if (!"blocked".equals(status)) button("Bloquear · " + name, view -> reviewDevice(deviceId, name, "blocked"));
      }
      button("Actualizar", view -> showDevices());
      button("Volver al inicio", view -> showHome());
    });
  }

  /**
   * The change is posted with action review rather than as a PATCH, and the screen is reloaded
   * only after the server answers.
   */
  private void reviewDevice(int deviceId, String name, String status) {
    new AlertDialog.Builder(this)
        .setTitle("Confirmar estado del escáner")
        .setMessage("¿Cambiar «" + name + "» a «" + status + "»?")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Confirmar", (dialog, which) -> {
          try {
            api("POST", "/api/attendance/devices", new JSONObject()
                .put("action", "review").put("id", deviceId).put("status", status),
                "", data -> showDevices());
          } catch (Exception error) { card("Aviso", error.getMessage()); }
        }).show();
  }

  /**
   * Adds a bold label, then a single-line input prefilled with the value. A JSON null read with
   * optString arrives as the text "null", so that text is blanked as well as a Java null.
   */
  private EditText field(String label, String value) {
    content.addView(text(label, 15, INK, true));
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setText(value == null || "null".equals(value) ? "" : value);
    styleField(input);
    return input;
  }

  /**
   * Position 0 is always treated as a placeholder and never preselected. The first later entry
   * that equals the selected text, or starts with it followed by the separator, is chosen. For
   * example "month" selects "month · Mensual", and an empty or null selection leaves the
   * placeholder.
   */
  private Spinner picker(String label, ArrayList<String> values, String selected) {
    content.addView(text(label, 15, INK, true));
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
    if (selected != null && !selected.isEmpty()) {
      for (int i = 1; i < values.size(); i++) {
        if (selected.equals(values.get(i)) || values.get(i).startsWith(selected + " · ")) {
          spinner.setSelection(i);
          break;
        }
      }
    }
    stylePicker(spinner);
    return spinner;
  }

  /**
   * Returns "" while the placeholder at position 0 is selected. Otherwise it returns the text
   * before the first " · ", so "adulto · Adulto" gives "adulto", and an item without a separator
   * is returned whole.
   */
  private String pickedCode(Spinner spinner) {
    if (spinner.getSelectedItemPosition() <= 0) return "";
    String value = String.valueOf(spinner.getSelectedItem());
    int separator = value.indexOf(" · ");
    return separator < 0 ? value : value.substring(0, separator);
  }

  private String value(EditText input) { return input.getText().toString().trim(); }

  /**
   * Today's date as yyyy-MM-dd in the America/Caracas zone. Locale.US keeps the digits ASCII so
   * the value passes the date patterns used by the forms.
   */
  private String todayInVenezuela() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
    return format.format(new Date());
  }

  /**
   * entryOptions.submenus is a plain array of strings. Before loadEntryOptions has succeeded, or
   * when the array is missing, every submenu is refused.
   */
  private boolean canEnter(String submenu) {
    if (entryOptions == null) return false;
    JSONArray allowed = entryOptions.optJSONArray("submenus");
    if (allowed == null) return false;
    for (int i = 0; i < allowed.length(); i++) if (submenu.equals(allowed.optString(i))) return true;
    return false;
  }

  /**
   * Shows a loading screen and stores the response before running next. The canEnter and
   * peaceHousePicker calls made inside next therefore already see the fresh options.
   */
  private void loadEntryOptions(Consumer<JSONObject> next) {
    clearScreen("Comprobando permisos de captura…");
    api("GET", "/api/native/main/entry-options", null, "", data -> {
      entryOptions = data;
      next.accept(data);
    });
  }

  private Spinner peaceHousePicker() {
    return peaceHousePicker("");
  }

  /**
   * Builds "code · name" entries from entryOptions.peaceHouses after a placeholder, so pickedCode
   * returns the code. The selected code is preselected through picker's prefix match.
   */
  private Spinner peaceHousePicker(String selected) {
    ArrayList<String> values = new ArrayList<>();
    values.add("Selecciona la Casa de Paz");
    JSONArray houses = entryOptions == null ? null : entryOptions.optJSONArray("peaceHouses");
    if (houses != null) for (int i = 0; i < houses.length(); i++) {
      JSONObject house = houses.optJSONObject(i);
      if (house != null) values.add(house.optString("code") + " · " + house.optString("name"));
    }
    return picker("Casa de Paz *", values, selected);
  }

  /**
   * Uses the server's message when present, otherwise a fixed text, and adds the record number
   * only when the response has an id. another is the button that reopens the module menu.
   */
  private void entrySaved(String title, JSONObject data, View.OnClickListener another) {
    clearScreen("Registro guardado");
    card(title, data.optString("message", "La información fue recibida por OBROZA.")
        + (data.has("id") ? "\nNúmero: " + data.optInt("id") : ""));
    button("Volver al módulo", another);
    button("Inicio", view -> showHome());
  }

  private void showPeaceHouse() {
    if (!hasModule("peace_house")) { showHome(); return; }
    // The entry options are fetched again each time the menu opens, so a permission change shows
    // up without restarting the app.
    loadEntryOptions(ignored -> {
      clearScreen("Casa de Paz · cargar información");
      // Each capture form is listed only when its submenu key appears in the freshly loaded entry
      // options.
      if (canEnter("peace_house_load")) button("Reporte de Casa de Paz", view -> peaceHouseReportForm());
      if (canEnter("peace_house_evangelism")) button("Reporte de evangelismo", view -> evangelismReportForm());
      if (canEnter("peace_house_offerings")) button("Reporte de ofrendas", view -> offeringReportForm());
      if (canEnter("peace_house_attendance")) button("Consolidar asistencia escaneada", view -> attendanceReportForm());
      card("Descargas", "Las planillas y consultas históricas se descargan desde la página web.");
      button("Volver al inicio", view -> showHome());
    });
  }

  private void peaceHouseReportForm() {
    // The form checks the cached options again, because it can also be reached from the save
    // screen's return button.
    if (!canEnter("peace_house_load")) { showPeaceHouse(); return; }
    clearScreen("Reporte de Casa de Paz");
    Spinner house = peaceHousePicker();
    EditText date = field("Fecha AAAA-MM-DD *", todayInVenezuela());
    EditText start = field("Hora de inicio HH:MM *", "18:00");
    EditText end = field("Hora de cierre HH:MM *", "19:00");
    EditText lesson = field("Lección *", "");
    EditText confessions = field("Confesiones de fe (número) *", "0");
    CheckBox offering = new CheckBox(this); offering.setText("Se ministró ofrenda"); content.addView(offering);
    CheckBox evangelism = new CheckBox(this); evangelism.setText("Hubo evangelismo"); content.addView(evangelism);
    EditText notes = field("Observaciones", "");
    // The attendee list lives only in this form's closures. It is sent with the report and is lost
    // if the user leaves the screen.
    JSONArray attendees = new JSONArray();
    section("Asistentes (opcional)");
    EditText attendeeId = field("Cédula del asistente", "");
    EditText attendeeName = field("Nombre del asistente", "");
    EditText attendeePhone = field("Teléfono del asistente", "");
    // The age list uses "code · label" entries so pickedCode yields adulto, joven or nino, and
    // adulto is preselected.
    Spinner age = picker("Grupo de edad", new ArrayList<>(Arrays.asList("Selecciona grupo", "adulto · Adulto", "joven · Joven", "nino · Niño")), "adulto");
    CheckBox attended = new CheckBox(this); attended.setText("Asistió a la reunión"); attended.setChecked(true); content.addView(attended);
    button("Agregar asistente", view -> {
      // All four attendee inputs are required before an attendee can be added. The check runs
      // before any JSON is built.
      if (value(attendeeId).isEmpty() || value(attendeeName).isEmpty() || value(attendeePhone).isEmpty() || pickedCode(age).isEmpty()) {
        card("Faltan datos", "Completa cédula, nombre, teléfono y grupo de edad.");
        return;
      }
      try {
        // The id is uppercased before the duplicate check and before storing, so two ids that
        // differ only in letter case count as the same attendee.
        String id = value(attendeeId).toUpperCase(Locale.ROOT);
        for (int i = 0; i < attendees.length(); i++) {
          if (id.equals(attendees.optJSONObject(i).optString("nationalId"))) {
            card("Duplicado", "Esa cédula ya está en la lista de asistentes.");
            return;
          }
        }
        // Every attendee added here is stored with personType visitante. attended records the
        // checkbox state at the moment Agregar is pressed.
        attendees.put(new JSONObject()
            .put("nationalId", id).put("fullName", value(attendeeName))
            .put("phone", value(attendeePhone)).put("ageGroup", pickedCode(age))
            .put("personType", "visitante").put("attended", attended.isChecked()));
        card("Asistente agregado", id + " · " + value(attendeeName));
        // Only the three text inputs are cleared. The age group and the attended checkbox keep
        // their values for the next attendee.
        attendeeId.setText(""); attendeeName.setText(""); attendeePhone.setText("");
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Guardar reporte", view -> {
      // Dates and times are checked by pattern only, so a value such as 2024-13-40 passes and is
      // left for the server to reject. The confession count is not checked here.
      if (pickedCode(house).isEmpty() || value(lesson).isEmpty() || !value(date).matches("\\d{4}-\\d{2}-\\d{2}") || !value(start).matches("\\d{2}:\\d{2}") || !value(end).matches("\\d{2}:\\d{2}")) {
        card("Faltan datos", "Selecciona la Casa de Paz y completa fecha, horas y lección.");
        return;
      }
      try {
        // Integer.parseInt on the confession count can throw inside this try. Every exception in
        // the block, including a JSONException, shows the message about confessions needing to be
        // a number.
        api("POST", "/api/peace-house/reports", new JSONObject()
            .put("peaceHouseCode", pickedCode(house)).put("realizationDate", value(date))
            .put("startTime", value(start)).put("endTime", value(end))
            .put("lesson", value(lesson)).put("faithConfessions", Integer.parseInt(value(confessions)))
            .put("offeringMinistered", offering.isChecked()).put("evangelismOutreach", evangelism.isChecked())
            .put("notes", value(notes)).put("attendees", attendees), "",
            response -> entrySaved("Casa de Paz", response, v -> showPeaceHouse()));
      } catch (Exception error) { card("Revisa los datos", "Las confesiones deben ser un número válido."); }
    });
    button("Cancelar", view -> showPeaceHouse());
  }

  private void evangelismReportForm() {
    if (!canEnter("peace_house_evangelism")) { showPeaceHouse(); return; }
    clearScreen("Reporte de evangelismo");
    Spinner house = peaceHousePicker();
    EditText date = field("Fecha AAAA-MM-DD *", todayInVenezuela());
    EditText team = field("Equipo evangelizador: cédula · nombre *", "");
    EditText result = field("Personas evangelizadas *", "0");
    EditText confessions = field("Confesiones de fe *", "0");
    EditText notes = field("Observaciones", "");
    button("Guardar reporte", view -> {
      // Only the house, the date pattern and a non-empty team are checked before sending. Both
      // counts are parsed inside the try, and a non-number there shows the quantities message.
      if (pickedCode(house).isEmpty() || !value(date).matches("\\d{4}-\\d{2}-\\d{2}") || value(team).isEmpty()) {
        card("Faltan datos", "Selecciona la Casa de Paz, la fecha y el equipo.");
        return;
      }
      try {
        api("POST", "/api/evangelism/reports", new JSONObject()
            .put("peaceHouseCode", pickedCode(house)).put("realizationDate", value(date))
            .put("evangelizerTeam", value(team))
            .put("evangelisms", Integer.parseInt(value(result)))
            .put("faithConfessions", Integer.parseInt(value(confessions)))
            .put("notes", value(notes)), "",
            response -> entrySaved("Evangelismo", response, v -> showPeaceHouse()));
      } catch (Exception error) { card("Revisa los datos", "Las cantidades deben ser números válidos."); }
    });
    button("Cancelar", view -> showPeaceHouse());
  }

  private void offeringReportForm() {
    if (!canEnter("peace_house_offerings")) { showPeaceHouse(); return; }
    clearScreen("Reporte de ofrendas");
    Spinner house = peaceHousePicker();
    EditText meetingDate = field("Fecha de reunión AAAA-MM-DD *", todayInVenezuela());
    EditText deliveryDate = field("Fecha de entrega AAAA-MM-DD *", todayInVenezuela());
    Spinner type = picker("Tipo de ofrenda", new ArrayList<>(Arrays.asList("Selecciona tipo", "monetary · Monetaria", "other · Otra")), "monetary");
    EditText detail = field("Detalle si es otra ofrenda", "");
    EditText notes = field("Observaciones", "");
    button("Guardar reporte", view -> {
      // The detail text is required only when the offering type is other. A monetary offering can
      // be sent with an empty detail.
      if (pickedCode(house).isEmpty() || !value(meetingDate).matches("\\d{4}-\\d{2}-\\d{2}") || !value(deliveryDate).matches("\\d{4}-\\d{2}-\\d{2}") || pickedCode(type).isEmpty() || ("other".equals(pickedCode(type)) && value(detail).isEmpty())) {
        card("Faltan datos", "Completa el código, las fechas y el tipo de ofrenda.");
        return;
      }
      try {
        api("POST", "/api/offerings/reports", new JSONObject()
            .put("peaceHouseCode", pickedCode(house)).put("realizationDate", value(meetingDate))
            .put("deliveryDate", value(deliveryDate)).put("offeringType", pickedCode(type))
            .put("offeringDetail", value(detail)).put("notes", value(notes)), "",
            response -> entrySaved("Ofrendas", response, v -> showPeaceHouse()));
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Cancelar", view -> showPeaceHouse());
  }

  private void attendanceReportForm() {
    if (!canEnter("peace_house_attendance")) { showPeaceHouse(); return; }
    clearScreen("Consolidar asistencia de Casa de Paz");
    card("Origen", "Se incorporan los escaneos ya registrados en el sistema. La carga manual de inasistentes se gestiona desde la web.");
    Spinner house = peaceHousePicker();
    EditText date = field("Fecha AAAA-MM-DD *", todayInVenezuela());
    button("Crear reporte de asistencia", view -> {
      if (pickedCode(house).isEmpty() || !value(date).matches("\\d{4}-\\d{2}-\\d{2}")) {
        card("Faltan datos", "Selecciona la Casa de Paz y una fecha válida.");
        return;
      }
      try {
        // Sends an attendance report of kind peace_house with an empty manualAttendees list. On
        // this screen only the house code and the date come from the user.
        api("POST", "/api/attendance-reports", new JSONObject()
            .put("reportKind", "peace_house").put("referenceCode", pickedCode(house))
            .put("realizationDate", value(date)).put("manualAttendees", new JSONArray()), "",
            response -> entrySaved("Asistencia", response, v -> showPeaceHouse()));
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Cancelar", view -> showPeaceHouse());
  }

  /**
   * Removes every character except digits and plus. An 11-digit number that starts with 0 becomes
   * +58 followed by the remaining digits: for example 0414-123.4567 gives 04141234567, then
   * +584141234567. A 12-digit number that starts with 58 just gets a leading plus. Anything else
   * is returned as stripped, and the callers then require a plus and 10 to 15 digits.
   */
  private String normalizePhone(String value) {
    String phone = value.replaceAll("[^0-9+]", "");
    if (phone.startsWith("0") && phone.length() == 11) return "+58" + phone.substring(1);
    if (phone.startsWith("58") && phone.length() == 12) return "+" + phone;
    return phone;
  }

  private void showAffirmation() {
    if (!hasModule("affirmation")) { showHome(); return; }
    // As in showPeaceHouse, the entry options are reloaded before the menu is built, and each form
    // appears only if its submenu key is granted.
    loadEntryOptions(ignored -> {
      clearScreen("Afirmación · cargar información");
      if (canEnter("affirmation_believer")) button("Registrar nuevo creyente", view -> newBelieverForm());
      if (canEnter("affirmation_visit")) button("Registrar visita de nuevo creyente", view -> visitForm());
      if (canEnter("affirmation_assignment")) button("Asignación de equipo", view -> teamAssignmentForm("", "", ""));
      card("Planillas", "Las consultas, modificaciones y descargas permanecen en la página web.");
      button("Volver al inicio", view -> showHome());
    });
  }

  /**
   * The first step of a two-step flow. This form asks the server for the believer, the house
   * hierarchy and the responsible person, and teamAssignmentReview then saves. The three
   * parameters prefill the inputs when the review screen's edit button returns here.
   */
  private void teamAssignmentForm(String believerId, String peaceHouseCode, String responsibleId) {
    if (!canEnter("affirmation_assignment")) { showAffirmation(); return; }
    clearScreen("Asignación de equipo");
    card("Nuevo creyente",
        "Vincula a la persona con una Casa de Paz aprobada y un responsable registrado. Podrás revisar los nombres antes de guardar.");
    EditText believer = field("Cédula del nuevo creyente *", believerId);
    Spinner house = peaceHousePicker(peaceHouseCode);
    EditText responsible = field("Cédula de la persona responsable *", responsibleId);
    button("Revisar asignación", view -> {
      // Both ids are uppercased before lookup, and the uppercased values are also what the review
      // screen later sends.
      String nationalId = value(believer).toUpperCase(Locale.ROOT);
      String selectedHouse = pickedCode(house);
      String selectedResponsible = value(responsible).toUpperCase(Locale.ROOT);
      if (nationalId.isEmpty() || selectedHouse.isEmpty() || selectedResponsible.isEmpty()) {
        card("Faltan datos", "Indica ambas cédulas y selecciona una Casa de Paz.");
        return;
      }
      try {
        // Each query value is URL-encoded, because ids and codes come straight from user input.
        // The checked encoding exception is caught by the generic verification notice below.
        String path = "/api/affirmation/team-assignments/context?nationalId=" +
            URLEncoder.encode(nationalId, "UTF-8") + "&code=" +
            URLEncoder.encode(selectedHouse, "UTF-8") + "&responsibleNationalId=" +
            URLEncoder.encode(selectedResponsible, "UTF-8");
        api("GET", path, null, "", context -> {
          JSONObject person = context.optJSONObject("believer");
          JSONObject hierarchy = context.optJSONObject("hierarchy");
          JSONObject responsibleContext = context.optJSONObject("responsible");
          // All three context objects are required. When one is missing, the three error texts are
          // joined with spaces, and a missing key adds an empty string, or a generic notice is
          // shown when errors is absent.
          if (person == null || hierarchy == null || responsibleContext == null) {
            JSONObject errors = context.optJSONObject("errors");
            card("Revisa los datos", errors == null
                ? "No se encontró el creyente, la Casa de Paz o el responsable."
                : errors.optString("believer") + " " + errors.optString("hierarchy") + " " + errors.optString("responsible"));
            return;
          }
          teamAssignmentReview(nationalId, selectedHouse, selectedResponsible,
              person, hierarchy, responsibleContext);
        });
      } catch (Exception error) { card("Aviso", "No se pudo verificar la asignación."); }
    });
    button("Cancelar", view -> showAffirmation());
  }

  /**
   * Shows the names the server resolved next to the ids the user typed. The POST sends the typed
   * ids and code, not values taken from the context objects.
   */
  private void teamAssignmentReview(String nationalId, String peaceHouseCode, String responsibleId,
      JSONObject believer, JSONObject hierarchy, JSONObject responsible) {
    clearScreen("Revisar asignación");
    card("Nuevo creyente", believer.optString("fullName") + "\nCédula: " + nationalId);
    card("Equipo asignado", hierarchy.optString("peaceHouseName") + "\nCódigo: " +
        peaceHouseCode + "\nIglesia: " + hierarchy.optString("churchName"));
    card("Responsable", responsible.optString("fullName") + "\nCédula: " + responsibleId);
    button("Guardar asignación", view -> {
      try {
        api("POST", "/api/affirmation/team-assignments", new JSONObject()
            .put("nationalId", nationalId)
            .put("peaceHouseCode", peaceHouseCode)
            .put("responsibleNationalId", responsibleId), "",
            response -> entrySaved("Asignación de equipo", response, v -> showAffirmation()));
      } catch (Exception error) { card("Aviso", "No se pudo guardar la asignación."); }
    });
    // Returns to the form with the three values prefilled, so a correction costs only one more
    // lookup.
    button("Modificar datos", view -> teamAssignmentForm(nationalId, peaceHouseCode, responsibleId));
    button("Volver a Afirmación", view -> showAffirmation());
  }

  private void newBelieverForm() {
    if (!canEnter("affirmation_believer")) { showAffirmation(); return; }
    clearScreen("Nuevo creyente");
    EditText date = field("Fecha AAAA-MM-DD *", todayInVenezuela());
    // act uses "code · label" entries so that confesion-fe or reconciliacion is sent, and
    // confesion-fe is preselected.
    Spinner act = picker("Tipo de acto *", new ArrayList<>(Arrays.asList("Selecciona acto", "confesion-fe · Confesión de fe", "reconciliacion · Reconciliación")), "confesion-fe");
    EditText id = field("Cédula *", "");
    EditText name = field("Nombre completo *", "");
    EditText address = field("Dirección *", "");
    EditText reference = field("Punto de referencia", "");
    EditText phone = field("Teléfono * (0414… o +58…)", "");
    EditText invited = field("Persona que invitó *", "");
    EditText notes = field("Petición de oración y observaciones", "");
    button("Guardar nuevo creyente", view -> {
      String normalized = normalizePhone(value(phone));
      // The phone is normalized before validation, and the normalized form is what gets sent.
      // Numbers without a country prefix that normalizePhone cannot rewrite fail the +10-15 digit
      // rule.
      if (!value(date).matches("\\d{4}-\\d{2}-\\d{2}") || pickedCode(act).isEmpty() || value(id).isEmpty() || value(name).isEmpty() || value(address).isEmpty() || !normalized.matches("\\+[0-9]{10,15}") || value(invited).isEmpty()) {
        card("Faltan datos", "Completa todos los campos obligatorios y verifica el teléfono.");
        return;
      }
      try {
        api("POST", "/api/affirmation/new-believers", new JSONObject()
            .put("sheetDate", value(date)).put("actType", pickedCode(act))
            .put("nationalId", value(id).toUpperCase(Locale.ROOT)).put("fullName", value(name))
            .put("address", value(address)).put("referencePoint", value(reference))
            .put("phone", normalized).put("invitedBy", value(invited))
            .put("convertedToLoveImpact", false).put("notes", value(notes)), "",
            response -> entrySaved("Nuevo creyente", response, v -> showAffirmation()));
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Cancelar", view -> showAffirmation());
  }

  /**
   * Each yes/no box starts checked. The user must uncheck a box to record a negative answer, which
   * then makes its reason field required.
   */
  private CheckBox yesNo(String label) {
    CheckBox box = new CheckBox(this); box.setText(label); box.setChecked(true); content.addView(box); return box;
  }

  private void visitForm() {
    if (!canEnter("affirmation_visit")) { showAffirmation(); return; }
    clearScreen("Visita de nuevo creyente");
    card("Requisito", "El creyente debe tener una asignación activa. El servidor confirmará la fecha, tu iglesia y la semana abierta.");
    EditText id = field("Cédula del creyente *", "");
    EditText date = field("Fecha de visita AAAA-MM-DD *", todayInVenezuela());
    EditText profile = field("Perfil espiritual *", "");
    CheckBox visited = yesNo("Se realizó la visita");
    EditText visitReason = field("Si no, explica por qué", "");
    CheckBox celebration = yesNo("Fue invitado a la celebración");
    EditText celebrationReason = field("Si no, explica por qué", "");
    CheckBox peaceHouse = yesNo("Fue invitado a Casa de Paz");
    EditText peaceReason = field("Si no, explica por qué", "");
    CheckBox address = yesNo("La dirección era correcta");
    EditText addressReason = field("Si no, explica la dirección", "");
    EditText notes = field("Observaciones", "");
    button("Guardar visita", view -> {
      // Each unchecked box needs its matching reason. Reasons typed next to checked boxes are
      // still sent, because all four reason fields go into the request.
      if (value(id).isEmpty() || !value(date).matches("\\d{4}-\\d{2}-\\d{2}") || value(profile).isEmpty() || (!visited.isChecked() && value(visitReason).isEmpty()) || (!celebration.isChecked() && value(celebrationReason).isEmpty()) || (!peaceHouse.isChecked() && value(peaceReason).isEmpty()) || (!address.isChecked() && value(addressReason).isEmpty())) {
        card("Faltan datos", "Completa el perfil y explica cada respuesta negativa.");
        return;
      }
      try {
        api("POST", "/api/affirmation/visits", new JSONObject()
            .put("nationalId", value(id).toUpperCase(Locale.ROOT)).put("visitDate", value(date))
            .put("spiritualProfile", value(profile))
            .put("visitCompleted", visited.isChecked()).put("visitNotCompletedReason", value(visitReason))
            .put("invitedToCelebration", celebration.isChecked()).put("celebrationNotInvitedReason", value(celebrationReason))
            .put("invitedToPeaceHouse", peaceHouse.isChecked()).put("peaceHouseNotInvitedReason", value(peaceReason))
            .put("addressCorrect", address.isChecked()).put("incorrectAddressReason", value(addressReason))
            .put("notes", value(notes)), "",
            response -> entrySaved("Visita", response, v -> showAffirmation()));
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Cancelar", view -> showAffirmation());
  }

  private void showDiscipleship() {
    if (!hasModule("discipleship")) { showHome(); return; }
    loadEntryOptions(ignored -> {
      clearScreen("Discipulado · suministrar información");
      if (canEnter("discipleship_registration")) button("Registrar discípulos", view -> discipleshipForm());
      card("Consulta y planillas", "Los reportes detallados, modificaciones y descargas están en la página web.");
      button("Volver al inicio", view -> showHome());
    });
  }

  private void discipleshipForm() {
    if (!canEnter("discipleship_registration")) { showDiscipleship(); return; }
    clearScreen("Registro de discipulado");
    card("Personas registradas", "El discipulador y los discípulos deben existir en OBROZA. Para inscripciones manuales y cambios de equipo, utiliza la página web.");
    EditText disciplerId = field("Cédula del discipulador *", "");
    EditText disciplerPhone = field("Teléfono del discipulador *", "");
    EditText disciplerEmail = field("Correo del discipulador *", "");
    section("Discípulos");
    // The disciples are kept in this form's closure until the group is saved. Each entry is marked
    // manual false with an empty name, so it must match a person already registered on the server.
    JSONArray disciples = new JSONArray();
    EditText discipleId = field("Cédula del discípulo", "");
    EditText disciplePhone = field("Teléfono del discípulo", "");
    button("Agregar discípulo", view -> {
      String id = value(discipleId).toUpperCase(Locale.ROOT);
      String phone = normalizePhone(value(disciplePhone));
      // Each disciple's phone goes through the same normalization and +10-15 digit rule as the
      // discipler's.
      if (id.isEmpty() || !phone.matches("\\+[0-9]{10,15}")) { card("Faltan datos", "Completa la cédula y un teléfono válido."); return; }
      // A disciple is refused when the uppercased id is already in the list, which keeps the group
      // free of duplicates.
      for (int i = 0; i < disciples.length(); i++) if (id.equals(disciples.optJSONObject(i).optString("nationalId"))) { card("Duplicado", "Este discípulo ya está en la lista."); return; }
      try {
        disciples.put(new JSONObject().put("nationalId", id).put("phone", phone).put("fullName", "").put("manual", false));
        card("Discípulo agregado", id);
        discipleId.setText(""); disciplePhone.setText("");
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Guardar grupo de discipulado", view -> {
      String phone = normalizePhone(value(disciplerPhone));
      if (value(disciplerId).isEmpty() || !phone.matches("\\+[0-9]{10,15}") || !value(disciplerEmail).matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+") || disciples.length() == 0) {
        card("Faltan datos", "Completa el discipulador y agrega al menos un discípulo.");
        return;
      }
      try {
        api("POST", "/api/discipleship/groups", new JSONObject()
            .put("disciplerNationalId", value(disciplerId).toUpperCase(Locale.ROOT))
            .put("disciplerPhone", phone).put("disciplerEmail", value(disciplerEmail).toLowerCase(Locale.ROOT))
            .put("disciples", disciples), "",
            response -> entrySaved("Discipulado", response, v -> showDiscipleship()));
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Cancelar", view -> showDiscipleship());
  }

  /**
   * A category button is created only when its submenu is granted. The three parallel arrays are
   * read at the same index i.
   */
  private void showCodeTypes() {
    if (!hasModule("codes")) { showHome(); return; }
    clearScreen("Creación y consulta de códigos");
    for (int i = 0; i < CODE_CATEGORIES.length; i++) {
      if (!hasSubmenu(CODE_SUBMENUS[i])) continue;
      final String type = CODE_CATEGORIES[i];
      final String title = CODE_TITLES[i];
      button(title, view -> showCodes(type, title));
    }
    button("Volver al inicio", view -> showHome());
  }

  private void showWorkReports() {
    if (!hasModule("work_reports")) { showHome(); return; }
    clearScreen("Cargando niveles de reporte…");
    api("GET", "/api/native/main/work-reports", null, "", this::renderWorkReports);
  }

  /**
   * levels is an array of objects with key, label and a codes array. The level key becomes
   * reportType and the chosen code becomes code in the summary query.
   */
  private void renderWorkReports(JSONObject data) {
    clearScreen("Reportes de trabajo");
    JSONArray levels = data.optJSONArray("levels");
    if (levels == null || levels.length() == 0) {
      card("Sin nivel asignado", "No hay un reporte de trabajo habilitado para tu cargo.");
      button("Volver al inicio", view -> showHome());
      return;
    }
    ArrayList<String> levelOptions = new ArrayList<>();
    levelOptions.add("Selecciona el nivel");
    for (int i = 0; i < levels.length(); i++) {
      JSONObject level = levels.optJSONObject(i);
      if (level != null) levelOptions.add(level.optString("key") + " · " + level.optString("label"));
    }
    Spinner level = picker("Nivel de reporte", levelOptions, "");
    // The code list starts with only its placeholder. It is filled by the level listener below
    // each time a level is chosen.
    Spinner code = picker("Código", new ArrayList<>(Collections.singletonList("Selecciona un código")), "");
    // Spinner position p is matched to levels[p-1], because position 0 is the placeholder.
    // Choosing the placeholder leaves only "Selecciona un código". Setting a new adapter also
    // drops any code chosen before.
    level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> values = new ArrayList<>();
        values.add("Selecciona un código");
        JSONObject selected = position > 0 ? levels.optJSONObject(position - 1) : null;
        JSONArray codes = selected == null ? null : selected.optJSONArray("codes");
        if (codes != null) for (int i = 0; i < codes.length(); i++) {
          JSONObject item = codes.optJSONObject(i);
          if (item != null) values.add(item.optString("code") + " · " + item.optString("name"));
        }
        code.setAdapter(new ArrayAdapter<>(MainActivity.this,
            android.R.layout.simple_spinner_dropdown_item, values));
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    ArrayList<String> periods = new ArrayList<>();
    periods.add("Selecciona el período");
    periods.add("month · Mensual");
    periods.add("quarter · Trimestral");
    periods.add("year · Anual");
    // The period list uses "code · label" entries so month, quarter or year is sent, and month is
    // preselected.
    Spinner type = picker("Período", periods, "month");
    Calendar today = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
    EditText year = field("Año (2020-2100)", String.valueOf(today.get(Calendar.YEAR)));
    String[] months = { "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre" };
    ArrayList<String> monthOptions = new ArrayList<>();
    monthOptions.add("Selecciona el mes");
    for (int i = 0; i < months.length; i++) monthOptions.add((i + 1) + " · " + months[i]);
    // The current month number is preselected through picker's prefix match. In March the value 3
    // matches "3 · Marzo".
    Spinner month = picker("Mes (si es mensual)", monthOptions, String.valueOf(today.get(Calendar.MONTH) + 1));
    ArrayList<String> quarters = new ArrayList<>();
    quarters.add("Selecciona el trimestre");
    for (int i = 1; i <= 4; i++) quarters.add(i + " · Trimestre " + i);
    // Calendar.MONTH is zero-based, so integer division by 3 plus 1 gives the quarter. August has
    // MONTH 7, and 7/3 is 2, giving quarter 3.
    Spinner quarter = picker("Trimestre (si es trimestral)", quarters, String.valueOf((today.get(Calendar.MONTH) / 3) + 1));
    card("Consulta móvil", "El resumen se muestra aquí. Para el reporte completo y su descarga, entra a la página web.");
    button("Ver resumen del período", view -> {
      String selectedLevel = pickedCode(level);
      String selectedCode = pickedCode(code);
      String selectedType = pickedCode(type);
      // A year that does not parse stays 0, and the 2020-2100 range check below then rejects it.
      int selectedYear = 0;
      try { selectedYear = Integer.parseInt(year.getText().toString().trim()); }
      catch (NumberFormatException ignored) {}
      // A month is required only for the month period type and a quarter only for the quarter
      // type. The year range check applies to every type.
      if (selectedLevel.isEmpty() || selectedCode.isEmpty() || selectedType.isEmpty() || selectedYear < 2020 || selectedYear > 2100 || ("month".equals(selectedType) && pickedCode(month).isEmpty()) || ("quarter".equals(selectedType) && pickedCode(quarter).isEmpty())) {
        card("Faltan datos", "Selecciona nivel, código y período válidos.");
        return;
      }
      try {
        // Only the code is URL-encoded. Level, type and year come from server keys or integers,
        // and month and quarter are always appended, even when empty.
        String path = "/api/native/main/work-report-summary?code=" + URLEncoder.encode(selectedCode, "UTF-8")
            + "&reportType=" + selectedLevel
            + "&periodType=" + selectedType + "&year=" + selectedYear
            + "&month=" + pickedCode(month) + "&quarter=" + pickedCode(quarter);
        api("GET", path, null, "", this::renderWorkReportSummary);
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Volver al inicio", view -> showHome());
  }

  /**
   * Every count is read with optInt, so a missing field shows 0. The team and period headers fall
   * back to "Equipo" and an empty line.
   */
  private void renderWorkReportSummary(JSONObject data) {
    JSONObject team = data.optJSONObject("team");
    JSONObject period = data.optJSONObject("period");
    clearScreen("Resumen de trabajo");
    card(team == null ? "Equipo" : team.optString("code") + " · " + team.optString("name"),
        period == null ? "" : "Del " + period.optString("start") + " al " + period.optString("end"));
    card("Casas de Paz y reuniones", "Casas: " + data.optInt("peaceHouses")
        + "\nReuniones reportadas: " + data.optInt("meetings")
        + "\nAsistentes: " + data.optInt("attendees")
        + "\nConfesiones de fe: " + data.optInt("faithConfessions"));
    card("Evangelismo", "Reportes: " + data.optInt("evangelismReports")
        + "\nPersonas evangelizadas: " + data.optInt("evangelized")
        + "\nConfesiones: " + data.optInt("evangelismConfessions"));
    card("Otros registros", "Ofrendas: " + data.optInt("offeringReports")
        + "\nReportes de asistencia: " + data.optInt("attendanceReports")
        + "\nAsistencias: " + data.optInt("attendanceScans"));
    card("Reporte completo", "La descarga y el desglose detallado por equipo permanecen en www.portal.example.");
    button("Otro período", view -> showWorkReports());
    button("Inicio", view -> showHome());
  }

  private void showCodes(String type, String title) {
    if (!hasModule("codes")) { showHome(); return; }
    clearScreen("Cargando códigos de " + title.toLowerCase(Locale.ROOT) + "…");
    // The type comes from CODE_CATEGORIES and is placed in the query unencoded. renderCodes then
    // receives the same type and title so its buttons can return to this list.
    api("GET", "/api/native/main/codes?type=" + type, null, "", data -> renderCodes(type, title, data));
  }

  /**
   * records are code objects and actions is a string array checked by hasAction. The create,
   * update and delete buttons appear only for the actions the server granted on this list.
   */
  private void renderCodes(String type, String title, JSONObject data) {
    clearScreen("Códigos de " + title.toLowerCase(Locale.ROOT));
    JSONArray codes = data.optJSONArray("records");
    JSONArray actions = data.optJSONArray("actions");
    if (codes == null) codes = new JSONArray();
    card("Registros", codes.length() + " códigos en tu ámbito autorizado.");
    if (hasAction(actions, "create")) button("Crear código", view -> codeForm(type, title, null));
    for (int i = 0; i < codes.length(); i++) {
      JSONObject code = codes.optJSONObject(i);
      if (code == null) continue;
      final String identifier = code.optString("code");
      // Church codes also show the pastor's name and whether a logo is stored, where a
      // logoAvailable value of 1 counts as stored.
      card(identifier + " · " + code.optString("name"), "Estado: " + code.optString("status") + "\nUso: " + (code.optInt("active") == 1 ? "Activo" : "Desactivado") + ("iglesia".equals(type) ? "\nPastor: " + code.optString("pastorName") + "\nLogo: " + (code.optInt("logoAvailable") == 1 ? "Cargado" : "Pendiente") : ""));
      button("Ver datos · " + identifier, view -> codeDetail(type, title, code));
      if (hasAction(actions, "update")) button("Editar · " + identifier, view -> codeForm(type, title, code));
      // The button label reflects the current active flag: 1 offers deactivation and anything else
      // offers activation.
      if (hasAction(actions, "update")) button((code.optInt("active") == 1 ? "Desactivar · " : "Activar · ") + identifier, view -> requestCodeActivation(code, type, title));
      if (hasAction(actions, "delete")) button("Eliminar · " + identifier, view -> confirmCodeDelete(code.optInt("id"), identifier, type, title));
    }
    button("Volver a categorías", view -> showCodeTypes());
  }

  /**
   * Shows the record already fetched for the list, without another request. The extra church and
   * pastor card appears only for the iglesia type.
   */
  private void codeDetail(String type, String title, JSONObject code) {
    clearScreen("Código " + code.optString("code"));
    card("Registro", "Nombre: " + code.optString("name") + "\nEstado: " + code.optString("status") + "\nUso: " + (code.optInt("active") == 1 ? "Activo" : "Desactivado") + "\nCreado: " + venezuelaDate(code.optLong("createdAt")) + "\nActualizado: " + venezuelaDate(code.optLong("updatedAt")));
    if ("iglesia".equals(type)) card("Iglesia y pastor", "Dirección: " + code.optString("churchAddress") + "\nTeléfono: " + code.optString("churchPhone") + "\nCorreo: " + code.optString("churchEmail") + "\nPastor: " + code.optString("pastorName") + "\nTeléfono del pastor: " + code.optString("pastorPhone") + "\nCorreo del pastor: " + code.optString("pastorEmail") + "\nDirección del pastor: " + code.optString("pastorAddress"));
    button("Volver", view -> showCodes(type, title));
  }

  /**
   * A null existing means create, sent as POST, and a record means edit, sent as PUT with its id.
   * The code input is disabled while editing but is still read and sent.
   */
  private void codeForm(String type, String title, JSONObject existing) {
    clearScreen(existing == null ? "Nuevo código de " + title : "Editar código " + existing.optString("code"));
    EditText code = field("Código *", existing == null ? "" : existing.optString("code"));
    code.setEnabled(existing == null);
    if (existing != null) card("Cambio de código", "Para cambiar el identificador usa Cambios de Código y Traslados, con la aprobación correspondiente.");
    EditText name = field("Nombre *", existing == null ? "" : existing.optString("name"));
    // extra is filled only for the iglesia type. For other types its seven slots stay null and are
    // never read, because the save path checks the same type.
    EditText[] extra = new EditText[7];
    // keys and labels are parallel. Entry i is both the JSON field name and the visible label of
    // extra[i].
    String[] keys = { "churchAddress", "churchPhone", "churchEmail", "pastorName", "pastorPhone", "pastorEmail", "pastorAddress" };
    String[] labels = { "Dirección de la iglesia", "Teléfono de la iglesia", "Correo de la iglesia", "Nombre del pastor", "Teléfono del pastor", "Correo del pastor", "Dirección del pastor" };
    if ("iglesia".equals(type)) {
      for (int i = 0; i < extra.length; i++) extra[i] = field(labels[i] + " *", existing == null ? "" : existing.optString(keys[i]));
      card("Logo transparente", "Después de guardar el código puedes elegir el logo PNG de esta iglesia. Se preparará sin fondo para las planillas.");
    }
    button(existing == null ? "Enviar código para aprobación" : "Guardar cambios", view -> {
      // The identifier is trimmed and uppercased before sending, so codes typed in lower case are
      // stored the same way.
      String normalized = code.getText().toString().trim().toUpperCase(Locale.ROOT);
      String display = name.getText().toString().trim();
      if (normalized.isEmpty() || display.isEmpty()) { card("Faltan datos", "Completa código y nombre."); return; }
      try {
        JSONObject request = new JSONObject().put("type", type).put("code", normalized).put("name", display);
        if (existing != null) request.put("id", existing.optInt("id"));
        // The first empty church or pastor field stops the save with a notice before any request
        // is sent.
        if ("iglesia".equals(type)) for (int i = 0; i < extra.length; i++) {
          String value = extra[i].getText().toString().trim();
          if (value.isEmpty()) { card("Faltan datos", "Completa todos los datos de la iglesia y del pastor."); return; }
          request.put(keys[i], value);
        }
        api(existing == null ? "POST" : "PUT", "/api/codes", request, "", data -> {
          if ("iglesia".equals(type)) {
            // The new record's id comes from the response, falling back to the edited record's id
            // or 0. A 0 makes chooseChurchLogo refuse with a notice.
            final int codeId = data.optInt("id", existing == null ? 0 : existing.optInt("id"));
            new AlertDialog.Builder(this)
                .setTitle("Logo de la iglesia")
                .setMessage("¿Deseas cargar ahora el logo PNG transparente?")
                .setNegativeButton("Después", (dialog, which) -> showCodes(type, title))
                .setPositiveButton("Seleccionar PNG", (dialog, which) -> chooseChurchLogo(codeId))
                .show();
          } else showCodes(type, title);
        });
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    // Changing the logo directly is offered only when editing an existing church, because a new
    // code has no id yet.
    if (existing != null && "iglesia".equals(type)) button("Cambiar logo PNG", view -> chooseChurchLogo(existing.optInt("id")));
    button("Cancelar", view -> showCodes(type, title));
  }

  /**
   * activate is true whenever active is not exactly 1. The change is posted as an activation
   * request for the code module, not applied to the code directly.
   */
  private void requestCodeActivation(JSONObject code, String type, String title) {
    final boolean activate = code.optInt("active") != 1;
    new AlertDialog.Builder(this)
        .setTitle(activate ? "Activar código" : "Desactivar código")
        .setMessage("¿Enviar el cambio de estado de " + code.optString("code") + "?")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Confirmar", (dialog, which) -> {
          try {
            api("POST", "/api/activation-requests", new JSONObject()
                .put("module", "code").put("entityId", code.optInt("id")).put("active", activate), "",
                data -> { showCodes(type, title); Toast.makeText(this, data.optString("message", "Solicitud enviada"), Toast.LENGTH_LONG).show(); });
          } catch (Exception error) { card("Aviso", error.getMessage()); }
        }).show();
  }

  /**
   * The id travels in the query string of a DELETE with no body. The list is reloaded only after
   * the server answers.
   */
  private void confirmCodeDelete(int id, String code, String type, String title) {
    new AlertDialog.Builder(this)
        .setTitle("Eliminar código")
        .setMessage("¿Eliminar definitivamente " + code + "? Los datos asociados podrían verse afectados.")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Eliminar", (dialog, which) -> api("DELETE", "/api/codes?id=" + id, null, "", data -> showCodes(type, title))).show();
  }

  /**
   * Refuses ids of zero or below. Otherwise it remembers the id for prepareChurchLogo and opens a
   * document picker limited to PNG, and the result arrives in onActivityResult under
   * CHURCH_LOGO_REQUEST.
   */
  private void chooseChurchLogo(int codeId) {
    if (codeId <= 0) { card("Aviso", "Guarda la iglesia antes de cargar su logo."); return; }
    pendingLogoCodeId = codeId;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.setType("image/png");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(intent, CHURCH_LOGO_REQUEST);
  }

  private void openProfile() {
    clearScreen("Cargando mi perfil…");
    api("GET", "/api/native/main/profile", null, "", this::renderProfile);
  }

  /**
   * The pending documents are cleared on every render, so files picked during an earlier visit to
   * the profile are never uploaded.
   */
  private void renderProfile(JSONObject data) {
    JSONObject user = data.optJSONObject("user");
    if (user == null) { showHome(); return; }
    authorizationDocument = null;
    guardianIdDocument = null;
    JSONArray codes = data.optJSONArray("codes");
    if (codes == null) codes = new JSONArray();
    clearScreen("Mi perfil y permisos de acceso");
    card("Cuenta", user.optString("email") + "\nEstado: " + user.optString("status"));
    // Splits the display name at the first run of whitespace and uses it only when firstName or
    // lastName is missing. "Ana María Pérez" gives "Ana" and "María Pérez", and a blank name gives
    // a single empty part.
    String[] split = user.optString("name", "").trim().split("\\s+", 2);
    EditText first = field("Nombre", user.optString("firstName", split[0]));
    EditText last = field("Apellido", user.optString("lastName", split.length > 1 ? split[1] : ""));
    EditText phone = field("Teléfono", user.optString("phone"));
    EditText birthDate = field("Fecha de nacimiento (AAAA-MM-DD)", user.optString("birthDate"));
    ArrayList<String> churches = new ArrayList<>();
    churches.add("Selecciona una iglesia");
    for (int i = 0; i < codes.length(); i++) {
      JSONObject code = codes.optJSONObject(i);
      // Only codes of type iglesia are listed as churches, in "code · name" form.
      if (code != null && "iglesia".equals(code.optString("type"))) churches.add(code.optString("code") + " · " + code.optString("name"));
    }
    Spinner church = picker("Iglesia", churches, "");
    // The user's church is matched against the text after the separator, which is the name part,
    // not the code part.
    for (int i = 1; i < churches.size(); i++) if (churches.get(i).endsWith(" · " + user.optString("church"))) { church.setSelection(i); break; }
    ArrayList<String> positions = new ArrayList<>();
    positions.add("Selecciona un cargo");
    for (String position : POSITIONS) positions.add(position);
    Spinner position = picker("Cargo", positions, user.optString("churchPosition"));
    Spinner positionCode = picker("Código del cargo", new ArrayList<>(Collections.singletonList("Selecciona un código")), "");
    // The stored position code is reselected whenever the position changes and that code appears
    // in the rebuilt list. Otherwise the code list falls back to its placeholder.
    String selectedCode = user.optString("positionCode");
    final JSONArray codeList = codes;
    position.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
        ArrayList<String> values = new ArrayList<>();
        values.add("Selecciona un código");
        // POSITIONS and POSITION_CODE_TYPES are index-aligned. Spinner index i, counted after the
        // placeholder, uses POSITION_CODE_TYPES[i-1], so Colaborador and Líder both list casa-paz
        // codes and Pastor lists iglesia codes. Reordering either array changes which codes each
        // position offers. Index 0 uses an empty type, which no code with a type set matches.
        String codeType = index > 0 ? POSITION_CODE_TYPES[index - 1] : "";
        int selectedIndex = 0;
        for (int i = 0; i < codeList.length(); i++) {
          JSONObject code = codeList.optJSONObject(i);
          if (code == null || !codeType.equals(code.optString("type"))) continue;
          values.add(code.optString("code") + " · " + code.optString("name"));
          if (code.optString("code").equals(selectedCode)) selectedIndex = values.size() - 1;
        }
        // A new adapter is installed on each position change, followed by an explicit selection,
        // so codes from the previous position never remain.
        positionCode.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, values));
        positionCode.setSelection(selectedIndex);
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    // Each consent box starts checked when its acceptance timestamp is above zero, which lets a
    // returning user save without checking them again.
    CheckBox userPolicy = consent("Acepto la política de uso", user.optLong("usePolicyAcceptedAt") > 0);
    CheckBox privacy = consent("Acepto la privacidad", user.optLong("privacyAcceptedAt") > 0);
    CheckBox deletion = consent("Acepto la política de eliminación de datos", user.optLong("dataDeletionAcceptedAt") > 0);
    CheckBox terms = consent("Acepto los términos", user.optLong("termsAcceptedAt") > 0);
    card("Menores de edad", "Si eres menor de 18 años, adjunta autorización y cédula de tu representante en PDF, JPG o PNG (máximo 5 MB cada uno).");
    button("Adjuntar autorización", view -> chooseDocument(AUTHORIZATION_REQUEST));
    button("Adjuntar cédula del representante", view -> chooseDocument(GUARDIAN_ID_REQUEST));
    button("Guardar perfil", view -> {
      String selectedChurch = String.valueOf(church.getSelectedItem());
      int separator = selectedChurch.indexOf(" · ");
      // Everything after the first separator is taken, so this sends the name part of the "code ·
      // name" entry. It is empty only while the placeholder is selected.
      String churchCode = separator < 0 ? "" : selectedChurch.substring(separator + 3);
      // The position is sent as its full label, for example Pastor, because these entries have no
      // "code · label" separator.
      String selectedPosition = position.getSelectedItemPosition() > 0 ? String.valueOf(position.getSelectedItem()) : "";
      String birthValue = birthDate.getText().toString().trim();
      if (first.getText().toString().trim().isEmpty() || last.getText().toString().trim().isEmpty() || phone.getText().toString().trim().isEmpty() || !birthValue.matches("\\d{4}-\\d{2}-\\d{2}") || churchCode.isEmpty() || selectedPosition.isEmpty() || pickedCode(positionCode).isEmpty()) {
        card("Faltan datos", "Completa los datos personales, iglesia, cargo y código.");
        return;
      }
      // Saving needs all four policies accepted, and the body then sends all four flags as true.
      if (!userPolicy.isChecked() || !privacy.isChecked() || !deletion.isChecked() || !terms.isChecked()) {
        card("Faltan aceptaciones", "Debes aceptar las cuatro políticas para continuar."); return;
      }
      // A minor needs each guardian document either already stored on the server, as a non-empty
      // string key, or newly attached in this session. One missing document is enough to block the
      // save.
      if (isMinor(birthValue) && ((!hasStoredDocument(user, "guardianAuthorizationKey") && authorizationDocument == null) || (!hasStoredDocument(user, "guardianIdKey") && guardianIdDocument == null))) {
        card("Faltan documentos", "Adjunta la autorización y cédula del representante."); return;
      }
      try {
        JSONObject request = new JSONObject().put("firstName", first.getText().toString().trim())
            .put("lastName", last.getText().toString().trim()).put("phone", phone.getText().toString().trim())
            .put("birthDate", birthValue).put("church", churchCode).put("churchPosition", selectedPosition)
            .put("positionCode", pickedCode(positionCode)).put("usePolicyAccepted", true)
            .put("privacyAccepted", true).put("dataDeletionAccepted", true).put("termsAccepted", true);
        // The body and both pending documents with their MIME types are passed to the inherited
        // updateMainProfile. On success the buffers are cleared and the home screen is reloaded,
        // so setupComplete is read again.
        updateMainProfile(request, authorizationDocument, authorizationMime, guardianIdDocument, guardianIdMime,
            ignored -> { authorizationDocument = null; guardianIdDocument = null; showHome(); });
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Volver", view -> showHome());
  }

  private CheckBox consent(String label, boolean checked) {
    CheckBox box = new CheckBox(this); box.setText(label); box.setChecked(checked); content.addView(box); return box;
  }

  /**
   * Only a non-empty string counts as a stored document. A JSON null, a number or a missing key
   * all count as no document.
   */
  private boolean hasStoredDocument(JSONObject user, String key) {
    Object value = user.opt(key);
    return value instanceof String && !((String) value).isEmpty();
  }

  /**
   * Counts the years between the birth date and today in Caracas time, minus one when the birthday
   * has not yet come this year. Born on day 15 of month 6 and checked on day 14 of month 6
   * eighteen years later gives 18 - 1 = 17, so a minor. A date that does not parse also counts as
   * a minor.
   */
  private boolean isMinor(String birthDate) {
    try {
      int year = Integer.parseInt(birthDate.substring(0, 4));
      int month = Integer.parseInt(birthDate.substring(5, 7));
      int day = Integer.parseInt(birthDate.substring(8, 10));
      Calendar today = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
      int age = today.get(Calendar.YEAR) - year;
      if (today.get(Calendar.MONTH) + 1 < month ||
          (today.get(Calendar.MONTH) + 1 == month && today.get(Calendar.DAY_OF_MONTH) < day)) age--;
      return age < 18;
    } catch (Exception error) { return true; }
  }

  /**
   * Opens the system document picker limited to PDF, JPEG and PNG. The result comes back to
   * onActivityResult with the same request code, which decides which buffer it fills.
   */
  private void chooseDocument(int requestCode) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/pdf", "image/jpeg", "image/png" });
    startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The logo result is handled first and always returns, so it never reaches the document
    // branch. A cancelled or empty logo result just does nothing.
    if (requestCode == CHURCH_LOGO_REQUEST) {
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        prepareChurchLogo(data.getData());
      }
      return;
    }
    // Results for other request codes, cancelled pickers and results without a URI are ignored,
    // and the buffers stay as they were.
    if ((requestCode != AUTHORIZATION_REQUEST && requestCode != GUARDIAN_ID_REQUEST) ||
        resultCode != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    try {
      // The type reported by the content resolver is checked again, and anything other than PDF,
      // JPEG or PNG is rejected with a message.
      String mime = getContentResolver().getType(uri);
      if (!"application/pdf".equals(mime) && !"image/jpeg".equals(mime) && !"image/png".equals(mime)) {
        throw new IllegalArgumentException("Selecciona PDF, JPG o PNG.");
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        if (input == null) throw new IllegalStateException("No se pudo abrir el documento.");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The 5 MiB limit, 5,242,880 bytes, is checked before each chunk is written, so memory
          // never holds more than the limit. With 5,240,000 bytes stored, the next 8,192-byte
          // chunk is refused.
          if (output.size() + read > 5 * 1024 * 1024) throw new IllegalArgumentException("El documento excede 5 MB.");
          output.write(buffer, 0, read);
        }
      }
      // An empty file is rejected even though the read loop never fails on it.
      if (output.size() == 0) throw new IllegalArgumentException("El documento está vacío.");
      // Only the buffer that matches the request code is replaced. A document attached earlier of
      // the other kind is kept.
      if (requestCode == AUTHORIZATION_REQUEST) { authorizationDocument = output.toByteArray(); authorizationMime = mime; }
      else { guardianIdDocument = output.toByteArray(); guardianIdMime = mime; }
      card("Documento listo", "Se adjuntará cuando guardes el perfil.");
    } catch (Exception error) {
      // Every failure in this block, whether type, opening, size or emptiness, is shown as a card
      // with the exception's message, and the previous buffer is kept.
      card("Documento inválido", error.getMessage());
    }
  }

  /**
   * Reads the picked PNG, at most 5 MiB, and checks that it decodes. It then loads a copy scaled
   * down to at most 256 pixels on the longest side and packs it into a custom RGB-plus-alpha
   * format. The original bytes and the packed bytes are uploaded together for pendingLogoCodeId.
   */
  private void prepareChurchLogo(Uri uri) {
    try {
      if (!"image/png".equals(getContentResolver().getType(uri))) {
        throw new IllegalArgumentException("Selecciona un archivo PNG.");
      }
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        if (input == null) throw new IllegalStateException("No se pudo abrir el logo.");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (raw.size() + read > 5 * 1024 * 1024) throw new IllegalArgumentException("El logo excede 5 MB.");
          raw.write(buffer, 0, read);
        }
      }
      byte[] bytes = raw.toByteArray();
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, only the dimensions are read and no bitmap is allocated. If
      // the data cannot be decoded, the reported size stays below 1.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bounds.outWidth < 1 || bounds.outHeight < 1) {
        throw new IllegalArgumentException("El PNG no contiene una imagen válida.");
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      // The power-of-two sample size is doubled until both sides fit within 1024 before the full
      // decode. A 3000x2000 image stops at 4, decoding to 750x500.
      while (bounds.outWidth / options.inSampleSize > 1024
          || bounds.outHeight / options.inSampleSize > 1024) {
        options.inSampleSize *= 2;
      }
      Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      if (decoded == null) throw new IllegalArgumentException("No se pudo leer el logo PNG.");
      // The longest side is brought down to at most 256 and smaller images keep their size,
      // because the factor is capped at 1. A 750x500 decode gives a factor of about 0.341, so
      // 256x171.
      float scale = Math.min(1f, 256f / Math.max(decoded.getWidth(), decoded.getHeight()));
      // Each side is kept at least one pixel, so very thin images still produce a valid bitmap.
      int width = Math.max(1, Math.round(decoded.getWidth() * scale));
      int height = Math.max(1, Math.round(decoded.getHeight() * scale));
      Bitmap resized = Bitmap.createScaledBitmap(decoded, width, height, true);
      int[] pixels = new int[width * height];
      // getPixels fills the array row by row with packed ARGB ints, using width as the row stride.
      resized.getPixels(pixels, 0, width, 0, 0, width, height);
      // Packed logo: magic, size, format flag, plane lengths, then RGB plane followed by alpha plane.
      ByteArrayOutputStream packed = new ByteArrayOutputStream(25 + pixels.length * 4);
      DataOutputStream writer = new DataOutputStream(packed);
      // Eight-byte marker. Together with the two size ints, the flag byte and the two length ints
      // below it makes the 25-byte header counted in the buffer capacity.
      writer.write(new byte[] { 'S', 'A', 'A', 'B', 'Y', 'P', 'D', 'F' });
      // DataOutputStream writes ints big-endian. The width and height are followed by a flag byte
      // of 1, then the RGB plane length, three bytes per pixel, and the alpha plane length, one
      // byte per pixel.
      writer.writeInt(width);
      writer.writeInt(height);
      writer.writeByte(1);
      writer.writeInt(pixels.length * 3);
      writer.writeInt(pixels.length);
      // Red, green and blue are taken from bits 16-23, 8-15 and 0-7 of each ARGB pixel and written
      // in pixel order.
      for (int pixel : pixels) {
        writer.writeByte((pixel >> 16) & 255);
        writer.writeByte((pixel >> 8) & 255);
        writer.writeByte(pixel & 255);
      }
      // The unsigned shift puts the top alpha byte into 0-255 for the separate alpha plane that
      // follows the RGB plane.
      for (int pixel : pixels) writer.writeByte((pixel >>> 24) & 255);
      writer.flush();
      // The scaled bitmap is recycled only when it is a separate object, so a logo that needed no
      // scaling is not recycled twice.
      if (resized != decoded) resized.recycle();
      decoded.recycle();
      // On success the pending id is reset, a toast is shown and the church code list is reloaded.
      // On failure the id is kept, so another pick still targets the same church.
      uploadChurchLogo(pendingLogoCodeId, bytes, packed.toByteArray(), ignored -> {
        pendingLogoCodeId = 0;
        Toast.makeText(this, "Logo guardado para aprobación", Toast.LENGTH_LONG).show();
        showCodes("iglesia", "Iglesias");
      });
    } catch (Exception error) {
      card("Logo inválido", error.getMessage());
    }
  }

  private void showConsultation() {
    if (!hasModule("consultation")) { showHome(); return; }
    // This screen builds its own input instead of using field(), so it can show an example as a
    // hint.
    clearScreen("Consulta de persona por cédula");
    content.addView(text("Número de cédula", 16, INK, true));
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setHint("Ejemplo: V12345678");
    styleField(input);
    button("Buscar historial", view -> {
      String nationalId = input.getText().toString().trim().toUpperCase(Locale.ROOT);
      // The id is trimmed and uppercased, then accepted only with 4 to 24 characters. It is
      // URL-encoded in the query.
      if (nationalId.length() < 4 || nationalId.length() > 24) {
        card("Cédula inválida", "Escribe una cédula válida.");
        return;
      }
      try {
        api("GET", "/api/person-history?nationalId=" + URLEncoder.encode(nationalId, "UTF-8"), null, "", data -> renderHistory(nationalId, data));
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Volver", view -> showHome());
  }

  private void showDashboard() {
    // The dashboard needs a cached account with setupComplete. Otherwise the user is sent back
    // home, where the state is fetched again.
    if (account == null || !account.optBoolean("setupComplete")) { showHome(); return; }
    clearScreen("Cargando resumen…");
    api("GET", "/api/native/main/dashboard", null, "", data -> {
      clearScreen("Resumen de " + data.optString("name", "OBROZA"));
      card("Equipo registrado", "Iglesias: " + data.optInt("churches") + "\nRedes: " + data.optInt("networks") + "\nLíderes: " + data.optInt("leaders") + "\nCasas de Paz: " + data.optInt("peaceHouses") + "\nAlumnos: " + data.optInt("students"));
      card("Pendientes", data.optInt("pendingCount") + " solicitudes o aprobaciones por revisar");
      button("Actualizar resumen", view -> showDashboard());
      button("Volver al inicio", view -> showHome());
    });
  }

  private void showCalendar(int year, int month) {
    if (!hasModule("calendar")) { showHome(); return; }
    Calendar displayed = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
    // clear() removes the time fields before the year, month and day are set. Because Calendar is
    // lenient by default, month 0 or 13 rolls into the previous or next year: year Y month 0
    // becomes December of Y-1.
    displayed.clear();
    displayed.set(year, month - 1, 1);
    // The normalized year and month are kept in final locals, so the request, the buttons and the
    // form all use the rolled-over values.
    final int displayedYear = displayed.get(Calendar.YEAR);
    final int displayedMonth = displayed.get(Calendar.MONTH) + 1;
    clearScreen("Cargando calendario…");
    api("GET", "/api/native/main/calendar?year=" + displayedYear + "&month=" + displayedMonth,
        null, "", data -> {
          // The heading uses a Spanish (Venezuela) month name for the displayed month in Caracas
          // time.
          SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", new Locale("es", "VE"));
          format.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
          clearScreen("Calendario · " + format.format(displayed.getTime()));
          JSONArray items = data.optJSONArray("items");
          JSONArray churches = data.optJSONArray("churches");
          JSONObject actions = data.optJSONObject("actions");
          if (items == null || items.length() == 0) {
            card("Sin actividades", "No hay actividades ni cumpleaños este mes.");
          } else for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            final String title = item.optString("date") + " · " + item.optString("title");
            card(title, ("birthday".equals(item.optString("kind")) ? "Cumpleaños" : "Actividad")
                + (item.optString("time").isEmpty() ? "" : " · " + item.optString("time"))
                + "\nIglesia: " + item.optString("church")
                + (item.optString("description").isEmpty() ? "" : "\n" + item.optString("description")));
            // Edit and delete buttons are offered only for activity items and only when the
            // server's actions object grants them. Birthday items are display-only.
            if ("activity".equals(item.optString("kind")) && actions != null) {
              if (actions.optBoolean("update")) button("Editar · " + item.optString("title"),
                  view -> showCalendarForm(item, churches, displayedYear, displayedMonth));
              if (actions.optBoolean("delete")) button("Eliminar · " + item.optString("title"),
                  view -> confirmDeleteActivity(item, displayedYear, displayedMonth));
            }
          }
          if (actions != null && actions.optBoolean("create")) {
            button("Agregar actividad", view -> showCalendarForm(
                null, churches, displayedYear, displayedMonth));
          }
          // The previous and next buttons pass month - 1 and month + 1 without wrapping.
          // showCalendar's lenient Calendar turns 0 into December of the year before and 13 into
          // January of the year after.
          button("Mes anterior", view -> showCalendar(displayedYear, displayedMonth - 1));
          button("Mes siguiente", view -> showCalendar(displayedYear, displayedMonth + 1));
          button("Volver al inicio", view -> showHome());
        });
  }

  /**
   * A null existing means a new activity, sent as POST, and a record means an edit, sent as PUT
   * with its id. year and month are only the month to reload after saving or cancelling.
   */
  private void showCalendarForm(JSONObject existing, JSONArray churches,
      int year, int month) {
    clearScreen(existing == null ? "Nueva actividad" : "Editar actividad");
    EditText title = field("Título", existing == null ? "" : existing.optString("title"));
    EditText description = field("Descripción", existing == null
        ? "" : existing.optString("description"));
    description.setSingleLine(false);
    description.setMinLines(3);
    // New activities start and end on the first day of the displayed month, zero-padded so the
    // value passes the date pattern. A month of 3 gives the text ending in -03-01.
    String firstDay = String.format(Locale.ROOT, "%04d-%02d-01", year, month);
    EditText date = field("Fecha inicial (AAAA-MM-DD)", existing == null
        ? firstDay : existing.optString("startDate"));
    EditText endDate = field("Fecha final (AAAA-MM-DD)", existing == null
        ? firstDay : existing.optString("endDate"));
    EditText time = field("Hora (HH:MM)", existing == null
        ? "18:00" : existing.optString("time"));
    ArrayList<String> churchValues = new ArrayList<>();
    churchValues.add("Selecciona una iglesia");
    if (churches != null) for (int i = 0; i < churches.length(); i++) {
      JSONObject church = churches.optJSONObject(i);
      if (church != null) churchValues.add(church.optString("code") + " · " + church.optString("name"));
    }
    Spinner church = picker("Iglesia", churchValues, "");
    // The stored church is matched against the name after the separator, as in the profile form.
    if (existing != null) for (int i = 1; i < churchValues.size(); i++) {
      if (churchValues.get(i).endsWith(" · " + existing.optString("church"))) {
        church.setSelection(i);
        break;
      }
    }
    // The two recurrence arrays are parallel, and the spinner has no placeholder. Its position
    // indexes recurrenceCodes directly, and position 0 means none.
    final String[] recurrenceCodes = { "none", "weekly", "monthly", "quarterly", "yearly" };
    final String[] recurrenceLabels = {
        "No se repite", "Cada semana", "Cada mes", "Cada tres meses", "Cada año" };
    ArrayList<String> recurrenceValues = new ArrayList<>();
    for (String label : recurrenceLabels) recurrenceValues.add(label);
    Spinner recurrence = picker("Repetición", recurrenceValues, "");
    if (existing != null) for (int i = 0; i < recurrenceCodes.length; i++) {
      if (recurrenceCodes[i].equals(existing.optString("recurrence"))) {
        recurrence.setSelection(i);
        break;
      }
    }
    EditText until = field("Repetir hasta (opcional, AAAA-MM-DD)",
        existing == null ? "" : existing.optString("recurrenceUntil"));

    button(existing == null ? "Guardar actividad" : "Guardar cambios", view -> {
      String selectedChurch = String.valueOf(church.getSelectedItem());
      int separator = selectedChurch.indexOf(" · ");
      // The text after the first separator is sent, which is the name part of the "code · name"
      // entry. It is empty only while the placeholder is selected.
      String churchCode = separator < 0 ? "" : selectedChurch.substring(separator + 3);
      String selectedDate = date.getText().toString().trim();
      String selectedEndDate = endDate.getText().toString().trim();
      String selectedTime = time.getText().toString().trim();
      // Title, church, both dates and the time are required and checked by pattern. The
      // repeat-until date is sent as typed, without any check.
      if (title.getText().toString().trim().isEmpty() || churchCode.isEmpty()
          || !selectedDate.matches("\\d{4}-\\d{2}-\\d{2}")
          || !selectedEndDate.matches("\\d{4}-\\d{2}-\\d{2}")
          || !selectedTime.matches("\\d{2}:\\d{2}")) {
        card("Faltan datos", "Escribe título, iglesia, fechas y hora válidos.");
        return;
      }
      try {
        JSONObject request = new JSONObject()
            .put("title", title.getText().toString().trim())
            .put("description", description.getText().toString().trim())
            .put("date", selectedDate).put("endDate", selectedEndDate)
            .put("time", selectedTime).put("church", churchCode)
            .put("recurrence", recurrenceCodes[recurrence.getSelectedItemPosition()])
            .put("recurrenceUntil", until.getText().toString().trim());
        if (existing != null) request.put("id", existing.optInt("id"));
        api(existing == null ? "POST" : "PUT", "/api/calendar", request, "",
            data -> showCalendar(year, month));
      } catch (Exception error) {
        card("Aviso", error.getMessage());
      }
    });
    button("Cancelar", view -> showCalendar(year, month));
  }

  private void confirmDeleteActivity(JSONObject existing, int year, int month) {
    // Items without a positive id are ignored and no dialog opens.
    final int activityId = existing.optInt("id");
    if (activityId <= 0) return;
    new AlertDialog.Builder(this)
        .setTitle("Eliminar actividad")
        .setMessage("¿Eliminar «" + existing.optString("title") + "» del calendario?")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Eliminar", (dialog, which) -> api("DELETE",
            "/api/calendar?id=" + activityId, null, "", data -> showCalendar(year, month)))
        .show();
  }

  /**
   * Without a profile object the search screen opens again. movements is an array of objects whose
   * date field is in epoch milliseconds.
   */
  private void renderHistory(String nationalId, JSONObject data) {
    JSONObject profile = data.optJSONObject("profile");
    if (profile == null) { showConsultation(); return; }
    clearScreen("Historial de " + profile.optString("fullName"));
    card("Datos de la persona", "Cédula: " + profile.optString("nationalId") + "\nTeléfono: " + profile.optString("phone") + "\nCorreo: " + profile.optString("email") + "\nDirección: " + profile.optString("address") + "\nIglesia: " + profile.optString("churchCode") + " · " + profile.optString("churchName") + "\nCasa de Paz: " + profile.optString("peaceHouseCode") + " · " + profile.optString("peaceHouseName"));
    JSONArray movements = data.optJSONArray("movements");
    // The movement count falls back to 0 when the array is missing, and attendanceCount is read
    // with optInt.
    card("Resumen", "Movimientos: " + (movements == null ? 0 : movements.length()) + "\nAsistencias: " + data.optInt("attendanceCount"));
    if (movements != null) for (int i = 0; i < movements.length(); i++) {
      JSONObject item = movements.optJSONObject(i);
      if (item == null) continue;
      card(item.optString("module") + " · " + item.optString("title"), "Fecha: " + venezuelaDate(item.optLong("date")) + "\n" + item.optString("detail") + "\nEstado: " + item.optString("status") + "\nCódigo: " + item.optString("code"));
    }
    button("Nueva consulta", view -> showConsultation());
    button("Volver al inicio", view -> showHome());
  }

  private void showLeadership() {
    if (!hasSubmenu("registration_leadership")) { showHome(); return; }
    clearScreen("Cargando registro de liderazgo…");
    api("GET", "/api/native/main/leadership", null, "", this::renderLeadership);
  }

  /**
   * Holds the whole response in data so the edit form can reuse its codes and actions without
   * another request.
   */
  private void renderLeadership(JSONObject data) {
    clearScreen("Registro de liderazgo");
    JSONArray records = data.optJSONArray("records");
    JSONArray actions = data.optJSONArray("actions");
    if (records == null) records = new JSONArray();
    card("Registros de tu ámbito", records.length() + " personas. Las modificaciones pasan por la aprobación establecida en OBROZA.");
    if (hasAction(actions, "create")) button("Agregar persona", view -> leadershipForm(data, null));
    for (int i = 0; i < records.length(); i++) {
      JSONObject person = records.optJSONObject(i);
      if (person == null) continue;
      final int id = person.optInt("id");
      JSONObject user = account == null ? null : account.optJSONObject("user");
      // A person counts as owned when the current user is an administrator or created the record.
      // Edit and deletion requests need ownership plus the granted action, while downloading needs
      // only the action.
      final boolean owner = isAdministrator() || (user != null && user.optInt("id") == person.optInt("createdBy"));
      card(person.optString("fullName"), "Cédula: " + person.optString("nationalId") + "\nCargo: " + person.optString("churchPosition") + "\nCasa de Paz: " + person.optString("peaceHouseCode", "—") + "\nEstado: " + person.optString("status") + "\nCondición: " + (person.optInt("active") == 1 ? "Activa" : "Inactiva"));
      if (owner && hasAction(actions, "update")) button("Editar · " + person.optString("fullName"), view -> leadershipForm(data, person));
      // The id is fixed in the URL and file name when the button is built, and the inherited
      // savePdf does the download.
      if (hasAction(actions, "download")) button("Guardar planilla PDF · " + person.optString("fullName"), view -> savePdf("/api/leadership/pdf?id=" + id, "liderazgo-" + id + ".pdf"));
      if (owner && hasAction(actions, "delete")) button("Solicitar eliminación · " + person.optString("fullName"), view -> confirmLeadershipDelete(id, person.optString("fullName")));
    }
    button("Actualizar", view -> showLeadership());
    button("Volver al inicio", view -> showHome());
  }

  /**
   * actions is a plain array of strings. A missing array grants nothing.
   */
  private boolean hasAction(JSONArray actions, String key) {
    if (actions == null) return false;
    for (int i = 0; i < actions.length(); i++) if (key.equals(actions.optString(i))) return true;
    return false;
  }

  private void showTestimonies() {
    if (!hasModule("testimonies")) { showHome(); return; }
    clearScreen("Cargando testimonios…");
    api("GET", "/api/native/main/testimonies", null, "", this::renderTestimonies);
  }

  /**
   * options maps each group name to an array of [code, label] pairs. optionLabel and
   * testimonyPicker read it to show labels while storing codes.
   */
  private void renderTestimonies(JSONObject data) {
    clearScreen("Testimonios");
    JSONArray records = data.optJSONArray("records");
    JSONArray actions = data.optJSONArray("actions");
    JSONObject options = data.optJSONObject("options");
    if (records == null) records = new JSONArray();
    card("Registros disponibles", records.length() + " testimonios en tu ámbito autorizado.");
    if (hasAction(actions, "create")) button("Agregar testimonio",
        view -> testimonyForm(null, options));
    for (int i = 0; i < records.length(); i++) {
      JSONObject entry = records.optJSONObject(i);
      if (entry == null) continue;
      final int id = entry.optInt("id");
      final String name = entry.optString("fullName");
      card(name, "Fecha: " + entry.optString("testimonyDate")
          + "\nTipo: " + optionLabel(options, "types", entry.optString("testimonyType"))
          + "\nRegistrado por: " + entry.optString("ownerName"));
      button("Leer testimonio · " + name, view -> testimonyDetail(entry, data));
      // Edit and delete also need the entry's own canManage flag, while reading and downloading do
      // not.
      if (entry.optBoolean("canManage") && hasAction(actions, "update")) {
        button("Editar · " + name, view -> testimonyForm(entry, options));
      }
      if (hasAction(actions, "download")) button("Guardar PDF · " + name,
          view -> savePdf("/api/testimonies/pdf?id=" + id, "testimonio-" + id + ".pdf"));
      if (entry.optBoolean("canManage") && hasAction(actions, "delete")) {
        button("Eliminar · " + name, view -> confirmTestimonyDelete(id, name));
      }
    }
    button("Actualizar", view -> showTestimonies());
    button("Volver al inicio", view -> showHome());
  }

  /**
   * Looks through the group's [code, label] pairs and returns the label of the first pair whose
   * code matches. Without options, without the group, or without a match, the code itself is
   * returned.
   */
  private String optionLabel(JSONObject options, String group, String code) {
    JSONArray values = options == null ? null : options.optJSONArray(group);
    if (values != null) for (int i = 0; i < values.length(); i++) {
      JSONArray pair = values.optJSONArray(i);
      if (pair != null && code.equals(pair.optString(0))) return pair.optString(1);
    }
    return code;
  }

  /**
   * Entries are built as "code · label" so pickedCode returns the code. The stored value is
   * preselected through picker's prefix match.
   */
  private Spinner testimonyPicker(String label, JSONObject options,
      String group, String selected) {
    ArrayList<String> values = new ArrayList<>();
    values.add("Selecciona una opción");
    JSONArray pairs = options == null ? null : options.optJSONArray(group);
    if (pairs != null) for (int i = 0; i < pairs.length(); i++) {
      JSONArray pair = pairs.optJSONArray(i);
      if (pair != null) values.add(pair.optString(0) + " · " + pair.optString(1));
    }
    return picker(label, values, selected);
  }

  /**
   * Uses the record and options already fetched. The back button re-renders the same response
   * without a new request.
   */
  private void testimonyDetail(JSONObject item, JSONObject data) {
    clearScreen("Testimonio de " + item.optString("fullName"));
    JSONObject options = data.optJSONObject("options");
    card("Datos del testimonio", "Fecha: " + item.optString("testimonyDate")
        + "\nTeléfono: " + item.optString("phone")
        + "\nEdad: " + optionLabel(options, "ages", item.optString("ageRange"))
        + "\nNacionalidad: " + item.optString("nationality")
        + "\nTipo: " + optionLabel(options, "types", item.optString("testimonyType"))
        + "\nEvento: " + ("otro".equals(item.optString("eventType"))
        ? item.optString("eventOther")
        : optionLabel(options, "events", item.optString("eventType")))
        + "\nCompartido: " + optionLabel(options, "sharedPlaces", item.optString("sharedWhere")));
    card("Relato", item.optString("testimony"));
    button("Volver a testimonios", view -> renderTestimonies(data));
  }

  private void testimonyForm(JSONObject existing, JSONObject options) {
    if (!hasModule("testimonies")) { showHome(); return; }
    clearScreen(existing == null ? "Nuevo testimonio" : "Editar testimonio");
    EditText fullName = field("Nombre y apellido *", existing == null
        ? "" : existing.optString("fullName"));
    // The story input is built by hand so it can be multi-line with at least six lines, unlike the
    // single-line inputs made by field().
    content.addView(text("Testimonio *", 15, INK, true));
    EditText testimony = new EditText(this);
    testimony.setSingleLine(false);
    testimony.setMinLines(6);
    testimony.setText(existing == null ? "" : existing.optString("testimony"));
    content.addView(testimony);
    Spinner type = testimonyPicker("Tipo de testimonio *", options, "types",
        existing == null ? "" : existing.optString("testimonyType"));
    Spinner event = testimonyPicker("Actividad o evento *", options, "events",
        existing == null ? "" : existing.optString("eventType"));
    EditText otherEvent = field("Otro evento (si corresponde)",
        existing == null ? "" : existing.optString("eventOther"));
    EditText phone = field("Teléfono *", existing == null
        ? "" : existing.optString("phone"));
    // New testimonies default to today's date in the America/Caracas zone. Locale.ROOT keeps the
    // digits ASCII for the date pattern.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    dateFormat.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
    EditText date = field("Fecha AAAA-MM-DD *", existing == null
        ? dateFormat.format(new Date()) : existing.optString("testimonyDate"));
    Spinner age = testimonyPicker("Rango de edad *", options, "ages",
        existing == null ? "" : existing.optString("ageRange"));
    EditText nationality = field("Nacionalidad *", existing == null
        ? "" : existing.optString("nationality"));
    Spinner sharedWhere = testimonyPicker("Dónde compartió el testimonio *",
        options, "sharedPlaces", existing == null ? "" : existing.optString("sharedWhere"));
    button("Guardar testimonio", view -> {
      String selectedEvent = pickedCode(event);
      // Every field is required except the other-event text, which is needed only when the event
      // code is otro.
      if (fullName.getText().toString().trim().isEmpty() ||
          testimony.getText().toString().trim().isEmpty() || pickedCode(type).isEmpty() ||
          selectedEvent.isEmpty() || ("otro".equals(selectedEvent) &&
          otherEvent.getText().toString().trim().isEmpty()) ||
          phone.getText().toString().trim().isEmpty() ||
          !date.getText().toString().trim().matches("\\d{4}-\\d{2}-\\d{2}") ||
          pickedCode(age).isEmpty() || nationality.getText().toString().trim().isEmpty() ||
          pickedCode(sharedWhere).isEmpty()) {
        card("Faltan datos", "Completa todos los campos obligatorios.");
        return;
      }
      try {
        JSONObject body = new JSONObject()
            .put("fullName", fullName.getText().toString().trim())
            .put("testimony", testimony.getText().toString().trim())
            .put("testimonyType", pickedCode(type)).put("eventType", selectedEvent)
            .put("eventOther", otherEvent.getText().toString().trim())
            .put("phone", phone.getText().toString().trim())
            .put("testimonyDate", date.getText().toString().trim())
            .put("ageRange", pickedCode(age)).put("nationality", nationality.getText().toString().trim())
            .put("sharedWhere", pickedCode(sharedWhere));
        if (existing != null) body.put("id", existing.optInt("id"));
        api(existing == null ? "POST" : "PUT", "/api/testimonies", body, "", data -> {
          showTestimonies();
          Toast.makeText(this, "Testimonio guardado", Toast.LENGTH_LONG).show();
        });
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Cancelar", view -> showTestimonies());
  }

  private void confirmTestimonyDelete(int id, String name) {
    new AlertDialog.Builder(this).setTitle("Eliminar testimonio")
        .setMessage("¿Eliminar el testimonio de " + name + "?")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Eliminar", (dialog, which) -> api("DELETE",
            "/api/testimonies?id=" + id, null, "", data -> {
              showTestimonies();
              Toast.makeText(this, "Testimonio eliminado", Toast.LENGTH_LONG).show();
            }))
        .show();
  }

  /**
   * Lists only codes of the given type after a "Sin asignar" placeholder. Leaving the placeholder
   * makes pickedCode return the empty string, which means no code.
   */
  private Spinner leadershipCodePicker(String label, JSONArray codes, String type, String selected) {
    ArrayList<String> values = new ArrayList<>();
    values.add("Sin asignar");
    if (codes != null) for (int i = 0; i < codes.length(); i++) {
      JSONObject item = codes.optJSONObject(i);
      if (item != null && type.equals(item.optString("type"))) {
        values.add(item.optString("code") + " · " + item.optString("name"));
      }
    }
    return picker(label, values, selected);
  }

  /**
   * Returns the full visible text of the selection, or "" for the placeholder, for lists whose
   * entries have no separator, such as marital status and position.
   */
  private String chosenText(Spinner spinner) {
    return spinner.getSelectedItemPosition() > 0 ? String.valueOf(spinner.getSelectedItem()) : "";
  }

  private void leadershipForm(JSONObject response, JSONObject existing) {
    JSONArray codes = response.optJSONArray("codes");
    JSONArray actions = response.optJSONArray("actions");
    String required = existing == null ? "create" : "update";
    // The submenu and the specific action are checked again, with create for a new record and
    // update for an edit, before the form is built.
    if (!hasSubmenu("registration_leadership") || !hasAction(actions, required)) { showLeadership(); return; }
    clearScreen(existing == null ? "Nueva persona" : "Editar liderazgo");
    card("Asignación ministerial", "Selecciona los códigos aprobados de la misma rama. El registro se enviará a aprobación.");
    Spinner church = leadershipCodePicker("Iglesia *", codes, "iglesia", existing == null ? "" : existing.optString("churchCode"));
    Spinner network = leadershipCodePicker("Red", codes, "red", existing == null ? "" : existing.optString("networkCode"));
    Spinner elder = leadershipCodePicker("Anciano", codes, "anciano", existing == null ? "" : existing.optString("elderCode"));
    Spinner deacon = leadershipCodePicker("Diácono", codes, "diacono", existing == null ? "" : existing.optString("deaconCode"));
    Spinner discipleLeader = leadershipCodePicker("Líder de discípulo", codes, "lider-discipulo", existing == null ? "" : existing.optString("discipleLeaderCode"));
    Spinner peaceHouse = leadershipCodePicker("Casa de Paz", codes, "casa-paz", existing == null ? "" : existing.optString("peaceHouseCode"));
    EditText id = field("Cédula *", existing == null ? "" : existing.optString("nationalId"));
    EditText fullName = field("Nombre y apellido *", existing == null ? "" : existing.optString("fullName"));
    ArrayList<String> maritalOptions = new ArrayList<>();
    maritalOptions.add("Selecciona estado civil");
    for (String value : new String[] { "Soltero", "Casado", "Viudo", "Concubino" }) maritalOptions.add(value);
    Spinner marital = picker("Estado civil *", maritalOptions, existing == null ? "" : existing.optString("maritalStatus"));
    EditText birthDate = field("Fecha de nacimiento AAAA-MM-DD *", existing == null ? "" : existing.optString("birthDate"));
    EditText phone = field("Teléfono *", existing == null ? "" : existing.optString("phone"));
    EditText email = field("Correo electrónico *", existing == null ? "" : existing.optString("email"));
    EditText address = field("Dirección *", existing == null ? "" : existing.optString("address"));
    ArrayList<String> positionOptions = new ArrayList<>();
    positionOptions.add("Selecciona cargo");
    for (String value : new String[] { "Pastor", "Anciano", "Diácono", "Líder de discípulo", "Miembro", "Líder de casa de paz", "Sub líder", "Anfitrión", "Colaborador" }) positionOptions.add(value);
    Spinner position = picker("Cargo en la iglesia *", positionOptions, existing == null ? "" : existing.optString("churchPosition"));
    button("Enviar para aprobación", view -> {
      // The code order runs from church down to peace house, and the branch check below relies on
      // this order.
      String[] values = { pickedCode(church), pickedCode(network), pickedCode(elder), pickedCode(deacon), pickedCode(discipleLeader), pickedCode(peaceHouse) };
      if (values[0].isEmpty() || chosenText(marital).isEmpty() || chosenText(position).isEmpty() || value(id).isEmpty() || value(fullName).isEmpty() || !value(birthDate).matches("\\d{4}-\\d{2}-\\d{2}") || value(phone).isEmpty() || value(email).isEmpty() || value(address).isEmpty()) {
        card("Faltan datos", "Completa los campos obligatorios y selecciona la iglesia.");
        return;
      }
      // Each chosen code must begin with the last chosen code above it plus a hyphen, and empty
      // levels are skipped. With church C1 and network C1-R2, a deacon code C1-R2-D3 passes, while
      // C1-X fails because it must start with C1-R2-.
      String branch = values[0];
      for (int i = 1; i < values.length; i++) {
        if (values[i].isEmpty()) continue;
        if (!values[i].startsWith(branch + "-")) {
          card("Códigos incompatibles", "Todos los códigos deben pertenecer a la misma rama de la iglesia seleccionada.");
          return;
        }
        branch = values[i];
      }
      try {
        JSONObject body = new JSONObject()
            .put("churchCode", values[0]).put("networkCode", values[1]).put("elderCode", values[2])
            .put("deaconCode", values[3]).put("discipleLeaderCode", values[4]).put("peaceHouseCode", values[5])
            .put("nationalId", value(id).toUpperCase(Locale.ROOT)).put("fullName", value(fullName))
            .put("maritalStatus", chosenText(marital)).put("birthDate", value(birthDate))
            .put("phone", value(phone)).put("email", value(email)).put("address", value(address))
            .put("churchPosition", chosenText(position));
        if (existing != null) body.put("id", existing.optInt("id"));
        // Creation is a POST and an edit is a PUT with the record id. On success the list is
        // reloaded and a toast says the request is waiting for approval.
        api(existing == null ? "POST" : "PUT", "/api/leadership", body, "", data -> { showLeadership(); Toast.makeText(this, "Solicitud enviada para aprobación", Toast.LENGTH_LONG).show(); });
      } catch (Exception error) { card("Aviso", error.getMessage()); }
    });
    button("Cancelar", view -> showLeadership());
  }

  /**
   * Sends a DELETE with the id in the query. Going by the dialog and toast wording, the removal is
   * submitted for approval, and the list is reloaded after the server answers.
   */
  private void confirmLeadershipDelete(int id, String name) {
    new AlertDialog.Builder(this).setTitle("Solicitar eliminación")
        .setMessage("¿Enviar a aprobación la eliminación de " + name + "?")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Enviar", (dialog, which) -> api("DELETE", "/api/leadership?id=" + id, null, "", data -> { showLeadership(); Toast.makeText(this, "Eliminación enviada para aprobación", Toast.LENGTH_LONG).show(); }))
        .show();
  }

  /**
   * Formats epoch milliseconds as dd/MM/yyyy HH:mm in Caracas time. Zero, negative or missing
   * values show "No disponible".
   */
  private String venezuelaDate(long millis) {
    if (millis <= 0) return "No disponible";
    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "VE"));
    format.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
    return format.format(new Date(millis));
  }
}
