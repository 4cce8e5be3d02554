package com.obroza.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AdminTest extends AppTest {
  @Test
  public void usersAreApprovedOnlyWhenReadyAndRolesChangedByTheAdministrator() throws Exception {
    answers.put("GET /api/native/main/users?status=pending", "{actorRole:administrator,users:[{id:2,name:Pedro,"
        + "profileCompleted:1,policiesAccepted:1},{id:3,name:Lucía,profileCompleted:1,policiesAccepted:0}]}");
    answers.put("GET /api/native/main/users?status=approved", "{actorRole:administrator,users:[{id:2,name:Pedro,role:user},"
        + "{id:1,name:Ana,role:administrator}]}");
    answers.put("PATCH /api/admin/users", "{message:ok}");
    open("t");
    String pending = tap("Aprobación de usuarios");
    assertTrue(pending.contains("[ Aprobar a Pedro ]") && pending.contains("[ Rechazar a Lucía ]"));
    assertFalse(pending.contains("Aprobar a Lucía"));
    tap("Aprobar a Pedro", "Confirmar");
    JSONObject approval = sent("PATCH /api/admin/users");
    assertEquals(2, approval.getInt("id"));
    assertEquals("approved", approval.getString("status"));
    tap("Rechazar a Lucía", "Confirmar");
    assertEquals("rejected", sent("PATCH /api/admin/users").getString("status"));
    String approved = tap("Aprobados");
    assertFalse(approved.contains("Cambiar cargo administrativo · Ana"));
    assertTrue(tap("Cambiar cargo administrativo · Pedro").contains("• Administrador de iglesia"));
    tap("Administrador de iglesia", "Confirmar");
    assertEquals("church_administrator", sent("PATCH /api/admin/users").getString("role"));
    answers.put("GET /api/native/main/users?status=approved", "{actorRole:secondary_administrator,users:[{id:2,name:Pedro,role:user}]}");
    assertFalse(tap("Aprobados").contains("Cambiar cargo"));
  }

  @Test
  public void scannerDevicesOfferOnlyAMoveAwayFromTheirStatus() throws Exception {
    answers.put("GET /api/native/main/devices", "{devices:[{id:4,name:Escáner,status:approved,requestedByName:Ana,lastSeenAt:0}]}");
    answers.put("POST /api/attendance/devices", "{message:ok}");
    open("t");
    String devices = tap("Dispositivos de escáner");
    assertTrue(devices.contains("[ Rechazar · Escáner ]") && devices.contains("Último uso: No disponible"));
    assertFalse(devices.contains("Aprobar · Escáner"));
    tap("Bloquear · Escáner", "Confirmar");
    JSONObject body = sent("POST /api/attendance/devices");
    assertEquals("review", body.getString("action"));
    assertEquals(4, body.getInt("id"));
    assertEquals("blocked", body.getString("status"));
  }
}
