/*
 * Covers three read-only screens: the dashboard counts, the person-history lookup with its cédula
 * check, and the work-report summary built from level, code and period choices. Each test serves
 * answers, taps into the module, and checks both the screen and the query string of the recorded
 * call.
 */
package com.obroza.sistema;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueriesTest extends AppTest {
  @Test
  public void dashboardShowsTheCounts() {
    answers.put("GET /api/native/main/dashboard", "{name:'Iglesia Central',churches:1,networks:2,leaders:3,peaceHouses:4,students:5,pendingCount:6}");
    open("t");
    String screen = tap("Inicio y resumen");
    // pendingCount must be shown as "6 solicitudes"; only some of the counts are checked.
    assertTrue(screen, screen.contains("=== Resumen de Iglesia Central") && screen.contains("Redes: 2")
        && screen.contains("Alumnos: 5") && screen.contains("6 solicitudes"));
  }

  @Test
  public void consultationRefusesAShortCedulaThenShowsTheHistory() {
    // The answer is keyed with the query string, so only a lookup for V10000002 receives it. The
    // movement's date of 0 must be shown as "No disponible".
    answers.put("GET /api/person-history?nationalId=V10000002", "{profile:{nationalId:V10000002,fullName:'María Díaz',"
        + "churchCode:C1,churchName:Central},movements:[{module:Liderazgo,title:Líder,date:0,detail:Registro,status:approved,code:P1}],attendanceCount:3}");
    open("t");
    tap("Consulta de personas");
    // " v1 " is refused as invalid before any lookup, while lower-case "v10000002" is looked up as
    // V10000002.
    device.type("Número de cédula", " v1 ");
    assertTrue(tap("Buscar historial").contains("Cédula inválida"));
    device.type("Número de cédula", "v10000002");
    String history = tap("Buscar historial");
    assertTrue(history, history.contains("=== Historial de María Díaz") && history.contains("Movimientos: 1")
        && history.contains("Asistencias: 3") && history.contains("Liderazgo · Líder") && history.contains("Fecha: No disponible"));
  }

  @Test
  public void workReportSummaryForALevelCodeAndPeriod() {
    answers.put("GET /api/native/main/work-reports", "{levels:[{key:red,label:Red,codes:[{code:C1-R1,name:Juvenil}]},"
        + "{key:casa-paz,label:'Casa de Paz',codes:[{code:P1,name:Esperanza}]}]}");
    answers.put("GET /api/native/main/work-report-summary", "{team:{code:P1,name:Esperanza},period:{start:'2025-04-01',end:'2025-06-30'},"
        + "peaceHouses:1,meetings:2,attendees:9,evangelized:5,attendanceScans:3}");
    open("t");
    tap("Reportes de trabajo");
    // Switching the level from red to casa-paz resets the code to its placeholder and offers only
    // P1. Year 2019 with no code is therefore refused.
    device.choose("Nivel de reporte", "red");
    device.choose("Nivel de reporte", "casa-paz");
    device.choose("Período", "quarter");
    device.choose("Trimestre (si es trimestral)", "2");
    device.type("Año (2020-2100)", "2019");
    assertTrue(tap("Ver resumen del período").contains("Selecciona nivel, código y período válidos."));
    assertTrue(device.screen().contains("Código: ‹Selecciona un código› de: | Selecciona un código | P1 · Esperanza\n"));
    device.choose("Código", "P1");
    device.type("Año (2020-2100)", "2025");
    String summary = tap("Ver resumen del período");
    assertTrue(summary, summary.contains("Del 2025-04-01 al 2025-06-30") && summary.contains("Asistentes: 9")
        && summary.contains("Personas evangelizadas: 5") && summary.contains("Asistencias: 3"));
    // The call carries the code, the level as reportType, the period type, the year and an empty
    // month.
    assertTrue(calls.toString(), calls.toString().contains("summary?code=P1&reportType=casa-paz&periodType=quarter&year=2025&month="));
    // The trailing space checks that quarter=2 is the last parameter of the query.
    assertTrue(calls.toString().contains("&quarter=2 "));
  }
}
