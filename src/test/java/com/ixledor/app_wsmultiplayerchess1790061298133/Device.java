package com.ixledor.app_wsmultiplayerchess1790061298133;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixledor.generatedapp.AppView;

import java.util.ArrayList;
import java.util.List;
import com.ixledor.generatedapp.ChessBoardView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One device in a test: the app's views as a user sees and taps them. */
final class Device {
  final ActivityController<? extends Activity> controller;
  final View root;

  private Device(ActivityController<? extends Activity> controller, View root) {
    this.controller = controller;
    this.root = root;
  }

  /** The app as the launcher starts it. */
  static Device start() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return new Device(c, c.get().getWindow().getDecorView());
  }

  /** A second device in the same JVM: AppView with SharedPreferences of its own. */
  static Device other(final String name) {
    ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
    Context own = new ContextWrapper(c.get()) {
      @Override public SharedPreferences getSharedPreferences(String file, int mode) {
        return super.getSharedPreferences(name + "_" + file, mode);
      }
    };
    c.get().setContentView(new AppView(own));
    idle();
    return new Device(c, c.get().getWindow().getDecorView());
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** The message of the latest dialog. */
  static String message() {
    return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
  }

  /** Answers the latest dialog with its positive button. */
  static void confirm() {
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** The shown text view whose text starts with the prefix, or null. */
  TextView find(String prefix) {
    return find(root, prefix, false);
  }

  /** The shown room code, four capital letters. */
  String code() {
    return find(root, "[A-Z]{4}", true).getText().toString();
  }

  /** Looks only through views that are set visible, so it also reads a closed app's last screen. */
  private static TextView find(View v, String text, boolean regex) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView) {
      String t = ((TextView) v).getText().toString();
      if (regex ? t.matches(text) : t.startsWith(text)) return (TextView) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView found = find(((ViewGroup) v).getChildAt(i), text, regex);
        if (found != null) return found;
      }
    }
    return null;
  }

  String text(String prefix) {
    TextView t = find(prefix);
    assertNotNull("no text " + prefix, t);
    return t.getText().toString();
  }

  /** The text shown beside a label in its row, such as a player's captured pieces. */
  String beside(String label) {
    return ((TextView) ((ViewGroup) find(label).getParent()).getChildAt(1)).getText().toString();
  }

  void click(String prefix) {
    TextView t = find(prefix);
    assertNotNull("no button " + prefix, t);
    t.performClick();
    idle();
  }

  /** The name field (first) or the room code field (second) of the main lobby. */
  EditText field(int index) {
    return all(root, EditText.class, new ArrayList<EditText>()).get(index);
  }

  ChessBoardView board() {
    return all(root, ChessBoardView.class, new ArrayList<ChessBoardView>()).get(0);
  }

  private static <T> List<T> all(View v, Class<T> type, List<T> out) {
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
    }
    return out;
  }

  /** Taps the square at display row and column, as a finger does. */
  void tapDisplay(int row, int col) {
    ChessBoardView b = board();
    float size = b.getWidth() / 8f;
    float x = (col + 0.5f) * size;
    float y = (row + 0.5f) * size;
    long t = SystemClock.uptimeMillis();
    b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  /** Where the board shows a square named such as "e2": {display row, display column}. */
  private int[] display(String square) {
    int row = '8' - square.charAt(1);
    int col = square.charAt(0) - 'a';
    return board().isFlipped() ? new int[]{7 - row, 7 - col} : new int[]{row, col};
  }

  /** Taps a square by its name, such as "e2", wherever the board shows it. */
  void tap(String square) {
    int[] at = display(square);
    tapDisplay(at[0], at[1]);
  }

  /** Plays moves such as "e2e4 e7e5" by tapping each from and to square. */
  void play(String moves) {
    for (String m : moves.split(" ")) {
      tap(m.substring(0, 2));
      tap(m.substring(2, 4));
    }
  }

  /** The board as drawn, one pixel near the top right corner of a square (clear of pieces). */
  int pixel(String square, float fx, float fy) {
    ChessBoardView b = board();
    Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
    b.draw(new Canvas(bitmap));
    int[] at = display(square);
    float size = b.getWidth() / 8f;
    return bitmap.getPixel((int) ((at[1] + fx) * size), (int) ((at[0] + fy) * size));
  }
}
