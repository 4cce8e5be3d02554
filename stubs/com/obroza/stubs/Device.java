/*
 * Drives MainActivity under Robolectric for the tests. The constructor stores the server address
 * and token in the "obroza" preferences before building the activity, so the app reads them at
 * start. tap, type and choose find views by label in the content tree or in the open dialog, then
 * call settle. settle idles the main looper until no "obroza-api" thread is alive, or gives up
 * after sixty seconds. screen prints views, dialog, new toasts, started intents and newly saved
 * downloads, and it remembers the last document-picker intent, which file answers through the
 * Files provider.
 */
package com.obroza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obroza.sistema.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Android device: it runs MainActivity under Robolectric, shows what the screen
 * holds as text, and takes the taps, typing, picks and files that a person would give it.
 */
public final class Device {
  public final MainActivity activity;
  private final Set<String> savedFiles = new HashSet<>();
  private int toastsShown;
  private Intent picker;

  /** Starts the app against the server at address; a token skips the sign-in. */
  public Device(String address, String token) {
    Context context = RuntimeEnvironment.getApplication();
    context.getSharedPreferences("obroza", Context.MODE_PRIVATE).edit()
        .putString("server", address).putString("token", token).commit();
    Robolectric.setupContentProvider(Files.class, Files.AUTHORITY);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
  }

