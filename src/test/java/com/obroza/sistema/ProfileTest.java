/*
 * Checks the profile form: how it fills from the answer, the order in which saving is refused
 * (data, then policies, then guardian documents for a minor), the PUT body, and the checks made on
 * an attached document. The profile helper loads one profile with a chosen birth date and
 * use-policy acceptance, then opens the form.
 */
package com.obroza.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileTest extends AppTest {
  /**
   * A useAcceptedAt of 0 leaves the use policy unaccepted, while the other three policies carry 5.
   * Church Central and positionCode C1 both match code C1, so both pickers start on "C1 ·
   * Central".
   */
  private String profile(String birthDate, int useAcceptedAt) {
    answers.put("GET /api/native/main/profile", "{user:{email:'ana@o.org',status:approved,name:'Ana Rivas',phone:'0414',"
        + "birthDate:'" + birthDate + "',church:Central,churchPosition:Pastor,positionCode:C1,usePolicyAcceptedAt:" + useAcceptedAt
        + ",privacyAcceptedAt:5,dataDeletionAcceptedAt:5,termsAcceptedAt:5},codes:[{type:iglesia,code:C2,name:Norte},"
        + "{type:iglesia,code:C1,name:Central},{type:casa-paz,code:P1,name:Esperanza}]}");
    answers.put("PUT /api/native/main/profile", "{message:ok}");
    open("t");
    return tap("Mi perfil");
  }

  @Test
  public void profileNeedsItsFieldsAndPoliciesThenSendsTheChosenCodes() throws Exception {
    String form = profile("1980-05-14", 0);
    // The single name "Ana Rivas" must be split into first and last name fields.
    assertTrue(form, form.contains("Nombre: «Ana»") && form.contains("Apellido: «Rivas»") && form.contains("Iglesia: ‹C1 · Central›")
        && form.contains("Código del cargo: ‹C1 · Central›"));
    // Changing the position to Líder leaves only the casa-paz code P1 to pick from and resets the
    // choice to the placeholder, so the next save is refused for a missing code.
    device.choose("Cargo", "Líder");
    assertTrue(device.screen().contains("Código del cargo: ‹Selecciona un código› de: | Selecciona un código | P1 · Esperanza\n"));
    assertTrue(tap("Guardar perfil").contains("Completa los datos personales, iglesia, cargo y código."));
    device.choose("Código del cargo", "P1");
    // Once the code is chosen, the refusal moves on to the unaccepted use policy.
    assertTrue(tap("Guardar perfil").contains("Debes aceptar las cuatro políticas"));
    tap("Acepto la política de uso");
    assertTrue(tap("Guardar perfil").contains("(aviso) Perfil actualizado"));
    JSONObject body = sent("PUT /api/native/main/profile");
    // The church is sent by name, not by its code, and a 1980 birth date sends no guardian
    // documents.
    assertEquals("Central", body.getString("church"));
    assertEquals("Líder", body.getString("churchPosition"));
    assertEquals("P1", body.getString("positionCode"));
    assertTrue(body.getBoolean("usePolicyAccepted"));
    assertFalse(body.has("guardianAuthorization"));
  }

  @Test
  public void aMinorSendsBothGuardianDocumentsUntilTheEighteenthBirthday() throws Exception {
    // A birth date of one day after "eighteen years ago" in Caracas time is still a minor.
    // useAcceptedAt 5 accepts every policy, so only the guardian check is left.
    LocalDate eighteenYearsAgo = LocalDate.now(ZoneId.of("America/Caracas")).minusYears(18);
    profile(eighteenYearsAgo.plusDays(1).toString(), 5);
    assertTrue(tap("Guardar perfil").contains("Adjunta la autorización y cédula del representante."));
    tap("Adjuntar autorización");
    device.file(file(".pdf", "%PDF-1".getBytes()));
    tap("Guardar perfil");
    // With only the authorization attached, saving must still send no PUT.
    assertFalse(calls.toString().contains("PUT"));
    tap("Adjuntar cédula del representante");
    device.file(file(".jpg", new byte[] { 1, 2, 3 }));
    assertTrue(tap("Guardar perfil").contains("Perfil actualizado"));
    JSONObject body = sent("PUT /api/native/main/profile");
    assertEquals("application/pdf", body.getJSONObject("guardianAuthorization").getString("mime"));
    // Each document goes as base64 data with the MIME type of its file, and decoding gives back
    // the bytes that were attached.
    assertEquals("%PDF-1", new String(Base64.getDecoder().decode(body.getJSONObject("guardianAuthorization").getString("data"))));
    assertEquals("image/jpeg", body.getJSONObject("guardianId").getString("mime"));
    tap("Mi perfil");
    // Turning eighteen today counts as adult, so the PUT sent after this carries no guardian ID.
    device.type("Fecha de nacimiento (AAAA-MM-DD)", eighteenYearsAgo.toString());
    tap("Guardar perfil");
    assertFalse(sent("PUT /api/native/main/profile").has("guardianId"));
  }

  @Test
  public void documentMustBePdfJpgOrPngNotEmptyAndAtMostFiveMegabytes() throws Exception {
    profile("1980-05-14", 5);
    // Each case is an extension, a size in bytes and the expected error: a one-byte .txt fails on
    // type, an empty .pdf fails as empty, and a .png of 5 × 1024 × 1024 + 1 = 5242881 bytes fails
    // as one byte over the limit.
    String[][] cases = { { ".txt", "1", "Selecciona PDF, JPG o PNG." }, { ".pdf", "0", "El documento está vacío." },
        { ".png", String.valueOf(5 * 1024 * 1024 + 1), "El documento excede 5 MB." } };
    for (String[] refused : cases) {
      tap("Adjuntar autorización");
      device.file(file(refused[0], new byte[Integer.parseInt(refused[1])]));
      String screen = device.screen();
      assertTrue(screen, screen.contains("Documento inválido") && screen.contains(refused[2]));
      // A refused file must never be reported as ready to send.
      assertFalse(screen.contains("Documento listo"));
    }
  }
}
