/*
 * Covers the calendar, the leadership register and testimonies. Each test serves a list answer
 * that includes which actions are allowed, then taps through the list, the form and the
 * confirmation dialogs. It checks validation messages, the JSON sent by POST and PUT, the DELETE
 * query with the record id, and PDFs saved to the app's Downloads folder. Months are computed in
 * Caracas time so that they match the month the app shows.
 */
package com.obroza.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

/** Calendar, leadership and testimonies. */
public class RecordsTest extends AppTest {
  /**
   * Reads a file from the same external Downloads folder whose new files Device.screen reports.
   */
  private String saved(String name) throws Exception {
    return new String(Files.readAllBytes(new File(device.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).toPath()));
  }

  @Test
  public void calendarAddsEditsAndDeletesActivities() throws Exception {
    // Calendar months count from zero, so the +1 gives the 1 to 12 used in the query; March, for
    // example, is 2 and becomes 3.
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
    int year = now.get(Calendar.YEAR);
    int month = now.get(Calendar.MONTH) + 1;
    // The activity has id 5; the birthday has no id, and the checks below show that it gets no
    // edit button.
    answers.put("GET /api/native/main/calendar", "{items:[{id:5,kind:activity,date:'2026-01-06',title:Vigilia,time:'20:00',church:Central,"
        + "startDate:'2026-01-06',endDate:'2026-01-06',recurrence:weekly},{kind:birthday,date:'2026-01-09',title:José,church:Central}],"
        + "churches:[{code:C1,name:Central}],actions:{create:true,update:true,delete:true}}");
    answers.put("POST /api/calendar", "{id:6}");
    answers.put("PUT /api/calendar", "{id:5}");
    answers.put("DELETE /api/calendar", "{message:ok}");
    open("t");
    String screen = tap("Calendario");
    // The first load asks for the current month; the trailing space stops month=1 from also
    // matching month=12.
    assertTrue(calls.toString().contains("calendar?year=" + year + "&month=" + month + " "));
    assertTrue(screen.contains("Cumpleaños") && screen.contains("[ Editar · Vigilia ]"));
    assertFalse(screen.contains("Editar · José"));
    tap("Agregar actividad");
    device.type("Título", "Ayuno");
    // A title alone is refused. After church C1 is chosen, the other fields keep their defaults.
    assertTrue(tap("Guardar actividad").contains("Escribe título, iglesia, fechas y hora válidos."));
    device.choose("Iglesia", "C1");
    tap("Guardar actividad");
    JSONObject created = sent("POST /api/calendar");
    // The default date is the first day of the shown month, for example "2026-03-01" for March
    // 2026. The church is sent by name.
    assertEquals(String.format("%04d-%02d-01", year, month), created.getString("date"));
    assertEquals("Central", created.getString("church"));
    assertEquals("none", created.getString("recurrence"));
    // Editing must show the weekly recurrence as "Cada semana", and saving without changes sends
    // id 5 and weekly back.
    assertTrue(tap("Editar · Vigilia").contains("Repetición: ‹Cada semana›"));
    tap("Guardar cambios");
    JSONObject edited = sent("PUT /api/calendar");
    assertEquals(5, edited.getInt("id"));
    assertEquals("weekly", edited.getString("recurrence"));
    // Deleting goes through a confirmation labelled "Eliminar", and the id travels in the query
    // string.
    tap("Eliminar · Vigilia", "Eliminar");
    assertTrue(calls.toString().contains("DELETE /api/calendar?id=5"));
  }

  @Test
  public void calendarMonthsRollOverTheYear() {
    answers.put("GET /api/native/main/calendar", "{items:[],actions:{}}");
    open("t");
    tap("Calendario");
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
    // Taps once for each month left before December; in October (month 10) that is two taps. One
    // more tap then crosses into January of the next year.
    for (int month = now.get(Calendar.MONTH) + 1; month < 12; month++) tap("Mes siguiente");
    int year = now.get(Calendar.YEAR);
    assertTrue(tap("Mes siguiente").contains("=== Calendario · enero " + (year + 1)));
    assertTrue(calls.toString().contains("year=" + (year + 1) + "&month=1 "));
    assertTrue(tap("Mes anterior").contains("=== Calendario · diciembre " + year));
    // Going back must reload December of the current year, so the last recorded call carries
    // month=12.
    assertTrue(calls.get(calls.size() - 1).contains("year=" + year + "&month=12 "));
  }

