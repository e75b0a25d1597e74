/*
 * Plays the app on two devices in one JVM. The host is the activity as launched. The guest, and
 * sometimes a third device, is an AppView on a bare Activity whose SharedPreferences files carry a
 * name prefix, so sessions don't clash. openRoom, startMatch and readyAndStart build the usual
 * sequence: Ann creates a room, Bea joins with the shown code, both mark ready and Ann starts.
 * Tests then read both screens to check that each change reaches both. Every Device click idles
 * the main looper, so replies and updates to both devices have run before each assertion.
 */
package com.ixledor.app_wsmultiplayerchess1790061298133;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7 to 17: two devices in one JVM, through the client and room-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
  /**
   * JUnit makes a new instance for each test, so these fields start null in every test.
   */
  private Device host;
  private Device guest;
  private String code;

  /** Ann creates a room on the app as started; Bea joins it on a second device. */
  private void openRoom() {
    // A host that the test has already started is kept, so its earlier state carries into the
    // room.
    if (host == null) host = Device.start();
    host.field(0).setText("Ann");
    host.click("Create Online Game Room");
    code = host.code();
    guest = Device.other("guest");
    guest.field(0).setText("Bea");
    // The code is typed lower-case to check that joining upper-cases it.
    guest.field(1).setText(code.toLowerCase());
    guest.click("Connect to Room");
  }

  private void startMatch() {
    openRoom();
    readyAndStart();
  }

  private void readyAndStart() {
    host.click("Tap to Mark READY");
    guest.click("Tap to Mark READY");
    host.click("Start Chess Match");
  }

  @Test
  public void createRoomShowsItsCodeAndRoster() {
    host = Device.start();
    host.field(0).setText("Ann");
    host.click("Create Online Game Room");
    assertNotNull(host.find("Game Room Lobby"));
    assertTrue(host.code().matches("[A-Z]{4}"));
    assertNotNull(host.find("Ann (White ⚪) - WAITING ⏳"));
  }

  @Test
  public void joinByCodeUpperCasesItAndRefusesEmptyUnknownOrFull() {
    openRoom();
    assertEquals(code, guest.code());
    for (Device d : new Device[]{host, guest}) assertNotNull(d.find("Bea (Black ⚫) - WAITING ⏳"));

    Device third = Device.other("third");
    // The third device's code field is empty, so Connect is refused before any join is attempted.
    third.click("Connect to Room");
    assertEquals("Please enter a valid room code", Device.toast());
    // The refusal names the code upper-cased, as ZZ99.
    third.field(1).setText("zz99");
    third.click("Connect to Room");
    assertEquals("Server error: Room ZZ99 not found", Device.toast());
    // The room already seats Ann and Bea, so a third join is refused and the device stays on the
    // main lobby.
    third.field(1).setText(code);
    third.click("Connect to Room");
    assertEquals("Server error: Room " + code + " is full", Device.toast());
    assertNotNull(third.find("Create Online Game Room"));
  }

  @Test
  public void copyPutsTheRoomCodeOnTheClipboard() {
    openRoom();
    guest.click("Copy Room Code");
    ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("Room Code copied: " + code, Device.toast());
  }

  /** Taps a button several times before anything is handled, then counts what is handled. */
  private static int tapAndHandle(Device device, String button, int taps) {
    // Every click is made before the looper runs, so none of the answers can arrive between the
    // taps.
    for (int i = 0; i < taps; i++) device.find(button).performClick();
    int handled = 0;
    // Runs queued tasks one at a time until the looper is idle, counting each task as one handled
    // step.
    for (; !shadowOf(Looper.getMainLooper()).isIdle(); handled++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    return handled;
  }

  @Test
  public void readyFollowsTheServerAndStartNeedsAllReady() {
    openRoom();
    // Two taps before the answer arrives send one request, so they leave as much to handle as one.
    int oneTap = tapAndHandle(host, "Tap to Mark READY", 1);
    assertNotNull(guest.find("Ann (White ⚪) - READY ✅"));
    assertEquals(oneTap, tapAndHandle(host, "Status: READY ✅", 2));
    assertNotNull(guest.find("Ann (White ⚪) - WAITING ⏳"));
    // With only Ann ready, the start button shows its waiting text and stays disabled.
    host.click("Tap to Mark READY");
    assertNotNull(host.find("Status: READY ✅ (Tap to Unready)"));
    assertFalse(host.find("Waiting for 2 Ready Players...").isEnabled());

    guest.click("Tap to Mark READY");
    // Once both seats are ready, the host's start button is enabled.
    assertTrue(host.find("Start Chess Match ▶").isEnabled());
    // Bea unmarking herself is enough to disable the start button again.
    guest.click("Status: READY ✅");
    assertNotNull(host.find("Bea (Black ⚫) - WAITING ⏳"));
    assertFalse(host.find("Waiting for 2 Ready Players...").isEnabled());
  }

  @Test
  public void startingSeatsWhiteUnflippedAndBlackFlipped() {
    startMatch();
    // The host, in the first seat, plays White on an unflipped board; the guest plays Black on a
    // flipped one.
    assertFalse(host.board().isFlipped());
    assertTrue(guest.board().isFlipped());
    assertEquals("White's Turn (⚪) - YOUR TURN!", host.text("White's Turn"));
    assertEquals("White's Turn (⚪) - Opponent thinking...", guest.text("White's Turn"));
    assertNotNull(guest.find("Bea (Black ⚫)"));
    assertNotNull(guest.find("Ann (White ⚪)"));
  }

  @Test
  public void movesFromBothSidesReachBothBoardsUntilCheckmate() {
    startMatch();
    host.play("f2f4");
    // After f2f4 it is Black's turn, so the host's tap is refused with a toast.
    host.tap("e2");
    assertEquals("Wait for opponent's turn", Device.toast());
    guest.play("e7e5");
    host.play("g2g4");
    guest.play("e5f4");
    host.play("a2a3");
    // After 1.f4 e5 2.g4 exf4 3.a3, the queen on h4 mates. d8->h4 is the sixth half-move in the
    // history.
    guest.play("d8h4");
    for (Device d : new Device[]{host, guest}) {
      assertNotNull(d.find("1. f2->f4"));
      assertNotNull(d.find("6. d8->h4"));
      assertEquals("🏆 CHECKMATE! Black Wins!", d.text("🏆"));
      // Black's capture stands beside Black's name on both screens, whichever row that is.
      assertEquals("♟", d.beside("Bea (Black ⚫)"));
      assertEquals("", d.beside("Ann (White ⚪)"));
    }
    guest.tap("a7");
    assertEquals("Game over (checkmate)", Device.toast());
  }

  @Test
  public void resignGivesTheOtherSideTheWinOnBothDevices() {
    startMatch();
    // Ann resigns as White before any move, so Black wins on both screens.
    host.click("Resign");
    Device.confirm();
    for (Device d : new Device[]{host, guest}) {
      assertEquals("🏳️ Black Wins by resigned!", d.text("🏳️"));
    }
  }

  @Test
  public void leavingFreesTheSeatInTheLobbyAndForfeitsAGame() {
    openRoom();
    // Leaving during the lobby phase removes Bea from the roster altogether, not just marks her
    // gone.
    guest.click("Leave Room");
    assertNotNull(guest.find("Create Online Game Room"));
    assertNull(host.find("Bea"));
    assertNotNull(host.find("Ann (White ⚪)"));

    // Relies on the guest's code field still holding the code typed by openRoom.
    guest.click("Connect to Room");
    readyAndStart();
    // Exiting a running game forfeits it, so the host sees White as the winner.
    guest.click("Exit Game");
    Device.confirm();
    assertNotNull(guest.find("Create Online Game Room"));
    assertEquals("🏳️ White Wins by forfeit!", host.text("🏳️"));
  }

  @Test
  public void restartedAppResumesItsSeatAndAGoneRoomReturnsToTheLobby() {
    openRoom();
    // Destroying the host's activity drops its connection while its seat stays in the room.
    host.controller.pause().stop().destroy();
    Device.idle();
    assertNotNull(guest.find("Ann (White ⚪) - DISCONNECTED ❌"));
    // The new start finds the saved session and resumes the same seat, so it shows the same room
    // code.
    host = Device.start();
    assertEquals(code, host.code());
    assertNotNull(guest.find("Ann (White ⚪) - WAITING ⏳"));

    readyAndStart();
    host.play("e2e4");
    // A restart in the middle of a game brings back the board and its move history.
    host.controller.pause().stop().destroy();
    host = Device.start();
    assertNotNull(host.find("1. e2->e4"));
    guest.play("e7e5");
    assertNotNull(host.find("2. e7->e5"));

    // Writes a session for a room that does not exist, so the next start tries to resume it and is
    // told the room is closed.
    RuntimeEnvironment.getApplication().getSharedPreferences("multiplayer_session", Context.MODE_PRIVATE)
        .edit().putString("room_code", "GONE1").putString("player_id", "p").commit();
    Device restarted = Device.start();
    assertEquals("Room closed: Room GONE1 no longer exists", Device.toast());
    assertNotNull(restarted.find("Create Online Game Room"));
    assertEquals("● Server Room Ended", restarted.text("● Server"));
  }

  @Test
  public void badgesFollowTheConnection() {
    host = Device.start();
    host.find("Create Online Game Room").performClick();
    // Running a single task catches the badge while it still shows connecting; the idle that
    // follows lets the room be created.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals("● Server Connecting...", host.text("● Server"));
    Device.idle();
    assertEquals("● Connected", host.text("● Connected"));
    host.click("Leave Room");
    assertEquals("● Server Disconnected", host.text("● Server"));

    // openRoom keeps the existing host, so the match is played by the device that just left its
    // room.
    startMatch();
    assertNull(host.find("⚠️"));
    host.controller.pause().stop().destroy();
    Device.idle();
    assertEquals("⚠️ Connection: disconnected", host.text("⚠️"));
  }

  @Test
  public void aRefusedMoveShowsTheServersError() {
    // Ann's king moved in a pass-and-play game first; her online game still lets her castle.
    host = Device.start();
    host.click("Start Pass & Play");
    // e1e2 moves White's king in pass-and-play; those castling rights do not carry into the online
    // game.
    host.play("e2e4 e7e5 e1e2");
    host.click("Exit Game");
    Device.confirm();
    startMatch();
    host.play("e2e4");
    guest.play("e7e5");
    host.play("g1f3");
    guest.play("g8f6");
    host.play("f1c4");
    guest.play("f8c5");
    // After e4 e5 Nf3 Nf6 Bc4 Bc5, castling is the seventh half-move.
    host.play("e1g1");
    assertNotNull(guest.find("7. e1->g1"));

    // Bea's king went out and back, so her board no longer offers castling.
    guest.play("e8e7");
    host.play("a2a3");
    guest.play("e7e8");
    host.play("a3a4");
    guest.play("e8g8");
    // Bea's board does not offer g8 as a target, so no move is sent and no refusal arrives.
    assertNotEquals("Server error: Illegal move", Device.toast());

    // An app started again sees only the board and offers it; the server refuses it.
    guest.controller.pause().stop().destroy();
    // A new device with the same "guest" prefix resumes Bea's seat with only the board, so its
    // board offers castling again.
    guest = Device.other("guest");
    guest.play("e8g8");
    assertEquals("Server error: Illegal move", Device.toast());
    // The refused castle would have been half-move 12 (after e1g1, e8e7, a2a3, e7e8 and a3a4), so
    // no entry 12 appears.
    assertNull(host.find("12."));
  }
}
