/*
 * Measures a ChessBoardView at exactly 400 by 400 pixels, so each square is 50 pixels. It then
 * checks drawn colours by painting the view into a bitmap, and checks which model square a tap
 * reports through the listener once the board is flipped.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 19: the board draws squares, pieces and highlights, and a tap names the model square. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChessBoardViewTest {
  /**
   * x and y are counted in squares. (0.92, 0.08) is near the top right corner of the top-left
   * square, clear of any piece glyph.
   */
  private static int pixel(ChessBoardView view, float x, float y) {
    Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap.getPixel((int) (x * 50), (int) (y * 50));
  }

  @Test
  public void drawsTheBoardWithHighlightsAndMapsTapsThroughTheFlip() {
    ChessBoardView view = new ChessBoardView(RuntimeEnvironment.getApplication());
    int exactly400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
    // Without measure and layout the view would have no size, and nothing would be drawn into the
    // bitmap.
    view.measure(exactly400, exactly400);
    view.layout(0, 0, 400, 400);

    assertEquals(Color.rgb(240, 217, 181), pixel(view, 0.92f, 0.08f)); // a8, light
    assertEquals(Color.rgb(181, 136, 99), pixel(view, 1.92f, 0.08f));  // b8, dark
    // The centre of a8 is covered by the black rook glyph, so the sample reads the piece colour.
    assertEquals(Color.rgb(38, 50, 56), pixel(view, 0.5f, 0.5f));      // the black rook on a8
    // Marks model row 0, column 4 (e8) as the checked king, which should change that square's
    // corner colour.
    view.setKingInCheck(0, 4);
    assertNotEquals(Color.rgb(240, 217, 181), pixel(view, 4.92f, 0.08f));

    final int[] selected = new int[2];
    view.setOnSquareSelectedListener(new ChessBoardView.OnSquareSelectedListener() {
      @Override public void onSquareSelected(int row, int col) {
        selected[0] = row;
        selected[1] = col;
      }
    });
    view.setFlipped(true);
    // Flipped, the top-left square shows h1, so the centre reads the white rook.
    assertEquals(Color.WHITE, pixel(view, 0.5f, 0.5f)); // the white rook on h1, seen from Black
    long t = SystemClock.uptimeMillis();
    // The point (10, 60) falls in display row 1 (60 / 50), column 0. With the flip that is model
    // row 7 - 1 = 6, column 7 - 0 = 7, which is h2.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 60, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 60, 0));
    assertArrayEquals(new int[]{6, 7}, selected);
  }
}