  @Test
  public void leadershipAddsWithinOneBranchEditsSavesThePdfAndAsksForDeletion() throws Exception {
    // With role user instead of administrator, record 5 (createdBy 1) can be edited, while record
    // 6 (createdBy 9) shows only its PDF button.
    answers.put("GET /api/native/main", HOME.replace("role:administrator", "role:user"));
    answers.put("GET /api/native/main/leadership", "{records:[{id:5,createdBy:1,fullName:'José Pérez',nationalId:V1,churchPosition:Anciano,"
        + "status:approved,active:1,churchCode:C1,networkCode:C1-R1,maritalStatus:Casado,birthDate:'1975-12-20',phone:'0414',email:'j@o.org',"
        + "address:Caracas},{id:6,createdBy:9,fullName:Otro}],actions:[create,update,delete,download],codes:[{type:iglesia,code:C1,name:Central},"
        + "{type:red,code:C1-R1,name:Juvenil},{type:red,code:C2-R1,name:Familiar},{type:diacono,code:C1-R1-A1-D1,name:Luis}]}");
    answers.put("POST /api/leadership", "{id:7}");
    answers.put("PUT /api/leadership", "{id:5}");
    answers.put("DELETE /api/leadership", "{message:ok}");
    answers.put("GET /api/leadership/pdf", "%PDF-1.4 hoja");
    open("t");
    String list = tap("Registro de liderazgo");
    assertTrue(list.contains("[ Editar · José Pérez ]") && list.contains("[ Guardar planilla PDF · Otro ]"));
    assertFalse(list.contains("Editar · Otro") || list.contains("Solicitar eliminación · Otro"));
    // Submitting the empty form is first refused for the missing church.
    assertTrue(tap("Agregar persona", "Enviar para aprobación").contains("selecciona la iglesia"));
    device.choose("Iglesia *", "C1");
    // Network C2-R1 does not belong under church C1, so sending is refused as "Códigos
    // incompatibles". Clearing the network and choosing deacon C1-R1-A1-D1 makes the codes agree.
    device.choose("Red", "C2-R1");
    device.choose("Estado civil *", "Soltero");
    device.choose("Cargo en la iglesia *", "Miembro");
    fill("Cédula *", "v8", "Nombre y apellido *", "Rita", "Fecha de nacimiento AAAA-MM-DD *", "1999-01-02", "Teléfono *", "0414",
        "Correo electrónico *", "r@o.org", "Dirección *", "Caracas");
    assertTrue(tap("Enviar para aprobación").contains("Códigos incompatibles"));
    device.choose("Red", "Sin asignar");
    device.choose("Diácono", "C1-R1-A1-D1");
    assertTrue(tap("Enviar para aprobación").contains("(aviso) Solicitud enviada para aprobación"));
    JSONObject created = sent("POST /api/leadership");
    // The cleared network is sent as an empty string, and cédula "v8" is sent upper-cased as "V8".
    assertEquals("", created.getString("networkCode"));
    assertEquals("C1-R1-A1-D1", created.getString("deaconCode"));
    assertEquals("V8", created.getString("nationalId"));
    // Editing fills the network picker from the record's networkCode.
    assertTrue(tap("Editar · José Pérez").contains("Red: ‹C1-R1 · Juvenil›"));
    tap("Enviar para aprobación");
    assertEquals(5, sent("PUT /api/leadership").getInt("id"));
    // The PDF is named after the record id, and its bytes must equal the served answer.
    assertTrue(tap("Guardar planilla PDF · José Pérez").contains("liderazgo-5.pdf"));
    assertEquals("%PDF-1.4 hoja", saved("liderazgo-5.pdf"));
    // Asking for deletion goes through a dialog confirmed with "Enviar" and sends DELETE with id
    // 5.
    tap("Solicitar eliminación · José Pérez", "Enviar");
    assertTrue(calls.toString().contains("DELETE /api/leadership?id=5"));
  }

