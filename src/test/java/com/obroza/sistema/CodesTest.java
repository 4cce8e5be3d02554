package com.obroza.sistema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

public class CodesTest extends AppTest {
  static final String CHURCHES = "{records:[{id:1,type:iglesia,code:C1,name:'Iglesia Central',status:approved,active:1,"
      + "createdAt:1700000000000,logoAvailable:0,churchAddress:'Av. Bolívar',churchPhone:'0212',churchEmail:'c@o.org',"
      + "pastorName:'Ana Rivas',pastorPhone:'0414',pastorEmail:'a@o.org',pastorAddress:Caracas}],actions:[create,update,delete,download]}";

  static byte[] png(int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
    return out.toByteArray();
  }

  private String churches(String... taps) {
    answers.put("GET /api/native/main/codes?type=iglesia", CHURCHES);
    open("t");
    tap("Creación de códigos", "Iglesias");
    return tap(taps);
  }

  @Test
  public void categoriesFollowTheSubmenusAndTheListOpensADetail() {
    answers.put("GET /api/native/main/codes?type=iglesia", CHURCHES.replace("update,delete,", ""));
    open("t");
    String types = tap("Creación de códigos");
    assertTrue(types.contains("[ Iglesias ]") && types.contains("[ Redes ]") && types.contains("[ Casas de Paz ]"));
    assertFalse(types.contains("Ancianos"));
    String list = tap("Iglesias");
    assertTrue(list.contains("C1 · Iglesia Central") && list.contains("Pastor: Ana Rivas") && list.contains("[ Crear código ]"));
    assertFalse(list.contains("Editar · C1") || list.contains("Eliminar · C1") || list.contains("activar · C1"));
    String detail = tap("Ver datos · C1");
    assertTrue(detail.contains("=== Código C1") && detail.contains("Correo del pastor: a@o.org"));
  }

  @Test
  public void newChurchNeedsItsSevenFieldsThenGoesForApproval() throws Exception {
    answers.put("POST /api/codes", "{id:9}");
    churches("Crear código");
    fill("Código *", "c2", "Nombre *", "Iglesia Norte", "Dirección de la iglesia *", "Calle 1", "Teléfono de la iglesia *", "0212",
        "Correo de la iglesia *", "n@o.org", "Nombre del pastor *", "Luis", "Teléfono del pastor *", "0414", "Correo del pastor *", "l@o.org");
    assertTrue(tap("Enviar código para aprobación").contains("Completa todos los datos de la iglesia"));
    device.type("Dirección del pastor *", "Caracas");
    assertTrue(tap("Enviar código para aprobación").contains("diálogo: Logo de la iglesia"));
    JSONObject body = sent("POST /api/codes");
    assertEquals("C2", body.getString("code"));
    assertEquals("Caracas", body.getString("pastorAddress"));
    assertTrue(tap("Después").contains("=== Códigos de iglesias"));
  }

  @Test
  public void editKeepsTheIdentifierAndOffersTheLogo() throws Exception {
    answers.put("PUT /api/codes", "{}");
    String form = churches("Editar · C1");
    assertTrue(form.contains("Código *: «C1» (bloqueado)") && form.contains("[ Cambiar logo PNG ]"));
    device.type("Nombre *", "Iglesia Central Caracas");
    tap("Guardar cambios");
    JSONObject body = sent("PUT /api/codes");
    assertEquals(1, body.getInt("id"));
    assertEquals("Iglesia Central Caracas", body.getString("name"));
    assertTrue(tap("Seleccionar PNG").contains("OPEN_DOCUMENT image/png"));
  }

  @Test
  public void logoIsShrunkPackedAndUploaded() throws Exception {
    answers.put("POST /api/codes/logo", "{message:ok}");
    churches("Editar · C1", "Cambiar logo PNG");
    byte[] png = png(600, 300);
    device.file(file(".png", png));
    JSONObject body = sent("POST /api/codes/logo");
    assertEquals(1, body.getInt("id"));
    assertArrayEquals(png, Base64.getDecoder().decode(body.getString("png")));
    ByteBuffer packed = ByteBuffer.wrap(Base64.getDecoder().decode(body.getString("packed")));
    assertEquals("SAABYPDF", new String(packed.array(), 0, 8, StandardCharsets.US_ASCII));
    packed.position(8);
    assertEquals(256, packed.getInt());
    assertEquals(128, packed.getInt());
    assertEquals(1, packed.get());
    assertEquals(256 * 128 * 3, packed.getInt());
    assertEquals(256 * 128, packed.getInt());
    assertEquals(25 + 256 * 128 * 4, packed.capacity());
    assertTrue(device.screen().contains("(aviso) Logo guardado para aprobación"));
  }

  @Test
  public void logoMustBeAReadablePngOfAtMostFiveMegabytes() throws Exception {
    churches("Editar · C1");
    tap("Cambiar logo PNG");
    device.file(file(".jpg", png(4, 4)));
    assertTrue(device.screen().contains("Selecciona un archivo PNG."));
    tap("Cambiar logo PNG");
    device.file(file(".png", new byte[5 * 1024 * 1024 + 1]));
    assertTrue(device.screen().contains("El logo excede 5 MB."));
    assertFalse(calls.toString().contains("/api/codes/logo"));
  }

  @Test
  public void activationRequestAsksForTheOppositeState() throws Exception {
    answers.put("POST /api/activation-requests", "{message:'Solicitud enviada'}");
    assertTrue(churches("Desactivar · C1").contains("diálogo: Desactivar código"));
    assertTrue(tap("Confirmar").contains("(aviso) Solicitud enviada"));
    JSONObject body = sent("POST /api/activation-requests");
    assertEquals(1, body.getInt("entityId"));
    assertFalse(body.getBoolean("active"));
  }

  @Test
  public void deleteAsksThenRemovesTheCode() {
    answers.put("DELETE /api/codes", "{message:ok}");
    assertTrue(churches("Eliminar · C1").contains("diálogo: Eliminar código"));
    assertTrue(tap("Eliminar").contains("=== Códigos de iglesias"));
    assertTrue(calls.toString().contains("DELETE /api/codes?id=1"));
  }
}