  /**
   * Runs the UI thread until no server call is under way and nothing is left to run. The call is
   * checked first: a call posts its answer before it ends, so an idle looper after it has the answer.
   */
  public void settle() {
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!calling() && shadowOf(Looper.getMainLooper()).isIdle()) return;
      try { Thread.sleep(5); } catch (InterruptedException error) { return; }
    }
  }

  private static boolean calling() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if ("obroza-api".equals(thread.getName()) && thread.isAlive()) return true;
    }
    return false;
  }

  private List<View> views() {
    List<View> found = new ArrayList<>();
    collect(activity.findViewById(android.R.id.content), found);
    return found;
  }

  private static void collect(View view, List<View> found) {
    found.add(view);
    if (view instanceof ViewGroup && !(view instanceof Spinner)) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
    }
  }

  private static AlertDialog dialog() {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private static List<String> items(AlertDialog dialog) {
    List<String> items = new ArrayList<>();
    ListView list = dialog.getListView();
    for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      items.add(String.valueOf(list.getAdapter().getItem(i)));
    }
    return items;
  }

  private static boolean matches(CharSequence text, String label) {
    return text != null && text.toString().trim().equals(label.trim());
  }

  /** Taps a button of the open dialog, an item of its list, or a button or check box on screen. */
  public void tap(String label) {
    AlertDialog dialog = dialog();
    if (dialog != null) {
      for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
        Button button = dialog.getButton(which);
        if (button != null && button.getVisibility() == View.VISIBLE && matches(button.getText(), label)) {
          button.performClick();
          settle();
          return;
        }
      }
      List<String> items = items(dialog);
      for (int i = 0; i < items.size(); i++) {
        if (matches(items.get(i), label)) { shadowOf(dialog).clickOnItem(i); settle(); return; }
      }
      throw new IllegalArgumentException("El diálogo no tiene «" + label + "»");
    }
    for (View view : views()) {
      if (view instanceof Button && view.isShown() && matches(((Button) view).getText(), label)) {
        view.performClick();
        settle();
        return;
      }
    }
    throw new IllegalArgumentException("No hay un botón «" + label + "»");
  }

  /** The view of the given kind that follows the label text; "LABEL #N" takes the N-th such view. */
  private <T extends View> T labelled(String label, Class<T> kind) {
    Matcher numbered = Pattern.compile("(.*) #(\\d+)").matcher(label.trim());
    String text = numbered.matches() ? numbered.group(1) : label;
    int skip = numbered.matches() ? Integer.parseInt(numbered.group(2)) - 1 : 0;
    List<View> all = views();
    for (int i = 0; i + 1 < all.size(); i++) {
      View view = all.get(i);
      if (view.getClass() == TextView.class && matches(((TextView) view).getText(), text)
          && kind.isInstance(all.get(i + 1)) && skip-- == 0) return kind.cast(all.get(i + 1));
    }
    throw new IllegalArgumentException("No hay un campo «" + label + "»");
  }

  public void type(String label, String value) {
    labelled(label, EditText.class).setText(value);
  }

  /** Chooses the picker item equal to item, or the first that starts with it. */
  public void choose(String label, String item) {
    Spinner spinner = labelled(label, Spinner.class);
    int chosen = -1;
    for (int i = spinner.getCount() - 1; i >= 0; i--) {
      String value = String.valueOf(spinner.getItemAtPosition(i));
      if (value.equals(item)) { chosen = i; break; }
      if (value.startsWith(item)) chosen = i;
    }
    if (chosen < 0) throw new IllegalArgumentException("«" + label + "» no ofrece «" + item + "»");
    spinner.setSelection(chosen);
    settle();
  }

  /** Hands a file to the document picker that the app opened last. */
  public void file(String path) {
    File file = new File(path).getAbsoluteFile();
    if (picker == null) screen();
    if (picker == null) throw new IllegalStateException("La app no abrió el selector de archivos");
    Uri uri = Uri.parse("content://" + Files.AUTHORITY + file.getPath());
    Intent request = picker;
    picker = null;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    settle();
  }

  /** The screen as text, with what the app showed or asked of the system since the last call. */
  public String screen() {
    StringBuilder out = new StringBuilder("=== " + activity.getTitle() + " ===\n");
    List<View> all = views();
    ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) all.get(0)).getChildAt(0)).getChildAt(0);
    String label = null;
    for (int i = 0; i < all.size(); i++) {
      View view = all.get(i);
      if (!view.isShown()) continue;
      if (view instanceof CheckBox) {
        CheckBox box = (CheckBox) view;
        out.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
      } else if (view instanceof Button) {
        out.append("[ ").append(((Button) view).getText()).append(" ]\n");
      } else if (view instanceof EditText) {
        out.append("  ").append(label).append(": «").append(((EditText) view).getText())
            .append(view.isEnabled() ? "»\n" : "» (bloqueado)\n");
      } else if (view instanceof Spinner) {
        Spinner spinner = (Spinner) view;
        out.append("  ").append(label).append(": ‹").append(spinner.getSelectedItem()).append("› de:");
        for (int j = 0; j < spinner.getCount(); j++) out.append(" | ").append(spinner.getItemAtPosition(j));
        out.append('\n');
      } else if (view instanceof TextView) {
        String text = ((TextView) view).getText().toString();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != content) {
          out.append(parent.indexOfChild(view) == 0 ? "■ " + text : "    " + text.replace("\n", "\n    ")).append('\n');
        } else if (i + 1 < all.size() && (all.get(i + 1) instanceof EditText || all.get(i + 1) instanceof Spinner)) {
          label = text;
        } else if (content.indexOfChild(view) > 0) {
          out.append("— ").append(text).append(" —\n");
        }
      }
    }
    AlertDialog dialog = dialog();
    if (dialog != null) {
      out.append("--- diálogo: ").append(shadowOf(dialog).getTitle()).append('\n');
      if (shadowOf(dialog).getMessage() != null) out.append(shadowOf(dialog).getMessage()).append('\n');
      for (String item : items(dialog)) out.append("  • ").append(item).append('\n');
      for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
        Button button = dialog.getButton(which);
        if (button != null && button.getVisibility() == View.VISIBLE) out.append("[ ").append(button.getText()).append(" ] ");
      }
      out.append('\n');
    }
    for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
      out.append("(aviso) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    Intent opened;
    while ((opened = shadowOf(activity).getNextStartedActivity()) != null) {
      out.append("(abre) ").append(opened.getAction()).append(' ')
          .append(opened.getData() != null ? opened.getData() : opened.getType()).append('\n');
      if (Intent.ACTION_OPEN_DOCUMENT.equals(opened.getAction())) {
        picker = opened;
        out.append("(selector de archivos: responde con «file RUTA»)\n");
      }
    }
    File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
    if (saved != null) for (File file : saved) {
      if (savedFiles.add(file.getName() + file.length())) {
        out.append("(archivo) ").append(file.getPath()).append(" · ").append(file.length()).append(" bytes\n");
      }
    }
    return out.toString();
  }

  /** Serves the files handed to the picker, with the MIME type taken from the extension. */
  public static final class Files extends ContentProvider {
    static final String AUTHORITY = "com.obroza.stubs.files";

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
      String name = uri.getPath().toLowerCase();
      if (name.endsWith(".pdf")) return "application/pdf";
      if (name.endsWith(".png")) return "image/png";
      if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
      return "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }
}
