package com.obroza.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeActivityTest extends AppTest {
  @Test
  public void signInRefusesAnEmptyFieldThenOpensHome() throws Exception {
    assertTrue(open("").contains("Correo electrónico"));
    device.type("Correo electrónico", "ana@obroza.org");
    assertTrue(tap("Ingresar").contains("Faltan datos"));
    assertTrue(calls.isEmpty());
    device.type("Contraseña", "clave");
    answers.put("POST /api/native/login", "{token:abc}");
    String home = tap("Ingresar");
    assertEquals("main", sent("POST /api/native/login").getString("app"));
    assertTrue(home, home.contains("Bienvenido, Ana"));
    server.takeRequest();
    assertEquals("Bearer abc", server.takeRequest().getHeader("Authorization"));
  }
}
