package com.obroza.sistema;

import com.obroza.stubs.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app on the device stand-in against a local server that answers from answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static final String MODULES = "modules:[{key:consultation},{key:codes},{key:affirmation},{key:discipleship},"
      + "{key:peace_house},{key:work_reports},{key:calendar},{key:testimonies}],submenus:[{key:codes_church},"
      + "{key:codes_network},{key:codes_peace_house},{key:registration_leadership}]";
  static final String HOME = "{user:{id:1,name:Ana,email:'ana@obroza.org',church:Central,status:approved,"
      + "role:administrator},setupComplete:true," + MODULES + "}";
  final MockWebServer server = new MockWebServer();
  /** "METHOD /path" (or with its query) to the answer, optionally led by a status: "400 {...}". */
  final Map<String, String> answers = new HashMap<>();
  /** Each call as "METHOD /path?query body". */
  final List<String> calls = new ArrayList<>();
  Device device;

  @Before
  public void startServer() throws Exception {
    answers.put("GET /api/native/main", HOME);
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        String override = request.getHeader("X-HTTP-Method-Override");
        String key = (override == null ? request.getMethod() : override) + " " + request.getPath();
        calls.add(key + " " + request.getBody().readUtf8());
        String answer = answers.getOrDefault(key, answers.get(key.split("\\?")[0]));
        if (answer == null) return new MockResponse().setResponseCode(404).setBody("{error:'Sin ruta'}");
        int status = answer.matches("\\d{3} .*") ? Integer.parseInt(answer.substring(0, 3)) : 200;
        return new MockResponse().setResponseCode(status).setBody(status == 200 ? answer : answer.substring(4));
      }
    });
    server.start();
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  /** Starts the app, signed in unless token is empty, and returns its first screen. */
  String open(String token) {
    device = new Device(server.url("").toString().replaceAll("/$", ""), token);
    return device.screen();
  }

  /** Types each label's value: label, value, label, value… */
  void fill(String... pairs) {
    for (int i = 0; i < pairs.length; i += 2) device.type(pairs[i], pairs[i + 1]);
  }

  String tap(String... labels) {
    for (String label : labels) device.tap(label);
    return device.screen();
  }

  /** A file of the given bytes, named with the extension that gives its MIME type. */
  static String file(String extension, byte[] bytes) throws Exception {
    java.io.File file = java.io.File.createTempFile("obroza", extension);
    java.nio.file.Files.write(file.toPath(), bytes);
    return file.getPath();
  }

  /** The body of the last call that starts with methodPath. */
  JSONObject sent(String methodPath) throws Exception {
    for (int i = calls.size() - 1; i >= 0; i--) {
      if (calls.get(i).startsWith(methodPath)) {
        return new JSONObject(calls.get(i).substring(calls.get(i).indexOf(' ', methodPath.length()) + 1));
      }
    }
    throw new AssertionError("No se llamó " + methodPath + " en " + calls);
  }
}
