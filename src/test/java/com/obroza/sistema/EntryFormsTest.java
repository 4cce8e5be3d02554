package com.obroza.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EntryFormsTest extends AppTest {
  private static final String OPTIONS = "{submenus:[peace_house_load,peace_house_evangelism,peace_house_offerings,"
      + "peace_house_attendance,affirmation_believer,affirmation_visit,affirmation_assignment,discipleship_registration],"
      + "peaceHouses:[{code:P1,name:Esperanza}]}";

  private String form(String module, String button) {
    answers.putIfAbsent("GET /api/native/main/entry-options", OPTIONS);
    open("t");
    return tap(module, button);
  }

  @Test
  public void peaceHouseReportCarriesItsAttendees() throws Exception {
    answers.put("POST /api/peace-house/reports", "{id:7,message:'Reporte registrado.'}");
    form("Casa de Paz", "Reporte de Casa de Paz");
    device.choose("Casa de Paz *", "P1");
    assertTrue(tap("Guardar reporte").contains("Selecciona la Casa de Paz y completa fecha, horas y lección."));
    fill("Lección *", "La fe", "Cédula del asistente", "v1", "Nombre del asistente", "Rosa", "Teléfono del asistente", "0414");
    tap("Agregar asistente");
    fill("Cédula del asistente", "V1", "Nombre del asistente", "Rosa", "Teléfono del asistente", "0414");
    assertTrue(tap("Agregar asistente").contains("Esa cédula ya está en la lista"));
    device.type("Confesiones de fe (número) *", "dos");
    assertTrue(tap("Guardar reporte").contains("Las confesiones deben ser un número válido."));
    device.type("Confesiones de fe (número) *", "2");
    String saved = tap("Guardar reporte");
    assertTrue(saved.contains("Reporte registrado.") && saved.contains("Número: 7"));
    JSONObject body = sent("POST /api/peace-house/reports");
    assertEquals(2, body.getInt("faithConfessions"));
    JSONArray attendees = body.getJSONArray("attendees");
    assertEquals(1, attendees.length());
    assertEquals("V1", attendees.getJSONObject(0).getString("nationalId"));
    assertEquals("adulto", attendees.getJSONObject(0).getString("ageGroup"));
  }

  @Test
  public void evangelismReportNeedsTheTeam() throws Exception {
    answers.put("POST /api/evangelism/reports", "{id:8}");
    form("Casa de Paz", "Reporte de evangelismo");
    device.choose("Casa de Paz *", "P1");
    assertTrue(tap("Guardar reporte").contains("Selecciona la Casa de Paz, la fecha y el equipo."));
    fill("Equipo evangelizador: cédula · nombre *", "V1 · José", "Personas evangelizadas *", "5");
    assertTrue(tap("Guardar reporte").contains("Número: 8"));
    assertEquals(5, sent("POST /api/evangelism/reports").getInt("evangelisms"));
  }

  @Test
  public void anOtherOfferingNeedsItsDetail() throws Exception {
    answers.put("POST /api/offerings/reports", "{id:9}");
    form("Casa de Paz", "Reporte de ofrendas");
    device.choose("Casa de Paz *", "P1");
    device.choose("Tipo de ofrenda", "other");
    assertTrue(tap("Guardar reporte").contains("Completa el código, las fechas y el tipo de ofrenda."));
    device.type("Detalle si es otra ofrenda", "Alimentos");
    tap("Guardar reporte");
    JSONObject body = sent("POST /api/offerings/reports");
    assertEquals("other", body.getString("offeringType"));
    assertEquals("Alimentos", body.getString("offeringDetail"));
  }

  @Test
  public void attendanceConsolidatesTheScansOfAHouseAndDate() throws Exception {
    answers.put("GET /api/native/main/entry-options", OPTIONS.replaceAll("peace_house_(load|evangelism|offerings),", ""));
    answers.put("POST /api/attendance-reports", "{id:3,message:'3 asistencias consolidadas.'}");
    open("t");
    String menu = tap("Casa de Paz");
    assertFalse(menu.contains("Reporte de ofrendas") || menu.contains("Reporte de evangelismo"));
    tap("Consolidar asistencia escaneada");
    assertTrue(tap("Crear reporte de asistencia").contains("Selecciona la Casa de Paz y una fecha válida."));
    device.choose("Casa de Paz *", "P1");
    device.type("Fecha AAAA-MM-DD *", "2026-12-01");
    assertTrue(tap("Crear reporte de asistencia").contains("3 asistencias consolidadas."));
    JSONObject body = sent("POST /api/attendance-reports");
    assertEquals("peace_house", body.getString("reportKind"));
    assertEquals("2026-12-01", body.getString("realizationDate"));
    assertEquals(0, body.getJSONArray("manualAttendees").length());
  }

  @Test
  public void newBelieverPhoneIsNormalizedOrRefused() throws Exception {
    answers.put("POST /api/affirmation/new-believers", "{id:4}");
    form("Afirmación", "Registrar nuevo creyente");
    fill("Cédula *", "v4", "Nombre completo *", "Juan", "Dirección *", "Petare", "Persona que invitó *", "María",
        "Teléfono * (0414… o +58…)", "12345");
    assertTrue(tap("Guardar nuevo creyente").contains("verifica el teléfono"));
    device.type("Teléfono * (0414… o +58…)", "0414-123.4567");
    assertTrue(tap("Guardar nuevo creyente").contains("Número: 4"));
    JSONObject body = sent("POST /api/affirmation/new-believers");
    assertEquals("+584141234567", body.getString("phone"));
    assertEquals("V4", body.getString("nationalId"));
    assertEquals("confesion-fe", body.getString("actType"));
  }

  @Test
  public void anUncheckedVisitAnswerNeedsItsReason() throws Exception {
    answers.put("POST /api/affirmation/visits", "{id:5}");
    form("Afirmación", "Registrar visita de nuevo creyente");
    fill("Cédula del creyente *", "v4", "Perfil espiritual *", "Nuevo");
    tap("Se realizó la visita");
    assertTrue(tap("Guardar visita").contains("explica cada respuesta negativa"));
    device.type("Si no, explica por qué", "Viajó");
    tap("Guardar visita");
    JSONObject body = sent("POST /api/affirmation/visits");
    assertFalse(body.getBoolean("visitCompleted"));
    assertEquals("Viajó", body.getString("visitNotCompletedReason"));
    assertTrue(body.getBoolean("invitedToCelebration"));
  }

  @Test
  public void teamAssignmentIsCheckedReviewedAndSaved() throws Exception {
    String context = "GET /api/affirmation/team-assignments/context";
    answers.put(context, "{errors:{believer:'Creyente no registrado.',hierarchy:'',responsible:'Responsable no registrado.'}}");
    form("Afirmación", "Asignación de equipo");
    assertTrue(tap("Revisar asignación").contains("Indica ambas cédulas"));
    fill("Cédula del nuevo creyente *", "v4", "Cédula de la persona responsable *", "v2");
    device.choose("Casa de Paz *", "P1");
    assertTrue(tap("Revisar asignación").contains("Creyente no registrado.  Responsable no registrado."));
    assertTrue(calls.toString().contains(context + "?nationalId=V4&code=P1&responsibleNationalId=V2"));
    answers.put(context, "{believer:{fullName:'Juan Rosales'},hierarchy:{peaceHouseName:Esperanza,churchName:Central},"
        + "responsible:{fullName:'María Díaz'}}");
    String review = tap("Revisar asignación");
    assertTrue(review.contains("Juan Rosales") && review.contains("Iglesia: Central") && review.contains("María Díaz"));
    answers.put("POST /api/affirmation/team-assignments", "{id:6}");
    assertTrue(tap("Guardar asignación").contains("Número: 6"));
    JSONObject body = sent("POST /api/affirmation/team-assignments");
    assertEquals("P1", body.getString("peaceHouseCode"));
    assertEquals("V2", body.getString("responsibleNationalId"));
  }

  @Test
  public void discipleshipGroupNeedsADisciple() throws Exception {
    answers.put("POST /api/discipleship/groups", "{id:2}");
    form("Discipulado", "Registrar discípulos");
    fill("Cédula del discipulador *", "v1", "Teléfono del discipulador *", "04140000001", "Correo del discipulador *", "Jose@Obroza.org");
    assertTrue(tap("Guardar grupo de discipulado").contains("agrega al menos un discípulo"));
    fill("Cédula del discípulo", "v4", "Teléfono del discípulo", "584141234567");
    tap("Agregar discípulo");
    fill("Cédula del discípulo", "V4", "Teléfono del discípulo", "584141234567");
    assertTrue(tap("Agregar discípulo").contains("Este discípulo ya está en la lista."));
    assertTrue(tap("Guardar grupo de discipulado").contains("Número: 2"));
    JSONObject body = sent("POST /api/discipleship/groups");
    assertEquals("jose@obroza.org", body.getString("disciplerEmail"));
    assertEquals("+584140000001", body.getString("disciplerPhone"));
    assertEquals("+584141234567", body.getJSONArray("disciples").getJSONObject(0).getString("phone"));
  }
}
