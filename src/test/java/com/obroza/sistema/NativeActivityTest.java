/*
 * Drives the native app through its screens against the test server. Each test puts canned answers
 * under a method and path, then opens the app with a token (or with none), taps labelled buttons
 * and reads back the screen text. It then checks the recorded calls, the JSON bodies that were
 * sent and the token held in the "obroza" preferences. The tests cover sign-in, home for each user
 * state, sign-out, outward links, and how refusals, expired sessions and lost connections are
 * shown.
 */
package com.obroza.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NativeActivityTest extends AppTest {
  /**
   * Reads the same preferences file and key that Device writes at start-up; the empty default lets
   * the tests assert that no token is kept.
   */
  private static String token() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("obroza", Context.MODE_PRIVATE).getString("token", "");
  }

  @Test
  public void signInRefusesAnEmptyFieldThenOpensHome() throws Exception {
    // An empty token leaves the app on the sign-in form.
    assertTrue(open("").contains("Correo electrónico"));
    device.type("Correo electrónico", "ana@obroza.org");
    // With only the email typed, the app refuses locally, so the next line can require that no
    // server call was recorded.
    assertTrue(tap("Ingresar").contains("Faltan datos"));
    assertTrue(calls.isEmpty());
    device.type("Contraseña", "clave");
    answers.put("POST /api/native/login", "{token:abc}");
    String home = tap("Ingresar");
    // The login body must name the app as "main".
    assertEquals("main", sent("POST /api/native/login").getString("app"));
    assertTrue(home, home.contains("Bienvenido, Ana"));
    // The first queued request is skipped; the one after it, loading home, must carry the token
    // from the login answer as a bearer header.
    server.takeRequest();
    assertEquals("Bearer abc", server.takeRequest().getHeader("Authorization"));
  }

  @Test
  public void homeShowsThePendingIncompleteAndCompleteStates() {
    // A pending user with a null church sees "Sin asignar" and no module buttons, even though the
    // answer offers modules.
    answers.put("GET /api/native/main", "{user:{name:Pedro,status:pending,church:null},setupComplete:true," + MODULES + "}");
    String pending = open("t");
    assertTrue(pending, pending.contains("Aprobación pendiente") && pending.contains("Iglesia: Sin asignar"));
    assertFalse(pending.contains("Consulta de personas"));
    answers.put("GET /api/native/main", "{user:{name:Pedro,status:approved,role:user},setupComplete:false," + MODULES + "}");
    // "Actualizar" reloads home with the new answer; an approved user with setupComplete false is
    // sent to the profile and still gets no modules.
    String incomplete = tap("Actualizar");
    assertTrue(incomplete.contains("Perfil incompleto") && incomplete.contains("Completar mi perfil"));
    assertFalse(incomplete.contains("Inicio y resumen"));
    // Only the calendar key is offered and there are no submenus, so a member gets the summary and
    // calendar but none of the administrative modules.
    answers.put("GET /api/native/main", "{user:{name:Pedro,status:approved,role:user},setupComplete:true,modules:[{key:calendar}],submenus:[]}");
    String member = tap("Actualizar");
    assertTrue(member.contains("[ Inicio y resumen ]") && member.contains("[ Calendario ]"));
    assertFalse(member.contains("Casa de Paz") || member.contains("Aprobación de usuarios") || member.contains("Registro de liderazgo"));
    // HOME is the administrator answer, under which every one of the six modules must appear as a
    // button.
    answers.put("GET /api/native/main", HOME);
    String administrator = tap("Actualizar");
    for (String module : new String[] { "Consulta de personas", "Creación de códigos", "Testimonios", "Registro de liderazgo", "Aprobación de usuarios", "Dispositivos de escáner" }) {
      assertTrue(module, administrator.contains("[ " + module + " ]"));
    }
  }

  @Test
  public void signOutForgetsTheTokenAndShowsSignIn() throws Exception {
    open("t");
    answers.put("POST /api/native/logout", "{message:ok}");
    assertTrue(tap("Cerrar sesión").contains("[ Ingresar ]"));
    // Signing out leaves an empty token and still records the logout call.
    assertEquals("", token());
    assertTrue(calls.toString().contains("POST /api/native/logout"));
  }

  @Test
  public void webPageOpensTheServerAddress() {
    open("t");
    // The web button must start a VIEW intent on the root of the test server's address.
    assertTrue(tap("Abrir OBROZA en la web").contains("(abre) android.intent.action.VIEW " + server.url("/")));
  }

  @Test
  public void telegramShowsTheLinkCodeAndOpensTheBot() {
    // The code is quoted so that it stays a string in the answer.
    answers.put("GET /api/native/telegram", "{code:'483920',url:'https://t.me/bot?start=483920'}");
    open("t");
    assertTrue(tap("Conectar Telegram").contains("483920"));
    assertTrue(tap("Abrir Telegram").contains("(abre) android.intent.action.VIEW https://t.me/bot?start=483920"));
  }

  @Test
  public void unauthorizedAnswerDropsTheTokenAndShowsSignIn() {
    // The 401 status makes the app drop the stored token and show the server's error text on the
    // sign-in screen.
    answers.put("GET /api/native/main", "401 {error:'Tu sesión terminó.'}");
    String screen = open("t");
    assertTrue(screen, screen.contains("[ Ingresar ]") && screen.contains("Tu sesión terminó."));
    assertEquals("", token());
  }

  @Test
  public void refusalAndFailedConnectionShowACardAndStop() throws Exception {
    open("t");
    tap("Consulta de personas");
    device.type("Número de cédula", "V999999");
    answers.put("GET /api/person-history", "404 {error:'No hay registros de esa cédula.'}");
    String refused = tap("Buscar historial");
    assertTrue(refused, refused.contains("No hay registros de esa cédula.") && refused.contains("=== Consulta de persona"));
    // A 404 refusal is shown as a card inside the query screen and, unlike a 401, keeps the token.
    assertEquals("t", token());
    // With the server shut down, the same search can no longer connect and must show "Sin
    // conexión".
    server.shutdown();
    assertTrue(tap("Buscar historial").contains("Sin conexión"));
  }
}
