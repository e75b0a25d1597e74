/*
 * Draws an 8x8 chess board from a String[][] grid and reports taps back as grid coordinates.
 * Callers push state through the setters (board, orientation, selection, legal-move targets, last
 * move, checked king), and most of them schedule a redraw with postInvalidate. onDraw then paints
 * the squares with their tints and labels, then the move markers, then vector pieces, so each
 * later layer sits on top. Model coordinates index the grid directly: row 0 is drawn at the top
 * and labelled rank 8. When the board is flipped, both row and column are mirrored for drawing and
 * for touch, so listeners get model coordinates in either orientation.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ChessBoardView extends View {
  /**
   * Receives the model (unflipped) row and column of the square under a released touch, each in
   * 0..7.
   */
  public interface OnSquareSelectedListener {
    void onSquareSelected(int row, int col);
  }

  private static final int COLOR_LIGHT = Color.rgb(240, 217, 181);
  private static final int COLOR_DARK = Color.rgb(181, 136, 99);
  private static final int COLOR_LAST_MOVE_LIGHT = Color.rgb(205, 210, 106);
  private static final int COLOR_LAST_MOVE_DARK = Color.rgb(170, 162, 58);
  private static final int COLOR_SELECTED = Color.argb(190, 105, 175, 75);
  private static final int COLOR_CHECK = Color.argb(210, 230, 50, 50);
  private static final int COLOR_MOVE_DOT = Color.argb(130, 30, 80, 25);
  private static final int COLOR_CAPTURE_RING = Color.argb(160, 200, 40, 40);

  /**
   * The same Paint serves square fills, move markers and every piece shape. Each drawing step
   * therefore sets its own style and color first, because the step before it leaves them changed.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF squareRect = new RectF();
  private final Path path = new Path();
  /**
   * Target squares as {row, col} in model coordinates. Only indices 0 and 1 are read, and both
   * must be in 0..7 because onDraw indexes the board with them.
   */
  private final List<int[]> legalMoves = new ArrayList<int[]>();

  /**
   * Indexed [row][col]. A non-null entry is read as a color char ('w' for white, anything else
   * dark) followed by a piece-type char.
   */
  private String[][] board = ChessEngine.createInitialBoard();
  private OnSquareSelectedListener listener;
  private boolean flipped = false;
  /**
   * -1 in any of these row/column pairs means nothing to highlight, since it never equals a loop
   * index in 0..7.
   */
  private int selectedR = -1;
  private int selectedC = -1;
  private int lastFromR = -1;
  private int lastFromC = -1;
  private int lastToR = -1;
  private int lastToC = -1;
  private int checkR = -1;
  private int checkC = -1;

  public ChessBoardView(Context context) {
    super(context);
    textPaint.setTextAlign(Paint.Align.LEFT);
  }

  public void setOnSquareSelectedListener(OnSquareSelectedListener listener) {
    this.listener = listener;
  }

  /**
   * postInvalidate may be called from any thread, so a board update arriving off the UI thread
   * still triggers a redraw.
   */
  public void setBoard(String[][] board) {
    this.board = ChessEngine.cloneBoard(board);
    postInvalidate();
  }

  public void setFlipped(boolean flipped) {
    // Returns early so an unchanged orientation does not force a redraw.
    if (this.flipped == flipped) return;
    this.flipped = flipped;
    postInvalidate();
  }

  public boolean isFlipped() {
    return flipped;
  }

  public void setSelectedSquare(int r, int c) {
    selectedR = r;
    selectedC = c;
    postInvalidate();
  }

  /**
   * Also empties the legal-move markers, whereas setSelectedSquare leaves them as they are.
   */
  public void clearSelection() {
    selectedR = -1;
    selectedC = -1;
    legalMoves.clear();
    postInvalidate();
  }

  /**
   * Replaces the list rather than appending to it, and null just clears it. The int[] elements are
   * kept by reference, so later edits to them show on the next draw.
   */
  public void setLegalMoves(List<int[]> moves) {
    legalMoves.clear();
    if (moves != null) legalMoves.addAll(moves);
    postInvalidate();
  }

  /**
   * Both ends of the move get the last-move tint. Pass -1 values to clear it.
   */
  public void setLastMove(int fromR, int fromC, int toR, int toC) {
    lastFromR = fromR;
    lastFromC = fromC;
    lastToR = toR;
    lastToC = toC;
    postInvalidate();
  }

  /**
   * Pass -1, -1 to remove the check tint.
   */
  public void setKingInCheck(int r, int c) {
    checkR = r;
    checkC = c;
    postInvalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Forces a square view from the smaller side. For example, width 1080 and height 1700 give
    // 1080x1080. If one side is 0, the other is used, and if both are 0, it falls back to 300.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int size = Math.min(width, height);
    if (size <= 0) size = width > 0 ? width : height;
    if (size <= 0) size = 300;
    setMeasuredDimension(size, size);
  }

  /**
   * 7 - x maps 0 to 7 and 7 to 0 and undoes itself. That is why the display-to-model helpers use
   * the same formula as the model-to-display ones.
   */
  private int getDisplayRow(int modelRow) {
    return flipped ? 7 - modelRow : modelRow;
  }

  private int getDisplayCol(int modelCol) {
    return flipped ? 7 - modelCol : modelCol;
  }

  private int getModelRow(int displayRow) {
    return flipped ? 7 - displayRow : displayRow;
  }

  private int getModelCol(int displayCol) {
    return flipped ? 7 - displayCol : displayCol;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only the release picks a square. Returning true for every event keeps this view receiving
    // the gesture through to ACTION_UP.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // With width 800 each square is 100 px. A release at (250, 730) gives display col 2 and row
      // 7, and when flipped that becomes model row 0, col 5.
      float squareSize = getWidth() / 8f;
      int col = (int) (event.getX() / squareSize);
      int row = (int) (event.getY() / squareSize);
      if (col >= 0 && col < 8 && row >= 0 && row < 8) {
        int modelRow = getModelRow(row);
        int modelCol = getModelCol(col);
        if (listener != null) {
          listener.onSquareSelected(modelRow, modelCol);
        }
      }
    }
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Square size comes from the width alone, which relies on onMeasure keeping the view square.
    // Before layout the width is 0 and nothing is drawn.
    float squareSize = getWidth() / 8f;
    if (squareSize <= 0) return;

    for (int modelR = 0; modelR < 8; modelR++) {
      for (int modelC = 0; modelC < 8; modelC++) {
        int dr = getDisplayRow(modelR);
        int dc = getDisplayCol(modelC);
        float left = dc * squareSize;
        float top = dr * squareSize;
        squareRect.set(left, top, left + squareSize, top + squareSize);
        // Parity uses model coordinates, so model (0,0) is light and (0,1) is dark whichever way
        // the board is flipped.
        boolean dark = ((modelR + modelC) % 2) != 0;
        int squareColor = dark ? COLOR_DARK : COLOR_LIGHT;
        boolean lastMoveSquare = (modelR == lastFromR && modelC == lastFromC)
          || (modelR == lastToR && modelC == lastToC);
        // The last-move tint replaces the base color but keeps the light/dark distinction.
        if (lastMoveSquare) {
          squareColor = dark ? COLOR_LAST_MOVE_DARK : COLOR_LAST_MOVE_LIGHT;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(squareColor);
        canvas.drawRect(squareRect, paint);
        // The check and selection tints are semi-transparent overlays on the base fill. The
        // selection is painted after the check tint, so it shows on top when both apply to one
        // square.
        if (modelR == checkR && modelC == checkC) {
          paint.setColor(COLOR_CHECK);
          canvas.drawRect(squareRect, paint);
        }
        if (modelR == selectedR && modelC == selectedC) {
          paint.setColor(COLOR_SELECTED);
          canvas.drawRect(squareRect, paint);
        }
        // Labels are drawn per square here, before any pieces, so a piece on an edge square can
        // cover its label.
        drawSquareCoordinates(canvas, modelR, modelC, dr, dc, squareSize, dark);
      }
    }

    // Markers come after every square fill so no square covers them. An empty target gets a small
    // filled dot and an occupied target (a capture) gets a ring.
    for (int i = 0; i < legalMoves.size(); i++) {
      int[] move = legalMoves.get(i);
      int row = move[0];
      int col = move[1];
      int dr = getDisplayRow(row);
      int dc = getDisplayCol(col);
      float cx = dc * squareSize + squareSize / 2f;
      float cy = dr * squareSize + squareSize / 2f;
      if (board[row][col] == null) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_MOVE_DOT);
        canvas.drawCircle(cx, cy, squareSize * 0.16f, paint);
      } else {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(squareSize * 0.08f);
        paint.setColor(COLOR_CAPTURE_RING);
        canvas.drawCircle(cx, cy, squareSize * 0.38f, paint);
      }
    }

    // Pieces are drawn last so they sit above the markers. Entries shorter than two chars are
    // skipped, because drawPiece reads both charAt(0) and charAt(1).
    for (int modelR = 0; modelR < 8; modelR++) {
      for (int modelC = 0; modelC < 8; modelC++) {
        String p = board[modelR][modelC];
        if (p == null || p.length() < 2) continue;
        int dr = getDisplayRow(modelR);
        int dc = getDisplayCol(modelC);
        float cx = dc * squareSize + squareSize / 2f;
        float cy = dr * squareSize + squareSize / 2f;
        drawPiece(canvas, p, cx, cy, squareSize);
      }
    }
  }

  /**
   * The label color is the opposite square shade, so text on a dark square uses the light color
   * and the reverse.
   */
  private void drawSquareCoordinates(Canvas canvas, int row, int col, int dr, int dc, float squareSize, boolean dark) {
    int textColor = dark ? COLOR_LIGHT : COLOR_DARK;
    textPaint.setColor(textColor);
    textPaint.setTextSize(squareSize * 0.22f);
    textPaint.setFakeBoldText(true);

    // Ranks go on the leftmost displayed column and are taken from the model row. When flipped,
    // display row 0 is model row 7, so "1" appears at the top.
    if (dc == 0) {
      int rank = 8 - row;
      canvas.drawText(String.valueOf(rank), 4f, dr * squareSize + squareSize * 0.26f, textPaint);
    }
    // Files go on the bottom displayed row. x sits about a quarter square in from the square's
    // right edge, and the baseline sits 4 px above its bottom edge.
    if (dr == 7) {
      char file = (char) ('a' + col);
      float x = dc * squareSize + squareSize - squareSize * 0.24f;
      canvas.drawText(String.valueOf(file), x, dr * squareSize + squareSize - 4f, textPaint);
    }
  }

  /**
   * Draws one piece centred at (cx, cy) by translating the canvas. The shape helpers then work
   * around the origin, with negative y pointing up.
   */
  private void drawPiece(Canvas canvas, String piece, float cx, float cy, float squareSize) {
    char color = piece.charAt(0);
    char type = piece.charAt(1);
    // White pieces get a dark outline and dark pieces a light one, so both stay readable on either
    // square color.
    int fill = color == 'w' ? Color.WHITE : Color.rgb(38, 50, 56);
    int stroke = color == 'w' ? Color.rgb(40, 40, 40) : Color.rgb(240, 240, 240);
    int highlight = color == 'w' ? Color.rgb(240, 240, 240) : Color.rgb(65, 80, 88);
    // Shapes reach at most about 0.85s from the centre, which is roughly 0.37 of a square, so a
    // piece and its outline stay inside its half-square margin.
    float s = squareSize * 0.44f;

    // save/restore brackets the translate. Without the restore, each piece's offset would add to
    // the next one's.
    canvas.save();
    canvas.translate(cx, cy);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fill);

    switch (type) {
      case 'P':
        drawPawn(canvas, s, fill, stroke, highlight);
        break;
      case 'R':
        drawRook(canvas, s, fill, stroke, highlight);
        break;
      case 'N':
        drawKnight(canvas, s, fill, stroke, highlight);
        break;
      case 'B':
        drawBishop(canvas, s, fill, stroke, highlight);
        break;
      case 'Q':
        drawQueen(canvas, s, fill, stroke, highlight);
        break;
      case 'K':
        drawKing(canvas, s, fill, stroke, highlight);
        break;
      // An unknown type char draws nothing, and the canvas is still restored below.
      default:
        break;
    }

    canvas.restore();
  }

  /**
   * Builds the pawn from a base trapezoid, a body, a collar and a round head, painted bottom-up so
   * each part overlaps the one below it.
   */
  private void drawPawn(Canvas canvas, float s, int fill, int stroke, int highlight) {
    path.reset();
    path.moveTo(-s * 0.65f, s * 0.85f);
    path.lineTo(s * 0.65f, s * 0.85f);
    path.lineTo(s * 0.5f, s * 0.65f);
    path.lineTo(-s * 0.5f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    path.reset();
    path.moveTo(-s * 0.42f, s * 0.65f);
    path.quadTo(-s * 0.15f, s * 0.1f, -s * 0.22f, -s * 0.1f);
    path.lineTo(s * 0.22f, -s * 0.1f);
    path.quadTo(s * 0.15f, s * 0.1f, s * 0.42f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    // Rounded rectangles and circles are not paths, so they are filled and outlined here by hand.
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fill);
    canvas.drawRoundRect(new RectF(-s * 0.32f, -s * 0.18f, s * 0.32f, -s * 0.08f), s * 0.05f, s * 0.05f, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(s * 0.08f);
    paint.setColor(stroke);
    canvas.drawRoundRect(new RectF(-s * 0.32f, -s * 0.18f, s * 0.32f, -s * 0.08f), s * 0.05f, s * 0.05f, paint);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fill);
    canvas.drawCircle(0f, -s * 0.45f, s * 0.32f, paint);
    // Relies on the stroke width of s * 0.08 set for the collar just above.
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(stroke);
    canvas.drawCircle(0f, -s * 0.45f, s * 0.32f, paint);
  }

  private void drawRook(Canvas canvas, float s, int fill, int stroke, int highlight) {
    path.reset();
    path.moveTo(-s * 0.75f, s * 0.85f);
    path.lineTo(s * 0.75f, s * 0.85f);
    path.lineTo(s * 0.6f, s * 0.65f);
    path.lineTo(-s * 0.6f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    path.reset();
    path.moveTo(-s * 0.5f, s * 0.65f);
    path.lineTo(s * 0.5f, s * 0.65f);
    path.lineTo(s * 0.42f, -s * 0.3f);
    path.lineTo(-s * 0.42f, -s * 0.3f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    // The top is one closed outline with three raised merlons and two notches between them, drawn
    // over the top of the body.
    path.reset();
    path.moveTo(-s * 0.65f, -s * 0.3f);
    path.lineTo(-s * 0.65f, -s * 0.75f);
    path.lineTo(-s * 0.35f, -s * 0.75f);
    path.lineTo(-s * 0.35f, -s * 0.55f);
    path.lineTo(-s * 0.12f, -s * 0.55f);
    path.lineTo(-s * 0.12f, -s * 0.75f);
    path.lineTo(s * 0.12f, -s * 0.75f);
    path.lineTo(s * 0.12f, -s * 0.55f);
    path.lineTo(s * 0.35f, -s * 0.55f);
    path.lineTo(s * 0.35f, -s * 0.75f);
    path.lineTo(s * 0.65f, -s * 0.75f);
    path.lineTo(s * 0.65f, -s * 0.3f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);
  }

  private void drawKnight(Canvas canvas, float s, int fill, int stroke, int highlight) {
    path.reset();
    path.moveTo(-s * 0.75f, s * 0.85f);
    path.lineTo(s * 0.75f, s * 0.85f);
    path.lineTo(s * 0.6f, s * 0.65f);
    path.lineTo(-s * 0.6f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    // The head and neck are one outline from the left base up to the ears, out to the muzzle and
    // back down to the right base.
    path.reset();
    path.moveTo(-s * 0.55f, s * 0.65f);
    path.cubicTo(-s * 0.65f, s * 0.1f, -s * 0.4f, -s * 0.45f, -s * 0.2f, -s * 0.8f);
    path.lineTo(-s * 0.05f, -s * 0.55f);
    path.lineTo(s * 0.1f, -s * 0.78f);
    path.cubicTo(s * 0.25f, -s * 0.6f, s * 0.6f, -s * 0.4f, s * 0.68f, -s * 0.22f);
    path.lineTo(s * 0.48f, -s * 0.05f);
    path.lineTo(s * 0.28f, -s * 0.1f);
    path.cubicTo(s * 0.35f, s * 0.25f, s * 0.45f, s * 0.45f, s * 0.55f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    // The eye is a solid dot in the outline color, drawn after the head so it stays visible.
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(stroke);
    canvas.drawCircle(s * 0.2f, -s * 0.38f, s * 0.07f, paint);
  }

  private void drawBishop(Canvas canvas, float s, int fill, int stroke, int highlight) {
    path.reset();
    path.moveTo(-s * 0.7f, s * 0.85f);
    path.lineTo(s * 0.7f, s * 0.85f);
    path.lineTo(s * 0.55f, s * 0.65f);
    path.lineTo(-s * 0.55f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    path.reset();
    path.moveTo(-s * 0.45f, s * 0.65f);
    path.lineTo(s * 0.45f, s * 0.65f);
    path.quadTo(s * 0.18f, s * 0.15f, s * 0.25f, -s * 0.05f);
    path.lineTo(-s * 0.25f, -s * 0.05f);
    path.quadTo(-s * 0.18f, s * 0.15f, -s * 0.45f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    // The mitre is drawn after the body so its bottom edge covers the body's top line.
    path.reset();
    path.moveTo(-s * 0.35f, -s * 0.05f);
    path.cubicTo(-s * 0.55f, -s * 0.35f, -s * 0.2f, -s * 0.65f, 0f, -s * 0.72f);
    path.cubicTo(s * 0.2f, -s * 0.65f, s * 0.55f, -s * 0.35f, s * 0.35f, -s * 0.05f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    // The slit on the mitre is a short stroke-colored line, and the ball on top is filled and then
    // outlined like the pawn head.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(s * 0.07f);
    paint.setColor(stroke);
    canvas.drawLine(s * 0.02f, -s * 0.5f, s * 0.22f, -s * 0.25f, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fill);
    canvas.drawCircle(0f, -s * 0.78f, s * 0.1f, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(stroke);
    canvas.drawCircle(0f, -s * 0.78f, s * 0.1f, paint);
  }

  private void drawQueen(Canvas canvas, float s, int fill, int stroke, int highlight) {
    path.reset();
    path.moveTo(-s * 0.78f, s * 0.85f);
    path.lineTo(s * 0.78f, s * 0.85f);
    path.lineTo(s * 0.62f, s * 0.65f);
    path.lineTo(-s * 0.62f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    path.reset();
    path.moveTo(-s * 0.5f, s * 0.65f);
    path.lineTo(s * 0.5f, s * 0.65f);
    path.quadTo(s * 0.2f, s * 0.2f, s * 0.35f, -s * 0.05f);
    path.lineTo(-s * 0.35f, -s * 0.05f);
    path.quadTo(-s * 0.2f, s * 0.2f, -s * 0.5f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    // The crown is a zigzag with three points. Balls are then placed at the point tips, each
    // filled and then outlined with a thinner stroke.
    path.reset();
    path.moveTo(-s * 0.4f, -s * 0.05f);
    path.lineTo(-s * 0.65f, -s * 0.55f);
    path.lineTo(-s * 0.28f, -s * 0.3f);
    path.lineTo(0f, -s * 0.65f);
    path.lineTo(s * 0.28f, -s * 0.3f);
    path.lineTo(s * 0.65f, -s * 0.55f);
    path.lineTo(s * 0.4f, -s * 0.05f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fill);
    canvas.drawCircle(-s * 0.65f, -s * 0.58f, s * 0.07f, paint);
    canvas.drawCircle(0f, -s * 0.7f, s * 0.09f, paint);
    canvas.drawCircle(s * 0.65f, -s * 0.58f, s * 0.07f, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(stroke);
    paint.setStrokeWidth(s * 0.06f);
    canvas.drawCircle(-s * 0.65f, -s * 0.58f, s * 0.07f, paint);
    canvas.drawCircle(0f, -s * 0.7f, s * 0.09f, paint);
    canvas.drawCircle(s * 0.65f, -s * 0.58f, s * 0.07f, paint);
  }

  private void drawKing(Canvas canvas, float s, int fill, int stroke, int highlight) {
    path.reset();
    path.moveTo(-s * 0.78f, s * 0.85f);
    path.lineTo(s * 0.78f, s * 0.85f);
    path.lineTo(s * 0.62f, s * 0.65f);
    path.lineTo(-s * 0.62f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    path.reset();
    path.moveTo(-s * 0.52f, s * 0.65f);
    path.lineTo(s * 0.52f, s * 0.65f);
    path.quadTo(s * 0.22f, s * 0.15f, s * 0.38f, -s * 0.1f);
    path.lineTo(-s * 0.38f, -s * 0.1f);
    path.quadTo(-s * 0.22f, s * 0.15f, -s * 0.52f, s * 0.65f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    path.reset();
    path.moveTo(-s * 0.42f, -s * 0.1f);
    path.cubicTo(-s * 0.62f, -s * 0.45f, s * 0.62f, -s * 0.45f, s * 0.42f, -s * 0.1f);
    path.close();
    drawFilledAndStroked(canvas, path, fill, stroke, s * 0.08f);

    // The cross is two thick stroke-colored lines, drawn last above the dome.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(s * 0.1f);
    paint.setColor(stroke);
    canvas.drawLine(0f, -s * 0.45f, 0f, -s * 0.82f, paint);
    canvas.drawLine(-s * 0.18f, -s * 0.68f, s * 0.18f, -s * 0.68f, paint);
  }

  /**
   * Fills first and then outlines the same path, so the outline stays visible on top of the fill.
   * It leaves the paint in STROKE style with this width set.
   */
  private void drawFilledAndStroked(Canvas canvas, Path p, int fill, int stroke, float strokeWidth) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fill);
    canvas.drawPath(p, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setColor(stroke);
    canvas.drawPath(p, paint);
  }
}
