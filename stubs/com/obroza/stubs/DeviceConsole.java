/*
 * Runs itself as a JUnit class so that Robolectric applies, and exits with status 1 if any test
 * fails. A step that throws prints its message and the session goes on. The server stops once
 * standard input ends.
 */
package com.obroza.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the device: starts the stand-in server on a local port (the obroza.port property,
 * else a free one), runs the app under Robolectric against it, then reads one step a line from
 * standard input and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public final class DeviceConsole {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(DeviceConsole.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    HttpServer server = StandInServer.start(Integer.getInteger("obroza.port", 0));
    Device device = new Device("http://127.0.0.1:" + server.getAddress().getPort(), "");
    System.out.println(device.screen());
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      try {
        step(device, line);
      } catch (RuntimeException error) {
        System.out.println("(no se pudo) " + error.getMessage());
      }
      System.out.println(device.screen());
    }
    server.stop(0);
  }

  private static void step(Device device, String line) {
    String[] parts = line.split(" ", 2);
    String rest = parts.length > 1 ? parts[1].trim() : "";
    // The line comes trimmed, so "type LABEL = " with nothing after ends in " =": an empty text.
    String[] pair = rest.split(" =(?: |$)", 2);
    switch (parts[0]) {
      case "tap": device.tap(rest); break;
      case "type": device.type(pair[0], pair.length > 1 ? pair[1] : ""); break;
      case "choose": device.choose(pair[0], pair.length > 1 ? pair[1] : ""); break;
      case "file": device.file(rest); break;
      default: throw new IllegalArgumentException(
          "pasos: tap ETIQUETA | type CAMPO = TEXTO | choose SELECTOR = OPCIÓN | file RUTA");
    }
  }
}
