/*
 * Calls ChessEngine's static methods on boards built from text. Rows 0 to 7 run from rank 8 down
 * to rank 1 and columns from file a to h, the mapping both board and targets use to turn square
 * names into indices. Castling rights are passed in as two flags for the side being checked, not
 * read from the board.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 18: the rules as ChessEngine's public calls give them. */
public class ChessEngineTest {
  /** A board from pieces such as "e1wK e8bK". */
  private static String[][] board(String pieces) {
    // Squares not named in the string stay null, which the engine treats as empty.
    String[][] b = new String[8][8];
    // For example, "e1wK" goes to row '8' - '1' = 7, column 'e' - 'a' = 4, holding "wK".
    for (String p : pieces.split(" ")) b['8' - p.charAt(1)][p.charAt(0) - 'a'] = p.substring(2);
    return b;
  }

  private static List<String> targets(String[][] b, String from, boolean castleK, boolean castleQ) {
    int r = '8' - from.charAt(1);
    int c = from.charAt(0) - 'a';
    List<String> out = new ArrayList<>();
    // The mover's colour is the first character of the piece on the from square. The two flags are
    // that side's kingside and queenside castling rights.
    for (int[] m : ChessEngine.getLegalMovesFrom(b, r, c, b[r][c].charAt(0), castleK, castleQ)) {
      out.add(ChessEngine.squareToCoord(m[0], m[1]));
    }
    return out;
  }

  @Test
  public void foolsMateIsCheckmateFromTheInitialBoard() {
    String[][] b = ChessEngine.createInitialBoard();
    // simulateMove returns the board after the move. f2 is row 6, column 5, and f3 is row 5,
    // column 5.
    b = ChessEngine.simulateMove(b, 6, 5, 5, 5); // f2f3
    b = ChessEngine.simulateMove(b, 1, 4, 3, 4); // e7e5
    b = ChessEngine.simulateMove(b, 6, 6, 4, 6); // g2g4
    assertFalse(ChessEngine.isKingInCheck(b, 'w'));
    b = ChessEngine.simulateMove(b, 0, 3, 4, 7); // d8h4
    assertTrue(ChessEngine.isKingInCheck(b, 'w'));
    assertTrue(ChessEngine.isCheckmate(b, 'w', true, true));
    assertFalse(ChessEngine.isStalemate(b, 'w', true, true));
    // From the initial board Black has 16 pawn moves (one or two steps for each of 8 pawns) plus 4
    // knight moves, which gives 20.
    assertEquals(20, ChessEngine.getAllLegalMoves(ChessEngine.createInitialBoard(), 'b', true, true).size());
  }

  @Test
  public void castlingIsRefusedOutOfThroughOrIntoCheckAndWithoutRights() {
    String[][] free = board("e1wK a1wR h1wR e8bK");
    assertTrue(targets(free, "e1", true, true).containsAll(List.of("g1", "c1")));
    // With both rights off, the king gets no castling targets even on a free board.
    assertFalse(targets(free, "e1", false, false).contains("g1"));
    // The rook on e5 checks the king on e1. The f5 and g5 rooks in the next two lines attack f1,
    // which the king crosses, and g1, where it lands.
    assertFalse(targets(board("e1wK h1wR e8bK e5bR"), "e1", true, true).contains("g1"));
    assertFalse(targets(board("e1wK h1wR e8bK f5bR"), "e1", true, true).contains("g1"));
    assertFalse(targets(board("e1wK h1wR e8bK g5bR"), "e1", true, true).contains("g1"));
    // Queenside only the squares the king crosses count: b1 attacked still allows it.
    assertTrue(targets(board("e1wK a1wR e8bK b5bR"), "e1", true, true).contains("c1"));
    // d1 is crossed by the king on its way to c1, so an attack there forbids queenside castling.
    assertFalse(targets(board("e1wK a1wR e8bK d5bR"), "e1", true, true).contains("c1"));
    assertTrue(targets(board("e8bK h8bR e1wK"), "e8", true, true).contains("g8"));
    // The bishop on b4 attacks f8 along b4, c5, d6, e7, f8, and the black king must cross f8 to
    // reach g8.
    assertFalse(targets(board("e8bK h8bR e1wK b4wB"), "e8", true, true).contains("g8"));
  }

  @Test
  public void aPinnedPieceMovesOnlyAlongThePin() {
    // The knight pinned on the e-file has no moves at all. The pinned rook can still slide along
    // the file up to the attacking rook on e8 and take it.
    assertTrue(targets(board("e1wK e2wN e8bR a8bK"), "e2", false, false).isEmpty());
    assertEquals(List.of("e3", "e4", "e5", "e6", "e7", "e8"),
        targets(board("e1wK e2wR e8bR a8bK"), "e2", false, false));
  }

  @Test
  public void pawnsAttackForwardDiagonallyAndBlackPromotesOnTheLastRow() {
    String[][] b = board("d4wP e1wK e8bK");
    // A white pawn attacks toward lower row numbers. From d4 (row 4, column 3) it attacks e5, row
    // 3, column 4.
    assertTrue(ChessEngine.isSquareAttacked(b, 3, 4, 'w'));  // e5
    assertFalse(ChessEngine.isSquareAttacked(b, 5, 4, 'w')); // e3
    assertFalse(ChessEngine.isSquareAttacked(b, 3, 3, 'w')); // d5, straight ahead
    assertEquals(List.of("d5"), targets(b, "d4", false, false));
    // The black pawn moves from row 6 to row 7, a1, and comes out as a black queen.
    assertEquals("bQ", ChessEngine.simulateMove(board("a2bP e1wK e8bK"), 6, 0, 7, 0)[7][0]);
  }
}