  @Test
  public void testimoniesAreReadAddedEditedSavedAndDeleted() throws Exception {
    // Options are [value, label] pairs, so type '1' shows as "Uno" and '10' as "Diez". Luis has
    // canManage false, so he must get no edit or delete button.
    answers.put("GET /api/native/main/testimonies", "{records:[{id:8,fullName:Rosa,testimony:'Dios sanó a mi hija.',testimonyType:'1',"
        + "eventType:otro,eventOther:Vigilia,phone:'0414',testimonyDate:'2026-11-02',ageRange:adulto,nationality:Venezolana,sharedWhere:culto,"
        + "canManage:true},{id:9,fullName:Luis,testimonyType:'10',canManage:false}],actions:[create,update,delete,download],"
        + "options:{types:[['10',Diez],['1',Uno]],events:[[culto,Culto],[otro,Otro]],ages:[[adulto,Adulto]],sharedPlaces:[[culto,Culto]]}}");
    answers.put("POST /api/testimonies", "{id:10}");
    answers.put("PUT /api/testimonies", "{id:8}");
    answers.put("DELETE /api/testimonies", "{message:ok}");
    answers.put("GET /api/testimonies/pdf", "%PDF-1.4 testimonio");
    open("t");
    String list = tap("Testimonios");
    assertTrue(list.contains("Tipo: Uno") && list.contains("Tipo: Diez") && list.contains("[ Guardar PDF · Luis ]"));
    assertFalse(list.contains("Editar · Luis") || list.contains("Eliminar · Luis"));
    String detail = tap("Leer testimonio · Rosa");
    // With eventType otro, the detail shows the eventOther text instead of the event label.
    assertTrue(detail.contains("Evento: Vigilia") && detail.contains("Edad: Adulto") && detail.contains("Dios sanó a mi hija."));
    tap("Volver a testimonios");
    // The type picker lists each choice as "value · label".
    assertTrue(tap("Editar · Rosa").contains("Tipo de testimonio *: ‹1 · Uno›"));
    tap("Guardar testimonio");
    JSONObject edited = sent("PUT /api/testimonies");
    assertEquals(8, edited.getInt("id"));
    assertEquals("1", edited.getString("testimonyType"));
    tap("Agregar testimonio");
    fill("Nombre y apellido *", "Ana", "Testimonio *", "Provisión", "Teléfono *", "0414", "Nacionalidad *", "Venezolana");
    for (String[] choice : new String[][] { { "Tipo de testimonio *", "10" }, { "Actividad o evento *", "otro" },
        { "Rango de edad *", "adulto" }, { "Dónde compartió el testimonio *", "culto" } }) device.choose(choice[0], choice[1]);
    // With every field filled but the event set to otro, saving is refused until the other-event
    // text is typed.
    assertTrue(tap("Guardar testimonio").contains("Completa todos los campos obligatorios."));
    device.type("Otro evento (si corresponde)", "Retiro");
    assertTrue(tap("Guardar testimonio").contains("(aviso) Testimonio guardado"));
    assertEquals("Retiro", sent("POST /api/testimonies").getString("eventOther"));
    tap("Guardar PDF · Rosa");
    // The testimony PDF is saved as testimonio-8.pdf, named after the record id.
    assertEquals("%PDF-1.4 testimonio", saved("testimonio-8.pdf"));
    assertTrue(tap("Eliminar · Rosa", "Eliminar").contains("(aviso) Testimonio eliminado"));
    assertTrue(calls.toString().contains("DELETE /api/testimonies?id=8"));
  }
}
