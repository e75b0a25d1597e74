/*
 * Runs the app on one simulated device through Device: each test starts MainActivity fresh, taps
 * lobby buttons and board squares, then reads back shown texts, toasts, dialog messages and drawn
 * pixels. Pass-and-play games are entered as move strings that Device turns into a from tap and a
 * to tap, so each game checks selection, check, mate, stalemate, castling, promotion and
 * resignation end to end. The name test reads the SharedPreferences file the app is expected to
 * write. The back test calls onBackPressed on the activity directly, so the order of screens it
 * walks through matters.
 */
package com.ixledor.app_wsmultiplayerchess1790061298133;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 1 to 6 and 19: the app started as a user starts it, played on one device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineJobsTest {
  /** Job 1; also the start command: leaves a picture of the screen at target/main-lobby.png. */
  @Test
  public void startsOnTheMainLobbyUnderTheActionBar() throws Exception {
    Device app = Device.start();
    MainActivity activity = (MainActivity) app.controller.get();
    assertEquals("Multiplayer Chess", activity.getActionBar().getTitle().toString());
    // find matches by prefix and returns the first visible text view that starts with each label,
    // so the full label text is not needed.
    for (String shown : new String[]{"● IxleDor Server Ready", "Multiplayer Chess", "YOUR DISPLAY NAME",
        "Create Online Game Room", "Connect to Room", "Start Pass & Play (Offline)"}) {
      assertNotNull(shown, app.find(shown));
    }
    // The whole decor view is drawn, so the picture includes the action bar above the lobby.
    View screen = app.root;
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The target directory must already exist, or FileOutputStream throws FileNotFoundException
    // and the test fails.
    try (FileOutputStream out = new FileOutputStream(new File("target", "main-lobby.png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /**
   * The test expects the app to keep the display name under player_name in this file of the
   * application.
   */
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("chess_prefs", Context.MODE_PRIVATE);
  }

  @Test
  public void displayNameIsGeneratedOrLoadedThenSavedTrimmedUnlessBlank() {
    Device first = Device.start();
    String generated = first.field(0).getText().toString();
    // The regex only accepts "Player " followed by a number from 100 to 999.
    assertTrue(generated, generated.matches("Player [1-9][0-9][0-9]"));
    assertEquals(generated, prefs().getString("player_name", null));

    // The padded name is saved trimmed even though Connect is refused for the empty room code.
    first.field(0).setText("  Bob  ");
    first.click("Connect to Room");
    assertEquals("Please enter a valid room code", Device.toast());
    assertEquals("Bob", prefs().getString("player_name", null));
    // A name of only spaces leaves the saved "Bob" unchanged.
    first.field(0).setText("   ");
    first.click("Create Online Game Room");
    assertEquals("Bob", prefs().getString("player_name", null));

    // A second start loads the saved name instead of generating a new one.
    assertEquals("Bob", Device.start().field(0).getText().toString());
  }

  @Test
  public void passAndPlayToScholarsMate() {
    Device app = Device.start();
    app.click("Start Pass & Play");
    // Both pixels are sampled before any move. e3 is sampled at its centre, where a move marker
    // would appear. e8 is sampled at its top right corner, clear of the king glyph, so a later
    // difference can only come from a highlight.
    int e3 = app.pixel("e3", 0.5f, 0.5f);
    int e8 = app.pixel("e8", 0.92f, 0.08f);
    // Selecting the e2 pawn is expected to mark e3, one of its legal target squares.
    app.tap("e2");
    assertNotEquals("a move marker on e3", e3, app.pixel("e3", 0.5f, 0.5f));
    app.tap("e4");
    assertEquals("Black's Turn (⚫) to move", app.text("Black's Turn"));
    // After 1.e4 e5 2.Bc4 Nc6 3.Qh5 Nf6, the queen takes f7 and mates. The history numbers
    // half-moves, so e2->e4 is entry 1 and h5->f7 is entry 7.
    app.play("e7e5 f1c4 b8c6 d1h5 g8f6 h5f7");

    // The f7 pawn taken by White is listed beside White's label. Black took nothing, so its row is
    // empty.
    assertEquals("♟", app.beside("White Player"));
    assertEquals("", app.beside("Black Player"));
    assertNotEquals("the checked king is highlighted", e8, app.pixel("e8", 0.92f, 0.08f));
    assertEquals("🏆 CHECKMATE! White Wins!", app.text("🏆"));
    assertEquals("Checkmate! White wins!", Device.message());
    assertNotNull(app.find("1. e2->e4"));
    assertNotNull(app.find("7. h5->f7"));
    // Once the game is over, any tap on the board only gives the game-over toast.
    app.tap("e5");
    assertEquals("Game over (checkmate)", Device.toast());
  }

  @Test
  public void passAndPlayStalemateAfterChecksAndCaptures() {
    Device app = Device.start();
    app.click("Start Pass & Play");
    // The tenth move, c7d7, takes the d7 pawn and checks the king on e8 along the diagonal.
    app.play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7");
    assertEquals("⚠️ CHECK! Black King is under attack!", app.text("⚠️ CHECK!"));
    // These moves end with Black to move, not in check and without any legal move.
    app.play("e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
    assertEquals("🤝 STALEMATE! Game is a Draw.", app.text("🤝"));
    assertEquals("Stalemate! Game is a draw.", Device.message());
  }

  @Test
  public void passAndPlayCastlesBothWaysAndPromotesToAQueen() {
    Device app = Device.start();
    app.click("Start Pass & Play");
    // After castling each rook stands beside its king, so it can step onto the king's old square.
    app.play("e2e4 e7e5 g1f3 b8c6 f1c4 d7d6 e1g1 c8e6 d2d3 d8d7 b1c3 e8c8 f1e1 d8e8");
    assertNotNull(app.find("13. f1->e1"));
    assertNotNull(app.find("14. d8->e8"));

    // A new start gives a new activity, so the second game begins from the initial board.
    app = Device.start();
    app.click("Start Pass & Play");
    // The a-pawn captures its way up the board, and b7a8 takes the rook on the last rank, where it
    // promotes.
    app.play("a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 b8c6 b7a8");
    // Only a queen on a8 reaches c6, giving check along the diagonal.
    app.play("d7d6 a8c6");
    assertEquals("⚠️ CHECK! Black King is under attack!", app.text("⚠️ CHECK!"));
  }

  @Test
  public void offlineResignConfirmsThenTheSideToMoveLoses() {
    Device app = Device.start();
    app.click("Start Pass & Play");
    // After e2e4 it is Black's turn, so Black is the side that resigns and White is named the
    // winner.
    app.play("e2e4");
    app.click("Resign");
    assertEquals("Are you sure you want to resign this chess game?", Device.message());
    Device.confirm();
    assertEquals("Game Over: White wins by resignation.", Device.message());
    assertEquals("🏳️ White Wins by resigned!", app.text("🏳️ White"));
  }

  @Test
  public void flippedBoardStillTakesTapsOnTheRightSquares() {
    // Display rows and columns are given directly here. On the flipped board, display (1,3) is
    // model row 6, column 4 (e2), and display (3,3) is model row 4, column 4 (e4).
    Device app = Device.start();
    app.click("Start Pass & Play");
    app.click("Flip Board");
    assertTrue(app.board().isFlipped());
    app.tapDisplay(1, 3);
    app.tapDisplay(3, 3);
    assertNotNull(app.find("1. e2->e4"));
  }

  @Test
  public void backAsksToLeaveAGameLeavesARoomAndFinishesOnTheMainLobby() {
    Device app = Device.start();
    MainActivity activity = (MainActivity) app.controller.get();
    app.click("Start Pass & Play");
    // Leaving a game asks for confirmation first; the positive button returns to the main lobby.
    activity.onBackPressed();
    Device.idle();
    assertEquals("Return to main lobby?", Device.message());
    Device.confirm();
    assertNotNull(app.find("Create Online Game Room"));

    app.click("Create Online Game Room");
    assertNotNull(app.find("Game Room Lobby"));
    // Leaving a room lobby needs no dialog and goes straight back to the main lobby.
    activity.onBackPressed();
    Device.idle();
    assertNotNull(app.find("Create Online Game Room"));

    // Back on the main lobby finishes the activity rather than showing another screen.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
